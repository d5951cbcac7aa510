/*
 * Cycles through a list of bitmaps, one step per visible draw, and reports the current bitmap as
 * its graphic.
 */
package com.android.gsl_map_lib.graphicobject;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.android.gsl_map_lib.GraphicObject;

import java.util.ArrayList;

/**
 * Graphic object made of several frames: each draw shows the next frame, starting again after the
 * last one.
 */
public class AnimatedGraphicObject extends GraphicObject {

	protected ArrayList<Bitmap> _frames;
	protected int _currentFrame = 0;

	public AnimatedGraphicObject(ArrayList<Bitmap> frames) {
		// The list must hold at least one bitmap, since the first frame goes to the superclass.
		super(frames.get(0));
		_frames = frames;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (_visibility) {
			// Advances after drawing and only while visible; with three frames the index runs 0,
			// 1, 2, 0.
			_currentFrame = (_currentFrame + 1) % _frames.size();
		}
	}

	@Override
	public Bitmap getGraphic() {
		return _frames.get(_currentFrame);
	}
}
