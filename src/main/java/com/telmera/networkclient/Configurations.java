package com.telmera.networkclient;

import com.telmera.security.Security;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class Configurations {

	private static Configurations mInstance = null;

    private HashMap<String, PinningConfiguration> mConfigurations = new HashMap<>();

	public static Configurations getInstance() {
		if (mInstance == null)
			mInstance = new Configurations();
		return mInstance;
	}

	private Configurations() {
	}
	
	public PinningConfiguration getConfiguration(String hash, String baseUrl) throws Exception {
        String key = computeKey(hash, baseUrl);
        PinningConfiguration cfg = mConfigurations.get(key);
        if (cfg == null) {
            throw new Exception("Please define your PinningConfiguration Configurations.getInstance().addConfiguration()");
        }
		return cfg;
	}

    private String computeKey(String hash, String baseUrl) {
        try {
            baseUrl = new URL(baseUrl).getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        String key = hash + baseUrl;
        return Security.digestMD5(key);
    }

    /**
     * Add configuration for hash / baseURL and backwardCompatibility FALSE
     * @param hash a 40 char hash code
     * @param baseURL the url used by the client
     * @param pinningCertificate certificate pem raw
     * @param encryptedCertificatePass password of the certificate
     */
	public void addConfiguration(String name, String hash, String baseURL, int pinningCertificate, String encryptedCertificatePass) {
        addConfiguration(name, hash, baseURL, pinningCertificate, encryptedCertificatePass, false);
	}

    /**
     * Add configuration for hash / baseURL
     * @param hash a 40 char hash code
     * @param baseURL the url used by the client
     * @param pinningCertificate certificate pem raw
     * @param encryptedCertificatePass password of the certificate
     * @param backwardCompatibility backward compatibility were the hash ky is used instead of the hash from the .apk
     */
    @SuppressWarnings("WeakerAccess")
    public void addConfiguration(String name, String hash, String baseURL, int pinningCertificate, String encryptedCertificatePass, boolean backwardCompatibility) {
        PinningConfiguration cfg = new PinningConfiguration();
        cfg.name = name;
        cfg.hash = hash;
        cfg.baseURL = baseURL;
        cfg.pinningCertificate = pinningCertificate;
        cfg.encryptedCertificatePass = encryptedCertificatePass;
        cfg.backwardCompatibility = backwardCompatibility;

        String key = computeKey(hash, baseURL);
        mConfigurations.put(key, cfg);
    }
}
