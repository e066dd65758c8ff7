/*
 * Tells whether a ware needs no further specific-payment check (true) or has at least one matching
 * subnomenclature row for its nomenclature code on the declaration date. Only wares of the six
 * listed types are queried; every other ware returns true at once. The query runs over the
 * Hibernate session's JDBC connection.
 */
package com.torvaren.customs.control.common;

import com.torvaren.customs.util.Util;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.configurator.Instance;
import org.hibernate.Session;

public class CheckSpecificPayments {
	public static boolean check(Session session, Instance ware) {
		// Wares of any other type never reach the database and are treated as passing.
		if (!Util.instanceOf(ware, "DTEDEx10Ware") && !Util.instanceOf(ware, "DTEDEx23Ware") && !Util.instanceOf(ware, "DTEx10Ware") && !Util.instanceOf(ware, "DTEx23Ware")
				&& !Util.instanceOf(ware, "KDTEx10Ware") && !Util.instanceOf(ware, "KDTEx23Ware")) {
			return true;
		}
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = session.connection();
			// A row matches when the declaration date falls within ondate and offdate inclusive
			// and the payment type and subtype filters hold.
			ps = con.prepareStatement("select sub.id from subnomenclature sub inner join paymentstype pt on sub.paymenttypecode = pt.code "
					+ "where sub.nomenclaturecode = ? and sub.ondate <= ? and sub.offdate >= ? and pt.paymenttype = 2 and pt.direction = 0 and sub.specifictype <> 2");
			ps.setString(1, (String) Util.get(ware, "nomenclature.code"));
			// The declaration date is read from the ware's declaration and converted to
			// java.sql.Date; both bounds of the date range are bound to it.
			Date declDate = new Date(((java.util.Date) Util.get(ware, "declaration.declarationDate")).getTime());
			ps.setDate(2, declDate);
			ps.setDate(3, declDate);
			rs = ps.executeQuery();
			// true if any row matches, false if none.
			return rs.next();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// The statement and result set are closed here, but the connection is only committed
			// when still open and is not closed.
			try {
				if (con != null && !con.isClosed()) {
					con.commit();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// Reached only after an SQLException has been caught, so a failed query counts as true.
		return true;
	}
}
