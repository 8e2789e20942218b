/*
 * Stand-in for the phone's MMAPI camera: the emulator's own Manager has no capture players. It is
 * first on the emulator's class path, so it replaces that Manager; "capture://video" gives a camera
 * whose snapshot is a PNG picture drawn at the moment it is taken. Other locators are refused.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private Manager() {
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!locator.startsWith("capture://")) {
            throw new MediaException("no player for " + locator);
        }
        return new Camera();
    }

    private static final class Camera implements Player, VideoControl {
        private int state = UNREALIZED;

        public byte[] getSnapshot(String imageType) throws MediaException {
            if (state != STARTED) {
                throw new IllegalStateException("camera not started");
            }
            BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setPaint(new GradientPaint(0, 0, new Color(0x5DA9DD), 0, 240, new Color(0x10304C)));
            g.fillRect(0, 0, 320, 240);
            g.setColor(Color.WHITE);
            g.drawString("Snapshot " + new Date(), 10, 120);
            g.dispose();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "png", out);
                return out.toByteArray();
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
        }

        public Object initDisplayMode(int mode, Object arg) {
            return null;
        }

        public void realize() {
            state = Math.max(state, REALIZED);
        }

        public void prefetch() {
            state = Math.max(state, PREFETCHED);
        }

        public void start() {
            state = STARTED;
        }

        public void stop() {
            state = Math.min(state, PREFETCHED);
        }

        public void deallocate() {
            state = Math.min(state, REALIZED);
        }

        public void close() {
            state = CLOSED;
        }

        public long setMediaTime(long now) {
            return 0;
        }

        public long getMediaTime() {
            return TIME_UNKNOWN;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return "image/png";
        }

        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener l) {
        }

        public void removePlayerListener(PlayerListener l) {
        }

        public Control[] getControls() {
            return new Control[] { this };
        }

        public Control getControl(String type) {
            return type.endsWith("VideoControl") ? this : null;
        }
    }
}
