import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * The jobs of the MIDlet, each run as the phone runs it: the real MIDlet in MicroEmulator's
 * headless mode, with the step sensor's readings set as system properties.
 */
public class WalkStatTest {

    @Before
    public void readings() {
        System.setProperty("microedition.sensor.version", "1.0");
        System.setProperty("step_count", "1000");
        System.setProperty("com.sonyericsson.io.sensor.steps_per_minute", "120");
    }

    @Test
    public void startsWithSensors() throws Exception {
        Displayable screen = start("memory");
        assertTrue(screen instanceof StepCanvas);
        Image display = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        assertEquals(display.getWidth(), screen.getWidth());
        assertEquals(display.getHeight(), screen.getHeight());
        assertTrue(showsRow("Всего за сеанс", "1000"));
    }

    @Test
    public void alertWithoutSensorApiEndsOnDismiss() throws Exception {
        System.clearProperty("microedition.sensor.version");
        Alert alert = (Alert) start("memory");
        assertEquals("Could not find any sensors", alert.getString());
        assertEquals(Alert.FOREVER, alert.getTimeout());
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
        awaitEnd();
        RecordStore store = RecordStore.openRecordStore("WalkStat", false);
        assertEquals(0, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void showsLiveStatistics() throws Exception {
        String before = time();
        start("memory");
        assertTrue(showsRow("Текущий сеанс ", before) || showsRow("Текущий сеанс ", time()));
        assertTrue(showsRow("Шагов в минуту", "120"));
        assertTrue(showsRow("Всего за сеанс", "1000"));
        assertTrue(showsRow("Максимум шаг/мин", "120"));
        assertTrue(showsRow("Пройдено метров", "1203"));
        assertTrue(showsRow("Всего шагов", String.valueOf(StepHistory.totalSteps + 1000)));
        assertTrue(showsRow("", time()) || showsRow("", time()));

        System.setProperty("com.sonyericsson.io.sensor.steps_per_minute", "60");
        System.setProperty("step_count", "1500");
        assertTrue(showsRow("Шагов в минуту", "60"));
        assertTrue(showsRow("Всего за сеанс", "1500"));
        assertTrue(showsRow("Максимум шаг/мин", "120"));
        assertTrue(showsRow("Пройдено метров", "3611"));
    }

    @Test
    public void zeroAndMissingReadings() throws Exception {
        // Until a non-zero steps per minute, a step is .51 m; a later 0 keeps the last length.
        System.setProperty("com.sonyericsson.io.sensor.steps_per_minute", "0");
        start("memory");
        assertTrue(showsRow("Пройдено метров", "510"));
        System.setProperty("com.sonyericsson.io.sensor.steps_per_minute", "120");
        assertTrue(showsRow("Пройдено метров", "1203"));
        System.setProperty("com.sonyericsson.io.sensor.steps_per_minute", "0");
        System.setProperty("step_count", "2000");
        assertTrue(showsRow("Пройдено метров", "2407"));
        // A sensor that cannot be found reads 0.
        System.clearProperty("step_count");
        assertTrue(showsRow("Всего за сеанс", "0"));
    }

    @Test
    public void rightSoftKeyStoresTotalAndEnds() throws Exception {
        start("memory");
        int before = StepHistory.totalSteps;
        assertTrue(showsRow("Всего за сеанс", "1000"));
        // A second press during the slide adds nothing more.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-7);
        slideLogo();
        awaitEnd();
        DataInputStream record = record();
        assertFalse(record.readBoolean());
        assertEquals(before + 1000, record.readInt());
    }

    @Test
    public void nextStartShowsStoredTotal() throws Exception {
        start("file");
        slideLogo();
        awaitEnd();
        DataInputStream record = record();
        record.readBoolean();
        int stored = record.readInt();
        // A phone starts each run in a new VM.
        StepHistory.totalSteps = 0;
        System.setProperty("step_count", "250");
        start("file");
        assertTrue(showsRow("Всего шагов", String.valueOf(stored + 250)));
        // A call pauses and resumes the MIDlet during the slide: the session's steps are kept.
        slideLogo();
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        awaitEnd();
        record = record();
        record.readBoolean();
        assertEquals(stored + 250, record.readInt());
    }

    /** Starts the MIDlet as the phone does, and waits for its first screen. */
    private static Displayable start(String rms) throws Exception {
        Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "Main" });
        return await(new Callable<Displayable>() {
            public Displayable call() {
                return Display.getDisplay(Main.instance).getCurrent();
            }
        });
    }

    /** Presses the right soft key and checks that the logo slides in. */
    private static void slideLogo() throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-7);
        final Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        final int[] line = new int[screen.getWidth()];
        // The blank logo, 58 pixels wide, whitens part of the middle line of the black statistics
        // frame; the launcher that follows whitens all of it.
        await(new Callable<Boolean>() {
            public Boolean call() {
                screen.getRGB(line, 0, line.length, 0, screen.getHeight() / 2, line.length, 1);
                int white = 0;
                for (int i = 0; i < line.length; i++) {
                    white += (line[i] & 0xffffff) == 0xffffff ? 1 : 0;
                }
                return white >= 58 && white < line.length;
            }
        });
    }

    private static void awaitEnd() throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getMIDletContext(Main.instance) == null;
            }
        });
    }

    /** Record 1 of the store "WalkStat". */
    private static DataInputStream record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("WalkStat", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }

    private static String time() {
        return new SimpleDateFormat("HH:mm:ss").format(new Date());
    }

    /** Waits up to 10 s for the condition to give a value other than null or false. */
    private static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Whether the screen shows, within 3 s, a statistics row: the label at the left and the value
     * at the right, compared pixel by pixel with the two drawn as the canvas draws them.
     */
    private static boolean showsRow(String label, String value) throws Exception {
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int width = screen.getWidth();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int height = font.getHeight();
        Image row = Image.createImage(width, height);
        Graphics g = row.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        g.setColor(0x009900);
        g.drawString(label, 5, 0, Graphics.LEFT | Graphics.TOP);
        g.setColor(0x0000e6);
        g.drawString(value, width - 5, 0, Graphics.RIGHT | Graphics.TOP);
        int[] expected = new int[width * height];
        row.getRGB(expected, 0, width, 0, 0, width, height);
        int[] shown = new int[width * height];
        for (int tries = 0; tries < 30; tries++) {
            for (int y = 0; y + height <= screen.getHeight(); y++) {
                screen.getRGB(shown, 0, width, 0, y, width, height);
                int i = 0;
                while (i < shown.length && ((shown[i] ^ expected[i]) & 0xffffff) == 0) {
                    i++;
                }
                if (i == shown.length) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }
}
