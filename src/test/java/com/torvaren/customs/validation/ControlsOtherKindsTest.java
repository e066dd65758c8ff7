package com.torvaren.customs.validation;

import static com.torvaren.customs.validation.ControlsTest.add;
import static com.torvaren.customs.validation.ControlsTest.assertHas;
import static com.torvaren.customs.validation.ControlsTest.assertHasNot;
import static com.torvaren.customs.validation.ControlsTest.declaration;
import static com.torvaren.customs.validation.ControlsTest.validate;

import com.torvaren.customs.util.Util;

import java.text.SimpleDateFormat;
import java.util.List;

import org.configurator.Instance;
import org.configurator.TypeFactory;
import org.hibernate.Transaction;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the controls of the other document kinds, as ControlsTest
 * runs them: for each kind a document that breaks some rules, then the same document mended.
 */
public class ControlsOtherKindsTest {

	private Transaction tx;

	@BeforeClass
	public static void build() {
		ControlsTest.build();
	}

	@Before
	public void begin() {
		tx = ControlsTest.session.beginTransaction();
	}

	@After
	public void rollback() {
		tx.rollback();
		ControlsTest.session.clear();
	}

	@Test
	public void epiAuto() {
		// a wrong sign of the electronic document, one vehicle for the kind 31 (a tractor with
		// a trailer), a malformed number of the corrected EPI
		Instance epi = declaration("EpiAutoDeclaration");
		Util.set(epi, "XX", "electronicDocSign");
		Util.set(epi, "31", "transportKind.code");
		add(epi, "transportDetails", null);
		Util.set(epi, "ABC/1", "regNumberEpiCorrect");
		List<String> errors = validate(epi);
		assertHas(errors, "", "Признак электронного документа должен содержать значение \"ЭД\", если ЭПИ формируется в виде электронного документа, в остальных случаях \"ОО\"");
		assertHas(errors, "", "Транспортное средство при прибытии должно содержать две записи.");
		assertHas(errors, "", "Поле \"Рег. номер корректируемой ЭПИ\" не удовлетворяет структуре.");

		Util.set(epi, "ЭД", "electronicDocSign");
		add(epi, "transportDetails", null);
		Util.set(epi, "ABC/" + new SimpleDateFormat("ddMMyy").format(Util.getCurrentDate()) + "/0000001", "regNumberEpiCorrect");
		errors = validate(epi);
		assertHasNot(errors, "Признак электронного документа");
		assertHasNot(errors, "две записи");
		assertHasNot(errors, "Рег. номер корректируемой ЭПИ");

		// five consignments: the totals of each under its own number
		for (int i = 0; i < 5; i++) {
			Util.set(add(add(epi, "wareConsignment", null), "wares", null), 1.5, "grossWeight");
		}
		assertHas(validate(epi), "", "Товарная партия №5 - Обратите внимание: Сумма \"Вес брутто(кг)\" = 1.5");

		// a package row of a ware: its kind, quantity and code are required
		Instance pallet = TypeFactory.newInstance().getType("EpiPackagePalletDetails").newInstance();
		Util.set(pallet, "1", "packageInfoCode");
		assertHas(validate(pallet), "", "Поле \"packageQuantity\" должно быть заполнено.");
		Util.set(pallet, "2", "packageQuantity");
		Util.set(pallet, "PK", "packageKindCode.code");
		assertHasNot(validate(pallet), "должно быть заполнено");
	}

	@Test
	public void epiAutoWareWithoutNumber() {
		// a ware of a consignment without its number
		Instance epi = declaration("EpiAutoDeclaration");
		Util.set(add(add(epi, "wareConsignment", null), "wares", null), null, "wareIndex");
		assertHas(validate(epi), "", "Товарная партия № 1Товар № 0. Поле \"description\" должно быть заполнено.");
	}

