/*
 * Runs the logical checks for the transport section of a declaration, covering box 18
 * (departure/arrival transport means) and box 19 (container indicator), and returns the collected
 * errors. validate first runs the per-vehicle box 18 checks through
 * validateDepartureArrivalTransport, then checks box 19 against the container numbers found on the
 * wares. The box 18 loop opens a named section and sets each vehicle's sortIndex on it before
 * checking that vehicle, and closes the section when the loop ends. Tractor counts gathered in the
 * loop are checked only after the section is closed.
 */
package com.torvaren.customs.control.td;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.ControlProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Контрольные процедуры ТД для секции "Транспорт".
 *
 */
public class TDTransportControl extends AbstractControl {

	private static final Logger LOG = Logger.getLogger(TDTransportControl.class);

	/**
	 * Функция осуществляет логический контроль указанного документа.
	 *
	 * @return Список найденных ошибок в порядке их обнаружения.
	 */
	@Override
	public List<ControlError> validate(Map<String, Object> protocolParams, Type classifiers, Instance declaration) {
		//Графа 18.
		validateDepartureArrivalTransport (declaration, protocolParams, classifiers);

		//Графа 19 "Контейнер"
		if (validateRequiredField(declaration, "Графа 19", "ТД.19.1", "containerIndicator")) {
			// True when at least one ware carries a non-empty TDContainerNumber set; both
			// consistency checks below compare the indicator against this.
			boolean hasContainers = !IsEmptyProcedures.isEmptySetInSet(declaration, "wares", "TDContainerNumber");
			// Boolean.FALSE.equals and Boolean.TRUE.equals are null-safe, so a null or non-Boolean
			// indicator falls through to the ТД.19.2 branch.
			if (Boolean.FALSE.equals(Util.get(declaration, "containerIndicator"))) {
				if (hasContainers) {
					this.registerError(
							"Графа 19 \"Контейнер\" содержит значение \"0\", хотя существуют товары, перемещаемые в контейнере.",
							"containerIndicator", "ТД.19.3", Boolean.TRUE);
				}
			} else if (Boolean.TRUE.equals(Util.get(declaration, "containerIndicator"))) {
				if (!hasContainers) {
					this.registerError(
							"Графа 19 \"Контейнер\" содержит значение \"1\", хотя отсутствуют товары, перемещаемые в контейнере.",
							"containerIndicator", "ТД.19.4", Boolean.FALSE);
				}
			} else {
				this.registerError("Графа 19 \"Контейнер\" должна содержать значение \"0\" или \"1\".",
						"containerIndicator", "ТД.19.2");
			}
		}

		// Reached after both the box 18 and box 19 checks have registered their findings.
		return errors();
	}

