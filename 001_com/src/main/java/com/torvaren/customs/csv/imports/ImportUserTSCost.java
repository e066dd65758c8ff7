/*
 * Imports user transport-cost classifier rows from CSV, in a normal pass and an optional forced
 * pass linked through a session object. The normal pass, store() or store(false), saves new rows,
 * but a row that already matches a stored record under the "Insert" example filter is not saved;
 * its line number goes into the session under "UserTSCostExistingPositions". A later store(true)
 * reads and removes that list, considers only those lines and skips the duplicate check. Country,
 * currency and unit fields are completed from classifiers valid on the current date.
 */
package com.torvaren.customs.csv.imports;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;

public class ImportUserTSCost implements PaymentConstants {
	
	private Context ctx;
	
	private CSVParser parser;
	
	public ImportUserTSCost(Context ctx, CSVParser parser) {
		this.ctx = ctx;
		this.parser = parser;
	}

	public void store() throws Exception {
		
		store(false);

	}
	
	public void store(boolean forceSave) throws Exception {

		Type type = ctx.getTypeFactory().getType("UserTSCostClassifier");
		String[] line = null;
		
		// Counts physical rows, with the header as 1, so the first data row is 2; it is
		// incremented before any skip so line numbers match between the two passes.
		short lineIndex = 1;
		
		List<Short> existingPositions = new ArrayList<Short>();

		// The list is removed at once, so it serves a single forced pass, and a normal pass also
		// discards any stale list.
		List<Short> forceSavePositions = (List<Short>) ctx.getSessionObject("UserTSCostExistingPositions");
		ctx.removeSessionObject("UserTSCostExistingPositions");
		
		// A forced pass with no saved positions stores nothing.
		if(forceSave && (forceSavePositions == null || forceSavePositions.size() == 0)) {
			return;
		}
		
		parser.readNext();
		while ((line = parser.readNext()) != null) {
			lineIndex++;
			if (line.length == 0) {
				continue;
			}
			// lineIndex is autoboxed to Short, which matches the Short entries added during the
			// normal pass.
			if(forceSave && !forceSavePositions.contains(lineIndex)) {
				continue;
			}
			//убираем крайние пробелы во всех принятых линиях
			for (int j = 0; j < line.length; j++) {
				line[j] = line[j].trim();
			}
			// Columns: 0 code, 1 name, 2 country alpha-2, 3 cost, 4 currency code, 5 quantity, 6
			// unit code, 7 start date, 8 end date, dates as dd.MM.yyyy; rows without a code are
			// skipped.
			String code = line[0];
			if (code.length() == 0) {
				continue;
			}
			
			String country = line.length > 2 ? line[2] : "";
			
			Instance tsCost = type.newInstance();
			
			SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
			Date onDate = null;
			// A missing or unparseable start date becomes the current date; a missing end date
			// becomes a fixed far-future date.
			try {
				onDate = line.length > 7 ? format.parse(line[7]) : null;
			} catch (ParseException e) {}
			if(onDate == null) {
				onDate = Util.getCurrentDate();
			}
			
			Date offDate = null;
			try {
				offDate = line.length > 8 ? format.parse(line[8]) : null;
			} catch (ParseException e) {}
			if(offDate == null) {
				offDate = format.parse("01.01.2100");
			}
			
			// A row whose end date is before its start date is dropped without notice; equal dates
			// are kept.
			if(offDate.before(onDate)) {
				continue;
			}
				
			Util.set(tsCost, code, "code");
			Util.set(tsCost, country, "countryAlpha2");
			Util.set(tsCost, onDate, "onDate");
			Util.set(tsCost, offDate, "offDate");
			
			// At this point the example holds only code, country and the two dates, so the
			// duplicate lookup is driven by those fields.
			if(!forceSave) {
				
				Collection<Instance> col = 
						((PredictableType) type).filterByExample("Insert", tsCost).getInstances();
				
				if(col != null && col.size() > 0) {
					existingPositions.add(new Short(lineIndex));
					continue;
				}
			
			}
				
			
			String name = (line.length > 1) ? line[1] : "";
			// Names longer than 2000 characters are cut to their first 2000.
			Util.set(tsCost, (name != null && name.length() > 2000) ? name.substring(0, 2000) : name, "name");

			if (country.length() > 0) {
				setCountryCodeByAlpha2(ctx, tsCost);
			}

			if (line.length > 3) {
				try {
					// The value parsed as Double is turned into text and rounded half-up to two
					// places, so 12.345 becomes 12.35; if parsing gives null, the text "null"
					// makes BigDecimal throw, and the cost stays unset.
					BigDecimal res = new BigDecimal(Format.b(Double.class,line[3])+"").setScale(2, BigDecimal.ROUND_HALF_UP);
					Util.set(tsCost, new Double(res.doubleValue()), "cost");
				} catch(NumberFormatException e) {}
			}

			String currencyCode = (line.length > 4) ? line[4] : "";
			Util.set(tsCost, currencyCode, "currencyCode");
			if (currencyCode.length() > 0) {
				setCurrencyAlpha3ByCode(ctx, tsCost);
			}

			Object quantity = (line.length > 5) ? Format.b(Double.class, line[5]) : null;
			// A missing or unparsed quantity defaults to 1.0.
			Util.set(tsCost, quantity == null ? new Double(1.0) : quantity, "goodsQuantity");
			
			String unitCode = (line.length > 6) ? line[6] : "";
			Util.set(tsCost, unitCode, "unitCode");
			if (unitCode.length() > 0) {
				setUnitShortByCode(ctx, tsCost);
			}
			
			Util.set(tsCost, Boolean.FALSE, "isSystem");
			
			tsCost.store();
		} 
		
		// Written only when duplicates were found, for the follow-up forced call to read.
		if(existingPositions.size() > 0) {
			ctx.putSessionObject("UserTSCostExistingPositions", existingPositions);
		}
		
	}
	
