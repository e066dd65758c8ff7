/*
 * Builds the duty payment entries for one declared ware from its customs cost and the
 * sub-nomenclature percentage rate. compute() reads the current duty feature and, when one exists,
 * may first add an exempt fee entry, then always adds the main percentage entry, optionally a
 * processing-cost entry, and for the ir case further entries driven by rows of the duty collection
 * form. In that case a percentage sum and a euro-based specific sum are compared, and the larger
 * one is kept. New entries go in through addPayment and the list is returned via getPayments;
 * computeSum later recalculates only the first entry's sum.
 */
package com.torvaren.customs.activity.cargo.payments.determinats;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.Message;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Feature;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.tag.CollectionForm;

import java.math.BigDecimal;
import java.util.List;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;

public class Duty1 extends AbstractPayment implements Payment{
	/**
	 * Declaration; it is used only to pick the currency scale for rounding.
	 */
	private Instance dec = null;
	/**
	 * The ware supplies cost, quantity, privilege, country and customs-mode codes.
	 */
	private Instance ware = null;
	/**
	 * Stored by compute(Boolean) and setEpi; compute() itself never reads it.
	 */
	private Boolean epi = false;
	/**
	 * Only when true can compute add the processing-cost entry for modes 40/21.
	 */
	private boolean checkProcessing = false;
	/**
	 * Source of the euro rate on the declaration date and the shared message list.
	 */
	private CommonPayment common = null;
	
	/**
	 * Leaves checkProcessing false and common null, so no processing entry or message is produced.
	 */
	public Duty1(TypeFactory fac, CustomerPayments pay, Instance dec, Instance ware, 
			Instance sub, Instance pt){
		super(fac, pay, sub, pt);

		this.dec = dec;
		this.ware = ware;		
	}

	public Duty1(TypeFactory fac, CustomerPayments pay, Instance dec, Instance ware, 
			Instance sub, Instance pt, boolean checkProcessing, CommonPayment common){
		this(fac, pay, dec, ware, sub, pt);
		this.checkProcessing = checkProcessing;
		this.common = common;
	}

	/**
	 * Stores the flag, then runs the same computation as compute().
	 */
	public List<Instance> compute(Boolean isEpi){
		this.epi = isEpi;
		
		return compute();
	}	
	
