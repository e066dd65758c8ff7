/*
 * Web activity that downloads exchange rates for one date or a range of dates and stores them as
 * classifier instances, reporting through a "data" list of messages in the session. process
 * validates the date parameters, then walks day by day from date to dateTo, or over the single
 * date, calling loadCurrency twice per day with period "0" and then "1". loadCurrency fetches
 * rates through ConnectionClient and matches them by code and date against records already stored
 * for that day. It copies name, rate and scale onto the records that match and stores every entry.
 * Errors from any day are collected without stopping the loop.
 */
package com.torvaren.customs.activity.imports.http;

import com.torvaren.customs.activity.cargo.payments.Message;
import com.torvaren.customs.controls.CurrencyExchange;
import com.torvaren.customs.util.DateUtil;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.UKey;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.Format;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;
import org.hibernate.Session;

public class CurrencyUpdate implements Activity{
	
	private static final Logger LOG = Logger.getLogger(ConnectionClient.class);

	public void process(Context ctx, ActionMapping mapping,	HttpServletRequest request, HttpServletResponse response, Parameters param)throws Exception {
		
		/** Удаление списков. **/
		ctx.removeSessionObject("data");		
			
			/** Получение сессии Hibernate. **/
		Session session = (Session) request.getSession().getAttribute("hibernate_session");
		// Detaches objects cached in the Hibernate session by earlier requests before new data is
		// loaded.
		session.clear();
			
		/** Получение контрола с датами. **/
		String date    = param.getParameterValue("date");
		// A null dateTo means a single-day load.
		String dateTo = param.getParameterValue("dateTo");
		
		// Holds both validation and loading messages; in this file level 1 marks errors and level
		// 2 the success text.
		List<Message> list = new ArrayList<Message>();
		
		/** Валидация дат. **/
		validate(date, dateTo, list);
		
		/** Проверка валидации полей. **/
		if (list.size() == 0) {
		
			Calendar cal = GregorianCalendar.getInstance();
			// The loop counter starts at the start date, converted from its string form by
			// Format.b.
			cal.setTime((Date) Format.b(Date.class, date));
			
			// With no dateTo the end equals the start, so the loop below runs exactly once.
			Date dateEnd = Util.getDate(dateTo == null ? date : dateTo);
				
			// The bound is inclusive: a three-day range runs three iterations, making six
			// loadCurrency calls.
			while (!cal.getTime().after(dateEnd)) {	
				
				// A failing call only adds a message, so later days and the second period are
				// still attempted.
				loadCurrency(ctx.getTypeFactory(), cal.getTime(), list, "0");
				
				loadCurrency(ctx.getTypeFactory(), cal.getTime(), list, "1");
					
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
			
			/** Проверка полученнх результатов. **/
			if (list.size() == 0) {
				// A single date yields the "на date" wording and a range yields "c date по
				// dateTo".
				list.add(new Message(String.format("Курсы валют %s успешно загружены", dateTo == null ? "на " + date : "c " + date + " по " + dateTo), 2));
				ctx.putSessionObject("data", list);
				return;
			} else {
				/** Сообщения в сессию. **/
				ctx.putSessionObject("data", list);
			}
			
			session.flush();
			session.clear();
	}
	
	private void validate(String date, String dateTo, List<Message> list) {		
		// Three cases: both dates null is an error; both present checks the span; dateTo without
		// date is an error. A date with no dateTo passes unchecked.
		if (dateTo == null) {
			if (date == null) {
				list.add(new Message("Некорректно задана дата загрузки.", 1));
			}
				
		} else if (date != null && dateTo != null) {
			
			// DateUtil.isMoreThen decides whether the span is too long; the message states the
			// limit as three months.
			if (DateUtil.isMoreThen(date, dateTo, 2, 3)) {
				list.add(new Message(String.format("Период загрузки должен быть меньше 3 месяцев (%s-%s)", date, dateTo), 1));
			}
		} else {
			list.add(new Message("Некорректно задан период загрузки.", 1));
		}
	}
	
	private void loadCurrency(TypeFactory fac, Date date, List<Message> list, String period) {
		try {
			Type type = fac.getType("CurrencyExchangeClassifier");
				
			Map<UKey, Instance> map = new HashMap<UKey, Instance>();
				
			/** Курсы валют с сервера на дату. **/
		    Map<UKey, Instance> currencies = ConnectionClient.getCurrencies(fac, date, period);
		    
		    /** Если нет обновлений - ошибка.**/
		    if (currencies == null) {
		    	// A null result is treated as a connection failure, and nothing is stored for this
		    	// date and period.
		    	list.add(new Message("Невозможно соединиться с сервером www.nbrb.by. Проверьте ваши соединения с интернетом. Курсы валют не были загружены.", 1));
		    	return ;
		    }
		    
		    /** Коллекция курсов валют в БД. **/
	    	Instance ex = type.newInstance();
			Util.set(ex, date, "onDate");
			Util.set(ex, date, "offDate");
			
			// Fetches the records already stored for this date, using ex as the filter template
			// with the "OnOffSpecial" filter.
			Collection<Instance> col = ((PredictableType) type).filterByExample("OnOffSpecial", ex).getInstances();
			
			for (Instance in : col) {
				Object code  = Util.get(in, "code");
				Object onDate = Util.get(in, "onDate");
				
				// Keys are built from code and onDate so they can be compared with the keys of the
				// downloaded map.
				map.put(new UKey(code, onDate), in);
			}
			
		    // Iterating over a copy of the keys lets the loop remove from and put into currencies
		    // without touching the key set it walks.
		    Set<UKey> set = new HashSet<UKey>();
			set.addAll(currencies.keySet());
			for (UKey key : set) {
				if (map.containsKey(key)) {
					String code = (String)Util.get((map.get(key)), "code");
					// The stored record is reloaded and given the new values, then swapped in, so
					// the stored object is kept for that key in place of the freshly parsed one.
					Instance curr = CurrencyExchange.getCurrencyExchange(code, date, type);
					
					map(currencies.get(key), curr);
					
					currencies.remove(key);
					currencies.put(key, curr);
				}
			}
			
			for (Instance curr : currencies.values()) {
				// Only for period "1" are both bounds set to the loop date before storing.
				if (period.equals("1")) {
					Util.set(curr, date, "onDate");
					Util.set(curr, date, "offDate");
				}
				
				curr.store();
			}
			
		} catch (UJSException e) {
			// UJSException becomes an error message; any other exception propagates out of
			// process.
			LOG.error(e.getMessage(), e);
			list.add(new Message(e.getMessage(), 1));
		}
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
