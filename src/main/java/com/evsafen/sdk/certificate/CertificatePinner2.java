/*
 * Holds the pin list written by the build-property injector and splits it into normalised hashes.
 */
package com.evsafen.sdk.certificate;

import com.evsafen.standardwormpex.annotation.AcceptProp;

/**
 * 证书锁定: 服务端证书的SHA-256(DER编码, 小写十六进制), 构建时配置, 多个以","分隔
 */
public class CertificatePinner2 {

    @AcceptProp(name = "CERTIFICATE_SHA256_PINS")
    public static String pins;

    public static String[] getCertificateHashes() {
        // Null or blank input gives an empty array.
        if (pins == null || pins.trim().length() == 0) {
            return new String[0];
        }
        // split drops trailing empty pieces, but ",ab" keeps an empty first entry; "AB , Cd" gives
        // ["ab", "cd"].
        String[] hashes = pins.split(",");
        for (int i = 0; i < hashes.length; i++) {
            hashes[i] = hashes[i].trim().toLowerCase();
        }
        return hashes;
    }
}
