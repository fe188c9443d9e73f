package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.content_core.CoreChannel;
import com.valtevo.me.client_modules.shared.gui.ILogger;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.trax.shared.content.personal.PersonalService;
import com.valtevo.trax.shared.io.HttpResponseException;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.json.JSONArray;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.io.IOException;
import java.util.Vector;

/**
 *
 * Job of this class is to work on and modify CoreChannels with data from the server.
 * It uses the provided IHttpRequestor to communicate with the server.
 * 
 * Please note that after the (successful) execution of annotate(...), the calling client should make sure to call 
 * postAnnotate() to notifiy those clients that registered themselves, that this CoreChannel was annotated!
 *
 */
public class ChannelAnnotator
{
	/**
	 * Poll interval, in milliseconds, while an agent waits for init() to supply the HTTP
	 * requestor.
	 */
	protected static final int INIT_SLEEP_DELAY_MS = 1000;
	
	/**
	 * Delay before a rescheduled agent runs again. Used for missing user name, IOException and
	 * empty response alike.
	 */
	private static final int TIME_BEFORE_RETRIAL_MS = 5000;
	/**
	 * Only IOExceptions count toward this limit. The agent gives up once trials exceeds it, so it
	 * makes 51 failed attempts before aborting.
	 */
	private static final int BULK_MAX_TRIALS = 50;
	
	private final PushPluginController pushPluginController;
	
	/** Reference to the thread this class as an agent (!) is running in. This is used for scheduling */
	private SingleCPUThread annotationThread;
	/** this is a {@link Vector} of {@link IContentStackElement}s that know what to do with annotated {@link CoreChannel} objects. */
	private Vector contentControllers;
	/** The {@link Vector} containing all the {@link IPostAnnotator}s that get called when annotation was successfully finished */
	private Vector postAnnotators;
	/** requestor used to send HTTP requests */
	private IHttpRequestor httpRequestor;
	/** Number of annotation-agents that still have to finish their tasks before the last annotation is deemed complete */
	private int waitingAgents = 0;
	/** shut-down reguest */
	private boolean killed;
	/** Jobs that should be processed when the agent is ready (e.g. has the httpRequestor) */
	private Vector preInitJobs;
	
	
	/** 
	 * public constructor
	 */
	public ChannelAnnotator(PushPluginController pushPluginController)
	{
		this.contentControllers = new Vector();
		this.postAnnotators = new Vector();
		this.pushPluginController = pushPluginController;
		killed = false;
		preInitJobs = new Vector();
	}
	
	
	/**
	 * This initializes this class for the actual job.
	 */
	public void init(IHttpRequestor httpRequestor, SingleCPUThread annotationThread)
	{
		//init this annotator
		this.httpRequestor = httpRequestor;
		this.annotationThread = annotationThread;
		processPreInitJobs();
	}
	
	public void addContentController(IContentStackElement nuContentController)
	{
		// Duplicates, as judged by Vector.contains (equals), are ignored, so a controller is never
		// asked twice per channel.
		if(!contentControllers.contains(nuContentController))
		{
			contentControllers.addElement(nuContentController);
		}
	}
	
	public void addPostAnnotator(IPostAnnotator postAnnotator)
	{
		// Duplicates are ignored, so postAnnotate never notifies the same listener twice.
		if(!postAnnotators.contains(postAnnotator))
		{
			postAnnotators.addElement(postAnnotator);
		}
	}
	
	private void processPreInitJobs()
	{
		if(preInitJobs.size()>0)
		{
			CoreLog.e("[ChannelAnnotator] Tried to process pre-init jobs. NOT SUPPORTED ANYMORE!");
		}
	}
	
