package jdev;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: boots MicroEmulator headless (resizable 240x320 device, memory RMS) once per JVM,
 * starts jdev.CatMID in it and sends key presses through the emulator's display.
 */
final class Emulator {
  private static CatMID midlet;

  /** Starts CatMID once and waits until its canvas is shown. */
  static synchronized void start() {
    if (midlet != null) {
      return;
    }
    System.setProperty("java.awt.headless", "true");
    Headless.main(new String[] {"--device", "org/microemu/device/resizable/device.xml",
        "--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", "jdev.CatMID"});
    waitFor("CatMID.canvas shown", () -> CatMID.canvas != null && CatMID.canvas.isShown());
    midlet = CatMID.app;
  }

  /** Presses and releases a key (MIDP code) on the current Displayable; returns once both are handled. */
  static void press(int keyCode) {
    DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    display.keyPressed(keyCode);
    display.keyReleased(keyCode);
    CountDownLatch handled = new CountDownLatch(1);
    display.getDisplay().callSerially(handled::countDown);
    waitFor("key " + keyCode + " handled", () -> handled.getCount() == 0);
  }

  /** Waits up to 10 s for the condition; fails with the given description otherwise. */
  static void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
