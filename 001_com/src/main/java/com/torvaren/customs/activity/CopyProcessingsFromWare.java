/*
 * Copies the processing data of the ware open in the form onto every other ware of the same
 * declaration. process first applies the submitted values to that ware, then reads two request
 * flags into fields that the table helpers and fillByMainPageData consult. For each other ware it
 * copies the listed scalar fields and rebuilds the processing tables from new rows. When the fill
 * flag is set, main-page data is moved into processing fields on the source before copying, and on
 * each target afterwards.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class CopyProcessingsFromWare implements Activity {

    /**
     * Field paths copied one to one by setProcessingFields.
     */
    private String[] fieldNames = new String[]{
        "processingPeriod",
        "processingPlace",
        "ProcessingPlCountry",
        "ProcessingPlCountry.code",
        "ProcessingPlCountry.alpha2",
        "ProcessingPlCountry.short",
        "prcPlPostalCode",
        "prcPlRegion",
        "prcPlCity",
        "prcPlStreetHouse",
        "prcPlHouse",
        "prcPlRoomNumber",
        "PrcOrgLanguage.alpha2",
        "processingOrg.code",
        "processingOrg.name",
        "ProcessingOrgCountryCode",
        "ProcessingOrgCountryCode.code",
        "ProcessingOrgCountryCode.alpha2",
        "ProcessingOrgCountryCode.short",
        "processingOrg.postalCode",
        "processingOrg.region",
        "processingOrg.city",
        "processingOrg.streetHouse",
        "processingOrg.house",
        "processingOrg.room",
        "processingOrgIdCard",
        "PrcOrgIdCardCode.code",
        "processingOrgIdCard.number",
        "processingOrgIdCard.dateOfGrant",
        "processingOrgIdCard.FIO",
        "processingOrgIdCard.numberRB",
        "processingDocNumber",
        "processingDocDate",
        "processingCode.code",
        "processingWareQuantity",
        "MeasureUnitQualifierCode.code",
        "MeasureUnitQualifierCode.short",
        "processingKindCode"
    };

    /**
     * When true, each target table being copied into has its existing rows deleted and removed
     * before the source rows are added; when false, the copies are appended to the rows already
     * there.
     */
    private boolean isCopyWithReplace = false;

    /**
     * When true, the four main-page fields are moved into processing fields on the source ware and
     * again on each target.
     */
    private boolean isFillByMainPageData = false;

    @SuppressWarnings("unchecked")
    @Override
    public void process(Context ctx,
                        ActionMapping mapping,
                        HttpServletRequest request,
                        HttpServletResponse response,
                        Parameters param)
        throws Exception {

        param.getParameterValue("data");
        Form form = (Form) ctx.getSessionObject("_form");
        // Applies the submitted values first, so the copy includes edits that have not been saved
        // yet.
        form.update(param);
        Instance ware = form.getInstance();
        
        // This list also contains the source ware itself, which the loop below skips.
        final Collection<Instance> listOfWares = (Collection<Instance>) Util.get(ware, "declaration.wares");

        String copyWithReplase = param.getParameterValue("copyAndReplace");
        // Boolean.valueOf returns true only for "true" in any letter case; a missing parameter
        // gives false.
        isCopyWithReplace = Boolean.valueOf(copyWithReplase);

        String fillByMainPageData = param.getParameterValue("fillByMainPageData");
        isFillByMainPageData = Boolean.valueOf(fillByMainPageData);

        
        // Filling the source first means its processing code, quantity and unit are copied as
        // well, because missing codes have become empty strings, which setSameFields treats as
        // values.
        if (isFillByMainPageData) {
            fillByMainPageData(ware);
        }


        for(Instance to : listOfWares) {
            if(!to.equals(ware)){   //Не перезаписываем себя
                setProcessingFields(ware, to, fieldNames);
                setDTProcessingTables(ware, to, "DTRateOutputWare", "outputRate");
                setDTProcessingTables(ware, to, "DTProcessingWareDescription", "description");
                setDTProcessingTables(ware, to, "DTSubstitute", "Substitute");
                setDTProcessingTables(ware, to, "DTWareIdMethod", "idMethodType");
                setDTProcessingTablesMultipleFields(ware, to, "DTProcessingHeels");
                setDTProcessingTablesMultipleFields(ware, to, "DTProcessingWaste");
                setDTProcessingOrgTables(ware, to);
                
                // Each target then overwrites those copied fields with values taken from its own
                // main page.
                if (isFillByMainPageData) {
                    fillByMainPageData(to);
                }
            }
        }
    }

    /**
     * Rebuilds the target's DTProcessingOrg table from new rows of each source row's type,
     * carrying a fixed set of organisation, country, identity-card and language fields. An empty
     * or absent source table leaves the target untouched, even in replace mode.
     */
    @SuppressWarnings("unchecked")
	private void setDTProcessingOrgTables(Instance from, Instance to) {
		final Collection<Instance> listFrom = (Collection<Instance>) Util.get(from, "DTProcessingOrg");
		final Collection<Instance> listTo = (Collection<Instance>) Util.get(to, "DTProcessingOrg");
		if (listFrom != null && listFrom.size() > 0) {
			if (isCopyWithReplace) {
				// The old rows are deleted while the collection still holds them, and only after
				// that is the collection emptied.
				clearList(listTo);
				listTo.clear();
			}
			for (Instance fromInstance : listFrom) {
				Instance newProcessingOrg = fromInstance.getType().newInstance();
				Util.set(newProcessingOrg, Util.get(fromInstance, "processingOrg.name"), "processingOrg.name");
				Util.set(newProcessingOrg, Util.get(fromInstance, "processingOrg.code"), "processingOrg.code");
				Util.set(newProcessingOrg, Util.get(fromInstance, "processingOrg.postalCode"), "processingOrg.postalCode");
				Util.set(newProcessingOrg, Util.get(fromInstance, "processingOrg.region"), "processingOrg.region");
				Util.set(newProcessingOrg, Util.get(fromInstance, "processingOrg.city"), "processingOrg.city");
				Util.set(newProcessingOrg, Util.get(fromInstance, "processingOrg.streetHouse"), "processingOrg.streetHouse");
				Util.set(newProcessingOrg, Util.get(fromInstance, "processingOrg.house"), "processingOrg.house");
				Util.set(newProcessingOrg, Util.get(fromInstance, "processingOrg.room"), "processingOrg.room");
				Util.set(newProcessingOrg, Util.get(fromInstance, "ProcessingOrgCountryCode.code"), "ProcessingOrgCountryCode.code");
				Util.set(newProcessingOrg, Util.get(fromInstance, "ProcessingOrgCountryCode.alpha2"), "ProcessingOrgCountryCode.alpha2");
				Util.set(newProcessingOrg, Util.get(fromInstance, "ProcessingOrgCountryCode.short"), "ProcessingOrgCountryCode.short");
				Util.set(newProcessingOrg, Util.get(fromInstance, "processingOrgIdCard.number"), "processingOrgIdCard.number");
				Util.set(newProcessingOrg, Util.get(fromInstance, "processingOrgIdCard.numberRB"), "processingOrgIdCard.numberRB");
				Util.set(newProcessingOrg, Util.get(fromInstance, "processingOrgIdCard.dateOfGrant"), "processingOrgIdCard.dateOfGrant");
				Util.set(newProcessingOrg, Util.get(fromInstance, "processingOrgIdCard.FIO"), "processingOrgIdCard.FIO");
				Util.set(newProcessingOrg, Util.get(fromInstance, "PrcOrgLanguage.alpha2"), "PrcOrgLanguage.alpha2");
				Util.set(newProcessingOrg, Util.get(fromInstance, "PrcOrgIdCardCode.code"), "PrcOrgIdCardCode.code");
				listTo.add(newProcessingOrg);
			}
		}
    }

	/**
	 * Moves main-page values into processing fields on the same ware: the nomenclature code, the
	 * STZ quantity, and the STZ unit code and short name.
	 */
	private void fillByMainPageData(Instance ware) {
        setSimplefields(ware, "nomenclature.code", "processingCode.code");
        setSimplefields(ware, "STZQuantity", "processingWareQuantity");
        setSimplefields(ware, "unitSTZ.code", "MeasureUnitQualifierCode.code");
        setSimplefields(ware, "unitSTZ.short", "MeasureUnitQualifierCode.short");

    }

    /**
     * Copies the value at path from to path to within one instance. A missing value clears the
     * target, setting null for STZQuantity and an empty string for any other path. For example, a
     * missing unitSTZ.code sets MeasureUnitQualifierCode.code to "".
     */
    private void setSimplefields(Instance ins, String from, String to) {
        if (Util.get(ins, from) != null) {
            Util.set(ins, Util.get(ins, from), to);
        } else {
            if (from.equals("STZQuantity")) {
                Util.set(ins, null, to);
            } else {
                Util.set(ins, "", to);
            }
        }

    }

    private void setProcessingFields(Instance from, Instance to, String[] fieldNames) {
        for(String name : fieldNames) {
            setSameFields(from, to, name);
        }
    }

    /**
     * Only non-null values are copied, so a field that is empty on the source never wipes data on
     * the target.
     */
    private void setSameFields(Instance from, Instance to, String fieldName) {
        if (Util.get(from, fieldName) != null) {
            Util.set(to, Util.get(from, fieldName), fieldName);
        }
    }

    /**
     * Handles tables whose rows carry a single field: each source row becomes a new row of the
     * same type holding only fieldName. For example, DTSubstitute rows copy Substitute alone.
     * Replace mode and the empty-source rule work as in setDTProcessingOrgTables.
     */
    @SuppressWarnings("unchecked")
    public void setDTProcessingTables(Instance from, Instance to, String tableName, String fieldName) {
        final Collection<Instance> listFrom = (Collection<Instance>) Util.get(from, tableName);
        final Collection<Instance> listTo = (Collection<Instance>) Util.get(to, tableName);
        if (listFrom != null && listFrom.size() > 0) {
            if (isCopyWithReplace) {
                clearList(listTo);
                listTo.clear();
            }
            for (Instance fromInstance : listFrom) {
                Instance rateOutputWare = fromInstance.getType().newInstance();
                Util.set(rateOutputWare, Util.get(fromInstance, fieldName), fieldName);
                listTo.add(rateOutputWare);
            }
        }
    }

    /**
     * Works like setDTProcessingTables, but each new row copies five fields: nomenclature code,
     * description, quantity, and measure unit code and short name. Null values are copied too.
     */
    @SuppressWarnings("unchecked")
    public void setDTProcessingTablesMultipleFields(Instance from, Instance to, String tableName) {
        final Collection<Instance> listFrom = (Collection<Instance>) Util.get(from, tableName);
        final Collection<Instance> listTo = (Collection<Instance>) Util.get(to, tableName);
        if (listFrom != null && listFrom.size() > 0) {
            if (isCopyWithReplace) {
                clearList(listTo);
                listTo.clear();
            }
            for (Instance fromInstance : listFrom) {
                Instance rateOutputWare = fromInstance.getType().newInstance();
                Util.set(rateOutputWare, Util.get(fromInstance, "nomenclature.code"), "nomenclature.code");
                Util.set(rateOutputWare, Util.get(fromInstance, "description"), "description");
                Util.set(rateOutputWare, Util.get(fromInstance, "wareQuantity"), "wareQuantity");
                Util.set(rateOutputWare, Util.get(fromInstance, "MeasureUnitQualifierCode.code"), "MeasureUnitQualifierCode.code");
                Util.set(rateOutputWare, Util.get(fromInstance, "MeasureUnitQualifierCode.short"), "MeasureUnitQualifierCode.short");
                listTo.add(rateOutputWare);
            }
        }
    }

    /**
     * Calls delete() on each row; a null list is ignored, and emptying the collection is left to
     * the caller.
     */
    private void clearList(Collection<Instance> listToRemove) {
        if (listToRemove != null) {
            for (Instance instance : listToRemove) {
                instance.delete();
            }
        }
    }

}
