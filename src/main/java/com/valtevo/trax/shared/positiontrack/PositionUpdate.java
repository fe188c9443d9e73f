package com.valtevo.trax.shared.positiontrack;

import com.valtevo.trax.shared.coordref.CoordinateReferenceSystem;
import com.valtevo.trax.shared.fields.ByteField;
import com.valtevo.trax.shared.fields.Field;
import com.valtevo.trax.shared.fields.FieldList;
import com.valtevo.trax.shared.io.Serialisable;
import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;
import java.util.Date;

/**
 * The <code>PositionUpdate</code> class describes an update.
 * <p/>
 * Although the minimum (and maximum) information is (normally) a position object,
 * there are some other properties, which can be set to this object.
 * <p/>
 * <ul>
 * <li>The position information is set per compulsory property<br/>
 * {@link #setPosition(com.valtevo.trax.shared.shape.Coord) setPosition(pos)} with a {@link com.valtevo.trax.shared.shape.Coord}
 * object.</li>
 * <li>The coordinate system information is set<br/>
 * {@link #setCoordinateReferenceSystemId(byte) setCoordinateReferenceSystemId(byte refSystemId)} with a {@link com.valtevo.trax.shared.coordref.CoordinateReferenceSystem Id}</li>
 * <li>The time of creation is set<br/>
 * {@link #setTime(java.util.Date) setTime(date)} with a {@link Date} object</li>
 * <li>The positioning method is set<br/>
 * {@link #setPositioningMethod(byte) setPositioningMethod(byte)} with one of
 * <ul><li>{@link #METHOD_GPS}: GPS positioning</li>
 * <li>{@link #METHOD_LOCAL_CELL_ID}: Mobile cell id positioning by position record</li>
 * <li>{@link #METHOD_MANUAL_OR_UNSPECIFIED}: Internal set or unspecified</li>
 * <li>{@link #METHOD_SIMULATOR}: Simulator run</li>
 * </ul>
 * </li>
 * <li>Optional, the <code>PositionUpdate</code> is set to the valid status<br/>
 * {@link #setValid(boolean)} with the valid status, default is <code>true</code>
 * </li>
 * <li>Optional, the <code>PositionUpdate</code> cause is set (if you are the originator of the object)<br/>
 * {@link #setCause(byte)} for one of
 * <ul>
 * <li>{@link #CAUSE_UNKNOWN}: unknown cause, or not available</li>
 * <li>{@link #CAUSE_PERIODIC}: cause is a periodical check</li>
 * <li>{@link #CAUSE_DISTANCE}: cause is a change of distance</li>
 * <li>{@link #CAUSE_ZONE_ENTERED}: cause is a zone enter event</li>
 * <li>{@link #CAUSE_ZONE_LEFT}: cause is a zone leave event</li>
 * </ul>
 * </ul>
 */
public class PositionUpdate implements Serialisable {

    /**
     * Defaults to true.
     */
    private boolean valid = true;

    private Coord p;

    /**
     * Defaults to 1 until setCoordinateReferenceSystemId is called.
     */
    private byte refSystemId = 1;
    private Date time;
    private byte posMeth = METHOD_GPS;

    /**
     * Method codes are stored as bytes. Code 1 is not assigned here.
     */
    public static final byte METHOD_GPS = (byte) 0;
    public static final byte METHOD_LOCAL_CELL_ID = (byte) 2;
    public static final byte METHOD_MANUAL_OR_UNSPECIFIED = (byte) 3;
    public static final byte METHOD_SIMULATOR = (byte) 4;

    /**
     * The cause has no field of its own. It lives in additionalInfo under field id 0.
     */
    public static final byte CAUSE_UNKNOWN = 0;
    public static final byte CAUSE_PERIODIC = 1;
    public static final byte CAUSE_DISTANCE = 2;
    public static final byte CAUSE_ZONE_ENTERED = 3;
    public static final byte CAUSE_ZONE_LEFT = 4;

    private FieldList additionalInfo;

    public PositionUpdate() {

    }

    public PositionUpdate(final Coord p) {
        this.p = p;
    }


    /**
     * p and time are shared with the clone, so mutating the Coord or Date affects both. Fields in
     * additionalInfo are cloned, so setCause on the clone leaves this cause untouched.
     */
    public PositionUpdate clonePositionUpdate() {
        PositionUpdate res = new PositionUpdate();
        res.p = p;
        res.refSystemId = refSystemId;
        res.time = time;
        res.posMeth = posMeth;
        res.valid = valid;
        if (additionalInfo != null) {
            res.additionalInfo = new FieldList();
            Field[] f = additionalInfo.getFields();
            // A list without fields is copied as a new, empty FieldList.
            if (f != null) {
                final int l = f.length;
                Field[] newF = new Field[l];
                for (int i = 0; i < l; i++) {
                    // Every element must be non-null, or this throws NullPointerException.
                    newF[i] = f[i].cloneField();
                }
                res.additionalInfo.setFields(newF);
            }
        }
        return res;
    }


    public boolean isValid() {
        return valid;
    }

    /**
	 * gets the stored cause
	 * @return the cause code or {@link #CAUSE_UNKNOWN} if no cause stored
	 */
	public byte getCause() {
        ByteField bf = PositionUpdateFieldManager.getCause(this);
        // A missing list or a missing cause field both read as CAUSE_UNKNOWN.
        return bf == null ? CAUSE_UNKNOWN : bf.getValue();
    }

    public void setCause(final byte cause) {
        // Creates additionalInfo on first use.
        PositionUpdateFieldManager.setCause(this, cause);
    }

    public void setValid(final boolean valid) {
        this.valid = valid;
    }

    public String toString() {
        // Looks up the coordinate system by id on every call.
        return new StringBuffer("point: ").append(p).
                append(" refSys: ").append(CoordinateReferenceSystem.getInstanceById(refSystemId)).
                append(" date: ").append(time).
                append(" valid: ").append(valid).toString();
    }

    public void setPosition(final Coord p) {
        this.p = p;
    }

    public Coord getPosition() {
        return p;
    }

    public byte getPositioningMethod() {
        return posMeth;
    }


    public void setPositioningMethod(final byte posMeth) {
        this.posMeth = posMeth;
    }

    public void setTime(final Date time) {
        this.time = time;
    }

    public Date getTime() {
        return time;
    }


    public void setCoordinateReferenceSystemId(final byte refSystemId) {
        this.refSystemId = refSystemId;
    }

    public byte getCoordinateReferenceSystemId() {
        return refSystemId;
    }


    public void serialize(final Serialisor s) throws IOException {
        // The trailer must follow the fields. deserialize reads in the same order.
        s.writePositionUpdate(this);
        //0 for future extensions
        s.writeZeroShortLenBytesForNewerVersion();
    }

    public void deserialize(final Serialisor s) throws IOException {
        s.readPositionUpdate(this);
        //skip bytes from future extensions
        s.skipShortLenBytesOfNewerVersion();
    }

    public void v1SkipAware() {
    }

    public FieldList getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(FieldList additionalInfo) {
        // Replaces the list that holds the cause, heading and confidence fields.
        this.additionalInfo = additionalInfo;
    }

}
