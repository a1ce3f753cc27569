/*
 * Holds the four contract implementations the framework depends on (identity, resources, user
 * data, session) in final fields. Instances can only be made through Builder, because the
 * constructor is private and simply copies the builder's fields. build() refuses to create an
 * instance unless all four were set and throws FrameworkContractsInitException otherwise. Each
 * builder setter returns the builder for chaining, and calling the same setter twice keeps only
 * the last value.
 */
package com.bosch.ebike.nyon.api.contracts;

public class FrameworkContracts {
    private final NyonIdentity nyonProvider;
    private final ResourceProvider resourceProvider;
    private final UserDataSource userProvider;
    private final SessionController sessionController;

    private FrameworkContracts(Builder builder) {
        nyonProvider = builder.nyonProvider;
        resourceProvider = builder.resourceProvider;
        userProvider = builder.userProvider;
        sessionController = builder.sessionController;
    }

    public NyonIdentity getNyonProvider() {
        return nyonProvider;
    }

    public ResourceProvider getResourceProvider() {
        return resourceProvider;
    }

    public UserDataSource getUserProvider() {
        return userProvider;
    }

    public SessionController getSessionController() {
        return sessionController;
    }

    public static class Builder {
        private NyonIdentity nyonProvider;
        private ResourceProvider resourceProvider;
        private UserDataSource userProvider;
        private SessionController sessionController;

        public Builder setNyonProvider(NyonIdentity nyonProvider) {
            this.nyonProvider = nyonProvider;
            return this;
        }

        public Builder setResourceProvider(ResourceProvider resourceProvider) {
            this.resourceProvider = resourceProvider;
            return this;
        }

        public Builder setUserProvider(UserDataSource userProvider) {
            this.userProvider = userProvider;
            return this;
        }

        public Builder setSessionController(SessionController sessionController) {
            this.sessionController = sessionController;
            return this;
        }

        public FrameworkContracts build() {
            // Any single missing contract fails the whole build; for example, setting three and
            // omitting setUserProvider throws here.
            if (nyonProvider == null || resourceProvider == null || sessionController == null || userProvider == null) {
                throw new FrameworkContractsInitException("One of the provided contract implementers are null");
            }
            return new FrameworkContracts(this);
        }
    }
}
