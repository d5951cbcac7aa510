/*
 * Plain holder for what one @SDatabinding field needs at bind time: the field, the view id name,
 * the binder and parser classes, and the field's accessors.
 */
package com.rennera.ada;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Binding of one entity field to the view whose id name is ViewIdString, read from @SDatabinding.
 * The accessors are null when the entity class has none.
 */
public class SDataBinding
{
	public Field EntityField;
	public String ViewIdString;
	public Class Binder;
	public Class Parser;
	public Method setterMethod;
	public Method getterMethod;
}
