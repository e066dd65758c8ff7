/*
 * Checks one foreign-trade participant in a declaration, with every field path formed by appending
 * a suffix to the prefix given to the constructor. The constructor stores the declaration, the
 * classifier map and type, the shared error list and the rule numbering, and it reads the
 * declaration date once. validate() then runs checks in a fixed order; fullCountryCheck handles
 * both the registration country and the branch country. Each failure is added to the list passed
 * to the constructor, under the code errorPrefix plus startRuleIndex plus an offset from 0 to 6.
 * The inherited validate(map, type, in) is not used for this and returns null.
 */
package com.torvaren.customs.control.common;

import com.torvaren.customs.control.ChainNameResolver;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Проверка участника ВЭД в декларации
 *
 */
public class SubjectControls extends CommonControl
{
    private final List<ControlError> errors;
    private final ChainNameResolver nameResolver;
    private final String prefix;
    private final Instance decl;
    private final String gName;
    private final String errorPrefix;
    private final Integer startRuleIndex;
    private final Date declarationDate;
    private final Map<String, Object> map;
    private final Type type;

    public SubjectControls(List<ControlError> errors, ChainNameResolver nameResolver, final Map<String, Object> map,
                           final Type type, final Instance decl, String prefix, String gName, String errorPrefix, Integer startRuleIndex)
    {
        this.errors = errors;
        this.nameResolver = nameResolver;

        this.prefix = prefix;
        this.decl = decl;
        this.gName = gName;
        this.errorPrefix = errorPrefix;
        this.startRuleIndex = startRuleIndex;
        // Read once here and passed as the reference date to every classifier lookup in validate()
        // and fullCountryCheck.
        this.declarationDate = (Date) Util.get(decl, "declarationDate");
        this.map = map;
        this.type = type;
    }

    public void validate()
    {

        // Only a filled code is checked, so an absent code raises no error; the value is cast to
        // String before Util.checkUUID.
        if(!IsEmptyProcedures.isEmptyOrNull(decl, prefix + ".code") && !Util.checkUUID((String) Util.get(decl, prefix + ".code")))
        {
            registerError(gName + " - УНП должно соответствовать структуре", prefix + ".code", startRuleIndex);
        }

        // Reports under rules startRuleIndex+1 and +2; with startRuleIndex 10 these are rules 11
        // and 12.
        fullCountryCheck(prefix + "OrgRegCountryCode", gName, startRuleIndex + 1);


        // The document type code is checked against the classifier by date only when it is filled;
        // a failure is reported as rule +3.
        if(!IsEmptyProcedures.isEmptyOrNull(decl, prefix + "IdentityCard.code") &&
                !ClassifierProcedures.isValidCodeInClassifier(map, type, decl, prefix + "IdentityCard", declarationDate))
        {
            registerError(gName + " (физ. лицо) - Код вида документа должен соответствовать классификатору", prefix + "IdentityCard.code", startRuleIndex + 3);
        }


        // Branch checks run only when the branch name is filled; otherwise rules +4 to +6 are
        // never reported.
        if(!IsEmptyProcedures.isEmptyOrNull(decl, prefix + "Branch.name"))
        {
            fullCountryCheck(prefix + "OrgBranchCountry", gName + " (обособленное подразделение)", startRuleIndex + 4);

            if(!IsEmptyProcedures.isEmptyOrNull(decl, prefix + "Branch.code") && !Util.checkUUID((String) Util.get(decl, prefix + "Branch.code")))
            {
                registerError(gName + " (обособленное подразделение) - УНП должно соответствовать структуре", prefix + "Branch.code", startRuleIndex + 6);
            }
        }

    }

    /**
     * Builds the rule code by string concatenation: errorPrefix "R" and rule 5 give "R5". Every
     * error goes to the shared list through the inherited method, with the constructor's name
     * resolver.
     */
    private void registerError(String msgText, String name, Integer rule)
    {
        registerError(errors, msgText, name, errorPrefix + rule, null, nameResolver);
    }

    /**
     * Returns null; callers must build the object and call validate() to get errors through the
     * list passed to the constructor.
     */
    @Override
    public List<ControlError> validate(Map<String, Object> map, org.configurator.Type type, org.configurator.Instance in)
    {
        return null;
    }

    @Override
    public short getControlType()
    {
        return 2;
    }

    @Override
    public short getSeverity()
    {
        return 1;
    }

    /**
     * The parameters shadow the fields with the same names, so paths and messages use the country
     * prefix passed in. A missing alphabetic code stops further checks, and so does one not found
     * in the classifier. Otherwise the name and the numeric code are compared with the classifier
     * entry.
     */
    private void fullCountryCheck(final String prefix, String gName, Integer startRuleIndex)
    {
        if(IsEmptyProcedures.isEmptyOrNull(decl, prefix + ".alpha2"))
        {
            registerError(gName + " - Буквенный код страны должен быть заполнен", prefix + ".alpha2", startRuleIndex);

        }
        else
        {
            Instance country = (Instance) ClassifierProcedures.getValidCountryTSClassifierByAlpha2(map, decl, type, prefix + ".alpha2", declarationDate);
            if(country == null)
            {
                registerError(gName + " - Буквенный код страны должен соответствовать классификатору", prefix + ".alpha2", startRuleIndex);
            }
            else
            {
                // Uses the classifier value's equals method, so a missing name in the declaration
                // is reported as a mismatch.
                if(!(Util.get(country, "short")).equals(Util.get(decl, prefix + ".short")))
                {
                    registerError(gName + " - Название страны должно соответствовать классификатору", prefix + ".short", startRuleIndex + 1);
                }

                // A missing numeric code is accepted; a wrong one is reported under the base rule,
                // not +1.
                if(Util.get(decl, prefix + ".code") != null && !(Util.get(country, "code")).equals(Util.get(decl, prefix + ".code")))
                {
                    registerError(gName + " - Цифровой код страны должен соответствовать буквенному коду", prefix + ".code",
                                  startRuleIndex);
                }
            }
        }
    }
}
