package com.torvaren.customs.journals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvaren.customs.Client;
import com.torvaren.customs.Database;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Classifier lookups of a form field: the filter dialog and the field sync.
 */
public class LookupTest {

	@BeforeClass
	public static void load() throws Exception {
		Sql.load("lookup");
	}

	/**
	 * The filter dialog of the ware's country, searched by a code, lists that country
	 * only: the rows deleted from its page are the ones it lists.
	 */
	@Test
	public void filterDialogListsTheRecordsSearched() throws Exception {
		Client client = open("s_countryFilter");
		client.call("createFilter", "cid", "s_countryFilterWare", "csc", "s_countryFilterDialog", "typeName", "country");
		String page = client.call("search", "cid", "s_countryFilterDialog", "country.code", "J91");
		assertEquals(200, client.status());
		assertTrue(page, page.contains("<td>COUNTRY ONE</td>") && !page.contains("COUNTRY TWO"));
		client.call("deleteDirectly", "cid", "s_countryFilterDialog", "iid", "811040101", "iid", "811040102");
		assertEquals(null, Database.value("select code from CountryTS where id = 811040101"));
		assertEquals("J92", Database.value("select code from CountryTS where id = 811040102"));
	}

	/**
	 * A country code typed into the ware gives the record's other fields; an unknown
	 * code gives a message. The airport of an EPI air declaration, whose field names its own
	 * control, becomes a user record of the classifier.
	 */
	@Test
	public void fieldSyncAnswersTheClassifierRecord() throws Exception {
		Client client = open("s_fieldSync");
		String answer = client.call("synchronize1", "cid", "s_fieldSyncWare", "typeName", "country", "currentName",
				"country.code", "country.code", "J92", "country.alpha2", "", "country.short", "");
		assertTrue(answer, answer.contains("{\"name\":\"country.alpha2\",\"description\":\"\",\"value\":\"X2\",\"index\":0}"));
		answer = client.call("synchronize1", "cid", "s_fieldSyncWare", "typeName", "country", "currentName",
				"country.code", "country.code", "J99");
		assertTrue(answer, answer.contains("\"messages\":[\"Такого значения в классификаторе не найдено.\"]"));

		client.call("edit", "cid", "s_fieldSyncEpiAir", "typeName", "EpiAirDeclaration", "iid", "811050001");
		client.call("synchronize1", "cid", "s_fieldSyncEpiAir", "typeName", "airport", "currentName", "airport.code",
				"airport.code", "J5A", "airport.name", "AIRPORT J");
		assertEquals("AIRPORT J", Database.await("AIRPORT J", "select name from Airport where code = 'J5A' and isSystem = 0"));
	}

	/**
	 * The controls named by the fields: the additional units of a ware's tariff code, the
	 * vehicle of a DT's transport row, a foreign carrier of a TD recorded, the loading airport of
	 * an air consignment only.
	 */
	@Test
	public void fieldControlsFillTheirDocuments() throws Exception {
		Client client = open("s_fieldControls");
		String answer = client.call("synchronize1", "cid", "s_fieldControlsWare", "typeName", "nomenclature", "currentName",
				"nomenclature.code", "nomenclature.code", "2202100000");
		assertTrue(answer, answer.contains("\"value\":\"796\",\"index\":1}"));

		client.call("edit", "cid", "s_vehicleDt", "typeName", "DTIm40", "iid", "811060002");
		client.call("edit", "cid", "s_vehicleDt", "csc", "s_vehicleRow", "typeName", "DTDATransportMeans", "iid", "811060021");
		answer = client.call("synchronize1", "cid", "s_vehicleRow", "typeName", "transportRecord", "currentName",
				"transportRecord.transportIdentifier", "transportRecord.transportIdentifier", "AB1234-7");
		assertTrue(answer, answer.contains("{\"name\":\"MarkiTSCode.name\",\"description\":\"\",\"value\":\"VOLVO\",\"index\":0}"));

		client.call("edit", "cid", "s_foreignCarrierTd", "typeName", "TDTr", "iid", "811060003");
		client.call("synchronize1", "cid", "s_foreignCarrierTd", "typeName", "carrier", "currentName", "carrier.name",
				"carrier.name", "TRANS GMBH", "carrierForeign.uniqueNumber", "DE-77");
		assertEquals("DE-77", Database.await("DE-77", "select uniqueNumber from NewForeignSubject where name = 'TRANS GMBH'"));

		client.call("edit", "cid", "s_airportEpiAuto", "typeName", "EpiAutoDeclaration", "iid", "811060004");
		client.call("edit", "cid", "s_airportEpiAuto", "csc", "s_airportAutoConsignment", "typeName", "EpiAutoWareConsignment", "iid", "811060041");
		answer = client.call("synchronize1", "cid", "s_airportAutoConsignment", "typeName", "airportLoading", "currentName",
				"airportLoading.code", "airportLoading.code", "J6A");
		assertTrue(answer, answer.contains("\"choices\":[]"));
		client.call("edit", "cid", "s_airportEpiAir", "typeName", "EpiAirDeclaration", "iid", "811050001");
		client.call("edit", "cid", "s_airportEpiAir", "csc", "s_airportAirConsignment", "typeName", "EpiAirConsignment", "iid", "811060051");
		client.call("synchronize1", "cid", "s_airportAirConsignment", "typeName", "airportLoading", "currentName", "airportLoading.code",
				"airportLoading.code", "J6B", "airportLoading.name", "AIRPORT B");
		assertEquals("AIRPORT B", Database.await("AIRPORT B", "select name from Airport where code = 'J6B'"));
	}

	/**
	 * The delivery office of a TD consignment: its filter dialog lists the border offices
	 * of the consignment's delivery country only.
	 */
	@Test
	public void deliveryOfficeFilterListsTheDeliveryCountry() throws Exception {
		Client client = Client.admin();
		client.call("edit", "cid", "s_deliveryOffice", "typeName", "TDTr", "iid", "811070001");
		client.call("edit", "cid", "s_deliveryOffice", "csc", "s_deliveryOfficeConsignment", "typeName", "TDTrWareConsignment", "iid", "811070011");
		client.call("createFilter", "cid", "s_deliveryOfficeConsignment", "csc", "s_deliveryOfficeFilter", "typeName", "deliveryCustomsOffice");
		client.call("deleteDirectly", "cid", "s_deliveryOfficeFilter", "iid", "811070101", "iid", "811070102");
		assertEquals(null, Database.value("select code from CommonBorderCustoms where id = 811070101"));
		assertEquals("J72", Database.value("select code from CommonBorderCustoms where id = 811070102"));
	}

	/** A client with the declaration of lookup.sql open in CID and its ware in CID + "Ware". */
	private static Client open(String cid) throws Exception {
		Client client = Client.admin();
		client.call("edit", "cid", cid, "typeName", "DTIm40", "iid", "811040001");
		client.call("edit", "cid", cid, "csc", cid + "Ware", "typeName", "DTIm40Ware", "iid", "811040011");
		return client;
	}
}
