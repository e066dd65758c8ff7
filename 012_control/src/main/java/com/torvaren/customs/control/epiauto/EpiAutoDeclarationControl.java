package com.torvaren.customs.control.epiauto;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Класс декларации ЭПИ на автотранспорт
 */
public class EpiAutoDeclarationControl extends AbstractControl {

	@Override
	public List<ControlError> validate(Map<String, Object> constants, Type declType, Instance declaration) {
		
		// All checks, including those of the nested controls, add to the single list returned
		// here.
		validateDeclarationPart(declaration, constants, declType); // валидируем раздел "Общие сведения"
		
		return errors();
	}
	

	/**
	 * Валидирует секцию общих сведений декларации.
	 * 
	 * @param declarationc Валидируемая декларация.
	 * @param constants Константы.
	 * @param declType Тип декларации.
	 */
	protected void validateDeclarationPart(Instance declarationc, Map<String, Object> constants,
			Type declType) {
			
		// Валидация поля "Дата заполнения декларации":
		validateRequiredFields(declarationc, "", "", "declarationDate");
		
		// Валидация поля "Признак электронного документа":
		if (IsEmptyProcedures.isEmptyOrNull(declarationc, "electronicDocSign")
				|| (!("ЭД".equals(Util.get(declarationc, "electronicDocSign"))
						|| "ОО".equals(Util.get(declarationc, "electronicDocSign"))))) {
			registerError(
					"Признак электронного документа должен содержать значение \"ЭД\", "
							+ "если ЭПИ формируется в виде электронного документа, в остальных случаях \"ОО\"",
					"electronicDocSign", "");
		}
							
		// Валидация поля "Наименование лица, представившего предварительную информацию":
		if ((IsEmptyProcedures.isEmptyOrNull(declarationc, "DeclarantEqualFlag") || !(Boolean) Util
				.get(declarationc, "DeclarantEqualFlag"))
				&& IsEmptyProcedures.isEmptyOrNull(declarationc, "declarant.name")) {
			registerError(
					"Поле \"Наименование лица, представившего предварительную информацию\" должно быть заполнено.",
					"declarant.name", "");
		}
										
		// Валидация блока "Страна принадлежности (местоположения)" 
		// заполняется только если поле "признак совпадения" - "нет":
		if (IsEmptyProcedures.isEmptyOrNull(declarationc, "DeclarantEqualFlag")
						|| !(Boolean) Util.get(declarationc, "DeclarantEqualFlag")) {
			// The city and country are required under the same condition as the declarant name.
			validateRequiredFields(declarationc, "", "", "declarant.city", "declarantCountry.alpha2");
		}
		
		// Валидация поля "Код вида транспортного средства":
		if (!(("30".equals(Util.get(declarationc, "transportKind.code"))) || ("31"
						.equals(Util.get(declarationc, "transportKind.code"))) || ("32"
									.equals(Util.get(declarationc, "transportKind.code"))) || ("90"
												.equals(Util.get(declarationc, "transportKind.code"))))) {
			registerError(
					"Поле \"Код вида транспортного средства\" должно содержать одно из значений 30, 31, 32, 90.",
							"transportKind.code", "");
		}
					
		// Валидация блока TransportDetails "Транспортные средства при прибытии"
		if (IsEmptyProcedures.isEmptySet(declarationc, "transportDetails")) {
			// The missing-vehicle error is attached to the jump field, not to transportDetails
			// itself.
			registerError("Отсутствует информация о транспортном средстве при прибытии.",
							"TransportMainDetails.jump", "");
		}
		
		// Транспортное средство при прибытии имеет код 30 - должно иметь количественное 
		// значение вхождений блока не более 1.
		if (("30".equals(Util.get(declarationc, "transportKind.code"))) && (Util
					.getCollectionSize(declarationc, "transportDetails") > 1)) {
			registerError(
					"Транспортное средство при прибытии должно содержать не более одной записи.",
							"transportDetails", "");
		}
		
		// Транспортное средство при прибытии имеет код 31 - должно иметь количественное 
		// значение вхождений блока 2
		if (("31".equals(Util.get(declarationc, "transportKind.code"))) && (Util
						.getCollectionSize(declarationc, "transportDetails") != 2)) {
			registerError("Транспортное средство при прибытии должно содержать две записи.",
							"", "");
		}
	
		// Транспортное средство при прибытии имеет код 32 - должно иметь количественное 
		// значение вхождений блока 3
		if (("32".equals(Util.get(declarationc, "transportKind.code"))) && (Util
				.getCollectionSize(declarationc, "transportDetails") != 3)) {
			registerError("Транспортное средство при прибытии должно содержать три записи.",
										"", "");
		}
	
		// регистрационный номер корректируемой/аннулируемой ЭПИ
		if (Util.get(declarationc, "regNumberEpiCorrect") != null) {
			// The number must split on "/" into at least three parts, and the first part must be
			// letters only. For example, "ABC/050324/0000001" gives three parts. Parts after the
			// second are not checked here.
			String[] regNumberEpiCorrect = ((String) Util.get(declarationc, "regNumberEpiCorrect"))
					.split("/");
			if (regNumberEpiCorrect.length < 3) {
				registerError("Поле \"Рег. номер корректируемой ЭПИ\" не удовлетворяет структуре.",
						"regNumberEpiCorrect", "");
			} else if (!regNumberEpiCorrect[0].matches("^[a-zA-Z]+$")) {
				registerError("Поле \"Рег. номер корректируемой ЭПИ\" не удовлетворяет структуре.",
						"regNumberEpiCorrect", "");
			} else {
				// Any exception in this block is reported as the same structure error as a
				// malformed number, including a parse failure or a declaration date that is not a
				// Date.
				try {
					// вторая часть номера - дата в формате ddMMyy (или dMMyy)
					Date date;
					SimpleDateFormat format;
					// A six-character middle part is read as ddMMyy, for example "050324" as 5
					// March 2024. Any other length is read as dMMyy, for example "50324". A day or
					// month out of range is not rolled over but fails the parse.
					if (regNumberEpiCorrect[1].length() == 6) {
						format = new SimpleDateFormat("ddMMyy");
					} else {
						format = new SimpleDateFormat("dMMyy");
					}
					format.setLenient(false);
					date = format.parse(regNumberEpiCorrect[1]);
					new SimpleDateFormat("dd.MM.yyyy").format(date);
					
					Calendar c1 = Calendar.getInstance();
					Calendar c2 = Calendar.getInstance();
					// Without a declaration date, c1 keeps the current moment, so both date checks
					// are measured against now.
					if (Util.get(declarationc, "declarationDate") != null) {
						c1.setTime((Date) Util.get(declarationc, "declarationDate"));
					}
					c2.setTime(date);
					
					// A registration date later than the declaration date is an error. The parsed
					// date falls at midnight, so a date on the same day as the declaration date
					// passes.
					if (c1.before(c2)) {
						registerError(
								"Дата из поля \"Рег. номер корректируемой ЭПИ\" не должна быть больше даты из поля \"Дата составления ЭПИ\".",
								"regNumberEpiCorrect", "");
					} else {
						// The window runs back 29 days from the declaration date, and an earlier
						// registration date is an error. For example, with a declaration date of
						// 31.01 the cut-off is 02.01, so 02.01 passes and 01.01 is rejected.
						c1.add(Calendar.DAY_OF_YEAR, -29);
						if (c1.after(c2)) {
							registerError(
									"Дата из поля \"Рег. номер корректируемой ЭПИ\" не должна быть меньше даты из поля \"Дата составления ЭПИ\" больше чем на 30 дней.",
									"regNumberEpiCorrect", "");
						}
					}
				} catch (Exception e) {
					registerError("Поле \"Рег. номер корректируемой ЭПИ\" не удовлетворяет структуре.",
							"regNumberEpiCorrect", "");
				}
			}
		}
		
		// Валидация секций параметров транспортного средства при прибытии
		validateArrival(declarationc, constants, declType);
		
		// Валидация секций сведений о перевозках
		validateWareMainConsigment(declarationc, constants, declType);
		Collection<Instance> wareMainConsigment = Util.getCollection(declarationc,
				"wareMainConsignment");
		if (wareMainConsigment != null) {
			/* Если поле "Карнет ТИР" имеет значение "Нет", то 
			 * количество значений блока "Товарные партии" не более 1.
			 */
			for (Instance wareMainCon : wareMainConsigment) {
				if (Util.get(wareMainCon, "carnetIndicator") != null) {
					// carnetIndicator must be a Boolean here. A missing flag skips the check.
					if (!((boolean) Util.get(wareMainCon, "carnetIndicator"))) {
						// This counts the declaration-level consignments, not those inside this
						// entry. The error is registered once for every transport entry whose
						// carnet flag is false.
						if (Util.getCollectionSize(declarationc, "wareConsignment") > 1) {
							registerError(
									"В товарных партиях должна быть только одна запись.", "",
									"");
						}
					}
				}
			}
		}
		
		// Валидация блока "Товарные партии":
		
		// Заполняется для каждой товарной партии, указанной в блоке «Сведения о товарной 
		// партии».
		Collection<Instance> wareConsignment = Util.getCollection(declarationc,
				"wareConsignment");
		
		if (wareConsignment != null) {
			int countPlaces = 0; // Количество грузовых мест
			int countWares = 0; // Количество товаров
			
			int[] placeQuantity = new int[wareConsignment.size()]; // Количество грузовых мест
			BigDecimal[] grossWeight = new BigDecimal[wareConsignment.size()]; // Вес брутто (кг)
			BigDecimal[] unitAmount = new BigDecimal[wareConsignment.size()]; // Количество товара в доп. единицах изм.
			BigDecimal[] quantity = new BigDecimal[wareConsignment.size()]; // Количество товара в спец. ед. изм.
			BigDecimal[] exciseQuantity = new BigDecimal[wareConsignment.size()]; // Количество подакцизного товара
			BigDecimal[] dueQuantity = new BigDecimal[wareConsignment.size()]; // Количество подконтрольного товара
			
			for (int i = 0; i < placeQuantity.length; i++) {
				placeQuantity[i] = 0;
				grossWeight[i] = new BigDecimal(0);
				unitAmount[i] = new BigDecimal(0);
				quantity[i] = new BigDecimal(0);
				exciseQuantity[i] = new BigDecimal(0);
				dueQuantity[i] = new BigDecimal(0);
			}
			int position = 0;
			for (Instance wareCon : wareConsignment) {
				 // Each consignment's totals go to the slot of its position, 0 for the first.
				 int slot = position++;
				countWares += Util.getCollectionSize(wareCon, "wares");
				
				/* "Количество грузовых мест (всего)" (blok) - формируется автоматически как сумма 
				 * значений поля «Общее количество грузовых мест» из всех значений блока «Товарные
				 * партии».
				 * 
				 * "Вес брутто (кг)" (blok) формируется автоматически как сумма значений поля 
				 * «Вес брутто (кг)» из всех значений блока «Товарные партии».
				 * 
				 * "Количество товара в доп. единицах измерения" - формируется автоматически как 
				 * сумма значений поля «Количество товара в доп. единице измерения» из всех 
				 * значений блока «Товарные партии».
				 * 
				 * "Количество товара в специфической единице измерения" формируется автоматически 
				 * как сумма значений поля «Количество товара в специфических единицах измерения» 
				 * из всех значений блока «Товарные партии».
				 * 
				 * "Количество подакцизного товара" формируется автоматически как сумма значений 
				 * поля «Количество подакцизного товара» из всех значений блока «Товарные партии»
				 * 
				 * "Количество подконтрольного товара" формируется автоматически как сумма значений 
				 * поля «Количество подконтрольного товара» из всех значений блока «Товарные 
				 * партии»
				 */
				Collection<Instance> wares = Util.getCollection(wareCon, "wares");
				if (wares != null) {	
					for (Instance ware : wares) {
						
						if (Util.get(ware, "placeQuantity") != null) {
							countPlaces += (int) Util.get(ware, "placeQuantity");
						}
						
						if (Util.get(ware, "placeQuantity") != null) {
							placeQuantity[slot] += (int) Util.get(ware, "placeQuantity");
						}
						
						if (Util.get(ware, "grossWeight") != null) {
							// The double is turned into BigDecimal through its string form, so 0.1
							// adds exactly 0.1 and not the binary expansion of the double.
							grossWeight[slot] = grossWeight[slot].add(new BigDecimal(
											((double) Util.get(ware, "grossWeight")) + ""));
						}
						
						if (Util.get(ware, "unitAmount") != null) {
							unitAmount[slot] = unitAmount[slot].add(new BigDecimal(
											((double) Util.get(ware, "unitAmount")) + ""));
						}
						
						if (Util.get(ware, "quantity") != null) {
							quantity[slot] = quantity[slot].add(new BigDecimal(
									((double) Util.get(ware, "quantity")) + ""));
						}
						
						if (Util.get(ware, "exciseQuantity") != null) {
							exciseQuantity[slot] = exciseQuantity[slot].add(new BigDecimal(
									((double) Util.get(ware, "exciseQuantity")) + ""));
						}
						
						if (Util.get(ware, "dueQuantity") != null) {
							dueQuantity[slot] = dueQuantity[slot].add(new BigDecimal(
									((double) Util.get(ware, "dueQuantity")) + ""));
						}
					}
				}
			}
			// The totals are only reported when the transport section has entries.
			if (countPlaces != 0 && Util.getCollectionSize(declarationc, "wareMainConsignment") > 0) {
				registerInfo("Сведения о перевозках - Обратите внимание: Сумма \"Количество грузовых мест\" = "
						+ countPlaces, null, "");
			}
			
			if (countWares != 0 && Util.getCollectionSize(declarationc, "wareMainConsignment") > 0) {
				registerInfo("Сведения о перевозках - Обратите внимание : Сумма \"Количество товаров\" = "
						+ countWares, null, "");
			}
			
			// Totals are kept and printed in position order, as the consignments' sections are
			// numbered.
			for (int i = 0; i < Util.getCollectionSize(declarationc, "wareConsignment"); i++) {
				
				
				if (placeQuantity[i] != 0) {
					registerInfo("Товарная партия №" + (i + 1) + " - Обратите внимание: "
							+ "Сумма \"Количество грузовых мест\" = " + placeQuantity[i], null, "");
				}
				// Slots whose total is zero produce no message, so a consignment with no values
				// for a field is silently skipped.
				if (grossWeight[i].doubleValue() != 0) {
					registerInfo("Товарная партия №" + (i + 1) + " - Обратите внимание: "
							+ "Сумма \"Вес брутто(кг)\" = " + grossWeight[i], null, "");
				}
				if (unitAmount[i].doubleValue() != 0) {
					registerInfo("Товарная партия №" + (i + 1) + " - Обратите внимание: "
							+ "Сумма \"Количество товара в доп. единицах измерения\" = " 
							+ unitAmount[i], null, "");
				}
				if (quantity[i].doubleValue() != 0) {
					registerInfo("Товарная партия №" + (i + 1) + " - Обратите внимание: "
							+ "Сумма \"Количество товара в специф. ед. изм.\" = " 
							+ quantity[i], null, "");
				}
				if (exciseQuantity[i].doubleValue() != 0) {
					registerInfo("Товарная партия №" + (i + 1) + " - Обратите внимание: "
							+ "Сумма \"Количество подакцизного товара\" = " 
							+ exciseQuantity[i], null, "");
				}
				if (dueQuantity[i].doubleValue() != 0) {
					registerInfo("Товарная партия №" + (i + 1) + " - Обратите внимание: "
							+ "Сумма \"Количество подконтрольного товара\" = " 
							+ dueQuantity[i], null, "");
				}

				
			}
		}
		validateWareConsigment(declarationc, constants, declType);
				
		// блок "гарантии"
		validateGuarantee(declarationc, constants, declType);
		
		
		// Поля заполняются только при одновременном присутствии 
		// идентификационной информации о партии товаров с перевозочными документами.
		validateRequiredFields(declarationc, "", "", "carrier.city",
				"carrierCountry.alpha2", "carrier.name");
		
	}
	
