import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile-based layer variant. It keeps a per-column, per-row image grid that is created lazily on
 * first draw.
 */
public final class TileLayer extends AnimationSequence {
    
    TileLayer() {
        layerKind = 0;
    }
    
    /**
     * The grid is sized from columnCount and rowCount at the first draw, and drawing failures are
     * swallowed.
     */
    final void drawLayer(Graphics g, int screenX, int screenY, int frameWidth, int frameHeight) {
        if (tileImages == null) {
            tileImages = new Image[columnCount][];
            for (int i = 0; i < columnCount; i++) {
                tileImages[i] = new Image[rowCount];
            }
        }
        try {
            super.drawLayer(g, screenX, screenY, frameWidth, frameHeight);
        } catch (Exception e) {
            // Ignore exception during drawing
        }
    }
    
    /**
     * Drops the cached images of every layer at this index before clearing the slot and its data,
     * flags and offset.
     */
    public static void clearLayer(int index) {
        if (layers[index] != null) {
            for (int i = 0; i < layers[index].length; i++) {
                if (layers[index][i] != null) {
                    layers[index][i].tileImages = null;
                }
                layers[index][i] = null;
            }
        }
        layers[index] = null;
        layerData[index] = null;
        layerFlags[index] = 0;
        layerOffsets[index] = 0;
        AnimationSequence.resetOffset(-1, -1);
    }
    
    /**
     * Reinitialises every cell, column by column. An error stops the loop, but finishCells is
     * still called.
     */
    final void rebuildCache() {
        super.clearCells();
        try {
            for (int x = 0; x < columnCount; x++) {
                for (int y = 0; y < rowCount; y++) {
                    super.initCell(x, y);
                }
            }
        } catch (Exception e) {
            // Ignore exception during cache building
        }
        super.finishCells();
    }
}
