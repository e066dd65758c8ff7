package com.torvaren.customs.convert.activity;
import com.torvaren.customs.condition.activity.SetCurrentExchange;
import com.torvaren.customs.condition.activity.SetDefaultCurrency;
import com.torvaren.customs.condition.activity.SetRegistrationNumber;
import com.torvaren.customs.condition.activity.SetSettings;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import org.configurator.Instance;

public class ConvertKindToKind implements Activity {
	private Context ctx = null;
	private HttpServletRequest request = null;
	private Form user = null;

	/**
	 * Copies the six IdCard address fields under both prefixes. Country fields are copied only
	 * when the target is a TDDeclaration, under the suffixed names chosen below.
	 */
	private void convertIdCardAddress(Instance to, Instance from, String nameFrom, String nameTo) {
		Util.set(to, Util.get(from, nameFrom + "IdCard.postalCode"), nameTo + "IdCard.postalCode");
		Util.set(to, Util.get(from, nameFrom + "IdCard.region"), nameTo + "IdCard.region");
		Util.set(to, Util.get(from, nameFrom + "IdCard.city"), nameTo + "IdCard.city");
		Util.set(to, Util.get(from, nameFrom + "IdCard.streetHouse"), nameTo + "IdCard.streetHouse");
		Util.set(to, Util.get(from, nameFrom + "IdCard.house"), nameTo + "IdCard.house");
		Util.set(to, Util.get(from, nameFrom + "IdCard.room"), nameTo + "IdCard.room");
		if (Util.instanceOf(to, "TDDeclaration")) {
			if (nameFrom.equals("declarant")) {
				// For the declarant, a present identity card code selects the IdCardReg fields on
				// both sides. Without it the target uses OrgIdCard and the source keeps IdCardReg.
				if (Util.get(from, nameFrom + "IdentityCard.code") != null) {
					Util.set(to, Util.get(from, nameFrom + "IdentityCard.code"), nameFrom + "IdentityCard.code");
					nameTo += "IdCardReg";
					nameFrom += "IdCardReg";
				} else if (nameFrom.equals("recipient")) {
					if (Util.get(from, nameFrom + "IdentityCard.code") != null) {
						Util.set(to, Util.get(from, nameFrom + "IdentityCard.code"), nameFrom + "IdentityCard.code");
						nameTo += "OrgIdCard";
						nameFrom += "IdCardReg";
					}
				} else if (nameFrom.equals("sender")) {
					if (Util.get(from, nameFrom + "IdentityCard.code") != null) {
						Util.set(to, Util.get(from, nameFrom + "IdentityCard.code"), nameFrom + "IdentityCard.code");
						nameTo += "OrgIdCard";
						nameFrom += "IdCardReg";
					}
				} else {
					nameTo += "OrgIdCard";
					nameFrom += "IdCardReg";
				}
			} else if (Util.instanceOf(to, "DTDeclaration")) {
				nameFrom += "OrgIdCard";
				nameTo += "IdCardReg";
			}
			Util.set(to, Util.get(from, nameFrom + "Country.alpha2"), nameTo + "Country.alpha2");
			Util.set(to, Util.get(from, nameFrom + "Country.short"), nameTo + "Country.short");
			Util.set(to, Util.get(from, nameFrom + "Country.code"), nameTo + "Country.code");

			// The foreign registration and unified-country fields are copied only when the source
			// prefix has become a sender or recipient name ending in IdCardReg or OrgIdCard.
			if (nameFrom.equals("senderIdCardReg") || nameFrom.equals("senderOrgIdCard")) {
				Util.set(to, Util.get(from, "senderRegNumberForeignUEO"), "senderRegNumberForeignUEO");
				Util.set(to, Util.get(from, "senderUnifiedCountry.code"), "senderUnifiedCountry.code");
				Util.set(to, Util.get(from, "senderUnifiedCountry.alpha2"), "senderUnifiedCountry.alpha2");
				Util.set(to, Util.get(from, "senderUnifiedCountry.short"), "senderUnifiedCountry.short");
			} else if (nameFrom.equals("recipientIdCardReg") || nameFrom.equals("recipientOrgIdCard")) {
				Util.set(to, Util.get(from, "recipientRegNumberForeignUEO"), "recipientRegNumberForeignUEO");
				Util.set(to, Util.get(from, "recipientUnifiedCountry.code"), "recipientUnifiedCountry.code");
				Util.set(to, Util.get(from, "recipientUnifiedCountry.alpha2"), "recipientUnifiedCountry.alpha2");
				Util.set(to, Util.get(from, "recipientUnifiedCountry.short"), "recipientUnifiedCountry.short");
			}
		}
	}

