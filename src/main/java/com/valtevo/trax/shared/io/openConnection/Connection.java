package com.valtevo.trax.shared.io.openConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Object which contains all information about a connection
 */
public interface Connection {

    /**
     * Returns the current Inputstream
     */
    public  InputStream getInputStream() throws IOException;

    /**
     * Returns the current Outputstream
     */
    public OutputStream getOutputStream() throws IOException;

    /**
     * closes this connection
     */
    public void close();


}
