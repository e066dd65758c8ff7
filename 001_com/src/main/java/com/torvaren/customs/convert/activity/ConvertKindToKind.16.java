package com.torvaren.customs.convert.activity;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;

/**
 * Activity that copies one declaration kind into another, field by field, and builds the selected
 * vehicle lines of the target from those of the source.
 */
public class ConvertKindToKind implements Activity {

	/**
	 * Only getCustomsName reads this field; the other methods use their own ctx parameter, which
	 * shadows it.
	 */
	private Context ctx = null;

	/**
	 * Fills a target of one of the DT kinds from a source carrying transportDetails. Only
	 * transport entries whose sortIndex is in idxList become wares.
	 */
	private void usFromPD(Instance to, Instance from, String idxList,
			Context ctx) throws Exception {
		defaultSet(to);

		// declarant
		setSamefields(from, to, "declarantIdCard.number");
		setSamefields(from, to, "declarantIdCard.numberRB");
		setSamefields(from, to, "declarantIdCard.dateOfGrant");
		setSamefields(from, to, "declarantIdCard.region");
		setSamefields(from, to, "declarantIdCard.city");
		setSamefields(from, to, "declarantIdCard.streetHouse");
		setSamefields(from, to, "declarantIdCard.house");
		setSamefields(from, to, "declarantIdCard.room");

		setSamefields(from, to, "declarantIdCardRegCountry.alpha2");
		setSamefields(from, to, "declarantIdCardRegCountry.short");
		setSamefields(from, to, "declarantIdCardRegCountry.code");

		setSamefields(from, to, "declarantIdentityCard.code");
		setSamefields(from, to, "declarantIdentityCardCountry.alpha2");
		setSamefields(from, to, "declarantIdentityCardCountry.short");
		setSamefields(from, to, "declarantIdentityCardCountry.code");

		// Surname and name must be present, since toString is called on them. A missing middle
		// name leaves a trailing space, so "A" and "B" give "A B ".
		Util.set(
				to,
				Util.get(from, "declarantIdCard.surname").toString()
						+ " "
						+ Util.get(from, "declarantIdCard.name").toString()
						+ " "
						+ (Util.get(from, "declarantIdCard.middleName") != null ? Util
								.get(from, "declarantIdCard.middleName") : ""),
				"declarantIdCard.FIO");

		// filler
		setSamefields(from, to, "fillerDTCertificateNumber.licenseNumber");

		setSamefields(from, to, "fillerDTContractNumber");
		setSamefields(from, to, "fillerDTContractDate");
		setSamefields(from, to, "fillerIdentityCardCountry.alpha2");
		setSamefields(from, to, "fillerIdentityCardCountry.code");
		setSamefields(from, to, "fillerIdentityCardCountry.short");
		setSamefields(from, to, "fillerIdentityCard.code");
		setSamefields(from, to, "filler.number");
		setSamefields(from, to, "filler.dateOfGrant");
		setSamefields(from, to, "filler.surname");
		setSamefields(from, to, "filler.name");
		setSamefields(from, to, "filler.middleName");
		setSamefields(from, to, "filler.position");

		Util.set(to, Util.get(from, "departureCountry.alpha2"),
				"DispatchCountry.alpha2");
		Util.set(to, Util.get(from, "departureCountry.short"),
				"DispatchCountry.short");
		Util.set(to, Util.get(from, "departureCountry.code"),
				"DispatchCountry.code");

		String wareType = "";
		// The first matching check wins, so the specific kinds are tested before DTEDUS and DTUS.
		// If none matches, wareType stays empty.
		if (Util.instanceOf(to, "DTEDUSFL"))
			wareType = "DTEDUSFLWare";
		else if (Util.instanceOf(to, "DTEDUSUL"))
			wareType = "DTEDUSULWare";
		else if (Util.instanceOf(to, "DTUSFL"))
			wareType = "DTUSFLWare";
		else if (Util.instanceOf(to, "DTUSUL"))
			wareType = "DTUSULWare";
		else if (Util.instanceOf(to, "DTEDUS"))
			wareType = "DTEDUSWare";
		else if (Util.instanceOf(to, "DTUS"))
			wareType = "DTUSWare";

		List<String> selectedWares = parseRange(idxList);
		Set<Short> set = collect(selectedWares);
		Collection<Instance> transportDetails = (Collection<Instance>) Util
				.get(from, "transportDetails");
		Collection<Instance> waresTo = (Collection<Instance>) Util.get(to,
				"wares");
		for (Instance t : transportDetails) {

			// The set holds Short values, so a sortIndex stored as any other number type never
			// matches and the entry is skipped.
			if (set.contains(Util.get(t, "sortIndex"))) {
				Instance wareTo = ctx.getTypeFactory().getType(wareType)
						.newInstance();
				Util.set(wareTo, Util.get(t, "vin"), "utAutoVin");
				Util.set(wareTo, Util.get(t, "MarkiTSCode.name"), "utAutoMark");
				Util.set(wareTo, Util.get(t, "modelName"), "utAutoModel");
				// engineVolumeQuanity must be present and numeric, because it is parsed through
				// its string form.
				Util.set(wareTo,
						new Double(Util.get(t, "engineVolumeQuanity").toString()),
						"quantity");
				Util.set(wareTo, "111", "unit.code");
				Util.set(wareTo, "СМ3", "unit.short");
				Util.set(wareTo, Util.get(t, "manufactureDate"),
						"utAutoDateIssue");
				waresTo.add(wareTo);
			}

		}
		// Stores every ware in the collection, including any that were there before this call.
		for (Instance w : waresTo) {
			w.store();
		}

	}

