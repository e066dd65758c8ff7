/*
 * Validates a transit-declaration model by checking code fields against fixed value sets,
 * conditional required fields, carnet formats, the destination office and seal numbers. It
 * cross-checks the model's goods and package totals against the wares nested under the
 * declaration's ware consignments. The transit transport kind is looked up in a classifier as of
 * the declaration date. Each transport-details and cargo-operation entry is passed to a separate
 * control inside a labelled, indexed section, and every error found is returned through errors()
 * at the end.
 */
package com.torvaren.customs.control.epiauto;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.attribute.ComponentAttribute;
import org.configurator.collection.PageableCollection;
import org.configurator.type.PredictableType;

public class EpiAutoWareMainConsigmentControl extends AbstractControl {

    @Override
    public List<ControlError> validate(Map<String, Object> sv, Type ct, Instance model) {

        // An empty field fails here just like any value other than "ТТ".
        if (IsEmptyProcedures.isEmptyOrNull(model, "declarationKindCode") || !"ТТ".equals(Util.get(model, "declarationKindCode"))) {
            registerError("Поле \"Тип таможенной декларации\" должно содержать значение \"ТТ\"", "declarationKindCode", "");
        }

        // The field must be filled and be exactly one of the three codes, so a null value produces
        // the same error as an unknown one.
        if (IsEmptyProcedures.isEmptyOrNull(model, "procedureCode") || (!"ТР".equals(Util.get(model, "procedureCode")) && !"ИМ".equals(Util.get(model, "procedureCode"))
                && !"ТС".equals(Util.get(model, "procedureCode")))) {
            registerError("Поле \"Цель представления предварительной информации\" должно содержать одно из значений \"ТР\", \"ИМ\", \"ТС\".", "procedureCode", "");
        }

        // This field is optional, so only a filled value outside the two codes is reported.
        if (!IsEmptyProcedures.isEmptyOrNull(model, "goodsFeatureCode") && (!"МПО".equals(Util.get(model, "goodsFeatureCode")) && !"ФЛ".equals(Util.get(model, "goodsFeatureCode")))) {
            registerError("Поле \"Код предназначения товаров\" должно содержать одно из значений \"МПО\", \"ФЛ\", иначе не заполнено.", "goodsFeatureCode", "");

        }

        // The page count becomes mandatory only once a document count is present.
        if (!IsEmptyProcedures.isEmptyOrNull(model, "documentsQuantity") && IsEmptyProcedures.isEmptyOrNull(model, "documentPageQuantity")) {
            validateRequiredFields(model, "", "", "documentPageQuantity");
        }

        // The nested declaration supplies both the ware consignments counted below and the date
        // used for the classifier lookup.
        Instance decl = (Instance) Util.get(model, "declaration");

        // countWares counts every ware in every consignment, countPlaces sums places within the
        // current consignment, and countAllPlaces sums places across all consignments.
        int countWares = 0;
        int countPlaces = 0;
        int countAllPlaces = 0;

        // Set when any consignment's own place count disagrees with its wares, which then
        // suppresses the overall place check below.
        boolean flag = false;
        Collection<Instance> wareConsigment = (Collection<Instance>) Util.get(decl, "wareConsignment");
        if (wareConsigment != null) {
            for (Instance wareCon : wareConsigment) {
                Collection<Instance> wares = (Collection<Instance>) Util.get(wareCon, "wares");
                if (wares != null) {
                    for (Instance ware : wares) {
                        if (Util.get(ware, "placeQuantity") != null) {
                            // A ware without placeQuantity adds no places but is still counted as
                            // a ware.
                            countPlaces += ((Integer) Util.get(ware, "placeQuantity"));
                            countAllPlaces += ((Integer) Util.get(ware, "placeQuantity"));
                        }
                        countWares++;
                    }
                    // For example, wares with 2 and 3 places give 5; if the consignment states 4,
                    // the flag is set.
                    if (Util.get(wareCon, "placeQuantity") != null && countPlaces != ((Integer) Util.get(wareCon, "placeQuantity"))) {
                        flag = true;
                    }
                    // Reset so the next consignment's sum starts from zero.
                    countPlaces = 0;
                }

            }
        }
        // Skipped when goodsQuantity is null; the computed count is passed along as the suggested
        // value.
        if (Util.get(model, "goodsQuantity") != null && ((Integer) Util.get(model, "goodsQuantity")) != countWares) {
            registerError("Количество товаров ( = " + Util.get(model, "goodsQuantity") + ") не равно общему количеству товаров ( = " + countWares + ").",
                    "goodsQuantity", "", countWares);
        }
        // Skipped when a consignment mismatch was already found or no ware carried places, so a
        // stated 7 with no ware places passes.
        if (!flag && (Integer) Util.get(model, "placeQuantity") != null && countAllPlaces != 0 && ((Integer) Util.get(model, "placeQuantity")) != countAllPlaces) {
            registerError("Количество грузовых мест ( = " + Util.get(model, "placeQuantity") + ") не равно общему количеству грузовых мест ( = " + countAllPlaces + ").",
                    "placeQuantity", "", countAllPlaces);
        }

        // When the indicator is absent or false, both the transport kind code and at least one
        // transport-details entry are required.
        if (IsEmptyProcedures.isEmptyOrNull(model, "transitTransportEqualIndicator") || !((Boolean) Util.get(model, "transitTransportEqualIndicator"))) {
            validateRequiredFields(model, "Транспортные средства при транзите", "", "transitTransportKind.code");
            if (IsEmptyProcedures.isEmptySet(model, "transportDetails")) {
                registerError("Сведения о транспортных средствах при транзите должны быть заполнены.", "TransportDetails.jump", "");
            }
        }

        // Entries are validated whatever the indicator's value.
        validateTransit(model, sv, ct);

        // Series and number are required only when the indicator is explicitly true.
        if (!IsEmptyProcedures.isEmptyOrNull(model, "carnetIndicator") && (Boolean) Util.get(model, "carnetIndicator")) {
            validateRequiredFields(model, "", "", "carnetSeries", "carnetId");
        }
        if (!IsEmptyProcedures.isEmptyOrNull(model, "carnetPageOrdinal")) {
            short ordinal = (Short) Util.get(model, "carnetPageOrdinal");
            // Only odd values from 1 to 21 pass: 3 passes, 4 and 23 fail, and 0 or -1 fail because
            // the Java remainder is 0 or -1.
            if (ordinal > 21 || ordinal % 2 != 1) {
                registerError("Порядковый номер листа Книжки МДП должен быть только нечетным от 1 до 21.", "carnetPageOrdinal", "");
            }
        }
        if (!IsEmptyProcedures.isEmptyOrNull(model, "carnetSeries")) {
            // Requires exactly two ASCII Latin letters.
            if (!((String) Util.get(model, "carnetSeries")).matches("^[a-zA-Z]+$") 
                    || ((String) Util.get(model, "carnetSeries")).length() !=2) {
                registerError("Значение поля \"Серия книжки МДП\" должно соответствовать шаблону 2 латинские буквы.", "carnetSeries", "");
            }
        }
        if (!IsEmptyProcedures.isEmptyOrNull(model, "carnetId")) {
            // Requires exactly eight ASCII digits.
            if (!((String) Util.get(model, "carnetId")).matches("^[0-9]+$") 
                    || ((String) Util.get(model, "carnetId")).length() !=8) {
                registerError("Значение поля \"Регистрационный номер\" должно соответствовать шаблону 8 цифр.", "carnetId", "");
            }
        }

        // The name is checked only once the code is filled, so at most one of these two errors is
        // raised.
        if (IsEmptyProcedures.isEmptyOrNull(model, "customOffice.code")) {
            registerError("\"Таможенный орган назначения\". Поле \"Код ТО\" должно быть заполнено.", "customOffice.code", "");
        } else if (IsEmptyProcedures.isEmptyOrNull(model, "customOffice.name")) {
            registerError("\"Таможенный орган назначения\". Поле \"Наименование ТО\" должно быть заполнено.", "customOffice.name", "");
        }

        // The transport kind is checked for existence in its classifier as valid on the
        // declaration date.
        Date validationDate = (Date) Util.get(decl, "declarationDate");
        Instance curr = (Instance) Util.get(model, "transitTransportKind");
        ComponentAttribute attr = (ComponentAttribute) model.getType().getAttribute("transitTransportKind");
        // Builds an instance of the attribute's basis type from the model value so it can serve as
        // the filter example.
        curr = Util.copy(curr, attr.getBasisType().newInstance());
        // Setting both bounds to the same date asks for entries that are in force on that day.
        Util.set(curr, validationDate, "onDate");
        Util.set(curr, validationDate, "offDate");
        PredictableType ct2 = (PredictableType) curr.getType();
        // Only whether any match exists matters, so a small page is enough.
        ct2.setPageSize(10);
        PageableCollection<Instance> col = (PageableCollection<Instance>) ct2.filterByExample("OnOff", curr).getInstances();
        if (col.size() == 0) {
            registerError("Поле \"Код вида транспорта\": такого значения в классификаторе не найдено.", "transitTransportKind.code", "");
        }

        validateCargoOperation(model, sv, ct);

        if(Util.get(model,"stampDeviceId") != null){
            try{
                // Spaces are stripped first, so only semicolons or other whitespace such as tabs
                // or newlines fail: "A1; B2" fails while "A1, B2" passes.
                if (((String)Util.get(model,"stampDeviceId")).replaceAll(" ", "").matches("(?s).*[;\\s].*")) {
                    registerError("Номера пломб должны быть внесены через \",\".", "stampDeviceId", "");
                }
            }catch(Exception e){
                // A value that is not a String fails the cast and is reported with the same
                // message.
                registerError("Номера пломб должны быть внесены через \",\".", "stampDeviceId", "");
            }
        }
        return errors();
    }

