/*
 * Mutable holder with setters for the flag, message and field, but a getter only for the message.
 */
package com.rennera.ada.validators;

import java.lang.reflect.Field;

/**
 * The outcome of one failed validation: the field and the message to show.
 */
public class ValidationResult
{
	private Boolean ok;
	private String message;
	private Field field;
	
	/**
	 * Takes a boxed Boolean, so null is stored as given.
	 */
	public void IsOK(Boolean OK)
	{
		this.ok = OK;
	}
	
	public String getMessage()
	{
		return this.message;
	}
	
	public void setMessage(String Message)
	{
		this.message = Message;
	}
	
	public void setField(Field Field)
	{
		this.field = Field;
	}
}
