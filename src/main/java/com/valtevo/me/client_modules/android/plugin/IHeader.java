package com.valtevo.me.client_modules.android.plugin;

import android.view.View;

import com.valtevo.me.client_modules.shared.gui.content.IService;

public interface IHeader {

    /**
     * These button ids are passed to showButton and hideButton. Each value must stay distinct.
     */
    byte BUTTON_TYPE_MAP = 1;
    byte BUTTON_SET_USER_POSITION = 2;
    byte BUTTON_FACEBOOK_LOGIN = 3;
    byte BUTTON_SET_FAVORITE = 4;
    byte BUTTON_UNSET_FAVORITE = 5;

    /**
     * The lifecycle hooks mirror those of IFooter: the view, cleanup, pause and resume.
     */
    View getView();
    void cleanUp();
    void onPause();
    void onResume();

    /**
     * @param showInsteadOfIcon
     *            Text to be shown in the big title
     * @return success
     */
    boolean showTitle(String showInsteadOfIcon);

    /**
     * @param service The <code>IService</code> instance you want to display data about
     * @return success
     */
    boolean showService(IService service);

    /**
     * Shows an image (e.g., a company logo)
     * 
     * @param url
     *            The URL of the image to display
     */
    void showImage(String url);
    
    /**
     * Returns a success flag like the other show methods. showLoadingDone ends the loading
     * display.
     */
    boolean showLoading();
    
    void showLoadingDone();

    /**
     * The flag states whether a calibration warning applies. hideCompassWarning removes the
     * warning separately.
     */
    void compassNeedsCalibration(boolean calibrationNeeded);

    void hideCompassWarning();

    /**
     * Sets a custom icon onClickListener if supported
     * 
     * @param onClickListener
     *            action when the status icon is clicked
     */
    public abstract void setStatusIconClickListener(View.OnClickListener onClickListener);
    
    /**
	 * Display any of the internal buttons, the given <code>OnClickListener</code> is the action when the button is clicked
	 * @param buttonType any of the BUTTON_...
	 * @param clickListener action
	 * @return success
	 */
	boolean showButton(byte buttonType, View.OnClickListener clickListener);

	/**
	 * Hide one of the internal buttons (if shown) that have been defined previously by <code>showButton()</code>.
	 * @param buttonType any of the BUTTON_...
	 */
	void hideButton(byte buttonType);
}
