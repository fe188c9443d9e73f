package com.valtevo.trax.client.io;

import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.io.openConnection.Connection;

import java.io.IOException;

public interface IConnectionFactory {

  Connection open(String host, int port) throws IOException;

  IHttpRequestor createHttpRequestor();

}
