/*
 * Adds guarantee entries to the current declaration's TDGuarantee collection. An entry is made for
 * each document presented against any ware whose mode code equals "07035", using that document's
 * number and date. Duplicates are skipped by a text key made from the measure code, number and
 * formatted date. These keys are kept only for this call, so guarantees already in the collection
 * are not compared.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;

public class TDAddDocToGuarantee implements Activity {

	@Override
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		Form form = (Form) ctx.getSessionObject("_form");
		Instance decl = form.getInstance();
		Collection<Instance> wares = (Collection<Instance>) Util.get(decl, "wares");
		List<Instance> list = new ArrayList<Instance>();
		list.addAll(wares);

		List<String> listGuarantees = new ArrayList<String>();

		Collection<Instance> guarantees = (Collection<Instance>) Util.get(decl, "TDGuarantee");

		for (Instance ware : wares) {
			Collection<Instance> documents = (Collection<Instance>) Util.get(ware, "TDPresentedDocument");
			for (Instance document : documents) {
				if ("07035".equals(Util.get(document, "PrDocumentModeCode.code"))) {
					// A fresh guarantee instance of the TDGuarantee attribute's value type is
					// created for each matching document, even when it is then skipped as a
					// duplicate.
					Type guaranteesType = getType(decl, form.getChildTypeName("TDGuarantee"));
					Instance guarantee = guaranteesType.newInstance();

					// The key for number "A1" with no date is " 03 A1"; documents with neither
					// number nor date all share " 03 " and yield a single guarantee.
					String indoc = "";

					indoc += " 03 ";
					if (!Util.isEmptyOrNull(document, "prDocumentNumber")) {
						indoc += Util.get(document, "prDocumentNumber");
					}
					if (!Util.isEmptyOrNull(document, "prDocumentDate")) {
						indoc += Format.c(Util.get(document, "prDocumentDate"));
					}

					if (!listGuarantees.contains(indoc)) {
						listGuarantees.add(indoc);
						Util.set(guarantee, "03", "measure.code");
						Util.set(guarantee, Util.get(document, "prDocumentNumber"), "DocNumber");
						Util.set(guarantee, Util.get(document, "prDocumentDate"), "DocDate");
						// sortIndex follows the current collection size: with two guarantees
						// present, the new one gets 3, stored as a short.
						Integer sortInt = guarantees.size() + 1;
						Util.set(guarantee, sortInt.shortValue(), "sortIndex");
						guarantees.add(guarantee);
						// Each new guarantee is stored right after it joins the collection.
						guarantee.store();
					}
				}
			}
		}
	}

	/**
	 * Resolves a child type as the value type declared by the named attribute of the instance's
	 * type.
	 */
	private Type getType(Instance in, String name) {
		Type type = in.getType();
		Attribute attr = type.getAttribute(name);
		return attr.getValueType();
	}
}
