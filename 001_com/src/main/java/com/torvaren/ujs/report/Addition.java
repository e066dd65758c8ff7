/*
 * Lays reports out on fixed-height pages for an addition sheet. addReport either appends a whole
 * report to the last page, or fills that page and continues on new ones, repeating the caption,
 * header and footer lines on each. After all reports are added, formHeaderAndFooter builds a
 * numbered header and a footer, and applyHeaderAndFooter inserts them into every page and pads
 * each page to height. The sheet count in the header comes from pages.size() at that call, so it
 * must follow every addReport.
 */
package com.torvaren.ujs.report;

import java.util.LinkedList;
import java.util.List;

public class Addition {
	
	private List<Page> pages = new LinkedList<Page>();	
	private List<String> header = new  LinkedList<String>();
	private List<String> footer = new  LinkedList<String>();
	
	public void addReport(Report r){
		// Leaves room for the header and footer added later. For example, a page height of 60
		// gives 60 - 4 - 1 = 55 lines.
		int minPageHeight = r.getPageHeight() - IReportConstants.ADDITION_EXTRA_LINES - 1;
		List<String> lines = r.getLines();
		int captionSize = r.getCaption();
		int headerSize = r.getHeader();
		int footerSize = r.getFooter();
		// These are the lines repeated on every page. Body lines lie after caption and header and
		// before the last footerSize lines.
		int chf = captionSize + headerSize + footerSize;
		int currLine = captionSize + headerSize;
		int linesOnPage = 0;
		
		if (pages.size() > 0){
			Page currentPage = pages.get(pages.size()-1); 
			// The last page is reused only if it still has room for another caption, header and
			// footer.
			if (currentPage.getSize() + chf <  minPageHeight){
				if (currentPage.getWare()!= r.getWare()){
					currentPage.addLine("");
					currentPage.addLine(" ТОВАР № " + r.getWare());
				}
				// Setting the ware before addReport stops Page.addReport from adding a second ware
				// label.
				currentPage.setWare(r.getWare());
				if (r.getSize() + currentPage.getSize() <= minPageHeight ){
					currentPage.addReport(r);
					return;
				}
				else {
					// This fills the remaining space. For example, with minPageHeight 55, 30 lines
					// already on the page and chf 5, it gives 55 - 30 - 5 + 1 = 21 body lines.
					linesOnPage = minPageHeight - currentPage.getSize() - chf + 1;
					for (int i = 0; i<captionSize; i++){
						currentPage.addLine(lines.get(i));
					}
					for (int i = 0; i<headerSize; i++){
						currentPage.addLine(lines.get(captionSize + i));
					}
					for (int j = currLine; j<currLine + linesOnPage && j < lines.size(); j++){
						currentPage.addLine(lines.get(j));
					}
					// The footer is copied from the last footerSize lines of the report.
					for (int i = footerSize; i>0; i--){
						String line = lines.get(lines.size()-i);
						currentPage.addLine(line);
					}					
					currLine+=linesOnPage;
				}	
			}
		}
		// Ceiling division of the remaining body lines by the body lines per page. For example, 50
		// lines at 45 per page give 1 + 1 = 2 pages. minPageHeight must exceed chf, or the
		// division is by zero.
		int pageCount = ((r.getSize()-currLine-footerSize) % (minPageHeight-chf) == 0 ?0:1) + (r.getSize()-currLine-footerSize) / (minPageHeight-chf);
		for (int pageNum = 0; pageNum<pageCount; pageNum++){
			Page p = new Page();
			// A new Page has ware 0, so the label is added for any nonzero ware number.
			if (p.getWare()!= r.getWare()){
				p.addLine(" ТОВАР № " + r.getWare());
			}
			p.setWare(r.getWare());
			// Takes a full page of body lines or whatever remains.
			linesOnPage = r.getSize()-currLine-footerSize > minPageHeight - chf ? minPageHeight - chf : r.getSize()-currLine-footerSize;
			
			for (int i = 0; i<captionSize; i++){
				p.addLine(lines.get(i));
			}
			for (int i = 0; i<headerSize; i++){
				p.addLine(lines.get(captionSize + i));
			}
			for (int j = currLine; j<currLine + linesOnPage; j++){
				p.addLine(lines.get(j));
			}				
			for (int i = footerSize; i>0; i--){
				String line = lines.get(lines.size()-i);
				p.addLine(line);
			}	
			
	
			pages.add(p);
			currLine+=linesOnPage;
		}	
	}
	
	public void formHeaderAndFooter(int height, int width, String decType, String decNum, String surname){
		addHeader(fillChar("ЛИСТ ", ' ', width));
		String s = "ДОПОЛНЕНИЕ НА ".concat(pages.size() + "").concat(" Л. к ").concat(decType).concat(" № ").concat(decNum);
		addHeader(fillChar(s, ' ', width));
		addFooter(formEmptyLine(width));
		s = "___________  ".concat(surname);
		addFooter(fillChar(s, ' ', width));
		applyHeaderAndFooter(width, height);
	}
	
	/**
	 * Left-pads with c so the text is right-aligned. A string already at width or longer is
	 * returned unchanged.
	 */
	public String fillChar(String s, char c, int width){
		while (s.length()<width){
			s  = c + s;
		}
		return s;
	}
	
	public String formEmptyLine(int lenght){
		String s = "";
		while (s.length()<lenght){
			s  = s + " ";
		}
		return s;
	}
	
	public void applyHeaderAndFooter(int width, int height){
		
		int num = 1;
		
		for (Page page : pages){
			// Appending the page number and then trimming from the left keeps the header's width.
			// For example, an 8-wide header plus "3" becomes 9 characters, and its first character
			// is dropped.
			String s = header.get(0);
			s = s + (num++);
			if (s.length() > header.get(0).length()){
				s = s.substring(s.length()-header.get(0).length());
			}
			// Header lines go in at indices 0 onward, so they end up above the body in their
			// original order.
			page.addLine(0,s);
			for (int i = 1; i<header.size();i++){
				String line = header.get(i);
				page.addLine(i, line);
			}
			// Pads so that the page holds exactly height lines once the footer is added, unless it
			// is already longer.
			while (page.getSize() < height - footer.size()){
				page.addLine(formEmptyLine(width));
			}
			for (String line : footer){
				page.addLine(line);
			}
		}
	}
	
	public List<Page> getPages(){
		return pages;
	}
	
	public void addHeader(String s){
		header.add(s);
	}
		
	public void addFooter(String s){
		footer.add(s);
	}
}
