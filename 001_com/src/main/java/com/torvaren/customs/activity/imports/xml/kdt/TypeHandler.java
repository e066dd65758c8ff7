/*
 * SAX content handler for a first parse pass that derives a declaration type string and a scheme
 * flag from element qualified names. The procedure code text becomes cp, with two Cyrillic codes
 * turned into Im and Ex, and the mode code text becomes cmc; result is their concatenation. A cost
 * change value other than "0" inside a goods item of an Im declaration makes getResult report "Ts"
 * instead. Names are matched by their literal prefixes, so documents using other prefixes are not
 * recognised.
 */
package com.torvaren.customs.activity.imports.xml.kdt;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class TypeHandler implements ContentHandler{

	/**
	 * Stays true unless a KDTout:CustomsProcedure element is seen.
	 */
	private boolean isNewScheme = true;
    private Boolean cpFlag = false;
    private Boolean cmcFlag = false;
    private boolean isGoods=false;
    private boolean isCustCostChanges=false;
    private boolean isKTS=false;
    private String cp = "";
    private String cmc = "";
	private String result;
	
	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	
	public void startElement(String namespaceURI, String localName,String qualifiedName, Attributes atts) throws SAXException {
        // Each code element is flagged only while its value is still empty, so only the first
        // occurrence of each is captured.
        if ("gdgdc:GoodsDeclaration".equals(qualifiedName)) isNewScheme = true;
        if ("casdo:DeclarationKindCode".equals(qualifiedName) && cp.length() == 0) {
            cpFlag = true;
        }
        if ("casdo:CustomsProcedureCode".equals(qualifiedName) && cmc.length() == 0) {
            cpFlag = false;
            cmcFlag = true;
        }
        if(qualifiedName.equals("cacdo:GDGoodsItemDetails")) isGoods = true;
        if(isGoods)
            if(qualifiedName.equals("casdo:CustomsCostChangeCode")) 
                isCustCostChanges = true;
        
        if ("KDTout:CustomsProcedure".equals(qualifiedName) && cp.length() == 0) {
            cpFlag = true;
            isNewScheme = false;
        }
        if ("KDTout:CustomsModeCode".equals(qualifiedName) && cmc.length() == 0) {
            cpFlag = false;
            cmcFlag = true;
        }
        if(qualifiedName.equals("KDTout:KDToutGoods")) isGoods = true;
        if(isGoods)
            if(qualifiedName.equals("KDTout:CustCostChanges")) 
                isCustCostChanges = true;
	}

	
	public void characters(char[] ch, int start, int length) throws SAXException {
        String characterData = new String(ch, start, length).trim();
        // Trimmed text that still holds a line break is ignored for the codes.
        if (characterData.indexOf("\n") < 0 && characterData.length() > 0) {

            if (cpFlag) {
                cp = characterData;
                if ("ИМ".equals(cp)) {
                    cp = "Im";
                }
                if ("ЭК".equals(cp)) {
                    cp = "Ex";
                }
            }

            if (cmcFlag) {
                cmc = characterData;
            }
        }
        // Checked for every text chunk after trimming; any chunk other than exactly "0" sets isKTS
        // once cp is Im.
        if(isCustCostChanges){
            if(!"0".equals(characterData) && "Im".equals(cp)){
                isKTS=true;
            }
        }
	}

	
	public void endElement(String namespaceURI, String localName,String qualifiedName) throws SAXException {
        if (isGoods) {
            if (qualifiedName.equals("KDTout:CustCostChanges")) {
                isCustCostChanges = false;
            }
        }

        if (qualifiedName.equals("KDTout:KDToutGoods")) {
            isGoods = false;
        }

        if (isGoods) {
            if (qualifiedName.equals("casdo:CustomsCostChangeCode")) {
                isCustCostChanges = false;
            }
        }
        if (qualifiedName.equals("cacdo:GDGoodsItemDetails")) {
            isGoods = false;
        }

        // Both branches do the same thing. At every end tag result becomes cp + cmc and both flags
        // clear, so a code is captured only up to its own closing tag. Example: cp "Im" and cmc
        // "40" give "Im40".
        if (!cmcFlag) {
            result = cp + cmc;
            cpFlag = false;
            cmcFlag = false;
        } else {
            result = cp + cmc;
            cpFlag = false;
            cmcFlag = false;
        }
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
	}
	
	/**
	 * isKTS overrides the computed type; result is null until some element has closed.
	 */
	public String getResult(){
		return isKTS ? "Ts" : result;
	}
    public boolean getIsNewScheme() {
        return isNewScheme;
    }
}
