package com.torvaren.customs.convert.activity;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import org.configurator.Instance;

/**
 * преобразование типа к типу
 * 
 */

public class ConvertKindToKind implements Activity {

	/**
	 * Every collection converter creates its target records through this context's type factory,
	 * so it must be set before any of them runs.
	 */
	private Context ctx = null;

	/**
	 * Copies the customs representative (filler) data.
	 */
	private void customRepresentative(Instance from, Instance to,
									  String setNameFrom, String setNameTo, String goodsPlaceType) {
		Util.set(to, Util.get(from, "fillerBrokerRegNum.licenseNumber"),
				"fillerDTCertificateNumber.licenseNumber");
		Util.set(to, Util.get(from, "fillerContractDocId"),
				"fillerDTContractNumber");
		Util.set(to, Util.get(from, "fillerContractDocDate"),
				"fillerDTContractDate");

		convertContactList(from, to, "filler", "VDTContactList",
				"DTContactList");
		Util.set(to, Util.get(from, "filler.surname"), "filler.surname");
		Util.set(to, Util.get(from, "filler.name"), "filler.name");
		Util.set(to, Util.get(from, "filler.middleName"), "filler.middleName");
		Util.set(to, Util.get(from, "filler.position"), "filler.position");

		Util.set(to, Util.get(from, "fillerSignDoc.code"),
				"fillerIdentityCard.code");
		Util.setStringFromVDT(to,
				glueTogether(from, "filler", "", ".series", ".number"),
				"filler.number", 25);
		// Only the number goes through the glued conversion; the remaining identity fields are
		// copied one to one under the same names.
		Util.set(to, Util.get(from, "filler.dateOfGrant"), "filler.dateOfGrant");
		Util.set(to, Util.get(from, "filler.prDocNumber"), "filler.prDocNumber");
		Util.set(to, Util.get(from, "filler.prDocDate"), "filler.prDocDate");
		Util.set(to, Util.get(from, "filler.prDocDateOff"), "filler.prDocDateOff");

	}

	/**
	 * Copies the intellectual property records of a ware.
	 * 
	 */
	private void convertIntellectualProperty(Instance wareVDT, Instance wareDT,
			String setNameVDT, String setNameDT, String intellectualPropertyType) {
		Collection<Instance> intellectualPropVDT = Util.getCollection(wareVDT,
				setNameVDT);
		Collection<Instance> intellectualPropDT = Util.getCollection(wareDT,
				setNameDT);
		// Records are numbered from 1 in the source iteration order. A null source collection adds
		// nothing. The target collection must exist whenever the source does, since records are
		// added to it.
		Short sortIndex = 1;
		if (intellectualPropVDT != null) {
			for (Instance intelPropVDT : intellectualPropVDT) {
				Instance intelPropDT = ctx.getTypeFactory()
						.getType(intellectualPropertyType).newInstance();
				Util.set(intelPropDT, Util.get(intelPropVDT, "registryCode"),
						"ipoRegistryType");
				convertCountry(intelPropVDT, intelPropDT, "country",
						"ipoCountryCode");
				Util.set(intelPropDT, Util.get(intelPropVDT, "ipObjectId"),
						"ipoRegistrationNumber");
				Util.set(intelPropDT, sortIndex, "sortIndex");
				sortIndex++;
				intellectualPropDT.add(intelPropDT);
			}
		}
	}

