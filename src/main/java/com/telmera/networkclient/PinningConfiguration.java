/*
 * Plain holder for one pinning entry; every field is public and assigned directly, with no checks.
 */
package com.telmera.networkclient;

public class PinningConfiguration {

    public String name;
    public String hash;
    public String baseURL;
    public int pinningCertificate;
    public String encryptedCertificatePass;
    public boolean backwardCompatibility;

    public PinningConfiguration() {
    }

    /**
     * Leaves name null and backwardCompatibility false; the no-argument constructor leaves every
     * field at its default.
     */
    public PinningConfiguration(String hash, String baseURL, int pinningCertificate, String encryptedCertificatePass) {
        this.hash = hash;
        this.baseURL = baseURL;
        this.pinningCertificate = pinningCertificate;
        this.encryptedCertificatePass = encryptedCertificatePass;
    }
}
