package com.torvaren.customs.activity.imports;

import by.gov.dravidor.customsservice.DocumentAcceptanceNotice;
import by.gov.dravidor.customsservice.DocumentPermissionNotice;
import by.gov.dravidor.customsservice.DocumentRegistrationNotice;

import com.torvaren.configurator.context.SessionContext;
import com.torvaren.customs.activity.imports.soap.CustomsMessageParser;
import com.torvaren.customs.activity.imports.soap.DocumentAcceptanceNoticeHandler;
import com.torvaren.customs.activity.imports.soap.DocumentPermissionNoticeHandler;
import com.torvaren.customs.activity.imports.soap.DocumentRegistrationNoticeHandler;
import com.torvaren.customs.activity.imports.xml.PriorParser;
import com.torvaren.customs.activity.imports.xml.ec.XMLECImport;
import com.torvaren.customs.activity.imports.xml.epi.XMLEPIAIRImport;
import com.torvaren.customs.activity.imports.xml.fccp.Parser;
import com.torvaren.customs.activity.imports.xml.pd.XMLPDImport;
import com.torvaren.customs.condition.activity.SetRegistrationNumber;
import com.torvaren.customs.condition.activity.SetSettings;
import com.torvaren.customs.condition.activity.SetUniqueKey;
import com.torvaren.customs.csv.imports.CSVParser;
import com.torvaren.customs.csv.imports.ImportIdentityCardClassifier;
import com.torvaren.customs.csv.imports.ImportNewBelarusSubjectClassifier;
import com.torvaren.customs.csv.imports.ImportNewForeignSubjectClassifier;
import com.torvaren.customs.csv.imports.ImportPaymentComission;
import com.torvaren.customs.csv.imports.ImportTransportRecordClassifier;
import com.torvaren.customs.csv.imports.ImportUserSettings;
import com.torvaren.customs.csv.imports.ImportUserTSCost;
import com.torvaren.customs.export.Export;
import com.torvaren.customs.user.log.ImportXmlLogger;
import com.torvaren.customs.user.log.WareMysticismLogging;
import com.torvaren.customs.util.CacheManager;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.customs.util.ZipUtil;
import com.torvaren.customs.utils.xml.CommonMeasureUnitXml;
import com.torvaren.customs.utils.xml.MeasureUnitType;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.CollectionForm;
import com.torvaren.ujs.engine.tag.Form;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;
import org.apache.log4j.lf5.util.StreamUtils;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;
import org.hibernate.Session;

/**
 * Activity entry point for the import page; holds no per-request state, so every value a handler
 * needs travels through the Context, the request or the Parameters.
 */
public class Import implements Activity {
    /**
     * Parameter key under which the uploaded FileItem is stored; process, processACD, processXML
     * and processZIP all read the upload through this key.
     */
    private static final String FILE_NAME = "fileName";

    private final static Logger log = Logger.getLogger(Import.class);

    /**
     * Dispatches on the uploaded file name, and the order of the checks matters. zip and acd are
     * matched case-sensitively on the bare ending. A name starting with TSCOST in any case is
     * taken as CSV even if it ends in .xml. The specific XML suffixes are tested before the
     * catch-all ".xml". A name that matches none of them is silently ignored.
     */
    public void process(Context ctx,
                        ActionMapping mapping,
                        HttpServletRequest request,
                        HttpServletResponse response,
                        Parameters param) throws Exception {

        // A missing upload is rejected with a UJSException before any stream is opened.
        FileItem item = (FileItem) param.get(FILE_NAME);
        if (item == null) {
        	throw new UJSException("Файл для импортирования не определен.");
        }
        
        // This stream feeds the suffix handlers and the CSV parser, and the finally block closes
        // it. The zip, acd and plain xml branches open their own streams from the FileItem
        // instead.
        InputStream in = item.getInputStream();
        try {
        String fileName = item.getName();
      
        // Drops the not-loaded list left by an earlier upload, so the page shows only what
        // processZIP reports for this one.
        ctx.removeSessionObject("filesNotLoaded");

        // Computed for every name, but only the DT, TD, D4, T3, SD, KT, GC, ZV, EC, PIAIR and PD
        // handlers receive it. It is null unless the name matches the id pattern.
        String decId = getDeclarationIdFromFileName(fileName);
        // endsWith("zip") has no dot, so any name whose last three characters are "zip" goes to
        // the archive path.
        if (fileName.endsWith("zip")) {
        	processZIP(ctx, mapping, request, response, param);
        } else if (fileName.endsWith("acd")) {
        	processACD(ctx, mapping, request, response, param);
        } else if (fileName.toUpperCase().startsWith("TSCOST")) {
        	CSVParser parser = new CSVParser(new InputStreamReader(in, "Cp1251"), ';');
        	ImportUserTSCost costs = new ImportUserTSCost(ctx, parser);
        	costs.store();
        	ctx.putSessionObject("UserTSCostFileName", item);
        }
        else if (fileName.toLowerCase().endsWith("_dt.xml")) {
        	processDTDeclaration(ctx, request, in, decId);
        } else if (fileName.toLowerCase().endsWith("_td.xml") ||
        		   fileName.toLowerCase().endsWith("_pi.xml") ||
        		   fileName.toLowerCase().endsWith("_piat.xml")||
        		   fileName.toLowerCase().endsWith("_pirw.xml")) {
        	// TD, PI, PIAT and PIRW files all share the TD parser. Of these, only names ending in
        	// _td.xml or _pi.xml can yield a decId, because the id pattern allows exactly two
        	// characters after the underscore.
        	processTDDeclaration(ctx, request, in, decId);
        } else if (fileName.toLowerCase().endsWith("_k5.xml")) {

        	// K5 files are parsed by the fccp Parser. Payments without a feature code are dropped
        	// before the common post-processing.
        	Instance dec = Parser.parse(ctx, in);
            removeNullFeatureCodeFromPpayments(dec);
			processXML(ctx, request, dec);
			
        } else if (fileName.toLowerCase().endsWith("_d4.xml")) {
        	processDcc1Declaration(ctx, request, in, decId);
        } else if (fileName.toLowerCase().endsWith("_t3.xml")) {
        	processDts2Declaration(ctx, request, in, decId);
        } else if (fileName.toLowerCase().endsWith("_sd.xml")) {
        	processSTDeclaration(ctx, request, in, decId);
        } else if (fileName.toLowerCase().endsWith("_kt.xml")) {
        	processKDTDeclaration(ctx, request, in, decId);
        } else if (fileName.toLowerCase().endsWith("_gc.xml")) {
        	processGuaranteeCertificate(ctx, request, in, decId);
        } else if (fileName.toLowerCase().endsWith("_zv.xml")) {
            processVDTDeclaration(ctx, request, in, decId);
        } else if (fileName.toLowerCase().endsWith("_ec.xml")) {
            processECDeclaration(ctx, request, in, decId);
        } else if (fileName.toLowerCase().endsWith("_piair.xml")) {
            processEPIAirDeclaration(ctx, request, in, decId);
        } else if (fileName.toLowerCase().endsWith("_pd.xml")) {
            processPDDeclaration(ctx, request, in, decId);
        } else if (fileName.toLowerCase().endsWith(".xml")){
        	// Catch-all for any other XML. PriorParser reads a fresh stream from the FileItem, and
        	// the settings, registration number, unique key and ImportXmlLogger steps run inline
        	// here. No Hibernate flush, clear or bind happens on this path.
        	Instance dec = processXML(ctx, mapping, request, response, param);
        	// Requires a "_user" Form in the HTTP session, because user.getInstance() is
        	// dereferenced immediately.
        	Form user = (Form)request.getSession().getAttribute("_user");
            Map<String, String> map = SetSettings.get(ctx.getTypeFactory(), user.getInstance());
            SetRegistrationNumber.set(dec, map);
            SetUniqueKey.set(dec);
            ImportXmlLogger.log(dec, user); 
	    
        }
        } finally {
            // Closes only the stream opened above; streams opened by the zip, acd and plain xml
            // branches are handled there.
            in.close();
        }
	    
    }