	public List<Instance> compute() {
		
		// Every entry created below is a new instance of this payment type.
		Type payment = getTypeFactory().getType(getCustomerPayment().getPaymentTypeName());
		String fAlpha = pay.getFeatureAlphaDuty(); //УМ или УН			
		// A missing customs cost counts as 0, so every percentage sum comes out 0.
		Double cost = (Double)Util.get(ware, "customCost");
		if(cost == null) cost = new Double(0);
		
		// per must be non-null, because it is converted to text right away.
		Float per = (Float)Util.get(getSubNomenclature(), "percentValue"); 

		//определяем базу и ставку
		BigDecimal big = new BigDecimal(cost.toString());
		// Converting through toString keeps the float's short decimal form, e.g. 0.1f becomes 0.1
		// rather than its long binary expansion.
		BigDecimal num = new BigDecimal(per.toString());
		BigDecimal div = new BigDecimal(100);		
		
		Instance duty2 = null;
		
		// With no current duty feature nothing is added, and the existing list is returned.
		Feature fePay = getCustomerPayment().getCurrentDutyFeature();
		if(fePay != null){
			Instance feIn =  fePay.getFeature();
			String cf = (String)Util.get(feIn, "code");//Displays whether ad valorem duty (0, 1), specific duty (2),compound duty(3,4,5)

			// True only for DTWare/KDTWare with privilege2 code ВТ and preference country VN.
			boolean vt = (Util.instanceOf(ware, "DTWare") || Util.instanceOf(ware, "KDTWare"))
			&& "ВТ".equals(Util.get(ware, "privilege2.code")) && "VN".equals(Util.get(ware, "preferenceCountry.alpha2")); 
			
			// True only for DTWare/KDTWare with privilege2 ИР or ИЕ and country IR; it selects the
			// collection-form branch below.
			boolean ir = (Util.instanceOf(ware, "DTWare") || Util.instanceOf(ware, "KDTWare")) 
				&& ("ИР".equals(Util.get(ware, "privilege2.code")) || "ИЕ".equals(Util.get(ware, "privilege2.code"))) && "IR".equals(Util.get(ware, "country.alpha2"));
		
			//сбор
			if("2".equals(cf)){
				duty2 = payment.newInstance();
				addPayment(duty2);	
				
				//код 40 или 61
				setModeCode(duty2);
								
				//основа сбора								
				Util.set(duty2, cost, "basis");
				
				//ставка 
				Util.set(duty2, new Double(per.toString()), "rate");

				//единица измерения ставки 
				Util.set(duty2, "%" , "unit");
				
				//вычисляем сумму сбора				
				BigDecimal res;
				// Sum = cost × rate / 100, rounded half-up to the declaration currency's default
				// scale; e.g. cost 1000, rate 5 gives 50, then 50.00 at scale 2.
				res = big.multiply(num.divide(div, MathUtil.MATH_CONTEXT));			
				res = res.setScale(CurrencyUtil.getDefaultCurrencyScale(dec), BigDecimal.ROUND_HALF_UP);			

				//устанавливаем сумму сбора
				Util.set(duty2, new Double(res.doubleValue()), "paymentSum");

				//код тарифной льготы
				Util.set(duty2, "УН", "featureCode.code");
				
				//Code of the customs duty exemption noter
				Util.set(duty2, true, "exemption");
								
				// This switches the main entry created below to УМ.
				fAlpha = "УМ";					
			}
			
			// A non-zero factor scales the rate for the main entry only; e.g. rate 10 and factor
			// 0.5 give 5. The fee entry above already used the unscaled rate.
			Float factor = (Float)Util.get(feIn, "factor");// Conversion factor for calculating simplified duties(ad valorem duty).
			if(factor != null && factor != 0){
				per = new BigDecimal(per.toString()).multiply(new BigDecimal(factor.toString())).floatValue();
				num = new BigDecimal(per.toString());				
			}
			
			//УПСК
			Instance duty = payment.newInstance();
			addPayment(duty);

			//Если ставка УПСК указана в графе 32 как 0% или 0.0%, то код тарифной льготы у нее - УМ, а не УН. Остальные настройки как у УПСК с кодом УН
			Util.set(duty, fAlpha, "featureCode.code");
	
			//код 40 или 61
			setModeCode(duty);
							
			//основа сбора								
			Util.set(duty, cost, "basis");
			
			//ставка 
			Util.set(duty, new Double(per.toString()), "rate");

			//единица измерения ставки 
			Util.set(duty, "%" , "unit");
						
			//вычисляем сумму УПСК
			BigDecimal res;
			// Same formula as the fee, but with the possibly factor-scaled rate against the
			// unchanged cost.
			res = big.multiply(num.divide(div, MathUtil.MATH_CONTEXT));			
			res = res.setScale(CurrencyUtil.getDefaultCurrencyScale(dec), BigDecimal.ROUND_HALF_UP);
			Util.set(duty, new Double(res.doubleValue()), "paymentSum");

			// duty2 is passed as null unless feature code "2" created it.
			if (this.checkProcessing) {
				// Если в графе 37 обоих ДТ+ДКТ заявлены коды 40 и 21, то сформировать начисление УПСК от суммы
				// доплаты таможенной стоимости. Для этого внимательно посмотреть в состав доплаты таможенной стоимости.
				if (Util.isEquals(ware, "MainCustomsModeCode.code", "40") && Util.isEquals(ware, "PrecedingCustomsModeCode.code", "21"))
					addDutyForProcessing(payment, duty, duty2);
			}

			// For vt the main entry is always marked exempt; a zero rate also changes its code to
			// УМ.
			if(vt){
				if(per.floatValue() == 0)
					//код тарифной льготы
					Util.set(duty, "УМ", "featureCode.code");				
				
				//Code of the customs duty exemption noter
				Util.set(duty, true, "exemption");
			}
			// Each next() moves to another collection-form row. With more than one row, the first
			// row read replaces the main entry's rate and sum, and the second feeds a new entry.
			// Otherwise one row is read for a new zero-sum entry.
			if (ir) {
				CollectionForm cfDuty = pay.getCollectionFormDuty();
				if(cfDuty.size() > 1){
					cfDuty.next();					
					Instance dutyPay = cfDuty.getInstance();
					float rate = (Float)Util.get(dutyPay, "percentValue");
					Short specificType = (Short)Util.get(dutyPay, "specificType");
					
					//вычисляем сумму УПСК
					res = big.multiply(new BigDecimal(rate).divide(div, MathUtil.MATH_CONTEXT));			
					res = res.setScale(CurrencyUtil.getDefaultCurrencyScale(dec), BigDecimal.ROUND_HALF_UP);					
					Util.set(duty, new Double(Float.toString(rate)), "rate");
					// Specific type 3 computes factor × quantity × euro rate, rounded to 2 places.
					// For example, 0.2 × 100 × 90 gives 1800.00; if that is at least the
					// percentage sum, it wins, and basis, rate and unit switch to quantity, factor
					// and ЕВРО.
					if(specificType != null && 3 == specificType.shortValue()){
						Float eurFactor = (Float)Util.get(dutyPay, "factor");
						Double quantity = (Double)Util.get(ware, "quantity");
						BigDecimal anotherRes = new BigDecimal(eurFactor * quantity * this.common.getEurOnDeclDate().doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP);//округлить до 2х значений
						
						if(anotherRes.compareTo(res) >= 0){
							res = anotherRes;
							Util.set(duty, quantity, "basis");
							// Parsing the float's text gives 0.2 for 0.2f instead of its wider
							// binary double value.
							double eurFactorDouble = Double.parseDouble(eurFactor.toString());
							Util.set(duty, eurFactorDouble, "rate");
							Util.set(duty, "ЕВРО", "unit");
						}						
					}
					Util.set(duty, new Double(res.doubleValue()), "paymentSum");					
					
					cfDuty.next();
					Instance duty3 = payment.newInstance();	
					
					dutyPay = cfDuty.getInstance();
					specificType = (Short)Util.get(dutyPay, "specificType");
					rate = (Float)Util.get(dutyPay, "percentValue");
					res = big.multiply(new BigDecimal(rate).divide(div, MathUtil.MATH_CONTEXT));			
					res = res.setScale(CurrencyUtil.getDefaultCurrencyScale(dec), BigDecimal.ROUND_HALF_UP);
					// Records that the specific sum won, so the percentage fields below do not
					// overwrite basis, rate and unit.
					boolean biggerFromTariff = false;					
					if(specificType != null && 3 == specificType.shortValue()){
						Float eurFactor = (Float)Util.get(dutyPay, "factor");
						Double quantity = (Double)Util.get(ware, "quantity");
						BigDecimal anotherRes = new BigDecimal(eurFactor * quantity * this.common.getEurOnDeclDate().doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP);//округлить до 2х значений
						
						if(anotherRes.compareTo(res) >= 0){
							biggerFromTariff = true;
							res = anotherRes;
							Util.set(duty3, quantity, "basis");
							double eurFactorDouble = Double.parseDouble(eurFactor.toString());
							Util.set(duty3, eurFactorDouble, "rate");
							Util.set(duty3, "ЕВРО", "unit");
						}						
					}					
					
					addPayment(duty3);					
					
					Util.set(duty3, "УМ", "featureCode.code");
			
					//код 40 или 61
					setModeCode(duty3);
					
					// Percentage fields are written only when the percentage sum was kept.
					if(!biggerFromTariff){
						//основа сбора
						Util.set(duty3, cost, "basis");

						//ставка 
						Util.set(duty3, new Double(Float.toString(rate)), "rate");

						//единица измерения ставки 
						Util.set(duty3, "%", "unit");

						//Code of the customs duty exemption noter
						Util.set(duty3, false, "exemption");						
					}
					Util.set(duty3, new Double(res.doubleValue()), "paymentSum");

				}else{
					cfDuty.next();
					Instance duty3 = payment.newInstance();					

					Instance dutyPay = cfDuty.getInstance();
					Short specificType = (Short)Util.get(dutyPay, "specificType");
					float rate = (Float)Util.get(dutyPay, "percentValue");
					res = big.multiply(new BigDecimal(rate).divide(div, MathUtil.MATH_CONTEXT));			
					res = res.setScale(CurrencyUtil.getDefaultCurrencyScale(dec), BigDecimal.ROUND_HALF_UP);
					if(specificType != null && 3 == specificType.shortValue()){
						Float eurFactor = (Float)Util.get(dutyPay, "factor");
						Double quantity = (Double)Util.get(ware, "quantity");
						BigDecimal anotherRes = new BigDecimal(eurFactor * quantity * this.common.getEurOnDeclDate().doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP);//округлить до 2х значений
						
						if(anotherRes.compareTo(res) >= 0){
							res = anotherRes;
							Util.set(duty3, quantity, "basis");
							double eurFactorDouble = Double.parseDouble(eurFactor.toString());
							Util.set(duty3, eurFactorDouble, "rate");
							Util.set(duty3, "ЕВРО", "unit");
						}						
					}										
					
					//код 40 или 61			
					addPayment(duty3);
					setModeCode(duty3);
					
					// Whatever was computed above, this entry ends with null basis, rate and unit,
					// group 1, sum 0 and code УМ.
					Util.set(duty3, null, "basis");//основа сбора
					Short gp = (short) 1;
					Util.set(duty3, gp, "groupPayment");
					Util.set(duty3, null, "currency.code");
					Util.set(duty3, null, "rate");
					Util.set(duty3, null, "unit");
					
					Util.set(duty3, 0d, "paymentSum");	
					
					Util.set(duty3, null, "rateTNVEDQualifierCode.code");
					Util.set(duty3, "УМ", "featureCode.code");
					Util.set(duty3, false, "exemption");//Code of the customs duty exemption noter
				}				
			}else if("УН".equals(pay.getFeatureAlphaDuty()) && !"2".equals(cf) && per > 0){
				Instance dutyLast = payment.newInstance();	
				// Adds a zero-sum УМ placeholder entry, which is made exempt when vt holds.
				addPayment(dutyLast);
				
				//код 40 или 61			
				setModeCode(dutyLast);
				
				Util.set(dutyLast, null, "basis");//основа сбора
				Short gp = (short) 1;
				Util.set(dutyLast, gp, "groupPayment");
				Util.set(dutyLast, null, "currency.code");
				Util.set(dutyLast, null, "rate");
				Util.set(dutyLast, null, "unit");
				Util.set(dutyLast, 0d, "paymentSum");	
				Util.set(dutyLast, null, "rateTNVEDQualifierCode.code");
				Util.set(dutyLast, "УМ", "featureCode.code");
				Util.set(dutyLast, false, "exemption");//Code of the customs duty exemption noter
				
				if(vt)
					Util.set(dutyLast, true, "exemption");//Code of the customs duty exemption noter					
			}
		}			
		
		// The list includes entries added before this call as well as the new ones.
		return getPayments();
	}

