/*
 * Turns the form stored in the session under "_form" into one Cp1251 text stream of report pages:
 * a main sheet from the MBLANK templates, then one additional sheet per three wares from the
 * DBLANK templates. After each page comes a marker line starting with PAGE_BREAK that names the
 * page kind and its copy and sheet numbers, then that page's sub-reports and, if there were any, a
 * "turn" marker. The whole sequence is written twice, with the empty flag passed to
 * ReportBuilder.createReport first false, then true.
 */
package com.torvaren.customs.activity.dcc2;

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

import org.configurator.Instance;

public class Dcc2Builder {

  static String MBLANK_TXT = "report/dcc2/MBLANK.TXT";
  static String MBLANK_XML = "report/dcc2/MBLANK.XML";

  static String DBLANK_TXT = "report/dcc2/DBLANK.TXT";
  static String DBLANK_XML = "report/dcc2/DBLANK.XML";

  static String PAGE_BREAK = "$$$$$$$$$$";

  public byte[] build(Context ctx) throws Exception {

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The writer buffers text, so it is closed before toByteArray; otherwise the buffered text
    // would not reach out.
    PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "Cp1251"));

    Form form = (Form)ctx.getSessionObject("_form");
    Instance in = form.getInstance();
    Collection<Instance> wares = (Collection<Instance>) Util.get(in, "wares");
    // Stays 0 when the form has no ware list.
    Integer size = 0;
    if (wares!=null) {
      size = wares.size();
    }
    Report report;
    boolean empty = false;

    // Runs exactly twice: empty is false on the first pass, flips to true and repeats, then flips
    // back to false and ends.
    do {

      report = ReportBuilder.createReport(MBLANK_TXT, in, empty);
      report.setAttribute("waresSize", size);
      report.setAttribute("blankNumber", 1);
      // The main sheet plus the extra blanks: 7 wares give (7-1)/3+2 = 4, and an empty ware list
      // gives 2, as one extra blank is printed even then; without a ware list only the main sheet is
      // printed.
      report.setAttribute("colForm", wares!=null ? (size-1)/3 + 2 : 1);
      report.setAttribute("#${backSide4}", this);
      report.apply(MBLANK_XML);
      report.append(writer);

      writer.println(PAGE_BREAK + "mblank" + "1" + "," + "1");

      boolean det = false;

      // Sub-reports made by apply follow the page. det records whether any were written, so the
      // turn marker is printed only then.
      for(Iterator iterator=report.getReports().iterator(); iterator.hasNext(); ) {
        Report r = (Report)iterator.next();
        r.append(writer);
        det = true;
      }

      if (det) {
        writer.println(PAGE_BREAK + "turn1,1");
      }

      if (wares != null) {

        // One iterator serves all sheets, so each sheet takes the next three wares.
        Iterator<Instance> iterator2 = wares.iterator();

        // 7 wares give (7-1)/3+1 = 3 sheets, holding wares 1-3, 4-6 and 7. An empty list gives
        // (0-1)/3+1 = 1, since integer division truncates toward zero.
        for (int i = 0; i < (size - 1) / 3 + 1; i++) {

          report = ReportBuilder.createReport(DBLANK_TXT, in, empty);

          report.setAttribute("waresSize", size);
          report.setAttribute("blankNumber", i + 2);
          // Zero-based starts and one-based display indices: sheet i=1 gets starts 3, 4, 5 and
          // indexes 4, 5, 6.
          report.setAttribute("ware1start", i * 3);
          report.setAttribute("ware2start", i * 3 + 1);
          report.setAttribute("ware3start", i * 3 + 2);

          report.setAttribute("ware1Index", i * 3 + 1);
          report.setAttribute("ware2Index", i * 3 + 2);
          report.setAttribute("ware3Index", i * 3 + 3);

          // Example: 7 wares give (7-1)/3+2 = 4.
          report.setAttribute("colForm", (size - 1) / 3 + 2);
          report.setAttribute("firstWare", i*3);

          // Only wares with at least one position get the label "Товар n:". On a last sheet with
          // fewer than three wares, the later labels stay unset.
          for (int j = 0; j < 3; j++) {
            if (iterator2.hasNext()) {

              Instance ware = iterator2.next();

              Collection<Instance> positions = (Collection<Instance>) Util.get(ware, "positions");
              report.setAttribute("isWare" + (j + 1), positions.size() > 0 ? "Товар " + (j + 1) + ":" : "");

            } else {
              break;
            }

          }

          report.apply(DBLANK_XML);
          report.append(writer);

          writer.println(PAGE_BREAK + "dblank" + "1" + "," + Integer.valueOf(i + 2));

          det = false;

          for(Iterator iterator2_=report.getReports().iterator(); iterator2_.hasNext(); ) {
            Report r = (Report)iterator2_.next();
            r.append(writer);
            det = true;
          }

          if (det) {
            writer.println(PAGE_BREAK + "turn1," + Integer.valueOf(i + 2));
          }

        }
      }

      if (!empty) {
        writer.println(PAGE_BREAK + "empty");
      }

      empty = !empty;

    } while (empty);

    writer.close();

    return out.toByteArray();

  }

  /**
   * Returns the back-side note only when the given instance has a non-empty "numbers4" collection.
   */
  public String getBackSide4(Object o) {
    Instance in = (Instance)o;
    Collection<Instance> col = (Collection<Instance>)Util.get(in, "numbers4");
    if (col != null && col.size()>0) {
      return "СМ. НА ОБОРОТЕ";
    }
    return "";
  }

}
