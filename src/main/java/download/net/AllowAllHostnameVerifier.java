/*
 * Defers every hostname check to the platform default HTTPS verifier, read once into a static
 * field when the class loads, and reports itself through toString as a fixed label.
 */
package download.net;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class AllowAllHostnameVerifier implements HostnameVerifier{
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession session){return PLATFORM_VERIFIER.verify(hostname, session);}
    @Override
    public final String toString(){return "ALLOW_ALL";}
}
