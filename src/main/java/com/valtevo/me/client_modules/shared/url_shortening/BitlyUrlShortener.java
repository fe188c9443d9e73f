package com.valtevo.me.client_modules.shared.url_shortening;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

import java.io.IOException;

/**
 * Shortens urls with the bit.ly service.
 *
 * Requires a registered bit.ly login and its API key.
 *
 */
public class BitlyUrlShortener implements IUrlShortener {

  private static final String BITLY_API_KEY = "YOUR_BITLY_API_KEY";

  private static final String BITLY_SERVICE = "bit.ly";

  private static final String BITLY_LOGIN = "YOUR_BITLY_LOGIN";

  /**
   * Public and static: changing it changes the host for every instance, because getBitlyUrl reads
   * it on each call.
   */
  public static String service = BITLY_SERVICE;

  private BitlyReply lastResponse = null;

  private final IHttpRequestor httpRequestor;

  private final String bitlyAuth;

  /**
   * Creates a new bitly url shortener
   *
   * @param httpRequestor
   *          httpRequestor used to generate the bitly request
   */
  public BitlyUrlShortener(final IHttpRequestor httpRequestor) {
    this.httpRequestor = httpRequestor;
    // Starts with '&' because it is appended after the longUrl query value.
    bitlyAuth = "&format=json&login=" + BITLY_LOGIN + "&apiKey=" + BITLY_API_KEY;
  }

  /** @see IUrlShortener#getShortenedURL(java.lang.String) */
  @Override
  public String getShortenedURL(String longUrl) throws IOException {
    String bitlyHttpResponseText = this.getBitlyHttpResponseText(longUrl);

    if (bitlyHttpResponseText != null) {
      BitlyReply reply;

      try {
        // Any parse failure reaches callers as an IOException with a fixed message; the details go
        // only to the log.
        reply = new BitlyReply(longUrl, bitlyHttpResponseText);
      } catch (JSONException je) {
        if (CoreLog.canLogW()) {
          CoreLog.w("[BitlyShortener] JSONException when building BitlyReply: " + je.getMessage());
          je.printStackTrace();
        }

        // IOException is the only checked exception the interface declares
        throw new IOException("JSON problem!");
      }
      // Kept only when parsing succeeded; a failing call leaves the previous reply in place.
      this.lastResponse = reply;

      if (reply != null) {
        return reply.getShortUrl();
      }
    }

    return null;
  }

  private String getBitlyHttpResponseText(String longUrl) throws IOException {
    // build the url
    String bitlyUrl = this.getBitlyUrl() + longUrl + bitlyAuth;
    String[] result = this.httpRequestor.httpRequestGET(bitlyUrl);

    if (result == null || result.length < 1) {
      throw new IOException("Empty result!");
    }

    // Response lines are joined with no separator.
    final StringBuffer response = new StringBuffer(result[0]);
    for (int i = 1; i < result.length; i++) {
      response.append(result[i]);
    }

    return response.toString();
  }

  /**
   * Gets the last response from bit ly
   *
   * @return the last response from bit ly
   */
  public BitlyReply getLastResponseFromBitLy() {
    return this.lastResponse;
  }

  /**
   * Gets the bitly url
   *
   * @return the url to call to get the shortened url
   */
  private String getBitlyUrl() {
    return "http://api." + service + "/shorten?version=2.0.1&longUrl=";
  }

  /**
   * Decodes the JSON reply from bit.ly
   *
   */
  protected static class BitlyReply {

    public Integer errorCode;

    public String errorMessage;

    public String statusCode;

    public BitlyResult result;

    public String longUrl = "";

    public BitlyReply(String longUrl, String textToDecode) throws JSONException {
      this.longUrl = longUrl;
      JSONObject bitlyMessage = new JSONObject(textToDecode);
      this.errorCode = bitlyMessage.getInt("errorCode");
      this.errorMessage = bitlyMessage.getString("errorMessage");
      this.statusCode = bitlyMessage.getString("statusCode");
      JSONObject results = bitlyMessage.getJSONObject("results");
      // Results are keyed by the long URL, looked up with every '+' turned into a space; "a+b" is
      // looked up as "a b".
      JSONObject longUrlResponse = results.getJSONObject(longUrl.replaceAll("\\+", " "));

      this.result = new BitlyResult(longUrlResponse.getString("hash"),
          longUrlResponse.getString("shortCNAMEUrl"), longUrlResponse.getString("shortKeywordUrl"),
          longUrlResponse.getString("shortUrl"), longUrlResponse.getString("userHash"));
    }

    /**
     * Gets the short url
     *
     * @return the short url
     */
    public String getShortUrl() {
      return this.result.shortUrl;
    }

  }

  /**
   * Result entry of a bit.ly reply.
   *
   */
  public static class BitlyResult {

    public String hash;

    public String shortCNAMEUrl;

    public String shortKeywordUrl;

    public String shortUrl;

    public String userHash;

    public BitlyResult(String hash, String shortCNAMEUrl, String shortKeywordUrl, String shortUrl,
        String userHash) {

      this.hash = hash;
      this.shortCNAMEUrl = shortCNAMEUrl;
      this.shortKeywordUrl = shortKeywordUrl;
      this.shortUrl = shortUrl;
      this.userHash = userHash;
    }
  }

}
