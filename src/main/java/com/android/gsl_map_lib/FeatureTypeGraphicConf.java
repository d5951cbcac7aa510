package com.android.gsl_map_lib;

import android.graphics.Paint;
import android.view.View;

/**
 * Class defines the symbology for a Feature Layer of occurrences.
 * <br>Symbology attributes are not intended to be customized on every instance of {@link Feature}, instead they are shared.
 * <br>All the occurrences under the same FeatureTypeGraphicConf will be drawn with their geometry and attributes, but they will share the same symbology.
 * <br><img src="doc-files/FeatureTypeGraphicConf.jpg" alt="FeatureTypeGraphicConf class diagram">
 *
 */
public class FeatureTypeGraphicConf
{    
    protected Integer _labelSafeMargin; 
    protected NameValueList _labelStylePerScaleList;
    protected NameValueList _labelStylePerZoomLevelList;
    protected NameValueList _borderStylePerScaleList;    
    protected NameValueList _borderStylePerZoomLevelList;    
	protected Paint _borderStyle;
	protected Paint _borderSelectedStyle;
    protected Paint _labelStyle;
    protected Paint _labelSelectedStyle;
    
	protected Paint _style;
    protected Paint _selectedStyle;
    protected NameValueList _stylePerScaleList;
    protected NameValueList _selectedStylePerScaleList;
    protected NameValueList _stylePerZoomLevelList;
    protected NameValueList _selectedStylePerZoomLevelList;
    protected NameValueList _selectedBorderStylePerScaleList;
    protected NameValueList _selectedBorderStylePerZoomLevelList;
    protected NameValueList _selectedLabelStylePerScaleList;
    protected NameValueList _selectedLabelStylePerZoomLevelList;    
        
    protected  String _resourcePosition;
    protected  Pixel _resourcePixelPosition;
    protected  String _selectedResourcePosition;
    protected  Pixel _selectedResourcePixelPosition;
        
    protected View _mapTipContent;
    
    protected Integer[] _mapTipOffsetValues;
    protected Boolean[] _mapTipOptionValues;
    
    protected Geometry.GeometrySegmentStyle drawGeometryStyle;
    protected Boolean drawGeometrySegments;
    
    protected Integer touchingTolerance;
	
	protected String _typeName;
    protected Integer _resource;
    protected Integer _selectedResource;
    
    protected Feature.TouchPriority _touchPriority;  
    protected Feature.MaptipPositioning _maptipPositioningMode;
    
