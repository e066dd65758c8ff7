/*
 * Builds a graph of configurator instances from one XML document fed through SAX callbacks.
 * startElement raises a boolean flag for each section it recognises, creates child instances in
 * named collections through getMappingSet or getMappingSetWithForeignKey (which also push them
 * onto nodes and make them currentInstance), and opens a fresh text buffer. endElement lowers the
 * flags, fills in classifier-derived codes and pops children as sections close, then uses the
 * still-active flags to choose a static table that maps the element name to a target property path
 * and type, and writes the buffered text there. The flags, currentInstance, nodes, curBuf, mapAttr
 * and haveAttribute are all shared between the two callbacks, so a child must be created on open
 * before any of its fields close, and each pushed child must be popped when its section closes.
 * setFieldsForFilters later copies a few header values from the first main consignment onto the
 * root instance.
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
 * A group of Boolean flags stands in for the position in the element tree: nesting is tracked by
 * which flags are true, not by a stack of names. The indentation of the flag checks mirrors the
 * expected XML nesting, but every check runs independently, so a flag is raised whenever its
 * element name appears, whatever encloses it.
 */
public class HandlerForEpiAuto extends Handler {
	/**
	 * The root instance is held as decl and is also the first entry of nodes and the first
	 * currentInstance, so every later child hangs off it. declarationDate starts as the current
	 * date; if csdo:EDocDateTime closes while only the root section is active, the root map
	 * overwrites it with the parsed document date.
	 */
	public HandlerForEpiAuto(Context ctx, Instance instance) {
		super(ctx, instance);
		this.decl = instance;
		currentInstance = instance;
		nodes.add(currentInstance);
		currentInstance.store();
		this.ctx = ctx;
		Util.set(currentInstance, Util.getCurrentDate(), "declarationDate");
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts)
	throws SAXException 
	{
		// Each flag stays true from its start tag to its matching end tag. Several section flags
		// can be true together, and the order of the else-if chains below decides which one
		// governs buffering and lookup.
		if(qualifiedName.equals("atpi:AutoPreliminaryInformation"))isAutoPreliminaryInformation = true;
		if(qualifiedName.equals("cacdo:RefPreliminaryInformationIdDetails"))isRefPreliminaryInformation = true;
		if(qualifiedName.equals("cacdo:PIATEntryCheckPointDetails"))isPIATEntryCheckPointDetails = true;
		if(qualifiedName.equals("cacdo:PIDeclarantDetails"))isPIDeclarantDetails = true;
			if(qualifiedName.equals("ccdo:SubjectAddressDetails"))isSubjectAddressDetails = true;
			if(qualifiedName.equals("cacdo:RegisterDocumentIdDetails"))isRegisterDocumentIdDetails = true;
		
		if(qualifiedName.equals("cacdo:PIATBorderTransportDetails"))isPIATBorderTransportDetails = true;
			// setCountryDigitCode runs before the child exists, so it acts on the instance that
			// encloses the transport item; the same call runs again on close at 218, when
			// currentInstance is the transport child.
			if(qualifiedName.equals("cacdo:PIATTransportMeansItemDetails")){
				setCountryDigitCode("transportNationality");
				getMappingSet("transportDetails");
				isPIATTransportMeansItemDetails = true;
			}
		
		// The main consignment becomes a child in the current instance's wareMainConsignment
		// collection and stays currentInstance for the fields of this section until a nested
		// section moves it. With only the root open, nodes becomes [root, mainConsignment].
		if(qualifiedName.equals("cacdo:PIATMainConsignmentDetails")){
			getMappingSet("wareMainConsignment");
			isPIATMainConsignmentDetails = true;
		} 
			if(qualifiedName.equals("cacdo:TIRCarnetIdDetails"))isTIRCarnetIdDetails = true;
			if(qualifiedName.equals("cacdo:SealDetails"))isSealDetails = true;
			if(qualifiedName.equals("cacdo:SignatoryRepresentativeDetails"))isSignatoryRepresentative = true;
			if(qualifiedName.equals("cacdo:SignatoryPersonV2Details"))isSignatoryPerson = true;
				if(qualifiedName.equals("cacdo:SigningDetails"))isSigning = true;
				if(qualifiedName.equals("cacdo:PowerOfAttorneyDetails"))isPowerOfAttorney = true;
			if(qualifiedName.equals("cacdo:PITransitTransportMeansDetails"))isPITransitTransportMeansDetails = true;
			// A registration-id block is handled only inside transit transport means or
			// transhipment transport means; the same element name elsewhere creates nothing. Under
			// transit, the child is also added to the root's innerTransportDetails through
			// getMappingSetWithForeignKey; under transhipment, it is added only to the local
			// collection.
			if(qualifiedName.equals("cacdo:TransportMeansRegistrationIdDetails") && (isPITransitTransportMeansDetails || isTranshipmentTransportDetails)){
				if(isPITransitTransportMeansDetails)getMappingSetWithForeignKey("transportDetails");
				if (isTranshipmentTransportDetails)getMappingSet("transportDetails");
				isTransportMeansRegistrationIdDetails = true;
			}
			if(qualifiedName.equals("cacdo:TransitDestinationDetails"))isTransitTerminationDetails = true;
				if(qualifiedName.equals("ccdo:CustomsOfficeDetails"))isCustomsOfficeDetails = true;
			if(qualifiedName.equals("cacdo:PITranshipmentDetails")){
				getMappingSet("EpiAutoReloadTransport");
				isPITranshipmentDetails = true;
			}
				// Each ContainerId inside a transhipment gets its own containers child. The value
				// is written to that child through the ad-hoc containerNumber mapping in
				// endElement before the child is popped at 533.
				if(qualifiedName.equals("casdo:ContainerId") && isPITranshipmentDetails){
					getMappingSet("containers");
					isContainerId = true;
				}
			if(qualifiedName.equals("cacdo:TranshipmentTransportMeansDetails")){
				getMappingSet("EpiAutoReloadTransportMeans");
				isTranshipmentTransportDetails = true;
			}
			// A node count above 2 means something deeper than root and main consignment is still
			// on nodes, so it is popped before the next wareConsignment is created. For example,
			// with nodes [root, mainConsignment] nothing is popped, while [root, mainConsignment,
			// x] loses x first.
			if(qualifiedName.equals("cacdo:PIATConsignmentDetails")){
				if (nodes.size() > 2) removeLast();
				getMappingSet("wareConsignment");
				isPIATConsignmentDetails = true;
			}
				if(qualifiedName.equals("cacdo:PIATTransportDocumentDetails"))isPIATTransportDocumentDetails = true;
				if(qualifiedName.equals("casdo:DepartureCountryCode"))isDepartureCountryDetails = true;
				if(qualifiedName.equals("casdo:DestinationCountryCode"))isDestinationCountryDetails = true;
				if(qualifiedName.equals("cacdo:PIConsignorDetails"))isPIATConsignorDetails = true;
				if(qualifiedName.equals("cacdo:PIConsigneeDetails"))isPIATConsigneeDetails = true;
				// Consignment items use the foreign-key variant, so every item is in its
				// consignment's wares collection and also in the root's wares collection.
				if(qualifiedName.equals("cacdo:PIATConsignmentItemDetails")){
					getMappingSetWithForeignKey("wares");
					isPIATConsignmentItemDetails = true;
				}
					// countDescription counts GoodsDescriptionText elements within one item. The
					// first one is written straight to the item's description field. Each later
					// one gets a new descriptions child, which receives the text and is popped at
					// 538. With three texts, the item's own field gets the first one and two
					// descriptions children get the second and third. The counter is reset when
					// the item closes (284).
					if(qualifiedName.equals("casdo:GoodsDescriptionText")){
						countDescription++;
						if(countDescription > 1)getMappingSet("descriptions");
					}
					if(qualifiedName.equals("cacdo:GoodsMeasureDetails"))isGoodsMeasureDetails = true;
					if(qualifiedName.equals("cacdo:AddGoodsMeasureDetails"))isAddGoodsMeasureDetails = true;
					if(qualifiedName.equals("cacdo:CargoPackagePalletDetails"))isCargoPackagePalletDetails = true;
						if(qualifiedName.equals("cacdo:PackagePalletDetails")){
							getMappingSet("EpiPackagePalletDetails");
							isPackagePalletDetails = true;
						}
					if(qualifiedName.equals("cacdo:PIContainerDetails")){
						getMappingSet("containers");
						isPIContainerDetails = true;
					}
					if(qualifiedName.equals("cacdo:PIPrecedingDocDetails")){
						getMappingSet("precedingDocuments");
						isPIPrecedingDocDetails = true;
					}
					if(qualifiedName.equals("cacdo:PIGoodsDocDetails")){
						getMappingSet("additionalDocuments");
						isPIGoodsDocDetails = true;
					}
					if(qualifiedName.equals("cacdo:DocumentPresentingDetails"))isDocumentPresentingDetails = true;
				if(qualifiedName.equals("cacdo:TransitGuaranteeDetails")){
					getMappingSet("guarantees");
					isTransitGuaranteeDetails = true;
				}
				if(qualifiedName.equals("cacdo:GuaranteeCustomsDocIdDetails"))isGuaranteeCustomsDocIdDetails = true;
				if(qualifiedName.equals("cacdo:GuaranteeCertificateIdDetails"))isGuaranteeCertificateIdDetails = true;
				if(qualifiedName.equals("cacdo:TransitGuaranteeDocDetails")){
					getMappingSet("EpiGuaranteeDetails");
					isTransitGuaranteeDocDetails = true;
				}
			// currentInstance moves to the first wareConsignment of the current instance without
			// pushing onto nodes, so the declarant's fields land on that consignment. It is
			// restored from the last node at 323. If the collection is empty, iterator().next()
			// throws NoSuchElementException.
			if(qualifiedName.equals("cacdo:PITransitDeclarantDetails")){
				currentInstance = getFirstElement(getCollection(currentInstance, "wareConsignment"));
				isPITransitDeclarantDetails = true;
			}
			// If currentInstance is not a ware consignment, the carrier child is created under the
			// first wareConsignment of the current instance, which is reached without a push. If
			// it already is one, the last node is popped first and the carrier child is created
			// from whatever is current after that pop.
			if(qualifiedName.equals("cacdo:PIUnionCarrierDetails")){
				if (!Util.instanceOf(currentInstance, "EpiAutoWareConsignment")){
					currentInstance = getFirstElement(getCollection(currentInstance, "wareConsignment"));
					getMappingSet("EpiCarrierDetails");
				} else {
					removeLast();
					getMappingSet("EpiCarrierDetails");
				}
				isPIUnionCarrierDetails = true;
			}
				// The driver child type depends on context. Under a union carrier (currentInstance
				// is EpiCarrierDetails) it is EpiDriverDetails. Inside CarrierDetails (flag set at
				// 153) it is EpiDriverMainDetails. Outside both, no child is created, which is why
				// the close at 333 checks the instance type before popping.
				if(qualifiedName.equals("cacdo:CarrierRepresentativeDetails")){
					if(Util.instanceOf(currentInstance, "EpiCarrierDetails"))getMappingSet("EpiDriverDetails");
					if (isPIATCarrierDetails) getMappingSet("EpiDriverMainDetails");
					isCarrierRepresentativeDetails = true;
				}
					if(qualifiedName.equals("ccdo:FullNameDetails"))isFullNameDetails = true;
					// Each CommunicationDetails opens a contacts child under whatever instance is
					// current, whether that is a driver, the carrier or the consignment reached by
					// the transit declarant switch.
					if(qualifiedName.equals("ccdo:CommunicationDetails")){
						getMappingSet("contacts");
						isCommunicationDetails = true;
					}
					if(qualifiedName.equals("ccdo:IdentityDocV3Details"))isIdentityDocV3Details = true;
			if(qualifiedName.equals("cacdo:CarrierDetails"))isPIATCarrierDetails = true;

		// The buffer-opening chain runs in the same order as the lookup chain at 351. At the root
		// level a buffer is opened only for element names in map, so text under unmapped root
		// elements never replaces curBuf. Inside any named section, every start tag opens a fresh
		// buffer.
		if(isAutoPreliminaryInformation && !isRefPreliminaryInformation && !isPIATEntryCheckPointDetails &&
				 !isPIDeclarantDetails && !isPIATBorderTransportDetails
				&& !isPIATMainConsignmentDetails && !isPIATCarrierDetails){
			if(map.containsKey(qualifiedName))curBuf = new StringBuffer();
		} else if(isRefPreliminaryInformation){
			curBuf = new StringBuffer();
		} else if(isPIATEntryCheckPointDetails){
			curBuf = new StringBuffer();
		} else if(isPIDeclarantDetails){
			curBuf = new StringBuffer();
		} else if(isPIATBorderTransportDetails){
			curBuf = new StringBuffer();
			// Attributes are read only for element names that the transport item map knows.
			// getAttribute also sets haveAttribute, which endElement checks when it writes the
			// element.
			if(mapPIATTransportMeansItemDetails.containsKey(qualifiedName))mapAttr = getAttribute(atts, mapPIATTransportMeansItemDetails);
		} else if (isPIATMainConsignmentDetails){
			curBuf = new StringBuffer();
			// Each getAttribute call below replaces mapAttr and resets haveAttribute from its own
			// result, so the last applicable call wins. For example, TotalAmount with a
			// currencyCode attribute under the main consignment yields {currency.alpha3 mapping ->
			// the attribute value}, and haveAttribute becomes true.
			mapAttr = getAttribute(atts, mapPIATMainConsignmentDetails);
			if (isTransportMeansRegistrationIdDetails && isPITransitTransportMeansDetails)mapAttr = getAttribute(atts, mapTransportMeansRegistrationIdDetails);
			else if (isTransportMeansRegistrationIdDetails && isPITranshipmentDetails)mapAttr = getAttribute(atts, mapTransportMeansRegistrationIdDetailsCargo);
			// Inside a consignment, the address, item and measure maps are tried in turn. An
			// item's GoodsMeasure under AddGoodsMeasureDetails therefore takes its
			// measurementUnitCode attribute from mapAddGoodsMeasureDetails, which overrides the
			// earlier calls.
			if(isPIATConsignmentDetails){
				mapAttr = getAttribute(atts, mapPIATConsignmentDetails);
				if(isPIATConsignorDetails && isSubjectAddressDetails)
					mapAttr = getAttribute(atts, mapSubjectAddressConsignorDetails);
				if(isPIATConsigneeDetails && isSubjectAddressDetails)
					mapAttr = getAttribute(atts, mapSubjectAddressConsigneeDetails);
				if(isPIATConsignmentItemDetails)
					mapAttr = getAttribute(atts, mapPIATConsignmentItemDetails);
				if(isGoodsMeasureDetails)mapAttr = getAttribute(atts, mapGoodsMeasureDetails);
				if(isAddGoodsMeasureDetails)mapAttr = getAttribute(atts, mapAddGoodsMeasureDetails);
			}
			// The guarantee document uses the three-argument getAttribute, whose keys take the
			// form element@attribute, so only casdo:GuaranteeAmount's currencyCode is captured. It
			// becomes currency.alpha3 and is converted by the currency lookup at 317.
			if(isTransitGuaranteeDocDetails)mapAttr = getAttribute(atts, mapTransitGuaranteeDocDetails, qualifiedName);
		} else if(isPIATCarrierDetails)
			curBuf = new StringBuffer();
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qualifiedName)
	throws SAXException
	{
		// clazz stays null unless the active section's table has an entry for this element; when
		// it is null, nothing is written and curBuf is not cleared.
		Clazz clazz = null;
		// Closing the root element fills in classifier-derived codes on the root instance. It then
		// trims the trailing comma that the seal accumulation at 385 leaves on stampDeviceId. Only
		// the first main consignment is processed because of the break.
		if(qualifiedName.equals("atpi:AutoPreliminaryInformation")){
			isAutoPreliminaryInformation = false;
			setCountryDigitCodeShortName("declarantCountry");
			setReesterUnp("customAgent");
			setCurrencyDigitCode("currency");
			if(Util.getCollectionSize(currentInstance, "wareMainConsignment") != 0){
				Collection<Instance> wareMainConsignment = Util.getCollection(currentInstance, "wareMainConsignment");
				for (Iterator iterator = wareMainConsignment.iterator(); iterator.hasNext();) {
					Instance cons = (Instance) iterator.next();
					String stampDeviceId = (String)Util.get(cons, "stampDeviceId");
					// Seal ids are stored with a comma after each one, so dropping the last
					// character turns "A1,B2," into "A1,B2". A null value is left as it is.
					if(stampDeviceId != null)stampDeviceId = stampDeviceId.substring(0, stampDeviceId.length()-1);
					Util.set(cons, stampDeviceId, "stampDeviceId");
					break;
				}
			}
		}
		if(qualifiedName.equals("cacdo:RefPreliminaryInformationIdDetails"))isRefPreliminaryInformation = false;
		if(qualifiedName.equals("cacdo:PIATEntryCheckPointDetails"))isPIATEntryCheckPointDetails = false;
		if(qualifiedName.equals("cacdo:PIDeclarantDetails"))isPIDeclarantDetails = false;
			if(qualifiedName.equals("ccdo:SubjectAddressDetails"))isSubjectAddressDetails = false;
			if(qualifiedName.equals("cacdo:RegisterDocumentIdDetails"))isRegisterDocumentIdDetails = false;

		if(qualifiedName.equals("cacdo:PIATBorderTransportDetails"))isPIATBorderTransportDetails = false;
			// The transport item's nationality code is derived while the child is still current,
			// and only then is the child popped.
			if(qualifiedName.equals("cacdo:PIATTransportMeansItemDetails")){
				setCountryDigitCode("transportNationality");
				removeLast();
				isPIATTransportMeansItemDetails = false;
			}

		if(qualifiedName.equals("cacdo:PIATMainConsignmentDetails"))
			isPIATMainConsignmentDetails = false;
			if(qualifiedName.equals("cacdo:TIRCarnetIdDetails"))isTIRCarnetIdDetails = false;
			if(qualifiedName.equals("cacdo:SealDetails"))isSealDetails = false;
			if(qualifiedName.equals("cacdo:SignatoryRepresentativeDetails")){
				setCountryDigitCodeShortName("fillerCertificateCountry");
				isSignatoryRepresentative = false;
			}
			if(qualifiedName.equals("cacdo:SignatoryPersonV2Details"))isSignatoryPerson = false;
				if(qualifiedName.equals("cacdo:SigningDetails"))isSigning = false;
				if(qualifiedName.equals("cacdo:PowerOfAttorneyDetails"))isPowerOfAttorney = false;
			if(qualifiedName.equals("cacdo:PITransitTransportMeansDetails")){
				isPITransitTransportMeansDetails = false;
				setCountryDigitCode("transportNationality");
			}
			// The same close condition as the open at 61 ensures a pop happens only when a child
			// was pushed. All country lookups run on the registration child before it is popped.
			// Each lookup leaves its property untouched when the classifier does not match exactly
			// one record.
			if(qualifiedName.equals("cacdo:TransportMeansRegistrationIdDetails") && (isPITransitTransportMeansDetails || isTranshipmentTransportDetails)){
				setCountryDigitCodeShortName("transportCountry");
				setCountryDigitCode("country");
				setCountryDigitCodeShortName("registrationDocCountry");
				setCountryDigitCodeShortName("subjectCountry");
				if(isPITransitTransportMeansDetails)setCountryDigitCode("transportNationality");
				removeLast();
				isTransportMeansRegistrationIdDetails = false;
			}
			if(qualifiedName.equals("cacdo:TransitDestinationDetails")){
				setCountryDigitCodeShortName("registrationDocCountry");
				setCountryDigitCodeShortName("subjectCountry");
				isTransitTerminationDetails = false;
			}
				if(qualifiedName.equals("ccdo:CustomsOfficeDetails"))isCustomsOfficeDetails = false;
			if(qualifiedName.equals("cacdo:PITranshipmentDetails")){
				setCountryDigitCodeShortName("ReloadTransportNationality");
				removeLast();
				isPITranshipmentDetails = false;
			}
				if(qualifiedName.equals("cacdo:TranshipmentTransportMeansDetails")){
					setCountryDigitCode("transportMeansNationality");
					removeLast();
					isTranshipmentTransportDetails = false;
				}
			// The consignment's currency and country codes are completed from the classifier
			// before its node is popped, so they land on the wareConsignment rather than on its
			// parent.
			if(qualifiedName.equals("cacdo:PIATConsignmentDetails")){
				setCurrencyDigitCode("currency");
				setCountryDigitCodeShortName("departureCountry");
				setCountryDigitCodeShortName("destinationCountry");
				setCountryDigitCodeShortName("recipientCountry");
				setCountryDigitCodeShortName("senderCountry");
				setCurrencyDigitCode("currencyCode");
				removeLast();
				isPIATConsignmentDetails = false;
			}
				if(qualifiedName.equals("cacdo:PIATTransportDocumentDetails"))
					isPIATTransportDocumentDetails = false;
				if(qualifiedName.equals("casdo:DepartureCountryCode"))isDepartureCountryDetails = false;
				if(qualifiedName.equals("casdo:DestinationCountryCode"))
					isDestinationCountryDetails = false;
				if(qualifiedName.equals("cacdo:PIConsignorDetails"))isPIATConsignorDetails = false;
				if(qualifiedName.equals("cacdo:PIConsigneeDetails"))isPIATConsigneeDetails = false;
				// The item's currency is derived and the item is popped. Resetting
				// countDescription means the next item's first description goes to its own field
				// again.
				if(qualifiedName.equals("cacdo:PIATConsignmentItemDetails")){
					setCurrencyDigitCode("currencyCode");
					removeLast();
					isPIATConsignmentItemDetails = false;
					countDescription = 0;
				}
					if(qualifiedName.equals("cacdo:GoodsMeasureDetails"))isGoodsMeasureDetails = false;
					if(qualifiedName.equals("cacdo:AddGoodsMeasureDetails"))isAddGoodsMeasureDetails = false;
					if(qualifiedName.equals("cacdo:CargoPackagePalletDetails"))isCargoPackagePalletDetails = false;
						if(qualifiedName.equals("cacdo:PackagePalletDetails")){
							removeLast();
							isPackagePalletDetails = false;
						}
					if(qualifiedName.equals("cacdo:PIContainerDetails")){
						removeLast();
						isPIContainerDetails = false;
					}
					if(qualifiedName.equals("cacdo:PIPrecedingDocDetails")){
						removeLast();
						isPIPrecedingDocDetails = false;
					}
					if(qualifiedName.equals("cacdo:DocumentPresentingDetails"))
						isDocumentPresentingDetails = false;
					if(qualifiedName.equals("cacdo:PIGoodsDocDetails")){
						removeLast();
						isPIGoodsDocDetails = false;
					}
				if(qualifiedName.equals("cacdo:TransitGuaranteeDetails")){
					setCurrencyDigitCode("currencyCode");
					removeLast();
					isTransitGuaranteeDetails = false;
				}
				if(qualifiedName.equals("cacdo:GuaranteeCustomsDocIdDetails"))
					isGuaranteeCustomsDocIdDetails = false;
				if(qualifiedName.equals("cacdo:GuaranteeCertificateIdDetails"))
					isGuaranteeCertificateIdDetails = false;
				// The guarantee amount's currency alpha3 (from the @currencyCode attribute) is
				// used to look up the currency classifier's code and short name before the
				// guarantee document child is popped.
				if(qualifiedName.equals("cacdo:TransitGuaranteeDocDetails")){
					setCountryDigitCodeShortNameAlpha3("currency");
					removeLast();
					isTransitGuaranteeDocDetails = false;
				}
			// The declarant section moved currentInstance without pushing onto nodes (129), so
			// restoring it from the last node returns to the instance that was current before the
			// switch.
			if(qualifiedName.equals("cacdo:PITransitDeclarantDetails")){
				setCountryDigitCodeShortName("declarantCountry");
				currentInstance = nodes.get(nodes.size()-1);
				isPITransitDeclarantDetails = false;
			}
			if(qualifiedName.equals("cacdo:PIUnionCarrierDetails")){
				setCountryDigitCodeShortName("carrierCountry");
				setCountryDigitCodeShortName("carrierOrgRegCountryCode");
				removeLast();
				isPIUnionCarrierDetails = false;
			}
				// The pop is skipped when no driver child was created at 143-144, so a
				// representative that matched neither condition does not pop an unrelated node.
				if(qualifiedName.equals("cacdo:CarrierRepresentativeDetails")){
					if(Util.instanceOf(currentInstance, "EpiDriverDetails") || Util.instanceOf(currentInstance, "EpiDriverMainDetails"))removeLast();
					isCarrierRepresentativeDetails = false;
				}
					if(qualifiedName.equals("ccdo:FullNameDetails"))isFullNameDetails = false;
					// After the contact child is dropped, currentInstance returns to the instance
					// that opened the contact: the last node, or under the transit declarant the
					// first wareConsignment of the last node.
					if(qualifiedName.equals("ccdo:CommunicationDetails")){
						removeLast();
						if(isPITransitDeclarantDetails)currentInstance = getFirstElement(getCollection(currentInstance, "wareConsignment"));
						isCommunicationDetails = false;
					}
					if(qualifiedName.equals("ccdo:IdentityDocV3Details"))isIdentityDocV3Details = false;
			// The main carrier section creates no child, so its country code is derived on the
			// current instance and nothing is popped.
			if(qualifiedName.equals("cacdo:CarrierDetails")){
				setCountryDigitCodeShortName("carrierCountry");
				isPIATCarrierDetails = false;
			}

		// The lookup follows the same precedence as the buffer chain at 155. Inside a section, a
		// nested flag that is checked later replaces the section's own result, even when the
		// nested table has no entry and returns null.
		if(isAutoPreliminaryInformation && !isRefPreliminaryInformation && !isPIATEntryCheckPointDetails &&
				 !isPIDeclarantDetails && !isPIATBorderTransportDetails
				&& !isPIATMainConsignmentDetails && !isPIATCarrierDetails){
			clazz = map.get(qualifiedName);
		} else if(isRefPreliminaryInformation){
			clazz = mapRefPreliminaryInformation.get(qualifiedName);
		} else if(isPIATEntryCheckPointDetails){
			clazz = mapPIATEntryCheckPointDetails.get(qualifiedName);
		} else if(isPIDeclarantDetails){
			clazz = mapPIDeclarantDetails.get(qualifiedName);
			// SubjectAddressDetails and RegisterDocumentIdDetails are shared flags raised under
			// any parent, so here they pick declarant-specific tables. The address is checked
			// before the register document.
			if(isSubjectAddressDetails){
				clazz = mapDeclarantAddress.get(qualifiedName);
			} else if(isRegisterDocumentIdDetails){
				clazz = mapRegisterDocumentIdDetails.get(qualifiedName);
			}
		} else if(isPIATBorderTransportDetails){
			// Three border-transport values bypass the tables. The mode code and the container
			// indicator go straight to the root (nodes.get(0)) whatever is current, while the
			// gross mass goes to currentInstance, which is reset to the last node at 539.
			if(isPIATTransportMeansItemDetails && mapPIATTransportMeansItemDetails.containsKey(qualifiedName)){
				clazz = mapPIATTransportMeansItemDetails.get(qualifiedName);
			} else if(qualifiedName.equals("csdo:UnifiedTransportModeCode")){
				Util.set(nodes.get(0), curBuf.toString(), "transportKind.code");
			} else if(qualifiedName.equals("casdo:ContainerIndicator")){
				// Boolean.parseBoolean yields true only for "true" in any letter case; any other
				// text, including "1", stores false.
				Util.set(nodes.get(0), Boolean.parseBoolean(curBuf.toString()), "containerIndicator");
			} else if(qualifiedName.equals("casdo:TransportMeansGrossMassMeasure")){
				// Double.parseDouble throws NumberFormatException on text that is not a number,
				// which ends this callback with that exception.
				Util.set(currentInstance, Double.parseDouble(curBuf.toString()), "transportMass");
			}
		} else if (isPIATMainConsignmentDetails){
			// For the main consignment's own TotalAmount, currentInstance drops one level to the
			// node below the last. With nodes [root, mainConsignment], totalCost and its currency
			// attribute are written on the root. The attribute branch at 526 moves it back to the
			// last node.
			if(qualifiedName.equals("casdo:TotalAmount") && !isPIATConsignmentDetails)
				currentInstance = nodes.get(nodes.size()-2);
			clazz = mapPIATMainConsignmentDetails.get(qualifiedName);
			// Only one subsection is consulted, in the order shown. Inside any subsection, the
			// main-consignment entry is replaced even when the subsection table returns null.
			if(isTIRCarnetIdDetails){
				clazz = mapTIRCarnetIdDetails.get(qualifiedName);
			} else if(isSealDetails){
				clazz = mapSealDetails.get(qualifiedName);
				// Seal ids collect in the shared sealDetails buffer with a comma after each one,
				// and curBuf is pointed at it, so each SealId close rewrites stampDeviceId with
				// every id seen so far. Two seals give "A1," and then "A1,B2,".
				if("csdo:SealId".equals(qualifiedName)){
					sealDetails.append(curBuf.toString()).append(",");
					curBuf = sealDetails;
				}
			} else if(isSignatoryRepresentative){
				clazz = mapSignatoryRepresentative.get(qualifiedName);
			} else if(isSignatoryPerson){
				clazz = mapSignatoryPerson.get(qualifiedName);
				if(isSigning){
					clazz = mapSigning.get(qualifiedName);
				} else if(isPowerOfAttorney){
					clazz = mapPowerOfAttorney.get(qualifiedName);
				}
			} else if(isPITransitTransportMeansDetails){
				clazz = mapPITransitTransportMeansDetails.get(qualifiedName);
				if(isTransportMeansRegistrationIdDetails)
					clazz = mapTransportMeansRegistrationIdDetails.get(qualifiedName);
			} else if(isTransitTerminationDetails){
				clazz = mapTransitTerminationDetails.get(qualifiedName);
				if(isCustomsOfficeDetails){
					clazz = mapCustomsOfficeDetails.get(qualifiedName);
				} else if(isRegisterDocumentIdDetails){
					clazz = mapRegisterDocumentIdDetailsWare.get(qualifiedName);
				} else if(isSubjectAddressDetails){
					clazz = mapSubjectAddressDetails.get(qualifiedName);
				}
			} else if (isPITranshipmentDetails){
				clazz = mapPITranshipmentDetails.get(qualifiedName);
				// A ContainerId inside a transhipment always maps to containerNumber on the
				// container child created at 73, whatever the other tables contain.
				if(isContainerId){
					clazz = new Clazz("containerNumber");
				} else if(isCustomsOfficeDetails){
					clazz = mapCustomsOfficeDetails.get(qualifiedName);
				} else if(isTranshipmentTransportDetails){
					clazz = mapTranshipmentTransportDetails.get(qualifiedName);
					if(isTransportMeansRegistrationIdDetails)
						clazz = mapTransportMeansRegistrationIdDetailsCargo.get(qualifiedName);
				}
			} else if(isPIATConsignmentDetails){
				// Transport document, country codes, consignor and consignee are mutually
				// exclusive. Within an item, the measure, package, container and document checks
				// are independent ifs, so the last one that is true decides.
				clazz = mapPIATConsignmentDetails.get(qualifiedName);
				if(isPIATTransportDocumentDetails) {
					clazz = mapPIATTransportDocumentDetails.get(qualifiedName);
				} else if(isDepartureCountryDetails) {
					clazz = mapDepartureCountryDetails.get(qualifiedName);
				} else if(isDestinationCountryDetails){
					clazz = mapDestinationCountryDetails.get(qualifiedName);
				} else if(isPIATConsignorDetails) {
					clazz = mapPIATConsignorDetails.get(qualifiedName);
					if(isSubjectAddressDetails){
						clazz = mapSubjectAddressConsignorDetails.get(qualifiedName);
					}
				} else if(isPIATConsigneeDetails){
					clazz = mapPIATConsigneeDetails.get(qualifiedName);
					if(isSubjectAddressDetails){
						clazz = mapSubjectAddressConsigneeDetails.get(qualifiedName);
					}
				} else if (isPIATConsignmentItemDetails){
					clazz = mapPIATConsignmentItemDetails.get(qualifiedName);
					if(isGoodsMeasureDetails)clazz = mapGoodsMeasureDetails.get(qualifiedName);
					if(isAddGoodsMeasureDetails)clazz = mapAddGoodsMeasureDetails.get(qualifiedName);
					// Package pallet details are nested in the cargo package block, so their table
					// applies only while both flags are true.
					if(isCargoPackagePalletDetails){
						clazz = mapCargoPackagePalletDetails.get(qualifiedName);
						if(isPackagePalletDetails)clazz = mapPackagePalletDetails.get(qualifiedName);
					}
					if(isPIContainerDetails)clazz = mapPIContainerDetails.get(qualifiedName);
					if(isPIPrecedingDocDetails)clazz = mapPIPrecedingDocDetails.get(qualifiedName);
					if(isPIGoodsDocDetails)clazz = mapPIGoodsDocDetails.get(qualifiedName);
					if(isDocumentPresentingDetails)clazz = mapDocumentPresentingDetails.get(qualifiedName);
				} else if(isPIContainerDetails){
					clazz = mapPIContainerDetails.get(qualifiedName);
				}
			} else if(isTransitGuaranteeDetails){
				// For the guarantee, the checks run in order and the last true flag wins; a
				// register document inside a guarantee uses its own table, which overrides the
				// others.
				clazz = mapTransitGuaranteeDetails.get(qualifiedName);
				if(isTransitGuaranteeDocDetails){
					clazz = mapTransitGuaranteeDocDetails.get(qualifiedName);
				}
				if(isGuaranteeCustomsDocIdDetails){
					clazz = mapGuaranteeCustomsDocIdDetails.get(qualifiedName);
				}
				if(isGuaranteeCertificateIdDetails){
					clazz = mapGuaranteeCertificateIdDetails.get(qualifiedName);
				}
				if(isRegisterDocumentIdDetails){
					clazz = mapRegisterDocumentIdDetailsGuarantee.get(qualifiedName);
				}
			} else if(isPITransitDeclarantDetails){
				// While the declarant switch is active, these fields are written on the first
				// wareConsignment selected at 129.
				clazz = mapPITransitDeclarantDetails.get(qualifiedName);
				if(isSubjectAddressDetails)
					clazz = mapSubjectAddressDeclarantDetails.get(qualifiedName);
			} else if(isPIUnionCarrierDetails){
				clazz = mapPIUnionCarrierDetails.get(qualifiedName);
				if(isSubjectAddressDetails){
					clazz = mapSubjectAddressCarrierDetails.get(qualifiedName);
				}
				// A representative's name, communication and identity document fields override the
				// representative table. The communication fields land on the contacts child
				// created at 149.
				if(isCarrierRepresentativeDetails){
					clazz = mapCarrierRepresentativeDetails.get(qualifiedName);
					if(isFullNameDetails)clazz = mapFullNameDetails.get(qualifiedName);
					if(isCommunicationDetails)clazz = mapCommunicationDetails.get(qualifiedName);
					if(isIdentityDocV3Details)clazz = mapIdentityDocV3Details.get(qualifiedName);
				}
			}
		} else if(isPIATCarrierDetails){
			// The main carrier writes to the current instance; its address country code is later
			// expanded by the lookup at 347.
			clazz = mapPIATCarrierDetails.get(qualifiedName);
			if(isSubjectAddressDetails){
				clazz = mapSubjectAddressCarrierDetailsMain.get(qualifiedName);
			}
			if(isCarrierRepresentativeDetails){
				clazz = mapCarrierRepresentativeDetails.get(qualifiedName);
				if(isFullNameDetails)clazz = mapFullNameDetails.get(qualifiedName);
				if(isCommunicationDetails)clazz = mapCommunicationDetails.get(qualifiedName);
				if(isIdentityDocV3Details)clazz = mapIdentityDocV3Details.get(qualifiedName);
			}
		}

		// Writes the value in one of four ways. Plain string mappings without attributes are
		// either assembled into a composite number or set directly. Mappings that carry a pattern
		// are parsed with that pattern. Attribute-carrying elements write their attributes and
		// then their own typed value. Everything else is converted to the mapping's type and set.
		if(clazz != null){
			if(clazz.clazz.getName().equals(String.class.getName()) && !haveAttribute){
				// The composite-number entries are matched by object identity (==), so only the
				// exact Clazz objects stored in those maps qualify; a new Clazz with the same id
				// would not. Office or country code and date each get a trailing slash before
				// setAdd.
				if(clazz == mapGuaranteeCustomsDocIdDetails.get("csdo:CustomsOfficeCode") 
						|| clazz == mapRefPreliminaryInformation.get("csdo:UnifiedCountryCode") 
						|| clazz == mapGuaranteeCertificateIdDetails.get("csdo:CustomsOfficeCode")){
					setAdd(curBuf.toString()+"/", clazz.id);
				} else if(clazz == mapGuaranteeCustomsDocIdDetails.get("csdo:DocCreationDate") 
						|| clazz == mapRefPreliminaryInformation.get("csdo:EventDate") 
						|| clazz == mapGuaranteeCertificateIdDetails.get("csdo:DocCreationDate")){
					
					// The date text is reordered from its first ten characters: characters 8-9
					// (day), 5-6 (month) and 2-3 (two-digit year), followed by a slash. Text
					// shorter than ten characters throws StringIndexOutOfBoundsException.
					String date = curBuf.toString();
					String newdate = date.substring(8, 10)+date.substring(5, 7)+date.substring(2, 4)+"/";
					setAdd(newdate, clazz.id);
				} else if(clazz == mapGuaranteeCustomsDocIdDetails.get("casdo:CustomsDocumentId") 
					|| clazz == mapRefPreliminaryInformation.get("casdo:PreliminaryInformationSeqId") 
					|| clazz == mapGuaranteeCertificateIdDetails.get("casdo:GuaranteeCertificateRegId")){
					setAdd(curBuf.toString(), clazz.id);
				} else {
					set(curBuf.toString(), clazz.id);
				}
			} else if (clazz.pattern != null){
				set(clazz.clazz, curBuf.toString(), clazz.id, clazz.pattern);
			} else if (haveAttribute) {
				// Every captured attribute is converted to its own mapping's type and written
				// first, and only then the element's text. mapAttr and haveAttribute are cleared,
				// so attributes do not leak into a later element.
				for (Clazz clazzAttribute : mapAttr.keySet()) {
					set(clazzAttribute.clazz, mapAttr.get(clazzAttribute).toString(), clazzAttribute.id);
				}
				mapAttr = null;
				haveAttribute = false;
				set(clazz.clazz, curBuf.toString(), clazz.id);
				// This returns currentInstance to the last node after the main-consignment total
				// was written one level down at 378.
				if(qualifiedName.equals("casdo:TotalAmount") && isPIATMainConsignmentDetails && !isPIATConsignmentDetails)
					currentInstance = nodes.get(nodes.size()-1);
			}else {
				set(clazz.clazz, curBuf.toString(), clazz.id);
			}
			// Clearing curBuf after a write means the next mapped element always starts from the
			// buffer opened by its own start tag.
			curBuf = null;
		}
		// The transhipment container child is popped only after the write above, so its
		// containerNumber is set on the child and not on the transhipment instance.
		if(qualifiedName.equals("casdo:ContainerId") && isPITranshipmentDetails){
			removeLast();
			isContainerId = false;
		}
		// This pop matches the descriptions child created at 96; the first description of an item
		// created no child and so pops nothing.
		if(qualifiedName.equals("casdo:GoodsDescriptionText"))
		if(countDescription > 1)removeLast();
		// Restores currentInstance to the last node after the gross-mass write at 374, and is
		// placed after the write so that the value lands first.
		if(qualifiedName.equals("casdo:TransportMeansGrossMassMeasure")) currentInstance = nodes.get(nodes.size()-1);
	}
			
