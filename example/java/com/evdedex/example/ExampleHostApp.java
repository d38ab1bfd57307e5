package com.evdedex.example;

import android.app.Application;

import com.evdedex.infra.Infra;
import com.evdedex.infra.log.LPLog;
import com.evdedex.infra.log.LogLevel;
import com.evdedex.infra.log.TestLoggingDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example host app: does what an app that embeds the SDK does, under Robolectric, and prints
 * what each step returned. Run it with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {

    private static void print(String step, Object result) {
        System.out.println("[example] " + step + ": " + result);
    }

    @Test
    public void run() {
        LPLog.INSTANCE.setLoggingDelegate(new TestLoggingDelegate());
        LPLog.INSTANCE.setLoggingLevel(LogLevel.DEBUG);

        Application app = RuntimeEnvironment.getApplication();
        Infra.instance.init(app);
        print("init", "application context " + Infra.instance.getApplicationContext().getPackageName());
    }
}
