/*
 * Shop job that asks the server to drop one subscription. It builds the request URL once from the
 * id, a sequence id (defaulting to the creation time in milliseconds) and an optional reason.
 * Success is the boolean "resp-succ" in the JSON reply.
 */
package com.valtevo.me.client_modules.shared.shop;

import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

public class UnsubscribeJob extends ShopJob
{
    private final long toUnsubscribeID;
    private final long sequenceID;
    private final byte reason;
    
    public UnsubscribeJob(ShopController sc, long toUnsubscribeSubscriptionID, byte reason)
    {
        this(sc, toUnsubscribeSubscriptionID, System.currentTimeMillis(), reason);
    }
    
    public UnsubscribeJob(ShopController sc, long toUnsubscribeID, long sequenceID, byte reason)
    {
        super(sc);
        this.sequenceID = sequenceID;
        this.toUnsubscribeID = toUnsubscribeID;
        this.reason = reason;
        // A negative reason omits the parameter; id 42, sequence 1000 and reason 2 give
        // "?id=42&sequenceID=1000&unsubReason=2", while reason -1 stops after "sequenceID=1000".
        setBasicUrl(StringProvider.instance().getURL(IStringProvider.URL_INTERN_SHOP_UNSUBSCRIBE) + 
                "?" + "id" + "=" + toUnsubscribeID + "&" + "sequenceID" + "=" + sequenceID +
                (reason < 0 ? "" : ("&unsubReason=" + reason)));
    }

    @Override
    public boolean doProcess(ShopWorker worker, JSONObject update, boolean nuPosition) 
            throws JSONException 
    {
        return update.getBoolean("resp-succ");
    }
    
    @Override
    public boolean shouldTryLoading()
    {
        // An id of Long.MIN_VALUE marks a job that must not be loaded.
        return this.toUnsubscribeID != Long.MIN_VALUE;
    }
    
    public String createProcessUrl()
    {
        return completeUrlForProcessing(false, false);
    }

    @Override
    public long getValidityTime()
    {
        return 0;
    }

    public long getToUnsubscribeID()
    {
        return toUnsubscribeID;
    }
    
    public long getSequenceID()
    {
        return sequenceID;
    }
    
    public String toString() 
    {
        return "UnsubscribeJob (" + toUnsubscribeID + ")";
    }
    
    /**
     * Returns the byte reason widened to int, so negative values such as -1 keep their sign.
     */
    public int getUnsubscribeReason()
    {
        return reason;
    }
    
    public byte getJobType()
    {
        return ClientShopConstants.JOB_TYPE_UNSUBSCRIBE;
    }
}