	// boolean
	private Boolean isAutoPreliminaryInformation = false;
	private Boolean isRefPreliminaryInformation = false;
	private Boolean isPIATEntryCheckPointDetails = false;
	private Boolean isPIDeclarantDetails = false;
		/**
		 * The address and register-document flags are shared by the declarant, transit
		 * destination, consignor, consignee, guarantee and carrier sections; the parent flag
		 * decides which table reads them.
		 */
		private Boolean isSubjectAddressDetails = false;
		private Boolean isRegisterDocumentIdDetails = false;
	private Boolean isPIATBorderTransportDetails = false;
		private Boolean isPIATTransportMeansItemDetails = false;
	private Boolean isPIATMainConsignmentDetails = false;
		private Boolean isTIRCarnetIdDetails = false;
		private Boolean isSealDetails = false;
		private Boolean isSignatoryRepresentative = false;
		private Boolean isSignatoryPerson = false;
			private Boolean isSigning = false;
			private Boolean isPowerOfAttorney = false;
		private Boolean isPITransitTransportMeansDetails = false;
			private Boolean isTransportMeansRegistrationIdDetails = false;
		private Boolean isTransitTerminationDetails = false;
			private Boolean isCustomsOfficeDetails = false;
		private Boolean isPITranshipmentDetails = false;
			private Boolean isContainerId = false;
			private Boolean isTranshipmentTransportDetails = false;
		private Boolean isPIATConsignmentDetails = false;
			private Boolean isPIATTransportDocumentDetails = false;
			private Boolean isDepartureCountryDetails = false;
			private Boolean isDestinationCountryDetails = false;
			private Boolean isPIATConsignorDetails = false;
			private Boolean isPIATConsigneeDetails = false;
			private Boolean isPIATConsignmentItemDetails = false;
				private Boolean isGoodsMeasureDetails = false;
				private Boolean isAddGoodsMeasureDetails = false;
				private Boolean isCargoPackagePalletDetails = false;
					private Boolean isPackagePalletDetails = false;
				private Boolean isPIContainerDetails = false;
				private Boolean isPIPrecedingDocDetails = false;
				private Boolean isPIGoodsDocDetails = false;
				private Boolean isDocumentPresentingDetails = false;
			private Boolean isTransitGuaranteeDetails = false;
				private Boolean isGuaranteeCustomsDocIdDetails = false;
				private Boolean isGuaranteeCertificateIdDetails = false;
				private Boolean isTransitGuaranteeDocDetails = false;
	private Boolean isPITransitDeclarantDetails = false;
		private Boolean isPIUnionCarrierDetails = false;
			private Boolean isCarrierRepresentativeDetails = false;
				private Boolean isFullNameDetails = false;
				private Boolean isCommunicationDetails = false;
				private Boolean isIdentityDocV3Details = false;
	private Boolean isPIATCarrierDetails = false;
	
