/*
 * Copies a declaration held as an Instance of the configurator model into another Instance, field
 * by field, and rebuilds its nested collections (contact lists, individual waybills and their
 * wares and ware documents) as new elements made through the engine Context's type factory. Each
 * scalar copy reads one named field from the source with Util.get and writes it under a field name
 * of the target with Util.set, with the name string passed unchanged to both. Collection copies
 * follow one pattern: read the source collection, skip everything if it is null, create one target
 * element per source element, fill its fields, then add it to one or more target collections. The
 * declaration target held in the field to is shared state: wares and ware descriptions built deep
 * inside a waybill are also appended to it. Every method writes into instances passed in or held
 * by the object and returns nothing, except convert, which returns the filled target.
 */
package com.torvaren.customs.convert.activity.conversions;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;

import java.util.Collection;

import org.configurator.Instance;

/**
 * Holds one source/target pair and a context, so an object serves a single conversion: calling
 * convert twice on the same object appends every collection element a second time, as adding never
 * clears the target collections first.
 */
public class ECConversionsType1 {
    
    /**
     * Target declaration; convert fills and returns it, and setWares and setWareDesctiprion add to
     * its collections even when called for a nested waybill or ware.
     */
    private Instance to;
    /**
     * Source declaration, only read from.
     */
    private Instance from;
    /**
     * Engine context whose type factory creates each new nested element by type name.
     */
    private Context ctx;

    /**
     * Stores the references as given; nothing is read or written until convert is called.
     */
    public ECConversionsType1(Instance to, Instance from, Context ctx) {
        this.to = to;
        this.from = from;
        this.ctx = ctx;
    }

    /**
     * Runs the whole copy in a fixed sequence, with scalar header fields first, then parties,
     * customs representative data, weights, the filler, the five declaration contact lists, the
     * waybills with their wares, and isTrash last. The waybill step must run on this object's own
     * to, since wares found under waybills are also appended to the to field's wares collection.
     */
    public Instance convert() {        
        // The one renamed field at declaration level: the source's regNumA value lands in the
        // target's CorrectionRegNum.
        setNotTheSameFields(to, from, "CorrectionRegNum", "regNumA");
        setTheSameFields(to, from, "outNumber");
        setTheSameFields(to, from, "declarationDate");
        setTheSameFields(to, from, "registryKindCode");
        setTheSameFields(to, from, "PrecedingCustomsModeCode.code");
        setTheSameFields(to, from, "MainCustomsModeCode.code");
        setTheSameFields(to, from, "DeclarationKind.code");
        setTheSameFields(to, from, "ElectronicDocumentSign");
        setTheSameFields(to, from, "customsProcedure");
        setTheSameFields(to, from, "customsProcedureForDtEc");
        
        // Sender and recipient blocks are written onto the declaration itself here; the same
        // helpers are reused later for each waybill.
        setSender(to, from);
        setRecipient(to, from);
        
        setTheSameFields(to, from, "customCost");
        
        setTheSameFields(to, from, "customsRepresentativeCountry.alpha2");
        setTheSameFields(to, from, "customsRepresentativeCountry.short");
        setTheSameFields(to, from, "customsRepresentativeCountry.code");
        setTheSameFields(to, from, "declarantRegistrationNumber.licenseNumber");
        setTheSameFields(to, from, "custRepresentRegCode");
        setTheSameFields(to, from, "currencyExchangeUSD.currency");
        setTheSameFields(to, from, "currencyExchangeEUR.currency");
        
        setTheSameFields(to, from, "grossWeight");
        setTheSameFields(to, from, "customCost");
        
        // Fills the filler block, whose contact list is copied a few lines below with the other
        // lists.
        setFiller(to, from);

        // Each list name is both the collection name on source and target and the type name used
        // to create its elements, so all five names must be known to the type factory.
        setContactsLists(to, from, "ECContactListSender");
        setContactsLists(to, from, "ECContactListSenderBranch");
        setContactsLists(to, from, "ECContactListRecipient");
        setContactsLists(to, from, "ECContactListRecipientBranch");
        setContactsLists(to, from, "ECContactListFiller");

        // Builds the waybills, and through setWares also fills the declaration's wares and ware
        // description collections.
        setIndividualWaybilds(to, from);

        setTheSameFields(to, from, "isTrash");
        return to;
    }
    
