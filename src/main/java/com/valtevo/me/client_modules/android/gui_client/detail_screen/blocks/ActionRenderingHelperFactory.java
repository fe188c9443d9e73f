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

        // -1 is returned for a null action or an unknown type. Types 0 and 10 share the web
        // layout.
        int result = -1;

        if (action != null) {
            switch (action.getType()) {
            case 0:
                result = ResourceTranslator.getLayoutId("aq_row_action_web");
                break;
            case 5:
                result = ResourceTranslator.getLayoutId("aq_row_action_call");
                break;
            case 8:
                result = ResourceTranslator.getLayoutId("aq_row_action_web");
                break;
            case 10:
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

        // Only types 0 and 5 get an intent; null means the row launches nothing.
        Intent result = null;

        if (action != null) {
            switch (action.getType()) {
            case 0:
                result = getWebActionIntent(c, action, event);
                break;
            case 5:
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
            case 0:
                // Casts assume type 0 is an IUrlAction and type 5 an ICallAction; any other
                // implementation throws ClassCastException. The label may be null, and callers
                // handle the fallback.
                result = ((IUrlAction) action).getCustomLabel();
                break;
            case 5:
                result = ((ICallAction) action).getNumber();
                break;
            case 8:
            case 10:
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
        // 0 means no icon. Type 7 has an icon but no layout here.
        if (action != null) {
            switch (action.getType()) {
            case 0:
                return ResourceTranslator.getDrawableId("m_sym_action_browser");
            case 5:
                return ResourceTranslator.getDrawableId("m_sym_action_call");
            case 7:
                return ResourceTranslator.getDrawableId("m_sym_action_map");
            case 8:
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
            result.putExtra("loadMode", (byte) 1);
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
