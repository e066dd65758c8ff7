package by.zenvilio.rest.service;

/**
 * The customs server's answer to a sent declaration: status code 0 when it was taken, else the
 * server's error id, with a description.
 */
public class Answer {

	private int statusCode;
	private String description;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
