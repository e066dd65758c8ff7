package com.torvaren.customs.activity.imports.xml.st;

import org.xml.sax.SAXException;

/* 异常，用于ST导入的xml文件解析报错 */
public class Exception extends SAXException{
	
    /** 构造无内容、描述的Exception */
    public Exception(){super();}
    /** 根据message构造Exception */
    public Exception(String message){super(message);}
    /** 根据异常构造Exception */
    public Exception(Exception e){super(e);}
    /** 根据message和异常构造Exception */
    public Exception(String message,Exception e){super(message,e);}
}