    /**
     * Extracts a 32-character declaration id from file names of the form uuid-8digits_XX.xml. For
     * "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee-12345678_dt.xml", the first 37 characters are the uuid
     * plus the following hyphen. Removing every hyphen and upper-casing gives
     * "AAAAAAAABBBBCCCCDDDDEEEEEEEEEEEE".
     */
    private String getDeclarationIdFromFileName(String fileName) {
    	
    	// matches() must cover the whole name, and \w{2} allows exactly two word characters before
    	// "xml". Suffixes such as _piat, _pirw or _piair therefore never produce an id.
    	Pattern eClientFileNamePattern = Pattern.compile(
    		"^[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}-\\d{8}_\\w{2}.xml$");
    	Matcher matcher = eClientFileNamePattern.matcher(fileName);
        
    	// Any name that does not match returns null, which sends each handler straight to its
    	// plain-parse path.
    	String decId = matcher.matches() ? 
    			fileName.substring(0, 37).replace("-", "").toUpperCase() : null;
    	
    	return decId;
    }
    
    /**
     * Looks up a stored declaration of the given type by an example instance whose uniqueKey is
     * the id, using the "Unique" filter.
     */
    private Instance getDeclarationById(Context ctx, String typeName, String id) {
    	
    	Type type = ctx.getTypeFactory().getType(typeName);

		Instance ex = type.newInstance();
		Util.set(ex, id, "uniqueKey");
		
		// The cast assumes the factory returns a PredictableType for the requested declaration
		// type name.
		Collection<Instance> col = 
			((PredictableType)type).filterByExample("Unique", ex).getInstances();
		
		// Returns a result only when exactly one instance matches. Zero or several matches both
		// give null, which the callers treat as "not stored yet".
		return col.size() == 1 ? col.iterator().next() : null;
    }
    
    /**
     * Handles DT files, which are either a customs message wrapping a notice about a known
     * declaration or a plain DT declaration. Only a name carrying an id is tried as a message. If
     * parsing as a message fails, or there is no id, the bytes are parsed as a declaration,
     * normalized and passed to processXML.
     */
    private void processDTDeclaration(Context ctx, HttpServletRequest request, 
    								InputStream in, String decId) throws Exception {
    	 // The whole upload is buffered in memory, because the same bytes may be parsed twice:
    	 // first as a customs message envelope, then as a declaration.
    	 int read = 0;
         byte[] bytes = new byte[1024 * 1024 * 2];
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         while ((read = in.read(bytes)) != -1) {
             bos.write(bytes, 0, read);
         }
         byte[] ba = bos.toByteArray();

         InputStream temp1 = new ByteArrayInputStream(ba); 

         InputStream temp2 = new ByteArrayInputStream(ba); 
         
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         StreamUtils.copy(temp2, out);

         // The message path needs both an id from the file name and a successful envelope parse.
         // Otherwise control falls through to the plain declaration parse below.
         if (decId != null) {
        	 Instance dec = getDeclarationById(ctx, "DTDeclaration", decId);
        	 CustomsMessageParser messageParser = new CustomsMessageParser();

        	 if (messageParser.parse(new ByteArrayInputStream(out.toByteArray()))) {
        		 // A registration notice only sets regNumA on an existing declaration. If none is
        		 // stored, nothing is saved and the method returns at the outer return.
        		 if (messageParser.isRegistrationNotice()) {
        			 if (dec != null) {
        				 DocumentRegistrationNoticeHandler drnh = 
        					 new DocumentRegistrationNoticeHandler(messageParser.getMessageBody(DocumentRegistrationNotice.class));

        				 Util.set(dec, drnh.getRegistrationNumber(), "regNumA");
        				 dec.store();        		
        				 return;
        			 }
        		 } else if (messageParser.isPermissionNotice()) {

        			 // A permission notice carries a full document body. When no stored
        			 // declaration exists, that body is parsed into a new one, which is pushed
        			 // through processXML and logged before the customs parts are applied.
        			 DocumentPermissionNoticeHandler dpnh = 
        				 new DocumentPermissionNoticeHandler(messageParser.getMessageBody(DocumentPermissionNotice.class));

        			 if (dec == null) {
						dec =
                                com.torvaren.customs.activity.imports.xml.dt.Parser.parse(ctx, dpnh.getDocumentBodyStream());
        				 processXML(ctx, request, dec);
        				 WareMysticismLogging log = new WareMysticismLogging();
        				 log.saveLog(request, dec, "importXML");
        			 }

        			 // The customs parts are parsed from the notice body onto the stored or newly
        			 // created declaration, then stored.
        			 com.torvaren.customs.activity.imports.xml.dt.Parser.parseCustomsParts(ctx, dec, dpnh.getDocumentBodyStream());

        			 dec.store();
        		 }
        		 // Once an envelope has parsed, the method always ends here, so a message is never
        		 // also imported as a plain declaration, even when its notice type is not handled.
        		 return;
        	 }
         }
        Instance dec = com.torvaren.customs.activity.imports.xml.dt.Parser.parse(ctx, new ByteArrayInputStream(out.toByteArray()));
        // Splits each border customs office code into a country and a local code, using its first
        // three characters. For example, "11200001" becomes country code "112" with alpha2 "BY"
        // and office code "00001". The same happens for 398/KZ, 051/AM and 417/KG.
        Collection<Instance> borderCustomsOffice = Util.getCollection(dec, "DTBorderCustomsOffice");
        if ( borderCustomsOffice !=null) {
             for(Instance office:borderCustomsOffice){
            	 if (Util.get(office, "customsOffice.code")!=null){
            		// substring(0,3) requires codes of at least three characters. Shorter codes
            		// throw StringIndexOutOfBoundsException.
            		String customsCountryCode=Util.get(office, "customsOffice.code").toString().substring(0,3);
            		if(customsCountryCode.equals("112")){
            			Util.set(office, customsCountryCode, "customsCountry.code");
                		Util.set(office, "BY", "customsCountry.alpha2");
                		Util.set(office, Util.get(office, "customsOffice.code").toString().substring(3,Util.get(office, "customsOffice.code").toString().length()),"customsOffice.code");
            		}else if(customsCountryCode.equals("398")){
            			Util.set(office, customsCountryCode, "customsCountry.code");
                		Util.set(office, "KZ", "customsCountry.alpha2");
                		Util.set(office, Util.get(office, "customsOffice.code").toString().substring(3,Util.get(office, "customsOffice.code").toString().length()),"customsOffice.code");
                	}else if(customsCountryCode.equals("051")){
                    	Util.set(office, customsCountryCode, "customsCountry.code");
                		Util.set(office, "AM", "customsCountry.alpha2");
                		Util.set(office, Util.get(office, "customsOffice.code").toString().substring(3,Util.get(office, "customsOffice.code").toString().length()),"customsOffice.code");
                	} else if(customsCountryCode.equals("417")){
    					Util.set(office, customsCountryCode, "customsCountry.code");
                		Util.set(office, "KG", "customsCountry.alpha2");
                		Util.set(office, Util.get(office, "customsOffice.code").toString().substring(3,Util.get(office, "customsOffice.code").toString().length()),"customsOffice.code");
                	}else {
                    	Util.set(office, "RU", "customsCountry.alpha2");
                    	Util.set(office, "643", "customsCountry.code");	            
                	}
                }	
            }
        }
        
        // Builds identificationNumber for each marking list by concatenating digitalId and
        // blockValue of its detail entries in collection order. For example, details ("01","ABC")
        // and ("21","XYZ") give "01ABC21XYZ".
        Collection<Instance> wares = Util.getCollection(dec, "wares");
        if (wares != null && !wares.isEmpty()) {
        	for(Instance ware : wares) {
        		Collection<Instance> commonMarkings = Util.getCollection(ware, "DTCommonMarking");
        		if (commonMarkings != null && !commonMarkings.isEmpty()) {
        			for (Instance commonMarking : commonMarkings) {
        				Collection<Instance> markingLists = Util.getCollection(commonMarking, "DTMarkingList");
        				if (markingLists != null && !markingLists.isEmpty()) {
        					for (Instance markingList : markingLists) {
        						String identificationNumber = "";
        						Collection<Instance> markingIdDetailsFromLists = Util.getCollection(markingList, "DTMarkingIdDetailsFromList");
        						if (markingIdDetailsFromLists != null && !markingIdDetailsFromLists.isEmpty()) {
        							for (Instance markingIdDetailsFromList : markingIdDetailsFromLists) {
        								// Both digitalId and blockValue must be non-null on every
        								// detail entry, because toString() is called on each.
        								identificationNumber += Util.get(markingIdDetailsFromList, "digitalId").toString() + Util.get(markingIdDetailsFromList, "blockValue").toString();
        							}
        							// A marking list with no detail entries keeps whatever
        							// identificationNumber the parser set.
        							Util.set(markingList, identificationNumber, "identificationNumber");
        						}
        					}
        				}
        			}
        		}
        	}
        }
        
        // The import is written to WareMysticismLogging under the key "importXML" only after
        // processXML has run.
        processXML(ctx, request, dec);    
		WareMysticismLogging log = new WareMysticismLogging();
		log.saveLog(request, dec, "importXML");

	}
    
