/*
 * Drives the main menu with Phone key presses and checks GameCanvas static fields after each
 * press. It covers cursor wrapping and the locked item, the key-sequence counter, the sound toggle
 * and its storage, and stage and mission limits from maxStage and maxSubStage. It also covers the
 * high-score browser and its save, the help and about texts, the quit confirmation, and the saved
 * flag that opens every stage. Each test begins with menu(), which starts a fresh Phone, so a
 * second menu() call restarts the game and shows what was read back from storage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/** Jobs of the main menu: walking it, sound, stage and mission choice, scores, help, about, quit, all stages. */
public class MenuIT {
    /**
     * Negative codes passed to Phone.press for the arrows, fire and back; digit keys are passed as
     * chars such as '0'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
    Phone phone;

    /** Starts the game and goes from the title to the main menu with a key that is no menu key. */
    void menu() {
        phone = Phone.start();
        phone.waitScreen(2);
        phone.press('0');
        phone.waitScreen(3);
    }

    Object gc(String field) {
        return phone.get("GameCanvas", field);
    }

    int num(String field) {
        return phone.getInt("GameCanvas", field);
    }

    void set(String field, Object value) {
        phone.set("GameCanvas", field, value);
    }

    /** Presses the key once per expected value and checks the static field after each press. */
    void walk(int key, String field, int... expected) {
        // One press per expected value: walk(RIGHT, "menuCursor", 2, 3) presses RIGHT twice and
        // checks 2, then 3.
        for (int want : expected) {
            phone.press(key);
            assertEquals(field + " after key " + key, want, num(field));
        }
    }

    @Test
    public void mainMenuWalksWithWrapSkipsTheLockedItemAndCountsTheKeySequence() {
        menu();
        set("gameFinished", false);
        assertEquals(0, num("menuCursor"));
        // From 0, RIGHT skips item 1, goes up to 6 and wraps to 0; DOWN then moves forward like
        // RIGHT.
        walk(RIGHT, "menuCursor", 2, 3, 4, 5, 6, 0);
        walk(DOWN, "menuCursor", 2);
        // LEFT from 2 skips back over item 1 to 0 and wraps to 6; UP moves backward like LEFT.
        walk(LEFT, "menuCursor", 0, 6, 5);
        walk(UP, "menuCursor", 4, 3, 2, 0);
        assertEquals(3, num("screen"));

        // The test keeps the canvas instance's keySequence array itself, so element 0 can be read
        // again after each press.
        int[] countdown = (int[]) phone.field(phone.get("CMIDlet", "gameCanvas"), "keySequence");
        phone.press('0'); // a key outside the sequence sets it back to its start
        assertEquals(1, countdown[0]);
        int[] keys = { UP, UP, DOWN, DOWN, LEFT, RIGHT, UP };
        // Each matching key raises the counter by one; RIGHT completes the six-key sequence,
        // resets it to 1, and the next UP counts as 2.
        int[] progress = { 2, 3, 4, 5, 6, 1, 2 }; // complete after RIGHT, then it starts over
        for (int i = 0; i < keys.length; i++) {
            phone.press(keys[i]);
            assertEquals("progress after key " + i, progress[i], countdown[0]);
        }
        phone.press(UP);
        // This is the third UP in a row; the sequence wants DOWN, so the counter is expected back
        // at 1.
        phone.press(UP); // the third up breaks the sequence
        assertEquals(1, countdown[0]);
    }

    @Test
    public void soundItemTogglesAndIsReadAtTheNextStart() {
        menu();
        menu();
        assertEquals("on until the player turns it off", true, gc("soundEnabled"));
        // One RIGHT reaches the sound item; FIRE toggles it and leaves the menu on screen 3.
        phone.press(RIGHT);
        phone.press(FIRE);
        assertEquals(3, num("screen"));
        assertEquals(false, gc("soundEnabled"));
        // After the restart, soundEnabled must still be false, so the setting is read from
        // storage.
        menu();
        assertEquals(false, gc("soundEnabled"));
    }

    @Test
    public void stageAndMissionChoiceFollowTheProgress() {
        menu();
        phone.press(FIRE);
        phone.waitScreen(4);
        // With maxStage 0, both arrows keep stageIndex at 0.
        walk(RIGHT, "stageIndex", 0); // maxStage 0: only the first stage
        walk(LEFT, "stageIndex", 0);
        set("maxStage", 1);
        // With maxStage 1, the choice wraps between stages 0 and 1 in both directions.
        walk(RIGHT, "stageIndex", 1, 0);
        walk(LEFT, "stageIndex", 1);
        walk(LEFT, "stageIndex", 0);

        phone.press(FIRE);
        phone.waitScreen(15);
        int page = num("pageSize");
        int lines = ((String[]) gc("menuLines")).length;
        assertTrue("the first stage text needs two pages", page < lines && lines <= 2 * page);
        // DOWN moves one page, then stops, because the text fits in two pages; UP returns to 0 and
        // stops there.
        walk(DOWN, "scrollOffset", page, page);
        walk(UP, "scrollOffset", 0, 0);

        // Stage 0 is below maxStage 1: both its missions can be picked.
        walk(RIGHT, "subIndex", 1, 0);
        walk(LEFT, "subIndex", 1, 0);
        set("maxStage", 0);
        walk(RIGHT, "subIndex", 0); // maxSubStage 0 in the stage reached last
        walk(LEFT, "subIndex", 0);
        set("maxSubStage", 1);
        walk(RIGHT, "subIndex", 1, 0);

        // BACK goes from the stage text to the stage choice, then to the main menu.
        phone.press(BACK);
        assertEquals(4, num("screen"));
        phone.press(BACK);
        assertEquals(3, num("screen"));
    }

