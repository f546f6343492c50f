/*
 * Builds Volley request queues whose HTTPS connections are pinned to one server certificate when
 * one can be obtained. For an https host, getRequestQueue takes a certificate string from
 * SkyIDSettings, parses it and checks its dates, or else downloads the server's certificate over a
 * connection checked against the system CAs; createSSLSocketFactory then makes a factory that
 * trusts only that certificate. If no certificate or factory results, the queue falls back to a
 * stack that checks chains against the system CAs and host names with the default verifier. Plain
 * http hosts get Volley's default queue.
 */
package com.zennera.skyAnalytics.skyID.skyNet;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.zennera.skyAnalytics.skyID.skySettings.SkyIDSettings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Functionalities used to check the certificate and the connectivity with the host.
 */

public abstract class HttpsTrustManager implements X509TrustManager {

    /**
     * Empty issuer list returned by the trust managers built in getCustomSocketFactory; their
     * server check is delegated and does not read this array.
     */
    private static final X509Certificate[] _AcceptedIssuers = new X509Certificate[]{};


    /**
     * Initialize the queue
     *
     * @param context of the current application
     * @return RequestQueue
     */
    public static RequestQueue getRequestQueue(Context context, String _host) {
        RequestQueue requestQueue;
        if (_host.startsWith("http://")) {
            Log.e("HttpsTrustManager", "getRequestQueue .. http : " + _host);
            requestQueue = Volley.newRequestQueue(context);
        } else {
            // Uses the stored certificate string for this host when it parses and is in date;
            // otherwise it connects to the host, so this call can do network I/O.
            X509Certificate certificate = getValidX509Certificate(_host, SkyIDSettings.getX509Certificate(_host));
            SSLSocketFactory sslSocketFactory;
            Log.e("HttpsTrustManager", " getRequestQueue .. https config .. : " + _host);
            // The factory is built only when a certificate was found; a null certificate or a
            // factory that failed to build leads to the fallback stack.
            if ((certificate != null) && (null != (sslSocketFactory = createSSLSocketFactory(certificate)))) {
                Log.e("HttpsTrustManager", " getRequestQueue .. SecuredHurlStack : " + _host);
                // No URL rewriter, and the pinned factory, so every HTTPS connection from this
                // queue must reach the single certificate.
                requestQueue = Volley.newRequestQueue(context, new HurlStack(null, sslSocketFactory));
            } else {
                Log.e("HttpsTrustManager", " getRequestQueue .. NotSecuredHurlStack : " + _host);
                requestQueue = Volley.newRequestQueue(context, getNotSecuredHurlStack());
            }
        }
        return requestQueue;
    }

    /**
     * returns SSLSocketFactory after verifying the certificate
     */
    public static SSLSocketFactory createSSLSocketFactory(X509Certificate _certificate) {
        SSLSocketFactory sslSocketFactory = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            // An empty in-memory key store holds just this one certificate under alias ca, so the
            // trust managers built from it accept only server chains that use it as their trust
            // anchor.
            keyStore.setCertificateEntry("ca", _certificate);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            TrustManager[] tmfs = tmf.getTrustManagers();
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; a null SecureRandom lets
            // the provider choose its default.
            context.init(null, tmfs, null);

            sslSocketFactory = context.getSocketFactory();
        } catch (Exception e) {
        }


