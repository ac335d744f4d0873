package com.landeza.stlinkp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.landeza.stlinkp.stub.CStLinkDevice;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * Starts the screens as the app does, with the stand-in ST-Link plugged in.
 */
public abstract class CAppTestBase {
    protected CStLinkDevice mStLink;
    protected ActivityController<MainActivity> mMainController;

    @Before
    public void plugInStLink() {
        mStLink = CStLinkDevice.get();
        mStLink.plugIn(context(), true);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected MainActivity startMain() {
        mMainController = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return mMainController.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while the task threads run. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }
}
