package com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valtevo.me.client_modules.android.gui_client.ValtevoBrowser;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.ICallAction;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IUrlAction;

/**
 * Helper class for creating action layout.
 */
public class ActionRenderingHelperFactory {

    /**
     * Gets the id of the layout XML to be used for that action.
     */
    public static int getLayoutId(final IAction action) {

        // -1 is returned for a null action or an unknown type. Open-URL, share and input-form
        // actions share the web layout.
        int result = -1;

        if (action != null) {
            switch (action.getType()) {
            case IAction.TYPE_OPEN_URL:
                result = ResourceTranslator.getLayoutId("aq_row_action_web");
                break;
            case IAction.TYPE_CALL:
                result = ResourceTranslator.getLayoutId("aq_row_action_call");
                break;
            case IAction.TYPE_SHARE:
                result = ResourceTranslator.getLayoutId("aq_row_action_web");
                break;
            case IAction.TYPE_INPUT_FORM:
                result = ResourceTranslator.getLayoutId("aq_row_action_web");
                break;
            default:
                break;
            }
        }

        return result;
    }

    /**
     * Gets the intent to start when the user clicks on the action row.
     */
    public static Intent getIntent(final IAction action, final Context c, final IPushEvent event) {

        // Only open-URL and call actions get an intent; null means the row launches nothing.
        Intent result = null;

        if (action != null) {
            switch (action.getType()) {
            case IAction.TYPE_OPEN_URL:
                result = getWebActionIntent(c, action, event);
                break;
            case IAction.TYPE_CALL:
                result = getCallActionIntent((ICallAction) action);
                break;
            default:
                break;
            }
        }

        return result;
    }

    /**
     * Gets the label to use for the given action, if possible.
     */
    public static String getLabel(final IAction action) {

        String result = "";

        if (action != null) {
            switch (action.getType()) {
            case IAction.TYPE_OPEN_URL:
                // Casts assume an open-URL action is an IUrlAction and a call action an
                // ICallAction; any other implementation throws ClassCastException. The label may
                // be null, and callers handle the fallback.
                result = ((IUrlAction) action).getCustomLabel();
                break;
            case IAction.TYPE_CALL:
                result = ((ICallAction) action).getNumber();
                break;
            case IAction.TYPE_SHARE:
            case IAction.TYPE_INPUT_FORM:
                result = action.getCustomLabel();
                break;
            default:
                break;
            }
        }

        return result;
    }

    /**
     * Gets the icon to be used for the given action.
     */
    public static int getIcon(final IAction action) {
        // 0 means no icon. Show-on-map has an icon but no layout here.
        if (action != null) {
            switch (action.getType()) {
            case IAction.TYPE_OPEN_URL:
                return ResourceTranslator.getDrawableId("m_sym_action_browser");
            case IAction.TYPE_CALL:
                return ResourceTranslator.getDrawableId("m_sym_action_call");
            case IAction.TYPE_SHOW_ON_MAP:
                return ResourceTranslator.getDrawableId("m_sym_action_map");
            case IAction.TYPE_SHARE:
                return ResourceTranslator.getDrawableId("m_sym_action_email");
            default:
                break;
            }
        }
        return 0;
    }

    // ================
    // = LAUNCHERS
    // ================

    /**
     * Gets the corresponding web action intent to an action.
     */
    private static Intent getWebActionIntent(final Context c, final IAction action, final IPushEvent event) {

        Intent result;

        // Any failure, such as a null event or a failed cast, yields null, so the row shows but
        // launches nothing.
        try {
            result = new Intent(c, ValtevoBrowser.class);
            // Keys and value types must match what the browser activity reads; loadMode is put as
            // a byte.
            result.putExtra("loadMode", ValtevoBrowser.LOAD_MODE_URL_ACTION);
            result.putExtra("actionServiceID", event.getSubscriptionId());
            result.putExtra("actionEventID", event.getID());
            result.putExtra("actionIndex", ((IUrlAction) action).getActionIndex());
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    /**
     * Gets the corresponding call action intent to an action.
     */
    private static Intent getCallActionIntent(final ICallAction action) {
        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + action.getNumber()));
    }
}
