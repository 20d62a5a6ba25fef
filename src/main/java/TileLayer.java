import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile-based layer variant. It keeps a per-palette, per-glyph image grid that is created lazily on
 * first draw.
 */
public final class TileLayer extends AnimationSequence {
    
    TileLayer() {
        cacheSlot = 0;
    }
    
    /**
     * The grid is sized from paletteCount and frameCount at the first draw, and drawing failures are
     * swallowed.
     */
    final void paintFrame(Graphics g, int glyph, int x, int y, int flags) {
        if (images == null) {
            images = new Image[paletteCount][];
            for (int i = 0; i < paletteCount; i++) {
                images[i] = new Image[frameCount];
            }
        }
        try {
            super.drawCellSimple(g, glyph, x, y, flags);
        } catch (Exception e) {
            // Ignore exception during drawing
        }
    }
    
    /**
     * Drops the cached images of every layer at this index before clearing the slot and its data,
     * flags and offset.
     */
    public static void clearLayer(int index) {
        if (cacheOwners[index] != null) {
            for (int i = 0; i < cacheOwners[index].length; i++) {
                if (cacheOwners[index][i] != null) {
                    cacheOwners[index][i].images = null;
                }
                cacheOwners[index][i] = null;
            }
        }
        cacheOwners[index] = null;
        cacheKeys[index] = null;
        cacheHeads[index] = 0;
        cacheSizes[index] = 0;
        AnimationSequence.setRange(-1, -1);
    }
    
    /**
     * Reinitialises every glyph image, palette set by palette set. An error stops the loop, but
     * releasePixelData is still called.
     */
    final void rebuildCache() {
        super.flush();
        try {
            for (int set = 0; set < paletteCount; set++) {
                for (int glyph = 0; glyph < frameCount; glyph++) {
                    super.prepareImages(set, glyph, glyph, -1);
                }
            }
        } catch (Exception e) {
            // Ignore exception during cache building
        }
        super.releasePixelData();
    }
}