	/**
	 * Counts GoodsDescriptionText elements within the current consignment item, for the
	 * first-to-field, rest-to-children split at 94.
	 */
	private Integer countDescription = 0;
	/**
	 * True only while the last getAttribute call found at least one mapped attribute; endElement
	 * uses it to choose the attribute branch and clears it there.
	 */
	private boolean haveAttribute = false;
	
	/**
	 * Accumulates every seal id in the document, each followed by a comma, and is never reset
	 * during a parse.
	 */
	StringBuffer sealDetails = new StringBuffer("");
	/**
	 * Maps each captured attribute's target mapping to its text for the element now open; replaced
	 * by each getAttribute call.
	 */
	Map<Clazz, StringBuffer> mapAttr;
	String contactListName;
	
	/**
	 * Root-level table, used only while no named section flag is active.
	 */
	private static Map<String, Clazz> map = new HashMap<String, Clazz>();
	
	static{
		map.put("csdo:EDocId", new Clazz("uniqueKey"));
		// Mappings with a pattern take the pattern branch at 517 and are parsed with it as dates.
		map.put("csdo:EDocDateTime", new Clazz("declarationDate", Date.class, "yyyy-MM-dd"));
	}
	
	private static Map<String, Clazz> mapRefPreliminaryInformation = new HashMap<String, Clazz>();
	
