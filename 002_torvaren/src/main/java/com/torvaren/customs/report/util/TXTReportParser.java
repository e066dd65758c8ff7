/*
 * Turns a Cp1251 text report into a list of Page objects, either by splitting at marker lines or
 * by cutting every fixed number of lines. main reads a whole file into one string and passes it to
 * parse(String), which turns it back into Cp1251 bytes and hands them to the marker-based
 * parse(ByteArrayInputStream). The marker parser reads the static copiesCount, so a caller must
 * set that field before parsing, and the value then holds for every later call in the JVM. The
 * line-count overload ignores both markers and copiesCount.
 */
package com.torvaren.customs.report.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TXTReportParser {

    public static int LENGTH = 1024;
    /**
     * Shared by all callers. When it equals 1, the marker parser stops at the first marker line
     * that also contains "mblank2", so only the forms before it are returned; any other value
     * leaves that line to the ordinary "mblank" handling.
     */
    public static int copiesCount;

    public static void main(String[] args) {
        try {
            char[] buf = new char[1024];
            FileInputStream fis = new FileInputStream("C:/report.dcl");
            InputStreamReader isr = new InputStreamReader(fis, "Cp1251");
            StringBuffer sb = new StringBuffer();
            int count = 0;

            // A read can return fewer chars than the buffer holds, so only the first count chars
            // of each chunk are appended.
            while ((count = isr.read(buf)) != -1) {
                sb.append(new String(buf, 0, count));
            }
            isr.close();

            List<Page> pages = TXTReportParser.parse(sb.toString());
            for (Page page : pages) {
                System.out.println(page.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static List<Page> parse(String txt) throws Exception {
        // the stream is decoded as Cp1251 below, so encode it the same way
        ByteArrayInputStream bais = new ByteArrayInputStream(txt.getBytes("Cp1251"));
        // getBytes replaces characters that have no Cp1251 form with '?', so they reach the page
        // text as '?'.
        return parse(bais);
    }

    public static List<Page> parse(ByteArrayInputStream bais) throws Exception {
        List<Page> result = new ArrayList<Page>();
        InputStreamReader isr = new InputStreamReader(bais, "Cp1251");
        char current = 0;
        Page page = null;
        int i = -1;
        StringBuffer sb = new StringBuffer();
        StringBuffer str = new StringBuffer();

        // Input is read one char at a time and split only on '\n'. A '\r' from CRLF input
        // therefore stays at the end of each stored line, and text after the final '\n' never
        // reaches a page.
        while ((i = isr.read()) != -1) {
            current = (char) i;

            if (current == '\n') {
                String line = str.toString();

                // Lines without the marker are page content. A marker line closes the text
                // gathered so far, and its keyword decides where that text goes. Example: lines
                // "A", "B", a marker with "mblank", "C", then a marker with "turn" give one page
                // whose right side is "A\nB\n" and whose back is "C\n".
                if (line.indexOf("$$$$$$$$$$") == -1) {
                    //если это не следующая страница то накапливаем данные
                    sb.append(str.toString() + "\n");
                    str = new StringBuffer();
                } else {
                    //если это второй бланк при печати 1го экземпляра, то выходим
                    if (copiesCount == 1 && line.indexOf("mblank2") != -1)
                        break;

                    //если это следующая страница то записываем в аккумулированный бланк окончание страницы
                    //и создаем новый бланк
                    if (line.indexOf("mblank") != -1) {
                        // This branch is also reached for "mblank2" when copiesCount is not 1,
                        // since "mblank2" contains "mblank". That is why the copiesCount check
                        // comes first.
                        page = new Page();
                        result.add(page);
                        page.setRightSide(sb.toString());
                    }
                    else
                    if (line.indexOf("turn") != -1) {
                        // The text since the previous marker becomes the back of the most recently
                        // created page, so a "turn" marker must come after a marker that creates a
                        // page.
                        page.setBack(sb.toString());
                    }
                    else
                    if (line.indexOf("dblank") != -1) {
                        // Это оборотная сторона бланка ПСМ, выделяемая в отдельную страницу
                        page = new Page();
                        // This is the same handling as "mblank": the text before this marker
                        // becomes a page of its own.
                        result.add(page);
                        page.setRightSide(sb.toString());
                    }
                    else
                    if (line.indexOf("addition") != -1) {
                        // Это бланк приложения, выделяемый в отдельную страницу
                        page = new Page();
                        result.add(page);
                        page.setRightSide(sb.toString());
                    }
                    else
                    if (line.indexOf("empty") != -1) {
                        // Parsing ends here. Lines gathered since the previous marker are dropped,
                        // and only the pages already built are returned.
                        return result;
                    }
                    // Every marker keyword except "empty" leads here. A marker line with none of
                    // the keywords lands here too, which drops the gathered text without making a
                    // page. The marker line itself is never kept.
                    sb = new StringBuffer();
                    str = new StringBuffer();
                }
            } else {
                str.append(current);
            }
        }

        // Text after the last marker never becomes a page, so input with no markers gives an empty
        // list.
        return result;
    }

    /**
     * readLine strips "\n", "\r\n" or "\r", and one "\n" is added back, so line endings come out
     * uniform. Example: five lines with linesPerPage 2 give pages of 2, 2 and 1 lines.
     */
    public static List<Page> parse(ByteArrayInputStream bais, int linesPerPage) throws Exception {
        List<Page> result = new ArrayList<Page>();
        InputStreamReader isr = new InputStreamReader(bais, "Cp1251");
        BufferedReader reader = new BufferedReader(isr);
        String line = null;
        Page page = null;
        int i = 0;
        StringBuffer sb = new StringBuffer();

        while ((line = reader.readLine()) != null) {
            i++;
            sb.append(line + "\n");

            // i is at least 1 at this point, so a linesPerPage of zero or less never matches. In
            // that case every line ends up in the single page made after the loop.
            if (i == linesPerPage) {
                page = new Page();
                result.add(page);
                page.setRightSide(sb.toString());
                i = 0;
                sb.setLength(0);
            }
        }

        // This keeps a shorter last page for leftover lines. Empty input makes no page and returns
        // an empty list.
        if (i != 0) {
            page = new Page();
            result.add(page);
            page.setRightSide(sb.toString());
        }

        return result;
    }
}
