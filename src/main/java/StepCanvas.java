/*
 * Shows live pedometer figures read through the sensor API, with an animated marker, and then
 * plays an exit animation. The constructor starts a thread that runs run, which moves scrollX back
 * and forth and calls repaint. paint composes the statistics into an off-screen buffer and reads
 * the step rate and step count through readSensorValue on every frame. keyPressed on key code -7
 * adds the session count to StepHistory.totalSteps, closes the sensor and sets exiting. After
 * that, paint slides the buffer aside to reveal the logo, and run calls Main.destroyApp once
 * scrollX nears the right edge.
 */
import java.io.DataInputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

/**
 * pedometer program
 */
public final class StepCanvas extends Canvas implements Runnable {
    
    private int width;
    private int height;
    /**
     * Marker position, moved by run and read by paint for gradient widths, row markers and the
     * exit slide; it bounces between 0 and width.
     */
    private int scrollX;
    private boolean exiting = false;
    private boolean movingRight;
    /**
     * Flipped by every drawStatRow call; paint draws six rows per frame, so each frame starts with
     * the same value and the rows alternate between the mirrored and the direct marker position.
     */
    private boolean markerLeft;
    /**
     * Highest steps-per-minute value read while this canvas exists; it only grows.
     */
    private int maxStepsPerMinute = 0;
    /**
     * Used until the first non-zero rate reading; after that paint keeps the last value it
     * derived.
     */
    private double metersPerStep = .51d;//default
    private static String sessionTime = "";
    private static String dateText = "";
    private boolean running = false;
    
    private Image buffer;
    private Image logoImage;
    private Graphics bufferGraphics;
    private Thread worker;
    private final Font titleFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private final Font labelFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Static so that the static readSensorValue and closeSensor share the most recently opened
     * connection.
     */
    private static SensorConnection sensorConnection;

    /**
     * Sets up the canvas and the off-screen buffer and starts the animation thread.
     */
    public StepCanvas() {
        setFullScreenMode(true);
        this.scrollX = 0;
        this.movingRight = true;

        markerLeft = true;
        sessionTime = formatTimestamp(1);
        dateText = formatTimestamp(2);
        worker = new Thread(this);
        width = getWidth();
        height = getHeight();
        buffer = Image.createImage(width, height);
        bufferGraphics = buffer.getGraphics();
        // Started last so that run and paint find width, height and the buffer already set.
        worker.start();
    }