	/**
	 * Fills a target carrying transportDetails from a declaration, turning each selected ware (by
	 * wareIndex) into one PDTransportDetails entry.
	 */
	private void pdFromUs(Instance to, Instance from, String idxList,
			Context ctx) throws Exception {
		defaultSet(to);

		Util.set(to, "BY", "destinationCountry.alpha2");
		Util.set(to, "112", "destinationCountry.code");
		Util.set(to, "БЕЛАРУСЬ", "destinationCountry.short");

		setSamefields(from, to, "outNumber");

		// declarant
		setSamefields(from, to, "declarantIdCard.number");
		setSamefields(from, to, "declarantIdCard.numberRB");
		setSamefields(from, to, "declarantIdCard.dateOfGrant");
		setSamefields(from, to, "declarantIdCard.region");
		setSamefields(from, to, "declarantIdCard.city");
		setSamefields(from, to, "declarantIdCard.streetHouse");
		setSamefields(from, to, "declarantIdCard.house");
		setSamefields(from, to, "declarantIdCard.room");

		setSamefields(from, to, "declarantIdCardRegCountry.alpha2");
		setSamefields(from, to, "declarantIdCardRegCountry.short");
		setSamefields(from, to, "declarantIdCardRegCountry.code");

		setSamefields(from, to, "declarantIdentityCard.code");
		setSamefields(from, to, "declarantIdentityCardCountry.alpha2");
		setSamefields(from, to, "declarantIdentityCardCountry.short");
		setSamefields(from, to, "declarantIdentityCardCountry.code");

		if (Util.get(from, "declarantIdCard.FIO") != null) {
			String[] fio = Util.get(from, "declarantIdCard.FIO").toString()
					.split(" ");
			// Only a two- or three-part FIO is split. Any other count, including extra parts from
			// doubled spaces, leaves the name fields unset.
			if (fio.length == 2) {
				Util.set(to, fio[0], "declarantIdCard.surname");
				Util.set(to, fio[1], "declarantIdCard.name");
			} else if (fio.length == 3) {
				Util.set(to, fio[0], "declarantIdCard.surname");
				Util.set(to, fio[1], "declarantIdCard.name");
				Util.set(to, fio[2], "declarantIdCard.middleName");
			}
		}

		// filler
		setSamefields(from, to, "fillerDTCertificateNumber.licenseNumber");
		setSamefields(from, to, "fillerDTContractNumber");
		setSamefields(from, to, "fillerDTContractDate");
		// The certificate country is taken from the declarant's identity card country, not from a
		// filler field.
		Util.set(to, Util.get(from, "declarantIdentityCardCountry.code"),
				"fillerDTCercificateCountry.code");
		Util.set(to, Util.get(from, "declarantIdentityCardCountry.alpha2"),
				"fillerDTCercificateCountry.alpha2");
		Util.set(to, Util.get(from, "declarantIdentityCardCountry.short"),
				"fillerDTCercificateCountry.short");
		setSamefields(from, to, "fillerIdentityCardCountry.alpha2");
		setSamefields(from, to, "fillerIdentityCardCountry.code");
		setSamefields(from, to, "fillerIdentityCardCountry.short");

		setSamefields(from, to, "fillerIdentityCard.code");
		setSamefields(from, to, "filler.number");
		setSamefields(from, to, "filler.dateOfGrant");
		setSamefields(from, to, "filler.surname");
		setSamefields(from, to, "filler.name");
		setSamefields(from, to, "filler.middleName");
		setSamefields(from, to, "filler.position");
		Util.set(to, "11004", "fillerDocument.code");
		Util.set(to, Util.get(from, "filler.prDocNumber"),
				"filler.prDocNumber");
		Util.set(to, Util.get(from, "filler.prDocDate"), "filler.prDocDate");

		Util.set(to, Util.get(from, "DispatchCountry.alpha2"),
				"departureCountry.alpha2");
		Util.set(to, Util.get(from, "DispatchCountry.short"),
				"departureCountry.short");
		Util.set(to, Util.get(from, "DispatchCountry.code"),
				"departureCountry.code");
		Util.set(to, "1", "transportTransferPurposeCode");
		List<String> selectedWares = parseRange(idxList);
		Set<Short> set = collect(selectedWares);
		Collection<Instance> transportDetails = (Collection<Instance>) Util
				.get(to, "transportDetails");
		Collection<Instance> waresTo = (Collection<Instance>) Util.get(from,
				"wares");
		for (Instance w : waresTo) {
			// For these two ware kinds quantity is copied only when present. In the other branch
			// it is copied as it is.
			if ((Util.instanceOf(w, "DTEDUSULWare") || Util.instanceOf(w,
					"DTUSULWare"))) {
				if (set.contains(Util.get(w, "wareIndex"))) {
					Instance transportDetail = ctx.getTypeFactory()
							.getType("PDTransportDetails").newInstance();
					Util.set(transportDetail, Util.get(w, "utAutoVin"), "vin");
					Util.set(transportDetail, Util.get(w, "utAutoMark"),
							"MarkiTSCode.name");
					Util.set(transportDetail, Util.get(w, "utAutoModel"),
							"modelName");
					Util.set(transportDetail, Util.get(w, "utAutoDateIssue"),
							"manufactureDate");
					Util.set(transportDetail, "30", "transportCode");
					Util.set(transportDetail, "BN", "transportIdentifier");
					if (Util.get(w, "quantity") != null)
						Util.set(transportDetail, Util.get(w, "quantity"),
								"engineVolumeQuanity");
					Util.set(transportDetail, Util.get(w, "manufactureDate"),
							"utAutoDateIssue");
					transportDetails.add(transportDetail);
				}
			} else {
				if (set.contains(Util.get(w, "wareIndex"))) {
					Instance transportDetail = ctx.getTypeFactory()
							.getType("PDTransportDetails").newInstance();
					Util.set(transportDetail, Util.get(w, "utAutoVin"), "vin");
					Util.set(transportDetail, Util.get(w, "utAutoMark"),
							"MarkiTSCode.name");
					Util.set(transportDetail, Util.get(w, "utAutoModel"),
							"modelName");
					Util.set(transportDetail, "BN", "transportIdentifier");
					Util.set(transportDetail, "30", "transportCode");
					Util.set(transportDetail, Util.get(w, "quantity"),
							"engineVolumeQuanity");
					Util.set(transportDetail, Util.get(w, "manufactureDate"),
							"utAutoDateIssue");
					Util.set(transportDetail,
							Util.get(w, "utAutoDateIssue"),
							"manufactureDate");
					transportDetails.add(transportDetail);
				}
			}
		}
		// Stores every transport entry, including any that were there before this call.
		for (Instance t : transportDetails)
			t.store();

	}

