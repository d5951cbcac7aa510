/*
 * Toggles a panel of stacked control buttons shown beside the map. The first constructor builds
 * its own RelativeLayout inside the map's main view with the given size, margins and background
 * color, and registers for map events; the second adopts an existing layout and registers nothing.
 * Each click calls deploy or undeploy, which swap the button image and show or hide the panel.
 * addButton and addTextButton place each new button below the previous one, tracked through
 * _height, and map events keep the panel above other overlays or collapse it when a tab is
 * selected.
 */
package com.android.gsl_map_lib.tool;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Map;

/**
 * Clase que contiene un botón que al tocarlo se despliegan los demás controles para interactuar
 * con el mapa
 */
public class DesplegableButton extends Button{
	private boolean _selected = false;
	private Context _context = null;
	private Map _map = null;
	private RelativeLayout _view;
	private int _marginTop = 5;
	private int _marginLeft = 5;
	/**
	 * Running bottom edge of the last stacked button; 0 means nothing has been stacked yet.
	 */
	private int _height = 0;
	
	public DesplegableButton(Map map, int stableImageResource,
			int selectedImageResource, int topMargin, int leftMargin, int height, int width,
			int bgColor){		
		super(stableImageResource, selectedImageResource);
		this._map = map;
		this._context = map.getContext();
		this._view = new RelativeLayout(this._context);
		
		RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		viewParams.height = height;
		viewParams.width = width;		
		viewParams.leftMargin = leftMargin;
		viewParams.topMargin = topMargin;
		
		this._view.setBackgroundColor(bgColor);
		map.getMainView().addView(this._view, viewParams);
		
		this.init();
		// The panel starts hidden and appears only after the first click.
		this.hideView();
		this._deactivateOnTabChange = true;	
	}
	
	public DesplegableButton(RelativeLayout view, int stableImageResource, int selectedImageResource){
		super(stableImageResource, selectedImageResource);
		this._view = view;
		// If the layout has not been measured yet this is 0, so the first added button starts at
		// the top margin.
		this._height = view.getHeight();
		this.hideView();
		this._deactivateOnTabChange = true;
	}
	
	@Override
	public boolean actionPerformed(Event event){
		// "tabunselected" is deliberately ignored; only the two overlay-related types below do
		// anything else.
		if(event.getType().compareTo("tabselected") == 0){
			this.undeploy();
		}
		else if(event.getType().compareTo("tabunselected") != 0){
			if(event.getType().compareTo("addoverlayedelement") == 0 ||
					event.getType().compareTo("viewchanged") == 0){
				// Children are raised before the panel itself, so the panel ends up above any
				// overlay just added to the main view and its buttons stay above its own other
				// children.
				int childCount = this._view.getChildCount();
				
				for(int i = 0; i < childCount; i++){
					this._view.getChildAt(i).bringToFront();
				}
			   
				this._view.bringToFront();
			}
		}
		
		return false;
	}

	public void addButton(int stableImgResource, int selectedImgResource, Control control,
			int height, int width){
		if(control != null && this._view != null){
			Button button = new Button(stableImgResource, selectedImgResource, control);
			RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			
			buttonParams.leftMargin = this._marginLeft;
			// Example with a 5 margin: a first button of height 40 gets top 5 and leaves _height
			// at 45; a second of height 30 then gets top 50 and leaves _height at 80.
			buttonParams.topMargin = (this._height == 0) ?
					this._marginTop :
					this._height + this._marginTop;
			buttonParams.height = height;
			buttonParams.width = width;
			
			this._height = buttonParams.topMargin + height;
			
			button.setParams(buttonParams);
			button.setParentView(this._view);
		}
	}
	
	public void addTextButton(String text, Control control, int height, int width, int bgColor,
			int selectedBgColor){
		if(control != null && this._view != null){
			TextButton textButton;
			
			if(text != null){
				textButton = new TextButton(text, control);
			}
			else{
				// A null text still yields a visible button, labelled with this placeholder.
				textButton = new TextButton("TextButton", control);				
			}
			
			RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			
			buttonParams.leftMargin = this._marginLeft;
			buttonParams.topMargin = (this._height == 0) ?
					this._marginTop :
					this._height + this._marginTop;
			buttonParams.height = height;
			buttonParams.width = width;
			
			this._height = buttonParams.topMargin + height;
			
			textButton.setParams(buttonParams);
			textButton.setBgColor(bgColor);
			textButton.setSelectedBgColor(selectedBgColor);
			
			textButton.setParentView(this._view);
		}		
	}
	
	/**
	 * Views added here bypass the stacking, so they do not advance _height and may overlap stacked
	 * buttons.
	 */
	public void addView(View view){
		if(this._view != null){
			this._view.addView(view);
		}
	}
	
	public void deploy(){
		this._selected = true;
		this.setResource(this._selectedImageResource);
		this.showView();
	}
	
	/**
	 * Esconde la vista del contenedor de la barra
	 */
	public void hideView(){
		if(this._view != null){
			this._view.setVisibility(View.INVISIBLE);
		}		
	}

	/**
	 * Inicializa el control
	 */	
	public void init(){
		if(this._map != null){
			this._map.getEvents().register(this, "addoverlayedelement");
			this._map.getEvents().register(this, "viewchanged");
		}
	}
	
	@Override
	public void onClick(){
		// _selected mirrors whether the panel is shown; deploy and undeploy are the only places
		// that change it.
		if(this._selected){
			this.undeploy();
		}
		else{
			this.deploy();
		}
	}
	
	@Override
	public boolean setParentView(ViewGroup parentView){
		boolean result = super.setParentView(parentView);
		
		/* Override especial para el panel. Cuando es seleccionado,
		no mantiene la imagen pulsada */
		if(result){
			this._image.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent){
					// Returning true for every action consumes the whole gesture, and the toggle
					// fires once per finger release.
					if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                        DesplegableButton.this.onClick();
                    }
				  
                    return true;
                }
            });
		}
		
		return result;
	}

	/**
	 * Muestra la vista del contenedor de la barra
	 */
	public void showView(){
		if(this._view != null){
			this._view.setVisibility(View.VISIBLE);
		}
	}

	public void undeploy(){
		this._selected = false;
		this.setResource(this._stableImageResource);
		this.hideView();
	}
}
