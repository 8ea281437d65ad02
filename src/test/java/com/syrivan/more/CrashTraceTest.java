package com.syrivan.more;

import static com.syrivan.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.syrivan.AppHarness;
import com.syrivan.activity.MegafonActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * J35: the handler that BaseTabActivity's static block installs writes a crash's stack trace to a file and still
 * calls the handler that was there before. Its own sandbox (an extra instrumented package name that names no class),
 * so that the static block runs in this test, after the previous handler is in place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.syrivan.more.crashsandbox")
public class CrashTraceTest {

    @Test
    public void aCrashLeavesItsTraceInAFileAndReachesThePreviousHandler() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> previous = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        try {
            AppHarness.start(new Intent(app(), MegafonActivity.class));

            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/ru.evsaria.syrivan/errors");
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("the crash");
            }, "crashing");
            crash.start();
            crash.join();
            assertEquals("the crash", previous.get(0).getMessage());
            File[] files = dir.listFiles();
            assertEquals(1, files.length);
            assertTrue(files[0].getName().matches("syrivan_stack_trace_\\d{4}(_\\d\\d){5}\\.txt"));
            String trace = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
            assertTrue(trace, trace.startsWith("Thread: " + crash.getId() + ", crashing\n\nStack trace:"
                    + "java.lang.IllegalStateException: the crash\n\tat com.syrivan.more.CrashTraceTest"));

            // without mounted storage only the previous handler hears of it
            files[0].delete();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            crash = new Thread(() -> {
                throw new IllegalStateException("another");
            });
            crash.start();
            crash.join();
            assertEquals(2, previous.size());
            assertEquals(0, dir.listFiles().length);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