	/**
	 * Sets the delivery customs code and name from the "09013" documents of the first ware whose
	 * wareIndex is selected. Later matching documents of that ware overwrite earlier ones.
	 */
	private void defineDeliveryCustoms(Instance to, Instance from, String idxList) {
		List<String> selectedWares = parseRange(idxList);
		Set<Short> set = collect(selectedWares);
		Collection<Instance> waresFrom = (Collection<Instance>) Util.get(from,
				"wares");
		for (Instance w : waresFrom) {
			if (!set.contains(Util.get(w, "wareIndex")))
				continue;
			Collection<Instance> docs = (Collection<Instance>) Util.get(w,
					"DTPresentedDocument");
			if (docs != null)
				for (Instance doc : docs) {
					if (Util.isEquals(doc, "PrDocumentModeCode.code", "09013")) {
						String number = (String) Util.get(doc,
								"prDocumentNumber");
						if (number == null)
							continue;
						int slashPos = number.indexOf('/');
						String customsCode = "";
						// With either three-character prefix, that prefix is dropped and five
						// characters must remain before the slash, e.g. "11212345/..." gives
						// "12345". Without it, exactly eight characters are needed, e.g.
						// "06011000/..." gives "06011000".
						if (number.startsWith("112")
								|| number.startsWith("398")) {
							customsCode = number.substring(3,
									slashPos > -1 ? slashPos : number.length());
							if (customsCode.length() != 5)
								continue;
						} else {
							customsCode = number.substring(0,
									slashPos > -1 ? slashPos : number.length());
							if (customsCode.length() != 8)
								continue;
						}
						String customsName = getCustomsName(w.getType(),
								customsCode);

						// An empty name means the lookup found no single match, and then neither
						// field is set.
						if (!"".equals(customsName)) {
							Util.set(to, customsCode, "deliveryCustomsCode");
							Util.set(
									to,
									customsName.length() > 40 ? customsName
											.substring(0, 40) : customsName,
									"deliveryCustomsName");
						}
					}

				}
			// Only the first selected ware is examined, whether or not it yielded a code.
			break;
		}
	}

