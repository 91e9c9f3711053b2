package com.fenvavia.sso.services.beans;

import org.apache.commons.httpclient.methods.PostMethod;

/**
 * A PostMethod whose form body is sent in UTF-8, so a login name outside ASCII reaches the
 * server intact.
 */
public class UTF8PostMethod extends PostMethod {
	public UTF8PostMethod(String url) {
		super(url);
	}

	/**
	 * Returns UTF-8 for every request, so the form pairs are encoded in UTF-8.
	 */
	public String getRequestCharSet() {
		return "UTF-8";
	}
}
