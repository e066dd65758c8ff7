package com.torvaren.customs.convert.activity;

import com.torvaren.customs.activity.fccp.FccpSetCostMethod;
import com.torvaren.customs.condition.activity.SetDcc1Number;
import com.torvaren.customs.condition.activity.SetDcc2Number;
import com.torvaren.customs.condition.activity.SetDefaultCurrency;
import com.torvaren.customs.condition.activity.SetFccpNumber;
import com.torvaren.customs.condition.activity.SetSettings;
import com.torvaren.customs.condition.activity.SetUniqueKey;
import com.torvaren.customs.condition.activity.SetUserID;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import org.configurator.Instance;
import org.configurator.type.PredictableType;

/**
 * Converts a source declaration instance into a target of another kind. ctx, request and user must
 * be set before any of the private fill methods run.
 */
public class ConvertKindToKind implements Activity{

	private Context ctx = null;
	private HttpServletRequest request = null;
	private Form user = null;

	/**
	 * Fills the target from the source declaration: parties, grouped invoice documents, delivery
	 * customs, per-ware costs and the graph 54 contact list.
	 */
	private void dcc1(Instance to, Instance from, String idxList) throws Exception{
		SetUniqueKey.set(to);
		SetUserID.set(to,user.getInstance());
		SetSettings.set(ctx.getTypeFactory(), user.getInstance(), request);
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>)request.getSession().getAttribute("_settings_value_");
		// The session map is read right after SetSettings, so the number is built from the
		// settings as they stand after that call.
		SetDcc1Number.set(to, map);
		Util.set(to, Util.getCurrentDate(), "CurrencyDate");
		Date declarationDate = CurrencyUtil.getDefaultCurrencyDate(from);
		Util.set(to, declarationDate, "declarationDate");


		// A currency already present is kept. The default needs declarationDate, so this has to
		// follow setting it above.
		if (Util.isEmptyOrNull(to, "CurrencyCode.alpha3")) {
			SetDefaultCurrency.set(to,declarationDate);
		}

		if (!Util.isEmptyOrNull(from,"declarantRegistrationNumber.licenseNumber")) {
			Util.set(to, Util.get(from, "declarantRegistrationNumber.licenseNumber"), "declarantRegistrationNumber.licenseNumber");
		}
		Util.set(to,Util.get(from,"uniqueKey"),"RefDocumentID");

		// Added only when the target type has this attribute and the source has a delivery terms
		// code. It is always the single row at sortIndex 1.
		if (Util.isAvailable(to.getType(), "Dcc1DeliveryTerms") && (Util.get(from, "deliveryTerms.code") != null)) {
			@SuppressWarnings("unchecked")
			Collection<Instance> deliveryTerms = (Collection<Instance>)Util.get(to, "Dcc1DeliveryTerms");
			PredictableType pt = (PredictableType)Util.getAttributeType(to.getType(), "Dcc1DeliveryTerms");
			Instance in = pt.newInstance();
			Short sortIndex = new Short((short)1);
			Util.set(in, Util.get(from, "deliveryTerms.code"), "deliveryTerms.code");
			Util.set(in, Util.get(from, "deliveryPlace"), "DeliveryPlace");
			Util.set(in,sortIndex,"sortIndex");
			deliveryTerms.add(in);
		}
		//Filler
		Util.set(to, Util.get(from, "fillerIdentityCardCountry.code"), "fillerIdentityCardCountry.code");
		Util.set(to, Util.get(from, "fillerIdentityCardCountry.alpha2"), "fillerIdentityCardCountry.alpha2");
		Util.set(to, Util.get(from, "fillerIdentityCardCountry.short"), "fillerIdentityCardCountry.short");
		String fillerIdentityCardCode = (String)Util.get(from, "fillerIdentityCard.code");
		if (fillerIdentityCardCode != null) {
			Util.set(to, fillerIdentityCardCode, "fillerIdentityCard.code");
			Util.set(to, setFillerIdentyCardCode(ctx, fillerIdentityCardCode), "fillerIdentityCard.name");
		}
		Util.set(to, Util.get(from,"filler.number"), "filler.number");

