package com.valtevo.me.client_modules.shared.social;

/**
 * When this interface is implemented, you can hand something to post to the
 * Facebook wall to the social layer.
 */
public interface IFacebookWallContentSource {
    /**
     * @return returns whether the post to wall job may be executed now.
     */
    public boolean shouldExecuteNow();

    /**
     * @return Returns the message of the wall post or null/empty string, if no
     *         message is used.
     */
    public String getMessage();

    /**
     * @return Returns the name (headline) of the wall post or null/empty
     *         string, if no name (headline) is used.
     */
    public String getName();

    /**
     * @return Returns the URL of a picture that is used in the post or null, if
     *         no picture link is used.
     */
    public String getPictureUrl();

    /**
     * @return Returns the link that is used in the post or null, if no link is
     *         used.
     */
    public String getLink();

    /**
     * @return Returns the description that is used in the post or null, if no
     *         description is used. Beware: only use, if a link is in the post.
     */
    public String getLinkDescription();

    /**
     * @return Returns the caption that is used in the post or null, if no
     *         caption is used. Beware: only use, if a link is in the post.
     */
    public String getLinkCaption();
}
