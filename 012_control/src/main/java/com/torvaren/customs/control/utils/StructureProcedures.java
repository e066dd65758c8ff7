/*
 * Checks a document field's string value against a structure given as a sequence of named piece
 * checks. checkStructure looks up each name in methodMap and runs that check at the current
 * character offset. It then advances the offset by the width stored under the same name in
 * numberOfSymbolsMap. The first check that returns a StructureError stops the run, and a final
 * checkLength call rejects any characters left after the last piece. Every check reads the field
 * through Util.get, treats null as an empty string, builds its message with getBeginning so the
 * text carries the 1-based position, and returns null on success. Some checks compare digits with
 * dates from the document or the current date, and the code checks ask ClassifierProcedures using
 * the caller's context map.
 */
package com.torvaren.customs.control.utils;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.configurator.Instance;

/**
 * All state and behaviour are static, so instances are never needed. Both lookup tables are filled
 * by the static initializers before any method of the class can run.
 */
public class StructureProcedures {
	
	/**
	 * Common shape for every entry in methodMap, so checkStructure can call any piece check the
	 * same way. Each implementation gets the offset where its piece starts and returns null when
	 * the piece fits or a StructureError describing the first mismatch.
	 */
	private interface ProcessingMethod
	{
		StructureError method(Map<String, Object> context, Instance doc, 
				String fieldName, int start);
	}
	
	/**
	 * Maps a structure piece name to the check that validates it. Any name added here also needs
	 * an entry in numberOfSymbolsMap, because checkStructure unboxes that width after a successful
	 * check.
	 */
	private static Map<String, ProcessingMethod> methodMap;
	/**
	 * Number of characters each named piece consumes. checkStructure adds this width to its
	 * offset, so it must equal the span the matching check actually inspects, or every later piece
	 * is checked at the wrong position.
	 */
	private static Map<String,Integer> numberOfSymbolsMap;
	
