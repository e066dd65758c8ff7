package com.privonor.pricevalidator.ws;

/*
 * Stand-in for the port interface of the price validator. Its operations are unknown (no WSDL)
 * and the program calls none.
 */
public interface PriceValidator extends java.rmi.Remote {
}
