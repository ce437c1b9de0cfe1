package com.obnebex.novovueapp.util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class CustomHostnameVerifier implements HostnameVerifier {

    /**
     * Captured once when the class loads. A default set later through HttpsURLConnection does not
     * affect this verifier.
     */
    private static final HostnameVerifier PLATFORM_VERIFIER =
            HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Verify that the host name is an acceptable match with
     * the server's authentication scheme.
     *
     * @param hostname the host name
     * @param session           SSLSession used on the connection to host
     * @return true if the host name is acceptable
     */
    @Override
    public boolean verify(String hostname, SSLSession session) {

        // A non-empty host name is accepted when it matches the server's certificate
        return hostname != null && hostname.length() > 0
                && PLATFORM_VERIFIER.verify(hostname, session);
    }
}
