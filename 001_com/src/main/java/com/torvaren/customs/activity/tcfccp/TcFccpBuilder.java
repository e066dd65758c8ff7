/*
 * Renders the declaration in the session form as Cp1251 report pages, one full set per title in
 * the type's copy annotation. Each copy has a main sheet showing the first ware and extra sheets
 * of two wares each, with tag lines after each page and after any sub-reports. The whole run is
 * written twice, first with data and then with the empty flag set. The add helpers turn ware
 * documents, container and marking flags, branch presence and recalculated payments into report
 * attributes, and getSubtraction is registered on each report under a matching key.
 */
package com.torvaren.customs.activity.tcfccp;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;
import com.torvaren.ujs.report.Report;
import com.torvaren.ujs.report.ReportBuilder;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;

import org.configurator.Instance;

public class TcFccpBuilder {
	static String MBLANK_TXT = "report/tcfccp/MBLANK.TXT";
	static String MBLANK_XML = "report/tcfccp/MBLANK.XML";
	static String DBLANK_TXT = "report/tcfccp/DBLANK.TXT";
	static String DBLANK_XML = "report/tcfccp/DBLANK.XML";
	
	/**
	 * Default only. build reads the type's "copy" annotation into a local of the same name, whose
	 * length sets the number of copies.
	 */
	static String[] PAGE_TITLES = {"ЭКЗЕМПЛЯР ДЛЯ ТАМОЖНИ", "ЭКЗЕМПЛЯР ДЛЯ СТАТИСТИКИ", "ЭКЗЕМПЛЯР ЗАЯВИТЕЛЯ"};
	
	/**
	 * Field 44 size as characters per line and line count: each document's text is padded to a
	 * multiple of the width, and defineCountDoc fits documents into the height.
	 */
	static int G44_WIDTH = 46;
	static int G44_HEIGHT = 9;
	
