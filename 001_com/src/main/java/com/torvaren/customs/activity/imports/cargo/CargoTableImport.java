/*
 * Imports declaration rows and, for each declaration, the rows of related tables that carry the
 * same DOP_NOMER and NOMER_GTD key. select first reads TYPE_DCL from every row to pick one
 * configured type per row, then lets the base select fill the wrappers. execute stores each
 * declaration and hands its four subjects to storeSubject. It then runs the child imports: G48
 * values are copied onto the declaration itself, and conditions, border transport, shipping
 * transport, calculation details and wares are added to its collections, with the ware import
 * finishing through executeCollection.
 */
package com.torvaren.customs.activity.imports.cargo;

import com.torvaren.customs.activity.imports.CastCurrencyRatio;
import com.torvaren.customs.activity.imports.CastDateToDate;
import com.torvaren.customs.activity.imports.CastDoubleToShort;
import com.torvaren.customs.activity.imports.CastStringToBoolean;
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

public class CargoTableImport extends TableImport {

	private static Logger log = Logger.getLogger(CargoTableImport.class);

	@Override
	public void execute(Context ctx, String name, String path) throws ImportException {
		setName(name);
		setPath(path);
		setContext(ctx);
		define();
		select();
		// Each wrapper holds one declaration row. It is keyed and stored before its registration
		// number is set and before any child rows are attached.
		for (InstanceWrapper wr : getWrappers()) {
			setUniqueKey(wr.getInstance());
			wr.getInstance().store();
			setRegNumber(wr.getInstance(), "registrationNumber");
			// Both key values must be non-null, because toString is called on them when the child
			// imports are run below.
			FieldImport fid = wr.getFieldImport("DOP_NOMER");
			Object dop = fid.getValue();
			FieldImport fin = wr.getFieldImport("NOMER_GTD");
			Object nomer = fin.getValue();
			Instance in = wr.getInstance();
			// These are the four subjects whose code, name and address columns are mapped in
			// define.
			storeSubject(in, "sender");
			storeSubject(in, "recipient");
			storeSubject(in, "contractor");
			storeSubject(in, "declarant");
			// The G48 import is built with this declaration and reads its rows as instances of the
			// declaration's own type, so no collection is filled.
			G48TableImport ti = new G48TableImport(in);
			ti.setConnection(getConnection());
			// quote doubles embedded apostrophes, so a key of 12'A becomes DOP_NOMER='12''A'.
			ti.setCondition(new StringBuilder("DOP_NOMER='").append(quote(dop)).append("' AND NOMER_GTD='").append(quote(nomer)).append("'").toString());
			ti.setTypes(new Type[] { in.getType() });
			ti.execute(getContext(), "G48", getPath());
			// The last argument tells selectCollection to store each child as soon as it is added.
			selectCollection(new ConditionTableImport(), in, "conditions", "G20", dop.toString(), nomer.toString(), true);
			selectCollection(new BorderTransportTableImport(), in, "borderTransport", "G21", dop.toString(), nomer.toString(), true);
			// Shipping transport rows are not stored by selectCollection; each first gets
			// transportType 0 and is then stored in the loop below.
			TableImport tb = selectCollection(new ShippingTransportTableImport(), in, "shippingTransport", "G18", dop.toString(), nomer.toString(), false);
			for (InstanceWrapper iw : tb.getWrappers()) {
				Instance tmp = iw.getInstance();
				Util.set(tmp, new Short((short) 0), "transportType");
				tmp.store();
			}
			// The attribute name is used exactly as written; if the declaration type has no
			// attribute by that name, selectCollection runs nothing.
			selectCollection(new CalculationDetailsTableImport(), in, "calculationDetalis", "GB", dop.toString(), nomer.toString(), true);
			// Wares are attached but not stored here. executeCollection is called on the returned
			// import even when the wares attribute is missing and the import never ran.
			WareTableImport wt = (WareTableImport) selectCollection(new WareTableImport(), in, "wares", "TOVAR", dop.toString(), nomer.toString(), false);
			wt.executeCollection();
		}
	}

	/**
	 * Runs a child import on the same connection for the rows matching the key and adds each
	 * resulting instance to the parent's collection named setName. The import runs only when the
	 * parent type has that attribute and reports it available; otherwise ti is returned without
	 * being executed. name is the child table passed to execute, and store decides whether each
	 * child is stored right after it is added.
	 */
	private TableImport selectCollection(TableImport ti, Instance parent, String setName, String name, String dop, String nomer, boolean store) throws ImportException {
		Attribute<Collection<Instance>> attr = parent.getType().getAttribute(setName);
		if (attr != null && parent.getType().isAvailable(attr)) {
			ti.setConnection(getConnection());
			ti.setCondition(new StringBuilder("DOP_NOMER='").append(quote(dop)).append("' AND NOMER_GTD='").append(quote(nomer)).append("'").toString());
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
		} else {
			return ti;
		}
	}

