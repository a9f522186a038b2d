package com.crashlytics.android.core;

/**
 * Stand-in for the Crashlytics core kit, which no registry here serves: only the builder the app
 * calls. It reports nothing anywhere.
 */
public class CrashlyticsCore {

    public static class Builder {

        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
