/*
 * Stand-in of the phone's Mobile Sensor API (JSR-256): one reading of a sensor.
 */
package javax.microedition.sensor;

public class Data {
    private final int[] values;

    public Data(int[] values) {
        this.values = values;
    }

    public int[] getIntValues() {
        return values;
    }
}
