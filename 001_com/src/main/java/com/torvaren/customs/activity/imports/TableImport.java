/*
 * Reads rows from a database table over a JDBC connection and turns each row into an instance of a
 * configured type. Each row also gets a wrapper that holds the instance and the row's column
 * values. A subclass's execute supplies the table name, types and field mappings and then calls
 * select. The caller must set the connection, and the context if findType is used. The
 * selectCollection variants run a child import on the same connection and path and add its
 * instances to a collection attribute of a parent, storing them if asked. The storeSubject helpers
 * copy a subject component of a declaration into a classifier entry and store it when no matching
 * dated entry is found.
 */
package com.torvaren.customs.activity.imports;

import com.torvaren.customs.util.AbstractNumber;
import com.torvaren.customs.util.UUIDKey;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.attribute.ComponentAttribute;
import org.configurator.attribute.ValueAttribute;
import org.configurator.type.PredictableType;

/**
 * Each import object holds one table's mapping and the wrappers it filled, which is why
 * selectCollection is handed a separate import for each child table.
 */
public abstract class TableImport extends AbstractNumber {
	
	private static Logger log = Logger.getLogger(TableImport.class);
	
	private String name = null, path = null;

	private String condition = null, order = null;
	
	private Type[] types = null;
	
	/**
	 * Keys are upper-case column names, put there by addFieldImport and matched in select against
	 * the upper-cased names from the result metadata. Maps passed to setFields keep their keys as
	 * given.
	 */
	private Map<String, FieldImport> fields = new HashMap<String, FieldImport>();
	
	/**
	 * Holds one wrapper per result row, in row order. It may be filled before select so that the
	 * first rows reuse the instances given.
	 */
	private List<InstanceWrapper> wrappers = new ArrayList<InstanceWrapper>();
	
	private Context context = null;
	
	private Connection connection = null;
	
	public abstract void execute(Context context, String name, String path) 
		throws ImportException;

