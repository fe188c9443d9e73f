/*
 * Sends accessibility events to the system accessibility manager through reflection, with
 * availability cached in a three-state byte. init checks only while the state is UNCHECKED: it
 * records the package name, finds sendAccessibilityEvent and isEnabled, fetches the service, and
 * stores AVAILABALE only if isEnabled returns true, with any failure giving UNAVAILABLE.
 * reportAccessibilityEvent sends only after a successful init, and an IllegalStateException during
 * sending resets the state to UNCHECKED so the next init call checks again.
 */
package com.valtevo.me.client_modules.android.gui_client.accessibility;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AccessibilityGateway {

	private static final String ACESSIBILITY_MANAGER_NAME = "android.view.accessibility.AccessibilityManager";
	private static final String ACESSIBILITY_SERVICE_NAME = "accessibility";
	private static final String SEND_ACCESSIBILITY_EVENT = "sendAccessibilityEvent";
	private static final String IS_ENABLED = "isEnabled";
	protected static byte available = 0;
	private static final byte UNCHECKED = 0;
	private static final byte AVAILABALE = 1;
	private static final byte UNAVAILABLE = 2;
	protected static Object accessibilityManager;
	protected static Method M_sendAccessibilityEvent;
	protected static Method M_isEnabled;
	private static String packageName;

	public static void init(Context c) {
		if(available == UNCHECKED){
			packageName = c.getPackageName();
			boolean av = false;
			try {
				Class<?> C_accessibilityManagerClass = Class.forName(ACESSIBILITY_MANAGER_NAME);
				Method[] methods = C_accessibilityManagerClass.getMethods();
				for (int i = 0, methods_length = methods.length; i < methods_length; i++) {
					if (methods[i].getName().equals(SEND_ACCESSIBILITY_EVENT)) {
						M_sendAccessibilityEvent = methods[i];
						// The loop stops early only when both methods are found; if
						// sendAccessibilityEvent comes first, it keeps scanning for isEnabled.
						if (M_isEnabled != null) break;
					} else if (methods[i].getName().equals(IS_ENABLED)) {
						M_isEnabled = methods[i];
					}
				}
				accessibilityManager = c.getSystemService(ACESSIBILITY_SERVICE_NAME);
				// If isEnabled was not found, the null handle throws here, and the empty catch
				// leaves av false, giving UNAVAILABLE.
				av = (Boolean) M_isEnabled.invoke(accessibilityManager);
			} catch (Exception e) {}
			// Once UNAVAILABLE is stored, later init calls never check again, because only
			// UNCHECKED triggers a check.
			available = av ? AVAILABALE : UNAVAILABLE;
		}
	}

	public static void close() {

	}

	public static void reportAccessibilityEvent(AccessibilityEventWrapper event, Context c) {
		if(available()){
			// An event whose constructor failed has a null instance and is silently skipped.
			if(event != null && event.getWrappedInstance() != null){
				try {
					event.setPackageName(packageName);
					M_sendAccessibilityEvent.invoke(accessibilityManager, event.getWrappedInstance());
				} catch (IllegalStateException e) {
					// force a new availability check on the next init
					available = UNCHECKED;
				} catch (InvocationTargetException e) {
					// Reflection wraps exceptions thrown by the invoked method, so the cause is
					// what shows whether the manager refused the event.
					if (e.getCause() instanceof IllegalStateException) {
						// force a new availability check on the next init
						available = UNCHECKED;
					} else {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * UNCHECKED also counts as unavailable, so reports made before init are dropped.
	 */
	private static boolean available() {
		return available == AVAILABALE;
	}
}
