/*
 * Stores three typed optional values of a PositionUpdate (cause, heading and confidence) as fields
 * in its additional FieldList, looked up by field ids from Constants. Setters change an existing
 * field in place or add a new one, and create the list on first use. Getters return the field
 * object itself, or null when the list or the field is missing. PositionUpdate.getCause and
 * setCause go through here, so the cause set by the checkers lands in this same list.
 */
package com.valtevo.trax.shared.positiontrack;

import com.valtevo.trax.shared.constants.Constants;
import com.valtevo.trax.shared.fields.ByteField;
import com.valtevo.trax.shared.fields.DoubleField;
import com.valtevo.trax.shared.fields.Field;
import com.valtevo.trax.shared.fields.FieldList;
import com.valtevo.trax.shared.fields.IntField;

/**
 * Reads and writes the additional fields of a <code>PositionUpdate</code>
 * (field ids: 0 = cause, 1 = heading, 2 = confidence in meters).
 */
public class PositionUpdateFieldManager {

    /**
     * Sets the heading of <code>pu</code>; the field is created if it does not exist yet.
     */
    public static void setHeading(PositionUpdate pu, double heading) {
        // The cast expects a DoubleField under this id; a field of another class stored under it
        // makes this throw ClassCastException.
        DoubleField f = (DoubleField) findField(pu, Constants.FIELD_ID_PU_HEADING);
        if (f != null) {
            f.setValue(heading);
        } else {
            // requireAdditionalInfo attaches a new list to pu before the field is added, so the
            // field stays on the update.
            requireAdditionalInfo(pu).setField(new DoubleField(Constants.FIELD_ID_PU_HEADING, heading));
        }
    }

    /**
     * Returns the field, not its value, so callers must check for null and can change the value
     * through the returned object.
     */
    public static DoubleField getHeading(PositionUpdate pu) {
        return (DoubleField) findField(pu, Constants.FIELD_ID_PU_HEADING);
    }


    public static void setConfidenceMeters(PositionUpdate pu, int confidence) {
        IntField f = (IntField) findField(pu, Constants.FIELD_ID_PU_CONFIDENCE_METERS);
        if (f != null) {
            f.setValue(confidence);
        } else {
            requireAdditionalInfo(pu).setField(new IntField(Constants.FIELD_ID_PU_CONFIDENCE_METERS, confidence));
        }
    }

    public static IntField getConfidenceMeters(PositionUpdate pu) {
        return (IntField) findField(pu, Constants.FIELD_ID_PU_CONFIDENCE_METERS);
    }

    public static void setCause(final PositionUpdate pu, final byte cause) {
        ByteField f = (ByteField) findField(pu, Constants.FIELD_ID_PU_CAUSE);
        if (f != null) {
            f.setValue(cause);
        } else {
            requireAdditionalInfo(pu).setField(new ByteField(Constants.FIELD_ID_PU_CAUSE, cause));
        }
    }

    public static ByteField getCause(final PositionUpdate pu) {
        return (ByteField) findField(pu, Constants.FIELD_ID_PU_CAUSE);
    }

    /**
     * The list is created once per update and then reused; later calls find it through
     * getAdditionalInfo.
     */
    private static FieldList requireAdditionalInfo(PositionUpdate pu) {
        FieldList additionalInfo = pu.getAdditionalInfo();
        if (additionalInfo == null) {
            additionalInfo = new FieldList();
            pu.setAdditionalInfo(additionalInfo);
        }
        return additionalInfo;
    }

    private static Field findField(final PositionUpdate pu, short fieldId) {
        FieldList additionalInfo = pu.getAdditionalInfo();
        // Gives null when there is no list, and otherwise whatever FieldList.findField returns for
        // the id.
        return additionalInfo == null ? null : additionalInfo.findField(fieldId);
    }
}
