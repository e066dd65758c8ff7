/*
 * Builds every message, header and nested info object of the customs service's XML binding, and
 * wraps each top-level message in a JAXBElement carrying its element name, so JAXB can marshal and
 * unmarshal those messages as root elements. Each no-argument create method returns a fresh, empty
 * instance whose fields are all null until the caller fills them in. The value-taking overloads
 * pair that instance with one of the static QNames under the service namespace. JAXB reads the
 * registry annotation and the element declarations to learn which classes belong to the context
 * and which root element name maps to which class. The class holds no mutable state, so one
 * instance can be shared or a new one created per call.
 */
package by.gov.dravidor.customsservice;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private static final QName _CustomsHeader_QNAME = new QName("http://dravidor.gov.by/CustomsService", "CustomsHeader");
    private static final QName _DocumentRefusalNotice_QNAME = new QName("http://dravidor.gov.by/CustomsService", "DocumentRefusalNotice");
    private static final QName _DocumentNonEntryNotice_QNAME = new QName("http://dravidor.gov.by/CustomsService", "DocumentNonEntryNotice");
    private static final QName _DocumentMissingNotice_QNAME = new QName("http://dravidor.gov.by/CustomsService", "DocumentMissingNotice");
    private static final QName _DocumentSubmissionRequest_QNAME = new QName("http://dravidor.gov.by/CustomsService", "DocumentSubmissionRequest");
    private static final QName _DocumentAmendmentRequest_QNAME = new QName("http://dravidor.gov.by/CustomsService", "DocumentAmendmentRequest");
    private static final QName _DocumentCancellationRequest_QNAME = new QName("http://dravidor.gov.by/CustomsService", "DocumentCancellationRequest");
    private static final QName _DocumentPermissionNotice_QNAME = new QName("http://dravidor.gov.by/CustomsService", "DocumentPermissionNotice");
    private static final QName _DocumentRequirementNotice_QNAME = new QName("http://dravidor.gov.by/CustomsService", "DocumentRequirementNotice");
    private static final QName _DocumentRejectionNotice_QNAME = new QName("http://dravidor.gov.by/CustomsService", "DocumentRejectionNotice");
    private static final QName _DocumentRegistrationNotice_QNAME = new QName("http://dravidor.gov.by/CustomsService", "DocumentRegistrationNotice");
    private static final QName _DocumentAcceptanceNotice_QNAME = new QName("http://dravidor.gov.by/CustomsService", "DocumentAcceptanceNotice");
    private static final QName _ArchiveDocumentNotice_QNAME = new QName("http://dravidor.gov.by/CustomsService", "ArchiveDocumentNotice");
    private static final QName _ArchiveDocumentListRequest_QNAME = new QName("http://dravidor.gov.by/CustomsService", "ArchiveDocumentListRequest");
    private static final QName _ArchiveDocumentListNotice_QNAME = new QName("http://dravidor.gov.by/CustomsService", "ArchiveDocumentListNotice");
    private static final QName _ArchiveDocumentRequest_QNAME = new QName("http://dravidor.gov.by/CustomsService", "ArchiveDocumentRequest");
    private static final QName _ArchiveDocumentRemovalRequest_QNAME = new QName("http://dravidor.gov.by/CustomsService", "ArchiveDocumentRemovalRequest");
    private static final QName _DocumentReturnNotice_QNAME = new QName("http://dravidor.gov.by/CustomsService", "DocumentReturnNotice");
    private static final QName _CommodityOperationNotice_QNAME = new QName("http://dravidor.gov.by/CustomsService", "CommodityOperationNotice");
    private static final QName _CommodityRemovalNotice_QNAME = new QName("http://dravidor.gov.by/CustomsService", "CommodityRemovalNotice");
    private static final QName _DocumentAbortNotice_QNAME = new QName("http://dravidor.gov.by/CustomsService", "DocumentAbortNotice");
    private static final QName _DocumentCancellationNotice_QNAME = new QName("http://dravidor.gov.by/CustomsService", "DocumentCancellationNotice");
    /**
     * Each name in this block is used by exactly one wrapper method further down. Adding a new
     * root message means adding a QName here, a no-argument factory, and an annotated wrapper that
     * uses it.
     */
    private static final QName _DocumentCancellationRefusalNotice_QNAME = new QName("http://dravidor.gov.by/CustomsService", "DocumentCancellationRefusalNotice");

    /**
     * Public no-argument constructor, which JAXB needs to instantiate the registry reflectively;
     * it sets nothing because all shared data is static.
     */
    public ObjectFactory() {
    }

    /**
     * Returns an empty header whose fields are all unset; the same name is overloaded further down
     * with a one-argument version that wraps an existing header as a root element instead.
     */
    public CustomsHeader createCustomsHeader() {
        return new CustomsHeader();
    }

    public DocumentRefusalNotice createDocumentRefusalNotice() {
        return new DocumentRefusalNotice();
    }

    public DocumentNonEntryNotice createDocumentNonEntryNotice() {
        return new DocumentNonEntryNotice();
    }

    public DocumentMissingNotice createDocumentMissingNotice() {
        return new DocumentMissingNotice();
    }

    /**
     * The submission message itself; its payload object comes from
     * createDocumentSubmissionRequestInfo and is set on the message by the caller, since this
     * method links nothing.
     */
    public DocumentSubmissionRequest createDocumentSubmissionRequest() {
        return new DocumentSubmissionRequest();
    }

    public DocumentAmendmentRequest createDocumentAmendmentRequest() {
        return new DocumentAmendmentRequest();
    }

    public DocumentCancellationRequest createDocumentCancellationRequest() {
        return new DocumentCancellationRequest();
    }

    public DocumentPermissionNotice createDocumentPermissionNotice() {
        return new DocumentPermissionNotice();
    }

    public DocumentRequirementNotice createDocumentRequirementNotice() {
        return new DocumentRequirementNotice();
    }

    public DocumentRejectionNotice createDocumentRejectionNotice() {
        return new DocumentRejectionNotice();
    }

    public DocumentRegistrationNotice createDocumentRegistrationNotice() {
        return new DocumentRegistrationNotice();
    }

    public DocumentAcceptanceNotice createDocumentAcceptanceNotice() {
        return new DocumentAcceptanceNotice();
    }

    public ArchiveDocumentNotice createArchiveDocumentNotice() {
        return new ArchiveDocumentNotice();
    }

    public ArchiveDocumentListRequest createArchiveDocumentListRequest() {
        return new ArchiveDocumentListRequest();
    }

    public ArchiveDocumentListNotice createArchiveDocumentListNotice() {
        return new ArchiveDocumentListNotice();
    }

    public ArchiveDocumentRequest createArchiveDocumentRequest() {
        return new ArchiveDocumentRequest();
    }

    public ArchiveDocumentRemovalRequest createArchiveDocumentRemovalRequest() {
        return new ArchiveDocumentRemovalRequest();
    }

    public DocumentReturnNotice createDocumentReturnNotice() {
        return new DocumentReturnNotice();
    }

    public CommodityOperationNotice createCommodityOperationNotice() {
        return new CommodityOperationNotice();
    }

    public CommodityRemovalNotice createCommodityRemovalNotice() {
        return new CommodityRemovalNotice();
    }

    public DocumentAbortNotice createDocumentAbortNotice() {
        return new DocumentAbortNotice();
    }

    public DocumentCancellationNotice createDocumentCancellationNotice() {
        return new DocumentCancellationNotice();
    }

    public DocumentCancellationRefusalNotice createDocumentCancellationRefusalNotice() {
        return new DocumentCancellationRefusalNotice();
    }

    /**
     * From here the factories build nested parts of messages rather than root messages, so none of
     * them has an element wrapper in this class; they reach XML only as content inside a root
     * message.
     */
    public CustomsInfo createCustomsInfo() {
        return new CustomsInfo();
    }

    /**
     * The new MessageInfo has all four of its elements marked required yet starts with each of
     * them null, so the caller sets creation time, type, message version and payload version
     * before marshalling. The creation time is an XMLGregorianCalendar, which is usually obtained
     * from javax.xml.datatype.DatatypeFactory.
     */
    public MessageInfo createMessageInfo() {
        return new MessageInfo();
    }

    /**
     * ParticipantInfo carries two optional string elements, carrier and participant IDs; either
     * may stay null, and JAXB then leaves that element out of the output.
     */
    public ParticipantInfo createParticipantInfo() {
        return new ParticipantInfo();
    }

    public DocumentRefusalNoticeInfo createDocumentRefusalNoticeInfo() {
        return new DocumentRefusalNoticeInfo();
    }

    /**
     * Document is the required element inside the submission payload and likely in the other
     * request payloads that carry a document; building it separately lets the caller fill it in
     * before attaching it.
     */
    public Document createDocument() {
        return new Document();
    }

    public DocumentBody createDocumentBody() {
        return new DocumentBody();
    }

    public DocumentNonEntryNoticeInfo createDocumentNonEntryNoticeInfo() {
        return new DocumentNonEntryNoticeInfo();
    }

    public Reason createReason() {
        return new Reason();
    }

    public DocumentMissingNoticeInfo createDocumentMissingNoticeInfo() {
        return new DocumentMissingNoticeInfo();
    }

    public DocumentInfo createDocumentInfo() {
        return new DocumentInfo();
    }

    /**
     * The returned payload has a required Document element and optional archive ID, reference
     * document ID and an Id attribute. All four start null, so at least the document must be set
     * before marshalling; the Id is written as an XML attribute, not as a child element.
     */
    public DocumentSubmissionRequestInfo createDocumentSubmissionRequestInfo() {
        return new DocumentSubmissionRequestInfo();
    }

    public DocumentAmendmentRequestInfo createDocumentAmendmentRequestInfo() {
        return new DocumentAmendmentRequestInfo();
    }

    public DocumentCancellationRequestInfo createDocumentCancellationRequestInfo() {
        return new DocumentCancellationRequestInfo();
    }

    public DocumentRevocationRequest createDocumentRevocationRequest() {
        return new DocumentRevocationRequest();
    }

    public DocumentRevocationRequestInfo createDocumentRevocationRequestInfo() {
        return new DocumentRevocationRequestInfo();
    }

    public DocumentPermissionNoticeInfo createDocumentPermissionNoticeInfo() {
        return new DocumentPermissionNoticeInfo();
    }

    public DocumentRequirementNoticeInfo createDocumentRequirementNoticeInfo() {
        return new DocumentRequirementNoticeInfo();
    }

    public DocumentRejectionNoticeInfo createDocumentRejectionNoticeInfo() {
        return new DocumentRejectionNoticeInfo();
    }

    /**
     * ControlLog, its ArrayOfControlLogEntry container and ControlLogEntry are built separately;
     * the caller assembles them, since none of these factories adds entries or links the container
     * to the log.
     */
    public ControlLog createControlLog() {
        return new ControlLog();
    }

    public ArrayOfControlLogEntry createArrayOfControlLogEntry() {
        return new ArrayOfControlLogEntry();
    }

    public ControlLogEntry createControlLogEntry() {
        return new ControlLogEntry();
    }

    public DocumentRegistrationNoticeInfo createDocumentRegistrationNoticeInfo() {
        return new DocumentRegistrationNoticeInfo();
    }

    public DocumentAcceptanceNoticeInfo createDocumentAcceptanceNoticeInfo() {
        return new DocumentAcceptanceNoticeInfo();
    }

    public ArchiveDocumentNoticeInfo createArchiveDocumentNoticeInfo() {
        return new ArchiveDocumentNoticeInfo();
    }

    public ArchiveDocumentListRequestInfo createArchiveDocumentListRequestInfo() {
        return new ArchiveDocumentListRequestInfo();
    }

    public ArchiveDocumentListNoticeInfo createArchiveDocumentListNoticeInfo() {
        return new ArchiveDocumentListNoticeInfo();
    }

    /**
     * The list container and its entries are built separately, as with the control log; an archive
     * list notice payload gets its entries only through whatever the caller adds to this
     * container.
     */
    public ArrayOfDocumentListEntry createArrayOfDocumentListEntry() {
        return new ArrayOfDocumentListEntry();
    }

    public DocumentListEntry createDocumentListEntry() {
        return new DocumentListEntry();
    }

    public ArchiveDocumentRequestInfo createArchiveDocumentRequestInfo() {
        return new ArchiveDocumentRequestInfo();
    }

    public ArchiveDocumentRemovalRequestInfo createArchiveDocumentRemovalRequestInfo() {
        return new ArchiveDocumentRemovalRequestInfo();
    }

    public DocumentReturnNoticeInfo createDocumentReturnNoticeInfo() {
        return new DocumentReturnNoticeInfo();
    }

    public CommodityOperationNoticeInfo createCommodityOperationNoticeInfo() {
        return new CommodityOperationNoticeInfo();
    }

    public CommodityRemovalNoticeInfo createCommodityRemovalNoticeInfo() {
        return new CommodityRemovalNoticeInfo();
    }

    /**
     * Like DocumentRevocationRequest, DocumentReleaseNotice has a no-argument factory here but no
     * element wrapper or QName in this class.
     */
    public DocumentReleaseNotice createDocumentReleaseNotice() {
        return new DocumentReleaseNotice();
    }

    public DocumentReleaseNoticeInfo createDocumentReleaseNoticeInfo() {
        return new DocumentReleaseNoticeInfo();
    }

    public DocumentAbortNoticeInfo createDocumentAbortNoticeInfo() {
        return new DocumentAbortNoticeInfo();
    }

    public DocumentCancellationNoticeInfo createDocumentCancellationNoticeInfo() {
        return new DocumentCancellationNoticeInfo();
    }

    public DocumentCancellationRefusalNoticeInfo createDocumentCancellationRefusalNoticeInfo() {
        return new DocumentCancellationRefusalNoticeInfo();
    }

    /**
     * Wraps an existing header as the global CustomsHeader element. The null third argument is the
     * scope, meaning the element is global rather than local to some enclosing type; the declared
     * type is used when JAXB writes the value. The passed object is held by the wrapper, not
     * duplicated, so later changes to it show up when the element is marshalled.
     */
    @XmlElementDecl(namespace = "http://dravidor.gov.by/CustomsService", name = "CustomsHeader")
    public JAXBElement<CustomsHeader> createCustomsHeader(CustomsHeader value) {
        // Every wrapper below follows this same pattern: the static QName for the name, the
        // message class as the declared type, no scope and the caller's value.
        return new JAXBElement<>(_CustomsHeader_QNAME, CustomsHeader.class, null, value);
    }

    @XmlElementDecl(namespace = "http://dravidor.gov.by/CustomsService", name = "DocumentRefusalNotice")
    public JAXBElement<DocumentRefusalNotice> createDocumentRefusalNotice(DocumentRefusalNotice value) {
        return new JAXBElement<>(_DocumentRefusalNotice_QNAME, DocumentRefusalNotice.class, null, value);
    }

    @XmlElementDecl(namespace = "http://dravidor.gov.by/CustomsService", name = "DocumentNonEntryNotice")
    public JAXBElement<DocumentNonEntryNotice> createDocumentNonEntryNotice(DocumentNonEntryNotice value) {
        return new JAXBElement<>(_DocumentNonEntryNotice_QNAME, DocumentNonEntryNotice.class, null, value);
    }

    @XmlElementDecl(namespace = "http://dravidor.gov.by/CustomsService", name = "DocumentMissingNotice")
    public JAXBElement<DocumentMissingNotice> createDocumentMissingNotice(DocumentMissingNotice value) {
        return new JAXBElement<>(_DocumentMissingNotice_QNAME, DocumentMissingNotice.class, null, value);
    }

    @XmlElementDecl(namespace = "http://dravidor.gov.by/CustomsService", name = "DocumentSubmissionRequest")
    public JAXBElement<DocumentSubmissionRequest> createDocumentSubmissionRequest(DocumentSubmissionRequest value) {
        return new JAXBElement<>(_DocumentSubmissionRequest_QNAME, DocumentSubmissionRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://dravidor.gov.by/CustomsService", name = "DocumentAmendmentRequest")
    public JAXBElement<DocumentAmendmentRequest> createDocumentAmendmentRequest(DocumentAmendmentRequest value) {
        return new JAXBElement<>(_DocumentAmendmentRequest_QNAME, DocumentAmendmentRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://dravidor.gov.by/CustomsService", name = "DocumentCancellationRequest")
    public JAXBElement<DocumentCancellationRequest> createDocumentCancellationRequest(DocumentCancellationRequest value) {
        return new JAXBElement<>(_DocumentCancellationRequest_QNAME, DocumentCancellationRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://dravidor.gov.by/CustomsService", name = "DocumentPermissionNotice")
    public JAXBElement<DocumentPermissionNotice> createDocumentPermissionNotice(DocumentPermissionNotice value) {
        return new JAXBElement<>(_DocumentPermissionNotice_QNAME, DocumentPermissionNotice.class, null, value);
    }

    @XmlElementDecl(namespace = "http://dravidor.gov.by/CustomsService", name = "DocumentRequirementNotice")
    public JAXBElement<DocumentRequirementNotice> createDocumentRequirementNotice(DocumentRequirementNotice value) {
        return new JAXBElement<>(_DocumentRequirementNotice_QNAME, DocumentRequirementNotice.class, null, value);
    }

    @XmlElementDecl(namespace = "http://dravidor.gov.by/CustomsService", name = "DocumentRejectionNotice")
    public JAXBElement<DocumentRejectionNotice> createDocumentRejectionNotice(DocumentRejectionNotice value) {
        return new JAXBElement<>(_DocumentRejectionNotice_QNAME, DocumentRejectionNotice.class, null, value);
    }

    @XmlElementDecl(namespace = "http://dravidor.gov.by/CustomsService", name = "DocumentRegistrationNotice")
    public JAXBElement<DocumentRegistrationNotice> createDocumentRegistrationNotice(DocumentRegistrationNotice value) {
        return new JAXBElement<>(_DocumentRegistrationNotice_QNAME, DocumentRegistrationNotice.class, null, value);
    }

    @XmlElementDecl(namespace = "http://dravidor.gov.by/CustomsService", name = "DocumentAcceptanceNotice")
    public JAXBElement<DocumentAcceptanceNotice> createDocumentAcceptanceNotice(DocumentAcceptanceNotice value) {
        return new JAXBElement<>(_DocumentAcceptanceNotice_QNAME, DocumentAcceptanceNotice.class, null, value);
    }

    /**
     * The archive-related wrappers from here on follow the same rule: the element name in the
     * annotation, the QName constant and the generic type must all name the same message, or a
     * round trip through marshal and unmarshal will not give back the same class.
     */
    @XmlElementDecl(namespace = "http://dravidor.gov.by/CustomsService", name = "ArchiveDocumentNotice")
    public JAXBElement<ArchiveDocumentNotice> createArchiveDocumentNotice(ArchiveDocumentNotice value) {
        return new JAXBElement<>(_ArchiveDocumentNotice_QNAME, ArchiveDocumentNotice.class, null, value);
    }

    @XmlElementDecl(namespace = "http://dravidor.gov.by/CustomsService", name = "ArchiveDocumentListRequest")
    public JAXBElement<ArchiveDocumentListRequest> createArchiveDocumentListRequest(ArchiveDocumentListRequest value) {
        return new JAXBElement<>(_ArchiveDocumentListRequest_QNAME, ArchiveDocumentListRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://dravidor.gov.by/CustomsService", name = "ArchiveDocumentListNotice")
    public JAXBElement<ArchiveDocumentListNotice> createArchiveDocumentListNotice(ArchiveDocumentListNotice value) {
        return new JAXBElement<>(_ArchiveDocumentListNotice_QNAME, ArchiveDocumentListNotice.class, null, value);
    }

    @XmlElementDecl(namespace = "http://dravidor.gov.by/CustomsService", name = "ArchiveDocumentRequest")
    public JAXBElement<ArchiveDocumentRequest> createArchiveDocumentRequest(ArchiveDocumentRequest value) {
        return new JAXBElement<>(_ArchiveDocumentRequest_QNAME, ArchiveDocumentRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://dravidor.gov.by/CustomsService", name = "ArchiveDocumentRemovalRequest")
    public JAXBElement<ArchiveDocumentRemovalRequest> createArchiveDocumentRemovalRequest(ArchiveDocumentRemovalRequest value) {
        return new JAXBElement<>(_ArchiveDocumentRemovalRequest_QNAME, ArchiveDocumentRemovalRequest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://dravidor.gov.by/CustomsService", name = "DocumentReturnNotice")
    public JAXBElement<DocumentReturnNotice> createDocumentReturnNotice(DocumentReturnNotice value) {
        return new JAXBElement<>(_DocumentReturnNotice_QNAME, DocumentReturnNotice.class, null, value);
    }

    @XmlElementDecl(namespace = "http://dravidor.gov.by/CustomsService", name = "CommodityOperationNotice")
    public JAXBElement<CommodityOperationNotice> createCommodityOperationNotice(CommodityOperationNotice value) {
        return new JAXBElement<>(_CommodityOperationNotice_QNAME, CommodityOperationNotice.class, null, value);
    }

    @XmlElementDecl(namespace = "http://dravidor.gov.by/CustomsService", name = "CommodityRemovalNotice")
    public JAXBElement<CommodityRemovalNotice> createCommodityRemovalNotice(CommodityRemovalNotice value) {
        return new JAXBElement<>(_CommodityRemovalNotice_QNAME, CommodityRemovalNotice.class, null, value);
    }

    @XmlElementDecl(namespace = "http://dravidor.gov.by/CustomsService", name = "DocumentAbortNotice")
    public JAXBElement<DocumentAbortNotice> createDocumentAbortNotice(DocumentAbortNotice value) {
        return new JAXBElement<>(_DocumentAbortNotice_QNAME, DocumentAbortNotice.class, null, value);
    }

    @XmlElementDecl(namespace = "http://dravidor.gov.by/CustomsService", name = "DocumentCancellationNotice")
    public JAXBElement<DocumentCancellationNotice> createDocumentCancellationNotice(DocumentCancellationNotice value) {
        return new JAXBElement<>(_DocumentCancellationNotice_QNAME, DocumentCancellationNotice.class, null, value);
    }

    /**
     * Last of the element declarations; when JAXB reads a DocumentCancellationRefusalNotice root
     * element it returns it as a JAXBElement of this type, and getValue yields the notice.
     */
    @XmlElementDecl(namespace = "http://dravidor.gov.by/CustomsService", name = "DocumentCancellationRefusalNotice")
    public JAXBElement<DocumentCancellationRefusalNotice> createDocumentCancellationRefusalNotice(DocumentCancellationRefusalNotice value) {
        return new JAXBElement<>(_DocumentCancellationRefusalNotice_QNAME, DocumentCancellationRefusalNotice.class, null, value);
    }

}
