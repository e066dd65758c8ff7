package com.privonor.pricevalidator.ws.impl;

/*
 * Stand-in for the service interface that Axis generated for the price validator (service
 * {http://impl.ws.pricevalidator.privonor.com/}priceValidator). Its WSDL is not at hand, so it
 * names no more than javax.xml.rpc.Service; the locator implements it.
 */
public interface PriceValidator extends javax.xml.rpc.Service {
}
