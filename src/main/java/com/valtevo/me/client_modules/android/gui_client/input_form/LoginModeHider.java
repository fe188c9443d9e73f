/*
 * Shows or hides a view depending on whether the session's current login type is one of the
 * field's required logins, checked again on every PostSession update. Visibility changes are
 * posted to the view's thread. cleanUp drops both references and unregisters from PostSession.
 */
package com.valtevo.me.client_modules.android.gui_client.input_form;

import android.view.View;

import com.valtevo.me.client_modules.shared.gui.input_form.IInputFormField;

public class LoginModeHider implements IOnUpdateListener, ICleanUpAbles
{

	private IInputFormField field;

	private View showHideMe;

	public LoginModeHider(IInputFormField field, View showHideMe)
	{
		this.field = field;
		this.showHideMe = showHideMe;
	}

	public void dataUpdated()
	{
		IInputFormField fieldCopy = this.field;
		if(fieldCopy == null)
		{
			return;
		}
		byte[] logIns = fieldCopy.getRequiredLogins();
		boolean loginFound = false;
		byte loginType = PostSession.getLoginType();
		// An empty required-logins array leaves loginFound false, so the view ends up hidden.
		for(int i = 0; i < logIns.length; i++)
		{
			if(loginType == logIns[i])
			{
				loginFound = true;
				break;
			}
		}

		View showHideMeCopy = showHideMe;
		if(showHideMeCopy != null)
		{
			boolean visible = showHideMeCopy.getVisibility() == View.VISIBLE;
			// A change is posted only when the state differs. The posted runnable re-reads
			// showHideMe because cleanUp may have cleared it before the runnable runs.
			if(loginFound && !visible)
			{
				showHideMeCopy.post(new Runnable(){public void run(){View viewCopy = showHideMe; if(viewCopy != null) viewCopy.setVisibility(View.VISIBLE);};});
			}
			else if(!loginFound && visible)
			{
				showHideMeCopy.post(new Runnable(){public void run(){View viewCopy = showHideMe; if(viewCopy != null) viewCopy.setVisibility(View.GONE);};});
			}
			//else do nothing
		}
	}

	public void cleanUp()
	{
		this.field = null;
		this.showHideMe = null;
		PostSession.removeOnUpdateListener(this);
	}

}
