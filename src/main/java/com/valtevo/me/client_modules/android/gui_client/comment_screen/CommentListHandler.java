/*
 * Feeds the comment list of one push event into a DynamicListView and reacts to taps on its rows.
 * repopulate binds an event: it hands the event to the row factory, re-registers this handler as
 * an event listener for the event's service, and rebuilds the rows. After that, every
 * handleEventChanged call rebuilds the rows again. Rows come from getCurrentData, which copies the
 * event's comments, and a filler post row is appended while the event has no comments. cleanUp
 * detaches the listener and drops the screen and the filler row.
 */
package com.valtevo.me.client_modules.android.gui_client.comment_screen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.ValtevoBrowser;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.vlist_screen.IRowFactory;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.widgets.ADynamicListRow;
import com.valtevo.me.client_modules.android.widgets.AListHandler;
import com.valtevo.me.client_modules.android.widgets.ColorDrawable;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.social.IEventComment;
import com.valtevo.me.client_modules.shared.gui.social.ISocialInfo;

import java.util.ArrayList;

public class CommentListHandler extends AListHandler implements IEventListener {
  private CommentScreen cs;
  /**
   * The event whose comments are listed; it stays null until repopulate is called with a non-null
   * event.
   */
  private IPushEvent    event;
  /**
   * Filler row shown after the comments when the event has none; it is a single object that only
   * resetNothingRow adds or removes.
   */
  private ADynamicListRow nothingYetRow;

  /** creates a handler for a {@link DynamicListView} */
  public CommentListHandler(CommentScreen cs, DynamicListView listView) {
    super(cs, listView, buildRowFactory());
    this.cs = cs;
    nothingYetRow = new ADynamicListRow() {
      private Paint textPaint;

      @Override
      protected void doCleanUp() {}

      @Override
      public int getHeight(boolean recompute) {
        // Stretches to fill the list below the first pre-row. For example, a list 800 high with a
        // 120 high pre-row gives 798 - 120 = 678. Without pre-rows it takes the list height less
        // 2.
        if (containerList != null) {
          if (preRows.size() > 0) {
            int infoHeight = preRows.get(0).getHeight(false);
            int listHeight = containerList.getHeight() - 2;
            return listHeight - infoHeight;
          } else {
            return containerList == null ? 0 : containerList.getHeight() - 2;
          }
        } else {
          return 0;
        }
      }

      @Override
      public boolean paint(Canvas c, int x, int y, int width, boolean hasFocus, boolean hasTouch) {
        // The Paint is built lazily on the first paint, because the text size is looked up through
        // the list host's context.
        if (textPaint == null) {
          textPaint = new Paint();
          textPaint.setTextSize(ResourceTranslator.getDimension(listView.getHost().getContext(), "result_list_headline_text_size"));
          textPaint.setColor(PluginColors.listscreen_Snippet);
          textPaint.setAntiAlias(true);
          textPaint.setTextAlign(Paint.Align.CENTER);
        }
        String text;
        // Shows " ... " while there is no event or its like state is unknown, and the "no comments yet"
        // text otherwise.
        if (event == null || event.getSocialInfo().getLikeState() == ISocialInfo.LIKE_STATE_UNKNOWN) {
          text = " ... ";
        } else {
          text = ResourceTranslator.getString(ValtevoApplication.getAppContext(), "no_comments_yet");
        }
        int height = getHeight(false);
        // drawText takes the baseline, and ascent() is negative, so the baseline is lifted above
        // the row's vertical middle by the font ascent. Half the canvas width is added to x to
        // suit the centred alignment.
        c.drawText(text, x+(c.getWidth()/2), y+(height/2)+textPaint.ascent(), textPaint);
        // Returns false because this row has nothing animating, unlike the post row, which returns
        // true while it resizes.
        return false;
      }

      @Override
      public boolean isOpaque() {
        // Not opaque, so whatever lies behind the row stays visible around the text.
        return false;
      }
    };
  }

  private static IRowFactory buildRowFactory() {
    return new CommentRowFactory();
  }

