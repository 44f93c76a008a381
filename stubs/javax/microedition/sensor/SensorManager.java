/*
 * Stand-in of the phone's Mobile Sensor API (JSR-256), which no registry serves. Not part of the
 * MIDlet jar: the phone brings the real API.
 */
package javax.microedition.sensor;

/**
 * Finds the sensor of a quantity. Here a sensor is present while a system property named after
 * its quantity is set (for example -Dstep_count=1000); that property is its reading.
 */
public class SensorManager {

    public static SensorInfo[] findSensors(String quantity, String contextType) {
        if (System.getProperty(quantity) == null) {
            return new SensorInfo[0];
        }
        return new SensorInfo[] { new SensorInfo("sensor:" + quantity) };
    }
}
