/*
 * Stand-in of the phone's step sensor for MicroEmulator: its Connector hands a URL "sensor:..." to
 * this class. The reading is the system property named after the quantity, read at each getData.
 */
package org.microemu.cldc.sensor;

import java.io.IOException;

import javax.microedition.sensor.Data;
import javax.microedition.sensor.SensorConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, SensorConnection {
    private String quantity;
    private int state = 1; // open

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        Connection connection = new Connection();
        connection.quantity = name.substring(name.indexOf(':') + 1);
        return connection;
    }

    public Data[] getData(int bufferSize) throws IOException {
        String reading = System.getProperty(quantity);
        if (state == STATE_CLOSED || reading == null) {
            throw new IOException("sensor " + quantity + " is not available");
        }
        return new Data[] { new Data(new int[] { Integer.parseInt(reading) }) };
    }

    public int getState() {
        return state;
    }

    public void removeDataListener() {
    }

    public void close() {
        state = STATE_CLOSED;
    }
}
