/*
 * Warns when the declaration date falls before today, comparing whole days only. It is a warning
 * with control type 1 and severity 3, unlike the other controls here.
 */
package com.torvaren.customs.control.common;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Дата оформления декларации не должна быть раньше текущей даты
 * (сравниваются только даты (с точностью до дней))
 * 
 */
public class CurrentDateControl extends CommonControl {
	private static final Logger log = Logger.getLogger(CurrentDateControl.class);

    public List<ControlError> validate(Map<String, Object> ctx, Type info, Instance instance) {
    	List<ControlError> list = new ArrayList<ControlError>();
		Date dd = (Date) Util.get(instance, "declarationDate");
		Date current = Util.getCurrentDate();
		try {
			// Formatting to day-month-year and parsing back drops the time of day, so current
			// becomes midnight today. If parsing fails, current keeps its time and the comparison
			// then includes hours.
			SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
			current = format.parse(format.format(current));
		} catch (ParseException e) {
			log.warn(e.getMessage(), e);
		}
		// Any declaration date earlier than midnight today is flagged. A date from this morning is
		// not flagged, but one from yesterday is.
		if (dd != null && dd.getTime() < current.getTime()) {
			ControlError er = new ControlError();
			er.setMessage("Обратите внимание. Текущая дата не равна дате представления декларации в таможенный орган. "+Format.c(current)+" &gt; "+Format.c(dd)+".");
			er.setName("Дата оформления ГТД");
			er.setSeverity(getSeverity());
			er.setControlType(getControlType());
			er.setParent(null);
			list.add(er);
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
