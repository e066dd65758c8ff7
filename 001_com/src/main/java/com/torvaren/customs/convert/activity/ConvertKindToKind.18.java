package com.torvaren.customs.convert.activity;
import com.torvaren.customs.convert.activity.conversions.ECConversions;
import com.torvaren.customs.convert.activity.conversions.ECConversionsType1;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import java.util.Collection;
import java.util.List;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;

public class ConvertKindToKind implements Activity {

	private Context ctx = null;


	/**
	 * Copies header fields, then picks the sender and the type short name by declaration kind. It
	 * then turns each entry of documents into an EADDocument linked back to to. The DTDeclaration
	 * branch is tested first, so a type matching several kinds takes its rules.
	 */
	private void ead(Instance to, Instance from, List<Instance> documents) {

		Util.set(to, Util.get(from, "declarationDate"), "declarationDate");
		Util.set(to, Util.get(from, "outNumber"), "outNumber");
		// A null regNumA is skipped, so a value already on to is kept.
		if (Util.get(from, "regNumA") != null) {
			Util.set(to, Util.get(from, "regNumA"), "regNumA");
		}

		if (Util.instanceOf(from, "DTDeclaration")) {

			Util.set(to, setDocTypeEad(from), "typeDecl.shortName");

			Util.set(to, Util.get(from, "declarant.code"), "sender.code");
			Util.set(to, Util.get(from, "declarant.name"), "sender.name");

		} else if (Util.instanceOf(from, "VDTDeclaration")) {

			Util.set(to, Util.get(from, "declarant.code"), "sender.code");
			Util.set(to, Util.get(from, "declarant.name"), "sender.name");

			Util.set(to, "ZVT", "typeDecl.shortName");

		} else if (Util.instanceOf(from, "EpiDeclaration") && !from.getName().equals("EpiRailwayDeclaration")) {

			Util.set(to, Util.get(from, "declarant.code"), "sender.code");
			Util.set(to, Util.get(from, "declarant.name"), "sender.name");

			Util.set(to, "PIAT", "typeDecl.shortName");

		}else if (Util.instanceOf(from, "EpiDeclaration") && from.getName().equals("EpiRailwayDeclaration")) {

            Util.set(to, Util.get(from, "declarant.code"), "sender.code");
            Util.set(to, Util.get(from, "declarant.name"), "sender.name");

            Util.set(to, "PIRW", "typeDecl.shortName");

        } else if(Util.instanceOf(from, "STDeclaration")){

			// STDeclaration takes the sender from sender, not declarant.
			Util.set(to, Util.get(from, "sender.code"), "sender.code");
			Util.set(to, Util.get(from, "sender.name"), "sender.name");

			Util.set(to, "SD", "typeDecl.shortName");

		}

		Collection<Instance> documentsTo = Util.getCollection(to, "documents");

		// This also covers EpiRailwayDeclaration, since it is tested as an EpiDeclaration; its
		// documents get graph 44 too.
		if (Util.instanceOf(from, "DTDeclaration")
				|| Util.instanceOf(from, "EpiDeclaration")) {
			for (Instance document : documents) {
				Type type = ctx.getTypeFactory().getType("EADDocument");
				Instance docTo = type.newInstance();
				Util.set(docTo, Util.get(document, "PrDocumentModeCode.code"),
						"PrDocumentModeCode.code");
				Util.set(docTo, Util.get(document, "prDocumentNumber"),
						"docNumber");
				Util.set(docTo, Util.get(document, "prDocumentDate"), "docDate");
				Util.set(docTo, true, "docType");
				Util.set(docTo, to, "declaration");
				Util.set(docTo, "44", "graph");
				
				String infoTemp = (String)Util.get(document, "processingInfoTemp");
        		// Only this branch caps wareNumbers: longer text keeps its first 500 characters,
        		// and null or shorter text is copied as is.
        		if (infoTemp != null && !"".equals(infoTemp) && infoTemp.length() > 500){
        			Util.set(docTo, infoTemp.substring(0, 500), "wareNumbers");
        		}
        		else
        			Util.set(docTo, Util.get(document, "processingInfoTemp"),
						"wareNumbers");
        		// The temporary text is cleared on the source document once copied.
        		Util.set(document, null, "processingInfoTemp");
				// sortIndex is 1-based and continues after any existing entries: with 2 documents
				// already present the new one gets 3. It is read before the add below, so indexes
				// rise by one per document; shortValue wraps past 32767.
				Integer sortInt = documentsTo.size() + 1;
				Util.set(docTo, sortInt.shortValue(), "sortIndex");

				documentsTo.add(docTo);
				docTo.store();
			}
		} else if (Util.instanceOf(from, "VDTDeclaration")) {
			for (Instance document : documents) {
				Type type = ctx.getTypeFactory().getType("EADDocument");
				Instance docTo = type.newInstance();
				Util.set(docTo, Util.get(document, "docKindCode.code"),
						"PrDocumentModeCode.code");
				Util.set(docTo, Util.get(document, "docId"), "docNumber");
				Util.set(docTo, Util.get(document, "docCreationDate"),
						"docDate");
				Util.set(docTo, true, "docType");
				Util.set(docTo, to, "declaration");
				Util.set(docTo, "19", "graph");
				Util.set(docTo, Util.get(document, "processingInfoTemp"), "wareNumbers");
				Util.set(document, null, "processingInfoTemp");
				Integer sortInt = documentsTo.size() + 1;
				Util.set(docTo, sortInt.shortValue(), "sortIndex");

				documentsTo.add(docTo);
				docTo.store();
			}
		} else if (Util.instanceOf(from, "STDeclaration")) {
			for (Instance document : documents) {
				Type type = ctx.getTypeFactory().getType("EADDocument");
				Instance docTo = type.newInstance();
				Util.set(docTo, Util.get(document, "PrDocumentModeCode.code"),
						"PrDocumentModeCode.code");
				Util.set(docTo, Util.get(document, "prDocumentNumber"),
						"docNumber");
				Util.set(docTo, Util.get(document, "prDocumentDate"), "docDate");
				Util.set(docTo, true, "docType");
				Util.set(docTo, to, "declaration");
				Util.set(docTo, "22", "graph");
				Util.set(docTo, Util.get(document, "processingInfoTemp"), "wareNumbers");
				Util.set(document, null, "processingInfoTemp");
				Integer sortInt = documentsTo.size() + 1;
				Util.set(docTo, sortInt.shortValue(), "sortIndex");

				documentsTo.add(docTo);
				docTo.store();
			}
		}
	}

