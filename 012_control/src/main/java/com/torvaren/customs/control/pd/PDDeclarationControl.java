/*
 * Validates a passenger customs declaration instance and returns the accumulated control errors
 * and warnings. validate hands off to validateDeclarationPart. If the nameResolver map contains
 * the "pdApplication" key, only the application checks run. Otherwise the header fields are
 * checked one by one. Then the application checks run inside a section, and each repeating
 * collection (consignments, transport, money, instruments, route points, money owners) is walked
 * with a numbered section. Each item goes to its own control class, and that control's errors are
 * appended to this control's errors() list in call order.
 */
package com.torvaren.customs.control.pd;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.configurator.Instance;
import org.configurator.Type;

public class PDDeclarationControl extends AbstractControl {
    
    /**
     * The result is the same errors() list that every helper below appends to, so it holds the
     * messages from the header checks and from all nested controls.
     */
    public List<ControlError> validate(Map<String, Object> nameResolver, Type instanceType, Instance instance) {
        this.validateDeclarationPart(instance, nameResolver, instanceType);
        return this.errors();
    }
    
    private void validateDeclarationPart(Instance declaration, Map<String, Object> nameResolver, Type instanceType) {
        if (nameResolver.containsKey("pdApplication")) {
            this.validateApp(declaration, nameResolver, instanceType);
        } else {
            // The slash check runs only when outNumber is non-empty. For example, "12/34"
            // registers an error and "1234" passes.
            if (!Util.isEmptyOrNull(declaration, "outNumber") && Util.get(declaration, "outNumber").toString().contains("/")) {
                this.registerError("Символ \"/\" не допустим в графе Исходящий номер регистрации документа", "outNumber", "");
            }
            
            // The empty strings are passed as the section label and prefix. These fields are
            // required regardless of role or purpose.
            this.validateRequiredFields(declaration, "", "", "declarationDate", "movingMethodCode");
            
            // Purpose code "5" in either of the two purpose fields forces movingMethodCode to be
            // "1". Any other value, including null, registers the error.
            if ("5".equals(Util.get(declaration, "transferPurposeCode")) ||
                    "5".equals(Util.get(declaration, "transportTransferPurposeCode"))) {
                
                if (!"1".equals(Util.get(declaration, "movingMethodCode"))) {
                    this.registerError("Поле \"Цель перемещения товара\" должно содержать значение \"Сопровождаемый багаж\".", "movingMethodCode", "");
                }
            }
            
            if ("2".equals(Util.get(declaration, "roleCode"))) {
                if (!"ЭД".equals(Util.get(declaration, "ElectronicDocumentSign"))) {
                    this.registerError("Поле \"Признак электронного документа\" должно содержать значение \"ЭД\".", "ElectronicDocumentSign", "");
                }
                
                this.validateRequiredFields(declaration, "Таможенный представитель", "", "fillerDTCercificateCountry.code",
                        "fillerDTCertificateNumber.licenseNumber", "fillerDTContractNumber", "fillerDTContractDate");
            }
            
            // Falls back to the current date when no declaration date is given
            Date now = (Date) Util.get(declaration, "declarationDate");
            if (now == null) {
                now = new Date();
            }
            
            // The classifier check is skipped when no country code is entered, so an absent code
            // is not reported here.
            if (Util.get(declaration, "fillerIdentityCardCountry.code") != null) {
                this.validateClassifierCodeField(nameResolver, instanceType, now, declaration, "", "", "fillerIdentityCardCountry");
            }
            
            this.validateRequiredFields(declaration, "Графа 1", "", "declarantIdCard.name", "declarantIdCard.surname",
                    "declarantIdentityCardCountry.alpha2", "declarantIdentityCard.code", "declarantIdCard.number");
            // The request is taken from the nameResolver map under "REQUEST" and cast directly, so
            // that entry must be an HttpServletRequest or null.
            HttpServletRequest request = (HttpServletRequest) nameResolver.get("REQUEST");
            // This is a warning, not an error. It fires only when the service check for the
            // request succeeds and the declarant's identity-card code equals "BY08017".
            if (Util.isServiceAvailableByUNP(request, "-101561144-") &&
                    "BY08017".equals(Util.get(declaration, "declarantIdentityCard.code"))) {
                this.registerWarning("Обратите внимание! Ввоз физ.лицами с освобождением от уплаты ТП(Н) транспортных средств с электрическими двигателями (8703800002) НЕ предусмотрен для граждан Российской Федерации (РСЭК № 170 от 20.12.2017).",
                        "declarantIdentityCard.code", "");
            }
            
            this.validateRequiredFields(declaration, "Лицо, действующее от имени и по поручению декларанта", "", "filler.name", "filler.surname", "filler.dateOfGrant");
            
            // Role "3" additionally requires the filler's authorising document code, number and
            // date.
            if ("3".equals(Util.get(declaration, "roleCode"))) {
                this.validateRequiredFields(declaration, "Лицо, действующее от имени и по поручению декларанта", "", "fillerDocument.code", "filler.prDocNumber",
                        "filler.prDocDate");
            }
            
            // This classifier check depends only on whether a document code is present, not on the
            // role, so it also runs for roles other than "3".
            if (Util.get(declaration, "fillerDocument.code") != null) {
                this.validateClassifierCodeField(nameResolver, instanceType, now, declaration, "", "", "fillerDocument");
            }
            
            this.validateRequiredFields(declaration, "Графа 1. Адрес регистрации", "", "declarantIdCardRegCountry.alpha2", "declarantIdCard.city");
            // The application checks always run in this branch, but PDApplicationControl itself
            // checks nothing unless goodsCategoryCode1 is true.
            this.validateApplication(declaration, nameResolver, instanceType);
            // The null test guards the Boolean cast. A null or false flag skips the birth-date
            // requirement, and a non-Boolean value would throw ClassCastException.
            if (Util.get(declaration, "goodsCategoryCode1") != null && (Boolean)Util.get(declaration, "goodsCategoryCode1")) {
                this.validateRequiredField(declaration , "Графа1", "", "declarantBirthDate");
            }
            
            // Moving method "1" requires both the destination and departure countries.
            if ("1".equals(Util.get(declaration, "movingMethodCode"))) {
                this.validateRequiredFields(declaration, "", "", "destinationCountry.alpha2", "departureCountry.alpha2");
            }
            
            // The consignment and transport collections are validated whatever the goods category.
            this.validateWareConsigment(declaration, nameResolver, instanceType);
            this.validateTransport(declaration, nameResolver, instanceType);
            if (Util.get(declaration, "goodsCategoryCode1") != null && (Boolean)Util.get(declaration, "goodsCategoryCode1")) {
                this.validateMoney(declaration, nameResolver, instanceType);
                this.validateNegotiableInstrument(declaration, nameResolver, instanceType);
                this.validateRoutePoint(declaration, nameResolver, instanceType);
            }
            
            this.validateMoneyOwner(declaration, nameResolver, instanceType);
            // The identity-card checks run last, once for the declarant prefix and once for the
            // filler prefix.
            this.validateIdentityCard(declaration, "declarantIdentityCard");
            this.validateIdentityCard(declaration, "fillerIdentityCard");
        }
    }
    
