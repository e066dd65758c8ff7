/*
 * Builds the printable text of a multi-copy declaration form from the declaration held in the
 * session and returns it as Cp1251 bytes. build walks the declaration and calls the add* helpers,
 * which turn each form box into report attributes; it then applies an XML layout and appends each
 * page to one shared writer, with "$$$$$$$$$$" separator lines between pages. Many helpers follow
 * one pattern: text that fits the box's width times height goes to a front attribute, while longer
 * text puts a "СМ. ОБОРОТ" marker on the front and sets an allow flag plus a back-side text or
 * start index. Each copy is one main blank plus continuation blanks of five wares each, and the
 * three-copy set is produced in two passes while the empty flag alternates.
 */
package com.torvaren.customs.activity.epiauto;

import com.torvaren.customs.util.StringUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;
import com.torvaren.ujs.report.Report;
import com.torvaren.ujs.report.ReportBuilder;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.configurator.Instance;

public class EpiAutoBuilder {

  /**
   * Template paths: the TXT files go to ReportBuilder.createReport and the XML files to
   * Report.apply. The M pair is used for the main blank of each copy and the D pair for each
   * continuation blank.
   */
  static String MBLANK_TXT = "report/epiauto/MBLANK.TXT";
  static String MBLANK_XML = "report/epiauto/MBLANK.XML";
  static String DBLANK_TXT = "report/epiauto/DBLANK.TXT";
  static String DBLANK_XML = "report/epiauto/DBLANK.XML";
  /**
   * Each title yields one copy per pass of build, so the array length (three) sets both the number
   * of copies and the copyCount attribute; index i selects the title for copy i+1.
   */
  static String[] PAGE_TITLES = {"ЭКЗЕМПЛЯР ДЛЯ ТАМОЖНИ","ЭКЗЕМПЛЯР ДЛЯ СТАТИСТИКИ","ЭКЗЕМПЛЯР ЗАЯВИТЕЛЯ"};

  /**
   * Box 31 description area in characters per line and lines; addG31 keeps descriptions of up to
   * 42*8 = 336 characters whole and otherwise cuts at 42*7 = 294 so the last line can carry the
   * marker.
   */
  static int G31_1_WIDTH = 42;
  static int G31_1_HEIGHT = 8;

  /**
   * G44_WIDTH is the column width each box 44 document entry is padded to; G44_HEIGHT is the line
   * budget defineCountDoc fills on the main blank.
   */
  static int G44_WIDTH = 61;
  static int G44_HEIGHT = 7;
  static int G44_DBLANKHEIGHT = 5;

  static int GB_WIDTH = 32;
  static int GB_HEIGHT = 3;

  /**
   * Box widths and heights passed to addSubjectInfo and addFillerInfo, where width times height is
   * the character capacity, for example 39*6 = 234 for the sender and recipient boxes and for the
   * filler box.
   */
  static int G02_WIDTH = 39;
  static int G02_HEIGHT = 6;

  static int G08_WIDTH = 39;
  static int G08_HEIGHT = 6;

  static int G09_WIDTH = 46;
  static int G09_HEIGHT = 6;

  static int G14_WIDTH = 38;
  static int G14_HEIGHT = 4;

  static int G20_WIDTH = 39;
  static int G20_HEIGHT = 2;
  
  /**
   * Box 50 width is shared by the declarant, carrier and name helpers; G501_HEIGHT bounds the
   * declarant block (55*4 = 220 characters) and CARRIER_HEIGHT is passed to addCarrierInfo.
   */
  static int G50_WIDTH = 55;
  static int G501_HEIGHT = 4;
  static int G502_HEIGHT = 3;
  static int CARRIER_HEIGHT = 11;

  static int G55_TRANSP_WIDTH = 39;
  static int G55_TRANSP_HEIGHT = 1;

