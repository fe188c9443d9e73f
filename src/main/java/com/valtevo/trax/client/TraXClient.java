/*
 * Builds and runs the client side of the tracking system. Every component shares one worker
 * thread, which init starts only after wiring the position pipeline: provider manager → filter
 * container → PositionMonitor. Restored analytics events are loaded at construction, and setUser,
 * called once, creates the server connection and the API invoker, which stay null until then.
 * Shutdown queues provider and connection stoppers plus clean-up tasks on the worker thread,
 * handing over this client, whose run() performs the save tasks and publishes the shut-down
 * status. Every status change is pushed to the optional listener.
 */
package com.valtevo.trax.client;

import com.valtevo.trax.client.content.ContentDeliveryManager;
import com.valtevo.trax.client.io.IConnectionFactory;
import com.valtevo.trax.client.positiontrack.CellIDPositionSmoother;
import com.valtevo.trax.client.positiontrack.IPositionFilter;
import com.valtevo.trax.client.positiontrack.IPositionProviderFactoryFactory;
import com.valtevo.trax.client.positiontrack.PositionFilterContainer;
import com.valtevo.trax.client.positiontrack.PositionProviderManager;
import com.valtevo.trax.client.saps.ContentDeliveryManager_SAP_ConnectionControl;
import com.valtevo.trax.client.saps.IConnectionControl;
import com.valtevo.trax.client.saps.IContentDeliveryClient;
import com.valtevo.trax.client.saps.PositioningControl;
import com.valtevo.trax.client.saps.TraXStatus;
import com.valtevo.trax.client.saps.TraXStatusListener;
import com.valtevo.trax.shared.analytics.ClientEventQueue;
import com.valtevo.trax.shared.io.ISerialisorFactory;
import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.io.SerialisorFactoryFactory;
import com.valtevo.trax.shared.io.logging.TraXLog;
import com.valtevo.trax.shared.saps.HandleManager;
import com.valtevo.trax.shared.saps.NonBlockingOrBlockingTraXAPI_SAP_App;
import com.valtevo.trax.shared.security.IBaseSecurityFunctionsProvider;
import com.valtevo.trax.shared.threadpool.AlwaysNewThreadStarter;
import com.valtevo.trax.shared.threadpool.ClientTraXAPIInvoker;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class TraXClient implements Runnable, ITraXClient {
	/**
	 * Shared worker thread; content delivery set-up and saveToStorage batches are queued on it
	 * with execute.
	 */
	private SingleCPUThread singleCPUThread;
	private AlwaysNewThreadStarter alwaysNewThreadStarter;	
	private CommToServer comm;
	/**
	 * Set by shutdown and read by isShutdown; nothing here resets it.
	 */
	private boolean shutDown = false;
	private TraXStatus status = new TraXStatus();
	private TraXStatusListener statusListener;
	/**
	 * Created lazily by addCleanUpTask; init registers AnalyticsStorer first, so at shutdown the
	 * analytics queue is stored after the provider and connection stoppers.
	 */
	private Vector cleanUpTasks;
	/**
	 * Created lazily; run in batches by saveToStorage and again by run() during shutdown when
	 * saveTOStorageOnShutdown holds.
	 */
	private Vector saveToStorageTasks; 
	private IConnectionFactory conFac;
	private PositionMonitor pm;
	private PositionProviderManager ppm;
	private HandleManager hm = new HandleManager(); 
	/**
	 * Defaults to true, so shutdown() saves; shutdown(false) overwrites it before run() reads it.
	 */
	private boolean saveTOStorageOnShutdown = true;
	private ContentDeliveryManager cm;
	private ClientEventQueue analyticsEventQueue;
	private IPlatformHandler platformHandler;
	private IStorageHandler storageHandler;	
	private PositionFilterContainer positionFilterContainer;
	
	//constructors start	
	public TraXClient(IConnectionFactory conFac, IPositionProviderFactoryFactory posfacfac, ISerialisorFactory serialisorFactory, IBaseSecurityFunctionsProvider baseSecurityFunctions,IPlatformHandler platformHandler, IStorageHandler storageHandler, String blankCellIdServletURL) {
		singleCPUThread = new SingleCPUThread();
		alwaysNewThreadStarter = new AlwaysNewThreadStarter();
		// Both thread objects must exist before init, because init hands singleCPUThread to the
		// pipeline components and then starts it.
		init(conFac, posfacfac, serialisorFactory, baseSecurityFunctions,platformHandler, storageHandler, blankCellIdServletURL);
	}

	public TraXClient(IConnectionFactory conFac, IPositionProviderFactoryFactory posfacfac, ISerialisorFactory serialisorFactory, IBaseSecurityFunctionsProvider baseSecurityFunctions, String blankCellIdServletURL) {
		singleCPUThread = new SingleCPUThread();
		alwaysNewThreadStarter = new AlwaysNewThreadStarter();
		// With null handlers, readOldAnalyticsQueue and storeAnalyticsEventQueue skip all storage
		// unless setStorageHandler supplies one later.
		init(conFac, posfacfac, serialisorFactory, baseSecurityFunctions,null,null, blankCellIdServletURL);
	}

	public TraXClient(String applicationId, String userId, IConnectionFactory conFac, IPositionProviderFactoryFactory posfacfac, ISerialisorFactory serialisorFactory, IBaseSecurityFunctionsProvider baseSecurityFunctions, IPlatformHandler platformHandler, IStorageHandler storageHandler, String blankCellIdServletURL) {
		singleCPUThread = new SingleCPUThread();
		alwaysNewThreadStarter = new AlwaysNewThreadStarter();
		init(conFac, posfacfac, serialisorFactory, baseSecurityFunctions, platformHandler, storageHandler, blankCellIdServletURL);
		// setUser must follow init, since CommToServer needs the pm, conFac and security values
		// that init assigns.
		setUser(applicationId, userId);
	}

	public TraXClient(String applicationId, String userId, IConnectionFactory conFac, IPositionProviderFactoryFactory posfacfac, ISerialisorFactory serialisorFactory, IBaseSecurityFunctionsProvider baseSecurityFunctions, String blankCellIdServletURL) {
		singleCPUThread = new SingleCPUThread();
		alwaysNewThreadStarter = new AlwaysNewThreadStarter();
		init(conFac, posfacfac, serialisorFactory, baseSecurityFunctions, null, null, blankCellIdServletURL);
		setUser(applicationId, userId);
	}
	//constructors end		
	
	public SingleCPUThread getSingleCPUThread() {
		return singleCPUThread;
	}

	public AlwaysNewThreadStarter getAlwaysNewThreadStarter() {
		return alwaysNewThreadStarter;
	}
	
	private void init(IConnectionFactory conFac, IPositionProviderFactoryFactory posfacfac, ISerialisorFactory serialisorFactory, IBaseSecurityFunctionsProvider baseSecurityFunctions, IPlatformHandler platformHandler, IStorageHandler storageHandler, String blankCellIdServletURL) {
		// A null handler only skips the assignment; the field then keeps its default null.
		security = baseSecurityFunctions;
		if (platformHandler != null)
		this.platformHandler = platformHandler;
		if (storageHandler != null)
		this.storageHandler = storageHandler;

		// The factory must be set before readOldAnalyticsQueue, which fetches it through
		// SerialisorFactoryFactory.getInstance().
		SerialisorFactoryFactory.setISerialisorFactory(serialisorFactory);
		
		analyticsEventQueue = new ClientEventQueue();
		// Registering the storer before reading means events restored here are written back at
		// shutdown.
		addCleanUpTask(new AnalyticsStorer());
		readOldAnalyticsQueue();
		
		// PositionMonitor is the end of the pipeline; the filter container forwards to it and the
		// provider manager feeds the filter container.
		pm = new PositionMonitor(hm, singleCPUThread);
		// The smoother reports to the filter container, the same stage the provider manager feeds.
		CellIDPositionSmoother smoothie = new CellIDPositionSmoother(singleCPUThread);
		positionFilterContainer = new PositionFilterContainer(singleCPUThread);
		positionFilterContainer.setNextInPipeline(pm);
		smoothie.setListener(positionFilterContainer);
		ppm = new PositionProviderManager(singleCPUThread, positionFilterContainer, this, posfacfac, blankCellIdServletURL);
		// The position monitor can adjust provider efficiency through the provider manager.
		pm.setEfficiencyControl(ppm);		
		this.conFac = conFac;		
		// The worker thread is started last, once every component it serves exists.
		this.alwaysNewThreadStarter.execute(singleCPUThread);		
	}
	
	private void readOldAnalyticsQueue() {		
		if (storageHandler != null) {
			try {			
			// A null result means nothing was stored, and the queue stays as created.
			byte[] analQueueBytes = storageHandler.read(TraXClient.ANALYTICS_QUEUE_STORAGE_NAME);			
			if (analQueueBytes != null) {
				ByteArrayInputStream bin = new ByteArrayInputStream(analQueueBytes);
				DataInputStream in = new DataInputStream(bin);
				Serialisor s = SerialisorFactoryFactory.getInstance().createInstance(in ,null);
				// After deserialising, the stored entry is overwritten with null so the same
				// events are not restored twice.
				analyticsEventQueue.deserialize(s);
				//clean up
				storageHandler.store(ANALYTICS_QUEUE_STORAGE_NAME, null);				
			}
			} catch (Exception e) {
				// Any exception, including one from deserialisation, is only logged; construction
				// continues with whatever the queue holds.
				TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[TraxClient] Couldnt read from store " + ANALYTICS_QUEUE_STORAGE_NAME + ". But will continue without error.", e);
			}
		}
	}
	
	public IPlatformHandler getPlatformHandler() {
		return platformHandler;
	}

	public void setPlatformHandler(IPlatformHandler platformHandler) {
		this.platformHandler = platformHandler;
	}
	
	public void addPositionFilter(IPositionFilter nuPositionFilter) {		
		// The filter is handed over asynchronously, so it may not be in place when this returns.
		positionFilterContainer.addPositionFilterAsynch(nuPositionFilter);
	}

	public IStorageHandler getStorageHandler() {
		return storageHandler;
	}

	public void setStorageHandler(IStorageHandler storageHandler) {
		this.storageHandler = storageHandler;
	}
	
	
	
	/**
	 * can be only set once!
	 * this sets the commToServer object and thus sets the correct credentials
	 * for outbound communication
	 * @param userId
	 */
	public void setUser(String applicationId, String userId) {
		// A second call throws rather than replacing the connection and the API invoker built on
		// it.
		if (comm != null) {
			throw new RuntimeException("user already set, can set user only once.");
		}
		comm = new CommToServer(applicationId, userId, pm, hm, conFac, security, this);
		comm.setAnalyticsEventQueue(analyticsEventQueue);
		RemoteOrLocal rol = new RemoteOrLocal(this.comm, pm, this.comm);
		// Until this runs, getNonBlockingOrBlockingTraXAPI_SAP_App and getConnectionControl return
		// null.
		outerApi = new ClientTraXAPIInvoker(rol, singleCPUThread);		
	}
	
	/**
	 * Hands a new user name to the connection, e.g. after new credentials; the next connection
	 * uses it.
	 */
	public void changeUser(String userId) {
		// Requires setUser first; with comm still null this throws NullPointerException.
		comm.changeUserId(userId);
	}
	
	public void shutdown(boolean saveToStorage) {
		this.shutDown = true;
		this.saveTOStorageOnShutdown = saveToStorage;
		boolean stopComm = false;
		if (comm != null) {
			stopComm = true;
		}
		int l;
		if (cleanUpTasks == null) {
			l = 0;	
		} else {
			l = cleanUpTasks.size();
		}
		// One slot for the provider stopper, one for the connection stopper when a user is set,
		// and one per clean-up task; with two tasks and a user set, length is 2+1+1=4.
		Runnable[] tasks = new Runnable[ l+1+(stopComm?1:0) ];
		int index = 0;
		// Order is provider stopper, then connection stopper, then clean-up tasks in registration
		// order.
		tasks[index++] = this.ppm.getStopper();
		if (stopComm) {
			tasks[index++] = this.comm.getStopper();
		}
		for (int i = 0; i < l; i++) {
			tasks[index++] =(Runnable) cleanUpTasks.elementAt(i);
		}
		// Passes this client as the Runnable whose run() does the final saving and status update.
		singleCPUThread.die(tasks, this);
	}
	
	public void shutdown() {
		shutdown(true);
	}
	
	private void storeAnalyticsEventQueue() {
		if (storageHandler != null) {
			try {
				// The bytes go under the same key readOldAnalyticsQueue reads on the next start;
				// only IOException is caught here.
				byte[] data = analyticsEventQueue.getAndCleanData();
				storageHandler.store(ANALYTICS_QUEUE_STORAGE_NAME, data);
			} catch (IOException e) {
				TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[TraxClient] Couldnt save to store " + ANALYTICS_QUEUE_STORAGE_NAME + ". But will continue without error.", e);
			}
		}
	}
	
	public void run()  {
		// Skips saving when shutdown(false) was called or no save tasks were registered.
		if (saveTOStorageOnShutdown && saveToStorageTasks != null) {
			int l = saveToStorageTasks.size();
			for (int i = 0; i < l; i++) {
				((Runnable)saveToStorageTasks.elementAt(i)).run();
			}
		}				
		// The shut-down flag is published to the listener even when nothing was saved.
		status.setShutDown(true);
		notifyStatus();
	}
	
	public void addCleanUpTask(Runnable task) {
		if (cleanUpTasks == null) {
			cleanUpTasks = new Vector();
		}
		cleanUpTasks.addElement(task);
	}
	
	public synchronized void addSaveToStorageTask(Runnable task) {
		if (this.saveToStorageTasks == null) {
			saveToStorageTasks = new Vector();
		}
		saveToStorageTasks.addElement(task);
	}

	public synchronized void saveToStorage() {
		if (saveToStorageTasks != null) {
			int l = saveToStorageTasks.size();
			// Copying under the lock fixes the batch, so tasks added later are not part of it and
			// the Vector is not walked on the worker thread.
			Runnable[] tasks = new Runnable[l];
			for (int i = 0; i < l; i++) {
				tasks[i] =(Runnable) saveToStorageTasks.elementAt(i);
			}
			// The copy runs later on the worker thread, not on the caller's.
			singleCPUThread.execute(new SaveAllToStorage(tasks));
		}
	}
	
	private class SaveAllToStorage implements Runnable {
		private Runnable[] tasks; 
		
		public SaveAllToStorage(Runnable[] tasks) {
			this.tasks = tasks;
		}
		
		public void run() {
			int l = tasks.length;
			for (int i = 0; i < l; i++) {
				tasks[i].run();					
			}
		}
	}
	
	public PositioningControl getPositioningControl() {		
		return ppm;
	}	
	
	public PositionMonitor getPositionMonitor() { 
		return pm;
	}
	
	public IConnectionControl getConnectionControl() {
		return comm;
	}
	
	private ClientTraXAPIInvoker outerApi;

	public NonBlockingOrBlockingTraXAPI_SAP_App getNonBlockingOrBlockingTraXAPI_SAP_App() {
		return outerApi;
	}
	
	public HandleManager getHandleManager() {
		return hm;
	}
	
	public void setStatusListener (TraXStatusListener l) {
		this.statusListener = l;
	}
	
	public TraXStatus getStatus() {
		return status;
	}
	
	public void setContentDeliveryClient(IContentDeliveryClient client) {
		// The manager is built on the worker thread, so cm and comm are touched there.
		singleCPUThread.execute(new ContentDeliveryClientSetter(client, this));
	}
	
	private class ContentDeliveryClientSetter implements Runnable {
		private IContentDeliveryClient client;
		private ITraXClient tc;
		
		public ContentDeliveryClientSetter(IContentDeliveryClient contentDeliveryClient, ITraXClient tc) {
			this.client = contentDeliveryClient;
			this.tc = tc;
		}
		
		public void run() {
			// Needs comm, so setUser must have been called before this runs.
			cm = new ContentDeliveryManager(tc, client, comm, singleCPUThread.getReusableObjects());
			comm.setContentDeliveryNotificationClient(cm);
			pm.addPositionListener(cm);
			// When already connected the initial sync is sent now; otherwise connected() sends it
			// once cm is set.
			if (status.isConnected()) {
				cm.sendInitialDeliverySynchronization();
			}	
			// The client is told only after the manager is registered with the connection and the
			// position monitor.
			client.contentDeliveryManagerUpAndRunning(cm);
		}
	}
	
	public void positionStatusChanged(byte currentPositionSource, byte[] availablePositionSources) {
		status.setPositionSources(currentPositionSource, availablePositionSources);
		notifyStatus();
	}
	
	public void setServerIsOverloaded(boolean overloaded) {
		// Notifies only on an actual change, so repeated equal reports stay silent.
		if (overloaded != status.isServerIsOverloaded()) {
			status.setServerIsOverloaded(overloaded);
			notifyStatus();
		}
	}
	
	protected void connected(boolean initialContentDeliveryAlreadySent) {
		status.setConnected(true);
		notifyStatus();	
		// Skipped when the connection already sent it or no content delivery manager exists yet.
		if (!initialContentDeliveryAlreadySent && cm != null) {
			cm.sendInitialDeliverySynchronization();
		}
	}

	protected ContentDeliveryManager_SAP_ConnectionControl getContentDeliveryManager_SAP_ConnectionControl() {
		return cm;
	}
	
	protected void disconnected() {
		status.setConnected(false);
		notifyStatus();
	}
	
	protected void authenticationError(boolean error) {
		status.setAuthenticationError(error);
		notifyStatus();
	}
	
	private void notifyStatus() {
		if (statusListener != null) {
			statusListener.traXStatusChanged(status);
		}
	}
	
	/**
	 * Each call flips roaming, so two MCC changes bring the flag back to its starting value.
	 */
	public void MCCChanged() {
		if (status.isRoaming()) {
			status.setRoaming(false);
		} else {
			status.setRoaming(true);
		}
		notifyStatus();
	}
	
	public ClientEventQueue getAnalyticsEventQueue() {
		return analyticsEventQueue;
	}
	
	private final class AnalyticsStorer implements Runnable {
		public void run() {
			storeAnalyticsEventQueue();						
		}
	}
	
	public boolean isShutdown() {
		return shutDown;
	}
	
    /**
     * Storage key shared by readOldAnalyticsQueue and storeAnalyticsEventQueue.
     */
    private static final String ANALYTICS_QUEUE_STORAGE_NAME = "com.valtevo.trax.client.TraxClient.AnalyticsQueue";
    
    private IBaseSecurityFunctionsProvider security;
}
