package com.torvaren.customs.control.dt;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.ControlProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.control.utils.WareAndGroupIndexes;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Checks one ware description of a declaration (ДТ). Errors and warnings are collected through the
 * base class and returned together, and each table is checked inside its own section so messages
 * carry the row number.
 */
public class DTWareDescriptionControl extends AbstractControl {
	final private static Logger LOG = Logger.getLogger(DTWareDescriptionControl.class);

	/**
	 * The checks are independent and none returns early, so every failing rule is reported in one
	 * pass. Serial numbers are also recorded in the shared context (see validateWareGroup).
	 */
	@Override
	public List<ControlError> validate(Map<String, Object> context,
			Type type, Instance wareDecription) {
	
		// Проверка "Описание товаров"
		validateWareDescription(context, type, wareDecription);
		// Проверка "Группа товаров"
		validateWareGroup(context, type, wareDecription);
		// Проверка "Грузовые места"
        validatePackage(context, type, wareDecription);
		// Проверка "Контейнер"
		validateContainerNumber(context, type, wareDecription);
		// Проверка "Условия поставки"
		validateDeliveryTerms(context, type, wareDecription);
		// Проверка "Сведения об автомобилях"
		validateAutoInfo(context, type, wareDecription);
		// Проверка "Средства идентификации"
		validateCIMIdDetails(context, type, wareDecription);
        // Проверка "Интеллектуальная собственность"
		validateIPOList(context, type, wareDecription);
		
		return this.errors();
	}
	
	// Проверка "Описание товаров"
	private void validateWareDescription(Map<String, Object> context, Type type, Instance wareDecription) {

		// Поле обязательно для заполнения. В качестве подписи используется "Графа 31-1".
		// Ошибка ДТ.31-1.1
		validateRequiredFields(wareDecription, "Графа 31-1", "ДТ.31-1.1", "description");
	
		if (Util.getCollectionSize(wareDecription, "DTWareDescription") > 3)
		  registerError("Графа 31-1. Количество строчек в таблице \"Продолжение наименования товара\" не должно превышать 3-х", "DTWareDescription", "ДТ.31-1.2");
	
	}
	
