package com.torvaren.customs.imports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvaren.customs.Client;
import com.torvaren.customs.Database;

import java.io.InputStream;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A declaration in XML, uploaded to "import", routed by its name to its parser and
 * stored with its wares. Each document of src/test/resources/imports has two wares.
 */
public class XmlImportTest {

	private static Client client;

	@BeforeClass
	public static void logIn() throws Exception {
		client = Client.admin();
	}

	/** A DT of the EAEU scheme (electronic, IM 40) and one of the older ESADout scheme (EX 10). */
	@Test
	public void dtOfBothSchemes() throws Exception {
		long id = upload("dt_new_dt.xml", "AbstractDTDeclaration", "DT-7");
		assertEquals("DTEDIm40 ООО Декларант 190000001", rows("select t.name, d.declarantName, d.declarantCode "
			+ "from AbstractDTDeclaration d, Instance i, Type t where d.id = i.id and i.type = t.id and d.id = ?", id));
		assertEquals("1 Ноутбуки 8471300000 12.5|2 Мониторы 8528521000 30.0",
			rows("select wareIndex, description, nomenclatureCode, grossWeight from DTWare where declaration = ? order by wareIndex", id));
		id = upload("dt_old_dt.xml", "AbstractDTDeclaration", "DT-OLD-3");
		assertEquals("DTEx10", type(id));
		assertEquals("1 0402101100 BY|2 0405101100 BY",
			rows("select wareIndex, nomenclatureCode, countryAlpha2 from DTWare where declaration = ? order by wareIndex", id));
	}

	/** KDT of both schemes; the quantities of the new one come from the comment after the document. */
	@Test
	public void kdtOfBothSchemes() throws Exception {
		long id = upload("kdt_new_kt.xml", "KDTDeclaration", "KDT-2");
		assertEquals("KDTIm40", type(id));
		assertEquals("1 10.0 796 ШТ|2 4.0 796 ШТ",
			rows("select wareIndex, quantity, unitCode, unitShort from KDTWare where declaration = ? order by wareIndex", id));
		// the release number: office, release date, number
		assertEquals("06611/280224/0001234 2024-02-28", rows("select regNumC, dateC from KDTDeclaration where id = ?", id));
		id = upload("kdt_old_kt.xml", "KDTDeclaration", "KDT-OLD-1");
		assertEquals("KDTEx10", type(id));
		assertEquals("1 Молоко сухое|2 Масло сливочное",
			rows("select wareIndex, description from KDTWare where declaration = ? order by wareIndex", id));
	}

	/** A transit declaration takes places and cost from its consignment; road and rail information. */
	@Test
	public void transitAndRoadAndRailInformation() throws Exception {
		long id = upload("td_new_td.xml", "TDDeclaration", "TD-5");
		assertEquals("TDTr 5 7300.0 EUR", rows("select t.name, d.placeCount, d.totalCost, d.currencyAlpha3 "
			+ "from TDDeclaration d, Instance i, Type t where d.id = i.id and i.type = t.id and d.id = ?", id));
		assertEquals("1 9403300000|2 9401710009",
			rows("select wareIndex, nomenclatureCode from TDWare where declaration = ? order by wareIndex", id));
		id = upload("epiauto_piat.xml", "EpiDeclaration", "PIAT-6");
		assertEquals("EpiAutoDeclaration", type(id));
		assertEquals("1 Обувь кожаная|2 Сумки", wares("EpiDefaultedWare", id));
		id = upload("epirw_pirw.xml", "EpiDeclaration", "PIRW-7");
		assertEquals("EpiRailwayDeclaration", type(id));
		assertEquals("1 Уголь каменный|2 Кокс", wares("EpiDefaultedWare", id));
	}

	/** A DTS-1 of the EAEU scheme in the form of an electronic document. */
	@Test
	public void dcc1() throws Exception {
		long id = upload("dcc1_new_d4.xml", "Dcc1Declaration", "DTS1-8");
		assertEquals("ElecImportDcc1Declaration", type(id));
		assertEquals("1 16000.0 5000.0|2 3840.0 1200.0", rows("select wareIndex, customsRubCost, customsContractCost "
			+ "from Dcc1Wares where declaration = ? order by wareIndex", id));
	}

	/** A DTS-2 of the older scheme. */
	@Test
	public void dts2() throws Exception {
		long id = upload("dts2_old_t3.xml", "Dts2Declaration", "DTS2-9");
		assertEquals("ImportDts2Declaration ЭД 2", rows("select t.name, d.ElectronicDocumentSign, d.costMethodCode "
			+ "from Dts2Declaration d, Instance i, Type t where d.id = i.id and i.type = t.id and d.id = ?", id));
		assertEquals("1 8471300000 16320.0|2 8528521000 3904.0",
			rows("select wareIndex, nomenclatureCode, customsRubCost from Dcc1Wares where declaration = ? order by wareIndex", id));
	}

