import java.util.function.BooleanSupplier;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Starts the MIDlet GloftSPK9 once per test JVM in MicroEmulator without a window, and lets tests
 * press keys on its canvas, wait for what the game shows and read what it saved.
 */
public final class GameHarness {

    /** One frame of the game's loop. */
    public static final int FRAME_MS = 66;

    private static boolean started;

    private GameHarness() {
    }

    /** Starts the game on the first call; returns its canvas once GloftSPK9 has made and shown it. */
    public static synchronized GameCanvas game() {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            // The system class loader loads GloftSPK9, so the MIDlet's classes are the ones the tests see.
            Thread phone = new Thread(() -> org.microemu.app.Headless.main(
                    new String[] {"--rms", "memory", "--appclassloader", "system", "GloftSPK9"}), "phone");
            phone.setDaemon(true);
            phone.start();
        }
        if (!waitFor(() -> GloftSPK9.controller != null && GloftSPK9.controller.isShown(), 30000)) {
            throw new AssertionError("GloftSPK9 did not start");
        }
        return GloftSPK9.controller;
    }

    /** Presses and releases one key (-1..-4 arrows, -5 select, -6/-7 soft keys, '0'..'9'). */
    public static void press(int keyCode) {
        GameCanvas canvas = game();
        canvas.keyPressed(keyCode);
        sleep(2 * FRAME_MS);
        canvas.keyReleased(keyCode);
        sleep(FRAME_MS);
    }

    /** Waits until the condition holds or ms have passed; returns whether it holds. */
    public static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(10);
        }
        return true;
    }

    /**
     * The record recordId of RecordStore "GLPokerSave", or null while there is no such store or record.
     * The store is left open: MicroEmulator's memory RMS hands every opener the same store object, and
     * closing it here would close it under the game too.
     */
    public static byte[] readRecord(int recordId) throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                RecordStore store = RecordStore.openRecordStore("GLPokerSave", false);
                return store.getRecord(recordId);
            } catch (RecordStoreNotFoundException e) {
                return null;
            } catch (InvalidRecordIDException e) {
                return null;
            } catch (RecordStoreNotOpenException e) {
                // The game closed the store between our open and our read: read again.
                if (tries == 10) {
                    throw e;
                }
            }
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
