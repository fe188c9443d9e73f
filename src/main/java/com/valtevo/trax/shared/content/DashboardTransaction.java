/*
 * Pairs a dashboard FieldList with a transaction id and passes itself to the Serialisor to be
 * written or read, followed by the version trailer.
 */
package com.valtevo.trax.shared.content;

import com.valtevo.trax.shared.fields.FieldList;
import com.valtevo.trax.shared.io.Serialisable;
import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

/**
 * The dashboard's fields up to the transaction transactionId. A negative id tells the client to
 * reset and synchronise again.
 */
public class DashboardTransaction implements Serialisable, Transactionable {

    private FieldList fields;

    private int transactionId;

    public DashboardTransaction() {
    }

    public DashboardTransaction(FieldList fields, int transactionId) {
        this.fields = fields;
        this.transactionId = transactionId;
    }

    public void serialize(Serialisor s) throws IOException {
        s.writeDashboardTransaction(this);
        // The zero-length trailer must come after the body, so that deserialize, which skips a
        // trailer after reading, stays in step with the stream.
        s.writeZeroShortLenBytesForNewerVersion();
    }

    public void deserialize(Serialisor s) throws IOException {
        s.readDashboardTransaction(this);
        // Skips the trailer, including any bytes a newer version placed in it, so they do not
        // shift the next read.
        s.skipShortLenBytesOfNewerVersion();
    }

    public void v1SkipAware() {
    }

    public FieldList getFields() {
        return fields;
    }

    public void setFields(FieldList fields) {
        this.fields = fields;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }
}
