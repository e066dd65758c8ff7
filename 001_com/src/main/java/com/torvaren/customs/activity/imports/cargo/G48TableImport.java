/*
 * Reads the G48 rows of one declaration and folds their values into that declaration instead of
 * keeping them as separate instances. The caller passes the parent instance to the constructor and
 * sets the connection, row condition and types before calling execute. execute then defines ten
 * column mappings, runs select and copies the selected values onto the parent through insert.
 */
package com.torvaren.customs.activity.imports.cargo;

import com.torvaren.customs.activity.imports.CastDateToDate;
import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.InstanceWrapper;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;

import java.util.List;

import org.configurator.Instance;

public class G48TableImport extends TableImport {

	/**
	 * Parent declaration that receives the copied values; it is fixed at construction and written
	 * to only by insert.
	 */
	private final Instance in;

	public G48TableImport(Instance in) {
		this.in = in;
	}

	@Override
	public void execute(Context ctx, String name, String path) throws ImportException {
		setName(name);
		setPath(path);
		setContext(ctx);
		define();
		select();
		insert();
	}

	/**
	 * Copies at most two rows. The first row's values go to the parent attributes with suffixes
	 * 481, 501 and 521, and the second row's values go to the same attributes with suffixes 482,
	 * 502 and 522. Any further rows are ignored, and with no rows the parent is left untouched.
	 * For example, mode481.code of the second row is written to mode482.code on the parent.
	 */
	private void insert() {
		List<InstanceWrapper> wrappers = getWrappers();
		if (wrappers.size() > 0) {
			Instance wi = wrappers.get(0).getInstance();
			Util.set(in, Util.get(wi, "mode481.code"), "mode481.code");
			Util.set(in, Util.get(wi, "paymentDate481"), "paymentDate481");
			Util.set(in, Util.get(wi, "mode501.code"), "mode501.code");
			Util.set(in, Util.get(wi, "bank501.code"), "bank501.code");
			Util.set(in, Util.get(wi, "warrantName501"), "warrantName501");
			Util.set(in, Util.get(wi, "warrantAddress501"), "warrantAddress501");
			Util.set(in, Util.get(wi, "mode521.code"), "mode521.code");
			Util.set(in, Util.get(wi, "type521.code"), "type521.code");
			Util.set(in, Util.get(wi, "regNumber521"), "regNumber521");
			Util.set(in, Util.get(wi, "dateWarranty521"), "dateWarranty521");
			if (wrappers.size() > 1) {
				wi = wrappers.get(1).getInstance();
				Util.set(in, Util.get(wi, "mode481.code"), "mode482.code");
				Util.set(in, Util.get(wi, "paymentDate481"), "paymentDate482");
				Util.set(in, Util.get(wi, "mode501.code"), "mode502.code");
				Util.set(in, Util.get(wi, "bank501.code"), "bank502.code");
				Util.set(in, Util.get(wi, "warrantName501"), "warrantName502");
				Util.set(in, Util.get(wi, "warrantAddress501"), "warrantAddress502");
				Util.set(in, Util.get(wi, "mode521.code"), "mode522.code");
				Util.set(in, Util.get(wi, "type521.code"), "type522.code");
				Util.set(in, Util.get(wi, "regNumber521"), "regNumber522");
				Util.set(in, Util.get(wi, "dateWarranty521"), "dateWarranty522");
			}
		}
	}

	/**
	 * Every target path here uses the first-row suffixes, and insert reads the selected instances
	 * by exactly these names.
	 */
	private void define() {
		addFieldImport("G481", new FieldImport("G481", "mode481.code", null));
		addFieldImport("G482", new FieldImport("G482", "paymentDate481", new CastDateToDate()));
		addFieldImport("G503", new FieldImport("G503", "mode501.code", null));
		addFieldImport("G501A", new FieldImport("G501A", "bank501.code", null));
		addFieldImport("G501", new FieldImport("G501", "warrantName501", null));
		addFieldImport("G502", new FieldImport("G502", "warrantAddress501", null));
		addFieldImport("G524", new FieldImport("G524", "mode521.code", null));
		addFieldImport("G521", new FieldImport("G521", "type521.code", null));
		addFieldImport("G52", new FieldImport("G52", "regNumber521", null));
		addFieldImport("G523", new FieldImport("G523", "dateWarranty521", new CastDateToDate()));
	}
}
