/*
 * Takes a batch of incomplete contacts from the controller when the job is built, and asks the
 * social layer to complete them. An empty batch makes the job not ready. When retries run out,
 * each contact gets a fallback picture URL or has its picture cleared before the base class
 * handles the failure.
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.shared.facebook.FacebookConnectionException;
import com.valtevo.trax.shared.io.IHttpRequestor;

import java.io.IOException;
import java.util.Vector;

public class SocialJobPullContacts extends SocialJob {

	private static final int MY_MAX_TRIALS = 3;

	
	private Contact[] myPullContacts;
	
	public SocialJobPullContacts(SocialController fbController) {
		super(fbController);
		// Starts the trial counter at MY_MAX_TRIALS-1, that is 2, instead of the base class value.
		trials = MY_MAX_TRIALS-1;

		extractMyPullContacts();
	}

	private void extractMyPullContacts() {
		// The contacts are removed from the controller here, so from now on this job is the only
		// one holding this batch; at most CONTACT_PULL_MAX_SIZE contacts are taken.
		Vector toPull = socialController.getAndRemoveIncompleteContacts(SocialClientConstants.CONTACT_PULL_MAX_SIZE);
		int count = toPull.size();
		myPullContacts = new Contact[count];
		for(int i=0; i<count; i++)
			myPullContacts[i]=(Contact)toPull.elementAt(i);
	}
	

	
	public void doProcess(SocialWorker facebookWorker, IHttpRequestor httpRequestor) throws IOException, FacebookConnectionException {
		socialController.getSocialLayer().completeContacts(myPullContacts);
	}
	protected void tooManyTrials(SocialWorker w) {
		int l = myPullContacts.length;
		for (int i = 0; i < l; i++) {
			Contact nowContact = myPullContacts[i];
			
			
			// Only idType 2 contacts can get a generated URL. It is built when the current URL is
			// null or shorter than 2 characters, unless the second character of the ID is 'x'.
			// getID() must then have at least two characters, or charAt(1) throws. Contacts of any
			// other id type have their picture URL cleared.
			if(nowContact.getIdType()==2) {
				// the image url contains the ID
				if((nowContact.getPictureUrl()==null || nowContact.getPictureUrl().length()<2) &&
						// ids marked with 'x' get no generated picture url
						nowContact.getID().charAt(1)!='x') {

					nowContact.setPictureUrl("http://graph.facebook.com/"+
							 nowContact.getID()+"/picture");
				}
			}
			else
				nowContact.setPictureUrl(null);
		}
			
		super.tooManyTrials(w);
	}

	protected boolean readyForProcessing() {
		return (myPullContacts.length>0);
	}

	public boolean needsFbConnection() {
		return false;
	}

	public boolean needsAppId() {
		return true;
	}

}