	static{
		// All three parts map to one target; endElement recognises them by identity and passes
		// them to setAdd with slashes after the code and the reformatted date.
		mapRefPreliminaryInformation.put("csdo:UnifiedCountryCode", new Clazz("regNumberEpiCorrect"));
		mapRefPreliminaryInformation.put("csdo:EventDate", new Clazz("regNumberEpiCorrect"));
		mapRefPreliminaryInformation.put("casdo:PreliminaryInformationSeqId", new Clazz("regNumberEpiCorrect"));
	}
	
	private static Map<String, Clazz> mapPIATEntryCheckPointDetails = new HashMap<String, Clazz>();
	
	static{
		mapPIATEntryCheckPointDetails.put("csdo:CustomsOfficeCode", new Clazz("arrivalCustomsOffice.code"));
		mapPIATEntryCheckPointDetails.put("csdo:BorderCheckpointName", new Clazz("arrivalCustomsOffice.name"));
	}
		
	private static Map<String, Clazz> mapPIDeclarantDetails = new HashMap<String, Clazz>();
	
		static{
			mapPIDeclarantDetails.put("csdo:SubjectBriefName", new Clazz("declarant.name"));
			mapPIDeclarantDetails.put("csdo:SubjectName", new Clazz("declarantIdCard.name"));
			mapPIDeclarantDetails.put("csdo:TaxpayerId", new Clazz("declarant.code"));
			mapPIDeclarantDetails.put("casdo:EqualIndicator", new Clazz("DeclarantEqualFlag", Boolean.class));
		}
	
