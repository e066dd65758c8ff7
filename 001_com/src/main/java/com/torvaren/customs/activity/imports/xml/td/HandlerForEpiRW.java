/*
 * Reads a railway preliminary-information XML document through SAX callbacks and builds a tree of
 * configurator Instances under the declaration given to the constructor. startElement raises one
 * Boolean flag per open section, opens new collection entries through getMappingSet or
 * getMappingSetWithForeignKey (which push them onto nodes and make them currentInstance), and
 * starts a fresh curBuf. endElement clears the closing section's flag, picks the static map of the
 * innermost open section, and writes the curBuf text and any captured attribute values onto
 * currentInstance. Closing a section also fills codes looked up in classifiers and pops the entry
 * that its start tag pushed, so every push must have a matching pop. After parsing,
 * setFieldsForFilters copies a few codes from the first wareConsignment onto the declaration.
 */
package com.torvaren.customs.activity.imports.xml.td;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Format;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The handler's state is one Boolean flag per XML section. Each flag is raised when its start tag
 * arrives and lowered when its end tag arrives. Nesting is recognised by testing several flags
 * together. For example, a csdo:CityName inside ccdo:SubjectAddressDetails inside
 * cacdo:PIDeclarantDetails maps to declarant.city, while the same element under a consignor maps
 * to sender.city.
 */
public class HandlerForEpiRW extends Handler {

  /**
   * Raised for the whole root element. When none of the top-level section flags tested in
   * startElement and endElement is also raised, the root-level map applies.
   */
  private Boolean isRWPreliminaryInformation = false;
  private Boolean isRefPreliminaryInformation = false;
  private Boolean isPIWEntryCheckPointDetails = false;
  private Boolean isPIDeclarantDetails = false;
  private Boolean isSubjectAddressDetails = false;
  private Boolean isRegisterDocumentIdDetails = false;

  private Boolean isPIWBorderTransportDetails = false;

  private Boolean isPIWTransportMeansDetails = false;
  private Boolean isSealDetails = false;

  private Boolean isPITransitTransportMeansDetails = false;

  private Boolean isTransportMeansRegistrationIdDetails = false;

  private Boolean isTransitTerminationDetails = false;
  private Boolean isCustomsOfficeDetails = false;

  private Boolean isPITranshipmentDetails = false;
  private Boolean isContainerId = false;
  private Boolean isTranshipmentTransportDetails = false;

  private Boolean isPIWConsignmentDetails = false;
  private Boolean isTransportDocumentDetails = false;
  private Boolean isDepartureCountryDetails = false;
  private Boolean isDestinationCountryDetails = false;
  private Boolean isPIConsignorDetails = false;
  private Boolean isPIConsigneeDetails = false;
  private Boolean isPIWConsignmentItemDetails = false;
  private Boolean isGoodsMeasureDetails = false;
  private Boolean isAddGoodsMeasureDetails = false;
  private Boolean isCargoPackagePalletDetails = false;
  private Boolean isPackagePalletDetails = false;
  private Boolean isPIContainerDetails = false;
  private Boolean isPIPrecedingDocDetails = false;
  private Boolean isPIGoodsDocDetails = false;
  private Boolean isTransitGuaranteeDetails = false;
  private Boolean isGuaranteeCertificateIdDetails = false;
  private Boolean isTransitGuaranteeDocDetails = false;
  private Boolean isPITransitDeclarantDetails = false;
  private Boolean isPIUnionCarrierDetails = false;
  private Boolean isCarrierRepresentativeDetails = false;
  private Boolean isFullNameDetails = false;
  private Boolean isCommunicationDetails = false;
  private Boolean isIdentityDocV3Details = false;
  private Boolean isPICarrierDetails = false;
  private Boolean isTransportMeansGrossMass = false;
  private Boolean isPIWLoadingLocationDetails = false;
  private Boolean isPIWUnloadingLocationDetails = false;
  private Boolean isRailwayStampDetails = false;

  /**
   * Counts casdo:GoodsDescriptionText elements within the current consignment item. It is reset to
   * 0 when the item closes, so every item counts from 1 again.
   */
  private Integer countDescription = 0;
  /**
   * Set by getAttribute when at least one attribute of the last start tag matched its map.
   * endElement uses it to decide whether to write mapAttr, then clears it so the same attribute
   * values are not written again on a later end tag.
   */
  private boolean haveAttribute = false;
  /**
   * Collects the seal ids of the current consignment, each followed by a comma. It is cleared
   * whenever a new cacdo:PIWConsignmentDetails starts, and it can become curBuf itself while a
   * csdo:SealId is being written.
   */
  StringBuffer sealDetails = new StringBuffer("");

  /**
   * Attribute values captured from the most recent start tag, keyed by their target Clazz. Each
   * getAttribute call replaces the map, and endElement sets it to null after writing the values.
   */
  Map<Clazz, StringBuffer> mapAttr;

  /**
   * The root declaration sits at the bottom of nodes for the whole parse and starts as
   * currentInstance. declarationDate is set to today here; a later csdo:EDocDateTime at root level
   * writes over it through the root map.
   */
  public HandlerForEpiRW(Context ctx, Instance instance) {
    super(ctx, instance);
    this.decl = instance;
    this.currentInstance = instance;
    // The root is pushed first, so nodes.size() is 1 while no child entry is open. The size checks
    // in startElement and endElement rely on that count.
    nodes.add(currentInstance);
    currentInstance.store();
    this.ctx = ctx;
    Util.set(currentInstance, Util.getCurrentDate(), "declarationDate");
  }

  String contactListName;

