/*
 * Checks the first mission's rules by calling game methods directly while the game loop is paused.
 * JUnit makes a new instance for each test, so every test gets a freshly loaded mission from
 * MissionIT.mission(0), along with the lead unit, an actor of kind 1 and one of kind 7. The tests
 * change actors' fields, call their methods, and read GameMap, Unit and Projectile statics. Only
 * the door-walk and thrown-resource tests let the loop run again to watch the result.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the mission rests on, in the first mission as loaded: paths, sight, doors,
 * animations, damage, thrown resources, objectives. The game loop is paused while the test acts.
 */
public class WorldIT {
    Phone p = MissionIT.mission(0);
    /**
     * Read as soon as the mission is loaded. damageFellsEnemiesAndUnits shows Unit.unitHead moving
     * on when this unit falls.
     */
    Object head = p.get("Unit", "unitHead");
    Object enemy = MissionIT.actorOfKind(p, 1);
    Object door = MissionIT.actorOfKind(p, 7);

    {
        // This runs after the field initializers above it, in textual order, so the actors are
        // found before the loop stops.
        p.set("GameCanvas", "paused", true);
    }

    int at(Object actor, String field) {
        return MissionIT.at(p, actor, field);
    }

    byte step(int x, int y, int area) {
        return (Byte) p.call("GameMap", "pathStep", head, x, y, area, -1, true);
    }

    @Test
    public void pathsGoOverOpenLinksAndSightStopsAtWalls() {
        // findAreas returns two area indices for a point, -1 for none. (40,60) lies only in area
        // 0, and a wall point lies in neither.
        assertArrayEquals(new byte[] {0, -1}, (byte[]) p.call("GameMap", "findAreas", 40, 60, -1, -1));
        assertArrayEquals("a wall is no place", new byte[] {-1, -1}, (byte[]) p.call("GameMap", "findAreas", 120, 30, -1, -1));
        assertEquals("straight on within the yard", 4, step(40, 200, 0));
        // While link 0 is closed, no step leads to (180,200) in area 2. Once the door is released
        // the same call gives 3.
        assertEquals("the first room is behind the closed door", -1, step(180, 200, 2));
        assertEquals("a point in no area", -1, step(120, 30, -1));
        assertEquals("a point outside its area", -1, step(120, 30, 0));

        // Setting flags to 0 clears bit 16, the bit the assert below reads as unlocked.
        p.setField(door, "flags", 0); // locked
        p.set("Unit", "target", door);
        p.call("Unit", "commandAction");
        // commandAction on the locked door as target leaves message 100 in hudStrings[1].
        assertEquals("a locked door refuses", 100, ((short[]) p.get("GameCanvas", "hudStrings"))[1]);
        p.set("Unit", "target", null);
        Object key = newActor("Actor");
        p.setField(key, "kind", 24);
        // Releasing a fresh actor of kind 24 sets the door's bit 16.
        p.invoke(key, "release", true);
        assertEquals("a key unlocks it", 16, at(door, "flags") & 16);

        p.invoke(door, "release", true);
        assertFalse(((boolean[]) p.get("GameMap", "linkClosed"))[0]);
        assertEquals("then toward the doorway", 3, step(180, 200, 2));

        // A sight line at y 60 is blocked; the same span at y 128 passes through the doorway.
        assertTrue("a wall blocks the sight", (Boolean) p.call("GameMap", "isPathBlocked", 40, 60, 200, 60, 6, 55, 2));
        assertFalse("the doorway does not", (Boolean) p.call("GameMap", "isPathBlocked", 40, 128, 200, 128, 6, 55, 2));
    }

    @Test
    public void theSquadGoesInThroughTheDoorwaysAndBackOut() {
        p.invoke(door, "release", true);
        // The door is opened and the enemy felled first. Then the loop runs again so the squad
        // actually walks each order.
        p.invoke(enemy, "applyDamage", head, 1000);
        p.set("GameCanvas", "paused", false);
        MissionIT.order(p, 180, 128);
        MissionIT.order(p, 320, 100);
        MissionIT.order(p, 200, 180);
        MissionIT.order(p, 60, 128);
    }

