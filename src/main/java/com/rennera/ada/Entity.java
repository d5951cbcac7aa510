/*
 * Serializable base entity with an integer status and two bind hooks, one for an activity and one
 * for a view. The hooks do nothing here, and subclasses override them.
 */
package com.rennera.ada;

import android.app.Activity;
import android.view.View;

import com.rennera.ada.exceptions.AdaFrameworkException;

import java.io.Serializable;

/**
 * Base of the entities. It holds the entity status (0 undefined, 2 changed) and has no view
 * bindings of its own; CEntity adds the annotation-driven ones.
 */
public abstract class Entity implements Serializable
{
	private int status = 0;
	
	public int getStatus()
	{
		return this.status;
	}
	
	public void setStatus(int Status)
	{
		this.status = Status;
	}
	
	/**
	 * No-op here, so binding a plain Entity changes nothing.
	 */
	public void bind (Activity Ctx, int Mode) throws AdaFrameworkException
	{
	}
	
	public void bind (View Ctx, int Mode) throws AdaFrameworkException
	{
	}
}
