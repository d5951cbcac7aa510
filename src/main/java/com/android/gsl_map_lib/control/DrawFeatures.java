package com.android.gsl_map_lib.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.NameValue;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Vector;

/**
* The DrawFeatures control draws point features in the vector layer
* associated with the control on single taps on the map or whenever the method drawFeature(Coordinates coordinates)
* is called.
* <br/><br/>
* DrawFeatures is a toggle type control. While active, it listens to the "singletapconfirmed" events of the map
* and draws a feature at the tapped position.
* <br/><br/>
* <ol><li>Before a feature is drawn on a tap, an event of type "beforedrawfeature" is triggered. The coordinates in the
* map at which the feature is drawn carry with the triggered event.
* </li>
* <li>After a feature is drawn on a tap, an event of type "afterdrawfeature" is triggered. The event object carries the
* last feature of the layer.
* </li></ol>
* A new feature is drawn with the marker image set with setFeatureBitmapResource, or, if there is none, with the
* Paint object set with setFeatureDefaultStyle.
* To get the reference of the Paint object associated with the drawn features, use getFeatureDefaultStyle.
* @see #setFeatureDefaultStyle
* @see #getFeatureDefaultStyle
* @see Layer
* @see Paint
*/
public class DrawFeatures extends Control
{

   protected Vector _vectorLayer=null;
   /**
   * flag to know if the draw is in simple or multiple mode
   */
   protected boolean _singleFeatureMode=false;

   protected Marker _marker=null;
   protected Marker _selectedMarker=null;
   protected Integer _featureBitmapResource=null;
   protected Bitmap _featureBitmap=null;
   protected Integer _featureSelectedBitmapResource=null;
   protected Bitmap _featureSelectedBitmap=null;
   protected Paint _featureDefaultStyle=null;
   protected Paint _featureBorderDefaultStyle=null;
   protected Paint _featureLabelDefaultStyle=null;

   protected NameValueList _featureAttributes=null;


   protected boolean _overrideFeatureStyle=false;
   protected boolean _overrideFeatureAttributes=false;
   
   protected boolean _ignoreFeatureTaps=false;
   
	boolean _enabled=true;

   public DrawFeatures()
   {
      super();
      // init() sets _singleFeatureMode to false, so constructors that call it last get
      // multiple-feature mode.
      init();
   }

   public DrawFeatures(Vector layer)
   {
      super();
      _vectorLayer=layer;
      init();
   }

   public DrawFeatures(Vector layer, boolean singleFeatureMode)
   {
      super();
      init();
      _vectorLayer=layer;
      // Here init() runs before the fields are assigned, because init() resets _singleFeatureMode
      // to false. Calling it afterwards would discard the argument.
      _singleFeatureMode=singleFeatureMode;
   }

   public DrawFeatures(Vector layer, boolean singleFeatureMode, boolean enabled)
   {
      super(enabled);
      init();
      _vectorLayer=layer;
      _singleFeatureMode=singleFeatureMode;
   }

   public DrawFeatures(Vector layer, boolean singleFeatureMode, int featureBitmapResource)
   {
      super();
      init();
      _vectorLayer=layer;
      _singleFeatureMode=singleFeatureMode;
      setFeatureBitmapResource(featureBitmapResource);
   }


   public DrawFeatures(boolean enabled)
   {
      super(enabled);
      init();
   }

   @Override
   public void activate()
   {
    // The state is captured before super.activate() so the listeners are registered only on an
    // inactive-to-active change. This keeps repeated activate() calls from registering them twice.
    boolean active=_active;
    if (_vectorLayer!=null)
    {
       // The layer is shown on activation and hidden again in deactivate().
       _vectorLayer.setVisibility(true);
    }
   	super.activate();
      // Registration needs both a map and a panel. A control activated before it has a panel never
      // receives taps from this call.
      if (!active && _map!=null && _map.getPanel()!=null)
      {
           getMap().getEvents().register(_actionListener, "singletapconfirmed");
           getMap().getEvents().register(_actionListener, "featureclicked");
      }

   }

   /**
   * Removes all features in the layer
   * @see Layer#removeAllFeatures
   */
   public void clearAllFeatures()
   {
         if (_vectorLayer!=null && _map!=null)
         {
            _vectorLayer.removeAllFeatures();
         }
   }

  /**
   * Removes the last feature of the layer if it is a point
   */
   public void clearFeature()
   {
      if (_vectorLayer!=null)
      {
         // On an empty layer this passes -1, which clearFeature(int) rejects.
         clearFeature(_vectorLayer.getNumFeatures()-1);
      }
   }

