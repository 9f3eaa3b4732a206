-- Schema of mapdata/ralnono.db: the tables and columns read by MapDBHelper and MapCursorParser.

-- The root map shown first (-1 or no row: the smallest map id).
CREATE TABLE Site (
  mapRootId INTEGER
);

-- Flags are 1 for true. Colours are "#RRGGBB" or "#RRGGBBAA" (alpha dropped).
-- Positions are in map units (level 0 pixel * scale); startViewMode 1 = fit to screen, 2 = position.
-- With isGeoref = 1: x = h11*lon + h12*lat + off1, y = h21*lon + h22*lat + off2.
CREATE TABLE Map (
  id INTEGER PRIMARY KEY,
  dispName TEXT,
  isDebugMap INTEGER NOT NULL DEFAULT 0,
  sortIndex INTEGER NOT NULL DEFAULT 0,
  scale REAL NOT NULL DEFAULT 1,
  displayBackgroundTile INTEGER NOT NULL DEFAULT 0,
  isMapSlideActive INTEGER NOT NULL DEFAULT 0,
  isOriented INTEGER NOT NULL DEFAULT 0,
  azimuth REAL,
  isGeoref INTEGER NOT NULL DEFAULT 0,
  h11 REAL, h12 REAL, h21 REAL, h22 REAL, off1 REAL, off2 REAL,
  mapTypeId INTEGER,
  floor INTEGER,
  floorName TEXT,
  extra1 TEXT, extra2 TEXT, extra3 TEXT, fExtra1 REAL,
  backgroundColor TEXT,
  zoneBorderColor TEXT,
  defaultZoomLevel INTEGER,
  startViewMode INTEGER NOT NULL DEFAULT 1,
  startViewPositionX REAL,
  startViewPositionY REAL,
  dispExtra1 TEXT, dispExtra2 TEXT, dispExtra3 TEXT, dispFExtra1 REAL
);

-- Tiles of one zoom level: columns left..right, rows top..bottom, all inclusive.
CREATE TABLE Zoom (
  mapId INTEGER NOT NULL,
  level INTEGER NOT NULL,
  "left" INTEGER NOT NULL,
  top INTEGER NOT NULL,
  "right" INTEGER NOT NULL,
  bottom INTEGER NOT NULL,
  PRIMARY KEY (mapId, level)
);

-- Zone to POI associations; position and offset in map units.
CREATE TABLE ZonePoi (
  idPoi INTEGER NOT NULL,
  idZone INTEGER NOT NULL,
  mapId INTEGER,
  dispLabel TEXT,
  offsetX REAL, offsetY REAL,
  posX REAL, posY REAL,
  extra1 TEXT, extra2 TEXT, extra3 TEXT, fExtra1 REAL
);

-- Same, for POIs known by an external string id.
CREATE TABLE ExternalZonePoi (
  idPoi TEXT NOT NULL,
  idZone INTEGER NOT NULL,
  mapId INTEGER,
  dispLabel TEXT,
  offsetX REAL, offsetY REAL,
  posX REAL, posY REAL,
  extra1 TEXT, extra2 TEXT, extra3 TEXT, fExtra1 REAL
);

-- Zone to category associations.
CREATE TABLE ZoneCategory (
  idCategory INTEGER NOT NULL,
  idZone INTEGER NOT NULL,
  mapId INTEGER,
  dispLabel TEXT,
  offsetX REAL, offsetY REAL,
  posX REAL, posY REAL,
  extra1 TEXT, extra2 TEXT, extra3 TEXT, fExtra1 REAL
);
