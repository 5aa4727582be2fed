package flipboard.gui.toc;

import android.content.Context;
import android.view.View;

import flipboard.app.flipping.FlippingContainer;

/**
 * The grid of a contents page, whose tiles flip in their sections' new content. While its tiles
 * are edited, the grid shows them as the page being edited: taps on tiles bring the grid back to
 * the page (flipToPage) instead of opening sections, and the tiles hold their flips until then.
 */
public class TileGrid extends DynamicGridLayout {
    private int runningFlips;

    public TileGrid(Context context) {
        super(context);
    }

    /** The tile flips under way now. */
    public int getRunningFlips() {
        return runningFlips;
    }

    public boolean isShowingPage() {
        return isEditing();
    }

    /** Ends the editing; the tiles then flip in the content that came meanwhile. */
    public void flipToPage() {
        setEditing(false);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TileContainer) {
                ((TileContainer) child).processPendingTileFlip();
            }
        }
    }

    /**
     * Turns the old face of a tile away and the new one in, about the vertical axis, seen from a
     * distance set by the page's container; onDone runs between the two halves (it shows the new
     * face and drops the old one).
     */
    public void flipTileIn(final TocColors newTile, final TocColors oldTile, FlippingContainer container, final Runnable onDone) {
        runningFlips++;
        float cameraDistance = 4 * Math.max(container.getWidth(), container.getHeight());
        newTile.setCameraDistance(cameraDistance);
        if (oldTile == null) {
            onDone.run();
            runningFlips--;
            return;
        }
        oldTile.setCameraDistance(cameraDistance);
        oldTile.animate().rotationY(90).setDuration(150).withEndAction(new Runnable() {
            @Override
            public void run() {
                newTile.setRotationY(-90);
                onDone.run();
                newTile.animate().rotationY(0).setDuration(150).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        runningFlips--;
                    }
                });
            }
        });
    }
}
