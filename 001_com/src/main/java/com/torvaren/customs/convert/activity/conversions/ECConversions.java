/*
 * Copies one customs declaration instance into another of a related type, first field by field and
 * then collection by collection, building fresh child instances through the context's type
 * factory. convert drives the work: it copies scalar paths and the party blocks onto the
 * declaration, then walks each individual waybill, its wares, and each ware's documents, payments
 * and descriptions. The constructor fixes the isDT flag from the source's name. That flag,
 * together with each target's name, chooses which concrete types are instantiated and whether
 * payments, IPO records, trade details and surcharges are copied. The target declaration is kept
 * in a field so that nested steps can attach wares and descriptions to it as well as to their
 * direct parents, so one new child object can sit in several collections at once.
 */
package com.torvaren.customs.convert.activity.conversions;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;

import java.util.Collection;

import org.configurator.Instance;

public class ECConversions {

	/**
	 * Target declaration, also read through this.to by setWares and setWareDesctiprion, so nested
	 * calls add to it even when their own target parameter is a waybill or a ware.
	 */
	private Instance to;
	private Instance from;
	private Context ctx;
	/**
	 * True only when the source instance is named KECDTDeclaration or ECDTDeclaration; set once in
	 * the constructor and checked at every level of the nested copy.
	 */
	private boolean isDT = false;

	public ECConversions(Instance to, Instance from, Context ctx) {
		this.to = to;
		this.from = from;
		this.ctx = ctx;
		// Example: a source named ECPTDDeclaration leaves isDT false, so waybills and wares become
		// ECPTD or KECPTD types and the DT-only steps are skipped.
		if (from.getName().equals("KECDTDeclaration")
				|| from.getName().equals("ECDTDeclaration"))
			isDT = true;
	}

	/**
	 * Fills the target passed to the constructor and returns that same instance, not a new one.
	 * Steps run in order: scalar fields, sender and recipient blocks, filler, five contact lists,
	 * then waybills, with isTrash copied last.
	 */
	public Instance convert() {
		// The only declaration field whose name differs between the two sides: the source's
		// regNumA is written to the target's CorrectionRegNum.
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
		setFiller(to, from);
		setContactsLists(to, from, "ECContactListSender");
		setContactsLists(to, from, "ECContactListSenderBranch");
		setContactsLists(to, from, "ECContactListRecipient");
		setContactsLists(to, from, "ECContactListRecipientBranch");
		setContactsLists(to, from, "ECContactListFiller");
		// Waybill conversion also adds the converted wares and ware descriptions to this
		// declaration's own collections.
		setIndividualWaybilds(to, from);
		setTheSameFields(to, from, "isTrash");
		return to;
	}

	/**
	 * Reads the path from the source and writes whatever Util.get returns under the same path on
	 * the target, so both types must expose that exact path name.
	 */
	public void setTheSameFields(Instance to, Instance from, String fieldName) {
		Util.set(to, Util.get(from, fieldName), fieldName);
	}

	/**
	 * Same as setTheSameFields but with separate read and write paths, for a field named
	 * differently in the source and target types.
	 */
	public void setNotTheSameFields(Instance to, Instance from,
			String toFieldName, String fromFieldName) {
		Util.set(to, Util.get(from, fromFieldName), toFieldName);
	}