    @Test
    public void highScoresBrowseAllMissionsAndAreKeptAcrossAStart() {
        menu();
        // Two RIGHT presses from 0 reach item 3, the score table, on screen 7.
        phone.press(RIGHT);
        phone.press(RIGHT);
        phone.press(FIRE);
        phone.waitScreen(7);
        // Stage 0 has missions 0 and 1, stage 1 has mission 0.
        for (String want : "R01 R10 R00 L10 L01 L00".split(" ")) {
            phone.press(want.charAt(0) == 'R' ? RIGHT : LEFT);
            assertEquals(want, want.charAt(0) + "" + num("stageIndex") + num("subIndex"));
        }
        phone.press(BACK);
        assertEquals(3, num("screen"));

        ((int[]) gc("playerScores"))[20] = 123456;
        ((String[]) gc("playerNames"))[20] = "BOB";
        // The saved table is read back after the restart; the entry after the written one is
        // expected to hold 1000.
        phone.call("GameCanvas", "saveScores");
        menu();
        int[] scores = (int[]) gc("playerScores");
        // Stage 1 mission 0 is the third mission: entries 20..29.
        assertEquals("123456 BOB 1000", scores[20] + " " + ((String[]) gc("playerNames"))[20] + " " + scores[21]);
    }

    @Test
    public void helpTopicsWrapAndOpenPagedTexts() {
        menu();
        walk(LEFT, "menuCursor", 6, 5, 4);
        phone.press(FIRE);
        phone.waitScreen(8);
        // Four help topics, wrapping; topic 2 opens screen 41.
        walk(RIGHT, "menuSubCursor", 1, 2, 3, 0);
        walk(LEFT, "menuSubCursor", 3, 2);
        phone.press(FIRE);
        assertEquals(41, num("screen"));
        int page = num("pageSize");
        int lines = ((String[]) gc("menuLines")).length;
        assertTrue("the controls need two pages", page < lines && lines <= 2 * page);
        assertEquals(0, num("scrollOffset"));
        // FIRE turns pages like DOWN and stays on the last page instead of leaving the text.
        walk(FIRE, "scrollOffset", page, page); // no page past the end
        assertEquals(41, num("screen"));
        phone.press(BACK);
        assertEquals(8, num("screen"));
        phone.press(BACK);
        assertEquals(3, num("screen"));
    }

    @Test
    public void aboutShowsTheDescriptorVersion() {
        menu();
        walk(LEFT, "menuCursor", 6, 5);
        phone.press(FIRE);
        phone.waitScreen(9);
        String[] lines = (String[]) gc("menuLines");
        // The about lines must include the version line.
        assertTrue(Arrays.toString(lines), Arrays.asList(lines).contains("Version 1.0.0"));
        phone.press(BACK);
        assertEquals(3, num("screen"));
    }

    @Test
    public void quitAsksFirstAndThenEndsTheMidlet() {
        menu();
        // UP from 0 wraps to the last item, 6, which is quit.
        walk(UP, "menuCursor", 6);
        phone.press(FIRE);
        assertTrue((Boolean) gc("quitAsked"));
        phone.press(BACK);
        assertFalse((Boolean) gc("quitAsked"));
        assertEquals(3, num("screen"));
        // After BACK cleared it, FIRE asks again, and a second FIRE ends the MIDlet.
        phone.press(FIRE);
        assertTrue((Boolean) gc("quitAsked"));
        phone.press(FIRE);
        assertTrue(phone.destroyed());
    }

    @Test
    public void savedCheckFlagOpensEveryStage() {
        menu();
        set("gameFinished", true);
        set("maxStage", 0);
        set("maxSubStage", 0);
        // Stores gameFinished with both progress values at 0, so only the flag can open the stages
        // after the restart.
        phone.call("GameCanvas", "saveFlags");
        menu();
        assertTrue((Boolean) gc("gameFinished"));
        // With the flag set, item 1 is no longer skipped.
        walk(RIGHT, "menuCursor", 1);
        phone.press(FIRE);
        assertEquals(11, num("screen"));
        // Screen 11 comes between the item and the stage choice, and allStagesOpen is set by the
        // time screen 4 shows.
        phone.press(FIRE);
        assertEquals(4, num("screen"));
        assertTrue((Boolean) phone.get("GameMap", "allStagesOpen"));
        walk(RIGHT, "stageIndex", 1, 0); // maxStage is 0, yet every stage is there
        walk(LEFT, "stageIndex", 1);
        phone.press(FIRE);
        phone.waitScreen(15);
        // BACK returns to the stage choice and FIRE reopens the stage text, where subIndex may
        // reach mission 1 despite maxSubStage 0.
        phone.press(BACK);
        phone.press(FIRE);
        walk(RIGHT, "subIndex", 1, 0); // every mission of the first stage too
    }
}
