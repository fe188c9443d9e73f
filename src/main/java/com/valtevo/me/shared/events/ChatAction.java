/*
 * Action that points at a chat target through a feed id and an access token string, serialized
 * through the PBSerialisor's chat-action routines with a short-length trailer. Identity rests on
 * the feed id alone: equals, hashCode and toString use only feedIdOfTarget, so two actions with
 * different tokens but the same feed id are equal.
 */
package com.valtevo.me.shared.events;

import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.io.PBSerialisor;

import java.io.IOException;

public class ChatAction extends Action
{
    private String  accessTokenOfTargetWithResolver;
    private long    feedIdOfTarget;
    
    public String getAccessTokenOfTargetWithResolver()
    {
        return accessTokenOfTargetWithResolver;
    }

    /**
     * The parameter name differs from the field, but the value is stored as the access token
     * exactly as given.
     */
    public void setAccessTokenOfTargetWithResolver(String traxUserNameOfTarget)
    {
        this.accessTokenOfTargetWithResolver = traxUserNameOfTarget;
    }
    
    @Override
    public String toString()
    {
        return "ChatAction (" + feedIdOfTarget + ")";
    }

    public long getFeedIdOfTarget()
    {
        return feedIdOfTarget;
    }

    public void setFeedIdOfTarget(long feedIdOfTarget)
    {
        this.feedIdOfTarget = feedIdOfTarget;
    }

    public ChatAction()
    {
        
    }
    
    /**
     * Goes through the setters, so any logic added to them also applies when constructing.
     */
    public ChatAction(String accessTokenOfTargetWithResolver, long feedIdOfTarget)
    {
        setAccessTokenOfTargetWithResolver(accessTokenOfTargetWithResolver);
        setFeedIdOfTarget(feedIdOfTarget);
    }

    @Override
    public byte getActionType() {
        return PBConstants.ACTION_CHAT;
    }
    

    @Override
    public void deserialize(PBSerialisor s) throws IOException
    {
        s.readChatAction( this);
        s.getSerialisor().skipShortLenBytesOfNewerVersion();
    }

    @Override
    public void serialize(PBSerialisor s) throws IOException
    {
        s.writeChatAction( this);
        s.getSerialisor().writeZeroShortLenBytesForNewerVersion();
    }

    @Override
    public void v1SkipAware()
    {

    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Folds the long into an int by XOR of its high and low 32 bits; for feed id 1 the fold
        // gives 1, and the result is 31*1+1 = 32.
        result = prime * result + (int)( feedIdOfTarget ^ ( feedIdOfTarget >>> 32));
        return result;
    }


    @Override
    public boolean equals( Object obj)
    {
        if( this == obj) {
            return true;
        }
        if( obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ChatAction other = (ChatAction)obj;
        if( feedIdOfTarget != other.feedIdOfTarget) {
            return false;
        }

        return true;
    }
}
