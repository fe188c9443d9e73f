package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.content_core.CoreChannel;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;

import java.util.Hashtable;
import java.util.Vector;

/**
 * this class is supposed to be able to find channels in a subscriptions-tree structure.
 * each channel can have an arbitrary amount of child-channels.
 *
 */
public class ChannelTraverser
{
	/** used to find channels that are active in hibernation mode */
	private ActiveInHibernateFinder activeInHibernateFinder;
	/** used to find a channel by its feed ID */
	private ByFeedIDCollector byFeedIDFinder;
	/** used to remove listeners from a subscriptions tree */
	private ResultListenerRemover eventListenerRemover;
	
	private ResultSortingListenerRemover eventSortingListenerRemover;
	/** used to collect all the pending {@link CoreChannel} objects from a subscription tree to sleep or resume a content-stack */
	private RequiredServiceCollector requiredServiceCollector;
	/** used to collect the results to store */
	private ResultStoreCollector resultStoreCollector;
	/** used to modify all the positions when the screen size has changed for example */
	private PositionTrigger positionTrigger;
	
	/** temporary vectors for optimized traversal */
	private Vector tmpThisRound = new Vector();
	private Vector tmpNextRound = new Vector();
	
	//----------------- public API ----------------------

	/**
	 * there all-purpose method for iterating over a channels tree. You pass it the tree's root and a {@link IChannelChanger},
	 * which gets executed on every single branch below the root until all are traversed (if you don't stop that manually by returning true).
	 * @param root
	 * @param processor
	 */
	public synchronized void traverseChannels(CoreChannel root, IChannelChanger processor)
	{
		// Breadth-first, level by level, starting with root's children. root itself is never
		// passed to the processor. The two temp vectors are reused across calls instead of being
		// allocated each time.
		tmpThisRound.removeAllElements();
		//collect all childChannels for this round
		CoreChannel[] nowChilds = root.getChildChannels();
		// A null child array means there is nothing to traverse.
		if(nowChilds != null)
		{
			for(int j = 0; j<nowChilds.length; j++)
				tmpThisRound.addElement(nowChilds[j]);
		}
		
		while(tmpThisRound.size()>0)
		{
			tmpNextRound.removeAllElements();
			for(int i = 0; i<tmpThisRound.size(); i++)
			{
				//check/change state of this channel
				CoreChannel nowChannel = (CoreChannel) tmpThisRound.elementAt(i);
				if(processor.processChannel(nowChannel))
				{
					//the user can stop iteration by returning true here
					tmpThisRound.removeAllElements();
					tmpNextRound.removeAllElements();
					break;
				}
				
				//collect all childChannels for this round
				CoreChannel[] childChannels = nowChannel.getChildChannels();
				if(childChannels != null)
				{
					int childCount = childChannels.length;
					for(int j = 0; j<childCount; j++)
						tmpNextRound.addElement(childChannels[j]);
				}
			}
			//swap
			Vector tmp = tmpThisRound;
			tmpThisRound = tmpNextRound;
			tmpNextRound = tmp;
		}
	}
	
	/**
	 * Finds the channel in the tree rooted by rootChannel (including rootChannel) whose ID matches
	 * the subscription ID of the given push event.
	 * @param rootChannel
	 * @param newPushEvent
	 * @return the matching channel, or null if there is none
	 */
	public synchronized CoreChannel findParentChannel(CoreChannel rootChannel, IPushEvent newPushEvent)
	{
		//We simply traverse the tree of channels and check if the id matches.
		//If it doesn't, we return null.
		
		//traverse the tree
		tmpThisRound.removeAllElements();
		// Unlike traverseChannels, the root itself is checked here. Breadth-first order means the
		// shallowest matching channel is returned.
		tmpThisRound.addElement(rootChannel);
		long eventSubID = newPushEvent.getSubscriptionId();
		
		CoreChannel channel;
		while(tmpThisRound.size()>0)
		{
			tmpNextRound.removeAllElements();
			for(int i = 0; i<tmpThisRound.size(); i++)
			{
				//check the ID of this channel
				channel = (CoreChannel) tmpThisRound.elementAt(i);
				//parent found? ---> return
				if(channel.getID() == eventSubID)
				{
					return channel;
				}
				//collect all childChannels for next round
				CoreChannel[] nowChilds = channel.getChildChannels();
				if(nowChilds != null)
				{
					for(int j = 0; j<nowChilds.length; j++)
						tmpNextRound.addElement(nowChilds[j]);
				}
			}
			//swap the rounds
			Vector tmp = tmpThisRound;
			tmpThisRound = tmpNextRound;
			tmpNextRound = tmp;
		}
		return null;
	}
	
