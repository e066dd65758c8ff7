/*
 * Validates the guarantee entries of a declaration, registering a coded error for each broken rule
 * and returning the collected errors. Each entry is checked inside a section indexed by its
 * sortIndex, so its errors are attributed to that entry, and the section is closed in a finally
 * block. When dtType.code is "01" and the transit direction is not "ЭК", entries with measure
 * codes 01, 07 or 08 are counted, and after the loop exactly one such entry is required. Codes 07
 * and 08 are looked up in licensed-subject registries whatever the declaration type, and code 03
 * numbers get a structure check.
 */
package com.torvaren.customs.control.td;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Графа 52  Гарантия.
 */
public class TDGuaranteeControl extends AbstractControl {
    
    private static final Logger LOG = Logger.getLogger(TDGuaranteeControl.class);
    
    @Override
    public List<ControlError> validate(final Map<String, Object> properties, final Type wareType,
            final Instance decl) {
        
        // The cast expects TDGuarantee to hold a collection of instances; null and empty are
        // handled the same way below.
        Collection<Instance> docs = (Collection<Instance>) Util.get(decl,
                "TDGuarantee");
        
        // Stays 0 when there are no entries, so the final count check still reports ТД.52.2 for a
        // type-01 declaration with no guarantees.
        int countMDPguarantee = 0; // Счетчик для МДП.
        
        if (docs == null || docs.isEmpty()) {
            // With no entries, ТД.52.1 is raised only for the ЭК direction; any other direction
            // goes on to the count check at the end.
            if ("ЭК".equals(Util.get(decl, "TransitDirectionCode"))) {
                registerError("Графа 52 \"Гарантия\" должна быть заполнена.",
                        "TDGuarantee", "ТД.52.1");
            }
        } else  {
            // Every beginSection must be matched by endSection; the try/finally keeps them paired
            // even if a check throws.
            beginSection("TDGuarantee", " Графа 52. Гарантия № ");
            try {
                for (Instance doc : docs) {
                    // A missing sortIndex is logged and replaced by 0, so the section still gets
                    // an index and the entry's errors are reported under index 0.
                    Short index = (Short) Util.get(doc, "sortIndex");
                    if (index == null) {
                        LOG.error("Index in TDGuarantee is null");
                        index = 0;
                    }
                    setIndexForSection("TDGuarantee", index);
                    
                    // The same condition guards the count check after the loop, so the counter
                    // only grows when that final check will run.
                    if ("01".equals(Util.get(decl, "dtType.code"))
                            && !"ЭК".equals(Util.get(decl,
                                    "TransitDirectionCode"))) {
                        
                        // 01 - обеспечение уплаты таможенных пошлин
                        // денежными средствами
                        // 07 - перевозка уполномоченным экономическим
                        // оператором
                        // 08 - перевозка таможенным перевозчиком
                        if ("01".equals(Util.get(doc, "measure.code"))
                                || 
                        "07".equals(Util.get(doc, "measure.code"))
                                ||
                        "08".equals(Util.get(doc, "measure.code"))) {
                            // Each matching entry adds one, so duplicates are counted: two entries
                            // with codes 01 and 08 give 2.
                            countMDPguarantee = countMDPguarantee + 1;
                        }
                        
                        // Raised once for each code-01 entry whose guaranteeAmount is empty.
                        if ("01".equals(Util.get(doc, "measure.code"))
                            && IsEmptyProcedures.isEmptyOrNull(doc, 
                                    "guaranteeAmount")) {
                            
                            registerError("Для МДП c 16.04.2012г. должна " +
                                    "быть указана сумма фин. гарантий под " +
                                    "кодом 01 (Обеспечение уплаты " +
                                    "таможенных пошлин ... денежными " +
                                    "средствами).", "guaranteeAmount", 
                                    "ТД.52.3");
                        }
                        
                        // Codes 07 and 08 both need DocNumber, since the registry lookups below
                        // use it as their key.
                        if (("07".equals(Util.get(doc, "measure.code"))
                            || "08".equals(Util.get(doc, "measure.code")))
                            && IsEmptyProcedures.isEmptyOrNull(doc, 
                                    "DocNumber")) {
                            
                            registerError("Для МДП c 16.04.2012г. должен " +
                                    "быть указан номер в реестре УЭО под " +
                                    "кодом 07 или номер в реестре " +
                                    "таможенных перевозчиков под кодом " +
                                    "08.", "DocNumber", "ТД.52.4");
                        }
                    }
                    
                    // The three branches exclude each other because measure.code holds one value;
                    // entries with any other code get no registry or structure check.
                    if (EqualsProcedures.isEquals(doc, "measure.code", "07")) {
                        // DocNumber is the lookup key; a null result is reported as ТД.52.5, and
                        // the declarant comparison is skipped.
                        Instance ueo = ClassifierProcedures.
                                getValidSubjectLicensedClassifier(properties,
                                        "UeoClassifier", (String) Util.get(doc,
                                                "DocNumber"), null);
                        
                        if (ueo == null) {
                            registerError("Указанный номер не найден в " +
                                    "Реестре УЭО РБ.", "DocNumber", "ТД.52.5");
                        } else {
                            
                            // The registry's uniqueCode is compared with declarant.code only when
                            // the declarant's country is BY and declarant.code is filled;
                            // otherwise no mismatch can be reported.
                            if (EqualsProcedures.isEquals(decl,
                                    "declarantOrgRegCountryCode.alpha2",
                                    "BY")
                                    && !IsEmptyProcedures.isEmptyOrNull(decl,
                                            "declarant.code")
                                    && !EqualsProcedures.isEquals(ueo,
                                            "uniqueCode",
                                            (String) Util.get(decl,
                                                    "declarant.code"))) {
                                
                                registerError("УНП из реестра УЭО РБ не " +
                                        "совпадает с УНП декларанта.",
                                        "DocNumber", "ТД.52.6");
                            }
                        }
                    } else if (EqualsProcedures.isEquals(doc, "measure.code", 
                            "08")) {
                        // Same lookup and comparison as for code 07, but against
                        // FerryManClassifier, with the error codes ТД.52.7 and ТД.52.8.
                        Instance tp = ClassifierProcedures.
                                getValidSubjectLicensedClassifier(properties,
                                        "FerryManClassifier", (String) Util.get(
                                                doc, "DocNumber"), null);
                        
                        if (tp == null) {
                            registerError("Указанный номер не найден в " +
                                    "реестре таможенных перевозчиков РБ.", 
                                    "DocNumber", "ТД.52.7");
                        } else {
                            
                            if (EqualsProcedures.isEquals(decl,
                                    "declarantOrgRegCountryCode.alpha2",
                                    "BY")
                                    && !IsEmptyProcedures.isEmptyOrNull(decl,
                                            "declarant.code")
                                    && !EqualsProcedures.isEquals(tp,
                                            "uniqueCode",
                                            (String) Util.get(decl,
                                                    "declarant.code"))) {
                                
                                registerError("УНП из реестра таможенных " +
                                        "перевозчиков РБ не совпадает с УНП " +
                                        "декларанта.", "DocNumber", "ТД.52.8");
                            }
                        }
                    } else if (EqualsProcedures.isEquals(doc, "measure.code", 
                            "03")) {
                        String pattern = "/";
                        // Only code-03 entries get this structure check on DocNumber; the "/"
                        // pattern is passed twice, placed between the listed parts in the argument
                        // order.
                        validateFieldStructure(properties, doc, "", "\u0422\u0414.52.9", 
                                "DocNumber",  
                                "112", 
                                "customs5",
                                pattern, "ddSimple", "mmSimple", "yySimple",
                                pattern, "number5");
                    }
                }
            } finally {
                endSection("TDGuarantee");
            }
        }
        
        // Worked example: for dtType 01 and a non-ЭК direction, codes 01 and 08 give a count of 2,
        // and no entries give 0; both report ТД.52.2, and only a count of exactly one passes.
        // Entries with other codes, such as 03, are not counted.
        if ("01".equals(Util.get(decl, "dtType.code"))
            && !"ЭК".equals(Util.get(decl, "TransitDirectionCode"))
            && countMDPguarantee != 1) {
            registerError("Графа 52 \"Гарантия\". Для МДП c 16.04.2012г. " +
                    "должен быть указан код меры обеспечения 01 " +
                    "(Обеспечение уплаты таможенных пошлин ... " +
                    "денежными средствами), 07 (Перевозка ... " + 
                    "уполномоченным экономическим оператором) или 08 " +
                    "(Перевозка товаров ... таможенным перевозчиком).",
                    "TDGuarantee", "ТД.52.2");
        }
        
        // Returns the errors collected through registerError in the base class during this
        // validation.
        return errors();
    }
}