    private void validateApplication(Instance declaration, Map<String, Object> nameResolver, Type instanceType) {
        this.beginSection("pdApplication", "Приложение");
        this.validateApp(declaration, nameResolver, instanceType);
        this.endSection("pdApplication");
    }
    
    /**
     * Declared as an inner class so it can reach the outer isNullOrFalse through
     * PDDeclarationControl.this. validateApp creates a new instance for each run and merges its
     * errors into the outer list.
     */
    private class PDApplicationControl extends AbstractControl {
        
        public List<ControlError> validate(Map<String, Object> nameResolver, Type instanceType, Instance instance) {
            // Every rule in the application applies only when goodsCategoryCode1 is true. A null
            // or false flag returns the empty result straight away.
            if (Util.get(instance, "goodsCategoryCode1") != null && (Boolean)Util.get(instance, "goodsCategoryCode1")) {
                this.validateRequiredFieldsForApplication(instance, "Графа1", "", "visaDocNumber", "visaDocDate");
                // At least one of the two collections must have entries. With zero money details
                // and zero instruments, a single error is anchored at "moneyDetails.jump".
                if (Util.getCollectionSize(instance, "moneyDetails") == 0 && Util.getCollectionSize(instance, "negotiableInstrumentDetails") == 0) {
                    this.registerErrorForApplication("Графа2. Должен быть заполнен один из элементов \"Наличные денежные средства и дорожные чеки\" или \"Денежные инструменты\".", "moneyDetails.jump", "");
                }
                
                // An error is raised only when all nine source flags are null or false. For
                // example, if only moneySourceCode3 is true, no error is registered.
                if (PDDeclarationControl.this.isNullOrFalse(instance, "moneySourceCode1") && PDDeclarationControl.this.isNullOrFalse(instance, "moneySourceCode2") &&
                        PDDeclarationControl.this.isNullOrFalse(instance, "moneySourceCode3") && PDDeclarationControl.this.isNullOrFalse(instance, "moneySourceCode4") &&
                        PDDeclarationControl.this.isNullOrFalse(instance, "moneySourceCode5") && PDDeclarationControl.this.isNullOrFalse(instance, "moneySourceCode6") &&
                        PDDeclarationControl.this.isNullOrFalse(instance, "moneySourceCode7") && PDDeclarationControl.this.isNullOrFalse(instance, "moneySourceCode8") &&
                        PDDeclarationControl.this.isNullOrFalse(instance, "moneySourceCode9")) {
                    this.registerErrorForApplication("Графа4. Сведения об источниках происхождения денежных средств должны быть заполнены.", "moneySourceCode1", "");
                }
                
                // Flag 9 requires a free-text description, which the source flags alone do not
                // supply.
                if (Util.get(instance, "moneySourceCode9") != null && (Boolean)Util.get(instance, "moneySourceCode9")) {
                    this.validateRequiredFieldsForApplication(instance, "", "", "moneySourceDescription");
                }
                
                // Works like the source check above: all five usage flags null or false gives one
                // error, anchored at moneyUsageCode1.
                if (PDDeclarationControl.this.isNullOrFalse(instance, "moneyUsageCode1") && PDDeclarationControl.this.isNullOrFalse(instance, "moneyUsageCode2") &&
                        PDDeclarationControl.this.isNullOrFalse(instance, "moneyUsageCode3") && PDDeclarationControl.this.isNullOrFalse(instance, "moneyUsageCode4") &&
                        PDDeclarationControl.this.isNullOrFalse(instance, "moneyUsageCode5")) {
                    this.registerErrorForApplication("Графа 5. Сведения о целях использования денежных средств должны быть заполнены.", "moneyUsageCode1", "");
                }
                
                // Usage flag 5 requires a free-text description.
                if (Util.get(instance, "moneyUsageCode5") != null && (Boolean)Util.get(instance, "moneyUsageCode5")) {
                    this.validateRequiredFieldsForApplication(instance, "", "", "moneyUsageDescription");
                }
                
                // The code value is checked only when the required-field check returns true, so a
                // missing transport code produces just the required-field message.
                if (this.validateRequiredFieldForApplication(instance, "Графа 6", "", "transport.code")) {
                    String transportCode = (String)Util.get(instance, "transport.code");
                    // Accepted codes are "10", "20", "30", "40" and "99". For example, "50"
                    // registers the invalid-value error.
                    if (!"10".equals(transportCode) && !"20".equals(transportCode) && !"30".equals(transportCode) && !"40".equals(transportCode) &&
                            !"99".equals(transportCode)) {
                        this.registerErrorForApplication("Значение поля \"Код вида транспорта, на котором декларант прибыл/убывает на территорию таможенного союза " +
                                "/ с территории таможенного союза\" содержит недопустимое значение.", "transport.code", "");
                    }
                    
                    // Code "99" passes the whitelist but additionally requires
                    // transportationDescription.
                    if ("99".equals(transportCode)) {
                        this.validateRequiredFieldForApplication(instance, "", "", "transportationDescription");
                    }
                }
                
                // A route with zero or one point fails this check, and two or more points pass.
                if (Util.getCollectionSize(instance, "routePointDetails") < 2) {
                    this.registerErrorForApplication("Графа 6. Сведения о маршруте и способе перевозки наличных денежных средств и (или) денежных инструментов должны " +
                            "содержать не менее 2 записей.", "routePointDetails.jump", "");
                }
            }
            
            return this.errors();
        }
    }
    
