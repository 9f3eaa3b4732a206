/*
 * Represents one map zone, a polygon with its position, zoom range, z-order, extra text fields and
 * an action, and draws it on a 2D canvas or as an extruded 3D mesh in a jPCT world. The inner
 * ZoneGraphics holds the drawing state: a Paint for the 2D outline, and an Object3D built once by
 * triangulating the polygon into a top cap with one wall per edge. The inner TouchHandler turns
 * down, move and up events into a pressed state: show() on press and hide() on release or cancel,
 * so the outline and the 3D highlight only appear while the zone is held. Hit testing uses the
 * scale and offset stored by the last 2D draw, or the touch ray in 3D mode. Graphics must be
 * created by setResources or init3D before anything is drawn.
 */
package com.ralnono.map.render;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;

import com.ralnono.common.CommonConstants;
import com.ralnono.common.IMapData;
import com.ralnono.common.IZone;
import com.ralnono.common.TileIndex;
import com.ralnono.common.rendertouch.ERenderMode;
import com.ralnono.common.rendertouch.ETouchObjectResult;
import com.ralnono.common.rendertouch.IRTO;
import com.ralnono.common.rendertouch.ISObject3D;
import com.ralnono.common.rendertouch.Touch;
import com.ralnono.common.utils.ColorUtils;
import com.ralnono.common.utils.geom.Position;
import com.ralnono.common.utils.geom.GeomUtils;
import com.ralnono.map.MapConstants;
import com.ralnono.map.R;
import com.threed.jpct.GenericVertexController;
import com.threed.jpct.Object3D;
import com.threed.jpct.PolygonManager;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;

import org.poly2tri.Poly2Tri;
import org.poly2tri.geometry.polygon.Polygon;
import org.poly2tri.geometry.polygon.PolygonPoint;
import org.poly2tri.triangulation.TriangulationPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A graphical representation of a zone */
public class GfxZone implements IZone, IRTO
{
	private static final String TAG = "GfxZone";
	
	/* Identifier of the zone */
	/** the RTO ID */
	private int rtoId;
	/** the guid */
	private String guid;
	
	/* Coordinates of the zone */
	/** the position */
	private Position position;
	/** the shape */
	private ArrayList<PointF> polygon;
	
	/* Min/max zoom levels of the zone */
	/** the min zoom */
	private int zoomMin;
	/** the max zoom */
	private int zoomMax;
	
	/* Z-order of the zone */
	/** the Z order */
	private int zOrder;
	
	/* Visible ? */
	/** the visible status */
	private boolean visible;
	
	/* List of tiles intersecting with the zone */
	/** the tile index */
	private ArrayList<TileIndex>  tileIndex;
	
	/* Extra fields */
	/** the extra 1 */
	private String extra1;
	/** the extra 2*/
	private String extra2;
	/** the extra 3*/
	private String extra3;
	/** the extra 4*/
	private String extra4;
	/** the extra 5*/
	private String extra5;
	/** the fextra 1*/
	private Float  fExtra1;
	
	
	/** the label of the extra */
	private String label;
	/** the name of the extra */
	private String dispExtra1;
	/** the name of the extra 2 */
	private String dispExtra2;
	/** the name of the extra 3 */
	private String dispExtra3;
	/** the name of the fextra 1 */
	private Float  dispFExtra1;
	
	// Action assigned to this zone
	/** the zone action */
	private EZoneAction actionType;
	/** the action parameter */
	private String actionParam;
	
    /**
     * Null until setResources or init3D creates it; each drawing, color and show/hide call checks
     * it first.
     */
    private ZoneGraphics graphics = null;
    
    /*
     * State management
     */
    private boolean enabled;
    /**
     * Scale and offset are shared between draw, which stores them, and the 2D hit test, which
     * inverts them; before any draw they are the identity, scale 1 and offset (0,0).
     */
    private TouchHandler touchHandler = new TouchHandler();
    private double scale = 1.0;
    private Point offset = new Point(0, 0);
    
    /**
     * Null until setRenderMode; any value but RENDER_MODE_3D, null included, sends hit tests down
     * the 2D polygon path.
     */
    private ERenderMode renderMode;
    /**
     * Constructor
     */
    public GfxZone( int rtoID, String guid, int mapID, float x, float y,
                 int zoomMin, int zoomMax, int zOrder, ArrayList<PointF> polygon, boolean visible,
                 ArrayList<TileIndex> tileIndex )
    {
        // The polygon and tile lists are kept by reference, so later changes by the caller show up
        // in drawing and hit tests; extras, label and action start empty with action UNKNOWN.
        rtoId = rtoID;
        this.guid     = guid;
        position  = new Position( mapID, x, y );
        this.zoomMin  = zoomMin;
        this.zoomMax = zoomMax;
        this.zOrder   = zOrder;
        this.polygon  = polygon;
        this.visible  = visible;
        this.tileIndex = tileIndex;
        extra1 = null;
        fExtra1 = null;
        label  = null;
        dispExtra1 = null;
        dispFExtra1 = null;
        actionType = EZoneAction.UNKNOWN;
        actionParam = null;
    }
    
