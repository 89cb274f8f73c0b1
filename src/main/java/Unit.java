/*
 * Controls a group of units linked in a list from unitHead, sharing static state for a pointer
 * actor (player), a control mode, arrow and bomb counts and a history of slots. update joins a
 * unit to the list; the first unit to join after needsReset also clears the shared state. think
 * runs per unit, and for the head it first calls processInput, which moves the pointer and
 * switches between modes 0, 1 and 2. commandAction and beginAction fix an anchor and give every
 * unit a pending action, planPath spreads the followers around that anchor, think steps each unit
 * toward its point, and resolveTarget and applyDamage carry out hits.
 */
import javax.microedition.lcdui.Graphics;

public class Unit extends Actor
  {

    /**
     * Holds x, y and the two area bytes of the point planPath assigns this unit; think walks
     * toward it while pathState is 2.
     */
    short[] savedPath;
    /**
     * Starts at 200 and is clamped to 0 on death; the HUD receives it packed as health << 16 plus
     * 200.
     */
    short health;
    short damage;
    /**
     * When true, the next unit to run update becomes the new unitHead and resets all shared group
     * state.
     */
    static boolean needsReset;
    /**
     * Pointer actor moved by the keys in processInput; units face it and shots are launched at its
     * position.
     */
    static Actor player;
    static Actor target;
    static Actor cursor;
    /**
     * Control mode, 0, 1 or 2, switched by processInput. Mode 2 lets the pointer drift with jitter
     * and keeps it within the head's reach.
     */
    static byte mode;
    /**
     * Set by processInput and cleared again at the start of its next call, so each unit's think
     * sees it for a single frame.
     */
    static boolean actionPending;
    /**
     * While true, the head walks to grabTarget and, on reaching it, resolves it with actionType 4
     * and replans.
     */
    static boolean tethered;
    static boolean controlEnabled;
    /**
     * Acceleration counters in -6..6 that grow by one for each frame a direction key is held and
     * are added to the base step of 2.
     */
    static byte dirX;
    static byte dirY;
    /**
     * Frames left before another action. beginAction refuses while it is above 0, and any pointer
     * movement resets it to 0.
     */
    static byte cooldown;
    /**
     * Chooses the effect of resolveTarget: 0 refuses, 1 hits on one tick phase in four, 2 on the
     * other three, and 3 and 4 deal fixed amounts.
     */
    static byte actionType;
    static Unit unitHead;
    static Actor grabTarget;
    /**
     * One entry per slot holding the unit id; bit 2048 marks a slot whose unit died, and -1 marks
     * a slot left empty after a reset.
     */
    static short[] history;
    /**
     * Ammunition for resource type 2; update caps it at 9 each time a unit joins.
     */
    static byte arrows;
    static byte bombs;
    /**
     * Living units in the group: update adds one, a death subtracts one, and planPath uses it to
     * fan out the followers.
     */
    static byte turnCount;
    /**
     * Next history slot to hand out; a reset sets it back to 0.
     */
    static byte historyIndex;
    /**
     * Index into history for this unit, -1 until update assigns it.
     */
    byte slot;
    Unit nextUnit;
    Unit prevUnit;
    /**
     * Overlay actor spawned from GameMap.effects; it follows the unit when it moves and is drawn
     * only while health is above 0.
     */
    Actor sprite;
    static boolean skipMove; // skips the acceleration step for one frame
    private static short wobbleX; // horizontal jitter counter while in mode 2
    private static short wobbleY; // vertical jitter counter while in mode 2
    public static short pathTimerMax;
    /**
     * Countdown the head runs in pathState 3 before acting on grabTarget and releasing it.
     */
    public static short pathTimer;
    byte pathState; // 1 = following, 2 = moving to saved point, 3 = in position
    /**
     * Action code copied to every unit by setPendingAction; think tests bit 64 to start the
     * countdown and bits 8 and 4 to fire.
     */
    int pendingAction;
    // current anchor path point info
    private static int anchorX;
    private static int anchorY;
    private static byte anchorDir;
    /**
     * Area pair from GameMap.findAreas for the current anchor, passed to pathStep when heading
     * there.
     */
    private static byte[] anchorAreas;

    static
      {
        history = new short[4];
        turnCount = 0;
        controlEnabled = false;
        skipMove = false;
        anchorAreas = new byte[2];
      }

    public Unit()
      {
        health = 200;
        savedPath = new short[4];
      }

    /**
     * Slot -1 marks a unit with no history slot yet; the overlay sprite is spawned at the unit's
     * position with state 0.
     */
    public void initialize()
      {
        slot = -1;
        super.initialize();
        sprite = GameMap.effects.spawn(posX, posY, 0, GameMap.effects.animFrame);
        sprite.state = 0;
        sprite.setAnim(sprite.state, animDir);
      }

    /**
     * Joins this unit to the group: it is appended at the tail of the list or, when needsReset is
     * set, made the new head with all shared state cleared. It then takes the next history slot,
     * adds ammunition and refreshes the HUD.
     */
    public void update()
      {
        // 65528 clears the low three bits, so state is animFrame rounded down to a multiple of 8;
        // for example, 13 becomes 8.
        state = (byte) (animFrame & 65528);
        animDir = GameMap.directionTo(player.posX - posX, player.posY - posY);
        setAnim(state, animDir);
        if (!needsReset)
          {
            Unit node = Unit.unitHead;
            // Needs unitHead to be non-null, which the reset branch of an earlier call provides.
            while (node.nextUnit != null)
              {
                node = node.nextUnit;
              }
            node.nextUnit = this;
            prevUnit = node;
            nextUnit = null;
          }
        else
          {
            needsReset = false;
            Unit.unitHead = this;
            grabTarget = null;
            nextUnit = null;
            prevUnit = null;
            // -1 marks every history slot as empty.
            Unit.history[3] = Unit.history[2] = Unit.history[1] = Unit.history[0] = -1;
            Unit.player.state = 6;
            Unit.player.setAnim(Unit.player.state);
            // The pointer starts on the new head with state 6 and no acceleration.
            Unit.player.posX = Unit.unitHead.posX;
            Unit.player.posY = Unit.unitHead.posY;
            Unit.player.update();
            Unit.dirX = 0;
            Unit.dirY = 0;
            Unit.mode = 0;
            Unit.controlEnabled = true;
            Unit.target = (Unit.cursor = null);
            Unit.actionPending = false;
            Unit.tethered = false;
            Unit.arrows = (Unit.bombs = (Unit.turnCount = (Unit.historyIndex = 0)));
            GameCanvas.drawHudItem(0, 0, 0);
          }
        // The slot is historyIndex before the increment, so the first unit after a reset gets slot
        // 0 and the next one slot 1.
        this.slot = (byte) Unit.historyIndex;
        Unit.history[this.slot] = this.id;
        Unit.historyIndex += 1;
        Unit.turnCount += 1;
        // Bonus mode adds 4 arrows and 2 bombs per join instead of 2 and 1; for example, a normal
        // join from 8 arrows gives 10, clamped to 9.
        if (GameMap.bonusMode)
          {
            Unit.arrows += 4;
            Unit.bombs += 2;
          }
        else
          {
            Unit.arrows += 2;
            Unit.bombs = (byte) (Unit.bombs + 1);
          }
        if (Unit.arrows > 9)
          {
            Unit.arrows = 9;
          }
        // Each unit's damage is copied from attrs[2] of the first map actor.
        this.damage = GameMap.actors[0].attrs[2];
        GameCanvas.drawHudItem(2, 2, Unit.arrows);
        GameCanvas.drawHudItem(2, 3, Unit.bombs);
        // The HUD value packs health above 200; for example, health 150 gives (150 << 16) + 200.
        GameCanvas.drawHudItem(3, this.slot, (this.health << 16) + 200);
      }

    public void remove() // called when the unit is removed from the game
      {
        super.update();
        // A lone head stays in the list, so unitHead is not set to null here; otherwise the next
        // unit takes over as head.
        if (this == Unit.unitHead)
          {
            if (Unit.unitHead.nextUnit == null)
              {
                return;
              }
            Unit.unitHead = Unit.unitHead.nextUnit;
          }
        // The neighbours are relinked around this unit, while its own links are left as they were.
        if (this.nextUnit != null)
          {
            this.nextUnit.prevUnit = this.prevUnit;
          }
        if (this.prevUnit != null)
          {
            this.prevUnit.nextUnit = this.nextUnit;
          }
      }

    /**
     * Applies this unit's action to tgt. A null target or state 16 skips it, actionType picks the
     * amount and the pending animation, and a hit effect is spawned above the target when the
     * amount is positive.
     */
    private void resolveTarget(Actor tgt)
      {
        if (tgt == null || state == 16)
          {
            return;
          }
        short amount = this.damage;
        int offsetY = 12;
        // phase cycles 0..3 with the tick count. Type 1 hits only at 0 and type 2 only elsewhere,
        // so over ticks 4 to 7 type 1 hits once and type 2 three times.
        int phase = GameCanvas.tickCount & 3;
        if (actionType == 0)
          {
            GameCanvas.showStatus((short) 62, (byte) 1, 0);
            return;
          }
        // Type 4 is resolved only by the head, with a fixed 612 and pending state 32.
        if (actionType == 4)
          {
            if (this != Unit.unitHead)
              {
                return;
              }
            amount = 612;
            pendingState = 32;
            offsetY = 18;
            GameCanvas.showStatus((short) 65, (byte) 1, 0);
          }
        else
          {
            pendingState = 16;
            GameCanvas.playSound(-1, 1);
          }
        if (actionType == 1 && phase != 0)
          {
            amount = 0;
          }
        else if (actionType == 2 && phase == 0)
          {
            amount = 0;
          }
        else if (actionType == 3)
          {
            amount = 356;
            offsetY = 18;
            GameCanvas.showStatus((short) 66, (byte) 1, 0);
          }
        if (amount > 0 && tgt != null)
          {
            GameMap.spawnHitEffect(tgt.posX, tgt.posY - offsetY);
          }
        // applyDamage is still called when the amount has dropped to 0.
        tgt.applyDamage(this, amount);
      }

    public void applyDamage(Actor src, int amount) // called when actor gets damage
      {
        // Damage is ignored once health is 0 or while map flag 0 is set; in that case only the
        // sprite is resynced to the unit.
        if (this.health > 0 && !GameMap.isFlagSet(0))
          {
            this.health = (short) (this.health - amount);
            // On death, bit 2048 marks the history slot, turnCount drops, and the unit leaves the
            // list. Pending state -80 later leads think either to discard it or to move it to
            // state -76.
            if (this.health <= 0)
              {
                Unit.history[this.slot] = (short) (Unit.history[this.slot] | 2048);
                this.health = 0;
                this.pendingState = -80;
                Unit.turnCount = (byte) (Unit.turnCount - 1);
                this.remove();
                GameCanvas.showStatus((short) 64, (byte) 1, 0);
                GameCanvas.drawHudItem(3, this.slot, (this.health << 16) + 200);
              }
            else
              {
                // A surviving hit sets pending state 40, which think pairs with sprite state 24.
                this.pendingState = 40;
                GameMap.spawnHitEffect(this.posX, this.posY - 12);
                GameCanvas.drawHudItem(1, this.slot, (this.health << 16) + 200);
              }
            GameMap.setHint(1, 3);
          }
        else
          {
            this.sprite.posX = this.posX;
            this.sprite.posY = this.posY;
          }
      }

    public boolean isAlive()
      {
        return this.health > 0;
      }

    /**
     * Runs for the head each frame. It moves the pointer from the direction keys with
     * acceleration, keeps it inside the view, handles the mode keys and the action key, then
     * recentres the camera.
     */
    public static void processInput()
      {
        Unit.player.advance();
        // The cursor counts its state up each frame and is dropped once it reaches -1, so the
        // state -60 set by selectAction keeps it for 59 frames.
        if (Unit.cursor != null)
          {
            Unit.cursor.advance();
            Unit.cursor.state++;
            if (Unit.cursor.state >= -1)
              {
                Unit.cursor = null;
              }
          }
        // Each held key gives a base step of 2 and pushes its counter one further, up to 6. For
        // example, holding right for three frames gives steps of 3, 4 and 5.
        int deltaX = 0;
        int deltaY = 0;
        if (GameCanvas.consumeKey(GameCanvas.KEY_LEFT, false))
          {
            deltaX = -2;
            if (Unit.dirX > -6)
              {
                Unit.dirX--;
              }
          }
        if (GameCanvas.consumeKey(GameCanvas.KEY_RIGHT, false))
          {
            deltaX = 2;
            if (Unit.dirX < 6)
              {
                Unit.dirX++;
              }
          }
        if (GameCanvas.consumeKey(GameCanvas.KEY_UP, false))
          {
            deltaY = -2;
            if (Unit.dirY > -6)
              {
                Unit.dirY--;
              }
          }
        if (GameCanvas.consumeKey(GameCanvas.KEY_DOWN, false))
          {
            deltaY = 2;
            if (Unit.dirY < 6)
              {
                Unit.dirY++;
              }
          }
        // Releasing a key resets its counter to 0. With skipMove set, the counters are neither
        // reset nor added this frame, and the flag clears.
        if (!Unit.skipMove)
          {
            if (deltaX == 0)
              {
                Unit.dirX = 0;
              }
            else
              {
                deltaX += Unit.dirX;
              }
            if (deltaY == 0)
              {
                Unit.dirY = 0;
              }
            else
              {
                deltaY += Unit.dirY;
              }
          }
        else
          {
            Unit.skipMove = false;
          }
        if (deltaX == 0 && deltaY == 0)
          {
            // The resting pointer in mode 2 jitters: each counter makes 4 steps of -1, then 5 of
            // +1, then wraps to -4. Starting X at 0 and Y at -4 puts the two axes out of phase.
            if (Unit.mode == 2)
              {
                Unit.wobbleX = (short) (Unit.wobbleX + 1);
                if (Unit.wobbleX <= 0)
                  {
                    deltaX = -1;
                  }
                else
                  {
                    deltaX = 1;
                    if (Unit.wobbleX > 4)
                      {
                        Unit.wobbleX = -4;
                      }
                  }
                Unit.wobbleY = (short) (Unit.wobbleY + 1);
                if (Unit.wobbleY <= 0)
                  {
                    deltaY = -1;
                  }
                else
                  {
                    deltaY = 1;
                    if (Unit.wobbleY > 4)
                      {
                        Unit.wobbleY = -4;
                      }
                  }
              }
          }
        else
          {
            // Any movement resets the action cooldown.
            Unit.cooldown = 0;
          }
        deltaX += Unit.player.posX;
        deltaY += Unit.player.posY;
        // A step that would leave viewArea is dropped; if the pointer is already outside, it is
        // clamped to cameraX..cameraX+176 and cameraY..cameraY+196.
        if (!GameMap.contains(GameMap.viewArea, deltaX, deltaY))
          {
            if (!GameMap.contains(GameMap.viewArea, Unit.player.posX, Unit.player.posY))
              {
                if (Unit.player.posX < GameMap.cameraX)
                  {
                    Unit.player.posX = GameMap.cameraX;
                  }
                else if (Unit.player.posX > GameMap.cameraX + 176)
                  {
                    Unit.player.posX = (short) (GameMap.cameraX + 176);
                  }
                if (Unit.player.posY < GameMap.cameraY)
                  {
                    Unit.player.posY = GameMap.cameraY;
                  }
                else if (Unit.player.posY > GameMap.cameraY + 196)
                  {
                    Unit.player.posY = (short) (GameMap.cameraY + 196);
                  }
              }
          }
        else if (Unit.mode != 2 || (Unit.unitHead.isNear(deltaX, deltaY, 240) && !GameMap.isPathBlocked(Unit.unitHead.posX, Unit.unitHead.posY, deltaX, deltaY, 6, 55, Actor.blockMask)))
          {
            // In mode 2 the step is kept only if the head's isNear check with 240 passes
            // and the path from the head to the new point is not blocked.
            Unit.player.posX = (short) deltaX;
            Unit.player.posY = (short) deltaY;
          }
        // A kind-1 target turns the action key into a pending hit instead of a command.
        boolean flag = Unit.target != null && Unit.target.kind == 1;
        // Cleared every frame, so a pending hit lasts only the frame that sets it.
        Unit.actionPending = false;
        switch (Unit.mode)
          {
            default:
              {
                break;
              }
            case 0:
              {
                Unit.selectAction(Unit.target, false, (byte) 6);
                // Key 16 enters mode 1 unless GameMap.modeSwitchBlocked is set; key 16384 enters
                // mode 2.
                if (GameCanvas.consumeKey(16, true))
                  {
                    if (GameMap.modeSwitchBlocked)
                      {
                        GameCanvas.showStatus((short) 62, (byte) 1, 0);
                        break;
                      }
                    Unit.player.state = 9;
                    Unit.mode = 1;
                    break;
                  }
                if (GameCanvas.consumeKey(16384, true))
                  {
                    Unit.player.state = 11;
                    Unit.mode = 2;
                    GameMap.setHint(1, 6);
                    Unit.wobbleX = 0;
                    Unit.wobbleY = -4;
                    // Entering mode 2 adds 200 to the head's damage, and leaving it subtracts 200
                    // again. Every entry must pass through that exit to keep the value balanced.
                    Unit.unitHead.damage = (short) (Unit.unitHead.damage + 200);
                    break;
                  }
                // Key 262656 is first tested with false. For a kind-1 target it only marks
                // actionPending; otherwise it is called again with true before commandAction runs.
                if (GameCanvas.consumeKey(262656, false))
                  {
                    if (flag)
                      {
                        Unit.actionPending = true;
                      }
                    else
                      {
                        GameCanvas.consumeKey(262656, true);
                        Unit.commandAction();
                      }
                  }
                break;
              }
            case 1:
              {
                // Mode 1 forces actionType 4 each frame, which is the type resolveTarget accepts
                // only from the head.
                Unit.actionType = 4;
                Unit.selectAction(Unit.target, false, (byte) 9);
                // Outside bonus mode, key 16 or a blocked mode switch returns to mode 0; in bonus
                // mode, key 16384 goes to mode 2 instead.
                if (!GameMap.bonusMode && (GameCanvas.consumeKey(16, true) || GameMap.modeSwitchBlocked))
                  {
                    Unit.mode = 0;
                    Unit.tethered = false;
                    break;
                  }
                if (GameMap.bonusMode && GameCanvas.consumeKey(16384, true))
                  {
                    Unit.player.state = 11;
                    Unit.mode = 2;
                    GameMap.setHint(1, 6);
                    Unit.wobbleX = 0;
                    Unit.wobbleY = -4;
                    Unit.unitHead.damage = (short) (Unit.unitHead.damage + 200);
                  }
                else if (flag)
                  {
                    Unit.player.state = 12;
                    // With a kind-1 target, the action key starts action 1 at the target's
                    // position; on success the target becomes grabTarget and the head is tethered
                    // to it.
                    if (GameCanvas.consumeKey(262656, true) && Unit.beginAction(1, Unit.target, Unit.target.posX, Unit.target.posY))
                      {
                        Unit.grabTarget = Unit.target;
                        Unit.tethered = true;
                      }
                  }
                else if (GameCanvas.consumeKey(262656, true))
                  {
                    Unit.commandAction();
                  }
                if (!Unit.tethered)
                  {
                    break;
                  }
                // While tethered, the cursor tracks a live kind-1 grabTarget; otherwise the tether
                // ends and the mode returns to 0.
                if (Unit.grabTarget != null && Unit.grabTarget.isAlive() && Unit.grabTarget.kind == 1)
                  {
                    Unit.cursor.posX = Unit.grabTarget.posX;
                    Unit.cursor.posY = Unit.grabTarget.posY;
                    // State -3 is reset every frame, so the cursor stays up; once refreshing
                    // stops, it is dropped after two more increments.
                    Unit.cursor.state = -3;
                    break;
                  }
                Unit.tethered = false;
                Unit.mode = 0;
                break;
              }
            case 2:
              {
                Unit.player.state = 11;
                // Key 16384 leaves mode 2: the pointer snaps back to the head, the camera
                // recentres at once, 200 is taken back from the head's damage, and the mode
                // becomes 1 in bonus mode or 0 otherwise.
                if (GameCanvas.consumeKey(16384, true))
                  {
                    Unit.player.posX = Unit.unitHead.posX;
                    Unit.player.posY = Unit.unitHead.posY;
                    GameMap.centerCamera(Unit.player.posX, Unit.player.posY, 1, 2);
                    GameMap.snapCamera();
                    GameCanvas.scrollDirty = true;
                    GameMap.setHint(0, 6);
                    Unit.unitHead.damage = (short) (Unit.unitHead.damage - 200);
                    if (GameMap.bonusMode)
                      {
                        Unit.mode = 1;
                        Unit.player.state = 9;
                      }
                    else
                      {
                        Unit.player.state = 6;
                        Unit.mode = 0;
                      }
                  }
                else if (flag)
                  {
                    Unit.selectAction(Unit.target, false, (byte) 11);
                    if (GameCanvas.consumeKey(262656, false))
                      {
                        Unit.actionPending = true;
                      }
                  }
                break;
              }
          }
        // The animation is restarted only when the pointer's state has changed.
        if (Unit.player.state != Unit.player.animFrame)
          {
            Unit.player.setAnim(Unit.player.state);
          }
        if (Unit.mode == 2)
          {
            GameMap.centerCamera(Unit.player.posX, Unit.player.posY, 1, 2);
          }
        else if (GameMap.cameraFollow)
          {
            // The camera centres midway between head and pointer but stays no more than 74 below
            // the head. For example, head y 100 and pointer y 300 give a midpoint of 200, which
            // fails the test, so the centre is 174.
            if (Unit.unitHead.posY > (Unit.unitHead.posY + Unit.player.posY >> 1) - 98 + 24)
              {
                GameMap.centerCamera(Unit.unitHead.posX + Unit.player.posX >> 1, Unit.unitHead.posY + Unit.player.posY >> 1, 3, 2);
              }
            else
              {
                GameMap.centerCamera(Unit.unitHead.posX + Unit.player.posX >> 1, Unit.unitHead.posY - 24 + 98, 3, 2);
              }
          }
      }

    /**
     * Issues a command for the current target. A kind-7 target needs cooldown 0 and flag bit 16,
     * and if any arrows or bombs remain it opens a choice panel instead of acting; any other
     * target goes straight to beginAction with the code from actionCode.
     */
    public static void commandAction()
      {
        if (Unit.target != null && Unit.target.kind == 7)
          {
            if (Unit.cooldown > 0)
              {
                // During cooldown the action key is consumed so that it does not fire later.
                GameCanvas.consumeKey(262656, true);
                return;
              }
            if ((Unit.target.flags & 16) == 0)
              {
                GameCanvas.showStatus((short) 100, (byte) 1, 0);
                return;
              }
            if (Unit.arrows != 0 || Unit.bombs != 0)
              {
                GameMap.showPanel((byte) 1, -1);
                GameMap.setHint(1, 12);
                int count = Unit.arrows + Unit.bombs;
                Actor panel = GameMap.panel;
                // The panel state shows which ammunition exists: 9 when only arrows remain, 5 when
                // only bombs remain, and 0 when both do. For example, 3 arrows and 0 bombs give a
                // count equal to arrows.
                if (count == Unit.arrows)
                  {
                    panel.state = 9;
                  }
                else if (count == Unit.bombs)
                  {
                    panel.state = 5;
                  }
                else
                  {
                    panel.state = 0;
                  }
                panel.setAnim(GameMap.panel.state);
                return;
              }
            Unit.beginAction(actionCode(Unit.target), Unit.target, Unit.player.posX, Unit.player.posY);
            return;
          }
        Unit.beginAction(actionCode(Unit.target), Unit.target, Unit.player.posX, Unit.player.posY);
      }

    /**
     * Picks the pointer's animation from the target's kind, or from actionType for kind 1. With
     * isDragging it also spawns or refreshes the cursor for the chosen cursor action, or expires
     * it when there is none.
     */
    public static void selectAction(Actor actor, boolean isDragging, byte defaultAnim)
      {
        int cursorAction = -1;
        if (actor == null)
          {
            // With no target, dragging still shows cursor action 7, while a non-dragging call only
            // restores defaultAnim.
            if (isDragging)
              {
                cursorAction = 7;
              }
            else
              {
                Unit.player.state = defaultAnim;
              }
          }
        else if (actor.kind == 1)
          {
            switch (Unit.actionType)
              {
                default:
                  {
                    Unit.player.state = 13;
                    break;
                  }
                case 1:
                  {
                    Unit.player.state = 10;
                    break;
                  }
                case 2:
                  {
                    Unit.player.state = 2;
                    break;
                  }
                case 3:
                  {
                    Unit.player.state = 3;
                    break;
                  }
                case 4:
                  {
                    Unit.player.state = 9;
                    cursorAction = 12;
                    break;
                  }
              }
          }
        else
          {
            // Kinds not listed leave the pointer's state unchanged.
            switch (actor.kind)
              {
                case 3:
                  {
                    Unit.player.state = 8;
                    break;
                  }
                case 5:
                  {
                    Unit.player.state = 4;
                    cursorAction = 5;
                    break;
                  }
                case 7:
                  {
                    Unit.player.state = 0;
                    cursorAction = 1;
                    break;
                  }
                case 22:
                  {
                    Unit.player.state = 14;
                    break;
                  }
                case 24:
                  {
                    Unit.player.state = 15;
                    break;
                  }
              }
          }
        if (isDragging)
          {
            if (cursorAction >= 0)
              {
                if (Unit.cursor != null)
                  {
                    Unit.cursor.posX = Unit.player.posX;
                    Unit.cursor.posY = Unit.player.posY;
                    Unit.cursor.setAnim((byte) cursorAction);
                  }
                else
                  {
                    Unit.cursor = Unit.player.spawn(Unit.player.posX, Unit.player.posY, 8, (byte) cursorAction);
                  }
                // -60 gives the cursor its lifetime counted up in processInput; -1 drops it on the
                // next frame.
                Unit.cursor.state = -60;
              }
            else if (Unit.cursor != null)
              {
                Unit.cursor.state = -1;
              }
          }
      }

    /**
     * Recomputes the anchor four table steps behind the head's facing, gives each follower a point
     * around it and sets it to pathState 2, then puts this unit in pathState 3 and expires the
     * cursor.
     */
    public void planPath()
      {
        byte turn = Unit.turnCount;

        anchorX = Unit.unitHead.posX - Actor.dxTable[Unit.unitHead.animDir] * 4;
        anchorY = Unit.unitHead.posY - Actor.dyTable[Unit.unitHead.animDir] * 4;

        byte[] place = GameMap.findAreas(anchorX, anchorY, Unit.unitHead.areaA, Unit.unitHead.areaB);

        anchorAreas[0] = place[0];
        anchorAreas[1] = place[1];

        int step = 1;
        Unit node = Unit.unitHead.nextUnit;

        while (node != null)
          {
            // Followers fan out by step * (6 - turn) from anchorDir. With turnCount 3, follower 1
            // uses rotate(anchorDir, 3) and follower 2 uses rotate(anchorDir, 6) turned by -1.
            byte dir = Actor.rotate(anchorDir, step * (6 - turn));

            if (turn == 3 && step == 2)
              {
                dir = Actor.rotate(dir, -1);
              }

            int x = anchorX + Actor.dxTable[dir] * 4;
            int y = anchorY + Actor.dyTable[dir] * 4;

            // If pathStep from this unit finds no way to the point, the follower is sent to the
            // anchor itself.
            if (GameMap.pathStep(this, x, y, anchorAreas[0], anchorAreas[1], false) < 0)
              {
                x = anchorX;
                y = anchorY;
              }

            node.savedPath[0] = (short) x;
            node.savedPath[1] = (short) y;

            // The follower's areas are looked up from the anchor's pair, so pathStep later uses
            // the matching region bytes.
            place = GameMap.findAreas(x, y, anchorAreas[0], anchorAreas[1]);

            node.savedPath[2] = (short) place[0];
            node.savedPath[3] = (short) place[1];

            node.pathState = 2;

            node = node.nextUnit;
            step++;
          }
        pathState = 3;
        if (cursor != null)
          {
            cursor.state = -1;
          }
      }

    /**
     * Refused with a sound in mode 2, or, when checkPath is set, if the path from this unit to the
     * cursor is blocked. Flag 2 makes shots free. newVal stays -1 with no ammo, so nothing is
     * launched.
     */
    public void spendResource(byte resType, boolean checkPath)
      {
        byte newVal = -1;
        if ((checkPath
                && GameMap.isPathBlocked(posX, posY, Unit.player.posX, Unit.player.posY, 6, 55, Actor.blockMask))
                || Unit.mode == 2)
          {
            GameCanvas.showStatus((short) 62, (byte) 1, 0);
          }
        else
          {
            if (resType == 2 && Unit.arrows > 0)
              {
                if (!GameMap.isFlagSet(2))
                  {
                    Unit.arrows--;
                  }
                newVal = Unit.arrows;
              }
            else if (resType == 3 && Unit.bombs > 0)
              {
                if (!GameMap.isFlagSet(2))
                  {
                    Unit.bombs--;
                  }
                newVal = Unit.bombs;
              }
            if (newVal >= 0)
              {
                GameCanvas.drawHudItem(2, resType, newVal);
                // The shot is launched at the pointer's position, and pending state 24 is applied
                // by think on the next frame.
                super.launch(this.animDir, Unit.player.posX, Unit.player.posY, this.kind, resType, false);
                this.pendingState = 24;
              }
          }
      }

    /**
     * Runs one unit's frame in this order: input for the head, any pending animation switch (which
     * ends the frame), death handling, hit resolution and cooldown, ammunition keys for the head,
     * path stepping by pathState, and finally the move.
     */
    public void think()
      {
        boolean isMain = this == Unit.unitHead;
        if (isMain && Unit.controlEnabled)
          {
            Unit.processInput();
            GameMap.addRadarDot(this, 0);
          }
        // A new pending state is applied and the method returns at once. It is cleared only on a
        // later frame that finds it already equal to state, so each switch costs one frame.
        if (this.pendingState != -1)
          {
            if (this.state != this.pendingState)
              {
                this.state = this.pendingState;
                setAnim(this.state, this.animDir);
                if (this.state == 40)
                  {
                    this.sprite.state = 24;
                    this.sprite.animDir = this.animDir;
                    this.sprite.setAnim(this.sprite.state, this.sprite.animDir);
                  }
                else if (this.state == 16)
                  {
                    this.sprite.state = 0;
                    this.sprite.animDir = this.animDir;
                    this.sprite.setAnim(this.sprite.state, this.sprite.animDir);
                  }
                else
                  {
                    this.sprite.advance();
                  }
                return;
              }
            this.pendingState = -1;
          }
        this.advance();
        this.sprite.advance();
        // States of 16 or more, or -80 or less, end the frame once busy clears, and a -80 unit is
        // discarded then. While busy, a -80 unit moves to -76, sets flag 64 and is removed through
        // the superclass; other states carry on.
        if (this.state >= 16 || this.state <= -80)
          {
            if (!this.busy)
              {
                if (this.state == -80)
                  {
                    this.discard();
                  }
                return;
              }
            if (this.state == -80)
              {
                this.state = -76;
                setAnim(this.state, this.animDir);
                this.flags |= 64;
                super.remove();
                return;
              }
          }
        // Every unit sees actionPending in the same frame; in mode 2 only the head resolves it.
        // Cooldown is then set to 5 frames.
        if (Unit.actionPending)
          {
            if (Unit.mode != 2 || isMain)
              {
                resolveTarget(Unit.target);
              }
            Unit.cooldown = 5;
          }
        else if (Unit.cooldown > 0)
          {
            Unit.cooldown--;
          }
        if (isMain)
          {
            // Only the head fires: key 8320 spends an arrow and key 2080 a bomb, both with the
            // path check.
            if (GameCanvas.consumeKey(8320, true))
              {
                spendResource((byte) 2, true);
              }
            else if (GameCanvas.consumeKey(2080, true))
              {
                spendResource((byte) 3, true);
              }
          }
        // A pending state set by resolveTarget or spendResource skips pathing until think applies
        // it.
        if (this.pendingState != -1)
          {
            return;
          }
        byte stepDir = -1; // direction of the next path step, or -1 when not moving
        // In pathState 1 a follower chases the unit ahead once it is more than 8 away, a tethered
        // head walks to grabTarget, and an untethered head walks to the anchor.
        if (this.pathState == 1)
          {
            if (this.prevUnit != null)
              {
                if (!isNear(this.prevUnit.posX, this.prevUnit.posY, 8))
                  {
                    stepDir = GameMap.pathStep(this, this.prevUnit.posX, this.prevUnit.posY, this.prevUnit.areaA, this.prevUnit.areaB, true);
                  }
              }
            else if (Unit.tethered)
              {
                // On reaching grabTarget, the head resolves it as type 4, ends the tether and
                // replans the followers.
                if (isNear(Unit.grabTarget.posX, Unit.grabTarget.posY, 8))
                  {
                    Unit.actionType = 4;
                    Unit.tethered = false;
                    Unit.mode = 0;
                    resolveTarget(Unit.grabTarget);
                    planPath();
                    return;
                  }
                stepDir = GameMap.pathStep(this, Unit.grabTarget.posX, Unit.grabTarget.posY, Unit.grabTarget.areaA, Unit.grabTarget.areaB, true);
              }
            else if (isNear(Unit.anchorX, Unit.anchorY, 4) || (stepDir = GameMap.pathStep(this, Unit.anchorX, Unit.anchorY, Unit.anchorAreas[0], Unit.anchorAreas[1], false)) < 0)
              {
                // The || short-circuits, so stepDir is only assigned when the anchor is not yet
                // reached. A replan follows either arrival or a failed step (-1).
                planPath();
              }
          }
        else if (this.pathState == 2)
          {
            // In pathState 2 the unit walks to its saved point; arriving within 4, or an
            // unreachable step, puts it in position (3).
            if (isNear(this.savedPath[0], this.savedPath[1], 4))
              {
                this.pathState = 3;
              }
            else
              {
                stepDir = GameMap.pathStep(this, this.savedPath[0], this.savedPath[1], this.savedPath[2], this.savedPath[3], true);
                if (stepDir < 0)
                  {
                    this.pathState = 3;
                  }
              }
          }
        else if (this.pathState == 3 && isMain && Unit.grabTarget != null)
          {
            // Bit 64 restarts the timer at 10 and is cleared for every unit. Codes 67, 81 and 97
            // from actionCode carry it, code 1 does not, so with code 1 the timer stays at 0 and
            // the first frame releases grabTarget.
            if ((this.pendingAction & 64) != 0)
              {
                Unit.pathTimerMax = 10;
                Unit.pathTimer = Unit.pathTimerMax;
                setPendingAction(this.pendingAction & -65, (byte) 3);
              }
            Unit.pathTimer--;
            // Below 0, a kind-7 target gets an arrow (bit 8) or else a bomb (bit 4), aimed 60
            // table steps out from the anchor along anchorDir; grabTarget is then released.
            if (Unit.pathTimer < 0)
              {
                if (Unit.grabTarget.kind == 7)
                  {
                    if ((this.pendingAction & 8) != 0)
                      {
                        Unit.player.posX = (short) (Unit.anchorX + Actor.dxTable[Unit.anchorDir] * 60);
                        Unit.player.posY = (short) (Unit.anchorY + Actor.dyTable[Unit.anchorDir] * 60);

                        this.animDir = GameMap.directionTo(Unit.player.posX - this.posX, Unit.player.posY - this.posY);
                        spendResource((byte) 2, false);
                      }
                    else if ((this.pendingAction & 4) != 0)
                      {
                        Unit.player.posX = (short) (Unit.anchorX + Actor.dxTable[Unit.anchorDir] * 60);
                        Unit.player.posY = (short) (Unit.anchorY + Actor.dyTable[Unit.anchorDir] * 60);

                        this.animDir = GameMap.directionTo(Unit.player.posX - this.posX, Unit.player.posY - this.posY);
                        spendResource((byte) 3, false);
                      }
                  }
                Unit.grabTarget.release(true);
                Unit.grabTarget = null;
              }
            else
              {
                GameMap.setHint(Unit.pathTimer, 10);
              }
          }
        // Units face the pointer unless tethered.
        this.animDir = GameMap.directionTo(Unit.player.posX - this.posX, Unit.player.posY - this.posY);

        // A step direction fills stepX/stepY from the tables. Nonzero values make move
        // run and the overlay sprite follow the unit.
        if (stepDir >= 0)
          {
            this.sprite.animDir = stepDir;
            this.sprite.state = 8;
            this.stepX = Actor.stepXTable[stepDir];
            this.stepY = Actor.stepYTable[stepDir];
            this.state = 0;
          }
        else
          {
            this.sprite.animDir = this.animDir;
            this.sprite.state = 0;
            this.stepX = 0;
            this.stepY = 0;
            this.state = 8;
          }
        // A tethered head faces grabTarget instead and plays animation 32.
        if (Unit.tethered && isMain)
          {
            this.animDir = GameMap.directionTo(Unit.grabTarget.posX - this.posX, Unit.grabTarget.posY - this.posY);
            this.animFrame = -1;
            setAnim((byte) 32, this.animDir);
          }
        else
          {
            setAnim(this.state, this.animDir);
          }
        this.sprite.setAnim(this.sprite.state, this.sprite.animDir);
        if (this.stepX != 0 || this.stepY != 0)
          {
            move(false, true);
            this.sprite.posX = this.posX;
            this.sprite.posY = this.posY;
          }
      }

    /**
     * The overlay sprite is drawn only while health is above 0.
     */
    public void draw(Graphics g)
      {
        GameCanvas.drawActor(g, this);
        if (this.health > 0)
          {
            GameCanvas.drawActor(g, this.sprite);
          }
      }

    /**
     * Gives every unit in the list the same action code and path state.
     */
    private static void setPendingAction(int action, byte newPathState)
      {
        for (Unit node = Unit.unitHead; node != null; node = node.nextUnit)
          {
            node.pendingAction = action;
            node.pathState = newPathState;
          }
      }

    /**
     * Maps target kinds 3, 5 and 7 to codes 97, 81 and 67; any other kind or a null target gives
     * 1.
     */
    private static int actionCode(Actor a)
      {
        if (a != null)
          {
            switch (a.kind)
              {
                case 3:
                  {
                    return 97;
                  }
                case 5:
                  {
                    return 81;
                  }
                case 7:
                  {
                    return 67;
                  }
              }
          }
        return 1;
      }

    /**
     * Refused during cooldown. Code 1 anchors at the point itself, which the head must be able to
     * reach. Other codes anchor 16 units out from the target along its attrs[7] facing, then turn
     * anchorDir by 4. anchorDir is already overwritten when a later check refuses.
     */
    public static boolean beginAction(int action, Actor tgt, int x, int y)
      {
        if (Unit.cooldown > 0)
          {
            return false;
          }

        if (action == 1)
          {
            byte[] place = GameMap.findAreas(x, y, -1, -1);

            if (GameMap.pathStep(Unit.unitHead, x, y, place[0], place[1], true) == -1)
              {
                GameCanvas.showStatus((short) 62, (byte) 1, 0);
                return false;
              }

            Unit.anchorX = x;
            Unit.anchorY = y;
            Unit.anchorDir = Unit.unitHead.animDir;
          }
        else
          {
            if (tgt == null)
              {
                return false;
              }

            int facing = tgt.attrs[7];

            Unit.anchorDir = (byte) facing;

            // A non-kind-7 target that is already grabTarget is refused.
            if (tgt.kind != 7 && tgt == Unit.grabTarget)
              {
                return false;
              }

            if (tgt.kind == 7)
              {
                Unit.anchorX = tgt.posX + Actor.dxTable[Unit.anchorDir] * 16;
                Unit.anchorY = tgt.posY + Actor.dyTable[Unit.anchorDir] * 16;

                // A kind-7 target facing direction 0 gets its anchor a further 16 smaller in y.
                if (Unit.anchorDir == 0)
                  {
                    Unit.anchorY -= 16;
                  }
              }
            else
              {
                Unit.anchorX = tgt.posX + Actor.dxTable[Unit.anchorDir] * 16;
                Unit.anchorY = tgt.posY + Actor.dyTable[Unit.anchorDir] * 16;
              }

            byte[] place = GameMap.findAreas(Unit.anchorX, Unit.anchorY, -1, -1);

            if (GameMap.pathStep(Unit.unitHead, Unit.anchorX, Unit.anchorY, place[0], place[1], false) == -1)
              {
                GameCanvas.showStatus((short) 62, (byte) 1, 0);
                return false;
              }

            Unit.anchorDir = Actor.rotate(Unit.anchorDir, 4);
          }
        // On success the cursor is shown through selectAction with dragging on, grabTarget is set,
        // the timer is zeroed, and every unit enters pathState 1 with the action.
        Unit.selectAction(tgt, true, Unit.player.state);
        Unit.grabTarget = tgt;
        Unit.pathTimer = 0;
        setPendingAction(action, (byte) 1);

        // The areas are recomputed for the final anchor, which planPath and the head's pathing use
        // next.
        byte[] place = GameMap.findAreas(Unit.anchorX, Unit.anchorY, -1, -1);

        Unit.anchorAreas[0] = place[0];
        Unit.anchorAreas[1] = place[1];
        return true;
      }
  }
