import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.jar.JarFile;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the FF MIDlet the way the phone does, in MicroEmulator's headless mode, with a fresh
 * home folder (memory card and tones roots) and the record store in memory, and drives it as a
 * player does: keys on the canvas, frames run by its own thread. The MIDlet's classes live in the
 * emulator's class loader, so their state is reached by reflection.
 */
final class Phone {
    /**
     * Key codes passed to keyPressed and keyReleased; the arrows, select and soft keys are
     * negative.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final File home;
    final Object midlet;
    final Object gs;

    private Phone(File home, Object midlet) throws Exception {
        this.home = home;
        this.midlet = midlet;
        this.gs = get(midlet, "gs");
    }

    /** A new home folder with the two file roots; files may be put under card() before start. */
    static File newHome() throws Exception {
        // createTempFile only reserves a unique name; the file is deleted so a folder can take it.
        File home = File.createTempFile("phone", "");
        home.delete();
        // c and e are the roots that start maps to the tones and memory card URLs.
        new File(home, ".microemulator/filesystem/c").mkdirs();
        new File(home, ".microemulator/filesystem/e").mkdirs();
        return home;
    }

    static Phone start() throws Exception {
        return start(newHome());
    }

    static Phone start(File home) throws Exception {
        // Set before the emulator starts, so its settings and file roots come from this home.
        System.setProperty("user.home", home.getPath());
        System.setProperty("fileconn.dir.memorycard", "file:///e/");
        System.setProperty("fileconn.dir.tones", "file:///c/");
        // the MIDlet suite's own manifest gives the application properties
        File manifest = new File(home, "MANIFEST.MF");
        // The path is relative to the working folder, so the packaged jar must exist before the
        // tests run.
        JarFile jar = new JarFile("target/ff.jar");
        InputStream in = jar.getInputStream(jar.getEntry("META-INF/MANIFEST.MF"));
        FileOutputStream out = new FileOutputStream(manifest);
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        out.close();
        jar.close();
        // the home folder is also on the MIDlet's class path, for resources that a test makes
        Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclasspath", home.getPath(),
                "--propertiesjad", manifest.getPath(), "FF" });
        // The MIDlet counts as started only once FF is current and its gs field is set, polled for
        // up to 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Object m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m.getClass().getName().equals("FF") && get(m, "gs") != null) {
                return new Phone(home, m);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("FF did not start");
    }

    /**
     * Ends the MIDlet as its exit does, once its player is stopped. A frame under way may still
     * start the menu music, so the player is stopped until the MIDlet is gone.
     */
    void stop() throws Exception {
        set("exitRequested", Boolean.TRUE);
        waitExit(true);
    }

    /** Waits for the MIDlet to be destroyed. */
    void waitExit(final boolean stopPlayer) throws Exception {
        waitFor("exit", 15000, new Check() {
            public boolean ok() throws Exception {
                if (stopPlayer) {
                    // Called on every poll, since a frame still running may start the player
                    // again.
                    call("stopPlayer");
                }
                // A null instance field marks the MIDlet as destroyed.
                return get(midlet, "instance") == null;
            }
        });
    }

    /** Waits for the result screen, once its fade is over. */
    void waitResult() throws Exception {
        waitFor("the result", 10000, new Check() {
            public boolean ok() throws Exception {
                return ((Boolean) get("showResult")).booleanValue() && num("fadeFrames") <= 0;
            }
        });
    }

    /** Waits for a game to run its first frame. */
    void waitGame() throws Exception {
        waitFor("the game", 20000, new Check() {
            public boolean ok() throws Exception {
                // Long.MIN_VALUE in trackPosMs marks a game whose first frame has not run.
                return num("state") == 1 && !((Boolean) get("paused")).booleanValue()
                        && ((Long) get("trackPosMs")).longValue() != Long.MIN_VALUE;
            }
        });
    }

    /** Waits until the game's beat counter reaches the given sixteenth. */
    void waitBeat(final int beat) throws Exception {
        waitFor("beat " + beat, 60000, new Check() {
            public boolean ok() throws Exception {
                return num("beatIndex") >= beat;
            }
        });
    }

    /** Main menu to a game: built-in songs (item 0) or card songs (item 1), at a difficulty 0..2. */
    void startGame(int item, int difficulty) throws Exception {
        toSongList(item, difficulty);
        press(SELECT);
        waitGame();
    }

    /** Main menu to the song list, once its first item has opened. */
    void toSongList(int item, int difficulty) throws Exception {
        chooseMain(item);
        waitScreen(1);
        if (item == 1) {
            // Card songs open a hint dialog first, closed by the left soft key.
            press(SOFT_LEFT);   // the hint dialog
        }
        // The difficulty is chosen by moving down from the first entry.
        press(DOWN, difficulty);
        press(SELECT);
        waitScreen(2);
        waitFor("the song item to open", 10000, new Check() {
            public boolean ok() throws Exception {
                return num("slideState") == 0 && num("animTick") > 5;
            }
        });
    }

    /** Starts FF and ends it at the main menu, leaving its classes and the device for the rule tests. */
    static Phone stopped() throws Exception {
        Phone p = start();
        p.toMainMenu(0);
        p.stop();
        return p;
    }

    /**
     * After stopped(): the game data of song 001 as the loader reads it, with the sprites and
     * counters that startGame makes, so that notes and hits can be run by hand.
     */
    void gameData(int difficulty) throws Exception {
        set("trackName", "001");
        set("difficulty", Integer.valueOf(difficulty));
        // trackName and difficulty are set first, as the loader works from them.
        call("setupLayout", 1);
        call("loadGameData");
        Class actor = cls("Actor");
        // The sprites and counters that startGame would make are built here, since no game was
        // started.
        Object effects = java.lang.reflect.Array.newInstance(actor, 9);
        for (int i = 0; i < 9; i++) {
            java.lang.reflect.Array.set(effects, i, actor.newInstance());
        }
        set("hitEffects", effects);
        set("judgeSprite", actor.newInstance());
        set("comboSprite", actor.newInstance());
        set("hitCounts", new int[5]);
        set("combo", Integer.valueOf(0));
        set("maxCombo", Integer.valueOf(0));
        set("score", Long.valueOf(0));
        set("speedPos", Integer.valueOf(182));
        set("speedStage", Integer.valueOf(1));
    }

    File card() {
        return new File(home, ".microemulator/filesystem/e/FF");
    }

    Class cls(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    /**
     * Searches the class and then its superclasses; setAccessible opens private fields.
     */
    static Field field(Class c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static Object stat(Class c, String name) throws Exception {
        return field(c, name).get(null);
    }

    Object get(String name) throws Exception {
        return get(gs, name);
    }

    int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        field(gs.getClass(), name).set(gs, value);
    }

    /**
     * Matches by name and argument count only, among methods declared by c itself; primitives go
     * in boxed and invoke unboxes them. With overloads of equal count, whichever
     * getDeclaredMethods lists first is used.
     */
    static Object call(Object target, Class c, String name, Object... args) throws Exception {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    Object call(String name, Object... args) throws Exception {
        return call(gs, gs.getClass(), name, args);
    }

    /** A press and release, each seen by the game loop. */
    void press(int keyCode) throws Exception {
        down(keyCode);
        up(keyCode);
    }

    /**
     * A times of 0 presses nothing.
     */
    void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Presses a key and waits until a frame has taken it. */
    void down(int keyCode) throws Exception {
        call("keyPressed", keyCode);
        waitFor("a frame to take the key", 10000, new Check() {
            public boolean ok() throws Exception {
                // keysPending back at 0 means a frame has taken the press.
                return num("keysPending") == 0;
            }
        });
        Thread.sleep(40);
    }

    void up(int keyCode) throws Exception {
        call("keyReleased", keyCode);
        Thread.sleep(40);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The check runs before the deadline test, so a condition already met returns at once, and
        // the timeout is thrown only after a failed check.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Waits for a menu screen, once its fade is over. */
    void waitScreen(final int screenId) throws Exception {
        waitFor("screen " + screenId, 15000, new Check() {
            public boolean ok() throws Exception {
                return num("state") == 2 && num("screenId") == screenId && num("fadeFrames") <= 0;
            }
        });
        // An extra pause after the fade, before keys are sent.
        Thread.sleep(100);
    }

    /** From the splash through the language choice (0 English) to the main menu. */
    void toMainMenu(int language) throws Exception {
        waitFor("language choice", 15000, new Check() {
            public boolean ok() throws Exception {
                return num("state") == 4 && num("fadeFrames") <= 0;
            }
        });
        press(DOWN, language);
        press(SELECT);
        waitScreen(0);
    }

    /** Main menu item: waits for its bar to grow, as the menu only acts then. */
    void chooseMain(int item) throws Exception {
        press(DOWN, item);
        press(SELECT);
    }

    /** The string of a record store, as the game reads it. */
    java.io.DataInputStream record(String name) throws Exception {
        // readRecord is static, so the target is null; the explicit array makes the name its one
        // argument.
        return (java.io.DataInputStream) call((Object) null, gs.getClass(), "readRecord", new Object[] { name });
    }

    String text(int index) throws Exception {
        return ((String[]) get("texts"))[index];
    }
}
