/*
 * Turns the form stored in the session under "_form" into a Cp1251 stream of report pages for
 * every copy named by the form type's "copy" annotation. For each copy it writes a main sheet and
 * then getCount(wares)-1 additional sheets. Each sheet is followed by a "$$$$$$$$$$" marker with
 * page kind, copy and sheet number, then its sub-reports and, if there were any, a turn marker.
 * The whole sequence is written twice, with createReport's empty flag first false, then true.
 * getEDcd gives a label from the type's "edcd" meta, and the builder passes itself to the main
 * report under "#${eDcd}".
 */
package com.torvaren.customs.activity.dcd;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.report.Report;
import com.torvaren.ujs.report.ReportBuilder;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;

public class DcdBuilder {

  static String MBLANK_TXT = "report/dcd/MBLANK.TXT";
  static String MBLANK_XML = "report/dcd/MBLANK.XML";

  static String DBLANK_TXT = "report/dcd/DBLANK.TXT";
  static String DBLANK_XML = "report/dcd/DBLANK.XML";

  static String[] PAGE_TITLES =
  new String[] {
    "ЭКЗЕМПЛЯР ДЛЯ ТАМОЖНИ ОТПРАВЛЕНИЯ",
    "ЭКЗЕМПЛЯР ДЛЯ ТАМОЖНИ НАЗНАЧЕНИЯ",
    "ЭКЗЕМПЛЯР ДЛЯ ПЕРЕВОЗЧИКА",
    "ЭКЗЕМПЛЯР ДЛЯ НАПРАВЛЕНИЯ ПО ПОЧТЕ"
  };

