/*
 * Models every object in a two-fighter MIDP fighting scene as one pooled Actor whose behaviour is
 * chosen by actorKind. attach binds level records, create spawns runtime objects, enterState
 * applies per-kind setup, updateLogic runs each tick, and draw renders and advances the animation
 * frame. Static tables that loadLevelData reads once from GameCanvas.stringTable drive damage,
 * power, shake, sounds and the rival's AI, and per-fight values live in roundState, so
 * loadLevelData, initLevel and initRound must run in that order before fighters update. Fighters
 * turn key queries into numbered actions with default flag masks, and the AI fills the rival's key
 * masks before its input is read. Hits flow from overlapsBox through computeHitPoint into takeHit,
 * which lowers hit points or guard and may call knockOut to end the round.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One pooled type for every scene object, dispatched on actorKind: 0–5 are fighters, 6–11
 * projectiles, and 16, 17, 18, 22, 24 and 38 other objects. player and rival point at the two
 * fighters. Much of the state is static and shared by both sides, so only one fight can run at a
 * time.
 */
public final class Actor {
    /**
     * Fighter on the player side. player and rival are set by becomePlayer and becomeRival,
     * and fighter code reads both during a fight.
     */
    static Actor player;
    /**
     * Fighter on the rival side. updateAi acts only when it runs on this actor, and gainPower,
     * spawnChild and releaseSlot treat any fighter that is not player as this side.
     */
    static Actor rival;
    private int tickCount = 50;
    /**
     * Index in GameCanvas.actorPool, or -1 while the actor is free.
     */
    int slot;
    /**
     * Index of this actor's level record in GameCanvas.entryOffsets, recordFlags and entryParams,
     * as passed to attach. A negative index leaves actorKind at -1 and reads no record.
     */
    int recordIndex;
    private int frameChange;
    /**
     * Per-kind animation data taken from GameCanvas.frames, so actors of the same kind share one
     * object; this is why draw rewrites its renderer before each fighter is drawn. It supplies the
     * boxes, motions, sequences and sequence lengths read throughout.
     */
    Actor2 animData;
    /**
     * Current animation sequence. It is the row into animData.sequences and motionIndexes, and the
     * key matched by every per-animation table: sounds, sparks, shakes and spawn events.
     */
    int animState;
    /**
     * Holds either the last chain-attack animation, so that the next press plays savedState + 1,
     * or the animation the frame-scripted air attack interrupted, which is put back when that
     * attack ends.
     */
    private int savedState;
    /**
     * True during the window after a chain attack that connected. While it is set, the next press
     * continues the chain and isThreatened counts this fighter as a threat.
     */
    private boolean comboActive;
    /**
     * Updates since the chain window opened; comboActive drops once it reaches comboWindow.
     */
    private int comboTimer;
    private short[] recordValues;
    /**
     * Vertical mirroring. getBox negates and swaps the box's top and bottom for it, but vertical
     * motion is not changed.
     */
    private boolean flipY;
    boolean flipX;
    /**
     * Fighter state number, 0 being idle. It indexes actionFlagMasks (entries 0–69) to pick the
     * default actionFlags. Projectiles of kinds 8 and 10 reuse it for the sub-type that enterState
     * picks from the start animation.
     */
    int action;
    // 坐标为 8 位定点数 (像素 << 8)
    int xPos;
    /**
     * The ground is 71680, which is 280 << 8. Fighters are clamped to it and count as airborne at
     * smaller values.
     */
    int yPos;
    /**
     * Velocity and acceleration use the same 8-bit fixed point, per update. setSequence loads all
     * four from the animation's motion row, so changing the sequence also changes how the actor
     * moves.
     */
    private int velX;
    private int velY;
    private int accelX;
    private int accelY;
    /**
     * Written as 10 by create, -1 by clearState, 12 for fighters, 15 for projectiles, most effects
     * and dialogue, 11 for kind 16 and effect 11, and 14 and 13 for an attacking fighter and its
     * opponent.
     */
    int mode;
    int actorKind;
    int delay;
    /**
     * Record flags. 0x10 makes a finished sequence hold its last frame, 0x400 marks the record
     * removed and is copied into GameCanvas.recordFlags, and 0x4000 frees the actor in draw once
     * its sequence ends.
     */
    int flags;
    /**
     * Updates spent on the current entry; it is reset when the entry changes but not when a
     * sequence ends.
     */
    private int currentTick;
    /**
     * Updates the current entry stays up, from 0 to 31, taken from the low five bits of the
     * sequence entry.
     */
    private int frameDuration;
    /**
     * Sprite frame to draw, decoded from rawData.
     */
    private int curFrame;
    /**
     * Index of the current entry in the sequence. After a non-holding end it is -1, so the next
     * advance restarts at entry 0.
     */
    private int curSeqNum;
    /**
     * Set when the sequence runs past its last entry, and left set until setSequence or restart.
     * Most state changes poll it.
     */
    boolean seqEnd;
    /**
     * True only for a call of advanceFrame that moved to a new entry or ended the sequence.
     */
    private boolean frameAdvanced;
    private int backupFrame;
    /**
     * Which script of GameCanvas.scriptGroup runScript plays. scriptStep is the current 8-byte
     * step, which runScript moves back and forward to follow scriptTick.
     */
    int scriptIndex;
    int scriptStep = 0;
    /**
     * Shared by all actors. Once any script reaches an end marker, runScript returns at once for
     * every actor, and no method here clears it.
     */
    private static boolean scriptDone = false;
    /**
     * Shared scratch boxes in left, top, right, bottom order. getBox and overlapsBox overwrite
     * them, so each caller fills collideA just before reading it. After overlapsBox, collideB
     * holds the caller's attack box, which computeHitPoint and takeHit then use.
     */
    static short[] collideA = new short[4];
    private static short[] collideB = new short[4];
    /**
     * Ticks since the current sequence started; it does not count while superFreeze is set.
     */
    private int life;
    /**
     * -1 for actors made by create. It is set to 0 for the two beams of kind 0's action 43. Kind 6
     * animations 6 and 7 are freed at sequence end when it is 0, and otherwise keep moving once
     * the sequence has ended.
     */
    private int linkState;
    /**
     * False while a dialogue actor (kind 22) runs. It is set back to true after the fourth line,
     * or at once when no dialogue is needed.
     */
    static boolean cleared = true;
    /**
     * Parity of the lines on which the player's portrait speaks. Lines with dialogLine % 2 equal
     * to it show playerPortrait, the others opponentPortrait.
     */
    private static int firstSpeaker = 0;
    /**
     * Current dialogue line, 0 to 3. It also selects the text and which portrait is shown.
     */
    private static int dialogLine;
    /**
     * True while the portrait slides in; the text line is drawn only after it stops.
     */
    private static boolean dialogSliding;
    /**
     * Screen x of the sliding portrait, moved 40 pixels per update by kind 22's logic.
     */
    private static int portraitX;
    private static boolean nextTipPending;
    static boolean active = true;
    /**
     * Round state shared with the rest of the game. 0/1 are the player and rival hit points,
     * 2/3 are set to maxHp, 4/5 hold power stock, 6/7 the power gauge. 8 is time left, 9 the game
     * state, 11 the camera x and 12 is always 0 here. 13/14 hold guard, 15/16 wins in the level,
     * 19–21 shake x, y and time (or -1), 23 the background and 24 the freeze flag. initLevel
     * allocates the array, so it must run before initRound or syncStats.
     */
    public static short[] roundState;
    /**
     * Hit points each side starts a round with, parsed from stringTable[1]; initRound parses it
     * again.
     */
    static int maxHp;
    static int maxPowerStock;
    static int maxGuard;
    static int powerGaugeMax;
    /**
     * Round length in ticks: the configured value times 12, so 60 gives 720.
     */
    static int roundTime;
    private static int powerGainOnHit;
    private static int powerGainOnSkill;
    private static int powerGainOnStrike;
    private static short[][] fighterStats;
    private static short[][] cpuStats;
    static int fighterCount;
    /**
     * Two entries: [0] is an interval in GameCanvas.frameCount ticks and [1] the amount gained
     * each interval. guardRegen has the same layout for guard.
     */
    private static short[] powerRegen;
    private static short[] guardRegen;
    /**
     * [kind][row], where each row starts with an animation number followed by groups of four: life
     * tick, shakeX, shakeY and shake frames. A row of length 9 holds two groups.
     */
    private static short[][][] hitEffects;
    /**
     * Same layout as hitEffects. applyShake reads it on every fighter update, while hitEffects is
     * read only after a connecting body hit.
     */
    private static short[][][] moveEffects;
    /**
     * Pixels a body hit pushes a grounded target away; pushBack keeps the result on the stage.
     */
    private static int pushDistance;
    /**
     * Updates after a connecting chain attack during which the next press continues the chain.
     */
    private static int comboWindow;
    /**
     * Per kind, the animation numbers whose body hits launch a grounded target by flagging it
     * airborne before takeHit.
     */
    private static short[][] launchAnims;
    /**
     * Per kind, triples of animation, life tick and effect animation; checkSpawnEvents spawns the
     * kind 18 effect at the actor's position.
     */
    private static short[][] spawnEvents;
    /**
     * Two rows per character, each a [min, max) distance in pixels. The first row containing the
     * current distance becomes range 0 or 1.
     */
    private static short[][] aiRanges;
    /**
     * [character][situation + range × 3], six tables per character. Each table is split into three
     * equal parts, one per aiLevel, of rows holding weight, move code and parameters.
     */
    private static short[][][][] aiTables;
    /**
     * Pixels within which a hostile projectile counts as danger for the AI.
     */
    private static int aiDangerRange;
    /**
     * Minimum and maximum ticks for the AI's wait move (code 50).
     */
    private static short[] aiWaitRange;
    /**
     * 0 to 2. It picks the third of each AI table and the entry of aiGuardChance.
     */
    static int aiLevel = 0;
    /**
     * Percent chance, per aiLevel, that the AI reacts when threatened at close range.
     */
    private static short[] aiGuardChance;
    /**
     * Two rows per kind: row kind × 2 for body hits and row kind × 2 + 1 for that kind's
     * projectiles. Each row is pairs of frame and damage, matched against the attacker's curFrame.
     */
    private static short[][] damageTable;
    /**
     * Per kind, triples of animation, life tick and spark animation, used by spawnHitSpark.
     */
    private static short[][] hitSparks;
    /**
     * Set by a fighter's body hit and consumed in the same actor's updateLogic, so the hit shake
     * table applies once per hit.
     */
    private static boolean pendingHitShake = false;
    /**
     * 0 for the player, 1 for the rival, 2 for everything else. draw swaps the sheet for 0 and
     * 1 only when both sides use the same character.
     */
    private int spriteColor;
    /**
     * Bit set consulted by fighter and projectile code. As used here: 1 holds x, 2 holds y, 4
     * reverses motion, 8 marks an attack, 16 guarding, 32 keeps facing, 64 airborne, 128 blocking,
     * 256 cannot be hit, 512 skips separation, 1024 chain attack connected, 4096 no body hits,
     * 16384 air attack playing, 32768 air attack used, 65536 can clash, 131072 hostile projectile,
     * 262144 hit state.
     */
    private int actionFlags;
    /**
     * Default actionFlags for each action 0–69, applied through
     * setActionFlags(actionFlagMasks[action]).
     */
    private static int[] actionFlagMasks;
    /**
     * Per kind, the frame numbers the air attack shows, one per fighter update, written straight
     * into curFrame.
     */
    private static short[][] airAttackFrames;
    /**
     * Position in the kind's airAttackFrames row.
     */
    private int airAttackStep;
    /**
     * Allows one air attack per jump. It is cleared when one starts and set again on landing.
     */
    private boolean canAirAttack = true;
    /**
     * aiTimer counts ticks toward aiTimerLimit, which startAiTimer draws, for the hold and wait
     * modes.
     */
    private static int aiTimer;
    private static int aiTimerLimit;
    /**
     * Current AI mode bit: 1 hold a key, 2 wait, 4 combo, 8 jump attack, 16 air attack. setAiFlag
     * replaces the whole value.
     */
    private static int aiFlags;
    /**
     * Key that AI mode 1 keeps adding each tick.
     */
    private static int aiMoveKey;
    /**
     * Index of the next follow-up step in aiCombo.
     */
    private static int aiComboStep;
    /**
     * Copy of the chosen AI row: weight, first move, then chance and move pairs. A row of length L
     * gives (L − 2) / 2 follow-ups, so length 6 gives two.
     */
    private short[] aiCombo;
    /**
     * Shared result of computeHitPoint in stage pixels; sparks, guard effects and block effects
     * spawn there.
     */
    private static short[] hitPoint;
    /**
     * One spawn gate per side, [0] for the player and [1] for the rival. true lets canSpawnFor
     * allow a projectile move; spawnChild closes the gate and releaseSlot reopens it.
     */
    private static boolean[] spawnGateOpen;
    /**
     * Slot of the fighter that spawned this projectile. Hits skip that fighter, damage uses its
     * kind's projectile row, and releaseSlot reopens its side's gate.
     */
    private int ownerSlot;
    /**
     * Animation a projectile switches to on impact or clash, set by enterState per kind and start
     * animation (2, 5, 6 or 11).
     */
    private int impactAnim;
    /**
     * 0 while live; -99 after a clash, which makes the next update free the projectile and reopen
     * its owner's gate.
     */
    private int clashState = 0;
    /**
     * While set, updateLogic stops fighters and projectiles and draw advances only effect
     * animations 8 and 11. It is lifted when effect animation 8 ends.
     */
    private static boolean superFreeze;
    /**
     * Raw bonus rows, five per bonus index; enterState copies the level, values and weights from
     * them for kind 38.
     */
    private static short[][] bonusData;
    private static int bonusLevel;
    private static short[] bonusValues;
    private static short[] bonusWeights;
    static int bonusIndex;
    /**
     * Per-kind sound rows of animation, sequence entry and sound id, one table for each fighter
     * kind 0–5.
     */
    private static short[][] kind0Sounds;
    private static short[][] kind1Sounds;
    private static short[][] kind2Sounds;
    private static short[][] kind3Sounds;
    private static short[][] kind4Sounds;
    private static short[][] kind5Sounds;
    /**
     * Reward rows, three per bonus index: row 0 holds the weights and row 2 a random range.
     */
    private static short[][] rewardData;
    private static short[] rewardWeights;
    /**
     * Item and unit tables with their row counts, loaded from stringTable rows 192 and 222 onward.
     */
    static short[][] itemData;
    static short[][] unitData;
    static int unitCount;
    static int itemCount;

    static {
        // Seven rows of ten, so actions 0–69. For example action 28, the chain attack, is 40 = 8 |
        // 32; action 33 is 48 = 16 | 32; and the dash actions 16 and 17 are 800 = 512 | 256 | 32,
        // so a dashing fighter is untouchable and not separated.
        actionFlagMasks = new int[]{
                0, 0, 0, 33, 32, 36, 32, 32, 32, 32,
                32, 32, 32, 16, 128, 128, 800, 800, 262240, 262240,
                288, 262144, 262144, 262144, 0, 0, 4352, 256, 40, 40,
                40, 32, 32, 48, 8192, 262240, 256, 262240, 32, 0,
                4128, 40, 4136, 4136, 4128, 104, 4128, 4136, 4136, 4136,
                40, 40, 40, 40, 104, 104, 40, 4136, 4136, 4136,
                40, 40, 40, 40, 40, 40, 40, 40, 40, 40
        };
        // Defaults before any bonus is loaded: four weights of 5 and two reward weights of 5 give
        // cooldown sums of 20 and 10.
        hitPoint = new short[2];
        superFreeze = false;
        bonusLevel = 4;
        bonusValues = new short[]{10, 20, 30, 40, 50};
        bonusWeights = new short[]{5, 5, 5, 5};
        bonusIndex = 0;
        rewardWeights = new short[]{5, 5};
    }

    /**
     * slot -1 marks the actor free, so attach will accept it.
     */
    public Actor() {
        slot = -1;
    }

    /**
     * Binds this free actor to pool slot newSlot and, for a record index of 0 or more, reads that
     * record from GameCanvas.levelData. Returns false and changes nothing when the actor already
     * holds a slot.
     */
    final boolean attach(int newSlot, int newRecordIndex) {
        if (slot >= 0) {
            return false;
        }

        recordIndex = newRecordIndex;
        // clearState runs before the record is read, so the record's mode and position replace the
        // reset values. It also drops animData, which is set again below.
        clearState();
        if (newRecordIndex >= 0) {
            byte[] levelData = GameCanvas.levelData;
            int ptr = GameCanvas.entryOffsets[newRecordIndex];
            ptr += 2;
            // Record layout after a two-byte skip: kind, start animation, four flag bytes (bit 0
            // flipX, bit 1 flipY), mode, a byte count of trailing values, x, y, eight skipped
            // bytes, then the values as shorts.
            actorKind = levelData[ptr++];

            animState = levelData[ptr++];
            int recordFlags = GameCanvas.readUnsigned(levelData, ptr, 4);
            ptr += 4;
            flipX = ((recordFlags & 1) != 0);
            flipY = ((recordFlags & 2) != 0);
            mode = levelData[ptr++];
            // The count byte is in bytes, so 6 gives three shorts.
            int valueCount = levelData[ptr++] >> 1;
            recordValues = new short[valueCount];
            // Record positions are whole pixels, shifted into 8-bit fixed point: x 120 becomes
            // 30720.
            xPos = GameCanvas.readUnsigned(levelData, ptr, 2) << 8;
            ptr += 2;
            yPos = GameCanvas.readUnsigned(levelData, ptr, 2) << 8;
            ptr += 2;
            ptr += 8;
            if (valueCount > 0) {
                for (int i = 0; i < valueCount; i++) {
                    recordValues[i] = (short) GameCanvas.readUnsigned(levelData, ptr, 2);
                    ptr += 2;
                }
            }

            // animData must be set before setSequence, which reads motions and sequences from it.
            animData = GameCanvas.frames[actorKind];
            // Forced, so velocities and frame data load even though animState already holds the
            // same number.
            setSequence(animState, true);
        } else {
            // 特殊场景 - 无对象连接。
            actorKind = -1;
        }

        // The slot is assigned last, after all record state is in place.
        slot = newSlot;
        return true;
    }

    /**
     * Frees the slot. Mirroring and animation data are dropped even when the actor held no slot.
     * Flag 0x400 is copied into GameCanvas.recordFlags for the record, so it outlasts the actor.
     */
    final boolean detach() {
        flipX = false;
        flipY = false;
        if (animData != null) {
            animData = null;
        }

        if (slot < 0)
            return false;

        // Flag 0x400 is kept in the record's recordFlags after the actor is freed, as runScript's
        // removal step also does.
        if ((flags & 0x400) != 0) {
            GameCanvas.recordFlags[recordIndex] |= 0x400;
        }

        slot = -1;
        return true;
    }

    /**
     * Spawns a runtime object. It takes an actor from the pool through GameCanvas.acquire(-1,
     * true), places it at newXPos and newYPos in fixed point, mirrors it when direction is true
     * and runs enterState. An animset of -1 skips setSequence, leaving animState unchanged.
     */
    static Actor create(int type, int animset, int newXPos, int newYPos, boolean direction) {
        Actor actor = GameCanvas.acquire(-1, true);
        actor.xPos = newXPos;
        actor.yPos = newYPos;
        actor.actorKind = type;

        // The kind's shared animation data; enterState may also point its renderer at
        // GameCanvas.sprites[type].
        actor.animData = GameCanvas.frames[type];
        actor.flipX = direction;
        actor.mode = 10;
        // -1 marks an ordinary object; only kind 0's beam pair overrides it with 0.
        actor.linkState = -1;

        if (animset != -1) {
            actor.setSequence(animset);
        }

        // enterState runs after setSequence because its per-kind setup switches on the start
        // animation, which picks impactAnim, flags and superFreeze.
        actor.enterState();
        return actor;
    }

    /**
     * Resets motion, mode (to -1), flags and animation data so a reused pool actor starts clean.
     * actionFlags, action, animState and position are not touched here. Always returns true.
     */
    final boolean clearState() {
        velX = 0;
        velY = 0;

        accelX = 0;
        accelY = 0;

        mode = -1;
        backupFrame = 0;
        frameChange = 0;
        delay = 0;

        flags = 0;

        tickCount = 50;

        recordValues = null;
        animData = null;
        return true;
    }

    /**
     * Fills box with left, top, right, bottom in stage pixels and returns it. Frame boxes take 8
     * shorts per frame: the hurt box first, then the attack box. A box with zero size lands on a
     * single point at the actor's pixel position. Callers skip such frames by testing left !=
     * right, or by comparing against xPos >> 8.
     */
    private short[] getBox(int boxType, short[] box) {
        // Eight shorts per frame: frame 5 starts at 40, with the hurt box at 40–43 and the attack
        // box at 44–47.
        int pos = curFrame << 3;
        try {
            if (boxType != 2) {
                // 0: 受击框, 1: 攻击框
                System.arraycopy(animData.boxes, pos + (boxType == 0 ? 0 : 4), box, 0, 4);
                // Mirroring about the actor's origin swaps and negates left and right: [-10, t,
                // 20, b] becomes [-20, t, 10, b].
                if (flipX) {
                    short temp = box[0];
                    box[0] = (short) -box[2];
                    box[2] = (short) -temp;
                }

                if (flipY) {
                    short temp = box[1];
                    box[1] = (short) -box[3];
                    box[3] = (short) -temp;
                }

                // 转换为 screen-coordinate。
                GameData.translate(box, xPos >> 8, yPos >> 8);
            } else {
                // Box type 2 copies the record's four parameters from GameCanvas.entryParams, with
                // no offset or mirroring.
                System.arraycopy(GameCanvas.entryParams, recordIndex << 2, box, 0, 4);
            }
        } catch (Exception e) {
        }

        // Any exception, for example a frame past the end of the box table, is swallowed, and box
        // keeps the contents it had before the failing step.
        return box;
    }