    /**
     * Parses TD-family files, normalizes consignment and reload customs office codes for TD types,
     * and moves declarant data into identity-card fields when an identity-card code is present.
     * This is the only public static handler, and it does not use decId.
     */
    public static void processTDDeclaration(Context ctx, 
			HttpServletRequest request, InputStream in, String decId) throws UJSException, Exception {
        Instance dec =
                com.torvaren.customs.activity.imports.xml.td.Parser.parse(ctx, in);
        // Consignment and reload handling applies only to instances whose type name starts with
        // "TD". The declarant block further down applies to every type this parser returns.
        if (dec.getType().toString().startsWith("TD")) {
	       	if (Util.get(dec, "wareConsignment") != null) {
	    		// When there are several consignments, each one overwrites placeCount, totalCost
	    		// and currency on the declaration, so the last consignment's values remain.
	    		Iterator iterator = Util.getCollection(dec, "wareConsignment").iterator();
	    		while(iterator.hasNext()) {    			
	    			 Instance consignment = (Instance)iterator.next();
	    			 
	    			 if (Util.get(consignment, "placeQuantity")!= null) {
	    			    // placeQuantity is converted through its string form into an Integer. A
	    			    // non-numeric value throws NumberFormatException.
	    			    Util.set(dec, new Integer(Util.get(consignment, "placeQuantity").toString()), "placeCount");
	    			 }
	    			 if (Util.get(consignment, "totalCost")!= null) {
	    				Util.set(dec, Util.get(consignment, "totalCost"), "totalCost");
	    				Util.set(dec, Util.get(consignment, "currency.code"), "currency.code");
	    		        Util.set(dec, Util.get(consignment, "currency.alpha3"), "currency.alpha3");
	    			 }
	    			 // Every one of the four known prefixes (112, 398, 051, 417) ends up stripped
	    			 // from the office code and recorded as a country code with alpha2. For 112
	    			 // and 398 the strip happens just below; for 051 and 417 it happens inside
	    			 // their branches.
	    			 if (Util.get(consignment, "deliveryCustomsOffice.code") != null) {
	    				 String deliveryCustomsOfficeCode = Util.get(consignment, "deliveryCustomsOffice.code").toString();
	    				 if (deliveryCustomsOfficeCode.startsWith("112") || deliveryCustomsOfficeCode.startsWith("398")) {	 
	    				     Util.set(consignment, deliveryCustomsOfficeCode.substring(3), "deliveryCustomsOffice.code");
	    				 }
	    			     if (deliveryCustomsOfficeCode.startsWith("112")) {  	    			    	
	    			    	 Util.set(consignment, deliveryCustomsOfficeCode.substring(0, 3), "deliveryCustomsCountry.code");
	    			    	 Util.set(consignment, "BY", "deliveryCustomsCountry.alpha2");
	    			     }
	    			     else if (deliveryCustomsOfficeCode.startsWith("398")) {
	    			    	 Util.set(consignment, deliveryCustomsOfficeCode.substring(0, 3), "deliveryCustomsCountry.code");
	    			    	 Util.set(consignment, "KZ", "deliveryCustomsCountry.alpha2");
	    			     }
	    			     else if (deliveryCustomsOfficeCode.startsWith("051")) {   	 
	    			    	 Util.set(consignment,  deliveryCustomsOfficeCode.substring(0, 3), "deliveryCustomsCountry.code");
	    			    	 Util.set(consignment, "AM", "deliveryCustomsCountry.alpha2");
	    			    	 Util.set(consignment, deliveryCustomsOfficeCode.substring(3), "deliveryCustomsOffice.code");
	    			     }
	    			     else if (deliveryCustomsOfficeCode.startsWith("417")) {  				
	    			    	 Util.set(consignment,  deliveryCustomsOfficeCode.substring(0, 3), "deliveryCustomsCountry.code");
	    			    	 Util.set(consignment, "KG", "deliveryCustomsCountry.alpha2");
	    			    	 Util.set(consignment, deliveryCustomsOfficeCode.substring(3), "deliveryCustomsOffice.code");
	    			     }
	    			     else {
	    			    	 Util.set(consignment, "RU", "deliveryCustomsCountry.alpha2");
	    			    	 Util.set(consignment, "643", "deliveryCustomsCountry.code");
	    			     }	  								    			
	    			 }
	    		}
	    	}	
	       	
	       	// Reload offices get only the prefix removal, with no country fields set.
	       	if (Util.get(dec, "TDReloadTransport") != null && !Util.getCollection(dec, "TDReloadTransport").isEmpty()) {
	       		Collection<Instance> reloads = Util.getCollection(dec, "TDReloadTransport");
	       		for(Instance reload : reloads) {
	       			
	       			// reloadCustomsOffice.code must be non-null on every reload entry, because
	       			// toString() is called without a check.
	       			String deliveryCustomsOfficeCode = Util.get(reload, "reloadCustomsOffice.code").toString();
	       			
	       			// The local variable keeps the original code, so the repeated set in the
	       			// branch below writes the same stripped value again.
	       			if (deliveryCustomsOfficeCode.startsWith("112") || deliveryCustomsOfficeCode.startsWith("398")) {	
	       				Util.set(reload, deliveryCustomsOfficeCode.substring(3), "reloadCustomsOffice.code");
	       			}
	       			if (deliveryCustomsOfficeCode.startsWith("112")) {
		    			    Util.set(reload, deliveryCustomsOfficeCode.substring(3), "reloadCustomsOffice.code");
		    			 }
		    			 else if (deliveryCustomsOfficeCode.startsWith("398")) {
		    				 Util.set(reload, deliveryCustomsOfficeCode.substring(3), "reloadCustomsOffice.code");
		    			 }
		    			 else if (deliveryCustomsOfficeCode.startsWith("051")) {
		    				 Util.set(reload, deliveryCustomsOfficeCode.substring(3), "reloadCustomsOffice.code");
		    			 }
		    			 else if (deliveryCustomsOfficeCode.startsWith("417")) {
		    				 Util.set(reload, deliveryCustomsOfficeCode.substring(3), "reloadCustomsOffice.code");
		    			 }
		    			 else {
		    				 Util.set(reload, deliveryCustomsOfficeCode, "reloadCustomsOffice.code");
		    			 }
	       		}
	       	}
        }
	       	
       	// An identity-card code means the declarant is a person. The name, country and address
       	// fields are copied into the declarantIdCard fields first, and only then are the declarant
       	// originals cleared; reversing the order would copy nulls.
       	if (Util.get(dec, "declarantIdentityCard.code") != null && !Util.get(dec, "declarantIdentityCard.code").equals("")) {
       		Util.set(dec, Util.get(dec, "declarant.name"), "declarantIdCard.FIO");
       		Util.set(dec, Util.get(dec, "declarantOrgRegCountryCode.code"), "declarantIdCardRegCountry.code");
       		Util.set(dec, Util.get(dec, "declarantOrgRegCountryCode.alpha2"), "declarantIdCardRegCountry.alpha2");
       		Util.set(dec, Util.get(dec, "declarantOrgRegCountryCode.short"), "declarantIdCardRegCountry.short");
       		Util.set(dec, Util.get(dec, "declarant.postalCode"), "declarantIdCard.postalCode");
       		Util.set(dec, Util.get(dec, "declarant.region"), "declarantIdCard.region");
       		Util.set(dec, Util.get(dec, "declarant.city"), "declarantIdCard.city");
       		Util.set(dec, Util.get(dec, "declarant.streetHouse"), "declarantIdCard.streetHouse");
       		Util.set(dec, Util.get(dec, "declarant.house"), "declarantIdCard.house");
       		Util.set(dec, Util.get(dec, "declarant.room"), "declarantIdCard.room");
       		
       		Util.set(dec, null, "declarant.name");
       		Util.set(dec, null, "declarantOrgRegCountryCode.alpha2");
       		Util.set(dec, null, "declarantOrgRegCountryCode.code");
       		Util.set(dec, null, "declarantOrgRegCountryCode.short");
       		Util.set(dec, null, "declarant.postalCode");
       		Util.set(dec, null, "declarant.region");
       		Util.set(dec, null, "declarant.city");
       		Util.set(dec, null, "declarant.streetHouse");
       		Util.set(dec, null, "declarant.house");
       		Util.set(dec, null, "declarant.room");
       		
       	}
       	
		// Unlike the DT path, no field of the declaration is changed after processXML; the log
		// entry is the last step.
		processXML(ctx, request, dec);

		WareMysticismLogging log = new WareMysticismLogging();
		log.saveLog(request, dec, "importXML");
    }
    
    
    /**
     * Parses KDT files, applies the same border-office country split as DT, and can override ware
     * quantities with measure units listed in an XML comment.
     */
    private void processKDTDeclaration(Context ctx, 
								HttpServletRequest request, InputStream in, String decId) throws UJSException, Exception {
        Instance dec = com.torvaren.customs.activity.imports.xml.kdt.Parser.parse(ctx, in);
        
        // Same three-character prefix split as for DT border offices: 112, 398, 051 and 417 set
        // the country and strip the prefix, and anything else becomes RU/643 with the code
        // unchanged.
        Collection<Instance> borderCustomsOffice = Util.getCollection(dec, "DTBorderCustomsOffice");
        if ( borderCustomsOffice !=null) {
             for(Instance office:borderCustomsOffice){
            	 if (Util.get(office, "customsOffice.code")!=null){
            		String customsCountryCode=Util.get(office, "customsOffice.code").toString().substring(0,3);
            		if(customsCountryCode.equals("112")){
            			Util.set(office, customsCountryCode, "customsCountry.code");
                		Util.set(office, "BY", "customsCountry.alpha2");
                		Util.set(office, Util.get(office, "customsOffice.code").toString().substring(3,Util.get(office, "customsOffice.code").toString().length()),"customsOffice.code");
            		}else if(customsCountryCode.equals("398")){
            			Util.set(office, customsCountryCode, "customsCountry.code");
                		Util.set(office, "KZ", "customsCountry.alpha2");
                		Util.set(office, Util.get(office, "customsOffice.code").toString().substring(3,Util.get(office, "customsOffice.code").toString().length()),"customsOffice.code");
                	}else if(customsCountryCode.equals("051")){
                    	Util.set(office, customsCountryCode, "customsCountry.code");
                		Util.set(office, "AM", "customsCountry.alpha2");
                		Util.set(office, Util.get(office, "customsOffice.code").toString().substring(3,Util.get(office, "customsOffice.code").toString().length()),"customsOffice.code");
                	} else if(customsCountryCode.equals("417")){
    					Util.set(office, customsCountryCode, "customsCountry.code");
                		Util.set(office, "KG", "customsCountry.alpha2");
                		Util.set(office, Util.get(office, "customsOffice.code").toString().substring(3,Util.get(office, "customsOffice.code").toString().length()),"customsOffice.code");
                	}else {
                    	Util.set(office, "RU", "customsCountry.alpha2");
                    	Util.set(office, "643", "customsCountry.code");	            
                	}
                }	
            }
        }
        
        // The raw XML text is read from the session under "xmlString" and must be present, because
        // contains() is called on it without a null check.
        String xmlString =(String)ctx.getSessionObject("xmlString");
        String comment="";
    	Map<Short, List<CommonMeasureUnitXml>> commonMeasureUnitXmlMap=null;
    	if(xmlString.contains("<!--")) {        
			// Everything from the first "<!--" to the end of the text is taken, with all comment
			// markers removed. Several comments are therefore merged into one string.
			int first=xmlString.indexOf("<!--");
			int last=xmlString.length();
			comment=xmlString.substring(first, last).replaceAll("<!--", "").replaceAll("-->","");
	        commonMeasureUnitXmlMap = parseComments(comment);        
	        // Each ware is matched to map keys with equals. The stored wareIndex must be an equal
	        // Short value for the ware's quantities to be replaced.
	        Collection<Instance> wares= Util.getCollection(dec, "wares");
	        Iterator<Instance> it=wares.iterator();
	        while(it.hasNext()){
	        	Instance ware=it.next();
	            for(Map.Entry<Short,List<CommonMeasureUnitXml>> entry :commonMeasureUnitXmlMap.entrySet()) {
	                if(Util.get(ware, "wareIndex").equals(entry.getKey())) {
	                	// All nine quantity and unit fields are cleared first. Any unit type
	                	// missing from the comment for this ware stays null instead of keeping its
	                	// parsed value.
	                	Util.set(ware, null, "quantity");
		                Util.set(ware, null, "unit.code");
		                Util.set(ware, null, "unit.short");
		                Util.set(ware, null, "exciseQuantity");
		                Util.set(ware, null, "unitExcise.code");
		                Util.set(ware, null, "unitExcise.short");
		                Util.set(ware, null, "dueQuantity");
		                Util.set(ware, null, "unitDue.code");
		                Util.set(ware, null, "unitDue.short");
	                	// SPECIFIC fills quantity/unit, EXCISE fills exciseQuantity/unitExcise,
	                	// and every other type fills dueQuantity/unitDue. If a type appears twice,
	                	// the later entry wins.
	                	Iterator<CommonMeasureUnitXml> commonMeasureUnitsIterator=entry.getValue().iterator();
	                	while (commonMeasureUnitsIterator.hasNext()) {
	                		CommonMeasureUnitXml commonMeasureUnitXml=commonMeasureUnitsIterator.next();
	                		if(commonMeasureUnitXml.getMeasureUnitType().equals(MeasureUnitType.SPECIFIC)) {
		                        Util.set(ware, commonMeasureUnitXml.getQuantity().doubleValue(), "quantity");
		                        Util.set(ware, commonMeasureUnitXml.getDigitCode(), "unit.code");
		                        Util.set(ware, commonMeasureUnitXml.getLetterCode(), "unit.short");
	                		}else if (commonMeasureUnitXml.getMeasureUnitType().equals(MeasureUnitType.EXCISE)) {
		                        Util.set(ware, commonMeasureUnitXml.getQuantity().doubleValue(), "exciseQuantity");
		                        Util.set(ware, commonMeasureUnitXml.getDigitCode(), "unitExcise.code");
		                        Util.set(ware, commonMeasureUnitXml.getLetterCode(), "unitExcise.short");
	                			
	                		}else {
		                        Util.set(ware, commonMeasureUnitXml.getQuantity().doubleValue(), "dueQuantity");
		                        Util.set(ware, commonMeasureUnitXml.getDigitCode(), "unitDue.code");
		                        Util.set(ware, commonMeasureUnitXml.getLetterCode(), "unitDue.short");
	                		}                			
	                	}
	                }
	            }
	        }  
    	}     
        
        processXML(ctx, request, dec);    
	}


