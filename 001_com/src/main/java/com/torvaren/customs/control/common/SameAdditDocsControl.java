/*
 * Collects the "reg.code" of every document on the first ware, then checks each later ware's
 * documents against that set. For each later ware it reports at most one error, at the first
 * document whose code is not in the set. For example, with first-ware codes {A, B}, a second ware
 * with {A, C} is reported and a third with {B} passes.
 */
package com.torvaren.customs.control.common;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.configurator.Instance;
import org.configurator.Type;

public class SameAdditDocsControl extends CommonControl{

	public List<ControlError> validate(Map<String,Object> context, Type type, Instance in) {

		List<ControlError> list = new ArrayList<ControlError>();
		
		Collection<Instance> col = (Collection<Instance>) Util.get(in, "wares");
		
		Set<String> set = new HashSet<String>();
		
		// Stays true only while the first ware is processed.
		boolean isAdd = true;
		if (col != null) {
			int i = 1;
			for (Instance ware : col) {
				
				Collection<Instance> docs = (Collection<Instance>) Util.get(ware, "documents");
				
				for (Instance d : docs) {
					
					String code = (String) Util.get(d, "reg.code");
					
					
					// A null code on the first ware is not stored, so a later ware's null code
					// never matches and is reported.
					if (isAdd) {
						
						if (code != null) {
							set.add(code);
						}
						
						// Если товар первый - добавим и не проверяем
						continue;
					}
					
					// Если код документы в таком товаре есть - можно не проверять
					if (set.contains(code)) continue;
					
					ControlError er = new ControlError();
					er.setMessage(
							"Товар [" + i + "]. Обратите внимание не все документы объявленные в Гр.44 (Товар [1]) есть в Товаре [" + i + "]"
							);
					er.setName("Доп. док. (№ 4)");
					er.setSeverity(getSeverity());
					er.setControlType(getControlType());
		    		er.setParent(null);
		    		
		    		
		    		list.add(er);
		    		
		    		// One error per ware is enough, so the rest of that ware's documents are
		    		// skipped.
		    		break;
				}
				
				isAdd = false;
				i++;
			}
		}
		
		
		return list;
	}

	public short getControlType() {
		return 0;
	}

	public short getSeverity() {
		return 2;
	}

}
