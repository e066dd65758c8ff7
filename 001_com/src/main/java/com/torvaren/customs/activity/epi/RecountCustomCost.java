package com.torvaren.customs.activity.epi;

import com.torvaren.customs.controls.TSCompute45EPIControl;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;

import org.configurator.Instance;

/**
 * Recomputes the customs value of every ware of a preliminary information (EPI) document at the
 * rates on its declaration date (see TSCompute45EPIControl).
 */
public class RecountCustomCost {

	public static void set(Context ctx, Instance dec) {
		Collection<Instance> wares = Util.getCollection(dec, "wares");
		if (wares == null) {
			return;
		}
		for (Instance ware : wares) {
			TSCompute45EPIControl.compute(ctx, null, new Form(ware.getType(), ware));
		}
	}
}
