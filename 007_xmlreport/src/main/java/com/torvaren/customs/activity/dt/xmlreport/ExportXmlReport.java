/*
 * Handles one request for an XML report over declarations. It reloads the "dtreport" settings into
 * the prop field, turns the ids in the "iid" request parameter into a list of instances of the
 * type named by "typeName", and stores that list in the session. It then builds a tree of report
 * field descriptors and stores it in the session under "elements". Each node gets a label, a
 * settings key, a selected flag looked up by a key written beside it, and a position string from
 * one shared counter, so a parent is always numbered before its children. fillElement and
 * getPropertyNotNull read prop, so they depend on process having loaded it first.
 */
package com.torvaren.customs.activity.dt.xmlreport;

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
 * Engine activity whose entry point is process. Its only instance state is prop, which every call
 * to process replaces before the field tree is built from it.
 */
public class ExportXmlReport implements Activity {

    /**
     * Report settings loaded from the "dtreport" resource at the start of every process call.
     * getPropertyNotNull dereferences this field directly, so fillElement gives meaningful flags
     * only after process has assigned it; on a fresh instance it is still null.
     */
    private Properties prop;

    /**
     * Leaves up to two session objects: the selected instances, stored only when "iid" is present,
     * and the field tree, stored on every call that gets that far. The tree is built last, so an
     * exception thrown earlier stops process before "elements" is stored.
     */
    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {

        // Loaded before anything else because every selected flag in the tree comes from this
        // object. Moving this line below the fillElement call would make the tree read stale
        // settings, or a null field on the first call.
        prop = PropertiesUtil.load("dtreport");

        // The multi-valued parameter yields one string per id sent. Null means the parameter is
        // absent; in that case no collection is built and nothing is stored under
        // "_types_to_xmlreport_" by this call.
        String[] iid = param.getParameterValues("iid");
        // Name of the type that the ids belong to. It is read unconditionally but used only inside
        // the iid branch, so its value matters only when ids were sent.
        String type = param.getParameterValue("typeName");
        // An empty array is not null and still enters this branch. It then produces a collection
        // over an empty list rather than no collection at all.
        if(iid != null) {
            // Keeps the instances in the order the ids were sent. An id sent twice is looked up
            // twice and, when found, appears twice, because an ArrayList does not drop duplicates.
            List<Instance> selected = new ArrayList<Instance>();
            // Resolved once before the loop, so every id is read as an instance of this one type.
            // Ids cannot select instances of several types within a single request.
            Type declarationType = ctx.getTypeFactory().getType(type);
            for(String id : iid) {
                // Long.parseLong throws NumberFormatException on text such as "12a" or an empty
                // string. That exception ends the whole request before either session object is
                // stored. For example, ids {"5","7"} lead to getInstance(5L) and then
                // getInstance(7L).
                Instance instance = declarationType.getInstance(Long.parseLong(id));
                // Ids that resolve to no instance are skipped silently. With ids {"5","999"} and
                // no instance 999, the list holds one entry, and nothing records that an id was
                // dropped.
                if(instance != null) {
                    selected.add(instance);
                }
            }
            // Bundles the surviving instances with declarationType. When every id was skipped, the
            // list is empty and this still builds a collection that holds no instances.
            CollectionForm collection = new CollectionForm(selected, declarationType);
            // Stored under a fixed session key, so each request that sends ids puts its selection
            // under the same name.
            ctx.putSessionObject("_types_to_xmlreport_", collection);
        }
        // Built and stored on every call, whether or not ids were sent. The tree is rebuilt from
        // scratch each time, so its flags reflect the settings loaded at the top of this call.
        ctx.putSessionObject("elements", fillElement());

    }

    /**
     * Tells whether a report field is switched on. It returns true only when the key exists and
     * its value equals the exact string "1". A missing key, "0", "true", "yes" or "01" all give
     * false, so any field the settings do not mention starts unselected.
     */
    private boolean getPropertyNotNull(String propertyName){
        // The null test guards the equals call that follows. The value is looked up a second time
        // there rather than kept in a local variable.
        if (prop.getProperty(propertyName) == null)
            return false;
        else
            return prop.getProperty(propertyName).equals("1");
    }

