/*
 * Turns the text sources of a data directory into the game's binary resource files, most of them
 * LZMA-compressed before writing. main stores both directories in static fields that lines() and
 * write() read, then runs the packers in a fixed order. Sprites is built first because packProto
 * resolves sprite type names through it. packProto returns the proto name-to-index map that
 * packCommon and every mission need to encode actors. Data is written with DataOutputStream, so
 * multi-byte numbers are big-endian except where intLE writes little-endian ones. Img holds
 * palette-index drawings and packs them into the 4-bit image form.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/*
 * Builds the game's resources from the readable sources in src/main/data:
 * java -cp xz.jar Pack.java <data dir> <output dir>. The art and sound are
 * plain placeholders drawn here: flat shapes in a few colours, one note each.
 */
public class Pack {
	/**
	 * Set once in main before any read; every name given to lines() is resolved against it,
	 * including the "missions/" subpaths.
	 */
	static File data;
	static File out;

	public static void main(String[] args) throws IOException {
		data = new File(args[0]);
		out = new File(args[1]);
		// Creates the output directory when it is absent so the later writes do not fail; the
		// boolean result is not checked.
		out.mkdirs();
		packConfig();
		Sprites sprites = new Sprites();
		// The Sprites constructor has already finished every type, so type() can find any name
		// here, and the returned map must exist before the common actors and the missions are
		// encoded.
		Map<String, Integer> protos = packProto(sprites);
		packCommon(sprites, protos);
		packUtil();
		packSounds();
		// The tile sheet goes behind 12 zero bytes, and that whole buffer is compressed; missions
		// name this output "tiles" in their header.
		write("tiles", lzma(concat(new byte[12], tileSheet())));
		// Each mission text becomes an output file named without ".txt", so "m1.txt" is written as
		// "m1". listFiles gives no defined order, but each file is packed on its own, so the order
		// does not matter.
		for (File file : new File(data, "missions").listFiles()) {
			write(file.getName().replace(".txt", ""), lzma(mission(file, protos)));
		}
	}

	/**
	 * Drops blank lines and lines whose first character is ';'. The test runs on the untrimmed
	 * line, so an indented ';' line is kept, and kept lines are returned untrimmed.
	 */
	static List<String> lines(String name) throws IOException {
		List<String> result = new ArrayList<>();
		for (String line : Files.readAllLines(new File(data, name).toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith(";")) {
				result.add(line);
			}
		}
		return result;
	}

	static void write(String name, byte[] bytes) throws IOException {
		Files.write(new File(out, name).toPath(), bytes);
	}

	/* LZMA with the exact size in its 13-byte header and no end marker. */
	static byte[] lzma(byte[] bytes) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Closing the stream in try-with-resources finishes the encoding, so the buffer is only
		// complete once the block has ended.
		try (LZMAOutputStream stream = new LZMAOutputStream(buffer, new LZMA2Options(), bytes.length)) {
			stream.write(bytes);
		}
		return buffer.toByteArray();
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/* "id text" lines joined with "~", the entry's position being its id. */
	static byte[] textBlock(String name) throws IOException {
		List<String> texts = new ArrayList<>();
		for (String line : lines(name)) {
			// Every line needs a space after its id. Ids may come in any order; gaps are padded
			// with empty strings, and a repeated id keeps its last text.
			int space = line.indexOf(' ');
			int id = Integer.parseInt(line.substring(0, space));
			// Grows the list up to the id, so lines "2 Go" and then "0 Hi" give ["Hi", "", "Go"],
			// joined as "Hi~~Go".
			while (texts.size() <= id) {
				texts.add("");
			}
			texts.set(id, line.substring(space + 1));
		}
		return String.join("~", texts).getBytes(StandardCharsets.UTF_8);
	}