	/** A DTS-1 of the EAEU scheme whose seller gives its contacts before the buyer. */
	@Test
	public void dcc1WithTheSellersContacts() throws Exception {
		String xml = new String(read("dcc1_new_d4.xml"), "UTF-8").replace("DTS1-8", "DTS1-12").replace(
			"<csdo:SubjectBriefName>Seller GmbH</csdo:SubjectBriefName>", "<csdo:SubjectBriefName>Seller GmbH</csdo:SubjectBriefName>"
			+ "<ccdo:CommunicationDetails><csdo:UnifiedCommunicationChannelCode>TE</csdo:UnifiedCommunicationChannelCode>"
			+ "<csdo:CommunicationChannelId>+49301234567</csdo:CommunicationChannelId></ccdo:CommunicationDetails>");
		client.upload("import", "fileName", "contacts_d4.xml", xml.getBytes("UTF-8"));
		assertEquals(200, client.status());
		assertEquals("1 16000.0|2 3840.0", rows("select w.wareIndex, w.customsRubCost from Dcc1Wares w, Dcc1Declaration d"
			+ " where w.declaration = d.id and d.outNumber = 'DTS1-12' order by w.wareIndex"));
	}

	/** A DTS-1 and a DTS-2 of the EAEU scheme signed on a date: the date is the filling date of the declaration. */
	@Test
	public void dcc1AndDts2WithTheSigningDate() throws Exception {
		String signed = new String(read("dcc1_new_d4.xml"), "UTF-8").replace("</cvd:CustomsValueDeclaration>",
			"<cacdo:SignatoryPersonV2Details><cacdo:SigningDetails><ccdo:FullNameDetails><csdo:FirstName>Ivan</csdo:FirstName>"
			+ "<csdo:LastName>Petrov</csdo:LastName></ccdo:FullNameDetails><csdo:PositionName>Director</csdo:PositionName>"
			+ "<casdo:SigningDate>2024-05-07</casdo:SigningDate></cacdo:SigningDetails></cacdo:SignatoryPersonV2Details>"
			+ "</cvd:CustomsValueDeclaration>");
		client.upload("import", "fileName", "signed_d4.xml", signed.replace("DTS1-8", "DTS1-SIGNED").getBytes("UTF-8"));
		assertEquals(200, client.status());
		assertEquals("Director 2024-05-07", rows("select fillerPosition, CurrencyDate from Dcc1Declaration where outNumber = 'DTS1-SIGNED'"));
		client.upload("import", "fileName", "signed_t3.xml", signed.replace("DTS1-8", "DTS2-SIGNED").replace("<csdo:CommodityCode>",
			"<casdo:ValuationMethodCode>2</casdo:ValuationMethodCode><csdo:CommodityCode>").getBytes("UTF-8"));
		assertEquals(200, client.status());
		assertEquals("Director 2024-05-07", rows("select fillerPosition, CurrencyDate from Dts2Declaration where outNumber = 'DTS2-SIGNED'"));
	}

	/** An FCCP (KTS); a payment without a feature code is dropped; the method is that of the wares. */
	@Test
	public void fccp() throws Exception {
		long id = upload("fccp_k5.xml", "FccpDeclaration", "KTS-10");
		assertEquals("FccpDeclaration 1", rows("select t.name, d.costMethodCode "
			+ "from FccpDeclaration d, Instance i, Type t where d.id = i.id and i.type = t.id and d.id = ?", id));
		assertEquals("1 16500.0 16000.0|2 4000.0 3840.0",
			rows("select wareIndex, customCost, correctCustomCost from FccpWares where declaration = ? order by wareIndex", id));
		assertEquals("1 ИУ 50.0", rows("select w.wareIndex, p.featureCodeCode, p.paymentSum from TcFccpPayments p, FccpWares w "
			+ "where p.ware = w.id and w.declaration = ?", id));
	}

	/** An ST of import: its kind comes from the customs procedure. */
	@Test
	public void st() throws Exception {
		long id = upload("st_sd.xml", "STDeclaration", "ST-11");
		assertEquals("STIm", type(id));
		assertEquals("1 Печенье STImWare|2 Шоколад STImWare", rows("select w.wareIndex, w.description, t.name "
			+ "from STWare w, Type t where w.type = t.id and w.declaration = ? order by w.wareIndex", id));
	}