    /**
     * Copies one field whose name is the same on both sides; the dotted names used throughout are
     * passed to Util as they are.
     */
    public void setTheSameFields(Instance to, Instance from, String fieldName) {
        Util.set(to, Util.get(from, fieldName), fieldName);
    }
    
    /**
     * Same as setTheSameFields but lets the source and target field names differ, for example
     * reading regNumA and writing CorrectionRegNum.
     */
    public void setNotTheSameFields(Instance to, Instance from, String toFieldName, String fromFieldName) {
        Util.set(to, Util.get(from, fromFieldName), toFieldName);
    }
    
    /**
     * Creates one KECDTECIndividualWaybill per source waybill, copies its header, parties,
     * identity cards, costs and contact lists, then its wares, and appends it to the target's
     * individualWaybill collection. A null source collection leaves the target untouched; the
     * target collection must then exist, because add is called on it without a check.
     */
    public void setIndividualWaybilds(Instance to, Instance from) {
        Collection<Instance> froms = Util.getCollection(from, "individualWaybill");
        if(froms != null) {
            // The target collection is read once, before the loop, and the new waybills are
            // appended to it, so elements already present in it are kept.
            Collection<Instance> tos = Util.getCollection(to, "individualWaybill");
            for(Instance individualWaybilFrom : froms) {
                // Every waybill is a fresh instance; nothing from an existing target waybill is
                // reused or matched.
                Instance individualWaybilTo = ctx.getTypeFactory().getType("KECDTECIndividualWaybill").newInstance();
                
                setTheSameFields(individualWaybilTo, individualWaybilFrom, "regNum");
                setTheSameFields(individualWaybilTo, individualWaybilFrom, "transportDocumentNumber");
                setTheSameFields(individualWaybilTo, individualWaybilFrom, "transportDocumentDate");
                setTheSameFields(individualWaybilTo, individualWaybilFrom, "individualWaybillDate");
                
                // Reuses the declaration-level helpers, so the waybill must carry sender and
                // recipient fields with the same names as the declaration.
                setSender(individualWaybilTo, individualWaybilFrom);
                setRecipient(individualWaybilTo, individualWaybilFrom);
                setIdCard(individualWaybilTo, individualWaybilFrom);
                
                setTheSameFields(individualWaybilTo, individualWaybilFrom, "customCost");
                setTheSameFields(individualWaybilTo, individualWaybilFrom, "invoiceCost");
                setTheSameFields(individualWaybilTo, individualWaybilFrom, "grossWeight");
                setTheSameFields(individualWaybilTo, individualWaybilFrom, "currencyCode.alpha3");
                setTheSameFields(individualWaybilTo, individualWaybilFrom, "currencyCode.code");
                setTheSameFields(individualWaybilTo, individualWaybilFrom, "customCost");
                
                // The sortIndex is copied as is, so ordering among the new waybills follows the
                // source values, not the order of adding.
                setTheSameFields(individualWaybilTo, individualWaybilFrom, "sortIndex");

                setContactsLists(individualWaybilTo, individualWaybilFrom, "ECWaybillContactListSender");
                setContactsLists(individualWaybilTo, individualWaybilFrom, "ECWaybillContactListSenderBranch");
                setContactsLists(individualWaybilTo, individualWaybilFrom, "ECWaybillContactListRecipient");
                setContactsLists(individualWaybilTo, individualWaybilFrom, "ECWaybillContactListRecipientBranch");

                // Wares are built before the waybill is added to the target collection, so the
                // waybill is complete when it becomes reachable from the declaration.
                setWares(individualWaybilTo, individualWaybilFrom);
                tos.add(individualWaybilTo);
            }
        }
    }
    