	static void packConfig() throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(buffer);
		List<String[]> stages = new ArrayList<>();
		// String[] keys hash by identity, so each stage line is its own key even when two stage
		// lines have the same words.
		Map<String[], List<String>> missions = new HashMap<>();
		for (String line : lines("stages.txt")) { // "stage <name id> <text id>", then "mission <file>"
			String[] words = line.trim().split("\\s+");
			if (words[0].equals("stage")) {
				stages.add(words);
				missions.put(words, new ArrayList<>());
			} else {
				// A mission line joins the most recent stage; one before any stage line makes
				// stages.size() - 1 equal -1, and the get throws. Only the second word is used.
				missions.get(stages.get(stages.size() - 1)).add(words[1]);
			}
		}
		// Layout: a zero short, the stage count, then per stage its mission count, name id, text
		// id and mission count again, followed by one entry per mission.
		stream.writeShort(0);
		stream.writeShort(stages.size());
		int number = 0;
		for (String[] stage : stages) {
			List<String> files = missions.get(stage);
			stream.writeShort(files.size());
			stream.writeShort(Integer.parseInt(stage[1]));
			stream.writeShort(Integer.parseInt(stage[2]));
			stream.writeShort(files.size());
			for (String file : files) {
				// The number runs on across stages, so stages with 2 and 3 missions number them 0,
				// 1 and then 2, 3, 4. writeUTF adds a 2-byte length before the name.
				stream.writeShort(number++);
				stream.writeShort(0);
				stream.writeShort(0);
				stream.writeUTF(file);
			}
		}
		// Each text block is a zero short, its byte length as a short (only the low 16 bits are
		// kept), then the UTF-8 bytes.
		for (String name : new String[] { "texts.txt", "names.txt" }) {
			byte[] block = textBlock(name);
			stream.writeShort(0);
			stream.writeShort(block.length);
			stream.write(block);
		}
		write("config", buffer.toByteArray());
	}

	/*
	 * protos.txt: "name kindValue type pose x0 y0 x1 y1 attrs..."; the type is
	 * a sprite type's name.
	 */
	static Map<String, Integer> packProto(Sprites sprites) throws IOException {
		// Maps each proto name to its row in protos.txt; index.size() equals that row only while
		// the names are distinct.
		Map<String, Integer> index = new HashMap<>();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(buffer);
		List<String> rows = lines("protos.txt");
		// The row count and the per-row value counts are single bytes, so only their low 8 bits
		// are kept.
		stream.writeByte(rows.size());
		for (String row : rows) {
			String[] words = row.trim().split("\\s+");
			index.put(words[0], index.size());
			// Every word after the name becomes a short, and the third word is swapped for the
			// sprite type's index. "guard 1 enemy 0 ..." writes shorts 1, then 2 (enemy is the
			// third type begun), then 0 and the rest.
			stream.writeByte(words.length - 1);
			for (int i = 1; i < words.length; i++) {
				stream.writeShort((i == 2) ? sprites.type(words[i]) : Integer.parseInt(words[i]));
			}
		}
		write("proto", buffer.toByteArray());
		return index;
	}

	/*
	 * One actor record: length, proto, flags (bit 7 kind value, 6 pose, 5
	 * bounds), x, y, then attribute overrides (index << 11 | value, bit 15 sign).
	 */
	static void actor(DataOutputStream stream, int proto, int x, int y, Map<Integer, Integer> overrides, Integer kindValue) throws IOException {
		// The length counts the bytes after itself: proto and flags (2), x and y (4), 2 per
		// override, and 2 for a kind value. One override plus a kind gives 2 + 4 + 2 + 2 = 10.
		stream.writeByte(2 + 4 + 2 * overrides.size() + (kindValue == null ? 0 : 2));
		stream.writeByte(proto);
		// Only bit 7 is ever set here, so the pose and bounds fields never follow.
		stream.writeByte(kindValue == null ? 0 : 0x80);
		if (kindValue != null) {
			stream.writeShort(kindValue);
		}
		stream.writeShort(x);
		stream.writeShort(y);
		for (Map.Entry<Integer, Integer> entry : overrides.entrySet()) {
			int value = entry.getValue();
			// Index 3 with value -5 gives 0x8000 | 0x1800 | 5 = 0x9805. The magnitude shares the
			// word with the index, so only values up to 2047 keep index and value apart.
			stream.writeShort((value < 0 ? 0x8000 : 0) | (entry.getKey() << 11) | Math.abs(value));
		}
	}

	/* "proto x y [index=value ...] [kind=value]" */
	static void actorLine(DataOutputStream stream, String[] words, int at, Map<String, Integer> protos, Map<String, Integer> refs) throws IOException {
		// A TreeMap writes the overrides in ascending index order; a repeated index keeps the last
		// value.
		Map<Integer, Integer> overrides = new java.util.TreeMap<>();
		Integer kindValue = null;
		// Each word after proto, x and y must hold '='. A name found in refs takes that link's
		// record index, so "6=eastDoor" with eastDoor on record 3 stores override 6 -> 3.
		for (int i = at + 3; i < words.length; i++) {
			String[] pair = words[i].split("=");
			int value = refs.containsKey(pair[1]) ? refs.get(pair[1]) : Integer.parseInt(pair[1]);
			if (pair[0].equals("kind")) {
				kindValue = value;
			} else {
				overrides.put(Integer.parseInt(pair[0]), value);
			}
		}
		// An unknown proto name makes get return null, and unboxing it throws
		// NullPointerException.
		actor(stream, protos.get(words[at]), Integer.parseInt(words[at + 1]), Integer.parseInt(words[at + 2]), overrides, kindValue);
	}

	static void packCommon(Sprites sprites, Map<String, Integer> protos) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(buffer);
		List<String> actors = lines("common.txt");
		stream.writeShort(actors.size());
		for (String line : actors) {
			// Common actors get an empty refs map, so all their values must be plain numbers.
			actorLine(stream, line.trim().split("\\s+"), 0, protos, new HashMap<>());
		}
		// The sprite types follow the actor records, then one image set whose int length covers 8
		// zero bytes plus the packed sheet.
		sprites.write(stream);
		stream.writeShort(1);
		byte[] sheet = sprites.sheet.packed();
		stream.writeInt(sheet.length + 8);
		stream.write(new byte[8]);
		stream.write(sheet);
		write("common", lzma(buffer.toByteArray()));
	}

	/*
	 * A mission: a map of characters ('.' floor, '#' wall, ',' outdoors, ' '
	 * empty, 'D' doorway), then records: the settings actor first, "area c0 r0
	 * c1 r1" in cells, "link name x y areaA areaB [door]" in pixels, and actors
	 * "proto x y index=value" where a value may name a link.
	 */
	static byte[] mission(File file, Map<String, Integer> protos) throws IOException {
		// Lines starting with '|' are map rows with the bar stripped. All other lines become
		// records in file order, and that position is the record index that links are referred to
		// by.
		List<String> rows = new ArrayList<>();
		List<String[]> records = new ArrayList<>();
		for (String line : lines("missions/" + file.getName())) {
			if (line.startsWith("|")) {
				rows.add(line.substring(1));
			} else {
				records.add(line.trim().split("\\s+"));
			}
		}
		// A character's position here is its tile index: '.' 0, '#' 1, ',' 2, 'D' 3. A space is
		// written as 127, and any other character gives indexOf -1, written as byte 0xFF.
		String tiles = ".#,D";
		// The width comes from the first row alone and no row is padded, so the grid only lines up
		// when every row has this length.
		int width = rows.get(0).length();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(buffer);
		stream.writeByte(0);
		stream.writeShort(0);
		stream.writeUTF("tiles");
		stream.writeShort(width);
		stream.writeShort(rows.size());
		// A tile size of 16 pixels, which matches the cell-to-pixel scaling of the area records
		// and the tiles in tileSheet.
		stream.writeShort(16);
		stream.writeShort(0);
		for (String row : rows) {
			for (char c : row.toCharArray()) {
				stream.writeByte(c == ' ' ? 127 : tiles.indexOf(c));
			}
		}
		stream.writeByte(0);
		// Indexed by tile index, so walls get 3, both blocking bits, and outdoors gets 8.
		byte[] flags = { 0, 3, 8, 0 }; // 1 blocks walking, 2 blocks sight, 8 outdoors
		stream.writeShort(flags.length);
		stream.write(flags);
		int areas = 0;
		int links = 0;
		Map<String, Integer> refs = new HashMap<>();
		List<int[]> linkAreas = new ArrayList<>();
		// The first pass counts areas and links and maps each link name to its record index. This
		// lets an actor refer to a link that appears later in the file.
		for (int i = 0; i < records.size(); i++) {
			String[] words = records.get(i);
			if (words[0].equals("area")) {
				areas++;
			} else if (words[0].equals("link")) {
				links++;
				refs.put(words[1], i);
				linkAreas.add(new int[] { Integer.parseInt(words[4]), Integer.parseInt(words[5]) });
			}
		}
		stream.writeShort(records.size());
		stream.writeShort(areas);
		stream.writeShort(links);
		stream.writeShort(0);
		stream.writeShort(records.size());
		int area = 0;
		for (String[] words : records) {
			if (words[0].equals("area")) {
				// Counts the link ends that name this area; a link joining the area to itself
				// counts twice. With links (0,1) and (1,2), area 1 gets 2.
				int touching = 0;
				for (int[] pair : linkAreas) {
					touching += (pair[0] == area ? 1 : 0) + (pair[1] == area ? 1 : 0);
				}
				stream.writeByte(-128);
				stream.writeByte(touching);
				for (int k = 1; k <= 4; k++) {
					// Converts cells to an inclusive pixel box: the first corner times 16, the
					// second times 16 plus 15. "area 2 3 4 5" becomes 32, 48, 79, 95.
					stream.writeShort(Integer.parseInt(words[k]) * 16 + (k > 2 ? 15 : 0));
				}
				area++;
			} else if (words[0].equals("link")) {
				// A seventh word selects the door tag, -127; its value is not written.
				stream.writeByte(words.length > 6 ? -127 : -1);
				stream.writeShort(Integer.parseInt(words[2]));
				stream.writeShort(Integer.parseInt(words[3]));
				// Area numbers count area records in file order and are stored as single bytes.
				stream.writeByte(Integer.parseInt(words[4]));
				stream.writeByte(Integer.parseInt(words[5]));
			} else {
				// Anything that is not an area or a link is an actor record, the settings actor
				// included, and link names in its values resolve through refs.
				actorLine(stream, words, 0, protos, refs);
			}
		}
		return buffer.toByteArray();
	}

	/* Four 16 px tiles: floor, wall, outdoors, doorway. */
	static byte[] tileSheet() {
		Img sheet = new Img(64, 16, false);
		// Tiles sit at x 0, 16, 32 and 48 in tile-index order, which is the order of the mission's
		// tile string.
		sheet.fill(0, 0, 16, 16, 9);
		sheet.fill(1, 1, 15, 15, 15);
		sheet.fill(16, 0, 16, 16, 13);
		sheet.fill(17, 1, 14, 6, 10);
		sheet.fill(17, 9, 14, 6, 10);
		sheet.fill(32, 0, 16, 16, 4);
		sheet.fill(36, 5, 2, 2, 3);
		sheet.fill(42, 10, 2, 2, 3);
		sheet.fill(48, 0, 16, 16, 10);
		sheet.fill(49, 1, 14, 14, 9);
		return sheet.packed();
	}

	/*
	 * /util: title, scope, two splash images, two boot logos, the HUD atlas
	 * and the two-colour font.
	 */
	static void packUtil() throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(buffer);
		Img title = new Img(176, 130, false);
		title.fill(0, 0, 176, 130, 2);
		title.fill(0, 100, 176, 4, 4);
		title.disc(88, 55, 40, 3);
		title.disc(88, 55, 34, 2);
		title.fill(86, 5, 4, 100, 3);
		title.fill(38, 53, 100, 4, 3);
		Img scope = new Img(96, 96, true);
		scope.fill(0, 0, 96, 96, 2);
		scope.disc(48, 48, 46, 0);
		scope.fill(47, 8, 2, 80, 5);
		scope.fill(8, 47, 80, 2, 5);
		// The consumer reads these by position, so the order is fixed. Each entry is 8 zero bytes,
		// the packed length as an int, then the packed image.
		Img[] images = { title, scope, logo(80, 24, 8), logo(60, 40, 3), logo(96, 40, 5), logo(96, 24, 8), hudAtlas(), font() };
		for (Img image : images) {
			byte[] packed = image.packed();
			stream.write(new byte[8]);
			stream.writeInt(packed.length);
			stream.write(packed);
		}
		write("util", lzma(buffer.toByteArray()));
	}

	/**
	 * Three nested rectangles: a 4-pixel border in the colour, a 4-pixel band of index 1, then the
	 * colour inside. Below 16 pixels in a dimension the inner fill gets a negative size and draws
	 * nothing.
	 */
	static Img logo(int w, int h, int colour) {
		Img logo = new Img(w, h, true);
		logo.fill(0, 0, w, h, colour);
		logo.fill(4, 4, w - 8, h - 8, 1);
		logo.fill(8, 8, w - 16, h - 16, colour);
		return logo;
	}

	/*
	 * HUD atlas at the offsets drawHudItem and drawGauge read: digits at y 21
	 * (x 0 and x 40), unit icons (15 fallen, 30 standing), gauge markers (43
	 * full, 50 empty), the bar (57), the pickup icon (61) and the two resource
	 * icons (75, 87).
	 */
	static Img hudAtlas() {
		Img atlas = new Img(100, 26, true);
		for (int set = 0; set < 2; set++) {
			for (int digit = 0; digit < 10; digit++) {
				// Two identical digit sets at x 0 and x 40, with digits 4 pixels apart (3 wide
				// plus a gap), so each set ends at x 38.
				atlas.digit(set * 40 + digit * 4, 21, digit, 1);
			}
		}
		atlas.fill(17, 4, 10, 14, 10);
		atlas.fill(32, 4, 10, 14, 3);
		atlas.fill(36, 6, 3, 3, 2);
		atlas.fill(44, 2, 4, 4, 3);
		atlas.fill(51, 2, 4, 4, 10);
		atlas.fill(57, 1, 4, 19, 3);
		atlas.fill(63, 4, 10, 12, 12);
		atlas.fill(78, 8, 6, 6, 1);
		atlas.fill(90, 8, 6, 6, 5);
		return atlas;
	}

	/* The font strip: glyph cells at GameCanvas.glyphX; digits and '%' drawn. */
	static Img font() {
		Img font = new Img(213, 6, true);
		// A two-entry palette, so packed() writes a palette count of 1, and index 0 is transparent
		// because the image is.
		font.palette = new int[] { 0, 0xffffff };
		for (int digit = 1; digit <= 9; digit++) {
			font.digit(104 + (digit - 1) * 4, 0, digit, 1);
		}
		// Digits 1 to 9 sit at x 104 to 136, so 0 follows at 140.
		font.digit(140, 0, 0, 1);
		font.fill(158, 0, 1, 1, 1);
		font.fill(161, 0, 1, 1, 1);
		font.fill(158, 4, 1, 1, 1);
		font.fill(161, 4, 1, 1, 1);
		for (int i = 0; i < 5; i++) {
			// Draws the '%' slash from (161,0) down to (158,4): i * 3 / 4 gives 0, 0, 1, 2, 3.
			font.fill(161 - i * 3 / 4, i, 1, 1, 1);
		}
		return font;
	}

	/* /sound.bin: five MIDI clips of one note each. */
	static void packSounds() throws IOException {
		int[] notes = { 60, 64, 67, 72, 76 };
		ByteArrayOutputStream clips = new ByteArrayOutputStream();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(buffer);
		// Little-endian header: the entry count 6, then a zero int, which reads the same in either
		// byte order.
		stream.write(intLE(notes.length + 1));
		stream.writeInt(0);
		for (int note : notes) {
			// A standard MIDI track: at delta 0 a note-on at velocity 100, 0x60 = 96 ticks later
			// the note-off, then the end-of-track meta event.
			byte[] track = { 0, (byte) 0x90, (byte) note, 100, 0x60, (byte) 0x80, (byte) note, 0, 0, (byte) 0xff, 0x2f, 0 };
			DataOutputStream clip = new DataOutputStream(clips);
			clip.writeBytes("MThd");
			clip.writeInt(6);
			clip.writeShort(0);
			clip.writeShort(1);
			// Format 0, one track, 96 ticks per quarter note, so the note lasts one quarter.
			clip.writeShort(96);
			clip.writeBytes("MTrk");
			clip.writeInt(track.length);
			clip.write(track);
			// Each clip is 14 + 8 + 12 = 34 bytes, and clips.size() after appending gives
			// cumulative end offsets 34, 68, 102, 136 and 170.
			stream.write(intLE(clips.size()));
		}
		stream.write(clips.toByteArray());
		write("sound.bin", lzma(buffer.toByteArray()));
	}

	static byte[] intLE(int value) {
		// Low byte first: 6 becomes 06 00 00 00.
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	/*
	 * An image of palette indices, written in the packed form GameCanvas.readHeader
	 * reads: 4-byte header, RGB palette, 4-bit rows each behind a filter byte.
	 */
	static class Img {
		/**
		 * Sixteen colours, so every index fits the 4 bits a pixel gets in packed().
		 */
		static final int[] COLOURS = { 0x000000, 0xffffff, 0x101010, 0x30c030, 0x206020, 0xe02020, 0x701818, 0xf0e040, 0x3060e0, 0x808080, 0x404040, 0xf08020, 0x40e0e0, 0x705030, 0xe0b090, 0xc0c0c0 };
		final int w;
		final int h;
		final boolean transparent; // index 0 is transparent
		final byte[] pixels;
		/**
		 * May be replaced before packed(); its length sets the header's colour-count field.
		 */
		int[] palette = COLOURS;

		Img(int w, int h, boolean transparent) {
			this.w = w;
			this.h = h;
			this.transparent = transparent;
			pixels = new byte[w * h];
		}

		/**
		 * Does not clip: a rectangle past the right edge runs into the next row, and one past the
		 * bottom throws, so callers keep rectangles inside the image.
		 */
		void fill(int x, int y, int fw, int fh, int colour) {
			for (int j = y; j < y + fh; j++) {
				for (int i = x; i < x + fw; i++) {
					pixels[j * w + i] = (byte) colour;
				}
			}
		}

		void frame(int x, int y, int fw, int fh, int colour) {
			fill(x, y, fw, 1, colour);
			fill(x, y + fh - 1, fw, 1, colour);
			fill(x, y, 1, fh, colour);
			fill(x + fw - 1, y, 1, fh, colour);
		}

		/**
		 * Unlike fill, clips each pixel to the image, so a disc may overhang the edges.
		 */
		void disc(int cx, int cy, int r, int colour) {
			for (int j = -r; j <= r; j++) {
				for (int i = -r; i <= r; i++) {
					if (i * i + j * j <= r * r && cx + i >= 0 && cx + i < w && cy + j >= 0 && cy + j < h) {
						pixels[(cy + j) * w + cx + i] = (byte) colour;
					}
				}
			}
		}

		/* A 3 x 5 digit. */
		void digit(int x, int y, int digit, int colour) {
			String[] shapes = { "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111" };
			// The 15 characters are five rows of three, read row by row: i % 3 is the column and i
			// / 3 the row.
			for (int i = 0; i < 15; i++) {
				if (shapes[digit].charAt(i) == '1') {
					fill(x + i % 3, y + i / 3, 1, 1, colour);
				}
			}
		}

		byte[] packed() {
			int rowBytes = (w + 1) / 2;
			byte[] result = new byte[4 + palette.length * 3 + h * (rowBytes + 1)];
			// Big-endian header: bit 31 for transparency, the width from bit 19, the height from
			// bit 8, the colour count minus one in the low byte. An opaque 64 x 16 image with 16
			// colours gives 0x0200100F.
			int header = (transparent ? 1 << 31 : 0) | (w << 19) | (h << 8) | (palette.length - 1);
			for (int i = 0; i < 4; i++) {
				result[i] = (byte) (header >> (24 - 8 * i));
			}
			int at = 4;
			for (int colour : palette) {
				result[at++] = (byte) (colour >> 16);
				result[at++] = (byte) (colour >> 8);
				result[at++] = (byte) colour;
			}
			for (int y = 0; y < h; y++) {
				// The new array is all zeros, so skipping the byte leaves filter 0.
				at++; // filter byte 0
				for (int x = 0; x < w; x += 2) {
					// Two pixels per byte, left pixel in the high nibble; an odd width fills the
					// last low nibble with 0. At width 213 each row has 107 bytes after its filter
					// byte.
					int right = (x + 1 < w) ? pixels[y * w + x + 1] : 0;
					result[at++] = (byte) ((pixels[y * w + x] << 4) | right);
				}
			}
			return result;
		}
	}
	/*
	 * The actor types: source rectangles on one sprite sheet, frames made of
	 * parts (rectangle, transform, dx, dy) and animations (lists of frames).
	 * Directions are drawn as a dark nub on the body.
	 */
	static class Sprites {
		/**
		 * One sheet shared by every type; rects, frames and anims hold only the type between begin
		 * and end, so their indices restart at 0 for each type.
		 */
		final Img sheet = new Img(64, 80, true);
		final List<String> names = new ArrayList<>();
		final List<byte[]> rects = new ArrayList<>(); // of the type being built
		final List<byte[]> frames = new ArrayList<>();
		final List<byte[]> anims = new ArrayList<>();
		final ByteArrayOutputStream types = new ByteArrayOutputStream();
		/**
		 * Offsets for directions 0 to 7, clockwise from up, used to place the nub and the muzzle
		 * flash.
		 */
		static final int[] DX = { 0, 1, 1, 1, 0, -1, -1, -1 };
		static final int[] DY = { -1, -1, 0, 1, 1, 1, 0, -1 };

		Sprites() throws IOException {
			sheet.fill(0, 0, 10, 14, 3); // unit
			sheet.fill(10, 0, 10, 14, 5); // unit hit
			sheet.fill(20, 0, 10, 14, 6); // enemy
			sheet.fill(30, 0, 10, 14, 7); // hostage
			sheet.fill(40, 0, 4, 4, 2); // nub
			sheet.fill(44, 0, 4, 4, 7); // muzzle flash
			sheet.fill(40, 8, 14, 6, 4); // fallen unit
			sheet.fill(48, 0, 14, 6, 10); // fallen enemy
			sheet.fill(0, 16, 10, 8, 11); // bomb
			sheet.fill(10, 16, 10, 8, 5); // bomb blinking
			sheet.fill(20, 16, 8, 8, 12); // intel
			sheet.fill(28, 16, 8, 4, 7); // key
			sheet.disc(40, 19, 2, 1); // spark
			sheet.disc(50, 19, 4, 1); // spark big
			int[] crossColours = { 1, 5, 3, 7, 8 };
			for (int i = 0; i < 5; i++) { // cursor crosses
				sheet.fill(i * 10 + 4, 24, 1, 9, crossColours[i]);
				sheet.fill(i * 10, 28, 9, 1, crossColours[i]);
			}
			sheet.frame(0, 34, 12, 4, 3); // overlay ring
			sheet.frame(12, 34, 12, 4, 5);
			sheet.disc(26, 36, 2, 9); // thrown resource
			sheet.fill(30, 34, 8, 6, 11); // charge icon
			sheet.fill(0, 40, 60, 20, 10); // panel
			sheet.frame(0, 40, 60, 20, 15);
			sheet.fill(0, 60, 12, 12, 13); // open
			sheet.fill(12, 60, 12, 12, 1); // resource 2
			sheet.fill(24, 60, 12, 12, 5); // resource 3
			sheet.fill(36, 60, 12, 12, 9); // not available
			sheet.frame(48, 60, 16, 16, 7); // choice

			begin("none");
			frame();
			anim(0);
			end();

			begin("unit");
			int body = rect(0, 0, 10, 14);
			int hit = rect(10, 0, 10, 14);
			int nub = rect(40, 0, 4, 4);
			int flash = rect(44, 0, 4, 4);
			// The fallen frame is made before bodies(), so it is frame 0 and the 32 body frames
			// are 1 to 32.
			int fallen = frame(rect(40, 8, 14, 6), -7, -6);
			int[][] unit = bodies(body, hit, nub, flash);
			for (int dir = 0; dir < 8; dir++) { // walk, stand, fire, throw, grab, hit
				// Anims 0 to 7 alternate standing and stepping per direction; each later state
				// takes the next eight ids, so stand is 8, fire 16, throw 24, grab 32 and hit 40.
				anim(unit[0][dir], unit[1][dir]);
			}
			for (int state = 1; state < 6; state++) {
				int[][] order = { {}, { 0 }, { 2, 2, 0 }, { 1, 0 }, { 0 }, { 3, 0 } }; // firing takes 5 frames with its hold, so it meets every phase of the tick
				for (int dir = 0; dir < 8; dir++) {
					int[] list = new int[order[state].length];
					for (int i = 0; i < list.length; i++) {
						// The order entries index the poses from bodies(): 0 standing, 1 stepping,
						// 2 firing, 3 hit.
						list[i] = unit[order[state][i]][dir];
					}
					anim(list);
				}
			}
			// Twelve copies fill ids 48 to 59, so every fallen id with a direction added stays in
			// range.
			for (int i = 48; i < 60; i++) { // fallen: -80 and -76 plus a direction
				anim(fallen);
			}
			end();

			begin("enemy");
			int[][] enemy = bodies(rect(20, 0, 10, 14), rect(20, 0, 10, 14), rect(40, 0, 4, 4), rect(44, 0, 4, 4));
			int down = frame(rect(48, 0, 14, 6), -7, -6);
			for (int state = 0; state < 48; state += 8) {
				for (int dir = 0; dir < 8; dir++) {
					// Six groups of eight: group 16 alternates the firing and the standing frame,
					// every other group shows the standing frame.
					anim(state == 16 ? new int[] { enemy[2][dir], enemy[0][dir] } : new int[] { enemy[0][dir] });
				}
			}
			for (int i = 48; i < 56; i++) {
				anim(down);
			}
			end();

			begin("hostage");
			// Body and hit share one rectangle, as do nub and flash, so only standing frames are
			// used.
			int[][] hostage = bodies(rect(30, 0, 10, 14), rect(30, 0, 10, 14), rect(40, 0, 4, 4), rect(40, 0, 4, 4));
			for (int dir = 0; dir < 8; dir++) {
				anim(hostage[0][dir]);
			}
			end();

			begin("bomb");
			anim(frame(rect(0, 16, 10, 8), -5, -8), frame(rect(10, 16, 10, 8), -5, -8));
			end();

			begin("intel");
			anim(frame(rect(20, 16, 8, 8), -4, -8));
			end();

			begin("key");
			anim(frame(rect(28, 16, 8, 4), -4, -6));
			end();

			begin("hit");
			// Small, big and small spark; each rectangle covers its disc, for example radius 4 at
			// x 50 spans 46 to 54.
			anim(frame(rect(38, 17, 5, 5), -2, -2), frame(rect(46, 15, 9, 9), -4, -4), frame(rect(38, 17, 5, 5), -2, -2));
			end();

			begin("cursor"); // states 0..15: door, ground, enemy, hostage, bomb, items
			int[] cross = new int[5];
			for (int i = 0; i < 5; i++) {
				cross[i] = frame(rect(i * 10, 24, 9, 9), -4, -4);
			}
			int[] colourOf = { 4, 2, 1, 1, 3, 2, 0, 2, 2, 3, 1, 0, 3, 1, 4, 4 };
			for (int state = 0; state < 16; state++) {
				// Each of the 16 states picks one of the five crosses by colour, all centred on
				// the point with -4, -4.
				anim(cross[colourOf[state]]);
			}
			end();

			begin("icon");
			int icon = rect(30, 34, 8, 6);
			// The dy values -3, -4, -3, -2 make the icon bob by one pixel.
			anim(frame(icon, -4, -3), frame(icon, -4, -4), frame(icon, -4, -3), frame(icon, -4, -2));
			end();

			begin("panel"); // state + choice: 0..2 all three, 5..6 open/charge, 9..10 open/flash
			int back = rect(0, 40, 60, 20);
			int[] entry = { rect(0, 60, 12, 12), rect(12, 60, 12, 12), rect(24, 60, 12, 12), rect(36, 60, 12, 12) };
			int mark = rect(48, 60, 16, 16);
			int[][] shown = { { 0, 1, 2 }, { 0, 3, 2 }, { 0, 1, 3 } };
			int[][] choices = { { 0, 1, 2 }, { 0, 2 }, { 0, 1 } };
			int[] first = { 0, 5, 9 };
			for (int set = 0; set < 3; set++) {
				// Pads with anim(0) so each set starts at its fixed id: set 1 pads ids 3 and 4 and
				// takes 5 and 6, set 2 pads 7 and 8 and takes 9 and 10.
				while (anims.size() < first[set]) {
					anim(0);
				}
				for (int choice : choices[set]) {
					// Entries sit at x -26, -6 and 14, and the 16-pixel mark at -28 + choice * 20,
					// so choice 2 puts it at x 12, around the third entry.
					anim(frame(back, -30, -10, entry[shown[set][0]], -26, -6, entry[shown[set][1]], -6, -6, entry[shown[set][2]], 14, -6, mark, -28 + choice * 20, -8));
				}
			}
			end();

			begin("ring"); // overlay sprite: 0 still, 8 moving, 24 hit
			int still = frame(rect(0, 34, 12, 4), -6, 0);
			int struck = frame(rect(12, 34, 12, 4), -6, 0);
			for (int i = 0; i < 32; i++) {
				// Ids 0 to 7 and 16 to 23 show the still ring, 8 to 15 blink it against a new
				// empty frame, and 24 to 31 show the struck ring then the still one.
				anim(i >= 24 ? new int[] { struck, still } : i >= 8 && i < 16 ? new int[] { still, frame() } : new int[] { still });
			}
			end();

			begin("thrown");
			anim(frame(rect(24, 34, 5, 5), -2, -12));
			end();
		}

		/* Frames by pose: [0] standing, [1] stepping, [2] firing, [3] hit; per direction. */
		int[][] bodies(int body, int hit, int nub, int flash) {
			int[][] result = new int[4][8];
			for (int dir = 0; dir < 8; dir++) {
				// Facing right, dir 2 gives nx 3 and ny -9, so the nub sits on the right edge of
				// the body, which spans -5 to 4; the flash goes 10 pixels out.
				int nx = DX[dir] * 5 - 2;
				int ny = -9 + DY[dir] * 6;
				result[0][dir] = frame(body, -5, -14, nub, nx, ny);
				// The stepping pose lifts body and nub one pixel. Each call adds 32 frames.
				result[1][dir] = frame(body, -5, -15, nub, nx, ny - 1);
				result[2][dir] = frame(body, -5, -14, nub, nx, ny, flash, DX[dir] * 10 - 2, -9 + DY[dir] * 10);
				result[3][dir] = frame(hit, -5, -14, nub, nx, ny);
			}
			return result;
		}

		void begin(String name) {
			// The position in names is the type id that type() returns. The type is written only
			// by end(), so each begin needs its end before the next one.
			names.add(name);
			rects.clear();
			frames.clear();
			anims.clear();
		}

		int rect(int x, int y, int w, int h) {
			rects.add(new byte[] { (byte) x, (byte) y, (byte) w, (byte) h });
			return rects.size() - 1;
		}

		/* A frame of parts: rectangle, dx, dy, ... */
		int frame(int... parts) {
			// Parts come in triples; byte 1 of each 4-byte part, the transform, stays 0, and any
			// leftover parts past a multiple of three are dropped.
			byte[] frame = new byte[parts.length / 3 * 4];
			for (int i = 0; i < parts.length / 3; i++) {
				frame[i * 4] = (byte) parts[i * 3];
				frame[i * 4 + 2] = (byte) parts[i * 3 + 1];
				frame[i * 4 + 3] = (byte) parts[i * 3 + 2];
			}
			frames.add(frame);
			return frames.size() - 1;
		}

		void anim(int... list) {
			byte[] row = new byte[list.length];
			for (int i = 0; i < list.length; i++) {
				// Frame indices are stored as bytes, so a type stays within 127 frames if they are
				// read as signed bytes.
				row[i] = (byte) list[i];
			}
			anims.add(row);
		}

		void end() throws IOException {
			DataOutputStream stream = new DataOutputStream(types);
			// A type record: two zero shorts, then rectangles, frames (each prefixed by its part
			// count) and animations (each prefixed by its length), with every count as one byte.
			stream.writeShort(0);
			stream.writeShort(0); // image set
			stream.writeByte(rects.size());
			for (byte[] rect : rects) {
				stream.write(rect);
			}
			stream.writeByte(frames.size());
			for (byte[] frame : frames) {
				stream.writeByte(frame.length / 4);
				stream.write(frame);
			}
			stream.writeByte(anims.size());
			for (byte[] anim : anims) {
				stream.writeByte(anim.length);
				stream.write(anim);
			}
		}

		int type(String name) {
			// Rejects unknown names with an exception, so a typo in protos.txt stops the build.
			if (!names.contains(name)) {
				throw new IllegalArgumentException("no sprite type " + name);
			}
			return names.indexOf(name);
		}

		void write(DataOutputStream stream) throws IOException {
			// The type count, then every finished type in the order it was begun.
			stream.writeShort(names.size());
			stream.write(types.toByteArray());
		}
	}
}
