/*
 * Builds the data for an XML export screen: one request handler reads a report settings file,
 * optionally gathers chosen records, and stores both a record collection and a field-selection
 * tree in the session. process loads the "streport" properties into the prop field first, because
 * fillElement reads every field's checked flag from that field through getPropertyNotNull. When
 * "iid" values arrive, each id is resolved against the type named by "typeName" and the found
 * instances are stored as a CollectionForm. fillElement then builds a tree of Element nodes, each
 * with a caption, a property key, a checked flag and a running id string.
 */
package com.torvaren.customs.activity.st.xmlreport;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.PropertiesUtil;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.CollectionForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Класс экспорта данных в xml файл
 */
public class ExportXmlReport implements Activity {
	/**
	 * Settings loaded from "streport" by process. fillElement and getPropertyNotNull read it, so
	 * it must be loaded before either runs.
	 */
	private Properties prop;

	/**
	 * Reloads the settings on every call, so edits to "streport" show up on the next request. The
	 * selection tree is stored under "elements" whether or not any ids were sent.
	 */
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		// This must stay ahead of fillElement at the end of this method; without it prop is still
		// null on the first call and getPropertyNotNull fails.
		prop = PropertiesUtil.load("streport");
		String[] iid = param.getParameterValues("iid");
		String typeName = param.getParameterValue("typeName");

