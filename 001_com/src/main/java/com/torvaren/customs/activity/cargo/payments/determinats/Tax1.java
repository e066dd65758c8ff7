/*
 * Computes the percentage tax rows for one goods item of a declaration, based on the duty, excise
 * and special payments already held in the shared CustomerPayments. compute picks a percentage
 * from the declaration's dates, then lets the sub-nomenclature percentage and the current tax
 * feature factor change it. It builds a basis from the item's customs cost plus the rows in pay,
 * writes basis, rate and sum into a new payment instance, and returns the rows collected by the
 * base class. For main and preceding customs modes 40 and 21, the basis is customs cost alone when
 * processing cost is positive, and a second row carries the tax share proportional to processing
 * cost. computeSum can later recompute the first row's sum from its stored basis and rate.
 */
package com.torvaren.customs.activity.cargo.payments.determinats;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.Message;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Feature;
import com.torvaren.customs.common.payments.DefineDirection;
import com.torvaren.customs.common.payments.DefineTaxFactor;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.Util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;

public class Tax1 extends AbstractPayment {

	/**
	 * Kept alongside the base class copy because the duty, excise and special helpers below read
	 * its payment groups, update state and condition flags.
	 */
	private CustomerPayments pay = null;
	/**
	 * The declaration: source of the rate dates and the currency scale, and the target of the type
	 * checks that decide which exempt rows count.
	 */
	private Instance dec = null;
	private Instance ware = null;
	/**
	 * Optional message collector; it stays null with the six-argument constructor, which turns off
	 * the 40-21 missing-processing-cost warning.
	 */
	private CommonPayment common = null;
	
	public Tax1(TypeFactory fac, CustomerPayments pay, Instance dec, Instance ware, Instance sub, Instance pt) {
		super(fac, pay, sub, pt);
		this.pay = pay;
		this.dec = dec;
		this.ware = ware;
	}

	/**
	 * Same as the six-argument form, but also gives a message list that compute can add warnings
	 * to.
	 */
	public Tax1(TypeFactory fac, CustomerPayments pay, Instance dec, Instance ware, Instance sub, Instance pt, CommonPayment common) {
		this(fac, pay, dec, ware, sub, pt);
		this.common = common;
	}