	/**
	 * empties the cashes of all child-channels of rootService.
	 * @param rootService
	 */
	public void emptyCashes(CoreChannel rootService)
	{
		IChannelChanger emptyCashes = new IChannelChanger()
		{
			public boolean processChannel(CoreChannel channel)
			{
				channel.emptyCashes();
				return false;
			}
		};
		traverseChannels(rootService, emptyCashes);
	}
	
	/**
	 * Checks if at least one of the CoreChannels attached to the given tree is currently
	 * active in hibernation mode.
	 * @param rootChannel
	 */
	public boolean findActiveInHibernateChannel(CoreChannel rootChannel)
	{
		if(activeInHibernateFinder == null)
		{
			activeInHibernateFinder = new ActiveInHibernateFinder();
		}
		// The finder instance is reused between calls, so its flag must be reset before each
		// traversal.
		activeInHibernateFinder.found = false;
		traverseChannels(rootChannel, activeInHibernateFinder);
		return activeInHibernateFinder.found;
	}
	
	/**
	 * collects all pending channels in the subscription-tree rooted by root which are currently required.
	 * Override {@link CoreChannel#isCurrentlyRequired(boolean)} to change the notion of required services!
	 * @param root
	 * @param sleeping
	 */
	public Vector collectRequiredServices(CoreChannel root, boolean sleeping)
	{
		if(requiredServiceCollector == null)
		{
			requiredServiceCollector = new RequiredServiceCollector();
		}
		requiredServiceCollector.setSleepMode(sleeping);
		// The same Vector instance is returned on every call. The next call empties it, so callers
		// must copy it if they need to keep the contents.
		requiredServiceCollector.clearCollector();
		traverseChannels(root, requiredServiceCollector);
		return requiredServiceCollector.getCollectedServices();
	}
	
	/**
	 * looks for the given listener in the subscriptions-tree rooted by root. All occurences of it
	 * in the data model are removed.
	 * @param root
	 * @param toRemove
	 */
	public void removeResultListener(CoreChannel root, IEventListener toRemove)
	{
		if(eventListenerRemover == null)
		{
			eventListenerRemover = new ResultListenerRemover();
		}
		eventListenerRemover.setToRemove(toRemove);
		traverseChannels(root, eventListenerRemover);
	}
	
	/**
	 * same like {@link #removeResultListener(CoreChannel, IEventListener)}, but removes the listener
	 * from the sorting-listener multiplexers.
	 * @param root
	 * @param toRemove
	 */
	public void removeEventSortingListener(CoreChannel root, Object toRemove)
	{
		if(eventSortingListenerRemover == null)
		{
			eventSortingListenerRemover = new ResultSortingListenerRemover();
		}
		eventSortingListenerRemover.setToRemove(toRemove);
		traverseChannels(root, eventSortingListenerRemover);
	}
	
	/**
	 * triggers resorting of each plugin by its position. Should be called when the screen size changes and the
	 * GUI has to be recalculated.
	 * @param root
	 */
	public void triggerPositionResorting(CoreChannel root)
	{
		if(positionTrigger == null)
		{
			positionTrigger = new PositionTrigger();
		}
		traverseChannels(root, positionTrigger);
	}
	
	public CoreChannel findChannelWithFeedID(CoreChannel root, long feedID)
	{
		if(byFeedIDFinder == null)
		{ 
			byFeedIDFinder = new ByFeedIDCollector();
		}
		// Clears the previous search's result, so null is returned when nothing matches.
		byFeedIDFinder.reset(feedID);
		traverseChannels(root, byFeedIDFinder);
		return byFeedIDFinder.result;
	}
	
	/**
	 * return a vector of all results to store in the tree rooted by rootChannel.
	 * @param rootChannel
	 */
	public Vector collectResultsToStore(CoreChannel rootChannel)
	{
		if(resultStoreCollector == null)
		{
			resultStoreCollector = new ResultStoreCollector();
		}
		// The returned Vector is reused and emptied by the next call.
		resultStoreCollector.clear();
		traverseChannels(rootChannel, resultStoreCollector);
		return resultStoreCollector.getResults();
	}
	
	public void collectResultsWithIds(CoreChannel rootChannel, Hashtable ids, Vector collector)
	{
		// A new processor is made per call. Matches are appended to the caller's collector, which
		// is not cleared first.
		traverseChannels(rootChannel, new ResultsWithIdsCollector(ids, collector));
	}
	
	//------------------------------- internal classes and interfaces ----------------------

	/**
	 * this interface is used by the subscriptions tree iteration methods above. you define your method of
	 * iteration by implementing this interface and overriding the only interesting method processChannel(...).
	 *
	 */
	public interface IChannelChanger
	{
		/**
		 * process a single CoreChannel. Return true if you want to end traversal, or false if you want to continue.
		 * @param channel
		 */
		public boolean processChannel(CoreChannel channel);
	}
	
