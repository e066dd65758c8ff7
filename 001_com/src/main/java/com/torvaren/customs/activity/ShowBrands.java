/*
 * Loads trademark rows for a list id that are valid on a date derived from the parent form's
 * declaration, wraps each as a Brand and puts the collection and the list id in the session. The
 * date depends on the first ware's type and falls back to the request's global date. The query
 * runs over the JDBC connection of a Hibernate session kept in the HTTP session. When a mark name
 * is given, only marks containing it, ignoring case, are kept.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.activity.brand.Brand;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.Form;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.hibernate.Session;

public class ShowBrands implements Activity {

    public void process(Context ctx, ActionMapping mapping,
            HttpServletRequest request, HttpServletResponse response,
            Parameters param) throws Exception {

        Collection<Brand> brands = new ArrayList<Brand>();

        // Used when no listId parameter is sent; the chosen id is also returned in the session.
        String listId = (param.getParameterValue("listId") == null) ? "4700206"
                : param.getParameterValue("listId");

        // A null markName means no name filter is applied.
        String markName = (param.getParameterValue("markName") == null) ? null
                : param.getParameterValue("markName");

        // Получить дату
        Context parent = ctx.getParent();
        Form form = (Form) parent.getSessionObject("_form");
        Instance declaration = form.getInstance();

        Collection<Instance> wares = Util
                .getCollection(declaration, "wares");
        // Only the first ware decides the date source; an empty wares collection makes next()
        // throw NoSuchElementException.
        Instance ware = wares.iterator().next();
        Date wareDate = null;
        // STWare uses liabilityDate, DTWare prefers applyRateDate over declarationDate, and any
        // other ware uses declarationDate; any of these may still leave the date null.
        if (Util.instanceOf(ware, "STWare")) {
            wareDate = (Date) Util.get(ware, "liabilityDate");
        } else if (Util.instanceOf(ware, "DTWare")) {
            if (Util.get(declaration, "applyRateDate") != null) {
                wareDate = (Date) Util.get(declaration, "applyRateDate");
            } else if (Util.get(declaration, "declarationDate") != null) {
                wareDate = (Date) Util.get(declaration, "declarationDate");
            }
        } else {
            if (Util.get(declaration, "declarationDate") != null) {
                wareDate = (Date) Util.get(declaration, "declarationDate");
            }
        }

        if (wareDate == null) {
            wareDate = Util.getGlobalDate(request);
        }

        // Reuses the Hibernate session stored under "hibernate_session" rather than opening a new
        // connection.
        Session session = (Session) request.getSession().getAttribute(
                "hibernate_session");
        Connection con = null;
        PreparedStatement p = null;
        ResultSet r = null;
        // The bounds are strict, so a row whose d_on or d_off equals the ware date is excluded,
        // for both the class and the trademark table.
        String sql = "select tt.name "
                + "as mark, cc.name_class as class, mm.name as category "
                + "from NSITRADEMARK tt " + "inner join nsi_add_tnved_class "
                + "cc on cc.class = tt.class and cc.id_obj = tt.list_id "
                + "inner join nsi_add_tnved_marks mm "
                + "on mm.list_id = tt.list_id "
                + "where tt.list_id = ? and cc.d_on < ? and cc.d_off > ? "
                + "and tt.d_on < ? and tt.d_off > ?";
        try {

            con = session.connection();
            p = con.prepareStatement(sql);
            p.setString(1, listId);
            // Placeholders 2 to 5 all receive the same date, giving both joined tables the same
            // validity check.
            for (int i = 2; i <= 5; i++) {
                p.setDate(i, new java.sql.Date(wareDate.getTime()));
            }
            r = p.executeQuery();
            if (markName != null) {
                while (r.next()) {
                    Brand brand = new Brand();
                    // Case-insensitive substring match: markName "aq" keeps a mark "AQUA" but
                    // drops "BQ".
                    if (r.getString("mark").toUpperCase()
                            .contains(markName.toUpperCase())) {

                        brand.setMark(r.getString("mark"));
                        brand.setClaz(r.getString("class"));
                        brand.setCategory(r.getString("category"));
                        brands.add(brand);
                    }
                }
            } else {
                while (r.next()) {
                    Brand brand = new Brand();
                    brand.setMark(r.getString("mark"));
                    brand.setClaz(r.getString("class"));
                    brand.setCategory(r.getString("category"));
                    brands.add(brand);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // SQL failures are printed and rethrown as UJSException, so no brands are put in the
            // session.
            throw new UJSException("Невозможно выполнить SQL операцию.", e);
        } finally {
            // Close failures are only printed, so they cannot hide an exception thrown inside the
            // try block.
            try {
                if (r != null) {
                    r.close();
                }
                if (p != null) {
                    p.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            try {
                // The connection is committed here but not closed; it stays with the Hibernate
                // session.
                if (con != null && !con.isClosed()) {
                    con.commit();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // Both values are stored only after the query succeeds; an empty result still stores an
        // empty collection.
        ctx.putSessionObject("brands", brands);
        ctx.putSessionObject("listId", listId);

    }

}
