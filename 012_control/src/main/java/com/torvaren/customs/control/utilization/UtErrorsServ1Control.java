package com.torvaren.customs.control.utilization;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.control.ChainNameResolver;
import com.torvaren.customs.control.common.CommonControl;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

/**
 *
 * Контроль декларации DTUtilization и её товаров
 * 
 */
public class UtErrorsServ1Control extends CommonControl implements PaymentConstants {

	private static final Logger log = Logger.getLogger(UtErrorsServ1Control.class);
	private Date declarationDate;
	private Date applyRateDate;

	public short getControlType() {
		return 2;
	}

	public short getSeverity() {
		return 1;
	}

	public List<ControlError> validate(Map<String, Object> map, Type type, Instance inst) {
		List<ControlError> res = new ArrayList<ControlError>();
		ChainNameResolver nameResolver = new ChainNameResolver();
		Collection<Instance> wares = null;
		if(Util.instanceOf(inst, "DTUtilization")) {
			declarationDate = (Date) Util.get(inst, "declarationDate");
			applyRateDate = (Date) Util.get(inst, "applyRateDate");
			// Without an explicit rate date, the declaration date is used.
			if(applyRateDate == null) {
				applyRateDate = declarationDate;
			}
			validateDeclarationPart(inst, res, map, type, nameResolver);
			// Label errors from the ware collection with the ware number prefix.
			nameResolver.addSet("wares", "Товар №");
			wares = (Collection<Instance>) Util.get(inst, "wares");
		} else if(Util.instanceOf(inst, "DTUtilizationWare")) {
			Instance decl = (Instance) Util.get(inst, "declaration");
			declarationDate = (Date) Util.get(decl, "declarationDate");
			applyRateDate = (Date) Util.get(decl, "applyRateDate");
			if(applyRateDate == null) {
				applyRateDate = declarationDate;
			}
			// A single ware is wrapped in a list so the same ware checks apply to it.
			wares = new ArrayList<Instance>();
			wares.add(inst);
		}
		validateWarePart(wares, res, map, type, nameResolver);
		// The box B against box 47 check runs only for a whole declaration, since it compares
		// against totals over all its wares.
		if(Util.instanceOf(inst, "DTUtilization")) {
			validateGBG47(res, map, type, nameResolver);
		}
		return res;
	}
	
	private final Map<String, BigDecimal> mapG47 = new HashMap<String, BigDecimal>();
	private final Map<String, BigDecimal> mapB = new HashMap<String, BigDecimal>();

	/**
	 * Reports each payment code whose box B sum differs from the box 47 total.
	 */
	private void validateGBG47(List<ControlError> res, Map<String, Object> map, Type type, ChainNameResolver nameResolver) {
		for(String key : mapB.keySet()){
			// BigDecimal.equals also compares scale, so 10.0 and 10.00 count as different sums
			// here. Codes present in only one of the two maps are never reported.
			if(mapG47.containsKey(key) && !mapB.get(key).equals(mapG47.get(key))) {
				StringBuilder msg = new StringBuilder("Графа В. Сумма платежа ").append(Format.c(Double.valueOf(mapB.get(key).doubleValue()), 0)).append(" для кода ").append(key);
				msg.append(" не совпадает с суммой всех платежей ").append(Format.c(Double.valueOf(mapG47.get(key).doubleValue()), 0));
				msg.append(" из графы 47 по всем товарам.");
				registerError(res, msg.toString(), "calculationDetalis", "dtJava20", null, nameResolver);
			}
		}
	}

}
