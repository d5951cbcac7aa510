/*
 * Holds at most one GraphicObject built from the tile's bitmap. It draws that object through a
 * matrix that scales the bitmap to the tile size, moves it to the tile position and then applies
 * the caller's matrix. setGraphicObject keeps the tile's loaded flag in step with whether it has a
 * bitmap.
 */
package com.android.gsl_map_lib.tile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.android.gsl_map_lib.GraphicObject;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.Tile;

/**
 * Tile that shows one bitmap, stretched to the tile size, at the tile pixel plus the draw offset.
 * The bitmap stays its owner's: the tile never recycles it.
 */
public class ImageTile extends Tile {
	protected GraphicObject _graphicObject = null;

	public ImageTile(int width, int height, Pixel pixel, Layer layer) {
		super(width, height, pixel, layer);
	}

	@Override
	public void destroyTile() {
		super.destroyTile();
		_graphicObject = null;
	}

	@Override
	public void draw(Canvas canvas, int dispX, int dispY) {
		draw(canvas, dispX, dispY, null);
	}

	/**
	 * @param matrix Transformation applied after placing the tile, or null
	 */
	@Override
	public void draw(Canvas canvas, int dispX, int dispY, Matrix matrix) {
		super.draw(canvas, dispX, dispY, matrix);

		// Draws nothing while hidden, unplaced or without a bitmap.
		if (_visibility && _pixel != null && _graphicObject != null && _graphicObject.getGraphic() != null) {
			Bitmap graphic = _graphicObject.getGraphic();
			Matrix tileMatrix = new Matrix();
			// Example: a 256×256 bitmap in a 128×64 tile is scaled by 0.5 horizontally and 0.25
			// vertically. The float cast keeps integer division from truncating the ratio to 0.
			tileMatrix.setScale((float) _tileWidth / graphic.getWidth(), (float) _tileHeight / graphic.getHeight());
			tileMatrix.postTranslate(getX(), getY());
			if (matrix != null) {
				// postConcat applies the caller's matrix after the tile's own scaling and
				// placement, so it transforms the tile as already placed.
				tileMatrix.postConcat(matrix);
			}
			_graphicObject.draw(canvas, tileMatrix);
		}
	}

	public GraphicObject getGraphicObject() {
		return _graphicObject;
	}

	/**
	 * @param graphic Bitmap to show, or null to show nothing
	 */
	public void setGraphicObject(Bitmap graphic) {
		if (graphic == null) {
			_graphicObject = null;
		}
		else if (_graphicObject == null) {
			_graphicObject = new GraphicObject(graphic);
		}
		else {
			// The existing GraphicObject is reused and only its bitmap is replaced.
			_graphicObject.setBitmap(graphic, false);
		}
		_isLoaded = (graphic != null);
	}
}
