package com.torvaren.customs.convert.activity;

import com.torvaren.customs.condition.activity.SetDefaultCurrency;
import com.torvaren.customs.condition.activity.SetSettings;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;

public class ConvertKindToKind implements Activity {

	/**
	 * kdt reads ctx, request and user. They start null, so they must be assigned before kdt runs.
	 */
	private Context ctx = null;
	private HttpServletRequest request = null;
	private Form user = null;

	// перенос данных исходного документа в КДТ
	private void kdt(Instance to, Instance from, String idxList, String iidDocs, String convertGB) throws Exception {
		// Defaults and settings are applied first. The copies below run afterwards, so their
		// values take precedence on any field both touch.
		defaultSet(to);
		SetSettings.set(ctx.getTypeFactory(), user.getInstance(), request);
		
		// These ids select which source payment lines get payment orders. They are compared
		// against Instance.id() below.
		List<String> selectedDocs = parseRangeSigned(iidDocs);
		Set<Long> set = collectLong(selectedDocs);
		// The declaration date is read here because the default currency depends on it.
		Date declarationDate = (Date)Util.get(to, "declarationDate");
		if (Util.isEmptyOrNull(to, "CustCostCurrencyCode.alpha3")) {
			// если не определена валюта в таможенной стоимости, установим значение по умолчанию
			SetDefaultCurrency.set(to, declarationDate);
		}
		Util.set(to, Util.get(from, "fillerIdentityCardCountry.code"), "fillerIdentityCardCountry.code");
		Util.set(to, Util.get(from, "fillerIdentityCardCountry.alpha2"), "fillerIdentityCardCountry.alpha2");
		Util.set(to, Util.get(from, "fillerIdentityCardCountry.short"), "fillerIdentityCardCountry.short");
		Util.set(to, Util.get(from, "filler.dateOfGrantOff"), "filler.dateOfGrantOff");	
		
		Util.set(to, Util.get(from, "declarantRegistrationNumber"), "declarantRegistrationNumber");
		Util.set(to, Util.get(from, "declarantUeoCountry.alpha2"), "declarantUeoCountry.alpha2");
		Util.set(to, Util.get(from, "declarantUeoCountry.short"), "declarantUeoCountry.short");
		Util.set(to, Util.get(from, "declarantUeoCountry.code"), "declarantUeoCountry.code");
		
		Util.set(to, Util.get(from, "contractorIndicator"), "contractorIndicator");
		Util.set(to, Util.get(from, "senderContractorIndicator"), "senderContractorIndicator");
		
		Collection<Instance> waresAmount = (Collection<Instance>) Util.get(from, "wares");
		// The count covers every source ware, not only the selected ones, and is stored as a
		// short.
		if (waresAmount != null) {Util.set(to, (short)waresAmount.size(), "goodsQuantity");}

		Collection<Instance> fromDtWareLoc = (Collection<Instance>) Util.get(from, "DTWareLocation");
		Collection<Instance> toDtWareLoc = (Collection<Instance>)Util.get(to, "DTWareLocation");
		// The target location list must exist even when the source has none, since its iterator is
		// taken before the source is checked. When the source has locations, the target must hold
		// at least as many.
		Iterator<Instance> itWareLoc= toDtWareLoc.iterator();
		if(fromDtWareLoc != null && fromDtWareLoc.size() > 0) {
			for(final Instance fromWareLoc : fromDtWareLoc) {
				Instance toWareLoc = itWareLoc.next();
				Util.set(toWareLoc, Util.get(fromWareLoc, "country.alpha2"), "country.alpha2");
				Util.set(toWareLoc, Util.get(fromWareLoc, "country.short"), "country.short");
				Util.set(toWareLoc, Util.get(fromWareLoc, "country.code"), "country.code");
				Util.set(toWareLoc, Util.get(fromWareLoc, "region"), "region");
				Util.set(toWareLoc, Util.get(fromWareLoc, "city"), "city");
				Util.set(toWareLoc, Util.get(fromWareLoc, "streetHouse"), "streetHouse");
				Util.set(toWareLoc, Util.get(fromWareLoc, "house"), "house");
				Util.set(toWareLoc, Util.get(fromWareLoc, "room"), "room");
			}
		}
		
		Util.set(to, Util.get(from, "senderRegNumberForeignUEO"), "senderRegNumberForeignUEO");
		Util.set(to, Util.get(from, "senderUnifiedCountry.code"), "senderUnifiedCountry.code");
		Util.set(to, Util.get(from, "senderUnifiedCountry.alpha2"), "senderUnifiedCountry.alpha2");
		Util.set(to, Util.get(from, "senderUnifiedCountry.short"), "senderUnifiedCountry.short");
		
		Util.set(to, Util.get(from, "recipientRegNumberForeignUEO"), "recipientRegNumberForeignUEO");
		Util.set(to, Util.get(from, "recipientUnifiedCountry.code"), "recipientUnifiedCountry.code");
		Util.set(to, Util.get(from, "recipientUnifiedCountry.alpha2"), "recipientUnifiedCountry.alpha2");
		Util.set(to, Util.get(from, "recipientUnifiedCountry.short"), "recipientUnifiedCountry.short");
		
		// переносим данные о таможенных платежах
		if (set.size() > 0 || "1".equals(convertGB)) {
			Collection<Instance> cdFrom = (Collection<Instance>) Util.get(from, "calculationDetalis");
			Collection<Instance> cdTo = (Collection<Instance>) Util.get(to, "calculationDetalis");
			List<String> codeSet = new LinkedList<String>();
			// New target lines are numbered from 1 in order of first appearance of each code,
			// whatever lines cdTo already holds.
			Short sortIndex = 1;
			for (Instance inFrom : cdFrom) {
				String code = (String)Util.get(inFrom, "payment.code");
				// Lines with a null or empty payment code are skipped entirely, payment orders
				// included.
				if (code != null && !code.equals("")) {
					Instance inTo = null;
					// Source lines that share a payment code fold into the single target line
					// created for the first of them. Their sums add into both sum and beforeSum.
					if (codeSet.contains(code)) {
						// платеж с таким кодом уже переносился, значит найдем его среди кд к пр
						Iterator<Instance> it = cdTo.iterator();
						while (it.hasNext()) {
							inTo = it.next();
							if (code.equals(Util.get(inTo, "payment.code"))) break;	
						}
						// A null sum on either side counts as 0 in the merge.
						Double sum = Util.get(inTo, "sum") == null ? 0 : (Double)Util.get(inTo, "sum");
						Double beforeSum = Util.get(inTo, "beforeSum") == null ? 0 : (Double)Util.get(inTo, "beforeSum");
						Double val = Util.get(inFrom, "sum") == null ? 0 : (Double)Util.get(inFrom, "sum");
						// Both addends go through Double.toString so BigDecimal sees the short
						// decimal text rather than the exact binary value of the double. Example:
						// 10.10 + 5.255 gives 15.355, which HALF_UP at scale 2 rounds to 15.36.
						// Built straight from the double, 5.255 would expand just below the half
						// and could round down.
						BigDecimal resSum = new BigDecimal(sum.toString()).add(new BigDecimal(val.toString())).setScale(2, RoundingMode.HALF_UP);
						BigDecimal resBeforeSum = new BigDecimal(beforeSum.toString()).add(new BigDecimal(val.toString())).setScale(2, RoundingMode.HALF_UP);
						Util.set(inTo, resSum.doubleValue(), "sum");
						Util.set(inTo, resBeforeSum.doubleValue(), "beforeSum");
					} else {
						codeSet.add(code);
						PredictableType pt = (PredictableType)Util.getAttributeType(to.getType(), "calculationDetalis");
						inTo = pt.newInstance();
						Util.set(inTo, code, "payment.code");
						// A fresh line starts with sum and beforeSum equal and with both
						// currencies the same, and changedSum is 0.
						Util.set(inTo, Util.get(inFrom, "sum"), "sum");
						Util.set(inTo, Util.get(inFrom, "sum"), "beforeSum");
						Util.set(inTo, Util.get(inFrom, "currency.code"), "beforeCurrency.code");
						Util.set(inTo, Util.get(inFrom, "currency.code"), "currency.code");
						Util.set(inTo, new Double(0), "changedSum");
						Util.set(inTo, sortIndex, "sortIndex");
						sortIndex = (short)(sortIndex + 1);
						cdTo.add(inTo);
					}
					// Payment orders are added only for source lines whose id was selected in
					// iidDocs. With only convertGB set, sums are merged but no orders are created.
					if (set.contains(inFrom.id())) {
						PredictableType pt = (PredictableType)Util.getAttributeType(inTo.getType(), "KDTPaymentDocument");
						Instance docPrev = pt.newInstance();

						// платежное поручение с суммой со знаком минус
						Util.set(docPrev, Util.get(inFrom, "numberDoc"), "numberDoc");
						Util.set(docPrev, Util.get(inFrom, "docDate"), "docDate");
						Util.set(docPrev, Util.get(inFrom, "paymentDate"), "paymentDate");
						Util.set(docPrev, Util.get(inFrom, "mode.code"), "mode.code");
						// A missing source sum leaves the reversing order's sum unset instead of
						// failing on the multiplication.
						if (Util.get(inFrom, "sum") != null) {
							Util.set(docPrev, (Double)Util.get(inFrom, "sum")*(-1), "sum");
						}
						Util.set(docPrev, Util.get(inFrom, "unp.code"), "unp.code");
						Util.set(docPrev, Util.get(inFrom, "idNumberFL"), "idNumberFL");
					 
						// платежное поручение с суммой без минуса
						Instance docNew = pt.newInstance();
						// The second order repeats the sum unsigned. It takes no number or
						// document date from the source.
						Util.set(docNew, Util.get(inFrom, "paymentDate"), "paymentDate");
						Util.set(docNew, Util.get(inFrom, "mode.code"), "mode.code");
						Util.set(docNew, Util.get(inFrom, "sum"), "sum");
						Util.set(docNew, Util.get(inFrom, "unp.code"), "unp.code");
						Util.set(docNew, Util.get(inFrom, "idNumberFL"), "idNumberFL");

						Collection<Instance> docs = (Collection<Instance>) Util.get(inTo, "KDTPaymentDocument");
						// Numbering continues after the documents already on the line. With 2
						// existing documents, docPrev gets sortIndex 3 and docNew gets 4.
						Short sortIndex1 = new Short(Short.valueOf(docs.size() + "").shortValue());
						Util.set(docPrev, sortIndex1 = (short)(sortIndex1 + 1), "sortIndex");
						Util.set(docNew, sortIndex1 = (short)(sortIndex1 + 1), "sortIndex");
						docs.add(docPrev);
						docs.add(docNew);
					}
				}
			}
		}
		
		// обработка товаров
		List<String> selectedWares = parseRange(idxList);
		// The set holds Short values, and Set.contains relies on equals. wareIndex must therefore
		// come back from Util.get as a Short: an Integer or Long with the same number never
		// matches, and the ware is silently skipped.
		Set<Short> waresSet = collect(selectedWares); 
		
		// перенесем данные о начислениях по товарам
		if ("1".equals(convertGB)) {
			Collection<Instance> wares = (Collection<Instance>)Util.get(from, "wares");
			Collection<Instance> waresTo = (Collection<Instance>)Util.get(to, "wares");
			Iterator<Instance> it = waresTo.iterator();
			Collection<Instance> payments, paymentsTo;
			for (Instance w : wares) {
				// Target wares are consumed one per selected source ware, in order. The target
				// list must hold the selected wares first, in the same order, or the pairs shift.
				if (waresSet.contains(Util.get(w, "wareIndex"))) {
					Instance wareTo = it.next();
					payments = (Collection<Instance>)Util.get(w, "payments");
					paymentsTo = (Collection<Instance>)Util.get(wareTo, "payments");
					Iterator<Instance> pIt = payments.iterator();
					Iterator<Instance> pItTo = paymentsTo.iterator();
					// Payments are paired by position, and pairing stops at the shorter list. The
					// source paymentSum becomes the target beforeSum.
					while (pIt.hasNext() && pItTo.hasNext()) {
						Double sum = (Double)Util.get(pIt.next(), "paymentSum");
						Util.set(pItTo.next(), sum, "beforeSum");
					}
				}
			}
		}
		
		// перенесем дату курсов валют
		if (Util.get(from, "regNumA") != null && ((String)Util.get(from, "regNumA")).indexOf("/") > 0) {
			String res = (String)Util.get(from, "regNumA");
			// Only the part after the first slash is kept. A slash at position 0 does not qualify,
			// because the check requires indexOf > 0.
			res = res.substring(res.indexOf("/")+1);
			// The date is taken only when the next slash sits exactly six characters in, as in
			// A/ddMMyy/B. The six characters between the slashes are parsed.
			if (res.indexOf("/") == 6) {
				res = res.substring(0, 6);
				try {
					// SimpleDateFormat is lenient by default, so out-of-range day or month values
					// roll over instead of failing. A parse failure leaves applyRateDate as it
					// was.
					SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy");
					Util.set(to, sdf.parse(res), "applyRateDate");
				} catch (Exception e) {}
			}
		}
		
		// установим для списка отсрочек/разрешений
		if (Util.instanceOf(from, "DTDeclaration")) {
			Collection<Instance> dpFrom = (Collection<Instance>)Util.get(from, "DTDelayPayments");
			List<String> dpCodeSet = new LinkedList<String>();
			if (dpFrom != null) {
				for (Instance dp : dpFrom) {
					String code = (String)Util.get(dp, "PaymentMode.code");
					// Codes are de-duplicated and sorted as strings, then joined with commas and
					// no spaces. Example: 20, 10, 20 gives "10,20". A null source collection
					// leaves the field unchanged.
					if (code != null && !code.equals("") && !dpCodeSet.contains(code)) {
						dpCodeSet.add(code);
					}
				}
				Collections.sort(dpCodeSet);
				Util.set(to, StringUtils.join(dpCodeSet, ','), "DelayPaymentsList");
			}
		}
		
		// данные о переработке товаров
		if (Util.instanceOf(from, "DTDeclaration")) {
			Collection<Instance> waresFrom = (Collection<Instance>)Util.get(from, "wares");
			Collection<Instance> waresTo = (Collection<Instance>)Util.get(to, "wares");
			Iterator<Instance> it = waresTo.iterator();
			for (Instance wareFrom : waresFrom) {
				if (waresSet.contains(Util.get(wareFrom, "wareIndex"))) {
					Instance wareTo = it.next();
					Collection<Instance> dtwgiFrom = (Collection<Instance>)Util.get(wareFrom, "DTWareGroupInformation");
					Collection<Instance> dtwgiTo = (Collection<Instance>)Util.get(wareTo, "DTWareGroupInformation");
					Iterator<Instance> giFrom = dtwgiFrom.iterator();
					Iterator<Instance> giTo = dtwgiTo.iterator();
					// Group information is paired by position. Extra entries on either side are
					// ignored.
					while (giFrom.hasNext() && giTo.hasNext()) {
						Instance 
							ifrom = giFrom.next(), 
							ito = giTo.next();
						String[] fieldsNames = {
								"DTRateOutputWare",
								"DTSubstitute",
								"DTProcessingWaste",
								"DTProcessingHeels",
								"DTWareIdMethod",
								"processingCode",
								"processingWareQuantity",
								"MeasureUnitQualifierCode",
								"DTWareIdMethod",
								"DTProcessingOperations",
								"DTProcessingWareDescription",
								"DTProcessingOperations",
								"DTProcessingOrg"
						};
						List<String> fieldsNamesList = Arrays.asList(fieldsNames);
						for (String fieldName : fieldsNamesList) {
							setSamefields(ifrom, ito, fieldName);
						}
					}
					
					//описание товара
					convertDescription(wareFrom, wareTo);
					
					Util.set(wareTo, Util.get(wareFrom, "prcPlName"), "prcPlName" );
					Util.set(wareTo, Util.get(wareFrom, "prcPlCode"), "prcPlCode" );
					Util.set(wareTo, Util.get(wareFrom, "prcPlPostalCode"), "prcPlPostalCode" );
					Util.set(wareTo, Util.get(wareFrom, "prcPlRegion"), "prcPlRegion" );
					Util.set(wareTo, Util.get(wareFrom, "prcPlCity"), "prcPlCity" );
					Util.set(wareTo, Util.get(wareFrom, "prcPlStreetHouse"), "prcPlStreetHouse" );
					Util.set(wareTo, Util.get(wareFrom, "prcPlHouse"), "prcPlHouse" );
					Util.set(wareTo, Util.get(wareFrom, "prcPlRoom"), "prcPlRoom" );
					Util.set(wareTo, Util.get(wareFrom, "prcPlRoomNumber"), "prcPlRoomNumber" );
					Util.set(wareTo, Util.get(wareFrom, "processingPlace"), "processingPlace" );
					
					Util.set(wareTo, Util.get(wareFrom, "rBCargoKind"), "rBCargoKind" );
					Util.set(wareTo, Util.get(wareFrom, "ProcessingPlCountry.code"), "ProcessingPlCountry.code" );
					Util.set(wareTo, Util.get(wareFrom, "ProcessingPlCountry.short"), "ProcessingPlCountry.short" );
					Util.set(wareTo, Util.get(wareFrom, "ProcessingPlCountry.alpha2"), "ProcessingPlCountry.alpha2" );
					
					Util.set(wareTo, Util.get(wareFrom, "MeasureUnitQualifierCode.code"), "MeasureUnitQualifierCode.code" );
					Util.set(wareTo, Util.get(wareFrom, "MeasureUnitQualifierCode.short"), "MeasureUnitQualifierCode.short" );
					Util.set(wareTo, Util.get(wareFrom, "processingCode.code"), "processingCode.code" );
					
					Util.set(wareTo, Util.get(wareFrom, "processingWareQuantity"), "processingWareQuantity" );
					Util.set(wareTo, Util.get(wareFrom, "processingDocDate"), "processingDocDate" );
					Util.set(wareTo, Util.get(wareFrom, "processingDocNumber"), "processingDocNumber" );
					Util.set(wareTo, Util.get(wareFrom, "processingDocDate"), "processingDocDate" );
					
					//Копируем DTRateOutputWare в KDTRateOutputWare
					Collection<Instance> outputWareFrom=Util.getCollection(wareFrom, "DTRateOutputWare");
					Collection<Instance> outputWareTo=Util.getCollection(wareTo, "DTRateOutputWare");
					if(outputWareFrom!=null&&!outputWareFrom.isEmpty()){
						Short markingIndex=1;
					for(Instance dtOutputWare:outputWareFrom){
						Instance kdtOutputWare= ctx.getTypeFactory().getType("KDTRateOutputWare").newInstance();
						Util.set(kdtOutputWare,Util.get(dtOutputWare, "outputRate"),"outputRate");
						Util.set(kdtOutputWare,markingIndex++,"sortIndex");
						outputWareTo.add(kdtOutputWare);
					}
					}
					//Копируем DTSubstitute в KDTSubstitute
					Collection<Instance> substituteFrom=Util.getCollection(wareFrom, "DTSubstitute");
					Collection<Instance> substituteTo=Util.getCollection(wareTo, "DTSubstitute");


					if(substituteFrom!=null&&!substituteFrom.isEmpty()){
						Short markingListIndex=1;
					for(Instance dtSubstitute:substituteFrom){
						Instance kdtSubstitute=ctx.getTypeFactory().getType("KDTSubstitute").newInstance();
						Util.set(kdtSubstitute,Util.get(dtSubstitute, "Substitute"),"Substitute");
						Util.set(kdtSubstitute,markingListIndex++,"sortIndex");
						substituteTo.add(kdtSubstitute);
					}
				}
					
					//Копируем DTProcessingWaste в KDTProcessingWaste
					Collection<Instance> processingWasteFrom=Util.getCollection(wareFrom, "DTProcessingWaste");
					Collection<Instance> processingWasteTo=Util.getCollection(wareTo, "DTProcessingWaste");
					if(processingWasteFrom!=null&&!processingWasteFrom.isEmpty()){
						Short markingIdDetailsIndex=1;
					for(Instance dtprocessingWaste:processingWasteFrom){
						Instance kdtprocessingWaste=ctx.getTypeFactory().getType("KDTProcessingWaste").newInstance();
						Util.set(kdtprocessingWaste,Util.get(dtprocessingWaste, "nomenclature.code"),"nomenclature.code");
						Util.set(kdtprocessingWaste,Util.get(dtprocessingWaste, "description"),"description");
						Util.set(kdtprocessingWaste,Util.get(dtprocessingWaste, "wareQuantity"),"wareQuantity");
						Util.set(kdtprocessingWaste,Util.get(dtprocessingWaste, "MeasureUnitQualifierCode.code"),"MeasureUnitQualifierCode.code");
						Util.set(kdtprocessingWaste,Util.get(dtprocessingWaste, "MeasureUnitQualifierCode.short"),"MeasureUnitQualifierCode.short");
						Util.set(kdtprocessingWaste,markingIdDetailsIndex++,"sortIndex");
						processingWasteTo.add(kdtprocessingWaste);
					}
						}
					
					//Копируем DTProcessingHeels в KDTProcessingHeels
					Collection<Instance> processingHeelsFrom=Util.getCollection(wareFrom, "DTProcessingHeels");
					Collection<Instance> processingHeelsTo=Util.getCollection(wareTo, "DTProcessingHeels");
					if(processingHeelsFrom!=null&&!processingHeelsFrom.isEmpty()){
						Short markingRangeIndex=1;
						for(Instance dtProcessingHeels:processingHeelsFrom){
							Instance kdtProcessingHeels=ctx.getTypeFactory().getType("KDTProcessingHeels").newInstance();
							Util.set(kdtProcessingHeels,Util.get(dtProcessingHeels, "nomenclature.code"),"nomenclature.code");
							Util.set(kdtProcessingHeels,Util.get(dtProcessingHeels, "description"),"description");
							Util.set(kdtProcessingHeels,Util.get(dtProcessingHeels, "wareQuantity"),"wareQuantity");
							Util.set(kdtProcessingHeels,Util.get(dtProcessingHeels, "MeasureUnitQualifierCode.code"),"MeasureUnitQualifierCode.code");
							Util.set(kdtProcessingHeels,Util.get(dtProcessingHeels, "MeasureUnitQualifierCode.short"),"MeasureUnitQualifierCode.short");
							Util.set(kdtProcessingHeels,markingRangeIndex++,"sortIndex");
							processingHeelsTo.add(kdtProcessingHeels);
						}
					}
					
					//Копируем DTProcessingOrg в KDTProcessingOrg
					Collection<Instance> processingOrgFrom=Util.getCollection(wareFrom, "DTProcessingOrg");
					Collection<Instance> processingOrgTo=Util.getCollection(wareTo, "DTProcessingOrg");
					if(processingOrgFrom!=null&&!processingOrgFrom.isEmpty()){
					Short markingIndex=1;
					for(Instance dtProcessingOrg:processingOrgFrom){
					Instance kdtProcessingOrg=ctx.getTypeFactory().getType("KDTProcessingOrg").newInstance();
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "processingOrg.name"),"processingOrg.name");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "processingOrg.code"),"processingOrg.code");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "processingOrg.postalCode"),"processingOrg.postalCode");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "processingOrg.region"),"processingOrg.region");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "processingOrg.city"),"processingOrg.city");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "processingOrg.streetHouse"),"processingOrg.streetHouse");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "processingOrg.house"),"processingOrg.house");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "processingOrg.room"),"processingOrg.room");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "ProcessingOrgCountryCode.code"),"ProcessingOrgCountryCode.code");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "ProcessingOrgCountryCode.alpha2"),"ProcessingOrgCountryCode.alpha2");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "ProcessingOrgCountryCode.short"),"ProcessingOrgCountryCode.short");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "processingOrgIdCard.number"),"processingOrgIdCard.number");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "processingOrgIdCard.numberRB"),"processingOrgIdCard.numberRB");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "processingOrgIdCard.dateOfGrant"),"processingOrgIdCard.dateOfGrant");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "processingOrgIdCard.FIO"),"processingOrgIdCard.FIO");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "PrcOrgLanguage.alpha2"),"PrcOrgLanguage.alpha2");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "PrcOrgIdCardCode.code"),"PrcOrgIdCardCode.code");
					Util.set(kdtProcessingOrg,markingIndex++,"sortIndex");
					processingOrgTo.add(kdtProcessingOrg);
					}
					}
					
					//Копируем DTProcessingOperations в KDTProcessingOperations
					Collection<Instance> processingOperationsFrom=Util.getCollection(wareFrom, "DTProcessingOperations");
					Collection<Instance> processingOperationsTo=Util.getCollection(wareTo, "DTProcessingOperations");
					if(processingOperationsFrom!=null&&!processingOperationsFrom.isEmpty()){
					Short markingIdDetailsIndex=1;
					for(Instance dtprocessingOperations:processingOperationsFrom){
					Instance kdtprocessingOperations=ctx.getTypeFactory().getType("KDTProcessingOperations").newInstance();
					Util.set(kdtprocessingOperations,Util.get(dtprocessingOperations, "name"),"name");
					Util.set(kdtprocessingOperations,Util.get(dtprocessingOperations, "description"),"description");
					Util.set(kdtprocessingOperations,markingIdDetailsIndex++,"sortIndex");
					processingOperationsTo.add(kdtprocessingOperations);
					}
					
					}
					
					//Копируем DTWareIdMethod в KDTWareIdMethod
					Collection<Instance> wareIdMethodFrom=Util.getCollection(wareFrom, "DTWareIdMethod");
					Collection<Instance> wareIdMethodTo=Util.getCollection(wareTo, "DTWareIdMethod");
					if(wareIdMethodFrom!=null&&!wareIdMethodFrom.isEmpty()){
						Short markingIdDetailsFromRangeFirstIndex=1;
					for(Instance dtWareIdMethod:wareIdMethodFrom){
					Instance kdtWareIdMethod=ctx.getTypeFactory().getType("KDTWareIdMethod").newInstance();
					Util.set(kdtWareIdMethod,Util.get(dtWareIdMethod, "idMethodType"),"idMethodType");
					Util.set(kdtWareIdMethod,markingIdDetailsFromRangeFirstIndex++,"sortIndex");
					wareIdMethodTo.add(kdtWareIdMethod);
					}
					}
					
					//Копируем DTProcessingWareDescription в KDTProcessingWareDescription
					Collection<Instance> processingWareDescriptionFrom=Util.getCollection(wareFrom, "DTProcessingWareDescription");
					Collection<Instance> processingWareDescriptionTo=Util.getCollection(wareTo, "DTProcessingWareDescription");
					if(processingWareDescriptionFrom!=null&&!processingWareDescriptionFrom.isEmpty()){
					Short markingIndex=1;
					for(Instance dtProcessingWareDescription:processingWareDescriptionFrom){
					Instance kdtProcessingWareDescription=ctx.getTypeFactory().getType("KDTProcessingWareDescription").newInstance();
					Util.set(kdtProcessingWareDescription,Util.get(dtProcessingWareDescription, "description"),"description");
					Util.set(kdtProcessingWareDescription,markingIndex++,"sortIndex");
					processingWareDescriptionTo.add(kdtProcessingWareDescription);
					}
					} 
				}
			}
		}
		
		// маркировка товаров
		if (Util.instanceOf(from, "DTDeclaration")) {
			Collection<Instance> waresFrom = (Collection<Instance>)Util.get(from, "wares");
			Collection<Instance> waresTo = (Collection<Instance>)Util.get(to, "wares");
			Iterator<Instance> it = waresTo.iterator();
			for (Instance wareFrom : waresFrom) {
				if (waresSet.contains(Util.get(wareFrom, "wareIndex"))) {
					Instance wareTo = it.next();
					Collection<Instance> dtwgiFrom = (Collection<Instance>)Util.get(wareFrom, "DTWareGroupInformation");
					Collection<Instance> dtwgiTo = (Collection<Instance>)Util.get(wareTo, "DTWareGroupInformation");
					Iterator<Instance> giFrom = dtwgiFrom.iterator();
					Iterator<Instance> giTo = dtwgiTo.iterator();
					while (giFrom.hasNext() && giTo.hasNext()) {
						Instance 
							ifrom = giFrom.next(), 
							ito = giTo.next();
						String[] fieldsNames = {
								"woodSortiment",
								"woodKind",
								"productSortName",
								"allowanceLengthQuantity",
								"allowanceLengthUnit.short",
								"allowanceLengthUnit.code",
								"allowanceWidthQuantity",
								"allowanceWidthUnit.short",
								"allowanceWidthUnit.code",
								"allowanceHeightQuantity",
								"allowanceHeightUnit.short",
								"allowanceHeightUnit.code",
								"deviationLengthQuantity",
								"deviationLengthUnit.short",
								"deviationLengthUnit.code",
								"deviationWidthQuantity",
								"deviationWidthUnit.short",
								"deviationWidthUnit.code",
								"deviationHeightQuantity",
								"deviationHeightUnit.short",
								"deviationHeightUnit.code",
								"diameterMinRangeQuantity",
								"diameterMinRangeUnit.short",
								"diameterMinRangeUnit.code",
								"diameterMaxRangeQuantity",
								"diameterMaxRangeUnit.short",
								"diameterMaxRangeUnit.code",
								"contractVolumeQuantity",
								"contractVolumeUnit.short",
								"contractVolumeUnit.code",
								"factVolumeQuantity",
								"factVolumeUnit.short",
								"factVolumeUnit.code",
						};
						List<String> fieldsNamesList = Arrays.asList(fieldsNames);
						for (String fieldName : fieldsNamesList) {
							setSamefields(ifrom, ito, fieldName);
						}
					}
					
					//Копируем все DTCommonMarking в KDTCommonMarking 
					Collection<Instance> commonMarkingFrom=Util.getCollection(wareFrom, "DTCommonMarking");
					// Unlike the processing collections, marking data goes into KDT-named
					// attributes on the target.
					Collection<Instance> commonMarkingTo=Util.getCollection(wareTo, "KDTCommonMarking");
					if(commonMarkingFrom!=null&&!commonMarkingFrom.isEmpty()){
					Short markingIndex=1; 
					for(Instance dtMarking:commonMarkingFrom){
					    Instance kdtMarking=ctx.getTypeFactory().getType("KDTCommonMarking").newInstance();
					    Util.set(kdtMarking,Util.get(dtMarking, "aggregationCode"),"aggregationCode");
					    // Each marking is filled completely, with lists, ranges and aggregated
					    // codes, before it is added to the target collection at the end of its
					    // iteration.
					    Util.set(kdtMarking,markingIndex++,"sortIndex");
					    
					    //Копируем все DTMarkingList в KDTMarkingList 
					    Collection<Instance> markingListFrom=Util.getCollection(dtMarking, "DTMarkingList");
					    Collection<Instance> markingListTo=Util.getCollection(kdtMarking, "KDTMarkingList");
					    if(markingListFrom!=null&&!markingListFrom.isEmpty()){
					    Short markingListIndex=1;
					    for(Instance dtMarkingList:markingListFrom){
					    // Numbering restarts at 1 for every parent, so sortIndex is unique only
					    // within one list.
					    Instance kdtMarkingList=ctx.getTypeFactory().getType("KDTMarkingList").newInstance();
					    Util.set(kdtMarkingList,Util.get(dtMarkingList, "identificationKindCode"),"identificationKindCode");
					    Util.set(kdtMarkingList,Util.get(dtMarkingList, "identificationNumber"),"identificationNumber");
					    Util.set(kdtMarkingList,markingListIndex++,"sortIndex");
					    
					    //Копируем все DTMarkingIdDetailsFromList в KDTMarkingIdDetailsFromList 
					    Collection<Instance> markingIdDetailsFromListFrom=Util.getCollection(dtMarkingList, "DTMarkingIdDetailsFromList");
					    Collection<Instance> markingIdDetailsFromListTo=Util.getCollection(kdtMarkingList, "KDTMarkingIdDetailsFromList");
					    if(markingIdDetailsFromListFrom!=null&&!markingIdDetailsFromListFrom.isEmpty()){
					    Short markingIdDetailsIndex=1;
					    for(Instance dtMarkingIdDetailsFromList:markingIdDetailsFromListFrom){
					    Instance kdtMarkingIdDetailsFromList=ctx.getTypeFactory().getType("KDTMarkingIdDetailsFromList").newInstance();
					    Util.set(kdtMarkingIdDetailsFromList,Util.get(dtMarkingIdDetailsFromList, "digitalId"),"digitalId");
					    Util.set(kdtMarkingIdDetailsFromList,Util.get(dtMarkingIdDetailsFromList, "blockValue"),"blockValue");
					    Util.set(kdtMarkingIdDetailsFromList,Util.get(dtMarkingIdDetailsFromList, "type"),"type");
					    Util.set(kdtMarkingIdDetailsFromList,markingIdDetailsIndex++,"sortIndex");
					    markingIdDetailsFromListTo.add(kdtMarkingIdDetailsFromList);
					    }
					    }
					    markingListTo.add(kdtMarkingList);
					    }
					    }
					    
					    //Копируем все DTMarkingRange в KDTMarkingRange 
					    Collection<Instance> markingRangeFrom=Util.getCollection(dtMarking, "DTMarkingRange");
					    Collection<Instance> markingRangeTo=Util.getCollection(kdtMarking, "KDTMarkingRange");
					    if(markingRangeFrom!=null&&!markingRangeFrom.isEmpty()){
					    Short markingRangeIndex=1;
					    for(Instance dtMarkingRange:markingRangeFrom){
					    Instance kdtMarkingRange=ctx.getTypeFactory().getType("KDTMarkingRange").newInstance();
					    Util.set(kdtMarkingRange,Util.get(dtMarkingRange, "firstIdentificationKindCode"),"firstIdentificationKindCode");
					    Util.set(kdtMarkingRange,Util.get(dtMarkingRange, "lastIdentificationKindCode"),"lastIdentificationKindCode");
					    Util.set(kdtMarkingRange,Util.get(dtMarkingRange, "firstIdentificationNumber"),"firstIdentificationNumber");
					    Util.set(kdtMarkingRange,Util.get(dtMarkingRange, "lastIdentificationNumber"),"lastIdentificationNumber");
					    Util.set(kdtMarkingRange,markingRangeIndex++,"sortIndex");
					    
					    //Копируем все DTMarkingIdDetailsFromRangeFirst в KDTMarkingIdDetailsFromRangeFirst 
					    Collection<Instance> markingIdDetailsFromRangeFirstFrom=Util.getCollection(dtMarkingRange, "DTMarkingIdDetailsFromRangeFirst");
					    Collection<Instance> markingIdDetailsFromRangeFirstTo=Util.getCollection(kdtMarkingRange, "KDTMarkingIdDetailsFromRangeFirst");
					    if(markingIdDetailsFromRangeFirstFrom!=null&&!markingIdDetailsFromRangeFirstFrom.isEmpty()){
					    Short markingIdDetailsFromRangeFirstIndex=1;
					    for(Instance dtMarkingIdDetailsFromRangeFirst:markingIdDetailsFromRangeFirstFrom){
					    Instance kdtMarkingIdDetailsFromRangeFirst=ctx.getTypeFactory().getType("KDTMarkingIdDetailsFromRangeFirst").newInstance();
					    Util.set(kdtMarkingIdDetailsFromRangeFirst,Util.get(dtMarkingIdDetailsFromRangeFirst, "digitalId"),"digitalId");
					    Util.set(kdtMarkingIdDetailsFromRangeFirst,Util.get(dtMarkingIdDetailsFromRangeFirst, "blockValue"),"blockValue");
					    Util.set(kdtMarkingIdDetailsFromRangeFirst,Util.get(dtMarkingIdDetailsFromRangeFirst, "type"),"type");
					    Util.set(kdtMarkingIdDetailsFromRangeFirst,markingIdDetailsFromRangeFirstIndex++,"sortIndex");
					    markingIdDetailsFromRangeFirstTo.add(kdtMarkingIdDetailsFromRangeFirst);
					    }
					    }
					    
					    //Копируем все DTMarkingIdDetailsFromRangeLast в KDTMarkingIdDetailsFromRangeLast  
					    Collection<Instance> markingIdDetailsFromRangeLastFrom=Util.getCollection(dtMarkingRange, "DTMarkingIdDetailsFromRangeLast");
					    Collection<Instance> markingIdDetailsFromRangeLastTo=Util.getCollection(kdtMarkingRange, "KDTMarkingIdDetailsFromRangeLast");
					    if(markingIdDetailsFromRangeLastFrom!=null&&!markingIdDetailsFromRangeLastFrom.isEmpty()){
					    Short markingIdDetailsFromRangeLastIndex=1;
					    for(Instance dtMarkingIdDetailsFromRangeLast:markingIdDetailsFromRangeLastFrom){
					    Instance kdtMarkingIdDetailsFromRangeLast=ctx.getTypeFactory().getType("KDTMarkingIdDetailsFromRangeLast").newInstance();
					    Util.set(kdtMarkingIdDetailsFromRangeLast,Util.get(dtMarkingIdDetailsFromRangeLast, "digitalId"),"digitalId");
					    Util.set(kdtMarkingIdDetailsFromRangeLast,Util.get(dtMarkingIdDetailsFromRangeLast, "blockValue"),"blockValue");
					    Util.set(kdtMarkingIdDetailsFromRangeLast,Util.get(dtMarkingIdDetailsFromRangeLast, "type"),"type");
					    Util.set(kdtMarkingIdDetailsFromRangeLast,markingIdDetailsFromRangeLastIndex++,"sortIndex");
					    markingIdDetailsFromRangeLastTo.add(kdtMarkingIdDetailsFromRangeLast);
					    }
					    }
					    markingRangeTo.add(kdtMarkingRange);
					    }	
					    }
					    
					    //Копируем все DTCustomsAggregatedCode в KDTCustomsAggregatedCode
					    Collection<Instance> customsAggregatedCodeFrom=Util.getCollection(dtMarking, "DTCustomsAggregatedCode");
					    Collection<Instance> customsAggregatedCodeTo=Util.getCollection(kdtMarking, "KDTCustomsAggregatedCode");
					    if(customsAggregatedCodeFrom!=null&&!customsAggregatedCodeFrom.isEmpty()){
					    Short customsAggregatedCodeIndex=1;
					    for(Instance dtCustomsAggregatedCode:customsAggregatedCodeFrom){
					    Instance kdtCustomsAggregatedCode=ctx.getTypeFactory().getType("KDTCustomsAggregatedCode").newInstance();
                        Util.set(kdtCustomsAggregatedCode, Util.get(dtCustomsAggregatedCode, "aggregatedCode"), "aggregatedCode");
                        Util.set(kdtCustomsAggregatedCode,customsAggregatedCodeIndex++,"sortIndex");
                        customsAggregatedCodeTo.add(kdtCustomsAggregatedCode);
					    }}
					    commonMarkingTo.add(kdtMarking);
					}
					
				}
			}
		}
		}
		
		// The filler uses the plain contact list types. The other four parties share the branch
		// variants.
		convertContactList(from, to, "filler", "DTContactList", "KDTContactList");
		convertContactList(from, to, "sender", "DTContactListBranch", "KDTContactListBranch");
		convertContactList(from, to, "recipient", "DTContactListBranch", "KDTContactListBranch");
		convertContactList(from, to, "declarant", "DTContactListBranch", "KDTContactListBranch");
		convertContactList(from, to, "payer", "DTContactListBranch", "KDTContactListBranch");
	}
	
	// перенос описания товара: первые 233 символа в описание, остаток частями по 250 символов в доп. описания

	private void convertDescription(Instance wareFrom, Instance wareTo) {
		   
		   // Descriptions of up to 233 characters are copied whole. Longer ones keep the first 233
		   // characters in description, and the rest is split into KDTWareDescription entries in
		   // the target's DTWareDescription. A null description leaves the target untouched.
		   if(Util.get(wareFrom, "description") != null && Util.get(wareFrom, "description").toString().length() <= 233)
		   {
			   Util.set(wareTo, Util.get(wareFrom, "description"), "description");
		   }
		   if(Util.get(wareFrom, "description") != null && Util.get(wareFrom, "description").toString().length() > 233)
		   {  
		   	  Type type = ctx.getTypeFactory().getType("KDTWareDescription");
		   	  Util.set(wareTo, Util.get(wareFrom, "description").toString().substring( 0,233), "description");
		   	  // This collection must be non-null on the long-description path, because the add
		   	  // below runs without a check.
		   	  Collection<Instance> vdtWareDescription = (Collection<Instance>)Util.get(wareTo, "DTWareDescription");
		   	  boolean contain = false;
		   	  int start = 233;
		      // At most three extra entries are made. Pieces 1 and 2 hold 250 characters each. The
		      // third is a full chunk only when more than 983 characters exist (233 + 3*250), so
		      // text past position 983 is not carried by this loop.
		      for(short i = 1; i <= 3; i++)
		      {
		    	  // The test is strict. When exactly 250 characters remain they go through the
		    	  // final-piece branch below, with its duplicate check, rather than as a full
		    	  // chunk. Example for 600 characters: chunk 233..482 gets sortIndex 1, and the
		    	  // remaining 117 characters get sortIndex 2.
		    	  if(Util.get(wareFrom, "description").toString().length() > start + 250)
		    	  {   
		    		  String line = Util.get(wareFrom, "description").toString().substring(start, start + 250);
		    		  Instance in = type.newInstance();
		    		  Util.set(in, line, "description");
		    		  Util.set(in, i, "sortIndex");
		    		  vdtWareDescription.add(in);
		    		  start += 250;
		    	  } 
		    	  else
		    	  {
		    		  String line = Util.get(wareFrom, "description").toString().substring(start);
		    		// Only the last piece is checked for duplicates. If an entry with the same
		    		// text is already in the target collection, including one added earlier in
		    		// this call, the loop stops without adding it.
		    		if(vdtWareDescription != null && !vdtWareDescription.isEmpty())
		    		{
		    		  for(Instance desc : vdtWareDescription)
		    		  {
		    			  if(Util.get(desc, "description").equals(line))
		    			  {
		    				  contain = true;
		    				  break;
		    			  }
		    		  }
		    		  if(contain)
		    		  {																	
		    			  break;
		    		  }
		    		 }
		    		  Instance in = type.newInstance();
		    		  Util.set(in, line, "description");
		    		  Util.set(in, i, "sortIndex");
		    		  vdtWareDescription.add(in);
		    		  break;
		    	  } 
		       }
		      // This runs only on the over-233 path and after the chunks above were added. The
		      // source ware's own DTWareDescription is then set onto the target on top of them.
		      if(Util.getCollection(wareFrom, "DTWareDescription") != null && !Util.getCollection(wareFrom, "DTWareDescription").isEmpty())
		      {
		          Util.set(wareTo, Util.getCollection(wareFrom, "DTWareDescription"), "DTWareDescription");
		      }
		  }
	}
}
