package com.privonor.pricevalidator.ws.impl;

/*
 * Stand-in for the Axis binding stub of the price validator: a stub bound to an endpoint, without
 * operations (none is known or called).
 */
public class PriceValidatorSoapBindingStub extends org.apache.axis.client.Stub
        implements com.privonor.pricevalidator.ws.PriceValidator {

    public PriceValidatorSoapBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service)
            throws org.apache.axis.AxisFault {
        super.service = service == null ? new org.apache.axis.client.Service() : service;
        super.cachedEndpoint = endpointURL;
    }
}
