/*
 * Axis client locator that creates PriceValidatorSoapBindingStub proxies for its single port,
 * DeclarantServiceImplPort. The endpoint address is read from the customs.pricevalidator.url
 * system property, with a localhost default, when the locator is constructed. The setters can
 * replace it, and the new address applies only to stubs created afterwards. Each getPort and
 * getDeclarantServiceImplPort call builds a fresh stub on the current address and gives it the
 * current WSDD port name.
 */
package com.privonor.pricevalidator.ws.impl;

import javax.xml.namespace.QName;

public class PriceValidatorLocator extends org.apache.axis.client.Service implements PriceValidator {
	public PriceValidatorLocator() {
	}

	public PriceValidatorLocator(org.apache.axis.EngineConfiguration config) {
		super(config);
	}

	public PriceValidatorLocator(String wsdlLoc, QName sName) throws javax.xml.rpc.ServiceException {
		super(wsdlLoc, sName);
	}

	// Use to get a proxy class for DeclarantServiceImplPort
	private String DeclarantServiceImplPort_address = System.getProperty("customs.pricevalidator.url", "http://localhost:18080/priceValidator/ws/getInfo");

	/**
	 * Returns the address in use: the system property value read at construction, unless a setter
	 * has since replaced it.
	 */
	public String getDeclarantServiceImplPortAddress() {
		return DeclarantServiceImplPort_address;
	}

	// The WSDD service name defaults to the port name.
	private String DeclarantServiceImplPortWSDDServiceName = "DeclarantServiceImplPort";

	public String getDeclarantServiceImplPortWSDDServiceName() {
		return DeclarantServiceImplPortWSDDServiceName;
	}

	public void setDeclarantServiceImplPortWSDDServiceName(String name) {
		DeclarantServiceImplPortWSDDServiceName = name;
	}

	/**
	 * A malformed address string is reported as a ServiceException wrapping the
	 * MalformedURLException.
	 */
	public com.privonor.pricevalidator.ws.PriceValidator getDeclarantServiceImplPort()
			throws javax.xml.rpc.ServiceException {
		java.net.URL endpoint;
		try {
			endpoint = new java.net.URL(DeclarantServiceImplPort_address);
		} catch (java.net.MalformedURLException e) {
			throw new javax.xml.rpc.ServiceException(e);
		}
		return getDeclarantServiceImplPort(endpoint);
	}

	public com.privonor.pricevalidator.ws.PriceValidator getDeclarantServiceImplPort(java.net.URL portAddress)
			throws javax.xml.rpc.ServiceException {
		try {
			PriceValidatorSoapBindingStub _stub = new PriceValidatorSoapBindingStub(portAddress, this);
			_stub.setPortName(getDeclarantServiceImplPortWSDDServiceName());
			return _stub;
		} catch (org.apache.axis.AxisFault e) {
			return null;
		}
	}

	public void setDeclarantServiceImplPortEndpointAddress(String address) {
		DeclarantServiceImplPort_address = address;
	}

	/**
	 * For the given interface, get the stub implementation. If this service has no port
	 * for the given interface, then ServiceException is thrown.
	 */
	public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
		try {
			// Matches PriceValidator or any subinterface of it. Every failure inside, including a
			// malformed address, is rethrown as a ServiceException.
			if (com.privonor.pricevalidator.ws.PriceValidator.class
					.isAssignableFrom(serviceEndpointInterface)) {
				PriceValidatorSoapBindingStub _stub = new PriceValidatorSoapBindingStub(new java.net.URL(
						DeclarantServiceImplPort_address), this);
				_stub.setPortName(getDeclarantServiceImplPortWSDDServiceName());
				return _stub;
			}
		} catch (Throwable t) {
			throw new javax.xml.rpc.ServiceException(t);
		}
		// Reached for any interface that is not PriceValidator or one of its subtypes.
		throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  "
				+ (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
	}

	/**
	 * For the given interface, get the stub implementation. If this service has no port
	 * for the given interface, then ServiceException is thrown.
	 */
	public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface)
			throws javax.xml.rpc.ServiceException {
		if (portName == null) {
			return getPort(serviceEndpointInterface);
		}
		String inputPortName = portName.getLocalPart();
		// Only the local part is compared, so a port QName with any namespace resolves to the
		// configured stub.
		if ("DeclarantServiceImplPort".equals(inputPortName)) {
			return getDeclarantServiceImplPort();
		} else {
			// Any other port name falls back to the interface lookup, and that stub is renamed to
			// the given QName.
			java.rmi.Remote _stub = getPort(serviceEndpointInterface);
			((org.apache.axis.client.Stub) _stub).setPortName(portName);
			return _stub;
		}
	}

	public javax.xml.namespace.QName getServiceName() {
		return new javax.xml.namespace.QName("http://impl.ws.pricevalidator.privonor.com/", "priceValidator");
	}

	private java.util.HashSet ports = null;

	public java.util.Iterator getPorts() {
		// The set is built on the first call and holds a single QName.
		if (ports == null) {
			ports = new java.util.HashSet();
			ports.add(new javax.xml.namespace.QName("http://impl.ws.pricevalidator.privonor.com/",
					"DeclarantServiceImplPort"));
		}
		return ports.iterator();
	}

	/**
	 * Set the endpoint address for the specified port name.
	 */
	public void setEndpointAddress(String portName, String address) throws javax.xml.rpc.ServiceException {

		// Only the exact name DeclarantServiceImplPort is accepted; any other name throws.
		if ("DeclarantServiceImplPort".equals(portName)) {
			setDeclarantServiceImplPortEndpointAddress(address);
		} else { // Unknown Port Name
			throw new javax.xml.rpc.ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
		}
	}

	/**
	 * Set the endpoint address for the specified port name.
	 */
	public void setEndpointAddress(javax.xml.namespace.QName portName, String address)
			throws javax.xml.rpc.ServiceException {
		// The namespace is dropped, and only the local part is matched.
		setEndpointAddress(portName.getLocalPart(), address);
	}
}
