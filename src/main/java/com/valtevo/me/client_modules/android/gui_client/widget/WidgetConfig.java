package com.valtevo.me.client_modules.android.gui_client.widget;

/**
 * An instance of this class represents the persistent info one wants to store
 * between successive widget updates. Data of this type ist persistently stored
 * for every active widget.
 */
public class WidgetConfig
{

	/** The ID of the widget. */
	private int widgetID = Integer.MIN_VALUE;

	/** Subscription ID of the service. */
	private long serviceID = Long.MIN_VALUE;

	/** The current event index. */
	private int currentEventIndex = 0;

	/** The Service icon URL */
	private String serviceIconUrl = "";

	/** The updateId counter */
	private int updateCounter = 0;

	/** Data of the event shown at the last update. */
	private String lastUpdateEventID = "";
	/**
	 * These start as empty strings, so a fresh config prints and concatenates without null checks.
	 */
	private String lastUpdateHeadline = "";
	private String lastUpdateSnippet = "";
	private String lastUpdateDistance = "";
	private String lastUpdatePosFrom = "";
	private String lastUpdatePicUrl = "";

	/** The time of last interaction with this widget. */
	private long lastInteractionTime = 0;

	/**
	 * Defaults to HORZ. WidgetControlService also falls back to HORZ when this is null.
	 */
	private Orientation lastOrientation = Orientation.HORZ;


	/**
	 * Only the widget ID is set here. serviceID stays Long.MIN_VALUE until setServiceID is called.
	 */
	public WidgetConfig(int widgetID)
	{
		this.widgetID = widgetID;
	}


	/**
	 * Field-by-field copy. The String and enum values are immutable, so sharing them is harmless,
	 * and later setter calls on the copy leave this instance unchanged. Any new field must also be
	 * copied here or clones lose it.
	 */
	public WidgetConfig Clone()
	{
		WidgetConfig ret = new WidgetConfig(widgetID);
		ret.serviceID = serviceID;
		ret.currentEventIndex = currentEventIndex;
		ret.serviceIconUrl = serviceIconUrl;
		ret.updateCounter = updateCounter;
		ret.lastUpdateEventID = lastUpdateEventID;
		ret.lastUpdateHeadline = lastUpdateHeadline;
		ret.lastUpdateSnippet = lastUpdateSnippet;
		ret.lastUpdateDistance = lastUpdateDistance;
		ret.lastUpdatePosFrom = lastUpdatePosFrom;
		ret.lastUpdatePicUrl = lastUpdatePicUrl;
		ret.lastInteractionTime = lastInteractionTime;
		ret.setLastOrientation(getLastOrientation());
		return ret;
	}


	/**
	 * @return the widgetID
	 */
	public int getWidgetID()
	{
		return widgetID;
	}


	/**
	 * @return the serviceID
	 */
	public long getServiceID()
	{
		return serviceID;
	}


	/**
	 * @param serviceID the serviceID to set
	 */
	public void setServiceID(long serviceID)
	{
		this.serviceID = serviceID;
	}


	/**
	 * @param currentEventIndex the currentEventIndex to set
	 */
	public void setCurrentEventIndex(int currentEventIndex)
	{
		// Any int is accepted. WidgetNextService raises this by one on each run, so it can exceed
		// the number of available events.
		this.currentEventIndex = currentEventIndex;
	}


	/**
	 * @return the currentEventIndex
	 */
	public int getCurrentEventIndex()
	{
		return currentEventIndex;
	}


	/**
	 * @return the serviceIconUrl
	 */
	public String getServiceIconUrl()
	{
		return serviceIconUrl;
	}


	/**
	 * @param nuIconUrl the serviceIconUrl to set
	 */
	public void setServiceIconUrl(String nuIconUrl)
	{
		serviceIconUrl = nuIconUrl;
	}


	/**
	 * Gets the update counter.
	 *
	 * @return the update counter
	 */
	public int getUpdateCounter()
	{
		return updateCounter;
	}