	// Проверка "Группа товаров"
	private void validateWareGroup(Map<String, Object> context, Type type, Instance wareDecription) {
    
        // Предварительные вычисления и получение данных
	    Date declarationDate = (Date) Util.get(wareDecription, "declaration.declarationDate");
	    Collection<Instance> wareGroups = Util.getCollection(wareDecription, "DTWareGroupInformation");
	    // Returning before beginSection means an absent table never opens a section, so begin and
	    // end stay paired.
	    if (wareGroups == null)
	      return; // группы товаров не заданы

	    // обработка групп товаров
	    beginSection("DTWareGroupInformation", " Графа 31-1. Группа товаров № ");
	    // перебираем группы в описании
		for(Instance wareGroup : wareGroups)
		{
			// устанавливаем текущий номер (индекс) группы в описании
		    Short index = (Short) Util.get(wareGroup, "sortIndex");
			// A missing sortIndex falls back to 0 so the row is still checked. Its messages then
			// show row 0 instead of being lost.
			if(index == null) {
			  LOG.warn("Index in DTWareGroupInformation is null");
			  index = 0;
			}
			setIndexForSection("DTWareGroupInformation", index);
		    
         // обработка полей
         // Поле обязательное. Ошибка ДТ.31-1.2.
		   if(IsEmptyProcedures.isEmptyOrNull(wareGroup, "description")) 
		     registerError("Поле \"Группа товаров\" должно быть заполнено или содержать символ \":\"", "description", "ДТ.31-1.2"); 
		    
         // Поле необязательное. Предупреждение ДТ.31-1.3. Поле «Производитель» должно быть заполнено.
		   if (IsEmptyProcedures.isEmptyOrNull(wareGroup, "manufacturer")) 
		    registerWarning("Поле \"Производитель\" должно быть заполнено.", "manufacturer", "ДТ.31-1.3");

         // Количество товара и единица измерения заполняются совместно (КДТ.31-1.4),
         // единица измерения проверяется по классификатору (КДТ.31-1.5).
		   validateLinkedFields(wareGroup, "", "КДТ.31-1.4", "goodsQuantity", "MeasureUnitQualifierName.code", "MeasureUnitQualifierName.short");
		   // Measure units are checked against the classifier as of the declaration date, while
		   // delivery terms use applyRateDate.
		   validateMeasureUnitFields(context, type, declarationDate, wareGroup, "", "КДТ.31-1.5", "MeasureUnitQualifierName");

		   if (!Util.isEmptyOrNull(wareGroup, "serialNumber")) {
             // Проверка серийных номеров
             Map<String, WareAndGroupIndexes> serials = (Map<String, WareAndGroupIndexes>) context.get("serials");
             if (serials == null) {
               serials = new HashMap<>();
               // "Положить" коллекцию серийных номеров в контекст
               context.put("serials", serials);
             }
             
             // Keys are compared as exact strings, so numbers that differ only in case or spacing
             // count as different.
             String serialNumber = (String) Util.get(wareGroup, "serialNumber"); // Вычисление серийного номера
             WareAndGroupIndexes wgi = serials.get(serialNumber);   // извлечь сведения о номере, найденные ранее
             if (wgi != null)
             { // Такой номер уже есть
               registerError("Группа содержит серийный номер " + serialNumber + 
                       ", совпадающий с номером в товаре " + wgi.getWareIndex() + ", группа " + wgi.getGroupIndex() + ".",
                       "serialNumber", "КДТ.31-1.6"); 
             }
             else
             { // Такого номера еще не встречалось
               // Сформировать новые сведения о серийном номере
               Integer wareIndex = Integer.valueOf(Format.c(Util.get(wareDecription, "wareIndex")));
               wgi = new WareAndGroupIndexes(wareIndex, index);
               serials.put(serialNumber, wgi);
             }
		   }

		}  // for

		endSection("DTWareGroupInformation");
	}
	
	// Проверка "Грузовые места"
	private void validatePackage(Map<String, Object> context, Type type, Instance wareDecription) {

        Instance decl = (Instance) Util.get(wareDecription, "declaration");
        // With border transport code 71 or 72, package quantity and cargo kind may be left empty.
        // With any other code, or no code, both are required.
        if (!EqualsProcedures.isExistsAtLeastOneValue(decl, "BorderTransport.code", new String[]{"71", "72"}))
        {
          // Если код вида перевозки на границе не «71» и не «72» – заполнение полей обязательно.
          validateRequiredFields(wareDecription, "Графа 31-2", "ДТ.31-2.1", "pakageQuantity", "rBCargoKind");
        }

	}
	
	// Проверка "Контейнер"
	private void validateContainerNumber(Map<String, Object> context, Type type, Instance wareDecription) {
		
      // Получение данных
		Collection<Instance> col = Util.getCollection(wareDecription, "DTContainerNumber");
		if (col == null)
		  return; // таблица не заполнена
		
		// Обработка таблицы
      beginSection("DTContainerNumber", " Графа 31 - Контейнер № ");
		for(Instance in : col)
		{
			// устанавливаем текущий номер (индекс) строки
		    Short index = (Short) Util.get(in, "sortIndex");
			if(index == null) {
			  LOG.warn("Index in DTContainerNumber is null");
			  index = 0;
			}
			setIndexForSection("DTContainerNumber", index);
		    
         // обработка полей
		   // Поле «Литер и номер контейнера» обязательно для заполнения.
			//Ошибка ДТ.31-3.1.
		   validateRequiredFields(in, "", "ДТ.31-3.1", "containerIdentificaror");
		}  // for

		endSection("DTContainerNumber");
		
	}
	
