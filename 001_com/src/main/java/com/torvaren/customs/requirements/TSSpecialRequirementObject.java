package com.torvaren.customs.requirements;

import com.torvaren.ujs.engine.UJSException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * Query for the special requirements to the description of a ware (box 31): the nomenclature code,
 * the customs mode and the date are set, refresh fills the requirements in force on that date.
 */
public class TSSpecialRequirementObject {

	private static final Logger LOG = Logger.getLogger(TSSpecialRequirementObject.class);

	private Date date;

	private String nomenclature;

	private String customsModeCode;

	private List<TSSpecialRequirement> requirements;

	public void setDate(Date date) {
		this.date = date;
	}

	public void setNomenclature(String nomenclature) {
		this.nomenclature = nomenclature;
	}

	public void setCustomsModeCode(String customsModeCode) {
		this.customsModeCode = customsModeCode;
	}

	/**
	 * The requirements found by the last refresh, null before it.
	 */
	public List<TSSpecialRequirement> getRequirements() {
		return requirements;
	}

	/**
	 * Reads the special requirements (table SpecialRequirement of SpecialRequirementClassifier) in
	 * force on the date whose nomenclature code is the code of the object or one of its leading
	 * 2, 4, 6 or 8 digits. The classifier holds no customs mode, so the mode of the object does
	 * not narrow the result. Without a code or a date the list is empty.
	 */
	public static void refresh(Session session, TSSpecialRequirementObject object) throws UJSException {
		List<TSSpecialRequirement> list = new ArrayList<TSSpecialRequirement>();
		object.requirements = list;
		String code = object.nomenclature;
		if (code == null || code.length() == 0 || object.date == null) {
			return;
		}
		List<String> codes = new ArrayList<String>();
		for (int length = 2; length < code.length() && length <= 8; length += 2) {
			codes.add(code.substring(0, length));
		}
		codes.add(code);
		StringBuilder sql = new StringBuilder("select name, requirement from SpecialRequirement where onDate <= ? and (offDate >= ? or offDate is null)")
				.append(" and nomenclatureCode in (");
		for (int i = 0; i < codes.size(); i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		sql.append(") order by nomenclatureCode");
		LOG.info(sql.toString());
		Connection connection = session.connection();
		try {
			PreparedStatement ps = connection.prepareStatement(sql.toString());
			try {
				java.sql.Date date = new java.sql.Date(object.date.getTime());
				ps.setDate(1, date);
				ps.setDate(2, date);
				for (int i = 0; i < codes.size(); i++) {
					ps.setString(3 + i, codes.get(i));
				}
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					list.add(new TSSpecialRequirement(rs.getString(1), rs.getString(2)));
				}
				rs.close();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			LOG.error(e.getMessage(), e);
			throw new UJSException("Невозможно выполнить SQL операцию.", e);
		}
	}
}
