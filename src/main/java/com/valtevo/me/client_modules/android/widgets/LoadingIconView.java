/*
 * Shows a LoadingIcon centred in the whole view, which is one frame wide and as tall as the height
 * spec gives. While the icon is active, each draw asks for another, so the animation keeps running
 * without outside help.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

public class LoadingIconView extends View {

    private LoadingIcon loadingIcon;
    private Rect tmpRect = new Rect();

    public LoadingIconView(Context c) {
        super(c);
        loadingIcon = new LoadingIcon(c.getApplicationContext());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(loadingIcon.getWidth(), MeasureSpec.getSize(heightMeasureSpec));
    }

    public void setActive(boolean nuValue) {
        loadingIcon.setActive(nuValue);
    }

    @Override
    protected void onDraw(Canvas c) {
        tmpRect.set(0, 0, getWidth(), getHeight());
        loadingIcon.paintYourself(c, tmpRect);
        if (loadingIcon.isActive()) {
            postInvalidate();
        }
    }

}
