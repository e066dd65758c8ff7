/*
 * Renders the declaration held in the session form as Cp1251 bytes of report pages: a main sheet,
 * then extra sheets of three wares each, with a tag line after every page. build writes the whole
 * set twice, first with data and then with the empty flag passed to createReport, with one empty
 * tag between the two sets. The declaration is kept in a field because getProofReason1 reads it
 * instead of its argument, so build must run before that getter on the same builder. The private
 * helpers put question marks, explanation texts and the sheet count on each report before it is
 * applied and appended.
 */
package com.torvaren.customs.activity.tcdcc1;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.report.Report;
import com.torvaren.ujs.report.ReportBuilder;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.configurator.Instance;

public class TCDcc1Builder {
	/**
	 * Each TXT path is passed to createReport and the matching XML path to apply, for the main
	 * sheet (MBLANK) and the extra ware sheets (DBLANK).
	 */
	static String MBLANK_TXT = "report/tcdcc1/MBLANK.TXT";
	static String MBLANK_XML = "report/tcdcc1/MBLANK.XML";
	static String DBLANK_TXT = "report/tcdcc1/DBLANK.TXT";
	static String DBLANK_XML = "report/tcdcc1/DBLANK.XML";
    /**
     * Tag prefix: each page is followed by this prefix plus a tag such as mblank1,1, dblank1,2,
     * turn1,2 or empty.
     */
    static String PAGE_BREAK = "$$$$$$$$$$"; 

