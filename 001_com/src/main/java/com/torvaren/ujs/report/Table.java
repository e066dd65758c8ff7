/*
 * Lays report lines out onto fixed-height pages, then decorates each page. addReport puts a report
 * on the last page if it fits. Otherwise it splits the report's body across pages that each repeat
 * its caption, header and footer lines, then handles its sub-reports the same way. Once all
 * reports are added, applyHeaderAndFooter (directly or through formHeaderAndFooter) adds a
 * numbered table header, pads each page with blank lines and appends the table footer. It changes
 * pages in place, so running it twice would stack a second header and footer.
 */
package com.torvaren.ujs.report;

import java.util.LinkedList;
import java.util.List;

public class Table {

    private List<Page> pages = new LinkedList<Page>(); 
    private List<String> header = new LinkedList<String>();
    private List<String> footer = new LinkedList<String>();
    private int pageHeight;
    private int pageWidth;
    
    public void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
    }

    public int getPageHeight() {
        return this.pageHeight;
    }

    public void setPageWidth(int pageWidth) {
        this.pageWidth = pageWidth;
    }

    public int getPageWidth() {
        return pageWidth;
    }
    
    public void addReport(Report r) {
        // Lines per page left for report content after reserving TABLE_EXTRA_LINES plus one.
        int minPageHeight = this.pageHeight - IReportConstants.TABLE_EXTRA_LINES - 1;
        List<String> lines = r.getLines();
        int captionSize = r.getCaption();
        int headerSize = r.getHeader();
        int footerSize = r.getFooter();
        // chf is the overhead repeated on every page that holds part of this report, and currLine
        // starts at the first body line.
        int chf = captionSize + headerSize + footerSize;
        int currLine = captionSize + headerSize;
        int linesOnPage = 0;
        if (pages.size() > 0) {
            Page currentPage = pages.get(pages.size() - 1);
            // The whole report fits under the last page's lines, so it is appended there unsplit
            // and its sub-reports are not visited from this call.
            if (r.getSize() + currentPage.getSize() <= minPageHeight) {
                currentPage.addReport(r);
                return;
            } else {
                if (currentPage.getSize() + r.getPageHeight() <= minPageHeight) {
                    // there is enough space for one or more lines

                    linesOnPage = minPageHeight - currentPage.getSize() - chf;

                    for (int i = 0; i < captionSize; i++) {
                        currentPage.addLine(lines.get(i));
                    }
                    for (int i = 0; i < headerSize; i++) {
                        currentPage.addLine(lines.get(captionSize + i));
                    }
                    for (int j = currLine; j < currLine + linesOnPage && j < lines.size(); j++) {
                        currentPage.addLine(lines.get(j));
                    }
                    // Footer lines are the last footerSize entries of the report's lines, copied
                    // in their original order.
                    for (int i = footerSize; i > 0; i--) {
                        String line = lines.get(lines.size() - i);
                        currentPage.addLine(line);
                    }

                    currLine += linesOnPage;
                }
            }
        }
        // number of additional pages, rounded up
        int pageCount = (r.getSize() - currLine - footerSize) % (minPageHeight - chf) == 0 ? 0 : 1;
        // With 32 body lines left and minPageHeight - chf = 15, the remainder 2 gives 1 and the
        // quotient gives 2, so three pages hold 15, 15 and 2 lines; minPageHeight must exceed chf
        // or the division throws.
        pageCount += (r.getSize() - currLine - footerSize) / (minPageHeight - chf);
        for (int pageNum = 0; pageNum < pageCount; pageNum++) {
            Page p = new Page();
            // Every page takes a full chunk except the last, which takes what remains.
            linesOnPage = r.getSize() - currLine - footerSize > minPageHeight - chf ? minPageHeight - chf
                    : r.getSize() - currLine - footerSize;
            for (int i = 0; i < captionSize; i++) {
                p.addLine(lines.get(i));
            }
            for (int i = 0; i < headerSize; i++) {
                p.addLine(lines.get(captionSize + i));
            }
            for (int j = currLine; j < currLine + linesOnPage; j++) {
                p.addLine(lines.get(j));
            }
            for (int i = footerSize; i > 0; i--) {
                String line = lines.get(lines.size() - i);
                p.addLine(line);
            }
            this.pages.add(p);

            currLine += linesOnPage;
        }
        // Sub-reports follow their parent, possibly on the parent's last page.
        for (Report sr : r.getReports()) {
            this.addReport(sr);
        }
    }

    public void formHeaderAndFooter(int height, int width, String decType, String decNum, String surname) {
        // Argument order matches applyHeaderAndFooter's (width, height) signature; only these two
        // values affect the result.
        applyHeaderAndFooter(width, height);
    }

    /**
     * Left-pads with c, so fillChar("7", '0', 3) gives "007", and longer strings come back
     * unchanged.
     */
    public String fillChar(String s, char c, int width) {
        while (s.length() < width) {
            s = c + s;
        }
        return s;
    }

    public String formEmptyLine(int length) {
        String s = "";
        while (s.length() < length) {
            s += ' ';
        }
        return s;
    }

    public void applyHeaderAndFooter(int width, int height) {
        int num = 1;
        for (Page page : pages) {
            // Requires at least one header line.
            String s = header.get(0);
            s += num++;
            // Appending the page number must not widen the line, so the leftmost characters are
            // cut: "----" on page 3 becomes "---3".
            if (s.length() > header.get(0).length()) {
                s = s.substring(s.length() - header.get(0).length());
            }
            page.addLine(0, s);
            for (int i = 1; i < header.size(); i++) {
                String line = header.get(i);
                page.addLine(i, line);
            }
            // Pages already at or above height minus the footer size get no padding.
            while (page.getSize() < height - footer.size()) {
                page.addLine(formEmptyLine(width));
            }
            for (String line : footer) {
                page.addLine(line);
            }
        }
    }

    public List<Page> getPages() {
        return pages;
    }

    public void addHeader(String s) {
        header.add(s);
    }

    public void addFooter(String s) {
        footer.add(s);
    }
}
