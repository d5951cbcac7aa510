/*
 * Swaps a GraphicTool's image between two resources: the selected one while a touch is down or
 * while its control is active, the stable one otherwise. setParentView installs the touch listener
 * only when the superclass managed to attach the image. As an ActionListener, the button can also
 * deactivate itself on "tabselected" when _deactivateOnTabChange is set.
 */
package com.android.gsl_map_lib.tool;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;

/**
 * Image button on the map. It shows its selected image while it is touched or while its control
 * is active, and runs its controls (onClick) when the touch is released on it.
 */
public class Button extends GraphicTool implements ActionListener {
	protected int _stableImageResource;
	protected int _selectedImageResource;
	/**
	 * If true, the button is deactivated when "tabselected" arrives.
	 */
	protected boolean _deactivateOnTabChange = false;

	public Button(int stableImageResource, int selectedImageResource){
		super(stableImageResource);
		this._stableImageResource = stableImageResource;
		this._selectedImageResource = selectedImageResource;
	}

	public Button(int stableImageResource, int selectedImageResource, Control control){
		super(stableImageResource, control);
		this._stableImageResource = stableImageResource;
		this._selectedImageResource = selectedImageResource;
	}

	public Button(int stableImageResource, int selectedImageResource, Control control,
			RelativeLayout.LayoutParams layoutParams){
		super(stableImageResource, control, layoutParams);
		this._stableImageResource = stableImageResource;
		this._selectedImageResource = selectedImageResource;
	}

	@Override
	public boolean actionPerformed(Event event){
		// Every other event, and "tabselected" while the flag is false, is ignored.
		if(event.getType().compareTo("tabselected") == 0 && this._deactivateOnTabChange){
			this.deactivate();
		}
		return false;
	}

	public void onClick(){
		this.activate();
	}

	@Override
	public void onControlActivate(){
		this.setResource(this._selectedImageResource);
	}

	@Override
	public void onControlDeactivate(){
		this.setResource(this._stableImageResource);
	}

	@Override
	public boolean setParentView(ViewGroup parentView){
		boolean result = super.setParentView(parentView);

		// Without an attached image there is no view to listen on, so the listener is skipped.
		if(result){
			this._image.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent){
					switch(motionEvent.getAction()){
					case MotionEvent.ACTION_DOWN:
						Button.this.setResource(Button.this._selectedImageResource);
						break;
					case MotionEvent.ACTION_UP:
						// The stable image is set before onClick, so any image change the click
						// causes comes after it and stays.
						Button.this.setResource(Button.this._stableImageResource);
						Button.this.onClick();
						break;
					case MotionEvent.ACTION_CANCEL:
						// A cancelled gesture only restores the image; no click runs.
						Button.this.setResource(Button.this._stableImageResource);
						break;
					}
					// Returning true claims the gesture from the down event on, which Android
					// needs for the later up and cancel events to reach this listener.
					return true;
				}
			});
		}

		return result;
	}
}