    /**
     * Default constructor. Sets No symbol (_resource=null) to all states.
     * @param typeName FID for the FeatureTypeGraphicConf
     */
    public FeatureTypeGraphicConf(String typeName)
    {
        this._resource = null;
        this._selectedResource = null;        
        this._style = null;
        this._selectedStyle = null;
        this._borderStyle = null;
        this._borderSelectedStyle = null;        
        this._labelStyle = null; 
        this._labelSelectedStyle = null; 
        this._labelSafeMargin = null;
        this._stylePerScaleList = null;
        this._selectedStylePerScaleList = null;
        this._borderStylePerScaleList = null;        
        this._selectedBorderStylePerScaleList = null;        
        this._labelStylePerScaleList = null;       
        this._selectedLabelStylePerScaleList = null;       
        this._stylePerZoomLevelList = null;            
        this._selectedStylePerZoomLevelList = null;      
        this._borderStylePerZoomLevelList = null;        
        this._selectedBorderStylePerZoomLevelList = null;        
        this._labelStylePerZoomLevelList = null;      
        this._selectedLabelStylePerZoomLevelList = null;      
        this._resourcePosition = null;
        this._resourcePixelPosition = null;
        this._selectedResourcePosition = null;
        this._selectedResourcePixelPosition = null; 
        this._mapTipContent = null;
        this._mapTipOffsetValues = null;
        this._mapTipOptionValues = null;
        this.drawGeometryStyle = null;
        this.drawGeometrySegments = null;
        this.touchingTolerance = null;
        this._touchPriority = null;
        this._maptipPositioningMode = null;
        // Every field except the type name is set to null, so each getter returns null until the
        // matching setter is called.
        this._typeName = typeName;      
    }
	/**
	 * Sets the style for all states. No symbol(no resource) is rendered.
	 * @param typeName FID for the FeatureTypeGraphicConf
	 * @param style   Paint 
	 * @param selectedStyle Paint of occurrence when selected. Only for rectangles an ellipses
	 */
	public FeatureTypeGraphicConf(String typeName,Paint style, Paint selectedStyle)
    {
        this._resource = null;
        this._selectedResource = null;        
        this._borderStyle = null;
        this._borderSelectedStyle = null;        
        this._labelStyle = null; 
        this._labelSelectedStyle = null; 
        this._labelSafeMargin = null;
        this._stylePerScaleList = null;
        this._selectedStylePerScaleList = null;
        this._borderStylePerScaleList = null;        
        this._selectedBorderStylePerScaleList = null;        
        this._labelStylePerScaleList = null;       
        this._selectedLabelStylePerScaleList = null;       
        this._stylePerZoomLevelList = null;            
        this._selectedStylePerZoomLevelList = null;      
        this._borderStylePerZoomLevelList = null;        
        this._selectedBorderStylePerZoomLevelList = null;        
        this._labelStylePerZoomLevelList = null;      
        this._selectedLabelStylePerZoomLevelList = null;      
        this._resourcePosition = null;
        this._resourcePixelPosition = null;
        this._selectedResourcePosition = null;
        this._selectedResourcePixelPosition = null;
        this._mapTipContent = null;
        this._mapTipOffsetValues = null;
        this._mapTipOptionValues = null;
        this.drawGeometryStyle = null;
        this.drawGeometrySegments = null;
        this.touchingTolerance = null;
        this._touchPriority = null;
        this._maptipPositioningMode = null;
		this._typeName = typeName;
		// The border fields stay null here; only the constructors that take label arguments copy
		// the style into the border.
		this._style = style;
        this._selectedStyle = selectedStyle;        
    }
	/**
	 * Sets the style for all states. No symbol(no resource) is rendered.
	 * The style and selected style are also used as border styles.
	 * @param typeName FID for the FeatureTypeGraphicConf
	 * @param style   Paint 
	 * @param selectedStyle Paint of occurrence when selected. Only for rectangles an ellipses
	 * @param labelStyle Paint of occurrence's label (currently not applied)
	 * @param labelSelectedStyle Paint of occurrence's label when selected (currently not applied)
	 */
	public FeatureTypeGraphicConf(String typeName,Paint style, Paint selectedStyle, Paint labelStyle,Paint labelSelectedStyle)
    {
        this._resource = null;
        this._selectedResource = null;        
        this._labelStyle = null; 
        this._labelSelectedStyle = null; 
        this._labelSafeMargin = null;
        this._stylePerScaleList = null;
        this._selectedStylePerScaleList = null;
        this._borderStylePerScaleList = null;        
        this._selectedBorderStylePerScaleList = null;        
        this._labelStylePerScaleList = null;       
        this._selectedLabelStylePerScaleList = null;       
        this._stylePerZoomLevelList = null;            
        this._selectedStylePerZoomLevelList = null;      
        this._borderStylePerZoomLevelList = null;        
        this._selectedBorderStylePerZoomLevelList = null;        
        this._labelStylePerZoomLevelList = null;      
        this._selectedLabelStylePerZoomLevelList = null;      
        this._resourcePosition = null;
        this._resourcePixelPosition = null;
        this._selectedResourcePosition = null;
        this._selectedResourcePixelPosition = null;  
        this._mapTipContent = null;
        this._mapTipOffsetValues = null;
        this._mapTipOptionValues = null;
        this.drawGeometryStyle = null;
        this.drawGeometrySegments = null;
        this.touchingTolerance = null;
        this._touchPriority = null;
        this._maptipPositioningMode = null;        
		this._typeName = typeName;
		this._style = style;
        this._selectedStyle = selectedStyle;
        // The border fields hold the same Paint objects as the fill fields, not copies, so
        // changing the fill Paint later also changes the border, and the reverse.
        this._borderStyle = style;
        // The same sharing applies to the selected state: the selected border and the selected
        // fill are one Paint object.
        this._borderSelectedStyle = selectedStyle;
    }
	/**
	 * Sets the rendering symbols for all states
	 * @param typeName FID for the FeatureTypeGraphicConf
	 * @param resource Predefined image resource to render when occurrence not selected
	 * @param selectedResource Predefined image resource to render when occurrence when selected
	 */
	public FeatureTypeGraphicConf(String typeName,Integer resource,Integer selectedResource)
    {        
        this._selectedResource = null;        
        this._style = null;
        this._selectedStyle = null;
        this._borderStyle = null;
        this._borderSelectedStyle = null;        
        this._labelStyle = null; 
        this._labelSelectedStyle = null;
        this._labelSafeMargin = null;
        this._stylePerScaleList = null;
        this._selectedStylePerScaleList = null;
        this._borderStylePerScaleList = null;        
        this._selectedBorderStylePerScaleList = null;        
        this._labelStylePerScaleList = null;       
        this._selectedLabelStylePerScaleList = null;       
        this._stylePerZoomLevelList = null;            
        this._selectedStylePerZoomLevelList = null;      
        this._borderStylePerZoomLevelList = null;        
        this._selectedBorderStylePerZoomLevelList = null;        
        this._labelStylePerZoomLevelList = null;      
        this._selectedLabelStylePerZoomLevelList = null;      
        this._resourcePosition = null;
        this._resourcePixelPosition = null;
        this._selectedResourcePosition = null;
        this._selectedResourcePixelPosition = null;
        this._mapTipContent = null;
        this._mapTipOffsetValues = null;
        this._mapTipOptionValues = null;
        this.drawGeometryStyle = null;
        this.drawGeometrySegments = null;
        this.touchingTolerance = null;
        this._touchPriority = null;
        this._maptipPositioningMode = null;        
		this._typeName = typeName;
		this._resource = resource;
        // The default "BOTTOM" anchor is set only when a resource is given, so a configuration
        // without a resource keeps a null position.
        if (resource!=null) this._resourcePosition = "BOTTOM"; //set default position 
         this._selectedResource = selectedResource;
        // Handled separately from the non-selected resource, so either one can have a default
        // position while the other stays null.
        if (selectedResource!=null) this._selectedResourcePosition = "BOTTOM"; //set default position
    }
	/**
	 * Sets the rendering symbols and the style for all states
	 * @param typeName FID for the FeatureTypeGraphicConf
	 * @param resource Predefined image resource to render when occurrence not selected
	 * @param selectedResource Predefined image resource to render when occurrence when selected
	 * @param style   Paint 
	 * @param selectedStyle Paint of the current selected occurrence
	 */
	public FeatureTypeGraphicConf(String typeName,Integer resource,Integer selectedResource, Paint style, Paint selectedStyle)
    {        
        this._selectedResource = null;        
        this._style = null;
        this._selectedStyle = null;
        this._borderStyle = null;
        this._borderSelectedStyle = null;        
        this._labelStyle = null; 
        this._labelSelectedStyle = null;
        this._labelSafeMargin = null;   
        this._stylePerScaleList = null;
        this._selectedStylePerScaleList = null;
        this._borderStylePerScaleList = null;        
        this._selectedBorderStylePerScaleList = null;        
        this._labelStylePerScaleList = null;       
        this._selectedLabelStylePerScaleList = null;       
        this._stylePerZoomLevelList = null;            
        this._selectedStylePerZoomLevelList = null;      
        this._borderStylePerZoomLevelList = null;        
        this._selectedBorderStylePerZoomLevelList = null;        
        this._labelStylePerZoomLevelList = null;      
        this._selectedLabelStylePerZoomLevelList = null;      
        this._resourcePosition = null;
        this._resourcePixelPosition = null;
        this._selectedResourcePosition = null;
        this._selectedResourcePixelPosition = null;  
        this._mapTipContent = null;
        this._mapTipOffsetValues = null;
        this._mapTipOptionValues = null;
        this.drawGeometryStyle = null;
        this.drawGeometrySegments = null;
        this.touchingTolerance = null;
        this._touchPriority = null;
        this._maptipPositioningMode = null;        
		this._typeName = typeName;
		this._resource = resource;
        if (resource!=null) this._resourcePosition = "BOTTOM"; //set default position 
         this._selectedResource = selectedResource;
        if (selectedResource!=null) this._selectedResourcePosition = "BOTTOM"; //set default position 
		this._style = style;
        this._selectedStyle = selectedStyle;
    }
	/**
	 * Sets the rendering symbols and the style for all states.
	 * The style and selected style are also used as border styles.
	 * @param typeName FID for the FeatureTypeGraphicConf
	 * @param resource Predefined image resource to render when occurrence not selected
	 * @param selectedResource Predefined image resource to render when occurrence when selected
	 * @param style   Paint 
	 * @param selectedStyle Paint of the current selected occurrence
	 * @param labelStyle Paint of occurrence's label (currently not applied)
	 * @param labelSelectedStyle Paint of occurrence's label when selected (currently not applied)
	 */
	public FeatureTypeGraphicConf(String typeName,
                                    Integer resource,
                                    Integer selectedResource, 
                                    Paint style,
                                    Paint selectedStyle, 
                                    Paint labelStyle,
                                    Paint labelSelectedStyle)
    {        
        this._selectedResource = null;        
        this._style = null;
        this._selectedStyle = null;
        this._borderStyle = null;
        this._borderSelectedStyle = null;        
        this._labelStyle = null; 
        this._labelSelectedStyle = null;       
        this._labelSafeMargin = null;
        this._stylePerScaleList = null;
        this._selectedStylePerScaleList = null;
        this._borderStylePerScaleList = null;        
        this._selectedBorderStylePerScaleList = null;        
        this._labelStylePerScaleList = null;       
        this._selectedLabelStylePerScaleList = null;       
        this._stylePerZoomLevelList = null;            
        this._selectedStylePerZoomLevelList = null;      
        this._borderStylePerZoomLevelList = null;        
        this._selectedBorderStylePerZoomLevelList = null;        
        this._labelStylePerZoomLevelList = null;      
        this._selectedLabelStylePerZoomLevelList = null;      
        this._resourcePosition = null;
        this._resourcePixelPosition = null;
        this._selectedResourcePosition = null;
        this._selectedResourcePixelPosition = null;    
        this._mapTipContent = null;
        this._mapTipOffsetValues = null;
        this._mapTipOptionValues = null;
        this.drawGeometryStyle = null;
        this.drawGeometrySegments = null;
        this.touchingTolerance = null;
        this._touchPriority = null;
        this._maptipPositioningMode = null;        
		this._typeName = typeName;
        this._resource = resource;
        if (resource!=null) this._resourcePosition = "BOTTOM"; //set default position
        this._selectedResource = selectedResource;
        if (selectedResource!=null) this._selectedResourcePosition = "BOTTOM"; //set default position        
		this._style = style;
        this._selectedStyle = selectedStyle;
        // The border fields reuse the fill Paint objects, so changing one Paint affects both the
        // fill and the border.
        this._borderStyle = style;
        this._borderSelectedStyle = selectedStyle;
    }
	/**
	 * Sets the rendering symbols and position on MapView for all states
	 * @param typeName FID for the FeatureTypeGraphicConf
	 * @param resource  Predefined image resource to render when occurrence not selected
	 * @param selectedResource Predefined image resource to render when occurrence when selected
	 * @param resourcePosition String value indicating the unit position to the MapView.One of TOP,LEFT,RIGHT,CENTER,BOTTOM (case-sensitive)
	 * @param selectedResourcePosition String value indicating the unit position to the MapView for the selected occurrence.One of TOP,LEFT,RIGHT,CENTER,BOTTOM (case-sensitive)
	 */
	public FeatureTypeGraphicConf(String typeName,
                                Integer resource,
                                Integer selectedResource, 
                                String resourcePosition,
                                String selectedResourcePosition)
    {        
        this._selectedResource = null;        
        this._style = null;
        this._selectedStyle = null;
        this._borderStyle = null;
        this._borderSelectedStyle = null;        
        this._labelStyle = null; 
        this._labelSelectedStyle = null;
        this._labelSafeMargin = null;
        this._stylePerScaleList = null;
        this._selectedStylePerScaleList = null;
        this._borderStylePerScaleList = null;        
        this._selectedBorderStylePerScaleList = null;        
        this._labelStylePerScaleList = null;       
        this._selectedLabelStylePerScaleList = null;       
        this._stylePerZoomLevelList = null;            
        this._selectedStylePerZoomLevelList = null;      
        this._borderStylePerZoomLevelList = null;        
        this._selectedBorderStylePerZoomLevelList = null;        
        this._labelStylePerZoomLevelList = null;      
        this._selectedLabelStylePerZoomLevelList = null;      
        this._resourcePosition = null;
        this._resourcePixelPosition = null;
        this._selectedResourcePosition = null;
        this._selectedResourcePixelPosition = null;
        this._mapTipContent = null;
        this._mapTipOffsetValues = null;
        this._mapTipOptionValues = null;
        this.drawGeometryStyle = null;
        this.drawGeometrySegments = null;
        this.touchingTolerance = null;
        this._touchPriority = null;
        this._maptipPositioningMode = null;        
          this._typeName = typeName;
		this._resource = resource;
        // Here the "BOTTOM" default applies even when resource is null, unlike the constructors
        // without an explicit position, which leave it null in that case.
        if(resourcePosition!=null){
            this._resourcePosition=resourcePosition;
        }else{
            this._resourcePosition="BOTTOM"; //default position
        }        
        this._selectedResource = selectedResource;
         // The selected position defaults on its own, regardless of whether a selected resource
         // was given.
         if(selectedResourcePosition!=null){
            this._selectedResourcePosition=selectedResourcePosition;
         }else{
            this._selectedResourcePosition="BOTTOM"; //default position
         }
    }
	/**
	 * Sets the rendering symbols,position and style for all states
	 * @param typeName FID for the FeatureTypeGraphicConf
	 * @param resource  Predefined image resource to render when occurrence not selected
	 * @param selectedResource Predefined image resource to render when occurrence when selected
	 * @param resourcePosition String value indicating the unit position to the MapView.One of TOP,LEFT,RIGHT,CENTER,BOTTOM (case-sensitive)
	 * @param selectedResourcePosition String value indicating the unit position of the selected occurrence to the MapView.One of TOP,LEFT,RIGHT,CENTER,BOTTOM (case-sensitive)
	 * @param style   Paint 
	 * @param selectedStyle Paint of the current selected occurrence
	 */
	public FeatureTypeGraphicConf(String typeName,
                                    Integer resource,
                                    Integer selectedResource, 
                                    String resourcePosition,
                                    String selectedResourcePosition,
                                    Paint style,
                                    Paint selectedStyle)
    {        
        this._selectedResource = null;        
        this._style = null;
        this._selectedStyle = null;
        this._borderStyle = null;
        this._borderSelectedStyle = null;        
        this._labelStyle = null; 
        this._labelSelectedStyle = null;
        this._labelSafeMargin = null;
        this._stylePerScaleList = null;
        this._selectedStylePerScaleList = null;
        this._borderStylePerScaleList = null;        
        this._selectedBorderStylePerScaleList = null;        
        this._labelStylePerScaleList = null;       
        this._selectedLabelStylePerScaleList = null;       
        this._stylePerZoomLevelList = null;            
        this._selectedStylePerZoomLevelList = null;      
        this._borderStylePerZoomLevelList = null;        
        this._selectedBorderStylePerZoomLevelList = null;        
        this._labelStylePerZoomLevelList = null;      
        this._selectedLabelStylePerZoomLevelList = null;      
        this._resourcePosition = null;
        this._resourcePixelPosition = null;
        this._selectedResourcePosition = null;
        this._selectedResourcePixelPosition = null;
        this._mapTipContent = null;
        this._mapTipOffsetValues = null;
        this._mapTipOptionValues = null;
        this.drawGeometryStyle = null;
        this.drawGeometrySegments = null;
        this.touchingTolerance = null;
        this._touchPriority = null;
        this._maptipPositioningMode = null;
          this._typeName = typeName;
		this._resource = resource;
        // As in the other string-position constructors, a null position becomes "BOTTOM" even when
        // there is no resource.
        if(resourcePosition!=null){
            this._resourcePosition=resourcePosition;         
        }else{
            this._resourcePosition="BOTTOM"; //default position
        }
        this._selectedResource = selectedResource;
         if(selectedResourcePosition!=null){
            this._selectedResourcePosition=selectedResourcePosition;
         }else{
            this._selectedResourcePosition="BOTTOM"; //default position
         }
		this._style = style;
        this._selectedStyle = selectedStyle;
    }
	/**
	 * Sets the rendering symbols,position and style for all states.
	 * The style and selected style are also used as border styles.
	 * @param typeName FID for the FeatureTypeGraphicConf
	 * @param resource  Predefined image resource to render when occurrence not selected
	 * @param selectedResource Predefined image resource to render when occurrence when selected
	 * @param resourcePosition String value indicating the unit position to the MapView.One of TOP,LEFT,RIGHT,CENTER,BOTTOM (case-sensitive)
	 * @param selectedResourcePosition String value indicating the unit position of the selected occurrence to the MapView.One of TOP,LEFT,RIGHT,CENTER,BOTTOM (case-sensitive)
	 * @param style   Paint 
	 * @param selectedStyle Paint of the current selected occurrence
	 * @param labelStyle Paint of occurrence's label (currently not applied)
	 * @param labelSelectedStyle Paint of occurrence's label when selected (currently not applied)
	 */
	public FeatureTypeGraphicConf(String typeName,
                                    Integer resource,
                                    Integer selectedResource, 
                                    String resourcePosition,
                                    String selectedResourcePosition,
                                    Paint style,
                                    Paint selectedStyle, 
                                    Paint labelStyle,
                                    Paint labelSelectedStyle)
    {        
        this._selectedResource = null;        
        this._style = null;
        this._selectedStyle = null;
        this._borderStyle = null;
        this._borderSelectedStyle = null;        
        this._labelStyle = null; 
        this._labelSelectedStyle = null;
        this._labelSafeMargin = null;
        this._stylePerScaleList = null;
        this._selectedStylePerScaleList = null;
        this._borderStylePerScaleList = null;        
        this._selectedBorderStylePerScaleList = null;        
        this._labelStylePerScaleList = null;       
        this._selectedLabelStylePerScaleList = null;       
        this._stylePerZoomLevelList = null;            
        this._selectedStylePerZoomLevelList = null;      
        this._borderStylePerZoomLevelList = null;        
        this._selectedBorderStylePerZoomLevelList = null;        
        this._labelStylePerZoomLevelList = null;      
        this._selectedLabelStylePerZoomLevelList = null;      
        this._resourcePosition = null;
        this._resourcePixelPosition = null;
        this._selectedResourcePosition = null;
        this._selectedResourcePixelPosition = null; 
        this._mapTipContent = null;
        this._mapTipOffsetValues = null;
        this._mapTipOptionValues = null;
        this.drawGeometryStyle = null;
        this.drawGeometrySegments = null;
        this.touchingTolerance = null;
        this._touchPriority = null;
        this._maptipPositioningMode = null;        
    
        this._typeName = typeName;
		this._resource = resource;
        // A null position falls back to "BOTTOM" whether or not a resource is given.
        if(resourcePosition!=null){
            this._resourcePosition=resourcePosition;
        }else{
            this._resourcePosition="BOTTOM"; //default position
        }
        this._selectedResource = selectedResource;
        if(selectedResourcePosition!=null){
            this._selectedResourcePosition=selectedResourcePosition;
        }else{
           this._selectedResourcePosition="BOTTOM";//default position
        }
		this._style = style;
        this._selectedStyle = selectedStyle;
        // Border and fill share the same Paint objects, so changing one also changes the other.
        this._borderStyle = style;
        this._borderSelectedStyle = selectedStyle;
    }
	/**
	 * Sets the rendering symbols and position for occurrences.
	 * @param typeName FID for the FeatureTypeGraphicConf
	 * @param resource  Predefined image resource to render when occurrence not selected
	 * @param selectedResource Predefined image resource to render when occurrence when selected
	 * @param resourcePixelPosition Position where the resource is rendered
	 * @param selectedResourcePixelPosition Position where the resource of the selected occurrence is rendered
	 */
    public FeatureTypeGraphicConf(String typeName,
                                  Integer resource,
                                    Integer selectedResource, 
                                    Pixel resourcePixelPosition,
                                    Pixel selectedResourcePixelPosition)
    {        
        this._selectedResource = null;        
        this._style = null;
        this._selectedStyle = null;
        this._borderStyle = null;
        this._borderSelectedStyle = null;        
        this._labelStyle = null; 
        this._labelSelectedStyle = null;
        this._labelSafeMargin = null; 
        this._stylePerScaleList = null;
        this._selectedStylePerScaleList = null;
        this._borderStylePerScaleList = null;        
        this._selectedBorderStylePerScaleList = null;        
        this._labelStylePerScaleList = null;       
        this._selectedLabelStylePerScaleList = null;       
        this._stylePerZoomLevelList = null;            
        this._selectedStylePerZoomLevelList = null;      
        this._borderStylePerZoomLevelList = null;        
        this._selectedBorderStylePerZoomLevelList = null;        
        this._labelStylePerZoomLevelList = null;      
        this._selectedLabelStylePerZoomLevelList = null;      
        this._resourcePosition = null;
        this._resourcePixelPosition = null;
        this._selectedResourcePosition = null;
        this._selectedResourcePixelPosition = null;   
        this._mapTipContent = null;
        this._mapTipOffsetValues = null;
        this._mapTipOptionValues = null;
        this.drawGeometryStyle = null;
        this.drawGeometrySegments = null;
        this.touchingTolerance = null;
        this._touchPriority = null;
        this._maptipPositioningMode = null;        
    
          this._typeName = typeName;
		this._resource = resource;
        // These Pixel-based constructors set no "BOTTOM" default, so the string positions stay
        // null and only the pixel anchor is filled in.
        if(resourcePixelPosition!=null){
            this._resourcePixelPosition=resourcePixelPosition;
        }
        this._selectedResource = selectedResource;
        if(selectedResourcePixelPosition!=null){
            this._selectedResourcePixelPosition=selectedResourcePixelPosition;
        }
    }
	/**
	 * Sets the rendering symbols,position and style for any state
	 * @param typeName FID for the FeatureTypeGraphicConf
	 * @param resource  Predefined image resource to render when occurrence not selected
	 * @param selectedResource Predefined image resource to render when occurrence when selected
	 * @param resourcePixelPosition Position where the resource is rendered
	 * @param selectedResourcePixelPosition Position where the resource of the selected occurrence is rendered
	 * @param style   Paint 
	 * @param selectedStyle Paint of the current selected occurrence
	 */
    public FeatureTypeGraphicConf(String typeName,
                                    Integer resource,
                                    Integer selectedResource, 
                                    Pixel resourcePixelPosition,
                                    Pixel selectedResourcePixelPosition, 
                                    Paint style,
                                    Paint selectedStyle)
    {        
        this._selectedResource = null;        
        this._style = null;
        this._selectedStyle = null;
        this._borderStyle = null;
        this._borderSelectedStyle = null;        
        this._labelStyle = null; 
        this._labelSelectedStyle = null;
        this._labelSafeMargin = null; 
        this._stylePerScaleList = null;
        this._selectedStylePerScaleList = null;
        this._borderStylePerScaleList = null;        
        this._selectedBorderStylePerScaleList = null;        
        this._labelStylePerScaleList = null;       
        this._selectedLabelStylePerScaleList = null;       
        this._stylePerZoomLevelList = null;            
        this._selectedStylePerZoomLevelList = null;      
        this._borderStylePerZoomLevelList = null;        
        this._selectedBorderStylePerZoomLevelList = null;        
        this._labelStylePerZoomLevelList = null;      
        this._selectedLabelStylePerZoomLevelList = null;      
        this._resourcePosition = null;
        this._resourcePixelPosition = null;
        this._selectedResourcePosition = null;
        this._selectedResourcePixelPosition = null;
        this._mapTipContent = null;
        this._mapTipOffsetValues = null;
        this._mapTipOptionValues = null;
        this.drawGeometryStyle = null;
        this.drawGeometrySegments = null;
        this.touchingTolerance = null;
        this._touchPriority = null;
        this._maptipPositioningMode = null;        
    
          this._typeName = typeName;
		this._resource = resource;
        // The string position fields stay null here, because only the pixel anchor is set.
        if(resourcePixelPosition!=null){
            this._resourcePixelPosition=resourcePixelPosition;
        }
        this._selectedResource = selectedResource;
        if(selectedResourcePixelPosition!=null){
            this._selectedResourcePixelPosition=selectedResourcePixelPosition;
        }
		this._style = style;
        this._selectedStyle = selectedStyle;
    }
	/**
	 * Sets the rendering symbols,position and style for any state.
	 * The style and selected style are also used as border styles.
	 * @param typeName FID for the FeatureTypeGraphicConf
	 * @param resource  Predefined image resource to render when occurrence not selected
	 * @param selectedResource Predefined image resource to render when occurrence when selected
	 * @param resourcePixelPosition Position where the resource is rendered
	 * @param selectedResourcePixelPosition Position where the resource of the selected occurrence is rendered
	 * @param style   Paint 
	 * @param selectedStyle Paint of the current selected occurrence
	 * @param labelStyle Paint of occurrence's label (currently not applied)
	 * @param labelSelectedStyle Paint of occurrence's label when selected (currently not applied)
	 */
	public FeatureTypeGraphicConf(String typeName,
                                    Integer resource,
                                    Integer selectedResource, 
                                    Pixel resourcePixelPosition,
                                    Pixel selectedResourcePixelPosition, 
                                    Paint style,
                                    Paint selectedStyle, 
                                    Paint labelStyle,
                                    Paint labelSelectedStyle)
    {        
        this._selectedResource = null;        
        this._style = null;
        this._selectedStyle = null;
        this._borderStyle = null;
        this._borderSelectedStyle = null;        
        this._labelStyle = null; 
        this._labelSelectedStyle = null;     
        this._labelSafeMargin = null;
        this._stylePerScaleList = null;
        this._selectedStylePerScaleList = null;
        this._borderStylePerScaleList = null;        
        this._selectedBorderStylePerScaleList = null;        
        this._labelStylePerScaleList = null;       
        this._selectedLabelStylePerScaleList = null;       
        this._stylePerZoomLevelList = null;            
        this._selectedStylePerZoomLevelList = null;      
        this._borderStylePerZoomLevelList = null;        
        this._selectedBorderStylePerZoomLevelList = null;        
        this._labelStylePerZoomLevelList = null;      
        this._selectedLabelStylePerZoomLevelList = null;      
        this._resourcePosition = null;
        this._resourcePixelPosition = null;
        this._selectedResourcePosition = null;
        this._selectedResourcePixelPosition = null;
        this._mapTipContent = null;
        this._mapTipOffsetValues = null;
        this._mapTipOptionValues = null;
        this.drawGeometryStyle = null;
        this.drawGeometrySegments = null;
        this.touchingTolerance = null;
        this._touchPriority = null;
        this._maptipPositioningMode = null;        
      
        this._typeName = typeName;
		this._resource = resource;
        if(resourcePixelPosition!=null){
            this._resourcePixelPosition=resourcePixelPosition;
        }
        this._selectedResource = selectedResource;
        if(selectedResourcePixelPosition!=null){
            this._selectedResourcePixelPosition=selectedResourcePixelPosition;
        }
        this._style = style;
        this._selectedStyle = selectedStyle;
        // Border and fill share the same Paint objects, so changing one also changes the other.
        this._borderStyle = style;
        this._borderSelectedStyle = selectedStyle;
    }
    
