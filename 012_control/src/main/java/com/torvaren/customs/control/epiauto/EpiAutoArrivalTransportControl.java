/*
 * Checks a transport entry of a declaration: required fields, whether the registration-country and
 * vehicle-make codes exist in their classifiers on the declaration date, and the VIN's length and
 * characters. The declaration date is read first because both classifier lookups filter by it.
 * Problems are collected through registerError and registerWarning and returned together from
 * errors().
 */
package com.torvaren.customs.control.epiauto;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.ControlProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.attribute.ComponentAttribute;
import org.configurator.collection.PageableCollection;
import org.configurator.type.PredictableType;

/**
 * Контроль транспортного средства.
 */
public class EpiAutoArrivalTransportControl extends AbstractControl {
    
    @Override
    public List<ControlError> validate(Map<String, Object> attributes, Type type, Instance transport) {
        // Both title arguments are empty, so these paths are checked with no group title; the
        // checks below run whatever this reports.
        validateRequiredFields(transport, "", "", "transportDetails.transportIdentifier"
                , "transportNationality.alpha2", "transportType.code", "transportDetails.vin", "transportMark.code");
        
        Instance decl; 
        // Transport details sit under a main consignment, so their declaration is two steps away;
        // any other transport instance links to it directly.
        if(Util.instanceOf(transport, "EpiAutoTransportDetails")){
            Instance wareMainConsignment = (Instance)Util.get(transport, "wareMainConsignment");
            decl = (Instance)Util.get(wareMainConsignment, "declaration");
        }else{
            decl = (Instance) Util.get(transport, "declaration");
        }
        
	// Set as both onDate and offDate in the lookups below, so the declaration date decides which
	// classifier entries can match.
	Date validationDate = (Date) Util.get(decl, "declarationDate");
	        
        { //Код страны регистрации
            Instance transportNationality = (Instance) Util.get(transport, "transportNationality");
            ComponentAttribute transportNationalityAttr = (ComponentAttribute) transport.getType().getAttribute("transportNationality");
            // Util.copy receives the stored value and a new instance of the attribute's basis
            // type; its result, not the transport's own component, gets the dates and serves as
            // the query example.
            transportNationality = Util.copy(transportNationality, transportNationalityAttr.getBasisType().newInstance());
            Util.set(transportNationality, validationDate, "onDate");
            Util.set(transportNationality, validationDate, "offDate");
            PredictableType transportNationalityCt = (PredictableType) transportNationality.getType();
            transportNationalityCt.setPageSize(10);
            // Only whether any entry comes back is checked, so the page size just bounds what is
            // fetched.
            PageableCollection<Instance> transportNationalityCol = (PageableCollection) transportNationalityCt.filterByExample("OnOff", transportNationality).getInstances();
            if (transportNationalityCol.size() == 0) {
                registerError("Поле \"Код страны регистрации ТС\": такого значения в классификаторе не найдено.", "transportNationality.alpha2", "");
            }
        }
        { //Код марки транспортного средства
            Instance transportMark = (Instance) Util.get(transport, "transportMark");
            ComponentAttribute transportMarkAttr = (ComponentAttribute) transport.getType().getAttribute("transportMark");
            transportMark = Util.copy(transportMark, transportMarkAttr.getBasisType().newInstance());
            Util.set(transportMark, validationDate, "onDate");
            Util.set(transportMark, validationDate, "offDate");
            PredictableType transportMarkCt = (PredictableType) transportMark.getType();
            transportMarkCt.setPageSize(10);
            PageableCollection<Instance> transportMarkCol = (PageableCollection) transportMarkCt.filterByExample("OnOff", transportMark).getInstances();
            if (transportMarkCol.size() == 0) {
                registerError("Поле \"Код марки транспортного средства\": такого значения в классификаторе не найдено.", "transportMark.code", "");
            }
        }
        
        // An empty or missing VIN skips both checks; its absence is already covered by the
        // required-field check.
        if (!IsEmptyProcedures.isEmptyOrNull(transport, "transportDetails.vin")) {
            String vin = (String) Util.get(transport, "transportDetails.vin");
            // A wrong length is only a warning and the character check still runs, so a
            // 16-character VIN with a lowercase letter gets both.
            if(vin.length()!=17){
                registerWarning("Номер шасси / VIN должен содержать 17 символов.",
                    "transportDetails.vin",
                    "ДТ.18-ТС.3");
            }
            // The pattern matches anything except digits and uppercase Latin letters other than I,
            // O and Q; whatever is found is quoted in the error.
            String notValidSymbols = ControlProcedures.getNotValidSymbols(vin, "[^A-HJ-NPR-Z0-9]");
            if(!"".equals(notValidSymbols)){
                registerError("Номер шасси / VIN содержит некорректный(-ые) символ(-ы): "
                    +notValidSymbols+".", 
                    "transportDetails.vin",
                    "ДТ.18-ТС.4");
            }
        }
        
        return errors();
    }
    
}
