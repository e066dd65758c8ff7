/*
 * Handles a payment update in two phases around the inherited update. Before it runs, each payment
 * form is refreshed from the request parameters, and the "beforeSum" and "dtBasis" of every
 * payment line are copied into instance fields. After it runs, compute writes those captured
 * values back onto the lines and stores ComputeSubstraction.subtract of the new "paymentSum" and
 * the captured before-sum as "subtraction". It also queues a warning for each line whose
 * before-sum is missing or zero. The captured fields are the only link between the two phases, so
 * they must be filled before super.process and read after it.
 */
package com.torvaren.customs.activity.fccp.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.Message;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;
import com.torvaren.customs.activity.dt.payments.activity.Update;
import com.torvaren.customs.common.payments.ComputeSubstraction;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.text.MessageFormat;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class FccpUpdate extends Update implements FccpPaymentConstants
	{
	/**
	 * Captured before-sums: a single value for kinds where only the first line is tracked, and
	 * indexes 1 and 2 for the first and second lines of the special, second special and warranty
	 * kinds. The _2 suffix marks the second special kind.
	 */
	private Double beforeDuties = null;
	private Double beforeSpecial1 = null;
	private Double beforeSpecial2 = null;
	private Double beforeSpecial1_2 = null;
	private Double beforeSpecial2_2 = null;
	private Double beforeWarranty1 = null;
	private Double beforeWarranty2 = null;
	/**
	 * Per-line captures for kinds with any number of lines. The entries are paired with lines by
	 * list position, so the i-th line after the update gets the i-th captured value.
	 */
	private Double[] beforeDuty = null;
	private Double[] beforeExc = null;
	private Double[] beforeTax = null;

	/**
	 * These DT basis values mirror the before-sum fields one for one and are restored alongside
	 * them.
	 */
	private Double dtBasisDuties = null;
	private Double dtBasisSpecial1 = null;
	private Double dtBasisSpecial2 = null;
	private Double dtBasisSpecial1_2 = null;
	private Double dtBasisSpecial2_2 = null;
	private Double dtBasisWarranty1 = null;
	private Double dtBasisWarranty2 = null;
	private Double[] dtBasisDuty = null;
	private Double[] dtBasisExc = null;
	private Double[] dtBasisTax = null;

	/**
	 * Kept as a field because addMessage adds warnings to this session object's message list.
	 */
	private CommonPayment common;

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response, Parameters param) throws Exception
		{
		// remember the previous sums and DT bases before the base update overwrites them
		common = (CommonPayment)ctx.getSessionObject( "_payments_" );
		if( common != null )
			{
			// Old messages are cleared so the warnings added by compute reflect only this update.
			common.getMessages().clear();
			CustomerPayments pay = common.getCustomerPayments();
			if( pay != null )
				{
				Payment p = pay.getDuties();
				if( p != null )
					{
					Form pf = p.getPaymentForm();
					// The form is refreshed from the request parameters before any values are read
					// from the lines.
					if( pf != null )
						pf.update( param );

					List< Instance > list = p.getPayments();
					if( list != null )
						{
						if( list.size() > 0 )
							{
							Instance paym = list.get( 0 );
							beforeDuties = (Double)Util.get( paym , "beforeSum" );
							dtBasisDuties = (Double)Util.get( paym , "dtBasis" );
							}
						}
					}
				p = pay.getDuty();
				if( p != null )
					{
					Form pf = p.getPaymentForm();
					if( pf != null )
						pf.update( param );
					// Duty, special, second special and warranty kinds have a second form at index
					// 1, which is refreshed as well.
					pf = p.getPaymentForm( 1 );
					if( pf != null )
						pf.update( param );
					List< Instance > list = p.getPayments();
					// Unlike the duties branch, this one does not check the list for null. Arrays
					// are sized to the current line count so that compute can restore the values
					// by position.
					beforeDuty = new Double[ list.size() ];
					dtBasisDuty = new Double[ list.size() ];
					int i = 0;
					for( Instance paym : list )
						{
						beforeDuty[ i ] = (Double)Util.get( paym , "beforeSum" );
						dtBasisDuty[ i ] = (Double)Util.get( paym , "dtBasis" );
						i++;
						}
					}
				p = pay.getExcise();
				if( p != null )
					{
					Form pf = p.getPaymentForm();
					if( pf != null )
						pf.update( param );
					List< Instance > list = p.getPayments();
					beforeExc = new Double[ list.size() ];
					dtBasisExc = new Double[ list.size() ];
					int i = 0;
					for( Instance paym : list )
						{
						beforeExc[ i ] = (Double)Util.get( paym , "beforeSum" );
						dtBasisExc[ i ] = (Double)Util.get( paym , "dtBasis" );
						i++;
						}
					}
				p = pay.getTax();
				if( p != null )
					{
					Form pf = p.getPaymentForm();
					if( pf != null )
						pf.update( param );
					List< Instance > list = p.getPayments();
					beforeTax = new Double[ list.size() ];
					dtBasisTax = new Double[ list.size() ];
					int i = 0;
					for( Instance paym : list )
						{
						beforeTax[ i ] = (Double)Util.get( paym , "beforeSum" );
						dtBasisTax[ i ] = (Double)Util.get( paym , "dtBasis" );
						i++;
						}
					}
				p = pay.getSpecial();
				if( p != null )
					{
					Form pf = p.getPaymentForm();
					if( pf != null )
						pf.update( param );
					pf = p.getPaymentForm( 1 );
					if( pf != null )
						pf.update( param );

					List< Instance > list = p.getPayments();
					if( list != null )
						{
						if( list.size() > 0 )
							{
							Instance paym = list.get( 0 );
							beforeSpecial1 = (Double)Util.get( paym , "beforeSum" );
							dtBasisSpecial1 = (Double)Util.get( paym , "dtBasis" );
							}
						// Only the first two special lines are captured; any third or later line
						// gets nothing restored in compute.
						if( list.size() > 1 )
							{
							Instance paym = list.get( 1 );
							beforeSpecial2 = (Double)Util.get( paym , "beforeSum" );
							dtBasisSpecial2 = (Double)Util.get( paym , "dtBasis" );
							}
						}
					}
				p = pay.getSpecial2();
				if( p != null )
					{
					Form pf = p.getPaymentForm();
					if( pf != null )
						pf.update( param );
					pf = p.getPaymentForm( 1 );
					if( pf != null )
						pf.update( param );

					List< Instance > list = p.getPayments();
					if( list != null )
						{
						if( list.size() > 0 )
							{
							Instance paym = list.get( 0 );
							beforeSpecial1_2 = (Double)Util.get( paym , "beforeSum" );
							dtBasisSpecial1_2 = (Double)Util.get( paym , "dtBasis" );
							}
						if( list.size() > 1 )
							{
							Instance paym = list.get( 1 );
							beforeSpecial2_2 = (Double)Util.get( paym , "beforeSum" );
							dtBasisSpecial2_2 = (Double)Util.get( paym , "dtBasis" );
							}
						}
					}
				p = pay.getWarranty();
				if( p != null )
					{
					Form pf = p.getPaymentForm();
					if( pf != null )
						pf.update( param );
					pf = p.getPaymentForm( 1 );
					if( pf != null )
						pf.update( param );
					List< Instance > list = p.getPayments();
					if( list != null )
						{
						if( list.size() > 0 )
							{
							Instance paym = list.get( 0 );
							beforeWarranty1 = (Double)Util.get( paym , "beforeSum" );
							dtBasisWarranty1 = (Double)Util.get( paym , "dtBasis" );
							}
						if( list.size() > 1 )
							{
							Instance paym = list.get( 1 );
							beforeWarranty2 = (Double)Util.get( paym , "beforeSum" );
							dtBasisWarranty2 = (Double)Util.get( paym , "dtBasis" );
							}
						}
					}
				}
			}

		// The inherited update runs only after every before-sum and DT basis has been captured.
		super.process( ctx , mapping , request , response , param );

		// Restoring after the inherited update makes the captured values the ones left on the
		// lines.
		compute( common );
		}

	/**
	 * Overrides the payment instance type name inherited from the base update with
	 * "TcFccpPayment".
	 */
	public String getPaymentInstanceName()
		{
		return "TcFccpPayment";
		}

	/**
	 * For each payment kind, the captured values are written back by the same position rules used
	 * during capture. The subtraction is recomputed from the line's current "paymentSum", and
	 * addMessage then checks every line of that kind.
	 */
	private void compute( CommonPayment common )
		{
		if( common != null )
			{
			CustomerPayments pay = common.getCustomerPayments();
			if( pay != null )
				{
				Payment p = pay.getDuties();
				if( p != null )
					{
					List< Instance > list = p.getPayments();
					if( list != null )
						{
						if( list.size() > 0 )
							{
							Instance paym = list.get( 0 );
							Double sum = (Double)Util.get( paym , "paymentSum" );
							Util.set( paym , beforeDuties , "beforeSum" );
							Util.set( paym , dtBasisDuties , "dtBasis" );
							Util.set( paym , ComputeSubstraction.subtract( sum , beforeDuties ) , "subtraction" );
							}
						}
					// addMessage is called even when the list is null, and in that case it does
					// nothing.
					addMessage( list );
					}

				p = pay.getDuty();
				if( p != null )
					{
					List< Instance > list = p.getPayments();
					int i = 0;
					for( Instance paym : list )
						{
						Double sum = (Double)Util.get( paym , "paymentSum" );
						// When the array was never captured because the kind was absent before the
						// update, the line gets null for its before-sum, DT basis and subtraction
						// input.
						Util.set( paym , beforeDuty != null ? beforeDuty[ i ] : null , "beforeSum" );
						Util.set( paym , dtBasisDuty != null ? dtBasisDuty[ i ] : null , "dtBasis" );
						Util.set( paym ,
									ComputeSubstraction.subtract( sum , beforeDuty != null ? beforeDuty[ i ] : null ) ,
									"subtraction" );
						i++;
						}
					addMessage( list );
					}

				p = pay.getExcise();
				if( p != null )
					{
					List< Instance > list = p.getPayments();
					int i = 0;
					for( Instance paym : list )
						{
						Double sum = (Double)Util.get( paym , "paymentSum" );
						Util.set( paym , beforeExc != null ? beforeExc[ i ] : null , "beforeSum" );
						Util.set( paym , dtBasisExc != null ? dtBasisExc[ i ] : null , "dtBasis" );
						Util.set( paym ,
									ComputeSubstraction.subtract( sum , beforeExc != null ? beforeExc[ i ] : null ) ,
									"subtraction" );
						i++;
						}
					addMessage( list );
					}

				p = pay.getTax();
				if( p != null )
					{
					List< Instance > list = p.getPayments();
					int i = 0;
					for( Instance paym : list )
						{
						Double sum = (Double)Util.get( paym , "paymentSum" );
						Util.set( paym , beforeTax != null ? beforeTax[ i ] : null , "beforeSum" );
						Util.set( paym , dtBasisTax != null ? dtBasisTax[ i ] : null , "dtBasis" );
						Util.set( paym ,
									ComputeSubstraction.subtract( sum , beforeTax != null ? beforeTax[ i ] : null ) ,
									"subtraction" );
						i++;
						}
					addMessage( list );
					}

				p = pay.getSpecial();
				if( p != null )
					{
					List< Instance > list = p.getPayments();
					if( list != null )
						{
						if( list.size() > 0 )
							{
							Instance paym = list.get( 0 );
							Double sum = (Double)Util.get( paym , "paymentSum" );
							Util.set( paym , beforeSpecial1 , "beforeSum" );
							Util.set( paym , dtBasisSpecial1 , "dtBasis" );
							Util.set( paym , ComputeSubstraction.subtract( sum , beforeSpecial1 ) , "subtraction" );
							}
						if( list.size() > 1 )
							{
							Instance paym = list.get( 1 );
							Double sum = (Double)Util.get( paym , "paymentSum" );
							Util.set( paym , beforeSpecial2 , "beforeSum" );
							Util.set( paym , dtBasisSpecial2 , "dtBasis" );
							Util.set( paym , ComputeSubstraction.subtract( sum , beforeSpecial2 ) , "subtraction" );
							}
						}
					addMessage( list );
					}

				p = pay.getSpecial2();
				if( p != null )
					{
					List< Instance > list = p.getPayments();
					if( list != null )
						{
						if( list.size() > 0 )
							{
							Instance paym = list.get( 0 );
							Double sum = (Double)Util.get( paym , "paymentSum" );
							Util.set( paym , beforeSpecial1_2 , "beforeSum" );
							Util.set( paym , dtBasisSpecial1_2 , "dtBasis" );
							Util.set( paym , ComputeSubstraction.subtract( sum , beforeSpecial1_2 ) ,
										"subtraction" );
							}
						if( list.size() > 1 )
							{
							Instance paym = list.get( 1 );
							Double sum = (Double)Util.get( paym , "paymentSum" );
							Util.set( paym , beforeSpecial2_2 , "beforeSum" );
							Util.set( paym , dtBasisSpecial2_2 , "dtBasis" );
							Util.set( paym , ComputeSubstraction.subtract( sum , beforeSpecial2_2 ) ,
										"subtraction" );
							}
						}
					addMessage( list );
					}

				p = pay.getWarranty();
				if( p != null )
					{
					List< Instance > list = p.getPayments();
					if( list != null )
						{
						if( list.size() > 0 )
							{
							Instance paym = list.get( 0 );
							Double sum = (Double)Util.get( paym , "paymentSum" );
							Util.set( paym , beforeWarranty1 , "beforeSum" );
							Util.set( paym , dtBasisWarranty1 , "dtBasis" );
							Util.set( paym ,
										ComputeSubstraction.subtract( sum , beforeWarranty1 ) ,
										"subtraction" );
							}
						if( list.size() > 1 )
							{
							Instance paym = list.get( 1 );
							Double sum = (Double)Util.get( paym , "paymentSum" );
							Util.set( paym , beforeWarranty2 , "beforeSum" );
							Util.set( paym , dtBasisWarranty2 , "dtBasis" );
							Util.set( paym ,
										ComputeSubstraction.subtract( sum , beforeWarranty2 ) ,
										"subtraction" );
							}
						}
					addMessage( list );
					}
				}
			}
		}

	/**
	 * Adds one warning per line whose "beforeSum" is null and one per line whose "beforeSum"
	 * equals 0. Both name the line's mode code, and lines with any other before-sum add nothing.
	 * For example, a line with mode code A and a before-sum of 0.0 adds the "= 0" message for A.
	 */
	private void addMessage( List< Instance > list )
		{
		if( list != null )
			{
			for( Instance in : list )
				{
				Double beforeSum = (Double)Util.get( in , "beforeSum" );
				String code = (String)Util.get( in , "mode.code" );

				if( beforeSum == null )
					{
					Message m = new Message( MessageFormat.format(
							"Для платежа с кодом {0} не задана предшествующая сумма платежа." , code ) , 0 );
					common.getMessages().add( m );
					}
				else if( beforeSum.doubleValue() == 0 )
					{
					Message m = new Message( MessageFormat.format(
							"Для платежа с кодом {0} предшествующая сумма платежа = 0." , code ) , 0 );
					common.getMessages().add( m );
					}
				}
			}
		}

	}