  public void clearFeature(int index)
   {
         if (_vectorLayer!=null && _map!=null && index>=0 && index<_vectorLayer.getNumFeatures())
         {
            Feature feature=_vectorLayer.getFeature(index);
            if (feature.getGeometry() instanceof Point)
            {
            	_vectorLayer.removeFeature(feature);
	        }
         }
   }

   @Override
   public void deactivate()
   {
      // Unregistration is not guarded by the active state, so deactivate() may be called on a
      // control that was never activated.
      if (_map!=null && _map.getPanel()!=null)
      {
         getMap().getEvents().unregister(_actionListener, "singletapconfirmed");
         getMap().getEvents().unregister(_actionListener, "featureclicked");
      }
      if (_vectorLayer!=null)
      {
         _vectorLayer.setVisibility(false);
      }
      super.deactivate();
   }

   @Override
   public void destroy()
   {
      super.destroy();
         // destroy() recycles the bitmaps but does not null them. A later setMap() therefore will
         // not reload the bitmap, because _featureBitmap is not null.
         _marker=null;
         if (_featureBitmap!=null)
         {
            _featureBitmap.recycle();
         }
         _selectedMarker=null;
         if (_featureSelectedBitmap!=null)
         {
            _featureSelectedBitmap.recycle();
         }
        // clearAllFeatures() needs _map to be set, so features remain if no map was ever attached.
        clearAllFeatures();
      _featureDefaultStyle=null;
   }

   /**
    * Returns the attributes being used for drawing the features in the vector layer associated to the DrawFeatures
    *
    * @return  the NameValueList object containing the attributes that are set on a new feature drawn in the vector layer associated to the control.
    */
   public NameValueList getFeatureAttributes()
   {
      return _featureAttributes;
   }

   public Paint getFeatureBorderDefaultStyle()
   {
      return _featureBorderDefaultStyle;
   }

   public Paint getFeatureDefaultStyle()
   {
      return _featureDefaultStyle;
   }

   public Paint getFeatureLabelDefaultStyle()
   {
      return _featureLabelDefaultStyle;
   }


   public Marker getFeatureMarker()
   {
      // The marker is built lazily from the decoded bitmap and then cached. Changing the bitmap
      // resource later drops the cached marker so it is rebuilt here.
      if (_map!=null && _marker==null && _featureBitmap!=null)
      {
       	_marker=new Marker(_featureBitmap);
      }
      return _marker;
   }

   public Marker getFeatureSelectedMarker()
   {
      if (_map!=null && _selectedMarker==null && _featureSelectedBitmap!=null)
      {
       	_selectedMarker=new Marker(_featureSelectedBitmap);
      }
      return _selectedMarker;
   }

 /**
   * Gets the layer being handled by the DrawFeatures
   *
   * @return  the layer that is used for drawing new features
   * @see Layer
   */
   public Vector getLayer()
   {
      return _vectorLayer;
   }

   public boolean getOverrideFeatureAttributes()
   {
      return _overrideFeatureAttributes;
   }

   public boolean getOverrideFeatureStyle() {
      return _overrideFeatureStyle;
   }

   /**
    * Gets the drawing mode used when drawing features in the vector layer associated to the control on taps.
	*
    * @return the drawing mode (if true a single feature is kept in the layer, and if false the layer accumulates features).
    * @see #setSingleFeatureMode
    */
   public boolean getSingleFeatureMode()
   {
      return _singleFeatureMode;
   }

   protected void init()
   {
   	 _isToggle=true;
   	 _isExcluder=false;
     _singleFeatureMode=false;
   }


   public void setLayer(Vector vectorLayer)
   {
      _vectorLayer=vectorLayer;
   }

   public void setLayer(String vectorLayerName)
   {
      if (_map!=null)
      {
         Layer layer=_map.getLayerByName(vectorLayerName);
         // A name that matches no layer, or a layer that is not a Vector, leaves the current layer
         // unchanged. Without a map the call does nothing.
         if (layer instanceof Vector)
         {
           _vectorLayer=(Vector)layer;
         }
      }
   }

   public void setEnabled(boolean flag)
	{
		// Disabling stops the listener from drawing but leaves the control active and its
		// listeners registered.
		_enabled=flag;
	}

