/*
 * One pair: the name is fixed and only the value changes, so NameValueList can update a name in
 * place.
 */
package com.android.gsl_map_lib;

/**
 * A name and its value, the element of a NameValueList.
 */
public class NameValue {
	private String _name;
	private Object _value;

	public NameValue(String name, Object value) {
		super();
		_name = name;
		_value = value;
	}

	public String getName() {
		return _name;
	}

	public Object getValue() {
		return _value;
	}

	public void setValue(Object value) {
		_value = value;
	}
}