		//Recipient
		if ("ИМ".equals(Util.get(from, "customsProcedure"))) {
			// For import, the recipient is copied from the declarant only when both flags are
			// present and true. Every other case copies the source recipient.
			if (Util.get(from, "recipientDeclarantEqualFlag") != null &&
					Util.get(from, "payerDeclarantEqualFlag") != null) {
				if (((Boolean)Util.get(from, "recipientDeclarantEqualFlag")) &&
						((Boolean)Util.get(from, "payerDeclarantEqualFlag")))
				{
					Util.set(to, Util.get(from, "declarantOrgRegCountryCode.code"),"recipientOrgRegCountryCode.code");
					Util.set(to, Util.get(from, "declarantOrgRegCountryCode.alpha2"), "recipientOrgRegCountryCode.alpha2");
					Util.set(to, Util.get(from, "declarantOrgRegCountryCode.short"), "recipientOrgRegCountryCode.short");
					Util.set(to, Util.get(from, "declarant.code"), "recipient.code");
					Util.set(to, Util.get(from, "declarant.name"), "recipient.name");
					Util.set(to, Util.get(from, "declarant.postalCode"), "recipient.postalCode");
					Util.set(to, Util.get(from, "declarant.region"), "recipient.region");
					Util.set(to, Util.get(from, "declarant.city"), "recipient.city");
					Util.set(to, Util.get(from, "declarant.streetHouse"), "recipient.streetHouse");
					Util.set(to, Util.get(from, "declarant.house"), "recipient.house");
					Util.set(to, Util.get(from, "declarant.room"), "recipient.room");
				}
				else {
					convertDefendantsDeclarationFromDT(to, from, "recipient", "recipient");
				}
			}
			else {
				convertDefendantsDeclarationFromDT(to,from, "recipient", "recipient");
			}
		}
		else {
			convertDefendantsDeclarationFromDT(to,from, "recipient", "recipient");
		}
		//Sender
		if ("ЭК".equals(Util.get(from, "customsProcedure"))) {
			// Same rule for export and the sender.
			if (Util.get(from, "senderDeclarantEqualFlag") != null &&
					Util.get(from, "payerDeclarantEqualFlag") != null) {
				if (((Boolean)Util.get(from, "senderDeclarantEqualFlag")) &&
						((Boolean)Util.get(from, "payerDeclarantEqualFlag")))
				{
					Util.set(to, Util.get(from, "declarantOrgRegCountryCode.code"),"senderOrgRegCountryCode.code");
					Util.set(to, Util.get(from, "declarantOrgRegCountryCode.alpha2"), "senderOrgRegCountryCode.alpha2");
					Util.set(to, Util.get(from, "declarantOrgRegCountryCode.short"), "senderOrgRegCountryCode.short");
					Util.set(to, Util.get(from, "declarant.code"), "sender.code");
					Util.set(to, Util.get(from, "declarant.name"), "sender.name");
					Util.set(to, Util.get(from, "declarant.postalCode"), "sender.postalCode");
					Util.set(to, Util.get(from, "declarant.region"), "sender.region");
					Util.set(to, Util.get(from, "declarant.city"), "sender.city");
					Util.set(to, Util.get(from, "declarant.streetHouse"), "sender.streetHouse");
					Util.set(to, Util.get(from, "declarant.house"), "sender.house");
					Util.set(to, Util.get(from, "declarant.room"), "sender.room");
				}
				else {
					convertDefendantsDeclarationFromDT(to, from, "sender", "sender");
				}
			}
			else {
				convertDefendantsDeclarationFromDT(to,from, "sender", "sender");
			}
		}
		else {
			convertDefendantsDeclarationFromDT(to,from, "sender", "sender");
		}

		//senderRegNumberForeignUEO
		Util.set(to,Util.get(from, "senderRegNumberForeignUEO"),"regNumberForeignUEO");
		Util.set(to,Util.get(from, "senderUnifiedCountry.alpha2"),"unifiedCountry.alpha2");
		Util.set(to,Util.get(from, "senderUnifiedCountry.short"),"unifiedCountry.short");
		Util.set(to,Util.get(from, "senderUnifiedCountry.code"),"unifiedCountry.code");