	@Override
	public List<Instance> compute() {
		
		// applyRateDate wins when set; declarationDate is used only when it is null, and
		// DefineTaxFactor.defineByDate turns the chosen date into the default percentage.
		Date date = (Date)Util.get(dec, "applyRateDate");
		if(date==null)
			date = (Date)Util.get(dec, "declarationDate");
		
		Float per = new Float(DefineTaxFactor.defineByDate(date));
		/* для товаров ДТ/КДТ с льготой ТМ ставка налога - 10% */
		if((Util.instanceOf(ware, "DTWare") || Util.instanceOf(ware, "KDTWare"))
			   && "ТМ".equals(Util.get(ware, "privilege4.code")) ){
			per = new Float(10);
		}
		
		
		// Returns null rather than an empty list when the item has no sub-nomenclature and the
		// declaration is not an import. Because this check runs before addPayment, no row has been
		// created at that point.
		if(getSubNomenclature()==null && !DefineDirection.isImport(dec.getType(), dec))
			return null;
		
		// Both the main row and any 40-21 proportional row are instances of this one payment type.
		Type payment = getTypeFactory().getType(getCustomerPayment().getPaymentTypeName());
		Instance tax = payment.newInstance();
		addPayment(tax);
		setFeatureAlpha(pay.getFeatureAlphaTax());
		
		setModeCode (tax, Boolean.TRUE);
		
		// Missing mode codes become empty strings, so the 40-21 checks below simply fail instead
		// of comparing against null.
		String g37_1 = (Util.get(ware, "MainCustomsModeCode.code") == null)? "": (String)Util.get(ware, "MainCustomsModeCode.code");
		String g37_2 = (Util.get(ware, "PrecedingCustomsModeCode.code") == null)? "": (String)Util.get(ware, "PrecedingCustomsModeCode.code");
				
		Double g44sum = this.getProcessingGoodsCost(ware);
		// A missing customs cost counts as zero, which also keeps the 40-21 customs-cost-only
		// basis and the proportional row from being used.
		Double cost = (Double)Util.get(ware, "customCost");
		if(cost == null)
			cost = 0.0d;
		BigDecimal res = BigDecimal.valueOf(cost);
		
		// In the 40-21 branch this rounded cost is the whole basis, and res is reused below as the
		// amount the percentage is applied to.
		res = res.setScale(2, BigDecimal.ROUND_HALF_UP);
		
		// Example: modes 40/21, processing cost 250, customs cost 1000 gives basis 1000.00 with
		// nothing added from duty, excise or specials.
		if ("40".equals(g37_1) && "21".equals(g37_2) && g44sum > 0 && cost > 0) {//в графе 37 режимы 40-21 и стоимость переработки > 0: база - таможенная стоимость
		    Util.set(tax, res.doubleValue(), "basis");
		}
		else {
		    	// база - таможенная стоимость плюс пошлины, акцизы и специальные пошлины
		    	Double psum = new Double(0);
				
		        // Each helper returns 0 when its payment group is absent or has too few rows, so a
		        // missing group adds nothing to the basis.
		        Double psumDuty = this.defineDutyPart();
		        Double psumEx = this.defineExcisePart();
		        Double psumS = this.defineTermSpecial1();
		        Double psumS1 = this.defineTermSpecial2();
		        Double psumS2_1 = this.defineTermSpecial2_1();
		        Double psumS2_2 = this.defineTermSpecial2_2();
		        
		        res = 
		            BigDecimal.valueOf(cost)
		            .add(BigDecimal.valueOf(psum))
		            .add(BigDecimal.valueOf(psumDuty))
		            .add(BigDecimal.valueOf(psumEx))
		            .add(BigDecimal.valueOf(psumS))
		            .add(BigDecimal.valueOf(psumS1))
		            .add(BigDecimal.valueOf(psumS2_1))
		            .add(BigDecimal.valueOf(psumS2_2));
		        // Example: cost 1000, duty part 150, excise 0, specials 0 gives basis 1150.00.
		        res = res.setScale(2, BigDecimal.ROUND_HALF_UP);

		        Util.set(tax, res.doubleValue(), "basis");
			
		}

		// A sub-nomenclature percentage replaces both the date-based value and the 10% privilege
		// override.
		if(getSubNomenclature() != null)//use per of nomenclature
		    per = (Float)Util.get(getSubNomenclature(), "percentValue");
		
		Feature fePay = getCustomerPayment().getCurrentTaxFeature();//use per of current tax feature
		if(fePay != null){
			
			Instance feIn = fePay.getFeature();
			
			// A null or zero factor leaves the percentage as it is; otherwise, for example, 20
			// with factor 0.5 becomes 10.
			Float factor = (Float)Util.get(feIn, "factor");
			if(factor != null && factor != 0)//the feature factor scales per
				per = BigDecimal.valueOf(per).multiply(BigDecimal.valueOf(factor)).floatValue();

		}
		
		// Parsing the Float's text stores 0.1f as 0.1 rather than the wider double that plain
		// widening would give.
		Util.set(tax, new Double(per.toString()), "rate");
		Util.set(tax, "%", "unit");
		
		// Dividing by 100 always ends in a finite decimal, so the unscaled divide cannot fail
		// here. Example: basis 1150.00 at 20 gives 230.00 once the line below rounds it to the
		// declaration's currency scale.
		res = res.multiply(BigDecimal.valueOf(per)).divide(new BigDecimal(100));		
		res = res.setScale(CurrencyUtil.getDefaultCurrencyScale(dec), BigDecimal.ROUND_HALF_UP);
		Util.set(tax, res.doubleValue(), "paymentSum");
		
		// в графе 37 режимы 40-21: налог пропорционально стоимости переработки (графа 44)
		if ("40".equals(g37_1) && "21".equals(g37_2)) {
		    
		    BigDecimal bd44 = null;
		    if (g44sum > 0 && cost > 0) {

			// Ratio of processing cost to customs cost, rounded half-up to 6 decimals. Example:
			// 250 over 1000 gives 0.250000, so a main tax of 200.00 yields 50.00.
			bd44 = BigDecimal.valueOf(g44sum).divide(BigDecimal.valueOf(cost), 6,
				BigDecimal.ROUND_HALF_UP);
			res = res.multiply(bd44);
			res = res.setScale(CurrencyUtil.getDefaultCurrencyScale(dec), BigDecimal.ROUND_HALF_UP);

			// The proportional row copies the main row's mode, takes group 3 to match
			// getGroupPayment, and clears basis, currency, unit and qualifier. Its rate field
			// holds the ratio, not a percentage.
			Instance taxNew = payment.newInstance();
			addPayment(taxNew);
			Util.set(taxNew, Util.get(tax, "mode.code"), "mode.code");
			Util.set(taxNew, null, "basis");
			Short gp = 3;
			Util.set(taxNew, gp, "groupPayment");
			Util.set(taxNew, null, "currency.code");
			Util.set(taxNew, bd44.doubleValue(), "rate");
			Util.set(taxNew, null, "unit");
			Util.set(taxNew, res.doubleValue(), "paymentSum");
			Util.set(taxNew, null, "rateTNVEDQualifierCode.code");
			
			setSpAndExemption4021(tax, null, taxNew);
			
		}else if (common != null && g44sum.doubleValue() == 0) {
		    // Fires when modes are 40-21 and processing cost is zero. The item index makes the
		    // text unique per item, so the scan below compares whole strings.
		    String strMessage = new StringBuilder("Товар № ").append((Object) Util.get(ware, "wareIndex")).append(
			".").append(" В графе 37 указаны значения 40-21, но стоимость операций переработки не указана или равна нулю.").toString();
		    // Scans every existing message and adds this one only if no identical text is there,
		    // so repeated compute calls do not stack duplicate warnings.
		    boolean messageExists = false;
		    List<Message> lm = common.getMessages();
		    if (lm != null) {
			for (Message m : lm) {
			    if (strMessage.equals(m.getMessage())) {
				messageExists = true;
			    }
			}
		    }
		    if (!messageExists) {
			common.addMessage(new Message(strMessage, 0));
		    }
		}
		
		}			
		/**
		 * УН
		 */
		if("УН".equals(pay.getFeatureAlphaTax())){		
			Instance tax2 = payment.newInstance();
			addPayment(tax2);
			setModeCode (tax2, Boolean.TRUE);
			Util.set(tax2, null, "basis");
			Short gp = 3;
			Util.set(tax2, gp, "groupPayment");
			Util.set(tax2, null, "currency.code");
			Util.set(tax2, null, "rate");
			Util.set(tax2, null, "unit");
			
			Util.set(tax2, new Double(0), "paymentSum");
			Util.set(tax2, null, "rateTNVEDQualifierCode.code");
			Util.set(tax2, "УМ", "featureCode.code");
			Util.set(tax2, Boolean.FALSE, "exemption");
		}
		
		return getPayments();		
	}
	
