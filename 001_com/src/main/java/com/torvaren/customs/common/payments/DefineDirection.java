package com.torvaren.customs.common.payments;

import com.torvaren.customs.util.Util;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Direction of the goods movement of a declaration, as the tariff tables compare it
 * (PaymentsType.direction: true for import, false for export, null for both).
 */
public class DefineDirection {

	/**
	 * Export code of the customs procedure (box 1), the "Ex" part of the type names.
	 */
	private static final String EXPORT = "ЭК";

	/**
	 * False only for an export: the declaration's customsProcedure is "ЭК", or, when the type has
	 * no such attribute or it is empty, the type name holds the "Ex" part that the imports build
	 * from that code (DTEx10, DTEDEx23, KDTEx10). Every other procedure (import, re-import,
	 * transit) counts as import.
	 */
	public static boolean isImport(Type type, Instance dec) {
		if (dec != null && Util.isAvailable(type, "customsProcedure")) {
			Object code = Util.get(dec, "customsProcedure");
			if (code != null && code.toString().length() > 0) {
				return !EXPORT.equals(code);
			}
		}
		return !type.getName().matches(".*Ex([0-9A-Z].*)?");
	}
}
