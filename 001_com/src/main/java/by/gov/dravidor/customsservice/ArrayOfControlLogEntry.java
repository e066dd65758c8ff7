/*
 * List wrapper binding repeated Entry elements to ControlLogEntry objects.
 */
package by.gov.dravidor.customsservice;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfControlLogEntry", propOrder = "entry")
public class ArrayOfControlLogEntry {
    
    @XmlElement(name = "Entry", nillable = true)
    protected List<ControlLogEntry> entry;

    /**
     * Lazily creates the list, so this never returns null; there is no setter, so callers add
     * entries to the returned live list.
     */
    public List<ControlLogEntry> getEntry() {
        if (entry == null) {
            entry = new ArrayList<>();
        }
        return this.entry;
    }
}
