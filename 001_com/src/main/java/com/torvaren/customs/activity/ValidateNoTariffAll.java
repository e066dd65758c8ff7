/*
 * Builds, for each ware of the declaration on the parent form, a zero-rate object and marks which
 * of its zero-rate entries are covered by the ware's presented documents. process first calls
 * init, which picks the ware document collection name by declaration kind and resolves the type
 * code, kind code and classifier collection from the form's "type" annotation. Then, for each ware
 * that has a nomenclature code, processNotarif fills a NoTariffObject from that state and runs
 * Refresh on the parent context. filterNotarif then compares the ware's document codes with each
 * document group, and the list is written to ctx as "data".
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.no.tariff.AdditionalDocReg;
import com.torvaren.customs.no.tariff.DeclarationType;
import com.torvaren.customs.no.tariff.Group;
import com.torvaren.customs.no.tariff.NoTariffList;
import com.torvaren.customs.no.tariff.NoTariffObject;
import com.torvaren.customs.no.tariff.RegistrationDoc;
import com.torvaren.customs.no.tariff.activity.Refresh;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.StringUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.Form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Активити валидации нулевых ставок
 */

public class ValidateNoTariffAll implements Activity {
    /**
     * Key set to "true" on the shared Parameters before each Refresh call; the value stays in
     * param after process returns.
     */
    public static final String DONT_VERIFY = "dontVerify";

    /**
     * These fields carry state from init to processNotarif within one process call; init replaces
     * them only when its checks match, otherwise values from an earlier call stay.
     */
    private String currentTypeCode = null;
    private String currentKindCode = null;
    private Collection<Instance> currentTypes = null;
    private String g44SetName = null;
    private Date declarationDate = null;
    /**
     * One Refresh instance is reused for every ware of every call on this activity.
     */
    private Refresh refreshNoTarif = new Refresh();

    public ValidateNoTariffAll() {
    }

    public void process(Context                ctx,
                        ActionMapping          mapping,
                        HttpServletRequest     request,
                        HttpServletResponse    response,
                        Parameters             param
    ) throws Exception {
        Context parentCtx = ctx.getParent();
        Form form = (Form) parentCtx.getSessionObject("_form");
        Instance declaration = form.getInstance();
        
        // init must run before the ware loop, because processNotarif copies the date, codes and
        // classifier collection it sets, and g44SetName decides which ware collection is read
        // below.
        init(form, parentCtx, declaration);

        Collection<Instance> wares = (Collection<Instance>) Util.get(declaration, "wares");
        
        // With no wares, an empty list is written to ctx as "data".
        if(wares == null || wares.size() == 0) {
            ctx.putSessionObject("data", new ArrayList<NoTariffObject>());
            return;
        }
        
        List<NoTariffObject> listNoTariff = new ArrayList<NoTariffObject>();
        
        Iterator<Instance> itwares = wares.iterator();
        while (itwares.hasNext()) {
            Instance ware = itwares.next();
            String nomenclatureCode = (String)Util.get(ware, "nomenclature.code");
            String s = (String)Util.get(ware, "description");
            // Wares without a nomenclature code are skipped, so the "data" list can be shorter
            // than the ware collection.
            if(StringUtil.isNullOrEmpty(nomenclatureCode)) continue;
            NoTariffObject noTariff = processNotarif(parentCtx, mapping, request, response, param, nomenclatureCode);
            Collection<Instance> documents = (Collection<Instance>) Util.get(ware, g44SetName);
            if(documents != null && documents.size() > 0) {
                List<String> docCodes = new LinkedList<String>();
                Iterator<Instance> itdoc = documents.iterator();
                while (itdoc.hasNext()) {
                    Instance document = itdoc.next();

                    // VDT documents keep their code under docKindCode, others under
                    // PrDocumentModeCode; a null code is still added but never matches a required
                    // code later.
                    String docCode = (String)Util.get(document, Util.instanceOf(document, "VDTPresentedDoc") ? "docKindCode.code" : "PrDocumentModeCode.code");
                    docCodes.add(docCode);
                }
                // A ware with no presented documents skips filtering, so its NoTariffList entries
                // keep the documentsPresented values they already had.
                filterNotarif(noTariff, docCodes);
            }
            listNoTariff.add(noTariff);
        }

        ctx.putSessionObject("data",listNoTariff);
    }

