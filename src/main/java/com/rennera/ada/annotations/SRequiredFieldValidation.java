/*
 * Runtime field annotation, kept for reflection at run time, whose validator defaults to
 * RequiredFieldValidator.
 */
package com.rennera.ada.annotations;

import com.rennera.ada.validators.RequiredFieldValidator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The field must have a value (a String must not be blank). The message comes from the string
 * resource named messageResourceIdString, else from message.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SRequiredFieldValidation
{
	String messageResourceIdString();
	String message() default "";
	/**
	 * That default class fails null values and text that trims to nothing, such as "   ", and
	 * accepts any other non-null value.
	 */
	Class validator() default RequiredFieldValidator.class;
}
