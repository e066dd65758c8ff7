/*
 * Checks an air ware consignment against its wares. First the required consignment, recipient and
 * sender fields are checked. Then the declared place count must equal the sum over the wares, and
 * the declared gross weight must not fall below their summed gross weight. Last, each ware is
 * validated by EpiAirWareControl inside a "wares" section, and its errors are appended to this
 * control's list, so validate returns consignment and ware errors together.
 */
package com.torvaren.customs.control.epiair;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class EpiAirWareConsignmentControl extends AbstractControl {
	
	@Override
	public List<ControlError> validate(Map<String, Object> context, Type datatype, Instance wareConsigment) {
		
		validateRequiredFields(wareConsigment, "", "", "placeQuantity", "transportDocument.code", "customDocRegNumber", "transportDocumentDate");
		
		//Сверка мест и веса
		BigDecimal weigth = new BigDecimal(0);
		int countPlaces = 0;
		
		// Recipient (Получатель) and sender (Отправитель) fields are checked with the party's
		// label passed as the second argument.
		validateRequiredFields(wareConsigment, "Получатель", "", "recipient.name", "recipient.city", "recipientCountry.alpha2" );
		validateRequiredFields(wareConsigment, "Отправитель", "", "sender.name", "sender.city", "senderCountry.alpha2" );
		
		@SuppressWarnings("unchecked") Collection<Instance> wares = (Collection<Instance>)Util.get(wareConsigment, "wares");				
		if (wares != null) {				
			for (Instance ware : wares) {
				if(Util.get(ware, "placeQuantity") != null)
					countPlaces = countPlaces + (Integer)Util.get(ware, "placeQuantity");
				// A ware without placeQuantity or grossWeight adds nothing to the sums. The Double
				// goes through toString into BigDecimal, so 0.1 + 0.2 sums to 0.3 rather than
				// 0.30000000000000004.
				if(Util.get(ware, "grossWeight") != null)
					weigth = weigth.add(new BigDecimal(((Double)Util.get(ware, "grossWeight")).toString()));
			}
		}

		// The Integer is unboxed against the int sum, so the values compare numerically: declared
		// 5 with wares of 2 and 2 gives 5 != 4, and the error carries 4.
		if(Util.get(wareConsigment, "placeQuantity") != null && (Integer)Util.get(wareConsigment, "placeQuantity") != countPlaces) {
			registerError("Количество грузовых мест ( = " + Util.get(wareConsigment, "placeQuantity") + 
				") не равно общему количеству грузовых мест ( = " + countPlaces + ").", "placeQuantity", "", countPlaces);
		}
		
		// Only a shortfall is reported: declared 10.0 against wares of 4.5 and 6.0 (sum 10.5)
		// fails, while a declared weight at or above the sum passes.
		if(Util.get(wareConsigment, "grossWeight") != null && (Double)Util.get(wareConsigment, "grossWeight") < weigth.doubleValue()) {
			registerError("Значение \"Общий вес брутто, кг\" ( = " + Util.get(wareConsigment, "grossWeight") + 
			") не может быть меньше суммы \"Вес брутто, кг\" по каждому товару ( = " + weigth + ").", "grossWeight", "", weigth.doubleValue());
		}

		//Товары		
		validateWares(wareConsigment, context, datatype);
		
		return errors();
	}


	private void validateWares(Instance wareConsigment, Map<String, Object> context, Type datatype) {
		//Проверка наличия минимум 1 товара
		if (Util.getCollectionSize(wareConsigment, "wares") == 0) {
			registerError("Сведения о товарах должны быть заполнены","wares", "" );
		}

		@SuppressWarnings("unchecked") Collection<Instance> wares = (Collection<Instance>)Util.get(wareConsigment, "wares");				
		
		if (wares != null) {				
			beginSection("wares", "Товар № ");
			try {
				for (Instance ware : wares) {
					// When the converted wareIndex is null, the ware is reported at index 0.
					Integer relIndex = (Integer) Format.b(Integer.class, Format.c(Util.get(ware, "wareIndex")));
					if (relIndex==null) { 
						relIndex = 0;
					}
					setIndexForSection("wares", relIndex);					
					validateWare(ware, context, datatype);					
				}
			} finally {
				// Closing in finally keeps later errors out of the wares section even if a ware's
				// validation throws.
				endSection("wares");		
			}
		}
	
	}


	private void validateWare(Instance ware, Map<String, Object> context, Type datatype) {
		errors().addAll(new com.torvaren.customs.control.epiair.EpiAirWareControl().validate(nameResolver(), context, datatype, ware));
	}	

}
