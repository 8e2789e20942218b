/*
 * Asks a server whether a newer version of the application exists, using one HTTP GET on a
 * background thread while the caller waits. update() reads the UpdatePath property, starts run()
 * on a new thread and polls the shared volatile done flag every 250 ms. run() builds a query of
 * device model, MIDlet version, screen size and network codes and calls getIniFile, which stores
 * the outcome in responseType and, on a temporary redirect, the Location header in updateUrl.
 * downloadUpdate() later passes updateUrl to platformRequest.
 */
package com.sonyericsson.twitter;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class TwitterUpdater implements Runnable {

	private String path;
	private volatile String updateUrl = null;

	private TwitterClient parent;
	/**
	 * Starts true so that isWorking() is false before any update; update() clears it, and run() or
	 * the timeout sets it again.
	 */
	private volatile boolean done = true;
	volatile HttpConnection connection = null;
	private volatile boolean wasBroken = false;
	private volatile int responseType = 0; // 0: failed, 1: OK, 2: redirect, 3: rejected

	public TwitterUpdater() {
	}

	private void getIniFile(String methodAndParams) {
		try {
			connection = connect(methodAndParams);
			int responseCode = 0;
			// If the timeout has already set done, the response is never read.
			if (connection != null && !done) {
				responseCode = connection.getResponseCode();
				System.out.println(responseCode);
				if (responseCode == HttpConnection.HTTP_OK) {
					//The server responded with an OK response
					responseType = 1;
				} else if (responseCode == HttpConnection.HTTP_MOVED_TEMP) {
					responseType = 2;
					updateUrl = connection.getHeaderField("location");
					System.out.println(updateUrl);
				} else if (responseCode >= 550) {
					responseType = 3;
				}
			}
		} catch (Exception e) {
			// A close from breakUpdate on the waiting thread can surface here as a "Connection
			// closed" exception, which is not printed.
			if (!"Connection closed".equalsIgnoreCase(e.getMessage())) {
				e.printStackTrace();
			}
		} finally {
			try {
				if (connection != null) {
					connection.close();
					connection = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean update(TwitterClient parent) {
		wasBroken = false;
		this.parent = parent;
		path = parent.getAppProperty("UpdatePath");
        
        updateUrl = null; 
        connection = null;
        
		// wait for update
		done = false;
		new Thread(this).start();
		int count = 0;
		while (!done) {
			try {
				Thread.sleep(250);
			} catch (Exception e) {
				e.printStackTrace();
			}
			count++;
			// 80 polls of 250 ms give a limit of about 20 seconds.
			if (count == 80) {
				done = true;
				wasBroken = true;
				breakUpdate();
			}
		}
		// Returns true only for a redirect that arrived in time; a plain OK response returns
		// false.
		if (updateUrl != null && !wasBroken) {
			return true;
		}
		
		return false;
	}

	public void downloadUpdate() {
		if (updateUrl != null && !wasBroken) {
			try{
				parent.platformRequest(updateUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Connect to a given url.
	private HttpConnection connect(String the_url) throws Exception {
		HttpConnection http_conn = (HttpConnection) Connector.open(the_url);
		http_conn.setRequestMethod(HttpConnection.GET);
		return http_conn;
	}

	public void run() {
		try {
			responseType = 0;
			String model = System.getProperty("microedition.platform");
			int index;
			// Encode spaces in the model name for the query string
			while ((index = model.indexOf(" ")) != -1) {
				// Each space becomes %20, so "A B C" becomes "A%20B%20C".
				model = model.substring(0, index) + "%20" + model.substring(index + 1);
			}
			String type = "hs";
			String cmcc = System.getProperty("com.sonyericsson.net.cmcc");
			if (cmcc == null)
				cmcc = "0";
			String cmnc = System.getProperty("com.sonyericsson.net.cmnc");
			if (cmnc == null)
				cmnc = "0";
			String mcc = System.getProperty("com.sonyericsson.net.mcc");
			if (mcc == null)
				mcc = "0";
			String mnc = System.getProperty("com.sonyericsson.net.mnc");
			if (mnc == null)
				mnc = "0";
			String screenSize;
			// Two model substrings select WQVGA, and the second match excludes models that also
			// contain U100; every other model reports QVGA.
			if (model.indexOf("Aino") != -1 || (model.indexOf("U10") != -1 && model.indexOf("U100") == -1)) {
				screenSize = "WQVGA";
			} else {
				screenSize = "QVGA";
			}
			String revision = parent.getAppProperty("MIDlet-Version");
			getIniFile(path + "?model=" + model + "&revision=" + revision + "&screensize=" + screenSize + "&type=" + type + "&mcc=" + mcc 
					+ "&mnc=" + mnc + "&cmcc=" + cmcc + "&cmnc=" + cmnc);

        	// After a timeout, done is already true, so run returns without setting it.
        	if (done) {
        		return;
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
		done = true;
	}

	/**
	 * Closes any in-flight connection from the waiting thread; the finally block in getIniFile
	 * then closes it again and clears the field.
	 */
	public void breakUpdate() {
		System.out.println("Update timed out");
		try {
			if (connection != null)
				connection.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean broken() {
		return wasBroken;
	}
	
	public boolean isWorking() {
		return !done;
	}
	
	/**
	 * rejected() and failed() read the last responseType, so both are false after an OK or a
	 * redirect.
	 */
	public boolean rejected() {
		return (responseType == 3);
	}
	
	public boolean failed() {
		return (responseType == 0);
	}
	
	
}
