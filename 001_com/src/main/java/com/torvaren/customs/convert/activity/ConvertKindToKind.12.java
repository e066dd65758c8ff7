package com.torvaren.customs.convert.activity;

import com.torvaren.customs.condition.activity.SetDefaultCurrency;
import com.torvaren.customs.condition.activity.SetSettings;
import com.torvaren.customs.condition.activity.SetUniqueKey;
import com.torvaren.customs.condition.activity.SetUserID;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.AscInstanceComparator;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.Form;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import org.configurator.Instance;
import org.configurator.type.PredictableType;
import org.hibernate.Session;

@SuppressWarnings("unchecked")
public class ConvertKindToKind implements Activity {

	private Context ctx = null;
	private HttpServletRequest request = null;
	private Form user = null;

	/**
	 * Fills the target declaration from the source one. ctx, request and user start as null and
	 * must be set before this runs. idxList picks which source wares are copied, and method "6"
	 * switches the cost calculation.
	 */
	private void dts2(Instance to, Instance from, String method, String idxList)
			throws Exception {

		SetUniqueKey.set(to);
		SetUserID.set(to, user.getInstance());
		SetSettings.set(ctx.getTypeFactory(), user.getInstance(), request);
		Util.set(to, Util.getCurrentDate(), "CurrencyDate");


		Date declarationDate = CurrencyUtil.getDefaultCurrencyDate(from);
		Util.set(to, declarationDate, "declarationDate");
		// A default currency dated by the declaration date is applied only when the target has no
		// currency code yet.
		if (Util.isEmptyOrNull(to, "CurrencyCode.alpha3")) {
			SetDefaultCurrency.set(to, declarationDate);
		}
		if (!Util.isEmptyOrNull(from, "declarantRegistrationNumber.licenseNumber")) {
			Util.set(to, Util.get(from, "declarantRegistrationNumber.licenseNumber"),
					"declarantRegistrationNumber.licenseNumber");
		}
		//RefDocumentID
		Util.set(to,Util.get(from, "uniqueKey"),"RefDocumentID");

		// Способ доставки

		if(Util.isAvailable(to.getType(), "deliveryTerms") && Util.get(from, "deliveryTerms.code")!=null) {
			Collection<Instance> deliveryTerms = (Collection<Instance>)Util.get(to, "deliveryTerms");
			PredictableType pt = (PredictableType)Util
				.getAttributeType(to.getType(), "deliveryTerms");
			Instance in = pt.newInstance();
			// The single delivery-terms row is always the first, with sortIndex 1.
			Short sortIndex = (short)1;
			Util.set(in,Util.get(from,"deliveryTerms.code"),"deliveryTerms.code");
			Util.set(in,Util.get(from,"deliveryPlace"),"DeliveryPlace");
			Util.set(in,sortIndex,"sortIndex");
			deliveryTerms.add(in);
		}

		//Удостоверение личности подписанта
		Util.set(to,Util.get(from, "fillerIdentityCardCountry.code"),"fillerIdentityCardCountry.code");
		Util.set(to,Util.get(from, "fillerIdentityCardCountry.alpha2"),"fillerIdentityCardCountry.alpha2");
		Util.set(to,Util.get(from, "fillerIdentityCardCountry.short"),"fillerIdentityCardCountry.short");

		// отправитель - получатель
		if("ИМ".equals(Util.get(from, "customsProcedure"))) {
			// A null flag counts as false. Either flag missing sends the recipient through the
			// general conversion instead of copying the declarant.
			if(Util.get(from, "recipientDeclarantEqualFlag") != null
					&& Util.get(from, "payerDeclarantEqualFlag") != null
					&& (Boolean)Util.get(from, "recipientDeclarantEqualFlag")
					&& (Boolean)Util.get(from, "payerDeclarantEqualFlag")) {
				Util.set(to,Util.get(from, "declarantOrgRegCountryCode.code"),
						"recipientOrgRegCountryCode.code");
				Util.set(to,Util.get(from, "declarantOrgRegCountryCode.alpha2"),
						"recipientOrgRegCountryCode.alpha2");
				Util.set(to,Util.get(from, "declarantOrgRegCountryCode.short"),
						"recipientOrgRegCountryCode.short");
				Util.set(to,Util.get(from, "declarant.code"),"recipient.code");
				Util.set(to,Util.get(from, "declarant.name"),"recipient.name");
				Util.set(to,Util.get(from, "declarant.postalCode"),"recipient.postalCode");
				Util.set(to,Util.get(from, "declarant.region"),"recipient.region");
				Util.set(to,Util.get(from, "declarant.city"),"recipient.city");
				Util.set(to,Util.get(from, "declarant.streetHouse"),"recipient.streetHouse");
				Util.set(to,Util.get(from, "declarant.house"),"recipient.house");
				Util.set(to,Util.get(from, "declarant.room"),"recipient.room");
			} else {
				convertDefendantsDeclarationFromDT(to, from, "recipient", "recipient");
			}
		} else {
			convertDefendantsDeclarationFromDT(to, from, "recipient", "recipient");
		}

		// Same rule as for import, applied to the sender. A sender and payer both equal to the
		// declarant copy the declarant fields.
		if("ЭК".equals(Util.get(from, "customsProcedure"))) {
			if(Util.get(from, "senderDeclarantEqualFlag") != null
					&& Util.get(from, "payerDeclarantEqualFlag") != null
					&& (Boolean)Util.get(from, "senderDeclarantEqualFlag")
					&& (Boolean)Util.get(from, "payerDeclarantEqualFlag")) {
				Util.set(to,Util.get(from, "declarantOrgRegCountryCode.code"),
						"senderOrgRegCountryCode.code");
				Util.set(to,Util.get(from, "declarantOrgRegCountryCode.alpha2"),
						"senderOrgRegCountryCode.alpha2");
				Util.set(to,Util.get(from, "declarantOrgRegCountryCode.short"),
						"senderOrgRegCountryCode.short");
				Util.set(to,Util.get(from, "declarant.code"),"sender.code");
				Util.set(to,Util.get(from, "declarant.name"),"sender.name");
				Util.set(to,Util.get(from, "declarant.postalCode"),"sender.postalCode");
				Util.set(to,Util.get(from, "declarant.region"),"sender.region");
				Util.set(to,Util.get(from, "declarant.city"),"sender.city");
				Util.set(to,Util.get(from, "declarant.streetHouse"),"sender.streetHouse");
				Util.set(to,Util.get(from, "declarant.house"),"sender.house");
				Util.set(to,Util.get(from, "declarant.room"),"sender.room");
			} else {
				convertDefendantsDeclarationFromDT(to, from, "sender", "sender");
			}
		} else {
			convertDefendantsDeclarationFromDT(to, from, "sender", "sender");
		}


		Util.set(to,Util.get(from, "senderRegNumberForeignUEO"),"regNumberForeignUEO");
		Util.set(to,Util.get(from, "senderUnifiedCountry.alpha2"),"unifiedCountry.alpha2");
		Util.set(to,Util.get(from, "senderUnifiedCountry.short"),"unifiedCountry.short");
		Util.set(to,Util.get(from, "senderUnifiedCountry.code"),"unifiedCountry.code");
		setSamefields(from, to, "declarantUeoCountry.code");
		setSamefields(from, to, "declarantUeoCountry.short");
		setSamefields(from, to, "declarantUeoCountry.alpha2");
		//декларант: перенос данных из DT в DTS2

		convertDefendantsDeclarationFromDT(to, from, "declarant", "declarant");

		Collection<Instance> wares = (Collection<Instance>) Util.get(from, "wares");

		PredictableType pt = (PredictableType) Util
				.getAttributeType(to.getType(),
						"invoiceDocuments");
		PredictableType pt2 = (PredictableType) Util
				.getAttributeType(to.getType(),
						"invoiceDocuments2");
		Collection<Instance> dtsDocs = (Collection<Instance>) Util.get(to,
				"invoiceDocuments");
		Collection<Instance> dtsDocs2 = (Collection<Instance>) Util.get(to,
				"invoiceDocuments2");

		// Each list holds the keys already added to its own collection. This lets a document shown
		// on several wares appear only once.
		List<String> list = new LinkedList<String>(), list2 = new LinkedList<String>();
		for(Instance ware : wares) {
			Collection<Instance> documents = (Collection<Instance>) Util.get(
					ware, "DTPresentedDocument");
			for(Instance doc : documents) {
				String code = (String)Util.get(doc, "PrDocumentModeCode.code");
				if(code == null) continue;
				// The key is code + number + date text. For example, code "03011", number "A1" and
				// no date give "03011A1". A null number is concatenated as the text "null".
				String number = code + (String)Util.get(doc, "prDocumentNumber");
				Date dateOf = (Date)Util.get(doc, "prDocumentDate");
				if(dateOf != null)
					number += dateOf.toString();
				if("03011,03012,04021".contains(code) && !list.contains(number)) {
					list.add(number);
					Instance in = pt.newInstance();

					Util.set(in,
							code,
							"PrDocumentModeCode.code");
					Util.set(in,
							Util.get(doc, "prDocumentNumber"),
							"PrDocumentNumber");
					Util.set(in, Util.get(doc, "prDocumentDate"),
							"PrDocumentDate");

					dtsDocs.add(in);
				}
				
				if("09017".contains(code) && !list2.contains(number)) {
					list2.add(number);

					Instance in = pt2.newInstance();

					Util.set(in,
							code,
							"PrDocumentModeCode.code");
					Util.set(in,
							Util.get(doc, "prDocumentNumber"),
							"PrDocumentNumber");
					Util.set(in, Util.get(doc, "prDocumentDate"),
							"PrDocumentDate");

					dtsDocs2.add(in);
				}
			}
		}

		String[] sortFields = new String[]{"PrDocumentModeCode.code", "prDocumentNumber"};
		Comparator comparator = new AscInstanceComparator(sortFields);
		// The collection is cleared and refilled so that it iterates in sorted order before
		// sortIndex is renumbered.
		List sortList = new ArrayList(dtsDocs);
		Collections.sort(sortList, comparator);
		dtsDocs.clear();
		dtsDocs.addAll(sortList);

		short i = 0;
		for (Instance in_tmp : dtsDocs) {
			// Positions are 1-based Short values that restart at 1 for each collection.
			Util.set(in_tmp, new Short(++i), "sortIndex");
		}
		
		sortList = new ArrayList(dtsDocs2);
		Collections.sort(sortList, comparator);
		dtsDocs2.clear();
		dtsDocs2.addAll(sortList);
		
		i = 0;
		for (Instance in_tmp : dtsDocs2) {
			Util.set(in_tmp, new Short(++i), "sortIndex");
		}

		//Удостоверение личности
		String fillerIdentityCardCode = (String)Util.get(from,"fillerIdentityCard.code");
		if (fillerIdentityCardCode != null) {
			Util.set(to,fillerIdentityCardCode,"fillerIdentityCard.code");
			Util.set(to,setFillerIdentyCardCode(ctx, fillerIdentityCardCode),"fillerIdentityCard.name");
		}

		//Подписант - таб. нумер
		Util.set(to,Util.get(from,"filler.number"),"filler.number");


		BigDecimal currencyRate = Util.getBigDecimal(from, "currencyExchange.currency");
		BigDecimal currencyRatio = Util.getBigDecimal(from, "currencyRatio");
		String currencyCode = (String)Util.get(from, "currency.code");
		BigDecimal currencyRateUSD = Util.getBigDecimal(from, "currencyExchangeUSD.currency");

		// Only wares whose wareIndex is in this set are copied. Set.contains uses equals, so
		// wareIndex must be a Short to match.
		List<String> selectedWares = parseRange(idxList);
		Set<Short> set = collect(selectedWares);
		Collection<Instance> waresFrom = (Collection<Instance>)Util.get(from, "wares");
		Collection<Instance> waresTo = (Collection<Instance>)Util.get(to, "wares");
		// Target wares are taken in order, one per selected source ware. There must be at least as
		// many target wares as selected ones, otherwise next() throws.
		Iterator<Instance> it = waresTo.iterator();
		for (Instance wareFrom : waresFrom) {
			if(set.contains(Util.get(wareFrom, "wareIndex"))) {
				// по всем выбранным
				Instance wareTo = it.next();
				BigDecimal invoiceCost = Util.getBigDecimal(wareFrom, "invoiceCost");
				BigDecimal customsCost = Util.getBigDecimal(wareFrom, "customCost");

				// With a zero or missing rate or ratio, the cost fields of the target ware are
				// left unchanged.
				if (!MathUtil.isNullOrZero(currencyRate) && !MathUtil.isNullOrZero(currencyRatio)) {

					if ("6".equals(method)) {
						// Invoice cost is derived back from customs cost. For example, customs
						// 7500 with ratio 1 and rate 75 gives 100.00 at scale 2. Additional costs
						// are cleared because customs cost already includes them.
						BigDecimal contractCost = customsCost.multiply(currencyRatio).divide(currencyRate, CurrencyUtil.getCurrencyScale(currencyCode), BigDecimal.ROUND_HALF_UP);
						Util.set(wareTo, contractCost.doubleValue(), "invoiceCost");
						Util.set(wareTo, customsCost.doubleValue(),
								"contractCost");	
						Util.set(wareTo, customsCost.doubleValue(),
								"totalRubCost");
						Util.set(wareTo, null,
								"transportationCost");
						Util.set(wareTo, null,
								"insuranceCost");
						Util.set(wareTo, null,
								"shipmentCost");
						Util.set(wareTo, customsCost.doubleValue(),
								"customsRubCost");
						if (!MathUtil.isNullOrZero(currencyRateUSD)) {
							// USD amounts are always rounded half-up to 2 decimals.
							BigDecimal customsContractCost = customsCost.divide(
									currencyRateUSD, 2, BigDecimal.ROUND_HALF_UP);
							Util.set(wareTo, customsContractCost.doubleValue(),
									"customsContractCost");
						}
					} else {
						// contractCost is invoice * rate / ratio. For example, 100 * 75 / 1 gives
						// 7500.
						BigDecimal contractCost = invoiceCost.multiply(currencyRate).divide(currencyRatio, CurrencyUtil.getDefaultCurrencyScale(from), BigDecimal.ROUND_HALF_UP);
						Util.set(wareTo, contractCost.doubleValue(),
								"contractCost");
						Util.set(wareTo, contractCost.doubleValue(),
								"totalRubCost");
						BigDecimal transportationCost = Util.getBigDecimal(wareTo, "transportationCost");
						BigDecimal insuranceCost = Util.getBigDecimal(wareTo, "insuranceCost");
						BigDecimal shipmentCost = Util.getBigDecimal(wareTo, "shipmentCost");
						// Transport, insurance and shipment values are read from the target ware,
						// so they must already be present there.
						BigDecimal totalBCost = transportationCost.add(insuranceCost).add(shipmentCost);
						Util.set(wareTo, totalBCost.doubleValue(), "totalBCost");
						BigDecimal customsRubCost = contractCost.add(totalBCost);
						Util.set(wareTo, customsRubCost.doubleValue(), "customsRubCost");
						if (!MathUtil.isNullOrZero(currencyRateUSD)) {
							BigDecimal customsContractCost = customsRubCost.divide(currencyRateUSD, 2, BigDecimal.ROUND_HALF_UP);
							Util.set(wareTo, customsContractCost.doubleValue(), "customsContractCost");
						}
					}
					BigDecimal m5g14 = Util.getBigDecimal(wareTo, "m5g14");
					BigDecimal m5g15 = Util.getBigDecimal(wareTo, "m5g15");
					BigDecimal m5g16 = Util.getBigDecimal(wareTo, "m5g16");
					// m5customsRubCost is the sum of the three m5 columns.
					BigDecimal m5customsRubCost = m5g14.add(m5g15).add(m5g16);
					Util.set(wareTo, m5customsRubCost.doubleValue(), "m5customsRubCost");
					if (!MathUtil.isNullOrZero(currencyRateUSD)) {
						BigDecimal m5customsContractCost = m5customsRubCost.divide(currencyRateUSD, 2, BigDecimal.ROUND_HALF_UP);
						Util.set(wareTo, m5customsContractCost.doubleValue(), "m5customsContractCost");
					}
				}

				if (isFill(wareFrom)) {
					// расчитываем дополнительно расчет поля G11 гр.2
					String fieldName = findSameUnit(wareFrom);
					Double quantity = (Double)Util.get(wareFrom, fieldName);
					// A null or zero quantity skips the whole G11 block.
					if (quantity != null && !new Double(0).equals(quantity)) {
						// The product is computed in double and only then rounded to the default
						// currency scale.
						BigDecimal res = 
								new BigDecimal(((Double)Util.get(wareFrom, "corAssessedCost.cost")) *
										((Double)Util.get(wareFrom, "corCurrencyExchange.currency")))
								.setScale(CurrencyUtil.getDefaultCurrencyScale(from), BigDecimal.ROUND_HALF_UP);
						Util.set(wareTo, res.doubleValue(), "m2g11");

						// The corrected and original quantities, with their units, are recorded
						// only when they differ. m2g17a is the corrected quantity and m2g17b the
						// ware's own.
						if (!quantity.equals(
								Util.get(wareFrom, "corAssessedQuantity"))) {
							Util.set(wareTo, 
									Util.get(wareFrom, "corAssessedQuantity"), 
									"m2g17a");
							Util.set(wareTo, quantity, "m2g17b");

							Util.set(wareTo,
									Util.get(wareFrom, "corUnit.code"),
									"m2g17aUnit.code");
							Util.set(wareTo,
									Util.get(wareFrom, "corUnit.short"),
									"m2g17aUnit.short");

							// With an empty unit name, the m2g17b unit is left as it is.
							if (!"".equals(findUnit(fieldName)))
								//переопределяем что бы для нетто была нужная единица измерения
								if ("net".equals(findUnit(fieldName))) {
									Util.set(wareTo, "166", "m2g17bUnit.code");
									Util.set(wareTo, "КГ", "m2g17bUnit.short");
								}
								else {
									Util.set(wareTo,
											Util.get(wareFrom,
													findUnit(fieldName) + ".code"),
													"m2g17bUnit.code");
									Util.set(wareTo,
											Util.get(wareFrom,
													findUnit(fieldName) + ".short"),
													"m2g17bUnit.short");
								}
						}

						BigDecimal g13 = BigDecimal.ZERO;
						String []sumProperties13 = {
								"m2g12a", "m2g12b", "m2g12v", "m2g12g", "m2g12d"
						};
						g13 = sumProperties(sumProperties13,wareTo);

						BigDecimal g15 = BigDecimal.ZERO;
						String []sumProperties15 = {
								"m2g14a", "m2g14b", "m2g14v", "m2g14g", "m2g14d"
						};
						g15 = sumProperties(sumProperties15,wareTo);

						// m2g16 = G11 - G13 + G15. For example, 1000 - 50 + 20 = 970.
						if (g13 != null)
							res = res.subtract(g13);
						if (g15 != null)
							res = res.add(g15);

						Util.set(wareTo, res.doubleValue(), "m2g16");

						if (Util.get(wareTo, "m2g17a") != null &&
								!new Double(0).equals(Util.get(wareTo, "m2g17a")) &&
								Util.get(wareTo, "m2g17b") != null &&
								!new Double(0).equals(Util.get(wareTo, "m2g17b")) &&
								Util.get(wareTo, "m2g16") != null) {
							// Value is rescaled by quantity: m2g16 * m2g17b / m2g17a. For example,
							// 970 * 10 / 20 = 485. Both quantities must be non-zero.
							BigDecimal res1 = new BigDecimal(
									(Double)Util.get(wareTo, "m2g16") * 
									(Double)Util.get(wareTo, "m2g17b") /
									(Double)Util.get(wareTo, "m2g17a"))
							.setScale(CurrencyUtil.getDefaultCurrencyScale(from), BigDecimal.ROUND_HALF_UP);
							Util.set(wareTo, res1.doubleValue(), "m2customsRubCost");
						}
						else
							if (Util.get(wareTo, "m2g17a") == null &&
							Util.get(wareTo, "m2g17b") == null &&
							Util.get(wareTo, "m2g16") != null) {
						Util.set(wareTo, Util.get(wareTo, "m2g16"), "m2customsRubCost");
						}
						// The USD rate here is read from the target declaration, not from the
						// source.
						if (Util.get(to, "currencyExchangeUSD.currency") != null &&
								!"".equals(Util.get(to, "currencyExchangeUSD.currency")) &&
								Util.get(wareTo, "m2customsRubCost") != null &&
								!"".equals(Util.get(wareTo, "m2customsRubCost"))) {
							BigDecimal res1 = new BigDecimal(
									(Double)Util.get(wareTo, "m2customsRubCost") / 
									(Double)Util.get(to, "currencyExchangeUSD.currency"))
							.setScale(2, BigDecimal.ROUND_HALF_UP);
							Util.set(wareTo, res1.doubleValue(), "m2customsContractCost");
						} 
					}
				}
			}
		}

		// Corrections point RefDocumentID at the stored request's file guid instead of the
		// uniqueKey set earlier.
		if(Util.instanceOf(from,"KDTDeclaration")){
			String dtFileGuid = getFileGuidByRegNo((String)Util.get(from, "CorrectionRegNum"));
			Util.set(to, dtFileGuid, "RefDocumentID");
		}
		// Runs after wares are filled, with the same ware selection.
		defineDeliveryCustoms(to, from, idxList);

		convertContactList(from, to, "filler", "DTContactList", "Dts2ContactList");
	}

	/**
	 * Returns "" when no request has this registration number. Otherwise it returns the stored
	 * guid with all hyphens removed.
	 */
	private String getFileGuidByRegNo(String regNo) throws UJSException {

		// The connection comes from the Hibernate session kept in the HTTP session, so here it is
		// only committed, never closed.
		Session session = (Session) request.getSession().getAttribute(
				"hibernate_session");
		Connection con = null;
		String fileGuid = "";
		try {
			con = session.connection();
			PreparedStatement ps = con.prepareStatement("select * from requests w where w.rq_regno = ?");
			ps.setString(1, regNo);
			ResultSet rs = ps.executeQuery();

			// Only the first matching row is used.
			if(rs.next()) {
				fileGuid = rs.getString("RQ_FILEGUID");
			}

		} catch (SQLException e) {
			e.printStackTrace();
			throw new UJSException(
					"Невозможно выполнить SQL операцию.", e);
		} finally {
			try {
				// The commit runs even after a failed query. An error during commit is only
				// printed.
				if (con != null && !con.isClosed()) {
					con.commit();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return fileGuid.replaceAll("-","");
	}
}
