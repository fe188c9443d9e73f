/*
 * Web action properties that carry a form definition as a JSON string; serialization delegates to
 * the PBSerialisor's input-form routines, pairing each read and write with a short-length trailer.
 */
package com.valtevo.me.shared.events;

import com.valtevo.me.shared.io.PBSerialisor;

import java.io.IOException;

public class InputFormWebActionProperties implements WebActionProperties

{
    /**
     * Held as raw text; nothing here parses or checks it.
     */
    private String jsonFormDefinition;

    @Override
    public void deserialize(PBSerialisor s) throws IOException
    {
        s.readInputFormWebActionProperties( this);
        s.getSerialisor().skipShortLenBytesOfNewerVersion();
    }

    @Override
    public void serialize(PBSerialisor s) throws IOException
    {
        s.writeInputFormWebActionProperties( this);
        s.getSerialisor().writeZeroShortLenBytesForNewerVersion();
    }

    @Override
    public void v1SkipAware()
    {

    }

    public void setJsonFormDefinition(String jsonFormDefinition)
    {
        this.jsonFormDefinition = jsonFormDefinition;
    }

    public String getJsonFormDefinition()
    {
        return jsonFormDefinition;
    }
}
