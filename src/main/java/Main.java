/*
 * Starts the pedometer by loading saved totals, then shows StepCanvas if the system reports a
 * sensor API version, or a modal error alert if it does not. StepCanvas.run reaches destroyApp
 * through the static instance, and destroyApp writes the totals back before the MIDlet ends.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements CommandListener {

    /**
     * Set in the constructor so that StepCanvas can call destroyApp once its exit animation
     * finishes.
     */
    public static Main instance;
    private Display display;

    public Main() {
        instance = this;
        display = Display.getDisplay(this);
    }

    public void startApp() {
        // On a resume after pauseApp the screen and the totals in memory stay as they are.
        if (display.getCurrent() != null)
            return;
        String sensorVersionProperty = System
                .getProperty("microedition.sensor.version");
        RecordStorage.load();
        if (sensorVersionProperty == null) {
            Alert alert = new Alert("Error", "Could not find any sensors",
                    null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            alert.addCommand(Alert.DISMISS_COMMAND);
            alert.setCommandListener(this);
            display.setCurrent(alert);
        }else
	        display.setCurrent(new StepCanvas());

    }

    public void pauseApp() {
    }

    public void destroyApp(boolean status) {
        // The flag is stored as false, so the value read back on the next start is false.
        RecordStorage.enabled = false;
        RecordStorage.save();
        notifyDestroyed();
    }

    public void commandAction(Command c, Displayable s) {
        if (c.equals(Alert.DISMISS_COMMAND))
            notifyDestroyed();

    }
}
