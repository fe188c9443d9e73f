package com.valtevo.trax.client.android.io;

import com.valtevo.trax.client.io.IConnectionFactory;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.io.logging.TraXLog;
import com.valtevo.trax.shared.io.openConnection.Connection;

import java.io.IOException;
import java.net.Socket;

/**
 * Client specific factory of socket connections and Http requestors.
 * 
 */
public class AndroidConnectionFactory implements IConnectionFactory {

  private IHttpRequestor httpRequestor;

  public Connection open(String url, int timeoutmillis) throws IOException {
    if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINER)) {
      TraXLog.log(TraXLog.LOG_LEVEL_FINER, "[AndroidConnectionFactory] open url " + url);
    }
    final int li = url.lastIndexOf(":");

    final int port = Integer.parseInt(url.substring(li + 1));

    // only "socket://host:port" urls are supported
    if (url.startsWith("socket://")) {
      String host = url.substring(9, li);
      Socket s = new Socket(host, port);
      // Sets the read timeout only; the Socket constructor connects without a timeout.
      s.setSoTimeout(timeoutmillis);
      return new AndroidConnection(s);
    } else {
      throw new RuntimeException("protocol not supported: " + url);
    }

  }

  public IHttpRequestor createHttpRequestor() {
    if (httpRequestor == null) { 
      httpRequestor = new AndroidHttpRequestor2();
    }
    return httpRequestor;
  }

}