	/**
	 * Entries that are not whole numbers or fall outside the short range are skipped, so "5", "x"
	 * and "40000" give {5}. A null list gives an empty set.
	 */
	private Set<Short> collect(List<String> iid) {
		Set<Short> set = new HashSet<Short>();
		if (iid == null)
			return set;
		for (String id : iid) {
			try {
				set.add(Short.parseShort(id));
			} catch (NumberFormatException e) {
			}
		}
		return set;
	}

	/**
	 * Same as collect but for long values. Entries that do not parse are skipped.
	 */
	private Set<Long> collectLong(List<String> iid) {
		Set<Long> set = new HashSet<Long>();
		if (iid == null)
			return set;
		for (String id : iid) {
			try {
				set.add(Long.parseLong(id));
			} catch (NumberFormatException e) {
			}
		}
		return set;
	}

	private boolean isFill(Instance ware) {
		// True only when cost and exchange are present and non-zero, quantity is above zero, and
		// both codes are non-empty. The numeric fields must hold Double values for the casts to
		// succeed.
		if ((Double) Util.get(ware, "corAssessedCost.cost") != null
				&& !new Double(0.0).equals(Util.get(ware,
						"corAssessedCost.cost"))
				&& (String) Util.get(ware, "corCurrency.code") != null
				&& !"".equals(Util.get(ware, "corCurrency.code"))
				&& ((Double) Util.get(ware, "corCurrencyExchange.currency") != null)
				&& !new Double(0.0).equals(Util.get(ware,
						"corCurrencyExchange.currency"))
				&& ((Double) Util.get(ware, "corAssessedQuantity") != null) && ((Double) Util
				.get(ware, "corAssessedQuantity")) > new Double(0.0)
				&& (String) Util.get(ware, "corUnit.code") != null
				&& !"".equals(Util.get(ware, "corUnit.code")))
			return true;
		else
			return false;

	}

