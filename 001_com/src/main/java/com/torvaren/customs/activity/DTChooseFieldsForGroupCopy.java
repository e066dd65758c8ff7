/*
 * Prepares the session for a report field chooser over ware group data. process can wrap the
 * instances named by iid and typeName in a CollectionForm. It then publishes a tree of selectable
 * Element nodes and the declaration's wares. fillElement builds the tree, and its on/off flags
 * come from the dtreport properties loaded into prop at the start of each process call.
 * getAttributes and getMarkingsName return a fixed list of attribute paths and a fixed name.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.activity.dt.xmlreport.Element;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.PropertiesUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.CollectionForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Выбор полей для отчета
 *
 */
public class DTChooseFieldsForGroupCopy implements Activity {

	/**
	 * Set by process and read by getPropertyNotNull, so fillElement must only run after the load
	 * in process.
	 */
	private Properties prop;
	
	/**
	 * Ware group field paths in a fixed order; reference attributes appear as two paths, one
	 * ending in .code and one in .short, and the wood fields follow the general ones.
	 */
	protected String[] getAttributes(){
		String [] attrs = new String[] {

				"positionNumber",
				"manufacturer",
				"tradeMark",
				"goodsMark",
				"goodsModel",
				"goodsMarking",
				"goodsStandard",
				"serialNumber",
				"goodsSort",
				"dateIssue", 
				"goodsQuantity",
				"MeasureUnitQualifierName.code",
				"MeasureUnitQualifierName.short",
				"description",
				
				"woodSortiment",
				"woodKind",
				"productSortName",
				"allowanceLengthQuantity",
				"allowanceLengthUnit.code",
				"allowanceLengthUnit.short",
				"allowanceWidthQuantity",
				"allowanceWidthUnit.code",
				"allowanceWidthUnit.short",
				"allowanceHeightQuantity",
				"allowanceHeightUnit.code",
				"allowanceHeightUnit.short",
				"deviationLengthQuantity",
				"deviationLengthUnit.code",
				"deviationLengthUnit.short",
				"deviationWidthQuantity",
				"deviationWidthUnit.code",
				"deviationWidthUnit.short",
				"deviationHeightQuantity",
				"deviationHeightUnit.code",
				"deviationHeightUnit.short",
				"diameterMinRangeQuantity",
				"diameterMinRangeUnit.code",
				"diameterMinRangeUnit.short",
				"diameterMaxRangeQuantity",
				"diameterMaxRangeUnit.code",
				"diameterMaxRangeUnit.short",
				"contractVolumeQuantity",
				"contractVolumeUnit.code",
				"contractVolumeUnit.short",
				"factVolumeQuantity",
				"factVolumeUnit.code",
				"factVolumeUnit.short",
			};
		return attrs;
	}
	
	protected String getMarkingsName(){
		return "DTWareGroupInformation";
	}
	
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		
		prop = PropertiesUtil.load("dtreport");
		
		
		String iid[] = param.getParameterValues("iid");
		String typeName = param.getParameterValue("typeName");
		// Without iid the _types_to_xmlreport_ session object is left untouched. Ids that resolve
		// to no instance are skipped, while a non-numeric id makes Long.parseLong throw.
		if(iid != null){
			List<Instance> selected = new ArrayList<Instance>();
			Type type = ctx.getTypeFactory().getType(typeName);
			for(String id : iid){
				Instance instance = type.getInstance(Long.parseLong(id));
				if(instance != null){
					selected.add(instance);
				}
			}
			CollectionForm form = new CollectionForm(selected, type);
			ctx.putSessionObject("_types_to_xmlreport_", form);
		}

		// Read straight from the HTTP session rather than through ctx.
		Instance declaration = (Instance) request.getSession().getAttribute("global_instance");
		
