package com.valtevo.trax.client.io;

import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.io.openConnection.Connection;

import java.io.IOException;

public interface IConnectionFactory {

  Connection open(String url, int timeoutMillis) throws IOException;

  IHttpRequestor createHttpRequestor();

}
