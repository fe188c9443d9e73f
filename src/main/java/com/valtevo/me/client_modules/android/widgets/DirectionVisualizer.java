/*
 * Draws a compass-style ring inside its bounds. The ring is a band RIM_WIDTH wide between two
 * circles. It holds an optional white background, an "N" marking north relative to the device
 * bearing, and a gradient wedge and triangle pointing from the own position toward the target,
 * plus a fill that grows stronger as the target comes within the position precision. Callers push
 * state through setDistance, setPositionPrecision, setBearing and setTargetCoord. paint then reads
 * the latest own position from PushPluginController and does all drawing. drawDirectionTorus must
 * run before drawDirectionTriangle, because it stores the rotation the triangle reuses.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.trax.shared.shape.Coord;

/**
 * Draws a torus which turns to the direction the target is located
 * and the width depicts the precision.
 *
 */
public class DirectionVisualizer extends ADrawable {

    private static final int RIM_WIDTH = GuiSettings.getDDP(9);
    /**
     * The paints are static, so every instance shares them. The instance initializer reconfigures
     * backgroundPaint and circlePaint on each construction.
     */
    private static Paint backgroundPaint = new Paint();

    private static Matrix rotMat;

    private float distance;
    private float positionPrecision;

    private RectF outerClipRect;
    private RectF tmpClipRect;

    private Location tmpMyLocation;
    private Location targetLocation;

    private float apertureRadians;
    private float apertureSize;
    /**
     * Set by setDistance, setPositionPrecision and setTargetCoord; computeApertureAngleAndSize
     * clears it, so the cached aperture values are recomputed only after one of those calls.
     */
    private boolean apertureDirty;

    /**
     * Layout values set in paint and read by the draw helpers, so the helpers are correct only
     * when called from paint after these are assigned.
     */
    private int tmpCenterX;
    private int tmpCenterY;
    private int tmpHalfWidth;

    /**
     * Screen rotation last computed by computeRotationDegrees; keeps the previous paint's value
     * when no own position is known.
     */
    private float tmpTargetBearing;
    private float bearing;

    private Path clipPath;

    private int directionColor;
    private GradientDrawable gradient;

    /**
     * if this is true, a background is drawn
     */
    private boolean drawBackground = false;
    /**
     * Alpha, out of 255, that the near-target fill reaches when the distance is zero.
     */
    private static final float MAX_FILL_ALPHA = 70;
    private static Paint circlePaint = new Paint();
    private static Paint northPaint;
    private static Paint arrowPaint;

    static {
        northPaint = new Paint();
        northPaint.setColor(Color.argb(220, 160, 160, 160));
        northPaint.setAntiAlias(true);
        northPaint.setTextSize(RIM_WIDTH - 1);

        arrowPaint = new Paint();
        arrowPaint.setColor(Color.BLACK);
        arrowPaint.setAntiAlias(true);

        rotMat = new Matrix();
    }

    {
        backgroundPaint.setColor(Color.WHITE);
        circlePaint.setColor(Color.rgb(160, 160, 160));
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(1.5f);
        circlePaint.setAntiAlias(true);
    }

