/*
 * Shared base for payment calculators of a customs declaration. Subclasses create payment
 * instances and register them through addPayment, which tags each one with the subnomenclature,
 * feature, group and specific type. The registered list then backs the indexed forms that update
 * passes parameters to. Helper methods derive the charge base quantity for a ware from its unit
 * fields (defineAmount), convert a rate into the declaration currency (defineSum), pick the
 * payment mode code from the payment type (setModeCode, getModeCode), look up dated classifier
 * records and sum processing costs from attached documents. The customer payments object pay
 * supplies the exchange rates, the ware and the feature codes that these helpers share.
 */
package com.torvaren.customs.activity.cargo.payments.determinats;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.Message;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Feature;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.tag.Form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.configurator.Instance;
import org.configurator.TypeFactory;
import org.configurator.collection.PageableCollection;
import org.configurator.collection.PageableIterator;
import org.configurator.type.PredictableType;

public abstract class AbstractPayment implements Payment {

	/**
	 * Mode code for type 4 payments when no subnomenclature is set; setModeCode and getModeCode
	 * both use it, so they agree.
	 */
	private static final String TAX_DEF_CODE = "5010";

	/**
	 * Payments registered by this calculator, in insertion order; the position in this list is the
	 * index that getPaymentForm and update use.
	 */
	private List<Instance> payments = new ArrayList<Instance>();
	/**
	 * Stays null until the first addWarning call, so getWarnings returns null rather than an empty
	 * list when nothing was reported.
	 */
	private List<String> warn = null;
	private Instance sub = null;
	private TypeFactory fac = null;

	protected CustomerPayments pay = null;

	private Instance pt = null;

	private String payCode = null;

	private Boolean epi = false;


	/**
	 * Pair of base quantities: amount as taken from the ware and resultAmount as used for the
	 * charge; in defineAmount they differ only in the code 251 branch, where resultAmount is
	 * amount divided by 0.75.
	 */
	static class Amount {
		double amount = 0.0;
		double resultAmount = 0.0;

		Amount(double am, double res){
			amount = am;
			resultAmount = res;
		}
		public double getAmount() {
			return amount;
		}
		public void setAmount(double amount) {
			this.amount = amount;
		}
		public double getResultAmount() {
			return resultAmount;
		}
		public void setResultAmount(double resultAmount) {
			this.resultAmount = resultAmount;
		}

	}

	public AbstractPayment(TypeFactory fac, CustomerPayments pay, Instance sub, Instance pt) {
		this.fac = fac;

		this.sub = sub;

		this.pay = pay;
		this.pt = pt;
	}

	public TypeFactory getTypeFactory() {
		return this.fac;
	}

	public List<Instance> getPayments() {
		return this.payments;
	}

	public CustomerPayments getCustomerPayment() {
		return pay;
	}

	public void addPayment(Instance in) {
		addPayment(in, getSpecificType());
	}

	public void addSimplePayment(Instance in) {
		this.payments.add(in);
	}

	/**
	 * Unlike addSimplePayment, this tags the instance with sub, with the feature when getFeature
	 * returns one, and with the group payment and the given specific type, so sub and the feature
	 * must be set before registering.
	 */
	public void addPayment(Instance in, short spType) {
		this.payments.add(in);
		Util.set(in, this.sub, "sub");
		Feature f = getFeature();
		if(f != null) {
			Util.set(in, f.getFeature(), "feature");
		}
		Util.set(in, new Short(getGroupPayment()), "groupPayment");
		Util.set(in, new Short(spType), "specificType");
	}

	public Form getPaymentForm() {
		return getPaymentForm(0);
	}

	/**
	 * Form names join getPrefix and the index, e.g. prefix duties1 and index 0 give duties1_0; an
	 * index past the end of the list yields null.
	 */
	public Form getPaymentForm(int index) {
		if(this.payments.size() > index) {
			return new Form(this.payments.get(index).getType(), this.payments.get(index), new StringBuilder().append(getPrefix()).append("_").append(index).toString());
		}
		return null;
	}


	public Instance getSubNomenclature() {
		return this.sub;
	}

	public List<String> getWarnings() {
		return this.warn;
	}

	public void setSubNomenclature(Instance in) {
		this.sub = in;
	}

	public Instance getPaymentType() {
		return this.pt;
	}