	/**
	 * The first unit field equal to corUnit.code decides the result, and "166" is tested before
	 * unit and unitExcise. corUnit.code must not be null. "" means no match.
	 */
	private String findSameUnit(Instance ware) {
		if (Util.get(ware, "corUnit.code")
				.equals(Util.get(ware, "unitDue.code")))
			return "dueQuantity";
		else if (Util.get(ware, "corUnit.code").equals(
				Util.get(ware, "unitAdd.code")))
			return "unitAmount";
		else if ("166".equals(Util.get(ware, "corUnit.code")))
			return "netWeight";
		else if (Util.get(ware, "corUnit.code").equals(
				Util.get(ware, "unit.code")))
			return "quantity";
		else if (Util.get(ware, "corUnit.code").equals(
				Util.get(ware, "unitExcise.code")))
			return "exciseQuantity";
		else
			return "";

	}

	/**
	 * Each value goes through its string form, so Double 0.1 and 0.2 sum to exactly 0.3. Null
	 * properties are skipped, and none present gives zero.
	 */
	private BigDecimal sumProperties(String[] allProperties, Instance ware) {
		BigDecimal res = BigDecimal.ZERO;
		for (String property : allProperties) {
			Object number = Util.get(ware, property);
			if (number != null) {
				res = res.add(new BigDecimal(number.toString()));
			}
		}
		return res;
	}

	/**
	 * Maps a property name returned by findSameUnit to its unit field prefix. Unknown names give
	 * "".
	 */
	private String findUnit(String name) {
		if (name.equals("dueQuantity"))
			return "unitDue";
		else if (name.equals("unitAmount"))
			return "unitAdd";
		else if (name.equals("netWeight"))
			return "net";
		else if (name.equals("quantity"))
			return "unit";
		else if (name.equals("exciseQuantity"))
			return "unitExcise";
		else
			return "";

	}

	/**
	 * This lookup and the three below return the name only when exactly one classifier entry
	 * matches. Zero or several matches give "".
	 */
	private String setOrgNameBylicenseNumber(Context ctx, String licenseNumber) {
		Type type = ctx.getTypeFactory().getType("AgentClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, licenseNumber, "licenseNumber");
		Util.set(ex, null, "name");
		// Both dates are the current date, passed as the bounds for the OnOff filter.
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type).filterByExample(
				"OnOff", ex).getInstances();
		if (col.size() == 1) {
			String name = (String) Util.get(col.iterator().next(), "name");
			return name;
		} else {
			return "";
		}
	}

	private String setDocNameByDocCode(Context ctx, String docCode) {
		Type type = ctx.getTypeFactory().getType("DocumentTypeClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, docCode, "code");
		Util.set(ex, null, "name");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type).filterByExample(
				"OnOff", ex).getInstances();
		if (col.size() == 1) {
			String name = (String) Util.get(col.iterator().next(), "name");
			return name;
		} else {
			return "";
		}
	}

	private String setFillerIdentyCardCode(Context ctx, String docCode) {
		Type type = ctx.getTypeFactory().getType("DocTypeRBClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, docCode, "code");
		Util.set(ex, null, "name");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type).filterByExample(
				"OnOff", ex).getInstances();
		if (col.size() == 1) {
			String name = (String) Util.get(col.iterator().next(), "name");
			return name;
		} else {
			return "";
		}
	}

	private String setCountryShortByCode(Context ctx, String Code) {
		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, Code, "code");
		Util.set(ex, null, "short");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type).filterByExample(
				"OnOff", ex).getInstances();
		if (col.size() == 1) {
			String countryShort = (String) Util.get(col.iterator().next(),
					"short");
			return countryShort;
		} else {
			return "";
		}
	}

	private String getCustomsName(final Type type, final String code) {
		Date globalDate = Util.getCurrentDate();

		Instance ex = ctx.getTypeFactory()
				.getType("CommonBorderCustomsClassifier").newInstance();
		Util.set(ex, code, "code");
		Util.set(ex, globalDate, "onDate");
		Util.set(ex, globalDate, "offDate");

		// The filter runs on the type passed in, using the example built from
		// CommonBorderCustomsClassifier.
		Collection<Instance> col = ((PredictableType) type)
				.filterByExample("OnOffEquals", ex).getInstances();
		if (col.size() == 1) {
			return (String) Util.get(col.iterator().next(), "name");
		}
		return "";
	}

}
