/*
 * Each create method returns a new, empty instance of its type. createСonformity wraps a
 * Conformited value in a JAXBElement with no namespace and no scope.
 */
package ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/*
 * Stand-in for the JAXB registry generated from the customs schema
 * of the DT XML report (dtall); only the members the program calls.
 */
@XmlRegistry
public class ObjectFactory {

    // The root element name begins with a Cyrillic С (U+0421), as does the name of the method that
    // creates it.
    private final static QName _Conformity_QNAME = new QName("", "Сonformity");

    public ObjectFactory() {
    }

    public Conformited createConformitedType() {
        return new Conformited();
    }

    public CalculationDetails createCalculationDetails() {
        return new CalculationDetails();
    }

    public DTGuarantee createDTGuarantee() {
        return new DTGuarantee();
    }

    public DTDelayPayments createDTDelayPayments() {
        return new DTDelayPayments();
    }

    public DTBorderTransportMeans createDTBorderTransportMeans() {
        return new DTBorderTransportMeans();
    }

    public TDDATransportMeans createTDDATransportMeans() {
        return new TDDATransportMeans();
    }

    public DTWareLocation createDTWareLocation() {
        return new DTWareLocation();
    }

    public Contacts createContacts() {
        return new Contacts();
    }

    public DTBorderCustomsOffice createDTBorderCustomsOffice() {
        return new DTBorderCustomsOffice();
    }

    public DTWare createDTWare() {
        return new DTWare();
    }

    public DTWareIdMethod createDTWareIdMethod() {
        return new DTWareIdMethod();
    }

    public DTProcessingHeels createDTProcessingHeels() {
        return new DTProcessingHeels();
    }

    public DTProcessingWaste createDTProcessingWaste() {
        return new DTProcessingWaste();
    }

    public DTSubstitute createDTSubstitute() {
        return new DTSubstitute();
    }

    public DTProcessingWareDescription createDTProcessingWareDescription() {
        return new DTProcessingWareDescription();
    }

    public DTRateOutputWare createDTRateOutputWare() {
        return new DTRateOutputWare();
    }

    public DTAutoInfo createDTAutoInfo() {
        return new DTAutoInfo();
    }

    public DTCustomPaymentsCalculation createDTCustomPaymentsCalculation() {
        return new DTCustomPaymentsCalculation();
    }

    public DTPresentedDocument createDTPresentedDocument() {
        return new DTPresentedDocument();
    }

    public DTPrecedingDocument createDTPrecedingDocument() {
        return new DTPrecedingDocument();
    }

    public DTContainerNumber createDTContainerNumber() {
        return new DTContainerNumber();
    }

    public DTCimRange createDTCimRange() {
        return new DTCimRange();
    }

    public DTWareDescriptionTable createDTWareDescriptionTable() {
        return new DTWareDescriptionTable();
    }

    public DTCimList createDTCimList() {
        return new DTCimList();
    }

    public DTWareGoupInformation createDTWareGoupInformation() {
        return new DTWareGoupInformation();
    }

    public DTWareIpo createDTWareIpo() {
        return new DTWareIpo();
    }

    @XmlElementDecl(namespace = "", name = "Сonformity")
    public JAXBElement<Conformited> createСonformity(Conformited value) {
        return new JAXBElement<Conformited>(_Conformity_QNAME, Conformited.class, null, value);
    }

}
