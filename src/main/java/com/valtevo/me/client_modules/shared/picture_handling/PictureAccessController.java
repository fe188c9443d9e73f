package com.valtevo.me.client_modules.shared.picture_handling;

import com.valtevo.me.client_modules.shared.CoreLog;

import java.util.Hashtable;

/**
 * Keeps track of loaded pictures and removes them from main memory when the
 * raw byte size limit is reached. The pictures are held in the 'KeepQueueFacade',
 * separated into queues by the keep flag of the {@link IRemovePictureFromMainMemoryListener}.
 */
public class PictureAccessController implements IPictureAccessListener {

	/**
	 * Counts cleanup attempts made while the limit is reached; see cleanup().
	 */
	private int cleanUpCount;

	private KeepQueueFacade kqf = new KeepQueueFacade();
	
	private IRemovePictureFromMainMemoryListener listener;
	
	/**
	 * Contains the actual picture data size on raw byte base.
	 */
	private int rawByteSize = 0;
	
	/**
	 * Compared with rawByteSize, so it is a byte count.
	 */
	private int targetedRawByteSize;
	
	private int cleanupTolerance;
	
	/**
	 * cleanupTolerance must be positive, because cleanup() uses it as a modulus.
	 */
	public PictureAccessController(IRemovePictureFromMainMemoryListener listener, int targetedRawByteSize, int cleanupTolerance) {
		cleanUpCount = 0;
		this.targetedRawByteSize = targetedRawByteSize;
		this.cleanupTolerance = cleanupTolerance;
		this.listener = listener;
	}
	
	public synchronized void pictureAccessed(LoadedPicture picture) {
		kqf.moveToFront(picture, false);
	}

	public synchronized void pictureChangedListenersChanged(LoadedPicture picture) {
		kqf.moveToFront(picture, true);
	}

	/**
	 * The new picture is filed first, so its bytes count towards the limit that cleanup checks.
	 */
	public synchronized void pictureCreated(LoadedPicture picture) {
		kqf.moveToFront(picture, false);
		cleanup();
	}
	
	private boolean limitReached() {
		return rawByteSize >= targetedRawByteSize;
	}
	
	/**
	 * Removes pictures until the raw byte size is below the targeted size.
	 * Runs only on every cleanupTolerance-th call with the limit reached.
	 */
	private void cleanup() {
		// Short-circuit: the counter advances only while the limit is reached. With a tolerance of
		// 3, cleanup runs on the 1st, 4th and 7th such call.
		if (limitReached() && (cleanUpCount++)%cleanupTolerance == 0) {
			if (CoreLog.canLogV()) CoreLog.v("[PictureAccessListener] Trying to cleanup images: Currently " + kqf.sizeInformation());
			LoadedPicture lip;
			// Evicts the oldest first, until the size is below the target or nothing evictable
			// remains.
			while (limitReached()) {
				lip = kqf.removeLast();
				if (lip == null) break;	// there is currently no possibility to cleanup more
				removed(lip);
			}
			if (CoreLog.canLogV()) CoreLog.v("[PictureAccessListener] cleanup images finished. Now " + kqf.sizeInformation());
		}
	}
	
	private void removed(LoadedPicture picture) {
		byte[] byteData = picture.getOriginalByteData();
		// The picture is already out of every queue, so a later updateRawByteSize for it is
		// ignored and its bytes are subtracted only here.
		if (byteData != null) rawByteSize -= byteData.length;
		listener.removePictureFromMainMemory(picture);
	}
	
	/** Holds a LoadedPicture in a linked list. */
	private class LinkedLoadedPicture {
		/**
		 * next points towards the head (newer) and prev towards the tail (older).
		 */
		public LoadedPicture loadedPicture;
		public LinkedLoadedPicture next;
		public LinkedLoadedPicture prev;
		
		@Override
		public String toString() {
			return super.toString() +
					", loadedPicture=" + loadedPicture.getUrl() +
					", listenersCount=" + loadedPicture.getListenersCount() +
					", type=" + loadedPicture.getPicType() +
					", prev=" + (prev == null ? null : prev.loadedPicture.getUrl()) +
					", next=" + (next == null ? null : next.loadedPicture.getUrl());
		}
		
		public LinkedLoadedPicture(LoadedPicture loadedPicture) {
			this.loadedPicture = loadedPicture;
		}
	}
	
	/**
	 * Three queues by keep flag. A picture sits in at most one of them, keyed by URL.
	 */
	private class KeepQueueFacade {
		private KeepQueue mustKeepForeverQueue = new KeepQueue();
		private KeepQueue mustKeepSomeTimeQueue = new KeepQueue();
		private KeepQueue needNotKeepQueue = new KeepQueue();
		
		public LoadedPicture removeLast() {
			LoadedPicture removedPicture;
			// pictures in 'mustKeepForeverQueue' are never removed here
			LoadedPicture last;
			// if we still have pictures we don't need to keep
			if (needNotKeepQueue.size() > 0) {
				removedPicture = needNotKeepQueue.removeLast();
			// otherwise, check the oldest picture that possibly may still be needed for some time
			} else {
				last = mustKeepSomeTimeQueue.last();
				// The keep flag is asked for again, so a keep-some-time picture goes only once it
				// reports NEED_NOT_KEEP. Otherwise null stops the cleanup loop.
				if (last != null && listener.getKeepFlag(last) == IRemovePictureFromMainMemoryListener.NEED_NOT_KEEP) {
					mustKeepSomeTimeQueue.removeLast();
					removedPicture = last;
				} else {
					removedPicture = null;
				}
			}
			return removedPicture;
		}
		
