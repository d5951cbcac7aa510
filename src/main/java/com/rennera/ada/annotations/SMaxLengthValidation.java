/*
 * Marks a field for a maximum-length check by the named validator. It names its message resource
 * by a string, and that member has no default, so every use must give messageResourceIdString.
 */
package com.rennera.ada.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The validator class checks the field value against its maximum length. The message comes
 * from the string resource named messageResourceIdString, else from message.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SMaxLengthValidation
{
	String messageResourceIdString();
	String message() default "";
	Class validator();
}