    /**
     * Returns true for a missing attribute or a Boolean false. A present value must be a Boolean,
     * otherwise the cast throws ClassCastException.
     */
    private boolean isNullOrFalse(Instance instance, String attrName) {
        if (Util.get(instance, attrName) == null) {
            return true;
        }
        return !(Boolean) Util.get(instance, attrName);
    }
    
    private void validateApp(Instance instance, Map<String, Object> nameResolver, Type instanceType) {
        // A new PDApplicationControl is created on each call. This control's nameResolver() is
        // passed ahead of the caller's map, and the returned errors are appended to this control's
        // list.
        this.errors().addAll((new PDDeclarationControl.PDApplicationControl()).validate(this.nameResolver(), nameResolver, instanceType, instance));
    }
    
    private void validateWareConsigment(Instance declaration, Map<String, Object> nameResolver, Type instanceType) {
        // A null collection skips the section entirely. An empty collection opens and closes the
        // section with no items.
        Collection<Instance> collection = Util.getCollection(declaration, "wareConsignment");
        if (collection != null) {
            // Indices start at 1 and are set before each item is validated. For example, three
            // consignments are numbered 1, 2 and 3 in iteration order.
            Integer i = 1;
            this.beginSection("wareConsignment", "Товарная партия № ");
            Iterator iterator = collection.iterator();
            
            while(iterator.hasNext()) {
                Instance wareConsigment = (Instance)iterator.next();
                this.setIndexForSection("wareConsignment", i);
                i = i + 1;
                this.validateWareConsignmentPart(wareConsigment, nameResolver, instanceType);
            }
            
            this.endSection("wareConsignment");
        }
    }
    