	/**
	 * Schedules the meta-data of the given services to be pulled from the server in chunks of
	 * DefaultOptions.ANNOTATION_CHUNK_SIZE, each chunk handled by its own agent.
	 * @param toPull
	 */
	public void addChannelsToAnnotate(PersonalService[] toPull, String optionalAlternativeURL)
	{
		//collect data if necessary
		if(toPull.length<=0)
		{
			//if there's no channel to pull, finish immediately (to run stack-updates etc.)
			annotationThread.execute(new Runnable()
			{
				// An empty request still signals completion, asynchronously on the annotation
				// thread, so stack updates run as they would after a real pull.
				public void run()
				{
					pushPluginController.lastAnnotationComplete();
				}
			});
			return;
		}
		
		//do the actual pull
		final int length = toPull.length;
		// One agent per chunk, starting at i. Example: 25 services with a chunk size of 10 give
		// agents at 0, 10 and 20; the last covers 20..24. waitingAgents must be raised before
		// execute so an early-finishing agent cannot see a count of zero.
		for(int i = 0; i<length; i+=DefaultOptions.ANNOTATION_CHUNK_SIZE)
		{
			//collect job
			BulkAnnotationAgent nuAgent = new BulkAnnotationAgent(toPull, i, optionalAlternativeURL);
			//execute job
			synchronized(this)
			{
				waitingAgents++;
			}
			annotationThread.execute(nuAgent);
		}
	}
	
	public void forceRepull(CoreChannel prevChannel)
	{
		//reset lastTransactionID
		int lastTransactionID = prevChannel.getLastTransactionID();
		// The stored ID drops by one, so it no longer equals the requested ID. After a successful
		// annotation it is set back to the requested value.
		prevChannel.setLastTransactionID(lastTransactionID-1);
		//add channel
		PersonalService forcedUpdate = new PersonalService(prevChannel.getID(), lastTransactionID);
		addChannelsToAnnotate(new PersonalService[] {forcedUpdate}, null);
	}
	
	public void shutDown()
	{
		killed = true;
	}

	/**
	 * This method should only be called after it was checked that the response isn't empty.
	 * @param response
	 * @return the parsed array, or null if the response was no valid JSONArray
	 */
	public JSONArray interpretServerResponseJSON(String[] response)
	{
		//collect string from the server
		StringBuffer sb = new StringBuffer(response[0]);
		// Response lines are joined without any separator before parsing. The caller must pass at
		// least one element, because response[0] is read unconditionally.
		for(int i = 1; i<response.length; i++)
		{
			sb.append(response[i]);
		}
		
		//interpret the string as a JSONArray
		JSONArray array;
		try
		{
			array = new JSONArray(sb.toString());
		}
		catch(JSONException e)
		{
			System.err.println("[ChannelAnnotator] response from server was no valid JSONArray! "+e.getMessage());
			e.printStackTrace();
			//fail
			array = null;
		}
		
		return array;
	}
	
	/**
	 * all post-annotators get this method called so that they can do whatever they need to do
	 * after the channel was annotated.
	 * @param annotatedChannel
	 */
	public void postAnnotate(CoreChannel annotatedChannel)
	{
		int annotators = postAnnotators.size();
		// Listeners are notified in reverse order of registration.
		for(int i = annotators-1; i>=0; i--)
		{
			((IPostAnnotator)postAnnotators.elementAt(i)).postAnnotateChannel(annotatedChannel);
		}
	}
	
	//-------------------- interal classes --------------------
	
	private class BulkAnnotationAgent implements Runnable
	{
		private int trials = 0;
		
		private final PersonalService[] toAnnotate;
		
		private final int startIndex;
		private final String optionalAlternativeURL;
		
		public BulkAnnotationAgent(PersonalService[] jobs, int startIndex, String optionalAlternativeURL)
		{
			toAnnotate = jobs;
			this.startIndex = startIndex;
			this.optionalAlternativeURL = optionalAlternativeURL;
		}
		
		/**
		 * waitingAgents only drops when execute() reports the job finished. Rescheduled runs leave
		 * it untouched, and the agent that brings it to zero fires lastAnnotationComplete.
		 */
		public void run()
		{
			if(execute())
			{
				boolean last;
				synchronized(ChannelAnnotator.this)
				{
					waitingAgents--;
					last = waitingAgents<=0;
				}
				if(last)
				{
					pushPluginController.lastAnnotationComplete();
				}
			}
		}
		
