package com.torvaren.customs.common.payments;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.tag.Format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;

/**
 * Column B (calculation details) of a declaration: one row per payment group and mode code with
 * the summed paymentSum. The grouping, the duty row, the PriorDeclaration total and the removal of
 * zero rows are those of the EC calculation, run over the payments of one owner: the declaration
 * itself (its "payments", which the callers fill from the wares) or, for EPI, the ware
 * consignment. Each new row also gets the declarant's account and bank codes
 * (setAdditionalInfo), which subclasses may extend.
 */
public class ComputeB extends com.torvaren.customs.activity.ec.payments.activity.ComputeB {

	protected String accountCode;
	protected String bankCode;

	/**
	 * Same as the full constructor with isDef false: account and bank codes stay null.
	 */
	public ComputeB(TypeFactory fac, Instance decl, Collection<Instance> cal, Double eur, Double usd) {
		this(fac, decl, cal, eur, usd, false);
	}

	/**
	 * The payments are those of the declaration. The EUR and USD rates are not used by the
	 * calculation; the rows keep the currency of their payments.
	 */
	public ComputeB(TypeFactory fac, Instance decl, Collection<Instance> cal, Double eur, Double usd, boolean isDef) {
		this(fac, decl, decl, cal, eur, usd, isDef);
	}

	/**
	 * The payments are those of owner (the EPI ware consignment), the rows belong to decl. With
	 * isDef true the declarant's account and bank codes are looked up once here.
	 */
	public ComputeB(TypeFactory fac, Instance decl, Instance owner, Collection<Instance> cal, Double eur, Double usd,
			boolean isDef) {
		super(fac, decl, cal, owner);
		if (isDef) {
			defineSubject();
		}
	}

	/**
	 * Rows added by this run get setAdditionalInfo. Rows that were in cal before (kept when the
	 * declaration has surcharges) stay as they were.
	 */
	@Override
	public Collection<Instance> compute(boolean considerFeature) {
		List<Instance> before = new ArrayList<Instance>(cal);
		Collection<Instance> result = super.compute(considerFeature);
		for (Instance calc : result) {
			if (!before.contains(calc)) {
				setAdditionalInfo(calc);
			}
		}
		return result;
	}

	/**
	 * The rows are always of the declaration's calculationDetalis type, whoever owns the payments.
	 */
	@Override
	protected Type defineCalculationDetailsType() {
		return Util.getAttributeType(dec.getType(), "calculationDetalis");
	}

	/**
	 * Looks up the declarant in BelarusSubjectClassifier on the declaration date. Only a single
	 * match is used; otherwise accountCode and bankCode stay null.
	 */
	private void defineSubject() {
		Date globalDate = (Date) Util.get(dec, "declarationDate");
		Instance sub = fac.getType("BelarusSubjectClassifier").newInstance();
		Util.set(sub, Util.get(dec, "declarant.code"), "code");
		Util.set(sub, globalDate, "onDate");
		Util.set(sub, globalDate, "offDate");
		PredictableType ct = (PredictableType) sub.getType();
		ct.setPageSize(10);
		Collection<Instance> col = ct.filterByExample("OnOffInsert", sub).getInstances();
		if (col.size() == 1) {
			sub = col.iterator().next();
			this.accountCode = (String) Util.get(sub, "accountCode");
			this.bankCode = (String) Util.get(sub, "bankCode");
		}
	}

	/**
	 * Account and bank codes of the declarant; the UNP only for a DTDeclaration.
	 */
	protected void setAdditionalInfo(Instance calc) {
		Util.set(calc, this.accountCode, "accountCode");
		Util.set(calc, this.bankCode, "bank.code");
		if (Util.instanceOfImpl(dec.getType(), "DTDeclaration")) {
			Util.set(calc, Format.c(Util.get(dec, "declarant.code")), "unp.code");
		}
	}
}
