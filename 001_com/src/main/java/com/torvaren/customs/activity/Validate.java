/*
 * Runs the validation controls over the form's instance and stores the filtered errors in the
 * session under "errors". Validation runs only when check is "true" or the context holds no error
 * container yet; otherwise the earlier container is only filtered again. Controls run in this
 * order: CommonRuleControl (skipped for the listed declaration and ware types), then
 * UserSettingsControl, then each class named in the type's "control" annotation. All of them share
 * one map of inputs. Classifier lookup maps are kept in the session between calls.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.control.Control;
import com.torvaren.customs.control.neo.CommonRuleControl;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.UKey;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.error.ErrorContainer;
import com.torvaren.ujs.engine.error.TemplateControlError;
import com.torvaren.ujs.engine.tag.Form;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.hibernate.Session;

public class Validate implements Activity
{
    private static final Logger log = Logger.getLogger(Validate.class);
	
	public void process (
			Context ctx,		
			ActionMapping mapping,	
			HttpServletRequest request,	
			HttpServletResponse response,
			Parameters param  
		) throws Exception
	{
		// This Hibernate session goes into the shared map under SESSION, and the marking lookup
		// takes its JDBC connection from there.
		Session session = (Session) request.getSession().getAttribute("hibernate_session");
		Form form = (Form) ctx.getSessionObject("_form");
		// The template is built first because it serves twice: as skip.errors for the controls,
		// and as the filter applied to the final error list.
		TemplateControlError template = getTemplate(param);
		String check = param.getParameterValue("check");
		Form userForm=(Form)request.getSession().getAttribute("_user");
		Instance user=userForm.getInstance();
   
		// When neither condition holds, the container from an earlier run is reused and only the
		// filter below is applied.
		if("true".equals(check) || ctx.getErrorContainer() == null){
	     Type type = form.getType();
	     
		 // Per-session cache of classifier maps, keyed by classifier name, each mapping UKey to
		 // Boolean. It is created with empty maps on the first call and put back into the session
		 // after validation, so later calls receive the same map objects.
		 Map<String, HashMap<UKey, Boolean>> mapClassifier = (Map<String, HashMap<UKey, Boolean>>) ctx.getSessionObject("mapClassifierJava");
		 if(mapClassifier == null) {
			    mapClassifier = new HashMap<String, HashMap<UKey, Boolean>>();
			 	mapClassifier.put("UnitClassifier", new HashMap<UKey, Boolean>());
			 	mapClassifier.put("CountryTSClassifier", new HashMap<UKey, Boolean>());
			 	mapClassifier.put("TransportTypeTSClassifier", new HashMap<UKey, Boolean>());
			 	mapClassifier.put("Privilege1Classifier", new HashMap<UKey, Boolean>());
			 	mapClassifier.put("Privilege2Classifier", new HashMap<UKey, Boolean>());
			 	mapClassifier.put("Privilege3Classifier", new HashMap<UKey, Boolean>());
			 	mapClassifier.put("Privilege4Classifier", new HashMap<UKey, Boolean>());
				mapClassifier.put("CommonCancellationBaseClassifier", new HashMap<UKey, Boolean>());
			 	mapClassifier.put("CommonCorrectionBaseClassifier", new HashMap<UKey, Boolean>());
			 	mapClassifier.put("BelarusBorderCustomsClassifier", new HashMap<UKey, Boolean>());
			 	mapClassifier.put("NomenclatureClassifier", new HashMap<UKey, Boolean>());
			 	mapClassifier.put("CurrencyClassifier", new HashMap<UKey, Boolean>());
			 	mapClassifier.put("PurposeMovingClassifier", new HashMap<UKey, Boolean>());
			 	mapClassifier.put("DocAdditionalInfoClassifier", new HashMap<UKey, Boolean>());
			 	mapClassifier.put("PaymentTSClassifier", new HashMap<UKey, Boolean>());
			 	mapClassifier.put("FeatureTSClassifier", new HashMap<UKey, Boolean>());
			 	mapClassifier.put("RegistrationTSClassifier", new HashMap<UKey, Boolean>());
			 	mapClassifier.put("SpecialSimplifiedClassifier", new HashMap<UKey, Boolean>());
			 	mapClassifier.put("BelarusCustomsClassifier", new HashMap<UKey, Boolean>());
			 	mapClassifier.put("CommonBorderCustomsClassifier", new HashMap<UKey, Boolean>());
			 	mapClassifier.put("CostMethodTSClassifier", new HashMap<UKey, Boolean>());
			 	mapClassifier.put("UTRatesClassifier", new HashMap<UKey, Boolean>());
			 	mapClassifier.put("USRatesClassifier", new HashMap<UKey, Boolean>());
			 	mapClassifier.put("UTCategoriesClassifier", new HashMap<UKey, Boolean>());
			 	mapClassifier.put("AgentClassifier", new HashMap<UKey, Boolean>());
			 	mapClassifier.put("TrucksClassifier", new HashMap<UKey, Boolean>());
			 	mapClassifier.put("MarkiTSClassifier", new HashMap<UKey, Boolean>());
			 	mapClassifier.put("AddNomenclatureClassifier", new HashMap<UKey, Boolean>());
			 }
		 
		 // Second per-session cache, mapping UKey to arbitrary objects, created and saved the same
		 // way as the first.
		 Map<String, HashMap<UKey, Object>> mapClassifierInstance = (Map<String, HashMap<UKey, Object>>) ctx.getSessionObject("mapClassifierInstanceJava");
		 if(mapClassifierInstance == null) {
			  mapClassifierInstance = new HashMap<String, HashMap<UKey, Object>>();
		
			 mapClassifierInstance.put("UnitClassifier", new HashMap<UKey, Object>());
			 mapClassifierInstance.put("CountryTSClassifier", new HashMap<UKey, Object>());
			 mapClassifierInstance.put("CountryTariffClassifier", new HashMap<UKey, Object>());
			 mapClassifierInstance.put("NomenclatureClassifier", new HashMap<UKey, Object>());
			 mapClassifierInstance.put("SpecialRequirements", new HashMap<UKey, Object>());
			 mapClassifierInstance.put("CurrencyClassifier", new HashMap<UKey, Object>());
			 mapClassifierInstance.put("CurrencyExchangeClassifier", new HashMap<UKey, Object>());
			 mapClassifierInstance.put("AddNomenclatureClassifier", new HashMap<UKey, Object>());
			 
		 }
		
		 	Instance in = form.getInstance();
			// Every control receives this map. Keys added further down (userValues and the marking
			// sets) are present only for the matching instance types.
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("_factory_",ctx.getTypeFactory());
			map.put("_global_date_",Util.getGlobalDate(request));
			map.put("skip.errors",template);
			map.put("mapClassifier", mapClassifier);
			map.put("mapClassifierInstance", mapClassifierInstance);
			map.put("SESSION", session);
			map.put("REQUEST", request);
			map.put("iidst", param.getParameterValue("iid"));
			map.put("CONTEXT", ctx);
			map.put("user", user);
		    // The pdApplication key is present only on that page, so controls can tell it apart by
		    // whether the key exists.
		    if("pdApplication".equals(ctx.getPage())) {
			  map.put("pdApplication", true);
		    }

			String[] con = type.getAnnotation("control",true);
			try{
				List<ControlError> er = new ArrayList<ControlError>();
				// For these declaration and ware types, er starts as an empty list. For all other
				// types it starts with the CommonRuleControl results.
				if( Util.instanceOf(in, "DTUtilization") || Util.instanceOf(in, "DTUtilizationWare") || Util.instanceOf(in, "DTUS") || Util.instanceOf(in, "DTUSWare")
						|| Util.instanceOf(in, "TDDeclaration") || Util.instanceOf(in, "TDWare") || Util.instanceOf(in, "DTDeclaration") ||  Util.instanceOf(in, "DTWare")
						|| Util.instanceOf(in, "VDTDeclaration") || Util.instanceOf(in, "VDTWare")) {
					// не вызываем CommonRule для предипреждений и ошибок по ТД
				}else{
					er = new CommonRuleControl().validate(map,type,in);
				}
				// For types whose name starts with "TD", the user's "values" instances become a
				// map from description to value. When two descriptions are equal, the later one
				// wins.
				if (in.getType().toString().startsWith("TD")){
					Form fu=(Form)request.getSession().getAttribute("_user");
					Collection<Instance> col=(Collection<Instance>)Util.get(fu.getInstance(), "values");
					HashMap<String, String> userValues = new HashMap<String, String>();
					for(Instance inst: col) {
						String name = (String)Util.get(inst, "description");
						String value = (String)Util.get(inst, "value");
						userValues.put(name, value);
					}
					map.put("userValues",userValues);
				}
				 // Only DT and VDT declarations and wares get the marking and traceability code
				 // sets.
				 if(Util.instanceOf(in, "DTDeclaration") || Util.instanceOf(in, "DTWare") 
				 || Util.instanceOf(in, "VDTDeclaration") || Util.instanceOf(in, "VDTWare")){
				 	putTraceAbilityAndMarkingTnVeds(map);
				 }
				 
				// With no control annotation, no further controls run, and UserSettingsControl is
				// skipped as well.
				if(con!=null){
					Control c = (Control) Class.forName("com.torvaren.customs.control.common.UserSettingsControl").newInstance();
					er.addAll(c.validate(map,type,in));
					for(int i=0;i<con.length;i++){
						// Entries naming CommonRuleControl are skipped, since that control is
						// handled above, whether it ran or was excluded.
						if(con[i].contains("CommonRuleControl")){
						 continue;
						}
						c = (Control) Class.forName(con[i]).newInstance();
						er.addAll(c.validate(map,type,in));
					}
				}
				
				ErrorContainer container = new ErrorContainer(er);
				ctx.setErrorContainer(container);
			    ctx.putObject("validate","true");
			}
			catch(Exception e){
				log.error("Error while processing validation scripts", e);
				e.printStackTrace();
				ctx.setErrorContainer(new ErrorContainer(new ArrayList<ControlError>()));
			}
		// Both caches are saved even when validation failed.
		ctx.putSessionObject("mapClassifierJava", mapClassifier);
		ctx.putSessionObject("mapClassifierInstanceJava", mapClassifierInstance);
		}

		// The container cannot be null here: the block above sets it whenever it was null.
		List<ControlError> err = ctx.getErrorContainer().getErrors();
		List<ControlError> newList = new LinkedList<ControlError>();
		for(ControlError e:err){
			// An error is kept only if both its control type and its severity are enabled in the
			// template. The template's group set plays no part in this filter.
			if(template.getControlType().contains(e.getControlType())
			&& template.getSeverity().contains(e.getSeverity())){
				newList.add(e);
			}
		}
		ctx.putSessionObject("errors",new ErrorContainer(newList));
	}

	/**
	 * Reads the TnVedsForMarking rows whose date window covers the current timestamp and splits
	 * their codes into two sets by the type column. Rows of any other type are ignored. If the
	 * query fails, neither key is added to the map. The connection is committed at the end but not
	 * closed.
	 */
	private void putTraceAbilityAndMarkingTnVeds(Map<String, Object> map) {
		Session session = (Session) map.get("SESSION");
		Connection connection = null;
		Set<String> markingTnVeds = new HashSet<String>();
		Set<String> traceabilityTnVeds = new HashSet<String>();
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		try {
			connection = session.connection();
			StringBuilder queryBuiler = new StringBuilder("select * from TnVedsForMarking where ondate <= current_timestamp and offdate >= current_timestamp");
			preparedStatement = connection.prepareStatement(queryBuiler.toString());
			resultSet = preparedStatement.executeQuery();
			while(resultSet.next()) {
				String code = resultSet.getString("code");
				String typeMarking = resultSet.getString("type");
				if ("047".equals(typeMarking)){
					markingTnVeds.add(code);
				} else if ("048".equals(typeMarking)) {
					traceabilityTnVeds.add(code);
				}
			}
			map.put("markingTnVeds", markingTnVeds);
			map.put("traceabilityTnVeds", traceabilityTnVeds);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(resultSet != null) {
					resultSet.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			try {
				if(preparedStatement != null) {
					preparedStatement.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			try {
				if(connection != null && !connection.isClosed()) {
					connection.commit();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Each flag that is absent or equal to "true" enables its value, so a request without these
	 * parameters enables everything. For example, severity2=false with no other flags gives
	 * severities {1, 3, 4}, groups {0, 1} and types {0, 1, 2}.
	 */
	public TemplateControlError getTemplate(Parameters params){
		Set<Short> severity = new HashSet<Short>();
		String severity1 = params.getParameterValue("severity1");
		if(severity1 == null || "true".equals(severity1)){
			severity.add((short) 1);
		}
		String severity2 = params.getParameterValue("severity2");
		if(severity2 == null || "true".equals(severity2)){
			severity.add((short) 2);
		}		
		String severity3 = params.getParameterValue("severity3");
		if(severity3 == null || "true".equals(severity3)){
			severity.add((short) 3);
		}		
		String severity4 = params.getParameterValue("severity4");
		if(severity4 == null || "true".equals(severity4)){
			severity.add((short) 4);
		}
		Set<Short> group = new HashSet<Short>();
		String common = params.getParameterValue("common");
		if(common == null || "true".equals(common)){
			group.add((short) 0);
		}
		String logical = params.getParameterValue("logical");
		if(logical == null || "true".equals(logical)){
			group.add((short) 1);
		}
		Set<Short> type = new HashSet<Short>();
		String info = params.getParameterValue("info");
		if(info == null || "true".equals(info)){
			type.add((short) 0);
		}
		String warn = params.getParameterValue("warning");
		if(warn == null || "true".equals(warn)){
			type.add((short) 1);
		}
		String error = params.getParameterValue("error");
		if(error == null || "true".equals(error)){
			type.add((short) 2);
		}
		TemplateControlError t=new TemplateControlError();
		t.setControlType(type);
		t.setSeverity(severity);
		t.setGroup(group);
		return t;
	}

	/**
	 * An empty, missing or non-numeric index gives 0, because parseInt rejects both null and text
	 * with NumberFormatException.
	 */
	public int getIndex(HttpServletRequest request){
		String index = request.getParameter("index");
		if("".equals(index)){
			index = "0";
		}
		int idx = 0;
		try{ 
			idx = Integer.parseInt(index); 
		}catch(NumberFormatException e){}
		return idx;
	}
}
