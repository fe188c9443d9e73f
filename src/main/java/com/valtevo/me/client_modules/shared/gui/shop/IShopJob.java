package com.valtevo.me.client_modules.shared.gui.shop;

/**
 * Lists, channels and the suggestions controller are all jobs, so each keeps its own listeners and
 * loading state.
 */
public interface IShopJob {
	/**
	 * @return The type of the task of this job.
	 */
	public byte getJobType();

	/**
	 * @return The current state of progress for this job.
	 */
	public byte getLoadingState();

	/**
	 * Stop notifying the given listener about changes to this job
	 * @param sjl the listener to remove
	 */
	public void removeJobListener(IShopJobListener sjl);

	/**
	 * Drops every listener at once, including ones added by other callers.
	 */
	public void removeAllJobListeners();

	/**
	 * Start notifying the given listener about changes to this job
	 * @param sjl the listener to add
	 */
	public void addJobListener(IShopJobListener sjl);
}
