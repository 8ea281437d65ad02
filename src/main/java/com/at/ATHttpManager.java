/*
 * Builds one Apache HttpClient whose connection pool is shared across threads, and exposes it
 * through a process-wide instance. The constructor runs initClient, which reads each setting from
 * the overridable getters below. A subclass can change timeouts, charset, buffer size, stale
 * checking or redirects by overriding those getters and installing itself with setHttpManager. The
 * execute overloads hand each request to whichever client initClient built last.
 */
package com.at;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class ATHttpManager {

    /**
     * Shared instance. It is null until getHttpManager first runs or setHttpManager installs one;
     * setting it back to null makes the next getHttpManager build a fresh default.
     */
    private static ATHttpManager HTTP_MANAGER = null;
    private DefaultHttpClient client;

    public static ATHttpManager getHttpManager() {
        if (HTTP_MANAGER == null) {
            HTTP_MANAGER = new ATHttpManager();
        }
        return HTTP_MANAGER;
    }

    public static void setHttpManager(ATHttpManager manager) {
        HTTP_MANAGER = manager;
    }

    /**
     * initClient calls overridable getters here, so a subclass override runs before that
     * subclass's own field initializers; overrides should return constants rather than read
     * instance fields.
     */
    public ATHttpManager() {
        initClient();
    }

    public DefaultHttpClient getHttpClient() {
        return client;
    }

    public void initClient() {
        HttpParams httpParameters = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParameters, getContentCharser());
        HttpConnectionParams.setStaleCheckingEnabled(httpParameters, getStaleCheckingEnabled());
        // The getters give seconds and these params take milliseconds, so the default 20 becomes
        // 20000 ms for connecting and 20000 ms of read inactivity.
        HttpConnectionParams.setConnectionTimeout(httpParameters, getConnectionTimeOut() * 1000);
        HttpConnectionParams.setSoTimeout(httpParameters, getSocketTimeOut() * 1000);
        // Passed as is, in bytes: the default 8 * 1024 is 8192.
        HttpConnectionParams.setSocketBufferSize(httpParameters, getSocketBufferSize());
        HttpClientParams.setRedirecting(httpParameters, getRedirecting());
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only http and https get socket factories, on ports 80 and 443 when the URL names none.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // Every route, meaning each target host and port, gets at most 10 pooled connections; the
        // total cap is not set here, so the library default applies.
        ConnManagerParams.setMaxConnectionsPerRoute(httpParameters, new ConnPerRoute() {
            @Override
            public int getMaxForRoute(HttpRoute route) {
                return 10;
            }
        });
        ClientConnectionManager manager = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);
        // Calling initClient again replaces the client. Anyone holding the old one from getHttpClient
        // keeps the old pool.
        client = new DefaultHttpClient(manager, httpParameters);
    }

    //staleChecking Enabled  default false
    //Determines whether stale connection check is to be used.
    //Disabling stale connection check may result in slight performance improvement at the risk of getting an occasional I/OException when an idle connection is selected from the pool
    public boolean getStaleCheckingEnabled() {
        return false;
    }

    public String getContentCharser() {
        return "UTF-8";
    }

    public int getConnectionTimeOut() {
        return 20;
    }

    public int getSocketTimeOut() {
        return 20;
    }

    public int getSocketBufferSize() {
        return 8 * 1024;
    }

    public boolean getRedirecting() {
        return true;
    }

    public HttpResponse execute(HttpHead head) throws IOException {
        return client.execute(head);
    }

    /**
     * The host supplies scheme, name and port when the request URI is relative.
     */
    public HttpResponse execute(HttpHost host, HttpGet get) throws IOException {
        return client.execute(host, get);
    }

    public HttpResponse execute(HttpGet get) throws IOException {
        return client.execute(get);
    }

    public HttpResponse execute(HttpPost post) throws IOException {
        return client.execute(post);
    }
}