	/**
	 * Handles D4 files through the dcc1 parser. A permission notice for an id-named file updates
	 * or creates the declaration and records the permission number; any other file is parsed and
	 * imported as a new declaration.
	 */
	private void processDcc1Declaration(Context ctx, 
										 HttpServletRequest request, InputStream in, String decId) throws UJSException, Exception {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         StreamUtils.copy(in, out);

         // The message path is tried only when the file name yields an id. The bytes were buffered
         // above so they can be read again as a declaration.
         if (decId != null) {
        	 Instance dec = getDeclarationById(ctx, "Dcc1Declaration", decId);
        	 CustomsMessageParser messageParser = new CustomsMessageParser();

        	 if (messageParser.parse(new ByteArrayInputStream(out.toByteArray()))) {
        		 if (messageParser.isPermissionNotice()) {

        			 DocumentPermissionNoticeHandler dpnh = 
        				 new DocumentPermissionNoticeHandler(messageParser.getMessageBody(DocumentPermissionNotice.class));

        			 // With no stored declaration, the notice body becomes a new declaration,
        			 // which goes through processXML and logging before the customs parts and
        			 // permission number are applied.
        			 if (dec == null) {
						dec = com.torvaren.customs.activity.imports.xml.dcc1.Parser.parse(ctx, dpnh.getDocumentBodyStream());
        				 processXML(ctx, request, dec);
        				 WareMysticismLogging log = new WareMysticismLogging();
        				 log.saveLog(request, dec, "importXML");
        			 }

        			 // The permission number is stored in customsSolution, alongside the customs
        			 // parts parsed from the notice body.
        			 com.torvaren.customs.activity.imports.xml.dcc1.Parser.parseCustomsParts(ctx, dec, dpnh.getDocumentBodyStream());
        			 Util.set(dec, dpnh.getPermissionNumber(), "customsSolution");

        			 dec.store();
        		 }
        		 // Any successfully parsed envelope ends the method here. A non-permission notice
        		 // changes nothing.
        		 return;
        	 }
         }

		// The plain path runs processXML but writes no WareMysticismLogging entry.
		Instance dec = com.torvaren.customs.activity.imports.xml.dcc1.Parser.parse(ctx, new ByteArrayInputStream(out.toByteArray()));
     	processXML(ctx, request, dec);
	}