    /**
     * Here the parameter to is a waybill, while this.to is the declaration. Each new KECDTECWare
     * is added to both, so for two source waybills with three wares each, every target waybill
     * gets three wares and the declaration's wares collection gains six.
     */
    public void setWares(Instance to, Instance from) {
        Collection<Instance> froms = Util.getCollection(from, "wares");
        if(froms != null) {
            Collection<Instance> tos = Util.getCollection(to, "wares");
            // Reads the declaration's collection through the field, not the parameter; the two are
            // different instances whenever this is called from setIndividualWaybilds.
            Collection<Instance> tosDecl = Util.getCollection(this.to, "wares");
            for(Instance wareFrom : froms) {
                Instance wareTo = ctx.getTypeFactory().getType("KECDTECWare").newInstance();
                
                setTheSameFields(wareTo, wareFrom, "nomenclature.code");
                setTheSameFields(wareTo, wareFrom, "grossWeight");
                setTheSameFields(wareTo, wareFrom, "unitAmount");
                setTheSameFields(wareTo, wareFrom, "unitAdd.code");
                setTheSameFields(wareTo, wareFrom, "unitAdd.short");
                setTheSameFields(wareTo, wareFrom, "invoiceCost");
                setTheSameFields(wareTo, wareFrom, "currencyCode.alpha3");
                setTheSameFields(wareTo, wareFrom, "currencyCode.code");
                setTheSameFields(wareTo, wareFrom, "customCost");
                setTheSameFields(wareTo, wareFrom, "wareIndex");
                setTheSameFields(wareTo, wareFrom, "wareNum");
                
                // The third argument is the waybill, so descriptions reach the ware, the waybill
                // and, inside setWareDesctiprion, the declaration too.
                setWareDesctiprion(wareTo, wareFrom, to);
                // Preceding and presented documents go to the ware and the waybill only, not to
                // the declaration.
                setPrecedingDocument(wareTo, wareFrom, to);
                setPresentedDocument(wareTo, wareFrom, to);
                
                // The same ware instance is added to both collections, so a change made to it
                // through one collection is visible through the other.
                tos.add(wareTo);
                tosDecl.add(wareTo);
            }
        }
    }
    
    /**
     * Generic list copy for any contact list whose elements carry code, contact, name, cl and
     * sortIndex; the list name selects the collection on both sides and the type of the created
     * elements.
     */
    public void setContactsLists(Instance to, Instance from, String name) {
        Collection<Instance> froms = Util.getCollection(from, name);
        if(froms != null) {
            Collection<Instance> tos = Util.getCollection(to, name);
            for(Instance contactFrom : froms) {
                // The element type is looked up by the collection name, so a name that is not also
                // a type name cannot be handled here.
                Instance contactTo = ctx.getTypeFactory().getType(name).newInstance();
                setTheSameFields(contactTo, contactFrom, "code");
                setTheSameFields(contactTo, contactFrom, "contact");
                setTheSameFields(contactTo, contactFrom, "name");
                setTheSameFields(contactTo, contactFrom, "cl");
                setTheSameFields(contactTo, contactFrom, "sortIndex");
                tos.add(contactTo);
            }
        }
    }