	private void validateDepartureArrivalTransport (Instance declaration, Map<String, Object> protocolParams, Type classifiers) {
		String customsModeCodeMPO = (String) Util.get(declaration, "customsModeCodeMPO");
		String declarationFeatureCode = (String) Util.get(declaration, "DeclarationFeatureCode");

		// In mode "ВН" box 18 must be empty, and the method returns at once, so no per-vehicle
		// checks or tractor counts run.
		if ("ВН".equals(customsModeCodeMPO)) {
			if (Util.getCollectionSize(declaration,"TDDATransportMeans") > 0) {
				this.registerError("Графа 18 \"Идентификация ТС при отправлении/прибытии\" должна быть не заполнена.", "TDDATransportMeans", "");
			}
			return;
		}

		Date declDate = (Date) Util.get(declaration, "declarationDate");
		// Cut-off date: declarations dated before it count code "002" as a tractor, later ones
		// count codes 303 to 307.
		Date initialDate = (Date)Format.b(Date.class, "01.08.2017");

		Collection<Instance> colDATransport = (Collection<Instance>) Util.get(declaration, "TDDATransportMeans");
		// A null collection skips all box 18 checks; an empty one runs the loop zero times, so
		// both counters stay 0 and no ТД.18.18 error can arise.
		if (colDATransport != null) {
			int count002 = 0;
			int countTractor = 0;

			// Opened before the loop and closed in the finally block, so the section ends even if
			// a check throws.
			beginSection("TDDATransportMeans", " Графа 18. Транспортное средство № ");
			try {
				for (Instance transport : colDATransport) {

					Short index = (Short) Util.get(transport , "sortIndex");
					// A missing sortIndex is logged and replaced by 0, so the vehicle is still
					// checked and its findings are reported under index 0.
					if (index == null) {
						LOG.error("Index in TDDATransportMeans is null");
						index = 0;
					}
					this.setIndexForSection("TDDATransportMeans", index);

					if (declDate!= null && declDate.before(initialDate)) {
						validateRequiredFields(transport, "", "ТД.18.3", "TypeTransportCode.code");
						this.validateClassifierCodeField(protocolParams, classifiers, null, transport, "", "ТД.18.4", "TypeTransportCode");
					} else {
						validateRequiredFields(transport, "", "ТД.18.3", "TypeTransportCode.code");
						this.validateClassifierCodeField(protocolParams, classifiers, null, transport, "", "ТД.18.4", "TypeTransportCode");
					}

					if (EqualsProcedures.isEquals(transport, "TypeTransportCode.code", "002")) {
						++count002;
					}
					if (EqualsProcedures.isEquals(transport, "TypeTransportCode.code", "303") ||
							EqualsProcedures.isEquals(transport, "TypeTransportCode.code", "304") ||
							EqualsProcedures.isEquals(transport, "TypeTransportCode.code", "305") ||
							EqualsProcedures.isEquals(transport, "TypeTransportCode.code", "306") ||
							EqualsProcedures.isEquals(transport, "TypeTransportCode.code", "307")) {
						++countTractor;
					}

					// For border transport kinds 30, 31 and 32 the registration number is
					// required. A missing mark code is only reported as info, and only when both
					// transportMarkCode and MarkiTSCode are empty.
					if (EqualsProcedures.isExistsAtLeastOneValue(transport, "BorderTransport.code", new String[]{"30", "31", "32"})) {
						validateRequiredFields(transport, "", "ТД.18.5", "transportRecord.transportNumReg");
						if (IsEmptyProcedures.isEmptyOrNull(transport, "transportMarkCode.code") && IsEmptyProcedures.isEmptyOrNull(transport, "MarkiTSCode.code")) {
							this.registerInfo("Обратите внимание: код марки транспортного средства не заполнен", "transportMarkCode.code", "ТД.18.6");
						}
					}

					String borderTransportCode = (String) Util.get(transport, "BorderTransport.code");
					String countryCode = (String) Util.get(transport, "transportMeansNationality.code");
					if (validateRequiredField(transport, "Графа 18 \"Идентификация ТС при отправлении/прибытии\"", "ТД.18.1", "BorderTransport.code")) {
						// String.contains tests whether the code occurs as a substring of the
						// comma-joined list, so "71" matches.
						if ("50,71,72".contains(borderTransportCode)) {
							this.registerError("Поле \"Код вида\" не должен быть равен \"50\", \"71\", \"72\".", "BorderTransport.code", "");
						}
					}
					// The else-if branch tests the exact negation of this condition. So, for
					// example, code "31" with no ПТД feature and no МП mode requires a
					// nationality, while code "40" or a ПТД feature requires it to be empty.
					if (borderTransportCode == null || !"30,31,32,90".contains(borderTransportCode) || "ПТД".equals(declarationFeatureCode) || "МП".equals(customsModeCodeMPO)) {
						if (countryCode != null) {
							this.registerError("Поле \"Код страны регистрации транспортного средства\" должно быть не заполнено.", "transportMeansNationality.code", "ТД.18.6");
						}
					} else if (borderTransportCode != null && "30,31,32,90".contains(borderTransportCode) && !"ПТД".equals(declarationFeatureCode) && !"МП".equals(customsModeCodeMPO)) {
						this.validateRequiredFields(transport, "", "ТД.18.5", "transportMeansNationality.code");
					}
					String vin = (String) Util.get(transport, "transportRecord.vin");
					// The VIN rule depends only on the border code and the ПТД feature: a VIN must
					// be empty when the code is null, is not in 30, 31, 32, 90, or the feature is
					// ПТД.
					if ((borderTransportCode != null ? !"30,31,32,90".contains(borderTransportCode) : true)
							|| "ПТД".equals(declarationFeatureCode)) {
						if (vin != null) {
							this.registerError(
									"Поле \"Номер шасси (VIN)\" должно быть не заполнено.",
									"transportRecord.vin", "ТД.18.6");
						}
					}
					// The transport identifier is required under the same condition that allows a
					// VIN.
					if (borderTransportCode != null && "30,31,32,90".contains(borderTransportCode)
							&& !"ПТД".equals(declarationFeatureCode)) {
						this.validateRequiredFields(transport, "", "ТД.18.5", "transportRecord.transportIdentifier");
					}
					// VIN problems raise warnings, not errors. The length must be exactly 17, and
					// the character class excludes I, O and Q, so "1HGCM82633A00435O" gets
					// ТД.18.10 for the letter O.
					if (!IsEmptyProcedures.isEmptyOrNull(transport, "transportRecord.vin")) {
						if (vin.length() != 17) {
							this.registerWarning("Поле \"Номер шасси (VIN)\" должно содержать 17 символов.", "transportRecord.vin", "ТД.18.9");
						}
						String notValidSymbols = ControlProcedures.getNotValidSymbols(vin, "[^A-HJ-NPR-Z0-9]");
						if (!"".equals(notValidSymbols)) {
							this.registerWarning("Номер шасси (VIN) содержит некорректный(-ые) символ(-ы): " + notValidSymbols + ".", "transportRecord.vin", "ТД.18.10");
						}
					}
				}
			} finally {
				// Closes the section before the tractor totals are checked.
				this.endSection("TDDATransportMeans");
			}
			// Before initialDate only code "002" counts as a tractor. From it on, codes 303 to 307
			// count, and more than one raises ТД.18.18.
			if (count002 > 1 && declDate != null && declDate.before(initialDate)) {
				this.registerError("В графе 18 \"Идентификация ТС при отправлении/прибытии\" должен быть указан только один тягач.",
						"TDDATransportMeans", "ТД.18.18");
			}
			// From the cut-off date on, only the 303 to 307 count is checked, so several "002"
			// vehicles raise no error then.
			if (countTractor > 1 && declDate != null && !declDate.before(initialDate)) {
				this.registerError("В графе 18 \"Идентификация ТС при отправлении/прибытии\" должен быть указан только один тягач.",
						"TDDATransportMeans", "ТД.18.18");
			}

		}
	}

}
