/*
 * Validates the main section of the declaration and then runs the two contact sub-controls. Their
 * errors are merged into this control's list. validate first checks that seven required
 * declaration fields are non-empty, then the declarant's contacts, then the separate division's
 * contacts. Each sub-control is created fresh and validated on the same instance, currentState and
 * type. Its returned errors are appended to errors(), so the result lists main-field errors first,
 * then contact errors, then branch-contact errors.
 */
package com.torvaren.customs.control.nnc;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Основная секция
 */
public class NncControl extends AbstractControl {
    private static final int WEIGHT_SCALE = 6;
    private static final int COST_SCALE = 2;
    private static final int CURRENCY_SCALE = 4;

    @Override
    public List<ControlError> validate(Map<String, Object> currentState, Type type, Instance in) {
        // The call order sets the order of errors in the returned list. Main fields come first
        // because their errors are registered directly, before the sub-controls' lists are
        // appended.
        validateDeclarationPart(in,currentState,type);

        validateContactsNnc(in,currentState,type);
        validateContactsBranch(in,currentState,type);

        return errors();
    }

    /**
     * 1. Основная секция
     */
    protected void validateDeclarationPart(Instance decl, Map<String, Object> currentState, Type type){
       // Each field is tested separately, so every empty field adds its own error. The third
       // argument is an empty string here, while the contact sub-controls pass "nnc".
       if(IsEmptyProcedures.isEmptyOrNull(decl,"regNum")) {
           registerError("Поле регисрационный номер ДТ должно быть заполнено.", "regNum", "");
       }
        if(IsEmptyProcedures.isEmptyOrNull(decl, "regNumNotice")) {
            registerError("Поле «Рег.номер УВР» должно быть заполнено.", "regNumNotice", "");
       }
       if(IsEmptyProcedures.isEmptyOrNull(decl,"declarantIdentityCard")) {
           registerError("Поле «Код вида документа» должно быть заполнено.","declarantIdentityCard","");
       }
       if(IsEmptyProcedures.isEmptyOrNull(decl,"outNumber")) {
           registerError("Поле «Номер документа» должно быть заполнено.","outNumber","");
       }
       if(IsEmptyProcedures.isEmptyOrNull(decl,"declarantOrgRegCountryCode")){
           registerError("Поле «Страна» должно быть заполнено.","declarantOrgRegCountryCode","");
       }
       // The keys "filler.surname" and "filler.name" are passed to isEmptyOrNull exactly as
       // written.
       if(IsEmptyProcedures.isEmptyOrNull(decl,"filler.surname")){
           registerError("Поле «Фамилия» должно быть заполнено.","filler.surname","");
       }
       if(IsEmptyProcedures.isEmptyOrNull(decl,"filler.name")){
           registerError("Поле «Имя» должно быть заполнено.","filler.name","");
       }
    }
    /**
     * 2. Контактная секция
     */
    private void validateContactsNnc(Instance decl, Map<String, Object> currentState, Type type){
        // A new NncControlContacts instance keeps its own error list. If NNCContactListDeclarant
        // is missing or empty, that list comes back without contact errors and nothing is added.
        errors().addAll(new NncControlContacts().validate(currentState,type,decl));
    }
    /**
     * 3. Контакты обособленного подразделения
     */
    private void validateContactsBranch(Instance decl, Map<String, Object> currentState, Type type){
        // The branch check runs after the declarant contact check. Its errors are appended last,
        // in the same way as above.
        errors().addAll(new NncContactsSeparateDivision().validate(currentState,type,decl));
    }

}
