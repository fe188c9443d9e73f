/*
 * Social channel page whose list starts with a PostNowRow. A click on that row opens the user's
 * profile in ValtevoBrowser when the touch fell on the icon area. Otherwise it prepares
 * PostSession from the page's first event and opens the input form dialog.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen.social_page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.ValtevoBrowser;
import com.valtevo.me.client_modules.android.gui_client.input_form.PostSession;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.AChannelPage;
import com.valtevo.me.client_modules.android.widgets.ADynamicListRow;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.events.Action;
import com.valtevo.me.shared.events.UrlAction;
import com.valtevo.me.shared.events.WebAction;

public class SocialPage extends AChannelPage implements ADynamicListRow.IRowClickListener {

	private PostNowRow postNowRow;
	
    public SocialPage(Context c) {
        super(c, "Local Wall");

        postNowRow = new PostNowRow(c);
        // The page receives the row's clicks through onClicked.
        postNowRow.setRowClickListener(this);
        this.resultListHandler.addPreRow(postNowRow);
    }
    
    protected String getPageTag() {
    	return "locwall";
    }

	/**
	 * The clicked row argument is not consulted; the decision rests on where the last touch-down
	 * landed in postNowRow.
	 */
	public void onClicked(IDynamicListRow clickedRow) {
		if (postNowRow.faceClick()) {
			Intent profileIntent = new Intent(getContext(), ValtevoBrowser.class);
			profileIntent.putExtra("url", PushPluginController.instance().getSocialController().getMyProfileURL());
			profileIntent.putExtra("info", false);
			
			getContext().startActivity(profileIntent);
		}
		else {
			// PostSession is reset before being filled, so data from an earlier post does not
			// carry over.
			try {
				PostSession.reset();
				IPushEvent event = service.getEvents()[0];
				PostSession.setEvent(service.getEvents()[0]);
				UrlAction urlAction = null;
				// If no action matches, PostSession receives a null URL action.
				Action[] actionArray = Utilities.getActionArray(event.getOnExecuteAction());
				//use the first web action with an input form as URL action
				for (int i = 0; i < actionArray.length; i++) {
					if (actionArray[i].getActionType() == PBConstants.ACTION_OPEN_BROWSER){
						if (((WebAction) actionArray[i]).getWebActionType() == PBConstants.WEB_ACTION_FORMULAR){
							urlAction = (UrlAction) actionArray[i];
							break;
						}
					}
				}
				PostSession.setUrlAction(urlAction);
				//open the input form dialog
				((Activity)getContext()).showDialog(ValtevoActivity.DIALOG_ID_INPUT_FORM);
			}
			catch (Exception e) {
				// Any failure, such as a page with no events, is only logged, and the dialog is
				// not shown.
				Log.e("Valtevo", "[SocialPage] Error when trying to start InputForm. Aborted.");
			}
		}	
	}
}
