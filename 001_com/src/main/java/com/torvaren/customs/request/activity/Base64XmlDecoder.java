package com.torvaren.customs.request.activity;

import sun.misc.BASE64Decoder;

public class Base64XmlDecoder {
    public static String decodeBase64ToXmlString(String base64String) throws Exception {
        if (base64String == null) {
            return null;
        }
     
        // Используем sun.misc.BASE64Decoder
        BASE64Decoder decoder = new BASE64Decoder();
        byte[] xmlBytes = decoder.decodeBuffer(base64String);
        
        // Преобразуем байты в строку, используем UTF-8 для поддержки всех символов
        String rawString = new String(xmlBytes, "UTF-8");
        int firstBracket = rawString.indexOf("<");
        String endMarker = "Notice>";
        int markerIndex = rawString.indexOf(endMarker);
        
        int lastBracket = -1;
        if (markerIndex != -1) {  // если маркер найден
            lastBracket = markerIndex + endMarker.length() - 1; // индекс последнего символа маркера
        } else {
            //в противном случае ищем последнюю закрывающую скобку
            lastBracket = rawString.lastIndexOf(">");
        }
        if (firstBracket != -1 && lastBracket != -1 && firstBracket < lastBracket) {
            return rawString.substring(firstBracket, lastBracket + 1);
        }
        return rawString;
    }
}