    /**
     * Opens a labelled section so each nested error is tagged with its vehicle number; the finally
     * block closes the section even if a nested control throws.
     */
    private void validateTransit(Instance model, Map<String, Object> sv, Type ct) {
        Collection<Instance> transport = (Collection<Instance>) Util.get(model, "transportDetails");
        if (transport != null) {
            beginSection("transportDetails", "Транспортные средства при транзите. Транспортное средство № ");
            try {
                for (Instance tr : transport) {
                    // The section index comes from the entry's sortIndex rather than from
                    // iteration order.
                    Integer relIndex = Integer.valueOf(Format.c(Util.get(tr, "sortIndex")));
                    if (relIndex == null) {
                        relIndex = 0;
                    }
                    setIndexForSection("transportDetails", relIndex);
                    validateTransitTransport(tr, sv, ct);
                }
            } finally {
                endSection("transportDetails");
            }

        }
    }

    /**
     * Follows the same section pattern as validateTransit, for cargo operations.
     */
    private void validateCargoOperation(Instance model, Map<String, Object> sv, Type ct) {
        Collection<Instance> cargo = (Collection<Instance>) Util.get(model, "cargoOperation");
        if (cargo != null) {
            beginSection("cargoOperation", "Грузовые операции/Перегрузки. Перегрузка № ");
            try {
                for (Instance cr : cargo) {
                    Integer relIndex = Integer.valueOf(Format.c(Util.get(cr, "sortIndex")));
                    if (relIndex == null) {
                        relIndex = 0;
                    }
                    setIndexForSection("cargoOperation", relIndex);
                    validateCargo(cr, sv, ct);
                }
            } finally {
                endSection("cargoOperation");
            }

        }
    }

    /**
     * A fresh control is created for each entry, shares this control's name resolver, and its
     * errors are appended to this control's list.
     */
    private void validateTransitTransport(Instance transport, Map<String, Object> sv, Type ct) {
        EpiAutoArrivalTransportControl control = new EpiAutoArrivalTransportControl();
        errors().addAll(control.validate(nameResolver(), sv, ct, transport));
    }

    /**
     * Cargo entries are delegated in the same way to their own control.
     */
    private void validateCargo(Instance cargo, Map<String, Object> sv, Type ct) {
        EpiAutoCargoOperationControl control = new EpiAutoCargoOperationControl();
        errors().addAll(control.validate(nameResolver(), sv, ct, cargo));
    }
}
