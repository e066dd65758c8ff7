/*
 * Second step of the conversion: takes the first instance of the selection saved by
 * ConvertKindToKindChoose and rebuilds its "documents" collection from the documents listed on
 * each of its wares, with duplicates removed. The result is put in the session as "_form" for the
 * user to choose from. Which ware attribute and which key fields are read depends on whether the
 * instance is a DTDeclaration. prefix and typeName pass through to the context unchanged.
 */
package com.torvaren.customs.convert.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.CollectionForm;
import com.torvaren.ujs.engine.tag.Format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;

public class ConvertKindToKindChooseDocument implements Activity {
 public ConvertKindToKindChooseDocument() {
}

public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
String  typeName         = param.getParameterValue("typeName");
String  prefix           = param.getParameterValue("prefix");

// Requires the parent context's session to hold the selection saved by makeCollection; init and
// next then give its first element, and only that one instance is processed.
CollectionForm collection   = (CollectionForm)ctx.getParent().getSessionObject("_types_to_convert_");
collection.init();
Instance dec            = collection.next();
Collection<Instance> docsChoice = (Collection<Instance>) Util.get(dec, "documents");
// The declaration's own documents collection is emptied and refilled in place, so its earlier
// contents are lost, not just hidden from the form.
docsChoice.clear();
String docType = "";
// Any instance that is not a DTDeclaration is treated as the other kind and read through
// VDTPresentedDoc.
if (Util.instanceOf(dec, "DTDeclaration")) {
docType = "DTPresentedDocument";
}else {
docType = "VDTPresentedDoc";
}

List<String> uniqueDocs = new ArrayList<String>();
Collection<Instance> wares = (Collection<Instance>) Util.get(dec, "wares");
for (Iterator<Instance> it = wares.iterator(); it.hasNext();) {
Instance ware = it.next();
getType(ware, docType);
Collection<Instance> documents = (Collection<Instance>) Util.get(ware, docType);

if(docType.equals("DTPresentedDocument")) {
for (Instance indoc : documents) {
String doc = "";
if(!Util.isEmptyOrNull(indoc,"PrDocumentModeCode.code") ) doc += Util.get(indoc,"PrDocumentModeCode.code");
doc += "|";
if(!Util.isEmptyOrNull(indoc,"prDocumentNumber") ) doc += Util.get(indoc,"prDocumentNumber");
doc += "|";
if(!Util.isEmptyOrNull(indoc,"prDocumentDate") ) doc += Format.c((Object) Util.get(indoc,"prDocumentDate"));
// The key joins code, number and formatted date with a "|" between them, empty parts included, e.g. "09011" and "123"
// give "09011|123|" plus the date. The first document with a key wins across all wares.
if(!uniqueDocs.contains(doc)) {
uniqueDocs.add(doc);
docsChoice.add(indoc);}
}
}
else {
// Same key scheme as the branch above, built from docKindCode.code, docId and docCreationDate.
for (Instance indoc : documents) {
String doc = "";
if(!Util.isEmptyOrNull(indoc,"docKindCode.code") ) doc += Util.get(indoc,"docKindCode.code");
doc += "|";
if(!Util.isEmptyOrNull(indoc,"docId") ) doc += Util.get(indoc,"docId");
doc += "|";
if(!Util.isEmptyOrNull(indoc,"docCreationDate") ) doc += Format.c((Object) Util.get(indoc,"docCreationDate"));
if(!uniqueDocs.contains(doc)) {
uniqueDocs.add(doc);
docsChoice.add(indoc);}
}
}
}

// The form's element type is taken from the "documents" attribute of the selection form, so its
// entries are typed like the declaration's own documents.
CollectionForm cf = new CollectionForm(docsChoice, collection.getAttribute("documents").getValueType());
ctx.putSessionObject("_form", cf);
ctx.putObject("prefix", prefix);
ctx.putObject("typeName", typeName);
}

/**
 * Resolves the value type of the named attribute on the ware's type.
 */
private Type getType(Instance ware, String name) {
Type wareType = ware.getType();
Attribute attr = wareType.getAttribute(name);
return attr.getValueType();
  }

 }