	/**
	 * Sums the duty rows that count toward the basis. Example: a non-exempt row of 150 and an
	 * exempt УР row of 30 on a declaration that is none of DTIm40, DTEDIm40 or FccpDeclaration
	 * gives 180.
	 */
	private Double defineDutyPart(){
        //если существует начисленная пошлина
        if ( pay.getDuty() != null && pay.getDuty().getPayments().size() != 0){
            // льгота «ИР» для товаров из Ирана: сумма «УН» вычитается при наличии «УМ»
            boolean ir = (Util.instanceOf(ware, "DTWare") || Util.instanceOf(ware, "KDTWare"))
            && "ИР".equals(Util.get(ware, "privilege2.code")) && "IR".equals(Util.get(ware, "country.alpha2"));
            // When the tariff found for the duty's sub-nomenclature has this code and the
            // declaration is neither EpiDeclaration nor TDDeclaration, duty adds nothing at all.
            Instance tarif = pay.findPaymentType(pay.getDuty().getSubNomenclature(), 2);
            if ("2044326".equals(Util.get(tarif, "code")) && !Util.instanceOf(dec, "EpiDeclaration") && 
        	    !Util.instanceOf(dec, "TDDeclaration"))
                return new Double(0);
            boolean exOnly = isExOnly(pay.getDuty().getPayments());
            BigDecimal sum = BigDecimal.ZERO;
            Double paymentSumUN = null;
            // For the ИР case the УН row's sum is remembered and subtracted when a later УМ row
            // has a positive sum, so the УН row has to come before the УМ row in the list.
            for (Instance duty : pay.getDuty().getPayments()){
                Boolean ex = (Boolean)Util.get(duty, "exemption");
                String sp = (String)Util.get(duty, "featureCode.code");
                Double paymentSum = (Double)Util.get(duty, "paymentSum");
                if (ir){
                    if ("УН".equals(sp))
                        paymentSumUN = (Double)Util.get(duty, "paymentSum");
                    else if ("УМ".equals(sp)){
                        if (paymentSum > 0.0){
                            sum = sum.subtract(BigDecimal.valueOf(paymentSumUN));
                        }
                    }
                }
                // When an update state exists and every row is exempt-only, isBaseDuty decides
                // whether each row's sum counts. Otherwise non-exempt rows count, and exempt rows
                // count only with feature УР outside the three excluded declaration types.
                if (pay.getUpdateState() != null && exOnly){
                    if (pay.getUpdateState().isBaseDuty())
                        sum = sum.add(BigDecimal.valueOf(paymentSum));
                } else {
                    if (ex){
                        if (sp != null && sp.equals("УР")){
                            if (!Util.instanceOf(dec, "DTIm40") && !Util.instanceOf(dec, "DTEDIm40")
                                && !Util.instanceOf(dec, "FccpDeclaration"))
                                sum = sum.add(BigDecimal.valueOf(paymentSum));
                        }
                    } else{
                        sum = sum.add(BigDecimal.valueOf(paymentSum));
                    }
                }
            }
            return sum.doubleValue();
        } else {
            return new Double(0);
        }
    }
	
