/*
 * Variant of CommonBlank that stamps a Code 39 barcode of the declaration's transitAcceptNum on
 * every fill. For selected pages it switches to the EDcdCommon template, serialized file and cache
 * key.
 */
package com.torvaren.customs.report;

import com.torvaren.customs.util.CacheManager.KEYS;
import com.torvaren.customs.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.configurator.Instance;

public class EDcdCommonBlank extends CommonBlank {

	private String EDCD_COMMON = "/EDcdCommon.jrxml";
	private String EDCD_COMMON_SER = "/EDcdCommon.ser";
	private String BARCODE = "barcode";
	private Instance declaration;
	private String number;

	public EDcdCommonBlank(Instance dec, byte[] report) {
		super(report);

		declaration = dec;
		number = (String) Util.get(declaration, "transitAcceptNum");
		// A missing number becomes an empty string, which code39 maps to the blank image.
		if (number == null)
			number = "";
	}

	@Override
	protected String getPath() {
		return isBarCoded() ? EDCD_COMMON : super.getPath();
	}

	@Override
	protected String getSerializedPath() {
		return isBarCoded() ? EDCD_COMMON_SER : super.getSerializedPath();
	}

	@Override
	protected KEYS getCacheKey() {
		return isBarCoded() ? KEYS.EDCD_REPORT_COMMON : super.getCacheKey();
	}

	/**
	 * For example, 3 Pages give count 6 and div 2, so currentPage 0, 2 and 4 use the barcoded
	 * template; with 1 Page div is 0, and only page 0 does.
	 */
	private boolean isBarCoded() {
		int count = getCountPage() * 2;
		int div = count / 3;

		if (getCurrentPage() == 0
				|| (div > 0 && getCurrentPage() % div == 0 && getCurrentPage() >= div))
			return true;

		return false;
	}

	@Override
	protected void setMapping(Map map, String el) {
		super.setMapping(map, el);
		map.put(BARCODE, BarImage.code39(number));
	}

	@Override
	protected Map getInitMap() {
		Map map = new HashMap();
		map.put(BARCODE, BarImage.code39(number));
		return map;
	}

}
