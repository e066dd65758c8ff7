/*
 * Imports a declaration from one named table, and then replaces its wares. execute sets the table
 * name, path and context, registers column-to-attribute mappings and reads the first row into the
 * first wrapper's instance. It then derives composed attributes: the filler's full name, the
 * document number, the city and street from the address, and country names from the classifier.
 * Next it stores the instance and sets its registration number. Finally it deletes the old wares
 * and imports new ones through WareTableImport, whose executeCollection then pulls each ware's
 * presented documents. select fills only a wrapper that already exists, so the wrapper list must
 * be populated beforehand.
 */
package com.torvaren.customs.activity.imports.utilization;

import com.torvaren.customs.activity.imports.CastDateToDate;
import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.InstanceWrapper;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.attribute.ValueAttribute;
import org.configurator.type.PredictableType;

public class UtilizationTableImport extends TableImport
{
    private static Logger log = Logger.getLogger(UtilizationTableImport.class);

	/**
	 * Выполняет импорт данных из таблицы.
	 * <p>
	 * Описываются импортируемые поля, из таблицы выбираются данные. Каждый
	 * полученный экземпляр дополняется и сохраняется, его старые товарные
	 * позиции удаляются и импортируются заново.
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
		// select builds its query from getName(), so the name and context must be set before
		// define and select run.
		this.setName(name);
		this.setPath(path);
		this.setContext(ctx);
		
		define();
		select();
		for (InstanceWrapper wr : getWrappers())
		{
			modify(wr);
			// setUniqueKey runs before the first store and setRegNumber after it, and the
			// declaration is stored before its wares are replaced.
			setUniqueKey(wr.getInstance());
			wr.getInstance().store();
			setRegNumber(wr.getInstance(), "registrationNumber");
			
			Instance decl = wr.getInstance();
			
			//
			// удаляем старые товаровые позиции
			//
			
			@SuppressWarnings("unchecked")
			Collection<Instance> list = (Collection<Instance>) Util.get(decl, "wares");
			// A null wares collection means there is nothing to delete, and the new wares are
			// still imported.
			if (list != null)
			{
				// Each old ware is deleted and then removed through the iterator, which leaves the
				// collection empty for the new wares; calling list.remove inside a for-each loop
				// would throw ConcurrentModificationException.
				Iterator<Instance> it = list.iterator();
				while (it.hasNext())
				{
					Instance in = it.next();
					in.delete();
					it.remove();
				}
			}
			
			//
			// импортируем новые товаровые позиции
			//
			
			WareTableImport wareImport = (WareTableImport) this.selectCollection(new WareTableImport(), decl, "wares", name, true);
			// The ware import gets the same table name as the declaration, and the returned
			// importer is cast to WareTableImport. executeCollection then selects the documents
			// for each imported ware.
			wareImport.executeCollection();
		}
	}
	
	/**
	 * Заполнение экземпляра основными параметрами.
	 * <p>
	 * Читается первая строка таблицы, и ее значения устанавливаются в экземпляр
	 * первой обертки.
	 * <li>Поле, для которого описан импорт, преобразуется и устанавливается в
	 * соответствующий реквизит, если тот еще не заполнен. Строка, длиннее
	 * реквизита, обрезается.
	 * <li>Остальные поля сохраняются в обертке для дальнейшего использования.
	 * 
	 * @throws ImportException
	 *             ошибка импортирования или отсутствие экземпляра
	 * @see com.torvaren.customs.activity.imports.TableImport#select()
	 */
    @Override
    protected void select() throws ImportException
    {
        // Unlike a plain row-per-instance select, this fills the single existing first wrapper
        // from the first row only; extra rows and any other wrappers are ignored.
        List<InstanceWrapper> wrappers = getWrappers();
        if (wrappers == null || wrappers.size() == 0)
        {
            // An absent or empty wrapper list is rejected before any query is made.
            throw new ImportException("Невозможно импортировать декларацию.");
        }
        InstanceWrapper wr = wrappers.get(0);
        Instance in = wr.getInstance();
        Statement st = null;
        ResultSet set = null;
        List<String> names = new ArrayList<String>();
        try
        {
            st = getConnection().createStatement();
            // The table name is appended as-is after "select * from".
            String query = new StringBuilder("select * from ").append(getName()).toString();
            log.info(query);
            set = st.executeQuery(query);
            ResultSetMetaData meta = set.getMetaData();
            int count = meta.getColumnCount();
            // JDBC columns are numbered from 1. The names are upper-cased so they match the
            // upper-case keys registered in define, and so that getObject(name) below finds them.
            for (int i = 0; i < count; i++)
            {
                names.add(meta.getColumnName(i + 1).toUpperCase());
            }

            // An empty table leaves the instance untouched and raises no error.
            if (set.next())
            {
                for (String name : names)
                {
                    FieldImport fi = getFields().get(name);
                    if (fi != null)
                    {
                        log.debug(fi.getName());
                        //
                        // если данное поле ссылается на реквизит экземпляра
                        //

                        Object obj = fi.get(set.getObject(fi.getName()));
                        // fi.get converts the raw column value through the field's cast
                        // (CastDateToDate for G542); the converted value is also kept on the
                        // mapping itself.
                        fi.setValue(obj);

                        //
                        // заполняем реквизит
                        //

                        if (Util.get(in, fi.getNeoName()) == null)
                        {
                            //
                            // проверка длины устанавливаемой строки
                            //

                            Attribute attribute = in.getType().getAttribute(
                                    fi.getNeoName());
                            // The value is truncated only for String attributes, only when the
                            // attribute is still empty, and only when isCould() is false. For
                            // example, with a length of 10, a 14-character value keeps its first
                            // 10 characters. A null value is measured as "" and stays null.
                            if (attribute != null
                                    && attribute.getValueClass().getName().equals(
                                    "java.lang.String"))
                            {
                                ValueAttribute va = (ValueAttribute) attribute;
                                String tmp = obj == null ? "" : obj.toString();
                                if (va.getLength() < tmp.length() && !fi.isCould())
                                {
                                    log.warn("The value length of " + fi.getNeoName()
                                            + " is more than origianl : " + va.getLength());
                                    obj = tmp.substring(0, va.getLength());
                                }
                            }
                            Util.set(in, obj, fi.getNeoName());
                        }

                        //
                        // если данное поле ссылается на основной реквизит
                        // декларации, то ссылку на данное поле необходимо
                        // сохранить для дальнейшего использования
                        //

                        fi = new FieldImport(name, null, null);
                        // The main field records the value actually written (converted, and
                        // truncated if it was cut), keyed by the upper-case column name.
                        fi.setValue(obj);
                        wr.addMainField(name, fi);
                    }
                    else
                    {
                        //
                        // если данное не имеет ссылки на параметры экземпляра,
                        // то ссылка на данное поле необходимо сохранить для
                        // дальнейшего использования это нужно в том случае,
                        // когда одно поле ссылается на несколько реквизитов
                        // данного экземпляра
                        //

                        fi = new FieldImport(name, null, null);
                        // Columns without a mapping are kept raw; modify later reads G085, G08SD
                        // and G08ND through wr.getFieldImport.
                        Object o = set.getObject(name);
                        fi.setValue(o);
                        wr.addField(name, fi);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, whether from SQL, a cast or a missing attribute, is logged and rethrown
            // as ImportException with the cause attached.
            log.error("Невозможно импортировать декларацию.", e);
            throw new ImportException("Невозможно импортировать декларацию.",
                    e);
        }
        finally
        {
            // The result set is closed before the statement, and a failure while closing is only
            // printed, so it cannot replace the import's own result or exception.
            try
            {
                if (set != null)
                {
                    set.close();
                }
                if (st != null)
                {
                    st.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * The keys are upper-case column names. Dotted targets are attribute paths into referenced
	 * instances, dates go through CastDateToDate, and the other values are taken unconverted.
	 */
	private void define()
	{
		FieldImport fi = new FieldImport("G542", "declarationDate", new CastDateToDate());
		addFieldImport("G542", fi);
		
		fi = new FieldImport("G08TD", "declarantIdentityCard.code", null);
		addFieldImport("G08TD", fi);

		fi = new FieldImport("G08DD", "declarantIdCard.dateOfGrant", new CastDateToDate());
		addFieldImport("G08DD", fi);
		
		fi = new FieldImport("G087", "declarantIdCardRegCountry.code", null);
		addFieldImport("G087", fi);

		fi = new FieldImport("G088", "declarantIdCard.numberRB", null);
		addFieldImport("G088", fi);
		
		fi = new FieldImport("G15A", "DispatchCountry.code", null);
		addFieldImport("G15A", fi);

		fi = new FieldImport("G15", "DispatchCountry.short", null);
		addFieldImport("G15", fi);

		fi = new FieldImport("G084", "filler.surname", null);
		addFieldImport("G084", fi);
		
		fi = new FieldImport("G0841", "filler.name", null);
		addFieldImport("G0841", fi);
		
		fi = new FieldImport("G0842", "filler.middleName", null);
		addFieldImport("G0842", fi);
	}
	
	/**
	 * Runs after select has filled the instance and the raw fields, since every value here is
	 * derived from them.
	 */
	private void modify(InstanceWrapper wr)
	{
		Instance in = wr.getInstance();
		
		//
		// ФИО
		//
		
		String surname = (String) Util.get(in, "filler.surname");
		// concatStrings skips nulls and never returns null: "Ivanov", null, "Petrovich" gives
		// "Ivanov Petrovich", and three nulls give "".
		String name = (String) Util.get(in, "filler.name");
		String middleName = (String) Util.get(in, "filler.middleName");
		String fio = concatStrings(" ", surname, name, middleName);
		// A full name over 150 characters is cut to its first 149.
		if (fio != null && fio.length() > 150)
		{
			fio = fio.substring(0, 149);
		}
		Util.set(in, fio, "declarantIdCard.FIO");

		//
		// номер документа
		//
		
		String docNumber = concatFieldValues(wr, new String[]{"G08SD", "G08ND"}, "");
		// G08SD and G08ND are joined with no separator ("AB" and "123456" give "AB123456"), or
		// null if both are absent. The same number goes to both the declarant's card and the
		// filler.
		Util.set(in, docNumber, "declarantIdCard.number");
		Util.set(in, docNumber, "filler.number");
		Util.set(in, Util.get(in, "declarantIdCard.dateOfGrant"), "filler.dateOfGrant");
		Util.set(in, Util.get(in, "declarantIdentityCard.code"), "fillerIdentityCard.code");
		
		//
		// адрес
		//
		
		FieldImport addressField = wr.getFieldImport("G085");
		// The address is split on runs of whitespace. The first token becomes the city, cut to 34
		// characters if it is over 35; the rest are rejoined with single spaces as streetHouse,
		// cut to 49 if over 50. "Minsk  Lenina 5" gives "Minsk" and "Lenina 5".
		if(addressField != null)
		{
			String address = (String) addressField.getValue();
			if (address != null) {
				// A leading space produces an empty first token, so the city becomes "". A
				// single-word address leaves streetHouse null.
				String[] parts = address.split("\\s+");
				
				if(parts.length > 0) {
					String city = parts[0];
					if (city != null && city.length() > 35) {
						city = city.substring(0, 34);
					}
					Util.set(in, city, "declarantIdCard.city");
					
					String streetHouse = null;
					for(int i=1; i<parts.length; i++)
					{
						if(i > 1)
						{
							streetHouse = streetHouse.concat(" ");
							streetHouse = streetHouse.concat(parts[i]);
						}
						else
						{
							streetHouse = parts[i];
						}
					}
					if (streetHouse != null && streetHouse.length() > 50) {
						streetHouse = streetHouse.substring(0, 49);
					}
					Util.set(in, streetHouse, "declarantIdCard.streetHouse");
				}
			}
		}
		
		// The classifier lookups use the declaration date, or today's date if none was imported.
		Date date = (Date) Util.get(in, "declarationDate");
		if(date == null)
		{
			date = Util.getCurrentDate();
		}
		
		//
		// код страны, выдавшей удостоверение
		//
		
		String regCountryCode = (String) Util.get(in, "declarantIdCardRegCountry.code");
		if(regCountryCode != null)
		{
			// The alpha2 code and short name are filled only when the lookup finds exactly one
			// country; otherwise the imported code stays alone.
			Instance country = getValidCountryTSClassifierByCode(regCountryCode, date);
			if (country != null)
			{
				Util.set(in, Util.get(country, "alpha2"), "declarantIdCardRegCountry.alpha2");
				Util.set(in, Util.get(country, "short"), "declarantIdCardRegCountry.short");
			}
		}
		
		//
		// страна отправления
		//
		
		String dispatchCountryCode = (String) Util.get(in, "DispatchCountry.code");
		if(dispatchCountryCode != null)
		{
			Instance country = getValidCountryTSClassifierByCode(dispatchCountryCode, date);
			if (country != null)
			{
				Util.set(in, Util.get(country, "alpha2"), "DispatchCountry.alpha2");
			}
		}
	}
	
	/**
	 * Appends the separator only between non-null values, so leading nulls never add a stray
	 * separator.
	 */
	private String concatStrings(String separator, String... strings)
	{
		StringBuffer out = new StringBuffer();
		for(String s : strings)
		{
			if(s != null)
			{
				if(out.length() > 0)
				{
					out.append(separator);
				}
				out.append(s);
			}
		}
		return out.toString();
	}
	
	/**
	 * Returns null when none of the named fields holds a value, and assumes each value is a
	 * String.
	 */
	private String concatFieldValues(InstanceWrapper wr, String[] names, String separator)
	{
		String result = null;
		for(String name : names)
		{
			FieldImport field = wr.getFieldImport(name);
			if(field != null)
			{
				String value = (String) field.getValue();
				if(value != null)
				{
					if(result != null)
					{
						result = result.concat(separator);
						result = result.concat(value);
					}
					else
					{
						result = value;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Queries CountryTSClassifier by example, using the code and the given date as both onDate and
	 * offDate. It returns the entry only when exactly one matches, and null for none or several.
	 */
	private Instance getValidCountryTSClassifierByCode(String code, Date date)
	{
		TypeFactory fac =  getContext().getTypeFactory();
		Type type = fac.getType("CountryTSClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, code, "code");
		Util.set(ex, date, "onDate");
		Util.set(ex, date, "offDate");
		Collection<Instance> colCountries = ((PredictableType) type).filterByExample(ex).getInstances();
		if(colCountries.size() == 1)
		{
			return colCountries.iterator().next();
		}
		return null;
	}
}
