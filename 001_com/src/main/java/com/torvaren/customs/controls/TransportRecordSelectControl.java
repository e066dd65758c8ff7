/*
 * Fills a form's transport fields from one selected transport record. After the superclass builds
 * its JSON, createJSON takes the instance held in the session under "_form". When exactly one
 * record matched, it copies country, transport kind or type, mark, model, VIN and registration
 * number from that record into the instance. Each copied value also goes into one Choice, which is
 * added to the control definition. The type name of the form instance, the currentName parameter
 * and the declaration date decide which target paths are written. The two private helpers look up
 * a classifier name for a code, and only TDTSTransport forms use them.
 */
package com.torvaren.customs.controls;

import com.torvaren.customs.controls.json.Choice;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;

public class TransportRecordSelectControl extends SynchronizeControl {
	
	/**
	 * Runs the superclass step first, then copies fields onto the form instance. Every target that
	 * is copied gets a value, and an empty string when the source is null or empty, so fields left
	 * over from an earlier selection are cleared. The same value is always written to both the
	 * Choice and the instance, which keeps the JSON and the model in step.
	 */
	@Override
	protected void createJSON(Collection<Instance> col, Parameters param, String name) throws Exception{		
		super.createJSON(col, param, name);
		// The session object "_form" must exist and be a Form. Its instance is what every Util.set
		// below writes to.
		Form form = (Form) current.getSessionObject("_form");
		Instance in = form.getInstance();
		Type type = in.getType();
		// These flags group the type names so the later branches can pick the target paths. A type
		// that matches none of them still gets the date-dependent fields, the VIN and the
		// registration number, but no EPI-specific fields.
		boolean isDT = type.getName().equals("DTDATransportMeans") || type.getName().equals("DTBorderTransportMeans");
		boolean isEPIAuto = type.getName().equals("EpiAutoTransportMainDetails") || type.getName().equals("EpiAutoTransportDetails") || type.getName().equals("EpiAutoCargoTransportDetails");
		boolean isEPIRW = type.getName().equals("EpiRailwayTransportMainDetails") || type.getName().equals("EpiRailwayTransportDetails") || type.getName().equals("EpiRailwayCargoTransportDetails");
		boolean isEPIAir = type.getName().equals("EpiAirTransportDetails");
		boolean isTDTS = type.getName().equals("TDTSTransport");
		boolean isTD = type.getName().equals("TDDATransportMeans");
		// The date is read through the instance's declaration attribute. It may come back null,
		// and a null date sends control to the newer classifier branch below.
		Date declDate = (Date) Util.get((Instance) Util.get(in, "declaration"), "declarationDate");		
		// declarations dated before this use kind/mark codes, later ones use transport type/mark classifiers
		Date controlDate = new SimpleDateFormat("dd.MM.yyyy").parse("01.08.2017");
		
		// Only a single match is copied. With zero records, or several, nothing is written here
		// and no Choice is added, so the form keeps whatever the superclass step left.
		if(col.size() == 1){
			Instance sub = col.iterator().next();
			Choice ch = new Choice();			
			
			// The country code is read once here and used by whichever of the three identifier
			// blocks below matches.
			String strAttr = (String) Util.get(sub, "countryCode");
			
			// currentName tells which identifier field triggered the lookup, and that picks the
			// nationality target: transportMeansNationality, its First variant or its Second
			// variant.
			if (param.get("currentName").equals("transportRecord.transportIdentifier")){
				if (strAttr != null && strAttr.length()>0){
					ch.add("transportMeansNationality.code","", strAttr, 0);
					Util.set(in, strAttr, "transportMeansNationality.code");
				}else{
					ch.add("transportMeansNationality.code","", "", 0);
					Util.set(in, "", "transportMeansNationality.code");
				}

				strAttr = (String) Util.get(sub, "countryAlpha2");
				if (strAttr != null && strAttr.length()>0){
					ch.add("transportMeansNationality.alpha2","", strAttr, 0);
					Util.set(in, strAttr, "transportMeansNationality.alpha2");
				}else{
					ch.add("transportMeansNationality.alpha2","", "", 0);
					Util.set(in, "", "transportMeansNationality.alpha2");
				}
			}
			
			if (param.get("currentName").equals("transportRecordFirst.transportIdentifier")){
				
				// strAttr still holds countryCode at this point. currentName can equal only one of
				// the three identifier names, so the countryAlpha2 read in the block above never
				// ran when this block runs.
				if (strAttr != null && strAttr.length()>0){
					ch.add("transportMeansNationalityFirst.code","", strAttr, 0);
					Util.set(in, strAttr, "transportMeansNationalityFirst.code");
				}else{
					ch.add("transportMeansNationalityFirst.code","", "", 0);
					Util.set(in, "", "transportMeansNationalityFirst.code");
				}

				strAttr = (String) Util.get(sub, "countryAlpha2");
				if (strAttr != null && strAttr.length()>0){
					ch.add("transportMeansNationalityFirst.alpha2","", strAttr, 0);
					Util.set(in, strAttr, "transportMeansNationalityFirst.alpha2");
				}else{
					ch.add("transportMeansNationalityFirst.alpha2","", "", 0);
					Util.set(in, "", "transportMeansNationalityFirst.alpha2");
				}
			}
			
			if (param.get("currentName").equals("transportRecordSecond.transportIdentifier")){
				
				// As in the First block, strAttr still holds countryCode here, because the two
				// earlier blocks cannot have matched.
				if (strAttr != null && strAttr.length()>0){
					ch.add("transportMeansNationalitySecond.code","", strAttr, 0);
					Util.set(in, strAttr, "transportMeansNationalitySecond.code");
				}else{
					ch.add("transportMeansNationalitySecond.code","", "", 0);
					Util.set(in, "", "transportMeansNationalitySecond.code");
				}

				strAttr = (String) Util.get(sub, "countryAlpha2");
				if (strAttr != null && strAttr.length()>0){
					ch.add("transportMeansNationalitySecond.alpha2","", strAttr, 0);
					Util.set(in, strAttr, "transportMeansNationalitySecond.alpha2");
				}else{
					ch.add("transportMeansNationalitySecond.alpha2","", "", 0);
					Util.set(in, "", "transportMeansNationalitySecond.alpha2");
				}
			}
			
			// The cut-off is midnight of the parsed date in the default time zone. A declaration
			// dated the day before the cut-off takes this branch and fills transportKindCode and
			// transportMarkCode. A declaration dated on the cut-off day itself is not before it,
			// so it takes the else branch and fills TypeTransportCode and MarkiTSCode.
			if (declDate != null && declDate.before(controlDate)) {
				strAttr = (String) Util.get(sub, "kindCode");
				if (strAttr != null && strAttr.length()>0){
					ch.add("transportKindCode.code","", strAttr, 0);
					Util.set(in, strAttr, "transportKindCode.code");
					// Only TDTSTransport forms also store a kind name, which is looked up in the
					// classifier rather than copied from the record.
					if (type.getName().equals("TDTSTransport")){						
						String kindName = defineTransportKindByCode(current, strAttr);
						ch.add("transportKindCode.name","", kindName, 0);
						Util.set(in, kindName, "transportKindCode.name");
					}
				}else{
					ch.add("transportKindCode.code","", "", 0);
					Util.set(in, "", "transportKindCode.code");
					if (type.getName().equals("TDTSTransport")){
						ch.add("transportKindCode.name","", "", 0);
						Util.set(in, "", "transportKindCode.name");
					}
				}	

				strAttr = (String) Util.get(sub, "markCode");
				if (strAttr != null && strAttr.length()>0){
					ch.add("transportMarkCode.code","", strAttr, 0);
					Util.set(in, strAttr, "transportMarkCode.code");
				}else{
					ch.add("transportMarkCode.code","", "", 0);
					Util.set(in, "", "transportMarkCode.code");
				}

				strAttr = (String) Util.get(sub, "markName");
				if (strAttr != null && strAttr.length()>0){
					ch.add("transportMarkCode.name","", strAttr, 0);
					Util.set(in, strAttr, "transportMarkCode.name");
				}else{
					ch.add("transportMarkCode.name","", "", 0);
					Util.set(in, "", "transportMarkCode.name");
				}
			} else {
				// This is the newer classifier set. Both the typeTransportCode and the markiTS
				// attributes of the record map onto capitalised target paths.
				strAttr = (String) Util.get(sub, "typeTransportCode");
				if (strAttr != null && strAttr.length()>0){
					ch.add("TypeTransportCode.code", "", strAttr, 0);
					Util.set(in, strAttr, "TypeTransportCode.code");
					if (type.getName().equals("TDTSTransport")){						
						// The helper returns an empty string unless exactly one classifier entry
						// matches the code, so an unknown code leaves the name blank.
						String kindName = defineTypeTransportByCode(current, strAttr);
						ch.add("TypeTransportCode.name","", kindName, 0);
						Util.set(in, kindName, "TypeTransportCode.name");
					}
				}else{
					ch.add("TypeTransportCode.code","", "", 0);
					Util.set(in, "", "TypeTransportCode.code");
					if (type.getName().equals("TDTSTransport")){
						ch.add("TypeTransportCode.name","", "", 0);
						Util.set(in, "", "TypeTransportCode.name");
					}					
				}	

				strAttr = (String) Util.get(sub, "markiTSCode");
				if (strAttr != null && strAttr.length()>0){
					ch.add("MarkiTSCode.code","", strAttr, 0);
					Util.set(in, strAttr, "MarkiTSCode.code");
				}else{
					ch.add("MarkiTSCode.code","", "", 0);
					Util.set(in, "", "MarkiTSCode.code");
				}

				strAttr = (String) Util.get(sub, "markiTSName");
				if (strAttr != null && strAttr.length()>0){
					ch.add("MarkiTSCode.name","", strAttr, 0);
					Util.set(in, strAttr, "MarkiTSCode.name");
				}else{
					ch.add("MarkiTSCode.name","", "", 0);
					Util.set(in, "", "MarkiTSCode.name");
				}
				// TDDATransportMeans forms also get the mark name as their modelName, written
				// after MarkiTSCode.name from the same source attribute.
				if (isTD){
					strAttr = (String) Util.get(sub, "markiTSName");
					if (strAttr != null && strAttr.length()>0){
						ch.add("modelName","", strAttr, 0);
						Util.set(in, strAttr, "modelName");
					}else{
						ch.add("modelName","", "", 0);
						Util.set(in, "", "modelName");
					}
				}				
			}
			
			// The VIN path is prefixed with this control's name. It is written for every form
			// type, unlike the type-specific paths.
			strAttr = (String) Util.get(sub, "vin");
			if (strAttr != null && strAttr.length()>0){
				ch.add(name+".vin","", strAttr, 0);
				Util.set(in, strAttr, name+".vin");
			}else{
				ch.add(name+".vin","", "", 0);
				Util.set(in, "", name+".vin");
			}	
			// DT and TDTSTransport forms have no registration number under the control's name, so
			// this pair is skipped for them.
			if (!isDT && !isTDTS){
				strAttr = (String) Util.get(sub, "transportNumReg");
				if (strAttr != null && strAttr.length()>0){
					ch.add(name+".transportNumReg","", strAttr, 0);
					Util.set(in, strAttr, name+".transportNumReg");
				}else{
					ch.add(name+".transportNumReg","", "", 0);
					Util.set(in, "", name+".transportNumReg");
				}
			}
			
			// The EPI branches run after the shared fields and can write the same source values to
			// more paths. Railway main details use the transportNationality and transportType
			// paths, while the other two railway types use country and type.
			if (isEPIRW){
				if (type.getName().equals("EpiRailwayTransportMainDetails")){
					strAttr = (String) Util.get(sub, "countryCode");
					if (strAttr != null && strAttr.length()>0){
						ch.add("transportNationality.code", "", strAttr, 0);
						Util.set(in, strAttr, "transportNationality.code");
					} else {
						ch.add("transportNationality.code", "", "", 0);
						Util.set(in, "", "transportNationality.code");
					}
					
					strAttr = (String) Util.get(sub, "countryAlpha2");
					if (strAttr != null && strAttr.length()>0){
						ch.add("transportNationality.alpha2", "", strAttr, 0);
						Util.set(in, strAttr, "transportNationality.alpha2");
					} else {
						ch.add("transportNationality.alpha2", "", "", 0);
						Util.set(in, "", "transportNationality.alpha2");
					}
					strAttr = (String) Util.get(sub, "typeTransportCode");
					if (strAttr != null && strAttr.length() > 0) {
						ch.add("transportType.code", "", strAttr, 0);
						Util.set(in, strAttr, "transportType.code");
					} else {
						ch.add("transportType.code", "", "", 0);
						Util.set(in, "", "transportType.code");
					}
				} else if (type.getName().equals("EpiRailwayTransportDetails") || type.getName().equals("EpiRailwayCargoTransportDetails")){
					strAttr = (String) Util.get(sub, "countryCode");
					if (strAttr != null && strAttr.length()>0){
						ch.add("country.code", "", strAttr, 0);
						Util.set(in, strAttr, "country.code");
					} else {
						ch.add("country.code", "", "", 0);
						Util.set(in, "", "country.code");
					}
					
					strAttr = (String) Util.get(sub, "countryAlpha2");
					if (strAttr != null && strAttr.length()>0){
						ch.add("country.alpha2", "", strAttr, 0);
						Util.set(in, strAttr, "country.alpha2");
					} else {
						ch.add("country.alpha2", "", "", 0);
						Util.set(in, "", "country.alpha2");
					}
					strAttr = (String) Util.get(sub, "typeTransportCode");
					if (strAttr != null && strAttr.length() > 0) {
						ch.add("type.code", "", strAttr, 0);
						Util.set(in, strAttr, "type.code");
					} else {
						ch.add("type.code", "", "", 0);
						Util.set(in, "", "type.code");
					}
				}
			} else if (isEPIAuto) {
				// Main and detail auto forms fill nationality, type, mark and model. The cargo
				// variant fills only country and type.
				if (type.getName().equals("EpiAutoTransportMainDetails") || type.getName().equals("EpiAutoTransportDetails")){
					strAttr = (String) Util.get(sub, "countryCode");
					if (strAttr != null && strAttr.length()>0){
						ch.add("transportNationality.code", "", strAttr, 0);
						Util.set(in, strAttr, "transportNationality.code");
					} else {
						ch.add("transportNationality.code", "", "", 0);
						Util.set(in, "", "transportNationality.code");
					}
					
					strAttr = (String) Util.get(sub, "countryAlpha2");
					if (strAttr != null && strAttr.length()>0){
						ch.add("transportNationality.alpha2", "", strAttr, 0);
						Util.set(in, strAttr, "transportNationality.alpha2");
					} else {
						ch.add("transportNationality.alpha2", "", "", 0);
						Util.set(in, "", "transportNationality.alpha2");
					}
					strAttr = (String) Util.get(sub, "typeTransportCode");
					if (strAttr != null && strAttr.length() > 0) {
						ch.add("transportType.code", "", strAttr, 0);
						Util.set(in, strAttr, "transportType.code");
					} else {
						ch.add("transportType.code", "", "", 0);
						Util.set(in, "", "transportType.code");
					}
					strAttr = (String) Util.get(sub, "markiTSCode");
					if (strAttr != null && strAttr.length()>0){
						ch.add("transportMark.code", "", strAttr, 0);
						Util.set(in, strAttr, "transportMark.code");
					} else {
						ch.add("transportMark.code", "", "", 0);
						Util.set(in, "", "transportMark.code");
					}
					
					strAttr = (String) Util.get(sub, "markiTSName");
					if (strAttr != null && strAttr.length()>0){
						ch.add("transportModel", "", strAttr, 0);
						Util.set(in, strAttr, "transportModel");
					} else {
						ch.add("transportModel", "", "", 0);
						Util.set(in, "", "transportModel");
					}
					// The main details form keeps the model a second time as modelName, next to
					// transportModel.
					if (type.getName().equals("EpiAutoTransportMainDetails")){
						strAttr = (String) Util.get(sub, "markiTSName");
						if (strAttr != null && strAttr.length()>0){
							ch.add("modelName", "", strAttr, 0);
							Util.set(in, strAttr, "modelName");
						} else {
							ch.add("modelName", "", "", 0);
							Util.set(in, "", "modelName");
						}
					}
					// This form is not DT or TDTS, so it has already received name plus
					// ".transportNumReg" above. Here the same number also goes to
					// transportDetails.transportNumReg.
					if (type.getName().equals("EpiAutoTransportDetails")){
						strAttr = (String) Util.get(sub, "transportNumReg");
						if (strAttr != null && strAttr.length()>0){
							ch.add("transportDetails.transportNumReg", "", strAttr, 0);
							Util.set(in, strAttr, "transportDetails.transportNumReg");
						} else {
							ch.add("transportDetails.transportNumReg", "", "", 0);
							Util.set(in, "", "transportDetails.transportNumReg");
						}
					}
				} else if (type.getName().equals("EpiAutoCargoTransportDetails")){
					strAttr = (String) Util.get(sub, "countryCode");
					if (strAttr != null && strAttr.length()>0){
						ch.add("country.code", "", strAttr, 0);
						Util.set(in, strAttr, "country.code");
					} else {
						ch.add("country.code", "", "", 0);
						Util.set(in, "", "country.code");
					}
					
					strAttr = (String) Util.get(sub, "countryAlpha2");
					if (strAttr != null && strAttr.length()>0){
						ch.add("country.alpha2", "", strAttr, 0);
						Util.set(in, strAttr, "country.alpha2");
					} else {
						ch.add("country.alpha2", "", "", 0);
						Util.set(in, "", "country.alpha2");
					}
					strAttr = (String) Util.get(sub, "typeTransportCode");
					if (strAttr != null && strAttr.length() > 0) {
						ch.add("type.code", "", strAttr, 0);
						Util.set(in, strAttr, "type.code");
					} else {
						ch.add("type.code", "", "", 0);
						Util.set(in, "", "type.code");
					}					
				}
			} else if (isEPIAir){
				// Air details fill only nationality and transport type. Mark and model are not
				// copied.
				if (type.getName().equals("EpiAirTransportDetails")){
					strAttr = (String) Util.get(sub, "countryCode");
					if (strAttr != null && strAttr.length()>0){
						ch.add("transportNationality.code", "", strAttr, 0);
						Util.set(in, strAttr, "transportNationality.code");
					} else {
						ch.add("transportNationality.code", "", "", 0);
						Util.set(in, "", "transportNationality.code");
					}
					
					strAttr = (String) Util.get(sub, "countryAlpha2");
					if (strAttr != null && strAttr.length()>0){
						ch.add("transportNationality.alpha2", "", strAttr, 0);
						Util.set(in, strAttr, "transportNationality.alpha2");
					} else {
						ch.add("transportNationality.alpha2", "", "", 0);
						Util.set(in, "", "transportNationality.alpha2");
					}
					strAttr = (String) Util.get(sub, "typeTransportCode");
					if (strAttr != null && strAttr.length() > 0) {
						ch.add("transportType.code", "", strAttr, 0);
						Util.set(in, strAttr, "transportType.code");
					} else {
						ch.add("transportType.code", "", "", 0);
						Util.set(in, "", "transportType.code");
					}
				}
			}
			// All the collected values are added as one Choice, and only after every branch has
			// run, so the client receives the whole set at once.
			this.definition.addChoice(ch);
		}
	}
	
