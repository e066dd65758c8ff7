/*
 * Checks a declaration instance box by box ("Графа" blocks), recording errors and warnings through
 * the inherited AbstractControl helpers, and returns the accumulated list from validate. validate
 * delegates to validateDeclarationPart, which reads declarationDate once and passes it on to the
 * classifier and country checks, the currency checks and the box 23 date comparisons. Wares are
 * handled last: the count is checked, then each ware goes through a fresh STWareControl inside a
 * "wares" section, and its errors are merged into the same list. The shared map is passed to the
 * classifier lookups and also receives "requiredLiabilityMonth" when liability dates span several
 * months.
 */
package com.torvaren.customs.control.st;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.DatesProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.control.utils.SumProcedures;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class STDeclarationControl extends AbstractControl  {

    @Override
    public List<ControlError> validate(Map<String, Object> map, Type type, Instance decl) {
        // Every check writes into the list exposed by errors(), so the list returned below also
        // holds the errors that the per-ware controls produced.
        validateDeclarationPart(decl, map, type);

        return errors();
    }

    private void validateDeclarationPart(Instance decl, Map<String, Object> map, Type type) {

        // May be null. The classifier and country checks receive it as given, and the box 23 date
        // comparisons are skipped entirely when it is null.
        Date declarationDate = (Date) Util.get(decl, "declarationDate");

        /*Графа 1-4*/
        validateLinkedFields(decl, "", "СД.1-4.0",
                "CorrectionKind", "CorrectionRegNum");

        // Only a filled correction kind is checked further. It must be АН or КС, and each kind
        // then requires its own base code (cancellation or correction), which must exist in its
        // classifier.
        if(!IsEmptyProcedures.isEmptyOrNull(decl, "CorrectionKind")) {
            validateFieldValue(decl, "Графа 1-4", "СД.1-4.1",
                    "CorrectionKind", "АН", "КС");

            if (EqualsProcedures.isEquals(decl, "CorrectionKind", "АН")) {
                validateRequiredField(decl, "Графа 1-4", "СД.1-4.2", "cancellationBase.code");

                validateClassifierCodeField(map, type, declarationDate,
                        decl, "Графа 1-4", "СД.1-4.3", "cancellationBase");

            } else if (EqualsProcedures.isEquals(decl, "CorrectionKind", "КС")) {
                validateRequiredField(decl, "Графа 1-4", "СД.1-4.4", "correctionBase.code");

                validateClassifierCodeField(map, type, declarationDate,
                        decl, "Графа 1-4", "СД.1-4.5", "correctionBase");
            }
        }

        /*Графа 2*/
        validateSender(decl, map, type, declarationDate);

        /*Графа 5*/
        if(!IsEmptyProcedures.isEmptyOrNull(decl, "CorrectionRegNum")) {
            // Runs only when a correction number is present. A primary declaration leaves it
            // empty, and the linked-fields rule above already ties it to CorrectionKind.
            validateFieldStructure(map, decl, "Графа 5", "СД.5.1", "CorrectionRegNum",
                    "customs2", "5", "5", "5", "/", "ddSimple", "mmSimple", "yySimple",
                    "/", "C", "digits6");
        }

        /*Графа 6*/
        validateRequiredFields(decl, "Графа 6", "СД.6.1", "TradeCountry.alpha2", "TradeCountryRegion.code");
        // Trade country is checked against the country classifier before the region rule below,
        // which depends on its alpha2 code.
        validateCountryFields(map, type, declarationDate, decl, "Графа 6", "СД.6.2", "TradeCountry");

        // Regions are classified only for RU, BY and KZ. For any other country, or an empty one,
        // the region code must be exactly "000".
        if (EqualsProcedures.isExistsAtLeastOneValue(decl, "TradeCountry.alpha2", new String[]{"RU", "BY", "KZ"})) {
            validateClassifierCodeField(map, type, declarationDate,
                    decl, "Графа 6", "СД.6.3", ("TradeCountryRegion"));
        } else {
            validateFieldValue(decl, "Графа 6", "СД.6.4",
                    "TradeCountryRegion.code", "000");
        }

        /*Графа 7*/
        validateRequiredFields(decl, "Графа 7", "СД.7.1", "dealOperation.code", "DealFeature.code");
        // Delivery terms become mandatory only when customsProcedure is "ЭК". The classifier check
        // at СД.7.5 still runs in every case.
        if ("ЭК".equals(Util.get(decl, "customsProcedure"))) {
            validateRequiredField(decl, "Графа 7", "СД.7.2", "deliveryTermsRB.code");
        }

        validateClassifierCodeField(map, type, declarationDate,
                decl, "Графа 7", "СД.7.3", "dealOperation");

        validateClassifierCodeField(map, type, declarationDate,
                decl, "Графа 7", "СД.7.4", "DealFeature");

        validateClassifierCodeField(map, type, declarationDate,
                decl, "Графа 7", "СД.7.5", "deliveryTermsRB");

        /*Графа 8*/
        validateTotalInvoiceAmountCurrency(decl, map, type, declarationDate);

        /*Графа 9*/
        validateWaresLiabilityDate(decl, map);

        /*Товары*/
        validateWares(decl, map, type);

        /*Графа 23*/
        validateFilledPerson(decl, declarationDate);
    }

    /**
     * Applies only to declarations whose customsModeCode is "ПД" and that have wares; every ware's
     * liabilityDate must fall in one calendar month. Only the month field is compared, not the
     * year, so January of two different years counts as the same month.
     */
    private void validateWaresLiabilityDate(Instance decl, Map<String, Object> map) {
        Collection<Instance> wares = Util.getCollection(decl, "wares");
        if (null == wares) return;
        if (!EqualsProcedures.isEquals(decl, "customsModeCode", "ПД")) return;
        
        Boolean sameMonth = true;
        Boolean needToCheckLiabilityMonth = true;
        // For a primary declaration (no CorrectionKind) with a declaration date, the message names
        // the month derived from that date. Otherwise it names the first ware's month.
        Boolean compareToDeclDate = IsEmptyProcedures.isEmptyOrNull(decl, "CorrectionKind") && !IsEmptyProcedures.isEmptyOrNull(decl, "declarationDate");
        int userMonth = -1;
        int month = -1;
        Calendar cal = Calendar.getInstance();

        if (!IsEmptyProcedures.isEmptyOrNull(decl, "declarationDate")) {
            cal.setTime((Date) Util.get(decl, "declarationDate"));
            month = cal.get(Calendar.MONTH); //Месяц, в который отгрузили
            // In the first seven days of a month, the reported month is moved back to the previous
            // one, with January wrapping to December. Example: 5 March gives MONTH 2, which
            // becomes 1 (February); 5 January gives 0, which becomes 11. If declarationDate is
            // empty, month stays -1, but compareToDeclDate is then false, so -1 is never reported.
            if (cal.get(Calendar.DAY_OF_MONTH) <= 7)
                month = (month - 1) == -1 ? 11 : month - 1;
        }

        for (Instance ware : wares) {
            // One ware without a liabilityDate cancels the whole check, and nothing is reported
            // even if other wares disagree.
            if (IsEmptyProcedures.isEmptyOrNull(ware, "liabilityDate")) {
                needToCheckLiabilityMonth = false;
                break;
            }
            cal.setTime((Date) Util.get(ware, "liabilityDate"));
            // The first ware fixes the reference month, and every later ware is compared with it.
            // Example: wares in January, January, February set sameMonth to false.
            if (userMonth == -1) userMonth = cal.get(Calendar.MONTH);
            if (cal.get(Calendar.MONTH) != userMonth) sameMonth = false;
        }
        if (!sameMonth && needToCheckLiabilityMonth) {
            registerError(new StringBuilder("Дата отгрузки/поступления (Графа 9-3) во всех товарах должна быть указана в пределах одного месяца: ")
                    .append(DatesProcedures.getMonthName(compareToDeclDate ? month : userMonth)).append(".")
                    .toString(), "wares.jump",  "СД.Т.5");
            // Stores the same zero-based Calendar month that the message names, so 0 means
            // January.
            map.put("requiredLiabilityMonth", compareToDeclDate ? month : userMonth);
        }
    }

    private void validateSender(Instance decl, Map<String, Object> map, Type type, Date declarationDate) {
        // The sender is either a natural person or an organisation. When the person's name is
        // filled, the organisation name must be empty; otherwise name and code are required, and a
        // filled code must pass Util.checkUUID.
        if(!IsEmptyProcedures.isEmptyOrNull(decl, "sender.fioFL")) {
            if(!IsEmptyProcedures.isEmptyOrNull(decl, "sender.name")) {
                registerError("Графа 2. Поле \"Краткое наименование организации\" должно быть" +
                        " не заполнено, так как заполнено поле \"ФИО физического лица\".",
                        "sender.name", "СД.2.1", "");
            }
        } else {
            validateRequiredFields(decl, "Графа 2", "СД.2.2", "sender.name", "sender.code");

            if (!IsEmptyProcedures.isEmptyOrNull(decl, "sender.code") &&
                    !Util.checkUUID((String) Util.get(decl, "sender.code"))) {
                registerError("Графа 2. УНП должно соответствовать структуре", "sender.code", "СД.2.3");
            }
        }
        validateRequiredFields(decl, "Графа 2", "СД.2.4", "senderOrgRegCountryCode.alpha2", "senderOrgRegCountryCode.short");
        validateCountryFields(map, type, declarationDate, decl, "Графа 2", "СД.2.5", "senderOrgRegCountryCode");
        validateRequiredFields(decl, "Графа 2", "СД.2.6", "sender.postalCode", "sender.city", "sender.streetHouse","sender.phone");
        validateFieldStructure(map, decl, "Графа 2", "СД.2.7", "sender.postalCode", "number6");
        // The classifier check runs only when validateRequiredField returns true for the customs
        // office code.
        if(validateRequiredField(decl, "Графа 2-3", "СД.2-3.1", "senderCustomsOffice.code")) {
            if(!ClassifierProcedures.isValidCodeStartInBelarusCustomsClassifier(map,
                    decl, type, "senderCustomsOffice.code")) {
                registerError("Графа 2-3. Поле \"Код таможенного органа\" должно соответствовать классификатору.",
                        "senderCustomsOffice.code", "СД.2-3.2");
            }
        }
    }

    /**
     * Compares the invoice currency and total in box 8 with the wares. The loop stops at the first
     * ware without a currency or at the first ware whose currency differs from the first one.
     * Example: USD, USD, EUR gives the warning СД.8.1, and totalCost and currency must then be
     * empty.
     */
    private void validateTotalInvoiceAmountCurrency(Instance decl, Map<String, Object> map, Type type, Date declarationDate) {
        //Валюта всех товаров одна и та же
        Collection<Instance> wares = Util.getCollection(decl, "wares");
        boolean sameCurrencyInWares = true;
        boolean currencyFilledInAllWares = true;
        String wareAlpha3 = null;
        for (Instance ware : wares) {
            if (IsEmptyProcedures.isEmptyOrNull(ware, "currencyCode.alpha3")) {
                currencyFilledInAllWares = false;
                break;
            }
            if (wareAlpha3 == null) {
                wareAlpha3 = (String) Util.get(ware, "currencyCode.alpha3");
            }
            if (!wareAlpha3.equals(Util.get(ware, "currencyCode.alpha3"))) {
                sameCurrencyInWares = false;
                break;
            }
        }
        if (currencyFilledInAllWares && !sameCurrencyInWares) {
            registerWarning("Обратите внимание: В товарах стоимость указана в разных валютах.", "currency.alpha3", "СД.8.1");
        }

        // When any ware lacks a currency, box 8 is neither required nor required to be empty.
        if (currencyFilledInAllWares) {
            if (sameCurrencyInWares) {
                validateRequiredFields(decl, "Графа 8", "СД.8.2", "totalCost", "currency.alpha3");
            } else {
                validateEmptyFields(decl, "Графа 8", "СД.8.3", "totalCost", "currency.alpha3");
            }
        }

        if (!IsEmptyProcedures.isEmptyOrNull(decl, "currency.alpha3")) {
            validateCurrencyFields(map, type, declarationDate, decl, "Графа 8", "СД.8.4", "currency");
            String declAlpha3 = (String) Util.get(decl, "currency.alpha3");
            // wareAlpha3 can already be set even when a later ware had no currency. Example: wares
            // USD, USD, then an empty one, with EUR in box 8, still raise СД.8.5, naming USD.
            if (sameCurrencyInWares && wareAlpha3 != null && !wareAlpha3.equals(declAlpha3)) {
                registerError(new StringBuilder("В графе 8 указано, что код валюты фактурной стоимости ").append(declAlpha3)
                .append(", хотя в товарах код валюты фактурной стоимости всюду равен ").append(wareAlpha3)
                .append(".").toString(), "currency.alpha3", "СД.8.5", wareAlpha3);
            }
        }

        /*Если первичная декларация, и код валюты = "BYR" и дата >= «01.07.2016», ошибка*/
        if(IsEmptyProcedures.isEmptyOrNull(decl, "CorrectionKind") &&
                "BYR".equals(Util.get(decl, "currency.alpha3"))) {
            if(declarationDate != null) {
                Date standartDate = Util.getDate("01.07.2016");
                // "Not before" means on or after 01.07.2016. An earlier date, or a missing
                // declarationDate, allows BYR on a primary declaration.
                if(!declarationDate.before(standartDate)) { //Если дата >= «01.07.2016», ошибка
                    registerError("В графе 8 c 01.07.2016г. для белорусского рубля должен указываться код BYN.",
                            "currency.alpha3", "СД.8.6", "BYN");
                }
            }
        }

        //totalCost и код валюты заполнены
        if (!IsEmptyProcedures.isEmptyOrNull(decl, "totalCost") && !IsEmptyProcedures.isEmptyOrNull(decl, "currency.alpha3")) {
            Double totalCost = (Double) Util.get(decl, "totalCost");
            String currencyCode = (String) Util.get(decl, "currency.alpha3");
            // The currency's scale is used below to round both the ware sum and the declared total
            // before they are compared.
            int scale = CurrencyUtil.getCurrencyScale(currencyCode);
            if ("BYR".equals(currencyCode)) {
                if(IsEmptyProcedures.lessThenOrNotNumber(decl, "totalCost", 1)) {
                    registerError("Графа 8. Поле \"фактурная стоимость\" должно содержать целое положительное " +
                            "значение для кода валюты \"BYR\".", "totalCost", "СД.8.7");
                }
            } else {
                // For non-BYR currencies, the total must be above zero and carry at most 2 decimal
                // digits as counted by MathUtil.getScale. Example: 10.125 fails, 10.12 passes.
                int numOfDigits = MathUtil.getScale(totalCost);
                if(totalCost <= 0 || numOfDigits > 2) {
                    registerError("Графа 8. Поле \"Общая фактурная стоимость\" должно содержать " +
                                    "положительное значение, с точностью не более 2-х знаков после запятой.",
                            "totalCost", "СД.8.8");
                }
            }

            // The sum of invoiceCost over all wares is rounded half-up to the currency scale.
            // compareTo then ignores any remaining scale difference. Example with scale 2: costs
            // 10.10 and 4.90 sum to 15.00, which matches a totalCost of 15.
            BigDecimal invoiceCostSum = SumProcedures.getSumOfDoubleFieldsInSet(decl, "wares", "invoiceCost")
                    .setScale(scale, BigDecimal.ROUND_HALF_UP);
            if(invoiceCostSum.compareTo(BigDecimal.valueOf(totalCost).setScale(scale, BigDecimal.ROUND_HALF_UP)) != 0) {
                registerError(new StringBuilder("Графа 8. Значение общей фактурной стоимости (")
                        .append(Format.cc(totalCost))
                        .append(") должно быть").append(" равно значению суммы фактурных стоимостей " +
                        "(графа 21) по каждому товару (= ")
                        .append(Format.cc(invoiceCostSum.doubleValue())).append(").").toString(),
                        "totalCost", "СД.8.9", invoiceCostSum.doubleValue());
            }
        }
    }

    private void validateFilledPerson(Instance decl, Date declarationDate) {
        // Same person-or-organisation rule as the sender in box 2, applied to the declarant.
        if(!IsEmptyProcedures.isEmptyOrNull(decl, "declarant.fioFL")) {
            if(!IsEmptyProcedures.isEmptyOrNull(decl, "declarant.name")) {
                registerError("Графа 23. Поле \"Краткое наименование организации\" " +
                        "должно быть не заполнено, так как заполнено" +
                        " поле \"ФИО физического лица\".",
                        "declarant.name", "СД.23.1", "");
            }
        } else {
            validateRequiredFields(decl, "Графа 23", "СД.23.2", "declarant.name", "declarant.code");

            if(!IsEmptyProcedures.isEmptyOrNull(decl, "declarant.code") &&
                    !Util.checkUUID((String) Util.get(decl, "declarant.code"))) {
                registerError("Графа 23. УНП должно соответствовать структуре",
                        "declarant.code", "СД.23.3");
            }
        }

        validateRequiredFields(decl, "Графа 23", "СД.23.4", "declarationDate", "outNumber");

        validateRequiredFields(decl, "Графа 23", "СД.23.5", "filler.surname",
                "filler.name", "filler.position", "filler.phone");

        validateRequiredFields(decl, "Графа 23. Документ, удостоверяющий полномочия",
                "СД.23.6", "filler.prDocName", "filler.prDocNumber", "filler.prDocDate");

        // The certificate, contract number, contract date and licence number of the customs
        // representative are validated as one linked group through validateLinkedFields.
        validateLinkedFields(decl, "Графа 23. Таможенный представитель", "СД.23.7",
                "filler.certificateNumber", "fillerDTContractNumber", "fillerDTContractDate",
                "fillerDTCertificateNumber.licenseNumber");

        if(declarationDate != null) {

            // Only a warning: a current date later than the declaration date does not block the
            // declaration.
            if(Util.getCurrentDate().after(declarationDate)) {
                registerWarning(new StringBuilder("Графа 23. Обратите внимание. Текущая дата (")
                        .append(Format.c(Util.getCurrentDate()))
                        .append(") больше, чем дата представления декларации в таможенный орган (")
                        .append(Format.c(declarationDate)).append(").").toString(), "declarationDate", "СД.23.8");
            }

            if(!IsEmptyProcedures.isEmptyOrNull(decl, "filler.dateOfGrant")) {
                // The identity document must be issued strictly before the declaration date, so
                // the same date is rejected.
                if(!((Date)Util.get(decl, "filler.dateOfGrant")).before(declarationDate)) {
                    registerError(new StringBuilder("Графа 23. Документ, удостоверяющий личность. " +
                            "Дата выдачи документа (")
                            .append(Format.c((Date)Util.get(decl, "filler.dateOfGrant"))).append(") должна быть меньше, чем дата представления декларации в таможенный орган (")
                            .append(Format.c(declarationDate)).append(").").toString(), "filler.dateOfGrant", "СД.23.9");
                }
            }

            if(!IsEmptyProcedures.isEmptyOrNull(decl, "filler.prDocDate")) {
                // Unlike the other dates here, the authority document may be dated on the
                // declaration date itself; only a later date fails.
                if(((Date)Util.get(decl, "filler.prDocDate")).after(declarationDate)) {
                    registerError(new StringBuilder("Графа 23. Документ, удостоверяющий полномочия. " +
                            "Дата выдачи документа (")
                            .append(Format.c((Date)Util.get(decl, "filler.prDocDate"))).append(") должна быть меньше либо " +
                                    "равна дате заполнения СД (")
                            .append(Format.c(declarationDate)).append(").").toString(), "filler.prDocDate", "СД.23.10");
                }
            }

            if(!IsEmptyProcedures.isEmptyOrNull(decl, "filler.prDocDateOff")) {
                // The authority document must stay valid strictly past the declaration date, so
                // expiry on the same day fails.
                if(!((Date)Util.get(decl, "filler.prDocDateOff")).after(declarationDate)) {
                    registerError(new StringBuilder("Графа 23. Документ, удостоверяющий полномочия. " +
                            "Срок действия документа (")
                            .append(Format.c((Date)Util.get(decl, "filler.prDocDateOff"))).append(") должен быть больше, чем " +
                                    "дата заполнения СД (")
                            .append(Format.c(declarationDate)).append(").").toString(), "filler.prDocDateOff", "СД.23.11");
                }
            }

            if(!IsEmptyProcedures.isEmptyOrNull(decl, "fillerDTContractDate")) {
                // The contract date must be strictly earlier than the declaration date.
                if(!((Date)Util.get(decl, "fillerDTContractDate")).before(declarationDate)) {
                    registerError(new StringBuilder("Графа 23. Таможенный представитель. " +
                            "Дата выдачи договора с таможенным представителем (")
                            .append(Format.c((Date)Util.get(decl, "fillerDTContractDate"))).append(") должна быть меньше, чем " +
                                    "дата представления декларации в таможенный орган (")
                            .append(Format.c(declarationDate)).append(").").toString(), "fillerDTContractDate", "СД.23.12");
                }
            }
        }
    }

    private void validateWares(Instance decl, Map<String, Object> map, Type type) {
        // The count checks are mutually exclusive: none, more than 999, or exactly one ware in a
        // "ПД" declaration. Example: a "ПД" declaration with 1000 wares reports only СД.Т.2.
        int numWares = Util.getCollectionSize(decl, "wares");

        if(numWares == 0)
            registerError("В декларацию не добавлен ни один товар.", "wares.jump",  "СД.Т.1");
        else if(numWares > 999)
            registerError("Количество товаров не должно превышать 999.", "wares.jump", "СД.Т.2");
        else if(EqualsProcedures.isEquals(decl, "customsModeCode", "ПД") && numWares == 1) {
            registerError("Количество товаров в периодической декларации должно быть не менее 2-х.", "wares.jump", "СД.Т.3");
        }

        Collection<Instance> wares = Util.getCollection(decl, "wares");
        // A null collection ends here, after the count checks have already reported it.
        if (wares == null) return;
        // Errors registered between beginSection and endSection belong to the "wares" section.
        // setIndexForSection switches the current ware before each ware is validated.
        beginSection("wares", "Товар № ");
        for (Instance ware : wares) {
            // The ware's own wareIndex, not its position in the loop, labels its errors. It is
            // formatted to text and parsed, so a value that is not an integer string throws
            // NumberFormatException.
            Integer wareIndex = Integer.valueOf(Format.c(Util.get(ware, "wareIndex")));
            setIndexForSection("wares", wareIndex);
            validateWarePart(ware, map, type);
        }
        endSection("wares");
    }

    private void validateWarePart(Instance ware, Map<String, Object> map, Type type) {
        // A fresh control per ware keeps each ware's error list separate; its results are appended
        // to this control's list.
        STWareControl control = new STWareControl();
        List<ControlError> errors = control.validate(nameResolver(), map, type, ware);
        errors().addAll(errors);
    }
}
