/*
 * Turns meta-data into wildcard replacements. A server table is rebuilt whenever an update carries
 * "replaceList", and a separate list of manual pairs is kept. replaceWildCards applies the server
 * table and then the manual pairs, and each replacement works on the output of the one before.
 */
package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.trax.shared.json.JSONArray;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.threadpool.ReusableObjects;

import java.util.Enumeration;
import java.util.Vector;

public class CoreMetaDataInterpreter implements IClientMetaDataInterpreter {

    private Vector<String[]> manualReplacements = new Vector<String[]>();
    /**
     * Swapped by reference and never changed in place, so a reader sees either the old table or
     * the new one as a whole.
     */
    private String[][] replacementTable = ReusableObjects.stringArrayArrayDummy;

    @Override
    public void interpretMetaDataUpdate(final JSONObject update) throws JSONException {
        if (update.has("replaceList")) {
            readReplacementTable(update);
        }
    }

    /**
     * Each pair is {key, replacement}; any earlier pair with the same key is removed first, so
     * each key appears at most once.
     */
    public void addManualReplacement(final String[] nuReplacement) {
        synchronized (manualReplacements) {
            for (int i = manualReplacements.size() - 1; i >= 0; i--) {
                if ((manualReplacements.get(i))[0].equals(nuReplacement[0])) {
                    // delete old entries prior to adding a new one
                    manualReplacements.remove(i);
                }
            }
            manualReplacements.add(nuReplacement);
        }
    }

    /**
     * Only the key, element 0, is compared; the replacement text of the argument is ignored.
     */
    public void removeManualReplacement(final String[] nuReplacement) {
        synchronized (manualReplacements) {
            for (int i = manualReplacements.size() - 1; i >= 0; i--) {
                if ((manualReplacements.get(i))[0].equals(nuReplacement[0])) {
                    manualReplacements.remove(i);
                }
            }
        }
    }

    /**
     * Each row gives its first enumerated key and that key's string value; empty rows are skipped
     * and extra keys are ignored. Rows are read last to first, so the table is stored reversed,
     * and replaceWildCards walks it backwards. For example, rows [A,B] are stored as [B,A] and
     * applied as A then B. A bad row throws before the swap, so the old table stays.
     */
    private void readReplacementTable(final JSONObject json) throws JSONException {
        final Vector<String[]> replacementCollector = new Vector<String[]>();
        final JSONArray replaceTable = json.getJSONArray("replaceList");
        int i;
        for (i = replaceTable.length() - 1; i >= 0; i--) {
            final JSONObject currentRow = replaceTable.getJSONObject(i);
            final Enumeration<?> keys = currentRow.keys();
            if (keys.hasMoreElements()) {
                final String currentKey = (String)keys.nextElement();
                replacementCollector.addElement(new String[]{currentKey, currentRow.getString(currentKey)});
            }
        }

        final String[][] nuReplacementsTable = new String[replacementCollector.size()][];
        for (i = replacementCollector.size() - 1; i >= 0; i--) {
            nuReplacementsTable[i] = replacementCollector.elementAt(i);
        }

        replacementTable = nuReplacementsTable;
    }

    public String replaceWildCards(String ret) {
        // A local reference keeps one whole table in use even if an update swaps it during the
        // loop.
        final String[][] replacementTableCopy = replacementTable;
        for (int i = replacementTableCopy.length - 1; i >= 0; i--) {
            final String[] currentReplacement = replacementTableCopy[i];
            ret = Utilities.replaceWildcard(ret, currentReplacement[0], currentReplacement[1]);
        }

        synchronized (manualReplacements) {
            // Manual pairs run from the most recently added to the oldest.
            for (int i = manualReplacements.size() - 1; i >= 0; i--) {
                final String[] currentReplacement = manualReplacements.get(i);
                ret = Utilities.replaceWildcard(ret, currentReplacement[0], currentReplacement[1]);
            }
        }

        return ret;
    }

}