    /**
     * Gets the border Paint of all the occurrences for a Feature Layer 
     * @return Paint
     */
	public Paint getBorderStyle()
    {
        return _borderStyle;
    }
    
    /**
     * Gets the border style by scale list of {@link NameValueItem}. A NameValueItem object  contains as:
     * <li>Name = border color
     * <li>Value = scale
     */
    public NameValueList getBorderStylePerScaleList(){
        return _borderStylePerScaleList;        
    }
    
    
    /**
     * Gets the border style by Zoom levels. A NameValueItem object contains as:
     * <li>Name = border color
     * <li>Value = zoom level
     * 
     * @return List of {@link NameValueItem} representing border styling (color) depending on the zoom levels
     */
    public NameValueList getBorderStylePerZoomLevelList(){
        return _borderStylePerZoomLevelList;        
    }
    
    /**
     * Gets either if the segments of the geometric elements of the Feature occurrences are drawn
     * See {@link #setDrawGeometrySegments(boolean)}
     * 
     * @return boolean Determines if the segments of the geometry are drawn
     * @see Geometry.GeometrySegmentStyle
     */
    public Boolean getDrawGeometrySegments(){
        // This can be null, because no constructor sets it; only setDrawGeometrySegments does.
        return this.drawGeometrySegments;
    }
    