    /**
     * Copies ECWareIPO entries from a source ware into both the target ware and the instance given
     * as indiv, adding the same new element to each. Both target collections are read before the
     * loop and must exist when the source one does.
     */
    public void setDTDTWareIPO(Instance to, Instance from, Instance indiv) {
        Collection<Instance> froms = Util.getCollection(from, "ECWareIPO");
        if(froms != null) {
            Collection<Instance> tos = Util.getCollection(to, "ECWareIPO");
            Collection<Instance> tosIndiv = Util.getCollection(indiv, "ECWareIPO");
            for(Instance ipoFrom : froms) {
                Instance ipoTo = ctx.getTypeFactory().getType("ECWareIPO").newInstance();
                setTheSameFields(ipoTo, ipoFrom, "ipoRegistryType");
                setTheSameFields(ipoTo, ipoFrom, "ipoRegistrationNumber");
                setTheSameFields(ipoTo, ipoFrom, "ipoCountryCode.alpha2");
                setTheSameFields(ipoTo, ipoFrom, "ipoCountryCode.code");
                setTheSameFields(ipoTo, ipoFrom, "ipoCountryCode.short");
                setTheSameFields(ipoTo, ipoFrom, "sortIndex");
                // Adding to indiv first and then to, both receive the same element in the same
                // source order.
                tosIndiv.add(ipoTo);
                tos.add(ipoTo);
            }
        }
    } 

    /**
     * Copies payment rows into new ECCustomPaymentsCalculation elements and adds each one to both
     * to and indiv, following the same null rule as the other collection copies.
     */
    public void setDTPayments(Instance to, Instance from, Instance indiv){
        Collection<Instance> froms = Util.getCollection(from, "payments");
        if(froms != null) {
            Collection<Instance> tos = Util.getCollection(to, "payments");
            Collection<Instance> tosIndiv = Util.getCollection(indiv, "payments");
            for(Instance paymentFrom : froms) {
                Instance paymentTo = ctx.getTypeFactory().getType("ECCustomPaymentsCalculation").newInstance();
                setTheSameFields(paymentTo, paymentFrom, "mode.code");
                setTheSameFields(paymentTo, paymentFrom, "basis");
                setTheSameFields(paymentTo, paymentFrom, "currency.code");
                setTheSameFields(paymentTo, paymentFrom, "rateTNVEDQualifierCode.code");
                setTheSameFields(paymentTo, paymentFrom, "rate");
                setTheSameFields(paymentTo, paymentFrom, "unit");
                setTheSameFields(paymentTo, paymentFrom, "paymentSum");
                setTheSameFields(paymentTo, paymentFrom, "PaymentCurrencyCode.code");
                setTheSameFields(paymentTo, paymentFrom, "exemption");
                setTheSameFields(paymentTo, paymentFrom, "sortIndex");
                setTheSameFields(paymentTo, paymentFrom, "groupPayment");
                setTheSameFields(paymentTo, paymentFrom, "netWeightNoPack");

                tos.add(paymentTo);
                tosIndiv.add(paymentTo);
            }
        } 
    }

    /**
     * Copies ware descriptions into three places at once: the target ware, the waybill passed as
     * indiv and the declaration held in this.to. A ware with two descriptions therefore adds two
     * elements to each of the three collections, all the same two instances.
     */
    public void setWareDesctiprion(Instance to, Instance from, Instance indiv) {
        Collection<Instance> froms = Util.getCollection(from, "ECWareDescription");
        if(froms != null) {
            Collection<Instance> tos = Util.getCollection(to, "ECWareDescription");
            Collection<Instance> tosIndiv = Util.getCollection(indiv, "ECWareDescription");
            // Uses the field, so descriptions always land on the declaration of this object,
            // whatever instances are passed in.
            Collection<Instance> tosDecl = Util.getCollection(this.to, "ECWareDescription");
            for(Instance descriptionFrom : froms) {
                Instance descriptionTo = ctx.getTypeFactory().getType("ECWareDescription").newInstance();
                setTheSameFields(descriptionTo, descriptionFrom, "description");
                setTheSameFields(descriptionTo, descriptionFrom, "sortIndex");
                tos.add(descriptionTo);
                tosIndiv.add(descriptionTo);
                tosDecl.add(descriptionTo);
            }
        }
    }
    
