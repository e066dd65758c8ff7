/*
 * Imports customs declarations and their nested rows from a header table named by name. The
 * overridden select first reads every TYPE_DCL value from that table, maps each through findType
 * and hands the resulting types to the inherited select. execute then walks the declaration
 * wrappers: each gets a unique key, is stored, gets its registration number, has storeSubject run
 * for sender, recipient and declarant, and receives its delivery conditions and wares. Wares come
 * from KTCTOV through FccpWareTableImport, whose executeCollection stores them with their nested
 * tables before addPayment adds their payments to the declaration.
 */
package com.torvaren.customs.activity.imports.fccp;

import com.torvaren.customs.activity.imports.CastCurrencyRatio;
import com.torvaren.customs.activity.imports.CastDoubleToShort;
import com.torvaren.customs.activity.imports.CastToDouble;
import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.InstanceWrapper;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;

public class FccpTableImport extends TableImport {

	private static Logger log = Logger.getLogger(FccpTableImport.class);

	@Override
	public void execute(Context ctx, String name, String path) throws ImportException {
		setName(name);
		setPath(path);
		setContext(ctx);
		define();
		select();
		for (InstanceWrapper wr : getWrappers()) {
			// The unique key is set before the first store, and setRegNumber follows it, reading
			// fccpInternalNumber, which define fills from column GA.
			setUniqueKey(wr.getInstance());
			wr.getInstance().store();
			setRegNumber(wr.getInstance(), "fccpInternalNumber");
			// DOP_NOMER and NOMER_GTD identify this declaration in every child table; toString is
			// called on both values below, so a null value throws NullPointerException.
			FieldImport fid = wr.getFieldImport("DOP_NOMER");
			Object dop = fid.getValue();

			FieldImport fin = wr.getFieldImport("NOMER_GTD");
			Object nomer = fin.getValue();

			// Отправитель, получатель и декларант
			Instance in = wr.getInstance();
			// Each subject's code, name and address come from define's columns G021 to G023, g081
			// to g083 and g141 to g143.
			storeSubject(in, "sender");
			storeSubject(in, "recipient");
			storeSubject(in, "declarant");

			// Условия поставки
			selectCollection(new FccpConditionTableImport(), in, "conditions",
					name, dop.toString(), nomer.toString(), true);

			// Наименования товаров
			FccpWareTableImport wt = (FccpWareTableImport) selectCollection(
					new FccpWareTableImport(), in, "wares", "KTCTOV",
					dop.toString(), nomer.toString(), false);
			// Conditions come from the header table itself (name) and are stored inside
			// selectCollection; wares come from KTCTOV with store false, and executeCollection
			// stores each ware and reads its nested tables before addPayment reads their payments
			// collections.
			wt.executeCollection();
			addPayment(in, wt);
		}
	}

	/**
	 * Fills the parent's collection attribute setName with ti's rows from table name that match
	 * dop and nomer, calling store on each child only when store is true. Both branches return ti
	 * so callers can cast it and reuse its wrappers; if the parent type lacks the attribute or it
	 * is not available, ti is returned without being executed.
	 */
	private TableImport selectCollection(TableImport ti, Instance parent,
			String setName, String name, String dop, String nomer, boolean store)
			throws ImportException {

		Attribute<Collection<Instance>> attr = parent.getType().getAttribute(
				setName);
		if (attr != null && parent.getType().isAvailable(attr)) {
			// With dop O'K and nomer 12 the condition becomes DOP_NOMER='O''K' AND NOMER_GTD='12'.
			ti.setConnection(getConnection());
			// Кавычки в значениях удваиваются, чтобы не ломать SQL-условие
			ti.setCondition(new StringBuilder("DOP_NOMER='").append(dop.replace("'", "''"))
					.append("' AND NOMER_GTD='").append(nomer.replace("'", "''")).append("'")
					.toString());
			ti.setTypes(new Type[] { attr.getValueType() });
			ti.execute(getContext(), name, getPath());
			for (InstanceWrapper wr : ti.getWrappers()) {
				Instance in = wr.getInstance();
				Collection<Instance> col = Util.get(parent, setName);
				col.add(in);
				if (store) {
					in.store();
				}
			}
			return ti;
		}
		return ti;
	}

	/**
	 * Collects every payment from each ware's payments collection into the declaration's payments
	 * and stores it; wares with a null collection are skipped. Example: two wares holding three
	 * and one payments give four additions and four store calls.
	 */
	private void addPayment(Instance dec, FccpWareTableImport w) {
		Collection<Instance> payCol = Util.get(dec, "payments");
		for (InstanceWrapper i : w.getWrappers()) {
			Instance ware = i.getInstance();
			Collection<Instance> col = Util.get(ware, "payments");
			if (col != null) {
				for (Instance pay : col) {
					payCol.add(pay);
					pay.store();
				}
			}
		}
	}