  @Override
  public void onClicked(IDynamicListRow row) {
    // Taps do nothing unless at least one of the two options is on. A tap on a comment's spam
    // button reports that comment for the bound event. Any other tap opens the commenter's profile
    // page in the browser activity, but only when the local wall is enabled.
    if (PluginOptions.ENABLE_LOCAL_WALL || PluginOptions.ENABLE_MARK_COMMENT_AS_SPAM) {
      if (PluginOptions.ENABLE_MARK_COMMENT_AS_SPAM && row instanceof CommentRow && ((CommentRow)row).spamButtonClicked()) {
        cs.markAsSpam(event, (IEventComment)((CommentRow)row).getData());
      } else {
        if (PluginOptions.ENABLE_LOCAL_WALL) {
          // only allow profile page if flag is set
          Intent intent = new Intent(listView.getHost().getContext(), ValtevoBrowser.class);
          intent.putExtra("url", PushPluginController.instance().getSocialController().getProfilePageURL((IEventComment)((CommentRow)row).getData()));
          intent.putExtra("info", false);
          listView.getHost().getContext().startActivity(intent);
        }
      }
    }
  }

  @Override
  protected String getEmptyMessage() {
    return ResourceTranslator.getString(ValtevoApplication.getAppContext(), "no_comments_yet");
  }

  @Override
  protected ArrayList<Object> getCurrentData() {
    // Always returns a fresh list. It is empty when no event is bound or the event has no social
    // info; otherwise it holds the comments in the order getComments gives them.
    ArrayList<Object> ret = new ArrayList<Object>();
    if (event != null) {
      if (event.getSocialInfo() != null) {
        IEventComment[] comments = event.getSocialInfo().getComments();
        for (IEventComment nowCom : comments) {
          ret.add(nowCom);
        }
      }
    }
    return ret;
  }

  @Override
  protected Object getMoreElementsTriggerTag() {
    return null;
  }

  @Override
  protected void loadMoreElements(Object trigger) {
    // Nothing is added to the list here; the rows change only when repopulateView runs, as it does
    // in handleEventChanged.
    if (event != null) {
      PushPluginController.instance().getSocialController().requestMoreComments(event);
    }
  }

  /** exchanges the event to be associated with this list handler */
  public void repopulate(IPushEvent event) {
    // A null event cannot be shown, so the comment screen is closed instead of keeping a stale
    // list.
    if (event == null) {
      Log.w(AndroidSettings.LOG_TAG, "[CommentListHandler] Repopulate with null event. closed!");
      ValtevoActivity.closeMe(cs);
    } else {
      ((CommentRowFactory)rowFactory).event = event;
      IPluginController ppc = PushPluginController.instance();
      // Removing first keeps the handler registered once, for the new event's service only, when
      // repopulate is called again.
      ppc.removeEventListener(this);
      // The field must be set before resetNothingRow, which reads the comment count from it.
      this.event=event;
      ppc.addEventListener(this, ppc.getServiceToId(event.getSubscriptionId()));
      resetNothingRow();
      repopulateView(false);
    }
  }

  @Override
  protected boolean canLoadMoreElements() {
    // More comments can be loaded only while an event is bound and its social info reports more
    // comments.
    return event != null && event.getSocialInfo().hasMoreComments();
  }

  @Override
  public void cleanUp() {
    super.cleanUp();
    cs=null;
    // Unregistering stops handleEventChanged from rebuilding a list whose screen has been dropped.
    PushPluginController.instance().removeEventListener(this);
    nothingYetRow.cleanUp();
    nothingYetRow=null;
  }

  /** receives card event changes */
  @Override
  public void handleEventChanged(IPushEvent event, IService forService, byte changeType) {
    // The changed event and service are not compared with the bound event. Any change reported for
    // the registered service rebuilds the filler row and the list from the bound event, passing
    // true to repopulateView where repopulate passes false.
    resetNothingRow();
    repopulateView(true);
  }

  /** updates whether the nothing-row must be displayed */
  private void resetNothingRow() {
    // Removing first means the filler row is never added twice; it is added back only when the
    // bound event has zero comments.
    removePostRow(nothingYetRow);
    int commentCount = event.getSocialInfo().getComments().length;
    if (commentCount<=0) {
      addPostRow(nothingYetRow);
    }
  }

  @Override
  public void handleNewEvent(IPushEvent event, IService forService) {
    // not implemented
  }

  @Override
  public void handleEventRemoved(IPushEvent removedEvent, IService fromService) {
    // not implemented
  }

  @Override
  public void handleBulkEventChange(IService forService, IPushEvent[] removed, IPushEvent[] added) {
    // not implemented
  }

  /**
   * Builds CommentRows on the background colour. The event field is set by repopulate, so any row
   * built before the first repopulate gets a null event.
   */
  private static class CommentRowFactory implements IRowFactory {
    private IPushEvent event;

    @Override
    public IHandledRow createRow(Context c, DynamicListView listView, Object data) {
      CommentRow ret = new CommentRow(c, listView, data, event);
      ret.setBackground(new ColorDrawable(PluginColors.background));
      return ret;
    }
  }
}
