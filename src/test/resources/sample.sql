-- Sample rows for src/main/sql/ralnono.sql. Build the database with:
--   rm -f src/test/resources/sample/mapdata/ralnono.db
--   sqlite3 src/test/resources/sample/mapdata/ralnono.db < src/main/sql/ralnono.sql
--   sqlite3 src/test/resources/sample/mapdata/ralnono.db < src/test/resources/sample.sql
-- Positions are map units: level 0 pixel * scale, so 1 unit = 1 pixel at the deepest zoom
-- of maps 20 (scale 4, zooms 0-2, 1024 x 1024) and 21 (scale 2, zooms 0-1, 512 x 512).

INSERT INTO Site (mapRootId) VALUES (20);

INSERT INTO Map (id, dispName, isDebugMap, sortIndex, scale, displayBackgroundTile,
  isMapSlideActive, isOriented, azimuth, isGeoref, h11, h12, h21, h22, off1, off2,
  mapTypeId, floor, floorName, extra1, extra2, extra3, fExtra1, backgroundColor,
  zoneBorderColor, defaultZoomLevel, startViewMode, startViewPositionX, startViewPositionY,
  dispExtra1, dispExtra2, dispExtra3, dispFExtra1) VALUES
-- Root map, slide and background layer on, opens at (512, 384) on zoom 1.
(20, 'Sample site', 0, 1, 4.0, 1, 1, 0, NULL, 0, NULL, NULL, NULL, NULL, NULL, NULL,
  1, 0, 'Ground floor', '', NULL, NULL, NULL, '#DDDDDD',
  '#FF8800', 1, 2, 512, 384, 'site', NULL, NULL, NULL),
-- Child map opened by zone 101, oriented 45 degrees, opens at (256, 192) on zoom 1.
(21, 'Sample building', 0, 2, 2.0, 0, 0, 1, 45.0, 0, NULL, NULL, NULL, NULL, NULL, NULL,
  2, 1, 'First floor', '', 'building', NULL, 2.5, '#FFFFFFFF',
  '#0000FF80', 1, 2, 256, 192, NULL, NULL, NULL, NULL),
-- Georeferenced map, 1024 x 1024 units from lon 2.29, lat 48.865 (about 1 m per unit):
-- x = 73290 * lon - 167834.1, y = -111132 * lat + 5430465.18.
(10, 'Sample town', 0, 3, 4.0, 0, 0, 0, NULL, 1, 73290, 0, 0, -111132, -167834.1, 5430465.18,
  3, NULL, NULL, '', NULL, NULL, NULL, NULL,
  NULL, 0, 1, NULL, NULL, NULL, NULL, NULL, NULL),
-- Debug map, left out unless debug maps are asked for.
(30, 'Debug map', 1, 4, 1.0, 0, 0, 0, NULL, 0, NULL, NULL, NULL, NULL, NULL, NULL,
  NULL, NULL, NULL, '', NULL, NULL, NULL, NULL,
  NULL, 0, 1, NULL, NULL, NULL, NULL, NULL, NULL);

-- Tile ranges, inclusive: zoom z of map 20 has 2^z x 2^z tiles.
INSERT INTO Zoom (mapId, level, "left", top, "right", bottom) VALUES
(20, 0, 0, 0, 0, 0), (20, 1, 0, 0, 1, 1), (20, 2, 0, 0, 3, 3),
(21, 0, 0, 0, 0, 0), (21, 1, 0, 0, 1, 1),
(10, 0, 0, 0, 0, 0),
(30, 0, 0, 0, 0, 0);

-- Zones 101 to 104 are in zones.txtpb.
INSERT INTO ZonePoi (idPoi, idZone, mapId, dispLabel, offsetX, offsetY, posX, posY,
  extra1, extra2, extra3, fExtra1) VALUES
(1, 101, 20, 'Building entrance', 0, 50, 250, 250, 'door', NULL, NULL, 1.0),
(2, 104, 20, 'Kiosk', 0, 0, 650, 650, NULL, NULL, NULL, NULL),
(2, 102, 20, 'Kiosk', 10, -10, 760, 265, NULL, NULL, NULL, NULL);

INSERT INTO ExternalZonePoi (idPoi, idZone, mapId, dispLabel, offsetX, offsetY, posX, posY,
  extra1, extra2, extra3, fExtra1) VALUES
('EXT-1', 101, 20, 'External entrance', 0, 0, 250, 200, NULL, NULL, NULL, NULL),
('EXT-2', 103, 20, 'External exit', 0, 0, 300, 750, 'exit', NULL, NULL, 0.5);

INSERT INTO ZoneCategory (idCategory, idZone, mapId, dispLabel, offsetX, offsetY, posX, posY,
  extra1, extra2, extra3, fExtra1) VALUES
(7, 101, 20, 'Buildings', 0, 0, 250, 200, NULL, NULL, NULL, NULL),
(7, 104, 20, 'Buildings', 0, 0, 650, 650, NULL, NULL, NULL, NULL),
(8, 102, 20, 'Zoom', 0, 0, 750, 275, NULL, NULL, NULL, 2.0),
(8, 103, 20, 'Zoom', 0, 0, 300, 750, NULL, NULL, NULL, 2.0);

-- Smallest pages keep the file small.
PRAGMA page_size = 512;
VACUUM;