		ctx.putSessionObject("elements", fillElement());	
		ctx.putSessionObject("wares", Util.get(declaration,"wares"));	

		
	}
	
	/**
	 * True only when the key is present and its value is exactly "1": manufacturer=1 gives true,
	 * while manufacturer=0 or no entry gives false.
	 */
	private boolean getPropertyNotNull(String key){
		if(prop.getProperty(key)==null)
			return false ;
		return prop.getProperty(key).equals("1") ;
	}

	/**
	 * Builds a two-level tree under an empty root: a ware group node with fourteen children and a
	 * wood node with three. Each node gets a Russian caption, a path, a flag read with that same
	 * path as the property key, and a string index from one counter shared by both groups.
	 */
	private Element fillElement(){
		
		Element declaration = new Element();
		// The counter is never reset, so numbering is global: the ware group node is 0, its
		// children 1 to 14, the wood node 15 and its children 16 to 18. Inserting a node shifts
		// every later index.
		int index=0;
		
		Element	wareGroupInformation = new Element (
				"Группы товаров и характеристика товаров в группе", 
				"wareGroupInformation", 
				getPropertyNotNull("wareGroupInformation"),
				String.valueOf(index++));		
			wareGroupInformation.add(new Element(
					"Группа товаров", 
					"wareGroupInformation.description", 
					getPropertyNotNull("wareGroupInformation.description"),
					String.valueOf(index++)));	
			wareGroupInformation.add(new Element(
					"Номер (позиция) компонента товара, перемещаемого через границу ЕАЭС", 
					"positionNumber", 
					getPropertyNotNull("positionNumber"),
					String.valueOf(index++)));
			wareGroupInformation.add(new Element(
					"Наименование изготовителя", 
					"manufacturer", 
					getPropertyNotNull("manufacturer"),
					String.valueOf(index++)));
			wareGroupInformation.add(new Element(
					"Товарный знак", 
					"tradeMark", 
					getPropertyNotNull("tradeMark"),
					String.valueOf(index++)));
			wareGroupInformation.add(new Element(
					"Марка товара", 
					"goodsMark", 
					getPropertyNotNull("goodsMark"),
					String.valueOf(index++)));
			wareGroupInformation.add(new Element(
					"Модель товара", 
					"goodsModel", 
					getPropertyNotNull("goodsModel"),
					String.valueOf(index++)));
			wareGroupInformation.add(new Element(
					"Артикул товара", 
					"goodsMarking", 
					getPropertyNotNull("goodsMarking"),
					String.valueOf(index++)));
			wareGroupInformation.add(new Element(
					"Стандарт (ГОСТ, ОСТ, СПП, СТО, ТУ)", 
					"goodsStandard", 
					getPropertyNotNull("goodsStandard"),
					String.valueOf(index++)));
			wareGroupInformation.add(new Element(
					"Серийный номер", 
					"serialNumber", 
					getPropertyNotNull("serialNumber"),
					String.valueOf(index++)));
			wareGroupInformation.add(new Element(
					"Сорт (группа сортов)", 
					"goodsSort", 
					getPropertyNotNull("goodsSort"),
					String.valueOf(index++)));
			wareGroupInformation.add(new Element(
					"Дата выпуска", 
					"dateIssue", 
					getPropertyNotNull("dateIssue"),
					String.valueOf(index++)));	
			// As with the description node, this path carries the wareGroupInformation prefix,
			// unlike goodsQuantity in getAttributes, so its flag is read under the prefixed key.
			wareGroupInformation.add(new Element(
					"Количество товара", 
					"wareGroupInformation.goodsQuantity", 
					getPropertyNotNull("wareGroupInformation.goodsQuantity"),
					String.valueOf(index++)));
			wareGroupInformation.add(new Element(
					"Код единицы измерения",
					"MeasureUnitQualifierName.code", 
					getPropertyNotNull("MeasureUnitQualifierName.code"),
					String.valueOf(index++)));	
			wareGroupInformation.add(new Element(
					"Краткое наименование единицы измерения", 
					"MeasureUnitQualifierName.short", 
					getPropertyNotNull("MeasureUnitQualifierName.short"),
					String.valueOf(index++)));
		declaration.add(wareGroupInformation);	
		
		// The wood group is a second top-level node under the root, not a child of the ware group
		// node.
		Element	wood = new Element (
				"Сведения о лесоматериалах",
				"wood",
				getPropertyNotNull("wood"),
				String.valueOf(index++));
			wood.add(new Element (
					"Описание сортимента",
					"woodSortiment",
					getPropertyNotNull("woodSortiment"),
					String.valueOf(index++)));
			wood.add(new Element (
					"Наименование породы",
					"woodKind",
					getPropertyNotNull("woodKind"),
					String.valueOf(index++)));
			wood.add(new Element (
					"Наименование сорта",
					"productSortName",
					getPropertyNotNull("productSortName"),
					String.valueOf(index++)));
			
		declaration.add(wood);	
		
		return declaration;
		}
}
