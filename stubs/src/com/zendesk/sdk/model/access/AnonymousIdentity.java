// Stand-in for Zendesk SDK 1.x's AnonymousIdentity (not served): the user's id, email and name as given to the
// support service.
package com.zendesk.sdk.model.access;

/**
 * The builder gathers an external id, email and name and build() copies them into final fields,
 * for which this class gives no getters.
 */
public final class AnonymousIdentity {
    private final String externalIdentifier;
    private final String email;
    private final String name;

    private AnonymousIdentity(String externalIdentifier, String email, String name) {
        this.externalIdentifier = externalIdentifier;
        this.email = email;
        this.name = name;
    }

    public static final class Builder {
        private String externalIdentifier;
        private String email;
        private String name;

        public Builder withExternalIdentifier(String externalIdentifier) {
            this.externalIdentifier = externalIdentifier;
            return this;
        }

        public Builder withEmailIdentifier(String email) {
            this.email = email;
            return this;
        }

        public Builder withNameIdentifier(String name) {
            this.name = name;
            return this;
        }

        public AnonymousIdentity build() {
            return new AnonymousIdentity(externalIdentifier, email, name);
        }
    }
}
