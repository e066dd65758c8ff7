package com.torvaren.customs.dbserver;

/**
 * Tables of the application database that hang on the wares of a document kind.
 */
public class ServerDBHelper {

	/**
	 * The tables that hold rows of the wares of a kind, each as {table, column with the ware id}:
	 * the tables keyed by the ware first, the ware table itself (by its id) last, so the rows can
	 * be deleted in this order.
	 */
	public static String[][] getTablesWithWareIds(WareTypesForDel type) {
		switch (type) {
		case DT:
			return new String[][] {
					{"DTPresentedDocument", "ware"}, {"DTPrecedingDocument", "ware"},
					{"DTContainerNumber", "ware"}, {"DTCommonMarking", "ware"},
					{"DTWareDescription", "ware"}, {"DTWareGroupInformation", "ware"},
					{"DTWareIPO", "ware"}, {"DTWareIdMethod", "ware"}, {"DTAutoInfo", "ware"},
					{"DTCIMList", "ware"}, {"DTCIMRange", "ware"}, {"DTSubstitute", "ware"},
					{"DTSurcharges", "ware"}, {"DTRateOutputWare", "ware"},
					{"DTProcessingHeels", "ware"}, {"DTProcessingOperations", "ware"},
					{"DTProcessingOrg", "ware"}, {"DTProcessingWareDescription", "ware"},
					{"DTProcessingWaste", "ware"}, {"DTPayments", "ware"}, {"DTWare", "id"}};
		case TD:
			return new String[][] {
					{"TDPresentedDocument", "ware"}, {"TDPrecedingDocument", "ware"},
					{"TDContainerNumber", "ware"}, {"TDPackagePalletDetails", "ware"},
					{"TDWareGroupInformation", "ware"}, {"TDCustomPaymentsCalculation", "ware"},
					{"TDWare", "id"}};
		case DCC1:
			return new String[][] {
					{"Dcc1AdditionalInf", "ware"}, {"Dcc1DopInfo", "ware"}, {"Dcc1Position", "ware"},
					{"Dcc1WareAddInfo", "ware"}, {"Dts2WareGAInfo", "ware"}, {"Dcc1Wares", "id"}};
		case FCCP:
			return new String[][] {
					{"FccpContainer", "ware"}, {"FccpDocument", "ware"}, {"FccpMarking", "ware"},
					{"FccpWareDescription", "ware"}, {"FccpWareGroupInformation", "ware"},
					{"TcFccpCalculationDetails", "ware"}, {"TcFccpPayments", "ware"},
					{"FccpWares", "id"}};
		case EPI:
			return new String[][] {
					{"EpiAdditionalDocuments", "ware"}, {"EpiCustomPaymentsCalculation", "ware"},
					{"EpiPackagePalletDetails", "ware"}, {"EpiPrecedingDocuments", "ware"},
					{"EpiWareContainer", "ware"}, {"EpiWareDescription", "ware"},
					{"EpiDefaultedWare", "id"}};
		default:
			return new String[0][];
		}
	}
}
