/*
 * Supplies fixed XML namespace prefixes to the JAXB reference implementation's marshaller, so that
 * the documents it writes use stable short prefixes instead of generated ones. A static table
 * keyed by the full namespace URI is filled once when the class is initialized, and
 * getPreferredPrefix only reads it afterwards. Many URIs that differ only in their version suffix
 * share one prefix, so each schema family keeps its prefix across versions. Any URI missing from
 * the table gets the marshaller's own suggestion back unchanged.
 */
package com.torvaren.customs.utils.xml;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * The marshaller calls getPreferredPrefix while writing, for each namespace it needs to declare,
 * so the class keeps no state of its own beyond the shared table.
 */
public class NamespaceMapper extends NamespacePrefixMapper {
	
	/**
	 * Maps a complete namespace URI string to its prefix. Keys are compared with String equality,
	 * so the version part counts: a schema version not listed here does not inherit its family's
	 * prefix. Because the field is static, one table serves every instance.
	 */
	static final Map<String, String> prefixes = new HashMap<>();
	
	static {
		
		//urn:customs.ru
		prefixes.put("urn:customs.ru:Information:CustomsDocuments:ESADout_CU:5.8.0","ESADout_CU");
        // Each document family appears once per supported version with the same prefix; for
        // example, the 5.8.0, 5.10.0, 5.11.0 and 5.12.0 URIs of this family all resolve to
        // "KDTout".
        prefixes.put("urn:customs.ru:Information:CustomsDocuments:KDTout:5.8.0","KDTout");
        prefixes.put("urn:customs.ru:Information:CustomsDocuments:DTSout_CU:5.8.0","DTSout_CU");
        prefixes.put("urn:customs.ru:CUESADCommonAggregateTypesCust:5.8.0","catESAD_cu");
        prefixes.put("urn:customs.ru:CUESADDTSCommonAggregateTypes:5.8.0","cat_EDTS_cu");
        prefixes.put("urn:customs.ru:CUESADCommonLeafTypes:5.8.0","cltESAD_cu");
        prefixes.put("urn:customs.ru:CommonAggregateTypes:5.8.0","cat_ru");
        prefixes.put("urn:customs.ru:CommonLeafTypes:5.8.0","clt_ru");
        // The 5.10.0 entries repeat the 5.8.0 set. The leaf-type and common-type URIs are listed
        // for 5.8.0 and 5.10.0 only, so their 5.11.0 and 5.12.0 URIs fall through to the
        // suggestion.
        prefixes.put("urn:customs.ru:Information:CustomsDocuments:ESADout_CU:5.10.0","ESADout_CU");
        prefixes.put("urn:customs.ru:Information:CustomsDocuments:KDTout:5.10.0","KDTout");
        prefixes.put("urn:customs.ru:Information:CustomsDocuments:DTSout_CU:5.10.0","DTSout_CU");
        prefixes.put("urn:customs.ru:CUESADCommonAggregateTypesCust:5.10.0","catESAD_cu");
        prefixes.put("urn:customs.ru:CUESADDTSCommonAggregateTypes:5.10.0","cat_EDTS_cu");
        prefixes.put("urn:customs.ru:CUESADCommonLeafTypes:5.10.0","cltESAD_cu");
        prefixes.put("urn:customs.ru:CommonAggregateTypes:5.10.0","cat_ru");
        prefixes.put("urn:customs.ru:CommonLeafTypes:5.10.0","clt_ru");
        prefixes.put("urn:customs.ru:Information:CustomsDocuments:ESADout_CU:5.11.0","ESADout_CU");
        prefixes.put("urn:customs.ru:Information:CustomsDocuments:KDTout:5.11.0","KDTout");
        prefixes.put("urn:customs.ru:Information:CustomsDocuments:DTSout_CU:5.11.0","DTSout_CU");
        prefixes.put("urn:customs.ru:CUESADCommonAggregateTypesCust:5.11.0","catESAD_cu");
        prefixes.put("urn:customs.ru:CUESADDTSCommonAggregateTypes:5.11.0","cat_EDTS_cu");
        prefixes.put("urn:customs.ru:Information:CustomsDocuments:ESADout_CU:5.12.0","ESADout_CU");
        prefixes.put("urn:customs.ru:Information:CustomsDocuments:KDTout:5.12.0","KDTout");
        prefixes.put("urn:customs.ru:Information:CustomsDocuments:DTSout_CU:5.12.0","DTSout_CU");
        prefixes.put("urn:customs.ru:CUESADCommonAggregateTypesCust:5.12.0","catESAD_cu");
        prefixes.put("urn:customs.ru:CUESADDTSCommonAggregateTypes:5.12.0","cat_EDTS_cu");        
        
        //urn
        prefixes.put("urn:BY:GuaranteeCertificate:1.0.0","gc");
        prefixes.put("urn:CU:CommonAggregateTypes:1.0.1","cat");
        prefixes.put("urn:BY:GuaranteeCertificate:1.0.1","gc");
        prefixes.put("urn:CU:CommonAggregateTypes:1.0.1.1","cat");
        
        prefixes.put("urn:customs.ru:Information:CustomsDocuments:PIAirInformationCU:5.12.0","pia");
        
        // From here on the keys carry a "v" before the version; "gra" ends up covering v1.0.0
        // through v1.4.0, with the later versions added further down.
        prefixes.put("urn:EEC:R:031:GoodsReleaseApplication:v1.0.0","gra");
        prefixes.put("urn:EEC:R:031:GoodsReleaseApplication:v1.1.0","gra");
        prefixes.put("urn:EEC:M:SimpleDataObjects:v0.4.6","csdo");
        prefixes.put("urn:EEC:M:CA:SimpleDataObjects:v1.4.4","casdo");
        prefixes.put("urn:EEC:M:CA:ComplexDataObjects:v1.4.4","cacdo");
        prefixes.put("urn:EEC:M:ComplexDataObjects:v0.4.6","ccdo");
        
		// Entries are not kept in version order. A new version can be put anywhere in this block,
		// since a HashMap has no order and lookup only needs the key to be present.
		prefixes.put("urn:EEC:R:036:GoodsDeclaration:v1.0.0","gd");
		prefixes.put("urn:EEC:R:037:GoodsDeclarationCorrection:v1.0.0","gdc");
		prefixes.put("urn:EEC:R:038:CustomsValueDeclaration:v1.0.0","cvd");
		prefixes.put("urn:EEC:R:036:GoodsDeclaration:v1.0.1","gd");
		prefixes.put("urn:EEC:M:SimpleDataObjects:v0.4.8","csdo");
		prefixes.put("urn:EEC:M:CA:SimpleDataObjects:v1.4.11","casdo");
		prefixes.put("urn:EEC:M:CA:ComplexDataObjects:v1.4.11","cacdo");
		prefixes.put("urn:EEC:M:ComplexDataObjects:v0.4.8","ccdo");
		prefixes.put("urn:EEC:R:037:GoodsDeclarationCorrection:v1.0.1","gdc");
		prefixes.put("urn:EEC:R:038:CustomsValueDeclaration:v1.0.1","cvd");
		prefixes.put("urn:EEC:M:CA:SimpleDataObjects:v1.4.10","casdo");
		prefixes.put("urn:EEC:M:CA:ComplexDataObjects:v1.4.10","cacdo");
		prefixes.put("urn:EEC:R:043:ExpressCargoDeclaration:v1.0.0","ecd");
		prefixes.put("urn:EEC:R:043:ExpressCargoDeclaration:v2.0.0","ecd");
		prefixes.put("urn:EEC:R:043:ExpressCargoDeclaration:v2.1.0","ecd");
		prefixes.put("urn:EEC:R:036:GoodsDeclaration:v1.0.2","gd");
		prefixes.put("urn:EEC:M:CA:ComplexDataObjects:v1.4.13","cacdo");
		prefixes.put("urn:EEC:M:CA:SimpleDataObjects:v1.4.13","casdo");
		prefixes.put("urn:EEC:M:ComplexDataObjects:v0.4.9","ccdo");
		prefixes.put("urn:EEC:M:SimpleDataObjects:v0.4.9","csdo");
		prefixes.put("urn:EEC:R:036:GoodsDeclaration:v1.1.0","gd");
		prefixes.put("urn:EEC:M:CA:ComplexDataObjects:v1.5.1","cacdo");
		prefixes.put("urn:EEC:M:CA:SimpleDataObjects:v1.5.1","casdo");
		prefixes.put("urn:EEC:M:ComplexDataObjects:v0.4.10","ccdo");
		prefixes.put("urn:EEC:M:SimpleDataObjects:v0.4.10","csdo");
		prefixes.put("urn:EEC:R:037:GoodsDeclarationCorrection:v1.0.2","gdc");
		prefixes.put("urn:EEC:R:037:GoodsDeclarationCorrection:v1.1.0","gdc");
		prefixes.put("urn:EEC:R:037:GoodsDeclarationCorrection:v1.2.0","gdc");
		prefixes.put("urn:EEC:R:037:GoodsDeclarationCorrection:v1.3.1","gdc");
		prefixes.put("urn:EEC:R:037:GoodsDeclarationCorrection:v1.4.0","gdc");
		prefixes.put("urn:EEC:R:038:CustomsValueDeclaration:v1.0.2","cvd");
		prefixes.put("urn:EEC:R:038:CustomsValueDeclaration:v1.1.0","cvd");
		prefixes.put("urn:EEC:R:038:CustomsValueDeclaration:v1.2.0","cvd");
		prefixes.put("urn:EEC:R:038:CustomsValueDeclaration:v1.3.1","cvd");
		prefixes.put("urn:EEC:R:038:CustomsValueDeclaration:v1.4.0","cvd");
		prefixes.put("urn:EEC:R:038:CustomsValueDeclaration:v1.5.0","cvd");
		prefixes.put("urn:EEC:R:047:PassengerDeclaration:v1.0.0","pd");
		prefixes.put("urn:EEC:R:030:DeclarantNotification:v1.2.0","cdf");
		// Prefixes are not tied to one URI family: "cat_ru" is also the prefix of the
		// urn:customs.ru CommonAggregateTypes keys above, so both families resolve to the same
		// prefix.
		prefixes.put("urn:EEC:M:CommonAggregateTypes:vbts3","cat_ru");
		prefixes.put("urn:EEC:M:CA:ComplexDataObjects:vbts1","cacdo");
		prefixes.put("urn:EEC:M:CA:SimpleDataObjects:vbts2","casdo");
		prefixes.put("urn:EEC:M:ComplexDataObjects:vbts4","ccdo");
		prefixes.put("urn:EEC:M:SimpleDataObjects:vbts5","csdo");
		prefixes.put("urn:EEC:R:036:GoodsDeclaration:v1.2.0","gd");
		prefixes.put("urn:EEC:M:CA:ComplexDataObjects:v1.5.2","cacdo");
		prefixes.put("urn:EEC:M:CA:SimpleDataObjects:v1.5.2","casdo");
		prefixes.put("urn:EEC:M:ComplexDataObjects:v0.4.11","ccdo");
		prefixes.put("urn:EEC:M:SimpleDataObjects:v0.4.11","csdo");
		prefixes.put("urn:EEC:M:CA:ComplexDataObjects:v1.5.7","cacdo");
		prefixes.put("urn:EEC:M:CA:SimpleDataObjects:v1.5.7","casdo");
		prefixes.put("urn:EEC:R:036:GoodsDeclaration:v1.3.1","gd");
		prefixes.put("urn:EEC:R:042:AutoPreliminaryInformation:v1.1.0","atpi");
		prefixes.put("urn:EEC:R:041:RWPreliminaryInformation:v1.1.0","rwpi");
		prefixes.put("urn:EEC:R:040:AirPreliminaryInformation:v1.1.0","arpi");
		prefixes.put("urn:EEC:R:042:AutoPreliminaryInformation:v2.0.0","atpi");
		prefixes.put("urn:EEC:R:041:RWPreliminaryInformation:v2.0.0","rwpi");
		prefixes.put("urn:EEC:R:040:AirPreliminaryInformation:v2.0.0","arpi");
		prefixes.put("urn:EEC:M:CA:ComplexDataObjects:v1.5.8","cacdo");
		prefixes.put("urn:EEC:M:CA:SimpleDataObjects:v1.5.8","casdo");
		prefixes.put("urn:EEC:M:ComplexDataObjects:v0.4.12","ccdo");
		prefixes.put("urn:EEC:M:SimpleDataObjects:v0.4.12","csdo");
		prefixes.put("urn:EEC:R:036:GoodsDeclaration:v1.4.0","gd");
		prefixes.put("urn:EEC:R:031:GoodsReleaseApplication:v1.2.0","gra");
		// This R:055 URI gets its own prefix, "gdgdc", distinct from the "gd" used by the R:036
		// GoodsDeclaration URIs, even though the last name segment is the same.
		prefixes.put("urn:EEC:R:055:GoodsDeclaration:v1.0.0","gdgdc");
		prefixes.put("urn:EEC:M:CA:ComplexDataObjects:v1.8.1","cacdo");
		prefixes.put("urn:EEC:M:CA:SimpleDataObjects:v1.8.1","casdo");
		prefixes.put("urn:EEC:M:CA:ComplexDataObjects:v1.8.3","cacdo");
		prefixes.put("urn:EEC:M:CA:SimpleDataObjects:v1.8.3","casdo");
		prefixes.put("urn:EEC:M:ComplexDataObjects:v0.4.14","ccdo");
		prefixes.put("urn:EEC:M:SimpleDataObjects:v0.4.14","csdo");
		prefixes.put("urn:EEC:R:048:TransitDeclaration:v1.0.0","td");
		prefixes.put("urn:EEC:R:031:GoodsReleaseApplication:v1.3.0","gra");
		prefixes.put("urn:EEC:M:CA:ComplexDataObjects:v1.9.2","cacdo");
		prefixes.put("urn:EEC:M:CA:SimpleDataObjects:v1.9.2","casdo");
		prefixes.put("urn:EEC:M:ComplexDataObjects:v0.4.15","ccdo");
		prefixes.put("urn:EEC:M:SimpleDataObjects:v0.4.15","csdo");
		prefixes.put("urn:EEC:R:031:GoodsReleaseApplication:v1.4.0","gra");
		prefixes.put("urn:EEC:M:CA:ComplexDataObjects:v1.10.0","cacdo");
		prefixes.put("urn:EEC:M:CA:SimpleDataObjects:v1.10.0","casdo");
		prefixes.put("urn:EEC:M:ComplexDataObjects:v0.4.16","ccdo");
		prefixes.put("urn:EEC:M:SimpleDataObjects:v0.4.16","csdo");
		prefixes.put("urn:EEC:M:CA:ComplexDataObjects:v1.9.3","cacdo");
		prefixes.put("urn:EEC:M:CA:SimpleDataObjects:v1.9.3","casdo");
		// A HashMap keeps one value per key, and a later put replaces the earlier value. These two
		// keys were already put above with the same prefixes, so the table's contents stay the
		// same.
		prefixes.put("urn:EEC:M:ComplexDataObjects:v0.4.15","ccdo");
		prefixes.put("urn:EEC:M:SimpleDataObjects:v0.4.15","csdo");
		// This R:044 URI maps to "gcs", separate from the "gc" prefix of the urn:BY
		// GuaranteeCertificate keys.
		prefixes.put("urn:EEC:R:044:GuaranteeCertificate:v2.0.0","gcs");
				
	}

    /**
     * Returns the table's prefix on an exact URI match. Otherwise it hands back suggestion as
     * given, leaving the choice to the marshaller. For example,
     * "urn:EEC:R:036:GoodsDeclaration:v1.4.0" yields "gd", while a "v1.5.0" URI, absent from the
     * table, yields whatever suggestion was passed in.
     */
    public String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {
        if (prefixes.containsKey(namespaceUri)) return prefixes.get(namespaceUri);
        else return suggestion;
    }
}
