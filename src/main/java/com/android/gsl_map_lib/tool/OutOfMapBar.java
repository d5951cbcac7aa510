package com.android.gsl_map_lib.tool;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Tool;

/**
 * Clase que contiene una barra fuera del mapa con varios cntroles en su interior
 */
public class OutOfMapBar extends Tool {
	protected RelativeLayout _view;
	/**
	 * The default -1 is an int color with every bit set, so the bar is opaque white unless
	 * setBgColor changes it.
	 */
	protected int _bgColor = -1;
	/**
	 * Bar height in pixels; the map panel is shifted by this much when the bar sits over the map.
	 */
	private int _height = 70;
	private boolean _overMap = true;
	private int _id = -1;
		
	/**
	 * Constructor que crea un ID al azar para identificar la vista
	 */
	public OutOfMapBar(){
		super();
		this._id  = (int) (Math.random() * 10000000);
	}	
	
	/**
	 * Assign the Tool to a Map and adds the bar view to the map's main view
	 * @param map	Map where the tool must be added
	 */
	@Override
	public void asignToMap(Map map){
		super.asignToMap(map);
		
		// The bar is added only when the map has a context, a main view and a panel.
		if(map.getContext() != null && map.getMainView() != null && map.getPanel() != null){
			ActionListener bringToFront = new ActionListener(){
				@Override
				public boolean actionPerformed(Event event){
					if(event.getType().compareTo("addoverlayedelement") == 0){
						// Keeps the bar above anything added later as an overlay.
						OutOfMapBar.this._view.bringToFront();				
					}

					return false;
				}
			};

			map.getEvents().register(bringToFront, "addoverlayedelement");		
			this.initView(map.getContext());			
	
			RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			
			if(this._overMap){
				barParams.topMargin = 0;				
			}
			else{
				// Not over the map, the bar goes at the bottom: a map 800 high with a 70-high bar
				// gets top margin 730.
				barParams.topMargin = map.getHeight() - this._height;
			}
			
			barParams.height = this._height;
			
			this.setParentView(map.getMainView(), barParams);

			RelativeLayout.LayoutParams mapSizeParams = (RelativeLayout.LayoutParams)
					map.getPanel().getLayoutParams();
			
			if(this._overMap){
				// Moves the map panel down by the bar height so the bar does not cover it.
				mapSizeParams.topMargin = this._height;				
			}
			else{
				mapSizeParams.topMargin = 0;
			}
			
			// The changed panel params go out as an event rather than being reapplied here.
			map.getEvents().trigger(new Event("mapviewresized", mapSizeParams));
			
			// Redraws at once unless a load is running.
			if(!map.isMapLoading()){
				map.redraw();
			}
		}		
	}	
	
	/**
	 * Inicia la vista propia del control
	 * @param context		Contexto con el que se crea la vista del control
	 */
	public void initView(Context context){
		this._view = new RelativeLayout(context);
		this._view.setId(this._id);
		this._view.setBackgroundColor(this._bgColor);
	}
	
	/**
	 * @param overMap		Indica si se debe colocar la barra de manera que cruce por
	 * 	encima del mapa o debe ser colocada debajo de la vista del mismo
	 */
	public OutOfMapBar(boolean overMap){
		super();
		this._id = (int) (Math.random() * 10000000);
		this._overMap = overMap;
	}	

	/**
	 * Asigna la vista al mapa
	 * @param map	Mapa al cual se le asignara la vista
	 * @param layout	Vista contenedora inicial del control
	 */
	public void asignToMap(Map map, RelativeLayout layout){
		super.asignToMap(map);
		
		if(map.getContext() != null && map.getMainView() != null && map.getPanel() != null){
			ActionListener bringToFront = new ActionListener(){
				@Override
				public boolean actionPerformed(Event event){
					if(event.getType().compareTo("addoverlayedelement") == 0){
						OutOfMapBar.this._view.bringToFront();				
					}

					return false;
				}
			};

			map.getEvents().register(bringToFront, "addoverlayedelement");		
			this.initView(layout);			
	
			RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams	(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			
			if(this._overMap){
				barParams.topMargin = 0;				
			}
			else{
				barParams.topMargin = map.getHeight() - this._height;
			}
			
			barParams.height = this._height;
			
			this.setParentView(map.getMainView(), barParams);

			RelativeLayout.LayoutParams mapSizeParams = (RelativeLayout.LayoutParams)
					map.getPanel().getLayoutParams();
			
			if(this._overMap){
				mapSizeParams.topMargin = this._height;				
			}
			else{
				mapSizeParams.topMargin = 0;
			}
			
			map.getEvents().trigger(new Event("mapviewresized", mapSizeParams));
			
			if(!map.isMapLoading()){
				map.redraw();
			}
		}		
	}
	
	/**
	 * Inicia la vista propia del control
	 * @param layout		Vista contenedora del contenido del control
	 */
	public void initView(RelativeLayout layout){
		this._view = layout;
		this._view.setId(this._id);		
		this._view.setBackgroundColor(this._bgColor);
	}	
	
	/**
	 * @return	Entero que representa el identificador de la barra
	 */
	public int getId(){
		return this._id;
	}
	
	public void setBgColor(int bgColor){
		this._bgColor = bgColor;
	}
	
	/**
	 * Takes effect only when the bar is next assigned to a map.
	 */
	public void setHeight(int height){
		this._height = height;
	}
	
	/**
	 * @param overMap	Indica si se debe colocar la barra de manera que cruce por
	 * 	encima del mapa o debe ser colocada debajo de la vista del mapa
	 */	
	public void setOverMap(boolean overMap){
		this._overMap = overMap;
	}
	
	/**
	 * Asigna la vista padre, para acoplar la barra
	 * @param parentView	Vista contenedora de la barra
	 * @param params		Parametros para la disposición de la vista a dibujar
	 */	
	public void setParentView(ViewGroup parentView, ViewGroup.LayoutParams params){
		parentView.addView(this._view, params);
	}		
}
