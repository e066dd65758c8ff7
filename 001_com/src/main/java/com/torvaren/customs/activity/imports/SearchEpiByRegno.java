/*
 * Looks up a declaration by a seven-character registration number through the SoftBox web service,
 * imports it, and answers with a small XML document carrying a status and a description. The
 * lookup takes two calls: getMaxLnId finds the record id for the number, and getFlData fetches
 * that record's data, which is passed to Import.processTDDeclaration. Each outcome that process
 * handles, including service errors, ends in makeResponse.
 */
package com.torvaren.customs.activity.imports;

import by.zenvilio.ecd.service.GetFlDataIn;
import by.zenvilio.ecd.service.GetFlDataOut;
import by.zenvilio.ecd.service.GetMaxLnIdIn;
import by.zenvilio.ecd.service.GetMaxLnIdOut;
import by.zenvilio.softbox.service.SoftBoxServiceProxy;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.rmi.RemoteException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;

public class SearchEpiByRegno implements Activity
{
	/**
	 * Written by name into the status element, so renaming a constant changes the response text.
	 */
	private enum EpiDownloadStatus
	{
		OK,
		BAD_REQUEST,
		NOT_FOUND,
		WS_ERROR,
		WS_ERROR_RESPONSE,
		ERROR
	}
	
    private static Logger log = Logger.getLogger(SearchEpiByRegno.class);
    
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception
	{
		String username = "<username>";
		String password = "<password>";
        String regno = (String)param.get("regno");
        
        EpiDownloadStatus status = EpiDownloadStatus.OK;
        String description = "";
        
        // A missing permission is reported as WS_ERROR_RESPONSE with its own description, before
        // regno is checked.
        if (!Util.isEpiSearchAvailable(request))
        {
        	status = EpiDownloadStatus.WS_ERROR_RESPONSE;
        	description = "Недостаточно прав для выполнения операции";
        }
        else if ((regno != null)&&(regno.length() == 7))
        {
        	try
        	{
        		SoftBoxServiceProxy service = new SoftBoxServiceProxy();
        		GetMaxLnIdOut getMaxLnIdOut = service.getMaxLnId(new GetMaxLnIdIn(username, password, 0L, regno));
    			// An error id of 0 means success; any other value sends the service's own error
    			// description back in the response.
    			if (getMaxLnIdOut.getErrId().longValue() == 0L)
    			{
    				// A missing record id for the number is reported as NOT_FOUND, not as an
    				// error.
    				if (getMaxLnIdOut.getLN_ID() != null)
    				{
    					GetFlDataOut out = service.getFlData(new GetFlDataIn(getMaxLnIdOut.getLN_ID(), username, password));
    					if (out.getErrId().longValue() == 0L)
    					{
    						if (out.getFL_DATA() != null)
    						{
    							// The data arrives as a String and is encoded as UTF-8 bytes so
    							// processTDDeclaration can read it as an InputStream.
    							byte[] bytes = out.getFL_DATA().getBytes("UTF-8");
    							Import.processTDDeclaration(ctx, request, new ByteArrayInputStream(bytes), null);
    						}
    						else
    							status = EpiDownloadStatus.NOT_FOUND;
    					}
    					else
    					{
    		        		status = EpiDownloadStatus.WS_ERROR_RESPONSE;
    		        		description = out.getErrDescr();
    					}
    				}
    				else
    					status = EpiDownloadStatus.NOT_FOUND;
    			}
    			else
    			{
	        		status = EpiDownloadStatus.WS_ERROR_RESPONSE;
	        		description = getMaxLnIdOut.getErrDescr();
    			}
        	}
        	catch (RemoteException e)
        	{
        		// RemoteException is itself an IOException, so it has to be caught first to give
        		// WS_ERROR rather than ERROR.
        		log.error("Error invoking NCES webservice", e);
        		status = EpiDownloadStatus.WS_ERROR;
        	}
        	catch (IOException e)
        	{
        		log.error("Error processing epi", e);
        		status = EpiDownloadStatus.ERROR;
        	}
        }
        else
        	status = EpiDownloadStatus.BAD_REQUEST;
        
		// Exceptions not caught above leave process before this line, so no XML is written for
		// them; description stays empty for OK, NOT_FOUND and BAD_REQUEST.
		makeResponse(response, status, description);
	}

	/**
	 * Sets the XML content type and UTF-8 encoding before the output stream is taken, and writes
	 * through a UTF-8 writer so the bytes match the encoding declared in the XML header.
	 */
	private void makeResponse(HttpServletResponse response, EpiDownloadStatus status, String description) throws IOException
	{
        response.setContentType("application/xml");
        response.setCharacterEncoding("UTF-8");

        // a "]]>" inside the text would end the CDATA section early, so it is split across two sections
        String safeDescription = description == null ? null : description.replace("]]>", "]]]]><![CDATA[>");

    	OutputStreamWriter wr = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
		try
		{
			System.out.println(status);
			// The status goes in as the enum name, for example
			// <status><![CDATA[NOT_FOUND]]></status>.
			wr.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result><status><![CDATA["+status+"]]></status><description><![CDATA["+safeDescription+"]]></description></result>");
			wr.flush();
		} 
		finally
		{
			if (wr != null)
				wr.close();
		}
	}
}
