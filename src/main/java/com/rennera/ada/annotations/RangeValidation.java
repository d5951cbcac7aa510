/*
 * Marks a field for a range check by the named validator class; the annotation carries no range
 * values of its own. Runtime retention lets reflection find it, and only fields can carry it.
 */
package com.rennera.ada.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The validator class checks the field value against its range. The message comes from the
 * string resource messageResourceId when it is not 0, else from message.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RangeValidation
{
	int messageResourceId() default 0;
	String message() default "";
	Class validator();
}
