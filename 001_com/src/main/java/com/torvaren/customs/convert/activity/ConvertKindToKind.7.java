package com.torvaren.customs.convert.activity;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import org.configurator.Instance;

public class ConvertKindToKind implements Activity {
    /**
     * Must be assigned before epiRwFromTd runs, because every nested object below is created
     * through ctx.getTypeFactory().
     */
    private Context ctx = null;

    /**
     * Формирование документа ЭПИ для железнодорожного транспорта по декларации
     */
    private void epiRwFromTd(Instance epiRw, Instance tdRw, List<Instance> wares)
    {
        // Fills epiRw in place from the declaration tdRw and its goods list. wares may be null or
        // empty. In that case one consignment is still added, but it has no goods, no
        // goodsQuantity and no grossWeight.
        Util.set(epiRw, Util.get(tdRw, "outNumber"), "outNumber");
        // The conversion date is used here, not any date taken from the declaration.
        Util.set(epiRw, Util.getCurrentDate(), "declarationDate");
        // The declarant and customs agent fields on epiRw are fixed constants that never depend on
        // tdRw. The consignment's declarant is filled from tdRw further down.
        Util.set(epiRw, "ОО", "electronicDocSign");
        Util.set(epiRw, "ОРГАНИЗАЦИЯ \"ОБРАЗЕЦ\"", "declarant.name");
        Util.set(epiRw, "100000000", "declarant.code");
        Util.set(epiRw, "BY", "declarantCountry.alpha2");
        Util.set(epiRw, "112", "declarantCountry.code");
        Util.set(epiRw, "БЕЛАРУСЬ", "declarantCountry.short");
        Util.set(epiRw, "МИНСК", "declarant.city");
        Util.set(epiRw, "УЛ. ПРИМЕРНАЯ", "declarant.streetHouse");
        Util.set(epiRw, "1A", "declarant.house");
        Util.set(epiRw, "ТА-0000/0000000", "customAgent.licenseNumber");
        Util.set(epiRw, "100000000", "customAgent.uniqueCode");
        Util.set(epiRw, Util.get(tdRw, "containerIndicator"), "containerIndicator");
        Util.set(epiRw, Util.get(tdRw, "BorderTransport.code"), "transportKind.code");
        Collection<Instance> borderTransportMeans = Util.getCollection(tdRw, "TDBorderTransportMeans");
        if (null != borderTransportMeans && !borderTransportMeans.isEmpty())
        {
            Collection<Instance> transportDetails = Util.getCollection(epiRw, "transportDetails");
            for (Instance btm : borderTransportMeans)
            {
                Instance detail = ctx.getTypeFactory().getType("EpiRailwayTransportMainDetails").newInstance();
                Util.set(detail, Util.get(btm, "transportRecord.transportIdentifier"), "transportDetails.transportIdentifier");

                convertCountry(btm,detail, "transportMeansNationality", "transportNationality");
                Util.set(detail, Util.get(btm, "TypeTransportCode.code"), "transportType.code");
                // Border entries keep the sortIndex they had in the declaration.
                Util.set(detail, Util.get(btm, "sortIndex"), "sortIndex");
                transportDetails.add(detail);
            }
        }

        Collection<Instance> daTransportMeans = Util.getCollection(tdRw, "TDDATransportMeans");
        if (null != daTransportMeans && !daTransportMeans.isEmpty())
        {
            // This is the same transportDetails collection the border loop filled, so the border
            // block must stay before this one.
            Collection<Instance> transportDetails = Util.getCollection(epiRw, "transportDetails");
            for (Instance btm : daTransportMeans)
            {
            Instance detail = ctx.getTypeFactory().getType("EpiRailwayTransportMainDetails").newInstance();
            Util.set(detail, Util.get(btm, "transportRecord.transportIdentifier"), "transportDetails.transportIdentifier");

        convertCountry(btm,detail, "transportMeansNationality", "transportNationality");
                Util.set(detail, Util.get(btm, "TypeTransportCode.code"), "transportType.code");
                // The index continues from the count already in the collection, border entries
                // included. With 2 border entries, the first entry here gets 3 and the next gets
                // 4.
                Util.set(detail, (short)(transportDetails.size()+1), "sortIndex");
                transportDetails.add(detail);
            }
        }


        Collection<Instance> wareConsignments = Util.getCollection(epiRw, "wareConsignment");
        // A single consignment is built, and it is only added to epiRw after all of its fields are
        // set.
        Instance wareConsignment = ctx.getTypeFactory().getType("EpiRailwayWareConsignment").newInstance();

        //Заполнение данных по жел. дор.накладной
        Util.set(wareConsignment, (short)1, "sortIndex");
        if (null != wares && !wares.isEmpty())
        {
            // Only the first presented document of the first ware fills the consignment's
            // transport document. Every presented document of every ware is also copied per ware
            // below.
            Instance firstWare = wares.iterator().next();
            Collection<Instance> presentedDocuments = Util.getCollection(firstWare, "TDPresentedDocument");
            if (null != presentedDocuments && !presentedDocuments.isEmpty())
            {
                Instance firstPd = presentedDocuments.iterator().next();
                Util.set(wareConsignment, Util.get(firstPd, "PrDocumentModeCode.code"), "transportDocument.code");
                Util.set(wareConsignment, Util.get(firstPd, "prDocumentNumber"), "customDocRegNumber");
                Util.set(wareConsignment, Util.get(firstPd, "prDocumentDate"), "transportDocumentDate");
            }
            // goodsQuantity is the number of source wares, not a sum of quantities.
            Util.set(wareConsignment, wares.size(), "goodsQuantity");

            Collection<Instance> declarationWares = Util.getCollection(epiRw, "wares");
            Collection<Instance> wareConcsignmentWares = Util.getCollection(wareConsignment, "wares");
            BigDecimal sumGrossWeight = new BigDecimal(0);
            // wareIndex is the position in the wares list, starting at 1, and ignores any source
            // index. As a Short it wraps to -32768 after 32767.
            Short w_sortIndex = 1;
            for (Instance ware : wares)
            {
                Double grossWeight = Util.get(ware,"grossWeight");
                // Wares with no gross weight are skipped in the total, not counted as zero.
                if (null != grossWeight)
                    sumGrossWeight = sumGrossWeight.add(new BigDecimal(grossWeight + ""));

                Instance epiWare = ctx.getTypeFactory().getType("EpiRailwayWare").newInstance();
                Util.set(epiWare, w_sortIndex++, "wareIndex");
                Util.set(epiWare, Util.get(ware, "nomenclature.code"), "nomenclature.code");
                Util.set(epiWare, Util.get(ware, "isMilitaryProducts"), "isMilitaryProducts");
                // Extra description numbering restarts at 1 for each ware.
                Short w_d_sortIndex = 1;
                String tdDescription = Util.get(ware, "description");
                if (null != tdDescription)
                {
                    // Descriptions longer than 250 characters are split. The first 250 go to the
                    // ware, and the rest go into numbered EpiWareDescription entries of at most
                    // 250 characters each. For 600 characters: the ware gets characters 0–249,
                    // entry 1 gets 250–499 and entry 2 gets 500–599. For exactly 500 the loop is
                    // skipped and the final entry, numbered 1, holds all 250 remaining characters.
                    // A text of exactly 250 stays whole on the ware.
                    if (tdDescription.length()>250)
                    {
                        Util.set(epiWare, tdDescription.substring(0,250), "description");
                        tdDescription = tdDescription.substring(250);
                        Collection<Instance> epiDesriptions = Util.getCollection(epiWare, "descriptions");
                        while (tdDescription.length()>250)
                        {
                            Instance epiDescription = ctx.getTypeFactory().getType("EpiWareDescription").newInstance();
                            Util.set(epiDescription,tdDescription.substring(0,250), "description");
                            Util.set(epiDescription,w_d_sortIndex++, "sortIndex");
                            epiDesriptions.add(epiDescription);
                            tdDescription = tdDescription.substring(250);
                        }
                        // After the loop 1 to 250 characters remain, so this last entry is never
                        // empty.
                        Instance epiDescription = ctx.getTypeFactory().getType("EpiWareDescription").newInstance();
                        Util.set(epiDescription,tdDescription.substring(0,tdDescription.length()), "description");
                        Util.set(epiDescription,w_d_sortIndex++, "sortIndex");
                        epiDesriptions.add(epiDescription);
                    }
                    else
                    {
                        Util.set(epiWare, tdDescription, "description");
                    }
                }
                Util.set(epiWare, Util.get(ware, "pakageQuantity"), "placeQuantity");
                Util.set(epiWare, Util.get(ware, "pakageCode.code"), "pakageCode.code");
                Util.set(epiWare, Util.get(ware, "unitAmount"), "unitAmount");
                Util.set(epiWare, Util.get(ware, "unitAdd.code"), "unitAdd.code");
                Util.set(epiWare, Util.get(ware, "unitAdd.short"), "unitAdd.short");
                Util.set(epiWare, Util.get(ware, "grossWeight"), "grossWeight");
                Util.set(epiWare, Util.get(ware, "invoiceCost"), "invoiceCost");
                Util.set(epiWare, Util.get(ware, "currencyCode.code"), "currencyCode.code");
                Util.set(epiWare, Util.get(ware, "currencyCode.alpha3"), "currencyCode.alpha3");
                Util.set(epiWare, Util.get(ware, "contractCurrency.alpha3"), "contractCurrency.alpha3");
                Util.set(epiWare, Util.get(ware, "contractSum"), "contractSum");

                Collection<Instance> tdPrecedingDocuments = Util.getCollection(ware, "TDPrecedingDocument");
                if (null != tdPrecedingDocuments)
                {
                    Collection<Instance> epiPrecedingDocuments = Util.getCollection(epiWare, "precedingDocuments");
                    for (Instance tdPd : tdPrecedingDocuments)
                    {
                        Instance epiPd = ctx.getTypeFactory().getType("EpiPrecedingDocuments").newInstance();
                        Util.set(epiPd, Util.get(tdPd, "sortIndex"), "sortIndex");
                        Util.set(epiPd, Util.get(tdPd, "precedingDocumentNumber"), "precedingDocumentNumber");
                        Util.set(epiPd, Util.get(tdPd, "precedingDocumentDate"), "precedingDocumentDate");

                        epiPrecedingDocuments.add(epiPd);
                    }
                }

                // These are the same TDPresentedDocument entries used above for the consignment's
                // transport document, now copied as additional documents.
                Collection<Instance> tdAdditionalDocuments = Util.getCollection(ware, "TDPresentedDocument");
                if (null != tdAdditionalDocuments)
                {
                    Collection<Instance> epiAdditionalDocuments = Util.getCollection(epiWare, "additionalDocuments");
                    for (Instance tdAd : tdAdditionalDocuments)
                    {
                        Instance epiAd = ctx.getTypeFactory().getType("EpiAdditionalDocuments").newInstance();
                        Util.set(epiAd, Util.get(tdAd, "sortIndex"), "sortIndex");
                        Util.set(epiAd, Util.get(tdAd, "PrDocumentModeCode.code"), "PrDocumentModeCode.code");
                        Util.set(epiAd, Util.get(tdAd, "prDocumentNumber"), "prDocumentNumber");
                        Util.set(epiAd, Util.get(tdAd, "prDocumentDate"), "prDocumentDate");
                        epiAdditionalDocuments.add(epiAd);
                    }
                }

                Collection<Instance> tdContainers = Util.getCollection(ware, "TDContainerNumber");
                if (null != tdContainers)
                {
                    Collection<Instance> epiContainers = Util.getCollection(epiWare, "containers");
                    for (Instance tdContainer : tdContainers)
                    {
                        Instance epiContainer = ctx.getTypeFactory().getType("EpiWareContainer").newInstance();
                        Util.set(epiContainer, Util.get(tdContainer, "sortIndex"), "sortIndex");
                        Util.set(epiContainer, Util.get(tdContainer, "containerIdentificaror"), "containerIdentificaror");
                        epiContainers.add(epiContainer);
                    }
                }
                // The same epiWare object is added to both the consignment's wares and the
                // document's wares.
                wareConcsignmentWares.add(epiWare);
                declarationWares.add(epiWare);
            }
            // The total is set only when it is strictly positive. If every weight is missing or
            // zero, grossWeight stays unset. compareTo returns 1 only for greater than.
            if (1 == sumGrossWeight.compareTo(BigDecimal.ZERO))
            {
                Util.set(wareConsignment, sumGrossWeight.doubleValue(), "grossWeight");
            }
        }
        Util.set(wareConsignment, "ТТ", "declarationKindCode");
        Util.set(wareConsignment, Util.get(tdRw, "customsModeCodeMPO"), "goodsFeatureCode");
        String transitDirectionCode = Util.get(tdRw, "TransitDirectionCode");
        // procedureCode is left unset only for "ЭК". A null direction code is still passed through
        // to the set call.
        if (! "ЭК".equals(transitDirectionCode))
        {
            Util.set(wareConsignment, transitDirectionCode, "procedureCode");
        }
        Util.set(wareConsignment, Util.get(tdRw, "placeCount"), "placeQuantity");
        // Страна отправления
        convertCountry(tdRw, wareConsignment, "DispatchCountry", "departureCountry");
        // Страна назначения
        convertCountry(tdRw, wareConsignment, "DestinationCountry", "destinationCountry");

        Util.set(wareConsignment, Util.get(tdRw, "totalCost"), "totalCost");
        Util.set(wareConsignment, Util.get(tdRw, "currency.alpha3"), "currency.alpha3");
        Util.set(wareConsignment, Util.get(tdRw, "currency.code"), "currency.code");

        setAddress(wareConsignment, tdRw, "sender", "sender");

        // Transit and import declarations take the sender's unique number from
        // sender.uniqueNumber. All other kinds use sender.code for it.
        if (
                Util.instanceOf(tdRw, "TDCommonTransit") ||
                        Util.instanceOf(tdRw, "TDCommonImport"))
        {
            Util.set(wareConsignment, Util.get(tdRw, "sender.uniqueNumber"), "sender.uniqueNumber");
        }
        else {
            Util.set(wareConsignment, Util.get(tdRw, "sender.code"), "sender.uniqueNumber");
        }

        Util.set(wareConsignment, Util.get(tdRw, "sender.name"), "sender.name");
        convertCountry(tdRw,wareConsignment, "senderOrgRegCountryCode", "senderCountry");
        setAddress(wareConsignment, tdRw, "recipient", "recipient");

        // For import the recipient code is copied as is. Otherwise the recipient's unique number
        // goes to the foreign recipient field.
        if (Util.instanceOf(tdRw, "TDCommonImport")) //recipient
        {
            Util.set(wareConsignment, Util.get(tdRw, "recipient.code"), "recipient.code");
        }
        else {
            Util.set(wareConsignment, Util.get(tdRw, "recipient.uniqueNumber"), "recipientForeign.uniqueNumber");
        }

        Util.set(wareConsignment, Util.get(tdRw, "recipient.name"), "recipient.name");
        convertCountry(tdRw, wareConsignment, "recipientOrgRegCountryCode", "recipientCountry");
        // Set to true on every call, whatever the declaration holds.
        Util.set(wareConsignment, true, "transitTransportEqualIndicator");

        Util.set(wareConsignment, Util.get(tdRw, "deliveryCustomsOffice.code"), "customOffice.code");
        Util.set(wareConsignment, Util.get(tdRw, "deliveryCustomsOffice.name"), "customOffice.name");
        Util.set(wareConsignment, Util.get(tdRw, "deliveryNumberCustomsZone"), "customControlZone");
        // These counts must be stored as Short. A value of another type fails the cast with
        // ClassCastException.
        if (null != Util.get(tdRw, "specificationCount"))
            Util.set(wareConsignment, ((Short)Util.get(tdRw, "specificationCount")).intValue(), "documentsQuantity");
        if (null != Util.get(tdRw, "specListCount"))
            Util.set(wareConsignment, ((Short)Util.get(tdRw, "specListCount")).intValue(), "documentPageQuantity");
        convertCountry(tdRw, wareConsignment, "deliveryOperatorCountry", "subjectCountry");
        Util.set(wareConsignment, Util.get(tdRw, "deliveryOperatorRegion"), "subjectRegion");
        Util.set(wareConsignment, Util.get(tdRw, "deliveryOperatorCity"), "subjectCity");
        Util.set(wareConsignment, Util.get(tdRw, "deliveryOperatorStreetHouse"), "subjectStreet");
        Util.set(wareConsignment, Util.get(tdRw, "deliveryOperatorHouse"), "subjectHouse");
        Util.set(wareConsignment, Util.get(tdRw, "deliveryOperatorRoom"), "subjectRoom");

        Collection<Instance> tdReloadTransport = Util.getCollection(tdRw, "TDReloadTransport");
        if (null != tdReloadTransport && !tdReloadTransport.isEmpty())
        {
            Collection<Instance> cargoOpertaions = Util.getCollection(wareConsignment, "cargoOperation");
            for (Instance tdTr : tdReloadTransport)
            {
                Instance cargoOperation = ctx.getTypeFactory().getType("EpiRailwayCargoOperation").newInstance();
                Util.set(cargoOperation, Util.get(tdTr, "sortIndex"), "sortIndex");
                Util.set(cargoOperation, Util.get(tdTr, "containerIndicator"), "containerIndicator");
                Util.set(cargoOperation, Util.get(tdTr, "reloadCustomsOffice.code"), "customOffice.code");
                Util.set(cargoOperation, Util.get(tdTr, "reloadCustomsOffice.name"), "customOffice.name");
                convertCountry(tdTr, cargoOperation, "ReloadTransportNationality", "country");

                Collection<Instance> tdReloadContainer = Util.getCollection(tdTr, "TDReloadContainerNumber");
                if (null != tdReloadContainer && !tdReloadContainer.isEmpty())
                {
                    Collection<Instance> containerDetails = Util.getCollection(cargoOperation, "containers");

                    for (Instance tdCs : tdReloadContainer)
                    {
                        Instance containerDetail = ctx.getTypeFactory().getType("EpiRailwayCargoContainers").newInstance();
                        Util.set(containerDetail, Util.get(tdCs, "sortIndex"), "sortIndex");
                        // Here the container identifier must be an Integer and is written as text.
                        // The per-ware copy above passes it through unchanged.
                        if (null!= Util.get(tdCs, "containerIdentificaror"))
                            Util.set(containerDetail, ((Integer)Util.get(tdCs, "containerIdentificaror")).toString(), "containerNumber");
                        containerDetails.add(containerDetail);
                    }
                }

                Collection<Instance> transportDetails = Util.getCollection(tdTr, "TDReloadTransportMeans");
                if (null!=transportDetails && !transportDetails.isEmpty())
                {
                    Collection<Instance> transportDetails2 = Util.getCollection(cargoOperation, "transportDetails");
                    for (Instance td : transportDetails)
                    {
                        Instance transportDetail = ctx.getTypeFactory().getType("EpiRailwayCargoTransportDetails").newInstance();
                        Util.set(transportDetail, Util.get(td, "sortIndex"), "sortIndex");
                        Util.set(transportDetail, Util.get(td, "transportRecord.transportIdentifier"), "transportDetails.transportIdentifier");
                        Util.set(transportDetail, Util.get(td, "TypeTransportCode.code"), "type.code");
                        convertCountry(td, transportDetail, "transportMeansNationality", "country");
                        transportDetails2.add(transportDetail);
                    }
                }

                cargoOpertaions.add(cargoOperation);
            }
        }

        Collection<Instance> tdGuarantees = Util.getCollection(tdRw,"TDGuarantee");
        // Only null is checked. An empty guarantee collection just adds nothing.
        if (null != tdGuarantees)
        {
            Collection<Instance> epiGuarantees = Util.getCollection(wareConsignment, "guarantees");
            for (Instance tdGuarantee : tdGuarantees)
            {
                Instance epiGuarantee= ctx.getTypeFactory().getType("EpiGuarantee").newInstance();
                Util.set(epiGuarantee, Util.get(tdGuarantee, "sortIndex"), "sortIndex");
                Util.set(epiGuarantee, Util.get(tdGuarantee, "measure.code"), "measure.code");
                Util.set(epiGuarantee, Util.get(tdGuarantee, "DocNumber"), "certificate");
                Util.set(epiGuarantee, Util.get(tdGuarantee, "DocDate"), "dateDoc");
                Util.set(epiGuarantee, Util.get(tdGuarantee, "guaranteeAmount"), "cost");
                Util.set(epiGuarantee, Util.get(tdGuarantee, "guaranteeUNP"), "subjectCode");
                Util.set(epiGuarantee, Util.get(tdGuarantee, "bank.code"), "bank.code");
                Util.set(epiGuarantee, Util.get(tdGuarantee, "escortPerson"), "subjectName");
                epiGuarantees.add(epiGuarantee);
            }
        }

        setAddress(wareConsignment, tdRw, "declarant", "declarant");
        Util.set(wareConsignment, Util.get(tdRw, "declarant.code"), "declarant.code");
        Util.set(wareConsignment, Util.get(tdRw, "declarant.name"), "declarant.name");
        Util.set(wareConsignment, Util.get(tdRw, "declarantForeign.uniqueNumber"), "declarantForeign.uniqueNumber");
        convertCountry(tdRw,wareConsignment, "declarantOrgRegCountryCode","declarantCountry");
        // Set to true on every call, whatever the declaration holds.
        Util.set(wareConsignment, true, "carrierDeclarantEqualFlag");

        wareConsignments.add(wareConsignment);

        //Перевозчик
        setAddress(epiRw, tdRw, "carrier", "carrier");
        // The carrier goes on epiRw itself, not on the consignment.
        Util.set(epiRw, Util.get(tdRw, "carrier.code"), "carrier.code");
        Util.set(epiRw, Util.get(tdRw, "carrier.name"), "carrier.name");
        Util.set(epiRw, Util.get(tdRw, "carrierForeign.uniqueNumber"), "carrierForeign.uniqueNumber");
        convertCountry(tdRw,epiRw, "carrierOrgRegCountryCode","carrierCountry");


    }

}
