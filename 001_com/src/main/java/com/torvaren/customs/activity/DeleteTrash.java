/*
 * Deletes the documents a user selected in a form's list, together with rows that hang off their
 * wares. process maps the requested document type to a short prefix through getPrefix. It then
 * walks the session form, collecting the ids named in the "iid" request values and removing those
 * instances from the form. The ids, joined by commas, are inlined into SQL run on the Hibernate
 * session's JDBC connection. For some prefixes deleteChildren first finds the documents' ware ids
 * and deletes from every dependent table in batches of BATCH_SIZE. The documents themselves are
 * then deleted from the Instance table.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.dbserver.ServerDBHelper;
import com.torvaren.customs.dbserver.WareTypesForDel;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.CollectionForm;
import com.torvaren.ujs.engine.tag.Filter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.hibernate.Session;

/**
 * Удаление выбранных документов из списка формы.
 * Вместе с документами удаляются записи зависимых от их товаров таблиц.
 */

public class DeleteTrash implements Activity {
	
	private static Logger log = Logger.getLogger(DeleteTrash.class); 

	/**
	 * Maximum number of ware ids placed in one "in (...)" list; for example 2500 wares give
	 * statements for 1000, 1000 and then 500 ids per dependent table.
	 */
	private static final int BATCH_SIZE = 1000;

	/**
	 * Session key under which process looks up the CollectionForm; it is protected, so a subclass
	 * can take the list from another session object.
	 */
	protected String getParameterKey(){
		return "_form";
	}

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
    	// Only the JDBC connection of this Hibernate session is used; every delete below runs on
    	// it.
    	Session session = (Session)request.getSession().getAttribute("hibernate_session");
    	CollectionForm form = (CollectionForm) ctx.getSessionObject(getParameterKey());
    	String typeName = request.getParameter("typeName");
    	// A fresh instance of the requested type exists only to be classified by getPrefix; a type
    	// that matches no branch yields null, and the request ends with nothing deleted.
    	Type type = ctx.getTypeFactory().getType(typeName);
    	Instance ins = type.newInstance();
    	String prefix = getPrefix(ins);
    	if(prefix == null){
        	return;
    	}
    	// The selected ids may be null; isExists then matches nothing, so sb stays empty and the
    	// method returns before any SQL.
    	String[] iid = param.getParameterValues("iid");
    	
    	// идем по всем инстансам из формы, если id инстанса в массиве iid, значит его надо удалить
        form.init();
        // The buffer collects "id," for each match, for example "5,9,", and the trailing comma is
        // cut at the next steps to give "5,9".
        StringBuffer sb = new StringBuffer(2048);
        remove(sb, form, iid);
        if(sb.length() == 0){
        	return;
        }
        sb.deleteCharAt(sb.length() - 1);
        String declIds = sb.toString();
        
