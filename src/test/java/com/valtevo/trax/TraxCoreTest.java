/*
 * Covers core parts of the trax library: protocol objects that round-trip through the serialiser,
 * signatures checked against a nonce, WGS84 distances and shape containment, JSON parsing errors,
 * Base64 with an option flag, the cell id cache, and restoring LRU queues from saved entries.
 * Serialised objects go through roundTrip, which writes with Util and the shared serialiser
 * factory and then reads into an empty instance. The other tests call each class directly.
 */
package com.valtevo.trax;

import static org.junit.Assert.*;

import com.valtevo.trax.client.lruqueue.IntLruQueue;
import com.valtevo.trax.client.lruqueue.LruQueue;
import com.valtevo.trax.client.positiontrack.cellid.CellIdCache;
import com.valtevo.trax.shared.content.DashboardTransaction;
import com.valtevo.trax.shared.coordref.WGS84;
import com.valtevo.trax.shared.fields.FieldList;
import com.valtevo.trax.shared.fields.IntField;
import com.valtevo.trax.shared.fields.StringField;
import com.valtevo.trax.shared.io.Base64;
import com.valtevo.trax.shared.io.Serialisable;
import com.valtevo.trax.shared.io.SerialisorFactoryFactory;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.security.BaseSecurityFunctions;
import com.valtevo.trax.shared.security.IBaseSecurityFunctionsProvider;
import com.valtevo.trax.shared.shape.Circle;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.shape.Polygon;

