/*
 * Callbacks for changes to push events inside a parent service: a single changed event tagged with
 * a change-type code, a new event, a removed event, and bulk batches of added and removed events.
 */
package com.valtevo.me.client_modules.shared.gui.content;

public interface IEventListener {

	public byte CHANGE_TYPE_UNSPECIFIED = 0;

	public byte CHANGE_TYPE_CHECKINS = 1;
	
	public byte CHANGE_TYPE_ATTENDINGS = 2;

	public byte CHANGE_TYPE_COMMENTS = 3;

	public byte CHANGE_TYPE_FAVORITE = 4;

	public byte CHANGE_TYPE_CONTENT_BLOCKS = 5;

	public byte CHANGE_TYPE_READ = 6;
	
	public byte CHANGE_TYPE_ADDRESS = 7;

	/**
	 * changeType takes one of the CHANGE_TYPE codes above, with 0 for an unspecified change.
	 */
	public void handleEventChanged(IPushEvent changedEvent, IService parentService, byte changeType);
	public void handleNewEvent(IPushEvent newEvent, IService parentService);
	public void handleBulkEventChange(IService parentService, IPushEvent[] added, IPushEvent[] removed);
	public void handleEventRemoved(IPushEvent removedEvent, IService parentService);
}
