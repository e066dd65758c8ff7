/*
 * Follows the same flow as the EDcd variant, but encodes the declaration's regNumA in the barcode
 * and uses the ETDCommon template and serialized file on selected pages.
 */
package com.torvaren.customs.report;

import com.torvaren.customs.util.CacheManager.KEYS;
import com.torvaren.customs.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.configurator.Instance;

public class ETDCommonBlank extends CommonBlank {

	private String EDCD_COMMON = "/ETDCommon.jrxml";
	private String EDCD_COMMON_SER = "/ETDCommon.ser";
	private String BARCODE = "barcode";
	private Instance declaration;
	private String number;

	public ETDCommonBlank(Instance dec, byte[] report) {
		super(report);

		declaration = dec;
		// A null number is kept as it is; code39 returns the blank image for it.
		number = (String) Util.get(declaration, "regNumA");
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
	 * The choice is made anew on each clonePage call from currentPage. Page 0 uses the barcoded
	 * template, and so does every positive multiple of two thirds of twice the Page count, rounded
	 * down.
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
