/*
 * Builds a Cp1251 text document of filled order templates. For each entry in PAGE_TITLES it walks
 * the wares of the session form's instance and fills one report per ware from the text template.
 * Each report gets the filler's name and position from the session settings and the sum of the
 * ware's first payment with mode code 9130 or 9120. The XML layout is applied, the report text is
 * appended, and a page-break marker line follows each report.
 */
package com.torvaren.customs.activity.us;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.report.Report;
import com.torvaren.ujs.report.ReportBuilder;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.configurator.Instance;

public class USOrderBuilder   {
	
	private String MBLANK_TXT ="report/utilization/ORDER.TXT";
	private String MBLANK_XML ="report/utilization/ORDER.XML";
	
	static String[] PAGE_TITLES = new String[]{
		"ЭКЗЕМПЛЯР ДЛЯ ТАМОЖНИ",
		"ЭКЗЕМПЛЯР  ДЕКЛАРАНТА"}; 
	
	public byte[] build(Context ctx, HttpServletRequest request ) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "Cp1251"));
		
		Form form = (Form) ctx.getSessionObject("_form");
		Instance instance = form.getInstance();
		
		// The session must hold this settings map, because the get calls below are made on it
		// without a check.
		Map<String, String> settingsMap = (Map<String, String>) request.getSession().getAttribute("_settings_value_");
		
		String settingsSurname = settingsMap.get("USER_SURNAME");
		String settingsName = settingsMap.get("USER_NAME");
		String settingsMiddlename = settingsMap.get("USER_MIDDLENAME");
		String settingsPosition = settingsMap.get("USER_POSITION");
		
		String fillerFIO = "";
		String fillerPosition = "";
		
		// A setting that is missing from the map is concatenated as the text "null".
		fillerFIO += settingsSurname + " " + settingsName + " " + settingsMiddlename;
		fillerPosition +=settingsPosition;
	
		for (int i = 0; i<PAGE_TITLES.length;i++){ //для каждого листа
				Collection<Instance> wares = (Collection<Instance>) Util.get(instance,"wares"); 
				int wareIndex = 0;
				for(Instance ware : wares){
					wareIndex++;
					Report report = ReportBuilder.createReport(MBLANK_TXT, instance);
				    // Zero-based position of the ware: the first ware gives 0.
				    report.setAttribute("wareStart", wareIndex - 1);
					report.setAttribute("fillerFIO", fillerFIO);
					report.setAttribute("fillerPosition", fillerPosition);
					
					Collection<Instance> payments = (Collection<Instance>)Util.get(ware, "payments");
					
					for(Instance payment : payments){
						// Only the first payment with either code sets the amount, because the
						// loop breaks on it. If no payment matches, amount is never set for this
						// report.
						if("9130".equals(Util.get(payment,"mode.code"))||"9120".equals(Util.get(payment,"mode.code")))
						{
							report.setAttribute("amount", Util.get(payment, "paymentSum"));
							break;
						}
					}
					
				    report.apply(MBLANK_XML);
					report.append(writer);
					// For example, copy 1 and ware 3 give "$$$$$$$$$$mblank1,3", which is
					// PAGE_BREAK followed by MBLANK and the one-based indices.
					writer.println(new StringBuilder("$$$$$$$$$$mblank").append(i+1).append(",").append(wareIndex).toString());
				
				}			
		}
		// Closing flushes the encoding writer into the byte stream, so the characters it still
		// buffers reach toByteArray.
		writer.close();
		return out.toByteArray();
   }
}