	/**
	 * Rebuilds each source waybill as a new instance and appends it to the target's
	 * individualWaybill collection without removing entries already there. If the source
	 * collection comes back null, nothing is added.
	 */
	public void setIndividualWaybilds(Instance inputTo, Instance inputFrom) {
		Collection<Instance> froms = Util.getCollection(inputFrom,
				"individualWaybill");
		if (froms != null) {
			Collection<Instance> tos = Util.getCollection(inputTo,
					"individualWaybill");
			for (Instance from : froms) {
				Instance to;
				// Type choice example: with isDT true and a target named ECDTDeclaration the
				// waybill is an ECDTIndividualWaybill; any other target name under isDT yields
				// KECDTIndividualWaybill.
				if (isDT) {
					if (inputTo.getName().equals("ECDTDeclaration"))
						to = ctx.getTypeFactory()
								.getType("ECDTIndividualWaybill").newInstance();
					else
						to = ctx.getTypeFactory()
								.getType("KECDTIndividualWaybill")
								.newInstance();
				} else {
					// Outside the DT case only a target named exactly ECPTDDeclaration gets
					// ECPTDIndividualWaybill; every other name falls to the KECPTD variant.
					if (inputTo.getName().equals("ECPTDDeclaration"))
						to = ctx.getTypeFactory()
								.getType("ECPTDIndividualWaybill").newInstance();
					else
						to = ctx.getTypeFactory()
								.getType("KECPTDIndividualWaybill")
								.newInstance();
				}
				setTheSameFields(to, from, "regNum");
				setTheSameFields(to, from, "transportDocumentNumber");
				setTheSameFields(to, from, "transportDocumentDate");
				setTheSameFields(to, from, "individualWaybillDate");
				// Sender and recipient use the same path lists as on the declaration, so the
				// waybill type must expose those paths too; the ID card block is copied only at
				// this level.
				setSender(to, from);
				setRecipient(to, from);
				setIdCard(to, from);
				setTheSameFields(to, from, "customCost");
				setTheSameFields(to, from, "invoiceCost");
				setTheSameFields(to, from, "grossWeight");
				setTheSameFields(to, from, "currencyCode.alpha3");
				setTheSameFields(to, from, "currencyCode.code");
				setTheSameFields(to, from, "customCost");
				setTheSameFields(to, from, "sortIndex");
				setContactsLists(to, from, "ECWaybillContactListSender");
				setContactsLists(to, from,
						"ECWaybillContactListSenderBranch");
				setContactsLists(to, from,
						"ECWaybillContactListRecipient");
				setContactsLists(to, from,
						"ECWaybillContactListRecipientBranch");
				// Wares are built after the waybill's own fields. setWares reads this new
				// waybill's name to pick the ware type and hands it on as the second owner of
				// documents and payments, so the waybill must already exist here.
				setWares(to, from);
				if (isDT) {
					// Surcharges are copied only in the DT case.
					setSurcharges(to, from);
				}
				// The waybill is appended only after its whole subtree has been filled.
				tos.add(to);
			}
		}
	}

	/**
	 * Converts each source ware into a new instance and adds it to both the waybill's wares and
	 * the declaration's wares, so one object sits in two collections. inputTo must be the newly
	 * built waybill, because its name decides the ware type and it is passed on as the owner for
	 * documents, payments and IPO records.
	 */
	public void setWares(Instance inputTo, Instance inputFrom) {
		Collection<Instance> inputFroms = Util.getCollection(inputFrom, "wares");
		if (inputFroms != null) {
			Collection<Instance> tos = Util.getCollection(inputTo, "wares");
			// wares are also collected on the target declaration itself
			Collection<Instance> tosDecl = Util.getCollection(this.to, "wares");
			for (Instance from : inputFroms) {
				Instance to;
				if (isDT) {
					// Example: under isDT a waybill named ECDTIndividualWaybill gives an ECDTWare,
					// and any other waybill name, such as KECDTIndividualWaybill, gives a
					// KECDTWare.
					if (inputTo.getName().equals("ECDTIndividualWaybill"))
						to = ctx.getTypeFactory().getType("ECDTWare")
								.newInstance();
					else
						to = ctx.getTypeFactory().getType("KECDTWare")
								.newInstance();
				} else {
					if (inputTo.getName().equals("ECPTDIndividualWaybill"))
						to = ctx.getTypeFactory().getType("ECPTDWare")
								.newInstance();
					else
						to = ctx.getTypeFactory().getType("KECPTDWare")
								.newInstance();
				}
				setTheSameFields(to, from, "nomenclature.code");
				setTheSameFields(to, from, "grossWeight");
				setTheSameFields(to, from, "unitAmount");
				setTheSameFields(to, from, "unitAdd.code");
				setTheSameFields(to, from, "unitAdd.short");
				setTheSameFields(to, from, "invoiceCost");
				setTheSameFields(to, from, "currencyCode.alpha3");
				setTheSameFields(to, from, "currencyCode.code");
				setTheSameFields(to, from, "customCost");
				setTheSameFields(to, from, "wareIndex");
				setTheSameFields(to, from, "wareNum");
				// The third argument is the waybill, so descriptions, documents, payments and IPO
				// records attach to both the ware and its waybill.
				setWareDesctiprion(to, from, inputTo);
				setPrecedingDocument(to, from, inputTo);
				setPresentedDocument(to, from, inputTo);
				// Payments, IPO records, trade mark and production place are copied only in the DT
				// case.
				if (isDT) {
					setDTPayments(to, from, inputTo);
					setDTDTWareIPO(to, from, inputTo);
					setTheSameFields(to, from, "tradeMark");
					setTheSameFields(to, from, "productionPlace");
					setTheSameFields(to, from, "tradeMark");
				}
				tos.add(to);
				tosDecl.add(to);
			}
		}
	}

