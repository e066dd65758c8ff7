/*
 * Base activity for deleting the rows of one ware-owned set with direct SQL; subclasses supply the
 * table name and the name of the ware's set attribute. process reads WareIdToDel: "ALL" clears the
 * table for every ware of the declaration in the parent context's form, and "CURRENT" deletes rows
 * by id from the current form. Any other value, including a missing one, is logged and thrown as
 * an exception. The static deleteInSelectedWaresAllRecords deletes by ware id in a table chosen by
 * the caller, and DTCopyWareGroupInformation uses it. SQL runs on the connection of the Hibernate
 * session kept in the HTTP session under "hibernate_session".
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.Form;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.hibernate.Session;

/**
* Абстрактный класс для удаления таблиц из всех(выбранных) товаров текущей, выбранной деклараци
*/
public abstract class DeleteAllRecordsInAllWares implements Activity {
    /**
     * getClass() names the logger after the concrete subclass rather than this base class.
     */
    private Logger log = Logger.getLogger(getClass());

    /**
     * Inserted into the SQL text as it is, as the table whose "ware" and "id" columns are
     * filtered.
     */
    protected abstract String getTableName();
    /**
     * Name of the ware's collection attribute, cleared in memory after a delete and used in log
     * and error messages.
     */
    protected abstract String getSetName();
    
    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
    	
        Session session = (Session)request.getSession().getAttribute("hibernate_session");
        
        // A missing parameter becomes "", so it reaches the error branch instead of failing on
        // null.
        String wareToDel = param.getParameterValue("WareIdToDel")==null?"":param.getParameterValue("WareIdToDel");
        
