/*
 * Finds out whether panorama imagery exists near a coordinate by querying an HTTP endpoint, and
 * keeps results in static lists shared by all instances. checkAvailability answers from the cache
 * for any entry within 150 m; otherwise it queues a job, or adds the waiter to a nearby pending
 * job, and schedules run on a lazily started SingleCPUThread. run takes the newest job, calls
 * process, and retries later on IOException; it then moves the job into the cache and notifies its
 * waiters. The job and cache lists are guarded by the jobs lock. isInstalled separately reports,
 * once per process, whether any activity handles a streetview view intent.
 */
package com.valtevo.me.client_modules.android.street_view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.valtevo.trax.client.android.io.AndroidHttpRequestor2;
import com.valtevo.trax.shared.coordref.WGS84;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StreetViewAvailabilityCache implements Runnable {
	
	public static byte AVAILABILITY_UNKNOWN = 0;
	public static byte AVAILABLE = 1;
	public static byte NOT_AVAILABLE = 2;
	
	/**
	 * Two coordinates closer than this are treated as the same place, both for cache hits and for
	 * merging pending jobs.
	 */
	private static final double IN_RANGE_HEURISTIC_METERS = 150;
	
	private static final int MAX_TRIALS = 4;
	private static final int IO_EXCEPTION_DELAY = 2000;
	
	private static final String BASIC_URL = "http://maps.google.com/cbk?output=xml&ll=";
	
	private SingleCPUThread thread = null;
	
	/**
	 * One position check: counts attempts, holds the result, and lists every waiter to notify.
	 */
	private static class Query {
		
		Coord coord; 
		int trials = 0;
		byte availability = AVAILABILITY_UNKNOWN;
		ArrayList<IStreetViewCheckWaiter> waiter = new ArrayList<IStreetViewCheckWaiter>(); 
	}
	
	private static final int MAX_CACHE_SIZE = 30;
	
	private static ArrayList<Query> cache = new ArrayList<Query>();
	private static ArrayList<Query> jobs = new ArrayList<Query>();
	
	private static boolean availabilityChecked = false;
	private static boolean available = false;
	
	public static boolean isInstalled(final Context context) {
		
		// Memoized in static fields, so later calls skip the package query.
		if (availabilityChecked) return available;
		
		final Uri uri = Uri.parse("google.streetview:cbll=42.1,11.8");
		
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		
		final PackageManager manager = context.getPackageManager();
		
		// Available means at least one activity resolves the intent with the default category.
		final List<ResolveInfo> apps = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		
		available = apps.size() > 0;
		
		availabilityChecked = true;
		
		return available;
	}
	
	private void start() {
			
		// start is called from checkAvailability while the jobs lock is already held; the lock is
		// reentrant.
		synchronized (jobs) {
			
			if (thread == null) {
				
				thread = new SingleCPUThread();
				
				new Thread(thread).start();
			}
		}
	}
	
	public void stop() {
		
		synchronized (jobs) {

			if (thread != null) thread.die();
						
			// Waiters are cleared so that a job run is still processing notifies nobody when it
			// finishes.
			for (int i = jobs.size() - 1; i >= 0; i--) {
				
				jobs.get(i).waiter.clear();
			}
			
			jobs.clear();
			
			thread = null;
		}
	}
	
	/**
	 * returns the cached availability, if known; otherwise AVAILABILITY_UNKNOWN and,
	 * if a waiter is given, the check is queued and the waiter is notified later
	 * 
	 * @param coord position to check
	 * @param waiter listener notified when the check completes
	 * @return availability state
	 */
	public byte checkAvailability(final Coord coord, final IStreetViewCheckWaiter waiter) {
		
		if (coord == null) return NOT_AVAILABLE;
				
		synchronized (jobs) {
			
			// check if already in cache
			
			for (int i = cache.size() - 1; i >= 0; i--) {
				
				if (WGS84.getInstance().getDistanceFast(coord, cache.get(i).coord) < IN_RANGE_HEURISTIC_METERS) return cache.get(i).availability;
			}
			
			if (waiter == null) {

				return AVAILABILITY_UNKNOWN;
			}
			
			// create new job, if not already existing
			
			for (int i = jobs.size() - 1; i >= 0; i--) {
				
				if (WGS84.getInstance().getDistanceFast(coord, jobs.get(i).coord) < IN_RANGE_HEURISTIC_METERS) {
										
					jobs.get(i).waiter.add(waiter);
					
					return AVAILABILITY_UNKNOWN;
				}
			}
			
			final Query nuQuery = new Query();
			
			nuQuery.coord = new Coord(coord);
			nuQuery.waiter.add(waiter);
			
			jobs.add(nuQuery);
			
			// Each new job schedules one run, and each run handles whichever job is newest, so the
			// number of runs matches the number of jobs.
			if (thread == null) start();
			
			thread.execute(this);
		}
		
		return AVAILABILITY_UNKNOWN;
	}
	
	/**
	 * removes given listener from the waiting job near the given position, if any
	 * 
	 * @param coord position of the job
	 * @param listener listener to remove
	 */
	public void removeListener(final Coord coord, final IStreetViewCheckWaiter listener) {
				
		synchronized (jobs) {
						
			for (int i = jobs.size() - 1; i >= 0; i--) {
				
				if (WGS84.getInstance().getDistanceFast(coord, jobs.get(i).coord) < IN_RANGE_HEURISTIC_METERS) {

					jobs.get(i).waiter.remove(listener);
					
					break;
				}
			}
		}
	}

	@Override
	public void run() {

		// get next job
		
		Query currentJob;
		
		synchronized (jobs) {
			
			if (jobs.size() <= 0) return;
			
			// Jobs are taken last in, first out.
			currentJob = jobs.get(jobs.size() - 1);
		}
		
		// check availability
		
		currentJob.trials++;
		
		byte result;
		
		// Trials are counted before the check. After three IOExceptions, the fourth run has trials
		// equal to 4 and records NOT_AVAILABLE without making a request.
		if (currentJob.trials >= MAX_TRIALS) {
			
			result = NOT_AVAILABLE;
			
		} else {
		
			try {
				
				result = process(currentJob);
				
			} catch (final IOException e) {
				
				Log.d("Valtevo", "[StreetViewAvailability] IOException: " + e);
				
				// A local copy is used because stop may set thread to null at the same time; after
				// a stop, no retry is scheduled.
				final SingleCPUThread threadCopy = thread;
				
				if (threadCopy != null) threadCopy.executeLater(this, IO_EXCEPTION_DELAY);
				
				return;
			}
		}
		
		// The -1 from process, meaning an unreadable reply, is cached as NOT_AVAILABLE.
		if (result < AVAILABLE) result = NOT_AVAILABLE;
		
		currentJob.availability = result;
				
		synchronized (jobs) {
			
			jobs.remove(currentJob);
			
			cache.add(currentJob);
			
			// The oldest entry is dropped once the size reaches 30, so the cache keeps at most 29
			// entries.
			if (cache.size() >= MAX_CACHE_SIZE) cache.remove(0);
				
			// Callbacks run on the worker thread while it holds the jobs lock, in reverse order of
			// registration.
			for (int i = currentJob.waiter.size() - 1; i >= 0; i--) {
				
				currentJob.waiter.get(i).checkComplete(result);
			}
			
			currentJob.waiter.clear();
		}
	}
	
	
	/**
	 * tries to process job. returns availability if the response could be interpreted, -1 otherwise.
	 * throws IOException, if network related problem appeared
	 * 
	 * @param current job to process
	 * @return availability or -1
	 * @throws IOException
	 */
	private byte process(final Query current) throws IOException {
		
		final AndroidHttpRequestor2 httpRequestor = new AndroidHttpRequestor2();
		
		// Locale.US forces a decimal point, and %f gives six decimals; for example, 48.5 and 9.25
		// become "48.500000,9.250000".
		final String response[] = httpRequestor.httpRequestGET(BASIC_URL + String.format(Locale.US, "%f,%f", current.coord.getLat(), current.coord.getLon()));
		
		httpRequestor.shutdown();
		
		// The first line containing an opening panorama tag means available. A self-closing tag
		// means not available.
		for (int i = 0; i < response.length; i++) {
			
			if (response[i].contains("<panorama>")) return AVAILABLE;
			
			if (response[i].contains("<panorama />") || response[i].contains("<panorama/>")) return NOT_AVAILABLE;
		}

		// Reached when no line matched, including when the response is empty.
		return -1;
	}
}
