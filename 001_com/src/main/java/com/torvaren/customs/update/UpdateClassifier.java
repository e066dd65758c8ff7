/*
 * Applies classifier changes from an Access database shipped with an update to the application's
 * own data. execute reads joined name and delta rows sorted by id and collects the fields of each
 * id into a Value. When the id changes, it hands the Value to storeInstance, which deletes,
 * updates or inserts the matching Instance. backup and restore only log. init must run first,
 * because it sets the updates folder and the type factory that the other methods use.
 */
package com.torvaren.customs.update;

import com.torvaren.customs.update.util.Builder;
import com.torvaren.customs.util.CacheManager;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;

public class UpdateClassifier implements Extra {

	private static Logger log = Logger.getLogger(UpdateClassifier.class);
	private Configuration config = null; 
	private String updates = null;
	private TypeFactory fac = null;
	
	private void init(Configuration config) {
		this.config = config;
		updates = (String) CacheManager.getValue(CacheManager.KEYS.UPDATES);
		fac = config.getTypeFactory(); 
	}
	public void backup(Configuration config) {
		log.info("Backup");
	}
	public void restore(Configuration config) {
		log.info("Restore");
	}
	
	/**
	 * Opens updates/<unzippedTo>/database/update.mdb through the UCanAccess JDBC driver. A missing
	 * file raises UpdateException, which execute rethrows unchanged; other failures are wrapped.
	 */
	private Connection getConnectionNSI() throws Exception {
		// Подключается к справочнику
    	Class.forName("net.ucanaccess.jdbc.UcanaccessDriver");
    	
		File f = new File(updates+"/"+config.getUnzippedTo()+"/database/update.mdb");
		if (!f.exists()) {
			throw new UpdateException("Нет файла обновления базы данных. "+f.getAbsolutePath());
		}
    	return DriverManager.getConnection ("jdbc:ucanaccess://"+f.getAbsolutePath());
	}

	public Task execute(Configuration config) throws UpdateException {
		log.info("Execute");
		init(config);
		Connection con = null;
		String name = null;
		try {
			con = getConnectionNSI();
			if (con == null) return null;
			Statement st = con.createStatement();
			ResultSet set = st.executeQuery("select n.id, n.classifier , n.operation, d.fieldName, d.fieldValue, d.fieldValueOld from name n, delta d where n.id=d.classifier order by id");
			// Because rows arrive sorted by id, the map holds at most one Value. Example: for ids
			// 5, 5, 7, the first two rows fill Value 5 with two fields. The row with id 7 finds no
			// entry, so Value 5 is stored and cleared before Value 7 starts, and Value 7 is stored
			// after the loop.
			Map<Integer,Value> map = new HashMap<Integer, Value>();
			int count = 0;
			int op = 0;
			while (set.next()) {
				int id = set.getInt("id");
				name = set.getString("classifier");
				op = set.getInt("operation");
				String fieldName = set.getString("fieldName");
				String fieldValue = set.getString("fieldValue");

				Value v = map.get(new Integer(id));
				
				if (v == null && map.size() == 1) {
					Value tmp = map.values().iterator().next();
					log.info("Store Instance with Delta id = "+tmp.getId());
					storeInstance(tmp, tmp.getOperation());
					map.clear();
					// count is tested before it is incremented, so the session is flushed after
					// the 51st, 101st and so on stored Value, and once more after the loop.
					if (count % 50 == 0 && count != 0) {
						config.getSession().flush();
					}
					count++;
				}
				
				if (v ==null) {
					v = new Value();
					// The operation comes from the first row of each id; later rows with that id
					// only add fields.
					v.setOperation(op);
					v.setId(id);
					v.setName(name);
					map.put(new Integer(id), v);
				}
				v.put(fieldName, fieldValue);
			}
			if (map.size() == 1) {
				Value tmp = map.values().iterator().next();
				log.info("Store Instance with Delta id = "+tmp.getId());
				storeInstance(tmp, tmp.getOperation());
				map.clear();
			}
		config.getSession().flush();
		return null;
		}
		catch(UpdateException e) {
			throw e;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new UpdateException(
				"Невозможно обновить базу данных.", e);
		}
		finally {
			try {
				if (con != null && !con.isClosed()) {
					con.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Operation 2 deletes the first existing match. Any other value updates a match in place or
	 * inserts a fresh Instance. The Value is first copied onto a new Instance so that it can serve
	 * as the search example.
	 */
	private void storeInstance(Value v, int op) throws UpdateException {
		String name = v.getName();
		Type type = fac.getType(name);
		boolean isDelete = false;
		if (op==2) {
			isDelete = true;
		}
		if (isDelete) {
			Instance in = type.newInstance();
			Builder.copyInstance(in, v);
			Instance tmp = findInstance(in);
			if (tmp != null) {
				tmp.delete();
			}
			else {
				log.warn("The Instance was not found in Database for deletion. "+in);
			}
			return;
		}
		Instance in = type.newInstance();
		Builder.copyInstance(in, v);
		Instance ins = findInstance(in);
		if (ins != null) {
			Builder.copyInstance(ins, v);
			in = ins;
		}
		else {
			log.info("Insert Instance with "+v);
			in = type.newInstance();
			Builder.copyInstance(in, v);
		}
		in.store();
	}
	/**
	 * Searches with the Insert filter, using the given instance as the example, and returns the
	 * first hit, or null after logging a warning.
	 */
	private Instance findInstance(Instance in) {
		PredictableType type = (PredictableType)in.getType();
		Collection<Instance> col = type.filterByExample("Insert", in).getInstances();
		Iterator<Instance> it = col.iterator();
		if (it.hasNext()) {
			return it.next();
		}
		log.warn("The Instance was not found "+in);
		return null;
	}
}
