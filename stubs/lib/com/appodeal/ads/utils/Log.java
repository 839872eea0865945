// Stand-in for com.appodeal.ads.utils.Log of the Appodeal SDK (not served by any reachable registry).
// Written from the callers: only the LogLevel values.
package com.appodeal.ads.utils;

public class Log {
    public enum LogLevel {
        /**
         * Only verbose exists; the SDK's LogLevel also has none and debug.
         */
        verbose
    }
}
