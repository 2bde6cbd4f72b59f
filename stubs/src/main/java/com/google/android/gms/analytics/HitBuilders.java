// Stand-in for Google Analytics' hit builders (Google Play services, not available from Maven Central).
// A hit is a plain map of its fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ExceptionBuilder {
        /**
         * Keys are plain names here, unlike the real builder's protocol keys &t, &exd and &exf.
         */
        private final Map<String, String> params = new HashMap<String, String>();

        public ExceptionBuilder() {
            params.put("hitType", "exception");
        }

        public ExceptionBuilder setDescription(String description) {
            params.put("description", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            params.put("fatal", fatal ? "1" : "0");
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }
}
