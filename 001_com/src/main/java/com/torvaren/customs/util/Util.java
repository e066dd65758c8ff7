package com.torvaren.customs.util;

import com.torvaren.customs.control.utils.DatesProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.user.UserPrivilege;
import com.torvaren.ujs.engine.Constants;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.Value;
import org.configurator.attribute.ValueAttribute;
import org.configurator.type.PredictableType;

/**
 * Shared helpers over the object model. A path such as "declarant.name" is walked one attribute
 * at a time: every step but the last must hold an instance (a component or a reference), and an
 * empty step or "this" stays on the current instance. Reading through a missing (null) instance
 * gives null; an attribute that the type does not have throws IllegalArgumentException.
 */
public class Util {

	/**
	 * Session attribute with the settings of the logged-in client (see SetSettings).
	 */
	private static final String SETTINGS = "_settings_value_";

	/**
	 * Setting that holds the client's tax number (UNP).
	 */
	private static final String UNP = "UUID";

	private static final String DATE_FORMAT = "dd.MM.yyyy";

	public Util() {
	}

	// ---------------------------------------------------------------- paths

	/**
	 * The value at the path, or null when the instance or a step on the way is null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T get(Instance in, String path) {
		String[] steps = path.split("\\.");
		Instance owner = owner(in, steps);
		if (owner == null) {
			return null;
		}
		return (T) attribute(owner, steps[steps.length - 1]).getValue(owner).get();
	}

	@SuppressWarnings("unchecked")
	public static void set(Instance in, Object value, String path) {
		String[] steps = path.split("\\.");
		Instance owner = owner(in, steps);
		((Value<Object>) attribute(owner, steps[steps.length - 1]).getValue(owner)).set(value);
	}

	public static Collection<Instance> getCollection(Instance in, String path) {
		return get(in, path);
	}

	/**
	 * 0 for a missing collection.
	 */
	public static int getCollectionSize(Instance in, String path) {
		Collection<Instance> col = getCollection(in, path);
		return col == null ? 0 : col.size();
	}

	public static boolean isCollectionEmpty(Instance in, String path) {
		return getCollectionSize(in, path) == 0;
	}

	public static boolean isEmptyOrNull(Instance in, String path) {
		return IsEmptyProcedures.isEmptyOrNull(in, path);
	}

	public static boolean isEquals(Instance in, String path, String value) {
		return EqualsProcedures.isEquals(in, path, value);
	}

	public static boolean isExistsAtLeastOneValue(Instance in, String path, String[] values) {
		return EqualsProcedures.isExistsAtLeastOneValue(in, path, values);
	}