    /**
     * Builds the 3D mesh only when no graphics exist yet, with a line width of 0; if setResources
     * has already made the graphics, this call builds nothing and get3DZone then returns null.
     */
    public void init3D(float shift)
    {  		
    	if(graphics == null)
    	{
    		graphics = new ZoneGraphics(0);
	        graphics.create(shift);
    	}
    }

    /**
     * Returns the mesh made by init3D; it fails if graphics are unset and is null if the mesh was
     * never built.
     */
    public Object3D get3DZone()
    {  		
    	return graphics.object3D;
    }

    /**
     * The polygon and tile lists are new lists holding the same element objects, and the position
     * is a new Position; graphics, touch state and render mode are not copied and start fresh.
     */
    public GfxZone( GfxZone gz )
    {
        rtoId = gz.rtoId;
        this.guid             = gz.guid;
        position          = new Position(gz.position);
        zoomMin          = gz.zoomMin;
        zoomMax         = gz.zoomMax;
        zOrder           = gz.zOrder;
        polygon          = new ArrayList<PointF>(gz.polygon);
        visible          = gz.visible;
        tileIndex        = new ArrayList<TileIndex>(gz.tileIndex);
        extra1           = gz.extra1;
        fExtra1          = gz.fExtra1;
        label            = gz.label;
        dispExtra1       = gz.dispExtra1;
        dispFExtra1      = gz.dispFExtra1;
        actionType       = gz.actionType;
        actionParam      = gz.actionParam;
    }


    /**
     * Shows the graphical representation of the zone
     */
    public void show()
    {
        if (graphics != null)
            graphics.show();
    }

    /**
     * Hides the graphical representation of the zone
     */
    public void hide()
    {
        if (graphics != null)
            graphics.hide();
    }

    /**
     * Ignores the value; the offset used for drawing and hit tests comes from draw or setOffset
     * instead.
     */
    @Override
    public void setZoneOffset(PointF offset)
    {

    }

    /**
     * Returns null in every case.
     */
    @Override
    public PointF getZoneOffset()
    {
        return null;
    }

    @Override
    public void setResources( Resources resources )
    {
    	// The outline width comes from a dimension resource in pixels; an existing graphics
    	// object, for example one made by init3D, keeps its own width.
    	int width = resources.getDimensionPixelSize( R.dimen.ralnono_map_zone_line_width );
        if ( graphics == null )
            graphics = new ZoneGraphics(width);			
    }

    @Override
    public void freeResources()
    {
        // Drops the paint and the 3D mesh together; anything added to a World is not removed here,
        // so clear3DZone should run first.
        graphics = null;
    }

    // /////
    // IRTO implementation
    // ////

    @Override
    public void setRenderMode( ERenderMode mode )
    {
    	renderMode = mode;
    }
    
    /**
     * Get the current graphics rendering mode
     */
    public ERenderMode getRenderMode()
    {
    	return renderMode;
    }

    /**
     * Hands another object a screen point made from this zone's map position: x = position.x *
     * scale + offset.x, cast to int, so with x 100, scale 2 and offset 10 the point is at 210.
     */
    public void draw(Canvas canvas, double scale, Point offset, float alpha, IRTO rto)
    {
    	rto.draw(canvas, scale, new Point((int) (position.getCoord().x * scale + offset.x), (int) (position.getCoord().y * scale + offset.y) ), alpha);
    }
    
    @Override
    public void draw( Canvas canvas, double scale, Point offset, float alpha )
    {
    	if ( graphics != null )
        {
    		// Stored so that a later 2D hit test can map the touch back to map coordinates; the
    		// offset values are copied rather than the caller's Point being kept.
    		this.scale  = scale;
    		this.offset.x = offset.x;
        	this.offset.y = offset.y;
            
			graphics.draw( canvas, offset, scale, alpha );				
        }
    }
    
