package dorlaren.android.customer.map.remote;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes the key that signs each request: the user name encrypted with AES under a key derived
 * from the server's date key, written as hex so that it can go into a URL as it is.
 */
public class AESEncryptor {

    public static String getEncryptedKey(String tdsUser, String dateKey) throws GeneralSecurityException,
                                                                              IOException {
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(dateKey.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, 0, 16, "AES"));
        byte[] encrypted = cipher.doFinal(tdsUser.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : encrypted) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
