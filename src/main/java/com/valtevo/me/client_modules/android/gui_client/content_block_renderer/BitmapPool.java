package com.valtevo.me.client_modules.android.gui_client.content_block_renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/** 
 * To prevent permanent creation of new bitmap objects this pool helps to reuse image objects
 * 
 * 
 */
public class BitmapPool {

//--Members---------------------------------------------------------------------------
    
    private PoolBitmap[] pool;
    private int fillState = 0;
    /**
     * Claim IDs start at 0 and count up. After Integer.MAX_VALUE they wrap to negative values.
     */
    private int claimID = 0;
    private final int bitmapWidth;
    private final int bitmapHeight;
    
    
//--Constructors----------------------------------------------------------------------
    
    public 
    BitmapPool( final int pWidth, final int pHeight, final int pPoolSize ) {
        
        this.bitmapWidth = pWidth;
        this.bitmapHeight = pHeight;
        
        // init pool
        this.pool = new PoolBitmap[ pPoolSize ];
        
    }
    
//--Public-methods--------------------------------------------------------------------
    
    public int
    getNewClaimID() {
        
        // get new ClaimID
        return this.claimID++;
        
    }
    
    /** returns a new free Bitmap, or if all Bitmaps are reserved, the oldest one */
    public PoolBitmap
    getBitmap( final int pClaimID ) {
        
        final int pool_length = this.pool.length;
        PoolBitmap poolBitmap = null;
        
        // Slots are filled in order. fillState is both the number of bitmaps created and the next
        // free index.
        if ( this.fillState < pool_length ) {
            
            poolBitmap = new PoolBitmap( bitmapWidth, bitmapHeight, fillState );
            
            this.pool[ fillState ] = poolBitmap;
            poolBitmap.claimID = pClaimID;
            // Creation counts as a use, so a just-created bitmap is not the first one taken back.
            poolBitmap.timeStamp = System.currentTimeMillis();
            
            fillState++;
            
        } else {
            
            // search for the oldest bitmap
            long oldestTimeStamp = pool[ 0 ].timeStamp;
            int oldestIndex = 0;
            
            // Once every slot is filled, the bitmap with the lowest time stamp is reused. Ties go
            // to the lowest index because the comparison is strict.
            for ( int i = 1; i < pool_length; i++ ) {
                
                final long tmpTimeStamp = pool[ i ].timeStamp;
                if ( tmpTimeStamp < oldestTimeStamp ) {
                    oldestTimeStamp = tmpTimeStamp;
                    oldestIndex = i;
                }
            }
            
            // get the oldest bitmap
            poolBitmap = pool[ oldestIndex ];
            
            // update claim ID of the defined pool element, keep the time stamp
            poolBitmap.claimID = pClaimID;
            
        }
        
        return poolBitmap;
    }
    
    
//--Inner-classes---------------------------------------------------------------------
    
    public static class
    PoolBitmap  {

//--Members-----------------------------------------------------------------------
        
        private Bitmap bitmap;
        private Canvas canvas;
        private long timeStamp;
        /**
         * -1 marks a bitmap that was never handed out. getBitmap always overwrites it.
         */
        private int claimID = -1;
        
//--Constructor-------------------------------------------------------------------        

        public
        PoolBitmap( final int pWidth, final int pHeight, final int pIndex ) {

            this.timeStamp = 0;
            
            // Create the bitmap
            this.bitmap = Bitmap.createBitmap( pWidth, pHeight, Bitmap.Config.ARGB_8888 );
            // Create the canvas from the bitmap
            this.canvas = new Canvas( bitmap );
            
        }
        
        public Bitmap
        getBitmap() {
            
            return this.bitmap;
            
        }
        
        public int
        getClaimID() {
            // A holder can compare this with its own claim ID to learn whether the bitmap has
            // since been handed to another claim.
            return this.claimID;
        }
        
        public Canvas
        getCanvas() {
            
            // Drawing access refreshes the time stamp. The pool therefore reclaims the bitmap
            // least recently drawn into, not the one least recently claimed.
            this.timeStamp = System.currentTimeMillis();
            return this.canvas;
            
        }

    }


}
