package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.content_core.CoreChannel;
import com.valtevo.trax.shared.content.personal.PersonalService;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

/***********************************************************************<br>
 * Interface for a part of the content stack. <br>
 *<br>
 *************************************************************************/

public interface IContentStackElement extends IPluginController_SAP_Protocol, IProtocol_SAP_PluginController {

    /**
     * An element sits between two neighbours in the content stack. It implements
     * IPluginController_SAP_Protocol toward the element above and IProtocol_SAP_PluginController
     * toward the element below. It keeps references to both through the setters that follow, so
     * calls can be passed on up or down the stack.
     */
    public abstract void shutDown(PushPluginController controller);

    /**
     * get a reference to the SAP protocol handler (connector) from the
     * context below
     *
     * @return the reference
     */
    public IProtocol_SAP_PluginController getElementBelow();

    /**
     * set a reference to the SAP protocol handler (connector) from the
     * stack element below
     */
    public void setElementBelow(IProtocol_SAP_PluginController e);

    /**
     * get a reference to the SAP protocol handler (connector) from the
     * context above
     *
     * @return the reference
     */
    public IPluginController_SAP_Protocol getElementAtop();

    /**
     * set a reference to the SAP protocol handler (connector) from the
     * stack element above
     */
    public void setElementAtop(IPluginController_SAP_Protocol e);

    /**
     * add element specific content to an ValtevoME-channel
     * the ValtevoMeContentController calls this method for any incoming channel
     *
     * @param service The service related to the channel
     * @param serviceContext JSON object containing further information on the service context
     * @param dislocation
     * @param answerable
     *
     * @return the newly created channel, or the altered (=upgraded) channel
     * @throws JSONException
     *
     */
    public CoreChannel annotate(PersonalService service,
                                  JSONObject serviceContext,
                                  int dislocation,
                                  boolean answerable)
    throws JSONException;

}
