package com.torvaren.customs.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvaren.customs.Client;
import com.torvaren.customs.Database;

import org.junit.Test;

/**
 * The other document kinds through the program: val runs the controls of the open document of each
 * kind, and the error report of the context (errorReportActivity) lists the fields of the errors
 * kept (validation/other-kinds.sql: one document of each kind that breaks some rules).
 */
public class ValidationOtherKindsTest {

	@Test
	public void validatesTheOtherKinds() throws Exception {
		Database.script("/validation/other-kinds.sql");
		// type, id - 9200000000, fields of errors the report must name (the report is cp1251: only
		// the field names are compared)
		String[][] documents = {
			{"EpiAutoDeclaration", "100", "electronicDocSign", "wareConsignment"},
			{"EpiRailwayDeclaration", "200", "outNumber", "containerIndicator"},
			{"EpiAirDeclaration", "300", "checkPointArriveDateTime"},
			{"ECDTDeclaration", "400", "filler.number", "individualWaybill.jump"},
			{"Dcc1Declaration", "500", "question7a_tmp_1", "wares"},
			{"Dts2Declaration", "600", "costMethod.code", "wares"},
			{"STIm", "700", "senderCustomsOffice.code", "wares.jump"},
			{"StatDeclaration", "800", "wares.jump"},
			{"PDDeclaration", "900", "outNumber", "movingMethodCode"},
			{"NNCDeclaration", "1000", "regNumNotice", "declarantIdentityCard"},
			{"GuaranteeCertificate", "1100", "invoiceCost", "ensuringDocument"},
			{"FccpDeclaration", "1200", "customCost", "wares[2].privilege3.code"},
			{"DTUSFL", "1300", "customsProcedure", "declarantIdCard.number"},
			{"DTUtilizationFL", "1400", "DTContactPhoneList", "RegistrationCountry.code"},
			{"EADDeclaration", "1500", "regNumA", "documents[2].fileName"}};
		Client client = Client.admin();
		for (String[] d : documents) {
			String cid = "s_otherKind" + d[1];
			client.call("edit", "cid", cid, "typeName", d[0], "iid", String.valueOf(9200000000L + Long.parseLong(d[1])));
			client.call("val", "cid", cid, "check", "true");
			assertEquals(d[0], 200, client.status());
			String report = client.call("errorReportActivity", "cid", cid);
			for (int i = 2; i < d.length; i++) {
				assertTrue(d[0] + ": " + report, report.contains("\n" + d[i] + " "));
			}
		}
	}
}
