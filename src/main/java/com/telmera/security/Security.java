package com.telmera.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.telmera.utils.LogUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Signing certificate fingerprints, digests and the DES decryption the backend client uses.
 */
public class Security {

    private static final String TAG = "Security";

    /**
     * SHA-1 fingerprint of this app's signing certificate, as "AB:CD:..." upper-case hex.
     */
    public static String getCertificateSHA1Fingerprint(Context context) {
        return getCertificateSHA1Fingerprint(context, context.getPackageName());
    }

    /**
     * SHA-1 fingerprint of the named package's signing certificate, as "AB:CD:..." upper-case hex,
     * or null when the package or its certificate can't be read.
     */
    public static String getCertificateSHA1Fingerprint(Context context, String packageName) {
        byte[] certificate = getCertificate(context, packageName);
        if (certificate == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest("SHA-1", certificate)) {
            if (sb.length() > 0) sb.append(':');
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * The key hash of this app's signing certificate: Base64 of its SHA-1 digest.
     */
    public static String getKeystoreHash(Context context) {
        byte[] certificate = getCertificate(context, context.getPackageName());
        return certificate == null ? null : encodeBase64(digest("SHA-1", certificate));
    }

    @SuppressWarnings("deprecation")
    private static byte[] getCertificate(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            return signatures == null || signatures.length == 0 ? null : signatures[0].toByteArray();
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "getCertificate: " + packageName, e);
            return null;
        }
    }

    public static String encodeBase64(String value) {
        return encodeBase64(value.getBytes(StandardCharsets.UTF_8));
    }

    public static String encodeBase64(byte[] value) {
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }

    /**
     * Decrypts Base64 DES cipher text; the key is the first 8 bytes of the secret's SHA-1.
     */
    public static String decryptDES(String secret, String encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        DESKeySpec keySpec = new DESKeySpec(Arrays.copyOf(digestSHA1(secret), 8));
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
        byte[] plain = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
        return new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * MD5 of the text as lower-case hex.
     */
    public static String digestMD5(String value) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest("MD5", value.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static byte[] digestSHA1(String value) {
        return digest("SHA-1", value.getBytes(StandardCharsets.UTF_8));
    }

    public static String randomUUID() {
        return UUID.randomUUID().toString();
    }

    private static byte[] digest(String algorithm, byte[] value) {
        try {
            return MessageDigest.getInstance(algorithm).digest(value);
        } catch (Exception e) {
            throw new IllegalStateException(algorithm, e);
        }
    }
}
