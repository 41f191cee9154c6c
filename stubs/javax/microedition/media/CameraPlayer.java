// Stand-in for a phone's camera, which MicroEmulator lacks: the player behind "capture://video".
// The camera "sees" the image file named by the system property camera.image, else a plain
// generated frame; its VideoControl shows that picture as a viewfinder Item and encodes snapshots
// of it (javax.imageio) at the size asked for.
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VideoControl;

class CameraPlayer implements Player, VideoControl {
    private int state = UNREALIZED;

    /** The picture in front of the camera. */
    private static BufferedImage view() throws IOException {
        String file = System.getProperty("camera.image");
        if (file != null) {
            BufferedImage image = ImageIO.read(new File(file));
            if (image == null) {
                throw new IOException("not an image: " + file);
            }
            return image;
        }
        BufferedImage frame = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        g.setColor(Color.LIGHT_GRAY);
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(8, 8, 303, 223);
        g.dispose();
        return frame;
    }

    private static byte[] encode(String encoding, int width, int height) throws IOException {
        BufferedImage source = view();
        BufferedImage scaled = new BufferedImage(width > 0 ? width : source.getWidth(),
                height > 0 ? height : source.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.drawImage(source, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(scaled, encoding, out)) {
            throw new IOException("no encoder for " + encoding);
        }
        return out.toByteArray();
    }

    /**
     * Mode and arg are ignored and an Item is always returned, unlike MMAPI, where
     * USE_DIRECT_VIDEO gives null and draws on the Canvas passed as arg.
     */
    public Object initDisplayMode(int mode, Object arg) {
        return new CustomItem(null) {
            protected int getMinContentWidth() {
                return 16;
            }

            protected int getMinContentHeight() {
                return 12;
            }

            protected int getPrefContentWidth(int height) {
                return 160;
            }

            protected int getPrefContentHeight(int width) {
                return 120;
            }

            protected void paint(Graphics g, int w, int h) {
                try {
                    byte[] frame = encode("png", w, h);
                    g.drawImage(Image.createImage(frame, 0, frame.length), 0, 0, Graphics.TOP | Graphics.LEFT);
                } catch (IOException e) {
                    g.drawString(e.getMessage(), 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            }
        };
    }

    /** imageType as "encoding=jpeg&width=160&height=120"; a missing size keeps the picture's own. */
    public byte[] getSnapshot(String imageType) throws MediaException {
        String encoding = "png";
        int width = 0;
        int height = 0;
        String[] params = imageType == null ? new String[0] : imageType.split("&");
        for (int i = 0; i < params.length; i++) {
            String value = params[i].substring(params[i].indexOf('=') + 1);
            if (params[i].startsWith("encoding=")) {
                encoding = value;
            } else if (params[i].startsWith("width=")) {
                width = Integer.parseInt(value);
            } else if (params[i].startsWith("height=")) {
                height = Integer.parseInt(value);
            }
        }
        try {
            return encode(encoding, width, height);
        } catch (IOException e) {
            throw new MediaException(e.getMessage());
        }
    }

    public Control getControl(String type) {
        if (state == UNREALIZED || state == CLOSED) {
            throw new IllegalStateException("player not realized");
        }
        // Only the short name matches here; MMAPI also accepts the fully qualified
        // javax.microedition.media.control.VideoControl, which gives null in this stub.
        return "VideoControl".equals(type) ? this : null;
    }

    /**
     * No state check here, unlike MMAPI, where an unrealized or closed player throws
     * IllegalStateException.
     */
    public Control[] getControls() {
        return new Control[] {this};
    }

    /** Opens the camera, which fails when it sees no picture. */
    public void realize() throws MediaException {
        try {
            view();
        } catch (IOException e) {
            throw new MediaException(e.getMessage());
        }
        state = REALIZED;
    }

    public void prefetch() {
        state = PREFETCHED;
    }

    public void start() {
        state = STARTED;
    }

    public void stop() {
        state = PREFETCHED;
    }

    public void deallocate() {
        state = REALIZED;
    }

    public void close() {
        state = CLOSED;
    }

    public int getState() {
        return state;
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/raw";
    }

    public void setLoopCount(int count) {
    }

    /**
     * Listeners are dropped, so no player events are ever delivered, unlike MMAPI.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }
}