			private static Map<String, Clazz> mapDeclarantAddress = new HashMap<String, Clazz>();
	
				static{
					mapDeclarantAddress.put("csdo:UnifiedCountryCode", new Clazz("declarantCountry.alpha2"));
					mapDeclarantAddress.put("csdo:RegionName", new Clazz("declarant.region"));
					mapDeclarantAddress.put("csdo:DistrictName", new Clazz("declarant.district"));
					mapDeclarantAddress.put("csdo:CityName", new Clazz("declarant.city"));
					mapDeclarantAddress.put("csdo:StreetName", new Clazz("declarant.streetHouse"));
					mapDeclarantAddress.put("csdo:BuildingNumberId", new Clazz("declarant.house"));
					mapDeclarantAddress.put("csdo:RoomNumberId", new Clazz("declarant.room"));
					mapDeclarantAddress.put("csdo:PostCode", new Clazz("declarant.postalCode"));
				}
	
			private static Map<String, Clazz> mapRegisterDocumentIdDetails = new HashMap<String, Clazz>();
	
				static{
					mapRegisterDocumentIdDetails.put("casdo:RegistrationNumberId", new Clazz("customAgent.licenseNumber"));
				}
	
	private static Map<String, Clazz> mapPIATTransportMeansItemDetails = new HashMap<String, Clazz>();
	private static Map<String, Clazz> mapTrailerDetails = new HashMap<String, Clazz>();
	
	static{
		mapPIATTransportMeansItemDetails.put("csdo:TransportMeansRegId", new Clazz("transportDetails.transportIdentifier"));
		// The alpha2 stored here is later completed with a code and short name by
		// setCountryDigitCode when the transport item closes.
		mapPIATTransportMeansItemDetails.put("casdo:RegistrationNationalityCode", new Clazz("transportNationality.alpha2"));
		mapPIATTransportMeansItemDetails.put("csdo:VehicleId", new Clazz("transportDetails.vin"));
		mapPIATTransportMeansItemDetails.put("casdo:TransportTypeCode", new Clazz("transportType.code"));
		mapPIATTransportMeansItemDetails.put("csdo:VehicleMakeCode", new Clazz("transportMark.code"));
		mapPIATTransportMeansItemDetails.put("csdo:VehicleMakeName", new Clazz("transportMark.name"));
		mapPIATTransportMeansItemDetails.put("csdo:VehicleModelName", new Clazz("modelName"));
		mapPIATTransportMeansItemDetails.put("csdo:DocId", new Clazz("transportDetails.transportNumReg"));
		
		mapTrailerDetails.put("csdo:TransportMeansRegId", new Clazz("transportDetails.transportIdentifier"));
		mapTrailerDetails.put("countryCode", new Clazz("transportNationality.alpha2"));
		mapTrailerDetails.put("csdo:VehicleId", new Clazz("transportDetails.vin"));
		mapTrailerDetails.put("casdo:TransportTypeCode", new Clazz("transportType.code"));
		mapTrailerDetails.put("csdo:VehicleMakeCode", new Clazz("transportMark.code"));
		mapTrailerDetails.put("csdo:VehicleMakeName", new Clazz("transportMark.name"));
		mapTrailerDetails.put("casdo:VehicleModelName", new Clazz("modelName"));
	}
	
	private static Map<String, Clazz> mapPIATMainConsignmentDetails = new HashMap<String, Clazz>();
		static{
			mapPIATMainConsignmentDetails.put("casdo:TIRCarnetIndicator", new Clazz("carnetIndicator", Boolean.class));
			mapPIATMainConsignmentDetails.put("casdo:DeclarationKindCode", new Clazz("declarationKindCode"));
			mapPIATMainConsignmentDetails.put("casdo:TransitProcedureCode", new Clazz("procedureCode"));
			mapPIATMainConsignmentDetails.put("casdo:TransitFeatureCode", new Clazz("goodsFeatureCode"));
			mapPIATMainConsignmentDetails.put("casdo:LoadingListsQuantity", new Clazz("documentsQuantity", Integer.class));
			mapPIATMainConsignmentDetails.put("casdo:LoadingListsPageQuantity", new Clazz("documentPageQuantity", Integer.class));
			mapPIATMainConsignmentDetails.put("casdo:GoodsQuantity", new Clazz("goodsQuantity", Integer.class));
			mapPIATMainConsignmentDetails.put("casdo:CargoQuantity", new Clazz("placeQuantity", Integer.class));
			mapPIATMainConsignmentDetails.put("casdo:TotalAmount", new Clazz("totalCost", Double.class));
			// Keys without a namespace prefix, such as currencyCode, are attribute names that
			// getAttribute matches against the attribute's qualified name, not element names.
			mapPIATMainConsignmentDetails.put("currencyCode", new Clazz("currency.alpha3"));
		}
		
		private static Map<String, Clazz> mapTIRCarnetIdDetails = new HashMap<String, Clazz>();
		
			static{
				mapTIRCarnetIdDetails.put("casdo:TIRSeriesId", new Clazz("carnetSeries"));
				mapTIRCarnetIdDetails.put("casdo:TIRId", new Clazz("carnetId"));
				mapTIRCarnetIdDetails.put("casdo:TIRPageOrdinal", new Clazz("carnetPageOrdinal", Short.class));
				mapTIRCarnetIdDetails.put("casdo:TIRHolderId", new Clazz("carnetHolderId"));
			}
			
		private static Map<String, Clazz> mapSealDetails = new HashMap<String, Clazz>();
		
			static{
				mapSealDetails.put("casdo:SealQuantity", new Clazz("stampQuantity", Short.class));
				// Because every SealId maps to the same property, the accumulated buffer
				// overwrites it each time, so the last write holds every id.
				mapSealDetails.put("csdo:SealId", new Clazz("stampDeviceId"));
			}
			
		private static Map<String, Clazz> mapSignatoryRepresentative = new HashMap<String, Clazz>();
					
			static{
				mapSignatoryRepresentative.put("casdo:RegistrationNumberId", new Clazz("fillerCertificateNumber.licenseNumber"));
				mapSignatoryRepresentative.put("csdo:DocId", new Clazz("fillerContractNumber"));
				mapSignatoryRepresentative.put("csdo:DocCreationDate", new Clazz("fillerContractDate", Date.class, "yyyy-MM-dd"));
				mapSignatoryRepresentative.put("csdo:UnifiedCountryCode", new Clazz("fillerCertificateCountry.alpha2"));
			}
			
		private static Map<String, Clazz> mapSignatoryPerson = new HashMap<String, Clazz>();
					
			static{
				mapSignatoryPerson.put("csdo:DocId", new Clazz("filler.number"));
				mapSignatoryPerson.put("csdo:DocCreationDate", new Clazz("filler.dateOfGrant", Date.class, "yyyy-MM-dd"));
				mapSignatoryPerson.put("casdo:QualificationCertificateId", new Clazz("filler.certificateNumber"));
				mapSignatoryPerson.put("csdo:IdentityDocKindCode", new Clazz("fillerIdentityCard.code"));
				mapSignatoryPerson.put("csdo:UnifiedCountryCode", new Clazz("fillerIdentityCardCountry.alpha2"));
				mapSignatoryPerson.put("csdo:DocValidityDate", new Clazz("filler.dateOfGrantOff", Date.class, "yyyy-MM-dd"));
			}
							
				private static Map<String, Clazz> mapSigning = new HashMap<String, Clazz>();
					
					static{
						mapSigning.put("csdo:FirstName", new Clazz("filler.name"));
						mapSigning.put("csdo:MiddleName", new Clazz("filler.middleName"));
						mapSigning.put("csdo:LastName", new Clazz("filler.surname"));
						mapSigning.put("csdo:PositionName", new Clazz("filler.position"));
					}
					
					private static Map<String, Clazz> mapSigningCommunication = new HashMap<String, Clazz>();
					
					static{
						mapSigningCommunication.put("csdo:CommunicationChannelCode", new Clazz("code"));
						mapSigningCommunication.put("csdo:CommunicationChannelName", new Clazz("name"));
						mapSigningCommunication.put("csdo:CommunicationChannelId", new Clazz("contact"));
					}
						
				private static Map<String, Clazz> mapPowerOfAttorney = new HashMap<String, Clazz>();
					
