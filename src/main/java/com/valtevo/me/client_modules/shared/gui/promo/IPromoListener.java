package com.valtevo.me.client_modules.shared.gui.promo;

/**
 * Interface that can be added to an IPromoController to get noticed when a new promotion should be displayed
 *
 */
public interface IPromoListener {
	/**
	 * newPromo fires when a promo should show, and promoRemoved when it is taken away.
	 */
	public void newPromo(IPromoInfo promo);
	public void promoRemoved(IPromoInfo promo);
}
