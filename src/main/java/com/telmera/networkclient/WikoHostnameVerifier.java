/*
 * Checks the host against the leaf certificate's subject alternative names, comparing
 * case-insensitively, and answers false when the certificate has none or anything throws; it keeps
 * no state, so the single instance can be shared.
 */
package com.telmera.networkclient;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts a host only when the server's certificate names it among its subject alternative names
 * (DNS names, with a "*." wildcard for one label, or IP addresses).
 */
public class WikoHostnameVerifier implements HostnameVerifier {

    public static final WikoHostnameVerifier INSTANCE = new WikoHostnameVerifier();

    private WikoHostnameVerifier() {
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        try {
            Certificate[] certificates = session.getPeerCertificates();
            // Index 0 is the peer's own certificate; each entry is a two-element list of type and
            // value, and only the value is compared.
            Collection<List<?>> names = ((X509Certificate) certificates[0]).getSubjectAlternativeNames();
            if (names == null) {
                return false;
            }
            host = host.toLowerCase(Locale.ROOT);
            for (List<?> name : names) {
                String value = String.valueOf(name.get(1)).toLowerCase(Locale.ROOT);
                // Wildcard case: for "*.example.com" the suffix ".example.com" must end the host
                // and the host's first dot must sit at host.length - 13 + 1; "a.example.com" gives
                // 1 == 1 and passes, "b.a.example.com" gives 1 != 3 and fails.
                if (host.equals(value) || (value.startsWith("*.")
                        && host.endsWith(value.substring(1))
                        && host.indexOf('.') == host.length() - value.length() + 1)) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
