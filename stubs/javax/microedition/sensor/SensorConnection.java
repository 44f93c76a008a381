/*
 * Stand-in of the phone's Mobile Sensor API (JSR-256): an open sensor.
 */
package javax.microedition.sensor;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection {
    int STATE_CLOSED = 4;

    /** The latest readings, newest first. */
    Data[] getData(int bufferSize) throws IOException;

    int getState();

    void removeDataListener();
}
