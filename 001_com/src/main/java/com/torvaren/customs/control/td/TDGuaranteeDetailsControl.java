/*
 * Checks each guarantee-details entry of a declaration. The guarantee certificate number must be
 * filled when the document kind code is 07041, and must be empty for every other kind code. Errors
 * are registered inside a named section whose index is set per entry from its sortIndex. The
 * section is closed in a finally block, so it is ended even if a check throws.
 */
package com.torvaren.customs.control.td;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

public class TDGuaranteeDetailsControl extends AbstractControl {
	private static final Logger LOG = Logger.getLogger(TDGuaranteeDetailsControl.class);

	@Override
	public List<ControlError> validate(Map<String, Object> typeMap, Type type, Instance declaration) {
		@SuppressWarnings("unchecked")
		Collection<Instance> guaranteeDetails = (Collection<Instance>) Util.get(declaration, "TDGuaranteeDetails");
		// A declaration without this collection yields no guarantee errors. An empty collection
		// opens and closes the section without registering anything.
		if (guaranteeDetails == null) {
			return errors();
		}

		beginSection("TDGuaranteeDetails", "Сведения о документе подтверждающем предоставление (непредоставление) обеспечения № ");
		try {
			String docKindCode;
			String guarangteeCertificateId;
			Short idx;
			for (Instance guaranteeDetail : guaranteeDetails) {
				idx = (Short) Util.get(guaranteeDetail, "sortIndex");
				// A missing sortIndex is logged and replaced by 0, so that entry's errors are
				// still reported, under index 0.
				if (idx == null) {
          LOG.error("Index in TDGuaranteeDetails is null");
          idx = 0;
        }
				setIndexForSection("TDGuaranteeDetails", idx);

				docKindCode = (String) Util.get(guaranteeDetail, "docKind.code");
				guarangteeCertificateId = (String) Util.get(guaranteeDetail, "guarangteeCertificateID");
				// A null kind code fails this equality test and takes the else branch, so a filled
				// certificate number is then reported as an error.
				if ("07041".equals(docKindCode)) {
					if (guarangteeCertificateId == null) {
						registerError("Для кода документа 07041 поле \"№ свидетельства о предоставленном обеспечении (РБ, код 07041)\" должно быть заполнено.",
								"guarangteeCertificateID", "ТД.40.2");
					}
				} else {
					if (guarangteeCertificateId != null) {
						registerError("Поле \"№ свидетельства о предоставленном обеспечении (РБ, код 07041)\" должно быть заполнено только для кода 07041.",
                "guarangteeCertificateID", "ТД.40.2");
					}
				}
			}
		} finally {
			endSection("TDGuaranteeDetails");
		}

		return errors();
	}

}
