package com.torvaren.customs.condition.activity;

import com.torvaren.ujs.engine.tag.Form;

import java.util.Date;

import org.configurator.TypeFactory;
import org.hibernate.Session;

/**
 * Fills a ware that a CSV import has just added to a DT, TD or VDT declaration, as
 * {@link AddWareCondition} does.
 */
public class TSAddWareCondition {

	public static void set(Session session, TypeFactory fac, Form form, Date date) {
		AddWareCondition.set(fac, form, date);
	}
}
