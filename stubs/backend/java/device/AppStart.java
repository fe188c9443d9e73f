/*
 * The start of the app on the device stand-in (see Device): starts the backend stand-in and the
 * app as Android does, lets it connect and fill its main deck, then writes what the screen shows
 * to target/app-start.png and target/app-start.txt. Run it as the README says:
 * mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package device;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Device device = Device.boot();
        device.run(Long.getLong("appstart.seconds", 20) * 1000);
        try (OutputStream png = new FileOutputStream("target/app-start.png")) {
            device.frame().compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter text = new PrintWriter("target/app-start.txt", "UTF-8")) {
            dump(text, device.current().getWindow().getDecorView(), "");
        }
        System.out.println("The screen is in target/app-start.png and target/app-start.txt");
    }

    /** The visible views, one a line: type, id and text. */
    private static void dump(PrintWriter out, View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() > 0) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                // an id made in code
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(out, ((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