	/**
	 * Метод select является осоновным при импортировании данных.
	 */
	protected void select() throws ImportException {
		Statement st = null;
		ResultSet set = null;
		// Column names are upper-cased so that lookups in fields match the keys stored by
		// addFieldImport.
		List<String> names = new ArrayList<String>();
		try {
			st = connection.createStatement(); 
			// The order text is appended as it stands, so it must carry its own order by keyword.
			// For example, name T, condition A=1 and order "order by B" give: select * from T
			// where A=1 order by B.
			String query = "select * from " + name;
			if(condition != null && condition.length() > 0) {
				query += " where " + condition;
			}
			if(order != null && order.length() > 0) {
				query += " " + order;
			}
			log.info(query);
			set = st.executeQuery(query);
			ResultSetMetaData meta = set.getMetaData();
			int count = meta.getColumnCount();
			for(int i = 0; i < count; i++) {
				names.add(meta.getColumnName(i + 1).toUpperCase());
			}
			for(int i = 0; set.next(); i++) {
				// A wrapper given before, such as the open form, takes its row; only the further
				// rows get new instances.
				InstanceWrapper wr = i < wrappers.size() ? wrappers.get(i) : new InstanceWrapper();
				Instance in = wr.getInstance();
				if(in == null) {
					// With a single type, every row gets that type. Otherwise the row index picks
					// the type, so types needs an entry for each row that comes without an
					// instance.
					if(types.length == 1) {
						in = types[0].newInstance();
					} else {
						in = types[i].newInstance();
					}
					wr.setInstance(in);
					// Only new wrappers are appended, and given wrappers keep their places.
					if(i >= wrappers.size()) {
						wrappers.add(wr);
					}
				}
				for(String name : names) {
					FieldImport fi = fields.get(name);
					if(fi != null) {
						log.debug(fi.getName());
						Object obj = null;
						// The mapped column is read by the FieldImport's name, converted by
						// fi.get, and the result is kept on fi as its current value.
						obj = set.getObject(fi.getName());
						obj = fi.get(obj);
						fi.setValue(obj);
						// An attribute that already holds a value is left alone, so instances
						// given beforehand keep their data.
						if(Util.get(in, fi.getNeoName()) == null) {
							Attribute a = in.getType().getAttribute(fi.getNeoName());
							if(a != null && a.getValueClass().getName().equals("java.lang.String")) {
								ValueAttribute va = (ValueAttribute) a;
								String tmp = obj == null ? "" : obj.toString();
								// A string longer than the attribute's length is cut to that
								// length unless isCould is set. For example, a length of 5 with
								// the value ABCDEFG stores ABCDE.
								if(va.getLength() < tmp.length() && !fi.isCould()) {
									log.warn("The value length of " + fi.getNeoName() 
											+ " is more than origianl : " 
											+ va.getLength());
									obj = tmp.substring(0, va.getLength());
								}
							}
							Util.set(in, obj, fi.getNeoName());
						}
						// The wrapper records the converted, possibly shortened value under the
						// column name as a main field, in a fresh FieldImport.
						fi = new FieldImport(name, null, null);
						fi.setValue(obj);
						wr.addMainField(name, fi);
					} else {
						// Unmapped columns keep their raw JDBC value among the wrapper's other
						// fields.
						fi = new FieldImport(name, null, null);
						Object o = set.getObject(name);
						fi.setValue(o);
						wr.addField(name, fi);
					}
				}
			}
		} catch(Exception e) {
			// Any failure, whether from SQL or from conversion, is logged and rethrown as
			// ImportException. Wrappers added before the failure stay in the list.
			log.error("Невозможно импортировать декларацию.", e);
			throw new ImportException("Невозможно импортировать декларацию.", e);
		} finally {
			// Errors during close are only printed, so they do not replace the result or the first
			// exception.
			try {
				if(set != null) {
					set.close();
				}
				if(st != null) {
					st.close();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setUniqueKey(Instance dec) throws ImportException {
		try {
			Object obj = new UUIDKey().generateKey();
			Util.set(dec, obj, "uniqueKey");
		} catch(Exception e) {
			throw new ImportException("Невозможно импортировать декларацию.", e);
		}
	}
	
	public void setRegNumber(Instance dec, String name) {
		// The last six characters of the number are replaced by zeroes applied to the absolute
		// instance id. For example, a value of ABC123456 keeps ABC and then adds that text. A null
		// value, or one of six characters or fewer, is written back unchanged.
		String last = zeroes(Math.abs(dec.id()) + "");
		String reg = (String) Util.get(dec, name);
		if(reg != null && reg.length() > 6) {
			reg = reg.substring(0, reg.length() -6) 
				+ last;
		}
		Util.set(dec, reg, name);
	}
	
	public Collection<Instance> getInstances() {
		// Builds a new list in wrapper order.
		List<Instance> list = new ArrayList<Instance>();
		for(InstanceWrapper wr : getWrappers()) {
			list.add(wr.getInstance());
		}
		return list;
	}
	
	public Type findType(String code) {
		// Matches on the first value of each type's "type" annotation. The first match in factory
		// order is returned, or null when none matches.
		TypeFactory fac = context.getTypeFactory();
		Type[] type = fac.getTypes();
		for(Type t : type) {
			String[] an = t.getAnnotation("type");
			if(an != null && an.length != 0 && an[0].equals(code)) {
				return t;
			}
		}
		return null;
	}
	
	public List<Type> findAllTypes(String code) {
		// Uses the same match as findType but collects every matching type in factory order. The
		// list is empty when none matches.
		List<Type> types = new LinkedList<Type>();
		TypeFactory fac = context.getTypeFactory();
		Type[] type = fac.getTypes();
		for(Type t : type) {
			String[] an = t.getAnnotation("type");
			if(an != null && an.length != 0 && an[0].equals(code)) {
				types.add(t);
			}
		}
		return types;
	}

	public void storeSubject(Instance dec, String compName) {
		// Chooses the path by the name of the component's basis type. Any other basis type leads
		// to no action.
		ComponentAttribute attr = (ComponentAttribute) dec.getType().getAttribute(compName);
		Type baseType = attr.getBasisType();
		Date globalDate = (Date)Util.get(dec, "declarationDate");
		if (baseType.getName().equals("ForeignSubjectClassifier")) {
			storeForeignSubject(dec, compName, globalDate);
		} else {
			if (baseType.getName().equals("BelarusSubjectClassifier")) {
				storeBelarusSubject(dec, compName, globalDate);				
			}
		}		
	}
	
	private void storeForeignSubject(Instance dec, String compName, Date globalDate) {
		ComponentAttribute attr = (ComponentAttribute) dec.getType().getAttribute(compName);
		Type baseType = attr.getBasisType();
		Instance newIn = baseType.newInstance();
		// The component's value is copied into a new instance of the basis type, and that copy is
		// what may be stored.
		newIn = Util.copy((Instance)Util.get(dec, compName), attr.getBasisType().newInstance());
		// An entry lacking a name or an address is skipped with only a log message.
		if (Util.isAnyNull(newIn, new String[] {"name", "address"})) {
			log.info("It's not possible to import ForeignSubject Classifier 'cause one of name or address is null.");
			return;
		}
		// The declaration date is set as both onDate and offDate of the example given to the
		// OnOffInsert filter.
		Util.set(newIn, globalDate, "onDate");
		Util.set(newIn, globalDate, "offDate");
		PredictableType ct = (PredictableType)newIn.getType();
		ct.setPageSize(10);
		Collection<Instance> col = ct.filterByExample("OnOffInsert", newIn
				).getInstances();
		// The entry is stored only when the filter returns nothing. Before storing, offDate is
		// cleared and isSystem is set to false.
		if (col.size() == 0) {
			Util.set(newIn, null, "offDate");
			Util.set(newIn, Boolean.FALSE, "isSystem");
			newIn.store();
		}
	}
	
	private void storeBelarusSubject(Instance dec, String compName, Date globalDate) {
		ComponentAttribute attr = (ComponentAttribute)dec.getType().getAttribute(compName);
		Type baseType = attr.getBasisType();
		Instance newIn = baseType.newInstance();		
		String code = (String)Util.get(dec, compName + ".code");
		// A Belarus subject is stored only if its code passes Util.checkUUID. Otherwise a warning
		// is logged.
		if (Util.checkUUID(code)) {
			newIn = Util.copy((Instance)Util.get(dec, compName), newIn);
			// Here code, name and address must all be present.
			if (Util.isAnyNull(newIn, new String[] {"code", "name", "address"})) {
				log.info("It's not possible to import BelarusSubject Classifier 'cause one of code, name or address is null.");
				return;
			}
			Util.set(newIn, globalDate, "onDate");
			Util.set(newIn, globalDate, "offDate");
			PredictableType ct = (PredictableType)newIn.getType();
			ct.setPageSize(10);
			Collection<Instance> col = ct.filterByExample("OnOffInsert", newIn
					).getInstances();
			if (col.size() == 0) {
				Util.set(newIn, null, "offDate");
				Util.set(newIn, Boolean.FALSE, "isSystem");
				newIn.store();
			}
		} else {
			log.warn("The subject could not be stored. It contains invalid UUID.");
		}
	}
	
	public String getDriverName() {
		return "{Microsoft dBase Driver (*.dbf)}";
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public Map<String, FieldImport> getFields() {
		return fields;
	}

	public void setFields(Map<String, FieldImport> fields) {
		this.fields = fields;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}
	
	public void setPath(String path) {
		this.path = path;
	}

	public Type[] getTypes() {
		return types;
	}

	public void setTypes(Type[] types) {
		this.types = types;
	}

	public List<InstanceWrapper> getWrappers() {
		return wrappers;
	}

	public void setWrappers(List<InstanceWrapper> wrappers) {
		this.wrappers = wrappers;
	}

	/**
	 * Upper-cases the key so that select finds the mapping by column name.
	 */
	public void addFieldImport(String name, FieldImport fi) {
		fields.put(name.toUpperCase(), fi);
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}
	
	protected TableImport selectCollection(TableImport ti, Instance parent, 
			String setName, String name, boolean store) throws ImportException {
		Attribute<Collection<Instance>> attr = parent.getType().getAttribute(setName);
		// The child import runs only when the parent's type has the attribute and reports it as
		// available. Otherwise ti comes back unchanged and nothing is added.
		if(attr != null && parent.getType().isAvailable(attr)) {
			ti.setConnection(getConnection());
			ti.setTypes(new Type[] { attr.getValueType() });
			// The child table is read through this import's path, and each resulting instance is
			// added to the parent's collection in row order, then stored if store is true.
			ti.execute(getContext(), name, getPath());
			for(InstanceWrapper wr : ti.getWrappers()) {
				Instance in = wr.getInstance();
				Collection<Instance> col = (Collection) Util.get(parent, setName);
				col.add(in);
				if(store) {
					in.store();
				}
			}
			return ti;
		} else {
			return ti;
		}
	}
	
	protected TableImport selectCollection(TableImport ti, Instance parent, 
			String setName, String name, String dop, String nomer, 
			short index, boolean store) throws ImportException {
		Attribute<Collection<Instance>> attr = parent.getType().getAttribute(setName);
		if(attr != null && parent.getType().isAvailable(attr)) {
			ti.setConnection(getConnection());
			// quotes inside the values are doubled so they stay within the SQL literals
			ti.setCondition("DOP_NOMER='" + String.valueOf(dop).replace("'", "''") + "' and G32=" + index
					+ " AND NOMER_GTD='" + String.valueOf(nomer).replace("'", "''") + "'");
			ti.setTypes(new Type[] { attr.getValueType() });
			ti.execute(getContext(), name, getPath());
			for(InstanceWrapper wr : ti.getWrappers()) {
				Instance in = wr.getInstance();
				Collection<Instance> col = (Collection) Util.get(parent, setName);
				col.add(in);
				if(store) {
					in.store();
				}
			}
			return ti;
		} else {
			return ti;
		}
	}
	
	protected TableImport selectCollection(TableImport ti, Instance parent, 
			String setName, String name, String condition, boolean store) 
		throws ImportException {
		Attribute<Collection<Instance>> attr = parent.getType().getAttribute(setName);
		if(attr != null && parent.getType().isAvailable(attr)) {
			ti.setConnection(getConnection());
			// The caller's condition replaces any condition ti held before.
			ti.setCondition(condition);
			ti.setTypes(new Type[] { attr.getValueType() });
			ti.execute(getContext(), name, getPath());
			for(InstanceWrapper wr : ti.getWrappers()) {
				Instance in = wr.getInstance();
				Collection<Instance> col = (Collection) Util.get(parent, setName);
				col.add(in);
				if(store) {
					in.store();
				}
			}
			return ti;
		} else {
			return ti;
		}
	}
		
}
