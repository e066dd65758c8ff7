/*
 * Copies chosen attributes of the group-information record open in the session form into a new
 * group-information record, and adds that record to each selected ware of the same declaration.
 * The source record's "ware" leads to the declaration, and the value type of the declaration's
 * "wares" attribute is used to load each ware by id. If clearDocs is "1", the presented-document
 * rows of those wares are first deleted through DeleteAllRecordsInAllWares, and each ware's
 * existing group-information collection is emptied. After the new record is added, every record in
 * the collection is renumbered by sortIndex from 1, and the ware is stored.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;

/**
* Копирование реквизитов из группы информации о товаре
* @param parameters - идентификаторы реквизитов
* @param idsWares - идентификаторы выделенных товаров
* @param clearDocs - признак удаления
*/
public class DTCopyWareGroupInformation implements Activity {

	@SuppressWarnings("unchecked")
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		Form form = (Form)ctx.getSessionObject("_form");
		Instance wareGroupInformationOrigin = form.getInstance();
		Instance wareFromGroup = (Instance)Util.get(wareGroupInformationOrigin, "ware");
		Instance decl = (Instance)Util.get(wareFromGroup, "declaration");
		// The "parameters" value is not the list of codes; it is the name of the request parameter
		// that carries them. The same holds for "idsWares" below.
		String[] iid_params = param.getParameterValues(param.getParameterValue("parameters"));
		Boolean clearDocs = "1".equals(param.getParameterValue("clearDocs")) ? true : false;
		String[] iid_wares = param.getParameterValues(param.getParameterValue("idsWares"));
		// The SQL delete runs once for all selected wares, before the loop, so it happens even
		// when no attribute codes were sent.
		if(clearDocs && iid_wares != null){
			DeleteAllRecordsInAllWares.deleteInSelectedWaresAllRecords(
					request, iid_wares, "VDTPresentedDoc");
			}
		if (iid_params != null && iid_wares != null) {
			for (int i = 0; i < iid_wares.length; i++) {
				Type type = getType(decl, "wares");
				// A non-numeric id makes parseLong throw, which stops the loop; wares handled
				// before it stay stored.
				long id = Long.parseLong(iid_wares[i]);
				Instance ware = type.getInstance(id);
				Collection<Instance> wareGroupInformation = (Collection<Instance>)Util.get(ware, "DTWareGroupInformation");
				if(clearDocs){
					// With clearDocs set, the ware ends up holding only the record created below.
					wareGroupInformation.clear();
				}
				Type wareGroupInformationType = getType(ware, "DTWareGroupInformation");
				// Each ware gets its own new record, filled only with the selected fields. Codes
				// outside 1–14 are ignored, and a repeated code just sets the same fields again.
				Instance groupInformation = wareGroupInformationType.newInstance();
				for (int j = 0; j < iid_params.length; j++) {
					if (iid_params[j].equals("1")) {
						setSamefields(groupInformation, wareGroupInformationOrigin, "description");
					}
					if (iid_params[j].equals("2")) {
						setSamefields(groupInformation, wareGroupInformationOrigin, "positionNumber");
					}
					if (iid_params[j].equals("3")) {
						setSamefields(groupInformation, wareGroupInformationOrigin, "manufacturer");
					}
					if (iid_params[j].equals("4")) {
						setSamefields(groupInformation, wareGroupInformationOrigin, "tradeMark");
					}
					if (iid_params[j].equals("5")) {
						setSamefields(groupInformation, wareGroupInformationOrigin, "goodsMark");
					}
					if (iid_params[j].equals("6")) {
						setSamefields(groupInformation, wareGroupInformationOrigin, "goodsModel");
					}
					if (iid_params[j].equals("7")) {
						setSamefields(groupInformation, wareGroupInformationOrigin, "goodsMarking");
					}
					if (iid_params[j].equals("8")) {
						setSamefields(groupInformation, wareGroupInformationOrigin, "goodsStandard");
					}
					if (iid_params[j].equals("9")) {
						// Code "9" copies two fields, serialNumber and imei. Code "13" copies the
						// measure-unit qualifier's description and code through dotted paths.
						setSamefields(groupInformation, wareGroupInformationOrigin, "serialNumber");
						setSamefields(groupInformation, wareGroupInformationOrigin, "imei");
					}
					if (iid_params[j].equals("10")) {
						setSamefields(groupInformation, wareGroupInformationOrigin, "goodsSort");
					}
					if (iid_params[j].equals("11")) {
						setSamefields(groupInformation, wareGroupInformationOrigin, "dateIssue");
					}
					if (iid_params[j].equals("12")) {
						setSamefields(groupInformation, wareGroupInformationOrigin, "goodsQuantity");
					}	
					if (iid_params[j].equals("13")) {
						setSamefields(groupInformation, wareGroupInformationOrigin, "MeasureUnitQualifierName.description");
						setSamefields(groupInformation, wareGroupInformationOrigin, "MeasureUnitQualifierName.code");
					}			
					if (iid_params[j].equals("14")) {
						// Code 14 copies the wood-product fields; each quantity is copied with its
						// unit's short name and unit code.
						String[] fieldsNames = {
								"woodSortiment", 
								"woodKind", 
								"productSortName",
								"allowanceLengthQuantity", "allowanceLengthUnit.short", "allowanceLengthUnit.code",
								"allowanceWidthQuantity", "allowanceWidthUnit.short", "allowanceWidthUnit.code",
								"allowanceHeightQuantity", "allowanceHeightUnit.short", "allowanceHeightUnit.code",							
								"deviationLengthQuantity", "deviationLengthUnit.short", "deviationLengthUnit.code",
								"deviationWidthQuantity", "deviationWidthUnit.short", "deviationWidthUnit.code",
								"deviationHeightQuantity", "deviationHeightUnit.short", "deviationHeightUnit.code",
								"diameterMinRangeQuantity", "diameterMinRangeUnit.short", "diameterMinRangeUnit.code",
								"diameterMaxRangeQuantity", "diameterMaxRangeUnit.short", "diameterMaxRangeUnit.code",
								"contractVolumeQuantity", "contractVolumeUnit.short", "contractVolumeUnit.code",
								"factVolumeQuantity", "factVolumeUnit.short", "factVolumeUnit.code"
						};
						List<String> fieldsNamesList = Arrays.asList(fieldsNames);
						for(String fieldName : fieldsNamesList){
							setSamefields(groupInformation, wareGroupInformationOrigin, fieldName);								
						}
					}
				}														
				wareGroupInformation.add(groupInformation);
				// The record is added to the ware's collection first and then stored.
				groupInformation.store();
				// Проставим номера по порядку
				List list = new ArrayList(wareGroupInformation);
				wareGroupInformation.clear();
				wareGroupInformation.addAll(list);
				// Pre-increment numbers the records from 1. For example, two old records plus the
				// new one get 1, 2 and 3, and each is stored again.
				short sortIndex = 0;
				for (Instance in : wareGroupInformation) {
				Util.set(in, new java.lang.Short(++sortIndex), "sortIndex");
				in.store();
				}
				ware.store();
			}	
		}
	}

	/**
	 * Returns the value type of the named attribute of the instance's type. This is how wares are
	 * looked up by id and how new group-information instances are created.
	 */
	private Type getType(Instance in, String name) {
	        Type type = in.getType();
		Attribute attr = type.getAttribute(name);
		return attr.getValueType();
	}

	/**
	 * Copies only a non-null source value, so a null in the source leaves the target field at its
	 * current value. Dotted paths such as "unit.code" go to Util.get and Util.set unchanged.
	 */
	private void setSamefields(Instance to, Instance from, String fieldName) {
		if (Util.get(from, fieldName) != null) {	
			Util.set(to, Util.get(from, fieldName), fieldName);
		}
	}

}
