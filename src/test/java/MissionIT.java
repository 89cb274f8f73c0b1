/*
 * Plays missions through Phone as a player would. mission() steps from the title through menu,
 * stage choice and intro screens into a running mission, and waits for the briefing to close.
 * moveCursor and order steer the cursor and the squad by holding arrow keys, and the tests read
 * HUD switches, actor fields and GameMap state by reflection. The cases are squad movement, a door
 * opened with a flashbang, an exchange of fire with an enemy, and won and lost endings through
 * summary, name entry, scores, the next mission and the end of the game. Every wait has a time
 * limit, so a stalled world fails a test instead of hanging it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs "mission" and "mission end": the first commit's screens running the world as a player plays it. */
public class MissionIT {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** From the title into the first mission of a stage, past its briefing. */
    static Phone mission(int stage) {
        Phone p = Phone.start();
        p.waitScreen(2);
        p.press(FIRE);
        p.waitScreen(3);
        // maxStage is set before the stage choice, so the RIGHT presses below can reach the wanted
        // stage.
        p.set("GameCanvas", "maxStage", stage);
        p.press(FIRE);
        p.waitScreen(4);
        for (int i = 0; i < stage; i++) p.press(RIGHT);
        p.press(FIRE);
        p.waitScreen(15);
        p.press(FIRE);
        p.waitScreen(17);
        p.press(FIRE);
        // GameMap.closeMessage sets stunTimer to 0; until then GameMap.tick holds the world.
        Phone.waitFor("the briefing to close", () -> p.getInt("GameMap", "stunTimer") == 0, 5000);
        return p;
    }

    static int at(Phone p, Object actor, String field) {
        // Reads any numeric field, whether byte, short or int, as an int.
        return ((Number) p.field(actor, field)).intValue();
    }

    /** Holds the arrows until the cursor (Unit.player) has passed x, then y. */
    static void moveCursor(Phone p, int x, int y) {
        Object cursor = p.get("Unit", "player");
        // The key is picked from where the cursor starts. Its sign test ends the hold once the
        // cursor reaches or passes the target, so the cursor may overshoot by the last step: from
        // 40 toward 150, RIGHT is held until posX is at least 150.
        int key = at(p, cursor, "posX") < x ? RIGHT : LEFT;
        p.hold(key);
        Phone.waitFor("cursor x", () -> (at(p, cursor, "posX") - x) * (key == RIGHT ? 1 : -1) >= 0, 5000);
        p.release(key);
        int key2 = at(p, cursor, "posY") < y ? DOWN : UP;
        p.hold(key2);
        Phone.waitFor("cursor y", () -> (at(p, cursor, "posY") - y) * (key2 == DOWN ? 1 : -1) >= 0, 5000);
        p.release(key2);
        p.ticks(2);
    }

    /** Points the cursor at x, y, fires, and waits until the squad's head stands at the cursor. */
    static void order(Phone p, int x, int y) {
        moveCursor(p, x, y);
        Object cursor = p.get("Unit", "player"), head = p.get("Unit", "unitHead");
        // The cursor's actual position after any overshoot is the goal that the head must reach,
        // within 4 pixels on each axis.
        int cx = at(p, cursor, "posX"), cy = at(p, cursor, "posY");
        p.press(FIRE);
        Phone.waitFor("the head to reach " + cx + "," + cy, () -> Math.abs(at(p, head, "posX") - cx) <= 4 && Math.abs(at(p, head, "posY") - cy) <= 4, 15000);
    }

    static Object actorOfKind(Phone p, int kind) {
        for (Object a : (Object[]) p.get("GameMap", "actors"))
            if (a != null && at(p, a, "kind") == kind) return a;
        throw new AssertionError("no actor of kind " + kind);
    }

    static int[] hud(Phone p) {
        // startMission replaces hudValues with a new array, so this is read again rather than kept
        // across a restart.
        return (int[]) p.get("GameMap", "hudValues");
    }

