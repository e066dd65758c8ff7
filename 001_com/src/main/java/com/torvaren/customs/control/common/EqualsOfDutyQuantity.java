/*
 * Checks each ware whose due and additional units of measure have the same short name, ignoring
 * case, and reports when the quantity in the additional unit differs from the waybill quantity. A
 * ware where either quantity cannot be read gets a shorter message without figures. Wares whose
 * unit names are missing or differ are not checked.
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

/**
 * Контроль товаров: если основная и дополнительная единицы измерения совпадают,
 * количество в дополнительной ед. изм. (№ 41) должно совпадать с количеством по ТТН.
 */

public class EqualsOfDutyQuantity extends CommonControl {

	public List<ControlError> validate(Map<String, Object> ctx, Type info, Instance instance) {
		List<ControlError> list = new ArrayList<ControlError>();
		Collection<Instance> col =(Collection<Instance>) Util.get(instance, "wares");
		if(col != null){	
		// i is raised before any check, so wares are numbered from 1 in the messages.
		int i=0;
			for (Instance ware : col) {
				String sh1 = (String) Util.get(ware, "unitDue.short");
				String sh2 = (String) Util.get(ware, "unitAdd.short");
				i++;
						if (null!=sh1 && null!=sh2 && sh1.equalsIgnoreCase(sh2)) {
							// values to compare
							Double unitAmount = null;
							// Any exception while reading the value, such as a failed cast, is
							// swallowed and leaves the value null. It then falls into the branch
							// for a missing quantity below.
							try{
								unitAmount =  (Double) Util.get(ware, "unitAmount"); 
							}catch(Exception e){
							}											
							Double dueQuantity = null;
							try{
								dueQuantity =  (Double) Util.get(ware, "dueQuantity"); 
							}catch(Exception e){
							}
							if(dueQuantity!=null && unitAmount!=null){								
								// Exact Double equality: 10.0 against 10.0 passes, while 10.0
								// against 10.5 is reported with both values and their unit names.
								if (!dueQuantity.equals(unitAmount)) {									
									ControlError er = new ControlError();
									er.setMessage("Обратите внимание в Товаре [" + i + "] количество в Дополнительной ед. изм. "+"<>"+" количеству по ТТН. "+ dueQuantity+ " "+ sh1 +"<>"+ unitAmount+" "+ sh2);
									er.setName("Дополнительная единица измерения (№ 41), К-во тов. по ТТН");
									// Severity and control type are set directly to 2 here instead
									// of through getSeverity and getControlType, which also return
									// 2.
									er.setSeverity((short) 2);
									er.setControlType((short) 2);
									er.setParent(null);
									list.add(er);
								}
							}else{
								// Reached when either quantity is null, so the message gives no
								// figures.
								ControlError er = new ControlError();
								er.setMessage("Обратите внимание в Товаре [" + i + "] количество в Дополнительной ед. изм. "+"<>"+" количеству по ТТН.");
								er.setName("Дополнительная единица измерения (№ 41), К-во тов. по ТТН");
								er.setSeverity((short) 2);
								er.setControlType((short) 2);
								er.setParent(null);
								list.add(er);
							}
						}
			}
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
