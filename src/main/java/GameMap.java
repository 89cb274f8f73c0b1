/*
 * The world of the running mission: its actors, areas and links, the camera,
 * the HUD switches and the rules that end a mission. All static.
 */
public class GameMap {
	// Filled by GameCanvas.loadStageStep
	static Actor[] actors; // actor of each record, null for areas and links
	static short[][] areas; // area rectangles (x0, y0, x1, y1), inclusive
	static byte[][] areaLinks; // links of each area
	static byte[] areaLinkCounts; // number of links of each area
	static short[] linkX; // x of each link point
	static short[] linkY; // y of each link point
	static byte[] linkAreaA; // first area a link joins
	static byte[] linkAreaB; // second area a link joins
	static boolean[] linkClosed; // link closed until its door opens
	static byte[] recordLinks; // link index by record position
	static byte[] tileFlags; // flags per cell: 1 blocks walking, 2 blocks sight, 8 outdoors, 128 mirrored
	static short scrollMaxX;
	static short scrollMaxY;
	static int mapCols;
	static int mapRows;
	static int tileSize;
	static int tileShift;
	// Shared actors from /common
	static Actor[] heroes;
	static Actor hitEffect; // hit effect, drawn at each pending point
	static Actor pointerActor;
	static Actor meterIcon; // icon beside the charge meter
	static Actor doorPanel; // the choice panel of a door
	static Actor overlayTemplate; // template of the units' overlay sprites
	static byte thrownType; // type of the thrown resources
	static Actor effects; // template of the units' overlay sprites
	static Actor panel; // choice panel while it is open
	static Actor missionActor; // record 0: the mission's settings
	// Rules
	static boolean allStagesOpen; // every stage may be chosen
	static boolean bonusMode; // units join with more resources
	static boolean modeSwitchBlocked;
	static int[] playerStats = new int[11]; // [0] score, [1] seconds, [2] enemies down, [3] by takedown, [4] by charges, [8] hostages, [9] units lost, [10] throws
	static int timeLeft; // countdown seconds, 0 = none
	static int stunTimer; // while > 0 the world and the clock stop; 5 waits for OK
	static int flashTimer; // frames until the banner stands
	static int scrollDir; // 1: OK softkey while stunTimer holds
	static int[] hudValues = new int[19];
	static String[] menuItems; // objective lines
	// Radar, effects and drawing lists
	static int radarCount;
	static int[][] radarDots = new int[48][3]; // x, y, kind | dir << 8
	static int hitCount;
	static short[] hitX = new short[8]; // x of each hit effect
	static short[] hitY = new short[8]; // y of each hit effect
	static int focusX;
	static int focusY;
	static short firstSlot = -1; // first slot of the drawing list
	static short[] slotLinks; // next slot, negative at the end
	static Actor[] slots;
	static int doorCount; // closed doors, drawn as black boxes
	static short[] doors;
	// Camera
	static short cameraX;
	static short cameraY;
	static boolean cameraFollow;
	static short[] viewArea = new short[4]; // the view, where the cursor may go
	private static int cameraTargetX;
	private static int cameraTargetY;
	private static int alertTimer; // frames the message box still holds
	private static int ended; // 1 won, -1 lost, 0 running
	private static int panelChoice;
	private static int doneCount; // objectives done
	private static final int[] TIMED = { 2, 3, 8, 16, 18 }; // switches that run down: flashes, charge meter, objective bars, fallen unit