    @Test
    public void squadMovesOpensTheDoorAndThrows() {
        Phone p = mission(0);
        // startMission sets switch 7 to 1.
        assertTrue("HUD bar shown", hud(p)[7] > 0);
        Object head = p.get("Unit", "unitHead");
        moveCursor(p, 150, 60); // inside the locked-off building
        p.press(FIRE);
        // The test expects text id 62 in the HUD strings and a head whose pathState is still 0.
        assertEquals("refused with a message", 62, ((short[]) p.get("GameCanvas", "hudStrings"))[1]);
        assertEquals("the squad did not set off", 0, at(p, head, "pathState"));

        order(p, 60, 150);
        Object follower = p.field(head, "nextUnit");
        // A pathState of 3 is taken to mean that the follower has settled; the positions are then
        // compared as x * 1000 + y.
        Phone.waitFor("the followers to settle", () -> at(p, follower, "pathState") == 3, 10000);
        assertNotEquals("followers fan out", at(p, head, "posX") * 1000 + at(p, head, "posY"), at(p, follower, "posX") * 1000 + at(p, follower, "posY"));

        Object door = actorOfKind(p, 7);
        moveCursor(p, 118, 128);
        // GameMap.tick makes the door the target because its bounds hold the cursor point.
        assertEquals(door, p.get("Unit", "target"));
        p.press(FIRE);
        // While switch 12 is above 0, GameMap.tick runs choosePanel instead of the world.
        assertEquals("the choice panel opens", 1, hud(p)[12]);
        // Choice 1 gives bits 8 in choosePanel, unless panel.state is 5, so beginAction gets 67 |
        // 8 = 75: a throw of resource 2.
        p.press(RIGHT); // flashbang
        p.press(FIRE);
        assertEquals(0, hud(p)[12]);
        // Flag 64 marks the door as open; it also drops out of GameMap's list of closed doors.
        Phone.waitFor("the door to open", () -> (at(p, door, "flags") & 64) != 0, 15000);
        assertEquals("its link is open", false, ((boolean[]) p.get("GameMap", "linkClosed"))[0]);
        assertEquals("a flashbang was thrown", 7, p.getInt("Unit", "arrows"));
        // Projectile.land sets impactFrames back to NO_THROW, which is -1.
        Phone.waitFor("it to land", () -> p.getInt("Projectile", "impactFrames") == -1, 5000);
    }

    @Test
    public void enemySeesShootsAndFallsToTheSquadsFire() {
        Phone p = mission(0);
        Object enemy = actorOfKind(p, 1);
        Object head = p.get("Unit", "unitHead");
        p.setField(enemy, "posX", 80);
        p.setField(enemy, "posY", 100);
        // The first three units start at health 200, so any value below it is a hit.
        Phone.waitFor("a unit to be hit", () -> at(p, head, "health") < 200 || at(p, p.field(head, "nextUnit"), "health") < 200
                || at(p, p.field(p.field(head, "nextUnit"), "nextUnit"), "health") < 200, 5000);
        // The point 80, 95 lies inside the moved enemy's bounds, which makes it the target.
        moveCursor(p, 80, 95);
        assertEquals(enemy, p.get("Unit", "target"));
        p.hold(FIRE);
        Phone.waitFor("the enemy to fall", () -> (at(p, enemy, "flags") & 64) != 0, 10000);
        p.release(FIRE);
        // playerStats[2] counts enemies down.
        assertEquals(1, ((int[]) p.get("GameMap", "playerStats"))[2]);
    }