    /**
     * Always restarts, even when animset is already playing.
     */
    final void setSequence(int animset) {
        setSequence(animset, true);
    }

    /**
     * With force false, a call for the sequence already playing is ignored. This lets the walk
     * code call it every update without restarting the walk cycle.
     */
    final void setSequence(int animset, boolean force) {
        if (animset == -1) {
            // A -1 only prints a diagnostic line; the call still goes on.
            System.out.println("Unnnnnnnnnnnnnndefinedddddddddddddd");
        }

        if ((animset == animState) && !force)
            return;
        seqEnd = false;
        animState = animset;
        curSeqNum = 0;
        currentTick = 0;

        updateFrameData();

        // Each motion row has four shorts: velX, velY, accelX and accelY. Row 3 reads
        // motions[12..15].
        int index = animData.motionIndexes[animState];

        accelY = 0;
        velY = 0;
        velY = animData.motions[(index << 2) + 1];
        accelY = animData.motions[(index << 2) + 3];

        velX = 0;
        accelX = 0;
        velX = animData.motions[index << 2];
        // Horizontal motion is authored for the unmirrored sprite, and a mirrored actor negates
        // it. Vertical motion is not flipped by flipY.
        if (flipX)
            velX = -velX;
        accelX = animData.motions[(index << 2) + 2];
        if (flipX)
            accelX = -accelX;

        // life counts from the new sequence's start, which is what spawn events, sparks and shakes
        // match against.
        life = 0;
        // Flag 4 reverses horizontal motion on top of mirroring, so action 5 (mask 36, which
        // includes 4) plays jump animation 3 moving the other way from action 4. setActionFlags
        // must run before setSequence for this to apply.
        if (hasFlag(4)) {
            velX = -velX;
            accelX = -accelX;
        }
    }

    /**
     * Once the sequence has ended, puts the cursor at the sequence length, so the next advance
     * takes the end branch again instead of stepping from -1 to entry 0.
     */
    public final void holdLastFrame() {
        if (seqEnd) {
            curSeqNum = animData.sequenceLengths[animState];
        }
    }

    /**
     * Replays the current sequence from entry 0 without reloading motion or resetting life.
     */
    public final void restart() {
        seqEnd = false;
        curSeqNum = 0;
        currentTick = 0;
        updateFrameData();
    }

    /**
     * True only for a call in which the frame just advanced and the cursor is in the last three
     * entries: for a length of 10, that is entries 7, 8 and 9.
     */
    final boolean isNearEnd(int ticks) {
        if (seqEnd || !frameAdvanced) return false;
        return (curSeqNum >= animData.sequenceLengths[animState] - 3);
    }

    /**
     * Called from draw rather than updateLogic, so animation advances once per drawn frame. It
     * returns the frame to show, or 0 on the call that ends the sequence.
     */
    private int advanceFrame() {
        if (currentTick >= 0) {
            currentTick++;
        }

        frameAdvanced = false;

        // With a duration of 3, currentTick goes 1, 2, 3 and the entry changes on the third call;
        // a duration of 0 advances on every call.
        if (currentTick < frameDuration) {
            return curFrame;
        } else {
            frameAdvanced = true;
            curSeqNum++;
            try {
                // Without flag 0x10 the cursor becomes -1, so the next advance loops to entry 0.
                // With 0x10 it steps back to the last entry and keeps reaching the end, holding
                // the last frame. seqEnd stays set either way, and currentTick is not reset, so
                // the next call advances again at once.
                if (curSeqNum >= animData.sequenceLengths[animState]) {
                    // end of seq.
                    if ((flags & 0x10) == 0) {
                        curSeqNum = -1;
                    } else {
                        curSeqNum--;
                    }

                    seqEnd = true;
                    return 0;
                }
            } catch (Exception e) {
                // 忽略
            }

            currentTick = 0;
            updateFrameData();
        }

        return curFrame;
    }

    /**
     * Entry e uses bytes 2e and 2e + 1; the high byte keeps its sign and the low byte is masked.
     * Bytes 10 and 0x43 give 2627, which is frame 82 with duration 3.
     */
    private void updateFrameData() {
        // 高 11 位为帧号，低 5 位为持续时间
        int value = (animData.sequences[animState][curSeqNum << 1] << 8) + (animData.sequences[animState][(curSeqNum << 1) + 1] & 0xff);
        curFrame = value >> 5;
        frameDuration = value & 0x1F;
    }