    /**
     * Gets the style of the line that joins the geometric elements of the occurrences. 
     * This information is used to draw the lines if the the Feature is set with drawGeometrySegments set to true.
     * See {@link #setDrawGeometrySegments(boolean)}
     * 
     * @return GeometrySegmentStyle Enumeration indicating the symbol 
     * @see Geometry.GeometrySegmentStyle
     */
    public Geometry.GeometrySegmentStyle getDrawGeometryStyle(){
        // This stays null until setDrawGeometryStyle is called.
        return this.drawGeometryStyle;
    }    
    

    
    /**
     * Gets the Paint to apply to the occurrence's label when it's unselected. 
     * It's only taken into account for rectangles and ellipses or when using {@link android.graphics.Typeface Typeface} fonts
     * @return Paint
     */
    public Paint getLabelStyle()
    {
        return _labelStyle;
    }
    
    /**
     * Gets the label style list for occurrences depending on the scale.
     * 
     * @see NameValueList
     * @return List of {@link NameValueItem} representing label styling (foreground and outline colors) depending on the scales
     */
    public NameValueList getLabelStylePerScaleList(){
        return _labelStylePerScaleList;        
    }
    
    /**
     * Gets the label style list for occurrences depending on the zoom level.
     * 
     * @see NameValueList
     * @return List of {@link NameValueItem} representing label styling (fg color) depending on the zoom levels
     */
    public NameValueList getLabelStylePerZoomLevelList(){
        return _labelStylePerZoomLevelList;        
    }
    
