/*
 * Checks the commodity code of declaration wares against a table of code prefixes for goods that
 * may need control (identification) marks. For instances of the two ware types, validate reads
 * "nomenclature.code" and asks getMarkByCode for every Marks entry with a prefix that starts the
 * code. It then registers one informational notice per match, worded by that entry's getDescr, and
 * returns the base class's errors().
 */
package com.torvaren.customs.control.dt;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class DTMarkMarkingControl extends AbstractControl {

	/**
	 * Each constant pairs one or more commodity code prefixes with the goods description quoted in
	 * its notice. Prefixes differ in length, from four to ten digits.
	 */
	protected enum Marks {

		OIL(new String[] { "1507", "1508", "1509",
				"1510", "1511", "1512", "1513", "1514", "1515", "1516", "1517" },
				"Масло растительное,  " + "разлитое в тару* любой вместимости " +
				"и предназначенное для употребления в пищу."),
		CAVIAR(
				new String[] { "1604" },
				"В герметичной потребительской таре (упаковке): икра осетровых и ее заменители, изготовленные из икринок рыбы; консервы рыбные в жестебанке."),
		JUICES(
				new String[] { "2009" },
				"Соки фруктовые (включая виноградное сусло) и соки овощные, " +
				"несброженные и не содержащие добавок спирта, с добавлением или " +
				"без добавления сахара или других подслащивающих веществ в потребительской таре."),
		WATERS(
				new String[] { "2202" },
				"Воды, включая минеральные и газированные, содержащие добавки сахара или других подслащивающих или вкусо-ароматических веществ," +
				" и прочие безалкогольные напитки, в потребительской таре."),
		BEER(
				new String[] { "220300" },
				"Пиво солодовое, разлитое в тару любой вместимости."),
		LOW_ALCOHOL(
				new String[] { "2204", "2205", "220600", "2208" },
				"Слабоалкогольные напитки с объемной долей этилового спирта не более 7 процентов."),
		MOTOR_OIL(
				new String[] { "271019", "340319" },
				"Масло моторное, разлитое в тару любой вместимости."),
		DETERGENTS(
				new String[] { "3402" },
				"Моющие средства для стирки изделий из различных видов тканей " +
				"порошкообразные, жидкие и   пастообразные в потребительской таре, стеклоомывающие, " +
				"моющие и чистящие средства для стекол в таре любой вместимости."),
		COFFEE(
				new String[] { "0901" },
				"Кофе, жареный или нежареный, с кофеином или без кофеина нетто-массой не менее 25 граммов в потребительской таре (упаковке); кофейная шелуха и оболочки зерен кофе нетто-массой не менее 25 граммов в потребительской таре (упаковке); заменители кофе, содержащие кофе в любой пропорции, нетто-массой не менее 25 граммов в потребительской таре (упаковке)."),
		TEA(
				new String[] { "0902" },
				"Чай со   вкусо-ароматическими добавками или без них нетто-массой не менее 25 граммов в потребительской таре (упаковке)."),
		MATTE(
				new String[] { "0903000000" },
				"Мате, или парагвайский чай, нетто-массой не менее 25 граммов в потребительской таре (упаковке)."),
		COFFE_INSTANT(
				new String[] { "2101" },
				"Кофе растворимый нетто-массой не менее 25 граммов в потребительской таре (упаковке); растворимый чай нетто-массой не менее 25 граммов в потребительской таре (упаковке)."),
		ANTIFRISE(
				new String[] { "3820000000" },
				"Антифризы (в том числе тосолы) и жидкости антиобледенительные готовые в таре любой вместимости."),
		SHOES(new String[] {"6401", "6402", "6403", "6404", "6405"} , "Обувь, за исключением обуви, бывшей в употреблении."),
		PRINTERS(new String[] {"8443321009"}, "Принтеры для   вычислительных машин, за исключением принтеров, бывших в употреблении."),
		EVMS(new String[] {"8471300000", "847141000"}, "Вычислительные   машины (ноутбуки, планшетные компьютеры), за исключением бывших в употреблении."),
		MOBILE_PHONES(new String[] {"8517120000"}, "Мобильные телефоны в потребительской таре (упаковке), за исключением бывших в употреблении."),
		HARD_DRIVES(new String[] {"8523"}, "Материальные носители (аудиокассеты, видеокассеты, компакт-диски и др.), содержащие фонограммы и (или) аудиовизуальные произведения, в потребительской таре (упаковке)."),
		MONITORS(new String[] {"8528"}, "Мониторы (в том числе дисплеи, видеомониторы) для вычислительных машин, за исключением бывших в употреблении."),
		TV(new String[] {"8528"}, "Телевизоры, за исключением телевизоров, бывших в употреблении."),
		CLOCKS(new String[] {"9101", "9102", "9105"}, "Часы. За исключением часов, бывших в употреблении.");

		/**
		 * Prefixes are compared with startsWith, so a short prefix such as "1604" covers every
		 * longer code that begins with it.
		 */
		private String[] diap;
		private String descr;

		Marks(String[] diap, String descr) {
			this.diap = diap;
			this.descr = descr;
		}

		/**
		 * No constant uses this constructor, and it leaves both diap and descr null.
		 */
		Marks() {};

		protected String[] getDiap() {
			return diap;
		}

		/**
		 * The notice is a fixed warning sentence, then descr inside double quotes, so each notice
		 * names the goods group it may apply to.
		 */
		protected String getDescr() {
			return new StringBuilder("Обратите внимание, возможно требуется " +
					"маркировка товара контрольными (идентификационными) знаками " +
					"в случае, если товар относится к \"").append(descr).append("\"").toString();
		}
	}

	@Override
	public List<ControlError> validate(Map<String, Object> map, Type type,
			Instance in) {
		// Instances of any other type pass through with no notice.
		if (Util.instanceOf(in, "DTEDIm40Ware") || Util.instanceOf(in, "DTIm40Ware")) {
			// The code may be null, and getMarkByCode then finds no match.
			String code = (String) Util.get(in, "nomenclature.code");
			ArrayList<Marks> marks = getMarkByCode(code);
			// getMarkByCode returns null rather than an empty list when nothing matches, so the
			// null check is required before looping.
			if (marks != null && marks.size() > 0) {
				for (Marks m : marks) {
					if (m != null) {
						// For example, code "8528721000" starts with "8528", which both MONITORS
						// and TV list, so two notices are registered on the same field under the
						// same rule id.
						registerInfo(m.getDescr(), "nomenclature.code", "ДТ.37.1.0");
					}
				}
			}
		}
		// Matches only add info notices, and the result is whatever the base class has collected.
		return this.errors();
	}

	// Returns every mark whose code prefix matches, or null when none matches
	private ArrayList<Marks> getMarkByCode(String code) {
		// Results keep enum declaration order, and a constant is added once for each of its
		// prefixes that matches.
		ArrayList<Marks> r = new ArrayList<Marks>();
		for (Marks m : Marks.values()) {
			for (String ds : m.getDiap()) {
				// For example, "2203001000" starts with "220300", so BEER is added. A null code is
				// skipped for every prefix.
				if (code != null && code.startsWith(ds)) {
					r.add(m);
				}
			}
		}
		// An empty result becomes null, which callers must check for.
		if (r.size() != 0) {
			return r;
		} else {
			return null;
		}
	}
}