        // Child cleanup is skipped for these six prefixes; for the other prefixes deleteChildren
        // runs before the documents are deleted. For "su" it returns at once, because
        // getTypeForDel has no entry for it.
        if(!"tdts".equals(prefix)
        		&& !"gc".equals(prefix) 
        		&& !"epi".equals(prefix) 
        		&& !"ec".equals(prefix) 
        		&& !"pd".equals(prefix) 
        		&& !"ead".equals(prefix)){
        	// удаление дочерних
        	deleteChildren(session.connection(), prefix, declIds);
        }
        // удаление документов
        delete(session.connection(), new StringBuilder("delete from Instance where id in (").append(declIds).append(")").toString());
	}

	/**
	 * A Filter form is walked only through its current page with hasNextOnPage/nextOnPage; any
	 * other form is walked through its whole collection. Each instance whose id is selected is
	 * appended to sb and removed from the form, so the form and the later SQL cover the same ids.
	 */
	private void remove(StringBuffer sb, CollectionForm form, String[] iid) {
		if(form instanceof Filter){
			while(((Filter)form).hasNextOnPage()){
				((Filter)form).nextOnPage();
	    		Instance in = form.getInstance();
	    		if(isExists(iid, in.id())){
	    			sb.append(in.id());
	    			sb.append(",");
	    			form.remove();
	    		}
	    	}
		}
		else{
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
	 * Удаление записей таблиц, зависящих от товаров удаляемых деклараций, пачками по BATCH_SIZE товаров.
	 * @throws SQLException 
	 * @throws UJSException 
	 */
	private void deleteChildren(Connection con, String prefix, String declIds) throws SQLException, UJSException {
		// Only prefixes known to getTypeForDel have dependent tables; for the rest nothing is
		// deleted here.
		WareTypesForDel typeForDel = getTypeForDel(prefix); 
		if (typeForDel == null) {
			return;
		}
		// находим все идентификаторы товаров
		List<Long> wareIds = defineWareIds(con, prefix, declIds);
		if (wareIds.isEmpty()) {
			return;
		}
		// Each row pairs a table name at index 0 with its ware id column at index 1, giving
		// statements such as "delete from T where C in (...)".
		String[][] tables = ServerDBHelper.getTablesWithWareIds(typeForDel);
		// удаляем все зависимые таблицы
		StringBuffer sb = new StringBuffer(1024);
		// isFirst keeps a comma from being placed before the first id of each batch; it is set
		// again after every flush.
		boolean isFirst = true;
		int count = 0;
		for (Long id : wareIds) {
			if (isFirst) {
				isFirst = false;
			} else {
				sb.append(',');
			}
			sb.append(id);
			count++;
			// Each time BATCH_SIZE ids have been gathered, every dependent table is cleared for
			// them and the buffer is emptied for the next batch.
			if (count % BATCH_SIZE == 0) {
				for (int i = 0; i < tables.length; i++) {
					delete(con, new StringBuilder("delete from ").append(tables[i][0]).append(" where ").append(tables[i][1]).append(" in (").append(sb.toString()).append(")").toString());
				}
				sb.setLength(0);
				isFirst = true;
			}
		}
		// When the ware count is an exact multiple of BATCH_SIZE, such as 2000, the buffer is
		// empty after the loop, and this return avoids running statements with an empty "in ()".
		if (sb.length() == 0) {
			return;
		}
		for (int i = 0; i < tables.length; i++) {
			delete(con, new StringBuilder("delete from ").append(tables[i][0]).append(" where ").append(tables[i][1]).append(" in (").append(sb.toString()).append(")").toString());
		}
	}
	
	/**
	 * Выполнение запроса удаления через Statement
	 * @throws UJSException
	 */
	private void delete(Connection con, String query) throws UJSException {
		Statement st = null;
		try {
			if (log.isInfoEnabled()) {
				// Only the text up to the first '(' is logged, followed by "(?)", so the id list
				// stays out of the log, for example "[Delete] delete from Instance where id in
				// (?)".
				log.info(new StringBuilder("[Delete] ").append(query.substring(0, query.indexOf('('))).append("(?)").toString());
			}
			st = con.createStatement();
			st.execute(query);
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			// A failed statement is logged and rethrown as UJSException, which ends the whole
			// deletion; a failure while closing the statement is only logged.
			throw new UJSException("Невозможно удалить декларации", e);
		} finally {
			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Возвращаем список идентификаторов по общей таблице товара, например, DTWare
	 * @throws SQLException 
	 */
	private List<Long> defineWareIds(Connection con, String prefix, String declIds) throws SQLException {
		// Selects the ids of every ware whose declaration column is among the ids being deleted,
		// in the ware table chosen by prefix.
		String tmp = new StringBuilder("SELECT id FROM ").append(getWareTable(prefix)).append(" where declaration in (").append(declIds).append(")").toString();
		if (log.isInfoEnabled()) {
			log.info(new StringBuilder(tmp.substring(0, tmp.indexOf('('))).append("(?)").toString());
		}
		PreparedStatement ps = con.prepareStatement(tmp);
		ResultSet rs = ps.executeQuery();
		List<Long> wareIds = new ArrayList<Long>(1024);
		try {
			while (rs.next()) {
				wareIds.add(rs.getLong(1));
			}
			return wareIds;
		} finally {
			// The result set and statement are closed even when reading a row fails.
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
	}
	
	/**
	 * Вернуть тип декларации для очистки дочерних таблиц
	 */
	private WareTypesForDel getTypeForDel(String prefix) {
		// Prefixes not listed here, including tdts, gc, ec, su, pd and ead, return null, which
		// means there are no dependent tables to clear.
		if ("dt".equals(prefix)) {
			return WareTypesForDel.DT;
		} else if ("td".equals(prefix)) {
			return WareTypesForDel.TD;
		} else if ("dcc1".equals(prefix)) {
			return WareTypesForDel.DCC1;
		} else if ("fccp".equals(prefix)) {
			return WareTypesForDel.FCCP;
		} else if ("epi".equals(prefix)) {
			return WareTypesForDel.EPI;
		}
		return null;
	}
	
	/**
	 * Вернуть название таблицы с товарами
	 */
	private String getWareTable(String prefix) {
		// Covers the same prefixes as getTypeForDel, so deleteChildren always finds a ware table
		// once it has a type to clean.
		if ("dt".equals(prefix)) {
			return "DTWare";
		} else if ("td".equals(prefix)) {
			return "TDWare";
		} else if ("dcc1".equals(prefix)) {
			return "Dcc1Wares";
		} else if ("fccp".equals(prefix)) {
			return "FccpWares";
		} else if ("epi".equals(prefix)) {
			return "EpiDefaultedWare";
		}
		return null;
	}
	
    /**
     * The checks run in order and the first match sets the prefix; several types share one prefix:
     * DT, KDT and ST declarations give "dt", and Dcc1 and Dts2 declarations give "dcc1".
     */
    private String getPrefix(Instance instance){
    	String prefix = null;
    	if(Util.instanceOf(instance, "Dcc1Declaration")){
    		 prefix = "dcc1";
    	}
    	else if(Util.instanceOf(instance, "FccpDeclaration")){
    		 prefix = "fccp";
    	}
       	else if(Util.instanceOf(instance, "DTDeclaration")){
    		 prefix = "dt";
       	}
       	else if(Util.instanceOf(instance, "KDTDeclaration")){
   		 	prefix = "dt";
       	}
       	else if(Util.instanceOf(instance, "TDDeclaration")){
   		 	prefix = "td";
   		}
       	else if(Util.instanceOf(instance, "TDTSDeclaration")){
   		 	prefix = "tdts";
       	}
       	else if(Util.instanceOf(instance, "STDeclaration")){
   		 	prefix = "dt";
       	}
       	else if(Util.instanceOf(instance, "Dts2Declaration")){
   		 prefix = "dcc1";
       	}
       	else if(Util.instanceOf(instance, "GuaranteeCertificate")){
   		 	prefix = "gc";
       	}
       	else if(Util.instanceOf(instance, "DefaultedEpiDeclaration")){
   		 	prefix = "epi";
       	}
       	else if(Util.instanceOf(instance, "ECDeclaration")){
   		 	prefix = "ec";
       	}
       	else if(Util.instanceOf(instance, "SurchargePayment")){
   		 	prefix = "su";
       	}
       	else if(Util.instanceOf(instance, "PDDeclaration")){
   		 	prefix = "pd";
       	}
       	else if(Util.instanceOf(instance, "EADDeclaration")){
   		 	prefix = "ead";
       	}
    	return prefix;
    }
    
    /**
     * Each request value is parsed as a Long and compared with the id; a null array gives false,
     * and a non-numeric value throws NumberFormatException.
     */
    private boolean isExists(String[] iid, Long id){
    	for(int i = 0; iid != null && i < iid.length; i++){
    		if(id.equals(new Long(iid[i]))) return true;
    	}
    	return false;
    }
}
