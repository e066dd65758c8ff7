package com.torvaren.customs.request.activity;

import java.util.Base64;

public class Base64XmlDecoder {
    public static String decodeBase64ToXmlString(String base64String) throws Exception {
        if (base64String == null) {
            return null;
        }
     
        // MIME-декодер, как и прежний BASE64Decoder, пропускает переводы строк
        Base64.Decoder decoder = Base64.getMimeDecoder();
        byte[] xmlBytes = decoder.decode(base64String);
        
        // Преобразуем байты в строку, используем UTF-8 для поддержки всех символов
        String rawString = new String(xmlBytes, "UTF-8");
        int firstBracket = rawString.indexOf("<");
        String endMarker = "Notice>";
        int markerIndex = rawString.lastIndexOf(endMarker);
        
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
