/*
 * Subclass whose message names the field, its class and the getter tried.
 */
package com.rennera.ada.exceptions;

/**
 * The value of an entity field could not be read, neither by its getter nor directly.
 */
public class InaccessibleFieldException extends AdaFrameworkException
{
	public InaccessibleFieldException(String ClassName, String FieldName, String GetterName)
	{
		// Example: ("User", "email", "getEmail") gives "The field email of User is not accessible
		// (getter method: 'getEmail')."
		super(String.format("The field %s of %s is not accessible (getter method: '%s').", FieldName, ClassName, GetterName));
	}
}
