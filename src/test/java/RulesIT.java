/*
 * Starts one run on the title and sets GameCanvas.paused so the game loop stops changing state.
 * Then it calls GameCanvas methods directly by reflection and reads the static fields they change.
 * Every test shares that single run and its static state: the score arrays, the flags, keyMask and
 * outBuffer. The image test packs its own input in the game's data layout, using pack() and
 * index(). It then decodes the PNG bytes that buildPng and buildMirroredPng leave in outBuffer.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the jobs rest on, called directly in the running game while its loop is paused on the title. */
public class RulesIT {
    static Phone phone;
    /**
     * The CMIDlet's canvas object, needed for the instance methods mapKey and pollKeys.
     */
    static Object canvas;

    @BeforeClass
    public static void startAndHoldTheLoop() throws Exception {
        phone = Phone.start();
        phone.waitScreen(2);
        canvas = phone.get("CMIDlet", "gameCanvas");
        phone.set("GameCanvas", "paused", true);
        Thread.sleep(300); // lets a tick that already began finish
    }

    /**
     * Returns the logical-key bit mask for a device code, or 0 when the code maps to nothing, as
     * for 'x'.
     */
    static int mapKey(int code) {
        return (Integer) phone.invoke(canvas, "mapKey", code);
    }

    /**
     * Each call folds the held and tapped keys into keyMask once, standing in for one game tick.
     */
    static void pollKeys() {
        phone.invoke(canvas, "pollKeys");
    }

    static Object gc(String field) {
        return phone.get("GameCanvas", field);
    }

    static Object call(String method, Object... args) {
        return phone.call("GameCanvas", method, args);
    }

    /**
     * Returns the 0-based place a score takes among the ten entries of a mission, or -1 if it
     * misses the table. Entries are selected by stage and sub.
     */
    int rank(int score, int stage, int sub) {
        return ((Number) call("rankScore", score, stage, sub)).intValue();
    }

    @Test
    public void scoresRankAndAShortRecordGivesDefaults() {
        int[] scores = (int[]) gc("playerScores");
        String[] names = (String[]) gc("playerNames");
        assertEquals("3 missions, 10 entries each", 30, scores.length);
        for (int i = 0; i < 30; i++) assertEquals(1000 + "AAA", scores[i] + names[i]); // defaults of an empty store

        // Stage 1 mission 0 follows the two missions of stage 0: entries 20..29.
        for (int i = 0; i < 10; i++) {
            // Fills the table in descending order, 1000, 900, down to 100. 850 then ranks at place
            // 2, behind 1000 and 900.
            scores[20 + i] = 1000 - 100 * i;
            names[20 + i] = "N" + i + "N";
        }
        assertEquals(2, rank(850, 1, 0));
        // Names place 2 of stage 1, mission 0, the slot the 850 just ranked into.
        call("setScoreName", 1, 0, 2, "NEW");
        assertEquals(1, rank(900, 1, 0)); // above an equal score
        assertEquals(0, rank(5000, 1, 0));
        // The expected table below shows each ranked score was inserted and the last entry
        // dropped. 850 pushed out 100, 900 pushed out 200 and 5000 pushed out 300, which leaves
        // 400 tenth.
        assertEquals(-1, rank(399, 1, 0)); // below the tenth, 400
        int[] want = { 5000, 1000, 900, 900, 850, 800, 700, 600, 500, 400 };
        String[] wantNames = { "N0N", "N0N", "N0N", "N1N", "NEW", "N2N", "N3N", "N4N", "N5N", "N6N" };
        for (int i = 0; i < 10; i++) assertEquals("entry " + i, want[i] + wantNames[i], scores[20 + i] + names[20 + i]);
        // Entries 0 to 19, for the other two missions, stay at their defaults.
        for (int i = 0; i < 20; i++) assertEquals(1000, scores[i]);

        call("saveScores");
        call("loadScores", 40); // a record too short for 40 entries gives all defaults
        // Entry 20, which held 5000, is back to the default 1000 and "AAA".
        assertEquals(1000 + "AAA", ((int[]) gc("playerScores"))[20] + ((String[]) gc("playerNames"))[20]);
    }

    @Test
    public void flagsSurviveTheRecordStore() {
        phone.set("GameCanvas", "gameFinished", true);
        phone.set("GameCanvas", "maxStage", 1);
        phone.set("GameCanvas", "maxSubStage", 0);
        // The fields are overwritten with other values between save and load, so the assert passes
        // only if loadFlags reads them back from the record store.
        call("saveFlags");
        phone.set("GameCanvas", "gameFinished", false);
        phone.set("GameCanvas", "maxStage", 7);
        phone.set("GameCanvas", "maxSubStage", 7);
        call("loadFlags");
        assertEquals(true + ",1,0", gc("gameFinished") + "," + gc("maxStage") + "," + gc("maxSubStage"));
    }

