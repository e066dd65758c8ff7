package com.torvaren.customs.validation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvaren.configurator.context.SingleSessionContext;
import com.torvaren.customs.control.Control;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the controls: for each group, documents that break some rules
 * and documents that keep them, run as Validate runs them (the user's settings control first, then
 * the controls named by the type's "control" annotation), on the program's object model. The
 * session and the helpers serve ControlsOtherKindsTest too.
 */
public class ControlsTest {

	private static final String SHORT_NUMBER = "Графа 54. Документ, удостоверяющий личность. Поле \"Номер документа\" не может содержать значение длиной меньше 9 символов.";

	static Session session;
	private static TypeFactory factory;
	private Transaction tx;

	@BeforeClass
	public static void build() {
		// The object model of the program's mappings on a database of its own (the first test of
		// the JVM that builds the model chooses the database).
		System.setProperty("derby.system.home", new File("target/validation-test").getAbsolutePath());
		session = new SingleSessionContext().createSession(null, null);
		factory = TypeFactory.newInstance();
	}

	@Before
	public void begin() {
		tx = session.beginTransaction();
	}

	@After
	public void rollback() {
		tx.rollback();
		session.clear();
	}

	@Test
	public void userSettings() {
		// the admin's surname in his settings differs from the one in the document
		Instance user = factory.getType("User").getInstance(0L);
		Instance setting = add(user, "values", "SettingsValue");
		Util.set(setting, "USER_SURNAME", "name");
		Util.set(setting, "Иванов", "value");
		setting.store();
		Instance cargo = declaration("Declaration");
		Util.set(cargo, "Петров", "filler.surname");
		assertHas(validate(cargo), "", "Обратите внимание. Сведения в поле \"Фамилия\" (Петров) не совпадают со сведениями, указанными в разделе \"Настройки пользователя\" (Иванов).");
		Util.set(cargo, "иванов", "filler.surname");
		assertHasNot(validate(cargo), "Настройки пользователя");
	}

	@Test
	public void commonControls() {
		// the cargo declaration: gross weight below net weight, a preceding document in box
		// 40, a date before today; the total net weight is always given
		Instance cargo = declaration("Declaration");
		Date yesterday = Util.addDays(Util.getCurrentDate(), -1);
		Util.set(cargo, yesterday, "declarationDate");
		Instance ware = add(cargo, "wares", "Ware");
		Util.set(ware, 5.0, "grossWeight");
		Util.set(ware, 10.0, "netWeight");
		add(ware, "addDoc", "WareAdditionalDocument");
		List<String> errors = validate(cargo);
		assertHas(errors, null, "Товар [1]. Обратите внимание \"Вес брутто (кг) (№ 35)\" &lt; \"Вес нетто (№ 38)\". 5 КГ &lt; 10 КГ.");
		assertHas(errors, null, "Товар[1]. Предшествующий режим не должен быть равен \"00\", т.к. указан предшествующий документ в Графе 40.");
		assertHas(errors, null, "Обратите внимание. Текущая дата не равна дате представления декларации в таможенный орган. "
				+ Format.c(Util.getCurrentDate()) + " &gt; " + Format.c(yesterday) + ".");
		assertHas(errors, null, "Обратите внимание cумма граф \"Вес нетто (№ 38)\" НЕТТО КГ = 10.0 КГ");

		cargo = declaration("Declaration");
		ware = add(cargo, "wares", "Ware");
		Util.set(ware, 12.0, "grossWeight");
		Util.set(ware, 10.0, "netWeight");
		errors = validate(cargo);
		assertHasNot(errors, "Вес брутто (кг) (№ 35)\" &lt;");
		assertHasNot(errors, "Предшествующий режим");
		assertHasNot(errors, "Текущая дата");

		// a marking of the ware in a unit the classifier does not hold
		Instance marking = add(ware, "markings", null);
		Util.set(marking, "Q99", "unit.code");
		assertHas(validate(marking), null, "Обратите внимание такого значения в классификаторе не найдено.");
	}

	@Test
	public void dtDeclaration() {
		// no wares, a short identity card number, a malformed phone of the filler
		Instance dt = declaration("DTEDIm40");
		Util.set(dt, "12345678", "filler.number");
		Instance phone = add(dt, "DTContactListFiller", null);
		Util.set(phone, "TE", "code");
		Util.set(phone, "12345", "contact");
		List<String> errors = validate(dt);
		assertHas(errors, "ДТ.5.1", "Графа 5. Декларация должна содержать не менее одного товара.");
		assertHas(errors, "ДТ.54-УЛ.2", "Графа 54. Документ, удостоверяющий личность. Поле \"Номер документа\" не может содержать значение длиной меньше 9 символов.");
		assertHas(errors, "dt", "Контакт графа54 №: 1. Неверный формат номера телефона или телефакса");
		assertHasNot(errors, "ДТ.54-ТФ.1");

		// more places than packages of the wares is a warning, fewer an error with the sum as fix
		Util.set(dt, "123456789", "filler.number");
		Util.set(phone, "+375 29 1234567", "contact");
		Instance ware = add(dt, "wares", null);
		Util.set(ware, "00", "PrecedingCustomsModeCode.code");
		Util.set(ware, 3, "pakageQuantity");
		Util.set(dt, 5, "placeCount");
		// the checks of the wares: a marking without its name
		Util.set(add(ware, "markings", null), 2.0, "quantity");
		errors = validate(dt);
		assertHas(errors, "waresControlJava13", "Товар №1. Маркировка №1. Наименование маркировки должно быть заполнено.");
		assertHasNot(errors, "ДТ.5.1");
		assertHasNot(errors, "ДТ.54-УЛ.2");
		assertHasNot(errors, "Неверный формат номера");
		assertHas(errors, "ДТ.6.5", "Графа 6. Количество мест ( = 5) не равно сумме грузовых мест в товарах (графа 31.2) ( = 3).");
		Util.set(dt, 2, "placeCount");
		assertHas(validate(dt), "ДТ.6.4", "Графа 6. Количество мест ( = 2) должно быть не меньше, чем сумма грузовых мест в товарах (графа 31.2) ( = 3).");
		Util.set(dt, 3, "placeCount");
		assertHasNot(validate(dt), "ДТ.6.");

		// border vehicles of several countries ("999"), the first without its country; a vehicle of
		// departure with its number
		Util.set(dt, "999", "BorderTransportNationality.code");
		add(dt, "DTBorderTransportMeans", null);
		Util.set(add(dt, "DTBorderTransportMeans", null), "112", "transportMeansNationality.code");
		Util.set(add(dt, "DTDATransportMeans", null), "1234AB-7", "transportRecord.transportIdentifier");
		errors = validate(dt);
		assertHasNot(errors, "ДТ.21.6");
		assertHasNot(errors, "ДТ.18-ТС.1");
	}

	@Test
	public void dtWare() {
		// a ware of the DT: goods to be marked, a wrong registry type of an intellectual property
		Instance ware = factory.getType("DTEDIm40Ware").newInstance();
		Util.set(ware, "1509100000", "nomenclature.code");
		Util.set(add(ware, "DTWareIPO", null), "3", "ipoRegistryType");
		List<String> errors = validate(ware);
		assertHas(errors, "ДТ.37.1.0", "Обратите внимание, возможно требуется маркировка товара контрольными (идентификационными) знаками в случае, если товар относится к \"Масло растительное,  разлитое в тару* любой вместимости и предназначенное для употребления в пищу.\"");
		assertHas(errors, "", "Объект интеллектуальной собственности № 1. Значение поля \"Тип реестра\" должно принимать одно из следующих: \"1\", \"2\".");

		ware = factory.getType("DTEDIm40Ware").newInstance();
		Util.set(ware, "0101210000", "nomenclature.code");
		Util.set(add(ware, "DTWareIPO", null), "1", "ipoRegistryType");
		errors = validate(ware);
		assertHasNot(errors, "ДТ.37.1.0");
		assertHasNot(errors, "Тип реестра");
	}

	@Test
	public void dtIm60WareWithoutDates() {
		// a ware of a DT 60 after 78 with feature 116 and a preceding document, the DT without a date
		Instance dt = declaration("DTIm60");
		Util.set(dt, null, "declarationDate");
		Instance ware = add(dt, "wares", null);
		Util.set(ware, dt, "declaration");
		Util.set(ware, "60", "MainCustomsModeCode.code");
		Util.set(ware, "78", "PrecedingCustomsModeCode.code");
		Util.set(ware, "116", "WareTransferFeature.code");
		add(ware, "DTPrecedingDocument", null);
		assertHasNot(validate(dt), "ДТ.40.12");
		Util.set(dt, Util.getCurrentDate(), "declarationDate");
		assertHas(validate(dt), "ДТ.40.12", "Товар № 1. Графа 40. Графа должна быть не заполнена.");
	}

	@Test
	public void kdtDeclaration() {
		// no number of the KDT, a wrong third element of box 1, box C needed for a correction
		Instance kdt = declaration("KDTIm40");
		Util.set(kdt, "XX", "ElectronicDocumentSign");
		Util.set(kdt, "1", "correction.code");
		// a short number of the DT's filler (box 54 of the DT)
		Util.set(kdt, "12345678", "DTfiller.number");
		List<String> errors = validate(kdt);
		assertHas(errors, "КДТ.0.1", "Поле \"kdtNumber\" должно быть заполнено.");
		assertHas(errors, "ДТ.54-УЛ.2", SHORT_NUMBER);
		assertHas(errors, "КДТ.1.3", "Графа 1 - Третий элемент должен содержать значение \"ЭД\", если КДТ формируется в виде электронного документа, в остальных случаях \"ОО\"");
		assertHas(errors, "КДТ.C.1", "Графа С. Поле \"regNumC\" должно быть заполнено.");

		Util.set(kdt, (short) 1, "kdtNumber");
		Util.set(kdt, "ЭД", "ElectronicDocumentSign");
		Util.set(kdt, "0", "correction.code");
		// the DT part reads the DT's filler, not the short number of the KDT's own
		Util.set(kdt, "123456789", "DTfiller.number");
		Util.set(kdt, "12345678", "filler.number");
		errors = validate(kdt);
		assertHas(errors, "КДТ.54-УЛ.2", SHORT_NUMBER);
		assertFalse(errors.toString(), errors.contains("ДТ.54-УЛ.2|" + SHORT_NUMBER));
		assertHasNot(errors, "КДТ.0.1");
		assertHasNot(errors, "КДТ.1.3");
		assertHasNot(errors, "КДТ.C.");
	}

	@Test
	public void tdDeclaration() {
		// no wares, a filler other than the user, a guarantee document 07041 without its
		// certificate
		Instance td = declaration("TDTr");
		Util.set(td, "Петров", "filler.surname");
		Instance guarantee = add(td, "TDGuaranteeDetails", null);
		Util.set(guarantee, "07041", "docKind.code");
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("Фамилия", "Иванов");
		List<String> errors = validate(td, settings);
		assertHas(errors, "ТД.5.1", "Графа 5. Декларация должна содержать не менее одного товара.");
		assertHas(errors, "ТД.1.1", "Обратите внимание. Графа 50. Сведения в поле \"Фамилия\" (Петров) не совпадают со сведениями указанными в разделе  \"Настройки пользователя\"(Иванов)");
		assertHas(errors, "ТД.40.2", "Сведения о документе подтверждающем предоставление (непредоставление) обеспечения № 1. Для кода документа 07041 поле \"№ свидетельства о предоставленном обеспечении (РБ, код 07041)\" должно быть заполнено.");

		Util.set(td, "ИВАНОВ", "filler.surname");
		Util.set(guarantee, "123", "guarangteeCertificateID");
		Instance ware = add(td, "wares", "TDTrWare");
		Util.set(ware, 4, "pakageQuantity");
		Util.set(td, 3, "placeCount");
		errors = validate(td, settings);
		assertHasNot(errors, "ТД.5.1");
		assertHasNot(errors, "ТД.1.1");
		assertHasNot(errors, "ТД.40.2");
		assertHas(errors, "ТД.6.2", "Количество мест (Графа 6) ( = 3) должно быть не меньше, чем сумма грузовых мест в товарах (графа 31) ( = 4).");
	}

	@Test
	public void tdPackagePallet() {
		// a package row: a quantity of packages for a ware without packages
		Instance ware = factory.getType("TDTrWare").newInstance();
		Util.set(ware, "0", "packageAvailabilityCode");
		Instance pallet = add(ware, "TDPackagePalletDetails", null);
		Util.set(pallet, "2", "packageQuantity");
		Util.set(pallet, "PK", "packageKindCode.code");
		assertHas(validate(pallet), "", "Количество упаковок не должен быть заполнен.");
		Util.set(ware, "1", "packageAvailabilityCode");
		assertHasNot(validate(pallet), "Количество упаковок");
		// the same row without a quantity passes for a ware without packages
		Util.set(ware, "0", "packageAvailabilityCode");
		Util.set(pallet, null, "packageQuantity");
		assertHasNot(validate(pallet), "packageQuantity");
	}

	@Test
	public void vdtDeclaration() {
		// no wares, no gross weight, no declarant
		Instance vdt = declaration("VDTDeclaration");
		List<String> errors = validate(vdt);
		assertHas(errors, "ВДТ.5.3", "Графа 5. Декларация должна содержать не менее одного товара.");
		assertHas(errors, "ВДТ.12.1", "Графа 12. Поле \"grossWeight\" должно быть заполнено.");
		assertHas(errors, "ВДТ.2.5", "Графа 2. Поле \"name\" должно быть заполнено.");

		add(vdt, "wares", null);
		Util.set(vdt, 10.0, "grossWeight");
		Util.set(vdt, "ООО Декларант", "declarant.name");
		errors = validate(vdt);
		assertHasNot(errors, "ВДТ.5.3");
		assertHasNot(errors, "ВДТ.12.1");
		assertHasNot(errors, "ВДТ.2.5");
	}

	@Test
	public void vdtWareGrossWeight() {
		// a ware: a negative gross weight and no additional quantity
		Instance vdt = declaration("VDTDeclaration");
		Util.set(add(vdt, "wares", null), -1.0, "grossWeightQuantity");
		assertHas(validate(vdt), "ВДТ.18.2", "Товар № 1. grossWeightQuantity. Значение поля должно быть больше либо равно 0.");
	}

	static Instance declaration(String type) {
		Instance in = factory.getType(type).newInstance();
		Util.set(in, Util.getCurrentDate(), "declarationDate");
		return in;
	}

	/**
	 * A new element of the owner's collection, of the given type or the collection's own.
	 */
	static Instance add(Instance owner, String collection, String type) {
		Type t = type == null ? Util.getAttributeType(owner.getType(), collection) : factory.getType(type);
		Instance in = t.newInstance();
		Collection<Instance> col = Util.getCollection(owner, collection);
		for (String index : new String[] {"sortIndex", "wareIndex"}) {
			if (Util.isAvailable(t, index)) {
				int n = col.size() + 1;
				Util.set(in, t.getAttribute(index).getValueClass() == Integer.class ? (Object) n : (Object) (short) n, index);
			}
		}
		col.add(in);
		return in;
	}

	static List<String> validate(Instance in) {
		return validate(in, null);
	}

	/**
	 * The errors as "rule|message", from the controls that Validate runs on the instance.
	 */
	private static List<String> validate(Instance in, Map<String, String> userValues) {
		Type type = in.getType();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("_factory_", factory);
		map.put("_global_date_", new Date());
		map.put("mapClassifier", new HashMap<String, Object>());
		map.put("mapClassifierInstance", new HashMap<String, Object>());
		map.put("SESSION", session);
		map.put("user", factory.getType("User").getInstance(0L));
		if (userValues != null) {
			map.put("userValues", userValues);
		}
		List<String> names = new ArrayList<String>();
		names.add("com.torvaren.customs.control.common.UserSettingsControl");
		for (String name : type.getAnnotation("control", true)) {
			names.add(name);
		}
		List<String> errors = new ArrayList<String>();
		try {
			for (String name : names) {
				for (ControlError e : ((Control) Class.forName(name).newInstance()).validate(map, type, in)) {
					errors.add(e.getRule() + "|" + e.getMessage());
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return errors;
	}

	static void assertHas(List<String> errors, String rule, String message) {
		assertTrue(rule + "|" + message + " in " + errors, errors.contains(rule + "|" + message));
	}

	static void assertHasNot(List<String> errors, String text) {
		for (String e : errors) {
			assertFalse(e, e.contains(text));
		}
	}
}