    /**
     * Copies surcharge rows into new ECSurcharges elements on a single target; unlike payments
     * there is no second collection, and numberDays is copied in addition to the payment-like
     * fields.
     */
    public void setSurcharges(Instance to, Instance from) {
        Collection<Instance> froms = Util.getCollection(from, "surcharges");
        if(froms != null) {
            Collection<Instance> tos = Util.getCollection(to, "surcharges");
            for(Instance surchargesFrom : froms) {
                Instance surchargesTo = ctx.getTypeFactory().getType("ECSurcharges").newInstance();
                setTheSameFields(surchargesTo, surchargesFrom, "mode.code");
                setTheSameFields(surchargesTo, surchargesFrom, "basis");
                setTheSameFields(surchargesTo, surchargesFrom, "currency.code");
                setTheSameFields(surchargesTo, surchargesFrom, "rateTNVEDQualifierCode.code");
                setTheSameFields(surchargesTo, surchargesFrom, "rate");
                setTheSameFields(surchargesTo, surchargesFrom, "unit");
                setTheSameFields(surchargesTo, surchargesFrom, "numberDays");
                setTheSameFields(surchargesTo, surchargesFrom, "paymentSum");
                setTheSameFields(surchargesTo, surchargesFrom, "PaymentCurrencyCode.code");
                setTheSameFields(surchargesTo, surchargesFrom, "sortIndex");
                tos.add(surchargesTo);
            }
        }
    }

    /**
     * Copies preceding documents into new ECPrecedingDocument elements added to both the ware and
     * the waybill given as indiv, with registration date, identifier and ware number carried over.
     */
    public void setPrecedingDocument(Instance to, Instance from, Instance indiv) {
        Collection<Instance> froms = Util.getCollection(from, "ECPrecedingDocument");
        if(froms != null) {
            Collection<Instance> tos = Util.getCollection(to, "ECPrecedingDocument");
            Collection<Instance> tosIndiv = Util.getCollection(indiv, "ECPrecedingDocument");
            for(Instance preceddingFrom : froms) {
                Instance preceddingTo = ctx.getTypeFactory().getType("ECPrecedingDocument").newInstance();
                setTheSameFields(preceddingTo, preceddingFrom, "modeCode.code");
                setTheSameFields(preceddingTo, preceddingFrom, "customOffice.code");
                setTheSameFields(preceddingTo, preceddingFrom, "precedingDocumentName");
                setTheSameFields(preceddingTo, preceddingFrom, "precedingDocumentDate");
                setTheSameFields(preceddingTo, preceddingFrom, "precedingDocumentCountry.alpha2");
                setTheSameFields(preceddingTo, preceddingFrom, "precedingDocumentCountry.short");
                setTheSameFields(preceddingTo, preceddingFrom, "precedingDocumentCountry.code");
                setTheSameFields(preceddingTo, preceddingFrom, "precedingDocumentDateReg");
                setTheSameFields(preceddingTo, preceddingFrom, "precedingDocumentIdentifier");
                setTheSameFields(preceddingTo, preceddingFrom, "precedingDocumentWareNumber");
                setTheSameFields(preceddingTo, preceddingFrom, "sortIndex");
                tos.add(preceddingTo);
                tosIndiv.add(preceddingTo);
            }
        }
    }
    
