package com.torvaren.customs.convert.activity;

import com.torvaren.customs.condition.activity.SetDefaultCurrency;
import com.torvaren.customs.condition.activity.SetSettings;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import org.configurator.type.PredictableType;

@SuppressWarnings({ "unchecked", "unused" })
public class ConvertKindToKind implements Activity {

	private Context ctx = null;
	private HttpServletRequest request = null;
	private Form user = null;

	// Builds the target declaration from the source. It copies header fields and only the wares
	// whose wareIndex is listed in idxList. For each copied ware it recomputes customs and
	// statistical cost and copies the nested lists with fresh sortIndex values. It then moves
	// header totals, the duty payment, the rate date and merged payment calculations. Header
	// customCost is shifted by the summed per-ware change in cost.
	private void kts(Instance to, Instance from, String idxList) throws Exception {

		// defaultSet runs before the empty-currency check. A currency it fills in is therefore
		// kept, and SetDefaultCurrency only covers the case where none was set.
		defaultSet(to);

		SetSettings.set(ctx.getTypeFactory(), user.getInstance(), request);

		// заполняем валюту
		java.util.Date declarationDate = (Date) Util.get(to, "DTdeclarationDate");
		if (Util.isEmptyOrNull(to, "CustCostCurrencyCode.alpha3")) {
			SetDefaultCurrency.set(to, declarationDate);
		}

		Util.set(to, Util.get(from, "fillerIdentityCardCountry.code"), "fillerIdentityCardCountry.code");
		Util.set(to, Util.get(from, "fillerIdentityCardCountry.alpha2"), "fillerIdentityCardCountry.alpha2");
		Util.set(to, Util.get(from, "fillerIdentityCardCountry.short"), "fillerIdentityCardCountry.short");
		Util.set(to, Util.get(from, "DTfillerIdentityCardCountry.code"), "DTfillerIdentityCardCountry.code");
		Util.set(to, Util.get(from, "DTfillerIdentityCardCountry.alpha2"), "DTfillerIdentityCardCountry.alpha2");
		Util.set(to, Util.get(from, "DTfillerIdentityCardCountry.short"), "DTfillerIdentityCardCountry.short");
		Util.set(to, Util.get(from, "filler.dateOfGrantOff"), "filler.dateOfGrantOff");

		Util.set(to, Util.get(from, "declarantRegistrationNumber"), "declarantRegistrationNumber");
		Util.set(to, Util.get(from, "declarantUeoCountry.alpha2"), "declarantUeoCountry.alpha2");
		Util.set(to, Util.get(from, "declarantUeoCountry.short"), "declarantUeoCountry.short");
		Util.set(to, Util.get(from, "declarantUeoCountry.code"), "declarantUeoCountry.code");
		Util.set(to, Util.get(from, "contractorIndicator"), "contractorIndicator");
		Util.set(to, Util.get(from, "senderContractorIndicator"), "senderContractorIndicator");
		Util.set(to, Util.get(from, "senderRegNumberForeignUEO"), "senderRegNumberForeignUEO");
		Util.set(to, Util.get(from, "senderUnifiedCountry.code"), "senderUnifiedCountry.code");
		Util.set(to, Util.get(from, "senderUnifiedCountry.alpha2"), "senderUnifiedCountry.alpha2");
		Util.set(to, Util.get(from, "senderUnifiedCountry.short"), "senderUnifiedCountry.short");
		Util.set(to, Util.get(from, "recipientRegNumberForeignUEO"), "recipientRegNumberForeignUEO");
		Util.set(to, Util.get(from, "recipientUnifiedCountry.code"), "recipientUnifiedCountry.code");
		Util.set(to, Util.get(from, "recipientUnifiedCountry.alpha2"), "recipientUnifiedCountry.alpha2");
		Util.set(to, Util.get(from, "recipientUnifiedCountry.short"), "recipientUnifiedCountry.short");
		
		List<String> selectedWares = parseRange(idxList);
		
		Set<Short> set = collect(selectedWares);

		Collection<Instance> wares = (Collection<Instance>) Util.get(from, "wares");

		if (wares != null) {
			// goodsQuantity counts every source ware, selected or not.
			Util.set(to, Short.valueOf((short) wares.size()), "goodsQuantity"); 
		}

		Collection<Instance> waresTo = (Collection<Instance>) Util.get(to, "wares");
		// waresTo must be non-null here; it is read without a null check.
		Iterator<Instance> it = waresTo.iterator();

		BigDecimal delta = BigDecimal.ZERO;

		for (Instance ware : wares) {

			// Membership uses equals on a Set of Short, so wareIndex must come back as a Short for
			// any ware to match.
			if (!set.contains(Util.get(ware, "wareIndex"))) {
				continue;
			}

			// Target wares are taken in order, one per selected source ware. The target list must
			// already hold at least as many wares as are selected, in the same order, or next()
			// throws NoSuchElementException.
			Instance wareTo = it.next();

			if (isFill(ware)) {
				String fieldName = findSameUnit(ware);
				Double quantity = (Double) Util.get(ware, fieldName);
				// This continue also skips the description and every nested copy below, although
				// wareTo has already been taken from the iterator.
				if (quantity == null || new Double(0).equals(quantity)) {
					continue;
				}
				// Cost per ware is assessed cost times rate, scaled by quantity over assessed
				// quantity. Example: cost 100, rate 2.5, quantity 4, assessed quantity 10 gives
				// 250 * 4 / 10 = 100.000000 at scale 6, then 100.00 at a currency scale of 2. A
				// null factor throws NullPointerException on unboxing; a zero assessed quantity
				// makes divide throw ArithmeticException.
				BigDecimal costInBase = new BigDecimal(((Double) Util.get(ware, "corAssessedCost.cost")).doubleValue()
						* ((Double) Util.get(ware, "corCurrencyExchange.currency")).doubleValue());
				BigDecimal res = new BigDecimal(costInBase.doubleValue() * quantity.doubleValue())
						.divide(new BigDecimal(((Double) Util.get(ware, "corAssessedQuantity")).doubleValue()), 6,
								BigDecimal.ROUND_HALF_UP).setScale(
										CurrencyUtil.getDefaultCurrencyScale(from),
										BigDecimal.ROUND_HALF_UP);
				if (Util.get(ware, "customCost") != null) {
					// delta sums new minus old cost over the selected wares, and is added to the
					// header cost after the loop. Example: old 95.5, new 100.00 adds 4.50. The old
					// value goes through a string so BigDecimal keeps its printed decimal form.
					delta = delta.add(res.subtract(new BigDecimal("" + Util.get(ware, "customCost"))));
				}
				Util.set(wareTo, Double.valueOf(res.doubleValue()), "customCost");
				// statisticCost is only set when a non-zero USD rate exists; this also avoids
				// dividing by zero. Example: 100.00 / 3.2 = 31.25 at scale 2.
				if (Util.get(from, "currencyExchangeUSD.currency") != null && !new Double(0).equals(Util.get(from, "currencyExchangeUSD.currency"))) {
					BigDecimal statCost = new BigDecimal(res.doubleValue() / ((Double)Util.get(from, "currencyExchangeUSD.currency")).doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
					Util.set(wareTo, Double.valueOf(statCost.doubleValue()), "statisticCost");
				}
			}

			convertDescription(ware, wareTo);

			Collection<Instance> dtwgiFrom = (Collection<Instance>) Util.get(ware, "DTWareGroupInformation");
			Collection<Instance> dtwgiTo = (Collection<Instance>) Util.get(wareTo, "DTWareGroupInformation");

			Iterator<Instance> giFrom = dtwgiFrom.iterator();
			Iterator<Instance> giTo = dtwgiTo.iterator();

			// Group entries are paired by position. Pairing stops at the shorter list, and extra
			// entries on either side are left as they are.
			while (giFrom.hasNext() && giTo.hasNext()) {
				Instance ifrom = (Instance) giFrom.next();
				Instance ito = (Instance) giTo.next();

				String[] fieldsNames = { "DTRateOutputWare", "DTSubstitute", "DTProcessingWaste", "DTProcessingHeels",
						"DTWareIdMethod", "processingCode", "processingWareQuantity", "MeasureUnitQualifierCode",
						"DTWareIdMethod", "DTProcessingOperations", "DTProcessingWareDescription" };

				List<String> fieldsNamesList = Arrays.asList(fieldsNames);

				for (String fieldName : fieldsNamesList) {

					setSamefields(ifrom, ito, fieldName);

				}
			}
			
			Util.set(wareTo, Util.get(ware, "prcPlName"), "prcPlName");
			Util.set(wareTo, Util.get(ware, "prcPlCode"), "prcPlCode");
			Util.set(wareTo, Util.get(ware, "prcPlPostalCode"), "prcPlPostalCode");
			Util.set(wareTo, Util.get(ware, "prcPlRegion"), "prcPlRegion");
			Util.set(wareTo, Util.get(ware, "prcPlCity"), "prcPlCity");
			Util.set(wareTo, Util.get(ware, "prcPlStreetHouse"), "prcPlStreetHouse");
			Util.set(wareTo, Util.get(ware, "prcPlHouse"), "prcPlHouse");
			Util.set(wareTo, Util.get(ware, "prcPlRoom"), "prcPlRoom");
			Util.set(wareTo, Util.get(ware, "prcPlRoomNumber"), "prcPlRoomNumber");
			Util.set(wareTo, Util.get(ware, "processingPlace"), "processingPlace");

			Util.set(wareTo, Util.get(ware, "rBCargoKind"), "rBCargoKind");
			Util.set(wareTo, Util.get(ware, "ProcessingPlCountry.code"), "ProcessingPlCountry.code");
			Util.set(wareTo, Util.get(ware, "ProcessingPlCountry.short"), "ProcessingPlCountry.short");
			Util.set(wareTo, Util.get(ware, "ProcessingPlCountry.alpha2"), "ProcessingPlCountry.alpha2");
			Util.set(wareTo, Util.get(ware, "MeasureUnitQualifierCode.code"), "MeasureUnitQualifierCode.code");
			Util.set(wareTo, Util.get(ware, "MeasureUnitQualifierCode.short"), "MeasureUnitQualifierCode.short");
			Util.set(wareTo, Util.get(ware, "processingCode.code"), "processingCode.code");
			Util.set(wareTo, Util.get(ware, "processingWareQuantity"), "processingWareQuantity");

			Util.set(wareTo, Util.get(ware, "processingDocDate"), "processingDocDate");
			Util.set(wareTo, Util.get(ware, "processingDocNumber"), "processingDocNumber");
			Util.set(wareTo, Util.get(ware, "processingDocDate"), "processingDocDate");
			Util.set(wareTo, Util.get(ware, "additionalCode.code_tnved_4"), "additionalCode.code_tnved_4");
			Util.set(wareTo, Util.get(ware, "commonMarkingCode"), "commonMarkingCode");
			
			// Each nested list is copied into new K* instances, and sortIndex is renumbered from 1
			// in source order. A null or empty source leaves the target list untouched. When the
			// source has entries, the target collection must be non-null.
			Collection<Instance> outputWareFrom = Util.getCollection(ware, "DTRateOutputWare");
			Collection<Instance> outputWareTo = Util.getCollection(wareTo, "DTRateOutputWare");

			if (outputWareFrom != null && !outputWareFrom.isEmpty()) {
				Short markingIndex = Short.valueOf((short) 1);
				for (Instance dtOutputWare : outputWareFrom) {
					Instance kdtOutputWare = ctx.getTypeFactory().getType("KDTRateOutputWare").newInstance();

					Util.set(kdtOutputWare, Util.get(dtOutputWare, "outputRate"), "outputRate");
					Short idx = markingIndex;
					markingIndex = Short.valueOf((short) (markingIndex.shortValue() + 1));
					Util.set(kdtOutputWare, idx, "sortIndex");
					outputWareTo.add(kdtOutputWare);
				}
			}
			
			// Same pattern: fresh instances, sortIndex counted from 1.
			Collection<Instance> substituteFrom = Util.getCollection(ware, "DTSubstitute");
			Collection<Instance> substituteTo = Util.getCollection(wareTo, "DTSubstitute");

			if (substituteFrom != null && !substituteFrom.isEmpty()) {
				Short markingListIndex = Short.valueOf((short) 1);
				for (Instance dtSubstitute : substituteFrom) {
					Instance kdtSubstitute = ctx.getTypeFactory().getType("KDTSubstitute").newInstance();

					Util.set(kdtSubstitute, Util.get(dtSubstitute, "Substitute"), "Substitute");
					Short idx = markingListIndex;
					markingListIndex = Short.valueOf((short) (markingListIndex.shortValue() + 1));
					Util.set(kdtSubstitute, idx, "sortIndex");
					substituteTo.add(kdtSubstitute);
				}
			}
			
			// Same pattern, copying nomenclature, description, quantity and unit.
			Collection<Instance> processingWasteFrom = Util.getCollection(ware, "DTProcessingWaste");
			Collection<Instance> processingWasteTo = Util.getCollection(wareTo, "DTProcessingWaste");

			if (processingWasteFrom != null && !processingWasteFrom.isEmpty()) {
				Short markingIdDetailsIndex = Short.valueOf((short) 1);
				for (Instance dtprocessingWaste : processingWasteFrom) {

					Instance kdtprocessingWaste = ctx.getTypeFactory().getType("KDTProcessingWaste").newInstance();

					Util.set(kdtprocessingWaste, Util.get(dtprocessingWaste, "nomenclature.code"), "nomenclature.code");
					Util.set(kdtprocessingWaste, Util.get(dtprocessingWaste, "description"), "description");
					Util.set(kdtprocessingWaste, Util.get(dtprocessingWaste, "wareQuantity"), "wareQuantity");
					Util.set(kdtprocessingWaste, Util.get(dtprocessingWaste, "MeasureUnitQualifierCode.code"),
							"MeasureUnitQualifierCode.code");
					Util.set(kdtprocessingWaste, Util.get(dtprocessingWaste, "MeasureUnitQualifierCode.short"),
							"MeasureUnitQualifierCode.short");
					Short idx = markingIdDetailsIndex;
					markingIdDetailsIndex = Short.valueOf((short) (markingIdDetailsIndex.shortValue() + 1));
					Util.set(kdtprocessingWaste, idx, "sortIndex");
					processingWasteTo.add(kdtprocessingWaste);

				}
			}
			
			// Same pattern for processing organisations; sortIndex restarts at 1 for every ware.
			Collection<Instance> processingOrgFrom = Util.getCollection(ware, "DTProcessingOrg");
			Collection<Instance> processingOrgTo = Util.getCollection(wareTo, "DTProcessingOrg");
			if (processingOrgFrom != null && !processingOrgFrom.isEmpty()) {
				Short markingIndex = Short.valueOf((short) 1);
				for (Instance dtProcessingOrg : processingOrgFrom) {
					Instance kdtProcessingOrg = ctx.getTypeFactory().getType("KDTProcessingOrg").newInstance();

					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "processingOrg.name"), "processingOrg.name");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "processingOrg.code"), "processingOrg.code");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "processingOrg.postalCode"),
							"processingOrg.postalCode");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "processingOrg.region"), "processingOrg.region");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "processingOrg.city"), "processingOrg.city");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "processingOrg.streetHouse"),
							"processingOrg.streetHouse");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "processingOrg.house"), "processingOrg.house");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "processingOrg.room"), "processingOrg.room");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "ProcessingOrgCountryCode.code"),
							"ProcessingOrgCountryCode.code");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "ProcessingOrgCountryCode.alpha2"),
							"ProcessingOrgCountryCode.alpha2");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "ProcessingOrgCountryCode.short"),
							"ProcessingOrgCountryCode.short");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "processingOrgIdCard.number"),
							"processingOrgIdCard.number");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "processingOrgIdCard.numberRB"),
							"processingOrgIdCard.numberRB");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "processingOrgIdCard.dateOfGrant"),
							"processingOrgIdCard.dateOfGrant");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "processingOrgIdCard.FIO"),
							"processingOrgIdCard.FIO");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "PrcOrgLanguage.alpha2"),
							"PrcOrgLanguage.alpha2");
					
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "PrcOrgIdCardCode.code"),
							"PrcOrgIdCardCode.code");
					Short idx = markingIndex;
					markingIndex = Short.valueOf((short) (markingIndex.shortValue() + 1));
					Util.set(kdtProcessingOrg, idx, "sortIndex");
					processingOrgTo.add(kdtProcessingOrg);
				}
			}
			
			Collection<Instance> processingOperationsFrom = Util.getCollection(ware, "DTProcessingOperations");
			Collection<Instance> processingOperationsTo = Util.getCollection(wareTo, "DTProcessingOperations");

			if (processingOperationsFrom != null && !processingOperationsFrom.isEmpty()) {
				Short markingIdDetailsIndex = Short.valueOf((short) 1);
				for (Instance dtprocessingOperations : processingOperationsFrom) {
					Instance kdtprocessingOperations = ctx.getTypeFactory().getType("KDTProcessingOperations")
							.newInstance();
					Util.set(kdtprocessingOperations, Util.get(dtprocessingOperations, "name"), "name");
					Util.set(kdtprocessingOperations, Util.get(dtprocessingOperations, "description"), "description");
					Short idx = markingIdDetailsIndex;
					markingIdDetailsIndex = Short.valueOf((short) (markingIdDetailsIndex.shortValue() + 1));
					Util.set(kdtprocessingOperations, idx, "sortIndex");
					processingOperationsTo.add(kdtprocessingOperations);
				}
			}
			
			Collection<Instance> processingHeelsFrom = Util.getCollection(ware, "DTProcessingHeels");
			Collection<Instance> processingHeelsTo = Util.getCollection(wareTo, "DTProcessingHeels");

			if (processingHeelsFrom != null && !processingHeelsFrom.isEmpty()) {
				Short markingRangeIndex = Short.valueOf((short) 1);
				for (Instance dtProcessingHeels : processingHeelsFrom) {

					Instance kdtProcessingHeels = ctx.getTypeFactory().getType("KDTProcessingHeels").newInstance();

					Util.set(kdtProcessingHeels, Util.get(dtProcessingHeels, "nomenclature.code"), "nomenclature.code");
					Util.set(kdtProcessingHeels, Util.get(dtProcessingHeels, "description"), "description");
					Util.set(kdtProcessingHeels, Util.get(dtProcessingHeels, "wareQuantity"), "wareQuantity");
					Util.set(kdtProcessingHeels, Util.get(dtProcessingHeels, "MeasureUnitQualifierCode.code"),
							"MeasureUnitQualifierCode.code");
					Util.set(kdtProcessingHeels, Util.get(dtProcessingHeels, "MeasureUnitQualifierCode.short"),
							"MeasureUnitQualifierCode.short");
					Short idx = markingRangeIndex;
					markingRangeIndex = Short.valueOf((short) (markingRangeIndex.shortValue() + 1));
					Util.set(kdtProcessingHeels, idx, "sortIndex");
					processingHeelsTo.add(kdtProcessingHeels);

				}
			}
			
			Collection<Instance> wareIdMethodFrom = Util.getCollection(ware, "DTWareIdMethod");
			Collection<Instance> wareIdMethodTo = Util.getCollection(wareTo, "DTWareIdMethod");

			if (wareIdMethodFrom != null && !wareIdMethodFrom.isEmpty()) {
				Short markingIdDetailsFromRangeFirstIndex = Short.valueOf((short) 1);
				for (Instance dtWareIdMethod : wareIdMethodFrom) {
					Instance kdtWareIdMethod = ctx.getTypeFactory().getType("KDTWareIdMethod").newInstance();

					Util.set(kdtWareIdMethod, Util.get(dtWareIdMethod, "idMethodType"), "idMethodType");
					Short idx = markingIdDetailsFromRangeFirstIndex;
					markingIdDetailsFromRangeFirstIndex = Short.valueOf((short) (markingIdDetailsFromRangeFirstIndex.shortValue() + 1));
					Util.set(kdtWareIdMethod, idx, "sortIndex");
					wareIdMethodTo.add(kdtWareIdMethod);

				}
			}
			
			Collection<Instance> processingWareDescriptionFrom = Util.getCollection(ware, "DTProcessingWareDescription");
			Collection<Instance> processingWareDescriptionTo = Util.getCollection(wareTo, "DTProcessingWareDescription");

			if (processingWareDescriptionFrom != null && !processingWareDescriptionFrom.isEmpty()) {
				Short markingIndex = Short.valueOf((short) 1);
				for (Instance dtProcessingWareDescription : processingWareDescriptionFrom) {
					Instance kdtProcessingWareDescription = ctx.getTypeFactory().getType("KDTProcessingWareDescription").newInstance();

					Util.set(kdtProcessingWareDescription, Util.get(dtProcessingWareDescription, "description"), "description");
					
					Short idx = markingIndex;
					markingIndex = Short.valueOf((short) (markingIndex.shortValue() + 1));
					Util.set(kdtProcessingWareDescription, idx, "sortIndex");
					processingWareDescriptionTo.add(kdtProcessingWareDescription);
				}
			}
			
			
			//Маркировка
	
			Collection<Instance> commonMarkingFrom = Util.getCollection(ware, "DTCommonMarking");
			// The source list is read as DTCommonMarking and the target list as KDTCommonMarking.
			Collection<Instance> commonMarkingTo = Util.getCollection(wareTo, "KDTCommonMarking");
			if (commonMarkingFrom != null && !commonMarkingFrom.isEmpty()) {

				Short markingIndex = Short.valueOf((short) 1);
				
				for (Instance dtMarking : commonMarkingFrom) {
					// Each marking is filled in completely, with all its child lists, before it is
					// added to the target at the end of this iteration.
					Instance kdtMarking = ctx.getTypeFactory().getType("KDTCommonMarking").newInstance();

					Util.set(kdtMarking, Util.get(dtMarking, "aggregationCode"), "aggregationCode");
					Short idx = markingIndex;
					markingIndex = Short.valueOf((short) (markingIndex.shortValue() + 1));
					Util.set(kdtMarking, idx, "sortIndex");
					
					Collection<Instance> markingListFrom = Util.getCollection(dtMarking, "DTMarkingList");
					Collection<Instance> markingListTo = Util.getCollection(kdtMarking, "KDTMarkingList");

					if (markingListFrom != null && !markingListFrom.isEmpty()) {
						// The sortIndex counters of child lists restart at 1 under each parent
						// marking or list entry.
						Short markingListIndex = Short.valueOf((short) 1);
						for (Instance dtMarkingList : markingListFrom) {
							Instance kdtMarkingList = ctx.getTypeFactory().getType("KDTMarkingList").newInstance();

							Util.set(kdtMarkingList, Util.get(dtMarkingList, "identificationKindCode"),
									"identificationKindCode");
							Util.set(kdtMarkingList, Util.get(dtMarkingList, "identificationNumber"),
									"identificationNumber");
							Short idx1 = markingListIndex;
							markingListIndex = Short.valueOf((short) (markingListIndex.shortValue() + 1));
							Util.set(kdtMarkingList, idx1, "sortIndex");

							Collection<Instance> markingIdDetailsFromListFrom = Util.getCollection(dtMarkingList,
									"DTMarkingIdDetailsFromList");
							Collection<Instance> markingIdDetailsFromListTo = Util.getCollection(kdtMarkingList,
									"KDTMarkingIdDetailsFromList");
							if (markingIdDetailsFromListFrom != null && !markingIdDetailsFromListFrom.isEmpty()) {
								Short markingIdDetailsIndex = Short.valueOf((short) 1);
								for (Instance dtMarkingIdDetailsFromList : markingIdDetailsFromListFrom) {
									Instance kdtMarkingIdDetailsFromList = ctx.getTypeFactory()
											.getType("KDTMarkingIdDetailsFromList").newInstance();
									Util.set(kdtMarkingIdDetailsFromList, Util.get(dtMarkingIdDetailsFromList, "digitalId"),
											"digitalId");
									Util.set(kdtMarkingIdDetailsFromList,
											Util.get(dtMarkingIdDetailsFromList, "blockValue"), "blockValue");
									Util.set(kdtMarkingIdDetailsFromList, Util.get(dtMarkingIdDetailsFromList, "type"),
											"type");
									Short idx2 = markingIdDetailsIndex;
									markingIdDetailsIndex = Short.valueOf((short) (markingIdDetailsIndex.shortValue() + 1));
									Util.set(kdtMarkingIdDetailsFromList, idx2, "sortIndex");
									markingIdDetailsFromListTo.add(kdtMarkingIdDetailsFromList);

								}
							}
							// The list entry is added only after its id details have been
							// attached.
							markingListTo.add(kdtMarkingList);
						}
					}
					
					Collection<Instance> markingRangeFrom = Util.getCollection(dtMarking, "DTMarkingRange");
					Collection<Instance> markingRangeTo = Util.getCollection(kdtMarking, "KDTMarkingRange");

					if (markingRangeFrom != null && !markingRangeFrom.isEmpty()) {
						Short markingRangeIndex = Short.valueOf((short) 1);
						for (Instance dtMarkingRange : markingRangeFrom) {
							Instance kdtMarkingRange = ctx.getTypeFactory().getType("KDTMarkingRange").newInstance();

							Util.set(kdtMarkingRange, Util.get(dtMarkingRange, "firstIdentificationKindCode"),
									"firstIdentificationKindCode");
							Util.set(kdtMarkingRange, Util.get(dtMarkingRange, "lastIdentificationKindCode"),
									"lastIdentificationKindCode");
							Util.set(kdtMarkingRange, Util.get(dtMarkingRange, "firstIdentificationNumber"),
									"firstIdentificationNumber");
							Util.set(kdtMarkingRange, Util.get(dtMarkingRange, "lastIdentificationNumber"),
									"lastIdentificationNumber");
							Short idx1 = markingRangeIndex;
							markingRangeIndex = Short.valueOf((short) (markingRangeIndex.shortValue() + 1));
							Util.set(kdtMarkingRange, idx1, "sortIndex");

							Collection<Instance> markingIdDetailsFromRangeFirstFrom = Util.getCollection(dtMarkingRange,
									"DTMarkingIdDetailsFromRangeFirst");
							Collection<Instance> markingIdDetailsFromRangeFirstTo = Util.getCollection(kdtMarkingRange,
									"KDTMarkingIdDetailsFromRangeFirst");
							if (markingIdDetailsFromRangeFirstFrom != null
									&& !markingIdDetailsFromRangeFirstFrom.isEmpty()) {
								Short markingIdDetailsFromRangeFirstIndex = Short.valueOf((short) 1);
								for (Instance dtMarkingIdDetailsFromRangeFirst : markingIdDetailsFromRangeFirstFrom) {
									Instance kdtMarkingIdDetailsFromRangeFirst = ctx.getTypeFactory()
											.getType("KDTMarkingIdDetailsFromRangeFirst").newInstance();
									Util.set(kdtMarkingIdDetailsFromRangeFirst,
											Util.get(dtMarkingIdDetailsFromRangeFirst, "digitalId"), "digitalId");
									Util.set(kdtMarkingIdDetailsFromRangeFirst,
											Util.get(dtMarkingIdDetailsFromRangeFirst, "blockValue"), "blockValue");
									Util.set(kdtMarkingIdDetailsFromRangeFirst,
											Util.get(dtMarkingIdDetailsFromRangeFirst, "type"), "type");
									Short idx2 = markingIdDetailsFromRangeFirstIndex;
									markingIdDetailsFromRangeFirstIndex = Short.valueOf((short) (markingIdDetailsFromRangeFirstIndex.shortValue() + 1));
									Util.set(kdtMarkingIdDetailsFromRangeFirst, idx2, "sortIndex");
									markingIdDetailsFromRangeFirstTo.add(kdtMarkingIdDetailsFromRangeFirst);
								}
							}
							
							Collection<Instance> markingIdDetailsFromRangeLastFrom = Util.getCollection(dtMarkingRange,
									"DTMarkingIdDetailsFromRangeLast");
							Collection<Instance> markingIdDetailsFromRangeLastTo = Util.getCollection(kdtMarkingRange,
									"KDTMarkingIdDetailsFromRangeLast");
							if (markingIdDetailsFromRangeLastFrom != null
									&& !markingIdDetailsFromRangeLastFrom.isEmpty()) {
								Short markingIdDetailsFromRangeLastIndex = Short.valueOf((short) 1);
								for (Instance dtMarkingIdDetailsFromRangeLast : markingIdDetailsFromRangeLastFrom) {
									Instance kdtMarkingIdDetailsFromRangeLast = ctx.getTypeFactory()
											.getType("KDTMarkingIdDetailsFromRangeLast").newInstance();
									Util.set(kdtMarkingIdDetailsFromRangeLast,
											Util.get(dtMarkingIdDetailsFromRangeLast, "digitalId"), "digitalId");
									Util.set(kdtMarkingIdDetailsFromRangeLast,
											Util.get(dtMarkingIdDetailsFromRangeLast, "blockValue"), "blockValue");
									Util.set(kdtMarkingIdDetailsFromRangeLast,
											Util.get(dtMarkingIdDetailsFromRangeLast, "type"), "type");
									Short idx2 = markingIdDetailsFromRangeLastIndex;
									markingIdDetailsFromRangeLastIndex = Short.valueOf((short) (markingIdDetailsFromRangeLastIndex.shortValue() + 1));
									Util.set(kdtMarkingIdDetailsFromRangeLast, idx2, "sortIndex");
									markingIdDetailsFromRangeLastTo.add(kdtMarkingIdDetailsFromRangeLast);
								}
							}
							// The range is added only after both its first and last id details
							// have been attached.
							markingRangeTo.add(kdtMarkingRange);
						}
					}
					
					Collection<Instance> customsAggregatedCodeFrom = Util.getCollection(dtMarking, "DTCustomsAggregatedCode");
					Collection<Instance> customsAggregatedCodeTo = Util.getCollection(kdtMarking, "KDTCustomsAggregatedCode");
					if (customsAggregatedCodeFrom != null && !customsAggregatedCodeFrom.isEmpty()) {
						Short customsAggregatedCodeIndex = Short.valueOf((short) 1);
						for (Instance dtCustomsAggregatedCode : customsAggregatedCodeFrom) {
							Instance kdtCustomsAggregatedCode = ctx.getTypeFactory()
									.getType("KDTCustomsAggregatedCode").newInstance();
							
							Util.set(kdtCustomsAggregatedCode,
									Util.get(dtCustomsAggregatedCode, "aggregatedCode"), "aggregatedCode");

							Short idx2 = customsAggregatedCodeIndex;
							customsAggregatedCodeIndex = Short.valueOf((short) (customsAggregatedCodeIndex.shortValue() + 1));
							Util.set(kdtCustomsAggregatedCode, idx2, "sortIndex");
							customsAggregatedCodeTo.add(kdtCustomsAggregatedCode);
						}
					}
					
					commonMarkingTo.add(kdtMarking);
				}
			}
		}

		if (Util.get(from, "customCost") != null) {
			// The header cost becomes the old header cost plus the summed ware deltas. Example:
			// 1000 with deltas +4.50 and -1.20 gives 1003.30. It is left unchanged when the source
			// header has no cost.
			Util.set(to, Double.valueOf(delta.add(new BigDecimal(Util.get(from, "customCost")+"")).doubleValue()), "customCost");
		}

		// первый товар не выбран: платеж 1010 первого товара переносим в первый товар результата
		if (wares.iterator().hasNext() && !set.contains(Util.get((Instance) wares.iterator().next(), "wareIndex"))) {
			// Copying the payment needs at least one target ware to attach it to.
			if (waresTo.size() > 0) {
				Instance firstWare = wares.iterator().next();
				Instance firstWareTo = waresTo.iterator().next();
				Collection<Instance> payments = (Collection<Instance>) Util.get(firstWare, "payments");
				// Only the first payment with mode 1010 is copied; break stops at it. Its
				// paymentSum becomes beforeSum.
				for (Instance pay : payments) {
					String modeCode = (String) Util.get(pay, "mode.code");
					if (modeCode != null && modeCode.equals("1010")) {
						Collection<Instance> paymentsTo = (Collection<Instance>) Util.get(firstWareTo, "payments");
						Instance pay1010 = ctx.getTypeFactory().getType("KDTCustomPaymentsCalculation").newInstance();
						Util.set(pay1010, firstWareTo, "ware");
						Util.set(pay1010, to, "declaration");
						Util.set(pay1010, Util.get(pay, "mode.code"), "mode.code");
						Util.set(pay1010, Util.get(pay, "featureCode.code"), "featureCode.code");
						Util.set(pay1010, Util.get(pay, "paymentSum"), "beforeSum");
						
						// A new list is built so that the copied payment comes first, ahead of the
						// payments the target ware already had.
						Collection<Instance> paymentsToRes = new ArrayList<>();
						paymentsToRes.add(pay1010);
						paymentsToRes.addAll(paymentsTo);
						Util.set(firstWareTo, paymentsToRes, "payments");
						// The payment is stored after it has been linked to its ware and
						// declaration and placed in the list.
						pay1010.store();
						break;
					}
				}
			}
		}

		// дата применения ставок берется из regNumA: шесть символов ddMMyy после первого "/"
		if (Util.get(from, "regNumA") != null && ((String)Util.get(from, "regNumA")).indexOf("/") > 0) {
			String res = (String)Util.get(from, "regNumA");
			res = res.substring(res.indexOf("/")+1);
			// The second "/" must come exactly six characters after the first. Example:
			// "A/123456/B" yields "123456". Any other shape leaves applyRateDate unset.
			if (res.indexOf("/") == 6) {
				res = res.substring(0, 6);
				try {
					// SimpleDateFormat is lenient by default, so out-of-range day or month digits
					// roll over into a later date rather than throwing.
					SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy");
					Util.set(to, sdf.parse(res), "applyRateDate");
				} catch (Exception e) {
					// не дата - дату не заполняем
				}
			}
		}
		
		// The duty rate comes from the first source ware, whether or not that ware was selected.
		if (wares.iterator().hasNext()) {
			Instance firstWare = wares.iterator().next();
			Collection<Instance> payments = (Collection<Instance>) Util.get(firstWare, "payments");
			if (payments != null) {
				for (Instance pay : payments) {
					String modeCode = (String) Util.get(pay, "mode.code");
					Double rate = (Double) Util.get(pay, "rate");
					// The first 1010 payment with a non-null rate wins; later ones are ignored.
					if (modeCode != null && modeCode.equals("1010") && rate != null) {
						// нашли платеж пошлины, запишем ставку в шапку
						Util.set(to, rate, "dutiesCost");
						break;
					}
				}
			}
		}
		
		// переносим таблицу расчета платежей, суммы с одинаковым кодом платежа складываем
		if (Util.instanceOf(from, "DTDeclaration")) {
			Collection<Instance> cdFrom =  (Collection<Instance>) Util.get(from, "calculationDetalis");
			Collection<Instance> cdTo =  (Collection<Instance>) Util.get(to, "calculationDetalis");
			List<String> codeSet = new LinkedList<>();
			// sortIndex counts the merged rows, not the source rows, so row numbers stay
			// consecutive after merging.
			Short sortIndex = 1;
			if (cdFrom != null) {
				
				for (Instance inFrom : cdFrom) {
					String code = (String) Util.get(inFrom, "payment.code");
					// Rows without a payment code are dropped.
					if (code == null || code.equals("")) {
						continue;
					}
					Instance inTo = null;
					// The first row with a given payment code creates the target row and fixes its
					// currency. Later rows with the same code only add to beforeSum; their
					// currency is ignored.
					if (!codeSet.contains(code)) {
						codeSet.add(code);
						PredictableType pt = (PredictableType)Util.getAttributeType(to.getType(), "calculationDetalis");
						inTo = pt.newInstance();
						Util.set(inTo, code, "payment.code");
						Util.set(inTo, Util.get(inFrom, "sum"), "beforeSum");
						Util.set(inTo, Util.get(inFrom, "currency.code"), "currency.code");
						Util.set(inTo, Util.get(inFrom, "currency.code"), "beforeCurrency.code");
						Util.set(inTo, sortIndex, "sortIndex");
						sortIndex++;
						cdTo.add(inTo);
					} else {
						// The row for this code was added to cdTo on its first occurrence, so the
						// search finds it and stops there.
						for (Iterator<Instance> toIterator = cdTo.iterator(); toIterator.hasNext(); ) {
							inTo = toIterator.next();
							if (code.equals(Util.get(inTo, "payment.code"))) {
								break;
							}
						}
						// A null sum is skipped. Otherwise sums add up, e.g. 10.5 then 2.25 gives
						// 12.75.
						if (Util.get(inTo, "beforeSum") == null) {
							Util.set(inTo, Util.get(inFrom, "sum"), "beforeSum");
						} else if (Util.get(inFrom, "sum") != null) {
							Util.set(inTo, MathUtil.add(new BigDecimal(""+Util.get(inTo, "beforeSum")), 
									new BigDecimal(""+Util.get(inFrom, "sum")), 
									CurrencyUtil.getDefaultCurrencyScale(to)).doubleValue(), "beforeSum");
						}
					}
				}
			}
			
			//соберем список способов отсрочки
			Collection<Instance> dpFrom =  (Collection<Instance>) Util.get(from, "DTDelayPayments");
			List<String> dpCodeSet = new LinkedList<>();
			// Delay payment mode codes are collected without duplicates; empty codes are skipped.
			if (dpFrom != null && !dpFrom.isEmpty()) {
				for (Instance dp : dpFrom) {
					String code = (String) Util.get(dp, "PaymentMode.code");
					if (code == null || code.equals("")) {
						continue;
					}
					if (!dpCodeSet.contains(code)) {
						dpCodeSet.add(code);
					} 
				}
			}
			
			// Codes sort as strings, so "9" comes after "10". Example: ["20","10","20"] is stored
			// as "10,20".
			Collections.sort(dpCodeSet);
			Util.set(to, StringUtils.join(dpCodeSet, ','), "DelayPaymentsList");
			// The duties currency is chosen by the declaration date read at the start.
			Util.set(to, CurrencyUtil.getDigitCodeByDate(declarationDate), "dutiesCurrency.code");
		}

		// переносим заполнителя
		convertContactList(from, to, "filler", "DTContactList", "KDTContactList");
	}
}