    /**
     * Places another object's 3D model at this zone's position divided by the map scale, for
     * example x 500 with map scale 5 gives 100, at half the zone's extrusion depth, then lets it
     * draw. It needs graphics, and does nothing when the object has no 3D model.
     */
    public void draw3D(World world, IMapData mapData, double scale, float alpha, IRTO rto)
    {
		if(rto!=null)
		{
			if(rto.get3DObject()!=null)
			{
				//Affect the position to underlying graphic
				rto.get3DObject().setOrigin(new SimpleVector((position.getX()/mapData.getMapScale()),(position.getY()/mapData.getMapScale()),-graphics.getDepth()/2));
				//Let him draw
				rto.draw3D(world, mapData, scale, alpha);
				// Marks this zone's mesh for the next draw3D of the zone itself, which then makes
				// it transparent for that one frame; so this call has to come before that draw3D.
				graphics.getObject3D().setUserObject(true);
			}
		}
    }
    
	/**
	 * Adds the mesh to the world on first use and sets its texture, then applies the transparency
	 * chosen by the flag from the other draw3D and clears the flag, so the transparent state lasts
	 * a single frame.
	 */
	public void draw3D(World world, IMapData mapData, double scale, float alpha)
	{
		if(graphics!=null && graphics.getObject3D()!=null)
		{	
			graphics.addToWorld(world);
			
			if(graphics.getObject3D().getUserObject()!=null )
			{
				try{
					// A value of 10 turns jPCT transparency on and -1 turns it off; a user object
					// that is not a Boolean is ignored and leaves the transparency as it was.
					if((Boolean)graphics.getObject3D().getUserObject())
						graphics.getObject3D().setTransparency(10);
					else
						graphics.getObject3D().setTransparency(-1);
				}
				catch (ClassCastException e) {
					
				}
				
			}
			
			graphics.getObject3D().setUserObject(false);
		}
	}
	

	/**
	 * Removes the mesh from the world; a later draw3D adds it again.
	 */
	public void clear3DZone(World world)
    {
		if(graphics!=null)
			graphics.removeFromWorld(world);
	}

	/**
	 * Returns null in every case, so passing a GfxZone as the other object to draw3D draws
	 * nothing.
	 */
	public ISObject3D get3DObject()
	{
		return null;
	}
	
    /** Gets the RTO ID */
	public int getRtoID()
	{
		return rtoId;
	}

	@Override
	public int getID()
	{
		// The same value as getRtoID.
		return rtoId;
	}

	@Override
	public String getGuid()
	{
		return guid;
	}
    @Override
    public int getMapID()
    {
        return position.getMapID();
    }

    @Override
    public Position getPosition()
    {
        return position;
    }

    @Override
    public int getZoomMin()
    {
        return zoomMin;
    }

    @Override
    public int getZoomMax()
    {
        return zoomMax;
    }

    public int getZOrder()
    {
        return zOrder;
    }

    @Override
    public List<PointF> getPolygon()
    {
        // Returns the live list, not a copy; edits change both the outline and the 2D hit test.
        return polygon;
    }

    @Override
    public boolean isVisible()
    {
        return visible;
    }

    public ArrayList<TileIndex> getTileIndex()
    {
        return tileIndex;
    }

    /** Gets the action assigned to this zone */
    public EZoneAction getActionType()
    {
        return actionType;
    }
    
    /** Gets the parameter of the action assigned to this zone */
    public String getActionParam()
    {
        return actionParam;
    }   

    /** Assigns an action to this zone */
    public void setActionParam( EZoneAction actionType, String actionParam )
    {
        this.actionType = actionType;
        this.actionParam = actionParam;
    }

    /** Gets the extra1 field of a zone*/
    public String getExtra1()
    {
        return extra1;
    }
    
    /** Gets the extra2 field of a zone*/
    public String getExtra2()
    {
        return extra2;
    }
    
    /** Gets the extra3 field of a zone*/
    public String getExtra3()
    {
        return extra3;
    }
    
    /** Gets the extra4 field of a zone*/
    public String getExtra4()
    {
        return extra4;
    }
    
    /** Gets the extra5 field of a zone*/
    public String getExtra5()
    {
        return extra5;
    }
    
    /** Gets the fextra1 field of a zone*/
    public float  getFExtra1()
    {
        return fExtra1.floatValue();
    }
    
    public String getDispExtra1()
    {
        return dispExtra1;
    }
    
    public String getDispExtra2()
    {
        return dispExtra2;
    }
    
    public String getDispExtra3()
    {
        return dispExtra3;
    }
    
    public float  getDispFExtra1()
    {
        return dispFExtra1.floatValue();
    }    
    
    /** Gets the label field of a zone*/
    public String getLabel()
    {
        return label;
    }
    
