package by.welnoto.service;

/*
 * Stand-in for the Axis binding stub of the customs register of intellectual-property objects:
 * a stub bound to an endpoint, without operations (none is known or called).
 */
public class IntellectualPropertyWebServiceImplPortBindingStub extends org.apache.axis.client.Stub
        implements IntellectualPropertyWebService {

    public IntellectualPropertyWebServiceImplPortBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service)
            throws org.apache.axis.AxisFault {
        super.service = service == null ? new org.apache.axis.client.Service() : service;
        super.cachedEndpoint = endpointURL;
    }
}
