package by.zenvilio.rest.service;

/**
 * Sends a signed declaration to the customs server.
 */
public interface SendDocService {

	Answer send(SignInfo info);
}
