package com.valtevo.me.client_modules.android.gui_client.overview_screen.channel_page;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.widgets.FlipView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import device.Device;

/**
 * A finger on the main deck: finds the channel buttons and taps or drags them.
 */
public final class Deck {

    private final Device device;

    private final FlipView view;

    public Deck(Device device, Activity deck) {
        this.device = device;
        this.view = (FlipView) ((FrameLayout) deck.findViewById(ResourceTranslator.getWidgetId("content_spacer"))).getChildAt(0);
    }

    public MoveButtonView channels() {
        for (FlipView.IFlipPage page : view.getPages()) {
            if (page instanceof MoveButtonView) {
                return (MoveButtonView) page;
            }
        }
        throw new AssertionError("no channel page");
    }

    /** The channels' names in the order of their buttons. */
    public List<String> names() {
        List<String> names = new ArrayList<>();
        for (MovableButton b : channels().getButtons()) {
            if (b instanceof ServiceButton) {
                names.add(((ServiceButton) b).getService().getName());
            }
        }
        return names;
    }

    /** The button of that channel; null names the add button at the end. */
    public MovableButton button(String name) throws ReflectiveOperationException {
        if (name == null) {
            Field add = MoveButtonView.class.getDeclaredField("lastButton");
            add.setAccessible(true);
            return (MovableButton) add.get(channels());
        }
        for (MovableButton b : channels().getButtons()) {
            if (((ServiceButton) b).getService().getName().equals(name)) {
                return b;
            }
        }
        throw new AssertionError("no button " + name + " in " + names());
    }

    private float x(MovableButton b) {
        return b.currentLocation.x + b.size.width / 2f;
    }

    private float y(MovableButton b) {
        return view.getMyTop(channels()) + b.currentLocation.y + b.size.height / 2f;
    }

    private void touch(int action, float x, float y, long down) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Taps the button of that channel (null: the add button) once it stands still. */
    public void tap(String name) throws ReflectiveOperationException {
        MovableButton b = button(name);
        device.waitFor("the button to stand still", 5000, () -> b.xInterpolator == null && b.yInterpolator == null);
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x(b), y(b), down);
        device.run(50);
        touch(MotionEvent.ACTION_UP, x(b), y(b), down);
        device.run(100);
    }

    /** Holds the button of that channel until it lifts, moves it to x, y on the deck and drops it. */
    public void drag(String name, float toX, float toY) throws ReflectiveOperationException {
        MovableButton b = button(name);
        float x = x(b), y = y(b);
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, down);
        device.run(800);
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, x + (toX - x) * i / 10, y + (toY - y) * i / 10, down);
            device.run(60);
        }
        touch(MotionEvent.ACTION_UP, toX, toY, down);
        device.run(300);
    }

    /** Where the button of that channel is: x, y on the deck. */
    public float[] at(String name) throws ReflectiveOperationException {
        MovableButton b = button(name);
        return new float[] { x(b), y(b) };
    }

    public int height() {
        return view.getHeight();
    }
}
