import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Boots the real TheMidlet in MicroEmulator with no window, set up as org.microemu.app.Headless
 * does, and drives it with the phone's keys. Each start loads the game's classes anew, as a new
 * start on a phone does; the record stores stay in memory for the whole test class.
 */
public final class Phone {
    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, STAR = 42, POUND = 35;

    public interface Condition {
        boolean met() throws Exception;
    }

    private static Common common;
    private final Class<?> game;

    private Phone() throws Exception {
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameState");
    }

    /** A first start: no record stores yet. */
    public static Phone start() throws Exception {
        if (common != null) common.getRecordStoreManager().deleteStores();
        return restart();
    }

    /** A new start of the MIDlet that keeps the record stores. */
    public static Phone restart() throws Exception {
        if (common == null) {
            final NoUiDisplayComponent display = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            common = new Common(new EmulatorContext() {
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fonts; }
                public java.io.InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
                public boolean platformRequest(String url) { return false; }
            });
            List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--propertiesjad", "TheMidlet.jad", "TheMidlet"));
            common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        } else if (MIDletBridge.getMIDletAccess() != null) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
        common.initMIDlet(true);
        return new Phone();
    }

    public Object get(String field) throws Exception {
        return game.getField(field).get(null);
    }

    public short var(int n) throws Exception {
        return ((short[]) get("gameVars"))[n];
    }

    public short[] object(int id) throws Exception {
        return ((short[][]) get("sprites"))[id];
    }

    public String text(String field) throws Exception {
        Object value = get(field);
        return value instanceof char[] ? new String((char[]) value) : String.valueOf(value);
    }

    public List<String> menu() throws Exception {
        List<String> items = new ArrayList<String>();
        for (char[] item : get("menuItems") == null ? new char[0][] : (char[][]) get("menuItems")) {
            if (item != null) items.add(new String(item));
        }
        return items;
    }

    public MIDletAccess host() {
        return MIDletBridge.getMIDletAccess();
    }

    /** Presses a key and lets it go after ms milliseconds. */
    public void hold(int key, int ms) throws Exception {
        DisplayAccess display = host().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(ms);
        display.keyReleased(key);
        Thread.sleep(200);
    }

    public void press(int key) throws Exception {
        hold(key, 30);
    }

    /** Waits up to ms milliseconds for the condition, and fails with what was awaited if it never holds. */
    public void await(String what, int ms, Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + ms; !condition.met(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " (state " + get("state") + ")");
        }
    }

    /** Waits for a menu on the screen holding the item, and moves the selection to it with the keys. */
    public void select(final String item) throws Exception {
        await("a menu with " + item, 20000, new Condition() {
            public boolean met() throws Exception {
                return ((Integer) get("state")) == 3 && menu().contains(item) && (Integer) get("menuWidth") != -1;
            }
        });
        int index = menu().indexOf(item);
        while ((Integer) get("selectedItem") != index) press((Integer) get("selectedItem") < index ? DOWN : UP);
    }

    /** Waits for a text box or battle message to wait for a key, its marker blinking, and closes it. */
    public void dismiss() throws Exception {
        await("a text waiting for a key", 20000, new Condition() {
            public boolean met() throws Exception {
                return (Integer) get("blinkFrame") > 0;
            }
        });
        press(FIRE);
    }

    /** Waits for the yes/no prompt with the question on the screen and answers with the key. */
    public void answer(final String question, int key) throws Exception {
        await("the prompt " + question, 20000, new Condition() {
            public boolean met() throws Exception {
                return question.equals(text("message")) && (Integer) get("state") == 3 && (Integer) get("menuWidth") != -1;
            }
        });
        press(key);
    }

    public void choose(String item) throws Exception {
        select(item);
        press(FIRE);
    }

    /** Boots to the title menu and starts a new game in the first room. */
    public static Phone newGame() throws Exception {
        final Phone phone = start();
        phone.choose("New game");
        phone.await("the first room", 20000, new Condition() {
            public boolean met() throws Exception {
                return ((Integer) phone.get("state")) == 2 && phone.var(229) == 0 && !(Boolean) phone.get("loading");
            }
        });
        return phone;
    }

    /** The screen as the player sees it. */
    public BufferedImage screen() {
        java.awt.Image image = ((J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage()).getImage();
        BufferedImage copy = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(image, 0, 0, null);
        return copy;
    }

    public boolean shows(int rgb) {
        BufferedImage screen = screen();
        for (int y = 0; y < screen.getHeight(); y++)
            for (int x = 0; x < screen.getWidth(); x++)
                if ((screen.getRGB(x, y) & 0xFFFFFF) == rgb) return true;
        return false;
    }
}
