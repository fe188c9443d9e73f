/*
 * Fills its bounds, shifted by the given offsets, with a repeated bitmap and then draws light
 * shadow gradients along the left, right and bottom edges. The three GradientDrawables are created
 * once in the constructor and get new bounds on every paint. Each one fades from
 * PluginColors.shadowColorLight to the same colour at zero alpha.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;

public class TiledGradientDrawable extends ADrawable {
    
    private Bitmap tileBmp;
    private GradientDrawable leftShadow;
    private GradientDrawable rightShadow;
    private GradientDrawable bottomShadow;
    
    
    public TiledGradientDrawable( Bitmap bmp ) {
        tileBmp = bmp;
        
        int sc = PluginColors.shadowColorLight;
        // Same RGB with alpha 0, so each shadow fades out instead of shifting colour.
        int[] contentShadowColors = { sc, Color.argb(0, Color.red(sc), Color.green(sc), Color.blue(sc)) };
        leftShadow = new GradientDrawable( GradientDrawable.Orientation.LEFT_RIGHT, contentShadowColors );
        rightShadow = new GradientDrawable( GradientDrawable.Orientation.RIGHT_LEFT, contentShadowColors );
        bottomShadow = new GradientDrawable( GradientDrawable.Orientation.BOTTOM_TOP, contentShadowColors );
    }


    @Override
    public boolean paint( Canvas c, int xOffset, int yOffset, boolean quickMode ) {
        int tileWidth = tileBmp.getWidth();
        int tileHeight = tileBmp.getHeight();
        int maxY = yOffset + bounds.bottom;
        int maxX = xOffset + bounds.right;
        // Tiles start at the top-left and repeat until they pass the right and bottom edges. With
        // a width of 100 and 30 px tiles, x takes the values 0, 30, 60 and 90, so the last column
        // covers 90 to 120.
        for( int y=yOffset + bounds.top; y<maxY; y+=tileHeight ) {
            for( int x=xOffset + bounds.left; x<maxX; x+=tileWidth ) {
                c.drawBitmap( tileBmp, x, y, null );
            }
        }
    	
    	// Shadows are drawn after the tiles so they lie on top. Each strip is SHADOW_WIDTH_LIGHT
    	// wide, and the full-width bottom strip overlaps both side strips at the corners.
    	leftShadow.setBounds( xOffset + bounds.left, yOffset + bounds.top,
    	        		  xOffset + bounds.left + PluginLayout.SHADOW_WIDTH_LIGHT, yOffset + bounds.bottom );
        leftShadow.draw(c);
    	rightShadow.setBounds( xOffset + bounds.right - PluginLayout.SHADOW_WIDTH_LIGHT, yOffset + bounds.top,
    			               xOffset + bounds.right, yOffset + bounds.bottom );
        rightShadow.draw(c);
    	bottomShadow.setBounds( xOffset + bounds.left, yOffset + bounds.bottom - PluginLayout.SHADOW_WIDTH_LIGHT,
    			                xOffset + bounds.right, yOffset + bounds.bottom );
    	bottomShadow.draw(c);
    	
    	return false;
    }
}
