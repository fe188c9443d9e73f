package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.vlist_screen.IRowFactory;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;

import java.util.ArrayList;

/**
 * Keeps a DynamicListView in step with getCurrentData(). Fixed pre-rows come first, then the
 * merged data rows, then the optional loading-more row, then fixed post-rows.
 */
public abstract class AListHandler implements ADynamicListRow.IRowClickListener, LoadingMoreRow.IFirstTimeShownHandler {

  protected final IRowFactory rowFactory;

  /**
   * Used to realize some kind of cascading appearing of the rows.
   */
  public static final long CASCADING_DELAY = 10000000l;
  protected DynamicListView listView;
  /**
   * Pre- and post-rows survive every repopulation. Their cleanUp() runs only in cleanUp() of this
   * handler.
   */
  protected ArrayList<IDynamicListRow> preRows = new ArrayList<>();
  protected ArrayList<IDynamicListRow> postRows = new ArrayList<>();
  private LoadingMoreRow loadMoreRow;

  public AListHandler(Context context, DynamicListView listView, IRowFactory rowFactory) {
    this.listView = listView;
    this.rowFactory = rowFactory;
    listView.setFadeColor(PluginColors.shadowColorDeep);
    listView.setEmptyMessage(getEmptyMessage());
    listView.getEmptyMessagePaint().setColor(PluginColors.listscreen_Headline);
    listView.getEmptyMessagePaint().setAntiAlias(true);
    listView.getEmptyMessagePaint().setTextSize(ResourceTranslator.getDimension(context, "result_list_headline_text_size"));
    // One loading-more row is created here and reused by every repopulation until cleanUp().
    loadMoreRow = new LoadingMoreRow(context, true);
    loadMoreRow.setFirstShownHandler(this);
    loadMoreRow.setBackground(new ColorDrawable(PluginColors.background));
  }

  /**
   * Adds a view which will be added always! as first line of the displayed history -> these views will not be deleted when the elements of the history gets repopulated.
   *
   * @param preRow view which will be displayed at the first line of the history
   */
  public void addPreRow(IDynamicListRow preRow) {
    this.preRows.add(preRow);
  }

  /**
   * Removes a pre-row - means a view which was added by {@link #addPreRow(IDynamicListRow)}
   *
   * @param preRow view which should not be a pre-row anymore
   */
  public void removePreRow(IDynamicListRow preRow) {
    preRows.remove(preRow);
  }

  /**
   * Adds a view which will be added always! as last line of the displayed history -> these views will not be deleted when the elements of the history gets repopulated.
   *
   * @param postRow view which will be displayed at the last line of the history
   */
  public void addPostRow(IDynamicListRow postRow) {
    this.postRows.add(postRow);
  }

  /**
   * Removes a post-row - means a view which was added by {@link #addPostRow(IDynamicListRow)}
   *
   * @param postRow view which should not be a post-row anymore
   */
  public void removePostRow(IDynamicListRow postRow) {
    postRows.remove(postRow);
  }

  /**
   * Repopulates the listView. That means the rows shown by listView get replaced by new ones - new ones are created by the current rowFactory.
   * Only able to handle additions to the history and relocations.
   */
  protected void repopulateView(boolean animate) {
    repopulateView(animate, false);
  }

  protected void repopulateView(boolean animate, boolean cascade) {
    // cleanUp() may set listView to null from another path, so one local reference is checked and
    // used.
    DynamicListView listViewCopy = listView;
    if (listViewCopy != null) listViewCopy.runInUiThread(new RepopulationAgent(animate, cascade));
  }

  private class RepopulationAgent implements Runnable {

    private final boolean animate;
    private final boolean cascade;

    public RepopulationAgent(boolean animate, boolean cascade) {
      this.animate = animate;
      this.cascade = cascade;
    }

