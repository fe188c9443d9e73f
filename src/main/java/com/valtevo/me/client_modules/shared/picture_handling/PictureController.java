/*
 * Keeps one shared table from picture URL to LoadedPicture, hands those entries out at once with a
 * placeholder image and fills them in later on a single background loader thread, trying the
 * picture pack first, then the web, with previously saved pictures read back from the storage
 * handler. Loading, delayed removal, map-image refresh and a save every 45 s all run as tasks on
 * that one SingleCPUThread. The loadedPictures table is shared between callers and those tasks and
 * is locked for inserts and whole-table scans. init must run before loading does anything: until
 * the picture factory is set, every LoadAgent returns without work. Service add, delete and
 * replace events and sleep-mode changes decide which pictures are preloaded, kept, written to
 * storage or freed.
 */
package com.valtevo.me.client_modules.shared.picture_handling;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.IPackagePictureProvider;
import com.valtevo.me.client_modules.shared.IPictureFactory;
import com.valtevo.me.client_modules.shared.ISleepModeListener;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.ILoadedMapPicture;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.ILogger;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.IPictureController;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.content.IServiceListener;
import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.shared.io.Base64;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.threadpool.ReusableObjects;
import com.valtevo.trax.shared.threadpool.Semaphor;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Acts as the picture source for the GUI, as a listener on services and sleep mode, and as the
 * memory-freeing callback for PictureAccessController.
 */