	public static boolean isAnyNull(Instance in, String... paths) {
		for (String path : paths) {
			if (get(in, path) == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A number as BigDecimal by its decimal text; a missing value gives zero.
	 */
	public static BigDecimal getBigDecimal(Instance in, String path) {
		Object value = get(in, path);
		return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
	}

	public static BigDecimal getBigDecimal(Instance in, String path, int scale) {
		return getBigDecimal(in, path).setScale(scale, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Cuts the text to the length of the attribute at the path (0 means unlimited).
	 */
	public static String truncate(Instance in, String value, String path) {
		if (value == null) {
			return null;
		}
		Attribute attr = in.getType().getAttribute(path);
		int length = attr instanceof ValueAttribute ? ((ValueAttribute) attr).getLength() : 0;
		return length > 0 && value.length() > length ? value.substring(0, length) : value;
	}

	/**
	 * Sets the text of the value, cut to length characters.
	 */
	public static void setStringFromVDT(Instance in, Object value, String path, int length) {
		String text = value == null ? null : value.toString();
		if (text != null && text.length() > length) {
			text = text.substring(0, length);
		}
		set(in, text, path);
	}

	/**
	 * Looks up the classifier row behind the component attr (its basis type) by the value at
	 * attr.key on the date, and copies the given fields of that row into the component.
	 */
	public static void setInstanceAttrAddCode(Instance in, Date date, String attr, String key,
			Object fields) {
		Instance row = findByKey(in, date, attr, key);
		if (row == null) {
			return;
		}
		String[] names = fields instanceof String[] ? (String[]) fields : new String[] { (String) fields };
		for (String name : names) {
			set(in, get(row, name), attr + "." + name);
		}
	}

	/**
	 * As above, but copies one field of the row to the path target.
	 */
	public static void setInstanceAttrAddCode(Instance in, Date date, String attr, String key,
			String field, String target) {
		Instance row = findByKey(in, date, attr, key);
		if (row != null) {
			set(in, get(row, field), target);
		}
	}

	private static Instance findByKey(Instance in, Date date, String attr, String key) {
		Object value = get(in, attr + "." + key);
		Type type = getAttributeType(in.getType(), attr);
		if (value == null || !(type instanceof PredictableType)) {
			return null;
		}
		Instance ex = type.newInstance();
		set(ex, value, key);
		set(ex, date, "onDate");
		set(ex, date, "offDate");
		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
		return col.isEmpty() ? null : col.iterator().next();
	}

	/**
	 * Sets the value to the attribute whose name matches ignoring case.
	 */
	@SuppressWarnings("unchecked")
	public static void setIgnoreCase(Instance in, Object value, String name) {
		((Value<Object>) attributeIgnoreCase(in.getType(), name).getValue(in)).set(value);
	}

	/**
	 * The java.sql.Types code of the attribute whose name matches ignoring case: -2 for the id, -1
	 * when there is no such attribute.
	 */
	public static int getSQLTypeIgnoreCase(Instance in, String name) {
		if ("id".equalsIgnoreCase(name)) {
			return -2;
		}
		Attribute attr = attributeIgnoreCase(in.getType(), name);
		if (attr == null) {
			return -1;
		}
		Class<?> c = attr.getValueClass();
		if (c == String.class) {
			return Types.VARCHAR;
		} else if (c == Long.class) {
			return Types.BIGINT;
		} else if (c == Character.class) {
			return Types.CHAR;
		} else if (Date.class.isAssignableFrom(c)) {
			return Types.DATE;
		} else if (c == Float.class) {
			return Types.FLOAT;
		} else if (c == Integer.class) {
			return Types.INTEGER;
		} else if (c == Short.class) {
			return Types.SMALLINT;
		} else if (c == Double.class) {
			return Types.DOUBLE;
		} else if (c == Boolean.class) {
			return Types.BOOLEAN;
		}
		return -1;
	}

	private static Attribute attributeIgnoreCase(Type type, String name) {
		for (Attribute attr : type.getAttributes()) {
			if (attr.getName().equalsIgnoreCase(name)) {
				return attr;
			}
		}
		return null;
	}

	private static Instance owner(Instance in, String[] steps) {
		Instance owner = in;
		for (int i = 0; i < steps.length - 1 && owner != null; i++) {
			if (steps[i].length() > 0 && !"this".equals(steps[i])) {
				owner = (Instance) attribute(owner, steps[i]).getValue(owner).get();
			}
		}
		return owner;
	}

	private static Attribute attribute(Instance in, String name) {
		Attribute attr = in.getType().getAttribute(name);
		if (attr == null) {
			throw new IllegalArgumentException("Attribute '" + name + "' is not found in type " + in.getName());
		}
		return attr;
	}

	// ---------------------------------------------------------------- types

	/**
	 * Whether the instance's type is the named type or extends it. False for no instance.
	 */
	public static boolean instanceOf(Instance in, String typeName) {
		return in != null && instanceOfImpl(in.getType(), typeName);
	}

	public static boolean instanceOfImpl(Type type, String typeName) {
		for (Type t = type; t != null; t = t.getSuperType()) {
			if (typeName.equals(t.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the type has an available attribute at the path, every step included.
	 */
	public static boolean isAvailable(Type type, String path) {
		Attribute attr = type.getAttribute(path);
		if (attr == null) {
			return false;
		}
		int dot = path.indexOf('.');
		if (dot < 0) {
			return type.isAvailable(attr);
		}
		Attribute first = type.getAttribute(path.substring(0, dot));
		if (first == null || !type.isAvailable(first)) {
			return false;
		}
		// Inside a component the attribute belongs to this type; a reference leads to its type.
		return first.isComponent() ? type.isAvailable(attr)
				: isAvailable(first.getValueType(), path.substring(dot + 1));
	}

	/**
	 * Type of the instances held by the attribute at the path.
	 */
	public static Type getAttributeType(Type type, String path) {
		return type.getAttribute(path).getValueType();
	}

	public static Object getValueType(Attribute attr) {
		return attr.getValueType();
	}

	/**
	 * The first value of the type's meta attribute, or null.
	 */
	public static Object getFirstValueOfMeta(Type type, String key) {
		String[] values = type.getAnnotation(key);
		return values == null || values.length == 0 ? null : values[0];
	}

	/**
	 * The first value of the meta attribute of the type's attribute, or null.
	 */
	public static String getFirstValueOfMeta(Type type, String attrName, String key) {
		String[] values = getAllValuesOfMeta(type, attrName, key);
		return values == null || values.length == 0 ? null : values[0];
	}

	public static String[] getAllValuesOfMeta(Type type, String attrName, String key) {
		Attribute attr = type.getAttribute(attrName);
		return attr == null ? null : attr.getAnnotation(key);
	}

	/**
	 * The label of the attribute for messages: its "description" meta, else its name.
	 */
	public static String getSimpleDescription(Attribute attr) {
		String[] desc = attr.getAnnotation("description");
		return desc == null || desc.length == 0 ? attr.getName() : desc[0];
	}

	public static String getSimpleDescription(Instance in, String path) {
		Attribute attr = in.getType().getAttribute(path);
		return attr == null ? path : getSimpleDescription(attr);
	}

	/**
	 * A DT whose declaration kind is "ВДТ".
	 */
	public static boolean isVdt(Instance dec) {
		return isEquals(dec, "DeclarationKind.code", "ВДТ");
	}

	// ---------------------------------------------------------------- copying

	public static Instance copy(Instance from, Instance to) {
		return copy(from, to, true);
	}

	/**
	 * Copies the values of from into to by attribute name, so the two types may differ (a
	 * component into its classifier and back), and returns to. Components are copied into the
	 * target's own component and references are shared. Null values are copied only when withNulls
	 * is set, so otherwise the target keeps its own (default) values there. Collections are never
	 * copied: they belong to their owner.
	 */
	public static Instance copy(Instance from, Instance to, boolean withNulls) {
		return copy(from, to, withNulls, true);
	}

	/**
	 * As copy, without the references.
	 */
	public static void copyWithoutRef(Instance from, Instance to) {
		copy(from, to, true, false);
	}

	@SuppressWarnings("unchecked")
	private static Instance copy(Instance from, Instance to, boolean withNulls, boolean withReferences) {
		for (Attribute attr : to.getType().getAttributes()) {
			Attribute source = from.getType().getAttribute(attr.getName());
			if (source == null || attr.isMultiple() || source.isMultiple()
					|| attr.isComponent() != source.isComponent()
					|| attr.isInstance() && !attr.isComponent() && !withReferences) {
				continue;
			}
			Object value = source.getValue(from).get();
			if (value == null && !withNulls) {
				continue;
			}
			if (attr.isComponent()) {
				if (value != null) {
					copy((Instance) value, (Instance) attr.getValue(to).get(), withNulls, withReferences);
				}
			} else {
				((Value<Object>) attr.getValue(to)).set(value);
			}
		}
		return to;
	}

	/**
	 * Position of the instance in the collection, -1 when absent.
	 */
	public static int indexOf(Collection<Instance> col, Instance in) {
		int i = 0;
		for (Instance each : col) {
			if (each.equals(in)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	/**
	 * The first instance whose value at the path equals the value.
	 */
	public static Instance findInstanceByValue(Collection<Instance> col, String path, Object value) {
		for (Instance in : col) {
			Object each = get(in, path);
			if (value == null ? each == null : value.equals(each)) {
				return in;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- classifiers

	/**
	 * The row of the classifier with this code that is valid between the dates ("OnOff" filter),
	 * or null.
	 */
	public static Instance getInstance(TypeFactory fac, String typeName, String code, Date onDate,
			Date offDate) {
		PredictableType type = (PredictableType) fac.getType(typeName);
		Instance ex = type.newInstance();
		set(ex, code, "code");
		set(ex, onDate, "onDate");
		set(ex, offDate, "offDate");
		Collection<Instance> col = type.filterByExample("OnOff", ex).getInstances();
		return col.isEmpty() ? null : col.iterator().next();
	}

	public static Instance getPrivilegeInstance(TypeFactory fac, String typeName, String code,
			Date onDate, Date offDate) {
		return getInstance(fac, typeName, code, onDate, offDate);
	}

	/**
	 * Rows of the example's type valid on the date whose attribute key (a foreign key) holds the
	 * code, through the type's "OnOff" filter.
	 */
	public static Collection<Instance> findByCodeOnOffFK(Instance example, Date date, String key,
			String code) {
		return findByCodeOnOffFK(example, date, key, code, "");
	}

	/**
	 * As above through the filter "OnOff" + suffix (e.g. "OnOffCondition").
	 */
	public static Collection<Instance> findByCodeOnOffFK(Instance example, Date date, String key,
			String code, String suffix) {
		set(example, code, key);
		set(example, date, "onDate");
		set(example, date, "offDate");
		return ((PredictableType) example.getType()).filterByExample("OnOff" + suffix, example)
				.getInstances();
	}

	/**
	 * Finds the rate for the currency that is valid on the date, using the "OnOff" filter. The
	 * rate comes back rounded half-up to 4 places, or null unless exactly one classifier row
	 * matches.
	 */
	public static BigDecimal getCurrencyValueByDate(Context ctx, String currencyCode, Date date) {
		Instance rate = currencyRateByDate(ctx, currencyCode, date);
		return rate == null ? null
				: BigDecimal.valueOf(((Double) get(rate, "currency")).doubleValue()).setScale(4, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * The number of currency units the rate on the date is quoted for, or null.
	 */
	public static Integer getCurrencyScaleByDate(Context ctx, String code, Date date) {
		Instance rate = currencyRateByDate(ctx, code, date);
		return rate == null ? null : (Integer) get(rate, "scale");
	}

	/**
	 * The row of CurrencyExchangeClassifier for the currency valid on the date, when exactly one
	 * is; otherwise null.
	 */
	private static Instance currencyRateByDate(Context ctx, String code, Date date) {
		Collection<Instance> col = findByCodeOnOffFK(
				ctx.getTypeFactory().getType("CurrencyExchangeClassifier").newInstance(), date, "code", code);
		return col.size() == 1 ? col.iterator().next() : null;
	}

	// ---------------------------------------------------------------- dates

	/**
	 * Today at midnight.
	 */
	public static Date getCurrentDate() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	public static Date getCurrentDateTime() {
		return new Date();
	}

	/**
	 * The date written as dd.MM.yyyy, or null.
	 */
	public static Date getDate(String text) {
		if (text == null || text.length() == 0) {
			return null;
		}
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	public static Date addDays(Date date, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DATE, days);
		return cal.getTime();
	}

	public static Integer getDaysCountBetweenTwoDates(Date dateTo, Date dateFrom) {
		return Integer.valueOf((int) DatesProcedures.getDaysCountBetweenTwoDates(dateTo, dateFrom));
	}

	/**
	 * The working date: the declaration date of the document being worked on (session attribute
	 * "global_instance"), else today.
	 */
	public static Date getGlobalDate(HttpServletRequest request) {
		Instance in = (Instance) request.getSession().getAttribute("global_instance");
		if (in != null && isAvailable(in.getType(), "declarationDate")) {
			Date date = get(in, "declarationDate");
			if (date != null) {
				return date;
			}
		}
		return getCurrentDate();
	}

	// ---------------------------------------------------------------- files

	public static void copyFile(String from, String to) throws IOException {
		File target = new File(to);
		if (target.getParentFile() != null) {
			target.getParentFile().mkdirs();
		}
		Files.copy(new File(from).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Copies the folder's content into the folder to, subfolders included.
	 */
	public static void copyFolder(String from, String to) throws IOException {
		new File(to).mkdirs();
		File[] files = new File(from).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String target = to + File.separator + file.getName();
			if (file.isDirectory()) {
				copyFolder(file.getPath(), target);
			} else {
				copyFile(file.getPath(), target);
			}
		}
	}

	/**
	 * Deletes the file or the folder with its content. False when something stays.
	 */
	public static boolean delete(String path) {
		File file = new File(path);
		if (file.isDirectory()) {
			clearDir(path);
		}
		return file.delete();
	}

	/**
	 * Deletes the content of the folder and keeps the folder.
	 */
	public static void clearDir(String path) {
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (File file : files) {
				delete(file.getPath());
			}
		}
	}

	// ---------------------------------------------------------------- http

	/**
	 * The body of the answer (the error stream when error is set) as UTF-8 text, or null when
	 * there is none.
	 */
	public static String getResponseBody(HttpURLConnection connection, boolean error)
			throws IOException {
		InputStream in = error ? connection.getErrorStream() : connection.getInputStream();
		if (in == null) {
			return null;
		}
		try {
			return new String(in.readAllBytes(), "UTF-8");
		} finally {
			in.close();
		}
	}

	// ---------------------------------------------------------------- client (UNP)

	/**
	 * Whether the client's tax number (UNP) is an entry of the list, written "-A-B-" as the
	 * lists in Constants. False when no client is logged in.
	 */
	public static boolean isServiceAvailableByUNP(HttpServletRequest request, String clients) {
		String unp = getUNP(request);
		return unp != null && clients.contains("-" + unp + "-");
	}

	public static boolean isAvailableOlyForBTS(HttpServletRequest request) {
		return isServiceAvailableByUNP(request, Constants.ONLY_FOR_BTS);
	}

	/**
	 * As isAvailableOlyForBTS(request) outside a request: the UNP is read from the stored
	 * settings (SettingsValue "UUID").
	 */
	public static boolean isAvailableOlyForBTS() {
		String unp = getStoredSetting(UNP);
		return unp != null && Constants.ONLY_FOR_BTS.contains("-" + unp + "-");
	}

	/**
	 * The value of the first stored setting (SettingsValue) of that name, of any user, through the
	 * current thread's session; null when there is none.
	 */
	public static String getStoredSetting(String name) {
		PredictableType type = (PredictableType) TypeFactory.newInstance().getType("SettingsValue");
		Instance ex = type.newInstance();
		set(ex, name, "name");
		Iterator<Instance> it = type.filterByExample("UserName", ex).getInstances().iterator();
		return it.hasNext() ? (String) get(it.next(), "value") : null;
	}

	public static boolean isPrViewAllRequestsAvailable(HttpServletRequest request) {
		return isServiceAvailableByUNP(request, Constants.PR_VIEW_ALL_REQUESTS_CLIENTS);
	}

	/**
	 * Whether the caller may act on a request of that owner: on his own, and on any when the journal
	 * shows him the requests of every user.
	 */
	public static boolean isRequestVisible(Context ctx, HttpServletRequest request, Object ownerId) {
		Instance user = ((Form) ctx.getSession().getAttribute("_user")).getInstance();
		return get(user, "id").equals(ownerId) || ("1".equals(Settings.getInstance(ctx).getValue(
				UserPrivilege.PR_VIEW_ALL_REQUESTS.name())) && isPrViewAllRequestsAvailable(request));
	}

	public static boolean isRequestsUpdateJobAvailable(HttpServletRequest request) {
		return isServiceAvailableByUNP(request, Constants.REQUESTS_UPDATE_JOB_CLIENTS);
	}

	public static boolean isEpiSearchAvailable(HttpServletRequest request) {
		return isServiceAvailableByUNP(request, Constants.EPI_SEARCH_CLIENTS);
	}

	/**
	 * Whether the client's contract has expired: its UNP is in EXPIRED_CONTRACT_CLIENTS.
	 */
	public static boolean isExpiredContract(HttpServletRequest request) {
		return isServiceAvailableByUNP(request, Constants.EXPIRED_CONTRACT_CLIENTS);
	}

	/**
	 * Whether the code is the UNP of the logged-in client.
	 */
	public static boolean equalsUUIDvsString(HttpServletRequest request, String code) {
		String unp = getUNP(request);
		return unp != null && unp.equals(code);
	}

	/**
	 * Whether the text has the structure of a UNP: nine digits, or two letters and seven digits.
	 */
	public static boolean checkUUID(String code) {
		return code != null && code.matches("[0-9]{9}|[A-ZА-Я]{2}[0-9]{7}");
	}

	@SuppressWarnings("unchecked")
	private static String getUNP(HttpServletRequest request) {
		HttpSession session = request == null ? null : request.getSession(false);
		Map<String, String> settings = session == null ? null
				: (Map<String, String>) session.getAttribute(SETTINGS);
		return settings == null ? null : settings.get(UNP);
	}
}
