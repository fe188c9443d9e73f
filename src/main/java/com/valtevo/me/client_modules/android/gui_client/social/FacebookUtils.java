package com.valtevo.me.client_modules.android.gui_client.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.valtevo.me.client_modules.android.gui_client.ValtevoBrowser;
import com.valtevo.me.client_modules.android.tools.AqLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;

/**
 * Helpers for opening Facebook pages from the app.
 */
public class FacebookUtils
{
	/**
	 * Opens the Facebook page in the FB-App if it is installed.
	 * If targetID is empty, the user's own page is shown.
	 */
	public static void showFacebookUserPage(Activity activity, String targetID)
	{
    	AqLog.d("FacebookUtils", "Preparing to Access place page - branding is : " + DefaultOptions.BRANDING);
    	
    	// We prefer the Android Native App (get to the FB Place) if it's been installed
    	Boolean facebookAppInstalled = FacebookLoginDialog.facebookAppAvailable();
	  
    	if (facebookAppInstalled)
    	{
    		String url;		      
	        
    		if (targetID != null && targetID.length() > 0)
    			url = "fb://profile/" + targetID + "/info";
    		else
    			url = "fb://profile";
      
    		Intent nativeFacebookAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    		activity.startActivity(nativeFacebookAppIntent);
    	}
    	else
    	{
    		// With branding "sol2" there is no mobile web fallback.
    		if(	! DefaultOptions.BRANDING.equals("sol2") )
            {    					
    			AqLog.d("FacebookUtils", "Accessing place/user page through FB Mobile Web Site");
    			
    			String fbURL;
    			
    			if (targetID != null && targetID.length() > 0)
                    fbURL = "http://m.facebook.com/profile.php?id=" + targetID;
                else
                    fbURL = "http://m.facebook.com/profile.php";
    			
        		Intent intent = new Intent(activity.getApplicationContext(), ValtevoBrowser.class);
        		intent.putExtra("url", fbURL);
        		intent.putExtra("info" , true);
        		activity.startActivity(intent);
            }
    	}
    }
}
