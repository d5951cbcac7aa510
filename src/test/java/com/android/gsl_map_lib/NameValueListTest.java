package com.android.gsl_map_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NameValueListTest {

	@Test
	public void addValueReplacesAnExistingNameAndKeepsTheOrder() {
		NameValueList list = new NameValueList();
		list.addValue("type", "parking");
		list.addValue("zoom", 3);
		list.addValue("type", "area");

		assertEquals(2, list.getSize());
		assertEquals("area", list.getValue("type"));
		assertEquals("type", list.getElement(0).getName());
		assertEquals("zoom", list.getNameFromValue(3));
		assertNull(list.getValue("absent"));
	}
}
