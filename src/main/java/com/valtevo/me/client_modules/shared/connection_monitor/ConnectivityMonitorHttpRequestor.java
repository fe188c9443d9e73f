/*
 * Wraps another IHttpRequestor and reports each request to a ConnectivityMonitor: an attempt is
 * recorded before delegating, and a success only when the returned array is non-empty. An
 * exception from the wrapped requestor propagates with no success reported, which leaves the
 * monitor's scheduled timeout check to decide whether the link is down.
 */
package com.valtevo.me.client_modules.shared.connection_monitor;

import com.valtevo.trax.shared.io.HttpResponseException;
import com.valtevo.trax.shared.io.IHttpRequestor;

import java.io.IOException;

public class ConnectivityMonitorHttpRequestor implements IHttpRequestor {
	private ConnectivityMonitor connectivityMonitor;
	private IHttpRequestor httpRequestor;

	public ConnectivityMonitorHttpRequestor(
			ConnectivityMonitor connectivityMonitor,
			IHttpRequestor httpRequestor)
	{
		this.connectivityMonitor = connectivityMonitor;
		this.httpRequestor = httpRequestor;
	}

	private void connectionAttempt() {
		connectivityMonitor.connectionAttempt();
	}

	/**
	 * Null or zero-length results count as neither success nor failure, so the earlier attempt's
	 * timeout check still runs.
	 */
	private void updateConnectivityMonitor(Object[] data) {
		if (data != null && data.length > 0)
			connectivityMonitor.connectionSuccessful();
	}

	private void updateConnectivityMonitor(byte[] data) {
		if (data != null && data.length > 0)
			connectivityMonitor.connectionSuccessful();
	}

	@Override
	public String[] httpRequestGET(String url) throws HttpResponseException, IOException {
		connectionAttempt();
		String[] ret = httpRequestor.httpRequestGET(url);
		updateConnectivityMonitor(ret);
		return ret;
	}

	@Override
	public String[] httpRequestGET(String url, String[][] header) throws HttpResponseException, IOException {
		connectionAttempt();
		String[] ret = httpRequestor.httpRequestGET(url, header);
		updateConnectivityMonitor(ret);
		return ret;
	}

	@Override
	public byte[] httpRequestRawPOST(String url, byte[] postData) throws HttpResponseException, IOException {
		connectionAttempt();
		byte[] ret = httpRequestor.httpRequestRawPOST(url, postData);
		updateConnectivityMonitor(ret);
		return ret;
	}

	@Override
	public byte[] httpRequestRawPOST(String url, byte[] postData, String[][] header) throws HttpResponseException, IOException {
		connectionAttempt();
		byte[] ret = httpRequestor.httpRequestRawPOST(url, postData, header);
		updateConnectivityMonitor(ret);
		return ret;
	}

	@Override
	public byte[] httpRequestRaw(String urlString) throws HttpResponseException, IOException {
		// No attempt is recorded for this call, so it can only report success and never starts a
		// timeout check.
		byte[] ret = httpRequestor.httpRequestRaw(urlString);
		updateConnectivityMonitor(ret);
		return ret;
	}
}