		//DECLARATIONT PARTICIPANTS
		convertDefendantsDeclarationFromDT(to,from, "declarant", "declarant");

		//Wares
		@SuppressWarnings("unchecked")
		Collection<Instance> wares = (Collection<Instance>)Util.get(from, "wares");
		List<String> set4 = new LinkedList<String>();
		List<String> set5 = new LinkedList<String>();
		List<String> set5a = new LinkedList<String>();
		Short sortIndex4 = new Short((short)1);
		// G5b rows start at 2 because they share Dcc1InvoiceDocuments1 with the single G5a row at
		// 1. The 2 is used even when no G5a row exists.
		Short sortIndex5 = new Short((short)2);
		@SuppressWarnings("unchecked")
		Collection<Instance> dcc1g4 = (Collection<Instance>)Util.get(to, "Dcc1InvoiceDocuments");
		@SuppressWarnings("unchecked")
		Collection<Instance> dcc1g5 = (Collection<Instance>)Util.get(to, "Dcc1InvoiceDocuments1");

		//DTPresentedDocument
		for (Instance w : wares) {
			@SuppressWarnings("unchecked")
			Collection<Instance> docs = (Collection<Instance>)Util.get(w, "DTPresentedDocument");
			for (Instance d : docs) {
				String code = (String)Util.get(d, "PrDocumentModeCode.code");
				String number = (String)Util.get(d, "prDocumentNumber");
				Date dateOf = (Date)Util.get(d, "prDocumentDate");
				if (dateOf != null) {
					// Number and date together form the dedup key, so the same number with another
					// date counts as a new document. Without a date, the number alone is the key.
					number = number + "~~~~" + dateOf.toString();
				}
				// G4
				if (("04021".equals(code))) {
					// Duplicates are dropped across all wares, not just within one, and kept rows
					// are numbered 1, 2, 3 in the order met.
					if (!set4.contains(number)) {
						set4.add(number);
						PredictableType pt = (PredictableType)Util.getAttributeType(to.getType(), "Dcc1InvoiceDocuments");
						Instance in = pt.newInstance();
						Util.set(in, code, "PrDocumentModeCode.code");
						Util.set(in, Util.get(d, "prDocumentNumber"), "PrDocumentNumber");
						Util.set(in, Util.get(d, "prDocumentDate"), "PrDocumentDate");
						Util.set(in, sortIndex4, "sortIndex");
						sortIndex4 = new Short((short)(sortIndex4.shortValue() + 1));
						dcc1g4.add(in);
					}
				}
				// G5a
				if ("03011".equals(code)) {
					// Only the first 03011 document across all wares is kept, and it always sits
					// at sortIndex 1.
					if (set5a.isEmpty()) {
						set5a.add(number);
						PredictableType pt = (PredictableType)Util.getAttributeType(to.getType(), "Dcc1InvoiceDocuments1");
						Instance in = pt.newInstance();
						Util.set(in, code, "PrDocumentModeCode.code");
						Util.set(in, Util.get(d, "prDocumentNumber"), "PrDocumentNumber");
						Util.set(in, Util.get(d, "prDocumentDate"), "PrDocumentDate");
						Util.set(in, new Short((short)1), "sortIndex");
						dcc1g5.add(in);
					}
				}
				// G5b
				if ("03012".equals(code)) {
					if (!set5.contains(number)) {
						set5.add(number);
						PredictableType pt = (PredictableType)Util.getAttributeType(to.getType(), "Dcc1InvoiceDocuments1");
						Instance in = pt.newInstance();
						Util.set(in, code, "PrDocumentModeCode.code");
						Util.set(in, Util.get(d, "prDocumentNumber"), "PrDocumentNumber");
						Util.set(in, Util.get(d, "prDocumentDate"), "PrDocumentDate");
						Util.set(in, sortIndex5, "sortIndex");
						sortIndex5 = new Short((short)(sortIndex5.shortValue() + 1));
						dcc1g5.add(in);
					}
				}
			}
		}