		private String[] pullServerResponse() throws HttpResponseException, IOException
		{		

			// wait until init() has provided the requestor:
			while (httpRequestor == null)
			{
				//waint and try again;
				try
				{
					// Blocks this agent's thread until init() has run. Interruptions are swallowed
					// and waiting continues.
					Thread.sleep(INIT_SLEEP_DELAY_MS);
				}
				catch (InterruptedException e)
				{
				}
			}
			//build and send request
			String bulkMetaDataUrl = StringProvider.instance().getURL(IStringProvider.URL_SERVICE_META_DATA);
			
			
			StringBuffer postString = new StringBuffer("id=");
			postString.append(toAnnotate[startIndex].getSubscriptionId());
			// Clamped to the array length, so the last chunk may be shorter than
			// ANNOTATION_CHUNK_SIZE.
			int end = Math.min(startIndex+DefaultOptions.ANNOTATION_CHUNK_SIZE, toAnnotate.length);
			for(int j = startIndex+1; j<end; j++)
			{
				postString.append("|");
				postString.append(toAnnotate[j].getSubscriptionId());
			}
			
			if(CoreLog.canLogV())
			{
				CoreLog.v("[ChannelAnnotator] Pulling channels "+startIndex+" to "+end);
			}
			
			bulkMetaDataUrl = bulkMetaDataUrl.concat("?");
			// The '|' separators are URL-encoded. Example: ids 5, 7, 9 become "id=5|7|9", then
			// "id=5%7C7%7C9".
			bulkMetaDataUrl = bulkMetaDataUrl.concat(Utilities.replaceAll(postString.toString(), "|", "%7C"));
			
			//add the device ID
			String deviceString = pushPluginController.getDeviceString();
			if(deviceString != null)
			{
				//add devicestring
				bulkMetaDataUrl = bulkMetaDataUrl.concat("&").concat("device=");
				bulkMetaDataUrl = bulkMetaDataUrl.concat(deviceString);
			}
			//add default language
			bulkMetaDataUrl = bulkMetaDataUrl.concat("&").concat("language").concat("=");
			bulkMetaDataUrl = bulkMetaDataUrl.concat(DefaultOptions.LANGUAGE_CODE);
			//add username
			String userName = pushPluginController.getUserName();
			
			String[] response;
			// Without a user name no request is sent. The null return makes execute() reschedule
			// without counting a trial.
			if(userName != null && userName.length()>=1)
			{
				bulkMetaDataUrl = bulkMetaDataUrl.concat("&").concat("traxUsername").concat("=").concat(userName);
				response = httpRequestor.httpRequestGET(bulkMetaDataUrl);
			}
			else
			{
				CoreLog.w("[ChannelAnnotator] Mising userName! Rescheduling...");
				response = null;
			}
			return response;
		}
		
