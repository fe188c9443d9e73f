/*
 * Builds cell-id position providers. The constructor captures the client's thread executors and
 * storage handler once, along with the given platform handler, coding listener, HTTP requestor,
 * servlet URL and app id. Each createInstance call then builds a new provider and coder with a
 * fixed 5000 ms period, and keeps it only if the platform reports radio info.
 */
package com.valtevo.trax.client.positiontrack.cellid;

import com.valtevo.trax.client.IPlatformHandler;
import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.client.TraXClient;
import com.valtevo.trax.client.positiontrack.PositionProvider;
import com.valtevo.trax.client.positiontrack.PositionProviderFactory;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.io.logging.TraXLog;
import com.valtevo.trax.shared.threadpool.ThreadExecutor;

/**
 * This factory is responsible for creating a @link PositionProvider
 * based on cell id information. If the creation is not possible, null
 * will be returned.
 */
public class CellIdPositionProviderFactory implements PositionProviderFactory {
	
	// Threads
	private ThreadExecutor newThreads, singleThread;
	private CellIdCodingListener cellIdCodingListener;	
	// Platform Handler
	private IPlatformHandler platformHandler;
	private IStorageHandler storageHandler; 
	private TraXClient tc;
	private IHttpRequestor req;
	private String blankTokenServletURL, appId;
	
	/**
	 * Protected accessors let subclasses reuse the executors and listener captured at
	 * construction.
	 */
	protected ThreadExecutor getNewThreads() {
		return newThreads;
	}
	
	protected ThreadExecutor getSingleThread() {
		return singleThread;
	}
	
	protected CellIdCodingListener getCellIdCodingListener() {
		return cellIdCodingListener;
	}
	
	public CellIdPositionProviderFactory(IPlatformHandler platformHandler,
								TraXClient tc,
								CellIdCodingListener cellIdCodingListener,
								IHttpRequestor req,
								String blankTokenServletURL,
								String appId) {
		// Executors and storage handler are read from the client here, so every provider created
		// later shares the same ones.
		newThreads = tc.getAlwaysNewThreadStarter();
		this.platformHandler = platformHandler;
		this.tc = tc;
		singleThread = tc.getSingleCPUThread();
		this.cellIdCodingListener = cellIdCodingListener;
		storageHandler = tc.getStorageHandler();
		this.req = req;
		this.blankTokenServletURL = blankTokenServletURL;
		this.appId = appId;
	}

	public PositionProvider createInstance() {
		CellIdPositionProvider res = new CellIdPositionProvider(
				platformHandler, newThreads, singleThread,
				5000, // sleep interval in ms
				cellIdCodingListener,
				storageHandler,
				req,
				blankTokenServletURL,
				appId);
		// The cache save task is registered only once the provider is known to be available.
		if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINER)) {
			TraXLog.log(TraXLog.LOG_LEVEL_FINER,
					"[CellIdFactory]: Trying to create provider ...");
		}
		// Availability is decided by the platform's radio-info flag; an unavailable provider is
		// discarded before its coder's cache could be registered.
		if ((res==null) || !res.isAvailable()) {
			res = null;
		} else {
			// Each successful call registers another cache, one per created provider.
			tc.addSaveToStorageTask(res.getCoder().getCache());
		}
		// Logged only when a provider is kept, and isAvailable is queried again for the message.
		if ((res != null) && TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINER)) {
			TraXLog.log(TraXLog.LOG_LEVEL_FINER,
					"[CellIdFactory]: provider "+res+
					" created. Available: "+res.isAvailable());
		}
		return res;
	}
}
