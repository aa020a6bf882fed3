/*
 * Base for the remote config fetchers: a subclass supplies the target file, headers and
 * parameters, and implements request, which reports through GetRemoteConfigListener. The helpers
 * provide the product id and configId from InitParameter and an AdRequestService that POSTs to the
 * server and emits the body as an Observable. They also write the answer to the local file and map
 * any throwable to a ConfigError.
 */
package com.minovex.adsdk.core.config.remote;

import com.minovex.adsdk.InitParameter;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.utils.ConfigUtils;

import io.reactivex.Observable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fetches one config from the ad config server and keeps the answer in its local file, where the
 * local processor finds it on the next start.
 */
public abstract class AbsRemoteConfigProcessor {

    private static final String TAG = "AbsRemoteConfig";

    private final InitParameter mInitParameter;

    public AbsRemoteConfigProcessor(InitParameter initParameter) {
        mInitParameter = initParameter;
    }

    /**
     * Results reach the caller only through the listener; nothing is returned.
     */
    public abstract void request(GetRemoteConfigListener listener);

    abstract File getLocalFile();

    abstract Map<String, String> getRequestHeader();

    abstract Map<String, String> getRequestParameter();

    InitParameter getInitParameter() {
        return mInitParameter;
    }

    String getProductionId() {
        return mInitParameter.getProductionId();
    }

    /**
     * The configId of the ad config in use.
     */
    String getConfigId() {
        return ConfigUtils.getConfigId(mInitParameter.getContext());
    }

    void saveRemoteJsonToFile(String json) throws IOException {
        // The false flag truncates, so each save replaces the whole file rather than appending; a
        // failed open or write throws to the caller.
        try (OutputStream out = new FileOutputStream(getLocalFile(), false)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        LogUtil.i(TAG, "saved " + getLocalFile().getName());
    }

    ConfigError getConfigError(Throwable throwable) {
        // The code is the throwable's simple class name, and the message goes through
        // String.valueOf, so a null message becomes "null". Example: IOException("http 500
        // /adsdk/v1/price") gives ("IOException", "http 500 /adsdk/v1/price").
        return new ConfigError(throwable.getClass().getSimpleName(), String.valueOf(throwable.getMessage()));
    }

    AdRequestService getAdRequestService() {
        // Returns a new service on each call; it keeps no state besides its constants.
        return new AdRequestService();
    }

    /**
     * The ad config server: each call POSTs the body as JSON, with the product id in the query,
     * and emits the answer's body.
     */
    static class AdRequestService {
        private static final String HOST = "http://adconfig.minovex.example";
        /**
         * Both timeouts are in milliseconds: 10 s to connect and 15 s for each read.
         */
        private static final int CONNECT_TIMEOUT = 10000;
        private static final int READ_TIMEOUT = 15000;

        Observable<String> getAdConfig(String productionId, Map<String, String> header, Map<String, String> body) {
            return post("/adsdk/v1/config", productionId, header, body);
        }

        Observable<String> getAdPrice(String productionId, Map<String, String> header, Map<String, String> body) {
            return post("/adsdk/v1/price", productionId, header, body);
        }

        Observable<String> getAdUac(String productionId, Map<String, String> header, Map<String, String> body) {
            return post("/adsdk/v1/uac", productionId, header, body);
        }

        private Observable<String> post(String path, String productionId, Map<String, String> header, Map<String, String> body) {
            // fromCallable defers the work: no connection opens until subscription, each
            // subscription sends its own request, and any thrown exception reaches the subscriber
            // as onError.
            return Observable.fromCallable(() -> {
                // A null product id is sent as an empty query value; any other is URL-encoded.
                String id = productionId == null ? "" : URLEncoder.encode(productionId, "UTF-8");
                HttpURLConnection connection = (HttpURLConnection) new URL(HOST + path + "?productionId=" + id).openConnection();
                try {
                    connection.setConnectTimeout(CONNECT_TIMEOUT);
                    connection.setReadTimeout(READ_TIMEOUT);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // Headers are applied after Content-Type, so a header with that name replaces
                    // it; header must not be null.
                    for (Map.Entry<String, String> entry : header.entrySet()) {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                    try (OutputStream out = connection.getOutputStream()) {
                        // The body map becomes one flat JSON object of string values.
                        out.write(new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8));
                    }
                    int code = connection.getResponseCode();
                    // Any status other than 200, 204 included, fails the request with an
                    // IOException that names the code and path.
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new IOException("http " + code + " " + path);
                    }
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int read;
                        // read returns -1 at end of stream, which ends the loop.
                        while ((read = in.read(buffer)) > 0) {
                            bytes.write(buffer, 0, read);
                        }
                        // Decoded as UTF-8 whatever charset the server declares.
                        return bytes.toString("UTF-8");
                    }
                } finally {
                    // Runs on success and on every failure, releasing the connection either way.
                    connection.disconnect();
                }
            });
        }
    }

    /**
     * Mutable holder for a fetch result, passed to onSuccessInThread; mData starts null and
     * mChange false until they are set.
     */
    public static class RemoteConfig {
        private String mData;
        private boolean mChange;

        public String getData() {
            return mData;
        }

        public void setData(String data) {
            mData = data;
        }

        public boolean isChange() {
            return mChange;
        }

        public void setChange(boolean change) {
            mChange = change;
        }
    }

    /**
     * Immutable failure description passed to onFailInThread; getConfigError builds one from any
     * throwable.
     */
    public static class ConfigError {
        private final String mErrorCode;
        private final String mErrorMessage;

        public ConfigError(String errorCode, String errorMessage) {
            mErrorCode = errorCode;
            mErrorMessage = errorMessage;
        }

        public String getErrorCode() {
            return mErrorCode;
        }

        public String getErrorMessage() {
            return mErrorMessage;
        }
    }

    /**
     * Both methods run on a background io thread.
     */
    public interface GetRemoteConfigListener {
        void onSuccessInThread(RemoteConfig remoteConfig);

        void onFailInThread(ConfigError error);
    }
}
