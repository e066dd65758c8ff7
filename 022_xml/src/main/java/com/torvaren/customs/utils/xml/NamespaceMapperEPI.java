/*
 * Gives the JAXB reference marshaller fixed, readable prefixes for six known namespace URIs. A
 * static table maps each URI to its prefix, and the marshaller asks for a prefix per namespace.
 */
package com.torvaren.customs.utils.xml;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

import java.util.HashMap;
import java.util.Map;

public class NamespaceMapperEPI extends NamespacePrefixMapper {
    /**
     * Static and shared by every instance. It is filled once in the static block below.
     */
    static final Map<String, String> prefixes = new HashMap<String, String>();

    static {
        prefixes.put("urn:EEC:R:042:AutoPreliminaryInformation:v1.0.0", "atpi");
        prefixes.put("urn:EEC:R:041:RWPreliminaryInformation:v1.0.0", "rwpi");
        prefixes.put("urn:EEC:M:SimpleDataObjects:v0.4.8", "csdo");
        prefixes.put("urn:EEC:M:CA:SimpleDataObjects:v1.4.9", "casdo");
        prefixes.put("urn:EEC:M:CA:ComplexDataObjects:v1.4.9", "cacdo");
        prefixes.put("urn:EEC:M:ComplexDataObjects:v0.4.8", "ccdo");
    }


    @Override
    public String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {
        if (prefixes.containsKey(namespaceUri)) {
            return prefixes.get(namespaceUri);
        }
        // Unmapped URIs keep the marshaller's suggested prefix. The requirePrefix flag is never
        // consulted.
        return suggestion;
    }
}
