/*
 * Reports each column B payment whose payment-order date is later than the declaration date,
 * citing the payment code in the message. Nothing is reported when either date is missing or when
 * there are no payments.
 */
package com.torvaren.customs.control.common;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Дата платежного поручения (№ B)
 */
public class CommissionDateControl extends CommonControl {

	public List<ControlError> validate(Map<String, Object> ctx, Type info, Instance instance) {
		List<ControlError> list = new ArrayList<ControlError>();
		Collection<Instance> col = (Collection<Instance>) Util.get(instance, "calculationDetalis");
		if (col != null) {
			Date dd = (Date) Util.get(instance, "declarationDate");
			for (Instance cd : col) {
				Date tmp = (Date) Util.get(cd, "docDate");
				String code = (String) Util.get(cd, "payment.code");
				if (tmp != null && dd != null) {
					// The full millisecond times are compared, so a later hour on the same day
					// also counts as later.
					if (tmp.getTime() > dd.getTime()) {
						ControlError er = new ControlError();
						er.setMessage("Дата платежного поручения больше даты оформления ГТД " + Format.c(tmp) + " > " + Format.c(dd) + ".<br>Код платежа = " + code);
						er.setName("Дата платежного поручения (№ B)");
						er.setSeverity(getSeverity());
						er.setControlType(getControlType());
						er.setParent(null);
						list.add(er);
					}
				}
			}
		} else {
			return list;
		}
		return list;
	}

	public short getControlType() {
		return 2;
	}

	public short getSeverity() {
		return 1;
	}

}
