import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile-based layer variant. It keeps a per-column, per-row image grid that is created lazily on
 * first draw.
 */
public final class TileLayer extends AnimationSequence {
    
    TileLayer() {
        cacheSlot = 0;
    }
    
    /**
     * The grid is sized from columnCount and rowCount at the first draw, and drawing failures are
     * swallowed.
     */
    final void paintFrame(Graphics g, int screenX, int screenY, int frameWidth, int frameHeight) {
        if (images == null) {
            images = new Image[paletteCount][];
            for (int i = 0; i < paletteCount; i++) {
                images[i] = new Image[frameCount];
            }
        }
        try {
            super.drawCellSimple(g, screenX, screenY, frameWidth, frameHeight);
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
     * Reinitialises every cell, column by column. An error stops the loop, but finishCells is
     * still called.
     */
    final void rebuildCache() {
        super.flush();
        try {
            for (int x = 0; x < paletteCount; x++) {
                for (int y = 0; y < frameCount; y++) {
                    super.prepareImages(x, y, y, -1);
                }
            }
        } catch (Exception e) {
            // Ignore exception during cache building
        }
        super.releasePixelData();
    }
}
