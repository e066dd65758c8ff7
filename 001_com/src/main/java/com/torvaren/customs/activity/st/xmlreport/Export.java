/*
 * Exports the declarations held in the session as XML, either as raw XML or as a ZIP with one file
 * per declaration, and streams the bytes back as the response. First it turns the submitted "wind"
 * checkbox values into field names through the session's Element tree. It saves those names as
 * properties under "streport" and passes them to the XML builder. The builder class is looked up
 * by name and invoked reflectively, one instance at a time except for a multi-declaration plain
 * XML export, which uses the List overload. A hibernate session must be stored in the HTTP
 * session; it is cleared before and after building.
 */
package com.torvaren.customs.activity.st.xmlreport;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.PropertiesUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.CollectionForm;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis.utils.ByteArray;
import org.apache.struts.action.ActionMapping;
import org.apache.tools.zip.ZipEntry;
import org.configurator.Instance;
import org.hibernate.Session;

public class Export implements Activity {

	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {

		Properties prop = new Properties();
		Element elements = (Element) ctx.getSessionObject("elements");
		// "wind" carries the comma-separated checkbox values rendered by Element.showAll; if the
		// parameter is missing, split throws here.
		final Set<String> propIndexes = new HashSet<String>(Arrays.asList(param.getParameterValue("wind").split(",")));
		// Any value other than "true" (ignoring case), including a missing one, gives a plain XML
		// export.
		boolean isZip = Boolean.valueOf(param.getParameterValue("isZip")).booleanValue();
		final Set<String> propNames = new HashSet<String>();

		elements.getElementsNameByIndex(propIndexes, propNames);

		for (Iterator<String> it = propNames.iterator(); it.hasNext();) {
			// Each selected field name is marked with "1"; unselected fields are simply absent
			// from the properties.
			prop.put(it.next(), "1");
		}
		
		PropertiesUtil.update(prop, "streport");

		String guid =  null;
		byte[] zip=(byte[]) null;
		
		CollectionForm types = (CollectionForm) ctx.getSessionObject("_types_to_xmlreport_");
		Collection<Instance> col = types.getCollection();
		
		try {
			Set<String> guidz = new HashSet<String>();
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ZipOutputStream outZip = new ZipOutputStream(bo); 
			ByteArray outXml = new ByteArray(); 
			
			Session hibernateSession = (Session) request.getSession().getAttribute("hibernate_session");
			hibernateSession.clear();
			// The first declaration's key names the single-file output; an empty collection makes
			// next() throw, which the outer catch rethrows.
			Instance tVal = col.iterator().next();
			guid = (String) Util.get(tVal, "uniqueKey");
			if (guid==null || "null".equals(guid) || guidz.contains(guid)) guidz.add(guid);
			// Reformats a 32-character key into 8-4-4-4-12 groups, e.g.
			// "0123456789abcdef0123456789abcdef" becomes "01234567-89ab-cdef-0123-456789abcdef"; a
			// shorter or null key throws and is wrapped by the outer catch.
			guid = guid.substring(0, 8) + "-" + guid.substring(8, 12) + "-" +
				guid.substring(12, 16) + "-" + guid.substring(16, 20) + "-" + guid.substring(20,32);
			try {
				List<Instance> list = new ArrayList<Instance>(col);
				if (col.size() == 1) {
					if (isZip) {
					    Method method =Class.forName("com.torvaren.customs.converter.xml.st.STAllXMLBuilder").getMethod("build", new Class[]{Instance.class, Properties.class});
					    Instance inst = list.get(0);
					    zip = (byte[]) method.invoke(null, new Object[]{inst, prop});
						outZip.putNextEntry(new ZipEntry(guid + "_ST" + ".xml"));
						outZip.write(zip);
						outZip.closeEntry(); 					    					
					} else {
					    Method method =Class.forName("com.torvaren.customs.converter.xml.st.STAllXMLBuilder").getMethod("build", new Class[]{Instance.class, Properties.class});
					    Instance inst = list.get(0);
					    zip = (byte[]) method.invoke(null, new Object[]{inst, prop});
					    outXml.write(zip);
					}
				} else {
					if (isZip) {
					    Method method =Class.forName("com.torvaren.customs.converter.xml.st.STAllXMLBuilder").getMethod("build", new Class[]{Instance.class, Properties.class});
					    Iterator<Instance> iter = col.iterator();
					    while (iter.hasNext()) {
						    Instance inst =  iter.next();
						    zip = (byte[]) method.invoke(null, new Object[]{inst, prop});
							// Each ZIP entry is named from its own declaration's key in the same
							// dashed form.
							guid = (String) Util.get(inst, "uniqueKey");
							if (guid==null || "null".equals(guid) || 
								guidz.contains(guid)) guidz.add(guid);
							guid = guid.substring(0, 8) + "-" +
								guid.substring(8, 12) + "-" +
								guid.substring(12, 16) + "-" +
								guid.substring(16, 20) + "-" +
								guid.substring(20,32);
							outZip.putNextEntry(new ZipEntry(guid + "_ST" + ".xml"));
							outZip.write(zip);
							outZip.closeEntry();                       
					    }  					
					} else {
					    // Several declarations without ZIP are passed together as one List,
					    // producing a single XML document rather than one per declaration.
					    Method method =Class.forName("com.torvaren.customs.converter.xml.st.STAllXMLBuilder").getMethod("build", new Class[]{List.class, Properties.class});
					    zip = (byte[]) method.invoke(null, new Object[]{list, prop});
					    outXml.write(zip);
					}
				}
				// Flush writes pending changes, then clear detaches everything loaded while
				// building.
				hibernateSession.flush();
				hibernateSession.clear();
			} catch (Exception e) {
				// Builder failures are wrapped here and then wrapped again by the outer catch.
				throw new UJSException("Невозможно создать XML", e);
			}
			
			// The ZIP stream must be closed before reading bo, so the finished archive is in the
			// bytes sent.
			if (isZip) {
				outZip.flush();
				outZip.close();
				zip = bo.toByteArray();
			} else {
				zip = outXml.toByteArray();
			}
			
		} catch (Exception e) {
			throw new UJSException("Невозможно создать ZIP", e);
		}		

		
		
		// A single declaration's file is named after its dashed key and several after a fixed
		// name; both get "_ST" and the extension, whose string also holds the closing quote of the
		// filename.
		String key=(col.size()==1)?guid:"declarations_xml";
		String type="application/xml";
		String fileType=".xml\"";
		if (isZip){
			type="application/zip";
			fileType=".zip\"";
		}
		// Buffer size and content length are set to the exact byte count, and the whole array is
		// then written at once.
		response.setBufferSize(zip.length);
		response.setContentType(type);
		response.setContentLength(zip.length);
		response.setHeader("Content-Disposition", "inline;filename=\""+key+"_ST"+fileType);
		response.setHeader("Connection", "keep-alive");

		OutputStream out = response.getOutputStream();
		out.write(zip);
		out.flush();
		response.flushBuffer();
	}
}