	/**
	 * Same inclusion rules as the duty part, with isBaseExcise in place of isBaseDuty, and without
	 * the tariff code or ИР adjustments.
	 */
	private Double defineExcisePart(){
        if ( pay.getExcise() != null && pay.getExcise().getPayments().size() != 0){
            boolean exOnly = isExOnly(pay.getExcise().getPayments());
            BigDecimal sum = BigDecimal.ZERO;            
            for (Instance excise : pay.getExcise().getPayments()){
                Boolean ex = (Boolean)Util.get(excise, "exemption");
                String sp = (String)Util.get(excise, "featureCode.code");
                Double paymentSum = (Double)Util.get(excise, "paymentSum");
                if (pay.getUpdateState() != null && exOnly){
                    if (pay.getUpdateState().isBaseExcise())
                            sum = sum.add(BigDecimal.valueOf(paymentSum));
                } else {
                    if (ex){
                        if (sp != null && sp.equals("УР")){
                            if (!Util.instanceOf(dec, "DTIm40") && !Util.instanceOf(dec, "DTEDIm40")
                                && !Util.instanceOf(dec, "FccpDeclaration"))
                                sum = sum.add(BigDecimal.valueOf(paymentSum));
                        }
                    } else{
                        sum = sum.add(BigDecimal.valueOf(paymentSum));
                    }
                }
            }
            return sum.doubleValue();
        } else {
            return new Double(0);
        }
    }	
	
    /**
     * Looks only at the first row of pay.getDuties(). It returns 0 when the first condition flag
     * is false and the row is exempt; otherwise it returns the row's sum.
     */
    private Double defineTermDuties(){
        if (pay.getDuties() != null && pay.getDuties().getPayments().size() != 0){
            Instance duties = pay.getDuties().getPayments().get(0);
            Boolean ex = (Boolean)Util.get(duties, "exemption");
            boolean tmp = pay.getConditionTax()[0].booleanValue();
            if (!tmp && ex)
               return new Double(0);
            return (Double)Util.get(duties, "paymentSum");
        } else {
            return new Double(0);
        }
    }
	
