/*
 * Deletes, or moves to trash, the instances chosen by the "iid" request values among those held by
 * a collection form in the session, under the key that getParameterKey returns. If "toLog" is
 * present, PaymentComissionLogger first records the deletion for all requested ids. In trash mode
 * each match gets isTrash set to true and is removed from the form, with no SQL. Otherwise each
 * match is removed from the form, its id is added to one "delete from Instance where id in (...)"
 * statement, and that statement runs on the Hibernate session's connection.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.user.log.PaymentComissionLogger;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.CollectionForm;
import com.torvaren.ujs.engine.tag.Filter;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.hibernate.Session;

public class DeleteDirectly implements Activity {

	private static Logger log = Logger.getLogger(DeleteDirectly.class);

    /**
     * Subclasses can override this to read the collection form from another session key.
     */
    protected String getParameterKey(){
        return "_form";
    }

    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        Session session = (Session)request.getSession().getAttribute("hibernate_session");
        CollectionForm form = (CollectionForm)ctx.getSessionObject(getParameterKey());
        String[] iid = param.getParameterValues("iid");
        form.init();

        // Both flags test only whether the parameter is present, so any value, even an empty one,
        // turns them on.
        boolean trash = param.getParameterValue("toTrash")!=null;
        boolean toLog = param.getParameterValue("toLog")!=null;

        StringBuffer sb = new StringBuffer(2048);
        sb.append("delete from Instance where id in (");

        if(toLog){
		PaymentComissionLogger pcl = new PaymentComissionLogger();
		pcl.saveLogOnDelete(request, iid);
        }

        if(trash){
            toTrash(form, iid);
        }else{
            remove(sb, form, iid);
            // A trailing comma exists only if at least one instance matched. For example, ids 12
            // and 15 give "...in (12,15," and then "...in (12,15)". With no match the buffer ends
            // at "(", and no SQL runs.
            if(sb.charAt(sb.length()-1)==','){
                sb.deleteCharAt(sb.length()-1);
                sb.append(")");
                delete(session.connection(), sb.toString());
            }
        }
    }

    private void remove(StringBuffer sb, CollectionForm form, String[] iid){
        // A Filter is walked only over its current page, so selected instances on other pages are
        // left alone. A plain CollectionForm is walked over all of its elements.
        if(form instanceof Filter){
            while(((Filter)form).hasNextOnPage()){
                ((Filter)form).nextOnPage();
                Instance in = form.getInstance();
                if(isExists(iid, in.id())){
                    sb.append(in.id());
                    sb.append(",");
                    // The id is recorded before the current element is removed from the form.
                    form.remove();
                }
            }
        }else{
            while(form.hasNext()){
                form.next();
                Instance in = form.getInstance();
                if(isExists(iid, in.id())){
                    sb.append(in.id());
                    sb.append(",");
                    form.remove();
                }
            }
        }
    }

    /**
     * Uses the same page-or-all walk as remove, but only marks isTrash, so the rows stay in the
     * database.
     */
    private void toTrash(CollectionForm form, String[] iid){
        if(form instanceof Filter){
            while(((Filter)form).hasNextOnPage()){
                ((Filter)form).nextOnPage();
                Instance in = form.getInstance();
                if(isExists(iid, in.id())){
                    Util.set(in, true, "isTrash");
                    form.remove();
                }
            }
        }else{
            while(form.hasNext()){
                form.next();
                Instance in = form.getInstance();
                if(isExists(iid, in.id())){
                    Util.set(in, true, "isTrash");
                    form.remove();
                }
            }
        }
    }

	private void delete(Connection con, String query) throws UJSException {
		Statement st = null;
		try{
			log.info(new StringBuilder().append("[Delete] ").append(query).toString());
			st = con.createStatement();
			st.execute(query);
		}catch(SQLException e){
			log.error(e.getMessage(), e);
			// SQL failures are logged and rethrown as UJSException; close failures are only
			// logged.
			throw new UJSException("Невозможно удалить декларации", e);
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
     * Linear scan that parses each requested id as a Long. A null array gives false, and a
     * non-numeric entry throws NumberFormatException.
     */
    private boolean isExists(String[] iid, Long id){
        for(int i=0; iid!=null && i<iid.length; i++){
            if(id.equals(new Long(iid[i])))
                return true;
        }
        return false;
    }
}