	@Test
	public void epiRailway() {
		// a slash in the outgoing number, a road vehicle on arrival, no sign of containers
		Instance epi = declaration("EpiRailwayDeclaration");
		Util.set(epi, "12/3", "outNumber");
		Util.set(epi, "30", "transportKind.code");
		List<String> errors = validate(epi);
		assertHas(errors, "", "Символ \"/\" не допустим в графе Исходящий номер регистрации документа");
		assertHas(errors, "", "Транспортное средство при прибытии. \"Код вида транспортного средства\" должен содержать значение \"20\".");
		assertHas(errors, "", "Транспортное средство при прибытии. Поле \"Признак контейнерных перевозок\" должно содержать одно из значений \"0\" или \"1\".");

		Util.set(epi, "123", "outNumber");
		Util.set(epi, "20", "transportKind.code");
		Util.set(epi, false, "containerIndicator");
		errors = validate(epi);
		assertHasNot(errors, "не допустим");
		assertHasNot(errors, "\"20\"");
		assertHasNot(errors, "Признак контейнерных перевозок");

		// a new vehicle of a reload: a railway carriage (20) has no country of registration
		Instance transport = TypeFactory.newInstance().getType("EpiRailwayCargoTransportDetails").newInstance();
		Util.set(transport, "20", "type.code");
		Util.set(transport, "BY", "country.alpha2");
		Util.set(transport, "12345678", "transportDetails.transportIdentifier");
		assertHas(validate(transport), "", "Поле \"Код страны регистрации\" не должно быть заполнено.");
		Util.set(transport, "30", "type.code");
		assertHasNot(validate(transport), "Код страны регистрации");

		// five consignments: the totals of each under its own number
		for (int i = 0; i < 5; i++) {
			Util.set(add(add(epi, "wareConsignment", null), "wares", null), 1.5, "grossWeight");
		}
		assertHas(validate(epi), "", "Товарная партия №5 - Обратите внимание: Сумма \"Вес брутто(кг)\" = 1.5");
	}

	@Test
	public void epiAir() {
		// a time of arrival not in the form "dd.MM.yyyy HH:mm:ss", a slash in the outgoing
		// number, no consignment
		Instance epi = declaration("EpiAirDeclaration");
		Util.set(epi, "2024-01-31 10:00", "checkPointArriveDateTime");
		Util.set(epi, "7/1", "outNumber");
		List<String> errors = validate(epi);
		assertHas(errors, "", "Поле \"checkPointArriveDateTime\" должно соответствовать шаблону \"YYYY-MM-DDThh:mm:ss\"");
		assertHas(errors, "", "Символ \"/\" не допустим в графе Исходящий номер регистрации документа");
		assertHas(errors, "", "Сведения о товарной партии должны быть заполнены.");

		Util.set(epi, "31.01.2024 10:00:00", "checkPointArriveDateTime");
		Util.set(epi, "71", "outNumber");
		add(epi, "wareConsignment", null);
		errors = validate(epi);
		assertHasNot(errors, "шаблону");
		assertHasNot(errors, "не допустим");
		assertHasNot(errors, "Сведения о товарной партии");
	}

	@Test
	public void ecDeclaration() {
		// waybills under and over 200 euro in one declaration, a contract of the customs
		// representative without its date, no number of the filler's identity card
		Instance ec = declaration("ECDTDeclaration");
		Util.set(ec, 80.0, "currencyExchangeEUR.currency");
		Util.set(ec, "12", "fillerDTContractNumber");
		Util.set(add(ec, "individualWaybill", null), 8000.0, "customCost");
		Instance expensive = add(ec, "individualWaybill", null);
		Util.set(expensive, 24000.0, "customCost");
		List<String> errors = validate(ec);
		assertHas(errors, "", "В одной ДТЭГ не могут быть заявлены сведения об индивидуальных накладных, суммарная стоимость товаров которых "
				+ "менее 200 евро, а также индивидуальных накладных , суммарная стоимость которых превышает 200 евро.");
		assertHas(errors, "", "Таможенный представитель. Поле \"fillerDTContractDate\" должно быть заполнено, поскольку заполнено поле \"fillerDTContractNumber\".");
		assertHas(errors, "ДТ.54-УЛ.1", "Графа 54. Документ, удостоверяющий личность. Поле \"number\" должно быть заполнено.");

		Util.set(expensive, 16000.0, "customCost");
		Util.set(ec, Util.getCurrentDate(), "fillerDTContractDate");
		Util.set(ec, "0012", "filler.certificateNumber");
		Util.set(ec, "0012", "fillerDTCertificateNumber.licenseNumber");
		Util.set(ec, "MP1234567", "filler.number");
		errors = validate(ec);
		assertHasNot(errors, "200 евро");
		assertHasNot(errors, "Таможенный представитель");
		assertHasNot(errors, "Поле \"number\"");
	}

	@Test
	public void dcc1Declaration() {
		// box 7(б) left empty after "yes" in 7(а), no wares
		Instance dcc = declaration("Dcc1Declaration");
		Util.set(dcc, true, "question7a");
		List<String> errors = validate(dcc);
		assertHas(errors, "ДТС-1.7.2", "Графа 7(б) должна быть заполнена, т.к. в графе 7(а) выбрано \"ДА\".");
		assertHas(errors, "ДТС-1.Т.0", "В декларацию не добавлен ни один товар.");

		Util.set(dcc, false, "question7b");
		add(dcc, "wares", null);
		errors = validate(dcc);
		assertHasNot(errors, "ДТС-1.7.");
		assertHasNot(errors, "ДТС-1.Т.0");
	}

