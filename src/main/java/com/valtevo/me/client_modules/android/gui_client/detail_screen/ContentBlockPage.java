/*
 * Presents a detail page as a scrolling list whose rows are renderers built from the content
 * blocks of one push event. repopulate turns each block into a row through createContentBlockRow,
 * reusing cached renderers for the details, address, attend, check-in and comment blocks, and
 * registers the page for change notifications. handleEventChanged then moves each change onto the
 * UI thread and updateEventDetails either refreshes a cached renderer or rebuilds the list. Input,
 * painting and size changes are forwarded to the list, and the page's position and context come
 * from the parent host set through setParentingPageHost.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.Arrays;

import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.ABaseBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.ActionBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.ActionRenderingHelperFactory;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.AddressBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.CheckinBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.CommentsBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.DetailsBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.EventBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.ReviewBlockRenderer;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.tools.AqLog;
import com.valtevo.me.client_modules.android.widgets.ADynamicListRow;
import com.valtevo.me.client_modules.android.widgets.AExpandingListRow;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.FlipHeader;
import com.valtevo.me.client_modules.android.widgets.FlipView;
import com.valtevo.me.client_modules.android.widgets.IDrawable;
import com.valtevo.me.client_modules.android.widgets.IDynamicListHost;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.android.widgets.IFlipPageHost;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.IAddressContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.ICallContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.ICheckinContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.ICommentContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IEventContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IReviewContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.content.IShareContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.ITextContentBlock;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStatus;

/**
 * page which is constructed from multiple content blocks
 */
public class ContentBlockPage implements FlipView.IFlipPage, IDynamicListHost, IEventListener {

    /**
     * Cached renderers that outlive repopulate, so a later change notification can push a new
     * block into the row already on screen.
     */
    private CheckinBlockRenderer checkinBlock;
    private AddressBlockRenderer addressBlock;
    private EventBlockRenderer attendBlock;
    private CommentsBlockRenderer commentsBlock;
    /**
     * Shared by text and text-with-pictures blocks, created lazily by getDetailsBlock.
     */
    private DetailsBlockRenderer detailsBlock;

    protected DynamicListView list;

    protected IFlipPageHost parent;

    private ViewGroup root;
    private Activity activity;
    private IService service;
    private IPushEvent event;

    protected FlipHeader.AHeaderDrawable header;

    /**
     * Sums trackball deltas across events until the list consumes one or the horizontal total
     * passes the flip threshold.
     */
    private PointF trackBallMovementCollector = new PointF();


    /**
     * The list gets this page as its host; parent stays null until setParentingPageHost, so
     * getContext, getHeight and paint need that call first.
     */
    public ContentBlockPage(Activity owner, String pageName, ViewGroup root) {
        this.root = root;
        this.activity = owner;
        list = new DynamicListView(this);
        list.setFadeColor(PluginColors.shadowColorLight);
        header = PluginLayout.pageHeaderFactory.createHeader(owner, pageName);
    }

    @Override
    public void setParentingPageHost(IFlipPageHost container) {
        parent = container;
    }

    @Override
    public int handleTrackBallInput(MotionEvent event) {
        // Returns 1 or -1 as a flip direction for the host, and 0 while the movement stays below
        // the threshold or the list consumed it. Example: three events with x of 0.15 sum to 0.15,
        // 0.30 and then 0.45, so the third returns 1 and the sum is reset.
        int toHandle = 0;
        trackBallMovementCollector.x += event.getX();
        trackBallMovementCollector.y += event.getY();
        // Once the list takes an event, the accumulated movement is discarded so it cannot later
        // add to a flip.
        if (list.onTrackballEvent(event)) {
            trackBallMovementCollector.set(0, 0);
        } else if (trackBallMovementCollector.x > 0.4f) {
            trackBallMovementCollector.set(0, 0);
            toHandle = 1;
        } else if (trackBallMovementCollector.x < -0.4f) {
            trackBallMovementCollector.set(0, 0);
            toHandle = -1;
        }
        return toHandle;
    }

