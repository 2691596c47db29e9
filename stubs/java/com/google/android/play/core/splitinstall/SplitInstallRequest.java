// Stand-in for Play Core's split install request (not available here): no module can be installed, so it holds nothing.
package com.google.android.play.core.splitinstall;

public class SplitInstallRequest {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Ignores the module name, so the request holds no modules.
         */
        public Builder addModule(String moduleName) {
            return this;
        }

        public SplitInstallRequest build() {
            return new SplitInstallRequest();
        }
    }
}
