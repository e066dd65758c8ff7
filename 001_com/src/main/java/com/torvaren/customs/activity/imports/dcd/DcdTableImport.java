/*
 * Imports customs declarations in two passes. select first reads TYPE_DCL and GTIR from every row
 * to pick one configuration type per row, honouring a tir annotation. The inherited select then
 * loads the rows in that same order. execute stores each declaration and, keyed by its DOP_NOMER
 * and NOMER_GTD values, pulls child rows through the smaller Dcd imports: border transport,
 * vehicles, calculation details and two sets of wares. Each ware loads its own documents and
 * payments, and addPayment lifts those payments onto the declaration. The declaration is stored
 * before any child is attached.
 */
package com.torvaren.customs.activity.imports.dcd;

import com.torvaren.customs.activity.imports.CastCurrencyRatio;
import com.torvaren.customs.activity.imports.CastDateToDate;
import com.torvaren.customs.activity.imports.CastDoubleToInteger;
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

/**
 * Top-level import: it overrides select and starts every other import in this package, either
 * directly or through DcdWareTableImport.
 */
public class DcdTableImport extends TableImport {
	
	/**
	 * Logs the choice of a TIR type and any failure to import.
	 */
	private static Logger log = Logger.getLogger(DcdTableImport.class);
	
	/**
	 * define runs before select so the field mappings exist when rows are read; the loop then
	 * handles one declaration per wrapper.
	 */
	@Override
	public void execute(Context ctx, String name, String path) throws ImportException {
		setName(name);
		setPath(path);
		setContext(ctx);
		define();
		select();
		for(InstanceWrapper wrapper : getWrappers()){
			// The unique key is set before the first store, and the registration number only after
			// it.
			setUniqueKey(wrapper.getInstance());
			wrapper.getInstance().store();
			setRegNumber(wrapper.getInstance(), "registrationNumber");
			// DOP_NOMER and NOMER_GTD together identify the declaration in every child table.
			// Their toString values feed each child's WHERE clause, so a null value here throws
			// NullPointerException at the first toString call.
			FieldImport dopField = wrapper.getFieldImport("DOP_NOMER");
			Object dop = dopField.getValue();
			FieldImport nomerField = wrapper.getFieldImport("NOMER_GTD");
			Object nomer = nomerField.getValue();
			Instance instance = wrapper.getInstance();
			storeSubject(instance, "sender");
			storeSubject(instance, "recipient");
			storeSubject(instance, "declarant");			
			//Границы перевозки
			selectCollection(new DcdBorderTransportTableImport(), instance, "borderTransport", name, dop.toString(), nomer.toString(), true);
			//DKD_G18 информация о транспортных средствах
			TableImport table = selectCollection(new DcdShippingTransportTableImport(), instance, "shippingTransport", "dkd_G18", dop.toString(), nomer.toString(), false);
			// selectCollection gets store false for vehicles, so each instance is stored only
			// here, after transportType is set to 0.
			for(InstanceWrapper tableWrapper : table.getWrappers()){
				Instance tmp = tableWrapper.getInstance();
				Util.set(tmp, new Short((short) 0), "transportType");
				tmp.store();
			}
			//Расчет пошлин
			selectCollection(new DcdCalculationDetailsTableImport(), instance, "calculationDetalis", "dkd_GB", dop.toString(), nomer.toString(), true);
			//Товары
			DcdWareTableImport wareTable = (DcdWareTableImport) selectCollection(new DcdWareTableImport(), instance, "wares", name, dop.toString(), nomer.toString(), false);
			//Документы, доп. документы и платежи
			wareTable.executeCollection();
			//Встраиваем платежи в декларацию
			addPayment(instance, wareTable);
			// Wares come from two tables, first the declaration's own table and then dkd_DOBL, and
			// both land in the same wares collection. Each batch has its documents and payments
			// loaded and its payments copied to the declaration before the next batch starts. The
			// cast holds because selectCollection returns the table object it was given.
			wareTable = (DcdWareTableImport) selectCollection(new DcdWareTableImport(), instance, "wares", "dkd_DOBL", dop.toString(), nomer.toString(), false);
			wareTable.executeCollection();
			//Встраиваем платежи в декларацию
			addPayment(instance, wareTable);
		}
	}
	