		// With no "iid" values the "_types_to_xmlreport_" session entry is left as it was, so a
		// collection from an earlier request can remain. An empty array still stores an empty
		// CollectionForm.
		if (iid != null) {
			Instance instance = null;
			List<Instance> selected = new ArrayList<Instance>();
			Type type = ctx.getTypeFactory().getType(typeName);
			// Each id must parse as a long; text such as "12a" throws NumberFormatException, which
			// leaves this method before the form is stored. A repeated id is looked up again and
			// added again.
			for (String id : iid) {
				instance = type.getInstance(Long.parseLong(id));
				// Ids with no matching instance are skipped, so the list can be shorter than the
				// number of ids sent.
				if (instance != null)
					selected.add(instance);
			}

			// The type goes in with the instances, so a reader of this session entry knows which
			// type the records belong to.
			CollectionForm form = new CollectionForm(selected, type);
			ctx.putSessionObject("_types_to_xmlreport_", form);
		}
		ctx.putSessionObject("elements", fillElement());
	}

	/**
	 * Returns true only when the value is exactly "1". A missing key gives false, and so do values
	 * such as "true", "0" or " 1".
	 */
	private boolean getPropertyNotNull(String tag) {
		if (prop.getProperty(tag) == null)
			return false;
		return prop.getProperty(tag).equals("1");
	}

	/**
	 * Creation order sets every id. The counter i starts at 0, and each constructor call takes its
	 * current value as a string before incrementing. Ids follow the order in which nodes are
	 * constructed, not where they are attached. Inserting or moving one node therefore renumbers
	 * every node created after it.
	 */
	private Element fillElement() {
		// The root is built with the no-argument constructor, so it takes no number from the
		// counter and has no property key.
		Element dec = new Element();
		int i = 0;
		// Worked trace: identity gets "0", CorrectionRegNum "1", and so on up to customsModeCode
		// "10". The sender group then starts at "11".
		Element identity = new Element("Уникальный идентификатор документа",
				"uniqueKey", getPropertyNotNull("uniqueKey"), i++ + "");
		identity.add(new Element("Рег. номер корректируемого документа",
				"CorrectionRegNum", getPropertyNotNull("CorrectionRegNum"),
				i++ + ""));
		identity.add(new Element("Вид корректировки", "CorrectionKind",
				getPropertyNotNull("CorrectionKind"), i++ + ""));
		identity.add(new Element(
				"Исходящий номер регистрации документа",
				"outNumber", getPropertyNotNull("outNumber"), i++ + ""));
		identity.add(new Element("Дата заполнения СД", "declarationDate",
				getPropertyNotNull("declarationDate"), i++ + ""));
		identity.add(new Element("A. Регистрационный номер принятия СД",
				"regNumA", getPropertyNotNull("regNumA"), i++ + ""));
		identity.add(new Element("Дата регистрации принятия СД", "dateA",
				getPropertyNotNull("dateA"), i++ + ""));
		identity.add(new Element("В. Регистрационный номер СД", "regNumB",
				getPropertyNotNull("regNumB"), i++ + ""));
		identity.add(new Element("Дата регистрации принятия СД", "dateB",
				getPropertyNotNull("dateB"), i++ + ""));
		identity.add(new Element("Тип перемещения", "customsProcedure",
				getPropertyNotNull("customsProcedure"), i++ + ""));
		identity.add(new Element("Тип документа", "customsModeCode",
				getPropertyNotNull("customsModeCode"), i++ + ""));
		dec.add(identity);

		// Group nodes have keys and flags of their own, separate from their children, so a group
		// can be checked while some of its fields are not.
		Element sender = new Element("Резидент (2)", "sender",
				getPropertyNotNull("sender"), i++ + "");
		sender.add(new Element("Буквенный код страны", "senderOrgRegCountryCode.alpha2",
				getPropertyNotNull("senderOrgRegCountryCode.alpha2"), i++ + ""));
		sender.add(new Element("Краткое наименование страны",
				"senderOrgRegCountryCode.short",
				getPropertyNotNull("senderOrgRegCountryCode.short"), i++ + ""));
		sender.add(new Element("Цифровой код страны",
				"senderOrgRegCountryCode.code",
				getPropertyNotNull("senderOrgRegCountryCode.code"), i++ + ""));

		sender.add(new Element("УНП", "sender.code",
				getPropertyNotNull("sender.code"), i++ + ""));
		sender.add(new Element("УНП", "sender.code",
				getPropertyNotNull("sender.code"), i++ + ""));
		sender.add(new Element("Наименование", "sender.name",
				getPropertyNotNull("sender.name"), i++ + ""));
		sender.add(new Element("Код таможенного органа, в регионе деятельности которого "
						+ "зарегестрированно заинтересованное лицо",
				"senderCustomsOffice.code",
				getPropertyNotNull("senderCustomsOffice.code"), i++ + ""));
		sender.add(new Element("Почтовый индекс", "sender.postalCode",
				getPropertyNotNull("sender.postalCode"), i++ + ""));
		sender.add(new Element("Наименование региона", "sender.region",
				getPropertyNotNull("sender.region"), i++ + ""));
		sender.add(new Element("Населенный пункт", "sender.city",
				getPropertyNotNull("sender.city"), i++ + ""));
		sender.add(new Element("Улица и дом", "sender.streetHouse",
				getPropertyNotNull("sender.streetHouse"), i++ + ""));
		sender.add(new Element("Номер телефона", "sender.phone",
				getPropertyNotNull("sender.phone"), i++ + ""));
		sender.add(new Element("ФИО физ. лица (либо ИП)", "sender.fioFL",
				getPropertyNotNull("sender.fioFL"), i++ + ""));
		dec.add(sender);

		// The counterparty group follows the same pattern: a group node whose children share its
		// key as a prefix, for example "kontragent.name".
		Element kon = new Element("Контрагент", "kontragent",
				getPropertyNotNull("kontragent"), i++ + "");
		kon.add(new Element("Код страны", "kontragentCountry.alpha2",
				getPropertyNotNull("kontragentCountry.alpha2"), i++ + ""));
		kon.add(new Element("Краткое наименовании страны",
				"kontragentCountry.short",
				getPropertyNotNull("kontragentCountry.short"), i++ + ""));
		kon.add(new Element("цифровой код страны", "kontragentCountry.code",
				getPropertyNotNull("kontragentCountry.code"), i++ + ""));

		kon.add(new Element("ИНН", "kontragent.uniqueNumber",
				getPropertyNotNull("kontragent.uniqueNumber"), i++ + ""));
		kon.add(new Element("Наименование", "kontragent.name",
				getPropertyNotNull("kontragent.name"), i++ + ""));
		kon.add(new Element("ФИО физ. лица", "kontragentFioFL",
				getPropertyNotNull("kontragentFioFL"), i++ + ""));
		kon.add(new Element("Почтовый индекс", "kontragent.postalCode",
				getPropertyNotNull("kontragent.postalCode"), i++ + ""));
		kon.add(new Element("Наименование региона", "kontragent.region",
				getPropertyNotNull("kontragent.region"), i++ + ""));
		kon.add(new Element("Город/Населенный пункт", "kontragent.city",
				getPropertyNotNull("kontragent.city"), i++ + ""));
		kon.add(new Element("Улица", "kontragent.streetHouse",
				getPropertyNotNull("kontragent.streetHouse"), i++ + ""));
		kon.add(new Element("Номер телефона", "kontragent.phone",
				getPropertyNotNull("kontragent.phone"), i++ + ""));
		dec.add(kon);

		// The keys here begin with "TradeCountry", capitalised unlike the group key
		// "tradeCountry". Properties lookups are case-sensitive, so these are separate entries in
		// "streport".
		Element tradec = new Element("Торгующая страна (6)", "tradeCountry",
				getPropertyNotNull("tradeCountry"), i++ + "");
		tradec.add(new Element("Буквенный код страны", "TradeCountry.alpha2",
				getPropertyNotNull("TradeCountry.alpha2"), i++ + ""));
		tradec.add(new Element("Цифровой код страны", "TradeCountry.code",
				getPropertyNotNull("TradeCountry.code"), i++ + ""));
		tradec.add(new Element("Код адм.- тер. деления торгующей страны", "TradeCountryRegion.code",
				getPropertyNotNull("TradeCountryRegion.code"), i++ + ""));
		dec.add(tradec);

		// The group key is "dealOperation", but its children use the unrelated prefixes
		// "DealFeature" and "deliveryTermsRB" as well.
		Element th = new Element("Характер отгрузки(поступления) (7)",
				"dealOperation", getPropertyNotNull("dealOperation"), i++ + "");
		th.add(new Element("Код отгрузки/поступления", "dealOperation.code",
				getPropertyNotNull("dealOperation.code"), i++ + ""));
		th.add(new Element("Код особенностей оплаты", "DealFeature.code",
				getPropertyNotNull("DealFeature.code"), i++ + ""));
		th.add(new Element("Код вида поставки", "deliveryTermsRB.code",
				getPropertyNotNull("deliveryTermsRB.code"), i++ + ""));
		dec.add(th);

		// The total cost key "totalCost" has no "currency." prefix, yet it sits under the currency
		// group.
		Element val = new Element("Валюта и общая стоимость товаров",
				"currency", getPropertyNotNull("currency"), i++ + "");
		val.add(new Element("Цифровой код валюты платежа", "currency.code",
				getPropertyNotNull("currency.code"), i++ + ""));
		val.add(new Element("Буквенный код валюты платежа", "currency.alpha3",
				getPropertyNotNull("currency.alpha3"), i++ + ""));
		val.add(new Element("Общая стоимость товаров", "totalCost",
				getPropertyNotNull("totalCost"), i++ + ""));
		dec.add(val);

		// This node is not added to the root here. It is attached later under the "Графа 23" node,
		// together with doc, dec1 and rep.
		Element dp = new Element("Документ удостоверяющий личность",
				"filler", getPropertyNotNull("filler"), i++ + "");
		dp.add(new Element("Номер документа", "filler.number",
				getPropertyNotNull("filler.number"), i++ + ""));
		dp.add(new Element("Дата выдачи документа", "filler.dateOfGrant",
				getPropertyNotNull("filler.dateOfGrant"), i++ + ""));
		dp.add(new Element("Фамилия", "filler.surname",
				getPropertyNotNull("filler.surname"), i++ + ""));
		dp.add(new Element("Имя", "filler.name",
				getPropertyNotNull("filler.name"), i++ + ""));
		dp.add(new Element("Отчество", "filler.middleName",
				getPropertyNotNull("filler.middleName"), i++ + ""));
		dp.add(new Element("Должность", "filler.position",
				getPropertyNotNull("filler.position"), i++ + ""));

		// This node, dp and graph23 all read the "filler" property, so all three always get the
		// same checked flag.
		Element doc = new Element("Документ, удостоверяющий полномочия",
				"filler", getPropertyNotNull("filler"), i++ + "");
		doc.add(new Element("Наименование", "filler.prDocName",
				getPropertyNotNull("filler.prDocName"), i++ + ""));
		doc.add(new Element("Номер", "filler.prDocNumber",
				getPropertyNotNull("filler.prDocNumber"), i++ + ""));
		doc.add(new Element("Дата выдачи", "filler.prDocDate",
				getPropertyNotNull("filler.prDocDate"), i++ + ""));
		doc.add(new Element("Срок действия", "filler.prDocDateOff",
				getPropertyNotNull("filler.prDocDateOff"), i++ + ""));
		doc.add(new Element("Номер аттестата", "filler.certificateNumber",
				getPropertyNotNull("filler.certificateNumber"), i++ + ""));
		doc.add(new Element("Номер телефона", "filler.phone",
				getPropertyNotNull("filler.phone"), i++ + ""));

		// The declarant group is also kept aside until it is attached under graph23.
		Element dec1 = new Element("Декларант", "declarant",
				getPropertyNotNull("declarant"), i++ + "");
		dec1.add(new Element("УНП", "declarant.code",
				getPropertyNotNull("declarant.code"), i++ + ""));
		dec1.add(new Element("Наименование", "declarant.name",
				getPropertyNotNull("declarant.name"), i++ + ""));
		dec1.add(new Element("ФИО физ. лица (либо ИП)", "declarant.fioFL",
				getPropertyNotNull("declarant.fioFL"), i++ + ""));

		// The group and its first child both use "fillerDTContractNumber", so they share one flag.
		Element rep = new Element("Таможенный представитель",
				"fillerDTContractNumber",
				getPropertyNotNull("fillerDTContractNumber"), i++ + "");
		rep.add(new Element("Номер договора", "fillerDTContractNumber",
				getPropertyNotNull("fillerDTContractNumber"), i++ + ""));
		rep.add(new Element("Дата договора", "fillerDTContractDate",
				getPropertyNotNull("fillerDTContractDate"), i++ + ""));
		rep.add(new Element(
				"Реестр таможенных представителей",
				"fillerDTCertificateNumber.licenseNumber",
				getPropertyNotNull("fillerDTCertificateNumber.licenseNumber"),
				i++ + ""));

		// This node is created after dp, doc, dec1 and rep, so its id is higher than the ids of
		// its own children. Code that expects parent ids to be smaller than child ids would
		// misread this group.
		Element graph23 = new Element("Графа 23", "filler", getPropertyNotNull("filler"), i++ + "");
		// The order of these add calls gives the order of the four subgroups under this node.
		graph23.add(dp);
		graph23.add(doc);
		graph23.add(dec1);
		graph23.add(rep);
		dec.add(graph23);

		// The goods part is attached as one group of its own; the per-item fields further down are
		// added straight to the root.
		Element ware = new Element("Товарная часть", "STWare",
				getPropertyNotNull("STWare"), i++ + "");
		ware.add(new Element("Порядковый номер товара", "wareNum",
				getPropertyNotNull("wareNum"), i++ + ""));
		ware.add(new Element("Код ТНВЭД", "nomenclature.code",
				getPropertyNotNull("nomenclature.code"), i++ + ""));
		ware.add(new Element("Дополнительный код", "additionalCode.code_tnved_4",
				getPropertyNotNull("additionalCode.code_tnved_4"), i++ + ""));
		dec.add(ware);

		// This is a single field added directly to the root with no group node, so it has only its
		// own flag.
		dec.add(new Element("Дата отгрузки/поступления", "liabilityDate",
				getPropertyNotNull("liabilityDate"), i++ + ""));
		// The variable el is reused for each later group. Each group must be added to dec before
		// el is reassigned, or it drops out of the tree.
		Element el = new Element("Признак корректировки", "correctionBase",
				getPropertyNotNull("correctionBase"), i++ + "");
		el.add(new Element("Признак корректировки", "correctionBase.code",
				getPropertyNotNull("correctionBase.code"), i++ + ""));
		dec.add(el);

		// Several groups from here on contain a child with the same key as the group, for example
		// "description". Group and child then read one property and are always checked together.
		el = new Element("Описание товара", "description",
				getPropertyNotNull("description"), i++ + "");
		el.add(new Element("Описание товара", "description",
				getPropertyNotNull("description"), i++ + ""));
		dec.add(el);

		el = new Element("Страна происхождения", "country",
				getPropertyNotNull("country"), i++ + "");
		el.add(new Element("Код страны просихождения", "country.code",
				getPropertyNotNull("country.code"), i++ + ""));
		el.add(new Element("Буквенный код страны", "country.alpha2",
				getPropertyNotNull("country.alpha2"), i++ + ""));
		el.add(new Element("Название страны происхождения", "country.short",
				getPropertyNotNull("country.short"), i++ + ""));
		dec.add(el);

		el = new Element("Страна отправления", "DispatchCountry",
				getPropertyNotNull("DispatchCountry"), i++ + "");
		el.add(new Element("Код страны отправления", "DispatchCountry.code",
				getPropertyNotNull("DispatchCountry.code"), i++ + ""));
		el.add(new Element("Буквенный код страны", "DispatchCountry.alpha2",
				getPropertyNotNull("DispatchCountry.alpha2"), i++ + ""));
		el.add(new Element("Название страны отправления",
				"DispatchCountry.short",
				getPropertyNotNull("DispatchCountry.short"), i++ + ""));
		dec.add(el);

		el = new Element("Страна назначения", "DestinationCountry",
				getPropertyNotNull("DestinationCountry"), i++ + "");
		el.add(new Element("Код страны назначения", "DestinationCountry.code",
				getPropertyNotNull("DestinationCountry.code"), i++ + ""));
		el.add(new Element("Буквенный код страны", "DestinationCountry.alpha2",
				getPropertyNotNull("DestinationCountry.alpha2"), i++ + ""));
		el.add(new Element("Название страны назначения",
				"DestinationCountry.short",
				getPropertyNotNull("DestinationCountry.short"), i++ + ""));
		dec.add(el);

		// The group and its first child share "netWeight". The second child reads its own key,
		// "netWeightNoPack".
		el = new Element("Вес нетто (18)", "netWeight",
				getPropertyNotNull("netWeight"), i++ + "");
		el.add(new Element("Вес нетто", "netWeight",
				getPropertyNotNull("netWeight"), i++ + ""));
		el.add(new Element("Вес нетто без упаковки", "netWeightNoPack",
				getPropertyNotNull("netWeightNoPack"), i++ + ""));
		dec.add(el);

		el = new Element("Вес брутто (19)", "grossWeight",
				getPropertyNotNull("grossWeight"), i++ + "");
		el.add(new Element("Вес брутто (19)", "grossWeight",
				getPropertyNotNull("grossWeight"), i++ + ""));
		dec.add(el);

		// The group and its first child share "unitAmount", while the unit code and name use the
		// separate "unitAdd" prefix.
		el = new Element("Дополнительная единица измерения", "unitAmount",
				getPropertyNotNull("unitAmount"), i++ + "");
		el.add(new Element("Дополнительная единица измерения", "unitAmount",
				getPropertyNotNull("unitAmount"), i++ + ""));
		el.add(new Element("Код дополнительной единицы измерения",
				"unitAdd.code", getPropertyNotNull("unitAdd.code"), i++ + ""));
		el.add(new Element("Наименование дополнительной единицы измерения",
				"unitAdd.short", getPropertyNotNull("unitAdd.short"), i++ + ""));
		dec.add(el);

		// The group and its first child share "invoiceCost". The statistical cost, USD rate and
		// excise count have unprefixed keys of their own.
		el = new Element("Стоимость товара (21)", "invoiceCost",
				getPropertyNotNull("invoiceCost"), i++ + "");
		el.add(new Element("Стоимость товара", "invoiceCost",
				getPropertyNotNull("invoiceCost"), i++ + ""));
		el.add(new Element("Статистическая стоимость товара (21a)",
				"statisticalCost", getPropertyNotNull("statisticalCost"), i++ + ""));
		el.add(new Element("Курс доллара США", "currencyExchangeUSD",
				getPropertyNotNull("currencyExchangeUSD"), i++ + ""));
		el.add(new Element("Количество акцизных марок", "exciseCount",
				getPropertyNotNull("exciseCount"), i++ + ""));
		dec.add(el);

		// This is the last group created, so it takes the highest ids from the counter.
		el = new Element(
				"Дополнительная информация/сведения об имеющихся документах (22)",
				"DTPresentedDocument",
				getPropertyNotNull("DTPresentedDocument"), i++ + "");
		el.add(new Element("Код вида представляемого документа", "PrDocumentModeCode.code",
				getPropertyNotNull("PrDocumentModeCode.code"), i++ + ""));
		el.add(new Element("Номер документа", "prDocumentNumber",
				getPropertyNotNull("prDocumentNumber"), i++ + ""));
		el.add(new Element("Дата документа", "prDocumentDate",
				getPropertyNotNull("prDocumentDate"), i++ + ""));
		dec.add(el);
		
		// The returned root is what process stores under "elements". Its ids are in creation
		// order, which is why the counter must not be reset partway through.
		return dec;
	}
}
