/*
 * Writes one row into the USERLOG table for an event on a customs document, binding its values
 * through the JDBC connection of a fresh Hibernate session. saveLog reads each column from the
 * document through the private get helper, so a path the document's type lacks gives null and any
 * kind of document can be logged. The session, transaction and statements are opened and closed
 * within each call. On an Exception the transaction is rolled back and a UJSException is thrown;
 * on an Error it is logged and rolled back without rethrowing.
 */
package com.torvaren.customs.user.log;

import static com.torvaren.customs.util.Util.getCollection;
import static com.torvaren.customs.util.Util.instanceOf;
import static com.torvaren.ujs.engine.tag.Format.c;

import com.torvaren.configurator.context.SingleSessionContext;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.UJSException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class LogSaver {
	private Logger log = Logger.getLogger(getClass());

	/**
	 * Binds the 17 parameters in the order of the column list, with the ware count, guarantee
	 * payment codes and declaration type worked out by the helpers below.
	 */
	public void saveLog(Instance declaration, String user, String eventType) throws UJSException {
		SingleSessionContext ctx = new SingleSessionContext();
		Session session = ctx.createSession(null, null);
		Transaction tran = null;
		Statement st = null;
		PreparedStatement ps = null;
		try {
			tran = session.beginTransaction();
			// The connection belongs to the session, so the insert runs inside tran and is made
			// durable by the commit that follows it.
			Connection con = session.connection();
			st = con.createStatement();
			log
			.info("INSERT INTO USERLOG(outNumber, wareCount, gtdType, type_Dcl, eventType, userName, id, sendname, sendunp, recipname, recipunp, declname, declunp, surname, regNumA, regNumC, paymentWayCode) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			ps = con
			.prepareStatement("INSERT INTO USERLOG(outNumber, wareCount, gtdType, type_Dcl, eventType, userName, id, sendname, sendunp, recipname, recipunp, declname, declunp, surname, regNumA, regNumC, paymentWayCode) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			ps.setString(1, c(get(declaration, "outNumber")));
			ps.setInt(2, getWareCount(declaration));
			ps.setString(3, declaration.getName());
			ps.setString(4, getTypeDeclaration(declaration.getType()));
			ps.setString(5, eventType);
			ps.setString(6, user);
			// Only the magnitude of the id is stored, so an id of -42 is written as 42.
			ps.setLong(7, Math.abs(declaration.id()));

			ps.setString(8, c(get(declaration, "sender.name")));
			ps.setString(9, c(get(declaration, "sender.code")));
			ps.setString(10, c(get(declaration, "recipient.name")));
			ps.setString(11, c(get(declaration, "recipient.code")));
			ps.setString(12, c(get(declaration, "declarant.name")));
			ps.setString(13, c(get(declaration, "declarant.code")));

			ps.setString(14, c(get(declaration, "filler.surname")));
			ps.setString(15, c(get(declaration, "regNumA")));
			ps.setString(16, c(get(declaration, "regNumC")));
			// The codes arrive joined by commas and cut to at most 14 characters by
			// getGuaranteePaymentWayCodes.
			ps.setString(17, c(getGuaranteePaymentWayCodes(declaration)));
			ps.executeUpdate();
			if (tran.isActive())
				tran.commit();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// tran is still null if beginTransaction itself failed, hence the check before rolling
			// back.
			if (tran != null && tran.isActive())
				tran.rollback();
			throw new UJSException(
					"Невозможно добавить информацию в журнал учета работы специалистов",
					e);
		} catch (Error e) {
			// An Error is swallowed after logging and rollback, so the caller returns normally
			// without the row.
			log.error(e.getMessage(), e);
			if (tran != null && tran.isActive())
				tran.rollback();
		} finally {
			// Each close has its own try, so a failure closing one statement still lets the
			// session close and the context be destroyed.
			try {
				if (ps != null)
					ps.close();
			} catch (Exception e) {
			}
			try {
				if (st != null)
					st.close();
			} catch (Exception e) {
			}
			session.close();
			ctx.destroy();
		}
	}

	/**
	 * The value at the path, or null when the kind of the document has no such attribute (a
	 * certificate has no wares, a passenger declaration no sender): every kind is journaled.
	 */
	private static <T> T get(Instance in, String path) {
		return Util.isAvailable(in.getType(), path) ? Util.<T>get(in, path) : null;
	}

	/**
	 * Returns the first value of the type's "type" annotation, or null when it has no such
	 * annotation or it is empty.
	 */
	private static String getTypeDeclaration(Type type) {
		String[] annotations = type.getAnnotation("type");
		if (annotations != null && annotations.length != 0)
			return annotations[0];
		else
			return null;
	}

	/**
	 * Gives 0 both when the wares collection is null and when the document's kind has no wares
	 * attribute.
	 */
	private int getWareCount(Instance ins) {
		int i = 0;
		Collection<Instance> col = (Collection) get(ins, "wares");
		if (col != null)
			i = col.size();
		return i;
	}

	/**
	 * The guarantee collection name depends on the declaration kind. An unlisted kind gives an
	 * empty string, while a listed kind whose collection is null gives null.
	 */
	private String getGuaranteePaymentWayCodes(Instance decl){
		String collectionName;
		if (instanceOf(decl, "DTDeclaration") || instanceOf(decl, "KDTDeclaration"))
			collectionName = "DTGuarantee";
		else if (instanceOf(decl, "VDTDeclaration"))
			collectionName = "guaranties";
		else if (instanceOf(decl, "TDDeclaration"))
			collectionName = "TDGuarantee";
		else if (instanceOf(decl, "EpiAutoDeclaration"))
			collectionName = "guarantees";
		else
			return "";
		Collection<Instance> guarantees = getCollection(decl, collectionName);
		if (guarantees == null)
			return null;
		StringBuilder builder = new StringBuilder();
		for (Instance guarantee : guarantees) {
			// Guarantees without a payment way code are skipped; each code found is followed by a
			// comma.
			if (get(guarantee, "PaymentWay.code") != null){
				String code = (String)get(guarantee, "PaymentWay.code");
				builder.append(code).append(",");
			}
		}
		// Five codes "10" to "50" build "10,20,30,40,50," (15 characters), which is cut to
		// "10,20,30,40,50".
		return builder.length() > 14 ? builder.toString().substring(0, 14) : builder.toString();
	}
}