  /**
   * Produces the whole document in one call: both passes of all three copies, each with its main
   * and continuation blanks and their back-side sub-reports, written in order to a single stream.
   */
  public byte[] build(Context ctx) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The writer buffers on top of the byte stream, so nothing is guaranteed to be in out until
    // the close at the end; reading the bytes before that close could return an incomplete
    // document.
    PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "Cp1251"));
    
    // The form stored under "_form" must be present. Its instance is the declaration used, unless
    // an "epiZipPDFreport" session object is set, which then replaces it for the whole build.
    Form form = (Form)ctx.getSessionObject("_form");
    Instance instance = form.getInstance();
    
    if (ctx.getSessionObject("epiZipPDFreport")!=null) {
      instance = (Instance)ctx.getSessionObject("epiZipPDFreport");
    }
    
    // Flattens the wares of every consignment into allWares in iteration order, skipping
    // consignments without wares. The box 31 and 44 helpers index into this list, so position 0 is
    // the ware shown on the main blank.
    Collection<Instance> wareConsigment = (Collection<Instance>) Util.get(instance, "wareConsignment");
    Collection<Instance> allWares = new ArrayList<Instance>();
    if (wareConsigment != null) {
      for (Instance wareCon : wareConsigment) {
        Collection<Instance> wares = Util.getCollection(wareCon, "wares");
        if (wares!=null) {
          for (Instance ware : wares) {
            allWares.add(ware);
          }
        }
      }
    }
    Integer waresCount = allWares.size();
    
    // colForm is the number of blanks per copy computed by getCount; the same value is recomputed
    // as n further down to drive the continuation loop.
    String colForm = getCount(waresCount);

    Report report = null;
    int i;
    boolean empty = false;
    // the set of copies is repeated until the empty flag is back to false
    do {
    for (i=0; i<PAGE_TITLES.length; i++) {
      // Each copy starts a fresh report from the main-blank template. The empty flag passed here
      // alternates between copies, false, true, false in the first pass and true, false, true in
      // the second, so each title is rendered once with each value.
      report = ReportBuilder.createReport(MBLANK_TXT, instance, empty);

      Collection<Instance> borderTransport = (Collection<Instance>) Util.get(instance, "transportDetails");

      Collection<Instance> wareMainConsigment = (Collection<Instance>) Util.get(instance, "wareMainConsignment");
      if (wareMainConsigment!=null) {
        // Only the first main consignment is processed, because the loop breaks after one pass.
        // When its transitTransportEqualIndicator is true, box 18 is filled from the declaration's
        // transport details instead of the consignment's own.
        for (Iterator iterator = wareMainConsigment.iterator(); iterator.hasNext();) {
          Instance wareMainCon = (Instance) iterator.next();
          Collection<Instance> daTransport = (Collection<Instance>) Util.get(wareMainCon, "transportDetails");
          if (Util.get(wareMainCon, "transitTransportEqualIndicator") != null && (Boolean) Util.get(wareMainCon, "transitTransportEqualIndicator")) {
            addG18(report, instance);
          } else { 
            addG18(report, wareMainCon);
          }

          addG53(report, wareMainCon);
          addG55(report, wareMainCon);
          addG55_Transport(report, wareMainCon);
          addG55_Container(report, wareMainCon);

          addG21(report, wareMainCon);
          
          // arrivalAuto holds just the first transport entry of the consignment, while
          // daTransportCount carries the full count and is set only when there is at least one
          // entry.
          Collection<Instance> auto = new ArrayList<Instance> (); 
          addToAttr(daTransport, auto, "first");
          report.setAttribute("arrivalAuto", auto);
          
          if (daTransport!=null && daTransport.size()>0) {
            report.setAttribute("daTransportCount", daTransport.size());
          }
          break;
        }
        // wareMainConsigment receives every main consignment, since addToAttr with an empty type
        // copies all, unlike the single consignment processed above.
        Collection<Instance> wareC = new ArrayList<Instance> (); 
        addToAttr(wareMainConsigment, wareC, "");
        report.setAttribute("wareMainConsigment", wareC);
        report.setAttribute("allWares", allWares);
      }

      if (borderTransport!=null && borderTransport.size()>0) {
        report.setAttribute("borderTransportCount", borderTransport.size());
      }

      Collection<Instance> wareCosigment = (Collection<Instance>) Util.get(instance, "wareConsignment");
      if (wareCosigment!=null) {
        // Iterates the collection read into wareConsigment at the start of build, which comes from
        // the same "wareConsignment" path checked for null just above; as with the loop before,
        // only the first element is handled.
        for (Iterator iterator = wareConsigment.iterator(); iterator.hasNext();) {
          Instance wareCon = (Instance) iterator.next();
          // An identifier shorter than 14 characters becomes senderUnp, while addSubjectInfo
          // prefixes only identifiers longer than 13 characters to the front text, so each sender
          // identifier lands in exactly one of the two places.
          if (Util.get(wareCon, "sender.uniqueNumber") != null && ((String) Util.get(wareCon, "sender.uniqueNumber")).length() < 14) {
            report.setAttribute("senderUnp", Util.get(wareCon, "sender.uniqueNumber"));
          }
        
          // The recipient identifier follows the procedure code of the declaration's first main
          // consignment: for "ИМ" it is recipient.code, otherwise, or when there is no main
          // consignment, recipientForeign.uniqueNumber. addSubjectInfo makes the same choice.
          Instance declaration = (Instance) Util.get(wareCon, "declaration");
          Collection<Instance> wareMainConsignments = Util.getCollection(declaration, "wareMainConsignment");
          if (wareMainConsignments != null && wareMainConsignments.size() > 0 ) {
            Instance wareMainConsignment = wareMainConsignments.iterator().next();
            if ("ИМ".equals(Util.get(wareMainConsignment, "procedureCode"))) {
              if (Util.get(wareCon, "recipient.code") != null && ((String) Util.get(wareCon, "recipient.code")).length() < 14) {
                report.setAttribute("recipientUnp", Util.get(wareCon, "recipient.code"));
              }
            } else {
              if (Util.get(wareCon, "recipientForeign.uniqueNumber") != null && ((String) Util.get(wareCon, "recipientForeign.uniqueNumber")).length() < 14) {
                report.setAttribute("recipientUnp", Util.get(wareCon, "recipientForeign.uniqueNumber"));
              }
            }
          } else {
            if (Util.get(wareCon, "recipientForeign.uniqueNumber") != null && ((String) Util.get(wareCon, "recipientForeign.uniqueNumber")).length() < 14) {
              report.setAttribute("recipientUnp", Util.get(wareCon, "recipientForeign.uniqueNumber"));
            }
          }

          // declarantUnp and carrierUnp prefer a non-empty local code and otherwise take the
          // foreign unique number, which may itself be null; unlike sender and recipient, no
          // length limit applies here.
          if (Util.get(wareCon, "declarant.code") != null && !"".equals(Util.get(wareCon, "declarant.code")) ) {
            report.setAttribute("declarantUnp", Util.get(wareCon, "declarant.code"));
          } else {
            report.setAttribute("declarantUnp", Util.get(wareCon, "declarantForeign.uniqueNumber"));
          }
          
          if (Util.get(wareCon, "carrier.code") != null && !"".equals(Util.get(wareCon, "carrier.code")) ) {
            report.setAttribute("carrierUnp", Util.get(wareCon, "carrier.code"));
          } else {
            report.setAttribute("carrierUnp", Util.get(wareCon, "carrierForeign.uniqueNumber"));
          }

          // The carrier box is built by the four-argument addCarrierInfo from all
          // EpiCarrierDetails entries. The following subject calls never pass type "carrier", so
          // the remapping in addSubjectInfo is not triggered and carrierFront keeps that list.
          addCarrierInfo(report, wareCon, G50_WIDTH, CARRIER_HEIGHT);
          addSubjectInfo(report, wareCon, "sender", G02_WIDTH, G02_HEIGHT);
          addSubjectInfo(report, wareCon, "recipient", G08_WIDTH, G08_HEIGHT);
          addSubjectInfo(report, wareCon, "declarant", G50_WIDTH, G501_HEIGHT);
    
          // Names for the name-overflow attributes are read from the declaration instance, not
          // from the consignment that fed the subject boxes above.
          String nameOrg = (String) Util.get(instance, "sender.name");
          subjectNamePrint(report, nameOrg, G02_WIDTH, "sender");
          nameOrg = (String) Util.get(instance, "recipient.name");
          subjectNamePrint(report, nameOrg, G08_WIDTH, "recipient");
          nameOrg = (String) Util.get(instance, "declarant.name");
          subjectNamePrint(report, nameOrg, G50_WIDTH, "declarant");
          nameOrg = (String) Util.get(instance, "carrier.name");
          subjectNamePrint(report, nameOrg, G50_WIDTH, "carrier");
          break;
        }

        // firstWareConsigment holds only the first consignment and allWareConsigment all of them.
        // If the collection is empty, iterator().next() below throws NoSuchElementException, so a
        // non-null collection needs at least one element at this point.
        Collection<Instance> firstWareConsigment = new ArrayList<Instance> (); 
        Collection<Instance> allWareConsigment = new ArrayList<Instance> (); 
        addToAttr(wareCosigment, allWareConsigment, "");
        addToAttr(wareCosigment, firstWareConsigment, "first");

        report.setAttribute("EpiCarrierDetails", Util.getCollection(firstWareConsigment.iterator().next(), "EpiCarrierDetails"));
        report.setAttribute("firstWareConsigment", firstWareConsigment);
        report.setAttribute("allWareConsigment", allWareConsigment);

        // The main blank carries exactly one ware (skip 0, take 1), so its attributes use slot 1,
        // for example wareIdx1, result31_11 and g441.
        addG31(report, allWares, 0, 1);
        addG44(report, allWares, 0 , 1);
        
      }

      // Box 52, the seals and the filler box read the declaration directly, so they are filled for
      // every copy even when the declaration has no consignments.
      addG52(report, instance);
      addSeals(report, instance);

      addFillerInfo(report, instance, G08_WIDTH, G08_HEIGHT);
      
      // blankNumber 1 marks the main blank; copyNumber is 1-based from the loop index and matches
      // the "mblank<copy>,1" separator written after the page.
      report.setAttribute("waresSize", waresCount);
      report.setAttribute("blankNumber", 1);
      report.setAttribute("copyNumber", i+1);
      report.setAttribute("colForm", colForm);

      report.setAttribute("pageTitle", PAGE_TITLES[i]);
      report.setAttribute("copyCount", PAGE_TITLES.length);
      report.setAttribute("lookTurn", "СМ. ОБОРОТ");
      
      // The builder object itself is registered under five "#${...}" keys on the main blank; the
      // continuation blank below registers only "#${eCargo}".
      report.setAttribute("#${currencyExchange}", this);
      report.setAttribute("#${currencyExchangeUSD}", this);
      report.setAttribute("#${currencyExchangeEUR}", this);
      report.setAttribute("#${eCargo}", this);
      report.setAttribute("#${uniqueKey}", this);

      // The XML layout is applied before the report text is appended, and the separator line
      // follows the page, for example "$$$$$$$$$$mblank2,1" for the second copy.
      report.apply(MBLANK_XML);
      
      report.append(writer);
      writer.println("$$$$$$$$$$mblank" + (i+1) + ",1");

      boolean det = false;
      // Sub-reports collected by the main report are written right after it. The "turn" separator
      // is printed only when at least one was written, so a page without sub-reports gets no turn
      // marker.
      for (Iterator irep = report.getReports().iterator(); irep.hasNext();) {
        Report r = (Report)irep.next();
        r.append(writer);
        det=true;
      }
      if (det) {
        writer.println("$$$$$$$$$$turn" + (i+1) + ",1");
      }      

      // n is the blank count per copy, and blanks 2 to n each take up to five wares starting at
      // (k-1)*5 + 1. With 7 wares n = 3: blank 2 gets list positions 1 to 5 and blank 3 only
      // position 6, since the slot helpers stop when the list runs out.
      int n = Integer.valueOf(getCount(waresCount.intValue())).intValue();

      int k = 1;
      for (k=1; k<n; k++) {
        // Each continuation blank is a fresh report from the DBLANK template with the same empty
        // flag as its copy.
        report = ReportBuilder.createReport(DBLANK_TXT, instance, empty);

        Collection<Instance> allWareConsigment = new ArrayList<Instance> (); 
        addToAttr(wareCosigment, allWareConsigment, "");

        // Both helpers fill slots 1 to 5 of this blank; addG44DBlank applies its own four-line
        // limit for documents instead of the main blank's seven-line budget.
        addG31(report, allWares, (k-1)*5 + 1, 5);
        addG44DBlank(report, allWares,  (k-1)*5 + 1, 5);
        
        report.setAttribute("allWares", allWares);

        report.setAttribute("waresSize", waresCount);
        report.setAttribute("copyNumber", i+1);
        report.setAttribute("blankNumber", k+1);
        // ware1start to ware5start are the list positions of the five slots on this blank, for
        // example 6 to 10 when k = 2; firstWare equals ware1start.
        report.setAttribute("ware1start", (k-1)*5 + 1);
        report.setAttribute("ware2start", (k-1)*5 + 2);
        report.setAttribute("ware3start", (k-1)*5 + 3);
        report.setAttribute("ware4start", (k-1)*5 + 4);
        report.setAttribute("ware5start", (k-1)*5 + 5);
        report.setAttribute("colForm", colForm);
        report.setAttribute("firstWare", (k-1)*5 + 1);
        report.setAttribute("copyCount", PAGE_TITLES.length);
        report.setAttribute("lookTurn", "СМ. ОБОРОТ");
        report.setAttribute("#${eCargo}", this);

        report.apply(DBLANK_XML);
        
        report.append(writer);
        // Continuation pages end with "dblank<copy>,<blank>", for example "$$$$$$$$$$dblank1,3"
        // for the third blank of the first copy, followed by a matching turn line when sub-reports
        // exist.
        writer.println("$$$$$$$$$$dblank" + (i+1) + "," + (k+1));
        det = false;
        for (Iterator irep = report.getReports().iterator(); irep.hasNext();) {
          Report r = (Report)irep.next();
          r.append(writer);
          det=true;
        }      
        if (det) {
          writer.println("$$$$$$$$$$turn" + (i+1) + "," + (k+1));
        }
      }
      // The "$$$$$$$$$$empty" line follows each copy built with empty false. Tracing the toggle:
      // the first pass runs copies with false, true, false and ends with empty true, so a second
      // pass runs true, false, true, ends at false and stops, six copies in all.
      if (!empty) {
        writer.println("$$$$$$$$$$empty");
      }
      empty = !empty;
    }
    } while (empty);
    
    // Closing flushes the buffered encoder into out; it must come before toByteArray.
    writer.close();
    return out.toByteArray();
  }

  /**
   * Returns the number of blanks as a decimal string: the main blank takes one ware and each
   * further blank five. Zero and one ware both give "1"; for two or more it is (col + 3) / 5 + 1,
   * so 2 to 6 wares give 2, 11 gives 3 and 12 gives 4.
   */
  protected String getCount(int col) {
    int i = 1;
    if (col!=0) {
      i = col;
      if (i==1) {
        return "" + i;
      } else
      if (i>1) {
        i = ((i + 3) / 5) + 1;
      }
    }
    return "" + i;
  }

  /**
   * Fills the Front, Back and AllowBack attributes of a subject box for sender, recipient,
   * declarant or carrier. Front holds the name, sometimes prefixed by an identifier, followed by
   * the address; when the whole would exceed w*h characters, the address moves to Back under a
   * section heading instead.
   */
  protected void addSubjectInfo(Report report, Instance instance, String type, int w, int h) {
    String Front = "";
    String Address = "";
    String Back = "";
    boolean declarantFlag = false;
    Boolean printBack = false;
    String allowBackText = " СМ.ОБОРОТ";

    // With carrierDeclarantEqualFlag set and type carrier, the declarant's fields are read, the
    // declarant code is prefixed to the name, and the results are still stored under the carrier
    // attribute names at the end.
    if (Util.get(instance, "carrierDeclarantEqualFlag") != null && (Boolean)Util.get(instance, "carrierDeclarantEqualFlag") == true && type.equals("carrier")) {
      declarantFlag = true;
      type = "declarant";
    }
    // Identifier prefixes: carriers get a non-empty carrier.code or else the foreign number;
    // senders and recipients get only identifiers longer than 13 characters, the shorter ones
    // having gone to the Unp attributes in build.
    if (Util.get(instance, type + ".name") != null) {
      Front = (String)Util.get(instance, type + ".name");
      if ("carrier".equals(type)) {
        if (Util.get(instance, "carrier.code") != null && !"".equals(Util.get(instance, "carrier.code")) ) {
          Front = (String) Util.get(instance, "carrier.code") + " " + Front;
        } else if (Util.get(instance, "carrierForeign.uniqueNumber") != null) {
          Front = (String) Util.get(instance, "carrierForeign.uniqueNumber") + " " + Front;
        }
      }
      if ("declarant".equals(type) && declarantFlag && Util.get(instance, "declarant.code") != null) {
        Front = (String) Util.get(instance, "declarant.code") + " " + Front;
      }
      if ("sender".equals(type) && Util.get(instance, "sender.uniqueNumber") != null && ((String) Util.get(instance, "sender.uniqueNumber")).length() > 13) {
        Front = (String) Util.get(instance, "sender.uniqueNumber") + " " + Front;
      }
      if ("recipient".equals(type)) {
        Instance declaration = (Instance) Util.get(instance, "declaration");
        Collection<Instance> wareMainConsignments = Util.getCollection(declaration, "wareMainConsignment");
        if (wareMainConsignments != null && wareMainConsignments.size() > 0 ) {
          Instance wareMainConsignment = wareMainConsignments.iterator().next();
          if ("ИМ".equals(Util.get(wareMainConsignment, "procedureCode"))) {
            if (Util.get(instance, "recipient.code") != null && ((String) Util.get(instance, "recipient.code")).length() > 13) {
              Front = (String) Util.get(instance, "recipient.code") + " " + Front;
            }
          } else {
            if (Util.get(instance, "recipientForeign.uniqueNumber") != null && ((String) Util.get(instance, "recipientForeign.uniqueNumber")).length() > 13) {
              Front = (String) Util.get(instance, "recipientForeign.uniqueNumber") + " " + Front;
            }
          }
        } else {
          if (Util.get(instance, "recipientForeign.uniqueNumber") != null && ((String) Util.get(instance, "recipientForeign.uniqueNumber")).length() > 13) {
            Front = (String) Util.get(instance, "recipientForeign.uniqueNumber") + " " + Front;
          }
        }
      }
    }

    // Address parts are joined with a leading space each, in country, region, city, street, house,
    // room order, so a non-empty Address starts with a space that trim removes when it moves to
    // the back side.
    if (Util.get(instance, type + ".name") != null) {
      if (Util.get(instance, type + "Country.short") != null) {
        Address += " " + (String) Util.get(instance, type + "Country.short");
      }
      if (Util.get(instance, type + ".region") != null) {
        Address += " " + (String) Util.get(instance, type + ".region");
      }

      if (Util.get(instance, type + ".city") != null) {
        Address += " " + (String) Util.get(instance, type + ".city");
      }

      if (Util.get(instance, type + ".streetHouse") != null) {
        Address += " " + (String) Util.get(instance, type + ".streetHouse");
      }

      if (Util.get(instance, type + ".house") != null) {
        Address += " " + (String) Util.get(instance, type + ".house");
      }

      if (Util.get(instance, type + ".room") != null) {
        Address += " " + (String) Util.get(instance, type + ".room");
      }

      // Contacts are appended only while type is still "carrier", that is, not after the declarant
      // remapping; each contact becomes " name - contact,".
      Collection<Instance> emails = null;
      if (type.equals("carrier")) {
        emails = (Collection<Instance>)Util.get(instance, "contacts");
      }
      if (emails!=null && emails.size()>0) {
        for (Instance email : emails) {
          if (Util.get(email, "name") != null && Util.get(email, "contact") != null) {
            Address = Address.concat(" ").concat((String)Util.get(email, "name")).concat(" - " + (String)Util.get(email, "contact") + ",");
          }
        }
      }
    }

    // Pads Address to whole w-wide lines. With w = 39 a 50-character address gets 28 spaces,
    // ending at 78 characters (two lines), and an exact multiple gets none because nn is reduced
    // modulo w.
    if (Address.length()>0) {
      int nn = (w - (Address.length() % w)); nn %= w;
      for (int j=0; j<nn; j++) {
        Address += " ";
      }
    }

    // Overflow test against the box capacity, 39*6 = 234 for the sender: a 40-character name with
    // a 200-character padded address exceeds it, so Front keeps only the name and Back receives
    // the heading and the address.
    if (Front.length() + Address.length() > w * h) {
      printBack = true;
      if (type.equals("sender")) {
        Back += "2 Отправитель/Экспортер";
      }
      if (type.equals("recipient")) {
        Back += "8 Получатель";
      }

      if (type.equals("carrier")) {
        Back += "50 Принципал (Перевозчик)";
      }
      if (type.equals("declarant") && !declarantFlag) {
        Back += "50 Принципал (Декларант)";
      }
      if (type.equals("declarant") && declarantFlag) {
        Back += "50 Принципал (Перевозчик)";
      }
      
      // Back uses 94-character lines: the heading is padded to 94 so "Адрес: " starts on the next
      // line, and the address is then padded to the next 94 boundary.
      int nn = (94 - (Back.length() % 94)); nn %= 94;
      for (int j=0; j<nn; j++) {
        Back += " ";
      }
      if (Front.length() + Address.length() > w * h) {
        Back += "Адрес: " + Address.trim();

        nn = (94 - (Back.length() % 94)); nn %= 94;
        for (int j=0; j<nn; j++) {
          Back += " ";
        }
      } else {
        Front += Address;
      }
    } else {
      Front += Address;
    }
    
    // With the carrier remapping the texts go to the carrier attributes; otherwise the type
    // prefixes the names, for example senderFront, senderBack and senderAllowBack. AllowBackText
    // is set only when the back side is used.
    if (declarantFlag) {
      report.setAttribute("carrierFront", Front);
      report.setAttribute("carrierBack", Back);
      if (printBack) {
        report.setAttribute("carrierAllowBack", "true");
        report.setAttribute("carrierAllowBackText", allowBackText);
      } else {
        report.setAttribute("carrierAllowBack", "false");
      }
    } else {
      report.setAttribute(type+"Front", Front);
      report.setAttribute(type+"Back", Back);
      if (printBack) {
        report.setAttribute(type+"AllowBack", "true");
        report.setAttribute(type+"AllowBackText", allowBackText);
      } else {
        report.setAttribute(type+"AllowBack", "false");
      }
    }
  }

  /**
   * Builds one line per EpiCarrierDetails entry of the consignment, joins them with newlines and
   * stores them as carrierFront with carrierAllowBack "false", so this box sends nothing to the
   * back side; w and h are not read. Each line reads "<ordinal>/ <name>, <id>,
   * <address>/<drivers>".
   */
  protected void addCarrierInfo(Report report, Instance declaration, int w, int h) {
    
    StringBuilder commonBuilder = new StringBuilder();
    int sortIndex = 1;
    
    Collection<Instance> carrierList = Util.getCollection(declaration, "EpiCarrierDetails");
    for (Instance carrier : carrierList) {
      StringBuilder carrierBuilder = new StringBuilder();
      StringBuilder addressBuilder = new StringBuilder();
      StringBuilder carrierIdCardBuilder = new StringBuilder();
      StringBuilder driversBuilder = new StringBuilder();
    
      // A stored carrierOrdinalNumber is used as is; only entries without one take the running
      // counter, so if the first and third of three entries lack it they are numbered 1 and 2.
      String carrierOrdinalNumber = (String) Util.get(carrier, "carrierOrdinalNumber");
      if(carrierOrdinalNumber == null) {
      	carrierOrdinalNumber = String.valueOf(sortIndex++);
      }
      carrierBuilder.append(carrierOrdinalNumber).append("/ ");
      
      if(Util.get(carrier, "carrier.name") != null) {
        carrierBuilder.append((Object) Util.get(carrier, "carrier.name")).append(", ");
        // A non-empty carrier.code follows the name, or else the foreign unique number, but only
        // when the registration country code is one of the four listed codes. A carrier without a
        // name is shown by the identity card FIO instead, with no identifier.
        if (Util.get(carrier, "carrier.code") != null && !Util.get(carrier, "carrier.code").equals("")) {
          carrierBuilder.append((Object) Util.get(carrier, "carrier.code")).append(", ");
        } else if ("643".equals(Util.get(carrier, "carrierOrgRegCountryCode.code"))
              || "398".equals(Util.get(carrier, "carrierOrgRegCountryCode.code"))
              || "051".equals(Util.get(carrier, "carrierOrgRegCountryCode.code"))
              || "417".equals(Util.get(carrier, "carrierOrgRegCountryCode.code"))) {
                 carrierBuilder.append((Object) Util.get(carrier, "carrierForeign.uniqueNumber")).append(", ");
        }
        
        
      } else {
        carrierBuilder.append((Object) Util.get(carrier, "carrierIdCard.FIO")).append(", ");
      }
      
      
      // Each present address part is followed by ", ", except the room, which is followed by a
      // single space.
      if(Util.get(carrier, "carrierOrgRegCountryCode.alpha2") != null) {
        addressBuilder.append((Object) Util.get(carrier, "carrierOrgRegCountryCode.alpha2")).append(", ");
      }
      if(Util.get(carrier, "carrier.postalCode") != null) {
        addressBuilder.append((Object) Util.get(carrier, "carrier.postalCode")).append(", ");
      }
      if(Util.get(carrier, "carrier.region") != null) {
        addressBuilder.append((Object) Util.get(carrier, "carrier.region")).append(", ");
      }
      if(Util.get(carrier, "carrier.district") != null) {
        addressBuilder.append((Object) Util.get(carrier, "carrier.district")).append(", ");
      }
      if(Util.get(carrier, "carrier.city") != null) {
        addressBuilder.append((Object) Util.get(carrier, "carrier.city")).append(", ");
      }
      if(Util.get(carrier, "carrier.streetHouse") != null) {
        addressBuilder.append((Object) Util.get(carrier, "carrier.streetHouse")).append(", ");
      }
      if(Util.get(carrier, "carrier.house") != null) {
        addressBuilder.append((Object) Util.get(carrier, "carrier.house")).append(", ");
      }
      if(Util.get(carrier, "carrier.room") != null) {
        addressBuilder.append((Object) Util.get(carrier, "carrier.room")).append(" ");
      }
      
      
      // Every driver's surname, name and middle name are appended with ", " after each; deleting
      // one character then removes only the trailing space, so drivers with surnames A and B give
      // "A, B,".
      Collection<Instance> driverList = Util.getCollection(carrier, "EpiDriverDetails");
      for (Instance driver : driverList) {
        if (Util.get(driver, "surname") != null) {
          driversBuilder.append((Object) Util.get(driver, "surname")).append(", ");
        }
        if (Util.get(driver, "name") != null) {
          driversBuilder.append((Object) Util.get(driver, "name")).append(", ");
        }
        if (Util.get(driver, "middleName") != null) {
          driversBuilder.append((Object) Util.get(driver, "middleName")).append(", ");
        }
      }
      if (driversBuilder.length() > 1) {
        driversBuilder.deleteCharAt(driversBuilder.length() - 1);
      }
      
      carrierBuilder.append(carrierIdCardBuilder.toString());
      carrierBuilder.append(addressBuilder.toString());
      carrierBuilder.append("/").append(driversBuilder.toString());
      
      commonBuilder.append(carrierBuilder.toString()).append("\n");
    }
    
    // Removes the final newline; with no carrier entries carrierFront is an empty string.
    if (commonBuilder.length() > 0) {
      commonBuilder.deleteCharAt(commonBuilder.length() - 1);
    }
    
    report.setAttribute("carrierFront", commonBuilder.toString());
    report.setAttribute("carrierAllowBack", "false");
  }
  
  
  /**
   * Fills the filler box from license, contract, certificate, identity card and document numbers,
   * with dates formatted dd.MM.yyyy. The first four parts are each padded to whole w-wide lines so
   * the next part starts on a new line; the document part is not padded.
   */
  protected void addFillerInfo(Report report, Instance instance, int w, int h) {
    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
    String Front = "";
    String Contract = "";
    String CertificateNumber = "";
    String IdentityCard = "";
    String prDoc = "";
    String Contacts = "";
    String Back = "";
    Boolean printBack = false;
    String allowBackText = " СМ.ОБОРОТ";
    if (Util.get(instance, "fillerCertificateNumber.licenseNumber") != null) {
      Front = Front.concat((String)Util.get(instance, "fillerCertificateNumber.licenseNumber"));
    }
    if (Front.length()>0) {
      int nn = (w - (Front.length() % w)); nn %= w;
      for (int j=0; j<nn; j++) {
        Front += " ";
      }
    }

    if (Util.get(instance, "fillerContractNumber") != null) {
      // Contract reads "09034/<number>", with " ОТ <date>" only when a date exists; without a
      // contract number the date is ignored.
      Contract = Contract.concat("09034").concat("/").concat((String)Util.get(instance, "fillerContractNumber"));
      if (Util.get(instance, "fillerContractDate") != null) {
        Contract = Contract.concat(" ОТ ").concat(sdf.format(Util.get(instance, "fillerContractDate")));
      }
    }
    if (Contract.length()>0) {
      int nn = (w - (Contract.length() % w)); nn %= w;
      for (int j=0; j<nn; j++) {
        Contract += " ";
      }
    }
    
    if (Util.get(instance, "filler.certificateNumber") != null) {
      CertificateNumber = CertificateNumber.concat((String)Util.get(instance, "filler.certificateNumber"));
    }
    if (CertificateNumber.length()>0) {
      int nn = (w - (CertificateNumber.length() % w)); nn %= w;
      for (int j=0; j<nn; j++) {
        CertificateNumber += " ";
      }
    }

    // The identity card part is "<code>/<number> ОТ <date>", each piece present only when its
    // field is.
    if (Util.get(instance, "fillerIdentityCard.code") != null) {
      IdentityCard = IdentityCard.concat((String) Util.get(instance, "fillerIdentityCard.code")).concat("/");
    }

    if (Util.get(instance, "filler.number") != null) {
      IdentityCard = IdentityCard.concat((String)Util.get(instance, "filler.number")).concat(" ОТ ");
    }
    if (Util.get(instance, "filler.dateOfGrant") != null) {
      IdentityCard = IdentityCard.concat(sdf.format(Util.get(instance, "filler.dateOfGrant")));
    }
    if (IdentityCard.length()>0) {
      int nn = (w - (IdentityCard.length() % w)); nn %= w;
      for (int j=0; j<nn; j++) {
        IdentityCard += " ";
      }
    }
    
    // The "11004/" prefix of the document part depends on fillerIdentityCard.code, not on
    // prDocNumber, so it can appear without a number after it.
    if (Util.get(instance, "fillerIdentityCard.code") != null) {
      prDoc = prDoc.concat("11004").concat("/");
    }
    if (Util.get(instance, "filler.prDocNumber") != null) {
      prDoc = prDoc.concat((String)Util.get(instance, "filler.prDocNumber")).concat(" ОТ ");
    }
    if (Util.get(instance, "filler.prDocDate") != null) {
      prDoc = prDoc.concat(sdf.format(Util.get(instance, "filler.prDocDate")));
    }
    
    // Capacity is w*h, 39*6 = 234 when called from build. On overflow the license number stays on
    // the front and the other parts go to Back after a heading padded to 94 characters; otherwise
    // all parts are appended to Front.
    if (Front.length() + IdentityCard.length() + prDoc.length() + CertificateNumber.length() + Contract.length()> w * h) {
      printBack = true;
      Back += "9. Таможенный представитель";
      int nn = (94 - (Back.length() % 94)); nn %= 94;
      for (int j=0; j<nn; j++) {
        Back += " ";
      }
      Back += Contract + CertificateNumber + IdentityCard + prDoc + Contacts;
    } else {
      Front += Contract + CertificateNumber + IdentityCard + prDoc + Contacts;
    }
    
    
    report.setAttribute("fillerFront", Front);
    report.setAttribute("fillerBack", Back);
    if (printBack) {
      report.setAttribute("fillerAllowBack", "true");
      report.setAttribute("fillerAllowBackText", allowBackText);
    } else {
      report.setAttribute("fillerAllowBack", "false");
    }
  }
  
  /**
   * Carrier variant of addSubjectInfo: it reads from the first EpiCarrierDetails entry when there
   * is one, always prefixes the carrier code or foreign number, and also sets driverFront from
   * that entry's first driver.
   */
  protected void addCarrierInfo(Report report, Instance instance, String type, int w, int h) {
    String Front = "";
    String Address = "";
    String Back = "";
    boolean declarantFlag = false;
    Boolean printBack = false;
    String allowBackText = " СМ.ОБОРОТ";

    if (Util.get(instance, "carrierDeclarantEqualFlag") != null && (Boolean)Util.get(instance, "carrierDeclarantEqualFlag") == true && type.equals("carrier")) {
      declarantFlag = true;
      type = "declarant";
    }
    // instance is replaced by the first carrier entry, so every read below, including the
    // recipient and declaration lookups, goes to that entry; with no entries the consignment
    // itself is read.
    Collection<Instance> carriers = Util.getCollection(instance, "EpiCarrierDetails");
    if (carriers.size() >= 1) {
      instance = carriers.iterator().next();
    }
    if (Util.get(instance, type + ".name") != null) {
      Front = (String)Util.get(instance, type + ".name");
      if (Util.get(instance, "carrier.code") != null && !"".equals(Util.get(instance, "carrier.code")) ) {
        Front = (String) Util.get(instance, "carrier.code") + " " + Front;
      } else if (Util.get(instance, "carrierForeign.uniqueNumber") != null) {
        Front = (String) Util.get(instance, "carrierForeign.uniqueNumber") + " " + Front;
      }
      
      if ("declarant".equals(type) && declarantFlag && Util.get(instance, "declarant.code") != null) {
        Front = (String) Util.get(instance, "declarant.code") + " " + Front;
      }
      if ("sender".equals(type) && Util.get(instance, "sender.uniqueNumber") != null && ((String) Util.get(instance, "sender.uniqueNumber")).length() > 13) {
        Front = (String) Util.get(instance, "sender.uniqueNumber") + " " + Front;
      }
      if ("recipient".equals(type)) {
        Instance declaration = (Instance) Util.get(instance, "declaration");
        Collection<Instance> wareMainConsignments = Util.getCollection(declaration, "wareMainConsignment");
        if (wareMainConsignments != null && wareMainConsignments.size() > 0 ) {
          Instance wareMainConsignment = wareMainConsignments.iterator().next();
          if ("ИМ".equals(Util.get(wareMainConsignment, "procedureCode"))) {
            if (Util.get(instance, "recipient.code") != null && ((String) Util.get(instance, "recipient.code")).length() > 13) {
              Front = (String) Util.get(instance, "recipient.code") + " " + Front;
            }
          } else {
            if (Util.get(instance, "recipientForeign.uniqueNumber") != null && ((String) Util.get(instance, "recipientForeign.uniqueNumber")).length() > 13) {
              Front = (String) Util.get(instance, "recipientForeign.uniqueNumber") + " " + Front;
            }
          }
        } else {
          if (Util.get(instance, "recipientForeign.uniqueNumber") != null && ((String) Util.get(instance, "recipientForeign.uniqueNumber")).length() > 13) {
            Front = (String) Util.get(instance, "recipientForeign.uniqueNumber") + " " + Front;
          }
        }
      }
    }
    
    if (Util.get(instance, type + ".name") != null) {
      if (Util.get(instance, type + "Country.short") != null) {
        Address += " " + (String) Util.get(instance, type + "Country.short");
      }
      if (Util.get(instance, type + ".region") != null) {
        Address += " " + (String) Util.get(instance, type + ".region");
      }

      if (Util.get(instance, type + ".city") != null) {
        Address += " " + (String) Util.get(instance, type + ".city");
      }

      if (Util.get(instance, type + ".streetHouse") != null) {
        Address += " " + (String) Util.get(instance, type + ".streetHouse");
      }

      if (Util.get(instance, type + ".house") != null) {
        Address += " " + (String) Util.get(instance, type + ".house");
      }

      if (Util.get(instance, type + ".room") != null) {
        Address += " " + (String) Util.get(instance, type + ".room");
      }

      Collection<Instance> emails = null;
      if (type.equals("carrier")) {
        emails = (Collection<Instance>) Util.get(instance, "contacts");
      }
      if (emails != null && emails.size() > 0) {
        for (Instance email : emails) {
          if (Util.get(email, "name") != null && Util.get(email, "contact") != null) {
            Address = Address.concat(" ").concat((String)Util.get(email, "name")).concat(" - " + (String)Util.get(email, "contact") + ",");
          }
        }
      }
    }

    if (Address.length() > 0) {
      int nn = (w - (Address.length() % w)); nn %= w;
      for (int j=0; j<nn; j++) {
        Address += " ";
      }
    }

    if (Front.length() + Address.length() > w * h) {
      printBack = true;
      if (type.equals("sender")) {
        Back += "2 Отправитель/Экспортер";
      }
      if (type.equals("recipient")) {
        Back += "8 Получатель";
      }

      if (type.equals("carrier")) {
        Back += "50 Принципал (Перевозчик)";
      }
      if (type.equals("declarant") && !declarantFlag) {
        Back += "50 Принципал (Декларант)";
      }
      if (type.equals("declarant") && declarantFlag) {
        Back += "50 Принципал (Перевозчик)";
      }
      
      int nn = (94 - (Back.length() % 94)); nn %= 94;
      for (int j=0; j<nn; j++) {
        Back += " ";
      }
      if (Front.length() + Address.length() > w * h) {
        Back += "Адрес: " + Address.trim();

        nn = (94 - (Back.length() % 94)); nn %= 94;
        for (int j=0; j<nn; j++) {
          Back += " ";
        }
      } else {
        Front += Address;
      }
    } else {
      Front += Address;
    }
    
    if (declarantFlag) {
      report.setAttribute("carrierFront", Front);
      report.setAttribute("carrierBack", Back);
      if (printBack) {
        report.setAttribute("carrierAllowBack", "true");
        report.setAttribute("carrierAllowBackText", allowBackText);
      } else {
        report.setAttribute("carrierAllowBack", "false");
      }
    } else {
      report.setAttribute(type+"Front", Front);
      report.setAttribute(type+"Back", Back);
      if (printBack) {
        report.setAttribute(type+"AllowBack", "true");
        report.setAttribute(type+"AllowBackText", allowBackText);
      } else {
        report.setAttribute(type+"AllowBack", "false");
      }
    }
    
    // driverFront starts with "ВОДИТЕЛЬ " and each present name part adds a space and the part.
    // With no driver entries, surname, name and middleName are looked up on the carrier instance
    // itself.
    Collection<Instance> drivers = Util.getCollection(instance, "EpiDriverDetails");
    if (drivers.size() >= 1) {
      instance = drivers.iterator().next();
    }
    String driverInfo = "ВОДИТЕЛЬ ";
    if (Util.get(instance, "surname") != null) {
      driverInfo += " " + (String)Util.get(instance, "surname");
    }
    
    if (Util.get(instance, "name") != null) {
      driverInfo += " " + (String)Util.get(instance, "name");
    }
    
    if (Util.get(instance, "middleName") != null) {
      driverInfo += " " + (String)Util.get(instance, "middleName");
    }
    
    report.setAttribute("driverFront", driverInfo);
  }
  
  
  /**
   * Fills box 31 attributes for up to length wares after skipping from of them. Slots are numbered
   * from 1 in each call, so a continuation blank's five wares use suffixes 1 to 5 whatever their
   * position in col; a from past the end sets no slot.
   */
  protected void addG31(Report report, Collection<Instance> col, int from, int length) {
    
    // G31_1startAll is the position of the last ware in the whole list (size - 1) and is the same
    // on every blank.
    report.setAttribute("G31_1startAll", col.size()-1);
    int i=1;
    int pos = 0;
    String s = "";
    Iterator<Instance> iterator = col.iterator();
    
    for(int j = 0; j < from; j ++) {
      if(iterator.hasNext()) 
        iterator.next();
    }
    
    while(iterator.hasNext() && pos < length) {

      Instance ware = iterator.next();
      pos++;
      
      report.setAttribute("wareIdx"+i, Util.get(ware, "wareIndex"));
      
      Collection<Instance> containers = (Collection<Instance>) Util.get(ware, "containers");
    
      String resultG31_1 = "";
      // The description joins the main description, every extra description and the three quantity
      // and unit pairs, each added with a leading space.
      if (Util.get(ware, "description")!=null) {
        resultG31_1 += ((String) Util.get(ware, "description"));
      }
      Collection<Instance> descriptions = Util.getCollection(ware, "descriptions");
      if (descriptions != null) {
        for (Instance desc : descriptions) {
          if (Util.get(desc, "description") != null) {
            resultG31_1 = resultG31_1.concat(" ").concat(((String)Util.get(desc, "description")));
          }
        }
      }
      if (Util.get(ware, "quantity")!=null) {
        resultG31_1 = resultG31_1.concat(" ").concat(Format.c(Util.get(ware, "quantity")));
      }
      if (Util.get(ware, "unit.short")!=null) {
        resultG31_1 = resultG31_1.concat(" ").concat(((String)Util.get(ware, "unit.short")));
      }
      if (Util.get(ware, "exciseQuantity")!=null) {
        resultG31_1 = resultG31_1.concat(" ").concat(Format.c(Util.get(ware, "exciseQuantity")));
      }
      if (Util.get(ware, "unitExcise.short")!=null) {
        resultG31_1 = resultG31_1.concat(" ").concat(((String)Util.get(ware, "unitExcise.short")));
      }
      if (Util.get(ware, "dueQuantity")!=null) {
        resultG31_1 = resultG31_1.concat(" ").concat(Format.c(Util.get(ware, "dueQuantity")));
      }
      if (Util.get(ware, "unitDue.short")!=null) {
        resultG31_1 = resultG31_1.concat(" ").concat(((String)Util.get(ware, "unitDue.short")));
      }

      // Up to 42*8 = 336 characters fit. Longer text keeps the first 42*7 = 294 characters plus
      // the marker on the front and sends the rest, from character 294 on, to result31_1back; a
      // 400-character text sends 106 characters to the back.
      if (resultG31_1.length() <= G31_1_WIDTH * G31_1_HEIGHT) {
        report.setAttribute("result31_1" + i, resultG31_1);
        report.setAttribute("back31_1allow" + i, "false");
      } else {
        String result = resultG31_1.substring(0, G31_1_WIDTH * (G31_1_HEIGHT-1)).concat(" СМ. ОБОРОТ ");
        report.setAttribute("result31_1" + i, result);
        report.setAttribute("back31_1allow" + i, "true");
        report.setAttribute("result31_1back" + i, resultG31_1.substring(G31_1_WIDTH * (G31_1_HEIGHT-1), resultG31_1.length()));
      }

      Collection<Instance> packagePalletDetails = Util.getCollection(ware, "EpiPackagePalletDetails");
      // packages<i> is the ware's package quantity followed by " <kind>" and " - <quantity>" for
      // each pallet entry whose fields are non-empty.
      s=Format.c(Util.get(ware, "pakageQuantity"));
      for (Instance packagePallet : packagePalletDetails) {

        if (Util.get(packagePallet, "packageKindCode.code")!=null && !"".equals(Util.get(packagePallet, "packageKindCode.code"))) {
          s = s.concat(" ").concat((String)Util.get(packagePallet, "packageKindCode.code"));
        }
        if (Util.get(packagePallet, "packageQuantity")!=null && !"".equals(Util.get(packagePallet, "packageQuantity"))) {
          s = s.concat(" - ").concat((String)Util.get(packagePallet, "packageQuantity"));
        }
      }
      
      report.setAttribute("packages" + i, s);

      // A single container is shown by its identifier; two or more put "СМ. ОБОРОТ" on the front
      // and allow the back side from container 0. Without containers no container attributes are
      // set for the slot.
      if (containers != null && containers.size() > 0) {
        
        if (containers.size() == 1) {
          for (Iterator iterator1 = containers.iterator(); iterator1.hasNext();) {
            Instance container = (Instance) iterator1.next();
            s = Format.c(Util.get(container, "containerIdentificaror"));
            break;
          }
          report.setAttribute("hasContainers" + i, s);
          report.setAttribute("backContainersrAllow" + i, "false");
          report.setAttribute("startBackContainer" + i, "0");
        } else {
          report.setAttribute("hasContainers" + i, "СМ. ОБОРОТ");
          report.setAttribute("backContainersrAllow" + i, "true");
          report.setAttribute("startBackContainer" + i, "0");
        }
      }
      i++;
    }
  }

  /**
   * Fills g44<n> for up to length wares on the main blank after skipping start of them. The skip
   * calls next() without hasNext, so start must not exceed the list size, which holds for the call
   * with start 0.
   */
  private void addG44(Report report, Collection<Instance> col, int start, int length) {
    if (col!= null) {
      
      Iterator<Instance> iterator = col.iterator();
      for (int i = 0; i < start; i ++) {
        iterator.next();
      }
      
      for (int i = 0; i < length && iterator.hasNext(); i++) {
        Instance ware = iterator.next();
        String result = "";
        Collection<Instance> documents = (Collection<Instance>) Util.get(ware, "additionalDocuments");
        if (documents != null) {
          int p = 0;
          // count is how many documents fit the seven-line budget by defineCountDoc; entries are
          // emitted up to the count-th one, where the loop decides on the back side and stops.
          int count = defineCountDoc(documents);
          for (Instance document : documents) {
            p++;
            String tmp = "";
            tmp = tmp + Format.c(Util.get(document, "PrDocumentModeCode.code")) + " ";
            tmp = tmp + Format.c(Util.get(document, "prDocumentNumber")) + " ";
            tmp = tmp + Format.c(Util.get(document, "prDocumentDate")) + " ";

            tmp = tmp.trim();

            // Pads each entry with spaces up to the next multiple of 61 columns; an entry of 20
            // characters gets 41 spaces.
            int nn = (G44_WIDTH - (tmp.length() % G44_WIDTH));
            for (int j=0; j<nn; j++) {
              tmp += " ";
            }
            
            result += tmp;
            
            // After the count-th document, remaining documents set g44<n>allow "true" with
            // g44<n>start = p, the number already shown, and append the marker to the text;
            // otherwise allow is "false". With no documents neither flag is set.
            if (p == count) {
              if (documents.size() > p) {
                result += "        СМ. ОБОРОТ";
                report.setAttribute("g44" + (i+1) + "allow", "true");
                report.setAttribute("g44" + (i+1) + "start", p);
              } else {
                report.setAttribute("g44" + (i+1) + "allow", "false");
              }
              break;
            }
          }
        }
        report.setAttribute("g44" + (i+1), result);
      }
    }
  }

  /**
   * Continuation-blank version of addG44: the skip is bounded by hasNext, and the text stops after
   * four lines, where a document whose untrimmed text exceeds 61 characters counts as two lines.
   */
  private void addG44DBlank(Report report, Collection<Instance> col, int start, int length) {
    if (col!= null) {
      
      Iterator<Instance> iterator = col.iterator();
      for (int i = 0; i < start && iterator.hasNext(); i ++) {
        iterator.next();
      }
      
      for (int i = 0; i < length && iterator.hasNext(); i++) {
        Instance ware = iterator.next();
        String result = "";
        Collection<Instance> documents = (Collection<Instance>) Util.get(ware, "additionalDocuments");
        if (documents != null) {
          int p = 0;
          int d = 0;
          defineCountDoc(documents);
          for (Instance document : documents) {
            p++;
            d++;
            String tmp = "";
            tmp = tmp + Format.c(Util.get(document, "PrDocumentModeCode.code")) + " ";
            tmp = tmp + Format.c(Util.get(document, "prDocumentNumber")) + " ";
            tmp = tmp + Format.c(Util.get(document, "prDocumentDate")) + " ";
            // p counts lines and d documents. Entries of 30, 70 and 30 characters take 1, 2 and 1
            // lines, so p reaches 4 after the third document with d = 3.
            if (tmp.length() > 61) {
              p++;
            }

            tmp = tmp.trim();

            int nn = (G44_WIDTH - (tmp.length() % G44_WIDTH));
            for (int j=0; j<nn; j++) {
              tmp += " ";
            }
            
            result += tmp;
            // This sheet has room for four lines of documents. Reaching four sets the marker when
            // documents remain, and g44Nstart = d is the number of documents already shown.
            if (p >= 4) {
              if (documents.size() > d) {
                report.setAttribute("hasG44" + (i+1), "СМ. ОБОРОТ");
                report.setAttribute("g44" + (i+1) + "allow", "true");
                report.setAttribute("g44" + (i+1) + "start", d);
              } else {
                report.setAttribute("g44" + (i+1) + "allow", "false");
              }
              break;
            }
          }
        }
        report.setAttribute("g44" + (i+1), result);
      }
    }
  }
  
  private int defineCountDoc(Collection<Instance> col) {
    int count = 0;
    int i = 0;
    Iterator<Instance> it = col.iterator();
    while (it.hasNext()) {
      i++;
      Instance in = it.next();
      int tmp = getDocSize(in);
      if (G44_HEIGHT == count + tmp) {
        if (it.hasNext()) {
          return i-1;
        } 
      } else 
      if (G44_HEIGHT < count + tmp) {
        return i-1;
      }
      count += tmp;
    }
    return i;
  }

  /**
   * A document with a non-empty certificateNumber counts as two lines, any other document as one.
   */
  private int getDocSize(Instance doc) {
    String tmp = (String) Util.get(doc, "certificateNumber");
    if (tmp != null && tmp.length() != 0) {
      return 2;
    }
    return 1;
  }  
  
  /**
   * Fills box 18 from transportDetails of the given instance, the declaration or the main
   * consignment as chosen in build. Up to two entries are all listed on the front, separated by ",
   * "; with more, only the first is shown with the marker and DATransportStart = 1 points the back
   * side at the second entry.
   */
  protected void addG18(Report report, Instance instance) {
    Collection<Instance> daTransport = (Collection<Instance>) Util.get(instance, "transportDetails");
    
    if (daTransport != null) {
      int i = 0;
      StringBuffer backResult = new StringBuffer();
      String faceResult = "";
      int transportStart =0;
      if (daTransport.size() <=2 ) {
        transportStart = 0;
        report.setAttribute("TransportAllow", "false");
        for (Instance transport : daTransport) {
          faceResult += Format.c(Util.get(transport, "transportDetails.transportIdentifier") + ", ");
        }
      }
  
      if (daTransport.size() > 2) {
        // The flag depends on the instance's name: "EpiAutoWareMainConsignment" sets
        // transitEqualFlagFalse, any other instance sets transitEqualFlag.
        if (instance.getName().equals("EpiAutoWareMainConsignment")) {
          report.setAttribute("transitEqualFlagFalse", "true");
        } else {
          report.setAttribute("transitEqualFlag", "true");
        }
        transportStart = 1;
        for (Instance transport : daTransport) {

          if (i == 0) {
            faceResult += Format.c(Util.get(transport, "transportDetails.transportIdentifier"));
            faceResult += " СМ. ОБОРОТ " + " ";
          } else {
            backResult.append(Format.c(Util.get(transport, "transportDetails.transportIdentifier") + ", "));
          }
          i++;
        }
      }

      // Drops the last two characters: the trailing ", " of the list, or the two trailing spaces
      // after the marker. An empty transport list leaves faceResult empty with start 0.
      if (faceResult.length() > 0) {
        faceResult = faceResult.substring(0, faceResult.length() - 2);
      }
      if (backResult.length() > 0) {
        backResult.delete(backResult.length() - 2, backResult.length());
      }
      
      report.setAttribute("faceResult", faceResult);
      report.setAttribute("DATransportStart", transportStart);
    }
    
  }

  /**
   * Same front and back split as addG18, for EpiCustomsIdentificationMeans; each entry reads
   * "<kind>:<quantity>: <number>", so kind K, quantity 2 and number N1 give "K:2: N1" after
   * trimming. borderAuto always holds only the first entry.
   */
  protected void addG21(Report report, Instance instance) {
    Collection<Instance> identificationMeans = (Collection<Instance>) Util.get(instance, "EpiCustomsIdentificationMeans");
    if (identificationMeans != null) {
      int i = 0;
      StringBuffer backResult = new StringBuffer();
      String faceResult = "";
      int transportStart =0;
      if (identificationMeans.size() <=2) {
        transportStart = 0;
        report.setAttribute("TransportAllowBorder", "false");
        for (Instance mean : identificationMeans) {
          faceResult += Format.c(Util.get(mean, "kindCode.code") + ":");
          faceResult += Format.c(Util.get(mean, "sealQuantity") + ": ");
          faceResult += Format.c(Util.get(mean, "sealNumber") + ", ");
        }
      }
      Collection<Instance> auto = new ArrayList<Instance> (); 
      addToAttr(identificationMeans, auto, "first");
      report.setAttribute("borderAuto", auto);
        
      // With more than two entries TransportAllowBorder becomes "true", BorderTransportStart is 1,
      // and the front shows only the first entry followed by the marker.
      if (identificationMeans.size() > 2) {
        report.setAttribute("TransportAllowBorder", "true");
        transportStart = 1;
        for (Instance mean : identificationMeans) {
          if (i == 0) {
            faceResult += Format.c(Util.get(mean, "kindCode.code") + ":");
            faceResult += Format.c(Util.get(mean, "sealQuantity") + ": ");
            faceResult += Format.c(Util.get(mean, "sealNumber") + ", ");

            faceResult += " СМ. ОБОРОТ " + " ";
          } else {
            backResult.append(Format.c(Util.get(mean, "kindCode.code") + ": "));
            backResult.append(Format.c(Util.get(mean, "sealQuantity") + ": "));
            backResult.append(Format.c(Util.get(mean, "sealNumber") + ", "));
          }
          i++;
        }
      }

      if (faceResult.length() > 0) {
        faceResult = faceResult.substring(0, faceResult.length() - 2);
      }
      if (backResult.length() > 0) {
        backResult.delete(backResult.length() - 2, backResult.length());
      }

      report.setAttribute("faceResultBorder", faceResult);
      report.setAttribute("BorderTransportStart", transportStart);
    }
    
  }
  
  /**
   * Reads stampDeviceId of the first main consignment only. Up to 15 characters leave hasSeals
   * empty and the back side off; longer values put the marker on the front and go to seals1, split
   * into the first 92 characters and seals2 for the rest when longer than 92. Without main
   * consignments no seal attributes are set.
   */
  private void addSeals(Report report, Instance instance) {
    Collection<Instance> wareMainConsignment = Util.getCollection(instance, "wareMainConsignment");
    if (wareMainConsignment != null && wareMainConsignment.size() !=0) {
      for (Iterator iterator = wareMainConsignment.iterator(); iterator.hasNext();) {
        Instance mainCon = (Instance) iterator.next();
        String sealNumbers = (String) Util.get(mainCon, "stampDeviceId");
        if (sealNumbers != null) {
          if (sealNumbers.length() > 15) {
            report.setAttribute("hasSeals", "СМ.ОБОРОТ");
            report.setAttribute("backSealsAllow", "true");

            if (sealNumbers.length() > 92) {
              report.setAttribute("seals1", sealNumbers.substring(0, 92));
              report.setAttribute("seals2", sealNumbers.substring(92));
            } else {
              report.setAttribute("seals1", sealNumbers);
            }
          } else {
            report.setAttribute("hasSeals", "");
            report.setAttribute("backSealsAllow", "false");
          }
        } else {
          report.setAttribute("hasSeals", "");
          report.setAttribute("backSealsAllow", "false");
        }
        break;
      }
    }  
    
  }

  /**
   * Looks only at the first guarantee, since the loop breaks after one pass, and at the size of
   * its EpiGuaranteeDetails. Without guarantees no attributes are set.
   */
  protected void addG52(Report report, Instance instance) {
    Collection<Instance> guarantees = (Collection<Instance>) Util.get(instance, "guarantees");
    int detailsSize = 0;
    if (guarantees != null && guarantees.size()>0) {
      for (Iterator iterator = guarantees.iterator(); iterator.hasNext();) {
        Instance guarantee = (Instance) iterator.next();
        detailsSize = Util.getCollectionSize(guarantee, "EpiGuaranteeDetails");
        Collection<Instance> epiGuaranteeDetails = (Collection<Instance>) Util.get(guarantee, "EpiGuaranteeDetails");
        
        for (Instance epiGuaranteeDetail : epiGuaranteeDetails) {
          StringBuilder g52 = new StringBuilder(String.valueOf(Format.c(Util.get(epiGuaranteeDetail, "docKind.code")))).append("-").
          append(Format.c(Util.get(epiGuaranteeDetail, "guarangteeCertificateID"))).append("-").
          append(Format.c(Util.get(epiGuaranteeDetail, "DocNumber"))).append("-").
          append(Format.c(Util.get(epiGuaranteeDetail, "guaranteeAmount"))).append("-").
          append(Format.c(Util.get(epiGuaranteeDetail, "currency.alpha3"))).append("-").
          append(Format.c(Util.get(epiGuaranteeDetail, "generalWareIndex")).concat("\n"));
        }
        break;
      }
      
      // The back side is used when there are several guarantees or several details of the first
      // one. Several details give startGuarantees "0" and startGuaranteesDetails "1", otherwise
      // "1" and "0"; for example two guarantees with one detail each give "1" and "0".
      if (guarantees.size() > 1 || detailsSize > 1) {
        report.setAttribute("hasGuarantees", "СМ.ОБОРОТ");
        report.setAttribute("backGuaranteesAllow", "true");
        if (detailsSize > 1) {
          report.setAttribute("startGuarantees", "0");
          report.setAttribute("startGuaranteesDetails", "1");
        } else {
          report.setAttribute("startGuarantees", "1");
          report.setAttribute("startGuaranteesDetails", "0");
        }
        report.setAttribute("spaceGuarantees", "  ");
      } else {
        report.setAttribute("hasGuarantees", "");
        report.setAttribute("backGuaranteesAllow", "false");
      }
    }
  }
  
  
  /**
   * Builds deliveryCustoms: the customs office code unless it equals "643", directly followed by
   * the delivery office code, then a space and the office name. A control zone is appended after "
   * / " with the back side off; failing that, a registry number adds "СМ.ОБОРОТ" and turns it on.
   * Codes X1 and D2, name N and zone Z give "X1D2 N / Z".
   */
  protected void addG53(Report report, Instance instance) {
    String tmp = "";
    
    if (!Util.isEmptyOrNull(instance, "customOffice.code") && !"643".equals(Util.get(instance, "customOffice.code"))) {
      tmp += Format.c(Util.get(instance, "customOffice.code"));
    }
    
    if (!Util.isEmptyOrNull(instance, "customOffice.code")) {
      tmp += Format.c(Util.get(instance, "deliveryCustomsOffice.code"));
    }
    
    if (!Util.isEmptyOrNull(instance, "customOffice.name")) {
      if (!StringUtil.isNullOrEmpty(tmp)) {
        tmp += " ";
      }
      tmp += Format.c(Util.get(instance, "customOffice.name"));
    }
    
    if (!Util.isEmptyOrNull(instance, "customControlZone")) {
      if (!StringUtil.isNullOrEmpty(tmp)) {
        tmp += " / ";
      }
      tmp += Format.c(Util.get(instance, "customControlZone"));
      report.setAttribute("backDeliveryCustomsAllow", "false");
    } else if (!Util.isEmptyOrNull(instance, "deliveryOperatorRegistryDocNumber")) {
      if (!StringUtil.isNullOrEmpty(tmp)) {
        tmp += " ";
      }
      tmp += "СМ.ОБОРОТ";
      report.setAttribute("backDeliveryCustomsAllow", "true");
    } else {
      report.setAttribute("backDeliveryCustomsAllow", "false");
    }
    
    
    
    report.setAttribute("deliveryCustoms", tmp);
    
  }

  /**
   * More than two reload entries put the marker on the front and set g55start "2", so the
   * back-side list begins at the third entry; addG55_Transport fills the first two slots.
   */
  protected void addG55(Report report, Instance instance) {
    Collection<Instance> reloads = (Collection<Instance>) Util.get(instance, "EpiAutoReloadTransport");
    if (reloads != null && reloads.size() > 2) {
      report.setAttribute("g55printback", "СМ.ОБОРОТ");
      report.setAttribute("g55allow", "true");
      report.setAttribute("g55start", "2");
    } else {
      report.setAttribute("g55printback", "");
      report.setAttribute("g55allow", "false");
    }    
  }

  /**
   * Handles reload entries by position: entries 1 and 2 fill g551tprintback and g552tprintback
   * with "id: type: nationality" of their transport means, the last means winning since each pass
   * overwrites the attribute, or an empty string when there are none. Means of the third and later
   * entries are gathered into g55transport.
   */
  protected void addG55_Transport(Report report, Instance instance) {
    Collection<Instance> reloads = (Collection<Instance>) Util.get(instance, "EpiAutoReloadTransport");
    Collection<Instance> fullCollection = new ArrayList<Instance>();
    if (reloads != null) {
      Iterator<Instance> iterator = reloads.iterator();
      int i=0;
      while (iterator.hasNext()) {
        i++;
        Instance reload = iterator.next();
        Collection<Instance> transport = (Collection<Instance>) Util.get(reload, "EpiAutoReloadTransportMeans");
        switch (i) {
        case 1:
          if (transport == null || transport.size() == 0) {
            report.setAttribute("g551tprintback", "");
            break;
          }
          if (transport.size() >= 1) {
            for (Instance transp : transport) {
              report.setAttribute("g551tprintback", Format.c(Util.get(transp, "transportRecord.transportIdentifier")) + ": " +
                    Format.c(Util.get(transp, "TypeTransportCode.code")) + ": " +
                    Format.c(Util.get(transp, "transportMeansNationality.alpha2")) );
            }
            break;
          }
          report.setAttribute("g551tprintback", "СМ.ОБОРОТ");
          fullCollection.addAll((Collection<Instance>) Util.get(reload, "EpiAutoReloadTransportMeans"));
          break;
        case 2:
            if (transport == null || transport.size() == 0) {
              report.setAttribute("g552tprintback", "");
              break;
            }
            if (transport.size() >= 1) {
              for (Instance transp : transport) {
                report.setAttribute("g552tprintback", Format.c(Util.get(transp, "transportRecord.transportIdentifier")) + ": " +
                      Format.c(Util.get(transp, "TypeTransportCode.code")) + ": " +
                      Format.c(Util.get(transp, "transportMeansNationality.alpha2")) );
              }
              break;
            }
            report.setAttribute("g552tprintback", "СМ.ОБОРОТ");
            fullCollection.addAll((Collection<Instance>) Util.get(reload, "EpiAutoReloadTransportMeans"));
            break;
        default:
          fullCollection.addAll((Collection<Instance>) Util.get(reload, "EpiAutoReloadTransportMeans"));
          break;
        }
      }
    }
    
    // The back side is switched on only when the third and later entries hold at least one means;
    // with two reload entries nothing goes to the back.
    if (fullCollection.size() > 0) {
      report.setAttribute("g55tprintback", "СМ.ОБОРОТ");
      report.setAttribute("g55tallow", "true");
      report.setAttribute("g55tstart", "0");
      report.setAttribute("g55transport", fullCollection);
    } else {
      report.setAttribute("g55tprintback", "");
      report.setAttribute("g55tallow", "false");
    }
  }

  /**
   * Same position rule for cargoOperation containers: operations 1 and 2 show their single
   * container number, an empty string when they have none, or the marker when they have several,
   * in which case their containers also join the list; all containers of later operations join it.
   */
  protected void addG55_Container(Report report, Instance instance) {
    boolean needPrintBack = false;
    Collection<Instance> reloads = (Collection<Instance>) Util.get(instance, "cargoOperation");
    Collection<Instance> fullCollection = new ArrayList<Instance>();
        
    if (reloads != null) {
      Iterator<Instance> iterator = reloads.iterator();
      int i=0;
      while (iterator.hasNext()) {
        i++;
        Instance reload = iterator.next();
        Collection<Instance> containers = (Collection<Instance>) Util.get(reload, "containers");
        if (containers != null && containers.size() > 1) {
          needPrintBack = true;
        }
        if (i == 1) {
          if (containers == null || containers.size() == 0) {
            report.setAttribute("g551cprintback", "");
            continue;
          }
          if (containers.size() == 1) {
            for (Instance container : containers) {
              report.setAttribute("g551cprintback", Format.c(Util.get(container, "containerNumber")));
            }
            continue;
          }
          report.setAttribute("g551cprintback", "СМ.ОБОРОТ");
        }
        if (i == 2) {
          if (containers == null || containers.size() == 0) {
            report.setAttribute("g552cprintback", "");
            continue;
          }
          if (containers.size() == 1) {
            for (Instance container : containers) {
              report.setAttribute("g552cprintback", Format.c(Util.get(container, "containerNumber")));
            }
            continue;
          }
          report.setAttribute("g552cprintback", "СМ.ОБОРОТ");
        }
        fullCollection.addAll((Collection<Instance>) Util.get(reload, "containers"));
      }
    }
    
    // needPrintBack is set by any operation with more than one container. Container counts 1 and
    // 3, for example, give the number in slot 1, the marker in slot 2, a list of those three
    // containers, and the back side on.
    if (needPrintBack) {
      report.setAttribute("g55cprintback", "СМ.ОБОРОТ");
      report.setAttribute("g55callow", "true");
      report.setAttribute("g55cstart", "0");
      report.setAttribute("g55container", fullCollection);
    } else {
      report.setAttribute("g55cprintback", "");
      report.setAttribute("g55callow", "false");
    }
    
  }

  /**
   * Names up to width characters go to <type>NameFrontText. Longer ones put "СМ.ОБОРОТ" there and
   * write heading + " Наименование: " + name to NameBackText, broken into 94-character lines at 94
   * and 188, anything past 188 staying on the third line. A null or empty name sets no attributes.
   */
  private void subjectNamePrint(Report report, String nameOrg, int width, String subjectType) {
    if (nameOrg == null) {
      nameOrg = "";
    }
    String tmp = "";
    if ("sender".equals(subjectType)) {
      tmp = " 02. Отправитель/Экспортер.";
    }
    if ("recipient".equals(subjectType)) {
      tmp = " 08. Получатель.";
    }
    if ("declarant".equals(subjectType)) {
      tmp = " 50. Принципал (Декларант).";
    }
    if ("carrier".equals(subjectType)) {
      tmp = " 50. Принципал (Перевозчик).";
    }

    if (nameOrg != null && nameOrg.length() > 0) {
      if (nameOrg.length() > 0) {
        if (nameOrg.length() <= width) {
          report.setAttribute(subjectType+"NameFrontText", nameOrg);
          report.setAttribute(subjectType+"NameBackText", "");
          report.setAttribute(subjectType+"NamePrintBack", "false");
        } else {
          report.setAttribute(subjectType+"NameFrontText", "СМ.ОБОРОТ");

          // For the recipient the heading is 16 characters and the label 15, so an 80-character
          // name gives 111 characters, split into lines of 94 and 17.
          tmp += " Наименование: " + nameOrg;
          if (tmp.length() > 94) {
            if (tmp.length() > 188) {
              tmp = tmp.substring(0, 94) + "\n" + tmp.substring(94, 188) + "\n" + tmp.substring(188, tmp.length());
            } else {
              tmp = tmp.substring(0, 94) + "\n" + tmp.substring(94, tmp.length());
            }
          }
          
          report.setAttribute(subjectType+"NameBackText", tmp);
          report.setAttribute(subjectType+"NamePrintBack", "true");
        }
      }
    }
  }
  
  /**
   * Copies colFrom into colTo in iteration order; type "first" stops after the first element, and
   * any other type copies all. A null source adds nothing.
   */
  private void addToAttr(Collection<Instance> colFrom, Collection<Instance> colTo, String type) {
    if (colFrom==null) {
      return;
    }
    for (Iterator<Instance> it=colFrom.iterator(); it.hasNext();) {
      Instance in = it.next();
      colTo.add(in);
      if (type.equals("first")) {
        return;
      }
    }
  }
}
