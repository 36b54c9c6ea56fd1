/*
 * Passes every message delivered to this handler on to the activity held by the game view.
 */
package org.calretra.angular;

import android.os.Handler;
import android.os.Message;

final class GameHandler extends Handler {
    final theview game;

    GameHandler(theview game) {
        this.game = game;
    }

    @Override
    public final void handleMessage(Message message) {
        game.activity.handleMessage(message);
    }
}