    final void draw(Graphics g) {
        // Scene 76 hides kind 17 completely: no release check and no frame advance.
        if (GameCanvas.currentScene == 76 && actorKind == 17) {
            return;
        }

        // Markers (kind 24) and kind 16 are pinned to fixed columns of the 240-pixel view (15, 225
        // and 120) by rewriting xPos from the camera on every draw.
        if (actorKind == 24) {
            if (this == GameCanvas.markerA) {
                xPos = (GameCanvas.baseX + 15) << 8;
            } else if (this == GameCanvas.markerB) {
                xPos = (GameCanvas.baseX + 225) << 8;
            }
        }
        if (actorKind == 16) {
            xPos = (GameCanvas.baseX + 120) << 8;
        }

        try {
            // Objects with flag 0x4000 free themselves here, because their sequence ends during
            // drawing.
            if (seqEnd && ((flags & 0x4000) != 0)) {
                GameCanvas.release(slot);
                return;
            }

            // When charIndexA equals charIndexB both fighters share one animData, so the renderer
            // is switched on each draw: the player gets the kind's normal sheet and the rival
            // GameCanvas.altColorSheet.
            if (spriteColor == 0) {
                if (GameCanvas.charIndexA == GameCanvas.charIndexB)
                    animData.renderer = GameCanvas.sprites[actorKind];
            } else if (spriteColor == 1 && GameCanvas.charIndexA == GameCanvas.charIndexB) {
                animData.renderer = GameCanvas.altColorSheet;
            }

            // Kind 38 draws nothing and does not advance frames, though it may still be freed by
            // the 0x4000 check above.
            if (actorKind == 38) {
                return;
            }

            //画一个椭圆阴影
            if (isFighterKind(actorKind)) {
                getBox(0, collideA);

                // Shadow width is the hurt box width minus (278 − y) >> 3, where y is the pixel
                // row. On the ground (280) that term is −1, so a 30-pixel box gives 31, which is
                // raised to the ground floor of 40; in the air the floor is 8.
                int shadowW = Math.abs(collideA[2] - collideA[0]) - (278 - (yPos >> 8) >> 3);
                if (yPos >= 71680) {
                    if (shadowW < 40) shadowW = 40;
                } else if (shadowW < 8) {
                    shadowW = 8;
                }

                // Height shrinks as the fighter rises: on the ground it is 8 − (−1) = 9, while at
                // row 230 the term is 48 >> 3 = 6, giving 2, which is raised to 6.
                int shadowH = 8 - (278 - (yPos >> 8) >> 3);
                if (shadowH < 6) shadowH = 6;
                GameCanvas.graphics.setColor(0);
                // The ellipse is centred under the hurt box in screen space, with the camera
                // offset removed, and stays centred on row 278 whatever the jump height.
                GameCanvas.graphics.fillArc(collideA[0] - GameCanvas.baseX + (Math.abs(collideA[2] - collideA[0]) - shadowW) / 2, 278 - shadowH / 2, shadowW, shadowH, 0, 360);
            }

            int frame = curFrame;
            int framesPerSkin = 0;

            // Frames per costume for each fighter kind; a multiple of it is added to pick the
            // costume's copy of the frame.
            switch (actorKind) {
                case 0:
                    framesPerSkin = 111;
                    break;
                case 1:
                    framesPerSkin = 108;
                    break;
                case 2:
                    framesPerSkin = 120;
                    break;
                case 3:
                    framesPerSkin = 112;
                    break;
                case 4:
                    framesPerSkin = 116;
                    break;
                case 5:
                    framesPerSkin = 99;
                    break;
                default:
                    break;
            }

            // The player's frame is offset by GameCanvas.equipStyle and the rival's by
            // GameCanvas.stageLevel: kind 0, frame 5 with equipStyle 2 draws frame 5 + 222 = 227.
            // Other actors use the frame unchanged.
            int idFrame = this == player ? frame + framesPerSkin * GameCanvas.equipStyle : this == rival ? frame + framesPerSkin * GameCanvas.stageLevel : frame;

            // The dialogue box (kind 22, animation 1) draws the speaker's portrait before the box
            // itself, with its bottom 18 pixels above the 320-pixel screen bottom.
            if (actorKind == 22 && animState == 1) {
                if ((dialogLine % 2) == firstSpeaker) {
                    GameCanvas.graphics.drawImage(GameCanvas.playerPortrait, portraitX, 320 - GameCanvas.playerPortrait.getHeight() - 18, 0);
                } else {
                    GameCanvas.graphics.drawImage(GameCanvas.opponentPortrait, portraitX, 320 - GameCanvas.opponentPortrait.getHeight() - 18, 0);
                }
            }

            //动画
            if (GameCanvas.currentScene != 11 && GameCanvas.currentScene != 78 && GameCanvas.currentScene != 77) {
                animData.draw(0, idFrame, (xPos >> 8) - GameCanvas.baseX, yPos >> 8, flipX, flipY);
            } else {
                animData.draw(0, idFrame, xPos >> 8, yPos >> 8, flipX, flipY);
            }

            //恢复剪切区域
            g.setClip(0, 0, 240, GameScreen.height);

            // During a super freeze only the flash effects (kind 18, animations 8 and 11) keep
            // animating, so the flash can end and lift the freeze. Otherwise frames advance only
            // while GameCanvas.isScriptFinished reports true.
            if (superFreeze) {
                if (actorKind == 18 && animState == 8 || actorKind == 18 && animState == 11) {
                    advanceFrame();
                }
            } else if (GameCanvas.isScriptFinished()) {
                advanceFrame();
            }

            // The text line appears only once the portrait has stopped sliding.
            if ((actorKind != 22) || (animState != 1) || dialogSliding) {
                return;
            }

            int textIndex = 24 + ((GameCanvas.charIndexA << 2) * fighterCount + (GameCanvas.charIndexB << 2)) + dialogLine;
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[textIndex], GameCanvas.graphics, 30, (yPos >> 8) - 35, 180, 0, 0xffffff);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays a scripted path. Each step is 8 bytes: [0] start time (unsigned), [1] animation, [2]
     * end marker, [3..4] x and [5..6] y in pixels, [7] options (bit 0 mirrors, bit 2 removes).
     * Steps are matched on GameCanvas.scriptTick, and positions interpolate on GameCanvas.scriptTime at three
     * ticks per clock unit.
     */
    final void runScript() {
        if (scriptDone) {
            return;
        }

        // Each step is eight bytes, so num is the step count.
        byte[] seq = GameCanvas.frameParts[GameCanvas.scriptGroup][scriptIndex];
        int num = seq.length / 8;
        int p;

        // Moves scriptStep back or forward until the step's window holds scriptTick, or the tick
        // matches a step start exactly.
        while (true) {
            p = scriptStep << 3;
            byte stepOptions = seq[p + 7];

            // A matched step's actions fire only on updates where GameCanvas.scriptTime is a
            // multiple of 3.
            if (GameCanvas.scriptTick == (seq[p] & 0xff)) {
                if (GameCanvas.scriptTime % 3 == 0) {
                    // Option bit 2 removes the actor and marks its record with 0x400, so it stays
                    // removed.
                    if ((stepOptions & 4) != 0) {
                        GameCanvas.release(slot);
                        GameCanvas.recordFlags[recordIndex] |= 0x400;
                        return;
                    }

                    // 脚本最后部分？
                    byte endMarker = seq[p + 2];
                    // Ordinary steps carry a negative marker; a marker of 0 or more stops all
                    // scripts and switches to scene 16.
                    if (endMarker >= 0) {
                        scriptDone = true;
                        GameCanvas.setScene(16);
                        return;
                    }

                    int animset = seq[p + 1] & 0xff;
                    // Mirroring is re-read from bit 0 at every step start.
                    flipX = (stepOptions & 1) == 1;
                    setSequence(animset, true);
                }
                break;
            }

            // Stops searching once the tick is past the last step's start, or lies strictly
            // between this step's start and the next one's.
            if ((GameCanvas.scriptTick > (seq[seq.length - 8] & 0xff)) ||
                    ((GameCanvas.scriptTick > (seq[p] & 0xff)) && (GameCanvas.scriptTick < (seq[p + 8] & 0xff)))) {
                break;
            }

            if (GameCanvas.scriptTick < (seq[p] & 0xff)) {
                // move to previous segment
                scriptStep--;

                // A tick earlier than the first step leaves the actor where it is.
                if (scriptStep < 0) {
                    scriptStep = 0;
                    return;
                }
                continue;
            }
            if (GameCanvas.scriptTick >= (seq[p + 8] & 0xff)) {
                // move to next segment
                scriptStep++;
            }
        }

        // Positions are interpolated between this step and the next. With a start time of 10 at x
        // 40 and the next at 20 at x 100, scriptTime 45 gives frameCount 30, elapsed 15 and x 70
        // (17920 in fixed point).
        if (scriptStep < (num - 1)) {
            short startX = GameCanvas.combineBytes(seq[p + 3], seq[p + 3 + 1]);
            short startY = GameCanvas.combineBytes(seq[p + 5], seq[p + 5 + 1]);

            short endX = GameCanvas.combineBytes(seq[p + 3 + 8], seq[p + 3 + 8 + 1]);
            short endY = GameCanvas.combineBytes(seq[p + 5 + 8], seq[p + 5 + 8 + 1]);

            int frameCount = ((seq[p + 8] & 0xff) - (seq[p] & 0xff)) * 3;
            int elapsed = GameCanvas.scriptTime - (seq[p] & 0xff) * 3;
            // The whole sum is shifted, because + binds tighter than <<, and the integer division
            // rounds toward zero.
            xPos = startX + (endX - startX) * elapsed / frameCount << 8;
            yPos = startY + (endY - startY) * elapsed / frameCount << 8;
        }
    }

    /**
     * Per-tick update dispatched on kind: 0–5 fighters, 6–11 projectiles, 16 picks from
     * GameCanvas.tipSteps, 17 ends in scene 10, 18 is a one-shot effect, 22 runs dialogue. Free actors
     * (slot -1) are skipped. While superFreeze is set, life and tickCount stop and fighters and
     * projectiles do nothing.
     */
    final void updateLogic() {
        if (slot == -1) return;

        if (!superFreeze) {
            life++;
            tickCount++;
        }

        // The label lets nested cases leave the whole kind switch right after freeing the actor.
        outer:
        switch (actorKind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                if (!superFreeze) {
                    updateFighter();
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                if (!superFreeze) {
                    switch (actorKind) {
                        case 6:
                            // Kind 6: animation 0 leads into 1. Animations 1, 3 and 4 hit once and
                            // then play 2; animation 4 also lands into 5. Animations 6 and 7 keep
                            // hitting.
                            if (clashState == 0) {
                                switch (animState) {
                                    case 0:
                                        if (seqEnd) {
                                            setSequence(1, false);
                                        }
                                        break;
                                    case 1:
                                    case 3:
                                    case 4: {
                                        short next;
                                        // next is read before the body, because freeing an actor
                                        // inside the loop can unlink slot j.
                                        for (int j = GameCanvas.activeHead; j >= 0; j = next) {
                                            next = GameCanvas.nextLinks[j];
                                            Actor other = GameCanvas.actorPool[j];
                                            if (isFighterKind(other.actorKind)) {
                                                // Skips the fighter that fired this projectile and
                                                // any target flagged untouchable (256).
                                                if (other.slot != ownerSlot && !other.hasFlag(256)) {
                                                    other.getBox(0, collideA);
                                                    if (overlapsBox(collideA)) {
                                                        // Targets that are not guarding get the airborne
                                                        // flag first, so takeHit treats the hit as a launch
                                                        // (action 18).
                                                        if (!other.hasFlag(16)) {
                                                            other.addFlags(64);
                                                        }
                                                        // collideB still holds this projectile's attack box
                                                        // from overlapsBox, and collideA holds the target's
                                                        // hurt box.
                                                        computeHitPoint(collideB, collideA);
                                                        create(18, 3, hitPoint[0] << 8, hitPoint[1] << 8, flipX);
                                                        other.takeHit(this, collideB, collideA);
                                                        setSequence(2, true);
                                                        // A guarding target is sent into the guard stagger
                                                        // (action 33, animation 32) after takeHit has
                                                        // lowered its guard, unless takeHit broke the guard,
                                                        // which clears flag 16.
                                                        if (other.hasFlag(16)) {
                                                            other.action = 33;
                                                            other.setActionFlags(actionFlagMasks[other.action]);
                                                            other.setSequence(32, false);
                                                        }
                                                    }
                                                }
                                            } else if (other.hasFlag(65536) && other != this) {
                                                other.getBox(0, collideA);
                                                if (overlapsBox(collideA)) {
                                                    clashState = -99;
                                                    other.clashState = -99;
                                                }
                                            }
                                        }
                                        // Animation 1 is freed at the view edge it is heading to:
                                        // mirrored shots when their right edge passes baseX,
                                        // others when their left edge passes baseX + 240.
                                        if (animState == 1) {
                                            getBox(1, collideA);
                                            if (flipX) {
                                                if (collideA[2] < GameCanvas.baseX) {
                                                    releaseSlot(this);
                                                    GameCanvas.release(slot);
                                                }
                                                break;
                                            }
                                            if (collideA[0] > GameCanvas.baseX + 240) {
                                                releaseSlot(this);
                                                GameCanvas.release(slot);
                                            }
                                            break;
                                        }
                                        // Animation 4 turns into 5 when it reaches the ground row.
                                        if (animState == 4 && yPos >= 71680) {
                                            setSequence(5, true);
                                        }
                                        break;
                                    }
                                    case 2:
                                        if (seqEnd) {
                                            releaseSlot(this);
                                            GameCanvas.release(slot);
                                        }
                                        break;
                                    case 5:
                                        if (seqEnd) {
                                            releaseSlot(this);
                                            GameCanvas.release(slot);
                                        }
                                        break;
                                    // The beam animations do not change on a hit, so a target
                                    // overlapping them is hit on every update.
                                    case 6:
                                    case 7: {
                                        short next;
                                        for (int j = GameCanvas.activeHead; j >= 0; j = next) {
                                            next = GameCanvas.nextLinks[j];
                                            Actor other = GameCanvas.actorPool[j];
                                            if (isFighterKind(other.actorKind)) {
                                                if (other.slot != ownerSlot && !other.hasFlag(256)) {
                                                    other.getBox(0, collideA);
                                                    if (overlapsBox(collideA)) {
                                                        if (!other.hasFlag(16)) {
                                                            other.addFlags(64);
                                                        }
                                                        computeHitPoint(collideB, collideA);
                                                        create(18, 3, hitPoint[0] << 8, hitPoint[1] << 8, flipX);
                                                        other.takeHit(this, collideB, collideA);
                                                        if (other.hasFlag(16)) {
                                                            other.action = 33;
                                                            other.setActionFlags(actionFlagMasks[other.action]);
                                                            other.setSequence(32, false);
                                                        }
                                                    }
                                                }
                                            } else if (other.hasFlag(65536)) {
                                                other.getBox(0, collideA);
                                                if (overlapsBox(collideA)) {
                                                    System.out.println("\u653b\u51fb\u653b\u51fb\u653b\u51fb");
                                                    other.clashState = -99;
                                                }
                                            }
                                        }
                                        getBox(1, collideA);
                                        if (flipX) {
                                            if (collideA[2] < GameCanvas.baseX) {
                                                releaseSlot(this);
                                                GameCanvas.release(slot);
                                            }
                                        } else if (collideA[0] > GameCanvas.baseX + 240) {
                                            releaseSlot(this);
                                            GameCanvas.release(slot);
                                        }
                                        // Beams from kind 0's action 43 (linkState 0) vanish when
                                        // their sequence ends.
                                        if (seqEnd && linkState == 0) {
                                            GameCanvas.release(slot);
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                // Every kind 6 animation except the beams moves by velX and velY
                                // each update; animation 3 checks the view bounds before moving.
                                if (animState != 6 && animState != 7) {
                                    if (animState == 3) {
                                        if (xPos < GameCanvas.baseX << 8 || xPos > GameCanvas.baseX + 240 << 8) {
                                            releaseSlot(this);
                                            GameCanvas.release(slot);
                                        }
                                        xPos += velX;
                                        yPos += velY;
                                        break;
                                    }
                                    xPos += velX;
                                    yPos += velY;
                                    break;
                                }
                                // Beams move only after their sequence has ended, and only when
                                // linkState is not 0.
                                if (seqEnd && linkState != 0) {
                                    xPos += velX;
                                    yPos += velY;
                                }
                                if (animState == 6) {
                                }
                                break;
                            }
                            if (clashState == -99) {
                                releaseSlot(this);
                                GameCanvas.release(slot);
                            }
                            break;
                        case 7:
                            // Kind 7 hits once: it is freed on the first fighter it touches, and
                            // it moves only horizontally.
                            if (clashState == 0) {
                                short next;
                                for (int j = GameCanvas.activeHead; j >= 0; j = next) {
                                    next = GameCanvas.nextLinks[j];
                                    Actor other = GameCanvas.actorPool[j];
                                    if (isFighterKind(other.actorKind)) {
                                        if (other.slot != ownerSlot && !other.hasFlag(256)) {
                                            other.getBox(0, collideA);
                                            if (overlapsBox(collideA)) {
                                                if (!other.hasFlag(16)) {
                                                    other.addFlags(64);
                                                }
                                                computeHitPoint(collideB, collideA);
                                                create(18, 3, hitPoint[0] << 8, hitPoint[1] << 8, flipX);
                                                other.takeHit(this, collideB, collideA);
                                                if (other.hasFlag(16)) {
                                                    other.action = 33;
                                                    other.setActionFlags(actionFlagMasks[other.action]);
                                                    other.setSequence(32, false);
                                                }
                                                releaseSlot(this);
                                                GameCanvas.release(slot);
                                            }
                                        }
                                    } else if (other.hasFlag(65536) && other != this) {
                                        other.getBox(0, collideA);
                                        if (overlapsBox(collideA)) {
                                            clashState = -99;
                                            other.clashState = -99;
                                        }
                                    }
                                }
                                xPos += velX;
                                // Leaving the camera view frees the shot and reopens its owner's
                                // gate.
                                if (xPos >= GameCanvas.baseX << 8 && xPos <= GameCanvas.baseX + 240 << 8) {
                                    break;
                                }
                                releaseSlot(this);
                                GameCanvas.release(slot);
                                break;
                            }
                            if (clashState == -99) {
                                releaseSlot(this);
                                GameCanvas.release(slot);
                            }
                            break;
                        case 8:
                            // The kind 8 sub-type comes from enterState: action 0 steps through
                            // animations 0–5, action 1 falls until it reaches the ground, and
                            // action 2 is animation 12.
                            switch (action) {
                                case 0:
                                    switch (animState) {
                                        case 0:
                                            if (seqEnd) {
                                                setSequence(1, true);
                                            }
                                            break;
                                        case 1:
                                            if (seqEnd) {
                                                setSequence(2, true);
                                            }
                                            break;
                                        case 2:
                                            if (seqEnd) {
                                                setSequence(3, true);
                                            }
                                            break;
                                        case 3:
                                            if (seqEnd) {
                                                setSequence(4, true);
                                            }
                                            break;
                                        case 4:
                                            if (seqEnd) {
                                                setSequence(5, true);
                                            }
                                            break;
                                        case 5:
                                        case 6:
                                            if (seqEnd) {
                                                GameCanvas.release(slot);
                                                break outer;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Hits are checked until the impact animation starts. After
                                    // the first hit the sequence is 5, so a target that is not
                                    // guarding is then flagged airborne and takes a second takeHit
                                    // in the same update.
                                    if (animState != impactAnim) {
                                        short next;
                                        for (int j = GameCanvas.activeHead; j >= 0; j = next) {
                                            next = GameCanvas.nextLinks[j];
                                            Actor other = GameCanvas.actorPool[j];
                                            if (isFighterKind(other.actorKind)) {
                                                if (other.slot != ownerSlot && !other.hasFlag(256)) {
                                                    other.getBox(0, collideA);
                                                    if (overlapsBox(collideA)) {
                                                        computeHitPoint(collideB, collideA);
                                                        create(18, 3, hitPoint[0] << 8, hitPoint[1] << 8, flipX);
                                                        other.takeHit(this, collideB, collideA);
                                                        setSequence(5, false);
                                                        if (other.hasFlag(16)) {
                                                            other.action = 33;
                                                            other.setActionFlags(actionFlagMasks[other.action]);
                                                            other.setSequence(32, false);
                                                        } else if (animState == 5) {
                                                            other.addFlags(64);
                                                            other.takeHit(this, collideB, collideA);
                                                        }
                                                    }
                                                }
                                            } else if (other.hasFlag(65536) && other != this && other.ownerSlot != ownerSlot && animState != 5) {
                                                other.getBox(0, collideA);
                                                if (overlapsBox(collideA)) {
                                                    other.setSequence(other.impactAnim, true);
                                                    setSequence(impactAnim, true);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 1:
                                    switch (animState) {
                                        case 10:
                                        case 11:
                                            if (seqEnd) {
                                                GameCanvas.release(slot);
                                                break outer;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Falling shots switch to animation 10 on reaching the ground.
                                    if (yPos >= 71680 && animState != 10) {
                                        setSequence(10, true);
                                    }
                                    if (animState != impactAnim) {
                                        short next;
                                        for (int j = GameCanvas.activeHead; j >= 0; j = next) {
                                            next = GameCanvas.nextLinks[j];
                                            Actor other = GameCanvas.actorPool[j];
                                            if (isFighterKind(other.actorKind)) {
                                                if (other.slot != ownerSlot && !other.hasFlag(256)) {
                                                    other.getBox(0, collideA);
                                                    if (overlapsBox(collideA)) {
                                                        computeHitPoint(collideB, collideA);
                                                        create(18, 3, hitPoint[0] << 8, hitPoint[1] << 8, flipX);
                                                        other.takeHit(this, collideB, collideA);
                                                        setSequence(10, false);
                                                        if (other.hasFlag(16)) {
                                                            other.action = 33;
                                                            other.setActionFlags(actionFlagMasks[other.action]);
                                                            other.setSequence(32, false);
                                                        } else if (animState == 10) {
                                                            other.addFlags(64);
                                                            other.takeHit(this, collideB, collideA);
                                                        }
                                                    }
                                                }
                                            } else if (other.hasFlag(65536) && other != this && other.ownerSlot != ownerSlot && animState != 5) {
                                                other.getBox(0, collideA);
                                                if (overlapsBox(collideA)) {
                                                    other.setSequence(other.impactAnim, true);
                                                    setSequence(impactAnim, true);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                // Animation 12 makes no spark and reuses collideB, and it hits any
                                // overlapping target that is not guarding on every update until
                                // its sequence ends.
                                case 2: {
                                    if (seqEnd) {
                                        GameCanvas.release(slot);
                                        break outer;
                                    }
                                    short next;
                                    for (int j = GameCanvas.activeHead; j >= 0; j = next) {
                                        next = GameCanvas.nextLinks[j];
                                        Actor other = GameCanvas.actorPool[j];
                                        if (isFighterKind(other.actorKind)) {
                                            if (other.slot != ownerSlot && !other.hasFlag(256)) {
                                                other.getBox(0, collideA);
                                                if (overlapsBox(collideA)) {
                                                    if (!other.hasFlag(16)) {
                                                        other.addFlags(64);
                                                        other.takeHit(this, collideB, collideA);
                                                    }
                                                    if (other.hasFlag(16)) {
                                                        other.action = 33;
                                                        other.setActionFlags(actionFlagMasks[other.action]);
                                                        other.setSequence(32, false);
                                                    }
                                                }
                                            }
                                        } else if (other.hasFlag(65536) && other != this && other.ownerSlot != ownerSlot) {
                                            other.getBox(0, collideA);
                                            if (overlapsBox(collideA)) {
                                                other.setSequence(other.impactAnim, true);
                                            }
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            // All kind 8 shots move each update, are freed outside the view, and
                            // stop at the ground row.
                            xPos += velX;
                            yPos += velY;
                            if (xPos < GameCanvas.baseX << 8 || xPos > GameCanvas.baseX + 240 << 8) {
                                GameCanvas.release(slot);
                            }
                            if (yPos >= 71680) {
                                yPos = 71680;
                            }
                            break;
                        case 9:
                            // Kind 9 animation 0 is freed on its first fighter hit; animation 1
                            // passes through and keeps hitting.
                            if (clashState == 0) {
                                switch (animState) {
                                    case 0:
                                    case 1: {
                                        short next;
                                        for (int j = GameCanvas.activeHead; j >= 0; j = next) {
                                            next = GameCanvas.nextLinks[j];
                                            Actor other = GameCanvas.actorPool[j];
                                            if (isFighterKind(other.actorKind)) {
                                                if (other.slot != ownerSlot && !other.hasFlag(256)) {
                                                    other.getBox(0, collideA);
                                                    if (overlapsBox(collideA)) {
                                                        if (!other.hasFlag(16)) {
                                                            other.addFlags(64);
                                                        }
                                                        computeHitPoint(collideB, collideA);
                                                        create(18, 3, hitPoint[0] << 8, hitPoint[1] << 8, flipX);
                                                        other.takeHit(this, collideB, collideA);
                                                        if (other.hasFlag(16)) {
                                                            other.action = 33;
                                                            other.setActionFlags(actionFlagMasks[other.action]);
                                                            other.setSequence(32, false);
                                                        }
                                                        if (animState == 0) {
                                                            releaseSlot(this);
                                                            GameCanvas.release(slot);
                                                        }
                                                    }
                                                }
                                            } else if (other.hasFlag(65536) && other != this) {
                                                other.getBox(0, collideA);
                                                if (overlapsBox(collideA)) {
                                                    // Only a clashable shot (animation 0, flags 196608)
                                                    // is cancelled here; animation 1 survives but still
                                                    // cancels the other shot.
                                                    if (hasFlag(65536)) {
                                                        clashState = -99;
                                                    }
                                                    other.clashState = -99;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                xPos += velX;
                                if (xPos >= GameCanvas.baseX << 8 && xPos <= GameCanvas.baseX + 240 << 8) {
                                    break;
                                }
                                releaseSlot(this);
                                GameCanvas.release(slot);
                                break;
                            }
                            if (clashState == -99) {
                                releaseSlot(this);
                                GameCanvas.release(slot);
                            }
                            break;
                        case 10:
                            if (clashState == 0) {
                                // Kind 10 action 0 (animations 0 and 1) switches to impact
                                // animation 2 on its first hit and is freed when that ends. Action
                                // 1 (animations 3 and 4) passes through targets.
                                switch (action) {
                                    case 0:
                                        if (animState != impactAnim) {
                                            short next;
                                            for (int j = GameCanvas.activeHead; j >= 0; j = next) {
                                                next = GameCanvas.nextLinks[j];
                                                Actor other = GameCanvas.actorPool[j];
                                                if (isFighterKind(other.actorKind)) {
                                                    if (other.slot != ownerSlot && !other.hasFlag(256)) {
                                                        other.getBox(0, collideA);
                                                        if (overlapsBox(collideA)) {
                                                            computeHitPoint(collideB, collideA);
                                                            create(18, 3, hitPoint[0] << 8, hitPoint[1] << 8, flipX);
                                                            if (other.hasFlag(16)) {
                                                                other.action = 33;
                                                                other.setActionFlags(actionFlagMasks[other.action]);
                                                                other.setSequence(32, false);
                                                            } else {
                                                                other.addFlags(64);
                                                                other.takeHit(this, collideB, collideA);
                                                            }
                                                            setSequence(impactAnim, true);
                                                        }
                                                    }
                                                } else if (other.hasFlag(65536) && other != this) {
                                                    other.getBox(0, collideA);
                                                    if (overlapsBox(collideA)) {
                                                        clashState = -99;
                                                        other.clashState = -99;
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                        if (seqEnd) {
                                            releaseSlot(this);
                                            GameCanvas.release(slot);
                                        }
                                        break;
                                    case 1: {
                                        short next;
                                        for (int j = GameCanvas.activeHead; j >= 0; j = next) {
                                            next = GameCanvas.nextLinks[j];
                                            Actor other = GameCanvas.actorPool[j];
                                            if (isFighterKind(other.actorKind)) {
                                                if (other.slot != ownerSlot && !other.hasFlag(256)) {
                                                    other.getBox(0, collideA);
                                                    if (overlapsBox(collideA)) {
                                                        computeHitPoint(collideB, collideA);
                                                        create(18, 3, hitPoint[0] << 8, hitPoint[1] << 8, flipX);
                                                        if (!other.hasFlag(16)) {
                                                            other.addFlags(64);
                                                        }
                                                        other.takeHit(this, collideB, collideA);
                                                        if (other.hasFlag(16)) {
                                                            other.action = 33;
                                                            other.setActionFlags(actionFlagMasks[other.action]);
                                                            other.setSequence(32, false);
                                                        }
                                                    }
                                                }
                                            } else if (other.hasFlag(65536)) {
                                                other.getBox(0, collideA);
                                                if (overlapsBox(collideA)) {
                                                    other.clashState = -99;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                xPos += velX;
                                yPos += velY;
                                // Animation 3 leads into 4 when its sequence ends.
                                if (animState == 3 && seqEnd) {
                                    setSequence(4, true);
                                }
                                if (xPos < GameCanvas.baseX << 8 || xPos > GameCanvas.baseX + 240 << 8) {
                                    releaseSlot(this);
                                    GameCanvas.release(slot);
                                }
                                // Reaching the ground plays the impact animation, unless the shot
                                // is already on animation 2.
                                if (animState != 2 && yPos >= 71680) {
                                    yPos = 71680;
                                    setSequence(impactAnim, true);
                                }
                                break;
                            }
                            if (clashState == -99) {
                                releaseSlot(this);
                                GameCanvas.release(slot);
                            }
                            break;
                        case 11:
                            // Kind 11 hits every overlapping target on each update and is freed at
                            // sequence end.
                            if (clashState == 0) {
                                short next;
                                for (int j = GameCanvas.activeHead; j >= 0; j = next) {
                                    next = GameCanvas.nextLinks[j];
                                    Actor other = GameCanvas.actorPool[j];
                                    if (isFighterKind(other.actorKind)) {
                                        if (other.slot != ownerSlot && !other.hasFlag(256)) {
                                            if (!other.hasFlag(16)) {
                                                other.addFlags(64);
                                            }
                                            other.getBox(0, collideA);
                                            if (overlapsBox(collideA)) {
                                                if (!other.hasFlag(16)) {
                                                    other.addFlags(64);
                                                }
                                                // collideB is the attack box left by overlapsBox.
                                                other.takeHit(this, collideB, collideA);
                                            }
                                        }
                                    } else if (other.hasFlag(65536) && other != this) {
                                        other.getBox(0, collideA);
                                        if (overlapsBox(collideA)) {
                                            clashState = -99;
                                            other.clashState = -99;
                                        }
                                    }
                                }
                                if (seqEnd) {
                                    GameCanvas.release(slot);
                                }
                                xPos += velX;
                                yPos += velY;
                                break;
                            }
                            if (clashState == -99) {
                                releaseSlot(this);
                                GameCanvas.release(slot);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 16:
                // When state 17 ends, nextTipPending is set. The next update with the player idle
                // starts the intro sequence: column 2 of the player's row in GameCanvas.tipSteps, or
                // 18 when GameCanvas.tipHidden is set.
                switch (animState) {
                    case 17:
                        if (nextTipPending && player.action == 0) {
                            nextTipPending = false;
                            if (GameCanvas.tipHidden) {
                                setSequence(18, true);
                            } else {
                                setSequence(GameCanvas.tipSteps[GameCanvas.tipIndex + GameCanvas.charIndexA * GameCanvas.tipStride][2], true);
                            }
                        }

                        if (seqEnd) {
                            nextTipPending = true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                // Intro animations 0–5 all lead into animation 6, whose end frees the actor and
                // switches to scene 10, the state in which fighters act.
                switch (animState) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        if (seqEnd) {
                            setSequence(6, true);
                        }
                        break;
                    case 6:
                        if (seqEnd) {
                            GameCanvas.release(slot);
                            GameCanvas.setScene(10);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 18:
                switch (animState) {
                    case 8:
                        // Animation 8 set superFreeze on entry, and its end lifts the freeze. All
                        // other effects play once.
                        if (seqEnd) {
                            GameCanvas.release(slot);
                            superFreeze = false;
                        }
                        break;
                    default:
                        if (seqEnd) {
                            GameCanvas.release(slot);
                        }
                        break;
                }
                break;
            case 22:
                switch (animState) {
                    case 0:
                        // When the box appears (animation 0 ends), the portrait starts just
                        // outside the speaker's side: left of the screen for the player, past the
                        // right edge for the opponent.
                        if (seqEnd) {
                            setSequence(1, true);
                            dialogSliding = true;
                            if (dialogLine % 2 == firstSpeaker) {
                                portraitX = -GameCanvas.playerPortrait.getWidth();
                            } else {
                                portraitX = 240;
                            }
                        }
                        break;
                    case 1: {
                        // 头像滑入
                        if (dialogSliding) {
                            if (dialogLine % 2 == firstSpeaker) {
                                // Slides 40 pixels per update until it reaches x 10: a
                                // 100-pixel-wide portrait goes −100, −60, −20, then clamps at 10.
                                if ((portraitX += 40) >= 10) {
                                    portraitX = 10;
                                    dialogSliding = false;
                                }
                            } else if ((portraitX -= 40) <= 240 - GameCanvas.opponentPortrait.getWidth() - 10) {
                                portraitX = 240 - GameCanvas.opponentPortrait.getWidth() - 10;
                                dialogSliding = false;
                            }
                        }
                        // Either key 1048576 or key 512 moves on to the next line.
                        if (!GameCanvas.isKeyJustPressed(1048576) && !GameCanvas.isKeyJustPressed(512)) {
                            break;
                        }
                        if (++dialogLine < 4) {
                            setSequence(0, true);
                            break;
                        }
                        cleared = true;
                        GameCanvas.release(slot);
                        break;
                    }
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // Fighters apply screen shake from their tables. hitEffects applies once after a
        // connecting body hit (pendingHitShake, set by this actor's updateFighter this tick);
        // moveEffects applies on every tick.
        if (isFighterKind(actorKind)) {
            if (pendingHitShake) {
                applyShake(hitEffects);
                pendingHitShake = false;
            }
            applyShake(moveEffects);
        }
    }

    /**
     * Applies per-kind setup once the kind and start animation are known. Resets the sheet image
     * for kinds below GameCanvas.resourceCount and sets spriteColor to 2, so becomePlayer or
     * becomeRival must run afterwards to set 0 or 1.
     */
    public final void enterState() {
        if (actorKind != -1) {
            // Kinds below GameCanvas.resourceCount get their normal sheet back, undoing any colour
            // swap that draw left on the shared data.
            if (actorKind < GameCanvas.resourceCount) {
                animData.renderer = GameCanvas.sprites[actorKind];
            }

            spriteColor = 2;
            actionFlags = 0;
            outer:
            switch (actorKind) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    // Fighters start with no flags, the air attack allowed and no combo.
                    mode = 12;
                    actionFlags = 0;
                    airAttackStep = 0;
                    comboActive = false;
                    canAirAttack = true;
                    return;

                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    // Projectile flag masks: 196608 is 131072 | 65536, hostile and clashable,
                    // while 131072 alone is hostile but not clashable.
                    mode = 15;
                    switch (actorKind) {
                        case 6:
                            switch (animState) {
                                case 0:
                                case 1:
                                    // Kind 6 start animations 0 and 1 end in 2 on impact, and
                                    // animation 3 ends in 5. The beams (6 and 7) cannot clash.
                                    impactAnim = 2;
                                    setActionFlags(196608);
                                    break;
                                case 3:
                                    impactAnim = 5;
                                    setActionFlags(196608);
                                    break;
                                case 6:
                                case 7:
                                    setActionFlags(131072);
                                    break;
                                default:
                                    break;
                            }
                            clashState = 0;
                            break outer;
                        case 7:
                            setActionFlags(196608);
                            clashState = 0;
                            break outer;
                        // Kind 8 picks its sub-type from the start animation: 0 gives action 0
                        // with impact 6, 7–9 give action 1 with impact 11, and 12 gives action 2,
                        // which is not clashable.
                        case 8:
                            setActionFlags(196608);
                            switch (animState) {
                                case 0:
                                    impactAnim = 6;
                                    action = 0;
                                    break;
                                case 7:
                                case 8:
                                case 9:
                                    impactAnim = 11;
                                    action = 1;
                                    break;
                                case 12:
                                    setActionFlags(131072);
                                    action = 2;
                                    break;
                                default:
                                    break;
                            }
                            break outer;
                        case 9:
                            // Only animation 0 of kind 9 can clash.
                            if (animState == 0) {
                                setActionFlags(196608);
                            } else {
                                setActionFlags(131072);
                            }
                            clashState = 0;
                            break outer;
                        case 10:
                            switch (animState) {
                                case 0:
                                case 1:
                                    setActionFlags(196608);
                                    impactAnim = 2;
                                    action = 0;
                                    break;
                                case 3:
                                case 4:
                                    setActionFlags(131072);
                                    action = 1;
                                    break;
                                default:
                                    break;
                            }
                            clashState = 0;
                            break outer;
                        case 11:
                            setActionFlags(131072);
                            clashState = 0;
                            break;
                        default:
                            break;
                    }
                    return;

                case 16:
                    mode = 11;
                    nextTipPending = false;
                    return;

                case 17:
                    // The intro object holds its last frame instead of looping.
                    flags |= 0x10;
                    return;

                case 18:
                    mode = 15;
                    switch (animState) {
                        case 8:
                            // Effect 8 freezes fighters and projectiles until it ends; effect 11
                            // gets mode 11.
                            superFreeze = true;
                            break outer;
                        case 11:
                            mode = 11;
                            break;
                        default:
                            break;
                    }
                    return;

                case 22:
                    // Dialogue runs only between different characters. A mirror match frees the
                    // actor at once and leaves cleared true.
                    if (GameCanvas.charIndexA != GameCanvas.charIndexB) {
                        cleared = false;
                        mode = 15;

                        // Centre of the 240-pixel view, at row 320 (81920 = 320 << 8).
                        xPos = 120 + GameCanvas.baseX << 8;
                        yPos = 81920;
                        dialogLine = 0;

                        if (((GameCanvas.charIndexA == 1) && (GameCanvas.charIndexB == 0)) ||
                                ((GameCanvas.charIndexA == 2) && (GameCanvas.charIndexB == 0)) ||
                                ((GameCanvas.charIndexA == 2) && (GameCanvas.charIndexB == 1)) ||
                                ((GameCanvas.charIndexA == 3) && (GameCanvas.charIndexB == 0)) ||
                                ((GameCanvas.charIndexA == 3) && (GameCanvas.charIndexB == 1)) ||
                                ((GameCanvas.charIndexA == 3) && (GameCanvas.charIndexB == 2)) ||
                                ((GameCanvas.charIndexA == 4) && (GameCanvas.charIndexB == 0)) ||
                                ((GameCanvas.charIndexA == 4) && (GameCanvas.charIndexB == 1)) ||
                                ((GameCanvas.charIndexA == 4) && (GameCanvas.charIndexB == 2)) ||
                                ((GameCanvas.charIndexA == 4) && (GameCanvas.charIndexB == 3)) ||
                                ((GameCanvas.charIndexA == 5) && (GameCanvas.charIndexB == 0)) ||
                                ((GameCanvas.charIndexA == 5) && (GameCanvas.charIndexB == 1)) ||
                                ((GameCanvas.charIndexA == 5) && (GameCanvas.charIndexB == 2)) ||
                                ((GameCanvas.charIndexA == 5) && (GameCanvas.charIndexB == 3)) ||
                                ((GameCanvas.charIndexA == 5) && (GameCanvas.charIndexB == 4))) {
                            firstSpeaker = 1;
                        } else {
                            firstSpeaker = 0;
                        }

                        dialogSliding = false;
                        break;
                    }
                    cleared = true;
                    GameCanvas.release(slot);
                    return;

                case 24:
                    return;

                case 38:
                    mode = 15;
                    switch (animState) {
                        case 0:
                            // bonusData holds 5 rows per bonus index: row 0 starts with the level,
                            // row 1 holds the values (at most 5), row 3 four weights. cooldownBase
                            // gets the sum of the weights, 20 for four weights of 5.
                            bonusLevel = bonusData[bonusIndex * 5][0];
                            System.arraycopy(bonusData[bonusIndex * 5 + 1], 0, bonusValues, 0, bonusData[bonusIndex * 5 + 1].length);
                            System.arraycopy(bonusData[bonusIndex * 5 + 3], 0, bonusWeights, 0, 4);
                            GameCanvas.cooldownBase = 0;
                            for (int i = 0; i < bonusWeights.length; i++) {
                                GameCanvas.cooldownBase += bonusWeights[i];
                            }
                            return;
                        case 1: {
                            // Reward weights come from the first of the three reward rows, and
                            // their sum (10 for two weights of 5) replaces
                            // GameCanvas.cooldownBase.
                            System.arraycopy(rewardData[bonusIndex * 3], 0, rewardWeights, 0, 2);
                            GameCanvas.cooldownBase = 0;
                            for (int i = 0; i < rewardWeights.length; i++) {
                                GameCanvas.cooldownBase += rewardWeights[i];
                            }
                            short[] range = rewardData[bonusIndex * 3 + 2];
                            GameData.random(range[0], range[1]);
                            break;
                        }
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Resets per-round values in roundState and GameCanvas and keeps the win counters 15 and 16.
     */
    static void initRound() {
        // maxHp is parsed again here, so each round starts from the configured value.
        maxHp = Integer.parseInt(GameCanvas.stringTable[1]);
        roundState[0] = (short) maxHp;
        roundState[1] = (short) maxHp;
        // Slots 2 and 3 also take maxHp.
        roundState[2] = (short) maxHp;
        roundState[3] = (short) maxHp;

        roundState[4] = 0;
        roundState[5] = 0;
        roundState[6] = 0;
        roundState[7] = 0;
        // roundTime is already in ticks, the configured value times 12.
        roundState[8] = (short) roundTime;
        // Game state 10 is the fight state that updateFighter checks.
        roundState[9] = 10;
        roundState[11] = (short) GameCanvas.baseX;
        roundState[12] = 0;

        roundState[13] = (short) maxGuard;
        roundState[14] = (short) maxGuard;
        // -1 in all three shake slots means no shake, the same encoding syncStats uses.
        roundState[19] = -1;
        roundState[20] = -1;
        roundState[21] = -1;

        GameCanvas.countdownTimer = roundTime;
        GameCanvas.shakeOn = false;

        pendingHitShake = false;
        // A fresh gate array reopens both sides' projectile gates.
        spawnGateOpen = new boolean[2];
        superFreeze = false;
        spawnGateOpen[0] = true;
        spawnGateOpen[1] = true;

        GameCanvas.resetKeyState();
        // Fresh arrays clear the stock flashes and the ready flags, and the round result is reset
        // to -1.
        GameCanvas.numberFlash = new boolean[2];
        GameCanvas.roundOver = false;
        GameCanvas.readyFlags = new boolean[2];

        GameCanvas.roundResult = -1;
        GameCanvas.animLeftBar = 0;
        GameCanvas.animRightBar = 0;
    }

    /**
     * Builds fighter stats as [side][attack, defense, regen interval, regen amount]: the profile
     * for the player, cpuStats[GameCanvas.stageIndex] for the rival. In modes 16 and 1 they stay 0, so
     * damage comes from the damage table alone (at least 1) and stat regen is off.
     */
    static void initLevel() {
        fighterStats = new short[2][4];
        // Modes 16 and 1 leave every stat at 0.
        if (!GameCanvas.hasFlag(16) && !GameCanvas.hasFlag(1)) {
            fighterStats[0][0] = (short) GameCanvas.profile.getAttackBonus(GameCanvas.playerSlot);
            fighterStats[0][1] = (short) GameCanvas.profile.getStrengthBonus(GameCanvas.playerSlot);
            fighterStats[0][2] = (short) GameCanvas.profile.getAngerFrames(GameCanvas.playerSlot);
            fighterStats[0][3] = (short) GameCanvas.profile.getAngerBonus(GameCanvas.playerSlot);

            // The rival's stats come from the stage's row in cpuStats, which loadLevelData fills.
            fighterStats[1][0] = cpuStats[GameCanvas.stageIndex][0];
            fighterStats[1][1] = cpuStats[GameCanvas.stageIndex][1];
            fighterStats[1][2] = cpuStats[GameCanvas.stageIndex][2];
            fighterStats[1][3] = cpuStats[GameCanvas.stageIndex][3];
        }

        // Replacing roundState here also resets the win counters.
        roundState = new short[25];
        GameCanvas.showRetry = false;
        roundState[10] = 0;
        roundState[15] = 0;
        roundState[16] = 0;

        GameCanvas.maxCombo = 0;
        GameCanvas.resetScores();
    }

    /**
     * Copies live values into roundState on every call. The shake entries read -1 while shake is off.
     */
    static void syncStats() {
        roundState[11] = (short) GameCanvas.baseX;
        roundState[12] = 0;
        roundState[8] = (short) GameCanvas.countdownTimer;
        roundState[9] = (short) GameCanvas.currentScene;
        roundState[23] = (short) GameCanvas.levelIndex;

        if (superFreeze) {
            roundState[24] = 1;
        } else {
            roundState[24] = 0;
        }

        if (GameCanvas.shakeOn) {
            roundState[19] = (short) GameCanvas.shakeX;
            roundState[20] = (short) GameCanvas.shakeY;
            roundState[21] = (short) GameCanvas.shakeFrames;
            return;
        }
        roundState[19] = -1;
        roundState[20] = -1;
        roundState[21] = -1;
    }

    /**
     * Reads tuning from fixed indices of GameCanvas.stringTable, and the table start indices are fixed too,
     * so the config layout and these numbers must change together. Must run before initLevel,
     * which reads cpuStats, and before any fighter updates.
     */
    static void loadLevelData() {
        // fighterCount sizes most per-kind tables below. GameData.loadTable is given a start index
        // and a row count, and the running offsets below advance by those counts.
        fighterCount = Integer.parseInt(GameCanvas.stringTable[0]);
        maxHp = Integer.parseInt(GameCanvas.stringTable[1]);
        maxPowerStock = Integer.parseInt(GameCanvas.stringTable[8]);
        maxGuard = Integer.parseInt(GameCanvas.stringTable[9]);
        Integer.parseInt(GameCanvas.stringTable[10]);
        powerRegen = GameData.parseShorts(GameCanvas.stringTable[11]);
        guardRegen = GameData.parseShorts(GameCanvas.stringTable[12]);
        powerGaugeMax = Integer.parseInt(GameCanvas.stringTable[13]);
        // The configured value times 12: 60 becomes 720.
        roundTime = Integer.parseInt(GameCanvas.stringTable[14]) * 12;
        powerGainOnHit = Integer.parseInt(GameCanvas.stringTable[15]);
        powerGainOnSkill = Integer.parseInt(GameCanvas.stringTable[16]);
        powerGainOnStrike = Integer.parseInt(GameCanvas.stringTable[17]);

        hitEffects = new short[fighterCount][][];
        moveEffects = new short[fighterCount][][];

        // One count row per kind sits at 73 (hit effects) and 79 (move effects), and each kind's
        // rows follow the previous kind's. Counts of 2 and 3 put kind 0 at 85–86 and kind 1 at
        // 87–89.
        short[][] hitEffectCounts = GameData.loadTable(73, fighterCount);
        short[][] moveEffectCounts = GameData.loadTable(79, fighterCount);

        int offset = 85;
        for (int i = 0; i < fighterCount; i++) {
            hitEffects[i] = GameData.loadTable(offset, hitEffectCounts[i][0]);
            offset += hitEffectCounts[i][0];
        }
        // Move-effect rows start at 135.
        int moveOffset = 135;
        for (int i = 0; i < fighterCount; i++) {
            moveEffects[i] = GameData.loadTable(moveOffset, moveEffectCounts[i][0]);
            moveOffset += moveEffectCounts[i][0];
        }

        // Per-kind tables start at fixed indices: air attack frames at 61, launch animations at
        // 67, sparks at 167, damage at 173 (two rows per kind), spawn events at 185 and CPU stats
        // at 2.
        airAttackFrames = GameData.loadTable(61, fighterCount);
        pushDistance = Integer.parseInt(GameCanvas.stringTable[18]);
        comboWindow = Integer.parseInt(GameCanvas.stringTable[19]);
        launchAnims = GameData.loadTable(67, fighterCount);

        itemCount = Integer.parseInt(GameCanvas.stringTable[191]);
        itemData = GameData.loadTable(192, itemCount);
        unitCount = Integer.parseInt(GameCanvas.stringTable[221]);
        unitData = GameData.loadTable(222, unitCount);

        hitSparks = GameData.loadTable(167, fighterCount);
        damageTable = GameData.loadTable(173, fighterCount << 1);

        // The count at 32 sizes both GameCanvas.frameTable (from 33) and GameCanvas.fillColors
        // (from 47).
        int spawnCount = Integer.parseInt(GameCanvas.stringTable[32]);
        GameCanvas.frameTable = GameData.loadTable(33, spawnCount);
        GameCanvas.fillColors = GameData.loadTable(47, spawnCount);
        GameData.loadTable(20, fighterCount << 1);

        // AI config: the wait range is at 770, the danger range at 771, the guard chances at
        // 772–774 and the range rows from 775.
        aiWaitRange = GameData.parseShorts(GameCanvas.stringTable[770]);
        aiDangerRange = Integer.parseInt(GameCanvas.stringTable[771]);
        aiRanges = GameData.loadTable(775, fighterCount << 1);
        aiGuardChance = new short[3];
        for (int i = 0; i < 3; i++) {
            aiGuardChance[i] = (short) Integer.parseInt(GameCanvas.stringTable[i + 772]);
        }

        // Six AI tables per character follow the range rows, each preceded by its entry count,
        // which is tripled for the three AI levels. With fighterCount 6 the first count is at 787;
        // a count of 4 loads 12 rows from 788, and the next count is at 800.
        int pos = 775 + (fighterCount << 1);
        aiTables = new short[fighterCount][6][][];
        for (int i = 0; i < fighterCount; i++) {
            for (int j = 0; j < 6; j++) {
                int count = Integer.parseInt(GameCanvas.stringTable[pos]) * 3;
                aiTables[i][j] = GameData.loadTable(pos + 1, count);
                pos += count + 1;
            }
        }

        GameCanvas.loadTips();

        // Bonus rows start at 344, five per bonus. Reward rows start at 395, three per reward,
        // with their count at 394.
        int bonusCount = Integer.parseInt(GameCanvas.stringTable[341]);
        Integer.parseInt(GameCanvas.stringTable[342]);
        Integer.parseInt(GameCanvas.stringTable[343]);
        bonusData = GameData.loadTable(344, bonusCount * 5);
        rewardData = GameData.loadTable(395, Integer.parseInt(GameCanvas.stringTable[394]) * 3);

        // Each sound table is preceded by its row count.
        kind0Sounds = GameData.loadTable(2492, Integer.parseInt(GameCanvas.stringTable[2491]));
        kind1Sounds = GameData.loadTable(2495, Integer.parseInt(GameCanvas.stringTable[2494]));
        kind2Sounds = GameData.loadTable(2498, Integer.parseInt(GameCanvas.stringTable[2497]));
        kind3Sounds = GameData.loadTable(2501, Integer.parseInt(GameCanvas.stringTable[2500]));
        kind4Sounds = GameData.loadTable(2505, Integer.parseInt(GameCanvas.stringTable[2504]));
        kind5Sounds = GameData.loadTable(2508, Integer.parseInt(GameCanvas.stringTable[2507]));

        spawnEvents = GameData.loadTable(185, fighterCount);
        // cpuStats must be loaded before initLevel reads it.
        cpuStats = GameData.loadTable(2, fighterCount);
    }

    /**
     * Spawns at most one effect per update, from the first triple whose animation and life tick
     * match. Because life restarts with the sequence, a triple (36, 4, 9) spawns effect 9 on the
     * fourth update after animation 36 starts. Kinds with no row do nothing.
     */
    private void checkSpawnEvents() {
        short[] events = spawnEvents[actorKind];
        if (events == null) return;
        for (int i = 0; i < events.length / 3; i++) {
            if (events[i * 3] == animState && life == events[i * 3 + 1]) {
                create(18, events[i * 3 + 2], xPos, yPos, flipX);
                return;
            }
        }
    }

    /**
     * Builds an RGB image with alpha. Pixels whose alpha is 0 are kept. The opacity percentage
     * is scaled to 0–255, so 50 gives 127.
     */
    static Image makeTranslucentImage(final int[] argb, final int width, final int height, final int opacityPercent) {
        final int[] rgb = new int[argb.length];
        // Only a pixel whose top byte is zero keeps its value; every other pixel gets the new
        // alpha, so 0xFF336699 at 50 becomes 0x7F336699.
        for (int i = 0; i < rgb.length; i++)
            if (argb[i] >> 24 == 0)
                rgb[i] = argb[i];
            else
                // 如果有，override alpha bits
                rgb[i] = ((opacityPercent * 255 / 100) << 24) + (argb[i] & 0xFFFFFF);
        return Image.createRGBImage(rgb, width, height, true);
    }

    /**
     * Looks up the current frame in row kind × 2: a row [12, 8, 13, 10] gives 10 for frame 13 and
     * 0 for any frame not listed. Returns 0 once the round is over.
     */
    private int bodyAttackDamage() {
        if (GameCanvas.roundOver) return 0;

        for (int i = 0; i < damageTable[actorKind << 1].length; i += 2) {
            if (curFrame == damageTable[actorKind << 1][i]) {
                return damageTable[actorKind << 1][i + 1];
            }
        }

        return 0;
    }

    /**
     * Uses the owner's projectile row (owner kind × 2 + 1) but matches the projectile's own
     * curFrame.
     */
    private int projectileDamage() {
        if (GameCanvas.roundOver) return 0;

        int ownerKind = GameCanvas.actorPool[ownerSlot].actorKind;
        for (int i = 0; i < damageTable[(ownerKind << 1) + 1].length; i += 2) {
            if (curFrame == damageTable[(ownerKind << 1) + 1][i]) {
                return damageTable[(ownerKind << 1) + 1][i + 1];
            }
        }

        return 0;
    }

    /**
     * The first matching triple spawns its spark plus effect 4; with no match the default spark 3
     * appears. All of them spawn at hitPoint.
     */
    private void spawnHitSpark() {
        for (int i = 0; i < hitSparks[actorKind].length / 3; i++) {
            short sparkState = hitSparks[actorKind][i * 3];
            short sparkTick = hitSparks[actorKind][i * 3 + 1];
            short sparkAnim = hitSparks[actorKind][i * 3 + 2];
            if (animState == sparkState && life == sparkTick) {
                create(18, sparkAnim, hitPoint[0] << 8, hitPoint[1] << 8, flipX);
                create(18, 4, hitPoint[0] << 8, hitPoint[1] << 8, flipX);
                return;
            }
        }
        create(18, 3, hitPoint[0] << 8, hitPoint[1] << 8, flipX);
    }

    /**
     * Finds rows for the current animation and starts the first group whose tick equals life. A
     * row of length 9 has (9 − 1) / 4 = 2 groups.
     */
    private void applyShake(short[][][] shakeTable) {
        for (int j = 0; j < shakeTable[actorKind].length; j++) {
            if (shakeTable[actorKind][j][0] == animState) {
                for (int i = 0; i < (shakeTable[actorKind][j].length - 1) / 4; i++) {
                    if (life == shakeTable[actorKind][j][1 + (i << 2)]) {
                        GameCanvas.shakeOn = true;
                        GameCanvas.shakeX = shakeTable[actorKind][j][2 + (i << 2)];
                        GameCanvas.shakeY = shakeTable[actorKind][j][3 + (i << 2)];
                        GameCanvas.shakeFrames = shakeTable[actorKind][j][4 + (i << 2)];
                        return;
                    }
                }
            }
        }
    }

    /**
     * Animation 26 is the pose updateFighter gives the winner.
     */
    static boolean isInWinPose(Actor a) {
        if (a.animState == 26) {
            return true;
        }
        return false;
    }

    /**
     * Animation 27 is the pose updateFighter gives the loser.
     */
    static boolean isInLosePose(Actor a) {
        if (a.animState == 27) {
            return true;
        }
        return false;
    }

    static void setEntranceState(Actor a) {
        a.setSequence(33, true);
    }

    /**
     * Special A per kind. Kinds 0 and 4 fire a projectile and need their side's gate open, doing
     * nothing when it is closed. Every kind except 5 adds powerGainOnSkill.
     */
    private void chooseAttackA() {
        switch (actorKind) {
            case 0:
                if (canSpawnFor(this)) {
                    action = 40;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(35, true);
                    gainPower(powerGainOnSkill);
                    return;
                }
                break;
            case 1:
                action = 45;
                setActionFlags(actionFlagMasks[action]);
                setSequence(36, true);
                gainPower(powerGainOnSkill);
                return;
            case 2:
                action = 50;
                setActionFlags(actionFlagMasks[action]);
                setSequence(36, true);
                gainPower(powerGainOnSkill);
                return;
            case 3:
                action = 55;
                setActionFlags(actionFlagMasks[action]);
                setSequence(35, true);
                gainPower(powerGainOnSkill);
                return;
            case 4:
                if (canSpawnFor(this)) {
                    action = 60;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(35, true);
                    gainPower(powerGainOnSkill);
                    return;
                }
                break;
            case 5:
                action = 66;
                setActionFlags(actionFlagMasks[action]);
                setSequence(35, true);
                break;
            default:
                break;
        }
    }

    /**
     * Special B per kind; only kind 1 fires a projectile, and only it checks the gate.
     */
    private void chooseAttackB() {
        switch (actorKind) {
            case 0:
                action = 41;
                setActionFlags(actionFlagMasks[action]);
                setSequence(36, true);
                gainPower(powerGainOnSkill);
                return;
            case 1:
                if (canSpawnFor(this)) {
                    action = 46;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(35, true);
                    gainPower(powerGainOnSkill);
                    return;
                }
                break;
            case 2:
                action = 51;
                setActionFlags(actionFlagMasks[action]);
                setSequence(35, true);
                gainPower(powerGainOnSkill);
                return;
            case 3:
                action = 56;
                setActionFlags(actionFlagMasks[action]);
                setSequence(39, true);
                gainPower(powerGainOnSkill);
                return;
            case 4:
                action = 61;
                setActionFlags(actionFlagMasks[action]);
                setSequence(36, true);
                gainPower(powerGainOnSkill);
                return;
            case 5:
                action = 65;
                setActionFlags(actionFlagMasks[action]);
                setSequence(36, true);
                gainPower(powerGainOnSkill);
                break;
            default:
                break;
        }
    }

    /**
     * Air special, started from the jump actions. Every kind takes action 11. Kind 0 needs the
     * gate, keeps its current flags without adding flag 8, and gives up its air attack; the others
     * set their mask and flag 8.
     */
    private void chooseAttackC() {
        switch (actorKind) {
            case 0:
                if (canSpawnFor(this)) {
                    action = 11;
                    setSequence(41, true);
                    canAirAttack = false;
                    return;
                }
                break;
            case 1:
                action = 11;
                setActionFlags(actionFlagMasks[action]);
                addFlags(8);
                setSequence(36, true);
                return;
            case 2:
                action = 11;
                setActionFlags(actionFlagMasks[action]);
                addFlags(8);
                setSequence(38, true);
                return;
            case 3:
                action = 11;
                setActionFlags(actionFlagMasks[action]);
                addFlags(8);
                setSequence(35, true);
                return;
            case 4:
                if (canSpawnFor(this)) {
                    action = 11;
                    setActionFlags(actionFlagMasks[action]);
                    addFlags(8);
                    setSequence(37, true);
                    return;
                }
                break;
            case 5:
                action = 11;
                setActionFlags(actionFlagMasks[action]);
                addFlags(8);
                setSequence(35, true);
                break;
            default:
                break;
        }
    }

    /**
     * Stock-spending supers; the caller has already checked hasPowerStock.
     */
    private void chooseAttackD() {
        switch (actorKind) {
            case 0:
                action = 42;
                setActionFlags(actionFlagMasks[action]);
                setSequence(43, true);
                spendPowerStock();
                return;
            case 1:
                action = 47;
                setActionFlags(actionFlagMasks[action]);
                setSequence(45, true);
                spendPowerStock();
                return;
            case 2:
                action = 52;
                setActionFlags(actionFlagMasks[action]);
                setSequence(40, true);
                spendPowerStock();
                return;
            case 3:
                action = 57;
                setActionFlags(actionFlagMasks[action]);
                setSequence(41, true);
                spendPowerStock();
                return;
            case 4:
                action = 62;
                setActionFlags(actionFlagMasks[action]);
                setSequence(39, true);
                spendPowerStock();
                return;
            case 5:
                action = 67;
                setActionFlags(actionFlagMasks[action]);
                setSequence(41, true);
                spendPowerStock();
                break;
            default:
                break;
        }
    }

    /**
     * Second stock-spending super set; kind 0 also needs its projectile gate open.
     */
    private void chooseAttackE() {
        switch (actorKind) {
            case 0:
                if (canSpawnFor(this)) {
                    action = 44;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(55, true);
                    spendPowerStock();
                    return;
                }
                break;
            case 1:
                action = 48;
                setActionFlags(actionFlagMasks[action]);
                setSequence(48, true);
                spendPowerStock();
                return;
            case 2:
                action = 54;
                setActionFlags(actionFlagMasks[action]);
                setSequence(56, true);
                spendPowerStock();
                return;
            case 3:
                action = 58;
                setActionFlags(actionFlagMasks[action]);
                setSequence(46, true);
                spendPowerStock();
                return;
            case 4:
                action = 64;
                setActionFlags(actionFlagMasks[action]);
                setSequence(47, true);
                spendPowerStock();
                return;
            case 5:
                action = 68;
                setActionFlags(actionFlagMasks[action]);
                setSequence(43, true);
                spendPowerStock();
                break;
            default:
                break;
        }
    }

    /**
     * Third stock-spending super set, with no gate check.
     */
    private void chooseAttackF() {
        switch (actorKind) {
            case 0:
                action = 43;
                setActionFlags(actionFlagMasks[action]);
                setSequence(46, true);
                spendPowerStock();
                return;
            case 1:
                action = 49;
                setActionFlags(actionFlagMasks[action]);
                setSequence(39, true);
                spendPowerStock();
                return;
            case 2:
                action = 53;
                setActionFlags(actionFlagMasks[action]);
                setSequence(44, true);
                spendPowerStock();
                return;
            case 3:
                action = 59;
                setActionFlags(actionFlagMasks[action]);
                setSequence(51, true);
                spendPowerStock();
                return;
            case 4:
                action = 63;
                setActionFlags(actionFlagMasks[action]);
                setSequence(43, true);
                spendPowerStock();
                return;
            case 5:
                action = 69;
                setActionFlags(actionFlagMasks[action]);
                setSequence(46, true);
                spendPowerStock();
                break;
            default:
                break;
        }
    }

    /**
     * In modes 1, 8 and 32 the player starts idle; otherwise GameCanvas.placeRightFighter runs.
     */
    final void becomePlayer() {
        player = this;
        spriteColor = 0;
        if (GameCanvas.hasFlag(1) || GameCanvas.hasFlag(8) || GameCanvas.hasFlag(32)) {
            action = 0;
        } else {
            GameCanvas.placeRightFighter();
        }
    }

    /**
     * Same for the rival. It also clears the AI mode.
     */
    final void becomeRival() {
        rival = this;
        spriteColor = 1;

        if (GameCanvas.hasFlag(1) || GameCanvas.hasFlag(8) || GameCanvas.hasFlag(32)) {
            action = 0;
        } else {
            GameCanvas.placeLeftFighter();
        }

        // aiFlags is static and shared, so it is reset whenever a new rival is set.
        aiFlags = 0;
    }

    /**
     * Replaces all flags, unlike addFlags.
     */
    private void setActionFlags(int mask) {
        this.actionFlags = 0;
        this.addFlags(mask);
    }

    private void addFlags(int mask) {
        this.actionFlags |= mask;
    }

    private boolean hasFlag(int mask) {
        return ((this.actionFlags & mask) != 0);
    }

    private void clearFlag(int mask) {
        this.actionFlags &= ~mask;
    }

    /**
     * Both sides gain powerRegen[1] every powerRegen[0] frames; with [30, 2], frame 60 gives 2.
     * Each side also gains its stat amount every stat interval when both of its stat values are
     * non-zero.
     */
    private void regenPower() {
        if (GameCanvas.frameCount % powerRegen[0] == 0) {
            gainPower(powerRegen[1]);
        }
        if (this == player) {
            if (fighterStats[0][2] != 0 && fighterStats[0][3] != 0 && GameCanvas.frameCount % fighterStats[0][2] == 0) {
                gainPower(fighterStats[0][3]);
                return;
            }
        } else if (fighterStats[1][2] != 0 && fighterStats[1][3] != 0 && GameCanvas.frameCount % fighterStats[1][2] == 0) {
            gainPower(fighterStats[1][3]);
        }
    }

    /**
     * Adds guardRegen[1] every guardRegen[0] frames, capped at maxGuard: 95 + 10 with a maximum of
     * 100 gives 100.
     */
    private void regenGuard() {
        if (GameCanvas.frameCount % guardRegen[0] == 0) {
            int index;
            if (this == player) {
                index = 13;
            } else {
                index = 14;
            }
            roundState[index] += guardRegen[1];
            if (roundState[index] > maxGuard) {
                roundState[index] = (short) maxGuard;
            }
        }
    }

    /**
     * Mode 2 allows supers without stock.
     */
    private boolean hasPowerStock() {
        if (GameCanvas.hasFlag(2)) {
            return true;
        }
        if (this == player) {
            if (roundState[4] > 0) {
                return true;
            }
        } else if (this == rival && roundState[5] > 0) {
            return true;
        }
        return false;
    }

    /**
     * Modes 1 and 128 spend nothing. Otherwise one stock is taken, floored at 0, and that side's
     * number flashes.
     */
    private void spendPowerStock() {
        if (!GameCanvas.hasFlag(1) && !GameCanvas.hasFlag(128)) {
            if (this == player) {
                roundState[4]--;
                GameCanvas.numberFlash[0] = true;
                if (roundState[4] < 0) {
                    roundState[4] = 0;
                }
            } else if (this == rival) {
                roundState[5]--;
                GameCanvas.numberFlash[1] = true;
                if (roundState[5] < 0) {
                    roundState[5] = 0;
                }
            }
        }
    }

    /**
     * Fills the side's power gauge. Reaching powerGaugeMax turns the gauge into one stock if stock
     * is below maxPowerStock, then empties the gauge and drops any excess: max 100, gauge 90, +20
     * gives one stock and a gauge of 0. With full stock the gauge stops filling. Any actor other
     * than the player fills the rival side.
     */
    private void gainPower(int amount) {
        if (this == player) {
            if (roundState[6] < powerGaugeMax && roundState[4] < maxPowerStock) {
                roundState[6] += amount;
            }
            if (roundState[6] >= powerGaugeMax) {
                if (roundState[4] < maxPowerStock) {
                    roundState[4]++;
                    GameCanvas.numberFlash[0] = true;
                }
                roundState[6] = 0;
                GameCanvas.animLeftBar = 0;
            }
        } else {
            if (roundState[7] < powerGaugeMax && roundState[5] < maxPowerStock) {
                roundState[7] += amount;
            }
            if (roundState[7] >= powerGaugeMax) {
                if (roundState[5] < maxPowerStock) {
                    roundState[5]++;
                    GameCanvas.numberFlash[1] = true;
                }
                roundState[7] = 0;
                GameCanvas.animRightBar = 0;
            }
        }
    }

    /**
     * Fighter tick. It handles round-end poses and the walk-in of action 39 first. Only in game
     * state 10 does it run regen, AI, input-driven action changes, sounds, air attacks, hits,
     * physics, separation and facing.
     */
    private void updateFighter() {
        Actor opponent;
        if (this == player) {
            // Result 3 makes an idle player play pose 26, and result 4 pose 27. Once that pose
            // finishes, both ready flags are set and the update stops.
            if (GameCanvas.roundOver && GameCanvas.roundResult == 3) {
                if (action == 0) {
                    action = 26;
                    setActionFlags(actionFlagMasks[player.action]);
                    setSequence(26, true);
                    flags |= 0x10;
                }
                if (seqEnd && action == 26) {
                    GameCanvas.readyFlags[0] = true;
                    GameCanvas.readyFlags[1] = true;
                    return;
                }
            } else if (GameCanvas.roundOver && GameCanvas.roundResult == 4) {
                if (action == 0) {
                    action = 27;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(27, true);
                    flags |= 0x10;
                }
                if (seqEnd && action == 27) {
                    GameCanvas.readyFlags[0] = true;
                    GameCanvas.readyFlags[1] = true;
                    return;
                }
            }
            // After a knockout in the fight scene, each side marks itself ready once its ending
            // pose is in place.
            if (GameCanvas.roundOver && GameCanvas.currentScene == 10) {
                if (GameCanvas.roundResult == 0) {
                    if (action == 26) {
                        GameCanvas.readyFlags[0] = true;
                    }
                } else if (GameCanvas.roundResult == 1) {
                    // Winner 1: once the player lies in action 23 with its sequence ended, or both
                    // fighters are idle, the rival plays pose 26. In the idle case the player
                    // also plays 27.
                    if (action == 23 && seqEnd && rival.action == 0 && !GameCanvas.skipPose) {
                        GameCanvas.readyFlags[0] = true;
                        rival.action = 26;
                        rival.setActionFlags(actionFlagMasks[rival.action]);
                        rival.setSequence(26, true);
                        rival.flags |= 0x10;
                    } else if (rival.action == 0 && action == 0) {
                        GameCanvas.readyFlags[0] = true;
                        rival.action = 26;
                        rival.setActionFlags(actionFlagMasks[rival.action]);
                        rival.setSequence(26, true);
                        rival.flags |= 0x10;
                        action = 27;
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(27, true);
                    }
                } else if (GameCanvas.roundResult == 2 && action == 27 && seqEnd) {
                    GameCanvas.readyFlags[0] = true;
                }
            }
            opponent = rival;
            // Action 39 walks in. Kind 0 walks until the side's limit, then turns and idles;
            // other kinds walk until their sequence ends. Only velocity applies, with no input or
            // physics.
            if (action == 39) {
                switch (actorKind) {
                    case 0:
                        // Kind 0 moves toward lower x until it passes GameCanvas.leftSpawnX, is
                        // snapped back onto it, turns around and idles.
                        if (xPos < GameCanvas.leftSpawnX << 8) {
                            xPos = GameCanvas.leftSpawnX << 8;
                            action = 0;
                            setActionFlags(actionFlagMasks[action]);
                            flipX = !flipX;
                            player.setSequence(0, true);
                            GameCanvas.entranceDone[0] = true;
                        }
                        break;
                    case 1:
                        if (seqEnd && animState != 0) {
                            player.setSequence(0, true);
                            GameCanvas.entranceDone[0] = true;
                            action = 0;
                            setActionFlags(actionFlagMasks[action]);
                        }
                        break;
                    case 2:
                        if (seqEnd && animState != 0) {
                            player.setSequence(0, true);
                            GameCanvas.entranceDone[0] = true;
                            action = 0;
                            setActionFlags(actionFlagMasks[action]);
                        }
                        break;
                    case 3:
                        if (seqEnd && animState != 0) {
                            player.setSequence(0, true);
                            GameCanvas.entranceDone[0] = true;
                            action = 0;
                            setActionFlags(actionFlagMasks[action]);
                        }
                        break;
                    case 4:
                        if (seqEnd && animState != 0) {
                            player.setSequence(0, true);
                            GameCanvas.entranceDone[0] = true;
                            action = 0;
                            setActionFlags(actionFlagMasks[action]);
                        }
                        break;
                    case 5:
                        if (seqEnd && animState != 0) {
                            player.setSequence(0, true);
                            GameCanvas.entranceDone[0] = true;
                            action = 0;
                            setActionFlags(actionFlagMasks[action]);
                        }
                        break;
                    default:
                        break;
                }
                // No gravity or input during the walk-in; only velocity is applied.
                xPos += velX;
                yPos += velY;
                return;
            }
        } else {
            if (GameCanvas.roundOver && GameCanvas.currentScene == 10) {
                if (GameCanvas.roundResult == 1) {
                    if (action == 26) {
                        GameCanvas.readyFlags[1] = true;
                    }
                } else if (GameCanvas.roundResult == 0) {
                    if (action == 23 && seqEnd && player.action == 0 && !GameCanvas.skipPose) {
                        GameCanvas.readyFlags[1] = true;
                        player.action = 26;
                        player.setActionFlags(actionFlagMasks[player.action]);
                        player.setSequence(26, true);
                        player.flags |= 0x10;
                    } else if (player.action == 0 && action == 0) {
                        GameCanvas.readyFlags[1] = true;
                        player.action = 26;
                        player.setActionFlags(actionFlagMasks[player.action]);
                        player.setSequence(26, true);
                        player.flags |= 0x10;
                        action = 27;
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(27, true);
                    }
                } else if (GameCanvas.roundResult == 2 && action == 27 && seqEnd) {
                    GameCanvas.readyFlags[1] = true;
                }
            }
            opponent = player;
            if (action == 39) {
                switch (actorKind) {
                    case 0:
                        // The kind 0 rival moves toward higher x until it passes
                        // GameCanvas.rightSpawnX.
                        if (xPos > GameCanvas.rightSpawnX << 8) {
                            xPos = GameCanvas.rightSpawnX << 8;
                            action = 0;
                            setActionFlags(actionFlagMasks[action]);
                            flipX = !flipX;
                            rival.setSequence(0, true);
                            GameCanvas.entranceDone[1] = true;
                        }
                        break;
                    case 1:
                        if (seqEnd && animState != 0) {
                            rival.setSequence(0, true);
                            GameCanvas.entranceDone[1] = true;
                            action = 0;
                            setActionFlags(actionFlagMasks[action]);
                        }
                        break;
                    case 2:
                        if (seqEnd && animState != 0) {
                            rival.setSequence(0, true);
                            GameCanvas.entranceDone[1] = true;
                            action = 0;
                            setActionFlags(actionFlagMasks[action]);
                        }
                        break;
                    case 3:
                        if (seqEnd && animState != 0) {
                            rival.setSequence(0, true);
                            GameCanvas.entranceDone[1] = true;
                            action = 0;
                            setActionFlags(actionFlagMasks[action]);
                        }
                        break;
                    case 4:
                        if (seqEnd && animState != 0) {
                            rival.setSequence(0, true);
                            GameCanvas.entranceDone[1] = true;
                            action = 0;
                            setActionFlags(actionFlagMasks[action]);
                        }
                        break;
                    case 5:
                        if (seqEnd && animState != 0) {
                            rival.setSequence(0, true);
                            GameCanvas.entranceDone[1] = true;
                            action = 0;
                            setActionFlags(actionFlagMasks[action]);
                        }
                        break;
                    default:
                        break;
                }
                xPos += velX;
                yPos += velY;
                return;
            }
        }
        // Everything after this runs only in game state 10.
        if (GameCanvas.currentScene != 10) {
            return;
        }
        regenPower();
        regenGuard();
        // Mode 1 turns the AI off; updateAi itself acts only for the rival.
        if (!GameCanvas.hasFlag(1)) {
            updateAi();
        }
        // With comboWindow 10, the window closes on the tenth update after it opened.
        if (comboActive) {
            comboTimer++;
            if (comboTimer >= comboWindow) {
                comboActive = false;
            }
        }
        // Action dispatch: idle and walking states read input, while the other states wait for
        // seqEnd or for landing to move on.
        switch (action) {
            case 0:
            case 13:
            case 36: {
                // Result 2 starts pose 27, and the input below is still read in the same update.
                if (GameCanvas.roundResult == 2) {
                    action = 27;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(27, true);
                }
                // The nesting sets key priority: a double tap of 8/1024, then of 4/256, then 4/256
                // held, 8/1024 held, 1/64, 128, 32, keys 512/1048576 and finally the special keys.
                // The innermost case is written first and the double taps last.
                if (!GameCanvas.wasDoubleTapped(this, 8) && !GameCanvas.wasDoubleTapped(this, 1024)) {
                    if (!GameCanvas.wasDoubleTapped(this, 4) && !GameCanvas.wasDoubleTapped(this, 256)) {
                        if (!GameCanvas.isJustPressed(this, 4) && !GameCanvas.isKeyDown(this, 4) && !GameCanvas.isJustPressed(this, 256) && !GameCanvas.isKeyDown(this, 256)) {
                            if (!GameCanvas.isJustPressed(this, 8) && !GameCanvas.isKeyDown(this, 8) && !GameCanvas.isJustPressed(this, 1024) && !GameCanvas.isKeyDown(this, 1024)) {
                                if (!GameCanvas.isJustPressed(this, 1) && !GameCanvas.isJustPressed(this, 64) && !GameCanvas.isKeyDown(this, 1) && !GameCanvas.isKeyDown(this, 64)) {
                                    if (!GameCanvas.isJustPressed(this, 128) && !GameCanvas.isKeyDown(this, 128)) {
                                        if (!GameCanvas.isJustPressed(this, 32) && !GameCanvas.isKeyDown(this, 32)) {
                                            if (!GameCanvas.isJustPressed(this, 512) && !GameCanvas.isJustPressed(this, 1048576)) {
                                                // Special keys in order: 4096 for the stock move
                                                // (action 25 with effect 7), 2048 for special A,
                                                // 8192 for special B, then the stock-gated supers
                                                // 16384, 16 and 32768.
                                                if (GameCanvas.isJustPressed(this, 4096)) {
                                                    if (hasPowerStock()) {
                                                        action = 25;
                                                        setActionFlags(actionFlagMasks[action]);
                                                        setSequence(25, true);
                                                        create(18, 7, xPos, yPos, flipX);
                                                        spendPowerStock();
                                                    }
                                                    break;
                                                }
                                                if (GameCanvas.isJustPressed(this, 2048)) {
                                                    chooseAttackA();
                                                    break;
                                                }
                                                if (GameCanvas.isJustPressed(this, 8192)) {
                                                    chooseAttackB();
                                                    break;
                                                }
                                                if (GameCanvas.isJustPressed(this, 16384)) {
                                                    if (hasPowerStock()) {
                                                        chooseAttackD();
                                                    }
                                                    break;
                                                }
                                                if (GameCanvas.isJustPressed(this, 16)) {
                                                    if (hasPowerStock()) {
                                                        chooseAttackF();
                                                    }
                                                    break;
                                                }
                                                if (GameCanvas.isJustPressed(this, 32768)) {
                                                    if (hasPowerStock()) {
                                                        chooseAttackE();
                                                    }
                                                    break;
                                                }
                                                // With no input, guard (13) and post-knockdown state
                                                // 36 return to idle, while idle is left as it is.
                                                if (action != 13 && action != 36) {
                                                    break;
                                                }
                                                action = 0;
                                                setActionFlags(actionFlagMasks[action]);
                                                setSequence(0, false);
                                                break;
                                            }
                                            // The first press plays animation 28. Inside the combo
                                            // window the next one plays the stored animation plus
                                            // one, giving 28, 29, 30, 31; the end of 31 does not
                                            // open a window.
                                            if (!comboActive) {
                                                setSequence(28, true);
                                            } else if (savedState != 31) {
                                                setSequence(savedState + 1, true);
                                            }
                                            action = 28;
                                            setActionFlags(actionFlagMasks[action]);
                                            break;
                                        }
                                        // Key 32 picks diagonal jump action 5 for an unmirrored
                                        // fighter and 4 for a mirrored one, and key 128 does the
                                        // reverse. Both play animation 3, and action 5's flag 4
                                        // reverses its motion.
                                        if (!flipX) {
                                            action = 5;
                                        } else {
                                            action = 4;
                                        }
                                        setActionFlags(actionFlagMasks[action]);
                                        setSequence(3, true);
                                        break;
                                    }
                                    if (flipX) {
                                        action = 5;
                                    } else {
                                        action = 4;
                                    }
                                    setActionFlags(actionFlagMasks[action]);
                                    setSequence(3, true);
                                    break;
                                }
                                // Keys 1 and 64 give the straight jump, action 3.
                                action = 3;
                                setActionFlags(actionFlagMasks[action]);
                                setSequence(3, true);
                                break;
                            }
                            // Holding 4/256: a mirrored fighter walks with action 2, or guards
                            // (action 13, animation 9) when isThreatened; an unmirrored one walks
                            // with action 1. Key 8/1024 swaps these cases.
                            if (flipX) {
                                if (isThreatened(opponent)) {
                                    action = 13;
                                    setActionFlags(actionFlagMasks[action]);
                                    setSequence(9, false);
                                    break;
                                }
                                action = 2;
                                setActionFlags(actionFlagMasks[action]);
                                setSequence(2, true);
                                break;
                            }
                            action = 1;
                            setActionFlags(actionFlagMasks[action]);
                            setSequence(1, true);
                            break;
                        }
                        if (!flipX) {
                            if (isThreatened(opponent)) {
                                action = 13;
                                setActionFlags(actionFlagMasks[action]);
                                setSequence(9, false);
                                break;
                            }
                            action = 2;
                            setActionFlags(actionFlagMasks[action]);
                            setSequence(2, true);
                            break;
                        }
                        action = 1;
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(1, true);
                        break;
                    }
                    // Double taps dash with action 16 (animation 13) or 17 (animation 14),
                    // depending on facing, and spawn effect 10 at the fighter's position.
                    if (!flipX) {
                        action = 17;
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(14, true);
                    } else {
                        action = 16;
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(13, true);
                    }
                    create(18, 10, xPos, yPos, true);
                    break;
                }
                if (!flipX) {
                    action = 16;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(13, true);
                } else {
                    action = 17;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(14, true);
                }
                create(18, 10, xPos, yPos, false);
                break;
            }
            // Walking calls setSequence with force false to keep the walk cycle running, and
            // releasing both direction keys returns to idle. Jump keys, keys 512/1048576 and the
            // specials are checked before the directions.
            case 1:
                if (!GameCanvas.isJustPressed(this, 1) && !GameCanvas.isJustPressed(this, 64)) {
                    if (GameCanvas.isJustPressed(this, 128)) {
                        if (flipX) {
                            action = 5;
                        } else {
                            action = 4;
                        }
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(3, true);
                        break;
                    }
                    if (GameCanvas.isJustPressed(this, 32)) {
                        if (!flipX) {
                            action = 5;
                        } else {
                            action = 4;
                        }
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(3, true);
                        break;
                    }
                    if (!GameCanvas.isJustPressed(this, 512) && !GameCanvas.isJustPressed(this, 1048576)) {
                        if (GameCanvas.isJustPressed(this, 4096)) {
                            if (hasPowerStock()) {
                                action = 25;
                                setActionFlags(actionFlagMasks[action]);
                                setSequence(25, true);
                                create(18, 7, xPos, yPos, flipX);
                                spendPowerStock();
                            }
                            break;
                        }
                        if (GameCanvas.isJustPressed(this, 2048)) {
                            chooseAttackA();
                            break;
                        }
                        if (GameCanvas.isJustPressed(this, 8192)) {
                            chooseAttackB();
                            break;
                        }
                        if (GameCanvas.isJustPressed(this, 16384)) {
                            if (hasPowerStock()) {
                                chooseAttackD();
                            }
                            break;
                        }
                        if (GameCanvas.isJustPressed(this, 16)) {
                            if (hasPowerStock()) {
                                chooseAttackF();
                            }
                            break;
                        }
                        if (GameCanvas.isJustPressed(this, 32768)) {
                            if (hasPowerStock()) {
                                chooseAttackE();
                            }
                            break;
                        }
                        if (!GameCanvas.isJustPressed(this, 4) && !GameCanvas.isKeyDown(this, 4) && !GameCanvas.isJustPressed(this, 256) && !GameCanvas.isKeyDown(this, 256)) {
                            if (!GameCanvas.isJustPressed(this, 8) && !GameCanvas.isKeyDown(this, 8) && !GameCanvas.isJustPressed(this, 1024) && !GameCanvas.isKeyDown(this, 1024)) {
                                action = 0;
                                setActionFlags(actionFlagMasks[action]);
                                setSequence(0, true);
                                break;
                            }
                            if (flipX) {
                                if (isThreatened(opponent)) {
                                    action = 13;
                                    setActionFlags(actionFlagMasks[action]);
                                    setSequence(9, false);
                                    break;
                                }
                                action = 2;
                                setActionFlags(actionFlagMasks[action]);
                                setSequence(2, false);
                                break;
                            }
                            action = 1;
                            setActionFlags(actionFlagMasks[action]);
                            setSequence(1, false);
                            break;
                        }
                        if (!flipX) {
                            if (isThreatened(opponent)) {
                                action = 13;
                                setActionFlags(actionFlagMasks[action]);
                                setSequence(9, false);
                                break;
                            }
                            action = 2;
                            setActionFlags(actionFlagMasks[action]);
                            setSequence(2, false);
                            break;
                        }
                        action = 1;
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(1, false);
                        break;
                    }
                    if (!comboActive) {
                        setSequence(28, true);
                    } else if (savedState != 31) {
                        setSequence(savedState + 1, true);
                    }
                    action = 28;
                    setActionFlags(actionFlagMasks[action]);
                    break;
                }
                action = 3;
                setActionFlags(actionFlagMasks[action]);
                setSequence(3, true);
                break;
            case 2:
                if (!GameCanvas.isJustPressed(this, 1) && !GameCanvas.isJustPressed(this, 64)) {
                    if (GameCanvas.isJustPressed(this, 128)) {
                        if (flipX) {
                            action = 5;
                        } else {
                            action = 4;
                        }
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(3, true);
                        break;
                    }
                    if (GameCanvas.isJustPressed(this, 32)) {
                        if (!flipX) {
                            action = 5;
                        } else {
                            action = 4;
                        }
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(3, true);
                        break;
                    }
                    if (!GameCanvas.isJustPressed(this, 512) && !GameCanvas.isJustPressed(this, 1048576)) {
                        if (GameCanvas.isJustPressed(this, 4096)) {
                            if (hasPowerStock()) {
                                action = 25;
                                setActionFlags(actionFlagMasks[action]);
                                setSequence(25, true);
                                create(18, 7, xPos, yPos, flipX);
                                spendPowerStock();
                            }
                            break;
                        }
                        if (GameCanvas.isJustPressed(this, 2048)) {
                            chooseAttackA();
                            break;
                        }
                        if (GameCanvas.isJustPressed(this, 8192)) {
                            chooseAttackB();
                            break;
                        }
                        if (GameCanvas.isJustPressed(this, 16384)) {
                            if (hasPowerStock()) {
                                chooseAttackD();
                            }
                            break;
                        }
                        if (GameCanvas.isJustPressed(this, 16)) {
                            if (hasPowerStock()) {
                                chooseAttackF();
                            }
                            break;
                        }
                        if (GameCanvas.isJustPressed(this, 32768)) {
                            if (hasPowerStock()) {
                                chooseAttackE();
                            }
                            break;
                        }
                        if (!GameCanvas.isJustPressed(this, 4) && !GameCanvas.isKeyDown(this, 4) && !GameCanvas.isJustPressed(this, 256) && !GameCanvas.isKeyDown(this, 256)) {
                            if (!GameCanvas.isJustPressed(this, 8) && !GameCanvas.isKeyDown(this, 8) && !GameCanvas.isJustPressed(this, 1024) && !GameCanvas.isKeyDown(this, 1024)) {
                                action = 0;
                                setActionFlags(actionFlagMasks[action]);
                                setSequence(0, true);
                                break;
                            }
                            if (flipX) {
                                if (isThreatened(opponent)) {
                                    action = 13;
                                    setActionFlags(actionFlagMasks[action]);
                                    setSequence(9, false);
                                    break;
                                }
                                action = 2;
                                setActionFlags(actionFlagMasks[action]);
                                setSequence(2, false);
                                break;
                            }
                            action = 1;
                            setActionFlags(actionFlagMasks[action]);
                            setSequence(1, false);
                            break;
                        }
                        if (!flipX) {
                            if (isThreatened(opponent)) {
                                action = 13;
                                setActionFlags(actionFlagMasks[action]);
                                setSequence(9, false);
                                break;
                            }
                            action = 2;
                            setActionFlags(actionFlagMasks[action]);
                            setSequence(2, false);
                            break;
                        }
                        action = 1;
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(1, false);
                        break;
                    }
                    if (!comboActive) {
                        setSequence(28, true);
                    } else if (savedState != 31) {
                        setSequence(savedState + 1, true);
                    }
                    action = 28;
                    setActionFlags(actionFlagMasks[action]);
                    break;
                }
                action = 3;
                setActionFlags(actionFlagMasks[action]);
                setSequence(3, true);
                break;
            // Take-off actions 3, 4 and 5 lead into airborne action 6 (animation 4) and mark the
            // fighter airborne. Action 5's effect is mirrored to match its reversed motion.
            case 3:
                if (seqEnd) {
                    action = 6;
                    addFlags(64);
                    setSequence(4, true);
                    create(18, 10, xPos, yPos, flipX);
                }
                break;
            case 4:
                if (seqEnd) {
                    action = 6;
                    addFlags(64);
                    setSequence(4, true);
                    create(18, 10, xPos, yPos, flipX);
                }
                break;
            case 5:
                if (seqEnd) {
                    action = 6;
                    addFlags(64);
                    setSequence(4, true);
                    create(18, 10, xPos, yPos, !flipX);
                }
                break;
            // Actions 6 → 7 → 8 → 9 chain through animations 5, 6 and 7 as each sequence ends.
            case 6:
                if (seqEnd) {
                    action = 7;
                    setSequence(5, true);
                }
                break;
            case 7:
                if (seqEnd) {
                    action = 8;
                    setSequence(6, true);
                }
                break;
            case 8:
                if (seqEnd) {
                    action = 9;
                    setSequence(7, true);
                }
                break;
            case 9:
                // 落地 (地面高度 280 << 8)
                if (yPos == 71680) {
                    // Landing clears the airborne flag and plays animation 8 as action 10; its end
                    // returns to idle and spawns effect 9.
                    action = 10;
                    clearFlag(64);
                    setSequence(8, true);
                }
                break;
            case 10:
                if (seqEnd) {
                    action = 0;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(0, true);
                    create(18, 9, xPos, yPos, flipX);
                }
                break;
            case 11:
                // Air specials per kind. Kind 0 fires kind 6 animation 3 when its sequence ends,
                // then goes through action 12 (animation 42), 32 (58) and 31 (57) to land.
                switch (actorKind) {
                    case 0:
                        if (seqEnd) {
                            getBox(1, collideA);
                            spawnChild(this, 6, 3);
                            action = 12;
                            setActionFlags(actionFlagMasks[action]);
                            setSequence(42, true);
                        }
                        break;
                    case 1:
                        if (seqEnd) {
                            // Kinds 1 and 3 step through animations up to 37, then fall through
                            // action 8 with the air attack used up.
                            if (animState < 37) {
                                setSequence(animState + 1, true);
                            } else {
                                canAirAttack = false;
                                action = 8;
                                setActionFlags(actionFlagMasks[action]);
                                setSequence(6, true);
                            }
                        }
                        break;
                    case 2:
                        if (seqEnd) {
                            if (animState < 39) {
                                setSequence(animState + 1, true);
                            } else {
                                canAirAttack = false;
                                action = 32;
                                setActionFlags(actionFlagMasks[action]);
                                setSequence(65, true);
                            }
                        }
                        // While animation 39 is up, kind 2 sets 4096 so its body does not hit, and
                        // spawns kind 8 animation 9 on each update that its attack box is
                        // non-empty.
                        if (animState == 39) {
                            addFlags(4096);
                            getBox(1, collideA);
                            if (collideA[0] != collideA[2]) {
                                spawnChild(this, 8, 9);
                            }
                        }
                        break;
                    case 3:
                        if (seqEnd) {
                            if (animState < 37) {
                                setSequence(animState + 1, true);
                            } else {
                                canAirAttack = false;
                                action = 8;
                                setActionFlags(actionFlagMasks[action]);
                                setSequence(6, true);
                            }
                        }
                        break;
                    case 4:
                        if (seqEnd) {
                            if (animState < 38) {
                                setSequence(animState + 1, true);
                            } else {
                                canAirAttack = false;
                                action = 32;
                                setActionFlags(actionFlagMasks[action]);
                                setSequence(52, true);
                            }
                        }
                        if (animState == 38) {
                            addFlags(4096);
                            getBox(1, collideA);
                            if (collideA[0] != collideA[2]) {
                                spawnChild(this, 10, 1);
                            }
                        }
                        break;
                    case 5:
                        if (seqEnd) {
                            canAirAttack = false;
                            action = 8;
                            setActionFlags(actionFlagMasks[action]);
                            setSequence(6, true);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                if (seqEnd) {
                    action = 32;
                    setSequence(58, true);
                }
                break;
            // Action 14 leads into 15 (animation 11), which lands into action 10.
            case 14:
                if (seqEnd) {
                    action = 15;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(11, true);
                }
                break;
            case 15:
                if (yPos == 71680) {
                    action = 10;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(8, true);
                }
                break;
            case 16:
            case 17:
                // Pressing key 512 or 1048576 during a dash starts the chain attack; otherwise the
                // dash ends in idle.
                if (GameCanvas.isJustPressed(this, 512) || GameCanvas.isJustPressed(this, 1048576)) {
                    if (!comboActive) {
                        setSequence(28, true);
                    } else if (savedState != 31) {
                        setSequence(savedState + 1, true);
                    }
                    action = 28;
                    setActionFlags(actionFlagMasks[action]);
                }
                if (seqEnd) {
                    action = 0;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(0, true);
                }
                break;
            // Knockdown chain: takeHit's launch (action 18) → 35 (animation 18) → 37 (20) → 19
            // (19), which lands into 20 (21) with effect 9. Action 19 keeps flag 64 on the ground,
            // since the airborne update skips clearing it for action 19.
            case 18:
                if (seqEnd) {
                    action = 35;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(18, true);
                }
                break;
            case 19:
                if (yPos == 71680) {
                    action = 20;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(21, true);
                    create(18, 9, xPos, yPos, flipX);
                }
                break;
            case 20:
                // After landing, a fighter knocked out once the round has ended stays down as
                // action 23 (animation 22); others get up through action 36 (animation 23).
                // resetKeyState drops input buffered during the fall.
                if (seqEnd) {
                    int hpIndex;
                    if (this == player) {
                        hpIndex = 0;
                    } else {
                        hpIndex = 1;
                    }
                    if (GameCanvas.roundOver && roundState[hpIndex] <= 0) {
                        action = 23;
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(22, true);
                        break;
                    }
                    action = 36;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(23, true);
                    GameCanvas.resetKeyState();
                }
                break;
            // Hit stuns 21 and 22 return to idle at sequence end, also discarding buffered input.
            case 21:
            case 22:
                if (seqEnd) {
                    action = 0;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(0, true);
                    GameCanvas.resetKeyState();
                }
                break;
            case 24:
                // Action 24 lasts while key 512 is held and key 1048576 is not newly pressed.
                if (GameCanvas.isKeyDown(this, 512) && !GameCanvas.isJustPressed(this, 1048576)) {
                    break;
                }
                action = 0;
                setActionFlags(actionFlagMasks[action]);
                setSequence(0, true);
                break;
            case 25:
                if (seqEnd) {
                    action = 0;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(0, true);
                }
                break;
            case 28:
                if (seqEnd) {
                    // A chain step that connected (flag 1024) opens the combo window and stores
                    // this animation, and the fighter then walks or idles by the held keys. A miss
                    // ends the chain and returns to idle.
                    if (hasFlag(1024)) {
                        comboTimer = 0;
                        if (animState == 31) {
                            comboActive = false;
                        } else {
                            comboActive = true;
                        }
                        savedState = animState;
                        if (!GameCanvas.isJustPressed(this, 4) && !GameCanvas.isKeyDown(this, 4) && !GameCanvas.isJustPressed(this, 256) && !GameCanvas.isKeyDown(this, 256)) {
                            if (!GameCanvas.isJustPressed(this, 8) && !GameCanvas.isKeyDown(this, 8) && !GameCanvas.isJustPressed(this, 1024) && !GameCanvas.isKeyDown(this, 1024)) {
                                action = 0;
                                setActionFlags(actionFlagMasks[action]);
                                setSequence(0, true);
                                break;
                            }
                            if (flipX) {
                                if (isThreatened(opponent)) {
                                    action = 13;
                                    setActionFlags(actionFlagMasks[action]);
                                    setSequence(9, false);
                                    break;
                                }
                                action = 2;
                                setActionFlags(actionFlagMasks[action]);
                                setSequence(2, true);
                                break;
                            }
                            action = 1;
                            setActionFlags(actionFlagMasks[action]);
                            setSequence(1, true);
                            break;
                        }
                        if (!flipX) {
                            if (isThreatened(opponent)) {
                                action = 13;
                                setActionFlags(actionFlagMasks[action]);
                                setSequence(9, false);
                                break;
                            }
                            action = 2;
                            setActionFlags(actionFlagMasks[action]);
                            setSequence(2, true);
                            break;
                        }
                        action = 1;
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(1, true);
                        break;
                    }
                    action = 0;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(0, true);
                    comboActive = false;
                }
                break;
            case 31:
                if (yPos == 71680) {
                    action = 10;
                    clearFlag(64);
                    setSequence(8, true);
                }
                break;
            case 32:
                if (seqEnd) {
                    // Kinds 0, 2 and 4 move from action 32 into falling action 31 with animations
                    // 57, 64 and 51; other kinds stay in action 32.
                    switch (actorKind) {
                        case 0:
                            action = 31;
                            setSequence(57, true);
                            break;
                        case 2:
                            action = 31;
                            setSequence(64, true);
                            break;
                        case 4:
                            action = 31;
                            setSequence(51, true);
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Guard stagger (33) and guard break (34) both return to idle when they end.
            case 33:
                if (seqEnd) {
                    action = 0;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(0, true);
                }
                break;
            case 34:
                if (seqEnd) {
                    action = 0;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(0, true);
                }
                break;
            case 35:
                if (seqEnd) {
                    action = 37;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(20, true);
                }
                break;
            case 37:
                if (seqEnd) {
                    action = 19;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(19, true);
                }
                break;
            // Kind 0's special A fires kind 6 animation 0 on each update that animation 35 has a
            // non-empty attack box. spawnChild closes the gate that chooseAttackA checked.
            case 40:
                switch (animState) {
                    case 35: {
                        if (seqEnd) {
                            action = 0;
                            setActionFlags(actionFlagMasks[action]);
                            setSequence(0, true);
                        }
                        getBox(1, collideA);
                        if (collideA[0] != collideA[2]) {
                            spawnChild(this, 6, 0);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 41:
                if (seqEnd) {
                    if (animState < 40) {
                        setSequence(animState + 1, true);
                        break;
                    }
                    canAirAttack = false;
                    action = 8;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(6, true);
                }
                break;
            // Supers step through consecutive animations as each ends (here 43 to 45) and trigger
            // the super flash on one of them (here 43). Flag 4096 from the action mask is cleared
            // when the first step ends, so later steps hit with the body.
            case 42:
                if (seqEnd) {
                    clearFlag(4096);
                    if (animState < 45) {
                        setSequence(animState + 1, true);
                    } else if (hasFlag(64)) {
                        action = 8;
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(6, true);
                    } else {
                        action = 0;
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(0, true);
                    }
                }
                if (animState == 43) {
                    triggerSuperFlash();
                }
                break;
            case 43:
                if (seqEnd) {
                    clearFlag(4096);
                    if (animState < 54) {
                        setSequence(animState + 1, true);
                    } else {
                        action = 8;
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(6, true);
                    }
                }
                // On animation 53, kind 0 spawns two beams at the attack box with linkState 0. The
                // second is lifted by its own hurt box height (top 100 and bottom 140 lift it 40
                // pixels) so the two stack; collideA is reused for that height only after both
                // spawns.
                if (animState == 53) {
                    getBox(1, collideA);
                    if (collideA[0] != collideA[2]) {
                        Actor first = create(6, 6, collideA[0] << 8, collideA[1] << 8, flipX);
                        first.ownerSlot = slot;
                        first.linkState = 0;
                        Actor second = create(6, 7, collideA[0] << 8, collideA[1] << 8, flipX);
                        second.ownerSlot = slot;
                        second.linkState = 0;
                        second.getBox(0, collideA);
                        second.yPos -= collideA[3] - collideA[1] << 8;
                    }
                    break;
                }
                if (animState == 46) {
                    triggerSuperFlash();
                }
                break;
            case 44:
                if (seqEnd) {
                    clearFlag(4096);
                    if (animState < 56) {
                        setSequence(animState + 1, true);
                    } else {
                        action = 0;
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(0, true);
                    }
                }
                // Kind 0's other beam super spawns the lower beam through spawnChild, which closes
                // the gate, then adds the upper beam directly.
                if (animState == 56) {
                    getBox(1, collideA);
                    if (collideA[0] != collideA[2]) {
                        spawnChild(this, 6, 6);
                        Actor second = create(6, 7, collideA[0] << 8, collideA[1] << 8, flipX);
                        second.ownerSlot = slot;
                        second.getBox(0, collideA);
                        second.yPos -= collideA[3] - collideA[1] << 8;
                    }
                    break;
                }
                if (animState == 55) {
                    triggerSuperFlash();
                }
                break;
            // Kinds 1 and 3 step to animation 38 and are then put on the ground if still above it.
            case 45:
                if (seqEnd) {
                    if (animState < 38) {
                        setSequence(animState + 1, true);
                        break;
                    }
                    if (yPos < 71680) {
                        yPos = 71680;
                    }
                    action = 0;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(0, true);
                }
                break;
            case 46: {
                if (seqEnd) {
                    action = 0;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(0, true);
                }
                getBox(1, collideA);
                if (collideA[0] != collideA[2]) {
                    // Kind 1's special B fires kind 7 on each update that its attack box is
                    // non-empty.
                    spawnChild(this, 7, 0);
                }
                break;
            }
            case 47:
                if (seqEnd) {
                    clearFlag(4096);
                    if (animState < 47) {
                        setSequence(animState + 1, true);
                    } else {
                        action = 0;
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(0, true);
                    }
                }
                if (animState == 45) {
                    triggerSuperFlash();
                }
                break;
            case 48:
                if (seqEnd) {
                    clearFlag(4096);
                    if (animState < 51) {
                        setSequence(animState + 1, true);
                    } else {
                        action = 8;
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(6, true);
                    }
                }
                if (animState == 48) {
                    triggerSuperFlash();
                }
                break;
            case 49:
                if (seqEnd) {
                    clearFlag(4096);
                    if (animState < 44) {
                        setSequence(animState + 1, true);
                    } else {
                        action = 0;
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(0, true);
                    }
                } else if (animState == 39) {
                    triggerSuperFlash();
                }
                // Animations 40–43 of action 49 add flag 512, so the fighters pass through each
                // other during that part of the move.
                if (animState > 39 && animState < 44) {
                    addFlags(512);
                }
                break;
            case 50:
                if (seqEnd) {
                    if (animState < 37) {
                        setSequence(animState + 1, true);
                    } else {
                        action = 0;
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(0, true);
                    }
                }
                if (animState == 36) {
                    addFlags(4096);
                    getBox(1, collideA);
                    if (collideA[0] != collideA[2]) {
                        spawnChild(this, 8, 8);
                    }
                }
                break;
            // Kind 2's special B fires kind 8 animation 0 whenever its attack box is non-empty.
            case 51: {
                if (seqEnd) {
                    clearFlag(4096);
                    action = 0;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(0, true);
                }
                getBox(1, collideA);
                if (collideA[0] != collideA[2]) {
                    spawnChild(this, 8, 0);
                }
                break;
            }
            case 52:
                if (seqEnd) {
                    if (animState < 43) {
                        setSequence(animState + 1, true);
                    } else {
                        action = 0;
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(0, true);
                    }
                }
                if (animState == 40) {
                    triggerSuperFlash();
                }
                if (animState == 43) {
                    getBox(1, collideA);
                    if (collideA[0] != collideA[2]) {
                        spawnChild(this, 8, 12);
                    }
                }
                break;
            case 53: {
                if (seqEnd) {
                    if (animState < 55) {
                        setSequence(animState + 1, true);
                    } else {
                        canAirAttack = false;
                        action = 8;
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(6, true);
                    }
                }
                if (animState == 44) {
                    triggerSuperFlash();
                    break;
                }
                // Kind 2's action 53 spawns shots at animation 46 (kind 8 animation 0), 49
                // (animation 8) and 53/55 (animation 9), with 4096 set so the body does not hit;
                // animation 50 marks it airborne.
                if (animState == 46) {
                    addFlags(4096);
                    getBox(1, collideA);
                    if (collideA[0] != collideA[2]) {
                        spawnChild(this, 8, 0);
                    }
                    break;
                }
                if (animState == 49) {
                    addFlags(4096);
                    getBox(1, collideA);
                    if (collideA[0] != collideA[2]) {
                        spawnChild(this, 8, 8);
                    }
                    break;
                }
                if (animState != 53 && animState != 55) {
                    if (animState == 50) {
                        addFlags(64);
                    }
                    break;
                }
                addFlags(4096);
                getBox(1, collideA);
                if (collideA[0] != collideA[2]) {
                    spawnChild(this, 8, 9);
                }
                break;
            }
            case 54: {
                if (seqEnd) {
                    if (animState < 63) {
                        setSequence(animState + 1, true);
                    } else {
                        action = 0;
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(0, true);
                    }
                }
                // Kind 2's action 54 spawns kind 8 animation 7 on every update with a non-empty
                // attack box, except during flash animation 56.
                if (animState == 56) {
                    triggerSuperFlash();
                    break;
                }
                getBox(1, collideA);
                if (collideA[0] != collideA[2]) {
                    spawnChild(this, 8, 7);
                }
                break;
            }
            case 55:
                if (seqEnd) {
                    if (animState < 38) {
                        setSequence(animState + 1, true);
                        break;
                    }
                    if (yPos < 71680) {
                        yPos = 71680;
                    }
                    action = 0;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(0, true);
                }
                break;
            case 56:
                if (seqEnd) {
                    action = 0;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(0, true);
                }
                break;
            case 57:
                if (seqEnd) {
                    clearFlag(4096);
                    if (animState < 45) {
                        setSequence(animState + 1, true);
                        break;
                    }
                    action = 0;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(0, true);
                    break;
                }
                if (animState == 41) {
                    triggerSuperFlash();
                }
                break;
            case 58:
                if (seqEnd) {
                    clearFlag(4096);
                    if (animState < 50) {
                        setSequence(animState + 1, true);
                        break;
                    }
                    action = 0;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(0, true);
                    break;
                }
                if (animState == 46) {
                    triggerSuperFlash();
                }
                break;
            case 59:
                if (seqEnd) {
                    clearFlag(4096);
                    if (animState < 57) {
                        setSequence(animState + 1, true);
                        break;
                    }
                    action = 0;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(0, true);
                    break;
                }
                if (animState == 51) {
                    triggerSuperFlash();
                }
                break;
            case 60:
                if (seqEnd) {
                    action = 0;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(0, true);
                }
                // Kind 4's special A fires kind 10 animation 0 while animation 35 has an attack
                // box.
                if (animState == 35) {
                    addFlags(4096);
                    getBox(1, collideA);
                    if (collideA[0] != collideA[2]) {
                        spawnChild(this, 10, 0);
                    }
                }
                break;
            case 61:
                if (seqEnd) {
                    action = 0;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(0, true);
                }
                break;
            case 62:
                if (seqEnd) {
                    if (animState < 42) {
                        setSequence(animState + 1, true);
                    } else {
                        canAirAttack = false;
                        action = 8;
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(6, true);
                    }
                }
                if (animState == 39) {
                    triggerSuperFlash();
                }
                break;
            case 63:
                if (seqEnd) {
                    if (animState < 46) {
                        setSequence(animState + 1, true);
                    } else {
                        action = 0;
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(0, true);
                    }
                }
                if (animState == 43) {
                    triggerSuperFlash();
                    break;
                }
                // Kind 4's action 63 fires kind 10 animation 3 during animation 45.
                if (animState == 45) {
                    addFlags(4096);
                    getBox(1, collideA);
                    if (collideA[0] != collideA[2]) {
                        spawnChild(this, 10, 3);
                    }
                }
                break;
            case 64:
                if (seqEnd) {
                    if (animState < 50) {
                        setSequence(animState + 1, true);
                    } else {
                        action = 0;
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(0, true);
                    }
                }
                if (animState == 47) {
                    triggerSuperFlash();
                }
                break;
            case 65:
                if (seqEnd) {
                    if (animState < 40) {
                        setSequence(animState + 1, true);
                        break;
                    }
                    canAirAttack = false;
                    action = 8;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(6, true);
                }
                break;
            case 66:
                if (seqEnd) {
                    action = 0;
                    setActionFlags(actionFlagMasks[action]);
                    setSequence(0, true);
                }
                break;
            case 67:
                if (seqEnd) {
                    if (animState < 42) {
                        setSequence(animState + 1, true);
                    } else {
                        action = 0;
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(0, true);
                    }
                }
                if (animState == 41) {
                    triggerSuperFlash();
                }
                if (animState == 42) {
                    addFlags(4096);
                    getBox(1, collideA);
                    if (collideA[0] != collideA[2]) {
                        // GameData.random(0, 1) + 1 picks kind 11 animation 1 or 2.
                        spawnChild(this, 11, GameData.random(0, 1) + 1);
                    }
                }
                break;
            case 68:
                if (seqEnd) {
                    if (animState < 45) {
                        setSequence(animState + 1, true);
                    } else {
                        action = 0;
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(0, true);
                    }
                }
                if (animState == 43) {
                    triggerSuperFlash();
                }
                break;
            case 69:
                if (seqEnd) {
                    if (animState < 52) {
                        setSequence(animState + 1, true);
                    } else {
                        action = 0;
                        setActionFlags(actionFlagMasks[action]);
                        setSequence(0, true);
                    }
                }
                if (animState == 46) {
                    triggerSuperFlash();
                }
                if (animState == 52) {
                    addFlags(4096);
                    getBox(1, collideA);
                    if (collideA[0] != collideA[2]) {
                        spawnChild(this, 11, GameData.random(0, 1) + 1);
                    }
                }
                break;
            default:
                break;
        }

        // 按动画帧触发音效
        if (GameCanvas.pendingSound == 0) {
            // A sound is queued only when none is pending. The loop does not stop at a match, so
            // the last row matching animation and sequence entry wins.
            switch (actorKind) {
                case 0:
                    for (byte i = 0; i < kind0Sounds.length; i++) {
                        if (animState == kind0Sounds[i][0] && curSeqNum == kind0Sounds[i][1]) {
                            GameCanvas.pendingSound = kind0Sounds[i][2];
                        }
                    }
                    break;
                case 1:
                    for (byte i = 0; i < kind1Sounds.length; i++) {
                        if (animState == kind1Sounds[i][0] && curSeqNum == kind1Sounds[i][1]) {
                            GameCanvas.pendingSound = kind1Sounds[i][2];
                        }
                    }
                    break;
                case 2:
                    for (byte i = 0; i < kind2Sounds.length; i++) {
                        if (animState == kind2Sounds[i][0] && curSeqNum == kind2Sounds[i][1]) {
                            GameCanvas.pendingSound = kind2Sounds[i][2];
                        }
                    }
                    break;
                case 3:
                    for (byte i = 0; i < kind3Sounds.length; i++) {
                        if (animState == kind3Sounds[i][0] && curSeqNum == kind3Sounds[i][1]) {
                            GameCanvas.pendingSound = kind3Sounds[i][2];
                        }
                    }
                    break;
                case 4:
                    for (byte i = 0; i < kind4Sounds.length; i++) {
                        if (animState == kind4Sounds[i][0] && curSeqNum == kind4Sounds[i][1]) {
                            GameCanvas.pendingSound = kind4Sounds[i][2];
                        }
                    }
                    break;
                case 5:
                    for (byte i = 0; i < kind5Sounds.length; i++) {
                        if (animState == kind5Sounds[i][0] && curSeqNum == kind5Sounds[i][1]) {
                            GameCanvas.pendingSound = kind5Sounds[i][2];
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // 空中攻击
        if (hasFlag(64) && !hasFlag(262144) && (action == 6 || action == 7 || action == 8 || action == 9 || action == 31)) {
            // Airborne fighters in jump or fall actions (6–9, 31) can attack once per jump.
            // Pressing key 512 or 1048576 while canAirAttack is true and 32768 is clear starts the
            // frame-scripted air attack; otherwise 2048 starts the air special.
            if (!GameCanvas.isJustPressed(this, 512) && !GameCanvas.isJustPressed(this, 1048576) || !canAirAttack) {
                if (GameCanvas.isJustPressed(this, 2048) && canAirAttack) {
                    chooseAttackC();
                }
            } else if (!hasFlag(32768)) {
                addFlags(16384);
                addFlags(8);
                canAirAttack = false;
                airAttackStep = 0;
                savedState = animState;
                // animState is set directly rather than through setSequence, so motion and life
                // carry on from the jump.
                animState = 34;
            }
        }
        if (hasFlag(16384)) {
            // Each update shows the next frame of the kind's row in place of the animation frame.
            // After the last one the saved animation resumes, and flag 32768 blocks another air
            // attack until setActionFlags replaces the flags.
            curFrame = airAttackFrames[getFrameGroup()][airAttackStep];
            airAttackStep++;
            if (airAttackStep >= airAttackFrames[getFrameGroup()].length) {
                animState = savedState;
                airAttackStep = 0;
                addFlags(32768);
                clearFlag(16384);
            }
        }

        // Modes 8 and 32 skip hit detection and use the simpler movement in the else branch.
        if (!GameCanvas.hasFlag(8) && !GameCanvas.hasFlag(32)) {
            opponent.getBox(0, collideA);
            // The opponent is hit when this fighter's attack box overlaps its hurt box and this
            // fighter does not have flag 4096.
            if (overlapsBox(collideA) && !hasFlag(4096)) {
                computeHitPoint(collideB, collideA);
                // Untouchable targets (256) are skipped entirely, with no push. Blocking targets
                // (128) only get effect 5, and guarding ones go through takeHit's guard branch.
                if (!opponent.hasFlag(256)) {
                    if (opponent.hasFlag(128)) {
                        create(18, 5, hitPoint[0] << 8, hitPoint[1] << 8, flipX);
                    } else if (opponent.hasFlag(16)) {
                        opponent.takeHit(this, collideB, collideA);
                    } else {
                        // A grounded target gets a spark, and is flagged airborne (launched) when
                        // this animation is listed in launchAnims; an airborne target gets only
                        // the spark. Either way it takes the hit and the hit shake is queued.
                        if (!opponent.hasFlag(64)) {
                            spawnHitSpark();
                            for (int i = 0; i < launchAnims[actorKind].length; i++) {
                                if (launchAnims[actorKind][i] == animState) {
                                    opponent.addFlags(64);
                                    break;
                                }
                            }
                        } else {
                            spawnHitSpark();
                        }
                        opponent.takeHit(this, collideB, collideA);
                        pendingHitShake = true;
                    }
                    // A connecting chain attack sets 1024, which is read when the chain step ends.
                    if (action == 28) {
                        addFlags(1024);
                    }
                    pushBack(this);
                }
            }
            boolean canScroll = true;
            // Flag 1 holds x. A guarding fighter slides only while the opponent's attack box still
            // overlaps its hurt box, and otherwise does not scroll the view.
            if (!hasFlag(1)) {
                if (hasFlag(16)) {
                    getBox(0, collideA);
                    if (!opponent.overlapsBox(collideA)) {
                        canScroll = false;
                    } else {
                        xPos += velX;
                    }
                } else {
                    xPos += velX;
                }
            }
            if (!hasFlag(2)) {
                yPos += velY;
            }
            // Acceleration is applied after the move, so this update used the previous velocity:
            // velY −1024 with accelY 128 rises 4 pixels, then velY becomes −896.
            velX += accelX;
            velY += accelY;
            // Above the ground the fighter is marked airborne; on the ground that flag is cleared
            // and the air attack allowed again, except in action 19.
            if (yPos < 71680) {
                addFlags(64);
            } else if (action != 19) {
                clearFlag(64);
                canAirAttack = true;
            }
            if (yPos > 71680) {
                yPos = 71680;
            }
            if (canScroll) {
                scrollView(opponent);
            }
        } else {
            // Facing is not updated in these modes, so back walk (2) and dash 17 flip the fighter
            // and become 1 and 16.
            if (action == 2) {
                flipX = !flipX;
                action = 1;
                setActionFlags(actionFlagMasks[action]);
                setSequence(1, true);
            } else if (action == 17) {
                flipX = !flipX;
                action = 16;
                setActionFlags(actionFlagMasks[action]);
                setSequence(13, true);
            }
            if (!hasFlag(1)) {
                xPos += velX;
                velX += accelX;
            }
            if (!hasFlag(2)) {
                yPos += velY;
                velY += accelY;
            }
            if (yPos < 71680) {
                addFlags(64);
            } else if (action != 19) {
                clearFlag(64);
                canAirAttack = true;
            }
            if (yPos > 71680) {
                yPos = 71680;
            }
            scrollView(opponent);
        }
        // Separation runs after movement, so both fighters end the update apart and inside the
        // view.
        separateFrom(opponent);
        // Fighters turn to face the opponent unless flag 32 is set. Most attack masks include 32,
        // so facing changes when idle, walking, guarding or in hit stun (21–23).
        if (!GameCanvas.hasFlag(8) && !GameCanvas.hasFlag(32) && !hasFlag(32)) {
            if (xPos < opponent.xPos) {
                flipX = false;
            } else {
                flipX = true;
            }
        }
        // While attacking (flag 8) or during the air attack (16384), this fighter gets mode 14 and
        // its opponent mode 13.
        if ((hasFlag(8) || hasFlag(16384)) && !GameCanvas.hasFlag(8) && !GameCanvas.hasFlag(32)) {
            mode = 14;
            if (this == player) {
                rival.mode = 13;
            } else {
                player.mode = 13;
            }
        }
        // Spawn events run last, so they see this update's animation and life.
        checkSpawnEvents();
    }

    /**
     * Replaces the whole AI mode with a single bit.
     */
    private void setAiFlag(int flag) {
        aiFlags = 0;
        aiFlags |= flag;
    }

    private static boolean hasAiFlag(int flag) {
        if ((aiFlags & flag) != 0) {
            return true;
        }
        return false;
    }

    private static void clearAiFlag(int flag) {
        aiFlags &= ~flag;
    }

    /**
     * Drives the rival's keys when mode 16 is off, starting each update from cleared AI keys.
     * Guard reactions and the step after a landing come first. Running modes come next: 1 holds a
     * key, 2 waits, 4 plays a combo, 8 is a jump attack, 16 an air attack. A new weighted choice
     * is made only when the fighter is idle.
     */
    private void updateAi() {
        if (this == rival && !GameCanvas.hasFlag(16)) {
            // AI keys are rebuilt from nothing each update; mode 1 keeps a key held by adding it
            // again every update.
            GameCanvas.clearKeyMasks();
            int kind = GameCanvas.charIndexB;
            // Distance in pixels. With range rows [0, 60) and [60, 999), 75 pixels gives range 1;
            // a distance in neither row gives 0.
            int distance = Math.abs(player.xPos - xPos) >> 8;
            int range = 0;
            for (int i = 0; i < 2; i++) {
                if (aiRanges[(kind << 1) + i][0] <= distance && aiRanges[(kind << 1) + i][1] > distance) {
                    range = i;
                    break;
                }
            }

            // 附近是否有来袭的飞行道具
            boolean danger;
            int j = GameCanvas.activeHead;
            while (true) {
                if (j < 0) {
                    danger = false;
                    break;
                }
                short next = GameCanvas.nextLinks[j];
                Actor other = GameCanvas.actorPool[j];
                if (other.hasFlag(131072) && other.ownerSlot != slot && Math.abs(other.xPos - xPos) >> 8 <= aiDangerRange) {
                    danger = true;
                    break;
                }
                j = next;
            }

            // Situation is 1 when a hostile projectile is near, 0 when the player is attacking and
            // 2 otherwise. The table index is situation + range × 3, so range 1 with danger reads
            // table 4.
            int situation;
            if (danger) {
                situation = 1;
            } else if (player.hasFlag(8)) {
                situation = 0;
            } else {
                situation = 2;
            }

            short[][] table = aiTables[kind][situation + range * 3];
            int choice = 0;
            // Weighted pick within this level's third: weights 30, 50 and 20 with a roll of 65
            // reach 30 and then 80, choosing the second row.
            int roll = GameData.random(0, 99);
            int perLevel = table.length / 3;
            int sum = 0;
            for (int i = aiLevel * perLevel; i < aiLevel * perLevel + perLevel; i++) {
                if ((sum += table[i][0]) >= roll) {
                    choice = i;
                    break;
                }
            }
            int entry = choice - aiLevel * perLevel;

            // At close range while idle or walking, and threatened by the player, the AI holds a
            // horizontal key for 10–25 updates with aiGuardChance[aiLevel] percent chance: key 4
            // when left of the player, 8 otherwise.
            if (isThreatened(player) && range == 0 && (action == 0 || action == 1 || action == 2) && GameData.random(0, 100) <= aiGuardChance[aiLevel]) {
                if (xPos < player.xPos) {
                    GameCanvas.addDownMask(4);
                    aiMoveKey = 4;
                } else {
                    GameCanvas.addDownMask(8);
                    aiMoveKey = 8;
                }
                startAiTimer(10, 25);
                setAiFlag(1);
                return;
            }
            // Right after landing from a knockdown (action 20) it holds the same key for 10
            // updates.
            if (action == 20) {
                if (xPos < player.xPos) {
                    GameCanvas.addDownMask(4);
                    aiMoveKey = 4;
                } else {
                    GameCanvas.addDownMask(8);
                    aiMoveKey = 8;
                }
                startAiTimer(10, 10);
                setAiFlag(1);
                return;
            }
            // Being in a hit state drops any running AI mode.
            if (hasFlag(262144)) {
                aiFlags = 0;
            }
            if (hasAiFlag(8)) {
                // Mode 8 presses key 512 once within 10 pixels (2560 = 10 << 8) of the player, and
                // landing (action 10) ends it.
                if (Math.abs(player.xPos - xPos) <= 2560) {
                    GameCanvas.addJustPressedMask(512);
                    aiFlags = 0;
                }
                if (action == 10) {
                    aiFlags = 0;
                    return;
                }
                return;
            }
            if (hasAiFlag(16)) {
                // Mode 16 presses 2048 at jump action 7, which starts the air special, and landing
                // ends it.
                if (action == 7) {
                    GameCanvas.addJustPressedMask(2048);
                    aiFlags = 0;
                }
                if (action == 10) {
                    aiFlags = 0;
                    return;
                }
                return;
            }
            if (hasAiFlag(4)) {
                // Combo mode continues only while the player is in a hit state or guarding, and
                // acts only when idle. Each step rolls its chance and presses its move, and a
                // failed roll ends the combo.
                if (!player.hasFlag(262144) && !player.hasFlag(16)) {
                    clearAiFlag(4);
                    return;
                }
                if (aiComboStep < (aiCombo.length - 2) / 2 && action == 0) {
                    if (GameData.random(0, 100) <= aiCombo[1 + (aiComboStep << 1) + 1]) {
                        short move = aiCombo[1 + ((aiComboStep << 1) + 2)];
                        if (move < 10) {
                            // Move codes below 10 press key 1 << (code + 4): code 7 gives 2048,
                            // code 9 gives 8192 and code 5 gives 512.
                            GameCanvas.addJustPressedMask(1 << move + 4);
                        } else {
                            switch (move) {
                                case 30:
                                    GameCanvas.addJustPressedMask(16384);
                                    break;
                                default:
                                    break;
                            }
                        }
                        aiComboStep++;
                        return;
                    }
                    clearAiFlag(4);
                    return;
                }
                return;
            }
            // Wait mode counts ticks up to aiTimerLimit without pressing anything.
            if (hasAiFlag(2)) {
                if (aiTimer >= aiTimerLimit) {
                    clearAiFlag(2);
                    return;
                }
                aiTimer++;
                return;
            }
            if (hasAiFlag(1)) {
                if (aiTimer >= aiTimerLimit) {
                    clearAiFlag(1);
                    return;
                }
                GameCanvas.addDownMask(aiMoveKey);
                aiTimer++;
                return;
            }
            // A new move is chosen only when idle. Codes 10–14 and 20–24 are mirrored pairs that
            // use each other's key for the same position relative to the player; 13/23 and 14/24
            // also enter modes 8 and 16.
            if (action == 0) {
                try {
                    if (table[entry][1] < 10) {
                        GameCanvas.addJustPressedMask(1 << 4 + table[entry][1]);
                        // A row with more than one entry becomes a combo whose follow-ups mode 4
                        // plays. comboActive is cleared so the chain starts from its first
                        // animation.
                        if (table[entry].length > 1) {
                            aiCombo = new short[table[entry].length];
                            System.arraycopy(table[entry], 0, aiCombo, 0, table[entry].length);
                            aiComboStep = 0;
                            comboActive = false;
                            setAiFlag(4);
                            return;
                        }
                        return;
                    }
                    switch (table[entry][1]) {
                        case 10:
                            if (xPos < player.xPos) {
                                GameCanvas.addDownMask(8);
                                aiMoveKey = 8;
                            } else {
                                GameCanvas.addDownMask(4);
                                aiMoveKey = 4;
                            }
                            // The hold time is drawn between the row's third and fourth values.
                            startAiTimer(table[entry][2], table[entry][3]);
                            setAiFlag(1);
                            return;
                        case 11:
                            if (xPos < player.xPos) {
                                GameCanvas.addDoubleTapMask(8);
                                return;
                            }
                            GameCanvas.addDoubleTapMask(4);
                            return;
                        case 12:
                            if (xPos < player.xPos) {
                                GameCanvas.addJustPressedMask(128);
                                return;
                            }
                            GameCanvas.addJustPressedMask(32);
                            return;
                        case 13:
                            if (xPos < player.xPos) {
                                GameCanvas.addJustPressedMask(128);
                            } else {
                                GameCanvas.addJustPressedMask(32);
                            }
                            setAiFlag(8);
                            return;
                        case 14:
                            if (xPos < player.xPos) {
                                GameCanvas.addJustPressedMask(128);
                            } else {
                                GameCanvas.addJustPressedMask(32);
                            }
                            setAiFlag(16);
                            return;
                        case 20:
                            if (xPos < player.xPos) {
                                GameCanvas.addDownMask(4);
                                aiMoveKey = 4;
                            } else {
                                GameCanvas.addDownMask(8);
                                aiMoveKey = 8;
                            }
                            startAiTimer(table[entry][2], table[entry][3]);
                            setAiFlag(1);
                            return;
                        case 21:
                            if (xPos < player.xPos) {
                                GameCanvas.addDoubleTapMask(4);
                                return;
                            }
                            GameCanvas.addDoubleTapMask(8);
                            return;
                        case 22:
                            if (xPos < player.xPos) {
                                GameCanvas.addJustPressedMask(32);
                                return;
                            }
                            GameCanvas.addJustPressedMask(128);
                            return;
                        case 23:
                            if (xPos < player.xPos) {
                                GameCanvas.addJustPressedMask(32);
                            } else {
                                GameCanvas.addJustPressedMask(128);
                            }
                            setAiFlag(8);
                            return;
                        case 24:
                            if (xPos < player.xPos) {
                                GameCanvas.addJustPressedMask(32);
                            } else {
                                GameCanvas.addJustPressedMask(128);
                            }
                            setAiFlag(16);
                            return;
                        // Code 30 presses 16384 and code 40 presses 32768, both stock supers; code
                        // 50 waits for a time drawn from aiWaitRange.
                        case 30:
                            GameCanvas.addJustPressedMask(16384);
                            return;
                        case 40:
                            GameCanvas.addJustPressedMask(32768);
                            return;
                        case 50:
                            startAiTimer(aiWaitRange[0], aiWaitRange[1]);
                            setAiFlag(2);
                            break;
                        default:
                            break;
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    /**
     * The limit is drawn by GameData.random between min and max.
     */
    private static void startAiTimer(int min, int max) {
        aiTimer = 0;
        aiTimerLimit = GameData.random(min, max);
    }

    /**
     * Never true in modes 8 or 32. It is true when the target is attacking (flag 8) or in its
     * combo window. Otherwise it is true when a projectile this actor did not fire heads toward
     * it, judged by the side its owner stands on and the projectile's velX sign: an owner at
     * higher x with negative velX counts.
     */
    private boolean isThreatened(Actor target) {
        if (!GameCanvas.hasFlag(8) && !GameCanvas.hasFlag(32)) {
            if (!target.hasFlag(8) && !target.comboActive) {
                short next;
                for (int j = GameCanvas.activeHead; j >= 0; j = next) {
                    next = GameCanvas.nextLinks[j];
                    Actor other = GameCanvas.actorPool[j];
                    if (other.hasFlag(131072) && slot != other.ownerSlot) {
                        if (GameCanvas.actorPool[other.ownerSlot].xPos > xPos && other.velX < 0) {
                            return true;
                        }
                        if (GameCanvas.actorPool[other.ownerSlot].xPos < xPos && other.velX > 0) {
                            return true;
                        }
                    }
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Starts the super freeze only when the current frame has a real attack box; an empty box
     * collapses to the actor's own pixel position, which the four checks reject. Spawns effect 8
     * at the box and effect 11 at the view centre on row 160 (40960 = 160 << 8). Setting seqEnd
     * makes the move chain step to its next animation on the first fighter update after the
     * freeze, since fighters are not updated while superFreeze is set.
     */
    private void triggerSuperFlash() {
        getBox(1, collideA);
        if (collideA[0] != xPos >> 8 && collideA[1] != yPos >> 8 && collideA[2] != xPos >> 8 && collideA[3] != yPos >> 8) {
            create(18, 8, collideA[0] << 8, collideA[1] << 8, flipX);
            create(18, 11, GameCanvas.baseX + 120 << 8, 40960, flipX);
            superFreeze = true;
            seqEnd = true;
        }
    }

    /**
     * Applies a hit. A target that is neither guarding nor blocking changes action and loses hit
     * points; a guarding (16) or blocking (128) target loses guard instead.
     */
    private void takeHit(Actor attacker, short[] attackerBox, short[] targetBox) {
        if (!hasFlag(16) && !hasFlag(128)) {
            // Airborne targets are launched (action 18, animation 17) and turned to face the
            // attacker, or the fighter that fired the projectile.
            if (hasFlag(64)) {
                this.action = 18;
                setActionFlags(actionFlagMasks[this.action]);
                if (isFighterKind(attacker.actorKind)) {
                    if (attacker.xPos < xPos) {
                        flipX = true;
                    } else {
                        flipX = false;
                    }
                } else if (GameCanvas.actorPool[attacker.ownerSlot].xPos < xPos) {
                    flipX = true;
                } else {
                    flipX = false;
                }
                setSequence(17, true);
            } else if (this.action == 21) {
                this.action = 22;
                setActionFlags(actionFlagMasks[this.action]);
                setSequence(16, true);
            } else {
                this.action = 21;
                setActionFlags(actionFlagMasks[this.action]);
                setSequence(15, true);
            }
            // GameCanvas.registerHit is told of every hit that reaches this branch.
            GameCanvas.registerHit(this);
            // Modes 2 and 256 skip damage and power gain.
            if (!GameCanvas.hasFlag(2) && !GameCanvas.hasFlag(256)) {
                if (this == player) {
                    // Damage is the other side's attack stat minus this side's defence plus the
                    // table damage, with at least 1. Attack 5, defence 3 and table 12 give 14;
                    // attack 0, defence 8 and table 2 give 1.
                    int base = fighterStats[1][0] - fighterStats[0][1];
                    int damage;
                    if (isFighterKind(attacker.actorKind)) {
                        damage = base + attacker.bodyAttackDamage();
                    } else {
                        damage = base + attacker.projectileDamage();
                    }
                    if (damage <= 0) {
                        damage = 1;
                    }
                    roundState[0] -= damage;
                    // Hit points are clamped at 0, and knockOut decides the round.
                    if (roundState[0] <= 0) {
                        roundState[0] = 0;
                        knockOut(attacker);
                    }
                } else if (this == rival) {
                    int base = fighterStats[0][0] - fighterStats[1][1];
                    int damage;
                    if (isFighterKind(attacker.actorKind)) {
                        damage = base + attacker.bodyAttackDamage();
                    } else {
                        damage = base + attacker.projectileDamage();
                    }
                    if (damage <= 0) {
                        damage = 1;
                    }
                    roundState[1] -= damage;
                    if (roundState[1] <= 0) {
                        roundState[1] = 0;
                        knockOut(attacker);
                    }
                }
                // The defender gains powerGainOnHit and the attacker powerGainOnStrike.
                gainPower(powerGainOnHit);
                attacker.gainPower(powerGainOnStrike);
            }
            return;
        }
        // 防御中：扣除防御值
        attacker.computeHitPoint(attackerBox, targetBox);
        // Guard loses the table damage, with no stats applied. Targets other than the player and
        // rival take nothing. Reaching 0 while guarding breaks the guard (action 34, effect 6)
        // and refills it to maxGuard.
        int index;
        if (this == player) {
            index = 13;
        } else {
            if (this != rival) {
                return;
            }
            index = 14;
        }
        if (isFighterKind(attacker.actorKind)) {
            roundState[index] -= attacker.bodyAttackDamage();
        } else {
            roundState[index] -= attacker.projectileDamage();
        }
        if (roundState[index] <= 0 && hasFlag(16)) {
            this.action = 34;
            setActionFlags(actionFlagMasks[this.action]);
            setSequence(12, true);
            create(18, 6, hitPoint[0] << 8, hitPoint[1] << 8, flipX);
            roundState[index] = (short) maxGuard;
            return;
        }
        // A blocked hit that does not break the guard shows effect 5 at hitPoint, computed with
        // the attacker's facing above.
        create(18, 5, hitPoint[0] << 8, hitPoint[1] << 8, flipX);
    }

    /**
     * x is the midpoint between the attack box's leading edge and the target's facing edge, and y
     * is the middle of the attack box. An attack right edge of 150 and a target left edge of 140
     * give 145; an attack top of 100 and bottom of 120 give 110.
     */
    private void computeHitPoint(short[] attackBox, short[] targetBox) {
        if (flipX) {
            hitPoint[0] = (short) (attackBox[0] + targetBox[2] >> 1);
        } else {
            hitPoint[0] = (short) (attackBox[2] + targetBox[0] >> 1);
        }
        hitPoint[1] = (short) (attackBox[1] + attackBox[3] >> 1);
    }

    /**
     * Multi-hit moves do not push: kind 1 action 49, kind 2 actions 52 and 53, and kind 5 actions
     * 67–69. Airborne targets are not pushed either.
     */
    private void pushBack(Actor target) {
        switch (actorKind) {
            case 1:
                if (action == 49) {
                    return;
                }
                break;
            case 2:
                if (action != 53 && action != 52) {
                    break;
                }
                return;
            case 5:
                if (action != 69 && action != 67 && action != 68) {
                    break;
                }
                return;
            default:
                break;
        }
        if (target.hasFlag(64)) {
            return;
        }
        target.getBox(0, collideA);
        // An unmirrored target moves toward lower x by pushDistance, and if its hurt box would
        // pass stage x 0 it moves back by the overshoot: a push of 6 with the box's left edge at 3
        // ends at 0, a net 3 pixels. Mirrored targets move the other way, limited by
        // GameCanvas.stageWidth.
        if (!target.flipX) {
            target.xPos -= pushDistance << 8;
            collideA[0] -= pushDistance;
            if (collideA[0] < 0) {
                target.xPos += -collideA[0] << 8;
            }
        } else {
            target.xPos += pushDistance << 8;
            collideA[2] += pushDistance;
            if (collideA[2] > GameCanvas.stageWidth) {
                target.xPos -= collideA[2] - GameCanvas.stageWidth << 8;
            }
        }
    }

    /**
     * Only the first knockout of a round sets the winner (0 for the player side, 1 for the
     * rival side, with projectiles credited to their owner) and counts the win.
     */
    private void knockOut(Actor attacker) {
        // The loser is launched (action 18, animation 17) facing the attacker, or the fighter that
        // fired the projectile.
        action = 18;
        setActionFlags(actionFlagMasks[action]);
        if (isFighterKind(attacker.actorKind)) {
            if (attacker.xPos < xPos) {
                flipX = true;
            } else {
                flipX = false;
            }
        } else if (GameCanvas.actorPool[attacker.ownerSlot].xPos < xPos) {
            flipX = true;
        } else {
            flipX = false;
        }
        setSequence(17, true);
        if (!GameCanvas.roundOver) {
            if (isFighterKind(attacker.actorKind)) {
                if (attacker == player) {
                    GameCanvas.roundResult = 0;
                    roundState[15]++;
                } else {
                    GameCanvas.roundResult = 1;
                    roundState[16]++;
                }
            } else if (GameCanvas.actorPool[attacker.ownerSlot] == player) {
                GameCanvas.roundResult = 0;
                roundState[15]++;
            } else {
                GameCanvas.roundResult = 1;
                roundState[16]++;
            }
            // GameCanvas.startScript runs once per round, at the first knockout.
            GameCanvas.startScript();
        }
    }

    private int getFrameGroup() {
        return actorKind;
    }

    static boolean isFighterKind(int actorKind) {
        if ((actorKind >= 0) && (actorKind <= 5)) {
            return true;
        }
        return false;
    }

    /**
     * Moves the camera with a fighter that is within 80 pixels of the view edge it is moving
     * toward, clamped to the stage range 0 to stageWidth − 240. The camera moves by velX >> 8
     * pixels, which rounds down: velX −300 moves it 2 pixels left.
     */
    private void scrollView(Actor opponent) {
        if (velX < 0) {
            // 移至左侧
            getBox(0, collideA);

            if (((xPos >> 8) - GameCanvas.baseX) < 80) {
                GameCanvas.baseX += (velX >> 8);
                // If the fighter's box passes stage x 0, the fighter is pushed back in and the
                // camera pinned at 0.
                if ((collideA[0]) < 0) {
                    // adjust to be on screen
                    xPos += -collideA[0] << 8;
                    GameCanvas.baseX = 0;
                } else if (GameCanvas.baseX < 0) {
                    GameCanvas.baseX = 0;
                }

                // In combat modes the camera is pulled back so the opponent's far edge stays in
                // view, and this fighter is pushed in if that leaves it outside.
                if (!(GameCanvas.hasFlag(8) || GameCanvas.hasFlag(32))) {
                    opponent.getBox(0, collideB);

                    if (collideB[2] > (GameCanvas.baseX + 240)) {
                        int shift = collideB[2] - (GameCanvas.baseX + 240);
                        GameCanvas.baseX += shift;

                        if ((collideA[0]) < GameCanvas.baseX) {
                            xPos += (GameCanvas.baseX - collideA[0]) << 8;
                        }
                    }
                }
            }

        } else if (velX > 0) {
            // 移至右侧
            getBox(0, collideA);

            if (((xPos >> 8) - (GameCanvas.baseX + 240)) > -80) {
                GameCanvas.baseX += (velX >> 8);

                // With a stage width of 480, baseX is limited to 240.
                if (collideA[2] > GameCanvas.stageWidth) {
                    // adjust to be on screen
                    xPos -= (collideA[2] - GameCanvas.stageWidth) << 8;
                    GameCanvas.baseX = GameCanvas.stageWidth - 240;
                } else if ((GameCanvas.baseX + 240) > GameCanvas.stageWidth) {
                    GameCanvas.baseX = GameCanvas.stageWidth - 240;
                }

                if (!(GameCanvas.hasFlag(8) || GameCanvas.hasFlag(32))) {
                    opponent.getBox(0, collideB);

                    if (collideB[0] < GameCanvas.baseX) {
                        int shift = GameCanvas.baseX - collideB[0];
                        GameCanvas.baseX -= shift;
                        if (collideA[2] > (GameCanvas.baseX + 240)) {
                            xPos -= (shift) << 8;
                        }
                    }
                }
            }
        }
    }

    /**
     * Relies on separateFrom's boxes: collideA is the other fighter's hurt box and collideB this
     * one's. The other moves toward higher x by the overlap; at the stage edge it stops there and
     * this fighter takes the rest. With this box's right edge at 110 and the other's box at
     * 100–475 on a 480 stage, the other moves 5 and this one 5 back.
     */
    private void snapRight(Actor other) {
        int overlap = (collideB[2] - collideA[0]);
        if ((collideA[2] + overlap) > GameCanvas.stageWidth) {
            other.xPos += (GameCanvas.stageWidth - collideA[2]) << 8;
            this.xPos -= (collideA[2] + overlap - GameCanvas.stageWidth) << 8;
        } else {
            other.xPos += overlap << 8;
        }
    }

    /**
     * Mirror of snapRight: the other moves toward lower x by the overlap, and if its left edge
     * would pass 0 it stops at 0 and this fighter moves right by the remainder.
     */
    private void snapLeft(Actor other) {
        int overlap = (collideA[2] - collideB[0]);
        if ((collideA[0] - overlap) < 0) {
            other.xPos -= (collideA[0]) << 8;
            this.xPos += Math.abs((collideA[0] - overlap) << 8);
        } else {
            other.xPos -= overlap << 8;
        }
    }

    /**
     * 把两个精灵推开，使它们不重叠，并保持在屏幕内。
     */
    private void separateFrom(Actor other) {
        if (!(GameCanvas.hasFlag(8) || GameCanvas.hasFlag(32))) {
            // If either fighter has flag 512 (dashes and some supers), they are allowed to
            // overlap.
            if (hasFlag(512) || other.hasFlag(512))
                return;

            other.getBox(0, collideA);

            boolean collision;

            // Only two non-empty hurt boxes that strictly overlap count as a collision.
            if ((collideA[0] != collideA[2]) || (collideA[1] != collideA[3])) {
                getBox(0, collideB);

                if (((collideB[0] != collideB[2]) || (collideB[1] != collideB[3])) &&
                        (collideB[0] < collideA[2]) &&
                        (collideB[1] < collideA[3]) &&
                        (collideB[2] > collideA[0]) &&
                        (collideB[3] > collideA[1])) {
                    collision = true;
                } else {
                    collision = false;
                }
            } else {
                collision = false;
            }

            if (collision) {
                getBox(0, collideB);

                // A moving fighter pushes the other out of its way, in the direction given by
                // their positions; a still fighter moves itself away from the other's centre.
                if (velX < 0) {
                    if (xPos > other.xPos) {
                        snapLeft(other);
                    } else {
                        snapRight(other);
                    }
                } else if (velX > 0) {
                    if (xPos < other.xPos) {
                        snapRight(other);
                    } else {
                        snapLeft(other);
                    }
                } else if (centerX(collideB) < centerX(collideA)) {
                    // When its centre is left of the other's, this fighter moves toward lower x by
                    // the overlap. At stage edge 0 it stops there and the other is pushed right by
                    // the shortfall.
                    int overlap = (collideB[2] - collideA[0]);
                    if ((collideB[0] - overlap) < 0) {
                        other.xPos -= (collideB[0] - overlap) << 8;
                        this.xPos -= collideB[0] << 8;
                    } else {
                        this.xPos -= overlap << 8;
                    }
                } else if (centerX(collideB) > centerX(collideA)) {
                    int overlap = (collideA[2] - collideB[0]);
                    if ((collideB[2] + overlap) > GameCanvas.stageWidth) {
                        this.xPos += (GameCanvas.stageWidth - collideB[2]) << 8;
                        other.xPos -= (collideB[2] + overlap - GameCanvas.stageWidth) << 8;
                    } else {
                        this.xPos += overlap << 8;
                    }
                } else {
                    if (collideB[0] == 0) {
                        other.xPos += 1 << 8;
                    } else if (collideA[0] == 0) {
                        this.xPos += 1 << 8;
                    } else if (collideB[2] == GameCanvas.stageWidth) {
                        other.xPos -= 1 << 8;
                    } else {
                        this.xPos -= 1 << 8;
                    }

                    // 重新评估
                    separateFrom(other);
                }
            }
        } else {
            // Outside combat modes, an untouchable fighter skips the view clamp once the round is
            // over.
            if (hasFlag(256) && GameCanvas.roundOver)
                return;

            getBox(0, collideA);
        }

        //keep on screen
        getBox(0, collideA);

        // Every fighter update ends with the hurt box clamped inside the view, baseX to baseX +
        // 240.
        if (collideA[0] < GameCanvas.baseX) {
            xPos += (GameCanvas.baseX - collideA[0]) << 8;
        }
        if (collideA[2] > (GameCanvas.baseX + 240)) {
            xPos -= (collideA[2] - (GameCanvas.baseX + 240)) << 8;
        }
    }

    /**
     * Box 10 to 21 gives (11 >> 1) + 10 = 15.
     */
    private static int centerX(short[] a) {
        return (a[2] - a[0] >> 1) + a[0];
    }

    /**
     * Only the player and the rival can pass, each with its own gate.
     */
    private static boolean canSpawnFor(Actor a) {
        if (a == player && spawnGateOpen[0]) {
            return true;
        }
        if (a == rival && spawnGateOpen[1]) {
            return true;
        }
        return false;
    }

    /**
     * Spawns at collideA's top-left, so callers fill collideA with the attack box just before.
     * Closes the gate of the given fighter's side; any fighter other than the player counts as the
     * rival side.
     */
    private Actor spawnChild(Actor owner, int type, int animset) {
        Actor child = create(type, animset, collideA[0] << 8, collideA[1] << 8, flipX);
        child.ownerSlot = owner.slot;

        if (owner == player) {
            spawnGateOpen[0] = false;
        } else {
            spawnGateOpen[1] = false;
        }
        return child;
    }

    /**
     * Reopens the gate of the owner's side; any owner other than the player counts as the
     * rival.
     */
    private static void releaseSlot(Actor a) {
        Actor owner = GameCanvas.actorPool[a.ownerSlot];
        if (owner == player) {
            spawnGateOpen[0] = true;
            return;
        }
        spawnGateOpen[1] = true;
    }

    /**
     * Tests this actor's attack box against b with strict inequalities, so touching edges do not
     * count: an attack right edge of 120 against a box starting at 120 is no hit. A box counts as
     * empty only when both its width and height are zero. Leaves this actor's attack box in
     * collideB for the caller.
     */
    private boolean overlapsBox(short[] b) {
        if ((b[0] == b[2]) && (b[1] == b[3]))
            return false;

        getBox(1, collideB);
        if ((collideB[0] == collideB[2]) && (collideB[1] == collideB[3]))
            return false;

        if ((collideB[0] >= b[2]) || (collideB[1] >= b[3]) || (collideB[2] <= b[0]) || (collideB[3] <= b[1]))
            return false;

        return true;
    }
}