	// Проверка "Условия поставки"
	private void validateDeliveryTerms(Map<String, Object> context, Type type, Instance wareDecription) {
		
		Instance decl = (Instance) Util.get(wareDecription, "declaration");
		Date applyRateDate = (Date) Util.get(decl, "applyRateDate");

		// Only when the declaration's delivery place is "РАЗНЫЕ" are terms given per ware.
		// Otherwise all per-ware delivery fields must be empty.
		if (!"РАЗНЫЕ".equals(Util.get(decl, "deliveryPlace"))) {
		  // условия поставки по товару не заполняются
		  validateEmptyFields(wareDecription, "Графа 31-5", "ДТ.31-5.1", "deliveryTerms.code", "deliveryTermsRB.code",
				"deliveryPlace", "TransferPlace");
		} else { // условия поставки указываются по каждому товару
			// The classifier check runs only when the code is present, so an empty code yields one
			// error, not two.
			if (validateRequiredField(wareDecription, "Графа 31-5", "ДТ.31-5.2", "deliveryTerms.code"))
				validateClassifierCodeField(context, type, applyRateDate, wareDecription, "Графа 20", "ДТ.20.3", "deliveryTerms");
			if (validateRequiredField(wareDecription, "Графа 31-5", "ДТ.31-5.3", "deliveryTermsRB.code"))
				validateClassifierCodeField(context, type, applyRateDate, wareDecription, "Графа 20", "ДТ.20.6", "deliveryTermsRB");

			// deliveryPlace and TransferPlace exclude each other: exactly one of them must be
			// filled.
			if (IsEmptyProcedures.isEmptyOrNull(wareDecription, "TransferPlace"))
				validateRequiredFields(wareDecription, "Графа 31-5", "ДТ.31-5.4", "deliveryPlace");
			else
				validateEmptyFields(wareDecription, "Графа 31-5", "ДТ.31-5.5", "deliveryPlace");
		}
		
	}
	
