package com.valtevo.me.client_modules.android.plugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.android.gui_client.GuiServiceConfiguration;
import com.valtevo.me.client_modules.android.gui_client.IShutDownNotifier;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.service.ValtevoService;
import com.valtevo.me.client_modules.android.tools.AndroidGuiStorageHandler;
import com.valtevo.me.client_modules.shared.DefaultOptions;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Layout & configuration adaption to your corporation. Abstracts from internal implementations as much as possible.
 * 
 * Static utility class, accessed directly where needed.
 * 
 * 
 */
public class PluginControl {

	private PluginControl() {
		// static access only
	}

	/**
	 * Set even when no modifier class is found, so the lookup happens only once per process.
	 */
	private static boolean modifiersAlreadyReset = false;

	public static void applyLayout(Context context) {
		// The reflective modifier runs before BasicLayout, and the ILayoutModifier runs after it,
		// so only the latter can override the layout values.
		resetPluginModificators(context);

		BasicLayout.applyLayout(context);

		// A null modifier leaves the layout values from BasicLayout unchanged.
		if (PluginOptions.getLayoutModifer() != null) {
			PluginOptions.getLayoutModifer().modifyValtevoLayout(context);
		}
	}

	// calls all public static methods with no or one (Context) parameter of the class named in the resource "valtevo_plugin_modifier"
	private static void resetPluginModificators(Context context) {
		if (!modifiersAlreadyReset) {
			try {
				String className = context.getResources().getString(ResourceTranslator.getStringId("valtevo_plugin_modifier"));
				Class<?> modifierClass = Class.forName(className);
				// getDeclaredMethods returns methods in no fixed order and includes private and
				// instance methods. Those are skipped.
				Method[] methods = modifierClass.getDeclaredMethods();
				int called = 0;
				for (Method m : methods) {
					if (!Modifier.isStatic(m.getModifiers()) || !Modifier.isPublic(m.getModifiers())) {
						continue;
					}
					if (m.getParameterTypes().length == 0) {
						m.invoke(null);
						called++;
					} else if (m.getParameterTypes().length == 1 && m.getParameterTypes()[0].isAssignableFrom(Context.class)) {
						// A one-parameter method receives the context only if its parameter type
						// accepts a Context.
						m.invoke(null, context);
						called++;
					}
				}
				Log.i("valtevo", "[PluginControl] Used PluginModifier: " + className + ", called " + called + " methods");
			} catch (Exception e) {
				Log.i("valtevo", "[PluginControl] No external plugin modifier found.");
				Log.d("valtevo", "[PluginControl] Exception: " + e);
			}
			modifiersAlreadyReset = true;
		}
	}

	public static void applyBrandingSpecifics(Activity valtevoActivity) {
		// must be initialized before reading the branding
		AndroidGuiStorageHandler.init(valtevoActivity);
		// The branding is read and then stored straight back, which requires the init call above.
		DefaultOptions.BRANDING = AndroidGuiStorageHandler.instance().getBranding();
		AndroidGuiStorageHandler.instance().storeBranding(DefaultOptions.BRANDING);
	}

	/**
	 * asynch. start of backend service, only if the backend is auto-stopped
	 * 
	 * @param valtevoService
	 *            context used to start the service
	 */
	public static void startValtevoBackendAsynch(Context valtevoService) {
		// The backend is started only when it is auto-stopped, whereas stopValtevoBackendAsynch
		// stops it unconditionally.
		if (PluginOptions.AUTO_STOP_BACKEND) {
			new Thread(new BackendStarter(valtevoService)).start();
		}
	}

	/**
	 * asynch. stop of backend service
	 * 
	 * @param valtevoService
	 *            told once the core is down, if it is a screen waiting for that
	 */
	public static void stopValtevoBackendAsynch(final Context valtevoService) {

		// Stops the service without a reset.
		new Thread(new Runnable() {
			public void run() {
				new BackendStopper(false).run();
				if (valtevoService instanceof IShutDownNotifier && valtevoService instanceof Activity) {
					((Activity) valtevoService).runOnUiThread(new Runnable() {
						public void run() {
							((IShutDownNotifier) valtevoService).coreShutDownComplete();
						}
					});
				}
			}
		}).start();

	}

	private static class BackendStarter implements Runnable {

		private final Context context;

		public BackendStarter(Context screen) {
			this.context = screen;
		}

		public void run() {
			ValtevoService.startService(context, new GuiServiceConfiguration());

		}
	}

	private static class BackendStopper implements Runnable {

		private final boolean reset;;

		public BackendStopper(boolean reset) {
			this.reset = reset;
		}

		public void run() {

			if (ValtevoService.stopService(reset, "GUI")) {

				// Exits only when stopService returned true and this setting is on. The exit ends
				// the whole process, including all activities.
				if (AndroidSettings.SYSTEM_EXIT_ON_SERVICE_END) {
					System.exit(-68);
				}

			}
		}
	}

}
