package com.torvaren.customs.condition.activity;

import com.torvaren.ujs.engine.tag.Form;

import java.util.Date;

import org.configurator.TypeFactory;
import org.hibernate.Session;

/**
 * Fills a ware that a CSV import has just added to a consignment of preliminary information and
 * to the information's own wares, as {@link AddWareCondition} does: it is numbered among the
 * wares of the whole declaration.
 */
public class EpiAddWareCondition {

	public static void set(Session session, TypeFactory fac, Form form, Date date) {
		AddWareCondition.set(fac, form, date);
	}
}
