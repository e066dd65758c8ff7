/*
 * Prepares session state for an XML export of customs declaration data. The first part resolves
 * the records a user picked into a collection form. The second part builds a tree of Element
 * nodes, one per declaration field, and each node carries a boolean flag read from a properties
 * file. process loads the tdReport properties into the prop field first. It then stores the
 * resolved selection under the session key _types_to_xmlreport_, but only when ids were sent, and
 * finally stores the field tree under elements. fillElement builds that tree group by group and
 * asks getPropertyNotNull for every key, so it depends on process having set prop beforehand.
 * Every node also receives a running sequence number as a string, assigned in creation order.
 */
package com.torvaren.customs.activity.td.xmlreport;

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
 * Implements the engine's Activity contract through its single public method, process. The class
 * returns nothing to its caller and hands its results on only by writing objects into the session
 * through the Context.
 */
public class ExportXmlReport implements Activity {

    /**
     * Holds the tdReport properties loaded at the start of each process call, and it is the only
     * state shared between process, getPropertyNotNull and fillElement. Until process has assigned
     * it, the field is null, and the first getProperty call in getPropertyNotNull would then throw
     * NullPointerException. So fillElement must only run after the assignment made in process.
     */
    private Properties prop;

    /**
     * Entry point for one request. The order of the steps matters: properties first, then the
     * optional selection, then the field tree. If an id fails to parse, the exception leaves
     * process before the elements object is written, so that request writes neither session
     * object.
     */
    @Override
    public void process(final Context ctx, final ActionMapping mapping, final HttpServletRequest request,
                        final HttpServletResponse response, final Parameters param) throws Exception {

        // Loaded on every call rather than once for the object, and assigned before anything else
        // because the fillElement call at the end of this method reads it through
        // getPropertyNotNull. The name tdReport is passed as given, and PropertiesUtil decides
        // where the values come from.
        prop= PropertiesUtil.load("tdReport");

        // Holds every value of the repeated iid request parameter, in request order. The value is
        // null when the parameter is absent. In that case the whole selection block is skipped,
        // and any _types_to_xmlreport_ object already in the session is not touched by this call.
        final String[] iid = param.getParameterValues("iid");
        // Names the type in which the ids are looked up. It is used only inside the iid branch, so
        // a missing typeName matters only when ids are sent, and then the type factory decides
        // what happens with a null name.
        final String typeName = param.getParameterValue("typeName");
        // An empty iid array still enters this branch. The loop then does nothing, and an empty
        // collection form is stored under the selection key.
        if (iid != null) {
            // Collects the resolved instances in the order their ids appeared in the request. The
            // list stays empty when no id resolves.
            final List<Instance> selectd = new ArrayList<Instance>();
            // The Type is looked up once before the loop, so every id in the request is resolved
            // against the same type.
            final Type type = ctx.getTypeFactory().getType(typeName);
            // Each id is converted with Long.parseLong. A non-numeric or out-of-range value, such
            // as 12a or a number above Long.MAX_VALUE, therefore throws NumberFormatException out
            // of process. A repeated id is looked up again and added once for each occurrence that
            // resolves.
            for (final String id : iid) {
                // Looks up one instance by its numeric id. The null check that follows relies on
                // getInstance returning null for an id with no record.
                final Instance ss = type.getInstance(Long.parseLong(id));
                // Ids that resolve to null are dropped without an error. For example, with iid =
                // 5, 7, 9 where 7 has no instance, the list holds the instances for 5 and 9, in
                // that order.
                if (ss != null) {
                    selectd.add(ss);
                }
            }
            // Pairs the resolved instances with their type so that later steps can read both from
            // one object. The form is built even when the list is empty.
            final CollectionForm listForm = new CollectionForm(selectd, type);
            // Stored under a fixed key. Any later step that reads the selection must use exactly
            // this string.
            ctx.putSessionObject("_types_to_xmlreport_", listForm);
        }

        // Runs on every call that gets this far, whether or not ids were sent. The field tree is
        // rebuilt from the properties just loaded and stored under the key elements, so its flags
        // reflect tdReport as read for this request.
        ctx.putSessionObject("elements", fillElement());
    }

    /**
     * Turns one property into a flag. It returns true only when the key is present and its value
     * is exactly the string 1. An absent key gives false instead of throwing. Values such as 0,
     * true, 01 or 1 with surrounding spaces also give false, because equals neither trims nor
     * interprets the text. For example, with sender=1 and sender.code=yes in tdReport, the sender
     * group gets true and its sender.code field gets false. Keys are matched case-sensitively, so
     * DocDate and docDate are separate properties.
     */
    private boolean getPropertyNotNull(String param){
        // getProperty returns null for an absent key, and calling equals on that null would throw.
        // This early return is what lets a missing key simply yield false.
        if (prop.getProperty(param)==null){
            return false;
        }
        // The key is looked up a second time in the same Properties object. equals is called on
        // the value, which cannot be null here because of the check above.
        return prop.getProperty(param).equals("1");
    }