	public void setPaymentType(Instance pt) {
		this.pt = pt;
	}

	public void addWarning(String warning) {
		if(this.warn == null) {
			this.warn = new ArrayList<String>();
		}
		this.warn.add(warning);
	}

	/**
	 * Every index below the list size has a form, so each registered payment receives the
	 * parameters.
	 */
	public void update(Parameters param) {
		List<Instance> list = getPayments();
		for(int i = 0; i < list.size(); i++) {
			getPaymentForm(i).update(param);
		}
	}

	protected Instance getInstance(TypeFactory fac, String name, String code, Instance dec) {
		// The lookup date is applyRateDate when present, else declarationDate.
		Date globalDate = (Date)Util.get(dec, "applyRateDate");
		if(globalDate == null) {
			globalDate = (Date)Util.get(dec, "declarationDate");
		}

		PredictableType type = (PredictableType)fac.getType(name);
		// Only the first matching record is needed, so the filtered collection is paged one record
		// at a time and the first iterator element is returned.
		type.setPageSize(1);

		Instance in = type.newInstance();
		Util.set(in, code, "code");
		Util.set(in, globalDate, "onDate");
		Util.set(in, globalDate, "offDate");
		// Filters by the example's code, onDate and offDate through the OnOff filter.
		PageableCollection<Instance> col =  ((PageableCollection)type.filterByExample("OnOff", in).getInstances());

		PageableIterator<Instance> ins = 	col.iterator();
		return ins.next();
	}
	/**
	 *
	 * 35 граф
	 */
	protected Amount defineAmount(Instance dec, Instance ware, Instance unit, CommonPayment common, Boolean epi) {
		// Stores the flag in the epi field, then delegates to the four-argument overload.
		this.epi = epi;
		return defineAmount(dec, ware, unit, common);
	}

