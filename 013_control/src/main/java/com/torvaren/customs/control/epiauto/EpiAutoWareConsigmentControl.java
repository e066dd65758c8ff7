/*
 * Checks one ware consignment of a declaration. Air consignments return the current errors without
 * any checks. Otherwise it checks required fields in labelled groups and runs EpiAutoWareControl
 * on each ware. Declarant, carrier and representative fields are checked only on the declaration's
 * first consignment. It then totals places, gross weight, invoice cost and customs cost over the
 * wares and compares them with the consignment's own totals. Differing or missing ware currencies
 * give a warning rather than an error.
 */
package com.torvaren.customs.control.epiauto;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class EpiAutoWareConsigmentControl extends AbstractControl {

    /**
     * {@inheritDoc}
     */
	@Override
	public List<ControlError> validate(Map<String, Object> nameResolver, Type declType, Instance wareConsigment) {
		
		if (Util.instanceOf(wareConsigment, "EpiAirConsignment")) {
			return errors();
		}
		
		validateRequiredFields(wareConsigment, "", "", "transportDocument.code", "customDocRegNumber", "transportDocumentDate", "placeQuantity", "totalCost", "currency.alpha3", "representativeIdentityCardCountry.code", "representativeIdentityCardCountry.alpha2", "representativeIdentityCardCountry.short");
		validateRequiredFields(wareConsigment, "Страна отправления", "", "departureCountry.alpha2");
		validateRequiredFields(wareConsigment, "Страна назначения", "", "destinationCountry.alpha2");
		validateRequiredFields(wareConsigment, "Получатель", "", "recipient.name", "recipient.city", "recipientCountry.alpha2");
		validateRequiredFields(wareConsigment, "Отправитель", "", "sender.name", "sender.city", "senderCountry.alpha2");
		
		validateWares(wareConsigment, nameResolver, declType);
		
		Instance decl = (Instance) Util.get(wareConsigment, "declaration");
		
		Collection<Instance> waresConsigment = (Collection<Instance>) Util.get(decl, "wareConsignment");
		
		// The declaration's first consignment carries the party checks, so those fields are
		// validated only for that one consignment.
		Instance firstWareConsigment = waresConsigment.iterator().next();
		if (firstWareConsigment.equals(wareConsigment)) {
			validateRequiredFields(wareConsigment, "Декларант", "", "declarant.name", "declarant.city", "declarantCountry.alpha2");
			Boolean equalFlag = (Boolean) Util.get(wareConsigment, "carrierDeclarantEqualFlag");
			// A null flag counts as "not equal", so carrier fields are then required.
			if (equalFlag == null || !equalFlag) {
				validateRequiredFields(wareConsigment, "Перевозчик", "", "carrier.name", "carrier.city", "carrierCountry.alpha2");
			}
			
			Collection<Instance> waresMainConsigment = Util.getCollection(decl, "wareMainConsignment");
			
			// only the first main consignment is checked
			for (Iterator iterator = waresMainConsigment.iterator(); iterator.hasNext();) {
				Instance ware = (Instance) iterator.next();
				// For transit transport kind codes 30, 31 or 32, the representative's date of
				// grant becomes required.
				if ("30".equals(Util.get(ware, "transitTransportKind.code")) 
						|| "31".equals(Util.get(ware, "transitTransportKind.code")) 
							|| "32".equals(Util.get(ware, "transitTransportKind.code"))) {
					validateRequiredFields(wareConsigment, "Представитель перевозчика", "", "representative.dateOfGrant");
				}
				break;
			}
		}
		
		// Sums are built in BigDecimal from each Double's string form, so 0.1 plus 0.2 gives
		// exactly 0.3 rather than 0.30000000000000004.
		BigDecimal weigth = new BigDecimal(0);
		BigDecimal invoiceCost = new BigDecimal(0);
		BigDecimal customCost = new BigDecimal(0);
		int countPlaces = 0;
		String currecyCode = null;
		boolean differentCurrency = false;
		
		Collection<Instance> wares = (Collection<Instance>) Util.get(wareConsigment, "wares");
		if (wares != null) {
			for (Instance ware : wares) {
				if (Util.get(ware, "placeQuantity") != null) {
					countPlaces += (Integer) Util.get(ware, "placeQuantity");
				}
				if (Util.get(ware, "grossWeight") != null) {
					weigth = weigth.add(new BigDecimal(((Double) Util.get(ware, "grossWeight")).toString()));
				}
				if (Util.get(ware, "invoiceCost") != null) {
					invoiceCost = invoiceCost.add(new BigDecimal(((Double) Util.get(ware, "invoiceCost")).toString()));
				}
				if (Util.get(ware, "customCost") != null) {
					customCost = customCost.add(new BigDecimal(((Double) Util.get(ware, "customCost")).toString()));
				}
				// Currency tracking stops at the first mismatch. With wares in USD, USD, EUR the
				// flag is set at the third ware. A first ware without a currency sets it at once.
				if (!differentCurrency) {
					if (currecyCode == null) {
						if (Util.get(ware, "currencyCode.alpha3") != null) {
							currecyCode = (String) Util.get(ware, "currencyCode.alpha3");
						} else {
							differentCurrency = true;
						}
					} else {
						if (!currecyCode.equals(Util.get(ware, "currencyCode.alpha3"))) {
							differentCurrency = true;
						}
					}
				}
			}
		}
		
		if (differentCurrency) {
			registerWarning("Не проведен расчет в преобладающую валюту.", "currency.code", "");
		}
		
		// The totals are compared with exact Double equality after conversion. A total of 10.5
		// against wares of 4.2 and 6.3 passes, because the BigDecimal sum is exactly 10.5.
		if (Util.get(wareConsigment, "totalCost") != null && !((Double) Util.get(wareConsigment, "totalCost")).equals(invoiceCost.doubleValue())) {
			registerError("Общая стоимость товаров ( = " + Util.get(wareConsigment, "totalCost") + ") не равна сумме стоимостей по каждому товару ( = " + invoiceCost + ").", "totalCost", "", invoiceCost.doubleValue());	
		}
		
		if (Util.get(wareConsigment, "customCost") != null && !((Double) Util.get(wareConsigment, "customCost")).equals(customCost.doubleValue())) {
			registerError("Общая стоимость товаров (BYN) ( = " + Util.get(wareConsigment, "customCost") + ") не равна сумме стоимостей по каждому товару (BYN) ( = " + customCost + ").", "customCost", "", customCost.doubleValue());	
		}
		
		// The boxed Integer is unboxed, so this is a numeric comparison, not a reference
		// comparison.
		if (Util.get(wareConsigment, "placeQuantity") != null && (Integer) Util.get(wareConsigment, "placeQuantity") != countPlaces) {
			registerError("Количество грузовых мест ( = " + Util.get(wareConsigment, "placeQuantity") + ") не равно общему количеству грузовых мест ( = " + countPlaces + ").", "placeQuantity", "", countPlaces);	
		}
		
		// Weight is only a lower bound: a consignment weight above the ware sum passes, and only a
		// smaller one is an error.
		if (Util.get(wareConsigment, "grossWeight") != null && (Double) Util.get(wareConsigment, "grossWeight") < weigth.doubleValue()) {
			registerError("Значение \"Общий вес брутто, кг\" ( = " + Util.get(wareConsigment, "grossWeight") + ") не может быть меньше суммы \"Вес брутто, кг\" по каждому товару ( = " + weigth + ").", "grossWeight", "", weigth.doubleValue());
		}
		
		return errors();
		
	}
	
	private void validateWares(Instance wareConsigment, Map<String, Object> nameResolver, Type declType) {
		// A missing or empty wares collection registers an error; a null collection then skips the
		// loop below.
		if (Util.getCollectionSize(wareConsigment, "wares") == 0) {
			registerError("Сведения о товарах должны быть заполнены", "wares", "");	
		}
		Collection<Instance> wares = (Collection<Instance>) Util.get(wareConsigment, "wares");
		if (wares != null) {
			beginSection("wares", "Товар № ");
			try {
				for (Instance ware : wares) {
					Object wareIndex = Util.get(ware, "wareIndex");
					// A null wareIndex maps to section index 0.
					Integer relIndex = wareIndex == null ? null : Integer.valueOf(Format.c(wareIndex));
					if (relIndex == null) {
						relIndex = 0;
					}
					setIndexForSection("wares", relIndex);
					validateWare(ware, nameResolver, declType);
				}
			} finally {
				// This section is closed by name, unlike the cargo control, which calls endSection
				// with no name.
				endSection("wares");
			}
		}
	}

	private void validateWare(Instance ware, Map<String, Object> nameResolver, Type declType) {
		// Each ware is checked by a fresh EpiAutoWareControl, and its errors are appended here.
		errors().addAll(new EpiAutoWareControl().validate(nameResolver(), nameResolver, declType, ware));
	}
}
