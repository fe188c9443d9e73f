/*
 * Abstraction over a map widget for the map screen: conversion between geographic coordinates and
 * view pixels, camera moves such as animateTo, scrollBy and zoomInFixing, navigation and routing
 * to a target, overlay attachment, and access to the underlying View.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.RelativeLayout;

import com.valtevo.trax.shared.shape.Coord;

public interface IMapView {

    public Context getContext();

    public void navigateTo(BasicMapScreen mapScreen, Coord target, String label);

    public void setOverlay(ABasicOverlay overlay);

    public Point coord2Pixels(Coord coordinate, Point toWriteTo);

    public Coord pixels2Coord(final int x, final int y, Coord point);

    public int getWidth();

    public int getHeight();

    public void postInvalidate();

    public void animateTo(Coord coordinate);

    public void animateTo(final Coord first, final Coord second);

    public void scrollBy(int dx, int dy);

    public void zoomInFixing(int x, int y);

    public void cleanUp();

    public RelativeLayout.LayoutParams getMapButtonsLayout();

    void routeTo(BasicMapScreen mapScreen, Coord target, String label);

    public boolean showStreetViewButton();

    public View getView();
}