    /**
     * Looks only at the first duty row. An exempt row with an update state counts only if
     * isBaseDuty; without one it follows the УР and declaration-type rule used by defineDutyPart.
     */
    private Double defineTermDuty1(){
        if (pay.getDuty() != null && pay.getDuty().getPayments().size() != 0){
            Instance duty = pay.getDuty().getPayments().get(0);
            
            Boolean ex = (Boolean)Util.get(duty, "exemption");
            String sp = (String)Util.get(duty, "featureCode.code");
            if (pay.getUpdateState() != null && ex){
                if (pay.getUpdateState().isBaseDuty())
                    return (Double)Util.get(duty, "paymentSum");
                else
                    return new Double(0);
            } else{
                if (ex){
                    if (sp != null && sp.equals("УР")){
                        if (!Util.instanceOf(dec, "DTIm40") && !Util.instanceOf(dec, "DTEDIm40")
                            && !Util.instanceOf(dec, "FccpDeclaration"))
                            return (Double)Util.get(duty, "paymentSum");
                    }
                    return new Double(0);
                } else{
                    return (Double)Util.get(duty, "paymentSum");
                }
            }
            
            
        } else {
            return new Double(0);
        }
    }
	
    /**
     * Looks only at the second duty row, so fewer than two rows gives 0. With an update state,
     * isBaseDuty alone decides, whatever the exemption flag.
     */
    private Double defineTermDuty2(){
        if (pay.getDuty() == null)
            return new Double(0);
        if (pay.getDuty().getPayments().size() < 2)
            return new Double(0);
        Instance duty1 = pay.getDuty().getPayments().get(1);
        Boolean ex = (Boolean)Util.get(duty1, "exemption");
        if (pay.getUpdateState() != null){
            if (pay.getUpdateState().isBaseDuty())            
                return (Double)Util.get(duty1, "paymentSum");
            else
                return new Double(0);            
        } else{
            if (ex){
                return new Double(0);
            } else{
                return (Double)Util.get(duty1, "paymentSum");
            }
        }         
    }
	
    /**
     * First-row counterpart of defineExcisePart, with the same branches as defineTermDuty1 but
     * using isBaseExcise.
     */
    private Double defineTermExcise(){
        if (pay.getExcise() != null && pay.getExcise().getPayments().size() != 0){
            Instance excise = pay.getExcise().getPayments().get(0);
            Boolean ex = (Boolean)Util.get(excise, "exemption");
            String sp = (String)Util.get(excise, "featureCode.code");
            boolean tmp = pay.getConditionTax()[0].booleanValue();
            if (pay.getUpdateState() != null && ex){
                if (pay.getUpdateState().isBaseExcise())
                    return (Double)Util.get(excise, "paymentSum");
                else
                    return new Double(0);
            } else{
                if (ex){
                    if (sp != null && sp.equals("УР")){
                        if (!Util.instanceOf(dec, "DTIm40") && !Util.instanceOf(dec, "DTEDIm40")
                            && !Util.instanceOf(dec, "FccpDeclaration"))
                            return (Double)Util.get(excise, "paymentSum");
                    }
                    return new Double(0);
                } else{
                    return (Double)Util.get(excise, "paymentSum");
                }
            }
            
        } else {
            return new Double(0);
        }
    }
    
    /**
     * First special row. It counts when paid and base; with no update state it is paid, and it is
     * base unless its mode code appears inside the list text (for example 2150).
     */
    private Double defineTermSpecial1(){
        if (pay.getSpecial() != null && pay.getSpecial().getPayments().size() != 0){
            Instance special = pay.getSpecial().getPayments().get(0);            
            boolean isPaidSpecial = (pay.getUpdateState() == null || pay.getUpdateState().isSpecialPaid());
            boolean isBase = true;
            if (pay.getUpdateState() != null)
                isBase = pay.getUpdateState().isBase();
            else
                isBase = !("2050,2150,2250".contains((String)Util.get(special, "mode.code")));
            
            if (isPaidSpecial && isBase)
                return (Double)Util.get(special, "paymentSum");
            else
                return new Double(0);
        } else {
            return new Double(0);
        }
    }
    
    /**
     * Same rule as defineTermSpecial1, applied to the second special row when there are at least
     * two.
     */
    private Double defineTermSpecial2(){
        if (pay.getSpecial() != null && pay.getSpecial().getPayments().size() >= 2){
            Instance special1 = pay.getSpecial().getPayments().get(1);
            boolean isPaidSpecial = (pay.getUpdateState() == null || pay.getUpdateState().isSpecialPaid());
            boolean isBase = true;
            if (pay.getUpdateState() != null)
                isBase = pay.getUpdateState().isBase();
            else
                isBase = !("2050,2150,2250".contains((String)Util.get(special1, "mode.code")));
            
            if (isPaidSpecial && isBase)
                return (Double)Util.get(special1, "paymentSum");
            else
                return new Double(0);
        } else {
            return new Double(0);
        }
    }
	