	/**
	 *возвращается сумма в двух экземплярах в двух граф1 31 - количество *или единицы измерения
 	 * amount  считается от того что пришло
	 * resultAmount  в зависимости от пробега преференций может быть пересчитан
	 */
	protected Amount defineAmount(Instance dec, Instance ware, Instance unit, CommonPayment common) {

		/**
		 * 1. Граф 31 по кодам.
		 */

		String code = (String)Util.get(unit, "code");
		// Sources are tried in a fixed order and the first positive value wins: main unit by short
		// name, additional unit by code, due unit, net weight for codes 166 and 168, excise unit,
		// then power for code 251; a null or non-positive value falls through to the next source.
		String sh = (String)Util.get(unit, "short");

		String wareUnitShort = (String)Util.get(ware, "unit.short");

		if(sh.equalsIgnoreCase(wareUnitShort)) {
			Double d	= (Double)Util.get(ware, "quantity");

			if(d != null && d > 0 && "КГ".equalsIgnoreCase(wareUnitShort)) {
				// Kilogram quantities are rounded half up to 2 places from 0.1 upward and to 4
				// places below, e.g. 0.456 gives 0.46 and 0.05678 gives 0.0568; building from the
				// string keeps the decimal as printed.
				BigDecimal bd = d >= 0.1 ? new BigDecimal(d+"").setScale(2, BigDecimal.ROUND_HALF_UP) : new BigDecimal(d+"").setScale(4, BigDecimal.ROUND_HALF_UP);
				return new Amount(bd.doubleValue(), bd.doubleValue());
			} else if (d != null && d > 0) {
				return new Amount(d, d);
			}
		}



		String wareUnitCode = (String)Util.get(ware, "unitAdd.code");
		if(code.equals(wareUnitCode)) {

			Double d = (Double)Util.get(ware, "unitAmount");
			if(d != null && d > 0 && "166".equalsIgnoreCase(wareUnitCode)) {
				// Same 2 or 4 place rounding as the kilogram branch, applied only when the
				// additional unit code is 166.
				BigDecimal bd = d >= 0.1 ? new BigDecimal(d+"").setScale(2, BigDecimal.ROUND_HALF_UP) : new BigDecimal(d+"").setScale(4, BigDecimal.ROUND_HALF_UP);
				return new Amount(bd.doubleValue(), bd.doubleValue());
			} else if(d != null && d > 0) {
				return new Amount(d, d);
			}
		}

		wareUnitShort = (String)Util.get(ware, "unitDue.short");

		if(sh.equalsIgnoreCase(wareUnitShort)) {
			Double d = (Double)Util.get(ware, "dueQuantity");
			if(d != null && d > 0) {
				return new Amount(d, d);
			}
		}

		// Falls back to net weight for code 166, with the same 2 or 4 place rounding.
		if("166".equals(code)) {
			Double d = (Double)Util.get(ware, "netWeight");
			if(d != null && d > 0) {
				BigDecimal bd = d >= 0.1 ? new BigDecimal(d+"").setScale(2, BigDecimal.ROUND_HALF_UP) : new BigDecimal(d+"").setScale(4, BigDecimal.ROUND_HALF_UP);
				return new Amount(bd.doubleValue(), bd.doubleValue());
			}
		}

		if("168".equals(code)) {
			Double d = (Double)Util.get(ware, "netWeight");
			if(d != null && d > 0) {
				// Net weight is divided by 1000 with precision argument 4, then rounded to 2
				// places when the result is at least 0.01, e.g. 1234.5 gives 1.2345 and then 1.23.
				BigDecimal res = MathUtil.divide(new BigDecimal(d), new BigDecimal("1000"), 4);
				if(res.compareTo(new BigDecimal("0.01")) >= 0) {
					res = res.setScale(2, BigDecimal.ROUND_HALF_UP);
				}
				// The value is still returned, but a message says that the unit should be given in
				// field 31.
				if(common != null) common.addMessage(new Message("Товар № " + Util.get(ware, "wareIndex") + ". Для кода вида платежа " +
						getModeCode(dec) + " для основы начисления должна быть указана единица измерения " + code + " ( " + sh + " ) в графе 31.", 0));
				return new Amount(res.doubleValue(), res.doubleValue());
			}
		}


		wareUnitShort = (String)Util.get(ware, "unitExcise.short");
		if(sh.equalsIgnoreCase(wareUnitShort)) {
			Double d	= (Double)Util.get(ware, "exciseQuantity");
			if(d != null && d > 0) {
				return new Amount(d, d);
			}
		}

		// Power based: amount is the raw power from defineAmountHP and resultAmount is that value
		// divided by 0.75, rounded to 2 places from 0.01 up and to 4 places below, e.g. 150 gives
		// 200.00; with no power found, both come out as 0.
		if("251".equalsIgnoreCase(code)) {
			double am = defineAmountHP(ware);
			BigDecimal d = new BigDecimal(am+"");
			d =  MathUtil.divideAsIs(d, new BigDecimal("0.75"));
			 if(d.compareTo(new BigDecimal("0.01")) >= 0) {
				 d = d.setScale(2, BigDecimal.ROUND_HALF_UP);
			 } else {
				 d = d.setScale(4, BigDecimal.ROUND_HALF_UP);
			 }
			 return new Amount(am, d.doubleValue());
		}


		// No source matched: a message is added when common is non-null, and a zero amount is
		// returned.
		if(common != null) common.addMessage(new Message("Товар № " + Util.get(ware, "wareIndex") + ". Для кода вида платежа "  +
				getModeCode(dec) + " для основы начисления должна быть указана единица измерения " + code + " ( " + sh + " ) в графе 31.", 0));
		return new Amount(0, 0);
	}
	// количество мощности (л.с. или кВт) для основы начисления по коду 251
	protected double defineAmountHP(Instance ware) {
		//!код 214 - единица измерения граф 42
//		1. В качестве количества единиц измерения в графе 35 приравнивается значение графы
//		   (без округления): 42 – если в графе 42 указана лошадиная сила и ее код - 214.
		String wareUnitCode = (String)Util.get(ware, "unitDue.code");
		// The checks stop at the first positive value; comparisons of unit short names ignore
		// case.
		if("214".equals(wareUnitCode)) {
			Double d = (Double)Util.get(ware, "unitAmount");
			if(d != null && d > 0) {
				return d;
			}
		}
//		2. В качестве  количества единиц измерения в графе 35  приравнивается значение графы
//		   (без округления): - 31 если в графе 31 указана  кВт
		String wareUnitShort = (String)Util.get(ware, "unit.short");

		if("КВт".equalsIgnoreCase(wareUnitShort)) {
			Double d = (Double)Util.get(ware, "quantity");
			if(d != null && d > 0) {
				return d;
			}
		}
//		3. В качестве  количества единиц измерения в графе 35 приравнивается значение графы (без округления):
//		   40 если в графе 40 указана  кВт
		wareUnitShort = (String)Util.get(ware, "unitExcise.short");
		if("КВт".equalsIgnoreCase(wareUnitShort)) {
			Double d	= (Double)Util.get(ware, "exciseQuantity");
			if(d != null && d > 0) {
	 			return d;
			}
		}
//		4. В качестве  количества единиц измерения в графе 35 приравнивается значение графы (без округления):
//		   44 если в графе 44 указана  кВт
		wareUnitShort = (String)Util.get(ware, "unitDue.short");
		if("КВт".equalsIgnoreCase(wareUnitShort)) {
			Double d = (Double)Util.get(ware, "dueQuantity");
			if(d != null && d > 0) {
				return d;
			}
		}

		// No source gave a positive power.
		return 0.0;
	}