	/**
	 * Works on the first payment only, so its basis and rate must both be non-null. It uses the
	 * same cost × rate / 100 rounding as compute.
	 */
	public void computeSum(){
		Double cost = (Double)Util.get(getPayments().get(0), "basis");
		Double per = (Double)Util.get(getPayments().get(0), "rate");
		
		//определяем базу и ставку
		BigDecimal big = new BigDecimal(cost.toString());
		BigDecimal num = new BigDecimal(per.toString());
		BigDecimal div = new BigDecimal(100);		
			
		//вычисляем сумму сбора
		BigDecimal res;
		res = big.multiply(num.divide(div, MathUtil.MATH_CONTEXT));			
		res = res.setScale(CurrencyUtil.getDefaultCurrencyScale(dec), BigDecimal.ROUND_HALF_UP);			

    	Util.set(getPayments().get(0), new Double(res.doubleValue()), "paymentSum");		
	}

	
	public Feature getFeature(){
		return getCustomerPayment().getCurrentDutyFeature();
	}
	
	public String getPrefix() {
		return "duty1";
	}

	public short getGroupPayment(){
		return 1;
	}
	
	public short getSpecificType(){
		return 1;
	}
	
	public Boolean getEpi() {
		return epi;
	}
	public void setEpi(Boolean epi) {
		this.epi = epi;
	}