	/**
	 * Builds the types for the inherited select from the TYPE_DCL values of the table in getName,
	 * ordered by type_dcl. Each row adds one entry, duplicates included: rows A, A, B give a
	 * three-element array.
	 */
	@Override
	protected void select() throws ImportException {
		Statement st = null;
		ResultSet set = null;
		List<Type> types = new ArrayList<>();
		try {
			st = getConnection().createStatement();
			String query = new StringBuilder("select TYPE_DCL from ").append(getName())
					.append(" order by type_dcl").toString();
			set = st.executeQuery(query);
			while (set.next()) {
				String type = set.getString("TYPE_DCL");
				Type t = findType(type);
				if (t == null) {
					// This exception is caught below, logged and wrapped in ImportException, so
					// callers see it only as the cause.
					throw new IllegalArgumentException(
							"Поле TYPE_DCL содержит тип не поддерживаемый программой.");
				} else {
					types.add(t);
				}
			}
		} catch (Exception e) { // NOSONAR
			log.error("Невозможно импортировать декларацию.", e);
			throw new ImportException("Невозможно импортировать декларацию.", e);
		} finally {
			// The result set is closed before its statement; errors while closing are swallowed.
			try {
				if (set != null) {
					set.close();
				}
				if (st != null) {
					st.close();
				}
			} catch (Exception e) { // NOSONAR

			}
		}
		// The inherited select receives the same ordering clause as the TYPE_DCL query above.
		setOrder("order by type_dcl");
		setTypes(types.toArray(new Type[0]));
		super.select();
	}

	/**
	 * Header mappings; every key equals its column name. Cast objects appear only on some columns:
	 * CastToDouble for STAV_SBOR, G222, g12, G12GTD, g23, G47_KD and G47_KE, CastDoubleToShort for
	 * G05_GTD and CastCurrencyRatio for g23a; all others pass null.
	 */
	private void define() {
		addFieldImport("g011", new FieldImport("g011", "kind", null));
		addFieldImport("g013", new FieldImport("g013", "permission.code", null));
		addFieldImport("GA", new FieldImport("GA", "fccpInternalNumber", null));
		addFieldImport("g542", new FieldImport("g542", "declarationDate", null));
		 addFieldImport("NOM_REG",	new FieldImport("NOM_REG", "regNumber", null));
		addFieldImport("G0141",new FieldImport("G0141",	"correction.code", null));
		addFieldImport("G0142",new FieldImport("G0142", "correctionReason1.code",null));
		addFieldImport("G0143",new FieldImport("G0143", "correctionReason2.code",null));
		addFieldImport("G0144",new FieldImport("G0144", "correctionReason3.code",null));
		addFieldImport("G0145",new FieldImport("G0145", "correctionReason4.code",null));
		addFieldImport("G0146",new FieldImport("G0146", "correctionFinal.code", null));
		addFieldImport("G021",new FieldImport("G021", "sender.code", null));
		addFieldImport("G022",new FieldImport("G022", "sender.name", null));
		addFieldImport("G023",new FieldImport("G023", "sender.address", null));
		addFieldImport("g081",new FieldImport("g081", "recipient.code", null));
		addFieldImport("g082",new FieldImport("g082", "recipient.name", null));
		addFieldImport("g083",new FieldImport("g083", "recipient.address", null));
		addFieldImport("g141",new FieldImport("g141", "declarant.code", null));
		addFieldImport("g142",new FieldImport("g142", "declarant.name", null));
		addFieldImport("g143",new FieldImport("g143", "declarant.address", null));
		addFieldImport("G05_GTD",new FieldImport("G05_GTD", "cargoWareAmount",new CastDoubleToShort()));
		addFieldImport("STAV_SBOR",new FieldImport("STAV_SBOR", "dutiesCost",new CastToDouble()));
		addFieldImport("STAV_KOD",new FieldImport("STAV_KOD", "dutiesCurrency.code",null));
		addFieldImport("G221",	new FieldImport("G221", "currency.code", null));
		addFieldImport("G222",	new FieldImport("G222", "totalCost", new CastToDouble()));
		addFieldImport("g23a",		new FieldImport("g23a", "currencyRatio", new CastCurrencyRatio()));
		addFieldImport("g12",	new FieldImport("g12", "customCost", new CastToDouble()));
		addFieldImport("G12GTD",	new FieldImport("G12GTD", "cargoCustomCost",	new CastToDouble()));
		addFieldImport("g23",	new FieldImport("g23", "currencyExchange.currency",	new CastToDouble()));
		addFieldImport("g241",new FieldImport("g241", "dealOperation.code", null));
		addFieldImport("g242",new FieldImport("g242", "dealCalculation.code",null));

		addFieldImport("g543",new FieldImport("g543", "customAgent.licenseNumber",null));
		addFieldImport("g541_1", new FieldImport("g541_1", "customAgentUUID.code",null));
		addFieldImport("g541", new FieldImport("g541", "customAgent.name", null));
		addFieldImport("g547",new FieldImport("g547", "declarantSubCode", null));
		addFieldImport("g545",new FieldImport("g545", "establishedPosition", null));
		addFieldImport("g546",new FieldImport("g546", "establishedNameAgent",null));
		addFieldImport("g548",new FieldImport("g548", "certificateNumber", null));
		addFieldImport("g544",new FieldImport("g544", "outNumber", null));
		addFieldImport("g549",new FieldImport("g549", "registrationNumber", null));

		addFieldImport("G47_KD",	new FieldImport("G47_KD", "currencyExchangeUSD.currency",new CastToDouble()));
		addFieldImport("G47A_KD",	new FieldImport("G47A_KD", "countUSD", null));

		addFieldImport("G47_KE",	new FieldImport("G47_KE", "currencyExchangeEUR.currency",new CastToDouble()));
		addFieldImport("G47A_KE",	new FieldImport("G47A_KE", "countEUR", null));
	}

}
