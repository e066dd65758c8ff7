package com.torvaren.customs.no.tariff.activity;

import com.torvaren.customs.no.tariff.DeclarationType;
import com.torvaren.customs.no.tariff.NoTariffList;
import com.torvaren.customs.no.tariff.NoTariffObject;
import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.hibernate.Session;

/**
 * Fills the NoTariffObject held in the session as "data" with the zero rate lists (NOTARIFF rows
 * of the lists in NOTARIFFLIST) that apply to its nomenclature code on its date: a row applies
 * when its code is the ware's code, a leading 2, 4 or 6 digits of it, or starts with it.
 */
public class Refresh implements Activity {

	private static final Logger log = Logger.getLogger(Refresh.class);

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		NoTariffObject data = (NoTariffObject) ctx.getSessionObject("data");
		DeclarationType type = new DeclarationType(data.getCurrentTypeCode());
		data.setType(type);
		String code = data.getNomenclature();
		if (code == null || code.length() < 2 || data.getDate() == null) {
			return;
		}

		// The number of leading parts of the code (2, 4 and 6 digits) to match, as in
		// ValidateBansAndLimits.
		int prefixCount = code.length() > 6 ? 3 : code.length() > 4 ? 2 : code.length() > 2 ? 1 : 0;
		StringBuilder req = new StringBuilder("select ntl.code, ntf.longname from NOTARIFF as ntf")
				.append(" inner join NOTARIFFLIST as ntl on ntf.notarifflistcode = ntl.code")
				.append(" where ntf.ondate <= ? and (ntf.offdate >= ? or ntf.offdate is null)")
				.append(" and (ntl.offdate >= ? or ntl.offdate is null)")
				.append(" and (ntf.nomenclaturecode in (?");
		for (int j = 0; j < prefixCount; j++) {
			req.append(", ?");
		}
		req.append(") or ntf.nomenclaturecode like ?) order by ntl.code");
		log.info(req.toString());

		Map<String, NoTariffList> lists = new LinkedHashMap<String, NoTariffList>();
		Session session = (Session) request.getSession().getAttribute("hibernate_session");
		Connection con = session.connection();
		PreparedStatement p = null;
		try {
			p = con.prepareStatement(req.toString());
			java.sql.Date date = new java.sql.Date(data.getDate().getTime());
			p.setDate(1, date);
			p.setDate(2, date);
			p.setDate(3, date);
			p.setString(4, code);
			int[] lengths = {2, 4, 6};
			for (int j = 0; j < prefixCount; j++) {
				p.setString(5 + j, code.substring(0, lengths[j]));
			}
			p.setString(5 + prefixCount, code + "%");
			ResultSet set = p.executeQuery();
			while (set.next()) {
				String listCode = set.getString(1);
				// One entry per list; the first ware name of the list is kept.
				if (!lists.containsKey(listCode)) {
					lists.put(listCode, new NoTariffList(listCode, set.getString(2)));
				}
			}
			set.close();
			p.close();
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			throw new UJSException("Невозможно выполнить SQL операцию.", e);
		} finally {
			if (p != null) {
				try {
					p.close();
				} catch (SQLException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
		type.getNoTariffList().addAll(lists.values());
	}
}