    @Test
    public void keysMapToOneLogicalKeyEach()  {
        String[] logical = { "KEY_UP", "KEY_DOWN", "KEY_LEFT", "KEY_RIGHT", "KEY_OK", "KEY_BACK" };
        // Per logical key: the device code, the digit, the Canvas game action (none for Back).
        int[][] codes = { { -1, '2', 1 }, { -2, '8', 6 }, { -3, '4', 2 }, { -4, '6', 5 }, { -5, '5', 8, -6 }, { -7 } };
        for (int k = 0; k < logical.length; k++) {
            for (int code : codes[k]) {
                int bit = mapKey(code);
                for (int j = 0; j < logical.length; j++) {
                    // A code's bits must meet its own logical mask and none of the other five.
                    boolean in = (bit & (int) gc(logical[j])) != 0;
                    assertEquals("key " + code + " in " + logical[j], j == k, in);
                }
            }
        }
        // mapKey(-6) equals KEY_MENU_OPEN and also meets KEY_OK, so KEY_MENU_OPEN overlaps the OK
        // bit.
        assertEquals((int) gc("KEY_MENU_OPEN"), mapKey(-6));
        assertEquals(0, mapKey('x'));
        int all = 0; // '0'..'9', '*', '#' each get their own bit
        for (int code : new int[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#' }) {
            int bit = mapKey(code);
            assertEquals("one bit for " + (char) code, 1, Integer.bitCount(bit));
            assertEquals("a bit of its own for " + (char) code, 0, all & bit);
            all |= bit;
        }
    }

    @Test
    public void aKeyTappedWithinOneTickCountsForOneTick()  {
        int fire = mapKey(-5), left = mapKey(-3);
        // Clears keyMask so that keys left over from earlier tests don't count.
        phone.set("GameCanvas", "keyMask", 0);
        phone.hold(-5);
        // Fire is pressed and released before any poll, a tap shorter than one tick.
        phone.release(-5);
        phone.hold(-3); // held over several ticks
        pollKeys();
        assertEquals(fire | left, (int) gc("keyMask"));
        pollKeys();
        // The second poll drops the tapped Fire, while the held Left stays.
        assertEquals(left, (int) gc("keyMask"));
        phone.release(-3);
        pollKeys();
        assertEquals(0, (int) gc("keyMask"));
    }

    @Test
    public void splitCutsAtTheSeparator() {
        // A trailing empty piece is dropped but an inner one is kept. Empty input gives no pieces.
        assertArrayEquals(new String[] { "a", "b" }, (String[]) call("split", "a#b#", "#"));
        assertArrayEquals(new String[] { "a", "", "b" }, (String[]) call("split", "a##b", "#"));
        assertArrayEquals(new String[0], (String[]) call("split", "", "#"));
    }

    static int index(int x, int y, int[] palette) {
        // A deterministic palette index: pixel (1,0) gets 3, and (2,1) gets 7 % 5 = 2.
        return (x * 3 + y) % palette.length;
    }

    /** Packs an image as the game's data does, with the palette index of pixel (x, y) from index(). */
    static byte[] pack(boolean transparent, int bits, int w, int h, int[] palette) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is bit 31 for transparent, bit 30 for 8-bit pixels, width from bit 19, height
        // from bit 8, and palette size minus one in the low byte. For opaque 4-bit 4x3 with 5
        // colours that is 0x00200304, written big-endian below.
        int head = (transparent ? 1 << 31 : 0) | (bits == 8 ? 1 << 30 : 0) | w << 19 | h << 8 | palette.length - 1;
        for (int s = 24; s >= 0; s -= 8) out.write(head >> s);
        for (int c : palette) {
            // Three bytes per colour, R, G and B; out.write keeps only the low 8 bits.
            out.write(c >> 16);
            out.write(c >> 8);
            out.write(c);
        }
        for (int y = 0; y < h; y++) {
            // Every row starts with a zero byte before its pixels.
            out.write(0);
            for (int x = 0; x < w; x += bits == 8 ? 1 : 2) {
                int p = index(x, y, palette);
                // With 4 bits, two pixels share a byte, the high nibble first. An odd width pads
                // the last low nibble with 0, so width 5 takes 3 bytes per row.
                out.write(bits == 8 ? p : p << 4 | (x + 1 < w ? index(x + 1, y, palette) : 0));
            }
        }
        return out.toByteArray();
    }

    BufferedImage png(String decoder, byte[] packed) throws Exception {
        call(decoder, packed, 1);
        // The decoders leave their PNG in the static outBuffer rather than returning it.
        BufferedImage img = ImageIO.read(new ByteArrayInputStream((byte[]) gc("outBuffer")));
        return img;
    }

    @Test
    public void packedImagesBecomePngsAndMirrorImages() throws Exception {
        int[] palette = { 0x102030, 0xff0000, 0x00ff00, 0x0000ff, 0xffffff };
        for (int bits : new int[] { 4, 8 }) {
            for (int w : new int[] { 4, 5 }) {
                // Width 5 tests odd-width padding and transparency together, while width 4 stays
                // opaque.
                boolean transparent = w == 5;
                byte[] packed = pack(transparent, bits, w, 3, palette);
                BufferedImage plain = png("buildPng", packed), mirror = png("buildMirroredPng", packed);
                for (int y = 0; y < 3; y++) {
                    for (int x = 0; x < w; x++) {
                        int p = index(x, y, palette);
                        // With transparency on, palette index 0 comes out with alpha 0 and every
                        // other index fully opaque.
                        int want = (transparent && p == 0 ? 0 : 0xff000000) | palette[p];
                        String at = bits + " bit, " + w + " wide, pixel " + x + "," + y + ": ";
                        assertEquals(at, want, plain.getRGB(x, y));
                        // The mirrored image holds pixel x at w-1-x; with width 5, column 0 lands
                        // at 4.
                        assertEquals("mirrored " + at, want, mirror.getRGB(w - 1 - x, y));
                    }
                }
            }
        }
    }
}