	/**
	 * internal class to find out if any of the Channels in the tree is active in hibernation mode.
	 * {@link IChannelChanger}'s are used to process the tree in a generic manner.
	 *
	 */
	private class ActiveInHibernateFinder implements IChannelChanger
	{
		public boolean found = false;
		
		public boolean processChannel(CoreChannel channel)
		{
			// Returning true on the first channel required in sleep mode asks the traversal to
			// stop, since one match answers the question.
			boolean result = true;
			if(channel.isCurrentlyRequired(true))
			{
				found = true;
			}
			else
			{
				result = false;
			}
			return result;
		}
	}
	
	private class PositionTrigger implements IChannelChanger
	{
		public boolean processChannel(CoreChannel channel)
		{
			channel.triggerResorting();
			return false;
		}
	}
	
	private class RequiredServiceCollector implements IChannelChanger
	{
		private Vector collector;
		
		private boolean inSleepMode;
		
		public RequiredServiceCollector()
		{
		}
		
		public void clearCollector()
		{
			if(collector == null)
			{
				collector = new Vector();
			}
			else
			{
				collector.removeAllElements();
			}
		}
		
		public Vector getCollectedServices()
		{
			return collector;
		}

		public void setSleepMode(boolean sleepMode)
		{
			inSleepMode = sleepMode;
			
		}
		
		/**
		 * Nothing is removed here. Required channels are appended in breadth-first order.
		 */
		public boolean processChannel(CoreChannel channel)
		{
			//-> add the channel only if it is currently required
			if(channel.isCurrentlyRequired(inSleepMode))
			{
				collector.addElement(channel);
			}
			return false;
		}
	}
	
	/**
	 * processor for use with {@link ChannelTraverser#traverseChannels(CoreChannel, IChannelChanger)}.
	 * this finds the first channel with the given feedID
	 *
	 */
	private class ByFeedIDCollector implements IChannelChanger
	{
		public CoreChannel result = null;
		private long toFind = -123;

		public void reset(long nowToFind)
		{
			this.result = null;
			toFind = nowToFind;
		}
		
		public boolean processChannel(CoreChannel channel)
		{
			boolean matched;
			// Returning true on a match asks traversal to stop, and result holds the matching
			// channel.
			if(channel.getFeedID() == toFind)
			{
				result = channel;
				matched = true;
			}
			else
			{
				matched = false;
			}
			
			return matched;
		} 
	}
	
	/**
	 * processor for use with {@link ChannelTraverser#traverseChannels(CoreChannel, IChannelChanger)}.
	 * This removes the given listener from the result-listener multiplexer of every channel.
	 *
	 */
	private class ResultListenerRemover implements IChannelChanger
	{
		private Object toRemove;
		public void setToRemove(Object toRemove)
		{
			this.toRemove = toRemove;
		}
		public boolean processChannel(CoreChannel service)
		{
			// Applied to every channel below root; the root's own multiplexer is not touched.
			service.getResultListenerMultiplexer().removeListener(toRemove);
			return false;
		}
	}
	
	/**
	 * processor for use with {@link ChannelTraverser#traverseChannels(CoreChannel, IChannelChanger)}.
	 * This removes the given listener from the sorting-listener multiplexer of every channel.
	 *
	 */
	private class ResultSortingListenerRemover implements IChannelChanger
	{
		private Object toRemove;
		public void setToRemove(Object toRemove)
		{
			this.toRemove = toRemove;
		}
		public boolean processChannel(CoreChannel service)
		{
			service.getSortingListenerMultiplexer().removeListener(toRemove);
			return false;
		}
	}
	
	private class ResultStoreCollector implements IChannelChanger
	{
		private Vector collector = new Vector();
		
		public void clear()
		{
			collector.removeAllElements();
		}
		
		public Vector getResults()
		{
			return collector;
		}
		
		public boolean processChannel(CoreChannel channel)
		{
			//process channel
			Vector resultsToStore = channel.getResultsToStore();
			// Each channel's results are appended in reverse of their stored order.
			for(int i = resultsToStore.size()-1; i>=0; i--)
			{
				collector.addElement(resultsToStore.elementAt(i));
			}
			return false;
		}
	}
	
	private class ResultsWithIdsCollector implements IChannelChanger
	{
		private final Hashtable ids;
		private final Vector collector;

		public ResultsWithIdsCollector(Hashtable ids, Vector collector)
		{
			this.ids = ids;
			this.collector = collector;
		}

		
		public boolean processChannel(CoreChannel c)
		{
			c.getResultsWithIds(ids, collector);
			return false;
		}
	}
}
