/*
 * Carries an event type string, an optional payload object and an optional pixel position. NaN in
 * the pixel fields means no position, and hasPixel reports this. ErrorObject pairs a message with
 * an object so errors can travel as the payload.
 */
package com.android.gsl_map_lib;

public class Event {
	private String _type;
	private Object _obj;
	private float _pxX;
	private float _pxY;
	
	public Event(String type) {
		super();
		_obj = null;
		// NaN marks that no pixel position was given; hasPixel() needs both values to be non-NaN.
		_pxX = Float.NaN;
		_pxY = Float.NaN;
		_type = type;
	}
	
	public Event(String type, float x, float y) {
		super();
		_obj = null;
		_type = type;
		_pxX = x;
		_pxY = y;
	}
	
	public Event(String type, Object obj) {
		super();
		_pxX = Float.NaN;
		_pxY = Float.NaN;
		_type = type;
		_obj = obj;
	}
	
	public Event(String type, Object obj, float x, float y) {
		super();
		_type = type;
		_obj = obj;
		_pxX = x;
		_pxY = y;
	}

	public Event.ErrorObject createErrorObject(String msg, Object obj) {
		return new ErrorObject(msg, obj);
	}
	
	/**
	 * getType and getObject return null afterwards; pixel values are kept.
	 */
	public void destroy() {
		_type = null;
		_obj = null;
	}

	public Event.ErrorObject getErrorObject() {
		// Gives null for any payload that isn't an ErrorObject, so callers can tell error events
		// apart.
		if (_obj != null && _obj instanceof Event.ErrorObject) {
			return (Event.ErrorObject) _obj;
		}
		return null;
	}
	
	public Object getObject() {
		return _obj;
	}
	
	public float getPxX() {
		return _pxX;
	}
	
	public float getPxY() {
		return _pxY;
	}
	
	public String getType() {
		return _type;
	}
	
	public boolean hasPixel() {
		return (!Float.isNaN(_pxX) && !Float.isNaN(_pxY));
	}
	
	static public class ErrorObject {
		private String _msg;
		private Object _obj;
		
		ErrorObject(String msg, Object obj) {
			_msg = msg;
			_obj = obj;
		}
		
		public String getMessage() {
			return _msg;
		}
		
		public Object getObject() {
			return _obj;
		}
	}; 
}