	/**
	 * Same flow as the D4 handler but for T3 files, using the dcc2 parser and the Dts2Declaration
	 * type.
	 */
	private void processDts2Declaration(Context ctx, 
			 HttpServletRequest request, InputStream in, String decId) throws UJSException, Exception {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         StreamUtils.copy(in, out);

         if (decId != null) {
        	 Instance dec = getDeclarationById(ctx, "Dts2Declaration", decId);
        	 CustomsMessageParser messageParser = new CustomsMessageParser();

        	 if (messageParser.parse(new ByteArrayInputStream(out.toByteArray()))) {
        		 // Only a permission notice is acted on. Its number goes to customsSolution after
        		 // the customs parts are parsed onto the stored or newly created declaration.
        		 if (messageParser.isPermissionNotice()) {

        			 DocumentPermissionNoticeHandler dpnh = 
        				 new DocumentPermissionNoticeHandler(messageParser.getMessageBody(DocumentPermissionNotice.class));

        			 if (dec == null) {
						dec = com.torvaren.customs.activity.imports.xml.dcc2.Parser.parse(ctx, dpnh.getDocumentBodyStream());
        				 processXML(ctx, request, dec);
        				 WareMysticismLogging log = new WareMysticismLogging();
        				 log.saveLog(request, dec, "importXML");
        			 }

        			 com.torvaren.customs.activity.imports.xml.dcc2.Parser.parseCustomsParts(ctx, dec, dpnh.getDocumentBodyStream());
        			 Util.set(dec, dpnh.getPermissionNumber(), "customsSolution");

        			 dec.store();
        		 }
        		 // A parsed envelope of any other notice type returns without storing anything.
        		 return;
        	 }
         }

        Instance dec = com.torvaren.customs.activity.imports.xml.dcc2.Parser.parse(ctx, new ByteArrayInputStream(out.toByteArray()));
     	processXML(ctx, request, dec);
	}


	/**
	 * Handles SD files. Acceptance and registration notices fill separate number/date pairs on a
	 * stored STDeclaration, and other files are imported as new declarations.
	 */
	private void processSTDeclaration(Context ctx, 
			 HttpServletRequest request, InputStream in, String decId) throws UJSException, Exception {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         StreamUtils.copy(in, out);

         if (decId != null) {
        	 Instance dec = getDeclarationById(ctx, "STDeclaration", decId);
        	 CustomsMessageParser messageParser = new CustomsMessageParser();

        	 if (messageParser.parse(new ByteArrayInputStream(out.toByteArray()))) {
        		 // Notices for an id with no stored declaration are dropped, because unlike the
        		 // permission path there is no document body here to build one from.
        		 if (dec != null) {
            		 // Acceptance fills regNumA/dateA and registration fills regNumB/dateB, so
            		 // both notices can be recorded on the same declaration.
            		 if (messageParser.isAcceptanceNotice()) {
            			 DocumentAcceptanceNoticeHandler danh = 
            				 new DocumentAcceptanceNoticeHandler(messageParser.getMessageBody(DocumentAcceptanceNotice.class));
            			 Util.set(dec, danh.getAcceptanceNumber(), "regNumA");
            			 Util.set(dec, danh.getDateAccepted(), "dateA");
            			 dec.store();
            		 } else if (messageParser.isRegistrationNotice()) {
            			 DocumentRegistrationNoticeHandler drnh = 
            			 new DocumentRegistrationNoticeHandler(messageParser.getMessageBody(DocumentRegistrationNotice.class));
            			 Util.set(dec, drnh.getRegistrationNumber(), "regNumB");
            			 Util.set(dec, drnh.getDateRegistered(), "dateB");
            			 dec.store();
            		 }
         		}
        		 // Returns after any parsed envelope, so a notice is never imported as a new
        		 // declaration.
        		 return;
        	 }
         }

        Instance dec = com.torvaren.customs.activity.imports.xml.st.Parser.parse(ctx, new ByteArrayInputStream(out.toByteArray()));

     	processXML(ctx, request, dec);

		WareMysticismLogging log = new WareMysticismLogging();
		log.saveLog(request, dec, "importXML");
	}

	/**
	 * Handles GC files. A registration notice sets certificateNumber on a stored
	 * GuaranteeCertificate, and any other file is parsed as a new certificate, whose outNumber is
	 * taken from an XML comment in the text.
	 */
	private void processGuaranteeCertificate(Context ctx,
			 HttpServletRequest request, InputStream in, String decId) throws UJSException, Exception {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         StreamUtils.copy(in, out);

         if (decId != null) {
        	 Instance dec = getDeclarationById(ctx, "GuaranteeCertificate", decId);
        	 CustomsMessageParser messageParser = new CustomsMessageParser();

        	 // Only registration notices are applied, and only when the certificate is already
        	 // stored.
        	 if (messageParser.parse(new ByteArrayInputStream(out.toByteArray()))) {
        		 if (dec != null) {
        			 if (messageParser.isRegistrationNotice()) {
        				 DocumentRegistrationNoticeHandler drnh = 
        					 new DocumentRegistrationNoticeHandler(messageParser.getMessageBody(DocumentRegistrationNotice.class));
        				 Util.set(dec, drnh.getRegistrationNumber(), "certificateNumber");
            			 dec.store();
        			 }
        		}
        		 
        		 return;
        	 }
         }

		Instance dec = com.torvaren.customs.activity.imports.xml.gc.Parser.parse(ctx, new ByteArrayInputStream(out.toByteArray()));
		
		// outNumber stays null when the text has no OUTNUMBER comment, and that null is written to
		// the instance below.
		String outNumber = null;	
		try {
			String xml = out.toString("UTF-8");
			// Newlines are removed first so a comment broken across lines can still match the
			// single-line pattern.
			xml = xml.replaceAll("\n", "");
			
			// Matches text such as "<!--OUTNUMBER: 42 -->", giving "42". The capture is non-greedy
			// and needs exactly one space before the closing "-->".
			Pattern pattern = Pattern.compile("<!--OUTNUMBER: (.*?) -->");
			Matcher matcher = pattern.matcher(xml);
			
			String body = null;
			// The loop keeps the last match, so with several OUTNUMBER comments the final one
			// wins.
			while (matcher.find()) {
				body = matcher.group(1);
			}			
			
			if (body != null)
				outNumber = body.toString();			
		} catch (UnsupportedEncodingException e) {
			// Only the encoding lookup can fail here, and on failure outNumber is left null.
			e.printStackTrace();
		}
		
		// After outNumber is set, invoiceCost is cleared and currency code and alpha3 are set to
		// empty strings before processXML runs.
		Util.set(dec, outNumber, "outNumber");		
		Util.set(dec, null, "invoiceCost");
		Util.set(dec, "", "currency.alpha3");
		Util.set(dec, "", "currency.code");
		
     	processXML(ctx, request, dec);
	}