	/*
	 * Last load step: sets the mission going. Record 0 holds the settings:
	 * attrs[1] countdown, [2] damage of a unit, [3] rule bits, [4] weapon,
	 * [5] weather, [10] objective text.
	 */
	static void startMission(boolean retry) {
		missionActor = actors[0];
		short[] settings = missionActor.attrs;
		hudValues = new int[19];
		playerStats = new int[11];
		timeLeft = settings[1];
		bonusMode = allStagesOpen;
		modeSwitchBlocked = isFlagSet(3);
		ended = 0;
		stunTimer = 0;
		flashTimer = 0;
		scrollDir = 1;
		hitCount = 0;
		doneCount = -1;
		Actor.pickups.removeAllElements();
		Actor.intelCount = 0;
		Actor.keyCount = 0;
		Projectile.count = 0;
		Projectile.impactFrames = Projectile.NO_THROW;
		slots = new Actor[actors.length + 16];
		slotLinks = new short[slots.length];
		doors = new short[actors.length];
		firstSlot = -1;
		effects = overlayTemplate;
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null) {
				actors[i].initialize();
				addActor(actors[i]);
			}
		}
		Unit.needsReset = true;
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] instanceof Unit) {
				actors[i].update();
			}
		}
		cameraFollow = true;
		centerCamera(Unit.unitHead.posX, Unit.unitHead.posY, 1, 2);
		snapCamera();
		setHint(1, 7);
		setHint(1, 11);
		setHint(settings[5], 13);
		if (timeLeft > 0) {
			setHint(1, 17);
		}
		update();
		if (!retry) { // briefing: objectives and the resources, until OK
			setHint(1, 5);
			GameCanvas.showStatus((short) 79, (byte) 4, 0);
		}
	}

	/*
	 * The world's update, once per tick of a running mission.
	 */
	static void tick() {
		if (stunTimer > 0) { // a message, the briefing or the end banner holds the world
			if ((flashTimer <= 0) && GameCanvas.consumeKey(GameCanvas.KEY_OK, true)) {
				if (ended > 0) {
					if ((GameCanvas.subIndex == GameCanvas.levelCells[GameCanvas.stageIndex].length - 1) && (GameCanvas.stageIndex == GameCanvas.levelCount.length - 1)) {
						GameCanvas.gameFinished = true; // the game is finished
					}
					GameCanvas.endLevel(true, false);
				} else if (ended < 0) {
					GameCanvas.endLevel(false, false);
				} else {
					closeMessage(null, 0);
				}
			} else if ((ended == 0) && (--alertTimer <= 0) && (hudValues[5] == 0)) {
				closeMessage(null, 0);
			}
			return;
		}
		if (hudValues[12] > 0) {
			choosePanel();
			return;
		}
		Projectile.count = 0;
		radarCount = 0;
		Unit.actionType = (byte) missionActor.attrs[4]; // the mission's weapon, unless the takedown mode sets 4
		Unit.target = null;
		for (int i = 0; i < actors.length; i++) { // the actor under the cursor
			Actor actor = actors[i];
			if ((actor != null) && actor.isAlive() && (actor.kind == 1 || actor.kind == 3 || actor.kind == 5 || actor.kind == 7 || actor.kind == 22 || actor.kind == 24) && contains(actor.getBounds(), Unit.player.posX, Unit.player.posY)) {
				Unit.target = actor;
			}
		}
		for (Unit unit = Unit.unitHead; unit != null; unit = unit.nextUnit) {
			if (unit.isAlive()) {
				unit.think();
			}
		}
		for (int i = 0; i < slots.length; i++) { // the rest, dying units too
			Actor actor = slots[i];
			if ((actor != null) && ((actor.flags & 64) == 0) && !((actor instanceof Unit) && actor.isAlive())) {
				actor.think();
			}
		}
		update();
		if (Unit.turnCount <= 0) {
			endMission(Unit.unitHead, -1);
		}
	}

	/*
	 * Drawing order, closed doors and the objectives after the actors moved.
	 */
	private static void update() {
		short sorted = -1;
		short next;
		for (short slot = firstSlot; slot >= 0; slot = next) { // sort the drawing list by y
			next = slotLinks[slot];
			short at = sorted;
			if ((sorted < 0) || (slots[slot].posY <= slots[sorted].posY)) {
				slotLinks[slot] = sorted;
				sorted = slot;
				continue;
			}
			while ((slotLinks[at] >= 0) && (slots[slotLinks[at]].posY < slots[slot].posY)) {
				at = slotLinks[at];
			}
			slotLinks[slot] = slotLinks[at];
			slotLinks[at] = slot;
		}
		firstSlot = sorted;
		doorCount = 0;
		int total = 0;
		int done = 0;
		for (short i = 0; i < actors.length; i++) {
			Actor actor = actors[i];
			if (actor == null) {
				continue;
			}
			if ((actor.kind == 7) && ((actor.flags & 64) == 0)) {
				doors[doorCount++] = i;
			}
			if (actor.attrs[9] != 0) {
				total++;
				if ((actor.flags & 64) != 0) {
					done++;
				}
			}
		}
		if (done != doneCount) {
			doneCount = done;
			menuItems = new String[] { GameCanvas.levelNames[missionActor.attrs[10]], done + " / " + total };
			setHint(40, 16);
			if ((total > 0) && (done == total)) {
				endMission(Unit.unitHead, 1);
			}
		}
	}

	/*
	 * The choice panel of a door: left/right pick, OK begins the action, Back
	 * closes it.
	 */
	private static void choosePanel() {
		int entries = (panel.state == 0) ? 3 : 2;
		if (GameCanvas.consumeKey(GameCanvas.KEY_LEFT, true)) {
			panelChoice = (panelChoice + entries - 1) % entries;
		} else if (GameCanvas.consumeKey(GameCanvas.KEY_RIGHT, true)) {
			panelChoice = (panelChoice + 1) % entries;
		} else if (GameCanvas.consumeKey(GameCanvas.KEY_BACK, true)) {
			setHint(0, 12);
		} else if (GameCanvas.consumeKey(GameCanvas.KEY_OK, true)) {
			setHint(0, 12);
			// 8 throws resource 2 through the door, 4 resource 3; 64 is the countdown at the door
			int bits = (panelChoice == 0) ? 0 : ((panel.state == 5) || (panelChoice == 2)) ? 4 : 8;
			Unit.beginAction(67 | bits, Unit.target, Unit.player.posX, Unit.player.posY);
		}
		panel.setAnim((byte) (panel.state + panelChoice));
	}

	static void showPanel(byte unusedKind, int choice) {
		panel = doorPanel;
		panelChoice = Math.max(choice, 0);
	}

	/*
	 * Ends the mission: result 1 won, -1 lost. The banner comes in, then OK
	 * goes on.
	 */
	static void endMission(Actor actor, int result) {
		if (ended != 0) {
			return;
		}
		ended = result;
		cameraFollow = false;
		Unit.controlEnabled = false;
		centerCamera(actor.posX, actor.posY, 1, 2);
		flashTimer = 20;
		stunTimer = 5;
		setHint(0, 4);
		setHint(0, 12);
		setHint(0, 17);
		setHint((result > 0) ? 2 : 1, 15);
		if (result > 0) {
			playerStats[0] = Math.max(0, 1000 + 100 * playerStats[2] + 250 * playerStats[8] + 100 * Actor.intelCount + 10 * timeLeft - 5 * playerStats[1] - 200 * playerStats[9]);
		}
	}

	/*
	 * After every drawn frame: flashes and timed switches run down.
	 */
	static void refresh() {
		for (int i = 0; i < TIMED.length; i++) {
			if (hudValues[TIMED[i]] > 0) {
				hudValues[TIMED[i]]--;
			}
		}
		if (flashTimer > 0) {
			flashTimer--;
		}
	}

	static void unload() {
		actors = null;
		slots = null;
		firstSlot = -1;
		doorCount = 0;
		Unit.controlEnabled = false;
		Unit.unitHead = null;
	}

	static void clearSelection() {
		Unit.target = null;
		Unit.cursor = null;
		Unit.grabTarget = null;
		Actor.pickups.removeAllElements();
	}

	static int[] viewBounds() {
		hudValues[0] = cameraX;
		hudValues[1] = cameraY;
		focusX = cameraX;
		focusY = cameraY;
		return hudValues;
	}

	static void setHint(int value, int index) {
		hudValues[index] = value;
	}

	/*
	 * A message box opened: a one-frame flash, and the world holds until OK or
	 * until frames have passed.
	 */
	static void setAlert(byte flash, int frames) {
		hudValues[flash] = 1;
		alertTimer = frames;
		stunTimer = 5;
	}

	/*
	 * Closes the message box and the briefing.
	 */
	static void closeMessage(String unusedText, int unusedSlot) {
		hudValues[4] = 0;
		hudValues[5] = 0;
		stunTimer = 0;
	}

	static boolean isFlagSet(int bit) {
		return ((missionActor.attrs[3] >> bit) & 1) != 0;
	}

	static void spawnHitEffect(int x, int y) {
		if (hitCount < hitX.length) {
			hitX[hitCount] = (short) x;
			hitY[hitCount] = (short) y;
			hitCount++;
		}
		hitEffect.act((byte) 0);
		setHint(1, 14);
	}

	/*
	 * A radar dot for the actor: 0 green, 1 yellow, 2 red, 3 red and pulsing.
	 */
	static void addRadarDot(Actor actor, int dotKind) {
		if (radarCount < radarDots.length) {
			int[] dot = radarDots[radarCount++];
			dot[0] = actor.posX;
			dot[1] = actor.posY;
			dot[2] = dotKind | (actor.animDir << 8);
		}
	}

	/*
	 * Moves the camera toward centring x, y: 1/speed of the way, at least
	 * minStep pixels.
	 */
	static void centerCamera(int x, int y, int speed, int minStep) {
		cameraTargetX = Math.max(0, Math.min(scrollMaxX, x - 88));
		cameraTargetY = Math.max(0, Math.min(scrollMaxY, y - 98));
		cameraX += cameraStep(cameraTargetX - cameraX, speed, minStep);
		cameraY += cameraStep(cameraTargetY - cameraY, speed, minStep);
		setViewArea();
	}

	private static int cameraStep(int distance, int speed, int minStep) {
		int step = distance / speed;
		if (Math.abs(step) < minStep) {
			step = Math.max(-minStep, Math.min(minStep, distance));
		}
		return step;
	}

	/*
	 * Puts the camera where centerCamera aims.
	 */
	static void snapCamera() {
		cameraX = (short) cameraTargetX;
		cameraY = (short) cameraTargetY;
		setViewArea();
	}

	private static void setViewArea() {
		viewArea[0] = cameraX;
		viewArea[1] = cameraY;
		viewArea[2] = (short) (cameraX + 176);
		viewArea[3] = (short) (cameraY + 196);
	}

	static boolean contains(short[] area, int x, int y) {
		return (x >= area[0]) && (y >= area[1]) && (x <= area[2]) && (y <= area[3]);
	}

	static byte directionTo(int dx, int dy) {
		int ax = Math.abs(dx);
		int ay = Math.abs(dy);
		if (ax > 2 * ay) {
			return (byte) ((dx > 0) ? 2 : 6);
		}
		if (ay >= 2 * ax) {
			return (byte) ((dy > 0) ? 4 : 0);
		}
		if (dx > 0) {
			return (byte) ((dy > 0) ? 3 : 1);
		}
		return (byte) ((dy > 0) ? 5 : 7);
	}

	/*
	 * The place of a point: the areas that hold it, the hint areas a and b
	 * first; -1 where there is none.
	 */
	static byte[] findAreas(int x, int y, int a, int b) {
		byte[] place = { -1, -1 };
		for (int i = -2; i < areas.length; i++) {
			int area = (i == -2) ? a : (i == -1) ? b : i;
			if ((area >= 0) && (area != place[0]) && (area != place[1]) && contains(areas[area], x, y)) {
				if (place[0] < 0) {
					place[0] = (byte) area;
				} else if (place[1] < 0) {
					place[1] = (byte) area;
				}
			}
		}
		return place;
	}

	/*
	 * Direction of the actor's next step toward x, y, whose areas are a and b:
	 * straight on within one area, else toward the next link of the shortest
	 * way over open links, and across it once there. -1 when x, y can't be
	 * reached or lies in neither a nor b.
	 */
	static byte pathStep(Actor actor, int x, int y, int a, int b, boolean unusedFlag) {
		byte[] from = findAreas(actor.posX, actor.posY, actor.areaA, actor.areaB);
		int areaCount = areas.length;
		int[] dist = new int[areaCount];
		byte[] via = new byte[areaCount]; // link toward the goal, -1 in the goal's areas
		int[] queue = new int[areaCount];
		int tail = 0;
		for (int i = 0; i < areaCount; i++) {
			dist[i] = -1;
			if (((i == a) || (i == b)) && contains(areas[i], x, y)) {
				dist[i] = 0;
				via[i] = -1;
				queue[tail++] = i;
			}
		}
		for (int head = 0; head < tail; head++) { // breadth first from the goal
			int area = queue[head];
			for (int j = 0; j < areaLinkCounts[area]; j++) {
				byte link = areaLinks[area][j];
				int other = (linkAreaA[link] == area) ? linkAreaB[link] : linkAreaA[link];
				if (!linkClosed[link] && (dist[other] < 0)) {
					dist[other] = dist[area] + 1;
					via[other] = link;
					queue[tail++] = other;
				}
			}
		}
		int start = from[0];
		if ((from[1] >= 0) && (dist[from[1]] >= 0) && ((start < 0) || (dist[start] < 0) || (dist[from[1]] < dist[start]))) {
			start = from[1];
		}
		if ((start < 0) || (dist[start] < 0)) {
			return -1;
		}
		byte link = via[start];
		if (link >= 0) {
			x = linkX[link];
			y = linkY[link];
			if (actor.isNear(x, y, 2)) { // at the link: straight into the next area
				short[] next = areas[(linkAreaA[link] == start) ? linkAreaB[link] : linkAreaA[link]];
				x = Math.max(next[0], Math.min(next[2], actor.posX));
				y = Math.max(next[1], Math.min(next[3], actor.posY));
			}
		}
		return directionTo(x - actor.posX, y - actor.posY);
	}

	private static int cellFlags(int x, int y) {
		int col = x >> tileShift;
		int row = y >> tileShift;
		if ((x < 0) || (y < 0) || (col >= mapCols) || (row >= mapRows)) {
			return 7;
		}
		return tileFlags[row * mapCols + col];
	}

	/*
	 * Line of sight: true when a cell every step pixels along the line has a
	 * flag of both masks.
	 */
	static boolean isPathBlocked(int x0, int y0, int x1, int y1, int step, int mask, int blockMask) {
		int dx = x1 - x0;
		int dy = y1 - y0;
		int steps = Math.max(Math.abs(dx), Math.abs(dy)) / step;
		for (int i = 1; i <= steps; i++) {
			if ((cellFlags(x0 + dx * i / steps, y0 + dy * i / steps) & mask & blockMask) != 0) {
				return true;
			}
		}
		return false;
	}

	/*
	 * The flags of the cell at x, y that mask leaves out, from bit 3 on: 1 outdoors.
	 */
	static int cellKind(int x, int y, boolean unusedFlag, int mask) {
		return (cellFlags(x, y) & ~mask & 127) >> 3;
	}

	static void addActor(Actor actor) {
		for (short slot = 0; slot < slots.length; slot++) {
			if (slots[slot] == null) {
				slots[slot] = actor;
				slotLinks[slot] = firstSlot;
				firstSlot = slot;
				return;
			}
		}
	}

	static void dropActor(Actor actor) {
		short before = -1;
		for (short slot = firstSlot; slot >= 0; before = slot, slot = slotLinks[slot]) {
			if (slots[slot] == actor) {
				if (before < 0) {
					firstSlot = slotLinks[slot];
				} else {
					slotLinks[before] = slotLinks[slot];
				}
				slots[slot] = null;
				return;
			}
		}
	}
}
