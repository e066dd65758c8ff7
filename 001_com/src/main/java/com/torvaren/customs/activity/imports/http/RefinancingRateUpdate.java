/*
 * Replaces the stored refinancing rates with the set fetched by ConnectionClient, gives each rate
 * an end date, and reports the outcome in the session message list under "data". The rates are
 * sorted newest first, so each offDate is the day before the onDate of the next newer rate. The
 * Hibernate session is flushed at the end.
 */
package com.torvaren.customs.activity.imports.http;

import com.torvaren.customs.activity.DeleteRefinancingRate;
import com.torvaren.customs.activity.cargo.payments.Message;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.UKey;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.DescInstanceComparator;
import com.torvaren.ujs.engine.UJSException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.TypeFactory;
import org.hibernate.Session;

/**
 * Обновление данных о ставке рефинансирования
 */
public class RefinancingRateUpdate implements Activity {

	private static final Logger log = Logger.getLogger(ConnectionClient.class);

	@Override
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {

		// Messages from an earlier step are kept and appended to. The attribute is put back on
		// every exit that does not throw.
		List<Message> list = (List<Message>) ctx.getSessionObject("data");
		if (list == null) {
			list = new ArrayList<Message>();
		}
		ctx.removeSessionObject("data");
		boolean failed = false;
		try {

			TypeFactory fac = ctx.getTypeFactory();

			Map<UKey, Instance> rates = ConnectionClient
					.getAllRefinancingRate(ctx.getTypeFactory());
			// Null means the fetch failed, so nothing is deleted and the Hibernate session is not
			// flushed.
			if (rates == null) {
				list.add(new Message(
						"Невозможно соединиться с сервером www.nbrb.by. Проверьте ваши соединения с интернетом. Ставки рефинансирования не были загружены.",
						1));
				ctx.putSessionObject("data", list);
				return;
			}
			List<Instance> listRates = new ArrayList<Instance>();
			listRates.addAll(rates.values());

			Comparator<Instance> comparator = new DescInstanceComparator(
					"onDate");

			Collections.sort(listRates, comparator);

			Collection<Instance> col = fac.getType("CurrencyExchangeClassifier")
					.getInstances();
			col.clear();
			new DeleteRefinancingRate().process(ctx, mapping, request,
					response, param);

			// The newest rate gets 01.01.2100. For example, with rates starting on the 10th and,
			// earlier, the 1st, the 10th rate gets that date and the older rate gets the 9th.
			Date offDate = Util.getDate("01.01.2100");
			for (Instance rate : listRates) {
				Util.set(rate, offDate, "offDate");

				// Вычисляем дату окончания действия
				Date onDate = (Date) Util.get(rate, "onDate");
				Calendar calendar = GregorianCalendar.getInstance();
				calendar.setTime(onDate);
				// One day is 86,400,000 ms, so the time of day of onDate is kept.
				calendar.setTimeInMillis(calendar.getTimeInMillis()
						- (24 * 60 * 60 * 1000));

				offDate = calendar.getTime();

				rate.store();
			}
		} catch (UJSException e) {
			log.error(e.getMessage(), e);
			list.add(new Message(e.getMessage(), 1));
			failed = true;
		}
		if (!failed) {
			list.add(new Message("Ставка рефинансирования успешно загружена", 2));
		}

		ctx.putSessionObject("data", list);
		// The HTTP session must hold a Session under hibernate_session, or the flush throws
		// NullPointerException.
		Session session = (Session) request.getSession().getAttribute(
				"hibernate_session");
		session.flush();
		session.clear();
	}
}
