/*
 * Holds the connection settings for one backend and builds a single OkHttpClient from them in the
 * constructor. That client gets TLS setup (either a trust store made only from the supplied
 * certificates or the platform default), HTTP/1.1 only, 60-second timeouts and, when credentials
 * are given, a Basic authenticator. post hands each call to a RequestTask, which reads the base
 * URL, client and header helpers back from this object on a background thread. The task's Result
 * is then reposted to the supplied Handler. The fields are written only in the constructor, so
 * every task shares the same client and settings.
 */
package telmerex.sdk.network;

import android.os.Handler;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import sdk.callback.Callback;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class ApiClient {

    private String baseUrl;
    /**
     * Basic credentials string built in the constructor; it stays null unless both username and
     * password are non-empty.
     */
    private String authHeader;
    private boolean authEnabled = false;

    private boolean pinned;
    private Certificate[] certificates;

    private String appVersion;
    /**
     * Handler on whose thread post delivers every caller callback.
     */
    private Handler handler;

    private OkHttpClient client;

    /**
     * Returns a copy with the Authorization header set (replacing any existing one) when auth is
     * enabled, otherwise the same request unchanged.
     */
    public Request addAuthHeader(Request incoming) {
        if (authEnabled) {
            Request.Builder newRequestBuilder = incoming.newBuilder();
            newRequestBuilder.header("Authorization", authHeader);
            incoming = newRequestBuilder.build();
        }
        return incoming;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Registers an authenticator, which OkHttp consults when the server answers with an
     * authentication challenge; it does nothing when auth is disabled.
     */
    public void addAuthInterceptor(OkHttpClient.Builder builder) {
        if (authEnabled) {
            builder.authenticator(new Authenticator() {
                @Override
                public Request authenticate(Route chain, Response response) {
                    // If the rejected request already carried these credentials, returning null
                    // stops OkHttp from retrying, so the challenge response goes back to the
                    // caller instead of looping; since RequestTask adds the header up front, this
                    // is the usual case.
                    boolean isSending = authHeader.equals(response.request().header("Authorization"));
                    if (isSending) {
                        return null;
                    } else {
                        Request.Builder newRequestBuilder = response.request().newBuilder();
                        newRequestBuilder.header("Authorization", authHeader);
                        return newRequestBuilder.build();
                    }
                }
            });
        }
    }

    /**
     * requestName becomes the URL path segment and the wrapper key prefix in RequestTask, and
     * content is the body wrapped under that key.
     */
    public void post(String requestName, JSONObject content, final Callback from) {
        RequestTask request = new RequestTask(this, new Callback() {
            @Override
            public void onResult(final Result<JSONObject> result) {
                // the caller's callback runs on the handler's thread
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        from.onResult(result);
                    }
                });
            }
        });

        // execute passes exactly these two arguments, matching the count doInBackground checks.
        request.execute(requestName, content);
    }

    private void configureTls(OkHttpClient.Builder builder) throws ApiException {
        try {
            X509TrustManager trustManager;
            TlsSocketFactory sslSocketFactory;
            // In pinned mode the trust store holds only the given certificates, each under its
            // subject DN name; a certificate that is not X509 is skipped, and a later certificate
            // with the same subject name replaces the earlier entry.
            if (pinned) {
                KeyStore trustStore = KeyStore.getInstance("BKS");
                trustStore.load(null);

                if (certificates != null) {
                    for (Certificate certificate : certificates) {
                        try {
                            trustStore.setCertificateEntry(((X509Certificate) certificate).getSubjectDN().getName(), certificate);
                        } catch (Exception e) {
                            //ignore
                        }
                    }
                }

                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(trustStore);

                // The cast requires the first trust manager to be an X509TrustManager; it is
                // passed to OkHttp with a socket factory built from the same managers, so both
                // validate the same way.
                trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
                sslSocketFactory = new TlsSocketFactory(null, tmf.getTrustManagers(), null);
            } else {
                // The no-argument factory initializes its SSLContext with the platform default
                // trust managers, matching the default trust manager fetched below.
                sslSocketFactory = new TlsSocketFactory();

                // Create an ssl socket factory with the default trust manager
                TrustManagerFactory trustManagerFactory =  TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);

                trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            }

            builder.sslSocketFactory(sslSocketFactory, trustManager);

        } catch (Exception e) {
            // Any failure here, such as an unavailable key store type, is rethrown as a
            // general-error ApiException, so the constructor fails instead of building a client.
            throw ApiUtils.fromThrowable(e);
        }
    }

    public ApiClient(Handler handlerFrom,
                     String baseUrl,
                     String username,
                     String password,
                     boolean pinned,
                     Certificate[] certificates,
                     String appVersion)
            throws ApiException {
        this.handler = handlerFrom;
        this.baseUrl = baseUrl;
        this.appVersion = appVersion;
        this.pinned = pinned;

        if (certificates != null) {
            // Cloned so later changes to the caller's array do not alter the pinned set; null
            // becomes an empty array.
            this.certificates = certificates.clone();
        } else {
            this.certificates = new Certificate[0];
        }

        // Auth needs both values non-null and non-empty; otherwise no header or authenticator is
        // added.
        if (username != null && !"".equals(username) && password != null && !"".equals(password)) {
            authEnabled = true;
            authHeader = Credentials.basic(username, password);
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        configureTls(builder);

        // Only HTTP/1.1 is offered to servers.
        ArrayList<Protocol> allowedProtocols = new ArrayList<>(1);
        allowedProtocols.add(Protocol.HTTP_1_1);
        builder.protocols(allowedProtocols);

        builder.connectTimeout(60L, TimeUnit.SECONDS);
        builder.readTimeout(60L, TimeUnit.SECONDS);
        builder.writeTimeout(60L, TimeUnit.SECONDS);

        if (authEnabled) {
            addAuthInterceptor(builder);
        }
        client = builder.build();
    }

    /**
     * Always sets User-Agent to the fixed prefix plus appVersion; a null appVersion yields the
     * text null after the V.
     */
    public Request addUserAgent(Request incoming) {
        Request.Builder newRequestBuilder = incoming.newBuilder();
        newRequestBuilder.header("User-Agent", "ExampleMobileSdk/V" + appVersion);
        return newRequestBuilder.build();
    }

    public OkHttpClient getClient() {
        return client;
    }

    public boolean isPinned() {
        return pinned;
    }
}
