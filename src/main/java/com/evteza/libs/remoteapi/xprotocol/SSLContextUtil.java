package com.evteza.libs.remoteapi.xprotocol;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * The TLS context and host check for API requests: the system's trusted certificates and its
 * standard host name check.
 */
public class SSLContextUtil {
    public static HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Null when TLS is not available.
     */
    public static SSLContext getSSLContext() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            return context;
        } catch (Exception e) {
            return null;
        }
    }
}
