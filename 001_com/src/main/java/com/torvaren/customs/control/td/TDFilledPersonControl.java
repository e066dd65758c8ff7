/*
 * Validates box 50 of a declaration instance, the filler data, by registering errors and warnings
 * through the inherited AbstractControl helpers and returning the inherited errors() result.
 * validate first runs the required-field, classifier and linked-field checks. It then compares
 * several filler dates with declarationDate, but only when that date is present. Last, it checks
 * the filler contact list. Contacts are checked inside a beginSection/endSection pair, and
 * validateContact sets each contact's section index before it inspects the phone format.
 */
package com.torvaren.customs.control.td;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

public class TDFilledPersonControl extends AbstractControl {

    private static final Logger LOG = Logger.getLogger(TDFilledPersonControl.class);

    /**
     * Правила контроля "Принципал" ( 50 графа )
     */
    @Override
    public List<ControlError> validate(Map<String, Object> params, Type forType, Instance instance) {

    	String [] typesOfEPI = new String []{ "TDImEPI", "TDTrEPI", "TDTrNoTsEPI" };
    	List<String> typesNameList = new ArrayList<String>(Arrays.asList(typesOfEPI));
    	boolean isEPI = typesNameList.contains(instance.getType().getName());

        // Read once here, it is passed to the classifier check and used as the reference for every
        // date comparison below.
        Date declarationDate = (Date) Util.get(instance, "declarationDate");

    	validateRequiredFields(instance, "Графа 50 \"Принципал\"", "ТД.50.1", "filler.surname", "filler.name", "declarationDate",
    			"fillerIdentityCardCountry.code", "fillerIdentityCardCountry.alpha2", "fillerIdentityCardCountry.short", "filler.position", "fillerIdentityCard.code");

		if (isEPI) {
        	validateClassifierCodeField(params, forType, declarationDate, instance, "Графа 50. Документ, удостоверяющий личность", "ТД.50-УЛ.1", "fillerIdentityCard");
        }

		validateLinkedFields(instance, "Графа 50. Доверенность", "ТД.50-Д.41", "filler.prDocNumber", "filler.prDocDate", "filler.prDocNumber", "filler.prDocDateOff");

		validateLinkedFields(instance, "Графа 50. Таможенный представитель", "ТД.50-ТП.1", "fillerContractNumber", "fillerContractDate", "fillerCertificateNumber.licenseNumber",
				"fillerIdCardRegCountry.code");

		// This error is raised only when all three power-of-attorney fields are empty; if any one
		// of them is filled, it is skipped.
		if(IsEmptyProcedures.isEmptyOrNull(instance, "filler.prDocNumber")
				&& IsEmptyProcedures.isEmptyOrNull(instance, "filler.prDocDate")
				&& IsEmptyProcedures.isEmptyOrNull(instance, "filler.prDocDateOff")){
			registerError("Графа 50. Доверенность. Поля \"Номер\", \"Дата выдачи\", \"Срок действия\", должны быть заполнены.", "filler.prDocNumber", "ТД.50");
		}

        // Without a declaration date, all date checks below are skipped, and no error is raised
        // for that here.
        if(declarationDate != null){

        	// This is only a warning: a declaration date earlier than the current date is allowed
        	// but flagged.
        	if(Util.getCurrentDate().after(declarationDate)){
                registerWarning("Графа 50. Обратите внимание. Текущая дата (" + Format.c(Util.getCurrentDate()) + ")"
                        + " больше, чем дата представления декларации в таможенный орган (" + Format.c(declarationDate) + ").", "declarationDate", "ТД.50.5");
            }


    		if(!IsEmptyProcedures.isEmptyOrNull(instance, "filler.dateOfGrant") && ((Date)Util.get(instance, "filler.dateOfGrant")).equals(declarationDate)){
        		 registerError("Графа 50. Документ, удостоверяющий личность. Дата выдачи документа ("
        				 + Format.c((Date)Util.get(instance, "filler.dateOfGrant"))
                         + ") должна быть меньше, чем дата представления декларации в таможенный орган (" + Format.c(declarationDate) + ").", "filler.dateOfGrant", "ТД.50.6");
        	}


        	if(!IsEmptyProcedures.isEmptyOrNull(instance, "filler.prDocDate") && ((Date)Util.get(instance, "filler.prDocDate")).after(declarationDate)){
        		 registerError("Графа 50. Доверенность. Дата выдачи документа, удостоверяющего полномочия ("
        				 + Format.c((Date)Util.get(instance, "filler.prDocDate"))
                         + "), должна быть меньше либо равна дате составления ТД (" + Format.c(declarationDate) + ").", "filler.prDocDate", "ТД.50.7");
        	}


        	// !after means an expiry date equal to the declaration date also fails. The power of
        	// attorney must still be valid after that day.
        	if(!IsEmptyProcedures.isEmptyOrNull(instance, "filler.prDocDateOff") && !((Date)Util.get(instance, "filler.prDocDateOff")).after(declarationDate)){
        		 registerError("Графа 50. Доверенность. Срок действия документа, удостоверяющего полномочия ("
        				 + Format.c((Date)Util.get(instance, "filler.prDocDateOff"))
                         + "), должен быть больше, чем дата составления ТД (" + Format.c(declarationDate) + ").", "filler.prDocDateOff", "ТД.50.8");
        	}

        	// !before rejects a contract date on or after the declaration date. Only strictly
        	// earlier dates pass.
        	if(!IsEmptyProcedures.isEmptyOrNull(instance, "fillerContractDate") && !((Date)Util.get(instance, "fillerContractDate")).before(declarationDate)){
       		 registerError("Графа 50. Таможенный представитель. Дата выдачи договора с таможенным представителем ("
       				 + Format.c((Date)Util.get(instance, "fillerContractDate"))
                        + ") должна быть меньше, чем дата представления декларации в таможенный орган (" + Format.c(declarationDate) + ").", "fillerContractDate", "ТД.50.9");
        	}

        	if(!IsEmptyProcedures.isEmptyOrNull(instance, "filler.dateOfGrant")
        			&& ((Date)Util.get(instance, "filler.dateOfGrant")).after(declarationDate)
        			&& !((Date)Util.get(instance, "filler.dateOfGrant")).equals(declarationDate)){
        		registerError("Графа 50. Документ, удостоверяющий личность. Дата выдачи ("
        				 + Format.c((Date)Util.get(instance, "filler.dateOfGrant"))
                         + ") должна быть меньше даты составления ТД (" + Format.c(declarationDate) + ").", "filler.dateOfGrant", "ТД.50.4");
        	}

        }
        // Both null and an empty collection fall into this branch. The contact section is opened
        // only when there is at least one contact.
        if(Util.getCollection(instance,"TDContactListFiller")==null || Util.getCollection(instance,"TDContactListFiller").size()==0){
            registerError("Графа 50 \"Принципал\". Контактные реквизиты должны быть заполнены.", "TDContactListFiller", "ТД.50.10");

        } else {
            Collection<Instance> contacts = Util.getCollection(instance,"TDContactListFiller");
            this.beginSection("TDContactListFiller","Контакт графа54 №: ");
                        validateContact(instance, "TDContactListFiller", contacts, "Контанты заполнителя должны быть заполнены");
            this.endSection("TDContactListFiller");
        }
        return errors();
    }
    /**
     * Each contact's sortIndex is passed to setIndexForSection, and only contacts whose code is TE
     * or FX have their contact value checked against the phone pattern. The contactsrequired
     * argument is not read in this body.
     */
    protected void validateContact(Instance instance, String cn,
            Collection<Instance> contacts, String contactsrequired) {
        for (Instance contact : contacts) {
            Short index = ((Short) Util.get(contact, "sortIndex"));
            // A missing sortIndex is logged and replaced by 0, so the contact is still checked
            // under index 0.
            if(index==null){
                LOG.warn("Index in "+cn+" is null");
                index=0;
            }
            this.setIndexForSection(cn, index);
            // The 1/0 terms combined with bitwise & give a non-zero result only when both code and
            // contact are non-null.
            if(((Util.get(contact, "code")!=null?1:0) & ((Util.get(contact, "contact")!=null?1:0))) != 0){
                String code = (String)Util.get(contact, "code");
                if(!(code.equals("TE")||code.equals("FX"))) continue;
                // String.matches needs the whole value to match. For example, "+375 29 1234567"
                // passes: optional plus, 375, space, 29, space, 1234, then at least one more
                // character. "375 29 1234" fails, because .+? needs one further character.
                String pattern = "\\+?\\d{3}\\s\\d{2}\\s\\d{4}.+?";
                String number = (String)Util.get(contact, "contact");
                if(!number.matches(pattern)){
                                registerError("Неверный формат номера телефона или телефакса", "contact", "td");
                }
            }
        }
    }
}