	/**
	 * The name plays three roles: source collection, target collection, and the type created for
	 * each entry, so a contact list type must be registered under exactly that name. It is called
	 * for the declaration's five lists and for four waybill lists.
	 */
	public void setContactsLists(Instance inputTo, Instance inputFrom, String name) {
		Collection<Instance> inputFroms = Util.getCollection(inputFrom,
				name);
		if (inputFroms != null) {
			Instance to;
			Collection<Instance> tos = Util.getCollection(inputTo,
					name);
			for (Instance from : inputFroms) {
				to = ctx.getTypeFactory().getType(name).newInstance();
				setTheSameFields(to, from, "code");
				setTheSameFields(to, from, "contact");
				setTheSameFields(to, from, "name");
				setTheSameFields(to, from, "cl");
				setTheSameFields(to, from, "sortIndex");
				tos.add(to);
			}
		}
	}

	/**
	 * inputIndiv is the waybill. Each new ECWareIPO is added to both the ware's and the waybill's
	 * collections, so the same instance appears in both.
	 */
	public void setDTDTWareIPO(Instance inputTo, Instance inputFrom,
			Instance inputIndiv) {
		Collection<Instance> inputFroms = Util.getCollection(inputFrom,
				"ECWareIPO");
		if (inputFroms != null) {
			Instance to;
			Collection<Instance> tos = Util
					.getCollection(inputTo, "ECWareIPO");
			Collection<Instance> tosIndiv = Util
					.getCollection(inputIndiv, "ECWareIPO");
			for (Instance from : inputFroms) {
				to = ctx.getTypeFactory().getType("ECWareIPO").newInstance();
				setTheSameFields(to, from, "ipoRegistryType");
				setTheSameFields(to, from, "ipoRegistrationNumber");
				setTheSameFields(to, from, "ipoCountryCode.alpha2");
				setTheSameFields(to, from, "ipoCountryCode.code");
				setTheSameFields(to, from, "ipoCountryCode.short");
				setTheSameFields(to, from, "sortIndex");
				tosIndiv.add(to);
				tos.add(to);
			}
		}
	}

	/**
	 * Each source payment becomes an ECCustomPaymentsCalculation whatever its own type, and is
	 * added to the ware and to the waybill passed as inputIndiv.
	 */
	public void setDTPayments(Instance inputTo, Instance inputFrom,
			Instance inputIndiv) {
		Collection<Instance> inputFroms = Util.getCollection(inputFrom,
				"payments");
		if (inputFroms != null) {
			Instance to;
			Collection<Instance> tos = Util
					.getCollection(inputTo, "payments");
			Collection<Instance> tosIndiv = Util
					.getCollection(inputIndiv, "payments");
			for (Instance from : inputFroms) {
				to = ctx.getTypeFactory().getType("ECCustomPaymentsCalculation").newInstance();
				setTheSameFields(to, from, "mode.code");
				setTheSameFields(to, from, "basis");
				setTheSameFields(to, from, "currency.code");
				setTheSameFields(to, from, "rateTNVEDQualifierCode.code");
				setTheSameFields(to, from, "rate");
				setTheSameFields(to, from, "unit");
				setTheSameFields(to, from, "paymentSum");
				setTheSameFields(to, from, "PaymentCurrencyCode.code");
				setTheSameFields(to, from, "exemption");
				setTheSameFields(to, from, "sortIndex");
				setTheSameFields(to, from, "groupPayment");
				setTheSameFields(to, from, "netWeightNoPack");
				tos.add(to);
				tosIndiv.add(to);
			}
		}
	}

	/**
	 * A description lands in three collections: the ware's, the waybill's and the declaration's
	 * held in this.to. Only the description text and sortIndex are carried over.
	 */
	public void setWareDesctiprion(Instance inputTo,
										  Instance inputFrom, Instance individualTo) {
		Instance to;
		Collection<Instance> froms = Util.getCollection(inputFrom,
				"ECWareDescription");
		if (froms != null) {
			Collection<Instance> tos = Util.getCollection(inputTo,
					"ECWareDescription");
			Collection<Instance> tosIndiv = Util.getCollection(
					individualTo, "ECWareDescription");
			// descriptions are also collected on the target declaration itself
			Collection<Instance> tosDecl = Util.getCollection(this.to,
					"ECWareDescription");
			for (Instance from : froms) {
				to = ctx.getTypeFactory().getType("ECWareDescription")
						.newInstance();
				setTheSameFields(to, from, "description");
				setTheSameFields(to, from, "sortIndex");
				tos.add(to);
				tosIndiv.add(to);
				tosDecl.add(to);
			}
		}
	}

