/*
 * Validates one stored document against its XML schema through a builder class located by name.
 * process reads iid, typeName and declType from param and derives the builder class name from
 * them. It loads the instance by id through the type factory and calls the builder's static
 * isValidDocument by reflection. The Boolean result is stored in ctx as "isValid", along with the
 * cause of any builder exception as "errorsXSD".
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.hibernate.Session;

/**
 * Валидация определенного документа по XSD
 */
public class ValidateOnXSD implements Activity {
	private static final Logger log = Logger.getLogger(ValidateOnXSD.class);

	public ValidateOnXSD(){
	}
	
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws SecurityException, NoSuchMethodException, ClassNotFoundException, IllegalArgumentException, IllegalAccessException{
		
		//get Hibernate Session
		Session session = (Session) request.getSession().getAttribute("hibernate_session");
		// The JDBC connection taken from the request's Hibernate session is passed only to
		// builders of EADDeclaration instances.
		Connection connection = session.connection();
	    
		TypeFactory fac = ctx.getTypeFactory();
		
		//take parameters from Parameters
		String iid = param.getParameterValue("iid");
        String typeName = param.getParameterValue("typeName");
        String declType = param.getParameterValue("declType");
        
        //package name is the declaration type without its last character
        String packageFromType = declType.substring(0, declType.length() - 1);

        // Example: declType "ktsX" gives package "kdt", prefix "KDT" and suffix "New", so the
        // class is com.torvaren.customs.converter.xml.kdt.KDTXMLBuilderNew. For any other
        // declType, a typeName starting with DTUS or DTEDUS switches the package to "us".
        if ("kts".equals(packageFromType)) 
        {
        	packageFromType = "kdt";
        } 
        else
        {
        	if(typeName.startsWith("DTUS") || typeName.startsWith("DTEDUS"))
        	{
        		packageFromType = "us";
        	}
        }
        
        String typeBuilder = packageFromType.toUpperCase();
        String newOrOld = "";

        if ("kdt".equals(packageFromType) ||
        	"dt".equals(packageFromType) ||
        	"us".equals(packageFromType)) 
        {
        	newOrOld = "New";
        } 
        else
        {
        	if ("epi".equals(packageFromType))
        	{
        		newOrOld = "_v200";
        	}
        	else
        	{
        		// Packages other than kdt, dt, us, epi and vdt get no suffix.
        		if ("vdt".equals(packageFromType))
        		{
        			newOrOld = "_v140";
        		}
        	}
        }

        // The "st" package gets the prefix "St" rather than "ST", giving
        // com.torvaren.customs.converter.xml.st.StXMLBuilder.
        if ("ST".equals(typeBuilder))
        {
        	typeBuilder = "St";
        }

        //build a class name
        String classForName = new StringBuilder("com.torvaren.customs.converter.xml." + packageFromType + "." + typeBuilder + "XMLBuilder" + newOrOld).toString();
		
        //get decl type and instance
		Type clazz = fac.getType(typeName);  
		// iid must parse as a long, otherwise NumberFormatException propagates before any
		// validation runs.
		Long lid = new Long(iid);
		Instance instance = clazz.getInstance(lid);

		//now we can use reflection
		boolean isValid = false;
		InvocationTargetException errors = null;
		try{
			Method method = null;
			
			if(Util.instanceOf(instance, "EADDeclaration"))
			{
				// The builder method is invoked as a static method with a null target;
				// ClassNotFoundException and NoSuchMethodException are not caught, so "isValid" is
				// left unset.
				method = Class.forName(classForName).getMethod("isValidDocument", new Class [] {Instance.class, Connection.class});
				isValid = (Boolean) method.invoke(null, instance, connection);
			}
			else
			{
				method = Class.forName(classForName).getMethod("isValidDocument", Instance.class);
				isValid = (Boolean) method.invoke(null, instance);
			}
		} catch(InvocationTargetException e){
			errors = e;
            log.error(e.getMessage(), e);
		}

		ctx.putSessionObject("isValid", isValid);
		
		// errorsXSD is set only when the builder threw. Otherwise any earlier
		// errorsXSD value is cleared.
		if (!isValid && errors != null)
		{
			ctx.putSessionObject("errorsXSD", errors.getCause().toString());	
		}
		else
		{
			ctx.removeSessionObject("errorsXSD");
		}
	}
}