	/**
	 * Prorates the main entry's sum by processing cost over customs cost. The ratio is stored as
	 * the rate.
	 */
	private void addDutyForProcessing(Type payment, Instance duty, Instance duty2) {
		Instance dutyNew;
		Double g44sum = getProcessingGoodsCost(ware);
		Double cost = (Double) Util.get(ware, "customCost");
		if (cost == null)
			cost = new Double(0);
		if (g44sum > 0 && cost > 0) {
			// The ratio is kept to 6 places; e.g. 200 / 1000 gives 0.200000, so a 50.00 duty
			// becomes 10.00.
			BigDecimal rate = MathUtil.divide(new BigDecimal(g44sum), new BigDecimal(cost), 6);
			BigDecimal paymentSum = new BigDecimal((Double) Util.get(duty, "paymentSum"));
			paymentSum = paymentSum.multiply(rate);
			paymentSum = paymentSum.setScale(CurrencyUtil.getDefaultCurrencyScale(dec), BigDecimal.ROUND_HALF_UP);
			
			dutyNew = payment.newInstance();
			addPayment(dutyNew);

			// код 40 или 61
			Util.set(dutyNew, Util.get(duty, "mode.code"), "mode.code");
			Util.set(dutyNew,null,"basis");//основа сбора
			Short gp = (short) 1;
			Util.set(dutyNew,gp,"groupPayment");
			Util.set(dutyNew, null, "currency.code");
			Util.set(dutyNew, new Double(rate.doubleValue()), "rate");
			Util.set(dutyNew,null,"unit");
			Util.set(dutyNew, new Double(paymentSum.doubleValue()), "paymentSum");
			Util.set(dutyNew, null, "rateTNVEDQualifierCode.code");

			setSpAndExemption4021(duty, duty2, dutyNew);
		} else if(common != null && g44sum.doubleValue() == 0){
			String strMessage = new StringBuilder("Товар № ").append((Object) Util.get(ware, "wareIndex"))
					.append(". В графе 37 указаны значения 40-21, но стоимость операций переработки не указана или равна нулю.").toString();
			// The text includes the ware index, and an identical message is never added twice, so
			// repeated compute calls keep a single warning per ware.
			boolean messageExists = false;
			List<Message> lm = common.getMessages();
			if(lm != null){
				for(Message m : lm)
					if(strMessage.equals(m.getMessage()))
						messageExists = true;
			}
			if(!messageExists)
				common.addMessage(new Message(strMessage, 0));
		}
	}
}
