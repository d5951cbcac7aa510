/*
 * Checked exception of the package, built from either a text message or a wrapped cause.
 */
package com.rennera.ada.exceptions;

/**
 * A failure of the framework while binding or validating an entity.
 */
public class AdaFrameworkException extends Exception
{
	public AdaFrameworkException(String Message)
	{
		super(Message);
	}
	
	public AdaFrameworkException(Exception Cause)
	{
		super(Cause);
	}
}
