/*
 * Classifies a TD message in one SAX pass without throwing. startElement recognises root and code
 * elements and raises flags, characters records the text of flagged elements as short Latin codes,
 * and endElement combines those codes into result. Three layouts are handled: the new scheme under
 * td:TransitDeclaration, EPI road or rail under their preliminary-information roots, and the
 * ESADout_CU layout, where only one of the mpo, tdc, ed and EPI flags is set at a time. Parser
 * reads result and the scheme and namespace flags after the pass.
 */
package com.torvaren.customs.activity.imports.xml.td;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/** SAX方式解析TD XML的TypeHandler，非异常方式的判断报文类型 */
public class TypeHandler implements ContentHandler {
	
	/** 是否是新方案报文 */
	boolean isNewScheme = false;
	
	/** 标识当前元素的名称空间是否是非常规名称空间 */
	private boolean isDifferentNamespace = false;
	
	/** 是否是mpo */
	Boolean mpoFlag = false;
	
	/** 是否是tdc */
	Boolean tdcFlag = false;
	
	/** 是否是ed */
	Boolean edFlag = false;
	
	/** 是否是epi预录入 */
	Boolean epiFlag = false;
	
	/** 是否是公路预先信息 */
	Boolean epiAuto = false;
	
	/** 是否是铁路 */
	Boolean epiRW = false;
	
	/** MPO(如有) */
	String mpo = "";
	
	/** TDC(如有) */
	String tdc = "";
	
	/** ED(如有) */
	String ed = "";
	
	/** EPI(如有) */
	String epi = "";
	
	/** EpiAuto(如有) */
	String epiAT = "";
	
	/** EpiRW(如有) */
	String epiRw = "";
	
	/** 判定结果 */
	String result;

	public void setDocumentLocator(Locator locator) {}
	public void startDocument() throws SAXException {}
	public void endDocument() throws SAXException {}
	public void startPrefixMapping(String prefix, String uri)throws SAXException {}
	public void endPrefixMapping(String prefix) throws SAXException {}

	/** 判定当前节点是否是mpo、tdc等
	 * @param localName 元素名称
	 * @param qualifiedName 全称
	 * @param namespaceURI 名称空间URI
	 * @param atts 属性集
	 * @throws SAXException 异常实例 */
	public void startElement(String namespaceURI, String localName,String qualifiedName, Attributes atts)throws SAXException {
		if("td:TransitDeclaration".equals(qualifiedName)){
			this.isNewScheme = true;
		}
		if("atpi:AutoPreliminaryInformation".equals(qualifiedName)){
			this.epiAuto = true;
		}
		if("rwpi:RWPreliminaryInformation".equals(qualifiedName)){
			this.epiRW = true;
		}
		// casdo code elements raise flags only outside EPI road and rail messages.
		if ("casdo:TransitFeatureCode".equals(qualifiedName)
				 && !epiAuto && !epiRW) {
				this.mpoFlag = true;
			}
			if ("casdo:EDocIndicatorCode".equals(qualifiedName)
				&& !epiAuto && !epiRW) {
				this.edFlag = true;
				}
				if ("casdo:TransitProcedureCode".equals(qualifiedName)
				&& !epiAuto && !epiRW) {
				this.tdcFlag = true;
				}
			/* 非常规名称空间解析。 */
		if(qualifiedName != null &&
				qualifiedName.endsWith("ESADout_CU") &&
				!"ESADout_CU:ESADout_CU".equals(qualifiedName)&& //标准约定名称空间在后面的判断中
				("ESADout_CU".equals(qualifiedName) ||
				 qualifiedName.endsWith(":ESADout_CU"))){
			// Matches an unprefixed ESADout_CU or any prefix other than ESADout_CU, such as
			// ns2:ESADout_CU; a name like xESADout_CU without a colon does not match.
			this.isDifferentNamespace = true;
		}
		// Each ESADout_CU code element sets its own flag and clears the others, so text is
		// attributed to the latest code element only.
		if (("ESADout_CU:PPBorderCustoms".equals(qualifiedName))) {
			this.mpoFlag = false;
			this.tdcFlag = false;
			this.edFlag = false;
			epiFlag = true;
		}
		if (("ESADout_CU:CustomsModeCodeMPO".equals(qualifiedName))
				|| ("ESADout_CU:TransitFeature".equals(qualifiedName))) {
			this.mpoFlag = true;
			this.tdcFlag = false;
			this.edFlag = false;
			epiFlag = false;
		}
		if (("ESADout_CU:TransitDirectionCode".equals(qualifiedName))) {
			this.mpoFlag = false;
			this.tdcFlag = true;
			this.edFlag = false;
			epiFlag = false;
		}
		if (("ESADout_CU:ElectronicDocumentSign".equals(qualifiedName))) {
			this.mpoFlag = false;
			this.tdcFlag = false;
			this.edFlag = true;
			epiFlag = false;
		}
	}