   // Проверка "Средства идентификации"
	private void validateCIMIdDetails(Map<String, Object> context, Type type, Instance wareDecription) {
		
		validateFieldValue(wareDecription, "Графа 31 п.10", "ДТ.31-10.1", "CIMMarkingFlag", "ПВ");
		
		// CIMQuantity and the identification lists must be filled together. A quantity with both
		// lists empty gives 31-10.9, and a list without a quantity gives 31-10.10.
		if (!IsEmptyProcedures.isEmptyOrNull(wareDecription, "CIMQuantity"))
			if (IsEmptyProcedures.isEmptySet(wareDecription, "DTCIMList") && IsEmptyProcedures.isEmptySet(wareDecription, "DTCIMRange"))
		registerError("Графа 31 п.10. Сведения об идентификационных номерах должны быть заполнены, поскольку заполнено поле \"Количество идентификационных знаков\".", "CIMQuantity", "ДТ.31-10.9");
		
		if (IsEmptyProcedures.isEmptyOrNull(wareDecription, "CIMQuantity"))
			if (!IsEmptyProcedures.isEmptySet(wareDecription, "DTCIMList") || !IsEmptyProcedures.isEmptySet(wareDecription, "DTCIMRange"))
		registerError("Графа 31 п.10. Поле \"Количество идентификационных знаков\" должно быть заполнено.", "CIMQuantity", "ДТ.31-10.10");
		
		// Получение данных
		Collection<Instance> cimList = Util.getCollection(wareDecription, "DTCIMList");
		if (cimList != null) {
		  
		  // Обработка DTCIMList
		  beginSection("DTCIMList", " Графа 31 п.10 - Перечень идентификационных номеров №");
		  for(Instance cimEntry : cimList)
		  {
		    	// устанавливаем текущий номер (индекс) строки
		    Short index = (Short) Util.get(cimEntry, "sortIndex");
			if(index == null) {
			  LOG.warn("Index in DTCIMList is null");
			  index = 0;
			}
			setIndexForSection("DTCIMList", index);
		    
         // обработка полей
		   // Поле обязательно для заполнения.
			//Ошибка ДТ.31-10.2. Поле «Идентификационный номер» должно быть заполнено.

			// Ошибка ДТ.31-10.3. Поле «Идентификационный номер» не удовлетворяет структуре.
			if(validateRequiredField(cimEntry, "", "ДТ.31-10.2", "CIMID"))
			if(!((String) Util.get(cimEntry, "CIMID")).matches("[A-Z]{2}[-]{1}[A-Z0-9]{6}[-]{1}[A-Z0-9]{10}")) {
			registerError("Поле Идентификационный номер не удовлетворяет структуре.", "CIMID", "ДТ.31-10.3");
		    }
		  }  // for
		  endSection("DTCIMList");
		}  // DTCIMList

		// Обработка DTCIMRange
		// Получение данных
		Collection<Instance> cimRange = Util.getCollection(wareDecription, "DTCIMRange");
		if (cimRange != null) {
			
			beginSection("DTCIMRange", " Графа 31 п.10 - Диапазон идентификационных номеров №");
			for(Instance cimEntry : cimRange)
		    {
		    	// устанавливаем текущий номер (индекс) строки
		      Short index = (Short) Util.get(cimEntry, "sortIndex");
			  if(index == null) {
			    LOG.warn("Index in DTCIMRange is null");
			    index = 0;
			  }
			  setIndexForSection("DTCIMRange", index);
		    
              // обработка полей
              // Поле «Первый номер диапазона» обязательно для заполнения (ДТ.31-10.5).
			  // Ошибка ДТ.31-10.6. Поле «Первый номер диапазона» не удовлетворяет структуре.
			  if(validateRequiredField(cimEntry, "", "ДТ.31-10.5", "firstCIMID"))
			  if(!((String) Util.get(cimEntry, "firstCIMID")).matches("[A-Z]{2}[-]{1}[A-Z0-9]{6}[-]{1}[A-Z0-9]{10}")) {
			    registerError("Поле Первый номер диапазона не удовлетворяет структуре.", "firstCIMID", "ДТ.31-10.6");
		      }
		      
              // Поле «Последний номер диапазона» обязательно для заполнения (ДТ.31-10.7).
			  // Ошибка ДТ.31-10.8. Поле «Последний номер диапазона» не удовлетворяет структуре.
			  if(validateRequiredField(cimEntry, "", "ДТ.31-10.7", "lastCIMID"))
			  if(!((String) Util.get(cimEntry, "lastCIMID")).matches("[A-Z]{2}[-]{1}[A-Z0-9]{6}[-]{1}[A-Z0-9]{10}")) {
			    registerError("Поле Последний номер диапазона не удовлетворяет структуре.", "lastCIMID", "ДТ.31-10.8");
		      }
		    }  // for
		    endSection("DTCIMRange");
        }	
	}
	
	// Проверка "Сведения об автомобилях"
	private void validateAutoInfo(Map<String, Object> context, Type type, Instance wareDecription) {

      // Получение данных
		Collection<Instance> col = Util.getCollection(wareDecription, "DTAutoInfo");
		if (col == null)
		  return; // таблица не заполнена
		
      // обработка данных
      beginSection("DTAutoInfo", " Графа 31 п.1 - Сведения об автомобилях №");
		for(Instance in : col)
		{
			// устанавливаем текущий номер (индекс) строки
		    Short index = (Short) Util.get(in, "sortIndex");
			if(index == null) {
			  LOG.warn("Index in DTAutoInfo is null");
			  index = 0;
			}
			setIndexForSection("DTAutoInfo", index);
		    
         // обработка полей
			// Поле обязательно для заполнения.
			// Ошибка ДТ.31-А.1. Поле «Модель» должно быть заполнено.
			validateRequiredFields(in, "", "ДТ.31-А.1", "model");	

			// чтобы не проверять пустую строку
			if (!IsEmptyProcedures.isEmptyOrNull(in, "vin")) {
			  // Предупреждение ДТ.31-А.2. Номер шасси / VIN должен содержать 17 символов.
			  String vin = (String) Util.get(in, "vin");
    	  
			  // A wrong length is only a warning, while bad characters below are an error.
			  if(vin.length() != 17) { 
			    registerWarning("Номер шасси / VIN должен содержать 17 символов.", "vin", "ДТ.31-А.2");
			  }
			  
			  // Ошибка ДТ.31-А.3. Номер шасси / VIN содержит недопустимые (некорректные) знаки. 
			  String notValidSymbols = ControlProcedures.getNotValidSymbols(vin, "[^A-HJ-NPR-Z0-9]");
			  // An empty result means every character is allowed.
			  if (!"".equals(notValidSymbols))
			    registerError("Номер шасси / VIN содержит некорректный(-ые) символ(-ы): " + notValidSymbols + ".", "vin", "ДТ.31-А.3");
			}
		}  // for
		endSection("DTAutoInfo");
	}
	
