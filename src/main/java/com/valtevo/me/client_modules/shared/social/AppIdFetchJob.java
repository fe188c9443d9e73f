/*
 * Fetches the app id from a server URL and reports it to the social controller, tracking whether
 * the job is pending through a scheduled flag. doProcess needs the latest real position. Without
 * one it puts itself back on the worker and returns. With one it builds a query string of
 * branding, distinguisher, coordinates and language, sends a GET, joins all response lines into
 * one id and passes it to appIdFetched. preExecute sets the flag, and a successful fetch or
 * undoPreExecution clears it, so isScheduled follows the job's pending state.
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.me.shared.facebook.FacebookConnectionException;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;
import java.util.Arrays;

/**
 * A job to fetch the facebook application id for the branding and an app id
 * distinguisher.
 */
public class AppIdFetchJob extends SocialJob {
    private boolean scheduled = false;
    
    /**
     * Create job instance.
     * 
     * @param socialController
     *            controller in charge
     */
    public AppIdFetchJob(final SocialController socialController) {
        super(socialController);
    }
    
    @Override
    public void doProcess(final SocialWorker facebookWorker,
            final IHttpRequestor httpRequestor) throws IOException,
            FacebookConnectionException {
        final Coord latestRealPosition = PushPluginController.instance()
                .getLatestRealPosition();
        
        // With no position yet, the job is re-added to the worker instead of sending a request
        // without coordinates.
        if (latestRealPosition == null) {
            facebookWorker.addJob(this, false);
        } else {
            final String url = StringProvider.instance()
                    .getURL(IStringProvider.URL_FETCH_APP_ID);
            // Starting the buffer with "?" means the first append adds no '&', giving
            // "?branding=X&appIdDist=Y&lat=..." and so on.
            final StringBuffer params = new StringBuffer("?");
            
            AppIdFetchJob.append(params, "branding", DefaultOptions.BRANDING);
            AppIdFetchJob.append(params, "appIdDist",
                    DefaultOptions.APP_ID_DISTINGUISHER);
            // Concatenating with "" turns the numeric coordinates into strings so they fit
            // append's String parameter.
            AppIdFetchJob.append(params, "lat", "" + latestRealPosition.getLat());
            AppIdFetchJob.append(params, "lng", "" + latestRealPosition.getLon());
            AppIdFetchJob.append(params, "lnk", DefaultOptions.LANGUAGE_CODE);
            
            if (CoreLog.canLogV()) {
                CoreLog.v("[AppIdFetchJob] pulling facebook app id with:");
                CoreLog.v("[AppIdFetchJob]     url: " + url);
                CoreLog.v("[AppIdFetchJob]     post parameters: " + params);
            }
            
            final String[] response = httpRequestor.httpRequestGET(
                    url + params.toString());
            
            // A null or zero-length response raises IOException to the caller, and the scheduled
            // flag keeps the value preExecute gave it.
            if ((response != null) && (response.length >= 1)) {
                if (CoreLog.canLogV()) {
                    CoreLog.v("[AppIdFetchJob] server response: "
                            + Arrays.toString(response));
                }
                
                // Response lines are joined without separators, so a response of ["12", "34"]
                // yields the id "1234".
                final StringBuffer nuAppID = new StringBuffer(response[0]);
                
                for (int i = 1; i < response.length; ++i) {
                    nuAppID.append(response[i]);
                }
                
                socialController.appIdFetched(nuAppID.toString());
                // The flag is cleared here only after the id has been handed to the controller.
                scheduled = false;
            } else {
                throw new IOException("[AppIdFetchJob] empty response!");
            }
        }
    }
    
    @Override
    protected void preExecute() {
        // The flag is set before the parent's preExecute runs, so isScheduled is already true
        // while the job waits.
        scheduled = true;
        super.preExecute();
    }

    @Override
    protected void undoPreExecution() {
        scheduled = false;
        super.undoPreExecution();
    }

    @Override
    protected boolean readyForProcessing() {
        return true;
    }
    
    @Override
    public boolean needsAppId() {
        // This job produces the id passed to appIdFetched, so it reports that it needs no app id
        // itself.
        return false;
    }
    
    @Override
    public boolean needsFbConnection() {
        // The request goes through the plain HTTP requestor and uses no facebook contact data.
        return false;
    }
    
    /**
     * Append a parameter to an url.
     * 
     * @param toEnlarge
     *            url to enlarge
     * @param key
     *            parameter's key
     * @param value
     *            parameter's value
     */
    public static void append(final StringBuffer toEnlarge, final String key,
            String value) {
        // A null value becomes "", so the pair is written as "key=".
        if (value == null) {
            value = "";
        }
        
        // A '&' goes before each pair unless the buffer is empty or already ends in '&' or '?'. An empty
        // buffer gives "a=1", and a second call gives "a=1&b=2".
        if ((toEnlarge.length() > 0)
                && (toEnlarge.charAt(toEnlarge.length() - 1) != '&')
                && (toEnlarge.charAt(toEnlarge.length() - 1) != '?')) {
            toEnlarge.append('&');
        }
        
        toEnlarge.append(key).append('=').append(value);
    }
    
    /**
     * @return true if the job is waiting for execution.
     */
    public boolean isScheduled() {
        return scheduled;
    }
}