	/**
	 * Each source ware group becomes a new record of wareGroupType, numbered from 1 and appended
	 * in source order. A null source collection adds nothing.
	 */
	private void convertWareGroup(Instance wareVDT, Instance wareDT,
			String setNameVDT, String setNameDT, String wareGroupType) {
		Collection<Instance> wareGroupVDTCol = Util.getCollection(wareVDT, setNameVDT);
		Collection<Instance> wareGroupDTCol = Util.getCollection(wareDT, setNameDT);
		Short sortIndex = 1;
		if (wareGroupVDTCol != null) {
			for (Instance wareGroupVDT : wareGroupVDTCol) {
				Instance wareGroupDT = ctx.getTypeFactory().getType(wareGroupType).newInstance();
				Util.set(wareGroupDT, Util.get(wareGroupVDT, "description"), "description");
                Util.setStringFromVDT(wareGroupDT, Util.get(wareGroupVDT, "manufacturer"), "manufacturer", 150);
                Util.setStringFromVDT(wareGroupDT, Util.get(wareGroupVDT, "tradeMarkName"), "tradeMark", 150);
                Util.setStringFromVDT(wareGroupDT, Util.get(wareGroupVDT, "productMarkName"), "goodsMark", 50);
                Util.setStringFromVDT(wareGroupDT, Util.get(wareGroupVDT, "productModelName"), "goodsModel", 50);
				Util.set(wareGroupDT, Util.get(wareGroupVDT, "productId"), "serialNumber");
                Util.setStringFromVDT(wareGroupDT, Util.get(wareGroupVDT, "productSortName"), "goodsSort", 50);
				Util.set(wareGroupDT, Util.get(wareGroupVDT, "productStandard"), "goodsStandard");
				Util.set(wareGroupDT, Util.get(wareGroupVDT, "manufactureDate"), "dateIssue");
				Util.set(wareGroupDT, sortIndex, "sortIndex");
				sortIndex++;
				wareGroupDTCol.add(wareGroupDT);
			}
		}

	}

	/**
	 * Each source document becomes a new record of presDocType, numbered from 1 in source order.
	 */
	private void convertPresentedDocs(Instance wareVDT, Instance wareDT, String setNameVDT, String setNameDT,
			String presDocType) {

		Collection<Instance> presDocsVDTCol = Util.getCollection(wareVDT, setNameVDT);
		Collection<Instance> presDocsDTCol = Util.getCollection(wareDT, setNameDT);
		Short sortIndex = 1;
		if (presDocsVDTCol != null) {
			for (Instance presDocVDT : presDocsVDTCol) {
				Instance presDocDT = ctx.getTypeFactory().getType(presDocType).newInstance();
                Util.setStringFromVDT(presDocDT, Util.get(presDocVDT, "docKindCode.code"), "PrDocumentModeCode.code", 5);
                Util.setStringFromVDT(presDocDT, Util.get(presDocVDT, "docName"), "prDocumentName", 250);
				Util.set(presDocDT, Util.get(presDocVDT, "docId"), "prDocumentNumber");
				Util.set(presDocDT, Util.get(presDocVDT, "docCreationDate"), "prDocumentDate");
				Util.set(presDocDT, Util.get(presDocVDT, "docStartDate"), "prDocumentDateOn");
				Util.set(presDocDT, Util.get(presDocVDT, "docEndDate"), "prDocumentDateOff");
				Util.set(presDocDT, Util.get(presDocVDT, "docEndDate"), "prDocumentDateOff");
				// A non-numeric code leaves providingIndicationMark unset, but the document is
				// still added.
				String indicationMark = (String) Util.get(presDocVDT, "docPresentingCode");
				if (indicationMark != null) {
					try {
						Integer mark = Integer.parseInt(indicationMark);
						Util.set(presDocDT, mark, "providingIndicationMark");
					} catch (NumberFormatException e) {
						System.err.print(e);
					}
				}
				Util.set(presDocDT, sortIndex, "sortIndex");
				sortIndex++;
				presDocsDTCol.add(presDocDT);
			}
		}

	}

