/*
 * Calculates a transit excise payment for one ware of a customs declaration and trims the ware's
 * payment groups afterwards. The constructor reads the declaration, commodity code, registration
 * date and country from the ware. init creates the CustomerPayments and checks the code length. It
 * then copies currency rates and looks up the excise rate in nsi_transit_excise. From that rate it
 * builds the payment instances, stores a calculation record on the declaration and publishes
 * results to the context session. restore has to run after init, because it works on the payments
 * object that init creates, choosing the default VAT entry and clearing groups the declaration
 * type does not allow.
 */
package com.torvaren.customs.activity.td.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.Message;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.cargo.payments.determinats.AbstractPayment;
import com.torvaren.customs.activity.cargo.payments.determinats.TransitExcise;
import com.torvaren.customs.activity.cargo.payments.initializer.InitializerII;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;
import com.torvaren.customs.activity.cargo.payments.objects.UpdateState;
import com.torvaren.customs.common.payments.DefineDirection;
import com.torvaren.customs.model.cargo.Definition;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;
import org.hibernate.Session;

public class CalculatePSM extends Util implements PaymentConstants {

	private static Logger log = Logger.getLogger(CalculatePSM.class.getName());
	private TypeFactory fac = null;
	private Instance ware = null;
	private Instance dec = null;
	private boolean direction = true;
	private String code = null;
	protected CustomerPayments pay = null;
	private CommonPayment common = null;
	/**
	 * Passed to setConditions as the exemption and condition values; both elements start as null
	 * and nothing shown assigns them.
	 */
	private Boolean[] condExcise = new Boolean[2];
	private Session session = null;
	private Date currentDate = null;
	private String currentCountry = "";

	/**
	 * Shared by checkTax, which records the chosen tax entry id here, and definePaymentTypes,
	 * whose special-paid flags decide whether the special groups survive.
	 */
	private UpdateState uo = new UpdateState();

