package com.zallavia.pc.timer;

/**
 * The HTTP status and the XML body of an answer of the maker's API.
 */
public class ResponseStatusCodeAndXml {

	private int statusCode;
	private String xmlResponse;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getXmlResponse() {
		return xmlResponse;
	}

	public void setXmlResponse(String xmlResponse) {
		this.xmlResponse = xmlResponse;
	}
}
