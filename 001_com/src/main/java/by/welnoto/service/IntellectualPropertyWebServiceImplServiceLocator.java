/*
 * Acts as the Axis client service for a single SOAP port. It keeps that port's endpoint address
 * and WSDD service name, and builds IntellectualPropertyWebServiceImplPortBindingStub proxies
 * bound to the address and to this service. The address field is set when the locator is created,
 * from the system property customs.intellectualproperty.url or a localhost default, and can be
 * replaced later through either endpoint setter. The generic JAX-RPC lookups (getPort, getPorts,
 * setEndpointAddress) all resolve to this one port name, and anything else is rejected with
 * ServiceException.
 */
package by.welnoto.service;

import com.torvaren.customs.util.Util;

public class IntellectualPropertyWebServiceImplServiceLocator extends org.apache.axis.client.Service implements by.welnoto.service.IntellectualPropertyWebServiceImplService {

    public IntellectualPropertyWebServiceImplServiceLocator() {
    }


    public IntellectualPropertyWebServiceImplServiceLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    /**
     * Hands the WSDL location and service QName to the Axis base class.
     */
    public IntellectualPropertyWebServiceImplServiceLocator(java.lang.String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for IntellectualPropertyWebServiceImplPort
    private java.lang.String IntellectualPropertyWebServiceImplPort_address = Util.isAvailableOlyForBTS() ?
            System.getProperty("customs.intellectualproperty.url", "http://localhost:18080/rois/intellectualproperty") :
            System.getProperty("customs.intellectualproperty.url", "http://localhost:18080/rois/intellectualproperty");

    public java.lang.String getIntellectualPropertyWebServiceImplPortAddress() {
        return IntellectualPropertyWebServiceImplPort_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String IntellectualPropertyWebServiceImplPortWSDDServiceName = "IntellectualPropertyWebServiceImplPort";

    public java.lang.String getIntellectualPropertyWebServiceImplPortWSDDServiceName() {
        return IntellectualPropertyWebServiceImplPortWSDDServiceName;
    }

    /**
     * Each stub factory copies this name into the new stub with setPortName, so a change affects
     * only stubs created afterwards.
     */
    public void setIntellectualPropertyWebServiceImplPortWSDDServiceName(java.lang.String name) {
        IntellectualPropertyWebServiceImplPortWSDDServiceName = name;
    }

    /**
     * Parses the stored address string each time it is called, so a malformed value surfaces here
     * as a ServiceException wrapping MalformedURLException.
     */
    public IntellectualPropertyWebService getIntellectualPropertyWebServiceImplPort() throws javax.xml.rpc.ServiceException {
        java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(IntellectualPropertyWebServiceImplPort_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getIntellectualPropertyWebServiceImplPort(endpoint);
    }

    /**
     * Returns null instead of throwing when the stub constructor raises AxisFault, so callers must
     * check the result. The given URL is used only for this stub and is not stored in the locator.
     */
    public IntellectualPropertyWebService getIntellectualPropertyWebServiceImplPort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            IntellectualPropertyWebServiceImplPortBindingStub _stub = new IntellectualPropertyWebServiceImplPortBindingStub(portAddress, this);
            _stub.setPortName(getIntellectualPropertyWebServiceImplPortWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    /**
     * Replaces the address that later stub factory calls parse; nothing is validated here, so a
     * bad URL fails only when a stub is built.
     */
    public void setIntellectualPropertyWebServiceImplPortEndpointAddress(java.lang.String address) {
        IntellectualPropertyWebServiceImplPort_address = address;
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            // Matches when the requested type is IntellectualPropertyWebService or a subtype of
            // it. A null argument makes isAssignableFrom throw, and the catch below turns that
            // into ServiceException.
            if (by.welnoto.service.IntellectualPropertyWebService.class.isAssignableFrom(serviceEndpointInterface)) {
                IntellectualPropertyWebServiceImplPortBindingStub _stub = new IntellectualPropertyWebServiceImplPortBindingStub(new java.net.URL(IntellectualPropertyWebServiceImplPort_address), this);
                _stub.setPortName(getIntellectualPropertyWebServiceImplPortWSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            // Every failure while building the stub, including a malformed address, is wrapped in
            // ServiceException.
            throw new javax.xml.rpc.ServiceException(t);
        }
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        java.lang.String inputPortName = portName.getLocalPart();
        // Only the local part is compared, so the namespace of the given QName is ignored. A match
        // goes through the address-parsing factory, which can return null on AxisFault.
        if ("IntellectualPropertyWebServiceImplPort".equals(inputPortName)) {
            return getIntellectualPropertyWebServiceImplPort();
        }
        else  {
            // For any other name the stub is chosen by interface and then renamed to the caller's
            // QName. The cast holds because getPort(Class) either returns the binding stub or
            // throws.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("http://service.welnoto.by/", "objIntellectualProp");
    }

    private java.util.HashSet ports = null;

    /**
     * The set is created on the first call and holds exactly one QName; later calls return
     * iterators over that same set.
     */
    public java.util.Iterator getPorts() {
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("http://service.welnoto.by/", "IntellectualPropertyWebServiceImplPort"));
        }
        return ports.iterator();
    }

    /**
     * Set the endpoint address for the specified port name.
     */
    public void setEndpointAddress(java.lang.String portName, java.lang.String address) throws javax.xml.rpc.ServiceException {

        // Only the exact local name is accepted. Any other value, null included, throws
        // ServiceException.
        if ("IntellectualPropertyWebServiceImplPort".equals(portName)) {
            setIntellectualPropertyWebServiceImplPortEndpointAddress(address);
        }
        else
        { // Unknown Port Name
            throw new javax.xml.rpc.ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
     * Set the endpoint address for the specified port name.
     */
    public void setEndpointAddress(javax.xml.namespace.QName portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        // Drops the namespace and delegates by local part; a null QName throws
        // NullPointerException here.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
