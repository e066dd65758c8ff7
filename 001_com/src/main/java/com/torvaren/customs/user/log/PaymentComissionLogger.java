/*
 * Writes semicolon-separated audit lines about payment commission documents to this class's log4j
 * logger. There are three formats: one for a change, carrying the old and new sum, copied and
 * residue values plus the debiting declaration; one for deletions by id; and one for a
 * declaration's deletion. The user is the "nick" value of the "_user" form in the HTTP session, or
 * an empty string when there is no form. Exceptions are swallowed, so a failure to log does not
 * interrupt the caller.
 */
package com.torvaren.customs.user.log;

import static com.torvaren.customs.util.Util.get;
import static com.torvaren.ujs.engine.tag.Format.c;

import com.torvaren.ujs.engine.Constants;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.configurator.Instance;

public class PaymentComissionLogger implements Constants {
	private Logger log = Logger.getLogger(getClass());
	
	public void saveLog(HttpServletRequest request, Instance paymentComission, String event, Double oldSum, Double oldCopied, Double oldResidue) {
		// Passes a null debit, so the declaration type, number and date are taken as null.
		saveLog(request, paymentComission, null, event, oldSum, oldCopied, oldResidue);
	}
	
	public void saveLog(HttpServletRequest request, Instance paymentComission, Instance debit, String event, Double oldSum, Double oldCopied, Double oldResidue) {
		try {
			Form userForm = (Form) request.getSession().getAttribute("_user");
			String user = userForm != null ? (String) userForm.getValue("nick") : "";
			
			String outNumber = debit != null ? (String)get(debit, "outNumber") : null;
			Date declarationDate = debit != null ? (Date)get(debit, "declarationDate") : null;
			String declarationType = debit != null ? (String)get(debit, "declarationType") : null;
			
			// Field order: id; numberDoc; docDate; event; user; old sum; new suma; old copied; new
			// copied; old residue; new residue; declaration type; outNumber; declaration date.
			log.info(c(paymentComission.id())+";"+c(get(paymentComission, "numberDoc"))+";"+c(get(paymentComission, "docDate"))+";"+
					c(event)+";"+c(user)+";"+c(oldSum)+";"+c(get(paymentComission, "suma"))+";"+c(oldCopied)+";"+c(get(paymentComission, "copied"))+";"+
					c(oldResidue)+";"+c(get(paymentComission, "residue"))+";"+c(declarationType)+";"+c(outNumber)+";"+c(declarationDate));			
        } catch(Exception ex) {//не блокируем работу, просто не пишем в лог
        }
	}	

	public void saveLogOnDelete(HttpServletRequest request, String[] iids) {
		try {
			Form userForm = (Form) request.getSession().getAttribute("_user");
			String user = userForm != null ? (String) userForm.getValue("nick") : "";
			
			for (String iid : iids) {
				// One line per id: the id, two empty fields, DELETE and the user, so these fields
				// line up with the first five of a change line.
				log.info(c(iid)+";;;"+c("DELETE")+";"+c(user));			
			}
        } catch(Exception ex) {//не блокируем работу, просто не пишем в лог
        }
	}
	
	public void logDecDeletion(HttpServletRequest request, Instance declaration, String event) {
		try {
			Form userForm = (Form) request.getSession().getAttribute("_user");
			String user = userForm != null ? (String) userForm.getValue("nick") : "";
			
			String outNumber = declaration != null ? (String)get(declaration, "outNumber") : null;
			Date declarationDate = declaration != null ? (Date)get(declaration, "declarationDate") : null;
			// The type here is the document's own name rather than a declarationType attribute
			// read from a debit.
			String declarationType = declaration != null ? declaration.getName() : null;
			
			log.info(";;;"+c(event)+";"+c(user)+";;;;;;"+c(declarationType)+";"+c(outNumber)+";"+c(declarationDate));			
        } catch(Exception ex) {//не блокируем работу, просто не пишем в лог
        }
	}
}