	/**
	 * Валидация информации По ТС при прибытии.
	 * 
	 * @param declarationc Декларация.
	 * @param constants Константы.
	 * @param declType Тип декларации.
	 */
	private void validateArrival(Instance declarationc, Map<String, Object> constants, Type declType) {
		
		Collection<Instance> transport = (Collection<Instance>) Util.get(declarationc,
				"transportDetails");
		
		if (transport != null) {
			beginSection("transportDetails",
					"Транспортные средства при прибытии. Транспортное средство № ");
			
			try {
				for (Instance tr : transport) {
					// sortIndex is formatted and parsed as an integer. A non-numeric value throws
					// NumberFormatException out of this method.
					Integer relIndex = Integer.valueOf(Format.c(Util.get(tr,
								"sortIndex")));
					if (relIndex == null) {
						relIndex = 0;
					}
					
					setIndexForSection("transportDetails", relIndex);
					
					validateArrivalTransport(tr, constants, declType);
				}
			} finally {
				// The section is closed in finally, so the section state is reset even if a nested
				// control throws.
				endSection("transportDetails");
			}
		}
	}
	
	/**
	 * Валидация информции о товарных партиях.
	 * 
	 * @param declarationc Декларация.
	 * @param constants Константы.
	 * @param declType Тип декларации.
	 */
	private void validateWareConsigment(Instance declarationc, Map<String, Object> constants,
			Type declType) {
		// An empty consignment list registers an error, but the loop below still runs when the
		// collection exists.
		if (Util.getCollectionSize(declarationc, "wareConsignment") == 0) {
			registerError("Сведения о товарной партии должны быть заполнены.",
					"wareConsignment", "");
		}
		
		Collection<Instance> waresConsigment = Util.getCollection(declarationc,
				"wareConsignment");
		
		if (waresConsigment != null) {
			// Consignments are numbered by position starting at 1, regardless of their sortIndex.
			Integer wareIndex = 1;
			beginSection("wareConsignment",
					"Товарная партия № ");
			
			for (Instance wareConsigment : waresConsigment) {
				
				setIndexForSection("wareConsignment", wareIndex);
				wareIndex++;
				validateWarePart(wareConsigment, constants, declType);
			}
					
			endSection("wareConsignment");
		}
	}
	
