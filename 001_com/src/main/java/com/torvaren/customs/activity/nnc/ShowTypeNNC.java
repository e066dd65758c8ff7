/*
 * Builds a filtered list view for a chosen type and stores it in the session as _form. process
 * loads per-user properties keyed by the session user's nick. It reads each filter value from the
 * request parameters or, failing that, from those properties, writes the values back through set,
 * and saves the properties at the end. preProcess copies the date and number filters onto an
 * example instance and into a criteria map that PredictableType.filterByExample uses. The list
 * size, the selection prefix and the filters therefore carry over between requests by the same
 * user.
 */
package com.torvaren.customs.activity.nnc;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.PropertiesUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Filter;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;

public class ShowTypeNNC implements Activity {
	/**
	 * Per-user settings loaded at the start of process; get and set both read and write this
	 * field, so it must be loaded before either runs.
	 */
	private Properties prop;
	
	public void process ( Context ctx, ActionMapping mapping, 
		      HttpServletRequest request, HttpServletResponse response, 
		      Parameters param )
		      throws Exception {
  	Form user = ( Form )request.getSession().getAttribute( "_user" );
  	String nick = ( String )Util.get( user.getInstance(), "nick" );

    prop = PropertiesUtil.load( nick );
    // Any value at all for show_all switches to the FullShowType filter, which is called without
    // the criteria map.
    boolean isShowAll = param.getParameterValue("show_all")!=null;
    
    String typeName = request.getParameter("typeName");
		Type type = ctx.getTypeFactory().getType(typeName); 
		Instance ins = type.newInstance();
		String declType = ins.getType().getName();
		// Read before listType is overwritten below, so preProcess can tell whether the listed
		// type has changed since the last request.
		String prevType = 
  		ctx.getSession().getAttribute("listType")!=null?
  			(String)ctx.getSession().getAttribute("listType"):"";
  	ctx.getSession().setAttribute("listType", declType);
  	// Each value comes from the request first and otherwise from the stored property under the key
  	// typeName + "nnc" + name.
  	String sType = get( "selectType", param, request, "nnc", typeName );
  	if ( sType == null )
  		sType = "";
  	String size = get( "listSize", param, request, "nnc", typeName );
  	// A blank or missing size falls back to 20 rows; a non-numeric stored or requested value makes
  	// parseInt throw below.
  	if ( size==null || size.trim().length()==0 )
  		size = "20";
  	
  	set( null, "selectType", sType, "nnc", typeName );
		set( null, "listSize", size, "nnc", typeName );
		ctx.putSessionObject( "nncselectType", sType );
		Filter filter = new Filter(typeName, 
																ins, null, type, "",
																sType+"ShowType");
		// Must run before filterByExample, because it fills the example instance and the map used
		// as criteria.
		Map<String, Object> map = preProcess( ctx, param, ins, request, prevType );
		Util.set( ins, Util.get( user.getInstance(), "nick" ), "nick" );
		PredictableType pt = ( PredictableType )type;
		
		pt.setPageSize( Integer.parseInt( size ) );
		// The filter name is built from the selection: an empty selectType gives "ShowType", and a
		// selectType of "x" gives "xShowType".
		if ( !isShowAll )
			filter.setCollection( ( Collection )pt.filterByExample( sType+"ShowType", ins, map ).getInstances() );
		else
			filter.setCollection( ( Collection )pt.filterByExample( "FullShowType", ins ).getInstances() );
		
		filter.setFilterPrefix( sType+"ShowType" );
		ctx.putSessionObject("_form", filter);
		
    // Saves, under the user's nick, the values that set recorded during this call.
    PropertiesUtil.update( prop, nick );
	}
	
	private Map<String, Object> preProcess ( Context ctx, Parameters param, Instance in, HttpServletRequest request, String prevType ) {
		Map<String, Object> map = new HashMap<String, Object>();
		String declType = in.getType().getName(); 
		// Switching to a different declared type resets paging to the first page.
		if ( !prevType.equals( declType ) )
  		ctx.getSession().setAttribute("pageIndex", "0"); 
		String type = in.getType().getName();

		ctx.putSessionObject( "dType", "nnc" );
		String anyDate = get( "anyDate", param, request, "nnc", type );
		String anyOffDate = get( "anyOffDate", param, request, "nnc", type );
		String acceptNumber = get( "acceptNumber", param, request, "nnc", type );

  	set( null, "anyDate", Format.b( Date.class, anyDate ), "nnc", type );
		set( map, "anyOffDate", Format.b( Date.class, anyOffDate ), "nnc", type );
		set( map, "acceptNumber", acceptNumber, "nnc", type );
		
		ctx.putSessionObject( "nncanyDate", anyDate );
		ctx.putSessionObject( "nncanyOffDate", anyOffDate );
		ctx.putSessionObject( "nncacceptNumber", acceptNumber );

		Util.set( in, Format.b( String.class, anyDate ), "anyDate");
		Util.set( in, Format.b( String.class, anyOffDate ), "anyOffDate");
		Util.set( in, Format.b( String.class, acceptNumber ), "acceptNumber");
		
		// When anyDate is missing or does not parse, declarationDate gets a fixed default date and
		// documentDateTime is left as it was.
		Date d = (Date) Format.b( Date.class, anyDate );
		if( d == null ) {
			Util.set( in, Util.getDate( "01.06.2022" ), "declarationDate" );
		} else {
			Util.set( in, d, "declarationDate" );
			Util.set( in, d, "documentDateTime" );
		}
		return map;
	}
	
	/**
	 * Puts value into map when a map is given, turning blank strings into null. It also stores the
	 * trimmed Format.c text in prop under type + kindType + name; a null text leaves the stored
	 * property unchanged.
	 */
	private void set ( Map<String, Object> map, String name, Object value, String kindType, String type ) {
		if ( map != null )
		{
		  if ( value instanceof String )
		    map.put( name, value==null? null : ( ( String )value ).trim().length()==0? null : value );
		  else
		    map.put(name, value);
		}
		
		String valStr = Format.c( value );
		
		if ( valStr != null )
			prop.put( type + kindType + name, valStr.toString().trim() );
	}
	
  /**
   * The request parameter wins, and only an absent parameter falls back to the stored property, so
   * an empty parameter still overrides a stored value.
   */
  private String get ( String name, Parameters param, HttpServletRequest request, String kindType, String type ) {
    String value = param.getParameterValue( name );
    
    if ( value==null )
      return prop.getProperty( type + kindType + name );

    return value;
  }
}