        //Для партии товаров
        if ("ALL".equals(wareToDel)){
        	delFromAllWares(session, (Form)ctx.getParent().getSessionObject("_form"));
        	//Для текущего товара
        } else if ("CURRENT".equals(wareToDel)){
        	deleteInCurrentWareIIDs(session, (Form)ctx.getSessionObject("_form"), param);
        }else{
    		log.info("ERROR!!! Не валидный параметр deleteSetIdName!!!");
    		throw new Exception("Не валидный параметр deleteSetIdName!");	
        }
    }
    
    /**
     * Удаление всех записей во всех товарах
     * @param session 
     * @param form 
     * @throws UJSException
     */
    protected void delFromAllWares(Session session, Form form) throws UJSException{
    	Instance dec = form.getInstance();
    	// When the form holds an ECIndividualWaybill, its declaration's wares are used instead.
    	if(Util.instanceOf(dec, "ECIndividualWaybill")){
    		dec = (Instance) Util.get(dec, "declaration");
    	}
    	Collection<Instance> wares = (Collection<Instance>)Util.get(dec, "wares");
    	// Returning early avoids building "in ()", which SQL rejects as syntax.
    	if(wares.isEmpty()){
    		return;
    	}
    	
    	StringBuffer sb = new StringBuffer();
    	int i = 0;
    	String query ="";
    	
    	// Ware ids are joined with ", ". For example, wares 5 and 7 give "delete from T where ware
    	// in (5, 7)".
    	for(Iterator it = wares.iterator(); it.hasNext();){
    		Instance ware = (Instance) it.next();
    		if (i!=0){
    			sb.append(", ");
    		}
    		
    		sb.append(ware.id());
    		i++;
    	}
    	query = new StringBuilder().append("delete from ").append(getTableName()).append(" where ware in (").append(sb.toString()).append(")").toString();
    	Statement st = null;
    	try{
    		log.info(new StringBuilder().append("[Delete ").append(getSetName()).append(" in all wares] ").append(query).toString());
    		st = session.connection().createStatement();
    		st.execute(query);
    		//Удаляем записи в инстаносах товаров
    		for(Instance ware : wares){
    			Collection<Instance> col = (Collection<Instance>)Util.get(ware, getSetName());
    			col.clear();
    		}
    	}catch(SQLException e){
    		// SQLException is wrapped with the set name in the message; other exceptions pass
    		// through unchanged.
    		log.error(e.getMessage(), e);
    		throw new UJSException(new StringBuilder().append("Невозможно удалить информацию о ").append(getSetName()).toString(), e);
    	}finally{
    		try{
    			if(st!=null)
    				st.close();
    		}catch(Exception e){
    			// Close failures are only logged, so they cannot hide the result or the original
    			// exception.
    			log.error(e.getMessage(), e);
    		}
    	}
    }
    
    
    /**
     * Удаление из текущего товара по iids
     * @param session
     * @param form
     * @param param
     * @throws UJSException
     */
    protected void deleteInCurrentWareIIDs(Session session, Form form, Parameters param) throws UJSException {
    	// deleteSetIdName names the request parameter holding the row ids, "iid" by default. If no
    	// ids are sent, nothing is done.
    	String deleteSetIdName = param.getParameterValue("deleteSetIdName");
        String[] iid = param.getParameterValues(deleteSetIdName!=null?deleteSetIdName:"iid");
        if(iid == null){
        	return;
        }
        StringBuffer sb = new StringBuffer();
        String query="";
        for(int i = 0; i < iid.length; i++){
        	if(i!=0){
        		sb.append(", ");
        	}
        	// Идентификатор должен быть числом, чтобы не попасть в SQL как текст
        	sb.append(Long.parseLong(iid[i]));
        }
        // Here rows are selected by their own id, not by ware.
        query = new StringBuilder().append("delete from ").append(getTableName()).append(" where id in (").append(sb.toString()).append(")").toString();
    	Statement st = null;
        try{
        	log.info(new StringBuilder().append("[Delete ").append(getSetName()).append("] ").append(query).toString());
        	st = session.connection().createStatement();
        	st.execute(query);
        	// Once the SQL succeeds, each id is passed to Delete.removeFromTypeChild with the form
        	// and the parameters.
        	for(int i = 0; i < iid.length; i++){
        		Delete.removeFromTypeChild(param, form, new Long(iid[i]));
        	}
    	}catch(SQLException e){
    		log.error(e.getMessage(), e);
    		throw new UJSException(new StringBuilder().append("Невозможно удалить информацию о ").append(getSetName()).toString(), e);
    	}finally{
    		try{
    			if(st!=null)
    				st.close();
    		}catch(Exception e){
    			log.error(e.getMessage(), e);
    		}
    	}
    
    }
    
    /**
    * Удаление всех записей с выделенных товаров
    * @param request
    * @param wareIds - идентификаторы товаров
    * @param tableName - имя таблицы
    */
   public static void deleteInSelectedWaresAllRecords(HttpServletRequest request, String[] wareIds, String tableName) throws UJSException{
	   // Unlike the instance methods, this helper does not log. wareIds must not be null.
	   Session session = (Session)request.getSession().getAttribute("hibernate_session");
	   StringBuffer sb = new StringBuffer();
	   int i = 0;
	   String query ="";
	   for(String id : wareIds){
		   if(i!=0){
			   sb.append(", ");
		   }
		   // Идентификатор должен быть числом, чтобы не попасть в SQL как текст
		   sb.append(Long.parseLong(id));
		   i++;
	   }
	   query = new StringBuilder().append("delete from ").append(tableName).append(" where ware in (").append(sb.toString()).append(")").toString();
	   Statement st = null;
	   try{
		   st = session.connection().createStatement();
		   st.execute(query);
	   }catch(SQLException e){
		   // The SQLException is wrapped without the set name, because this helper knows only the
		   // table.
		   throw new UJSException("Невозможно удалить информацию", e);
	   }finally{
		   // Close failures are swallowed here without logging.
		   try{
			   if(st!=null)
				   st.close();
	   }catch(Exception e){
	   }
   }
   }
}