    /** Assigns extra and label fields to this zone
     * @param extra1 - 1st extra field associated to the zone
     * @param extra2 - 2nd extra field associated to the zone
     * @param extra3 - 3rd extra field associated to the zone
     * @param extra4 - 4th extra field associated to the zone
     * @param extra5 - 5th extra field associated to the zone
     * @param fExtra1 - 1st float extra field associated to the zone
     * @param dispExtra1 - description of 1st extra field
     * @param dispExtra2 - description of 2nd extra field
     * @param dispExtra3 - description of 3rd extra field
     * @param dispFExtra1 - 1st float extra field associated to the zone
     * @param label - label associated to the zone */
    public void setExtras( String extra1,  String extra2, String extra3, String extra4, String extra5,
                           Float  fExtra1, String dispExtra1, String dispExtra2, String dispExtra3, 
                           Float  dispFExtra1,                                                 String label)
    {
        this.extra1     = extra1;
        this.extra2     = extra2;
        this.extra3     = extra3;
        this.extra4     = extra4;
        this.extra5     = extra5;
        this.fExtra1    = fExtra1;
        this.dispExtra1 = dispExtra1;
        this.dispExtra2 = dispExtra2;
        this.dispExtra3 = dispExtra3;
        this.dispFExtra1= dispFExtra1;
        this.label      = label;
    }


    /**
     * Assigns a color to the zone.
     */
    public void setColor(Integer color)
    {
    	// Has no effect before graphics exist; a null color makes the 2D outline transparent but
    	// keeps the last color for the 3D texture.
    	if ( graphics!=null)
    		graphics.setColor(color);
    }
    
    
    
    
    public void setTouchable( boolean value )
    {
        touchHandler.setEnabled( value );
    }
    
    /**
     * Keeps the caller's Point object itself, so later draw calls write their offset values into
     * that same Point.
     */
    public void setOffset( Point offset, double scale )
    {
        this.offset = offset;
        this.scale  = scale;
    }
    
    /**
     * Holds the per-zone drawing state; its visible flag is separate from the zone's visible field
     * and only follows show/hide from the touch handler.
     */
    private class ZoneGraphics
    {
        private float radius = 1.0f;
        private Paint paint  = null;
        private boolean visible = false;
        private Object3D object3D;
        /**
         * Guards against adding the mesh to a World twice; removeFromWorld clears it.
         */
        private boolean added = false;
        /**
         * Zero until create sets the extrusion depth.
         */
        private float depth = 0;
        private Integer color;
        
        ZoneGraphics( int lineWidth )
        {
            paint = new Paint();
            // The paint starts transparent, so nothing shows in 2D until setColor gives a color.
            paint.setColor( Color.TRANSPARENT );
            paint.setStrokeJoin( Join.MITER );
            paint.setAntiAlias( true );
            paint.setStrokeWidth( lineWidth );
            paint.setStrokeMiter( lineWidth );

            // Half the line width, so a 5 pixel line gives a 2.5 pixel vertex circle that rounds
            // each joint; a width of 0 gives radius 0.
            radius = (float)lineWidth / 2;
            // Until setColor supplies a color, the decimal text of this value names the texture
            // used by addToWorld.
            color = MapConstants.DEFAULT_ZONE_SELECTED_COLOR;
        }
        
        
        public float getDepth()
        {
        	return depth;
        }

        private void setColor(Integer color)
        {        	
        	if (color == null )
        	{
        		paint.setColor( Color.TRANSPARENT );
			}
		
			else
			{
					this.color = color;
					paint.setColor( color );
					// Textures live in the global TextureManager under the color's decimal text,
					// so zones with the same color share one texture and it is made only once.
					if(!TextureManager.getInstance().containsTexture(this.color+""))
					{
						Texture simple3Dtext = new Texture(256,256, ColorUtils.toRGBColor(this.color));
						TextureManager.getInstance().addTexture(this.color+"", simple3Dtext);
					}
			}
        }

        private void show()
        {
            visible = true;
        }

        private void hide()
        {
            visible = false;
        }