	/**
	 * Fills the parent's collection attribute setName from table name, using only the rows that
	 * match the declaration key. The child table runs only when the attribute exists and the
	 * parent type marks it available; otherwise it comes back unexecuted. The child shares this
	 * import's connection and path and gets a single type, the attribute's value type. Each row's
	 * instance is appended to the parent's collection, which Util.get reads again for every row.
	 * store decides whether each instance is stored here or left to the caller.
	 */
	private TableImport selectCollection(TableImport table, Instance parent, String setName, String name, String dop, String nomer, boolean store) throws ImportException{
		Attribute<Collection<Instance>> attr = (Attribute<Collection<Instance>>)parent.getType().getAttribute(setName);
		if(attr != null && parent.getType().isAvailable(attr)){
			table.setConnection(getConnection());
			// Quotes are doubled so the key values stay inside the SQL literals: a dop of A'B
			// becomes DOP_NOMER='A''B'.
			table.setCondition("DOP_NOMER='" + dop.replace("'", "''") + "' AND NOMER_GTD='"+ nomer.replace("'", "''") +"'");
			table.setTypes(new Type[]{attr.getValueType()});
			table.execute(getContext(), name, getPath());
			for(InstanceWrapper wrapper : table.getWrappers()){
				Instance instance = wrapper.getInstance();
				Collection<Instance> col = (Collection<Instance>)Util.get(parent, setName);
				col.add(instance);
				if(store)
					instance.store();
			}
			return table;
		}
		return table;
	}
	
	/**
	 * Copies every payment of each imported ware into the declaration's payments collection and
	 * stores it. Ware payments are stored here because DcdWareTableImport passes store false for
	 * them. Wares whose payments collection is null are skipped. A null payments collection on the
	 * declaration throws NullPointerException on the first add.
	 */
	private void addPayment(Instance declaration, DcdWareTableImport wareTable){
		Collection<Instance> payCol = (Collection<Instance>) Util.get(declaration, "payments");
		for(InstanceWrapper wrapper :wareTable.getWrappers()){
			Instance ware = wrapper.getInstance();
			Collection<Instance> col = (Collection<Instance>) Util.get(ware, "payments");
			if(col != null){
				for(Instance pay : col){
					payCol.add(pay);
					pay.store();
				}
			}
		}
	}
	
	/**
	 * Picks one Type for each source row, then hands over to the inherited select. For each row,
	 * findAllTypes gives the candidates for TYPE_DCL. An empty list raises
	 * IllegalArgumentException, which the catch wraps as ImportException. If GTIR is TIR, the
	 * first candidate whose tir annotation begins with true, in any case, wins. Otherwise the
	 * first candidate with no tir annotation wins. If no candidate matches, null is appended for
	 * that row.
	 */
	@Override
	protected void select() throws ImportException {
		Statement statement = null;
		ResultSet resultSet = null;
		List<Type> types = new ArrayList<Type>();
		try{
			statement = getConnection().createStatement();
			// One Type is appended per row, in type_dcl, GTIR order. setOrder below gives super.select
			// the same order, so the two must change together.
			String query  = "select TYPE_DCL, GTIR from " + getName() + " order by type_dcl, GTIR";
			resultSet = statement.executeQuery(query);
			while(resultSet.next()){
				String type = resultSet.getString("TYPE_DCL");
				String tirCode = resultSet.getString("GTIR");
				List<Type> found = findAllTypes(type);
				if (found.size()==0) throw new IllegalArgumentException("Поле TYPE_DCL содержит тип не поддерживаемый программой.");
				//Ищем нужный тип, с учетом TIR
				Type t = null;
				// Example: with candidates A (tir=true) and B (no tir), a row with GTIR TIR gets
				// A. A row with any other GTIR, including null, gets B.
				for(Type candidate : found){
					String [] tirValues = candidate.getAnnotation("tir");
					if("TIR".equals(tirCode)) {
						if(tirValues!=null && tirValues.length>0 && tirValues[0].equalsIgnoreCase("true")){
							t = candidate;
							log.info("Load TIR declaration. Type=" + type); 
							break;
						} else continue;
					} else {
						if(tirValues==null || tirValues.length==0) {
							t = candidate;
							break;
						} else continue;	
					}
				}				
				types.add(t);
			}
		} catch(Exception e){
			log.error("Невозможно импортировать декларацию.", e);
			throw new ImportException("Невозможно импортировать декларацию.", e);
		} finally{
			// Close failures are ignored, so they cannot replace an exception already thrown from
			// the try block.
			try{
				if(resultSet != null)
					resultSet.close();
				if(statement != null)
					statement.close();
			} catch(Exception e){}
		}
		setOrder("order by type_dcl, GTIR");
		setTypes(types.toArray(new Type[0]));
		super.select();
	}
	