  /**
   * Works in two passes over the same tag name. The first pass raises section flags and, for
   * repeating sections, opens a new child entry on currentInstance. The second pass decides, based
   * on the flags that are now set, whether to start a new curBuf and which attribute maps to read.
   */
  @Override
  public void startElement(String namespaceURI, String localName, String qualifiedName,
          Attributes atts) throws SAXException {
    // Only this flag makes the root-level branch of the buffer and mapping selection reachable.
    if (qualifiedName.equals("rwpi:RWPreliminaryInformation")) {
      isRWPreliminaryInformation = true;
    }
    if (qualifiedName.equals("cacdo:RefPreliminaryInformationIdDetails")) {
      isRefPreliminaryInformation = true;
    }
    if (qualifiedName.equals("cacdo:PIWEntryCheckPointDetails")) {
      isPIWEntryCheckPointDetails = true;
    }
    if (qualifiedName.equals("cacdo:PIDeclarantDetails")) {
      isPIDeclarantDetails = true;
    }
    if (qualifiedName.equals("ccdo:SubjectAddressDetails")) {
      isSubjectAddressDetails = true;
    }
    if (qualifiedName.equals("cacdo:RegisterDocumentIdDetails")) {
      isRegisterDocumentIdDetails = true;
    }
    if (qualifiedName.equals("cacdo:PIWBorderTransportDetails")) {
      isPIWBorderTransportDetails = true;
    }
    if (qualifiedName.equals("cacdo:PIWTransportMeansDetails")) {
      // Opens a new transportDetails entry on the current instance, usually the root. The end of
      // cacdo:PIWTransportMeansDetails pops it again.
      getMappingSet("transportDetails");
      isPIWTransportMeansDetails = true;
    }
    if (qualifiedName.equals("cacdo:SealDetails")) {
      isSealDetails = true;
    }
    if (qualifiedName.equals("cacdo:PITransitTransportMeansDetails")) {
      isPITransitTransportMeansDetails = true;
    }
    // The same two-flag condition guards the matching pop in endElement, so an element with this
    // name outside transit or transhipment transport neither pushes nor pops.
    if (qualifiedName.equals("cacdo:TransportMeansRegistrationIdDetails")
            && (isPITransitTransportMeansDetails || isTranshipmentTransportDetails)) {
      // Inside a transhipment, the entry is added only to the cargoOperation's transportDetails.
      // Inside transit transport, the foreign-key variant also adds it to the declaration's
      // innerTransportDetails.
      if (isTranshipmentTransportDetails) {
        getMappingSet("transportDetails");
      } else {
        getMappingSetWithForeignKey("transportDetails");
      }
      isTransportMeansRegistrationIdDetails = true;
    }
    if (qualifiedName.equals("cacdo:TransitTerminationDetails")) {
      isTransitTerminationDetails = true;
    }
    if (qualifiedName.equals("ccdo:CustomsOfficeDetails")) {
      isCustomsOfficeDetails = true;
    }
    if (qualifiedName.equals("cacdo:PITranshipmentDetails")) {
      // A cargoOperation entry becomes currentInstance for the whole transhipment section, so the
      // transhipment fields, containers and transport entries below are attached to it.
      getMappingSet("cargoOperation");
      isPITranshipmentDetails = true;
    }
    // The containers entry opened here receives the containerNumber value, and endElement pops it
    // only after that value has been written.
    if (qualifiedName.equals("casdo:ContainerId") && isPITranshipmentDetails) {
      getMappingSet("containers");
      isContainerId = true;
    }
    if (qualifiedName.equals("cacdo:TranshipmentTransportDetails")) {
      isTranshipmentTransportDetails = true;
    }
    if (qualifiedName.equals("cacdo:PIWConsignmentDetails")) {
      if (nodes.size() > 2) {
        removeLast();
      }//Убираем из стека предыдущий объект перед добавлением нового wareConsignment.
      // Clearing here keeps seal ids from the previous consignment out of this consignment's
      // stampDeviceId.
      sealDetails.setLength(0);
      getMappingSet("wareConsignment");
      isPIWConsignmentDetails = true;
    }
    if (qualifiedName.equals("cacdo:TransportDocumentDetails")) {
      isTransportDocumentDetails = true;
    }
    if (qualifiedName.equals("cacdo:DepartureCountryDetails")) {
      isDepartureCountryDetails = true;
    }
    if (qualifiedName.equals("cacdo:DestinationCountryDetails")) {
      isDestinationCountryDetails = true;
    }
    if (qualifiedName.equals("cacdo:PIConsignorDetails")) {
      isPIConsignorDetails = true;
    }
    if (qualifiedName.equals("cacdo:PIConsigneeDetails")) {
      isPIConsigneeDetails = true;
    }
    if (qualifiedName.equals("cacdo:PIWLoadingLocationDetails")) {
      isPIWLoadingLocationDetails = true;
    }
    if (qualifiedName.equals("cacdo:PIWUnloadingLocationDetails")) {
      isPIWUnloadingLocationDetails = true;
    }
    if (qualifiedName.equals("cacdo:PIWConsignmentItemDetails")) {
      // Each item goes both into the consignment's wares and into the declaration's wares
      // collection.
      getMappingSetWithForeignKey("wares");
      isPIWConsignmentItemDetails = true;
    }
    // The first description of an item is written to the item's own description field. The second
    // and each later one opens a new descriptions entry instead. With three descriptions, the item
    // gets one and two descriptions entries get the rest, with sortIndex 1 and 2.
    if (qualifiedName.equals("casdo:GoodsDescriptionText")) {
      countDescription++;
      if (countDescription > 1) {
        getMappingSet("descriptions");
      }
    }
    if (qualifiedName.equals("cacdo:GoodsMeasureDetails")) {
      isGoodsMeasureDetails = true;
    }
    if (qualifiedName.equals("cacdo:AddGoodsMeasureDetails")) {
      isAddGoodsMeasureDetails = true;
    }
    if (qualifiedName.equals("cacdo:CargoPackagePalletDetails")) {
      isCargoPackagePalletDetails = true;
    }
    if (qualifiedName.equals("cacdo:PackagePalletDetails")) {
      isPackagePalletDetails = true;
    }
    if (qualifiedName.equals("cacdo:PIContainerDetails")) {
      getMappingSet("containers");
      isPIContainerDetails = true;
    }
    if (qualifiedName.equals("cacdo:PIPrecedingDocDetails")) {
      getMappingSet("precedingDocuments");
      isPIPrecedingDocDetails = true;
    }
    if (qualifiedName.equals("cacdo:PIGoodsDocDetails")) {
      getMappingSet("additionalDocuments");
      isPIGoodsDocDetails = true;
    }
    if (qualifiedName.equals("cacdo:TransitGuaranteeDetails")) {
      getMappingSet("guarantees");
      isTransitGuaranteeDetails = true;
    }
    if (qualifiedName.equals("cacdo:GuaranteeCertificateIdDetails")) {
      isGuaranteeCertificateIdDetails = true;
    }
    if (qualifiedName.equals("cacdo:TransitGuaranteeDocDetails")) {
      isTransitGuaranteeDocDetails = true;
    }
    if (qualifiedName.equals("cacdo:PITransitDeclarantDetails")) {
      isPITransitDeclarantDetails = true;
    }
    if (qualifiedName.equals("cacdo:PIUnionCarrierDetails")) {
      isPIUnionCarrierDetails = true;
    }
    if (qualifiedName.equals("cacdo:CarrierRepresentativeDetails")) {
      isCarrierRepresentativeDetails = true;
    }
    if (qualifiedName.equals("ccdo:FullNameDetails")) {
      isFullNameDetails = true;
    }
    if (qualifiedName.equals("ccdo:CommunicationDetails")) {
      // The contacts entry is opened on whatever instance is current at this tag, and the end of
      // ccdo:CommunicationDetails pops it.
      getMappingSet("contacts");
      isCommunicationDetails = true;
    }
    if (qualifiedName.equals("ccdo:IdentityDocV3Details")) {
      isIdentityDocV3Details = true;
    }
    if (qualifiedName.equals("cacdo:PICarrierDetails")) {
      isPICarrierDetails = true;
    }
    if (qualifiedName.equals("cacdo:RailwayStampDetails")) {
      isRailwayStampDetails = true;
    }
    // Root-level elements get a new buffer only when they appear in the root map, so an unlisted
    // root element does not reset curBuf. Inside any of the tested sections, every start tag gets
    // a fresh buffer. The first flag found in this order decides the branch.
    if (isRWPreliminaryInformation && !isRefPreliminaryInformation && !isPIWEntryCheckPointDetails
            && !isPIDeclarantDetails && !isPIWBorderTransportDetails && !isPIWConsignmentDetails && !isPICarrierDetails) {
      if (map.containsKey(qualifiedName)) {
        curBuf = new StringBuffer();
      }
    } else if (isRefPreliminaryInformation) {
      curBuf = new StringBuffer();
    } else if (isPIWEntryCheckPointDetails) {
      curBuf = new StringBuffer();
    } else if (isPIDeclarantDetails) {
      curBuf = new StringBuffer();
    } else if (isPIWBorderTransportDetails) {
      curBuf = new StringBuffer();
      // Attributes are read only for transport-means elements that are themselves keys in the map.
      // Their attributes, such as countryCode, are then matched against the same map.
      if (isPIWTransportMeansDetails && mapPIWTransportMeansDetails.containsKey(qualifiedName)) {
        mapAttr = getAttribute(atts, mapPIWTransportMeansDetails);
      }

    } else if (isPIWConsignmentDetails) {
      curBuf = new StringBuffer();
      // Each getAttribute call replaces mapAttr and resets haveAttribute, so the last call made
      // decides. For example, a currencyCode attribute inside an item first matches
      // currency.alpha3 from the consignment map. The item map call then replaces that with
      // currencyCode.alpha3. A measure section after that replaces it again, with a map that has
      // no currencyCode key.
      mapAttr = getAttribute(atts, mapPIWConsignmentDetails);
      if (isPIWConsignmentItemDetails) {
        mapAttr = getAttribute(atts, mapPIWConsignmentItemDetails);
        if (isGoodsMeasureDetails) {
          mapAttr = getAttribute(atts, mapGoodsMeasureDetails);
        }
        if (isAddGoodsMeasureDetails) {
          mapAttr = getAttribute(atts, mapAddGoodsMeasureDetails);
        }
      }
      // Transport registration attributes, such as countryCode, are read with the transit map or
      // the cargo map, depending on which transport section contains the element.
      if (isTransportMeansRegistrationIdDetails && isPITransitTransportMeansDetails) {
        mapAttr = getAttribute(atts, mapTransportMeansRegistrationIdDetails);
      } else if (isTransportMeansRegistrationIdDetails && isPITranshipmentDetails) {
        mapAttr = getAttribute(atts, mapTransportMeansRegistrationIdDetailsCargo);
      }
    } else if (isPICarrierDetails) {
      curBuf = new StringBuffer();
    }
  }

