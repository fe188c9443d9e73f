/*
 * Defines a UrlAction that reports the open-browser action type and carries a URL, a type byte
 * and, for some types, a properties object. The serialized form starts with the base fields
 * written by the serialisor. Next comes a short-length part holding the type byte and, for the
 * partner-transaction, form and tracking types, the bytes of the properties. An empty trailer
 * follows. On reading, the type byte chooses the WebActionProperties subclass to build, and the
 * stored length is used to skip the bytes of any unknown type. equals and hashCode use the URL,
 * the properties and the type.
 */
package com.valtevo.me.shared.events;

import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.io.PBSerialisableV2;
import com.valtevo.me.shared.io.PBSerialisor;
import com.valtevo.trax.shared.io.Util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class WebAction extends UrlAction implements PBSerialisableV2 {

    /**
     * Only the url constructors trim it; setUrl stores the value as given.
     */
    private String url;

    /**
     * In both serialize and deserialize, this value decides whether a properties object follows
     * and which subclass it is.
     */
    private byte webActionType = PBConstants.WEB_ACTION_DEFAULT;

    private WebActionProperties webActionProperties;

    public WebAction() {

    }

    /**
     * A null url throws NullPointerException from trim().
     */
    public WebAction(String url) {
        super();
        this.url = url.trim();
    }

    public WebAction(String url, String tooltip) {
        this(url);
        setCustomLabel(tooltip);
    }

    @Override
    public byte getActionType() {
        return PBConstants.ACTION_OPEN_BROWSER;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public byte getWebActionType() {
        return webActionType;
    }

    public void setWebActionType(byte webActionType) {
        this.webActionType = webActionType;
    }

    public WebActionProperties getWebActionProperties() {
        return webActionProperties;
    }

    public void setWebActionProperties(WebActionProperties webActionProperties) {
        this.webActionProperties = webActionProperties;
    }

    @Override
    public void v1SkipAware() {
    }

    @Override
    public void v2SkipAware() {
    }



    @Override
    public void deserialize(PBSerialisor serialisor) throws IOException {
        serialisor.readWebAction(this);

        DataInput in = serialisor.getSerialisor().getIn();

        // This is the length written by serialize: the properties size plus 3, or exactly 3 when
        // only the type byte follows.
        int lengthTotal = Util.readShort(in);

        if(lengthTotal>0) {

            setWebActionType(Util.readByte(in));

            // The default and authenticated types carry nothing after the type byte. Each of the
            // three property types reads its own properties subclass from the stream.
            switch (getWebActionType()) {
                case PBConstants.WEB_ACTION_DEFAULT:
                case PBConstants.WEB_ACTION_AUTHENTICATED:
                    break;
                case PBConstants.WEB_ACTION_PARTNER_TRANSACTION:
                    PartnerTransactionWebActionProperties partnerTransactionWebActionProperties = new PartnerTransactionWebActionProperties();
                    partnerTransactionWebActionProperties.deserialize(serialisor);
                    setWebActionProperties(partnerTransactionWebActionProperties);
                    break;
                case PBConstants.WEB_ACTION_FORMULAR:
                    InputFormWebActionProperties props = new InputFormWebActionProperties();
                    props.deserialize(serialisor);
                    setWebActionProperties(props);
                    break;
                case PBConstants.WEB_ACTION_TRACKING:
                    TrackingWebActionProperties tprops = new TrackingWebActionProperties();
                    tprops.deserialize(serialisor);
                    setWebActionProperties(tprops);
                    break;

                // Subtracting 3 matches the fixed part of the length, so a length of 13 skips 10
                // bytes.
                default:
                    // unknown type: skip the remaining bytes of this block
                    for(int i=0;i<lengthTotal-3;i++) {
                        Util.readByte(in);
                    }
            }

            // Reads past the trailer written by writeZeroShortLenBytesForNewerVersion. It is
            // reached only when the length is positive.
            serialisor.getSerialisor().skipShortLenBytesOfNewerVersion();
        }
    }

    @Override
    public void serialize(PBSerialisor serialisor) throws IOException {
        serialisor.writeWebAction(this);

        DataOutput out = serialisor.getSerialisor().getOut();
        // Types without properties, unknown ones included, write only the length 3 and the type
        // byte. The property types add their bytes after the type byte, so 10 bytes give a length
        // of 13, and the short cast wraps for very large properties.
        switch (getWebActionType()) {
            case PBConstants.WEB_ACTION_AUTHENTICATED:
                Util.writeShort(out, (short) 3);
                Util.writeByte(out,getWebActionType());
                break;
            case PBConstants.WEB_ACTION_PARTNER_TRANSACTION:
            case PBConstants.WEB_ACTION_FORMULAR:
            case PBConstants.WEB_ACTION_TRACKING: {
                WebActionProperties props = getWebActionProperties();
                byte[] bytes = PBSerialisor.serializableAsBytes(props);
                Util.writeShort(out, (short) (bytes.length + 1 + 2));
                Util.writeByte(out,getWebActionType());
                out.write(bytes);
                break;
            }
            default:
                Util.writeShort(out, (short) 3);
                Util.writeByte(out,getWebActionType());
        }

        serialisor.getSerialisor().writeZeroShortLenBytesForNewerVersion();
    }

    @Override
    public String toString() {
        return "WebAction: " + getCustomLabel() + "  (url=" + url + "), type: " + getWebActionType();
    }


    /**
     * Uses the same three fields as equals, so equal actions hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((url == null) ? 0 : url.hashCode());
        result = prime * result + ((webActionProperties != null) ? webActionProperties.hashCode() : 0);
        result = prime * result + webActionType;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Only the url, the properties and the type are compared; the label set through
        // setCustomLabel does not affect equality.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        WebAction other = (WebAction) obj;
        if (url == null) {
            if (other.url != null) {
                return false;
            }
        } else if (!url.equals(other.url)) {
            return false;
        }
        if (webActionProperties == null) {
            if (other.webActionProperties != null) {
                return false;
            }
        } else if (!webActionProperties.equals(other.webActionProperties)) {
            return false;
        }
        if (webActionType != other.webActionType) {
            return false;
        }
        return true;
    }
}