	/**
	 * Fills methodMap with one anonymous adapter per piece name. Most adapters drop the context
	 * argument and forward doc, fieldName and start to a static check. Only the classifier-backed
	 * codes (pto8, pto5, customs5, customs2 and the two OnDocDate forms) pass context on.
	 */
	static
	{
		methodMap=new HashMap<String,ProcessingMethod>();
		// Year digits compared against the declaration date, which is read from a path under
		// ware.declaration rather than from the field's own document date.
		methodMap.put("yyFromDeclDate", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return yyFromDeclDate(doc,fieldName,start);
			}
		});
		
		methodMap.put("yyFromPrDocumentDate", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return yyFromPrDocumentDate(doc,fieldName,start);
			}
		});
		
		methodMap.put("mmFromPrDocumentDate", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return mmFromPrDocumentDate(doc,fieldName,start);
			}
		});		
		
		methodMap.put("ddFromPrDocumentDate", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return ddFromPrDocumentDate(doc,fieldName,start);
			}
		});		
		
		// The "Simple" pieces only check the form and range of the digits and read no date from
		// the document.
		methodMap.put("yySimple", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return yySimple(doc,fieldName,start);
			}
		});	

		methodMap.put("mmSimple", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return mmSimple(doc,fieldName,start);
			}
		});	

		methodMap.put("ddSimple", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return ddSimple(doc,fieldName,start);
			}
		});	
		
		// One-character piece compared against the last digit of the current year taken from
		// Util.getCurrentDate.
		methodMap.put("yCurrent", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return yCurrent(doc,fieldName,start);
			}
		});

		methodMap.put("yy", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return yy(doc,fieldName,start);
			}
		});

		methodMap.put("y", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return y(doc,fieldName,start);
			}
		});
		
		methodMap.put("mm", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return mm(doc,fieldName,start);
			}
		});	

		methodMap.put("dd", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return dd(doc,fieldName,start);
			}
		});	
		
		// Each single-character literal key maps to symbol with that same character, so the key
		// text is the exact character required at that position.
		methodMap.put("/", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return symbol(doc,fieldName,start,"/");
			}
		});
		
		methodMap.put("0", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return symbol(doc,fieldName,start,"0");
			}
		});	
		
		methodMap.put("1", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return symbol(doc,fieldName,start,"1");
			}
		});	
		
		methodMap.put("2", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return symbol(doc,fieldName,start,"2");
			}
		});	
		
		methodMap.put("3", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return symbol(doc,fieldName,start,"3");
			}
		});			
		
		methodMap.put("4", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return symbol(doc,fieldName,start,"4");
			}
		});	
		
		methodMap.put("5", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return symbol(doc,fieldName,start,"5");
			}
		});	

		methodMap.put("6", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return symbol(doc,fieldName,start,"6");
			}
		});	

		methodMap.put("7", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return symbol(doc,fieldName,start,"7");
			}
		});	

		methodMap.put("8", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return symbol(doc,fieldName,start,"8");
			}
		});
		
		methodMap.put("9", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return symbol(doc,fieldName,start,"9");
			}
		});	
		
		// The numberN pieces only require N characters to be present and accept any characters in
		// them.
		methodMap.put("number3", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return number(doc,fieldName,start,3);
			}
		});	
		
		// The key "69" is two characters long, but the piece it names is one character that may be
		// either 6 or 9.
		methodMap.put("69", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return symbol69(doc,fieldName,start);
			}
		});

		methodMap.put("number4", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return number(doc,fieldName,start,4);
			}
		});

		methodMap.put("number5", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return number(doc,fieldName,start,5);
			}
		});
		
		methodMap.put("number6", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return number(doc,fieldName,start,6);
			}
		});
		
		methodMap.put("number7", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return number(doc,fieldName,start,7);
			}
		});		
		
		// pto8 takes eight characters whose split into country and code depends on the first
		// three. The country-aware code checks need the context map for the classifier lookup.
		methodMap.put("pto8", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return pto8(context, doc,fieldName,start);
			}
		});		
		
		methodMap.put("pto5", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return pto5(context,doc,fieldName,start);
			}
		});			
		
		methodMap.put("customs5", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return customs5(context,doc,fieldName,start);
			}
		});
		
		methodMap.put("customs2", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return customs2(context,doc,fieldName,start);
			}
		});			
		
		methodMap.put("pto8OnDocDate", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return pto8OnDocDate(context,doc,fieldName,start);
			}
		});	
		
		methodMap.put("pto5OnDocDate", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return pto5OnDocDate(context,doc,fieldName,start);
			}
		});	
		
		methodMap.put("digits8", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return digits(doc,fieldName,start,8);
			}
		});
		
		methodMap.put("digits7", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return digits(doc,fieldName,start,7);
			}
		});

		methodMap.put("digits6", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return digits(doc,fieldName,start,6);
			}
		});

		// Fixed multi-character literals go through validateString, which needs the whole literal
		// to match at the offset.
		methodMap.put("BY", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return validateString(doc,fieldName,start,"BY");
			}
		});	
		
		// Two-letter country code restricted to a fixed set of three values in countryTSAlpha2.
		methodMap.put("countryTS", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return countryTSAlpha2(doc,fieldName,start);
			}
		});
		
		methodMap.put("112", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return validateString(doc,fieldName,start,"112");
			}
		});			
		
		methodMap.put("02000", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return validateString(doc,fieldName,start,"02000");
			}
		});	
		
		// The key is a single space character, so a structure can demand a space at a given
		// position.
		methodMap.put(" ", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return space(doc, fieldName, start);
			}
		});
		
		// This key is the Latin letter C and goes to symbol. The next key looks the same but is
		// the Cyrillic letter, so the two pieces accept different characters.
		methodMap.put("C", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return symbol(doc,fieldName,start,"C");
			}
		});	
		
		// Cyrillic letters go through russianSymbol, which matches exactly like symbol but reports
		// that a Russian letter was expected.
		methodMap.put("С", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return russianSymbol(doc,fieldName,start,"С");
			}
		});	
		
		methodMap.put("Т", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return russianSymbol(doc,fieldName,start,"Т");
			}
		});	
		
		methodMap.put("Р", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return russianSymbol(doc,fieldName,start,"Р");
			}
		});	
		
		methodMap.put("Л", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return russianSymbol(doc,fieldName,start,"Л");
			}
		});	
		
		methodMap.put("В", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return russianSymbol(doc,fieldName,start,"В");
			}
		});		
		
		methodMap.put("З", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return russianSymbol(doc,fieldName,start,"З");
			}
		});		
		
		// The any-layout pieces accept either the Cyrillic letter or its Latin lookalike at one
		// position. The error text names only the Cyrillic form.
		methodMap.put("anyT", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return anyLayoutSymbol(doc, fieldName, start, "Т", "T");
			}
		});	
		
		methodMap.put("anyP", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return anyLayoutSymbol(doc, fieldName, start, "Р", "P");
			}
		});
		
		methodMap.put("anyE", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return anyLayoutSymbol(doc, fieldName, start, "Е", "E");
			}
		});	
		
		methodMap.put("digit", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return digit(doc, fieldName, start);
			}
		});
		
		methodMap.put(".", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return dot(doc, fieldName, start);
			}
		});
		
		methodMap.put("printCode", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return printCode(doc, fieldName, start);
			}
		});
		
		// X only requires that some character exists at the offset.
		methodMap.put("X", new ProcessingMethod() {
			@Override
			public StructureError method(Map<String, Object> context,
					Instance doc, String fieldName, int start) {
				return anySymbol(doc, fieldName, start);
			}
		});
	}
	
	/**
	 * Width table for checkStructure. It runs after the first static block, and both blocks finish
	 * before any static method is called.
	 */
	static
	{
		 numberOfSymbolsMap=new HashMap<String,Integer>();
		 numberOfSymbolsMap.put("yyFromDeclDate",2);
		 numberOfSymbolsMap.put("yyFromPrDocumentDate",2);
		 numberOfSymbolsMap.put("mmFromPrDocumentDate",2);
		 numberOfSymbolsMap.put("ddFromPrDocumentDate",2);
		 numberOfSymbolsMap.put("yySimple",2);
		 numberOfSymbolsMap.put("mmSimple",2);
		 numberOfSymbolsMap.put("ddSimple",2);
		 numberOfSymbolsMap.put("yCurrent",1);
		 numberOfSymbolsMap.put("yy",2);
		 numberOfSymbolsMap.put("y",1);
		 numberOfSymbolsMap.put("mm",2);
		 numberOfSymbolsMap.put("dd",2);
		 numberOfSymbolsMap.put("/",1);
		 numberOfSymbolsMap.put("0",1);
		 numberOfSymbolsMap.put("1",1);
		 numberOfSymbolsMap.put("2",1);
		 numberOfSymbolsMap.put("3",1);
		 numberOfSymbolsMap.put("4",1);
		 numberOfSymbolsMap.put("5",1);
		 numberOfSymbolsMap.put("6",1);
		 numberOfSymbolsMap.put("7",1);
		 numberOfSymbolsMap.put("8",1);
		 numberOfSymbolsMap.put("9",1);
		 // Width 1 because symbol69 checks one character even though its key is two characters
		 // long.
		 numberOfSymbolsMap.put("69",1);
		 numberOfSymbolsMap.put("number3",3);
		 numberOfSymbolsMap.put("number4",4);
		 numberOfSymbolsMap.put("number5",5);
		 numberOfSymbolsMap.put("number6",6);
		 numberOfSymbolsMap.put("number7",7);
		 numberOfSymbolsMap.put("countryCode",3);
		 numberOfSymbolsMap.put("pto8",8);
		 numberOfSymbolsMap.put("pto5",5);
		 numberOfSymbolsMap.put("customs5",5);
		 numberOfSymbolsMap.put("customs2",2);
		 numberOfSymbolsMap.put("pto8OnDocDate",8);
		 numberOfSymbolsMap.put("pto5OnDocDate",5);
		 numberOfSymbolsMap.put("digits8",8);
		 numberOfSymbolsMap.put("digits7",7);
		 numberOfSymbolsMap.put("digits6",6);
		 numberOfSymbolsMap.put("BY",2);
		 numberOfSymbolsMap.put("countryTS",2);
		 numberOfSymbolsMap.put("112",3);
		 numberOfSymbolsMap.put("02000",5);
		 numberOfSymbolsMap.put(".",1);
		 numberOfSymbolsMap.put(" ",1);
		 numberOfSymbolsMap.put("C",1);
		 numberOfSymbolsMap.put("С",1);
		 numberOfSymbolsMap.put("Т",1);
		 numberOfSymbolsMap.put("Р",1);
		 numberOfSymbolsMap.put("Л",1);
		 numberOfSymbolsMap.put("З",1);
		 numberOfSymbolsMap.put("В",1);
		 numberOfSymbolsMap.put("anyT",1);
		 numberOfSymbolsMap.put("anyP",1);
		 numberOfSymbolsMap.put("anyE",1);
		 numberOfSymbolsMap.put("digit",1);
		 // printCode compares a three-character slice, so it advances the offset by 3.
		 numberOfSymbolsMap.put("printCode",3);
		 numberOfSymbolsMap.put("X",1);

	}
	
	/**
	 * Builds the generic message prefix. position is 0-based internally, so adding 1 makes the
	 * reported symbol 1-based: an offset of 0 is shown as symbol 1.
	 */
	public static String getBeginning(int position)
	{
		return "Номер документа не удовлетворяет структуре. Ошибка на " + (position + 1) + " символе: ";
	}
	
	/**
	 * Prefers a message naming the field by the description of its attribute on the document type,
	 * and falls back to the generic prefix when that description is empty.
	 */
	public static String getBeginning(Instance doc, String fieldName, int position)
	{
		String desc=Util.getSimpleDescription(doc.getType().getAttribute(fieldName));
		if(desc.length()>0)
		{
			return "Поле \"" + desc + "\" не удовлетворяет структуре. Ошибка на " + (position + 1) + " символе: ";
		}
		return getBeginning(position);
	}
	
	/**
	 * Walks the structure names left to right while keeping a running offset. For example, with
	 * ("yySimple", "/", "number3") and the value "24/123", yySimple passes at 0 and current
	 * becomes 2. The "/" check then passes at 2 and current becomes 3. number3 needs 6 characters
	 * from 3, so current becomes 6, and checkLength finds nothing extra and returns null.
	 */
	public static StructureError checkStructure(Map<String, Object> context, 
			Instance doc, String fieldName, String ... structureFunctions)
	{
		int current=0;
		for(String function : structureFunctions)
		{
			ProcessingMethod pm=methodMap.get(function);
			// A name missing from methodMap is skipped without moving the offset, so later pieces
			// are checked where that piece would have started.
			if(pm!=null)
			{
				StructureError res=pm.method(context,doc, fieldName, current);
				if(res!=null)
				{
					// The first failure stops the run, so at most one error is reported and later
					// pieces are never evaluated.
					return res;
				}
				else
				{
					// The offset only advances after a successful piece, so each check's start is
					// the sum of the widths of all earlier pieces.
					current+=numberOfSymbolsMap.get(function);
				}
			}
		}
		// Each piece check already rejects a value that is too short. This final step only catches
		// characters left over after the last piece.
		return checkLength(doc, fieldName, current);
	}
	
	/**
	 * Returns an error when the value is longer than position. For example, "24/1234" checked as
	 * above ends with position 6 against length 7, giving an error reported at symbol 7. With an
	 * empty structure, position is 0, so any non-empty value fails and an empty or null value
	 * passes.
	 */
	public static StructureError checkLength(Instance doc, String fieldName, int position)
	{
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		StructureError error = new StructureError(getBeginning(doc, fieldName, position)
				+ "неправильная длина номера документа.", 
				position,  "неправильная длина номера документа");
		if((position<value.length()))
		{
			return error;
		}
		
		return null;
	}
	
	/**
	 * Two digits that must not exceed the two-digit year of the declaration date. For a
	 * declaration dated in 2024 the yy value is 24, so "23" or "24" passes and "25" fails with a
	 * message that includes the full declaration date.
	 */
	public static StructureError yyFromDeclDate(Instance doc, String fieldName, int start)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должны быть указаны две последние цифры года.", 
				start,  "должны быть указаны две последние цифры года");
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		Date declDate=(Date)Util.get(doc, "ware.declaration.declarationDate");
		// The slice [start, start+2) must exist before substring, otherwise substring would throw
		// instead of returning the short-value error.
		if(value.length()<start+2)
		{
			return error;
		}
		try
		{
			// Non-numeric digits fall to the NumberFormatException handler and produce the generic
			// year error, not the comparison message.
			int toCheck=Integer.parseInt(value.substring(start,start+2));
			int yyDeclDate=Integer.parseInt(Format.c(declDate, "yy"));
			if(toCheck<=yyDeclDate)
			{
				return null;
			}
			return new StructureError(getBeginning(doc, fieldName, start) + "2 последние цифры года даты документа (" + toCheck + ") " +
					"должны быть не больше года заполнения декларации (" + Format.c(declDate, "dd.MM.yyyy") + ").", 
					start,  "2 последние цифры года даты документа (" + toCheck + ") " +
			"должны быть не больше года заполнения декларации (" + Format.c(declDate, "dd.MM.yyyy") + ")");
		}
		catch (NumberFormatException e)
		{
			return error;
		}
	}
	
	/**
	 * Unlike yyFromDeclDate, the slice must equal the two-digit year of prDocumentDate exactly. A
	 * mismatch reports the full document date in the message.
	 */
	public static StructureError yyFromPrDocumentDate(Instance doc, String fieldName, int start)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должны быть указаны две последние цифры года.", 
				start,  "должны быть указаны две последние цифры года");
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		Date prDocumentDate=(Date)Util.get(doc, "prDocumentDate");
		if(value.length()<start+2)
		{
			return error;
		}
		try
		{
			int toCheck=Integer.parseInt(value.substring(start,start+2));
			int yyprDocumentDate=Integer.parseInt(Format.c(prDocumentDate, "yy"));
			if(toCheck==yyprDocumentDate)
			{
				return null;
			}
			return new StructureError(getBeginning(doc, fieldName, start) + "должны быть указаны две последние цифры года даты документа  (" +  Format.c(prDocumentDate, "dd.MM.yyyy") + ").", 
					start,  "должны быть указаны две последние цифры года даты документа  (" +  Format.c(prDocumentDate, "dd.MM.yyyy") + ")");
		}
		catch (NumberFormatException e)
		{
			return error;
		}
	}

	/**
	 * Same flow as yyFromPrDocumentDate, but it compares with the MM of prDocumentDate. The
	 * comparison is numeric, so a date in March (MM "03") matches the slice "03".
	 */
	public static StructureError mmFromPrDocumentDate(Instance doc, String fieldName, int start)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должен быть указан месяц.", 
				start,  "должен быть указан месяц");
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		Date prDocumentDate=(Date)Util.get(doc, "prDocumentDate");
		if(value.length()<start+2)
		{
			return error;
		}
		try
		{
			int toCheck=Integer.parseInt(value.substring(start,start+2));
			int mmPrDocumentDate=Integer.parseInt(Format.c(prDocumentDate, "MM"));
			if(toCheck==mmPrDocumentDate)
			{
				return null;
			}
			return new StructureError(getBeginning(doc, fieldName, start) + "должен быть указан месяц даты документа  (" +  Format.c(prDocumentDate, "dd.MM.yyyy") + ").", 
					start,  "должен быть указан месяц даты документа  (" +  Format.c(prDocumentDate, "dd.MM.yyyy") + ")");
		}
		catch (NumberFormatException e)
		{
			return error;
		}
	}
	
	/**
	 * Same flow as mmFromPrDocumentDate, but it compares with the dd of prDocumentDate.
	 */
	public static StructureError ddFromPrDocumentDate(Instance doc, String fieldName, int start)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должен быть указан день.", 
				start,  "должен быть указан день");
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		Date prDocumentDate=(Date)Util.get(doc, "prDocumentDate");
		if(value.length()<start+2)
		{
			return error;
		}
		try
		{
			int toCheck=Integer.parseInt(value.substring(start,start+2));
			int ddPrDocumentDate=Integer.parseInt(Format.c(prDocumentDate, "dd"));
			if(toCheck==ddPrDocumentDate)
			{
				return null;
			}
			return new StructureError(getBeginning(doc, fieldName, start) + "должен быть указан день даты документа  (" +  Format.c(prDocumentDate, "dd.MM.yyyy") + ").", 
					start,  "должен быть указан день даты документа  (" +  Format.c(prDocumentDate, "dd.MM.yyyy") + ")");
		}
		catch (NumberFormatException e)
		{
			return error;
		}
	}
	
	/**
	 * Accepts any two characters that parse as an integer and does no range check, so "00" and
	 * "99" both pass.
	 */
	public static StructureError yySimple(Instance doc, String fieldName, int start)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должны быть указаны две последние цифры года.", 
				start,  "должны быть указаны две последние цифры года");
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		if(value.length()<start+2)
		{
			return error;
		}
		try
		{
			// Integer.parseInt accepts a leading plus or minus, so "-5" would otherwise parse and
			// pass as a year. The sign test rules out that case before parsing.
			if(value.charAt(start)=='+' || value.charAt(start)=='-')
			{
				return error;
			}
			Integer.parseInt(value.substring(start,start+2));
		}
		catch (NumberFormatException e)
		{
			return error;
		}
		return null;
	}

	/**
	 * Two digits forming a month from 1 to 12. "00" and "13" fail, and a leading sign is refused
	 * for the same reason as in yySimple.
	 */
	public static StructureError mmSimple(Instance doc, String fieldName, int start)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должен быть указан месяц.", 
				start,  "должен быть указан месяц");
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		if(value.length()<start+2)
		{
			return error;
		}
		try
		{
			if(value.charAt(start)=='+' || value.charAt(start)=='-')
			{
				return error;
			}
			int month=Integer.parseInt(value.substring(start,start+2));
			if((month>=1) && (month<=12))
			{
				return null;
			}
			else
			{
				return error;
			}
		}
		catch (NumberFormatException e)
		{
			return error;
		}
	}
	
	/**
	 * Two digits forming a day from 1 to 31. The range does not depend on any month, so "31"
	 * passes wherever this piece appears.
	 */
	public static StructureError ddSimple(Instance doc, String fieldName, int start)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должен быть указан день.", 
				start,  "должен быть указан день");
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		if(value.length()<start+2)
		{
			return error;
		}
		try
		{
			if(value.charAt(start)=='+' || value.charAt(start)=='-')
			{
				return error;
			}
			int day=Integer.parseInt(value.substring(start,start+2));
			if((day>=1) && (day<=31))
			{
				return null;
			}
			else
			{
				return error;
			}
		}
		catch (NumberFormatException e)
		{
			return error;
		}
	}
	
	
	/**
	 * One character equal to the last digit of the current year. The two-digit year, for example
	 * 24, is reduced with % 10 to 4, so the value must have "4" at start.
	 */
	public static StructureError yCurrent(Instance doc, String fieldName, int start)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должна быть указана последняя цифра текущего года.", 
				start,  "должна быть указана последняя цифра текущего года");
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		Date currentDate=Util.getCurrentDate();
		// Only one character is needed here, unlike the two-digit pieces.
		if(value.length()<start+1)
		{
			return error;
		}
		try
		{
			int toCheck=Integer.parseInt(value.substring(start,start+1));
			int yyCurrentDate=Integer.parseInt(Format.c(currentDate, "yy"));
			if(toCheck==(yyCurrentDate% 10))
			{
				return null;
			}
			return error;
		}
		catch (NumberFormatException e)
		{
			return error;
		}
	}
	
	/**
	 * Same comparison as yyFromPrDocumentDate against the yy of prDocumentDate, but it returns the
	 * same generic error for a mismatch and for non-numeric input.
	 */
	public static StructureError yy(Instance doc, String fieldName, int start)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должны быть указаны две последние цифры года выдачи документа.", 
				start,  "должны быть указаны две последние цифры года выдачи документа");
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		Date prDocumentDate=(Date)Util.get(doc, "prDocumentDate");
		if(value.length()<start+2)
		{
			return error;
		}
		try
		{
			int toCheck=Integer.parseInt(value.substring(start,start+2));
			int yyprDocumentDate=Integer.parseInt(Format.c(prDocumentDate, "yy"));
			if(toCheck==yyprDocumentDate)
			{
				return null;
			}
			return error;
		}
		catch (NumberFormatException e)
		{
			return error;
		}
	}
	
	/**
	 * One character equal to the last digit of the document date's year. A document dated in 2019
	 * gives yy 19 and 19 % 10 = 9, so the value must have "9" at start.
	 */
	public static StructureError y(Instance doc, String fieldName, int start)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должна быть указана последняя цифра года выдачи документа.", 
				start,  "должна быть указана последняя цифра года выдачи документа");
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		Date prDocumentDate=(Date)Util.get(doc, "prDocumentDate");
		if(value.length()<start+1)
		{
			return error;
		}
		try
		{
			int toCheck=Integer.parseInt(value.substring(start,start+1));
			int yyprDocumentDate=Integer.parseInt(Format.c(prDocumentDate, "yy"));
			if(toCheck==yyprDocumentDate % 10)
			{
				return null;
			}
			return error;
		}
		catch (NumberFormatException e)
		{
			return error;
		}
	}
	
	/**
	 * The month is range-checked first, so a value such as "13" fails before prDocumentDate is
	 * formatted. Only then is it compared with the MM of the document date.
	 */
	public static StructureError mm(Instance doc, String fieldName, int start)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должны быть указаны 2 цифры месяца выдачи документа.", 
				start,  "должны быть указаны 2 цифры месяца выдачи документа");
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		Date prDocumentDate=(Date)Util.get(doc, "prDocumentDate");
		if(value.length()<start+2)
		{
			return error;
		}
		try
		{
			int month=Integer.parseInt(value.substring(start, start+2));
			if((month<1) || (month>12))
			{
				return error;
			}
			int mmprDocumentDate=Integer.parseInt(Format.c(prDocumentDate, "MM"));
			if(month==mmprDocumentDate)
			{
				return null;
			}
			return error;
		}
		catch (NumberFormatException e)
		{
			return error;
		}
	}
	
	/**
	 * Same two-stage test as mm: a day from 1 to 31 first, then equality with the dd of
	 * prDocumentDate.
	 */
	public static StructureError dd(Instance doc, String fieldName, int start)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должны быть указаны 2 цифры дня выдачи документа.", 
				start,  "должны быть указаны 2 цифры дня выдачи документа");
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		Date prDocumentDate=(Date)Util.get(doc, "prDocumentDate");
		if(value.length()<start+2)
		{
			return error;
		}
		try
		{
			int day=Integer.parseInt(value.substring(start, start+2));
			if((day<1) || (day>31))
			{
				return error;
			}
			int ddprDocumentDate=Integer.parseInt(Format.c(prDocumentDate, "dd"));
			if(day==ddprDocumentDate)
			{
				return null;
			}
			return error;
		}
		catch (NumberFormatException e)
		{
			return error;
		}
	}
	
	
	/**
	 * Exact one-character match against symbol using substring and equals, so the comparison is
	 * case-sensitive and distinguishes Latin and Cyrillic lookalikes.
	 */
	public static StructureError symbol(Instance doc, String fieldName, int start, String symbol)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должен быть символ " + symbol + ".", 
				start,  "должен быть символ " + symbol);
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		if(value.length()<start+1)
		{
			return error;
		}
		if(!symbol.equals(value.substring(start,start+1)))
		{
			return error;
		}		
		return null;
	}

	/**
	 * Accepts only the characters 6 or 9 at start. Both tests must fail for the error to be
	 * returned.
	 */
	public static StructureError symbol69(Instance doc, String fieldName, int start)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должен быть символ 6 или 9.", 
				start,  "должен быть символ 6 или 9");
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		if(value.length()<start+1)
		{
			return error;
		}
		if(!"6".equals(value.substring(start,start+1)) && !"9".equals(value.substring(start,start+1)))
		{
			return error;
		}		
		return null;
	}
	
	/**
	 * Matches like symbol, but its message says a Russian letter was expected.
	 */
	public static StructureError russianSymbol(Instance doc, String fieldName, int start, String symbolRus)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должна быть русская буква " + symbolRus + ".", 
				start,  "должна быть русская буква " + symbolRus);
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		if(value.length()<start+1)
		{
			return error;
		}
		if(!symbolRus.equals(value.substring(start,start+1)))
		{
			return error;
		}		
		return null;
	}
	
	/**
	 * Passes when the character at start equals either form. Both comparisons must fail before the
	 * error, which names only symbolRus, is returned.
	 */
	public static StructureError anyLayoutSymbol(Instance doc, String fieldName, 
			int start, String symbolRus, String symbolEng)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должен быть символ " + symbolRus + ".", 
				start,  "должен быть символ " + symbolRus);
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		if(value.length()<start+1)
		{
			return error;
		}
		if(!symbolRus.equals(value.substring(start,start+1)) && 
				!symbolEng.equals(value.substring(start,start+1)))
		{
			return error;
		}		
		return null;
	}
	
	/**
	 * Only checks that the value reaches start+1, and never inspects the character itself.
	 */
	public static StructureError anySymbol(Instance doc, String fieldName, 
			int start)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должен быть любой символ.", 
				start,  "должен быть любой символ");
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		if(value.length()<start+1)
		{
			return error;
		}
		return null;
	}
	
	/**
	 * Requires a space character exactly. Other whitespace such as a tab does not match.
	 */
	public static StructureError space(Instance doc, String fieldName, int start)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должен быть символ пробел.", 
				start,  "должен быть символ пробел");
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		if(value.length()<start+1)
		{
			return error;
		}
		if(!" ".equals(value.substring(start,start+1)))
		{
			return error;
		}
		return null;
	}
	
	/**
	 * Requires a literal full stop at start.
	 */
	public static StructureError dot(Instance doc, String fieldName, int start)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должен быть символ точка.", 
				start,  "должен быть символ точка");
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		if(value.length()<start+1)
		{
			return error;
		}
		if(!".".equals(value.substring(start,start+1)))
		{
			return error;
		}
		return null;
	}

	/**
	 * Checks only that length characters exist from start. Their content is never examined, so
	 * letters and punctuation pass.
	 */
	public static StructureError number(Instance doc, String fieldName, int start, int length)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должен быть номер, состоящий из " + length + " символов.", 
				start,  "должен быть номер, состоящий из " + length + " символов");
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		if(value.length()<start+length)
		{
			return error;
		}
		return null;
	}

	/**
	 * The whole literal must appear starting at start. The length test comes first so that
	 * substring never reaches past the end of the value.
	 */
	public static StructureError validateString(Instance doc, String fieldName, int start, String toCheck)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должно быть указано " + toCheck + ".", 
				start,  "должно быть указано " + toCheck);
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		if(value.length()<start+toCheck.length())
		{
			return error;
		}
		if(!toCheck.equals(value.substring(start,start+toCheck.length())))
		{
			return error;
		}
		return null;
	}
	
	/**
	 * Checks an eight-character code against the common border-customs classifier. For example,
	 * "11212345" starts with 112, so country "112" and code "12345" are checked. "10005000" has no
	 * listed prefix, so country "643" and the full eight characters are checked. No date is passed
	 * to the classifier here.
	 */
	public static StructureError pto8(Map<String, Object> context, Instance doc, String fieldName, int start)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должен быть указан "
				+ "восьмизначный код ПТО для РФ либо цифровой код страны и пятизначный код ПТО для РБ и Казахстана.", 
				start,  "должен быть указан "
				+ "восьмизначный код ПТО для РФ либо цифровой код страны и пятизначный код ПТО для РБ и Казахстана");
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		if(value.length()<start+8)
		{
			return error;
		}
		
		String toCheck="";
		// The first three characters decide which form applies. The length test above makes this
		// slice and the eight-character slice valid.
		String country=value.substring(start,start+3);
		if("112".equals(country) || "398".equals(country))
		{
			toCheck=value.substring(start+3,start+8);
		}		
		else
		{
			toCheck=value.substring(start,start+8);
			// When the prefix is neither listed value, the country is fixed to "643" and the
			// prefix characters stay part of the code being checked.
			country="643";			
		}
		
		if(!ClassifierProcedures.isValidCodeInCommonBorderCustomsClassifier(context, doc.getType(), country, 
				toCheck, null))
		{
			return error;
		}
		return null;
	}
	
	/**
	 * Same code split as pto8, but it also tries to pass a date to the classifier lookup.
	 */
	public static StructureError pto8OnDocDate(Map<String, Object> context, Instance doc, String fieldName, int start)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должен быть указан "
				+ "восьмизначный код ПТО для РФ либо цифровой код страны и пятизначный код ПТО для РБ и Казахстана.", 
				start,  "должен быть указан "
				+ "восьмизначный код ПТО для РФ либо цифровой код страны и пятизначный код ПТО для РБ и Казахстана");
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		if(value.length()<start+8)
		{
			return error;
		}
		
		String toCheck="";
		String country=value.substring(start,start+3);
		if("112".equals(country) || "398".equals(country))
		{
			toCheck=value.substring(start+3,start+8);
		}		
		else
		{
			toCheck=value.substring(start,start+8);
			country="643";			
		}
		
		Date date=null;
		// The split runs over the whole value, not from start. The second "/" piece is used only
		// when it is exactly six characters, so "10005000/150324" hands "150324" to Format.bDate
		// with the pattern ddMMyy. Otherwise date stays null.
		String[] data=value.split("/");
		if((data!=null) && (data.length>1) && (data[1].length()==6))
		{
			date=Format.bDate(data[1], "ddMMyy");
		}
		
		if(!ClassifierProcedures.isValidCodeInCommonBorderCustomsClassifier(context, doc.getType(), country, 
				toCheck, date))
		{
			return error;
		}
		return null;
	}
	
	/**
	 * Five characters looked up in the Belarus border-customs classifier with no date.
	 */
	public static StructureError pto5(Map<String, Object> context, Instance doc, String fieldName, int start)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должен быть код, "
				+ "состоящий из 5 символов и являющийся кодом ПТО.", 
				start,  "должен быть код, "
				+ "состоящий из 5 символов и являющийся кодом ПТО");
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		if(value.length()<start+5)
		{
			return error;
		}
		if(!ClassifierProcedures.isValidCodeInBelarusBorderCustomsClassifier(context, doc.getType(), 
				value.substring(start,start+5), null))
		{
			return error;
		}
		return null;
	}
	
	/**
	 * Same five-character lookup as pto5. The date comes from the second "/" piece of the whole
	 * value in the same way as in pto8OnDocDate.
	 */
	public static StructureError pto5OnDocDate(Map<String, Object> context, Instance doc, String fieldName, int start)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должен быть код, "
				+ "состоящий из 5 символов и являющийся кодом ПТО.", 
				start,  "должен быть код, "
				+ "состоящий из 5 символов и являющийся кодом ПТО");
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		if(value.length()<start+5)
		{
			return error;
		}
		Date date=null;
		String[] data=value.split("/");
		if((data!=null) && (data.length>1) && (data[1].length()==6))
		{
			date=Format.bDate(data[1], "ddMMyy");
		}
		if(!ClassifierProcedures.isValidCodeInBelarusBorderCustomsClassifier(context, doc.getType(), 
				value.substring(start,start+5), date))
		{
			return error;
		}
		return null;
	}
	
	/**
	 * Five characters looked up in the Belarus customs classifier with no date.
	 */
	public static StructureError customs5(Map<String, Object> context, Instance doc, String fieldName, int start)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должен быть код, "
				+ "состоящий из 5 символов и являющийся кодом таможенного органа.", 
				start,  "должен быть код, "
				+ "состоящий из 5 символов и являющийся кодом таможенного органа");
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		if(value.length()<start+5)
		{
			return error;
		}
		if(!ClassifierProcedures.isValidCodeInBelarusCustomsClassifier(context, doc.getType(), 
				value.substring(start,start+5), null))
		{
			return error;
		}
		return null;
	}

	/**
	 * Same classifier as customs5, but with a two-character slice. The width table gives customs2
	 * a width of 2 to match.
	 */
	public static StructureError customs2(Map<String, Object> context, Instance doc, String fieldName, int start)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должен быть код, "
				+ "состоящий из 2 символов и являющийся кодом таможенного органа.", 
				start,  "должен быть код, "
				+ "состоящий из 2 символов и являющийся кодом таможенного органа");
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		if(value.length()<start+2)
		{
			return error;
		}
		if(!ClassifierProcedures.isValidCodeInBelarusCustomsClassifier(context, doc.getType(), 
				value.substring(start,start+2), null))
		{
			return error;
		}
		return null;
	}
	
	/**
	 * Exactly length numeric characters from start. Long.parseLong is used, so eight-character
	 * slices fit as well.
	 */
	public static StructureError digits(Instance doc, String fieldName, int start, int length)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должен быть номер, состоящий из " + length + " цифр.", 
				start,  "должен быть номер, состоящий из " + length + " цифр");
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		if(value.length()<start+length)
		{
			return error;
		}
		try
		{
			// A leading sign is refused here. Long.parseLong then rejects any other non-numeric
			// character in the slice, so the whole slice must parse as one number.
			if(value.charAt(start)=='+' || value.charAt(start)=='-')
			{
				return error;
			}
			Long.parseLong(value.substring(start,start+length));
		}
		catch (NumberFormatException e)
		{
			return error;
		}
		return null;
	}
	
	/**
	 * One character that Integer.parseInt accepts. A lone sign character throws, so only a digit
	 * passes.
	 */
	public static StructureError digit(Instance doc, String fieldName, int start)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должен быть числовой символ от 0 до 9.", 
				start,  "должен быть числовой символ от 0 до 9");
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		if(value.length()<start+1)
		{
			return error;
		}
		try
		{
			Integer.parseInt(value.substring(start,start+1));
		}
		catch (NumberFormatException e)
		{
			return error;
		}
		return null;
	}
	
	/**
	 * Two letters that must be one of three uppercase codes. Lowercase input fails because equals
	 * is case-sensitive.
	 */
	public static StructureError countryTSAlpha2(Instance doc, String fieldName, int start)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должен быть указан буквенный код страны (BY, RU или KZ).", 
				start,  "должен быть указан буквенный код страны (BY, RU или KZ)");
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		if(value.length()<start+2)
		{
			return error;
		}
		String country=value.substring(start,start+2);
		if(!"BY".equals(country) && !"RU".equals(country) && !"KZ".equals(country))
		{
			return error;
		}		
		return null;
	}
	
	/**
	 * A three-character code that must be one of two exact values. Leading zeros matter because
	 * the comparison is on strings, not numbers.
	 */
	public static StructureError printCode(Instance doc, String fieldName, int start)
	{
		StructureError error = new StructureError(getBeginning(doc, fieldName, start) + "должен быть указан код печати (035 или 120).", 
				start,  "должен быть указан код печати (035 или 120)");
		String value=Util.get(doc, fieldName)==null ? "" : (String)(Util.get(doc, fieldName));
		if(value.length()<start+3)
		{
			return error;
		}
		String code=value.substring(start,start+3);
		if(!"035".equals(code) && !"120".equals(code))
		{
			return error;
		}		
		return null;
	}
	
}
