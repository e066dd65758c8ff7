/*
 * Rebuilds the calculation details attached to a ware after the inherited save has run. It first
 * clears the ware's existing "calculationDetalis" entries, logging a deletion when there were any.
 * It then recreates one detail for each payment line whose feature code is in the listed codes and
 * whose "subtraction" is non-zero. Next it drops payment lines that have neither a non-zero rate
 * nor the "УМ" feature. Finally it writes the detail total onto the ware and renumbers the
 * remaining payments in sorted order.
 */
package com.torvaren.customs.activity.fccp.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.activity.Save;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;
import com.torvaren.customs.activity.dt.payments.activity.PaymentsComparable;
import com.torvaren.customs.controls.fccp.ComputeExtraChargesControl;
import com.torvaren.customs.user.log.PaymentComissionLogger;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class FccpSave extends Save implements FccpPaymentConstants
	{
	/**
	 * Set at the start of the post-save work in process and read by store to create detail
	 * instances, so store must not run before process assigns it.
	 */
	private Context ctx = null;

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response, Parameters param) throws Exception
		{
		// The inherited save runs first, so every step below works on the ware and payment lists
		// as that save left them.
		super.process(ctx, mapping, request, response, param);

		this.ctx = ctx;
		CommonPayment common = (CommonPayment)ctx.getSessionObject( "_payments_" );
		CustomerPayments pay = common.getCustomerPayments();

		Collection< Instance > cal = (Collection< Instance >)Util.get( pay.getWare() , "calculationDetalis" );
		// The deletion is logged only when there are existing details to lose; deleteCalculation
		// runs in either case.
		if( cal != null && cal.size() > 0 )
			{
			new PaymentComissionLogger().logDecDeletion( request , pay.getDeclaration() , "DELETE_B_during_payment_calc" );
			}
		// Clearing before the store calls means the details are rebuilt from scratch each time
		// rather than piling up across saves.
		deleteCalculation( pay );

		// Each payment kind adds its qualifying lines in turn, so detail sortIndex values follow
		// this call order: duties first, warranty last.
		store( pay.getWare() , pay.getDuties() );
		store( pay.getWare() , pay.getDuty() );
		store( pay.getWare() , pay.getSpecial() );
		store( pay.getWare() , pay.getSpecial2() );
		store( pay.getWare() , pay.getExcise() );
		store( pay.getWare() , pay.getTax() );
		store( pay.getWare() , pay.getWarranty() );

		// keep only payments with a non-zero rate or the "УМ" feature
		Collection< Instance > col = (Collection< Instance >)Util.get( pay.getWare() , "payments" );
		// A line with rate 0.0 and no "УМ" feature is removed from the collection through the
		// iterator and then deleted as an instance. A line with rate 0.0 and feature "УМ" is kept.
		for( Iterator< Instance > it = col.iterator(); it.hasNext(); )
			{
			Instance in = it.next();
			if( Util.get( in , "rate" ) != null && ( (Double)Util.get( in , "rate" ) ).doubleValue() != 0
					|| "УМ".equals( Util.get( in , "featureCode.code" ) ) )
				{
				continue;
				}
			it.remove();
			in.delete();
			}

		// This must follow the store calls because the total is summed from the details they have
		// just created.
		computeExtraCharge( pay.getWare() );
		sortPayments( pay.getWare() );
		}

	/**
	 * Does nothing for a missing payment kind or a missing payment list. Otherwise it appends at
	 * most one new detail per qualifying payment line of that kind.
	 */
	private void store( Instance ware , Payment p )
		{
		if( p == null )
			return;
		List< Instance > list = p.getPayments();
		if( list == null )
			return;

		Collection< Instance > col = (Collection< Instance >)Util.get( ware , "calculationDetalis" );

		Instance decl = (Instance)Util.get( ware , "declaration" );

		for( int i = 0; i < list.size(); i++ )
			{
			Instance in = list.get( i );
			// A line with no feature code gets an empty string, which the check below rejects.
			String feature = Util.get( in , "featureCode.code" ) == null ? new String( "" ) : (String)Util.get( in , "featureCode.code" );

			if( "".equals( feature ) == false && "ИУ,ВУ,ВВ,УМ".contains( feature ) ) // необходимо сохранять в ведомости для уплаты лишь для отдельных
																				// составляющих платежа
				{
				// Each detail copies the line's payment mode code, its "subtraction" amount and
				// the declarant code. It also gets the fixed values "974" as currency code and
				// "БН" as mode code.
				Instance calc = ctx.getTypeFactory().getType( "TcFccpCalculationDetails" ).newInstance();
				Util.set( calc , "974" , "currency.code" );
				Util.set( calc , Util.get( in , "mode.code" ) ,
							"payment.code" );

				Double sum = (Double)Util.get( in , "subtraction" );
				Util.set( calc , sum , "sum" );
				Util.set( calc , "БН" , "mode.code" );
				Util.set( calc , Format.c( Util.get( decl , "declarant.code" ) ) ,
							"unp.code" );
				// The index is taken before the add, so it continues the current numbering: with
				// two details already present, the next stored one gets 3.
				Util.set( calc , new Short( "" + ( col.size() + 1 ) ) , "sortIndex" );

				// Zero or missing amounts are not stored, so every detail in the collection has a
				// non-null, non-zero sum, which computeExtraCharge relies on when it unboxes each
				// sum.
				if( sum != null && sum.doubleValue() != 0 )
					{
					col.add( calc );
					calc.store();
					}
				}
			}
		}

	/**
	 * Each detail is removed from the ware's collection and also deleted as an instance, so none
	 * of the old entries remain for store to add to.
	 */
	private void deleteCalculation( CustomerPayments pay )
		{
		Instance ware = pay.getWare();
		Collection< Instance > col = (Collection< Instance >)Util.get( ware , "calculationDetalis" );

		for( Iterator< Instance > it = col.iterator(); it.hasNext(); )
			{
			Instance in = it.next();
			it.remove();
			in.delete();
			}
		}

	private void computeExtraCharge( Instance ware )
		{
		Collection< Instance > col = (Collection< Instance >)Util.get( ware , "calculationDetalis" );

		// The sums are added as BigDecimal and converted back to Double once at the end. For
		// example, details of 10.5 and 4.5 give a TotalCorrectedCost of 15.0.
		BigDecimal sum = new BigDecimal( 0 );
		for( Iterator< Instance > it = col.iterator(); it.hasNext(); )
			{
			Instance in = it.next();
			Double ex = (Double)Util.get( in , "sum" );
			sum = sum.add( new BigDecimal( ex.doubleValue() ) );
			}

		Util.set( ware , new Double( sum.doubleValue() ) , "TotalCorrectedCost" );
		// The ware is stored only after the control has processed the new total.
		ComputeExtraChargesControl.set( ware );

		ware.store();
		}

	/**
	 * Sorts a copy of the payments with PaymentsComparable, numbers them from 1 and puts the
	 * sorted list back on the ware as "payments".
	 */
	private void sortPayments( Instance ware )
		{
		Collection< Instance > col = (Collection< Instance >)Util.get( ware , "payments" );
		if( col == null )
			return;

		List< Instance > list = new ArrayList< Instance >();
		list.addAll( col );

		Collections.sort( list , new PaymentsComparable() );

		// With three payments, sorting gives them sortIndex 1, 2 and 3 in comparator order,
		// whatever their old indexes were.
		Short ind = 1;
		for( Instance in : list )
			Util.set( in , ind ++ , "sortIndex" );

		Util.set( ware , list , "payments" );
		}

	}