	/** 判定指定节点值是否是mpo、tdc等，否则置相关标志位
	 * @param ch 字符
	 * @param length 个数
	 * @param start 起始位置
	 * @throws SAXException 异常 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		String characterData = (new String(ch, start, length)).trim();
		// Blank text and text containing line breaks are skipped, so whitespace between elements
		// changes nothing.
		if ((characterData.indexOf("\n") < 0) && (characterData.length() > 0)) {
			if(this.tdcFlag){
				this.tdc=characterData;
				// Procedure codes are mapped from Cyrillic to Latin: ИМ to Im, ЭК to Ex, ТР to Tr,
				// ВТ to Vt and ТС to Ts; other values are kept as read.
				if("ИМ".equals(this.tdc)){
					this.tdc="Im";
				}
				if("ЭК".equals(this.tdc)){
					this.tdc="Ex";
				}
				if("ТР".equals(this.tdc)){
					this.tdc="Tr";
				}
				if("ВТ".equals(this.tdc)){
					this.tdc="Vt";
				}
				if("ТС".equals(this.tdc)){
					this.tdc="Ts";
				}
			}
			if(this.mpoFlag){
				// Only the text МПО counts; any other text drops the flag so endElement does not
				// treat this element as MPO.
				if ("МПО".equals(characterData) ){
					this.mpo="Mpo";
				}
				else{this.mpoFlag = false;}
			}
			if(this.edFlag){
				this.ed=characterData;
				if("ЭД".equals(this.ed)){
					this.ed="ED";
				}
			}
			if(this.epiFlag){
				epi = "EPI";
			}
			// Any non-blank text anywhere in an EPI road or rail message sets the name, so a
			// message without text leaves the result empty.
			if(this.epiAuto)
			{
				epiAT="EpiAutoDeclaration";
			}
			if(this.epiRW)
			{
				epiRw="EpiRailwayDeclaration";
			}
		}
	}

	/** 根据结束Tag判定报文类型
	 * @param localName 元素名称
	 * @param qualifiedName 全称
	 * @param namespaceURI 名称空间URI
	 * @throws SAXException */
	public void endElement(String namespaceURI, String localName,String qualifiedName) throws SAXException {
		
		if(isNewScheme){
			if("casdo:TransitFeatureCode".equals(qualifiedName)){
				mpoFlag = false;
			}
			if("casdo:EDocIndicatorCode".equals(qualifiedName)){
				this.edFlag = false;
			}
			if("casdo:TransitProcedureCode".equals(qualifiedName)){
				this.tdcFlag = false;
			}
			if("td:TransitDeclaration".equals(qualifiedName)){
				// Computed once at the end of the root: no MPO with export gives EDEx, and
				// otherwise the codes are joined, so MPO with ТР gives MpoTr and no MPO with ИМ
				// gives Im.
				if("".equals(mpo)&&"Ex".equals(tdc)){
					this.result = "EDEx";
				}else{
					this.result = mpo+tdc;
				}
			}
		}else if(epiAuto)
		{
			// Reassigned at every end tag, so the value set at the root end is final.
			this.result = epiAT;
		}
		else if(epiRW)
		{
			this.result = epiRw;
		}
		else{
			/* MPO结束 */
			if(mpoFlag){
				this.result = mpo;
				this.mpoFlag = false;
				this.tdcFlag = false;
				this.edFlag = false;
				epiFlag = false;
				return;
			}
			/* EPI结束 */
			if (tdcFlag || epiFlag) {
				if (!"".equals(epi)) {
					// Once any EPI text is seen, epi stays EPI, so ТР gives TrEPI, ТС gives
					// TrNoTsEPI and other codes fall back to the joined codes.
					if ("Tr".equals(tdc) || "Im".equals(tdc)) {
						this.result = tdc + epi;
					} else if ("Ts".equals(tdc)) {
						this.result = "TrNoTsEPI";
					} else {
						if ("".equals(mpo) && "Ex".equals(tdc)) {
							this.result = "EDEx";
						} else {
							this.result = mpo + tdc;
						}
					}
				} else {
					if ("".equals(mpo) && "Ex".equals(tdc)) {
						this.result = "EDEx";
					} else {
						this.result = mpo + tdc;
					}
				}
				this.mpoFlag = false;
				this.tdcFlag = false;
				this.edFlag = false;
				epiFlag = false;
				return;
			}
		}
	}
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {}
	public void processingInstruction(String target, String data)
			throws SAXException {}
	public void skippedEntity(String name) throws SAXException {}
	
	/**  取判定结果
	 * @return 判定结果 */
	public String getResult(){
		return result;
	}
	
	/** 返回当前元素的名称空间是否是非常规名称空间
	 * @return 当前元素的名称空间是否是非常规名称空间 */
	public boolean isDifferentNamespace() {
		return isDifferentNamespace;
	}
	
	/** 返回是否是新方案报文
	 * @return 是否是新方案报文 */
	public boolean getIsNewScheme(){
		return isNewScheme;
	}
	
	/** 返回是否是公路预先信息
	 * @return  是否是公路预先信息*/
	public boolean getIsEpiAuto()
	{
		return epiAuto;
	}
	
	/** 返回是否是铁路
	 * @return 是否是铁路 */
	public boolean getIsEpiRW()
	{
		return epiRW;
	}
}
