package com.torvaren.customs.activity.imports.xml.dt;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;
import org.xml.sax.Attributes;

public class HandlerForNewScheme extends Handler
{
	
	private void set( String obj, String id )
	{
	
			Util.set( currentInstance, obj, id );
		
	}
	
	private void set( Class clazz, String obj, String id )
	{
	
			Util.set( currentInstance, Format.b( clazz, obj ), id );
		
	}
	
	@Override
	public Collection<Instance> getCollection( Instance in, String property )
	{
		return ( Collection<Instance> ) Util.get( in, property );
	}
	
	@Override
	public Instance getInstance()
	{
		return currentInstance;
	}
	
	private Map<Clazz,StringBuffer> getAttribute( Attributes atts, Map<String, Clazz> map, String elementName )
	{
		Map<Clazz, StringBuffer> result = null;
		Clazz clazzAttribute = null;
		StringBuffer curBufAttr = null;
		String qualifiedName = null;
		// With null attributes this returns null and haveAttribute keeps its earlier value.
		if ( atts != null )
		{
			result = new HashMap<Clazz,StringBuffer>();
			for ( int i = 0; i < atts.getLength(); i++ )
			{
				qualifiedName = atts.getQName( i );
				clazzAttribute = map.get( elementName + "@" + qualifiedName );
				// Only a mapped scaleNumber is converted to a power of ten, and unmapped
				// attributes are left out of the result.
				if ( "scaleNumber".equals( qualifiedName ) && clazzAttribute != null )
				{
					curBufAttr = getGradeAttribute( clazzAttribute, atts, qualifiedName );
				}
				else
					curBufAttr = clazzAttribute != null ? new StringBuffer( "" ).append( atts.getValue( qualifiedName ) ) : null;
				if ( clazzAttribute != null )
				{
					result.put( clazzAttribute, curBufAttr );
				}
			}
			haveAttribute = result.size() > 0;
			return result;
		}
		return result;
	}

	
	
	private void getMappingSet( String setName )
	{
		Collection<Instance> col;

		// The set is read from the parent before currentInstance is replaced by the new child,
		// which then gets the 1-based sortIndex of its position.
		col = getCollection( currentInstance, setName );
		currentInstance = Util.getAttributeType( currentInstance.getType(), setName ).newInstance();
		nodes.add(currentInstance );
		col.add( currentInstance );
		set( Short.class, String.valueOf( col.size() ), "sortIndex" );
		currentInstance.store();
	}
	
	// the scale number attribute holds an exponent; the stored value is 10 raised to it
	private StringBuffer getGradeAttribute( Clazz clazzAttribute, Attributes atts, String qualifiedName )
	{
		int gradeTmp;
		gradeTmp = Integer.parseInt( atts.getValue( qualifiedName ) );
		// The exponent comes from the attribute text, so "2" gives "100" and "0" gives "1". A
		// negative exponent rounds down to 0, and text that is not an integer throws
		// NumberFormatException.
		StringBuffer sb = new StringBuffer("").append((int) Math.round(Math.pow(10, gradeTmp)));
		return sb;
	}
	
	private void setCountryDigitCodeShortName(String prop){
		
		final Type type = ctx.getTypeFactory().getType( "CountryTSClassifier" );
		Instance inst = type.newInstance();
		Collection<Instance> col;
		String alpha2 = (String) Util.get( currentInstance, prop + ".alpha2" );
		Util.set( inst, alpha2, "alpha2" );
		Util.set( inst, Util.getCurrentDate(), "onDate" );
		Util.set( inst, Util.getCurrentDate(), "offDate" );
		col = ( ( PredictableType ) type ).filterByExample( "OnOff", inst ).getInstances();
		// Code and short name are copied only when exactly one classifier matches. With zero or
		// several matches both stay as they were.
		if(col.size() == 1){
			String code = ((String) Util.get(col.iterator().next(), "code"));
			String shortName = ((String) Util.get(col.iterator().next(), "short"));

			Util.set(currentInstance, code, prop +".code");
			Util.set(currentInstance, shortName, prop + ".short");
		}
		
		
	}
	private static Map<String, Clazz> mapAddGoodsMeasure1;
	
