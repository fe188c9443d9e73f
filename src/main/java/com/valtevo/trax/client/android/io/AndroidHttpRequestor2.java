package com.valtevo.trax.client.android.io;

import android.net.http.AndroidHttpClient;

import com.valtevo.trax.shared.io.HttpResponseException;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.io.logging.TraXLog;
import com.valtevo.trax.shared.threadpool.ReusableObjects;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.AbstractHttpMessage;

/**
 * An optimized Http Requestor implementation for the Android platform. 
 * Uses the Apache Http Client, and therefore allows for keepAlive.
 */
public class AndroidHttpRequestor2 implements IHttpRequestor {

  private static final boolean DEBUG = false;


  // Buffer sizing; should probably be closer to the MTU (minus any TCP/IP,
  // ethernet headers) for most cases, if the major cost is processing
  private static final int DEFAULT_BUFFER_SIZE = 16128;

  // The connect and read timeout (in milliseconds)
  private static final int CONNECT_TIME_OUT = 20 * 1000;
  private static final int READ_TIME_OUT = 20 * 1000;


  // the maximum size of the pool when a buffer is
  // released. Prevents returned buffers
  // from building up indefinitely
  private static final int MAX_BUFFER_POOL_SIZE = 3;

  // A pool of buffers which are available
  private Vector<byte[]> bufferPool = new Vector<byte[]>();

  // Instead of a new String[0][0] object
  private String[][] noHeaders = ReusableObjects.stringArrayArrayDummy;

  private HttpClient httpClient;

  public static String userAgentString = "Apache-HttpClient/UNAVAILABLE (java 1.4)";

  public AndroidHttpRequestor2() {
    // AndroidHttpClient.newInstance uses this string as the User-Agent, so changing
    // userAgentString affects only requestors created afterwards.
    httpClient = AndroidHttpClient.newInstance(userAgentString);
    // Lets the client follow redirects itself instead of handing them back to the caller.
    httpClient.getParams().setBooleanParameter("http.protocol.handle-redirects", true);
  }


