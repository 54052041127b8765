/*
 * Wraps a TLS socket factory so that each socket it creates has its enabled protocols narrowed to
 * those whose names lack "SSL". Below Android 5.0, each socket also gets a wider cipher-suite
 * list. A static initializer probes one default socket to build both lists, and the constructor
 * builds the underlying factory from the given trust manager. Each createSocket overload delegates
 * to that factory and then passes the socket through upgradeTLS. intiSSL pairs the factory with
 * the platform's default X509 trust manager and hands the resulting OkHttpClient to OkHttpUtils.
 */
package com.zhy.http.okhttp.https;

import android.os.Build;

import com.zhy.http.okhttp.OkHttpUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * 只启用 TLS 协议（剔除 SSL 协议）的 SSLSocketFactory
 *
 */
public class SSLSocketFactoryCompat extends SSLSocketFactory {
    /**
     * Shared by all instances, set once in the static block and read by upgradeTLS; it stays null
     * if the probe socket is null.
     */
    static String[] protocols;
    /**
     * Filled only when SDK_INT is below LOLLIPOP; otherwise it stays null, and both cipher-suite
     * getters below return that value as is.
     */
    static String[] cipherSuites;

    static {
        try {
            // An unconnected probe socket from the platform default factory, used only to read its
            // supported protocols and its supported and enabled cipher suites.
            SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
            if (socket != null) {
                List<String> endabled = new LinkedList<>();
                for (String protocol : socket.getSupportedProtocols()) {
                    //剔除含“SSL”的协议
                    if (!protocol.toUpperCase().contains("SSL")) {
                        endabled.add(protocol);
                    }
                }
                // Example: supported {SSLv3, TLSv1, TLSv1.2} leaves {TLSv1, TLSv1.2}; the
                // uppercase check also drops lowercase names such as sslv3.
                protocols = endabled.toArray(new String[endabled.size()]);

                //Android 5.0 以下：在默认启用的密码套件之外，加入设备支持的这些密码套件
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    List<String> cipherSuitesWeak = Arrays.asList("TLS_RSA_WITH_AES_256_GCM_SHA384",
                            "TLS_RSA_WITH_AES_128_GCM_SHA256",
                            "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
                            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
                            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
                            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
                            "TLS_ECHDE_RSA_WITH_AES_128_GCM_SHA256",
                            "TLS_RSA_WITH_3DES_EDE_CBC_SHA",
                            "TLS_RSA_WITH_AES_128_CBC_SHA",
                            "TLS_RSA_WITH_AES_256_CBC_SHA",
                            "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
                            "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
                            "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
                            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA");

                    List<String> availableCipherSuites = Arrays.asList(socket.getSupportedCipherSuites());
                    HashSet cipherSuitesSets = new HashSet<String>(cipherSuitesWeak);
                    // Keeps only the listed suites the device actually supports, so
                    // setEnabledCipherSuites is later given names the socket accepts.
                    cipherSuitesSets.retainAll(availableCipherSuites);
                    // Adds the suites the device already enables by default, so the result is the
                    // default set plus supported extras; the set drops duplicates and has no fixed
                    // order.
                    cipherSuitesSets.addAll(new HashSet<>(Arrays.asList(socket.getEnabledCipherSuites())));

                    cipherSuites = (String[]) cipherSuitesSets.toArray(new String[cipherSuitesSets.size()]);
                }
            }
        } catch (IOException e) {
            // A failure to create the probe socket surfaces as a RuntimeException while the class
            // is initialised.
            throw new RuntimeException(e);
        }
    }

    private SSLSocketFactory defaultFactory;

    public SSLSocketFactoryCompat(X509TrustManager tm) {
        SSLContext context;
        try {
            context = SSLContext.getInstance("TLS");
            // Null key managers and a null SecureRandom select the provider defaults, and a null
            // tm likewise makes the context use the default trust managers.
            context.init(null, tm != null ? new X509TrustManager[]{tm} : null, null);

            defaultFactory = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // Any failure to obtain or initialise the TLS context is raised as an AssertionError.
            throw new AssertionError();
        }

    }

    /**
     * Applies the shared lists to one socket; each list is skipped while null, so the socket keeps
     * the delegate's own settings.
     */
    private void upgradeTLS(SSLSocket ssl) {
        if (protocols != null) {
            ssl.setEnabledProtocols(protocols);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && cipherSuites != null) {
            ssl.setEnabledCipherSuites(cipherSuites);
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return cipherSuites;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return cipherSuites;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the existing socket s; autoClose decides whether closing the TLS socket
        // also closes s.
        Socket ssl = defaultFactory.createSocket(s, host, port, autoClose);
        // The instanceof check lets a non-SSL socket from the delegate pass through unchanged.
        if (ssl instanceof SSLSocket) upgradeTLS((SSLSocket) ssl);
        return ssl;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        Socket ssl = defaultFactory.createSocket(host, port);
        if (ssl instanceof SSLSocket) upgradeTLS((SSLSocket) ssl);
        return ssl;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        Socket ssl = defaultFactory.createSocket(host, port, localHost, localPort);
        if (ssl instanceof SSLSocket) upgradeTLS((SSLSocket) ssl);
        return ssl;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket ssl = defaultFactory.createSocket(host, port);
        if (ssl instanceof SSLSocket) upgradeTLS((SSLSocket) ssl);
        return ssl;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket ssl = defaultFactory.createSocket(address, port, localAddress, localPort);
        if (ssl instanceof SSLSocket) upgradeTLS((SSLSocket) ssl);
        return ssl;
    }

    /**
     * Builds a client whose HTTPS connections go through this factory, using the platform's
     * default certificate checks.
     */
    private void intiSSL() {
        //使用系统默认的证书校验
        X509TrustManager trustManager;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore initialises the factory from the system's default trusted
            // certificates.
            factory.init((KeyStore) null);
            // Takes the first returned manager and casts it to X509TrustManager, which OkHttp also
            // needs alongside the factory.
            trustManager = (X509TrustManager) factory.getTrustManagers()[0];
        } catch (GeneralSecurityException e) {
            throw new AssertionError();
        }
        SSLSocketFactoryCompat sslSocketFactoryCompat = new SSLSocketFactoryCompat(trustManager);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .sslSocketFactory(sslSocketFactoryCompat, trustManager)
                .build();
        // Passes the finished client to OkHttpUtils.initClient.
        OkHttpUtils.initClient(okHttpClient);
    }

}
