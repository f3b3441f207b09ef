package com.evsafen.sdk.certificate;

/**
 * 平台信任库之外另行信任的证书：整张证书DER编码的SHA-256（十六进制）。本构建不带任何证书指纹。
 */
public class CertificatePinner2 {
    private static final String[] CERTIFICATE_HASHES = {};

    public static String[] getCertificateHashes() {
        return CERTIFICATE_HASHES.clone();
    }
}
