/*
 * Checks that events, action lists and their parts survive a write to bytes and a read back
 * through the PB serialiser. Objects are written with serializableAsBytes. A reader over those
 * bytes comes from getByteArraySerialisor and either fills an empty ClientUserEvent through
 * deserialize or returns an action with readAction. The tests then compare field values, whole
 * objects, or the bytes of a second write.
 */
package com.valtevo.me.shared.io;

import static org.junit.Assert.*;

import com.valtevo.me.client_modules.shared.ClientUserEvent;
import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.events.Action;
import com.valtevo.me.shared.events.ActionList;
import com.valtevo.me.shared.events.CallAction;
import com.valtevo.me.shared.events.ContentBlock;
import com.valtevo.me.shared.events.ContentBlockList;
import com.valtevo.me.shared.events.EventPresentation;
import com.valtevo.me.shared.events.NoAction;
import com.valtevo.me.shared.events.PartnerTransactionWebActionProperties;
import com.valtevo.me.shared.events.PictureDominatedContentBlock;
import com.valtevo.me.shared.events.PointAnchor;
import com.valtevo.me.shared.events.StoreAction;
import com.valtevo.me.shared.events.TextDominatedContentBlock;
import com.valtevo.me.shared.events.TrackingWebActionProperties;
import com.valtevo.me.shared.events.WebAction;
import com.valtevo.trax.shared.shape.Coord;

import org.junit.Test;

public class PBSerialisorTest {

    @Test
    public void userEventWithPresentationBlocksActionsAndAnchorRoundTrips() throws Exception {
        EventPresentation presentation = new EventPresentation("Jazz tonight", "Live at the corner bar");
        presentation.setIconUrl("http://img.example/jazz.png");
        // 0x21 is below 0x80, so the byte read back widens to the same int that the assertion
        // below compares.
        presentation.setLayout((byte) 0x21);
        WebAction partnerAction = new WebAction("http://tickets.example/buy", "Tickets");
        // The web action type is set before its properties, since the type decides which
        // properties class the reader expects.
        partnerAction.setWebActionType(PBConstants.WEB_ACTION_PARTNER_TRANSACTION);
        PartnerTransactionWebActionProperties partner = new PartnerTransactionWebActionProperties();
        partner.setPartnerProgramID((short) 3);
        partner.setBenefit("10% off");
        partner.setTermsID(12);
        partnerAction.setWebActionProperties(partner);

        ClientUserEvent event = new ClientUserEvent("ev-1", false, new WebAction("http://a.example/r"),
                new ActionList(new Action[] {partnerAction, new CallAction("+49891234", null)}),
                new CallAction("+49895678", null), new WebAction("http://a.example/d"), null, presentation,
                new PointAnchor(new Coord(48.137, 11.575, 0f)));
        event.setContentBlockList(new ContentBlockList(new ContentBlock[] {
                new PictureDominatedContentBlock("The stage", "http://img.example/stage.jpg"),
                new TextDominatedContentBlock("Doors open at eight.")}));
        event.setAdditionalSortingIndices(new float[] {2.5f});
        event.setAccesTokenWithResolver("token-7");
        event.setEventType((byte) 1);

        byte[] bytes = PBSerialisor.serializableAsBytes(event);
        // The target starts empty, so every value checked below must come from the bytes.
        ClientUserEvent read = new ClientUserEvent();
        read.deserialize(PBSerialisor.getByteArraySerialisor(bytes));

        assertEquals(event, read);
        // The presentation fields are checked one by one, so losing one fails here whatever equals
        // compares.
        EventPresentation readPresentation = read.getPresentation();
        assertEquals("Jazz tonight", readPresentation.getHeadline());
        assertEquals("Live at the corner bar", readPresentation.getDesc());
        assertEquals("http://img.example/jazz.png", readPresentation.getIconUrl());
        assertEquals(0x21, readPresentation.getLayout());
        // Writing the copy that was read must give the same bytes as the first write, so a field
        // that is read but not written back, or written in another order, shows up here.
        assertArrayEquals(bytes, PBSerialisor.serializableAsBytes(read));
    }

    /** A tracking web action must write the properties its reader reads. */
    @Test
    public void trackingWebActionKeepsItsPropertiesAndWhatFollows() throws Exception {
        WebAction tracked = new WebAction("http://shop.example/deal");
        tracked.setWebActionType(PBConstants.WEB_ACTION_TRACKING);
        TrackingWebActionProperties tracking = new TrackingWebActionProperties();
        // The billing model asserted below, "cpc", is the value under this JSON key, so the
        // properties parse the JSON they are given.
        tracking.setJson("{\"bimo\":\"cpc\"}");
        tracked.setWebActionProperties(tracking);
        CallAction call = new CallAction("+49891234", null);

        byte[] bytes = PBSerialisor.serializableAsBytes(new ActionList(new Action[] {tracked, call}));
        Action[] read = ((ActionList) PBSerialisor.getByteArraySerialisor(bytes).readAction()).getActions();

        assertEquals("http://shop.example/deal", ((WebAction) read[0]).getUrl());
        assertEquals("cpc", ((TrackingWebActionProperties) ((WebAction) read[0]).getWebActionProperties()).getBillingModel());
        // The call action after the tracked one must read back equal, which holds only if the
        // reader took exactly the bytes the tracking properties wrote.
        assertEquals(call, read[1]);
        byte[] again = PBSerialisor.serializableAsBytes(new ActionList(read)); // the billing model was read
        // The JSON must match after a second write and read, so the properties keep the JSON text
        // and not only the parsed billing model.
        assertEquals(tracking.getJson(), ((TrackingWebActionProperties) ((WebAction) ((ActionList) PBSerialisor
                .getByteArraySerialisor(again).readAction()).getActions()[0]).getWebActionProperties()).getJson());
    }

    @Test
    public void storeActionsAndLabelledNoActionsReadBack() throws Exception {
        NoAction more = new NoAction();
        more.setCustomLabel("More");
        // The feed id 42 and the custom label are the only data the store action and the no-action
        // carry here.
        byte[] bytes = PBSerialisor.serializableAsBytes(new ActionList(new Action[] {new StoreAction(42), more}));
        Action[] read = ((ActionList) PBSerialisor.getByteArraySerialisor(bytes).readAction()).getActions();

        assertEquals(42, ((StoreAction) read[0]).getFeedId());
        assertEquals("More", read[1].getCustomLabel());
        // Labelling a new NoAction must leave the shared noActionDummy without a label.
        assertNull(NoAction.noActionDummy.getCustomLabel());
    }
}
