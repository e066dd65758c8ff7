/*
 * Imports ware rows for a declaration. execute sets the table name, path and context, registers
 * column mappings, runs the base select and then modify on each wrapper. modify splits the
 * make-and-model column and sets a fixed unit whenever a quantity is present. executeCollection
 * must follow execute, because it uses the wrappers and the raw DOP_NOMER and NOMER_GTD values
 * that select kept. For each ware it selects matching rows from table Y002G44 into that ware's
 * DTPresentedDocument collection through DocumentTableImport.
 */
package com.torvaren.customs.activity.imports.utilization;

import com.torvaren.customs.activity.imports.CastDateToDate;
import com.torvaren.customs.activity.imports.CastDoubleToShort;
import com.torvaren.customs.activity.imports.CastStringTrim;
import com.torvaren.customs.activity.imports.CastToDouble;
import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.InstanceWrapper;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;

import org.configurator.Instance;

public class WareTableImport extends TableImport
{

	/**
	 * Выполняет импорт данных из таблицы.
	 * <p>
	 * Описываются импортируемые поля, из таблицы выбираются данные, после чего
	 * каждый полученный экземпляр дополняется.
	 * 
	 * @param ctx
	 *            контекст
	 * @param name
	 *            имя таблицы
	 * @param path
	 *            путь к данным
	 * @throws ImportException
	 *             ошибка импортирования
	 */
	@Override
	public void execute(Context ctx, String name, String path)
			throws ImportException
	{
		this.setName(name);
		this.setPath(path);

		this.setContext(ctx);
		define();
		select();
		for (InstanceWrapper wr : getWrappers())
		{
			modify(wr);
		}
	}

	public void executeCollection() throws ImportException
	{
		for (InstanceWrapper wr : getWrappers())
		{
			// DOP_NOMER and NOMER_GTD are not mapped in define, so they are read from the raw
			// fields kept for each ware.
			FieldImport fid = wr.getFieldImport("DOP_NOMER");
			Object dop = fid.getValue();

			FieldImport fin = wr.getFieldImport("NOMER_GTD");
			Object nomer = fin.getValue();

			// The ware index comes from column G32, converted by CastDoubleToShort. It is placed
			// unquoted in the filter, while the text values are quoted.
			Short index = (Short) Util.get(wr.getInstance(), "wareIndex");

			// кавычки в значениях экранируются удвоением
			this
					.selectCollection(new DocumentTableImport(), wr
							.getInstance(), "DTPresentedDocument", "Y002G44",
							"DOP_NOMER='" + String.valueOf(dop).replace("'", "''") + "' and G32=" + index + 
							" AND NOMER_GTD='" + String.valueOf(nomer).replace("'", "''") + "' AND G44KD='02'", true);
		}
	}

	private void define()
	{
		FieldImport fi = new FieldImport("G31_2D",
				"utAutoDateIssue", new CastDateToDate());
		addFieldImport("G31_2D", fi);

		fi = new FieldImport("G31_5", "utAutoVin", new CastStringTrim());
		addFieldImport("G31_5", fi);

		fi = new FieldImport("G31_7", "quantity",
				new CastToDouble());
		addFieldImport("G31_7", fi);

		fi = new FieldImport("G33", "nomenclature.code", new CastStringTrim(10));
		addFieldImport("G33", fi);

		fi = new FieldImport("g32", "wareIndex",
				new CastDoubleToShort());
		addFieldImport("G32", fi);
	}

	private void modify(InstanceWrapper wr)
	{
		Instance in = wr.getInstance();
		
		//
		// разбиваем поле G31_12, содержащее марку и модель
		// устанавливаем в соответствующие поля: utAutoMark, utAutoModel
		//
		
		FieldImport markModelField = wr.getFieldImport("G31_12");
		if(markModelField != null)
		{
			String markModel = (String) markModelField.getValue();
			if (markModel != null) {
				// The first whitespace-separated token is the make, cut to 99 characters if over
				// 100; the rest are rejoined as the model, cut to 19 if over 20. "LADA Granta
				// Sport" gives make "LADA" and model "Granta Sport".
				String[] parts = markModel.split("\\s+");
				
				if(parts.length > 0) {
					String mark = parts[0];
					if (mark != null && mark.length() > 100) {
						mark = mark.substring(0, 99);
					}
					Util.set(in, mark, "utAutoMark");
					
					String model = null;
					for(int i=1; i<parts.length; i++)
					{
						if(i > 1)
						{
							model = model.concat(" ");
							model = model.concat(parts[i]);
						}
						else
						{
							model = parts[i];
						}
					}
					if (model != null && model.length() > 20) {
						model = model.substring(0, 19);
					}
					Util.set(in, model, "utAutoModel");
				}
			}
		}
		
		//
		// в случае, если задано количество, то код единицы измерения устанавливаем в 111
		//
		
		if(Util.get(in, "quantity") != null)
		{
			// Any non-null quantity fixes the unit code to 111 along with its short name.
			Util.set(in, "111", "unit.code");
			Util.set(in, "СМ3", "unit.short");
		}
	}

}
