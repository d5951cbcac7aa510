/*
 * Default checker behind SRequiredFieldValidation; it reads only the value and ignores the entity,
 * field and annotation.
 */
package com.rennera.ada.validators;

import com.rennera.ada.Entity;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

/**
 * A required field must not be null, and a String one must not be blank.
 */
public class RequiredFieldValidator implements Validator
{
	@Override
	public boolean Validate(Entity Entity, Field Field, Annotation Annotation, Object Value)
	{
		if(Value == null) return false;
		// Trimming first makes "  " fail, while a non-null Integer 0 passes.
		if(Value instanceof String) return ((String)Value).trim().length() > 0;
		return true;
	}
}
