/*
 * Scans a goods or transit declaration once and derives a type code from its header: procedure
 * (cp), customs mode (cmc), electronic sign (ed) and correction kind (ck). startElement turns on
 * the flag for the header element just opened and clears the earlier flags. characters maps the
 * text under each active flag to Latin tokens. endElement joins the tokens into result.
 * isNewScheme turns false only when the old root element appears.
 */
package com.torvaren.customs.activity.imports.xml.dt;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/*                  Класс для задачи заголовков дв  (Декларация на товары/транзит)                              */
public class TypeHandler implements ContentHandler {
    /**
     * Set when the first goods item starts and never cleared, so later CustomsProcedureCode
     * elements do not start mode capture.
     */
    boolean isWareProcedure;
    boolean isNewScheme = true;
    
    Boolean cpFlag = false;
    Boolean cmcFlag = false;
    Boolean edFlag = false;
    Boolean currencyFlag = false;
    /**
     * Never cleared once set; it decides whether a correction code of ОБ becomes OB.
     */
    boolean weightFlag = false;

    String cp = "";
    /**
     * Raw procedure text kept before mapping, so cmc can tell ИВ from ИМ even though both map cp
     * to Im.
     */
    String declarationKindCode = "";
    String cmc = "";
    String ed = "";
    String ck = "";

    /**
     * True after any non-empty text arrives while currencyFlag is on; getResult reads it.
     */
    Boolean currency = false;
    Boolean correctionFlag = false;
    
    String result;
    
