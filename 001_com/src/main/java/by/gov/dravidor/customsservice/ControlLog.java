/*
 * Control result for a message: a timestamp, an entry count and a wrapper of ControlLogEntry
 * items, marshalled in the order ControlDate, EntryCount, Entries.
 */
package by.gov.dravidor.customsservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ControlLog", propOrder = {
    "controlDate",
    "entryCount",
    "entries"
})
public class ControlLog {

    @XmlElement(name = "ControlDate", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar controlDate;
    
    // Primitive int, so it defaults to 0 and is always written. It is not derived from entries;
    // after adding two entries, callers must also call setEntryCount(2) to match.
    @XmlElement(name = "EntryCount")
    protected int entryCount;
    
    // The wrapper itself may be null, in which case no Entries element is written; once present,
    // its list is obtained via getEntry.
    @XmlElement(name = "Entries")
    protected ArrayOfControlLogEntry entries;

    public XMLGregorianCalendar getControlDate() {
        return controlDate;
    }

    public void setControlDate(XMLGregorianCalendar value) {
        this.controlDate = value;
    }

    public int getEntryCount() {
        return entryCount;
    }

    public void setEntryCount(int value) {
        this.entryCount = value;
    }

    public ArrayOfControlLogEntry getEntries() {
        return entries;
    }

    public void setEntries(ArrayOfControlLogEntry value) {
        this.entries = value;
    }
}
