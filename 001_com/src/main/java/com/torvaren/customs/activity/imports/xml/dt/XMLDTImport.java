/*
 * Reads a goods declaration XML stream fully into memory, unmarshals it with JAXB through a StAX
 * reader that has external entities and DTDs turned off, and then copies joined goods descriptions
 * into the given instance. getInstance drives the work: it parses, hands the result to
 * fillGoodsItemGroupDescription, and returns the same instance it was given, now changed in place.
 * Only group description entries already present on matching wares are rewritten; nothing is
 * added.
 */
package com.torvaren.customs.activity.imports.xml.dt;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.lf5.util.StreamUtils;
import org.configurator.Instance;

import ru.customs.information.customsdocuments.eecr.common._1_5_2.DeclarationGoodsItemDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_2.DeclarationGoodsShipmentDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_2.GoodsItemGroupDetailsType;
import ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_2_0.GoodsDeclarationType;

public class XMLDTImport {

	Context ctx;

	boolean isDt;

	boolean isCorrections;

	/**
	 * Read and stream errors are wrapped in JAXBException, as are unmarshalling errors. The ctx
	 * field is stored only after the instance has been filled.
	 */
	public Instance getInstance(Context ctx, InputStream in, Instance instance)
			throws UJSException, JAXBException {

		// The whole input is buffered so it can be decoded as UTF-8 and read again from a byte
		// array.
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		String xml = null;
		try {
			StreamUtils.copy(in, out);
			xml = out.toString("UTF-8");
			in = new ByteArrayInputStream(out.toByteArray());
		} catch (IOException e) {
			throw new JAXBException(e);
		}
		// The unmarshaller covers the classes known to the package of GoodsDeclarationType, and a
		// new JAXBContext is built on each call.
		Unmarshaller unmarshaller = getUnmarshaller(GoodsDeclarationType.class
				.getPackage().getName(), "");

		// external entities and DTDs are not resolved
		XMLInputFactory xif = XMLInputFactory.newFactory();
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);

		JAXBElement<GoodsDeclarationType> decl;
		try {
			@SuppressWarnings("unchecked")
			JAXBElement<GoodsDeclarationType> unmarshalled = (JAXBElement<GoodsDeclarationType>) unmarshaller
					.unmarshal(xif.createXMLStreamReader(in));
			decl = unmarshalled;
		} catch (XMLStreamException e) {
			throw new JAXBException(e);
		}

		GoodsDeclarationType gdt = decl.getValue();

		fillGoodsItemGroupDescription(instance, gdt);

		this.ctx = ctx;
		return instance;
	}

	private Unmarshaller getUnmarshaller(String packageName,
			String schemaLocation) throws JAXBException {

		return JAXBContext.newInstance(packageName)
				.createUnmarshaller();
	}

	/**
	 * For each goods item, groups whose description comes in two or more parts are joined without
	 * separators. The joined text replaces any non-empty description that it contains on the
	 * matching ware's group information. A ware matches when its wareNum equals the item's
	 * consignment ordinal as a Short. Example: parts "Steel " and "bolts M8" give "Steel bolts
	 * M8", which replaces an existing "Steel " or "bolts".
	 */
	private void fillGoodsItemGroupDescription(Instance dec,
			GoodsDeclarationType input) {
		DeclarationGoodsShipmentDetailsType declarationGoodsShipmentDetails = input
				.getDeclarationGoodsShipmentDetails();

		List<DeclarationGoodsItemDetailsType> declarationGoodsItemDetails = declarationGoodsShipmentDetails
				.getDeclarationGoodsItemDetails();

		if(declarationGoodsItemDetails == null || (declarationGoodsItemDetails != null && declarationGoodsItemDetails.size() == 0)) return;
		
		for (DeclarationGoodsItemDetailsType item : declarationGoodsItemDetails) {

			List<GoodsItemGroupDetailsType> goodsItemGroupDetails = item
					.getGoodsItemGroupDetails();

			for (GoodsItemGroupDetailsType groupItem : goodsItemGroupDetails) {

				List<String> descriptionList = groupItem
						.getGoodsDescriptionText();

				// A single part needs no joining, so such groups are left as they are.
				if (descriptionList == null || descriptionList.size() <= 1)
					continue;

				String fullDescription = "";

				for (String s : descriptionList) {
					fullDescription += s;
				}
				Collection<Instance> wares = Util.getCollection(dec, "wares");
				Short wareXmlNum = item.getConsignmentItemOrdinal()
						.shortValue();

				if(wares == null || (wares != null && wares.size() == 0)) continue;

				for (Instance ware : wares) {
					
					Short wareDecNum = (Short) Util.get(ware, "wareNum");

					if (!wareDecNum.equals(wareXmlNum))
						continue;
					
					Collection<Instance> groupInformation = Util.getCollection(
							ware, "DTWareGroupInformation");

					if(groupInformation == null || (groupInformation != null && groupInformation.size() == 0)) continue;
					

					for (Instance instance : groupInformation) {

						String decDescription = (String) Util.get(instance,
								"description");

						if (decDescription == null
								|| decDescription.length() <= 0
								|| !fullDescription.contains(decDescription))
							continue;

						// Text over 1000 characters is cut to its first 999, and the cut value is
						// kept for the containment checks of later entries.
						if (fullDescription.length() > 1000) {
							fullDescription = fullDescription.substring(0, 999);
						}

						Util.set(instance, fullDescription, "description");

					}
				}

			}

		}

	}

}