    /**
     * Gets the margin that must be applied around the occurrence's label to avoid overlapping with other labels.
     * 
     * @return integer margin applied around the occurrence's label
     */
    public Integer getLabelTextSafeMargin(){
        // This is null until setLabelTextSafeMargin is called, so callers must not unbox it
        // without a check.
        return _labelSafeMargin;        
    }
    
    /**
     * Gets the View to appear in MapTip when tapping the occurrence it relates to
     * @return android.view.View Returns the View to appear in MapTip when tapping the occurrence it relates to. Null is used when showing the details using default View configuration    
     */
    public View getMapTipContent()
    {
        return this._mapTipContent;
    }  
    
    /**
     * Gets {@link Integer} array with the MapTip's additional offset values for left, right, top and bottom. Offset moves the MapTip further away from Feature's occurrence.
     * Values are in pixels and they will be added to the initial distances calculated to place the MapTip
     * @return list of Integer MapTip offset values. Values in the following order, [Left,Right,Top,Bottom]
     */
    public Integer[] getMapTipOffset()
    {
        // This returns the stored array itself rather than a copy, so changes a caller makes to it
        // also change this configuration.
        return this._mapTipOffsetValues;
    }
    
    /**
     * Gets {@link Boolean} array with the MapTip's boolean options:
     * <li>Debug</li>
     * <li>Use Geometry Bounds to Place MapTip </li>
     * <li>Responses Compatibility mode </li>
     * <li>Fixed corner Angle Calculation </li>
     * <li>Adjust MapTip Position To Geometry </li>
     * <p>
     * The options in the array can be null when not set at a Feature Type Level
     * @return list of Boolean MapTip options. Values in the following order, [debug,useGeometryBoundsforPlacingMapTip,responsesCompatibilityMode,fixedcornerAngleCalculation,adjustMapTipPositionToGeometry]
     */
    public Boolean[] getMapTipOptions()
    {
        // This returns the stored array itself. It is null until an options setter runs, and
        // single entries can be null.
        return this._mapTipOptionValues;
    }    

    /**
     * Gets the positioning mode configured for the MapTip that corresponds to the occurrences of this Feature 
     * 
     * @see Feature.MaptipPositioning
     * @return MaptipPositioning Enum. It will return null if this has not been defined for the Feature.
     */
    public Feature.MaptipPositioning getMaptipPositioningMode(){        
        // No constructor sets this, so it is null until setMaptipPositioningMode is called.
        return ( this._maptipPositioningMode);        
    }
    
    /**
     * Gets the resource (image) associated with not selected occurrences. 
     * @see #getSelectedResource()
     * @return Unique Integer identifier of an image associated with not selected occurrences
     */
    public Integer getResource()
    {
        return _resource;
    }    

	/**
	 * Gets the coordinates specifying the origin of the resource (raster images) that is rendered for not selected occurrences
	 * See {@link #getResourcePosition()} 
	 * See {@link #getSelectedResourcePixelPosition()} 
	 * @return The origin of the resource as Pixel coordinates 
	 */
	public Pixel getResourcePixelPosition(){
		return _resourcePixelPosition;
	}