	/**
	 * Converts a rate amount into the sum currency: rate code 978 multiplies by pay.getEur(), 840
	 * by pay.getUsd() and any other code by 1, then rounds half up to the scale CurrencyUtil gives
	 * for sumCurrency; e.g. 2.5 at a rate of 90.1234 gives 225.3085, which becomes 225.31 at scale
	 * 2.
	 */
	protected Double defineSum(BigDecimal res, String rateCurrency, String sumCurrency) {
		Double rate = new Double(1.0d);
		if("978".equals(rateCurrency)) {
			rate = pay.getEur();
		}
		if("840".equals(rateCurrency)) {
			rate = pay.getUsd();
		}
		res = res.multiply(new BigDecimal(rate.toString()));
		res = res.setScale(CurrencyUtil.getCurrencyScale(sumCurrency), BigDecimal.ROUND_HALF_UP);
 		return new Double(res.doubleValue());
	}

	protected void setModeCode(Instance payment) {
		setModeCode(payment, false);
 	}

	protected void setModeCode(Instance payment, boolean isTax) {
		// isTax overrides the type with 4; types other than 1 to 6 and 9 leave mode.code
		// untouched.
		Short type  = (Short)Util.get(getPaymentType(), "paymentType");

		if(isTax) {
			type = 4;
		}

		// The declaration comes from pay's ware, and the sender check runs only when the
		// declaration type has a senderCountry.code attribute.
		Instance dec = (Instance)Util.get(pay.getWare(), "declaration");
		boolean isRus = Util.isAvailable(dec.getType(), "senderCountry.code") && "643".equals(Util.get(dec, "senderCountry.code"));
		String payCodeAll = (String)Util.get(getPaymentType(), "paymentCode");
		String payCodeExcise = getPaymentCode();
//		код вида для таможенных пошлин в случае, когда отправитель российский, всегда 140.
		switch(type) {
			// For types 1, 2 and 3, a sender country code of 643 forces 140, 240 or 340; otherwise
			// type 3 takes this calculator's own payment code instead of the payment type's.
			case 1: if(isRus) {
						Util.set(payment, "140", "mode.code");
					} else {
						Util.set(payment, payCodeAll, "mode.code");
					};
					break;
			case 2:
					if(isRus) {
						Util.set(payment, "240", "mode.code");
					} else {
						Util.set(payment, payCodeAll, "mode.code");
					}
					break;
			case 3:
					if(isRus) {
						Util.set(payment, "340", "mode.code");
					} else {
						Util.set(payment, payCodeExcise, "mode.code");
					};
					break;
			case 4:
					if(getSubNomenclature() != null) {
						Util.set(payment, payCodeAll, "mode.code");
					} else {
						Util.set(payment, TAX_DEF_CODE, "mode.code");
					}
					break;
			case 5:
					Util.set(payment, payCodeAll, "mode.code");
			break;
			case 6:
					Util.set(payment, payCodeAll, "mode.code");
			 break;

			case 9:
					Util.set(payment, payCodeAll, "mode.code");
			break;

		}
	}

