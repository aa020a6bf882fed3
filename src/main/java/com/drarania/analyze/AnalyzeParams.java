/*
 * Gathers analytics configuration through Builder and, in build, creates the platform analyzers
 * that AnalyzeParams exposes. build creates the Learnings, Firebase, Facebook and AppsFlyer
 * analyzers, passing the same Firebase and Learnings instances into AppsFlyer. The setters must
 * run before build, because each analyzer receives its values only once. AnalyzeParams keeps a
 * reference to the builder rather than a snapshot, so its getters read whatever the builder holds
 * at the time of the call.
 */
package com.drarania.analyze;

import android.content.Context;

import com.drarania.analyze.platform.AppsflyerAnalyze;
import com.drarania.analyze.platform.AppsflyerCallback;
import com.drarania.analyze.platform.FacebookAnalyze;
import com.drarania.analyze.platform.FirebaseAnalyze;
import com.drarania.analyze.platform.LearningsAnalyze;

public class AnalyzeParams {

    /**
     * The getters read through this reference, so a setter called after build changes isDebug or
     * isDevMode but not the analyzers already built.
     */
    private final Builder builder;

    private AnalyzeParams(Builder builder) {
        this.builder = builder;
    }

    /**
     * Returns the builder's own array, so calling build again on the same builder changes what
     * earlier instances return.
     */
    public IAnalyze[] getAnalyzes() {
        return builder.iAnalyzes;
    }

    public boolean isDebug() {
        return builder.debug;
    }

    public Context getContext() {
        return builder.context;
    }

    public boolean isDevMode() {
        return builder.devMode;
    }

    /**
     * keyId, secret, productionId, versionName, devMode and debug go only to LearningsAnalyze,
     * while afDevKey and the callback go only to AppsFlyer.
     */
    public static class Builder {
        private final Context context;

        private IAnalyze[] iAnalyzes;

        private String keyId;
        private String secret;
        private String productionId;
        private String afDevKey;
        private boolean debug;
        private boolean devMode;     // 是开发模式开关，默认false
        private String versionName;  // 参数用于自定义versionName
        private AppsflyerCallback appsflyerCallback;

        /**
         * Only the context is required. Unset strings stay null and the flags stay false when
         * build reads them.
         */
        public Builder(Context context) {
            this.context = context;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setDevMode(boolean devMode) {
            this.devMode = devMode;
            return this;
        }

        public Builder setVersionName(String versionName) {
            this.versionName = versionName;
            return this;
        }

        public Builder setAfDevKey(String afDevKey) {
            this.afDevKey = afDevKey;
            return this;
        }

        public Builder setAppsflyerCallback(AppsflyerCallback appsflyerCallback) {
            this.appsflyerCallback = appsflyerCallback;
            return this;
        }

        public Builder setKeyId(String keyId) {
            this.keyId = keyId;
            return this;
        }

        public Builder setSecret(String secret) {
            this.secret = secret;
            return this;
        }

        public Builder setProductionId(String productionId) {
            this.productionId = productionId;
            return this;
        }

        public AnalyzeParams build() {
            FacebookAnalyze facebookAnalyze = new FacebookAnalyze(context);
            FirebaseAnalyze firebaseAnalyze = new FirebaseAnalyze(context);
            LearningsAnalyze learningsAnalyze = new LearningsAnalyze(context, keyId, secret, productionId, versionName, devMode, debug);
            // The array holds the very instances created above, so AppsFlyer works with the same
            // Firebase and Learnings objects that also appear in the result.
            IAnalyze appsflyerAnalyze = new AppsflyerAnalyze(context, new IAnalyze[]{firebaseAnalyze, learningsAnalyze}, appsflyerCallback, afDevKey);

            iAnalyzes = new IAnalyze[]{learningsAnalyze, firebaseAnalyze, facebookAnalyze, appsflyerAnalyze};
            // The private constructor is only reached here, so iAnalyzes is always set before any
            // AnalyzeParams can read it.
            return new AnalyzeParams(this);
        }
    }
}