  /**
   * Works in three steps. First, a closing section gets its classifier lookups, its stack pop and
   * its flag reset. Next, the element name is resolved against the map of the innermost open
   * section, and the value is written. Last, a few pops must wait until after that write. A
   * section's own end tag is resolved after its flag is cleared, so it falls into the enclosing
   * section's branch.
   */
  @Override
  public void endElement(String namespaceURI, String localName, String qualifiedName)
          throws SAXException {
    Clazz clazz = null;
    if (qualifiedName.equals("rwpi:RWPreliminaryInformation")) {
      // The classifier lookups run on currentInstance. By the time the root closes, the entries
      // opened by the consignment, transport and transhipment sections have each been popped
      // again.
      setCountryDigitCodeShortName("declarantCountry");
      setReesterUnp("customAgent");
      isRWPreliminaryInformation = false;
      // Checks that at least one consignment exists before walking through them.
      if (Util.getCollectionSize(currentInstance, "wareConsignment") != 0) {
        Collection<Instance> wareConsignment = Util.getCollection(currentInstance, "wareConsignment");
        Iterator iterator = wareConsignment.iterator();
        while (iterator.hasNext()) {
          Instance cons = (Instance) iterator.next();
          String stampDeviceId = (String) Util.get(cons, "stampDeviceId");
          if (stampDeviceId != null) {
            // Drops the trailing comma left by the seal id collection, so "A,B," is stored as
            // "A,B". Every wareConsignment is trimmed here.
            stampDeviceId = stampDeviceId.substring(0, stampDeviceId.length() - 1);
          }
          // This is written back even when no seal was recorded, so a consignment without seals
          // keeps a null stampDeviceId.
          Util.set(cons, stampDeviceId, "stampDeviceId");
        }
      }
    }
    if (qualifiedName.equals("cacdo:RefPreliminaryInformationIdDetails")) {
      isRefPreliminaryInformation = false;
    }
    if (qualifiedName.equals("cacdo:PIWEntryCheckPointDetails")) {
      isPIWEntryCheckPointDetails = false;
    }
    if (qualifiedName.equals("cacdo:PIDeclarantDetails")) {
      isPIDeclarantDetails = false;
    }
    if (qualifiedName.equals("ccdo:SubjectAddressDetails")) {
      isSubjectAddressDetails = false;
    }
    if (qualifiedName.equals("cacdo:RegisterDocumentIdDetails")) {
      isRegisterDocumentIdDetails = false;
    }
    if (qualifiedName.equals("cacdo:PIWBorderTransportDetails")) {
      setCountryDigitCode("transportNationality");
      // Border transport pops only when isTransportMeansGrossMass is false and the stack holds more
      // than the root declaration. The flag is then reset so the next border transport section
      // starts clear.
      if (!isTransportMeansGrossMass && nodes.size() > 1) {
        removeLast();
      }
      isTransportMeansGrossMass = false;
      isPIWBorderTransportDetails = false;
    }
    if (qualifiedName.equals("cacdo:PIWTransportMeansDetails")) {
      // The lookup runs before removeLast, while the transportDetails entry opened at the start
      // tag is still current.
      setCountryDigitCode("transportNationality");
      removeLast();
      isPIWTransportMeansDetails = false;
    }
    if (qualifiedName.equals("cacdo:SealDetails")) {
      isSealDetails = false;
    }
    if (qualifiedName.equals("cacdo:PITransitTransportMeansDetails")) {
      // Unlike the other transport sections, nothing was pushed at this start tag, so nothing is
      // popped here.
      setCountryDigitCode("transportNationality");
      isPITransitTransportMeansDetails = false;
    }
    if (qualifiedName.equals("cacdo:TransportMeansRegistrationIdDetails")
            && (isPITransitTransportMeansDetails || isTranshipmentTransportDetails)) {
      // This pairs with the push in startElement under the identical condition. Removing either
      // side would shift every later write onto the wrong instance.
      setCountryDigitCode("country");
      removeLast();
      isTransportMeansRegistrationIdDetails = false;
    }
    if (qualifiedName.equals("cacdo:TransitTerminationDetails")) {
      // Both lookups use the alpha2 values that the nested RegisterDocumentIdDetails and
      // SubjectAddressDetails maps wrote earlier on the consignment.
      setCountryDigitCodeShortName("registrationDocCountry");
      setCountryDigitCodeShortName("subjectCountry");
      isTransitTerminationDetails = false;
    }
    if (qualifiedName.equals("ccdo:CustomsOfficeDetails")) {
      isCustomsOfficeDetails = false;
    }
    if (qualifiedName.equals("cacdo:PITranshipmentDetails")) {
      setCountryDigitCodeShortName("transportCountry");
      setCountryDigitCode("country");
      // This pops the cargoOperation opened at the start tag. Any containers and transport entries
      // opened inside it have already been popped by then.
      removeLast();
      isPITranshipmentDetails = false;
    }
    if (qualifiedName.equals("cacdo:TranshipmentTransportDetails")) {
      isTranshipmentTransportDetails = false;
    }
    if (qualifiedName.equals("cacdo:PIWConsignmentDetails")) {
      // All these lookups fill codes, short names and station names on the wareConsignment. They
      // have to come before removeLast, which ends that consignment's turn as currentInstance.
      setCurrencyDigitCode("currency");
      setCountryDigitCodeShortName("departureCountry");
      setCountryDigitCodeShortName("destinationCountry");
      setCountryDigitCodeShortName("recipientCountry");
      setCountryDigitCodeShortName("senderCountry");
      setCountryDigitCodeShortName("country");
      setCurrencyDigitCode("currencyCode");
      setCountryDigitCodeShortName("loadingPlaceCountry");
      setCountryDigitCodeShortName("unLoadingPlaceCountry");
      // For each station, the classifier name found by code writes over the name taken from
      // casdo:PlaceName, but only when the code matches exactly one classifier record.
      setCodeLoadingLocation("loadingRailwayStation");
      setCodeLoadingLocation("unLoadingRailwayStation");
      removeLast();
      isPIWConsignmentDetails = false;
    }
    if (qualifiedName.equals("cacdo:TransportDocumentDetails")) {
      isTransportDocumentDetails = false;
    }
    if (qualifiedName.equals("cacdo:DepartureCountryDetails")) {
      isDepartureCountryDetails = false;
    }
    if (qualifiedName.equals("cacdo:DestinationCountryDetails")) {
      isDestinationCountryDetails = false;
    }
    if (qualifiedName.equals("cacdo:PIConsignorDetails")) {
      isPIConsignorDetails = false;
    }
    if (qualifiedName.equals("cacdo:PIConsigneeDetails")) {
      isPIConsigneeDetails = false;
    }
    if (qualifiedName.equals("cacdo:PIWLoadingLocationDetails")) {
      isPIWLoadingLocationDetails = false;
    }
    if (qualifiedName.equals("cacdo:PIWUnloadingLocationDetails")) {
      isPIWUnloadingLocationDetails = false;
    }
    if (qualifiedName.equals("cacdo:PIWConsignmentItemDetails")) {
      // A currencyCode alpha3 that came from an attribute is resolved on the item before it is
      // popped.
      setCurrencyDigitCode("currencyCode");
      removeLast();
      isPIWConsignmentItemDetails = false;
      // Resetting the count means the next item's first description again goes to its own field
      // rather than opening a descriptions entry.
      countDescription = 0;
    }
    if (qualifiedName.equals("cacdo:GoodsMeasureDetails")) {
      isGoodsMeasureDetails = false;
    }
    if (qualifiedName.equals("cacdo:AddGoodsMeasureDetails")) {
      isAddGoodsMeasureDetails = false;
    }
    if (qualifiedName.equals("cacdo:CargoPackagePalletDetails")) {
      isCargoPackagePalletDetails = false;
    }
    if (qualifiedName.equals("cacdo:PackagePalletDetails")) {
      isPackagePalletDetails = false;
    }
    if (qualifiedName.equals("cacdo:PIContainerDetails")) {
      removeLast();
      isPIContainerDetails = false;
    }
    if (qualifiedName.equals("cacdo:PIPrecedingDocDetails")) {
      removeLast();
      isPIPrecedingDocDetails = false;
    }
    if (qualifiedName.equals("cacdo:PIGoodsDocDetails")) {
      removeLast();
      isPIGoodsDocDetails = false;
    }
    if (qualifiedName.equals("cacdo:TransitGuaranteeDetails")) {
      // This resolves the alpha2 written by the guarantee's RegisterDocumentIdDetails before the
      // guarantees entry is popped.
      setCountryDigitCodeShortName("registrationCountry");
      removeLast();
      isTransitGuaranteeDetails = false;
    }
    if (qualifiedName.equals("cacdo:GuaranteeCertificateIdDetails")) {
      isGuaranteeCertificateIdDetails = false;
    }
    if (qualifiedName.equals("cacdo:TransitGuaranteeDocDetails")) {
      isTransitGuaranteeDocDetails = false;
    }
    if (qualifiedName.equals("cacdo:PITransitDeclarantDetails")) {
      setCountryDigitCodeShortName("declarantCountry");
      // Nothing is pushed for this section, so instead of popping, currentInstance is pointed back
      // at the top of nodes.
      currentInstance = nodes.get(nodes.size() - 1);
      isPITransitDeclarantDetails = false;
    }
    if (qualifiedName.equals("cacdo:PIUnionCarrierDetails")) {
      setCountryDigitCodeShortName("carrierCountry");
      setCountryDigitCodeShortName("representativeIdentityCardCountry");
      currentInstance = nodes.get(nodes.size() - 1);
      isPIUnionCarrierDetails = false;
    }
    if (qualifiedName.equals("cacdo:CarrierRepresentativeDetails")) {
      isCarrierRepresentativeDetails = false;
    }
    if (qualifiedName.equals("ccdo:FullNameDetails")) {
      isFullNameDetails = false;
    }
    if (qualifiedName.equals("ccdo:CommunicationDetails")) {
      // This pops the contacts entry opened by the start tag, so the representative fields that
      // follow land on the enclosing instance again.
      removeLast();
      isCommunicationDetails = false;
    }
    if (qualifiedName.equals("ccdo:IdentityDocV3Details")) {
      isIdentityDocV3Details = false;
    }
    if (qualifiedName.equals("cacdo:PICarrierDetails")) {
      // The flag is cleared before the lookup, but the lookup reads only currentInstance, so the
      // order does not change its result.
      isPICarrierDetails = false;
      setCountryDigitCodeShortName("carrierCountry");
    }
    if (qualifiedName.equals("cacdo:RailwayStampDetails")) {
      isRailwayStampDetails = false;
    }
    // Within a branch, a nested flag replaces the outer lookup even when the nested map has no
    // such key. For example, csdo:SubjectBriefName inside a declarant's address section resolves
    // to null and is not written. A null clazz skips the write and leaves curBuf as it is.
    if (isRWPreliminaryInformation && !isRefPreliminaryInformation && !isPIWEntryCheckPointDetails
            && !isPIDeclarantDetails && !isPIWBorderTransportDetails && !isPIWConsignmentDetails && !isPICarrierDetails) {
      clazz = map.get(qualifiedName);
    } else if (isRefPreliminaryInformation) {
      clazz = mapRefPreliminaryInformation.get(qualifiedName);
    } else if (isPIWEntryCheckPointDetails) {
      clazz = mapPIWEntryCheckPointDetails.get(qualifiedName);
    } else if (isPIDeclarantDetails) {
      clazz = mapPIDeclarantDetails.get(qualifiedName);
      if (isSubjectAddressDetails) {
        clazz = mapDeclarantAddress.get(qualifiedName);
      } else if (isRegisterDocumentIdDetails) {
        clazz = mapRegisterDocumentIdDetails.get(qualifiedName);
      }
    } else if (isPIWBorderTransportDetails) {
      // The border-level keys apply only while no transport-means child is open. Inside that
      // child, its own map is used even for names the border map also has.
      if (!isPIWTransportMeansDetails && mapPIWBorderTransportDetails.containsKey(qualifiedName)) {
        clazz = mapPIWBorderTransportDetails.get(qualifiedName);
      } else if (isPIWTransportMeansDetails) {
        clazz = mapPIWTransportMeansDetails.get(qualifiedName);
      }
    } else if (isPIWConsignmentDetails) {
      clazz = mapPIWConsignmentDetails.get(qualifiedName);
      if (isSealDetails) {
        clazz = mapSealDetails.get(qualifiedName);
        // Seal ids are collected in the shared sealDetails buffer, each followed by a comma.
        // curBuf is then pointed at that buffer, so the field is rewritten with the whole list so
        // far. With ids A and B the field holds "A," and then "A,B,". The buffer is cleared at the
        // start of each consignment, so ids from every SealDetails in one consignment end up together.
        if ("csdo:SealId".equals(qualifiedName)) {
          sealDetails.append(curBuf.toString()).append(",");
          curBuf = sealDetails;
        }
      } else if (isPITransitTransportMeansDetails) {
        clazz = mapPITransitTransportMeansDetails.get(qualifiedName);
        if (isTransportMeansRegistrationIdDetails) {
          clazz = mapTransportMeansRegistrationIdDetails.get(qualifiedName);
        }
      } else if (isTransitTerminationDetails) {
        clazz = mapTransitTerminationDetails.get(qualifiedName);
        if (isCustomsOfficeDetails) {
          clazz = mapCustomsOfficeDetails.get(qualifiedName);
        } else if (isRegisterDocumentIdDetails) {
          clazz = mapRegisterDocumentIdDetailsWare.get(qualifiedName);
        } else if (isSubjectAddressDetails) {
          clazz = mapSubjectAddressDetails.get(qualifiedName);
        }
      } else if (isPITranshipmentDetails) {
        clazz = mapPITranshipmentDetails.get(qualifiedName);
        if (isContainerId) {
          // A container id inside a transhipment has no map entry of its own, so the target is
          // built here. isContainerId is still raised at this point because it is cleared only
          // after the write below.
          clazz = new Clazz("containerNumber");
        } else if (isCustomsOfficeDetails) {
          clazz = mapCustomsOfficeDetails.get(qualifiedName);
        } else if (isTranshipmentTransportDetails) {
          clazz = mapTranshipmentTransportDetails.get(qualifiedName);
          if (isTransportMeansRegistrationIdDetails) {
            clazz = mapTransportMeansRegistrationIdDetailsCargo.get(qualifiedName);
          }
        }
      } else if (isTransportDocumentDetails) {
        clazz = mapTransportDocumentDetails.get(qualifiedName);
      } else if (isDepartureCountryDetails) {
        clazz = mapDepartureCountryDetails.get(qualifiedName);
      } else if (isDestinationCountryDetails) {
        clazz = mapDestinationCountryDetails.get(qualifiedName);
      } else if (isPIConsignorDetails) {
        clazz = mapPIConsignorDetails.get(qualifiedName);
        if (isSubjectAddressDetails) {
          clazz = mapSubjectAddressConsignorDetails.get(qualifiedName);
        }
      } else if (isPIConsigneeDetails) {
        clazz = mapPIConsigneeDetails.get(qualifiedName);
        if (isSubjectAddressDetails) {
          clazz = mapSubjectAddressConsigneeDetails.get(qualifiedName);
        }
      } else if (isPIWLoadingLocationDetails) {
        clazz = mapPIWLoadingLocationDetails.get(qualifiedName);
      } else if (isPIWUnloadingLocationDetails) {
        clazz = mapPIWUnloadingLocationDetails.get(qualifiedName);
      } else if (isPIWConsignmentItemDetails) {
        clazz = mapPIWConsignmentItemDetails.get(qualifiedName);
        if (isGoodsMeasureDetails) {
          clazz = mapGoodsMeasureDetails.get(qualifiedName);
        }
        if (isAddGoodsMeasureDetails) {
          clazz = mapAddGoodsMeasureDetails.get(qualifiedName);
        }
        if (isCargoPackagePalletDetails) {
          clazz = mapCargoPackagePalletDetails.get(qualifiedName);
          if (isPackagePalletDetails) {
            clazz = mapPackagePalletDetails.get(qualifiedName);
          }
        }
        if (isPIContainerDetails) {
          clazz = mapPIContainerDetails.get(qualifiedName);
        }
        if (isPIPrecedingDocDetails) {
          clazz = mapPIPrecedingDocDetails.get(qualifiedName);
        }
        if (isPIGoodsDocDetails) {
          clazz = mapPIGoodsDocDetails.get(qualifiedName);
        }
      } else if (isPIContainerDetails) {
        // This is reached only for a container section outside an item. Inside an item, the item
        // branch above handles it.
        clazz = mapPIContainerDetails.get(qualifiedName);
      } else if (isTransitGuaranteeDetails) {
        clazz = mapTransitGuaranteeDetails.get(qualifiedName);
        // The three certificate parts share the same "certificate" target. The identity checks in
        // the write step decide how each part is added.
        if (isGuaranteeCertificateIdDetails) {
          clazz = mapGuaranteeCertificateIdDetails.get(qualifiedName);
        }
        if (isTransitGuaranteeDocDetails) {
          clazz = mapTransitGuaranteeDocDetails.get(qualifiedName);
        }
        if (isRegisterDocumentIdDetails) {
          clazz = mapRegisterDocumentIdDetailsGuarantee.get(qualifiedName);
        }
      } else if (isPITransitDeclarantDetails) {
        clazz = mapPITransitDeclarantDetails.get(qualifiedName);
        if (isSubjectAddressDetails) {
          clazz = mapSubjectAddressDeclarantDetails.get(qualifiedName);
        }
      } else if (isPIUnionCarrierDetails) {
        clazz = mapPIUnionCarrierDetails.get(qualifiedName);
        if (isSubjectAddressDetails) {
          clazz = mapSubjectAddressCarrierDetails.get(qualifiedName);
        }
        if (isCarrierRepresentativeDetails) {
          clazz = mapCarrierRepresentativeDetails.get(qualifiedName);
          // Name, contact and identity document sections are looked up only inside a carrier
          // representative. Outside one, these element names resolve through the union carrier
          // maps.
          if (isFullNameDetails) {
            clazz = mapFullNameDetails.get(qualifiedName);
          }
          if (isCommunicationDetails) {
            clazz = mapCommunicationDetails.get(qualifiedName);
          }
          if (isIdentityDocV3Details) {
            clazz = mapIdentityDocV3Details.get(qualifiedName);
          }
        }
      } else if (isRailwayStampDetails) {
        clazz = mapRailwayStampDetails.get(qualifiedName);
      }
    } else if (isPICarrierDetails){
      // This branch is reached only when the consignment flag is down. That happens because the
      // chain tests isPIWConsignmentDetails first.
      clazz = mapPIATCarrierDetails.get(qualifiedName);
      if (isSubjectAddressDetails){
        clazz = mapSubjectAddressCarrierDetailsMain.get(qualifiedName);
      }
    }
    if (clazz != null) {
      // The special cases compare Clazz objects by reference. Every map entry was created with its
      // own new Clazz, so these comparisons pick out exact keys even though several keys share the
      // same target, "certificate" or "regNumberEpiCorrect".
      if (clazz.clazz.getName().equals(String.class.getName()) && !haveAttribute) {
        if (clazz != mapGuaranteeCertificateIdDetails.get("csdo:CustomsOfficeCode") && clazz != mapRefPreliminaryInformation.get("csdo:UnifiedCountryCode")) {
          if (clazz != mapGuaranteeCertificateIdDetails.get("csdo:DocCreationDate") && clazz != mapRefPreliminaryInformation.get("csdo:EventDate")) {
            if (clazz != mapGuaranteeCertificateIdDetails.get("casdo:CustomsDocumentId") && clazz != mapRefPreliminaryInformation.get("casdo:PreliminaryInformationSeqId")) {
              set(curBuf.toString(), clazz.id);
            } else {
              // The last part of the certificate or the correction number is handed to setAdd
              // without a trailing slash.
              setAdd(curBuf.toString(), clazz.id);
            }
          } else {
            String date = curBuf.toString();
            // This reorders a yyyy-MM-dd text by taking characters 8-9, then 5-6, then 2-3, and
            // adding a slash, so "YYYY-MM-DD" becomes "DDMMYY/". Text shorter than 10 characters
            // throws StringIndexOutOfBoundsException.
            String newdate = new StringBuilder(String.valueOf(date.substring(8, 10))).append(date.substring(5, 7)).append(date.substring(2, 4)).append("/").toString();
            setAdd(newdate, clazz.id);
          }
        } else {
          // The customs office code or country code is the first part, passed to setAdd with a
          // trailing slash.
          setAdd(new StringBuilder(String.valueOf(curBuf.toString())).append("/").toString(), clazz.id);
        }
      } else if (clazz.pattern != null) {
        set(clazz.clazz, curBuf.toString(), clazz.id, clazz.pattern);
      } else if (haveAttribute) {
        // The attribute values from the start tag are written first, and then the element text.
        // For example, a GoodsMeasure element with a measurementUnitCode attribute sets
        // unitAdd.code and then unitAmount on the item.
        for (Clazz clazzAttribute : mapAttr.keySet()) {
          set(clazzAttribute.clazz, mapAttr.get(clazzAttribute).toString(), clazzAttribute.id);
        }
        mapAttr = null;
        haveAttribute = false;
        set(clazz.clazz, curBuf.toString(), clazz.id);
      } else {
        set(clazz.clazz, curBuf.toString(), clazz.id);
      }
      // This is cleared only after a successful mapping. An element that maps to nothing leaves
      // curBuf in place.
      curBuf = null;
    }
    if (qualifiedName.equals("casdo:ContainerId") && isPITranshipmentDetails) {
      // This pop waits until after the write so that containerNumber lands on the containers entry
      // rather than on the cargoOperation.
      removeLast();
      isContainerId = false;
    }

    // countDescription is still above 1 here because it is reset only at the item's end. So each
    // extra description entry is popped right after its text is written.
    if (qualifiedName.equals("casdo:GoodsDescriptionText") && countDescription > 1) {
      removeLast();
    }

    if (qualifiedName.equals("casdo:TransportMeansGrossMass")){
      // This brings currentInstance back in line with the top of nodes. No pop happens here.
      currentInstance = nodes.get(nodes.size() - 1);
    }

  }
  /**
   * Root-level element names mapped to property paths on the declaration. This map is created
   * here, while every other map is created in the static block below. All of these maps are
   * static, so every handler instance shares them.
   */
  private static Map<String, Clazz> map = new HashMap();
  private static Map<String, Clazz> mapRefPreliminaryInformation;
  private static Map<String, Clazz> mapPIWEntryCheckPointDetails;
  private static Map<String, Clazz> mapPIDeclarantDetails;
  private static Map<String, Clazz> mapDeclarantAddress;
  private static Map<String, Clazz> mapPIWBorderTransportDetails;
  private static Map<String, Clazz> mapPIWTransportMeansDetails;
  private static Map<String, Clazz> mapRegisterDocumentIdDetails;
  private static Map<String, Clazz> mapPIWConsignmentDetails;
  private static Map<String, Clazz> mapSealDetails;
  private static Map<String, Clazz> mapPITransitTransportMeansDetails;
  private static Map<String, Clazz> mapTransportMeansRegistrationIdDetails;
  private static Map<String, Clazz> mapTransportMeansRegistrationIdDetailsCargo;
  private static Map<String, Clazz> mapTransitTerminationDetails;
  private static Map<String, Clazz> mapCustomsOfficeDetails;
  private static Map<String, Clazz> mapRegisterDocumentIdDetailsWare;
  private static Map<String, Clazz> mapSubjectAddressDetails;
  private static Map<String, Clazz> mapPITranshipmentDetails;
  private static Map<String, Clazz> mapTranshipmentTransportDetails;
  private static Map<String, Clazz> mapTransportDocumentDetails;
  private static Map<String, Clazz> mapDestinationCountryDetails;
  private static Map<String, Clazz> mapDepartureCountryDetails;
  private static Map<String, Clazz> mapPIConsignorDetails;
  private static Map<String, Clazz> mapPIWLoadingLocationDetails;
  private static Map<String, Clazz> mapPIWUnloadingLocationDetails;
  private static Map<String, Clazz> mapSubjectAddressConsignorDetails;
  private static Map<String, Clazz> mapPIConsigneeDetails;
  private static Map<String, Clazz> mapSubjectAddressConsigneeDetails;
  private static Map<String, Clazz> mapPIWConsignmentItemDetails;
  private static Map<String, Clazz> mapAddGoodsMeasureDetails;
  private static Map<String, Clazz> mapGoodsMeasureDetails;
  private static Map<String, Clazz> mapCargoPackagePalletDetails;
  private static Map<String, Clazz> mapPackagePalletDetails;
  private static Map<String, Clazz> mapPIContainerDetails;
  private static Map<String, Clazz> mapPIPrecedingDocDetails;
  private static Map<String, Clazz> mapPIGoodsDocDetails;
  private static Map<String, Clazz> mapTransitGuaranteeDetails;
  private static Map<String, Clazz> mapGuaranteeCertificateIdDetails;
  private static Map<String, Clazz> mapTransitGuaranteeDocDetails;
  private static Map<String, Clazz> mapRegisterDocumentIdDetailsGuarantee;
  private static Map<String, Clazz> mapPITransitDeclarantDetails;
  private static Map<String, Clazz> mapSubjectAddressDeclarantDetails;
  private static Map<String, Clazz> mapPIUnionCarrierDetails;
  private static Map<String, Clazz> mapSubjectAddressCarrierDetails;
  private static Map<String, Clazz> mapCarrierRepresentativeDetails;
  private static Map<String, Clazz> mapFullNameDetails;
  private static Map<String, Clazz> mapCommunicationDetails;
  private static Map<String, Clazz> mapPIATCarrierDetails;
  private static Map<String, Clazz> mapSubjectAddressCarrierDetailsMain;
  private static Map<String, Clazz> mapIdentityDocV3Details;
  private static Map<String, Clazz> mapRailwayStampDetails;


