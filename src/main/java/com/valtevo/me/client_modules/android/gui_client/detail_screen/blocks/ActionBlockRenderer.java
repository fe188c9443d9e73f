package com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.DetailScreen;
import com.valtevo.me.client_modules.android.widgets.ADynamicListRow;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.ICallContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IShareContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.ITextContentBlock;

/**
 * Row renderer for actions.
 */
public class ActionBlockRenderer extends ABaseBlockRenderer {

    /**
     * Holds a link to the action that we are rendering.
     */
    private IAction action;

    /**
     * Holds a link to the context.
     */
    private DetailScreen context;

    /**
     * The intent that will be launched when the user clicks the row.
     */
    private Intent actionIntent;

    /**
     * Holds the content text for this action (a phone number or link url for example).
     */
    private String contentText;

    /**
     * Creates new action block renderer.
     */
    private ActionBlockRenderer(final DetailScreen context, final IPushEvent event, final IContentBlock block) {
        // Shared setup. The intent is built once here and stays null for action types other than 0
        // and 5.
        this.block = block;
        this.action = block.getAction();
        this.context = context;
        this.actionIntent = ActionRenderingHelperFactory.getIntent(action, context.getApplicationContext(), event);
    }

    /**
     * Creates new action block renderer.
     */
    public ActionBlockRenderer(final DetailScreen context, final ViewGroup rootView, final ITextContentBlock block,
            IPushEvent event) {
        // contentText must be set before setContentView, which runs doUpdateAppearance and reads
        // it.
        this(context, event, block);
        this.contentText = ActionRenderingHelperFactory.getLabel(action);
        setContentView(createLayout(context), rootView);
        setRowClickListener(rowClickHandler);
    }

    /**
     * Creates new action block renderer.
     */
    public ActionBlockRenderer(final DetailScreen context, final ViewGroup rootView, final ICallContentBlock block,
            IPushEvent event) {
        this(context, event, block);
        this.contentText = ActionRenderingHelperFactory.getLabel(action);
        setContentView(createLayout(context), rootView);
        setRowClickListener(rowClickHandler);
    }

    /**
     * Creates new action block renderer.
     */
    public ActionBlockRenderer(final DetailScreen context, final ViewGroup rootView, final IShareContentBlock block,
            IPushEvent event) {
        this(context, event, block);
        this.contentText = ActionRenderingHelperFactory.getLabel(action);
        setContentView(createLayout(context), rootView);
        setRowClickListener(rowClickHandler);
    }

    /**
     * Creates main layout for this renderer.
     */
    protected View createLayout(final Context c) {
        final LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // getLayoutId returns -1 for unknown action types.
        return inflater.inflate(ActionRenderingHelperFactory.getLayoutId(action), null);
    }

    /**
     * Handles click on a row.
     * Launches the action corresponding to that row.
     */
    protected ADynamicListRow.IRowClickListener rowClickHandler = new ADynamicListRow.IRowClickListener() {

        @Override
        public void onClicked(IDynamicListRow clickedRow) {
            actionActivated();
        }
    };

    /**
     * Handles the action afterwards.
     */
    private void actionActivated() {
        // After cleanup context is null and clicks are ignored.
        if (context != null) {
            // Selection is reported even when there is no intent to launch.
            context.actionSelected(action);

            if (actionIntent != null) {
                context.startActivity(actionIntent);
            }
        }
    }

    @Override
    protected void doUpdateAppearance() {
        // TODO: add caching for the image in here?
        // -proabably not, cause we would need to know the resource id for that.

        TextView content = (TextView) view.findViewById(ResourceTranslator.getWidgetId("row_content"));

        // A null or empty label falls back to the web content string, which is then kept in
        // contentText.
        if (contentText == null || contentText.equals("")) {
            contentText = context.getString(ResourceTranslator.getStringId("details_row_action_web_content"));
        }

        content.setText(contentText);

        int iconId = ActionRenderingHelperFactory.getIcon(action);
        // Both 0 and Integer.MIN_VALUE mean no icon; the existing image is then left as is.
        if (iconId != Integer.MIN_VALUE && iconId != 0) {
            final Drawable drawable = context.getResources().getDrawable(iconId);
            if (drawable != null) {
                ((ImageView) view.findViewById(ResourceTranslator.getWidgetId("row_image"))).setImageDrawable(drawable);
            }
        }
    }

    @Override
    protected void doCleanUp() {
        this.context = null;
        super.doCleanUp();
    }

}
