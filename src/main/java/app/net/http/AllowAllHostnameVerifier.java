package app.net.http;

import app.util.Defaults;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class AllowAllHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        int defaultCode = Defaults.DEFAULT_CODE;
        return true;
    }
}
