/*
 * Holds one validation annotation found on an entity field: the field, its getter, the annotation
 * itself, the message to show and the validator class that checks it.
 */
package com.rennera.ada;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * One validation annotation of an entity field, with its resolved message and validator class.
 */
public class Validation
{
	public Field EntityField;
	public Method getterMethod;
	public java.lang.annotation.Annotation Annotation;
	public String message;
	public Class Validator;
}
