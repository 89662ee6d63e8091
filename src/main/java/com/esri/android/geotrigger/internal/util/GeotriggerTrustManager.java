package com.esri.android.geotrigger.internal.util;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Implementation of <code>X509TrustManager</code> that performs certificate pinning.
 *
 * @hide
 */
public class GeotriggerTrustManager implements X509TrustManager {

    /**
     * Tag for this class
     */
    private static final String TAG = "GeotriggerTrustManager";

    /**
     * BigInteger-encoded public key of the pre-Heartbleed X.509 certificate of the Geotrigger API.
     */
    private static final String PRE_HEARTBLEED_PUBKEY = "30820122300d06092a864886f70d01010105000382010f003082010a0282010100ce27e646f6389a25f6fbff149759f94d6fc341dfd67b8210faa402284ffa0f01dadde8ace582a4275bf79231c29a1709b73b74039620a5d54f5b0404117ce8e11bfb7b559f40799adc360e58a53ca4000264755d58823a085c8c7456fa099be674da9efdd2941995149070e827e0242f936d8a0f7bec2e8995310dc798631a13dc1fda8dcf968946187762872173a4fc172daa0a5098b5ea2cad412a44836603c67597e71771a09ae6a03fb3f256a4b2973ddbfb7ccdab259c14bfa3e940afa197cdfe505a6f6a396ada847bcbbe78c1ef4fedc2a521bb9cd4432475936074e59aa683eb5da549e6ec57500dd1f5a13379b66b1964bb71cb9c2fe56d9e9ad66f0203010001";

    /**
     * BigInteger-encoded public key of the post-Heartbleed X.509 certificate of the Geotrigger API.
     */
    private static final String POST_HEARTBLEED_PUBKEY = "30820122300d06092a864886f70d01010105000382010f003082010a0282010100ae638e47ae72ba51a1072aca6baf2a80edd31f115c6d1ec5b26832e54c6c18a9105309077fd073f3fffb698d0536b2246e32dc099228aaac5b410c2a8ec30c174fda69ec1e27694d792415b2e9e20abb1bb9958884dc316d838340b3d469a388997fae5e5f93e037a5498564477cb824015c2ddf2f9550f74b36a1cb3c4721ae92e4d11102ceab7fb9f18cbef9066c8c5c8932b5ab20a6f6c71d64ffcffe79acf27d46959370edbaedefcfaa13a8aef5fc5b6f80222ecc16a5a48c3b349958a55c47ad13d2a6be2c2ed71a3ee8efb30b6c4e4fcfa52fbfa9e3c72a1a83f3f9fc209780133a84639d84f3fd11d026349a9abe085627d48dc7c7e7ac19ece035b90203010001";

    /**
     * Set of public keys that will be accepted, stored as hex-encoded strings.
     */
    private static final Set<String> mPins = new HashSet<String>() {
        {
            // Pins are compared as hex strings in exactly the form checkServerTrusted produces.
            // Either key is accepted.
            add(PRE_HEARTBLEED_PUBKEY);
            add(POST_HEARTBLEED_PUBKEY);
        }
    };

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        throw new UnsupportedOperationException("checkClientTrusted is not supported.");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        throw new UnsupportedOperationException("getAcceptedIssuers is not supported.");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null) throw new IllegalArgumentException("X509Certificate array is null");
        // A null or empty chain is rejected with IllegalArgumentException rather than
        // CertificateException.
        if (chain.length <= 0) throw new IllegalArgumentException("X509Certificate array is empty");
        // Only a server whose certificate holds an RSA key is accepted, whatever the key exchange
        // (RSA, DHE_RSA, ECDHE_RSA), and the cast of the leaf key to RSAPublicKey below relies on this.
        if (!(chain[0].getPublicKey() instanceof RSAPublicKey)) throw new CertificateException("Auth type is not RSA");

        try {
            // The chain must first pass the platform's default trust store check. Pinning is added
            // on top of that check, not used in its place.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            // Passing a null KeyStore makes the factory use the system's default trusted
            // certificates.
            tmf.init((KeyStore) null);
            for (TrustManager trustManager : tmf.getTrustManagers())
                ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
        } catch (Exception e) {
            // Any failure from the default check, including a runtime exception, surfaces as a
            // CertificateException.
            throw new CertificateException(e);
        }

        /*
         * Pin the public key of the server certificate against the hardcoded list of keys.
         */
        RSAPublicKey pubkey = (RSAPublicKey) chain[0].getPublicKey();
        // The leaf certificate's encoded public key is turned into unsigned hex. BigInteger drops
        // leading zero nibbles, so bytes 0x0a 0xbc become "abc", and the pins must be stored in
        // the same form.
        String encoded = new BigInteger(1 /* positive */, pubkey.getEncoded()).toString(16);

        // The pin check covers only chain[0], the server's own certificate.
        if (!mPins.contains(encoded))
            throw new CertificateException("Unable to verify the identity of the remote server.");
    }
}
