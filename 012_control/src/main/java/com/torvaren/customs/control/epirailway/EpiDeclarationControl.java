/*
 * Checks a railway preliminary-information customs declaration and collects the resulting errors,
 * warnings and info messages through the register methods inherited from AbstractControl. validate
 * runs validateDeclarationPart, which checks header fields, the corrected registration number and
 * each consignment's taxpayer identifiers, and reports per-consignment totals. It then hands each
 * arrival vehicle and each consignment to its own control and merges their errors into the same
 * list. Section begin/index/end calls around those loops set the numbering prefix used for nested
 * messages.
 */
package com.torvaren.customs.control.epirailway;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class EpiDeclarationControl extends AbstractControl {
	
	@Override
	public List<ControlError> validate(Map<String, Object> nameResolver, Type type, Instance decl) {
		// Every check appends to the list held by the base class, so the value returned is
		// everything registered during this call plus anything already in that list.
		validateDeclarationPart(decl, nameResolver, type);
		return errors();
	}

	protected void validateDeclarationPart(Instance decl, Map<String, Object> nameResolver, Type type) {
		//Дата таможенной декларации
		validateRequiredFields(decl, "", "", "declarationDate");

		//Исходящий номер регистрации документа
		if (!Util.isEmptyOrNull(decl, "outNumber")) {
			if(Util.get(decl, "outNumber").toString().contains("/")){
				registerError("Символ \"/\" не допустим в графе Исходящий номер регистрации документа", "outNumber", "");
			}
		}

		//Признак электронного документа
		if(IsEmptyProcedures.isEmptyOrNull(decl, "electronicDocSign")
				|| !"ЭД".equals(Util.get(decl, "electronicDocSign")) && !"ОО".equals(Util.get(decl, "electronicDocSign"))) {
			registerError("Признак электронного документа должен содержать значение \"ЭД\", если ЭПИ формируется в виде электронного документа, в остальных случаях \"ОО\".", "electronicDocSign", "");
		}
		if(IsEmptyProcedures.isEmptyOrNull(decl, "electronicDocSign")) {
			registerWarning("Признак электронного документа должен содержать значение \"ЭД\", если ЭПИ формируется в виде электронного документа, в остальных случаях \"ОО\".", "electronicDocSign", "");
		}
		//код таможенного поста, приема и регистрации ДТ
		validateRequiredFields(decl, "", "", "arrivalCustomsOffice.code");

		// An unset flag counts as false, so the name is required unless the flag is explicitly
		// true.
		if ((IsEmptyProcedures.isEmptyOrNull(decl, "DeclarantEqualFlag") || !(Boolean) Util.get(decl, "DeclarantEqualFlag")) && IsEmptyProcedures.isEmptyOrNull(decl, "declarant.name")) {
			registerError("Поле \"Наименование лица, представившего предварительную информацию\" должно быть заполнено.", "declarant.name", "");
		}
		//Признак совпадения отправителя или получателя с декларантом
		if (IsEmptyProcedures.isEmptyOrNull(decl, "DeclarantEqualFlag") || !(Boolean) Util.get(decl, "DeclarantEqualFlag")) {
			validateRequiredFields(decl, "", "", "declarant.city");
		}
		//Вид транспортного средства при прибытии
		validateRequiredFields(decl, "Транспортное средство при прибытии", "", "transportKind.code");

		// The code check is skipped when the field is empty, so an empty code gets only the
		// required-field error from the line above.
		if(!IsEmptyProcedures.isEmptyOrNull(decl, "transportKind.code") && !"20".equals(Util.get(decl, "transportKind.code"))) {
			registerError("Транспортное средство при прибытии. \"Код вида транспортного средства\" должен содержать значение \"20\".", "transportKind.code", "");
		}

		if(IsEmptyProcedures.isEmptyOrNull(decl, "containerIndicator")) {
			registerError("Транспортное средство при прибытии. Поле \"Признак контейнерных перевозок\" должно содержать одно из значений \"0\" или \"1\".", "containerIndicator", "");
		}

		// Missing vehicle details are reported only once kind and container indicator are both
		// present.
		if(!IsEmptyProcedures.isEmptyOrNull(decl, "transportKind.code") && !IsEmptyProcedures.isEmptyOrNull(decl, "containerIndicator") && IsEmptyProcedures.isEmptySet(decl, "transportDetails")) {
			registerError("Отсутствует информация о транспортном средстве (транспортных средствах).", "TransportMainDetails.jump", "");
		}
		//Рег. номер корректируемой ЭПИ
		if(Util.get(decl, "regNumberEpiCorrect") != null) {
			// The value must split on "/" into at least three parts: letters only, then a date,
			// then anything.
			String[] regNumber = ((String)Util.get(decl, "regNumberEpiCorrect")).split("/");


			if(regNumber.length < 3) {
				registerError("Поле \"Рег. номер корректируемой ЭПИ\" не удовлетворяет структуре.", "regNumberEpiCorrect", "");
			}
			else if(!regNumber[0].matches("^[a-zA-Z]+$")){
				registerError("Поле \"Рег. номер корректируемой ЭПИ\" не удовлетворяет структуре.", "regNumberEpiCorrect", "");
			}
			else {
				//Проверка даты
				try {
					SimpleDateFormat sdf;
					Date d;
					// A six-character date is read as ddMMyy and anything else as dMMyy.
					// Non-lenient parsing rejects impossible dates such as 320125.
					if(regNumber[1].length() == 6) {
						sdf = new SimpleDateFormat("ddMMyy");
						sdf.setLenient(false);
						d = sdf.parse(regNumber[1]);
					}
					else {
						sdf = new SimpleDateFormat("dMMyy");
						sdf.setLenient(false);
						d = sdf.parse(regNumber[1]);
					}
					sdf = new SimpleDateFormat("dd.MM.yyyy");
					sdf.format(d);
					// cl1 stays at the current time when the declaration date is missing.
					Calendar cl1 = Calendar.getInstance();
					Calendar cl2 = Calendar.getInstance();
					if(Util.get(decl, "declarationDate") != null)
						cl1.setTime((Date)Util.get(decl, "declarationDate"));
					cl2.setTime(d);
					if(cl1.before(cl2)) {
						registerError("Дата из поля \"Рег. номер корректируемой ЭПИ\" не должна быть больше даты из поля \"Дата составления ЭПИ\".", "regNumberEpiCorrect", "");
					}
					else {
						// The window is declaration date minus 29 days. For a declaration dated
						// 31.01 at midnight, a date of 01.01 is earlier than 02.01 and fails,
						// while 02.01 passes.
						cl1.add(Calendar.DAY_OF_YEAR, -29);
						if(cl1.after(cl2)) {
							registerError("Дата из поля \"Рег. номер корректируемой ЭПИ\" не должна быть меньше даты из поля \"Дата составления ЭПИ\" больше чем на 30 дней.", "regNumberEpiCorrect", "");
						}
					}
				} catch (Exception e) {
					// Any exception here, including a parse failure or a declaration date that is
					// not a Date, is reported as a structure error.
					registerError("Поле \"Рег. номер корректируемой ЭПИ\" не удовлетворяет структуре.", "regNumberEpiCorrect", "");
				}
			}
		}






		//Коллекция товарной партии
		Collection<Instance> wares = Util.getCollection(decl, "wareConsignment");
		if(wares != null) {

			int countWares = 0;
			// The totals have one slot per consignment, indexed by its position in the collection.
			// A null sortIndex fails on unboxing.
			int[] placeQuantity = new int[wares.size()];
			BigDecimal[] grossWeight = new BigDecimal[wares.size()];
			BigDecimal[] unitAmount = new BigDecimal[wares.size()];
			Arrays.fill(grossWeight, new BigDecimal(0));
			Arrays.fill(unitAmount, new BigDecimal(0));
			int position = 0;
			boolean carrierErrorRegistered = false;


			for(Instance wareCon : wares) {
				short sortIndex = (Short) Util.get(wareCon, "sortIndex");
				int wareIndex = position++;
				// countWares is a single running total over every consignment, not a
				// per-consignment count.
				countWares += Util.getCollectionSize(wareCon, "wares");
				Collection<Instance> wareCollection = Util.getCollection(wareCon, "wares");
				if (wareCollection != null) {
					for (Instance ware : wareCollection) {
						if(Util.get(ware, "placeQuantity") != null)
							placeQuantity[wareIndex] += (Integer)Util.get(ware, "placeQuantity");
						if(Util.get(ware, "grossWeight") != null)
							grossWeight[wareIndex] = grossWeight[wareIndex].add(new BigDecimal(((Double) Util.get(ware, "grossWeight")) + ""));
						if(Util.get(ware, "unitAmount") != null)
							unitAmount[wareIndex] = unitAmount[wareIndex].add(new BigDecimal(((Double) Util.get(ware, "unitAmount")) + ""));
					}

				}
				//Графа 2: при особых отметках <> МП и стране отправителя 112 || 643 || 398 || 051 || 417 должен быть указан идентификатор
				String goodsFeatureCode = (String) Util.get(wareCon, "goodsFeatureCode");
				// A null feature code is not "МП", so the identifier checks also run when the code
				// is missing.
				if(!"МП".equals(goodsFeatureCode)) {
					// The country code is matched as a substring of the comma-separated list of
					// codes.
					if (!IsEmptyProcedures.isEmptyOrNull(wareCon, "senderCountry.code") && "112,643,398,051,417".contains(Util.get(wareCon, "senderCountry.code").toString())) {
						if (IsEmptyProcedures.isEmptyOrNull(wareCon, "sender.code") && IsEmptyProcedures.isEmptyOrNull(wareCon, "sender.uniqueNumber") && IsEmptyProcedures.isEmptyOrNull(wareCon, "senderIdCard.number"))  {
							registerError("Графа 2. Должен быть указан Идентификатор налогоплательщика.", "senderOrgRegCountryCode.code", "ТД.50.1");
						}
					}
					//Графа 8
					if (!IsEmptyProcedures.isEmptyOrNull(wareCon, "recipientCountry.code") && "112,643,398,051,417".contains(Util.get(wareCon, "recipientCountry.code").toString())) {
						if (IsEmptyProcedures.isEmptyOrNull(wareCon, "recipient.code") && IsEmptyProcedures.isEmptyOrNull(wareCon, "recipient.uniqueNumber") && IsEmptyProcedures.isEmptyOrNull(wareCon, "recipientIdCard.number")) {
							registerError("Графа 8. Должен быть указан Идентификатор налогоплательщика.", "recipientOrgRegCountryCode.code", "ТД.50.1");
						}
					}
					//Графа 50
					if (!IsEmptyProcedures.isEmptyOrNull(decl, "carrierCountry.code") && "112,643,398,051,417".contains(Util.get(decl, "carrierCountry.code").toString())) {
						// The carrier fields belong to the declaration, not to the consignment, so
						// the flag limits this error to one message however many consignments
						// qualify.
						if (!carrierErrorRegistered && IsEmptyProcedures.isEmptyOrNull(decl, "carrier.code")) {
							registerError("Графа 50. Должен быть указан Идентификатор налогоплательщика.", "carrierCountry.code", "ТД.50.2");
							carrierErrorRegistered = true;
						}
					}
					//Графа 14
					if (!IsEmptyProcedures.isEmptyOrNull(wareCon, "declarantCountry.code") && "112,643,398,051,417".contains(Util.get(wareCon, "declarantCountry.code").toString())) {
						if (IsEmptyProcedures.isEmptyOrNull(wareCon, "declarant.code") && IsEmptyProcedures.isEmptyOrNull(wareCon, "declarant.uniqueNumber")) {
							registerError("Графа 14. Должен быть указан Идентификатор налогоплательщика.", "declarantOrgRegCountryCode.code", "ТД.50.2");
						}
					}
				}
			}

			// One set of info lines is produced per consignment, numbered from 1, and zero totals
			// are left out. The goods count shown is the same total for each consignment.
			for(int i = 0; i < placeQuantity.length; i++) {
				if(countWares != 0)
				registerInfo("Товарная партия №" + (i+1) + " - Обратите внимание: Сумма \"Количество товаров\" = " + countWares, null, "");
				if(placeQuantity[i] != 0)
				registerInfo("Товарная партия №" + (i+1) + " - Обратите внимание: Сумма \"Количество грузовых мест\" = " + placeQuantity[i], null, "");
				if(grossWeight[i].doubleValue() != 0)
				registerInfo("Товарная партия №" + (i+1) + " - Обратите внимание: Сумма \"Вес брутто(кг)\" = " + grossWeight[i], null, "");
				if(unitAmount[i].doubleValue() != 0)
				registerInfo("Товарная партия №" + (i+1) + " - Обратите внимание: Сумма \"Количество товара в доп. единицах измерения\" = " + unitAmount[i], null, "");
			}
		}

		//Сведения о перевозчике
		validateRequiredFields(decl, "", "", "carrier.city", "carrierCountry.alpha2", "carrier.name");

		// Arrival vehicles are validated before consignments, so their messages come first in the
		// list.
		validateArrival(decl, nameResolver, type);

		validateWareConsigment(decl, nameResolver, type);



	}

	private void validateArrival(Instance decl, Map<String, Object> nameResolver, Type type) {
		//Транспортные средства при прибытии(transportDetails)
		Collection<Instance> transport = (Collection<Instance>) Util.get(decl, "transportDetails");
		if (transport != null) {
			// The finally block closes the section even when a nested control throws, so later
			// messages do not keep this prefix.
			beginSection("transportDetails", "Транспортные средства при прибытии. Транспортное средство № ");
			try {
				for (Instance transportA : transport) {
					Integer relIndex;
					try {
						// A sortIndex that does not parse as an integer falls back to index 0.
						relIndex = Integer.valueOf(Format.c(Util.get(transportA, "sortIndex")));
					} catch (NumberFormatException e) {
						relIndex = null;
					}
					if (relIndex == null) {
						relIndex = 0;
					}
					setIndexForSection("transportDetails", relIndex);
					this.validateArrivalTransport(transportA, nameResolver, type);
				}
			} finally {
				this.endSection("transportDetails");
			}
		}
	}

	private void validateWareConsigment(Instance decl, Map<String, Object> nameResolver, Type type) {
		//Сведения о товарной партии проверять на наличие
		if (Util.getCollectionSize(decl, "wareConsignment") == 0) {
			registerError("Сведения о товарной партии должны быть заполнены.", "wareConsignment", "");
		}
		Collection<Instance> transport = Util.getCollection(decl, "wareConsignment");
		if (transport != null) {
			this.beginSection("wareConsignment", "Товарная партия № ");
			int partIndex = 0;
			for(Instance part : transport) {
				// Consignments are numbered 1, 2, … by their position in the collection, not by
				// their own sortIndex.
				Integer relIndex = ++partIndex;
				this.setIndexForSection("wareConsignment", relIndex);
				this.validateWarePart(part, nameResolver, type);
			}

			this.endSection("wareConsignment");
		}
	}

	private void validateArrivalTransport(Instance transport, Map<String, Object> nameResolver, Type type) {
		// Each vehicle gets a fresh control, and only its returned errors are copied into this
		// control's list.
		EpiArrivalTransportControl control = new EpiArrivalTransportControl();
		errors().addAll(control.validate(nameResolver(), nameResolver, type, transport));
	}

	private void validateWarePart(Instance part, Map<String, Object> nameResolver, Type type) {
		// As for vehicles, each consignment gets a fresh control, and its errors are appended
		// after those already collected.
		EpiWareConsigmentControl control = new EpiWareConsigmentControl();
		errors().addAll(control.validate(nameResolver(), nameResolver, type, part));
	}


}
