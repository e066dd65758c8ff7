/*
 * Checks that each component value of the instance matches an existing classifier entry. For each
 * available component attribute it copies the value into a fresh instance of the attribute's basis
 * type, runs a query-by-example on that type, and reports an error when the query returns nothing.
 * The name set means only the first available attribute with a given name is checked.
 */
package com.torvaren.customs.control.common;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.attribute.ComponentAttribute;
import org.configurator.collection.PageableCollection;
import org.configurator.type.PredictableType;

public class ExistsControl extends CommonControl{

	public List<ControlError> validate(Map<String,Object> context, Type type, Instance in) {

		List<ControlError> list = new ArrayList<ControlError>();
		
		Attribute[] attrs = type.getAttributes();
		
		Set<String> set = new HashSet<String>();
		
		for (int i = 0; i < attrs.length; i++) {
			
			if (attrs[i] == null || !attrs[i].isComponent()) continue;
			
			if (set.contains(attrs[i].getName())) continue;
			
			if (!type.isAvailable(attrs[i])) continue;
			
			// The value is assumed to be an Instance; this cast is what lets Util.copy and
			// filterByExample work on it.
			Object subObj = in.getValue(attrs[i]).get();
			Instance curr = (Instance) subObj;
			
			// The name is recorded only after the availability check passes, so an unavailable
			// attribute does not block a later available one with the same name.
			set.add(attrs[i].getName());
			
			curr = Util.copy(curr, ((ComponentAttribute)attrs[i]).getBasisType().newInstance());

			
			PredictableType ct = (PredictableType)curr.getType();
			// Only whether any match exists matters, so a small page is enough.
			ct.setPageSize(10);			
			PageableCollection<Instance> col = (PageableCollection) ct.filterByExample(curr).getInstances();
			
			if (col.size() == 0) {
				ControlError er = new ControlError();
				er.setMessage("Обратите внимание такого значения в классификаторе не найдено.");
				er.setName(Util.getSimpleDescription(attrs[i]));
				// These literals repeat getSeverity (3) and getControlType (1).
				er.setSeverity((short) 3);
				er.setControlType((short) 1);
	    		er.setParent(null);
	    		
	    		list.add(er);
			}
			
		}
		
		
		return list;
	}

	public short getControlType() {
		return 1;
	}

	public short getSeverity() {
		return 3;
	}

}