   // Проверка "Интеллектуальная собственность"
	private void validateIPOList(Map<String, Object> context, Type type, Instance wareDecription) {
		
		// The sign is compared with the Cyrillic letter "И".
		if (Util.get(wareDecription, "intellectPropertySign") != null
			&& ((String) Util.get(wareDecription, "intellectPropertySign")).equals("И")) {
		
		Collection<Instance> ipoList = Util.getCollection(wareDecription, "DTWareIPO");
		
		if (Util.getCollectionSize(wareDecription, "DTWareIPO") == 0) 
		registerWarning("Графа 33 – Товар относится к интеллектуальной собственности. «Номер объекта интеллектуальной собственности» должен быть заполнен.", "intellectPropertySign", "ДТ.31-И.1");
		
		if (ipoList == null)
		  return; // таблица не заполнена
		for(Instance ipo : ipoList) {
			
		if (Util.get(ipo, "ipoRegistryType") == null)
		registerWarning("Графа 31 – Номер объекта интеллектуальной собственности №" + Util.get(ipo, "sortIndex") + " - «Тип реестра» должен быть заполнен.", "ipoRegistryType", "ДТ.31-И.2");
		
		if (Util.get(ipo, "ipoRegistrationNumber") == null)
		registerWarning("Графа 31 – Номер объекта интеллектуальной собственности №" + Util.get(ipo, "sortIndex") + " - «Номер объекта интеллектуальной собственности» должен быть заполнен.", "ipoRegistrationNumber", "ДТ.31-И.3");	

		// The pattern applies only to registry type "2" with country code "112", and only when all
		// three fields are present. It takes 5 digits, "/", 6 digits, "/", 2 digits, "-", 2
		// uppercase Cyrillic letters, "-", 6 digits, e.g. "12345/123456/12-АБ-123456", 25
		// characters.
		if (Util.get(ipo, "ipoRegistryType") != null)
			if (Util.get(ipo, "ipoRegistrationNumber") != null)
				if (Util.get(ipo, "ipoCountryCode.code") != null)
					if (Util.get(ipo, "ipoRegistryType").equals("2"))
						if (Util.get(ipo, "ipoCountryCode.code").equals("112"))
				         if(!((String) Util.get(ipo, "ipoRegistrationNumber")).matches("[0-9]{5}[/]{1}[0-9]{6}[/]{1}[0-9]{2}[-]{1}[А-Я]{2}[-]{1}[0-9]{6}")) {
				           registerError("Графа 31 – Номер объекта интеллектуальной собственности №" + Util.get(ipo, "sortIndex") + " - «Номер объекта интеллектуальной собственности» содержит некорректный символ.", "ipoRegistrationNumber", "ДТ.31-И.4");
			             }
		    }	
			}
		else
		if (Util.get(wareDecription, "intellectPropertySign") == null)					
		if (Util.getCollectionSize(wareDecription, "DTWareIPO") > 0) 
		registerWarning("Графа 33 – Заполнены сведения о регистрационном номере объекта интеллектуальной собственности.", "intellectPropertySign", "ДТ.31-И.5");
	}
}