        /**
         * Draws only while the zone is pressed, and only for polygons of three or more points.
         */
        private void draw( Canvas canvas, Point offset, double scale, float alpha )
        {
            if ( visible )
            {
                List<PointF> polygon = getPolygon();
                
                int numPoints = polygon.size();
                if ( numPoints > 2 )
                {
                    drawOutline( canvas, polygon, offset, scale );
                }
            }
        }
        
    
        /**
         * Maps each point to the screen as point * scale + offset, truncated to int, then draws a
         * circle at each vertex and a line to the next one, and finally closes the shape back to
         * the first point.
         */
        private void drawOutline( Canvas canvas, List<PointF> polygon, Point offset, double scale )
        {               
            
            PointF pt = polygon.get( 0 );
            Point  p0 = new Point( (int)(pt.x*scale)+ offset.x,(int)(pt.y*scale)+offset.y);
            Point  p1 = new Point( p0 );
            Point p2 = new Point();
            
            // outline rendering
            for ( int i = 1; i < polygon.size(); i++ )
            {   
                pt = polygon.get( i );
                p2.x = (int)(pt.x*scale)+ offset.x;
                p2.y = (int)(pt.y*scale)+offset.y;    
               
                // The circle covers the gap that a thick line leaves at each corner.
                canvas.drawCircle( p1.x, p1.y, radius, paint );
                canvas.drawLine( p1.x, p1.y, p2.x, p2.y, paint );
            	
                // advance to the next point
                p1.x = p2.x;
                p1.y = p2.y;
            }

            // close the outline
            canvas.drawCircle( p0.x, p0.y, radius, paint );           
            canvas.drawLine( p1.x, p1.y, p0.x, p0.y, paint );
        }
        
    
		/**
		 * Adds the mesh once; when extra3 is set it is prefixed with "#" and parsed as an RGB
		 * color into a 1x1 texture stored under extra3's own text.
		 */
		private void addToWorld( World world )
		{
			if ( added == false )
			{
				added = true;
				world.addObject( object3D );
				if(extra3!=null && !TextureManager.getInstance().containsTexture(extra3))
				{
					TextureManager.getInstance().addTexture(extra3,
					new Texture(1, 1, ColorUtils.parseRGBColor("#"+extra3)));
				}
			} 
			// At rest the mesh shows the extra3 color, or the zone color if extra3 is null; while
			// pressed it switches to the texture named "-1", the one create assigns.
			if(!visible)
				object3D.setTexture(extra3 != null ? extra3 : color+"");
				
			else
				object3D.setTexture("-1");
		}
	
		private void removeFromWorld( World world )
		{
			if (object3D != null && added)
			{
				world.removeObject( object3D );
				added = false;
			}
		}