    @Test
    public void animationsRunThroughOnce() {
        p.invoke(head, "setAnim", (byte) 16, (byte) 2);
        assertFalse((Boolean) p.field(head, "busy"));
        p.invoke(head, "advance");
        p.invoke(head, "advance");
        // After two advances the unit is not yet busy. The third advance sets busy.
        assertFalse("firing holds three frames", (Boolean) p.field(head, "busy"));
        p.invoke(head, "advance");
        assertTrue((Boolean) p.field(head, "busy"));
        p.invoke(head, "setAnim", (byte) 16, (byte) 2);
        // Calling setAnim with the same arguments leaves busy set.
        assertTrue("asking again does not restart it", (Boolean) p.field(head, "busy"));
    }

    @Test
    public void damageFellsEnemiesAndUnits() {
        p.invoke(enemy, "applyDamage", head, 59);
        assertTrue((Boolean) p.invoke(enemy, "isAlive"));
        // 59 damage leaves the enemy alive, and one more point from a fresh Projectile fells it.
        // That hit from a Projectile is what playerStats[4] counts.
        p.invoke(enemy, "applyDamage", newActor("Projectile"), 1);
        assertFalse((Boolean) p.invoke(enemy, "isAlive"));
        // Bit 64 of flags marks an actor out of play. The charge test waits on the same bit for
        // the door.
        assertEquals("out of play", 64, at(enemy, "flags") & 64);
        int[] stats = (int[]) p.get("GameMap", "playerStats");
        assertEquals(1, stats[2]);
        assertEquals("counted as a charge", 1, stats[4]);

        p.invoke(head, "applyDamage", enemy, 150);
        assertEquals(50, at(head, "health"));
        short[] settings = (short[]) p.field(p.get("GameMap", "missionActor"), "attrs");
        // With attrs[3] of the mission actor at 1, a 100 hit leaves health at 50. Back at 0, the
        // same hit drops it to 0.
        settings[3] = 1; // rule 0: no damage
        p.invoke(head, "applyDamage", enemy, 100);
        assertEquals(50, at(head, "health"));
        settings[3] = 0;
        p.invoke(head, "applyDamage", enemy, 100);
        assertEquals(0, at(head, "health"));
        assertEquals(3, p.getInt("Unit", "turnCount"));
        // When the lead unit falls, Unit.unitHead moves to its nextUnit.
        assertEquals("the next unit leads", p.field(head, "nextUnit"), p.get("Unit", "unitHead"));
    }

    Object newActor(String type) {
        try {
            // Uses the no-argument constructor from the MIDlet's class loader, since game classes
            // are reached only by name.
            return p.type(type).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void thrownResourcesStunDamageAndOpen() {
        p.setField(enemy, "posX", 80);
        p.setField(enemy, "posY", 100);
        // The fifth argument picks the resource: 2 here is the flashbang, and 3 later is the
        // charge.
        p.invoke(head, "launch", (byte) 3, 80, 100, 15, (byte) 2, false);
        p.set("GameCanvas", "paused", false);
        p.ticks(2);
        assertEquals("its circle is shown", 80, ((short[]) p.get("Projectile", "xs"))[0]);
        // impactFrames reads -1 once the throw has landed.
        Phone.waitFor("the flashbang to land", () -> p.getInt("Projectile", "impactFrames") == -1, 5000);
        // attrs[6] above 0 shows the enemy is stunned and still alive.
        assertTrue("the enemy is stunned", ((short[]) p.field(enemy, "attrs"))[6] > 0);
        assertTrue((Boolean) p.invoke(enemy, "isAlive"));

        p.invoke(head, "launch", (byte) 3, 100, 115, 15, (byte) 3, false);
        // The charge is thrown next to the door, so the door's bit 64 marks that it went off.
        Phone.waitFor("the charge to go off", () -> (at(door, "flags") & 64) != 0, 5000);
        assertFalse("it blows the door open", ((boolean[]) p.get("GameMap", "linkClosed"))[0]);
        assertFalse("and fells the enemy", (Boolean) p.invoke(enemy, "isAlive"));
    }
}
