/*
 * Plays the game against the local score server that each test starts and stops, and checks what
 * goes over the network. Times are sent only when online scores are on, and the level's tables are
 * read back after a restart. Announcements show at most once per id and ping for their button, and
 * pings mark the first launch, a newly opened level and the buy button. Level codes are fetched
 * into the editor, a failed connection while fetching one is reported, and the score loader
 * handles a reply that stops after its first table.
 */
package org.calretra.angular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.widget.EditText;
import com.sun.net.httpserver.HttpServer;
import gameserver.GameServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    private GameServer server;

    @Before
    public void startServer() throws Exception {
        server = GameServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }


    /** Dialog 4 from the main menu's options panel: a name, then OK or "Don't show". */
    private static void chooseName(Game game, String name, int button) {
        // Settings, then change name, opens the name dialog; its text field gets the name, and the
        // chosen button decides whether online scores stay on.
        game.touch(700, 150); // settings
        game.touch(300, 330); // change name
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(button).performClick();
        game.idle();
        game.touch(700, 150);
    }

    /** Level 4 started from the level page after choosing how the scores are shown. */
    private static Game levelFour(String name, int button) {
        // Level 4 needs a highest level of at least 4; on the first level page its slot, index 3,
        // sits in the first column of the lower row at (150, 220).
        Game game = Game.returning(4);
        chooseName(game, name, button);
        game.touchLevelPage(300, 150);
        game.touch(150, 220);
        game.touch(400, 300);
        return game;
    }

    @Test
    public void aFinishedTimeGoesUpAndComesBackInTheOnlineTable() {
        Game game = levelFour("Ada", DialogInterface.BUTTON_POSITIVE);
        // Play starts only after the tables have loaded; the uploaded time is in hundredths of a
        // second, the same rounding of seconds the test applies.
        Game.waitFor(() -> game.view.onlineScoresLoaded);
        game.playUntilDone(500);
        Game.waitFor(() -> server.scores().size() == 1);
        GameServer.Score score = server.scores().get(0);
        assertEquals("Ada", score.name);
        assertEquals(4, score.level);
        int time = Math.round(game.view.seconds * 100);
        assertEquals(time, score.time);

        // Restarting reads the tables again, and the new time now leads the all-time table and
        // fills the best-score cache.
        game.touch(70, 300); // restart: the level's tables are read again
        game.touch(400, 300);
        Game.waitFor(() -> game.view.onlineScoresLoaded);
        assertEquals("All Time Best", game.view.onlineTitles[0]);
        assertEquals("Ada", game.view.onlineNames[0][0]);
        assertEquals(time, game.view.onlineScores[0][0]);
        assertEquals(time, game.view.bestScoreCache);
    }

    @Test
    public void withOnlineScoresOffNothingIsSent() {
        Game game = levelFour("Bo", DialogInterface.BUTTON_NEGATIVE);
        // The negative button turned the display flag off, so finishing sends nothing and the
        // tables are never loaded.
        assertFalse(game.activity.getPrefs().getBoolean("displayonline", true));
        game.playUntilDone(500);
        assertTrue(game.view.levelDone);
        assertFalse(game.view.onlineScoresLoaded);
        assertTrue(server.scores().isEmpty());
    }

    @Test
    public void anAnnouncementShowsOncePerIdAndItsButtonsPing() {
        // Announcement id 7: its dialog waits until the level ends, and the positive button pings
        // with the id appended and opens the given address.
        server.announce("7", "5", "New levels are out!", "Show me", "http://levels.example/new", "Later");
        Game game = Game.atLevel(1);
        game.touch(400, 300);
        Game.waitFor(() -> game.view.popupPending);
        game.playUntilDone(300);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Announcement", shadowOf(dialog).getTitle());
        assertEquals("New levels are out!", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        game.idle();
        Game.waitFor(() -> server.pings("angularOK7") == 1);
        assertEquals("http://levels.example/new",
                shadowOf(game.activity).getNextStartedActivity().getDataString());

        // Clearing the recorded dialogs lets the second run show that no new dialog appeared for
        // the same id.
        ShadowAlertDialog.reset();
        game.touch(70, 300); // restart and finish again: the same id is not shown twice
        game.touch(400, 300);
        Game.waitFor(() -> game.view.popupPending);
        game.playUntilDone(300);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theGamePingsItsFirstLaunchNewLevelsAndTheBuyButton() {
        Game game = new Game();
        // Creating the activity for the first time sends the downloads ping; finishing level 1
        // from the first-launch menu then sends the ping for level 2.
        Game.waitFor(() -> server.pings("angulardownloads") == 1);
        game.touch(300, 150);
        game.touch(400, 300);
        game.playUntilDone(300);
        Game.waitFor(() -> server.pings("angularlevel2") == 1);
        // Level 20 sits on the fourth level page, since (20 + 5) / 6 = 4, reached by three page
        // turns, in slot 19 % 6 = 1 at (393, 400); finishing it leads on to the promo page with
        // the buy button.
        Game promo = Game.atLevel(20);
        promo.touch(400, 300);
        promo.playUntilDone(1000);
        promo.touch(780, 300); // next: the promo page
        promo.frames(1);
        promo.touch(550, 200); // Buy
        Game.waitFor(() -> server.pings("angularfullviews") == 1);
    }

    private static void grab(Game game, String code) {
        // A message with arg1 14 makes the activity's handler open the level-code dialog, which
        // gets the code and is confirmed with its positive button.
        Message message = new Message();
        message.arg1 = 14;
        game.activity.handleMessage(message);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        game.idle();
    }

    /**
     * Builds a level text with the code, title and ball height spliced in; the two published
     * levels differ only in these, so the test can tell them apart after loading.
     */
    private static String level(String code, String title, float ballY) {
        // a level file of save mode: it starts with the two header lines that the loader skips
        return "w\nv\ng\n300.0\n200.0\n0.0\np\n320.0\n" + ballY + "\ne\n0\n" + code + "\n0\n0.0\n1000.0\n0.0\n"
                + "600.0\n0\n0\n0\n0\n" + title + "\nhint\n\n\n9\n5\n0\n0\n0\n0\nWeb author\n";
    }

    @Test
    public void aLevelCodeLoadsTheLevelOrAsksBeforeOverwritingEdits() {
        server.publishLevel("K7", level("K7", "From the web", 420.0F));
        server.publishLevel("K8", level("K8", "Second one", 380.0F));
        // The editor on level 3; Save on the Level tab runs with no edits, so the first code loads
        // at once and takes the ball height and goal position from the file.
        Game game = EditorTest.editor(3);
        assertEquals(5, game.view.state);
        game.touch(100, 450); // Level tab
        game.touch(300, 230); // Save: nothing unsaved
        grab(game, "K7");
        Game.waitFor(() -> "K7".equals(game.view.levelCode));
        assertEquals("From the web", game.view.levelTitle);
        assertEquals(420.0F, game.view.ball.posY, 0.0F);
        assertEquals(200.0F, game.view.goals[0].posY, 0.0F);

        game.touch(500, 450); // Edit tab
        // Placing the player makes an unsaved edit, so the second code first shows the overwrite
        // prompt, and the loaded code stays until that prompt is confirmed.
        game.touch(300, 340); // Place player
        game.touch(400, 300);
        game.touch(700, 450); // Done: an unsaved edit
        grab(game, "K8");
        Game.waitFor(() -> "Overwrite level".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        AlertDialog overwrite = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("K7", game.view.levelCode);
        overwrite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        game.idle();
        assertEquals("K8", game.view.levelCode);
        assertEquals("Second one", game.view.levelTitle);
    }

    @Test
    public void anUnreachableServerShowsCouldNotConnect() {
        Game game = EditorTest.editor(3);
        // With the proxy port set to 1 the code request fails, and the view reports it as its
        // could-not-connect message.
        System.setProperty("http.proxyPort", "1");
        grab(game, "K9");
        Game.waitFor(() -> "Could not connect.".equals(game.view.messageLine));
    }

    @Test
    public void anAnnouncementForOlderVersionsIsNotShown() {
        server.announce("8", "0", "Old news", "OK", "http://levels.example/old", "Later");
        Game game = Game.atLevel(1);
        ShadowAlertDialog.reset();
        game.touch(400, 300);
        Game.waitFor(() -> game.view.popupPending);
        game.playUntilDone(300);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aReplyWithoutItsLaterBlocksFillsOnlyTheFirstTable() throws Exception {
        // A one-off server on a free loopback port answers every request with a single block: a
        // start line, the title, then name and time pairs, and nothing more.
        HttpServer partial = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        partial.createContext("/", exchange -> {
            byte[] reply = "start\nAll Time Best\nAda\n150\nBo\n200\n-\n99999\n-\n99999\n-\n99999\n-\n99999\n-\n99999\n-\n99999\n"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        partial.start();
        // The proxy port now points at this server, and the loader runs on the test thread, so its
        // reply is handled before the asserts.
        System.setProperty("http.proxyPort", Integer.toString(partial.getAddress().getPort()));
        Game game = new Game();
        // The second title is seeded so the test can see that the missing later blocks leave it
        // untouched, while the loaded and popup flags stay false.
        game.view.onlineTitles[1] = "before";
        game.view.levelId = 4;
        new ScoreLoader(game.view).run();
        partial.stop(0);
        assertEquals("All Time Best", game.view.onlineTitles[0]);
        assertEquals(150, game.view.onlineScores[0][0]);
        assertEquals("Bo", game.view.onlineNames[0][1]);
        assertEquals("before", game.view.onlineTitles[1]);
        assertFalse(game.view.onlineScoresLoaded);
        assertFalse(game.view.popupPending);
    }
}
