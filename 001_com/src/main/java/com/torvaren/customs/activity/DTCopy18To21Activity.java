/*
 * Copies the transport means of section 18 into section 21 of the declaration held in the session
 * form. For each record in DTDATransportMeans, a new instance of the DTBorderTransportMeans
 * element type is created. A fixed list of attribute paths is copied one by one with Util.get and
 * Util.set, and the record is appended and stored. Afterwards four declaration-level section 18
 * values are copied to their border counterparts.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Копирует раздел 18 в раздел 21
 * 
 */
public class DTCopy18To21Activity implements Activity {

	@SuppressWarnings("unchecked")
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		Form form = (Form)ctx.getSessionObject("_form");
		Instance decl = form.getInstance();

		Collection<Instance> g18 = (Collection<Instance>)Util.get(decl, "DTDATransportMeans");
		// Records already in section 21 are kept; each call appends one new record per section 18
		// record without checking for earlier copies.
		Collection<Instance> g21 = (Collection<Instance>)Util.get(decl, "DTBorderTransportMeans");

        // Resolved once from the declaration type, since every new record has the same element
        // type.
        Type type = getType(decl, "DTBorderTransportMeans");
		for(Instance g18i : g18){
			Instance in = type.newInstance();
			
			
			// Only the paths listed here are carried over; an attribute added to section 18 must
			// also be added here to reach section 21.
			Object code = Util.get(g18i, "transportRecord.vin");
			Util.set(in, code, "transportRecord.vin");  
			
			code = Util.get(g18i, "transportKindCode.code");
			Util.set(in, code, "transportKindCode.code");  
			
			code = Util.get(g18i, "transportMarkCode.code");
			Util.set(in, code, "transportMarkCode.code" );  
			
			code = Util.get(g18i, "transportMarkCode.name");
			Util.set(in, code, "transportMarkCode.name" );  
			
			code = Util.get(g18i, "TypeTransportCode.code");
			Util.set(in, code, "TypeTransportCode.code");  
			
			code = Util.get(g18i, "MarkiTSCode.code");
			Util.set(in, code, "MarkiTSCode.code");  
			
			code = Util.get(g18i, "MarkiTSCode.name");
			Util.set(in, code, "MarkiTSCode.name");  
			
			code = Util.get(g18i, "transportRecord.transportIdentifier");
			Util.set(in, code, "transportRecord.transportIdentifier");  
			
			code = Util.get(g18i, "transportMeansNationality.code");
			Util.set(in, code, "transportMeansNationality.code");  
			
			code = Util.get(g18i, "transportMeansNationality.alpha2");
			Util.set(in, code, "transportMeansNationality.alpha2");  
			
			code = Util.get(g18i, "transportRecordFirst.transportIdentifier");
			Util.set(in, code, "transportRecordFirst.transportIdentifier");  
			
			code = Util.get(g18i, "transportMeansNationalityFirst.code");
			Util.set(in, code, "transportMeansNationalityFirst.code");  
			
			code = Util.get(g18i, "transportMeansNationalityFirst.alpha2");
			Util.set(in, code, "transportMeansNationalityFirst.alpha2"); 
			
			code = Util.get(g18i, "transportRecordSecond.transportIdentifier");
			Util.set(in, code, "transportRecordSecond.transportIdentifier");  
			
			code = Util.get(g18i, "transportMeansNationalitySecond.code");
			Util.set(in, code, "transportMeansNationalitySecond.code");  
			
			code = Util.get(g18i, "transportMeansNationalitySecond.alpha2");
			Util.set(in, code, "transportMeansNationalitySecond.alpha2"); 
			
			// sortIndex is taken from the source record, not recomputed from the size of section
			// 21.
			code = Util.get(g18i, "sortIndex");
			Util.set(in, code, "sortIndex");  
			
			g21.add(in);
        	in.store();
		}
		
		// These values are set on the declaration itself, which this method does not store;
		// transportMeansQuantity maps to borderTransportMeansQuantity.
		Object code = Util.get(decl, "DATransportNationality.code");
		Util.set(decl, code, "BorderTransportNationality.code"); 
		code = Util.get(decl, "DATransportNationality.alpha2");
		Util.set(decl, code, "BorderTransportNationality.alpha2"); 
		code = Util.get(decl, "transportMeansQuantity");
		Util.set(decl, code, "borderTransportMeansQuantity"); 
		code = Util.get(decl, "DATransport.code");
		Util.set(decl, code, "BorderTransport.code"); 
	}
	

	/**
	 * Returns the value type declared for the named attribute on the declaration's type, here the
	 * element type of section 21.
	 */
	private Type getType(Instance decl, String name) {
        Type declType = decl.getType();
        Attribute attr = declType.getAttribute(name);
        return attr.getValueType();
    }
}
