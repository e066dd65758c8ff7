/*
 * Formats a Double as text through Format.c; a null input returns null without calling the
 * formatter.
 */
package com.torvaren.customs.activity.imports;

import com.torvaren.ujs.engine.tag.Format;

public	class CastDoubleToString implements Cast<Double, String>	{
	public String cast(Double value)	{
		if (value == null)
			return null;

		return Format.c(value);
	}
}
