/*
 * Shop job that asks the server to subscribe to one feed id, with the id and a sequence id as
 * query parameters (for example id=7 and sequence 1000 give "?id=7&sequenceID=1000"). The job
 * succeeds when the JSON reply has "resp-succ" set to true; handleFail unsubscribes the channel
 * mapped to that id. Cancelling before ShopWorker asks for the process URL stops the request.
 */
package com.valtevo.me.client_modules.shared.shop;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

public class SubscribeJob extends ShopJob
{
    private final long toSubscribeID;
    /**
     * Defaults to the creation time in milliseconds when the shorter constructor is used.
     */
    private long sequenceID;
    private final short targetDeckPosition;
    
    private boolean canceled = false;
    /**
     * Set once createProcessUrl has been called, after which cancel reports that it came too late.
     */
    private boolean started = false;
    
    public SubscribeJob(ShopController shopController, long toSubscribeID, short targetDeckPosition, long sequenceID)
    {
        super(shopController);
        this.toSubscribeID = toSubscribeID;
        this.targetDeckPosition = targetDeckPosition;
        this.sequenceID = sequenceID;
        if (CoreLog.canLogV())
        {
            CoreLog.v("[SubscribeJob] created for feed " + toSubscribeID + " to target " + targetDeckPosition);
        }
        setBasicUrl(StringProvider.instance().getURL(IStringProvider.URL_INTERN_SHOP_SUBSCRIBE) + "?id="
                + toSubscribeID + "&sequenceID=" + sequenceID);
    }
    
    public SubscribeJob(ShopController sc, long toSubscribeID, short targetDeckPosition)
    {
        this(sc, toSubscribeID, targetDeckPosition, System.currentTimeMillis());
    }
    
    @Override
    public boolean doProcess(ShopWorker worker, JSONObject update, boolean nuPosition) 
            throws JSONException
    {
        return update.getBoolean("resp-succ");
    }
    
    @Override
    protected void handleFail()
    {
        shopController.unsubscribeChannel(shopController.getShopChannelToID(toSubscribeID));
    }
    
    @Override
    public boolean shouldTryLoading()
    {
        return !canceled;
    }
    
    @Override
    public String createProcessUrl()
    {
        // Marks the job as started even when it is cancelled; the empty string then makes
        // ShopWorker treat URL creation as failed.
        started = true;
        return canceled ? "" : completeUrlForProcessing(false, false);
    }
    
    @Override
    public long getValidityTime()
    {
        return 0;
    }
    
    public long getToSubscribeID()
    {
        return toSubscribeID;
    }
    public short getTargetDeckPosition()
    {
        return this.targetDeckPosition;
    }
    
    /**
     * Always sets the cancel flag. The return value is true only if createProcessUrl has not yet
     * been called.
     */
    public boolean cancel()
    {
        canceled = true;
        return !started;
    }
    
    public long getSequenceID()
    {
        return sequenceID;
    }
    

    public String toString() 
    {
        return "SubscribeJob (" + toSubscribeID + ")";
    }
    
    public byte getJobType()
    {
        return ClientShopConstants.JOB_TYPE_SUBSCRIBE;
    }
}
