package com.sonyericsson.twitter;

/**
 * The widget's connection to the service, reached through the JAD's carrierProxy (host:port).
 */
public class APIHandler extends ConnectionManager {

	public APIHandler(APIListener l) {
		this(l, proxy());
	}

	private APIHandler(APIListener l, String[] proxy) {
		super(l, proxy[0], proxy[1]);
	}

	/** Splits carrierProxy into host and port as the main application does; port 8080 by default. */
	private static String[] proxy() {
		String host = TwitterClient._instance == null ? null : TwitterClient._instance.getAppProperty("carrierProxy");
		if (host == null || host.trim().length() == 0) {
			return new String[2];
		}
		int i = host.lastIndexOf(':');
		if (i >= 0 && i + 1 < host.length() && host.charAt(i + 1) != '/') {
			return new String[] {host.substring(0, i), host.substring(i + 1)};
		}
		return new String[] {host, "8080"};
	}
}