	/**
	 * Mirrors the switch in setModeCode but reads the given declaration, treats a missing type as
	 * 4 and returns an empty string for unhandled types; the messages in defineAmount use its
	 * result.
	 */
	protected String getModeCode(Instance dec) {
		Short type  = (Short)Util.get(getPaymentType(), "paymentType");
		if(type == null) {
			type = 4;
		}

		boolean isRus = Util.isAvailable(dec.getType(), "senderCountry.code") && "643".equals(Util.get(dec, "senderCountry.code"));
		String payCodeAll = (String)Util.get(getPaymentType(), "paymentCode");
		String payCodeExcise = getPaymentCode();
		switch(type) {
			case 1: return isRus ? "140" : payCodeAll;
			case 2: return isRus ? "240" : payCodeAll;
			case 3: return isRus ? "340" : payCodeExcise;
			case 4: return getSubNomenclature() != null ? payCodeAll : TAX_DEF_CODE;
			case 5: return payCodeAll;
			case 6: return payCodeAll;
			case 9: return payCodeAll;
			default:
					return "";
		}
	}

	public void setSpecificType(short type) {

	}

	public String getPaymentCode() {
		return payCode;
	}

	public void setPaymentCode(String payCode) {
		this.payCode = payCode;
	}

	/**
	 * Affects only the payments registered so far; payments added later keep their own feature
	 * code.
	 */
	public void setFeatureAlpha(String code) {
		for (Instance p : payments) {
			Util.set(p, code, "featureCode.code");
		}
	}

	// перераспределение кодов особенностей и признаков льготы между исходными и новой пошлиной
	protected void setSpAndExemption4021(Instance duty, Instance duty2, Instance dutyNew) {
		// With a second duty, codes move only when it holds УН and the first holds УМ: duty2
		// becomes УР, duty becomes УН and the new duty becomes УМ, and only the new one is not
		// exempt.
		if(duty2 != null) {
			if(Util.isEquals(duty2, "featureCode.code", "УН") && Util.isEquals(duty, "featureCode.code", "УМ")) {
				Util.set(duty2, "УР", "featureCode.code");
				Util.set(duty, "УН", "featureCode.code");
				Util.set(dutyNew, "УМ", "featureCode.code");
				Util.set(duty2, true, "exemption");
				Util.set(duty, true, "exemption");
				Util.set(dutyNew, false, "exemption");
			}
		} else{

			// Without a second duty, a first duty holding УН or УР ends as УР and the new duty as
			// УН, both exempt; ИУ moves to the new duty, which is then not exempt; any other code
			// changes nothing.
			if(Util.isEquals(duty, "featureCode.code", "УН")) {
				Util.set(duty, "УР", "featureCode.code");
				Util.set(dutyNew, "УН", "featureCode.code");
				Util.set(duty, true, "exemption");
				Util.set(dutyNew, true, "exemption");
			} else if(Util.isEquals(duty, "featureCode.code", "УР")) {
				Util.set(duty, "УР", "featureCode.code");
				Util.set(dutyNew, "УН", "featureCode.code");
				Util.set(duty, true, "exemption");
				Util.set(dutyNew, true, "exemption");
			} else if(Util.isEquals(duty, "featureCode.code", "ИУ")) {
				Util.set(duty, "УР", "featureCode.code");
				Util.set(dutyNew, "ИУ", "featureCode.code");
				Util.set(duty, true, "exemption");
				Util.set(dutyNew, false, "exemption");
			}
		}
	}

	protected Double getProcessingGoodsCost(Instance ware) {
		Double g44sum = new Double(0);
		// DTWare instances keep their documents under DTPresentedDocument, other ware types under
		// documents.
		String docSetName = Util.instanceOf(ware, "DTWare") ? "DTPresentedDocument" : "documents";
		// A ware kind without such documents has no processing cost.
		Collection<Instance> docs = Util.isAvailable(ware.getType(), docSetName) ? (Collection<Instance>) Util.get(ware,docSetName) : null;
		if(docs != null) {
			for (Instance doc : docs) {
				//только из документов с кодом 10014
				if (Util.isEquals(doc, "PrDocumentModeCode.code", "10014") && !Util.isEmptyOrNull(doc, "processingGoodsCost")) {
					// Sums processingGoodsCost over documents whose mode code is 10014 and skips
					// empty values; with no such document the result is 0.
					g44sum = g44sum + (Double)Util.get(doc, "processingGoodsCost");
				}
			}
		}
		return g44sum;
   }
}
