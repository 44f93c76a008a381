/*
 * Stand-in of the phone's Mobile Sensor API (JSR-256): what SensorManager found.
 */
package javax.microedition.sensor;

public class SensorInfo {
    private final String url;

    SensorInfo(String url) {
        this.url = url;
    }

    /** The URL that Connector.open takes to open this sensor. */
    public String getUrl() {
        return url;
    }
}