    /**
     * Handles ZV files. It parses them with the vdt parser and repeats the body of processXML
     * inline before logging the import, so decId plays no part.
     */
    private void processVDTDeclaration(Context ctx,
			 HttpServletRequest request, InputStream in, String decId) throws Exception {

    	Instance dec = com.torvaren.customs.activity.imports.xml.vdt.Parser.parse(ctx, in);
    	
    	// The Hibernate session and the "_user" Form must both be in the HTTP session, because
    	// each is dereferenced below.
    	Session hibernateSession = (Session) request.getSession().getAttribute("hibernate_session");
    	Form user = (Form)request.getSession().getAttribute("_user");
        Map<String, String> map = SetSettings.get(ctx.getTypeFactory(), user.getInstance());    
        SetRegistrationNumber.set(dec, map);
        SetUniqueKey.set(dec);
        ImportXmlLogger.log(dec, user); 
        // Flushing and then clearing writes pending changes before detaching loaded objects. The
        // session is then rebound through SessionContext, as processXML does.
        hibernateSession.flush();
        hibernateSession.clear();    
        SessionContext.bind(hibernateSession);
    	
    	WareMysticismLogging log = new WareMysticismLogging();
		log.saveLog(request, dec, "importXML"); 	
	}

    /**
     * EC files are built by XMLECImport, then go through processXML and the import log. decId is
     * accepted but not used.
     */
    private void processECDeclaration(Context ctx,
                                      HttpServletRequest request, InputStream in, String decId) throws Exception {
        Instance dec = new XMLECImport().getInstance(ctx, in);
        processXML(ctx, request, dec);

        WareMysticismLogging log = new WareMysticismLogging();
        log.saveLog(request, dec, "importXML");
    }

    /**
     * PD files follow the same path as EC, using XMLPDImport.
     */
    private void processPDDeclaration(Context ctx,
                                      HttpServletRequest request, InputStream in, String decId) throws Exception {
        Instance dec = new XMLPDImport().getInstance(ctx, in);
        processXML(ctx, request, dec);

        WareMysticismLogging log = new WareMysticismLogging();
        log.saveLog(request, dec, "importXML");
    }

    /**
     * PIAIR files follow the same path, using XMLEPIAIRImport. Their names never yield an id,
     * because the suffix is longer than two characters.
     */
    private void processEPIAirDeclaration(Context ctx,
                                      HttpServletRequest request, InputStream in, String decId) throws Exception {
        Instance dec = new XMLEPIAIRImport().getInstance(ctx, in);
        processXML(ctx, request, dec);

        WareMysticismLogging log = new WareMysticismLogging();
        log.saveLog(request, dec, "importXML");
    }

    /**
     * Restores a Java-serialized Export from an .acd upload, stores each of its instances, and
     * puts them in the session as a CollectionForm under "_form".
     */
    private void processACD(Context ctx,
                            ActionMapping mapping,
                            HttpServletRequest request,
                            HttpServletResponse response,
                            Parameters param) throws Exception {
        FileItem item = (FileItem) param.get(FILE_NAME);

        // The stream is closed in the finally block, whether or not readObject succeeds.
        ObjectInputStream stream = new ObjectInputStream(item.getInputStream());
        // Only the classes an exported file holds: the export, its instances and their values.
        stream.setObjectInputFilter(ObjectInputFilter.Config.createFilter("com.torvaren.customs.export.Export;"
                + "com.torvaren.configurator.**;org.hibernate.lob.SerializableBlob;java.lang.*;java.math.*;java.util.*;java.sql.*;!*"));
        Export export;
        try {
            export = (Export) stream.readObject();
        } finally {
            stream.close();
        }

        // Each instance's id is cleared before store(), so none of the ids carried in the file
        // stays on the stored instance.
        for (Instance in : export.getInstances()) {
            Util.set(in, null, "id");
            in.store();
        }

        // The form wraps the same instances that were just stored.
        CollectionForm form = new CollectionForm(export.getInstances(), null);

        ctx.putSessionObject("_form", form);
    }


    /**
     * Parses the upload with PriorParser from a fresh FileItem stream, separate from the one
     * opened in process.
     */
    private Instance processXML(Context ctx,
                            ActionMapping mapping,
                            HttpServletRequest request,
                            HttpServletResponse response,
                            Parameters param) throws Exception {
        FileItem item = (FileItem) param.get(FILE_NAME);
        return PriorParser.parse(ctx, item.getInputStream());
    }