  static {
    // A dotted target such as arrivalCustomsOffice.code addresses a property of a nested instance.
    // The keys are qualified element names, except for a few bare attribute names such as
    // countryCode, currencyCode and measurementUnitCode.
    map.put("csdo:EDocId", new Clazz("uniqueKey"));
    map.put("csdo:EDocDateTime", new Clazz("declarationDate", Date.class, "yyyy-MM-dd"));

    mapRefPreliminaryInformation = new HashMap();
    // Three parts share the same target. The write step tells them apart by object identity: the
    // country code and the date get a trailing slash, and the sequence id does not.
    mapRefPreliminaryInformation.put("csdo:UnifiedCountryCode", new Clazz("regNumberEpiCorrect"));
    mapRefPreliminaryInformation.put("csdo:EventDate", new Clazz("regNumberEpiCorrect"));
    mapRefPreliminaryInformation.put("casdo:PreliminaryInformationSeqId", new Clazz("regNumberEpiCorrect"));

    mapPIWEntryCheckPointDetails = new HashMap();
    mapPIWEntryCheckPointDetails.put("csdo:CustomsOfficeCode", new Clazz("arrivalCustomsOffice.code"));
    mapPIWEntryCheckPointDetails.put("casdo:RailwayStationCode", new Clazz("railwayStation.code"));
    mapPIWEntryCheckPointDetails.put("casdo:PlaceName", new Clazz("railwayStation.name"));
    mapPIWEntryCheckPointDetails.put("csdo:BorderCheckpointName", new Clazz("arrivalCustomsOffice.name"));

    mapPIDeclarantDetails = new HashMap();
    mapPIDeclarantDetails.put("csdo:SubjectBriefName", new Clazz("declarant.name"));
    mapPIDeclarantDetails.put("csdo:SubjectName", new Clazz("declarantIdCard.name"));
    mapPIDeclarantDetails.put("csdo:TaxpayerId", new Clazz("declarant.code"));
    mapPIDeclarantDetails.put("casdo:EqualIndicator", new Clazz("DeclarantEqualFlag", Boolean.class));

    mapDeclarantAddress = new HashMap();
    mapDeclarantAddress.put("csdo:UnifiedCountryCode", new Clazz("declarantCountry.alpha2"));
    mapDeclarantAddress.put("csdo:RegionName", new Clazz("declarant.region"));
    mapDeclarantAddress.put("csdo:DistrictName", new Clazz("declarant.district"));
    mapDeclarantAddress.put("csdo:CityName", new Clazz("declarant.city"));
    mapDeclarantAddress.put("csdo:StreetName", new Clazz("declarant.streetHouse"));
    mapDeclarantAddress.put("csdo:BuildingNumberId", new Clazz("declarant.house"));
    mapDeclarantAddress.put("csdo:RoomNumberId", new Clazz("declarant.room"));
    mapDeclarantAddress.put("csdo:PostCode", new Clazz("declarant.postalCode"));

    mapPIWBorderTransportDetails = new HashMap();
    mapPIWBorderTransportDetails.put("csdo:UnifiedTransportModeCode", new Clazz("transportKind.code"));
    mapPIWBorderTransportDetails.put("casdo:ContainerIndicator", new Clazz("containerIndicator", Boolean.class));

    mapPIWTransportMeansDetails = new HashMap();
    mapPIWTransportMeansDetails.put("csdo:TransportMeansRegId", new Clazz("transportDetails.transportIdentifier"));
    // countryCode is an attribute name, not an element name, so only getAttribute matches it, and
    // the value is written when the element carrying it closes.
    mapPIWTransportMeansDetails.put("countryCode", new Clazz("transportNationality.alpha2"));
    mapPIWTransportMeansDetails.put("csdo:VehicleId", new Clazz("transportDetails.vin"));
    mapPIWTransportMeansDetails.put("casdo:TransportTypeCode", new Clazz("transportType.code"));
    mapPIWTransportMeansDetails.put("csdo:VehicleMakeCode", new Clazz("transportMark.code"));
    mapPIWTransportMeansDetails.put("casdo:FullItemCode", new Clazz("fullingIndicator"));
    mapPIWTransportMeansDetails.put("casdo:ReturnIndicator", new Clazz("returnIndicator", Boolean.class));

    mapRegisterDocumentIdDetails = new HashMap();
    mapRegisterDocumentIdDetails.put("casdo:RegistrationNumberId", new Clazz("customAgent.licenseNumber"));

    mapPIWConsignmentDetails = new HashMap();
    mapPIWConsignmentDetails.put("casdo:DeclarationKindCode", new Clazz("declarationKindCode"));
    mapPIWConsignmentDetails.put("casdo:TransitProcedureCode", new Clazz("procedureCode"));
    mapPIWConsignmentDetails.put("casdo:TransitFeatureCode", new Clazz("goodsFeatureCode"));
    mapPIWConsignmentDetails.put("casdo:LoadingListsQuantity", new Clazz("documentsQuantity", Integer.class));
    mapPIWConsignmentDetails.put("casdo:LoadingListsPageQuantity", new Clazz("documentPageQuantity", Integer.class));
    mapPIWConsignmentDetails.put("casdo:GoodsQuantity", new Clazz("goodsQuantity", Integer.class));
    mapPIWConsignmentDetails.put("casdo:CargoQuantity", new Clazz("placeQuantity", Integer.class));
    mapPIWConsignmentDetails.put("csdo:UnifiedGrossMassMeasure", new Clazz("grossWeight", Double.class));
    mapPIWConsignmentDetails.put("casdo:CAInvoiceValueAmount", new Clazz("totalCost", Double.class));
    mapPIWConsignmentDetails.put("currencyCode", new Clazz("currency.alpha3"));

    mapSealDetails = new HashMap();
    mapSealDetails.put("casdo:SealQuantity", new Clazz("stampQuantity", Short.class));
    // The write for this key is redirected through the shared sealDetails buffer, so the stored
    // value is the comma-separated list built up so far.
    mapSealDetails.put("csdo:SealId", new Clazz("stampDeviceId"));

    mapPITransitTransportMeansDetails = new HashMap();
    mapPITransitTransportMeansDetails.put("casdo:EqualIndicator", new Clazz("transitTransportEqualIndicator", Boolean.class));
    mapPITransitTransportMeansDetails.put("csdo:UnifiedTransportModeCode", new Clazz("transitTransportKind.code"));

    mapTransportMeansRegistrationIdDetails = new HashMap();
    mapTransportMeansRegistrationIdDetails.put("csdo:TransportMeansRegId", new Clazz("transportDetails.transportIdentifier"));
    // The transit map and the cargo map hold the same keys and targets, but they are separate
    // objects, so the attribute capture keeps the two contexts apart.
    mapTransportMeansRegistrationIdDetails.put("countryCode", new Clazz("country.alpha2"));
    mapTransportMeansRegistrationIdDetails.put("casdo:TransportTypeCode", new Clazz("type.code"));

    mapTransportMeansRegistrationIdDetailsCargo = new HashMap();
    mapTransportMeansRegistrationIdDetailsCargo.put("csdo:TransportMeansRegId", new Clazz("transportDetails.transportIdentifier"));
    mapTransportMeansRegistrationIdDetailsCargo.put("countryCode", new Clazz("country.alpha2"));
    mapTransportMeansRegistrationIdDetailsCargo.put("casdo:TransportTypeCode", new Clazz("type.code"));

    mapTransitTerminationDetails = new HashMap();
    mapTransitTerminationDetails.put("casdo:CustomsControlZoneId", new Clazz("customControlZone"));

    mapCustomsOfficeDetails = new HashMap();
    mapCustomsOfficeDetails.put("csdo:CustomsOfficeCode", new Clazz("customOffice.code"));
    mapCustomsOfficeDetails.put("csdo:CustomsOfficeName", new Clazz("customOffice.name"));

    mapRegisterDocumentIdDetailsWare = new HashMap();
    mapRegisterDocumentIdDetailsWare.put("casdo:RegistrationNumberId", new Clazz("registrationNumber.licenseNumber"));
    mapRegisterDocumentIdDetailsWare.put("csdo:UnifiedCountryCode", new Clazz("registrationDocCountry.alpha2"));
    mapRegisterDocumentIdDetailsWare.put("casdo:ReregistrationCode", new Clazz("reregistrationCode"));
    mapRegisterDocumentIdDetailsWare.put("casdo:AEORegistryKindCode", new Clazz("registryKindCode"));

    mapSubjectAddressDetails = new HashMap();
    mapSubjectAddressDetails.put("csdo:UnifiedCountryCode", new Clazz("subjectCountry.alpha2"));
    mapSubjectAddressDetails.put("csdo:RegionName", new Clazz("subjectRegion"));
    mapSubjectAddressDetails.put("csdo:CityName", new Clazz("subjectCity"));
    mapSubjectAddressDetails.put("csdo:StreetName", new Clazz("subjectStreet"));
    mapSubjectAddressDetails.put("csdo:BuildingNumberId", new Clazz("subjectHouse"));
    mapSubjectAddressDetails.put("csdo:RoomNumberId", new Clazz("subjectRoom"));

    mapPITranshipmentDetails = new HashMap();
    mapPITranshipmentDetails.put("casdo:CargoOperationKindCode", new Clazz("kindCode"));
    mapPITranshipmentDetails.put("casdo:ContainerIndicator", new Clazz("containerIndicator", Boolean.class));
    mapPITranshipmentDetails.put("casdo:CACountryCode", new Clazz("country.alpha2"));
    mapPITranshipmentDetails.put("casdo:ShortCountryName", new Clazz("country.short"));
    mapPITranshipmentDetails.put("casdo:PlaceName", new Clazz("place"));

    mapTranshipmentTransportDetails = new HashMap();
    mapTranshipmentTransportDetails.put("csdo:UnifiedTransportModeCode", new Clazz("transportKind.code"));
    mapTranshipmentTransportDetails.put("casdo:RegistrationNationalityCode", new Clazz("transportCountry.alpha2"));

    mapTransportDocumentDetails = new HashMap();
    mapTransportDocumentDetails.put("csdo:DocKindCode", new Clazz("transportDocument.code"));
    mapTransportDocumentDetails.put("csdo:DocId", new Clazz("customDocRegNumber"));
    mapTransportDocumentDetails.put("csdo:DocCreationDate", new Clazz("transportDocumentDate", Date.class, "yyyy-MM-dd"));

    mapDestinationCountryDetails = new HashMap();
    mapDestinationCountryDetails.put("casdo:CACountryCode", new Clazz("destinationCountry.alpha2"));
    mapDestinationCountryDetails.put("casdo:ShortCountryName", new Clazz("destinationCountry.short"));

    mapDepartureCountryDetails = new HashMap();
    mapDepartureCountryDetails.put("casdo:CACountryCode", new Clazz("departureCountry.alpha2"));
    mapDepartureCountryDetails.put("casdo:ShortCountryName", new Clazz("departureCountry.short"));

    mapPIConsignorDetails = new HashMap();
    mapPIConsignorDetails.put("csdo:SubjectBriefName", new Clazz("sender.name"));
    mapPIConsignorDetails.put("csdo:TaxpayerId", new Clazz("sender.uniqueNumber"));

    mapPIWLoadingLocationDetails = new HashMap();
    mapPIWLoadingLocationDetails.put("csdo:UnifiedCountryCode", new Clazz("loadingPlaceCountry.alpha2"));
    mapPIWLoadingLocationDetails.put("casdo:PlaceName", new Clazz("loadingRailwayStation.name"));
    mapPIWLoadingLocationDetails.put("casdo:RailwayStationCode", new Clazz("loadingRailwayStation.code"));

    mapPIWUnloadingLocationDetails = new HashMap();
    mapPIWUnloadingLocationDetails.put("csdo:UnifiedCountryCode", new Clazz("unLoadingPlaceCountry.alpha2"));
    mapPIWUnloadingLocationDetails.put("casdo:PlaceName", new Clazz("unLoadingRailwayStation.name"));
    mapPIWUnloadingLocationDetails.put("casdo:RailwayStationCode", new Clazz("unLoadingRailwayStation.code"));

    mapSubjectAddressConsignorDetails = new HashMap();
    mapSubjectAddressConsignorDetails.put("csdo:UnifiedCountryCode", new Clazz("senderCountry.alpha2"));
    mapSubjectAddressConsignorDetails.put("csdo:RegionName", new Clazz("sender.region"));
    mapSubjectAddressConsignorDetails.put("csdo:CityName", new Clazz("sender.city"));
    mapSubjectAddressConsignorDetails.put("csdo:StreetName", new Clazz("sender.streetHouse"));
    mapSubjectAddressConsignorDetails.put("csdo:BuildingNumberId", new Clazz("sender.house"));
    mapSubjectAddressConsignorDetails.put("csdo:RoomNumberId", new Clazz("sender.room"));

    mapPIConsigneeDetails = new HashMap();
    mapPIConsigneeDetails.put("csdo:SubjectBriefName", new Clazz("recipient.name"));
    mapPIConsigneeDetails.put("csdo:TaxpayerId", new Clazz("recipient.code"));

    mapSubjectAddressConsigneeDetails = new HashMap();
    mapSubjectAddressConsigneeDetails.put("csdo:UnifiedCountryCode", new Clazz("recipientCountry.alpha2"));
    mapSubjectAddressConsigneeDetails.put("csdo:RegionName", new Clazz("recipient.region"));
    mapSubjectAddressConsigneeDetails.put("csdo:CityName", new Clazz("recipient.city"));
    mapSubjectAddressConsigneeDetails.put("csdo:StreetName", new Clazz("recipient.streetHouse"));
    mapSubjectAddressConsigneeDetails.put("csdo:BuildingNumberId", new Clazz("recipient.house"));
    mapSubjectAddressConsigneeDetails.put("csdo:RoomNumberId", new Clazz("recipient.room"));

    mapPIWConsignmentItemDetails = new HashMap();
    mapPIWConsignmentItemDetails.put("casdo:ConsignmentItemOrdinal", new Clazz("wareIndex", Short.class));
    mapPIWConsignmentItemDetails.put("csdo:CommodityCode", new Clazz("nomenclature.code"));
    // This entry serves the item's first description and each extra descriptions entry. The
    // instance it is written to depends on countDescription at the time.
    mapPIWConsignmentItemDetails.put("casdo:GoodsDescriptionText", new Clazz("description"));
    mapPIWConsignmentItemDetails.put("csdo:UnifiedGrossMassMeasure", new Clazz("grossWeight", Double.class));
    mapPIWConsignmentItemDetails.put("casdo:CAValueAmount", new Clazz("invoiceCost", Double.class));
    mapPIWConsignmentItemDetails.put("currencyCode", new Clazz("currencyCode.alpha3"));
    mapPIWConsignmentItemDetails.put("casdo:GoodsMilitaryIndicator", new Clazz("isMilitaryProducts", Boolean.class));

    mapAddGoodsMeasureDetails = new HashMap();
    mapAddGoodsMeasureDetails.put("casdo:GoodsMeasure", new Clazz("quantity", Double.class));
    mapAddGoodsMeasureDetails.put("measurementUnitCode", new Clazz("unit.code"));
    mapAddGoodsMeasureDetails.put("casdo:MeasureUnitAbbreviationCode", new Clazz("unit.short"));

    mapGoodsMeasureDetails = new HashMap();
    mapGoodsMeasureDetails.put("casdo:GoodsMeasure", new Clazz("unitAmount", Double.class));
    mapGoodsMeasureDetails.put("measurementUnitCode", new Clazz("unitAdd.code"));
    mapGoodsMeasureDetails.put("casdo:MeasureUnitAbbreviationCode", new Clazz("unitAdd.short"));

    mapCargoPackagePalletDetails = new HashMap();
    mapCargoPackagePalletDetails.put("casdo:PackageAvailabilityCode", new Clazz("packaging"));
    mapCargoPackagePalletDetails.put("casdo:CargoQuantity", new Clazz("placeQuantity", Integer.class));

    mapPackagePalletDetails = new HashMap();
    mapPackagePalletDetails.put("casdo:CargoPackageInfoKindCode", new Clazz("packageInfoCode"));
    mapPackagePalletDetails.put("csdo:PackageKindCode", new Clazz("pakageCode.code"));
    mapPackagePalletDetails.put("csdo:PackageQuantity", new Clazz("countPackages", Integer.class));

    mapPIContainerDetails = new HashMap();
    mapPIContainerDetails.put("casdo:ContainerId", new Clazz("containerIdentificaror"));

    mapPIPrecedingDocDetails = new HashMap();
    mapPIPrecedingDocDetails.put("csdo:DocId", new Clazz("precedingDocumentNumber"));
    mapPIPrecedingDocDetails.put("csdo:DocKindCode", new Clazz("kind.code"));
    mapPIPrecedingDocDetails.put("csdo:DocCreationDate", new Clazz("precedingDocumentDate", Date.class, "yyyy-MM-dd"));

    mapPIGoodsDocDetails = new HashMap();
    mapPIGoodsDocDetails.put("csdo:DocKindCode", new Clazz("PrDocumentModeCode.code"));
    mapPIGoodsDocDetails.put("csdo:DocId", new Clazz("prDocumentNumber"));
    mapPIGoodsDocDetails.put("csdo:DocCreationDate", new Clazz("prDocumentDate", Date.class, "yyyy-MM-dd"));

    mapTransitGuaranteeDetails = new HashMap();
    mapTransitGuaranteeDetails.put("casdo:TransitGuaranteeMeasureCode", new Clazz("measure.code"));
    mapTransitGuaranteeDetails.put("casdo:GuaranteeAmount", new Clazz("cost", Double.class));
    mapTransitGuaranteeDetails.put("csdo:SubjectBriefName", new Clazz("subjectName"));
    mapTransitGuaranteeDetails.put("csdo:TaxpayerId", new Clazz("subjectCode"));
    mapTransitGuaranteeDetails.put("csdo:BankId", new Clazz("bank.code"));

    // These three Clazz objects are compared by identity in endElement to build the certificate
    // value from its three parts.
    mapGuaranteeCertificateIdDetails = new HashMap();
    mapGuaranteeCertificateIdDetails.put("csdo:CustomsOfficeCode", new Clazz("certificate"));
    mapGuaranteeCertificateIdDetails.put("csdo:DocCreationDate", new Clazz("certificate"));
    mapGuaranteeCertificateIdDetails.put("casdo:CustomsDocumentId", new Clazz("certificate"));

    mapTransitGuaranteeDocDetails = new HashMap();
    mapTransitGuaranteeDocDetails.put("csdo:DocKindCode", new Clazz("kind.code"));
    mapTransitGuaranteeDocDetails.put("csdo:DocId", new Clazz("number"));
    mapTransitGuaranteeDocDetails.put("csdo:DocCreationDate", new Clazz("dateDoc", Date.class, "yyyy-MM-dd"));

    mapRegisterDocumentIdDetailsGuarantee = new HashMap();
    mapRegisterDocumentIdDetailsGuarantee.put("csdo:UnifiedCountryCode", new Clazz("registrationCountry.alpha2"));
    mapRegisterDocumentIdDetailsGuarantee.put("casdo:RegistrationNumberId", new Clazz("registrationNumber"));

    mapPITransitDeclarantDetails = new HashMap();
    mapPITransitDeclarantDetails.put("csdo:SubjectBriefName", new Clazz("declarant.name"));
    mapPITransitDeclarantDetails.put("csdo:TaxpayerId", new Clazz("declarant.code"));
    mapPITransitDeclarantDetails.put("casdo:EqualIndicator", new Clazz("carrierDeclarantEqualFlag", Boolean.class));

    mapSubjectAddressDeclarantDetails = new HashMap();
    mapSubjectAddressDeclarantDetails.put("csdo:UnifiedCountryCode", new Clazz("declarantCountry.alpha2"));
    mapSubjectAddressDeclarantDetails.put("csdo:RegionName", new Clazz("declarant.region"));
    mapSubjectAddressDeclarantDetails.put("csdo:CityName", new Clazz("declarant.city"));
    mapSubjectAddressDeclarantDetails.put("csdo:StreetName", new Clazz("declarant.streetHouse"));
    mapSubjectAddressDeclarantDetails.put("csdo:BuildingNumberId", new Clazz("declarant.house"));
    mapSubjectAddressDeclarantDetails.put("csdo:RoomNumberId", new Clazz("declarant.room"));

    mapPIUnionCarrierDetails = new HashMap();
    mapPIUnionCarrierDetails.put("csdo:SubjectBriefName", new Clazz("carrier.name"));
    mapPIUnionCarrierDetails.put("csdo:TaxpayerId", new Clazz("carrier.code"));

    mapSubjectAddressCarrierDetails = new HashMap();
    mapSubjectAddressCarrierDetails.put("csdo:UnifiedCountryCode", new Clazz("carrierCountry.alpha2"));
    mapSubjectAddressCarrierDetails.put("csdo:RegionName", new Clazz("carrier.region"));
    mapSubjectAddressCarrierDetails.put("csdo:CityName", new Clazz("carrier.city"));
    mapSubjectAddressCarrierDetails.put("csdo:StreetName", new Clazz("carrier.streetHouse"));
    mapSubjectAddressCarrierDetails.put("csdo:BuildingNumberId", new Clazz("carrier.house"));
    mapSubjectAddressCarrierDetails.put("csdo:RoomNumberId", new Clazz("carrier.room"));

    mapCarrierRepresentativeDetails = new HashMap();
    mapCarrierRepresentativeDetails.put("csdo:PositionName", new Clazz("representative.position"));

    mapFullNameDetails = new HashMap();
    mapFullNameDetails.put("csdo:FirstName", new Clazz("representative.name"));
    mapFullNameDetails.put("csdo:MiddleName", new Clazz("representative.middleName"));
    mapFullNameDetails.put("csdo:LastName", new Clazz("representative.surname"));

    mapCommunicationDetails = new HashMap();
    // These targets have no prefix, because they are written on the contacts entry opened at
    // ccdo:CommunicationDetails.
    mapCommunicationDetails.put("csdo:CommunicationChannelCode", new Clazz("code"));
    mapCommunicationDetails.put("csdo:CommunicationChannelName", new Clazz("name"));
    mapCommunicationDetails.put("csdo:CommunicationChannelId", new Clazz("contact"));

    mapPIATCarrierDetails = new HashMap();
    mapPIATCarrierDetails.put("csdo:SubjectBriefName", new Clazz("carrier.name"));
    mapPIATCarrierDetails.put("csdo:TaxpayerId", new Clazz("carrier.code"));

    mapSubjectAddressCarrierDetailsMain = new HashMap();
    mapSubjectAddressCarrierDetailsMain.put("csdo:UnifiedCountryCode", new Clazz("carrierCountry.alpha2"));
    mapSubjectAddressCarrierDetailsMain.put("csdo:RegionName", new Clazz("carrier.region"));
    mapSubjectAddressCarrierDetailsMain.put("csdo:CityName", new Clazz("carrier.city"));
    mapSubjectAddressCarrierDetailsMain.put("csdo:StreetName", new Clazz("carrier.streetHouse"));
    mapSubjectAddressCarrierDetailsMain.put("csdo:BuildingNumberId", new Clazz("carrier.house"));
    mapSubjectAddressCarrierDetailsMain.put("csdo:RoomNumberId", new Clazz("carrier.room"));

    mapIdentityDocV3Details = new HashMap();
    mapIdentityDocV3Details.put("csdo:DocId", new Clazz("representative.number"));
    mapIdentityDocV3Details.put("csdo:DocCreationDate", new Clazz("representative.dateOfGrant", Date.class, "yyyy-MM-dd"));
    mapIdentityDocV3Details.put("csdo:IdentityDocKindCode", new Clazz("representativeIdentityCard.code"));
    mapIdentityDocV3Details.put("csdo:UnifiedCountryCode", new Clazz("representativeIdentityCardCountry.alpha2"));

    mapRailwayStampDetails = new HashMap();
    mapRailwayStampDetails.put("casdo:RailwayStationCode", new Clazz("station.code"));
    mapRailwayStampDetails.put("csdo:EventDate", new Clazz("stampDate", Date.class, "yyyy-MM-dd"));
  }

