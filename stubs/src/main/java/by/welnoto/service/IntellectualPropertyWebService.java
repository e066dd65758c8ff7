package by.welnoto.service;

/*
 * Stand-in for the port interface of the customs register of intellectual-property objects. Its
 * operations are unknown (no WSDL) and the program calls none.
 */
public interface IntellectualPropertyWebService extends java.rmi.Remote {
}
