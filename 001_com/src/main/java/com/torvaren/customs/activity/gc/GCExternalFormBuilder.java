/*
 * Renders the declarant's printable copy of a form into Cp1251 bytes. build reads the form
 * instance from the session object "_form". For each entry of the instance type's "copy"
 * annotation it creates a report from the text template and fills it with subjects, documents,
 * customs office names, initials and the invoice cost in words. It then applies the XML layout and
 * appends the report to one shared writer. Each copy is followed by a numbered marker line, and
 * also by its back page and a second marker when the back page is not empty.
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

public class GCExternalFormBuilder extends GCBuilderBase {

	static String MBLANK_TXT = "report/gc/MBLANK_EXT_NEW.TXT";
	static String MBLANK_XML = "report/gc/MBLANK_EXT.XML";
	static String[] PAGE_TITLES = {"ЭКЗЕМПЛЯР  ДЕКЛАРАНТА"};
	
	/**
	 * Width tables handed to setMultilineAttribute for the report field of the same name.
	 */
	static int[] ENSURE_PERSON_WIDTH = {46,93,93,93,93};
	static int[] DECLARANT_WIDTH = {45,93,93,93,93};
	static int[] ENSURING_DOCUMENT_WIDTH =  {56,93,93,93};
	static int[] PRODUCED_DOCUMENT_WIDTH =  {53,93,93};
	static int[] REG_CUSTOMS_WIDTH = {40,52};

	
	@Override
	public byte[] build(Context ctx) throws Exception{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "Cp1251"));
		Form form = (Form)ctx.getSessionObject("_form");
		Instance instance = form.getInstance();
		
		// The document date is passed to each currency and customs lookup below.
		Date date = (Date) Util.get(instance, "documentDateTime");
	
		  Instance gc = instance;

		  boolean empty = false;
		  
			// The number of page sets comes from the "copy" annotation of the instance type. It is
			// kept in a local array for this call; the static field is not changed.
			String[] pageTitles = instance.getType().getAnnotation("copy");
					  	    
		  for(int i = 0; i < pageTitles.length; i++){
		        
		      Report report = ReportBuilder.createReport(MBLANK_TXT, instance, empty);
		      
		      Integer height = report.getPageHeight();
		      Integer width = report.getPageWidth();
		      
		      setMultilineAttribute(report,"ensurePerson", ENSURE_PERSON_WIDTH, getSubject(instance,"ensurePerson") );
		      
		      setMultilineAttribute(report,"ensuringDocument", ENSURING_DOCUMENT_WIDTH , getEnsuringDocuments(ctx,instance));
		      		      
		      Instance currency = getCurrencyByAlpha3( ctx, (String) Util.get(gc, "currency.alpha3"),date);
		      
		      String currencyName = "";
		      
		      // Without a matching currency the name stays empty; NumbersInWords uses it only for
		      // codes other than BYN, RUB, USD and EUR.
		      if (currency!=null)
		        currencyName = toUpper((String) Util.get(currency,"name"));
		      
		      setMultilineAttribute(report,"declarant", DECLARANT_WIDTH, getSubject(instance,"declarant") );  		  
		      
		      setMultilineAttribute(report,"producedDocument", PRODUCED_DOCUMENT_WIDTH , getProducedDocuments(instance));
		      
		      Instance departureCommonBorderCustom  = getCommonBorderCustoms( ctx, (String) Util.get(gc, "departureCustomsOffice.code"), date);
		      
		      if (departureCommonBorderCustom != null) 	
		    	  report.setAttribute("departureCustomsName", toUpper((String) Util.get(departureCommonBorderCustom,"name")));	
		  
		      report.setAttribute("filledPersonName", getInitials(instance, "filledPerson.name", "filledPerson.middleName" , "filledPerson.surname"));
		     		      
		      String certificateNumber = (String) Util.get(gc, "certificateNumber");
		      
		      // Only a 21-character certificate number is used: the five characters from index 3
		      // are the customs code looked up, and any other length leaves regCustomsName unset.
		      if ( certificateNumber != null && certificateNumber.length() == 21){
		    	  Instance registrationBelarusCustom  = getBelarusCustoms(ctx, certificateNumber.substring(3,3+5),date);
		    	  if (registrationBelarusCustom != null)
		    		  setMultilineAttribute(report,"regCustomsName", REG_CUSTOMS_WIDTH,  toUpper((String) Util.get(registrationBelarusCustom,"name")));
		      }
		               
		      if (Util.get(gc, "invoiceCost") != null){
		          	  NumbersInWords nw = new NumbersInWords((Double) Util.get(gc, "invoiceCost"));     	  
		              String costAndCurrency = "(" + nw.num2str(instance,currencyName) + ")";
		              // The words are split at 64 characters: a 70-character text puts 64 in
		              // costAndCurrency1 and the last 6 in costAndCurrency2, while a shorter one
		              // sets the second to null.
		              report.setAttribute("costAndCurrency1", costAndCurrency.length() > 64 ? costAndCurrency.substring(0,64): costAndCurrency);
		              report.setAttribute("costAndCurrency2", costAndCurrency.length() > 64 ? costAndCurrency.substring(64): null);	  
		      }		          
		      
		      report.apply(MBLANK_XML);
		      report.append(writer);

		      // Markers number copies from 1, so the second pass writes mblank2 and, if it has a
		      // back page, turn2.
		      writer.println("$$$$$$$$$$mblank"+(i+1)+",1");
		      if (report.getBackPage().getSize() > 0)  {
		    	  report.getBackPage().append(writer);
		    	  writer.println("$$$$$$$$$$turn"+(i+1)+",1");
		      }          
		  }
		  
		  // Closing flushes the PrintWriter and the Cp1251 encoder into out; reading the bytes
		  // before this could miss buffered text.
		  writer.close();
		  return  out.toByteArray();
	}
	
}