					static{
						mapPowerOfAttorney.put("csdo:DocId", new Clazz("filler.prDocNumber"));
						mapPowerOfAttorney.put("csdo:DocCreationDate", new Clazz("filler.prDocDate", Date.class, "yyyy-MM-dd"));
						mapPowerOfAttorney.put("csdo:DocValidityDate", new Clazz("filler.prDocDateOff", Date.class, "yyyy-MM-dd"));
					}
						
		private static Map<String, Clazz> mapPITransitTransportMeansDetails = new HashMap<String, Clazz>();
		
			static{
				mapPITransitTransportMeansDetails.put("casdo:EqualIndicator", new Clazz("transitTransportEqualIndicator", Boolean.class));
				mapPITransitTransportMeansDetails.put("csdo:UnifiedTransportModeCode", new Clazz("transitTransportKind.code"));
			}

				private static Map<String, Clazz> mapTransportMeansRegistrationIdDetails = new HashMap<String, Clazz>();
	
					static{
						mapTransportMeansRegistrationIdDetails.put("csdo:TransportMeansRegId", new Clazz("transportDetails.transportIdentifier"));
						mapTransportMeansRegistrationIdDetails.put("countryCode", new Clazz("transportNationality.alpha2"));
						mapTransportMeansRegistrationIdDetails.put("csdo:DocId", new Clazz("transportDetails.transportNumReg"));
						mapTransportMeansRegistrationIdDetails.put("csdo:VehicleId", new Clazz("transportDetails.vin"));
						mapTransportMeansRegistrationIdDetails.put("casdo:TransportTypeCode", new Clazz("transportType.code"));
						mapTransportMeansRegistrationIdDetails.put("csdo:VehicleMakeCode", new Clazz("transportMark.code"));
					}
	
		private static Map<String, Clazz> mapTransitTerminationDetails = new HashMap<String, Clazz>();
		
			static{
				mapTransitTerminationDetails.put("casdo:CustomsControlZoneId", new Clazz("customControlZone"));
			}
		
			private static Map<String, Clazz> mapCustomsOfficeDetails = new HashMap<String, Clazz>();
	
				static{
					mapCustomsOfficeDetails.put("csdo:CustomsOfficeCode", new Clazz("customOffice.code"));
					mapCustomsOfficeDetails.put("csdo:CustomsOfficeName", new Clazz("customOffice.name"));
				}
		
			private static Map<String, Clazz> mapRegisterDocumentIdDetailsWare = new HashMap<String, Clazz>();

				static{
					mapRegisterDocumentIdDetailsWare.put("casdo:RegistrationNumberId", new Clazz("registrationNumber.licenseNumber"));
					mapRegisterDocumentIdDetailsWare.put("csdo:UnifiedCountryCode", new Clazz("registrationDocCountry.alpha2"));
				}
		
			private static Map<String, Clazz> mapSubjectAddressDetails = new HashMap<String, Clazz>();

				static{
					mapSubjectAddressDetails.put("csdo:UnifiedCountryCode", new Clazz("subjectCountry.alpha2"));
					mapSubjectAddressDetails.put("csdo:RegionName", new Clazz("subjectRegion"));
					mapSubjectAddressDetails.put("csdo:CityName", new Clazz("subjectCity"));
					mapSubjectAddressDetails.put("csdo:StreetName", new Clazz("subjectStreet"));
					mapSubjectAddressDetails.put("csdo:BuildingNumberId", new Clazz("subjectHouse"));
					mapSubjectAddressDetails.put("csdo:RoomNumberId", new Clazz("subjectRoom"));
				}
		
		private static Map<String, Clazz> mapPITranshipmentDetails = new HashMap<String, Clazz>();
		
			static{
				mapPITranshipmentDetails.put("casdo:CargoOperationKindCode", new Clazz("kindCode"));
				mapPITranshipmentDetails.put("casdo:GoodsTranshsipmentIndicator", new Clazz("containerIndicator", Boolean.class));
				mapPITranshipmentDetails.put("casdo:CACountryCode", new Clazz("ReloadTransportNationality.alpha2"));
				mapPITranshipmentDetails.put("casdo:PlaceName", new Clazz("reloadCity"));
				mapPITranshipmentDetails.put("csdo:CustomsOfficeCode", new Clazz("reloadCustomsOffice.code"));
				mapPITranshipmentDetails.put("csdo:CustomsOfficeName", new Clazz("reloadCustomsOffice.name"));
				mapPITranshipmentDetails.put("casdo:CarrierOrdinal", new Clazz("carrierNumber"));
			}
		
			private static Map<String, Clazz> mapTranshipmentTransportDetails = new HashMap<String, Clazz>();

				static{
					mapTranshipmentTransportDetails.put("csdo:UnifiedTransportModeCode", new Clazz("BorderTransport.code"));
					mapTranshipmentTransportDetails.put("casdo:RegistrationNationalityCode", new Clazz("transportMeansNationality.alpha2"));
					mapTranshipmentTransportDetails.put("csdo:TransportMeansRegId", new Clazz("transportRecord.transportIdentifier"));
					mapTranshipmentTransportDetails.put("csdo:VehicleId", new Clazz("transportRecord.vin"));
					mapTranshipmentTransportDetails.put("casdo:TransportTypeCode", new Clazz("transportKindCode.code"));
					mapTranshipmentTransportDetails.put("csdo:VehicleMakeCode", new Clazz("transportMark.code"));
					mapTranshipmentTransportDetails.put("csdo:VehicleModelName", new Clazz("modelName"));
					mapTranshipmentTransportDetails.put("csdo:DocId", new Clazz("transportRecord.transportNumReg"));
					mapTranshipmentTransportDetails.put("casdo:ReferenceObjectOrdinal", new Clazz("linkNumber"));
				}				
					
			private static Map<String, Clazz> mapTransportMeansRegistrationIdDetailsCargo = new HashMap<String, Clazz>();
			
				static{
					mapTransportMeansRegistrationIdDetailsCargo.put("csdo:TransportMeansRegId", new Clazz("transportDetails.transportIdentifier"));
					mapTransportMeansRegistrationIdDetailsCargo.put("countryCode", new Clazz("country.alpha2"));
					mapTransportMeansRegistrationIdDetailsCargo.put("casdo:TransportTypeCode", new Clazz("type.code"));
				}
		
		private static Map<String, Clazz> mapPIATTransportDocumentDetails = new HashMap<String, Clazz>();

			static{
				mapPIATTransportDocumentDetails.put("csdo:DocKindCode", new Clazz("transportDocument.code"));
				mapPIATTransportDocumentDetails.put("csdo:DocId", new Clazz("customDocRegNumber"));
				mapPIATTransportDocumentDetails.put("csdo:DocCreationDate", new Clazz("transportDocumentDate", Date.class, "yyyy-MM-dd"));
			}
			
		private static Map<String, Clazz> mapPIATConsignmentDetails = new HashMap<String, Clazz>();

		static{
			mapPIATConsignmentDetails.put("casdo:CargoQuantity", new Clazz("placeQuantity", Integer.class));
			mapPIATConsignmentDetails.put("casdo:TotalAmount", new Clazz("totalCost", Double.class));
			mapPIATConsignmentDetails.put("currencyCode", new Clazz("currency.alpha3"));
			mapPIATConsignmentDetails.put("csdo:UnifiedGrossMassMeasure", new Clazz("grossWeight", Double.class));
			mapPIATConsignmentDetails.put("casdo:DepartureCountryCode", new Clazz("departureCountry.alpha2"));
			mapPIATConsignmentDetails.put("casdo:DestinationCountryCode", new Clazz("destinationCountry.alpha2"));
		}
		
			private static Map<String, Clazz> mapDestinationCountryDetails = new HashMap<String, Clazz>();
			
			static{
				mapDestinationCountryDetails.put("casdo:DestinationCountryCode", new Clazz("destinationCountry.alpha2"));
			}
			
			private static Map<String, Clazz> mapDepartureCountryDetails = new HashMap<String, Clazz>();
			
			static{
				mapDepartureCountryDetails.put("casdo:DepartureCountryCode", new Clazz("departureCountry.alpha2"));
			}
			
			private static Map<String, Clazz> mapPIATConsignorDetails = new HashMap<String, Clazz>();
			
			static{
				mapPIATConsignorDetails.put("csdo:SubjectBriefName", new Clazz("sender.name"));
				mapPIATConsignorDetails.put("csdo:TaxpayerId", new Clazz("sender.uniqueNumber"));
			}
			
				private static Map<String, Clazz> mapSubjectAddressConsignorDetails = new HashMap<String, Clazz>();
			
				static{
					mapSubjectAddressConsignorDetails.put("csdo:UnifiedCountryCode", new Clazz("senderCountry.alpha2"));
					mapSubjectAddressConsignorDetails.put("csdo:RegionName", new Clazz("sender.region"));
					mapSubjectAddressConsignorDetails.put("csdo:CityName", new Clazz("sender.city"));
					mapSubjectAddressConsignorDetails.put("csdo:StreetName", new Clazz("sender.streetHouse"));
					mapSubjectAddressConsignorDetails.put("csdo:BuildingNumberId", new Clazz("sender.house"));
					mapSubjectAddressConsignorDetails.put("csdo:RoomNumberId", new Clazz("sender.room"));
				}
			
			private static Map<String, Clazz> mapPIATConsigneeDetails = new HashMap<String, Clazz>();
		
				static{
					mapPIATConsigneeDetails.put("csdo:SubjectBriefName", new Clazz("recipient.name"));
					mapPIATConsigneeDetails.put("csdo:TaxpayerId", new Clazz("recipient.code"));
				}
			
				private static Map<String, Clazz> mapSubjectAddressConsigneeDetails = new HashMap<String, Clazz>();
			
				static{
					mapSubjectAddressConsigneeDetails.put("csdo:UnifiedCountryCode", new Clazz("recipientCountry.alpha2"));
					mapSubjectAddressConsigneeDetails.put("csdo:RegionName", new Clazz("recipient.region"));
					mapSubjectAddressConsigneeDetails.put("csdo:CityName", new Clazz("recipient.city"));
					mapSubjectAddressConsigneeDetails.put("csdo:StreetName", new Clazz("recipient.streetHouse"));
					mapSubjectAddressConsigneeDetails.put("csdo:BuildingNumberId", new Clazz("recipient.house"));
					mapSubjectAddressConsigneeDetails.put("csdo:RoomNumberId", new Clazz("recipient.room"));
				}
				
			private static Map<String, Clazz> mapPIATConsignmentItemDetails = new HashMap<String, Clazz>();

