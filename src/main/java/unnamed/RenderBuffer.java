/*
 * Holds a software framebuffer of 32-bit pixels and a matching plane of one alpha byte per pixel,
 * both stored row by row in width * height arrays. setLineFill prepares one fill row for each
 * plane. flushFill and flushAlpha then stamp that row into every row, which resets the whole
 * frame. setClip keeps a clamped clip rectangle in the public clip fields.
 */
package unnamed;

public class RenderBuffer {
    public int[] pixels;
    private int[] line;
    public byte[] alphas;
    private byte[] alphaLine;
    public int width;
    public int height;
    public int centerX;
    public int clipX1;
    public int clipY1;
    public int clipX2;
    public int clipY2;

    public RenderBuffer(int width, int height) {
        this.pixels = new int[width * height];
        this.alphas = new byte[width * height];
        this.width = width;
        this.height = height;
        this.centerX = width >> 1;
        this.setClip(0, 0, width, height);
    }

    /**
     * Accepts a negative width or height by swapping the ends, so setClip(10, 0, -4, 5) gives
     * clipX1 6 and clipX2 10. It then clamps to the buffer, with the far edge capped at width - 1
     * or height - 1. On a 176 by 220 buffer, setClip(0, 0, 176, 220) yields clipX2 175 and clipY2
     * 219.
     */
    public void setClip(int x, int y, int width, int height) {
        int x1;
        int x2;
        if (width >= 0) {
            x1 = x;
            x2 = x + width;
            this.clipX1 = x1;
            this.clipX2 = x2;
        } else {
            x1 = x + width;
            x2 = x;
            this.clipX1 = x1;
            this.clipX2 = x2;
        }

        if (height >= 0) {
            x1 = y;
            x2 = y + height;
            this.clipY1 = x1;
            this.clipY2 = x2;
        } else {
            x1 = y + height;
            x2 = y;
            this.clipY1 = x1;
            this.clipY2 = x2;
        }

        if (this.clipX1 < 0) {
            this.clipX1 = 0;
        }

        if (this.clipY1 < 0) {
            this.clipY1 = 0;
        }

        if (this.clipX2 >= this.width) {
            this.clipX2 = this.width - 1;
        }

        if (this.clipY2 >= this.height) {
            this.clipY2 = this.height - 1;
        }

    }

    // Negative values leave the corresponding line unchanged
    public void setLineFill(int color, byte alpha) {
        int i;
        if (color >= 0) {
            // Each fill row is allocated on first use and reused by later calls.
            if (this.line == null) {
                this.line = new int[this.width];
            }

            for (i = 0; i < this.width; ++i) {
                this.line[i] = color;
            }
        }

        if (alpha >= 0) {
            if (this.alphaLine == null) {
                this.alphaLine = new byte[this.width];
            }

            for (i = 0; i < this.width; ++i) {
                this.alphaLine[i] = alpha;
            }
        }

    }

    /**
     * Does nothing until setLineFill has been given a non-negative color. Otherwise it copies the
     * fill row into each of the height rows, advancing offset by width so the rows tile pixels
     * exactly.
     */
    public void flushFill() {
        if (this.line == null) {
            return;
        }

        int offset = 0;

        for (int row = 0; row < this.height; ++row) {
            System.arraycopy(this.line, 0, this.pixels, offset, this.width);
            offset += this.width;
        }

    }

    /**
     * Works like flushFill for the alpha plane; alphas stay untouched until a non-negative alpha
     * has been set.
     */
    public void flushAlpha() {
        if (this.alphaLine == null) {
            return;
        }

        int offset = 0;

        for (int row = 0; row < this.height; ++row) {
            System.arraycopy(this.alphaLine, 0, this.alphas, offset, this.width);
            offset += this.width;
        }

    }
}