    @Override
    public void run() {
      // The agent runs later on the UI thread, possibly after cleanUp() has nulled listView; then
      // it does nothing.
      if (listView != null) {
        IDynamicListRow[] prevRowsArray = listView.getRows();
        ArrayList<IRowFactory.IHandledRow> prevRows = new ArrayList<>();
        int i;
        for (i = 0; i < prevRowsArray.length; i++) {
          IDynamicListRow currentRow = prevRowsArray[i];
          // Only handled rows that are not pre/post rows can be reused. Other stray rows are
          // cleaned up, except the loading-more row and the pre/post rows, which are added again.
          if (currentRow instanceof IRowFactory.IHandledRow && !preRows.contains(currentRow) && !postRows.contains(currentRow)) {
            prevRows.add((IRowFactory.IHandledRow) currentRow);
          } else if (!(currentRow instanceof LoadingMoreRow) && !preRows.contains(currentRow) && !postRows.contains(currentRow))
            currentRow.cleanUp();
        }
        // The returned list is emptied by remove(0) below, so a subclass must hand out a list it
        // does not need afterwards.
        ArrayList<Object> newData = getCurrentData();
        ArrayList<IDynamicListRow> nuRows = new ArrayList<>();
        //check if loading more makes sense
        if (prevRows.size() < newData.size()) loadMoreRow.resetWithNewTag(getMoreElementsTriggerTag());
        //grab the pre rows
        for (i = 0; i < preRows.size(); i++) nuRows.add(preRows.get(i));
        //now do something like a mergesort operation on the new rows
        long cascadePostponing = 0;
        // Each pass consumes at least one element. Once newData is empty, every remaining old row
        // counts as not found and is removed, so the loop ends.
        while (prevRows.size() > 0 || newData.size() > 0) {
          //find a new element (which is currently not present in the rows, firstElement of the screen is important)
          if (newData.size() > 0) {
            Object firstEvent = newData.get(0);
            boolean found = false;
            int l = prevRows.size();
            for (i = 0; i < l; i++) {
              IRowFactory.IHandledRow currentPrevRow = prevRows.get(i);
              // A reused row is stopped from fading out if an earlier pass had started removing
              // it.
              if (currentPrevRow.contains(firstEvent)) {
                if (!animate) currentPrevRow.shortcutAnimation();
                // Rows from the factory must also be ADynamicListRow, or this cast throws.
                nuRows.add((ADynamicListRow) currentPrevRow);
                currentPrevRow.abortRemoving();
                prevRows.remove(i);
                found = true;
                break;
              }
            }
            if (!found) {
              IRowFactory.IHandledRow nuRow = buildNewRow(firstEvent);
              if (!animate) nuRow.shortcutAnimation();
              else if (cascade) {
                // Only new rows are staggered. The 1st is postponed by 0, the 2nd by 10000000, the
                // 3rd by 20000000.
                nuRow.postponeAnimation(cascadePostponing);
                cascadePostponing += CASCADING_DELAY;
              }
              nuRows.add((ADynamicListRow) nuRow);
            }
            newData.remove(0);
          }
          //now handle old elements which are not present anymore
          //check if there are events to discard, they should be at the top of the list!
          if (prevRows.size() > 0) {
            IRowFactory.IHandledRow firstRow = prevRows.get(0);
            boolean found = false;
            int l = newData.size();
            for (i = 0; i < l; i++) {
              // Removal tests equals() against getData(), while reuse above tests contains().
              if (newData.get(i).equals(firstRow.getData())) {
                found = true;
                break;
              }
            }
            //remove row
            if (!found) {
              // A vanished row stays in the new list at its old place so it can animate out.
              firstRow.removeYourself();
              if (!animate) firstRow.shortcutAnimation();
              nuRows.add((ADynamicListRow) firstRow);
              prevRows.remove(0);
            }
          }
        }
        //add load more row if necessary
        if (canLoadMoreElements()) nuRows.add(loadMoreRow);
        //append the post rows
        for (i = 0; i < postRows.size(); i++) nuRows.add(postRows.get(i));
        IDynamicListRow[] nuEventsArray = new IDynamicListRow[nuRows.size()];
        for (i = 0; i < nuEventsArray.length; i++) nuEventsArray[i] = nuRows.get(i);
        //finally replace the rows
        listView.replaceRows(nuEventsArray);
      }
    }

  }

  protected void postInvalidate() {
    if (listView != null) listView.postInvalidate();
  }

  /**
   * After this, repopulation and postInvalidate() do nothing because listView is null.
   */
  public void cleanUp() {
    if (listView != null) listView.cleanUp();
    listView = null;
    int l = preRows.size();
    int i;
    for (i = 0; i < l; i++) preRows.get(i).cleanUp();
    preRows.clear();
    l = postRows.size();
    for (i = 0; i < l; i++) postRows.get(i).cleanUp();
    postRows.clear();
    if (loadMoreRow != null) loadMoreRow.cleanUp();
    loadMoreRow = null;
  }

  @Override
  public void handleFirstDisplay(LoadingMoreRow shownRow) {
    // The tag is the one set by resetWithNewTag() during the last repopulation that found more
    // data than reusable rows.
    loadMoreElements(shownRow.getTag());
  }

  protected abstract void loadMoreElements(Object tag);

  protected abstract boolean canLoadMoreElements();

  protected abstract Object getMoreElementsTriggerTag();

  private IRowFactory.IHandledRow buildNewRow(Object data) {
    // Only called from the agent after its listView null check.
    IRowFactory.IHandledRow ret = rowFactory.createRow(listView.getHost().getContext(), listView, data);
    ((IDynamicListRow) ret).setRowClickListener(this);
    return ret;
  }

  protected abstract ArrayList<Object> getCurrentData();

  protected abstract String getEmptyMessage();
}
