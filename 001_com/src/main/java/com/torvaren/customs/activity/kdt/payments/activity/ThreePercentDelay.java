/*
 * Computes a charge for every 3050 payment on the declaration's wares, split across refinancing
 * rate periods between the declaration date and a payment date taken from the request. For each
 * such payment and each rate row, one 3052 payment with its own day count and amount is appended
 * to the ware, and running totals are kept. Two summary rows carrying those totals then go into
 * calculationDetalis.
 */
package com.torvaren.customs.activity.kdt.payments.activity;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.type.PredictableType;

/**
 * Просрочка 3%
 */
public class ThreePercentDelay implements Activity, PaymentConstants {
	
	@Override
	public void process(Context ctx, ActionMapping mapping,	HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		// The value must be in dd.MM.yyyy form; a missing or malformed value makes parse throw
		// before anything is changed.
		String paymentDateString = param.getParameterValue("paymentDate");
		Date paymentDate = new SimpleDateFormat("dd.MM.yyyy").parse(paymentDateString);
		Form form = (Form)ctx.getSessionObject("_form");
		Instance declaration = form.getInstance();
		Date dtDeclarationDate = (Date) Util.get(declaration,"dateC");
		Collection<Instance> wares = Util.getCollection(declaration, "wares");
		BigDecimal commonPaymentSum3052 = BigDecimal.ZERO; //Сумма пени
		BigDecimal commonPaymentSum3050 = BigDecimal.ZERO; //Сумма платежей
		Instance refinancingRateForSearch = ctx.getTypeFactory().getType("RefinancingRateClassifier").newInstance();
		Util.set(refinancingRateForSearch,paymentDate,"onDate");
		Util.set(refinancingRateForSearch,new Date(dtDeclarationDate.getTime()+86400000L),"offDate");
		PredictableType ct = (PredictableType) refinancingRateForSearch.getType();
		Collection<Instance> refinancingRates = ct.filterByExample("OnOffAsc", refinancingRateForSearch).getInstances();

		for (Instance ware : wares) {
			Collection<Instance> paymentsFromWares = Util.getCollection(ware,"payments");
			Collection<Instance> newPayments = new ArrayList<>();
			Short sortIndex = 1;
			for (Instance payment : paymentsFromWares) {
				String modeCode = (String)Util.get(payment,"mode.code");
				if("3050".equals(modeCode)) {
					Double paymentSumDouble = (Double)Util.get(payment,"paymentSum");
					if (paymentSumDouble == null) {
						continue;
					}
					// added3050 counts each payment's sum once toward the 3050 total, however many
					// rate rows it spans. Because the add sits inside the rate loop, a payment
					// adds nothing when no rate rows were found.
					boolean added3050 = false;
					boolean firstRate = true;
					Util.set(payment,"ВУ","featureCode.code");
					BigDecimal paymentSum = BigDecimal.valueOf(paymentSumDouble);
					for (Instance refinancingRate : refinancingRates) {
						BigDecimal rate = BigDecimal.valueOf((Float)Util.get(refinancingRate, "rate"));
						Date dateStartRate = (Date) Util.get(refinancingRate,"onDate");
						Date dateEndRate = (Date) Util.get(refinancingRate,"offDate");
						Date date1 = null;
						Date date2 = null;
						if (dateStartRate.after(dtDeclarationDate)) {
							date1 = dateStartRate;
						} else {
							date1 = dtDeclarationDate;
						}
						// The first period always starts the day after the declaration date,
						// overriding the choice above.
						if (firstRate) {
							date1 = new Date(dtDeclarationDate.getTime() + 86400000L);
							firstRate = false;
						}
						if (dateEndRate.before(paymentDate)) {
							date2 = dateEndRate;
						} else {
							date2 = paymentDate;
						}
						// The end moves one day forward so that the payment date itself counts.
						// With declaration 01.03, payment 10.03 and one covering rate, date1 is
						// 02.03, date2 is 11.03 and dayCount is 9.
						date2 = new Date(date2.getTime() + 86400000L);
						long difference = date2.getTime() - date1.getTime();
						Long dayCount = difference/86400000L;
						// With a sum of 1000, a rate of 12 and 30 days, the amount is 1000 × 0.12
						// × 30 × 0.25 / 360 = 2.50, rounded half up to two decimals.
						BigDecimal newPaymentSum = paymentSum.multiply(rate).multiply(new BigDecimal("0.01"))
								.multiply(BigDecimal.valueOf(dayCount)).multiply(new BigDecimal("0.25"))
								.divide(new BigDecimal("360"),MathUtil.MATH_CONTEXT).setScale(2, RoundingMode.HALF_UP);
						commonPaymentSum3052 = commonPaymentSum3052.add(newPaymentSum);
						if (!added3050) {
							commonPaymentSum3050 = commonPaymentSum3050.add(paymentSum);
							added3050	= true;
						}

						//Заполняем сведения о платежах
						Instance newPayment = Util.getAttributeType(ware.getType(), "payments").newInstance();
						Util.set(newPayment,(short)0,"groupPayment");
						Util.set(newPayment,(short)1,"specificType");
						Util.set(newPayment,"933","currency.code");
						Util.set(newPayment,"3052","mode.code");
						Util.set(newPayment,paymentSum.doubleValue(),"basis");
						// A quarter of the classifier rate, matching the 0.25 factor above: a rate
						// of 12 is stored as 3.0.
						Util.set(newPayment,rate.divide(BigDecimal.valueOf(4),MathUtil.MATH_CONTEXT).setScale(4,RoundingMode.HALF_UP).doubleValue(),"rate");
						Util.set(newPayment,"%","unit");
						Util.set(newPayment,newPaymentSum.doubleValue(),"paymentSum");
						Util.set(newPayment,"933","PaymentCurrencyCode.code");
						Util.set(newPayment,"ВУ","featureCode.code");
						Util.set(newPayment,dayCount.intValue(),"numberDays");
						//Добавляем в обрабатываемую коллекцию платежей
						Util.set(newPayment,(short)(paymentsFromWares.size()+sortIndex++),"sortIndex");
						newPayments.add(newPayment);
					}
				}
			}
			// New payments are added only here, so the loop above never modifies the collection it
			// is walking.
			paymentsFromWares.addAll(newPayments);
		}

		//Заполняем общие платежи
		Collection<Instance> calculationDetalis = Util.getCollection(declaration,"calculationDetalis");
		int calculationDetalisSize = calculationDetalis.size();
		Instance calculationDetail3050 = Util.getAttributeType(declaration.getType(),"calculationDetalis").newInstance();
		Util.set(calculationDetail3050,"3050","payment.code");
		Util.set(calculationDetail3050,commonPaymentSum3050.doubleValue(),"sum");
		Util.set(calculationDetail3050,BigDecimal.ZERO.doubleValue(),"beforeSum");
		Util.set(calculationDetail3050,commonPaymentSum3050.doubleValue(),"changedSum");
		Util.set(calculationDetail3050,"933","currency.code");
		Util.set(calculationDetail3050,"933","beforeCurrency.code");
		// Both summary rows are appended even when the totals are zero, numbered directly after
		// the existing entries.
		Util.set(calculationDetail3050,(short)(calculationDetalisSize+1),"sortIndex");

		Instance calculationDetail3052 = Util.getAttributeType(declaration.getType(),"calculationDetalis").newInstance();
		Util.set(calculationDetail3052,"3052","payment.code");
		Util.set(calculationDetail3052,commonPaymentSum3052.doubleValue(),"sum");
		Util.set(calculationDetail3052,BigDecimal.ZERO.doubleValue(),"beforeSum");
		Util.set(calculationDetail3052,commonPaymentSum3052.doubleValue(),"changedSum");
		Util.set(calculationDetail3052,"933","currency.code");
		Util.set(calculationDetail3052,"933","beforeCurrency.code");
		Util.set(calculationDetail3052,(short)(calculationDetalisSize+2),"sortIndex");

		calculationDetalis.add(calculationDetail3050);
		calculationDetalis.add(calculationDetail3052);

	}
}