	private static Map<String, Clazz> mapAddGoodsMeasure2;
	
	private static Map<String, Clazz> mapAddGoodsMeasure3;
	
	private static Map<String, Clazz> mapAddGoodsMeasure4;
	
	private static Map<String, Clazz> mapEngineMaxPowerMeasure1;
	
	private static Map<String, Clazz> mapEngineMaxPowerMeasure2;
	
	private static Map<String, Clazz> mapProcessingProduct2;
	
	private static Map<String, Clazz> mapProcessingProduct3;
	
	private static Map<String, Clazz> mapQuotaMeasureReminder1;
	
	private static Map<String, Clazz> mapQuotaMeasureReminder2;
	
	short												countAddGoodsMeasure	= 0;
	short												countEngineMaxPower	= 0;
	boolean												haveAttribute;
	
	private Map<String, Clazz> getMapByNumber()
	{
		switch ( countAddGoodsMeasure )
		{
			case 1:
				return mapAddGoodsMeasure1;
			case 2:
				return mapAddGoodsMeasure2;
			case 3:
				// Only the third measure depends on isUtilization. Any count outside 1 to 3 falls
				// back to the first map.
				return !isUtilization ? mapAddGoodsMeasure3 : mapAddGoodsMeasure4;
			default:
				return mapAddGoodsMeasure1;
		}
	}
	
	private Map<String, Clazz> getEngineMaxPowerMapByNumber()
	{
		switch ( countEngineMaxPower )
		{
			case 1:
				return mapEngineMaxPowerMeasure1;
			case 2:
				return mapEngineMaxPowerMeasure2;
			default:
				return mapEngineMaxPowerMeasure1;
		}
	}
	
	private Map<String, Clazz> getProcessingMapByNumber(int countProcessing)
	{
		switch ( countProcessing )
		{
			case 2:
				return mapProcessingProduct2;
			case 3:
				return mapProcessingProduct3;
			default:
				return mapProcessingProduct2;
		}
	}

	private Map<String, Clazz> getQuotaMapByNumber( int countQuota)
	{
		switch ( countQuota)
		{
			case 1:
				return mapQuotaMeasureReminder1;
			case 2:
				return mapQuotaMeasureReminder2;
			default:
				return mapQuotaMeasureReminder1;
		}
	}
	// the first 233 characters stay on the instance, the rest is split into set entries of up to 250 characters
	private void setGoodsDescription( String setMappingName )
	{
		String s = ( String ) Util.get( currentInstance, "description" );
		Collection<Instance> col;
		Instance in;

			String str = s;

			if ( str != null )
			{
				// A single replaceAll pass turns four spaces into two, so it repeats until no
				// double space is left.
				while ( str.contains( "  " ) )
				{
					str = str.replaceAll( "  ", " " );
				}
				// A text of exactly 233 characters stays whole and no set entries are made.
				if ( str.length() > 233 )
				{
					Util.set( currentInstance, str.substring( 0, 233 ), "description" );
					str = str.substring( 233 );
				}
				else
				{
					Util.set( currentInstance, str, "description" );
					return;
				}
				// Example with 600 characters: 233 stay on the instance, then entries of 250 and
				// 117 follow. With an empty set they get sortIndex 1 and 2.
				while ( str.length() > 0 )
				{
					col = getCollection( currentInstance, setMappingName );
					in = Util.getAttributeType( currentInstance.getType(), setMappingName ).newInstance();
					col.add( in );
					if ( str.length() > 250 )
					{
						Util.set( in, str.substring( 0, 250 ), "description" );
						str = str.substring( 250 );
					}
					else
					{
						Util.set( in, str, "description" );
						str = "";
					}
					Util.set( in, ( short ) col.size(), "sortIndex" );
					in.store();
				}
			}
		

	}
	 
	 
}
