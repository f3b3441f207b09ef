package com.evsafen.sdk.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    private static final String ALGORITHM_NAME = "MD5";

    /**
     * Returns the MD5 of the string as 32 lowercase hex characters.
     */
    public static String md5Hex(String str) {
        // Create MessageDigest instance for MD5
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(ALGORITHM_NAME);
        } catch (NoSuchAlgorithmException e) {
            Logger.error(ALGORITHM_NAME, "Exception while encrypting to md5", e);
        }

        //Add str to digest
        md.update(str.getBytes());

        //Get the hash's bytes
        byte[] bytes = md.digest();

        //Convert the hash to a hexadecimal string, left-padded with zeros to 32 characters
        BigInteger bi = new BigInteger(1, bytes);
        // BigInteger drops leading zeros. A digest whose first byte is 0x0f prints as 31
        // characters starting with "f", and the loop below restores the missing "0".
        String hashText = bi.toString(16);
        while (hashText.length() < 32) {
            hashText = "0" + hashText;
        }
        return hashText;
    }
    /**
     * Verify the updateFile integrity by calculating and comparing the supplied {@code md5Hex}.
     *
     * @param md5Hex the supplied md5 digest
     * @param updateFile   the updateFile that digest is calculated on
     */
    public static boolean verifyMd5(String md5Hex, File updateFile) {
        boolean verified = false;
        // An empty digest string or a null file gives false instead of an exception.
        if (TextUtils.isEmpty(md5Hex) || updateFile == null) {
            Logger.error(ALGORITHM_NAME, "MD5 string empty or updateFile null");
        } else {
            String calculatedDigest = md5File(updateFile);
            if (calculatedDigest == null) {
                Logger.error(ALGORITHM_NAME, "calculatedDigest null");
            } else {
                Logger.verbose(ALGORITHM_NAME, "Calculated digest: " + calculatedDigest);
                Logger.verbose(ALGORITHM_NAME, "Provided digest: " + md5Hex);
                // Case-insensitive, so an uppercase digest that is supplied still matches the
                // lowercase result.
                verified = calculatedDigest.equalsIgnoreCase(md5Hex);
            }
        }
        return verified;
    }

    /**
     * Calculate the MD5/128 digest of file
     *
     * @param file the file to use to calculate the digest
     * @return hexadecimal string of the digest, or null if it could not be calculated
     */
    public static String md5File(File file) {
        // Returns null when the digester or the stream cannot be obtained. An error while reading
        // is thrown instead.
        MessageDigest digester;
        try {
            digester = MessageDigest.getInstance(ALGORITHM_NAME);
        } catch (NoSuchAlgorithmException e) {
            Logger.error(ALGORITHM_NAME, "Exception while getting digest", e);
            return null;
        }

        InputStream is;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Logger.error(ALGORITHM_NAME, "Exception while getting FileInputStream", e);
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;
        try {
            // read returns -1 at end of file, which ends the loop. Reads in 8192-byte chunks keep
            // memory use flat for large files.
            while ((read = is.read(buffer)) > 0) {
                digester.update(buffer, 0, read);
            }
            byte[] digest = digester.digest();
            BigInteger bi = new BigInteger(1, digest);
            String output = bi.toString(16);
            // Left-pads to 32 characters with zeros, the same rule as in md5Hex, e.g. "f1…" of 31
            // characters becomes "0f1…".
            output = String.format("%32s", output).replace(' ', '0');
            return output;
        } catch (IOException e) {
            // Unlike a failure to open, a read failure escapes as an unchecked exception.
            // verifyMd5 does not catch it.
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                // Runs on every path once the stream is open, including after the rethrow.
                is.close();
            } catch (IOException ex) {
                Logger.error(ALGORITHM_NAME, "Exception on closing MD5 input stream", ex);
            }
        }
    }
}
