/*
 * Reads an ST XML message into an Instance in two SAX passes over the same buffered bytes.
 * TypeHandler first yields a type result, and an instance is created from the type named "ST" plus
 * that result. Handler then fills that instance. One reader, with external entities and external
 * DTD loading turned off, serves both passes by swapping its content handler.
 */
package com.torvaren.customs.activity.imports.xml.st;

import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.lf5.util.StreamUtils;
import org.configurator.Instance;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/* 解析ST的xml报文，并保存至instance */
public class Parser {
	/**
	 * 根据输入流，拜访TypeHandle或Handler取得值put至instance
	 * @param ctx 上下文
	 * @param in 输入流
	 * @return 拜访Handler得到的instance
	 * @throws UJSException 异常实例
	 */
	public static Instance parse(Context ctx,InputStream in)throws UJSException{
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();  
		        // Buffered in memory because the input is parsed twice.
		        StreamUtils.copy(in,out);  
		        XMLReader reader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
				// 不加载外部实体和外部DTD
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				TypeHandler hand = new TypeHandler();
				reader.setContentHandler(hand);
				// Exception here is this package's SAXException subclass, so only that type is
				// swallowed; any other SAXException from this pass goes to the outer handlers.
				try{
					reader.parse(new InputSource(new ByteArrayInputStream(out.toByteArray())));
				}catch(Exception e){
					//不做解析失败处理，尽可能取得类型判定结果
				} 
				Instance dec = null;
				String type=hand.getResult();
				dec=ctx.getTypeFactory().getType("ST"+type).newInstance();
				Handler up = new Handler(ctx,dec);
				reader.setContentHandler(up);
				reader.parse(new InputSource(new ByteArrayInputStream(out.toByteArray())));
				return up.getInstance();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// Each failure is printed and rethrown as an UJSException with an empty message
				// and no cause attached.
				throw new UJSException("");
			} catch (SAXException e) {
				e.printStackTrace();
				throw new UJSException("");
			} catch (IOException e) {
				e.printStackTrace();
				throw new UJSException("");
			}
	}
}
