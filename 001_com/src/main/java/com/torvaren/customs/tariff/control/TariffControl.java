package com.torvaren.customs.tariff.control;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.UJSException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;
import org.hibernate.Session;

/**
 * The tariff of a nomenclature code on a date for one direction (import or export): the
 * measurement units its payments are computed in.
 */
public class TariffControl {

	private static final Logger LOG = Logger.getLogger(TariffControl.class);

	private final Session session;

	private final TypeFactory factory;

	private final String nomenclatureCode;

	private final Date date;

	private final boolean isImport;

	private final UnitsObject unitObject = new UnitsObject();

	public TariffControl(Session session, TypeFactory factory, String nomenclatureCode, Date date, boolean isImport) {
		this.session = session;
		this.factory = factory;
		this.nomenclatureCode = nomenclatureCode;
		this.date = date;
		this.isImport = isImport;
	}

	/**
	 * Reads the unit codes of the payments of the code valid on the date (sub-nomenclatures and
	 * their payment types): payment type 2 gives the duty units, type 3 the excise units; every
	 * unit, and every code of codes (the additional units of the nomenclature), goes to all units.
	 * The codes become the unit classifier records valid on the date.
	 */
	public void init(List<String> codes) throws UJSException {
		Set<String> dutyUnits = new LinkedHashSet<String>();
		Set<String> exciseUnits = new LinkedHashSet<String>();
		Set<String> allUnits = new LinkedHashSet<String>(codes);
		if (nomenclatureCode != null && date != null) {
			String sql = "select pt.paymentType as pt_paymentType, sub.unitCode as sub_unitCode from PaymentsType AS pt "
					+ "INNER JOIN SubNomenclature AS sub ON sub.paymentTypeCode = pt.code where "
					+ "pt.onDate<=? and (pt.offDate>=? or pt.offDate is null) and sub.onDate<=? and (sub.offDate>=? or sub.offDate is null)"
					+ " and sub.nomenclatureCode=? and (pt.direction=? or pt.direction is null) and sub.specificType<>5 "
					+ " order by pt.paymentType ";
			LOG.info(sql);
			Connection connection = session.connection();
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				ps = connection.prepareStatement(sql);
				for (int i = 0; i < 4; i++) {
					ps.setDate(i + 1, new java.sql.Date(date.getTime()));
				}
				ps.setString(5, nomenclatureCode);
				ps.setBoolean(6, isImport);
				rs = ps.executeQuery();
				while (rs.next()) {
					short type = rs.getShort("pt_paymentType");
					String unit = rs.getString("sub_unitCode");
					if (unit == null) {
						continue;
					}
					allUnits.add(unit);
					if (type == 2) {
						dutyUnits.add(unit);
					} else if (type == 3) {
						exciseUnits.add(unit);
					}
				}
				rs.close();
				ps.close();
			} catch (SQLException e) {
				LOG.error(e.getMessage(), e);
				throw new UJSException("Невозможно выполнить SQL операцию.", e);
			} finally {
				closeQuietly(rs, ps);
			}
		}
		addUnits(dutyUnits, unitObject.getDutyUnit());
		addUnits(exciseUnits, unitObject.getExciseUnit());
		addUnits(allUnits, unitObject.getAllUnit());
	}

	public UnitsObject getUnitObject() {
		return unitObject;
	}

	private static void closeQuietly(ResultSet rs, PreparedStatement ps) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
			LOG.error(e.getMessage(), e);
		}
		try {
			if (ps != null) {
				ps.close();
			}
		} catch (SQLException e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * Adds the unit classifier record of each code valid on the date; a code without one is left
	 * out.
	 */
	private void addUnits(Collection<String> codes, Collection<Instance> units) {
		Type type = factory.getType("UnitClassifier");
		for (String code : codes) {
			Instance ex = type.newInstance();
			Util.set(ex, code, "code");
			Util.set(ex, date, "onDate");
			Util.set(ex, date, "offDate");
			Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
			if (!col.isEmpty()) {
				units.add(col.iterator().next());
			}
		}
	}
}
