package com.torvaren.customs.activity.dt;

import com.torvaren.customs.util.StringUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;
import com.torvaren.ujs.report.Addition;
import com.torvaren.ujs.report.Page;
import com.torvaren.ujs.report.Report;
import com.torvaren.ujs.report.ReportBuilder;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.configurator.Instance;
import org.configurator.attribute.ValueAttribute;

/**
 * The four template paths are instance fields that build may switch, so a builder carries state
 * between calls; the layout constants are static and shared by all instances.
 */
public class DTBuilder {

    /**
     * Main-blank template pair: the TXT path goes to ReportBuilder.createReport, the XML path to
     * report.apply and applyBackReports. build switches all four paths to the utilization set for
     * DTUtilization or DTUS instances, and the switched values stay on this object for any later
     * build call.
     */
    private String MBLANK_TXT = "report/dt/MBLANK.TXT";
    private String MBLANK_XML = "report/dt/MBLANK.XML";

    /**
     * Continuation-blank template pair, used for the second and later blanks, each of which
     * carries up to three wares.
     */
    private String DBLANK_TXT = "report/dt/DBLANK.TXT";
    private String DBLANK_XML = "report/dt/DBLANK.XML";
    
    static String[] PAGE_TITLES = {
            "ЭКЗЕМПЛЯР ДЛЯ ТАМОЖНИ",
            "ЭКЗЕМПЛЯР ДЛЯ ДЕКЛАРАНТА",
            "ЭКЗЕМПЛЯР ДЛЯ ДЕКЛАРАНТА",
            "ЭКЗЕМПЛЯР ДЛЯ ТАМОЖНИ"
    };

    /**
     * Box sizes in characters per line and number of lines. addSubjectInfo uses them for the
     * overflow test of the four parties, and subjectNamePrint uses the widths for the name-fit
     * test; the payer box holds 47 × 6 = 282 characters.
     */
    static int G02_WIDTH = 39;
    static int G02_HEIGHT = 6;

    static int G08_WIDTH = 39;
    static int G08_HEIGHT = 6;
    
    static int G09_WIDTH = 47;
    static int G09_HEIGHT = 6;

    static int G14_WIDTH = 39;
    static int G14_HEIGHT = 6;
    
    /**
     * Longest first preceding-document text that addG31 keeps on the front when there is exactly
     * one document; a longer one goes to the back.
     */
    static int G40_WIDTH = 43;
    
    /**
     * Additional-information box: 64 characters by 5 lines on the front. defineCountDoc compares
     * accumulated line counts with G44_HEIGHT, and back entries are padded to multiples of
     * G44_WIDTH_BACK.
     */
    static int G44_WIDTH = 64;
    static int G44_HEIGHT = 5;
    static int G44_WIDTH_BACK = 91;
    
    /**
     * Goods-location box, 28 × 2 = 56 characters; addG30 keeps text on the front only when it is
     * shorter than that.
     */
    static int G30_WIDTH = 28;
    static int G30_HEIGHT = 2;
    
    /**
     * Deferral box, 32 × 3 = 96 characters, the limit addG48 checks against.
     */
    static int G48_WIDTH = 32;
    static int G48_HEIGHT = 3;
    
    /**
     * Width of one filler column in addG54; name, position and document each take one 53-character
     * column when all three fit.
     */
    static int G54_WIDTH = 53;
    
    /**
     * Payment-details box: entries are padded to 45-character lines, at most 4 lines go on the
     * front (defineCountDelayPayments), and back entries are padded to 91.
     */
    static int GB_WIDTH = 45;
    static int GB_HEIGHT = 4;
    static int GB_WIDTH_BACK = 91;
    
    /**
     * MBLANK_WARES is the highest report index build walks on the main blank (indices 0 and 1).
     * DBLANK_WARES is the number of ware slots per continuation blank, matching the (k-1)*3
     * offsets in build and the division by three in getCount.
     */
    static short MBLANK_WARES = 1;
    static short DBLANK_WARES = 3;

    private StringBuilder sb   = new StringBuilder();

    /**
     * Empties the buffer by deleting its whole content; StringBuilder.delete keeps the allocated
     * capacity.
     */
    public void resetSb() { sb.delete(0, sb.length()); }

	/**
	 * Returns the complete encoded output. It needs a Form under session key '_form' whose
	 * instance, or the session override, has a 'wares' collection and a type carrying a 'copy'
	 * annotation. For each copy the page order is: main front, its back, each continuation front
	 * and back, then the addition pages.
	 */
	public byte [] build(Context ctx) throws Exception {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Everything is written as Cp1251 text into an in-memory buffer, and the bytes are
        // complete only after writer.close() at the end flushes the encoder.
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "Cp1251"));
        Form form = (Form) ctx.getSessionObject("_form");
        
        Instance instance = form.getInstance();
        
        if(ctx.getSessionObject("dtZipPDFreport") != null){
        	// если в сессии есть отдельный экземпляр для отчета, используется он
        	instance = (Instance) ctx.getSessionObject("dtZipPDFreport");
        }
        
        // Utilization and DTUS declarations use their own templates; addSubjectInfo applies the
        // same type check to decide whether the Top attributes are set.
        if (Util.instanceOf(instance, "DTUtilization") ||
                Util.instanceOf(instance, "DTUS")) {
            
            MBLANK_TXT = "report/utilization/MBLANK.TXT";
            MBLANK_XML = "report/utilization/MBLANK.XML";

            DBLANK_TXT = "report/utilization/DBLANK.TXT";
            DBLANK_XML = "report/utilization/DBLANK.XML";
        }
        
        // wares.size() is read immediately, so the instance must carry a wares collection here;
        // each ware helper walks the same collection again.
        Collection<Instance> wares = (Collection<Instance>) Util.get(instance, "wares");
        Integer waresCount = wares.size();
        Collection<Instance> guarantees = (Collection<Instance>) Util.get(instance, "DTGuarantee");

    	// Blank count as a string; for example, 7 wares give '3'. build parses it again below to
    	// drive the continuation-blank loop.
    	String colForm = getCount(wares);

        // Registration number and filler surname, or empty strings when absent; both are used only
        // in the addition sheets' header and footer.
        String number = Util.get(instance, "regNumA") == null? "" : (String)Util.get(instance, "regNumA");
        String filler = Util.get(instance, "filler.surname") == null? "" : (String)Util.get(instance, "filler.surname");
        Report report = null;
        // false on the first pass, which writes filled copies, and true on the second. It is
        // passed to every createReport call.
        boolean empty = false;
        
        // Copy titles come from the type's 'copy' annotation. Their count is the number of copies
        // built per pass and the copyCount on every blank, and title i becomes the pageTitle of
        // copy i+1.
        String[] PAGE_TITLES = instance.getType().getAnnotation("copy");
        
        // Taken from each new main report and later passed to formHeaderAndFooter, so addition
        // pages get the main blank's dimensions.
        Integer pageHeight = 0;
        Integer pageWidth = 0;
        
        // The loop runs exactly twice. The first pass writes filled copies and the 'empty' marker,
        // then flips empty to true and repeats; the second pass flips it back to false and breaks.
        while (true) {
        	//цикл по экземплярам
            for (int i = 0; i < PAGE_TITLES.length; i++) {
            	// One addition per copy collects the blocks that did not fit on the back side of
            	// the main blank or of any continuation blank of that copy.
            	Addition addition = new Addition();
                // A fresh main report per copy. Every helper below must run before
                // report.apply(MBLANK_XML), because they only set attributes. The helpers called
                // with (0, 1) handle just the first ware, which sits on the main blank.
                report = ReportBuilder.createReport(MBLANK_TXT, instance, empty);
                pageHeight = report.getPageHeight();
                pageWidth = report.getPageWidth();
                //Отправитель/Экспортер
                addSubjectInfo(report, instance, "sender", G02_WIDTH, G02_HEIGHT);
                //Получатель
                addSubjectInfo(report, instance, "recipient", G08_WIDTH, G08_HEIGHT);
                //Лицо, ответств. за фин. урег.
                addSubjectInfo(report, instance, "payer", G09_WIDTH, G09_HEIGHT);
                //Декларант
                addSubjectInfo(report, instance, "declarant", G14_WIDTH, G14_HEIGHT);
                //Данные о транспорте при отправлении
                addG18(report, instance);
                //Условия поставки
                addG20(report, instance);
                //Данные о транспорте на границе
                addG21(report, instance);
                //Банковские реквизиты
                addG28(report, instance);
                //Таможня на границе
                addG29(report, instance);
                //Место нахождения (возможного перемещения) товаров
                addG30(report, instance);
                //Исчисление платежей
                addG47(report, instance, 0, 1);
                //Информация об отсрочке и рассрочке платежей
                addG48(report, instance);
                //Сведения о расчетах
                addGB(report, instance);
                //Дополнительные единицы измерения
                addG41(report, instance, 0, 1);
                //Дополнительная информация
                addG44(report, instance, 0, 1);
                //Описательные и идентификационные элементы товара
                addG31(report, instance, 0, 1);
                //Квота
                addG39(report, instance, 0, 1);
                //Сведения о лице, заполнившем декларацию
                addG54(report, instance, 0, 1);
                // Only values '1' to '4' get a text. Any other non-null value leaves daTrMethod as
                // the empty string set before the checks, while pringDATrMethod is still set to
                // true.
                String DATransportMethod = Format.c(Util.get(instance, "DATransportMethod"));
                if(DATransportMethod != null) {
	                report.setAttribute("pringDATrMethod", "true");
	                report.setAttribute("daTrMethod", "");	
	                if(DATransportMethod.equals("1")) {
	                	report.setAttribute("daTrMethod", "газопровод");
	                }
	                if(DATransportMethod.equals("2")) {
	                	report.setAttribute("daTrMethod", "нефтепровод");
	                }
	                if(DATransportMethod.equals("3")) {
	                	report.setAttribute("daTrMethod", "нефтепродуктопровод");
	                }
	                if(DATransportMethod.equals("4")) {
	                	report.setAttribute("daTrMethod", "линия электропередачи");
	                }
                }
                // With two or more guarantees the front shows the marker. With none or one the
                // flag is 'false' and moreThen1GuaranteeText stays unset.
                if(guarantees != null && guarantees.size() > 1) {
                	report.setAttribute("moreThen1Guarantee","true");
                	report.setAttribute("moreThen1GuaranteeText","СМ.ОБОРОТ");
                }else {
                	report.setAttribute("moreThen1Guarantee", "false");
                }
                // Runs after addSubjectInfo for all four parties. It writes the separate
                // NameFrontText and NameBackText attributes from the organization name, falling
                // back to the person's full name.
                String nameOrg = (String)Util.get(instance, "sender.name");
                String nameFio = (String)Util.get(instance, "senderIdCard.FIO");
                subjectNamePrint(report, nameOrg, nameFio, G02_WIDTH, "sender");
                
                nameOrg = (String)Util.get(instance, "recipient.name");
                nameFio = (String)Util.get(instance, "recipientIdCard.FIO");
                subjectNamePrint(report, nameOrg, nameFio, G08_WIDTH, "recipient");
                
                nameOrg = (String)Util.get(instance, "declarant.name");
                nameFio = (String)Util.get(instance, "declarantIdCard.FIO");
                subjectNamePrint(report, nameOrg, nameFio, G14_WIDTH, "declarant");
                
                nameOrg = (String)Util.get(instance, "payer.name");
                nameFio = (String)Util.get(instance, "payerIdCard.FIO");
                subjectNamePrint(report, nameOrg, nameFio, G09_WIDTH, "payer");
                
                // Same 1–4 code mapping as for departure transport, stored under borderTrMethod
                // and without a print flag.
                String BorderTransportMethod = Format.c(Util.get(instance, "BorderTransportMethod"));
                if(BorderTransportMethod != null) {
	                report.setAttribute("borderTrMethod", "");	
	                if(BorderTransportMethod.equals("1")) {
	                	report.setAttribute("borderTrMethod", "газопровод");
	                }
	                if(BorderTransportMethod.equals("2")) {
	                	report.setAttribute("borderTrMethod", "нефтепровод");
	                }
	                if(BorderTransportMethod.equals("3")) {
	                	report.setAttribute("borderTrMethod", "нефтепродуктопровод");
	                }
	                if(BorderTransportMethod.equals("4")) {
	                	report.setAttribute("borderTrMethod", "линия электропередачи");
	                }
                }
                // waresSize and colForm are identical on every blank of both passes; blankNumber
                // is 1 here and k+1 on continuation blanks.
                report.setAttribute("waresSize", waresCount);
                report.setAttribute("blankNumber", 1);
                report.setAttribute("copyNumber", i + 1);
                report.setAttribute("colForm", colForm);
                // PAGE_TITLES here is the local array from the annotation, indexed by the same i
                // that numbers the copy.
                report.setAttribute("pageTitle", PAGE_TITLES[i]);
                report.setAttribute("copyCount", PAGE_TITLES.length);
                report.setAttribute("lookTurn", "СМ. ОБОРОТ");

                // These keys correspond by name to getCurrencyExchange, getCurrencyExchangeUSD,
                // getCurrencyExchangeEUR, getECargo and getUniqueKey. Each of those takes the
                // declaration as an Object and returns a String, and the builder itself is stored
                // as the value.
                report.setAttribute("#${currencyExchange}", this);
                report.setAttribute("#${currencyExchangeUSD}", this);
                report.setAttribute("#${currencyExchangeEUR}", this);
                report.setAttribute("#${eCargo}", this);
                report.setAttribute("#${uniqueKey}", this);

                // Applying the template produces the sub-reports that getReports, getGroupReports
                // and getBackPage expose in the placement loop below.
                report.apply(MBLANK_XML);
                // additionReports collects the names of blocks sent to the addition so that
                // applyBackReports can re-render them. areFormed records groups already placed, so
                // each group is handled once even though every member is visited.
                List<String> additionReports = new ArrayList<String>();
                List<String> areFormed = new ArrayList<String>();
                
                // Walks report indices 0 and 1. Index 1 lines up with the first ware's 1-based
                // number, which the continuation blanks continue through their j+(k-1)*3+1
                // indices.
                for (int k = 0; k <= MBLANK_WARES; k++) {
                	//вывод блоков в форму / на оборотную сторону
                    for (Report r : report.getReports(k)) {
                    	// Multi-column blocks are laid out before their size is read for the fit
                    	// test.
                    	if (r.getColumns() > 1) {
                    		r.formColumns();
                    	}
                    	// Grouped blocks move as a unit: the whole group goes to the back when its
                    	// total size fits, and otherwise every member goes to the addition, so one
                    	// group does not end up split between the two.
                    	if (!"".equals(r.getGroup())) {
                    		if (areFormed.contains(r.getGroup())){
                    			continue;
                    		}
                    		// Fit test: current back size plus block size plus one must stay
                    		// strictly below the page height. For example, with a page height of
                    		// 60 and 50 lines already on the back, a 9-line block gives 50 + 9 + 1
                    		// = 60, which is not below 60, so the block goes to the addition.
                    		if(report.getBackPage().getSize() + report.getGroupSize(r.getGroup()) + 1 < report.getPageHeight()) {
                    			for (Report r1 : report.getGroupReports(r.getGroup())) {
                    				report.formBack(r1);
                    			}
                    		} else {
                    			for (Report r1 : report.getGroupReports(r.getGroup())) {
                    				addition.addReport(r1);
                    				additionReports.add(r1.getName());
                    			}
                    		}
                    		// Recorded after placing, so later members of the same group hit the
                    		// continue above.
                    		areFormed.add(r.getGroup());
                    	} else {
                    		// Ungrouped blocks use the same fit test with their own size.
                    		if (report.getBackPage().getSize() + r.getSize() + 1 < report.getPageHeight()) {
                    			report.formBack(r);                    			
                    		} else {
                    			addition.addReport(r);
                    			additionReports.add(r.getName());
                    		}
                    	}
                    }
                }
                // Re-applies the template only for the block names moved to the addition, and is
                // skipped when everything fit.
                if(additionReports.size() > 0) {
                	report.applyBackReports(MBLANK_XML, additionReports);
                }
                // The front is written first, then a 'mblank<copy>,1' marker line. The back page
                // and its 'turn<copy>,1' marker follow only when something was placed on the back.
                report.append(writer);
                writer.println("$$$$$$$$$$mblank" + (i + 1) +",1");
                if (report.getBackPage().getSize() > 0) {
                	report.getBackPage().append(writer);
                	writer.println("$$$$$$$$$$turn" + (i + 1)+",1");
                }
                // n is the blank count from getCount, so continuation blanks are k = 1 .. n-1.
                // With 7 wares n is 3: blank 2 (k=1) covers offsets 1–3, i.e. wares 2–4, and blank
                // 3 (k=2) covers offsets 4–6, i.e. wares 5–7. n is reused afterwards to number
                // addition pages.
                int n = Integer.valueOf(getCount(wares));
                for (int k = 1; k < n; k++) {
                    // Each continuation blank gets its own report and back page but shares this
                    // copy's addition. The helpers are called with start (k-1)*3+1 and length 3,
                    // which skips the first ware and the three wares of each earlier continuation
                    // blank.
                    report = ReportBuilder.createReport(DBLANK_TXT,
                            instance, empty);

                    //Дополнительная информация
                    addG44(report, instance, (k-1)*3+1, 3);
                    //Описательные и идентификационные элементы товара
                    addG31(report, instance, (k-1)*3+1, 3);
                    //Дополнительные единицы измерения
                    addG41(report, instance, (k-1)*3+1, 3);
                    //Исчисление платежей
                    addG47(report, instance, (k-1)*3+1, 3);
                    //Квота
                    addG39(report, instance, (k-1)*3+1, 3);

                    report.setAttribute("waresSize", waresCount);
                    report.setAttribute("copyNumber", i + 1);
                    report.setAttribute("blankNumber", k+1);
                    // ware1start..ware3start are the same 0-based skip counts the helpers use; for
                    // k=2 they are 4, 5 and 6. firstWare equals ware1start.
                    report.setAttribute("ware1start", (k-1)*3+1);
                    report.setAttribute("ware2start", (k-1)*3+2);
                    report.setAttribute("ware3start", (k-1)*3+3);
                    report.setAttribute("colForm", colForm);
                    report.setAttribute("firstWare", ((k-1)*3)+1);
                    report.setAttribute("copyCount", PAGE_TITLES.length);
                    report.setAttribute("lookTurn", "СМ. ОБОРОТ");

                    // Only the eCargo getter is registered on continuation blanks; the currency
                    // and unique-key keys exist on the main blank alone.
                    report.setAttribute("#${eCargo}", this);

                    report.apply(DBLANK_XML);

                    // A new name list per continuation blank, so applyBackReports below re-renders
                    // only this blank's overflow.
                    additionReports = new ArrayList<String>();

                    // Index 0 holds the blank-level blocks. They get no group handling, only the
                    // single-block fit test.
                    for (Report r : report.getReports(0)) {
                        if (r.getColumns() > 1) {
                            r.formColumns();
                        }
                        if (report.getBackPage().getSize() + r.getSize() + 1 < report.getPageHeight()) {
                        	report.formBack(r);                    			
                        } else {
                            addition.addReport(r);
                            additionReports.add(r.getName());
                        }
                    }

                    // Group bookkeeping restarts per blank, so a group name already placed on an
                    // earlier blank is placed again here.
                    areFormed = new ArrayList<String>();

                    for (int j = 1; j <= DBLANK_WARES; j++) {
                        // Blocks for ware slot j are read at index j+(k-1)*3+1. For k=2 that gives
                        // 5, 6 and 7, each one more than the 0-based ware1start..ware3start
                        // values.
                        for (Report r : report.getReports(j+(k-1)*3+1)) {
                            if (r.getColumns() > 1) {
                                r.formColumns();
                            }
                            if (!"".equals(r.getGroup())) {
                            	if (areFormed.contains(r.getGroup())){
                            		continue;
                            	}
                            	if(report.getBackPage().getSize() + report.getGroupSize(r.getGroup()) + 1 < report.getPageHeight()) {
                            		for (Report r1 : report.getGroupReports(r.getGroup())) {
                            			report.formBack(r1);
                            		}
                            	} else {
                            		for (Report r1 : report.getGroupReports(r.getGroup())) {
                            			addition.addReport(r1);
                            			additionReports.add(r1.getName());
                            		}
                            	}
                            	areFormed.add(r.getGroup());
                            } else {
                            	if (report.getBackPage().getSize() + r.getSize() + 1 < report.getPageHeight()) {
                            		report.formBack(r);                    			
                            	} else {
                            		addition.addReport(r);
                            		additionReports.add(r.getName());
                            	}
                            }
                        }
                    }
                    // As on the main blank, re-rendering happens only when something overflowed.
                    if(additionReports.size() > 0) {
                    	report.applyBackReports(DBLANK_XML, additionReports);
                    }
                    report.append(writer);
                    // The 'dblank<copy>,<blank>' marker uses k+1, so continuation blanks are
                    // numbered from 2, after the main blank's 1.
                    writer.println("$$$$$$$$$$dblank" + (i + 1) +"," + (k + 1));
                    if (report.getBackPage().getSize() > 0) {
                    	report.getBackPage().append(writer);
                    	writer.println("$$$$$$$$$$turn" + (i + 1) +"," + (k + 1));
                    }
                    
                }
                // Runs after all blanks of the copy because any of them may have added blocks. The
                // header and footer take the main blank's height and width, the registration
                // number and the filler.
                addition.formHeaderAndFooter(pageHeight, pageWidth, "ДТ", number, filler);
                for (Page p : addition.getPages()) {
                	p.append(writer);
                	// ++n numbers addition pages after the blanks: with 3 blanks, two addition
                	// pages get the markers ',4' and ',5'.
                	writer.println("$$$$$$$$$$addition" + (i + 1) +"," + (++n));
                }
            }

            // Written once, after the filled pass, to separate it from the empty pass.
            if (!empty) {
                writer.println("$$$$$$$$$$empty");
            }

            empty = !empty;

            if (!empty) {
                break;
            }

        }
        // Closing flushes the Cp1251 encoder into the buffer; reading the bytes before this could
        // miss the tail.
        writer.close();
        return out.toByteArray();
    }
	
