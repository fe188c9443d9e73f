/*
 * Draws one event comment: the commenter's name, a relative time right-aligned on the same line,
 * the message text below, and the commenter's profile picture on the left once it has loaded. The
 * constructor looks up the commenter through the social controller, starts or reuses the picture
 * load and builds a TextBlock for the message. Layout is lazy: setBounds and a finished picture
 * set the dirty flag, and the next getHeight or paint recomputes the message bounds and the cached
 * height. The paints are static, shared by every instance, and created once by initAssets on the
 * first construction.
 */
package com.valtevo.me.client_modules.android.gui_client.content_block_renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.android.widgets.ADrawable;
import com.valtevo.me.client_modules.android.widgets.TextBlock;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.social.IContact;
import com.valtevo.me.client_modules.shared.gui.social.IEventComment;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;

/**
 * The <code>CommentRenderer</code> class handles rendering of event comment, either in the detail page or in th listscreen as part of last comments.
 *
 *
 */
public class CommentRenderer extends ADrawable implements IPictureChangedListener {

//--Constants-------------------------------------------------------------------------

    private static Paint fromPaint;
    /**
     * Copies fromPaint's bold typeface and text size but has its own color; paint uses it for the
     * name when the comment comes from the local user.
     */
    private static Paint fromLocalPaint;
    private static Paint timePaint;
    private static Paint messagePaint;

    /**
     * Gap in pixels between the picture's right edge and the start of the name and message text.
     */
    private final static int PIC_TEXT_PADDING = 4;

//--Members---------------------------------------------------------------------------

    private boolean fromLocalUser = false;
    private String fromName = null;
    private String whenText = "";
    private String message = "";
    /**
     * Starts true so that the first getHeight or paint computes the layout before using
     * heightCache.
     */
    private boolean dirty = true;
    private int heightCache = 0;

    private ILoadedPicture pic;


    private TextBlock messageBox;

    private final IPushEvent event;

    /**
     * Add a comment renderer
     *
     * @param pComment The comment it self.
     * @param pEvent   The related push event.
     */
    public
    CommentRenderer(
            final IEventComment pComment,
            final IPushEvent pEvent ) {

        this.event = pEvent;

        // Must run before the message box is built, because messagePaint is set on it at the end
        // of this constructor and is null until initAssets has run once.
        initAssets();

        ISocialController fbController = PushPluginController.instance().getSocialController();

        // ask which user has been involved for this comments
        IContact user = fbController.getContact( pComment );

        // Without a contact, fromName stays null and is replaced by the translated unknown-user
        // string below, and pic stays null, so the layout uses the full width with no picture.
        if ( user != null ) {

            // update strings
            this.fromName = user.getName();
            this.fromLocalUser = fbController.isCommentFromLocalUser( pComment );

            String picUrl = user.getPictureUrl();

            // load profile picture
            if ( picUrl != null ) {

                this.pic = PushPluginController.instance()
                        .getPictureController().getPicture( user.getPictureUrl() );

                // only add as listener if we need to
                if ( !this.pic.hasFinishedLoading() ) {
                    // A picture that has already finished needs no listener; recomputeContent sees
                    // hasFinishedLoading and uses it on the first layout.
                    this.pic.addPictureChangedListener( this );
                }
            }
        }

        if ( this.fromName == null ) {
            this.fromName = ResourceTranslator.getString
                    ( ValtevoActivity.getAppContext(), "user_name_unknown" );
        }

        this.message = pComment.getMessage();

        this.whenText = Utilities.getDateToTimeAgo(
                ValtevoActivity.getAppContext(), pComment.getTimeStamp(),
                pEvent.getTimeZone() );

        this.messageBox = new TextBlock( this.message );
        // Three lines is the default, and setCommentMaxLines can change it later.
        this.messageBox.setMaxLines( 3 );

        this.messageBox.setDrawBackground( false );
        this.messageBox.setPaint( messagePaint );
    }

//--Set/get-Methods-------------------------------------------------------------------

    public void
    setCommentMaxLines( int nuMaxLines ) {
        this.messageBox.setMaxLines( nuMaxLines );
    }

    @Override
    public void setBounds( int l, int t, int r, int b ) {
        // Any change of bounds invalidates the cached height and the message box bounds.
        dirty = true;
        super.setBounds( l, t, r, b );
    }

