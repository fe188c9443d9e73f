package com.valtevo.me.client_modules.shared.url_shortening;

import java.io.IOException;

/**
 * Minimalistic interface for a url shortener. Allows to generate a short replacement from a long url.
 */
public interface IUrlShortener {
  
  /**
   * Shortens the given url.
   * 
   * @param longUrl
   *          url, which should be shortened
   * @return shortened url or null if no shortened url could be generated
   * @throws IOException
   *           if the url could not be shortened
   */
  String getShortenedURL(String longUrl) throws IOException;
  
}
