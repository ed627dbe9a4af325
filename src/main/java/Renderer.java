/*
 * Keeps a fixed pool of 400 draw slots in parallel arrays, plus an image cache keyed by index into
 * imageNames that loads each image on first use. Each add call writes its fields into slot
 * queueIndex, and enqueue appends that slot to drawOrder and advances queueIndex. drawQueued later
 * renders one slot by its type code: 0 to 3 are round rectangle, rectangle, arc and line, 4 is
 * text and 5 is an image region. The sprite adds always set 5, and the other adds take the type
 * from the caller. Slots are reused, so any field an add call does not write keeps the value from
 * an earlier use.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer
{

    /**
     * The position in this array is the image number used everywhere, e.g. 1 is bg0 and 51 is
     * road0, which the background and road tables in Camera rely on.
     */
    public static final String[] imageNames;
    private static Image[] images;
    static int queueIndex;
    /**
     * Holds slot numbers in the order they were queued; queueCount counts those entries and is
     * only ever incremented in this class.
     */
    public static int[] drawOrder;
    public static short queueCount;
    /**
     * Parallel arrays with one element per slot, where index i of every array describes the same
     * queued item.
     */
    static short[] srcX;
    static short[] srcY;
    static short[] srcWidth;
    static short[] srcHeight;
    static short[] posX;
    static short[] posY;
    static short[] width;
    static short[] height;
    static short[] arcWidth;
    static short[] arcHeight;
    static short[] rotation;
    static short[] imageIndex;
    static int[] anchor;
    static byte[] transform;
    static boolean[] filled;
    static int[] color;
    static String[] text;
     static byte[] type;
    
    
    static {
        imageNames = new String[] { "back", "bg0", "bg1", "bg2", "bg3", "bg4", "bg5", "blood", "bomb", "charge", 
            "charge2", "charge3", "charge4", "charge5", "chars", "cp", "dizzy", "dust", "end", "frame", 
            "hit", "hitNum", "i0", "i1", "i2", "i3", "i4", "i5", "i6", "iconFrame", 
            "icons", "icons1", "interface0", "light", "lightEff", "menu", "menuFrame", "monternet", "name", "nameFrame", 
            "num", "openBg", "openChar", "openDeck", "player", "r0", "r1", "r2", "r3", "r4", 
            "r5", "road0", "road1", "road2", "road3", "road4", "road5", "rotate", "round", "roundNum", 
            "s0", "s1", "s2", "s3", "s4", "s5", "s6", "shadow", "shot0", "shot2", 
            "shot3", "shot4", "shot5", "shot6", "shot7", "sign", "skill", "sound", "starEffect", "start", 
            "stick", "time", "VSbg", "VSChar", "wind", "r0ex", "r1ex", "r2ex", "r3ex", "r4ex", 
            "r5ex" };
        Renderer.images = new Image[Renderer.imageNames.length];
        Renderer.queueIndex = 0;
        Renderer.drawOrder = new int[400];
        Renderer.queueCount = 0;
        Renderer.srcX = new short[400];
        Renderer.srcY = new short[400];
        Renderer.srcWidth = new short[400];
        Renderer.srcHeight = new short[400];
        Renderer.posX = new short[400];
        Renderer.posY = new short[400];
        Renderer.width = new short[400];
        Renderer.height = new short[400];
        Renderer.arcWidth = new short[400];
        Renderer.arcHeight = new short[400];
        Renderer.rotation = new short[400];
        Renderer.imageIndex = new short[400];
        Renderer.anchor = new int[400];
        Renderer.transform = new byte[400];
        Renderer.filled = new boolean[400];
        Renderer.color = new int[400];
        Renderer.text = new String[400];
        Renderer.type = new byte[400];
    }
    
    
    /**
     * Loads on the first request and caches the result; if loading fails, the entry stays null and
     * every later call retries the load.
     */
    public static Image getImage(final int index) {
        Image image = Renderer.images[index];
        if (image == null) {
            Renderer.images[index] = loadImage(Renderer.imageNames[index]);
            image = Renderer.images[index];
        }
        return image;
    }
    
    public static void setImage(final Image image, final int index) {
        Renderer.images[index] = image;
    }
    
    /**
     * Reads a byte as 0 to 255, e.g. -1 becomes 255 and 100 stays 100.
     */
    public static int toUnsigned(final byte b) {
        int value = b;
        if (b < 0) {
            value += 256;
        }
        return value;
    }
    
    public static Image loadImage(final String name) {
        Image image = null;
        try {
            // Looks under /images/ with a .png suffix; on failure it prints the stack trace and
            // returns null.
            image = Image.createImage("/images/" + name + ".png");
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        return image;
    }
    
    public static void clearImage(final int index) {
        // Dropping the cached image makes getImage reload it from its file on next use.
        Renderer.images[index] = null;
    }
    
    public static void clearImages() {
        for (int i = 0; i < Renderer.images.length; ++i) {
            clearImage(i);
        }
    }
    
    public static void addText(final byte type, final String text, final int x, final int y, final int anchor, final int color, final int rotation) {
        // Unlike the other adds, no visibility check is made; the string is drawn only when type
        // is 4.
        Renderer.text[Renderer.queueIndex] = text;
        Renderer.type[Renderer.queueIndex] = type;
        Renderer.posX[Renderer.queueIndex] = (short)x;
        Renderer.posY[Renderer.queueIndex] = (short)y;
        Renderer.anchor[Renderer.queueIndex] = anchor;
        Renderer.color[Renderer.queueIndex] = color;
        Renderer.rotation[Renderer.queueIndex] = (short)rotation;
        enqueue();
    }
    
    public static void addStyledShape(final byte type, final int x, final int y, final int width, final int height, final boolean filledFlag, final int anchor, final int color, final int rotation) {
        // Leaves arcWidth and arcHeight untouched, so it suits type 1 rectangles; a type 0 or 2
        // passed here would reuse whatever arc values the slot last held.
        if (isVisible(x, y, width, height, anchor)) {
            Renderer.type[Renderer.queueIndex] = type;
            Renderer.posX[Renderer.queueIndex] = (short)x;
            Renderer.posY[Renderer.queueIndex] = (short)y;
            Renderer.width[Renderer.queueIndex] = (short)width;
            Renderer.height[Renderer.queueIndex] = (short)height;
            Renderer.anchor[Renderer.queueIndex] = anchor;
            Renderer.color[Renderer.queueIndex] = color;
            Renderer.filled[Renderer.queueIndex] = filledFlag;
            Renderer.rotation[Renderer.queueIndex] = (short)rotation;
            enqueue();
        }
    }
    
    public static void addShape(final byte type, final int x, final int y, final int width, final int height, final int arcW, final int arcH, final boolean filled, final int anchor, final int color, final int rotation) {
        // For type 2, arcW and arcH become the start angle and arc angle given to fillArc or
        // drawArc; for type 3, width and height are the end point of the line.
        if (isVisible(x, y, width, height, anchor)) {
            Renderer.type[Renderer.queueIndex] = type;
            Renderer.posX[Renderer.queueIndex] = (short)x;
            Renderer.posY[Renderer.queueIndex] = (short)y;
            Renderer.width[Renderer.queueIndex] = (short)width;
            Renderer.height[Renderer.queueIndex] = (short)height;
            Renderer.arcWidth[Renderer.queueIndex] = (short)arcW;
            Renderer.arcHeight[Renderer.queueIndex] = (short)arcH;
            Renderer.filled[Renderer.queueIndex] = filled;
            Renderer.anchor[Renderer.queueIndex] = anchor;
            Renderer.color[Renderer.queueIndex] = color;
            Renderer.rotation[Renderer.queueIndex] = (short)rotation;
            enqueue();
        }
    }
    
    public static void addSpriteImage(final int image, final int x, final int y, final int anchor, final byte transform, final int rotation) {
        // getImage runs at queue time, so the image is loaded here and its full size becomes the
        // source region.
        if (isVisible(x, y, getImage(image).getWidth(), getImage(image).getHeight(), anchor)) {
            Renderer.imageIndex[Renderer.queueIndex] = (short)image;
            Renderer.posX[Renderer.queueIndex] = (short)x;
            Renderer.posY[Renderer.queueIndex] = (short)y;
            Renderer.srcX[Renderer.queueIndex] = 0;
            Renderer.srcY[Renderer.queueIndex] = 0;
            Renderer.srcWidth[Renderer.queueIndex] = (short)getImage(image).getWidth();
            Renderer.srcHeight[Renderer.queueIndex] = (short)getImage(image).getHeight();
            Renderer.anchor[Renderer.queueIndex] = anchor;
            Renderer.transform[Renderer.queueIndex] = transform;
            Renderer.rotation[Renderer.queueIndex] = (short)rotation;
            Renderer.type[Renderer.queueIndex] = 5;
            enqueue();
        }
    }
    
    public static void addSpriteRegion(final int image, final int x, final int y, final int srcX, final int srcY, final int srcWidth, final int srcHeight, final int anchor, final byte transform, final int rotation) {
        if (isVisible(x, y, srcWidth, srcHeight, anchor)) {
            Renderer.imageIndex[Renderer.queueIndex] = (short)image;
            Renderer.posX[Renderer.queueIndex] = (short)x;
            Renderer.posY[Renderer.queueIndex] = (short)y;
            Renderer.srcX[Renderer.queueIndex] = (short)srcX;
            Renderer.srcY[Renderer.queueIndex] = (short)srcY;
            Renderer.srcWidth[Renderer.queueIndex] = (short)srcWidth;
            Renderer.srcHeight[Renderer.queueIndex] = (short)srcHeight;
            Renderer.anchor[Renderer.queueIndex] = anchor;
            Renderer.transform[Renderer.queueIndex] = transform;
            Renderer.rotation[Renderer.queueIndex] = (short)rotation;
            Renderer.type[Renderer.queueIndex] = 5;
            enqueue();
        }
    }
    
    public static void addSpriteBytes(final int image, final int x, final int y, final byte[] src, final int anchor, final byte transform, final int rotation) {
        // src holds x, y, width and height as signed bytes, read without toUnsigned, so each one
        // stays within -128 to 127.
        if (isVisible(x, y, src[2], src[3], anchor)) {
            Renderer.imageIndex[Renderer.queueIndex] = (short)image;
            Renderer.posX[Renderer.queueIndex] = (short)x;
            Renderer.posY[Renderer.queueIndex] = (short)y;
            Renderer.srcX[Renderer.queueIndex] = src[0];
            Renderer.srcY[Renderer.queueIndex] = src[1];
            Renderer.srcWidth[Renderer.queueIndex] = src[2];
            Renderer.srcHeight[Renderer.queueIndex] = src[3];
            Renderer.anchor[Renderer.queueIndex] = anchor;
            Renderer.transform[Renderer.queueIndex] = transform;
            Renderer.rotation[Renderer.queueIndex] = (short)rotation;
            Renderer.type[Renderer.queueIndex] = 5;
            enqueue();
        }
    }
    
    public static void addSpriteShorts(final int image, final int x, final int y, final short[] src, final int anchor, final byte transform, final int rotation) {
        // Same as addSpriteBytes, but short values let each coordinate reach 32767.
        if (isVisible(x, y, src[2], src[3], anchor)) {
            Renderer.imageIndex[Renderer.queueIndex] = (short)image;
            Renderer.posX[Renderer.queueIndex] = (short)x;
            Renderer.posY[Renderer.queueIndex] = (short)y;
            Renderer.srcX[Renderer.queueIndex] = src[0];
            Renderer.srcY[Renderer.queueIndex] = src[1];
            Renderer.srcWidth[Renderer.queueIndex] = src[2];
            Renderer.srcHeight[Renderer.queueIndex] = src[3];
            Renderer.anchor[Renderer.queueIndex] = anchor;
            Renderer.transform[Renderer.queueIndex] = transform;
            Renderer.rotation[Renderer.queueIndex] = (short)rotation;
            Renderer.type[Renderer.queueIndex] = 5;
            enqueue();
        }
    }
    
    /**
     * transform is the code the add calls stored. It maps as 1 to Sprite.TRANS_MIRROR, 2 to
     * TRANS_MIRROR_ROT180, 3 to TRANS_ROT180, and anything else to TRANS_NONE.
     */
    public static void drawRegion(final Graphics g, final int image, final int px, final int py, final int srcX, final int srcY, int srcW, int srcH, final int anchor, final int transform) {
        final Image img = getImage(image);
        int dir = 0;
        switch (transform) {
            case 2: {
                dir = 1;
                break;
            }
            case 3: {
                dir = 3;
                break;
            }
            case 1: {
                dir = 2;
                break;
            }
        }
        // Clamps the region to the image edge, e.g. image width 100, srcX 80 and srcW 40 give srcW
        // 20.
        if (srcX + srcW >= img.getWidth()) {
            srcW = img.getWidth() - srcX;
        }
        if (srcY + srcH >= img.getHeight()) {
            srcH = img.getHeight() - srcY;
        }
        // A region that is empty after clamping, or that starts left of or above the image, is
        // skipped rather than passed to Graphics.drawRegion, which rejects regions outside the
        // source image.
        if (srcW <= 0 || srcH <= 0 || srcX < 0 || srcY < 0) {
            return;
        }
        g.drawRegion(img, srcX, srcY, srcW, srcH, dir, px, py, anchor);
    }
    
    public static final boolean isVisible(final int x, final int y, final int width, final int height, final int anchor) {
        // Returns true for any input, so every add call queues its entry.
        return true;
    }
    
    public static boolean collides(final int x0, final int y0, final int w0, final int h0, final int x1, final int y1, final int w1, final int h1) {
        // Treats y as the bottom edge, so box 0 spans y0-h0 to y0; e.g. (0,10,5,5) and (3,12,5,5)
        // overlap since 0<8, 5>3, 10>7 and 5<12.
        return x0 < x1 + w1 && x0 + w0 > x1 && y0 > y1 - h1 && y0 - h0 < y1;
    }
    
    public static void drawString(final Graphics g, final String str, final int x, final int y, final int anchor, final int color) {
        g.setColor(color);
        g.drawString(str, x, y, anchor);
    }
    
    private static void enqueue() {
        // Records the slot in drawOrder, then advances queueIndex, which wraps from 399 back to 0
        // so the slots form a ring.
        Renderer.drawOrder[Renderer.queueCount++] = Renderer.queueIndex;
        if (++Renderer.queueIndex == 400) {
            Renderer.queueIndex = 0;
        }
    }
    
    public static void drawQueued(final Graphics g, final int i) {
        // i is a slot number; a type code outside 0 to 5 draws nothing.
        switch (Renderer.type[i]) {
            case 0: {
                g.setColor(Renderer.color[i]);
                int py = Renderer.posY[i];
                // With any anchor other than TOP|LEFT, posY is taken as the bottom edge, e.g. posY
                // 100 and height 30 draw from y 70.
                if (Renderer.anchor[i] != (Graphics.TOP | Graphics.LEFT)) {
                    py = Renderer.posY[i] - Renderer.height[i];
                }
                if (Renderer.filled[i]) {
                    g.fillRoundRect(Renderer.posX[i], py, Renderer.width[i], Renderer.height[i], Renderer.arcWidth[i], Renderer.arcHeight[i]);
                }
                else {
                    g.drawRoundRect(Renderer.posX[i], py, Renderer.width[i], Renderer.height[i], Renderer.arcWidth[i], Renderer.arcHeight[i]);
                }
                break;
            }
            case 1: {
                g.setColor(Renderer.color[i]);
                int py = Renderer.posY[i];
                // Same bottom-edge rule as type 0; Camera passes LEFT|TOP, which equals TOP|LEFT,
                // so its full-screen fills start at posY.
                if (Renderer.anchor[i] != (Graphics.TOP | Graphics.LEFT)) {
                    py = Renderer.posY[i] - Renderer.height[i];
                }
                if (Renderer.filled[i]) {
                    g.fillRect(Renderer.posX[i], py, Renderer.width[i], Renderer.height[i]);
                }
                else {
                    g.drawRect(Renderer.posX[i], py, Renderer.width[i], Renderer.height[i]);
                }
                break;
            }
            case 2: {
                int py = Renderer.posY[i];
                if (Renderer.anchor[i] != (Graphics.TOP | Graphics.LEFT)) {
                    py = Renderer.posY[i] - Renderer.height[i];
                }
                g.setColor(Renderer.color[i]);
                if (Renderer.filled[i]) {
                    g.fillArc(Renderer.posX[i], py, Renderer.width[i], Renderer.height[i], Renderer.arcWidth[i], Renderer.arcHeight[i]);
                    break;
                }
                g.drawArc(Renderer.posX[i], py, Renderer.width[i], Renderer.height[i], Renderer.arcWidth[i], Renderer.arcHeight[i]);
                break;
            }
            case 3: {
                g.setColor(Renderer.color[i]);
                // Here width and height hold the end point of the line, not a size.
                g.drawLine(Renderer.posX[i], Renderer.posY[i], Renderer.width[i], Renderer.height[i]);
                break;
            }
            case 4: {
                drawString(g, Renderer.text[i], Renderer.posX[i], Renderer.posY[i], Renderer.anchor[i], Renderer.color[i]);
                // Clearing the string releases it, since a reused slot need not hold text again.
                Renderer.text[i] = null;
                break;
            }
            case 5: {
                // drawRegion maps the stored transform code to a Sprite constant and clips the
                // source region before drawing.
                drawRegion(g, Renderer.imageIndex[i], Renderer.posX[i], Renderer.posY[i], Renderer.srcX[i], Renderer.srcY[i], Renderer.srcWidth[i], Renderer.srcHeight[i], Renderer.anchor[i], Renderer.transform[i]);
                break;
            }
        }
    }
}