	/**
     * Gets the position of the resource (raster images) that is rendered for not selected occurrences. 
     * Specifies the position of this against the specific accurate location represented by the occurrence in the map 
     * @see #getResourcePixelPosition()
     * @return One of TOP,LEFT,RIGHT,CENTER,BOTTOM values (case-sensitive)
	 * 
	 */
    public String getResourcePosition()
    {
        // This can be null when a constructor without a resource or a Pixel-based constructor was
        // used. No value is checked against the TOP, LEFT, RIGHT, CENTER, BOTTOM set.
        return _resourcePosition;
    }

    /**
     * Gets the Paint to apply to the occurrence's border when it's selected. Only for rectangles and ellipses
     * @return Paint
     */
	public Paint getSelectedBorderStyle(){
		return _borderSelectedStyle;
	}
	
	/**
	 * Gets the selected border style by scale list of {@link NameValueItem}. A NameValueItem object  contains as:
	 * <li>Name = border color
	 * <li>Value = scale
	 */
    public NameValueList getSelectedBorderStylePerScaleList(){
        return _selectedBorderStylePerScaleList;        
    }
    
    
    /**
     * Gets the selected border style by Zoom levels. A NameValueItem object contains as:
     * <li>Name = border color
     * <li>Value = zoom level
     * 
     * @return List of {@link NameValueItem} representing border styling (color) depending on the zoom levels
     */
    public NameValueList getSelectedBorderStylePerZoomLevelList(){
        return _selectedBorderStylePerZoomLevelList;        
    }
    
    /**
     * Gets the Paint to apply to the occurrence's label when it's selected. 
     * It's only taken into account for rectangles and ellipses or when using {@link android.graphics.Typeface Typeface} fonts
     * @return Paint
     */
	public Paint getSelectedLabelStyle()
    {
        return _labelSelectedStyle;
    }
    
    
    /**
     * Gets the selected label style list for occurrences depending on the scale.
     * 
     * @see NameValueList
     * @return List of {@link NameValueItem} representing label styling (foreground and outline colors) depending on the scales
     */
    public NameValueList getSelectedLabelStylePerScaleList(){
        return _selectedLabelStylePerScaleList;        
    }
    
    /**
     * Gets the selected label style list for occurrences depending on the zoom level.
     * 
     * @see NameValueList
     * @return List of {@link NameValueItem} representing label styling (fg color) depending on the zoom levels
     */
    public NameValueList getSelectedLabelStylePerZoomLevelList(){
        return _selectedLabelStylePerZoomLevelList;        
    }
    
    /**
     * Gets the resource (image) associated with the selected occurrence. 
     * @see #getResource()
     * @return Unique Integer identifier of an image associated with the selected occurrence
     */
    public Integer getSelectedResource()
    {
        return _selectedResource;
    }
    
    /**
     * Gets the coordinates specifying the origin of the resource (raster images) that is rendered for the selected occurrence
     * See {@link #getSelectedResourcePosition()} 
     * @return Pixel with the origin of the resource as Pixel coordinates 
     */
    public Pixel getSelectedResourcePixelPosition()
    {
        return _selectedResourcePixelPosition;
    }
    
    /**
     * Gets the position of the resource (raster images) that is rendered for the selected occurrence. 
     * Specifies the position of this against the specific accurate location represented by the occurrence in the map 
     * @see #getSelectedResourcePixelPosition()
     * @return String One of TOP,LEFT,RIGHT,CENTER,BOTTOM values (case-sensitive)
     */
    public String getSelectedResourcePosition()
    {
        return _selectedResourcePosition;
    }
    
    /**
     * Gets the Paint to apply to the occurrence when it's selected.
     *
     * @return Paint
     */
	public Paint getSelectedStyle(){
        return _selectedStyle;
	}
    
    
    /**
     * Gets the selected style list for occurrences depending on the scale.
     * 
     * @see NameValueList
     * @return List of {@link NameValueItem} representing Paint styling depending on the scales
     */
    public NameValueList getSelectedStylePerScaleList(){
        return _selectedStylePerScaleList;        
    }
    
    /**
     * Gets the selected style list for occurrences depending on the zoom level.
     * 
     * @see NameValueList
     * @return List of {@link NameValueItem} representing Paint styling depending on the zoom levels
     */    
    public NameValueList getSelectedStylePerZoomLevelList(){
        return _selectedStylePerZoomLevelList;        
    }
    
    /**
	 * Gets the drawing style of the occurrence.
	 * Only for rectangles and ellipses.
	 * @return Paint the pain to apply to the occurrence when it's unselected 
	 */
	 public Paint getStyle()
    {
        return _style;
    }
    
    
    /**
     * Gets the style list for occurrences depending on the scale.
     * 
     * @see NameValueList
     * @return List of {@link NameValueItem} representing Paint styling depending on the scales
     */
    public NameValueList getStylePerScaleList(){
        return _stylePerScaleList;        
    }
    
    /**
     * Gets the style list for occurrences depending on the zoom level.
     * 
     * @see NameValueList
     * @return List of {@link NameValueItem} representing Paint styling depending on the zoom levels
     */
    public NameValueList getStylePerZoomLevelList(){
        return _stylePerZoomLevelList;        
    }

    /**
     * Gets the touch priority of the Feature 
     * 
     * @see Feature.TouchPriority
     * @return TouchPriority Enum. It will return null if this has not been defined for the Feature.
     */
    public Feature.TouchPriority getTouchPriority(){        
        // No constructor sets this, so it is null until setTouchPriority is called.
        return ( this._touchPriority);        
    }
    
    /**
     * Gets the tolerance for touching around Geometries. A bigger value means that the occurrence will be detected easier while touching a fixed distance around the element 
     * @return Touching Tolerance in Pixels
     */
    public Integer getTouchingTolerance()
    {
        // This is null unless setTouchingTolerance is called, and that setter also accepts null.
        return this.touchingTolerance;
    }    
    
    /**
     * Gets the identifier associated to the FeatureTypeGraphicConf
     * @return FID for the FeatureTypeGraphicConf
     */
    public String getTypeName()
    {
        return _typeName;
    }
   
	/**
     * Sets the border Paint to apply to all the occurrences corresponding to the Feature layer.
     * The border style only applies to Geometries of type ellipse or rectangle that allow to draw the border around them.
     * 
	 * @param borderStyle
	 */
	public void setBorderStyle(Paint borderStyle)
    {
        // This replaces only the border reference. If the style was shared with the fill by a
        // constructor, the fill keeps the old Paint.
        _borderStyle = borderStyle;
    }
    
    /**
     * Sets the border style for occurrences depending on the scale.
     *  - Name = border color
     *  - Value = minimum scale
     * @param borderStylePerScaleList NameValueList of Style objects depending on the Scales. Name = border color; Value = minimum scale
     */
    public void setBorderStylePerScaleList(NameValueList borderStylePerScaleList){
        _borderStylePerScaleList = borderStylePerScaleList;        
    }  
    
    /**
     * Sets the border style for occurrences depending on the Zoom of the MapView.
     * Only for rectangles and ellipses.
     *
     * {@link NameValueItem}     
     *  - Name = border color, Value = minimum zoom level
     *                 
     * @param borderStylePerZoomLevelList NameValueList of Paint objects depending on Zoom Levels 
     */
    public void setBorderStylePerZoomLevelList(NameValueList borderStylePerZoomLevelList){
        _borderStylePerZoomLevelList = borderStylePerZoomLevelList;        
    }
    
    /**
     * Sets whether the segments joining the geometric elements of the occurrences of this Feature are drawn.
     * See {@link #setDrawGeometryStyle(Geometry.GeometrySegmentStyle)}
     * @param drawSegmentLines
     */
    public void setDrawGeometrySegments(boolean drawSegmentLines){
        // The primitive parameter means this setter cannot reset the value to null.
        this.drawGeometrySegments = drawSegmentLines;
    }
    