	@Test
	public void dts2Declaration() {
		// a main method of customs valuation out of 2 - 6, then the base method of method 6
		// out of 1 - 5; no wares
		Instance dts = declaration("Dts2Declaration");
		Util.set(dts, "1", "costMethod.code");
		List<String> errors = validate(dts);
		assertHas(errors, "ДТС-2.6.2", "Графа 6. Поле \"Номер основного метода\" может содержать только значения из диапазона 2 - 6 или \"*\".");
		assertHas(errors, "ДТС-2.Т.0", "В декларацию не добавлен ни один товар.");
		Util.set(dts, "6", "costMethod.code");
		Util.set(dts, "7", "costBaseMethod.code");
		assertHas(validate(dts), "ДТС-2.6.4", "Графа 6. Поле \"Номер базового метода\" может содержать только значения из диапазона 1 - 5.");

		Util.set(dts, "3", "costBaseMethod.code");
		add(dts, "wares", null);
		errors = validate(dts);
		assertHasNot(errors, "ДТС-2.6.");
		assertHasNot(errors, "ДТС-2.Т.0");
	}

	@Test
	public void stDeclaration() {
		// no wares, no customs office of box 2-3
		Instance st = declaration("STIm");
		List<String> errors = validate(st);
		assertHas(errors, "СД.Т.1", "В декларацию не добавлен ни один товар.");
		assertHas(errors, "СД.2-3.1", "Графа 2-3. Поле \"code\" должно быть заполнено.");
		assertHas(errors, "stJava8", "Поле \"Код таможенного органа\" (графа 2-3) должно быть заполнено и соответствовать классификатору.");

		add(st, "wares", null);
		Util.set(st, "06000", "senderCustomsOffice.code");
		errors = validate(st);
		assertHasNot(errors, "СД.Т.1");
		assertHasNot(errors, "СД.2-3.1");
	}

	@Test
	public void stLiabilityMonthWithoutDate() {
		// a periodic declaration without its date, its wares shipped in January and February;
		// the month of the first ware is the one required
		Instance st = declaration("STIm");
		Util.set(st, null, "declarationDate");
		Util.set(st, "ПД", "customsModeCode");
		for (String date : new String[] {"10.01.2024", "12.02.2024"}) {
			Util.set(add(st, "wares", null), Util.getDate(date), "liabilityDate");
		}
		List<String> errors = validate(st);
		assertHas(errors, "СД.Т.5", "Дата отгрузки/поступления (Графа 9-3) во всех товарах должна быть указана в пределах одного месяца: январь.");
		assertHas(errors, "stJava5", "Дата отгрузки/поступления (графа 9) во всех товарах должна быть указана в пределах одного месяца: январь.");
	}

	@Test
	public void statDeclaration() {
		// the statistical form: the totals of the wares' weights and costs as notices
		Instance stat = declaration("StatDeclaration");
		for (double weight : new double[] {1.5, 2.5}) {
			Instance ware = add(stat, "wares", null);
			Util.set(ware, weight, "netWeight");
			Util.set(ware, weight + 1, "grossWeight");
		}
		List<String> errors = validate(stat);
		assertHas(errors, "statJava1", "Обратите внимание: Сумма нетто всех товаров составляет 4.0 кг.");
		assertHas(errors, "statJava2", "Обратите внимание: Сумма брутто всех товаров составляет 6.0 кг.");
	}

	@Test
	public void pdDeclaration() {
		// goods sent not as accompanied luggage for the purpose 5, a representative's
		// declaration not electronic, a slash in the outgoing number
		Instance pd = declaration("PDDeclaration");
		Util.set(pd, "5", "transferPurposeCode");
		Util.set(pd, "2", "movingMethodCode");
		Util.set(pd, "2", "roleCode");
		Util.set(pd, "ОО", "ElectronicDocumentSign");
		Util.set(pd, "1/2", "outNumber");
		List<String> errors = validate(pd);
		assertHas(errors, "", "Поле \"Цель перемещения товара\" должно содержать значение \"Сопровождаемый багаж\".");
		assertHas(errors, "", "Поле \"Признак электронного документа\" должно содержать значение \"ЭД\".");
		assertHas(errors, "", "Символ \"/\" не допустим в графе Исходящий номер регистрации документа");

		Util.set(pd, "1", "movingMethodCode");
		Util.set(pd, "ЭД", "ElectronicDocumentSign");
		Util.set(pd, "12", "outNumber");
		errors = validate(pd);
		assertHasNot(errors, "Сопровождаемый багаж");
		assertHasNot(errors, "Признак электронного документа");
		assertHasNot(errors, "не допустим");
	}