   protected ActionListener _actionListener=new ActionListener()
   {

      @Override
      public boolean actionPerformed(Event evt)
      {
         if (_enabled)
         {
         // A "featureclicked" event is dropped only when ignoreFeatureTaps() is true. Every other
         // event type passes through this check.
         if (!ignoreFeatureTaps() || evt.getType().compareTo("featureclicked")!=0)
         {

         // Only "singletapconfirmed" draws anything. A "featureclicked" event that gets past the
         // previous check has no effect here.
         if (evt.getType().compareTo("singletapconfirmed")==0 && _map!=null && _vectorLayer!=null)
         {
         MotionEvent motionEvent=null;
         if (evt.getObject()!=null && evt.getObject() instanceof MotionEvent)
         {
            motionEvent=(MotionEvent)evt.getObject();
         }
         if (motionEvent!=null)
         {
            // Screen coordinates are truncated to whole pixels before they are converted to map
            // coordinates.
            Pixel pixel=new Pixel((int)motionEvent.getX(),(int)motionEvent.getY());
            Coordinates point=_map.getCoordFromPixel(pixel, false);
            getMap().getEvents().trigger(new Event("beforedrawfeature", point));
            Feature tempFeature;

            if (getSingleFeatureMode())
            {
               // Single-feature mode passes index 0, so a Point already at index 0 is moved rather
               // than a new one added. If the layer is empty, or feature 0 is not a Point, a new
               // feature is appended instead.
               drawFeature(0, point);
               // The layer and map are both set here, so drawFeature always leaves a feature at
               // index 0.
               if (getLayer().getFeature(0).getMapTip()!=null)
               {
                  tempFeature=getLayer().getFeature(0);
                  tempFeature.setMaptipCoordinates(point, true);
               }
            }
            else
            {
               drawFeature(getLayer().getNumFeatures(), point);
               if (getLayer().getFeature(getLayer().getNumFeatures()-1).getMapTip()!=null)
               {
                  tempFeature=getLayer().getFeature(getLayer().getNumFeatures()-1);
                  tempFeature.setMaptipCoordinates(point, true);
               }
            }
            // The "afterdrawfeature" event carries the last feature of the layer, not the one
            // moved at index 0. In single-feature mode these differ whenever the layer holds more
            // than one feature.
            getMap().getEvents().trigger(new Event("afterdrawfeature", getLayer().getFeature(getLayer().getNumFeatures()-1)));

         }
         }
         }
         }
         // The listener always returns false, whether or not a feature was drawn.
         return false;
      }
   };

 /**
    * Draws a new feature at the given coordinates, appended to the layer
    */
    public void drawFeature(Coordinates coordinates)
    {
       if (_vectorLayer!=null)
       {
          drawFeature(_vectorLayer.getNumFeatures(), coordinates);
       }
    }

