/*
 * Scans the wares for the first one whose "addDoc" collection is non-empty. If one is found, it
 * adds exactly one error naming that ware's position; otherwise it returns an empty list. A
 * missing or empty "addDoc" counts as no documents.
 */
package com.torvaren.customs.control.common;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class PreviousRegimeDocControl extends CommonControl{

	public List<ControlError> validate(Map<String,Object> context, Type type, Instance in) {

		List<ControlError> list = new ArrayList<ControlError>();
		
		Collection<Instance> col = (Collection<Instance>) Util.get(in, "wares");
		if (col == null) 
			return list;

		boolean isErr = false;
		int i = 1;
		for (Instance ware : col) {
			Collection c = (Collection) Util.get(ware, "addDoc");
			if (c != null && c.size() > 0) {
				isErr = true;
				// The break comes before i++, so i stays at the matching ware's position: if the
				// first two wares have no documents and the third has some, i is 3.
				break;
			}
			i++;
		}
		
		if (isErr) {
			ControlError er = new ControlError();
			er.setMessage(
					"Товар[" + i + "]. Предшествующий режим не должен быть равен \"00\", т.к. указан предшествующий документ в Графе 40."
					);
			er.setName(" Предшествующий документ (№ 40)");
			er.setSeverity(getSeverity());
			er.setControlType(getControlType());
    		er.setParent(null);
    		
    		list.add(er);
		}

		return list;
	}

	@Override
	public short getControlType() {
		return 2;
	}

	@Override
	public short getSeverity() {
		return 2;
	}

}