	@Test
	public void pdWareWithoutNumbers() {
		// a ware of a consignment without its number, with a presented document without its number
		Instance pd = declaration("PDDeclaration");
		Instance ware = add(add(pd, "wareConsignment", null), "wares", null);
		Util.set(ware, null, "wareIndex");
		Util.set(add(ware, "PDPresentedDocument", null), null, "sortIndex");
		List<String> errors = validate(pd);
		assertHas(errors, "", "Товарная партия № 1Товар № 0. Поле \"description\" должно быть заполнено.");
		assertHas(errors, "", "Товарная партия № 1Товар № 0Представленный документ № 0. Обратите внимание: поле \"Номер документа\" не заполнено.");
	}

	@Test
	public void pdWareQuantityUnit() {
		// a quantity in litres, then in metres
		Instance pd = declaration("PDDeclaration");
		Instance ware = add(add(pd, "wareConsignment", null), "wares", null);
		Util.set(ware, 2.0, "unitAmount");
		Util.set(ware, "Л", "unitAdd.short");
		assertHasNot(validate(pd), "в литрах или штуках");

		Util.set(ware, "М", "unitAdd.short");
		assertHas(validate(pd), "", "Товарная партия № 1Товар № 1. Графа 4. Обратите внимание: количество товара должно быть указано в литрах или штуках.");
	}

	@Test
	public void nncDocument() {
		// no registration number of the notice, no code of the identity document, a contact
		// without its number
		Instance nnc = declaration("NNCDeclaration");
		Util.set(add(nnc, "NNCContactListDeclarant", null), "TE", "code");
		List<String> errors = validate(nnc);
		assertHas(errors, "", "Поле «Рег.номер УВР» должно быть заполнено.");
		assertHas(errors, "", "Поле «Код вида документа» должно быть заполнено.");
		assertHas(errors, "nnc", "Контакты1. Поле «Номер» должно быть заполнено.");

		Util.set(nnc, "06/123", "regNumNotice");
		Util.set(nnc, "01", "declarantIdentityCard");
		Util.set(Util.getCollection(nnc, "NNCContactListDeclarant").iterator().next(), "+375 17 1234567", "contact");
		errors = validate(nnc);
		assertHasNot(errors, "Рег.номер УВР");
		assertHasNot(errors, "Код вида документа");
		assertHasNot(errors, "Номер»");
	}

	@Test
	public void guaranteeCertificate() {
		// no sum, no document of the guarantee, a surname of blanks
		Instance gc = declaration("GuaranteeCertificate");
		Util.set(gc, "   ", "filledPerson.surname");
		List<String> errors = validate(gc);
		assertHas(errors, "gcJava6", "Сумма обеспечения по данному сертификату. Поле \"Сумма\" должно быть заполнено");
		assertHas(errors, "gcJava37", "Должен быть указан хотя бы один документ, подтверждающий обеспечение (ТПО/ТР)");
		assertHas(errors, "gcJava43", "Сведения о лице, сформировавшем сертификат. Поле \"Фамилия\" содержит некорректное значение");

		Util.set(gc, 1500.0, "invoiceCost");
		add(gc, "ensuringDocument", null);
		Util.set(gc, "Иванов", "filledPerson.surname");
		errors = validate(gc);
		assertHasNot(errors, "gcJava6|");
		assertHasNot(errors, "gcJava37|");
		assertHasNot(errors, "gcJava43|");
	}

	@Test
	public void fccpDeclaration() {
		// a corrected customs value of box 12 that is not the sum of the wares', a document
		// 10014 without the cost of processing, no preferences of box 36
		Instance fccp = declaration("FccpDeclaration");
		Util.set(fccp, 1400.0, "customCost");
		Instance ware = add(fccp, "wares", null);
		Util.set(ware, 1500.6, "customCost");
		Util.set(ware, 100.0, "correctCustomCost");
		Instance document = add(ware, "documents", null);
		Util.set(document, "10014", "PrDocumentModeCode.code");
		List<String> errors = validate(fccp);
		assertHas(errors, "fccpJava1", "Графа 12 - Указанная откорректированная таможенная стоимость (1400) не совпадает с откорректированной таможенной стоимостью, рассчитанной по декларации (1401).");
		assertHas(errors, "fccpJava3", "Товар №1 Графа 44 - Документ № 1. Для кода вида докумета 10014 должно быть заполнено поле \"Стоимость операций по переработке\".");
		assertHas(errors, "fccpJava17", "Товар №1. Графа 36 - Преференция по акцизу должна содержать 1 символ из классификатора либо -.");

		Util.set(fccp, 1401.0, "customCost");
		Util.set(document, 250.0, "processingGoodsCost");
		Util.set(ware, "--", "privilege1.code");
		Util.set(ware, "--", "privilege2.code");
		Util.set(ware, "-", "privilege3.code");
		Util.set(ware, "--", "privilege4.code");
		errors = validate(fccp);
		assertHasNot(errors, "fccpJava1|");
		assertHasNot(errors, "fccpJava3|");
		assertHasNot(errors, "fccpJava17|");
	}

