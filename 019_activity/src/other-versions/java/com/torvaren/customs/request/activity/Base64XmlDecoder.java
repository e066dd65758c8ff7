/*
 * Decodes a Base64 message into an XML string by reading the decoded bytes as UTF-8.
 */
package com.torvaren.customs.request.activity;

import sun.misc.BASE64Decoder;

/**
 * 对报文做base64解码
 *
 */
public class Base64XmlDecoder {
	

	public static String decodeBase64ToXmlString(String base64String) throws Exception {
		// Null input yields null instead of an exception.
		if (null == base64String) {
			return null;
		}
		// A new decoder is created on each call, so no state is shared between calls.
		BASE64Decoder decoder = new BASE64Decoder();
		byte[] xmlBytes = decoder.decodeBuffer(base64String);
		// 使用 UTF-8 编码反解为字符串
		return new String(xmlBytes, "UTF-8");
	}
}
