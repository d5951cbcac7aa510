package com.rennera.ada.validators;

import com.rennera.ada.Entity;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

/**
 * Checks the value of an entity field for one validation annotation. Implementations need a
 * public no-argument constructor.
 */
public interface Validator
{
	/**
	 * @return true if the value is valid.
	 */
	public boolean Validate(Entity Entity, Field Field, Annotation Annotation, Object Value);
}
