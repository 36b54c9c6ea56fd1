package org.calretra.angular;

import android.graphics.drawable.Drawable;

final class LoadDrawablesTask implements Runnable {
    
    final theview       game;

    LoadDrawablesTask(theview game) {
        this.game = game;
    }

    /**
     * busy stays set while the six thumbnails for pageFirstLevel through pageFirstLevel+5 are rendered;
     * the array is reused if it already exists.
     */
    @Override
    public final void run() {
        game.busy = true;

        if (game.levelThumbnails == null)
            game.levelThumbnails = new Drawable[6];

        for (int i = 0; i < 6; i++) {
            game.levelThumbnails[i] = game.renderThumbnail(game.pageFirstLevel + i);
        }

        game.thumbnailsReady = true;
        game.busy = false;
    }
}
