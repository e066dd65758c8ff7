package com.torvaren.customs.control.utils;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ControlProcedures {

    /**
     * Characters of the value that match the regular expression of forbidden characters, each
     * once, in the order of their first occurrence and separated by ", ". For the VIN check
     * "[^A-HJ-NPR-Z0-9]" the value "1Io9" gives "I, o". An empty string means that no character
     * is forbidden; a null value gives an empty string too.
     */
    public static String getNotValidSymbols(String value, String regexOfForbidden) {
        if (value == null) {
            return "";
        }
        Set<String> symbols = new LinkedHashSet<String>();
        Matcher matcher = Pattern.compile(regexOfForbidden).matcher(value);
        while (matcher.find()) {
            symbols.add(matcher.group());
        }
        StringBuilder result = new StringBuilder();
        for (String symbol : symbols) {
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append(symbol);
        }
        return result.toString();
    }
}
