package com.android.gsl_map_lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.nio.Buffer;
import java.nio.IntBuffer;

/**
 * GraphicObject class that is the responsible of storage the 
 * drawn objects within the overlaypanel, vectorOverlayPanel 
 * and ImageViewPanel elements, for more details you can see 
 * every class.
 * In this classes it can be get the bitmap, copy of bitmap, etc.
 * 
 * @see ImageViewPanel
 * @see OverlayPanel
 * @see com.android.gsl_map_lib.overlaypanel.VectorOverlayPanel
 * 
 */
public class GraphicObject {

	/* ***********************************************
	 * Properties
     *************************************************/
	
	protected Bitmap _bitmap;
	/**
	 * _drawing and _clearing are volatile, so other threads see changes to them.
	 */
	protected Pixel _pixel;	
	protected boolean _visibility = true;	
	
	// These attributes are necessary when Clear or Recycle is necessary
	protected volatile boolean _drawing = false;
	protected volatile boolean _clearing = false;	
	

	/* ***********************************************
	 * Constructor
     *************************************************/
	
	/**
	 * Constructor method with default position.
	 */
	public GraphicObject(Bitmap bitmap) {		
		_bitmap = bitmap;
		_pixel = new Pixel();
	}
	
	/**
	 * Constructor method.	 
	 */
	public GraphicObject(Bitmap bitmap, int xPos, int yPos) {		
		_bitmap = bitmap;
		_pixel = new Pixel(xPos,yPos);	
	}	
	
	/* ***********************************************
	 * Methods
     *************************************************/
	/**
	 * Full graphic release method.
	 */
	public void clear() {	
		clear(true);
	}
	
	/**
	 * Draw method.
	 * @param canvas
	 */
	public void draw(Canvas canvas) {
		_drawing = true;
		
		// _drawing stays true while the bitmap is drawn, so clear() does not recycle it mid-draw.
		if ( _visibility) {			
			// Bitmap to draw
			Bitmap bitmap = getGraphic();
			
			// Position of the graphic			
			Pixel pixel = getPixel();		
						
			// Canvas drawing
			if ( bitmap != null && !bitmap.isRecycled() ) {
				synchronized(canvas){
					synchronized (bitmap) {
						canvas.drawBitmap(bitmap, pixel.getX(), pixel.getY(), null);
					}					
				}
			}
		}	
		
		_drawing = false;	
	}
	
	/**
	 * Method to set the bitmap, recycling the previous one.
	 * @param bitmap
	 */
	public void setBitmap(Bitmap bitmap) {		
		setBitmap(bitmap, true);
	}
	
	/**
	 * Method to set a pixel (x,y). 	
	 */
	public void setPixel(int xPos, int yPos) {
		if ( _pixel == null ) {
			_pixel = new Pixel(xPos, yPos);
		} else {
			_pixel.setValues(xPos, yPos);
		}
	}

	/**
	 * Method for cleaning the graphic.
	 * @param tryRecycle
	 */
	public void clear(boolean tryRecycle) {
		_clearing = true;
		
		if ( _bitmap != null && !_bitmap.isRecycled() ) {
			
			// when executing the clean method during the execution of the draw method
			// it could generate a problem with the recycle of the bitmap, we use a 
			// iterative cycle that could finish the draw execution
			while(_drawing){ Thread.yield(); }
			
			if ( tryRecycle ) {
				_bitmap.recycle();
			}	

			_bitmap = null;		
		}
		
		_clearing = false;
	}	
	
	/**
	 * Draw method.
	 * @param canvas
	 * @param xDisp
	 * @param yDisp
	 */
	public void draw(Canvas canvas, int xDisp, int yDisp) {
		
		_drawing = true;
		
		// Drawing is skipped while a clear is in progress. This overload checks that; the
		// position-less draw(Canvas) does not.
		if ( _visibility && !_clearing) {			
			// Bitmap to draw
			Bitmap bitmap = getGraphic();
			
			// Position of the graphic
			Pixel pixel = getPixel();
						
			// Canvas drawing
			if ( bitmap != null && !bitmap.isRecycled() ) {
				synchronized(canvas){
					synchronized (bitmap) {
						canvas.drawBitmap(bitmap, pixel.getX() + xDisp, pixel.getY() + yDisp, null);
					}
				}
			}
		}	
		
		_drawing = false;
	}	