	/**
	 * Writes to two collections of wareDT, the named preceding-document set and
	 * DTPresentedDocument, so both must exist.
	 */
	private void convertPrecendingDocs(Instance wareVDT, Instance wareDT, Instance from, String setNameVDT,
			String setNameDT, String preceDocType) {
		Collection<Instance> preceDocsVDTCol = Util.getCollection(wareVDT, setNameVDT);
		Collection<Instance> preceDocsDTCol = Util.getCollection(wareDT, setNameDT);
		Collection<Instance> presDocsDTCol = Util.getCollection(wareDT, "DTPresentedDocument");
		Short sortIndex = 1;
		// Exactly one preceding document is always added, with sortIndex 1, even when the source
		// collection is null or empty.
		Instance preceDocDT = ctx.getTypeFactory().getType(preceDocType).newInstance();
		if (Util.get(from, "regNumA") != null) {
			Util.set(preceDocDT, Util.get(from, "regNumA"), "precedingDocumentName");
		} else{
			// Used when the source has no regNumA, so precedingDocumentName is never left empty.
			Util.set(preceDocDT,"Рег. номер ЗВТ","precedingDocumentName");
		}

		Util.set(preceDocDT, "09037", "modeCode.code");
		Util.set(preceDocDT, sortIndex, "sortIndex");
		preceDocsDTCol.add(preceDocDT);
		// Numbering carries on from the current size of the ware's DTPresentedDocument collection,
		// so records added here follow those already there: with 3 present, the first one added
		// gets sortIndex 4, the next 5.
		Integer sortIndexPresDocs = presDocsDTCol.size() + 1 ;
		if (preceDocsVDTCol != null) {
			for (Instance preceDocVDT : preceDocsVDTCol) {
				String splitDocNum = vdtSplitDocNum(preceDocVDT);
				// Only source documents of kind "09013" yield output, and they go to the presented
				// documents, not the preceding ones; all other kinds are passed over.
				if ("09013".equals(Util.get(preceDocVDT, "docKindCode.code"))) {
					Instance presDocDT = ctx.getTypeFactory().getType("DTPresentedDocument").newInstance();
                    Util.setStringFromVDT(presDocDT, Util.get(preceDocVDT, "docKindCode.code"), "PrDocumentModeCode.code", 5);
                    Util.setStringFromVDT(presDocDT, Util.get(preceDocVDT, "docName"), "prDocumentName", 250);
                    Util.setStringFromVDT(presDocDT, splitDocNum, "prDocumentNumber", 50);
                    Util.set(presDocDT, Util.get(preceDocVDT, "regNumDate"), "prDocumentDate");
					// Documents moved across here always get providingIndicationMark 0 rather than
					// a value read from the source.
					Util.set(presDocDT, 0, "providingIndicationMark");
					Util.set(presDocDT, sortIndexPresDocs.shortValue(), "sortIndex");
					sortIndexPresDocs = sortIndexPresDocs + 1;
					presDocsDTCol.add(presDocDT);
				}
			}
		}

	}

	/**
	 * Joins the registration parts as "customsCode/ddMMyy/docId" and then EPIId. A missing part is
	 * left out together with its slash. docId and EPIId have no separator between them, and if
	 * every part is null the result is an empty string.
	 */
	private String vdtSplitDocNum(Instance preceDocVDT) {
		StringBuilder sb = new StringBuilder();
		String customsCodePart = (String) Util.get(preceDocVDT, "regNumCustomsCode");
		if (customsCodePart != null) {
			sb.append(customsCodePart).append("/");
		}
		String datePart = getDate((Date) Util.get(preceDocVDT, "regNumDate"));
		if (datePart != null) {
			sb.append(datePart).append("/");
		}
		String docIdPart = (String) Util.get(preceDocVDT, "regNumDocId");
		if (docIdPart != null) {
			sb.append(docIdPart);
		}
		String epiIdPart = (String) Util.get(preceDocVDT, "EPIId");
		if (epiIdPart != null) {
			sb.append(epiIdPart);
		}

		return sb.toString();
	}

	/**
	 * Returns null for a null date so the caller can drop that segment. The format uses the JVM
	 * default time zone.
	 */
	private String getDate(Date date) {
		String result = null;
		if (date != null) {
			SimpleDateFormat newDateFormat = new SimpleDateFormat("ddMMyy");
			result = newDateFormat.format(date);
		}
		return result;
	}