    public void drawFeature(int index, Coordinates coordinates)
    {
      if (_vectorLayer!=null && _map!=null)
      {
         Feature feature;
        // An existing index is redrawn in place only if its feature is a Point; otherwise a new
        // feature is appended. Any other index, including negative ones and the feature count,
        // appends. For example, index 5 on a 3-feature layer adds a fourth feature rather than a
        // sixth.
        if (index>=0 && index<_vectorLayer.getNumFeatures())
        {
            feature=_vectorLayer.getFeature(index);
            if (feature.getGeometry() instanceof Point)
            {               
               feature.setGeometry(new Point(coordinates.getX(), coordinates.getY(), _map.getProjection()));
	               // When an existing Point is moved, its style is replaced only if override is
	               // on. A bitmap marker takes priority over the Paint styles.
	               if (getOverrideFeatureStyle())
               {
                  Marker marker=getFeatureMarker();
                  if (marker!=null)
                  {
                     feature.setIconImage(marker);
                     marker=getFeatureSelectedMarker();
                     if (marker!=null)
                     {
	                     feature.setSelectedIconImage(marker);
          	           }
                  }
                  else if (getFeatureDefaultStyle()!=null)
          	         {
                     // addStyle and addBorderStyle are called again each time the point is moved,
                     // on top of whatever style the feature already has.
                     feature.addStyle(getFeatureDefaultStyle());
                     if (getFeatureBorderDefaultStyle()!=null)
                     {
                        feature.addBorderStyle(getFeatureBorderDefaultStyle());
                     }
                     if (getFeatureLabelDefaultStyle()!=null)
                     {
                          feature.setLabelStyle(getFeatureLabelDefaultStyle());
         	            }
                  }
               }
            }
            else
            {
		               // This branch can be reached with a valid index whose feature is not a
		               // Point. The feature stays in place and the new one goes to the end of the
		               // layer.
		               feature=new Feature(new Point(coordinates.getX(), coordinates.getY(), _map.getProjection()));
   	  	            Marker marker=getFeatureMarker();
		               if (marker==null)
               {
                  if (getFeatureDefaultStyle()!=null)
                  {
                     feature.addStyle(getFeatureDefaultStyle());
                     if (getFeatureBorderDefaultStyle()!=null)
                     {
        	                  feature.addBorderStyle(getFeatureBorderDefaultStyle());
                     }
                    if (getFeatureLabelDefaultStyle()!=null)
                    {
                          feature.setLabelStyle(getFeatureLabelDefaultStyle());
                     }
                  }
               }
               else
             {
                  feature.setIconImage(marker);
                  marker=getFeatureSelectedMarker();
                  if (marker!=null)
                  {
                     feature.setSelectedIconImage(marker);
                  }
               }
		            _vectorLayer.addFeature(feature);
            }
      }
      else
      {
            feature=new Feature(new Point(coordinates.getX(), coordinates.getY(), _map.getProjection()));
            Marker marker=getFeatureMarker();
	            if (marker==null)
            {
               if (getFeatureDefaultStyle()!=null)
		            {
                  feature.addStyle(getFeatureDefaultStyle());
                  if (getFeatureBorderDefaultStyle()!=null)
                  {
	                     feature.addBorderStyle(getFeatureBorderDefaultStyle());
                  }
                  if (getFeatureLabelDefaultStyle()!=null)
                  {
                     feature.setLabelStyle(getFeatureLabelDefaultStyle());
                  }
               }
	            }
	            else
             {
                 feature.setIconImage(marker);
                 marker=getFeatureSelectedMarker();
	              if (marker!=null)
               {
                  feature.setSelectedIconImage(marker);
               }
             }
         _vectorLayer.addFeature(feature);
        }

	        // Attributes are copied only when override is enabled, and this applies to both moved
	        // and new features.
	        if (_featureAttributes!=null && _overrideFeatureAttributes)
         {
            int count=_featureAttributes.getSize();
            for (int i=0;i<count;i++)
            {
            	feature.setAttribute(_featureAttributes.getElement(i).getName(), _featureAttributes.getElement(i).getValue());
            }
         }
         // refresh() runs after every draw, so styles and attributes set after addFeature still
         // appear.
         _vectorLayer.refresh();
      }
    }
    public Coordinates getFeatureCoordinates()
    {
      if (_vectorLayer!=null)
      {
         // On an empty layer this passes -1, which yields null.
         return getFeatureCoordinates(_vectorLayer.getNumFeatures()-1);
      }
      else
      {
         return null;
      }
    }

    public Coordinates getFeatureCoordinates(int index)
    {
      Coordinates coordinates=null;
      if (_vectorLayer!=null && _map!=null && index>=0 && index<_vectorLayer.getNumFeatures())
      {
      Feature feature=_vectorLayer.getFeature(index);
	      if (feature.getGeometry() instanceof Point)
      {
	         // A Point's coordinates are read as the min corner of its bounds, in the map's
	         // projection.
	         coordinates=new Coordinates(feature.getGeometry().getBounds().getMinX(), feature.getGeometry().getBounds().getMinY(), _map.getProjection());
	      }
      }
      return coordinates;
    }

    /**
    * Adds a custom attribute to be used for drawing new features in the associated layer
    *
    * @param  name  the key for the attribute
    *
    * @param  value  the value for the attribute
    */
    public void setFeatureAttribute(String name, Object value)
    {
      if (name!=null)
      {
         if (_featureAttributes==null)
         {
            // The list is created on first use, so getFeatureAttributes() returns null until an
            // attribute is added. A null name is ignored.
            _featureAttributes=new NameValueList();
  	      }
	         _featureAttributes.addValue(name, value);
      }
    }

    /**
    * Adds a  list of attributes to use for drawing new features in the layer
    *
    * @param featureAttributes  a NameValueList object containing a list of atributes
    */
    public void setFeatureAttributes(NameValueList featureAttributes)
    {
       // A null or empty list leaves the existing attributes untouched. Entries are added to what
       // is already stored, not used to replace it.
       if (featureAttributes!=null && featureAttributes.getSize()>0)
	      {
         if (_featureAttributes==null)
         {
            _featureAttributes=new NameValueList();
         }
         int count=featureAttributes.getSize();
         for (int i=0;i<count;i++)
         {
            NameValue nv=featureAttributes.getElement(i);
            _featureAttributes.addValue(nv.getName(), nv.getValue());
         }
      }
    }