	/** A guarantee certificate: its number from the OUTNUMBER comment, its cost left out. */
	@Test
	public void guaranteeCertificate() throws Exception {
		long id = upload("gc_gc.xml", "GuaranteeCertificate", "GC-12");
		assertEquals("null 06611 190000004", rows("select invoiceCost, departureCustomsOfficeCode, declarantCode "
			+ "from GuaranteeCertificate where id = ?", id));
		assertEquals("1 CMR-101|2 INV-55",
			rows("select sortIndex, documentReference from GCProducedDocument where declaration = ? order by sortIndex", id));
	}

	/** A VDT (goods release application). */
	@Test
	public void vdt() throws Exception {
		long id = upload("vdt_zv.xml", "VDTDeclaration", "VDT-13");
		assertEquals("1 Ноутбуки USD|2 Мониторы USD",
			rows("select wareIndex, description, currencyAlpha3 from VDTWare where declaration = ? order by wareIndex", id));
	}

	/** An express cargo declaration: its waybill and the waybill's wares. */
	@Test
	public void expressCargo() throws Exception {
		long id = upload("ec_ec.xml", "ECDeclaration", "EC-14");
		assertEquals("ECPTDDeclaration", type(id));
		assertEquals("HWB-0001 180.0", rows("select regNum, customCost from ECIndividualWaybill where declaration = ?", id));
		assertEquals("1 6109100000|2 6505009000",
			rows("select wareIndex, nomenclatureCode from ECWare where declaration = ? order by wareIndex", id));
	}

	/** The customs fee (1010) of each waybill goes to the waybill's first ware, which has no payments of its own. */
	@Test
	public void expressCargoFeeOfEachWaybill() throws Exception {
		String xml = new String(read("ec_ec.xml"), "UTF-8").replace("EC-14", "EC-FEE").replace("180</casdo:CAValueAmount>",
			"180</casdo:CAValueAmount><cacdo:CustomsPaymentDetails><casdo:CustomsTaxModeCode>1010</casdo:CustomsTaxModeCode>"
			+ "<casdo:CAPaymentNAmount currencyCode=\"BYN\">20</casdo:CAPaymentNAmount></cacdo:CustomsPaymentDetails>");
		int from = xml.indexOf("<cacdo:ECHouseShipmentDetails>"), to = xml.indexOf("</cacdo:ECGoodsShipmentDetails>");
		xml = xml.substring(0, to) + xml.substring(from, to).replace(">1</csdo:ObjectOrdinal>", ">2</csdo:ObjectOrdinal>") + xml.substring(to);
		client.upload("import", "fileName", "ec_ec.xml", xml.getBytes("UTF-8"));
		assertEquals(200, client.status());
		assertEquals("1 1 1010 20.0|2 1 1010 20.0", rows("select b.sortIndex, w.wareIndex, p.modeCode, p.paymentSum from ECPayments p"
			+ " join ECWare w on p.ware = w.id join ECIndividualWaybill b on w.individualWaybill = b.id join ECDeclaration d"
			+ " on w.declaration = d.id where d.outNumber = 'EC-FEE' order by b.sortIndex, w.wareIndex"));
	}

	/** A transit declaration of the older scheme names a vehicle's mark by its code and the transport kind. */
	@Test
	public void transitOfOlderSchemeNamesTheMark() throws Exception {
		Database.update("insert into Instance (id, type) values (717200301, 155)");
		Database.update("insert into MarkiTS (id, code, kind, name, onDate) values (717200301, 'M01', '31', 'МАРКА ОДИН', '2000-01-01')");
		try {
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ESADout_CU:ESADout_CU"
				+ " xmlns:ESADout_CU=\"urn:customs.ru:Information:CustomsDocuments:ESADout_CU:5.8.0\""
				+ " xmlns:cat_ru=\"urn:customs.ru:CommonAggregateTypes:5.8.0\"><ESADout_CU:TransitDirectionCode>ТР</ESADout_CU:TransitDirectionCode>"
				+ "<ESADout_CU:RegNumberDoc>TD-OLD-1</ESADout_CU:RegNumberDoc><ESADout_CU:ExecutionDate>2024-04-02</ESADout_CU:ExecutionDate>"
				+ "<ESADout_CU:ESADout_CUConsigment><ESADout_CU:ESADout_CUDepartureArrivalTransport><ESADout_CU:TransportMeans>"
				+ "<cat_ru:TransportKindCode>31</cat_ru:TransportKindCode><cat_ru:TransportMarkCode>M01</cat_ru:TransportMarkCode>"
				+ "</ESADout_CU:TransportMeans></ESADout_CU:ESADout_CUDepartureArrivalTransport></ESADout_CU:ESADout_CUConsigment>"
				+ "</ESADout_CU:ESADout_CU>";
			Client other = Client.admin();
			other.upload("import", "fileName", "old_td.xml", xml.getBytes("UTF-8"));
			assertEquals(200, other.status());
			assertEquals("31 M01 МАРКА ОДИН", rows("select t.TypeTransportCodeCode, t.MarkiTSCodeCode, t.MarkiTSCodeName"
				+ " from TDDATransportMeans t join TDDeclaration d on t.declaration = d.id where d.outNumber = 'TD-OLD-1'"));
		} finally {
			Database.update("delete from MarkiTS where id = 717200301");
			Database.update("delete from Instance where id = 717200301");
		}
	}

