package com.valtevo.me.client_modules.android.gui_client;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.valtevo.me.client_modules.android.ValtevoApplication;

import java.lang.reflect.Field;
import java.util.Hashtable;

/**
 * Maps logical resource names to the integer ids in the application package's generated R class.
 * The ids are read by reflection once and cached in static tables. A lookup of an unknown name
 * throws a NullPointerException that names the key, instead of returning 0.
 */
public class ResourceTranslator {

	private static Hashtable<String, Integer> layouts = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> drawables = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> dimensions = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> styles = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> ids = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> raws = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> arrays = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> strings = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> colors = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> plurals = new Hashtable<String, Integer>();
	/**
	 * Set only after every nested R class was read without error, so a skipped or failed build is
	 * retried on the next lookup.
	 */
	private static boolean loaded = false;

	private ResourceTranslator() {

	}

	/**
	 * Synchronized so that concurrent first lookups build the tables only once.
	 */
	private static synchronized void initIfNecessary() {
		if (!loaded) {
			buildReplaceTables();
		}
	}

	/**
	 * Returns the requested drawable. If <code>context</code> is <code>null</code>, the <code>ValtevoApplication</code>'s context will be used.
	 * @param context
	 * 		If <code>null</code>, the <code>ValtevoApplication</code>'s context will be used.
	 * @param resourceName
	 * 		the logical name of the image to use
	 * @return
	 * 		the drawable that can be used for this resource.
	 */
	public static Drawable getDrawable(Context context, String resourceName){
		if(context == null){
			context = ValtevoApplication.getAppContext();
		}
		return context.getResources().getDrawable(getDrawableId(resourceName));
	}

	/**
	 * Returns the requested dimension value. If <code>context</code> is <code>null</code>, the <code>ValtevoApplication</code>'s context will be used.
	 * @param context
	 * 		If <code>null</code>, the <code>ValtevoApplication</code>'s context will be used.
	 * @param name
	 * 		the logical name of the dimension to use
	 * @return
	 * 		the dimension value of this resource.
	 */
	public static float getDimension(Context context, String name){
		if(context == null){
			context = ValtevoApplication.getAppContext();
		}
		return context.getResources().getDimension(getDimensionsId(name));
	}

	public static int getDrawableId(String resourceName) {
		initIfNecessary();
		int drawableId = 0;
		try{
			// Hashtable returns null for an unknown name and throws for a null name. Either way a
			// NullPointerException follows, from the unboxing or from the lookup, and it is
			// rethrown with the name.
			drawableId = drawables.get(resourceName);
		} catch (NullPointerException npe) {
			throw new NullPointerException("Missing DrawableId: " + resourceName);
		}
		return drawableId;
	}

	public static int getLayoutId(String resourceName) {
		initIfNecessary();
		int layoutId = 0;
		try{
			layoutId = layouts.get(resourceName);
		} catch (NullPointerException npe) {
			throw new NullPointerException("Missing LayoutId: " + resourceName);
		}
		return layoutId;
	}

	public static int getDimensionsId(String resourceName) {
		initIfNecessary();
		int dimensionssId = 0;
		try{
			dimensionssId = dimensions.get(resourceName);
		} catch (NullPointerException npe) {
			throw new NullPointerException("Missing DimensionsId: " + resourceName);
		}
		return dimensionssId;
	}

	public static int getWidgetId(String widgetName) {
		initIfNecessary();
		int id = 0;
		try{
			id = ids.get(widgetName);
		} catch (NullPointerException npe) {
			throw new NullPointerException("Missing WidgetId: " + widgetName);
		}
		return id;
	}

	public static int getRawId(String rawName) {
		initIfNecessary();
		int id = 0;
		try{
			id = raws.get(rawName);
		} catch (NullPointerException npe) {
			throw new NullPointerException("Missing RawId: " + rawName);
		}
		return id;
	}

	public static int getStringId(String stringName) {
		initIfNecessary();
		int id = 0;
		try{
			id = strings.get(stringName);
		} catch (NullPointerException npe) {
			throw new NullPointerException("Missing StringId: " + stringName);
		}
		return id;
	}

	public static int getColorId(String colorName) {
		initIfNecessary();
		int id = 0;
		try{
			id = colors.get(colorName);
		} catch (NullPointerException npe) {
			throw new NullPointerException("Missing ColorId: " + colorName);
		}
		return id;
	}

	/**
	 * Returns the requested color. If <code>context</code> is <code>null</code>, the <code>ValtevoApplication</code>'s context will be used.
	 * @param context
	 * 		If <code>null</code>, the <code>ValtevoApplication</code>'s context will be used.
	 * @param color
	 * 		the logical name of the color to use
	 * @return
	 * 		the color
	 */
	public static int getColor(Context context, String color) {
		if(context == null){
			context = ValtevoApplication.getAppContext();
		}
		return context.getResources().getColor(getColorId(color));
	}