    /**
     * Writes the uploaded archive to the cached temporary directory, unpacks it into a uniquely
     * named folder, and imports each top-level entry. XML files are routed by suffix, and the
     * folders usersettings, classifiers and payments are imported from CSV; everything
     * unrecognized or failing is listed in filesNotLoaded. The archive and the folder are deleted
     * afterwards.
     */
    private void processZIP(Context ctx,
                            ActionMapping mapping,
                            HttpServletRequest request,
                            HttpServletResponse response,
                            Parameters param) throws Exception {
        // The temporary directory comes from CacheManager and is created below if it does not
        // exist yet.
        String tempDir = (String) CacheManager.getValue(CacheManager.KEYS.TEMP_DIR_DBF);

        FileItem item = (FileItem) param.get(FILE_NAME);
        // parseName strips any client path and adds a timestamp prefix if a file of that name
        // already exists, so earlier uploads are not overwritten.
        String name = parseName(tempDir, item.getName());

        List<String> list = new ArrayList<String>();
        List<String> listNotLoaded = new ArrayList<String>();

        // Clears errors from a previous run. Only the unpack failure below adds to the error list.
        ctx.removeSessionObject("_control_errors_");

        File upd = new File(tempDir);
        if (!upd.isDirectory()) {
            upd.mkdirs();
        }

        item.write(new File(tempDir + "/" + name));

        // The millisecond suffix keeps each unpack folder separate, even for archives with the
        // same name.
        String prefix = name + "_" + System.currentTimeMillis();
        try {
            ZipUtil.uncompress(tempDir + "/" + name, tempDir + "/" + prefix);
            
            File dir = new File(tempDir + "/" + prefix);
            // listFiles returns only top-level entries, in no guaranteed order. Nested folders
            // other than the three known names are not walked, and entries should not depend on
            // being processed before one another.
            File[] files = dir.listFiles();

            // A null result, for example when the unpack created no folder, means nothing is
            // processed, and the folder and archive are still removed.
            if (files != null) {
	            for (int i = 0; i < files.length; i++) {
	                String fileName =  files[i].getName();
	                InputStream in = null;
	                try {
	                	if (files[i].isFile()) {
	                		in = new FileInputStream(tempDir + "/" + prefix + "/" + fileName);
		    		        String decId = getDeclarationIdFromFileName(fileName);
		                	
	        		        // Archive entries get a narrower set of suffixes than a single upload:
	        		        // EC, PD, PIAIR, plain XML, TSCOST and nested archives are listed as
	        		        // not loaded.
	        		        if (fileName.toLowerCase().endsWith("_dt.xml")) {
	        		        	processDTDeclaration(ctx, request, in, decId);
	        		        } else if (fileName.toLowerCase().endsWith("_td.xml") ||
	        		        		   fileName.toLowerCase().endsWith("_pi.xml") ||
	        		        		   fileName.toLowerCase().endsWith("_piat.xml")||
	        		        		   fileName.toLowerCase().endsWith("_pirw.xml")) {
	        		        	processTDDeclaration(ctx, request, in, decId);
	        		        } else if (fileName.toLowerCase().endsWith("_k5.xml")) {
		                    	
		                    	Instance dec = Parser.parse(ctx, in);
		                        removeNullFeatureCodeFromPpayments(dec);
                    			processXML(ctx, request, dec);
		            			
	        		       
	        		        } else if (fileName.toLowerCase().endsWith("_d4.xml")) {
	        		        	processDcc1Declaration(ctx, request, in, decId);
	        		        } else if (fileName.toLowerCase().endsWith("_t3.xml")) {
	        		        	processDts2Declaration(ctx, request, in, decId);
	        		        } else if (fileName.toLowerCase().endsWith("_sd.xml")) {
	        		        	processSTDeclaration(ctx, request, in, decId);
	        		        } else if (fileName.toLowerCase().endsWith("_kt.xml")) {
	        		        	processKDTDeclaration(ctx, request, in, decId);
	        		        } else if (fileName.toLowerCase().endsWith("_gc.xml")) {
	        		        	processGuaranteeCertificate(ctx, request, in, decId);
	        		        } else if (fileName.toLowerCase().endsWith("_zv.xml")) {
	        		            processVDTDeclaration(ctx, request, in, decId);
	        		        } else {
	        		        	listNotLoaded.add(files[i].getName());
	        		        }
	                    } else if (files[i].isDirectory()) {
	                    	// Folder names are compared case-insensitively, so "UserSettings" is
	                    	// handled as well.
	                    	if (fileName.toLowerCase().equals("usersettings")) {
	                    		 processUserSettings(ctx, request, files[i]);
	                    	} else if (fileName.toLowerCase().equals("classifiers")){
	                    		 processClassifiers(ctx, request, files[i]);
	                    	} else if (fileName.toLowerCase().equals("payments")){
	                    		 processPayments(ctx, request, files[i]);
	                    	}
	                    	else {
	                    		listNotLoaded.add(fileName);
	                    	}
	                    }
	                } catch (Exception e) {
	                	// A failing entry is printed and listed as not loaded, and the loop moves
	                	// on. One bad file does not stop the rest, but work already done for that
	                	// entry is not undone here.
	                	e.printStackTrace();
	                	listNotLoaded.add(fileName);
	                } finally {
	                	if (in != null)
	                		in.close();
	                }
	            }   

            }
            
            // Removes the saved archive and the unpack folder once every entry has been tried.
            rollback(tempDir, name, prefix);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            rollback(tempDir, name, prefix);
            // Adds an error message to the list; its non-empty state below sends the user back to
            // the import page. Files handled before the failure stay imported.
            list.add("Невозможно разархивировать файлы импорта. Проверьте, что архив создан в zip формате.");
        }

        // ctx key "op" is set to "importPage" only when there are errors, which is what sends the
        // user back to the import page.
        if (list.size() > 0) {
            ctx.putObject("op", "importPage");
            ctx.putSessionObject("_control_errors_", list);
        }
               
        // The not-loaded list is stored only when non-empty. process cleared any older list first,
        // so an empty result leaves no list in the session.
        if (listNotLoaded.size() > 0) {
        	ctx.putSessionObject("filesNotLoaded", listNotLoaded);
        }
    }

    /**
     * Imports users and their setting values from two CSV files, and only when User.csv and
     * SettingsValue.csv both exist in the folder.
     */
    private void processUserSettings(Context ctx, HttpServletRequest request, File path) throws IOException, UJSException {
    	Session session = (Session) request.getSession().getAttribute("hibernate_session");
    	// Detaches everything loaded earlier in this Hibernate session before the importer starts
    	// working.
    	session.clear();
		File usersFile = new File(path.getPath() + "/User.csv");
		File settingsFile =  new File(path.getPath() + "/SettingsValue.csv");

		if (usersFile.exists() && settingsFile.exists()) {
			CSVParser userParser = new CSVParser(new InputStreamReader(new FileInputStream(usersFile), "Cp1251"), ';');
			CSVParser settingsParser = new CSVParser(new InputStreamReader(new FileInputStream(settingsFile), "Cp1251"), ';');
			ImportUserSettings importer = new ImportUserSettings(ctx, request, userParser, settingsParser);		
			// clear() is called before store(), so existing data handled by the importer is
			// removed before the CSV rows are written.
			importer.clear();
			importer.store();
			// Flushing and then clearing writes this importer's changes and detaches them before
			// the next archive entry is handled.
			session.flush();
			session.clear();
		}
	
    }
    
	/**
	 * Imports payment commissions together with debit data. Both PaymentComission.csv and
	 * Debit.csv must exist, otherwise nothing is imported.
	 */
	private void processPayments(Context ctx,
			HttpServletRequest request, File path) throws IOException, UJSException {
    	Session session = (Session) request.getSession().getAttribute("hibernate_session");
    	session.clear();
		File comissionFile = new File(path.getPath() + "/PaymentComission.csv");
		File debitFile =  new File(path.getPath() + "/Debit.csv");
		// The two parsers are handed to one importer, which clears and then stores in the same way
		// as the user-settings import.
		if (comissionFile.exists() && debitFile.exists()) {
			CSVParser comissionParser = new CSVParser(new InputStreamReader(new FileInputStream(comissionFile), "Cp1251"), ';');
			CSVParser debitParser = new CSVParser(new InputStreamReader(new FileInputStream(debitFile), "Cp1251"), ';');
			ImportPaymentComission importer = new ImportPaymentComission(ctx, request, comissionParser, debitParser);

			importer.clear();
			importer.store();
			session.flush();
			session.clear();
		}	
	}
    
    /**
     * Imports up to four classifier CSVs, each optional and independent. Each one is cleared,
     * stored, flushed and cleared in the session before the next file is checked, so an error in a
     * later file does not affect earlier flushes.
     */
    private void processClassifiers(Context ctx, HttpServletRequest request, File path) throws IOException, UJSException {
    	Session session = (Session) request.getSession().getAttribute("hibernate_session");
    	session.clear();
		// All classifier files are read as Cp1251 text with ';' separators, the same format as the
		// other CSV imports.
		File newBelarusSubjectFile = new File(path.getPath() + "/NewBelarusSubjectClassifier.csv");
		
		if (newBelarusSubjectFile.exists()) {
			CSVParser parser = new CSVParser(new InputStreamReader(new FileInputStream(newBelarusSubjectFile), "Cp1251"), ';');
			ImportNewBelarusSubjectClassifier importer = new ImportNewBelarusSubjectClassifier(ctx, request, parser);
			importer.clear();
			importer.store();
			session.flush();
			session.clear();
		}
		
		File newForeignSubjectFile = new File(path.getPath() + "/NewForeignSubjectClassifier.csv");
		
		if (newForeignSubjectFile.exists()) {
			CSVParser parser = new CSVParser(new InputStreamReader(new FileInputStream(newForeignSubjectFile), "Cp1251"), ';');
			ImportNewForeignSubjectClassifier importer = new ImportNewForeignSubjectClassifier(ctx, request, parser);
			importer.clear();
			importer.store();
			session.flush();
			session.clear();
		}
		
		File identityCardFile = new File(path.getPath() + "/IdentityCardClassifier.csv");
		if (identityCardFile.exists()) {
			CSVParser parser = new CSVParser(new InputStreamReader(new FileInputStream(identityCardFile), "Cp1251"), ';');
			ImportIdentityCardClassifier importer = new ImportIdentityCardClassifier(ctx, request, parser);
			importer.clear();
			importer.store();
			session.flush();
			session.clear();
		}
		
		File transportRecordFile = new File(path.getPath() + "/TransportRecordClassifier.csv");
		if (transportRecordFile.exists()) {
			CSVParser parser = new CSVParser(new InputStreamReader(new FileInputStream(transportRecordFile), "Cp1251"), ';');
			ImportTransportRecordClassifier importer = new ImportTransportRecordClassifier(ctx, request, parser);
			importer.clear();
			importer.store();
			session.flush();
			session.clear();
		}

	}

