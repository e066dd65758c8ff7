/*
 * Validates an air pre-arrival declaration instance by checking required header fields, the format
 * of the checkpoint arrival time, declarant data, the outgoing number and then every ware
 * consignment through a nested control. Problems are recorded with registerError into the
 * inherited error list, which validate returns at the end. Consignment errors are gathered inside
 * a section, so each one is labelled with its consignment's position.
 */
package com.torvaren.customs.control.epiair;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class EpiAirDeclarationControl extends AbstractControl {
  @Override
  public List<ControlError> validate(Map<String, Object> extra, Type type, Instance epi) {
    validateRequiredFields(epi, "", "", "declarationDate", 
        "arrivalCustomsOffice.code", 
        "customAgent.licenseNumber", 
        "containerIndicator", 
        "aircraftInformationRegNumber",
        "aircraftInformationCountryCode.alpha2",
        "flightInformationDate",
        "flightInformationAirlineCode",
        "flightInformationFlightNumber",
        "flightInformationDate",
        "carrier.city",
        "carrierCountry.alpha2",
        "carrier.name");
    
    // Parsing runs only when the required-field check returns true, so an empty field is not also
    // reported for a bad format.
    if(validateRequiredField(epi, "", "", "checkPointArriveDateTime")) {
      parseDateTime(epi, "checkPointArriveDateTime");
    }
    // Declarant name, city and country are required unless DeclarantEqualFlag is present and true;
    // a missing flag counts as false.
    if (IsEmptyProcedures.isEmptyOrNull(epi,"DeclarantEqualFlag") || !((Boolean)Util.get(epi, "DeclarantEqualFlag"))) {
      if(IsEmptyProcedures.isEmptyOrNull(epi,"declarant.name")) {
        registerError("Поле \"Наименование лица, представившего предварительную информацию\" должно быть заполнено.","declarant.name","");
      }
      validateRequiredFields(epi,"","", "declarant.city",
                                        "declarantCountry.alpha2" );
    } 
    
    
    if(!Util.isEmptyOrNull(epi, "outNumber")) {
      String outNumber = Util.get(epi, "outNumber").toString();
      // A value such as "12/3" is rejected because of the slash.
      if(outNumber.contains("/")) registerError("Символ \"/\" не допустим в графе Исходящий номер регистрации документа","outNumber","");
    }
    validateWareConsigment(epi, extra, type);
    
    return errors();
  }
  
  /**
   * Only the parse acts as the check, and the reformatted string is discarded. Any exception,
   * including from a null or non-String value, registers the pattern error.
   */
  private void parseDateTime(Instance ins, String filed) {
    
    try {
    SimpleDateFormat sdf1 = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    format.format(sdf1.parse((String)Util.get(ins, filed)));
    }catch (Exception e) {
      registerError(new StringBuilder("Поле \"").append(Util.getSimpleDescription(ins, filed))
                                                 .append("\" должно соответствовать шаблону \"YYYY-MM-DDThh:mm:ss\"").toString(), filed,"");
      e.printStackTrace();
    }
  }
  
  private void validateWareConsigment(Instance decl, Map<String, Object> extra, Type type) {
    // An empty collection is reported, and iteration still runs whenever the collection is
    // non-null.
    if (Util.getCollectionSize(decl, "wareConsignment")==0) {
      registerError("Сведения о товарной партии должны быть заполнены.","wareConsignment","");
    } 
    Collection<Instance> waresConsigment = Util.getCollection(decl, "wareConsignment"); 
    if(waresConsigment!=null) {
      // Numbering starts at 1 and is set before each consignment is validated, so its errors carry
      // that position.
      Integer wareIndex = 1;
      beginSection ("wareConsignment", "Товарная партия № ");
      for(Instance wareConsigment: waresConsigment) {
        setIndexForSection("wareConsignment",wareIndex);
        wareIndex++;
        validateWarePart(wareConsigment, extra, type);
      }
      endSection("wareConsignment");
    }
  }
  
  private void validateWarePart(Instance wareConsigment,  Map<String, Object> extra, Type type ) {
    // Each consignment gets a fresh control sharing this control's nameResolver, and its errors
    // are appended here.
    errors().addAll(new EpiAirWareConsignmentControl().validate(nameResolver(), extra, type, wareConsigment));
  }
}