	/**
	 * Валидация информции о перевозках.
	 * 
	 * @param declarationc Декларация.
	 * @param constants Константы.
	 * @param declType Тип декларации.
	 */
	private void validateWareMainConsigment(Instance declarationc, Map<String, Object> constants,
			Type declType) {
		// The same empty-list rule applies to transport information as to consignments.
		if (Util.getCollectionSize(declarationc, "wareMainConsignment") == 0) {
			registerError("Сведения о перевозках должны быть заполнены.",
					"wareMainConsignment", "");
		}
		
		Collection<Instance> waresConsigment = Util.getCollection(declarationc,
				"wareMainConsignment");
		
		if (waresConsigment != null) {
			
			beginSection("wareMainConsignment",
					"Сведения о перевозках № ");
			
			Integer wareIndex = 1;
			for (Instance wareConsigment : waresConsigment) {
				setIndexForSection("wareMainConsignment", wareIndex);
				wareIndex++;
						
				validateWareMainPart(wareConsigment, constants, declType);
			}
					
			endSection("wareMainConsignment");
		}
	}
	
	/**
	 * Валидация информции о гарантиях.
	 * 
	 * @param declarationc Декларация.
	 * @param constants Константы.
	 * @param declType Тип декларации.
	 */
	private void validateGuarantee(Instance declarationc, Map<String, Object> constants,
			Type declType) {
		// The same empty-list rule applies to guarantees.
		if (Util.getCollectionSize(declarationc, "guarantees") == 0) {
			registerError("Сведения о гарантии должны быть заполнены.",
					"guarantees", "");
		}
		

		Collection<Instance> guarantees = Util.getCollection(declarationc,
				"guarantees");

		if (guarantees != null) {
			
			beginSection("guarantees",
					"Гарантия для ТД № ");
			
			for (Instance guarantee : guarantees) {
				// Guarantees are numbered by their own sortIndex, unlike consignments, which are
				// numbered by position.
				Integer wareIndex = Integer.valueOf(Format.c(Util.get(guarantee,
						"sortIndex")));
				setIndexForSection("guarantees", wareIndex);
								
				validateGuar(guarantee, constants, declType);
			}
				
			endSection("guarantees");
		}	
	}
	
