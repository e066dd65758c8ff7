/*
 * Logs one semicolon-separated line per declaration event. The line holds the id, event, document
 * name, outNumber, declarationDate and user, then the wares as comma-separated wareIndex-id pairs.
 * The user comes from the "nick" value of the session's "_user" form, and exceptions are
 * swallowed.
 */
package com.torvaren.customs.user.log;

import static com.torvaren.customs.util.Util.get;

import com.torvaren.ujs.engine.Constants;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.configurator.Instance;

public class WareMysticismLogging implements Constants {
	private Logger log = Logger.getLogger(getClass());
	
	public void saveLog(HttpServletRequest request, Instance declaration, String event) {
		try {
			Form userForm = (Form) request.getSession().getAttribute("_user");
			String user = userForm != null ? (String) userForm.getValue("nick") : "";
			
			StringBuffer sb = new StringBuffer ();
			sb.append(Format.c(declaration.id())).append(";");
			sb.append(event).append(";");
			sb.append(declaration.getName()).append(";");
			sb.append(Format.c(get(declaration, "outNumber"))).append(";");
			sb.append(Format.c(get(declaration, "declarationDate"))).append(";");
			sb.append(user).append(";");
			Collection<Instance> wares = (Collection<Instance>) get(declaration, "wares"); 
			boolean isFirst = true;
			// A null wares collection throws here and the exception is swallowed, so such a
			// declaration produces no line at all.
			for (Instance ware : wares) {
				// A comma goes before every pair except the first, giving for two wares a list of
				// the form index-id,index-id.
				if (isFirst) isFirst = false; else sb.append(",");
				sb.append(Format.c(get(ware, "wareIndex"))).append("-").append(Format.c(ware.id()));
			}
			log.info(sb.toString());			
        } catch(Exception ex) {//не блокируем работу, просто не пишем в лог
        }
	}	
}
