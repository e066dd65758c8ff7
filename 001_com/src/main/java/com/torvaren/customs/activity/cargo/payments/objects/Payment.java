package com.torvaren.customs.activity.cargo.payments.objects;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.tag.Form;

import java.util.List;

import org.configurator.Instance;
import org.configurator.TypeFactory;

/**
 * Представляет в УТП клиентскую модель платежа
 */
public interface Payment extends PaymentConstants {
	/**
	 * Получение списка платежей
	 * @return список платежей
	 */
	public List<Instance> getPayments();
	
	/**
	 * Добавляет дополнительный платеж в список платежей.
	 * @param payment Инстанс платежа
	 */
	public void addPayment(Instance payment);
	
	/**
	 * Добавляет дополнительный платеж в заданную группу в список платежей.
	 * @param payment Инстанс платежа
	 * @param groupPayment группа, которой принадлежит платеж
	 */
	public void addPayment(Instance payment, short groupPayment);

	/**
	 * Добавление простого платежа
	 * @param payment - платеж для добавления
	 */
	public void addSimplePayment(Instance payment);
	
	/**
	 * Получает форму для платежа базового типа по умолчанию
	 * @return Форма платежа
	 */
	public Form getPaymentForm();
	
	/**
	 * Получает форму для платежа заданного типа
	 * @param type Тип платежа (по умолчанию - платеж)
	 * @return Форма платежа
	 */
	public Form getPaymentForm(int type);
	
	/**
	 * Получения подноменклатуры
	 * @return Инстанс подноменклатуры
	 */
	public Instance getSubNomenclature();
	
	/**
	 * Получение предупреждений расчета
	 * @return Коллекция предупреждений
	 */
	public List<String> getWarnings();

	/**
	 * Задание подноменклатуры
	 * @param subNomenclature Инстанст подноменклатуры
	 */
	public void setSubNomenclature(Instance subNomenclature);
	
	/**
	 * Добавление предупреждения
	 * @param warning Текст предупреждения
	 */
	public void addWarning(String warning);
	
	/**
	 * Операция актуализации расчетных данных.
	 * @return Список сообщений
	 */
	public List<Instance> compute();
	
	/**
	 * Операция суммарного расчета
	 */
	public void computeSum();
	
	/**
	 * Производит обновление данных на странице
	 * @param parameters Данные запроса
	 */
	public void update(Parameters parameters);
	
	/**
	 * Получение фабрики, в которой хранятся настроечные сущности расчета платежей
	 * @return фабрика, в которой хранятся настроечные сущности расчета платежей
	 */
	public TypeFactory getTypeFactory();
	
	/**
	 * Получение признаков освобождения
	 * @return признаки освобождения
	 */
	public Feature getFeature();
	
	/**
	 * Получение префикса элементов веб-формы, связанных с данным объектом
	 * @return префикс
	 */
	public String getPrefix();
	
	/**
	 * Получение группы, к которой относится платеж
	 * @return группа платежа
	 */
	public short getGroupPayment();
	
	/**
	 * Получение типа начисления
	 * @return тип начисления
	 */
	public short getSpecificType();
	/**
	 * Задание типа начисления
	 */
	public void setSpecificType(short specificType);
	
	/**
	 * Задание типа платежа
	 */
	public void setPaymentType(Instance paymentType);
	
	/**
	 * Получение типа платежа
	 */
	public Instance getPaymentType();

}
