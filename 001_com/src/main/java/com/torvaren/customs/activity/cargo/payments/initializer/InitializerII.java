/*
 * Builds the customs payment breakdown for one declared ware: duties, duty, excise, tax, special,
 * special2 and warranty. The constructor resolves the declaration, trade direction, nomenclature
 * code, rate date and ware kind. init() must run before update() or restore(), because it creates
 * the CustomerPayments object and fills it from SQL reads of the rate, feature, currency and unit
 * tables. update() and restore() then apply privilege conditions, run FeatureAnalizer and
 * compute(), which builds one payment object per kind from the rows the user selected in
 * UpdateState. Preceding documents and surcharges then edit those payments, and
 * definePaymentTypes() removes the kinds the declaration type does not allow.
 */
package com.torvaren.customs.activity.cargo.payments.initializer;

import com.torvaren.configurator.DynamicInstance;
import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.Message;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.cargo.payments.PaymentUtil;
import com.torvaren.customs.activity.cargo.payments.determinats.AbstractPayment;
import com.torvaren.customs.activity.cargo.payments.determinats.Duties1;
import com.torvaren.customs.activity.cargo.payments.determinats.Duty1;
import com.torvaren.customs.activity.cargo.payments.determinats.Duty2;
import com.torvaren.customs.activity.cargo.payments.determinats.Duty3;
import com.torvaren.customs.activity.cargo.payments.determinats.Duty4;
import com.torvaren.customs.activity.cargo.payments.determinats.Duty6;
import com.torvaren.customs.activity.cargo.payments.determinats.EmptyPayment;
import com.torvaren.customs.activity.cargo.payments.determinats.Excise1;
import com.torvaren.customs.activity.cargo.payments.determinats.Excise2;
import com.torvaren.customs.activity.cargo.payments.determinats.Special;
import com.torvaren.customs.activity.cargo.payments.determinats.Special2;
import com.torvaren.customs.activity.cargo.payments.determinats.Tax1;
import com.torvaren.customs.activity.cargo.payments.determinats.Warranty;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Feature;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;
import com.torvaren.customs.activity.cargo.payments.objects.UpdateState;
import com.torvaren.customs.common.payments.ComputeB;
import com.torvaren.customs.common.payments.DefineDirection;
import com.torvaren.customs.model.cargo.Definition;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.StringUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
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

/**
 * The unqualified get and set calls here take dotted paths such as "nomenclature.code" and read
 * through nested instances, the same way the qualified Util.get calls do. Several methods rely on
 * that, for example get(ware, "privilege2.code").
 */
public class InitializerII extends Util implements PaymentConstants {
	
	private static Logger log = Logger.getLogger(InitializerII.class.getName());

	/**
	 * fac creates every classifier and payment instance by type name. ware and dec are the ware
	 * being calculated and its declaration, and both are fixed for the life of this object.
	 */
	private TypeFactory fac = null;
	private Instance ware = null;
	private Instance dec = null;
	/**
	 * true means import. Epi wares always use true, and other wares take the value from
	 * DefineDirection.isImport. Each query binds it as its direction parameter, and computeTax
	 * skips tax entirely when it is false.
	 */
	private boolean direction = true;

	/**
	 * The ware's nomenclature code. The constructor turns a null code into "", so string methods
	 * can be called on it without a null check. Queries bind the code itself and its 6-, 4- and
	 * 2-character prefixes.
	 */
	private String code = null;
	/**
	 * Holds the result object and the rate rows loaded for it. init() replaces it, so callers
	 * holding an older instance keep stale data.
	 */
	protected CustomerPayments pay = null;
	/**
	 * Shared with the other wares of the declaration. It supplies exchange rates and the common
	 * duties rows, and it collects messages, currencies and units.
	 */
	private CommonPayment common = null;

	private List<Instance> duties = new ArrayList<Instance>();
	private List<Instance> duty = new ArrayList<Instance>();
	private List<Instance> excise = new ArrayList<Instance>();
	private List<Instance> tax = new ArrayList<Instance>();
	private List<Instance> warranty = new ArrayList<Instance>();
	private List<Instance> special = new ArrayList<Instance>();
	
	/**
	 * Each cond array holds [exemption, condition] for one privilege. defineConditions fills it.
	 * When index 1 is true, the matching compute method returns without building that payment. The
	 * feature strings hold the privilege classifier's alpha value.
	 */
	private Boolean[] condDuties = new Boolean[2];
	private String featureDuties;
	private Boolean[] condDuty = new Boolean[2];
	private String featureDuty;
	private Boolean[] condExcise = new Boolean[2];
	private String featureExcise;
	private Boolean[] condTax = new Boolean[2];
	private String featureTax;
	/**
	 * Payment type numbers that Definition.define allows for this declaration type, chosen from 0
	 * to 6.
	 */
	private Set types = new HashSet();
	private Session session = null;
	
	/**
	 * The rate date: applyRateDate, or else declarationDate, or else today. It is bound to every
	 * onDate/offDate placeholder, so only rates valid on this date are read.
	 */
	private Date currentDate = null;
	private String currentCountry = "";

	/**
	 * The user's choices: selected rate ids per kind and the special/special2 paid flags. update()
	 * replaces it with the caller's state, and computeSpecial* write the paid flags back into it.
	 */
	private UpdateState uo = new UpdateState();

	/**
	 * isFirstWare gates the declaration-wide duties calculation. isTDWareWithShortCode marks a
	 * code of 6 to 9 characters that must be widened to full 10-character codes.
	 */
	private boolean isFirstWare = false;
	private boolean isTDWareWithShortCode = false;
	private boolean isTDWare = false;
	private Boolean isEpiWare = false;
	/**
	 * Set when privilege2 is "ИР" and the preference country is IR. It selects the query variant
	 * that keeps only payment types for IR or with no country.
	 */
	private boolean ir=false;
	
	/**
	 * Codes gathered from the sub-nomenclature rows. They feed the later currency and unit
	 * lookups, so those queries ask only for codes that are actually used.
	 */
	private Set<String> currencyCodes = new HashSet<String>();
	private Set<String> unitCodes = new HashSet<String>();
	/**
	 * Full 10-character codes that start with a short TD or Epi code. findWareCodes10 fills the
	 * set, and the short-code query binds each code as one parameter.
	 */
	private Set<String> nomCodes = new HashSet<String>();
	
	private static final String BEARINGS_LIST = "-8482101001-8482101002-8482101009-8482109001-8482109002-8482109003-8482109008-8482200001-8482200002-8482200009-8482300001-8482300009-8482500001-8482500002-8482500009-8482800001-8482800002-8482800009-8482911000-8482919000-8482990000-";

	/**
	 * The order of the steps matters. dec must be set before initPaymentTypes, which calls
	 * dec.getType(). code and currentDate must both be set before findWareCodes10, which uses them
	 * as filter values.
	 */
	public InitializerII(Session session, TypeFactory fac, Instance ware, CommonPayment common) {
		this.fac = fac;
		this.ware = ware;
		this.common = common;
		this.session=session;
		// Epi wares reach their declaration through wareConsignment instead of a direct
		// declaration link, and they are always treated as import.
		if(Util.instanceOf(ware,"EpiDefaultedWare")){
			this.isEpiWare=true;
			this.dec = (Instance)get((Instance)get(ware,"wareConsignment"),"declaration");
			this.direction = true;
		}else{
		    this.dec = (Instance)get(ware,"declaration");
		    this.direction = DefineDirection.isImport(dec.getType(),dec);
		}
		// Both values must match. With privilege2 "ИР" but a preference country other than IR, ir
		// stays false and the standard query runs.
		if(get(ware,"privilege2.code")!=null&&get(ware,"privilege2.code").equals("ИР")&&
		   get(ware,"preferenceCountry.alpha2")!=null&&get(ware,"preferenceCountry.alpha2").equals("IR")){
		    this.ir=true;
		}
		
		// Runs once per object, so the allowed types are fixed even if the declaration type
		// changes later.
		initPaymentTypes();
		this.code = (String)get(ware, "nomenclature.code");
		if (code == null) {
			code = "";
		}
		// applyRateDate wins when present. Without it, getDeclarationDate falls back to
		// declarationDate and then to the current date.
		this.currentDate = (Date)Util.get(dec,"applyRateDate");
		if (currentDate == null) {
			this.currentDate = getDeclarationDate(dec);
		}
		
		// An empty string means the country is unknown. computeDuty and computeSpecial treat that
		// as a separate branch from a known country.
		this.currentCountry = Util.get(ware, "country.alpha2") == null ? "" : (String)Util.get(ware, "country.alpha2"); 
		if (Util.instanceOf(ware, "TDWare")) {
			isTDWare = true;
			// Example: code "123456" has 6 characters, so nomCodes receives every 10-character
			// code valid on currentDate that starts with "123456". A 10-character code skips this
			// step.
			if (code.length() >= 6 && code.length() < 10) {
				this.isTDWareWithShortCode = true;
				findWareCodes10();
			}
		}
		// Epi wares get the same short-code widening as TD wares. The check is separate because
		// Epi wares are not TDWare instances.
		if (isEpiWare && code.length() >= 6 && code.length() < 10) {
			this.isTDWareWithShortCode = true;
			findWareCodes10();
		}
		
		// KDT wares use cargoWareIndex, and a null index counts as not first. EC wares need both
		// wareIndex and their waybill's sortIndex to be 1. All other wares expect wareIndex to be
		// set.
		if (Util.instanceOf(ware, "KDTWare")) {
			Short number = (Short) Util.get(ware, "cargoWareIndex");
			this.isFirstWare = number == null ? false : number.shortValue()==1;
		} else if (Util.instanceOf(ware, "ECWare")) {
			Instance individualWaybilll = (Instance)Util.get(ware, "individualWaybill");
			this.isFirstWare = ((Short)Util.get(ware, "wareIndex")).shortValue()==1 && ((Short)Util.get(individualWaybilll, "sortIndex")).shortValue()==1;
		} else {
			this.isFirstWare = ((Short)Util.get(ware, "wareIndex")).shortValue()==1;
		}

	}

	/**
	 * Offers all seven payment type numbers to Definition.define. The meaning of each number is
	 * the one definePaymentTypes uses: 0 duties, 1 duty, 2 excise, 3 tax, 4 special, 5 warranty, 6
	 * special2.
	 */
	private void initPaymentTypes() {
		Set set = new HashSet();
		set.add(new Integer(0));
		set.add(new Integer(1));
		set.add(new Integer(2));
		set.add(new Integer(3));
		set.add(new Integer(4));
		set.add(new Integer(5));
		set.add(new Integer(6));
		types = Definition.define(dec.getType(), set);
	}

