package app.core.download.net;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * The TLS socket factory shared by download connections, made once.
 */
public class SslSocketFactories {

    public static SSLSocketFactory socketFactory;

    public static synchronized SSLSocketFactory getSocketFactory() throws GeneralSecurityException {
        if (socketFactory == null) {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            socketFactory = context.getSocketFactory();
        }
        return socketFactory;
    }
}
