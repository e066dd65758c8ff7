/*
 * For each ware whose "unitDue.short" is "КГ" in any letter case, requires the due quantity to
 * equal the net weight, and adds one error per failing ware. Wares with other units are not
 * checked but still advance the position counter.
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

public class QuantityAndNetWeightControl extends CommonControl{

	public List<ControlError> validate(Map<String,Object> context,Type type, Instance in) {

		List<ControlError> list = new ArrayList<ControlError>();
		
		Collection<Instance> col = (Collection<Instance>) Util.get(in, "wares");
		if (col == null) 
			return list;

		int i = 1;
		for (Instance ware : col) {
			
			String name = (String) Util.get(ware, "unitDue.short");
			
			if (name != null && name.equalsIgnoreCase("КГ")) {
				
				Double dueQuantity = (Double) Util.get(ware, "dueQuantity");
				Double netWeight = (Double) Util.get(ware, "netWeight");
	
				// A missing value also fails. Double.equals is exact, so 10.0 and 10.000001 are
				// reported; a null value appears as "null" in the message.
				if (dueQuantity == null || netWeight == null || !dueQuantity.equals(netWeight)) {
				
				
					ControlError er = new ControlError();
					er.setMessage(
							"Товар [" + i + "]. Указанное количество товара в КГ не равно весу в Графе 38. " + dueQuantity + " КГ <> " + netWeight + " КГ."
							);
					er.setName("К-во тов. по ТТН");
					er.setSeverity(getSeverity());
					er.setControlType(getControlType());
		    		er.setParent(null);
		    		
		    		list.add(er);
				}
			
			}

			i++;
		}
		
		return list;
	}

	public short getControlType() {
		return 2;
	}

	public short getSeverity() {
		// Severity 1 here, unlike 2 in the weight and regime checks.
		return 1;
	}

}