    /**
     * First row of the second special group. Without an update state it counts unless its mode
     * code is exactly 2040; with one, isSpecial2Paid and isBase2 decide.
     */
    private Double defineTermSpecial2_1(){
        if (pay.getSpecial2() != null && pay.getSpecial2().getPayments().size() != 0){
            Instance special2 = pay.getSpecial2().getPayments().get(0);            
            boolean isPaidSpecial2 = (pay.getUpdateState() == null || pay.getUpdateState().isSpecial2Paid());
            boolean isBase2 = true;
            if (pay.getUpdateState() != null)
                isBase2 = pay.getUpdateState().isBase2();
            else
                isBase2 = !("2040".equals(Util.get(special2, "mode.code")));
            
            if (isPaidSpecial2 && isBase2)
                return (Double)Util.get(special2, "paymentSum");
            else
                return new Double(0);
        } else {
            return new Double(0);
        }
    }
    
    /**
     * Second row of the second special group, with the same rule as defineTermSpecial2_1.
     */
    private Double defineTermSpecial2_2(){
        if (pay.getSpecial2() != null && pay.getSpecial2().getPayments().size() >= 2){
            Instance special2_1 = pay.getSpecial2().getPayments().get(1);
            boolean isPaidSpecial2 = (pay.getUpdateState() == null || pay.getUpdateState().isSpecial2Paid());
            boolean isBase2 = true;
            if (pay.getUpdateState() != null)
                isBase2 = pay.getUpdateState().isBase2();
            else
                isBase2 = !("2040".equals(Util.get(special2_1, "mode.code")));
            
            if (isPaidSpecial2 && isBase2)
                return (Double)Util.get(special2_1, "paymentSum");
            else
                return new Double(0);
        } else {
            return new Double(0);
        }
    } 
       
    /**
     * Recomputes the first row, the main row added by compute, as rate times basis over 100 at the
     * declaration's currency scale. compute must have added that row first. Example: basis 1150.0
     * and rate 20.0 give 230.0.
     */
    public void computeSum(){
    	Double amount = (Double)Util.get(getPayments().get(0), "basis");
    	Double factor = (Double)Util.get(getPayments().get(0), "rate");
		BigDecimal res = BigDecimal.valueOf(factor).multiply(BigDecimal.valueOf(amount)).divide(new BigDecimal(100));
		res = res.setScale(CurrencyUtil.getDefaultCurrencyScale(dec), BigDecimal.ROUND_HALF_UP);
    	Util.set(getPayments().get(0), res.doubleValue(), "paymentSum");
    }
	
	/**
	 * true - если среди платежей нет ни одного неосвобожденного с положительной суммой или нулевой ставкой
	 */
	public boolean isExOnly(List<Instance> payments) {
		// An empty list returns true. Example: rows [exempt], [non-exempt, sum 0, rate 5] give
		// true, while a non-exempt row with sum 0 and rate 0 returns false at once.
		for (Instance p : payments) {
			Boolean ex = (Boolean) Util.get(p, "exemption");
			Double paymentSum = (Double) Util.get(p, "paymentSum");
			Double rate = (Double) Util.get(p, "rate");
			if (ex || (!(paymentSum > 0) && (rate == null || rate != 0)))
				continue;
			else
				return false;
		}
		return true;
	}
	
	/**
	 * The feature is read from the customer payment on each call rather than cached.
	 */
	@Override
	public Feature getFeature() {
		return getCustomerPayment().getCurrentTaxFeature();
	}

	/**
	 * Fixed key that distinguishes this payment kind within the base class's handling.
	 */
	@Override
	public String getPrefix() {
		return "tax1";
	}
	
	/**
	 * Matches the groupPayment value written on the extra 40-21 and УН rows.
	 */
	public short getGroupPayment(){
		return 3;
	}

	/**
	 * Fixed kind number this class reports to the base class.
	 */
	@Override
	public short getSpecificType() {
		return 1;
	}
}
