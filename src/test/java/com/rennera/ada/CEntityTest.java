/*
 * Binds the annotated fields of a CEntity subclass to EditText views in both directions and runs
 * its required-field validation. Each field's SDatabinding names a view id, which the test gives
 * its EditText through getIdentifier, so both sides resolve the same id. bind's second argument
 * selects the direction: 1 copies fields to views and 2 copies views back to fields.
 */
package com.rennera.ada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.rennera.ada.annotations.RequiredFieldValidation;
import com.rennera.ada.annotations.SDatabinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CEntityTest {

	public static class Person extends CEntity {
		@SDatabinding(ViewIdString = "accessibility_custom_action_0")
		@RequiredFieldValidation(message = "The name is required")
		public String name;

		@SDatabinding(ViewIdString = "accessibility_custom_action_1")
		public int age;
	}

	@Test
	public void bindsFieldsToViewsBothWaysAndReportsFailedValidation() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout layout = new LinearLayout(activity);
		EditText nameView = new EditText(activity);
		EditText ageView = new EditText(activity);
		// getIdentifier turns each name into the id that the matching field's annotation looks up.
		nameView.setId(activity.getResources().getIdentifier("accessibility_custom_action_0", "id", activity.getPackageName()));
		ageView.setId(activity.getResources().getIdentifier("accessibility_custom_action_1", "id", activity.getPackageName()));
		layout.addView(nameView);
		layout.addView(ageView);
		activity.setContentView(layout);

		Person person = new Person();
		person.name = "Ana";
		person.age = 30;
		// Copies fields into views, writing the int 30 as the text "30".
		person.bind(activity, 1);
		assertEquals("Ana", nameView.getText().toString());
		assertEquals("30", ageView.getText().toString());

		nameView.setText(" ");
		ageView.setText("41");
		// Copies the views back into the fields, parsing "41" into age. getStatus then reports 2.
		person.bind(activity, 2);
		assertEquals(" ", person.name);
		assertEquals(41, person.age);
		assertEquals(2, person.getStatus());

		// A name of only a space fails @RequiredFieldValidation, and the message comes from the
		// annotation.
		assertFalse(person.validate(activity));
		assertEquals("The name is required", person.getValidationResultString(null));
	}
}