    // Builds the tree of report fields; a field is selected when its key is set to "1" in dtreport
    private Element fillElement() {
        // Root node made with the no-argument constructor, so it is given no label, key, flag or
        // position. Every top-level field and group is attached to it with add, and it is the
        // object the method returns.
        Element element = new Element();
        // One counter serves the whole tree. Each node built below takes the current value as its
        // position and post-increments it, so numbers run 0, 1, 2 and so on in construction order
        // across all levels. Inserting a node anywhere shifts the position of every node created
        // after it.
        int position = 0;

        // Positions start here: this field gets "0" and the next gets "1". The nineteen flat
        // header fields in this run attach straight to the root with no children and take
        // positions 0 through 18, ending with deliveryPlace at 18.
        element.add(new Element("Уникальный идентификатор документа", "uniqueKey", getPropertyNotNull("uniqueKey"), String.valueOf(String.valueOf(position++))));
        element.add(new Element("Рег. номер корректируемого документа", "CorrectionRegNum", getPropertyNotNull("CorrectionRegNum"), String.valueOf(position++)));
        element.add(new Element("Вид корректировки", "CorrectionKind", getPropertyNotNull("CorrectionKind"), String.valueOf(position++)));
        element.add(new Element("Исходящий номер регистрации документа", "outNumber", getPropertyNotNull("outNumber"), String.valueOf(position++)));
        element.add(new Element("Дата составления ДТ", "declarationDate", getPropertyNotNull("declarationDate"), String.valueOf(position++)));
        element.add(new Element("A. Регистрационный номер", "regNumA", getPropertyNotNull("regNumA"), String.valueOf(position++)));
        element.add(new Element("C. Регистрационный номер выпуска", "regNumC", getPropertyNotNull("regNumC"), String.valueOf(position++)));
        element.add(new Element("ЛНП инспектора", "InspLNP", getPropertyNotNull("InspLNP"), String.valueOf(position++)));
        element.add(new Element("Дата выпуска", "dateC", getPropertyNotNull("dateC"), String.valueOf(position++)));
        element.add(new Element("Тип перемещения", "customsProcedure", getPropertyNotNull("customsProcedure"), String.valueOf(position++)));
        // The dot is only part of the settings name. getPropertyNotNull looks up the whole string,
        // so selecting this field needs the literal line CustomsMode.code=1 in the settings, not
        // any nested structure.
        element.add(new Element("Код таможенной процедуры", "CustomsMode.code", getPropertyNotNull("CustomsMode.code"), String.valueOf(position++)));
        element.add(new Element("Признак использования ДТ в форме электронного документа", "ElectronicDocumentSign", getPropertyNotNull("ElectronicDocumentSign"), String.valueOf(position++)));
        element.add(new Element("Код особенности декларирования товаров", "DeclarationKind.code", getPropertyNotNull("DeclarationKind.code"), String.valueOf(position++)));
        element.add(new Element("Код использования документов в качестве таможенной декларации", "docUsageCode", getPropertyNotNull("docUsageCode"), String.valueOf(position++)));
        element.add(new Element("Код характера сделки", "dealOperation.code", getPropertyNotNull("dealOperation.code"), String.valueOf(position++)));
        element.add(new Element("Код особенности сделки (договора)", "DealFeature.code", getPropertyNotNull("DealFeature.code"), String.valueOf(position++)));
        // Reads the key "ware.deliveryTerms.code", which is a different key from
        // "delivery.deliveryTerms.code" read inside the delivery group of the goods part. The two
        // can therefore be switched on independently.
        element.add(new Element("Код условий поставки", "ware.deliveryTerms.code", getPropertyNotNull("ware.deliveryTerms.code"), String.valueOf(position++)));
        element.add(new Element("Код вида поставки товаров", "ware.deliveryTermsRB.code", getPropertyNotNull("ware.deliveryTermsRB.code"), String.valueOf(position++)));
        // The top-level key "deliveryPlace" is separate from "ware.deliveryPlace", which is read
        // by a child of the delivery group further down. This field takes position 18, the last of
        // the flat header run.
        element.add(new Element("Название географического пункта", "deliveryPlace", getPropertyNotNull("deliveryPlace"), String.valueOf(position++)));

        // First group node. The parent is created before its children, so sender takes 19 and its
        // thirteen children take 20 to 32. The parent's flag comes only from "sender" and does not
        // switch on its children; each child reads its own key.
        Element sender = new Element("Отправитель (2)", "sender", getPropertyNotNull("sender"), String.valueOf(position++));
        sender.add(new Element("См. графу (№14)", "senderDeclarantEqualFlag", getPropertyNotNull("senderDeclarantEqualFlag"), String.valueOf(position++)));
        sender.add(new Element("Буквенный код страны", "senderOrgRegCountryCode.alpha2", getPropertyNotNull("senderOrgRegCountryCode.alpha2"), String.valueOf(position++)));
        sender.add(new Element("Краткое наименование страны", "senderOrgRegCountryCode.short", getPropertyNotNull("senderOrgRegCountryCode.short"), String.valueOf(position++)));
        sender.add(new Element("Цифровой код страны", "senderOrgRegCountryCode.code", getPropertyNotNull("senderOrgRegCountryCode.code"), String.valueOf(position++)));
        sender.add(new Element("Уникальный номер", "sender.uniqueNumber", getPropertyNotNull("sender.uniqueNumber"), String.valueOf(position++)));
        sender.add(new Element("УНП", "sender.code", getPropertyNotNull("sender.code"), String.valueOf(position++)));
        sender.add(new Element("Наименование", "sender.name", getPropertyNotNull("sender.name"), String.valueOf(position++)));
        sender.add(new Element("Почтовый индекс", "sender.postalCode", getPropertyNotNull("sender.postalCode"), String.valueOf(position++)));
        sender.add(new Element("Наименование региона", "sender.region", getPropertyNotNull("sender.region"), String.valueOf(position++)));
        sender.add(new Element("Город/Населенный пункт", "sender.city", getPropertyNotNull("sender.city"), String.valueOf(position++)));
        sender.add(new Element("Улица", "sender.streetHouse", getPropertyNotNull("sender.streetHouse"), String.valueOf(position++)));
        sender.add(new Element("Номер дома", "sender.house", getPropertyNotNull("sender.house"), String.valueOf(position++)));
        sender.add(new Element("Номер помещения", "sender.room", getPropertyNotNull("sender.room"), String.valueOf(position++)));
        // The group is attached to the root only after all its children are added. Every position
        // was already fixed when each node was constructed, so moving this add call would not
        // renumber anything.
        element.add(sender);

        // The settings key is written "contancts" here, so that exact spelling is what must appear
        // in dtreport to select this group. The group takes 33 and its three children take 34 to
        // 36.
        Element contacts = new Element("Контакты (обшие)", "contancts", getPropertyNotNull("contancts"), String.valueOf(position++));
        contacts.add(new Element("Код вида связи", "contact.code", getPropertyNotNull("contact.code"), String.valueOf(position++)));
        contacts.add(new Element("Номер", "contact.contact", getPropertyNotNull("contact.contact"), String.valueOf(position++)));
        contacts.add(new Element("Наименование вида связи", "contact.name", getPropertyNotNull("contact.name"), String.valueOf(position++)));
        element.add(contacts);

        // recipient takes 37 and its thirteen children take 38 to 50. Its child keys follow the
        // sender pattern with a "recipient" prefix, so setting sender.name=1 has no effect on
        // recipient.name.
        Element recipient = new Element("Получатель (9)", "recipient", getPropertyNotNull("recipient"), String.valueOf(position++));
        recipient.add(new Element("См. графу (№14)", "recipientDeclarantEqualFlag", getPropertyNotNull("recipientDeclarantEqualFlag"), String.valueOf(position++)));
        recipient.add(new Element("Буквенный код страны", "recipientOrgRegCountryCode.alpha2", getPropertyNotNull("recipientOrgRegCountryCode.alpha2"), String.valueOf(position++)));
        recipient.add(new Element("Краткое наименование страны", "recipientOrgRegCountryCode.short", getPropertyNotNull("recipientOrgRegCountryCode.short"), String.valueOf(position++)));
        recipient.add(new Element("Цифровой код страны", "recipientOrgRegCountryCode.code", getPropertyNotNull("recipientOrgRegCountryCode.code"), String.valueOf(position++)));
        recipient.add(new Element("Уникальный номер", "recipient.uniqueNumber", getPropertyNotNull("recipient.uniqueNumber"), String.valueOf(position++)));
        recipient.add(new Element("УНП", "recipient.code", getPropertyNotNull("recipient.code"), String.valueOf(position++)));
        recipient.add(new Element("Наименование", "recipient.name", getPropertyNotNull("recipient.name"), String.valueOf(position++)));
        recipient.add(new Element("Почтовый индекс", "recipient.postalCode", getPropertyNotNull("recipient.postalCode"), String.valueOf(position++)));
        recipient.add(new Element("Наименование региона", "recipient.region", getPropertyNotNull("recipient.region"), String.valueOf(position++)));
        recipient.add(new Element("Город/Населенный пункт", "recipient.city", getPropertyNotNull("recipient.city"), String.valueOf(position++)));
        recipient.add(new Element("Улица", "recipient.streetHouse", getPropertyNotNull("recipient.streetHouse"), String.valueOf(position++)));
        recipient.add(new Element("Номер дома", "recipient.house", getPropertyNotNull("recipient.house"), String.valueOf(position++)));
        recipient.add(new Element("Номер помещения", "recipient.room", getPropertyNotNull("recipient.room"), String.valueOf(position++)));
        element.add(recipient);

        // declarant takes 51 and its eleven children take 52 to 62. Unlike sender and recipient,
        // it has no DeclarantEqualFlag child, so it has two fewer numbers than those groups'
        // fourteen.
        Element declarant = new Element("Декларант (14)", "declarant", getPropertyNotNull("declarant"), String.valueOf(position++));
        declarant.add(new Element("Буквенный код страны", "declarantOrgRegCountryCode.alpha2", getPropertyNotNull("declarantOrgRegCountryCode.alpha2"), String.valueOf(position++)));
        declarant.add(new Element("Краткое наименование страны", "declarantOrgRegCountryCode.short", getPropertyNotNull("declarantOrgRegCountryCode.short"), String.valueOf(position++)));
        declarant.add(new Element("Цифровой код страны", "declarantOrgRegCountryCode.code", getPropertyNotNull("declarantOrgRegCountryCode.code"), String.valueOf(position++)));
        declarant.add(new Element("УНП", "declarant.code", getPropertyNotNull("declarant.code"), String.valueOf(position++)));
        declarant.add(new Element("Наименование", "declarant.name", getPropertyNotNull("declarant.name"), String.valueOf(position++)));
        declarant.add(new Element("Почтовый индекс", "declarant.postalCode", getPropertyNotNull("declarant.postalCode"), String.valueOf(position++)));
        declarant.add(new Element("Наименование региона", "declarant.region", getPropertyNotNull("declarant.region"), String.valueOf(position++)));
        declarant.add(new Element("Город/Населенный пункт", "declarant.city", getPropertyNotNull("declarant.city"), String.valueOf(position++)));
        declarant.add(new Element("Улица", "declarant.streetHouse", getPropertyNotNull("declarant.streetHouse"), String.valueOf(position++)));
        declarant.add(new Element("Номер дома", "declarant.house", getPropertyNotNull("declarant.house"), String.valueOf(position++)));
        declarant.add(new Element("Номер помещения", "declarant.room", getPropertyNotNull("declarant.room"), String.valueOf(position++)));
        element.add(declarant);

        // declarantUeo takes 63 and its four children take 64 to 67. The first child reads
        // "declarantRegistrationNumber.licenseNumber", whose prefix differs from the group key, so
        // searching the settings by group name alone would miss it.
        Element declarantUeo = new Element("Документ, подтверждающий включение лица в реестр УЭО", "declarantUeo", getPropertyNotNull("declarantUeo"), String.valueOf(position++));
        declarantUeo.add(new Element("Регистрационный номер УЭО", "declarantRegistrationNumber.licenseNumber", getPropertyNotNull("declarantRegistrationNumber.licenseNumber"), String.valueOf(position++)));
        declarantUeo.add(new Element("Буквенный код страны", "declarantUeoCountry.alpha2", getPropertyNotNull("declarantUeoCountry.alpha2"), String.valueOf(position++)));
        declarantUeo.add(new Element("Краткое наименование страны", "declarantUeoCountry.short", getPropertyNotNull("declarantUeoCountry.short"), String.valueOf(position++)));
        declarantUeo.add(new Element("Цифровой код страны", "declarantUeoCountry.code", getPropertyNotNull("declarantUeoCountry.code"), String.valueOf(position++)));
        element.add(declarantUeo);

        // payer takes 68 and its twelve children take 69 to 80. Its keys use the "payer" and
        // "payerOrgRegCountryCode" prefixes, so they are independent of the declarant keys even
        // though several child labels repeat.
        Element payer = new Element("Лицо, ответственное за фин. урегулирование (9)", "payer", getPropertyNotNull("payer"), String.valueOf(position++));
        payer.add(new Element("См. графу (№14)", "payerDeclarantEqualFlag", getPropertyNotNull("payerDeclarantEqualFlag"), String.valueOf(position++)));
        payer.add(new Element("Буквенный код страны", "payerOrgRegCountryCode.alpha2", getPropertyNotNull("payerOrgRegCountryCode.alpha2"), String.valueOf(position++)));
        payer.add(new Element("Краткое наименование страны", "payerOrgRegCountryCode.short", getPropertyNotNull("payerOrgRegCountryCode.short"), String.valueOf(position++)));
        payer.add(new Element("Цифровой код страны", "payerOrgRegCountryCode.code", getPropertyNotNull("payerOrgRegCountryCode.code"), String.valueOf(position++)));
        payer.add(new Element("УНП", "payer.code", getPropertyNotNull("payer.code"), String.valueOf(position++)));
        payer.add(new Element("Наименование", "payer.name", getPropertyNotNull("payer.name"), String.valueOf(position++)));
        payer.add(new Element("Почтовый индекс", "payer.postalCode", getPropertyNotNull("payer.postalCode"), String.valueOf(position++)));
        payer.add(new Element("Нименование региона", "payer.region", getPropertyNotNull("payer.region"), String.valueOf(position++)));
        payer.add(new Element("Город/Населенный пункт", "payer.city", getPropertyNotNull("payer.city"), String.valueOf(position++)));
        payer.add(new Element("Улица", "payer.streetHouse", getPropertyNotNull("payer.streetHouse"), String.valueOf(position++)));
        payer.add(new Element("Номер дома", "payer.house", getPropertyNotNull("payer.house"), String.valueOf(position++)));
        payer.add(new Element("Номер помещения", "payer.room", getPropertyNotNull("payer.room"), String.valueOf(position++)));
        element.add(payer);

        // filler takes 81 and its seventeen children take 82 to 98, the largest group before the
        // goods part. The "attorney" child reads a key with no "filler." prefix, which must be
        // listed under that bare name in the settings.
        Element filler = new Element("Место и дата (54)  Документ, удостоверяющий личность", "filler", getPropertyNotNull("filler"), String.valueOf(position++));
        filler.add(new Element("Буквенный код страны", "fillerIdentityCardCountry.alpha2", getPropertyNotNull("fillerIdentityCardCountry.alpha2"), String.valueOf(position++)));
        filler.add(new Element("Краткое наименование страны", "fillerIdentityCardCountry.short", getPropertyNotNull("fillerIdentityCardCountry.short"), String.valueOf(position++)));
        filler.add(new Element("Цифровой код страны", "fillerIdentityCardCountry.code", getPropertyNotNull("fillerIdentityCardCountry.code"), String.valueOf(position++)));
        filler.add(new Element("Код вида документа", "fillerIdentityCard.code", getPropertyNotNull("fillerIdentityCard.code"), String.valueOf(position++)));
        filler.add(new Element("Краткое наименование документа", "fillerIdentityCard.name", getPropertyNotNull("fillerIdentityCard.name"), String.valueOf(position++)));
        filler.add(new Element("Номер", "filler.number", getPropertyNotNull("filler.number"), String.valueOf(position++)));
        filler.add(new Element("Дата выдачи", "filler.dateOfGrant", getPropertyNotNull("filler.dateOfGrant"), String.valueOf(position++)));
        filler.add(new Element("Дата истечения срока действия", "filler.dateOfGrantOff", getPropertyNotNull("filler.dateOfGrantOff"), String.valueOf(position++)));
        filler.add(new Element("Фамилия", "filler.surname", getPropertyNotNull("filler.surname"), String.valueOf(position++)));
        filler.add(new Element("Имя", "filler.name", getPropertyNotNull("filler.name"), String.valueOf(position++)));
        filler.add(new Element("Отчество", "filler.middleName", getPropertyNotNull("filler.middleName"), String.valueOf(position++)));
        filler.add(new Element("Должность", "filler.position", getPropertyNotNull("filler.position"), String.valueOf(position++)));
        filler.add(new Element("Доверенность / Устав", "attorney", getPropertyNotNull("attorney"), String.valueOf(position++)));
        filler.add(new Element("Номер документа, удостоверяющего полномочия/доверенности", "filler.prDocNumber", getPropertyNotNull("filler.prDocNumber"), String.valueOf(position++)));
        filler.add(new Element("Дата выдачи документа, удостоверяющего полномочия/доверенности", "filler.prDocDate", getPropertyNotNull("filler.prDocDate"), String.valueOf(position++)));
        filler.add(new Element("Срок действия доверенности", "filler.prDocDateOff", getPropertyNotNull("filler.prDocDateOff"), String.valueOf(position++)));
        filler.add(new Element("Номер квалификационного аттестата", "filler.certificateNumber", getPropertyNotNull("filler.certificateNumber"), String.valueOf(position++)));
        element.add(filler);

        // customsRepresentative takes 99 and its children take 100 to 102. The child keys begin
        // with "fillerDT", not with the group key, so selecting them is independent of both this
        // parent's flag and the filler group.
        Element customsRepresentative = new Element("Таможенный представитель", "customsRepresentative", getPropertyNotNull("customsRepresentative"), String.valueOf(position++));
        customsRepresentative.add(new Element("Номер договора", "fillerDTContractNumber", getPropertyNotNull("fillerDTContractNumber"), String.valueOf(position++)));
        customsRepresentative.add(new Element("Дата договора", "fillerDTContractDate", getPropertyNotNull("fillerDTContractDate"), String.valueOf(position++)));
        customsRepresentative.add(new Element("Реестр", "fillerDTCertificateNumber.licenseNumber", getPropertyNotNull("fillerDTCertificateNumber.licenseNumber"), String.valueOf(position++)));
        element.add(customsRepresentative);

        // The four country groups that follow each take one parent number and three child numbers:
        // tradeCountry 103 to 106, dispatchCountry 107 to 110, destinationCountry 111 to 114 and
        // origCountry 115 to 118.
        Element tradeCountry = new Element("Торгующая страна", "tradeCountry", getPropertyNotNull("tradeCountry"), String.valueOf(position++));
        tradeCountry.add(new Element("Буквенный код страны", "TradeCountry.alpha2", getPropertyNotNull("TradeCountry.alpha2"), String.valueOf(position++)));
        tradeCountry.add(new Element("Цифровой код страны", "TradeCountry.code", getPropertyNotNull("TradeCountry.code"), String.valueOf(position++)));
        tradeCountry.add(new Element("Код адм.- тер. деления торгующей страны", "TradeCountryRegion.code", getPropertyNotNull("TradeCountryRegion.code"), String.valueOf(position++)));
        element.add(tradeCountry);

        // The child keys start with a capital "DispatchCountry", while the group key is lowercase
        // "dispatchCountry". Properties keys are case-sensitive, so the settings must match each
        // spelling exactly.
        Element dispatchCountry = new Element("Страна отправления", "dispatchCountry", getPropertyNotNull("dispatchCountry"), String.valueOf(position++));
        dispatchCountry.add(new Element("Буквенный код страны", "DispatchCountry.alpha2", getPropertyNotNull("DispatchCountry.alpha2"), String.valueOf(position++)));
        dispatchCountry.add(new Element("Краткое наименование страны", "DispatchCountry.short", getPropertyNotNull("DispatchCountry.short"), String.valueOf(position++)));
        dispatchCountry.add(new Element("Цифровой код страны", "DispatchCountry.code", getPropertyNotNull("DispatchCountry.code"), String.valueOf(position++)));
        element.add(dispatchCountry);

        Element destinationCountry = new Element("Страна назначения", "destinationCountry", getPropertyNotNull("destinationCountry"), String.valueOf(position++));
        destinationCountry.add(new Element("Буквенный код страны", "DestinationCountry.alpha2", getPropertyNotNull("DestinationCountry.alpha2"), String.valueOf(position++)));
        destinationCountry.add(new Element("Краткое наименование страны", "DestinationCountry.short", getPropertyNotNull("DestinationCountry.short"), String.valueOf(position++)));
        destinationCountry.add(new Element("Цифровой код страны", "DestinationCountry.code", getPropertyNotNull("DestinationCountry.code"), String.valueOf(position++)));
        element.add(destinationCountry);

        // The children here read "originCountry.*" keys, but the goods part below uses the bare
        // key "originCountry" for a different parent node. Setting originCountry=1 therefore
        // selects that goods-level node at 192, not this group at 115.
        Element origCountry = new Element("Страна происхождения", "origCountry", getPropertyNotNull("origCountry"), String.valueOf(position++));
        origCountry.add(new Element("Буквенный код страны", "originCountry.alpha2", getPropertyNotNull("originCountry.alpha2"), String.valueOf(position++)));
        origCountry.add(new Element("Краткое наименование страны", "originCountry.short", getPropertyNotNull("originCountry.short"), String.valueOf(position++)));
        origCountry.add(new Element("Цифровой код страны", "originCountry.code", getPropertyNotNull("originCountry.code"), String.valueOf(position++)));
        element.add(origCountry);

        // currency takes 119 and its children take 120 to 122. The totalCost child sits under this
        // group even though its key has no currency prefix.
        Element currency = new Element("Валюта и общая фактурная стоимость товаров (№22)", "currency", getPropertyNotNull("currency"), String.valueOf(position++));
        currency.add(new Element("Буквенный код валюты", "currency.alpha3", getPropertyNotNull("currency.alpha3"), String.valueOf(position++)));
        currency.add(new Element("Цифровой код валюты", "currency.code", getPropertyNotNull("currency.code"), String.valueOf(position++)));
        currency.add(new Element("Общая фактурная стоимость товаров", "totalCost", getPropertyNotNull("totalCost"), String.valueOf(position++)));
        element.add(currency);

        // currencyTotal takes 123 and its three children take 124 to 126. The totalAmount child is
        // created first, so it gets 124, ahead of the two currency code children.
        Element currencyTotal = new Element("Валюта итоговой (общей) суммы", "currencyTotal", getPropertyNotNull("currencyTotal"), String.valueOf(position++));
        currencyTotal.add(new Element("Итоговая(общая) сумма", "totalAmount", getPropertyNotNull("totalAmount"), String.valueOf(position++)));
        currencyTotal.add(new Element("Буквенный код валюты", "currencyTotalAmount.alpha3", getPropertyNotNull("currencyTotalAmount.alpha3"), String.valueOf(position++)));
        currencyTotal.add(new Element("Цифровой код валюты", "currencyTotalAmount.code", getPropertyNotNull("currencyTotalAmount.code"), String.valueOf(position++)));
        element.add(currencyTotal);

        // currencyRate takes 127 and its two children take 128 and 129.
        Element currencyRate = new Element("Курсы валют (№23)", "currencyRate", getPropertyNotNull("currencyRate"), String.valueOf(position++));
        currencyRate.add(new Element("Количество валюты", "currencyRatio", getPropertyNotNull("currencyRatio"), String.valueOf(position++)));
        currencyRate.add(new Element("Курс валюты", "currencyExchange.currency", getPropertyNotNull("currencyExchange.currency"), String.valueOf(position++)));
        element.add(currencyRate);

        // commonCustomsCost takes 130 and its children take 131 to 133. Its "customCost" child is
        // a different key from "ware.customCost" and "preceding.customCost" used later in the
        // goods part.
        Element commonCustomsCost = new Element("Общая таможенная стоимость", "commonCustomsCost", getPropertyNotNull("commonCustomsCost"), String.valueOf(position++));
        commonCustomsCost.add(new Element("Общая таможенная стоимость (№12)", "customCost", getPropertyNotNull("customCost"), String.valueOf(position++)));
        commonCustomsCost.add(new Element("Буквенный код валюты", "CustCostCurrencyCode.alpha3", getPropertyNotNull("CustCostCurrencyCode.alpha3"), String.valueOf(position++)));
        commonCustomsCost.add(new Element("Общие корректировки таможенной стоимости", "anotherCorrections", getPropertyNotNull("anotherCorrections"), String.valueOf(position++)));
        element.add(commonCustomsCost);

        // totalCustomsCost takes 134 and its two currency children take 135 and 136.
        Element totalCustomsCost = new Element("Общая таможенная стоимость товара, перемещаемого через границу ЕАЭС", "totalCustomsCost", getPropertyNotNull("totalCustomsCost"), String.valueOf(position++));
        totalCustomsCost.add(new Element("Буквенный код валюты", "currencyTotalCustomCost.alpha3", getPropertyNotNull("currencyTotalCustomCost.alpha3"), String.valueOf(position++)));
        totalCustomsCost.add(new Element("Цифровой код валюты", "currencyTotalCustomCost.code", getPropertyNotNull("currencyTotalCustomCost.code"), String.valueOf(position++)));
        element.add(totalCustomsCost);

        // Four rate fields attach straight to the root again and take 137 to 140. Root-level
        // fields and groups can be interleaved freely, because only construction order sets the
        // numbers.
        element.add(new Element("Дата применения ставки", "applyRateDate", getPropertyNotNull("applyRateDate"), String.valueOf(position++)));
        element.add(new Element("Курс доллара США", "currencyExchangeUSD.currency", getPropertyNotNull("currencyExchangeUSD.currency"), String.valueOf(position++)));
        element.add(new Element("Курс ЕВРО", "currencyExchangeEUR.currency", getPropertyNotNull("currencyExchangeEUR.currency"), String.valueOf(position++)));
        element.add(new Element("Курс ЕВРО на дату подачи", "currencyExchangeEUROnDeclDate.currency", getPropertyNotNull("currencyExchangeEUROnDeclDate.currency"), String.valueOf(position++)));

        // Seven more root-level fields follow, taking 141 to 147, from the language code through
        // totalSheetCount.
        element.add(new Element("Код языка заполнения документа", "LanguageCUESAD.alpha2", getPropertyNotNull("LanguageCUESAD.alpha2"), String.valueOf(position++)));
        element.add(new Element("Спецификация (№4)", "specificationCount", getPropertyNotNull("specificationCount"), String.valueOf(position++)));
        element.add(new Element("Общее количество листов представленных спецификаций", "specListCount", getPropertyNotNull("specListCount"), String.valueOf(position++)));
        element.add(new Element("Количество мест (№6)", "placeCount", getPropertyNotNull("placeCount"), String.valueOf(position++)));
        element.add(new Element("Признак контейнера (№19)", "ContainerIndicator", getPropertyNotNull("ContainerIndicator"), String.valueOf(position++)));
        element.add(new Element("Всего наименований товаров (№5)", "wareAmount", getPropertyNotNull("wareAmount"), String.valueOf(position++)));
        element.add(new Element("Количество листов ДТ (№3)", "totalSheetCount", getPropertyNotNull("totalSheetCount"), String.valueOf(position++)));

        // Four inland transport fields attach to the root and take 148 to 151.
        element.add(new Element("Код вида транспорта внутри страны", "DATransport.code", getPropertyNotNull("DATransport.code"), String.valueOf(position++)));
        element.add(new Element("Буквенный код страны", "DATransportNationality.alpha2", getPropertyNotNull("DATransportNationality.alpha2"), String.valueOf(position++)));
        element.add(new Element("Цифровой код страны", "DATransportNationality.code", getPropertyNotNull("DATransportNationality.code"), String.valueOf(position++)));
        element.add(new Element("Количество транспортных средств внутри страны", "transportMeansQuantity", getPropertyNotNull("transportMeansQuantity"), String.valueOf(position++)));

        // borderCustoms takes 152 and its children take 153 to 155. Its child keys
        // "customsCountry.alpha2" and "customsCountry.code" are separate from the bare
        // "customsCountry" key used by a group nested inside wareLocation.
        Element borderCustoms = new Element("Органы въезда/выезда", "borderCustoms", getPropertyNotNull("borderCustoms"), String.valueOf(position++));
        borderCustoms.add(new Element("Код таможенного органа", "borderCustoms.customsOffice.code", getPropertyNotNull("borderCustoms.customsOffice.code"), String.valueOf(position++)));
        borderCustoms.add(new Element("Буквенный код страны", "customsCountry.alpha2", getPropertyNotNull("customsCountry.alpha2"), String.valueOf(position++)));
        borderCustoms.add(new Element("Цифровой кдо страны", "customsCountry.code", getPropertyNotNull("customsCountry.code"), String.valueOf(position++)));
        element.add(borderCustoms);

        // wareLocation takes 156 and its first three children take 157 to 159. Two nested groups
        // and five address fields follow, so the whole subtree spans 156 to 171.
        Element wareLocation = new Element("Местонахождение товаров (№30)", "wareLocation", getPropertyNotNull("wareLocation"), String.valueOf(position++));
        wareLocation.add(new Element("Код места нахождения товаров", "informationType.code", getPropertyNotNull("informationType.code"), String.valueOf(position++)));
        wareLocation.add(new Element("Номер зоны таможенного контроля", "location.licenseNumber", getPropertyNotNull("location.licenseNumber"), String.valueOf(position++)));
        wareLocation.add(new Element("Код таможенного органа", "wareLocation.customsOffice.code", getPropertyNotNull("wareLocation.customsOffice.code"), String.valueOf(position++)));
        // A group nested inside a group. It is created after wareLocation's first three children,
        // so it gets 160 and its children get 161 and 162; it is then added to wareLocation as a
        // single child.
        Element customsCountry = new Element("Страна таможенного органа", "customsCountry", getPropertyNotNull("customsCountry"), String.valueOf(position++));
        customsCountry.add(new Element("Буквенный код страны", "customsCountryCode.alpha2", getPropertyNotNull("customsCountryCode.alpha2"), String.valueOf(position++)));
        customsCountry.add(new Element("Цифровой код страны", "customsCountryCode.code", getPropertyNotNull("customsCountryCode.code"), String.valueOf(position++)));
        wareLocation.add(customsCountry);
        // wareLocationCountry takes 163 and its three children take 164 to 166. Its child keys
        // carry an extra ".country" segment, so they do not collide with the group key itself.
        Element wareLocationCountry = new Element("Страна местонахождения товаров", "wareLocationCountry", getPropertyNotNull("wareLocationCountry"), String.valueOf(position++));
        wareLocationCountry.add(new Element("Буквенный код страны", "wareLocationCountry.country.alpha2", getPropertyNotNull("wareLocationCountry.country.alpha2"), String.valueOf(position++)));
        wareLocationCountry.add(new Element("Краткое наименование страны", "wareLocationCountry.country.short", getPropertyNotNull("wareLocationCountry.country.short"), String.valueOf(position++)));
        wareLocationCountry.add(new Element("Цифровой код страны", "wareLocationCountry.country.code", getPropertyNotNull("wareLocationCountry.country.code"), String.valueOf(position++)));
        wareLocation.add(wareLocationCountry);
        // Bare keys such as "region", "city" and "room" belong to this node, so a settings line
        // region=1 selects it. The other address groups use prefixed keys such as sender.region.
        // These five fields take 167 to 171.
        wareLocation.add(new Element("Наименование региона", "region", getPropertyNotNull("region"), String.valueOf(position++)));
        wareLocation.add(new Element("Город/Населенный пункт", "city", getPropertyNotNull("city"), String.valueOf(position++)));
        wareLocation.add(new Element("Улица, номер дома, номер офиса", "streetHouse", getPropertyNotNull("streetHouse"), String.valueOf(position++)));
        wareLocation.add(new Element("Номер дома", "house", getPropertyNotNull("house"), String.valueOf(position++)));
        wareLocation.add(new Element("Номер помещения", "room", getPropertyNotNull("room"), String.valueOf(position++)));
        element.add(wareLocation);

        // transportNationality takes 172 and its two plain children take 173 and 174. Its nested
        // country group takes 175, and that group's children take 176 and 177.
        Element transportNationality = new Element("Идентификация транспортных средств при отправлении (№18)", "transportNationality", getPropertyNotNull("transportNationality"), String.valueOf(position++));
        transportNationality.add(new Element("Номер шасси (VIN)", "transportNationality.transportRecord.vin", getPropertyNotNull("transportNationality.transportRecord.vin"), String.valueOf(position++)));
        transportNationality.add(new Element("Номер транспортного средства (вагона)", "transportNationality.transportRecord.transportIdentifier", getPropertyNotNull("transportNationality.transportRecord.transportIdentifier"), String.valueOf(position++)));
        // The group key is spelled "transportMeansNatilonality", and its child keys repeat that
        // spelling. The settings must use it exactly for any of these three nodes to be selected.
        Element transportMeansNatilonality = new Element("Страна принадлежности транспортного средства", "transportMeansNatilonality", getPropertyNotNull("transportMeansNatilonality"), String.valueOf(position++));
        transportMeansNatilonality.add(new Element("Буквенный код страны", "transportMeansNatilonality.transportMeansNationality.alpha2", getPropertyNotNull("transportMeansNatilonality.transportMeansNationality.alpha2"), String.valueOf(position++)));
        transportMeansNatilonality.add(new Element("Цифровой код страны", "transportMeansNatilonality.transportMeansNationality.code", getPropertyNotNull("transportMeansNatilonality.transportMeansNationality.code"), String.valueOf(position++)));
        transportNationality.add(transportMeansNatilonality);
        element.add(transportNationality);

        // Two root-level border transport fields take 178 and 179. The borderTransportNationality
        // group then takes 180, and its children take 181 and 182.
        element.add(new Element("Код вида транспорта на границе (№25)", "BorderTransport.code", getPropertyNotNull("BorderTransport.code"), String.valueOf(position++)));
        element.add(new Element("Количество транспортных средств на границе", "borderTransportMeansQuantity", getPropertyNotNull("borderTransportMeansQuantity"), String.valueOf(position++)));
        Element borderTransportNationality = new Element("Страна назначения тр. ср. на границе", "borderTransportNationality", getPropertyNotNull("borderTransportNationality"), String.valueOf(position++));
        borderTransportNationality.add(new Element("Буквенный код страны", "BorderTransportNationality.alpha2", getPropertyNotNull("BorderTransportNationality.alpha2"), String.valueOf(position++)));
        borderTransportNationality.add(new Element("Цифровой код страны", "BorderTransportNationality.code", getPropertyNotNull("BorderTransportNationality.code"), String.valueOf(position++)));
        element.add(borderTransportNationality);

        // borderTransportMeans takes 183 and its two plain children take 184 and 185. Its nested
        // country group takes 186, and that group's children take 187 and 188, the last numbers
        // before the goods part.
        Element borderTransportMeans = new Element("Идентификация транспортных средств на границе (№21)", "borderTransportMeans", getPropertyNotNull("borderTransportMeans"), String.valueOf(position++));
        borderTransportMeans.add(new Element("Номер шасси (VIN)", "transportRecord.vin", getPropertyNotNull("transportRecord.vin"), String.valueOf(position++)));
        borderTransportMeans.add(new Element("Номер транспортного средства (вагона)", "transportRecord.transportIdentifier", getPropertyNotNull("transportRecord.transportIdentifier"), String.valueOf(position++)));
        Element borderTransportNationalityCountry = new Element("Код страны принадлежности транспортного средства", "borderTransportNationalityCountry", getPropertyNotNull("borderTransportNationalityCountry"), String.valueOf(position++));
        borderTransportNationalityCountry.add(new Element("Буквенный код страны", "borderTransportNationalityCountry.transportMeansNationality.alpha2", getPropertyNotNull("borderTransportNationalityCountry.transportMeansNationality.alpha2"), String.valueOf(position++)));
        borderTransportNationalityCountry.add(new Element("Цифровой код страны", ".borderTransportNationalityCountry.transportMeansNationality.code", getPropertyNotNull("borderTransportNationalityCountry.transportMeansNationality.code"), String.valueOf(position++)));
        borderTransportMeans.add(borderTransportNationalityCountry);
        element.add(borderTransportMeans);

        // Goods part, the deepest subtree, starting at 189. Every node created from here until
        // ware is added to the root belongs to it, down to four levels such as ware,
        // wareGroupInformation, wood and allowance.
        Element ware = new Element("Товарная часть","ware", getPropertyNotNull("ware"), String.valueOf(position++));
        ware.add(new Element("Порядковый номер декларируемого товара","wareNum", getPropertyNotNull("wareNum"), String.valueOf(position++)));
        ware.add(new Element("МПО/ЭКГ","wareFeatures", getPropertyNotNull("wareFeatures"), String.valueOf(position++)));
        // Nested parent keyed by the bare "originCountry", at 192, with children at 193 and 194.
        // Its children add a ".country" segment, which keeps them distinct from the root-level
        // origCountry children.
        Element originCountry = new Element("Страна происх. (№34)","originCountry", getPropertyNotNull("originCountry"), String.valueOf(position++));
        originCountry.add(new Element("Буквенный код страны","originCountry.country.alpha2", getPropertyNotNull("originCountry.country.alpha2"), String.valueOf(position++)));
        originCountry.add(new Element("Цифровой код валюты","originCountry.country.code", getPropertyNotNull("originCountry.country.code"), String.valueOf(position++)));
        ware.add(originCountry);

        // Sixteen direct goods fields in this run take 195 to 210, from the main customs procedure
        // code through the additional unit name.
        ware.add(new Element("Код заявляемой таможенной процедуры","MainCustomsModeCode.code", getPropertyNotNull("MainCustomsModeCode.code"), String.valueOf(position++)));
        ware.add(new Element("Код предшествующей таможенной процедуры","PrecedingCustomsModeCode.code", getPropertyNotNull("PrecedingCustomsModeCode.code"), String.valueOf(position++)));
        ware.add(new Element("Код особенности перемещения товаров","WareTransferFeature.code", getPropertyNotNull("WareTransferFeature.code"), String.valueOf(position++)));
        ware.add(new Element("Код товара по ТН ВЭД ЕАЭС","ware.nomenclature.code", getPropertyNotNull("ware.nomenclature.code"), String.valueOf(position++)));
        ware.add(new Element("Запреты и ограничения (\"С\")","additionalSign", getPropertyNotNull("additionalSign"), String.valueOf(position++)));
        ware.add(new Element("Интеллектуальная собственность (\"И\")","intellectPropertySign", getPropertyNotNull("intellectPropertySign"), String.valueOf(position++)));
        ware.add(new Element("Код вида лицензируемого товара","licenseKindCode", getPropertyNotNull("licenseKindCode"), String.valueOf(position++)));
        ware.add(new Element("Маркировка (\"М\")","CIMSign", getPropertyNotNull("CIMSign"), String.valueOf(position++)));
        ware.add(new Element("Признак печати группы товаров (0 - не печатать)","printMarkings", getPropertyNotNull("printMarkings"), String.valueOf(position++)));
        ware.add(new Element("Признак нанесения идентификационных знаков после выпуска","CIMMarkingFlag", getPropertyNotNull("CIMMarkingFlag"), String.valueOf(position++)));
        ware.add(new Element("Количество идентификационных знаков","CIMQuantity", getPropertyNotNull("CIMQuantity"), String.valueOf(position++)));
        ware.add(new Element("Количество мест","pakageQuantity", getPropertyNotNull("pakageQuantity"), String.valueOf(position++)));
        ware.add(new Element("Вид грузовых мест","rBCargoKind", getPropertyNotNull("rBCargoKind"), String.valueOf(position++)));
        ware.add(new Element("Количество акцизных марок","exciseCount", getPropertyNotNull("exciseCount"), String.valueOf(position++)));
        ware.add(new Element("Дополнительная единица измерения (№41)","unitAmount", getPropertyNotNull("unitAmount"), String.valueOf(position++)));
        ware.add(new Element("Наименование дополнительной единицы измерения","unitAdd.short", getPropertyNotNull("unitAdd.short"), String.valueOf(position++)));

        // Eight more direct fields take 211 to 218, covering the additional unit code and the
        // specific and excise quantities with their unit names and codes.
        ware.add(new Element("Код дополнительной единицы измерения (№ 41а)","unitAdd.code", getPropertyNotNull("unitAdd.code"), String.valueOf(position++)));
        ware.add(new Element("Количество товара в специфических единицах измерения","quantity", getPropertyNotNull("quantity"), String.valueOf(position++)));
        ware.add(new Element("Краткое наименование специфической единицы измерения","unit.short", getPropertyNotNull("unit.short"), String.valueOf(position++)));
        ware.add(new Element("Код специфической единицы измерения","unit.code", getPropertyNotNull("unit.code"), String.valueOf(position++)));
        ware.add(new Element("Количество подакцизного товара","exciseQuantity", getPropertyNotNull("exciseQuantity"), String.valueOf(position++)));
        ware.add(new Element("Краткое наименование единицы изерения подакцизного товара","unitExcise.short", getPropertyNotNull("unitExcise.short"), String.valueOf(position++)));
        ware.add(new Element("Код единицы измерения","unitExcise.code", getPropertyNotNull("unitExcise.code"), String.valueOf(position++)));
        ware.add(new Element("Количество подконтрольного товара","dueQuantity", getPropertyNotNull("dueQuantity"), String.valueOf(position++)));

        // Another eight direct fields take 219 to 226. Each unit group pairs a ".short" and a
        // ".code" key, and each of the two reads its own flag.
        ware.add(new Element("Краткое наименование единицы изерения подконтрольного товара","unitDue.short", getPropertyNotNull("unitDue.short"), String.valueOf(position++)));
        ware.add(new Element("Код единицы измерения подконтрольного товара","unitDue.code", getPropertyNotNull("unitDue.code"), String.valueOf(position++)));
        ware.add(new Element("Количество товара (переработка и СТЗ)","STZQuantity", getPropertyNotNull("STZQuantity"), String.valueOf(position++)));
        ware.add(new Element("Краткое наименование единицы изерения товара СТЗ","unitSTZ.short", getPropertyNotNull("unitSTZ.short"), String.valueOf(position++)));
        ware.add(new Element("Код единицы измерения товара СТЗ","unitSTZ.code", getPropertyNotNull("unitSTZ.code"), String.valueOf(position++)));
        ware.add(new Element("Вес брутто (№35)","grossWeight", getPropertyNotNull("grossWeight"), String.valueOf(position++)));
        ware.add(new Element("Вес нетто (№38)","netWeight", getPropertyNotNull("netWeight"), String.valueOf(position++)));
        ware.add(new Element("Вес нетто без упаковки (№38)","netWeightNoPack", getPropertyNotNull("netWeightNoPack"), String.valueOf(position++)));

        // Five cost and weight totals take 227 to 231. "ware.customCost" is the goods-level key,
        // distinct from the root-level "customCost".
        ware.add(new Element("Общая масса брутто товара, перемещаемого через границу ЕАЭС","totalGrossWeight", getPropertyNotNull("totalGrossWeight"), String.valueOf(position++)));
        ware.add(new Element("Общая масса нетто товара, перемещаемого через границу ЕАЭС","totalNetWeight", getPropertyNotNull("totalNetWeight"), String.valueOf(position++)));
        ware.add(new Element("Фактурная стоимость товара (№42)","invoiceCost", getPropertyNotNull("invoiceCost"), String.valueOf(position++)));
        ware.add(new Element("Таможенная стоимость (№45)","ware.customCost", getPropertyNotNull("ware.customCost"), String.valueOf(position++)));
        ware.add(new Element("Статистическая стоимость (№46)","statisticCost", getPropertyNotNull("statisticCost"), String.valueOf(position++)));

        // The four preference codes read separately numbered keys, privilege1.code to
        // privilege4.code. Together with the fields after them, this run covers 232 to 246.
        ware.add(new Element("Преференция код 1","privilege1.code", getPropertyNotNull("privilege1.code"), String.valueOf(position++)));
        ware.add(new Element("Преференция код 2","privilege2.code", getPropertyNotNull("privilege2.code"), String.valueOf(position++)));
        ware.add(new Element("Преференция код 3","privilege3.code", getPropertyNotNull("privilege3.code"), String.valueOf(position++)));
        ware.add(new Element("Преференция код 4","privilege4.code", getPropertyNotNull("privilege4.code"), String.valueOf(position++)));
        ware.add(new Element("Буквенный код страны происхождения преференции","preferenceCountry.alpha2", getPropertyNotNull("preferenceCountry.alpha2"), String.valueOf(position++)));
        ware.add(new Element("Краткое наименование страны происхождения преференции","preferenceCountry.short", getPropertyNotNull("preferenceCountry.short"), String.valueOf(position++)));
        ware.add(new Element("Буквенный код страны происхождения преферецнии","preferenceCountry.code", getPropertyNotNull("preferenceCountry.code"), String.valueOf(position++)));
        ware.add(new Element("Корректировки таможенной стоимости","ware.anotherCorrections", getPropertyNotNull("ware.anotherCorrections"), String.valueOf(position++)));
        ware.add(new Element("Общая статистическая стоимость товара, перемещаемого через границу ЕАЭС","totalStatisticCost", getPropertyNotNull("totalStatisticCost"), String.valueOf(position++)));
        ware.add(new Element("Буквенный код валюты общей стат. стоимости","currencyTotalStatisticCost.alpha3", getPropertyNotNull("currencyTotalStatisticCost.alpha3"), String.valueOf(position++)));
        ware.add(new Element("Цифровой код валюты общей стат. стоимости","currencyTotalStatisticCost.code", getPropertyNotNull("currencyTotalStatisticCost.code"), String.valueOf(position++)));
        ware.add(new Element("Остаток квоты в единице измерения","quotaQuantity", getPropertyNotNull("quotaQuantity"), String.valueOf(position++)));
        ware.add(new Element("Наименование единицы измерения квоты","QuotaMeasureUnitQualifierCode.short", getPropertyNotNull("QuotaMeasureUnitQualifierCode.short"), String.valueOf(position++)));
        ware.add(new Element("Код единицы измерения квоты","QuotaMeasureUnitQualifierCode.code", getPropertyNotNull("QuotaMeasureUnitQualifierCode.code"), String.valueOf(position++)));
        // Shares its label with the quotaQuantity field a few lines above but reads its own key,
        // quotaQuantity2. The two nodes are therefore selected independently, and this one takes
        // 246.
        ware.add(new Element("Остаток квоты в единице измерения","quotaQuantity2", getPropertyNotNull("quotaQuantity2"), String.valueOf(position++)));

        // wareDescription takes 247 and its single child takes 248. A one-child group still uses
        // two numbers, one for the parent and one for the child.
        Element wareDescription = new Element("Наименование товара", "wareDescription", getPropertyNotNull("wareDescription"), String.valueOf(position++));
        wareDescription.add(new Element("Наименование товара", "wareDescription.description", getPropertyNotNull("wareDescription.description"), String.valueOf(position++)));
        ware.add(wareDescription);

        // wareGroupInformation takes 249 and its fourteen plain children take 250 to 263. The wood
        // subtree created after them continues the count from 264.
        Element wareGroupInformation = new Element("Группы товаров и характеристика товаров в группе", "wareGroupInformation", getPropertyNotNull("wareGroupInformation"), String.valueOf(position++));
        wareGroupInformation.add(new Element("Группа товаров", "wareGroupInformation.description", getPropertyNotNull("wareGroupInformation.description"), String.valueOf(position++)));
        wareGroupInformation.add(new Element("Номер (позиция) компонента товара, перемещаемого через границу ЕАЭС", "positionNumber", getPropertyNotNull("positionNumber"), String.valueOf(position++)));
        wareGroupInformation.add(new Element("Наименование изготовителя", "manufacturer", getPropertyNotNull("manufacturer"), String.valueOf(position++)));
        wareGroupInformation.add(new Element("Товарный знак", "tradeMark", getPropertyNotNull("tradeMark"), String.valueOf(position++)));
        wareGroupInformation.add(new Element("Марка товара", "goodsMark", getPropertyNotNull("goodsMark"), String.valueOf(position++)));
        wareGroupInformation.add(new Element("Модель товара", "goodsModel", getPropertyNotNull("goodsModel"), String.valueOf(position++)));
        wareGroupInformation.add(new Element("Артикул товара", "goodsMarking", getPropertyNotNull("goodsMarking"), String.valueOf(position++)));
        wareGroupInformation.add(new Element("Стандарт (ГОСТ, ОСТ, СПП, СТО, ТУ)", "goodsStandard", getPropertyNotNull("goodsStandard"), String.valueOf(position++)));
        wareGroupInformation.add(new Element("Серийный номер", "serialNumber", getPropertyNotNull("serialNumber"), String.valueOf(position++)));
        wareGroupInformation.add(new Element("Сорт (группа сортов)", "goodsSort", getPropertyNotNull("goodsSort"), String.valueOf(position++)));
        wareGroupInformation.add(new Element("Дата выпуска", "dateIssue", getPropertyNotNull("dateIssue"), String.valueOf(position++)));
        wareGroupInformation.add(new Element("Количество товара", "wareGroupInformation.goodsQuantity", getPropertyNotNull("wareGroupInformation.goodsQuantity"), String.valueOf(position++)));
        wareGroupInformation.add(new Element("Код единицы измерения", "MeasureUnitQualifierName.code", getPropertyNotNull("MeasureUnitQualifierName.code"), String.valueOf(position++)));
        wareGroupInformation.add(new Element("Краткое наименование единицы измерения", "MeasureUnitQualifierName.short", getPropertyNotNull("MeasureUnitQualifierName.short"), String.valueOf(position++)));

        // wood takes 264 and its plain children take 265 to 267. Its four measurement groups
        // follow, each numbered before its own children.
        Element wood = new Element("Сведения о лесоматериалах", "wood", getPropertyNotNull("wood"), String.valueOf(position++));
        wood.add(new Element("Описание сортимента", "woodSortiment", getPropertyNotNull("woodSortiment"), String.valueOf(position++)));
        wood.add(new Element("Наименование породы", "woodKind", getPropertyNotNull("woodKind"), String.valueOf(position++)));
        wood.add(new Element("Наименование сорта", "productSortName", getPropertyNotNull("productSortName"), String.valueOf(position++)));

        // allowance takes 268 and its children take 269 to 277: first the three quantities, then a
        // code and a short name for each unit.
        Element allowance = new Element("Припуск", "allowance", getPropertyNotNull("allowance"), String.valueOf(position++));
        allowance.add(new Element("Длина", "allowanceLengthQuantity", getPropertyNotNull("allowanceLengthQuantity"), String.valueOf(position++)));
        allowance.add(new Element("Ширина", "allowanceWidthQuantity", getPropertyNotNull("allowanceWidthQuantity"), String.valueOf(position++)));
        allowance.add(new Element("Высота", "allowanceHeightQuantity", getPropertyNotNull("allowanceHeightQuantity"), String.valueOf(position++)));
        allowance.add(new Element("Код единицы измерения длины", "allowanceLengthUnit.code", getPropertyNotNull("allowanceLengthUnit.code"), String.valueOf(position++)));
        allowance.add(new Element("Краткое наименование единицы измерения длины", "allowanceLengthUnit.short", getPropertyNotNull("allowanceLengthUnit.short"), String.valueOf(position++)));

        allowance.add(new Element("Код единицы измерения ширины", "allowanceWidthUnit.code", getPropertyNotNull("allowanceWidthUnit.code"), String.valueOf(position++)));
        allowance.add(new Element("Краткое наименование единицы измерения ширины", "allowanceWidthUnit.short", getPropertyNotNull("allowanceWidthUnit.short"), String.valueOf(position++)));
        allowance.add(new Element("Код единицы измерения высоты", "allowanceHeightUnit.code", getPropertyNotNull("allowanceHeightUnit.code"), String.valueOf(position++)));
        allowance.add(new Element("Краткое наименование единицы измерения высоты", "allowanceHeightUnit.short", getPropertyNotNull("allowanceHeightUnit.short"), String.valueOf(position++)));
        wood.add(allowance);

        // deviation mirrors allowance with its own "deviation" keys. It takes 278 and its children
        // take 279 to 287.
        Element deviation = new Element("Отклонение", "deviation", getPropertyNotNull("deviation"), String.valueOf(position++));
        deviation.add(new Element("Длина", "deviationLengthQuantity", getPropertyNotNull("deviationLengthQuantity"), String.valueOf(position++)));
        deviation.add(new Element("Ширина", "deviationWidthQuantity", getPropertyNotNull("deviationWidthQuantity"), String.valueOf(position++)));
        deviation.add(new Element("Высота", "deviationHeightQuantity", getPropertyNotNull("deviationHeightQuantity"), String.valueOf(position++)));
        deviation.add(new Element("Код единицы измерения длины", "deviationLengthUnit.code", getPropertyNotNull("deviationLengthUnit.code"), String.valueOf(position++)));
        deviation.add(new Element("Краткое наименование единицы измерения длины", "deviationLengthUnit.short", getPropertyNotNull("deviationLengthUnit.short"), String.valueOf(position++)));

        deviation.add(new Element("Код единицы измерения ширины", "deviationWidthUnit.code", getPropertyNotNull("deviationWidthUnit.code"), String.valueOf(position++)));
        deviation.add(new Element("Краткое наименование единицы измерения ширины", "deviationWidthUnit.short", getPropertyNotNull("deviationWidthUnit.short"), String.valueOf(position++)));
        deviation.add(new Element("Код единицы измерения высоты", "deviationHeightUnit.code", getPropertyNotNull("deviationHeightUnit.code"), String.valueOf(position++)));
        deviation.add(new Element("Краткое наименование единицы измерения высоты", "deviationHeightUnit.short", getPropertyNotNull("deviationHeightUnit.short"), String.valueOf(position++)));
        wood.add(deviation);

        // diameter takes 288 and its six children take 289 to 294: two range quantities, then a
        // unit code and a short name for each.
        Element diameter = new Element("Диаметр", "diameter", getPropertyNotNull("diameter"), String.valueOf(position++));
        diameter.add(new Element("Минимальный диаметр", "diameterMinRangeQuantity", getPropertyNotNull("diameterMinRangeQuantity"), String.valueOf(position++)));
        diameter.add(new Element("Максимальный диаметр", "diameterMaxRangeQuantity", getPropertyNotNull("diameterMaxRangeQuantity"), String.valueOf(position++)));
        diameter.add(new Element("Код единицы измерения минимального диаметра", "diameterMinRangeUnit.code", getPropertyNotNull("diameterMinRangeUnit.code"), String.valueOf(position++)));
        diameter.add(new Element("Краткое наименование единицы измерения минимального диаметра", "diameterMinRangeUnit.short", getPropertyNotNull("diameterMinRangeUnit.short"), String.valueOf(position++)));

        diameter.add(new Element("Код единицы измерения максимального диаметра", "diameterMaxRangeUnit.code", getPropertyNotNull("diameterMaxRangeUnit.code"), String.valueOf(position++)));
        diameter.add(new Element("Краткое наименование единицы измерения максимального диаметра", "diameterMaxRangeUnit.short", getPropertyNotNull("diameterMaxRangeUnit.short"), String.valueOf(position++)));
        wood.add(diameter);

        // volume takes 295 and its six children take 296 to 301: contract and actual quantities,
        // then a unit code and a short name for each.
        Element volume = new Element("Объем", "volume", getPropertyNotNull("volume"), String.valueOf(position++));
        volume.add(new Element("В соответствии с контрактом", "contractVolumeQuantity", getPropertyNotNull("contractVolumeQuantity"), String.valueOf(position++)));
        volume.add(new Element("Фактический", "factVolumeQuantity", getPropertyNotNull("factVolumeQuantity"), String.valueOf(position++)));
        volume.add(new Element("Код единицы измерения в соответствии с контрактом", "contractVolumeUnit.code", getPropertyNotNull("contractVolumeUnit.code"), String.valueOf(position++)));

        volume.add(new Element("Краткое наименование единицы измерения в соответствии с контрактом", "contractVolumeUnit.short", getPropertyNotNull("contractVolumeUnit.short"), String.valueOf(position++)));
        volume.add(new Element("Код единицы измерения фактического", "factVolumeUnit.code", getPropertyNotNull("factVolumeUnit.code"), String.valueOf(position++)));
        volume.add(new Element("Краткое наименование единицы измерения фактического", "factVolumeUnit.short", getPropertyNotNull("factVolumeUnit.short"), String.valueOf(position++)));
        wood.add(volume);
        // wood is attached only after its four sub-groups are filled, and then
        // wareGroupInformation joins ware. Positions 249 to 301 were fixed earlier, so reordering
        // these add calls would leave the numbers unchanged.
        wareGroupInformation.add(wood);
        ware.add(wareGroupInformation);

        // wareIpo takes 302 and its five children take 303 to 307. Its country children use the
        // "ipoCountryCode" prefix.
        Element wareIpo = new Element("Объекты интеллектуальной собственности", "wareIpo", getPropertyNotNull("wareIpo"), String.valueOf(position++));
        wareIpo.add(new Element("Тип реестра", "ipoRegistryType", getPropertyNotNull("ipoRegistryType"), String.valueOf(position++)));
        wareIpo.add(new Element("Буквенный код страны регистрации", "ipoCountryCode.alpha2", getPropertyNotNull("ipoCountryCode.alpha2"), String.valueOf(position++)));
        wareIpo.add(new Element("Краткое наименование страны регистрации", "ipoCountryCode.short", getPropertyNotNull("ipoCountryCode.short"), String.valueOf(position++)));
        wareIpo.add(new Element("Цифровой код страны регистрации", "ipoCountryCode.code", getPropertyNotNull("ipoCountryCode.code"), String.valueOf(position++)));
        wareIpo.add(new Element("Номер объекта интеллектуальной собственности", "ipoRegistrationNumber", getPropertyNotNull("ipoRegistrationNumber"), String.valueOf(position++)));
        ware.add(wareIpo);

        // Three small groups follow: cimList at 308 with child 309, cimRange at 310 with children
        // 311 and 312, and container at 313 with child 314.
        Element cimList = new Element("Перечень идентификационных номеров", "cimList", getPropertyNotNull("cimList"), String.valueOf(position++));
        cimList.add(new Element("Идентификационный номер", "CIMID", getPropertyNotNull("CIMID"), String.valueOf(position++)));
        ware.add(cimList);
        Element cimRange = new Element("Диапазон идентификационных номеров", "cimRange", getPropertyNotNull("cimRange"), String.valueOf(position++));
        cimRange.add(new Element("Первый номер диапазона", "firstCIMID", getPropertyNotNull("firstCIMID"), String.valueOf(position++)));
        cimRange.add(new Element("Последний номер диапазона", "lastCIMID", getPropertyNotNull("lastCIMID"), String.valueOf(position++)));
        ware.add(cimRange);
        Element container = new Element("Контейнеры", "container", getPropertyNotNull("container"), String.valueOf(position++));
        container.add(new Element("Номер контейнера", "containerIdentificaror", getPropertyNotNull("containerIdentificaror"), String.valueOf(position++)));
        ware.add(container);

        // precedingDocument takes 315 and its nineteen children take 316 to 334. Several of its
        // keys, such as "dutyRate" and "taxRate", have no group prefix and are read under those
        // bare names.
        Element precedingDocument = new Element("Общая декларация/Предшествующий документ (№40)", "precedingDocument", getPropertyNotNull("precedingDocument"), String.valueOf(position++));
        precedingDocument.add(new Element("Код вида документа", "modeCode.code", getPropertyNotNull("modeCode.code"), String.valueOf(position++)));
        precedingDocument.add(new Element("Полный регистрационный номер", "precedingDocumentName", getPropertyNotNull("precedingDocumentName"), String.valueOf(position++)));
        precedingDocument.add(new Element("Номер товара", "precedingDocumentID", getPropertyNotNull("precedingDocumentID"), String.valueOf(position++)));
        precedingDocument.add(new Element("Вес нетто", "netWeightQuantity", getPropertyNotNull("netWeightQuantity"), String.valueOf(position++)));
        precedingDocument.add(new Element("Количество товара", "precedingDocument.goodsQuantity", getPropertyNotNull("precedingDocument.goodsQuantity"), String.valueOf(position++)));
        precedingDocument.add(new Element("Краткое наименование дополнительной единицы измерения", "SupplMeasureUnitQualifier.short", getPropertyNotNull("SupplMeasureUnitQualifier.short"), String.valueOf(position++)));
        precedingDocument.add(new Element("Код дополнительное единицы измерения", "SupplMeasureUnitQualifier.code", getPropertyNotNull("SupplMeasureUnitQualifier.code"), String.valueOf(position++)));
        precedingDocument.add(new Element("Таможенная стоимость", "preceding.customCost", getPropertyNotNull("preceding.customCost"), String.valueOf(position++)));
        precedingDocument.add(new Element("Количество товара (специф. ставка)", "basisQuantity", getPropertyNotNull("basisQuantity"), String.valueOf(position++)));
        precedingDocument.add(new Element("Код единицы измерения (специф. ставка)", "BasisMeasureUnitQualifier.code", getPropertyNotNull("BasisMeasureUnitQualifier.code"), String.valueOf(position++)));
        precedingDocument.add(new Element("Ставка пошлины", "dutyRate", getPropertyNotNull("dutyRate"), String.valueOf(position++)));
        precedingDocument.add(new Element("Код валюты пошлины (специф. ставка)", "DutyCurrency.code", getPropertyNotNull("DutyCurrency.code"), String.valueOf(position++)));
        precedingDocument.add(new Element("Ставка акциза", "exciseRate", getPropertyNotNull("exciseRate"), String.valueOf(position++)));
        precedingDocument.add(new Element("Код валюты акциза (специф. ставка)", "ExciseCurrency.code", getPropertyNotNull("ExciseCurrency.code"), String.valueOf(position++)));
        precedingDocument.add(new Element("Код вида платежа акциза", "ExciseMode.code", getPropertyNotNull("ExciseMode.code"), String.valueOf(position++)));
        precedingDocument.add(new Element("Ставка НДС", "taxRate", getPropertyNotNull("taxRate"), String.valueOf(position++)));
        precedingDocument.add(new Element("Ставка пошлины,% (для комбинир. ставки)", "dutyRatePercent", getPropertyNotNull("dutyRatePercent"), String.valueOf(position++)));
        precedingDocument.add(new Element("Дата заявления сырья в СТЗ", "rawApplicationDate", getPropertyNotNull("rawApplicationDate"), String.valueOf(position++)));
        precedingDocument.add(new Element("Курс валюты", "RawCurrency.currency", getPropertyNotNull("RawCurrency.currency"), String.valueOf(position++)));
        ware.add(precedingDocument);

        // presentedDocument takes 335 and its twenty-four children take 336 to 359, the largest
        // single group in the tree.
        Element presentedDocument = new Element("Дополнительная информация/Представленные документы (№44)", "presentedDocument", getPropertyNotNull("presentedDocument"), String.valueOf(position++));
        presentedDocument.add(new Element("Код вида представляемого документа", "PrDocumentModeCode.code", getPropertyNotNull("PrDocumentModeCode.code"), String.valueOf(position++)));
        presentedDocument.add(new Element("Номер документа", "prDocumentNumber", getPropertyNotNull("prDocumentNumber"), String.valueOf(position++)));
        presentedDocument.add(new Element("Дата документа", "prDocumentDate", getPropertyNotNull("prDocumentDate"), String.valueOf(position++)));
        presentedDocument.add(new Element("Признак представления документа", "providingIndicationMark", getPropertyNotNull("providingIndicationMark"), String.valueOf(position++)));
        presentedDocument.add(new Element("Наименование документа", "prDocumentName", getPropertyNotNull("prDocumentName"), String.valueOf(position++)));
        presentedDocument.add(new Element("Регистрационный номер таможенного документа", "custDocRegNumber", getPropertyNotNull("custDocRegNumber"), String.valueOf(position++)));
        presentedDocument.add(new Element("Дата таможенного документа", "custDocRegNumberDate", getPropertyNotNull("custDocRegNumberDate"), String.valueOf(position++)));
        presentedDocument.add(new Element("Дата начала действия документа", "prDocumentDateOn", getPropertyNotNull("prDocumentDateOn"), String.valueOf(position++)));
        presentedDocument.add(new Element("Дата окончания действия документа", "prDocumentDateOff", getPropertyNotNull("prDocumentDateOff"), String.valueOf(position++)));
        presentedDocument.add(new Element("Дата представления недостающего документа", "presentingLackingDate", getPropertyNotNull("presentingLackingDate"), String.valueOf(position++)));
        presentedDocument.add(new Element("Срок временного ввоза/вывоза, переработки, хранения, реализации инвестиционного проекта", "temporaryImportDate", getPropertyNotNull("temporaryImportDate"), String.valueOf(position++)));
        presentedDocument.add(new Element("Код", "temporaryImportCode", getPropertyNotNull("temporaryImportCode"), String.valueOf(position++)));
        presentedDocument.add(new Element("Код вида платежа (льготы)", "customsPaymentModeCodeType.code", getPropertyNotNull("customsPaymentModeCodeType.code"), String.valueOf(position++)));
        presentedDocument.add(new Element("Буквенныйй код страны (сертификат происхождения)", "countryCode.alpha2", getPropertyNotNull("countryCode.alpha2"), String.valueOf(position++)));
        presentedDocument.add(new Element("Цифровой код страны (сертификат происхождения)", "countryCode.code", getPropertyNotNull("countryCode.code"), String.valueOf(position++)));
        presentedDocument.add(new Element("Код таможенного органа", "presentedDocument.customsOffice.code", getPropertyNotNull("presentedDocument.customsOffice.code"), String.valueOf(position++)));
        presentedDocument.add(new Element("Номер приложения / перечня к лицензии", "appNumber", getPropertyNotNull("appNumber"), String.valueOf(position++)));
        presentedDocument.add(new Element("Порядковый номер декларируемого  товара по приложению / перечню к лицензии", "goodsNumericLic", getPropertyNotNull("goodsNumericLic"), String.valueOf(position++)));
        presentedDocument.add(new Element("Буквенный код страны классификации документов", "prefCountryCode.alpha2", getPropertyNotNull("prefCountryCode.alpha2"), String.valueOf(position++)));
        presentedDocument.add(new Element("Цифровой код страны классификации документов", "prefCountryCode.code", getPropertyNotNull("prefCountryCode.code"), String.valueOf(position++)));
        presentedDocument.add(new Element("Код дополнительной информации о документах", "PreferenciiDocID.code", getPropertyNotNull("PreferenciiDocID.code"), String.valueOf(position++)));
        presentedDocument.add(new Element("№ пункта перечня товаров, КТС № 331 (элементы 4,5)", "prefDocId", getPropertyNotNull("prefDocId"), String.valueOf(position++)));
        presentedDocument.add(new Element("№ пункта перечня товаров, КТС № 331 (элемент 6)", "prefDocId1", getPropertyNotNull("prefDocId1"), String.valueOf(position++)));
        presentedDocument.add(new Element("Стоимость операций по переработке товаров", "processingGoodsCost", getPropertyNotNull("processingGoodsCost"), String.valueOf(position++)));
        ware.add(presentedDocument);

        // customPaymentsCalcultaion takes 360 and its thirteen children take 361 to 373. Its
        // "mode.code" child is a different key from "calculationDetails.mode.code" in the last
        // root group, so the two are selected independently.
        Element customPaymentsCalcultaion = new Element("Исчисление платежей (№47)", "customPaymentsCalcultaion", getPropertyNotNull("customPaymentsCalcultaion"), String.valueOf(position++));
        customPaymentsCalcultaion.add(new Element("Код валюты", "customPaymentsCalcultaion.currency.code", getPropertyNotNull("customPaymentsCalcultaion.currency.code"), String.valueOf(position++)));
        customPaymentsCalcultaion.add(new Element("Вид платежа", "mode.code", getPropertyNotNull("mode.code"), String.valueOf(position++)));
        customPaymentsCalcultaion.add(new Element("Основа начисления", "basis", getPropertyNotNull("basis"), String.valueOf(position++)));
        customPaymentsCalcultaion.add(new Element("Ставка", "rate2", getPropertyNotNull("rate2"), String.valueOf(position++)));
        customPaymentsCalcultaion.add(new Element("Измерение ставки", "unit", getPropertyNotNull("unit"), String.valueOf(position++)));
        customPaymentsCalcultaion.add(new Element("Сумма", "paymentSum", getPropertyNotNull("paymentSum"), String.valueOf(position++)));
        customPaymentsCalcultaion.add(new Element("Цифровой код валюты суммы платежа", "PaymentCurrencyCode.code", getPropertyNotNull("PaymentCurrencyCode.code"), String.valueOf(position++)));
        customPaymentsCalcultaion.add(new Element("Особенность", "featureCode.code", getPropertyNotNull("featureCode.code"), String.valueOf(position++)));
        customPaymentsCalcultaion.add(new Element("Дата применения ставки таможенного платежа", "rateUseDate", getPropertyNotNull("rateUseDate"), String.valueOf(position++)));
        customPaymentsCalcultaion.add(new Element("Количество дней", "numberDays", getPropertyNotNull("numberDays"), String.valueOf(position++)));
        customPaymentsCalcultaion.add(new Element("Число этапов", "numberStages", getPropertyNotNull("numberStages"), String.valueOf(position++)));
        customPaymentsCalcultaion.add(new Element("Число полных и неполных календарных месяцев", "numberMonths", getPropertyNotNull("numberMonths"), String.valueOf(position++)));
        customPaymentsCalcultaion.add(new Element("Порядковый номер строки из гр.40", "lineNumber", getPropertyNotNull("lineNumber"), String.valueOf(position++)));
        ware.add(customPaymentsCalcultaion);

        // autoInfo takes 374 and its seven children take 375 to 381. Its bare "vin" key is
        // separate from "transportRecord.vin" and "transportNationality.transportRecord.vin" in
        // the transport groups.
        Element autoInfo = new Element("Сведения об автомобилях (№31 п.1)", "autoInfo", getPropertyNotNull("autoInfo"), String.valueOf(position++));
        autoInfo.add(new Element("Модель", "model", getPropertyNotNull("model"), String.valueOf(position++)));
        autoInfo.add(new Element("Марка", "originalModel", getPropertyNotNull("originalModel"), String.valueOf(position++)));
        autoInfo.add(new Element("Дата производства", "yearBuiltSTR1", getPropertyNotNull("yearBuiltSTR1"), String.valueOf(position++)));
        autoInfo.add(new Element("Идентификационный номер (VIN)", "vin", getPropertyNotNull("vin"), String.valueOf(position++)));
        autoInfo.add(new Element("Идентификационный номер шасси", "chassisNumber", getPropertyNotNull("chassisNumber"), String.valueOf(position++)));
        autoInfo.add(new Element("Идентификационный номер кузова", "bodyNumber", getPropertyNotNull("bodyNumber"), String.valueOf(position++)));
        autoInfo.add(new Element("Объем двигателя", "EngineVolumeQuanity", getPropertyNotNull("EngineVolumeQuanity"), String.valueOf(position++)));
        ware.add(autoInfo);

        // transfer takes 382 and its four children take 383 to 386.
        Element transfer = new Element("Дополнительная информация при перемещении по линиям электропередачи или трубопроводным транспортом", "transfer", getPropertyNotNull("transfer"), String.valueOf(position++));
        transfer.add(new Element("Место передачи товара (№31.5)", "TransferPlace", getPropertyNotNull("TransferPlace"), String.valueOf(position++)));
        transfer.add(new Element("Поставка в течение (№31.7)", "DelivTimeDate", getPropertyNotNull("DelivTimeDate"), String.valueOf(position++)));
        transfer.add(new Element("Окончание поставки (№31.7)", "DelivTimeENDDate", getPropertyNotNull("DelivTimeENDDate"), String.valueOf(position++)));
        transfer.add(new Element("Месторождение товара", "OilField", getPropertyNotNull("OilField"), String.valueOf(position++)));
        ware.add(transfer);

        // processing takes 387, and rateOutputWare is created straight after it at 388, before any
        // plain child. The nested group and its child 389 are therefore numbered below
        // processingDocNumber at 390, even though both hang directly under processing.
        Element processing = new Element("Дополнительная информация о переработке товара", "processing", getPropertyNotNull("processing"), String.valueOf(position++));
        Element rateOutputWare = new Element("Нормы выхода продуктов переработки", "rateOutputWare", getPropertyNotNull("rateOutputWare"), String.valueOf(position++));
        rateOutputWare.add(new Element("Норма выхода продукта переработки", "outputRate", getPropertyNotNull("outputRate"), String.valueOf(position++)));
        processing.add(rateOutputWare);
        // Six plain processing fields take 390 to 395, with the unit keys prefixed "processing."
        // so they stay apart from the MeasureUnitQualifierName keys under wareGroupInformation.
        processing.add(new Element("Номер документа предшествующей переработки", "processingDocNumber", getPropertyNotNull("processingDocNumber"), String.valueOf(position++)));

        processing.add(new Element("Дата документа предшествующей переработки", "processingDocDate", getPropertyNotNull("processingDocDate"), String.valueOf(position++)));
        processing.add(new Element("Код товара по ТН ВЭД ЕАЭС", "processingCode.code", getPropertyNotNull("processingCode.code"), String.valueOf(position++)));
        processing.add(new Element("Количество товара", "processingWareQuantity", getPropertyNotNull("processingWareQuantity"), String.valueOf(position++)));
        processing.add(new Element("Краткое наименование единицы измерения", "processing.MeasureUnitQualifierCode.short", getPropertyNotNull("processing.MeasureUnitQualifierCode.short"), String.valueOf(position++)));
        processing.add(new Element("Код единицы измерения", "processing.MeasureUnitQualifierCode.code", getPropertyNotNull("processing.MeasureUnitQualifierCode.code"), String.valueOf(position++)));

        // processingWareDescription takes 396 with child 397, and substitute takes 398 with child
        // 399. The substitute child's key "Substitute" differs from its parent's only in case, and
        // Properties keys are case-sensitive, so each needs its own line.
        Element processingWareDescription = new Element("Описание продуктов переработки", "processingWareDescription", getPropertyNotNull("processingWareDescription"), String.valueOf(position++));
        processingWareDescription.add(new Element("Описание продукта переработки", "processingWareDescription.description", getPropertyNotNull("processingWareDescription.description"), String.valueOf(position++)));
        processing.add(processingWareDescription);
        Element substitute = new Element("Сведения о замене иностранных товаров эквивалентными товарами", "substitute", getPropertyNotNull("substitute"), String.valueOf(position++));
        substitute.add(new Element("Сведения о замене иностранных товаров эквивалентными товарами", "Substitute", getPropertyNotNull("Substitute"), String.valueOf(position++)));
        processing.add(substitute);

        // processingWaste takes 400 and its five children take 401 to 405. All of its keys carry
        // the "processingWaste." prefix.
        Element processingWaste = new Element("Отходы переработки", "processingWaste", getPropertyNotNull("processingWaste"), String.valueOf(position++));
        processingWaste.add(new Element("Код товара по ТН ВЭД ЕАЭС", "processingWaste.nomenclature.code", getPropertyNotNull("processingWaste.nomenclature.code"), String.valueOf(position++)));
        processingWaste.add(new Element("Описание и характеристика товара", "processingWaste.description", getPropertyNotNull("processingWaste.description"), String.valueOf(position++)));
        processingWaste.add(new Element("Количество товара в единице измерения", "processingWaste.wareQuantity", getPropertyNotNull("processingWaste.wareQuantity"), String.valueOf(position++)));

        processingWaste.add(new Element("Краткое наименование единицы измерения", "processingWaste.MeasureUnitQualifierCode.short", getPropertyNotNull("processingWaste.MeasureUnitQualifierCode.short"), String.valueOf(position++)));
        processingWaste.add(new Element("Код единицы измерения", "processingWaste.MeasureUnitQualifierCode.code", getPropertyNotNull("processingWaste.MeasureUnitQualifierCode.code"), String.valueOf(position++)));
        processing.add(processingWaste);
        // processingHeels mirrors processingWaste with its own prefix. It takes 406 and its
        // children take 407 to 411.
        Element processingHeels = new Element("Остатки", "processingHeels", getPropertyNotNull("processingHeels"), String.valueOf(position++));
        processingHeels.add(new Element("Код товара по ТН ВЭД ЕАЭС", "processingHeels.nomenclature.code", getPropertyNotNull("processingHeels.nomenclature.code"), String.valueOf(position++)));

        processingHeels.add(new Element("Описание и характеристика товара", "processingHeels.description", getPropertyNotNull("processingHeels.description"), String.valueOf(position++)));
        processingHeels.add(new Element("Количество товара в единице измерения", "processingHeels.wareQuantity", getPropertyNotNull("processingHeels.wareQuantity"), String.valueOf(position++)));
        processingHeels.add(new Element("Краткое наименование единицы измерения", "processingHeels.MeasureUnitQualifierCode.short", getPropertyNotNull("processingHeels.MeasureUnitQualifierCode.short"), String.valueOf(position++)));
        processingHeels.add(new Element("Код единицы измерения", "processingHeels.MeasureUnitQualifierCode.code", getPropertyNotNull("processingHeels.MeasureUnitQualifierCode.code"), String.valueOf(position++)));
        processing.add(processingHeels);
        // wareIdMethod takes 412 and its single child takes 413.
        Element wareIdMethod = new Element("Способы идентификации ввезенных товаров в продуктах переработки", "wareIdMethod", getPropertyNotNull("wareIdMethod"), String.valueOf(position++));
        wareIdMethod.add(new Element("Способ идентификации", "idMethodType", getPropertyNotNull("idMethodType"), String.valueOf(position++)));
        processing.add(wareIdMethod);

        // processing44 takes 414 and its ten children take 415 to 424. Its address keys use the
        // short "prcPl" prefix rather than "processing".
        Element processing44 = new Element("Переработка (44)", "processing44", getPropertyNotNull("processing44"), String.valueOf(position++));
        processing44.add(new Element("Место проведения операций", "processingPlace", getPropertyNotNull("processingPlace"), String.valueOf(position++)));
        processing44.add(new Element("Буквенный код страны", "ProcessingPlCountry.alpha2", getPropertyNotNull("ProcessingPlCountry.alpha2"), String.valueOf(position++)));
        processing44.add(new Element("Кратканое наименование страны", "ProcessingPlCountry.short", getPropertyNotNull("ProcessingPlCountry.short"), String.valueOf(position++)));
        processing44.add(new Element("Цифровой код страны", "ProcessingPlCountry.code", getPropertyNotNull("ProcessingPlCountry.code"), String.valueOf(position++)));
        processing44.add(new Element("Почтовый индекс", "prcPlPostalCode", getPropertyNotNull("prcPlPostalCode"), String.valueOf(position++)));
        processing44.add(new Element("Наименование региона", "prcPlRegion", getPropertyNotNull("prcPlRegion"), String.valueOf(position++)));
        processing44.add(new Element("Город/Населенный пункт", "prcPlCity", getPropertyNotNull("prcPlCity"), String.valueOf(position++)));
        processing44.add(new Element("Улица", "prcPlStreetHouse", getPropertyNotNull("prcPlStreetHouse"), String.valueOf(position++)));
        processing44.add(new Element("Номер дома", "prcPlHouse", getPropertyNotNull("prcPlHouse"), String.valueOf(position++)));
        processing44.add(new Element("Номер помещения", "prcPlRoomNumber", getPropertyNotNull("prcPlRoomNumber"), String.valueOf(position++)));
        processing.add(processing44);

        // processingFace takes 425 and its twelve children take 426 to 437, split between
        // "processingOrg" keys and the "ProcessingOrgCountryCode" country keys.
        Element processingFace = new Element("Лицо, осуществляющее операции по перерботке товаров", "processingFace", getPropertyNotNull("processingFace"), String.valueOf(position++));
        processingFace.add(new Element("Код языка", "PrcOrgLanguage.alpha2", getPropertyNotNull("PrcOrgLanguage.alpha2"), String.valueOf(position++)));
        processingFace.add(new Element("УНП", "processingOrg.code", getPropertyNotNull("processingOrg.code"), String.valueOf(position++)));
        processingFace.add(new Element("Наименование", "processingOrg.name", getPropertyNotNull("processingOrg.name"), String.valueOf(position++)));

        processingFace.add(new Element("Буквенный код страны", "ProcessingOrgCountryCode.alpha2", getPropertyNotNull("ProcessingOrgCountryCode.alpha2"), String.valueOf(position++)));
        processingFace.add(new Element("Краткое наименование страны", "ProcessingOrgCountryCode.short", getPropertyNotNull("ProcessingOrgCountryCode.short"), String.valueOf(position++)));
        processingFace.add(new Element("Цифровой код страны", "ProcessingOrgCountryCode.code", getPropertyNotNull("ProcessingOrgCountryCode.code"), String.valueOf(position++)));

        processingFace.add(new Element("Почтовый индекс", "processingOrg.postalCode", getPropertyNotNull("processingOrg.postalCode"), String.valueOf(position++)));
        processingFace.add(new Element("Наименование региона", "processingOrg.region", getPropertyNotNull("processingOrg.region"), String.valueOf(position++)));
        processingFace.add(new Element("Город/Населенный пункт", "processingOrg.city", getPropertyNotNull("processingOrg.city"), String.valueOf(position++)));
        processingFace.add(new Element("Улица", "processingOrg.streetHouse", getPropertyNotNull("processingOrg.streetHouse"), String.valueOf(position++)));
        processingFace.add(new Element("Номер дома", "processingOrg.house", getPropertyNotNull("processingOrg.house"), String.valueOf(position++)));
        processingFace.add(new Element("Номер помещения", "processingOrg.room", getPropertyNotNull("processingOrg.room"), String.valueOf(position++)));
        processing.add(processingFace);

        // processingFiz takes 438 and its five identity card children take 439 to 443, the last
        // numbers inside the processing subtree.
        Element processingFiz = new Element("Информация о физическом лице", "processingFiz", getPropertyNotNull("processingFiz"), String.valueOf(position++));

        processingFiz.add(new Element("Код документа", "PrcOrgIdCardCode.code", getPropertyNotNull("PrcOrgIdCardCode.code"), String.valueOf(position++)));
        processingFiz.add(new Element("Номер документа", "processingOrgIdCard.number", getPropertyNotNull("processingOrgIdCard.number"), String.valueOf(position++)));
        processingFiz.add(new Element("Дата документа", "processingOrgIdCard.dateOfGrant", getPropertyNotNull("processingOrgIdCard.dateOfGrant"), String.valueOf(position++)));
        processingFiz.add(new Element("ФИО", "processingOrgIdCard.FIO", getPropertyNotNull("processingOrgIdCard.FIO"), String.valueOf(position++)));
        processingFiz.add(new Element("Личный номер", "processingOrgIdCard.numberRB", getPropertyNotNull("processingOrgIdCard.numberRB"), String.valueOf(position++)));
        processing.add(processingFiz);
        // processing joins ware only now, after all its nested groups are filled. Its subtree
        // spans 387 to 443, fifty-seven numbers in all.
        ware.add(processing);

        // delivery takes 444 and its three children take 445 to 447. Its place child reads
        // "ware.deliveryPlace", not the root-level "deliveryPlace".
        Element delivery = new Element("Условия поставки (№31 п.5)", "delivery", getPropertyNotNull("delivery"), String.valueOf(position++));
        delivery.add(new Element("Код условий поставки", "delivery.deliveryTerms.code", getPropertyNotNull("delivery.deliveryTerms.code"), String.valueOf(position++)));
        delivery.add(new Element("Код вида поставки товаров", "delivery.deliveryTermsRB.code", getPropertyNotNull("delivery.deliveryTermsRB.code"), String.valueOf(position++)));
        delivery.add(new Element("Название географического пункта/Место передачи товаров", "ware.deliveryPlace", getPropertyNotNull("ware.deliveryPlace"), String.valueOf(position++)));
        ware.add(delivery);

        // exactWareName takes 448 and its two children take 449 and 450.
        Element exactWareName = new Element("Уточненное наименование товара", "exactWareName", getPropertyNotNull("exactWareName"), String.valueOf(position++));
        exactWareName.add(new Element("Код товара по ТН ВЭД ЕАЭС", "exactData.code", getPropertyNotNull("exactData.code"), String.valueOf(position++)));
        exactWareName.add(new Element("Наименование товара", "exactData.name", getPropertyNotNull("exactData.name"), String.valueOf(position++)));
        ware.add(exactWareName);

        // investment takes 451 and its five children take 452 to 456. This is the last group
        // inside the goods part.
        Element investment = new Element("Cведения о регистрационном номере товара, ввозимого для реализации инвестиционного проекта", "investment", getPropertyNotNull("investment"), String.valueOf(position++));
        investment.add(new Element("Буквенный код страны", "investmentCountry.alpha2", getPropertyNotNull("investmentCountry.alpha2"), String.valueOf(position++)));
        investment.add(new Element("Порядковый номер инвестиционного проекта", "investmentProjectSeqId", getPropertyNotNull("investmentProjectSeqId"), String.valueOf(position++)));
        investment.add(new Element("Год включения инвестиционного проекта", "investmentProjectYear", getPropertyNotNull("investmentProjectYear"), String.valueOf(position++)));
        investment.add(new Element("Вид перечня товаров", "investmentGoodsListKindCode", getPropertyNotNull("investmentGoodsListKindCode"), String.valueOf(position++)));
        investment.add(new Element("Порядковый номер инвестиционного проекта", "investmentProjectGoodsSeqId", getPropertyNotNull("investmentProjectGoodsSeqId"), String.valueOf(position++)));
        ware.add(investment);
        // ware joins the root after its final group. It spans positions 189 to 456, 268 numbers in
        // all, so any node added inside it shifts every later root group.
        element.add(ware);

        // delayPayments takes 457 and its two children take 458 and 459. These are the first
        // root-level numbers after the goods part.
        Element delayPayments = new Element("Отсрочка платежей (№48)", "delayPayments", getPropertyNotNull("delayPayments"), String.valueOf(position++));
        delayPayments.add(new Element("Код вида таможенного платежа", "PaymentMode.code", getPropertyNotNull("PaymentMode.code"), String.valueOf(position++)));
        delayPayments.add(new Element("Конечная дата (посл. день срока отсрочки)", "DelayDate", getPropertyNotNull("DelayDate"), String.valueOf(position++)));
        element.add(delayPayments);

        // guarantee takes 460 and its six children take 461 to 466. The bank child reads the bare
        // key "bank.code".
        Element guarantee = new Element("Гарантия (№52)", "guarantee", getPropertyNotNull("guarantee"), String.valueOf(position++));
        guarantee.add(new Element("Код способа", "PaymentWay.code", getPropertyNotNull("PaymentWay.code"), String.valueOf(position++)));
        guarantee.add(new Element("Сумма гарантии (BYN)", "guaranteeAmount", getPropertyNotNull("guaranteeAmount"), String.valueOf(position++)));
        guarantee.add(new Element("Номер гарантии", "guaranteeDocumentNumber", getPropertyNotNull("guaranteeDocumentNumber"), String.valueOf(position++)));
        guarantee.add(new Element("Дата гарантии", "guaranteeDocumentDate", getPropertyNotNull("guaranteeDocumentDate"), String.valueOf(position++)));
        guarantee.add(new Element("УНП", "guaranteeUNP", getPropertyNotNull("guaranteeUNP"), String.valueOf(position++)));
        guarantee.add(new Element("Код МФО банка", "bank.code", getPropertyNotNull("bank.code"), String.valueOf(position++)));
        element.add(guarantee);

        // calculationDetails takes 467 and its eight children take 468 to 475. Keys such as "sum"
        // and "payment.code" are bare, while the currency and mode children carry the
        // "calculationDetails." prefix.
        Element calculationDetails = new Element("Подробности подсчета (В)", "calculationDetails", getPropertyNotNull("calculationDetails"), String.valueOf(position++));
        calculationDetails.add(new Element("Код таможенного платежа", "payment.code", getPropertyNotNull("payment.code"), String.valueOf(position++)));
        calculationDetails.add(new Element("Сумма таможенного платежа", "sum", getPropertyNotNull("sum"), String.valueOf(position++)));
        calculationDetails.add(new Element("Код валюты платежа", "calculationDetails.currency.code", getPropertyNotNull("calculationDetails.currency.code"), String.valueOf(position++)));
        calculationDetails.add(new Element("УНП", "unp.code", getPropertyNotNull("unp.code"), String.valueOf(position++)));
        calculationDetails.add(new Element("Номер платежного документа", "numberDoc", getPropertyNotNull("numberDoc"), String.valueOf(position++)));
        calculationDetails.add(new Element("Дата платежного документа", "docDate", getPropertyNotNull("docDate"), String.valueOf(position++)));
        calculationDetails.add(new Element("Код способа платежа", "calculationDetails.mode.code", getPropertyNotNull("calculationDetails.mode.code"), String.valueOf(position++)));
        calculationDetails.add(new Element("Дата уплаты (для корректировок)", "paymentDate", getPropertyNotNull("paymentDate"), String.valueOf(position++)));
        element.add(calculationDetails);
        // Returns the root. After the last field the counter stands at 476, so the nameless root
        // holds 476 numbered nodes below it, with positions 0 to 475.
        return element;
    }

}