    /**
     * Draws the statistics screen, or the sliding logo while exiting.
     * 
     * @param g
     *            Graphics instance to paint with
     */
    protected final void paint(Graphics g) {
        // While exiting, paint draws only the logo and the shifted buffer; the buffer is no longer
        // recomposed, so the statistics stay frozen.
        if (exiting) {
            g.setColor(0x000000);
            // The logo is centred at -(width / 2) + scrollX, so it enters from the left as scrollX
            // grows; for example, width 240 and scrollX 120 centre it at x 0, and the black
            // rectangle covers that same area.
            g.fillRect(-(width / 2)
                    + scrollX - logoImage.getWidth() / 2,
                    height / 2
                            - logoImage.getHeight() / 2,
                    logoImage.getWidth(),
                    logoImage.getHeight());
            g.drawImage(logoImage, -(width / 2)
                    + scrollX,
                    height / 2, Graphics.VCENTER
                            | Graphics.HCENTER);
            // Shifting the buffer right by scrollX slides the frozen statistics off screen while
            // the logo follows behind them.
            g.drawImage(buffer, scrollX, 0, Graphics.TOP
                    | Graphics.LEFT);
        } else {
            // The buffer drawn here was composed during the previous call; the steps below prepare
            // the next frame.
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            
            /**
             * repaint background*
             */
            Graphics bg = bufferGraphics;
            StepCanvas that = this;
            bg.setColor(0xffffff);
            bg.fillRect(0, 0, that.width, that.height);
            
            /**
             * draw top panel
             */
            
            final String title = "WalkStat";// Header
            final int top = 0;
            final int left = 0;
            // This local height is the header panel height and shadows the field, so the canvas
            // height is read as that.height.
            final int height = that.titleFont.getHeight() + 4;
            final int totalH = that.labelFont.getHeight();
            // Example: a label font 14 pixels high gives unitHeight 16, which puts the first
            // statistics row at y 24, one and a half units down.
            final int unitHeight = totalH + 2;
            
            bg.setColor(0x00, 0x00, 0xe6);
            bg.setFont(that.titleFont);
            bg.drawString(title, that.width / 2, top + 2, Graphics.TOP
                    | Graphics.HCENTER);
            // The header gets two half-height gradients, then a third band whose width is scrollX,
            // so that band grows and shrinks with the marker.
            that.drawGradient(bg, -14408668, -2027411416,
                    left, top, that.width, height / 2);
            that.drawGradient(bg, -2028661483, -15198184,
                    left, top + height / 2,
                    that.width, height / 2);
            that.drawGradient(bg,
                    -1491790571,
                    1998067736, left, top, that.scrollX, height);
            
            /**
             * draw statistics background
             */
            final int top2 = unitHeight + unitHeight / 2;//vertical gap
            final int left2 = 0;
            final int right2 = that.width;
            final int bottom2 = that.height - unitHeight - 2;
            
            bg.setColor(0, 0, 0);
            bg.fillRect(left2, unitHeight + 2, right2, bottom2);
            
            /**
             * statistics rows*
             */
            
            int top3 = that.drawStatRow(bg, "Текущий сеанс ", sessionTime, top2) + 2;// session start time
            
            // readSensorValue returns "0" when the sensor cannot be read, so parseInt always
            // receives a number from it.
            int spmVal = Integer.parseInt(readSensorValue(2));// steps per minute
            
            if (spmVal != 0) {
                // Example: 100 steps per minute gives about 1.445 metres per step; a zero rate
                // leaves the previous value in place.
                that.metersPerStep = 144.477844895 / spmVal;
            }
            if (spmVal > that.maxStepsPerMinute) {
                that.maxStepsPerMinute = spmVal;
            }
            
            int top5 = that.drawStatRow(bg,
                    "Шагов в минуту", String.valueOf(spmVal), top3);
            
            // steps in this session
            int totalV = Integer.parseInt(readSensorValue(3));// step_count
            // totalV is the sensor's step count for this session; it is added to
            // StepHistory.totalSteps only on exit.
            top5 = that.drawStatRow(bg,
                    "Всего за сеанс", String.valueOf(totalV), top5);
            
            // max steps per minute
            top5 = that.drawStatRow(bg, "Максимум шаг/мин",
                    String.valueOf(that.maxStepsPerMinute), top5);
            // Distance is truncated, so 1000 steps at about 1.4448 metres shows 1444; the next row
            // adds totalV to the stored total for display only and leaves the stored total
            // unchanged.
            top5 = that.drawStatRow(bg, "Пройдено метров",
                    String.valueOf((int) (that.metersPerStep * totalV)), top5);
                    
            // steps over all sessions
            that.drawStatRow(bg, "Всего шагов",
                    String.valueOf(StepHistory.totalSteps
                            + totalV), top5 + 10);
                            
            /* draw bottom panel */
            final String currentTime = formatTimestamp(1);// time
            final String keyLabel = "Выход";// key label
            
            // The clock sits two row heights above the bottom edge, clear of the bottom panel.
            final int colY = that.height - 2
                    * (unitHeight + 2);
            final int panelHeight = that.titleFont.getHeight() + 2;
            final int bottomY = that.height - 2;
            
            bg.setColor(0x00, 0x00, 0xe6);
            bg.drawString(currentTime, that.width - 5, colY, Graphics.TOP
                    | Graphics.RIGHT);
            bg.setColor(0x00, 0x99, 0x00);
            bg.setFont(that.titleFont);
            bg.drawString("", 2, bottomY, Graphics.LEFT
                    | Graphics.BOTTOM);
            bg.drawString(keyLabel, that.width - 2, bottomY, Graphics.RIGHT
                    | Graphics.BOTTOM);
                    
            that.drawGradient(bg, -14408668,
                    -2027411416,
                    0, that.height - panelHeight, that.width, panelHeight / 2);
            that.drawGradient(bg, -2028661483,
                    -15198184,
                    0, that.height - panelHeight
                            / 2, that.width, panelHeight / 2);
            // Here the band width is width - scrollX, so it shrinks while the header band grows.
            that.drawGradient(bg,
                    -1491790571, 1998067736, 0,
                    that.height - panelHeight, that.width
                            - that.scrollX, panelHeight);
                            
        }
    }