	/**
	 * Returns the requested string. If <code>context</code> is <code>null</code>, the <code>ValtevoApplication</code>'s context will be used.
	 * @param context
	 * 		If <code>null</code>, the <code>ValtevoApplication</code>'s context will be used.
	 * @param string
	 * 		the logical name of the string to use
	 * @return
	 * 		the string
	 */
	public static String getString(Context context, String string) {
		if(context == null){
			context = ValtevoApplication.getAppContext();
		}
		return context.getResources().getString(getStringId(string));
	}

	public static int getArray(String arrayName) {
		initIfNecessary();
		// Unlike the other lookups, an unknown name here surfaces as a NullPointerException
		// without the name.
		return arrays.get(arrayName);
	}

	public static int getPluralId(String pluralName) {
		initIfNecessary();
		int id = 0;
		try{
			id = plurals.get(pluralName);
		} catch (NullPointerException npe) {
			throw new NullPointerException("Missing PluralId: " + pluralName);
		}
		return id;
	}

	private static void buildReplaceTables(){
		// If no context is available yet, nothing is built and loaded stays false, so every lookup
		// tries again.
		Context appContext = ValtevoActivity.getAppContext();
		if (appContext != null) {
			String defaultPathToR = appContext.getPackageName() + ".R";
			Log.d("VALTEVO","[ResourceTranslator] trying fallback path: " + defaultPathToR);
			try {
				buildReplaceTables(defaultPathToR);
			} catch (Exception ex2) {
				// Tables filled before the failure keep their entries, but loaded stays false.
				Log.e("VALTEVO","[ResourceTranslator] Defined Fallback failed too. Sorry, crash immanent.");
				ex2.printStackTrace();
			}
		}
	}

	@SuppressWarnings("rawtypes")
	private static void buildReplaceTables(String pathToR) throws ClassNotFoundException, IllegalArgumentException, SecurityException, IllegalAccessException {
		// Nested class names have the form "<package>.R$layout", so each table is chosen by name
		// suffix. Nested classes that match no suffix, such as attr or styleable, are ignored.
		Class clazz = Class.forName(pathToR);
		Class[] subClasses = clazz.getClasses();
		for(int i = subClasses.length - 1; i >= 0; i--) {
			String name = subClasses[i].getName();
			if(name.endsWith("style")) {
				fillTable(styles, subClasses[i].getFields());
			} else if(name.endsWith("layout")) {
				fillTable(layouts, subClasses[i].getFields());
			} else if(name.endsWith("drawable")) {
				fillTable(drawables, subClasses[i].getFields());
			} else if(name.endsWith("dimen")) {
				fillTable(dimensions, subClasses[i].getFields());
			} else if(name.endsWith("id")) {
				fillTable(ids, subClasses[i].getFields());
			} else if(name.endsWith("raw")) {
				fillTable(raws, subClasses[i].getFields());
			} else if(name.endsWith("string")) {
				fillTable(strings, subClasses[i].getFields());
			} else if(name.endsWith("array")) {
				fillTable(arrays, subClasses[i].getFields());
			} else if(name.endsWith("plurals")) {
				fillTable(plurals, subClasses[i].getFields());
			} else if(name.endsWith("color")) {
				fillTable(colors, subClasses[i].getFields());
			}
		}
		loaded = true;
	}

	private static void fillTable(Hashtable<String, Integer> table, Field[] fields) throws IllegalArgumentException, IllegalAccessException {
		// Cleared first so a rebuild replaces the entries instead of mixing them with an earlier
		// build.
		table.clear();
		for(int i = fields.length - 1; i >= 0; i--) {
			Field f = fields[i];
			// R fields are static, hence the null receiver. A field that is not an int throws here
			// and aborts the whole build.
			table.put(f.getName(), f.getInt(null));
		}
	}

	/**
	 * Builds the resource tables from the R class of the given context's application package, unless they are already loaded.
	 * @param context
	 * 		the context the package path should be extracted from.
	 */
	public static void initExplicitly(Context context) {
		// Takes the package from the given context instead of ValtevoActivity's context. Unlike
		// initIfNecessary, this does not lock.
		if(!loaded) {
			try {
				buildReplaceTables(context.getApplicationContext().getPackageName() + ".R");
			}catch(Exception e) {
				Log.e("Valtevo","[ResourceTranslator] Explicit init failed! Crash immanent!");
				e.printStackTrace();
			}
		}
	}

}