    /**
     * Returns the name unchanged when no file of that name exists in dir. Otherwise it adds the
     * current time in milliseconds as a prefix, for example "123_data.zip".
     */
    private String check(String dir, String name) {
        File f = new File(dir + "/" + name);
        if (f.exists()) {
            name = System.currentTimeMillis() + "_" + name;
        }
        return name;
    }

    /**
     * Reduces a client-supplied name to its last path element. File.getName handles the platform's
     * own separator, and the backslash split covers Windows-style paths on other platforms:
     * "C:\in\a.zip" becomes "a.zip".
     */
    private String parseName(String dir, String name) {
        name = new File(name).getName();
        if (name.lastIndexOf("\\") == -1) {
            return check(dir, name);
        } else {
            return check(dir, name.substring(name.lastIndexOf("\\") + 1));
        }
    }

    /**
     * Deletes the saved archive and the unpack folder through Util.delete. It is used both after a
     * normal pass and after an unpack failure.
     */
    private void rollback(String tempDir, String name, String prefix) {
        Util.delete(tempDir + "/" + name);
        Util.delete(tempDir + "/" + prefix);
    }
    
    /**
     * Removes, in place, every payment whose featureCode.code is null from each ware's payments
     * collection. wares and every payments collection must be non-null.
     */
    private void removeNullFeatureCodeFromPpayments(Instance dec) {
    	// The list collects null-code payments from every ware as the loop goes, and removeAll on
    	// each ware's collection deletes those of its own payments found in it.
    	Collection<Instance> temp = new ArrayList<Instance>();
        Collection<Instance> wares = (Collection<Instance>) Util.get(dec, "wares");
		Iterator<Instance> wareIt = wares.iterator();
		while (wareIt.hasNext()) {
			Instance ware = wareIt.next();
			Collection<Instance> payments = (Collection<Instance>) Util.get(ware, "payments");						
			Iterator<Instance> payIt = payments.iterator();
			while (payIt.hasNext()) {
				Instance payment = payIt.next();
				if (Util.get(payment, "featureCode.code") == null) {
					temp.add(payment);
					
				}
			}
			payments.removeAll(temp);
		}
    }
    
    
    /**
     * Shared final step for most XML handlers. It derives the registration number from the user's
     * settings, sets the unique key, passes the declaration and user to ImportXmlLogger, then
     * flushes and clears the Hibernate session and rebinds it through SessionContext.
     */
    private static void processXML(Context ctx, HttpServletRequest request, Instance dec) throws Exception {

    	// Both the Hibernate session and the "_user" Form are read from the HTTP session and must
    	// be present.
    	Session hibernateSession = (Session) request.getSession().getAttribute("hibernate_session");
    	Form user = (Form)request.getSession().getAttribute("_user");
        // The settings map drives SetRegistrationNumber, so the registration number depends on the
        // uploading user.
        Map<String, String> map = SetSettings.get(ctx.getTypeFactory(), user.getInstance());    
        SetRegistrationNumber.set(dec, map);
        SetUniqueKey.set(dec);
        ImportXmlLogger.log(dec, user); 
        // Callers that change the declaration after this call, as the notice paths do, store it
        // themselves afterwards.
        hibernateSession.flush();
        hibernateSession.clear();    
        SessionContext.bind(hibernateSession);
	}
    
    /**
     * Parses the measure-unit list from a KDT comment into ware index → units, keeping insertion
     * order. Tokens are split on "/"; "index:qty;digit;letter;TYPE" starts a ware, and a token
     * without "index:" adds to the current ware. TYPE is SPECIFIC, EXCISE or anything else
     * (CONTROLLED). "1:10;796;PCE;SPECIFIC/2.5;166;KG;EXCISE/2:3;112;L;X" gives 0→[], 1→[SPECIFIC
     * 10, EXCISE 2.5], 2→[CONTROLLED 3].
     */
    private Map<Short,List<CommonMeasureUnitXml>> parseComments(String comment) {
        Map<Short,List<CommonMeasureUnitXml>> commonMeasureUnitXmlMap = new LinkedHashMap<Short, List<CommonMeasureUnitXml>>();
        List<CommonMeasureUnitXml> commonMeasureUnitXmlList = new ArrayList<CommonMeasureUnitXml>();
        List<CommonMeasureUnitXml> commonMeasureUnitXmlListtmp = new ArrayList<CommonMeasureUnitXml>();
        // Starting at 0 means the first index other than 0 stores an empty list under key 0. If
        // the first index is 0, its token goes to the else branch instead.
        Short  wareIndex=0;
        for (String addGoodMeasure : comment.split("/")) {
        	String[] tmp=addGoodMeasure.split(":");
        	// A token starts a new ware only when it has an index that differs from the current
        	// one. A repeated index for the same ware falls to the else branch and is added to
        	// that ware.
        	if(tmp.length>1&&!wareIndex.equals(new Short(tmp[0]))){
        		// Before switching, a copy of the finished list is stored under the old index, and
        		// a fresh list is started for the new one.
        		commonMeasureUnitXmlList = new ArrayList<CommonMeasureUnitXml>(commonMeasureUnitXmlListtmp);
            	commonMeasureUnitXmlMap.put(wareIndex, commonMeasureUnitXmlList);
            	commonMeasureUnitXmlListtmp = new ArrayList<CommonMeasureUnitXml>();
        		wareIndex=new Short(tmp[0]);
        		String[] measures=tmp[1].split(";");
        		CommonMeasureUnitXml commonMeasureUnit= new CommonMeasureUnitXml();
                commonMeasureUnit.setQuantity(new BigDecimal(measures[0]));
                commonMeasureUnit.setDigitCode(measures[1]);
                commonMeasureUnit.setLetterCode(measures[2]);
                if(measures[3].equals("SPECIFIC")){
                	commonMeasureUnit.setMeasureUnitType(MeasureUnitType.SPECIFIC);
                }else if(measures[3].equals("EXCISE")){
                	commonMeasureUnit.setMeasureUnitType(MeasureUnitType.EXCISE);               	
                }else{
                	commonMeasureUnit.setMeasureUnitType(MeasureUnitType.CONTROLLED);                                	
                }
                commonMeasureUnitXmlListtmp.add(commonMeasureUnit);
                commonMeasureUnitXmlMap.put(wareIndex, commonMeasureUnitXmlListtmp);
        	}else{
        		
        		// The last ':'-separated part is used as the measure text. Every token must have
        		// at least four ';'-separated fields with a numeric quantity, otherwise
        		// ArrayIndexOutOfBoundsException or NumberFormatException is thrown.
        		String[] measures=tmp[tmp.length-1].split(";");
        		CommonMeasureUnitXml commonMeasureUnit= new CommonMeasureUnitXml();
                commonMeasureUnit.setQuantity(new BigDecimal(measures[0]));
                commonMeasureUnit.setDigitCode(measures[1]);
                commonMeasureUnit.setLetterCode(measures[2]);
                if(measures[3].equals("SPECIFIC")){
                	commonMeasureUnit.setMeasureUnitType(MeasureUnitType.SPECIFIC);
                }else if(measures[3].equals("EXCISE")){
                	commonMeasureUnit.setMeasureUnitType(MeasureUnitType.EXCISE);
                }else{
                	commonMeasureUnit.setMeasureUnitType(MeasureUnitType.CONTROLLED);                	
                }
                commonMeasureUnitXmlListtmp.add(commonMeasureUnit);
                commonMeasureUnitXmlMap.put(wareIndex, commonMeasureUnitXmlListtmp);
        	}
        }
		// The returned map holds one entry per index seen, plus the key-0 entry described above.
		return commonMeasureUnitXmlMap;
    }
    
    
}
