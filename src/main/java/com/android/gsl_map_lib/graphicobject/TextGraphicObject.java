/*
 * Draws text as stacked lines starting at the object's pixel, after the superclass draws with a
 * null bitmap. The text is split into lines once at construction on a separator, a newline by
 * default, and setNewLineSequence re-splits the stored lines with a new separator. Constructors
 * without a Paint use a default black stroke paint at text size 15.
 */
package com.android.gsl_map_lib.graphicobject;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import com.android.gsl_map_lib.GraphicObject;

import java.util.ArrayList;

public class TextGraphicObject extends GraphicObject {
	private ArrayList<String> _lines = new ArrayList<String>();
	private String _newLine = "\n";
	protected Paint _paint;
	
	public TextGraphicObject(String text) {
		super(null);
		_initLines(text);
		_initPaint();
	}
	public TextGraphicObject(String text, int width, int height, Paint paint) {
		super(null,width,height);
		_initLines(text);
		_paint = paint;
	}
	public TextGraphicObject(String text, int width, int height) {
		super(null,width,height);
		_initLines(text);
		_initPaint();
	}
	public TextGraphicObject(String text, Paint paint) {
		super(null);
		_initLines(text);
		_paint = paint;
	}
	/**
	 * Each line uses y as its baseline, and y then grows by the text size plus 5. With the default
	 * size of 15, lines land at y, y+20 and y+40.
	 */
	protected void _drawText(Canvas c, int x, int y) {
		int count = _lines.size();
		String line;
		for(int i=0; i<count; i++) {
			synchronized(c) {
				line = _lines.get(i);
				c.drawText(line, x, y, _paint);
			}
			y += _paint.getTextSize() + 5;
		}
	}
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		_drawText(canvas,_pixel.getX(),_pixel.getY());
	}
	@Override
	public void draw(Canvas canvas, int offsetX, int offsetY) {
		super.draw(canvas, offsetX, offsetY);
		_drawText(canvas,_pixel.getX()+offsetX, _pixel.getY()+offsetY);
	}
	protected void _initLines(String text) {
		// Splitting uses the current _newLine; setNewLineSequence re-splits the existing text
		// with the new sequence.
		int i = text.indexOf(_newLine);
		String pre = null;
		String pos = null;
		if ( i >= 0 ) {
			pre = text.substring(0, text.indexOf(_newLine));
			pos = text.substring(text.indexOf(_newLine) + _newLine.length(),	text.length());
		} else {
			pre = text;
		}
		// Each pass consumes one separator. For "a\nb" it adds "a" with "b" left over, then adds
		// "b" and stops once pos is null.
		while ( pre != null && pre != "" ) {
			_lines.add(pre);
			if ( pos != null && pos != "" && (pos.indexOf(_newLine) >= 0 ) ) {
				pre = pos.substring(0,pos.indexOf(_newLine));
				pos = pos.substring(pos.indexOf(_newLine) + _newLine.length(),pos.length());
			} else {
				pre = pos;
				pos = null;
			}
		}
	}
	protected void _initPaint() {
		_paint = new Paint();
		_paint.setColor(Color.BLACK);
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeWidth(1.0f);
		_paint.setTextSize(15.0f);
	}
	@Override
	public void destroy() {
		super.destroy();
		if ( _lines != null )
			_lines.clear();
		_lines = null;
		_newLine = null;
		_paint = null;
	}
	/**
	 * Joins the lines with the old separator before switching. So a line "a|b" split again with
	 * the new sequence "|" becomes "a" and "b".
	 */
	public void setNewLineSequence(String str) {
		String text = TextUtils.join(_newLine, _lines);
		_newLine = str;
		_lines.clear();
		_initLines(text);
	}
}