   /**
    * Changes the image used to draw a new feature in the layer.
	*
	* @param featureBitmapResource The drawable resource identifier that holds the image to be used for drawing the feature
    */
    public void setFeatureBitmapResource(int featureBitmapResource)
    {
       // The resource id is stored even without a map, so setMap() can decode it later.
       _featureBitmapResource=featureBitmapResource;
	   if (_map!=null)
       {
           if (_featureBitmap!=null)
           {
               _marker=null;
           }
           // The bitmap is decoded only once a map supplies a Context. The previous bitmap is
           // left to the features that use it, and the cached marker is dropped so it is rebuilt.
           _featureBitmap=BitmapFactory.decodeResource(_map.getContext().getResources(), featureBitmapResource);
       }
    }

    /**
    * Changes the style used to draw the borders of the new feature in the layer.
	*
	* @param style The Paint object that contains the style to be used for drawing the feature
    */
    public void setFeatureBorderDefaultStyle(Paint style)
    {
    	_featureBorderDefaultStyle=style;
    }

    /**
    * Changes the default style used to draw a new feature in the layer.
	*
	* @param style The Paint object that contains the style to be used for drawing the feature
    */
    public void setFeatureDefaultStyle(Paint style)
    {
    	_featureDefaultStyle=style;
    }


   /**
    * changes the default label style for a new drawn feature.
	*
	* @param style the Paint object containing the style for the label corresponding to the drawn feature.
    */
    public void setFeatureLabelDefaultStyle(Paint style)
    {
    	_featureLabelDefaultStyle=style;
    }

  /**
	* Changes the image used for rendering the selected feature in the layer.
	*
	* @param selectedFeatureBitmapResource The drawable resource identifier holding the image to be used for rendering the selected feature.
 	*/
	public void setFeatureSelectedBitmapResource(int selectedFeatureBitmapResource)
	{
		_featureSelectedBitmapResource=selectedFeatureBitmapResource;
	   if (_map!=null)
       {
           if (_featureSelectedBitmap!=null)
           {
               _selectedMarker=null;
           }
           // Unlike the normal bitmap, this resource is not decoded again by setMap(). Set it
           // after the map is attached.
           _featureSelectedBitmap=BitmapFactory.decodeResource(_map.getContext().getResources(), selectedFeatureBitmapResource);
       }
	}

  /**
    * Sets whether the control ignores the "featureclicked" events fired in the map.
    * The default value is false.
    *
    * @param ignoreFeatureTaps  true to ignore "featureclicked" events, false otherwise.
    */
    public void setIgnoreFeatureTaps(boolean ignoreFeatureTaps)
	{
	  _ignoreFeatureTaps=ignoreFeatureTaps;
	}

   /**
    * Tells whether the control ignores the "featureclicked" events fired in the map.
    * The default value is false.
	* 
	* @return true if "featureclicked" events are ignored, false otherwise.
    */
    public boolean ignoreFeatureTaps()
	{
	  return _ignoreFeatureTaps;
	}

 /**
	* Sets the map object on which the control is to operate over.
	*
	* @param map The map object to set for the control.
	*/
	@Override
	public void setMap(Map map)
	{
	   // A control that is already active is switched on again once the map is set, so its
	   // listeners are registered on that map.
	   boolean wasActive = _active;
	   if (wasActive)
	      deactivate();
	   super.setMap(map);
	   if (wasActive)
	      activate();
       // setMap() decodes a pending feature bitmap that was set before the map existed. It does so
       // only if none is loaded yet.
       if (_featureBitmapResource!=null && _featureBitmap==null)
       {
           setFeatureBitmapResource(_featureBitmapResource);
      }
	}

   public void setOverrideFeatureAttributes(boolean overrideFeatureAttributes)
   {
      _overrideFeatureAttributes=overrideFeatureAttributes;
   }

   public void setOverrideFeatureStyle(boolean overrideFeatureStyle)
   {
      _overrideFeatureStyle=overrideFeatureStyle;
   }

   /**
    * Sets the drawing mode for the DrawFeatures (only one feature is drawn at a time in this layer, or several features).
    *
    * @param singleFeatureMode The drawing mode for the control (that is to say, true for drawing a single feature at a time in this layer, or false for drawing several features in this layer).
    */
    public void setSingleFeatureMode(boolean singleFeatureMode)
    {
      _singleFeatureMode=singleFeatureMode;
    }


}