    private void validateTransport(Instance declaration, Map<String, Object> nameResolver, Type instanceType) {
        // Same pattern as validateWareConsigment: a null collection is skipped, and the items are
        // numbered from 1 in iteration order.
        Collection<Instance> collection = Util.getCollection(declaration, "transportDetails");
        if (collection != null) {
            Integer i = 1;
            this.beginSection("transportDetails", "Транспортное средство № ");
            Iterator iterator = collection.iterator();
            
            while(iterator.hasNext()) {
                Instance transport = (Instance)iterator.next();
                this.setIndexForSection("transportDetails", i);
                i = i + 1;
                this.validateTransportDetailsPart(transport, nameResolver, instanceType);
            }
            
            this.endSection("transportDetails");
        }
    }
    
    private void validateMoney(Instance declaration, Map<String, Object> nameResolver, Type instanceType) {
        Collection<Instance> collection = Util.getCollection(declaration, "moneyDetails");
        if (collection != null) {
            Integer i = 1;
            this.beginSection("moneyDetails", "Приложение - Наличные денежные средства и дорожные чеки № ");
            Iterator iterator = collection.iterator();
            
            while(iterator.hasNext()) {
                Instance money = (Instance)iterator.next();
                this.setIndexForSection("moneyDetails", i);
                i = i + 1;
                this.validateMoneyDetails(money, nameResolver, instanceType);
            }
            
            this.endSection("moneyDetails");
        }
    }
    