	/**
	 * Creates a new CustomerPayments and registers it with common before any query runs. The
	 * queries fill that object directly.
	 */
	public void init() throws UJSException {
		this.pay = new CustomerPayments(ware);
		common.setCustomerPayments(pay);
		pay.setPaymentTypeName(common.getPaymentTypeName());
		// An empty code adds a level 1 message. A code shorter than 10 characters adds a level 0
		// message, and the calculation still continues.
		if (code == null || code.length() == 0) {
			common.addMessage(new Message(new StringBuilder("Товар № ").append((Object) Util.get(ware, "wareIndex")).append(". Длина кода товара должна быть не меньше 4-х знаков.").toString(), 1));
		} else {
			if (code.length() < 10) {
				common.addMessage(new Message(new StringBuilder("Товар № ").append((Object) Util.get(ware, "wareIndex")).append(". Длина кода товара не равна 10 знакам.").toString(), 0));
			}
		}
		// Must follow the creation of pay, because it writes the exchange rates into pay.
		defineCurrency();
		Connection con = null;
		try {
			// All queries share this one Hibernate connection. The finally block commits it if it
			// is still open, whether or not a query failed.
			con = session.connection();
			// Sub-nomenclatures load first. They fill pay's rate collections and the currency and
			// unit code sets. defineDefaultFeaturesII builds extra clauses from those collections,
			// and defineAdditionalInforamtion reads the code sets.
			defineSubNomenclaturesII(con);
			defineDefaultFeaturesII(con);
			// TD and Epi wares skip the nomenclature-specific features, so only the default
			// feature rows apply to them.
			if (!isTDWare && !isEpiWare) {
				defineFeaturesII(con);
			}
			defineConditions();
			defineAdditionalInforamtion(con);
			defineSpecificFeatures(con);
		} catch (SQLException e) {
			e.printStackTrace();
			// Any SQLException from these queries reaches the caller as a UJSException with the
			// original cause attached.
			throw new UJSException("Невозможно выполнить SQL операцию.", e);
		} finally {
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
	 * Recalculates without reloading the rate tables, so init() must already have been called once
	 * on this object.
	 */
	public CustomerPayments update(UpdateState state) throws UJSException {
		return update(state, false);
	}

	/**
	 * With isInit true, init() runs again and creates a new pay. Features, rates and earlier
	 * results of the old object are all discarded before the state is applied.
	 */
	public CustomerPayments update(UpdateState state, boolean isInit) throws UJSException {
		if (isInit) {
			init();
		}
		// The caller's state replaces the stored one, so restore() later reuses this same state.
		this.uo = state;
		defineConditions();
		FeatureAnalizer fa = new FeatureAnalizer(fac, pay, state, dec, ware, currentDate);
		fa.analizeFeatures();
		compute();
		definePaymentTypes(uo);
		return pay;
	}

	/**
	 * Recomputes from the stored state without re-reading privileges, so the condition arrays keep
	 * the values from the last defineConditions call. checkTax runs first so a default or
	 * re-resolved tax id is in place before compute().
	 */
	public CustomerPayments restore() {
		checkTax();
		FeatureAnalizer fa = new FeatureAnalizer(fac, pay, uo, dec, ware, currentDate);
		fa.analizeFeatures();
		compute();
		definePaymentTypes(uo);
		return pay;
	}

	/**
	 * Only kinds that still have at least one rate row are offered to Definition.define. Every
	 * kind missing from the returned set has its payment set to null and its rate collection
	 * cleared, so the result shows only allowed kinds.
	 */
	private void definePaymentTypes(UpdateState us) {
		HashSet set = new HashSet();
		Collection cd = pay.getCollectionDuty();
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
		
		// The input set never contains 0. The duties result is kept only when the returned set
		// contains 0.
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
		// Special and special2 are also dropped when the state does not mark them as paid.
		// computeSpecialDefault sets that flag, and so does the preceding-document logic.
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
	 * Applies the privilege flags to every payment row. Exemption is written only where it is
	 * still null, so a row already marked as exempt, such as the first surcharge row, keeps that
	 * value. Condition is always overwritten. A null payment does nothing.
	 */
	public static void setConditions(Payment p, Boolean ex, Boolean con) {
		if (p != null) {
			List<Instance> list = p.getPayments();
			for (int i = 0; i < list.size(); i++) {
				Instance in = list.get(i);
				// Checking for null keeps explicit exemptions set earlier in the calculation.
				if (Util.get(list.get(i), "exemption") == null) {
					set(in, ex, "exemption");
				}
				set(in, con, "condition");
			}
		}
	}

	/**
	 * Writes the pair into the shared array, so pay, which holds the same array, sees the update.
	 */
	private void setConditions(Boolean[] cond, Boolean ex, Boolean c) {
		cond[0] = ex;
		cond[1] = c;
	}

	private void setDefaultConditions(Boolean[] cond) {
		setConditions(cond, Boolean.FALSE, Boolean.FALSE);
	}

	/**
	 * Reads privileges 1 to 4 and fills the duties, duty, excise and tax condition arrays. The
	 * date used is applyRateDate or else declarationDate, with no fallback to today. A null code,
	 * or a code with no classifier entry on that date, gives [false, false]. The alpha fields are
	 * only written on a classifier hit, so they keep the value from an earlier call otherwise.
	 */
	private void defineConditions() {
		Date globalDate = (Date)get(dec, "applyRateDate");
		if (globalDate == null) {
			globalDate = (Date)get(dec, "declarationDate");
		}
		String tmp = (String)get(ware, "privilege1.code");
		if (tmp == null) {
			setDefaultConditions(condDuties);
		} else {
			Instance in = getPrivilegeInstance(fac, "Privilege1Classifier", tmp, globalDate, globalDate);
			if (in == null) {
				setDefaultConditions(condDuties);
			} else {
				Boolean ex = (Boolean)get(in, "exemption");
				Boolean con = (Boolean)get(in, "condition");
				setConditions(condDuties, ex, con);
				featureDuties = (String)get(in,"alpha");
			}
		}
		tmp = (String)get(ware, "privilege2.code");
		// The dash placeholder sets both flags to true. The true condition makes
		// computeDutyDefault skip the duty, and rows that are already built get exemption true.
		if("--".equals(tmp)){
			setConditions(condDuty, Boolean.valueOf(true), Boolean.valueOf(true));
		}else if (tmp == null) {
			setDefaultConditions(condDuty);
		} else {
			Instance in = getPrivilegeInstance(fac, "Privilege2Classifier", tmp, globalDate, globalDate);
			if (in == null) {
				setDefaultConditions(condDuty);
			} else {
				Boolean ex = (Boolean)get(in, "exemption");
				Boolean con = (Boolean)get(in, "condition");
				setConditions(condDuty, ex, con);
				featureDuty = (String)get(in,"alpha");
			}
		}
		tmp = (String)get(ware,"privilege3.code");
		// Privilege 3 uses a single dash as its placeholder, while privileges 2 and 4 use two.
		if("-".equals(tmp)){
			setConditions(condExcise, Boolean.valueOf(true), Boolean.valueOf(true));
		}else if (tmp == null) {
			setDefaultConditions(condExcise);
		} else {
			Instance in = getPrivilegeInstance(fac, "Privilege3Classifier", tmp, globalDate, globalDate);
			if (in == null) {
				setDefaultConditions(condExcise);
			} else {
				Boolean ex = (Boolean)get(in, "exemption");
				Boolean con = (Boolean)get(in, "condition");
				setConditions(condExcise, ex, con);
				featureExcise = (String)get(in,"alpha");
			}
		}
		tmp = (String)get(ware, "privilege4.code");
		if("--".equals(tmp)){
			setConditions(condTax, Boolean.valueOf(true), Boolean.valueOf(true));
		}else if (tmp == null) {
			setDefaultConditions(condTax);
		} else {
			Instance in = getPrivilegeInstance(fac, "Privilege4Classifier", tmp, globalDate, globalDate);
			if (in == null) {
				setDefaultConditions(condTax);
			} else {
				Boolean ex = (Boolean)get(in, "exemption");
				Boolean con = (Boolean)get(in, "condition");
				setConditions(condTax, ex, con);
				featureTax = (String)get(in,"alpha");
			}
		}
		// Pushed on every call, so pay always sees the conditions and alphas of the latest
		// privilege read.
		pay.setConditionDuties(condDuties);
		pay.setConditionDuty(condDuty);
		pay.setConditionExcise(condExcise);
		pay.setConditionTax(condTax);
		pay.setFeatureAlphaDuties(featureDuties);
		pay.setFeatureAlphaDuty(featureDuty);
		pay.setFeatureAlphaExcise(featureExcise);
		pay.setFeatureAlphaTax(featureTax);
		
	}

	/**
	 * Copies the USD and EUR rates from the declaration into pay. A null rate leaves pay's value
	 * unchanged. The euro rate on the declaration date comes from common, unless it is null or
	 * zero; then it falls back to the declaration's EUR rate, which may also be null.
	 */
	private void defineCurrency() {
		Double usd = (Double)get(dec, "currencyExchangeUSD.currency");
		Double eur = (Double)get(dec, "currencyExchangeEUR.currency");
		Double eurOnDeclDate = common.getEurOnDeclDate();
		if (usd != null) {
			pay.setUsd(usd);
		}
		if (eur != null) {
			pay.setEur(eur);
		}
		if (eurOnDeclDate != null && eurOnDeclDate.doubleValue()!=0) {
			pay.setEurOnDeclDate(eurOnDeclDate);
		} else {
			pay.setEurOnDeclDate(eur);
		}
		pay.setDutiesCost(common.getDutiesCost());
		pay.setCargoWareAmount(common.getCargoWareAmount());
	}

	/**
	 * Used only when the declaration has no applyRateDate.
	 */
	private Date getDeclarationDate(Instance dec) {
		Date d = (Date)Util.get(dec, "declarationDate");
		if (d == null) {
			d = Util.getCurrentDate();
		}
		return d;
	}

	/**
	 * Produces the select list with aliases in the form prefix_name, which load() later matches.
	 * Prefix i is paired with names[i]. Example: prefix {"f"} with names {{"id","code"}} gives
	 * "f.id as f_id,f.code as f_code". Groups are joined with commas, with none after the last
	 * group.
	 */
	private String makeParameters(String[] prefix, String[][] names) {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		for (String pr : prefix) {
			for (int j = 0; j < names[i].length; j++) {
				sb.append(new StringBuilder(pr).append(".").append(names[i][j]).append(" as ").append(pr).append("_").append(names[i][j]).toString());
				if (j != names[i].length -1) {
					sb.append(",");
				}
			}
			if (i != prefix.length - 1) {
				sb.append(",");
			}
			i++;
		}
		return sb.toString();
	}

	/**
	 * Example for "pt": "pt.onDate<=? and (pt.offDate>=? or pt.offDate is null)". Each prefix adds
	 * two date placeholders, so callers bind 2 × the prefix count dates before any other
	 * parameter.
	 */
	private String makeOnOff(String prefix) {
		return new StringBuilder(prefix).append(".onDate<=? and (").append(prefix).append(".offDate>=? or ").append(prefix).append(".offDate is null)").toString();
	}

	/**
	 * Joins the validity clauses with " and ". With the four feature prefixes this gives 8 date
	 * placeholders, and with the three sub-nomenclature prefixes it gives 6.
	 */
	private String makeOnOff(String[] pr) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < pr.length; i++) {
			s.append(makeOnOff(pr[i]));
			if (pr.length - 1 != i) {
				s.append(" and ");
			}
		}
		return s.toString();
	}

	/**
	 * After the 8 dates come four nomenclatureCode placeholders, for the full code and its 6-, 4-
	 * and 2-character prefixes, and then a direction placeholder. That makes 13 parameters,
	 * matching the binding in defineFeaturesII.
	 */
	private String makeFeaturesConditions() {
		StringBuffer s = new StringBuffer();
		s.append(makeOnOff(new String[] {"sf","fp","fmp","f"}));
		s.append(" and ");
		// A feature attached to any level of the code hierarchy applies. A row for the 4-character
		// prefix matches every 10-character code under it.
		s.append("(").append("sf.nomenclatureCode=?").append(" or ").append("sf.nomenclatureCode=?").append(" or ").append("sf.nomenclatureCode=?").append(" or ").append("sf.nomenclatureCode=?").append(")");
		s.append(" and ");
		s.append("fp.direction=?");
		return s.toString();
	}
	
	/**
	 * 6 date placeholders, one nomenclature code and one direction, so the binder starts codes at
	 * index 7. A null direction on a payment type matches both import and export.
	 */
	private String makeSubNomenclatureConditions() {
		StringBuffer s = new StringBuffer();
		s.append(makeOnOff(new String[] {"pt","sub","nom"}));
		s.append(" and ");
		s.append("nom.code=?");
		s.append(" and ");
		// The ordering groups rows by payment type, with the highest percentValue and then the
		// highest factor first. The first-row defaults used by findInstance therefore start from
		// the largest rate.
		s.append("(pt.direction=? or pt.direction is null) order by pt_paymentType, sub_percentValue desc, sub_factor desc, sub_paymentTypeCode, sub_specificType");
		return s.toString();
	}

	/**
	 * Same parameters as the standard variant. The country restriction is inlined as a literal, so
	 * the binding code does not change.
	 */
	private String makeSubNomenclatureConditionsIran() {
		StringBuffer s = new StringBuffer();
		s.append(makeOnOff(new String[] {"pt","sub","nom"}));
		s.append(" and ");
		s.append("nom.code=?");
		s.append(" and ");
		s.append("(pt.direction=? or pt.direction is null) and (pt.inccountry = 'IR' or pt.inccountry is null) order by pt_paymentType, sub_percentValue desc, sub_factor desc, sub_paymentTypeCode, sub_specificType");
		return s.toString();
	}
	
	/**
	 * One placeholder per entry in nomCodes, for example three codes give "nom.code in (?,?,?)".
	 * With no codes, a single placeholder keeps the SQL valid, and the binder fills it with "".
	 */
	private String makeSubNomenclatureConditionsTDShortCode() {
		StringBuffer s = new StringBuffer();
		s.append(makeOnOff(new String[] {"pt","sub","nom"}));
		s.append(" and ");
		s.append("nom.code in (");
		Iterator<String> it = nomCodes.iterator();
		while (it.hasNext()) {
			s.append("?");
			it.next();
			if (it.hasNext()) {
				s.append(",");
			}
		}
		if (nomCodes.size() == 0) {
			s.append("?");
		}
		s.append(")");
		s.append(" and ");
		s.append("(pt.direction=? or pt.direction is null) order by pt_paymentType, sub_percentValue desc, sub_factor desc, sub_paymentTypeCode, sub_specificType");
		return s.toString();
	}
	
	/**
	 * Two dates and four code placeholders. The feature payment code is a fixed literal, so
	 * defineSpecificFeatures binds six parameters.
	 */
	private String makeSpecificFeaturesConditions() {
		StringBuffer s = new StringBuffer();
		s.append(makeOnOff(new String[] {"s"}));
		s.append(" and ");
		s.append("(").append("s.nomenclatureCode=?").append(" or ").append("s.nomenclatureCode=?").append(" or ").append("s.nomenclatureCode=?").append(" or ").append("s.nomenclatureCode=?").append(")");;
		s.append(" and ");
		s.append("s.featurePaymentCode='146579'");
		return s.toString();
	}
	
	/**
	 * Copies every result column whose label starts with prefix and "_" into the instance, after
	 * stripping the prefix. Example: the label "sf_nomenclatureCode" sets nomenclatureCode. The
	 * underscore keeps prefix "f" from taking "fp_" or "fmp_" columns.
	 */
	private void load(ResultSet set, Instance in, String prefix, List<String> names) throws SQLException {
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			// Only the label is lowercased, so callers pass the prefixes in lowercase.
			if(name.toLowerCase().startsWith(new StringBuilder(prefix).append("_").toString())) {
				name = name.substring(new StringBuilder(prefix).append("_").toString().length());

				Object obj = null;
				// The attribute's declared SQL type decides how the column is read. -1 means the
				// attribute is unknown and stops the whole load with a RuntimeException.
				int type = Util.getSQLTypeIgnoreCase(in, name);
				if (type == -1) {
					throw new RuntimeException(new StringBuilder("Невозможно определить тип для ").append(names.get(i)).toString());
				}
				// -2 marks a value written directly through DynamicInstance.set as a long, without
				// the name-based setter.
				if (type == -2) {
					((DynamicInstance)in).set(set.getLong(names.get(i)));
					continue;
				}

				switch (type) {
				case Types.VARCHAR:
					obj = set.getString(names.get(i));
					break;
				case Types.BIGINT:
					// Numeric columns are read as strings and parsed, so SQL NULL stays null
					// instead of becoming 0. Example: NULL gives null, and "12.5" as FLOAT gives
					// 12.5f.
					String s = set.getString(names.get(i));
					if (s != null) {
						obj = new Long(s);
					}
					break;
				case Types.CHAR:
					break;
				case Types.DATE:
					obj = set.getDate(names.get(i));
					break;
				case Types.FLOAT:
					s = set.getString(names.get(i));
					if (s != null) {
						obj = new Float(s);
					}
					break;
				case Types.INTEGER:
					s = set.getString(names.get(i));
					if (s != null) {
						obj = new Integer(s);
					}
					break;
				case Types.SMALLINT:
					s = set.getString(names.get(i));
					if (s != null) {
						obj = new Short(s);
					}
					break;
				case Types.DOUBLE:
					s = set.getString(names.get(i));
					if (s != null) {
						obj = new Double(s);
					}
					break;
				// getBoolean returns false for SQL NULL, so boolean attributes are never left
				// null.
				case Types.BOOLEAN:
					obj = new Boolean(set.getBoolean(names.get(i)));
					break;
				}
				Util.setIgnoreCase(in, obj, name);
			}
		}
	}