		private Object3D getObject3D() 
		{
			return object3D;
		}

		
		/**
		 * Builds a top cap at z = -depth from the triangles of the polygon, plus one wall per edge
		 * between z = 0 and z = -depth, then merges them into one object.
		 */
		private Object3D buildObject3D(List<PointF> polygon, float depth)
	  	{
			
			// poly2tri works on its own point type, so each PointF is copied into a PolygonPoint.
			List<PolygonPoint> polygon3D =
	    		new ArrayList<PolygonPoint>();
	    	for (int i = 0; i < polygon.size(); i++) 
	    	{
	    		polygon3D.add(new PolygonPoint(polygon.get(i).x,polygon.get(i).y));
			}
			
			Polygon triangulation = new 
					Polygon(polygon3D);
			
			// triangulate the polygon
			Poly2Tri.triangulate(triangulation);
			// The triangles fill the polygon area; their count sizes the cap object.
			List<DelaunayTriangle> result =  triangulation.getTriangles();
			
		    
		    
			Object3D object3D = new Object3D(result.size());
		    for (int i = result.size()-1; i >= 0; i--) 
		    {
		    	DelaunayTriangle triangle = result.get(i);
		    	
		    	// The vertices are taken in reverse order, 2, 1, 0, which flips each triangle's
		    	// winding before it is added at z = -depth.
		    	TriangulationPoint p1 = triangle.points[2];
				TriangulationPoint p2 = triangle.points[1];
				TriangulationPoint p3 = triangle.points[0];
			
				
				object3D.addTriangle(
						new SimpleVector((float) p1.getX(), (float) p1.getY(), -depth),
						new SimpleVector((float) p2.getX(), (float) p2.getY(), -depth),
						new SimpleVector((float) p3.getX(), (float) p3.getY(), -depth)
					);
				
		    }
		    
			// Each edge adds two triangles, so the capacity is twice the point count; merging
			// produces a new object on every pass.
			Object3D side = new Object3D(polygon.size()*2);
					
		    for (int j = 0; j < polygon.size(); j++) 
		    {
		    	Object3D myWall = new Object3D(2);
				
		    	SimpleVector baseStart;
		    	SimpleVector baseEnd;
		    	SimpleVector topStart;
		    	SimpleVector topEnd;
		    	
				// The last point links back to the first, which closes the wall ring; with 4
				// points the edges are 0-1, 1-2, 2-3 and 3-0.
				if (j == polygon.size()-1)
				{
					baseStart = new SimpleVector(polygon.get(j).x, polygon.get(j).y,0);
					baseEnd = new SimpleVector(polygon.get(0).x, polygon.get(0).y,0);
					topStart = new SimpleVector(polygon.get(j).x, polygon.get(j).y,-depth);
					topEnd =new SimpleVector(polygon.get(0).x, polygon.get(0).y,-depth);
				} 
				else 
				{
					baseStart = new SimpleVector(polygon.get(j).x, polygon.get(j).y,0);
					baseEnd = new SimpleVector(polygon.get(j+1).x, polygon.get(j+1).y,0);
					topStart = new SimpleVector(polygon.get(j).x, polygon.get(j).y,-depth);
					topEnd =new SimpleVector(polygon.get(j+1).x, polygon.get(j+1).y,-depth);	
				}
						
				
				// The two triangles split the edge's rectangle along the diagonal from baseStart
				// to topEnd.
				myWall.addTriangle(topStart,baseStart,topEnd);
				myWall.addTriangle(baseStart, baseEnd, topEnd);

				
				side = Object3D.mergeObjects(side, myWall);
			}
		    
		    // The cap gets a non-smoothing controller, which sets every cap vertex normal to
		    // (0,0,-1) and overrides what calcNormals produced.
		    object3D.calcNormals(); 
		    NormalController capNormalController = new NormalController();
		    capNormalController.setPolygonManager(object3D.getPolygonManager());
		    object3D.getMesh().setVertexController(capNormalController, false);
		    object3D.getMesh().applyVertexController();
		    
		    // The walls use smoothing, so each vertex normal combines the distinct face normals
		    // around it and the walls shade evenly.
		    side.calcNormals(); 
		    NormalController wallNormalController= new NormalController();
		    wallNormalController.enableSmoothing();
		    wallNormalController.setPolygonManager(side.getPolygonManager());
		    side.getMesh().setVertexController(wallNormalController, false);
		    side.getMesh().applyVertexController();
		    
		    // The cap and the walls are merged only after each has its own normals.
		    object3D = Object3D.mergeObjects(object3D, side);
		    
		    object3D.setCollisionMode(Object3D.COLLISION_CHECK_OTHERS);
		  	object3D.strip();
		  	object3D.compile();
		    
		    return object3D;
	  	}
		
		
		
		
	
		/**
		 * Builds the mesh once from a scaled copy of the polygon: each coordinate is divided by
		 * shift, the copy is made counter-clockwise, and it is extruded by the depth.
		 */
		private void create(float shift)
        { 
			if (object3D == null)
			{
				// The clone is a new list holding the same PointF objects.
				List<PointF> polygon = (List<PointF>)GfxZone.this.polygon.clone();
				
				// New points, so the zone's own polygon, drawn in 2D and hit-tested, is kept.
				for ( int i = 0; i < polygon.size(); i++ )
				{
					
					polygon.set(i, new PointF(polygon.get(i).x/shift, polygon.get(i).y/shift));
				}
					// ensure polygon is counter-clockwize
					ensureCounterClockwise( polygon ); 
					// Depth is 3 / shift with a floor of 2: shift 0.5 gives 6, while shift 3 gives
					// 1, which is raised to 2.
					depth = 3/shift;
					if(depth<2) depth = 2;
					// The texture is reset to "-1" and the collision setup is repeated after
					// buildObject3D, because build() is called on the finished object.
					object3D = buildObject3D(polygon,depth);
					object3D.setTexture("-1");
					object3D.setCollisionMode(Object3D.COLLISION_CHECK_OTHERS);
					object3D.forceGeometryIndices(true);
					object3D.setName("zone");
					object3D.strip();
					object3D.setCollisionOptimization(true);
					object3D.build();	
			}
        }
        
        /**
         * Removes the list's last point, then sums x0*y1 - x1*y0 over each edge, wrapping to the
         * first point. A positive sum reverses the order: for (0,0),(1,0),(1,1),(0,1) the terms
         * are 0, 1, 1 and 0, which gives 2, so that list is reversed.
         */
        private void ensureCounterClockwise( List<PointF> polygon )
        {
            float area = 0;
            
            // The mesh is built from every point except the last, both cap and walls.
            polygon.remove(polygon.size()-1);
            
            for ( int i = 0; i < polygon.size(); i++ )
            {
                PointF pt0 = polygon.get( i );
                PointF pt1 = polygon.get( i == polygon.size()-1 ? 0 : i + 1 );
                area += (pt0.x*pt1.y - pt1.x*pt0.y);
            }    
                
            if ( area > 0 ) // clockwise oriented
            {
                Collections.reverse( polygon );
            }
        }
        
