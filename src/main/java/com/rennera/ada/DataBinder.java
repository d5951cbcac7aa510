/*
 * Implementations copy one SDataBinding field between an Entity and a View, choosing the direction
 * by mode, and may throw any exception.
 */
package com.rennera.ada;

import android.view.View;

/**
 * Copies a field value between an entity and a view. Mode 2 (add) copies from the view into the
 * entity; any other mode shows the entity value in the view.
 */
public interface DataBinder
{
	public void bind(SDataBinding Binding, Entity Entity, View View, int Mode) throws Exception;
}