	/** An express cargo declaration in the encoding its XML declaration names (windows-1251). */
	@Test
	public void expressCargoInWindows1251() throws Exception {
		String xml = new String(read("ec_ec.xml"), "UTF-8").replace("encoding=\"UTF-8\"", "encoding=\"windows-1251\"")
			.replace("EC-14", "EC-1251");
		client.upload("import", "fileName", "ec_ec.xml", xml.getBytes("windows-1251"));
		assertEquals(200, client.status());
		assertEquals("ECPTDDeclaration 1 6109100000|ECPTDDeclaration 2 6505009000", rows("select t.name, w.wareIndex, w.nomenclatureCode"
			+ " from ECDeclaration d join Instance i on d.id = i.id join Type t on i.type = t.id join ECWare w on w.declaration = d.id"
			+ " where d.outNumber = 'EC-1251' order by w.wareIndex"));
	}

	/** Air preliminary information. */
	@Test
	public void airInformation() throws Exception {
		long id = upload("epiair_piair.xml", "EpiDeclaration", "AIR-15");
		assertEquals("EpiAirDeclaration", type(id));
		assertEquals("1 Смартфоны|2 Зарядные устройства", wares("EpiDefaultedWare", id));
	}

	/** A passenger declaration. */
	@Test
	public void passengerDeclaration() throws Exception {
		long id = upload("pd_pd.xml", "PDDeclaration", "PD-16");
		assertEquals("1 Фотоаппарат 900.0|2 Объектив 400.0",
			rows("select wareIndex, description, invoiceCost from PDWare where declaration = ? order by wareIndex", id));
	}

	/** Prior information of import (type A2) gets a registration number; an unknown type is refused. */
	@Test
	public void priorInformation() throws Exception {
		long id = upload("prior.xml", "DcdDeclaration", "PRIOR-17");
		assertEquals("EPIImportDcdDeclaration " + String.format("/%06d", id % 1000000), rows("select t.name, d.registrationNumber "
			+ "from EPIImportDcdDeclaration d, Instance i, Type t where d.id = i.id and i.type = t.id and d.id = ?", id));
		assertEquals("1 8458119000 3800.0|2 8466938000 600.0",
			rows("select wareIndex, nomenclatureCode, invoiceCost from Ware where declaration = ? order by wareIndex", id));
		Client other = Client.admin();
		String answer = other.upload("import", "fileName", "prior_a9.xml",
			new String(read("prior.xml"), "UTF-8").replace("PRIOR-17", "PRIOR-A9").replace(">A2<", ">A9<").getBytes("UTF-8"));
		assertEquals(500, other.status());
		assertTrue(answer, answer.contains("Wrong prior type"));
		assertEquals(0, Database.rows("select id from DcdDeclaration where outNumber = 'PRIOR-A9'").size());
	}

	static byte[] read(String name) throws Exception {
		try (InputStream in = XmlImportTest.class.getResourceAsStream("/imports/" + name)) {
			return in.readAllBytes();
		}
	}

	/** Uploads a document and returns the id of the declaration stored with its number. */
	private static long upload(String name, String table, String outNumber) throws Exception {
		client.upload("import", "fileName", name, read(name));
		assertEquals(200, client.status());
		List<Object[]> ids = Database.rows("select max(id) from " + table + " where outNumber = ?", outNumber);
		assertTrue(name + " is not stored", ids.get(0)[0] != null);
		return ((Number) ids.get(0)[0]).longValue();
	}

	private static String type(long id) throws Exception {
		return rows("select t.name from Instance i, Type t where i.type = t.id and i.id = ?", id);
	}

	private static String wares(String table, long id) throws Exception {
		return rows("select wareIndex, description from " + table + " where declaration = ? order by wareIndex", id);
	}

	/** The rows, their columns joined by " " and the rows by "|". */
	static String rows(String sql, Object... parameters) throws Exception {
		return Database.text("|", sql, parameters);
	}
}