  /**
   * The element text is written unchanged onto currentInstance at the given property path.
   */
  private void set(String obj, String id) {
    Util.set(currentInstance, obj, id);


  }

  /**
   * The value stored is what Format.b returns for the target class and the raw text, written onto
   * currentInstance.
   */
  private void set(Class clazz, String obj, String id) {
    Util.set(currentInstance, Format.b(clazz, obj), id);
  }
  
  @Override
  public Collection<Instance> getCollection(Instance instance, String name) {
    // The property value is cast to a collection of instances without any check. getMappingSet
    // then adds new entries to that collection.
    return (Collection<Instance>) Util.get(instance, name);
  }

  @Override
  public Instance getInstance() {
    // This returns the instance that writes are going to at the moment of the call, not
    // necessarily the root declaration.
    return currentInstance;
  }

  /**
   * This returns null only when atts is null, and in that case haveAttribute is left unchanged.
   * Otherwise the result holds one value per attribute whose qualified name is a key in the given
   * map. A scaleNumber attribute is converted to a power of ten. Any other matching attribute is
   * copied as text.
   */
  private Map<Handler.Clazz, StringBuffer> getAttribute(Attributes atts, Map<String, Clazz> map) {
    Map<Handler.Clazz, StringBuffer> result = null;
    Handler.Clazz clazzAttribute = null;
    StringBuffer curBufAttr = null;
    if (atts != null) {
      result = new HashMap();
      for (int i = 0; i < atts.getLength(); i++) {
        String qualifiedName = atts.getQName(i);
        clazzAttribute = map.get(qualifiedName);
        if ("scaleNumber".equals(qualifiedName) && clazzAttribute != null) {
          curBufAttr = getGradeAttribute(clazzAttribute, atts, qualifiedName);
        } else {
          curBufAttr = clazzAttribute != null ? new StringBuffer("").append(atts.getValue(qualifiedName)) : null;
        }
        if (clazzAttribute != null) {
          result.put(clazzAttribute, curBufAttr);
        }
      }
      // This is overwritten on every call with non-null attributes. A tag with no matching
      // attribute therefore clears a flag that an earlier call in the same startElement had set.
      haveAttribute = result.size() > 0 ? true : false;
      return result;
    }
    return result;
  }

