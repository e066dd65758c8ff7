package by.welnoto.service;

/*
 * Stand-in for the service interface that Axis generated for the customs register of
 * intellectual-property objects (service {http://service.welnoto.by/}objIntellectualProp). Its
 * WSDL is not at hand, so it names no more than javax.xml.rpc.Service; the locator implements it.
 */
public interface IntellectualPropertyWebServiceImplService extends javax.xml.rpc.Service {
}