		public void moveToFront(LoadedPicture picture, boolean dropIfNotNeeded) {
			LinkedLoadedPicture lip;
			LinkedLoadedPicture toInsert;
			
			// Takes the picture out of whichever queue holds it, so it can be refiled by its
			// current keep flag.
			lip = mustKeepForeverQueue.remove(picture);
			if (lip != null) {
				toInsert = lip;
			} else {
				lip = mustKeepSomeTimeQueue.remove(picture);
				if (lip != null) {
					toInsert = lip;
				} else {
					toInsert = needNotKeepQueue.remove(picture);
				}
			}
			
			byte keepFlag = listener.getKeepFlag(picture);

			KeepQueue targetQueue;
			if (keepFlag == IRemovePictureFromMainMemoryListener.NEED_NOT_KEEP) {
				// A known picture that is no longer needed is dropped outright while over the
				// limit, instead of being queued again.
				if (toInsert != null && dropIfNotNeeded && limitReached()) {
					removed(picture);
					return;
				}
				targetQueue = needNotKeepQueue;
			} else if (keepFlag == IRemovePictureFromMainMemoryListener.MUST_KEEP_FOREVER) {
				targetQueue = mustKeepForeverQueue;
			} else
				targetQueue = mustKeepSomeTimeQueue;
			
			
			targetQueue.addToFront(toInsert == null ? new LinkedLoadedPicture(picture) : toInsert);

			byte[] byteData = picture.getOriginalByteData();

			// Only a newly tracked picture adds its bytes. A known one is already counted, and
			// later changes arrive through updateRawByteSize.
			if (toInsert == null && byteData != null) {
				rawByteSize += picture.getOriginalByteData().length;
			}
		}
		
		public int size() {
			return mustKeepForeverQueue.size() + mustKeepSomeTimeQueue.size() + needNotKeepQueue.size();
		}
		
		public String sizeInformation() {
			return "overall size: " + size() + ", mustKeepForever: " +
					mustKeepForeverQueue.size() + ", mustKeepSomeTimeQueue: " + mustKeepSomeTimeQueue.size() +
					", needNotKeepQueue: " + needNotKeepQueue.size() + ", raw byte size: " + rawByteSize;
		}
		
		public boolean contains(LoadedPicture loadedPicture) {
			return mustKeepForeverQueue.contains(loadedPicture) || mustKeepSomeTimeQueue.contains(loadedPicture) || needNotKeepQueue.contains(loadedPicture);
		}
	}
	
	/**
	 * A doubly linked list with a URL-keyed Hashtable for lookup. The head is the most recently
	 * added and the tail the oldest. Hashtable rejects null keys, so queued pictures need a URL.
	 */
	private class KeepQueue {
		private Hashtable hash = new Hashtable();
		private LinkedLoadedPicture head;
		private LinkedLoadedPicture tail;
		
		public LoadedPicture removeLast() {
			// Callers check size() first, because an empty queue throws.
			if (size() <= 0) throw new ArrayIndexOutOfBoundsException("KeepQueue empty, cannot remove an element");
			LoadedPicture lw = tail.loadedPicture;
			if (head == tail) {
				delete(tail);
				head = tail = null;
			} else {
				LinkedLoadedPicture tmp = tail.next;
				delete(tail);
				tail = tmp;
				tail.prev = null;
			}
			return lw;
		}
		
		/**
		 * Removes and returns the element as a {@link LinkedLoadedPicture} wrapper
		 * or null if none has been found in the private hashTable.
		 * @param lw to be removed
		 * @return LinkedLoadedPicture removed or null if nothing has been found to be removed
		 */
		public LinkedLoadedPicture remove(LoadedPicture lw) {
			LinkedLoadedPicture ret;
			ret = (LinkedLoadedPicture) hash.get(lw.getUrl());
			if (ret == null) {
				ret = null;
			} else {
				if (ret == head) {
					if (ret == tail) {
						head = tail = null;
					} else {
						// Removing the head makes its older neighbour the new head.
						head = ret.prev;
						head.next = null;
					}
				} else {
					if (ret == tail) {
						tail = ret.next;
						tail.prev = null;
					} else {
						ret.prev.next = ret.next;
						ret.next.prev = ret.prev;
					}
				}
				delete(ret);
			}
			return ret;
		}
		
		public LoadedPicture last() {
			return tail == null ? null : tail.loadedPicture;
		}
		
		private void delete(LinkedLoadedPicture remove) {
			// The list and the hash must stay in step. A node missing from the hash throws instead
			// of being skipped.
			if (hash.remove(remove.loadedPicture.getUrl()) == null)
				throw new RuntimeException("cannot delete " + remove + ", not found in hash");
			remove.next = remove.prev = null;
		}
		
		public void addToFront(LinkedLoadedPicture lw) {
			if (head == null) {
				tail = lw;
				head = lw;
			} else {
				head.next = lw;
				lw.prev = head;
				head = lw;
			}
			// A second picture with the same URL replaces the first one's hash entry.
			hash.put(lw.loadedPicture.getUrl(), lw);
		}
		
		public int size() {
			return hash.size();
		}
		
		public boolean contains(LoadedPicture loadedPicture) {
			return hash.containsKey(loadedPicture.getUrl());
		}
	}

	@Override
	public synchronized void updateRawByteSize(LoadedPicture picture, int changeInSize) {
		// Pictures in no queue are not counted, so their size changes are ignored.
		if (kqf.contains(picture)) {
			rawByteSize += changeInSize;
		}
	}

}
