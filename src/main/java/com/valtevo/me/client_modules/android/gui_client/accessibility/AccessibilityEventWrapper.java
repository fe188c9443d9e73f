/*
 * Builds and fills an Android accessibility event entirely through reflection, so the class loads
 * even where the accessibility framework is absent. The static block runs once at class load and
 * looks up obtain(int), setClassName, setPackageName and getText, then reads the three event-type
 * constants; if a lookup throws, the failure is logged and the remaining handles stay null while
 * the remaining constants keep their defaults of -1, -2 and -3. The constructor obtains an event
 * and sets its class name, addText appends to its text, and AccessibilityGateway reads the raw
 * event through getWrappedInstance and stamps the package name before sending it.
 */
package com.valtevo.me.client_modules.android.gui_client.accessibility;

import android.util.Log;

import com.valtevo.me.client_modules.android.AndroidSettings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class AccessibilityEventWrapper {

	private static final String ACCESSI_EVENT_CLASSPATH = "android.view.accessibility.AccessibilityEvent";
	private static final String MNAME_OBTAIN_EVENT = "obtain";
	private static final String MNAME_GET_TEXT = "getText";
	private static final String FNAME_TYPE_CLICKED = "TYPE_VIEW_CLICKED";
	private static final String FNAME_TYPE_FOCUSED = "TYPE_VIEW_FOCUSED";
	private static final String FNAME_TYPE_SELECTED = "TYPE_VIEW_SELECTED";
	private static final String MNAME_SET_CLASS_NAME = "setClassName";
	private static Method M_obtainInstance;
	private static Method M_setClassName;
	private static Method M_setPackageName;
	private static Method M_getText;

	public static int TYPE_CLICKED = -1;
	public static int TYPE_FOCUSED = -2;
	public static int TYPE_SELECTED = -3;
	private static final String MNAME_SET_PACKAGE_NAME = "setPackageName";

	static{
		try {
			Class<?> C_AccessibilityEvent = Class.forName(ACCESSI_EVENT_CLASSPATH);
			Method[] methods = C_AccessibilityEvent.getMethods();
			for (int i = 0; i < methods.length; i++) {
				String methodName = methods[i].getName();
				if(methodName.equals(MNAME_OBTAIN_EVENT)){
					Class<?>[] parameterTypes = methods[i].getParameterTypes();
					// Only the overload taking a single int is kept, because the constructor
					// invokes it with exactly one type argument.
					if(parameterTypes.length == 1 && parameterTypes[0].equals(int.class)){
						M_obtainInstance = methods[i];
					}
				}else if(methodName.equals(MNAME_SET_CLASS_NAME)){
					M_setClassName = methods[i];
				}else if(methodName.equals(MNAME_SET_PACKAGE_NAME)){
					M_setPackageName  = methods[i];
				}else if(methodName.equals(MNAME_GET_TEXT)){
					M_getText = methods[i];
				}
			}
			// The constants are read in order, so if one field is missing, it and the ones after
			// it keep their default values.
			TYPE_CLICKED = C_AccessibilityEvent.getDeclaredField(FNAME_TYPE_CLICKED).getInt(null);
			TYPE_FOCUSED = C_AccessibilityEvent.getDeclaredField(FNAME_TYPE_FOCUSED).getInt(null);
			TYPE_SELECTED = C_AccessibilityEvent.getDeclaredField(FNAME_TYPE_SELECTED).getInt(null);
		} catch (Exception e) {
			Log.d(AndroidSettings.LOG_TAG, "AccessibilityEventWrapper encountered a problem. No accessibility framework available?");
			e.printStackTrace();
		}
	}

	private Object instance;

	public AccessibilityEventWrapper(int type, String className) {
		try{
			// obtain is static, hence the null receiver; if its handle was never found, the
			// exception is caught and instance stays null, which makes the gateway drop the event.
			this.instance = M_obtainInstance.invoke(null, type);
			M_setClassName.invoke(instance, className);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public void addText(String toAdd){
		if(M_getText != null){
			try {
				// getText returns the event's own text list, so adding to it changes the event
				// itself rather than a copy.
				List<String> texts = (List<String>) M_getText.invoke(instance);
				texts.add(toAdd);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected Object getWrappedInstance() {
		return instance;
	}

	/**
	 * Unlike the other methods, this one lets reflection failures reach the caller, where
	 * AccessibilityGateway handles them.
	 */
	public void setPackageName(String packageName) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		M_setPackageName.invoke(instance, packageName);
	}
}