	@Test
	public void usDeclaration() {
		// no kind of movement in box 1, a personal number with a Cyrillic letter, no wares
		Instance us = declaration("DTUSFL");
		Util.set(us, "1234567А123PB1", "declarantIdCard.numberRB");
		List<String> errors = validate(us);
		assertHas(errors, "dtJava143", "Графа 1 - Тип перемещения должен быть заполнен.");
		assertHas(errors, "utJavaXX", "Графа 14: Личный номер содержит некорректное значение. Убедитесь, что введенное значение не содержит кириллических символов");
		assertHas(errors, "utJavaXX", "РС должен содержать хотя бы один товар.");

		Util.set(us, "ИМ", "customsProcedure");
		Util.set(us, "1234567A123PB1", "declarantIdCard.numberRB");
		add(us, "wares", null);
		errors = validate(us);
		assertHasNot(errors, "Тип перемещения");
		assertHasNot(errors, "Личный номер");
		assertHasNot(errors, "хотя бы один товар");
	}

	@Test
	public void utilizationDeclaration() {
		// no phone of the filler, no country of the previous registration of the vehicle,
		// no wares
		Instance ut = declaration("DTUtilizationFL");
		List<String> errors = validate(ut);
		assertHas(errors, "utJavaXX", "Графа 54: Поле \"Номер телефона\" должно быть заполнено.");
		assertHas(errors, "dtJava143", "Графа 15б - Цифровой код страны предыдущей регистрации Т/С должен быть заполнен.");
		assertHas(errors, "utJavaXX", "РС должен содержать хотя бы один товар.");

		Util.set(add(ut, "DTContactPhoneList", null), "+375 29 1234567", "phone");
		Util.set(ut, "112", "RegistrationCountry.code");
		add(ut, "wares", null);
		errors = validate(ut);
		assertHasNot(errors, "Номер телефона");
		assertHasNot(errors, "Цифровой код страны предыдущей регистрации");
		assertHasNot(errors, "хотя бы один товар");
	}

	@Test
	public void utilizationSumsOfBoxB() {
		// box B pays code 1010 in two rows, box 47 in one payment of the same sum
		Instance ut = declaration("DTUtilizationFL");
		for (double sum : new double[] {150.1, 50.2}) {
			Instance row = add(ut, "calculationDetalis", null);
			Util.set(row, "1010", "payment.code");
			Util.set(row, sum, "sum");
		}
		Instance payment = add(add(ut, "wares", null), "payments", null);
		Util.set(payment, "1010", "mode.code");
		Util.set(payment, 200.3, "paymentSum");
		assertHasNot(validate(ut), "Графа В. Сумма платежа");
	}

	@Test
	public void eadDocument() {
		// no registration number, a slash in the outgoing number, files over 15 MB
		Instance ead = declaration("EADDeclaration");
		Util.set(ead, "1/2", "outNumber");
		Instance file = add(ead, "documents", null);
		Util.set(file, 16L * 1024 * 1024, "fileSize");
		List<String> errors = validate(ead);
		assertHas(errors, "", "Поле \"regNumA\" должно быть заполнено.");
		assertHas(errors, "", "Символ \"/\" не допустим в графе Исходящий номер регистрации документа");
		assertHas(errors, "", "Суммарный размер прикрепленных файлов превышает 15 МБ");

		// a required answer (2) needs no registration number
		Util.set(ead, "2", "isRequirement");
		Util.set(ead, "12", "outNumber");
		Util.set(file, 1024L, "fileSize");
		errors = validate(ead);
		assertHasNot(errors, "regNumA");
		assertHasNot(errors, "не допустим");
		assertHasNot(errors, "15 МБ");

		// a document without a file counts nothing to the size
		add(ead, "documents", null);
		Util.set(file, 16L * 1024 * 1024, "fileSize");
		assertHas(validate(ead), "", "Суммарный размер прикрепленных файлов превышает 15 МБ");
	}
}