	/**
	 * Loads the features tied to this ware's code or its prefixes that are valid on currentDate
	 * for the current direction. The nested INNER JOINs chain SpecificFeature, FeaturePayment,
	 * FeatureManyPayment and Feature. Each row becomes one Feature in pay.
	 */
	private void defineFeaturesII(Connection con) throws SQLException {
		String[] prefix = new String[] {"sf","fp","fmp","f" };
		String[][] names = new String[][] { {"id", "code", "onDate", "offDate", "featurePaymentCode", "nomenclatureCode"},
				{"id", "code", "onDate", "offDate",  "direction" },
				{"id", "onDate", "offDate", "featureCode", "featurePaymentCode", "section" },
				{"id", "code", "onDate", "offDate", "factor", "longDesc", "section" },
		};

		String tmp = new StringBuilder("select ")
			.append(makeParameters(prefix, names))
			.append(" from ")
			.append("SpecificFeature AS sf INNER JOIN FeaturePayment AS fp INNER JOIN FeatureManyPayment AS fmp INNER JOIN Feature AS f ON f.code = fmp.featureCode AND f.section = fmp.section ON fmp.featurePaymentCode = fp.code ON fp.code = sf.featurePaymentCode")
			.append(" where ")
			.append(makeFeaturesConditions())
			.toString();
		
		log.info("Define FeaturesII");
		log.info(tmp);
		
		long start = System.currentTimeMillis();
		
		PreparedStatement ps = con.prepareStatement(tmp);
		
		// The 8 validity dates come first, matching the order of the four makeOnOff prefixes.
		for (int i = 0; i < 8; i++) {
			ps.setDate(i + 1, new java.sql.Date(currentDate.getTime()));
		}
		ps.setString(9, code);
		// Example: code "1234567890" binds "1234567890", "123456", "1234" and "12". A code shorter
		// than a prefix length is bound whole in that slot.
		ps.setString(10, code.length() >= 6 ? code.substring(0, 6) : code);
		ps.setString(11, code.length() >= 4 ? code.substring(0, 4) : code);
		ps.setString(12, code.length() >= 2 ? code.substring(0, 2) : code);
		ps.setBoolean(13, direction);
		
		ResultSet rs = ps.executeQuery();

		long end = System.currentTimeMillis();
		log.info("Call Payments : " + (end - start));

		try {
			analyzeFeatures(rs);
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * Each row yields sf, fp and f instances. fmp columns are selected but not loaded. Section "2"
	 * features go to duty, "3" to excise and "4" to tax, and other sections are ignored. For
	 * excise and tax, each row becomes the current feature, so the last row read wins.
	 */
	private void analyzeFeatures(ResultSet set) throws SQLException {
		ResultSetMetaData meta = set.getMetaData();
		int count = meta.getColumnCount();
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			list.add(meta.getColumnLabel(i + 1));
		}
		while (set.next()) {
			Instance sf = fac.getType("SpecificFeatureClassifier").newInstance();
			load(set, sf, "sf", list);

			Instance fp = fac.getType("FeaturePaymentClassifier").newInstance();
			load(set, fp, "fp", list);

			Instance f = fac.getType("FeatureClassifier").newInstance();
			load(set, f, "f", list);

			Feature obj = new Feature(sf, fp, f);
			obj.setCommon(true);
			// Runs after the default features, so the current excise and tax features set here
			// replace the ones chosen by analyzeDefaultFeatures.
			String sec = (String)Util.get(f, "section");
			if (sec.equals("2")) {
				pay.addFeatureDuty(obj);
			} else if (sec.equals("3")) {
				pay.addFeatureExcise(obj);
				obj.setSuspended(false);
				pay.setCurrentExciseFeature(obj);
			} else if (sec.equals("4")) {
				pay.addFeatureTax(obj);
				obj.setSuspended(false);
				pay.setCurrentTaxFeature(obj);
			}
		}
	}

	/**
	 * Reads the generic features that do not depend on the ware code: code 0 in sections 2, 3 and
	 * 4, codes 9 and 3 in section 2, and code 2 in section 4. Extra codes come from the rate rows
	 * loaded earlier. Feature codes are inlined literals, so only the two validity dates are
	 * parameters.
	 */
	private void defineDefaultFeaturesII(Connection con) throws SQLException {
		String[] prefix = new String[] {"f" };
		String[][] names = new String[][] { {"id", "code", "onDate", "offDate", "factor", "longDesc", "section" }
		};

		String tmp = new StringBuilder("select ")
			.append(makeParameters(prefix, names))
			.append(" from ")
			.append("Feature AS f where ((f.section in ('2', '3', '4') and f.code='0') or (f.section='2' and f.code in ('9', '3')) or (f.section='4' and f.code in ('2'))")
			.toString();
		// The base clause opens two parentheses and closes one. Each extra clause is appended as "
		// or (...)", and the closing ")" here ends the outer group before the date condition is
		// added with "and".
		tmp = new StringBuilder(tmp).append(defineAdditionalFeaturesConditions()).append(") and ").append(makeOnOff("f")).append(" order by f.code").toString();
		log.info("Define DefaultFeaturesII");
		log.info(tmp);
		
		long start = System.currentTimeMillis();
		
		PreparedStatement ps = con.prepareStatement(tmp);
		
		// Only the single "f" validity clause has placeholders.
		for (int i = 0; i < 2; i++) {
			ps.setDate(i + 1, new java.sql.Date(currentDate.getTime()));
		}
		
		ResultSet rs = ps.executeQuery();

		long end = System.currentTimeMillis();
		log.info("Call Payments : " + (end - start));

		try {
			analyzeDefaultFeatures(rs);
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
	}
	
	/**
	 * Counts SpecificFeature rows with the fixed payment code for the code or its 6-, 4- and
	 * 2-character prefixes. The count goes to pay as lessAdvancedCount, and is 0 when the query
	 * returns no row.
	 */
	private void defineSpecificFeatures(Connection con) throws SQLException {
		String tmp = new StringBuilder("select count(*) from SpecificFeature s where ")
			.append(makeSpecificFeaturesConditions())
			.toString();
		log.info("Define FeaturesII");
		log.info(tmp);

		long start = System.currentTimeMillis();

		PreparedStatement ps = con.prepareStatement(tmp);

		for (int i = 0; i < 2; i++) {
			ps.setDate(i + 1, new java.sql.Date(currentDate.getTime()));
		}
		
		ps.setString(3, code);
		ps.setString(4, code.length() >= 6 ? code.substring(0, 6) : code);
		ps.setString(5, code.length() >= 4 ? code.substring(0, 4) : code);
		ps.setString(6, code.length() >= 2 ? code.substring(0, 2) : code);
		
		ResultSet rs = ps.executeQuery();

		long end = System.currentTimeMillis();
		log.info("Call SpecificFeatures : " + (end - start));

		try {
			// count(*) always returns one row, so the else branch is only a guard.
			if (rs.next()) {
				int count = rs.getInt(1);
				this.pay.setLessAdvancedCount(count);
			} else {
				this.pay.setLessAdvancedCount(0);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
	}
	
	/**
	 * Turns the feature codes of the loaded rate rows into extra OR clauses, one per kind. The
	 * section numbers are 2 for duty, 3 for excise, 4 for tax, 5 for special, 9 for warranty and 6
	 * for special2. A zero ad-valorem duty rate adds one more clause.
	 */
	private String defineAdditionalFeaturesConditions() {
		StringBuffer sb = new StringBuffer();
		sb.append(defineAFCS(pay.getCollectionPaymentTypeDuty(), "2"));
		sb.append(defineAFCS(pay.getCollectionDuty()));
		
		sb.append(defineAFCS(pay.getCollectionPaymentTypeExcise(), "3"));
		sb.append(defineAFCS(pay.getCollectionPaymentTypeTax(), "4"));
		sb.append(defineAFCS(pay.getCollectionPaymentTypeSpecial(), "5"));
		sb.append(defineAFCS(pay.getCollectionPaymentTypeWarranty(), "9"));
		sb.append(defineAFCS(pay.getCollectionPaymentTypeSpecial2(), "6"));
		return sb.toString();
	}
	
	/**
	 * Collects the non-null "feature" values of the payment type rows. Example: features "1" and
	 * "5" in section "3" give " or (f.section='3' and f.code in ('1','5'))". Values are inlined as
	 * quoted literals, not bound. No features gives an empty string.
	 */
	private String defineAFCS(Collection<Instance> col, String section) {
		StringBuffer sb = new StringBuffer();
		List<String> fe = new ArrayList<String>();
		for (Instance tmp : col) {
			String f = (String)Util.get(tmp, "feature");
			if (f != null) {
				fe.add(f);
			}
		}
		if (fe.size() != 0) {
			// The leading " or " lets the clauses join directly after the base condition in
			// defineDefaultFeaturesII.
			sb.append(new StringBuilder(" or (f.section='").append(section).append("' and ").append("f.code in (").toString());
			for (int i = 0; i < fe.size(); i++) {
				sb.append(new StringBuilder("'").append(fe.get(i)).append("'").toString());
				if (i != fe.size() - 1) {
					sb.append(",");
				}
			}
			sb.append("))");
		}
		return sb.toString();
	}
	
	/**
	 * Adds section 2 feature code 6 when any duty row with specificType 1 has a percentValue of
	 * exactly 0. Rows with a null type, another type or a null percent are skipped.
	 */
	private String defineAFCS(Collection<Instance> col) {
		boolean isZero = false;
		for (Instance tmp : col) {
			Short st = (Short)Util.get(tmp, "specificType");
			if (st == null || st.shortValue() != 1) {
				continue;
			}
			Float pv = (Float)Util.get(tmp, "percentValue");
			if (pv == null) {
				continue;
			}
			// One zero-rate row is enough. Duplicates do not add the clause twice, because the
			// clause is appended once after the loop.
			if (pv.floatValue() == 0) {
				isZero = true;
			}
		}
		StringBuffer sb = new StringBuffer();
		if (isZero) {
			sb.append(" or (f.section='2' and f.code in ('6'))");
		}
		return sb.toString();
	}

	/**
	 * Sorts the default features into pay by section and code. The query orders by code, so for
	 * excise and tax the row with the highest code read last becomes the current feature. Sections
	 * other than 2, 3 and 4 are ignored.
	 */
	private void analyzeDefaultFeatures(ResultSet set) throws SQLException {
		ResultSetMetaData meta = set.getMetaData();
		int count = meta.getColumnCount();
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			list.add(meta.getColumnLabel(i + 1));
		}
		while (set.next()) {
			Instance f = fac.getType("FeatureClassifier").newInstance();
			load(set, f, "f", list);
			Feature obj = new Feature(null, null, f);
			String sec = (String)Util.get(f, "section");
			String fCode = (String)Util.get(f, "code");
			if (sec.equals("2")) {
				if (fCode.equals("0")) {
					pay.addFeatureDuty(obj);
					obj.setCommon(true);
				} else if (fCode.equals("3")) {
					pay.addFeatureDuty(obj);
					obj.setCommon(true);
				} else if (fCode.equals("2")) {
					pay.addFeatureDuty(obj);
					obj.setCommon(true);
				} else if (fCode.equals("6")) {
					pay.addFeatureDuty(obj);
					obj.setCommon(true);
				} else if (fCode.equals("9")) {
					pay.addFeatureDuty(obj);
					obj.setCommon(false);
					
					obj = new Feature(null, null, f);
					obj.setCommon(true);
					pay.addFeatureWarranty(obj);
					obj.setSuspended(false);
					if (pay.getCurrentWarrantyFeature() == null) {
						pay.setCurrentWarrantyFeature(obj);
					}
					
					obj = new Feature(null, null, f);
					obj.setCommon(true);
					obj.setSuspended(false);
					pay.addFeatureSpecial(obj);
					if (pay.getCurrentSpecialFeature() == null) {
						pay.setCurrentSpecialFeature(obj);
					}
					
					obj = new Feature(null, null, f);
					obj.setCommon(true);
					obj.setSuspended(false);
					pay.addFeatureSpecial2(obj);
					if (pay.getCurrentSpecial2Feature() == null) {
						pay.setCurrentSpecial2Feature(obj);
					}
				} else {
					pay.addFeatureDuty(obj);
				}
			} else if (sec.equals("3")) {
				pay.addFeatureExcise(obj);
				obj.setSuspended(false);
				pay.setCurrentExciseFeature(obj);
				obj.setCommon(fCode.equals("0"));
			} else if (sec.equals("4")) {
				pay.addFeatureTax(obj);
				obj.setSuspended(false);
				pay.setCurrentTaxFeature(obj);
				if(!"0".equals(fCode) && !"2".equals(fCode))
					obj.setCommon(false);
				else
					obj.setCommon(true);
			}
		}
	}

	/**
	 * Loads every payment type and sub-nomenclature rate row valid on currentDate for this code
	 * and direction. The short-code variant takes precedence over the Iran variant. Rows are
	 * handed to analyzeSubNomenclatures in the ORDER BY order.
	 */
	private void defineSubNomenclaturesII(Connection con) throws SQLException {
		String[] prefix = new String[] {"pt", "sub", "nom"};
		String[][] names = new String[][] { 
				{"id", "code", "onDate", "offDate", "longDesc", "paymentType", "direction", "feature", "paymentCode", "incCountry", "incCountriesList", "excCountry", "excCountriesList" },
				{"id", "code", "onDate", "offDate", "nomenclatureCode", "paymentTypeCode", "longDesc", "specificType", "currencyCode", "unitCode", "percentValue", "factor", "paymentCode", "specificType2", "unitCode2", "currencyCode2", "percentValue2", "factor2", "specificType12" },
				{"id", "code", "onDate", "offDate" }};
		String tmp = new StringBuilder("select ")
			.append(makeParameters(prefix, names))
			.append(" from ")
			.append("PaymentsType AS pt INNER JOIN SubNomenclature AS sub INNER JOIN Nomenclature AS nom ON nom.code = sub.nomenclatureCode ON sub.paymentTypeCode = pt.code")
			.append(" where ")
			.append(this.isTDWareWithShortCode ? makeSubNomenclatureConditionsTDShortCode() : 
				ir ? makeSubNomenclatureConditionsIran() : makeSubNomenclatureConditions())
			.toString();
		log.info("Define SubNomenclaturesII");
		log.info(tmp);
		long start = System.currentTimeMillis();
		PreparedStatement ps = con.prepareStatement(tmp);
		// Six validity dates fill parameters 1 to 6.
		for (int i = 0; i < 6; i++) {
			ps.setDate(i + 1, new java.sql.Date(currentDate.getTime()));
		}
		// Codes start at parameter 7. Example: two nomCodes use parameters 7 and 8, and direction
		// goes to 9. A full code uses 7, and direction goes to 8.
		int i = 7;
		if (this.isTDWareWithShortCode) {
			for (String s : nomCodes) {
				ps.setString(i++, s);
			}
			// Matches the single placeholder emitted for an empty nomCodes. The empty string is
			// bound so the statement still has a value there.
			if (nomCodes.size() == 0) {
				ps.setString(i++, "");
			}
		} else {
			ps.setString(i++, code);
		}
		// i already points past the last code, so direction always takes the final placeholder.
		ps.setBoolean(i, direction);
		ResultSet rs = ps.executeQuery();
		long end = System.currentTimeMillis();
		log.info("Call Payments : " + (end - start));
		try {
			analyzeSubNomenclatures(rs);
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * Routes each row into pay by pt.paymentType: 2 duty, 3 excise, 4 tax, 5 special, 9 warranty,
	 * 6 special2. Other values are dropped. It also records the currency and unit codes for the
	 * later lookups and the distinct excise units for the narrowing below.
	 */
	private void analyzeSubNomenclatures(ResultSet set) throws SQLException {
		ResultSetMetaData meta = set.getMetaData();
		int count = meta.getColumnCount();
		List<String> list = new ArrayList<String>();
		List<String> exciseUnits = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			list.add(meta.getColumnLabel(i + 1));
		}
		int numOfSub = 0;
		while (set.next()) {
			// Counts rows of every payment type, including ones the switch drops. The count only
			// drives the "no rates" message.
			numOfSub++;
			Instance pt = fac.getType("FetchPaymentsTypeClassifier").newInstance();
			load(set, pt, "pt", list);

			Instance sub = fac.getType("SubNomenclatureClassifier").newInstance();
			load(set, sub, "sub", list);

			String curr = (String)Util.get(sub, "currencyCode");
			if (curr != null) {
				currencyCodes.add(curr);
			}
			String unit = (String)Util.get(sub, "unitCode");
			if (unit != null) {
				unitCodes.add(unit);
			}

			// Sub and pt are added together, which keeps pay's sub and payment type collections in
			// step. The positional lookups in findInstance rely on that.
			Short ptype = (Short)get(pt, "paymentType");
			switch (ptype) {
			case 2:
				Short t = (Short)get(sub, "specificType");
				// Duty rows with specificType 5 are never added, because computeDutyDefault has no
				// class for that type.
				if (t.shortValue() != 5) {
					pay.addSubDuty(sub, pt);
				}
				break;
			case 3:
				// Builds a list of distinct excise units. Narrowing below only happens when more
				// than one unit is present.
				if (unit != null && !exciseUnits.contains(unit)) {
					exciseUnits.add(unit);
				}
				pay.addSubExcise(sub, pt);
				break;
			case 4:
				pay.addSubTax(sub, pt);
				break;
			case 5:
				pay.addSubSpecial(sub, pt);
				break;
			case 9:
				pay.addSubWarranty(sub, pt);
				break;
			case 6:
				pay.addSubSpecial2(sub, pt);
				break;
			}
			
		}
		
		// The "no rates found" message is raised only for rate dates before a fixed cutoff. Later
		// dates produce no message for an empty result.
		if (numOfSub == 0 && currentDate.before(Util.getDate("01.01.2011"))) {
			common.addMessage(new Message(new StringBuilder("Товар № ").append((Object) Util.get(ware, "wareIndex")).append(". В базе не найдено ставок пошлин и акциза на дату ").append(Format.c(currentDate)).append(" для товара с кодом ").append(code).append(".").toString(), 0));
		}
		
		// When excise rows come in several units, only the rows in the ware's own unit are kept.
		// Example: rows in units A and B with a ware excise unit of B drop the A rows. Rows
		// without a unitCode are always kept. If the ware's unit matches none of the rows, nothing
		// is removed.
		String wareExciseUnit = (String)Util.get(ware, "unitExcise.code");
		String nomenclatureCode = (String)Util.get(ware, "nomenclature.code");
		// For code 8543400000 or codes starting with 2404 that are declared in unit 111, the
		// additional unit is used instead of the excise unit.
		if (nomenclatureCode != null && 
				("8543400000".equals(nomenclatureCode) || nomenclatureCode.startsWith("2404")) &&
				"111".equals(Util.get(ware, "unit.code"))
		) {
			String unitAddCode = (String)Util.get(ware, "unitAdd.code");
			// At least two distinct units are required. A single unit leaves the rows untouched.
			if (unitAddCode != null && exciseUnits.size() > 1) {
				if (exciseUnits.contains(unitAddCode)) {
					Collection<Instance> exciseColl = pay.getCollectionExcise();
					Collection<Instance> excisePayColl = pay.getCollectionPaymentTypeExcise();
					for (Iterator<Instance> itEx = exciseColl.iterator(); itEx.hasNext();) {
						Instance in = itEx.next();
						// Removal goes through the iterator, so it is safe while iterating the
						// excise collection.
						if (Util.get(in, "unitCode") != null && !unitAddCode.equals(Util.get(in, "unitCode"))) {
							itEx.remove();
							excisePayColl.remove(in);
						}
					}
				}
			}
		} else if (wareExciseUnit != null && exciseUnits.size() > 1) {
			if (exciseUnits.contains(wareExciseUnit)) {
				Collection<Instance> exciseColl = pay.getCollectionExcise();
				Collection<Instance> excisePayColl = pay.getCollectionPaymentTypeExcise();
				for (Iterator<Instance> itEx = exciseColl.iterator(); itEx.hasNext();) {
					Instance in = itEx.next();
					if (Util.get(in, "unitCode") != null && !wareExciseUnit.equals(Util.get(in, "unitCode"))) {
						itEx.remove();
						excisePayColl.remove(in);
					}
				}
			}
		}
		// TD and Epi wares carry no tax rows on import. clearTaxForImportTD clears them right
		// after loading.
		if (isTDWare || isEpiWare) {
			clearTaxForImportTD();
		}
	}
	
	/**
	 * Looks up the excise payment code for a rate row. First it tries ExcisePaymentCodeClassifier
	 * by example (name from longDesc, dates and nomenclatureCode), then the row's own paymentCode,
	 * then "300". With no classifier match, ex remains the unsaved example, whose paymentCode is
	 * null.
	 */
	private String findPaymentCode(Instance sub) {
		Instance ex = fac.getType("ExcisePaymentCodeClassifier").newInstance();
		Util.set(ex, Util.get(sub, "longDesc"), "name");
		Util.set(ex, this.currentDate, "onDate");
		Util.set(ex, this.currentDate, "offDate");
		Util.set(ex, Util.get(sub, "nomenclatureCode"), "nomenclatureCode");
		PredictableType ct = (PredictableType)ex.getType();
		ct.setPageSize(-1);
		// A page size of -1 asks the filter for all matches, and only the first one is used.
		Collection<Instance> col = ct.filterByExample("Equals", ex).getInstances();
		if (col.size() > 0) {
			ex = col.iterator().next();
		}
		String pc = (String)Util.get(ex, "paymentCode");
		if (pc == null) {
			pc = (String)Util.get(sub, "paymentCode");
		}
		if (pc == null) {
			pc = "300";
		}
		return pc;
	}

	/**
	 * Rebuilds every payment from the loaded rows and the current state. All seven results are
	 * reset first, so a kind without rows ends up null and not stale. Short-code TD and Epi wares
	 * take a separate path.
	 */
	private void compute() {
		pay.setDuties(null);
		pay.setDuty(null);
		pay.setExcise(null);
		pay.setTax(null);
		pay.setWarranty(null);
		pay.setSpecial(null);
		pay.setSpecial2(null);
		
		if (this.isTDWareWithShortCode) {
			computeTDWareWithShortCode();
			return;
		}
		// Declaration-wide duties are computed once, on the first ware, and not for TD or Epi
		// wares or the three listed declaration types. The common sub-nomenclature comes from
		// common and not from this ware's rows.
		Instance commonSub = this.common.getCommonSubDuties();
		
		boolean dtWithout1010 = Util.instanceOf(dec, "DTEDEx10") || Util.instanceOf(dec, "DTEDEx31") || Util.instanceOf(dec, "DTEDIm94");
		if (this.isFirstWare  && !isTDWare && !isEpiWare && !dtWithout1010) {
			computeDuties(commonSub);
		}
		Collection<Instance> col = pay.getCollectionDuty();
		// A null dutyId falls back to the first row and its paired payment type. An id not found
		// among the rows also falls back to the first row.
		if (col.size() > 0) {
			computeDuty(findInstance(col, uo.getDutyId()), findInstance(col, pay.getCollectionPaymentTypeDuty(), uo.getDutyId()));
		}
		col = pay.getCollectionExcise();
		if (col.size() > 0) {
			computeEcise(col);
		}
		col = pay.getCollectionSpecial();
		if (col.size() > 0) {
			computeSpecial(findInstance(col, uo.getSpecialId()), findInstance(col, pay.getCollectionPaymentTypeSpecial(), uo.getSpecialId()));
		}
		
		col = pay.getCollectionSpecial2();
		if (col.size() > 0) {
			computeSpecial2(findInstance(col, uo.getSpecial2Id()), findInstance(col, pay.getCollectionPaymentTypeSpecial2(), uo.getSpecial2Id()));
		}
		
		// Tax is computed even with no tax rows, because Tax1 accepts a null row when no tax id is
		// selected.
		col = pay.getCollectionTax();
		computeTax(col, pay.getCollectionPaymentTypeTax());
		col = pay.getCollectionWarranty();
		if (col.size() > 0) {
			computeWarranty(findInstance(col, uo.getWarrantyId()), findInstance(col, pay.getCollectionPaymentTypeWarranty(), uo.getWarrantyId()));
		}
		// Surcharges and preceding documents run last because they edit or extend the payments
		// built above. Only the kinds that have them (DT) are read.
		col = Util.isAvailable(dec.getType(), "surcharges") ? (Collection)Util.get(dec, "surcharges") : null;
		if (col != null && col.size() > 0) {
			computePaymentsWithSurcharges(col);
		}
		
		col = Util.isAvailable(ware.getType(), "DTPrecedingDocument") ? (Collection)Util.get(ware, "DTPrecedingDocument") : null;
		if (col != null && col.size() > 0) {
			computePaymentsForPrecedingDocuments(col);
		}
	}

	/**
	 * For each preceding document, replaces the computed duty, excise and tax rows with rows taken
	 * from the document's own rates, and may add special and special2 rows. Each new row carries
	 * the document's sortIndex as lineNumber. That lets later documents remove only the computed
	 * rows, which have no lineNumber, and keep the rows added by earlier documents.
	 */
	private void computePaymentsForPrecedingDocuments(Collection<Instance> documents) {
		// These flags make the existing special and special2 rows be cleared, or new payments
		// created, only once, on the first document with such a rate. Later documents only append
		// rows.
		boolean deleteSpecial = true;
		boolean deleteSpecial2 = true;
		for (Instance document : documents) {
			// Вес нетто
			Double netWeightQuantity = (Double) Util.get(document, "netWeightQuantity");

			// Таможенная стоимость
			Double customCost = (Double) Util.get(document, "customCost");
			// Without a customs cost, ad-valorem sums stay zero. Without a quantity, specific-rate
			// rows get no basis.
			boolean isCustomsCostFilled = customCost != null;

			// Количество в основной единице измерения
			Double quantity = (Double) Util.get(document, "basisQuantity");
			boolean isQuantityFilled = quantity != null;

			// Ставка пошлины
			Double dutyRate = (Double) Util.get(document, "dutyRate");

			// Ставка акцизов
			Double exciseRate = (Double) Util.get(document, "exciseRate");
			String exciseCode = (String) Util.get(document, "ExciseMode.code");

			// Ставка НДС
			Double taxRate = (Double) Util.get(document, "taxRate");

			// Специфические ставки
			Double specificRate = (Double) Util.get(document, "specificRate");
			Double specific2Rate = (Double) Util.get(document, "specific2Rate");

			// Преференциальная ставка пошлины
			Double preferenceRate = (Double) Util.get(document, "preferenceRate");

			// Used only in the special-rate branch to choose between mode 2250 and mode 2050.
			Date rawApplicationDate = (Date) Util.get(document, "rawApplicationDate");

			// Нет ни одной ставки - документ пропускается
			if (MathUtil.isNullOrZero(dutyRate) && (MathUtil.isNullOrZero(exciseRate) || StringUtil.isNullOrEmpty(exciseCode)) &&
					MathUtil.isNullOrZero(taxRate) && MathUtil.isNullOrZero(specificRate) && MathUtil.isNullOrZero(specific2Rate)) 
			{
				continue;
			}

			// Currency lookups below use applyRateDate, or declarationDate when it is missing.
			Date globalDate = (Date) Util.get(dec, "applyRateDate");
			if (globalDate == null) {
				globalDate = (Date) Util.get(dec, "declarationDate");
			}

			// Пошлина
			BigDecimal div = new BigDecimal(100);
			BigDecimal dutyPaymentSum = BigDecimal.ZERO;
			if (dutyRate != null) {
				if (pay.getDuty() == null) {
					pay.setDuty(new EmptyPayment(fac, pay));
				}
				Collection<Instance> col = pay.getDuty().getPayments();
				// Rows from the tariff calculation have no lineNumber and are removed here. Rows
				// added by earlier documents keep theirs and survive.
				for (Iterator<Instance> it = col.iterator(); it.hasNext();) {
					Instance in = it.next();
					if ("2010".equals(Util.get(in, "mode.code")) && Util.get(in, "lineNumber") == null) {
						it.remove();
					}
				}
				// The new row gets mode 2010, feature ИУ, specificType 1 and exemption false. The
				// rate is stored as given, and sub-branches below override specificType or
				// exemption.
				Instance newPayment = fac.getType(pay.getPaymentTypeName()).newInstance();
				Short index = (Short) Util.get(document, "sortIndex");
				Util.set(newPayment, index.intValue(), "lineNumber");
				Util.set(newPayment, "2010", "mode.code");
				Short gr = ComputeB.defineGroupIndex("2010");
				Util.set(newPayment, gr, "groupPayment");
				Util.set(newPayment, "ИУ", "featureCode.code");
				Util.set(newPayment, new Short((short)1), "specificType");
				Util.set(newPayment, Boolean.FALSE, "exemption");
				BigDecimal rate = BigDecimal.valueOf(dutyRate.doubleValue());
				Util.set(newPayment, dutyRate, "rate");
				
				String unit = (String)Util.get(document, "dutyUnit");
				String currencyCode = (String) Util.get(document, "DutyCurrency.code");
				// When privilege4 is НИ, ТЗ or НУ with transfer feature 115, and the raw-material
				// fields are all filled, the duty is computed as basis × rate × raw currency rate.
				// The basis comes from the document's measure unit.
				if ((("НИ".equals(Util.get(ware, "privilege4.code")) || "ТЗ".equals(Util.get(ware, "privilege4.code")) || "НУ".equals(Util.get(ware, "privilege4.code"))) && "115".equals(Util.get(ware, "WareTransferFeature.code")))
				&& !isEmptyOrNull(document ,"rawApplicationDate") && !isEmptyOrNull(document ,"RawCurrency.currency") 
				&& !isEmptyOrNull(document ,"DutyCurrency.code") && !isEmptyOrNull(document ,"BasisMeasureUnitQualifier.code")) {
					String measureCode = (String) Util.get(document, "BasisMeasureUnitQualifier.code");
					Double rawCurrency = (Double) Util.get(document, "RawCurrency.currency");
					Double basicValue = new Double(0);
					if (measureCode != null && rawApplicationDate != null 
							&& rawCurrency != null && currencyCode != null) {
						
						// Basis rounding by measure unit: 798 uses the quantity at 3 decimals.
						// 166, 168 and 163 use the net weight at 2 decimals above the thresholds
						// 0.1, 0.0001 and 100, and at 4 decimals below them. Example: unit 166
						// with a net weight of 0.05 gives 0.0500, and 2.345 gives 2.35. Other
						// units use the raw net weight.
						if (isQuantityFilled && measureCode.equals("798")) {
							basicValue = BigDecimal.valueOf(quantity.doubleValue()).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
						} else if (measureCode.equals("166")) {
							if (netWeightQuantity >= 0.1) {
								basicValue = BigDecimal.valueOf(netWeightQuantity.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
							} else {
								basicValue = BigDecimal.valueOf(netWeightQuantity.doubleValue()).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
							}
						} else if (measureCode.equals("168")) {
							if (netWeightQuantity >= 0.0001) {
								basicValue = BigDecimal.valueOf(netWeightQuantity.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
							} else {
								basicValue = BigDecimal.valueOf(netWeightQuantity.doubleValue()).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
							}
						} else if (measureCode.equals("163")) {
							if (netWeightQuantity >= 100) {
								basicValue = BigDecimal.valueOf(netWeightQuantity.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
							} else {
								basicValue = BigDecimal.valueOf(netWeightQuantity.doubleValue()).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
							}
						} else {
							basicValue = netWeightQuantity;
						}
						Util.set(newPayment, basicValue, "basis");
						Util.set(newPayment, measureCode, "rateTNVEDQualifierCode.code");
						Util.set(newPayment, currencyCode, "currency.code");
						Instance currency = Util.getInstance(fac, "CurrencyClassifier", currencyCode, globalDate, globalDate);
						Util.set(newPayment, PaymentUtil.defineCurrencyName(currency), "unit");
						// Example: basis 2.35, rate 1.5 and raw currency rate 90 give 317.25 when
						// the declaration's default scale is 2. If a field is missing, paymentSum
						// is never set on this row.
						dutyPaymentSum = 
								BigDecimal.valueOf(basicValue.doubleValue())
								.multiply(BigDecimal.valueOf(dutyRate.doubleValue()))
								.multiply(BigDecimal.valueOf(rawCurrency.doubleValue()))
								.setScale(CurrencyUtil.getDefaultCurrencyScale(dec), BigDecimal.ROUND_HALF_UP);
						Util.set(newPayment, dutyPaymentSum.doubleValue(), "paymentSum");
					}
				} else {
					// A rate is specific when the unit is "*", or when the unit is empty but a
					// currency is given. Otherwise it is ad valorem: the sum is customCost × rate
					// / 100. Example: 10000 at 5 gives 500.00.
					boolean isSpecificRate = "*".equals(unit) || 
							(StringUtil.isNullOrEmpty(unit) && !StringUtil.isNullOrEmpty(currencyCode));
					if (!isSpecificRate) {
						Util.set(newPayment, "%", "unit");
						// Without a customs cost, the ad-valorem row keeps a zero sum and has no
						// basis.
						if (isCustomsCostFilled) {
							Util.set(newPayment, customCost, "basis");
							dutyPaymentSum = BigDecimal.valueOf(customCost.doubleValue())
									.multiply(rate.divide(div, MathUtil.MATH_CONTEXT))
									.setScale(CurrencyUtil.getDefaultCurrencyScale(dec), BigDecimal.ROUND_HALF_UP);
						}
						Util.set(newPayment, new Short((short)1), "specificType");
						if (preferenceRate != null && BigDecimal.valueOf(preferenceRate.doubleValue()).compareTo(BigDecimal.ZERO) == 0) {
							Util.set(newPayment, true, "exemption");
						}
					} else if (isQuantityFilled) {
						Util.set(newPayment, quantity, "basis");
						Util.set(newPayment, Util.get(document, "BasisMeasureUnitQualifier.code"), "rateTNVEDQualifierCode.code");
						if (!StringUtil.isNullOrEmpty(currencyCode)) {
							Instance currency = Util.getInstance(fac, "CurrencyClassifier", currencyCode, globalDate, globalDate);
							Util.set(newPayment, PaymentUtil.defineCurrencyName(currency), "unit");
							// Only EUR (978) and USD (840) are converted with pay's rates. Any
							// other currency uses 1. Example: 200 units × 0.5 × EUR rate 100 =
							// 10000.00.
							Double currencyRate = new Double(1);
							if ("978".equals(currencyCode)) {
								currencyRate = pay.getEur();
							}
							if ("840".equals(currencyCode)) {
								currencyRate = pay.getUsd();
							}
							dutyPaymentSum = BigDecimal.valueOf(quantity.doubleValue())
									.multiply(rate)
									.multiply(BigDecimal.valueOf(currencyRate.doubleValue()))
									.setScale(CurrencyUtil.getDefaultCurrencyScale(dec), BigDecimal.ROUND_HALF_UP);
						} 
						
						// specificType becomes 4 when the document also has a non-zero percentage
						// rate. It becomes 2 when both the currency and the measure unit are
						// given, and otherwise keeps the default of 1.
						if (!MathUtil.isNullOrZero((Double)Util.get(document, "dutyRatePercent"))) {
							Util.set(newPayment, new Short((short)4), "specificType");
						} else if (currencyCode != null && Util.get(document, "BasisMeasureUnitQualifier.code") != null) {
							Util.set(newPayment, new Short((short)2), "specificType");
						}
						if (preferenceRate != null && BigDecimal.valueOf(preferenceRate.doubleValue()).compareTo(BigDecimal.ZERO) == 0) {
							Util.set(newPayment, true, "exemption");
						}
					}
					Util.set(newPayment, dutyPaymentSum.doubleValue(), "paymentSum");
				}
				// A zero preferential rate marks the row as УН. It also adds a second 2010 row
				// marked УМ, with a zero sum and the same line number, group and specificType.
				if (preferenceRate != null && BigDecimal.valueOf(preferenceRate.doubleValue()).compareTo(BigDecimal.ZERO) == 0) {
					Util.set(newPayment, "УН", "featureCode.code");
				}
				pay.getDuty().addSimplePayment(newPayment);
				// Added after the main row, so the two rows appear in that order in the duty
				// payments.
				if (preferenceRate != null && BigDecimal.valueOf(preferenceRate.doubleValue()).compareTo(BigDecimal.ZERO) == 0) {
					Instance pay2010two = fac.getType(pay.getPaymentTypeName()).newInstance();
					Util.set(pay2010two, "2010", "mode.code");
					Util.set(pay2010two, "УМ", "featureCode.code");
					Util.set(pay2010two, BigDecimal.ZERO.doubleValue(), "paymentSum");
					Util.set(pay2010two, gr, "groupPayment");
					Util.set(pay2010two, index.intValue(), "lineNumber");
					Util.set(pay2010two, Boolean.FALSE, "exemption");
					Util.set(pay2010two, Util.get(newPayment, "specificType"), "specificType");
					pay.getDuty().addSimplePayment(pay2010two);
				}
			}
			// Адвалорная ставка пошлины
			if (Util.get(document, "dutyRatePercent") != null) {
				Double dutyRatePercent = (Double) Util.get(document, "dutyRatePercent");
				if (dutyRatePercent != null) {
					if (pay.getDuty() == null) {
						pay.setDuty(new EmptyPayment(fac, pay));
					}
					Collection<Instance> col = pay.getDuty().getPayments();
					for (Iterator<Instance> it = col.iterator(); it.hasNext();) {
						Instance in = it.next();
						if ("2010".equals(Util.get(in, "mode.code")) && Util.get(in, "lineNumber") == null) {
							it.remove();
						}
					}
					// The sortIndex is passed in because the helper sets the lineNumber itself.
					Instance newPayment = calcDutyRatePercentSum(customCost, dutyRatePercent, (Short) Util.get(document, "sortIndex"));
					Util.set(newPayment, new Short((short)3), "specificType");
					if (preferenceRate != null && BigDecimal.valueOf(preferenceRate.doubleValue()).compareTo(BigDecimal.ZERO) == 0) {
						Util.set(newPayment, "УН", "featureCode.code");
						Util.set(newPayment, true, "exemption");
					}
					pay.getDuty().addSimplePayment(newPayment);
					if (preferenceRate != null && BigDecimal.valueOf(preferenceRate.doubleValue()).compareTo(BigDecimal.ZERO) == 0) {
						Short gr = ComputeB.defineGroupIndex("2010");
						Short index = (Short) Util.get(document, "sortIndex");
						Instance pay2010two = fac.getType(pay.getPaymentTypeName()).newInstance();
						Util.set(pay2010two, "2010", "mode.code");
						Util.set(pay2010two, "УМ", "featureCode.code");
						Util.set(pay2010two, BigDecimal.ZERO.doubleValue(), "paymentSum");
						Util.set(pay2010two, gr, "groupPayment");
						Util.set(pay2010two, index.intValue(), "lineNumber");
						Util.set(pay2010two, Boolean.FALSE, "exemption");
						Util.set(pay2010two, Util.get(newPayment, "specificType"), "specificType");
						pay.getDuty().addSimplePayment(pay2010two);
					}
				}
			}
			// Акциз
			BigDecimal excisePaymentSum = BigDecimal.ZERO;
			// Both a non-zero rate and a mode code are required. The mode code becomes the row's
			// mode and decides its group index.
			if (!MathUtil.isNullOrZero(exciseRate) && !StringUtil.isNullOrEmpty(exciseCode)) {
				if (pay.getExcise() == null) {
					pay.setExcise(new EmptyPayment(fac, pay));
				}
				Collection<Instance> col = pay.getExcise().getPayments();
				for (Iterator<Instance> it = col.iterator(); it.hasNext();) {
					Instance in = it.next();
					if (exciseCode.equals(Util.get(in, "mode.code")) && Util.get(in, "lineNumber") == null) {
						it.remove();
					}
				}
				Instance newPayment = fac.getType(pay.getPaymentTypeName()).newInstance();
				Short index = (Short) Util.get(document, "sortIndex");
				Util.set(newPayment, index.intValue(), "lineNumber");
				Util.set(newPayment, exciseCode, "mode.code");
				Short gr = ComputeB.defineGroupIndex(exciseCode);
				Util.set(newPayment, gr, "groupPayment");
				Util.set(newPayment, "ИУ", "featureCode.code");
				Util.set(newPayment, Boolean.FALSE, "exemption");
				BigDecimal rate = BigDecimal.valueOf(exciseRate.doubleValue());
				Util.set(newPayment, exciseRate, "rate");
				String unit = (String)Util.get(document, "exciseUnit");
				String currencyCode = (String) Util.get(document, "ExciseCurrency.code");
				boolean isSpecificRate = "*".equals(unit) || 
						(StringUtil.isNullOrEmpty(unit) && !StringUtil.isNullOrEmpty(currencyCode));
				if (!isSpecificRate) {
					Util.set(newPayment, "%", "unit");
					if (isCustomsCostFilled) {
						// The ad-valorem excise base includes the duty from this document.
						// Example: cost 10000 plus duty 500 at 20% gives a basis of 10500 and a
						// sum of 2100.00.
						BigDecimal exciseBasis = BigDecimal.valueOf(customCost.doubleValue()).add(dutyPaymentSum);
						Util.set(newPayment, exciseBasis.doubleValue(), "basis");
						excisePaymentSum = exciseBasis.multiply(rate.divide(div, MathUtil.MATH_CONTEXT))
								.setScale(CurrencyUtil.getDefaultCurrencyScale(dec), BigDecimal.ROUND_HALF_UP);
					}
				} else if (isQuantityFilled) {
					Util.set(newPayment, quantity, "basis");
					Util.set(newPayment, Util.get(document, "BasisMeasureUnitQualifier.code"), "rateTNVEDQualifierCode.code");
					if (!StringUtil.isNullOrEmpty(currencyCode)) {
						Instance currency = Util.getInstance(fac, "CurrencyClassifier", currencyCode, globalDate, globalDate);
						Util.set(newPayment, PaymentUtil.defineCurrencyName(currency), "unit");
						Double currencyRate = new Double(1);
						if ("978".equals(currencyCode)) {
							currencyRate = pay.getEur();
						}
						if ("840".equals(currencyCode)) {
							currencyRate = pay.getUsd();
						}
						excisePaymentSum = BigDecimal.valueOf(quantity.doubleValue())
								.multiply(rate)
								.multiply(BigDecimal.valueOf(currencyRate.doubleValue()))
								.setScale(CurrencyUtil.getDefaultCurrencyScale(dec), BigDecimal.ROUND_HALF_UP);
					} 
				}
				Util.set(newPayment, excisePaymentSum.doubleValue(), "paymentSum");
				pay.getExcise().addSimplePayment(newPayment);
			}

			// A null taxRate skips tax, but a zero rate still builds a 5010 row with a zero sum.
			if (taxRate != null) {
				if (pay.getTax() == null) {
					pay.setTax(new EmptyPayment(fac, pay));
				}
				Collection<Instance> col = pay.getTax().getPayments();
				for (Iterator<Instance> it = col.iterator(); it.hasNext();) {
					Instance in = it.next();
					if ("5010".equals(Util.get(in, "mode.code")) && Util.get(in, "lineNumber") == null) {
						it.remove();
					}
				}
				Instance newPayment = fac.getType(pay.getPaymentTypeName()).newInstance();
				Short index = (Short) Util.get(document, "sortIndex");
				Util.set(newPayment, index.intValue(), "lineNumber");
				Util.set(newPayment, "5010", "mode.code");
				Short gr = ComputeB.defineGroupIndex("5010");
				Util.set(newPayment, gr, "groupPayment");
				// The same privilege and transfer-feature combination as the raw-material duty
				// marks this tax row as exempt (УН, exemption true), and not as ИУ.
				if ((("НИ".equals(Util.get(ware, "privilege4.code")) || "ТЗ".equals(Util.get(ware, "privilege4.code")) || "НУ".equals(Util.get(ware, "privilege4.code"))) && "115".equals(Util.get(ware, "WareTransferFeature.code")))) {
					Util.set(newPayment, "УН", "featureCode.code");
					Util.set(newPayment, Boolean.TRUE, "exemption");
				} else {
				Util.set(newPayment, "ИУ", "featureCode.code");
				Util.set(newPayment, Boolean.FALSE, "exemption");
				}
				BigDecimal rate = BigDecimal.valueOf(taxRate.doubleValue());
				Util.set(newPayment, taxRate, "rate");
				Util.set(newPayment, "%", "unit");
				if (isCustomsCostFilled) {
					// Without a customs cost, the tax row has no basis and no sum.
					BigDecimal taxBasis = new BigDecimal(BigDecimal.ZERO.doubleValue());
					// С учетом акцизов
					if (preferenceRate != null) {
						// With a preferential rate present, the duty is left out of the tax base.
						// Otherwise the base is cost + duty + excise. Example: 10000 + 500 + 2100
						// at 20% gives 12600 and 2520.00.
						taxBasis = BigDecimal.valueOf(customCost.doubleValue()).add(excisePaymentSum);
					} else {
						taxBasis = BigDecimal.valueOf(customCost.doubleValue()).add(dutyPaymentSum).add(excisePaymentSum);
					}
					// Without a preferential rate, the percentage duty is added to the base. It is
					// recomputed here as customCost × dutyRatePercent / 100, rounded to the
					// declaration scale.
					if (Util.get(document, "dutyRatePercent") != null && preferenceRate == null) {
						Double dutyRatePercent = (Double) Util.get(document, "dutyRatePercent");
						taxBasis = taxBasis.add(
								BigDecimal.valueOf(customCost.doubleValue())
								.multiply(BigDecimal.valueOf(dutyRatePercent.doubleValue())
										.divide(new BigDecimal(100), MathUtil.MATH_CONTEXT))
										.setScale(CurrencyUtil.getDefaultCurrencyScale(dec), BigDecimal.ROUND_HALF_UP));
					}
					Util.set(newPayment, taxBasis.doubleValue(), "basis");
					// The same rounding as the other sums: HALF_UP at the declaration's default
					// currency scale.
					BigDecimal taxPaymentSum = taxBasis.multiply(rate.divide(div, MathUtil.MATH_CONTEXT))
							.setScale(CurrencyUtil.getDefaultCurrencyScale(dec), BigDecimal.ROUND_HALF_UP);
					Util.set(newPayment, taxPaymentSum.doubleValue(), "paymentSum");
				}
				pay.getTax().addSimplePayment(newPayment);
				// For the exempt combination, a second 5010 row marked УМ is added with a zero sum
				// and exemption true. The loop before it removes only rows without a lineNumber,
				// so the row just added stays.
				if ((("НИ".equals(Util.get(ware, "privilege4.code")) || "ТЗ".equals(Util.get(ware, "privilege4.code")) || "НУ".equals(Util.get(ware, "privilege4.code"))) && "115".equals(Util.get(ware, "WareTransferFeature.code")))) {
					if (pay.getTax() == null) {
						pay.setTax(new EmptyPayment(fac, pay));
					}
					Collection<Instance> taxPayments = pay.getTax().getPayments();
					for (Iterator<Instance> taxIt = taxPayments.iterator(); taxIt.hasNext();) {
						Instance in = taxIt.next();
						if ("5010".equals(Util.get(in, "mode.code")) && Util.get(in, "lineNumber") == null) {
							taxIt.remove();
						}
					}
					Instance taxZero = fac.getType(pay.getPaymentTypeName()).newInstance();
					Short taxIndex = (Short) Util.get(document, "sortIndex");
					Util.set(taxZero, taxIndex.intValue(), "lineNumber");
					Util.set(taxZero, "5010", "mode.code");
					Short taxGroup = ComputeB.defineGroupIndex("5010");
					Util.set(taxZero, taxGroup, "groupPayment");
					Util.set(taxZero, "УМ", "featureCode.code");
					Util.set(taxZero, Boolean.TRUE, "exemption");
					Util.set(taxZero, 0.0, "paymentSum");
					pay.getTax().addSimplePayment(taxZero);
				}
			}

			// This local ware comes from pay and hides the field of the same name for the rest of
			// the loop body.
			Instance ware = pay.getWare();
			// Special and special2 rows from a document are built only on DT declarations whose
			// ware has main mode 40 and preceding mode 78.
			if (Util.instanceOf(dec, "DTDeclaration") && "40".equals(Util.get(ware, "MainCustomsModeCode.code")) && "78".equals(Util.get(ware, "PrecedingCustomsModeCode.code"))) {
				// Специфика - 2050, 2250
				if (!MathUtil.isNullOrZero(specificRate)) {
					Instance specialDuty = fac.getType(pay.getPaymentTypeName()).newInstance();
					// The first qualifying document either empties the existing special rows or
					// creates a new Special. deleteSpecial then stays false, so later documents
					// add to the same payment.
					if (pay.getSpecial() != null && deleteSpecial) {
						Collection<Instance> col = pay.getSpecial().getPayments();
						for (Iterator<Instance> it = col.iterator(); it.hasNext();) {
							it.next();
							it.remove();
						}
						deleteSpecial = false;
					} else if (deleteSpecial) {
						Special spec = new Special(fac, pay, specialDuty, ware, null, null, common);
						pay.setSpecial(spec);
						deleteSpecial = false;
					}
					// Marks special as paid so definePaymentTypes keeps it.
					uo.setSpecialPaid(true);
					Short index = (Short) Util.get(document, "sortIndex");
					Util.set(specialDuty, index.intValue(), "lineNumber");
					// A rate of 41.5 within a fixed window of raw application dates uses mode
					// 2250, and every other rate uses mode 2050. Both use the group index of 2050.
					if (specificRate != null && specificRate.toString().equals("41.5") && rawApplicationDate.after((new GregorianCalendar(2023, 7, 20)).getTime())
							&& rawApplicationDate.before((new GregorianCalendar(2024, 4, 3)).getTime())) {
						Util.set(specialDuty, "2250", "mode.code");
					} else {
						Util.set(specialDuty, "2050", "mode.code");
					}
					Util.set(specialDuty, "ИУ", "featureCode.code");
					Util.set(specialDuty, "%", "unit");
					Util.set(specialDuty, customCost, "basis");
					Short gr = ComputeB.defineGroupIndex("2050");
					Util.set(specialDuty, gr, "groupPayment");
					Util.set(specialDuty, Boolean.FALSE, "exemption");
					BigDecimal rate = BigDecimal.valueOf(specificRate.doubleValue());
					Util.set(specialDuty, specificRate, "rate");
					// The sum is customCost × rate / 100, computed from decimal strings. Example:
					// 10000 at 41.5 gives 4150.00.
					BigDecimal big = new BigDecimal(customCost.toString());
					BigDecimal num = new BigDecimal(rate.toString());
			    	BigDecimal res = big.multiply(num.divide(div, MathUtil.MATH_CONTEXT));
			    	res = res.setScale(CurrencyUtil.getDefaultCurrencyScale(dec), BigDecimal.ROUND_HALF_UP);
					Util.set(specialDuty, new Double(res.doubleValue()), "paymentSum");
					pay.getSpecial().addSimplePayment(specialDuty);					
				}
				// Специфика2 - 2040
				if (!MathUtil.isNullOrZero(specific2Rate)) {
					// Same pattern as special above, with mode 2040. uo's special2 paid flag is
					// set so definePaymentTypes keeps the payment.
					Instance specialDuty2 = fac.getType(pay.getPaymentTypeName()).newInstance();
					if (pay.getSpecial2() != null && deleteSpecial2) {
						Collection<Instance> col = pay.getSpecial2().getPayments();
						for (Iterator<Instance> it = col.iterator(); it.hasNext();) {
							it.next();
							it.remove();
						}
						deleteSpecial2 = false;
					} else if (deleteSpecial2) {
						Special2 spec = new Special2(fac, pay, specialDuty2, ware, null, null, common);
						pay.setSpecial2(spec);
						deleteSpecial2 = false;
					}
					uo.setSpecial2Paid(true);
					Short index = (Short) Util.get(document, "sortIndex");
					Util.set(specialDuty2, index.intValue(), "lineNumber");
					Util.set(specialDuty2, "2040", "mode.code");
					Util.set(specialDuty2, "ИУ", "featureCode.code");
					Util.set(specialDuty2, "%", "unit");
					Util.set(specialDuty2, customCost, "basis");
					Short gr = ComputeB.defineGroupIndex("2040");
					Util.set(specialDuty2, gr, "groupPayment");
					Util.set(specialDuty2, Boolean.FALSE, "exemption");
					BigDecimal rate = BigDecimal.valueOf(specific2Rate.doubleValue());
					Util.set(specialDuty2, specific2Rate, "rate");
					BigDecimal big = new BigDecimal(customCost.toString());
					BigDecimal num = new BigDecimal(rate.toString());
			    	BigDecimal res = big.multiply(num.divide(div, MathUtil.MATH_CONTEXT));
			    	res = res.setScale(CurrencyUtil.getDefaultCurrencyScale(dec), BigDecimal.ROUND_HALF_UP);
					Util.set(specialDuty2, new Double(res.doubleValue()), "paymentSum");
					pay.getSpecial2().addSimplePayment(specialDuty2);					
				}
			}
		}
	}

	// Адвалорная ставка пошлины
	private Instance calcDutyRatePercentSum(Double customCost, Double dutyRate, Short index) {
		BigDecimal dutyPaymentSum = BigDecimal.ZERO;
		Instance newPayment = fac.getType(pay.getPaymentTypeName()).newInstance();
		Util.set(newPayment, index.intValue(), "lineNumber");
		Util.set(newPayment, "2010", "mode.code");
		Short gr = ComputeB.defineGroupIndex("2010");
		Util.set(newPayment, gr, "groupPayment");
		Util.set(newPayment, "ИУ", "featureCode.code");
		Util.set(newPayment, Boolean.FALSE, "exemption");
		BigDecimal rate = BigDecimal.valueOf(dutyRate.doubleValue());
		Util.set(newPayment, dutyRate, "rate");
		Util.set(newPayment, "%", "unit");
		// A null customs cost leaves the basis unset and the sum at 0.
		if (customCost != null) {
			Util.set(newPayment, customCost, "basis");
			dutyPaymentSum = BigDecimal.valueOf(customCost.doubleValue())
					.multiply(rate.divide(new BigDecimal(100), MathUtil.MATH_CONTEXT))
					.setScale(CurrencyUtil.getDefaultCurrencyScale(dec), BigDecimal.ROUND_HALF_UP);
		}
		Util.set(newPayment, dutyPaymentSum.doubleValue(), "paymentSum");
		return newPayment;
	}
	
	/**
	 * First, a lone duty, excise or tax row that has a matching last surcharge is split into an
	 * exempt row and a payable row. Then one row is added for each surcharge of this ware that has
	 * a result mode and a non-zero number of days.
	 */
	private void computePaymentsWithSurcharges(Collection<Instance> surcharges) {
		// tempImportDate may be null. addSecondRecordSurcharge then returns without doing
		// anything.
		addSecondRecordSurcharge(pay.getDuty(), surcharges, (Date)Util.get(dec, "tempImportDate"), condDuty);
		addSecondRecordSurcharge(pay.getExcise(), surcharges, (Date)Util.get(dec, "tempImportDate"), condExcise);
		addSecondRecordSurcharge(pay.getTax(), surcharges, (Date)Util.get(dec, "tempImportDate"), condTax);
		for (Instance surcharge : surcharges) {
			// Surcharges cover the whole declaration, so rows of other wares are skipped by
			// comparing ids.
			if (!ware.id().equals(((Instance)get(surcharge, "ware")).id())) {
				continue;
			}
			String mode = (String)get(surcharge, "resultMode.code");
			if (mode == null || mode.length() == 0) {
				continue;
			}
			// A null or zero day count means there is nothing to add for that surcharge.
			Integer days = (Integer)Util.get(surcharge, "numberDays");
			if (days == null || days.intValue() == 0) {
				continue;
			}
			Instance newIn = fac.getType(pay.getPaymentTypeName()).newInstance();
			Util.set(newIn, "ИУ", "featureCode.code");
			Util.set(newIn, false, "exemption");
			Util.set(newIn, mode, "mode.code");
			Short gr = ComputeB.defineGroupIndex(mode);
			Util.set(newIn, gr, "groupPayment");
			Util.set(newIn, Util.get(surcharge, "basis"), "basis");
			Float rate = (Float)Util.get(surcharge, "rate");
			if (rate != null) {
				Util.set(newIn, new Double(rate.doubleValue()), "rate");
			}
			Util.set(newIn, "%", "unit");
			Util.set(newIn, Util.get(surcharge, "paymentSum"), "paymentSum");
			Util.set(newIn, Util.get(surcharge, "numberDays"), "numberDays");
			// The surcharge's basis, sum and day count are copied unchanged. Nothing is
			// recalculated here.
			Util.set(newIn, "x", "rate2");
			// The group index of the mode decides the target: 1 duty, 2 excise, 3 tax. Other
			// groups are dropped, and so are groups whose payment is null.
			switch (gr) {
			case 1:
				if (pay.getDuty() != null) {
					pay.getDuty().addPayment(newIn);
					newIn.store();
				}
				break;
			case 2:
				if (pay.getExcise() != null) {
					pay.getExcise().addPayment(newIn);
					newIn.store();
				}
				break;
			case 3:
				if (pay.getTax() != null) {
					pay.getTax().addPayment(newIn);
					newIn.store();
				}
				break;
			}
		}
	}

	/**
	 * Returns the first surcharge with the same mode code, the same ware id and an endDate equal
	 * to tempImportDate, or null.
	 */
	private Instance getLastRecordSurcharge(Collection<Instance> surcharges, String paymentCode, Date tempImportDate) {
		for (Iterator iterator = surcharges.iterator(); iterator.hasNext();) {
			Instance in = (Instance)iterator.next();
			if (isEquals(in, "mode.code", paymentCode) && ware.id().equals(((Instance)get(in, "ware")).id()) && tempImportDate.equals(Util.get(in, "endDate"))) {
				return in;
			}
		}
		return null;
	}

	/**
	 * Acts only when the payment exists, tempImportDate is set and the payment has exactly one
	 * row. With a matching last surcharge, the row becomes exempt (УН) and a payable ИУ row is
	 * added. The new row copies mode, group, specificType, sub and feature, and its sum is the
	 * surcharge's basis.
	 */
	private Instance addSecondRecordSurcharge(Payment payment, Collection<Instance> surcharges, Date tempImportDate, Boolean[] cond) {
		if (payment == null || tempImportDate == null) {
			return null;
		}
		Collection<Instance> col = payment.getPayments();
		// Zero or several rows mean the payment is not a single computed line, so it is left
		// unchanged.
		if (col.size() != 1) {
			return null;
		}
		Instance in = col.iterator().next();

		Instance surcharge = getLastRecordSurcharge(surcharges, (String)Util.get(in, "mode.code"), tempImportDate);

		if (surcharge == null) {
			return null;
		}
		// The exemption is set before setConditions runs below, so that call does not overwrite
		// it.
		Util.set(in, "УН", "featureCode.code");
		Util.set(in, true, "exemption");
		
		Instance newIn = fac.getType(pay.getPaymentTypeName()).newInstance();
		Util.set(newIn, "ИУ", "featureCode.code");
		Util.set(newIn, false, "exemption");
		Util.set(newIn, Util.get(in, "mode.code"), "mode.code");
		Util.set(newIn, Util.get(in, "groupPayment"), "groupPayment");
		Util.set(newIn, Util.get(in, "specificType"), "specificType");
		// The payable amount is the surcharge's basis, not its paymentSum.
		Util.set(newIn, Util.get(surcharge, "basis"), "paymentSum");
		Util.set(newIn, Util.get(in, "sub"), "sub");
		Util.set(newIn, Util.get(in, "feature"), "feature");
		
		payment.addPayment(newIn);
		newIn.store();
		
		
		// Reapplies the privilege condition to both rows. The new row's exemption is already
		// false, so only condition changes on it.
		setConditions(payment, cond[0], cond[1]);
		
		return newIn;
		
	}

	/**
	 * Prepares the tax selection for restore(). With no tax id and privilege4 "ПД", it preselects
	 * the tax row with a percentValue of 10 if there is one. With an id, it re-resolves the id
	 * through findInstance, which replaces an id not among the rows with the first row's id.
	 */
	private void checkTax() {
		Collection<Instance> col = pay.getCollectionTax();
		if (uo.getTaxId() == null) {
			String code = (String)Util.get(ware, "privilege4.code");
			if ("ПД".equals(code)) {
				Instance sub = findInstanceByValue(col, "percentValue", 10f);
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
	 * Special is paid by default only for main customs mode 40 or 91.
	 */
	private boolean isSpecialPaidDefault() {
		if (!"40".equals(Util.get(ware, "MainCustomsModeCode.code")) 
				&& !"91".equals(Util.get(ware, "MainCustomsModeCode.code"))) {
			return false;
		}
		return true;
	}
	
	/**
	 * Decides whether special is calculated, and with which row. With several payment types and no
	 * user choice, the ware's country picks the type. With one type, validateCountry decides. When
	 * nothing applies, pay's default paid flag is set to false and no Special is built.
	 */
	private void computeSpecial(Instance sub, Instance pt) {
		Collection<Instance> colPaymType = pay.getCollectionPaymentTypeSpecial();
		if (colPaymType.size() > 1) {
			// This branch runs only when a country is known, no row is selected and special is not
			// paid yet. Outside the 40 + 78 mode pair, the first type that includes the country
			// wins, provided the mode allows special. The first type that excludes the country
			// stops with not paid.
			if (uo.getSpecialId() == null && currentCountry.length() != 0 && !uo.isSpecialPaid()) {
				boolean sez = "40".equals(Util.get(pay.getWare(), "MainCustomsModeCode.code"))
						&& "78".equals(Util.get(pay.getWare(), "PrecedingCustomsModeCode.code"));
				if (!sez) {
					for (Instance paymType : colPaymType) {
						if (isCountryInc(paymType, currentCountry) && isSpecialPaidDefault()) {
							computeSpecialDefault(findInstanceSub(pay.getCollectionSpecial(), colPaymType, paymType.id()), paymType);
							return;
						}
						if (isCountryExc(paymType, currentCountry)) {
							pay.setSpecialPaidDefault(false);
							return;
						}
					}
					pay.setSpecialPaidDefault(false);
					return;
				}
				computeSpecialDefault(sub, pt);
			} else if (uo.isSpecialPaid() || uo.getSpecialId() == null && currentCountry.length() == 0 && isSpecialPaidDefault()) {
				computeSpecialDefault(sub, pt);
				return;
			}
			pay.setSpecialPaidDefault(false);
		} else {
			// With at most one payment type, the country test on that type replaces the list walk.
			if (uo.isSpecialPaid() || uo.getSpecialId() == null && validateCountry(pt) && isSpecialPaidDefault()) {
				computeSpecialDefault(sub, pt);
				return;
			}
			pay.setSpecialPaidDefault(false);
		}
	}

	/**
	 * Builds and computes a Special for the chosen row. It also marks the state as paid, so
	 * definePaymentTypes keeps it and later updates treat it as already paid.
	 */
	private void computeSpecialDefault(Instance sub, Instance pt) {
		Special d = new Special(fac, pay, dec, ware, sub, pt, common);
		d.compute();
		pay.setSpecial(d);
		uo.setSpecialPaid(true);
	}
	
	/**
	 * Same rule as for special: only main mode 40 or 91.
	 */
	private boolean isSpecial2PaidDefault() {
		if (!"40".equals(Util.get(ware, "MainCustomsModeCode.code")) 
				&& !"91".equals(Util.get(ware, "MainCustomsModeCode.code"))) {
			return false;
		}
		return true;
	}
	
	/**
	 * Same choice as computeSpecial, without the exception for the 40 + 78 mode pair: a known
	 * country always drives the list walk.
	 */
	private void computeSpecial2(Instance sub, Instance pt) {
		Collection<Instance> colPaymType = pay.getCollectionPaymentTypeSpecial2();
		if (colPaymType.size() > 1) {
			if (uo.getSpecial2Id() == null && currentCountry.length() != 0 && !uo.isSpecial2Paid()) {
				for (Instance paymType : colPaymType) {
					if (isCountryInc(paymType, currentCountry) && isSpecial2PaidDefault()) {
						computeSpecial2Default(findInstanceSub(pay.getCollectionSpecial2(), colPaymType, paymType.id()), paymType);
						return;
					}
					if (isCountryExc(paymType, currentCountry)) {
						pay.setSpecial2PaidDefault(false);
						return;
					}
				}
				pay.setSpecial2PaidDefault(false);
				return;
			} else if (uo.isSpecial2Paid() || uo.getSpecial2Id() == null && currentCountry.length() == 0 && isSpecial2PaidDefault()) {
				computeSpecial2Default(sub, pt);
				return;
			}
			pay.setSpecial2PaidDefault(false);
		} else {
			if (uo.isSpecial2Paid() || uo.getSpecial2Id() == null && validateCountry(pt) && isSpecial2PaidDefault()) {
				computeSpecial2Default(sub, pt);
				return;
			}
			pay.setSpecial2PaidDefault(false);
		}
	}
	
	/**
	 * Marks special2 as paid in the state, so definePaymentTypes keeps the result.
	 */
	private void computeSpecial2Default(Instance sub, Instance pt) {
		Special2 d = new Special2(fac, pay, dec, ware, sub, pt, common);
		d.compute();
		pay.setSpecial2(d);
		
		uo.setSpecial2Paid(true);
	}
	
	/**
	 * Warranty has no condition or country check. Whenever rows exist, it is computed for the
	 * selected row, or the first row.
	 */
	private void computeWarranty(Instance sub, Instance pt) {
		Warranty d = new Warranty(fac, pay, dec, ware, sub, pt);
		d.compute();
		pay.setWarranty(d);
	}
	
	/**
	 * Declaration-wide duties use the common sub-nomenclature, feature and payment type held by
	 * common, not this ware's rows. A true condition skips them.
	 */
	private void computeDuties(Instance sub) {
		if (condDuties[1]) {
			return;
		}
		// Uses the common feature and payment type, so every first ware of a declaration computes
		// duties from the same inputs.
		Duties1 d = new Duties1(fac, pay, dec, sub, common.getCommonFeature(), common.getCommonPaymentType());
		d.compute();
		pay.setDuties(d);
		setConditions(d, condDuties[0], condDuties[1]);
	}
	
	/**
	 * With several duty payment types and no user choice, the first matching type in query order
	 * wins. Otherwise, the passed row and type are used directly.
	 */
	private void computeDuty(Instance sub, Instance pt) {
		Collection<Instance> colPaymType = pay.getCollectionPaymentTypeDuty();
		// An explicit dutyId skips the country rules completely.
		if (colPaymType.size() > 1 && uo.getDutyId() == null) {
			Instance resPaymType = null;
			for (Instance paymType : colPaymType) {
				String incCountry = Util.get(paymType, "incCountry") == null ? "" : (String)Util.get(paymType, "incCountry");
				String incCountriesList = Util.get(paymType, "incCountriesList") == null ? "" : (String)Util.get(paymType, "incCountriesList"); 
				String paymCode = Util.get(paymType, "code") == null ? "" : (String)Util.get(paymType, "code");
				// Payment type 2227680 is not taken as a fallback outside TD and Epi declarations.
				Boolean checkCode = "2227680".equals(paymCode) && !Util.instanceOf(dec, "TDDeclaration") && !Util.instanceOf(dec, "EpiDeclaration");
				String ptCode = (String)Util.get(paymType, "code");
				String nomenclatureCode = (String)Util.get(ware, "nomenclature.code");
				// For TD and Epi wares with one of the listed codes, or a code starting with 4412,
				// payment type 5115784 is taken as soon as it appears.
				if (nomenclatureCode != null && (isTDWare || isEpiWare) && 
						("-3305100000-3305900009-3306100000-3925908001-".contains("-" + nomenclatureCode + "-") || nomenclatureCode.startsWith("4412")) && 
						ptCode.equals("5115784")) {
					resPaymType = paymType;
					break;
				}
				// With no country, the first type without any include list is taken, unless it is
				// the payment type excluded above.
				if (currentCountry.length() == 0) {
					if (incCountry.length() == 0 && incCountriesList.length() == 0 && !checkCode) {
						resPaymType = paymType;
						break;
					}
				} else {
					
					// For DT and KDT wares from IR, privilege2 "--" or "ОО" selects 759492, and
					// "ИР" selects 2316420. Other privileges fall through to the general rules.
					if("IR".equals(currentCountry) && (Util.instanceOf(ware, "DTWare") || Util.instanceOf(ware, "KDTWare"))){
						String preference2 = (String)Util.get(ware,"privilege2.code");
						if("--".equals(preference2) || "ОО".equals(preference2)){
							if("759492".equals(ptCode)){
								resPaymType = paymType;
								break;
							}
						}
						else if("ИР".equals(preference2)){
							if("2316420".equals(ptCode)){
								resPaymType = paymType;
								break;
							}
						}
					}
					// For DT and KDT wares from VN, privilege2 "ВТ" selects 2044326, and any other
					// privilege selects 759492.
					if("VN".equals(currentCountry) && (Util.instanceOf(ware, "DTWare") || Util.instanceOf(ware, "KDTWare"))){
						String preference2 = (String)Util.get(ware,"privilege2.code");
						if("ВТ".equals(preference2)){
							if("2044326".equals(ptCode)){
								resPaymType = paymType;
								break;
							}
						}
						else {
							if("759492".equals(ptCode)){
								resPaymType = paymType;
								break;
							}
						}
					}
					// A type with an include list wins as soon as it includes the country. A type
					// without lists is kept only as the first fallback, and the search goes on in
					// case a later type includes the country.
					if (incCountry.length() > 0 || incCountriesList.length() > 0) {
						if (isCountryInc(paymType, currentCountry)) {
							resPaymType = paymType;
							break;
						}
					} else {
						// Being first matters because resPaymType is set only while it is still
						// null. Example: fallback types A and B with no include match keep A.
						if (resPaymType == null && !isCountryExc(paymType, currentCountry) && !checkCode) {
							resPaymType = paymType;
						}	
					}
				}
			}
			// findInstanceSub finds the rate row at the same position as the chosen type. With no
			// match, the passed defaults are used.
			if (resPaymType != null) {
				computeDutyDefault(findInstanceSub(pay.getCollectionDuty(), colPaymType, resPaymType.id()), resPaymType);
			} else {
				computeDutyDefault(sub, pt);
			}
			return;
		} 
		computeDutyDefault(sub, pt);
	}
	
	/**
	 * Picks the Duty class by the row's specificType: 1, 2, 3, 4 or 6. Any other type leaves duty
	 * null, and that null still replaces pay's duty.
	 */
	private void computeDutyDefault(Instance sub, Instance pt) {
		// A true condition, for example from privilege2 "--", returns before pay's duty is
		// touched, so it stays null from compute().
		if (condDuty[1]) {
			return;
		}
		Short type = (Short)Util.get(sub, "specificType");
		Payment duty = null;
		// Unboxing a Short in the switch means a row with a null specificType cannot be handled
		// here.
		switch (type) {
		case 1:
			Duty1 duty1 = new Duty1(fac, pay, dec, ware, sub, pt, true, common);
			duty1.setEpi(isEpiWare);
			duty = duty1;								
			break;
		case 2:
			Duty2 duty2 = new Duty2(fac, pay, dec, ware, sub, pt, true, common);
			duty2.setEpi(isEpiWare);
			duty = duty2;								
			break;
		case 3:
			Duty3 duty3 = new Duty3(fac, pay, dec, ware, sub, pt, true, common);
			duty3.setEpi(isEpiWare);
			duty = duty3;
			break;
		case 4:
			Duty4 duty4 = new Duty4(fac, pay, dec, ware, sub, pt, true, common);
			duty4.setEpi(isEpiWare);
			duty = duty4;
			break;
		case 6:
			Duty6 duty6 = new Duty6(fac, pay, dec, ware, sub, pt, true, common);
			duty6.setEpi(isEpiWare);
			duty = duty6;
			break;
		}
		
		if (duty != null) {
			duty.compute();
		}
		
		// setConditions on a null duty does nothing, so an unsupported type leaves no payment and
		// no error.
		pay.setDuty(duty);
		setConditions(duty, condDuty[0], condDuty[1]);
	}
	
	/**
	 * Builds the excise for the selected row, or the first row, and finds its payment type by
	 * matching paymentTypeCode against the type code. Type 1 uses Excise1 and type 2 uses Excise2.
	 * Other types give no excise.
	 */
	private void computeEcise(Collection<Instance> subnomenclatureList) {
		if (condExcise[1]) {
			return;
		}
		// A null exciseId or an unknown one falls back to the first row of the collection.
		Instance sub = findInstance(subnomenclatureList, uo.getExciseId());
		// Matches by code and not by position, unlike the two-collection findInstance.
		Instance pt = findPaymentTypeBySubnomenclature(subnomenclatureList, pay.getCollectionPaymentTypeExcise(), sub.id());
		Short type = (Short)Util.get(sub, "specificType");
		Payment excise = null;
		switch (type) {
		case 1:
			excise = new Excise1(fac, pay, dec, ware, sub, pt, (String)Util.get(pt, "paymentCode"));
			break;
		case 2:
			excise = new Excise2(fac, pay, dec, ware, sub, pt, (String)Util.get(pt, "paymentCode"), common);
			break;
		}
		// The extra 4240 row applies only to DT and KDT declarations.
		if (Util.instanceOf(dec, "DTDeclaration") || Util.instanceOf(dec, "KDTDeclaration")) {
			String nomenclatureCode = (String)Util.get(ware, "nomenclature.code");
			// For code 8543400000 or codes starting with 2404 declared in unit 111, each rate row
			// with a factor2 adds a 4240 row. The row is added before compute() runs on the
			// excise.
			for (Instance subnomenclature : subnomenclatureList) {
				if (!"8543400000".equals(nomenclatureCode) && !nomenclatureCode.startsWith("2404") ||
						!"111".equals(Util.get(ware, "unit.code")) 
				) {
					continue;
				}
				Double quantity = (Double)Util.get(ware, "quantity");
				if (quantity != null) {
					Float factor2 = (Float)Util.get(subnomenclature, "factor2");
					if (factor2 != null && excise != null) {
						// Example: factor2 1.5 and quantity 3 give 4.50, rounded HALF_UP to 2
						// decimals whatever the declaration scale.
						BigDecimal res2 = new BigDecimal(factor2.toString())
								.multiply(new BigDecimal(new StringBuilder().append(quantity).toString()));
						res2 = res2.setScale(2, BigDecimal.ROUND_HALF_UP);
						Type payment = excise.getTypeFactory().getType(((AbstractPayment)excise).getCustomerPayment().getPaymentTypeName());
						Instance excise2 = payment.newInstance();
						excise.addPayment(excise2);
						Util.set(excise2, "4240", "mode.code");
                		Util.set(excise2, quantity, "basis");
                		Util.set(excise2, new Double(factor2.toString()), "rate");
						Util.set(excise2, Util.get(ware, "unit.code").toString(), "rateTNVEDQualifierCode.code");
						String currencyCode = (String)Util.get(subnomenclature, "currencyCode2");
						String currencyName = null;
						// Only these four currency codes get a unit name. Any other code leaves
						// the unit null, but the code is still stored.
						if ("978".equals(currencyCode)) {
							currencyName = "ЕВРО";
						} else if ("840".equalsIgnoreCase(currencyCode)) {
							currencyName = "ДОЛЛ";
						} else if ("933".equals(currencyCode)) {
							currencyName = "РУБ.";
						} else if ("643".equals(currencyCode)) {
							currencyName = "РФ РУБ";
						}
						Util.set(excise2, currencyCode, "currency.code");
						Util.set(excise2, currencyName, "unit");
						Util.set(excise2, res2.doubleValue(), "paymentSum");
						Util.set(excise2, currencyCode, "PaymentCurrencyCode.code");
						Util.set(excise2, "ИУ", "featureCode.code");
					}
				}
			}
		}
		// excise stays null for unsupported types. The null is still stored, and setConditions on
		// null does nothing.
		if (excise != null) {
			excise.compute();
		}
		pay.setExcise(excise);
		setConditions(excise, condExcise[0], condExcise[1]);
	}
	
	/**
	 * Tax is built only when the condition flag is false and the direction is import. Without a
	 * tax id, Tax1 gets a null row and payment type.
	 */
	private void computeTax(Collection<Instance> col, Collection<Instance> colPt) {
		if (condTax[1]) {
			return;
		}
		// On export, pay's tax stays null from compute().
		if (!direction)
			return;
		// Both lookups use the tax id, so the row and its type stay paired by position.
		Instance sub = uo.getTaxId() == null ? null : findInstance(col, uo.getTaxId());
		Instance pt = uo.getTaxId() == null ? null : findInstance(col, pay.getCollectionPaymentTypeTax(), uo.getTaxId());
		Tax1 tax = new Tax1(fac, pay, dec, ware, sub, pt, common);
		tax.compute();
		pay.setTax(tax);
		setConditions(tax, condTax[0], condTax[1]);
	}
	
	private boolean analize() {
		Analizer an = new Analizer(common, ware, types, duties, duty, excise, tax, special, warranty);
		return an.isRestore();
	}
	
	private void restoreSaved() {
		Restore re = new Restore(pay, fac, dec, ware, duties, duty, excise, tax, special, warranty, common);
		re.restore();
	}

	/**
	 * Returns the row with this id, or else the first row, or null when the collection is empty. A
	 * null or unknown id therefore quietly selects the first row.
	 */
	private Instance findInstance(Collection<Instance> col, Long id) {
		if (id == null) {
			if (col.size() > 0) {
				return col.iterator().next();
			}
			return null;
		} 
		// Compares Long ids with equals, so the ids must share the same boxed type.
		for (Iterator iterator = col.iterator(); iterator.hasNext();) {
			Instance in = (Instance)iterator.next();
			if (in.id().equals(id)) {
				return in;
			}
		}
		// Falling back to the first row gives the same default as a null id.
		if (col.size() > 0) {
			return col.iterator().next();
		}
		return null;
	}

	/**
	 * Walks the rate rows and payment types in step and returns the type at the position of the
	 * row with this id. Example: row ids [10, 11] with id 11 give the second type. This needs both
	 * collections in the same order and with at least as many types as rows.
	 */
	private Instance findInstance(Collection<Instance> sub, Collection<Instance> pt, Long id) {
		if (id == null) {
			if (sub.size() > 0) {
				return pt.iterator().next();
			}
			return null;
		}
		Iterator<Instance> it = pt.iterator();
		// The loop advances it in step with the row iterator, so rows and types must have been
		// added in pairs.
		for (Iterator iterator = sub.iterator(); iterator.hasNext();) {
			Instance in = (Instance)iterator.next();
			Instance p = it.next();
			if (in.id().equals(id)) {
				return p;
			}
		}
		if (pt.size() > 0) {
			return pt.iterator().next();
		}
		return null;
	}
	
	/**
	 * Returns the type whose code equals the matching row's paymentTypeCode, or null. Order and
	 * position play no part.
	 */
	private Instance findPaymentTypeBySubnomenclature(Collection<Instance> sub, Collection<Instance> pt, Long id) {
		for (Iterator iterator = sub.iterator(); iterator.hasNext();) {
			Instance in = (Instance)iterator.next();
			for (Iterator it = pt.iterator(); it.hasNext();) {
				Instance p = (Instance)it.next();
				if (in.id().equals(id) && Util.get(in, "paymentTypeCode").equals(Util.get(p, "code"))) {
					return p;
				} 
			}
		}
		return null;
	}
	
	/**
	 * The reverse of the two-collection findInstance: it walks the payment types by id and returns
	 * the rate row at the same position.
	 */
	private Instance findInstanceSub(Collection<Instance> sub, Collection<Instance> pt, Long id) {
		if (id == null) {
			if (pt.size() > 0) {
				return sub.iterator().next();
			}
			return null;
		}
		Iterator<Instance> it = sub.iterator();
		for (Iterator iterator = pt.iterator(); iterator.hasNext();) {
			Instance in = (Instance)iterator.next();
			Instance s = it.next();
			if (in.id().equals(id)) {
				return s;
			}
		}
		if (sub.size() > 0) {
			return sub.iterator().next();
		}
		return null;
	}
	
	/**
	 * Each lookup runs only when at least one code was collected, so the SQL never contains an
	 * empty "in ()".
	 */
	private void defineAdditionalInforamtion(Connection con) throws SQLException {
		if (currencyCodes.size() > 0) { 
			defineCurrency(con);
		}
		if (unitCodes.size() > 0) { 
			defineUnit(con);
		}
	}

	/**
	 * Loads the currencies used by the rate rows that are valid on currentDate, and passes each
	 * one to common.
	 */
	private void defineCurrency(Connection con) throws SQLException {
		String[] prefix = new String[] {"cur" };
		String[][] names = new String[][] { {"id", "code", "name", "onDate", "offDate"}
		};

		String tmp = new StringBuilder("select ")
				.append(makeParameters(prefix, names))
				.append(" from ")
				.append(" Currency as cur ")
				.append(" where ")
				.append(makeCurrencyConditions())
				.toString();
		log.info("Define Currecies");
		log.info(tmp);

		long start = System.currentTimeMillis();

		PreparedStatement ps = con.prepareStatement(tmp);

		for (int i = 0; i < 2; i++) {
			ps.setDate(i + 1, new java.sql.Date(currentDate.getTime()));
		}
		// Codes are bound from parameter 3 in the set's iteration order. makeCurrencyConditions
		// walked the same unchanged set, so the placeholder count matches.
		int i = 3;
		for (Iterator<String> it = currencyCodes.iterator(); it.hasNext();) {
			ps.setString(i++, it.next());
		}
		
		ResultSet rs = ps.executeQuery();

		long end = System.currentTimeMillis();
		log.info("Call Currency : " + (end - start));

		try {
			analyzeCurrency(rs);
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}

	}

	/**
	 * Each row becomes a CurrencyClassifier instance, so common sees the same types as classifier
	 * lookups elsewhere.
	 */
	private void analyzeCurrency(ResultSet set) throws SQLException {
		ResultSetMetaData meta = set.getMetaData();
		int count = meta.getColumnCount();
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			list.add(meta.getColumnLabel(i + 1));
		}

		while (set.next()) {
			Instance cur = fac.getType("CurrencyClassifier").newInstance();
			load(set, cur, "cur", list);
			common.addCurrency(cur);
		}
	}

	/**
	 * Same as the currency lookup: two dates, then one parameter per collected unit code. Each
	 * unit goes to common.
	 */
	private void defineUnit(Connection con) throws SQLException {
		String[] prefix = new String[] {"unit" };
		String[][] names = new String[][] { {"id", "code", "name", "onDate", "offDate"}
		};

		String tmp = new StringBuilder("select ")
				.append(makeParameters(prefix, names))
				.append(" from ")
				.append(" Unit as unit ")
				.append(" where ")
				.append(makeUnitConditions())
				.toString();
		log.info("Define Unit");
		log.info(tmp);

		long start = System.currentTimeMillis();

		PreparedStatement ps = con.prepareStatement(tmp);

		for (int i = 0; i < 2; i++) {
			ps.setDate(i + 1, new java.sql.Date(currentDate.getTime()));
		}
		int i = 3;
		for (Iterator<String> it = unitCodes.iterator(); it.hasNext();) {
			ps.setString(i++, it.next());
		}
		
		ResultSet rs = ps.executeQuery();

		long end = System.currentTimeMillis();
		log.info("Call Unit : " + (end - start));

		try {
			analyzeUnit(rs);
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
	}

	private void analyzeUnit(ResultSet set) throws SQLException {
		ResultSetMetaData meta = set.getMetaData();
		int count = meta.getColumnCount();
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			list.add(meta.getColumnLabel(i + 1));
		}
		while (set.next()) {
			Instance cur = fac.getType("UnitClassifier").newInstance();
			load(set, cur, "unit", list);
			common.addUnit(cur);
		}
	}
	
	/**
	 * One placeholder per collected currency code. Example: two codes give "cur.code in (?,?)".
	 * defineAdditionalInforamtion ensures the set is not empty.
	 */
	private String makeCurrencyConditions() {
		StringBuffer s = new StringBuffer();
		s.append(makeOnOff(new String[] {"cur"}));
		s.append(" and ");
		s.append("cur.code in (");
		for (Iterator<String> it = currencyCodes.iterator(); it.hasNext();) {
			s.append("?");
			it.next();
			if (it.hasNext()) {
				s.append(",");
			}
		}
		s.append(")");
		return s.toString();
	}

	/**
	 * One placeholder per collected unit code, with the same non-empty guarantee as the currency
	 * list.
	 */
	private String makeUnitConditions() {
		StringBuffer s = new StringBuffer();
		s.append(makeOnOff(new String[] {"unit"}));
		s.append(" and ");
		s.append("unit.code in (");
		for (Iterator<String> it = unitCodes.iterator(); it.hasNext();) {
			s.append("?");
			it.next();
			if (it.hasNext()) {
				s.append(",");
			}
		}
		s.append(")");
		return s.toString();
	}
	
	/**
	 * Finds the full codes for a short TD or Epi code. It filters NomenclatureClassifier by
	 * example with the short code and currentDate, then keeps codes of exactly 10 characters that
	 * start with it.
	 */
	private void findWareCodes10() {
		Instance curr = fac.getType("NomenclatureClassifier").newInstance();
		Util.set(curr, this.code, "code");
		Util.set(curr, this.currentDate, "onDate");
		Util.set(curr, this.currentDate, "offDate");
		PredictableType ct = (PredictableType)curr.getType();
		// The "OnOff" filter uses the example's dates to limit results to codes valid on
		// currentDate.
		Collection<Instance> colWares = ct.filterByExample("OnOff", curr).getInstances();
		for (Instance w : colWares) {
			String tempNom = (String)Util.get(w, "code");
			// Example: with short code "123456", "1234567890" is kept, and "123456" or
			// "1299999999" is not.
			if (tempNom.length() == 10 && tempNom.startsWith(this.code)) {
				this.nomCodes.add(tempNom);
			}
		}
	}
	
	/**
	 * Keeps one ad-valorem row (specificType 1) with the highest percentValue: the first one in
	 * order. Every other type-1 row is removed, together with its payment type at the same
	 * position. Example: percents 5, 10, 10 keep only the first 10. Rows of other types stay.
	 */
	private void removeWasteAdvalorem(Collection<Instance> colSub, Collection<Instance> colPT) {
		Float maxPer = 0f;
		for (Instance sub : colSub) {
			Short t = (Short)get(sub, "specificType");
			Float per = (Float)get(sub, "percentValue");
			if (t.shortValue() == 1 && per > maxPer) {
				maxPer = per;
			}
		}
		// Both iterators move together, so each removal keeps the row and type collections
		// aligned.
		Iterator<Instance> iter = colSub.iterator();
		Iterator<Instance> iterPT = colPT.iterator();
		boolean isFirstSkipped = false;
		while (iter.hasNext()) {
			Instance sub = iter.next();
			Instance pt = iterPT.next();
			Short t = (Short)get(sub, "specificType");
			Float per = (Float)get(sub, "percentValue");
			if (t.shortValue() == 1) {
				if (per < maxPer) {
					iter.remove();
					iterPT.remove();
				} else if (per.floatValue() == maxPer.floatValue()) {
					if (isFirstSkipped) {
						iter.remove();
						iterPT.remove();
					} else {
						isFirstSkipped = true;
					}
				}
			}
		}
	}
	
	/**
	 * Removes specific-rate rows (type 2) that repeat the factor, unit and description of an
	 * earlier type-2 row, along with their paired types. Null values are compared as 0 or "", so
	 * two rows with missing factors count as equal.
	 */
	private void removeWasteSpecific(Collection<Instance> colSub, Collection<Instance> colPT) {
		ArrayList<Instance> uniqueInstances = new ArrayList<Instance>();
		Iterator<Instance> iter = colSub.iterator();
		Iterator<Instance> iterPT = colPT.iterator();
		while (iter.hasNext()) {
			Instance sub = iter.next();
			Instance pt = iterPT.next();
			Short t = (Short)get(sub, "specificType");
			if (t.shortValue() != 2) {
				continue;
			}
			// Any other type is skipped, but the type iterator has already advanced, so the
			// pairing holds.
			Float factor = get(sub, "factor") == null ? 0 : ((Float)get(sub, "factor")).floatValue();
			String unit = get(sub, "unitCode") == null ? "" : (String)get(sub, "unitCode");
			String desc = get(sub, "longDesc") == null ? "" : (String)get(sub, "longDesc");
			boolean isUnique = true;
			for (Instance uniqueInst : uniqueInstances) {
				Float uniqueFactor = get(uniqueInst, "factor") == null ? 0 : ((Float)get(uniqueInst, "factor")).floatValue();
				String uniqueUnit = get(uniqueInst, "unitCode") == null ? "" : (String)get(uniqueInst, "unitCode");
				String uniqueDesc = get(uniqueInst, "longDesc") == null ? "" : (String)get(uniqueInst, "longDesc");
				if (factor.floatValue() == uniqueFactor.floatValue() && unit.equals(uniqueUnit) && desc.equals(uniqueDesc)) {
					isUnique = false;
					break;
				}
			}
			if (isUnique) {
				uniqueInstances.add(sub);
			} else {
				iter.remove();
				iterPT.remove();
			}
		}
	}

	/**
	 * Same as removeWasteSpecific for combined rows (type 3), with percentValue added to the
	 * comparison. The first type-3 row is always kept.
	 */
	private void removeWasteCombined(Collection<Instance> colSub, Collection<Instance> colPT) {
		ArrayList<Instance> uniqueInstances = new ArrayList<Instance>();
		Iterator<Instance> iter = colSub.iterator();
		Iterator<Instance> iterPT = colPT.iterator();
		while (iter.hasNext()) {
			Instance sub = iter.next();
			Instance pt = iterPT.next();
			Short t = (Short)get(sub, "specificType");
			if (t.shortValue() != 3) {
				continue;
			}
			// The first combined row starts the unique list without any comparison.
			if (uniqueInstances.size() < 1) {
				uniqueInstances.add(sub);
				continue;
			}
			Float per = get(sub, "percentValue") == null ? 0 : ((Float)get(sub, "percentValue")).floatValue();
			Float factor = get(sub, "factor") == null ? 0 : ((Float)get(sub, "factor")).floatValue();
			String unit = get(sub, "unitCode") == null ? "" : (String)get(sub, "unitCode");
			String desc = get(sub, "longDesc") == null ? "" : (String)get(sub, "longDesc");
			boolean isUnique = true;
			for (Instance uniqueInst : uniqueInstances) {
				Float uniquePer = get(uniqueInst, "percentValue") == null ? 0 : ((Float)get(uniqueInst, "percentValue")).floatValue();
				Float uniqueFactor = get(uniqueInst, "factor") == null ? 0 : ((Float)get(uniqueInst, "factor")).floatValue();
				String uniqueUnit = get(uniqueInst, "unitCode") == null ? "" : (String)get(uniqueInst, "unitCode");
				String uniqueDesc = get(uniqueInst, "longDesc") == null ? "" : (String)get(uniqueInst, "longDesc");
				if (per.floatValue() == uniquePer.floatValue() && factor.floatValue() == uniqueFactor.floatValue() && unit.equals(uniqueUnit) && desc.equals(uniqueDesc)) {
					isUnique = false;
					break;
				}
			}
			if (isUnique) {
				uniqueInstances.add(sub);
			} else {
				iter.remove();
				iterPT.remove();
			}
		}
	}

	/**
	 * For short-code wares, computes each candidate duty and keeps the one with the largest sum.
	 * Among specific rows (type 2), only the row with the largest factor per unit is computed. A
	 * user dutyId limits the candidates to that row.
	 */
	private void computeDutyTDWareWithShortCode(Collection<Instance> col) {
		HashMap<String, Float> unitFactor = new HashMap<String, Float>();
		HashMap<String, Instance> maxSubnomenclatures = new HashMap<String, Instance>();
		// Example: two type-2 rows in one unit with factors 0.3 and 0.5: only the 0.5 row is a
		// candidate. On equal factors, the first row stays. A null unit is its own key.
		for (Instance sub : col) {
			Short t = (Short)get(sub, "specificType");
			if (t.shortValue() != 2) {
				continue;
			}
			Float factor = (Float)get(sub, "factor");
			String unit = (String)Util.get(sub, "unitCode");
			if (unitFactor.containsKey(unit)) {
				if (factor > unitFactor.get(unit)) {
					unitFactor.put(unit, factor);
					maxSubnomenclatures.put(unit, sub);
				}
			} else {
				unitFactor.put(unit, factor);
				maxSubnomenclatures.put(unit, sub);
			}
		}
		Payment maxDuty = null;
		Double maxSum = 0d;
		// Every row with a supported type is built and computed, so the cost grows with the number
		// of rows.
		for (Instance sub : col) {
			// With a duty chosen, every other row is skipped, and the chosen one wins even when
			// its sum is lower.
			if (this.uo.getDutyId() != null && sub.id().compareTo(this.uo.getDutyId()) != 0) {
				continue;
			}
			Short t = (Short)get(sub, "specificType");
			Payment duty = null;
			Instance pt = findInstance(col, pay.getCollectionPaymentTypeDuty(), sub.id());
			Double paymentSum = 0d;
			switch (t) {
			case 1:
				duty = new Duty1(fac, pay, dec, ware, sub, pt, true, common);
				break;
			case 2:
				if (maxSubnomenclatures.containsValue(sub)) {
					duty = new Duty2(fac, pay, dec, ware, sub, pt, true, common);
				}
				break;
			case 3:
				duty = new Duty3(fac, pay, dec, ware, sub, pt, true, common);
				break;
			case 4:
				duty = new Duty4(fac, pay, dec, ware, sub, pt, true, common);
				break;
			case 6:
				duty = new Duty6(fac, pay, dec, ware, sub, pt, true, common);
				break;
			}
			if (duty != null) {
				duty.compute();
				// The first payment row holds the sum. For type 4, the second row is added to it,
				// so both parts count in the comparison.
				paymentSum = (Double)Util.get(duty.getPayments().get(0), "paymentSum");
				if (t.shortValue() == 4) {
					paymentSum += (Double)Util.get(duty.getPayments().get(1), "paymentSum");
				}
				// Only a strictly larger sum replaces the current best, so on a tie the earlier
				// row wins.
				if (maxDuty == null || paymentSum > maxSum) {
					maxDuty = duty;
					maxSum = paymentSum;
				}
			}
		}
		pay.setDuty(maxDuty);
		setConditions(maxDuty, condDuty[0], condDuty[1]);
	}

	/**
	 * Same idea for excise. Rows of every type are grouped by unit, keeping the largest non-null
	 * factor, and only Excise2 (type 2) candidates are computed and compared by their first row's
	 * sum.
	 */
	private void computeExciseTDWareWithShortCode(Collection<Instance> col) {
		HashMap<String, Float> unitFactor = new HashMap<String, Float>();
		HashMap<String, Instance> maxSubnomenclatures = new HashMap<String, Instance>();
		for (Instance sub : col) {
			Float factor = (Float)get(sub, "factor");
			String unit = (String)Util.get(sub, "unitCode");
			if (unitFactor.containsKey(unit)) {
				// A null factor stored first is replaced by the next row with a factor. A null
				// factor never replaces a stored one.
				if (factor != null && (unitFactor.get(unit) == null || factor > unitFactor.get(unit))) {
					unitFactor.put(unit, factor);
					maxSubnomenclatures.put(unit, sub);
				}
			} else {
				unitFactor.put(unit, factor);
				maxSubnomenclatures.put(unit, sub);
			}
		}

		Payment maxExcise = null;
		Double maxSum = 0d;
		// containsValue looks up instances, so only the row that holds the maximum for its unit is
		// computed.
		for (Instance sub : col) {
			if (maxSubnomenclatures.containsValue(sub)) {
				Short type = (Short)Util.get(sub, "specificType");
				switch (type) {
				case 2:
					Instance pt = findInstance(col, pay.getCollectionPaymentTypeExcise(), sub.id());
					Payment excise = new Excise2(fac, pay, dec, ware, sub, pt, (String)Util.get(pt, "paymentCode"), common);
					excise.compute();
					Double paymentSum = (Double)Util.get(excise.getPayments().get(0), "paymentSum");
					if (maxExcise == null || paymentSum > maxSum) {
						maxExcise = excise;
						maxSum = paymentSum;
					}
					break;
				}
			}
		}
		
		pay.setExcise(maxExcise);
		setConditions(maxExcise, condExcise[0], condExcise[1]);
	}
	
	/**
	 * Checks the direction again from the declaration, independent of the direction field. Export
	 * keeps its tax rows.
	 */
	private void clearTaxForImportTD() {
		if (DefineDirection.isImport(dec.getType(), dec)) {
			this.pay.setTax(null);
			this.pay.getCollectionTax().clear();
		}
	}
	
	/**
	 * The same order as compute(), minus the declaration-wide duties, surcharges and preceding
	 * documents. Duty and excise choose their largest candidate unless an excise id has already
	 * been chosen, in which case both follow the ordinary selection path.
	 */
	private void computeTDWareWithShortCode() {
		Collection<Instance> col = pay.getCollectionDuty();
		if (col.size() > 0) {
			// The branch is decided by the excise id, even though it selects the duty calculation.
			if (uo.getExciseId() != null) {
				computeDuty(findInstance(col, uo.getDutyId()), findInstance(col, pay.getCollectionPaymentTypeDuty(), uo.getDutyId()));
			} else {
				computeDutyTDWareWithShortCode(col);
			}
		}
		col = pay.getCollectionExcise();
		if (col.size() > 0) {
			if (uo.getExciseId() != null) {
				computeEcise(col);
			} else {
				computeExciseTDWareWithShortCode(col);
			}
		}
		col = pay.getCollectionSpecial();
		if (col.size() > 0) {
			computeSpecial(findInstance(col, uo.getSpecialId()), findInstance(col, pay.getCollectionPaymentTypeSpecial(), uo.getSpecialId()));
		}
		
		col = pay.getCollectionSpecial2();
		if (col.size() > 0) {
			computeSpecial2(findInstance(col, uo.getSpecial2Id()), findInstance(col, pay.getCollectionPaymentTypeSpecial2(), uo.getSpecial2Id()));
		}
		
		col = pay.getCollectionTax();
		computeTax(col, pay.getCollectionPaymentTypeTax());
		col = pay.getCollectionWarranty();
		if (col.size() > 0) {
			computeWarranty(findInstance(col, uo.getWarrantyId()), findInstance(col, pay.getCollectionPaymentTypeWarranty(), uo.getWarrantyId()));
		}
	}
	
	/**
	 * Returns true when the ware's country is allowed by the payment type. An unknown country
	 * always passes. The first non-empty field decides, in this order: incCountry, excCountry,
	 * incCountriesList, excCountriesList. With no restriction at all, the result is true.
	 */
	private boolean validateCountry(Instance pt) {
		String country = Util.get(ware, "country.alpha2") == null ? "" : (String)Util.get(ware, "country.alpha2");
		if (country.length() == 0) {
			return true;
		}
		String incCountry = Util.get(pt, "incCountry") == null ? "" : (String)Util.get(pt, "incCountry");
		String excCountry = Util.get(pt, "excCountry") == null ? "" : (String)Util.get(pt, "excCountry");
		String incCountriesList = Util.get(pt, "incCountriesList") == null ? "" : (String)Util.get(pt, "incCountriesList");
		String excCountriesList = Util.get(pt, "excCountriesList") == null ? "" : (String)Util.get(pt, "excCountriesList");
		if (incCountry.length() > 0) {
			if (country.equals(incCountry)) {
				return true;
			}
			return false;
		}
		if (excCountry.length() > 0) {
			if (country.equals(excCountry)) {
				return false;
			}
			return true;
		}
		// A list restriction is a CountryTariffClassifier lookup by condition code and country,
		// valid on currentDate. Exactly one match counts as membership, while zero or several do
		// not.
		if (incCountriesList.length() > 0) {
			Instance ex = fac.getType("CountryTariffClassifier").newInstance();
			Util.set(ex, incCountriesList, "conditionCode");
			Util.set(ex, country, "countryAlpha2");
			Util.set(ex, this.currentDate, "onDate");
			Util.set(ex, this.currentDate, "offDate");
			PredictableType ct = (PredictableType)ex.getType();
			ct.setPageSize(-1);
			Collection<Instance> col = ct.filterByExample("OnOffEquals", ex).getInstances();
			// Example: the country appears once under the list code, so the type is allowed. With
			// no matches, it is rejected.
			if (col.size() == 1) {
				return true;
			}
			return false;
		}
		if (excCountriesList.length() > 0) {
			Instance ex = fac.getType("CountryTariffClassifier").newInstance();
			Util.set(ex, excCountriesList, "conditionCode");
			Util.set(ex, country, "countryAlpha2");
			Util.set(ex, this.currentDate, "onDate");
			Util.set(ex, this.currentDate, "offDate");
			PredictableType ct = (PredictableType)ex.getType();
			ct.setPageSize(-1);
			Collection<Instance> col = ct.filterByExample("OnOffEquals", ex).getInstances();
			if (col.size() == 1) {
				return false;
			}
			return true;
		}
		return true;
	}
	
	/**
	 * True when the country equals incCountry, or appears exactly once in the include list on
	 * currentDate. Both an empty country and an empty incCountry also give true, but the callers
	 * only pass a known country.
	 */
	private boolean isCountryInc(Instance pt, String country) {
		String incCountry = Util.get(pt, "incCountry") == null ? "" : (String)Util.get(pt, "incCountry");
		String incCountriesList = Util.get(pt, "incCountriesList") == null ? "" : (String)Util.get(pt, "incCountriesList");
		// A direct match skips the classifier lookup.
		if (country.equals(incCountry)) {
			return true;
		}
		if (incCountriesList.length() > 0) {
			Instance ex = fac.getType("CountryTariffClassifier").newInstance();
			Util.set(ex, incCountriesList, "conditionCode");
			Util.set(ex, country, "countryAlpha2");
			Util.set(ex, this.currentDate, "onDate");
			Util.set(ex, this.currentDate, "offDate");
			PredictableType ct = (PredictableType)ex.getType();
			ct.setPageSize(-1);
			Collection<Instance> col = ct.filterByExample("OnOffEquals", ex).getInstances();
			if (col.size() == 1) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True when a non-empty country equals excCountry, or appears exactly once in the exclude list
	 * on currentDate.
	 */
	private boolean isCountryExc(Instance pt, String country) {
		String excCountry = Util.get(pt, "excCountry") == null ? "" : (String)Util.get(pt, "excCountry");
		String excCountriesList = Util.get(pt, "excCountriesList") == null ? "" : (String)Util.get(pt, "excCountriesList");
		// The non-empty check keeps an unknown country from matching a type whose excCountry is
		// empty.
		if (country.length() > 0 && country.equals(excCountry)) {
			return true;
		}
		if (excCountriesList.length() > 0) {
			Instance ex = fac.getType("CountryTariffClassifier").newInstance();
			Util.set(ex, excCountriesList, "conditionCode");
			Util.set(ex, country, "countryAlpha2");
			Util.set(ex, this.currentDate, "onDate");
			Util.set(ex, this.currentDate, "offDate");
			PredictableType ct = (PredictableType)ex.getType();
			ct.setPageSize(-1);
			Collection<Instance> col = ct.filterByExample("OnOffEquals", ex).getInstances();
			if (col.size() == 1) {
				return true;
			}
		}
		return false;
	}
	
}
