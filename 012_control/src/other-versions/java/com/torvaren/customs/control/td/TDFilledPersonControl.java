/*
 * Checks box 50 of a declaration, the person who filled it in. validate first requires the
 * filler's surname, name and the declaration date, then checks each contact phone, checks the
 * identity document classifier only for the three electronic declaration types, checks the
 * power-of-attorney and customs-representative field groups, and finally compares several document
 * dates with the declaration date. All findings go through the inherited register methods and come
 * back from errors().
 */
package com.torvaren.customs.control.td;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

/** Проверки графы 50 (лицо, заполнившее декларацию). */
public class TDFilledPersonControl extends AbstractControl {

    private static final Logger LOG = Logger.getLogger(TDFilledPersonControl.class);

    @Override
    public List<ControlError> validate(Map<String, Object> context, Type type, Instance decl) {
        final String[] typesOfEPI = {"TDImEPI", "TDTrEPI", "TDTrNoTsEPI"};
        final List<String> typesNameList = new ArrayList<String>(Arrays.asList(typesOfEPI));
        // Exact match of the declaration's type name against the three names above; any other type
        // skips the identity document classifier check.
        final boolean isEPI = typesNameList.contains(decl.getType().getName());
        final Date declarationDate = (Date)Util.get(decl, "declarationDate");

        validateRequiredFields(decl, "Графа 50 \"Принципал\"", "ТД.50.1", "filler.surname", "filler.name",
        	"declarationDate");

        validateContactPhone(decl, context, type);

        if(isEPI) {
        	validateClassifierCodeField(context, type, declarationDate, decl, "Графа 50. Документ, удостоверяющий личность", 
        		"ТД.50-УЛ.1", "fillerIdentityCard");
        }

        validateLinkedFields(decl, "Графа 50. Доверенность", "ТД.50-Д.41", "filler.prDocNumber",
                "filler.prDocDate");
        validateLinkedFields(decl, "Графа 50. Таможенный представитель", "ТД.50-ТП.1",
                "fillerContractNumber", "fillerContractDate", "filler.certificateNumber",
                "fillerCertificateNumber.licenseNumber");

        // With no declaration date every date-order rule below is skipped, not reported.
        if(declarationDate != null) {
            // Only a warning: a declaration dated before today is still accepted.
            if (Util.getCurrentDate().after(declarationDate)) {
                registerWarning("Графа 50. Обратите внимание. Текущая дата (" + Format.c(Util.getCurrentDate()) +
                        ") больше, чем дата представления декларации в таможенный орган (" + Format.c(declarationDate) + ").",
                		"declarationDate", "ТД.50.5");
            }

            // The grant date must be strictly earlier, so a grant date equal to the declaration
            // date is an error.
            if (!IsEmptyProcedures.isEmptyOrNull(decl, "filler.dateOfGrant") &&
                    !((Date) Util.get(decl, "filler.dateOfGrant")).before(declarationDate)
            ) {
                registerError("Графа 50. Документ, удостоверяющий личность. Дата выдачи документа (" +
                        Format.c((Date) Util.get(decl, "filler.dateOfGrant")) +
                        ") должна быть меньше, чем дата представления декларации в таможенный орган (" + Format.c(declarationDate) + ").",
                		"filler.dateOfGrant", "ТД.50.6");
            }

            // Unlike the grant date, the power-of-attorney date may equal the declaration date;
            // only a later date is an error.
            if (!IsEmptyProcedures.isEmptyOrNull(decl, "filler.prDocDate") &&
                    ((Date) Util.get(decl, "filler.prDocDate")).after(declarationDate)
            ) {
                registerError("Графа 50. Доверенность. Дата выдачи документа, удостоверяющего полномочия (" +
                        Format.c((Date) Util.get(decl, "filler.prDocDate")) + "), должна быть меньше либо равна дате составления ТД (" + Format.c(declarationDate) + ").",
                		"filler.prDocDate", "ТД.50.7");
            }

            // The expiry must be strictly later, so expiry on the declaration date itself is an
            // error.
            if (!IsEmptyProcedures.isEmptyOrNull(decl, "filler.prDocDateOff") &&
                    !((Date) Util.get(decl, "filler.prDocDateOff")).after(declarationDate)
            ) {
                registerError("Графа 50. Доверенность. Срок действия документа, удостоверяющего полномочия (" +
                        Format.c((Date) Util.get(decl, "filler.prDocDateOff")) + "), должен быть больше, чем дата составления ТД (" + Format.c(declarationDate) + ").",
                		"filler.prDocDateOff", "ТД.50.8");
            }

            // The contract date must be strictly earlier; the same day fails, as with the grant
            // date.
            if (!IsEmptyProcedures.isEmptyOrNull(decl, "fillerContractDate") &&
                    !((Date) Util.get(decl, "fillerContractDate")).before(declarationDate)
            ) {
                registerError("Графа 50. Таможенный представитель. Дата выдачи договора с таможенным представителем (" +
                        Format.c((Date) Util.get(decl, "fillerContractDate")) + ") должна быть меньше, чем дата представления декларации в таможенный орган (" + Format.c(declarationDate) + ").",
                		"fillerContractDate", "ТД.50.9");
            }
        }

        return errors();
    }

	/** Проверка обязательных полей секции 'Контактные телефоны'. */
	private void validateContactPhone(Instance decl, Map<String, Object> context, Type type) {
		// A missing phone list skips all phone checks, while an empty list opens and closes the
		// section with nothing checked.
		Collection<Instance> colContactPhone = (Collection<Instance>)Util.get(decl, "TDContactPhoneList");
		if(colContactPhone != null) {
			beginSection("TDContactPhoneList", "Графа 50 \"Принципал\". Телефон № ");
			try {
				for(Instance contactPhone : colContactPhone) {
					Short index = (Short)Util.get(contactPhone, "sortIndex");
					// A phone without sortIndex is logged and checked under index 0, so its
					// findings are still reported rather than dropped.
					if(index == null) {
						LOG.error("Index in TDContactPhoneList is null");
						index = 0;
					}
					// The section index must be set before the required-field check, so that
					// check's findings belong to this phone entry.
					setIndexForSection("TDContactPhoneList", index);
					validateRequiredFields(contactPhone, "", "ТД.50.3", "phone");
				}
			}
			finally {
				// Runs in finally so the section opened above is closed even if a check throws.
				endSection("TDContactPhoneList");
			}
		}
	}
}