	/**
	 * Валидация транспортного средства при прибытии.
	 * 
	 * @param transport Транспортное средство.
	 * @param constants Константы.
	 * @param declType Тип декларации.
	 */
	private void validateArrivalTransport(Instance transport, Map<String, Object> constants,
		Type declType) {
		EpiAutoArrivalTransportControl control = new EpiAutoArrivalTransportControl();
		
		// A fresh nested control is built for each entry, so no state carries between entries. Its
		// errors are appended to this control's list.
		this.errors().addAll(control.validate(nameResolver(), constants, declType, transport));
	}
	
	/**
	 * Валидация товарной партии.
	 * 
	 * @param wareConsigment Товарная партия.
	 * @param constants Константы.
	 * @param declType Тип декларации.
	 */
	private void validateWarePart(Instance wareConsigment, Map<String, Object> constants,
			Type declType) {
		EpiAutoWareConsigmentControl control = new EpiAutoWareConsigmentControl();
		
		this.errors().addAll(control.validate(nameResolver(), constants, declType, wareConsigment));
	}
	
	/**
	 * Валидация информации о перевозках.
	 * 
	 * @param wareConsigment Информация о перевозках.
	 * @param constants Константы.
	 * @param declType Тип декларации.
	 */
	private void validateWareMainPart(Instance wareConsigment, Map<String, Object> constants,
			Type declType) {
		EpiAutoWareMainConsigmentControl control = new EpiAutoWareMainConsigmentControl();
		
		this.errors().addAll(control.validate(nameResolver(), constants, declType, wareConsigment));
	}
	
	/**
	 * Валидация гарантии для ТД.
	 * 
	 * @param wareConsigment Гарантия.
	 * @param constants Константы.
	 * @param declType Тип декларации.
	 */
	private void validateGuar(Instance wareConsigment, Map<String, Object> constants,
			Type declType) {
		EpiGuaranteeControl control = new EpiGuaranteeControl();
		
		this.errors().addAll(control.validate(nameResolver(), constants, declType, wareConsigment));
	}
	
}
