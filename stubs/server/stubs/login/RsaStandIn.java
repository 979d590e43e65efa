package stubs.login;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Stand-in for the RSA of the login SDK's native library (libcom_dortefen_uc_rsa, not served by any
 * registry; RsaCryptService's native encrypt): RSA/ECB/PKCS1 with a fixed 1024-bit key pair made
 * for the stand-ins, the text cut into 117-byte blocks, the cipher text written as hex. The
 * passport stand-in holds the private key and decrypts with decrypt().
 */
public final class RsaStandIn {
    static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCynszM9/R9r3V/JHZv7A2ikgXN73jjGvx5g8uaoKHhwAQAY1JvOCDJQUPDm5VlC+54Rtm6bqjlbO9hzvgOZ0StMGn7F1K9qw7aeLcyLwg1pwcpJyI2MpLAVV8ib6ha3i7AODESm9+fudaYTQ4o/d4/+1bMy12ehvmYPn960fHTbwIDAQAB";
    private static final String PRIVATE_KEY = "MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgEAAoGBALKezMz39H2vdX8kdm/sDaKSBc3veOMa/HmDy5qgoeHABABjUm84IMlBQ8OblWUL7nhG2bpuqOVs72HO+A5nRK0wafsXUr2rDtp4tzIvCDWnByknIjYyksBVXyJvqFreLsA4MRKb35+51phNDij93j/7VszLXZ6G+Zg+f3rR8dNvAgMBAAECgYAT53w87viQtOer9l04VZ6jWhBJhYD8FbrCs7wRjAreBC6t+GNsP13v71TkzEaWjwDQ6FxE2SX7AuueA5lCyaEuV0CAHsbyUnkda1KzqWfoNjVA7CddBeAUH4hrzxJTtgr/W44lI1kOPVMSerxnBpEbH3vfiLe362+iPkE+igakyQJBAPhZU6gVRwdQpIpD04TMOHETTi14kqroqvuvx5VPJmVoWuUXnWUorz5VpoWS3M5N1fM2MWrFQuhpE+LnyDGTMWsCQQC4H4n6t8x47TjTWYAaUT7K/Hle0ZghBb/44a46tRbfh1rBAu3IUo8Wv1AC5wb0fk1WOl7+VGaV/e6cUgR34DMNAkEAvCZYtcfg9w7GiaXXMw3RWQGKQfLOE0OQfnvu1hSP/1XvPw8EBKatFamoLhxUwsu/YrJVABIQnak2ErsNNVnRnwJBAKLtBaOd0ImRIJ+kqv6etfnYv21v+jX+aIlK6ml4pOzXUS9J8C87HvL6B0sKM9VVjgmnTTewZ7aCJQqeaOXKtmECQBqsM0GxRq1ctii/mnGbxpHsJF75gsUuzIzzcKpxnSJphVG0H6JyW4bfmCoFkMyOOr7zD0/Yag4gwJkoQMJCo1I=";

    private RsaStandIn() {
    }

    public static byte[] encrypt(byte[] plain) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < plain.length; i += 117) {
            int len = Math.min(117, plain.length - i);
            for (byte b : cipher.doFinal(plain, i, len)) {
                hex.append(String.format("%02x", b & 0xff));
            }
        }
        return hex.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The clear text of a hex cipher text made by encrypt; null when it is not one.
     */
    public static String decrypt(String hex) {
        try {
            if (hex == null || hex.isEmpty() || hex.length() % 256 != 0) {
                return null;
            }
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < hex.length(); i += 256) {
                byte[] block = new byte[128];
                for (int j = 0; j < 128; j++) {
                    block[j] = (byte) Integer.parseInt(hex.substring(i + j * 2, i + j * 2 + 2), 16);
                }
                out.write(cipher.doFinal(block));
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