		defineDeliveryCustoms(to, from, idxList);


		//Подсчет сумы в разделе "G22_G23"
		BigDecimal currencyRate = Util.getBigDecimal(from, "currencyExchange.currency");
		BigDecimal currencyRatio = Util.getBigDecimal(from, "currencyRatio");
		BigDecimal currencyRateUSD = Util.getBigDecimal(from, "currencyExchangeUSD.currency");
		// Skipped entirely when the rate or ratio is null or zero, which keeps divide() from
		// failing on zero.
		if (!(MathUtil.isNullOrZero(currencyRate) || MathUtil.isNullOrZero(currencyRatio))) {
			@SuppressWarnings("unchecked")
			Collection<Instance> waresTo = (Collection<Instance>)Util.get(to, "wares");
			for (Instance wareTo:waresTo) {
				BigDecimal invoiceCost = Util.getBigDecimal(wareTo, "invoiceCost");
				// For example, an invoice of 1000 at rate 7550 per ratio 100 gives 75500, rounded
				// half up to the default currency scale.
				BigDecimal contractCost = (invoiceCost
								.multiply(currencyRate))
								.divide(currencyRatio,CurrencyUtil.getDefaultCurrencyScale(from), BigDecimal.ROUND_HALF_UP);
				Util.set(wareTo, contractCost.doubleValue(), "contractCost");
				Util.set(wareTo, contractCost.doubleValue(), "totalRubCost");
				BigDecimal transportationCost = Util.getBigDecimal(wareTo, "transportationCost");
				BigDecimal insuranceCost = Util.getBigDecimal(wareTo, "insuranceCost");
				BigDecimal shipmentCost = Util.getBigDecimal(wareTo, "shipmentCost");
				// Customs cost is contract cost plus transport, insurance and shipment: 75500 +
				// 1200 + 300 + 0 = 77000.
				BigDecimal totalBCost = transportationCost.add(insuranceCost).add(shipmentCost);
				Util.set(wareTo, totalBCost.doubleValue(), "totalBCost");

				BigDecimal customsRubCost = contractCost.add(totalBCost);
				Util.set(wareTo, customsRubCost.doubleValue(), "customsRubCost");
				if (!MathUtil.isNullOrZero(currencyRateUSD)) {
					// Converted to USD at two places: 77000 / 75 = 1026.67. It is left untouched
					// when the USD rate is null or zero.
					BigDecimal customsContractCost = customsRubCost.divide(currencyRateUSD,2,BigDecimal.ROUND_HALF_UP);
					Util.set(wareTo, customsContractCost.doubleValue(), "customsContractCost");
				}
			}
		}
		//Номер и дата исходного документа (графа 44)
		if (Util.instanceOf(from, "KDTDeclaration")) {
			// For KDTDeclaration this replaces the RefDocumentID set earlier from uniqueKey.
			String dtFileGuid = getFileGuidByRegNo((String)Util.get(from,"CorrectionRegNum"));
			Util.set(to, dtFileGuid, "RefDocumentID");
			if (to.getName().equals("ElecImportDcc1Declaration")) {
				Util.set(to, "ЭД", "ElectronicDocumentSign");
			}
		}
		//Графа 54 ТД
		convertContactList(from, to, "filler", "DTContactList", "Dcc1ContactList");//Графа 54
	}

	/**
	 * Fills only the key, user and number; nothing is copied from a source.
	 */
	private void dcc2(Instance to) throws Exception{
		SetUniqueKey.set(to);
		SetUserID.set(to,user.getInstance());
		SetSettings.set(ctx.getTypeFactory(), user.getInstance(), request);
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>)request.getSession().getAttribute("_settings_value_");
		SetDcc2Number.set(to,map);

	}

	/**
	 * Recomputes customs and statistic cost for the wares whose index is in the set built from
	 * idxList, then sets correction codes by uKTS. uKTS is compared only with "0" and "1".
	 */
	private void fccp(Instance to, Instance from, String idxList, String uKTS) throws Exception{
		defaultSet(to);
		SetSettings.set(ctx.getTypeFactory(), user.getInstance(), request);
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>)request.getSession().getAttribute("_settings_value_");
		SetFccpNumber.set(to,map);
		List<String> selectedWares = parseRange(idxList);
		Set<Short> set = collect(selectedWares);
		@SuppressWarnings("unchecked")
		Collection<Instance> wares = (Collection<Instance>)Util.get(from,"wares");
		@SuppressWarnings("unchecked")
		Collection<Instance> waresTo = (Collection<Instance>)Util.get(to,"wares");
		Iterator<Instance> it = waresTo.iterator();
		BigDecimal delta = BigDecimal.ZERO;
		for(Instance w : wares) {
			// Set.contains uses equals, so wareIndex has to come back as a Short to match the
			// collected indexes. An Integer of the same value never matches.
			if (set.contains(Util.get(w, "wareIndex"))) {
				// The target wares are walked in step with the selected source wares only, so
				// waresTo must hold one entry per selected ware, in the same order. If it holds
				// fewer, next() throws NoSuchElementException.
				Instance wareTo = (Instance)it.next();
				// Taken from the source ware before statisticCost is recomputed or, for uKTS "1",
				// cleared on the target below.
				if ("1".equals(uKTS)) Util.set(wareTo,Util.get(w, "statisticCost"),"dtStatisticCostAdd");
				BigDecimal g46 = null;
				if (isFill(w)) {
					String fieldName = findSameUnit(w);
					Double quantity = (Double)Util.get(w, fieldName);
					// A missing or zero quantity skips the rest of this ware, including the
					// payments sync. The target iterator has already moved, so later pairs stay
					// aligned.
					if (quantity == null || new Double(0).equals(quantity)) continue;
					// Unit customs cost, rounded to whole units: cost 12.5 at rate 80.4 gives
					// 1005.
					BigDecimal res1 = new BigDecimal(((Double)Util.get(w, "corAssessedCost.cost")).doubleValue()*
							((Double)Util.get(w, "corCurrencyExchange.currency")).doubleValue()).setScale(0, BigDecimal.ROUND_HALF_UP);
					// Scaled to this ware's quantity: 1005 × 3 / 4 = 753.75, which rounds to 754.
					// A zero corAssessedQuantity gives Infinity or NaN, and new BigDecimal then
					// throws NumberFormatException.
					BigDecimal res = new BigDecimal(
							(res1.doubleValue()*
							quantity.doubleValue())/
							(((Double)Util.get(w, "corAssessedQuantity")).doubleValue())).setScale(0, BigDecimal.ROUND_HALF_UP);
					// delta sums the new cost minus the old cost per ware. For example, an old
					// cost of 700 and a new one of 754 add 54. Wares with no old cost add nothing.
					if(Util.get(w, "customCost") != null) delta = delta.add(res.subtract(new BigDecimal(""+Util.get(w, "customCost"))));
					Util.set(wareTo, res.doubleValue(), "customCost");

					if (Util.get(from, "currencyExchangeUSD.currency") != null && !new Double(0.0).equals(Util.get(from, "currencyExchangeUSD.currency"))) {
						// Statistic cost in USD to two places: 754 / 75 = 10.0533, giving 10.05.
						// It is left untouched when the USD rate is null or zero.
						g46 = new BigDecimal(res.doubleValue()/
								((Double)Util.get(from, "currencyExchangeUSD.currency")).doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
						Util.set(wareTo,g46.doubleValue(), "statisticCost");
					}
				}
				//payments sync specificType
				@SuppressWarnings("unchecked")
				Collection<Instance> payments = (Collection<Instance>)Util.get(w, "payments");
				@SuppressWarnings("unchecked")
				Collection<Instance> paymentsTo = (Collection<Instance>)Util.get(wareTo, "payments");
				Iterator<Instance> pIt = payments.iterator();
				Iterator<Instance> pItTo = paymentsTo.iterator();
				// Payments are paired by position, and extra entries on the longer side are left
				// alone.
				while (pIt.hasNext() && pItTo.hasNext()) {
					Instance payment = (Instance)pItTo.next();
					Util.set(payment,Util.get(pIt.next(), "specificType"),"specificType");
				}
			}
		}
		// The declaration total is the old total shifted by the summed per-ware change, e.g. 5000
		// + 54 = 5054. Nothing is set when the old total is null.
		if (Util.get(from, "customCost") != null) Util.set(to, delta
				.add(new BigDecimal(""+Util.get(from, "customCost"))).doubleValue(), "customCost");
		// Runs only when the first source ware was not selected. Its first 1010 payment, if any,
		// is copied onto the first target ware.
		if (
			(wares.iterator().hasNext() && !set.contains(Util.get(wares.iterator().next(), "wareIndex")) && waresTo.size() > 0)) {
			Instance firstWare = (Instance)wares.iterator().next();
			Instance firstWareTo = (Instance)waresTo.iterator().next();
			@SuppressWarnings("unchecked")
			Collection<Instance> payments = (Collection<Instance>)Util.get(firstWare,"payments");
			for(Instance pay:payments) {
				String modeCode = (String)Util.get(pay,"mode.code");
				if (modeCode != null && modeCode.equals("1010")) {
					@SuppressWarnings("unchecked")
					Collection<Instance> paymentsTo = (Collection<Instance>)Util.get(firstWareTo,"payments");
					Instance pay1010 = ctx.getTypeFactory().getType("TcFccpPayment").newInstance();
					//- связь с номером товарной позиции (номер сборной «B» ТТД);
					Util.set(pay1010, firstWareTo, "ware");
					//- связь с номером ТД в журнале ТД;
					Util.set(pay1010, to, "declaration");
					//- код вида платежа;
					Util.set(pay1010,Util.get(pay,"mode.code"),"mode.code");
					//- код платежа из справочника;
					Util.set(pay1010,Util.get(pay,"featureCode.code"),"featureCode.code");
					//- сумма платежа «До ...»;
					Util.set(pay1010,Util.get(pay,"paymentSum"),"beforeSum");
					// A new list puts the 1010 payment ahead of the existing ones, and break stops
					// after the first 1010 found.
					Collection<Instance> paymentsToRes = new ArrayList<Instance>();
					paymentsToRes.add(pay1010);
					paymentsToRes.addAll(paymentsTo);
					Util.set(firstWareTo,paymentsToRes, "payments");
					pay1010.store();
					break;
				}
			}
		}
		// With uKTS "0" the totals are cleared only when exactly one ware was selected. With "1"
		// they are always cleared.
		if ("0".equals(uKTS) && selectedWares.size() == 1) {
			Util.set(to, null, "customCost");
			Util.set(to, null, "dtCustomCost");
		}
		else if ("1".equals(uKTS)) {
			Util.set(to, null, "customCost");
			Util.set(to, null, "dtCustomCost");
			Util.set(to, "0", "printPayments");
			// dtCustomCostAdd carries the source total only when more than one target ware exists.
			if (waresTo.size() > 1) {
				Util.set(to,Util.get(from, "customCost"),"dtCustomCostAdd");
			}
		}

		// Correction codes depend on uKTS alone, and any other value leaves the wares as they are.
		for(Instance wareTo:waresTo) {
			if ("0".equals(uKTS)) {
				Util.set(wareTo, "1","correction.code" );
				Util.set(wareTo, "0", "correctionReason1.code");
				Util.set(wareTo, "0", "correctionReason2.code");
				Util.set(wareTo, "0", "correctionReason3.code");
				Util.set(wareTo, "9", "correctionReason4.code");
				Util.set(wareTo, "3", "correctionFinal.code");
			}
			else if ("1".equals(uKTS)) {
				Util.set(wareTo, "1","correction.code" );
				Util.set(wareTo, "0", "correctionReason1.code");
				Util.set(wareTo, "0", "correctionReason2.code");
				Util.set(wareTo, "0", "correctionReason3.code");
				Util.set(wareTo, "0", "correctionReason4.code");
				Util.set(wareTo, "1", "correctionFinal.code");
				Util.set(wareTo, "0", "costMethod.code");
				Util.set(wareTo, null, "statisticCost");
			}
		}

		FccpSetCostMethod.set(to);

	}
}