    /**
     * Copies presented documents into new ECPresentedDocument elements added to both the ware and
     * the waybill, including validity dates, issuing authority, the indication mark and
     * detailsResourceId.
     */
    public void setPresentedDocument(Instance to, Instance from, Instance indiv) {
        Collection<Instance> froms = Util.getCollection(from, "ECPresentedDocument");
        if(froms != null) {
            Collection<Instance> tos = Util.getCollection(to, "ECPresentedDocument");
            Collection<Instance> tosIndiv = Util.getCollection(indiv, "ECPresentedDocument");
            for(Instance preseentedFrom : froms) {
                Instance preseentedTo = ctx.getTypeFactory().getType("ECPresentedDocument").newInstance();
                setTheSameFields(preseentedTo, preseentedFrom, "PrDocumentModeCode.code");
                setTheSameFields(preseentedTo, preseentedFrom, "prDocumentNumber");
                setTheSameFields(preseentedTo, preseentedFrom, "prDocumentDate");
                setTheSameFields(preseentedTo, preseentedFrom, "prDocumentDateOn");
                setTheSameFields(preseentedTo, preseentedFrom, "prDocumentDateOff");
                setTheSameFields(preseentedTo, preseentedFrom, "prefCountryCode.alpha2");
                setTheSameFields(preseentedTo, preseentedFrom, "prefCountryCode.code");
                setTheSameFields(preseentedTo, preseentedFrom, "authorityName");
                setTheSameFields(preseentedTo, preseentedFrom, "authorityId");
                setTheSameFields(preseentedTo, preseentedFrom, "prDocumentIdentifier");
                setTheSameFields(preseentedTo, preseentedFrom, "providingIndicationMark");
                setTheSameFields(preseentedTo, preseentedFrom, "sortIndex");
                setTheSameFields(preseentedTo, preseentedFrom, "detailsResourceId");
                tos.add(preseentedTo);
                tosIndiv.add(preseentedTo);
            }
        }
    }
    
    /**
     * Copies the sender, its branch and their foreign number and country fields onto whatever
     * instance is passed, declaration or waybill, so both must use these exact field names.
     */
    public void setSender(Instance to, Instance from) {
        setTheSameFields(to, from, "sender.code");
        setTheSameFields(to, from, "sender.name");
        setTheSameFields(to, from, "sender.region");
        setTheSameFields(to, from, "sender.city");
        setTheSameFields(to, from, "sender.streetHouse");
        setTheSameFields(to, from, "sender.house");
        setTheSameFields(to, from, "sender.room");
        setTheSameFields(to, from, "senderForeign.uniqueNumber");
        setTheSameFields(to, from, "senderOrgRegCountryCode.alpha2");
        setTheSameFields(to, from, "senderOrgRegCountryCode.short");
        setTheSameFields(to, from, "senderOrgRegCountryCode.code");
        setTheSameFields(to, from, "senderBranch.code");
        setTheSameFields(to, from, "senderBranch.name");
        setTheSameFields(to, from, "senderBranch.region");
        setTheSameFields(to, from, "senderBranch.city");
        setTheSameFields(to, from, "senderBranch.streetHouse");
        setTheSameFields(to, from, "senderBranch.house");
        setTheSameFields(to, from, "senderBranch.room");
        setTheSameFields(to, from, "senderBranchForeign.uniqueNumber");
        setTheSameFields(to, from, "senderOrgBranchCountry.alpha2");
        setTheSameFields(to, from, "senderOrgBranchCountry.short");
        setTheSameFields(to, from, "senderOrgBranchCountry.code");
    }
    
    /**
     * Mirror of setSender for the recipient and the recipient branch, with the same field names
     * under the recipient prefix.
     */
    public void setRecipient(Instance to, Instance from) {
        setTheSameFields(to, from, "recipient.code");
        setTheSameFields(to, from, "recipient.name");
        setTheSameFields(to, from, "recipient.region");
        setTheSameFields(to, from, "recipient.city");
        setTheSameFields(to, from, "recipient.streetHouse");
        setTheSameFields(to, from, "recipient.house");
        setTheSameFields(to, from, "recipient.room");
        setTheSameFields(to, from, "recipientForeign.uniqueNumber");
        setTheSameFields(to, from, "recipientOrgRegCountryCode.alpha2");
        setTheSameFields(to, from, "recipientOrgRegCountryCode.short");
        setTheSameFields(to, from, "recipientOrgRegCountryCode.code");
        setTheSameFields(to, from, "recipientBranch.code");
        setTheSameFields(to, from, "recipientBranch.name");
        setTheSameFields(to, from, "recipientBranch.region");
        setTheSameFields(to, from, "recipientBranch.city");
        setTheSameFields(to, from, "recipientBranch.streetHouse");
        setTheSameFields(to, from, "recipientBranch.house");
        setTheSameFields(to, from, "recipientBranch.room");
        setTheSameFields(to, from, "recipientBranchForeign.uniqueNumber");
        setTheSameFields(to, from, "recipientOrgBranchCountry.alpha2");
        setTheSameFields(to, from, "recipientOrgBranchCountry.short");
        setTheSameFields(to, from, "recipientOrgBranchCountry.code");
    }
    