        /**
         * Rewrites vertex normals when applyVertexController runs: either a fixed (0,0,-1) for a
         * flat cap, or an average of the neighbouring face normals for the walls.
         */
        class NormalController extends GenericVertexController 
        {
     	    private boolean smooth = false;

     	    /** Trace Information*/
         	private static final String TAG = "VertexController.class";
         	private static final long serialVersion = 1L;
         	private PolygonManager polygons;
         	
         	public NormalController() 
         	{}

         	/**
         	 * Sets the polygon manager
         	 * which holds the triangles
         	 */
         	public void setPolygonManager(PolygonManager poly) 
         	{
         		this.polygons = poly;
         	}
         	

         	public void enableSmoothing() 
         	{
         		smooth = true;
         	}
         

         	
         	/**
         	 * For each source vertex, either forces the normal to point along -z, or, when
         	 * smoothing, sums the distinct transformed face normals of the polygons that
         	 * getPolygonIDs returns for it.
         	 */
         	public void apply() 
         	{
         		SimpleVector[] source = getSourceMesh();
         		SimpleVector[] target = getDestinationNormals();
         		

         		Log.d(TAG,"sources: "+source.length );
         		
         		for (int i = 0; i < source.length; i++) 
         		{
         			if (smooth) 
         			{
         				// Looks up at most three polygons that use vertex i.
         				int[] conn = getPolygonIDs(i, 3);
         				SimpleVector tnew = new SimpleVector();
         				List<SimpleVector> checked = new ArrayList<SimpleVector>();

         				for (int ic = 0; ic < conn.length; ic++) 
         				{
         					SimpleVector tcurrent = polygons.getTransformedNormal(conn[ic]);

         					boolean ignore = false;
         					// Faces with exactly equal normals are counted once, so two coplanar
         					// triangles of one wall do not weigh that direction twice.
         					for (int in = 0; in < checked.size(); in++) 
         					{
         						if (checked.get(in).x == tcurrent.x
         								&& checked.get(in).y == tcurrent.y
         								&& checked.get(in).z == tcurrent.z) 
         						{
         							ignore = true;
         							break;
         						}
         					}

         					if (!ignore) 
         					{
         						checked.add(tcurrent);
         						tnew.x += tcurrent.x;
         						tnew.y += tcurrent.y;
         						// The z part is dropped, so wall normals lie in the x/y plane and
         						// face outward from the extrusion.
         						tnew.z = 0;
         					}

         					target[i] =tnew;
         				}
         				
         			} 
         			else 
         			{
         				// Every cap vertex gets the same normal, so the cap shades flat.
         				target[i].set(new SimpleVector(0,0,-1));
         			}

         		}

         	}
        }
    }  
    
    @Override
	public IRTO cloneRTO() 
    { 
		return null;
	}
    
	/**
	 * Tracks a single press on the zone: the point where it started and whether it is still held;
	 * while disabled, every event returns RESULT_NOTHING.
	 */
	private class TouchHandler
    {
        private Point downPoint = new Point();
        private boolean pressed = false;
        private boolean enabled = true;

        private void setEnabled( boolean enabled )
        {
            this.enabled = enabled;

        }

        /**
         * Starts a press only if the touch hits the zone; the press highlights the zone and
         * consumes the event so nothing underneath also reacts.
         */
        public ETouchObjectResult onDown( Touch touch )
        {
            ETouchObjectResult res = ETouchObjectResult.RESULT_NOTHING;
            if ( enabled && hitTest( touch ) )
            {
                downPoint.set( touch.getPosition(0).x, touch.getPosition(0).y );
                pressed = true;
                res = ETouchObjectResult.RESULT_CONSUME;

                GfxZone.this.show();
                return res;
            }

            return res;
        }

