import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: one image and the source rectangle of each piece. The file holds a u16 piece
 * count, then x, y, width, height as u16 for each piece, then the PNG bytes up to the end.
 * Palette 1 is a recoloured copy (red and blue swapped) that tells the second fighter of a mirror
 * match apart.
 */
public final class Screen2 {
    private short[] rects;
    private byte[] png;
    private int palette;
    private Image image;

    public final void load(String name) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name.startsWith("/") ? name : "/" + name));
            rects = new short[in.readUnsignedShort() << 2];
            for (int i = 0; i < rects.length; i++) {
                rects[i] = in.readShort();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n; (n = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, n);
            }
            in.close();
            png = out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the palette that build makes: 0 draws the sheet as stored, 1 the recoloured copy. The
     * second value is not used.
     */
    public final void setOrigin(int palette, int unused) {
        this.palette = palette;
    }

    public final void build() {
        image = Image.createImage(png, 0, png.length);
        png = null;
        if (palette == 1) {
            int w = image.getWidth();
            int h = image.getHeight();
            int[] rgb = new int[w * h];
            image.getRGB(rgb, 0, w, 0, 0, w, h);
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = rgb[i] & 0xFF00FF00 | (rgb[i] >> 16 & 0xFF) | (rgb[i] & 0xFF) << 16;
            }
            image = Image.createRGBImage(rgb, w, h, true);
        }
    }

    /**
     * Each sheet is built in one palette (see setOrigin), so the index Actor2 passes here, always
     * 0, selects nothing.
     */
    public final void setPalette(int index) {
    }

    /**
     * Draws a piece with its top-left at x, y. Transform bit 1 mirrors it left to right and bit 0
     * top to bottom; these are the values of Sprite.TRANS_MIRROR (2), TRANS_MIRROR_ROT180 (1) and
     * TRANS_ROT180 (3), so the transform is passed on as is.
     */
    public final void drawPiece(Graphics g, int piece, int x, int y, int transform) {
        int p = piece << 2;
        g.drawRegion(image, rects[p], rects[p + 1], rects[p + 2], rects[p + 3], transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