    /** Job "mission end", won: summary, name entry, scores, then the next mission's intro. */
    @Test
    public void aWonMissionGoesThroughSummaryAndScoresToTheNext() {
        Phone p = mission(0);
        // Paused around direct calls into actors, so no tick runs between the reflection call and
        // the checks.
        p.set("GameCanvas", "paused", true);
        Object head = p.get("Unit", "unitHead");
        p.invoke(actorOfKind(p, 1), "applyDamage", head, 1000);
        p.set("GameCanvas", "paused", false);
        p.ticks(3);
        // Switch 15 is set only by endMission, so 0 here means the mission still runs.
        assertEquals("one objective is left", 0, hud(p)[15]);
        p.set("GameCanvas", "paused", true);
        p.invoke(actorOfKind(p, 3), "release", true);
        p.set("GameCanvas", "paused", false);
        // endMission sets switch 15 to 2 and flashTimer to 20; tick ignores OK until flashTimer
        // reaches 0, so the test waits for both.
        Phone.waitFor("the banner", () -> hud(p)[15] == 2 && p.getInt("GameMap", "flashTimer") == 0, 5000);
        p.press(FIRE);
        p.waitScreen(18);
        int[] stats = (int[]) p.get("GameMap", "playerStats");
        assertEquals(1, stats[2]);
        assertEquals(1, stats[8]);
        // endMission's score with one enemy down, one hostage, no intel, no countdown and no
        // losses is 1350 - 5 * seconds; after 10 seconds it is 1300.
        assertEquals("score", 1000 + 100 + 250 - 5 * stats[1], stats[0]);
        p.press(FIRE);
        p.waitScreen(19);
        p.press(FIRE);
        p.waitScreen(7);
        // The new score must sit in the table at the rank that was picked for it.
        assertEquals(stats[0], ((int[]) p.get("GameCanvas", "playerScores"))[p.getInt("GameCanvas", "selectedRank")]);
        p.press(FIRE);
        p.waitScreen(15);
        assertEquals(1, p.getInt("GameCanvas", "subIndex"));
        assertEquals(1, p.getInt("GameCanvas", "maxSubStage"));
    }

    /** Job "mission end", lost: the squad down, and on the last mission the clock out; the last mission won ends the game. */
    @Test
    public void lossesReturnToTheIntroAndTheLastWinEndsTheGame() {
        Phone p = mission(0);
        p.set("GameCanvas", "paused", true);
        // Damage of 200 to each unit empties the squad; tick then sees turnCount at 0 or below and
        // calls endMission with -1.
        for (Object u = p.get("Unit", "unitHead"); u != null; u = p.field(u, "nextUnit")) p.invoke(u, "applyDamage", u, 200);
        p.set("GameCanvas", "paused", false);
        Phone.waitFor("the lost banner", () -> hud(p)[15] == 1 && p.getInt("GameMap", "flashTimer") == 0, 5000);
        p.press(FIRE);
        p.waitScreen(15);

        // Stage 1 has a single mission, so mission(1) starts the last mission of the game.
        Phone q = mission(1);
        assertTrue("the last mission has a countdown", hud(q)[17] > 0);
        // With one second left, the countdown runs out and the test expects the lost banner.
        q.set("GameMap", "timeLeft", 1);
        Phone.waitFor("the clock to run out", () -> hud(q)[15] == 1 && q.getInt("GameMap", "flashTimer") == 0, 5000);
        q.press(FIRE);
        q.waitScreen(15);
        q.press(FIRE);
        q.waitScreen(17);
        q.press(FIRE);
        Phone.waitFor("the briefing to close", () -> q.getInt("GameMap", "stunTimer") == 0, 5000);
        q.set("GameCanvas", "paused", true);
        // Every kind-1 actor is downed and every kind-3 and kind-5 actor is released, so that all
        // objectives are done.
        for (Object a : (Object[]) q.get("GameMap", "actors"))
            if (a != null && at(q, a, "kind") == 1) q.invoke(a, "applyDamage", a, 1000);
            else if (a != null && (at(q, a, "kind") == 3 || at(q, a, "kind") == 5)) q.invoke(a, "release", true);
        q.set("GameCanvas", "paused", false);
        Phone.waitFor("the won banner", () -> hud(q)[15] == 2 && q.getInt("GameMap", "flashTimer") == 0, 5000);
        q.press(FIRE);
        // On the last mission of the last stage, OK after the win sets gameFinished before
        // endLevel, and screen 21 follows.
        q.waitScreen(21);
        assertEquals(true, q.get("GameCanvas", "gameFinished"));
    }
}
