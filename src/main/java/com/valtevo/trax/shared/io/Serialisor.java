/*
 * Converts position-tracking jobs, request and response messages, shapes, typed fields, content
 * deliveries, personal-service records and analytics event queues to and from a compact binary
 * form, using one DataInput and one DataOutput held by the instance. Primitives go through Util's
 * static read and write helpers, and nested objects are handled by calling their serialize or
 * deserialize with this same instance, so one object graph shares one stream. Polymorphic values
 * start with a type byte. On input a dispatching reader consumes that byte and picks the concrete
 * class, whose body reader reads no type, so each writer and its reader must keep the same field
 * order. Lists carry a count prefix and optional parts carry a boolean presence flag.
 */
package com.valtevo.trax.shared.io;

import static com.valtevo.trax.shared.io.Util.*;

import com.valtevo.trax.shared.analytics.ActionClientEvent;
import com.valtevo.trax.shared.analytics.ActionExtClientEvent;
import com.valtevo.trax.shared.analytics.ChannelCloseEvent;
import com.valtevo.trax.shared.analytics.ClientEvent;
import com.valtevo.trax.shared.analytics.ClientEventConstants;
import com.valtevo.trax.shared.analytics.ClientEventQueue;
import com.valtevo.trax.shared.analytics.ClientEventWithEventId;
import com.valtevo.trax.shared.analytics.ClientEventWithSubscriptionID;
import com.valtevo.trax.shared.analytics.FirstClientEvent;
import com.valtevo.trax.shared.analytics.GenericJSONClientEvent;
import com.valtevo.trax.shared.analytics.HelpClientEvent;
import com.valtevo.trax.shared.analytics.PageViewClientEvent;
import com.valtevo.trax.shared.analytics.RoamingClientEvent;
import com.valtevo.trax.shared.analytics.TutorialClientEvent;
import com.valtevo.trax.shared.constants.Constants;
import com.valtevo.trax.shared.content.ChannelDelivery;
import com.valtevo.trax.shared.content.ChannelDeliverySynchronization;
import com.valtevo.trax.shared.content.ChannelItem;
import com.valtevo.trax.shared.content.ChannelItemTransaction;
import com.valtevo.trax.shared.content.ChannelSynchronization;
import com.valtevo.trax.shared.content.ChannelTransaction;
import com.valtevo.trax.shared.content.DashboardTransaction;
import com.valtevo.trax.shared.content.DeliverySynchronization;
import com.valtevo.trax.shared.content.GeneralContentDelivery;
import com.valtevo.trax.shared.content.GeneralContentDeliverySynchronization;
import com.valtevo.trax.shared.content.GeographicChannelSynchronization;
import com.valtevo.trax.shared.content.GeographicChannelTransaction;
import com.valtevo.trax.shared.content.SourceOfSynchIdentifieable;
import com.valtevo.trax.shared.content.Transactionable;
import com.valtevo.trax.shared.content.personal.PersonalService;
import com.valtevo.trax.shared.content.personal.PersonalServiceSynchronization;
import com.valtevo.trax.shared.content.personal.PersonalServiceTransaction;
import com.valtevo.trax.shared.content.personal.PersonalServices;
import com.valtevo.trax.shared.content.personal.PersonalServicesDelivery;
import com.valtevo.trax.shared.content.personal.PersonalServicesDeliverySynchronization;
import com.valtevo.trax.shared.content.personal.RequiredEventRequest;
import com.valtevo.trax.shared.content.personal.RequiredEventResponse;
import com.valtevo.trax.shared.fields.BooleanField;
import com.valtevo.trax.shared.fields.ByteArrayField;
import com.valtevo.trax.shared.fields.ByteField;
import com.valtevo.trax.shared.fields.DateField;
import com.valtevo.trax.shared.fields.DoubleField;
import com.valtevo.trax.shared.fields.Field;
import com.valtevo.trax.shared.fields.FieldList;
import com.valtevo.trax.shared.fields.FloatField;
import com.valtevo.trax.shared.fields.IntField;
import com.valtevo.trax.shared.fields.LinkedField;
import com.valtevo.trax.shared.fields.LongField;
import com.valtevo.trax.shared.fields.NullField;
import com.valtevo.trax.shared.fields.ShortArrayField;
import com.valtevo.trax.shared.fields.ShortField;
import com.valtevo.trax.shared.fields.StringField;
import com.valtevo.trax.shared.io.logging.TraXLog;
import com.valtevo.trax.shared.positiontrack.DistanceChecker;
import com.valtevo.trax.shared.positiontrack.DistanceJob;
import com.valtevo.trax.shared.positiontrack.GenericZoneTrigger;
import com.valtevo.trax.shared.positiontrack.GridCellJob;
import com.valtevo.trax.shared.positiontrack.PeriodicJob;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.positiontrack.PositionUpdateJob;
import com.valtevo.trax.shared.positiontrack.TimeChecker;
import com.valtevo.trax.shared.positiontrack.ZoneJob;
import com.valtevo.trax.shared.saps.AsynchronousRequest;
import com.valtevo.trax.shared.saps.AsynchronousResponse;
import com.valtevo.trax.shared.saps.Item;
import com.valtevo.trax.shared.saps.MultiTarget;
import com.valtevo.trax.shared.saps.Response;
import com.valtevo.trax.shared.saps.SingleTarget;
import com.valtevo.trax.shared.saps.SynchronousRequest;
import com.valtevo.trax.shared.saps.SynchronousResponse;
import com.valtevo.trax.shared.saps.asynch.NamedStatusRequest;
import com.valtevo.trax.shared.saps.asynch.PositionUpdateRequest;
import com.valtevo.trax.shared.saps.asynch.PositionUpdateResponse;
import com.valtevo.trax.shared.saps.asynch.StatusResponse;
import com.valtevo.trax.shared.saps.asynch.UnnamedStatusRequest;
import com.valtevo.trax.shared.saps.synch.NotificationRequest;
import com.valtevo.trax.shared.saps.synch.NotificationResponse;
import com.valtevo.trax.shared.saps.synch.PollingRequest;
import com.valtevo.trax.shared.saps.synch.PollingResponse;
import com.valtevo.trax.shared.saps.synch.SingleTargetNotificationRequest;
import com.valtevo.trax.shared.saps.synch.SingleTargetNotificationResponse;
import com.valtevo.trax.shared.shape.Circle;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.shape.GenericShape;
import com.valtevo.trax.shared.shape.Polygon;
import com.valtevo.trax.shared.shape.Rectangle;
import com.valtevo.trax.shared.threadpool.ReusableObjects;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes and reads to a DataOutput stream.
 *
 */
public class Serialisor {

    /**
     * Only used if zero channel items are passed stream (we still save an object
     * for better cases).
     */
    private static ChannelItem channelItemArrayDummy[] = new ChannelItem[0];
    /**
     * The DataInput stream.
     */
    protected DataInput dataIn;
    /**
     * The DataOutput stream.
     */
    protected DataOutput dataOut;

    /**
     * Creates a new object.
     *
     * @param dataIn  The DataInput object to use.
     * @param dataOut The DataOutput object to use.
     */
    public Serialisor(DataInput dataIn, DataOutput dataOut) {
        // Either stream may be null when an instance only writes or only reads;
        // serializableAsBytes builds one with a null input and uses only the output.
        setOut(dataOut);
        setIn(dataIn);
    }

    /**
     * Sets the outputstream for this object.
     *
     * @param o The output stream to use.
     */
    public void setOut(DataOutput o) {
        dataOut = o;
    }

    /**
     * Sets the inputstream for this object.
     *
     * @param i The input stream to use.
     */
    public void setIn(DataInput i) {
        dataIn = i;
    }

    /**
     * Skips an unknown number of bytes. Call when it is reasonably certain that
     * the java version is maybe newer than the stream version.
     *
     * @throws IOException
     */
    public void skipIntLenBytesOfNewerVersion() throws IOException {
        // The block starts with a four-byte length, and each of its bytes is read and discarded
        // one at a time. A count of 0 reads nothing, and so does a negative count, because the
        // loop never runs.
        int skip = readInt(dataIn);
        for (int i = 0; i < skip; i++) {
            readByte(dataIn);
        }
    }

    /**
     * Writes an int length of 0, an empty block that skipIntLenBytesOfNewerVersion consumes
     * without discarding any payload bytes.
     */
    public void writeZeroIntLenBytesForNewerVersion() throws IOException {
        writeInt(dataOut, 0);
    }

    /**
     * Skips an unknown number of bytes. Call when it is reasonably certain that
     * the java version is maybe newer than the stream version.
     *
     * @throws IOException
     */
    public void skipByteLenBytesOfNewerVersion() throws IOException {
        // The length is one signed byte, so at most 127 bytes are skipped; a negative length byte
        // skips nothing.
        byte skip = readByte(dataIn);
        for (int i = 0; i < skip; i++) {
            readByte(dataIn);
        }
    }

    /**
     * Writes a one-byte length of 0, the empty block read by skipByteLenBytesOfNewerVersion.
     */
    public void writeZeroByteLenBytesForNewerVersion() throws IOException {
        writeByte(dataOut, (byte) 0);
    }

    /**
     * Skips an unknown number of bytes. Call when it is reasonably certain that
     * the java version is maybe newer than the stream version.
     *
     * @throws IOException
     */
    public void skipShortLenBytesOfNewerVersion() throws IOException {
        // The length is a signed short, so at most 32767 bytes are skipped; a negative length
        // skips nothing.
        short skip = readShort(dataIn);
        for (int i = 0; i < skip; i++) {
            readByte(dataIn);
        }
    }