    /**
     * Sets the style of the line that joins the geometric elements of the occurrences. 
     * This information is used to draw the lines if the the Feature is set with drawGeometrySegments set to true.
     * 
     * @param drawGeometryStyle
     * @see Geometry.GeometrySegmentStyle
     */
    public void setDrawGeometryStyle(Geometry.GeometrySegmentStyle drawGeometryStyle){
        this.drawGeometryStyle = drawGeometryStyle;
    }
      
	
	/**
	 * Sets the Paint to apply to occurrence's label
	 * @param labelStyle
	 */
	public void setLabelStyle(Paint labelStyle)
    {
        _labelStyle = labelStyle;
    }
    
    /**
     * Sets the label style list for occurrences depending on the scale.
     * for rectangles and ellipses or when using {@link android.graphics.Typeface Typeface} fonts.
     *                 
     * @param labelStylePerScaleList - NameValueList of Paint objects depending on the Scales. 
     */
    public void setLabelStylePerScaleList(NameValueList labelStylePerScaleList){
        _labelStylePerScaleList = labelStylePerScaleList;        
    }
    
    /**
     * Sets the label style list for occurrences depending on the zoom level.
     * for rectangles and ellipses or when using {@link android.graphics.Typeface Typeface} fonts.
     *                 
     * @param labelStylePerZoomLevelList NameValueList of Paint objects depending on Zoom Levels 
     */
    public void setLabelStylePerZoomLevelList(NameValueList labelStylePerZoomLevelList){
        _labelStylePerZoomLevelList = labelStylePerZoomLevelList;        
    }
    
    
    /**
     * Sets the margin that must be applied around the occurrence's label to avoid overlapping with other labels
     * 
     * @param safeMargin to set around the occurrence's label
     */
    public void setLabelTextSafeMargin(int safeMargin){
        // The int is boxed, so after this call the getter never returns null.
        _labelSafeMargin = safeMargin;        
    }
    
    /**
     * Sets the View to appear in MapTip when tapping an occurrence of this Feature
     * @param mapTipContent View shown in the MapTip
     */
    public void setMapTipContent(View mapTipContent){
        this._mapTipContent = mapTipContent;
    }
    
    /**
     * Sets the View to appear in MapTip and its offset values
     * @param mapTipContent View shown in the MapTip
     * @param left Offset of the left side
     * @param right Offset of the right side
     * @param top Offset of the top side
     * @param bottom Offset of the bottom side
     */
    public void setMapTipContent(View mapTipContent, int left, int right, int top, int bottom){
        this._mapTipContent = mapTipContent;
        // The array order is fixed as [left, right, top, bottom], and getMapTipOffset and
        // setMapTipOffset use the same indexes 0 to 3.
        this._mapTipOffsetValues = new Integer[]{left,right,top,bottom};
    }
    
    /**
     * Sets the View to appear in MapTip, its offset values and all its options.
     * See {@link #getMapTipOptions()} for the meaning of the options
     * @param mapTipContent View shown in the MapTip
     * @param left Offset of the left side
     * @param right Offset of the right side
     * @param top Offset of the top side
     * @param bottom Offset of the bottom side
     */
    public void setMapTipContent(View mapTipContent, int left, int right, int top, int bottom,
            boolean debug, boolean useGeometryBounds, boolean responsesCompatibilityMode,
            boolean fixedCornerAngleCalculation, boolean adjustToGeometry){
        this._mapTipContent = mapTipContent;
        this._mapTipOffsetValues = new Integer[]{left,right,top,bottom};
        // The option order is fixed as [debug, useGeometryBounds, responsesCompatibilityMode,
        // fixedCornerAngleCalculation, adjustToGeometry], matching the order in getMapTipOptions.
        this._mapTipOptionValues = new Boolean[]{debug,useGeometryBounds,responsesCompatibilityMode,fixedCornerAngleCalculation,adjustToGeometry};
    }
    
    /**
     * Sets the View to appear in MapTip and the option to adjust its position to the geometry.
     * The other options are left unset (null)
     * @param mapTipContent View shown in the MapTip
     * @param adjustToGeometry value of the last MapTip option
     */
    public void setMapTipContent(View mapTipContent, boolean adjustToGeometry){
        this._mapTipContent = mapTipContent;
        // This replaces any earlier options array, so options set before are lost and come back as
        // null. Only index 4 keeps a value. The offsets are left as they were.
        this._mapTipOptionValues = new Boolean[]{null,null,null,null,adjustToGeometry};
    }
    
    /**
     * Sets the View to appear in MapTip and all its options.
     * See {@link #getMapTipOptions()} for the meaning of the options
     * @param mapTipContent View shown in the MapTip
     */
    public void setMapTipContent(View mapTipContent, boolean debug, boolean useGeometryBounds,
            boolean responsesCompatibilityMode, boolean fixedCornerAngleCalculation, boolean adjustToGeometry){
        this._mapTipContent = mapTipContent;
        // This replaces the whole options array, while any earlier offset values are kept.
        this._mapTipOptionValues = new Boolean[]{debug,useGeometryBounds,responsesCompatibilityMode,fixedCornerAngleCalculation,adjustToGeometry};
    }
    
    /**
     * Sets the MapTip option that adjusts its position to the geometry (last entry of the options array).
     * When no options are set yet, the other options are left unset (null).
     * @param useGeometry value of the option
     */
    public void setMapTipAdjustToGeometry(boolean useGeometry){
        
         // Every options array built in this class has five entries, so writing index 4 is in
         // range. It also changes the array that getMapTipOptions already handed out.
         if(this._mapTipOptionValues!=null){
            this._mapTipOptionValues[4]=useGeometry;            
        }else{
            // When no options exist yet, the first four options stay null, meaning they were not
            // set at this level.
            this._mapTipOptionValues=new Boolean[]{null,null,null,null,useGeometry};    
        }
        
    }
    
    /**
     * Sets the offset in pixels to apply to each side of the MapTip for all the corresponding occurrences of the Feature.    
     *
     * @param left - Offset to add to the left Side of the MapTip of the occurrence (subtracting value to the X coordinate).
     * @param right - Offset to add to the Right corner of the MapTip of the occurrence (adding value to the X coordinate).
     * @param top - Offset to add to the Top corner of the MapTip of the occurrence (subtracting value to the Y coordinate).
     * @param bottom - Offset to add to the Bottom of the MapTip of the occurrence (adding value to the Y coordinate)
     */
    public void setMapTipOffset(int left,int right, int top, int bottom){
        // The existing array is updated in place, so an array already returned by getMapTipOffset
        // shows the new values.
        if(this._mapTipOffsetValues!=null){
            this._mapTipOffsetValues[0]=left;
            this._mapTipOffsetValues[1]=right;
            this._mapTipOffsetValues[2]=top;
            this._mapTipOffsetValues[3]=bottom;
        }else{
            // A new array is created only when none exists, using the same [left, right, top,
            // bottom] order.
            this._mapTipOffsetValues=new Integer[]{left,right,top,bottom};    
        }
    }
    
    /**
     * Sets the MapTip positioning mode for occurrences of this Feature
     * 
     * @param maptipPositioningMode Configuration to apply to the corresponding occurrences related to this Feature
     * @see Feature.MaptipPositioning
     */
    public void setMaptipPositioningMode(Feature.MaptipPositioning maptipPositioningMode){        
        this._maptipPositioningMode =maptipPositioningMode;        
    }
    
    /**
     * Sets the non-selected drawing resource to render for the occurrences of this Feature.
     * This is applied to by all the actual and future occurrences associated to this Feature. 
     * @param resource Unique Integer identifier of an image associated with the occurrence
     */
    public void setResource(Integer resource)
    {
        _resource = resource;
    }    