	/**
	 * Surcharges belong to the waybill alone; unlike payments, they are not mirrored into any
	 * other collection.
	 */
	public void setSurcharges(Instance inputTo,
									 Instance inputFrom) {
		Instance to;
		Collection<Instance> froms = Util.getCollection(inputFrom,
				"surcharges");
		if (froms != null) {
			Collection<Instance> tos = Util.getCollection(inputTo,
					"surcharges");
			for (Instance from : froms) {
				to = ctx.getTypeFactory().getType("ECSurcharges").newInstance();
				setTheSameFields(to, from, "mode.code");
				setTheSameFields(to, from, "basis");
				setTheSameFields(to, from, "currency.code");
				setTheSameFields(to, from, "rateTNVEDQualifierCode.code");
				setTheSameFields(to, from, "rate");
				setTheSameFields(to, from, "unit");
				setTheSameFields(to, from, "numberDays");
				setTheSameFields(to, from, "paymentSum");
				setTheSameFields(to, from, "PaymentCurrencyCode.code");
				setTheSameFields(to, from, "sortIndex");
				tos.add(to);
			}
		}
	}

	/**
	 * Preceding documents go to the ware and its waybill but, unlike descriptions, not to the
	 * declaration.
	 */
	public void setPrecedingDocument(Instance inputTo,
											Instance inputFrom, Instance individualTo) {
		Instance to;
		Collection<Instance> froms = Util.getCollection(inputFrom,
				"ECPrecedingDocument");
		if (froms != null) {
			Collection<Instance> tos = Util.getCollection(inputTo,
					"ECPrecedingDocument");
			Collection<Instance> tosIndiv = Util.getCollection(
					individualTo, "ECPrecedingDocument");
			for (Instance from : froms) {
				to = ctx.getTypeFactory().getType("ECPrecedingDocument")
						.newInstance();
				setTheSameFields(to, from, "modeCode.code");
				setTheSameFields(to, from, "customOffice.code");
				setTheSameFields(to, from, "precedingDocumentName");
				setTheSameFields(to, from, "precedingDocumentDate");
				setTheSameFields(to, from,
						"precedingDocumentCountry.alpha2");
				setTheSameFields(to, from,
						"precedingDocumentCountry.short");
				setTheSameFields(to, from,
						"precedingDocumentCountry.code");
				setTheSameFields(to, from, "precedingDocumentDateReg");
				setTheSameFields(to, from,
						"precedingDocumentIdentifier");
				setTheSameFields(to, from,
						"precedingDocumentWareNumber");
				setTheSameFields(to, from, "sortIndex");
				tos.add(to);
				tosIndiv.add(to);
			}
		}

	}

	/**
	 * Presented documents follow the same two-level placement as preceding documents: the ware and
	 * its waybill only.
	 */
	public void setPresentedDocument(Instance inputTo,
			Instance inputFrom, Instance individualTo) {
		Instance to;
		Collection<Instance> froms = Util.getCollection(inputFrom,
				"ECPresentedDocument");
		if (froms != null) {
			Collection<Instance> tos = Util.getCollection(inputTo,
					"ECPresentedDocument");
			Collection<Instance> tosIndiv = Util.getCollection(
					individualTo, "ECPresentedDocument");
			for (Instance from : froms) {
				to = ctx.getTypeFactory().getType("ECPresentedDocument")
						.newInstance();
				setTheSameFields(to, from, "PrDocumentModeCode.code");
				setTheSameFields(to, from, "prDocumentNumber");
				setTheSameFields(to, from, "prDocumentDate");
				setTheSameFields(to, from, "prDocumentDateOn");
				setTheSameFields(to, from, "prDocumentDateOff");
				setTheSameFields(to, from, "prefCountryCode.alpha2");
				setTheSameFields(to, from, "prefCountryCode.code");
				setTheSameFields(to, from, "authorityName");
				setTheSameFields(to, from, "authorityId");
				setTheSameFields(to, from, "prDocumentIdentifier");
				setTheSameFields(to, from, "providingIndicationMark");
				setTheSameFields(to, from, "sortIndex");
				tos.add(to);
				tosIndiv.add(to);
			}
		}
	}

	/**
	 * Copies the sender and sender branch blocks with their foreign-number and country paths. It
	 * is used on both the declaration and each waybill, so both target types share these paths.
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
	 * Mirrors setSender for the recipient and recipient branch, with the same split between own
	 * fields, foreign number and registration country paths.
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
	 * Filler paths, including the identity card country and code, are copied only at declaration
	 * level.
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
	 * Used only for waybills; copies the sender and recipient ID card paths and each card's
	 * registration country paths.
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

	}
}