    /**
     * Writes a two-byte length of 0, the empty block read by skipShortLenBytesOfNewerVersion.
     */
    public void writeZeroShortLenBytesForNewerVersion() throws IOException {
        writeShort(dataOut, (short) 0);
    }

    /**
     * Reads the four-byte element count that prefixes most lists in this class and rejects
     * negative values with an IOException, so the arrays allocated from it never get a negative
     * size.
     */
    private int readCount() throws IOException {
        int l = readInt(dataIn);
        if (l < 0) {
            throw new IOException("Negative element count: " + l);
        }
        return l;
    }

    /**
     * Doubles the capacity (starting at 1) until one doubling would pass max, then jumps straight
     * to max. For max 5 the lengths go 0, 1, 2, 4, 5, so the array never exceeds max, and the
     * caller's last growth leaves exactly max slots.
     */
    private static short[] growShorts(short[] a, int max) {
        int n = a.length <= max / 2 ? Math.max(1, a.length * 2) : max;
        short[] b = new short[n];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    /**
     * Same growth rule as growShorts, for double arrays: for max 3 the lengths go 0, 1, 2, 3.
     */
    private static double[] growDoubles(double[] a, int max) {
        int n = a.length <= max / 2 ? Math.max(1, a.length * 2) : max;
        double[] b = new double[n];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    /**
     * Serialises a single object into a fresh in-memory buffer and returns its bytes; the object
     * writes itself through a Serialisor that has no input stream.
     */
    public static byte[] serializableAsBytes(Serialisable source) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        Serialisor ser = new Serialisor(null, dout);
        source.serialize(ser);
        return bout.toByteArray();
    }

    /**
     * The job type byte is written first so that readPositionUpdateJob can choose the class;
     * readPeriodicJob then reads only the time checker, not the type.
     */
    public void writePeriodicJob(PeriodicJob m) throws IOException {
        writeMonitorJobType(m);
        m.getTimeChecker().serialize(this);
    }

    public void readPeriodicJob(PeriodicJob m) throws IOException {
        // A new TimeChecker is filled from the stream and attached, so the job never keeps a
        // checker from an earlier read.
        TimeChecker tc = new TimeChecker();
        tc.deserialize(this);
        m.setTimeChecker(tc);
    }

    public void writeTimeChecker(TimeChecker m) throws IOException {
        // The period goes out as a four-byte int of milliseconds.
        writeInt(dataOut, m.getMillis());
    }

    public void readTimeChecker(TimeChecker m) throws IOException {
        m.setMillis(readInt(dataIn));
    }

    public void writeGridCellJob(GridCellJob m) throws IOException {
        writeMonitorJobType(m);
        // The grid scale is a single byte after the job type byte.
        writeByte(dataOut, m.getScale());
    }

    public void readGridCellJob(GridCellJob m) throws IOException {
        m.setScale(readByte(dataIn));
    }

    public void writeDistanceJob(DistanceJob m) throws IOException {
        writeMonitorJobType(m);
        // The distance checker writes itself as one int distance through writeDistanceChecker.
        m.getDistanceChecker().serialize(this);
    }

    public void readDistanceJob(DistanceJob m) throws IOException {
        DistanceChecker dc = new DistanceChecker();
        dc.deserialize(this);
        m.setDistanceChecker(dc);
    }

    public void readDistanceChecker(DistanceChecker m) throws IOException {
        m.setDistance(readInt(dataIn));
    }

    public void writeDistanceChecker(DistanceChecker m) throws IOException {
        writeInt(dataOut, m.getDistance());
    }

    public PositionUpdateJob readPositionUpdateJob() throws IOException {

        // Reads the type byte written by writeMonitorJobType; the case that matches picks the
        // concrete job class.
        byte type = readByte(dataIn);
        PositionUpdateJob j;
        switch (type) {
            case Constants.PERIODIC:
                j = new PeriodicJob();
                break;
            case Constants.DISTANCE_BASED:
                j = new DistanceJob();
                break;
            case Constants.GENERIC_ZONE_BASED:
                j = new ZoneJob();
                break;
            case Constants.GRID_BASED:
                j = new GridCellJob();
                break;
            // An unknown code throws an unchecked RuntimeException, not an IOException, so it
            // passes through callers that only catch IOException.
            default:
                throw new RuntimeException("Unrecognized type of Monitor Job: " + type);
        }
        // The chosen job reads only its body here, which is why readPeriodicJob, readDistanceJob,
        // readZoneJob and readGridCellJob never read the type byte that their writers emit.
        j.deserialize(this);

        return j;
    }

    public void writeMonitorJobType(PositionUpdateJob m) throws IOException {
        // Shared by every job writer so that the type byte always comes first, ahead of the job
        // body.
        writeByte(dataOut, m.getType());
    }

    public void writeZoneJob(ZoneJob m) throws IOException {
        writeMonitorJobType(m);
        m.getZoneTrigger().serialize(this);
        // Mode and trigger policy follow the zone trigger as one byte each, and readZoneJob reads
        // them in the same order after the trigger.
        writeByte(dataOut, m.getMode());
        writeByte(dataOut, m.getTriggerPolicy());
    }

    public void readZoneJob(ZoneJob m) throws IOException {
        GenericZoneTrigger czt = new GenericZoneTrigger();
        czt.deserialize(this);
        m.setZoneTrigger(czt);
        m.setMode(readByte(dataIn));
        m.setTriggerPolicy(readByte(dataIn));
    }

    public void writeCoord(Coord c) throws IOException {
        // A coordinate takes 20 bytes: x and y as eight-byte doubles, then z as a four-byte float,
        // so z loses precision beyond float range.
        writeDouble(dataOut, c.getX());
        writeDouble(dataOut, c.getY());
        writeFloat(dataOut, c.getZ());
    }

    public void readCoord(Coord c) throws IOException {
        c.setX(readDouble(dataIn));
        c.setY(readDouble(dataIn));
        c.setZ(readFloat(dataIn));
    }

    public void writePositionUpdate(PositionUpdate up) throws IOException {
        // The validity flag always comes first; the remaining fields are present only when it is
        // true.
        boolean valid = up.isValid();
        writeBoolean(dataOut, valid);
        if (!valid) {
            // An invalid update is just the false flag, so readPositionUpdate must stop after the
            // flag as well.
            return;
        }
        up.getPosition().serialize(this);
        writeByte(dataOut, up.getPositioningMethod());
        writeByte(dataOut, up.getCoordinateReferenceSystemId());
        // Time is stored as whole seconds in an int: 1234567 ms becomes 1234, and it reads back as
        // 1234000 ms, so the sub-second part is dropped.
        writeInt(dataOut, (int) (up.getTime().getTime() / 1000));
        FieldList additionalInfo = up.getAdditionalInfo();
        // Presence flag for the optional field list; readPositionUpdate creates a FieldList only
        // when it reads true.
        if (additionalInfo == null) {
            writeBoolean(dataOut, false);
        } else {
            writeBoolean(dataOut, true);
            additionalInfo.serialize(this);
        }
    }

    public void readPositionUpdate(PositionUpdate up) throws IOException {
        boolean valid = readBoolean(dataIn);
        if (valid) {
            Coord p = new Coord();
            p.deserialize(this);
            up.setPosition(p);
            up.setPositioningMethod(readByte(dataIn));
            up.setCoordinateReferenceSystemId(readByte(dataIn));
            // Multiplying as long keeps the seconds-to-milliseconds conversion from overflowing
            // int; 2000000000 seconds would overflow int but not long.
            up.setTime(new Date((long) readInt(dataIn) * 1000L));
            if (readBoolean(dataIn)) {
                FieldList additionalInfo = new FieldList();
                additionalInfo.deserialize(this);
                up.setAdditionalInfo(additionalInfo);
            }
        }
        // Runs on both paths, so a reused object read as invalid is marked invalid but keeps the
        // position and time it held before.
        up.setValid(valid);
    }

    public void readPositionUpdateRequest(PositionUpdateRequest req) throws IOException {
        // No type byte is read here: readAsynchronousRequest has already consumed it to pick this
        // class, while writePositionUpdateRequest writes it.
        readSingleTarget(req);
        req.setJob(readPositionUpdateJob());
    }

    public void writePositionUpdateRequest(PositionUpdateRequest req) throws IOException {
        // The order is request type byte, single target, then the job, which writes its own job
        // type byte.
        writeAsynchronousRequestType(req);
        writeSingleTarget(req);
        req.getJob().serialize(this);
    }

    protected void readSingleTarget(SingleTarget req) throws IOException {
        // A single target is one byte-length string.
        req.setMT(Util.readByteLenString(dataIn));
    }

    protected void writeSingleTarget(SingleTarget req) throws IOException {
        writeByteLenString(dataOut, req.getMT());
    }

    protected void readMultiTarget(MultiTarget req) throws IOException {
        // Reads the count and then each byte-length target string. The Vector is copied into an
        // array of exactly that count, and an empty list gives a zero-length array.
        int l = readCount();
        Vector v = new Vector();
        for (int i = 0; i < l; i++) {
            v.addElement(Util.readByteLenString(dataIn));
        }
        String[] MTs = new String[l];
        v.copyInto(MTs);
        req.setMTs(MTs);
    }

    protected void writeMultiTarget(MultiTarget req) throws IOException {
        // Expects a non-null target array; unlike writeSerialisables, there is no mapping from
        // null to a zero count here.
        String[] MTs = req.getMTs();
        int l = MTs.length;
        writeInt(dataOut, l);
        for (int i = 0; i < l; i++) {
            writeByteLenString(dataOut, MTs[i]);
        }
    }

    protected void writeAsynchronousRequestType(AsynchronousRequest m) throws IOException {
        writeByte(dataOut, m.getRequestType());
    }

    public void readFieldList(FieldList target) throws IOException {
        // The field count is a signed short, so a list holds at most 32767 fields; a negative
        // count throws the unchecked IllegalStateException.
        short l = readShort(dataIn);
        if (l < 0) {
            throw new IllegalStateException("The size of the fieldlist is negative: " + l);
        }
        Field headers[] = new Field[l];
        for (int i = 0; i < l; i++) {
            // Each field is read with its own type byte through readField, so fields of different
            // types can sit in one list.
            headers[i] = readField();
        }
        target.setFields(headers);
    }

    public void writeFieldList(FieldList target) throws IOException {
        Field[] headers = target.getFields();
        // Null entries are counted out before the count is written, so the count matches the
        // fields that follow. For [a, null, b] the count is 2, and the reader gets back a compact
        // array [a, b].
        short realFieldCount = 0;
        for (int i = 0; i < headers.length; i++) {
            if (headers[i] != null) {
                realFieldCount++;
            }
        }
        writeShort(dataOut, realFieldCount);
        for (int i = 0; i < headers.length; i++) {
            if (headers[i] != null) {
                headers[i].serialize(this);
            }
        }
    }

    public void readPollingResponse(PollingResponse req) throws IOException {
        // The response type byte was consumed by readSynchronousResponse; only the count and
        // updates are read here.
        int pus = readCount();
        Vector v = new Vector();
        for (int i = 0; i < pus; i++) {
            PositionUpdate p = new PositionUpdate();
            p.deserialize(this);
            v.addElement(p);
        }
        PositionUpdate[] pu = new PositionUpdate[pus];
        v.copyInto(pu);
        req.setPositionUpdates(pu);
    }

    public void writePollingResponse(PollingResponse req) throws IOException {
        writeResponseType(req);
        PositionUpdate[] pus = req.getPositionUpdates();

        // The array must be non-null; each update writes its own validity flag, so invalid entries
        // cost one byte.
        writeInt(dataOut, pus.length);
        for (int i = 0; i < pus.length; i++) {
            pus[i].serialize(this);
        }
    }

    public void readPollingRequest(PollingRequest req) throws IOException {
        // A polling request body is only its target list, read after the dispatcher took the type
        // byte.
        readMultiTarget(req);
    }

    public void writePollingRequest(PollingRequest req) throws IOException {
        writeSynchronousRequestType(req);
        writeMultiTarget(req);
    }

    protected void writeSynchronousRequestType(SynchronousRequest req) throws IOException {
        writeByte(dataOut, req.getRequestType());
    }

    public AsynchronousRequest readAsynchronousRequest() throws IOException {
        // Reads the type byte and dispatches; the protected overload lets a caller that has
        // already read the byte reuse the same selection.
        byte b = readByte(dataIn);
        return readAsynchronousRequest(b);
    }

    protected AsynchronousRequest readAsynchronousRequest(byte info) throws IOException {
        AsynchronousRequest res;
        switch (info) {
            // The literal 4 selects PositionUpdateRequest here, while the other request codes come
            // from Constants.
            case 4:
                res = new PositionUpdateRequest();
                break;
            case Constants.API_STATUS_INFO:
                res = new NamedStatusRequest();
                break;
            case Constants.API_UNNAMED_STATUS_INFO:
                res = new UnnamedStatusRequest();
                break;
            default:
                throw new RuntimeException("Unrecognized type of AsynchronousRequest: " + info);
        }
        // The chosen request reads only its body, since its type byte has been consumed above.
        res.deserialize(this);
        return res;
    }

    public AsynchronousResponse readAsynchronousResponse() throws IOException {
        byte b = readByte(dataIn);
        return readAsynchronousResponse(b);
    }

    protected AsynchronousResponse readAsynchronousResponse(byte info) throws IOException {
        AsynchronousResponse res;
        switch (info) {
            // The literal 4 here selects PositionUpdateResponse; an unknown code throws a
            // RuntimeException.
            case 4:
                res = new PositionUpdateResponse();
                break;
            case Constants.API_STATUS_INFO:
                res = new StatusResponse();
                break;
            default:
                throw new RuntimeException("Unrecognized type of Response: " + info);
        }
        res.deserialize(this);
        return res;
    }

    public SynchronousRequest readSynchronousRequest() throws IOException {
        byte b = readByte(dataIn);
        return readSynchronousRequest(b);
    }

    protected SynchronousRequest readSynchronousRequest(byte info) throws IOException {
        SynchronousRequest res;
        switch (info) {
            // In the synchronous request space the literal 4 selects PollingRequest, so a code's
            // meaning depends on which dispatcher reads it.
            case 4:
                res = new PollingRequest();
                break;
            case Constants.API_TARGET_NOTIFICATION:
                res = new NotificationRequest();
                break;
            default:
                throw new RuntimeException("Unrecognized type of SynchronousRequest: " + info);
        }
        res.deserialize(this);
        return res;
    }

    public SynchronousResponse readSynchronousResponse() throws IOException {
        byte b = readByte(dataIn);
        return readSynchronousResponse(b);
    }

    protected SynchronousResponse readSynchronousResponse(byte info) throws IOException {
        SynchronousResponse res;
        switch (info) {
            // In the synchronous response space the literal 4 selects PollingResponse.
            case 4:
                res = new PollingResponse();
                break;
            case Constants.API_TARGET_NOTIFICATION:
                res = new NotificationResponse();
                break;
            default:
                throw new RuntimeException("Unrecognized type of Response: " + info);
        }
        res.deserialize(this);
        return res;
    }

    protected void writeResponseType(Response m) throws IOException {
        // Response writers call this first so that the dispatching readers can choose the class
        // from the leading byte.
        writeByte(dataOut, m.getResponseType());
    }

    public void readPositionUpdateResponse(PositionUpdateResponse req) throws IOException {
        // A fresh PositionUpdate is read, starting with its validity flag, and attached to the
        // response.
        PositionUpdate pu = new PositionUpdate();
        pu.deserialize(this);
        req.setPositionUpdate(pu);
    }

    public void writePositionUpdateResponse(PositionUpdateResponse req) throws IOException {
        writeResponseType(req);
        req.getPositionUpdate().serialize(this);
    }

    public void readAsynchronousRequestDetails(AsynchronousRequest req) throws IOException {
        // The handle id comes before the id, both as int-length strings; the writer below uses the
        // same order.
        req.setHandleId(Util.readIntLenString(dataIn));
        req.setId(Util.readIntLenString(dataIn));
    }

    public void writeAsynchronousRequestDetails(AsynchronousRequest req) throws IOException {
        Util.writeIntLenString(dataOut, req.getHandleId());
        Util.writeIntLenString(dataOut, req.getId());
    }

    public void readSingleTargetNotificationRequest(SingleTargetNotificationRequest request) throws IOException {
        // The next-handler byte decides whether an intermediate message follows, so it must be
        // read before anything else.
        byte h = readByte(dataIn);
        request.setNextHandler(h);
        // The writer checks the same two handler values; if one side changed the set, every byte
        // after it would be misaligned.
        if (h == Constants.NOTIFICATION_INTERMEDIATE_HANDLER_PERSONAL_SERVICES_THEN_TO_APPLICATION || h == Constants.NOTIFICATION_HANDLER_APPLICATION_AFTER_INTERMEDIATE_HANDLER) {
            request.setIntermediateHandleMsg(Util.readBytes(dataIn));
        }
        // The main message is always present, written as a length-prefixed byte array by
        // Util.writeBytes.
        request.setMsg(Util.readBytes(dataIn));
    }

    public void writeSingleTargetNotificationRequest(SingleTargetNotificationRequest request) throws IOException {
        byte h = request.getNextHandler();
        writeByte(dataOut, h);
        if (h == Constants.NOTIFICATION_INTERMEDIATE_HANDLER_PERSONAL_SERVICES_THEN_TO_APPLICATION || h == Constants.NOTIFICATION_HANDLER_APPLICATION_AFTER_INTERMEDIATE_HANDLER) {
            Util.writeBytes(dataOut, request.getIntermediateHandlerMsg());
        }
        Util.writeBytes(dataOut, request.getMsg());
    }

    public void readNotificationRequest(NotificationRequest req) throws IOException {
        // The order is the target list, the embedded single-target request without a type byte,
        // then the one-byte ack flag.
        readMultiTarget(req);

        SingleTargetNotificationRequest sr = new SingleTargetNotificationRequest();
        sr.deserialize(this);
        req.setMsg(sr);

        req.setAckFlag(readByte(dataIn));
    }

    public void writeNotificationRequest(NotificationRequest req) throws IOException {
        writeSynchronousRequestType(req);
        writeMultiTarget(req);
        // The embedded request writes no type byte of its own, which matches the direct
        // deserialize call in readNotificationRequest.
        req.getMsg().serialize(this);
        writeByte(dataOut, req.getAckFlag());
    }

    public void readSingleTargetNotificationResponse(SingleTargetNotificationResponse request) throws IOException {
        // The response message is present only when the status equals
        // CLIENT_NOTIFICATION_DELIVERED; any other status is the lone byte.
        request.setDeliveryStatus(readByte(dataIn));
        if (request.getDeliveryStatus() == Constants.CLIENT_NOTIFICATION_DELIVERED) {
            request.setResponseMessage(Util.readBytes(dataIn));
        }
    }

    public void writeSingleTargetNotificationResponse(SingleTargetNotificationResponse request) throws IOException {
        writeByte(dataOut, request.getDeliveryStatus());
        if (request.getDeliveryStatus() == Constants.CLIENT_NOTIFICATION_DELIVERED) {
            Util.writeBytes(dataOut, request.getResponseMessage());
        }
    }

    public void readNotificationResponse(NotificationResponse res) throws IOException {
        // When the presence flag is false, setResponses is never called, so the response keeps
        // whatever responses array it already held.
        if (readBoolean(dataIn)) {
            int l = readCount();
            Vector v = new Vector();
            for (int i = 0; i < l; i++) {
                SingleTargetNotificationResponse r = new SingleTargetNotificationResponse();
                r.deserialize(this);
                v.addElement(r);
            }
            SingleTargetNotificationResponse[] MTs = new SingleTargetNotificationResponse[l];
            v.copyInto(MTs);
            res.setResponses(MTs);
        }
    }

    public void writeNotificationResponse(NotificationResponse res) throws IOException {
        writeResponseType(res);
        boolean b;
        // A null responses array is written as the false flag alone, which keeps it apart from an
        // empty array (true and a count of 0).
        if (res.getResponses() != null) {
            b = true;
        } else {
            b = false;
        }
        writeBoolean(dataOut, b);
        if (b) {
            SingleTargetNotificationResponse[] MTs = res.getResponses();
            int l = MTs.length;
            writeInt(dataOut, l);
            for (int i = 0; i < l; i++) {
                MTs[i].serialize(this);
            }
        }
    }

    public void readStatusResponse(StatusResponse res) throws IOException {
        readMultiTarget(res);
        // The event bytes are read one by one into a buffer after the target list; a count of 0
        // yields an empty array.
        int l = readCount();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        for (int i = 0; i < l; i++) {
            bout.write(readByte(dataIn));
        }
        res.setEvents(bout.toByteArray());
    }

    public void writeStatusResponse(StatusResponse res) throws IOException {
        writeResponseType(res);
        writeMultiTarget(res);
        byte[] events = res.getEvents();
        // The events array must be non-null; it is written as an int count and then one byte per
        // event.
        int l = events.length;
        writeInt(dataOut, l);
        for (int i = 0; i < l; i++) {
            writeByte(dataOut, events[i]);
        }
    }

    public void readNamedStatusRequest(NamedStatusRequest request) throws IOException {
        readMultiTarget(request);
        // The report-initial-status flag follows the target list.
        request.setReportInitialStatus(readBoolean(dataIn));
    }

    public void writeNamedStatusRequest(NamedStatusRequest request) throws IOException {
        writeAsynchronousRequestType(request);
        writeMultiTarget(request);
        writeBoolean(dataOut, request.isReportInitialStatus());
    }

    public void writeUnnamedStatusRequest(UnnamedStatusRequest request) throws IOException {
        // An unnamed status request is its type byte alone; readUnnamedStatusRequest accordingly
        // reads nothing.
        writeAsynchronousRequestType(request);
    }

    public void readUnnamedStatusRequest(UnnamedStatusRequest request) {
    }

    public void readCircle(Circle circle) throws IOException {
        // The centre comes first as a 20-byte coordinate, then the radius as an int.
        Coord c = new Coord();
        c.deserialize(this);
        circle.setCenter(c);
        circle.setRadius(readInt(dataIn));
    }

    public void writeCircle(Circle circle) throws IOException {
        circle.getCenter().serialize(this);
        writeInt(dataOut, circle.getRadius());
    }

    public void readPolygon(Polygon area) throws IOException {
        // The vertices are a count followed by that many coordinates; the order is kept.
        int l = readCount();
        Vector v = new Vector();
        for (int i = 0; i < l; i++) {
            Coord c = new Coord();
            c.deserialize(this);
            v.addElement(c);
        }
        Coord[] cs = new Coord[l];
        v.copyInto(cs);
        area.setCoords(cs);
    }

    public void writePolygon(Polygon area) throws IOException {
        // The vertex array must be non-null; each vertex takes 20 bytes.
        Coord[] cs = area.getCoords();
        int l = cs.length;
        writeInt(dataOut, l);
        for (int i = 0; i < l; i++) {
            cs[i].serialize(this);
        }
    }

    public void writeGenericShape(GenericShape shape) throws IOException {
        // Six count-prefixed sections in fixed order. A null array is written as count 0 and read
        // back as an empty array, so null does not survive a round trip.
        writeSerialisables(shape.getIncludedCircles());
        writeSerialisables(shape.getExcludedCircles());
        writeSerialisables(shape.getIncludedPolygons());
        writeSerialisables(shape.getExcludedPolygons());
        writeIntLenStrings(shape.getIncludedStrings());
        writeIntLenStrings(shape.getExcludedStrings());
    }

    public void readGenericShape(GenericShape shape) throws IOException {
        // Reads the sections in the same order as writeGenericShape; swapping any two would
        // misread every byte after them.
        shape.setIncludedCircles(readCircles());
        shape.setExcludedCircles(readCircles());
        shape.setIncludedPolygons(readPolygons());
        shape.setExcludedPolygons(readPolygons());
        shape.setIncludedStrings(readIntLenStrings());
        shape.setExcludedStrings(readIntLenStrings());
    }

    public void writeSerialisables(Serialisable[] sers) throws IOException {
        // Null and empty both produce count 0, and readers always return a non-null array.
        if (sers == null) {
            writeInt(dataOut, 0);
        } else {
            writeInt(dataOut, sers.length);
            for (int i = 0; i < sers.length; i++) {
                // Each element writes itself; a null element inside the array is not allowed, as
                // serialize is called on it.
                sers[i].serialize(this);
            }
        }
    }

    /**
     * Counterpart for circle sections; each circle reads its centre and then its radius.
     */
    private Circle[] readCircles() throws IOException {
        int l = readCount();
        Vector v = new Vector();
        for (int i = 0; i < l; i++) {
            Circle c = new Circle();
            c.deserialize(this);
            v.addElement(c);
        }
        Circle[] circles = new Circle[l];
        v.copyInto(circles);
        return circles;
    }

    /**
     * Counterpart for polygon sections; each polygon reads its own vertex count.
     */
    private Polygon[] readPolygons() throws IOException {
        int l = readCount();
        Vector v = new Vector();
        for (int i = 0; i < l; i++) {
            Polygon p = new Polygon();
            p.deserialize(this);
            v.addElement(p);
        }
        Polygon[] polygons = new Polygon[l];
        v.copyInto(polygons);
        return polygons;
    }

    /**
     * Reads a count followed by int-length strings, and returns an empty array for a count of 0.
     */
    public String[] readIntLenStrings() throws IOException {
        int l = readCount();
        Vector v = new Vector();
        for (int i = 0; i < l; i++) {
            v.addElement(readIntLenString(dataIn));
        }
        String[] strings = new String[l];
        v.copyInto(strings);
        return strings;
    }

    /**
     * Null writes count 0, which readIntLenStrings returns as an empty array.
     */
    public void writeIntLenStrings(String[] sers) throws IOException {
        if (sers == null) {
            writeInt(dataOut, 0);
        } else {
            writeInt(dataOut, sers.length);
            for (int i = 0; i < sers.length; i++) {
                writeIntLenString(dataOut, sers[i]);
            }
        }
    }

    /**
     * The array grows as values arrive instead of being allocated from the count, so memory
     * follows the data actually read. A count of 0 gives an empty array, and the final length
     * always equals the count.
     */
    private short[] readIntLenShorts() throws IOException {
        int l = readCount();
        short[] shorts = new short[0];
        for (int i = 0; i < l; i++) {
            // Grow only when the next slot is past the end; growShorts caps the size at the count.
            if (i == shorts.length) {
                shorts = growShorts(shorts, l);
            }
            shorts[i] = readShort(dataIn);
        }
        return shorts;
    }

    private void writeIntLenShorts(short[] sers) throws IOException {
        // Null writes count 0 and comes back as an empty array.
        if (sers == null) {
            writeInt(dataOut, 0);
        } else {
            writeInt(dataOut, sers.length);
            for (int i = 0; i < sers.length; i++) {
                writeShort(dataOut, sers[i]);
            }
        }
    }

    /**
     * Uses the same incremental growth as readIntLenShorts, via growDoubles.
     */
    public double[] readIntLenDoubles() throws IOException {
        int l = readCount();
        double[] doubles = new double[0];
        for (int i = 0; i < l; i++) {
            if (i == doubles.length) {
                doubles = growDoubles(doubles, l);
            }
            doubles[i] = readDouble(dataIn);
        }
        return doubles;
    }

    public void writeIntLenDoubles(double[] sers) throws IOException {
        if (sers == null) {
            writeInt(dataOut, 0);
        } else {
            writeInt(dataOut, sers.length);
            for (int i = 0; i < sers.length; i++) {
                writeDouble(dataOut, sers[i]);
            }
        }
    }

    public float[] readByteLenFloats() throws IOException {
        // The length is a single signed byte, so at most 127 floats can be read.
        byte l = readByte(dataIn);
        float[] floats;
        if (l <= 0) {
            // A zero or negative length returns the shared ReusableObjects dummy array, not a new
            // one.
            floats = ReusableObjects.floatArrayDummy;
        } else {
            floats = new float[l];
            for (int i = 0; i < l; i++) {
                floats[i] = readFloat(dataIn);
            }
        }
        return floats;
    }

    public void writeByteLenFloats(float[] sers) throws IOException {
        if (sers == null) {
            writeByte(dataOut, (byte) 0);
        } else {
            // The length is cast to a byte, so only arrays of 127 floats or fewer keep their size.
            writeByte(dataOut, (byte) sers.length);
            for (int i = 0; i < sers.length; i++) {
                writeFloat(dataOut, sers[i]);
            }
        }
    }

    public void writeGenericZoneTrigger(GenericZoneTrigger trigger) throws IOException {
        // The inner shape then the outer shape, each behind a presence flag written by writeGS.
        writeGS(trigger.getInnerShape());
        writeGS(trigger.getOuterShape());
    }

    private void writeGS(GenericShape g) throws IOException {
        // A true flag followed by the shape body, or just a false flag for a missing shape.
        if (g != null) {
            writeBoolean(dataOut, true);
            g.serialize(this);
        } else {
            writeBoolean(dataOut, false);
        }
    }

    public void readGenericZoneTrigger(GenericZoneTrigger trigger) throws IOException {
        // Reads both shapes in the writer's order; a false flag leaves that shape null.
        trigger.setInnerShape(readGS());
        trigger.setOuterShape(readGS());
    }

    private GenericShape readGS() throws IOException {
        GenericShape g;
        // Presence flag; a new GenericShape is read only when it is true.
        if (!readBoolean(dataIn)) {
            g = null;
        } else {
            g = new GenericShape();
            g.deserialize(this);
        }
        return g;
    }

    private int[] readShortLenInts() throws IOException {
        // The count is a signed short widened to int, so at most 32767 ints; a negative count
        // throws an IOException.
        int l = readShort(dataIn);
        if (l < 0) {
            throw new IOException("Negative element count: " + l);
        }
        int[] ch = new int[l];
        for (int i = 0; i < l; i++) {
            ch[i] = readInt(dataIn);
        }
        return ch;
    }

    private void writeShortLenInts(int[] ch) throws IOException {
        int l = ch.length;
        // The length is cast to short, so only arrays of 32767 ints or fewer keep their size.
        writeShort(dataOut, (short) l);
        for (int i = 0; i < l; i++) {
            writeInt(dataOut, ch[i]);
        }
    }

    /**
     * Reads a count-prefixed list of channel transactions, each holding only a channel id.
     */
    public ChannelTransaction[] readChannelTransactions() throws IOException {
        int l = readCount();
        Vector v = new Vector();
        for (int i = 0; i < l; i++) {
            ChannelTransaction cu = new ChannelTransaction();
            cu.deserialize(this);
            v.addElement(cu);
        }
        ChannelTransaction[] obs = new ChannelTransaction[l];
        v.copyInto(obs);
        return obs;
    }

    public void readChannelItem(ChannelItem item) throws IOException {
        // The item id comes first, then a field list of the updated fields.
        item.setId(readInt(dataIn));
        FieldList fl = new FieldList();
        fl.deserialize(this);
        item.setUpdatedFields(fl);
    }

    public void writeChannelItem(ChannelItem item) throws IOException {
        writeInt(dataOut, item.getId());
        // The item must have a non-null updated-field list, since it writes itself directly.
        item.getUpdatedFields().serialize(this);
    }

    public ChannelItem[] readChannelItems() throws IOException {
        int l = readCount();
        Vector v = new Vector();
        for (int i = 0; i < l; i++) {
            ChannelItem item = new ChannelItem();
            item.deserialize(this);
            v.addElement(item);
        }
        ChannelItem[] items;
        // An empty list returns the static shared empty array rather than allocating a new one.
        if (l == 0) {
            items = channelItemArrayDummy;
        } else {
            items = new ChannelItem[l];
            v.copyInto(items);
        }
        return items;
    }

    public void writeChannelTransaction(ChannelTransaction transaction) throws IOException {
        writeInt(dataOut, transaction.getChannelId());
    }

    public void readChannelTransaction(ChannelTransaction transaction) throws IOException {
        transaction.setChannelId(readInt(dataIn));
    }

    public void writeChannelItemTransaction(ChannelItemTransaction transaction) throws IOException {
        // The transaction id is followed by the delta; readChannelItemTransaction reads the delta
        // back as ChannelItem objects.
        writeInt(dataOut, transaction.getTransactionId());
        writeSerialisables(transaction.getDelta());
    }

    public void readChannelItemTransaction(ChannelItemTransaction transaction) throws IOException {
        transaction.setTransactionId(readInt(dataIn));
        transaction.setDelta(readChannelItems());
    }

    public void readField(Field header) throws IOException {
        // Reads only the key: readField() has already consumed the type byte to choose the field
        // class.
        header.setKey(readShort(dataIn));
    }

    public void writeField(Field header) throws IOException {
        // The type byte comes first so that readField() can build the right subclass before the
        // key and value are read.
        byte type = header.getFieldType();
        writeByte(dataOut, type);
        writeShort(dataOut, header.getKey());
    }

    public Field readField() throws IOException {
        byte type = readByte(dataIn);
        Field f;
        // The type byte picks an empty field instance, whose deserialize then fills in the rest
        // from the stream.
        f = Field.getCleanField(type);
        f.deserialize(this);
        return f;
    }

    public void readIntField(IntField field) throws IOException {
        // The value is a four-byte int.
        field.setValue(readInt(dataIn));
    }

    public void writeIntField(IntField field) throws IOException {
        Util.writeInt(dataOut, field.getValue());
    }

    public void readShortField(ShortField field) throws IOException {
        field.setValue(readShort(dataIn));
    }

    public void writeShortField(ShortField field) throws IOException {
        Util.writeShort(dataOut, field.getValue());
    }

    public void readByteField(ByteField field) throws IOException {
        field.setValue(readByte(dataIn));
    }

    public void writeByteField(ByteField field) throws IOException {
        Util.writeByte(dataOut, field.getValue());
    }

    public void readBooleanField(BooleanField field) throws IOException {
        field.setValue(readBoolean(dataIn));
    }

    public void writeBooleanField(BooleanField field) throws IOException {
        Util.writeBoolean(dataOut, field.getValue());
    }

    public void readDoubleField(DoubleField field) throws IOException {
        field.setValue(readDouble(dataIn));
    }

    public void writeDoubleField(DoubleField field) throws IOException {
        Util.writeDouble(dataOut, field.getValue());
    }

    public void readDateField(DateField field) throws IOException {
        // A date field is carried as an eight-byte long time value.
        field.setTime(readLong(dataIn));
    }

    public void writeDateField(DateField field) throws IOException {
        Util.writeLong(dataOut, field.getTime());
    }

    public void readLongField(LongField field) throws IOException {
        field.setValue(readLong(dataIn));
    }

    public void writeLongField(LongField field) throws IOException {
        Util.writeLong(dataOut, field.getValue());
    }

    public void readFloatField(FloatField field) throws IOException {
        field.setValue(readFloat(dataIn));
    }

    public void writeFloatField(FloatField field) throws IOException {
        Util.writeFloat(dataOut, field.getValue());
    }

    /**
     * A NullField carries no value bytes, so nothing is written here.
     */
    public void writeNullField(NullField field) throws IOException {
        // no op
    }

    /**
     * Reads nothing, matching writeNullField.
     */
    public void readNullField(NullField field) throws IOException {
        // no op
    }

    public void writeStringField(StringField field) throws IOException {
        // The field's own byte value is written as a length-prefixed byte array; no character
        // conversion happens here.
        writeBytes(dataOut, field.getByteValue());
    }

    public void readStringField(StringField field) throws IOException {
        field.setByteValue(readBytes(dataIn));
    }

    public void readByteArrayField(ByteArrayField array) throws IOException {
        // The byte array value is read back as a length-prefixed byte array, the same format as
        // string fields.
        array.setValue(readBytes(dataIn));
    }

    public void writeByteArrayField(ByteArrayField array) throws IOException {
        writeBytes(dataOut, array.getValue());
    }

    public void readShortArrayField(ShortArrayField array) throws IOException {
        // Uses the count-checked, incrementally grown reader, so a null array written as count 0
        // comes back empty.
        array.setValue(readIntLenShorts());
    }

    public void writeShortArrayField(ShortArrayField array) throws IOException {
        writeIntLenShorts(array.getValue());
    }

    public void readLinkedField(LinkedField item) throws IOException {
        // The linked value is a complete field with its own type byte, so fields can nest
        // recursively through readField().
        item.setValue(readField());
    }

    public void writeLinkedField(LinkedField item) throws IOException {
        item.getValue().serialize(this);
    }

    public void writeGeneralContentDeliverySynchronization(GeneralContentDeliverySynchronization request) throws IOException {
        // The delivery type byte is written first; this class's reader skips it because
        // readDeliverySynchronization has already consumed it.
        writeByte(dataOut, request.getDeliveryType());
        writeInt(dataOut, request.getMetaChannelTransactionId());
        writeInt(dataOut, request.getDashboardTransactionId());
    }

    public void readGeneralContentDeliverySynchronization(GeneralContentDeliverySynchronization request) throws IOException {
        // The meta-channel transaction id comes before the dashboard transaction id, matching the
        // writer.
        request.setMetaChannelTransactionId(readInt(dataIn));
        request.setDashboardTransactionId(readInt(dataIn));
    }

    public void readChannelDeliverySynchronization(ChannelDeliverySynchronization syn) throws IOException {
        // Normal channels come first, then geographic channels, each a count-prefixed list.
        syn.setNormalChannels(readChannelSynchronizations());
        syn.setGeographicChannels(readGeographicChannelSynchronizations());
    }

    public void writeChannelDeliverySynchronization(ChannelDeliverySynchronization syn) throws IOException {
        // The delivery type byte comes first; null channel arrays are written as count 0.
        writeByte(dataOut, syn.getDeliveryType());
        writeSerialisables(syn.getNormalChannels());
        writeSerialisables(syn.getGeographicChannels());
    }

    public ChannelSynchronization[] readChannelSynchronizations() throws IOException {
        int l = readCount();
        Vector v = new Vector();
        for (int i = 0; i < l; i++) {
            ChannelSynchronization cu = new ChannelSynchronization();
            cu.deserialize(this);
            v.addElement(cu);
        }
        ChannelSynchronization[] obs = new ChannelSynchronization[l];
        v.copyInto(obs);
        return obs;
    }

    public GeographicChannelSynchronization[] readGeographicChannelSynchronizations() throws IOException {
        int l = readCount();
        Vector v = new Vector();
        for (int i = 0; i < l; i++) {
            GeographicChannelSynchronization cu = new GeographicChannelSynchronization();
            cu.deserialize(this);
            v.addElement(cu);
        }
        GeographicChannelSynchronization[] obs = new GeographicChannelSynchronization[l];
        v.copyInto(obs);
        return obs;
    }

    public DeliverySynchronization readDeliverySynchronization() throws IOException {
        // The leading type byte picks an empty synchronization instance, which then reads only its
        // body.
        DeliverySynchronization res = DeliverySynchronization.getCleanDeliverySynchronization(readByte(dataIn));
        res.deserialize(this);
        return res;
    }

    public void writeDashboardTransaction(DashboardTransaction transaction) throws IOException {
        // The field list comes before the transaction id, and readDashboardTransaction keeps the
        // same order.
        transaction.getFields().serialize(this);
        writeInt(dataOut, transaction.getTransactionId());
    }

    public void readDashboardTransaction(DashboardTransaction transaction) throws IOException {
        FieldList fl = new FieldList();
        fl.deserialize(this);
        transaction.setFields(fl);
        transaction.setTransactionId(readInt(dataIn));
    }

    public void readGeographicChannelTransaction(GeographicChannelTransaction transaction) throws IOException {
        // Cell ids use a short count, which limits a transaction to 32767 cells.
        transaction.setCellIds(readShortLenInts());
    }

    public void writeGeographicChannelTransaction(GeographicChannelTransaction transaction) throws IOException {
        writeShortLenInts(transaction.getCellIds());
    }

    public void writeChannelDelivery(ChannelDelivery delivery) throws IOException {
        // No delivery type byte is written here, unlike the synchronization writers.
        writeSerialisables(delivery.getNormalChannels());
        writeSerialisables(delivery.getGeographicChannels());
    }

    public void readChannelDelivery(ChannelDelivery delivery) throws IOException {
        // Reads the two lists in the writer's order: channel transactions, then geographic channel
        // transactions.
        delivery.setNormalChannels(readChannelTransactions());
        delivery.setGeographicChannels(readGeographicChannelTransactions());
    }

    private GeographicChannelTransaction[] readGeographicChannelTransactions() throws IOException {
        int l = readCount();
        Vector v = new Vector();
        for (int i = 0; i < l; i++) {
            GeographicChannelTransaction t = new GeographicChannelTransaction();
            t.deserialize(this);
            v.addElement(t);
        }
        GeographicChannelTransaction[] transactions = new GeographicChannelTransaction[l];
        v.copyInto(transactions);
        return transactions;
    }

    public void writeGeneralContentDelivery(GeneralContentDelivery res) throws IOException {
        // The two optional parts each carry a presence flag; the dashboard update comes first.
        DashboardTransaction du = res.getDashboardUpdate();
        if (du != null) {
            writeBoolean(dataOut, true);
            du.serialize(this);
        } else {
            writeBoolean(dataOut, false);
        }

        ChannelTransaction ct = res.getMetaChannelUpdate();
        if (ct != null) {
            writeBoolean(dataOut, true);
            ct.serialize(this);
        } else {
            writeBoolean(dataOut, false);
        }

    }

    public void readGeneralContentDelivery(GeneralContentDelivery res) throws IOException {
        // Each part is created and attached only when its flag is true, so missing parts are left
        // as they were on the target.
        if (readBoolean(dataIn)) {
            DashboardTransaction du = new DashboardTransaction();
            du.deserialize(this);
            res.setDashboardUpdate(du);
        }
        if (readBoolean(dataIn)) {
            ChannelTransaction du = new ChannelTransaction();
            du.deserialize(this);
            res.setMetaChannelUpdate(du);
        }
    }

    public void writeChannelSynchronization(ChannelSynchronization syn) throws IOException {
        // The channel id is followed by the transaction id, shared with other transactionable
        // records.
        writeInt(dataOut, syn.getChannelId());
        writeTransactionable(syn);
    }

    public void readChannelSynchronization(ChannelSynchronization syn) throws IOException {
        syn.setChannelId(readInt(dataIn));
        readTransactionable(syn);
    }

    public void readGeographicChannelSynchronization(GeographicChannelSynchronization syn) throws IOException {
        // The channel id comes first, then the cell ids, then the transaction ids, both as
        // short-count int arrays.
        syn.setChannelId(readInt(dataIn));
        syn.setCellIds(readShortLenInts());
        syn.setTransactionIds(readShortLenInts());
    }

    public void writeGeographicChannelSynchronization(GeographicChannelSynchronization syn) throws IOException {
        writeInt(dataOut, syn.getChannelId());
        writeShortLenInts(syn.getCellIds());
        writeShortLenInts(syn.getTransactionIds());
    }

    /**
     * Reads an int count, then that many byte-length strings.
     */
    public String[] readByteLenStrings() throws IOException {
        int l = readCount();
        Vector v = new Vector();
        for (int i = 0; i < l; i++) {
            v.addElement(readByteLenString(dataIn));
        }
        String[] res = new String[l];
        v.copyInto(res);
        return res;
    }

    public void writeByteLenStrings(String[] str) throws IOException {
        int l;
        // Null is written as count 0, which the reader turns into an empty array.
        if (str == null) {
            l = 0;
        } else {
            l = str.length;
        }
        writeInt(dataOut, l);
        for (int i = 0; i < l; i++) {
            writeByteLenString(dataOut, str[i]);
        }
    }

    /**
     * Reads an int count, then that many short-length strings.
     */
    public String[] readShortLenStrings() throws IOException {
        int l = readCount();
        Vector v = new Vector();
        for (int i = 0; i < l; i++) {
            v.addElement(readShortLenString(dataIn));
        }
        String[] res = new String[l];
        v.copyInto(res);
        return res;
    }

    public void writeShortLenStrings(String[] str) throws IOException {
        int l;
        // Null is written as count 0, and it reads back as an empty array.
        if (str == null) {
            l = 0;
        } else {
            l = str.length;
        }
        writeInt(dataOut, l);
        for (int i = 0; i < l; i++) {
            writeShortLenString(dataOut, str[i]);
        }
    }

    public DataInput getIn() {
        return dataIn;
    }

    public DataOutput getOut() {
        return dataOut;
    }

    /**
     * Reads a count-prefixed list of dashboard transactions, each a field list followed by a
     * transaction id.
     */
    public DashboardTransaction[] readDashboardTransactions() throws IOException {
        int l = readCount();
        Vector v = new Vector();
        for (int i = 0; i < l; i++) {
            DashboardTransaction t = new DashboardTransaction();
            t.deserialize(this);
            v.addElement(t);
        }
        DashboardTransaction[] transactions = new DashboardTransaction[l];
        v.copyInto(transactions);
        return transactions;
    }

    public void readItem(Item item) throws IOException {
        // The item id is one int-length string.
        item.setId(Util.readIntLenString(dataIn));
    }

    public void writeItem(Item item) throws IOException {
        Util.writeIntLenString(dataOut, item.getId());
    }

    public void writePersonalService(PersonalService service) throws IOException {
        // The subscription id is an eight-byte long, followed by the int transaction id.
        Util.writeLong(dataOut, service.getSubscriptionId());
        writeTransactionable(service);
    }

    public void readPersonalService(PersonalService service) throws IOException {
        service.setSubscriptionId(Util.readLong(dataIn));
        readTransactionable(service);
    }

    /**
     * Shared reader for any record that carries an int transaction id.
     */
    private void readTransactionable(Transactionable service) throws IOException {
        service.setTransactionId(Util.readInt(dataIn));
    }

    private void writeTransactionable(Transactionable service) throws IOException {
        Util.writeInt(dataOut, service.getTransactionId());
    }

    public void readPersonalServices(PersonalServices services) throws IOException {
        // Reads a count and then each service's subscription id and transaction id.
        int l = readCount();
        Vector v = new Vector();
        for (int i = 0; i < l; i++) {
            PersonalService service = new PersonalService();
            service.deserialize(this);
            v.addElement(service);
        }
        PersonalService[] ps = new PersonalService[l];
        v.copyInto(ps);
        services.setServices(ps);
    }

    public void writePersonalServices(PersonalServices services) throws IOException {
        PersonalService[] ps = services.getServices();
        // The services array must be non-null.
        int l = ps.length;
        writeInt(dataOut, l);
        for (int i = 0; i < l; i++) {
            ps[i].serialize(this);
        }
    }

    public void writePersonalServiceSynchronization(PersonalServiceSynchronization syn) throws IOException {
        // Field order: service id as a long, transaction id as an int, source-of-synch as an int,
        // then the scale as one byte.
        writeLong(dataOut, syn.getServiceId());
        writeTransactionable(syn);
        writeSourceOfSynchIdentifieable(syn);
        writeByte(dataOut, syn.getScale());
    }

    public void readPersonalServiceSynchronization(PersonalServiceSynchronization syn) throws IOException {
        syn.setServiceId(readLong(dataIn));
        readTransactionable(syn);
        readSourceOfSynchIdentifieable(syn);
        syn.setScale(readByte(dataIn));
    }

    public void writePersonalServicesDeliverySynchronization(PersonalServicesDeliverySynchronization syn) throws IOException {
        // The delivery type byte, then the services, then the current position; the reader omits
        // the type, which the dispatcher has consumed.
        writeByte(dataOut, syn.getDeliveryType());
        writeSerialisables(syn.getServices());
        // The current position must be non-null; it is always written, with no presence flag.
        syn.getCurrentPosition().serialize(this);
    }

    public PersonalServiceSynchronization[] readPersonalServiceSynchronizations() throws IOException {
        int l = readCount();
        Vector v = new Vector();
        for (int i = 0; i < l; i++) {
            PersonalServiceSynchronization cu = new PersonalServiceSynchronization();
            cu.deserialize(this);
            v.addElement(cu);
        }
        PersonalServiceSynchronization[] obs = new PersonalServiceSynchronization[l];
        v.copyInto(obs);
        return obs;
    }

    public void readPersonalServicesDeliverySynchronization(PersonalServicesDeliverySynchronization syn) throws IOException {
        // The services list comes before the position, mirroring the writer after its type byte.
        syn.setServices(readPersonalServiceSynchronizations());
        Coord c = new Coord();
        c.deserialize(this);
        syn.setCurrentPosition(c);
    }

    public void readPersonalServicesDelivery(PersonalServicesDelivery delivery) throws IOException {
        // A personal services delivery is just a count-prefixed list of transactions, with no type
        // byte.
        delivery.setServices(readPersonalServiceTransactions());
    }

    private PersonalServiceTransaction[] readPersonalServiceTransactions() throws IOException {
        int l = readCount();
        Vector v = new Vector();
        for (int i = 0; i < l; i++) {
            PersonalServiceTransaction cu = new PersonalServiceTransaction();
            cu.deserialize(this);
            v.addElement(cu);
        }
        PersonalServiceTransaction[] obs = new PersonalServiceTransaction[l];
        v.copyInto(obs);
        return obs;
    }

    public void readPersonalServiceTransaction(PersonalServiceTransaction transaction) throws IOException {
        // The service id comes first as a long, then the int source-of-synch.
        transaction.setServiceId(readLong(dataIn));
        readSourceOfSynchIdentifieable(transaction);
    }

    public void writePersonalServiceTransaction(PersonalServiceTransaction transaction) throws IOException {
        writeLong(dataOut, transaction.getServiceId());
        writeSourceOfSynchIdentifieable(transaction);
    }

    public void writePersonalServicesDelivery(PersonalServicesDelivery delivery) throws IOException {
        // A null services array is written as count 0.
        writeSerialisables(delivery.getServices());
    }

    private void writeSourceOfSynchIdentifieable(SourceOfSynchIdentifieable syn) throws IOException {
        // The source-of-synch value is a four-byte int.
        writeInt(dataOut, syn.getSourceOfSynch());
    }

    private void readSourceOfSynchIdentifieable(SourceOfSynchIdentifieable syn) throws IOException {
        syn.setSourceOfSynch(readInt(dataIn));
    }

    public void writeRequiredEventRequest(RequiredEventRequest e) throws IOException {
        // The request is a single int-length item id string.
        Util.writeIntLenString(dataOut, e.getItemId());
    }

    public void readRequiredEventRequest(RequiredEventRequest e) throws IOException {
        e.setItemId(Util.readIntLenString(dataIn));
    }

    public void writeRequiredEventResponse(RequiredEventResponse e) throws IOException {
        // The subscription id is written first, then an optional channel item behind a presence
        // flag.
        writeLong(dataOut, e.getSubscriptionId());
        ChannelItem ev = e.getEvent();
        if (ev != null) {
            writeBoolean(dataOut, true);
            ev.serialize(this);
        } else {
            writeBoolean(dataOut, false);
        }
    }

    public void readRequiredEventResponse(RequiredEventResponse e) throws IOException {
        e.setSubscriptionIds(readLong(dataIn));
        // The event is created only when the flag is true; otherwise the response's event is left
        // unset.
        if (readBoolean(dataIn)) {
            ChannelItem ev = new ChannelItem();
            ev.deserialize(this);
            e.setEvent(ev);
        }
    }

    /**
     * Writes nothing; the base event contributes no body bytes of its own.
     */
    public void writeClientEvent(ClientEvent clientEvent) throws IOException {

    }

    public void readClientEvent(ClientEvent clientEvent) throws IOException {

    }

    /**
     * Writes two lookup tables and then the events. Subscription ids and event ids are sent once
     * in the tables, and each event refers to them by a one- or two-byte index.
     */
    public void writeClientEventQueue(ClientEventQueue clientEvents) throws IOException {
        // Need to write out helper tables first
        Hashtable subIdsTable = clientEvents.getSubsIdTable();
        Enumeration en = subIdsTable.keys();
        int tableSize = subIdsTable.size();
        // Index width depends on table size: 127 entries use one byte each, 128 or more use a
        // short. The reader repeats the same test on the size it reads back.
        boolean subIdTableNeedShort = (tableSize > 127);
        // The table size is cast to a short, and the reader treats it as a signed short count.
        writeShort(dataOut, (short) tableSize);
        while (en.hasMoreElements()) {
            Long subId = (Long) en.nextElement();
            Integer seqId = (Integer) subIdsTable.get(subId);

            // Each entry is the eight-byte subscription id followed by its index in the chosen
            // width; entries follow Hashtable order.
            writeLong(dataOut , subId);
            if (subIdTableNeedShort) {
                writeShort(dataOut, seqId.shortValue());
            } else {
                writeByte(dataOut, seqId.byteValue());
            }
        }

        Hashtable evIdsTable = clientEvents.getEventIdTable();
        en = evIdsTable.keys();
        tableSize = evIdsTable.size();
        boolean evIdstableNeedShort = (tableSize > 127);
        // The event id table uses the same layout, with a short-length string key instead of a
        // long.
        writeShort(dataOut, (short) tableSize);
        while (en.hasMoreElements()) {
            String subId = (String) en.nextElement();
            Integer seqId = (Integer) evIdsTable.get(subId);

            writeShortLenString(dataOut , subId);
            if (evIdstableNeedShort) {
                writeShort(dataOut, seqId.shortValue());
            } else {
                writeByte(dataOut, seqId.byteValue());
            }
        }

        // Then write out each event
        int l = clientEvents.size();
        // The event count is cast to a short, and the reader loops over that count.
        writeShort(dataOut, (short) l);
        // Starting from 0 makes the first event's delta its absolute time, so a real timestamp
        // takes the long-form path below.
        long lastTime = 0;
        for (int i = 0; i < l; i++) {
            ClientEvent ev = clientEvents.get(i);
            // A first-time usage is marked by negating the type: type 3 goes out as -3, and the
            // reader turns it back into 3 with the flag set.
            byte firstTimeFactor = (byte) ((ev.isFirstTimeUsage()) ? -1 : 1);

            byte eventType = (byte) (ev.getEventType() * firstTimeFactor); //support
            // for 127 events
            long delta = ev.getTime() - lastTime;
            //beware that using overflowing deltas should be ok
            if (delta < 32767) {
                // Short form: the type byte then the delta. Events at 1000 and 1500 ms, after a
                // long-form event at 1000, give a delta of 500.
                writeByte(dataOut, eventType);
                writeShort(dataOut, (short) delta);
            } else {
                // Long form: a marker byte, the absolute time, then the type and a zero delta. The
                // reader sets its clock from the long and adds 0, so both forms share the same
                // tail layout.
                writeByte(dataOut, ClientEventConstants.TIME_BASE_DUMMY_EVENT_TYPE); //zero means insert long
                writeLong(dataOut, ev.getTime());
                writeByte(dataOut, eventType);
                writeShort(dataOut, (short) 0); //needed to keep format
            }

            // The next delta is measured from this event's time, whichever form was used.
            lastTime = ev.getTime();
            // The body comes after the type and time; the reader calls setTime after deserialize,
            // so the body needs no timestamp.
            ev.serialize(this); // simple write (must not care about delta)
            // Subscription id is special
            if (ev instanceof ClientEventWithSubscriptionID) {
                // The subscription id must be a key in the table written above, and only its index
                // is written after the body.
                ClientEventWithSubscriptionID subIdE = (ClientEventWithSubscriptionID) ev;
                Long subId = new Long(subIdE.getSubscriptionID());
                Integer seqId = (Integer) subIdsTable.get(subId);
                if (subIdTableNeedShort) {
                    writeShort(dataOut, seqId.shortValue());
                } else {
                    writeByte(dataOut, seqId.byteValue());
                }
            }
            // Same for eventId
            if (ev instanceof ClientEventWithEventId) {
                ClientEventWithEventId evIdE = (ClientEventWithEventId) ev;
                // The event id is written as its index in the event id table, in that table's
                // width, after any subscription index.
                String subId = new String(evIdE.getEventId());
                Integer seqId = (Integer) evIdsTable.get(subId);
                if (evIdstableNeedShort) {
                    writeShort(dataOut, seqId.shortValue());
                } else {
                    writeByte(dataOut, seqId.byteValue());
                }
            }
        }
    }

    /**
     * Reads the format written by writeClientEventQueue. It rebuilds index-to-id maps for both
     * tables, then decodes each event, restores its time, first-use flag and ids, and logs it to
     * the queue.
     */
    public void readClientEventQueue(ClientEventQueue clientEventQueue) throws IOException {
        //First we handle SubscriptionIds Mapping
        short tableSize = readShort(dataIn);
        // Uses the same width rule as the writer, applied to the table size that was read.
        boolean subIdsNeedShort = (tableSize > 127);
        Hashtable subsIdTable = new Hashtable();
        // The reverse map, from index to subscription id, is the one used to resolve each event's
        // index below.
        Hashtable subsIdTableReverse = new Hashtable();
        for (int i = 0; i < tableSize; i++) {
            Long subId = new Long(readLong(dataIn));
            Integer seqId = new Integer(subIdsNeedShort ? ((int) readShort(dataIn)) : ((int) readByte(dataIn)));
            subsIdTable.put(subId, seqId);
            subsIdTableReverse.put(seqId, subId);
        }

        //Then we handle EventIds Mapping
        short evtableSize = readShort(dataIn);
        boolean evIdsNeedShort = (evtableSize > 127);
        Hashtable evIdsTable = new Hashtable();
        Hashtable evIdsTableReverse = new Hashtable();
        for (int i = 0; i < evtableSize; i++) {
            // Event id keys are short-length strings, mapped both ways just like the subscription
            // table.
            String subId = new String(readShortLenString(dataIn));
            Integer seqId = new Integer(evIdsNeedShort ? ((int) readShort(dataIn)) : ((int) readByte(dataIn)));
            evIdsTable.put(subId, seqId);
            evIdsTableReverse.put(seqId, subId);
        }

        //now finally the events!

        short l = readShort(dataIn);
        // The running clock starts at 0, matching the writer's starting point for deltas.
        long lastTime = 0;

        boolean isFirstTime;
        for (int i = 0; i < l; i++) {
            byte type = readByte(dataIn);
            // The marker byte means an absolute long time follows, then the real type byte.
            if (type == ClientEventConstants.TIME_BASE_DUMMY_EVENT_TYPE) {
                lastTime = readLong(dataIn);
                type = readByte(dataIn);
            }
            // The signed short delta is added to the clock; after a long-form header it is 0, so
            // the clock equals the long read.
            long interval = readShort(dataIn);
            lastTime += interval;
            byte eventType;
            try {
                isFirstTime = (type < 0);
                // A negative type marks first-time usage; -3 yields type 3 with the flag set.
                eventType = (byte) ((isFirstTime) ? type * -1: type);
                // ClientEvent.getEvent chooses the event class from the positive type code.
                ClientEvent ev = ClientEvent.getEvent(eventType);
                ev.deserialize(this);
                // Time and first-use flag are set after the body is read, since the body carries
                // neither.
                ev.setTime(lastTime);
                ev.setFirstTimeUsage(isFirstTime);
                //We handle SubscriptionId particularly
                if (ev instanceof ClientEventWithSubscriptionID) {
                    ClientEventWithSubscriptionID subIdE = (ClientEventWithSubscriptionID) ev;
                    Integer seqId = new Integer(subIdsNeedShort ? ((int) readShort(dataIn)) : ((int) readByte(dataIn)));
                    // The index is read in the same width as the table and mapped back to the
                    // subscription id through the reverse table.
                    subIdE.setSubscriptionID((Long) (subsIdTableReverse.get(seqId)));
                }
                //We handle EventId particularly
                if (ev instanceof ClientEventWithEventId) {
                    ClientEventWithEventId subIdE = (ClientEventWithEventId) ev;
                    Integer seqId = new Integer(evIdsNeedShort ? ((int) readShort(dataIn)) : ((int) readByte(dataIn)));
                    // The event id is resolved through the reverse event-id table.
                    String subId = (String) (evIdsTableReverse.get(seqId));
                    subIdE.setEventId(subId);
                }
                clientEventQueue.logEvent(ev);
            } catch (Exception e) {
                // Any failure prints the trace. When FINER logging is on it also reads and logs up
                // to 20 following bytes, which are read only inside that check, and then throws an
                // IOException naming the event index.
                e.printStackTrace();
                for (int j = 0; j < 20; j++) {
                    if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINER)) {
                        TraXLog.log(TraXLog.LOG_LEVEL_FINER, "[" + getClass() + "] byte: " + readByte(dataIn));
                    }
                }
                throw new IOException("Could not decode client event " + i + " of " + l + ": " + e);
            }
        }
    }

    public void writeActionClientEvent(ActionClientEvent actionClientEvent) throws IOException {
        // Field order: distance as a short, action type as a byte, list position as a byte; the
        // reader keeps the same order.
        writeShort(dataOut, actionClientEvent.getDistanceInMeters());
        writeByte(dataOut, actionClientEvent.getActionType());
        writeByte(dataOut, actionClientEvent.getPosInList());
    }

    public void readActionClientEvent(ActionClientEvent actionClientEvent) throws IOException {
        actionClientEvent.setDistanceInMeters(readShort(dataIn));
        actionClientEvent.setActionType(readByte(dataIn));
        actionClientEvent.setPosInList(readByte(dataIn));
    }

    public void writeHelpClientEvent(HelpClientEvent helpClientEvent) throws IOException {
        // The screen name is a byte-length string.
        writeByteLenString(dataOut , helpClientEvent.getScreen());
    }

    public void readHelpClientEvent(HelpClientEvent helpClientEvent) throws IOException {
        helpClientEvent.setScreen(readByteLenString(dataIn));
    }

    public void writeTutorialClientEvent(TutorialClientEvent tutorialClientEvent) throws IOException {
        // The display time is a four-byte int of milliseconds.
        writeInt(dataOut , tutorialClientEvent.getTimeShownInMillis());
    }

    public void readTutorialClientEvent(TutorialClientEvent tutorialClientEvent) throws IOException {
        tutorialClientEvent.setTimeShownInMillis(readInt(dataIn));
    }

    public void writePageViewClientEvent(PageViewClientEvent pageViewClientEvent) throws IOException {
        // The list position byte comes before the int read time.
        writeByte(dataOut , pageViewClientEvent.getPosInList());
        writeInt(dataOut , pageViewClientEvent.getTimeReadInMillis());
    }

    public void readPageViewClientEvent(PageViewClientEvent pageViewClientEvent) throws IOException {
        pageViewClientEvent.setPosInList(readByte(dataIn));
        pageViewClientEvent.setTimeReadInMillis(readInt(dataIn));
    }

    /**
     * Writes nothing, because the subscription id is sent as a table index by
     * writeClientEventQueue.
     */
    public void writeSubscriptionClientEvent(ClientEventWithSubscriptionID clientEventWithSubscriptionID) throws IOException {

    }

    /**
     * Reads nothing; readClientEventQueue fills in the subscription id from its table index.
     */
    public void readSubscriptionClientEvent(ClientEventWithSubscriptionID clientEventWithSubscriptionID) throws IOException {

    }

    public void readRectangle(Rectangle r) throws IOException {
        // Four doubles in the order xmax, xmin, ymax, ymin, matching writeRectangle.
        r.setXmax(readDouble(dataIn));
        r.setXmin(readDouble(dataIn));
        r.setYmax(readDouble(dataIn));
        r.setYmin(readDouble(dataIn));
    }


    public void writeRectangle(Rectangle r) throws IOException {
        writeDouble(dataOut,r.getXmax());
        writeDouble(dataOut,r.getXmin());
        writeDouble(dataOut,r.getYmax());
        writeDouble(dataOut,r.getYmin());
    }

    public void writeChannelCloseEvent(ChannelCloseEvent channelCloseEvent) throws IOException {
        // Maximum distance and maximum primary sort index are written as two four-byte floats.
        writeFloat(dataOut , channelCloseEvent.getMaxDistance());
        writeFloat(dataOut , channelCloseEvent.getMaxPrimarySortIndex());
    }

    public void readChannelCloseEvent(ChannelCloseEvent channelCloseEvent) throws IOException {
        channelCloseEvent.setMaxDistance(readFloat(dataIn));
        channelCloseEvent.setMaxPrimarySortIndex(readFloat(dataIn));
    }


    public void writeFirstClientEvent(FirstClientEvent firstClientEvent) throws IOException {
        // Field order: time taken as an int, client version as a long, then the platform as an
        // int-length string.
        writeInt(dataOut , firstClientEvent.getTimeTakenInMillis());
        writeLong(dataOut,firstClientEvent.getClientVersion());
        writeIntLenString(dataOut,firstClientEvent.getClientPlatform());
    }

    public void readFirstClientEvent(FirstClientEvent firstClientEvent) throws IOException {
        firstClientEvent.setTimeTakenInMillis(readInt(dataIn));
        firstClientEvent.setClientVersion(readLong(dataIn));
        firstClientEvent.setClientPlatform(readIntLenString(dataIn));
    }

    public void writeRoamingClientEvent(RoamingClientEvent roamingClientEvent) throws IOException {
        // A roaming event is one boolean.
        writeBoolean(dataOut,roamingClientEvent.getRoaming());
    }

    public void readRoamingClientEvent(RoamingClientEvent roamingClientEvent) throws IOException {
        roamingClientEvent.setRoaming(readBoolean(dataIn));
    }

    public void writeActionExtClientEvent(ActionExtClientEvent actionExtClientEvent) throws IOException {
        // The JSON payload is a short-length string.
        writeShortLenString(dataOut,actionExtClientEvent.getJsonData());
    }

    public void readActionExtClientEvent(ActionExtClientEvent actionExtClientEvent) throws IOException {
        actionExtClientEvent.setJsonData(readShortLenString(dataIn));
    }

    public void writeGenericJSONClientEvent(GenericJSONClientEvent genericStringClientEvent) throws IOException {
        // Same layout as the extended action event: one short-length string.
        writeShortLenString(dataOut,genericStringClientEvent.getJsonData());
    }

    public void readGenericJSONClientEvent(GenericJSONClientEvent genericStringClientEvent) throws IOException {
        genericStringClientEvent.setJsonData(readShortLenString(dataIn));
    }
}
