/*
 * Reports unfilled simple fields, walking component attributes recursively. A non-component,
 * non-instance, non-multiple attribute with a null value is reported only when it has a non-empty
 * "description" annotation. Components are descended into, with a dotted path as the error parent:
 * component "b" inside top-level component "a" yields parent "a.b". Instance and multiple
 * attributes are not checked.
 */
package com.torvaren.customs.control.common;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.attribute.ComponentAttribute;

public class RequiredControl extends CommonControl{

	public List<ControlError> validate(Map<String,Object> context, Type type, Instance in) {

		List<ControlError> list = new ArrayList<ControlError>();
		
		Attribute[] attrs = type.getAttributes();
		
		// A null parent marks top-level attributes.
		validate(type, in, attrs, list, null);
		
		return list;
	}

	private void validate(Type type, Instance in, Attribute[] attrs, List<ControlError> list, String name) {

		for (int i = 0; i < attrs.length; i++) {
			
			if (attrs[i] == null || !type.isAvailable(attrs[i])) 
				continue;
			
			try {
				if (!attrs[i].isComponent() && !attrs[i].isInstance() && !attrs[i].isMultiple()) {
					
					Object val = attrs[i].getValue(in).get();
					
					if (val == null) {
						
						String[] desc = attrs[i].getAnnotation("description");
						
						if (desc != null && desc.length != 0) {
							ControlError er = new ControlError();
							er.setMessage("Обратите внимание поле не заполнено.");
							er.setName(Util.getSimpleDescription(attrs[i]));
							er.setSeverity((short) 3);
							er.setControlType((short) 1);
				    		er.setParent(name);
				    		
				    		list.add(er);
						}
					}
				} else {
					
					if (attrs[i].isComponent()) {
						ComponentAttribute ca = ((ComponentAttribute)attrs[i]);
						
						// The same type and instance are passed down, so the availability check
						// and the value lookup for nested attributes go through them.
						validate(type,in,ca.getAttributes(), list, name == null ? ca.getName() : name+"."+ca.getName());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
	}

	@Override
	public short getControlType() {
		return 1;
	}

	@Override
	public short getSeverity() {
		return 3;
	}

}
