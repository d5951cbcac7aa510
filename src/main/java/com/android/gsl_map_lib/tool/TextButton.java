/*
 * Builds a black-text TextView inside a RelativeLayout when setParentView is called, and colours
 * its background from two stored colours. Touch handling and control activation both go through
 * _showColor, which does nothing until the view exists, so the colour setters may be called
 * earlier. Layout parameters must be given through setParams before setParentView to be used.
 */
package com.android.gsl_map_lib.tool;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Tool;

/**
 * Button showing a text. Its background takes the selected colour while it is touched or while
 * its control is active; releasing the touch on it runs its control.
 */
public class TextButton extends Tool {
	protected TextView _view;
	protected String _text;
	protected int _bgColor = 0xFFFFFFFF;
	protected int _selectedBgColor = 0xFF808080;
	private RelativeLayout.LayoutParams _layoutParams;

	public TextButton(String text, Control control){
		super();
		this._isGraphic = true;
		this._text = text;
		this.addControl(control);
	}

	@Override
	public void destroy(){
		super.destroy();
		// Takes the view out of whatever parent holds it, so the text disappears from the layout.
		if(this._view != null && this._view.getParent() != null){
			((ViewGroup) this._view.getParent()).removeView(this._view);
		}
	}

	@Override
	public void onControlActivate(){
		this._showColor(this._selectedBgColor);
	}

	@Override
	public void onControlDeactivate(){
		this._showColor(this._bgColor);
	}

	public void setBgColor(int bgColor){
		this._bgColor = bgColor;
		// Shown at once, even while the control is active and the selected colour would otherwise
		// apply.
		this._showColor(bgColor);
	}

	public void setParams(RelativeLayout.LayoutParams layoutParams){
		// Read only by setParentView, so it must be set before that call.
		this._layoutParams = layoutParams;
	}

	public boolean setParentView(RelativeLayout parentView){
		// A new view is built on each call, and the field points at the latest one.
		this._view = new TextView(parentView.getContext());
		this._view.setText(this._text);
		this._view.setTextColor(0xFF000000);
		this._view.setBackgroundColor(this._bgColor);
		this._view.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent){
				switch(motionEvent.getAction()){
				case MotionEvent.ACTION_DOWN:
					TextButton.this._showColor(TextButton.this._selectedBgColor);
					break;
				case MotionEvent.ACTION_UP:
					TextButton.this._showColor(TextButton.this._bgColor);
					// Release restores the normal colour first, then activates the tool.
					TextButton.this.activate();
					break;
				case MotionEvent.ACTION_CANCEL:
					TextButton.this._showColor(TextButton.this._bgColor);
					break;
				}
				return true;
			}
		});
		if(this._layoutParams != null){
			parentView.addView(this._view, this._layoutParams);
		}
		else{
			// Without setParams the view is added with the layout's default parameters.
			parentView.addView(this._view);
		}
		return true;
	}

	public void setSelectedBgColor(int selectedBgColor){
		// Takes effect on the next touch or activation; nothing is repainted now.
		this._selectedBgColor = selectedBgColor;
	}

	private void _showColor(int color){
		if(this._view != null){
			this._view.setBackgroundColor(color);
		}
	}
}