    /**
     * Set by build and read by getProofReason1; it stays null until build runs.
     */
    private Instance declaration = null;
    //************************************************************************
	public byte[] build(Context ctx) throws Exception {
    	// Each pass writes the main sheet and its sub-reports, then ((size-1)/3)+1 extra sheets,
    	// each with its own sub-reports.
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	// Cp1251 must agree with the charset the report activity declares for the response.
    	PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "Cp1251"));
    	
		Form form = (Form)ctx.getSessionObject("_form");
		Instance instance = form.getInstance();
		declaration = instance;

		Collection<Instance> wares = (Collection<Instance>)Util.get(instance, "wares");
		Integer size = wares.size();
		boolean empty = false;
		// Runs exactly twice: empty is false on the first pass, true on the second, and flips back
		// to false after it, which ends the loop.
		while (true) {
			Report report = ReportBuilder.createReport(MBLANK_TXT, instance, empty);
			addQuestions(report, instance);
			report.setAttribute("waresSize", size);
			report.setAttribute("blankNumber", 1);	// номер текущего бланка
			report.setAttribute("colForm", getCount(instance));	// количество бланков всего
			
			// Registers this builder under keys that match its public getBackSide, getBackSide4
			// and getProofReason1 methods.
			report.setAttribute("#${backSide}", this);
			report.setAttribute("#${backSide4}", this);
			report.setAttribute("#${proofReason1}", this);
			
			List<String> list = new ArrayList<String>();	// список полей с причинами
			list.add("proofReason1");
			report.setAttribute("proofReasons", list);
			
	    	addExplanation9(report, instance);
			report.apply(MBLANK_XML);
			report.append(writer);
			
			writer.println(PAGE_BREAK + "mblank1,1");
			boolean det = false;
			// det records whether any sub-report was written, so the turn tag is printed only
			// then.
			for (Iterator it = report.getReports().iterator(); it.hasNext(); ){
				Report r = (Report)it.next();
				r.append(writer);
				det = true;
			}
			if (det) writer.println(PAGE_BREAK + "turn1,1");
			
			{
				// One iterator is shared by all extra sheets, so each sheet takes the next three
				// wares in order.
				Iterator<Instance> it = wares.iterator();
				// Java division truncates toward zero, so 0 wares give (-1/3)+1 = 1 sheet, 3 wares
				// give 1 and 7 give (6/3)+1 = 3.
				for (int i = 0; i < ((size-1) / 3) + 1; i ++) {
					report = ReportBuilder.createReport(DBLANK_TXT, instance, empty);
					report.setAttribute("waresSize", size);
					report.setAttribute("blankNumber", i + 2);	// номер текущего бланка
					report.setAttribute("ware1start", i * 3);	// номер первого товара на бланке - 1
					report.setAttribute("ware2start", i * 3 + 1);	// номер второго товара на бланке - 1
					report.setAttribute("ware3start", i * 3 + 2);	// номер третьего товара на бланке - 1
					report.setAttribute("ware1Index", i * 3 + 1);	// номер первого товара на бланке
					report.setAttribute("ware2Index", i * 3 + 2);	// номер второго товара на бланке
					report.setAttribute("ware3Index", i * 3 + 3);	// номер третьего товара на бланке
					// Counts the main sheet too and matches getCount: 7 wares give 6/3+2 = 4.
					report.setAttribute("colForm", ((size-1) / 3) + 2);	// количество бланков всего
					report.setAttribute("firstWare", i*3);
					
					for (int j = 0; j < 3; j ++) {
						// The last sheet may get fewer than three wares, and the isWare attributes
						// of its empty slots are then left unset.
						if (!it.hasNext()) break;
						Instance ware = it.next();
						Collection<Instance> positions = (Collection<Instance>)Util.get(ware, "positions");
						// The label carries the ware's overall number, so j = 1 on sheet i = 2
						// gives Товар 8:, and it is blank when the ware has no positions.
						report.setAttribute("isWare" + (j + 1), (positions.size() > 0) ? "Товар " + (j + 1 + i*3) + ":" : "");
					}
					report.apply(DBLANK_XML);
					report.append(writer);
					
					writer.println(PAGE_BREAK + "dblank1," + (i + 2));
					det = false;
					for (Iterator it2 = report.getReports().iterator(); it2.hasNext(); ){
						Report r = (Report)it2.next();
						r.append(writer);
						det = true;
					}
					if (det) writer.println(PAGE_BREAK + "turn1," + (i + 2));
				}
			}
			// Written only after the first pass, so it separates the filled set from the empty
			// set.
			if (!empty)	writer.println(PAGE_BREAK + "empty");
			empty = !empty; if (!empty) {
				break;
			}
		}
		// Closing flushes the buffered, encoded text into out; without it toByteArray could miss
		// the tail.
		writer.close();
		return out.toByteArray();
	}
    
    //****************************************************************
    /**
     * Добавление вопросов в отчет
     */
	private void addQuestions(Report report, Instance instance) {
	  	// Each question gets exactly one mark: X goes to the Y attribute when the answer is true,
	  	// otherwise to the N attribute, and a missing answer counts as false.
	  	Boolean value = (Boolean)Util.get(instance, "question7a");
		value = (value != null ? value : Boolean.FALSE);
		report.setAttribute("q7aY", (value ? "X" : ""));
		report.setAttribute("q7aN", (value ? "" : "X"));
		
		value = (Boolean)Util.get(instance, "question7b");
		value = (value != null ? value : Boolean.FALSE);
		report.setAttribute("q7bY", (value ? "X" : ""));
		report.setAttribute("q7bN", (value ? "" : "X"));
		
		value = (Boolean)Util.get(instance, "question7c");
		value = (value != null ? value : Boolean.FALSE);
		report.setAttribute("q7cY", (value ? "X" : ""));
		report.setAttribute("q7cN", (value ? "" : "X"));
		
		value = (Boolean)Util.get(instance, "question8a");
		value = (value != null ? value : Boolean.FALSE);
		report.setAttribute("q8aY", (value ? "X" : ""));
		report.setAttribute("q8aN", (value ? "" : "X"));
		
		value = (Boolean)Util.get(instance, "question8b");
		value = (value != null ? value : Boolean.FALSE);
		report.setAttribute("q8bY", (value ? "X" : ""));
		report.setAttribute("q8bN", (value ? "" : "X"));
		
		value = (Boolean)Util.get(instance, "question9a");
		value = (value != null ? value : Boolean.FALSE);
		report.setAttribute("q9aY", (value ? "X" : ""));
		report.setAttribute("q9aN", (value ? "" : "X"));
		
		value = (Boolean)Util.get(instance, "question9b");
		value = (value != null ? value : Boolean.FALSE);
		report.setAttribute("q9bY", (value ? "X" : ""));
		report.setAttribute("q9bN", (value ? "" : "X"));
	}
	
	
	/**
	 *	Количество бланков
	 */
	private int getCount(Instance ins) {
		// Counts all sheets, the main one and the extra ones, as build prints them: 1 to 3 wares
		// give 2 and 4 give 3. Empty wares give 2, as one extra sheet is printed even then.
		int count = 0;
		Collection col = (Collection)Util.get(ins, "wares");
		if (col != null && col.size() > 0) {
			count = col.size();
			return (count - 1 )/ 3 + 2;
		} else 
			return count + 2;
	}
	
	
	/**
	 * Отметка "СМ. ОБОРОТ" при наличии номеров
	 */
	public String getBackSide(Object target) {
		Instance instance = (Instance)target;
		// A null or empty numbers collection gives an empty string.
		Collection col = (Collection)Util.get(instance, "numbers");
		if (col != null && col.size() > 0) return "СМ. ОБОРОТ";
		else
			return "";
	}
	
	
	/**
	 * Same as getBackSide, but it tests the numbers4 collection.
	 */
	public String getBackSide4(Object target) {
		Instance instance = (Instance)target;
		Collection col = (Collection)Util.get(instance, "numbers4");
		if (col != null && col.size() > 0) return "СМ. ОБОРОТ";
		else
			return "";
	}
	
	
	/**
	 * Причины, собранные в один текст
	 */
	public String getProofReason1(Object target) {
		// Joins proofReason1 to proofReason5 of the stored declaration, each followed by a
		// newline, then addProofReason with none; target is not used. With only proofReason2 = A
		// and addProofReason = B set, the result is A, a newline, then B.
		StringBuffer buff = new StringBuffer(1024);
		String tmp;
		for (int i = 1; i < 6; i++) {
			tmp = (String)Util.get(declaration, "proofReason" + i);
			if (tmp != null) buff.append(tmp + "\n"); 
		}
		tmp = (String)Util.get(declaration, "addProofReason");
		if (tmp != null) buff.append(tmp);
		return buff.toString();
	}
	
	
    /**
     * Puts the face notes for questions 9a and 9b on the report and, when either answer is true,
     * the combined back-side text.
     */
    private void addExplanation9(Report report, Instance instance) {
    	Boolean b1 = (Boolean)Util.get(instance, "question9a");
		b1 = (b1 != null ? b1 : Boolean.FALSE);
		if (b1) report.setAttribute("textExplanation9aFace", "СМ. ОБОРОТ");
    	else 
    		report.setAttribute("textExplanation9aFace", "");
    	
    	Boolean b2 = (Boolean)Util.get(instance, "question9b");
		b2 = (b2 != null ? b2 : Boolean.FALSE);
    	if (b2) report.setAttribute("textExplanation9bFace", "ПОДРОБНОСТИ СМ. ОБОРОТ");
    	else 
    		report.setAttribute("textExplanation9bFace", "");
    	
    	// Defaults to false and becomes true only when a back-side text is built below.
    	report.setAttribute("printExplanation9Back", "false");
    	if (b1 || b2) {
    		report.setAttribute("printExplanation9Back", "true");
    		String s = "";
	    	// With both answers true, the back text is the 9a line ending in a newline, followed
	    	// by the 9b line.
	    	if (b1) 
	    		s += "9а. ПОДРОДНОСТИ: " + (String)Util.get(instance, "explanation9a") + '\n';
	    	if (b2)
	    		s += "9б. ПОДРОДНОСТИ: " + (String)Util.get(instance, "explanation9b");
	    	report.setAttribute("textExplanation9Back", s);
    	}
    }
}
