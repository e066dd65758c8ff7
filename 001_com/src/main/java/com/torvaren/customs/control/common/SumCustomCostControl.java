/*
 * Adds up each ware's customs value and compares the total with the declaration's total customs
 * value. It returns a list holding at most one error, and an empty list when the declaration has
 * no ware collection.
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
 * Проверка равенства графы 12 с суммой граф 45 для всех товаров
 *
 */
public class SumCustomCostControl extends CommonControl
{
    @Override
    public List<ControlError> validate(Map<String,Object> map, Type type, Instance in)
    {
        List<ControlError> list = new ArrayList<ControlError>();

        // With no ware collection the list comes back empty and no comparison is made.
        Collection<Instance> col = (Collection)Util.get(in, "wares");
        if (col != null)
        {
           Double total = (Double) Util.get(in, "customCost");
           BigDecimal sum = new BigDecimal("0");

           for (Instance ware : col)
           {
               // A null value makes toString throw; the exception is caught and that ware is left
               // out of the sum.
               Double tmp = (Double)Util.get(ware, "customCost");
               try
               {
                 // Summing through BigDecimal of each value's decimal string gives 0.1 + 0.2 = 0.3
                 // exactly, where adding the doubles would give 0.30000000000000004 and fail the
                 // exact comparison below.
                 sum = sum.add(new BigDecimal(tmp.toString()));
               } catch (Exception e)
                 {}
           }
           // Double.equals needs exact equality, and a null declared total never matches, so that
           // case also produces the error.
           if (!new Double(sum.doubleValue()).equals(total))
           {
               ControlError er = new ControlError();
               er.setMessage("Неверна общая таможенная стоимость товаров. Сумма \"Таможенная стоимость (№ 45)\" " +
                             sum.toString()+ " <> " + Format.c(total) +
                             " \"Общ. тамож. стоим. (№ 12)\".");
               er.setName("Общ. тамож. стоим. (№ 12)");
               er.setSeverity(getSeverity());
               er.setControlType(getControlType());
               er.setParent(null);
               list.add(er);

            }
        }

        return list;
    }

    /**
     * Returns the same values that are set on the error above.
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