			static{
				mapPIATConsignmentItemDetails.put("casdo:ConsignmentItemOrdinal", new Clazz("wareIndex", Short.class));
				mapPIATConsignmentItemDetails.put("csdo:CommodityCode", new Clazz("nomenclature.code"));
				mapPIATConsignmentItemDetails.put("casdo:GoodsDescriptionText", new Clazz("description"));
				mapPIATConsignmentItemDetails.put("csdo:UnifiedGrossMassMeasure", new Clazz("grossWeight", Double.class));
				mapPIATConsignmentItemDetails.put("casdo:CAValueAmount", new Clazz("invoiceCost", Double.class));
				mapPIATConsignmentItemDetails.put("currencyCode", new Clazz("currencyCode.alpha3"));
				mapPIATConsignmentItemDetails.put("casdo:GoodsMilitaryIndicator", new Clazz("isMilitaryProducts", Boolean.class));
			}
				
				private static Map<String, Clazz> mapAddGoodsMeasureDetails = new HashMap<String, Clazz>();
	
				static{					
					mapAddGoodsMeasureDetails.put("casdo:GoodsMeasure", new Clazz("quantity", Double.class));
					// The attribute key measurementUnitCode fills unit.code from the GoodsMeasure
					// element's attribute, while the element text fills quantity.
					mapAddGoodsMeasureDetails.put("measurementUnitCode", new Clazz("unit.code"));
					mapAddGoodsMeasureDetails.put("casdo:MeasureUnitAbbreviationCode", new Clazz("unit.short"));
				}
				
					private static Map<String, Clazz> mapGoodsMeasureDetails = new HashMap<String, Clazz>();
	
					static{					
						mapGoodsMeasureDetails.put("casdo:GoodsMeasure", new Clazz("unitAmount", Double.class));
						mapGoodsMeasureDetails.put("measurementUnitCode", new Clazz("unitAdd.code"));
						mapGoodsMeasureDetails.put("casdo:MeasureUnitAbbreviationCode", new Clazz("unitAdd.short"));
					}
				
				private static Map<String, Clazz> mapCargoPackagePalletDetails = new HashMap<String, Clazz>();
	
				static{
					mapCargoPackagePalletDetails.put("casdo:PackageAvailabilityCode", new Clazz("packaging"));
					mapCargoPackagePalletDetails.put("casdo:CargoQuantity", new Clazz("placeQuantity", Integer.class));
				}
				
					private static Map<String, Clazz> mapPackagePalletDetails = new HashMap<String, Clazz>();
					static{
						mapPackagePalletDetails.put("casdo:InformationKindCode", new Clazz("packageInfoCode"));
						mapPackagePalletDetails.put("csdo:PackageKindCode", new Clazz("packageKindCode.code"));
						mapPackagePalletDetails.put("csdo:PackageQuantity", new Clazz("packageQuantity"));
					}
					
				private static Map<String, Clazz> mapPIContainerDetails = new HashMap<String, Clazz>();
	
				static{
					mapPIContainerDetails.put("casdo:ContainerId", new Clazz("containerIdentificaror"));
				}
				
				private static Map<String, Clazz> mapPIPrecedingDocDetails = new HashMap<String, Clazz>();
	
				static{
					mapPIPrecedingDocDetails.put("csdo:DocId", new Clazz("precedingDocumentNumber"));
					mapPIPrecedingDocDetails.put("csdo:DocKindCode", new Clazz("kind.code"));
					mapPIPrecedingDocDetails.put("csdo:DocCreationDate", new Clazz("precedingDocumentDate", Date.class, "yyyy-MM-dd"));
				}
				
				private static Map<String, Clazz> mapPIGoodsDocDetails = new HashMap<String, Clazz>();
	
				static{
					mapPIGoodsDocDetails.put("csdo:DocKindCode", new Clazz("PrDocumentModeCode.code"));
					mapPIGoodsDocDetails.put("csdo:DocId", new Clazz("prDocumentNumber"));
					mapPIGoodsDocDetails.put("csdo:DocCreationDate", new Clazz("prDocumentDate", Date.class, "yyyy-MM-dd"));
				}
				
				private static Map<String, Clazz> mapDocumentPresentingDetails = new HashMap<String, Clazz>();
	
				static{
					mapDocumentPresentingDetails.put("casdo:DocPresentKindCode", new Clazz("providingIndicationMark", Integer.class));
				}
			
			private static Map<String, Clazz> mapTransitGuaranteeDetails = new HashMap<String, Clazz>();
	
				static{
					mapTransitGuaranteeDetails.put("casdo:GuaranteePresentCode", new Clazz("guaranteePresentCode"));
					mapTransitGuaranteeDetails.put("casdo:NoGuaranteeCauseCode", new Clazz("noGuaranteeCauseCode.code"));
				}
			
				private static Map<String, Clazz> mapGuaranteeCustomsDocIdDetails = new HashMap<String, Clazz>();
	
				static{
					// The three parts identified at 499 form one certificate id: office code and
					// reformatted date each get a slash, and the document id is appended last.
					mapGuaranteeCustomsDocIdDetails.put("csdo:CustomsOfficeCode", new Clazz("guarangteeCertificateID"));
					mapGuaranteeCustomsDocIdDetails.put("csdo:DocCreationDate", new Clazz("guarangteeCertificateID"));
					mapGuaranteeCustomsDocIdDetails.put("casdo:CustomsDocumentId", new Clazz("guarangteeCertificateID"));
				}
			
				private static Map<String, Clazz> mapGuaranteeCertificateIdDetails = new HashMap<String, Clazz>();
	
				static{
					mapGuaranteeCertificateIdDetails.put("csdo:CustomsOfficeCode", new Clazz("guarangteeCustomsDocID"));
					mapGuaranteeCertificateIdDetails.put("csdo:DocCreationDate", new Clazz("guarangteeCustomsDocID"));
					mapGuaranteeCertificateIdDetails.put("casdo:GuaranteeCertificateRegId", new Clazz("guarangteeCustomsDocID"));
				}
			
				private static Map<String, Clazz> mapTransitGuaranteeDocDetails = new HashMap<String, Clazz>();
	
				static{
					mapTransitGuaranteeDocDetails.put("csdo:DocKindCode", new Clazz("docKind.code"));
					mapTransitGuaranteeDocDetails.put("casdo:GuaranteeAmount", new Clazz("guaranteeAmount", Double.class));
					// The element@attribute form of this key is matched only by the three-argument
					// getAttribute, which prefixes the attribute name with the element name.
					mapTransitGuaranteeDocDetails.put("casdo:GuaranteeAmount@currencyCode", new Clazz("currency.alpha3"));
					mapTransitGuaranteeDocDetails.put("csdo:DocId", new Clazz("DocNumber"));
					mapTransitGuaranteeDocDetails.put("csdo:DocCreationDate", new Clazz("DocDate", Date.class, "yyyy-MM-dd"));
					mapTransitGuaranteeDocDetails.put("casdo:PaymentGuaranteeMethodCode", new Clazz("paymentGuaranteeMethod.code"));
				}
			
				private static Map<String, Clazz> mapRegisterDocumentIdDetailsGuarantee = new HashMap<String, Clazz>();
	
				static{
					mapRegisterDocumentIdDetailsGuarantee.put("csdo:UnifiedCountryCode", new Clazz("registrationCountry.alpha2"));
					mapRegisterDocumentIdDetailsGuarantee.put("casdo:RegistrationNumberId", new Clazz("registrationNumber"));
				}
	
		private static Map<String, Clazz> mapPITransitDeclarantDetails = new HashMap<String, Clazz>();
	
			static{
				mapPITransitDeclarantDetails.put("csdo:SubjectBriefName", new Clazz("declarant.name"));
				mapPITransitDeclarantDetails.put("csdo:TaxpayerId", new Clazz("declarant.uniqueNumber"));
				mapPITransitDeclarantDetails.put("casdo:EqualIndicator", new Clazz("carrierDeclarantEqualFlag", Boolean.class));
			}
	
				private static Map<String, Clazz> mapSubjectAddressDeclarantDetails = new HashMap<String, Clazz>();
	
					static{
						mapSubjectAddressDeclarantDetails.put("csdo:UnifiedCountryCode", new Clazz("declarantCountry.alpha2"));
						mapSubjectAddressDeclarantDetails.put("csdo:RegionName", new Clazz("declarant.region"));
						mapSubjectAddressDeclarantDetails.put("csdo:CityName", new Clazz("declarant.city"));
						mapSubjectAddressDeclarantDetails.put("csdo:StreetName", new Clazz("declarant.streetHouse"));
						mapSubjectAddressDeclarantDetails.put("csdo:BuildingNumberId", new Clazz("declarant.house"));
						mapSubjectAddressDeclarantDetails.put("csdo:RoomNumberId", new Clazz("declarant.room"));
					}
	
				private static Map<String, Clazz> mapPIUnionCarrierDetails = new HashMap<String, Clazz>();
	
					static{
						mapPIUnionCarrierDetails.put("csdo:SubjectName", new Clazz("carrier.name"));
						mapPIUnionCarrierDetails.put("csdo:TaxpayerId", new Clazz("carrier.code"));
					}
	
					private static Map<String, Clazz> mapSubjectAddressCarrierDetails = new HashMap<String, Clazz>();
	
						static{
							mapSubjectAddressCarrierDetails.put("csdo:UnifiedCountryCode", new Clazz("carrierOrgRegCountryCode.alpha2"));
							mapSubjectAddressCarrierDetails.put("csdo:RegionName", new Clazz("carrier.region"));
							mapSubjectAddressCarrierDetails.put("csdo:CityName", new Clazz("carrier.city"));
							mapSubjectAddressCarrierDetails.put("csdo:StreetName", new Clazz("carrier.streetHouse"));
							mapSubjectAddressCarrierDetails.put("csdo:BuildingNumberId", new Clazz("carrier.house"));
							mapSubjectAddressCarrierDetails.put("csdo:RoomNumberId", new Clazz("carrier.room"));
						}
	
					private static Map<String, Clazz> mapCarrierRepresentativeDetails = new HashMap<String, Clazz>();
	
						static{
							mapCarrierRepresentativeDetails.put("csdo:PositionName", new Clazz("representative.position"));
						}
	
						private static Map<String, Clazz> mapFullNameDetails = new HashMap<String, Clazz>();

							static{
								mapFullNameDetails.put("csdo:FirstName", new Clazz("name"));
								mapFullNameDetails.put("csdo:MiddleName", new Clazz("middleName"));
								mapFullNameDetails.put("csdo:LastName", new Clazz("surname"));
							}
	
						private static Map<String, Clazz> mapCommunicationDetails = new HashMap<String, Clazz>();
	
							static{
								mapCommunicationDetails.put("csdo:CommunicationChannelCode", new Clazz("code"));
								mapCommunicationDetails.put("csdo:CommunicationChannelName", new Clazz("name"));
								mapCommunicationDetails.put("csdo:CommunicationChannelId", new Clazz("contact"));
							}
	
						private static Map<String, Clazz> mapIdentityDocV3Details = new HashMap<String, Clazz>();
	
