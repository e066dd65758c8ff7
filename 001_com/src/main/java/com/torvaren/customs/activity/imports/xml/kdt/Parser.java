/*
 * Builds a customs declaration instance from an XML stream in two SAX passes over one buffered
 * copy. The first pass uses TypeHandler to work out the type suffix and whether the document uses
 * the new scheme. The second pass fills a new instance of the chosen type through
 * HandlerForNewScheme or Handler. The raw text is also stored in the session as xmlString before
 * any parsing.
 */
package com.torvaren.customs.activity.imports.xml.kdt;

import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.lf5.util.StreamUtils;
import org.configurator.Instance;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class Parser {

    public static Instance parse(Context ctx, InputStream in) throws UJSException {
        Instance dec = null;
        try {

            ByteArrayOutputStream out = new ByteArrayOutputStream();

                StreamUtils.copy(in, out);

            // Stored before parsing, so the text is in the session even when a later pass fails.
            ctx.putSessionObject("xmlString", out.toString("UTF-8"));
                XMLReader reader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                TypeHandler typeHandler = new TypeHandler();
                reader.setContentHandler(typeHandler);

                // first pass only determines the declaration type and scheme
                try {
                    // Whatever this catch receives is discarded, and the handler's state as of the
                    // failure is still used.
                    reader.parse(new InputSource(new ByteArrayInputStream(out.toByteArray())));
                } catch (Exception e) {}

                // Null if the first pass ended before any element closed.
                String type = typeHandler.getResult();
                if (type == null) {
                    throw new UJSException("");
                }
                // One specific type value maps to the KDTImVV type. Any other value is prefixed
                // with KDT, so cp "Ex" and mode code "10" give "KDTEx10", and "Ts" gives "KDTTs".
                if(type.equals("Im\u0412\u0412"))
                    dec = ctx.getTypeFactory().getType("KDTImVV").newInstance();
                else dec = ctx.getTypeFactory().getType("KDT" + type).newInstance();

                Handler handler = null;
                // HandlerForNewScheme is assigned to a Handler variable, so it is a Handler
                // subtype; either one reads the same buffered bytes.
                if (typeHandler.getIsNewScheme()) {
                    handler = new HandlerForNewScheme(ctx, dec);
                } else {
                    handler = new Handler(ctx, dec);
                }
                reader.setContentHandler(handler);
                reader.parse(new InputSource(new ByteArrayInputStream(out.toByteArray())));
                return handler.getInstance();


        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new UJSException("");
        } catch (SAXException e) {
            e.printStackTrace();
            throw new UJSException("");
        } catch (IOException e) {
            e.printStackTrace();
            throw new UJSException("");
        }
    }
}