		/**
		 * returns true if this job may be removed from the queue.
		 */
		private boolean execute()
		{
			if(toAnnotate.length <= 0)
			{
				return true;
			}
			
			//make sure userName is not null (to avoid NPE)
			String userName = pushPluginController.getUserName();
			// Rescheduling here does not increment trials, so a missing user name retries every
			// TIME_BEFORE_RETRIAL_MS with no upper bound.
			if(userName == null || userName.length()<1)
			{
				annotationThread.executeLater(this, TIME_BEFORE_RETRIAL_MS);
				return false;
			}
			
			// Returning true counts this agent as finished, so overall completion is still
			// signalled after giving up.
			if(trials>BULK_MAX_TRIALS)
			{
				CoreLog.w("BULK-AnnotationAgent: Max amount of retrials reached. Aborting!");
				return true;
			}
			
			String[] response;
			JSONArray jsonChannels;
			
			//pull server response
			try
			{
				response = pullServerResponse();
			}
			catch (IOException e)
			{
				if(CoreLog.canLogW()) CoreLog.w("IOException during loading of BULK meta-data "+e.getMessage()+"! Rescheduling ...");
				//reschedule the job in 5 seconds.
				trials++;
				annotationThread.executeLater(this, TIME_BEFORE_RETRIAL_MS);
				return false;
			}
			
			// An empty response is retried but not counted toward BULK_MAX_TRIALS.
			if(response == null||response.length<1)
			{
				if(CoreLog.canLogW()) CoreLog.w("[ChannelAnnotator] Server response was empty! Rescheduled.");
				//reschedule the job in 5 seconds.
				annotationThread.executeLater(this, TIME_BEFORE_RETRIAL_MS);
				return false;
			}
			//log,if necessary
			if(CoreLog.canLogV())
			{
				logResponse(response);
			}
			//interpret JSON
			jsonChannels = interpretServerResponseJSON(response);

			//check correctness
			if(jsonChannels == null||jsonChannels.length() <= 0)
			{
				// Unparseable or empty JSON is treated as finished, not retried.
				if(CoreLog.canLog(ILogger.ERROR)) CoreLog.log(ILogger.ERROR, "[ChannelAnnotator] The JSONchannels were parsed empty. aborted!");
				return true;
			}
			
			//the response should be o.k. finally
			try
			{
				int channelCount = jsonChannels.length();
				CoreChannel annotatedChannel;
				// A shutdown stops processing of the remaining channels, but the agent still
				// reports itself finished.
				for(int i = 0; i<channelCount&&!killed; i++)
				{
					//get FeedID & Id of subscription
					JSONObject currentChannelJSON = jsonChannels.getJSONObject(i);
					if(!currentChannelJSON.has("id"))
					{
						if(CoreLog.canLogW()) CoreLog.w("[ChannelAnnotator] Ignoring response because of missing ID: "+currentChannelJSON);
						continue;
					}
					long currentSubscriptionID = currentChannelJSON.getLong("id");
					//ensure this subscription is contained in the annotated array
					boolean found = false;
					
					//check if this was the last channel in the response
					boolean isLastChannel;
					// Based on position in the response. An entry later skipped for a missing id
					// can still be the one flagged as last.
					if(i == channelCount-1)
					{
						isLastChannel = true;
					}
					else
					{
						isLastChannel = false;
					}
					
					//loop
					PersonalService nowAnnotated;
					int annotateCount = toAnnotate.length;
					// Searches the whole toAnnotate array, not just this agent's chunk. j is the
					// index into that full array, and only the first matching service is used.
					for(int j = 0; j<annotateCount&&!found&&!killed; j++)
					{
						nowAnnotated = toAnnotate[j];
						//once found, send the data off to all interested listeners
						if(nowAnnotated.getSubscriptionId() == currentSubscriptionID)
						{
							found = true;

							//iterate over all attached contentStackElements in the order of addition (from the start) and
							//let them annotate the channel.
							boolean consumed = false;
							// Controllers are asked in registration order. The first one that
							// returns a channel owns it, and later ones are not asked.
							for(int k = 0; k<contentControllers.size(); k++)
							{
								annotatedChannel = ((IContentStackElement)contentControllers.elementAt(k)).annotate(nowAnnotated, currentChannelJSON, j, isLastChannel);
								//if the contentstack element returns a CoreChannel here, it has deemed itself responsible for
								//this channel and annotated it accordingly. In this case, let's move on to the next channel
								//in the queue instead of asking for all the rest.
								if(annotatedChannel!=null)
								{
									//Annotation is complete - remember the transactionID that was used for annotation so that no
									//channel is requested twice.
									annotatedChannel.setLastTransactionID(nowAnnotated.getTransactionId());
									// Listeners are notified here for every annotated channel.
									postAnnotate(annotatedChannel);
									consumed = true;
									break;
								}
							}
							
							if(!consumed&&CoreLog.canLog(ILogger.WARNING))
							{
								CoreLog.log(ILogger.WARNING, "[ChannelAnnotator] no annotator deemed itself responsible dor this channel: "+currentChannelJSON);
							}
						}
					}
					if(!found)
					{
						CoreLog.log(ILogger.ERROR, "[ChannelAnnotator] got a response for a not-requested id: "+currentSubscriptionID);
					}
				}
			}
			catch(JSONException je)
			{
				// A JSON error drops the rest of this response. Channels already annotated keep
				// their changes, and the agent still counts as finished.
				System.err.println("[ChannelAnnotator] JSONException when interpreting result: "+je.getMessage()+". aborted.");
				je.printStackTrace();
			}
			return true;
		}
		
		private void logResponse(String[] response)
		{
			for(int i = 0; i<response.length; i++)
			{
				// Index padded to four digits, e.g. 42 becomes "0042".
				CoreLog.log(ILogger.VERBOSE, "[ChannelAnnotator]<received line "+i/1000+(i%1000)/100+(i%100)/10+i%10+">: "+response[i]);
			}
		}
	}
}