	/**
	 * Convert Defendant to Defendant
	 */
	private void convertDefendantsDeclaration(Instance to, Instance from, String nameFrom, String nameTo) {
		/* organization */
		Util.set(to, Util.get(from, nameFrom + ".name"), nameTo + ".name");
		// Paths are built by appending directly to the prefixes. With nameFrom "decl", the name is
		// read from "decl.name" and the country from "declOrgRegCountryCode.alpha2", so prefixes
		// are passed without a trailing dot. Note that the target comes before the source in the
		// parameter list, unlike in the other methods.
		Util.set(to, Util.get(from, nameFrom + ".code"), nameTo + ".code");
		Util.set(to, Util.get(from, nameFrom + ".postalCode"), nameTo + ".postalCode");
		Util.set(to, Util.get(from, nameFrom + ".region"), nameTo + ".region");
		Util.set(to, Util.get(from, nameFrom + ".city"), nameTo + ".city");
		Util.set(to, Util.get(from, nameFrom + ".streetHouse"), nameTo + ".streetHouse");
		Util.set(to, Util.get(from, nameFrom + ".house"), nameTo + ".house");
		Util.set(to, Util.get(from, nameFrom + ".room"), nameTo + ".room");

		/* organization registration country */
		Util.set(to, Util.get(from, nameFrom + "OrgRegCountryCode.alpha2"), nameTo + "OrgRegCountryCode.alpha2");
		Util.set(to, Util.get(from, nameFrom + "OrgRegCountryCode.short"), nameTo + "OrgRegCountryCode.short");
		Util.set(to, Util.get(from, nameFrom + "OrgRegCountryCode.code"), nameTo + "OrgRegCountryCode.code");

		/* identity card */
		Util.set(to, Util.get(from, nameFrom + "IdentityCard.code"), nameTo + "IdentityCard.code");
		Util.set(to, Util.get(from, nameFrom + "IdCard.number"), nameTo + "IdCard.number");
		Util.set(to, Util.get(from, nameFrom + "IdCard.numberRB"), nameTo + "IdCard.numberRB");
		Util.set(to, Util.get(from, nameFrom + "IdCard.dateOfGrant"), nameTo + "IdCard.dateOfGrant");
		Util.set(to, Util.get(from, nameFrom + "IdCard.FIO"), nameTo + "IdCard.FIO");
		Util.set(to, Util.get(from, nameFrom + "IdCard.postalCode"), nameTo + "IdCard.postalCode");
		Util.set(to, Util.get(from, nameFrom + "IdCard.region"), nameTo + "IdCard.region");
		Util.set(to, Util.get(from, nameFrom + "IdCard.city"), nameTo + "IdCard.city");
		Util.set(to, Util.get(from, nameFrom + "IdCard.streetHouse"), nameTo + "IdCard.streetHouse");

		/* identity card registration country */
		Util.set(to, Util.get(from, nameFrom + "IdCardRegCountry.code"), nameTo + "IdCardRegCountry.code");
		Util.set(to, Util.get(from, nameFrom + "IdCardRegCountry.alpha2"), nameTo + "IdCardRegCountry.alpha2");
		Util.set(to, Util.get(from, nameFrom + "IdCardRegCountry.short"), nameTo + "IdCardRegCountry.short");

		/* branch */
		Util.set(to, Util.get(from, nameFrom + "Branch.name"), nameTo + "Branch.name");
		Util.set(to, Util.get(from, nameFrom + "Branch.code"), nameTo + "Branch.code");
		Util.set(to, Util.get(from, nameFrom + "Branch.postalCode"), nameTo + "Branch.postalCode");
		Util.set(to, Util.get(from, nameFrom + "Branch.region"), nameTo + "Branch.region");
		Util.set(to, Util.get(from, nameFrom + "Branch.city"), nameTo + "Branch.city");
		Util.set(to, Util.get(from, nameFrom + "Branch.streetHouse"), nameTo + "Branch.streetHouse");

		/* branch country */
		Util.set(to, Util.get(from, nameFrom + "OrgBranchCountry.code"), nameTo + "Branch.code");
		Util.set(to, Util.get(from, nameFrom + "OrgBranchCountry.alpha2"), nameTo + "Branch.alpha2");
		Util.set(to, Util.get(from, nameFrom + "OrgBranchCountry.short"), nameTo + "Branch.short");
	}
}
