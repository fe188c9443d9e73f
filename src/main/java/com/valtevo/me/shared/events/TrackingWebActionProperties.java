package com.valtevo.me.shared.events;

import com.valtevo.me.shared.io.PBSerialisor;
import com.valtevo.trax.shared.io.logging.TraXLog;
import com.valtevo.trax.shared.json.JSONObject;

import java.io.IOException;

public class TrackingWebActionProperties implements WebActionProperties
{
    /**
     * Starts as an empty string, so getBillingModel returns "" rather than null when no json was
     * set or parsing failed.
     */
    private String businessModel = "";
    private String json;
    private transient String parsedJson;

    @Override
    public void deserialize(PBSerialisor pbs) throws IOException
    {
        pbs.readTrackingWebActionProperties(this);
        pbs.getSerialisor().skipShortLenBytesOfNewerVersion();
    }

    @Override
    public void serialize(PBSerialisor pbs) throws IOException
    {
        pbs.writeTrackingWebActionProperties(this);
        pbs.getSerialisor().writeZeroShortLenBytesForNewerVersion();
    }

    @Override
    public void v1SkipAware() {}

    /**
     * Sets the json form definition. After a successful read of the json
     * the json is kept; the bimo read from it is cached and returned.
     *
     * @param jsonFormDefinition
     */
    public void setJson(String jsonFormDefinition)
    {
        this.json = jsonFormDefinition;
    }

    public String getJson()
    {
        return this.json;
    }

    /**
     * Parses the json on the first call and caches "bimo". On success the json is kept, so
     * getJson still returns it, and later calls return the cached value. On failure the next call
     * tries again.
     */
    public String getBillingModel()
    {
        if (this.json != null && !this.json.equals(this.parsedJson))
        {
            try
            {
                JSONObject jo = new JSONObject(this.json);
                this.businessModel = jo.getString("bimo");

                // remember which json the cached value was read from
                this.parsedJson = this.json;
            }
            catch (Exception e)
            {
                // Parse errors are only logged at level 7. The previous businessModel is returned
                // unchanged.
                if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING))
                {
                    TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[TrackingWebActionProperties] Exception when reading json: " + e);
                }
            }
        }

        return this.businessModel;
    }
}
