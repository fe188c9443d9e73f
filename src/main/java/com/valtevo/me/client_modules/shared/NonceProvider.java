package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.gui.ILogger;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.security.BaseSecurityFunctions;
import com.valtevo.trax.shared.security.IBaseSecurityFunctionsProvider;

import java.io.IOException;
import java.util.Random;

/**
 * this class provides the nonce and sessionID for a signed
 * authentication by querying the corresponding server and
 * tracking a nonce expiration date.
 * 
 *
 */
public class NonceProvider {

	private static final int MAX_NONCE_FETCH_TRIALS = 5;
	/**
	 * The nonce counts as expired this many milliseconds early. With a server expiry at T, it is
	 * refetched from T - 2000 on.
	 */
	private static final long VALIDITY_BUFFER = 2000L; //used for cases when the client's time is not synched 
	
	private final PushPluginController ppc;
	private IHttpRequestor httpRequestor; //injected
	/**
	 * init seeds this randomly in 0..1073741822, because Integer.MAX_VALUE >> 1 is the exclusive
	 * bound. Every JSON query then increments it, leaving about a billion steps before it
	 * overflows.
	 */
	private int nonceID; //request id sent along with each nonce query
	private String[] currentHashedNonceAndSessionID = {"", ""};
	/**
	 * 0 means nothing is cached. checkForInvalidNonce resets it to 0 to force a refetch.
	 */
	private long currentExpirationDate = 0L;
	
	
	public NonceProvider (PushPluginController ppc) {
		this.ppc = ppc;
	}
	
	/**
	 * Must run before the first fetch, because both query paths use httpRequestor without a null
	 * check.
	 */
	public void init (IHttpRequestor httpRequestor) {
		this.httpRequestor = httpRequestor;
		//assign random nonce to prevent old nonces from working after a core shutdown...
		this.nonceID = new Random(System.currentTimeMillis()).nextInt(Integer.MAX_VALUE >> 1);	
	}
	
	/**
     * Tries to fetch the nonce and session id from the server.
     * In case of an authentication problem, it returns null.
     * Thus, callers must ensure the validity of the answer.
     * @return array with the the number used once and the session ID (in this order)
     */
    public synchronized String[] fetchHashedNonceAndSessionID() {
      // Stays null if shutdown was requested or all attempts failed; callers must handle null.
      String[] hashedNonceAndSessionID = null;

      // No nonce change required?
      if (currentNonceStillValid()) {
        // Return current nonce and session ID.
        hashedNonceAndSessionID = currentHashedNonceAndSessionID;
      } else {
        if (this.ppc.isShutDownRequested()) {
          // Return nothing, if we are going to shut down anyway.
          hashedNonceAndSessionID = null;
        } else {
          // Obtain new nonce.
          if (CoreLog.canLogW()) CoreLog.w("[nonceProvider] Obtaining nonce...");
          
          // Starts as a pair of nulls so the loop condition holds and at least one attempt is
          // made. Because trial is post-incremented, attempts 1 to 5 run and the sixth check ends
          // the loop.
          String[] nonceAndSessionID = {null, null};
          int trial = 0;
          // Try to get a nonce and session ID 5 times at max.
          while ((trial++ < MAX_NONCE_FETCH_TRIALS)
              && (nonceAndSessionID == null
                  || nonceAndSessionID.length != 2
                  || nonceAndSessionID[0] == null
                  || nonceAndSessionID[1] == null)) {
            // Try to get hashedNonceAndSessionID.
            //this is managed by a flag in the options to ensure correct querying, while the changeover to an axis server
            //is running.
            if (DefaultOptions.JSON_NONCE) {
            	nonceAndSessionID = getNonceAndSessionIDJSON();
            } else {
            	// This path leaves currentExpirationDate unchanged; only the JSON path sets it.
            	nonceAndSessionID = getNonceAndSessionIDOld();
            }
          }
          // Succeeded?
          if (nonceAndSessionID == null
             || nonceAndSessionID.length != 2
             || nonceAndSessionID[0] == null
             || nonceAndSessionID[1] == null) {
            // Hmm, something went wrong...
            hashedNonceAndSessionID = null;
          } else {
            // Store new nonce amd hashed thing.
            // Use password as nonce signature.
            IBaseSecurityFunctionsProvider sec = BaseSecurityFunctions.getInstance();
			// Callers never get the raw nonce. They get its signature over user name and password,
			// hex-encoded.
			byte[] signature = sec.makeSignature(ppc.getUserName(), ppc.getPassword(), nonceAndSessionID[0]);
			String hashedNonce = sec.byteArrToHexStr(signature);
            // Callers receive this cached array itself, not a copy, so writing into a returned
            // array alters the cached pair.
            currentHashedNonceAndSessionID = new String[]{hashedNonce, nonceAndSessionID[1]};
            hashedNonceAndSessionID = currentHashedNonceAndSessionID;
          } // End else
        } // End else.
      } // End else.

      return hashedNonceAndSessionID;
    }

    /**
     * checks if a nonce was retrieved and is not expired yet
     * @return <code>true</code> if the current nonce has not expired yet
     */
    private boolean currentNonceStillValid() {
    	return (System.currentTimeMillis() + VALIDITY_BUFFER) < currentExpirationDate;
    }
    
    /**
     * checks a server response for failing auth caused by an invalid or expired nonce and
     * discards the current nonce appropriately in this case
     * @param jsonResponse the evaluated auth response given by the server
     * @return <code>true<code> when the response indicates a wrong/expired nonce and the cached nonce
     * was invalidated. <code>false<code> otherwise
     */
    public boolean checkForInvalidNonce (JSONObject jsonResponse) {
    	boolean nonceIsInvalid = false;
    	// A missing resp-errcode counts as 0 and leaves the cache alone. Only code 1 discards the
    	// cached nonce.
    	int respErrCode = jsonResponse.optInt("resp-errcode", 0);
    	if (respErrCode == 1) {
    		if (CoreLog.canLogW()) CoreLog.w("[NonceProvider] Server reports invalid nonce. Cashed nonce discarded.");
    		this.currentExpirationDate = 0L;
    		nonceIsInvalid = true;
    	}
    	return nonceIsInvalid;
    }
    
