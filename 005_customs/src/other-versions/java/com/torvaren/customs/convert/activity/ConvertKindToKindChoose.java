/*
 * Prepares a conversion-choice step. It reads the "prefix" request parameter and stores it,
 * together with the matching document package, in the context as "prefix" and "data". When item
 * ids are given, it stores the selected instances as a CollectionForm in the session under
 * "_types_to_convert_". getPackage maps each prefix to a child of the root package by display
 * name, and makeCollection turns the "iid" values into instances of the type named by "typeName".
 */
package com.torvaren.customs.convert.activity;

import com.torvaren.customs.util.Package;
import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.CollectionForm;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;

public class ConvertKindToKindChoose implements Activity 
{
    /**
     * These are the accepted values of the "prefix" parameter. getPackage calls equals on the
     * constants, so a null prefix is compared without an exception.
     */
    public static final String DCD = "dcd";
    public static final String DCC1 = "dcc1";
    public static final String DCC2 = "dcc2";
    public static final String FCCP = "fccp";
    public static final String DT = "dt";
    public static final String DTFROMEPI = "dtFromEPI";
    public static final String DTFROMVDT = "dtFromVDT";
    public static final String TD = "td";
    public static final String TDTS = "tdts";
    public static final String TDTSFROMEPI = "tdtsFromEPI";
    public static final String SD = "sd";
    public static final String DTS2 = "dts2";
    public static final String US = "us";
    public static final String KDT = "kdt";
    public static final String KTS = "kts";
    public static final String SOFROMTD = "soFromTD";
    public static final String VDTFROMDT = "vdtFromDT";
    public static final String SOFROMEPI = "soFromEPI";
    
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception 
	{
        String prefix = param.getParameterValue("prefix");
        ctx.putObject("prefix", prefix);
        Package pkg = getPackage(prefix);
        ctx.putObject("data", pkg);
        
        makeCollection(ctx, param);
	}
	
    /**
     * Several prefixes share a package; dt, dtFromEPI and dtFromVDT all resolve to "Декларация на
     * товары". A prefix with no branch, or null, yields null, which process still stores as
     * "data".
     */
    private Package getPackage(String prefix) {
        Package root = Package.getRoot();
        Package pkg = null;

        if (DCD.equals(prefix)) {
            pkg = root.getChildByName("ДТТ");
        } else if (DCC1.equals(prefix)) {
            pkg = root.getChildByName("ДТС-1");
        } else if (DT.equals(prefix)) {
            pkg = root.getChildByName("Декларация на товары");
        } else if (DTFROMEPI.equals(prefix)) {
            pkg = root.getChildByName("Декларация на товары");
        } else if (DTFROMVDT.equals(prefix)) {
            pkg = root.getChildByName("Декларация на товары");
        } else if (TD.equals(prefix)) {
            pkg = root.getChildByName("ЭПИ / ТД");
        } else if (TDTS.equals(prefix)) {
            pkg = root.getChildByName("Транспортное средство");
        } else if (TDTSFROMEPI.equals(prefix)) {
            pkg = root.getChildByName("Транспортное средство");
        } else if (SD.equals(prefix)) {
            pkg = root.getChildByName("Статистическая декларация");
        } else if (DTS2.equals(prefix)) {
            pkg = root.getChildByName("ДТС-2");
        } else if (US.equals(prefix)) {
            pkg = root.getChildByName("Утилизационный сбор");
        } else if (KDT.equals(prefix)) {
            pkg = root.getChildByName("КДТ");
        } else if (KTS.equals(prefix)) {
            pkg = root.getChildByName("КДТ КТС");
        } else if (SOFROMTD.equals(prefix)) {
            pkg = root.getChildByName("Сертификат");
        } else if (VDTFROMDT.equals(prefix)) {
        	pkg = root.getChildByName("Выпуск до подачи");
        } else if (SOFROMEPI.equals(prefix)) {
        	pkg = root.getChildByName("Сертификат");
        }
        return pkg;
    }
	
	 protected void makeCollection(Context ctx, Parameters param) 
	 {
	        final String []iid = param.getParameterValues("iid");
	        final String typeName = param.getParameterValue("typeName");
	        // With no iid parameter the session entry is not written, so an entry from an earlier
	        // request is neither replaced nor cleared here.
	        if ( iid != null ) {
	            final List<Instance> selected = new ArrayList<Instance>();
	            // Every id is looked up in the single type named by typeName, so all selected
	            // instances share that type.
	            Type type = ctx.getTypeFactory().getType(typeName);
	            for ( String id : iid ) {
	                // Each id must parse as a long, or Long.parseLong throws NumberFormatException
	                // and nothing is stored. Ids with no instance are skipped, so the form may
	                // hold fewer items than were sent.
	                Instance instance = type.getInstance(Long.parseLong(id));
	                if ( instance != null ) {
	                    selected.add(instance);
	                }
	            }
	            CollectionForm form = new CollectionForm(selected, type);
	            ctx.putSessionObject("_types_to_convert_", form);
	        }
	    }
}
