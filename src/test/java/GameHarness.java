import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Starts the MIDlet GloftSPK9 once per test JVM in MicroEmulator without a window, and lets tests
 * press keys on its canvas, wait for what the game shows and read what it saved.
 *
 * MicroEmulator loads the MIDlet through its own class loader, which serves the MIDlet's resources
 * ("/0" .. "/9", "/new") the way a phone does, so the game is reached by reflection.
 */
public final class GameHarness {

    /** One frame of the game's loop. */
    public static final int FRAME_MS = 66;

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7;

    private static Object canvas;

    private GameHarness() {
    }

    /** Starts the game on the first call; returns its canvas once GloftSPK9 has made and shown it. */
    public static synchronized Object game() {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "GloftSPK9",
                    "--propertiesjad", "src/main/jad/GloftSPK9.jad"});
            if (!waitFor(() -> midlet() != null, 30000)) {
                throw new AssertionError("GloftSPK9 did not start");
            }
            canvas = staticField(midlet().getClass(), "controller");
            if (!waitFor(() -> ((javax.microedition.lcdui.Canvas) canvas).isShown(), 30000)) {
                throw new AssertionError("GameCanvas is not shown");
            }
        }
        return canvas;
    }

    public static javax.microedition.midlet.MIDlet midlet() {
        return org.microemu.MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Presses and releases keys (-1..-4 arrows, -5 select, -6/-7 soft keys, '0'..'9'), holding each
     * until a game frame has begun after the press and after the release: a press and release that
     * fall into one slow frame cancel out in the game, and the key would be lost.
     */
    public static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            call("keyPressed", keyCode);
            waitFrames(2);
            call("keyReleased", keyCode);
            waitFrames(2);
        }
    }

    /** Presses digit keys, e.g. "1984". */
    public static void type(String digits) {
        for (char c : digits.toCharArray()) {
            press(c);
        }
    }

    /** Waits until the game has begun n more frames, at most a second each (none run while paused). */
    public static void waitFrames(int n) {
        for (int i = 0; i < n; i++) {
            Object frame = get("frameStartTime");
            waitFor(() -> !get("frameStartTime").equals(frame), 1000);
        }
    }

    /** Calls a method of the canvas with int arguments (or none). */
    public static Object call(String name, int... args) {
        try {
            Class<?>[] types = new Class<?>[args.length];
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = int.class;
                values[i] = args[i];
            }
            Method m = find(game().getClass(), name, types);
            // Through a method handle: after a few calls Method.invoke defines an accessor class through
            // MicroEmulator's MIDlet class loader, which cannot define it.
            java.lang.invoke.MethodHandle h = java.lang.invoke.MethodHandles.lookup().unreflect(m);
            return java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? h.invokeWithArguments(values)
                    : h.bindTo(canvas).invokeWithArguments(values);
        } catch (Throwable e) {
            throw new AssertionError(e);
        }
    }

    private static Method find(Class<?> c, String name, Class<?>[] types) throws NoSuchMethodException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A field of the canvas (static or not). */
    public static Object get(String name) {
        try {
            Field f = game().getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A numeric or boolean field of the canvas as an int (true = 1). */
    public static int num(String name) {
        Object v = get(name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    /** Sets a field of the canvas; only for bringing a test to the case it checks. */
    public static void set(String name, Object value) {
        try {
            Field f = game().getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(canvas, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object staticField(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The game's text for a string id (0x20xxxx), as resourceString gives it. */
    public static String text(int id) {
        return (String) call("resourceString", id);
    }

    /** Whether the scene (currentScene) and its step (sceneStep) are a and d within ms. */
    public static boolean waitScene(int a, int d, long ms) {
        return waitFor(() -> num("currentScene") == a && num("sceneStep") == d, ms);
    }

    /** Starts the game and answers its start-up questions (sound off) up to the main menu, scene 2/2. */
    public static void toMainMenu() {
        game();
        if (!waitScene(2, 4, 30000)) {
            throw new AssertionError("no start-up sound question");
        }
        press(RIGHT_SOFT);
        waitScene(2, 3, 5000);
        press(SELECT);
        if (!waitScene(2, 2, 10000)) {
            throw new AssertionError("no main menu");
        }
    }

    /** Moves the cursor of the main menu or the pause list to the item with the given action and selects it. */
    public static void chooseMenuAction(int action) {
        byte[] actions = (byte[]) get("menuActions");
        int count = num("menuCount");
        for (int i = 0; i < count; i++) {
            if (actions[i] == action) {
                for (int n = 0; num("menuCursor") != i; n++) {
                    if (n > count) {
                        throw new AssertionError("the cursor does not reach item " + i);
                    }
                    press(DOWN);
                }
                press(SELECT);
                return;
            }
        }
        throw new AssertionError("no menu item for action " + action);
    }

    /** From the main menu: career, then the stage (1..5) reached with the right key and selected; returns at its picture, scene 3/9. */
    public static void chooseStage(int stage) {
        chooseMenuAction(1);
        if (!waitScene(3, 4, 20000)) {
            throw new AssertionError("no stage selection");
        }
        while (num("stageNumber") != stage) {
            press(RIGHT);
            if (!waitScene(3, 4, 5000)) {
                throw new AssertionError("stage selection left");
            }
        }
        press(SELECT);
        if (!waitScene(3, 9, 20000)) {
            throw new AssertionError("no stage picture");
        }
    }

    /** Whether a match is on (scene 3/13) in phase p (the field matchPhase). */
    public static boolean inPhase(int p) {
        return num("currentScene") == 3 && num("sceneStep") == 13 && num("matchPhase") == p;
    }

    /** Waits for the player's betting turn in game 0, once its wait has run out. */
    public static void playerTurn() {
        if (!waitFor(() -> inPhase(10) && num("timer") == 0, 60000)) {
            throw new AssertionError("the player's turn");
        }
    }

    /** Moves game 0's betting cursor to a menu entry and confirms it with '5'. */
    public static void chooseBet(int entry) {
        while (num("selection") != entry) {
            press(RIGHT);
        }
        press('5');
    }

    /**
     * Asserts that the MIDlet ends through destroyApp: the canvas's shutdown clears the MIDlet's
     * instance handle, then the phone takes the MIDlet off.
     */
    public static void assertEndsThroughDestroyApp(Object midlet) {
        Field instance;
        try {
            instance = midlet.getClass().getDeclaredField("instance");
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
        if (!waitFor(() -> {
            try {
                return instance.get(null) == null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 5000)) {
            throw new AssertionError("destroyApp ran");
        }
        if (!waitFor(() -> midlet() != midlet, 5000)) {
            throw new AssertionError("the phone ends the MIDlet");
        }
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
    public static byte[] record(int recordId) {
        for (int tries = 0; ; tries++) {
            try {
                RecordStore store = RecordStore.openRecordStore("GLPokerSave", false);
                return store.getRecord(recordId);
            } catch (RecordStoreNotFoundException | InvalidRecordIDException e) {
                return null;
            } catch (RecordStoreNotOpenException e) {
                // The game closed the store between our open and our read: read again.
                if (tries == 10) {
                    throw new AssertionError(e);
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
