/*
 * Boots the app on a Device and waits until the main deck shows the subscribed channels with their
 * event counts, then checks which requests the server recorded. The second test connects, changes
 * the password on the server side and restarts the device. It then expects a refused lookup, a
 * second credentials request and a new connection. Each test assigns device, and the @After method
 * stops it.
 */
package com.valtevo.me.client_modules.android;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.FrameLayout;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.OverviewScreen;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.channel_page.MovableButton;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.channel_page.MoveButtonView;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.channel_page.ServiceButton;
import com.valtevo.me.client_modules.android.widgets.FlipView;
import com.valtevo.me.client_modules.shared.PushPluginController;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import device.Device;
import device.DeviceRunner;

/**
 * The app's start against the backend stand-in.
 */
@RunWith(DeviceRunner.class)
public class AppStartTest {

    private Device device;

    @After
    public void quit() {
        // Stops the device that the finished test booted or restarted, so the next test boots its
        // own.
        device.quit();
    }

    /** The channels on the main deck's buttons, with the number of events each shows. */
    static Map<String, Integer> deck(Activity deck) {
        Map<String, Integer> shown = new TreeMap<>();
        // The flip view of deck pages is the first child of the content_spacer frame.
        FlipView pages = (FlipView) ((FrameLayout) deck.findViewById(ResourceTranslator.getWidgetId("content_spacer"))).getChildAt(0);
        for (FlipView.IFlipPage page : pages.getPages()) {
            // Only MoveButtonView pages and ServiceButton buttons are counted; other pages and
            // buttons are skipped. A repeated channel name overwrites the earlier count.
            if (page instanceof MoveButtonView) {
                for (MovableButton button : ((MoveButtonView) page).getButtons()) {
                    if (button instanceof ServiceButton) {
                        shown.put(((ServiceButton) button).getService().getName(), ((ServiceButton) button).getService().getOverallEventCount());
                    }
                }
            }
        }
        return shown;
    }

    @Test
    public void startFillsTheMainDeckWithTheSubscribedChannels() throws Exception {
        device = Device.boot();
        OverviewScreen screen = (OverviewScreen) device.current();
        Map<String, Integer> expected = Map.of("City Events", 2, "Food & Drink", 2, "Munich Guide", 2, "Transit Info", 0);
        // waitFor polls for up to 30000 ms until the shown map equals the expected one exactly, so
        // an extra channel or a different count keeps it waiting.
        device.waitFor("the subscribed channels", 30000, () -> deck(screen).equals(new TreeMap<>(expected)));

        List<String> requests = Device.backend().store().requests;
        // The credentials request must carry the device's starting latitude and longitude.
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("GET pr6aqmw.brand.example/client/json/credentials?clientVersion=")
                && r.contains("&lat=48.1374&lon=11.5755")));
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("GET pr6aqmw.brand.example/client/json/metadata?traxUsername=demo-user&hashedNonce=")
                && r.contains("&sessionId=")));
        // The channels request lists the ids 1, 2, 10, 11, 12 and 20, joined by a percent-encoded
        // '|'.
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("GET pr6aqmw.brand.example/client/json/channels?id=1%7C2%7C10%7C11%7C12%7C20&")));
    }

    @Test
    public void refusedSignatureDiscardsTheCredentialsAndFetchesNewOnes() throws Exception {
        device = Device.boot();
        // The password change only counts once the first connection exists, so it waits for that
        // before changing it.
        device.waitFor("the connection", 30000, () -> PushPluginController.instance().getCurrentStatus().getConnected());
        Device.backend().store().changePassword("changed-secret");
        device.quit();

        // start, unlike boot, restarts the same device, so the credentials stored in the first run
        // are reused and then refused.
        device.start();
        device.waitFor("the refused lookup", 30000, () -> Device.backend().store().log().contains("lookup (mode 0) by demo-user: refused"));
        device.waitFor("the new connection", 30000, () -> PushPluginController.instance().getCurrentStatus().getConnected());
        assertEquals("changed-secret", ((com.valtevo.me.client_modules.shared.PushPluginController) PushPluginController.instance()).getPassword());
        // Exactly two credentials requests are expected: one from the first boot and one after the
        // refusal.
        assertEquals(2, Device.backend().store().requests.stream().filter(r -> r.contains("/client/json/credentials")).count());
    }
}