	private void dt(Instance to, Instance from) throws Exception {
		defaultSet(to);
		SetSettings.set(ctx.getTypeFactory(), user.getInstance(), request);
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) request.getSession().getAttribute("_settings_value_");
		SetRegistrationNumber.set(to, map);

		Date declarationDate = (Date) Util.get(to, "declarationDate");
		SetCurrentExchange.setExchangeEUROnDeclDate(to, declarationDate);
		// An existing cost currency code is kept; the default is set only when it is empty or
		// null.
		if (Util.isEmptyOrNull(to, "CustCostCurrencyCode.alpha3")) {
			SetDefaultCurrency.set(to, declarationDate);
		}
		Util.set(to, null, "applyRateDate");
		
		convertIdCardAddress(to, from, "sender", "sender");
		convertIdCardAddress(to, from, "recipient", "recipient");
		// The carrier's data on the source lands in the payer fields of the target.
		convertIdCardAddress(to, from, "carrier", "payer");
		convertIdCardAddress(to, from, "declarant", "declarant");
		// A TDImEPI source copies recipient data into declarant and payer and clears the
		// destination country.
		if ("TDImEPI".equals(from.getName())) {
			convertDefendantsDeclaration(to, from, "recipient", "declarant");
			convertDefendantsDeclaration(to, from, "recipient", "payer");
			Util.set(to, null, "DestinationCountry.alpha2");
			Util.set(to, null, "DestinationCountry.short");
			Util.set(to, null, "DestinationCountry.code");
		}

		@SuppressWarnings("unchecked")
		Collection<Instance> wares = (Collection<Instance>) Util.get(from, "wares");
		@SuppressWarnings("unchecked")
		Collection<Instance> waresTo = (Collection<Instance>) Util.get(to, "wares");
		// Wares are paired by position, so the target must hold at least as many wares as the
		// source or it.next() throws NoSuchElementException.
		Iterator<Instance> it = waresTo.iterator();
		for(Instance w: wares){
			Instance wareTo = it.next();
			if(Util.get(w, "description") != null){
				String desc = (String)Util.get(w, "description");
				// text past the first 233 characters goes into extra description records of up to 250 characters
				if(desc.length() > 233){
					desc = desc.substring(233);
					@SuppressWarnings("unchecked")
					Collection<Instance> descTo = (Collection<Instance>)Util.get(wareTo, "DTWareDescription");
					Short sortIndex = 1;
					// Example: a 600-character description leaves 367 characters. They become one
					// 250-character record with sortIndex 1, then a final 117-character record
					// with sortIndex 2. A remainder of exactly 250 goes into the single final
					// record.
					while(desc.length() > 250){
						Instance d = ctx.getTypeFactory().getType("DTWareDescription").newInstance();
						Util.set(d, desc.substring(0, 250), "description");
						Util.set(d, sortIndex, "sortIndex");
						descTo.add(d);
						d.store();
						desc = desc.substring(250);
						sortIndex++;
					}
					Instance d = ctx.getTypeFactory().getType("DTWareDescription").newInstance();
					Util.set(d, desc, "description");
					Util.set(d, sortIndex, "sortIndex");
					descTo.add(d);
					d.store();
				}
			}
		}
	}
}