/**
 * Builds the filler block. Name, position and identity document go either into three fixed
 * 53-character columns or, when any part is too long, into one space-separated line. The filler's
 * contacts are stored in a separate attribute.
 */
private void addG54(Report report, Instance instance, int i, int j) {
		
		String surname = Format.c(Util.get(instance, "filler.surname"));
		String name = Format.c(Util.get(instance, "filler.name"));
		String middleName = Format.c(Util.get(instance, "filler.middleName"));
		String number = Format.c(Util.get(instance, "filler.number"));
		String dateOfGrant = Format.c(Util.get(instance, "filler.dateOfGrant"));
		String position = Format.c(Util.get(instance, "filler.position"));
		String idCardName = Format.c(Util.get(instance, "fillerIdentityCardName"));
		String contactString = "";
		String res = "";
		
		
		// The column layout is chosen only when all three parts are strictly shorter than 53. The
		// name count includes two separating spaces and the document count one. Parts of 6, 4 and
		// 8 characters give 6 + 4 + 8 + 2 = 20, which qualifies.
		if((surname.length() + name.length() + middleName.length() + 2) < G54_WIDTH 
				&& position.length() < G54_WIDTH
				&& (number.length() + idCardName.length() + dateOfGrant.length() + 1) < G54_WIDTH) {
			
			// The name is padded up to column 53 and the position up to column 106, so the
			// document starts at character 106.
			res = surname + " " + name + " " + middleName;
			while(res.length() < G54_WIDTH) {
				res += " ";
			}
			res += position;
			while(res.length() < G54_WIDTH * 2) {
				res += " ";
			}
			res += idCardName + " " + number + " " + dateOfGrant;
		}else {
			// Fallback: all seven values joined by single spaces, with no column alignment.
			res = surname + " " + name + " " + middleName + " " + position + " " + idCardName + " " + number + " " + dateOfGrant; 
		}
		
		// DTUS declarations keep filler contacts in USContactListFiller, all others in
		// DTContactListFiller.
		Collection<Instance> contacts = null;
		if (Util.instanceOf(instance, "DTUS")) {
			contacts = (Collection) Util.get(instance, "USContactListFiller");
		} else {
			contacts = (Collection) Util.get(instance, "DTContactListFiller");
		}
		if(contacts != null && contacts.size() > 0){
			for (Instance c : contacts) {
				if(Util.get(c, "name") != null && Util.get(c,"contact") != null) {
					// Only entries with both name and contact are used, each rendered as ' name -
					// contact;', so a non-empty result starts with a space.
					contactString = contactString.concat(" ").concat((String)Util.get(c, "name")).concat(" - ").concat((String)Util.get(c,"contact")).concat(";");
				}
			}
		}
		
		report.setAttribute("g54_2Result", res);
		report.setAttribute("contacts", contactString);
	}

	/**
     * Исчисление платежей: признак вывода на оборот и отметка rate2
     *
     * @param instance
     */
	private void addG47(Report report, Instance instance, int start, int length) {
		// i is the 1-based slot on the current blank used in the g47allow attribute names, and k
		// counts handled wares against length. Both advance even for wares without payments, which
		// keeps slots aligned with the other helpers.
		int i = 1, k = 0;
		Collection<Instance> wares = (Collection<Instance>) Util.get(instance,
				"wares");

		if (wares != null) {
			Iterator<Instance> iterator = wares.iterator();
			// Skips start wares, so the first ware handled is the one at 0-based position start.
			for (int j = 0; j < start; j++) {
				iterator.next();
			}
			while (iterator.hasNext() && (k < length)) {
				Instance ware = iterator.next();
				Collection<Instance> documents = (Collection<Instance>) Util
						.get(ware, "payments");
				// A ware without a payments collection sets no g47allow attribute for its slot.
				if (documents == null) {
					i++;
					k++;
					continue;
				}
				int n = documents.size();

				// Four or more payment lines enable the back-side block for that slot; up to three
				// stay on the front.
				if (n > 3) {
					report.setAttribute("g47allow" + i, "true");
				} else {
					report.setAttribute("g47allow" + i, "false");
				}
				// Writes into the data model: rate2 becomes 'x' when the payment has any of
				// numberMonths, numberDays or numberStages, and is cleared to null when all three
				// are empty.
				for (Iterator<Instance> it = documents.iterator(); it.hasNext();) {
					Instance payment = it.next();
					if (!(Util.isEmptyOrNull(payment, "numberMonths")
							&& Util.isEmptyOrNull(payment, "numberDays") && Util
								.isEmptyOrNull(payment, "numberStages"))) {
						Util.set(payment, "x", "rate2");
					} else {
						Util.set(payment, null, "rate2");
					}
				}
				i++;
				k++;
			}
		}

		
	}

	/**
     * Дополнительные единицы измерения товара
     *
     * @param instance
     */
	private void addG41(Report report, Instance instance, int start, int length) {
        // For each ware slot, builds the amount in additional units followed by '/short' and
        // '/code' of the unit for the parts present. For example, 1234.5 with unit parts 'U' and
        // '1' gives '1234.50/U/1'.
        int i = 1, k = 0;
        Collection<Instance> wares = (Collection<Instance>) Util.get(instance, "wares");
        if (wares != null) {

			String tmp = "";
			String s = "";
			Instance ware;
            Iterator<Instance> iterator = wares.iterator();
            for (int j = 0; j < start; j++) {
                iterator.next();
            }

            while (iterator.hasNext() && (k < length)) {
                ware = iterator.next();

				// English number formatting groups thousands with commas, which replaceAll then
				// strips; 2 to 6 fraction digits are kept, so 1234.5 becomes '1,234.50' and then
				// '1234.50'.
				NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
				nf.setMinimumFractionDigits(2);
				nf.setMaximumFractionDigits(6);

				tmp = "";
				s = "";

				tmp = Format.c(Util.get(ware, "unitAmount"));
				if (!tmp.equals("")) {
					// Double.valueOf throws NumberFormatException for non-numeric text, so a
					// non-empty unitAmount has to be a plain number.
					s = s.concat(nf.format(Double.valueOf(tmp)).replaceAll(",", ""));
				}
				tmp = Format.c(Util.get(ware, "unitAdd.short"));
				if (!tmp.equals("")) {
					s = s.concat("/").concat(tmp);
				}
				tmp = Format.c(Util.get(ware, "unitAdd.code"));
				if (!tmp.equals("")) {
					s = s.concat("/").concat(tmp);
				}

				report.setAttribute("g41BackText_" + i, s);
				// More than 20 characters moves the value to the back and puts the marker on the
				// front; g41BackText is set in both cases.
				if(s.length() > 20) {
					report.setAttribute("g41AllowBack_" + i, "true");
					report.setAttribute("g41AllowBackText_" + i, "СМ. ОБОРОТ");
				}else {
					report.setAttribute("g41AllowBack_" + i, "false");
				}
				i++;
                k++;
            }
        }
	}

	/**
	 * Sets the processing document number and date for slot i+1, since addG44 passes its 0-based
	 * index. The rate-output back block is enabled only when DTRateOutputWare is non-empty.
	 */
	private void checkRateOutput(Report report, Instance ware, int i) {
		// Number and date are joined by one space even when either one is empty.
		String pDocNumgerAndItsDate = Format.c(Util.get(ware, "processingDocNumber")).concat(" ").concat(Format.c(Util.get(ware, "processingDocDate")));
		report.setAttribute("ProcessingDocNumgerAndItsDate"+ ( i + 1 ), pDocNumgerAndItsDate);
		Collection<Instance> rates = (Collection<Instance>) Util.get(ware, "DTRateOutputWare");
		if(rates != null && rates.size() > 0) {
			report.setAttribute("ProcessingDocNumgerAndItsDateAllow"+ ( i + 1 ), "true");
		}else {
			report.setAttribute("ProcessingDocNumgerAndItsDateAllow"+ ( i + 1 ), "false");
		}
	}       
	
	/**
	 * Quantity plus unit short name for slot i+1. The back block is enabled only when the ware has
	 * processing-ware descriptions.
	 */
	private void checkProcessingWareDescr(Report report, Instance ware, int i) {
		String pProcessingWareQuantity = Format.c(Util.get(ware, "processingWareQuantity"))
				.concat(" ")
				.concat(Format.c(Util.get(ware, "MeasureUnitQualifierCode.short")));
		report.setAttribute("ProcessingWareQuantity"+ ( i + 1 ), pProcessingWareQuantity);
		Collection<Instance> descriptions = (Collection<Instance>) Util.get(ware, "DTProcessingWareDescription");
		if(descriptions != null && descriptions.size() > 0) {
			report.setAttribute("ProcessingWareQuantityAllow"+ ( i + 1 ), "true");
		}else {
			report.setAttribute("ProcessingWareQuantityAllow"+ ( i + 1 ), "false");
		}
	}       

    /**
     * Дополнительная информация 
     *
     * @param instance
     */
    private void addG44(Report report, Instance instance, int start, int length) {

        // Handles up to length wares after skipping start. For each ware, the leading documents
        // that fit in 5 lines of 64 characters go to the front, and later ones go to a back string
        // padded to 91-character lines. Attribute suffixes use i+1, the 1-based slot on the blank.
        Collection<Instance> wares = (Collection<Instance>) Util.get(instance, "wares");
        if (wares != null) {

            Iterator<Instance> iterator = wares.iterator();
            for (int i = 0; i < start; i++) {
                iterator.next();
            }
            Instance ware;
            for (int i = 0; (i < length) && iterator.hasNext(); i++) {

                ware = iterator.next();
                // Must run first: it rewrites processingInfoTemp and the temporaryImportDateCode
                // fields, which both the text below and getDocSize (via defineCountDoc) read.
                fillProcessingInfoTemp(ware);
                checkRateOutput(report, ware, i);
                checkProcessingWareDescr(report, ware, i);
                String tmp;

                Collection<Instance> documents = (Collection<Instance>) Util.get(ware, "DTPresentedDocument");
                StringBuffer result = new StringBuffer(); 
                String backResult = "";
                if (documents != null){
                	
                	// count is how many leading documents fit on the front, and p is the 0-based
                	// index of the current document.
                	int count = defineCountDoc(ware, documents);
                	int p = 0;
                	
                	// The back block is enabled only when documents remain after the first count.
                	if(documents.size() > count ) {
                		report.setAttribute("g44" + (i + 1) + "allow", "true");
                	}else
                		report.setAttribute("g44" + (i + 1) + "allow", "false");
                    // Each document becomes one text run. getDocSize estimates the length of this
                    // same text to decide how many documents fit, so pieces added or reordered
                    // here change the fit only if getDocSize is adjusted to match.
                    for(Instance document : documents) {

                        tmp = Format.c(Util.get(document, "PrDocumentModeCode.code"));
                        if(Util.get(document, "providingIndicationMark") != null) {
                            tmp = tmp.concat("/").concat(Format.c(Util.get(document, "providingIndicationMark")));
                        }
                        if(Util.get(document, "presentingLackingDate") != null) {
                            tmp = tmp.concat(" ОБЯЗУЮСЬ ПРЕДСТАВИТЬ ДО ").concat(Format.c(Util.get(document, "presentingLackingDate")));
                        }
            			if (Util.get(document, "temporaryImportDateCode10013") != null) {
            				tmp = tmp.concat(" ").concat(Format.c(Util.get(document,
            								"temporaryImportDateCode10013")));
            			}
                        if(Util.get(document, "processingInfoTemp") != null) {
                            tmp = tmp.concat(" ").concat(Format.c(Util.get(document, "processingInfoTemp")));
                        }
                        if(Util.get(document, "prDocumentName") != null) {
                            tmp = tmp.concat(" ").concat(Format.c(Util.get(document, "prDocumentName")));
                        }
                        tmp = tmp.concat(" ").concat(Format.c(Util.get(document, "prDocumentNumber")));
                        if(Util.get(document, "appNumber") != null) {
                            tmp = tmp.concat("/").concat(Format.c(Util.get(document, "appNumber")));
                        }
                        if(Util.get(document, "goodsNumericLic") != null) {
                            tmp = tmp.concat("/").concat(Format.c(Util.get(document, "goodsNumericLic")));
                        }
                        if(Util.get(document, "prDocumentDate") != null) {
                            tmp = tmp.concat(" ОТ ").concat(Format.c(Util.get(document, "prDocumentDate")));
                        }
                        if(Util.get(document, "specialSimplifiedCode.code") != null) {
                            tmp = tmp.concat("/").concat(Format.c(Util.get(document, "specialSimplifiedCode.code")));
                        }
                        if(Util.get(document, "prDocumentDateOn") != null) {
                            tmp = tmp.concat(" С ").concat(Format.c(Util.get(document, "prDocumentDateOn")));
                        }
                        if(Util.get(document, "prDocumentDateOff") != null) {
                            tmp = tmp.concat(" ПО ").concat(Format.c(Util.get(document, "prDocumentDateOff")));
                        }
                        if(Util.get(document, "countryCode.alpha2") != null) {
                            tmp = tmp.concat(" ").concat(Format.c(Util.get(document, "countryCode.alpha2")));
                        }
                        if(Util.get(document, "customsPaymentModeCodeType.code") != null) {
                            tmp = tmp.concat(" ").concat(Format.c(Util.get(document, "customsPaymentModeCodeType.code")));
                        }
            			if (Util.get(document, "temporaryImportDateCodeNot10013") != null) {
            				tmp = tmp.concat(" ").concat(Format.c(Util.get(document,
            							"temporaryImportDateCodeNot10013")));
            			}
                        if(Util.get(document, "prefCountryCode.alpha2") != null) {
                            tmp = tmp.concat(" ").concat(Format.c(Util.get(document, "prefCountryCode.alpha2")));
                        }
                        if((Util.get(document, "prefDocId") != null) ||
                                (Util.get(document, "prefDocId1") != null) ||
                                (Util.get(document, "PreferenciiDocID.code") != null)) {
                            // Preference ids are joined without separators in the order
                            // PreferenciiDocID.code, prefDocId1, prefDocId, and the piece is added
                            // when any one of them is set.
                            tmp = tmp.concat(" ").concat(Format.c(Util.get(document,
                                    "PreferenciiDocID.code"))).concat(Format.c(Util.get(document,
                                    "prefDocId1"))).concat(Format.c(Util.get(document,
                                    "prefDocId")));
                        }
                        if(Util.get(document, "processingGoodsCost") != null) {
                            tmp = tmp.concat(" ").concat(Format.c(Util.get(document, "processingGoodsCost")));
                        }
                        // Front documents are padded to full 64-character lines so the next one
                        // starts on a new line; a 70-character text gets 58 spaces to reach 128,
                        // i.e. two lines.
                        if (p < count) {	
                        	if (tmp.length() % G44_WIDTH != 0) {
                        		int nn = G44_WIDTH - (tmp.length()  % G44_WIDTH);
                        		for (int j = 0; j < nn; j++) {
                        			tmp = tmp.concat(" ");
                        		}
                        	}
                        	// The customs registration number follows after two spaces and is
                        	// padded again to the next 64-character boundary.
                        	if(Util.get(document, "custDocRegNumber") != null) {
                        		tmp = tmp.concat("  ").concat(Format.c(Util.get(document, "custDocRegNumber")));
                        		int nn = G44_WIDTH - (tmp.length()  % G44_WIDTH);
                        		for (int j = 0; j < nn; j++) {
                        			tmp = tmp.concat(" ");
                        		}
                        	}
                        	result.append(tmp);
                        } 
                        // At the first document that does not fit, the front text gets the marker
                        // and g44<slot>start is set to documents.size()-1. That same document is
                        // also the first one written to the back.
                        if (p == count) {
                        	result.append(" СМ. ОБОРОТ");
                        	report.setAttribute("g44" + (i + 1) + "start", documents.size()-1);
                        }
                        if (p >= count) {
                        	// Back entries are padded to multiples of 91. The second modulo leaves
                        	// a text already at a multiple unchanged: 100 becomes 182, while 182
                        	// stays 182.
                        	int nn = G44_WIDTH_BACK - (tmp.length()  % G44_WIDTH_BACK);
                        	nn = nn % G44_WIDTH_BACK;
                        	for (int j = 0; j < nn; j++) {
                        		tmp = tmp.concat(" ");
                        	}
                    		if(Util.get(document, "custDocRegNumber") != null) {
                    			tmp = tmp.concat("  ").concat(Format.c(Util.get(document, "custDocRegNumber")));
                    			nn = G44_WIDTH_BACK - (tmp.length()  % G44_WIDTH_BACK);
                    			for (int j = 0; j < nn; j++) {
                    				tmp = tmp.concat(" ");
                    			}
                    		}
                    		backResult = backResult.concat(tmp);
                        }
                        p++;
                    }
                }

                // Both attributes are set for every handled ware, and they are empty when the ware
                // has no documents.
                report.setAttribute("g44" + (i + 1), result.toString());
                report.setAttribute("g44" + (i + 1) + "ValueBack", backResult);

                // The separate processing block (g44a) is shown only when no document has mode
                // code 10013 and at least one processing field is set. With a 10013 document,
                // fillProcessingInfoTemp puts that data into the document text instead.
                if (isProcessingG44Enabled(ware)) {
                	report.setAttribute("g44a" + (i+1) + "allow", "true");
//                	organization name or FIO
                	String s = (String)Util.get(ware, "processingOrgIdCard.FIO");
                	if (Util.get(ware, "processingOrg.name") != null) {
                		s = (String)Util.get(ware, "processingOrg.name");
                	}
                	report.setAttribute("g44aOrgOrFIO_" + (i + 1), s);
                }else {
                	report.setAttribute("g44a" + (i+1) + "allow", "false");
                }
            }
        }
    }

	/**
	 * Заполняет служебные поля документов товара, выводимые в графе 44
	 */
	private void fillProcessingInfoTemp(Instance ware) {
		// Prepares per-document fields for addG44 and getDocSize. Every document has its
		// processingInfoTemp cleared and one combined temporary-import field set, and the latest
		// 10013 document receives the ware's processing organization and place text.
		Collection<Instance> documents = (Collection<Instance>) Util.get(ware, "DTPresentedDocument");
		Instance doc10013 = null;
		// Documents without a date count as the epoch, so an undated 10013 document loses to any
		// dated one after it. With equal dates the later document in iteration order wins, because
		// equals also replaces.
		Date maxDate = new Date(0);
		Date docDate;
        if(documents != null){
            for(Instance document : documents) {

                docDate = new Date(0);
                if(Util.get(document, "prDocumentDate") != null) {
                	docDate = (Date)Util.get(document, "prDocumentDate");
                }
                if("10013".equals( Util.get(document, "PrDocumentModeCode.code"))){
                	if((maxDate.before(docDate)) || (maxDate.equals(docDate))){
                		maxDate = docDate;
                		doc10013 = document;
                	}
                }
                
                // Cleared on every document before the target is known, so text set by an earlier
                // call stays only on the document chosen this time.
                Util.set(document, null, "processingInfoTemp");

    			if ("10013".equals(Util.get(document, "PrDocumentModeCode.code"))) {
    				String s1 = Format.c(Util.get(document, "temporaryImportDate"));
    				String s2 = Format.c(Util.get(document, "temporaryImportCode"));
    				// Both parts present gives 'date/code'; otherwise the non-empty part alone, or
    				// an empty string. 10013 documents store it under temporaryImportDateCode10013
    				// and all others under temporaryImportDateCodeNot10013, which addG44 prints at
    				// different positions.
    				if (!"".equals(s1) && !"".equals(s2)) {
    					Util.set(document, s1.concat("/").concat(s2), "temporaryImportDateCode10013");
    				} else {
    					Util.set(document, s1.concat(s2), "temporaryImportDateCode10013");
    				}
    			} else {
    				String s1 = Format.c(Util.get(document, "temporaryImportDate"));
    				String s2 = Format.c(Util.get(document, "temporaryImportCode"));
    				if (!"".equals(s1) && !"".equals(s2)) {
    					Util.set(document, s1.concat("/").concat(s2), "temporaryImportDateCodeNot10013");
    				} else {
    					Util.set(document, s1.concat(s2), "temporaryImportDateCodeNot10013");
    				}
    			}
            }
        }
        if (doc10013 != null){
        	String tmp = "";
    		
    		// Each present piece is followed by one space, so the text ends with a trailing space.
    		// The pieces are the organization's code, name, country and address, the identity card
    		// data, and the processing place with its address.
    		if(Util.get(ware, "processingOrg.code") != null){
                tmp = tmp.concat(Format.c(Util.get(ware, "processingOrg.code"))).concat(" ");
            }
    		
    		if(Util.get(ware, "processingOrg.name") != null){
                tmp = tmp.concat(Format.c(Util.get(ware, "processingOrg.name"))).concat(" ");
            }
    		
    		if(Util.get(ware, "ProcessingOrgCountryCode.alpha2") != null){
                tmp = tmp.concat(Format.c(Util.get(ware, "ProcessingOrgCountryCode.alpha2"))).concat(" ");
            }
    		
    		if(Util.get(ware, "processingOrg.postalCode") != null){
                tmp = tmp.concat(Format.c(Util.get(ware, "processingOrg.postalCode"))).concat(" ");
            }
    		
    		if(Util.get(ware, "processingOrg.region") != null){
                tmp = tmp.concat(Format.c(Util.get(ware, "processingOrg.region"))).concat(" ");
            }
    		
    		if(Util.get(ware, "processingOrg.city") != null){
                tmp = tmp.concat(Format.c(Util.get(ware, "processingOrg.city"))).concat(" ");
            }
    		
    		if(Util.get(ware, "processingOrg.settlement") != null){
                tmp = tmp.concat(Format.c(Util.get(ware, "processingOrg.settlement"))).concat(" ");
            }
    		
    		if(Util.get(ware, "processingOrg.streetHouse") != null){
                tmp = tmp.concat(Format.c(Util.get(ware, "processingOrg.streetHouse"))).concat(" ");
            }
    		
    		if(Util.get(ware, "processingOrg.house") != null){
                tmp = tmp.concat(Format.c(Util.get(ware, "processingOrg.house"))).concat(" ");
            }
    		
    		if(Util.get(ware, "PrcOrgIdCardCode.code") != null){
                tmp = tmp.concat(Format.c(Util.get(ware, "PrcOrgIdCardCode.code"))).concat(" ");
            }
    		
    		if(Util.get(ware, "processingOrgIdCard.number") != null){
                tmp = tmp.concat(Format.c(Util.get(ware, "processingOrgIdCard.number"))).concat(" ");
            }
    		
    		if(Util.get(ware, "processingOrgIdCard.dateOfGrant") != null){
                tmp = tmp.concat(Format.c(Util.get(ware, "processingOrgIdCard.dateOfGrant"))).concat(" ");
            }
    		
    		if(Util.get(ware, "processingOrgIdCard.FIO") != null){
                tmp = tmp.concat(Format.c(Util.get(ware, "processingOrgIdCard.FIO"))).concat(" ");
            }
    		
    		if(Util.get(ware, "processingOrgIdCard.numberRB") != null){
                tmp = tmp.concat(Format.c(Util.get(ware, "processingOrgIdCard.numberRB"))).concat(" ");
            }
    		
    		if(Util.get(ware, "processingPlace") != null){
                tmp = tmp.concat(Format.c(Util.get(ware, "processingPlace"))).concat(" ");
            }
    		
    		if(Util.get(ware, "ProcessingPlCountry.alpha2") != null){
                tmp = tmp.concat(Format.c(Util.get(ware, "ProcessingPlCountry.alpha2"))).concat(" ");
            }
    		
    		if(Util.get(ware, "prcPlPostalCode") != null){
                tmp = tmp.concat(Format.c(Util.get(ware, "prcPlPostalCode"))).concat(" ");
            }
    		
    		if(Util.get(ware, "prcPlRegion") != null){
                tmp = tmp.concat(Format.c(Util.get(ware, "prcPlRegion"))).concat(" ");
            }
    		
    		if(Util.get(ware, "prcPlCity") != null){
                tmp = tmp.concat(Format.c(Util.get(ware, "prcPlCity"))).concat(" ");
            }
    		
    		if(Util.get(ware, "prcPlStreetHouse") != null){
                tmp = tmp.concat(Format.c(Util.get(ware, "prcPlStreetHouse"))).concat(" ");
            }

            // Only the chosen 10013 document carries this text; addG44 prints it right after that
            // document's import date and code.
            Util.set(doc10013, tmp, "processingInfoTemp");
        }
	}


    /**
     * Returns false as soon as any document has mode code 10013. Otherwise returns true when at
     * least one of the listed processing fields is non-null.
     */
    private boolean isProcessingG44Enabled(Instance ware) {

        Collection<Instance> documents = (Collection<Instance>) Util.get(ware, "DTPresentedDocument");
        if(documents != null) {
        	for(Instance document : documents) {
        		if("10013".equals( Util.get(document, "PrDocumentModeCode.code"))){
        			return false;
        		}
        	}
        }

        // All listed fields null means there is nothing for the separate processing block to
        // print.
        if((Util.get(ware, "processingPeriod") == null) &&
                (Util.get(ware, "processingPlace") == null) &&
                (Util.get(ware, "ProcessingPlCountry.alpha2") == null) &&
                (Util.get(ware, "prcPlPostalCode") == null) &&
                (Util.get(ware, "prcPlRegion") == null) &&
                (Util.get(ware, "processingOrg.name") == null) &&
                (Util.get(ware, "processingOrg.code") == null) &&
                (Util.get(ware, "processingOrg.postalCode") == null) &&
                (Util.get(ware, "processingOrg.region") == null) &&
                (Util.get(ware, "processingOrg.city") == null) &&
                (Util.get(ware, "processingOrg.streetHouse") == null) &&
                (Util.get(ware, "ProcessingOrgCountryCode.short") == null) &&
                (Util.get(ware, "processingOrgIdCard.number") == null) &&
                (Util.get(ware, "processingOrgIdCard.numberRB") == null) &&
                (Util.get(ware, "processingOrgIdCard.dateOfGrant") == null) &&
                (Util.get(ware, "PrcOrgIdCardCode.code") == null) &&
                (Util.get(ware, "prcPlStreetHouse") == null) &&
                (Util.get(ware, "prcPlCity") == null)) {
            return false;
        }
        return true;
    }

    /**
     * Counts how many leading documents fit in the 5-line front box, using getDocSize line counts.
     * Sizes 2, 2 and 1 followed by another document give 2 + 2 = 4, then 4 + 1 = 5, which equals
     * the height with more to come, so 2 is returned and the fifth line is left for the marker. An
     * empty collection returns 0.
     */
    private int defineCountDoc(Instance ware, Collection<Instance> col) {
    	int count = 0;
    	int i = 0;
    	for (Iterator<Instance> it = col.iterator(); it.hasNext();) {
    		i++;
    		Instance in = it.next();
    		int tmp = getDocSize(in);
    		// An exactly full box accepts the current document only when it is the last one and
    		// isProcessingG44Enabled is false; otherwise that document starts the back.
    		if (G44_HEIGHT == (count + tmp)) {
    			if (it.hasNext()) {
    				return i - 1;
    			} else {
    				if (isProcessingG44Enabled(ware)) {
    					return i - 1;
    				}
    			}
    		} else
    			if (G44_HEIGHT < (count + tmp)) {
    				return i - 1;
    			}
    		count = count + tmp;
    	}
    	// All documents fit on the front.
    	return i;
    }
    
	/**
	 * Estimates the line count of one document's text at 64 characters per line. It adds field
	 * lengths plus fixed separator allowances, rounds up to whole lines, then adds the
	 * registration number as its own padded run. 70 characters become 2 lines; with a 10-character
	 * registration number, 128 + 2 + 10 = 140 pads to 192, i.e. 3 lines.
	 */
	private int getDocSize(Instance document) {
		int nn = 0;
		int tmpLength = 0;
        // Mode code, number and document date are counted unconditionally, with their separator
        // allowances added even when the field is empty.
        tmpLength += Format.c(Util.get(document, "PrDocumentModeCode.code")).length() + 1;
        if(Util.get(document, "providingIndicationMark") != null) {
            tmpLength += 2;
        }
        if(Util.get(document, "presentingLackingDate") != null) {
            tmpLength += 26 + Format.c(Util.get(document, "presentingLackingDate")).length();
        }
        tmpLength += Format.c(Util.get(document, "prDocumentNumber")).length() + 1;
        if(Util.get(document, "prDocumentNumber") != null) {
            tmpLength += 1;
        }
        if(Util.get(document, "appNumber") != null) {
            tmpLength += Format.c(Util.get(document, "appNumber")).length() + 1;
        }
        tmpLength += 4 + Format.c(Util.get(document, "prDocumentDate")).length();
        if(Util.get(document, "specialSimplifiedCode.code") != null) {
            tmpLength += Format.c(Util.get(document, "specialSimplifiedCode.code")).length() + 1;
        }
        if(Util.get(document, "prDocumentDateOn") != null) {
            tmpLength += Format.c(Util.get(document, "prDocumentDateOn")).length() + 3;
        }
        if(Util.get(document, "prDocumentDateOff") != null) {
            tmpLength += Format.c(Util.get(document, "prDocumentDateOff")).length() + 4;
        }
        if(Util.get(document, "countryCode.alpha2") != null) {
            tmpLength += Format.c(Util.get(document, "countryCode.alpha2")).length() + 1;
        }
        if(Util.get(document, "customsPaymentModeCodeType.code") != null) {
            tmpLength += Format.c(Util.get(document, "customsPaymentModeCodeType.code")).length() + 1;
        }
		// Import date and code are counted from the raw fields, not from the combined
		// temporaryImportDateCode values that addG44 prints.
		if (Util.get(document, "temporaryImportDate") != null) {
			tmpLength += Format.c(Util.get(document, "temporaryImportDate")).length() + 1;
		}
		if (Util.get(document, "temporaryImportCode") != null) {
			tmpLength += 2 + Format.c(Util.get(document, "temporaryImportCode")).length();
		}
        if(Util.get(document, "prDocumentName") != null) {
            tmpLength += Format.c(Util.get(document, "prDocumentName")).length() + 1;
        }
        if(Util.get(document, "goodsNumericLic") != null) {
            tmpLength += Format.c(Util.get(document, "goodsNumericLic")).length() + 1;
        }
        if(Util.get(document, "prefCountryCode.alpha2") != null) {
            tmpLength += Format.c(Util.get(document, "prefCountryCode.alpha2")).length() + 1;
        }
        if((Util.get(document, "prefDocId") != null) ||
                (Util.get(document, "prefDocId1") != null) ||
                (Util.get(document, "PreferenciiDocID.code") != null)) {
            tmpLength += Format.c(Util.get(document, "prefDocId")).length() + Format.c(Util.get(document, "prefDocId1")).length() + Format.c(Util.get(document, "PreferenciiDocID.code")).length() + 1;
        }
        if(Util.get(document, "processingGoodsCost") != null) {
            tmpLength += Format.c(Util.get(document, "processingGoodsCost")).length() + 1;
        }
		// Reads the processingInfoTemp written by fillProcessingInfoTemp, which is why addG44
		// calls that method before sizing.
		if(Util.get(document, "processingInfoTemp") != null) {
			tmpLength += Format.c(Util.get(document, "processingInfoTemp")).length() + 1;
		}
    	// Both padding steps leave tmpLength at a multiple of 64, so the final division yields
    	// whole lines.
    	if (tmpLength % G44_WIDTH != 0) {
    		nn = G44_WIDTH - (tmpLength  % G44_WIDTH);
    		tmpLength += nn;
    	}
    	if(Util.get(document, "custDocRegNumber") != null) {
    		tmpLength += 2 + Format.c(Util.get(document, "custDocRegNumber")).length();
    		nn = G44_WIDTH - (tmpLength  % G44_WIDTH);
    		tmpLength += nn;
    	}
        if (tmpLength == 0) {
        	return 1;
        }
        if (tmpLength % G44_WIDTH != 0) {
        	return 1 + tmpLength/G44_WIDTH;
        } else {
        	return tmpLength/G44_WIDTH;
        }
	}
       

    /**
     * Банковские реквизиты
     *
     * @param instance
     */
    private void addG28(Report report, Instance instance) {
        // When at least one of bank name, account number and payment date exists, all three
        // attributes are set with the '1 - ', '2 - ' and '3 - ' prefixes, and missing values get
        // the bare prefix. When all three are absent nothing is set.
        Object obj1 = Util.get(instance, "bank.name");
        Object obj2 = Util.get(instance, "bankAccountNumber");
        Object obj3 = Util.get(instance, "paymentDate");
        if (!((obj1 == null) && (obj2 == null) && (obj3 == null))) {

        	if(obj1 != null) {
        		report.setAttribute("bank.name", "1 - ".concat(Format.c(obj1)));
        	}else {
        		report.setAttribute("bank.name", "1 - ");
        	}
        	if(obj2 != null) {
        		report.setAttribute("bankAccountNumber", "2 - ".concat(Format.c(obj2)));
        	}else {
        		report.setAttribute("bankAccountNumber", "2 - ");
        	}
        	if(obj3 != null) {
        		report.setAttribute("paymentDate", "3 - ".concat(Format.c(obj3)));
        	}else {
        		report.setAttribute("paymentDate", "3 - ");
        	}
        }
    }

    /**
     *
     * Описательные и идентификационные элементы товара
     *
     * @param report
     * @param instance
     * @param from
     * @param length
     */
	@SuppressWarnings("unchecked")
    protected void addG31(Report report, Instance instance, int from, int length) {

        // For each ware slot i (1-based on this blank), sets the delivery text, ware number and
        // delivery period. It also sets a marker and a show flag for each kind of extra ware data
        // printed on the back, and the first preceding document.
        Collection<Instance> wares = (Collection<Instance>) Util.get(instance, "wares");
        int i = 1, k = 0;
		Instance ware;
		String s = "";

        Iterator<Instance> iterator = wares.iterator();
        // The skip stops early when fewer than from wares exist, leaving the while loop nothing to
        // do.
        for (int j = 0; j < from && iterator.hasNext(); j++) {
            iterator.next();
        }

        while (iterator.hasNext() && (k < length)) {
            ware = iterator.next();
            Collection<Instance> descriptions = (Collection<Instance>) Util.get(ware, "DTWareDescription");
            Collection<Instance> autoInfo = (Collection<Instance>) Util.get(ware, "DTAutoInfo");
            Collection<Instance> markings = (Collection<Instance>) Util.get(ware, "DTWareGroupInformation");
            Collection<Instance> ipoList = (Collection<Instance>) Util.get(ware, "DTWareIPO");
            // Markings are printed unless printMarkings equals the string '0'.
            boolean printMarkings = !"0".equals(Util.get(ware, "printMarkings"));
            Collection<Instance> containers = (Collection<Instance>) Util.get(ware, "DTContainerNumber");
            Collection<Instance> cimList = (Collection<Instance>) Util.get(ware, "DTCIMList");
            Collection<Instance> cimRange = (Collection<Instance>) Util.get(ware, "DTCIMRange");
            String cimMarkingFlag = Format.c(Util.get(ware, "CIMMarkingFlag"));
            String cimQuantity = Format.c(Util.get(ware, "CIMQuantity"));
            Collection<Instance> idMethods = (Collection<Instance>) Util.get(ware, "DTWareIdMethod");
            Collection<Instance> processingDescr = (Collection<Instance>) Util.get(ware, "DTProcessingWareDescription");
            Collection<Instance> rateOutput = (Collection<Instance>) Util.get(ware, "DTRateOutputWare");
            Collection<Instance> processingWaste = (Collection<Instance>) Util.get(ware, "DTProcessingWaste");
            Collection<Instance> processingHeels = (Collection<Instance>) Util.get(ware, "DTProcessingHeels");
            Collection<Instance> processingSubstitue = (Collection<Instance>) Util.get(ware, "DTSubstitute");
            Collection<Instance> docs = (Collection<Instance>) Util.get(ware, "DTPrecedingDocument");
            String wareTransferPlace = Format.c(Util.get(ware, "TransferPlace"));
            String deliveryTermsCode = Format.c(Util.get(ware, "deliveryTerms.code"));
            String deliveryPlace = Format.c(Util.get(ware, "deliveryPlace"));
        	// Delivery terms and place are joined by '-', then ', ' and the transfer place follow;
        	// 'FCA', 'PLACE' and 'TP' give 'FCA-PLACE, TP'.
        	String g31_5Result = "";      
            
            if(deliveryTermsCode != null && deliveryTermsCode.length() > 0){
            	g31_5Result = g31_5Result.concat(deliveryTermsCode).concat("-");
            }
            if(deliveryPlace != null && deliveryPlace.length() > 0){
            	g31_5Result = g31_5Result.concat(deliveryPlace).concat("-");
            }
            
            // Removes the trailing '-' left after the last appended part.
            if(g31_5Result.length() > 0)
            	g31_5Result = g31_5Result.substring(0, (g31_5Result.length()-1));
            
            if(wareTransferPlace != null && wareTransferPlace.length() > 0){
            	g31_5Result = g31_5Result.concat((g31_5Result.length() > 0? ", " : "")).concat(wareTransferPlace);
            }
            
            
            // Over 25 characters, the front shows the marker and the full text goes to
            // g31_5ResultLong; otherwise the long attribute is set to an empty string.
            if(g31_5Result != null && g31_5Result.length() > 25) {
            	report.setAttribute("g31_5ResultAllow" + i, "true");
            	report.setAttribute("g31_5Result" + i, "СМ. ОБОРОТ");
            	report.setAttribute("g31_5ResultLong" + i, g31_5Result);
            }else
            	if(g31_5Result != null) {
            		report.setAttribute("g31_5ResultAllow" + i, "false");
            		report.setAttribute("g31_5Result" + i, g31_5Result);
            		report.setAttribute("g31_5ResultLong" + i, "");
            	}
            report.setAttribute("warenum" + i, Format.c(Util.get(ware, "wareIndex")));
            String DeliveryTime = Format.c(Util.get(ware, "DelivTimeDate"));
            String DeliveryTimeEnd = Format.c(Util.get(ware, "DelivTimeENDDate"));
            // If either delivery date exists, the period text goes to the back; start S and end E
            // give 'Поставка в период с S по E'.
            if((DeliveryTime != null && DeliveryTime.length() > 0) ||
            		(DeliveryTimeEnd != null && DeliveryTimeEnd.length() > 0)) {
            	report.setAttribute("hasG317Result" + i, "7 СМ. ОБОРОТ");
            	report.setAttribute("G317ResultAllow" + i, "true");
            	report.setAttribute("G317ResultLong" + i, "Поставка в период с ".concat((DeliveryTime.length() == 0 ? "" : DeliveryTime)).concat((DeliveryTimeEnd.length() == 0 ? "" : " по ").concat(DeliveryTimeEnd)));
            }else {
            	report.setAttribute("G317ResultAllow" + i, "false");
            	report.setAttribute("hasG317Result" + i, "");
            }

            // Markings, registration numbers and the oil field set only a marker and a print flag
            // when present; no 'false' flag is written when absent.
            if (markings != null && markings.size() > 0 && printMarkings) {
            	report.setAttribute("hasMarkings" + i, "маркировки СМ.ОБОРОТ");
                report.setAttribute("printMarkings_" + i, "true");
            }

            if (ipoList != null && ipoList.size() > 0) {
            	report.setAttribute("hasIPO" + i, "регистрационные номера СМ.ОБОРОТ");
                report.setAttribute("printIPO_" + i, "true");
            }

            if (Util.get(ware, "OilField") != null && !"".equals(Util.get(ware, "OilField"))) {
                report.setAttribute("hasPlacement" + i, "месторождение СМ.ОБОРОТ");
                report.setAttribute("printPlacement_" + i, "true");
            }

            // With several containers, the front shows the marker and the back gets the non-empty
            // identifiers joined by ', ', e.g. 'A, B', with startPrintCont set to size-1. A single
            // container's identifier goes straight to the front.
            if (containers != null && containers.size() > 0) {
            	if (containers.size() != 1) {
            		report.setAttribute("hasContainers" + i, "СМ. ОБОРОТ");
            		report.setAttribute("backContainersrAllow" + i, "true");
            		report.setAttribute("startBackContainer" + i, "0");
                    StringBuffer backResult = new StringBuffer();

            		for (Iterator<Instance> iter = containers.iterator(); iter.hasNext();) {
            			Instance container = iter.next();
            			if(!StringUtil.isNullOrEmpty(Format.c(Util.get(container,
                                "containerIdentificaror")))) {
                        backResult.append(Format.c(Util.get(container,
                                "containerIdentificaror")).concat(", "));
            			}
            		}
                    // Drops the final ', ' separator.
                    if(backResult.length() >= 2) {
                        backResult.delete(backResult.length() - 2, backResult.length());
                    }
                    report.setAttribute("backContainersText" + i, backResult);
                    report.setAttribute("startPrintCont" + i, containers.size() - 1);
            	}else {
            		// The loop runs once and leaves s holding the only container's identifier; s
            		// is reused below for the preceding document.
            		for (Iterator<Instance> iter = containers.iterator(); iter.hasNext();) {
            			Instance cont = iter.next();
            			s = Format.c(Util.get(cont, "containerIdentificaror"));
            		}
            		report.setAttribute("hasContainers" + i, s);
            		report.setAttribute("backContainersrAllow" + i, "false");
                    report.setAttribute("startBackContainer" + i, "0");
            	}
            }

            // Identification methods, processing descriptions, rate output, waste, residues and
            // substitutes all set the same hasProcessings marker, so one marker covers any of
            // them. Only some of them also write an allow flag.
            if (idMethods != null && idMethods.size() > 0) {
                report.setAttribute("hasProcessings" + i, "6 СМ. ОБОРОТ");
                report.setAttribute("idMethodsAllow" + i, "true");
            }else {
                report.setAttribute("idMethodsAllow" + i, "false");
            }
            if (processingDescr != null && processingDescr.size() > 0) {
                report.setAttribute("hasProcessings" + i, "6 СМ. ОБОРОТ");
            }

            if (rateOutput != null && rateOutput.size() > 0) {
                report.setAttribute("hasProcessings" + i, "6 СМ. ОБОРОТ");
            }
            
            if (processingWaste != null && processingWaste.size() > 0) {
                report.setAttribute("hasProcessings" + i, "6 СМ. ОБОРОТ");
                report.setAttribute("processingWasteAllow" + i, "true");
            }else {
                report.setAttribute("processingWasteAllow" + i, "false");
            }
            
            if (processingHeels != null && processingHeels.size() > 0) {
                report.setAttribute("hasProcessings" + i, "6 СМ. ОБОРОТ");
                report.setAttribute("processingHeelsAllow" + i, "true");
            }else {
                report.setAttribute("processingHeelsAllow" + i, "false");
            }
            
            if (processingSubstitue != null && processingSubstitue.size() > 0) {
                report.setAttribute("hasProcessings" + i, "6 СМ. ОБОРОТ");
                report.setAttribute("substituteAllow" + i, "true");
            }else {
                report.setAttribute("substituteAllow" + i, "false");
            }

            // The additional name and the vehicle data each get their own marker and a true or
            // false flag.
            if (descriptions != null && descriptions.size() > 0) {
            	report.setAttribute("hasDescription" + i, "доп.наименование СМ. ОБОРОТ");
                report.setAttribute("g311allow" + i, "true");
            }else {
                report.setAttribute("g311allow" + i, "false");
            }
            if (autoInfo != null && autoInfo.size() > 0) {
            	report.setAttribute("hasAutoInfo" + i, "св-ия об автомобилях СМ. ОБОРОТ");
                report.setAttribute("autoInfoAllow" + i, "true");
            }else {
                report.setAttribute("autoInfoAllow" + i, "false");
            }

            // Any CIM data (flag, quantity, list or ranges) moves this block to the back.
            if ((cimMarkingFlag != null && cimMarkingFlag.length() > 0) ||
                    (cimQuantity != null && cimQuantity.length() > 0) ||
                    (cimList != null && cimList.size() > 0) ||
                    (cimRange != null && cimRange.size() > 0)) {
                report.setAttribute("hasCIMID" + i, "10 СМ. ОБОРОТ");
                report.setAttribute("CIMIDAllow" + i, "true");
            }else {
                report.setAttribute("CIMIDAllow" + i, "false");
            }

//          40. Предшествующие документы
            String tmp = "";

            // Only the first preceding document is formatted: sortIndex, then '/'-separated name,
            // ware number, net weight, quantity and unit code for the parts that are non-empty.
            if (docs != null && docs.size() > 0) {

                // Weights and quantities keep 3 to 12 fraction digits without grouping commas, so
                // 12.5 becomes '12.500'; a non-numeric value makes Double.valueOf throw.
                NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
                nf.setMinimumFractionDigits(3);
                nf.setMaximumFractionDigits(12);

                Iterator<Instance> iter = docs.iterator();
                if (iter.hasNext()) {
                    Instance doc = iter.next();

                    s = Format.c(Util.get(doc, "sortIndex"));
                    tmp = Format.c(Util.get(doc, "precedingDocumentName"));
                    if (!tmp.equals("")) {
                        s = s.concat("/").concat(tmp);
                    }
                    tmp = Format.c(Util.get(doc, "precedingDocumentWareNumber"));
                    if (!tmp.equals("")) {
                        s = s.concat("/").concat(tmp);
                    }
                    tmp = Format.c(Util.get(doc, "netWeightQuantity"));
                    if (!tmp.equals("")) {
                        s = s.concat("/").concat(nf.format(Double.valueOf(tmp)).replaceAll(",", ""));
                    }
                    tmp = Format.c(Util.get(doc, "goodsQuantity"));
                    if (!tmp.equals("")) {
                        s = s.concat("/").concat(nf.format(Double.valueOf(tmp)).replaceAll(",", ""));
                    }
                    tmp = Format.c(Util.get(doc, "SupplMeasureUnitQualifier.code"));
                    if (!tmp.equals("")) {
                        s = s.concat("/").concat(tmp);
                    }

                }
                // A single document stays on the front when its text is at most 43 characters, and
                // startBackDoc 1 makes the back start after it. A longer text, or two or more
                // documents, puts the marker on the front and starts the back at 0.
                if(docs.size() == 1) {
                	if(s.length() > G40_WIDTH) {
                		report.setAttribute("firstDoc" + i, "СМ. ОБОРОТ");
                		report.setAttribute("startBackDoc" + i, "0");
                		report.setAttribute("backFirstDocAllow" + i, "true");
                	}else {
                		report.setAttribute("firstDoc" + i, s);
                		report.setAttribute("startBackDoc" + i, "1");
                		report.setAttribute("backFirstDocAllow" + i, "false");
                	}
                }else {
                	report.setAttribute("backFirstDocAllow" + i, "true");
                	report.setAttribute("firstDoc" + i, "СМ. ОБОРОТ");
                	report.setAttribute("startBackDoc" + i, "0");
                }
            }

            // Slot and count advance together, and i becomes the attribute suffix of the next
            // ware.
            i++;
            k++;
        }
	}

    /**
     * Определяет количество заполняемых страниц бланков
     *
     * @param col
     */
    protected String getCount(Collection<Instance> col) {
        // Number of blanks: one main blank for the first ware plus one for each started group of
        // three further wares. 1 ware gives 1, 2 give 0 + 2 = 2, 4 give 1 + 1 = 2, 5 give 1 + 2 =
        // 3, and 7 give 2 + 1 = 3. A null collection gives 1 and an empty one 0.
        int i = 1;
        if (col != null) {
            i = col.size();
            if (i == 1) {
                return String.valueOf(i);
            }
            if (i > 1) {
                i = ((i - 1) / 3) + ((i - 1) % 3 == 0 ? 1 : 2);
            }
        }
        return String.valueOf(i);
    }

    /**
     * Returns 'ratio:currency', with the currency formatted through its attribute definition, or
     * an empty string when either value is missing.
     */
    public String getCurrencyExchange(Object obj) {
        Instance instance = (Instance) obj;
        Object o1 = Util.get(instance, "currencyRatio");
        Object o2 = Util.get(instance, "currencyExchange.currency");
        ValueAttribute attr = (ValueAttribute) (Object)
                instance.getType().getAttribute("currencyExchange.currency");
        if ((o1 == null) || (o2 == null)) {
            return "";
        }
        String r = (Format.c(o1)) + ":";
        return (r + Format.c(o2, attr));
    }

    public String getCurrencyExchangeUSD(Object obj) {
        Instance instance = (Instance) obj;
        Object o1 = Util.get(instance, "currencyExchangeUSD.currency");
        ValueAttribute attr = (ValueAttribute) (Object)
                instance.getType().getAttribute("currencyExchangeUSD.currency");
        // The USD and EUR variants use a fixed ratio of 1: they return '1:' plus the formatted
        // currency, or an empty string when it is absent.
        return (o1 == null) ? "" : ("1:" + Format.c(o1, attr));
    }

    public String getCurrencyExchangeEUR(Object obj) {
        Instance instance = (Instance) obj;
        Object o1 = Util.get(instance, "currencyExchangeEUR.currency");
        ValueAttribute attr = (ValueAttribute) (Object)
                instance.getType().getAttribute("currencyExchangeEUR.currency");
        return (o1 == null) ? "" : ("1:" + Format.c(o1, attr));
    }

    /**
     * Обозначение декларации: ЭГТД, ЭСД или значение поля symbol
     */
    public String getECargo(Object obj) {
        // The 'ecargo' meta is checked before 'esd'; with neither, the declaration's own symbol
        // field is returned.
        Instance instance = (Instance) obj;
        
        boolean isEcargo = Util.getFirstValueOfMeta(instance.getType(), "ecargo") != null;
        if (isEcargo) {
	        return "ЭГТД";
        }
        boolean isEsd = Util.getFirstValueOfMeta(instance.getType(), "esd") != null;
        if (isEsd) {
        	return "ЭСД";
        }
        return Format.c(Util.get(instance,"symbol"));
    }
    
    /**
     * Only types carrying 'ecargo' meta expose their uniqueKey; all others get an empty string.
     */
    public String getUniqueKey(Object obj) {
    	 Instance instance = (Instance) obj;
         
         boolean isEcargo = Util.getFirstValueOfMeta(instance.getType(), "ecargo") != null;
         if (isEcargo) {
 	        return (String)Util.get(instance, "uniqueKey");
         }
         return "";
    }

    
    /**
     * 2. Отправитель
     *
     * @param report
     * @param instance
     */
    protected void addG02(Report report, Instance instance) {

        // Sender-only form of the layout addSubjectInfo builds for any party. Name, address and
        // branch are each padded to whole 39-character lines and moved to a back text when
        // together they exceed the box.
        String g02Front = "";
        String g02Address = "";
        String g02Branch = "";
        String g02Back = "";
        Boolean printBack = false;
        String allowG02BackText = " СМ.ОБОРОТ";

        if (Util.get(instance, "senderIdCard.FIO") != null) {
            g02Front = (String)Util.get(instance, "senderIdCard.FIO");
        }
        // The organization name overrides the full name when both exist.
        if (Util.get(instance, "sender.name") != null) {
            g02Front = (String)Util.get(instance, "sender.name");
        }

        // Padding to a multiple of 39 makes the address start on a new line; a 45-character name
        // gets 33 spaces to reach 78.
        if (g02Front.length() > 0) {
            int nn = G02_WIDTH - (g02Front.length() % G02_WIDTH);
            nn = nn % G02_WIDTH;
            for (int j = 0; j < nn; j++) {
                g02Front = g02Front.concat(" ");
            }
        }
        if (Util.get(instance, "sender.postalCode") != null) {
            g02Address = g02Address.concat((String)Util.get(instance, "sender.postalCode"));
        }
        if (Util.get(instance, "senderOrgRegCountryCode.short") != null) {
            g02Address = g02Address.concat(" ").concat((String)Util.get(instance, "senderOrgRegCountryCode.short"));
        }
        if (Util.get(instance, "sender.region") != null) {
        	g02Address = g02Address.concat(" ").concat((String)Util.get(instance, "sender.region"));
        }
        if (Util.get(instance, "sender.district") != null) {
        	g02Address = g02Address.concat(" ").concat((String)Util.get(instance, "sender.district"));
        }
        if (Util.get(instance, "sender.city") != null) {
        	g02Address = g02Address.concat(" ").concat((String)Util.get(instance, "sender.city"));
        }
        if (Util.get(instance, "sender.settlement") != null) {
        	g02Address = g02Address.concat(" ").concat((String)Util.get(instance, "sender.settlement"));
        }
        if (Util.get(instance, "sender.streetHouse") != null) {
        	g02Address = g02Address.concat(" ").concat((String)Util.get(instance, "sender.streetHouse"));
        }
        if (Util.get(instance, "sender.house") != null) {
        	g02Address = g02Address.concat(" ").concat((String)Util.get(instance, "sender.house"));
        }
        if (Util.get(instance, "sender.room") != null) {
        	g02Address = g02Address.concat(" ").concat((String)Util.get(instance, "sender.room"));
        }
        
        if (g02Address.length() > 0) {
            int nn = G02_WIDTH - (g02Address.length() % G02_WIDTH);
            nn = nn % G02_WIDTH;
            for (int j = 0; j < nn; j++) {
                g02Address = g02Address.concat(" ");
            }
        }
        
        if (Util.get(instance, "senderBranch.code") != null) {
        	g02Branch = g02Branch.concat((String)Util.get(instance,"senderBranch.code"));
        }
        if (Util.get(instance, "senderBranch.name") != null) {
            g02Branch = g02Branch.concat(" ").concat((String)Util.get(instance,"senderBranch.name"));
        }
       if (Util.get(instance, "senderBranch.postalCode") != null) {
            g02Branch = g02Branch.concat(" ").concat((String)Util.get(instance,"senderBranch.postalCode"));
        }
       if (Util.get(instance, "senderBranch.region") != null) {
            g02Branch = g02Branch.concat(" ").concat((String)Util.get(instance,"senderBranch.region"));
        }
       if (Util.get(instance, "senderBranch.district") != null) {
           g02Branch = g02Branch.concat(" ").concat((String)Util.get(instance,"senderBranch.district"));
       }
       if (Util.get(instance, "senderBranch.city") != null) {
            g02Branch = g02Branch.concat(" ").concat((String)Util.get(instance,"senderBranch.city"));
        }
       if (Util.get(instance, "senderBranch.settlement") != null) {
           g02Branch = g02Branch.concat(" ").concat((String)Util.get(instance,"senderBranch.settlement"));
       }
       if (Util.get(instance, "senderBranch.streetHouse") != null) {
            g02Branch = g02Branch.concat(" ").concat((String)Util.get(instance,"senderBranch.streetHouse"));
        }
       if (Util.get(instance, "senderBranch.house") != null) {
           g02Branch = g02Branch.concat(" ").concat((String)Util.get(instance,"senderBranch.house"));
       }
       if (Util.get(instance, "senderBranch.room") != null) {
           g02Branch = g02Branch.concat(" ").concat((String)Util.get(instance,"senderBranch.room"));
       }
       
        if (g02Branch.length() > 0) {
            int nn = G02_WIDTH - (g02Branch.length() % G02_WIDTH);
            nn = nn % G02_WIDTH;
            for (int j = 0; j < nn; j++) {
                g02Branch = g02Branch.concat(" ");
            }
        }
        
        // On overflow, the name stays on the front and the rest moves to a back text headed by the
        // party's title, with each section padded to 94-character lines.
        if ((g02Front.length()+g02Address.length()+(g02Branch.length() > 0 ? "Обособленное подразделение: ".length()+g02Branch.length() : 0))>
                (G02_WIDTH * G02_HEIGHT)) {
            printBack = true;
            g02Back = g02Back.concat("2 Отправитель/Экспортер");

            // Back lines are 94 characters wide, and the second modulo leaves a length already at
            // a multiple unchanged.
            int nn = 94 - (g02Back.length()  % 94);
            nn = nn % 94;
            for (int j = 0; j < nn; j++) {
                g02Back = g02Back.concat(" ");
            }
            // The address goes to the back only when name plus address alone exceed the box;
            // otherwise it stays on the front and only the branch moves.
            if ((g02Front.length() + g02Address.length()) > (G02_WIDTH * G02_HEIGHT)) {
            	g02Back = g02Back.concat("Адрес: ").concat(g02Address.trim());
            	nn = 94 - (g02Back.length()  % 94);
                nn = nn % 94;
                for (int j = 0; j < nn; j++) {
                    g02Back = g02Back.concat(" ");
                }
            }else{
            	g02Front = g02Front.concat(g02Address);
            }
        	g02Back = g02Back.concat("Обособленное подразделение: ").concat(g02Branch.trim());
        }else{
        	// Without overflow, the address and the branch caption followed by the branch text are
        	// appended to the front.
        	g02Front = g02Front.concat(g02Address).concat("Обособленное подразделение: ").concat(g02Branch);
        }
        report.setAttribute("g02Front", g02Front);
        report.setAttribute("g02Back", g02Back);
        if (printBack) {
        	report.setAttribute("g02AllowBack", "true");
        	report.setAttribute("g02AllowBackText", allowG02BackText);
        } else {
        	report.setAttribute("g02AllowBack", "false");
        }
        // The branch flag is 'false' only when all six listed branch fields are null; when any of
        // them is set, the front marker text is stored as well.
        if((Util.get(instance, "senderBranch.name") == null) &&
                (Util.get(instance, "senderBranch.code") == null) &&
                 (Util.get(instance, "senderBranch.postalCode") == null) &&
                  (Util.get(instance, "senderBranch.region") == null) &&
                  (Util.get(instance, "senderBranch.city") == null) &&
                  (Util.get(instance, "senderBranch.streetHouse") == null)){
        	  report.setAttribute("senderBranchAllow", "false");
        }else{
        	report.setAttribute("hasSenderBranch", "обособленное подразделение СМ. ОБОРОТ");
        	report.setAttribute("senderBranchAllow", "true");
        }
    }

    /**
     * 8. Получатель
     *
     * @param report
     * @param instance
     */
    protected void addG08(Report report, Instance instance) {
        // Same six-field branch check as for the sender, applied to the recipient's branch.
        if((Util.get(instance, "recipientBranch.name") == null) &&
       			    (Util.get(instance, "recipientBranch.code") == null) &&
        			 (Util.get(instance, "recipientBranch.postalCode") == null) &&
        			  (Util.get(instance, "recipientBranch.region") == null) &&
        			  (Util.get(instance, "recipientBranch.city") == null) &&
        			  (Util.get(instance, "recipientBranch.streetHouse") == null)){
        	  report.setAttribute("recipientBranchAllow", "false");
          }else{
          	report.setAttribute("recipientBranchAllow", "true");
          	report.setAttribute("hasRecipientBranch", "обособленное подразделение СМ. ОБОРОТ");
          }
    }

    /**
     * 14. Декларант/Таможенный представитель
     *
     * @param report
     * @param instance
     */
    protected void addG14(Report report, Instance instance) {
       	// Same six-field branch check, applied to the declarant's branch.
       	if((Util.get(instance, "declarantBranch.name") == null) &&
    			    (Util.get(instance, "declarantBranch.code") == null) &&
     			 (Util.get(instance, "declarantBranch.postalCode") == null) &&
     			  (Util.get(instance, "declarantBranch.region") == null) &&
     			  (Util.get(instance, "declarantBranch.city") == null) &&
     			  (Util.get(instance, "declarantBranch.streetHouse") == null)){
     	  report.setAttribute("declarantBranchAllow", "false");
       }else{
       	report.setAttribute("hasDeclarantBranch", "обособленное подразделение СМ. ОБОРОТ");
       	report.setAttribute("declarantBranchAllow", "true");
       }
    }

    /**
     * 9. Лицо, ответственное за финансовое урегулирование
     *
     * @param report
     * @param instance
     */
    protected void addG09(Report report, Instance instance) {
       	// Same six-field branch check, applied to the payer's branch.
       	if((Util.get(instance, "payerBranch.name") == null) &&
    			    (Util.get(instance, "payerBranch.code") == null) &&
     			 (Util.get(instance, "payerBranch.postalCode") == null) &&
     			  (Util.get(instance, "payerBranch.region") == null) &&
     			  (Util.get(instance, "payerBranch.city") == null) &&
     			  (Util.get(instance, "payerBranch.streetHouse") == null)){
     	  report.setAttribute("payerBranchAllow", "false");
       }else{
       	report.setAttribute("hasPayerBranch", "обособленное подразделение СМ. ОБОРОТ");
       	report.setAttribute("payerBranchAllow", "true");
       }
    }

    /**
     * 18. Данные о транспорте при отправлении
     *
     * @param report
     * @param instance
     */
    protected void addG18(Report report, Instance instance) {
        // Up to two departure transport identifiers are printed on the front joined by '/ ', e.g.
        // 'A/ B'. With three or more, only the first is shown, followed by the marker, and
        // DATransportStart becomes 1.
        Collection<Instance> daTransport = (Collection<Instance>) (Util.get(instance, "DTDATransportMeans"));
        if (daTransport != null) {
            Instance transport;
            int i = 0;
            StringBuffer backResult = new StringBuffer();
            String faceResult = "";
            int transportStart = 0;
            // An empty collection also takes this branch and gives an empty faceResult.
            if(daTransport.size() <= 2) {
             	transportStart = 0;
             	report.setAttribute("TransportAllow", "false");
                for (Iterator<Instance> iter = daTransport.iterator(); iter.hasNext();) {
                    transport = iter.next();

                    faceResult = faceResult.concat(Format.c(Util.get(transport,
                            "transportRecord.transportIdentifier")).concat("/ "));
                }
            }
            if(daTransport.size() > 2) {
             	report.setAttribute("TransportAllow", "true");
            	transportStart = 1;
                for (Iterator<Instance> iter = daTransport.iterator(); iter.hasNext();) {
                    transport = iter.next();

                    if (i == 0) {
                        faceResult = faceResult.concat(Format.c(Util.get(transport,
                                "transportRecord.transportIdentifier")));
                        faceResult = faceResult.concat(" СМ. ОБОРОТ  ");
                    } else {
                        backResult.append(Format.c(Util.get(transport,
                                "transportRecord.transportIdentifier")).concat(", "));
                    }
                    i++;
                }

            }
            // Removes two trailing characters: the final '/ ' in the short case, or the two spaces
            // after the marker in the long case.
            if (faceResult.length() > 0) {
                faceResult = faceResult.substring(0, faceResult.length() - 2);
            }

            // Drops the last ', ' from the joined back identifiers.
            if (backResult.length() > 0) {
                backResult.delete(backResult.length() - 2, backResult.length());
            }

            report.setAttribute("faceResult", faceResult);
            report.setAttribute("DATransportStart", transportStart);
		}
    }

    /**
     * 20. Условия поставки
     *
     * @param report
     * @param instance
     */
    protected void addG20(Report report, Instance instance) {
        // Terms and delivery place form the first part and the transfer place the second. When
        // both together exceed 74 characters, the front keeps the first part with the marker and
        // the transfer place moves to G21ResultLong.
        String deliveryTerms = Format.c(Util.get(instance, "deliveryTerms.code"));

        String deliveryPlace = Format.c(Util.get(instance, "deliveryPlace"));
        String transferPlace = Format.c(Util.get(instance, "TransferPlace"));
        String resultOne = "";
        String resultTwo = "";

        if((deliveryTerms != null) && (deliveryTerms.length() > 0)){
        	resultOne = resultOne.concat(deliveryTerms);
        }

        if((deliveryPlace != null) && (deliveryPlace.length() > 0)){
        	resultOne = resultOne.concat(" ").concat(deliveryPlace);
        }

        if((transferPlace != null) && (transferPlace.length() > 0)){
        	resultTwo = resultTwo.concat(" ").concat(transferPlace);
        }

        if((resultTwo.length()+resultOne.length()) > 74) {
        	report.setAttribute("G21Result", resultOne.concat(" ").concat("СМ. ОБОРОТ"));
        	report.setAttribute("G21ResultAllow", "true");
        	report.setAttribute("G21ResultLong", resultTwo);
        }else{
        	report.setAttribute("G21Result", resultOne.concat(" ").concat(resultTwo));
        	report.setAttribute("G21ResultAllow", "false");
        }
    }

    /**
     * Квота
     *
     * @param report
     * @param instance
     */

    protected void addG39(Report report, Instance instance, int from, int length) {


        // For each ware slot, each of the two quota quantities is built as 'quantity short/code'.
        // When both exceed 14 characters, both go to the back and the second front field shows the
        // marker. When only the second exceeds 14, the first stays on the front and the second
        // moves; otherwise both stay on the front.
        Collection<Instance> ware = (Collection<Instance>) Util.get(instance, "wares");
        int i = 1, k = 0;
		Instance quota;
		String quotaQuantity1 = "";
		String qualifierCode1 = "";
		String qualifierShort1 = "";
		String quotaQuantity2 = "";
		String qualifierCode2 = "";
		String qualifierShort2 = "";
		String resultOne = "";
		String resultTwo = "";
        
        // The skip stops early when fewer than from wares exist.
        Iterator<Instance> iterator = ware.iterator();
        for (int j = 0; j < from && iterator.hasNext(); j++) {
            iterator.next();
        }

        while (iterator.hasNext() && (k < length)) {
            quota = iterator.next();

	        quotaQuantity1 = Format.c(Util.get(quota, "quotaQuantity"));
	        qualifierCode1 = Format.c(Util.get(quota, "QuotaMeasureUnitQualifierCode.code"));
	        qualifierShort1 = Format.c(Util.get(quota, "QuotaMeasureUnitQualifierCode.short"));	        
	        quotaQuantity2 = Format.c(Util.get(quota, "quotaQuantity2"));
	        qualifierCode2 = Format.c(Util.get(quota, "QuotaMeasureUnitQualifierCode2.code"));
	        qualifierShort2 = Format.c(Util.get(quota, "QuotaMeasureUnitQualifierCode2.short"));
	        resultOne = "";
	        resultTwo = "";
	        
	        if((quotaQuantity1 != null) && (quotaQuantity1.length() > 0)) {
		        resultOne = resultOne.concat(quotaQuantity1);
	        }
	        if((qualifierShort1 != null) && (qualifierShort1.length() > 0)) {
		        resultOne = resultOne.concat(" ").concat(qualifierShort1);
	        }
	        if((qualifierCode1 != null) && (qualifierCode1.length() > 0)) {
		        resultOne = resultOne.concat("/").concat(qualifierCode1);
	        }
	        if((quotaQuantity2 != null) && (quotaQuantity2.length() > 0)) {
		        resultTwo = resultTwo.concat(quotaQuantity2);
	        }
	        if((qualifierShort2 != null) && (qualifierShort2.length() > 0)) {
		        resultTwo = resultTwo.concat(" ").concat(qualifierShort2);
	        }
	        if((qualifierCode2 != null) && (qualifierCode2.length() > 0)) {
		        resultTwo = resultTwo.concat("/").concat(qualifierCode2);
	        }
	        if((resultOne.length() > 14) && (resultTwo.length() > 14)){
	        	report.setAttribute("G39Quota2_" + i, "СМ. ОБОРОТ");
	        	report.setAttribute("G39QuotaLong1_" + i, resultOne);
	        	report.setAttribute("G39QuotaLong2_" + i, resultTwo);
	        	report.setAttribute("backG39Quota_" + i, "true");
	        }else{
	        	if((resultOne.length() < 15) && (resultTwo.length() > 14)){
	        		report.setAttribute("G39Quota1_" + i, resultOne);
		        	report.setAttribute("G39Quota2_" + i, "СМ. ОБОРОТ");
		        	report.setAttribute("G39QuotaLong2_" + i, resultTwo);
		        	report.setAttribute("backG39Quota_" + i, "true");
	        	}else{
		        	report.setAttribute("G39Quota1_" + i, resultOne);
		        	report.setAttribute("G39Quota2_" + i, resultTwo);
	        	}
	        }
            i++;
            k++;
        }

    }

    /**
     * 21. Данные о транспорте при въезде
     *
     * @param report
     * @param instance
     */
    protected void addG21(Report report, Instance instance) {
        // Same split as addG18 for border transport, but front identifiers are joined by ', '
        // (e.g. 'A, B') and the attributes carry the Border suffix.
        Collection<Instance> daTransport = (Collection<Instance>) (Util.get(instance, "DTBorderTransportMeans"));
        if (daTransport != null) {
            Instance transport;
            int i = 0;
            StringBuffer backResult = new StringBuffer();
            String faceResult = "";
            int transportStart = 0;
            if(daTransport.size() <= 2) {
             	transportStart = 0;
             	report.setAttribute("TransportAllowBorder", "false");
                for (Iterator<Instance> iter = daTransport.iterator(); iter.hasNext();) {
                    transport = iter.next();

                    faceResult = faceResult.concat(Format.c(Util.get(transport,
                            "transportRecord.transportIdentifier")).concat(", "));
                }
            }
            if(daTransport.size() > 2) {
             	report.setAttribute("TransportAllowBorder", "true");
            	transportStart = 1;
                for (Iterator<Instance> iter = daTransport.iterator(); iter.hasNext();) {
                    transport = iter.next();

                    if (i == 0) {
                        faceResult = faceResult.concat(Format.c(Util.get(transport,
                                "transportRecord.transportIdentifier")));
                        faceResult = faceResult.concat(" СМ. ОБОРОТ  ");
                    } else {
                        backResult.append(Format.c(Util.get(transport,
                                "transportRecord.transportIdentifier")).concat(", "));
                    }
                    i++;
                }

            }
            if (faceResult.length() > 0) {
                faceResult = faceResult.substring(0, faceResult.length()-2);
            }

            if (backResult.length() > 0) {
                backResult.delete(backResult.length() - 2, backResult.length());
            }

            report.setAttribute("faceResultBorder", faceResult);
            report.setAttribute("BorderTransportStart", transportStart);
		}
    }

    /**
     * Таможня на границе
     *
     * @param report
     * @param instance
     */
    protected void addG29(Report report, Instance instance) {
        // A single border office prints its country code and office code run together on the
        // front; two or more show only the marker and enable the back list. A null or empty
        // collection sets nothing.
        Collection<Instance> brdrCustOffice = (Collection<Instance>) (Util.get(instance, "DTBorderCustomsOffice"));
        if (brdrCustOffice != null && brdrCustOffice.size() > 0) {
        	Instance custOffice;
            String tmp = "";

            if (brdrCustOffice.size() == 1) {
                for (Iterator<Instance> iter = brdrCustOffice.iterator(); iter.hasNext();) {
                    custOffice = iter.next();
                    tmp = Format.c(Util.get(custOffice,
                            "customsCountry.code")).concat(Format.c(Util.get(custOffice,
                                "customsOffice.code")));
                }
                report.setAttribute("borderCustOfficeValue", tmp);
                report.setAttribute("borderCustOfficeAllow", "false");
            } else {
                report.setAttribute("borderCustOfficeValue", "СМ. ОБОРОТ");
                report.setAttribute("borderCustOfficeAllow", "true");
            }
        }

    }
    
    /**
     * Uses the text of the first location only. With one location, the text stays on the front
     * when shorter than 56 characters (start 1); otherwise the front gets the marker and start is
     * 0. With several, the marker is appended to the text and the back is enabled in both cases.
     */
    protected void addG30(Report report, Instance instance) {
        Collection<Instance> wareLocations = (Collection<Instance>) (Util.get(instance, "DTWareLocation"));
        
        String result = "";
        
        if (wareLocations != null && wareLocations.size() > 0) {

            if (wareLocations.size() == 1) {
            
            	result = getG30CaseResult(wareLocations);
            	if (result.length() < G30_HEIGHT * G30_WIDTH) {
            		report.setAttribute("wareLocationValue", result);
            		report.setAttribute("wareLocationAllow", "false");
            		report.setAttribute("wareLocationStart", 1);
            	} else {
            		report.setAttribute("wareLocationValue", "СМ. ОБОРОТ");
            		report.setAttribute("wareLocationAllow", "true");
            		report.setAttribute("wareLocationStart", 0);
            	}
            } else {
                result = getG30CaseResult(wareLocations);
                result = result.concat(" СМ. ОБОРОТ");
                if (result.length() < G30_HEIGHT * G30_WIDTH) {
                	report.setAttribute("wareLocationValue", result);
            		report.setAttribute("wareLocationAllow", "true");
            		report.setAttribute("wareLocationStart", 1);
            	} else {
            		report.setAttribute("wareLocationValue", "СМ. ОБОРОТ");
            		report.setAttribute("wareLocationAllow", "true");
            		report.setAttribute("wareLocationStart", 0);
            	}
            }
        }
    }

	/**
	 * Текст места нахождения товаров по первой записи списка
	 */
	private String getG30CaseResult(Collection<Instance> wareLocations) {
		// Returns the first location's licence number when present. Otherwise it returns the
		// comma-joined information type, office, name, licence, country and address parts, or an
		// empty string when these are blank.
		String oneCase = "";
		String twoCase = "";
		String result = "";
		Iterator<Instance> iter = wareLocations.iterator();
		if (iter.hasNext()) {
		    Instance wareLocation = iter.next();
		    oneCase = Format.c(Util.get(wareLocation,
		    "prDocumentNumber.licenseNumber"));

		    twoCase = Format.c(Util.get(wareLocation,
		    "informationType.code"));
		    if (Util.get(wareLocation, "customsOffice.code") != null) {
		        twoCase = twoCase.concat(",").concat(Format.c(
		            Util.get(wareLocation, "customsOffice.code")));
		    }
		    if (Util.get(wareLocation, "locationName") != null) {
		        twoCase = twoCase.concat(",").concat(Format.c(
		            Util.get(wareLocation, "locationName")));
		    }
		    if (Util.get(wareLocation, "location.licenseNumber") != null) {
		        twoCase = twoCase.concat(",").concat(Format.c(
		            Util.get(wareLocation, "location.licenseNumber")));
		    }
		    if (Util.get(wareLocation, "country.short") != null) {
		        twoCase = twoCase.concat(",").concat(Format.c(
		            Util.get(wareLocation, "country.short")));
		    }
		    if (Util.get(wareLocation, "postalCode") != null) {
		        twoCase = twoCase.concat(",").concat(Format.c(
		            Util.get(wareLocation, "postalCode")));
		    }
		    if (Util.get(wareLocation, "region") != null) {
		        twoCase = twoCase.concat(",").concat(Format.c(
		            Util.get(wareLocation, "region")));
		    }
		    if (Util.get(wareLocation, "city") != null) {
		        twoCase = twoCase.concat(",").concat(Format.c(
		            Util.get(wareLocation, "city")));
		    }
		    if (Util.get(wareLocation, "streetHouse") != null) {
		        twoCase = twoCase.concat(",").concat(Format.c(
		            Util.get(wareLocation, "streetHouse")));
		    }
		    if (Util.get(wareLocation, "house") != null) {
		        twoCase = twoCase.concat(",").concat(Format.c(
		            Util.get(wareLocation, "house")));
		    }
		    if (Util.get(wareLocation, "room") != null) {
		        twoCase = twoCase.concat(",").concat(Format.c(
		            Util.get(wareLocation, "room")));
		    }
		}
		
		if (oneCase.length() > 0) {
			result = oneCase;
		} else {
			// trim() rejects a text made only of spaces.
			if ((twoCase.trim().length() > 0)) {
				result = twoCase;
			} else {
				result = "";
			}
		}
		return result;
	}

    /**
     * Отсрочки и рассрочки
     *
     * @param report
     * @param instance
     */
    protected void addG48(Report report, Instance instance) {
        // Joins the first deferral's mode, document number, document date and deferral date with
        // '-'. The front/back decision is the same as in addG30, but with the 96-character limit.
        Collection<Instance> delayPayments = (Collection<Instance>) (Util.get(instance, "DTDelayPayments"));
        String result = "";
        if(delayPayments != null && delayPayments.size() > 0) {
        	Instance delayPayment;
            Iterator<Instance> iter = delayPayments.iterator();
            if (iter.hasNext()) {
                delayPayment = iter.next();
                if (Util.get(delayPayment, "PaymentMode.code") != null) {
                    result = result.concat(Format.c(Util.get(delayPayment,
                    "PaymentMode.code")));
                }
                if (Util.get(delayPayment, "DelayDocumentNumber") != null) {
                    result = result.concat("-").concat(Format.c(Util.get(delayPayment,
                    "DelayDocumentNumber")));
                }
                if (Util.get(delayPayment, "DelayDocumentDate") != null) {
                    result = result.concat("-").concat(Format.c(Util.get(delayPayment,
                    "DelayDocumentDate")));
                }
                if (Util.get(delayPayment, "DelayDate") != null) {
                    result = result.concat("-").concat(Format.c(Util.get(delayPayment,
                    "DelayDate")));
                }
            }

            if(delayPayments.size() == 1) {
            	if (result.length() < G48_HEIGHT * G48_WIDTH) {
            		report.setAttribute("delayPaymantsValue", result);
            		report.setAttribute("delayPaymantsAllow", "false");
                    report.setAttribute("delayPaymantsStart", 1);
            	} else {
            		report.setAttribute("delayPaymantsValue", "СМ. ОБОРОТ");
                    report.setAttribute("delayPaymantsAllow", "true");
                    report.setAttribute("delayPaymantsStart", 0);
            	}
            }else {
            	result = result.concat(" СМ. ОБОРОТ");
            	if (result.length() < G48_HEIGHT * G48_WIDTH) {
                	report.setAttribute("delayPaymantsValue", result);
                    report.setAttribute("delayPaymantsAllow", "true");
                    report.setAttribute("delayPaymantsStart", 1);
            	} else {
            		report.setAttribute("delayPaymantsValue", "СМ. ОБОРОТ");
                    report.setAttribute("delayPaymantsAllow", "true");
                    report.setAttribute("delayPaymantsStart", 0);
            	}
            }
        }
    }

    /**
     * Сведения о расчетах платежей
     *
     * @param report
     * @param instance
     */
    protected void addGB(Report report, Instance instance) {
        // Each entry becomes a '-'-joined text of its present parts, with '/' before the payment
        // date and dates formatted as ddMMyyyy. The first count entries are padded to 45-character
        // lines on the front, and later ones to 91-character lines on the back.
        Collection<Instance> delayPayments = (Collection<Instance>) (Util.get(instance, "calculationDetalis"));
        String result = "";
        String backResult = "";
        String tmp;

        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");

        if (delayPayments != null && delayPayments.size() > 0) {
        	// count comes from defineCountDelayPayments, and p is 1-based here, unlike addG44's
        	// 0-based p.
        	int count = defineCountDelayPayments(delayPayments);
        	int p = 0;
            for(Instance delayPayment : delayPayments) {
            	p++;
            	tmp = "";
                if (Util.get(delayPayment, "payment.code") != null) {
                    tmp = tmp.concat(Format.c(Util.get(delayPayment, "payment.code")));
                }
                if (Util.get(delayPayment, "sum") != null) {
                    tmp = tmp.concat("-").concat(Format.c(Util.get(delayPayment, "sum")));
                }
                if (Util.get(delayPayment, "currency.code") != null) {
                    tmp = tmp.concat("-").concat(Format.c(Util.get(delayPayment, "currency.code")));
                }
                if (Util.get(delayPayment, "numberDoc") != null) {
                    tmp = tmp.concat("-").concat(Format.c(Util.get(delayPayment, "numberDoc")));
                }
                if (Util.get(delayPayment, "paymentDate") != null) {
                    tmp = tmp.concat("/").concat(sdf.format((Object) Util.get(delayPayment, "paymentDate")));
                }
                if (Util.get(delayPayment, "docDate") != null) {
                    tmp = tmp.concat("-").concat(sdf.format((Object) Util.get(delayPayment, "docDate")));
                }
                if (Util.get(delayPayment, "mode.code") != null) {
                    tmp = tmp.concat("-").concat(Format.c(Util.get(delayPayment, "mode.code")));
                }
                // unp.code takes precedence; idNumberFL is used only when it is absent.
                if (Util.get(delayPayment, "unp.code") != null) {
                    tmp = tmp.concat("-").concat(Format.c(Util.get(delayPayment, "unp.code")));
                }
                else{
                    if (Util.get(delayPayment, "idNumberFL") != null) {
                        tmp = tmp.concat("-").concat(Format.c(Util.get(delayPayment, "idNumberFL")));
                    }
                }
                tmp = tmp.trim();

                if(p <= count) {
                	int nn = GB_WIDTH - (tmp.length()  % GB_WIDTH);
                	nn = nn % GB_WIDTH;
                	for (int j = 0; j < nn; j++) {
                		tmp = tmp.concat(" ");
                	}
                	result = result.concat(tmp);
                } 
                // At the last front entry, if more entries follow, the marker is appended and
                // gBStart is set to size-1; otherwise the back block is disabled.
                if (p == count) {
                	if(delayPayments.size() > p) {
                		result = result.concat("СМ. ОБОРОТ");
                		report.setAttribute("paymantsAllow", "true");
                        report.setAttribute("gBStart", delayPayments.size() - 1);
                	}else
                		report.setAttribute("paymantsAllow", "false");
                }
                // Back entries are padded to multiples of 91: 50 characters become 91, and 91
                // stays 91.
                if (p > count) {
                	int nn = GB_WIDTH_BACK - (tmp.length()  % GB_WIDTH_BACK);
                	nn = nn % GB_WIDTH_BACK;
                	for (int j = 0; j < nn; j++) {
                		tmp = tmp.concat(" ");
                	}
                	backResult = backResult.concat(tmp);
                }
            }
            report.setAttribute("paymantsValue", result);
            report.setAttribute("paymantsValueBack", backResult);
        }
    }
    
    
    /**
     * Same line-budget scan as defineCountDoc, with 4 lines of 45 characters: an entry that
     * exactly fills the box is included only when it is the last one. Sizes 1, 2 and 1 with
     * nothing after reach 4 on the last entry, so all 3 fit.
     */
    private int defineCountDelayPayments(Collection<Instance> col) {
    	int count = 0;
    	int i = 0;
    	for (Iterator<Instance> it = col.iterator(); it.hasNext();) {
    		i++;
    		Instance in = it.next();
    		int tmp = getDocBSize(in);
    		if (GB_HEIGHT == (count + tmp)) {
    			if (it.hasNext()) {
    				return i - 1;
    			}
    		} else
    			if (GB_HEIGHT < (count + tmp)) {
    				return i - 1;
    			}
    		count = count + tmp;
    	}
    	return i;
    }

	/**
	 * Builds the same text as addGB and converts its length to 45-character lines, rounded up,
	 * with a minimum of 1; 50 characters give 2 lines, and 90 also give 2.
	 */
	private int getDocBSize(Instance delayPayment) {
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
		String tmp = "";
        if (Util.get(delayPayment, "payment.code") != null) {
            tmp = tmp.concat(Format.c(Util.get(delayPayment, "payment.code")));
        }
        if (Util.get(delayPayment, "sum") != null) {
            tmp = tmp.concat("-").concat(Format.c(Util.get(delayPayment, "sum")));
        }
        if (Util.get(delayPayment, "currency.code") != null) {
            tmp = tmp.concat("-").concat(Format.c(Util.get(delayPayment, "currency.code")));
        }
        if (Util.get(delayPayment, "numberDoc") != null) {
            tmp = tmp.concat("-").concat(Format.c(Util.get(delayPayment, "numberDoc")));
        }
        if (Util.get(delayPayment, "paymentDate") != null) {
            tmp = tmp.concat("/").concat(sdf.format((Object) Util.get(delayPayment, "paymentDate")));
        }
        if (Util.get(delayPayment, "docDate") != null) {
            tmp = tmp.concat("-").concat(sdf.format((Object) Util.get(delayPayment, "docDate")));
        }
        if (Util.get(delayPayment, "mode.code") != null) {
            tmp = tmp.concat("-").concat(Format.c(Util.get(delayPayment, "mode.code")));
        }
        if (Util.get(delayPayment, "unp.code") != null) {
            tmp = tmp.concat("-").concat(Format.c(Util.get(delayPayment, "unp.code")));
        }
        else{
            if (Util.get(delayPayment, "idNumberFL") != null) {
                tmp = tmp.concat("-").concat(Format.c(Util.get(delayPayment, "idNumberFL")));
            }
        }
        tmp = tmp.trim();
        int tmpLength = 0;
        if (tmp == null || tmp.length() == 0) {
        	return 1;
        }
        if (tmp.length() % GB_WIDTH != 0) {
        	tmpLength = (tmp.length()/GB_WIDTH) + 1;
        } else {
        	tmpLength = tmp.length()/GB_WIDTH;
        }
		return tmpLength;
	}
	
	
	/**
	 * Sets the party's front name field. When the name is longer than the box width, it also sets
	 * a back text that starts with the party's label and is broken into 94-character lines with
	 * newline characters. The organization name is used when present, else the full name; if both
	 * are empty nothing is set.
	 */
	private void subjectNamePrint(	Report report,
									String nameOrg,
									String nameFio,
									int width,
									String subjectType) {
		if (nameOrg == null) {
			nameOrg = "";
		} 
		if (nameFio == null) {
			nameFio = "";
		} 
		
		String tmp = "";
		
		// An unknown subjectType leaves the label empty.
		if("sender".equals(subjectType)) {
			tmp = " 02. Отправитель/Экспортер.";
		}
		if("recipient".equals(subjectType)) {
			tmp = " 08. Получатель.";
		}
		if("declarant".equals(subjectType)) {
			tmp = " 14. Декларант.";
		}
		if("payer".equals(subjectType)) {
			tmp = " 09. Лицо, ответств. за фин. урег.";
		}
		
		if(nameOrg.length() > 0 || nameFio.length() > 0){
    		if(nameOrg.length() > 0) {
            	// A name of exactly width characters still fits; the caller supplies the width,
            	// e.g. 39 for the sender.
            	if(nameOrg.length() <= width){
                	report.setAttribute(subjectType + "NameFrontText", nameOrg);
                	report.setAttribute(subjectType + "NameBackText", "");
                	report.setAttribute(subjectType + "NamePrintBack", "false");
                }else{
                	report.setAttribute(subjectType + "NameFrontText", "СМ.ОБОРОТ");
                	tmp = tmp.concat(" Наименование: ").concat(nameOrg);
                	// Organization text is split at 94 and 188, giving up to three lines; a
                	// 200-character text becomes 94 + 94 + 12.
                	if (tmp.length() > 94) {
                		if (tmp.length() > 188) {
                	    	tmp = tmp.substring(0, 94)
                	    		.concat("\n")
                	    			.concat(tmp.substring(94, 188))
                	    				.concat("\n")
                	    					.concat(tmp.substring(188, tmp.length()));
                		}else {
                			tmp = tmp.substring(0, 94).concat("\n")
                	    				.concat(tmp.substring(94, tmp.length()));
                		}
                	}
                	report.setAttribute(subjectType + "NameBackText", tmp);
                	report.setAttribute(subjectType + "NamePrintBack", "true");
                }
            }else{
            	if(nameFio.length() > 0) {
                	if(nameFio.length() <= width){
                		report.setAttribute(subjectType + "NameFrontText", nameFio);
                		report.setAttribute(subjectType + "NameBackText", "");
                		report.setAttribute(subjectType + "NamePrintBack", "false");
                	}else{
                		report.setAttribute(subjectType + "NameFrontText", "СМ.ОБОРОТ");
                		tmp = tmp.concat(" Фамилия, имя, отчество: ").concat(nameFio);
                		// Full-name text is split only once, at 94, so anything past 188
                		// characters stays on the second line.
                		if (tmp.length() > 94) {
                    	    tmp = tmp.substring(0, 94)
                    	    	.concat("\n")
                    	    		.concat(tmp.substring(94, tmp.length()));
                		}
                    	report.setAttribute(subjectType + "NameBackText", tmp);
                    	report.setAttribute(subjectType + "NamePrintBack", "true");
                	}
                }
            }	
		}	
	}

    /**
     * Shared layout for the four parties, selected by the type prefix. It builds the front name,
     * the address or identity-document text and the branch text, pads each to whole w-character
     * lines, and moves overflow to a back text of 94-character lines. It sets <type>Front,
     * <type>Back and <type>AllowBack, plus <type>Top for utilization and DTUS declarations.
     */
    protected void addSubjectInfo(Report report, Instance instance, 
            String type, int w, int h) {

    	// Identity-card issue dates print as dd.MM.yyyy here, unlike the ddMMyyyy used in addGB.
    	SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
    	
        String Front = "";
        String Address = "";
        String Branch = "";
        String Back = "";
        String Pass = "";
        String Top = "";
        Boolean isPass = true;
        Boolean printBack = false;
        String allowBackText = " СМ.ОБОРОТ";
        
        // Top takes the party's code over the identity card's numberRB when both are non-empty.
        if(!Util.isEmptyOrNull(instance, type + "IdCard.numberRB")) {
			Top = (String)Util.get(instance, type + "IdCard.numberRB");
		}
        if(!Util.isEmptyOrNull(instance, type + ".code")) {
        	Top = (String)Util.get(instance, type + ".code");
		}
        
        // The contractor prefix applies only to the recipient when contractorIndicator is true,
        // and the Boolean cast requires that field to hold a Boolean.
        if (Util.get(instance, "contractorIndicator") != null && (Boolean)
                Util.get(instance, "contractorIndicator") && type.equals("recipient")) {
            Front += " КОНТРАГЕНТ ";
        }
        // When both a full name and an organization name exist, both are appended in that order.
        // isPass turns false whenever an organization name exists, which suppresses the
        // identity-document text below.
        if (Util.get(instance, type + "IdCard.FIO") != null) {
        	Front += (String)Util.get(instance, type + "IdCard.FIO");
        }
        if (Util.get(instance, type + ".name") != null) {
            Front += (String)Util.get(instance, type + ".name");
            isPass = false;
        }
        // The declarant-equal flag replaces everything built so far with the reference to graph
        // 14.
        if (Util.get(instance, type + "DeclarantEqualFlag") != null && (Boolean)
        		Util.get(instance, type + "DeclarantEqualFlag")) {
            Front = "см. графу 14 ДТ";
        }
        // Padding the front to a multiple of w starts the address on a fresh line; for w = 39, a
        // 45-character front becomes 78.
        if (Front.length() > 0) {
            int nn = w - (Front.length() % w);
            nn = nn % w;
            for (int j = 0; j < nn; j++) {
                Front = Front.concat(" ");
            }
        }
        
        // Organizations take their address from the party fields and their contacts from the
        // party's contact list; persons take the identity-card address instead. Only one of the
        // two sources is used.
        if (Util.get(instance, type + ".name") != null) {
            if (Util.get(instance,  type + ".postalCode") != null) {
                Address = Address.concat((String)Util.get(instance,  type + ".postalCode"));
            }
            if (Util.get(instance, type + "OrgRegCountryCode.short") != null) {
                Address = Address.concat(" ").concat((String)Util.get(instance, type + "OrgRegCountryCode.short"));
            }
            if (Util.get(instance, type + ".region") != null) {
                Address = Address.concat(" ").concat((String)Util.get(instance, type + ".region"));
            }
            if (Util.get(instance, type + ".district") != null) {
                Address = Address.concat(" ").concat((String)Util.get(instance, type + ".district"));
            }
            if (Util.get(instance, type + ".city") != null) {
                Address = Address.concat(" ").concat((String)Util.get(instance, type + ".city"));
            }
            if (Util.get(instance, type + ".settlement") != null) {
                Address = Address.concat(" ").concat((String)Util.get(instance, type + ".settlement"));
            }
            if (Util.get(instance, type + ".streetHouse") != null) {
                Address = Address.concat(" ").concat((String)Util.get(instance, type + ".streetHouse"));
            }
            if (Util.get(instance, type + ".house") != null) {
                Address = Address.concat(" ").concat((String)Util.get(instance, type + ".house"));
            }
            if (Util.get(instance, type + ".room") != null) {
                Address = Address.concat(" ").concat((String)Util.get(instance, type + ".room")).concat(". ");
            }
            // ЭЛЕКТРОННЫЕ АДРЕСА
            Collection<Instance> emails = null;
            // The contact list key depends on the party; entries with both name and contact are
            // appended as ' name - contact,'.
            if(type.equals("sender")) {
                emails = (Collection<Instance>) Util.get(instance, "DTContactListSender");
            }
            if(type.equals("recipient")) {
                emails = (Collection<Instance>) Util.get(instance, "DTContactListRecipient");
            }
            if(type.equals("payer")) {
                emails = (Collection<Instance>) Util.get(instance, "DTContactListPayer");
            }
            if(type.equals("declarant")) {
                emails = (Collection<Instance>) Util.get(instance, "DTContactListDeclarant");
            }
            if(emails != null && emails.size() > 0){
                for(Instance e : emails) {
                	if(Util.get(e, "name") != null && Util.get(e,"contact") != null) {
                		Address = Address.concat(" ").concat((String)Util.get(e, "name")).concat(" - ").concat((String)Util.get(e,"contact")).concat(",");
                	}
                }
            }
        } else {
        	if (Util.get(instance, type + "IdCard.FIO") != null) {
        		
        		if (Util.get(instance, type + "IdCard.postalCode") != null) {
            		Address = Address.concat((String)Util.get(instance, type + "IdCard.postalCode"));
            	}
        		
        		if (Util.get(instance, type + "IdCardRegCountry.short") != null) {
        			Address = Address.concat(" ").concat((String)Util.get(instance, type + "IdCardRegCountry.short"));
        		}
        		if (Util.get(instance, type + "IdCard.region") != null) {
            		Address = Address.concat(" ").concat((String)Util.get(instance, type + "IdCard.region"));
            	}
        		if (Util.get(instance, type + "IdCard.district") != null) {
            		Address = Address.concat(" ").concat((String)Util.get(instance, type + "IdCard.district"));
            	}
        		if (Util.get(instance, type + "IdCard.city") != null) {
            		Address = Address.concat(" ").concat((String)Util.get(instance, type + "IdCard.city"));
            	}
        		if (Util.get(instance, type + "IdCard.settlement") != null) {
            		Address = Address.concat(" ").concat((String)Util.get(instance, type + "IdCard.settlement"));
            	}
        		if (Util.get(instance, type + "IdCard.streetHouse") != null) {
            		Address = Address.concat(" ").concat((String)Util.get(instance, type + "IdCard.streetHouse"));
            	}
        		if (Util.get(instance, type + "IdCard.house") != null) {
            		Address = Address.concat(" ").concat((String)Util.get(instance, type + "IdCard.house"));
            	}
        		if (Util.get(instance, type + "IdCard.room") != null) {
            		Address = Address.concat(" ").concat((String)Util.get(instance, type + "IdCard.room")).concat(". ");
				}
        		// ЭЛЕКТРОННЫЕ АДРЕСА
        		Collection<Instance> emails = null;
        		if(type.equals("sender")) {
        			emails = (Collection<Instance>) Util.get(instance, "DTContactListSender");
        		}
        		if(type.equals("recipient")) {
        			emails = (Collection<Instance>) Util.get(instance, "DTContactListRecipient");
        		}
        		if(type.equals("payer")) {
        			emails = (Collection<Instance>) Util.get(instance, "DTContactListPayer");
        		}
        		if(type.equals("declarant")) {
        			emails = (Collection<Instance>) Util.get(instance, "DTContactListDeclarant");
        		}
        		if(emails != null && emails.size() > 0) {
        			for(Instance e : emails) {
        				// Person contacts need only a name, and these entries end with ';' instead
        				// of ','.
        				if(Util.get(e, "name") != null) {
        					Address = Address.concat(" ").concat((String)Util.get(e, "name")).concat(" - " + (String)Util.get(e,"contact") + ";");
        				}
        			}
        		}
        	}
        }
        
        // Identity-document text is added only for persons: card name, number, issue date and
        // numberRB, attached to the address after a comma.
        if (isPass) {
        	if (Util.get(instance, type + "IdentityCardName") != null) {
                Pass = " ".concat((String)Util.get(instance, type + "IdentityCardName"));
            }
            if (Util.get(instance, type + "IdCard.number") != null) {
            	Pass = Pass.concat(" ").concat((String)Util.get(instance, type + "IdCard.number"));
            }
            if (Util.get(instance, type + "IdCard.dateOfGrant") != null) {
            	Pass = Pass.concat(" ").concat(sdf.format((Object) Util.get(instance, type + "IdCard.dateOfGrant")));
            }
            if (Util.get(instance, type + "IdCard.numberRB") != null) {
            	Pass = Pass.concat(" ").concat((String)Util.get(instance, type + "IdCard.numberRB"));
            }
            if (Pass.length() > 0) {
            	Address = Address.concat(",").concat(Pass);
            }
        }
        
        // Padding to a multiple of w keeps the branch starting on its own line.
        if (Address.length() > 0) {
            int nn = w - (Address.length()  % w);
            nn = nn % w;
            for (int j = 0; j < nn; j++) {
                Address = Address.concat(" ");
            }
        }
        
        // Branch text (code, name, address parts, then branch contacts) is built for every party
        // type, including persons.
        if (Util.get(instance,  type + "Branch.code") != null) {
            Branch = Branch.concat((String)Util.get(instance,  type + "Branch.code"));
        }
        if (Util.get(instance,  type + "Branch.name") != null) {
            Branch = Branch.concat(" ").concat((String)Util.get(instance,  type + "Branch.name"));
        }
       if (Util.get(instance,  type + "Branch.postalCode") != null) {
            Branch = Branch.concat(" ").concat((String)Util.get(instance,  type + "Branch.postalCode"));
        }
       if (Util.get(instance,  type + "Branch.region") != null) {
            Branch = Branch.concat(" ").concat((String)Util.get(instance,  type + "Branch.region"));
        }
       if (Util.get(instance,  type + "Branch.district") != null) {
    	   Branch = Branch.concat(" ").concat((String)Util.get(instance,  type + "Branch.district"));
       }
       if (Util.get(instance,  type + "Branch.city") != null) {
            Branch = Branch.concat(" ").concat((String)Util.get(instance,  type + "Branch.city"));
        }
       if (Util.get(instance,  type + "Branch.settlement") != null) {
    	   Branch = Branch.concat(" ").concat((String)Util.get(instance,  type + "Branch.settlement"));
       }
       if (Util.get(instance,  type + "Branch.streetHouse") != null) {
            Branch = Branch.concat(" ").concat((String)Util.get(instance,  type + "Branch.streetHouse"));
        }
       if (Util.get(instance,  type + "Branch.house") != null) {
    	   Branch = Branch.concat(" ").concat((String)Util.get(instance,  type + "Branch.house"));
       }
       if (Util.get(instance,  type + "Branch.room") != null) {
    	   Branch = Branch.concat(" ").concat((String)Util.get(instance,  type + "Branch.room"));
       }
		// ЭЛЕКТРОННЫЕ АДРЕСА
       Collection<Instance> emails = null;
       		if(type.equals("sender")) {
                emails = (Collection<Instance>) Util.get(instance, "DTContactListBranchSender");
            }
            if(type.equals("recipient")) {
                emails = (Collection<Instance>) Util.get(instance, "DTContactListBranchRecipient");
            }
            if(type.equals("payer")) {
                emails = (Collection<Instance>) Util.get(instance, "DTContactListBranchPayer");
            }
            if(type.equals("declarant")) {
                emails = (Collection<Instance>) Util.get(instance, "DTContactListBranchDeclarant");
            }
            if(emails != null && emails.size() > 0){
                for(Instance e : emails) {
                	if(Util.get(e, "name") != null && Util.get(e,"contact") != null) {
                		Branch = Branch.concat(" ").concat((String)Util.get(e, "name")).concat(" - ").concat((String)Util.get(e,"contact")).concat(";");
                	}
                }
            }
            
       // Padding to a multiple of w keeps the branch text an exact number of lines.
       if (Branch.length() > 0) {
    	    int nn = w - (Branch.length()  % w);
    	    nn = nn % w;
    	    for (int j = 0; j < nn; j++) {
    	    	Branch = Branch.concat(" ");
    	    	}
    	    }		
       		
        
        // Counts the branch caption (28 characters) only when there is a branch. For the sender
        // box (39×6 = 234) this means front, address and branch together may use up to 206
        // characters before the block moves to the reverse.
        if ((Front.length()+Address.length()+(Branch.length() > 0 ? "Обособленное подразделение: ".length()+Branch.length() : 0)) > (w * h)) {
            printBack = true;
            // The back text starts with the party's number and title, padded to one full
            // 94-character line.
            if(type.equals("sender")) {
            	Back = Back.concat("2 Отправитель/Экспортер");
			}
            if(type.equals("recipient")) {
            	Back = Back.concat("8 Получатель");
			}
            if(type.equals("payer")) {
            	Back = Back.concat("9 Лицо, ответств. за фин. урег.");
			}
            if(type.equals("declarant")) {
            	Back = Back.concat("14 Декларант");
			}

            int nn = 94 - (Back.length() % 94);
            nn = nn % 94;
            for (int j = 0; j < nn; j++) {
                Back = Back.concat(" ");
            }
            // The address moves only when front plus address alone overflow; its heading mentions
            // the document when identity-document text was added.
            if ((Front.length() + Address.length()) > (w * h)) {
            	if (isPass && Pass.length() > 0) {
            		Back = Back.concat("Адрес, документ: ").concat(Address.trim());
            	} else {
            		Back = Back.concat("Адрес: ").concat(Address.trim());
            	}
            	nn = 94 - (Back.length()  % 94);
            	nn = nn % 94;
            	for (int j = 0; j < nn; j++) {
            		Back = Back.concat(" ");
            	}
            } else {
            	Front = Front.concat(Address);
            }
            // In both overflow cases, any branch text goes to the back under its caption.
            if (Branch.length() > 0) {
            	Back = Back.concat("Обособленное подразделение: ").concat(Branch.trim());
            }
        } else {
        	// Without overflow, the address and, when present, the captioned branch follow the
        	// name on the front, each already aligned to w-character lines.
        	Front = Front.concat(Address);
        	if (Branch.length() > 0) {
        		Front = Front.concat("Обособленное подразделение: ").concat(Branch);
        	}
        }
        // <type>Back is set in both cases and is empty when nothing overflowed.
        report.setAttribute(type + "Front", Front);
        report.setAttribute(type + "Back", Back);
        // Top is written only for utilization and DTUS declarations, the same types that use their
        // own templates in build.
        if(Util.instanceOf(instance, "DTUtilization") || 
        	Util.instanceOf(instance, "DTUS")){
        	report.setAttribute(type + "Top", Top);
        }
        // AllowBackText is stored only when the block overflowed.
        if (printBack) {
        	report.setAttribute(type + "AllowBack", "true");
        	report.setAttribute(type + "AllowBackText", allowBackText);
        } else {
        	report.setAttribute(type + "AllowBack", "false");
        }
	}
}
