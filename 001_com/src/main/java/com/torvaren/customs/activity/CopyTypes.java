package com.torvaren.customs.activity;

import com.torvaren.customs.activity.epi.RecountCustomCost;
import com.torvaren.customs.condition.activity.SetCurrentDate;
import com.torvaren.customs.condition.activity.SetCurrentExchange;
import com.torvaren.customs.condition.activity.SetDefaultCurrency;
import com.torvaren.customs.condition.activity.SetEPIDeclarationKindCode;
import com.torvaren.customs.condition.activity.SetEPIOutNumberRequest;
import com.torvaren.customs.condition.activity.SetRegistrationNumber;
import com.torvaren.customs.condition.activity.SetSettings;
import com.torvaren.customs.condition.activity.SetUniqueKey;
import com.torvaren.customs.condition.activity.SetUserID;
import com.torvaren.customs.user.log.CopyDecLogger;
import com.torvaren.customs.user.log.WareMysticismLogging;
import com.torvaren.customs.util.AbstractNumber;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.TypeConverter;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.CollectionForm;
import com.torvaren.ujs.engine.tag.Filter;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Copies the instances selected on the current page of the filter. Each copy gets a registration
 * number, date, unique key, user and per-type resets, and is then stored and logged.
 */
public class CopyTypes extends AbstractNumber implements Activity {
	
	/**
	 * Ids are matched as strings against the instance id's decimal form.
	 */
	protected final Boolean hasInstance(String[] iid,Instance instance) {
		Long id = instance.id() ; 
		for(String check : iid)  if(check.equals(id.toString())) return true ;
		return false ;
	}
	
	@Override
	public void process(Context ctx,
			ActionMapping mapping,
			HttpServletRequest request,
			HttpServletResponse response,
			Parameters param) 
		throws Exception {
		String[] iid = param.getParameterValues("iid");
        // признак копирования длинным алгоритмом
		boolean isFullCopy = (param.getParameterValue("_makeFullCopy") != null);

		// Копируем только если выбраны типы
		if (iid != null) {
			List<Instance> selected = new LinkedList<Instance>();
			List<Instance> copied = new LinkedList<Instance>();

			Filter filter = (Filter)ctx.getSessionObject("_form");
            filter.init();

            // Only instances on the current filter page can be selected. Posted ids not shown on
            // this page are ignored.
            while(filter.hasNextOnPage()) {
            	filter.nextOnPage();
            	Instance instance = filter.getInstance();
            	if(hasInstance(iid,instance)) selected.add(instance);
            }
            String typeName = request.getParameter("typeName");
            Type type = ctx.getTypeFactory().getType(typeName);

            for(Instance instance : selected) {
				// The type is replaced by each instance's own type. The collection form at the end
				// gets the last copy's type, or the typeName type when nothing matched.
				type = instance.getType() ;
				Instance to = type.newInstance() ;
				TypeConverter converter = new TypeConverter(instance, to, true, isFullCopy);

				Instance newIn = converter.convertTypes(request, instance, to);

				converter.store();

				Form user = (Form)(request.getSession()).getAttribute("_user");

	               // задаем текущему типу название и номер и дату с xml
					SetSettings.set(ctx.getTypeFactory(), user.getInstance(), request);
	               Map<String, String> map = (Map<String,String>)request.getSession().getAttribute("_settings_value_");
	                
	                SetRegistrationNumber.set(newIn, map, true);

					// These two declaration kinds get the date set in "CurrencyDate", guarantees
					// get a date-time in "documentDateTime", and all others use the default date
					// field.
					if(Util.instanceOf(newIn, "Dts2Declaration") || Util.instanceOf(newIn, "Dcc1Declaration")) {
						// установка текущей даты
						SetCurrentDate.set(newIn, "CurrencyDate");
					}
					/* Особая установка даты для Гарантии*/
					else if(Util.instanceOf(newIn, "GuaranteeCertificate")){
						SetCurrentDate.setDateTime(newIn, "documentDateTime");
					}
					else {
						// установка текущей даты
						SetCurrentDate.set(newIn);
					}
					
					
	                // задаем уникальный ключ
	                SetUniqueKey.set(newIn);
	
	                // установка UserID из текущей формы
	                SetUserID.set(newIn, user.getInstance());
	
	
	                // при обычном копировании требуемые условия генерим сразу
	                if (!isFullCopy) {
	                    // установить валюту по умолчанию
	                    SetDefaultCurrency.set(newIn, (Date) Util.get(newIn, "declarationDate"));
	                    // устанавливаем курс на дату новой декларации
	                    SetCurrentExchange.set(newIn, (Date) Util.get(newIn, "declarationDate"));
	                }

	                /*
					 * Делаем это независимо от режима копирования.
					 */
					if (Util.instanceOf(to, "DTDeclaration")) {
						// устанавливаем валюту по умолчанию на дату декларации
						SetDefaultCurrency.set(to, (Date) Util.get(to,"declarationDate"));
						// устанавливаем значение курса евро на дату декларации
						SetCurrentExchange.setExchangeEUROnDeclDate(to, (Date) Util.get(to, "declarationDate"));
						// очищаем дату применения курсов
						Util.set(to, null, "applyRateDate");
					}
					
					Util.instanceOf(to, "VDTDeclaration");

					// Дополнительные действия для документов, для которых эти актиции требуются
					if (Util.instanceOf(to, "DefaultedEpiDeclaration")) {
						SetEPIOutNumberRequest.set(to);
						SetEPIDeclarationKindCode.set(to);

						// сброс полей - номер сопроводительной и ВРПТД
						Util.set(to, null, "regNumberEpi");
						Util.set(to, null, "regNumberEpiCorrect");

						// дополнительные команды программы при коротком копировании
						if (!isFullCopy) {
							// сброс поля - код тамож. органа ЕПИ
							Util.set(to, null, "arrivalCustomsOffice.code");

							// сброс поля - наименование тамож. органа ЕПИ
							Util.set(to, null, "arrivalCustomsOffice.name");

							// Для ЖД таможни отличный от авто алгоритм
							if(Util.instanceOf(to,"EpiRailwayDeclaration")) {
								Util.set(to, null, "railwayStation.code"); // очищаем поле код ж/д станции
								Util.set(to, null, "railwayStation.name"); // очищаем поле наименование ж/д станции
							}
							// пересчитываем таможенную стоимость
							RecountCustomCost.set(ctx, to);
						}
					}//конец если декларация ЕПИ

					if (Util.instanceOf(to, "STDeclaration")) {
						// очищаем поле Стоимость Общая
						Util.set(to, null, "commonStatisticalCost");
					}
					// Для обычной гарантии обнуляем сумму и валюту при копировании
					if(Util.instanceOf(to, "GuaranteeCertificate")){
						Util.set(to, null, "invoiceCost");
						Util.set(to, "", "currency.alpha3");
						Util.set(to, "", "currency.code");
					}
					new WareMysticismLogging().saveLog(request, to,"copyDeclaration");
					// Stored only after all resets and settings, so the saved copy includes them.
					newIn.store();
					copied.add(newIn);
			}
			ctx.putSessionObject("_types_to_convert_",new CollectionForm(copied,type));

			// Блок, вносящий запись в пользовательский журнал о том, кто и когда выполнил действие
			Form userForm = (Form)request.getSession().getAttribute("_user");
			// One log call covers the whole batch, after every copy is stored.
			CopyDecLogger.log(copied, userForm);
		}
	}
}
