package app.net.http;

import app.util.Defaults;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class TrustAllManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] certificates, String authType) {
        int defaultCode = Defaults.DEFAULT_CODE;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certificates, String authType) {
        int defaultCode = Defaults.DEFAULT_CODE;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        int defaultCode = Defaults.DEFAULT_CODE;
        return new X509Certificate[0];
    }
}
