/*
 * Spells a money amount in uppercase Russian words with its currency, for printed forms. The
 * constructor keeps the amount as a BigDecimal made from its decimal text. num2str rounds it to
 * two decimal places and spells the fraction. It then splits the whole part into groups of three
 * digits and spells each group with its scale word. morph picks the grammatical form of a unit
 * word from the count before it.
 */
package com.torvaren.customs.activity.gc;

import com.torvaren.customs.util.Util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;

import org.configurator.Instance;

public class NumbersInWords {
		private BigDecimal amount;
		    
		/**
		 * Going through String.valueOf keeps the short decimal text of the double, so 0.1 becomes
		 * exactly 0.1 rather than its binary expansion.
		 */
		public NumbersInWords(double amount) {
		  String sAmount = String.valueOf(amount);
		  if (!sAmount.contains("."))
		    sAmount += ".0";
		  this.amount = new BigDecimal(sAmount);
		}
		  
		/** 
		  * Возвращает сумму в виде строки
		  * @param instance Документ с кодом валюты
		  * @param currencyName Название валюты для прочих кодов
		  * @return Введённая сумма прописью с указанием валюты
		 */
		  public String num2str(Instance instance, String currencyName) {
		    String cur = (String) Util.get(instance, "currency.alpha3");
		    // Единицы
		    String[][] sEd = { 
		        { "", "ОДИН","ДВА","ТРИ","ЧЕТЫРЕ","ПЯТЬ", "ШЕСТЬ", "СЕМЬ", "ВОСЕМЬ", "ДЕВЯТЬ"},
		        { "", "ОДНА","ДВЕ","ТРИ","ЧЕТЫРЕ","ПЯТЬ", "ШЕСТЬ", "СЕМЬ", "ВОСЕМЬ", "ДЕВЯТЬ"}
		    };
		    // Word forms for 1, 2-4 and 5+ of the whole and fraction units; BYN and RUB set
		    // feminine, so fractions use ОДНА and ДВЕ. Any other code uses currencyName for every
		    // whole form and "-" for every fraction form.
		    String nominativeCap = null, genetiveCap = null, plural = null, nominativeFrac = null, genetiveFrac = null, pluralFrac = null;
		    boolean feminine = false;
		    if (cur.equals("BYN")) {
		    	nominativeCap = "БЕЛОРУССКИЙ РУБЛЬ";
		    	genetiveCap = "БЕЛОРУССКИХ РУБЛЯ";
		    	plural = "БЕЛОРУССКИХ РУБЛЕЙ";
		    	nominativeFrac = "КОПЕЙКА";
		    	genetiveFrac = "КОПЕЙКИ";
		    	pluralFrac = "КОПЕЕК";
		    	feminine = true;
		    } else	if (cur.equals("RUB")) {
		    	nominativeCap = "РОССИЙСКИЙ РУБЛЬ";
		    	genetiveCap = "РОССИЙСКИХ РУБЛЯ";
		    	plural = "РОССИЙСКИХ РУБЛЕЙ";
		    	nominativeFrac = "КОПЕЙКА";
		    	genetiveFrac = "КОПЕЙКИ";
		    	pluralFrac = "КОПЕЕК";
		    	feminine = true;
		    } else if (cur.equals("USD")) {
		      nominativeCap = "ДОЛЛАР";
		      genetiveCap = "ДОЛЛАРА";
		      plural = "ДОЛЛАРОВ";
		      nominativeFrac = "ЦЕНТ";
		      genetiveFrac = "ЦЕНТА";
		      pluralFrac = "ЦЕНТОВ";
		    } else if (cur.equals("EUR")) {
		      nominativeCap = "ЕВРО";
		      genetiveCap = "ЕВРО";
		      plural = "ЕВРО";
		      nominativeFrac = "ЕВРОЦЕНТ";
		      genetiveFrac = "ЕВРОЦЕНТА";
		      pluralFrac = "ЕВРОЦЕНТОВ";
		    } else {
		      nominativeCap = currencyName;
		      genetiveCap = currencyName;
		      plural = currencyName;
		      nominativeFrac = "-";
		      genetiveFrac = "-";
		      pluralFrac = "-";    
		    }
		    // Сотни
		    String[] sSot = { "", "СТО", "ДВЕСТИ", "ТРИСТА", "ЧЕТЫРЕСТА", 
		                     "ПЯТЬСОТ", "ШЕСТЬСОТ", "СЕМЬСОТ", "ВОСЕМЬСОТ", "ДЕВЯТЬСОТ"};
		    
		    // 10-20
		    String[] sDesEd = { "", "ДЕСЯТЬ", "ОДИННАДЦАТЬ", "ДВЕНАДЦАТЬ", "ТРИНАДЦАТЬ", 
		                       "ЧЕТЫРНАДЦАТЬ", "ПЯТНАДЦАТЬ", "ШЕСТНАДЦАТЬ", "СЕМНАДЦАТЬ", "ВОСЕМНАДЦАТЬ", "ДЕВЯТНАДЦАТЬ", "ДВАДЦАТЬ" };
		    
		    // Десятки
		    String[] sDes = { "", "ДЕСЯТЬ", "ДВАДЦАТЬ", "ТРИДЦАТЬ", "СОРОК", "ПЯТЬДЕСЯТ", 
		                    "ШЕСТЬДЕСЯТ", "СЕМЬДЕСЯТ", "ВОСЕМЬДЕСЯТ", "ДЕВЯНОСТО" };
		    // Разряды
		    String[][] sRa = { { nominativeFrac, genetiveFrac, pluralFrac, "1" },
		                      { nominativeCap, genetiveCap, plural, "0" },
		                      { "ТЫСЯЧА", "ТЫСЯЧИ", "ТЫСЯЧ", "1" },
		                      { "МИЛЛИОН", "МИЛЛИОНА", "МИЛЛИОНОВ", "0" },
		                      { "МИЛЛИАРД", "МИЛЛИАРДА", "МИЛЛИАРДОВ", "0" },
		                      { "ТРИЛЛИОЛ", "ТРИЛЛИОНА", "ТРИЛЛИОНОВ", "0" }
		    };
		     
		    String o = ""; 
		    // After rounding to scale 2 the plain text always has two fraction digits, e.g. 12.345
		    // becomes 12.35, giving rub 12 and moi [12, 35].
		    BigDecimal rounded = amount.setScale(2, RoundingMode.HALF_UP);
		    long rub = rounded.longValue();
		    String[] moi = rounded.toPlainString().split("\\.");
		    long kop = 0;
		    String exchange = null;
		    if (moi.length>1){
		      kop = Long.valueOf(moi[1]);
		      // A one-digit fraction that does not start with zero, such as "5", is read as tenths
		      // and becomes 50.
		      if (!moi[1].substring(0,1).equals("0") && kop < 10) kop = kop *10;
		      Integer desc = (int) kop; 
		      // A kop of 0 gives an empty word, so no fraction is printed later; 10-19 index
		      // sDesEd by kop-9 (15 gives ПЯТНАДЦАТЬ), and 20 and up join tens and units (45 gives
		      // СОРОК ПЯТЬ).
		      if (kop < 10){if (feminine){exchange = sEd[1][desc];} else {exchange = sEd[0][desc];}} 
		      else if (kop >= 10 && kop < 20)
		        exchange = sDesEd[desc-9]; 
		      else if  (kop >= 20){
		        if (feminine) exchange  = sDes[desc/10] + " " + sEd[1][desc % 10]; else exchange  = sDes[desc/10] + " " + sEd[0][desc % 10];
		      } 
		      String sKop = String.valueOf(kop);
		      if (sKop.length() == 1) sKop = "0" + sKop ;
		    }
		    long x = rub;
		    

		    ArrayList segments = new ArrayList (); 
		      
		    // Groups are taken from the low end and then reversed, so 1234567 becomes [1, 234,
		    // 567], most significant first.
		    while (x> 999) {
		      long q = x / 1000;
		      segments.add(x - q * 1000);
		      x = q;
		    }
		    segments.add(x);
		    Collections.reverse(segments);
		        
		    // A zero whole part reads as НОЛЬ with the plural unit word, e.g. 0.25 USD gives НОЛЬ
		    // ДОЛЛАРОВ ДВАДЦАТЬ ПЯТЬ ЦЕНТОВ.
		    if (rub == 0) {
		      o = "НОЛЬ " + morph(0, sRa[1][0], sRa[1][1], sRa[1][2]);
		      if (exchange != null && !exchange.equals("")){
		        o = o + " " + exchange + " " + morph(kop, sRa[0][0], sRa[0][1], sRa[0][2]);
		      }
		      return o; 
		    }
		    
		    // Rows of sRa are indexed by group level: 0 is the fraction, 1 the whole units, 2
		    // thousands, and so on up to 5. The last column picks the feminine (1) or masculine
		    // (0) row of sEd. lev starts at the group count, so five groups, meaning amounts below
		    // 10^15, are the most that have a row.
		    int lev = segments.size();
		    
		    for (int i=0; i<segments.size(); i++) {
		        int feminine2 = Integer.valueOf(sRa[lev][3]);
		        
		        int ri = Integer.valueOf(segments.get(i).toString());
		        // Empty higher groups are skipped along with their scale word, so 1000000 prints
		        // no ТЫСЯЧ; the last group still prints its unit word even when it is zero.
		        if (ri == 0 && lev>1) { 
		            lev -= 1; 
		            continue; 
		        }
		     
		        String rs = String.valueOf(ri);
		        // Padding to three digits lets r1, r2 and r3 be read as hundreds, tens and units.
		        if (rs.length() == 1) rs = "00" + rs;
		     
		        if (rs.length() == 2) rs = "0" + rs;
		        int r1 = Integer.valueOf(rs.substring(0,1));
		        int r2 = Integer.valueOf(rs.substring(1,2));
		        int r3 = Integer.valueOf(rs.substring(2,3)); 
		     
		        int r22 = Integer.valueOf(rs.substring(1,3)); 
		        
		        if (ri > 99)
		        	o = o + sSot[r1] + " ";
		        
		        // When the last two digits are above 20 they take a tens word plus a units word.
		        // Values from 10 to 20 use sDesEd, where 20 maps to index 11, and values below 10
		        // take only a units word.
		        if (r22 > 20) {
		        	o = o + sDes[r2] + " ";
		        	o = o + sEd[feminine2][r3] + " ";
		        }
		        else {
		        	if (r22 > 9) 
		        		o = o + sDesEd[r22-9] + " ";
		        	else {
		        		o = o + sEd[feminine2][r3] + " ";
		        	} 
		        }
		        
		        // Trace for 21.50 BYN: the single group 21 gives ДВАДЦАТЬ ОДИН and morph(21) picks
		        // БЕЛОРУССКИЙ РУБЛЬ; the fraction then adds ПЯТЬДЕСЯТ КОПЕЕК.
		        o = o + morph(ri, sRa[lev][0], sRa[lev][1], sRa[lev][2]) + " ";
		        lev -= 1; 
		    }
		    if (exchange != null && !exchange.equals(""))
		    	o = o + exchange + " " + morph(kop, sRa[0][0], sRa[0][1], sRa[0][2]);
		    
		    // Empty words leave runs of spaces, which are collapsed here; a trailing space may
		    // remain.
		    o = o.replaceAll(" {2,}", " ");
		    return o;
		} 
		
		public static String morph(long n, String f1, String f2, String f5) {
		  // Only the last two digits matter: 11-19 take f5, a last digit of 2-4 takes f2, 1 takes
		  // f1, and 0 or 5-9 take f5. So 21 gives f1, 12 gives f5 and 3 gives f2.
		  n = Math.abs(n) % 100;
		  long n1 = n % 10;
		  if (n > 10 && n < 20) return f5;
		  if (n1 > 1 && n1 < 5) return f2;
		  if (n1 == 1) return f1;
		  return f5;
		}
}
