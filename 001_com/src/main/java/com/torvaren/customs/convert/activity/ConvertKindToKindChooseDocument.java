/*
 * Rebuilds the first selected declaration's document list from the documents of its wares, keeping
 * one entry per distinct document, and offers that list as a form in the session. The declaration
 * kind picks which ware attribute holds the documents, and docKey builds each document's key from
 * its kind, number and date. While the wares are walked in order, docMap collects the ware indexes
 * that carry each key, folded into ranges such as "1-3,5". Once the form is stored,
 * calculateWaresIds writes each range into the matching document's processingInfoTemp.
 */
package com.torvaren.customs.convert.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.CollectionForm;
import com.torvaren.ujs.engine.tag.Format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Collects the unique documents of the declaration's wares into the
 * declaration's document list and offers them as a form in the session
 */
public class ConvertKindToKindChooseDocument implements Activity {

	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		String typeName = param.getParameterValue("typeName");
		String prefix = param.getParameterValue("prefix");
		CollectionForm form = (CollectionForm) ctx.getParent()
				.getSessionObject("_types_to_convert_");
		form.init();
		// Only the first instance of the selection form is processed.
		Instance dec = form.next();
		Collection<Instance> docsChoice = null;
		// Stays empty when the declaration is none of the four kinds, and then neither document
		// branch below runs.
		String docType = "";
		
		if (Util.instanceOf(dec, "DTDeclaration")){
			docType ="DTPresentedDocument";			
		}else if(Util.instanceOf(dec, "VDTDeclaration")){
			docType ="VDTPresentedDoc";
		}else if(Util.instanceOf(dec, "EpiDeclaration")){
			docType ="additionalDocuments";
		}else if(Util.instanceOf(dec, "STDeclaration")){
			docType ="DTPresentedDocument";
		}	
		
		docsChoice = (Collection) Util.get(dec, "documents");
		// The declaration's own list is cleared and refilled in place, so it ends up holding the
		// first copy of each distinct document.
		docsChoice.clear();

		// uniqueDocs records the keys already seen, and docMap maps each key to the ware-index
		// ranges that carry it.
		List<String> uniqueDocs = new ArrayList<String>();
		Map<String, String> docMap = new HashMap<String, String>();

		Collection<Instance> wares = (Collection) Util.get(dec, "wares");
		for (Iterator<Instance> it = wares.iterator(); it.hasNext();) {
			Instance ware = it.next();			
			getType(ware, docType);
			Collection<Instance> documents = (Collection) Util.get(ware, docType);		
			
			if (docType.equals("DTPresentedDocument")||docType.equals("additionalDocuments")){
				for (Instance doc : documents) {
					// TODO нужно ли проверять на наличие кода вложенных
					// справочников ? вдруг там еще и null (requiered =false?)
					// будет такое
					String indoc = docKey(doc, false);

					// On the first sighting of a key, the document is kept and its range starts
					// with this ware index.
					if (!uniqueDocs.contains(indoc)) {
						uniqueDocs.add(indoc);
						docsChoice.add(doc);
						String value = String.valueOf((Object) Util.get(ware,
								"wareIndex"));
						docMap.put(indoc, value);
					} else {
						String value = "";
						// The last number in the range string is the previous ware index for this
						// key, and a range is extended only when the new index follows it by one.
						Integer lastIndex = extractLastNumberRegex(docMap
								.get(indoc));
						Integer actualIndex = Integer.valueOf(String
								.valueOf((Object) Util.get(ware, "wareIndex")));

						// For wares 1, 2, 3, 5 and 6 with the same document, "1" becomes "1-2"
						// because the whole string is the last number. It then becomes "1-3"
						// because the tail after "1-" is replaced, "1-3,5" because of the gap, and
						// "1-3,5-6" because the text before 5 ends with a comma.
						if (lastIndex + 1 == actualIndex) {
							if (docMap.get(indoc).length() == String.valueOf(
									lastIndex).length()) {
								value = docMap.get(indoc) + "-" + actualIndex;
							} else if (docMap.get(indoc)
									.substring(
											0,
											docMap.get(indoc).length()
													- String.valueOf(lastIndex)
															.length()).endsWith(
											",")) {
								value = docMap.get(indoc) + "-" + actualIndex;
							} else {
								value = docMap.get(indoc).substring(
										0,
										docMap.get(indoc).length()
												- String.valueOf(lastIndex)
														.length())
										+ actualIndex;
							}
						} else {
							// An index that does not follow on, including the same document twice
							// on one ware, is appended after a comma, so "2" becomes "2,2".
							value = docMap.get(indoc) + "," + actualIndex;
						}
						docMap.put(indoc, value);
					}
				}
			}else{
				if (docType.equals("VDTPresentedDoc")){
					for (Instance doc : documents) {					
						// Ranges are built the same way as above, but the key comes from the VDT
						// document attribute names.
						String indoc = docKey(doc, true);
	
						if (!uniqueDocs.contains(indoc)) {
							uniqueDocs.add(indoc);
							docsChoice.add(doc);
							String value = String.valueOf((Object) Util.get(ware,
									"wareIndex"));
							docMap.put(indoc, value);
						} else {
							String value = "";
							Integer lastIndex = extractLastNumberRegex(docMap
									.get(indoc));
							Integer actualIndex = Integer.valueOf(String
									.valueOf((Object) Util.get(ware, "wareIndex")));
	
							if (lastIndex + 1 == actualIndex) {
								if (docMap.get(indoc).length() == String.valueOf(
										lastIndex).length()) {
									value = docMap.get(indoc) + "-" + actualIndex;
								} else if (docMap.get(indoc)
										.substring(
												0,
												docMap.get(indoc).length()
														- String.valueOf(lastIndex)
																.length()).endsWith(
												",")) {
									value = docMap.get(indoc) + "-" + actualIndex;
								} else {
									value = docMap.get(indoc).substring(
											0,
											docMap.get(indoc).length()
													- String.valueOf(lastIndex)
															.length())
											+ actualIndex;
								}
							} else {
								value = docMap.get(indoc) + "," + actualIndex;
							}
							docMap.put(indoc, value);
						}
					}				
				}
			}
		}

