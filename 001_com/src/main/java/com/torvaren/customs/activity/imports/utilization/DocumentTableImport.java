package com.torvaren.customs.activity.imports.utilization;

import com.torvaren.customs.activity.imports.CastDateToDate;
import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.InstanceWrapper;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;

import org.configurator.Instance;

/**
 * Imports the presented documents of one ware. execute only fills the instances; nothing is saved
 * until executeCollection runs.
 */
public class DocumentTableImport extends TableImport
{

	/**
	 * Выполняет импорт данных из таблицы.
	 * <p>
	 * Описываются импортируемые поля, из таблицы выбираются данные, после чего
	 * каждый полученный экземпляр дополняется. Сохранение экземпляров
	 * выполняется в {@link #executeCollection()}.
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

	/**
	 * Stores every instance that execute prepared. Calling it before execute stores nothing new.
	 */
	public void executeCollection() throws ImportException
	{
		for (InstanceWrapper wr : getWrappers())
		{
			wr.getInstance().store();
		}
	}
	
	private void define()
	{
		FieldImport fi = new FieldImport("G44ND", "prDocumentNumber", null);
		addFieldImport("G44ND", fi);
		
		fi = new FieldImport("G44DD", "prDocumentDate", new CastDateToDate());
		addFieldImport("G44DD", fi);
	}
	
	private void modify(InstanceWrapper wr)
	{
		Instance in = wr.getInstance();
		
		// The mode code is fixed and always overwrites any value already in the instance.
		Util.set(in, "05999", "PrDocumentModeCode.code");
	}
}