    /**
     * The remaining ContentHandler callbacks do nothing; only element starts, text and element
     * ends feed the result.
     */
    public void setDocumentLocator(Locator locator) {
    }   
    public void startDocument() throws SAXException {
    }
    public void endDocument() throws SAXException {
    }
    public void startPrefixMapping(String prefix, String uri)
    throws SAXException {
    }
    public void endPrefixMapping(String prefix) throws SAXException {
    }
    public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts) throws SAXException {
	// new edition of xml
	if ("gdgdc:GoodsDeclaration".equals(qualifiedName))
		isNewScheme = true;
		// This is a separate statement despite its indentation and is checked for every element.
		if ("cacdo:GDGoodsItemDetails".equals(qualifiedName))
		isWareProcedure = true;
	// Код таможенной процедуры (Признак вида перемещения  )		
	if ("casdo:DeclarationKindCode".equals(qualifiedName))
		cpFlag = true;
		
	// Until this element, cpFlag stays on across any elements in between, so cp holds the last
	// text chunk seen there.
	if ("casdo:CustomsProcedureCode".equals(qualifiedName)&& (!isWareProcedure) ) {
		cpFlag = false;
		cmcFlag = true;
	}
	if ("casdo:EDocIndicatorCode".equals(qualifiedName)) {
		cpFlag = false;
		cmcFlag = false;
		edFlag = true;
	}
	if ("casdo:ExchangeRate".equals(qualifiedName)) {
		cpFlag = false;
		cmcFlag = false;
		edFlag = false;
		currencyFlag = true;
	}
	if ("catESAD_cu:NetWeightQuantity".equals(qualifiedName)){
		weightFlag = true;
	}
	if ("ESADout_CU:DelcKind".equals(qualifiedName)) {
		cpFlag = false;
		cmcFlag = false;
		edFlag = false;
		currencyFlag = false;
		correctionFlag = true;
	}

	//old edition of xml //
	if ("ESADout_CU:ESADout_CU".equals(qualifiedName))
		isNewScheme = false;

	if ("ESADout_CU:CustomsProcedure".equals(qualifiedName))
		cpFlag = true;
	if ("ESADout_CU:CustomsModeCode".equals(qualifiedName)) {
		cpFlag = false;
		cmcFlag = true;
	}
	if ("ESADout_CU:ElectronicDocumentSign".equals(qualifiedName)) {
		cpFlag = false;
		cmcFlag = false;
		edFlag = true;
	}
	if ("catESAD_cu:ContractCurrencyRate".equals(qualifiedName)) {
		cpFlag = false;
		cmcFlag = false;
		edFlag = false;
		currencyFlag = true;
	}
	if ("catESAD_cu:NetWeightQuantity".equals(qualifiedName)){
		weightFlag = true;
	}
	if ("ESADout_CU:DelcKind".equals(qualifiedName)) {
		cpFlag = false;
		cmcFlag = false;
		edFlag = false;
		currencyFlag = false;
		correctionFlag = true;
	}
    }    
    public void characters(char[] ch, int start, int length)
    throws SAXException  {
	String characterData = new String(ch, start, length).trim();
	// Blank chunks and chunks containing a line break are ignored. Any other chunk is stored under
	// every flag still on.
	if (characterData.indexOf("\n") < 0 && characterData.length() > 0){
	    
		if (cpFlag) {
		    cp = characterData;
		    declarationKindCode = characterData;
		    if("ИМ".equals(cp)) cp = "Im";
		    if("ЭК".equals(cp)) cp = "Ex";
		    if("РС".equals(cp)) cp = "Utilization";
		    if("ИВ".equals(cp)) cp = "Im";
		}

	    if (cmcFlag){
	    	cmc = characterData;
	    	if("УД".equals(cmc)) cmc = "UD";
	    	if("ОТ".equals(cmc)) cmc = "OT";
	    	// An ИВ procedure with mode БТ gives IV instead of BT, so the result is ImIV.
	    	if("БТ".equals(cmc)) {
	    		cmc = "BT";
	    		if("ИВ".equals(declarationKindCode)) cmc = "IV";
	    	}
	    	if("ФЛ".equals(cmc)) cmc = "FL";
	    	if("ЮЛ".equals(cmc)) cmc = "UL";
	    	if("УД".equals(cmc)) cmc = "UD";
	    	if("УЗ".equals(cmc)) cmc = "UZ";
	    	if("УС".equals(cmc)) cmc = "US";
	    	if("УП".equals(cmc)) cmc = "UP";
	    	if("ЗП".equals(cmc)) cmc = "ZP";
	    	if("ВВ".equals(cmc)) cmc = "VV";
	    }
	    if (edFlag) {
	    	ed = characterData;
	    	if("ЭД".equals(ed)){
	    		ed = "ED";
	    	}
	    	else 
	    		if("ОО".equals(ed)){
	    			ed = "";
	    		}
	    }
	    if(correctionFlag) {		    	
		    ck = characterData;
		    // ОБ becomes OB only if no net weight element has appeared. Otherwise, and for any
		    // other value, ck takes the current mode token.
		    if("ОБ".equals(ck) && !weightFlag)
		    	ck = "OB";
		    else ck = cmc;
	    }
	    
	    if (currencyFlag) {
		    currency = true;
	    }
	}
    }

    public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
    	/* Производим операцию конкатенации из собраных выше в char[]
		 *  (в виде String ) трех кодов(ЭД, ПП, РД)				*/
    	if ((!cmcFlag) && (edFlag)){ // Для тех случаев ,когда в xml о статусе ЭД указан, а о виде и типе документа отсутствуют...
    		result = ed + cp + cmc;	
    		cpFlag = false;
    		cmcFlag = false;
    		edFlag = false;
    		correctionFlag = false;
    	}
    	else if (cmcFlag){
    		result = cp + cmc;		         	
    		cpFlag = false;
    		cmcFlag = false;
    		edFlag = false;
    		correctionFlag = false;
    	} else if (correctionFlag) {
    		result = ed + cp + ck;		         	
    		correctionFlag = false;
    		cpFlag = false;
    		cmcFlag = false;
    		edFlag = false;
    	}
    }     
    
    public void ignorableWhitespace(char[] ch, int start, int length)
    throws SAXException {
    }
    public void processingInstruction(String target, String data)
    throws SAXException {
    }
    
    public void skippedEntity(String name) throws SAXException {
    }
    

    
    public String getResult(){
	// Utilization with no currency text puts US in place of the procedure, giving ed + US + cmc.
	// Because cp is rewritten, a repeat call skips this branch and returns the stored result. The
	// result is null when no branch in endElement fired.
	if ("Utilization".equals(cp) && !currency){
	    cp = "US";
	    result = ed + cp + cmc;
	}
	return result;
    }
    
     public boolean getIsNewScheme(){
     return isNewScheme; }
}