    /**
     * Builds the whole field tree in one pass, and its only input is prop. Every node comes from
     * the same four-argument constructor: a Russian caption, the key, the flag that
     * getPropertyNotNull derives from that same key, and the next counter value as a string.
     * Groups are attached to the root in the order of the docType.add calls, and fields are
     * attached to their group in the order of that group's add calls. The group flag comes from
     * the group's own key, independent of its fields, so tdReport can set a group and its fields
     * separately.
     */
    private Element fillElement(){

        // The root is made with the no-argument constructor. It therefore carries no caption, key,
        // flag or counter value, and acts only as the container that this method returns.
        final Element docType = new Element();

        // Running counter shared by every node in the tree. Each constructor call takes the
        // current value and then increments it. Numbers therefore start at 0 and run without gaps
        // in the order the constructor calls are evaluated, and a parent always comes before its
        // children. Inserting or removing a node changes the number of every node created after
        // it.
        int i = 0;

        // The first group, number 0. It stays a local variable until all of its fields and its two
        // nested subgroups have been added, and only then is it attached to the root.
        final Element docGeneral = new Element("Общая информация по ДТ", "decl1",
                getPropertyNotNull("decl1"), String.valueOf(i++));

        // Gets number 1. The extra String.valueOf around the counter string yields the same text,
        // so this node follows the same sequence as its neighbours.
        docGeneral.add(new Element("Уникальный идентификатор документа", "uniqueKey",
                getPropertyNotNull("uniqueKey"), String.valueOf(String.valueOf(i++))));

        // Numbers continue in order: outNumber gets 2, declarationDate 3, sealNumber 4,
        // sealQuantity 5, deliveryTerm 6, regNumA 7 and InspLNP 8.
        docGeneral.add(new Element("Исходящий номер регистрации документа", "outNumber",
                getPropertyNotNull("outNumber"), String.valueOf(i++)));

        docGeneral.add(new Element("Дата составления ТД", "declarationDate",
                getPropertyNotNull("declarationDate"), String.valueOf(i++)));

        docGeneral.add(new Element("Номер пломб", "sealNumber",
                getPropertyNotNull("sealNumber"), String.valueOf(i++)));
        docGeneral.add(new Element("Количество пломб", "sealQuantity",
                getPropertyNotNull("sealQuantity"), String.valueOf(i++)));
        docGeneral.add(new Element("Срок доставки", "deliveryTerm",
                getPropertyNotNull("deliveryTerm"), String.valueOf(i++)));
        // Keys such as regNumA and InspLNP are used exactly as written. A tdReport entry has to
        // match each key character for character, including capital letters, or the flag stays
        // false.
        docGeneral.add(new Element("A. Регистрационный номер", "regNumA",
                getPropertyNotNull("regNumA"), String.valueOf(i++)));
        docGeneral.add(new Element("ЛНП инспектора", "InspLNP",
                getPropertyNotNull("InspLNP"), String.valueOf(i++)));

        // A subgroup nested inside the general group, which gives three levels: root, general
        // group, this node. It takes number 9, and its four fields take 10 to 13. Two of those
        // fields use dispatchCustomsOffice keys rather than the dispatchCustomsCountry prefix of
        // the group, so their flags come from those keys.
        Element dispatchCustomsCountry = new Element("С. Орган отправления", "dispatchCustomsCountry",
                getPropertyNotNull("dispatchCustomsCountry"), String.valueOf(i++));
        dispatchCustomsCountry.add(new Element("Код страны", "dispatchCustomsCountry.code",
                getPropertyNotNull("dispatchCustomsCountry.code"), String.valueOf(i++)));
        dispatchCustomsCountry.add(new Element("Буквенный код страны", "dispatchCustomsCountry.alpha2",
                getPropertyNotNull("dispatchCustomsCountry.alpha2"), String.valueOf(i++)));
        dispatchCustomsCountry.add(new Element("Код таможенного органа отправления", "dispatchCustomsOffice.code",
                getPropertyNotNull("dispatchCustomsOffice.code"), String.valueOf(i++)));
        dispatchCustomsCountry.add(new Element("Наименование таможенного органа отправления", "dispatchCustomsOffice.name",
                getPropertyNotNull("dispatchCustomsOffice.name"), String.valueOf(i++)));
        // The nested subgroup is added to the general group, not to the root, so it appears only
        // under the general group.
        docGeneral.add(dispatchCustomsCountry);

        // The second nested subgroup of the general group. It takes number 14, and its two fields
        // take 15 and 16.
        Element destinationCustomsOffice = new Element("D. Таможенный орган назначения", "destinationCustomsOffice",
                getPropertyNotNull("destinationCustomsOffice"), String.valueOf(i++));
        destinationCustomsOffice.add(new Element("Код таможенного органа назначения", "destinationCustomsOffice.code",
                getPropertyNotNull("destinationCustomsOffice.code"), String.valueOf(i++)));
        destinationCustomsOffice.add(new Element("Наименование таможенного органа назначения", "destinationCustomsOffice.name",
                getPropertyNotNull("destinationCustomsOffice.name"), String.valueOf(i++)));
        docGeneral.add(destinationCustomsOffice);

        // The remaining general fields take 17 to 21, from customsProcedure through docUsageCode.
        docGeneral.add(new Element("Тип перемещения", "customsProcedure",
                getPropertyNotNull("customsProcedure"), String.valueOf(i++)));
        docGeneral.add(new Element("Код таможенной процедуры", "CustomsMode.code",
                getPropertyNotNull("CustomsMode.code"), String.valueOf(i++)));
        docGeneral.add(new Element("Признак использования ДТ в форме электронного документа", "ElectronicDocumentSign",
                getPropertyNotNull("ElectronicDocumentSign"), String.valueOf(i++)));
        docGeneral.add(new Element("Код цели перемещения", "Movement.code",
                getPropertyNotNull("Movement.code"), String.valueOf(i++)));
        docGeneral.add(new Element("Код использования документов в качестве таможенной декларации", "docUsageCode",
                getPropertyNotNull("docUsageCode"), String.valueOf(i++)));

        // The general group, with its 21 descendants numbered 1 to 21, becomes the root's first
        // child.
        docType.add(docGeneral);


        // The sender group takes number 22. Its fields run from 23
        // (senderOrgRegCountryCode.alpha2) to 38 (senderRegNumberForeignUEO). The recipient group
        // further down repeats the same sixteen fields with recipient prefixes.
        final Element sender = new Element("Отправитель (2)", "sender",
                getPropertyNotNull("sender"), String.valueOf(i++));
        sender.add(new Element("Буквенный код страны", "senderOrgRegCountryCode.alpha2",
                getPropertyNotNull("senderOrgRegCountryCode.alpha2"), String.valueOf(i++)));
        sender.add(new Element("Краткое наименование страны", "senderOrgRegCountryCode.short",
                getPropertyNotNull("senderOrgRegCountryCode.short"), String.valueOf(i++)));
        sender.add(new Element("Цифровой код страны", "senderOrgRegCountryCode.code",
                getPropertyNotNull("senderOrgRegCountryCode.code"), String.valueOf(i++)));
        sender.add(new Element("УНП", "sender.code",
                getPropertyNotNull("sender.code"), String.valueOf(i++)));
        sender.add(new Element("Наименование", "sender.name",
                getPropertyNotNull("sender.name"), String.valueOf(i++)));

        // The address fields use one key per field, with a dotted prefix (sender.postalCode,
        // sender.city and so on). Each field can therefore be set separately in tdReport.
        sender.add(new Element("Почтовый индекс", "sender.postalCode",
                getPropertyNotNull("sender.postalCode"), String.valueOf(i++)));
        sender.add(new Element("Наименование региона", "sender.region",
                getPropertyNotNull("sender.region"), String.valueOf(i++)));
        sender.add(new Element("Город/Населенный пункт", "sender.city",
                getPropertyNotNull("sender.city"), String.valueOf(i++)));
        sender.add(new Element("Улица", "sender.streetHouse",
                getPropertyNotNull("sender.streetHouse"), String.valueOf(i++)));
        sender.add(new Element("Номер дома", "sender.house",
                getPropertyNotNull("sender.house"), String.valueOf(i++)));

        sender.add(new Element("Номер помещения", "sender.room",
                getPropertyNotNull("sender.room"), String.valueOf(i++)));
        sender.add(new Element("Код учреждения МПО", "senderOfficesExchangeCode",
                getPropertyNotNull("senderOfficesExchangeCode"), String.valueOf(i++)));
        sender.add(new Element("Код страны документа, подтверждающего включение лица в реестр УЭО", "senderUnifiedCountry.code",
                getPropertyNotNull("senderUnifiedCountry.code"), String.valueOf(i++)));
        sender.add(new Element("Буквенный код страны", "senderUnifiedCountry.alpha2",
                getPropertyNotNull("senderUnifiedCountry.alpha2"), String.valueOf(i++)));
        sender.add(new Element("Наименование страны", "senderUnifiedCountry.short",
                getPropertyNotNull("senderUnifiedCountry.short"), String.valueOf(i++)));
        sender.add(new Element("Регистрационный номер", "senderRegNumberForeignUEO",
                getPropertyNotNull("senderRegNumberForeignUEO"), String.valueOf(i++)));

        // The sender group is attached before its contacts. The contact list that follows is a
        // separate root-level group, not a child of sender.
        docType.add(sender);

        // The sender contact group takes number 39, and its fields take 40 to 42. The same three
        // fields, with keys ending in .code, .contact and .name, recur below for the recipient,
        // declarant, carrier, driver and filler contact groups, each with its own TDContactList
        // prefix.
        Element TDContactListSender = new Element("Контакты отправителя", "TDContactListSender",
                getPropertyNotNull("TDContactListSender"), String.valueOf(i++));

        TDContactListSender.add(new Element("Код вида связи", "TDContactListSender.code",
                getPropertyNotNull("TDContactListSender.code"), String.valueOf(i++)));
        TDContactListSender.add(new Element("Номер", "TDContactListSender.contact",
                getPropertyNotNull("TDContactListSender.contact"), String.valueOf(i++)));
        TDContactListSender.add(new Element("Наименование вида связи", "TDContactListSender.name",
                getPropertyNotNull("TDContactListSender.name"), String.valueOf(i++)));
        docType.add(TDContactListSender);

        // The sender branch group takes number 43, and its eleven fields take 44 to 54. The first
        // three fields take their flags from senderOrgBranchCountry keys and the rest from
        // senderBranch keys. The recipient and declarant branch groups repeat this layout.
        final Element senderBranch = new Element("Обособленное подразделение отправителя", "senderBranch",
                getPropertyNotNull("senderBranch"), String.valueOf(i++));
        senderBranch.add(new Element("Код страны регистрации", "senderOrgBranchCountry.code",
                getPropertyNotNull("senderOrgBranchCountry.code"), String.valueOf(i++)));
        senderBranch.add(new Element("Буквенный код страны", "senderOrgBranchCountry.alpha2",
                getPropertyNotNull("senderOrgBranchCountry.alpha2"), String.valueOf(i++)));
        senderBranch.add(new Element("Название страны", "senderOrgBranchCountry.short",
                getPropertyNotNull("senderOrgBranchCountry.short"), String.valueOf(i++)));

        senderBranch.add(new Element("УНП", "senderBranch.code",
                getPropertyNotNull("senderBranch.code"), String.valueOf(i++)));
        senderBranch.add(new Element("Наименование", "senderBranch.name",
                getPropertyNotNull("senderBranch.name"), String.valueOf(i++)));

        senderBranch.add(new Element("Почтовый индекс", "senderBranch.postalCode",
                getPropertyNotNull("senderBranch.postalCode"), String.valueOf(i++)));
        senderBranch.add(new Element("Наименование региона", "senderBranch.region",
                getPropertyNotNull("senderBranch.region"), String.valueOf(i++)));
        senderBranch.add(new Element("Город/Населенный пункт", "senderBranch.city",
                getPropertyNotNull("senderBranch.city"), String.valueOf(i++)));
        senderBranch.add(new Element("Улица", "senderBranch.streetHouse",
                getPropertyNotNull("senderBranch.streetHouse"), String.valueOf(i++)));
        senderBranch.add(new Element("Номер дома", "senderBranch.house",
                getPropertyNotNull("senderBranch.house"), String.valueOf(i++)));
        senderBranch.add(new Element("Номер помещения", "senderBranch.room",
                getPropertyNotNull("senderBranch.room"), String.valueOf(i++)));

        docType.add(senderBranch);
        // The sender individual-person group takes number 55, and its thirteen fields take 56 to
        // 68: document data, registration country, then address. The recipient, declarant and
        // carrier person groups use the same thirteen-field layout.
        final Element senderIdCard = new Element("Физическое лицо отправителя", "senderIdCard",
                getPropertyNotNull("senderIdCard"), String.valueOf(i++));
        senderIdCard.add(new Element("Номер документа", "senderIdCard.number",
                getPropertyNotNull("senderIdCard.number"), String.valueOf(i++)));
        senderIdCard.add(new Element("Дата документа", "senderIdCard.dateOfGrant",
                getPropertyNotNull("senderIdCard.dateOfGrant"), String.valueOf(i++)));
        senderIdCard.add(new Element("Фамилия, имя, отчество", "senderIdCard.FIO",
                getPropertyNotNull("senderIdCard.FIO"), String.valueOf(i++)));
        senderIdCard.add(new Element("Личный номер", "senderIdCard.numberRB",
                getPropertyNotNull("senderIdCard.numberRB"), String.valueOf(i++)));

        senderIdCard.add(new Element("Код страны регистрации", "senderIdCardRegCountry.code",
                getPropertyNotNull("senderIdCardRegCountry.code"), String.valueOf(i++)));
        senderIdCard.add(new Element("Буквенный код страны", "senderIdCardRegCountry.alpha2",
                getPropertyNotNull("senderIdCardRegCountry.alpha2"), String.valueOf(i++)));
        senderIdCard.add(new Element("Название страны", "senderIdCardRegCountry.short",
                getPropertyNotNull("senderIdCardRegCountry.short"), String.valueOf(i++)));
        senderIdCard.add(new Element("Почтовый индекс", "senderIdCard.postalCode",
                getPropertyNotNull("senderIdCard.postalCode"), String.valueOf(i++)));
        senderIdCard.add(new Element("Наименование региона", "senderIdCard.region",
                getPropertyNotNull("senderIdCard.region"), String.valueOf(i++)));
        senderIdCard.add(new Element("Город/Населенный пункт", "senderIdCard.city",
                getPropertyNotNull("senderIdCard.city"), String.valueOf(i++)));
        senderIdCard.add(new Element("Улица", "senderIdCard.streetHouse",
                getPropertyNotNull("senderIdCard.streetHouse"), String.valueOf(i++)));
        senderIdCard.add(new Element("Номер дома", "senderIdCard.house",
                getPropertyNotNull("senderIdCard.house"), String.valueOf(i++)));
        senderIdCard.add(new Element("Номер помещения", "senderIdCard.room",
                getPropertyNotNull("senderIdCard.room"), String.valueOf(i++)));
        docType.add(senderIdCard);

        // The recipient group takes number 69, and its sixteen fields take 70 to 85. Its contact
        // group then takes 86, its branch group 90 and its person group 102.
        final Element recipient = new Element("Получатель (8)", "recipient",
                getPropertyNotNull("recipient"), String.valueOf(i++));
        recipient.add(new Element("Буквенный код страны", "recipientOrgRegCountryCode.alpha2",
                getPropertyNotNull("recipientOrgRegCountryCode.alpha2"), String.valueOf(i++)));
        recipient.add(new Element("Краткое наименование страны", "recipientOrgRegCountryCode.short",
                getPropertyNotNull("recipientOrgRegCountryCode.short"), String.valueOf(i++)));
        recipient.add(new Element("Цифровой код страны", "recipientOrgRegCountryCode.code",
                getPropertyNotNull("recipientOrgRegCountryCode.code"), String.valueOf(i++)));
        recipient.add(new Element("УНП", "recipient.code",
                getPropertyNotNull("recipient.code"), String.valueOf(i++)));
        recipient.add(new Element("Наименование", "recipient.name",
                getPropertyNotNull("recipient.name"), String.valueOf(i++)));

        recipient.add(new Element("Почтовый индекс", "recipient.postalCode",
                getPropertyNotNull("recipient.postalCode"), String.valueOf(i++)));
        recipient.add(new Element("Наименование региона", "recipient.region",
                getPropertyNotNull("recipient.region"), String.valueOf(i++)));
        recipient.add(new Element("Город/Населенный пункт", "recipient.city",
                getPropertyNotNull("recipient.city"), String.valueOf(i++)));
        recipient.add(new Element("Улица", "recipient.streetHouse",
                getPropertyNotNull("recipient.streetHouse"), String.valueOf(i++)));
        recipient.add(new Element("Номер дома", "recipient.house",
                getPropertyNotNull("recipient.house"), String.valueOf(i++)));

        recipient.add(new Element("Номер помещения", "recipient.room",
                getPropertyNotNull("recipient.room"), String.valueOf(i++)));
        recipient.add(new Element("Код учреждения МПО", "recipientOfficesExchangeCode",
                getPropertyNotNull("recipientOfficesExchangeCode"), String.valueOf(i++)));
        recipient.add(new Element("Код страны документа, подтверждающего включение лица в реестр УЭО", "recipientUnifiedCountry.code",
                getPropertyNotNull("recipientUnifiedCountry.code"), String.valueOf(i++)));
        recipient.add(new Element("Буквенный код страны", "recipientUnifiedCountry.alpha2",
                getPropertyNotNull("recipientUnifiedCountry.alpha2"), String.valueOf(i++)));
        recipient.add(new Element("Наименование страны", "recipientUnifiedCountry.short",
                getPropertyNotNull("recipientUnifiedCountry.short"), String.valueOf(i++)));
        recipient.add(new Element("Регистрационный номер", "recipientRegNumberForeignUEO",
                getPropertyNotNull("recipientRegNumberForeignUEO"), String.valueOf(i++)));

        docType.add(recipient);

        Element TDContactListRecipient = new Element("Контакты получателя", "TDContactListRecipient",
                getPropertyNotNull("TDContactListRecipient"), String.valueOf(i++));

        TDContactListRecipient.add(new Element("Код вида связи", "TDContactListRecipient.code",
                getPropertyNotNull("TDContactListRecipient.code"), String.valueOf(i++)));
        TDContactListRecipient.add(new Element("Номер", "TDContactListRecipient.contact",
                getPropertyNotNull("TDContactListRecipient.contact"), String.valueOf(i++)));
        TDContactListRecipient.add(new Element("Наименование вида связи", "TDContactListRecipient.name",
                getPropertyNotNull("TDContactListRecipient.name"), String.valueOf(i++)));
        docType.add(TDContactListRecipient);

        final Element recipientBranch = new Element("Обособленное подразделение получателя", "recipientBranch",
                getPropertyNotNull("recipientBranch"), String.valueOf(i++));
        recipientBranch.add(new Element("Код страны регистрации", "recipientOrgBranchCountry.code",
                getPropertyNotNull("recipientOrgBranchCountry.code"), String.valueOf(i++)));
        recipientBranch.add(new Element("Буквенный код страны", "recipientOrgBranchCountry.alpha2",
                getPropertyNotNull("recipientOrgBranchCountry.alpha2"), String.valueOf(i++)));
        recipientBranch.add(new Element("Название страны", "recipientOrgBranchCountry.short",
                getPropertyNotNull("recipientOrgBranchCountry.short"), String.valueOf(i++)));

        recipientBranch.add(new Element("УНП", "recipientBranch.code",
                getPropertyNotNull("recipientBranch.code"), String.valueOf(i++)));
        recipientBranch.add(new Element("Наименование", "recipientBranch.name",
                getPropertyNotNull("recipientBranch.name"), String.valueOf(i++)));

        recipientBranch.add(new Element("Почтовый индекс", "recipientBranch.postalCode",
                getPropertyNotNull("recipientBranch.postalCode"), String.valueOf(i++)));
        recipientBranch.add(new Element("Наименование региона", "recipientBranch.region",
                getPropertyNotNull("recipientBranch.region"), String.valueOf(i++)));
        recipientBranch.add(new Element("Город/Населенный пункт", "recipientBranch.city",
                getPropertyNotNull("recipientBranch.city"), String.valueOf(i++)));
        recipientBranch.add(new Element("Улица", "recipientBranch.streetHouse",
                getPropertyNotNull("recipientBranch.streetHouse"), String.valueOf(i++)));
        recipientBranch.add(new Element("Номер дома", "recipientBranch.house",
                getPropertyNotNull("recipientBranch.house"), String.valueOf(i++)));
        recipientBranch.add(new Element("Номер помещения", "recipientBranch.room",
                getPropertyNotNull("recipientBranch.room"), String.valueOf(i++)));

        docType.add(recipientBranch);
        final Element recipientIdCard = new Element("Физическое лицо получателя", "recipientIdCard",
                getPropertyNotNull("recipientIdCard"), String.valueOf(i++));
        recipientIdCard.add(new Element("Номер документа", "recipientIdCard.number",
                getPropertyNotNull("recipientIdCard.number"), String.valueOf(i++)));
        recipientIdCard.add(new Element("Дата документа", "recipientIdCard.dateOfGrant",
                getPropertyNotNull("recipientIdCard.dateOfGrant"), String.valueOf(i++)));
        recipientIdCard.add(new Element("Фамилия, имя, отчество", "recipientIdCard.FIO",
                getPropertyNotNull("recipientIdCard.FIO"), String.valueOf(i++)));
        recipientIdCard.add(new Element("Личный номер", "recipientIdCard.numberRB",
                getPropertyNotNull("recipientIdCard.numberRB"), String.valueOf(i++)));

        recipientIdCard.add(new Element("Код страны регистрации", "recipientIdCardRegCountry.code",
                getPropertyNotNull("recipientIdCardRegCountry.code"), String.valueOf(i++)));
        recipientIdCard.add(new Element("Буквенный код страны", "recipientIdCardRegCountry.alpha2",
                getPropertyNotNull("recipientIdCardRegCountry.alpha2"), String.valueOf(i++)));
        recipientIdCard.add(new Element("Название страны", "recipientIdCardRegCountry.short",
                getPropertyNotNull("recipientIdCardRegCountry.short"), String.valueOf(i++)));
        recipientIdCard.add(new Element("Почтовый индекс", "recipientIdCard.postalCode",
                getPropertyNotNull("recipientIdCard.postalCode"), String.valueOf(i++)));
        recipientIdCard.add(new Element("Наименование региона", "recipientIdCard.region",
                getPropertyNotNull("recipientIdCard.region"), String.valueOf(i++)));
        recipientIdCard.add(new Element("Город/Населенный пункт", "recipientIdCard.city",
                getPropertyNotNull("recipientIdCard.city"), String.valueOf(i++)));
        recipientIdCard.add(new Element("Улица", "recipientIdCard.streetHouse",
                getPropertyNotNull("recipientIdCard.streetHouse"), String.valueOf(i++)));
        recipientIdCard.add(new Element("Номер дома", "recipientIdCard.house",
                getPropertyNotNull("recipientIdCard.house"), String.valueOf(i++)));
        recipientIdCard.add(new Element("Номер помещения", "recipientIdCard.room",
                getPropertyNotNull("recipientIdCard.room"), String.valueOf(i++)));
        docType.add(recipientIdCard);

        // The declarant group takes number 116, and its eleven fields take 117 to 127. Unlike
        // sender and recipient, it has no exchange-office, unified-country or foreign registration
        // fields.
        final Element Declarant = new Element("Принципал (50)", "declarant",
                getPropertyNotNull("declarant"), String.valueOf(i++));
        Declarant.add(new Element("Буквенный код страны", "declarantOrgRegCountryCode.alpha2",
                getPropertyNotNull("declarantOrgRegCountryCode.alpha2"), String.valueOf(i++)));
        Declarant.add(new Element("Краткое наименование страны", "declarantOrgRegCountryCode.short",
                getPropertyNotNull("declarantOrgRegCountryCode.short"), String.valueOf(i++)));
        Declarant.add(new Element("Цифровой код страны", "declarantOrgRegCountryCode.code",
                getPropertyNotNull("declarantOrgRegCountryCode.code"), String.valueOf(i++)));
        Declarant.add(new Element("Уникальный номер", "declarant.code",
                getPropertyNotNull("declarant.code"), String.valueOf(i++)));

        Declarant.add(new Element("Наименование", "declarant.name",
                getPropertyNotNull("declarant.name"), String.valueOf(i++)));

        Declarant.add(new Element("Почтовый индекс", "declarant.postalCode",
                getPropertyNotNull("declarant.postalCode"), String.valueOf(i++)));
        Declarant.add(new Element("Наименование региона", "declarant.region",
                getPropertyNotNull("declarant.region"), String.valueOf(i++)));
        Declarant.add(new Element("Город/Населенный пункт", "declarant.city",
                getPropertyNotNull("declarant.city"), String.valueOf(i++)));
        Declarant.add(new Element("Улица", "declarant.streetHouse",
                getPropertyNotNull("declarant.streetHouse"), String.valueOf(i++)));
        Declarant.add(new Element("Номер дома", "declarant.house",
                getPropertyNotNull("declarant.house"), String.valueOf(i++)));

        Declarant.add(new Element("Номер помещения", "declarant.room",
                getPropertyNotNull("declarant.room"), String.valueOf(i++)));
        docType.add(Declarant);

        // The declarant contact group takes number 128, and its fields take 129 to 131.
        Element Declarant_TDContactListDeclarant = new Element("Контакты принципала", "TDContactListDeclarant",
                getPropertyNotNull("TDContactListDeclarant"), String.valueOf(i++));

        Declarant_TDContactListDeclarant.add(new Element("Код вида связи", "TDContactListDeclarant.code",
                getPropertyNotNull("TDContactListDeclarant.code"), String.valueOf(i++)));
        Declarant_TDContactListDeclarant.add(new Element("Номер", "TDContactListDeclarant.contact",
                getPropertyNotNull("TDContactListDeclarant.contact"), String.valueOf(i++)));
        Declarant_TDContactListDeclarant.add(new Element("Наименование вида связи", "TDContactListDeclarant.name",
                getPropertyNotNull("TDContactListDeclarant.name"), String.valueOf(i++)));
        docType.add(Declarant_TDContactListDeclarant);

        // The declarant branch group takes number 132, with fields 133 to 143. The declarant
        // person group then takes 144, with fields 145 to 157.
        final Element Declarant_branch = new Element("Обособленное подразделение принципала", "declarantBranch",
                getPropertyNotNull("declarantBranch"), String.valueOf(i++));
        Declarant_branch.add(new Element("Код страны регистрации", "declarantOrgBranchCountry.code",
                getPropertyNotNull("declarantOrgBranchCountry.code"), String.valueOf(i++)));
        Declarant_branch.add(new Element("Буквенный код страны", "declarantOrgBranchCountry.alpha2",
                getPropertyNotNull("declarantOrgBranchCountry.alpha2"), String.valueOf(i++)));
        Declarant_branch.add(new Element("Название страны", "declarantOrgBranchCountry.short",
                getPropertyNotNull("declarantOrgBranchCountry.short"), String.valueOf(i++)));

        Declarant_branch.add(new Element("УНП", "declarantBranch.code",
                getPropertyNotNull("declarantBranch.code"), String.valueOf(i++)));
        Declarant_branch.add(new Element("Наименование", "declarantBranch.name",
                getPropertyNotNull("declarantBranch.name"), String.valueOf(i++)));

        Declarant_branch.add(new Element("Почтовый индекс", "declarantBranch.postalCode",
                getPropertyNotNull("declarantBranch.postalCode"), String.valueOf(i++)));
        Declarant_branch.add(new Element("Наименование региона", "declarantBranch.region",
                getPropertyNotNull("declarantBranch.region"), String.valueOf(i++)));
        Declarant_branch.add(new Element("Город/Населенный пункт", "declarantBranch.city",
                getPropertyNotNull("declarantBranch.city"), String.valueOf(i++)));
        Declarant_branch.add(new Element("Улица", "declarantBranch.streetHouse",
                getPropertyNotNull("declarantBranch.streetHouse"), String.valueOf(i++)));
        Declarant_branch.add(new Element("Номер дома", "declarantBranch.house",
                getPropertyNotNull("declarantBranch.house"), String.valueOf(i++)));
        Declarant_branch.add(new Element("Номер помещения", "declarantBranch.room",
                getPropertyNotNull("declarantBranch.room"), String.valueOf(i++)));

        docType.add(Declarant_branch);
        final Element Declarant_IdCard = new Element("Физическое лицо принципала", "declarantIdCard",
                getPropertyNotNull("declarantIdCard"), String.valueOf(i++));
        Declarant_IdCard.add(new Element("Номер документа", "declarantIdCard.number",
                getPropertyNotNull("declarantIdCard.number"), String.valueOf(i++)));
        Declarant_IdCard.add(new Element("Дата документа", "declarantIdCard.dateOfGrant",
                getPropertyNotNull("declarantIdCard.dateOfGrant"), String.valueOf(i++)));
        Declarant_IdCard.add(new Element("Фамилия, имя, отчество", "declarantIdCard.FIO",
                getPropertyNotNull("declarantIdCard.FIO"), String.valueOf(i++)));
        Declarant_IdCard.add(new Element("Личный номер", "declarantIdCard.numberRB",
                getPropertyNotNull("declarantIdCard.numberRB"), String.valueOf(i++)));

        Declarant_IdCard.add(new Element("Код страны регистрации", "declarantIdCardRegCountry.code",
                getPropertyNotNull("declarantIdCardRegCountry.code"), String.valueOf(i++)));
        Declarant_IdCard.add(new Element("Буквенный код страны", "declarantIdCardRegCountry.alpha2",
                getPropertyNotNull("declarantIdCardRegCountry.alpha2"), String.valueOf(i++)));
        Declarant_IdCard.add(new Element("Название страны", "declarantIdCardRegCountry.short",
                getPropertyNotNull("declarantIdCardRegCountry.short"), String.valueOf(i++)));

        Declarant_IdCard.add(new Element("Почтовый индекс", "declarantIdCard.postalCode",
                getPropertyNotNull("declarantIdCard.postalCode"), String.valueOf(i++)));
        Declarant_IdCard.add(new Element("Наименование региона", "declarantIdCard.region",
                getPropertyNotNull("declarantIdCard.region"), String.valueOf(i++)));
        Declarant_IdCard.add(new Element("Город/Населенный пункт", "declarantIdCard.city",
                getPropertyNotNull("declarantIdCard.city"), String.valueOf(i++)));
        Declarant_IdCard.add(new Element("Улица", "declarantIdCard.streetHouse",
                getPropertyNotNull("declarantIdCard.streetHouse"), String.valueOf(i++)));
        Declarant_IdCard.add(new Element("Номер дома", "declarantIdCard.house",
                getPropertyNotNull("declarantIdCard.house"), String.valueOf(i++)));
        Declarant_IdCard.add(new Element("Номер помещения", "declarantIdCard.room",
                getPropertyNotNull("declarantIdCard.room"), String.valueOf(i++)));

        docType.add(Declarant_IdCard);

        // A forwarder group that takes number 158, with seven fields numbered 159 to 165. Four of
        // its keys (contractNumberBIT, costBIT, stationBIT.code and stationBIT.name, plus
        // addInfoBIT) do not share the forwarderBIT prefix, yet they are still children of this
        // group.
        final Element forwarderBIT = new Element("Белинтертранс", "forwarderBIT",
                getPropertyNotNull("forwarderBIT"), String.valueOf(i++));
        forwarderBIT.add(new Element("Код экспедитора", "forwarderBIT.code",
                getPropertyNotNull("forwarderBIT.code"), String.valueOf(i++)));
        forwarderBIT.add(new Element("Наименование экспедитора", "forwarderBIT.name",
                getPropertyNotNull("forwarderBIT.name"), String.valueOf(i++)));
        forwarderBIT.add(new Element("Номер договора на декларирование", "contractNumberBIT",
                getPropertyNotNull("contractNumberBIT"), String.valueOf(i++)));
        forwarderBIT.add(new Element("Стоимость в бел. рублях", "costBIT",
                getPropertyNotNull("costBIT"), String.valueOf(i++)));
        forwarderBIT.add(new Element("Код станции", "stationBIT.code",
                getPropertyNotNull("stationBIT.code"), String.valueOf(i++)));
        forwarderBIT.add(new Element("Название станции", "stationBIT.name",
                getPropertyNotNull("stationBIT.name"), String.valueOf(i++)));
        forwarderBIT.add(new Element("Дополнительная информация", "addInfoBIT",
                getPropertyNotNull("addInfoBIT"), String.valueOf(i++)));

        docType.add(forwarderBIT);

        // The carrier group takes number 166, and its eleven fields take 167 to 177. Its contact
        // group follows at 178 and its person group at 182.
        final Element Carrier = new Element("Перевозчик (50)", "carrier",
                getPropertyNotNull("carrier"), String.valueOf(i++));
        Carrier.add(new Element("Буквенный код страны", "carrierOrgRegCountryCode.alpha2",
                getPropertyNotNull("carrierOrgRegCountryCode.alpha2"), String.valueOf(i++)));
        Carrier.add(new Element("Краткое наименование страны", "carrierOrgRegCountryCode.short",
                getPropertyNotNull("carrierOrgRegCountryCode.short"), String.valueOf(i++)));
        Carrier.add(new Element("Цифровой код страны", "carrierOrgRegCountryCode.code",
                getPropertyNotNull("carrierOrgRegCountryCode.code"), String.valueOf(i++)));
        Carrier.add(new Element("Уникальный номер", "carrier.code",
                getPropertyNotNull("carrier.code"), String.valueOf(i++)));

        Carrier.add(new Element("Наименование", "carrier.name",
                getPropertyNotNull("carrier.name"), String.valueOf(i++)));

        Carrier.add(new Element("Почтовый индекс", "carrier.postalCode",
                getPropertyNotNull("carrier.postalCode"), String.valueOf(i++)));
        Carrier.add(new Element("Наименование региона", "carrier.region",
                getPropertyNotNull("carrier.region"), String.valueOf(i++)));
        Carrier.add(new Element("Город/Населенный пункт", "carrier.city",
                getPropertyNotNull("carrier.city"), String.valueOf(i++)));
        Carrier.add(new Element("Улица", "carrier.streetHouse",
                getPropertyNotNull("carrier.streetHouse"), String.valueOf(i++)));
        Carrier.add(new Element("Номер дома", "carrier.house",
                getPropertyNotNull("carrier.house"), String.valueOf(i++)));
        Carrier.add(new Element("Номер помещения", "carrier.room",
                getPropertyNotNull("carrier.room"), String.valueOf(i++)));

        docType.add(Carrier);

        Element Carrier_TDContactListCarrier = new Element("Контакты перевозчика", "TDContactListCarrier",
                getPropertyNotNull("TDContactListCarrier"), String.valueOf(i++));

        Carrier_TDContactListCarrier.add(new Element("Код вида связи", "TDContactListCarrier.code",
                getPropertyNotNull("TDContactListCarrier.code"), String.valueOf(i++)));
        Carrier_TDContactListCarrier.add(new Element("Номер", "TDContactListCarrier.contact",
                getPropertyNotNull("TDContactListCarrier.contact"), String.valueOf(i++)));
        Carrier_TDContactListCarrier.add(new Element("Наименование вида связи", "TDContactListCarrier.name",
                getPropertyNotNull("TDContactListCarrier.name"), String.valueOf(i++)));
        docType.add(Carrier_TDContactListCarrier);

        final Element carrierIdCard = new Element("Физическое лицо перевозчика", "carrierIdCard",
                getPropertyNotNull("carrierIdCard"), String.valueOf(i++));
        carrierIdCard.add(new Element("Номер документа", "carrierIdCard.number",
                getPropertyNotNull("carrierIdCard.number"), String.valueOf(i++)));
        carrierIdCard.add(new Element("Дата документа", "carrierIdCard.dateOfGrant",
                getPropertyNotNull("carrierIdCard.dateOfGrant"), String.valueOf(i++)));
        carrierIdCard.add(new Element("Фамилия, имя, отчество", "carrierIdCard.FIO",
                getPropertyNotNull("carrierIdCard.FIO"), String.valueOf(i++)));
        carrierIdCard.add(new Element("Личный номер", "carrierIdCard.numberRB",
                getPropertyNotNull("carrierIdCard.numberRB"), String.valueOf(i++)));

        carrierIdCard.add(new Element("Код страны регистрации", "carrierIdCardRegCountry.code",
                getPropertyNotNull("carrierIdCardRegCountry.code"), String.valueOf(i++)));
        carrierIdCard.add(new Element("Буквенный код страны", "carrierIdCardRegCountry.alpha2",
                getPropertyNotNull("carrierIdCardRegCountry.alpha2"), String.valueOf(i++)));
        carrierIdCard.add(new Element("Название страны", "carrierIdCardRegCountry.short",
                getPropertyNotNull("carrierIdCardRegCountry.short"), String.valueOf(i++)));

        carrierIdCard.add(new Element("Почтовый индекс", "carrierIdCard.postalCode",
                getPropertyNotNull("carrierIdCard.postalCode"), String.valueOf(i++)));
        carrierIdCard.add(new Element("Наименование региона", "carrierIdCard.region",
                getPropertyNotNull("carrierIdCard.region"), String.valueOf(i++)));
        carrierIdCard.add(new Element("Город/Населенный пункт", "carrierIdCard.city",
                getPropertyNotNull("carrierIdCard.city"), String.valueOf(i++)));
        carrierIdCard.add(new Element("Улица", "carrierIdCard.streetHouse",
                getPropertyNotNull("carrierIdCard.streetHouse"), String.valueOf(i++)));
        carrierIdCard.add(new Element("Номер дома", "carrierIdCard.house",
                getPropertyNotNull("carrierIdCard.house"), String.valueOf(i++)));
        carrierIdCard.add(new Element("Номер помещения", "carrierIdCard.room",
                getPropertyNotNull("carrierIdCard.room"), String.valueOf(i++)));
        docType.add(carrierIdCard);

        // The driver group takes number 196, and its nine fields take 197 to 205. It has no
        // address fields, and it splits the name into surname, name and middleName instead of the
        // single FIO key used by the person groups.
        final Element Driver = new Element("Информация о водителе", "driver",
                getPropertyNotNull("driver"), String.valueOf(i++));
        Driver.add(new Element("Код страны регистрации водителя", "driverRegCountry.code",
                getPropertyNotNull("driverRegCountry.code"), String.valueOf(i++)));
        Driver.add(new Element("Буквенный код страны", "driverRegCountry.alpha2",
                getPropertyNotNull("driverRegCountry.alpha2"), String.valueOf(i++)));
        Driver.add(new Element("Код вида документа", "driverIdentityCard.code",
                getPropertyNotNull("driverIdentityCard.code"), String.valueOf(i++)));
        Driver.add(new Element("Номер документа", "driver.number",
                getPropertyNotNull("driver.number"), String.valueOf(i++)));

        Driver.add(new Element("Дата выдачи документа", "driver.dateOfGrant",
                getPropertyNotNull("driver.dateOfGrant"), String.valueOf(i++)));
        Driver.add(new Element("Фамилия", "driver.surname",
                getPropertyNotNull("driver.surname"), String.valueOf(i++)));

        Driver.add(new Element("Имя", "driver.name",
                getPropertyNotNull("driver.name"), String.valueOf(i++)));
        Driver.add(new Element("Отчество", "driver.middleName",
                getPropertyNotNull("driver.middleName"), String.valueOf(i++)));
        Driver.add(new Element("Должность", "driver.position",
                getPropertyNotNull("driver.position"), String.valueOf(i++)));

        docType.add(Driver);

        // The driver contact group takes number 206, and its fields take 207 to 209.
        Element Driver_TDContactListDriver = new Element("Контакты водителя", "TDContactListDriver",
                getPropertyNotNull("TDContactListDriver"), String.valueOf(i++));

        Driver_TDContactListDriver.add(new Element("Код вида связи", "TDContactListDriver.code",
                getPropertyNotNull("TDContactListDriver.code"), String.valueOf(i++)));
        Driver_TDContactListDriver.add(new Element("Номер", "TDContactListDriver.contact",
                getPropertyNotNull("TDContactListDriver.contact"), String.valueOf(i++)));
        Driver_TDContactListDriver.add(new Element("Наименование вида связи", "TDContactListDriver.name",
                getPropertyNotNull("TDContactListDriver.name"), String.valueOf(i++)));
        docType.add(Driver_TDContactListDriver);

        // Takes number 210. Its second field uses the key executionPlace, which does not carry the
        // group's prefix.
        final Element executionRailwayStation = new Element("Код ж/д станции (50)", "executionRailwayStation",
                getPropertyNotNull("executionRailwayStation"), String.valueOf(i++));
        executionRailwayStation.add(new Element("Код железнодорожной станции", "executionRailwayStation.code",
                getPropertyNotNull("executionRailwayStation.code"), String.valueOf(i++)));
        executionRailwayStation.add(new Element("Место предоставления ТД(населенный пункт)", "executionPlace",
                getPropertyNotNull("executionPlace"), String.valueOf(i++)));

        docType.add(executionRailwayStation);

        // The filler group takes number 213. Unlike most groups, it holds no fields directly, only
        // the two subgroups built next, so its subtree is three levels deep.
        final Element Filler = new Element("Принципал (50)", "filler",
                getPropertyNotNull("filler"), String.valueOf(i++));
        // The document subgroup takes number 214, and its eleven fields take 215 to 225. It is
        // attached to the filler group, not to the root.
        final Element PrDoc = new Element("Документ, удостоверяющий личность", "fillerIdentityCard",
                getPropertyNotNull("fillerIdentityCard"), String.valueOf(i++));
        PrDoc.add(new Element("Код страны, уполномоченным органом которой выдан документ",
                "fillerIdentityCardCountry.code",
                getPropertyNotNull("fillerIdentityCardCountry.code"), String.valueOf(i++)));
        PrDoc.add(new Element("Буквенный код страны", "fillerIdentityCardCountry.alpha2",
                getPropertyNotNull("fillerIdentityCardCountry.alpha2"), String.valueOf(i++)));
        PrDoc.add(new Element("Наименование страны", "fillerIdentityCardCountry.short",
                getPropertyNotNull("fillerIdentityCardCountry.short"), String.valueOf(i++)));

        PrDoc.add(new Element("Код вида документа", "fillerIdentityCard.code",
                getPropertyNotNull("fillerIdentityCard.code"), String.valueOf(i++)));
        PrDoc.add(new Element("Номер документа", "filler.prDocNumber",
                getPropertyNotNull("filler.prDocNumber"), String.valueOf(i++)));
        PrDoc.add(new Element("Дата выдачи", "filler.prDocDate",
                getPropertyNotNull("filler.prDocDate"), String.valueOf(i++)));
        PrDoc.add(new Element("Дата истечения срока действия", "filler.prDocDateOff",
                getPropertyNotNull("filler.prDocDateOff"), String.valueOf(i++)));
        PrDoc.add(new Element("Фамилия", "filler.surname",
                getPropertyNotNull("filler.surname"), String.valueOf(i++)));

        PrDoc.add(new Element("Имя", "filler.name",
                getPropertyNotNull("filler.name"), String.valueOf(i++)));
        PrDoc.add(new Element("Отчество", "filler.middleName",
                getPropertyNotNull("filler.middleName"), String.valueOf(i++)));
        PrDoc.add(new Element("Должность", "filler.position",
                getPropertyNotNull("filler.position"), String.valueOf(i++)));
        // The document subgroup is attached under the filler group before the power-of-attorney
        // subgroup is built, so it comes first among the filler group's children.
        Filler.add(PrDoc);

        // This subgroup and its first field both use the key filler.number. A single tdReport
        // entry therefore sets both flags together, while the two nodes still get different
        // numbers, 226 and 227.
        final Element Proxy = new Element("Доверенность", "filler.number",
                getPropertyNotNull("filler.number"), String.valueOf(i++));
        Proxy.add(new Element("Номер", "filler.number",
                getPropertyNotNull("filler.number"), String.valueOf(i++)));
        Proxy.add(new Element("Дата выдачи", "filler.dateOfGrant",
                getPropertyNotNull("filler.dateOfGrant"), String.valueOf(i++)));
        // The remaining power-of-attorney fields take 228 to 230, with keys filler.dateOfGrant,
        // filler.dateOfGrantOff and filler.certificateNumber.
        Proxy.add(new Element("Срок действия", "filler.dateOfGrantOff",
                getPropertyNotNull("filler.dateOfGrantOff"), String.valueOf(i++)));
        Proxy.add(new Element("Номер аттестата", "filler.certificateNumber",
                getPropertyNotNull("filler.certificateNumber"), String.valueOf(i++)));
        Filler.add(Proxy);

        // The filler group is attached to the root only after both of its subgroups, with their 17
        // descendants numbered 214 to 230.
        docType.add(Filler);

        // The filler contact group takes number 231, and its fields take 232 to 234.
        Element Filler_TDContactListFiller = new Element("Контакты принципала", "TDContactListFiller",
                getPropertyNotNull("TDContactListFiller"), String.valueOf(i++));

        Filler_TDContactListFiller.add(new Element("Код вида связи", "TDContactListFiller.code",
                getPropertyNotNull("TDContactListFiller.code"), String.valueOf(i++)));
        Filler_TDContactListFiller.add(new Element("Номер", "TDContactListFiller.contact",
                getPropertyNotNull("TDContactListFiller.contact"), String.valueOf(i++)));
        Filler_TDContactListFiller.add(new Element("Наименование вида связи", "TDContactListFiller.name",
                getPropertyNotNull("TDContactListFiller.name"), String.valueOf(i++)));
        docType.add(Filler_TDContactListFiller);

        // The group and its first field share the key fillerContractNumber, so one property sets
        // both flags. The group takes number 235 and its three fields take 236 to 238.
        final Element CustomsRepresentative = new Element("Таможенный представитель", "fillerContractNumber",
                getPropertyNotNull("fillerContractNumber"), String.valueOf(i++));
        CustomsRepresentative.add(new Element("Номер договора", "fillerContractNumber",
                getPropertyNotNull("fillerContractNumber"), String.valueOf(i++)));
        CustomsRepresentative.add(new Element("Дата договора", "fillerContractDate",
                getPropertyNotNull("fillerContractDate"), String.valueOf(i++)));
        CustomsRepresentative.add(new Element("Реестр", "fillerCertificateNumber.licenseNumber",
                getPropertyNotNull("fillerCertificateNumber.licenseNumber"), String.valueOf(i++)));
        docType.add(CustomsRepresentative);

        // The delivery group takes number 239 and is the largest flat group apart from the goods
        // details. Its eighteen fields take 240 to 257. They mix deliveryCustomsCountry,
        // deliveryCustomsOffice, railwayStation and deliveryOperator keys under the one group.
        final Element DeliveryCustomsOffice = new Element("Орган назначения и страна (53)",
                "deliveryCustomsOffice",
                getPropertyNotNull("deliveryCustomsOffice"), String.valueOf(i++));
        DeliveryCustomsOffice.add(new Element("Код страны таможенного оргона", "deliveryCustomsCountry.code",
                getPropertyNotNull("deliveryCustomsCountry.code"), String.valueOf(i++)));
        DeliveryCustomsOffice.add(new Element("Буквенный код страны", "deliveryCustomsCountry.alpha2",
                getPropertyNotNull("deliveryCustomsCountry.alpha2"), String.valueOf(i++)));
        DeliveryCustomsOffice.add(new Element("Код таможенного органа", "deliveryCustomsOffice.code",
                getPropertyNotNull("deliveryCustomsOffice.code"), String.valueOf(i++)));
        DeliveryCustomsOffice.add(new Element("Наименование таможенного органа", "deliveryCustomsOffice.name",
                getPropertyNotNull("deliveryCustomsOffice.name"), String.valueOf(i++)));
        DeliveryCustomsOffice.add(new Element("Номер зоны таможенного контроля", "deliveryNumberCustomsZone",
                getPropertyNotNull("deliveryNumberCustomsZone"), String.valueOf(i++)));
        DeliveryCustomsOffice.add(new Element("Ж/Д Станция", "railwayStation.code",
                getPropertyNotNull("railwayStation.code"), String.valueOf(i++)));
        DeliveryCustomsOffice.add(new Element("Наименование документа", "deliveryOperatorRegistryDocName",
                getPropertyNotNull("deliveryOperatorRegistryDocName"), String.valueOf(i++)));
        DeliveryCustomsOffice.add(new Element("Номер документа", "deliveryOperatorRegistryDocNumber",
                getPropertyNotNull("deliveryOperatorRegistryDocNumber"), String.valueOf(i++)));
        DeliveryCustomsOffice.add(new Element("Дата документа", "deliveryOperatorRegistryDocDate",
                getPropertyNotNull("deliveryOperatorRegistryDocDate"), String.valueOf(i++)));
        DeliveryCustomsOffice.add(new Element("Код страны", "deliveryOperatorCountry.code",
                getPropertyNotNull("deliveryOperatorCountry.code"), String.valueOf(i++)));

        DeliveryCustomsOffice.add(new Element("Буквенный код страны", "deliveryOperatorCountry.alpha2",
                getPropertyNotNull("deliveryOperatorCountry.alpha2"), String.valueOf(i++)));
        DeliveryCustomsOffice.add(new Element("Наименование страны", "deliveryOperatorCountry.short",
                getPropertyNotNull("deliveryOperatorCountry.short"), String.valueOf(i++)));
        DeliveryCustomsOffice.add(new Element("Почтовый индекс", "deliveryOperatorPostalCode",
                getPropertyNotNull("deliveryOperatorPostalCode"), String.valueOf(i++)));
        DeliveryCustomsOffice.add(new Element("Наименование региона", "deliveryOperatorRegion",
                getPropertyNotNull("deliveryOperatorRegion"), String.valueOf(i++)));
        DeliveryCustomsOffice.add(new Element("Город/Населенный пункт", "deliveryOperatorCity",
                getPropertyNotNull("deliveryOperatorCity"), String.valueOf(i++)));
        DeliveryCustomsOffice.add(new Element("Улица", "deliveryOperatorStreetHouse",
                getPropertyNotNull("deliveryOperatorStreetHouse"), String.valueOf(i++)));
        DeliveryCustomsOffice.add(new Element("Номер дома", "deliveryOperatorHouse",
                getPropertyNotNull("deliveryOperatorHouse"), String.valueOf(i++)));

        DeliveryCustomsOffice.add(new Element("Номер помещения", "deliveryOperatorRoom",
                getPropertyNotNull("deliveryOperatorRoom"), String.valueOf(i++)));
        docType.add(DeliveryCustomsOffice);

        // The group key starts with a lower-case d (dispatchCountry), while its three fields use
        // DispatchCountry with a capital D. Because keys are case-sensitive, these are separate
        // tdReport entries. The group takes 258 and its fields 259 to 261.
        final Element DispatchCountry = new Element("Страна отправления", "dispatchCountry",
                getPropertyNotNull("dispatchCountry"), String.valueOf(i++));
        DispatchCountry.add(new Element("Буквенный код страны", "DispatchCountry.alpha2",
                getPropertyNotNull("DispatchCountry.alpha2"), String.valueOf(i++)));
        DispatchCountry.add(new Element("Краткое наименование страны", "DispatchCountry.short",
                getPropertyNotNull("DispatchCountry.short"), String.valueOf(i++)));
        DispatchCountry.add(new Element("Цифровой код страны", "DispatchCountry.code",
                getPropertyNotNull("DispatchCountry.code"), String.valueOf(i++)));
        docType.add(DispatchCountry);

        // Follows the same capitalisation pattern as the dispatch country group:
        // destinationCountry for the group and DestinationCountry for its fields. The group takes
        // 262 and its fields 263 to 265.
        final Element DestinationCountry = new Element("Страна назначения", "destinationCountry",
                getPropertyNotNull("destinationCountry"), String.valueOf(i++));
        DestinationCountry.add(new Element("Буквенный код страны", "DestinationCountry.alpha2",
                getPropertyNotNull("DestinationCountry.alpha2"), String.valueOf(i++)));
        DestinationCountry.add(new Element("Краткое наименование страны", "DestinationCountry.short",
                getPropertyNotNull("DestinationCountry.short"), String.valueOf(i++)));
        DestinationCountry.add(new Element("Цифровой код страны", "DestinationCountry.code",
                getPropertyNotNull("DestinationCountry.code"), String.valueOf(i++)));
        docType.add(DestinationCountry);

        // The currency group takes number 266, and its fields take 267 to 269. The totalCost field
        // carries no currency prefix.
        final Element Currency = new Element("Валюта и общая фактурная стоимость товаров (№22)", "currency",
                getPropertyNotNull("currency"), String.valueOf(i++));
        Currency.add(new Element("Буквенный код валюты", "currency.alpha3",
                getPropertyNotNull("currency.alpha3"), String.valueOf(i++)));
        Currency.add(new Element("Цифровой код валюты", "currency.code",
                getPropertyNotNull("currency.code"), String.valueOf(i++)));
        Currency.add(new Element("Общая фактурная стоимость товаров", "totalCost",
                getPropertyNotNull("totalCost"), String.valueOf(i++)));
        docType.add(Currency);

        // The currency rate group takes 270, and its two fields take 271 and 272. The key
        // currencyRate used here is a different property from currencyRate.currency, which the
        // calculation details group uses near the end.
        final Element CurrencyRate = new Element("Курсы валют (№23)", "currencyRate",
                getPropertyNotNull("currencyRate"), String.valueOf(i++));
        CurrencyRate.add(new Element("Количество валюты", "currencyRatio",
                getPropertyNotNull("currencyRatio"), String.valueOf(i++)));
        CurrencyRate.add(new Element("Курс валюты", "currencyExchange.currency",
                getPropertyNotNull("currencyExchange.currency"), String.valueOf(i++)));
        docType.add(CurrencyRate);

        // The group key customsCost and its only field key customCost differ by one letter and are
        // looked up separately. The group takes 273 and the field 274.
        final Element CustomsCost = new Element("Общая таможенная стоимость", "customsCost",
                getPropertyNotNull("customsCost"), String.valueOf(i++));
        CustomsCost.add(new Element("Общая таможенная стоимость (№12)", "customCost",
                getPropertyNotNull("customCost"), String.valueOf(i++)));
        docType.add(CustomsCost);

        // Takes number 275, and its two country fields take 276 and 277.
        final Element countryTS = new Element("Страна регистрации ТС (18)", "DATransportNationality",
                getPropertyNotNull("DATransportNationality"), String.valueOf(i++));
        countryTS.add(new Element("Код страны регистрации ТС", "DATransportNationality.code",
                getPropertyNotNull("DATransportNationality.code"), String.valueOf(i++)));
        countryTS.add(new Element("Буквенный код страны", "DATransportNationality.alpha2",
                getPropertyNotNull("DATransportNationality.alpha2"), String.valueOf(i++)));
        docType.add(countryTS);

        // The transport identification group takes number 278, and its seven fields take 279 to
        // 285. The same seven field keys, starting with transportRecord.transportIdentifier,
        // appear again under the border and transshipment groups. One tdReport entry per key
        // therefore sets the matching field in all three groups at once, even though each node
        // gets its own number.
        final Element TSIdentificationDepartDest = new Element("Идентификация ТС при отправлении/прибытии (18)", "TDDATransportMeans",
                getPropertyNotNull("TDDATransportMeans"), String.valueOf(i++));
        TSIdentificationDepartDest.add(new Element("Номер транспортного средства(вагона)",
                "transportRecord.transportIdentifier",
                getPropertyNotNull("transportRecord.transportIdentifier"), String.valueOf(i++)));
        TSIdentificationDepartDest.add(new Element("Номер шасси (VIN)", "transportRecord.vin",
                getPropertyNotNull("transportRecord.vin"), String.valueOf(i++)));
        TSIdentificationDepartDest.add(new Element("Код страны регистрации ТС",
                "transportMeansNationality.code",
                getPropertyNotNull("transportMeansNationality.code"), String.valueOf(i++)));
        TSIdentificationDepartDest.add(new Element("Буквенный код страны регистрации",
                "transportMeansNationality.alpha2",
                getPropertyNotNull("transportMeansNationality.alpha2"), String.valueOf(i++)));

        TSIdentificationDepartDest.add(new Element("Код вида транспортного средства",
                "TypeTransportCode.code",
                getPropertyNotNull("TypeTransportCode.code"), String.valueOf(i++)));
        TSIdentificationDepartDest.add(new Element("Код марки транспортного средства", "MarkiTSCode.code",
                getPropertyNotNull("MarkiTSCode.code"), String.valueOf(i++)));
        TSIdentificationDepartDest.add(new Element("Номер свидетельства о регистрации",
                "transportRecord.transportNumReg",
                getPropertyNotNull("transportRecord.transportNumReg"), String.valueOf(i++)));
        docType.add(TSIdentificationDepartDest);

        // Takes number 286 and has one field, 287.
        final Element borderTransport = new Element("Вид транспорта на границе (25)", "BorderTransport",
                getPropertyNotNull("BorderTransport"), String.valueOf(i++));
        borderTransport.add(new Element("Код вида транспорта", "BorderTransport.code",
                getPropertyNotNull("BorderTransport.code"), String.valueOf(i++)));
        docType.add(borderTransport);

        // A second vehicle-country group, keyed BorderTransportNationality and kept apart from
        // DATransportNationality above. It takes 288, and its fields take 289 and 290.
        final Element adrCountry = new Element("Страна регистрации ТС (21)", "BorderTransportNationality",
                getPropertyNotNull("BorderTransportNationality"), String.valueOf(i++));
        adrCountry.add(new Element("Код страны регистрации ТС", "BorderTransportNationality.code",
                getPropertyNotNull("BorderTransportNationality.code"), String.valueOf(i++)));
        adrCountry.add(new Element("Буквенный код страны", "BorderTransportNationality.alpha2",
                getPropertyNotNull("BorderTransportNationality.alpha2"), String.valueOf(i++)));
        docType.add(adrCountry);

        // The border identification group takes number 291, and its fields take 292 to 298. It
        // reuses the seven transport keys of the group at number 278, so their flags always match
        // that group's.
        final Element IdentificationBorder = new Element("Идентификация ТС на границе (21)", "TDBorderTransportMeans",
                getPropertyNotNull("TDBorderTransportMeans"), String.valueOf(i++));
        IdentificationBorder.add(new Element("Номер транспортного средства(вагона)",
                "transportRecord.transportIdentifier",
                getPropertyNotNull("transportRecord.transportIdentifier"), String.valueOf(i++)));
        IdentificationBorder.add(new Element("Номер шасси (VIN)", "transportRecord.vin",
                getPropertyNotNull("transportRecord.vin"), String.valueOf(i++)));
        IdentificationBorder.add(new Element("Код страны регистрации ТС",
                "transportMeansNationality.code",
                getPropertyNotNull("transportMeansNationality.code"), String.valueOf(i++)));
        IdentificationBorder.add(new Element("Буквенный код страны регистрации",
                "transportMeansNationality.alpha2",
                getPropertyNotNull("transportMeansNationality.alpha2"), String.valueOf(i++)));

        IdentificationBorder.add(new Element("Код вида транспортного средства",
                "TypeTransportCode.code",
                getPropertyNotNull("TypeTransportCode.code"), String.valueOf(i++)));
        IdentificationBorder.add(new Element("Код марки транспортного средства", "MarkiTSCode.code",
                getPropertyNotNull("MarkiTSCode.code"), String.valueOf(i++)));
        IdentificationBorder.add(new Element("Номер свидетельства о регистрации",
                "transportRecord.transportNumReg",
                getPropertyNotNull("transportRecord.transportNumReg"), String.valueOf(i++)));
        docType.add(IdentificationBorder);

        // The guarantee group takes number 299, and its seven fields take 300 to 306. DocNumber
        // and DocDate here start with a capital D, so they do not share a property with the
        // lower-case docDate in the calculation details group.
        final Element cautionTD = new Element("Гарантия (№52)", "TDGuarantee",
                getPropertyNotNull("TDGuarantee"), String.valueOf(i++));

        cautionTD.add(new Element("Код меры", "measure.code",
                getPropertyNotNull("measure.code"), String.valueOf(i++)));

        cautionTD.add(new Element("Номер документа", "DocNumber",
                getPropertyNotNull("DocNumber"), String.valueOf(i++)));

        cautionTD.add(new Element("Дата документа", "DocDate",
                getPropertyNotNull("DocDate"), String.valueOf(i++)));

        cautionTD.add(new Element("Сумма гарантии (BYN)", "guaranteeAmount",
                getPropertyNotNull("guaranteeAmount"), String.valueOf(i++)));

        cautionTD.add(new Element("УНП", "guaranteeUNP",
                getPropertyNotNull("guaranteeUNP"), String.valueOf(i++)));

        cautionTD.add(new Element("Код МФО банка", "bank.code",
                getPropertyNotNull("bank.code"), String.valueOf(i++)));

        cautionTD.add(new Element("Лицо, осуществляющее там. сопровождение", "escortPerson",
                getPropertyNotNull("escortPerson"), String.valueOf(i++)));

        docType.add(cautionTD);

        // A group of rates and counts that takes number 307, with eight fields numbered 308 to
        // 315. Its keys carry no deck2 prefix.
        final Element Deck2 = new Element("Курсы валют и другая информация ТД", "deck2",
                getPropertyNotNull("deck2"), String.valueOf(i++));

        Deck2.add(new Element("Курс доллара США", "currencyExchangeUSD.currency",
                getPropertyNotNull("currencyExchangeUSD.currency"), String.valueOf(i++)));
        Deck2.add(new Element("Курс ЕВРО", "currencyExchangeEUR.currency",
                getPropertyNotNull("currencyExchangeEUR.currency"), String.valueOf(i++)));

        Deck2.add(new Element("Спецификация (№4)", "specificationCount",
                getPropertyNotNull("specificationCount"), String.valueOf(i++)));
        Deck2.add(new Element("Общее количество листов представленных спецификаций", "specListCount",
                getPropertyNotNull("specListCount"), String.valueOf(i++)));
        Deck2.add(new Element("Количество мест (№6)", "placeCount",
                getPropertyNotNull("placeCount"), String.valueOf(i++)));
        Deck2.add(new Element("Признак контейнера (№19)", "ContainerIndicator",
                getPropertyNotNull("ContainerIndicator"), String.valueOf(i++)));
        Deck2.add(new Element("Всего товаров (№5)", "wareAmount",
                getPropertyNotNull("wareAmount"), String.valueOf(i++)));
        Deck2.add(new Element("Количество листов ТД (№3)", "totalSheetCount",
                getPropertyNotNull("totalSheetCount"), String.valueOf(i++)));

        docType.add(Deck2);

        // The goods group takes number 316 and has a single field, wareNum, at 317.
        final Element TovarnChast = new Element("Товарная часть", "ware",
                getPropertyNotNull("ware"), String.valueOf(i++));

        TovarnChast.add(new Element("Порядковый номер декларируемого товара", "wareNum",
                getPropertyNotNull("wareNum"), String.valueOf(i++)));

        docType.add(TovarnChast);

        // The goods details group takes number 318 and is the largest group, with twenty-five
        // fields numbered 319 to 343. The keys unit.short and unit.code here are separate
        // properties from the bare key unit used in the payment calculation group.
        final Element wareL3 = new Element("Сведения о товаре", "wareL3", getPropertyNotNull("wareL3"), String.valueOf(i++));
        wareL3.add(new Element("Код товара по ТН ВЭД ЕАЭС", "ware.nomenclature.code",
                getPropertyNotNull("ware.nomenclature.code"), String.valueOf(i++)));
        wareL3.add(new Element("Код вида лицензируемого товара", "licenseKindCode",
                getPropertyNotNull("licenseKindCode"), String.valueOf(i++)));
        wareL3.add(new Element("Признак продукции военного образца", "isMilitaryProducts",
                getPropertyNotNull("isMilitaryProducts"), String.valueOf(i++)));
        wareL3.add(new Element("Признак прослеживаемости (\"П\")", "goodsTraceabilityCode",
                getPropertyNotNull("goodsTraceabilityCode"), String.valueOf(i++)));
        wareL3.add(new Element("Количество мест", "pakageQuantity",
                getPropertyNotNull("pakageQuantity"), String.valueOf(i++)));
        wareL3.add(new Element("Код вида упаковки/груза", "pakageCode.code",
                getPropertyNotNull("pakageCode.code"), String.valueOf(i++)));
        wareL3.add(new Element("Дополнительная единица измерения (№41)", "unitAmount",
                getPropertyNotNull("unitAmount"), String.valueOf(i++)));
        wareL3.add(new Element("Наименование дополнительной единицы измерения", "unitAdd.short",
                getPropertyNotNull("unitAdd.short"), String.valueOf(i++)));
        wareL3.add(new Element("Код дополнительной единицы измерения (№ 41а)", "unitAdd.code",
                getPropertyNotNull("unitAdd.code"), String.valueOf(i++)));
        wareL3.add(new Element("Количество товара в специфических единицах измерения", "quantity",
                getPropertyNotNull("quantity"), String.valueOf(i++)));
        wareL3.add(new Element("Краткое наименование специфической единицы измерения", "unit.short",
                getPropertyNotNull("unit.short"), String.valueOf(i++)));
        wareL3.add(new Element("Код специфической единицы измерения", "unit.code",
                getPropertyNotNull("unit.code"), String.valueOf(i++)));
        wareL3.add(new Element("Количество подакцизного товара", "exciseQuantity",
                getPropertyNotNull("exciseQuantity"), String.valueOf(i++)));
        wareL3.add(new Element("Краткое наименование единицы изерения подакцизного товара", "unitExcise.short",
                getPropertyNotNull("unitExcise.short"), String.valueOf(i++)));
        wareL3.add(new Element("Код единицы измерения", "unitExcise.code",
                getPropertyNotNull("unitExcise.code"), String.valueOf(i++)));
        wareL3.add(new Element("Количество подконтрольного товара", "dueQuantity",
                getPropertyNotNull("dueQuantity"), String.valueOf(i++)));
        wareL3.add(new Element("Краткое наименование единицы изерения подконтрольного товара", "unitDue.short",
                getPropertyNotNull("unitDue.short"), String.valueOf(i++)));
        wareL3.add(new Element("Код единицы измерения подконтрольного товара", "unitDue.code",
                getPropertyNotNull("unitDue.code"), String.valueOf(i++)));
        wareL3.add(new Element("Вес брутто (№35)", "grossWeight",
                getPropertyNotNull("grossWeight"), String.valueOf(i++)));
        wareL3.add(new Element("Цена/стоимость товара (№42)", "invoiceCost",
                getPropertyNotNull("invoiceCost"), String.valueOf(i++)));

        wareL3.add(new Element("Код кода валюты стоимости", "currencyCode.code",
                getPropertyNotNull("currencyCode.code"), String.valueOf(i++)));

        wareL3.add(new Element("Буквенный код кода валюты стоимости", "currencyCode.alpha3",
                getPropertyNotNull("currencyCode.alpha3"), String.valueOf(i++)));

        wareL3.add(new Element("Таможенная стоимость (№45)", "ware.customCost",
                getPropertyNotNull("ware.customCost"), String.valueOf(i++)));
        wareL3.add(new Element("Сумма в валюте счета", "contractSum",
                getPropertyNotNull("contractSum"), String.valueOf(i++)));
        wareL3.add(new Element("Код валюты счета", "contractCurrency.alpha3",
                getPropertyNotNull("contractCurrency.alpha3"), String.valueOf(i++)));

        docType.add(wareL3);

        // The goods name group takes 344, and its only field takes 345. The field uses the key
        // description, so a single entry sets it.
        final Element wareName = new Element("Наименование товара", "TDWareDescriptionNew",
                getPropertyNotNull("TDWareDescriptionNew"), String.valueOf(i++));
        wareName.add(new Element("Наименование товара", "description",
                getPropertyNotNull("description"), String.valueOf(i++)));
        docType.add(wareName);

        // The presented documents group takes number 346, and its seven fields take 347 to 353.
        final Element Document = new Element("Дополнительная информация/Представленные документы (№44)",
                "TDPresentedDocument",
                getPropertyNotNull("TDPresentedDocument"), String.valueOf(i++));

        Document.add(new Element("Код вида представляемого документа",
                "PrDocumentModeCode.code",
                getPropertyNotNull("PrDocumentModeCode.code"), String.valueOf(i++)));
        Document.add(new Element("Номер документа", "prDocumentNumber",
                getPropertyNotNull("prDocumentNumber"), String.valueOf(i++)));
        Document.add(new Element("Дата документа", "prDocumentDate",
                getPropertyNotNull("prDocumentDate"), String.valueOf(i++)));
        Document.add(new Element("Порядковый номер идентичного товара из ДТ", "prGoodsItemOrdinal",
                getPropertyNotNull("prGoodsItemOrdinal"), String.valueOf(i++)));
        Document.add(new Element("Код таможенного органа, зарегестрировавшего документ",
                "customsPTO1.code",
                getPropertyNotNull("customsPTO1.code"), String.valueOf(i++)));
        Document.add(new Element("Номер листа в книжке МДП", "tirPageNumber",
                getPropertyNotNull("tirPageNumber"), String.valueOf(i++)));
        Document.add(new Element("ИН держателя книжки МДП", "tirHolderID",
                getPropertyNotNull("tirHolderID"), String.valueOf(i++)));
        docType.add(Document);

        // The preceding document group takes number 354, and its five fields take 355 to 359.
        final Element presDoc = new Element("Общая декларация/Предшествующий документ (№40)",
                "TDPrecedingDocument",
                getPropertyNotNull("TDPrecedingDocument"), String.valueOf(i++));

        presDoc.add(new Element("Код вида документа", "kind.code",
                getPropertyNotNull("kind.code"), String.valueOf(i++)));
        presDoc.add(new Element("Код таможенного органа предшествующего документа",
                "precedingDocumentCustomsCode.code",
                getPropertyNotNull("precedingDocumentCustomsCode.code"), String.valueOf(i++)));
        presDoc.add(new Element("Дата предшествующего документа", "precedingDocumentDate",
                getPropertyNotNull("precedingDocumentDate"), String.valueOf(i++)));
        presDoc.add(new Element("Регистрационный номер документа/номер документа при транзите",
                "precedingDocumentNumber",
                getPropertyNotNull("precedingDocumentNumber"), String.valueOf(i++)));
        presDoc.add(new Element("Номер товара в предшествующем документме",
                "precedingDocumentWareNumber", getPropertyNotNull("precedingDocumentWareNumber"),
                String.valueOf(i++)));

        docType.add(presDoc);

        // The container group takes 360, and its field takes 361. The field key
        // containerIdentificaror is reused as written by the reload container group, so one
        // property sets both fields.
        final Element Contenir = new Element("Контейнеры", "TDContainerNumber",
                getPropertyNotNull("TDContainerNumber"), String.valueOf(i++));
        Contenir.add(new Element("Номер (идентификатор) контейнера", "containerIdentificaror",
                getPropertyNotNull("containerIdentificaror"), String.valueOf(i++)));
        docType.add(Contenir);

        // The group variable names here and further on are Cyrillic identifiers, which Java
        // accepts, and they are used as they stand. The payment calculation group takes number
        // 362, and its ten fields take 363 to 372.
        final Element Счисление = new Element("Исчисление платежей (№47)", "TDCustomPaymentsCalculation",
                getPropertyNotNull("TDCustomPaymentsCalculation"), String.valueOf(i++));
        Счисление.add(new Element("Группа платежа", "groupPayment",
                getPropertyNotNull("groupPayment"), String.valueOf(i++)));
        Счисление.add(new Element("Тип вычисления", "specificType",
                getPropertyNotNull("specificType"), String.valueOf(i++)));
        Счисление.add(new Element("Код валюты", "TDCustomPaymentsCalculation.currency.code",
                getPropertyNotNull("TDCustomPaymentsCalculation.currency.code"), String.valueOf(i++)));
        // The key mode.code is also used by the last field of the calculation details group, so
        // one tdReport entry sets the flag on both.
        Счисление.add(new Element("Вид платежа", "mode.code",
                getPropertyNotNull("mode.code"), String.valueOf(i++)));
        Счисление.add(new Element("Основа начисления", "basis",
                getPropertyNotNull("basis"), String.valueOf(i++)));
        Счисление.add(new Element("Ставка", "rate2",
                getPropertyNotNull("rate2"), String.valueOf(i++)));
        Счисление.add(new Element("Измерение ставки", "unit",
                getPropertyNotNull("unit"), String.valueOf(i++)));
        Счисление.add(new Element("Сумма", "paymentSum",
                getPropertyNotNull("paymentSum"), String.valueOf(i++)));
        Счисление.add(new Element("Цифровой код валюты суммы платежа", "PaymentCurrencyCode.code",
                getPropertyNotNull("PaymentCurrencyCode.code"), String.valueOf(i++)));
        Счисление.add(new Element("Особенность", "featureCode.code",
                getPropertyNotNull("featureCode.code"), String.valueOf(i++)));
        docType.add(Счисление);

        // The reload group takes number 373, and its six fields take 374 to 379.
        final Element Перегрузки = new Element("Перегрузки (55)", "TDReloadTransport",
                getPropertyNotNull("TDReloadTransport"), String.valueOf(i++));
        Перегрузки.add(new Element("Код старны перегрузки товара", "ReloadTransportNationality.code",
                getPropertyNotNull("ReloadTransportNationality.code"), String.valueOf(i++)));
        Перегрузки.add(new Element("Буквенный код страны", "ReloadTransportNationality.alpha2",
                getPropertyNotNull("ReloadTransportNationality.alpha2"), String.valueOf(i++)));
        Перегрузки.add(new Element("Наименование страны", "ReloadTransportNationality.short",
                getPropertyNotNull("ReloadTransportNationality.short"), String.valueOf(i++)));
        Перегрузки.add(new Element("Код таможенного пункта перегрузки", "reloadCustomsOffice.code",
                getPropertyNotNull("reloadCustomsOffice.code"), String.valueOf(i++)));
        Перегрузки.add(new Element("Наименование таможенного пункта перегрузки", "reloadCustomsOffice.name",
                getPropertyNotNull("reloadCustomsOffice.name"), String.valueOf(i++)));
        Перегрузки.add(new Element("Наименование пункта перегрузки", "reloadPlace",
                getPropertyNotNull("reloadPlace"), String.valueOf(i++)));
        docType.add(Перегрузки);

        // The reload container group takes number 380. Its one field, 381, shares
        // containerIdentificaror with the field of the container group at 360.
        final Element InformationAboutTheReloads = new Element("Информация о контейнерах при перегрузках",
                "TDReloadContainerNumber",
                getPropertyNotNull("TDReloadContainerNumber"), String.valueOf(i++));
        InformationAboutTheReloads.add(new Element("Номер (идентификатор) контейнера",
                "containerIdentificaror",
                getPropertyNotNull("containerIdentificaror"), String.valueOf(i++)));
        docType.add(InformationAboutTheReloads);

        // The transshipment identification group takes number 382, and its fields take 383 to 389.
        // It is the third group built from the same seven transport keys, so all three groups
        // report identical flags for those fields.
        final Element IdentificationOfTCUponTransshipment = new Element("Идентификация ТС при перегрузке",
                "TDReloadTransportMeans",
                getPropertyNotNull("TDReloadTransportMeans"), String.valueOf(i++));
        IdentificationOfTCUponTransshipment.add(new Element("Номер транспортного средства(вагона)",
                "transportRecord.transportIdentifier",
                getPropertyNotNull("transportRecord.transportIdentifier"), String.valueOf(i++)));
        IdentificationOfTCUponTransshipment.add(new Element("Номер шасси (VIN)", "transportRecord.vin",
                getPropertyNotNull("transportRecord.vin"), String.valueOf(i++)));
        IdentificationOfTCUponTransshipment.add(new Element("Код страны регистрации ТС",
                "transportMeansNationality.code",
                getPropertyNotNull("transportMeansNationality.code"), String.valueOf(i++)));
        IdentificationOfTCUponTransshipment.add(new Element("Буквенный код страны",
                "transportMeansNationality.alpha2",
                getPropertyNotNull("transportMeansNationality.alpha2"), String.valueOf(i++)));
        IdentificationOfTCUponTransshipment.add(new Element("Код вида транспортного средства",
                "TypeTransportCode.code",
                getPropertyNotNull("TypeTransportCode.code"), String.valueOf(i++)));
        IdentificationOfTCUponTransshipment.add(new Element("Код марки транспортного средства",
                "MarkiTSCode.code",
                getPropertyNotNull("MarkiTSCode.code"), String.valueOf(i++)));
        IdentificationOfTCUponTransshipment.add(new Element("Номер свидетельства о регистрации",
                "transportRecord.transportNumReg",
                getPropertyNotNull("transportRecord.transportNumReg"), String.valueOf(i++)));
        docType.add(IdentificationOfTCUponTransshipment);

        // The final group, calculation details, takes number 390, and its seven fields take 391 to
        // 397. That makes 397 the last counter value, so 398 numbered nodes hang under the root.
        final Element Подробности_подсчета = new Element("Подробности подсчета (В)",
                "calculationDetails",
                getPropertyNotNull("calculationDetails"), String.valueOf(i++));

        Подробности_подсчета.add(new Element("Код таможенного платежа", "payment.code",
                getPropertyNotNull("payment.code"), String.valueOf(i++)));
        Подробности_подсчета.add(new Element("Сумма таможенного платежа", "sum",
                getPropertyNotNull("sum"), String.valueOf(i++)));
        // The key here is qualified with the calculationDetails prefix, which keeps it apart from
        // TDCustomPaymentsCalculation.currency.code in the payment calculation group. Each is
        // therefore a separate tdReport entry.
        Подробности_подсчета.add(new Element("Код валюты платежа", "calculationDetails.currency.code",
                getPropertyNotNull("calculationDetails.currency.code"), String.valueOf(i++)));
        Подробности_подсчета.add(new Element("Курсы валюты платежа", "currencyRate.currency",
                getPropertyNotNull("currencyRate.currency"), String.valueOf(i++)));
        Подробности_подсчета.add(new Element("Номер документа об уплате", "numberDoc",
                getPropertyNotNull("numberDoc"), String.valueOf(i++)));
        Подробности_подсчета.add(new Element("Дата уплаты", "docDate",
                getPropertyNotNull("docDate"), String.valueOf(i++)));
        // This field shares mode.code with the payment calculation group, unlike the currency key
        // above, which carries its own prefix.
        Подробности_подсчета.add(new Element("Код способа уплаты", "mode.code",
                getPropertyNotNull("mode.code"), String.valueOf(i++)));
        docType.add(Подробности_подсчета);

        // Returns the root holding 47 top-level groups in the order they were added. process
        // stores this root in the session under the key elements.
        return docType;
    }


}
