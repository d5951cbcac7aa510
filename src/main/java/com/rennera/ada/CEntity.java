/*
 * Adds annotation-driven view binding and field validation to Entity subclasses. Both features
 * read annotations from the declared fields of the runtime class and each superclass up to and
 * including Entity. Each feature builds its list of entries on first use and caches it in a
 * transient field. bind first lets Entity bind, then hands each SDataBinding entry and its view to
 * a newly created DataBinder. validate reads each validated field through its getter or directly,
 * runs a new Validator instance on the value, and stores the failures in validationResult, which
 * getValidationResult and getValidationResultString expose afterwards.
 */
package com.rennera.ada;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.rennera.ada.annotations.CustomValidation;
import com.rennera.ada.annotations.RangeValidation;
import com.rennera.ada.annotations.RegularExpressionValidation;
import com.rennera.ada.annotations.RequiredFieldValidation;
import com.rennera.ada.annotations.SDatabinding;
import com.rennera.ada.annotations.SMaxLengthValidation;
import com.rennera.ada.annotations.SMinLengthValidation;
import com.rennera.ada.annotations.SRequiredFieldValidation;
import com.rennera.ada.exceptions.AdaFrameworkException;
import com.rennera.ada.exceptions.InaccessibleFieldException;
import com.rennera.ada.validators.ValidationResult;
import com.rennera.ada.validators.Validator;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public abstract class CEntity extends Entity
{
	/**
	 * Null until the first bind call fills it through loadDataBindings, then reused by every later
	 * bind; transient keeps it out of Java serialization.
	 */
	private transient List<SDataBinding> dataBinding = null;
	/**
	 * Built once, by the first validate call, with that call's Context, so the messages resolved
	 * then stay fixed even if later calls pass a different Context.
	 */
	private transient List<Validation> validations = null;
	/**
	 * Null until validate runs; each validate call replaces it with a new list.
	 */
	private transient List<ValidationResult> validationResult = null;
	
	/**
	 * Turns every field carrying SDatabinding into one SDataBinding entry and appends it to
	 * dataBinding, which the caller must already have created; a null or empty array adds nothing.
	 */
	private void extractDataBindings(Field[] Fields)
	{
		if(Fields != null && Fields.length > 0)
    	{
    		for (Field FieldElement : Fields) 
    		{
    			SDatabinding Annotation = (SDatabinding)FieldElement.getAnnotation(SDatabinding.class);
    			if(Annotation != null)
    			{	
    				SDataBinding Entry = new SDataBinding();
    				Entry.EntityField = FieldElement;
    				Entry.ViewIdString = Annotation.ViewIdString();
    				Entry.Binder = Annotation.binder();
    				Entry.Parser = Annotation.parser();
    				// Accessors are looked up on the runtime class, not on the class declaring the
    				// field, so a subclass accessor can be the one found.
    				Entry.setterMethod = ReflectionHelper.extractSetterMethod(this.getClass(), FieldElement);
    				Entry.getterMethod = ReflectionHelper.extractGetterMethod(this.getClass(), FieldElement);
    				
    				this.dataBinding.add(Entry);
    			}
    		}
    	}
	}
	
	/**
	 * Creates one Validation entry for each recognised validation annotation on each field, so a
	 * field with two such annotations gets two entries, in the order getAnnotations returns them.
	 */
	private void extractValidations(Context Ctx, Field[] Fields)
	{
		if(Fields != null && Fields.length > 0)
    	{
    		for (Field FieldElement : Fields) 
    		{
    			Annotation[] Annotations = FieldElement.getAnnotations();
    			
    			if(Annotations != null && Annotations.length > 0)
    			{	
    				for (Annotation AnnotationElement : Annotations) 
    				{
    					Validation Entry = null;
    					// Looked up again for every annotation on the field, whether or not that
    					// annotation is a validation one.
    					Method getterMethod = ReflectionHelper.extractGetterMethod(this.getClass(), FieldElement);

    					if(AnnotationElement instanceof RequiredFieldValidation)
    	    			{	
    	    				Entry = new Validation();
    	    				Entry.EntityField = FieldElement;
    	    				Entry.getterMethod = getterMethod;
    	    				Entry.Annotation = AnnotationElement;
    	    				String Message = null;
    	    				// Variants with an integer messageResourceId use it directly; zero, or
    	    				// a null Context, skips the lookup.
    	    				if(Ctx != null && ((RequiredFieldValidation)AnnotationElement).messageResourceId()!= 0) Message = Ctx.getString(((RequiredFieldValidation)AnnotationElement).messageResourceId());
    	    				
    	    				// A missing or blank resource text falls back to the annotation's
    	    				// literal message().
    	    				if(Message == null || Message.trim().equals("")) Message = ((RequiredFieldValidation)AnnotationElement).message();
    	    		
    	    				Entry.message = Message;
    	    				
    	    				Class ValidatorElement = ((RequiredFieldValidation)AnnotationElement).validator();
    	    				Entry.Validator = ValidatorElement;
    	    			}
    	    			else if(AnnotationElement instanceof SRequiredFieldValidation)
    	    			{	
    	    				Entry = new Validation();
    	    				Entry.EntityField = FieldElement;
    	    				Entry.getterMethod = getterMethod;
    	    				Entry.Annotation = AnnotationElement;
    	    				
    	    				String Message = null;
    	    				// The S-prefixed variants name the string resource instead;
    	    				// getIdentifier turns that name into an id of type "string" in the
    	    				// Context's package before getString reads it.
    	    				if(Ctx != null && ((SRequiredFieldValidation)AnnotationElement).messageResourceIdString() != null) Message = Ctx.getString(Ctx.getResources().getIdentifier(((SRequiredFieldValidation)AnnotationElement).messageResourceIdString(), "string", Ctx.getPackageName()));
    	    				
    	    				if(Message == null || Message.trim().equals("")) Message = ((SRequiredFieldValidation)AnnotationElement).message();
    	    		
    	    				Entry.message = Message;
    	    				
    	    				Class ValidatorElement = ((SRequiredFieldValidation)AnnotationElement).validator();
    	    				Entry.Validator = ValidatorElement;
    	    			}
    					else if(AnnotationElement instanceof SMinLengthValidation)
    	    			{	
    	    				Entry = new Validation();
    	    				Entry.EntityField = FieldElement;
    	    				Entry.getterMethod = getterMethod;
    	    				Entry.Annotation = AnnotationElement;
    	    				
    	    				String Message = null;
    	    				if(Ctx != null && ((SMinLengthValidation)AnnotationElement).messageResourceIdString() != null) Message = Ctx.getString(Ctx.getResources().getIdentifier(((SMinLengthValidation)AnnotationElement).messageResourceIdString(), "string", Ctx.getPackageName()));
    	    				
    	    				if(Message == null || Message.trim().equals("")) Message = ((SMinLengthValidation)AnnotationElement).message();
    	    		
    	    				Entry.message = Message;
    	    				
    	    				Class ValidatorElement = ((SMinLengthValidation)AnnotationElement).validator();
    	    				Entry.Validator = ValidatorElement;
    	    			}
    					else if(AnnotationElement instanceof SMaxLengthValidation)
    	    			{	
    						Entry = new Validation();
    	    				Entry.EntityField = FieldElement;
    	    				Entry.getterMethod = getterMethod;
    	    				Entry.Annotation = AnnotationElement;
    	    				
    	    				String Message = null;
    	    				if(Ctx != null && ((SMaxLengthValidation)AnnotationElement).messageResourceIdString() != null) Message = Ctx.getString(Ctx.getResources().getIdentifier(((SMaxLengthValidation)AnnotationElement).messageResourceIdString(), "string", Ctx.getPackageName()));
    	    				
    	    				if(Message == null || Message.trim().equals("")) Message = ((SMaxLengthValidation)AnnotationElement).message();
    	    		
    	    				Entry.message = Message;
    	    				
    	    				Class ValidatorElement = ((SMaxLengthValidation)AnnotationElement).validator();
    	    				Entry.Validator = ValidatorElement;
    	    			}
    					else if(AnnotationElement instanceof RegularExpressionValidation)
    	    			{	
    	    				Entry = new Validation();
    	    				Entry.EntityField = FieldElement;
    	    				Entry.getterMethod = getterMethod;
    	    				Entry.Annotation = AnnotationElement;
    	    				
    	    				String Message = null;
    	    				if(Ctx != null && ((RegularExpressionValidation)AnnotationElement).messageResourceId() != 0) Message = Ctx.getString(((RegularExpressionValidation)AnnotationElement).messageResourceId());
    	    				
    	    				if(Message == null || Message.trim().equals("")) Message = ((RegularExpressionValidation)AnnotationElement).message();
    	    		
    	    				Entry.message = Message;
    	    				
    	    				Class ValidatorElement = ((RegularExpressionValidation)AnnotationElement).validator();
    	    				Entry.Validator = ValidatorElement;    	    				
    	    			}
    					else if(AnnotationElement instanceof RangeValidation)
    	    			{	
    						Entry = new Validation();
    	    				Entry.EntityField = FieldElement;
    	    				Entry.getterMethod = getterMethod;
    	    				Entry.Annotation = AnnotationElement;
    	    				
    	    				String Message = null;
    	    				if(Ctx != null && ((RangeValidation)AnnotationElement).messageResourceId() != 0) Message = Ctx.getString(((RangeValidation)AnnotationElement).messageResourceId());
    	    				
    	    				if(Message == null || Message.trim().equals("")) Message = ((RangeValidation)AnnotationElement).message();
    	    		
    	    				Entry.message = Message;
    	    				
    	    				Class ValidatorElement = ((RangeValidation)AnnotationElement).validator();
    	    				Entry.Validator = ValidatorElement;
						}
    					else if(AnnotationElement instanceof CustomValidation)
    	    			{	
    						Entry = new Validation();
    	    				Entry.EntityField = FieldElement;
    	    				Entry.getterMethod = getterMethod;
    	    				Entry.Annotation = AnnotationElement;
    	    				
    	    				String Message = null;
    	    				if(Ctx != null && ((CustomValidation)AnnotationElement).messageResourceId() != 0) Message = Ctx.getString(((CustomValidation)AnnotationElement).messageResourceId());
    	    				
    	    				if(Message == null || Message.trim().equals("")) Message = ((CustomValidation)AnnotationElement).message();
    	    		
    	    				Entry.message = Message;
    	    				
    	    				Class ValidatorElement = ((CustomValidation)AnnotationElement).validator();
    	    				Entry.Validator = ValidatorElement;
						}
    					
    					// Annotations of any other type leave Entry null and are skipped.
    					if(Entry != null) this.validations.add(Entry);
    				}
    			}
    			
    		}
    	}
	}
	
	/**
	 * Collects bindings from the runtime class upward, so a subclass's fields are listed before
	 * its superclass's fields. Any reflection failure is wrapped in AdaFrameworkException.
	 */
	private void loadDataBindings() throws AdaFrameworkException
	{
		try
		{
			// Assigned before the walk because extractDataBindings appends to this list.
			this.dataBinding = new ArrayList<SDataBinding>();
			
			Class CurrentClass = this.getClass();
			if((Class)this.getClass() != Entity.class) //The class is not Entity itself
	    	{
			
				do
				{
					// Entity and Object end the walk; Entity's fields are handled once, after the
					// loop.
					if(CurrentClass == Entity.class || CurrentClass == Object.class) break;
					
					Field[] Fields = CurrentClass.getDeclaredFields();
					extractDataBindings(Fields);
					
					CurrentClass = CurrentClass.getSuperclass();
				}
				while(CurrentClass != null);
	    	}
			
			// Example: for Sub extends Mid extends CEntity, the loop visits Sub, Mid and CEntity,
			// stops at Entity, and this block then adds Entity's own fields.
			if(CurrentClass != null && CurrentClass == Entity.class)
			{	
				//We have reached the Entity.class level that has not been inspected. We manually inspect the top level Entity.class
				Field[] EntityFields = CurrentClass.getDeclaredFields();
					
				extractDataBindings(EntityFields);
			}

		}
		catch (Exception e)
		{
			throw new AdaFrameworkException(e);
		}
	}
	
	/**
	 * Walks the same hierarchy as loadDataBindings but does not wrap exceptions; they reach the
	 * catch in validate.
	 */
	private void loadValidations(Context Ctx)
	{
		this.validations = new ArrayList<Validation>();
		
		Class CurrentClass = this.getClass();
		if((Class)this.getClass() != Entity.class) //The class is not Entity itself
    	{
		
			do
			{
				if(CurrentClass == Entity.class || CurrentClass == Object.class) break;
				
				Field[] Fields = CurrentClass.getDeclaredFields();
				extractValidations(Ctx, Fields);
				
				CurrentClass = CurrentClass.getSuperclass();
			}
			while(CurrentClass != null);
    	}
		
		if(CurrentClass != null && CurrentClass == Entity.class)
		{	
			//We have reached the Entity.class level that has not been inspected. We manually inspect the top level Entity.class
			Field[] EntityFields = CurrentClass.getDeclaredFields();
				
			extractValidations(Ctx, EntityFields);
		}

	}
	
	//////////////////////////////////////////////Public Methods.
	public void bind (Activity Ctx, int Mode) throws AdaFrameworkException
	{
		// Entity's own bind runs first, even when Ctx is null.
		super.bind(Ctx, Mode);
		
		if(Ctx != null)
		{	
			try
			{
				// Bindings are collected on the first bind call only.
				if(dataBinding == null) loadDataBindings();
				
				// The status change below happens only when at least one binding exists.
				if(dataBinding != null && dataBinding.size()>0)
				{
					for (SDataBinding BindingElement: dataBinding) 
					{
						// The view is found by the resource name held in ViewIdString, resolved as
						// an "id" in the activity's package; the result is passed to the binder
						// even if no view matches.
						View PropertyControlsInterface = Ctx.findViewById(Ctx.getResources().getIdentifier(BindingElement.ViewIdString, "id", Ctx.getPackageName()));
						if(BindingElement.Binder != null)
						{
							// A new binder is created for every binding on every call, so the
							// Binder class needs an accessible no-argument constructor; a failure
							// here is rethrown as AdaFrameworkException.
							Object BinderObject = BindingElement.Binder.newInstance();
							
							// A binder class that is not a DataBinder is skipped without error.
							if(BinderObject instanceof DataBinder)
							{
								DataBinder Binder = (DataBinder)BinderObject;
								Binder.bind(BindingElement, this, PropertyControlsInterface, Mode);
							}
						}
					}
					
					//If the mode is AddMode(2) and the status is still yet undefined (0). We set the status of
					//this entity to ChangeStatus (2).
					if(Mode == 2 && this.getStatus() == 0) this.setStatus(2);
				}
			}
			catch (Exception e)
			{
				throw new AdaFrameworkException(e);
			}	
		}
		
	}
	
	public void bind (View Ctx, int Mode) throws AdaFrameworkException
	{
		// Same steps as the Activity overload, except that the view id is resolved through the
		// given view's Context and searched for under that view.
		super.bind(Ctx, Mode);
		
		if(Ctx != null)
		{	
			try
			{
				if(dataBinding == null) loadDataBindings();
				
				if(dataBinding != null && dataBinding.size()>0)
				{
					for (SDataBinding BindingElement: dataBinding) 
					{
						View PropertyControlsInterface = Ctx.findViewById(Ctx.getContext().getResources().getIdentifier(BindingElement.ViewIdString, "id", Ctx.getContext().getPackageName()));
						if(BindingElement.Binder != null)
						{
							Object BinderObject = BindingElement.Binder.newInstance();
							
							if(BinderObject instanceof DataBinder)
							{
								DataBinder Binder = (DataBinder)BinderObject;
								Binder.bind(BindingElement, this, PropertyControlsInterface, Mode);
							}
						}
					}
					
					//If the mode is AddMode(2) and the status is still yet undefined (0). We set the status of
					//this entity to ChangeStatus (2).
					if(Mode == 2 && this.getStatus() == 0) this.setStatus(2);
				}
			}
			catch (Exception e)
			{
				throw new AdaFrameworkException(e);
			}	
		}
		
	}
	
	public List<ValidationResult> getValidationResult()
	{
		// Null before the first validate call; afterwards it holds only the failures.
		return this.validationResult;
	}
	
	public String getValidationResultString(String LineStart)
	{
		// Messages are joined with no separator; for example, LineStart "- " with failures "A" and
		// "B" gives "- A- B", and a null LineStart gives "AB". The result is empty when there are
		// no results.
		String Message = "";
		if(this.validationResult != null && this.validationResult.size()>0)
		{
			for (ValidationResult ValidationResultElement : this.validationResult) 
			{
				if(LineStart != null) Message += String.format("%s%s", LineStart, ValidationResultElement.getMessage()); else Message += String.format("%s", ValidationResultElement.getMessage());
			}
		}
		
		return Message;
	}

	/*
	 * Validate the entity that extends CEntity. Validate any registered entity field or field property (getter and setter) with on of the annotations (@RequiredFieldValidation, @RangeValidation, @RegularExpressionValidation, etc)
	 * The validation result is stored in the variable ValidationResult of the entity. A null value can be specified for the Resource Ctx. If this is the case, the message stored in the annotation appears
	 * as message.
	 */
	
	public Boolean validate(Context Ctx) throws AdaFrameworkException
	{
		// Stays true unless at least one validator reports a failure.
		Boolean Result = true;
		
		try
		{	
			this.validationResult = new ArrayList<ValidationResult>();
			
			// Validations are loaded on the first call only, with that call's Context.
			if(this.validations == null) loadValidations(Ctx);
			
			if(this.validations != null && this.validations.size()>0)
			{	
				for (Validation ValidationElement: this.validations) 
				{
					Object Value = null;
					
					try
					{
						// A getter found at load time takes priority over reading the field
						// directly.
						if(ValidationElement.getterMethod != null)
						{
							//Invoke the getter method of the field
							Value = ValidationElement.getterMethod.invoke(this, null);
						}
						else
						{
							//Access to the field directly because doesn't have getter method
							
							Value = ValidationElement.EntityField.get(this);
						}
					}
					catch (IllegalAccessException Exception)
					{
						// The InaccessibleFieldException names the getter when one was used, and
						// an empty method name when the field itself was read.
						if(ValidationElement.getterMethod != null) throw new InaccessibleFieldException(this.getClass().getName(), ValidationElement.EntityField.getName(), ValidationElement.getterMethod.getName()); //The getter method exist for this element so it is the responsible.
						throw new InaccessibleFieldException(this.getClass().getName(), ValidationElement.EntityField.getName(), ""); //No data getter method
					}
					
					if(ValidationElement.Validator != null)
					{
						// A new validator is created for each validation on each call, so
						// validators keep no state between calls.
						Object ValidatorObject = ValidationElement.Validator.newInstance();
						
						if(ValidatorObject != null)
						{
							if((ValidatorObject instanceof Validator))
							{
								Validator Validator = (Validator)ValidatorObject;
								// Only a false return adds a result, so the list holds failures
								// only.
								if(Validator.Validate(this, ValidationElement.EntityField, ValidationElement.Annotation, Value) == false) 
								{
									Result = false;
									
									ValidationResult NewValidationResult = new ValidationResult();
									NewValidationResult.IsOK(Result);
									NewValidationResult.setMessage(ValidationElement.message);
									NewValidationResult.setField(ValidationElement.EntityField);
									
									// Inserting at index 0 stores failures in reverse order; if
									// field a fails and then field b fails, the list reads b, a.
									this.validationResult.add(0, NewValidationResult);
								}
							}
							else ExceptionsHelper.manageException(new AdaFrameworkException(String.format("The validator %s does not extend of Validator.class", ValidationElement.Validator.getName())));
						}
					}
				}
			}
		}
	    catch(Exception e)
	    {
	    	// Every exception from loading, value access or validation ends here, including the
	    	// InaccessibleFieldException thrown above. Result is returned as it stood when the
	    	// exception occurred.
	    	ExceptionsHelper.manageException(e);
	    }
	    
	    return Result;	
	}
}