    /**
     * Animation loop: moves the scroll marker back and forth and repaints.
     */
    public final void run() {
        // Each pass moves scrollX by one pixel, sleeps 200 ms (or 20 ms while exiting, for a
        // faster slide) and requests a repaint.
        while (true) {
            // The loop ends only here: once exiting is set and scrollX passes width - 3, the
            // MIDlet is shut down through Main.instance.
            if (exiting && this.scrollX > width - 3) {
                Main.instance.destroyApp(true);
                return;
            }
            // check for bounds
            int newX = scrollX;
            if (movingRight)
                newX++;
            else
                newX--;
            
            // Reaching an edge reverses the direction for the next pass while this pass still
            // moves onto the edge; for example, with width 240 the value 239 becomes 240 and the
            // next step goes back to 239.
            if (newX >= width || newX <= 0) {
                movingRight = !movingRight;
            }

            scrollX = newX;
            
            try {
                Thread.sleep(exiting ? 20 : 200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            repaint();
        }
    }

    /**
     * On the right soft key adds the session steps to the total, closes the
     * sensor and starts the exit animation.
     * 
     * @param keyCode
     *            The key has been pressed
     */
    public final void keyPressed(int keyCode) {
        // The exiting check makes repeated presses add the session steps only once.
        if (keyCode == -7 && !exiting) {
            // Resetting scrollX starts the exit slide from the left edge.
            this.scrollX = 0;
            this.logoImage = loadImage("/logo.mdat", 3407);
            // The count is read before closeSensor because each read leaves a new connection open,
            // and closeSensor then closes it.
            StepHistory.totalSteps += Integer
                    .parseInt(StepCanvas.readSensorValue(3));
            closeSensor();
            this.exiting = true;
        }
    }

    /**
     * format time*
     * 
     * @param type
     *            1 for time, 2 for date, anything else for both
     * @return
     */
    private static String formatTimestamp(int type) {
        final Calendar cal = Calendar.getInstance();
        
        String s1 = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        if (s1.length() == 1) {
            // Adding the int 0 to the string puts a leading zero in front, so day 5 becomes "05";
            // the other fields below are padded the same way.
            s1 = 0 + s1;
        }

        // Calendar.MONTH counts from 0, hence the + 1.
        String s2 = String.valueOf(cal.get(Calendar.MONTH) + 1);
        if (s2.length() == 1) {
            s2 = 0 + s2;
        }

        final String s3 = String.valueOf(cal.get(Calendar.YEAR));
        
        String s4 = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
        if (s4.length() == 1) {
            s4 = 0 + s4;
        }

        String s5 = String.valueOf(cal.get(Calendar.MINUTE));
        if (s5.length() == 1) {
            s5 = 0 + s5;
        }

        String s6 = String.valueOf(cal.get(Calendar.SECOND));
        if (s6.length() == 1) {
            s6 = 0 + s6;
        }
        
        String returnStr;
        if (type == 1) {
            returnStr = new StringBuffer(s4).append(":").append(s5).append(":")
                    .append(s6).toString();
        } else if (type == 2) {
            // substring(2) keeps the last two digits of a four-digit year.
            returnStr = new StringBuffer(s1).append(".").append(s2).append(".")
                    .append(s3.substring(2)).toString();
        } else {
            returnStr = new StringBuffer(s1).append(".").append(s2).append(".")
                    .append(s3.substring(2)).append(" ").append(s4).append(":")
                    .append(s5).append(":").append(s6).toString();
        }
        return returnStr;
    }

    /* read the current value of data from the sensor */
    private static String readSensorValue(int type) {
        // Any failure below, including finding no matching sensor, returns "0".
        String returnValue = "0";
        // Type values without a case, including 0 and anything above 4, query this default sensor
        // type.
        String sensorType = "battery_charge";// battery charge
        
        switch (type) {
        case 1:// signal intensity
            sensorType = "network_field_intensity";
            break;
        case 2:// steps per minute
            sensorType = "com.sonyericsson.io.sensor.steps_per_minute";
            break;
        case 3:// total steps
            sensorType = "step_count";
            break;
        case 4:
            sensorType = "acceleration";
            break;
        default:
            break;
        }

        // open sensor
        try {
            // Only the first sensor found is used; an empty result makes sensorInfo[0] throw, and
            // the method then returns "0".
            SensorInfo[] sensorInfo = SensorManager.findSensors(sensorType,
                    null);
            SensorConnection con = (SensorConnection) Connector
                    .open(sensorInfo[0].getUrl());
            // Each read closes the connection of the read before, so only the last one opened is
            // left for closeSensor().
            closeSensor();
            sensorConnection = con;
            // One sample is read, and the first int of its first data element becomes the result.
            Data[] data = con.getData(1); // most recent data
            returnValue = String.valueOf(data[0].getIntValues()[0]);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "0";
        }
        return returnValue;
    }

    /**
     * load image
     * 
     * @param filePath
     *            file path
     * @param imgSize
     *            file size
     * @return
     */
    private Image loadImage(String filePath, int imgSize) {
        // Reads imgSize bytes of the resource, puts its end bytes back in order and wraps the
        // bytes between a fixed header and tail so that Image.createImage can decode a PNG; any
        // failure returns null.
        try {
            // open file stream
            byte[] imgBuf = new byte[imgSize];
            DataInputStream dis = new DataInputStream(this.getClass()
                    .getResourceAsStream(filePath));
            // readFully throws if the resource is shorter than imgSize, which sends control to the
            // catch.
            dis.readFully(imgBuf, 0, imgSize); // read data from the stream input
            dis.close();
            // the first and last 107 bytes are stored swapped
            for (int i = 0; i < 107; i++) {
                // Swapping byte i with byte imgSize - i - 1 restores the order; the two ranges
                // stay apart only while imgSize is at least 214.
                byte temp = imgBuf[i];
                imgBuf[i] = imgBuf[imgSize - i - 1];
                imgBuf[imgSize - i - 1] = temp;
            }
            // PNG signature and start of the IHDR chunk
            byte[] pngHdr = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73,
                    72, 68, 82 };
            // IEND chunk type and CRC
            byte[] imgTail = { 73, 69, 78, 68, -82, 66, 96, -126 };
            // Apply Full File With Header & Footer
            byte[] imgFile = new byte[pngHdr.length + imgBuf.length
                    + imgTail.length];
            System.arraycopy(pngHdr, 0, imgFile, 0, pngHdr.length);
            // The resource bytes sit between the 16-byte header and the 8-byte tail, so imgFile is
            // imgSize + 24 bytes long.
            System.arraycopy(imgBuf, 0, imgFile, pngHdr.length, imgBuf.length);
            System.arraycopy(imgTail, 0, imgFile, pngHdr.length + imgBuf.length,
                    imgTail.length);
            return Image.createImage(imgFile, 0, imgFile.length);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /* close the sensor and dispose of resources */
    private static void closeSensor() {
        try {
            // The state check makes a second call on an already closed connection do nothing; the
            // field itself is never cleared.
            if (sensorConnection != null
                    && sensorConnection.getState() != SensorConnection.STATE_CLOSED) {
                sensorConnection.removeDataListener();
                sensorConnection.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * draw main data*
     * 
     * @param g
     * @param field
     * @param value
     * @param top
     * @return
     */
    private int drawStatRow(Graphics g, String field, String value, int top) {
        g.setColor(0x00, 0xBB, 0x00);
        // Each row starts with a separator line one pixel above its text.
        g.drawLine(3, top - 1, width - 3, top - 1);
        g.setColor(0x00, 0xff, 0x00);
        // The bright marker segment is 5 pixels wide, centred at width - scrollX or at scrollX
        // depending on markerLeft.
        if (markerLeft)
            g.drawLine(width - this.scrollX - 2, top - 1, width
                    - this.scrollX + 2, top - 1);
        else
            g.drawLine(this.scrollX - 2, top - 1, this.scrollX + 2, top - 1);
        
        markerLeft = !markerLeft;
        g.setColor(0x00, 0x99, 0x00);
        g.setFont(labelFont);
        g.drawString(field, 5, top, Graphics.LEFT | Graphics.TOP);
        g.setColor(0x00, 0x00, 0xe6);
        g.drawString(value, width - 5, top, Graphics.RIGHT | Graphics.TOP);
        // Returns the y for the next row, which is the label font height plus 2; callers may add
        // extra spacing to it.
        return top + this.labelFont.getHeight() + 2;
    }

    /**
     * Paint the gradient*
     * 
     * @param graphics:
     *            Graphics instance
     * @param topColor
     * @param bottomColor
     * @param x:
     *            top left coordinate
     * @param y:
     *            top left coordinate
     * @param width
     * @param height
     */
    private void drawGradient(Graphics graphics, int topColor, int bottomColor,
            int x, int y, int width, int height) {
        int ta, tr, tg, tb; // top color
        int ba, br, bg, bb; // bottom color
        // Colours are ARGB ints; the unsigned shift keeps alpha within 0..255 even for negative
        // inputs.
        ta = topColor >>> 24;
        tr = (topColor >> 16) & 255;
        tg = (topColor >> 8) & 255;
        tb = topColor & 255;
        ba = bottomColor >>> 24;
        br = (bottomColor >> 16) & 255;
        bg = (bottomColor >> 8) & 255;
        bb = bottomColor & 255;
        // The band count is a third of the height but at least 8, so ha - 1 in the division below
        // is never zero; for example, height 20 gives 6, which is raised to 8.
        int ha = height / 3; // number of sections
        if (ha < 0)
            ha = -ha;
        if (ha < 8)
            ha = 8;

        for (int i = ha - 1; i >= 0; i--) {
            // Band edges come from integer division, so band heights can differ by a pixel and a
            // band can be empty; for example, height 4 with 8 bands makes band 0 run from y to y.
            int y0 = (y + i * height / ha); // start bands
            int y1 = (y + (i + 1) * height / ha); // end bands
            if (y0 == y1)
                continue;
            // Each band gets its own pixel array of width times band height, drawn with alpha
            // processing turned on.
            int lc[] = new int[width * (y1 - y0)];
            for (int dx = 0; dx < lc.length; ++dx) {
                // Each channel moves linearly from the top colour at band 0 to the bottom colour
                // at band ha - 1, and every pixel of a band gets the same colour.
                lc[dx] = (i * (ba - ta) / (ha - 1) + ta) << 24
                        | (i * (br - tr) / (ha - 1) + tr) << 16
                        | (i * (bg - tg) / (ha - 1) + tg) << 8
                        | (i * (bb - tb) / (ha - 1) + tb);
            }
            
            /* perform painting of the gradient. */
            graphics.drawRGB(lc, 0, width, x, y0, width, (y1 - y0), true);
        }
        
    }
}
