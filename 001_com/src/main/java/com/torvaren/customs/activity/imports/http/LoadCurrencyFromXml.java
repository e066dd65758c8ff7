/*
 * Imports an uploaded XML file of exchange rates or refinancing rates, choosing the branch by the
 * file's name. For currencys.xml it wraps the whole content in an "all" root, parses it to a DOM
 * and feeds each DailyExRates block separately through CurrencyHandler. Rates that match records
 * stored for that block's date update those records, and the others are stored as new. For
 * refrates.xml it parses with RefinancingRateHandler, deletes the stored refinancing rates and
 * stores the new ones with chained end dates. Messages go to the "data" session list; any other
 * file name leaves that list empty.
 */
package com.torvaren.customs.activity.imports.http;

import com.torvaren.customs.activity.DeleteRefinancingRate;
import com.torvaren.customs.activity.cargo.payments.Message;
import com.torvaren.customs.controls.CurrencyExchange;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.UKey;
import com.torvaren.customs.util.Util;
import com.torvaren.customs.xml.XMLParser;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.DescInstanceComparator;
import com.torvaren.ujs.engine.UJSException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.fileupload.FileItem;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;
import org.hibernate.Session;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoadCurrencyFromXml  implements Activity { 
	
	public void process(Context ctx, ActionMapping mapping,	HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		
		ctx.removeSessionObject("data");		
			
		Session session = (Session) request.getSession().getAttribute("hibernate_session");
		// Detaches objects cached by earlier requests before the import.
		session.clear();
			
		/** Получение контрола с файлом. **/
		FileItem item = (FileItem) param.get("fileName");
		
		if (item == null) {
			// Without an uploaded file nothing is imported and the activity fails with a
			// UJSException.
			throw new UJSException("Файл для импортирования не определен.");
		}
		
		/** Удаление списков. **/
		ctx.removeSessionObject("filesNotLoaded");
		
		/** Получение файла. **/
		String fileName = item.getName();
		
		/** Ошибки при загрузке. **/
		List<Message> list = new ArrayList<Message>();
		
		// The name must match exactly, ignoring case only.
		if ("currencys.xml".equalsIgnoreCase(fileName)) {
		
			StringBuilder builder = new StringBuilder();
			// The wrapper root lets the file hold several top-level elements, which alone would
			// not form a well-formed document.
			builder.append("<all>");
			
			// Content is decoded as UTF-8 and copied one character at a time; the reader is closed
			// even if reading fails.
			InputStreamReader reader = new InputStreamReader(item.getInputStream(), "UTF-8");
			
			int c;
			try {
				while ((c = reader.read()) != -1) {
					builder.append((char)c);
				}
			} finally {
				reader.close();
			}
			builder.append("</all>");	
			
			/** Разбор XML-документа. **/
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
			// Documents that contain a DOCTYPE declaration are rejected by the parser.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder documentBuilder = factory.newDocumentBuilder(); 
			Document xmlDocument = documentBuilder.parse(new ByteArrayInputStream(builder.toString().getBytes("UTF-8")));
						
			/** Получить список курсов валют.**/
			NodeList dailyExRates = xmlDocument.getElementsByTagName("DailyExRates");
			
			// Each DailyExRates block is handled on its own with its own date, so one file can
			// load several days.
			for (int i = 0; i < dailyExRates.getLength(); i++) {
				/** По тэгу DailyExRates можно получить дату их.**/
				Node node = dailyExRates.item(i);
				
				StringWriter writer = new StringWriter();
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				// The DOM node is serialised back to text because CurrencyHandler works on SAX
				// events, not on DOM nodes.
				transformer.transform(new DOMSource(node), new StreamResult(writer));
				
				String xml = writer.toString();
				
				/** Дата. **/
			    String stringDate = ((Element)node).getAttribute("Date");
			    
			    // Uses the same month-first pattern as the handler; unparsable text throws
			    // ParseException out of process.
			    Date date = new SimpleDateFormat("MM/dd/yyyy").parse(stringDate);
			    
			    Map<UKey, Instance> map = new HashMap<UKey, Instance>(); 
			    
			    Type type = ctx.getTypeFactory().getType("CurrencyExchangeClassifier");
			    
			    /** Убираем мусор в кодировке. **/
				Matcher junkMatcher = Pattern.compile("^([\\W]+)<").matcher(xml.trim());
				xml = junkMatcher.replaceFirst("<");
			    
				// A new handler for each block keeps its result map limited to that block.
				CurrencyHandler handler = new CurrencyHandler(ctx.getTypeFactory().getType("CurrencyExchangeClassifier"));
					
				// The handler takes currentDate from the block's Date attribute, so its keys use
				// the same day as the date parsed above.
				XMLParser.parse(handler, new ByteArrayInputStream(xml.toString().getBytes("UTF-8")));
				Map<UKey, Instance> currencies = handler.getResult();
				
				if (currencies == null) {
					list.add(new Message("Невозможно получить данные из XML", 1));
					ctx.putSessionObject("data", list);
					return ;
				}
				
				/** Классификатор существующих курсов валют на дату. **/
			    
			    Instance ex = type.newInstance();
				Util.set(ex, date, "onDate");
				Util.set(ex, date, "offDate");
				
				Collection<Instance> col = ((PredictableType) type).filterByExample("OnOffSpecial", ex).getInstances();
				
				for (Instance in : col) {
					Object code  = Util.get(in, "code");
					Object onDate = Util.get(in, "onDate");
					
					map.put(new UKey(code, onDate), in);
				}
			    
				Set<UKey> set = new HashSet<UKey>();
				set.addAll(currencies.keySet());
				// Same matching as in the online download: existing records for a code and date
				// receive the new name, rate and scale and take the parsed instance's place.
				for (UKey key : set) {
					if (map.containsKey(key)) {
						String code = (String)Util.get((map.get(key)), "code");
						Instance curr = CurrencyExchange.getCurrencyExchange(code, date, type);
						
						map(currencies.get(key), curr);
						
						currencies.remove(key);
						currencies.put(key, curr);
					}
				}
				
				for (Instance curr : currencies.values()) {
					// Both updated and new instances are stored; unlike the online path, their
					// dates are not overwritten here.
					curr.store();
				}
			}
			
			/** Проверка полученнх результатов. **/
			if (list.size() == 0) {
				// The success text is added only when no block produced a message.
				list.add(new Message("Курсы валют успешно загружены", 2));
				ctx.putSessionObject("data", list);
				return;
			} 
		
		/** Ставка рефинансирования. **/
		} else if ("refrates.xml".equalsIgnoreCase(fileName)) {
		    RefinancingRateHandler handler = new RefinancingRateHandler(ctx.getTypeFactory().getType("RefinancingRateClassifier"));
			
			InputStream input = item.getInputStream();
			try {
				// The stream goes straight to the SAX parser and is closed even if parsing fails.
				XMLParser.parse(handler, input);
			} finally {
				input.close();
			}
			
			Map<UKey, Instance> rates = handler.getResult();
			if (rates == null) {
				list.add(new Message("Невозможно получить данные из XML", 1));
				ctx.putSessionObject("data", list);
				return;
			}
			
			List<Instance> listRates = new ArrayList<Instance>();
			listRates.addAll(rates.values());
			// The loop below gives each rate an end date one day before the start of the rate
			// handled before it, so this ordering decides how the periods chain.
			Comparator<Instance> comparator = new DescInstanceComparator("onDate");
			
			Collections.sort(listRates, comparator);
			
			Collection<Instance> col = ctx.getTypeFactory().getType("CurrencyExchangeClassifier").getInstances();
			col.clear();
			// удаляем все ставки рефинансирования из БД перед загрузкой
			new DeleteRefinancingRate().process(ctx, mapping, request, response, param);
			// The first rate handled gets this fixed far-future end date.
			java.util.Date offDate = Util.getDate("01.01.2100");
			for (Instance rate : listRates) {
				Util.set(rate, offDate, "offDate");
				java.util.Date onDate = (java.util.Date)Util.get(rate, "onDate"); 
				Calendar calendar = GregorianCalendar.getInstance();
				calendar.setTime(onDate);
				// Subtracts 86,400,000 ms, so the next rate in the list ends one day before this
				// rate's onDate.
				calendar.setTimeInMillis(calendar.getTimeInMillis() - 1000*60*60*24);
				offDate = calendar.getTime(); 
				rate.store();
			}

			
			
			/** Проверка полученнх результатов. **/
			if (list.size() == 0) {
				list.add(new Message("Ставка рефинансирования успешно загружена", 2));
				ctx.putSessionObject("data", list);
				return;
			} 
		}
		
		// Reached when the currency branch produced messages or the file name matched neither
		// branch.
		ctx.putSessionObject("data", list);
		
		session.flush();
		session.clear();
	}
	
	/**
	 * Copies only name, rate and scale; the target keeps its code and dates.
	 */
	private void map(Instance from, Instance to) {
		Util.set(to, Util.get(from, "name"), "name");
		Util.set(to, Util.get(from, "currency"), "currency" );
		Util.set(to, Util.get(from, "scale"), "scale");
	}
}
