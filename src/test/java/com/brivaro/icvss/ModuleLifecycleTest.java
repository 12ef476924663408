/*
 * Checks that each module's getInstance starts exactly one engine thread and hands out a core
 * instance, that close stops that thread and forgets the instance, and that the next getInstance
 * builds new objects. Engine threads are counted by scanning every live thread for
 * ICVSSEngineImpl, always against a count taken at the start of the test, so threads already
 * running do not count. A null listener must give a module with no instance and no lasting thread,
 * and the engine must keep running tasks after one throws.
 */
package com.brivaro.icvss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivaro.icvss.api.ICVSSDeviceInstance;
import com.brivaro.icvss.api.ICVSSUserInstance;
import com.brivaro.icvss.core.impl.CoreInstanceImpl;
import com.brivaro.icvss.core.impl.EngineTask;
import com.brivaro.icvss.core.impl.ICVSSEngineImpl;
import com.brivaro.icvss.module.DeviceModule;
import com.brivaro.icvss.module.UserModule;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opening and closing the SDK through its modules. */
@RunWith(RobolectricTestRunner.class)
public class ModuleLifecycleTest {

    private static int engineThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof com.brivaro.icvss.core.impl.ICVSSEngineImpl && t.isAlive()) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void userModuleOpensAndClosesTheCore() {
        int before = engineThreads();
        UserModule module = UserModule.getInstance(new Listener());
        ICVSSUserInstance first = module.getUserInstance();
        assertNotNull(first);
        assertEquals(before + 1, engineThreads());
        assertEquals(BuildInfo.versionName, first.getBrivaroSdkVersion());

        module.close();
        assertNull(module.getUserInstance());
        // This is compared at once after close, so it holds only if close waits for the engine
        // thread to end, not merely signals it.
        assertEquals(before, engineThreads());

        UserModule again = UserModule.getInstance(new Listener());
        assertNotSame(module, again);
        // The reopened module must build a new core rather than hand back the closed one.
        assertNotSame(first, again.getUserInstance());
        assertEquals(before + 1, engineThreads());
        again.close();
    }

    @Test
    public void deviceModuleOpensTheCoreInTheDeviceRole() throws Exception {
        DeviceModule module = DeviceModule.getInstance(new Listener());
        ICVSSDeviceInstance device = module.getDeviceInstance();
        assertNotNull(device);
        assertTrue(device instanceof CoreInstanceImpl);
        // roleType is private, so it is read by reflection, and String.valueOf compares only its
        // text form with DEVICE.
        java.lang.reflect.Field role = CoreInstanceImpl.class.getDeclaredField("roleType");
        role.setAccessible(true);
        assertEquals("DEVICE", String.valueOf(role.get(device)));
        module.close();
        assertNull(module.getDeviceInstance());
        DeviceModule again = DeviceModule.getInstance(new Listener());
        assertNotNull(again.getDeviceInstance());
        assertNotSame(device, again.getDeviceInstance());
        again.close();
    }

    @Test
    public void aFailedOpenIsNotKept() {
        int before = engineThreads();
        UserModule failed = UserModule.getInstance(null);
        // The failed open gives a module without an instance, and its close must still return
        // normally. The engine count below shows it left no thread behind.
        assertNull(failed.getUserInstance());
        failed.close();
        UserModule module = UserModule.getInstance(new Listener());
        assertEquals(before + 1, engineThreads());
        module.close();

        DeviceModule failedDevice = DeviceModule.getInstance(null);
        assertNull(failedDevice.getDeviceInstance());
        failedDevice.close();
        DeviceModule device = DeviceModule.getInstance(new Listener());
        assertEquals(before + 1, engineThreads());
        device.close();
    }

    @Test
    public void aTaskThatThrowsLeavesTheEngineRunning() throws Exception {
        ICVSSEngineImpl engine = new ICVSSEngineImpl();
        engine.start();
        CountDownLatch ran = new CountDownLatch(1);
        engine.scheduleTask(new EngineTask() {
            public void run() { throw new IllegalStateException("task failed"); }
            public String getName() { return "throws"; }
        });
        // The latch is counted down only if the engine went on to this task after the first one
        // threw.
        engine.scheduleTask(new EngineTask() {
            public void run() { ran.countDown(); }
            public String getName() { return "runs"; }
        });
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        engine.shutdown();
        // join waits for the thread to end, so a later engineThreads call cannot count it.
        engine.join();
    }
}
