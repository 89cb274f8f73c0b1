/*
 * Plays the game through the Phone harness as a player would and checks screens and GameCanvas
 * fields by reflection after each key. mission() goes from the title through the menus into the
 * first mission and dismisses its briefing. pause() opens the pause menu, and move() steps its
 * cursor. The first test walks every entry of the pause menu. The second test opens the same menu
 * by hiding the app and asks before quitting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job "pause": the pause menu of a running mission, opened by the left softkey or by the host hiding the app. */
public class PauseIT {
    /**
     * Device key codes as in Phone's key table: MENU is the soft key that opens the pause menu,
     * and BACK is the other soft key.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, MENU = -6, BACK = -7;
    /**
     * Phone.start ends any earlier run, so each call to mission() begins from a fresh title
     * screen.
     */
    Phone phone;

    /** Starts the first mission from the main menu and closes its briefing. */
    void mission() {
        phone = Phone.start();
        phone.waitScreen(2);
        phone.press('0');
        phone.waitScreen(3);
        phone.press(FIRE);
        phone.waitScreen(4);
        phone.press(FIRE);
        phone.waitScreen(15);
        // Fire stays down while screen 15 gives way to 16 and is let go only once 16 shows; the
        // restart entry is driven the same way.
        phone.hold(FIRE);
        phone.waitScreen(16);
        phone.release(FIRE);
        phone.waitScreen(17);
        phone.ticks(5);
        // While the briefing is up, stunTimer reads 5. Pressing Fire to dismiss it clears the
        // timer to 0.
        assertEquals("the briefing holds the mission", 5, phone.getInt("GameMap", "stunTimer"));
        phone.press(FIRE);
        assertEquals(0, phone.getInt("GameMap", "stunTimer"));
        assertEquals(17, screen());
    }

    /**
     * Screens seen here: 2 title, 3 main menu, 17 mission, 20 pause menu, 41 and 42 help.
     */
    int screen() {
        return phone.getInt("GameCanvas", "screen");
    }

    /**
     * press adds a tick after the release, so each move counts as its own step.
     */
    void move(int key, int cursor) {
        phone.press(key);
        assertEquals(cursor, phone.getInt("GameCanvas", "menuCursor"));
    }

    /**
     * The pause menu always opens on entry 0, so each move sequence counts from there.
     */
    void pause() {
        phone.press(MENU);
        assertEquals(20, screen());
        assertEquals(0, phone.getInt("GameCanvas", "menuCursor"));
    }

    /**
     * Calls the canvas's hideNotify or showNotify as the platform would when the app leaves or
     * regains the foreground.
     */
    void host(String method) {
        phone.invoke(phone.get("CMIDlet", "gameCanvas"), method);
    }

    @Test
    public void pauseMenuContinuesRestartsHelpsTogglesSoundAndLeaves() {
        mission();
        pause();
        phone.press(FIRE); // continue
        assertEquals(17, screen());
        pause();
        phone.press(BACK); // Back continues as well
        assertEquals(17, screen());

        pause();
        move(DOWN, 1);
        phone.hold(FIRE); // restart: loads the mission again, without the briefing
        phone.waitScreen(16);
        phone.release(FIRE);
        phone.waitScreen(17);
        phone.ticks(2);
        // After a restart, stunTimer is already 0, so the reload skips the briefing.
        assertEquals(0, phone.getInt("GameMap", "stunTimer"));

        pause();
        move(DOWN, 1);
        move(DOWN, 2);
        phone.press(FIRE);
        // Help opens screen 42 and Fire goes one level deeper to 41. Each Back climbs one level,
        // and the second Back returns to the pause menu.
        assertEquals(42, screen());
        phone.press(FIRE);
        assertEquals(41, screen());
        phone.press(BACK);
        assertEquals(42, screen());
        phone.press(BACK);
        assertEquals(20, screen());

        // The cursor is still on 2 after leaving help.
        move(DOWN, 3);
        move(DOWN, 4);
        // The setting is read first, so the toggle is checked whatever the starting value.
        boolean sound = (Boolean) phone.get("GameCanvas", "soundEnabled");
        phone.press(FIRE);
        assertEquals(!sound, phone.get("GameCanvas", "soundEnabled"));
        assertEquals(20, screen());
        move(DOWN, 5);
        // The cursor wraps both ways: down from 5 gives 0, and up from 0 gives 5.
        move(DOWN, 0);
        move(UP, 5);
        move(UP, 4);
        move(UP, 3);
        phone.press(FIRE); // main menu
        assertEquals(3, screen());
    }

    @Test
    public void hidingTheAppPausesAndQuitAsksFirst() {
        mission();
        host("hideNotify");
        assertEquals(20, screen());
        host("showNotify");
        // Showing the app while it is paused does not resume play.
        phone.ticks(2);
        assertEquals(20, screen());
        phone.press(BACK);
        assertEquals(17, screen());
        host("showNotify"); // the host showing the app again while it runs
        assertEquals(20, screen());

        // Up from 0 wraps to the last entry, 5, which is quit.
        move(UP, 5);
        phone.press(FIRE);
        // The first Fire only sets quitAsked, and Back clears it. Fire while quitAsked is set ends
        // the MIDlet.
        assertTrue((Boolean) phone.get("GameCanvas", "quitAsked"));
        phone.press(BACK);
        assertFalse((Boolean) phone.get("GameCanvas", "quitAsked"));
        assertEquals(20, screen());
        phone.press(FIRE);
        assertTrue((Boolean) phone.get("GameCanvas", "quitAsked"));
        phone.press(FIRE);
        assertTrue(phone.destroyed());
    }
}
