/*
 * Checks that the packed resources under target/classes stay within their size caps, then starts
 * the game through Phone and reads them back with GameCanvas's own loaders. /common must decode to
 * the same bytes whole and in small chunks, and the text, sound, sprite and shared-actor tables
 * must be filled. Each of three missions must then load step by step to completion with the
 * expected map and squad. Every member is reached by name through Phone, so renaming a field of
 * GameCanvas, GameMap or Unit breaks these checks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;

/** The resources the build packs, within their size caps, read back through GameCanvas's own loaders. */
public class DataIT {
    @Test
    public void everyResourceLoadsThroughTheGamesLoaders() {
        // Names and caps are paired by index.
        String[] names = {"util", "common", "sound.bin", "tiles", "m1", "m2", "m3"};
        int[] caps = {8000, 20000, 4200, 4000, 6000, 6000, 6000};
        for (int i = 0; i < names.length; i++) {
            long size = new File("target/classes", names[i]).length();
            // A missing file has length 0 under java.io.File and fails the lower bound here.
            assertTrue(names[i] + " is " + size + " bytes", size > 13 && size <= caps[i]);
        }
        Phone p = Phone.start();
        p.waitScreen(2);
        p.set("GameCanvas", "paused", true);
        // The /common bytes decoded with a buffer of 20000 are the reference for the chunked read
        // that follows.
        p.call("GameCanvas", "openStream", "/common", 20000);
        byte[] whole = (byte[]) p.get("GameCanvas", "decodedData");
        p.call("GameCanvas", "openStream", "/common", 512);
        assertArrayEquals("/common read in chunks smaller than itself", whole, (byte[]) p.get("GameCanvas", "decodedData"));
        String[] texts = (String[]) p.get("GameCanvas", "texts");
        // Inclusive id ranges of texts that must be non-empty; ids between the ranges are not
        // checked.
        int[][] ranges = {{1, 27}, {29, 37}, {40, 49}, {51, 52}, {54, 56}, {58, 60}, {62, 62}, {64, 66}, {77, 77}, {79, 79}, {81, 82},
            {91, 95}, {97, 98}, {100, 102}, {105, 107}, {109, 111}, {113, 114}, {119, 122}, {124, 124}, {128, 130}, {132, 156}};
        for (int[] r : ranges)
            for (int id = r[0]; id <= r[1]; id++)
                assertFalse("text " + id, texts[id].isEmpty());
        assertEquals("five sound clips", 5, p.getInt("GameCanvas", "soundCount"));
        assertEquals(176, ((javax.microedition.lcdui.Image) ((Object[]) p.get("GameCanvas", "spriteArray"))[0]).getWidth());
        assertTrue("every shared actor", p.get("GameMap", "hitEffect") != null && p.get("GameMap", "doorPanel") != null
                && p.get("GameMap", "meterIcon") != null && p.get("GameMap", "overlayTemplate") != null && p.get("Unit", "player") != null);

        int[][] missions = {{0, 0}, {0, 1}, {1, 0}};
        for (int[] m : missions) {
            String mission = "mission " + m[0] + "." + m[1];
            p.set("GameCanvas", "loadStep", 0);
            // loadStageStep is called until loadProgress reaches 1000, with at most 100 calls
            // before the mission counts as stuck.
            for (int step = 0; p.getInt("GameCanvas", "loadProgress") != 1000; step++) {
                assertTrue(mission + " loads", step < 100);
                p.call("GameCanvas", "loadStageStep", m[0], m[1], false);
            }
            // Without this reset the next mission's loop would see 1000 at once and never call
            // loadStageStep.
            p.set("GameCanvas", "loadProgress", 0);
            // One flag byte per cell, so a 24 by 16 cell map gives 384 bytes.
            assertEquals(mission, 24 * 16, ((byte[]) p.get("GameMap", "tileFlags")).length);
            assertEquals(mission, 5, ((short[][]) p.get("GameMap", "areas")).length);
            assertEquals(mission + ": the squad", 4, p.getInt("Unit", "turnCount"));
            // missionActor is actors[0], the settings record, whose kind must be 0.
            assertEquals(mission, 0, MissionIT.at(p, p.get("GameMap", "missionActor"), "kind"));
        }
    }
}
