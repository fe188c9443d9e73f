package com.valtevo.me.client_modules.android.gui_client.widget;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.IPictureController;
import com.valtevo.me.client_modules.shared.gui.IPluginController;

/**
 * This class is used when a specific widget needs to wait for a picture from
 * the core application. It will add an internal picture listener and update
 * the respective widget once the picture becomes available.
 */
public class WidgetPictureWaitController {
  private static class WidgetPicChangeListener implements IPictureChangedListener {
    private final int widgetID;

    public WidgetPicChangeListener(final ILoadedPicture pic, final int widgetID) {
      this.widgetID = widgetID;
      // Covers the picture finishing between the check in getPicture and this listener's creation:
      // the widget is refreshed at once.
      if (pic.hasFinishedLoading()) {
        pic.removePictureChangedListener(this);
        refreshWidget(widgetID);
      }
    }

    @Override
    public void pictureChanged(final ILoadedPicture picture) {
      // Created lazily on the main looper so widget refreshes always run on the main thread,
      // whatever thread reports the change.
      if (mainThreadHandler == null) {
        mainThreadHandler = new Handler(Looper.getMainLooper());
      }

      mainThreadHandler.post(new Runnable() {
        @Override
        public void run() {
          refreshWidget(widgetID);
          // One-shot: the listener removes itself after its first posted refresh has run.
          picture.removePictureChangedListener(WidgetPicChangeListener.this);
        }
      });
    }
  }

  public static Handler mainThreadHandler = null;

  /**
   * Method returns the picture if it is already available or will return null
   * if the picture can not be delivered. If the picture was not already
   * delivered, this method will register a listener to the picture and update
   * the widget once the drawable becomes available.
   */
  public static Bitmap getPicture(final String url, final int widgetID) {
    Bitmap bitmap = null;
    if (url != null) {
      final IPluginController ppc = PushPluginController.instance();
      final IPictureController picControl = ppc.getPictureController();
      final ILoadedPicture pic = picControl.getPicture(url);
      // A null picture means the core cannot deliver it; the widget shows no picture and no
      // listener is registered.
      if (pic == null) {
        Log.d("Valtevo Widget Service", "[WidgetPictuerWaitController] Core not running. Aborted");
      } else {
        if (pic.hasFinishedLoading()) {
          bitmap = (Bitmap) pic.picture();
        } else {
          // Returns null for now; the widget is redrawn through refreshWidget once loading
          // finishes.
          final WidgetPicChangeListener listener = new WidgetPicChangeListener(pic, widgetID);
          pic.addPictureChangedListener(listener);
          // Loading may have finished before the listener was registered.
          if (pic.hasFinishedLoading()) {
            pic.removePictureChangedListener(listener);
            refreshWidget(widgetID);
          }
        }
      }
    }
    return bitmap;
  }

  /**
   * Method is used to update the single widget, that was dependet on a change
   * of the picture.
   * 
   * @param widgetID
   *          the ID of the widget that has received the update.
   */
  protected static void refreshWidget(final int widgetID) {
    final WidgetControlService activeInstance = WidgetControlService.getActiveInstance();
    // No-op when no WidgetControlService instance is active.
    if (activeInstance != null) {
      activeInstance.updateWidget(widgetID);
    }
  }
}