    /**
     * Tries to fetch the nonce and session id from the server.
     * In case of an authentication problem, it returns null.
     * Thus, callers must ensure the validity of the answer.
     * @return array with the the number used once and the session ID (in this order)
     */
    private String[] getNonceAndSessionIDOld() {
      String[] nonceAndSessionID = null;

      try {
        // Ask middleware server for a new nonce.
        String[] serverResponse =
          this.httpRequestor.httpRequestGET(StringProvider.instance().getURL(IStringProvider.URL_NONCE_CREATION));

        // Nonce fetched successfully?
        if (serverResponse != null) {

          String sessionID = null;
          String nonce = null;
          String key = null;
          String value = null;
          int indexAssign;
          // Extract session ID and nonce.
          for (int i = 0; i < serverResponse.length; i++) {
            // Extract string.
            indexAssign = serverResponse[i].indexOf('=');

            // Requires at least two characters after '='. For example, "nonce=ab" is parsed, while
            // "nonce=a" and lines without '=' are skipped silently. If a key repeats, the last
            // value wins.
            if (indexAssign >= 0 && indexAssign < serverResponse[i].length()-2) {
              key = serverResponse[i].substring(0, indexAssign);
              value = serverResponse[i].substring(indexAssign+1);

              if (key.equals("sessionId")) {
                sessionID = value;
              } else if (key.equals("nonce")) {
                nonce = value;
              } else {
                // Log unexpected result.
                CoreLog.log(ILogger.ERROR, "[NonceProvider]: unexpected key in nonce-query-response: " + key);
              } // End else.
            } // End if.
          } // End for.

          // Everything o.k.?
          if (sessionID == null || nonce == null) {
            // Log error
            CoreLog.log(ILogger.ERROR, "[NonceProvider] nonce obtaining failed! Malformed response");
          }
          // Return nonce and session ID.
          nonceAndSessionID = new String[]{nonce, sessionID};
        } // End if.
      } catch (IOException e) {
        // Log error.
        CoreLog.log(ILogger.ERROR, "[NonceProvider] IOException when querying nonce: " + e.getMessage());
        e.printStackTrace();
      }

      // May hold null entries after a malformed response; the caller's loop counts that as a
      // failed attempt.
      return nonceAndSessionID;
    }

    /**
     * Tries to fetch the nonce and session id from the server.
     * In case of an authentication problem, it returns null.
     * Thus, callers must ensure the validity of the answer.
     * @return array with the the number used once and the session ID (in this order)
     */
    private String[] getNonceAndSessionIDJSON() {
      String[] nonceAndSessionID = null;

      try {
        // Ask middleware server for a new nonce.
        //in addition to the callable method used by the old code, a timestamp and a request id are added to the url 

        StringBuffer url = new StringBuffer(StringProvider.instance().getURL(IStringProvider.URL_NONCE_CREATION));
        // The timestamp and the rising request id make every query URL distinct.
        url.append("?t=");
        url.append(System.currentTimeMillis());
        url.append("&id=");
        url.append(this.nonceID++);
        url.append("&");
        url.append("traxUsername");
        url.append('=');
        url.append(Util.urlEncode(String.valueOf(this.ppc.getUserName())));

        String[] serverResponse = this.httpRequestor.httpRequestGET(url.toString());

        // Nonce fetched successfully?
        if (serverResponse != null && serverResponse.length >= 1) {
            //in order to parse it to JSON the response needs to be concatenated to a single line
            StringBuffer jsonConcat = new StringBuffer(serverResponse[0]);
            // Lines are joined with no separator, so {"a":1 followed by } becomes {"a":1}.
            for (int i = 1; i < serverResponse.length ; i++) {
                jsonConcat.append(serverResponse[i]);
            }

            // Malformed JSON throws JSONException, which is caught below, so this attempt returns
            // null.
            JSONObject jso = new JSONObject(jsonConcat.toString());
            
          String sessionID, nonce;
       
          // Everything o.k.?
          if (!jso.optBoolean("resp-succ", true)) {
            // A missing resp-succ counts as success; only an explicit false is rejected.
            if (CoreLog.canLogW()) CoreLog.w("[PPC] nonce obtaining failed: call not successful");
          } else {
        	  sessionID = jso.optString("sessionId", "eheh");
        	  // getString throws if nonce is missing, so the attempt yields null and the caller
        	  // retries.
        	  nonce = jso.getString("nonce");
        	  // Set before the pair is returned. Without a validity field the expiry is now - 1
        	  // ms, so the next call refetches. With validity 60000 the nonce is reused for about
        	  // 58 s, given the 2 s buffer.
        	  this.currentExpirationDate = System.currentTimeMillis() + jso.optInt("validity", -1);
            // Return nonce and session ID.
            nonceAndSessionID = new String[]{nonce, sessionID};
          } // End else.
        } // End if.
      } catch (IOException e) {
        // Log error.
        CoreLog.log(ILogger.ERROR, "[PushPluginController] IOException when querying nonce: " + e.getMessage());
        e.printStackTrace();
      } catch (JSONException e) {
        // Log error.
    	  CoreLog.log(ILogger.ERROR, "[PushPluginController] JSONException when querying nonce: " + e.getMessage());
    	  e.printStackTrace();
      }

      return nonceAndSessionID;
    }

    
    
    
	
}
