/*
 * Builds a printable certificate from the form held in the session under _form, one copy per entry
 * of the instance type's copy annotation. For each copy, a report is created from the TXT template
 * and filled with subjects, documents, classifier names looked up for the documentDateTime date,
 * and the cost in words, then laid out with the XML template. Sub-reports are folded into a back
 * page. Front pages and non-empty back pages go to one cp1251 writer, each followed by a marker
 * numbered by copy, and the collected bytes are returned after the writer is closed.
 */
package com.torvaren.customs.activity.gc;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.report.Report;
import com.torvaren.ujs.report.ReportBuilder;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;

import org.configurator.Instance;

public class GCBuilder extends GCBuilderBase {

	static String MBLANK_TXT = "report/gc/MBLANK_CERT.TXT";
	static String MBLANK_XML = "report/gc/MBLANK_CERT.XML";

	static String[] PAGE_TITLES = {"ЭКЗЕМПЛЯР  ДЕКЛАРАНТА"};

	/**
	 * Each array gives the maximum characters per line for a field spread by
	 * setMultilineAttribute, and its length is the number of lines, so REG_CUSTOMS_WIDTH allows
	 * two lines of 40 and 52.
	 */
	static int[] ENSURE_PERSON_WIDTH = { 46, 93, 93, 93, 93};
	static int[] DECLARANT_WIDTH =  { 93, 93, 93, 93, 93}; 
	static int[] ENSURING_DOCUMENT_WIDTH = { 56, 93, 93, 93 };
	static int[] PRODUCED_DOCUMENT_WIDTH =  { 53, 93, 93}; 
	static int[] PROVISION_DOCUMENT_WIDTH =  { 50, 93, 93}; 
	static int[] REG_CUSTOMS_WIDTH = { 40, 52 };

	@Override
	public byte[] build(Context ctx) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "Cp1251"));
        
        Form form = (Form)ctx.getSessionObject("_form");
        Instance instance = form.getInstance();
        Date date = (Date)Util.get(instance, "documentDateTime");
        Report report;
        boolean empty = false;
        
		// The type's "copy" annotation is used in place of the static default, so the number of copies
		// comes from there.
		String[] pageTitles = instance.getType().getAnnotation("copy");
		for(int i = 0; i < pageTitles.length; ++i) {
			report = ReportBuilder.createReport(MBLANK_TXT, instance, empty);
			int pageHeight = report.getPageHeight();
			int pageWidth = report.getPageWidth();
			setMultilineAttribute(report, 
					"ensurePerson", ENSURE_PERSON_WIDTH, getSubject(instance, "ensurePerson"));
			setMultilineAttribute(report, 
					"ensuringDocument", ENSURING_DOCUMENT_WIDTH, getEnsuringDocuments(ctx, instance));
			
			Instance currency = getCurrencyByAlpha3(ctx, (String)Util.get(instance, "currency.alpha3"), date);
			String defaultCurrency = "";
			if (currency != null) {
				defaultCurrency = toUpper((String)Util.get(currency, "name"));
			}
			setMultilineAttribute(report, 
					"declarant", DECLARANT_WIDTH, getSubject(instance, "declarant"));
			
			setMultilineAttribute(report, 
					"producedDocument", PRODUCED_DOCUMENT_WIDTH, getProducedDocuments(instance));
			
			setMultilineAttribute(report, 
					"provisionDocument", PROVISION_DOCUMENT_WIDTH, getProvisionDocuments(instance));
			
			Instance departureCustoms = getCommonBorderCustoms(ctx, (String)Util.get(instance, "departureCustomsOffice.code"), date);
			if(departureCustoms != null) {
				report.setAttribute("departureCustomsName", toUpper((String)Util.get(departureCustoms, "name")));
			}
			
			String certificateNumber = (String)Util.get(instance, "certificateNumber");
			// Only a 21-character certificate number is used: characters at indexes 3 to 7
			// (substring(3, 8), five characters) form the customs code looked up; any other length
			// or null leaves regCustomsName unset.
			if(certificateNumber != null && certificateNumber.length() == 21) {
				Instance regCustoms = getBelarusCustoms(ctx, certificateNumber.substring(3, 8), date);
				if(regCustoms != null) {
					setMultilineAttribute(report, 
							"regCustomsName", REG_CUSTOMS_WIDTH, toUpper((String)Util.get(regCustoms, "name")));
				}
			}		
			
			if(Util.get(instance, "invoiceCost") != null){
				NumbersInWords nw = new NumbersInWords((Double)Util.get(instance, "invoiceCost"));
				String costAndCurrency = "(" + nw.num2str(instance, defaultCurrency)+")";
				// The text is split at 64 characters: an 80-character string gives its first 64
				// characters to costAndCurrency1 and the remaining 16 to costAndCurrency2, while
				// one of 64 or fewer leaves costAndCurrency2 null.
				report.setAttribute("costAndCurrency1", costAndCurrency.length()>64?costAndCurrency.substring(0, 64):costAndCurrency);
				report.setAttribute("costAndCurrency2", costAndCurrency.length()>64?costAndCurrency.substring(64):null);
			}		
			
			report.setAttribute("filledPersonName", getInitials(instance, "filledPerson.name", "filledPerson.middleName", "filledPerson.surname"));
			report.apply(MBLANK_XML);
			for (Report r : report.getReports()){
				report.formBack(r);
			}
			report.append(writer);
			writer.println("$$$$$$$$$$mblank"+(i+1)+",1");
			// The back page and its turn marker are written only when formBack put something on
			// it.
			if (report.getBackPage().getSize()>0){
				report.getBackPage().append(writer);
				writer.println("$$$$$$$$$$turn"+(i+1)+",1");
			}
		}
		writer.close();

        return out.toByteArray();
	}

}
