/*
 * List wrapper binding repeated Document elements to DocumentListEntry objects.
 */
package by.gov.dravidor.customsservice;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfDocumentListEntry", propOrder = "document")
public class ArrayOfDocumentListEntry {
    
    /**
     * nillable lets a null entry be written as an empty element marked xsi:nil rather than
     * skipped.
     */
    @XmlElement(name = "Document", nillable = true)
    protected List<DocumentListEntry> document;

    /**
     * Creates the list on first call and returns the same live list after that.
     */
    public List<DocumentListEntry> getDocument() {
        if (document == null) {
            document = new ArrayList<>();
        }
        return this.document;
    }
}