	/**
	 * Sets the update counter.
	 *
	 * @param updateCounter
	 *            the new update counter
	 */
	public void setUpdateCounter(int updateCounter)
	{
		this.updateCounter = updateCounter;
	}


	/**
	 * Gets the last update eventID.
	 *
	 * @return the last update eventID
	 */
	public String getLastUpdateEventID()
	{
		return lastUpdateEventID;
	}


	/**
	 * Sets the last update eventID.
	 *
	 * @param lastUpdateEventID
	 *            the new last update eventID
	 */
	public void setLastUpdateEventID(String lastUpdateEventID)
	{
		this.lastUpdateEventID = lastUpdateEventID;
	}


	/**
	 * Gets the last update headline.
	 *
	 * @return the last update headline
	 */
	public String getLastUpdateHeadline()
	{
		return lastUpdateHeadline;
	}


	/**
	 * Sets the last update headline.
	 *
	 * @param lastUpdateHeadline
	 *            the new last update headline
	 */
	public void setLastUpdateHeadline(String lastUpdateHeadline)
	{
		this.lastUpdateHeadline = lastUpdateHeadline;
	}


	/**
	 * Gets the last update snippet.
	 *
	 * @return the last update snippet
	 */
	public String getLastUpdateSnippet()
	{
		return lastUpdateSnippet;
	}


	/**
	 * Sets the last update snippet.
	 *
	 * @param lastUpdateSnippet
	 *            the new last update snippet
	 */
	public void setLastUpdateSnippet(String lastUpdateSnippet)
	{
		this.lastUpdateSnippet = lastUpdateSnippet;
	}


	/**
	 * Gets the last update distance.
	 *
	 * @return the last update distance
	 */
	public String getLastUpdateDistance()
	{
		return lastUpdateDistance;
	}


	/**
	 * Sets the last update distance.
	 *
	 * @param lastUpdateDistance
	 *            the new last update distance
	 */
	public void setLastUpdateDistance(String lastUpdateDistance)
	{
		this.lastUpdateDistance = lastUpdateDistance;
	}


	/**
	 * Gets the last update Sender of the last event
	 *
	 * @return the last update Sender of the last event
	 */
	public String getLastUpdatePosFrom()
	{
		return lastUpdatePosFrom;
	}


	/**
	 * Sets the last update Sender of the last event
	 *
	 * @param p_lastUpdatePosFrom
	 *            the last update Sender the new last update Sender
	 */
	public void setLastUpdatePosFrom(String p_lastUpdatePosFrom)
	{
		lastUpdatePosFrom = p_lastUpdatePosFrom;
	}


	/**
	 * Gets the last update picUrl of current pushEvent
	 *
	 * @return the lastUpdatePicUrl involved picUrl string
	 */
	public String getLastUpdatePicUrl()
	{
		return lastUpdatePicUrl;
	}


	/**
	 * Sets the last update picUrl of current pushEvent
	 *
	 * @param p_lastUpdatePicUrl
	 *            new picUrl String
	 */
	public void setLastUpdatePicUrl(String p_lastUpdatePicUrl)
	{
		lastUpdatePicUrl = p_lastUpdatePicUrl;
	}


	/**
	 * @return the lastInteractionTime
	 */
	public long getLastInteractionTime()
	{
		return lastInteractionTime;
	}


	/**
	 * @param lastInteractionTime the lastInteractionTime to set
	 */
	public void setLastInteractionTime(long lastInteractionTime)
	{
		// Holds System.currentTimeMillis() as written by WidgetNextService. It stays 0 until the
		// first recorded interaction.
		this.lastInteractionTime = lastInteractionTime;
	}


	@Override
	public String toString()
	{
		// Format is widgetID:serviceID(headline), e.g. 12:345(News). Used in log lines.
		return widgetID + ":" + serviceID + "(" + lastUpdateHeadline + ")";
	}


	/**
	 * Null is accepted here. WidgetControlService treats a null orientation as HORZ.
	 */
	public void setLastOrientation(Orientation lastOrientation)
	{
		this.lastOrientation = lastOrientation;
	}


	public Orientation getLastOrientation()
	{
		return lastOrientation;
	}
}
