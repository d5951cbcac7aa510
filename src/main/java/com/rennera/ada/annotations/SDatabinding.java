/*
 * Marks a field for binding to a named view. Only ViewIdString must be given; the binder defaults
 * to TextViewDataBinder and the parser to Object.class, which stands for the field's own type.
 * Runtime retention lets reflection find it.
 */
package com.rennera.ada.annotations;

import com.rennera.ada.TextViewDataBinder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds the field to the view whose id name is ViewIdString. The binder copies the value both ways;
 * the parser is the class whose static valueOf(String) turns the view text into the field value
 * (Object.class: the field's own type).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SDatabinding
{
	String ViewIdString();
	Class binder() default TextViewDataBinder.class;
	Class parser() default Object.class;
}
