import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sheet of frames: one image and the rectangle of each frame in it.
// Frame data NAME.bin: readCount n, then for each frame readValue x, y, w, h.
public class Sprite {

    private Game game;
    private Image image;
    // frames[f] = {x, y, w, h}; scales[f]: 256 = natural size.
    public int[][] frames;
    private int[] scales;

    public Sprite(Game game) {
        this.game = game;
    }

    // name names the frame data; a null img means the image of that name.
    public void load(String name, Image img) {
        DataReader in = game.openData(name);
        // The frame data and the image share one name.
        image = img == null ? game.loadImage(name) : img;
        // At most 255 frames.
        int n = in.readCount();
        frames = new int[n][4];
        scales = new int[n];
        for (int f = 0; f < n; f++) {
            for (int i = 0; i < 4; i++) {
                frames[f][i] = in.readValue();
            }
            // Every frame starts at its natural size.
            scales[f] = 256;
        }
    }

    public void release() {
        image = null;
        frames = null;
        scales = null;
    }

    // Natural size, (x, y) the top-left, inside the caller's clip.
    public void draw(Graphics g, int x, int y, int f) {
        int[] r = frames[f];
        g.drawRegion(image, r[0], r[1], r[2], r[3], 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // At the frame's scale, mirrored horizontally when flip is 1. Drawn as an image, since
    // MicroEmulator's drawRGB ignores the clip and the screen bounds.
    public void drawMirrored(Graphics g, int x, int y, int f, int flip) {
        int[] r = frames[f];
        int w = getFrameWidth(f);
        int h = getFrameHeight(f);
        // A small scale can round a side to 0, which leaves nothing to draw.
        if (w <= 0 || h <= 0) {
            return;
        }
        // Only the frame's own pixels, at natural size.
        int[] src = new int[r[2] * r[3]];
        image.getRGB(src, 0, r[2], r[0], r[1], r[2], r[3]);
        int[] dst = new int[w * h];
        for (int j = 0; j < h; j++) {
            // Nearest-neighbour sampling. For example, a 20 px wide frame at scale 128 is 10 wide,
            // and output column i reads source column 2i.
            int row = j * r[3] / h * r[2];
            for (int i = 0; i < w; i++) {
                int sx = i * r[2] / w;
                // flip 1 reads the source columns right to left.
                dst[j * w + i] = src[row + (flip == 1 ? r[2] - 1 - sx : sx)];
            }
        }
        // true keeps the alpha channel, so transparent pixels stay transparent.
        g.drawImage(Image.createRGBImage(dst, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public int getFrameWidth(int f) {
        // For example, 40 px at scale 192 gives 30.
        return frames[f][2] * scales[f] >> 8;
    }

    public int getFrameHeight(int f) {
        return frames[f][3] * scales[f] >> 8;
    }

    public void setScale(int f, int v) {
        scales[f] = v;
    }

    // RaceScreen's names for the same operations; setFrame takes percent (100 = natural size).
    public int getWidth(int f) { return getFrameWidth(f); }
    public int getHeight(int f) { return getFrameHeight(f); }
    public void drawFrame(Graphics g, int x, int y, int f) { draw(g, x, y, f); }
    public void draw(Graphics g, int x, int y, int f, int flip) { drawMirrored(g, x, y, f, flip); }
    /**
     * For example, 50% becomes 128.
     */
    public void setFrame(int f, int percent) { setScale(f, percent * 256 / 100); }
}
