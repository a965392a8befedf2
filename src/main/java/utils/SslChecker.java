/*
 * On an SSL error, builds a socket factory that trusts only the CA file at caPath, then on a new
 * thread connects to the failing URL's host and port and completes a TLS handshake. The outcome is
 * posted to the main looper, where the X5 SslErrorHandler is told to proceed on success or cancel
 * on any IOException. Errors loading the CA file are thrown to verify's caller before any thread
 * starts, leaving the handler unanswered by this method.
 */
package utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.tencent.smtt.export.external.interfaces.SslErrorHandler;

import common.AppConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

//SSL错误时，只信任配置的CA证书再与网站握手一次：通过则继续加载，否则取消
public class SslChecker {
    public static String getCertPath() {
        return AppConfig.CA_CERT_PATH;
    }

    public void verify(SslErrorHandler handler, String url, Context context, String caPath) throws GeneralSecurityException, IOException {
        SSLSocketFactory factory = trustingOnly(caPath);
        Uri uri = Uri.parse(url);
        Handler mainHandler = new Handler(context.getMainLooper());
        new Thread(() -> {
            boolean trusted;
            try (SSLSocket socket = (SSLSocket) factory.createSocket(uri.getHost(), uri.getPort() == -1 ? 443 : uri.getPort())) {
                socket.startHandshake();
                trusted = true;
            } catch (IOException ex) {
                trusted = false;
            }
            // Copied into a final local so the posted lambda can capture it.
            boolean proceed = trusted;
            mainHandler.post(() -> {
                if (proceed)
                    handler.proceed();
                else
                    handler.cancel();
            });
        }).start();
    }

    private static SSLSocketFactory trustingOnly(String caPath) throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading null creates an empty store, so the CA added below is its only trusted entry.
        store.load(null, null);
        try (InputStream in = new FileInputStream(caPath)) {
            store.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trustManagers.getTrustManagers(), null);
        return ssl.getSocketFactory();
    }
}
