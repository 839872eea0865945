// Stand-in for com.welrovik.dmp.DMPBuilder (a proprietary audience SDK with no reachable source or
// registry). Written from the callers: the Builder chain only; nothing is initialized or sent.
package com.welrovik.dmp;

import android.content.Context;

public class DMPBuilder {
    private DMPBuilder() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder initializeOneAudience(String appId) {
            return this;
        }

        public Builder initializeAreaMetrics(String publisherId, String apiKey) {
            return this;
        }

        public DMPBuilder build() {
            return new DMPBuilder();
        }
    }
}
