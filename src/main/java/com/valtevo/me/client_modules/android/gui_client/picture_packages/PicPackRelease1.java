/*
 * Supplies bundled bitmaps for picture URLs and for loading states. The constructor resolves every
 * drawable id once through ResourceTranslator, and each getter decodes the matching drawable from
 * the application context's resources on every call. Only URLs put into the map resolve to a
 * picture, and any other URL gives null. The loading, map-loading and service-icon-loading
 * pictures all come from the same drawable name.
 */
package com.valtevo.me.client_modules.android.gui_client.picture_packages;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.shared.IPackagePictureProvider;

import java.util.Hashtable;

/**
 * Implementation of the {@link IPackagePictureProvider} interface that provides
 * the pictures bundled with the client.
 */
public class PicPackRelease1 implements IPackagePictureProvider {

	private Hashtable<String, Integer> url2idMap;
	private int loadingFailedPicID, loadingPicID, mapLoadingPicID, serviceIconLoadingID;
	private Context context;

	public PicPackRelease1(Context context) {
		// Holding the application context instead of the passed one avoids keeping a reference to
		// a short-lived context such as an activity.
		this.context = context.getApplicationContext();
		
		/*
		 * The <code>ResourceTranslator</code> must be initialized before any drawable ids are looked up.
		 */
		ResourceTranslator.initExplicitly(context);

		url2idMap = new Hashtable<String, Integer>();
		url2idMap.put("local://aq_service_icon_fav.png", ResourceTranslator.getDrawableId("aq_service_icon_fav"));

		loadingPicID = ResourceTranslator.getDrawableId("aq_loading");
		loadingFailedPicID = ResourceTranslator.getDrawableId("aq_loading_failed");
		mapLoadingPicID = ResourceTranslator.getDrawableId("aq_loading");
		serviceIconLoadingID = ResourceTranslator.getDrawableId("aq_loading");
	}

	@Override
	public Object getLoadingPicture() {
		return ((BitmapDrawable)context.getResources().getDrawable(loadingPicID)).getBitmap();
	}

	@Override
	public Object getLoadingFailedPicture() {
		return ((BitmapDrawable)context.getResources().getDrawable(loadingFailedPicID)).getBitmap();
	}

	@Override
	public Object getPicture(String url) {
		if (url2idMap == null) throw new RuntimeException("init the PackagePictureProvider before using it!");
		// Unmapped URLs return null rather than throwing.
		return url2idMap.containsKey(url) ? ((BitmapDrawable)context.getResources().getDrawable(url2idMap.get(url))).getBitmap() : null;
	}

	@Override
	public Object getLoadingMapPicture() {
		return ((BitmapDrawable)context.getResources().getDrawable(mapLoadingPicID)).getBitmap();
	}

	@Override
	public Object getServiceIconLoadingPicture() {
		return ((BitmapDrawable)context.getResources().getDrawable(serviceIconLoadingID)).getBitmap();
	}
}