    /**
     * Copies the filler's name, position, authority document dates and identity card country; it
     * is applied only to the declaration, never to a waybill.
     */
    public void setFiller(Instance to, Instance from) {
        setTheSameFields(to, from, "filler.surname");
        setTheSameFields(to, from, "filler.name");
        setTheSameFields(to, from, "filler.middleName");
        setTheSameFields(to, from, "filler.position");
        setTheSameFields(to, from, "filler.number");
        setTheSameFields(to, from, "filler.dateOfGrant");
        setTheSameFields(to, from, "filler.dateOfGrantOff");
        setTheSameFields(to, from, "filler.prDocNumber");
        setTheSameFields(to, from, "filler.prDocDate");
        setTheSameFields(to, from, "filler.prDocDateOff");
        setTheSameFields(to, from, "fillerIdentityCardCountry.alpha2");
        setTheSameFields(to, from, "fillerIdentityCardCountry.short");
        setTheSameFields(to, from, "fillerIdentityCardCountry.code");
        setTheSameFields(to, from, "fillerIdentityCard.code");
    }
    
    /**
     * Copies sender and recipient identity card data onto a waybill; it is called only from
     * setIndividualWaybilds, not for the declaration.
     */
    public void setIdCard(Instance to, Instance from) {
        setTheSameFields(to, from, "senderIdCard.number");
        setTheSameFields(to, from, "senderIdCard.dateOfGrant");
        setTheSameFields(to, from, "senderIdCard.dateOfGrantOff");
        setTheSameFields(to, from, "senderIdCard.FIO");
        setTheSameFields(to, from, "senderIdCard.numberRB");
        setTheSameFields(to, from, "senderIdCard.region");
        setTheSameFields(to, from, "senderIdCard.city");
        setTheSameFields(to, from, "senderIdCard.streetHouse");
        setTheSameFields(to, from, "senderIdCard.house");
        setTheSameFields(to, from, "senderIdCard.room");
        setTheSameFields(to, from, "senderIdCardRegCountry.alpha2");
        setTheSameFields(to, from, "senderIdCardRegCountry.short");
        setTheSameFields(to, from, "senderIdCardRegCountry.code");
        setTheSameFields(to, from, "recipientIdCard.number");
        setTheSameFields(to, from, "recipientIdCard.dateOfGrant");
        setTheSameFields(to, from, "recipientIdCard.dateOfGrantOff");
        setTheSameFields(to, from, "recipientIdCard.FIO");
        setTheSameFields(to, from, "recipientIdCard.numberRB");
        setTheSameFields(to, from, "recipientIdCard.region");
        setTheSameFields(to, from, "recipientIdCard.city");
        setTheSameFields(to, from, "recipientIdCard.streetHouse");
        setTheSameFields(to, from, "recipientIdCard.house");
        setTheSameFields(to, from, "recipientIdCard.room");
        setTheSameFields(to, from, "recipientIdCardRegCountry.alpha2");
        setTheSameFields(to, from, "recipientIdCardRegCountry.short");
        setTheSameFields(to, from, "recipientIdCardRegCountry.code");
        // The recipient has a second country block, recipientIdCardRegCountry2, copied separately
        // from recipientIdCardRegCountry.
        setTheSameFields(to, from, "recipientIdCardRegCountry2.alpha2");
        setTheSameFields(to, from, "recipientIdCardRegCountry2.short");
        setTheSameFields(to, from, "recipientIdCardRegCountry2.code");
        setTheSameFields(to, from, "recipientIdentityCard.code");
        setTheSameFields(to, from, "recipientIdentityCard.name");
    }

}
