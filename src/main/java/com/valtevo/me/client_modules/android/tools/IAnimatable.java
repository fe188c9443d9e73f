package com.valtevo.me.client_modules.android.tools;

/**
 * Classes implementing this interface can be registered to the Animator by
 * calling animateMe() with a chosen periodicity. The methods
 * animationStep will be called by the Animator according to the registered periodicity.
 * 
 */
public interface IAnimatable {

	/**
	 * This method will be invoked in regular intervalls according to the value
	 * that was used for registering via animateMe(IAnimatable, int)
	 * 
	 * The thread safety has to be assured by the user implementing this method.
	 * The Method should be fast and quick to handle to run, as it will be invoked by
	 * the animator thread.
	 * 
	 */
	public void animationStep();

}
