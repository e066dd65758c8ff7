/*
 * Moves the current ware form a signed number of steps, given by "index", through a declaration's
 * wares. For an ECWare, wares are counted across all individual waybills of the ware's declaration
 * in waybill order, and the parent form is switched to the waybill that owns the target ware. For
 * any other ware, the parent form's "wares" collection is walked directly. Both paths first find
 * the current ware's position by id and then select the ware at that position plus the offset.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class NextWare implements Activity {

	private static Logger log = Logger.getLogger(Load.class);

	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {

		final String index = param.getParameterValue("index");

		int idx = 0;
		try {
			idx = Integer.parseInt(index);
		} catch (NumberFormatException e) {
		}

		if (idx == 0)
			throw new UJSException("Невозможно перейти на товар. Index==0");

		Form form = (Form) ctx.getSessionObject("_form");
		Instance ware = form.getInstance();

		short wi = (Short) Util.get(ware, "wareIndex");

		log.info("Index=" + index);
		log.info("Current Ware id=" + ware.id() + ". Type=" + ware.getType()
				+ ". wareIndex=" + wi);

		Form f = (Form) ctx.getParent().getSessionObject("_form");
		Collection<Instance> col = (Collection<Instance>) Util.get(f
				.getInstance(), "wares");

		int currentIndex = 0;

		Collection<Instance> colIndividualWaybill = null;
		Form parentForm = null;

		// The parent instance is stored before the parent form may be switched to another waybill
		// below.
		if (Util.instanceOf(ware, "ECWare")) {
			Context parentCtx = ctx.getParent();
			parentForm = (Form) parentCtx.getSessionObject("_form");
			Instance declaration = (Instance) Util.get(ware, "declaration");
			parentForm.getInstance().store();
			colIndividualWaybill = Util.getCollection(
					declaration, "individualWaybill");
		}

		int i = 0;
		if (colIndividualWaybill != null) {

			boolean breakOuter = false;

			// First pass: currentIndex counts wares across waybills until the current ware is
			// found. A waybill without a wares collection adds nothing to the count.
			for (Instance waybill : colIndividualWaybill) {

				if (breakOuter)
					break;

				Collection<Instance> waresFromWaybill = Util
						.getCollection(waybill, "wares");

				if (waresFromWaybill != null) {
					for (Instance in : waresFromWaybill) {

						if (in.id().equals(ware.id())) {
							breakOuter = true;
							break;
						}

						currentIndex++;
					}
				}
			}

			breakOuter = false;

			for (Instance waybill : colIndividualWaybill) {

				Collection<Instance> waresFromWaybill = Util
						.getCollection(waybill, "wares");

				if (waresFromWaybill != null) {

					if(breakOuter)
						break;
										
					for (Instance in : waresFromWaybill) {

						// i and currentIndex use the same flattened numbering. With waybills of 3
						// and 2 wares, current position 3 (the first ware of the second waybill)
						// and idx -1 select position 2, the last ware of the first waybill.
						if (currentIndex + idx == i) {

							parentForm.setInstance((Instance) Util.get(in,
									"individualWaybill"));
							form.setInstance(in);

							log.info("Next Ware id=" + in.id() + ". Type="
									+ in.getType() + ". wareIndex="
									+ Util.get(in, "wareIndex"));

							breakOuter = true;
							break;
						}

						i++;
					}
				}
			}
		} else {

			for (Instance in : col) {

				if (in.id().equals(ware.id()))
					break;

				currentIndex++;
			}

			for (Instance in : col) {

				// A target outside the collection matches nothing, and the form stays on its
				// current ware.
				if (currentIndex + idx == i) {
					form.setInstance(in);

					log.info("Next Ware id=" + in.id() + ". Type="
							+ in.getType() + ". wareIndex="
							+ Util.get(in, "wareIndex"));

					break;
				}

				i++;
			}
		}

	}
}