	/**
	 * Prepares a value for a single-quoted SQL literal by doubling each apostrophe; String.valueOf
	 * turns null into the text null.
	 */
	private static String quote(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	private void modify(TableImport t) {
		for (InstanceWrapper w : t.getWrappers()) {
			String m = Util.get(w.getInstance(), "markingsValue1");
			if (m != null) {
				separate(w.getInstance(), "markingsValue", m, 37);
			}
			m = Util.get(w.getInstance(), "containerValue1");
			if (m != null) {
				separate(w.getInstance(), "containerValue", m, 26);
			}
		}
	}

	private void separate(Instance in, String name, String val, int size) {
		int i = 1;
		while (val.length() > size) {
			Util.set(in, val.substring(0, size), new StringBuilder(name).append(i++).toString());
			val = val.substring(size);
		}
		if (val.length() > 0) {
			Util.set(in, val, new StringBuilder(name).append(i++).toString());
		}
	}

	private void addPayment(Instance dec, WareTableImport w) {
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

	@Override
	protected void select() throws ImportException {
		Statement st = null;
		ResultSet set = null;
		List<Type> types = new ArrayList<Type>();
		try {
			st = getConnection().createStatement();
			String query = new StringBuilder("select TYPE_DCL from ").append(getName()).append(" order by type_dcl").toString();
			set = st.executeQuery(query);
			while (set.next()) {
				String type = set.getString("TYPE_DCL");
				Type t = findType(type);
				if (t != null) {
					types.add(t);
				} else {
					// This exception, like any SQL error, is logged by the catch below and
					// rethrown as an ImportException.
					throw new IllegalArgumentException("Поле TYPE_DCL содержит тип не поддерживаемый программой.");
				}
			}
		} catch (Exception e) {
			log.error("Невозможно импортировать декларацию.", e);
			throw new ImportException("Невозможно импортировать декларацию.", e);
		} finally {
			// The result set and statement are closed whether or not the scan succeeded, and
			// errors while closing are ignored.
			try {
				if (set != null) {
					set.close();
				}
				if (st != null) {
					st.close();
				}
			} catch (Exception e) {
			}
		}
		// The base select receives the same order by type_dcl clause. Its rows therefore come in
		// the order used to build the type list, which holds one entry per row, duplicates
		// included.
		setOrder("order by type_dcl");
		setTypes(types.toArray(new Type[0]));
		super.select();
	}

	/**
	 * Each column maps to an attribute path of the declaration; a dotted path such as sender.code
	 * fills an attribute of a nested object.
	 */
	private void define() {
		addFieldImport("g011", new FieldImport("g011", "kind", null));
		addFieldImport("g012", new FieldImport("g012", "symbol", null));
		addFieldImport("g013", new FieldImport("g013", "permission", null));
		addFieldImport("g542", new FieldImport("g542", "declarationDate", new CastDateToDate()));
		addFieldImport("g241", new FieldImport("g241", "dealOperation.code", null));
		addFieldImport("G021", new FieldImport("G021", "sender.code", null));// отправитель
		addFieldImport("G022", new FieldImport("G022", "sender.name", null));
		addFieldImport("G023", new FieldImport("G023", "sender.address", null));
		addFieldImport("g141", new FieldImport("g141", "declarant.code", null));// декларант
		addFieldImport("g142", new FieldImport("g142", "declarant.name", null));
		addFieldImport("g143", new FieldImport("g143", "declarant.address", null));
		addFieldImport("g06", new FieldImport("g06", "placeAmount", null));
		addFieldImport("g091", new FieldImport("g091", "contractor.code", null));
		addFieldImport("g092", new FieldImport("g092", "contractor.name", null));
		addFieldImport("G093", new FieldImport("G093", "contractor.address", null));
		// страны
		addFieldImport("g11", new FieldImport("g11", "contractorCountry.code", null));
		addFieldImport("g11_1", new FieldImport("g11_1", "contractorRegion.code", null));

		addFieldImport("g13", new FieldImport("g13", "currencyPayment.code", null));
		// Two columns feed each of these countries: g15a and g15 fill the code and short of
		// senderCountry, and g17a and g17 do the same for recipientCountry.
		addFieldImport("g15a", new FieldImport("g15a", "senderCountry.code", null));
		addFieldImport("g15a_1", new FieldImport("g15a_1", "senderRegion.code", null));
		addFieldImport("g15", new FieldImport("g15", "senderCountry.short", null));
		addFieldImport("g16", new FieldImport("g16", "originCountry.short", null));
		addFieldImport("g17a", new FieldImport("g17a", "recipientCountry.code", null));
		addFieldImport("g17a_1", new FieldImport("g17a_1", "recipientRegion.code", null));
		addFieldImport("g17", new FieldImport("g17", "recipientCountry.short", null));
		addFieldImport("g19", new FieldImport("g19", "isContainer", new CastStringToBoolean()));
		addFieldImport("g221", new FieldImport("g221", "currency.code", null));
		addFieldImport("g222", new FieldImport("g222", "totalCost", new CastToDouble()));

		// The currency ratio has its own cast, while the money columns around it use the plain
		// double cast.
		addFieldImport("g23a", new FieldImport("g23a", "currencyRatio", new CastCurrencyRatio()));
		addFieldImport("g12", new FieldImport("g12", "customCost", new CastToDouble()));
		addFieldImport("g23", new FieldImport("g23", "currencyExchange.currency", new CastToDouble()));
		addFieldImport("g242", new FieldImport("g242", "dealCalculation.code", null));
		// банковские реквизиты
		addFieldImport("g281", new FieldImport("g281", "bank.code", null));
		addFieldImport("g282", new FieldImport("g282", "bank.name", null));

		addFieldImport("g283", new FieldImport("g283", "paymentDate", new CastDateToDate()));
		addFieldImport("g284", new FieldImport("g284", "bankAccountNumber", null));
		addFieldImport("g285", new FieldImport("g285", "paymentForm.code", null));

		addFieldImport("G49A", new FieldImport("G49A", "customsStoreTmp.licenseNumber", null));
		addFieldImport("G49", new FieldImport("G49", "customsStoreFuture.licenseNumber", null));

		addFieldImport("g541_1", new FieldImport("g541_1", "customAgentUUID.code", null));
		addFieldImport("g541", new FieldImport("g541", "customAgent.name", null));
		addFieldImport("g543", new FieldImport("g543", "customAgent.licenseNumber", null));
		addFieldImport("g544", new FieldImport("g544", "outNumber", null));
		addFieldImport("g545", new FieldImport("g545", "establishedPosition", null));
		addFieldImport("g546", new FieldImport("g546", "establishedNameAgent", null));
		addFieldImport("g547", new FieldImport("g547", "declarantSubCode", null));
		addFieldImport("g548", new FieldImport("g548", "certificateNumber", null));
		// registrationNumber is also the attribute that execute passes to setRegNumber after each
		// declaration is stored.
		addFieldImport("g549", new FieldImport("g549", "registrationNumber", null));

		addFieldImport("g081", new FieldImport("g081", "recipient.code", null));
		addFieldImport("g082", new FieldImport("g082", "recipient.name", null));
		addFieldImport("g083", new FieldImport("g083", "recipient.address", null));
		addFieldImport("GB1PS", new FieldImport("GB1PS", "laststName1", null));
		addFieldImport("GB2PS", new FieldImport("GB2PS", "laststName2", null));
		addFieldImport("G251", new FieldImport("G251", "borderTransport25.code", null));
		addFieldImport("G261", new FieldImport("G261", "transportCountry.code", null));
		// грузовой таможенный пост
		addFieldImport("G29", new FieldImport("G29", "customs.code", null));
		addFieldImport("G29A", new FieldImport("G29A", "customs.name", null));
		// таможенный пост убытия
		addFieldImport("G30", new FieldImport("G30", "customsStore.code", null));
		addFieldImport("G30A", new FieldImport("G30A", "customsReg.name", null));

		addFieldImport("G04", new FieldImport("G04", "specAmount", new CastDoubleToShort()));
		// G47_KD and G47_KS fill the currency attribute of two separate nested exchange objects.
		addFieldImport("G47_KD", new FieldImport("G47_KD", "currencyExchangeUSD.currency", new CastToDouble()));
		addFieldImport("G47_KS", new FieldImport("G47_KS", "currencyExchangeEUR.currency", new CastToDouble()));
		addFieldImport("GC", new FieldImport("GC", "regNumberMFA", null));
		addFieldImport("GC1", new FieldImport("GC1", "receiptsDate", new CastDateToDate()));
		addFieldImport("GC2", new FieldImport("GC2", "acceptDateMFA", new CastDateToDate()));
	}
}
