package stubs.login;

import android.content.Context;

import com.dortefen.uc.RsaCryptService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in, under Robolectric, for the native methods of RsaCryptService (its library
 * libcom_dortefen_uc_rsa is not served by any registry); the rest of RsaCryptService runs as
 * written. Registered with com.dortefen.uc instrumented in
 * src/test/resources/com/dortefen/robolectric.properties.
 */
@Implements(RsaCryptService.class)
public class ShadowRsaCryptService {

    @Implementation
    protected static byte[] encrypt(byte[] plainText, int length) throws Exception {
        byte[] plain = new byte[length];
        System.arraycopy(plainText, 0, plain, 0, length);
        return RsaStandIn.encrypt(plain);
    }

    @Implementation
    protected static void init(Context context) {
    }

    @Implementation
    protected static String version() {
        return "stand-in";
    }
}
