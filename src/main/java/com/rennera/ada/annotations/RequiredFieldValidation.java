/*
 * Marks a field as required. It is the only validation here that needs no validator argument,
 * since the validator defaults to RequiredFieldValidator. Runtime retention lets reflection read
 * it on fields.
 */
package com.rennera.ada.annotations;

import com.rennera.ada.validators.RequiredFieldValidator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The field must have a value (a String must not be blank). The message comes from the string
 * resource messageResourceId when it is not 0, else from message.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RequiredFieldValidation
{
	int messageResourceId() default 0;
	String message() default "";
	Class validator() default RequiredFieldValidator.class;
}
