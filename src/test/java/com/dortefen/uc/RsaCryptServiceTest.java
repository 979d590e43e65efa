/*
 * Checks that RsaCryptService.encryptText returns a non-empty ciphertext that hides the plain text
 * and that RsaStandIn.decrypt turns back into it, and that empty input gives an empty string. It
 * then runs an account-password login through LoginClient on a Robolectric activity. It reads the
 * parameters PassportServer recorded for the login path, so the encryption is checked inside the
 * request and not only on its own.
 */
package com.dortefen.uc;

import static com.dortefen.loginsdk.LoginTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dortefen.loginsdk.LoginTestSupport;
import com.dortefen.loginsdk.external.LoginClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.login.PassportServer;
import stubs.login.RsaStandIn;

/**
 * Job 4: RsaCryptService encrypts what the login request sends, and the passport can decrypt it.
 */
@RunWith(RobolectricTestRunner.class)
public class RsaCryptServiceTest {

    @Test
    public void loginRequestCarriesDecryptablePassword() throws Exception {
        PassportServer server = LoginTestSupport.server();
        String cipher = RsaCryptService.encryptText("pass1234");
        assertFalse(cipher.isEmpty());
        assertFalse(cipher.contains("pass1234"));
        assertEquals("pass1234", RsaStandIn.decrypt(cipher));
        assertEquals("", RsaCryptService.encryptText(""));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(LoginClient.requestLoginWithAccountPassword(activity, "13800138000", "pass1234"));
        // The login request is sent asynchronously, so the recorded parameters exist only after
        // the server has handled it; reading them sooner would give null.
        waitFor(() -> server.lastParams("/login/app/dologin") != null);
        String sent = server.lastParams("/login/app/dologin").get("password");
        assertNotEquals("pass1234", sent);
        assertEquals("pass1234", RsaStandIn.decrypt(sent));
        // the device fingerprint of every request is encrypted the same way
        assertTrue(RsaStandIn.decrypt(server.lastParams("/login/app/dologin").get("rsafingerpoint")) != null);
        // Waits until LoginClient reports a logged-in state, which shows the encrypted request
        // also completes the login.
        waitFor(LoginClient::isLogin);
    }
}