  /**
   * The new entry's type comes from the current instance's type for that property. The entry
   * becomes currentInstance, is pushed, and is added to the collection. sortIndex is its 1-based
   * position in that collection, so the third container added to one parent gets sortIndex 3. The
   * entry is then stored.
   */
  private void getMappingSet(String setName) {
    Collection<Instance> col = getCollection(currentInstance, setName);
    currentInstance = Util.getAttributeType(currentInstance.getType(), setName).newInstance();
    nodes.add(currentInstance);
    col.add(currentInstance);
    set(Short.class, new StringBuilder().append(col.size()).toString(), "sortIndex");
    currentInstance.store();

  }

  /**
   * This behaves like getMappingSet, but the entry is also added to a collection on the root
   * declaration. wares go into the root's wares, and transportDetails go into the root's
   * innerTransportDetails.
   */
  private void getMappingSetWithForeignKey(String setName) {
    Collection<Instance> col = getCollection(currentInstance, setName);
    currentInstance = Util.getAttributeType(currentInstance.getType(), setName).newInstance();
    nodes.add(currentInstance);
    col.add(currentInstance);
    set(Short.class, new StringBuilder().append(col.size()).toString(), "sortIndex");
    if (setName.equals("wares")) {
      Collection<Instance> colDecl = getCollection(decl, setName);
      colDecl.add(currentInstance);
    } else if (setName.equals("transportDetails")) {
      Collection<Instance> colDecl = getCollection(decl, "innerTransportDetails");
      colDecl.add(currentInstance);
    }
    currentInstance.store();
  }

