/*
 * Syncs each calculation row's payment documents with its changedSum. A null or zero change
 * removes and deletes every document of the row, while a nonzero change on a row with no documents
 * adds one new document holding that sum; rows that already have documents and a nonzero change
 * are left untouched.
 */
package com.torvaren.customs.activity.kdt.payments.activity;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.util.Util;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

import org.configurator.Instance;

public class AddPaymentDocuments implements PaymentConstants {
	public void compute(Instance decl) {
		Collection<Instance> calculationDetails = (Collection<Instance>) Util.get(decl, "calculationDetalis");
		for (Instance in : calculationDetails) {
			Double changedSumm = (Double) Util.get(in, "changedSum");
			Collection<Instance> paymentDocuments = (Collection<Instance>) Util.get(in, "KDTPaymentDocument");
			// The double is converted to an exact BigDecimal, so only a change of exactly 0.0
			// counts as zero here.
			if (changedSumm == null || new BigDecimal(changedSumm).compareTo(BigDecimal.ZERO) == 0) {
				Iterator<Instance> it = paymentDocuments.iterator();
				while (it.hasNext()) {
					Instance doc = it.next();
					it.remove();
					doc.delete();
				}
				in.store();
			} else if (paymentDocuments.isEmpty()) {
				Instance doc = Util.getAttributeType(in.getType(), "KDTPaymentDocument").newInstance();
				Util.set(doc, changedSumm, "sum");
				Util.set(doc, Util.get(decl, "declarant.code"), "unp.code");
				// The new document takes the declarant's code as unp.code, a fixed mode code, and
				// sortIndex 1 as the row's first document.
				Util.set(doc, "БН", "mode.code");
				Util.set(doc, (short) 1, "sortIndex");
				paymentDocuments.add(doc);
				doc.store();
				in.store();
			}
		}
	}
}
