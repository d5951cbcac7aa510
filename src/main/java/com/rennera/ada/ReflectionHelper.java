/*
 * Looks up the JavaBean setter and getter of a field by name, returning null instead of throwing
 * when none exists.
 */
package com.rennera.ada;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Finds the JavaBean accessors of a field.
 */
public class ReflectionHelper
{
	/**
	 * Returns the public method set<Name>(<field type>) of the class, or null if there is none.
	 */
	public static Method extractSetterMethod(Class EntityClass, Field EntityField)
	{
		try
		{
			// The parameter type must match the field type exactly: for an int field "age" this
			// finds setAge(int), not setAge(Integer). getMethod also sees inherited public
			// methods.
			return EntityClass.getMethod("set" + capitalize(EntityField.getName()), EntityField.getType());
		}
		catch (NoSuchMethodException e)
		{
			return null;
		}
	}
	
	/**
	 * Returns the public method get<Name>() of the class (is<Name>() for a boolean field), or null
	 * if there is none.
	 */
	public static Method extractGetterMethod(Class EntityClass, Field EntityField)
	{
		// Only primitive boolean gets the "is" prefix; a Boolean field is looked up with "get".
		String Prefix = (EntityField.getType() == boolean.class ? "is" : "get");
		try
		{
			return EntityClass.getMethod(Prefix + capitalize(EntityField.getName()));
		}
		catch (NoSuchMethodException e)
		{
			return null;
		}
	}
	
	private static String capitalize(String Name)
	{
		// Example: "firstName" becomes "FirstName"; the rest of the name is left untouched.
		return Name.substring(0, 1).toUpperCase() + Name.substring(1);
	}
}
