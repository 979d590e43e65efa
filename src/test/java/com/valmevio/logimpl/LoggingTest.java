/*
 * Robolectric tests drive the static CollegeLogClient in its two output modes. With the Android
 * type, debug lines reach logcat, read back through ShadowLog, only once a ConfigStorage has been
 * built with debug on. With the crash type, lines go to the single file in the app's files/wlog
 * directory, which is read after flush, and the default uncaught-exception handler appends a crash
 * entry to that same file. The client's type and the debug flag outlive a test, so each test that
 * changes them sets them back at its end.
 */
package com.valmevio.logimpl;

import android.app.Application;
import android.util.Log;

import com.valmevio.cofigkit.kit.ConfigStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 5: logging through CollegeLogClient (logcat while debug, the WLog file), and the crash log
 * that the app's start sets up (LogLifecycle on AppStartEvent).
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @Test
    public void androidLogOnlyWhileDebug() {
        CollegeLogClient.setType(CollegeLogClient.TYPE_ANDROID);
        CollegeLogClient.useTag("T1").d("hidden");
        assertFalse(logged("hidden"));
        // Building a config with debug on is what lets the next d() call reach logcat; the call
        // above, made before it, has to stay out of the log.
        new ConfigStorage.ConfigBuilder().setIsDebug(true).createConfigStorage();
        CollegeLogClient.useTag("T1").d("shown %s", "hello");
        assertTrue(logged("shown hello"));
        // Turns debug off again so the next test starts from the same state as this one.
        new ConfigStorage.ConfigBuilder().setIsDebug(false).createConfigStorage();
    }

    @Test
    public void wlogFileAndCrash() throws Exception {
        CollegeLogClient.setType(CollegeLogClient.TYPE_WB_CRASH);
        // The bound tag is written into each later line in brackets, as "[user-7]".
        CollegeLogClient.bindUserTag("user-7");
        CollegeLogClient.useTag("PAGE").e("load failed: %s", "timeout");
        // Called before the file is read, so the line just logged is already in the file.
        CollegeLogClient.flush();
        String log = wlog();
        // The expected line has the level letter, the tag, a running number ([1] here, [2] for the
        // crash below), the user tag, and then the message with %s filled in.
        assertTrue(log, log.contains("E/PAGE [1] [user-7] load failed: timeout"));

        // This is the default handler at the time of the test; calling it directly runs the crash
        // path on this thread without a real crash.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        SecurityManager previous = System.getSecurityManager();
        // An empty checkPermission lets every other check pass, and a checkExit that throws keeps
        // the handler chain from ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (SecurityException e) {
            // Bugly's crash handler, after WLog's, ends the process as Android would
        } finally {
            // Puts back the earlier manager, even if the handler throws something other than
            // SecurityException.
            System.setSecurityManager(previous);
        }
        log = wlog();
        // The crash entry comes second in the file and still carries the user tag bound earlier.
        assertTrue(log, log.contains("[2] [user-7] crash in "));
        assertTrue(log, log.contains("java.lang.IllegalStateException: boom"));
        // The type is static, so the Android type is restored for the tests that follow.
        CollegeLogClient.setType(CollegeLogClient.TYPE_ANDROID);
    }

    @Test
    public void aPercentSignWithoutArgsIsLoggedAsWritten() throws Exception {
        CollegeLogClient.setType(CollegeLogClient.TYPE_WB_CRASH);
        // No arguments are passed, so the text must be logged as written; run through
        // String.format, a trailing '%' would throw.
        CollegeLogClient.useTag("PAGE").e("upload stopped at 50%").reset();
        CollegeLogClient.flush();
        String log = wlog();
        assertTrue(log, log.contains("upload stopped at 50%"));
        CollegeLogClient.setType(CollegeLogClient.TYPE_ANDROID);
    }

    /**
     * Reads the only file in files/wlog as UTF-8. It asserts there is exactly one file, so every
     * write in this class has to end up in the same file.
     */
    private static String wlog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File[] files = new File(app.getFilesDir(), "wlog").listFiles();
        assertEquals(1, files.length);
        return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Matches only DEBUG-level entries whose message equals the text in full, so an unformatted
     * "shown %s" would not count.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == Log.DEBUG && message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }
}