	/**
	 * The three lookups work the same way: an example with the code and the current date as both
	 * start and end goes through the "OnOff" filter, and only a single match updates the instance;
	 * with no match or several, it is left unchanged.
	 */
	private void setCountryCodeByAlpha2(Context ctx, Instance currentInstance) {
		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
		Instance ex = type.newInstance();
		String code = (String)Util.get(currentInstance, "countryAlpha2");
		Util.set(ex, code, "alpha2");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
		if (col.size() == 1) {
			String name = (String)Util.get(col.iterator().next(),"code");
			Util.set(currentInstance, name, "countryCode");
		}
	}

	private void setCurrencyAlpha3ByCode(Context ctx, Instance currentInstance) {
		Type type = ctx.getTypeFactory().getType("CurrencyClassifier");
		Instance ex = type.newInstance();
		String code = (String)Util.get(currentInstance, "currencyCode");
		Util.set(ex, code, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
		// The currency code is replaced by the classifier's own code along with its alpha-3.
		if (col.size() == 1) {
			String name = (String)Util.get(col.iterator().next(),"alpha3");
			code = (String)Util.get(col.iterator().next(),"code");
			Util.set(currentInstance, code, "currencyCode");
			Util.set(currentInstance, name, "currencyAlpha3");
		}
	}
	
	private void setUnitShortByCode(Context ctx, Instance currentInstance) {
		Type type = ctx.getTypeFactory().getType("UnitClassifier");
		Instance ex = type.newInstance();
		String code = (String)Util.get(currentInstance, "unitCode");
		Util.set(ex, code, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
		if (col.size() == 1) {
			String name = (String)Util.get(col.iterator().next(),"short");
			code = (String)Util.get(col.iterator().next(),"code");
			Util.set(currentInstance, name, "unitShort");
			Util.set(currentInstance, code, "unitCode");
		}
	}

}
