package com.torvaren.customs.convert.activity;

import com.torvaren.customs.util.StringUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.configurator.Attribute;
import org.configurator.Instance;

/**
 * Copies declaration data between DT-style and VDT-style instances by building attribute paths
 * from component names. ctx must be set before any method that creates instances or looks up types
 * runs.
 */
public class ConvertKindToKind implements Activity {
	private Context ctx = null;
	/**
	 * Copies one party (e.g. sender) from a DT declaration into recipient. Source paths use
	 * "OrgRegCountryCode" where target paths use "OrgRegCountry", and FromVDT does the opposite
	 * rename. Main, IdCard and Branch addresses are each copied right after their own block.
	 */
	private void convertDefendantsDeclarationFromDT(Instance recipient, 
			Instance declarationDT, String componentNameTo, String componentNameFrom) {
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "OrgRegCountryCode.alpha2"), 
				componentNameTo + "OrgRegCountry.alpha2");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "OrgRegCountryCode.short"), 
				componentNameTo + "OrgRegCountry.short");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "OrgRegCountryCode.code"), 
				componentNameTo + "OrgRegCountry.code");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + ".name"), 
				componentNameTo + ".name");
		if (componentNameFrom.equals("sender")){
			if(Util.get(declarationDT, componentNameFrom + ".uniqueNumber") != null){
				String uniqueNumber = (String) Util.get(declarationDT, componentNameFrom + ".uniqueNumber");
				// The sender's uniqueNumber is cut to its first 9 characters to form code:
				// "1234567890AB" gives "123456789". Shorter values are copied whole, and a null
				// uniqueNumber leaves code unset.
				Util.set(recipient, uniqueNumber.substring(0, 
					uniqueNumber.length() >= 9 ? 9 : uniqueNumber.length()), componentNameTo + ".code");
			}
		}else{
			Util.set(recipient, Util.get(declarationDT, componentNameFrom + ".code"), 
					componentNameTo + ".code");
		}setAddress(recipient, declarationDT, componentNameTo, componentNameFrom);
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "IdCardRegCountry.code"), 
				componentNameTo + "IdCardRegCountry.code");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "IdCardRegCountry.alpha2"), 
				componentNameTo + "IdCardRegCountry.alpha2");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "IdCardRegCountry.short"), 
				componentNameTo + "IdCardRegCountry.short");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "IdentityCard.code"), 
				componentNameTo + "IdentityCard.code");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "IdCard.number"), 
			componentNameTo + "IdCard.number");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "IdCard.dateOfGrant"), 
				componentNameTo + "IdCard.dateOfGrant");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "IdCard.FIO"), 
				componentNameTo + "IdCard.FIO");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "IdCard.numberRB"), 
				componentNameTo + "IdCard.numberRB");setAddress(recipient, declarationDT, 
						componentNameTo, componentNameFrom, "IdCard");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "OrgBranchCountry.code"), 
				componentNameTo + "OrgBranchCountry.code");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "OrgBranchCountry.alpha2"), 
				componentNameTo + "OrgBranchCountry.alpha2");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "OrgBranchCountry.short"), 
				componentNameTo + "OrgBranchCountry.short");
		// Dcc1 and Dts2 recipients get contacts for every party except sender. A VDT recipient
		// gets them for all parties, sender included. Other recipients get no contacts.
		if ((recipient.getName().equals("ImportDcc1Declaration") 
				|| recipient.getName().equals("ElecImportDcc1Declaration") )
				&& !componentNameFrom.equals("sender")){
			convertContactList(declarationDT, recipient, componentNameFrom, "DTContactList", "Dcc1ContactList");
		}else{
			if (recipient.getName().equals("ImportDts2Declaration")
					&& !componentNameFrom.equals("sender")){
				convertContactList(declarationDT, recipient, componentNameFrom, "DTContactList", "Dts2ContactList");
			}else{
				if (recipient.getName().equals("VDTDeclaration")){
					convertContactList(declarationDT, recipient, componentNameFrom, "DTContactList", "VDTContactList");
				}
			}
		}
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "Branch.name"), 
				componentNameTo + "Branch.name");
		if (componentNameFrom.equals("sender")){
			if(Util.get(declarationDT, componentNameFrom + "Branch.uniqueNumber") != null){
				String uniqueNumber = (String) Util.get(declarationDT, componentNameFrom + "Branch.uniqueNumber");
				Util.set(recipient, uniqueNumber.substring(0, 
				uniqueNumber.length() >= 9 ? 9 : uniqueNumber.length()), componentNameTo + "Branch.code");
			}
		}else{
			Util.set(recipient, Util.get(declarationDT, componentNameFrom + "Branch.code"), 
					componentNameTo + "Branch.code");
		}setAddress(recipient, declarationDT, componentNameTo, componentNameFrom, "Branch");
	}
	
	
	/**
	 * Reverse of convertDefendantsDeclarationFromDT. It also joins the IdCard series and number
	 * into one IdCard.number.
	 */
	private void convertDefendantsDeclarationFromVDT(Instance recipient, 
			Instance declarationVDT, String componentNameTo, String componentNameFrom) {
		Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "OrgRegCountry.alpha2"), 
				componentNameTo + "OrgRegCountryCode.alpha2");
		Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "OrgRegCountry.short"), 
				componentNameTo + "OrgRegCountryCode.short");
		Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "OrgRegCountry.code"), 
				componentNameTo + "OrgRegCountryCode.code");
		Util.set(recipient, Util.get(declarationVDT, componentNameFrom + ".name"), 
				componentNameTo + ".name");
		// The reverse mapping checks the target name, not the source. A VDT code goes to
		// sender.uniqueNumber whole, with no length cut.
		if ("sender".equals(componentNameTo)){
			Util.set(recipient, Util.get(declarationVDT, componentNameFrom + ".code"),
					componentNameTo + ".uniqueNumber");
		}else{
			Util.set(recipient, Util.get(declarationVDT, componentNameFrom + ".code"), 
					componentNameTo + ".code");
		}setAddress(recipient, declarationVDT, componentNameTo, componentNameFrom);
		Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "IdCardRegCountry.code"), 
				componentNameTo + "IdCardRegCountry.code");
		Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "IdCardRegCountry.alpha2"), 
				componentNameTo + "IdCardRegCountry.alpha2");
		Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "IdCardRegCountry.short"), 
				componentNameTo + "IdCardRegCountry.short");
		Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "IdentityCard.code"), 
				componentNameTo + "IdentityCard.code");
		// Joined with a single space; see glueTogether for how the trailing delimiter is handled.
		Object identityCardNumber = glueTogether(declarationVDT, componentNameFrom, " ",
				"IdCard.series", "IdCard.number");
		Util.setStringFromVDT(recipient, identityCardNumber, componentNameTo + "IdCard.number", 25);
		Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "IdCard.dateOfGrant"), 
				componentNameTo + "IdCard.dateOfGrant");
		Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "IdCard.FIO"), 
				componentNameTo + "IdCard.FIO");
		Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "IdCard.numberRB"), 
				componentNameTo + "IdCard.numberRB");
		setAddress(recipient, declarationVDT, componentNameTo, componentNameFrom, "IdCard");
		Util.setStringFromVDT(recipient, Util.get(declarationVDT, componentNameFrom + 
				"OrgBranchCountry.code"), componentNameTo + "OrgBranchCountry.code", 120);
		Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "OrgBranchCountry.alpha2"), 
				componentNameTo + "OrgBranchCountry.alpha2");
		Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "OrgBranchCountry.short"), 
				componentNameTo + "OrgBranchCountry.short");
		convertContactList(declarationVDT, recipient, componentNameFrom, "VDTContactList", "DTContactList");
		Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "Branch.name"), 
				componentNameTo + "Branch.name");
		if ("sender".equals(componentNameTo)){
			Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "Branch.code"),
					componentNameTo + "Branch.uniqueNumber");
		}else{
			Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "Branch.code"), 
					componentNameTo + "Branch.code");
		}setAddress(recipient, declarationVDT, componentNameTo, componentNameFrom, "Branch");
	}
	
	
	private void setAddress(Instance recipient, Instance declarationDT, 
			String componentNameTo, String componentNameFrom) {
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + ".region"), 
				componentNameTo + ".region");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + ".city"), 
				componentNameTo + ".city");
		// The street mapping depends on both sides. A VDT recipient takes streetHouse into street,
		// and a VDT source gives its street to streetHouse. Otherwise streetHouse is copied only
		// for the recipient names listed below, and any other recipient gets no street.
		if (recipient.getType().equals(ctx.getTypeFactory().getType("VDTDeclaration"))) {
			Util.set(recipient, Util.get(declarationDT, componentNameFrom + ".streetHouse"), 
					componentNameTo + ".street");
		} else {
			if (Util.instanceOf(declarationDT, "VDTDeclaration")) {
				Util.set(recipient, Util.get(declarationDT, componentNameFrom + ".street"), 
						componentNameTo + ".streetHouse");
			} else {
				if (recipient.getName().equals("ImportDcc1Declaration") || recipient.getName().equals("ImportDts2Declaration") 
						|| recipient.getName().equals("EpiAutoWareConsignment") || recipient.getName().equals("EpiAutoDeclaration") 
						|| recipient.getName().equals("EpiRailwayWareConsignment") || recipient.getName().equals("EpiRailwayDeclaration")) {
					Util.set(recipient, Util.get(declarationDT, componentNameFrom + ".streetHouse"), 
							componentNameTo + ".streetHouse");
				}
			}
		}
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + ".house"), 
				componentNameTo + ".house");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + ".room"), 
				componentNameTo + ".room");
	}
	
	
	private void setAddress(Instance recipient, Instance declarationCard, 
			String componentNameTo, String componentNameFrom, String subComponentName) {
		// The suffix is glued straight onto both names: "sender" plus "Branch" reads
		// "senderBranch.region" and writes componentNameTo + "Branch.region".
		setAddress(recipient,
				declarationCard, 
				componentNameTo += subComponentName, 
				componentNameFrom += subComponentName);
	}
	
	
	private void convertContactList(Instance declarationDT, Instance declarationVDT, 
			String nameFrom, String typeScrSet, String typeRecSet) {
		if (StringUtil.isNullOrEmpty(nameFrom)){
			return;
		}nameFrom = nameFrom.substring(0, 1).toUpperCase() + nameFrom.substring(1);
		Collection<Instance> sourceContacts = Util.getCollection(declarationDT, typeScrSet + nameFrom);
		Collection<Instance> recipientContacts = Util.getCollection(declarationVDT, typeRecSet + nameFrom);
		// A missing source list adds nothing, and so does an empty one.
		if (sourceContacts == null) {
			return;
		}Iterator<Instance> iter = sourceContacts.iterator();
		// sortIndex numbers the copied contacts 1, 2, 3... in source iteration order. New entries
		// are appended to the recipient collection, so existing entries stay and a repeated call
		// adds duplicates.
		Short sortIndex = 1;
		while (iter.hasNext()) {
			Instance contactsDT = iter.next();
			Instance contactVDT = 
					ctx.getTypeFactory().getType(typeRecSet + nameFrom).newInstance();
			Util.set(contactVDT, Util.get(contactsDT, "code"), "code");
			Util.set(contactVDT, Util.get(contactsDT, "contact"), "contact");
			Util.set(contactVDT, Util.get(contactsDT, "name"), "name");
			Util.set(contactVDT, sortIndex, "sortIndex");
			sortIndex++;
			recipientContacts.add(contactVDT);
		}
	}

	
	// Склеить непустые значения полей через разделитель; если символ перед
	// последним разделителем не буквенно-цифровой, отбросить два последних символа
	private Object glueTogether(
			Instance declarationVDT, String nameFrom, 
			String delimiter, String... subComponents) {
		
		StringBuilder glueData = new StringBuilder("");
		int lastIndex = 2;
		String data;
		for(String field : subComponents){
			data = (String) Util.get(declarationVDT, nameFrom + field);
			if(data != null){
				glueData.append(data).append(delimiter);
			}
		}
		String result = glueData.toString();
		if(!"".equals(result)){
			// Every non-empty result ends with the delimiter, so the char at length-2 is the last
			// char of the last non-null field. With a one-char delimiter, lastIndex 2 removes that
			// char and the delimiter: "AB" and "123." give "AB 123. " and then "AB 123". "AB" and
			// "123" match nothing, so "AB 123 " keeps its trailing space.
			String lastSymbol = Character.toString(result.charAt(result.length() - 2));
			// Without UNICODE_CHARACTER_CLASS, \W matches anything outside [a-zA-Z0-9_], so a
			// final Cyrillic letter also counts as a match and is cut.
			Pattern p = Pattern.compile("\\W");
			Matcher m = p.matcher(lastSymbol);
			if (m.matches()){
				result = result.substring(0, glueData.length() - lastIndex);
			}
		}return result;
	}
	
	
	// Скопировать непустые атрибуты классификатора стран из одного компонента в другой
	private void convertCountry(Instance declarationVDT, Instance declarationDT, 
			String componentNameFrom, String componentNameTo) {
		// Attribute names come from the CountryTSClassifier type, so an attribute added there is
		// copied too, as long as both paths exist.
		Attribute[] arr = ctx.getTypeFactory().getType("CountryTSClassifier").getAttributes();
		ArrayList<String> countryTSClassifierAttributesName = new ArrayList<String>(arr.length);
		for (Attribute attr : arr) {
			countryTSClassifierAttributesName.add(attr.getName());
		}
		for (String attrName : countryTSClassifierAttributesName) {
			String pathFrom = componentNameFrom + "." + attrName;
			String pathTo = componentNameTo + "." + attrName;
			String data = (String) Util.get(declarationVDT, pathFrom);
			// Null source values are skipped, so the target's existing value stays.
			if (data == null) {
				continue;
			}Util.set(declarationDT, Util.get(declarationVDT, pathFrom), pathTo);
		}
	}

	private void convertCost(Instance declarationVDT, Instance declarationDT, 
			String componentNameFrom, String componentNameTo) {
		Double d = (Double) Util.get(declarationVDT, componentNameFrom);
		// A null cost leaves the target untouched.
		if (d == null)
			return;
		BigDecimal cost = new BigDecimal(d);
		Util.set(declarationDT, cost.doubleValue(), componentNameTo);
	}
	private void convertCurrencyValue(Instance declarationVDT, Instance declarationDT, 
			String componentNameFrom, String componentNameTo) {
		Attribute[] arr = ctx.getTypeFactory().getType("CurrencyClassifier").getAttributes();
		ArrayList<String> currencyClassifierAttributesName = new ArrayList<String>(arr.length);
		for (Attribute attr : arr) {
			currencyClassifierAttributesName.add(attr.getName());
		}
		for (String attrName : currencyClassifierAttributesName) {
			String pathFrom = componentNameFrom + "." + attrName;
			String pathTo = componentNameTo + "." + attrName;
			String data = (String) Util.get(declarationVDT, pathFrom);
			if (data == null)
				continue;
			Util.set(declarationDT, Util.get(declarationVDT, pathFrom), pathTo);
		}
	}

	private void convertGuarantees(Instance declarationVDT, Instance declarationDT, 
										String componentNameFrom, String componentNameTo, 
										String guaranteeName) {
		Collection<Instance> guaranteesVDT = Util.getCollection(declarationVDT, componentNameFrom);
		Collection<Instance> guaranteesDT = Util.getCollection(declarationDT, componentNameTo);
		if (guaranteesVDT == null)
			return;
		Iterator<Instance> iter = guaranteesVDT.iterator();
		ctx.getTypeFactory().getType(guaranteeName).getAttributes();
		// Each source guarantee becomes a new guaranteeName instance appended to the target
		// collection, with renamed fields: amount goes to guaranteeAmount, docNumber to
		// guaranteeDocumentNumber. A null source collection adds nothing.
		while (iter.hasNext()) {
			Instance guarantee = iter.next();
			Instance guaranteeDT = ctx.getTypeFactory().getType(guaranteeName).newInstance();
			Util.set(guaranteeDT, Util.get(guarantee, "paymentWay.code"), "PaymentWay.code");
			Util.set(guaranteeDT, Util.get(guarantee, "amount"), "guaranteeAmount");
			Util.set(guaranteeDT, Util.get(guarantee, "docNumber"), "guaranteeDocumentNumber");
			Util.set(guaranteeDT, Util.get(guarantee, "docDate"), "guaranteeDocumentDate");
			guaranteesDT.add(guaranteeDT);
		}
	}

	private void convertCurrencyCode(Instance declarationVDT, Instance declarationDT) {
		Date dateCreation = (Date) Util.get(declarationVDT, "declarationDate");
		// Only the presence of declarationDate matters. Any non-null date sets BYN, and a null one
		// leaves the currency code as it was.
		if (dateCreation != null)
			Util.set(declarationDT, "BYN", "CustCostCurrencyCode.alpha3");
	}

	// Скопировать регистрационный номер УЭО и код страны внесения УЭО в реестр
	private void convertRegNumUeo(Instance declarationVDT, Instance declarationDT) {
		Util.set(declarationDT, Util.get(declarationVDT, "declarantRegistrationNumber.licenseNumber"),
				"declarantRegistrationNumber.licenseNumber");
		Util.set(declarationDT, Util.get(declarationVDT, "declarantUeoCountry.alpha2"),
				"declarantUeoCountry.alpha2");
		Util.set(declarationDT, Util.get(declarationVDT, "declarantUeoCountry.short"),
				"declarantUeoCountry.short");
		Util.set(declarationDT, Util.get(declarationVDT, "declarantUeoCountry.code"),
				"declarantUeoCountry.code");
	}

	// Добавить запись о месте нахождения товаров в коллекцию получателя
	private void convertGoodsPlace(Instance declarationVDT, Instance declarationDT, 
									String componentNameFrom, String componentNameTo, 
									String goodsPlace) {
		Collection<Instance> goodsPlacesDT = Util.getCollection(declarationDT, componentNameTo);
		// Exactly one entry is added per call, even when every source field is null.
		Instance goodsPlaceDT = ctx.getTypeFactory().getType(goodsPlace).newInstance();
		Util.set(goodsPlaceDT, 
				Util.get(declarationVDT, "goodsLocation.code"), 
				"informationType.code");
		Util.setStringFromVDT(goodsPlaceDT, 
				Util.get(declarationVDT, "customsOffice.code"), 
				"customsOffice.code", 8);
		Util.setStringFromVDT(goodsPlaceDT, 
				Util.get(declarationVDT, "location.licenseNumber"), 
				"location.licenseNumber", 15);
		Util.set(goodsPlaceDT, 
				Util.get(declarationVDT, "locationName"), 
				"locationName");
		goodsPlacesDT.add(goodsPlaceDT);
	}

}