  public byte[] httpRequestRaw(String urlString) throws IOException {
    cleanupIfNecessary();

    final HttpGet get = new HttpGet(urlString);

    HttpResponse response;

    try {
      response = httpClient.execute(get);
    } catch (ClientProtocolException e) {
      if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
        TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[AndroidHttpRequestor2] ## ClientProtocolException ## " + e);
      }
      throw e;
    }
    checkResponse(urlString, response);
    byte[] ret = readStreamToBytesAndClose(get, response);
    return ret;

  }

  public String[] httpRequestGET(String urlString, String[][] header) throws HttpResponseException,
      IOException {
    cleanupIfNecessary();

    final HttpGet get = new HttpGet(urlString);
    addHeaders(get, header);

    HttpResponse response;

    try {
      response = httpClient.execute(get);
    } catch (ClientProtocolException e) {
      if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
        TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[AndroidHttpRequestor2] ## ClientProtocolException ## " + e);
      }
      throw e;
    }
    checkResponse(urlString, response);
    String[] ret = readStreamToStringsAndClose(get, response);
    return ret;
  }

  public String[] httpRequestGET(String urlString) throws IOException, IllegalArgumentException {
    return httpRequestGET(urlString, noHeaders);
  }

  private long reqCount = 0;

  public byte[] httpRequestRawPOST(String urlString, byte[] postData, String[][] header)
      throws IOException {
    cleanupIfNecessary();

    final HttpPost post = new HttpPost(urlString);
    addHeaders(post, header);

    ByteArrayEntity data = new ByteArrayEntity(postData);
    data.setContentType("application/x-www-form-urlencoded");
    post.setEntity(data);
    HttpResponse response;
    try {
      response = httpClient.execute(post);
    } catch (ClientProtocolException e) {
      if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
        TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[AndroidHttpRequestor2] ## ClientProtocolException ## " + e);
      }
      throw e;
    }
    checkResponse(urlString, response);
    byte[] ret = readStreamToBytesAndClose(post, response);
    return ret;

  }

  /**
   * Purges before the 5th, 10th, 15th ... request: on the 5th call reqCount is 4, so 4 % 5 == 4
   * triggers the purge and only then is the count raised to 5.
   */
  private void cleanupIfNecessary() {
    // every 5th request purges stale connections, using the
    // current thread
    if ((reqCount % 5) == 4) {
      closeUnneededConnections();
    }
    reqCount++;
  }


  /**
   * Perform an HTTP post request to submit data to a server. Assumes the post
   * data does not need to be encoded (such as with URLEncoder.encodeString)
   * 
   * @param urlString
   * @param postData
   * @throws IOException
   */
  public byte[] httpRequestRawPOST(String urlString, byte[] postData) throws IOException {
    return httpRequestRawPOST(urlString, postData, noHeaders);
  }

  private void checkResponse(String url, HttpResponse response) throws HttpResponseException,
  IllegalStateException, IOException {
    final StatusLine statusLine = response.getStatusLine();
    final int responseCode = statusLine.getStatusCode();
    // some coarse error checking based on response code:
    // Everything above 100 and below 200 shall also be rejected.
    // Everything starting with 2 is ok
    // Everything else not
    if ((responseCode > 0) && ((responseCode / 100) != 2)) {
      throw new HttpResponseException(url, responseCode, readStreamToBytes(response.getEntity()
          .getContent()));
    }
  }

  private byte[] readStreamToBytesAndClose(AbstractHttpMessage get, HttpResponse response)
      throws IOException {
    // the content stream is closed by readStreamToBytes
    try {
      return readStreamToBytes(response.getEntity().getContent());
    } catch (IOException e) {
      throw e;
    }

  }

  private String[] readStreamToStringsAndClose(AbstractHttpMessage get, HttpResponse response)
      throws IOException {
    try {
      // Decodes with the platform default charset. Closing the reader also closes the entity
      // stream.
      final BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity()
          .getContent()), 8192);
      try {
        String[] ret = readResponse(in);
        return ret;
      } finally {
        in.close();
      }
    } catch (IOException e) {
      throw e;
    }
  }

  private void addHeaders(AbstractHttpMessage request, final String[][] header) {
    if (header == null) {
      return;
    }
    // Headers are added from last to first, so the request carries them in reverse array order.
    // Null entries, and entries that are not exactly a name/value pair, are skipped.
    for (int i = header.length - 1; i >= 0; i--) {
      final String[] currentHeader = header[i];
      if ((currentHeader == null) || (currentHeader.length != 2)) {
        continue;
      }
      request.addHeader(currentHeader[0], currentHeader[1]);
    }
  }

  /**
   * Read the current stream to Bytes. Will also close the stream
   * 
   * @param stream
   * @return
   * @throws IOException
   */
  private byte[] readStreamToBytes(InputStream stream) throws IOException {
    // The loop stops on a read of 0 or -1. The buffer goes back to the pool only after the stream
    // has been read to the end and closed.
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    byte[] buffer = getBuffer();
    try {
      int readBytes = stream.read(buffer);
      while (readBytes > 0) {
        byteStream.write(buffer, 0, readBytes);
        readBytes = stream.read(buffer);
      }
    } finally {
      stream.close();
    }
    byte[] ret = byteStream.toByteArray();
    byteStream.close();

    releaseBuffer(buffer);

    return ret;
  }

  /**
   * Returns one element per line, without line terminators. An empty body gives an empty array.
   */
  private String[] readResponse(BufferedReader in) throws IOException {
    final Vector<String> ret = new Vector<String>();
    String read = in.readLine();
    while (read != null) {
      ret.addElement(read);
      read = in.readLine();
    }
    String[] retArray = new String[ret.size()];
    for (int i = 0; i < retArray.length; i++) {
      retArray[i] = ret.elementAt(i);

    }
    return retArray;
  }

  /**
   * Called internally after reading a buffer so it can be reused.
   * 
   * @param buffer
   */
  private void releaseBuffer(byte[] buffer) {
    synchronized (bufferPool) {
      if (bufferPool.size() < MAX_BUFFER_POOL_SIZE) {
        bufferPool.addElement(buffer);
      }
    }
  }

  /**
   * Called internally to get a buffer of the size required. A pooled buffer
   * is taken out of the pool if one is available.
   * 
   * @return
   */
  private byte[] getBuffer() {
    // Both pool methods lock bufferPool, so two concurrent reads never receive the same buffer.
    synchronized (bufferPool) {
      if (bufferPool.isEmpty()) {
        return new byte[DEFAULT_BUFFER_SIZE];
      }
      else {
        return bufferPool.remove(0);
      }

    }
  }


  protected static final int IDLE_CONNECTION_TIMEOUT = 45; // seconds

  /**
   * First closes connections the manager reports as expired, then those idle for 45 seconds or
   * more, so later requests are less likely to reuse a stale keep-alive socket.
   */
  private void closeUnneededConnections() {
    synchronized (this) {
      long now = System.currentTimeMillis();
      final ClientConnectionManager connectionManager = httpClient.getConnectionManager();
      connectionManager.closeExpiredConnections();
      connectionManager.closeIdleConnections(IDLE_CONNECTION_TIMEOUT, TimeUnit.SECONDS);
    }
  }

  /**
   * Closing the AndroidHttpClient also shuts down its connection manager and the connections it
   * pools.
   */
  public void shutdown() {
    if (httpClient instanceof AndroidHttpClient) {
      // this will do the shutdown automatically
      ((AndroidHttpClient) httpClient).close();
    }
  }


}
