// Stand-in for Zendesk SDK 1.x's ZendeskConfig (not served): there is no support service to sign in to; it keeps
// the identity the app sets.
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.model.access.AnonymousIdentity;

public enum ZendeskConfig {
    INSTANCE;

    private AnonymousIdentity identity;

    public void setIdentity(AnonymousIdentity identity) {
        this.identity = identity;
    }
}