    private void validateMoneyOwner(Instance declaration, Map<String, Object> nameResolver, Type instanceType) {
        // Called for every declaration in the non-application branch, whatever the goods category.
        Collection<Instance> collection = Util.getCollection(declaration, "moneyOwnerDetails");
        if (collection != null) {
            Integer i = 1;
            this.beginSection("moneyOwnerDetails", "Приложение - Владельцы денежных средств № ");
            Iterator iterator = collection.iterator();
            
            while(iterator.hasNext()) {
                Instance moneyOwner = (Instance)iterator.next();
                this.setIndexForSection("moneyOwnerDetails", i);
                i = i + 1;
                this.validateMoneyOwnerDetails(moneyOwner, nameResolver, instanceType);
            }
            
            this.endSection("moneyOwnerDetails");
        }
    }
    
    private void validateNegotiableInstrument(Instance declaration, Map<String, Object> nameResolver, Type instanceType) {
        // Reached only when goodsCategoryCode1 is true. The int counter numbers the instruments
        // from 1.
        Collection<Instance> collection = Util.getCollection(declaration, "negotiableInstrumentDetails");
        if (collection != null) {
            int i = 1;
            this.beginSection("negotiableInstrumentDetails", "Приложение - Денежные инструменты № ");
            Iterator iterator = collection.iterator();
            
            while(iterator.hasNext()) {
                Instance money = (Instance)iterator.next();
                this.setIndexForSection("negotiableInstrumentDetails", i);
                ++i;
                this.validateInstrumentDetails(money, nameResolver, instanceType);
            }
            
            this.endSection("negotiableInstrumentDetails");
        }
    }
    
    private void validateRoutePoint(Instance declaration, Map<String, Object> nameResolver, Type instanceType) {
        // The count of these points is checked separately in PDApplicationControl (at least 2).
        // Here each point is validated on its own.
        Collection<Instance> collection = Util.getCollection(declaration, "routePointDetails");
        if (collection != null) {
            int i = 1;
            this.beginSection("routePointDetails", "Приложение - Сведения о маршруте и способе перевозки наличных денежных средств и (или) денежных инструментов № ");
            Iterator iterator = collection.iterator();
            
            while(iterator.hasNext()) {
                Instance money = (Instance)iterator.next();
                this.setIndexForSection("routePointDetails", i);
                ++i;
                this.validateRoutePointDetails(money, nameResolver, instanceType);
            }
            
            this.endSection("routePointDetails");
        }
    }
    
    private void validateWareConsignmentPart(Instance wareConsigment, Map<String, Object> nameResolver, Type instanceType) {
        // Each item gets a new control whose errors are appended to this list. The same holds for
        // the five delegates below.
        this.errors().addAll((new PDWareConsignmentControl()).validate(this.nameResolver(), nameResolver, instanceType, wareConsigment));
    }
    
    private void validateTransportDetailsPart(Instance transport, Map<String, Object> nameResolver, Type instanceType) {
        this.errors().addAll((new PDTransportControl()).validate(this.nameResolver(), nameResolver, instanceType, transport));
    }
    
    private void validateMoneyDetails(Instance money, Map<String, Object> nameResolver, Type instanceType) {
        this.errors().addAll((new PDMoneyDetailsControl()).validate(this.nameResolver(), nameResolver, instanceType, money));
    }
    
    private void validateMoneyOwnerDetails(Instance moneyOwner, Map<String, Object> nameResolver, Type instanceType) {
        this.errors().addAll((new PDMoneyOwnerDetailsControl()).validate(this.nameResolver(), nameResolver, instanceType, moneyOwner));
    }
    
    private void validateInstrumentDetails(Instance money, Map<String, Object> nameResolver, Type instanceType) {
        this.errors().addAll((new PDNegotiableInstrumentControl()).validate(this.nameResolver(), nameResolver, instanceType, money));
    }
    
    private void validateRoutePointDetails(Instance money, Map<String, Object> nameResolver, Type instanceType) {
        this.errors().addAll((new PDRoutePointDetailsControl()).validate(this.nameResolver(), nameResolver, instanceType, money));
    }
}
