package com.valtevo.me.client_modules.shared.gui.promo;

public interface IPromoController {
	/**
	 * The latest promoinfo that is stored here
	 * @return the newest promoinfo
	 */
	public IPromoInfo getPromoInfo();
	
	/**
	 * Adds a listener that will be called when a new promotion is displayed
	 * @param l the listener to add
	 */
	public void addPromoListener(IPromoListener l);
	
	/**
	 * Counterpart of addPromoListener, which stops new-promo notifications for that listener.
	 */
	public void removePromoListener(IPromoListener l);
	
	/**
	 * Hides one given promo, unlike hideCurrentPromoInfo, which hides whatever is shown.
	 */
	public void hidePromoInfo(IPromoInfo promo);
	
	/**
	 * Hides whatever promo is currently displayed
	 */
	public void hideCurrentPromoInfo();
}