    @Override
    public void paint(Canvas c, int xOffset) {
        // The list draws at the vertical position the parent reports for this page.
        if (list != null) list.onDraw(c, xOffset, parent.getMyTop(this));
    }

    @Override
    public boolean handleTouchEvent(MotionEvent toHandle) {
        if (list != null) list.onTouchEvent(toHandle);
        // The list always sees the touch, but the page reports it as unhandled to its caller.
        return false;
    }

    @Override
    public int handleKeyInput(int keyCode, KeyEvent event) {
        // Result codes for the host: -3 back, 1 right, -1 left, -4 or -5 when up or down is not
        // used by the list, 0 when the list handles the key, and -9 for any other key it ignores.
        // With no list the result is 0.
        int eaten = 0;
        if (list != null) {
		    switch (keyCode) {
		    case KeyEvent.KEYCODE_BACK:
		        eaten = -3;
		        break;
		    case KeyEvent.KEYCODE_DPAD_RIGHT:
		        eaten = 1;
		        break;
		    case KeyEvent.KEYCODE_DPAD_LEFT:
		        eaten = -1;
		        break;
		    case KeyEvent.KEYCODE_DPAD_UP:
		    case KeyEvent.KEYCODE_DPAD_DOWN:
            default:
                // Up, down and every unlisted key go to the list first, so scrolling inside the
                // list takes priority over leaving it at the top or bottom.
                boolean byListViewHandled = list.onKeyDown(keyCode, event);
                if (!byListViewHandled) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) return -4;
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) return -5;
                }
                eaten = byListViewHandled ? 0 : -9;
                break;
            }
        }
        return eaten;
    }

    public void repopulate(IService service, IPushEvent event, boolean animate) {
        boolean facebookLoggedIn = false;
        if (list != null) {
            // Existing rows are cleared, but the cached renderer fields are kept, so blocks of the
            // same kind reuse those renderers.
            list.clearSynched(false);

            // The listener is removed and then re-added so that it is registered for the new
            // service.
            PushPluginController.instance().removeEventListener(this);
            // These fields are set before rows are built because the renderers and getDetailsBlock
            // read event.
            this.service = service;
            this.event = event;
            PushPluginController.instance().addEventListener(this, service);

            facebookLoggedIn = PushPluginController.instance().getSocialController().getStatus().getFacebookState() == ISocialStatus.FACEBOOK_ONLINE;

            IContentBlock[] model = event.getContent();
            for (int i = 0, l = model.length; i < l; i++) {
                IDynamicListRow toAdd = createContentBlockRow(model[i]);
                if (attendBlock != null && toAdd == attendBlock) {
                    //hides the attend-block if Facebook is not logged in and the block has no timing info, otherwise shows it again
                    if (!facebookLoggedIn && !attendBlock.getBlock().hasTimingInfo()) attendBlock.hideImmediately();
                    else if (attendBlock.isHidden()) attendBlock.appear();
                }
                // A null row means the block produced nothing to show: a null block, an unknown
                // type, type 5 without an action, or an action merged into the details block. Text
                // and picture blocks share the details row, which is listed once.
                if (toAdd != null && !Arrays.asList(list.getRows()).contains(toAdd)) list.addRowSynch(toAdd);
                // Without animation, expanding rows skip straight to their final state.
                if (!animate && toAdd instanceof AExpandingListRow) ((AExpandingListRow) toAdd).shortcutAnimation();
            }
            // One invalidate after all rows are added redraws the list once.
            list.postInvalidate();
        }
    }

    /**
     * Address, check-in, attending and comment changes push the new block into an already built
     * renderer instead of rebuilding, and do nothing if that renderer does not exist. Favorite and
     * read changes are ignored, and any other value rebuilds the whole page with animation.
     */
    private void updateEventDetails(byte changeType) {
        // When the event holds several blocks of the matching kind, each is set in turn and the
        // last one remains shown.
        switch (changeType) {
            case IEventListener.CHANGE_TYPE_ADDRESS:
                if (addressBlock != null) {
                    IContentBlock[] model = event.getContent();
                    for (int i = 0, l = model.length; i < l; i++) {
                        IContentBlock toCheck = model[i];
                        if (toCheck instanceof IAddressContentBlock) addressBlock.setBlock(toCheck);
                    }
                }
                break;
            case IEventListener.CHANGE_TYPE_CHECKINS:
                if (checkinBlock != null) {
                    IContentBlock[] model = event.getContent();
                    for (int i = 0, l = model.length; i < l; i++) {
                        IContentBlock toCheck = model[i];
                        if (toCheck instanceof ICheckinContentBlock) checkinBlock.setBlock(toCheck);
                    }
                }
                break;
            case IEventListener.CHANGE_TYPE_ATTENDINGS:
                if (attendBlock != null) {
                    IContentBlock[] model = event.getContent();
                    for (int i = 0, l = model.length; i < l; i++) {
                        IContentBlock toCheck = model[i];
                        if (toCheck instanceof IEventContentBlock) attendBlock.setBlock(toCheck);
                    }
                }
                break;
            case IEventListener.CHANGE_TYPE_COMMENTS:
                if (commentsBlock != null) {
                    IContentBlock[] model = event.getContent();
                    for (int i = 0, l = model.length; i < l; i++) {
                        IContentBlock toCheck = model[i];
                        if (toCheck instanceof ICommentContentBlock) commentsBlock.setBlock(toCheck);
                    }
                }
                break;
            case IEventListener.CHANGE_TYPE_FAVORITE:
            case IEventListener.CHANGE_TYPE_READ:
                break;
            default:
                // A rebuild reuses the stored service and event and animates the changes.
                repopulate(service, event, true);
                break;
        }
    }

    private ABaseBlockRenderer createContentBlockRow(IContentBlock block) {
        // Returns the row for one block, or null. Cached renderers are returned again on later
        // calls, so one call can hand back a row the list already holds.
        ABaseBlockRenderer toReturn = null;
        if (block == null) {
            AqLog.i(this, "createContentBlock() called but IContentBlock is null");
        } else {
            byte type = block.getType();
            switch(type) {
                // Text block flow: with no action it fills the shared details row; with an
                // unlabeled open-URL action and no details action yet, the action goes to the
                // details row and null is returned; any other action gets its own row.
                case IContentBlock.TYPE_TEXT:
                    IAction detailsAction = block.getAction();
                    if (detailsAction != null) {
                        String label = ActionRenderingHelperFactory.getLabel(detailsAction);
                        // An unlabeled open-URL action becomes the details block's own action,
                        // but only the first such action. The block then gets no row of its own.
                        if (getDetailsBlock().getAction() == null && detailsAction.getType() == IAction.TYPE_OPEN_URL && (label == null || label.length() < 1)) {
                            // the details block has no action yet and this open-URL action has no label: attach it to the details block
                            getDetailsBlock().setAction(detailsAction);
                        } else {
                            // Text, phone and share blocks cast the activity to DetailScreen, so
                            // this page must be owned by one whenever such blocks appear.
                            toReturn = new ActionBlockRenderer((DetailScreen) activity, root, (ITextContentBlock) block, event);
                        }
                    } else {
                        getDetailsBlock().setBlock(block);
                        toReturn = getDetailsBlock();
                    }
                    break;
                case IContentBlock.TYPE_REVIEW:
                    // Review rows are new each call and are not cached, so change notifications
                    // never update them.
                    toReturn = new ReviewBlockRenderer(getContext(), list, root, (IReviewContentBlock) block);
                    break;
                case IContentBlock.TYPE_TEXT_AND_PICTURES:
                    // The details row takes this block as its content; a later text or picture
                    // block replaces it.
                    toReturn = getDetailsBlock();
                    toReturn.setBlock(block);
                    break;
                case IContentBlock.TYPE_PHONE:
                    IAction action = block.getAction();
                    // Phone and share blocks without an action produce no row.
                    if (action != null) toReturn = new ActionBlockRenderer((DetailScreen) activity, root, (ICallContentBlock) block, event);
                    break;
                case IContentBlock.TYPE_SHARE:
                    if (block.getAction() != null) toReturn = new ActionBlockRenderer((DetailScreen) activity, root, (IShareContentBlock) block, event);
                    break;
                case IContentBlock.TYPE_ADDRESS:
                    // It yields a row only when the block implements IAddressContentBlock;
                    // otherwise the mismatch is logged and null is returned.
                    if (block instanceof IAddressContentBlock) {
                        if (addressBlock == null) addressBlock = new AddressBlockRenderer(getContext(), list, root, (IAddressContentBlock) block, event);
                        toReturn = addressBlock;
                        // Row clicks go to the activity only when it implements the click listener
                        // interface.
                        if (activity instanceof ADynamicListRow.IRowClickListener) toReturn.setRowClickListener((ADynamicListRow.IRowClickListener) activity);
                    } else AqLog.w(this, "ContentBlock Type is " + block.getType() + ", but class is: "+ block.getClass().getSimpleName());
                    break;
                case IContentBlock.TYPE_ATTEND:
                    // Attend, check-in and comment blocks are cast without an instanceof check, so
                    // their classes must implement the matching interfaces.
                    if (attendBlock == null) attendBlock = new EventBlockRenderer(getContext(), list, root, (IEventContentBlock) block, event);
                    toReturn = attendBlock;
                    if (activity instanceof ADynamicListRow.IRowClickListener) toReturn.setRowClickListener((ADynamicListRow.IRowClickListener) activity);
                    break;
                case IContentBlock.TYPE_CHECKIN:
                    if (checkinBlock == null) checkinBlock = new CheckinBlockRenderer(getContext(), list, root, (ICheckinContentBlock) block, event);
                    toReturn = checkinBlock;
                    if (activity instanceof ADynamicListRow.IRowClickListener) toReturn.setRowClickListener((ADynamicListRow.IRowClickListener) activity);
                    break;
                case IContentBlock.TYPE_COMMENTS:
                    // A new comments renderer receives the block in its constructor; an existing
                    // one is updated with setBlock instead.
                    if (commentsBlock == null) commentsBlock = new CommentsBlockRenderer(getContext(), root, (ICommentContentBlock) block);
                    else commentsBlock.setBlock(block);
                    toReturn = commentsBlock;
                    if (activity instanceof ADynamicListRow.IRowClickListener) toReturn.setRowClickListener((ADynamicListRow.IRowClickListener) activity);
                    break;
                default:
                    AqLog.e(this, "Unknown content block type: " + type);
                    break;
            }
            // The instanceof test skips null, so every renderer returned, cached or new, is
            // resumed each time it is handed out.
            if (toReturn instanceof ABaseBlockRenderer) toReturn.onResume();
        }
        return toReturn;
    }

    /**
     * Lazily creates the single details renderer with the event current at that moment; the same
     * instance serves every later repopulation.
     */
    private DetailsBlockRenderer getDetailsBlock() {
        if (detailsBlock == null) detailsBlock = new DetailsBlockRenderer((DetailScreen) activity, root, event);
        return detailsBlock;
    }

    @Override
    public void cleanUp() {
        // Unregistering first stops notifications from reaching the page while its fields are
        // being cleared.
        PushPluginController.instance().removeEventListener(this);
        if (list != null) {
            list.cleanUp();
            // After cleanUp the list is null, so methods that use it directly, such as
            // setPageBackground, onResume, onPause, sizeChanged and handleEventChanged for this
            // event, must not be called.
            list = null;
        }
        addressBlock = null;
        checkinBlock = null;
        attendBlock = null;
        commentsBlock = null;
        detailsBlock = null;
        root = null;
        if (header != null) header.cleanUp();
        header = null;
        parent = null;
        activity = null;
    }

    @Override
    public boolean acceptsDragable(FlipView.IDragable inQuestion) {
        return false;
    }

    @Override
    public void handleDragableEntered(FlipView.IDragable toHandle, int x, int y) {
    }

    @Override
    public void postInvalidate() {
        // Invalidation and UI-thread work go through the parent, and are dropped when no parent is
        // set.
        if (parent != null) parent.postInvalidate();
    }

    @Override
    public void runInUiThread(Runnable r) {
        if (parent != null) parent.runInUiThread(r);
    }

    @Override
    public int getHeight() {
        // Height is the distance between the top and bottom edges the parent gives this page.
        return parent.getMyBottom(this) - parent.getMyTop(this);
    }

    @Override
    public int getWidth() {
        return parent.getMyWidth(this);
    }

    @Override
    public void reclaimFocus() {
        System.out.println("[ContentBlockPage] reclaimFocus not implemented yet!");
    }

    @Override
    public void bringToFront() {
        System.out.println("[ContentBlockPage] bringToFront not implemented yet!");
    }

    @Override
    public void setList(DynamicListView dynamicListView) {
        // Lets the list, as host, replace the list this page draws and forwards input to.
        this.list = dynamicListView;
    }

    @Override
    public Context getContext() {
        // Renderers created in createContentBlockRow take this context, so a parent must be set
        // before repopulate reaches those blocks.
        return parent.getContext();
    }


    @Override
    public FlipHeader.AHeaderDrawable getHeader() {
        return header;
    }

    public void setPageBackground(IDrawable pageBackground) {
        list.setBackground(pageBackground);
    }

    @Override
    public boolean isOpaque() {
        return true;
    }

    @Override
    public void handleEventChanged(IPushEvent changedEvent, IService inService, final byte changeType) {
        // Only changes to the event shown are handled; the comparison is by reference.
        if (changedEvent == this.event) {
            // The update runs on the UI thread through the list because it changes rows;
            // changeType is final so the runnable can use it.
            list.runInUiThread(new Runnable() {

                @Override
                public void run() {
                    updateEventDetails(changeType);
                }
            });
        }
    }

    @Override
    public void handleBulkEventChange(IService inService, IPushEvent[] removedEvents, IPushEvent[] newEvents) {
    }

    @Override
    public void handleNewEvent(IPushEvent newEvent, IService inService) {
        // do nothing
    }

    @Override
    public void handleEventRemoved(IPushEvent removed, IService inService) {
        // do nothing
    }

    public void onResume() {
        //go through all of the rows and resume them
        IDynamicListRow[] rowsCopy = list.getRows();
        if (rowsCopy != null) {
            for (int i = 0; i < rowsCopy.length; i++) {
                if (rowsCopy[i] != null) ((ABaseBlockRenderer) rowsCopy[i]).onResume();
            }
        }
    }

    public void onPause() {
        //go through all of the rows and pause them
        IDynamicListRow[] rowsCopy = list.getRows();
        if (rowsCopy != null) {
            for (int i = 0; i < rowsCopy.length; i++) {
                if (rowsCopy[i] != null) ((ABaseBlockRenderer) rowsCopy[i]).onPause();
            }
        }
    }

    @Override
    public void sizeChanged(int oldPageWidth, int oldPageHeight, int nuPageWidth, int nuPageHeight) {
        // Only a width change reaches the list, and the new sizes are passed before the old ones;
        // a change in height alone is ignored.
        if (nuPageWidth != oldPageWidth) {
            list.onSizeChanged(nuPageWidth, nuPageHeight, oldPageWidth, oldPageHeight);
        }
    }
}
