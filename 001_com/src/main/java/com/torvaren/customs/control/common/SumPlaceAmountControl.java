/*
 * Compares the declared number of places with the sum of the wares' place counts; both are stored
 * as strings and parsed to integers. A mismatch gives one error, and a second error listing the
 * wares whose count could not be parsed is added only after a mismatch.
 */
package com.torvaren.customs.control.common;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Проверка равенства графы Общее количество мест с суммой граф 6 для всех товаров
 *
 */
public class SumPlaceAmountControl extends CommonControl
{
    @Override
    public List<ControlError> validate(Map<String,Object> map, Type type, Instance in)
    {

        List<ControlError> list = new ArrayList<ControlError>();

        Collection<Instance> col = (Collection)Util.get(in, "wares");
        if (col != null)
        {
           boolean isEx = false;
           List<Integer> w = new ArrayList<Integer>();
           String pa = (String)Util.get(in, "placeAmount");
           // Stays null when the declared value is missing or not numeric, and then no sum can
           // equal it.
           Integer dp = null;
           try
           {
              dp = new Integer(pa);
           } catch (Exception e)
             {}

           Integer sum = new Integer(0);
           // Ware positions are counted from 1 and reported in the second message.
           int i = 1;
           for (Instance ware : col)
           {
               String tmp = (String)Util.get(ware, "placeAmount");
               try
               {
                 // A missing or non-numeric count throws, leaves the sum unchanged and records the
                 // ware's position.
                 sum = new Integer(sum.intValue() + new Integer(tmp).intValue());
               } catch (Exception e)
                 {
                   isEx = true;
                   w.add(i);
                 }
               i++;
           }
           // With counts "3", "x", "2" and a declared "5", the sum is 5, so nothing is reported
           // even though ware 2 is not numeric. With a declared "6", the message reads "5<>6",
           // followed by a list "[2 ]".
           if (!sum.equals(dp))
           {
               ControlError er = new ControlError();
               er.setMessage("Cумма граф по товарам \"Количество мест\" не совпадает с графой \"Количество мест (№6)\". " +
                             sum+ "<>" + dp);
               er.setName("Количество мест (№6)");
               // These values are the same as getSeverity and getControlType.
               er.setSeverity((short) 2);
               er.setControlType((short) 2);
               er.setParent(null);
               list.add(er);
               // The note about non-numeric values has its own severity 3 and control type 1 and
               // appears only alongside the mismatch error.
               if (isEx)
               {
                   er = new ControlError();
                   StringBuffer sb = new StringBuffer();
                   sb.append("Обратите внимание в товарах [");
                   for (Integer ind : w)
                   {
                       sb.append(ind + " ");
                   }
                   sb.append("] в графе \"Количество мест\" стоит не числовое значение.");
                   er.setMessage(sb.toString());
                   er.setName("Количество мест (№6)");
                   er.setSeverity((short) 3);
                   er.setControlType((short) 1);
                   er.setParent(null);
                   list.add(er);
               }
            }
        }

        return list;
    }

    public short getControlType()
    {
        return 2;
    }

    public short getSeverity()
    {
        return 2;
    }

}