    /*
    * Отфильтровываем нулевые ставки, у которых имеются все необходимые коды документов
    */
    private void filterNotarif(NoTariffObject noTariff, List<String> docCodes) {
        // Sets documentsPresented on each zero-rate entry: true when at least one group has one or
        // more required codes and every one of them is in docCodes. Example: a group requiring A
        // and B plus an additional reg with C, checked against docCodes [A, C], counts 3 required
        // and 2 presented, so that group fails and the next group is tried.
        DeclarationType type = noTariff.getType();
        
        if(type == null) return;
        
        List<NoTariffList> list = type.getNoTariffList();
        if(list == null || list.size() == 0) return;

        for(NoTariffList ntl : list){
            boolean documentsPresented = false; // по умолчанию отфильтровываем нулевую ставку

            List<Group> groups = ntl.getGroups();
            if(groups == null || groups.size() <= 0) {
                // по умолчанию отфильтровываем нулевую ставку, если отсутствуют группы докуменов для проверки на наличие препроводительных документов
                ntl.setDocumentsPresented(documentsPresented);
                continue;
            }

            for (Group group : groups){
                int numRegistrationDocs = 0;
                int numPresentedDocs = 0;

                List<RegistrationDoc> lrd = group.getRegistrationDocs();
                if(lrd != null && lrd.size() > 0){
                    // Every listed entry counts as required even when its code is null or empty,
                    // and such an entry is never counted as presented, so its group cannot pass.
                    numRegistrationDocs += lrd.size();
                    
                    for (RegistrationDoc rd : lrd){
                        String docCode = rd.getCode();
                        if(docCode != null && docCode.length() != 0){
                            if(docCodes.contains(docCode)){
                                numPresentedDocs++;
                            }
                        }
                    }
                }

                List<AdditionalDocReg> ladr = group.getAdditionalDocRegs();
                if(ladr != null && ladr.size() > 0){
                    numRegistrationDocs += ladr.size();
                    
                    for(AdditionalDocReg adr : ladr){
                        RegistrationDoc doc = adr.getRegistrationDocs();
                        // An additional reg without a document has already raised the required
                        // count, so its group cannot be satisfied.
                        if(doc == null) continue;
                        
                        String docCode = doc.getCode();
                        if(docCode != null && docCode.length() != 0){
                            if(docCodes.contains(docCode)){
                                numPresentedDocs++;
                            }
                        }
                    }
                }

                // The numRegistrationDocs > 0 test keeps a group with empty lists from passing as
                // 0 of 0; the first passing group ends the scan for this entry.
                if(numRegistrationDocs > 0 && numRegistrationDocs == numPresentedDocs){
                    documentsPresented = true;
                    break;
                }
            }
            ntl.setDocumentsPresented(documentsPresented);
        }
    }
    
    /**
     * Builds the object for one nomenclature code from the state init set, publishes it as the
     * parent context's "data" session object and runs Refresh on the parent context, then returns
     * that same object, so the caller sees any changes Refresh made to it.
     */
    private NoTariffObject processNotarif(Context parentCtx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param, String nomenclatureCode) throws Exception {
        NoTariffObject no = new NoTariffObject();
        no.setDate(declarationDate);
        no.setCurrentKindCode(currentKindCode);
        no.setCurrentTypeCode(currentTypeCode);
        no.setTypes(currentTypes);
        no.setNomenclature(nomenclatureCode);
        // Each ware overwrites the parent's "data" object; after the loop it holds the last ware's
        // object, while ctx gets the full list.
        parentCtx.putSessionObject("data",no);
        param.put(DONT_VERIFY,"true");
        refreshNoTarif.process(parentCtx, mapping, request, response, param);
        return no;
    }

    /**
     * Only the first value of the form type's "type" annotation is matched against classifier
     * codes; an absent or empty annotation throws UJSException. For declaration kinds not listed
     * below, g44SetName keeps its previous value.
     */
    private void init(Form form, Context parentCtx, Instance declaration) throws UJSException {
        if(Util.instanceOf(declaration, "DTDeclaration") || Util.instanceOf(declaration, "DTUS") || Util.instanceOf(declaration, "STDeclaration")) {
            g44SetName = "DTPresentedDocument";
        } else if(Util.instanceOf(declaration, "TDDeclaration")) {
            g44SetName = "TDPresentedDocument";
        } else if(Util.instanceOf(declaration, "VDTDeclaration")) {
            g44SetName = "VDTPresentedDoc";
        }
        
        declarationDate = (Date)Util.get(declaration, "declarationDate");

        Type type = form.getType();
        String[] str = type.getAnnotation("type");
        if(str == null || str.length == 0) throw new UJSException("В модели отсутствует тип декларации.");
        
        Type dtType = parentCtx.getTypeFactory().getType("DeclarationTypeClassifier");
        Collection<Instance> col = dtType.getInstances();
        Iterator<Instance> it = col.iterator();
        
        while(it.hasNext()){
            Instance in = it.next();
            String code = (String)Util.get(in, "code");

            if(!str[0].equals(code)) continue;

            currentTypeCode = code;
            code = (String)Util.get(in, "kindCode");
            currentKindCode = code;
            Instance dt = dtType.newInstance();
            // A fresh classifier instance, the declaration date and the matched kind code are
            // passed to the lookup, and its result becomes currentTypes for every ware's object.
            currentTypes = Util.findByCodeOnOffFK(dt, declarationDate, "kindCode", code);
            break;
        }
    }
}