	/**
	 * Registers the column-to-attribute mappings for the declaration itself. Column keys keep
	 * their mixed case as written. Several columns share a target: G022 and G022I both fill
	 * sender.name, G023 and G023I fill sender.address, and g082I and g083I repeat recipient.name
	 * and recipient.address. Child collections are not mapped here; execute loads them from other
	 * tables.
	 */
	private void define(){
		addFieldImport("g011", new FieldImport("g011", "kind", null));
		addFieldImport("g013", new FieldImport("g013", "permission", null));
		addFieldImport("GTIR", new FieldImport("GTIR", "tir", null));
		addFieldImport("GA", new FieldImport("GA", "registrationNumber", null));
		addFieldImport("K_CELI", new FieldImport("K_CELI", "objective.code", null));
		addFieldImport("KOD_PPU", new FieldImport("KOD_PPU", "notification.code", null));
		addFieldImport("g542", new FieldImport("g542", "declarationDate", new CastDateToDate()));
		addFieldImport("N07", new FieldImport("N07", "acceptNumber", null));
		addFieldImport("SBLANK", new FieldImport("SBLANK", "seriesBlank", null));
		addFieldImport("NBLANK", new FieldImport("NBLANK", "numberBlank", null));
		addFieldImport("G251", new FieldImport("G251", "borderTransport25.code", null));
		addFieldImport("G521", new FieldImport("G521", "measure.code", null));
		addFieldImport("G531", new FieldImport("G531", "recipientCountry53.code", null));
		addFieldImport("G53", new FieldImport("G53", "recipientCountry53.short", null));
		addFieldImport("G534_Z", new FieldImport("G534_Z", "customs53.code", null));
		addFieldImport("G532", new FieldImport("G532", "customsDestination", null));
		addFieldImport("G534_S", new FieldImport("G534_S", "customsTmpStoreCode", null));
		addFieldImport("GI_A11", new FieldImport("GI_A11", "customs11I.code", null));
		addFieldImport("GI_A12", new FieldImport("GI_A12", "customs11I.name", null));
		addFieldImport("GE_A11", new FieldImport("GE_A11", "customs11E.code", null));
		addFieldImport("GE_A12", new FieldImport("GE_A12", "customs11E.name", null));
		addFieldImport("GT_A2", new FieldImport("GT_A2", "routeMovement", null));
		addFieldImport("GC1", new FieldImport("GC1", "dateDelivery", new CastDateToDate()));
		addFieldImport("GC2", new FieldImport("GC2", "inspection.code", null));
		addFieldImport("G021", new FieldImport("G021", "sender.code", null));
		addFieldImport("G022", new FieldImport("G022", "sender.name", null));
		addFieldImport("G023", new FieldImport("G023", "sender.address", null));		
		addFieldImport("G022I", new FieldImport("G022I", "sender.name", null));
		addFieldImport("G023I", new FieldImport("G023I", "sender.address", null));
		addFieldImport("G027", new FieldImport("G027", "senderCountry02.code", null));
		addFieldImport("g081", new FieldImport("g081", "recipient.code", null));
		addFieldImport("g082", new FieldImport("g082", "recipient.name", null));
		addFieldImport("g083", new FieldImport("g083", "recipient.address", null));		
		addFieldImport("g082I", new FieldImport("g082I", "recipient.name", null));
		addFieldImport("g083I", new FieldImport("g083I", "recipient.address", null));
		addFieldImport("G087", new FieldImport("G087", "recipientCountry08.code", null));
		addFieldImport("g141", new FieldImport("g141", "declarant.code", null));
		addFieldImport("g142", new FieldImport("g142", "declarant.name", null));
		addFieldImport("g143", new FieldImport("g143", "declarant.address", null));		
		addFieldImport("G144", new FieldImport("G144", "lastNameDriver", null));
		addFieldImport("G1441", new FieldImport("G1441", "firstNameDriver", null));
		addFieldImport("G1442", new FieldImport("G1442", "middleNameDriver", null));
		addFieldImport("G14TD", new FieldImport("G14TD", "document14.code", null));
		addFieldImport("G14SD", new FieldImport("G14SD", "documentSeries14", null));
		addFieldImport("G14ND", new FieldImport("G14ND", "documentNumber14", null));
		addFieldImport("G14DD", new FieldImport("G14DD", "documentDate14", new CastDateToDate()));
		addFieldImport("G147", new FieldImport("G147", "declarantCountry147.code", null));
		addFieldImport("G149", new FieldImport("G149", "declarantCountry149.code", null));
		addFieldImport("G148", new FieldImport("G148", "personalNumber14", null));		
		addFieldImport("G04", new FieldImport("G04", "specAmount", new CastDoubleToShort()));
		addFieldImport("g06", new FieldImport("g06", "placeAmount", null));
		addFieldImport("G15A", new FieldImport("G15A", "senderCountry.code", null));
		addFieldImport("g15", new FieldImport("g15", "senderCountry.short", null));
		addFieldImport("g17a", new FieldImport("g17a", "recipientCountry.code", null));
		addFieldImport("g17", new FieldImport("g17", "recipientCountry.short", null));		
		addFieldImport("G181", new FieldImport("G181", "chassisNumber", null));
		addFieldImport("g19", new FieldImport("g19", "isContainer", new CastStringToBoolean()));
		addFieldImport("g222", new FieldImport("g222", "totalCost", new CastToDouble()));
		addFieldImport("g23a", new FieldImport("g23a", "currencyRatio", new CastCurrencyRatio()));
		addFieldImport("g12", new FieldImport("g12", "customCost", new CastToDouble()));
		addFieldImport("g23", new FieldImport("g23", "currencyExchange.currency", new CastToDouble()));
		addFieldImport("G47_KS", new FieldImport("G47_KS", "currencyExchangeEUR.currency", new CastToDouble()));
		addFieldImport("G551", new FieldImport("G551", "customs55.code", null));
		addFieldImport("G552", new FieldImport("G552", "customs55.name", null));
		addFieldImport("G553", new FieldImport("G553", "customsAddress55", null));
		addFieldImport("G554", new FieldImport("G554", "customsStore55.code", null));
		addFieldImport("G522", new FieldImport("G522", "regDocNumber52", null));		
		addFieldImport("G501A", new FieldImport("G501A", "bank502.code", null));
		addFieldImport("G501", new FieldImport("G501", "bank502.name", null));
		addFieldImport("G502", new FieldImport("G502", "bank502.address", null));
		addFieldImport("G504", new FieldImport("G504", "typeExcise50", null));
		addFieldImport("G5041", new FieldImport("G5041", "countExcise50", new CastDoubleToInteger()));
		addFieldImport("G505", new FieldImport("G505", "dutyCustomConvoy50", new CastDoubleToInteger()));
		addFieldImport("g543", new FieldImport("g543", "customAgent.licenseNumber", null));
		addFieldImport("g541", new FieldImport("g541", "customAgent.name", null));
		addFieldImport("g547", new FieldImport("g547", "declarantSubCode", null));
		addFieldImport("g545", new FieldImport("g545", "establishedPosition", null));
		addFieldImport("g546", new FieldImport("g546", "establishedNameAgent", null));
		addFieldImport("g548", new FieldImport("g548", "certificateNumber", null));
		addFieldImport("g544", new FieldImport("g544", "outNumber", null));
	}
}
