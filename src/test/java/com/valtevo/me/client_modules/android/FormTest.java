/*
 * Drives an event's input form from the detail screen, using helpers shared with SocialTest to
 * open the event, log in and read the server's requests and log. form opens the dialog from its
 * action row, photo builds a solid 200×100 bitmap, and answer feeds a result back to the activity
 * the screen started for a result. The first test fills the text, attaches a gallery photo, picks
 * a location on the map, ticks a box and submits. It then checks the toast, the posted parameters
 * and the wall post. The second test posts a camera picture twice and expects the second post to
 * be refused.
 */
package com.valtevo.me.client_modules.android;

import static com.valtevo.me.client_modules.android.SocialTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.ActionBlockRenderer;
import com.valtevo.me.client_modules.shared.gui.input_form.IInputFieldLocationBox;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import device.Device;
import device.DeviceRunner;

/**
 * The input form of an event's form action, from the app's start against the backend stand-in:
 * the beer hall's rating form (text, photo and location mandatory, a check box and a wall post
 * left unticked, a Facebook login field), which the stand-in takes once.
 */
@RunWith(DeviceRunner.class)
public class FormTest {

    private Device device;

    @After
    public void quit() {
        device.quit();
    }

    /** Opens the form from its row on the detail screen. */
    Dialog form(Activity detail) {
        ((View) field(row(device, detail, ActionBlockRenderer.class, "Rate the beer hall"), "view")).performClick();
        return dialog();
    }

    static Bitmap photo() {
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff336699);
        return photo;
    }

    /** Answers the activity the screen started for a result, as the gallery or the camera does. */
    static void answer(Activity screen, Intent data) {
        // Takes the intent of the next activity started for a result and answers it with
        // RESULT_OK, so it must follow the click that opened the gallery or camera.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    }

    @Test
    public void formChecksItsFieldsAndPostsWhatTheyHold() throws Exception {
        device = Device.boot();
        Activity detail = detail(device, 2, "beer");
        facebookLogin(device, detail);
        Dialog form = form(detail);
        View submit = in(form, "but_submit");
        // Both check boxes must start unticked.
        assertFalse(((CheckBox) form.findViewById(50003)).isChecked() || ((CheckBox) form.findViewById(50005)).isChecked());
        assertEquals("Dana Demo", ((TextView) in(form, "fb_state_txt")).getText().toString());
        ((TextView) form.findViewById(60000)).setText("Good beer");
        assertFalse(submit.isEnabled());

        form.findViewById(95001).performClick();
        in(dialog(), "but_gallery").performClick();
        // The PNG is written to the cache directory so that Uri.fromFile points at a real file the
        // form can read.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            photo().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        answer(detail, new Intent().setData(Uri.fromFile(png)));
        device.waitFor("the photo", 10000, submit::isEnabled);

        ((View) form.findViewById(80002).getParent()).performClick();
        Activity map = device.openStarted();
        MapView mapView = Device.find(map.getWindow().getDecorView(), MapView.class);
        long t = SystemClock.uptimeMillis();
        // A down and up at a quarter of the map's width and height taps up and to the left of the
        // centre. That is why the picked location has a greater latitude and a smaller longitude.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, mapView.getWidth() / 4f, mapView.getHeight() / 4f, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, mapView.getWidth() / 4f, mapView.getHeight() / 4f, 0));
        map.findViewById(id("but_ok")).performClick();
        IInputFieldLocationBox where = (IInputFieldLocationBox) form.findViewById(80002).getTag();
        device.waitFor("the picked location", 10000, () -> where.getLocation().getLat() > 48.14 && where.getLocation().getLon() < 11.57);

        ((CheckBox) form.findViewById(50005)).performClick();
        submit.performClick();
        device.waitFor("the answer", 20000, () -> !form.isShowing());
        assertEquals("Thank you, your post was received.", ShadowToast.getTextOfLatestToast());
        // The request body must hold the URL-encoded text ('+' for the space), a picture of at
        // least 100 characters, and exactly the picked lat and lon, followed by the remaining
        // fields in this order.
        assertTrue(requests("/form/beer").get(0).matches(".* text=Good\\+beer&pic=[^&]{100,}&lat=" + where.getLocation().getLat()
                + "&lon=" + where.getLocation().getLon() + "&news=false&uid=100001&uname=Dana\\+Demo&wall="));
        device.waitFor("the wall post", 20000, () -> log().contains("wall post of 100001: Good beer at the beer hall "));
    }

    @Test
    public void cameraPictureIsPostedAndTheServersRefusalShown() throws Exception {
        // the Android Dev Phone 1, whose camera hands its picture back in the result, not in a file
        ShadowBuild.setBrand("android-devphone1");
        ShadowBuild.setProduct("dream_devphone");
        ShadowBuild.setDevice("dream");
        device = Device.boot();
        Activity detail = detail(device, 2, "beer");
        facebookLogin(device, detail);
        Dialog form = null;
        // The same post is made twice: the first is accepted and the second gets the server's
        // refusal toast.
        for (String answer : new String[] {"Thank you, your post was received.", "You have posted this form before."}) {
            form = form(detail);
            ((TextView) form.findViewById(60000)).setText("Good beer");
            form.findViewById(95001).performClick();
            in(dialog(), "but_camera").performClick();
            answer(detail, new Intent().putExtra("data", photo()));
            in(form, "but_submit").performClick();
            device.waitFor(answer, 20000, () -> answer.equals(ShadowToast.getTextOfLatestToast()));
            // Checks the latest /form/beer request each round, so both the accepted and the
            // refused post must have carried the picture.
            assertTrue(requests("/form/beer").get(requests("/form/beer").size() - 1).matches(".* text=Good\\+beer&pic=[^&]{100,}&lat=.*"));
        }
        // After the refusal the form stays open.
        assertTrue(form.isShowing());
    }
}