        /**
         * Cancels the press when a second finger comes down, without notifying. For one finger,
         * moving more than CLICKABLE_ZONE_SIZE on either axis ends the press through onUp: from a
         * down at (100,100), a move to (100 + size + 1, 100) ends it.
         */
        public ETouchObjectResult onMove( Touch touch )
        {
            ETouchObjectResult res = ETouchObjectResult.RESULT_NOTHING;

            if ( enabled && pressed  )
            {   
                // A multi-touch cancel returns RESULT_NOTHING, so no action is reported.
                if ( touch.isMultiTouch() )
                {
                    pressed = false;
                    GfxZone.this.hide();
                }
                else
                {
                    Point point = touch.getPosition();
                    int dx = Math.abs( point.x - downPoint.x );
                    int dy = Math.abs( point.y - downPoint.y );

                    // The drag result is RESULT_NOTIFY, not onUp's RESULT_NOTIFY_CONSUME, so the
                    // movement still reaches other handlers.
                    if ( dx > CommonConstants.CLICKABLE_ZONE_SIZE || dy > CommonConstants.CLICKABLE_ZONE_SIZE )
                    {
                        onUp( touch );
                        res = ETouchObjectResult.RESULT_NOTIFY;
                    }             
                }
            }

            return res;
        }

        /**
         * Ends a held press, hides the highlight, and reports it as both notified and consumed;
         * without a held press it does nothing.
         */
        public ETouchObjectResult onUp( Touch touch )
        {
            ETouchObjectResult res = ETouchObjectResult.RESULT_NOTHING;

            if ( enabled && pressed )
            {
                pressed = false;
                GfxZone.this.hide();
                res = ETouchObjectResult.RESULT_NOTIFY_CONSUME;
                
            }
            return res;
        }

        /**
         * Checks the 3D mesh in 3D mode; otherwise it maps the touch back to map units and tests
         * it against the polygon.
         */
        private boolean hitTest( Touch touch )
        {
            boolean res = false;

            
            // A 3D zone whose mesh has not been built is never hit.
            if(renderMode==ERenderMode.RENDER_MODE_3D)
            {
            	 if(graphics!=null && graphics.getObject3D()!=null)
            	 {
                            		
            		 // Uses only the first touch ray; the trailing true asks jPCT to test against
            		 // the object's transformed bounding box.
            		 float dist = graphics.getObject3D().rayIntersectsAABB(touch.getTouchedRays().get(0).getOrigin(),touch.getTouchedRays().get(0).getDirection(),true);
            		
            		 // A ray that hits the bounding box is then confirmed by the last collision
            		 // result.
            		 if(dist!=Object3D.RAY_MISSES_BOX)
            		 {
            			 res = graphics.getObject3D().wasTargetOfLastCollision();              		
            		 }
            	 }
            }
            else
            {
                // Inverts the draw transform: (touch - offset) / scale, so a touch at 210 with
                // offset 10 and scale 2 maps to 100.
                PointF pt = new PointF(
                        (float)( ( touch.getPosition(0).x - offset.x ) / scale ),
                        (float)( ( touch.getPosition(0).y - offset.y ) / scale ) );
                res = GeomUtils.isInPolygon( getPolygon(), pt );
            }
           return res;
        }
    }

    /* (non-Javadoc)
     * @see com.ralnono.common.rendertouch.IRTO#onTouchDown(com.ralnono.common.rendertouch.Touch)
     */
    @Override
    public ETouchObjectResult onTouchDown( Touch touch )
    {
        // Each touch event is passed to the single TouchHandler, which keeps the pressed state
        // between calls.
        return touchHandler.onDown( touch );
    }
    
    /* (non-Javadoc)
     * @see com.ralnono.common.rendertouch.IRTO#onTouchPointerDown(com.ralnono.common.rendertouch.Touch)
     */
    @Override
    public ETouchObjectResult onTouchPointerDown( Touch touch )
    {
        // Extra pointers are ignored here; onTouchMove detects multi-touch itself.
        return ETouchObjectResult.RESULT_NOTHING;
    }

    /* (non-Javadoc)
     * @see com.ralnono.common.rendertouch.IRTO#onTouchMove(com.ralnono.common.rendertouch.Touch)
     */
    @Override
    public ETouchObjectResult onTouchMove( Touch touch )
    {
        return touchHandler.onMove( touch );
    }
    
    /* (non-Javadoc)
     * @see com.ralnono.common.rendertouch.IRTO#onTouchPointerUp(com.ralnono.common.rendertouch.Touch)
     */
    @Override
    public ETouchObjectResult onTouchPointerUp( Touch touch )
    {
        // Lifting an extra pointer does not end the press; only onTouchUp or a move does.
        return ETouchObjectResult.RESULT_NOTHING;
    }

    /* (non-Javadoc)
     * @see com.ralnono.common.rendertouch.IRTO#onTouchUp(com.ralnono.common.rendertouch.Touch)
     */
    @Override
    public ETouchObjectResult onTouchUp( Touch touch )
    {
        // Releasing inside or outside the zone both complete the press, because onUp checks only
        // the pressed flag.
        return touchHandler.onUp( touch );
    }
}
