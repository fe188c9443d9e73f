package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.shared.events.TextDominatedContentBlock;

/**
 * A local block holding a partner programme's terms; it shows as a text block.
 */
public class TermsContentBlock extends TextDominatedContentBlock {

    private final int termsID;

    public TermsContentBlock(int termsID, String termsText) {
        super(termsText);
        this.termsID = termsID;
    }

    public int getTermsID() {
        return termsID;
    }
}
