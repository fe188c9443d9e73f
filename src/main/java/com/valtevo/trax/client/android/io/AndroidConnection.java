/*
 * Adapts a java.net.Socket to the shared Connection interface: it hands out the socket's own
 * streams and closes the socket on request.
 */
package com.valtevo.trax.client.android.io;

import com.valtevo.trax.shared.io.openConnection.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A socket connection.
 */
public class AndroidConnection implements Connection {

  private final Socket socket;

  public AndroidConnection(Socket socket) {
    this.socket = socket;
  }

  public InputStream getInputStream() throws IOException {
    return socket.getInputStream();
  }

  public OutputStream getOutputStream() throws IOException {
    return socket.getOutputStream();
  }

  /**
   * An IOException from closing is dropped, so callers can call close without handling errors.
   */
  public void close() {
    try {
      socket.close();
    } catch (IOException e) {
      // already closed
    }
  }

  public String toString() {
    return "[AndroidConnection: " + socket + "]";
  }
}