public class PictureController implements IPictureController, IEventListener, IServiceListener, ISleepModeListener,
		IRemovePictureFromMainMemoryListener {

	/**
	 * If true, a PictureAccessController will be used to automatically
	 * remove unused pictures from memory, if too many are in memory.
	 */
	public static boolean USE_PICTURE_ACCESS_CONTROLLER = true;

	/**
	 * How often do we store all pictures to storage device? (in ms)
	 */
	private static final int AUTOMATIC_STORAGE_PERIODICITY = 45000;

	/**
	 * Targeted amount of raw image data in bytes. Will only be enforced if
	 * USE_PICTURE_ACCESS_CONTROLLER is set to true
	 */
	public static final int TARGETED_IMAGE_RAW_BYTES_IN_MEMORY = 600000;

	/**
	 * Set this to true, if PictureController should, before freeing loaded
	 * pictures, store them to storage device
	 */
	public static boolean STORE_PICTURES_BEFORE_MEMORY_FREEING = false;

	/**
	 * Just lists all stored picture urls together with their picType.
	 */
	public static final String STORAGE_KEY_PICTURE_LIST = "com.valtevo.me.client_modules.shared.PictureController.PictureList";

	/**
	 * amount of cashed static map picture
	 */
	private static final int MAX_CASHED_MAP_PICTURES = 3;

	/**
	 * How long to wait between web retrials
	 */
	private static final int WEB_RETRIAL_DELAY_INITIAL = 4000;

	/**
	 * Added to the wait after each IOException on a web load, so waits run 4000, 8000, 12000 ms
	 * and so on.
	 */
	private static final int WEB_RETRIAL_DELAY_PROGRESSION = 4000;

	/**
	 * Pause in ms before a RemoveAgent runs; the agent checks listeners again at run time, so a
	 * picture that gains a listener within this time is not freed.
	 */
	private static final int REMOVE_DELAY      = 1500;

	/**
	 * Retry delay used when the network is unavailable; these retries do not count as trials.
	 */
	private static final int NO_CONNECTION_DELAY     = 30 * 1000;

	/**
	 * in ms
	 */
	private static final int STATIC_MAP_UPDATE_INTERVAL = 20000;

	private static final boolean DEBUG_OUTPUT = false;

	/**
	 * After this many trials, we give up loading a given picture
	 */
	private static final int MAX_EVENT_TRIALS = 8;

	/**
	 * Trial limit for pictures still in the undetermined load state; the lower MAX_EVENT_TRIALS
	 * applies to every picture that is not a service logo.
	 */
	private static final int MAX_SERVICE_TRIALS = 25;

	/**
	 * Returned by getPicture when a URL's entry disappears between the key check and the lookup;
	 * init sets its image to the loading placeholder.
	 */
	private LoadedPicture failPicture;

	/**
	 * Projects picture url to downloaded picture.
	 */
	private Hashtable loadedPictures;

	/**
	 * Cached static map pictures
	 */
	private Vector loadedMapPictures;

	/**
	 * Placeholder shown while a picture loads; setLoadingPicture and init replace it, and
	 * storePictures compares against it by identity to skip unfinished pictures.
	 */
	private Object loadingPicture;

	/**
	 * Shown after a non-logo picture runs out of trials; service logos show
	 * serviceIconLoadingPicture instead.
	 */
	private Object loadingFailedPicture;

	private Object mapLoadingPicture;

	private Object serviceIconLoadingPicture;

	/**
	 * Once set, every queued LoadAgent, MapLoadAgent and RemoveAgent returns without work.
	 */
	private boolean shuttingDown = false;

	private PushPluginController ppc;

	/**
	 * Runs every load, removal and map task plus the periodic save; it is started in init.
	 */
	private SingleCPUThread loaderThread;

	/**
	 * Starts as true so the first storePictures call writes the list; loadFromWeb sets it again
	 * after each new download.
	 */
	private boolean pictureListChangedSinceLastStoring    = true;

	private IPictureFactory pictureFactory;

	private IHttpRequestor httpRequestor;

	private IStorageHandler storageHandler;

	private IPackagePictureProvider packPicProvider;

	/**
	 * Guarded by loadPauseLock; a LoadAgent that starts while this is true waits until
	 * resumeLoading notifies the lock.
	 */
	private boolean loadingPaused;

	private Semaphor loadPauseLock = new Semaphor();

	private PictureAccessController accessListener;

	/**
	 * The placeholder fields are still null here, so failPicture has no usable image until init
	 * sets it.
	 */
	public PictureController(PushPluginController ppc) {
		super();
		loaderThread = new SingleCPUThread();
		if (USE_PICTURE_ACCESS_CONTROLLER) {
			// Gives the access controller the 600000-byte target so it can ask this controller,
			// through removePictureFromMainMemory, to free pictures.
			accessListener = new PictureAccessController(this, TARGETED_IMAGE_RAW_BYTES_IN_MEMORY, 10);
		}
		this.ppc = ppc;
		loadedPictures = new Hashtable();
		loadedMapPictures = new Vector();
		failPicture = new LoadedPicture("fail", loadingPicture, null);
	}

	public Hashtable getLoadedPictures() {
		return loadedPictures;
	}

	@Override
	public void pauseLoading() {
		// Only sets the flag; loads already past the pause check in LoadAgent.run carry on.
		synchronized (loadPauseLock) {
			loadingPaused = true;
		}
	}

	@Override
	public void resumeLoading() {
		synchronized (loadPauseLock) {
			if (loadingPaused) {
				loadingPaused = false;
				// Wakes every LoadAgent waiting in run; the flag is cleared first under the same
				// lock, so the woken agents do not wait again.
				loadPauseLock.notifyAllS();
			}
		}
	}

	@Override
	public byte getKeepFlag(LoadedPicture picture) {
		// Service logos are always MUST_KEEP_FOREVER; any other picture stays MUST_KEEP_SOME_TIME
		// while it has a listener and becomes NEED_NOT_KEEP at zero listeners, the only value that
		// lets cleanup free it.
		int keepFlag = IRemovePictureFromMainMemoryListener.MUST_KEEP_SOME_TIME;
		byte picType = picture.getPicType();
		if (picType == LoadedPicture.PIC_TYPE_SERVICE_LOGO) {
			keepFlag = IRemovePictureFromMainMemoryListener.MUST_KEEP_FOREVER;
		} else {
			if (picture.getListenersCount() <= 0) {
				keepFlag = IRemovePictureFromMainMemoryListener.NEED_NOT_KEEP;
			}
		}
		return (byte) keepFlag;

	}

	public ILoadedPicture getPicture(String url) {
		return getPicture(url, null);
	}

	public ILoadedPicture getPicture(String url, IPictureChangedListener nuListener) {
		// A null URL is mapped to the key ".", so all null requests share one table entry.
		if (url == null) {
			CoreLog.w("[PictureController] Requested null picture. Fallback.");
			url = ".";
		}
		LoadedPicture foundPic;
		// A URL not yet in the table gets a new entry with an unknown picture type, which is
		// queued for loading at once.
		if (!loadedPictures.containsKey(url)) {
			foundPic = addPicture(url, LoadedPicture.PIC_TYPE_UNKNOWN, LoadedPicture.LOAD_TYPE_UNDETERMINED, true, nuListener);
		} else {
			foundPic = (LoadedPicture) loadedPictures.get(url);
			// Hashtable holds no null values, so this happens only if the entry was removed after
			// containsKey; the shared failPicture is then returned.
			if(foundPic == null) {
				foundPic = failPicture;
			} else {
				if (nuListener != null) {
					foundPic.addPictureChangedListener(nuListener);
				}
				// Entries that were only listed from storage, or parked as on-demand by LoadAgent
				// because nobody listened, are loaded now that a caller asks for them.
				if (foundPic.getLoadType() == LoadedPicture.LOAD_TYPE_UNUSED_FROM_STORAGE) {
					loaderThread.execute(new LoadAgent(foundPic));
				} else if (foundPic.getLoadType() == LoadedPicture.LOAD_TYPE_UNDETERMINED_ON_DEMAND) {
					// Switching back to undetermined makes the new LoadAgent try the pack and the
					// web again instead of parking the entry once more.
					foundPic.setLoadType(LoadedPicture.LOAD_TYPE_UNDETERMINED);
					loaderThread.execute(new LoadAgent(foundPic));
				}
				// Reports each access of a known picture to the access controller, which uses it
				// when deciding what to free.
				if (accessListener != null) {
					accessListener.pictureAccessed(foundPic);
				}
			}
		}
		return foundPic;
	}

	public ILoadedMapPicture getMapPicture(Coord mapPosition, int pixelWidth, int pixelHeight,
			IPictureChangedListener listener) {
		// Map pictures are never looked up by position; each call builds a new object and starts
		// its own MapLoadAgent.
		LoadedMapPicture newMapPic = new LoadedMapPicture(mapPosition, mapLoadingPicture, pixelWidth, pixelHeight,
				accessListener);
		newMapPic.setCenterAtEvent(true);
		newMapPic.setMarkEventPosition(false);
		if (listener != null) {
			newMapPic.addPictureChangedListener(listener);
		}
		// The newest map picture goes to the front so that trimming the vector drops the oldest.
		loadedMapPictures.insertElementAt(newMapPic, 0);
		// Trims the cache to 3 entries and pads with nulls when it is shorter, so after the first
		// call the vector holds the new picture and two nulls.
		loadedMapPictures.setSize(MAX_CASHED_MAP_PICTURES);
		loaderThread.execute(new MapLoadAgent(newMapPic));
		return newMapPic;
	}

	private LoadedPicture addPicture(String url, byte pictureType, byte loadType, boolean loadNow, IPictureChangedListener nuListener) {
		LoadedPicture newToLoad;
		// Checking and inserting under one lock means concurrent calls for the same URL share one
		// entry and queue at most one LoadAgent.
		synchronized (loadedPictures) {
			if(loadedPictures.containsKey(url)) {
				newToLoad = (LoadedPicture) loadedPictures.get(url);
				if (nuListener != null) {
					newToLoad.addPictureChangedListener(nuListener);
				}
			} else {
				// Service logos start with the service icon placeholder, everything else with the
				// general loading placeholder.
				newToLoad = new LoadedPicture(url, pictureType == LoadedPicture.PIC_TYPE_SERVICE_LOGO ? serviceIconLoadingPicture : loadingPicture, accessListener);
				newToLoad.setPicType(pictureType);
				newToLoad.setLoadType(loadType);
				loadedPictures.put(url, newToLoad);
				if (nuListener != null) {
					newToLoad.addPictureChangedListener(nuListener);
				}
				// When loadNow is false the entry waits until getPicture or another caller queues
				// a load.
				if (loadNow) {
					loaderThread.execute(new LoadAgent(newToLoad));
				}
			}
		}
		return newToLoad;
	}

	/**
	 * Entries still showing the old placeholder, compared by identity, get the new one; the field
	 * is updated only afterwards because the loop compares against the old value.
	 */
	public void setLoadingPicture(Object nuLoadingPicture) {
		synchronized (loadedPictures) {
			Enumeration e = loadedPictures.elements();
			while (e.hasMoreElements()) {
				LoadedPicture current = (LoadedPicture) e.nextElement();
				if (current.picture() == loadingPicture) {
					current.setPicture(nuLoadingPicture);
				}
			}
		}
		this.loadingPicture = nuLoadingPicture;
	}

	public void setLoadingFailedPicture(Object nuLoadingFailedPicture) {
		this.loadingFailedPicture = nuLoadingFailedPicture;
	}

	public void setServiceLoadingFailedPicture(Object nuServiceLoadingFailedPicture) {
		this.serviceIconLoadingPicture = nuServiceLoadingFailedPicture;

	}

	public void setLoadingMapPicture(Object nuLoadingMapPicture) {
		this.mapLoadingPicture = nuLoadingMapPicture;
	}

	public void setServiceIconLoadingPicture(Object serviceIconLoadingPicture) {
		this.serviceIconLoadingPicture = serviceIconLoadingPicture;
	}

	/**
	 * Starts the loader thread, then fills any unset placeholder with the factory's empty picture,
	 * lets the picture pack override each one, reads the stored picture list and schedules the
	 * periodic save.
	 */
	public void init(IPictureFactory picFac, IHttpRequestor httpRequestor, IPackagePictureProvider packPicProv,
			IStorageHandler storageHandler) {
		// Started before the placeholders and storage handler are set, so tasks queued earlier may
		// run before init finishes.
		new Thread(loaderThread).start();
		pictureFactory = picFac;
		if (loadingPicture == null) {
			loadingPicture = picFac.getEmptyPic();
		}
		if (serviceIconLoadingPicture == null) {
			serviceIconLoadingPicture = picFac.getEmptyPic();
		}
		if (mapLoadingPicture == null) {
			mapLoadingPicture = picFac.getEmptyPic();
		}
		if (loadingFailedPicture == null) {
			loadingFailedPicture = picFac.getEmptyPic();
		}
		this.httpRequestor = httpRequestor;
		packPicProvider = packPicProv;
		// A pack placeholder replaces one set earlier by a setter or by the factory.
		if (packPicProvider != null && packPicProvider.getLoadingPicture() != null) {
			loadingPicture = packPicProvider.getLoadingPicture();
		}
		if (packPicProvider != null && packPicProvider.getLoadingFailedPicture() != null) {
			loadingFailedPicture = packPicProvider.getLoadingFailedPicture();
		}
		if (packPicProvider != null && packPicProvider.getLoadingMapPicture() != null) {
			mapLoadingPicture = packPicProvider.getLoadingMapPicture();
		}
		if (packPicProvider != null && packPicProvider.getServiceIconLoadingPicture() != null) {
			serviceIconLoadingPicture = packPicProvider.getServiceIconLoadingPicture();
		}
		this.storageHandler = storageHandler;
		// Runs after storageHandler and all placeholders are set, because new entries from the
		// stored list use the loading placeholders.
		loadPictureListFromStorage();
		// failPicture was built before any placeholder existed, so its image is set here once
		// loadingPicture is final.
		failPicture.setPicture(loadingPicture);
		Runnable automaticStorager = new Runnable() {
			public void run() {
				storePictures();
			}
		};
		// Saves changed pictures and the picture list every 45 seconds on the loader thread.
		loaderThread.addPeriodicTask(automaticStorager, AUTOMATIC_STORAGE_PERIODICITY);
	}

	/**
	 * Reads the list that storePictures writes, an int count followed by one picture-type byte and
	 * one length-prefixed URL per entry, and records each listed URL as loadable from storage
	 * without loading any image data.
	 */
	private void loadPictureListFromStorage() {
		if (storageHandler != null) {
			byte[] picList = storageHandler.read(STORAGE_KEY_PICTURE_LIST, IStorageHandler.STORAGE_HINT_LOW_IMPORTANCE);
			// Lists of one or two bytes are treated as empty and ignored.
			if (picList != null && picList.length > 2) {
				ByteArrayInputStream byteInStream = new ByteArrayInputStream(picList);
				DataInputStream in = new DataInputStream(byteInStream);
				byte[] byteArrayDummy = ReusableObjects.byteArrayDummy;
				String[] stringDummy = ReusableObjects.stringDummy;
				String[] storedUrls;
				byte[] storedPicTypes;
				try {
					// The whole list is parsed before the table is touched, so a read error leaves
					// the table unchanged.
					storedUrls = new String[Util.readInt(in)];
					storedPicTypes = new byte[storedUrls.length];
					for (int i = 0; i < storedUrls.length; i++) {
						storedPicTypes[i] = Util.readByte(in);
						storedUrls[i] = Util.readIntLenString(in);
					}
					in.close();
				} catch (Exception e) {
					CoreLog.log(ILogger.ERROR, "[PictureController] reading picList failed with Exception: " + e.getMessage());
					e.printStackTrace();
					// A truncated or corrupt list is logged and ignored; pictures then load from
					// the pack or the web as if nothing were stored.
					return;
				}
				// Each URL is handled under the table lock, so getPicture or addPicture calls on
				// other threads never see a half-built entry.
				for (int i = 0; i < storedUrls.length; i++) {
					byte currentPicType = storedPicTypes[i];
					String currentUrl = storedUrls[i];
					synchronized (loadedPictures) {
						LoadedPicture currentPic = (LoadedPicture) loadedPictures.get(currentUrl);
						if (currentPic == null) {
							LoadedPicture newPic = new LoadedPicture(currentUrl, loadingPicture, accessListener);
							loadedPictures.put(currentUrl, newPic);
							newPic.setPicType(currentPicType);
							if (currentPicType == LoadedPicture.PIC_TYPE_SERVICE_LOGO) {
								newPic.setPicture(serviceIconLoadingPicture);
							}
							// Only marked, not loaded; the image bytes are read when getPicture
							// first asks for the URL.
							newPic.setLoadType(LoadedPicture.LOAD_TYPE_UNUSED_FROM_STORAGE);
						} else {
							// A picture that is not already loaded from the web or the pack takes
							// the stored type and will be read back from storage.
							if (currentPic.getLoadType() != LoadedPicture.LOAD_TYPE_FROM_WEB
									&& currentPic.getLoadType() != LoadedPicture.LOAD_TYPE_FROM_PACKAGE) {
								currentPic.setPicType(currentPicType);
								currentPic.setLoadType(LoadedPicture.LOAD_TYPE_UNUSED_FROM_STORAGE);
							} else {
								// The picture is already in memory from the web or the pack, so
								// the storage record under the plain URL key is overwritten with
								// null.
								storageHandler.store(currentUrl, null, IStorageHandler.STORAGE_HINT_LOW_IMPORTANCE);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The flag is set first so queued agents return early, then pending pictures are saved before
	 * the loader thread stops.
	 */
	public void shutDown() {
		setShuttingDown(true);
		storePictures();
		loaderThread.die();
		removeAllListeners();
	}

	/**
	 * Iterates without the table lock, unlike the other whole-table scans.
	 */
	public void removeAllListeners() {
		Enumeration e = loadedPictures.elements();
		while (e.hasMoreElements()) {
			((LoadedPicture) e.nextElement()).removeAllListeners();
		}
	}

	protected void setShuttingDown(boolean shuttingDown) {
		this.shuttingDown = shuttingDown;
	}

	/**
	 * Loads the LoadedPicture object given in the constructor from the
	 * picture pack, the storage device or the web.
	 *
	 */
	private class LoadAgent implements Runnable {

		/**
		 * Counts runs of this agent; the give-up check compares it with MAX_EVENT_TRIALS and
		 * MAX_SERVICE_TRIALS, and several branches raise or lower it to steer that check.
		 */
		private int trials            = 0;

		private LoadedPicture toLoad;

		/**
		 * Grows by 4000 ms after each IOException and is used for the next reschedule; decode
		 * failures reuse the current value.
		 */
		private int waitTime = WEB_RETRIAL_DELAY_INITIAL;

		public LoadAgent(LoadedPicture toLoad) {
			super();
			this.toLoad = toLoad;
		}

		/**
		 * The URL has its wildcards replaced by the push plugin controller before the pack lookup;
		 * a hit marks the picture finished and loaded from the package.
		 */
		private boolean loadFromPicturePack() {
			boolean loaded = true;
			if (packPicProvider != null) {
				// A null provider or a pack miss returns false so run falls through to the web.
				Object packLoaded = packPicProvider.getPicture(ppc.replaceWildCards(toLoad.getUrl(), null));
				if (packLoaded != null) {
					toLoad.setLoadingFinished(true);
					toLoad.setLoadType(LoadedPicture.LOAD_TYPE_FROM_PACKAGE);
					toLoad.setPicture(packLoaded);
					return loaded;
				}
			}
			return false;
		}

		/**
		 * Downloads the wildcard-replaced, sanitised URL and decodes it; an oversized or
		 * undecodable response returns false, while network errors surface as IOException for run
		 * to reschedule.
		 */
		private boolean loadFromWeb() throws IOException {
			boolean result = false;
			String url = ppc.replaceWildCards(toLoad.getUrl(), null);
			url = Utilities.sanitizeUrls(url);
			byte[] imageData = httpRequestor.httpRequestRaw(url);
			// Responses larger than DefaultOptions.PICTURE_MAX_BYTES are dropped without decoding
			// and count like a decode failure.
			if(imageData.length <= DefaultOptions.PICTURE_MAX_BYTES) {
				Object pictureData = pictureFactory.loadPicture(imageData);
				if (pictureData != null) {
					toLoad.setLoadType(LoadedPicture.LOAD_TYPE_FROM_WEB);
					toLoad.setLoadingFinished(true);
					toLoad.setPicture(pictureData);
					// The raw download is kept so storePic can save these bytes instead of
					// compressing the decoded picture again.
					toLoad.setOriginalByteData(imageData);
					// Marks the table as changed so the next storePictures call writes this
					// picture and the list.
					pictureListChangedSinceLastStoring = true;
					result = true;
				}
			}
			return result;
		}

		private boolean canDecodeType(String url) {
			boolean result = false;
			if (url != null) {
				int pointIndex = url.lastIndexOf('.');
				if (pointIndex < 0) {
					result = true;
				} else {
					String formatString = url.substring(pointIndex).toLowerCase();
					// strip a trailing "/"
					if (formatString.endsWith("/")) {
						formatString = formatString.substring(0, formatString.length() - 1);
					}
					// Only jpg, png and gif are checked with the factory; any other ending, and a
					// URL with no dot, is assumed decodable.
					result = formatString.equalsIgnoreCase(".jpg") ? pictureFactory.canDecodeImageType(IPictureFactory.IMAGE_TYPE_JPG)
					: formatString.equalsIgnoreCase(".png") ? pictureFactory.canDecodeImageType(IPictureFactory.IMAGE_TYPE_PNG)
					: formatString.equalsIgnoreCase(".gif") ? pictureFactory.canDecodeImageType(IPictureFactory.IMAGE_TYPE_GIF) : true;
				}
			}
			return result;
		}

		/**
		 * Reads the bytes saved by storePic and decodes them; a missing or empty record deletes
		 * the picture's storage records and returns false so run can fall back to the pack and the
		 * web.
		 */
		private boolean loadFromStorage() {
			boolean result = true;
			byte[] loadedData = loadPictureData(toLoad);
			// The decoded result is set without a null check, so a record that exists but fails to
			// decode still marks the picture finished.
			if (loadedData != null && loadedData.length > 0) {
				Object pic = pictureFactory.loadPicture(loadedData);
				toLoad.setLoadType(LoadedPicture.LOAD_TYPE_FROM_STORAGE);
				toLoad.setLoadingFinished(true);
				toLoad.setPicture(pic);
				toLoad.setOriginalByteData(loadedData);
			} else {
				CoreLog.log(ILogger.VERBOSE, "[PictureController] loading from storage failed " + toLoad.getUrl());
				// Writes null under both the plain and the encoded URL key so the empty record is
				// not tried again.
				deletePic(toLoad);
				result = false;
			}
			return result;
		}

		/**
		 * Each run makes one load attempt and, where it fails, reschedules this same agent, so the
		 * counters and waitTime carry over between attempts.
		 */
		@Override
		public void run() {
			// Loads queued before shutDown end here without work.
			if (shuttingDown) {
				return;
			}
			// Pausing is checked only when a run starts; a load already past this point is not
			// stopped by pauseLoading.
			synchronized (loadPauseLock) {
				if (loadingPaused) {
					try {
						loadPauseLock.waitS();
					} catch (InterruptedException e1) {
						;
					}
				}
			}
			// Nothing to load for an empty URL, and no load is possible before init has set the
			// factory.
			if (toLoad.getUrl() == null || "".equals(toLoad.getUrl()) || pictureFactory == null || ppc == null) {
				return;
			}
			// Counted before any branch, so each run uses one trial unless a branch undoes it.
			trials++;
			byte loadType = toLoad.getLoadType();
			// An undetermined picture with no listeners is retried once after 50 ms to give a
			// caller time to attach, then parked as on-demand; getPicture later flips it back and
			// queues a fresh agent, whose counter starts at zero.
			if ((loadType == LoadedPicture.LOAD_TYPE_UNDETERMINED || loadType == LoadedPicture.LOAD_TYPE_UNDETERMINED_ON_DEMAND)
					&& toLoad.getListenersCount() < 1) {
				if (trials < 2) {
					loaderThread.executeLater(LoadAgent.this, 50);
				} else {
					toLoad.setLoadType(LoadedPicture.LOAD_TYPE_UNDETERMINED_ON_DEMAND);
				}
				return;
			}
			// Gives up when an undetermined load has passed 25 trials, or when a picture that is
			// not a service logo has passed 8 trials.
			if (loadType == LoadedPicture.LOAD_TYPE_UNDETERMINED && trials > MAX_SERVICE_TRIALS || (toLoad.getPicType() != LoadedPicture.PIC_TYPE_SERVICE_LOGO && trials > MAX_EVENT_TRIALS)) {
				CoreLog.v("[PictureController]" + toLoad.getUrl() + ", type: " + toLoad.getLoadType() + " MAX TRIALS REACHED, aborted.");
				toLoad.setLoadingFinished(false);
				toLoad.setLoadType(LoadedPicture.LOAD_TYPE_FAILED);
				toLoad.setPicture(toLoad.getPicType() == LoadedPicture.PIC_TYPE_SERVICE_LOGO ? serviceIconLoadingPicture : loadingFailedPicture);
				return;
			}
			// A picture that failed before is only retried from the web; the pack is not checked
			// again.
			if (loadType == LoadedPicture.LOAD_TYPE_FAILED) {
				try {
					if (!canDecodeType(toLoad.getUrl())) {
						// Pushes the counter far past both limits so the rescheduled run ends in
						// the give-up branch; subtracting 10 leaves room for the increment at the
						// start of that run without overflow.
						trials = Integer.MAX_VALUE - 10;
						loaderThread.executeLater(LoadAgent.this, 50);
					} else if (!ppc.isNetworkAvailable()) {
						// Undoes this run's increment, so waiting 30 s for the network costs no
						// trial.
						trials--;
						loaderThread.executeLater(LoadAgent.this, NO_CONNECTION_DELAY);
					} else if (!loadFromWeb()) {
						CoreLog.log(ILogger.WARNING, "[PictureController] [failpath] couldn't decode loaded image: " + toLoad.getUrl());
						// A decode failure on the retry path keeps the current waitTime and does
						// not increase it.
						loaderThread.executeLater(LoadAgent.this, waitTime);
					}
				} catch (IOException e) {
					CoreLog.log(ILogger.VERBOSE, "[PictureController] loading of url \"" + toLoad.getUrl() + "\" failed. Rescheduling!");
					loaderThread.executeLater(LoadAgent.this, waitTime);
					// Increased after scheduling, so the first retry waits 4000 ms, the second
					// 8000 ms and so on.
					waitTime += WEB_RETRIAL_DELAY_PROGRESSION;
				}
 			} else if (toLoad.getLoadType() == LoadedPicture.LOAD_TYPE_UNDETERMINED || toLoad.getLoadType() == LoadedPicture.LOAD_TYPE_UNDETERMINED_ON_DEMAND) {
 				// The pack is tried first, without network access; only a miss leads on to the
 				// web.
 				boolean success = loadFromPicturePack();
				if (!success) {
					// A URL whose image type the factory cannot decode is given up on the next
					// run, 50 ms later, without a download.
					if (!canDecodeType(toLoad.getUrl())) {
						trials = Integer.MAX_VALUE - 10;
						loaderThread.executeLater(LoadAgent.this, 50);
					} else {
						try {
							if (!ppc.isNetworkAvailable()) {
								// As on the retry path, time without a network does not count
								// toward the limits.
								trials--;
								loaderThread.executeLater(LoadAgent.this, NO_CONNECTION_DELAY);
							} else if (!loadFromWeb()) {
								CoreLog.log(ILogger.VERBOSE, "[PictureController] couldn't decode loaded image: " + toLoad.getUrl());
								// With the increment each run adds, an undecodable download costs
								// 7 trials; a non-logo picture fails at 1 and 8 and gives up at
								// 15, so it gets two downloads, and a logo gets four before
								// passing 25.
								trials += 6;
								loaderThread.executeLater(LoadAgent.this, waitTime);
							}
						} catch (IOException e) {
							CoreLog.log(ILogger.VERBOSE, "[PictureController] loading of url \"" + toLoad.getUrl() + "\" failed. Rescheduling!");
							// Network errors cost one trial each and wait longer every time.
							loaderThread.executeLater(LoadAgent.this, waitTime);
							waitTime += WEB_RETRIAL_DELAY_PROGRESSION;
						}
					}
				}
			} else if (toLoad.getLoadType() == LoadedPicture.LOAD_TYPE_UNUSED_FROM_STORAGE) {
				// Entries listed from storage load their saved bytes; a failure switches them to
				// undetermined and retries after 500 ms through the pack and the web.
				boolean success = loadFromStorage();
				if (!success) {
					CoreLog.log(ILogger.WARNING, "[PictureController] loading of url \"" + toLoad.getUrl() + "\" from storage failed. Rescheduling!");
					toLoad.setLoadType(LoadedPicture.LOAD_TYPE_UNDETERMINED);
					loaderThread.executeLater(LoadAgent.this, 500);
				}
			}
		}
	}

	/**
	 * The storage key is the Base64 encoding of the URL bytes, built the same way as in storePic
	 * and deletePic so all three address one record; any encoding failure yields null, treated as
	 * no data.
	 */
	private byte[] loadPictureData(LoadedPicture lp) {
		byte[] bs;
		try {
			bs = storageHandler.read(Base64.encodeBytes(lp.getUrl().getBytes(), 16),
					IStorageHandler.STORAGE_HINT_LOW_IMPORTANCE);
		} catch (IOException e) {
			e.printStackTrace();
			bs = null;
		}
		return bs;
	}

	/**
	 * Saves the original download bytes when present and otherwise asks the factory to compress
	 * the current picture; returns false if nothing was saved.
	 */
	private boolean storePic(LoadedPicture lp) {
		boolean stored = false;
		byte[] compressedBytes = lp.getOriginalByteData();
		if (compressedBytes == null) {
			compressedBytes = pictureFactory.compressPicture(lp.picture());
		}
		// Byte data shorter than 150 bytes is never saved and the method returns false.
		if (compressedBytes != null && compressedBytes.length >= 150) {
			try {
				stored = storageHandler.store(Base64.encodeBytes(lp.getUrl().getBytes(), 16), compressedBytes, IStorageHandler.STORAGE_HINT_LOW_IMPORTANCE);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return stored;
	}

	/**
	 * Writes null under both key forms, the plain URL used by the stored list handling and
	 * RemoveAgent, and the encoded URL under which image bytes are saved.
	 */
	private void deletePic(LoadedPicture lp) {
		storageHandler.store(lp.getUrl(), null, IStorageHandler.STORAGE_HINT_LOW_IMPORTANCE);
		try {
			storageHandler.store(Base64.encodeBytes(lp.getUrl().getBytes(), 16), null, IStorageHandler.STORAGE_HINT_LOW_IMPORTANCE);
		} catch (IOException e) {
			;
		}
	}

	/**
	 * Stores all newly loaded images and the list of stored pictures to the
	 * storage device.
	 */
	private synchronized void storePictures() {
		// Without a storage handler, or with no change since the last save, nothing is written and
		// the flag stays as it is.
		if (storageHandler == null) {
			return;
		}
		if (!pictureListChangedSinceLastStoring) {
			return;
		}
		synchronized (loadedPictures) {
			Enumeration e = loadedPictures.elements();
			Vector serviceLogoList = new Vector();
			Vector eventPicList = new Vector();
			Vector alreadyInStorage = new Vector();
			while (e.hasMoreElements()) {
				LoadedPicture current = (LoadedPicture) e.nextElement();
				// Pictures marked for deletion lose their storage records and are left out of the
				// new list.
				if (current.getLoadType() == LoadedPicture.LOAD_TYPE_TO_DELETE) {
					deletePic(current);
					continue;
				}
				// Only web pictures of the event or service logo type are saved; web pictures of
				// any other type are neither saved nor listed.
				if (current.getLoadType() == LoadedPicture.LOAD_TYPE_FROM_WEB) {
					if (current.getPicType() == LoadedPicture.PIC_TYPE_EVENT_PICTURE) {
						eventPicList.addElement(current);
					} else if (current.getPicType() == LoadedPicture.PIC_TYPE_SERVICE_LOGO) {
						serviceLogoList.addElement(current);
					}
					continue;
				}
				// These already have saved bytes, so they are only written into the list again.
				if (current.getLoadType() == LoadedPicture.LOAD_TYPE_FROM_STORAGE
						|| current.getLoadType() == LoadedPicture.LOAD_TYPE_UNUSED_FROM_STORAGE) {
					alreadyInStorage.addElement(current);
				}
			}
			LoadedPicture current;
			Vector storedPics = new Vector();
			for (int i = 0; i < serviceLogoList.size(); i++) {
				current = (LoadedPicture) serviceLogoList.elementAt(i);
				// Unfinished pictures and those still showing a placeholder, compared by identity,
				// are skipped and will be tried again on a later save.
				if (current.hasFinishedLoading()
						&& current.picture() != loadingPicture && current.picture() != serviceIconLoadingPicture) {
					if (storePic(current)) {
						storedPics.addElement(current);
						// The raw download is dropped once written, since it can now be read back
						// from storage.
						current.setOriginalByteData(null);
					} else {
						CoreLog.log(ILogger.WARNING, "[PictureController] storing of pic " + current.getUrl() + " failed!");
					}
				}
			}
			for (int i = 0; i < eventPicList.size(); i++) {
				current = (LoadedPicture) eventPicList.elementAt(i);
				if (current.hasFinishedLoading()
						&& current.picture() != loadingPicture && current.picture() != serviceIconLoadingPicture) {
					if (storePic(current)) {
						current.setOriginalByteData(null);
						storedPics.addElement(current);
					}
				}
			}
			// Writes the same format loadPictureListFromStorage reads; the count covers both
			// groups and matches the number of entries written after it.
			try {
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(byteStream);
				Util.writeInt(out, storedPics.size() + alreadyInStorage.size());
				for (int i = 0; i < storedPics.size(); i++) {
					LoadedPicture nowStoredPic = (LoadedPicture) storedPics.elementAt(i);
					// Newly saved pictures become storage-backed so later saves only list them and
					// hibernate can drop their image data.
					nowStoredPic.setLoadType(LoadedPicture.LOAD_TYPE_FROM_STORAGE);
					Util.writeByte(out, nowStoredPic.getPicType());
					Util.writeIntLenString(out, nowStoredPic.getUrl());
				}
				for (int i = 0; i < alreadyInStorage.size(); i++) {
					LoadedPicture nowStoredPic = (LoadedPicture) alreadyInStorage.elementAt(i);
					Util.writeByte(out, nowStoredPic.getPicType());
					Util.writeIntLenString(out, nowStoredPic.getUrl());
				}
				out.flush();
				byte[] toWrite = byteStream.toByteArray();
				storageHandler.store(STORAGE_KEY_PICTURE_LIST, toWrite, IStorageHandler.STORAGE_HINT_LOW_IMPORTANCE);
			} catch (IOException e1) {
				CoreLog.log(ILogger.WARNING, "[PictureController] writing of picturelist failed!");
			}
		}
		// Cleared even when writing the list failed, so only a new web download triggers another
		// save.
		pictureListChangedSinceLastStoring = false;
	}

	/**
	 * Schedules a RemoveAgent for the given picture after REMOVE_DELAY ms.
	 */
	public void removePictureFromMainMemory(LoadedPicture toRemove) {
		// Called by the access controller when memory is over target; the delayed RemoveAgent
		// leaves storage alone unless the picture is unused-from-storage or marked for deletion.
		loaderThread.executeLater(new RemoveAgent(toRemove, false), REMOVE_DELAY);
	}

	public void handleEventRemoved(IPushEvent removedEvent, IService inChildService) {
		// nothing to do.
	}

	public void handleNewEvent(IPushEvent newEvent, IService inChildService) {
		// nothing to do.
	}

	/**
	 * A service's icon URL is promoted to a service logo, which getKeepFlag then keeps in memory
	 * forever.
	 */
	public void handleNewService(IService nuService) {
		synchronized (loadedPictures) {
			LoadedPicture knownPicture = (LoadedPicture) loadedPictures.get(nuService.getIconUrl());
			if (knownPicture != null) {
				// A picture not yet loaded that was not a logo switches to the service icon
				// placeholder; a finished picture keeps its image.
				if(knownPicture.getPicType() != LoadedPicture.PIC_TYPE_SERVICE_LOGO) {
					if (!knownPicture.hasFinishedLoading()) {
						knownPicture.setPicture(serviceIconLoadingPicture);
					}
				}
				// The references count goes up for each service using this icon and is reset to
				// zero by hibernate.
				knownPicture.setPicType(LoadedPicture.PIC_TYPE_SERVICE_LOGO);
				knownPicture.setReferences(knownPicture.getReferences() + 1);
			} else {
				// DefaultOptions.PRELOAD_SERVICE_ICONS decides whether the icon is queued now or
				// waits for the first getPicture call.
				addPicture(nuService.getIconUrl(), LoadedPicture.PIC_TYPE_SERVICE_LOGO, LoadedPicture.LOAD_TYPE_UNDETERMINED,
						DefaultOptions.PRELOAD_SERVICE_ICONS, null);
			}
		}
	}

	/**
	 * Reads the table without its lock; removal is delayed so the RemoveAgent's listener check
	 * comes later.
	 */
	public void handleServiceDeleted(IService removedService) {
		LoadedPicture toRemove = (LoadedPicture) loadedPictures.get(removedService.getIconUrl());
		if (toRemove != null) {
			// True here lets the RemoveAgent also clear the storage record of an icon already read
			// from storage.
			loaderThread.executeLater(new RemoveAgent(toRemove, true), REMOVE_DELAY);
		}
	}

	public void handleServiceReplaced(IService oldService, IService replacement) {
		// The icon is only swapped when the URL changes; for the same URL the existing entry and
		// its listeners stay.
		if (!oldService.getIconUrl().equals(replacement.getIconUrl())) {
			handleServiceDeleted(oldService);
			handleNewService(replacement);
		}
	}



	public void handleEventChanged(IPushEvent changedEvent, IService inChildService, byte changeType) {
		// nothing to do.
	}

	public void handleServiceChanged(IService changedService) {
		// nothing to do.
	}

	/**
	 * Forwards each removed and new event to the single-event handlers, which do nothing here.
	 */
	public void handleBulkEventChange(IService inChildService, IPushEvent[] removedEvents, IPushEvent[] newEvents) {
		for (int i = 0; i < removedEvents.length; i++) {
			handleEventRemoved(removedEvents[i], inChildService);
		}
		for (int i = 0; i < newEvents.length; i++) {
			handleNewEvent(newEvents[i], inChildService);
		}
	}

	/**
	 * Frees a picture from memory after REMOVE_DELAY unless it has listeners at run time, and may
	 * first clear its storage record under the plain URL key.
	 */
	private class RemoveAgent implements Runnable {

		private LoadedPicture toRemove;

		private boolean deleteImagesReadFromStorage;

		/**
		 * deleteImagesReadFromStorage is true only for removals caused by a deleted service.
		 */
		public RemoveAgent(LoadedPicture toRemove, boolean deleteImagesReadFromStorage) {
			super();
			this.toRemove = toRemove;
			this.deleteImagesReadFromStorage = deleteImagesReadFromStorage;
		}

		public void run() {
			// A picture that gained a listener during the delay is left in place.
			if(toRemove.getListenersCount() > 0) {
				CoreLog.w("[PictureController.RemoveAgent] listeners for image " + toRemove.getUrl() + " >0. Not removing.");
				return;
			}
			if (!shuttingDown) {
				// The storage record is cleared for a storage-loaded picture when the removal came
				// from a deleted service, and for any picture still unused-from-storage or marked
				// for deletion regardless of the cause.
				if (deleteImagesReadFromStorage && toRemove.getLoadType() == LoadedPicture.LOAD_TYPE_FROM_STORAGE
						|| toRemove.getLoadType() == LoadedPicture.LOAD_TYPE_UNUSED_FROM_STORAGE
						|| toRemove.getLoadType() == LoadedPicture.LOAD_TYPE_TO_DELETE) {
					if (storageHandler != null) {
						storageHandler.store(toRemove.getUrl(), null, IStorageHandler.STORAGE_HINT_LOW_IMPORTANCE);
					}
				}
				// cleanup still checks getKeepFlag, so a service logo is never freed this way.
				cleanup(toRemove);
			}
		}
	}

	/**
	 * Frees every picture that getKeepFlag marks NEED_NOT_KEEP and empties the map cache, with the
	 * table locked throughout.
	 */
	public void freeMemory() {
		// Off by default, so freed web pictures are not saved first unless this flag is set.
		if (STORE_PICTURES_BEFORE_MEMORY_FREEING) {
			storePictures();
		}
		synchronized (loadedPictures) {
			Enumeration e = loadedPictures.elements();
			while (e.hasMoreElements()) {
				LoadedPicture current = (LoadedPicture) e.nextElement();
				cleanup(current);
			}
			// Map pictures are dropped from the cache outright, whether or not they have
			// listeners.
			loadedMapPictures.removeAllElements();
		}
	}

	/**
	 * Frees a picture only when it has no keep requirement, swapping in the loading placeholder as
	 * its image.
	 */
	private void cleanup(LoadedPicture current) {
		if (!mustKeep(current)) {
			current.cleanUp(loadingPicture);
		}
	}

	private boolean mustKeep(LoadedPicture current) {
		return getKeepFlag(current) != IRemovePictureFromMainMemoryListener.NEED_NOT_KEEP;
	}

	/**
	 * Saves, frees unneeded pictures, then detaches all listeners and references so nothing holds
	 * pictures after sleeping.
	 */
	private void hibernate() {
		storePictures();
		freeMemory();
		synchronized (loadedPictures) {
			Enumeration e = loadedPictures.elements();
			while (e.hasMoreElements()) {
				LoadedPicture current = (LoadedPicture) e.nextElement();
				// Listeners are removed only after freeMemory, so that step still keeps pictures
				// that had listeners.
				current.setReferences(0);
				current.removeAllListeners();
				// Storage-backed pictures drop their data and go back to unused-from-storage with
				// a placeholder, so the next getPicture call reads them back from storage.
				if (current.getLoadType() == LoadedPicture.LOAD_TYPE_FROM_STORAGE) {
					current.setOriginalByteData(null);
					current.setLoadingFinished(false);
					current.setLoadType(LoadedPicture.LOAD_TYPE_UNUSED_FROM_STORAGE);
					current.removeAllListeners();
					current.setPicture(current.getPicType() == LoadedPicture.PIC_TYPE_SERVICE_LOGO ? serviceIconLoadingPicture : loadingPicture);
				}
				// Pack pictures are freed even if they are service logos, since this calls the
				// picture's cleanUp directly, bypassing the keep check.
				if (current.getLoadType() == LoadedPicture.LOAD_TYPE_FROM_PACKAGE) {
					current.cleanUp(loadingPicture);
				}
			}
		}
		// Map pictures keep their images; only their listeners are detached, which stops their
		// refresh loop after the next fetch.
		synchronized (loadedMapPictures) {
			Enumeration e = loadedMapPictures.elements();
			while (e.hasMoreElements()) {
				LoadedMapPicture current = (LoadedMapPicture) e.nextElement();
				// setSize() in getMapPicture may leave empty slots
				if (current != null) {
					current.removeAllListeners();
				}
			}
		}
	}

	private void wakeUp() {
		// nothing to do.
	}

	/**
	 * Mode 0 calls wakeUp and modes 2 and above hibernate; mode 1 and negative values change
	 * nothing.
	 */
	@Override
	public void handleSleepModeChanged(byte nuMode) {
		if (nuMode == 0) {
			wakeUp();
		} else if (nuMode >= 2) {
			hibernate();
		}
	}

	public PictureAccessController getPictureAccessController() {
		return accessListener;
	}

	/**
	 * Fetches a static map image centred on an event, with a marker for the user, and keeps
	 * re-fetching it while anyone listens.
	 */
	private class MapLoadAgent implements Runnable {

		/**
		 * Raised only on IOException; the agent gives up once it passes MAX_EVENT_TRIALS, so at
		 * most 9 failed fetches.
		 */
		private int trials = 0;

		private LoadedMapPicture toLoad;

		public MapLoadAgent(LoadedMapPicture toLoad) {
			super();
			this.toLoad = toLoad;
		}

		/**
		 * Runs on the loader thread and reschedules itself, either to retry or to refresh.
		 */
		public void run() {
			if (shuttingDown) {
				return;
			}
			if (trials > MAX_EVENT_TRIALS) {
				CoreLog.log(ILogger.VERBOSE, "[PictureController] too many trials, aborted: " + toLoad.getUrl());
				return;
			}

			// Without a known position the user marker uses a default Coord.
			Coord myPos = ppc.getLatestPosition();
			if (myPos == null) {
				myPos = new Coord();
			}
			Coord eventPos = toLoad.getEventCoord();
			// Both marker positions are set to (-100, -100) before each fetch.
			toLoad.setEventPosition(-100, -100);
			toLoad.setUserPosition(-100, -100);
			String eventPosString = eventPos.getLat() + "," + eventPos.getLon();
			StringBuffer url = new StringBuffer(StringProvider.instance().getURL(IStringProvider.URL_STATIC_MAP_SOURCE));
			// coordinates are cut to at most 8 characters
			String myLat = String.valueOf(myPos.getLat());
			String myLon = String.valueOf(myPos.getLon());
			// Each user coordinate is cut to its first 8 characters, so a latitude string
			// "52.520008" becomes "52.52000".
			url.append("markers=" + myLat.substring(0, Math.min(8, myLat.length())) + "," + myLon.substring(0, Math.min(8, myLon.length())) + ",green");
			// The event gets a red marker only when marking is enabled, which getMapPicture turns
			// off.
			if (eventPos != null && toLoad.isMarkEventPosition()) {
				url.append("|" + eventPosString + ",red");
			}
			// getMapPicture turns centring on, so the map is centred on the event rather than on
			// the user.
			if(toLoad.centerAtEvent())
				url.append("&center=" + eventPosString);
			url.append("&size=" + toLoad.getWidth() + "x" + toLoad.getHeight());
			url.append("&maptype=mobile&key=YOUR_MAPS_API_KEY");
			try {
				// Fetched directly without a size limit; the decoded result is set as the picture
				// without a null check.
				byte[] imageData = httpRequestor.httpRequestRaw(url.toString());
				Object pictureData = pictureFactory.loadPicture(imageData);
				toLoad.setPicture(pictureData);
			} catch (IOException e) {
				// A failed fetch uses one trial and retries after 4000 ms, with no increasing wait
				// as in LoadAgent.
				trials++;
				e.printStackTrace();
				loaderThread.executeLater(MapLoadAgent.this, WEB_RETRIAL_DELAY_INITIAL);
				return;
			}
			// A successful fetch is repeated every 20 s while the picture has listeners and stops
			// once none are left.
			if (toLoad.getListenersCount() > 0) {
				loaderThread.executeLater(MapLoadAgent.this, STATIC_MAP_UPDATE_INTERVAL);
			}

		}
	}

}
