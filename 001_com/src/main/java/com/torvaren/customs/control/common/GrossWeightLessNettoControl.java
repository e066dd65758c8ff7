/*
 * Walks the "wares" collection and reports each ware whose gross weight is below its net weight. A
 * ware is skipped when either weight is missing. Each error gives the ware's 1-based position, for
 * example gross 9.5 and net 10.0 on the second ware gives "Товар [2]", while equal weights pass.
 * The "<" in the message is written as the HTML entity &lt;.
 */
package com.torvaren.customs.control.common;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class GrossWeightLessNettoControl extends CommonControl{

	public List<ControlError> validate(Map<String,Object> context, Type type, Instance in) {

		List<ControlError> list = new ArrayList<ControlError>();
		
		Collection<Instance> col = (Collection<Instance>) Util.get(in, "wares");
		if (col == null) 
			return list;

		// 1-based ware position, advanced for every ware, including skipped ones, so numbering
		// follows the collection order.
		int i = 1;
		for (Instance ware : col) {
			
			Double netWeight = (Double) Util.get(ware, "netWeight");
			Double grossWeight = (Double) Util.get(ware, "grossWeight");
			

			if (netWeight != null && grossWeight != null) {
				
				if (grossWeight < netWeight) { 
			
					ControlError er = new ControlError();
					er.setMessage(
							"Товар [" + i + "]. Обратите внимание \"Вес брутто (кг) (№ 35)\" &lt; \"Вес нетто (№ 38)\". " + Format.c(grossWeight) + " КГ &lt; " + Format.c(netWeight) + " КГ."
							);
					er.setName("Вес брутто (кг) (№ 35)");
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
		return 2;
	}

}