	/**
	 * Any declaration other than DTDeclaration is typed ZVT here, and the sender always comes from
	 * declarant.
	 */
	private void eadDTIm(Instance to, Instance from) {

		Util.set(to, Util.get(from, "declarationDate"), "declarationDate");
		Util.set(to, Util.get(from, "outNumber"), "outNumber");
		if (Util.get(from, "regNumA") != null) {
			Util.set(to, Util.get(from, "regNumA"), "regNumA");
		}

		if (Util.instanceOf(from, "DTDeclaration")) {
			Util.set(to, setDocTypeEad(from), "typeDecl.shortName");
		}else{

			Util.set(to,"ZVT" , "typeDecl.shortName");

		}

        Util.set(to, Util.get(from, "declarant.code"), "sender.code");
        Util.set(to, Util.get(from, "declarant.name"), "sender.name");

	}

	private void ecOrKec(Instance to, Instance from) throws Exception {
		defaultSet(to);
		to = new ECConversions(to, from, ctx).convert();
	}

	/**
	 * Copies a field of the same name only when the source value is non-null, leaving the target
	 * untouched otherwise.
	 */
	private void setSamefields(Instance from, Instance to, String fieldName) {
		if (Util.get(from, fieldName) != null) {
			Util.set(to, Util.get(from, fieldName), fieldName);
		}
	}

	// Looks up the classifier entry valid today; returns its name only when exactly one matches
	private String findDocNameByDocCode(String docCode) {
		Type type = ctx.getTypeFactory().getType("RegistrationTSClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, docCode, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
		if (col.size() == 1) {
			return (String) Util.get((Instance) col.iterator().next(), "name");
		}
		return null;
	}

	// Looks up the country valid today; returns it only when exactly one matches
	private Instance getCountryByAlpha2(Context ctx, String alpha2) {
		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, alpha2, "alpha2");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
		if (col.size() == 1) {
			Instance in = (Instance) col.iterator().next();
			return in;
		}
		return null;
	}

	/**
	 * Copied unconditionally, so null source values are written too.
	 */
	private void convertForeignUEO(Instance from, Instance to) {
		Util.set(to, Util.get(from, "senderRegNumberForeignUEO"), "senderRegNumberForeignUEO");
		Util.set(to, Util.get(from, "senderUnifiedCountry.alpha2"), "senderUnifiedCountry.alpha2");
		Util.set(to, Util.get(from, "senderUnifiedCountry.short"), "senderUnifiedCountry.short");
		Util.set(to, Util.get(from, "senderUnifiedCountry.code"), "senderUnifiedCountry.code");
	}

	private void ecType1(Instance to, Instance from) throws Exception {
		defaultSet(to);
		ECConversionsType1 conv = new ECConversionsType1(to, from, ctx);
		to = conv.convert();

	}

	/**
	 * When the sign is ЭД, customsProcedure and CustomsMode.code must be non-null, as equals is
	 * called on them. Any other sign or unlisted pair yields DT.
	 */
	private String setDocTypeEad(Instance ins) {
		String custProc = (String) Util.get(ins, "customsProcedure");
		String custModeCode = (String) Util.get(ins, "CustomsMode.code");
		String electronicDoc = (String) Util.get(ins, "ElectronicDocumentSign");
		if ("ЭД".equals(electronicDoc)) {
			if ((custProc.equals("ИМ") || custProc.equals("ЭК"))
					&& custModeCode.equals("00"))
				return "RT";
			else if (custProc.equals("ИМ") && custModeCode.equals("БТ"))
				return "BT";
			else if (custProc.equals("ИВ") && custModeCode.equals("БТ"))
				return "BT";
			else if (custProc.equals("ИМ") && custModeCode.equals("УД"))
				return "UD";
			else if (custProc.equals("ИМ") && custModeCode.equals("УЗ"))
				return "UZ";
			else if (custProc.equals("ИМ") && custModeCode.equals("УС"))
				return "US";
			else if (custProc.equals("ИМ") && custModeCode.equals("УП"))
				return "UP";
			else if (custProc.equals("ИМ") && custModeCode.equals("ЗП"))
				return "ZP";
			else if (custProc.equals("ИМ") && custModeCode.equals("ВВ"))
				return "ZVSTZ";
			else if (custProc.equals("ИМ") && custModeCode.equals("ОТ"))
				return "OT";
			else if (custProc.equals("ЭК") && custModeCode.equals("БТ"))
				return "BT";
			else if (custProc.equals("ЭВ") && custModeCode.equals("ЭВ"))
				return "BT";
			else
				return "DT";

		} else
			return "DT";
	}

}
