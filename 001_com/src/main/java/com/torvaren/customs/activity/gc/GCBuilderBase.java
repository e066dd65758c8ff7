/*
 * Shared helpers for certificate builders that turn instance data into report text and look up
 * classifier entries. The document, subject and initials methods read paths from an Instance with
 * Util.get, skip fields that isEmptyOrNull rejects, and return strings that setMultilineAttribute
 * then spreads over numbered report attributes. Each classifier lookup fills an example instance
 * with a code and one date used as both onDate and offDate, filters by it with the OnOff filter,
 * and returns the first match or null.
 */
package com.torvaren.customs.activity.gc;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Format;
import com.torvaren.ujs.report.Report;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.StringTokenizer;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;

public abstract class GCBuilderBase {

	public abstract byte[] build(Context ctx) throws Exception;
	
	/**
	 * Splits the value into words and spreads them over the attributes
	 * attrName1, attrName2, ... with the given line widths.
	 */
	protected void setMultilineAttribute(Report report, String attrName, int[] lines, String value) {
		// value must be non-null. Words are appended with a trailing space, and lineLen counts
		// that space. With widths {10, 10} and "AAAA BBBB CCCC": AAAA gives lineLen 5, BBBB fits
		// (5+4 ≤ 10) and makes it 10, and CCCC does not (10+4 > 10), so attribute 1 gets "AAAA
		// BBBB " and attribute 2 later gets "CCCC ".
		StringTokenizer tok = new StringTokenizer(value, " ");
		StringBuilder output = new StringBuilder(value.length());
		int lineIndex = 0;
		int lineLen = 0;
		while(tok.hasMoreTokens()) {
			String word = tok.nextToken();
			// A word wider than a whole line is cut so that its first piece fills the room left on
			// the current line. With widths {5, 5} and "ABCDEFGH", cut is 5, attribute 1 gets
			// "ABCDE", and "FGH " goes to attribute 2.
			while(word.length() > lines[lineIndex]) { // string too long - cutting
				int cut = lines[lineIndex] - lineLen;
				report.setAttribute(attrName + (lineIndex + 1), output.toString() + word.substring(0, cut));
				++ lineIndex;
				// Text that does not fit in the last line is dropped.
				if(lineIndex >= lines.length) {
					return;
				}
				word = word.substring(cut);
				output.setLength(0);
				lineLen = 0;
			}
			if(lineLen + word.length() > lines[lineIndex]) {
				report.setAttribute(attrName + (lineIndex + 1), output.toString());
				++ lineIndex;
				if(lineIndex >= lines.length) {
					return;
				}
				output.setLength(0);
				lineLen = 0;
			}
			output.append(word + " ");
			lineLen += word.length() + 1;
		}
		
		// Only a partly filled line is still pending here; a value with no words sets no
		// attribute.
		if(lineLen > 0) {
			report.setAttribute(attrName + (lineIndex + 1), output.toString());
		}
	}
	