    /**
     * Defines the origin of the raster resource of type by indicating the exact pixel of the bitmap. 
     * This defines which part of the resource is anchored to the location that is related to the occurrence
     * @param pixel 
     */
    public void setResourcePixelPosition(Pixel pixel){
        _resourcePixelPosition=pixel;        
    }
    
    /**
     * Defines the position to apply to the raster resource used to render the occurrences at their location coordinates.
     * @param position One of TOP,LEFT,RIGHT,CENTER,BOTTOM (case-sensitive)     
     */
    public void setResourcePosition(String position)
    {
        // The value is stored as given, with no check, so null or any other string is accepted.
        _resourcePosition=position;
    }
    
	/**
	 * Sets the border Paint of the occurrence when it's selected
	 * @param selectedBorderStyle
	 */
    public void setSelectedBorderStyle(Paint selectedBorderStyle){
		// This breaks any sharing with the selected fill Paint that a constructor set up.
		_borderSelectedStyle=selectedBorderStyle;
	}
	
	
	/**
     * Sets the border style list of the occurrence when it's selected depending on the scale.
     *  - Value = minimum scale
     * @param selectedBorderStylePerScaleList - NameValueList<Paint> of Paint objects depending on the Scales. Name specify the Paint, Value = minimum scale
     */
    public void setSelectedBorderStylePerScaleList(NameValueList selectedBorderStylePerScaleList){
        _selectedBorderStylePerScaleList = selectedBorderStylePerScaleList;        
    }
    
    /**
     * Sets the selected border style by NameValueList for Zoom levels 
     *  - Value = minimum zoom level
     * @param selectedBorderStylePerZoomLevelList - NameValueList of Paint objects depending on Zoom Levels 
     */
    public void setSelectedBorderStylePerZoomLevelList(NameValueList selectedBorderStylePerZoomLevelList){
        _selectedBorderStylePerZoomLevelList = selectedBorderStylePerZoomLevelList;        
    }
    
    /**
     * Sets the Paint to apply to the label of the occurrences of this Feature when it's selected.
     * This is applied to by all the actual and future occurrences associated to this Feature. 
     *
     * @param labelSelectedStyle - Paint 
     */
    public void setSelectedLabelStyle(Paint labelSelectedStyle)
    {
        _labelSelectedStyle = labelSelectedStyle;
    }
    
    /**
     * Sets the label style list of the occurrence when it's selected depending on the scale.
     *  - Value = minimum scale
     * @param labelSelectedStylePerScaleList - NameValueList<Paint> of Paint objects depending on the Scales. Name specify the Paint, Value = minimum scale
     */
    public void setSelectedLabelStylePerScaleList(NameValueList labelSelectedStylePerScaleList){
        _selectedLabelStylePerScaleList = labelSelectedStylePerScaleList;        
    }
    
    /**
     * Sets the selected label style by NameValueList for Zoom levels 
     *  - Value = minimum zoom level
     * @param labelSelectedStylePerZoomLevelList - NameValueList of Paint objects depending on Zoom Levels 
     */
    public void setSelectedLabelStylePerZoomLevelList(NameValueList labelSelectedStylePerZoomLevelList){
        _selectedLabelStylePerZoomLevelList = labelSelectedStylePerZoomLevelList;        
    }
    
    
    /**
     * Sets the drawing resource to render for occurrences of this Feature that are selected.
     * This is applied to by all the actual and future occurrences associated to this Feature. 
     * @param selectedResource Unique Integer identifier of an image associated with the selected occurrence
     */
    public void setSelectedResource(Integer selectedResource)
    {
        _selectedResource = selectedResource;
    }
    
    /**
     * Defines the origin of the raster resource of type by indicating the exact pixel of the bitmap. 
     * This defines which part of the resource is anchored to the location that is related to the selected occurrence
     * See {@link #setResourcePixelPosition(Pixel)} to configure the resource pixel position for the non-selected occurrences.
     * @param pixel 
     */
    public void setSelectedResourcePixelPosition(Pixel pixel){
        _selectedResourcePixelPosition=pixel;        
    }

    /**
     * Defines the position to apply to the raster resource used to render the occurrence at his location coordinates
     * This position is used when it is selected.
     * See {@link #setResourcePosition(String)} to configure the position of the resource of the non-selected occurrences
     * @param position One of TOP,LEFT,RIGHT,CENTER,BOTTOM (case-sensitive)
     */
    public void setSelectedResourcePosition(String position)
    {
        // The value is stored without a check, the same as for setResourcePosition.
        _selectedResourcePosition=position;
    }

    /**
	 * Sets the Paint to apply to the occurrence when it's selected.
	 * Only for rectangles and ellipses.
	 * @param selectedStyle 
	 */
	public void setSelectedStyle(Paint selectedStyle)
    {
        // The selected border keeps its own reference and is not updated here.
        _selectedStyle = selectedStyle;       
    }
    
    /**
     * Sets the selected style list for occurrences depending on the scale corresponding to every Scale where the occurrence must have a different styling characteristic.
     * The filling color of the Geometry (or the transparency level).
     * Only for rectangles and ellipses.
     * @see NameValueList
     * @param selectedStylePerScaleList - <b>NameValueList<Paint></b> of Paint objects 
     */
    public void setSelectedStylePerScaleList(NameValueList selectedStylePerScaleList){
        _selectedStylePerScaleList = selectedStylePerScaleList;        
    }
    
    /**
     * Sets the selected style list for occurrences depending on the zoom levels.
     * 
     * See {@link NameValueList}
     * See {@link #setStylePerZoomLevelList(NameValueList)} to set the style of the non-selected occurrences
     * @param selectedStylePerZoomLevelList - <b>NameValueList<Paint></b> of Paint objects     
     * @see android.graphics.Paint
     */
    public void setSelectedStylePerZoomLevelList(NameValueList selectedStylePerZoomLevelList){
        _selectedStylePerZoomLevelList = selectedStylePerZoomLevelList;        
    }
    
    /**
	 * Sets the style for occurrences drawing style of the occurrence.
	 * Only for rectangles and ellipses.
	 * @param style the pain to apply to the occurrence when it's unselected 
	 */
	public void setStyle(Paint style)
    {
        // The border is not updated here, even when a constructor made it share this Paint.
        _style = style;
    }     
    
    
    /**
     * Sets the style list for occurrences depending on the scale corresponding to every Scale where the occurrence must have a different styling characteristic.
     * The filling color of the Geometry (or the transparency level).
     * Only for rectangles and ellipses.
     * @see NameValueList
     * @param stylePerScaleList NameValueList<Paint> 
     */
    public void setStylePerScaleList(NameValueList stylePerScaleList){
        _stylePerScaleList = stylePerScaleList;        
    }
    
    /**
     * Sets the style list for occurrences depending on the zoom levels.
     * 
     * See {@link NameValueList}
     * @param stylePerZoomLevelList NameValueList<Paint> 
     */
    public void setStylePerZoomLevelList(NameValueList stylePerZoomLevelList){
        _stylePerZoomLevelList = stylePerZoomLevelList;        
    }
    
    /**
     * Sets the touch priority to apply to the corresponding occurrences related to this Feature
     * @param touchPriority Configuration
     * @see Feature.TouchPriority 
     */
    public void setTouchPriority(Feature.TouchPriority touchPriority){
        this._touchPriority=touchPriority;        
    }
    
    /**
     * Sets the tolerance for touching around Geometries of the occurrences of this Feature. 
     * A bigger value means that the occurrence will be detected easier while touching a fixed distance around the Geometry 
     * @param tolerance Touching Tolerance in Pixels
     */
    public void setTouchingTolerance(Integer tolerance)
    {
        this.touchingTolerance = tolerance;
    }    
    
}