  public byte[] build(Context ctx) throws Exception {

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "Cp1251"));

    Form form = (Form)ctx.getSessionObject("_form");
    Instance in = form.getInstance();
    Collection<Instance> wares = (Collection<Instance>) Util.get(in, "wares");
    Integer size = wares.size();
    // Sheet count as text. For example, 7 wares give (7+1)/3+1 = 3: one main and two additional
    // sheets.
    String colForm = getCount(wares);
    Report report;
    boolean empty = false;

    // Copy titles come from the "copy" annotation of the form's type. They are held per build,
    // and their length sets the copy count.
    String[] pageTitles =  in.getType().getAnnotation("copy");

    do {

      // This loop encloses the main sheet and all additional sheets of each copy; it closes before
      // the empty marker.
      for (int i = 0; i < pageTitles.length; i++) {

      report = ReportBuilder.createReport(MBLANK_TXT, in, empty);
      report.setAttribute("waresSize", size);
      report.setAttribute("blankNumber", 1);
      report.setAttribute("copyNumber", i + 1);
      report.setAttribute("colForm", colForm);
      report.setAttribute("pageTitle", pageTitles[i]);
      report.setAttribute("copyCount", pageTitles.length);
      report.setAttribute("#${eDcd}", this);

      report.apply(MBLANK_XML);
      report.append(writer);

      // Marker "mblank<copy>,1": the main sheet is always sheet 1 of its copy.
      writer.println("$$$$$$$$$$mblank" + (i + 1) + "," + "1");

      boolean det = false;

      for(Iterator iterator=report.getReports().iterator(); iterator.hasNext(); ) {
        Report r = (Report)iterator.next();
        r.append(writer);
        det = true;
      }

      if (det) {
        writer.println("$$$$$$$$$$turn" + (i + 1) + "," + "1");
      }

      // With n = 3 the loop runs j = 1 and 2, writing sheets 2 and 3.
      int n = Integer.valueOf(getCount(wares));
      for (int j = 1; j < n; j++) {

        report = ReportBuilder.createReport(DBLANK_TXT, in, empty);

        report.setAttribute("waresSize", size);
        report.setAttribute("blankNumber", j + 1);
        report.setAttribute("copyNumber", i + 1);

        // One-based ware starts: j = 2 covers wares 4, 5 and 6.
        report.setAttribute("ware1start", (j - 1) * 3 + 1);
        report.setAttribute("ware2start", (j - 1) * 3 + 2);
        report.setAttribute("ware3start", (j - 1) * 3 + 3);

        report.setAttribute("colForm", colForm);
        report.setAttribute("firstWare", (j - 1) * 3 + 1);

        report.apply(DBLANK_XML);
        report.append(writer);

        writer.println("$$$$$$$$$$dblank" + (i + 1) + "," + (j + 1));

        det = false;

        for(Iterator iterator2=report.getReports().iterator(); iterator2.hasNext(); ) {
          Report r = (Report)iterator2.next();
          r.append(writer);
          det = true;
        }

        if (det) {
          writer.println("$$$$$$$$$$turn" + (i + 1) + "," + (j + 1));
        }

        }
      }


      if (!empty) {
        writer.println("$$$$$$$$$$empty");
      }

      empty = !empty;

    } while (empty);

    writer.close();

    return out.toByteArray();

  }

  /**
   * Skips the first form wares. For up to length following wares, it builds a Markings instance
   * from each non-empty markingsValue1..6 and a Container instance from each non-empty
   * containerValue1..9, both keyed by the ware's "wareIndex". Per-ware lists are set as
   * wareMarkings0, wareContainers0 and so on, counted from the first ware taken, and all of them
   * together as wareMarkings and wareContainers. With form 3 and length 3, wares 4 to 6 get
   * suffixes 0 to 2.
   */
  void addG31(Report report, Instance instance, int form, int length) {
    Collection<Instance> wares = (Collection<Instance>)Util.get(instance, "wares");
    int warePos = 0;
    Iterator<Instance> iterator = wares.iterator();
    for (int i = 0; i < form && iterator.hasNext(); i++) {
      iterator.next();
    }

    Type typeMarkings   = TypeFactory.newInstance().getType("Markings");
    Type typeContainer = TypeFactory.newInstance().getType("Container");

    List<Instance>      listMarkings = new LinkedList<Instance>();
    List<Instance>      listContainers = new LinkedList<Instance>();

    for (int i = 0; iterator.hasNext() && i < length; i++) {

      Instance ware = iterator.next();

      List<Instance>      listMarkingsTmp = new LinkedList<Instance>();
      List<Instance>      listContainersTmp = new LinkedList<Instance>();

      for (int k = 1; k <= 6; k++) {

        String value = (String)Util.get(ware, "markingsValue" + k);
        Instance in = typeMarkings.newInstance();

        if (value != null && !value.equals("")) {

          Util.set(in, Util.get(ware, "wareIndex"), "quantity");
          Util.set(in, value, "description");

          listMarkings.add(in);
          listMarkingsTmp.add(in);

        }

      }

      for (int k = 1; k <= 9; k++) {

        String value = (String)Util.get(ware, "containerValue" + k);
        Instance in = typeContainer.newInstance();

        if (value != null && !value.equals("")) {

          Util.set(in, Util.get(ware, "wareIndex"), "ware");
          Util.set(in, value, "number");

          listContainers.add(in);
          listContainersTmp.add(in);

        }

      }

      report.setAttribute("wareMarkings" + warePos, listMarkingsTmp);
      report.setAttribute("wareContainers" + warePos, listContainersTmp);

      warePos++;
    }
    report.setAttribute("wareMarkings", listMarkings);
    report.setAttribute("wareContainers", listContainers);
  }

  /**
   * Returns "1" for a null list. Otherwise it returns (size+1)/3+1, so 0 or 1 ware give 1 and 2
   * wares give 2.
   */
  public String getCount(Collection<Instance> col) {
    if (col!=null) {
      return ((Number)((col.size()+1)/3+1)).toString();
    }
    return "1";
  }

  /**
   * Returns "ЭДТТ" only when the instance's type has a value for the "edcd" meta; otherwise it
   * returns an empty string.
   */
  public String getEDcd(Object o) {
    Instance in = (Instance)o;
    boolean isEdcd = Util.getFirstValueOfMeta(in.getType(), "edcd")!=null;
    if (isEdcd) {
      return "ЭДТТ";
    }
    return "";
  }

}