	/**
	 * Builds one line: the upper-cased payment way name, the bank guarantee text with its date,
	 * then each ensuringDocument as name, reference and " ОТ " date in dd.MM.yyyy. Each document
	 * is preceded by ", " even when nothing was written before it.
	 */
	protected String getEnsuringDocuments(Context ctx, Instance instance) {
		DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
		StringBuilder result = new StringBuilder();

        //paymentWay name + bankGuarantee + ОТ + date from bankGuarantee
		if(!isEmptyOrNull(instance, "paymentWay.code")) {
			Instance paymentWay = getWarrantyTypeTS(ctx, (String)Util.get(instance, "paymentWay.code"), (Date)Util.get(instance, "documentDateTime"));
			if (paymentWay != null) {
				result.append(toUpper((String) Util.get(paymentWay, "name")));
			}
		}
		if(!isEmptyOrNull(instance, "guaranteeCertificate.bankGuarantee")){
			result.append(" ");
			result.append((Object) Util.get(instance, "guaranteeCertificate.bankGuarantee"));
			// When the guarantee has at least three '/'-separated parts, the third is parsed as
			// ddMMyy and re-printed with a four-digit year; a parse failure is printed and the
			// date is left out.
			String[] splitBankGuarantee=((String)Util.get(instance, "guaranteeCertificate.bankGuarantee")).split("/");
			if (splitBankGuarantee.length>2){
				try {
					Date date = new SimpleDateFormat("ddMMyy").parse(splitBankGuarantee[2]);
					result.append(new StringBuilder(" ОТ ").append(new SimpleDateFormat("dd.MM.yyyy").format(date)).toString());					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

        //ensuringDocument[guaranteeCertificate.documentName * guaranteeCertificate.documentReference * guaranteeCertificate.docDate]
		Collection<Instance> docs = (Collection)Util.get(instance, "ensuringDocument");
		if (docs != null && !docs.isEmpty()) {
			for(Instance doc : docs) {
				result.append(", ");
				if(!isEmptyOrNull(doc, "guaranteeCertificate.documentName")) {
					result.append((Object) Util.get(doc, "guaranteeCertificate.documentName"));
					result.append(" ");
				}
				if(!isEmptyOrNull(doc, "guaranteeCertificate.documentReference")) {
					result.append((Object) Util.get(doc, "guaranteeCertificate.documentReference"));
				}
				if(!isEmptyOrNull(doc, "guaranteeCertificate.docDate")) {
					result.append(" ОТ ");
					result.append(df.format(Util.get(doc, "guaranteeCertificate.docDate")));
				}
			}

		}
		return result.toString();
	}
	
	private Instance getWarrantyTypeTS(Context ctx, String code, Date date) {
		Type type = ctx.getTypeFactory().getType("WarrantyTypeTSClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, code, "code");
		Util.set(ex, date, "onDate");
		Util.set(ex, date, "offDate");
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
		if(col.size() > 0) {
			return col.iterator().next();
		}
		
		return null;
	}
	
	
	/**
	 * Joins the produced documents with ", ", each as name, reference and " ОТ " date; a document
	 * without documentReference is left out entirely and gets no separator.
	 */
	protected String getProducedDocuments(Instance instance) {
		DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
		StringBuilder result = new StringBuilder();
 
		Collection<Instance> docs = (Collection)Util.get(instance, "producedDocument");
		if (docs != null && !docs.isEmpty()) {
			boolean first = true;
			for(Instance doc : docs) {
				if(!isEmptyOrNull(doc, "documentReference")) {
					if(!first) {
						result.append(", ");
					}
					else {
						first = false;
					}
					if(!isEmptyOrNull(doc, "documentName")) {
						result.append((Object) Util.get(doc, "documentName"));
						result.append(" ");
					}
					if(!isEmptyOrNull(doc, "documentReference")) {
						result.append((Object) Util.get(doc, "documentReference"));
					}
					if(!isEmptyOrNull(doc, "documentDate")) {
						result.append(" ОТ ");
						result.append(df.format(Util.get(doc, "documentDate")));
					}
				}
			}
		}
		return result.toString();
	}

	
	/**
	 * Joins the certProvosion.code of every provision document with ", "; StringBuilder appends a
	 * missing code as the text null.
	 */
	protected String getProvisionDocuments(Instance instance) {
		StringBuilder result = new StringBuilder();
		
		Collection<Instance> docs = (Collection)Util.get(instance, "provisionDocument");
		if (docs != null && !docs.isEmpty()) {
			boolean first = true;
			for(Instance doc : docs) {
				if (docs != null && !docs.isEmpty()) {
					if(first) {
						result.append((Object) Util.get(doc, "certProvosion.code"));
						first = false;
					}
					else {
						result.append(", ");
						result.append((Object) Util.get(doc, "certProvosion.code"));
					}
				}
			}
		}
		return result.toString();
	}

	
	/**
	 * A field counts as empty when Util.get returns null or when its text form from Format.c is
	 * the empty string.
	 */
	private boolean isEmptyOrNull(Instance in, String mappingField) {
		if (Util.get(in, mappingField) != null && !"".equals(Format.c(Util.get(in, mappingField)))){
			return false;
		}
		else{
			return true;
		}
	}
	
	protected String toUpper(String str) {
		if(str != null) {
			return str.toUpperCase();
		}
		return null;
	}
	
	
	/**
	 * Gives the first letters of name and middle name, each followed by a dot, then the whole
	 * surname with no space, so Xx, Yy, Zzz gives X.Y.Zzz. Missing parts are skipped.
	 */
	protected String getInitials(Instance instance, String nameField, String middleNameField, String surnameField) {
		StringBuilder result = new StringBuilder();
		
		if (!isEmptyOrNull(instance, nameField)) {
			result.append(((String)Util.get(instance, nameField)).charAt(0));
			result.append('.');
		}
		
		if (!isEmptyOrNull(instance, middleNameField)) {
			result.append(((String)Util.get(instance, middleNameField)).charAt(0));
			result.append('.');
		}
		
		if (!isEmptyOrNull(instance, surnameField)) {
			result.append((String)Util.get(instance, surnameField));
		}
		return result.toString();
	}

	/**
	 * There are two layouts. If prefix.name is set, the result is the name, an optional code and
	 * the address. Otherwise, if prefixIdentityCard.FIO is set, it is the person's card details
	 * with " ВЫДАН " before the grant date, then the address under prefix + "IdentityCard". With
	 * neither, the result is empty. For prefix declarant, the paths are declarant.name and
	 * declarantIdentityCard.FIO.
	 */
	protected String getSubject(Instance instance, String prefix) {
		DateFormat df;
		StringBuilder result = new StringBuilder();
		
		if (!isEmptyOrNull(instance, prefix + ".name")) {
			result.append((Object) Util.get(instance, prefix + ".name"));
			if (!isEmptyOrNull(instance, prefix + ".code")) {
				result.append(", ");
				result.append((Object) Util.get(instance, prefix + ".code"));
			}
			result.append(", ");
			appendAddress(result, instance, prefix);
		} 
		else {
			if (!isEmptyOrNull(instance, prefix + "IdentityCard.FIO")) {
				result.append((Object) Util.get(instance, prefix + "IdentityCard.FIO"));
				
                if (!isEmptyOrNull(instance, prefix + "IdentityCardType.name")) {
					result.append(", ");
					result.append((Object) Util.get(instance, prefix + "IdentityCardType.name"));
                }
                
				if (!isEmptyOrNull(instance, prefix + "IdentityCard.series")) {
					result.append(" ");
					result.append((Object) Util.get(instance, prefix + "IdentityCard.series"));
				}
				if (!isEmptyOrNull(instance, prefix + "IdentityCard.number")) {
					result.append(" ");
					result.append((Object) Util.get(instance, prefix + "IdentityCard.number"));
				}
				if (!isEmptyOrNull(instance, prefix + "IdentityCard.dateOfGrant")) {
					result.append(" ВЫДАН ");
					df = new SimpleDateFormat("dd.MM.yyyy");
					result.append(df.format(Util.get(instance, prefix + "IdentityCard.dateOfGrant")));
				}
				if (!isEmptyOrNull(instance, prefix + "IdentityCard.organization")) {
					result.append(" ");
					result.append((Object) Util.get(instance, prefix + "IdentityCard.organization"));
				}
				
				result.append(", ");
				appendAddress(result, instance, prefix + "IdentityCard");
			}

		}
		return result.toString();
	}

	
	/**
	 * The country path joins prefix and RegCountry.short with no dot, while region, city and
	 * streetHouse use a dot. Each of those three is preceded by ", ", so a missing country leaves
	 * a leading ", ".
	 */
	private void appendAddress(StringBuilder builder, Instance instance, String prefix) {
		if (!isEmptyOrNull(instance, prefix + "RegCountry.short")) {
			builder.append((Object) Util.get(instance, prefix + "RegCountry.short"));
		}
		if (!isEmptyOrNull(instance, prefix + ".region")) {
			builder.append(", ");
			builder.append((Object) Util.get(instance, prefix + ".region"));
		}
		if (!isEmptyOrNull(instance, prefix + ".city")) {
			builder.append(", ");
			builder.append((Object) Util.get(instance, prefix + ".city"));
		}
		if (!isEmptyOrNull(instance, prefix + ".streetHouse")) {
			builder.append(", ");
			builder.append((Object) Util.get(instance, prefix + ".streetHouse"));
		}
	}



	protected Instance getCurrencyByAlpha3(Context ctx, String alpha3, Date date) {
		Type type = ctx.getTypeFactory().getType("CurrencyClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, alpha3, "alpha3");
		Util.set(ex, date, "onDate");
		Util.set(ex, date, "offDate");
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
		if(col.size() > 0) {
			return col.iterator().next();
		}
		
		return null;
	}

	
	protected Instance getBelarusCustoms(Context ctx, String customsCode, Date date) {
		Type type = ctx.getTypeFactory().getType("BelarusCustomsClassifier");
		Instance ex = type.newInstance();
		// A two-character code is padded to five with 000, so "12" becomes "12000"; other codes
		// are used as given.
		String code = customsCode.length() == 2 ? customsCode + "000" : customsCode;
		Util.set(ex, code, "code");
		Util.set(ex, date, "onDate");
		Util.set(ex, date, "offDate");
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
		if(col.size() > 0) {
			return col.iterator().next();
		}
		
		return null;
	}

	protected Instance getCommonBorderCustoms(Context ctx, String customsCode, Date date) {
		Type type = ctx.getTypeFactory().getType("CommonBorderCustomsClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, customsCode, "code");
		Util.set(ex, date, "onDate");
		Util.set(ex, date, "offDate");
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
		if(col.size() > 0) {
			return col.iterator().next();
		}
		
		return null;
	}
}
