/*
 * Adds up the net weights of all wares and always reports the total as an informational message
 * when a ware collection exists. No comparison is made, so nothing is ever rejected here.
 */
package com.torvaren.customs.control.common;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Определение суммы граф 38 для всех товаров
 *
 */
public class SumNettoWeightControl extends CommonControl
{
    @Override
    public List<ControlError> validate(Map<String,Object> map, Type type, Instance in)
    {
        List<ControlError> list = new ArrayList<ControlError>();

        Collection<Instance> col = (Collection)Util.get(in, "wares");
        if (col != null)
        {
           // The sum starts at zero, so an empty ware collection still gives a message with total
           // 0.
           BigDecimal sum = new BigDecimal("0");

           for (Instance ware : col)
           {
               Double tmp = (Double)Util.get(ware, "netWeight");
               try
               {
                 // Weights 1.5 and 2.25 give "3.75"; a null weight throws inside the try and is
                 // left out.
                 sum = sum.add(new BigDecimal(tmp.toString()));
               } catch (Exception e)
                 {}
           }

           ControlError er = new ControlError();
           er.setMessage("Обратите внимание cумма граф \"Вес нетто (№ 38)\" НЕТТО КГ = " +
                         sum.toString() + " КГ");
           er.setName("Вес нетто (кг) (№ 38)");
           // The severity and control type are written as literals that match getSeverity and
           // getControlType.
           er.setSeverity((short) 4);
           er.setControlType((short) 0);
           er.setParent(null);
           list.add(er);
        }

        return list;
    }

    public short getControlType()
    {
        return 0;
    }

    public short getSeverity()
    {
        return 4;
    }

}