  private StringBuffer getGradeAttribute(Clazz clazzAttribute, Attributes atts, String qualifiedName) {
    // The attribute text is read as an exponent of ten, rounded, and cast to int. "3" gives 1000
    // and "0" gives 1, while "-1" gives 0 because 0.1 rounds down. Text that is not numeric throws
    // NumberFormatException. Exponents up to 9 fit in an int.
    return new StringBuffer("").append((int) Math.round(Math.pow(10, Integer.parseInt(atts.getValue(qualifiedName)))));
  }

  /**
   * This looks up CountryTSClassifier by the prop.alpha2 value on currentInstance. The example
   * instance uses today as both onDate and offDate, and the filter is "OnOff". Only when exactly
   * one record matches are its code and short name copied to prop.code and prop.short. With zero
   * or several matches, both stay as they were.
   */
  private void setCountryDigitCodeShortName(String prop) {
    Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
    Instance ex = type.newInstance();
    String alpha2 = (String) Util.get(currentInstance, new StringBuilder(String.valueOf(prop)).append(".alpha2").toString());
    Util.set(ex, alpha2, "alpha2");
    Util.set(ex, Util.getCurrentDate(), "onDate");
    Util.set(ex, Util.getCurrentDate(), "offDate");
    Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
    if (col.size() == 1) {
      // Both lines call iterator().next() on a fresh iterator. With exactly one match, both calls
      // read the same record.
      String code = (String) Util.get(col.iterator().next(), "code");
      String shortName = (String) Util.get(col.iterator().next(), "short");
      Util.set(currentInstance, code, new StringBuilder(String.valueOf(prop)).append(".code").toString());
      Util.set(currentInstance, shortName, new StringBuilder(String.valueOf(prop)).append(".short").toString());
    }

  }