    public DirectionVisualizer() {

        outerClipRect = new RectF();
        tmpClipRect = new RectF();
        clipPath = new Path();

        tmpMyLocation = new Location("");
        targetLocation = new Location("");

        //set defaults
        apertureRadians = 0;
        apertureSize = 0;
        apertureDirty = true;
        drawBackground = false;
        directionColor = PluginColors.directionVisualizer;

        // Same RGB as directionColor with alpha 0, so the gradient runs transparent, opaque,
        // transparent across the wedge and fades out at its edges.
        int cRim = Color.argb(
                0,
                Color.red(directionColor),
                Color.green(directionColor),
                Color.blue(directionColor)
        );
        int[] colors = {
                cRim,
                directionColor,
                cRim
        };

        gradient = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                colors
        );

    }

    /**
     * @param nuDistance the distance to the target
     * @return true if there was a change in distance
     */
    public boolean setDistance(float nuDistance) {
        boolean changed = distance != nuDistance;
        apertureDirty |= changed;

        distance = nuDistance;
        return changed;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // Stored relative to the drawable's own origin; paint copies it and offsets the copy by
        // the draw position each time.
        outerClipRect.set(0, 0, right - left, bottom - top);
    }

    /**
     * @param nuPositionPrecision the position precision
     * @return true if there was a change in precision
     */
    public boolean setPositionPrecision(float nuPositionPrecision) {
        boolean changed = positionPrecision != nuPositionPrecision;
        apertureDirty |= changed;

        positionPrecision = nuPositionPrecision;
        return changed;
    }

    /**
     * @param nuBearing the new bearing in degrees from north
     * @return true if the bearing changed
     */
    public boolean setBearing(float nuBearing) {
        // The aperture does not depend on bearing, so unlike the other setters this one leaves
        // apertureDirty alone.
        boolean changed = bearing != nuBearing;
        bearing = nuBearing;
        return changed;
    }

    @Override
    public boolean paint(Canvas c, final int xOffset, final int yOffset, boolean quickMode) {
        final int left = xOffset + super.bounds.left;
        final int top = yOffset + super.bounds.top;

        // These paints are static, so quick mode switches antialiasing off for every instance
        // until the next paint sets it again.
        circlePaint.setAntiAlias(!quickMode);
        northPaint.setAntiAlias(!quickMode);
        arrowPaint.setAntiAlias(!quickMode);

        c.save();
        // Recopied on every paint because drawDirectionTorus insets tmpClipRect in place.
        tmpClipRect.set(outerClipRect);
        tmpClipRect.offset(left, top);

        // clipRect returns false when the resulting clip is empty; then nothing is drawn and only
        // the save is undone.
        if (c.clipRect(tmpClipRect)) {
            tmpHalfWidth = super.bounds.width() / 2;
            tmpCenterX = tmpHalfWidth + left;
            tmpCenterY = super.bounds.height() / 2 + top;

            drawNorthIndicator(c, left, top);
            drawDirectionTorus(c, left, top);

            // Restoring here drops the ring clip and the canvas rotation from drawDirectionTorus,
            // so the circles and the triangle below are drawn unclipped and turned only by their
            // own matrix.
            c.restore();

            drawTorusCircles(c);
            drawDirectionArrow(c, left, top);
            drawDirectionTriangle(c, left, top);
        } else {
            c.restore();
        }

        return false;
    }

    private void drawDirectionTriangle(Canvas c, final int xOffset, final int yOffset) {
        clipPath.reset();
        final int triangleBaseHalfWidth = 5;
        // The triangle is built pointing straight up from the center, with its tip at mid-rim. It
        // is then rotated by the stored rotation plus 90, so it lines up with the wedge, which
        // extends along +x before rotation.
        clipPath.moveTo(-triangleBaseHalfWidth, 0);

        clipPath.lineTo(0, -tmpHalfWidth + (RIM_WIDTH / 2));
        clipPath.lineTo(triangleBaseHalfWidth, 0);

        rotMat.reset();
        rotMat.postRotate(tmpTargetBearing + 90);
        rotMat.postTranslate(tmpCenterX, tmpCenterY);
        clipPath.transform(rotMat);

        c.drawPath(clipPath, arrowPaint);
    }

    private void drawDirectionArrow(Canvas c, final int xOffset, final int yOffset) {
    }

    private void drawDirectionTorus(Canvas c, final int xOffset, final int yOffset) {
        clipPath.reset();
        clipPath.addOval(
                tmpClipRect,
                Path.Direction.CW
        );
        // Intersecting with the outer oval and then subtracting the oval inset by RIM_WIDTH leaves
        // only the ring, so the background, fill and gradient below stay inside the torus.
        c.clipPath(clipPath, Region.Op.INTERSECT);
        tmpClipRect.inset(RIM_WIDTH, RIM_WIDTH);

        clipPath.reset();
        clipPath.addOval(
                tmpClipRect,
                Path.Direction.CW
        );
        c.clipPath(clipPath, Region.Op.DIFFERENCE);
        if (drawBackground) {
            c.drawPaint(backgroundPaint);
        }

        computeApertureAngleAndSize();

        //fill up torus if near destination
        if (distance < positionPrecision) {
            if (positionPrecision == 0) {
                // Avoids dividing by zero below; the replacement value is written into the field
                // and stays there.
                positionPrecision = 0.001f;
            }
            float fillAlpha = (1 - distance / positionPrecision) * MAX_FILL_ALPHA;
            int fillColor = ((int) fillAlpha << 24 | 0xffffff) & directionColor;
            c.drawColor(fillColor);
        }
        float bearingRotation = computeRotationDegrees();
        c.rotate(bearingRotation, tmpCenterX, tmpCenterY);
        // apertureSize is a fraction of the half height, with a minimum of 3 pixels. Example: size
        // 0.6 on a widget 200 pixels high gives a band 60 pixels either side of the center line,
        // running from the center to the right edge before the canvas rotation turns it.
        final int scaledAperture = Math.max(3, (int) (apertureSize * super.bounds.height() / 2));
        gradient.setBounds(
                tmpCenterX,
                tmpCenterY - scaledAperture,
                super.bounds.width() + xOffset,
                tmpCenterY + scaledAperture);

        gradient.draw(c);
    }

    private void drawNorthIndicator(Canvas c, final int xOffset, final int yOffset) {
        clipPath.reset();
        // The text baseline sits 2 pixels outside the inner circle at the top. Rotating by
        // -bearing moves it to where north lies for the current heading; for example, bearing 90
        // puts the N on the left.
        int y = tmpHalfWidth - RIM_WIDTH + 2;
        float nWidthHalf = northPaint.measureText("N") / 2;
        clipPath.moveTo(-nWidthHalf, -y);
        clipPath.lineTo(nWidthHalf, -y);
        rotMat.reset();
        rotMat.postRotate(-bearing);
        rotMat.postTranslate(tmpCenterX, tmpCenterY);
        clipPath.transform(rotMat);

        c.drawTextOnPath("N", clipPath, 0, 0, northPaint);
    }

    private float computeRotationDegrees() {

        // Without an own position no direction can be derived, so the wedge is drawn unrotated.
        Coord latestPosition = PushPluginController.instance().getLatestPosition();

        if (latestPosition == null) {
            return 0f;
        }

        tmpMyLocation.setLatitude(latestPosition.getLat());
        tmpMyLocation.setLongitude(latestPosition.getLon());

        float targetBearing = tmpMyLocation.bearingTo(targetLocation);
        // Subtracting 90 turns the wedge, which points along +x, into a compass bearing measured
        // from straight up. Example: bearing 0 and target bearing 90 give rotation 0, so the wedge
        // points right, to the east.
        float rotation = (-bearing + targetBearing - 90);
        tmpTargetBearing = rotation;

        return rotation;
    }

    private void drawTorusCircles(Canvas c) {
        c.drawCircle(tmpCenterX, tmpCenterY, tmpHalfWidth, circlePaint);
        c.drawCircle(tmpCenterX, tmpCenterY, tmpHalfWidth - RIM_WIDTH, circlePaint);
    }

    /**
     * Computes the half-angle under which a circle of radius r = min(precision, distance) is seen
     * from distance d. atan(r / sqrt(d² - r²)) equals asin(r/d), so apertureSize is r/d. Example:
     * distance 100 with precision 60 gives leg 80, an angle of about 0.6435 rad and size 0.6. At
     * or inside the precision radius r equals d and the leg becomes 0.0001, so the size approaches
     * 1 and the wedge fills the full height.
     */
    private void computeApertureAngleAndSize() {
        if (apertureDirty) {
            float dHelp = positionPrecision;
            float dD = distance;
            if (dD < dHelp) {
                dHelp = dD;
            }
            float leg2 = (float) Math.sqrt(dD * dD - dHelp * dHelp);
            if (leg2 == 0) {
                leg2 = 0.0001f;
            }
            apertureRadians = (float) Math.atan(dHelp / leg2);
            apertureSize = (float) Math.sin(apertureRadians);
        }
        apertureDirty = false;
    }

    /**
     * sets the coordinate of the target
     *
     * @param c the target; null is replaced by a default coordinate
     */
    public void setTargetCoord(Coord c) {
        if (c == null) {
            c = new Coord();
        }
        targetLocation.setLatitude(c.getLat());
        targetLocation.setLongitude(c.getLon());
        apertureDirty = true;
    }

    /**
     * @param drawBackground a background filled with white color is drawn if this
     *                       is true
     */
    public void setDrawBackground(boolean drawBackground) {
        this.drawBackground = drawBackground;
    }

    /**
     * @return if the background is drawn
     */
    public boolean getDrawBackground() {
        return this.drawBackground;
    }

}