import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class TraxCoreTest {

    /**
     * Returns out after Util.readSerialisable has filled it and reported success, so callers get
     * the typed copy. A false from the read fails the test before any field is compared.
     */
    private static <T extends Serialisable> T roundTrip(Serialisable in, T out) {
        byte[] bytes = Util.writeSerialisable(in, SerialisorFactoryFactory.getInstance());
        assertTrue(Util.readSerialisable(bytes, out, SerialisorFactoryFactory.getInstance()));
        return out;
    }

    @Test
    public void protocolObjectsRoundTripThroughSerialisor() {
        // Field 1 holds a non-ASCII string, so the written form must keep the characters intact,
        // not just ASCII.
        FieldList fields = new FieldList(new com.valtevo.trax.shared.fields.Field[] {
                new IntField((short) 6, 1), new StringField((short) 1, "nutzer ü") });
        DashboardTransaction dashboard = roundTrip(new DashboardTransaction(fields, 42), new DashboardTransaction());
        assertEquals(42, dashboard.getTransactionId());
        assertEquals(1, ((IntField) dashboard.getFields().findField((short) 6)).getValue());
        assertEquals("nutzer ü", ((StringField) dashboard.getFields().findField((short) 1)).getValue());

        // The altitude 520 is included so that Coord equality after the read also covers the third
        // value.
        Coord coord = new Coord(48.137, 11.575, 520f);
        assertEquals(coord, roundTrip(coord, new Coord()));

        PositionUpdate update = new PositionUpdate(coord);
        update.setValid(true);
        update.setCoordinateReferenceSystemId(WGS84.getInstance().getId());
        // A fixed millisecond time makes the comparison after the read exact.
        update.setTime(new Date(1700000000000L));
        PositionUpdate read = roundTrip(update, new PositionUpdate());
        assertEquals(coord, read.getPosition());
        assertEquals(new Date(1700000000000L), read.getTime());
    }

    @Test
    public void lookupSignatureIsCheckedAgainstTheNonce() {
        IBaseSecurityFunctionsProvider security = BaseSecurityFunctions.getInstance();
        byte[] nonce = { 1, 2, 3, 4 };
        byte[] signature = security.makeSignature("user", "secret", nonce);
        assertTrue(security.test4Authenticity("user", "secret", nonce, signature));
        // The same user and nonce with another secret must fail, so the secret takes part in the
        // signature.
        assertFalse(security.test4Authenticity("user", "wrong", nonce, signature));
    }

    @Test
    public void distancesAndShapes() {
        Coord munich = new Coord(48.137, 11.575);
        Coord berlin = new Coord(52.520, 13.405);
        // The two points are about 504 km apart, and getDistance returns metres, so 504000 with a
        // tolerance of 2000.
        assertEquals(504000, WGS84.getInstance().getDistance(munich, berlin), 2000);

        Circle circle = new Circle(munich, 1000);
        // Against the radius of 1000: 0.01° of longitude at 48.1° north is about 743 m (inside),
        // 0.02° is about 1486 m (outside), and 0.01° of latitude (about 1113 m) plus 0.01° east
        // gives about 1338 m (outside).
        assertTrue(circle.contains(WGS84.getInstance(), new Coord(48.137, 11.585)));
        assertFalse(circle.contains(WGS84.getInstance(), new Coord(48.137, 11.595)));
        assertFalse(circle.contains(WGS84.getInstance(), new Coord(48.147, 11.585)));

        Polygon triangle = new Polygon(new Coord[] { new Coord(0, 0), new Coord(0, 10), new Coord(10, 0) });
        // The triangle holds the points whose two coordinates add up to no more than 10: (2,2)
        // gives 4 (inside) and (8,8) gives 16 (outside).
        assertTrue(triangle.contains(WGS84.getInstance(), new Coord(2, 2)));
        assertFalse(triangle.contains(WGS84.getInstance(), new Coord(8, 8)));
    }

    @Test
    public void jsonErrorsAreCheckedAndKeysEnumerate() throws Exception {
        JSONObject o = new JSONObject("{\"a\":1,\"b\":{\"c\":\"d\"}}");
        Set<Object> keys = new HashSet<>();
        for (Enumeration e = o.keys(); e.hasMoreElements();) {
            keys.add(e.nextElement());
        }
        assertEquals(Set.of("a", "b"), keys);
        assertEquals("d", o.getJSONObject("b").getString("c"));
        // A missing key throws JSONException instead of returning null.
        try {
            o.getString("missing");
            fail();
        } catch (JSONException expected) {
        }
        try {
            new JSONObject("{broken");
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void urlSafeBase64RoundTrips() throws Exception {
        byte[] data = { (byte) 0xfb, (byte) 0xff, 0x3e, 1 };
        // Encode and decode take the same option value, 16, and the expected string fixes the
        // exact output, so a change to the alphabet or the padding fails here.
        String encoded = Base64.encodeBytes(data, 16);
        assertEquals("-_8-AQ==", encoded);
        assertArrayEquals(data, Base64.decode(encoded, 16));
    }

    @Test
    public void cellIdCacheFindsAnEntryThroughANewKey() {
        CellIdCache cache = new CellIdCache(null);
        cache.add(11, 22, 262, 1, new Circle(new Coord(48.1, 11.5), 500));
        assertNotNull(cache.get(11, 22, 262, 1));
        // A key that differs from the stored one only in its last value finds nothing.
        assertNull(cache.get(11, 22, 262, 2));
    }

    @Test
    public void restoredLruEntriesStillExpire() {
        long hourAgo = System.currentTimeMillis() - 60 * 60 * 1000;
        LruQueue.Entry expired = new LruQueue.Entry();
        expired.setObj("old");
        expired.setStoreTime(hourAgo);
        // Timestamps count minutes since the epoch. This one lies 5 minutes after a store time an
        // hour back, so it has already passed. The one below lies 120 minutes after that store
        // time, about an hour from now.
        expired.setTimestamp((int) (hourAgo / 60000) + 5);
        LruQueue.Entry valid = new LruQueue.Entry();
        valid.setObj("new");
        valid.setStoreTime(hourAgo);
        valid.setTimestamp((int) (hourAgo / 60000) + 120);
        LruQueue queue = new LruQueue(10);
        // setContent restores saved entries, and contains must still leave out the one whose time
        // has passed.
        queue.setContent(new LruQueue.Entry[] { expired, valid });
        assertFalse(queue.contains("old"));
        assertTrue(queue.contains("new"));
    }

    @Test
    public void readEventIdsKeepTheirOwnKeysForTheNextStart() {
        IntLruQueue read = new IntLruQueue(10);
        read.add(1, 60);
        read.add(2, 60);
        IntLruQueue restored = new IntLruQueue(10);
        // The items of one queue are fed to a fresh queue, as on the next start, and both ids must
        // be found there under their own keys.
        restored.setContent(read.getItems());
        assertTrue(restored.contains(1));
        assertTrue(restored.contains(2));
    }
}