		// The form's element type is the value type of the "documents" attribute on the selection
		// form's type.
		CollectionForm cf = new CollectionForm(docsChoice, form.getAttribute(
				"documents").getValueType());
		ctx.putSessionObject("_form", cf);
		ctx.putObject("prefix", prefix);
		ctx.putObject("typeName", typeName);
		// Runs only after docMap is complete, so each kept document receives the full range for
		// its key.
		calculateWaresIds(docMap, dec);
	}

	/**
	 * A document's key: its kind, number and date, each followed by "|" (an empty part too), under
	 * the VDT document's names for a VDT (VDTPresentedDoc) and the DT document's names otherwise.
	 */
	private String docKey(Instance doc, boolean vdt) {
		String indoc = "";
		for (String name : vdt ? new String[] {"docKindCode.code", "docId", "docCreationDate"}
				: new String[] {"PrDocumentModeCode.code", "prDocumentNumber", "prDocumentDate"}) {
			if (!Util.isEmptyOrNull(doc, name)) {
				indoc += Format.c(Util.get(doc, name));
			}
			indoc += "|";
		}
		return indoc;
	}

	private Type getType(Instance ware, String name) {
		Type wareType = ware.getType();
		Attribute attr = wareType.getAttribute(name);
		return attr.getValueType();
	}

	private void calculateWaresIds(Map docMap, Instance dec) {
		Collection<Instance> documents = (Collection) Util.get(dec, "documents");
		// The key attributes must be the same ones process used; a VDT declaration uses the VDT
		// names.
		boolean vdt = Util.instanceOf(dec, "VDTDeclaration");
		for (Instance doc : documents) {
			String indoc = docKey(doc, vdt);

			Util.set(doc, docMap.get(indoc), "processingInfoTemp");
		}
	}

	/**
	 * Returns the trailing digits of a range string, which are the most recent ware index, or null
	 * when the string does not end in digits.
	 */
	private Integer extractLastNumberRegex(String str) {
		// Шаблон - строка, состоящая из цифр до конца строки(пробелы разрешены
		// в конце)
		Pattern pattern = Pattern.compile("(\\d+)\\s*$");
		// Создание объекта сопоставителя с образцом
		Matcher matcher = pattern.matcher(str);
		// Если строка подходит под образец
		if (matcher.find()) {
			return Integer.parseInt(matcher.group(1));
		} else {
			return null;
		}
	}
}
