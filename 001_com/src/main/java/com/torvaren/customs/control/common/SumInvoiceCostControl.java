/*
 * Adds up the invoice value of each ware and compares the total with the declaration's total
 * invoice value. One error is returned on a mismatch, and an empty list when there is no ware
 * collection or the values agree.
 */
package com.torvaren.customs.control.common;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Проверка равенства графы Общая фактурная стоимость товаров с суммой фактурных стоимостей всех товаров
 *
 */
public class SumInvoiceCostControl extends CommonControl
{
    @Override
    public List<ControlError> validate(Map<String,Object> map, Type type, Instance in)
    {
        List<ControlError> list = new ArrayList<ControlError>();

        Collection<Instance> col = (Collection)Util.get(in, "wares");
        if (col != null)
        {
           Double total = (Double) Util.get(in, "totalCost");
           BigDecimal sum = new BigDecimal("0");

           for (Instance ware : col)
           {
               // A ware whose invoice value is null throws inside the try and is skipped, so it
               // counts as zero.
               Double tmp = (Double)Util.get(ware, "invoiceCost");
               try
               {
                 // Each double is added through its decimal string, so 10.1 plus 20.2 gives
                 // exactly 30.3 before the conversion back to double.
                 sum = sum.add(new BigDecimal(tmp.toString()));
               } catch (Exception e)
                 {}
           }
           // The rounded sum must exactly equal the declared totalCost; a null declared value
           // always counts as a mismatch.
           if (!new Double(sum.doubleValue()).equals(total))
           {
               ControlError er = new ControlError();
               er.setMessage("Неверна общая фактурная стоимость товаров. Сумма \"Фактурная стоимость товара (№ 42)\" " +
                             sum.toString()+ " <> " + Format.c(total) +
                             " \"Общая фактур. стоим товаров(№ 22)\".");
               er.setName("Общая фактур. стоим товаров(№ 22)");
               er.setSeverity(getSeverity());
               er.setControlType(getControlType());
               er.setParent(null);
               list.add(er);

            }
        }

        return list;
    }

    /**
     * These constants are copied into the error built in validate.
     */
    public short getControlType()
    {
        return 2;
    }

    public short getSeverity()
    {
        return 1;
    }

}