  /**
   * This uses the same single-match lookup, this time in CommonRailwayStationClassifier by
   * prop.code. It copies the record's name into prop.name.
   */
  protected void setCodeLoadingLocation(String prop) {
    Type type = ctx.getTypeFactory().getType("CommonRailwayStationClassifier");
    Instance ex = type.newInstance();
    String alpha2 = (String) Util.get(currentInstance, new StringBuilder(String.valueOf(prop)).append(".code").toString());
    Util.set(ex, alpha2, "code");
    Util.set(ex, Util.getCurrentDate(), "onDate");
    Util.set(ex, Util.getCurrentDate(), "offDate");
    Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
    if (col.size() == 1) {
      String code = (String) Util.get(col.iterator().next(), "name");
      Util.set(currentInstance, code, new StringBuilder(String.valueOf(prop)).append(".name").toString());
    }

  }

  /**
   * This uses the same single-match lookup in AgentClassifier by prop.licenseNumber. It copies the
   * record's uniqueCode into prop.uniqueCode.
   */
  private void setReesterUnp(String prop) {
    Type type = ctx.getTypeFactory().getType("AgentClassifier");
    Instance ex = type.newInstance();
    String alpha2 = (String) Util.get(currentInstance, new StringBuilder(String.valueOf(prop)).append(".licenseNumber").toString());
    Util.set(ex, alpha2, "licenseNumber");
    Util.set(ex, Util.getCurrentDate(), "onDate");
    Util.set(ex, Util.getCurrentDate(), "offDate");
    Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
    if (col.size() == 1) {
      String code = (String) Util.get(col.iterator().next(), "uniqueCode");
      Util.set(currentInstance, code, new StringBuilder(String.valueOf(prop)).append(".uniqueCode").toString());
    }

  }

  /**
   * This walks the whole iterable and returns the last element seen. An empty iterable gives null,
   * and an iterable that contains null can also give null.
   */
  public static <T> T getLastElement(final Iterable<T> elements) {
    T lastElement = null;

    for (T element : elements) {
      lastElement = element;
    }

    return lastElement;
  }

  public static <T> T getFirstElement(final Iterable<T> elements) {
    // An empty iterable makes next() throw NoSuchElementException.
    return elements.iterator().next();
  }

  /**
   * This runs after parsing on the finished declaration. It copies declarationKindCode,
   * procedureCode and goodsFeatureCode from the first wareConsignment the collection's iterator
   * returns. With no consignments, those three fields stay unset.
   */
  @Override
  public void setFieldsForFilters(Instance epi, ByteArrayOutputStream out) {
    super.setFieldsForFilters(epi, out);
    setOutNumber(epi, out);
    setValuesForWareConsignment(epi);
    Collection<Instance> wareConsignment = Util.getCollection(epi, "wareConsignment");
    if (!wareConsignment.isEmpty()) {
      Instance wareCon = wareConsignment.iterator().next();
      Util.set(epi, Util.get(wareCon, "declarationKindCode"), "declarationKindCode");
      Util.set(epi, Util.get(wareCon, "procedureCode"), "procedureCode");
      Util.set(epi, Util.get(wareCon, "goodsFeatureCode"), "goodsFeatureCode");

    }
  }

}