	/**
	 * Method to set a bitmap.
	 * @param bitmap
	 * @param tryRecycle
	 */
	public void setBitmap(Bitmap bitmap, boolean tryRecycle) {
		// Clean the previous bitmap	
		if ( _bitmap != null ) {
			// Clears only when a bitmap is set. With tryRecycle true, the previous bitmap is
			// recycled and callers must stop using it.
			clear(tryRecycle);
		}	
		_bitmap = bitmap;
	}	
	
	/**
	 * Method to set a pixel.	 
	 */
	public void setPixel(Pixel pixel) {
		_pixel = pixel;
	}
	
	/**
	 * Draw method with a transformation matrix.
	 */
	public void draw(Canvas canvas, Matrix matrix) {
		
		draw(canvas, matrix, null);
	}
	
	/**
	 * Draw method with a transformation matrix and a paint.
	 * @param canvas
	 * @param matrix
	 * @param painter
	 */
	public void draw(Canvas canvas, Matrix matrix, Paint painter) {

		_drawing = true;
		
		if ( _visibility && !_clearing ) {			
			// Getting the bitmap to draw
			Bitmap bitmap = getGraphic();						
						
			// Canvas drawing			
			if ( bitmap != null && !bitmap.isRecycled() ) {
				synchronized(canvas){
					synchronized (bitmap) {						
						canvas.drawBitmap(bitmap, matrix, painter);
					}
				}
			}
		}	
		
		_drawing = false;	
	}		
	
	/**
	 * Method to copy the graphic object.
	 */
	public GraphicObject copy(){
		Bitmap bitmap = null;
		
		if ( _bitmap != null && !_bitmap.isRecycled() ) {
			// The copy keeps the config of the source bitmap.
			bitmap = _bitmap.copy(_bitmap.getConfig(),true);
		}
		
		// Fails if _pixel is null, for example after destroy().
		GraphicObject graphicObject = new GraphicObject(bitmap, _pixel.getX(), _pixel.getY() );	
		graphicObject.setVisibility(_visibility);
		
		return graphicObject;
	}
	
	/**
	 * Method to copy the bitmap.
	 */
	public Bitmap copyBitmap(){
		
		Bitmap result = null;
		
		if ( _bitmap != null && !_bitmap.isRecycled() ) {
			
			try{			
				// get image size
				int width = _bitmap.getWidth();
				int height = _bitmap.getHeight();
				
				// Creation of the new bitmap
				Bitmap copy = Bitmap.createBitmap(width, height,_bitmap.getConfig());
				
				// One int per pixel, for example 100x50 gives 5000 ints. That is only enough for
				// 4-byte configs such as ARGB_8888.
				IntBuffer buffer = IntBuffer.wrap(new int[width * height]);
				
				_bitmap.copyPixelsToBuffer(buffer);
				((Buffer) buffer).rewind();
				
				copy.copyPixelsFromBuffer(buffer);
				
				((Buffer) buffer).clear();

				result = copy;
			}
			catch(OutOfMemoryError e){
				
			}
			catch(Exception e){
				
			}

		}	
		
		return result;
	}
	
	/**
	 * Method to release the graphic and the pixel.
	 */
	public void destroy() {
		clear(true);
		_pixel = null;
	}	
	
	/**
	 * Method to get the bitmap.
	 */
	public Bitmap getGraphic() {
		return _bitmap;		
	}
	
	/**
	 * Method to get a pixel (x,y) of the graphic.
	 */
	public Pixel getPixel() {		
		return _pixel;
	}
	
	/**
	 * Getter for the visibility of the graphic.
	 */
	public boolean getVisibility() {
		return _visibility;
	}
	
	/**
	 * Setter for the visibility of the graphic.
	 */
	public void setVisibility(boolean visibility) {
		_visibility = visibility;
	}	
}
