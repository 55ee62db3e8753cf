package com.telmera.sharedpreferencesprovider.partners;

/**
 * A partner app allowed to log tracking events: its package and the SHA-1 of its signing
 * certificate, as hex.
 */
public class ConfigPartner {

    private final String mPackageName;
    private final String mCertificateHash;

    public ConfigPartner(String packageName, String certificateHash) {
        mPackageName = packageName;
        mCertificateHash = certificateHash;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getCertificateHash() {
        return mCertificateHash;
    }
}
