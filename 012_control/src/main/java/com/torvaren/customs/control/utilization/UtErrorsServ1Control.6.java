package com.torvaren.customs.control.utilization;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.control.ChainNameResolver;
import com.torvaren.customs.control.common.CommonControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.ControlProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Checks collect ControlError entries into the passed list instead of stopping at the first
 * failure, so one call reports every problem found.
 */
public class UtErrorsServ1Control extends CommonControl implements PaymentConstants {

    /**
     * Date used for the country classifier lookup.
     */
    private Date declarationDate;

    /**
     * Date used for the nomenclature classifier lookup.
     */
    private Date applyRateDate;

    /**
     * Проверка сведений о товаре
     */
    private void validateWarePart(Collection<Instance> wares, List<ControlError> errors, Map<String, Object> externalNSIContext, Type variableTypeMap, ChainNameResolver tracker) {
        // Обработка сведений о товарах
        if (wares != null) {
            for (Instance ware : wares) {
                // The index is set on the tracker before any error is registered, so each error is
                // attached to this ware. Integer.valueOf throws NumberFormatException on a
                // non-integer index, which ends the whole ware check.
                Integer wareIndex = Integer.valueOf(Format.c((Object) Util.get(ware, "wareIndex")));
                tracker.setIndexFor("wares", wareIndex);
                // Код категории транспортного средства
                if (IsEmptyProcedures.isEmptyOrNull(ware, "transpCategory.code")) {
                    registerError(errors, "Категория транспортного средства должна быть заполнена.", "transpCategory.code", "dtJava101", null, tracker, (short) 2);
                } else {
                    if (!ClassifierProcedures.isValidCodeInUTCategoriesClassifier(externalNSIContext, ware, variableTypeMap, "transpCategory.code")) {
                        registerError(errors, "Категория транспортного средства должна соответствовать классификатору.", "transpCategory.code", "dtJava101", null, tracker, (short) 2);
                    }
                }

                // Код товара (графа 33)
                if (EqualsProcedures.isEquals(ware, "nomenclature.code", "0000") || ClassifierProcedures.isValidCodeInNomenclatureClassifier(externalNSIContext, ware, variableTypeMap, "nomenclature.code", applyRateDate)) {
                    if (!EqualsProcedures.isEquals(ware, "WareTransferFeature.code", "001")) {
                        // The cast assumes the code is held as a String. Codes shorter than 10
                        // characters are errors unless the transfer feature is "001".
                        if (((String) Util.get(ware, "nomenclature.code")).length() < 10) {
                            registerError(errors, "Код товара (графа 33) должен быть не менее 10 цифр.", "nomenclature.code", "dtJava102", null, tracker, (short) 2);
                        }
                    }
                } else {
                    registerError(errors, "Код товара (графа 33) должен быть заполнен и соответствовать классификатору.", "nomenclature.code", "dtJava101", null, tracker, (short) 2);
                }

                // Наименование товара
                if (IsEmptyProcedures.isEmptyOrNull(ware, "description")) {
                    registerError(errors, "Наименование товара должно быть заполнено.", "description", "dtJava101", null, tracker, (short) 2);
                }

                // Количество мест
                if (IsEmptyProcedures.isEmptyOrNull(ware, "pakageQuantity")) {
                    registerError(errors, "Поле \"Количество мест для сиденья, помимо места водителя\" (графа 31.2) должно быть заполнено.", "pakageQuantity", "dtJava109", null, tracker);
                }

                // Объем двигателя
                if (IsEmptyProcedures.isEmptyOrNull(ware, "quantity")) {
                    registerError(errors, "Графа 31 - Объем двигателя должен быть заполнен.", "quantity", "dtJava109", null, tracker);
                }

                // Единица измерения объема двигателя
                if (IsEmptyProcedures.isEmptyOrNull(ware, "unit.code")) {
                    registerError(errors, "Графа 31 - Единица измерения объема двигателя должна быть заполнена.", "unit.code", "dtJava109", null, tracker);
                }

                // Графа 31 - Полная масса
                if (IsEmptyProcedures.isEmptyOrNull(ware, "exciseQuantity")) {
                    registerError(errors, "Графа 31 - Полная масса должна быть заполнена.", "exciseQuantity", "dtJava109", null, tracker);
                }

                // Графа 31 - Единица измерения полной массы
                if (IsEmptyProcedures.isEmptyOrNull(ware, "unitExcise.code")) {
                    registerError(errors, "Графа 31 - Единица измерения полной массы должна быть заполнена.", "unitExcise.code", "dtJava109", null, tracker);
                }

                // Графа 44 - представленные документы
                if (IsEmptyProcedures.isEmptySet(ware, "DTPresentedDocument")) {
                    registerError(errors, "Графа 44 - В представленные документы не внесен ни один документ.", "DTPresentedDocument.jump", "dtJava128", null, tracker, (short) 1);
                }

                // Идентификационный номер (VIN)
                if (IsEmptyProcedures.isEmptyOrNull(ware, "utAutoVin")) {
                    registerError(errors, "Идентификационный номер (VIN) должен быть заполнен.", "utAutoVin", "dtJava96", null, tracker);
                } else {
                    // The pattern matches every character outside digits and uppercase Latin
                    // letters other than I, O and Q. Lowercase letters are therefore reported as
                    // invalid symbols.
                    String notValidSymbols = ControlProcedures.getNotValidSymbols((String) Util.get(ware, "utAutoVin"), "[^A-HJ-NPR-Z0-9]");
                    // An empty result means every character was allowed.
                    if (!"".equals(notValidSymbols)) {
                        registerError(errors, "Идентификационный номер (VIN) содержит некорректный(-ые) символ(-ы): " + notValidSymbols + ".", "utAutoVin", "dtJava96", null, tracker);
                    }
                }

                // Марка транспортного средства
                if (IsEmptyProcedures.isEmptyOrNull(ware, "utAutoMark")) {
                    registerError(errors, "Марка транспортного средства должна быть заполнена.", "utAutoMark", "dtJavaXX", null, tracker, (short) 1);
                }

                // Модель транспортного средства
                if (IsEmptyProcedures.isEmptyOrNull(ware, "utAutoModel")) {
                    registerError(errors, "Модель транспортного средства должна быть заполнена.", "utAutoModel", "dtJavaXX", null, tracker, (short) 1);
                }

                // Номер позиции из Перечня видов и категорий
                if (IsEmptyProcedures.isEmptyOrNull(ware, "UTRate.standard")) {
                    registerError(errors, "Номер позиции из перечня видов и категорий транспортных средств должен быть заполнен.", "UTRate.standard", "dtJava96", null, tracker);
                } else if (!ClassifierProcedures.isValidStandardInUTRatesClassifier(externalNSIContext, ware, variableTypeMap, "UTRate.standard")) {
                    registerError(errors, "Номер позиции из перечня видов и категорий транспортных средств должен соответствовать классификатору.", "UTRate.standard", "dtJava96", null, tracker);
                }

                // Дата выпуска
                if (IsEmptyProcedures.isEmptyOrNull(ware, "utAutoDateIssue")) {
                    registerError(errors, "Дата выпуска должна быть заполнена.", "utAutoDateIssue", "dtJava96", null, tracker);
                }

                // The range checks below run only when every listed field is filled, so an empty
                // field is reported once above and not again here. This guard also keeps the
                // Double values read below from being unboxed as null.
                if (!IsEmptyProcedures.isEmptyOrNull(ware, "transpCategory.code")
                        && !IsEmptyProcedures.isEmptyOrNull(ware, "UTRate.standard")
                        && !IsEmptyProcedures.isEmptyOrNull(ware, "quantity")
                        && !IsEmptyProcedures.isEmptyOrNull(ware, "unit.code")
                        && !IsEmptyProcedures.isEmptyOrNull(ware, "exciseQuantity")
                        && !IsEmptyProcedures.isEmptyOrNull(ware, "unitExcise.code")
                        && !IsEmptyProcedures.isEmptyOrNull(ware, "utAutoDateIssue")
                        ) {

                    String standard = (String) Util.get(ware, "UTRate.standard");
                    String code = (String) Util.get(ware, "transpCategory.code");

                    Instance rate = ClassifierProcedures.getValidRateInUTRatesClassifier(externalNSIContext, variableTypeMap, standard, code);

                    // With no matching rate row, the ranges are not checked and no error is added.
                    if (rate != null) {
                        // 31 графа. Объем двигателя
                        Double volume = (Double) Util.get(ware, "quantity");
                        Double volumeMore = (Double) Util.get(rate, "volumeMore");
                        Double volumeLess = (Double) Util.get(rate, "volumeLess");
                        // volumeMore is an exclusive lower bound and volumeLess an inclusive upper
                        // bound: with volumeMore 1000 and volumeLess 2000, 1000 fails and 2000
                        // passes. A missing bound is not checked.
                        if ((volumeMore != null && volume <= volumeMore) || (volumeLess != null && volume > volumeLess)) {
                            StringBuilder sb = new StringBuilder();
                            // The message lists only the bounds that exist.
                            sb.append("Для категории " + code + " и номера перечня " + standard + " объем двигателя должен быть");
                            if (volumeMore != null) {
                                sb.append(" от " + Format.c(volumeMore));
                            }
                            if (volumeLess != null) {
                                sb.append(" до " + Format.c(volumeLess));
                            }
                            sb.append(" СМ3.");
                            registerError(errors, sb.toString(), "quantity", "dtJava97", null, tracker);
                        }
                        // 31 графа. Полная масса (код единицы 166 переводится делением на 1000)
                        Double weight = (Double) Util.get(ware, "exciseQuantity");
                        // A unit code of "166" divides the mass by 1000 before the range check, so
                        // the rate bounds are compared in that scaled unit. Division by 1000
                        // always terminates, so it cannot throw; setScale then rounds half up to 3
                        // places, e.g. 1234.5678 becomes 1.2345678, then 1.235.
                        if (weight != null && "166".equals(Util.get(ware, "unitExcise.code")))
                            weight = new BigDecimal(weight).divide(new BigDecimal("1000")).setScale(3, RoundingMode.HALF_UP).doubleValue();
                        Double weightMore = (Double) Util.get(rate, "weightMore");
                        Double weightLess = (Double) Util.get(rate, "weightLess");
                        // Same bounds rule as the volume check: weightMore is exclusive,
                        // weightLess inclusive, and a missing bound is skipped.
                        if ((weightMore != null && weight <= weightMore) || (weightLess != null && weight > weightLess)) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("Для категории " + code + " и номера перечня " + standard + " полная масса должна быть");
                            if (weightMore != null) {
                                sb.append(" от " + Format.c(weightMore));
                            }
                            if (weightLess != null) {
                                sb.append(" до " + Format.c(weightLess));
                            }
                            sb.append(" ТПМ.");
                            registerError(errors, sb.toString(), "exciseQuantity", "dtJava97", null, tracker);
                        }
                    }
                }

                // Графа 47 - платежи
                if (IsEmptyProcedures.isEmptySet(ware, "payments")) {
                    registerError(errors, "Графа 47 - Платежи не рассчитаны.", "payments.jump", "dtJava129", null, tracker, (short) 2);
                }

                // Document and payment checks run per ware after its own fields, while the tracker
                // still holds this ware's index.
                validateDocumentPart(ware, errors, externalNSIContext, variableTypeMap, tracker);

                validatePaymentsPart(ware, errors, externalNSIContext, variableTypeMap, tracker);

            }
        }
    }

    /**
     * Полная проверка стран
     */
    private void fullCountryCheck(List<ControlError> errors, Map<String, Object> externalNSIContext, Instance instance, Type variableTypeMap, ChainNameResolver tracker, String errPrefix,
                                  String counryCode, String countryAlpha2, String countryShort) {
        // 1. Алфавитный код страны (обязательно для заполнения) (запись классификатора по alfa-2)
        // 2. Алфавитный код страны, краткое название (соответствуют записи классификатора)
        // 3. Цифровой код страны, если заполнен, должен соответствовать алфавитному коду
        if (IsEmptyProcedures.isEmptyOrNull(instance, countryAlpha2)) {
            // Every country error carries errPrefix, so callers checking several countries can
            // tell them apart.
            registerError(errors, errPrefix + ": " + "Буквенный код страны должен быть заполнен.", countryAlpha2, "utJavaXX", null, tracker);
        } else {
            // The classifier lookup is resolved against declarationDate.
            Instance country = (Instance) ClassifierProcedures.getValidCountryTSClassifierByAlpha2(externalNSIContext, instance, variableTypeMap, countryAlpha2, declarationDate);
            if (country == null) {
                registerError(errors, errPrefix + ": " + "Буквенный код страны должен соответствовать классификатору.", countryAlpha2, "utJavaXX", null, tracker);
            } else {
                // The declared short name must equal the classifier's short name exactly. An empty
                // name on the instance is reported as a mismatch.
                if (!Util.get(country, "short").equals(Util.get(instance, countryShort))) {
                    registerError(errors, errPrefix + ": " + "Название страны должно соответствовать классификатору.", countryShort, "utJavaXX", null, tracker);
                }
                // The numeric code is optional and is compared only when it is present.
                if (Util.get(instance, counryCode) != null && !Util.get(country, "code").equals(Util.get(instance, counryCode))) {
                    registerError(errors, errPrefix + ": " + "Цифровой код страны должен соответствовать буквенному коду.", counryCode, "utJavaXX", null, tracker);
                }
            }
        }
    }
}