    //************************************************************************
	public byte[] build(Context ctx) throws Exception {
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "Cp1251"));
		Form form = (Form)ctx.getSessionObject("_form");
		Instance instance = form.getInstance();
		
		Collection<Instance> wares = (Collection<Instance>)Util.get(instance, "wares");
		Integer waresCount = wares.size();
		
		// A string sheet count: the main sheet shows one ware and each extra sheet two, so 4 wares
		// give 4/2+1 = 3.
		String colForm = getCount(wares);	// количество листов
		
		boolean empty = false;
		String[] PAGE_TITLES = instance.getType().getAnnotation("copy");
		// Two passes: data first, then with empty set; the toggle at the end of the loop stops it
		// after the second.
		while(true) {
			// One full set of sheets per copy title; copyNumber and the tag numbers use i + 1.
			for (int i = 0; i < PAGE_TITLES.length; i ++) {
				Report report = ReportBuilder.createReport(MBLANK_TXT, instance, empty);
				addG02(report, instance);
				addG08(report, instance);
				addG14(report, instance);
				// The main sheet shows only the first ware, hence offset 0 and length 1.
				addG31(report, instance, 0, 1);
				addG44(report, instance, 0, 1);
				addGBTSSum(report, instance);
				
				report.setAttribute("waresSize", waresCount);	// количество товаров
				report.setAttribute("blankNumber", 1);	// номер текущего бланка
				report.setAttribute("copyNumber", i + 1);	// номер текущей копии
				report.setAttribute("colForm", colForm);	// количество бланков всего
				report.setAttribute("pageTitle", PAGE_TITLES[i]);
				report.setAttribute("copyCount", PAGE_TITLES.length);
				report.setAttribute("#${subtraction}", this);
				
				
				report.apply(MBLANK_XML);
				report.append(writer);
				writer.println("$$$$$$$$$$mblank" + (i+1) + ",1");
				boolean det = false;
				for (Iterator it = report.getReports().iterator(); it.hasNext(); ){
					Report r = (Report)it.next();
					r.append(writer);
					det = true;
				}
				if (det) writer.println("$$$$$$$$$$turn" + (i+1) + ",1");
				// colForm is parsed back to an int, and n - 1 extra sheets follow the main one.
				int n = Integer.valueOf(colForm).intValue();
				for (int k = 1; k < n; k ++) {
					report = ReportBuilder.createReport(DBLANK_TXT, instance, empty);
					// Extra sheet k starts at zero-based ware (k-1)*2+1: k = 1 (blank 2) shows
					// wares 1 and 2, and k = 2 shows wares 3 and 4.
					addG31(report, instance, (k-1)*2 + 1, 2);
					addG44(report, instance, (k-1)*2 + 1, 2);
					report.setAttribute("waresSize", waresCount);	// количество товаров
					report.setAttribute("blankNumber", k + 1);	// номер текущего бланка
					report.setAttribute("copyNumber", i + 1);	// номер текущей копии
					report.setAttribute("ware1start", (k - 1)*2 + 1);	// номера начальных товаров на листе
					report.setAttribute("ware2start", (k - 1)*2 + 2);
					report.setAttribute("colForm", colForm);	// количество бланков всего
					report.setAttribute("firstWare", (k-1)*2 + 1);
					report.setAttribute("copyCount", PAGE_TITLES.length);
					report.setAttribute("#${subtraction}", this);
					report.apply(DBLANK_XML);
					report.append(writer);
					writer.println("$$$$$$$$$$dblank" + (i + 1) + "," + (k+1));
					det = false;
					for (Iterator it = report.getReports().iterator(); it.hasNext(); ){
						Report r = (Report)it.next();
						r.append(writer);
						det = true;
					}
					if (det) writer.println("$$$$$$$$$$turn" + (i + 1) + "," + (k+1));
				}
			}
			if (!empty)	writer.println("$$$$$$$$$$empty");
			empty = !empty; if (!empty) {
				break;
			}
		}
		writer.close();
		return out.toByteArray();
	}
    
    //****************************************************************
    /*
     * G-44 – документы товара
     * ширина поля 46
     * высота поля 9
     * 
     * Общая логика:
     * 	1. Если блок документов влезает в поле (по высоте). То просто пишется;
     *  2. Если блок документов не влезает в поле, то определяем последний документ, который в поле влезает. Пишем на первом имеющемся листе все возможные документы, плюс "см. оборот".
     * 	   остальные записываем на оборотной стороне.
     * */
	private void addG44(Report report, Instance instance, int start, int length) {
		// Attributes are keyed by slot on the sheet, i + 1, not by ware number: g44N holds the
		// text, g44Nallow says whether documents go to the back, and g44Nstart is the index of the
		// first one there.
		Collection<Instance> wares = (Collection<Instance>)Util.get(instance, "wares");
		
		if (wares != null) {
			Iterator<Instance> iterator = wares.iterator();
			
			// перемещаемся на первый(-ые) необходимый товар
			for (int i = 0; i < start; i ++){
				// start must not exceed the number of wares, because next is called here without a
				// hasNext check.
				iterator.next();
			}
			
			for (int i = 0; i < length; i ++){
				if(!iterator.hasNext()) break;
				Instance ware = iterator.next();

				String result = "";
				Collection<Instance> documents = (Collection<Instance>)Util.get(ware, "documents");
				if (documents != null) {
					int p = 0; // порядок документа
					// count is how many leading documents fit the field height, and the loop stops
					// after the count-th one.
					int count = defineCountDoc(documents);
					/* 
					 * Идем по документам и дополняем строку каждого документа пробелами до ширины поля;
					 * после последнего вмещающегося документа остальные уходят на оборот
					 */
					for (Instance document: documents){
						p ++;
						String tmp="";
						tmp += Format.c(Util.get(document, "reg.code")) + " ";
						tmp += Format.c(Util.get(document, "number")) + " ";
						tmp += Format.c(Util.get(document, "date")) + " " ;
						if(Util.get(document, "specialSimplifiedCode.code") != null){
							// The trim removes the space after the date, so the code is joined as
							// date/code.
							tmp = tmp.trim();
							tmp += "/" + Format.c(Util.get(document, "specialSimplifiedCode.code")) + " ";
						}
						if(Util.get(document, "prDocumentDateOn") != null){
							tmp += Format.c(Util.get(document, "prDocumentDateOn")) + " ";
						}
						if(Util.get(document, "prDocumentDateOff") != null){
							tmp += Format.c(Util.get(document, "prDocumentDateOff")) + " ";
						}
						if(Util.get(document, "countryCode.alpha2") != null){
							tmp += Format.c(Util.get(document, "countryCode.alpha2")) + " ";
						}
						if(Util.get(document, "customsPaymentModeCodeType.code") != null){
							tmp += Format.c(Util.get(document, "customsPaymentModeCodeType.code")) + " ";
						}
						if(Util.get(document, "tempOutDate") != null){
							tmp += Format.c(Util.get(document, "tempOutDate")) + " ";
						}
						if(Util.get(document, "temporaryImportCode") != null){
							tmp = tmp.trim();
							tmp += "/" + Format.c(Util.get(document, "temporaryImportCode")) + " ";
						}
						
						
						// Pads to the next multiple of G44_WIDTH: 30 characters get 16 spaces to
						// make 46, 46 get none, and 50 get 42 to make 92, that is two lines.
						int nn = tmp.length();
						if((tmp.length() % G44_WIDTH) == 0) nn = 0;
						else{
							nn = G44_WIDTH - tmp.length() % G44_WIDTH;
						}
						for(int j = 0; j < nn; j++)
							tmp += " ";
						result += tmp;
						
						// p is then the zero-based index of the first document left for the back.
						// With no documents the loop never runs, so allow and start stay unset and
						// the text is empty.
						if(p == count){
							if(documents.size() > p){
								result += "        СМ.ОБОРОТ";
								report.setAttribute("g44" + (i+1) + "allow", "true"); // остальные документы печатаются на обороте
								report.setAttribute("g44"+ (i+1)+"start", p);
								break;
							}
							report.setAttribute("g44" + (i+1) + "allow", "false");
							break;
						}
					}
				}
			
				report.setAttribute("g44"+(i+1),result);
			}
		}
	}
	
	/**
	 * Adds line heights from getDocSize and returns how many leading documents fit G44_HEIGHT. A
	 * document that exactly fills the height counts only if it is the last: ten one-line documents
	 * give 8, nine give 9, and an empty collection gives 0.
	 */
	private int defineCountDoc(Collection<Instance> col) {
		int count = 0;
		int i = 0;
		for (Iterator iterator = col.iterator(); iterator.hasNext();) {
			i ++;
			Instance document = (Instance) iterator.next();
			int tmp = getDocSize(document);

			if(G44_HEIGHT == count + tmp){
				if (iterator.hasNext()) return i-1;
			} else if(G44_HEIGHT < count + tmp){
				return i - 1;
			}
			count += tmp;
		}
		return i;
	}

	/**
	 * A document with a non-empty certificateNumber takes two lines of the field, any other
	 * document one.
	 */
	private int getDocSize(Instance doc) {
		String tmp = (String) Util.get(doc, "certificateNumber");
		if(tmp != null && tmp.length() != 0){
			return 2;
		}
		return 1;
	}

	/*
	 * G-31 – отметки о контейнерах и маркировке товаров
	 * */
	protected void addG31(Report report, Instance instance, int from, int length) {
		// Sets hasContainersN and hasMarkingsN, N being the slot on the sheet from 1, only when
		// the ware has entries; otherwise they stay unset. Skipping stops early if from passes the
		// end, and then nothing is set.
		Collection<Instance> wares = (Collection<Instance>)Util.get(instance, "wares");
		int i = 1;
		int k = 0;
		Iterator<Instance> iterator = wares.iterator();
		
		// перемещаемся на первый необходимый товар
		for (int j = 0; j < from; j++) {
			if(iterator.hasNext()){
				iterator.next();
			}
		}

		while(iterator.hasNext() && k < length) {
			k ++;
			Instance ware = iterator.next();
			Collection<Instance> containers = (Collection<Instance>)Util.get(ware, "containers");
			Collection<Instance> markings = (Collection<Instance>)Util.get(ware, "markings");
			if(containers != null && containers.size() > 0){
				report.setAttribute("hasContainers" + i, "СМ. ОБОРОТ");
			}
			if(markings != null && markings.size() > 0){
				report.setAttribute("hasMarkings" + i, "СМ. ОБОРОТ");
			}
			i++;
		}
	}

	/*
	 * G-02 отправитель
	 * Алгоритм:
	 * 	1. При наличии филиала печатается "СМ. ОБОРОТ"
	 * */
	protected void addG02(Report report, Instance instance) {
		Object name = Util.get(instance, "senderBranch.name");
		// senderBranchAllow is always set, to the string true or false.
		if(name != null){
			report.setAttribute("hasSenderBranch", "СМ. ОБОРОТ");
			report.setAttribute("senderBranchAllow", "true");
		} else {
			report.setAttribute("senderBranchAllow", "false");
		}
	}
	
	/*
	 * G-08 получатель
	 * Алгоритм:
	 * 	1. При наличии филиала печатается "СМ. ОБОРОТ"
	 * */
	protected void addG08(Report report, Instance instance) {
		// Same pattern as addG02, for the recipient branch.
		Object name = Util.get(instance, "recipientBranch.name");
		if (name != null) {
			report.setAttribute("recipientBranchAllow", "true");
			report.setAttribute("hasRecipientBranch", "СМ. ОБОРОТ");
		} else {
			report.setAttribute("recipientBranchAllow", "false");
		}
	}
	
	/*
	 * G-14 декларант
	 * Алгоритм:
	 * 	1. При наличии филиала печатается "СМ. ОБОРОТ"
	 * */
	protected void addG14(Report report, Instance instance) {
		Object name = Util.get(instance, "declarantBranch.name");
		if(name != null){
			report.setAttribute("hasDeclarantBranch", "СМ. ОБОРОТ");
			report.setAttribute("declarantBranchAllow", "true");
		} else 
			report.setAttribute("declarantBranchAllow", "false");
	}
	
	/**
	 * A null collection gives 1, just the main sheet; 0 or 1 ware also give 1, 2 or 3 give 2, and
	 * 5 give 3.
	 */
	public String getCount(Collection<Instance> col) {
		if (col != null) {
			return (col.size() / 2) + 1 + "";
		} else return "1";
	}
	
	/**
	 * A positive value gets a leading plus sign; zero, a negative value or null go to Format.c
	 * unchanged.
	 */
	public String getSubtraction(Object target) {
		Instance instance = (Instance)target;
		Double sub = (Double)Util.get(instance, "subtraction");
		if (sub != null && sub > 0) {
			return "+" + Format.c(sub);
		} else return Format.c(sub);
	}

	/**
	 * Sums changedSum over recalcPayments and skips null sums, so sumGB is 0.0 when there are no
	 * payments.
	 */
	private void addGBTSSum(Report report, Instance instance) {
		double result = 0.0;
		
		Collection<Instance> col = (Collection<Instance>) Util.get(instance, "recalcPayments");
		if(col != null){
			for(Iterator<Instance> it = col.iterator(); it.hasNext();){
				Instance payment = it.next();
				Double val = (Double) Util.get(payment, "changedSum");
				if(val != null){
					result += val;
				}
			}
		}
		report.setAttribute("sumGB", result);
	}
}
