import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The built game (target/squad.jad) running in MicroEmulator in this JVM, without a window, driven
 * like a player. Game classes live in the MIDlet's own class loader, so they are reached by name.
 */
public final class Phone {
    static final File JAD = new File("target/squad.jad");
    private static Phone last; // the latest run in this JVM

    private final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Starts the MIDlet from the JAD. The first start does what org.microemu.app.Headless does (memory
     * RMS); a later one ends the earlier run if it is still going and starts the JAD again in the same
     * emulator, so the record stores written before are there, as on a phone.
     */
    public static synchronized Phone start() {
        if (!JAD.isFile()) throw new AssertionError(JAD + " is missing: run mvn package first");
        MIDlet before = last == null ? null : last.midlet;
        if (last != null) last.end();
        // MicroEmulator ties a MIDlet to the ThreadLocal of the thread that made it: use fresh threads.
        spawn(() -> {
            if (before == null) Headless.main(new String[] {JAD.getAbsolutePath()});
            else ((Common) field(null, Common.class, "instance")).initMIDlet(true);
        });
        waitFor("CMIDlet to start from " + JAD, () -> {
            MIDlet now = MIDletBridge.getCurrentMIDlet();
            return now != before && now != null && now.getClass().getName().equals("CMIDlet");
        }, 15000);
        return last = new Phone(MIDletBridge.getCurrentMIDlet());
    }

    /** Destroys this run as the platform would, unless it quit by itself, and waits until its threads end. */
    private void end() {
        if (!destroyed()) spawn(() -> {
            try {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        waitFor("the earlier run to end", () -> destroyed()
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof MIDletThread), 15000);
    }

    private static void spawn(Runnable r) {
        new Thread(r, "phone").start();
    }

    /** True once the game has called notifyDestroyed and the emulator has moved on to its launcher. */
    public boolean destroyed() {
        return (Boolean) field(midlet, "destroyed") && MIDletBridge.getCurrentMIDlet() != midlet;
    }

    // ---- reflection on the running game ----

    public Class<?> type(String className) {
        try {
            return Class.forName(className, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no class " + className + " in the MIDlet", e);
        }
    }

    private static Field find(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new AssertionError("no field " + name + " in " + c.getName());
    }

    private static Object field(Object obj, Class<?> c, String name) {
        try {
            return find(c, name).get(obj);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field, e.g. get("GameCanvas", "screen"). */
    public Object get(String className, String field) {
        return field(null, type(className), field);
    }

    public int getInt(String className, String field) {
        return ((Number) get(className, field)).intValue();
    }

    /** An instance field of a game object (an Actor, a Unit...). */
    public Object field(Object obj, String field) {
        return field(obj, obj.getClass(), field);
    }

    /** Sets a static field; an int is narrowed to a byte or short field (set("GameCanvas", "stageIndex", 2)). */
    public void set(String className, String field, Object value) {
        put(find(type(className), field), null, value);
    }

    /** Sets an instance field of a game object, narrowed like set. */
    public void setField(Object obj, String field, Object value) {
        put(find(obj.getClass(), field), obj, value);
    }

    private static void put(Field f, Object obj, Object value) {
        if (value instanceof Integer && f.getType() == byte.class) value = ((Integer) value).byteValue();
        if (value instanceof Integer && f.getType() == short.class) value = ((Integer) value).shortValue();
        try {
            f.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a static method by name and argument count, e.g. call("GameCanvas", "rankScore", 500, 0, 1). */
    public Object call(String className, String method, Object... args) {
        return run(type(className), null, method, args);
    }

    /** Calls an instance method of a game object by name and argument count. */
    public Object invoke(Object obj, String method, Object... args) {
        return run(obj.getClass(), obj, method, args);
    }

    private static Object run(Class<?> c, Object obj, String method, Object... args) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (!m.getName().equals(method) || m.getParameterCount() != args.length) continue;
                m.setAccessible(true);
                try {
                    return m.invoke(obj, args);
                } catch (InvocationTargetException e) {
                    throw new AssertionError(c.getName() + "." + method + " threw", e.getCause());
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + method + " with " + args.length + " arguments in " + c.getName());
    }

    // ---- keys: -1 up, -2 down, -3 left, -4 right, -5 fire, -6/-7 soft keys, '0'..'9', '*', '#' ----

    /** Presses a key for one game tick, then waits one more tick so that a next press counts apart. */
    public void press(int keyCode) {
        hold(keyCode);
        ticks(1);
        release(keyCode);
        ticks(1);
    }

    public void hold(int keyCode) {
        key("keyPressed", keyCode);
    }

    public void release(int keyCode) {
        key("keyReleased", keyCode);
    }

    private void key(String handler, int keyCode) {
        try {
            Method m = Canvas.class.getDeclaredMethod(handler, int.class);
            m.setAccessible(true);
            m.invoke(get("CMIDlet", "gameCanvas"), keyCode);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(handler + "(" + keyCode + ")", e);
        }
    }

    /** Waits until the game loop has run n more ticks (80 ms each; GameCanvas.frameCount counts them), or quit. */
    public void ticks(int n) {
        for (int i = 0; i < n; i++) {
            int start = getInt("GameCanvas", "frameCount");
            waitFor("a game tick", () -> getInt("GameCanvas", "frameCount") != start || destroyed(), 5000);
        }
    }

    // ---- waiting ----

    public static void waitFor(String what, BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + ms + " ms waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits up to 15 s until GameCanvas.screen is the given screen. */
    public void waitScreen(int screen) {
        try {
            waitFor("screen " + screen, () -> getInt("GameCanvas", "screen") == screen, 15000);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", still on screen " + getInt("GameCanvas", "screen"));
        }
    }

    // ---- pictures ----

    /** A copy of the current frame (GameCanvas.frameBuffer). */
    public BufferedImage screenshot() {
        Image src = ((J2SEMutableImage) get("GameCanvas", "frameBuffer")).getImage();
        BufferedImage out = new BufferedImage(src.getWidth(null), src.getHeight(null), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return out;
    }

    /** Writes the current frame to target/shots/NAME.png and returns it. */
    public BufferedImage save(String name) {
        BufferedImage shot = screenshot();
        File f = new File("target/shots", name + ".png");
        f.getParentFile().mkdirs();
        try {
            ImageIO.write(shot, "png", f);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return shot;
    }
}