    @Override
    public int getHeight() {
        if ( dirty ) {
            recomputeContent();
        }
        return heightCache;
    }

//--Private-methods-------------------------------------------------------------------

    private void recomputeContent() {
        dirty = false;

        int contentRightBound = bounds.right;

        if ( pic != null && pic.hasFinishedLoading() ) {
            // The message box starts right of the picture plus padding; its top is 0 because paint
            // passes the real y offset, e.g. bounds.left 10 and a 50px picture give a left edge of
            // 64.
            this.messageBox.setBounds( bounds.left + (( Bitmap ) pic.picture()).getWidth() + PIC_TEXT_PADDING, 0,
                    contentRightBound, bounds.bottom );

            // Height is the larger of the picture height and the name line plus the message, e.g.
            // picture 50, font spacing 20 and message 45 give 65.
            heightCache = Math.max( (( Bitmap ) pic.picture()).getHeight(), ( int ) ( fromPaint.getFontSpacing() +
                    this.messageBox.getHeight() ) );

        } else {

            this.messageBox.setBounds( bounds.left, 0, contentRightBound, bounds.bottom );

            // With no loaded picture, the height is just the name line plus the message.
            heightCache = ( int ) ( fromPaint.getFontSpacing() + this.messageBox.getHeight() );
        }

    }

//--Render-process--------------------------------------------------------------------

    @Override
    public void cleanUp() {
        messageBox.cleanUp();
        messageBox = null;
        if ( pic != null ) {
            pic.removePictureChangedListener( this );
        }
        pic = null;
    }

    @Override
    public boolean paint( Canvas c, int x, int y, boolean pQuickMode ) {

        if ( dirty ) {
            recomputeContent();
        }

        // use anti-aliases only for quality mode
        fromPaint.setAntiAlias( !pQuickMode );
        fromLocalPaint.setAntiAlias( !pQuickMode );
        timePaint.setAntiAlias( !pQuickMode );

        int pictureWidth = pic != null && pic.hasFinishedLoading() ?
                ( ( Bitmap ) pic.picture() ).getWidth() + PIC_TEXT_PADDING : 0;

        // draw timestamp
        int timeStampWidth = ( int ) timePaint.measureText( this.whenText );
        // The x is x + bounds.width() minus the measured text width, which right-aligns the time;
        // since ascent is negative, y - ascent puts the text's top at y.
        c.drawText( this.whenText,
                x + bounds.width() - timeStampWidth, y - timePaint.ascent(), timePaint );

        // first draw sender name
        c.drawText( this.fromName, x + pictureWidth, y - fromPaint.ascent(),
                ( fromLocalUser ) ? fromLocalPaint : fromPaint );

        // draw text of comment below
        this.messageBox.paint( c, x, ( int ) ( y + fromPaint.getFontSpacing() ), pQuickMode );

        if ( pic != null && pic.hasFinishedLoading() ) {
            c.drawBitmap( ( Bitmap ) pic.picture(), x, y, null );
        }

        // Reports whether the layout is still stale; recomputeContent at the start of this method
        // cleared the flag.
        return dirty;
    }

    @Override
    public void pictureChanged( ILoadedPicture pic ) {
        // A loaded picture changes the message offset and possibly the height, so the layout is
        // marked stale and invalidated() asks for a redraw.
        dirty = true;
        invalidated();
    }

    private static void
    initAssets() {

        // Only the first instance creates the paints and later ones reuse them; timePaint keeps
        // Paint's default text size.
        if ( fromPaint == null ) {

            fromPaint = new Paint();
            fromPaint.setColor( PluginColors.detailpage_Content );
            fromPaint.setTypeface( Typeface.DEFAULT_BOLD );
            fromPaint.setTextSize( PluginLayout.DETAILSCREEN_COMMENTER_TEXT_SIZE );

            fromLocalPaint = new Paint( fromPaint );
            fromLocalPaint.setColor( PluginColors.detailpage_CommentFromLocal );

            timePaint = new Paint();
            timePaint.setColor( PluginColors.listscreen_Snippet );

            messagePaint = new Paint();
            messagePaint.setColor( PluginColors.detailpage_Content );
            messagePaint.setTextSize( PluginLayout.DETAILSCREEN_CONTENT_TEXT_SIZE );

        }
    }


//--Checks----------------------------------------------------------------------------

    public boolean
    isTruncated() {
        // True when the message needed more lines than the current maximum allows.
        return this.messageBox.isTruncated();
    }
}