							static{
								mapIdentityDocV3Details.put("csdo:DocId", new Clazz("representative.number"));
								mapIdentityDocV3Details.put("csdo:DocCreationDate", new Clazz("representative.dateOfGrant", Date.class, "yyyy-MM-dd"));
								mapIdentityDocV3Details.put("csdo:DocValidityDate", new Clazz("representative.dateOfGrantOff", Date.class, "yyyy-MM-dd"));
								mapIdentityDocV3Details.put("csdo:IdentityDocKindCode", new Clazz("representativeIdentityCard.code"));
								mapIdentityDocV3Details.put("csdo:UnifiedCountryCode", new Clazz("representativeIdentityCardCountry.alpha2"));
							}
	
	private static Map<String, Clazz> mapPIATCarrierDetails = new HashMap<String, Clazz>();
	
		static{
			mapPIATCarrierDetails.put("csdo:SubjectBriefName", new Clazz("carrier.name"));
			mapPIATCarrierDetails.put("csdo:TaxpayerId", new Clazz("carrier.code"));
		}
	
		private static Map<String, Clazz> mapSubjectAddressCarrierDetailsMain = new HashMap<String, Clazz>();
	
			static{
				mapSubjectAddressCarrierDetailsMain.put("csdo:UnifiedCountryCode", new Clazz("carrierCountry.alpha2"));
				mapSubjectAddressCarrierDetailsMain.put("csdo:RegionName", new Clazz("carrier.region"));
				mapSubjectAddressCarrierDetailsMain.put("csdo:CityName", new Clazz("carrier.city"));
				mapSubjectAddressCarrierDetailsMain.put("csdo:StreetName", new Clazz("carrier.streetHouse"));
				mapSubjectAddressCarrierDetailsMain.put("csdo:BuildingNumberId", new Clazz("carrier.house"));
				mapSubjectAddressCarrierDetailsMain.put("csdo:RoomNumberId", new Clazz("carrier.room"));
			}
	
	// Set methods
	private void set(String obj, String id){
		// Stores the raw text without conversion; used only for string targets on the no-attribute
		// path.
		Util.set(currentInstance, obj, id);
	}
	
	/**
	 * Converts the text to the target type through Format.b before storing it, so numeric and
	 * boolean mappings receive typed values.
	 */
	private void set(Class clazz, String obj, String id){
		Util.set(currentInstance, Format.b(clazz, obj), id);
	}

	/**
	 * Returns the property cast to a collection of instances; the unchecked cast fails only when
	 * the collection is used, not here.
	 */
	@Override
	public Collection<Instance> getCollection(Instance instance, String name) {
		return (Collection<Instance>) Util.get(instance, name);
	}

	/**
	 * Exposes whichever instance is current at the moment of the call, which changes as sections
	 * open and close.
	 */
	@Override
	public Instance getInstance() {
		return currentInstance;
	}

	/**
	 * Returns null, and leaves haveAttribute as it was, when atts is null. Otherwise it collects
	 * only the attributes whose qualified names are in the given map and sets haveAttribute to
	 * whether any matched.
	 */
	private Map<Clazz, StringBuffer> getAttribute(Attributes atts, Map<String, Clazz> map){
		Map<Clazz, StringBuffer> result = null;
		Clazz clazzAttribute = null;
		StringBuffer curBufAttr = null;
		if (atts != null) {
			result = new HashMap<Clazz, StringBuffer>();
			for (int i = 0; i < atts.getLength(); i++) {
				String qualifiedName = atts.getQName(i);
				clazzAttribute = map.get(qualifiedName);
				// A scaleNumber attribute is stored as 10 raised to its value instead of as raw
				// text. For example, "3" becomes "1000".
				if ("scaleNumber".equals(qualifiedName) && clazzAttribute!=null)
					curBufAttr = getGradeAttribute(clazzAttribute, atts, qualifiedName);
				else curBufAttr = clazzAttribute != null ? new StringBuffer("").append(atts.getValue(qualifiedName))
						: null;
				if (clazzAttribute != null)
					result.put(clazzAttribute, curBufAttr);
			}
			// haveAttribute is overwritten on every call, so a later call that finds nothing turns
			// off an earlier call's result.
			haveAttribute = result.size()> 0;
			return result;
		} else
			return result;
	}
	
	/**
	 * Works like the two-argument form, but looks up keys as elementName@attributeName. For
	 * example, casdo:GuaranteeAmount with currencyCode looks up
	 * "casdo:GuaranteeAmount@currencyCode".
	 */
	private Map<Clazz, StringBuffer> getAttribute(Attributes atts, Map<String, Clazz> map, String elementName){
		Map<Clazz, StringBuffer> result = null;
		Clazz clazzAttribute = null;
		StringBuffer curBufAttr = null;
		if (atts != null) {
			result = new HashMap<Clazz, StringBuffer>();
			for (int i = 0; i < atts.getLength(); i++) {
				String qualifiedName = atts.getQName(i);
				clazzAttribute = map.get(elementName+"@"+qualifiedName);
				if ("scaleNumber".equals(qualifiedName) && clazzAttribute!=null)
					curBufAttr = getGradeAttribute(clazzAttribute, atts, qualifiedName);
				else curBufAttr = clazzAttribute != null ? new StringBuffer("").append(atts.getValue(qualifiedName))
						: null;
				if (clazzAttribute != null)
					result.put(clazzAttribute, curBufAttr);
			}
			haveAttribute = result.size()> 0;
			return result;
		} else
			return result;
	}
	
	/**
	 * Creates a new instance of the type declared for the named collection on the current
	 * instance's type. It pushes the new instance onto nodes, adds it to the collection and makes
	 * it current. Its sortIndex is the collection size after the add, so indexes start at 1: the
	 * third container gets 3.
	 */
	private void getMappingSet(String setName) {
		Collection<Instance> col = getCollection(currentInstance, setName);
		currentInstance = Util.getAttributeType(currentInstance.getType(), setName).newInstance();
		nodes.add(currentInstance);
		col.add(currentInstance);
		set(Short.class, col.size()+"", "sortIndex");
		currentInstance.store();
	}

	/**
	 * Works like getMappingSet, but also links the child into the root instance. Wares go into the
	 * root's wares collection and transportDetails into its innerTransportDetails; other set names
	 * get no extra link.
	 */
	private void getMappingSetWithForeignKey(String setName) {
		Collection<Instance> col = getCollection(currentInstance, setName);
		currentInstance = Util.getAttributeType(currentInstance.getType(), setName).newInstance();
		nodes.add(currentInstance);
		col.add(currentInstance);
		set(Short.class, col.size()+"", "sortIndex");
		if (setName.equals("wares")) {
			Collection<Instance> colDecl = getCollection(decl, setName);
			colDecl.add(currentInstance);
		} else if (setName.equals("transportDetails")){
			Collection<Instance> colDecl = getCollection(decl, "innerTransportDetails");
			colDecl.add(currentInstance);
		}
		currentInstance.store();
	}
	
	private StringBuffer getGradeAttribute(Clazz clazzAttribute, Attributes atts, String qualifiedName){
		// The value is read as an integer exponent and rounded to an int. "-1" gives 0.1, which
		// rounds to 0. Non-numeric text throws NumberFormatException.
		return new StringBuffer("").append((int)Math.round(Math.pow(10, Integer.parseInt(atts.getValue(qualifiedName)))));
	}
	
	/**
	 * Looks up the country classifier by the alpha2 already stored at prop.alpha2, valid at the
	 * current date through the OnOff filter. The code and short name are copied back only when
	 * exactly one record matches; zero or several matches leave both unchanged.
	 */
	private void setCountryDigitCodeShortName(String prop){
		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
		Instance ex = type.newInstance();
		String alpha2 = (String) Util.get(currentInstance, prop + ".alpha2");
		Util.set(ex, alpha2, "alpha2");	
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		// Casting the type to PredictableType assumes the classifier supports example filtering; a
		// ClassCastException would surface here otherwise.
		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
		if (col.size() == 1) {
			String code = (String) Util.get(col.iterator().next(), "code");
			String shortName = (String) Util.get(col.iterator().next(), "short");
			Util.set(currentInstance, code, prop+".code");
			Util.set(currentInstance, shortName, prop+".short");
		}
	}
	
	/**
	 * The same exactly-one-match lookup as the country version, keyed by prop.alpha3 against the
	 * currency classifier.
	 */
	private void setCountryDigitCodeShortNameAlpha3(String prop){
		Type type = ctx.getTypeFactory().getType("CurrencyClassifier");
		Instance ex = type.newInstance();
		String alpha3 = (String) Util.get(currentInstance, prop + ".alpha3");
		Util.set(ex, alpha3, "alpha3");	
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
		if (col.size() == 1) {
			String code = (String) Util.get(col.iterator().next(), "code");
			String shortName = (String) Util.get(col.iterator().next(), "short");
			Util.set(currentInstance, code, prop+".code");
			Util.set(currentInstance, shortName, prop+".short");
		}
	}
	
	/**
	 * Finds the agent classifier record by the licence number stored under prop and copies its
	 * uniqueCode back only when exactly one record is valid today.
	 */
	private void setReesterUnp(String prop){
		Type type = ctx.getTypeFactory().getType("AgentClassifier");
		Instance ex = type.newInstance();
		String alpha2 = (String) Util.get(currentInstance, prop + ".licenseNumber");
		Util.set(ex, alpha2, "licenseNumber");	
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
		if (col.size() == 1) {
			String code = (String) Util.get(col.iterator().next(), "uniqueCode");
			Util.set(currentInstance, code, prop+".uniqueCode");
		}
	}
	
	/**
	 * Walks the whole iterable and returns the last element, or null when it is empty.
	 */
	public static <T> T getLastElement(final Iterable<T> elements) {
	    T lastElement = null;

	    for (final T element : elements) {
	        lastElement = element;
	    }

	    return lastElement;
	}
	
	/**
	 * Returns the first element; an empty iterable makes next() throw NoSuchElementException.
	 */
	public static <T> T getFirstElement(final Iterable<T> elements) {
		return elements.iterator().next();
	}
	
	/**
	 * After the base processing, the out number and the consignment values are set. The three
	 * header codes are then copied from the first main consignment to the root. An empty
	 * collection leaves them unset, and the break ignores any later consignments.
	 */
	@Override
	public void setFieldsForFilters(Instance epi, ByteArrayOutputStream out) {
		super.setFieldsForFilters(epi, out);
		setOutNumber(epi, out);
		setValuesForWareConsignment(epi);
		Collection<Instance> wareMainConsignment = Util.getCollection(epi, "wareMainConsignment");
		for (Iterator iterator = wareMainConsignment.iterator(); iterator
				.hasNext();) {
			Instance ins = (Instance) iterator.next();
			Util.set(epi, Util.get(ins, "declarationKindCode"), "declarationKindCode");
			Util.set(epi, Util.get(ins, "procedureCode"), "procedureCode");
			Util.set(epi, Util.get(ins, "goodsFeatureCode"), "goodsFeatureCode");
			break;
		}
	}
		
}
