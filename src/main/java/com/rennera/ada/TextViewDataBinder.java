/*
 * Copies between a field and a TextView's text. It goes through the field's setter or getter when
 * the binding has one, and otherwise reads or writes the field directly by reflection.
 */
package com.rennera.ada;

import android.view.View;
import android.widget.TextView;

import java.lang.invoke.MethodType;

/**
 * Binds a field to a TextView (or EditText) through its text. From the view (mode 2), the text is
 * turned into the value by the parser's (else the field type's) static valueOf(String).
 */
public class TextViewDataBinder implements DataBinder
{
	@Override
	public void bind(SDataBinding Binding, Entity Entity, View View, int Mode) throws Exception
	{
		TextView Text = (TextView)View;
		if(Mode == 2)
		{
			String Value = Text.getText().toString();
			// wrap() turns a primitive field type into its wrapper, since only the wrapper has a
			// static valueOf(String); for an int field, "42" becomes Integer.valueOf("42").
			Class Type = (Binding.Parser != null && Binding.Parser != Object.class ? Binding.Parser : MethodType.methodType(Binding.EntityField.getType()).wrap().returnType());
			// String is handled apart because it has no valueOf(String). Any other type without
			// one throws NoSuchMethodException, and text that will not parse, such as "" for an
			// int, throws from inside valueOf.
			Object FieldValue = (Type == String.class ? Value : Type.getMethod("valueOf", String.class).invoke(null, Value));
			
			if(Binding.setterMethod != null) Binding.setterMethod.invoke(Entity, FieldValue);
			else
			{
				// Needed to write a private field when there is no setter.
				Binding.EntityField.setAccessible(true);
				Binding.EntityField.set(Entity, FieldValue);
			}
		}
		else
		{
			Object FieldValue;
			if(Binding.getterMethod != null) FieldValue = Binding.getterMethod.invoke(Entity);
			else
			{
				Binding.EntityField.setAccessible(true);
				FieldValue = Binding.EntityField.get(Entity);
			}
			// A null value shows as empty text rather than "null".
			Text.setText(FieldValue == null ? "" : String.valueOf(FieldValue));
		}
	}
}