        // Null when any step threw, because the exception is discarded; getRequestQueue takes null
        // as the cue to fall back.
        return sslSocketFactory;
    }

    /**
     * Return the X509Certificate based on the certificate string if valid or downloads from the passed in host
     */
    public static X509Certificate getValidX509Certificate(String _host, String _certificate) {

        X509Certificate x509 = null;

        try {

            /* Get the checked X509 certificates from certificate string */
            x509 = getValidX509Certificate(_certificate);

            // A stored string that parses and is within its validity dates is used; only otherwise
            // is the host contacted.
            if (x509 != null) {
                Log.e("HttpsTrustManager", "getValidX509Certificate:: exists : " + _host);
            } else {
                // Network or handshake failures throw out of the download; the catch below turns
                // them into a null result.
                x509 = downloadCertificate(_host);

                if (x509 != null)
                    Log.e("HttpsTrustManager", "getValidX509Certificate::downloadCertificate : " + _host);
                else
                    Log.e("HttpsTrustManager", "getValidX509Certificate:: not valid " + _host);

            }


        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return x509;
    }

    /**
     * Returns a X509Certificate based on the string cache if it is able to do so and if it is valid
     */
    public static X509Certificate getValidX509Certificate(String _certificate) {
        X509Certificate x509Certificate = null;

        try {
            // getBytes uses the platform default charset, and the X.509 factory accepts PEM text
            // or DER bytes; a null string, a parse failure or a certificate outside its validity
            // period all yield null.
            InputStream inputStream = new ByteArrayInputStream(_certificate.getBytes());
            x509Certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(inputStream);
            // Compares the notBefore and notAfter dates with the current time and throws for an
            // expired or not-yet-valid certificate.
            x509Certificate.checkValidity();
        } catch (Exception exp) {
            x509Certificate = null;
        }

        return x509Certificate;
    }

    /**
     * Download x509 certificate based on given host
     */
    public static X509Certificate downloadCertificate(String _host) throws Exception {
        X509Certificate x509Certificate = null;

        URL url = new URL(_host);
        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
        // The handshake uses getCustomSocketFactory, so the server chain must pass the system CA
        // check before any certificate is read.
        con.setSSLSocketFactory(getCustomSocketFactory());
        con.connect();
        // The chain lists the server's own certificate first, so the loop takes the leaf and moves
        // to its issuers only when the leaf is expired.
        Certificate[] certificates = con.getServerCertificates();

        for (Certificate certificate : certificates) {
            if (certificate instanceof X509Certificate) {
                try {
                    ((X509Certificate) certificate).checkValidity(); // Se il certificato è scaduto, verrà lanciata un'eccezione
                    x509Certificate = (X509Certificate) certificate;
                    break;
                } catch (CertificateExpiredException e) {
                    // Expired entries are skipped; a not-yet-valid entry throws a different
                    // exception that leaves this method.
                    System.out.println("Certificate is expired");
                }
            } else {
                System.err.println("Unknown certificate type: " + certificate);
            }
        }

        // Null when no X.509 entry passed the date check.
        return x509Certificate;
    }


    /**
     * get hurl stack without a pinned certificate: the system's CAs and host name check apply
     */
    public static HurlStack getNotSecuredHurlStack() {
        // One factory serves the stack's connections: the system's trust store is read once.
        final SSLSocketFactory socketFactory = getCustomSocketFactory();
        // Overriding createConnection lets the stack apply the shared factory and a verifier to
        // each connection it opens.
        final HurlStack stack = new HurlStack() {
            @Override
            public HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection result = (HttpURLConnection) url.openConnection();
                // Plain HTTP connections are returned without any TLS settings.
                if (result instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) result).setSSLSocketFactory(socketFactory);
                    ((HttpsURLConnection) result).setHostnameVerifier(getCustomHostnameVerifier());
                }
                return result;
            }
        };

        return stack;
    }

    /**
     * get socket facoty checking server chains against the system's CAs
     */
    private static SSLSocketFactory getCustomSocketFactory() {
        // Any failure while building the context is printed and yields null.
        try {
            // Server chains are checked against the system's trusted CAs.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            // Takes the first trust manager from the default algorithm as an X509TrustManager and
            // captures it for the wrapper below.
            final X509TrustManager systemTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
            TrustManager[] trustManagers = new TrustManager[]{
                    new X509TrustManager() {

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return _AcceptedIssuers;
                        }

                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            // Delegation throws CertificateException for a chain the system does
                            // not trust, which aborts the TLS handshake.
                            systemTrustManager.checkServerTrusted(chain, authType);
                        }
                    }
            };

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Unlike createSSLSocketFactory, this context gets an explicit SecureRandom.
            sslContext.init(null, trustManagers, new SecureRandom());

            return sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * get the system's hostname verifier
     */
    private static HostnameVerifier getCustomHostnameVerifier() {
        // A new wrapper is made for each connection; it reads the default verifier only when
        // verifying, so a default set later also applies to stacks that already exist.
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };
    }

}