	/**
	 * Builds an example instance holding the code, a null name, and the current date as both
	 * onDate and offDate. It then filters TransportKindClassifier by that example using the
	 * "OnOff" filter. The name is returned only when exactly one entry matches; zero or several
	 * matches give an empty string. The cast assumes the type returned by the factory is a
	 * PredictableType.
	 */
	private String defineTransportKindByCode(Context ctx, String code) {
		Type type = ctx.getTypeFactory().getType("TransportKindClassifier");
		Collection<Instance> col;
		String name;
		
		Instance ex = type.newInstance();
		Util.set(ex, code, "code");
		Util.set(ex, null, "name");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
		
		if(col.size() == 1){
			name = (String) Util.get(col.iterator().next(), "name");
			return name;
		}		
		return "";	
	}	
	
	/**
	 * Works the same way as the kind lookup, but against TypeTransportClassifier. The newer-branch
	 * codes go through this helper, so a code matched against the wrong classifier would resolve
	 * to an empty name.
	 */
	private String defineTypeTransportByCode(Context ctx, String code) {
		Type type = ctx.getTypeFactory().getType("TypeTransportClassifier");
		Collection<Instance> col;
		String name;
		
		Instance ex = type.newInstance();
		Util.set(ex, code, "code");
		Util.set(ex, null, "name");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
		
		if(col.size() == 1){
			name = (String) Util.get(col.iterator().next(), "name");
			return name;
		}		
		return "";	
	}	
}