	/**
	 * The ware must have a declaration, or dec.getType() throws. A missing code becomes an empty
	 * string so that the length checks and the SQL binding see "". A missing declaration date
	 * falls back to the current date, and a missing country becomes "".
	 */
	public CalculatePSM(Session session, TypeFactory fac, Instance ware, CommonPayment pay) {
		this.fac = fac;
		this.ware = ware;
		this.common = pay;
		this.session = session;
		this.dec = (Instance) get(ware, "declaration");
		direction = DefineDirection.isImport(dec.getType(),dec);
		code = (String) get(ware, "nomenclature.code");
		if (code == null) {
			code = "";
		}
		currentDate = getDeclarationDate(dec);
		currentCountry = Util.get(ware, "country.alpha2") == null ? "" : (String) Util.get(ware, "country.alpha2");
	}
	/**
	 * Инициализация расчета транзитного акциза по товару
	 * 
	 * @param ctx
	 *            контекст
	 * @param isRecompute
	 *            признак перерасчета
	 */
	public void init(Context ctx, Boolean isRecompute) throws UJSException {
		// The payments object is created anew on each init call and handed to common, so a second
		// init replaces the earlier results.
		pay = new CustomerPayments(ware);
		common.setCustomerPayments(pay);
		pay.getWareForm();

		if (common != null) {
			// An empty code adds a message with level 1. A code of 1 to 9 characters, for example
			// "8703", adds a message with level 0. Ten or more characters add no message.
			if (code == null || code.length() == 0) {
				common.addMessage(new Message("Товар № " + get(ware, "wareIndex") + ". " + "Длина кода товара должна быть не меньше 4-х знаков.",
						1));
			} else if (code.length() < 10) {
				common.addMessage(new Message("Товар № " + get(ware, "wareIndex") + ". " + "Длина кода товара не равна 10 знакам.", 0));
			}
		}

		// инициализация курсов валют: доллар, евро, евро на дату декларации
		defineCurrency();
		Connection con = null;
		try {
			// The JDBC connection comes from the Hibernate session, so the query shares the
			// session's transaction. Any SQLException is rethrown wrapped in a UJSException.
			con = session.connection();
			defineTransitExcise(con, ctx, isRecompute);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new UJSException("Невозможно выполнить SQL операцию.", e);
		} finally {
			// The commit runs in finally, so it also happens after a failed query. A failing
			// commit is only printed and does not replace the original exception.
			try {
				if (con != null && !con.isClosed()) {
					con.commit();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * LIKE with tnved || '%' matches every row whose tnved is a prefix of the code. For example,
	 * code 2402209000 matches tnved 2402 and 240220. Ordering by rate descending puts the highest
	 * rate first, and only that first row is used.
	 */
	private void defineTransitExcise(Connection con, Context ctx, Boolean isRecompute) throws SQLException {
		log.info("Define transitExcise");
		log.info("select * from nsi_transit_excise  where ? like tnved || '%' order by rate desc");
		PreparedStatement ps = con
				.prepareStatement("select * from nsi_transit_excise  where ? like tnved || '%' order by rate desc");
		ps.setString(1, code);
		ResultSet rs = ps.executeQuery();
		try {
			analyzeTransitExcise(rs, ctx, isRecompute);
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
	}

	private void analyzeTransitExcise(ResultSet set, Context ctx, Boolean isRecompute) throws SQLException {

		ResultSetMetaData meta = set.getMetaData();
		int count = meta.getColumnCount();
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			list.add(meta.getColumnLabel(i + 1));
		}
		// With no matching tariff row, no payment is created and nothing is published except what
		// earlier steps set.
		if (!set.next()) {
			return;
		}
		String description = set.getString("description");
		ctx.putSessionObject("description", description);
		String measureUnit = set.getString("measure_unit_digit");
		BigDecimal rate = set.getBigDecimal("rate");
		BigDecimal basis = null;
		// The row's measure unit is compared in turn with the ware's additional unit, main unit
		// and excise unit. The first match supplies the basis: unitAmount, quantity or
		// exciseQuantity, or zero when that quantity is missing. When no unit matches, basis stays
		// null and the method returns without a payment.
		if (Util.get(ware, "unitAdd.code") != null  && measureUnit.equals(Util.get(ware, "unitAdd.code"))) {
			if (Util.get(ware, "unitAmount") != null){
				// The value goes through string concatenation, so a Double 12.5 becomes BigDecimal
				// "12.5".
				basis = new BigDecimal(Util.get(ware, "unitAmount")+"");
			} else {
				basis = BigDecimal.ZERO;
			}
		} else if (Util.get(ware, "unit.code") != null  && measureUnit.equals(Util.get(ware, "unit.code"))) {
			if (Util.get(ware, "quantity") != null){
				basis = new BigDecimal(Util.get(ware, "quantity")+"");
			} else {
				basis = BigDecimal.ZERO;
			}
		} else if (Util.get(ware, "unitExcise.code") != null  && measureUnit.equals(Util.get(ware, "unitExcise.code"))) {
			if (Util.get(ware, "exciseQuantity") != null){
				basis = new BigDecimal(Util.get(ware, "exciseQuantity") + "");
			} else {
				basis = BigDecimal.ZERO;
			}
		}

		if (basis == null) {
			return;
		}
		// пересчитываем курсы валют
		BigDecimal eurRate = new BigDecimal(common.getEur().doubleValue());
		// The sum is basis × rate × EUR rate ÷ the EUR exchange quantity taken for today's date,
		// not the declaration date. It is divided at scale 20 and then rounded to 2 places.
		// Example: basis 100, rate 0.5, EUR 90.0 and quantity 1 give 4500.00.
		BigDecimal paymentSum = basis.multiply(rate).multiply(eurRate)
				.divide(BigDecimal.valueOf(CurrencyUtil.getCurrencyExchangeQuantityByAlphaCode("EUR", new Date())), 20, RoundingMode.HALF_UP);
		paymentSum = paymentSum.setScale(2, RoundingMode.HALF_UP);
		BigDecimal decimal = BigDecimal.ZERO;
		// The payment object is built from the computed sum and description. A fresh instance of
		// its customer payment type is then added to it and filled with mode 9200, basis, rate,
		// unit, sum, currency 933 and feature code ИУ before compute runs.
		Payment transitExcise = new TransitExcise(fac, pay, dec, ware, paymentSum, description);
		Type payment = transitExcise.getTypeFactory().getType(((AbstractPayment) transitExcise).getCustomerPayment().getPaymentTypeName());
		Instance transitExcise2 = payment.newInstance();
		transitExcise.addPayment(transitExcise2);
		set(transitExcise2, "9200", "mode.code");// 9200 Режим (способ)
													// взимания конкретного
													// вида платежа
		set(transitExcise2, new Double(basis.toString()), "basis");// 5.Величина
																	// базы для
																	// начисление
																	// платежа
		set(transitExcise2, new Double(rate.toString()), "rate");// 6.Ставка
																	// платежа
		set(transitExcise2, "ЕВРО", "unit");// 7.Единица измерения ставки
		set(transitExcise2, new Double(paymentSum.toString()), "paymentSum");// 8.Исчисленная
																				// сумма
																				// платежа
		set(transitExcise2, "933", "PaymentCurrencyCode.code");// 9."Код
																// валюты
																// платежа"
		set(transitExcise2, "ИУ", "featureCode.code");// 10.Признак исчисления
														// платежа
		if (transitExcise != null) {
			transitExcise.compute();
		}
		// A separate TDCustomPaymentsCalculation record carries the same values linked to the
		// ware. It is stored and then appended to the declaration's payments collection.
		Instance paymentToWare = fac.getType("TDCustomPaymentsCalculation").newInstance();
		set(paymentToWare, "9200", "mode.code");// 9200 Режим (способ) взимания
												// конкретного вида платежа
		set(paymentToWare, new Double(basis.toString()), "basis");// 5.Величина
																	// базы для
																	// начисление
																	// платежа
		set(paymentToWare, new Double(rate.toString()), "rate");// 6.Ставка
																// платежа
		set(paymentToWare, "ЕВРО", "unit");// 7.Единица измерения ставки
		set(paymentToWare, new Double(paymentSum.toString()), "paymentSum");// 8.Исчисленная
																			// сумма
																			// платежа
		set(paymentToWare, "933", "PaymentCurrencyCode.code");// 9."Код валюты
																// платежа"
		set(paymentToWare, "ИУ", "featureCode.code");// 10.Признак исчисления
														// платежа
		set(paymentToWare, ware, "ware");
		paymentToWare.store();
		// задание коллекции платежей
		Collection<Instance> payments = getCollection(dec, "payments");
		payments.add(paymentToWare);

		// The updated declaration payments and the payment object are exposed through the context
		// session, next to the description stored earlier.
		ctx.putSessionObject("paymentsWares", payments);

		ctx.putSessionObject("transitExcise2", transitExcise);

		setConditions(transitExcise, condExcise[0], condExcise[1]);
	}

	/**
	 * Calling this before init fails, because the payments object is still null when checkTax
	 * reads its tax collection.
	 */
	public CustomerPayments restore() {
		// после того как все расчеты выполнены, происходит нулирование неактивных,
		// не отмеченных платежей

		checkTax();

		definePaymentTypes(this.uo);

		return pay;
	}

	/**
	 * Оставляет в расчете только те платежи, которые указаны в справочнике по типу декларации
	 * 
	 * @param us
	 */
	private void definePaymentTypes(UpdateState us) {
		// производим очистку записей платежей, которых нет в справочнике по исключениям платежей
		HashSet<Integer> set = new HashSet<Integer>();
		Collection cd = null;
		cd = pay.getCollectionDuty();
		if (cd.size() > 0) {
			set.add(new Integer(1));
		}
		cd = pay.getCollectionExcise();
		if (cd.size() > 0) {
			set.add(new Integer(2));
		}
		cd = pay.getCollectionTax();
		if (cd.size() > 0) {
			set.add(new Integer(3));
		}
		cd = pay.getCollectionSpecial();
		if (cd.size() > 0) {
			set.add(new Integer(4));
		}
		cd = pay.getCollectionWarranty();
		if (cd.size() > 0) {
			set.add(new Integer(5));
		}
		cd = pay.getCollectionSpecial2();
		if (cd.size() > 0) {
			set.add(new Integer(6));
		}

		Set res = Definition.define(dec.getType(), set);
		pay.setValidPaymentTypes(res);
		if (!res.contains(new Integer(0))) {
			pay.setDuties(null);
		}
		if (!res.contains(new Integer(1))) {
			pay.setDuty(null);
			pay.getCollectionDuty().clear();
		}
		if (!res.contains(new Integer(2))) {
			pay.setExcise(null);
			pay.getCollectionExcise().clear();
		}
		if (!res.contains(new Integer(3))) {
			pay.setTax(null);
			pay.getCollectionTax().clear();
		}
		if (!res.contains(new Integer(4)) || !us.isSpecialPaid()) {
			pay.setSpecial(null);
			pay.getCollectionSpecial().clear();
		}
		if (!res.contains(new Integer(5))) {
			pay.setWarranty(null);
			pay.getCollectionWarranty().clear();
		}
		if (!res.contains(new Integer(6)) || !us.isSpecial2Paid()) {
			pay.setSpecial2(null);
			pay.getCollectionSpecial2().clear();
		}
	}

	/**
	 * An existing exemption is kept and only a null one is filled, while condition is always
	 * overwritten. A null payment does nothing.
	 */
	public static void setConditions(Payment p, Boolean ex, Boolean con) {
		if (p != null) {
			List<Instance> list = p.getPayments();
			for (int i = 0; i < list.size(); i++) {
				Instance in = list.get(i);

				if (Util.get(list.get(i), "exemption") == null) {
					set(in, ex, "exemption");
				}
				set(in, con, "condition");
			}
			return;
		}
	}

	/**
	 * Инициализация курсов валют: доллар, евро, евро на дату декларации.
	 */
	private void defineCurrency() {
		// Rates are copied only when present. The EUR rate on the declaration date falls back to
		// the plain EUR rate when it is missing or zero, and that fallback may itself be null.
		Double usd = (Double) get(dec, "currencyExchangeUSD.currency");
		Double eur = (Double) get(dec, "currencyExchangeEUR.currency");
		Double euro = (Double) get(dec, "currencyExchangeEUROnDeclDate.currency");

		if (usd != null) {
			pay.setUsd(usd);
		}
		if (eur != null) {
			pay.setEur(eur);
		}
		if (euro != null && euro.doubleValue() != 0.0) {
			pay.setEurOnDeclDate(euro);
		} else {
			pay.setEurOnDeclDate(eur);
		}
	}

	/**
	 * Возвращает дату регистрации декларации.
	 * 
	 * @param dec
	 *            декларация.
	 * @return дата регистрации декларации.
	 */
	private Date getDeclarationDate(Instance dec) {
		// A missing declarationDate falls back to Util.getCurrentDate().
		Date d = (Date) Util.get(dec, "declarationDate");
		if (d == null) {
			d = Util.getCurrentDate();
		}
		return d;
	}

	/**
	 * Возвращает код платежа. Если нет записи в классификаторе платежей, возвращается код по умолчанию (Sub.paymentCode ), а если и он отсутствует-код 300
	 */
	private String findPaymentCode(Instance sub) {
		// Builds an example instance with name, on/off dates equal to the declaration date, and
		// the nomenclature code, and filters by equality with paging disabled (page size -1). The
		// first match supplies paymentCode. Otherwise the sub's own paymentCode is used, and
		// otherwise "300".
		Instance ex = fac.getType("ExcisePaymentCodeClassifier").newInstance();
		set(ex, Util.get(sub, "longDesc"), "name");
		set(ex, currentDate, "onDate");
		set(ex, currentDate, "offDate");
		set(ex, Util.get(sub, "nomenclatureCode"), "nomenclatureCode");
		PredictableType ct = (PredictableType) ex.getType();
		ct.setPageSize(-1);

		Collection<Instance> col = ct.filterByExample("Equals", ex).getInstances();

		if (col.size() > 0) {
			ex = col.iterator().next();
		}

		String pc = (String) get(ex, "paymentCode");
		if (pc == null) {
			pc = (String) get(sub, "paymentCode");
		}
		if (pc == null) {
			pc = "300";
		}
		return pc;
	}

	/**
	 * Определение НДС по умолчанию
	 */
	private void checkTax() {
		// With no tax id yet, privilege code "ПД" selects the tax entry whose percentValue is 10.
		// With an id already set, findInstance returns that entry, or the first entry when the id
		// is not found, so the stored id can change to the first one.
		Collection<Instance> col = pay.getCollectionTax();
		if (uo.getTaxId() == null) {
			String code = (String) get(ware, "privilege4.code");
			if ("ПД".equals(code)) {
				// проверяем запись 10%

				Instance sub = findInstanceByValue(col, "percentValue", new Float(10));
				if (sub != null) {
					uo.setTaxId(sub.id());
				}
			}
		} else {
			Instance sub = findInstance(col, uo.getTaxId());
			if (sub != null) {
				uo.setTaxId(sub.id());
			}
		}
	}

	/**
	 * A null id returns the first element. An id that is not found also returns the first element.
	 * An empty collection returns null in both cases.
	 */
	private Instance findInstance(Collection<Instance> col, Long id) {
		Instance in;
		if (id == null) {
			if (col.size() > 0) {
				return col.iterator().next();
			} else {
				return null;
			}
		} else {
			for (Iterator iterator = col.iterator(); iterator.hasNext();) {
				in = (Instance) iterator.next();
				if (in.id().equals(id)) {
					return in;
				}
			}
			if (col.size() > 0) {
				return col.iterator().next();
			}
		}
		return null;
	}

}
