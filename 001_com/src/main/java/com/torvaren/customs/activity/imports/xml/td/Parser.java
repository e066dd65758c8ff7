/*
 * Reads a TD XML message into an Instance. A TypeHandler pass over the buffered bytes classifies
 * the message, and a JAXB round trip rewrites it when the ESADout_CU root uses a non-standard
 * prefix. A second pass, with a Handler chosen by scheme, fills an instance created from the
 * classified type. The type pass must finish before the type name, the handler class and the bytes
 * for the second pass are picked. The filled instance then gets filter fields from the original
 * bytes.
 */
package com.torvaren.customs.activity.imports.xml.td;

import com.torvaren.customs.converter.xml.XMLUtil;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.bind.JAXBException;

import org.apache.log4j.lf5.util.StreamUtils;
import org.configurator.Instance;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import ru.customs.information.customsdocuments.esadout_cu._5_12.ESADoutCUType;
import ru.customs.information.customsdocuments.esadout_cu._5_12.ObjectFactory;

/* 解析TD的xml报文，并保存至instance */
public class Parser {
	/**
	 * 根据输入流，拜访TypeHandle或Handler取得值put至instance
	 * @param ctx 上下文
	 * @param in 输入流
	 * @return 拜访Handler得到的instance
	 * @throws UJSException 异常实例
	 */
	public static Instance parse(Context ctx,InputStream in)throws UJSException,JAXBException{
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();  
		        StreamUtils.copy(in,out);  
		        XMLReader reader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
				// 不加载外部实体和外部DTD
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				TypeHandler hand = new TypeHandler();
				reader.setContentHandler(hand);
				// Only this package's Exception subclass is swallowed here; other SAXExceptions go
				// to the outer handlers, and if the pass stops early the result may still be
				// unset.
				try{
					reader.parse(new InputSource(new ByteArrayInputStream(out.toByteArray())));
				}catch(Exception e){
					//不做解析失败处理，尽可能取得类型判定结果
				} 
				byte[] declarationBytes = out.toByteArray();
				//根据非常规namespace解析
				if (hand.isDifferentNamespace()) {
					// The message is unmarshalled, rewrapped through ObjectFactory.createESADoutCU
					// and marshalled again. The type pass is then rerun on the new bytes so the
					// flags come from the rewritten element names.
					String xmlDeclaration = new String(declarationBytes, "UTF-8");
					ESADoutCUType declaration = (ESADoutCUType) XMLUtil.unmarshal(ESADoutCUType.class, xmlDeclaration);
					ObjectFactory factory = new ObjectFactory();
					String newXmlDeclaration = XMLUtil.toXmlString(factory.createESADoutCU(declaration));
					declarationBytes = newXmlDeclaration.getBytes("UTF-8");
					hand = new TypeHandler();
					reader.setContentHandler(hand);
					try {
						reader.parse(new InputSource(new ByteArrayInputStream(declarationBytes)));
					} catch (Exception e) {
						// 不做解析失败处理，尽可能取得类型判定结果
					}
				}
				Instance dec = null;
				String type=hand.getResult();
				// EPI road and rail results are already full type names, such as
				// EpiAutoDeclaration; other results get the TD prefix, so MpoTr becomes TDMpoTr.
				if(hand.getIsEpiAuto()==false&&hand.getIsEpiRW()==false){
					dec=ctx.getTypeFactory().getType("TD"+type).newInstance();
				}
				else
				{
					dec=ctx.getTypeFactory().getType(type).newInstance();
				}
				Handler up = null;
				// New scheme takes precedence over EPI road, which takes precedence over EPI rail;
				// Handler is the default.
				if(hand.getIsNewScheme()){
					up = new HandlerForNewScheme(ctx,dec);
				}
				else if(hand.getIsEpiAuto())
				{
					up = new HandlerForEpiAuto(ctx,dec);
				}
				else  if(hand.getIsEpiRW())
				{
					up = new HandlerForEpiRW(ctx,dec);
				}
				else
				{
					up = new Handler(ctx,dec);
				}
				reader.setContentHandler(up);
				reader.parse(new InputSource(new ByteArrayInputStream(declarationBytes)));
				Instance ins = up.getInstance();
				// Gets out, the bytes as first read, even when the second parse used rewritten
				// bytes.
				up.setFieldsForFilters(ins,out);
				return ins;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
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
