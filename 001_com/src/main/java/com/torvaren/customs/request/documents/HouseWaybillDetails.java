package com.torvaren.customs.request.documents;

/**
 * A house waybill listed in DocPaymentExress. Its content is not read by the program.
 */
public class HouseWaybillDetails {
}
