package com.sonyericsson.twitter;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.content.Registry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;
import org.microemu.util.MemoryRecordStoreManager;
import com.sonyericsson.ams.ApplicationManager;

/**
 * Test helper: runs one MIDlet of the suite in this JVM in MicroEmulator, headless, with the
 * system class loader (tests see the MIDlet's statics), the 240x320 stand-in device and an
 * in-memory RMS that lives until resetRms() (so both MIDlets of the suite share it).
 */
public final class Emulator {
    /** URLs the MIDlet handed to platformRequest. */
    public static final List<String> requests = new Vector<String>();
    private static Common common;
    private static MIDlet midlet;
    private static final Map<String, String> props = new HashMap<String, String>();

    private static final EmulatorContext CONTEXT = new EmulatorContext() {
        private final DisplayComponent dc = new NoUiDisplayComponent();
        private final InputMethod im = new J2SEInputMethod();
        private final DeviceDisplay dd = new J2SEDeviceDisplay(this);
        private final FontManager fm = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return dc; }
        public InputMethod getDeviceInputMethod() { return im; }
        public DeviceDisplay getDeviceDisplay() { return dd; }
        public FontManager getDeviceFontManager() { return fm; }
        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) {
            requests.add(url);
            return false;
        }
    };

    /** Stops a running MIDlet, sets sysProps ("key=value"), starts midletClass with the JAD's properties. */
    public static MIDlet start(String midletClass, String jadPath, String[] sysProps) {
        stop();
        for (String p : sysProps) {
            int i = p.indexOf('=');
            String old = System.setProperty(p.substring(0, i), p.substring(i + 1));
            props.put(p.substring(0, i), old);
        }
        if (common == null) {
            common = new Common(CONTEXT);
        }
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "--device", "stub/device/device.xml", "--impl", "org.microemu.cldc.file.FileSystem", midletClass, "--propertiesjad", jadPath));
        common.initParams(args, new DeviceEntry("default", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        common.initMIDlet(false);
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MIDlet did not start: " + midletClass);
        }
        return midlet;
    }

    /** True once the MIDlet has called notifyDestroyed (the emulator's launcher took over). */
    public static boolean destroyed() {
        sync();
        return MIDletBridge.getMIDletContext(midlet) == null || MIDletBridge.getCurrentMIDlet() != midlet;
    }

    private static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Waits until the MIDlet's display has handled all events queued so far. */
    public static void sync() {
        if (MIDletBridge.getMIDletContext(midlet) == null) {
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static Displayable current() {
        sync();
        return access().getCurrent();
    }

    /** Presses and releases a key (e.g. -5 select, -1..-4 arrows, -6/-7 soft keys) on the current Displayable. */
    public static void key(int keyCode) {
        DisplayAccess display = access();
        display.keyPressed(keyCode);
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            display.keyReleased(keyCode);
        }
        sync();
    }

    /** Fires the current Displayable's command with this label. */
    public static void command(String label) throws Exception {
        Displayable d = current();
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector<?>) m.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                access().commandAction((Command) c, d);
                sync();
                return;
            }
        }
        throw new IllegalArgumentException("no command " + label + " on " + d);
    }

    /** Destroys the running MIDlet; restores the system properties set by start and the stand-ins' state. */
    public static void stop() {
        if (midlet != null && MIDletBridge.getMIDletContext(midlet) != null) {
            MIDletAccess ma = MIDletBridge.getMIDletAccess(midlet);
            try {
                ma.destroyApp(true);
            } catch (Exception e) {
                // refused: cleaned up below
            }
            if (ma.getDisplayAccess() != null) {
                ma.getDisplayAccess().clean();
                ma.setDisplayAccess(null);
            }
            MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
        }
        midlet = null;
        for (Map.Entry<String, String> p : props.entrySet()) {
            if (p.getValue() == null) {
                System.clearProperty(p.getKey());
            } else {
                System.setProperty(p.getKey(), p.getValue());
            }
        }
        props.clear();
        requests.clear();
        try {
            Field f = Registry.class.getDeclaredField("servers");
            f.setAccessible(true);
            ((Map<?, ?>) f.get(null)).clear();
            f = ApplicationManager.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Empties the in-memory record stores. */
    public static void resetRms() {
        if (common != null) {
            common.setRecordStoreManager(new MemoryRecordStoreManager());
        }
    }
}
