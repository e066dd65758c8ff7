package com.torvaren.customs.convert.activity;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Activity that fills one declaration instance from another of a different kind.
 */
public class ConvertKindToKind implements Activity
{
	/**
	 * This must be non-null before vdtFromDT runs, because every new instance is created through
	 * its type factory.
	 */
	private Context ctx = null;

	/**
	 * Fills to from the source declaration and its ware list. DTWareLocation, DTGuarantee and each
	 * ware's group, IPO and presented-document collections are read without a null check, so they
	 * must exist.
	 */
	private void vdtFromDT(Instance to, Instance from, List<Instance> waresDt)throws Exception
	{
		// Defaults are set first so that every later assignment overrides them.
		defaultSet(to);

		Util.set(to, Util.get(from, "outNumber"), "outNumber");
		// Only a source whose type equals DTEDIm40 is marked "ЭД"; any other type gets "ОО".
		if(((Object)ctx.getTypeFactory().getType("DTEDIm40")).equals(from.getType()))
			Util.set(to, "ЭД", "electronicDocumentSign");
		else
			Util.set(to, "ОО", "electronicDocumentSign");

		// This is copied only when present, so a null source value leaves the target's existing
		// value in place.
		if (Util.get(from, "declarantRegistrationNumber.licenseNumber") != null)
		{
			Util.set(to,
		      Util.get(from, "declarantRegistrationNumber.licenseNumber"), "declarantRegistrationNumber.licenseNumber");
		}
		Util.set(to, Util.get(from, "declarantUeoCountry.alpha2"), "declarantUeoCountry.alpha2");
		Util.set(to, Util.get(from, "declarantUeoCountry.short"), "declarantUeoCountry.short");
		Util.set(to, Util.get(from, "declarantUeoCountry.code"), "declarantUeoCountry.code");

		// Отправитель
		convertDefendantsDeclarationFromDT(to, from, "sender", "sender");

		// Количество листов
		Util.set(to, null, "totalSheetCount");

		// Признак совпадения получателя с декларантом
		if (Util.get(from, "recipientDeclarantEqualFlag") != null
		    && (Boolean)Util.get(from, "recipientDeclarantEqualFlag"))
		{
			Util.set(to, true, "recipientDeclarantEqualFlag");
		}
		else
		{
			// A missing flag counts as false, and only then is the recipient copied.
			Util.set(to, false, "recipientDeclarantEqualFlag");
			// Получатель
			convertDefendantsDeclarationFromDT(to, from, "recipient", "recipient");
		}

		// Декларант
		convertDefendantsDeclarationFromDT(to, from, "declarant", "declarant");

		// Страна отправления или перемещения
		convertCountry(from, to, "DispatchCountry", "dispatchCountry");

		// Страна назначения
		convertCountry(from, to, "DestinationCountry", "destinationCountry");

		convertCurrencyValue(from, to, "currency", "currencyCode");
		convertCost(from, to, "totalCost", "invoiceCost");

		Util.set(to, Util.get(from, "fillerIdentityCardCountry.alpha2"), "fillerSignDocCountry.alpha2");
		Util.set(to, Util.get(from, "fillerIdentityCardCountry.short"), "fillerSignDocCountry.short");
		Util.set(to, Util.get(from, "fillerIdentityCardCountry.code"), "fillerSignDocCountry.code");

		Util.set(to, Util.get(from, "fillerIdentityCard.code"), "fillerSignDoc.code");
		Util.set(to, Util.get(from, "fillerIdentityCard.name"), "fillerSignDoc.name");

		Util.set(to, Util.get(from, "filler.number"), "filler.prDocNumber");

		// Местонахождение товаров: берётся первая запись
		Collection<Instance> wareLocations = (Collection<Instance>)Util.get(from, "DTWareLocation");

		// Only the first location is copied. The collection must be non-null.
		if (!wareLocations.isEmpty())
		{
			Iterator iterator = wareLocations.iterator();
			if (iterator.hasNext())
			{
				Instance wareLocation = (Instance)iterator.next();

				Util.set(to, Util.get(wareLocation, "informationType.code"), "goodsLocation.code");
				Util.set(to, Util.get(wareLocation, "customsOffice.code"), "customsOffice.code");
				Util.set(to, Util.get(wareLocation, "location.licenseNumber"), "location.licenseNumber");
				Util.set(to, Util.get(wareLocation, "locationName"), "locationName");
			}
		}
		
		// Wares are numbered from 1 in list order.
		short wareIndex =  1;
		/*
		 *  Заполнение полей из пачки товаров декларации на товары
		 */
		if(waresDt !=  null){
			Collection<Instance> waresVdt = (Collection<Instance>) Util.get(to, "wares");
			Short setTemp = null;
			BigDecimal weigth = new BigDecimal(0);

			for(Instance wareDt: waresDt){
				Instance wareVdt = ctx.getTypeFactory().getType("VDTWare").newInstance();

				/*
				 *  Заполнение описания товара: первые 233 символа в основное поле,
				 *  остаток - не более трёх строк по 250 символов
				 */
				if(Util.get(wareDt, "description") != null && Util.get(wareDt, "description").toString().length()<=233)
					Util.set(wareVdt, Util.get(wareDt, "description"), "description");

				// Worked split: a 1000-character text keeps characters 0–232 here and adds
				// 233–482, 483–732 and 733–982 as lines with sortIndex 1 to 3. The last 17
				// characters are dropped. A 500-character text gets 233–482 as line 1 and the
				// 17-character remainder as line 2.
				if(Util.get(wareDt, "description") != null && Util.get(wareDt, "description").toString().length()>233){
					Type type = ctx.getTypeFactory().getType("VDTWareDescription");
					Util.set(wareVdt, Util.get(wareDt, "description").toString().substring(0, 233), "description");
					Collection<Instance> vdtWareDescription = ((Collection<Instance>) Util.get(wareVdt, "VDTWareDescription"));

					boolean contain = false;
					int start = 233;
					for(short i = 1; i <= 3; i++){
						if(Util.get(wareDt, "description").toString().length()>start+250){
							String line = Util.get(wareDt, "description").toString().substring(start, start+250);
							Instance in = type.newInstance();
							Util.set(in, line, "description");
							Util.set(in, Short.valueOf(i), "sortIndex");
							vdtWareDescription.add(in);
							start = start+250;
						} else {
							String line = Util.get(wareDt, "description").toString().substring(start);
							// The remainder line is added only if no line already held by the
							// target has the same text. Either way the loop stops here.
							if(null!= vdtWareDescription && !vdtWareDescription.isEmpty())
								for(Instance desc : vdtWareDescription){
									if(Util.get(desc, "description").equals(line)) {
										contain = true;
										break;
									}
								}
							if(contain) break;
							Instance in = type.newInstance();
							Util.set(in, line, "description");
							Util.set(in, Short.valueOf(i), "sortIndex");
							vdtWareDescription.add(in);
							break;
						}
					}
				}

				// This runs after the split above, so a non-empty source list is written to
				// VDTWareDescription in place of the split lines.
				if(Util.getCollection(wareDt, "DTWareDescription") != null &&
						!Util.getCollection(wareDt, "DTWareDescription").isEmpty()){
					Util.set(wareVdt, Util.getCollection(wareDt, "DTWareDescription"), "VDTWareDescription");
				}

				/*
				 *  Информация о группе товаров
				 */
				Collection<Instance> wareDtGroupInformations = (Collection<Instance>)Util.get(wareDt, "DTWareGroupInformation");
				if (!wareDtGroupInformations.isEmpty()){
					// Group records are numbered 1..n per ware in iteration order. setTemp is
					// reset here for each ware that has groups.
					setTemp = Short.valueOf((short)1);
					Collection<Instance> wareVdtDescriptions = (Collection<Instance>)Util.get(wareVdt, "VDTWareGroup");
					for (Instance wareDtGroupInformation : wareDtGroupInformations)
					{
						Instance wareVdtGroupInformation = ctx.getTypeFactory().getType("VDTWareGroup").newInstance();
						Util.set(wareVdtGroupInformation, Util.get(wareDtGroupInformation, "description"), "description");
						Util.set(wareVdtGroupInformation, Util.get(wareDtGroupInformation, "manufacturer"), "manufacturer");
						Util.set(wareVdtGroupInformation, Util.get(wareDtGroupInformation, "tradeMark"), "tradeMarkName");
						Util.set(wareVdtGroupInformation, Util.get(wareDtGroupInformation, "goodsMark"), "productMarkName");
						Util.set(wareVdtGroupInformation, Util.get(wareDtGroupInformation, "goodsModel"), "productModelName");
						Util.set(wareVdtGroupInformation, Util.get(wareDtGroupInformation, "goodsMarking"), "productId");
						Util.set(wareVdtGroupInformation, Util.get(wareDtGroupInformation, "goodsSort"), "productSortName");
						// The else belongs to the inner if. A null standard leaves productStandard
						// unset, and one longer than 40 characters is cut to 40.
						if(Util.get(wareDtGroupInformation, "goodsStandard")!=null)
							if (((String)Util.get(wareDtGroupInformation, "goodsStandard")).length()>40)
								Util.set(wareVdtGroupInformation, ((String)Util.get(wareDtGroupInformation, "goodsStandard")).substring(0, 40), "productStandard");
							else
								Util.set(wareVdtGroupInformation, Util.get(wareDtGroupInformation, "goodsStandard"), "productStandard");
						Util.set(wareVdtGroupInformation, Util.get(wareDtGroupInformation, "dateIssue"), "manufactureDate");
						// Every group record repeats the ware's own nomenclature code.
						Util.set(wareVdtGroupInformation, Util.get(wareDt, "nomenclature.code"), "nomenclature.code");

						// Порядковый номер записи о группе товаров
						Util.set(wareVdtGroupInformation, setTemp, "sortIndex");

						wareVdtDescriptions.add(wareVdtGroupInformation);

						setTemp = (short)((short)setTemp+(short)1); // Увеличиваем на 1 порядковый номер для следующей итерации

					}
				}

				/*
				 *  Информация об интеллектуальной собственности
				 */
				Collection<Instance> dtIntellectualPropertys = (Collection<Instance>)Util.get(wareDt, "DTWareIPO");
				if (!dtIntellectualPropertys.isEmpty())
				{
					Collection<Instance> vdtIntellectualPropertys = (Collection<Instance>)Util.get(wareVdt, "VDTIntellectualProperty");
					for(Instance dtIntellectualProperty: dtIntellectualPropertys)
					{
						Instance vdtIntellectualProperty = ctx.getTypeFactory().getType("VDTIntellectualProperty").newInstance();
						Util.set(vdtIntellectualProperty, Util.get(dtIntellectualProperty, "ipoRegistryType"), "registryCode");
						convertCountry(dtIntellectualProperty, vdtIntellectualProperty, "ipoCountryCode", "country");
						Util.set(vdtIntellectualProperty, Util.get(dtIntellectualProperty, "ipoRegistrationNumber"), "ipObjectId");
						// Unlike groups, IPO records keep the source sortIndex and are not
						// renumbered.
						Util.set(vdtIntellectualProperty, Util.get(dtIntellectualProperty, "sortIndex"), "sortIndex");

						vdtIntellectualPropertys.add(vdtIntellectualProperty);
					}
				}

				// Номер товара в декларации
				Util.set(wareVdt, wareIndex++, "wareIndex");
				// Код ТНВЭД
				Util.set(wareVdt, Util.get(wareDt, "nomenclature.code"), "nomenclature.code");

				Util.set(wareVdt, Util.get(wareDt,"additionalCode.code_tnved_4"),"additionalCode.code_tnved_4");

				// Страна происхождения
				convertCountry(wareDt, wareVdt, "country", "country");

				// This must follow convertCountry, which fills country.code. The looked-up short
				// name then replaces whatever country.short held.
				String countryShort = setCountryShortByCode(ctx, (String)Util.get(wareVdt, "country.code"));
				Util.set(wareVdt, countryShort, "country.short");

				// Вес брутто
				Util.set(wareVdt, Util.get(wareDt, "grossWeight"), "grossWeightQuantity");
				// Вес нетто
				Util.set(wareVdt, Util.get(wareDt, "netWeight"), "netWeightQuantity");
				// Количество в доп единицах
				Util.set(wareVdt, Util.get(wareDt, "unitAmount"), "goodsMeasure");
				// Код доп ед. изм.
				Util.set(wareVdt, Util.get(wareDt, "unitAdd.code"), "unitAdd.code");
				// Сокращ. обозн. доп. единицы измерения
				Util.set(wareVdt, Util.get(wareDt, "unitAdd.short"), "unitAdd.short");
				// Стоимость товара по инвойсу
				Util.set(wareVdt, Util.get(wareDt, "invoiceCost"), "valueAmount");
				// Код валюты
				Util.set(wareVdt, Util.get(to, "currencyCode.code"), "currency.code");
				// Код валюты в ISO формате
				Util.set(wareVdt, Util.get(to, "currencyCode.alpha3"), "currency.alpha3");

				// Код прослеживаемости товара
				Util.set(wareVdt, Util.get(wareDt, "goodsTraceabilityCode"), "goodsTraceabilityCode");
				// Количество товара в дополнительной единице для учета товара
				Util.set(wareVdt, Util.get(wareDt, "traceabilityQuantity"), "traceabilityQuantity");
				// Код единицы измерения учета
				Util.set(wareVdt, Util.get(wareDt, "unitTraceability.code"), "unitTraceability.code");
				// Краткое обозначение единицы измерения учета
				Util.set(wareVdt, Util.get(wareDt, "unitTraceability.short"), "unitTraceability.short");

				/*
				 *  Предоставляемые документы
				 */
				Collection<Instance> dtPresentedDocs = (Collection<Instance>)Util.get(wareDt, "DTPresentedDocument");

				if (!dtPresentedDocs.isEmpty())
				{
					// Presented and preceding documents are numbered by separate counters, and
					// both restart at 1 for each ware.
					Short presentedSortIndex = Short.valueOf((short)1);
					Short precedingSortIndex = Short.valueOf((short)1);
					for(Instance dtPresentedDoc: dtPresentedDocs)
					{
						String docNumber = (String)Util.get(dtPresentedDoc, "prDocumentNumber");
						String[] splitDocNumber = (String[])null;
						// A number such as "10005000/010120/0000001" splits into three parts. In
						// the transit case only the first part (at most 8 characters) and the
						// third part (at most 7) are kept, and longer parts are skipped.
						if (docNumber != null)
							splitDocNumber = docNumber.split("/");

						String docCode = null;
						String docName = null;
						if (Util.get(dtPresentedDoc, "PrDocumentModeCode.code") != null)
						{
							docCode = (String)Util.get(dtPresentedDoc, "PrDocumentModeCode.code");
							docName = findDocNameByDocCode(docCode);
							// Names longer than 500 characters are cut to 500.
							if ((docName != null) && (docName.length() > 500))
								docName = docName.substring(0, 500);
						}
						Instance country = getCountryByAlpha2(ctx, (String)Util.get(dtPresentedDoc, "countryCode.alpha2"));
						// Транзитная декларация переносится как предшествующий документ
						if("09013".equals(docCode))
						{
							Collection<Instance> vdtPrecedingDocs = (Collection<Instance>)Util.get(wareVdt, "VDTPrecedingDoc");
							Instance vdtPrecedingDoc = ctx.getTypeFactory().getType("VDTPrecedingDoc").newInstance();
							Util.set(vdtPrecedingDoc,Util.get(dtPresentedDoc, "PrDocumentModeCode.code"),"docKindCode.code");
							Util.set(vdtPrecedingDoc,"ТРАНЗИТНАЯ ДЕКЛАРАЦИЯ","docName");
							Util.set(vdtPrecedingDoc, Util.get(dtPresentedDoc, "prDocumentDate"), "regNumDate");
							Util.set(vdtPrecedingDoc, Util.get(country, "code"), "dispatchCountry.code");
							Util.set(vdtPrecedingDoc, Util.get(country, "alpha2"), "dispatchCountry.alpha2");
							Util.set(vdtPrecedingDoc, Util.get(country, "short"), "dispatchCountry.short");
							
							if(splitDocNumber != null)	
							{
								// With fewer than three parts an index exception is thrown and
								// only printed. The customs code may already be set by then.
								try
								{
										if(splitDocNumber[0].length() <= 8)
											Util.set(vdtPrecedingDoc, splitDocNumber[0], "regNumCustomsCode");
										if(splitDocNumber[2].length() <= 7)
											Util.set(vdtPrecedingDoc, splitDocNumber[2], "regNumDocId");
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}
							
							Util.set(vdtPrecedingDoc,precedingSortIndex,"sortIndex");
							precedingSortIndex++;
							vdtPrecedingDocs.add(vdtPrecedingDoc);
						}
						else
						{
							Collection<Instance> vdtPresentedDocs = (Collection<Instance>)Util.get(wareVdt, "VDTPresentedDoc");

							Instance vdtPresentedDoc = ctx.getTypeFactory().getType("VDTPresentedDoc").newInstance();
							Util.set(vdtPresentedDoc, Util.get(dtPresentedDoc, "PrDocumentModeCode.code"), "docKindCode.code");

							Util.set(vdtPresentedDoc, docName, "docKindCode.name");
							Util.set(vdtPresentedDoc, docNumber, "docId");

							Util.set(vdtPresentedDoc, Util.get(dtPresentedDoc, "prDocumentDate"), "docCreationDate");

							Util.set(vdtPresentedDoc, Util.get(country, "code"), "dispatchCountry.code");
							Util.set(vdtPresentedDoc, Util.get(country, "alpha2"), "dispatchCountry.alpha2");
							Util.set(vdtPresentedDoc, Util.get(country, "short"), "dispatchCountry.short");

							if(Util.get(dtPresentedDoc, "providingIndicationMark") != null){
								// The mark must be an Integer; it is stored as its decimal text.
								int q = ((Integer)Util.get(dtPresentedDoc, "providingIndicationMark")).intValue();
								Util.set(vdtPresentedDoc, Integer.toString(q), "docPresentingCode");
							}

							Util.set(vdtPresentedDoc, presentedSortIndex, "sortIndex");
							presentedSortIndex++;

							Date dateOn = (Date)Util.get(dtPresentedDoc, "prDocumentDateOn");
							if (dateOn != null) {
								Util.set(vdtPresentedDoc, dateOn, "docStartDate");
							}
							Date dateOff = (Date)Util.get(dtPresentedDoc, "prDocumentDateOff");
							if (dateOff != null) {
								Util.set(vdtPresentedDoc, dateOff, "docEndDate");
							}
							Date preceddingDocDate = (Date)Util.get(dtPresentedDoc, "custDocRegNumberDate");
							String custDocRegNumber = (String)Util.get(dtPresentedDoc, "custDocRegNumber");
							// An explicit date wins. Otherwise the second part of the number, e.g.
							// "150321" in "x/150321/y", is parsed as ddMMyy, giving 15 March 2021.
							// SimpleDateFormat is lenient by default, so an out-of-range day or
							// month rolls over instead of failing.
							if(preceddingDocDate != null){
								Util.set(vdtPresentedDoc, preceddingDocDate, "precedingDocDate");
							} else if(!(custDocRegNumber == null || custDocRegNumber.equals("")) && custDocRegNumber.contains("/")) {
								// Дата берётся из второй части регистрационного номера в формате ddMMyy
								String[] temp = custDocRegNumber.split("/");
								if(temp.length >=2) {
									String custDocDate = temp[1];
									String regex = "\\d{6}";
									if(custDocDate.length()==6 && custDocDate.matches(regex)) {
										DateFormat format = new SimpleDateFormat("ddMMyy", Locale.ENGLISH);
										Date date = format.parse(custDocDate);
										if(date != null) {
											Util.set(vdtPresentedDoc, date, "precedingDocDate");
										}
									}
								}
							}
							// The number is copied as it stands, even when null and even when the
							// date came from custDocRegNumberDate.
							Util.set(vdtPresentedDoc, custDocRegNumber, "precedingDocId");
							vdtPresentedDocs.add(vdtPresentedDoc);
						}
					}
				}

				waresVdt.add(wareVdt);
				// Each weight goes through Double.toString into BigDecimal, so the sum keeps
				// decimal digits: 0.1 and 0.2 add to 0.3, not 0.30000000000000004. Missing weights
				// are skipped.
				if(Util.get(wareDt, "grossWeight")!= null)
					weigth = weigth.add(new BigDecimal(Double.valueOf((Double)Util.get(wareDt, "grossWeight")).toString()));
			}
			// This is written whenever waresDt is non-null, so an empty list gives 0.0.
			Util.set(to, weigth.doubleValue(), "grossWeight");
		}

		/*
		 * Заполнение полей о гарантиях
		 */
		Collection<Instance> dtGuarantees = (Collection<Instance>)Util.get(from, "DTGuarantee");

		// Guarantees keep the source sortIndex, and every guarantee gets the same fixed currency
		// value.
		if (!dtGuarantees.isEmpty()) {
			Collection<Instance> vdtGuarantees = (Collection<Instance>)Util.get(to, "guaranties");
			for (Instance dtGuarantee : dtGuarantees){
				Instance vdtGuarantee = ctx.getTypeFactory().getType("VDTGuarantee").newInstance();
				Util.set(vdtGuarantee, Util.get(dtGuarantee, "PaymentWay.code"), "paymentWay.code");
				Util.set(vdtGuarantee, Util.get(dtGuarantee, "guaranteeAmount"), "amount");
				Util.set(vdtGuarantee, "933", "currency.alpha3");
				Util.set(vdtGuarantee, Util.get(dtGuarantee, "guaranteeDocumentNumber"), "docNumber");
				Util.set(vdtGuarantee, Util.get(dtGuarantee, "guaranteeDocumentDate"), "docDate");
				Util.set(vdtGuarantee, Util.get(dtGuarantee, "sortIndex"), "sortIndex");
				vdtGuarantees.add(vdtGuarantee);
			}
		}

		// Заполнитель
		Util.set(to, Util.get(from, "fillerDTCertificateNumber.licenseNumber"), "fillerBrokerRegNum.licenseNumber");
		Util.set(to, Util.get(from, "fillerDTContractNumber"), "fillerContractDocId");
		Util.set(to, Util.get(from, "fillerDTContractDate"), "fillerContractDocDate");
		convertContactList(from, to, "Filler", "DTContactList", "VDTContactList");
		Util.set(to, Util.get(from, "filler.surname"), "filler.surname");
		Util.set(to, Util.get(from, "filler.name"), "filler.name");
		Util.set(to, Util.get(from, "filler.middleName"), "filler.middleName");
		Util.set(to, Util.get(from, "filler.position"), "filler.position");

		Util.set(to, Util.get(from, "filler.number"), "filler.number");
		Util.set(to, Util.get(from, "filler.dateOfGrant"), "filler.dateOfGrant");
		Util.set(to, Util.get(from, "filler.prDocNumber"), "filler.prDocNumber");
		Util.set(to, Util.get(from, "filler.prDocDate"), "filler.prDocDate");
		Util.set(to, Util.get(from, "filler.prDocDateOff"), "filler.prDocDateOff");

		// Both customs mode codes are fixed, whatever the source holds.
		Util.set(to, "40", "mainCustomsMode.code");
		Util.set(to, "00", "precCustomsMode.code");
	}

}
