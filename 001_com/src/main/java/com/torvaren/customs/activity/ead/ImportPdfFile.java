/*
 * Writes an uploaded file's bytes into the "file" column of the eaddocument row whose id is the
 * form instance from the parent context, then commits. Only after that update does it set the
 * instance's fileName (upper-cased) and fileSize and store the instance.
 */
package com.torvaren.customs.activity.ead;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.hibernate.Session;

public class ImportPdfFile implements Activity
{
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception
	{
	    // The form comes from the parent context's session objects, not from this context's.
	    Form form = (Form) ctx.getParent().getSessionObject("_form");

		Instance instance = form.getInstance();
		FileItem item = (FileItem) param.get("fileName");
		
		Session session = (Session) request.getSession().getAttribute("hibernate_session");
		Connection connection = session.connection();
		PreparedStatement statement = connection.prepareStatement(
			"update eaddocument set file = ? where id = ?");
		InputStream in = null;
		try
		{
			in = item.getInputStream();
			// The stream length is passed as an int, so the upload's size must fit in int range.
			statement.setBinaryStream(1, in, (int) item.getSize());
			statement.setLong(2, instance.id());
			statement.executeUpdate();
			// Commits directly on the session's connection, so the bytes are saved before the
			// instance metadata is stored.
			connection.commit();
		}
		finally
		{
			// The nested finally closes the input stream even if closing the statement throws.
			try
			{
				statement.close();
			}
			finally
			{
				if (in != null)
					in.close();
			}
		}

		Util.set(instance, item.getName().toUpperCase(), "fileName");
        Util.set(instance, item.getSize(), "fileSize");
        instance.store();
	}
}
