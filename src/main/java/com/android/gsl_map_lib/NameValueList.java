/*
 * Backs feature attributes and other small maps with a linear scan. Every lookup and every add
 * walks the list, so the cost grows with its size, while the order stays as inserted.
 */
package com.android.gsl_map_lib;

import java.util.ArrayList;

/**
 * Ordered list of name/value pairs. Adding a value under a name already in the list replaces its
 * value in place; a new name is appended, so the insertion order is kept.
 */
public class NameValueList {
	private ArrayList<NameValue> _list;

	public NameValueList() {
		super();
		_list = new ArrayList<NameValue>();
	}

	public void addValue(String name, Object value) {
		for (int i = 0; i < _list.size(); ++i) {
			// Throws if a stored name is null, since equals is called on the stored name.
			if (_list.get(i).getName().equals(name)) {
				_list.get(i).setValue(value);
				return;
			}
		}
		_list.add(new NameValue(name, value));
	}

	public void clear() {
		_list.clear();
	}

	public NameValue getElement(int index) {
		return _list.get(index);
	}

	/**
	 * Returns the name of the first pair holding an equal value, or null when there is none.
	 */
	public String getNameFromValue(Object value) {
		for (int i = 0; i < _list.size(); ++i) {
			Object v = _list.get(i).getValue();
			// A stored null never matches, so looking up null returns null even when a pair holds
			// null.
			if (v != null && v.equals(value)) {
				return _list.get(i).getName();
			}
		}
		return null;
	}

	public int getSize() {
		return _list.size();
	}

	/**
	 * Returns the value stored under the name, or null when the name is not in the list.
	 */
	public Object getValue(String name) {
		for (int i = 0; i < _list.size(); ++i) {
			// Returns null both for a missing name and for a name stored with a null value.
			if (_list.get(i).getName().equals(name)) {
				return _list.get(i).getValue();
			}
		}
		return null;
	}
}
