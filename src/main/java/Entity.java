/*
 * Models every moving object on the course. kind picks the role: 0 reads the keys, 1 is a paced
 * racer, 2 is lane traffic that spawns itself ahead of or behind the player, 3 shadows the
 * key-driven bike, and 4 draws a standing object and its knock-away animation. Each frame,
 * update(dt) runs the kind's input or AI logic. updateMotion and advance then turn velocity into
 * lap, segment and offset, and checkCollisions, collide and hit resolve contacts. project(view)
 * next maps the track position to screen coordinates for draw. Many fields are static and shared
 * with GameScreen, so the order in which entities update changes what each one sees.
 */
import javax.microedition.lcdui.Graphics;

/**
 * steerDir, the effect state, the trail ring and most timers are static, so they belong to the
 * single key-driven bike. overlaps, collide, findOpening, checkCollisions and updateMotion still
 * index every entity's hitOffsets with that same static steerDir.
 */
final class Entity {
  /**
   * Chooses the branch in update, draw, drawCrash and the collision responses. The no-argument
   * constructor's -1 matches no case, so such an entity draws nothing and skips every
   * kind-specific part of update.
   */
  int              kind;
  /**
   * Inactive entities are rejected by collide on either side and skip most of update. Traffic, the
   * follower and the standing obstacle clear it to despawn and set it again when they are placed.
   */
  boolean          active;
  private int      hitPoints;
  /**
   * Its meaning depends on kind. For traffic, 0 is cruising, 1 is swerving after a hit, 2 and 3
   * are crashed and 5 is gone. For the follower it is the 1-3 state machine, and for the standing
   * object 0 is waiting, 1 has crashed the player and 2 is flying off. reset sets -1.
   */
  int              state;
  /**
   * Travel direction flag. collide's probe window, sideOf, findOpening and the sideways shifts in
   * avoid reverse their sense when it differs from the other entity or from the player.
   */
  private boolean  isOncoming;
  int              lane;
  /**
   * Entries 1..9 are half widths, read as [5 + steerDir] for the left edge and [5 - steerDir] for
   * the right, so steerDir must stay within -4..4. Entry 11 is the body length used by collide and
   * the AI distance checks.
   */
  int[]            hitOffsets;
  /**
   * Base coasting deceleration. updateMotion scales it by edge grip and slope, and for kinds 1 and
   * 3 also by decayPercent.
   */
  int              decelRate;
  /**
   * Tilt change per unit of dt while a steer key is held. Edge drag cuts it, and it doubles while
   * bouncing.
   */
  int              turnRate;
  /**
   * Ceiling for bounce speed below phase 3 and for the decay branch. Racer targets are clamped to
   * it, and updateShake divides by it.
   */
  int              maxVelocity;
  /**
   * Ascending speed-band limits indexed by speedBand. The last entry is the unboosted top speed,
   * which boost phases replace with boostCapLow, boostCapMid or boostCapHigh when they compute
   * targetVelocity.
   */
  int[]            thresholds;
  /**
   * Per-band divisor of the band width in updateMotion's acceleration. A larger value makes that
   * band slower to climb.
   */
  int[]            thresholdScale;
  /**
   * Kept in 1..thresholds.length - 1 by the climb and fall loops in update, so
   * thresholds[speedBand - 1] is the band's floor.
   */
  int              speedBand;
  int              paletteIndex;
  int              sheetIndex;
  /**
   * 0 brakes toward zero, 1 is the locked start with input masked, 2 is normal driving, and 3-5
   * are the boost levels set by setPhase. A full crash drops it back to 2.
   */
  int              phase;
  /**
   * Forward speed in the scale of GameScreen.toAngleFixed. Each step, fixedMul(speed, dt) / (10 *
   * fixedOne / 1024) of it becomes track distance, with 1024 per segment.
   */
  int              velocity;
  /**
   * Speed caps for boost phases 3, 4 and 5. Racers and the follower use the player's boostCapLow
   * as their pace ceiling.
   */
  int              boostCapLow;
  int              boostCapMid;
  int              boostCapHigh;
  /**
   * Speed that updateMotion accelerates or slows toward. Zero selects the decay branch. A negative
   * value on traffic marks it as oncoming for drawing.
   */
  int              targetVelocity;
  /**
   * Change applied to velocity in the last motion step. update compares velocity with velocity -
   * velocityDelta to decide whether the speed readout needs redrawing.
   */
  private int      velocityDelta;
  /**
   * Forward distance of the last motion step, in 1/1024-segment units. The follower copies the
   * player's value to ride exactly level.
   */
  private int      moveDelta;
  /**
   * Heading angle that updateMotion uses to split movement into sideways and forward parts. During
   * a bounce it instead holds small markers from -2 to 2 that pick the sideways drift rate.
   */
  int              tilt;
  /**
   * Angle that the camera value GameScreen.ammoCount is pulled toward. The bike's lean frame comes
   * from the difference between the two.
   */
  private int      tiltTarget;
  /**
   * -1, 0 or 1 from the left and right keys this frame. Zero lets updateCamera relax tiltTarget
   * back toward the camera.
   */
  private int      tiltDir;
  /**
   * Sideways velocity in 12-bit fixed point. Traffic adds fixedToInt(momentum * dt) to posX each
   * frame. A full crash points it back toward posX 0.
   */
  int              momentum;
  /**
   * -1 or 1 while a bounce along a curve is running, 0 otherwise. The sign records which key and
   * which curve direction started it.
   */
  int              bounceState;
  /**
   * True during the first part of a bounce, while tiltTarget still climbs toward the curve.
   */
  private boolean  bouncing;
  /**
   * Set once tiltTarget starts easing toward the next segment's curve. From then until the bounce
   * ends, the player's fine adjustment is skipped.
   */
  private boolean  pending;
  /**
   * Time a steer key has been held. Past 3000 in rain or 4000 otherwise, on a curved segment, it
   * starts a bounce without the jump keys.
   */
  private long     dwell;
  /**
   * Track position is lap, segment and offset. advance keeps offset in 0..1023, wraps segment at
   * GameScreen.segmentCount and carries into lap.
   */
  int              segment;
  /**
   * Position at the start of the last motion step. collide compares the old and new gaps to tell a
   * crossing from a contact, and the object scans run only when segment changed.
   */
  private int      prevSegment;
  /**
   * Lateral position, 0 at the road centre. It is limited by leftBound, rightBound and the
   * shoulder.
   */
  int              posX;
  private int      prevX;
  /**
   * Sideways push after a side kick. update moves posX 20 per frame and shrinks the value by 20,
   * so 100 moves 100 units over five frames.
   */
  private int      kickSpeed;
  int              offset;
  private int      prevOffset;
  /**
   * Height above the ground, where 0 means grounded. Trails, pickups, bounce starts and wall hits
   * act only when it is 0.
   */
  int              airHeight;
  /**
   * Highest airHeight of the current jump, used to scale the landing shake.
   */
  private int      peakAir;
  int              takeoffSegment;
  int              takeoffOffset;
  int              lap;
  private int      prevLap;
  /**
   * Written by project. screenX and screenY place the sprite, screenYBase keeps the ground point
   * so the shadow stays down while the sprite rises, and scale is the 12-bit size factor.
   */
  int              screenX;
  int              screenY;
  private int      screenYBase;
  private int      scale;
  /**
   * Segment pitch after the last move, compared with the pitch before it to detect take-off.
   * updateHarrow reuses it as a distance ahead of the player.
   */
  private int      groundSlope;
  /**
   * Vertical speed in 12-bit fixed point, reduced by dt * 2200 on each airborne step.
   */
  private int      vertVel;
  /**
   * True only for the motion step that touched down. update reads it right after updateMotion for
   * the landing effects.
   */
  private boolean  landed;
  /**
   * 0 on the road, 1 when the hitbox crosses an edge and 2 when it is fully past it. slideDir, 1
   * left and 2 right, selects the edge region whose regionData supplies drag, penalty, grip and
   * surface.
   */
  private int      slide;
  private int      slideDir;
  /**
   * Set by every hit. It stops the follower from matching speed and makes traffic react. It clears
   * when stunTimer runs out.
   */
  boolean          stunned;
  /**
   * Counts down by dt. Crashes start it at SpeedConstants.two, and drawCrash picks its stage from
   * what is left.
   */
  int              stunTimer;
  boolean          crashed;
  /**
   * For the follower, the delay before it aims straight at the player, and the stopping time in
   * state 3.
   */
  int              waitTimer;
  /**
   * Segment where avoid planned its sideways move, or -1 when no plan is active.
   */
  private int      avoidSegment = 0;
  /**
   * Entity that avoid is steering around or following. It persists between calls and is dropped
   * once it is left behind.
   */
  private Entity   target = null;
  /**
   * Persists between frames. In the race modes, updateAI holds the current speed while it is not
   * -1.
   */
  private int      targetMode = -1;
  /**
   * Time left in the current boost level. Phase returns to 2 when it runs out.
   */
  int              boostTimer;
  /**
   * Per-entity bonus, cleared on steering, braking, boost expiry and crashes. It is separate from
   * the shared GameScreen.bonus that pays for boosts.
   */
  int              bonus;
  /**
   * While positive, steering, jump and boost input are masked and sideways motion is frozen. It is
   * set after landings and on shoves that involve a held steer key.
   */
  private int      blockTimer;
  /**
   * Cooldown after a wall hit. While it is positive, advance adds no curve sway, and any steer or
   * jump input ends it early.
   */
  private int      wallHitTimer;
  /**
   * Paces the automatic weaving while GameScreen.paused is set.
   */
  static int       finishSteerTimer;
  /**
   * Lean step of the key-driven bike, -4..4, which is also its frame offset (4 + steerDir). There
   * is one value for all entities.
   */
  static int       steerDir;
  /**
   * Frame index of the two-frame overlay painted in draw, where 2 means idle. hornCharge grants
   * extra restarts in lightning.
   */
  private static int hornCount;
  private static int hornCharge;
  /**
   * steerDir of the previous frame. It limits the lean to one step of change per frame and lets
   * draw detect a side-to-side reversal.
   */
  private static int lastSteer;
  /**
   * Pixel jitter added to the bike's y in draw, refreshed by updateShake on its own timer.
   */
  private static int shakeOffset;
  private static int shakeTimer;
  static int       oncomingLaneTimer;
  static int       speedBonusTimer;
  static int       scoreTimer;
  static int       brakeTimer;
  /**
   * Set when a bounce ends and counted down while accelerating.
   */
  private static int recoveryTimer;
  /**
   * Countdown for the flash painted behind the bike after a boost.
   */
  static int       boostFlash;
  /**
   * Current one-shot effect animation, -1 for none. effectPriority is compared so that the lower
   * number wins.
   */
  private static int effectId;
  static int       effectTime;
  private static int effectDuration;
  private static boolean effectLoop;
  private static int effectPriority;
  /**
   * -1 when idle. Otherwise it is the next frame of the spark animation drawn at the bike's anchor
   * points 0 and 1.
   */
  private static int sparkFrame;
  /**
   * Time spent in the current AI mode, compared with the mode time limits in updateAI.
   */
  int              modeTimer;
  /**
   * 0 is the leader. The AI code also uses it directly as an index into GameScreen.actors.
   */
  int              racePosition;
  /**
   * rearFrame and sideFrame are the racer's back and side sprites set by spawn. viewFrame
   * remembers the last choice for the hysteresis in draw. The crash frames are drawn mid-crash and
   * at its end.
   */
  private int      rearFrame;
  private int      sideFrame;
  private int      crashMidFrame;
  private int      crashEndFrame;
  private int      viewFrame;
  /**
   * Values from rivalStats. In rain the racer keeps rainGrip percent of its limit, speedPercent
   * scales its target, decayPercent scales its coasting loss, and variance is the chance of speed
   * jitter.
   */
  private int      rainGrip;
  private int      variance;
  private int      speedPercent;
  private int      decayPercent;
  /**
   * Sheets for the key-driven bike, shared by all entities. When gearSprite is null the gear layer
   * is skipped.
   */
  static SpriteSheet bikeSprite = null;
  static SpriteSheet riderSprite = null;
  static SpriteSheet gearSprite = null;
  static SpriteSheet effectSprite = null;
  static SpriteSheet shadowSprite = null;
  /**
   * Set by walls and by type-3 pickups to end a bounce on the next update.
   */
  static boolean   bounceAbort;
  // collision modes applied to {other, self}
  private static int[][] hitModes = {
      {4, 128}, {256, 514}, {2, 256}, {128, 516},
      {4, 2}, {256, 514}, {2, 4}, {128, 516}};
  /**
   * Racer mode: 0 runs only updateAI, 1 rushes, 2 follows, 3 chases, 4 blocks and 5 cruises. -1
   * means no mode has been set.
   */
  private int      aiMode = -1;
  /**
   * Ring of five puffs holding the remaining life, the starting life and the screen point each
   * puff was emitted at.
   */
  private static int[] trailLife = new int[5];
  private static int[] trailMax = new int[5];
  private static int[] trailX = new int[5];
  private static int[] trailY = new int[5];
  private static int trailTimer = 0;
  private static int trailIndex = 0;
  // per surface: main colour, edge colour, particle frame, dust type
  private static int[][] trailStyles = {
      {10649185, 12226669, 74, 4},
      {3685657, 5330215, 76, 7},
      {5263440, 4210752, 73, -1},
      {10649185, 12226669, 77, 1},
      {3685657, 5330215, 75, 4},
      {3685657, 5330215, 78, 10},
      {10649185, 12226669, 74, -1}};
  /**
   * Hysteresis bands for choosing a racer's rear or side view, widened by 10 per row ahead in
   * draw. They are computed once when the class initialises, so GameScreen.laneWidth must be set
   * before Entity is first used.
   */
  private static int nearRange = GameScreen.laneWidth - (GameScreen.laneWidth >> 3);
  private static int midRange = GameScreen.laneWidth;
  private static int farRange = GameScreen.laneWidth + (GameScreen.laneWidth >> 3);
  // per rival slot: variance, rain grip, speed percent, decay percent
  private static int[] rivalStats = {
      0, 100, 88, 93, 0, 100, 88, 93,
      0, 100, 75, 93, 0, 100, 75, 93,
      0, 100, 60, 95, 0, 100, 60, 95,
      0, 100, 50, 95};

  /**
   * Creates an entity of the given kind. Position, speed and the crash and AI state are set later
   * by reset and spawn.
   */
  Entity(int kind) {
    this.kind = kind;
  }

  Entity() {
    kind = -1;
  }

  /**
   * Lateral overlap test. Equal posX always counts as overlapping. Otherwise the pair overlaps if
   * their left-right order swapped since the last step, or if their extents meet. For example, x
   * 100 with left 30 against otherX 50 with otherRight 40 gives 70 < 90, which is an overlap.
   */
  private boolean overlaps(Entity other) {
    int left = hitOffsets[5 + steerDir];
    int right = hitOffsets[5 - steerDir];
    int otherLeft = other.hitOffsets[5 + steerDir];
    int otherRight = other.hitOffsets[5 - steerDir];
    int x = this.posX;
    int otherX = other.posX;
    if (x == otherX) {
      return true;
    }
    if (x > otherX && (prevX < other.prevX || x - left < otherX + otherRight)) {
      return true;
    }
    if (x < otherX && (prevX > other.prevX || x + right > otherX - otherLeft)) {
      return true;
    }
    return false;
  }

  /**
   * Applies a collision. mode is a bit set: 0x20 heavy slowdown, 1 light slowdown, 2 or 4 side
   * kicks, 0x40 crash, 0x80 or 0x100 wall side hit, 0x200 wear down hitPoints, 0x10 full crash. The
   * checks run in that order, and only the first matching bit from 0x20 to 0x100 is used.
   */
  private void hit(int mode, int force) {
    // A crashed entity ignores further hits until update clears crashed at the end of the stun.
    if (crashed) {
      return;
    }
    // Set before mode is examined, so a mode with none of the listed bits, such as the 8 that
    // collide passes, still stuns.
    stunned = true;
    // kind 2 hit at or above LayoutConstants.speed200Kmh always crashes unless the hit is a side kick.
    if (kind == 2 && force >= LayoutConstants.speed200Kmh && mode != 2 && mode != 4) {
      mode = 16;
    }
    // Heavy slowdown keeps a quarter of velocity, so 4000 becomes 1000, unless the entity is in
    // top boost or at 10 km/h or less. Only the key-driven bike shakes the screen.
    if ((mode & 0x20) != 0) {
      if (kind == 0) {
        GameScreen.queueScroll(1000, 1, 0, 4);
      }
      if (phase < 5 && velocity > GameScreen.toAngleFixed(10)) {
        velocity >>= 2;
      }
      stunTimer = SpeedConstants.hitStunTime;
    }
    else if ((mode & 1) != 0) {
      // Light slowdown removes a quarter of velocity, so 4000 becomes 3000. The same top-boost and
      // low-speed exemptions apply.
      if (kind == 0) {
        GameScreen.queueScroll(500, 1, 0, 2);
      }
      if (phase < 5 && velocity > GameScreen.toAngleFixed(10)) {
        velocity -= velocity >> 2;
      }
      stunTimer = SpeedConstants.hitStunTime;
    }
    else if ((mode & 2) != 0) {
      // Side kick. The key-driven bike snaps to tilt angle25 with the camera left exactly
      // maxCameraLag behind. Every other kind gets kickSpeed 100, which update turns into a
      // 100-unit sideways shove.
      if (kind == 0) {
        startEffect(0, SpeedConstants.hitStunTime >> 1, false, 8);
        GameScreen.queueScroll(400, 1, 0, 2);
        tilt = LayoutConstants.angle25;
        tiltTarget = LayoutConstants.angle25;
        GameScreen.ammoCount = tiltTarget - LayoutConstants.maxCameraLag;
      }
      else {
        kickSpeed = 100;
      }
      stunTimer = SpeedConstants.hitStunTime;
    }
    else if ((mode & 4) != 0) {
      // Mirror of bit 2: negative tilt and camera offset, or kickSpeed -100.
      if (kind == 0) {
        startEffect(1, SpeedConstants.hitStunTime >> 1, false, 8);
        GameScreen.queueScroll(400, 1, 0, 2);
        tilt = -LayoutConstants.angle25;
        tiltTarget = -LayoutConstants.angle25;
        GameScreen.ammoCount = tiltTarget + LayoutConstants.maxCameraLag;
      }
      else {
        kickSpeed = -100;
      }
      stunTimer = SpeedConstants.hitStunTime;
    }
    else if ((mode & 0x40) != 0) {
      // Bit 0x40 crashes in place, with no launch, momentum or phase change, unlike bit 0x10
      // below.
      crashed = true;
      stunTimer = SpeedConstants.two;
    }
    else if ((mode & 0x80) != 0) {
      // Wall side hits only shake the screen and straighten the bike. checkCollisions applies the
      // speed loss for walls itself.
      if (kind == 0) {
        startEffect(0, SpeedConstants.hitStunTime >> 1, false, 8);
        GameScreen.queueScroll(400, 1, 0, 2);
        tilt = 0;
        tiltTarget = 0;
      }
      stunTimer = SpeedConstants.hitStunTime;
    }
    else if ((mode & 0x100) != 0) {
      if (kind == 0) {
        startEffect(1, SpeedConstants.hitStunTime >> 1, false, 8);
        GameScreen.queueScroll(400, 1, 0, 2);
        tilt = 0;
        tiltTarget = 0;
      }
      stunTimer = SpeedConstants.hitStunTime;
    }
    // Hit-point wear applies to kinds 1 and 3. For other kinds the bit stays set but nothing below
    // reads it.
    if ((mode & 0x200) != 0) {
      reduceHitPoints();
      // When a rival's hitPoints run out it is knocked down. Otherwise the 0x200 bit is cleared
      // and the hit is reported without it.
      if (hitPoints <= 0 && (kind == 1 || kind == 3)) {
        kickSpeed = 0;
        GameScreen.resetDialog();
        mode |= 0x10;
        GameScreen.onCollision(this, 16);
      }
      else if (hitPoints > 0 && (kind == 1 || kind == 3)) {
        mode &= ~0x200;
        GameScreen.onCollision(this, mode);
      }
    }
    // Full crash. stunTimer restarts at two, and momentum is set to -2 * posX spread over that
    // time, aiming the slide back to the centre. A grounded entity is launched: kind 0 with
    // vertVel 300 << 11, others with four times that.
    if ((mode & 0x10) != 0) {
      crashed = true;
      stunTimer = SpeedConstants.two;
      momentum = (-(posX << 1) << 12) / stunTimer;
      if (airHeight == 0) {
        if (kind == 0) {
          vertVel = 300 << 12 >> 1;
        }
        else {
          vertVel = 300 << 12 << 1;
        }
        airHeight = 1;
      }
      // Ends any boost and clears the per-entity bonus, so the crashed entity restarts from normal
      // driving.
      phase = 2;
      boostTimer = 0;
      bonus = 0;
      if (kind == 0) {
        GameScreen.queueScroll(2000, 0, 2, 4);
      }
    }
    // Only the key-driven bike plays a sound here: 25 after a crash, 16 otherwise.
    if (GameScreen.soundOn && kind == 0) {
      int sound = 16;
      if (crashed) {
        sound = 25;
      }
      if (sound != -1) {
        GameScreen.sendCommand(2, sound, true);
      }
    }
  }

  /**
   * Projects this entity through camera row view. It returns false when the point is at or behind
   * the camera and leaves the screen fields unchanged, so callers must skip drawing in that case.
   */
  final boolean project(int view) {
    int depth;
    // Row data gives the road point at offset along the row's direction. depth must be above zero
    // for the divisions that follow.
    if ((depth = BaseCanvas.fixedToInt(GameScreen.rowDirY[view] * offset) + GameScreen.rowDepth[view]) <= 0) {
      return false;
    }
    int rx = BaseCanvas.fixedToInt(GameScreen.rowDirX[view] * offset) + posX + GameScreen.rowX[view];
    int ry = BaseCanvas.fixedToInt(GameScreen.rowDirZ[view] * offset) + GameScreen.rowHeight[view];
    // Perspective divide: the screen offset is the world offset * focalLength / depth, measured
    // from the view centre and the horizon.
    int sx = FixedPointConstants.halfViewWidth + rx * GameScreen.focalLength / depth;
    int groundY = GameScreen.horizonY - ry * GameScreen.focalLength / depth;
    int sy;
    if (airHeight == 0) {
      sy = groundY;
    }
    else {
      // Airborne: the sprite rises by airHeight, while screenYBase keeps the ground point for the
      // shadow.
      int height = ry + airHeight;
      sy = GameScreen.horizonY - height * GameScreen.focalLength / depth;
    }
    // 12-bit scale factor. For example, focalLength 200 at depth 800 gives 1024, a quarter of full
    // size.
    int size = (GameScreen.focalLength << 12) / depth;
    screenX = sx;
    screenY = sy;
    screenYBase = groundY;
    scale = size;
    return true;
  }

  /**
   * Paints the entity at the screen point and scale from the last successful project call. Each
   * kind has its own sprites and overlays.
   */
  final void draw() {
    switch (this.kind) {
      case 0: {
        int x = screenX;
        int baseY = screenY;
        // The boost flash plays with elapsed time SpeedConstants.half - boostFlash, so it runs
        // while boostFlash counts down.
        if (boostFlash > 0) {
          drawTimedFrame(GameScreen.sprites[0], 0, x, baseY, 0, SpeedConstants.half - boostFlash, SpeedConstants.half);
        }
        int y = baseY + shakeOffset;
        // Skid lines (mask 2) are drawn only while braking on the ground. Puffs are drawn later
        // with their own mask.
        if (airHeight == 0 && brakeTimer > 0) {
          drawTrails(2, 0);
        }
        int steer = steerDir;
        int bikeFrame = steer + 4;
        // When the lean jumps from one side to the other in one frame, the bike is drawn upright.
        // The shared steerDir is zeroed here, which changes the value update starts from next
        // frame.
        if (steerDir == 1 && lastSteer == -1 || steerDir == -1 && lastSteer == 1) {
          steerDir = 0;
          bikeFrame = 4;
          steer = 0;
        }
        // Rider frame 4 is upright and counts down with the lean, reaching 0 at a lean of 4.
        int riderFrame = 4 - Math.abs(steer);
        byte gearType = GameScreen.levelData[GameScreen.currentLevel][0];
        int palette = GameScreen.indexMap[GameScreen.cropTable[GameScreen.currentLevel][7]][GameScreen.startX];
        int gearFrame;
        if (gearType > 0) {
          // Eleven gear frames per gear type. For example, gearType 2 with steer -1 gives frame 6
          // + 11 = 17. gearType 0 means no gear frame (-1).
          gearFrame = steer + 7 + (gearType - 1) * 11;
        }
        else {
          gearFrame = -1;
        }
        int lag;
        // While bouncing with the camera held exactly at bounceCameraLag, rider frame 5 shows the
        // key that leans with the bounce and frame 6 shows the key against it.
        if ((lag = tiltTarget - GameScreen.ammoCount) < 0) {
          lag = -lag;
        }
        if (bounceState != 0 && lag == LayoutConstants.bounceCameraLag) {
          if (BaseCanvas.keys[3] > 0 && bounceState == -1 || BaseCanvas.keys[4] > 0 && bounceState == 1) {
            riderFrame = 5;
          }
          else if (BaseCanvas.keys[3] > 0 && bounceState == 1 || BaseCanvas.keys[4] > 0 && bounceState == -1) {
            riderFrame = 6;
          }
        }
        int gearIndex = gearType - 1;
        if (GameScreen.currentScreen == 53 && GameScreen.viewState != 1) {
          GameScreen.sprites[69].paintFrame(BaseCanvas.graphics, 0, x, y, 0, 0, 0);
        }
        // A crashed bike draws its crash stage plus a flash during the first third of the stun,
        // since stunTimer counts down from SpeedConstants.two.
        if (crashed) {
          drawCrash(x, y + shakeOffset);
          if (stunTimer > SpeedConstants.two - SpeedConstants.two / 3) {
            drawTimedFrame(effectSprite, 6, x, y, 0, SpeedConstants.two - stunTimer, SpeedConstants.two / 3);
          }
        }
        else {
          // The rider animation alternates frames each animTick while moving and rests on frame 0
          // when stopped.
          int blink = GameScreen.animTick & 1;
          if (velocity == 0) {
            blink = 0;
          }
          int moduleCount = bikeSprite.getFrameModuleCount(bikeFrame);
          // The rider takes the mirroring flags of the bike frame's last module, so rider and bike
          // face the same way.
          int riderFlip = bikeSprite.getFrameModuleFlags(bikeFrame, moduleCount - 1);
          if (GameScreen.levelCount == 1 && airHeight == 0) {
            GameScreen.sprites[3].paintFrame(BaseCanvas.graphics, bikeFrame + 74, x, y, 0, 0, 0);
          }
          // Shifting the stored ground point keeps the shadow shaking with the bike. project
          // rewrites it next frame.
          screenYBase += shakeOffset;
          shadowSprite.paintFrame(BaseCanvas.graphics, bikeFrame, x, screenYBase, 0, 0, 0);
          bikeSprite.paintFrame(BaseCanvas.graphics, bikeFrame, x, y, 0, 0, 0);
          riderSprite.paintAnimFrame(BaseCanvas.graphics, riderFrame, blink, x, y, riderFlip, 0, 0);
          int[] anchors;
          // The anchor points hold one x,y pair per gear type, read at gearIndex * 2.
          if (gearSprite != null && (anchors = bikeSprite.getFramePoints(bikeFrame)) != null) {
            gearSprite.setPalette(palette);
            gearSprite.paintFrame(BaseCanvas.graphics, gearFrame, x + anchors[gearIndex << 1],
                y + anchors[(gearIndex << 1) + 1], 0, 0, 0);
          }
          // Phase 0 draws frame 70 of sprite sheet 3 at anchor points 0 and 1. Boost phases draw
          // animated flames at points 2 and 3, with phases 4 and 5 starting (phase - 3) animation
          // lengths past frame 50.
          if (phase == 0) {
            GameScreen.sprites[3].paintFrame(BaseCanvas.graphics, 70, x + bikeSprite.getFramePointX(bikeFrame, 0),
                y + bikeSprite.getFramePointY(bikeFrame, 0), 0, 0, 0);
            GameScreen.sprites[3].paintFrame(BaseCanvas.graphics, 70, x + bikeSprite.getFramePointX(bikeFrame, 1),
                y + bikeSprite.getFramePointY(bikeFrame, 1), 0, 0, 0);
          }
          else if (phase > 2) {
            int lightAnim = 0;
            int lightBase = 50;
            if (phase > 3) {
              lightAnim = phase - 3;
              lightBase = 50 + (phase - 3) * GameScreen.sprites[1].getAnimFrameCount(lightAnim);
            }
            int frames = GameScreen.sprites[1].getAnimFrameCount(lightAnim);
            GameScreen.drawSpriteScaled(lightBase + GameScreen.animTick % frames, BaseCanvas.fixedOne, x + bikeSprite.getFramePointX(bikeFrame, 2),
                y + bikeSprite.getFramePointY(bikeFrame, 2), 0, 0, true);
            GameScreen.drawSpriteScaled(lightBase + GameScreen.animTick % frames, BaseCanvas.fixedOne, x + bikeSprite.getFramePointX(bikeFrame, 3),
                y + bikeSprite.getFramePointY(bikeFrame, 3), 1, 0, true);
          }
          // In rain, spray plays at anchor points 6 and 7 while moving on the ground, with the
          // second copy mirrored.
          if (GameScreen.raining && velocity > 0 && airHeight == 0) {
            int frames = GameScreen.sprites[3].getAnimFrameCount(5);
            GameScreen.sprites[3].paintAnimFrame(BaseCanvas.graphics, 5, GameScreen.animTick % frames,
                x + bikeSprite.getFramePointX(bikeFrame, 6), y + bikeSprite.getFramePointY(bikeFrame, 6), 0, 0, 0);
            GameScreen.sprites[3].paintAnimFrame(BaseCanvas.graphics, 5, GameScreen.animTick % frames,
                x + bikeSprite.getFramePointX(bikeFrame, 7), y + bikeSprite.getFramePointY(bikeFrame, 7), 1, 0, 0);
          }
          // sparkFrame advances one frame per draw and returns to -1 after the last frame of
          // animation 6. A bounce start sets it to 0.
          if (sparkFrame >= 0) {
            if (sparkFrame >= GameScreen.sprites[3].getAnimFrameCount(6)) {
              sparkFrame = -1;
            }
            else {
              GameScreen.sprites[3].paintAnimFrame(BaseCanvas.graphics, 6, sparkFrame,
                  x + bikeSprite.getFramePointX(bikeFrame, 0), y + bikeSprite.getFramePointY(bikeFrame, 0),
                  bounceState == 1 ? 0 : 1, 0, 0);
              GameScreen.sprites[3].paintAnimFrame(BaseCanvas.graphics, 6, sparkFrame,
                  x + bikeSprite.getFramePointX(bikeFrame, 1), y + bikeSprite.getFramePointY(bikeFrame, 1),
                  bounceState == 1 ? 0 : 1, 0, 0);
              sparkFrame++;
            }
          }
        }
        // Two-frame overlay for the upright bike while moving. On entering a new segment it
        // restarts when puffMask is 0: on marked dry segments when segment & 2 is 0, on other dry
        // segments when segment & 7 is 0, and in lightning twice through hornCharge.
        if (!crashed && bikeFrame == 4 && phase > 0) {
          if (segment != prevSegment) {
            int puffMask = 1;
            boolean marked = false;
            for (int slot = 0; slot < GameScreen.objectsPerSegment; slot++) {
              // A segment counts as marked when any of its objects has bit 16 set. The lookup uses
              // the player's segment.
              if ((GameScreen.segmentObjects[GameScreen.player.segment * GameScreen.objectsPerSegment + slot] >> 16 & 1) != 0) {
                marked = true;
                break;
              }
            }
            if (marked && !GameScreen.raining) {
              puffMask = segment & 2;
            }
            else if (!GameScreen.raining) {
              puffMask = segment & 7;
            }
            else if (GameScreen.raining && GameScreen.lightning) {
              puffMask = 0;
              hornCharge = 2;
            }
            // A restart needs the previous run to have finished (hornCount at 2), and each restart
            // uses up one hornCharge.
            if ((puffMask == 0 || hornCharge > 0) && hornCount >= 2) {
              hornCount = 0;
              if (hornCharge > 0) {
                hornCharge--;
              }
            }
          }
          // Paints frames 0 and 1 over two draws, then stays idle at hornCount 2.
          if (hornCount < 2) {
            bikeSprite.paintAnimFrame(BaseCanvas.graphics, 1, hornCount, x, y, 0, 0, 0);
            hornCount++;
          }
        }
        int trailMask = 0;
        // Mask 1 draws puffs while grounded, and always on screen 50.
        if (GameScreen.currentScreen == 50 || airHeight == 0) {
          trailMask = 1;
        }
        drawTrails(trailMask, shakeOffset);
        if (effectId >= 0) {
          drawTimedFrame(effectSprite, effectId, x, y, 0, effectTime, effectDuration);
        }
        GameScreen.drawScorePopup(x, y - 30);
        return;
      }
      case 1: {
        int x = screenX;
        int y = screenY;
        int size = this.scale;
        if (crashed) {
          drawCrash(x, y);
        }
        else {
          int frame;
          int flip;
          // Distant racers, with scale under SpeedConstants.farScaleLimit, always show the rear
          // view.
          if (size < SpeedConstants.farScaleLimit) {
            frame = rearFrame;
            viewFrame = rearFrame;
            flip = 0;
          }
          else {
            int ahead;
            // Rows are counted from the camera's first row and wrap around the track. They give
            // the road yaw at the racer's position.
            if ((ahead = segment - GameScreen.rowSegment[0]) < 0) {
              ahead += GameScreen.segmentCount;
            }
            int dx = GameScreen.rowYaw[ahead] - GameScreen.cameraYaw;
            int gap = posX - GameScreen.player.posX;
            // With the road nearly aligned to the camera, the view follows the lateral gap, with a
            // band in between. For example, laneWidth 800 gives 700 and 900, widened by 10 per
            // row, and a gap inside that band keeps the last view in viewFrame.
            if (Math.abs(dx) < SpeedConstants.angle10) {
              if (Math.abs(gap) < nearRange + ahead * 10) {
                frame = rearFrame;
                viewFrame = rearFrame;
                flip = 0;
              }
              else if (Math.abs(gap) > farRange + ahead * 10) {
                frame = sideFrame;
                viewFrame = sideFrame;
                // Side views mirror when the racer is left of the player.
                flip = gap < 0 ? 1 : 0;
              }
              else if (viewFrame != rearFrame) {
                frame = sideFrame;
                viewFrame = sideFrame;
                flip = gap < 0 ? 1 : 0;
              }
              else {
                frame = rearFrame;
                viewFrame = rearFrame;
                flip = 0;
              }
            }
            else if (Math.abs(dx) > SpeedConstants.angle14) {
              // A sharply turning road shows the side view, mirrored by the turn's direction.
              // Between angle10 and angle14 the previous view is kept.
              frame = sideFrame;
              viewFrame = sideFrame;
              flip = dx < 0 ? 1 : 0;
            }
            else {
              if (viewFrame == rearFrame) {
                frame = rearFrame;
                viewFrame = rearFrame;
                flip = 0;
              }
              else {
                frame = sideFrame;
                viewFrame = sideFrame;
                if (gap < 0) {
                  flip = 1;
                }
                else {
                  flip = 0;
                }
              }
            }
          }
          GameScreen.drawSpriteMirrored(frame, size, x, y, flip != 0 ? 1 : 0, paletteIndex);
          // The label shows in modes 1 and 4, or when the racer is at most two places ahead of the
          // player or anywhere behind it.
          if (GameScreen.isActive(1) || GameScreen.isActive(4) || racePosition - GameScreen.player.racePosition >= -2) {
            // The label sits 23 pixels above the sprite top, taken from costTable[frame][0][1] at
            // the current scale.
            int labelY = y - BaseCanvas.fixedToInt(GameScreen.costTable[frame][0][1] * size) - 23;
            // Outside modes 1, 4, 5 and 8 the race position is drawn. In those modes an icon is
            // drawn instead: 8 in mode 8, and in mode 4 icon 9 only for a racer with nobody ahead.
            if (!GameScreen.isActive(4) && !GameScreen.isActive(5) && !GameScreen.isActive(1) && !GameScreen.isActive(8)) {
              GameScreen.measureSpriteWidth(GameScreen.activeLayer, 0, racePosition, x - 5, labelY);
            }
            else {
              int icon = 9;
              if (GameScreen.isActive(4)) {
                icon = countAhead() == 0 ? 9 : 8;
              }
              else if (GameScreen.isActive(8)) {
                icon = 8;
              }
              GameScreen.activeLayer.paintFrame(BaseCanvas.graphics, icon, x - 8, labelY, 0, 0, 0);
            }
          }
          // Boost flames use frame 4 of the racer's sheet for the anchor points 2 and 3 in the
          // rear view, and frame 0 or 8 in the side view, depending on mirroring.
          if (phase > 2) {
            int frames = GameScreen.sprites[1].getAnimFrameCount(1);
            int point = 4;
            if (frame == sideFrame) {
              if (flip != 0) {
                point = 8;
              }
              else {
                point = 0;
              }
            }
            GameScreen.drawSpriteScaled(54 + GameScreen.animTick % frames, size,
                x + BaseCanvas.fixedToInt(GameScreen.sprites[sheetIndex].getFramePointX(point, 2) * size),
                y + BaseCanvas.fixedToInt(GameScreen.sprites[sheetIndex].getFramePointY(point, 2) * size), 0, 0, true);
            GameScreen.drawSpriteScaled(54 + GameScreen.animTick % frames, size,
                x + BaseCanvas.fixedToInt(GameScreen.sprites[sheetIndex].getFramePointX(point, 3) * size),
                y + BaseCanvas.fixedToInt(GameScreen.sprites[sheetIndex].getFramePointY(point, 3) * size), 0, 0, true);
          }
        }
        // The off-screen marker is drawn only in modes 1 and 5 while not paused.
        if (!GameScreen.paused && (GameScreen.isActive(1) || GameScreen.isActive(5))) {
          drawMarker(x, y, size);
        }
        return;
      }
      case 2: {
        int x = screenX;
        int y = screenY;
        int size = this.scale;
        if (crashed) {
          drawCrash(x, y);
          return;
        }
        // Frame 63 for a negative target, which is how oncoming traffic is created, and 62
        // otherwise. Traffic is never mirrored.
        int frame = 62;
        if (targetVelocity < 0) {
          frame = 63;
        }
        GameScreen.drawSpriteMirrored(frame, size, x, y, 0, 0);
        return;
      }
      case 3: {
        int x = screenX;
        int y = screenY;
        int size = this.scale;
        if (crashed) {
          drawCrash(x, y);
          return;
        }
        int body;
        int rider;
        int flip;
        // Same rear/side choice as racers, but with a single midRange threshold and angle12, so
        // there is no hysteresis band.
        if (size < SpeedConstants.farScaleLimit) {
          body = 66;
          rider = 67;
          flip = 0;
        }
        else {
          int ahead;
          if ((ahead = segment - GameScreen.rowSegment[0]) < 0) {
            ahead += GameScreen.segmentCount;
          }
          int dx = GameScreen.rowYaw[ahead] - GameScreen.cameraYaw;
          int gap = posX - GameScreen.player.posX;
          if (Math.abs(dx) < SpeedConstants.angle12) {
            if (Math.abs(gap) >= midRange + ahead * 10) {
              body = 68;
              rider = 69;
              flip = gap < 0 ? 1 : 0;
            }
            else {
              body = 66;
              rider = 67;
              flip = 0;
            }
          }
          else {
            body = 68;
            rider = 69;
            if (dx < 0) {
              flip = 1;
            }
            else {
              flip = 0;
            }
          }
        }
        // State 1 forces the side view, mirrored when the follower is left of the player.
        if (state == 1) {
          body = 68;
          rider = 69;
          flip = posX - GameScreen.player.posX < 0 ? 1 : 0;
        }
        GameScreen.drawSpriteMirrored(body, size, x, y, flip != 0 ? 1 : 0, 0);
        GameScreen.drawSprite(rider, size, x, y, flip != 0 ? 1 : 0);
        if (!GameScreen.paused) {
          drawMarker(x, y, size);
        }
        return;
      }
      case 4: {
        int x = screenX;
        int y = screenY;
        int size = this.scale;
        // State 0 draws the object at 1.25x scale with two animated overlays offset by (7, 38) and
        // (18, 36) scaled. At bigSize 4096 those are exactly 7 and 38 pixels.
        if (state == 0) {
          GameScreen.drawSprite(72, (size >> 2) + size, x, y, 0);
          int bigSize = (size >> 2) + size;
          int dx1 = bigSize * 7 >> 12;
          int dy1 = bigSize * 38 >> 12;
          GameScreen.sprites[3].paintAnimFrame(BaseCanvas.graphics, 9, GameScreen.animTick % 3, x - dx1, y - dy1, 0, 0, 0);
          int dx2 = bigSize * 18 >> 12;
          int dy2 = bigSize * 36 >> 12;
          GameScreen.sprites[3].paintAnimFrame(BaseCanvas.graphics, 9, GameScreen.animTick % 2, x - dx2, y - dy2, 0, 0, 0);
          return;
        }
        // State 2 plays animation 13 over SpeedConstants.speedJ as stunTimer counts down, mirrored
        // when on the left half of the road.
        if (state == 2 && stunTimer > 0) {
          drawTimedFrame(effectSprite, 13, x, y, posX > 0 ? 0 : 1, SpeedConstants.speedJ - stunTimer, SpeedConstants.speedJ);
        }
        return;
      }
      // Kind 6 and any other kind draw nothing.
      case 6:
        return;
      default: {
        return;
      }
    }
  }

  /**
   * Spreads time 0..duration across the animation's frames and holds the last frame afterwards,
   * returning true once it is held. For example, 4 frames over 400: time 250 gives frame 2, while
   * time 400 gives 4, which is clamped to 3 and returns true. duration must not be zero.
   */
  static boolean drawTimedFrame(SpriteSheet sheet, int anim, int x, int y, int flip, int time, int duration) {
    boolean done = false;
    int frames = sheet.getAnimFrameCount(anim);
    int frame;
    if ((frame = time * frames / duration) > frames - 1) {
      frame = frames - 1;
      done = true;
    }
    sheet.paintAnimFrame(BaseCanvas.graphics, anim, frame, x, y, flip, 0, 0);
    return done;
  }

  /**
   * Starts an effect only when none is running or the new priority number is smaller. For example,
   * a slide effect at 10 is replaced by a hit at 8, and both give way to a boost at 7.
   */
  private static void startEffect(int id, int duration, boolean loop, int priority) {
    if (effectId == -1 || effectPriority > priority) {
      effectId = id;
      effectTime = 0;
      effectDuration = duration;
      effectLoop = false;
      effectPriority = priority;
    }
  }

  /**
   * Returns to idle. Priority 100 exceeds every value passed to startEffect here, so the next
   * effect always starts.
   */
  static void clearEffect() {
    effectId = -1;
    effectTime = 0;
    effectPriority = 100;
  }

  /**
   * Linear search for the actor holding racePosition rank. Ranks outside 1..actors.length - 1,
   * including 0, give null, as does a rank nobody holds.
   */
  private static Entity findByPosition(int rank) {
    if (rank >= 1 && rank <= GameScreen.actors.length - 1) {
      for (int n = 0; n < GameScreen.actors.length; n++) {
        if (GameScreen.actors[n].racePosition == rank) {
          return GameScreen.actors[n];
        }
      }
      return null;
    }
    return null;
  }

  /**
   * The position one place ahead, or -1 for the leader. findByPosition turns both -1 and 0 into
   * null, so the leader has nobody ahead.
   */
  private int positionAhead() {
    if (racePosition <= 0) {
      return -1;
    }
    return racePosition - 1;
  }

  /**
   * Copies a non-negative velocity target onto actors[0] when it is an uncrashed racer. The loop
   * body runs only for n = 0, and the first argument is not read.
   */
  private static void setLeadTarget(int ignored, int velocityTarget) {
    for (int n = 0; n >= 0; n--) {
      if (GameScreen.actors[0].kind == 1 && !GameScreen.actors[0].crashed && velocityTarget >= 0) {
        GameScreen.actors[0].targetVelocity = velocityTarget;
      }
    }
  }

  /**
   * Places the entity at lapNo, seg, off, moves it by ahead (a negative value places it behind)
   * and clears motion, crash, bounce and hit state. prev* are copied after the move, so the next
   * collide sees no crossing.
   */
  final void reset(int lapNo, int seg, int off, int x, int ahead) {
    // Static bike state is reset only through the key-driven entity, so resetting a racer leaves
    // the bike's lean and shake alone.
    if (kind == 0) {
      steerDir = 0;
      hornCount = 2;
      hornCharge = 0;
      shakeOffset = 0;
      shakeTimer = SpeedConstants.shakeDelay;
      brakeTimer = 0;
    }
    tilt = 0;
    tiltTarget = 0;
    posX = x;
    prevX = posX;
    kickSpeed = 0;
    lap = lapNo;
    segment = seg;
    offset = off;
    // On the key-driven bike, advance can add curve sway to tilt, which was zeroed just above.
    advance(ahead);
    prevLap = lap;
    prevOffset = offset;
    prevSegment = segment;
    airHeight = 0;
    vertVel = 0;
    takeoffSegment = 0;
    takeoffOffset = 0;
    groundSlope = 0;
    velocity = 0;
    velocityDelta = 0;
    moveDelta = 0;
    phase = 2;
    targetVelocity = maxVelocity;
    speedBand = 1;
    stunned = false;
    crashed = false;
    stunTimer = 0;
    modeTimer = 0;
    momentum = 0;
    bounceState = 0;
    bouncing = false;
    state = -1;
    slide = 0;
    if (kind == 3 && kind == 2) {
      active = false;
    }
    else {
      active = true;
    }
    isOncoming = false;
    viewFrame = rearFrame;
    // Hit points start at 10, doubled to 20 for racers in mode 5.
    hitPoints = 10;
    if (GameScreen.isActive(5) && kind == 1) {
      hitPoints <<= 1;
    }
  }

  /**
   * Drops the hitbox table. Most methods index hitOffsets, so the entity must not be updated or
   * drawn afterwards.
   */
  final void release() {
    hitOffsets = null;
    System.gc();
  }

  /**
   * Per-frame step. Kind 0 reads keys, or drives itself while GameScreen.paused is set. Kind 1
   * paces through updateAI, kind 3 shadows the player, and kind 2 drives as lane traffic and
   * spawns itself. Crash recovery, the kick shove and checkCollisions then run for every kind.
   */
  final void update(int dt) {
    if (this.kind == 0) {
      // Pays bonus 0, or 1 above speedBonusHighSpeed, every LayoutConstants.sixK while above
      // speedBonusMinSpeed. Adding the interval back keeps the leftover time.
      if (this.velocity > LayoutConstants.speedBonusMinSpeed && (speedBonusTimer -= dt) < 0) {
        speedBonusTimer += LayoutConstants.sixK;
        GameScreen.awardBonus(velocity > LayoutConstants.speedBonusHighSpeed ? 1 : 0);
      }
      // The shared effect timer advances only here, by the key-driven bike.
      if (effectId >= 0 && (effectTime += dt) > effectDuration) {
        if (effectLoop) {
          effectTime -= effectDuration;
        }
        else {
          clearEffect();
        }
      }
      if (boostFlash > 0) {
        boostFlash -= dt;
      }
      // While GameScreen.paused is set, input is ignored. Boosts end, speed falls by speed70Kmh
      // per 4096 of dt, and the bike drifts toward the centre line without passing 0.
      if (GameScreen.paused) {
        momentum = 0;
        boostTimer = 0;
        bonus = 0;
        velocity -= SpeedConstants.speed70Kmh * dt >> 12;
        if (velocity < 0) {
          velocity = 0;
        }
        // Setting targetVelocity to velocity means updateMotion neither accelerates nor decays any
        // further.
        targetVelocity = velocity;
        updateMotion(dt);
        finishSteerTimer += dt;
        int drift;
        if ((drift = velocity == 0 ? 0 : BaseCanvas.fixedMul(GameScreen.toAngleFixed(8), dt) / (10 * BaseCanvas.fixedOne / 1024)) != 0) {
          if (posX < 0) {
            posX += drift;
            if (posX > 0) {
              posX = 0;
            }
          }
          else if (posX > 0) {
            posX -= drift;
            if (posX < 0) {
              posX = 0;
            }
          }
        }
        if (!crashed) {
          // In mode 4, up to lap animTiming the bike rides straight. Otherwise, above 60 km/h it
          // weaves: after 300 scaled units it leans 2 toward the centre, then adds a step every
          // 200 up to 4, leaving puffs while leaning or recently braked.
          if (lap <= GameScreen.animTiming && GameScreen.isActive(4)) {
            phase = 0;
            steerDir = 0;
            clearTrail();
          }
          else {
            phase = 0;
            if (velocity > GameScreen.toAngleFixed(60)) {
              if (steerDir == 0) {
                if (finishSteerTimer > GameScreen.toFixedScale(300)) {
                  if (posX > 0) {
                    steerDir = -2;
                  }
                  else {
                    steerDir = 2;
                  }
                  finishSteerTimer = 0;
                }
              }
              else if (finishSteerTimer > GameScreen.toFixedScale(200)) {
                finishSteerTimer = 0;
                if (steerDir < 0) {
                  if (steerDir > -4) {
                    steerDir--;
                  }
                }
                else if (steerDir > 0 && steerDir < 4) {
                  steerDir++;
                }
              }
              if (airHeight == 0) {
                updateTrail(dt, SpeedConstants.halfUnit, 1, steerDir != 0 || brakeTimer > SpeedConstants.speedE - SpeedConstants.speedG);
              }
            }
            else {
              clearTrail();
            }
          }
        }
        // Speed-band hysteresis: the band climbs while velocity reaches thresholds[band] and falls
        // while velocity is below thresholds[band - 1]. For example, thresholds {0, 100, 200, 300}
        // with velocity 250 climb from band 1 to 3 and stop.
        if (velocity == 0) {
          speedBand = 1;
        }
        else {
          if (speedBand <= 0) {
            speedBand = 1;
          }
          while (speedBand < thresholds.length - 1 && velocity >= thresholds[speedBand]) {
            speedBand++;
          }
          while (speedBand > 1 && velocity < thresholds[speedBand - 1]) {
            speedBand--;
          }
        }
        // A pending bounce chain is paid out at once, with bonus 4, and its counters are cleared.
        if (GameScreen.bounceChainTimer > 0) {
          GameScreen.bounceChainTimer = 0;
          GameScreen.awardBonus(4);
          GameScreen.auxCount = 0;
          GameScreen.bounceChain = 0;
        }
      }
      else {
        // Normal driving. Boost needs a key value of exactly 1, while every other key acts on any
        // positive value.
        boolean grounded = airHeight == 0;
        byte boostKey = BaseCanvas.keys[5];
        byte boostKeyAlt = BaseCanvas.keys[1];
        byte brakeKey = BaseCanvas.keys[2];
        byte leftKey = BaseCanvas.keys[3];
        byte rightKey = BaseCanvas.keys[4];
        byte jumpLeftKey = BaseCanvas.keys[7];
        byte jumpRightKey = BaseCanvas.keys[9];
        boolean boostPressed = boostKey == 1 || boostKeyAlt == 1;
        // Any steer or jump input during the wall cooldown ends it, which lets advance apply curve
        // sway again.
        if (wallHitTimer <= SpeedConstants.wallHitCooldown && wallHitTimer > 0
            && (jumpLeftKey > 0 || jumpRightKey > 0 || leftKey > 0 || rightKey > 0)) {
          wallHitTimer = 0;
        }
        wallHitTimer = countDown(wallHitTimer, dt);
        blockTimer = countDown(blockTimer, dt);
        // blockTimer, phase 1 and paused mask steering, jumps and boost. Phase 1 and paused also
        // mask the brake.
        if (blockTimer > 0 || phase == 1 || GameScreen.paused) {
          jumpRightKey = 0;
          jumpLeftKey = 0;
          rightKey = 0;
          leftKey = 0;
          if (phase == 1 || GameScreen.paused) {
            brakeKey = 0;
          }
          boostPressed = false;
        }
        // Late in a crash the brake is forced, so phase becomes 0 and the target speed becomes
        // zero.
        if (crashed && stunTimer < SpeedConstants.twentyPercent) {
          brakeKey = 1;
        }
        // dwell restarts on a fresh steer press and grows while either steer key is held.
        if (BaseCanvas.isKeyPressed(3) || BaseCanvas.isKeyPressed(4)) {
          dwell = 0L;
        }
        if (leftKey > 0 || rightKey > 0) {
          dwell += dt;
        }
        // A bounce needs coinFound, bounceMinSpeed, ground contact, and either a jump key or a
        // long steer hold on a curve. -1 needs left input on a positive curve, and 1 needs right
        // input on a negative curve. Any other combination leaves bounceState at 0.
        if (bounceState == 0) {
          int bounceDelay = GameScreen.raining ? 3000 : 4000;
          if (GameScreen.coinFound && velocity >= LayoutConstants.bounceMinSpeed && airHeight == 0
              && (jumpLeftKey > 0 || jumpRightKey > 0 || dwell > bounceDelay && GameScreen.segmentCurve[segment] != 0)) {
            if (jumpLeftKey <= 0 && leftKey <= 0 || GameScreen.segmentCurve[segment] <= 0) {
              if ((jumpRightKey > 0 || rightKey > 0) && GameScreen.segmentCurve[segment] < 0) {
                bounceState = 1;
                bouncing = true;
                pending = false;
                tilt = 0;
              }
            }
            else {
              bounceState = -1;
              bouncing = true;
              pending = false;
              tilt = 0;
            }
            if (bounceState != 0) {
              // Sparks start only when levelCount is 1 and none are already playing.
              if (GameScreen.levelCount == 1 && sparkFrame == -1) {
                sparkFrame = 0;
              }
              // A new bounce inside the chain window, in mode 2, pays 200 times the chain count:
              // 200 first, then 400, then 600.
              if (!GameScreen.paused && GameScreen.bounceChainTimer > 0 && GameScreen.isActive(2)) {
                int reward = ++GameScreen.bounceChain * 200;
                GameScreen.floatingText = BaseCanvas.getText(78);
                GameScreen.floatingTextColor = 0;
                GameScreen.floatingTextY = 200;
                GameScreen.pushEvent(reward, false);
                GameScreen.distanceBias += reward;
                GameScreen.scoreRows[5][1] += reward;
              }
              GameScreen.bounceChainTimer = GameScreen.toFixedScale(3000);
            }
          }
          // When the chain window runs out, bonus 4 is paid and the chain and auxCount reset.
          if (!GameScreen.paused && GameScreen.bounceChainTimer > 0 && (GameScreen.bounceChainTimer -= dt) <= 0) {
            GameScreen.awardBonus(4);
            GameScreen.auxCount = 0;
            GameScreen.bounceChain = 0;
          }
        }
        else if (bounceAbort || velocity < LayoutConstants.bounceMinSpeed || crashed
            || bounceState != 0 && GameScreen.segmentCurve[segment] == 0
            || bounceState == -1 && GameScreen.segmentCurve[segment] < 0
            || bounceState == 1 && GameScreen.segmentCurve[segment] > 0) {
          // The bounce ends on a flagged abort, low speed, a crash, a straight segment, or a curve
          // turning the other way. Tilt and tiltTarget snap to 0, sparks stop and recoveryTimer
          // starts.
          bounceState = 0;
          bouncing = false;
          pending = false;
          tiltTarget = 0;
          tilt = tiltTarget;
          recoveryTimer = SpeedConstants.unit;
          sparkFrame = -1;
          dwell = 0L;
          bounceAbort = false;
        }
        if (bounceState != 0) {
          // auxCount grows by 10 per bouncing frame. In mode 2, passing 1000, 2500 and 4000 shows
          // texts 33, 34 and 35, each set only when the shown text changes.
          GameScreen.auxCount += 10;
          if (GameScreen.isActive(2)) {
            // randomSeed accumulates frame time while bouncing. Each time it passes the next
            // areaData threshold, at most three times, racePosition improves by one without going
            // below 0.
            GameScreen.randomSeed += BaseCanvas.frameTime;
            if (GameScreen.comboCount < 3
                && GameScreen.randomSeed >= GameScreen.areaData[GameScreen.stageIndex][GameScreen.areaIndex][1 + GameScreen.comboCount]) {
              GameScreen.comboCount++;
              racePosition--;
              if (racePosition < 0) {
                racePosition = 0;
              }
            }
            if (GameScreen.auxCount > 4000) {
              String label = BaseCanvas.getText(35);
              if (!GameScreen.flashText.equals(label)) {
                GameScreen.flashText = label;
                GameScreen.enemyCount = 30;
              }
            }
            else if (GameScreen.auxCount > 2500) {
              String label = BaseCanvas.getText(34);
              if (!GameScreen.flashText.equals(label)) {
                GameScreen.flashText = label;
                GameScreen.enemyCount = 30;
              }
            }
            else if (GameScreen.auxCount > 1000) {
              String label = BaseCanvas.getText(33);
              if (!GameScreen.flashText.equals(label)) {
                GameScreen.flashText = label;
                GameScreen.enemyCount = 30;
              }
            }
          }
          if (bouncing) {
            GameScreen.sendCommand(1, 18, true);
          }
          // Points are added once every bounceScoreInterval while bouncing. Because the interval is
          // added back to scoreTimer, leftover time carries over to the next period.
          if ((scoreTimer -= dt) < 0) {
            scoreTimer += LayoutConstants.bounceScoreInterval;
            GameScreen.bonus += LayoutConstants.unitH;
          }
        }
        // Any steering cancels the per-entity bonus.
        if (leftKey > 0) {
          tiltDir = -1;
          if (bonus > 0) {
            bonus = 0;
          }
        }
        else if (rightKey > 0) {
          tiltDir = 1;
          if (bonus > 0) {
            bonus = 0;
          }
        }
        else {
          tiltDir = 0;
        }
        // regionData has 8 values per edge region. Entry 2 is the percent cut to turning while
        // sliding onto that region.
        int drag = 0;
        if (slide != 0) {
          drag = GameScreen.regionData[((slideDir == 1 ? GameScreen.edgeLeftIndex[segment] : GameScreen.edgeRightIndex[segment]) << 3) + 2];
        }
        // Doubling before fixedMul and halving after keeps one extra bit. turn doubles while
        // bouncing and is at least 1, so a held key always moves the tilt.
        int turn = BaseCanvas.fixedMul(turnRate * (100 - drag) / 100 << 1, dt) >> 1;
        if (bounceState != 0) {
          turn <<= 1;
        }
        if (turn == 0) {
          turn = 1;
        }
        int steer = tiltDir * turn;
        // With no steering, tiltTarget moves halfway toward tilt and the camera moves by the same
        // amount. For example, tilt 100 and tiltTarget 40 give tiltTarget 70 and camera +30.
        if (bounceState == 0 && (steer == 0 || velocity == 0)) {
          int diff = tilt - tiltTarget;
          tiltTarget += diff >> 1;
          GameScreen.ammoCount += diff >> 1;
          dwell = 0L;
        }
        else {
          // A bounce without steering keeps brakeTimer full, so skid lines keep showing.
          if (steer == 0) {
            brakeTimer = SpeedConstants.speedE;
          }
          // A bounce follows the curve. While bouncing is true, tiltTarget climbs by LayoutConstants.angle3 up
          // to the smaller of the curve and LayoutConstants.angle40. After that it eases toward the next
          // segment's curve, and the player can then adjust it between LayoutConstants.angle15 and
          // LayoutConstants.angle40.
          if (bounceState != 0) {
            int curve;
            if ((curve = GameScreen.curveRunSum(segment)) < 0) {
              if (bouncing) {
                int limit = -curve < LayoutConstants.angle40 ? -curve : LayoutConstants.angle40;
                if (tiltTarget > limit) {
                  tiltTarget = limit;
                  bouncing = false;
                }
                else {
                  tiltTarget += LayoutConstants.angle3;
                }
              }
              else {
                // Once the rise is over, tiltTarget eases toward the next segment's curve by half
                // a step per frame. pending then stays true for the rest of the bounce, so the
                // fine adjustment below runs only if no easing was ever needed.
                int nextTilt = -GameScreen.curveRunSum((segment + 1) % GameScreen.segmentCount);
                if (tiltTarget > nextTilt) {
                  pending = true;
                  tiltTarget -= LayoutConstants.angle3 >> 1;
                  if (tiltTarget < nextTilt) {
                    tiltTarget = nextTilt;
                  }
                }
                else if (!pending) {
                  // During a bounce, tilt holds markers. 2 or -2 select the faster 25 km/h
                  // sideways drift in updateMotion, and 1 or -1, set while the key against the
                  // bounce is held, select the 3 km/h drift.
                  tilt = 2;
                  if (BaseCanvas.keys[3] > 0) {
                    tiltTarget -= LayoutConstants.angle3 >> 2;
                    if (tiltTarget < LayoutConstants.angle15) {
                      tiltTarget = LayoutConstants.angle15;
                    }
                    tilt = -1;
                  }
                  else {
                    tiltTarget += LayoutConstants.angle3 >> 2;
                    if (tiltTarget > LayoutConstants.angle40) {
                      tiltTarget = LayoutConstants.angle40;
                    }
                  }
                }
              }
            }
            else if (curve > 0) {
              if (bouncing) {
                int limit = curve < LayoutConstants.angle40 ? curve : LayoutConstants.angle40;
                if (tiltTarget < -limit) {
                  tiltTarget = -limit;
                  bouncing = false;
                }
                else {
                  tiltTarget -= LayoutConstants.angle3;
                }
              }
              else {
                int nextTilt = -GameScreen.curveRunSum((segment + 1) % GameScreen.segmentCount);
                if (tiltTarget < nextTilt) {
                  pending = true;
                  tiltTarget += LayoutConstants.angle3 >> 1;
                  if (tiltTarget > nextTilt) {
                    tiltTarget = nextTilt;
                  }
                }
                else if (!pending) {
                  tilt = -2;
                  if (BaseCanvas.keys[4] > 0) {
                    tiltTarget += LayoutConstants.angle3 >> 2;
                    if (tiltTarget > -LayoutConstants.angle15) {
                      tiltTarget = -LayoutConstants.angle15;
                    }
                    tilt = 1;
                  }
                  else {
                    tiltTarget -= LayoutConstants.angle3 >> 2;
                    if (tiltTarget < -LayoutConstants.angle40) {
                      tiltTarget = -LayoutConstants.angle40;
                    }
                  }
                }
              }
            }
          }
          else {
            // Normal steering moves tilt and tiltTarget together, then clamps both to the
            // speed-dependent limit.
            tiltTarget += steer;
            tilt += steer;
            int low = GameScreen.toAngleFixed(120);
            int high = GameScreen.toAngleFixed(300);
            int limit;
            if (velocity > high) {
              limit = LayoutConstants.angle20;
            }
            else {
              // The tilt limit narrows linearly from slowMaxTilt at 120 km/h to slowMaxTilt -
              // tiltLimitRange at 300 km/h. Below 120 km/h the formula goes above slowMaxTilt, unlike
              // in advance().
              limit = LayoutConstants.slowMaxTilt - LayoutConstants.tiltLimitRange * (velocity - low) / (high - low);
            }
            // For example, at 210 km/h, halfway from 120 to 300, the limit is slowMaxTilt minus
            // half of tiltLimitRange.
            if (tilt < -limit) {
              tilt = -limit;
            }
            if (tiltTarget < -limit) {
              tiltTarget = -limit;
            }
            if (tilt > limit) {
              tilt = limit;
            }
            if (tiltTarget > limit) {
              tiltTarget = limit;
            }
          }
        }
        if (boostTimer > 0) {
          boostTimer -= dt;
        }
        // The start phase ends in the listed modes on reaching segment 0 of lap 1. spawnRow places
        // everyone in the last segment of lap 0, so this happens at the first line crossing.
        if ((GameScreen.isTopActive(3, true) || GameScreen.isActive(2) || GameScreen.isActive(1) || GameScreen.isActive(4) || GameScreen.isTopActive(7, true)
            || GameScreen.isActive(9)) && phase == 1 && segment >= 0 && lap == 1) {
          phase = 2;
          GameScreen.fadeLevel = 1;
          GameScreen.tutorialShown = false;
        }
        if (!crashed && phase != 1) {
          // A boost press climbs levels. Phase 3 starts whenever no boost is running and bonus
          // covers its cost. Phases 4 and 5 start only while the level below is still active.
          if (boostPressed && speedBand != 0) {
            if (GameScreen.bonus >= LayoutConstants.phase3BoostCost && boostTimer <= 0) {
              setPhase(3);
            }
            else if (GameScreen.bonus >= LayoutConstants.phase4BoostCost && phase == 3) {
              setPhase(4);
            }
            else if (GameScreen.bonus >= LayoutConstants.phase5BoostCost && phase == 4) {
              setPhase(5);
            }
          }
          else if (boostTimer <= 0) {
            // Without a boost press, an expired boost returns to phase 2.
            phase = 2;
            bonus = 0;
          }
        }
        // Braking cancels a boost, enters phase 0 and refills brakeTimer. The brake sound plays
        // only on the transition while moving.
        if (brakeKey > 0) {
          if (phase > 2) {
            boostTimer = 0;
            bonus = 0;
          }
          if (phase != 0) {
            brakeTimer = SpeedConstants.speedE;
            phase = 0;
            if (GameScreen.soundOn && velocity != 0 && !crashed) {
              GameScreen.sendCommand(1, 15, true);
            }
          }
        }
        int oldSpeedBand = speedBand;
        if (velocity == 0) {
          speedBand = 1;
        }
        else {
          if (speedBand <= 0) {
            speedBand = 1;
          }
          while (speedBand < thresholds.length - 1 && velocity >= thresholds[speedBand]) {
            speedBand++;
          }
          while (speedBand > 1 && velocity < thresholds[speedBand - 1]) {
            speedBand--;
          }
        }
        // In the air the target is the current speed, so speed is held. On the ground, phases 2-5
        // use speedLimit, and boosts swap the top threshold for their cap: limit 5000, top 5000
        // and boostCapLow 6000 give 6000. Phases 0 and 1 target zero.
        if (!grounded && !crashed) {
          targetVelocity = velocity;
        }
        else if (phase >= 2) {
          targetVelocity = speedLimit();
          if (phase == 3) {
            targetVelocity = targetVelocity + boostCapLow - thresholds[thresholds.length - 1];
          }
          else if (phase == 4) {
            targetVelocity = targetVelocity + boostCapMid - thresholds[thresholds.length - 1];
          }
          else if (phase == 5) {
            targetVelocity = targetVelocity + boostCapHigh - thresholds[thresholds.length - 1];
          }
        }
        else {
          targetVelocity = 0;
        }
        // Sliding cuts the target by half the region's penalty on a partial slide and by the full
        // penalty off the road. For example, penalty 40 leaves 80% or 60%.
        if (slide != 0 && phase != 0 && grounded) {
          int penalty = GameScreen.regionData[((slideDir == 1 ? GameScreen.edgeLeftIndex[segment] : GameScreen.edgeRightIndex[segment]) << 3) + 3];
          if (slide == 1) {
            targetVelocity = targetVelocity * (100 - penalty / 2) / 100;
          }
          else {
            targetVelocity = targetVelocity * (100 - penalty) / 100;
          }
          updateShake(dt);
        }
        // A stopped bike in a phase above 0 keeps brakeTimer full.
        if (phase > 0 && velocity == 0) {
          brakeTimer = SpeedConstants.speedE;
        }
        // brakeTimer pauses during bounces and is dropped below 50 km/h in phases 0 and 1.
        if (brakeTimer > 0) {
          if (bounceState == 0) {
            brakeTimer -= dt;
          }
          if (phase < 2 && velocity < GameScreen.toAngleFixed(50)) {
            brakeTimer = 0;
          }
        }
        // Duel drafting. Moving ahead of the rival starts a delay, staying ahead after the delay
        // starts GameScreen.lastAction and builds GameScreen.bonusStage, and falling behind pays the bonus out every
        // frame until lastAction runs out.
        if (!GameScreen.paused && GameScreen.isActive(5)) {
          GameScreen.prevDraftLead = GameScreen.draftLead;
          Entity rival = null;
          // The first kind 1 actor is treated as the duel rival. distanceTo needs one to exist in
          // mode 5.
          for (int n = 0; n < GameScreen.actors.length; n++) {
            if (GameScreen.actors[n].kind == 1) {
              rival = GameScreen.actors[n];
              break;
            }
          }
          GameScreen.draftLead = distanceTo(rival);
          if (GameScreen.prevDraftLead <= 0 && GameScreen.draftLead > 0) {
            GameScreen.draftDelay = LayoutConstants.draftDelayTime;
          }
          else if (GameScreen.lastAction > 0 && GameScreen.draftLead <= 0) {
            if (GameScreen.lastAction > 0) {
              GameScreen.distanceBias += GameScreen.bonusStage;
              GameScreen.scoreRows[8][1] += GameScreen.bonusStage;
              GameScreen.lastAction -= dt;
            }
            if (GameScreen.lastAction <= 0 && GameScreen.bonusStage > 0) {
              GameScreen.bonusStage = 0;
            }
          }
          else if (GameScreen.lastAction > 0 && GameScreen.draftLead > 0) {
            GameScreen.bonusStage++;
          }
          else if (GameScreen.draftLead > 0) {
            if (GameScreen.draftDelay > 0) {
              GameScreen.draftDelay -= dt;
            }
            if (GameScreen.draftDelay <= 0) {
              GameScreen.draftDelay = 0;
              GameScreen.lastAction = LayoutConstants.draftPayoutTime;
              GameScreen.bonusStage++;
            }
          }
        }
        updateMotion(dt);
        // Sets HUD flag 1 on a lap change. Flag 0x20 follows when the shown speed changes, and
        // 0x100 when the band changes.
        if (prevLap != lap) {
          GameScreen.hudFlags |= 1;
        }
        boolean onGround = airHeight == 0;
        // Slide effects use priority 10, so hits and boosts override them.
        if (velocity > 0 && onGround) {
          int effect;
          if (slide == 2) {
            effect = 4;
            startEffect(effect, SpeedConstants.slideEffectTime, false, 10);
          }
          else if (slide == 1) {
            effect = slideDir == 1 ? 2 : 3;
            startEffect(effect, SpeedConstants.slideEffectTime, false, 10);
          }
        }
        if (BaseCanvas.fixedToInt(velocity << 1) != BaseCanvas.fixedToInt(velocity - velocityDelta << 1)) {
          GameScreen.hudFlags |= 0x20;
        }
        // posX stays within the road half width plus the shoulder on either side.
        if (posX >= GameScreen.roadHalfWidth + GameScreen.shoulderWidth) {
          posX = GameScreen.roadHalfWidth + GameScreen.shoulderWidth;
        }
        else if (posX <= -(GameScreen.roadHalfWidth + GameScreen.shoulderWidth)) {
          posX = -(GameScreen.roadHalfWidth + GameScreen.shoulderWidth);
        }
        if (oldSpeedBand != speedBand) {
          GameScreen.hudFlags |= 0x100;
        }
        // Camera roll when not bouncing. Scroll directions 1 and 3 move yawOffset toward
        // rollLimit, which is three times the negated curve. Directions 2 and 4 return it to 0 at
        // double rate, and otherwise it decays to 0.
        GameScreen.computeScrollDir(segment);
        int rollLimit = -GameScreen.segmentCurve[GameScreen.player.segment] * 3;
        if (bounceState == 0) {
          if (GameScreen.scrollDirection == 1) {
            if ((GameScreen.yawOffset -= LayoutConstants.angle1Half) <= rollLimit) {
              GameScreen.yawOffset = rollLimit;
            }
          }
          else if (GameScreen.scrollDirection == 2) {
            if ((GameScreen.yawOffset += LayoutConstants.angle1Half << 1) >= 0) {
              GameScreen.yawOffset = 0;
            }
          }
          else if (GameScreen.scrollDirection == 3) {
            if ((GameScreen.yawOffset += LayoutConstants.angle1Half) >= rollLimit) {
              GameScreen.yawOffset = rollLimit;
            }
          }
          else if (GameScreen.scrollDirection == 4) {
            if ((GameScreen.yawOffset -= LayoutConstants.angle1Half << 1) <= 0) {
              GameScreen.yawOffset = 0;
            }
          }
          else if (GameScreen.yawOffset > 0) {
            if ((GameScreen.yawOffset -= LayoutConstants.angle1Half) <= 0) {
              GameScreen.yawOffset = 0;
            }
          }
          else if (GameScreen.yawOffset < 0 && (GameScreen.yawOffset += LayoutConstants.angle1Half) >= 0) {
            GameScreen.yawOffset = 0;
          }
        }
        else {
          // While bouncing, a steer key with the camera at full bounce lag swings yawOffset by
          // angle2 up to angle6 either way. Without one it returns to 0.
          int lag;
          if ((lag = tiltTarget - GameScreen.ammoCount) < 0) {
            lag = -lag;
          }
          if (BaseCanvas.keys[3] > 0 && lag == LayoutConstants.bounceCameraLag) {
            if ((GameScreen.yawOffset -= LayoutConstants.angle2) < -LayoutConstants.angle6) {
              GameScreen.yawOffset = -LayoutConstants.angle6;
            }
          }
          else if (BaseCanvas.keys[4] > 0 && lag == LayoutConstants.bounceCameraLag) {
            if ((GameScreen.yawOffset += LayoutConstants.angle2) > LayoutConstants.angle6) {
              GameScreen.yawOffset = LayoutConstants.angle6;
            }
          }
          else if (GameScreen.yawOffset > 0) {
            if ((GameScreen.yawOffset -= LayoutConstants.angle2) <= 0) {
              GameScreen.yawOffset = 0;
            }
          }
          else if (GameScreen.yawOffset < 0 && (GameScreen.yawOffset += LayoutConstants.angle2) >= 0) {
            GameScreen.yawOffset = 0;
          }
        }
        // gridHeight is the camera angle that drawTrails uses for the skid slant and puff rise.
        GameScreen.gridHeight = GameScreen.ammoCount + GameScreen.yawOffset;
        // The lean frame comes from tiltTarget minus the camera, in four steps each way.
        int lean = tiltTarget - GameScreen.ammoCount;
        lastSteer = steerDir;
        steerDir = 0;
        if (lean <= -LayoutConstants.angle19) {
          steerDir = -4;
        }
        else if (lean <= -LayoutConstants.leanAngle10) {
          steerDir = -3;
        }
        else if (lean <= -LayoutConstants.leanAngle5) {
          steerDir = -2;
        }
        else if (lean <= -LayoutConstants.angle1) {
          steerDir = -1;
        }
        else if (lean >= LayoutConstants.angle19) {
          steerDir = 4;
        }
        else if (lean >= LayoutConstants.leanAngle10) {
          steerDir = 3;
        }
        else if (lean >= LayoutConstants.leanAngle5) {
          steerDir = 2;
        }
        else if (lean >= LayoutConstants.angle1) {
          steerDir = 1;
        }
        // steer changes by at most one step per frame
        if (steerDir < lastSteer) {
          steerDir = lastSteer - 1;
        }
        else if (steerDir > lastSteer) {
          steerDir = lastSteer + 1;
        }
        // The lean is limited to 3 normally and 4 while bouncing. For example, lastSteer 0 with a
        // lean past angle19 gives only 1 this frame.
        int maxSteer = 3;
        if (bounceState == -1 || bounceState == 1) {
          maxSteer = 4;
        }
        if (steerDir > maxSteer) {
          steerDir = maxSteer;
        }
        if (steerDir < -maxSteer) {
          steerDir = -maxSteer;
        }
        // Landing shake scales with peakAir / 300, capped at 1.0. peakAir 150 gives impact 2048:
        // base shake plus half the scale, strength 5. A landing without a crash pays bonus 3 and
        // blocks steering for SpeedConstants.speedD.
        if (landed) {
          int impact;
          if ((impact = (peakAir << 12) / 300) > BaseCanvas.fixedOne) {
            impact = BaseCanvas.fixedOne;
          }
          GameScreen.queueScroll(LayoutConstants.landShakeBase + (LayoutConstants.landShakeScale * impact >> 12), 0, 1, impact * 10 >> 12);
          if (!crashed) {
            GameScreen.awardBonus(3);
            blockTimer = SpeedConstants.speedD;
          }
          if (GameScreen.soundOn) {
            GameScreen.sendCommand(1, 19, true);
          }
        }
        // The trail surface comes from the segment, or from the edge region while sliding. On
        // surface 2, puffs appear only after a recent brake or while coasting upright under half
        // speed. On other surfaces they appear whenever moving.
        if (onGround) {
          int surface = GameScreen.segmentSurfaces[(segment << 1) + 1];
          if (slide != 0) {
            surface = GameScreen.regionData[((slideDir == 1 ? GameScreen.edgeLeftIndex[segment] : GameScreen.edgeRightIndex[segment]) << 3) + 7];
          }
          if (surface == 2) {
            updateTrail(dt, SpeedConstants.halfUnit, 1,
                velocity > 0 && (brakeTimer > SpeedConstants.speedE - SpeedConstants.speedG || steerDir == 0 && targetVelocity < velocity >> 1));
          }
          else {
            updateTrail(dt, SpeedConstants.halfUnit, 1, velocity > 0);
          }
        }
        else {
          clearTrail();
        }
        if (!crashed) {
          updateCamera();
        }
        int right = hitOffsets[5 - steerDir];
        // While the right edge of the hitbox is left of centre, event 2 fires once every
        // LayoutConstants.twoK.
        if (posX + right < 0 && (oncomingLaneTimer -= dt) < 0) {
          oncomingLaneTimer += LayoutConstants.twoK;
          GameScreen.awardBonus(2);
        }
        // Airborne movement also shakes the bike.
        if (velocity > 0 && airHeight != 0) {
          updateShake(dt);
        }
      }
    }
    else if (this.kind == 1) {
      // aiMode 0 racers only run updateAI, with no motion step or collision here.
      if (aiMode == 0) {
        updateAI(dt);
      }
      else {
        if (active) {
          // While paused, a racer matches the player's speed for one step and then deactivates.
          if (GameScreen.paused) {
            velocity = targetVelocity = GameScreen.player.velocity;
            momentum = 0;
            updateMotion(dt);
            active = false;
          }
          else {
            // Past lap animTiming the racer deactivates, but it still finishes this frame.
            if (lap > GameScreen.animTiming) {
              active = false;
            }
            // A crashed racer slides to just beside the player. Its goal is the player's hit edge
            // on its own side, and posX changes by GameScreen.clampInt(0, gap, 10).
            if (crashed) {
              updateMotion(dt);
              int side = GameScreen.player.posX - posX;
              int goalX = GameScreen.player.posX;
              if (side >= 0) {
                goalX -= GameScreen.player.hitOffsets[5 + steerDir];
              }
              else if (side < 0) {
                goalX += GameScreen.player.hitOffsets[5 + steerDir];
              }
              int gap = goalX - posX;
              posX += GameScreen.clampInt(0, gap, 10);
            }
            else {
              if (boostTimer > 0) {
                boostTimer -= dt;
                if (boostTimer <= 0) {
                  phase = 2;
                }
              }
              while (speedBand < thresholds.length - 1 && velocity >= thresholds[speedBand]) {
                speedBand++;
              }
              while (speedBand > 1 && velocity < thresholds[speedBand - 1]) {
                speedBand--;
              }
              // The target is speedPercent of the band limit, less (100 - rainGrip) percent of it
              // in rain. For example, limit 8000 at 88 gives 7040. avoid and updateAI may change
              // it before the move.
              int limit = speedLimit();
              targetVelocity = speedPercent * limit / 100;
              if (GameScreen.raining) {
                int cut = limit * (100 - rainGrip) / 100;
                targetVelocity -= cut;
              }
              avoid(100);
              updateAI(dt);
              // The racer is clamped inside the open lanes by its hitbox before moving.
              int minX = leftBound() + hitOffsets[5 + steerDir];
              int maxX = rightBound() - hitOffsets[5 + steerDir];
              if (posX < minX) {
                posX = minX;
              }
              if (posX > maxX) {
                posX = maxX;
              }
              updateMotion(dt);
            }
          }
        }
        // Collision with the player is tested after the racer has moved.
        if (!crashed && active) {
          collide(GameScreen.player, false);
        }
      }
    }
    else if (this.kind == 3) {
      // The follower shadows the player. While a kick shove is running (kickSpeed non-zero), it
      // skips all of this until the shove ends.
      if (active) {
        if (!GameScreen.paused && kickSpeed == 0) {
          if (!crashed) {
            Entity player = GameScreen.player;
            // Sideways step per frame, equivalent to 10 km/h.
            int step = BaseCanvas.fixedMul(GameScreen.toAngleFixed(10), dt) / (10 * BaseCanvas.fixedOne / 1024);
            int playerCap = player.boostCapLow;
            int playerX = player.posX;
            int playerVelocity = player.velocity;
            boolean rivalNear = false;
            // A racer within 1000, about one segment, of the player makes the follower drop back.
            for (int n = 0; n < GameScreen.actors.length; n++) {
              if (GameScreen.actors[n] != null && GameScreen.actors[n].kind == 1 && GameScreen.actors[n].active && !GameScreen.actors[n].crashed
                  && Math.abs(GameScreen.actors[n].distanceTo(player)) < 1000) {
                rivalNear = true;
                break;
              }
            }
            boolean playerCrashed = player.crashed;
            boolean playerOffroad = player.slide == 2;
            boolean playerSlow = player.velocity <= SpeedConstants.speed45Kmh;
            int sideGap = Math.abs(posX - player.posX);
            int absDist = Math.abs(distanceTo(player));
            // If the player crashed, the follower matches speed and re-snaps to the player, offset
            // by GameScreen.clampInt(distanceTo(player), 0, dt << 1).
            if (playerCrashed) {
              velocity = targetVelocity = player.velocity;
              updateMotion(dt);
              snapTo(player, GameScreen.clampInt(distanceTo(player), 0, dt << 1));
            }
            else if (sideGap > 300 && !playerOffroad || absDist > 150 || !playerSlow || state == 3) {
              // Level with a slow player in any state except 3, GameScreen.startRace is called
              // instead. Level means within 150 along the track, within 300 sideways or the player
              // off road, and the player at 45 km/h or less.
              switch (state) {
                // State 1 sits level. While waitTimer runs it aims 250 to its current side of the
                // player, then at the player itself. At or below the cap it copies the player's
                // segment, offset and moveDelta to ride exactly level.
                case 1: {
                  GameScreen.sendCommand(1, 20, true);
                  int aimX;
                  if (waitTimer >= 0) {
                    waitTimer -= dt;
                    if (posX > playerX) {
                      aimX = playerX + 250;
                    }
                    else {
                      aimX = playerX - 250;
                    }
                  }
                  else {
                    aimX = playerX;
                  }
                  int goal = clampX(aimX);
                  if (posX > goal) {
                    posX -= step;
                    if (posX < goal) {
                      posX = goal;
                    }
                  }
                  else if (posX < goal) {
                    posX += step;
                    if (posX > goal) {
                      posX = goal;
                    }
                  }
                  if (!stunned) {
                    if (playerVelocity <= playerCap) {
                      velocity = playerVelocity;
                      targetVelocity = velocity;
                      updateMotion(dt);
                      segment = player.segment;
                      offset = player.offset;
                      moveDelta = player.moveDelta;
                    }
                    else {
                      velocity = playerCap;
                      targetVelocity = velocity;
                      updateMotion(dt);
                    }
                  }
                  else {
                    waitTimer = SpeedConstants.speedK;
                    updateMotion(dt);
                  }
                  // A nearby racer, or falling behind the player, switches to state 2.
                  if (!rivalNear && distanceTo(player) >= 0) {
                    break;
                  }
                  state = 2;
                  break;
                }
                // State 2 repositions. lead is the wanted gap: 10 ahead when clear, 250 behind
                // when a racer is near or it is lined up. Speed is the player's plus 10 km/h per
                // 250 of shortfall, so lead 10 with currentLead -240 adds 10 km/h, capped at
                // playerCap.
                case 2: {
                  int lead;
                  if (!rivalNear && Math.abs(posX - playerX) >= 250) {
                    lead = 10;
                  }
                  else {
                    lead = -250;
                  }
                  // Measured against the player's position before its last motion step.
                  int currentLead = trackDistance(lap, segment, offset, player.prevLap, player.prevSegment, player.prevOffset);
                  if (!stunned) {
                    velocity = playerVelocity;
                    if (currentLead > -250) {
                      velocity += GameScreen.toAngleFixed(10) * (lead - currentLead) / 250;
                    }
                    else {
                      velocity += GameScreen.toAngleFixed(10);
                    }
                    if (velocity > playerCap) {
                      velocity = playerCap;
                    }
                    targetVelocity = velocity;
                  }
                  // Aims 300 toward the centre side of the player, clamped inside the road.
                  int goal = clampX(playerX + (playerX < 0 ? 300 : -300));
                  if (posX > goal) {
                    posX -= step;
                    if (posX < goal) {
                      posX = goal;
                    }
                  }
                  else if (posX < goal) {
                    posX += step;
                    if (posX > goal) {
                      posX = goal;
                    }
                  }
                  updateMotion(dt);
                  int ahead;
                  // Once back ahead and at least 150 to the side, it steps back by its lead to sit
                  // level and returns to state 1.
                  if ((ahead = distanceTo(player)) >= 0 && lead >= 0 && Math.abs(posX - playerX) >= 150) {
                    advance(-ahead);
                    waitTimer = SpeedConstants.speedK;
                    state = 1;
                  }
                  break;
                }
                // State 3 loses 20 km/h per frame, then deactivates when waitTimer runs out.
                case 3:
                  velocity -= GameScreen.toAngleFixed(20);
                  if (velocity < 0) {
                    velocity = 0;
                  }
                  if (waitTimer > 0) {
                    waitTimer -= dt;
                  }
                  if (waitTimer <= 0) {
                    velocity = 0;
                    waitTimer = 0;
                    active = false;
                  }
                  break;
                default:
                  break;
              }
            }
            else {
              GameScreen.startRace();
            }
          }
          else {
            // A crashed follower slides to just beside the player, like a crashed racer.
            updateMotion(dt);
            int side = GameScreen.player.posX - posX;
            int goalX = GameScreen.player.posX;
            if (side >= 0) {
              goalX -= GameScreen.player.hitOffsets[5 + steerDir];
            }
            else if (side < 0) {
              goalX += GameScreen.player.hitOffsets[5 + steerDir];
            }
            int gap = goalX - posX;
            posX += GameScreen.clampInt(0, gap, 10);
          }
        }
        else {
          // While paused, the follower matches the player's speed.
          velocity = targetVelocity = GameScreen.player.velocity;
          momentum = 0;
          updateMotion(dt);
        }
      }
      if (!crashed && active) {
        collide(GameScreen.player, false);
      }
    }
    else if (this.kind == 2) {
      if (active) {
        // Traffic does not use updateMotion, so prev* are saved here for collide.
        prevX = posX;
        prevSegment = segment;
        prevOffset = offset;
        prevLap = lap;
        // A hit switches traffic to state 1 (swerve) or 2 (crashed) and consumes stunned.
        if (stunned) {
          if (crashed) {
            state = 2;
          }
          else {
            state = 1;
          }
          stunned = false;
        }
        else {
          // Speed moves toward the target at speedChangeRate per dt without overshooting.
          if (velocity != targetVelocity) {
            int accel = BaseCanvas.fixedToInt(SpeedConstants.speedChangeRate * dt);
            if (velocity < targetVelocity) {
              velocity += accel;
              if (velocity > targetVelocity) {
                velocity = targetVelocity;
              }
            }
            else {
              velocity -= accel;
              if (velocity < targetVelocity) {
                velocity = targetVelocity;
              }
            }
          }
          int pull = 0;
          // State 1 swerves to 200 past the road edge on the side away from the player. Within 100
          // of that point, the target halves every frame.
          if (state == 1) {
            int goal;
            if (GameScreen.player.posX - posX < 0) {
              goal = rightBound() + 200;
              if (posX > goal - 100) {
                targetVelocity >>>= 1;
              }
            }
            else {
              goal = leftBound() - 200;
              if (posX < goal + 100) {
                targetVelocity >>>= 1;
              }
            }
            // pull is the wanted sideways speed. momentum is moved toward it through
            // GameScreen.clampInt with dt << 2 below.
            pull = goal - posX;
          }
          else if (state == 2 || state == 3) {
            if (state == 2) {
              state = 3;
            }
            // Crashed traffic slows to half or a quarter of the player's speed and slides beside
            // the player. It stops once stunTimer is below ninetyPercent and enters state 5 below
            // twentyPercent.
            if (crashed) {
              if (BaseCanvas.exceeds(velocity, GameScreen.player.velocity)) {
                velocity = GameScreen.player.velocity >> 1;
              }
              else {
                velocity = GameScreen.player.velocity >> 2;
              }
              int side = GameScreen.player.posX - posX;
              int goalX = GameScreen.player.posX;
              if (side >= 0) {
                goalX -= GameScreen.player.hitOffsets[5 + steerDir];
              }
              else if (side < 0) {
                goalX += GameScreen.player.hitOffsets[5 + steerDir];
              }
              int gap = goalX - posX;
              posX += GameScreen.clampInt(0, gap, 10);
              if (stunTimer < SpeedConstants.ninetyPercent) {
                targetVelocity = 0;
                velocity = 0;
              }
              if (stunTimer < SpeedConstants.twentyPercent) {
                state = 5;
              }
            }
          }
          // State 5 deactivates and keeps posX within ±1024.
          if (state == 5) {
            active = false;
            if (posX > 1024) {
              posX = 1024;
            }
            else if (posX < -1024) {
              posX = -1024;
            }
          }
          momentum = GameScreen.clampInt(momentum, pull, dt << 2);
        }
        // Traffic moves sideways by momentum and forward by its own velocity through advance. No
        // jumps or slides are computed for it.
        posX += BaseCanvas.fixedToInt(momentum * dt);
        avoid(100);
        moveDelta = BaseCanvas.fixedMul(velocity, dt) / (10 * BaseCanvas.fixedOne / 1024);
        advance(moveDelta);
        int dist;
        // Despawns when more than 1500 behind or 8692 ahead of the player.
        if ((dist = distanceTo(GameScreen.player)) < -1500 || dist > 8692) {
          active = false;
        }
      }
      else if (GameScreen.tutorialShown && (GameScreen.stageTimer -= dt) <= 0) {
        // Spawning happens every SpeedConstants.guideInterval once tutorialShown is set. Traffic
        // appears 8 segments ahead, or 1000 behind when it travels the same way and the player is
        // at 80 km/h or less. About 40% is oncoming.
        GameScreen.stageTimer = SpeedConstants.guideInterval;
        boolean oncoming = BaseCanvas.random(0, 100) < 40;
        boolean playerFast = GameScreen.player.velocity > SpeedConstants.speed80Kmh;
        if (!GameScreen.paused) {
          momentum = 0;
          velocityDelta = 0;
          moveDelta = 0;
          airHeight = 0;
          int ahead = !oncoming && !playerFast ? -1000 : 8192;
          lap = GameScreen.player.lap;
          snapTo(GameScreen.player, ahead);
          prevOffset = offset;
          prevSegment = segment;
          prevX = posX;
          prevLap = lap;
          isOncoming = oncoming;
          // Closed lanes per side come from segmentLanes bits 0-1 and 2-3. slots counts the open
          // lanes in the half it will use.
          int leftClosed = GameScreen.segmentLanes[segment] & 3;
          int rightClosed = GameScreen.segmentLanes[segment] >> 2 & 3;
          int slots;
          if (isOncoming) {
            slots = (GameScreen.laneCount >> 1) - leftClosed;
          }
          else {
            slots = (GameScreen.laneCount >> 1) - rightClosed;
          }
          // Speed falls from 80 km/h toward 30 as the pick grows. With 2 slots, pick 1 gives 55
          // km/h and pick 2 gives 30. Oncoming speed is negated and divided by 8, so it moves
          // backward along the track.
          int pick = BaseCanvas.random(1, slots + 1);
          velocity = SpeedConstants.speed80Kmh - pick * (SpeedConstants.speed80Kmh - SpeedConstants.speed30Kmh) / slots;
          if (oncoming) {
            velocity = -(velocity >> 3);
          }
          targetVelocity = velocity;
          int remaining = pick;
          byte lanes = GameScreen.laneCount;
          // take the pick-th free lane on the chosen half, else the first free one
          int laneIndex = -1;
          for (int n = 0; n < lanes && !(oncoming && n > lanes >> 1); n++) {
            if ((oncoming || n > lanes >> 1) && --remaining <= 0 && n > leftClosed - 1 && n < lanes - rightClosed) {
              laneIndex = n;
              break;
            }
          }
          if (laneIndex < 0) {
            for (int n = 0; n < GameScreen.laneCount && (!oncoming || n <= lanes >> 1); n++) {
              if ((oncoming || n > lanes >> 1) && n > leftClosed - 1 && n < lanes - rightClosed) {
                laneIndex = n;
                break;
              }
            }
          }
          // With no open lane found, it stays inactive until the next interval.
          if (laneIndex >= 0) {
            posX = GameScreen.cellOffset + GameScreen.laneWidth * laneIndex;
            momentum = 0;
            state = 0;
            active = true;
            crashed = false;
          }
        }
      }
      // Traffic tests every actor. collide rejects itself.
      if (!crashed && active) {
        for (int n = 0; n < GameScreen.actors.length; n++) {
          if (GameScreen.actors[n] != null && active) {
            collide(GameScreen.actors[n], false);
          }
        }
      }
    }
    // Crash recovery. stunTimer counts down to zero. The player's velocity and momentum fade by
    // dt*1.5/4096 per frame, and once nearly stopped the race either ends or the result screen
    // opens. Other entities are capped just below the player's speed and reset when the stun ends.
    if (crashed) {
      // stunTimer stops at 0 rather than going negative.
      if (stunTimer > dt) {
        stunTimer -= dt;
      }
      else {
        stunTimer = 0;
      }
      if (kind == 0) {
        // dt*3/2 is clamped to 0..4096 as a 12-bit blend factor, so at most a frame's worth of
        // velocity is removed at once.
        velocity += Math.min(Math.max(dt * 3 >> 1, 0), BaseCanvas.fixedOne) * -velocity >> 12;
        momentum += Math.min(Math.max(dt * 3 >> 1, 0), BaseCanvas.fixedOne) * -momentum >> 12;
        // Once the crashed bike is grounded, under velocity 11377, barely sliding and the stun is
        // over: a live follower car or an obstacle in state 1 leads to startRace, otherwise the
        // respawn pause and screen 54 begin.
        if (velocity < 11377 && Math.abs(momentum) < 50 && airHeight == 0 && stunTimer == 0 && !GameScreen.paused) {
          if (GameScreen.rivalCar.active && !GameScreen.rivalCar.crashed || GameScreen.harrowObstacle.active && GameScreen.harrowObstacle.state == 1) {
            GameScreen.startRace();
          }
          else {
            GameScreen.timeRemaining = LayoutConstants.respawnPauseTime;
            GameScreen.enterScreen(54, 51);
          }
        }
      }
      else if (!GameScreen.paused) {
        int cap;
        // A crashed non-player is held under 28/32 of the player's velocity, minus a fixed margin,
        // so it drops behind.
        if ((cap = (GameScreen.player.velocity * 28 >> 5) - 5688) < velocity) {
          // For example, a player at 32000 gives a cap of 28000 - 5688 = 22312.
          velocity = cap;
        }
        if (velocity <= 0) {
          velocity = 0;
          momentum = 0;
        }
        // When the stun ends, a racer resets at its spot on the centre line. In mode 1 it is
        // placed 10 segments ahead of the player at 90% of its speed, in follow mode. For kind 3,
        // GameScreen.rivalCar is deactivated.
        if (stunTimer <= 0) {
          stunned = false;
          crashed = false;
          if (kind == 1) {
            reset(lap, segment, offset, 0, 0);
            if (GameScreen.isActive(1)) {
              placeRelative(GameScreen.player, 10);
              velocity = GameScreen.player.velocity * 90 / 100;
              setAiMode(2);
            }
          }
          else if (kind == 3) {
            GameScreen.rivalCar.active = false;
          }
        }
      }
    }
    else if (stunTimer > 0) {
      // A stun without a crash just counts down.
      stunTimer -= dt;
      if (stunTimer <= 0) {
        stunned = false;
      }
    }
    // Side-kick shove of 20 per frame. When it ends, the follower switches to state 2.
    if (kickSpeed != 0) {
      posX += kickSpeed > 0 ? 20 : -20;
      kickSpeed += kickSpeed > 0 ? -20 : 20;
      if (kickSpeed == 0 && kind == 3) {
        state = 2;
      }
    }
    // checkCollisions runs for every kind, but only the key-driven bike acts on walls and objects.
    checkCollisions();
  }

  /**
   * Keeps the camera within maxCameraLag of tiltTarget, or bounceCameraLag while bouncing, and pulls an
   * idle tiltTarget toward the camera 5 units at a time. The early returns skip the gradual lag/8
   * catch-up.
   */
  private void updateCamera() {
    int lag = tiltTarget - GameScreen.ammoCount;
    if (bounceState != 0) {
      // While rising, the camera stays within bounceCameraLag of tiltTarget.
      if (bouncing) {
        int diff;
        if ((diff = tiltTarget - GameScreen.ammoCount) > LayoutConstants.bounceCameraLag) {
          GameScreen.ammoCount = tiltTarget - LayoutConstants.bounceCameraLag;
          return;
        }
        if (diff < -LayoutConstants.bounceCameraLag) {
          GameScreen.ammoCount = tiltTarget + LayoutConstants.bounceCameraLag;
          return;
        }
      }
      else if (bounceState == -1) {
        // After the rise, the camera sits exactly bounceCameraLag beyond tiltTarget, but not past
        // 0. For example, tiltTarget -300 with lag 100 gives -200.
        if ((GameScreen.ammoCount = tiltTarget + LayoutConstants.bounceCameraLag) > 0) {
          GameScreen.ammoCount = 0;
          return;
        }
      }
      else if ((GameScreen.ammoCount = tiltTarget - LayoutConstants.bounceCameraLag) < 0) {
        GameScreen.ammoCount = 0;
        return;
      }
    }
    else if (tiltDir == 0) {
      // With no steering, tiltTarget steps 5 toward the camera and stops on it.
      if (lag > 0) {
        tiltTarget -= 5;
        if (tiltTarget < GameScreen.ammoCount) {
          tiltTarget = GameScreen.ammoCount;
          return;
        }
      }
      else if (lag < 0) {
        tiltTarget += 5;
        if (tiltTarget > GameScreen.ammoCount) {
          tiltTarget = GameScreen.ammoCount;
          return;
        }
      }
    }
    else {
      // While steering, the camera is clamped beyond maxCameraLag. Otherwise it closes an eighth
      // of the lag, so a lag of 80 moves it 10.
      if (lag > LayoutConstants.maxCameraLag) {
        GameScreen.ammoCount = tiltTarget - LayoutConstants.maxCameraLag;
        return;
      }
      if (lag < -LayoutConstants.maxCameraLag) {
        GameScreen.ammoCount = tiltTarget + LayoutConstants.maxCameraLag;
        return;
      }
      GameScreen.ammoCount += lag / 8;
    }
  }

  /**
   * Decrements only positive values and stops at 0. Zero or negative input is returned unchanged.
   */
  private static int countDown(int value, int dt) {
    if (value > 0 && (value -= dt) <= 0) {
      value = 0;
    }
    return value;
  }

  /**
   * Refreshes shakeOffset when shakeTimer expires. The next interval depends on the screen,
   * sliding and speed.
   */
  final void updateShake(int dt) {
    if ((shakeTimer -= dt) <= 0) {
      // percent is velocity relative to maxVelocity, so maxVelocity must not be zero.
      int percent = velocity * 100 / maxVelocity;
      // On screen 50, or while sliding on the ground, the offset is 0 or 1 pixel every 80 scaled
      // units.
      if (GameScreen.currentScreen == 50) {
        shakeTimer += GameScreen.toFixedScale(80);
        shakeOffset = BaseCanvas.random(0, 2);
        BaseCanvas.random(0, 2);
        return;
      }
      if (slide != 0 && phase != 0 && airHeight == 0 && velocity > 0) {
        shakeTimer += GameScreen.toFixedScale(80);
        shakeOffset = BaseCanvas.random(0, 2);
        BaseCanvas.random(0, 2);
        return;
      }
      // Otherwise, above 10% of maxVelocity or in a boost, the offset is -1..1 at an interval from
      // difficultyTimes by band. Up to 40% is band 0, up to 70% band 1, and above that or boosting
      // band 2, so 60% uses band 1.
      if (percent > 10 || phase >= 3) {
        int band;
        if (percent <= 40) {
          band = 0;
        }
        else if (percent <= 70) {
          band = 1;
        }
        else {
          band = 2;
        }
        if (phase >= 3) {
          band = 2;
        }
        shakeTimer += GameScreen.difficultyTimes[band];
        shakeOffset = BaseCanvas.random(-1, 2);
        return;
      }
      // When slow, the offset is cleared and shakeTimer stays expired, so the check runs again on
      // the next call.
      shakeOffset = 0;
    }
  }

  /**
   * Enters boost level 3, 4 or 5. It plays sound 14, starts effect 5 at priority 7, then sets
   * flash 30/50/70, shake strength 2/3/4 and boostTimer four/five/six, and pays the level's cost
   * from GameScreen.bonus. Callers check that the bonus covers the cost first.
   */
  private void setPhase(int phase) {
    if (GameScreen.soundOn) {
      // A failure to stop the current sound is ignored, so the boost still starts.
      try {
        GameScreen.stopSound();
      }
      catch (Exception ex) {}
      GameScreen.sendCommand(1, 14, true);
    }
    this.phase = phase;
    startEffect(5, SpeedConstants.boostEffectTime, false, 7);
    if (this.phase == 3) {
      GameScreen.flashTimer = 30;
      GameScreen.queueScroll(3000, 0, 1, 2);
      boostTimer = SpeedConstants.four;
      GameScreen.bonus -= LayoutConstants.phase3BoostCost;
      return;
    }
    if (this.phase == 4) {
      GameScreen.flashTimer = 50;
      GameScreen.queueScroll(3000, 0, 1, 3);
      boostTimer = SpeedConstants.five;
      GameScreen.bonus -= LayoutConstants.phase4BoostCost;
      return;
    }
    if (this.phase == 5) {
      GameScreen.flashTimer = 70;
      GameScreen.queueScroll(3000, 0, 1, 4);
      boostTimer = SpeedConstants.six;
      GameScreen.bonus -= LayoutConstants.phase5BoostCost;
    }
  }

  /**
   * Kills all puffs and restarts emission at slot 0 on the next emitting call.
   */
  static void clearTrail() {
    for (int n = 0; n < 5; n++) {
      trailLife[n] = 0;
    }
    trailTimer = 0;
    trailIndex = 0;
  }

  /**
   * The trail is a ring of 5 puffs. A new puff is started once every SpeedConstants.trailEmitInterval while emit
   * holds, replacing the oldest slot. All lives tick down every call.
   */
  final void updateTrail(int dt, int life, int spread, boolean emit) {
    // Lives may drop below 0. drawTrails draws only positive ones.
    for (int n = 0; n < 5; n++) {
      if (trailLife[n] > 0) {
        trailLife[n] -= dt;
      }
    }
    if (emit) {
      if (trailTimer > 0) {
        trailTimer -= dt;
      }
      // Each puff is placed at the current screen point with a random sideways spread. A spread of
      // 1 gives -1..1.
      if (trailTimer <= 0) {
        trailLife[trailIndex] = life;
        trailMax[trailIndex] = life;
        trailTimer = SpeedConstants.trailEmitInterval;
        trailX[trailIndex] = screenX + BaseCanvas.random(-spread, spread + 1);
        trailY[trailIndex] = screenY;
        trailIndex = (trailIndex + 1) % 5;
      }
    }
  }

  /**
   * Draws the puff ring (mask 1) and the skid bands (mask 2) at the two wheel anchor points of the
   * current bike frame, then the sparkles.
   */
  private void drawTrails(int mask, int yShift) {
    int wheel = 0;
    int heading = this.tilt;
    // Puff drift is 40 units along BaseCanvas.sin(quarterTurn - tilt) and sin(tilt), scaled by
    // each puff's progress.
    int driftX = -BaseCanvas.fixedToInt(BaseCanvas.sin(BaseCanvas.quarterTurn - heading) * 40);
    int driftY = BaseCanvas.fixedToInt(BaseCanvas.sin(this.tilt) * 40);
    // wheel is incremented first, so the body runs for wheel 1 at anchor 6 and wheel 2 at anchor
    // 7.
    while (wheel < 2) {
      wheel++;
      int wheelY = yShift;
      if ((mask & 1) != 0) {
        int bikeFrame;
        if ((bikeFrame = 4 + steerDir) == 4 && wheel == 0) {
          continue;
        }
        int point = wheel == 2 ? 7 : wheel == 0 ? bikeFrame > 4 ? 5 : 4 : 6;
        int wheelX = bikeSprite.getFramePointX(bikeFrame, point);
        wheelY = yShift + bikeSprite.getFramePointY(bikeFrame, point);
        byte surface = GameScreen.segmentSurfaces[(segment << 1) + 1];
        for (int n = 0; n < 5; n++) {
          if (trailLife[n] > 0) {
            int particle = trailStyles[surface][2];
            // Progress runs 0..4096 over each puff's life. Max 2048 with 512 left gives 3072.
            int progress = (trailMax[n] - trailLife[n] << 12) / trailMax[n];
            int size;
            int dy;
            int dx;
            if (particle == 79) {
              size = -(progress * progress >> 10) + (progress << 2) + BaseCanvas.fixedOne;
              int drift = SpeedConstants.one;
              int rise = SpeedConstants.puffRise;
              int lift = dy = BaseCanvas.fixedToInt(BaseCanvas.fixedMul(BaseCanvas.fixedDivide(BaseCanvas.fixedMul(progress, progress - drift), BaseCanvas.fixedOne), rise));
              dx = lift * BaseCanvas.sin(BaseCanvas.quarterTurn - GameScreen.gridHeight) / BaseCanvas.sin(GameScreen.gridHeight);
            }
            else {
              // Size grows linearly from puffStartScale to puffEndScale over the life.
              size = SpeedConstants.puffStartScale + BaseCanvas.fixedToInt((SpeedConstants.puffEndScale - SpeedConstants.puffStartScale) * progress);
              dx = BaseCanvas.fixedToInt(driftX * progress);
              dy = BaseCanvas.fixedToInt(driftY * progress);
            }
            GameScreen.drawSprite(particle, size, trailX[n] + wheelX + dx, trailY[n] + wheelY + dy, 0);
          }
        }
        if (velocity > 0) {
          // Dust type per surface comes from trailStyles, which holds -1 for some surfaces.
          GameScreen.spawnSparkle(trailStyles[surface][3]);
        }
      }
      if ((mask & 2) != 0) {
        int bikeFrame = 4 + steerDir;
        int point = wheel == 2 ? 7 : wheel == 0 ? bikeFrame > 4 ? 5 : 4 : 6;
        int wheelX = bikeSprite.getFramePointX(bikeFrame, point);
        int markY = wheelY + bikeSprite.getFramePointY(bikeFrame, point);
        // Skid bands slant with the camera angle minus a third of tilt. Off the road, the colour
        // style comes from the edge region.
        int angle = GameScreen.gridHeight - this.tilt / 3;
        int slant = 50 * BaseCanvas.sin(BaseCanvas.quarterTurn - angle) / BaseCanvas.sin(angle) + (wheelX >> 1);
        int lanePos = posX * 10 / (GameScreen.roadHalfWidth + GameScreen.shoulderWidth);
        int style = GameScreen.segmentSurfaces[(segment << 1) + 1];
        if (lanePos < leftBound()) {
          style = GameScreen.regionData[(GameScreen.edgeLeftIndex[segment] << 3) + 7];
        }
        else if (lanePos > rightBound()) {
          style = GameScreen.regionData[(GameScreen.edgeRightIndex[segment] << 3) + 7];
        }
        int otherX = wheelX;
        int otherY = markY;
        if (bounceState != 0) {
          otherX = bikeSprite.getFramePointX(bikeFrame, wheel == 2 ? 5 : 4);
          otherY = bikeSprite.getFramePointY(bikeFrame, wheel == 2 ? 5 : 4);
        }
        BaseCanvas.graphics.setColor(trailStyles[style][0]);
        int x0 = screenX + wheelX;
        int y0 = screenY + markY;
        int x1 = x0;
        int y1 = y0;
        if (steerDir == -5 && wheel < 7 || steerDir == 5 && wheel > 7) {
          continue;
        }
        // Eight one-pixel lines, 70 long, form a band in the main colour, edged at ±4 in the edge
        // colour. Bounces add a second band at the other anchor.
        for (int d = -4; d < 4; d++) {
          BaseCanvas.graphics.drawLine(x0 + d, y0, x0 + d + slant, y0 + 70);
        }
        if (bounceState != 0) {
          x1 = screenX + otherX;
          y1 = screenY + otherY;
        }
        if (bounceState != 0) {
          for (int d = -4; d < 4; d++) {
            BaseCanvas.graphics.drawLine(x1 + d, y1, x1 + d + slant, y1 + 70);
          }
        }
        BaseCanvas.graphics.setColor(trailStyles[style][1]);
        BaseCanvas.graphics.drawLine(x0 - 4, y0, x0 - 4 + slant, y0 + 70);
        BaseCanvas.graphics.drawLine(x0 + 4, y0, x0 + 4 + slant, y0 + 70);
        if (bounceState != 0) {
          BaseCanvas.graphics.drawLine(x1 - 4, y1, x1 - 4 + slant, y1 + 70);
          BaseCanvas.graphics.drawLine(x1 + 4, y1, x1 + 4 + slant, y1 + 70);
        }
      }
    }
    GameScreen.drawSparkles();
  }

  /**
   * Marker for racers and the follower, hidden during fadeIn. Between 300 behind and 1000 ahead,
   * and only when off screen, it draws an edge arrow at fixed coordinates. Further behind it draws
   * a small triangle at x, rescaled when scale exceeds 2.0.
   */
  private void drawMarker(int x, int y, int size) {
    if (this.kind != 3 && this.kind != 1) {
      return;
    }
    int dist = distanceTo(GameScreen.player);
    if (this.kind == 1) {
      BaseCanvas.graphics.setColor(16711680);
    }
    else if (this.kind == 3) {
      BaseCanvas.graphics.setColor(255);
    }
    if (!GameScreen.fadeIn) {
      if (dist > -300) {
        if (dist < 1000) {
          if (x >= BaseCanvas.viewWidth) {
            GameScreen.fillClippedTriangles(228, 256, 228, 244, 240, 250);
            return;
          }
          if (x <= 0) {
            GameScreen.fillClippedTriangles(12, 256, 12, 244, 0, 250);
            return;
          }
        }
      }
      else {
        if (size > BaseCanvas.fixedOne << 1) {
          x = (x << 13) / size;
        }
        GameScreen.fillClippedTriangles(x, 263, x + 6, 257, x - 6, 257);
      }
    }
  }

  /**
   * Places GameScreen.harrowObstacle ahead of the player unless it is already active.
   */
  static void spawnHarrow() {
    Entity harrow;
    if ((harrow = GameScreen.harrowObstacle).active) {
      return;
    }
    // 70 segments ahead by default. In mode 5 it is 45 plus the index of the first zero in
    // popupAmounts.
    int ahead = 70;
    if (GameScreen.isActive(5)) {
      for (int n = 0; n < GameScreen.popupAmounts.length; n++) {
        if (0 == GameScreen.popupAmounts[n]) {
          ahead = n + 45;
          break;
        }
      }
    }
    harrow.placeRelative(GameScreen.player, ahead);
    int leftClosed = GameScreen.segmentLanes[harrow.segment] & 3;
    int rightClosed = GameScreen.segmentLanes[harrow.segment] >> 2 & 3;
    // With every lane closed nothing is activated, although the position has already been moved.
    if (leftClosed + rightClosed >= GameScreen.laneCount) {
      return;
    }
    int laneIndex;
    // Takes the leftmost or rightmost open lane with equal chance.
    if (BaseCanvas.random(0, 2) == 0) {
      laneIndex = leftClosed;
    }
    else {
      laneIndex = GameScreen.laneCount - rightClosed - 1;
    }
    harrow.posX = GameScreen.cellOffset + GameScreen.laneWidth * laneIndex;
    harrow.active = true;
    // prev* match the new position, so the first collide sees no crossing.
    harrow.prevX = harrow.posX;
    harrow.prevOffset = harrow.offset;
    harrow.prevSegment = harrow.segment;
    harrow.prevLap = harrow.lap;
    harrow.state = 0;
  }

  /**
   * State 0 waits for the player. Contact during top boost knocks it into state 2; otherwise the
   * player takes a full crash and it moves to state 1. Once the player is past it, it deactivates.
   * State 2 flies off to the side.
   */
  final void updateHarrow(int dt) {
    if (!active) {
      return;
    }
    if (state == 0) {
      if (collide(GameScreen.player, false)) {
        if (GameScreen.player.phase >= 5) {
          state = 2;
          // groundSlope is reused here as the distance ahead of the player.
          groundSlope = 100;
          stunTimer = SpeedConstants.speedJ;
          return;
        }
        GameScreen.player.hit(16, GameScreen.player.velocity);
        state = 1;
        return;
      }
      if (distanceTo(GameScreen.player) < 0) {
        active = false;
        return;
      }
    }
    else if (state == 2) {
      if (stunTimer > 0) {
        stunTimer -= dt;
      }
      // Each frame it sits groundSlope ahead of the player and moves a dt/4096 fraction of the way
      // to 200 beyond the nearer road edge. groundSlope falls by 200 * dt / 4096, and the object
      // vanishes below -1000.
      snapTo(GameScreen.player, groundSlope);
      if (posX > 0) {
        posX += Math.min(Math.max(dt, 0), BaseCanvas.fixedOne) * (rightBound() + 200 - posX) >> 12;
      }
      else {
        posX += Math.min(Math.max(dt, 0), BaseCanvas.fixedOne) * (leftBound() - 200 - posX) >> 12;
      }
      groundSlope -= dt * 200 >> 12;
      if (groundSlope < -1000) {
        active = false;
      }
    }
  }

  /**
   * Moves to other's lap and segment plus segments, keeping its own offset. Only one wrap is
   * handled, so segments must stay within ±segmentCount.
   */
  private void placeRelative(Entity other, int segments) {
    lap = other.lap;
    segment = other.segment + segments;
    if (segment < 0) {
      lap--;
      segment += GameScreen.segmentCount;
      return;
    }
    if (segment >= GameScreen.segmentCount) {
      lap++;
      segment -= GameScreen.segmentCount;
    }
  }

  /**
   * Copies other's segment and offset, then advances by ahead. lap is kept, so callers set it
   * first when it matters.
   */
  private void snapTo(Entity other, int ahead) {
    segment = other.segment;
    offset = other.offset;
    advance(ahead);
  }

  /**
   * The band cap, zero in phase 0, reduced by the edge region's drag percent while sliding, and
   * never above the cap. For example, cap 6000 with drag 25 gives 4500.
   */
  private int speedLimit() {
    int drag = 0;
    if (slide != 0) {
      drag = GameScreen.regionData[((slideDir == 1 ? GameScreen.edgeLeftIndex[segment] : GameScreen.edgeRightIndex[segment]) << 3) + 4];
    }
    int cap = thresholds[speedBand];
    int limited = (phase > 0 ? cap : 0) * (100 - drag) / 100;
    return Math.min(limited, cap);
  }

  /**
   * Signed distance ahead of other, laps included. Same lap, segments 12 and 10 with offsets 100
   * and 900 gives 2048 + 100 - 900 = 1248.
   */
  final int distanceTo(Entity other) {
    return trackDistance(lap, segment, offset, other.lap, other.segment, other.offset);
  }

  /**
   * Like distanceTo, but ignores laps and wraps to the shorter way around the track.
   */
  final int segmentDistance(Entity other) {
    return segmentGap(segment, offset, other.segment, other.offset);
  }

  // distance in 1/1024 segment units, laps included
  private static int trackDistance(int lapA, int segA, int offA, int lapB, int segB, int offB) {
    return (((lapA - lapB) * GameScreen.segmentCount + (segA - segB)) << 10) + offA - offB;
  }

  // distance in 1/1024 segment units, wrapped around the track
  private static int segmentGap(int segA, int offA, int segB, int offB) {
    // For example, with 100 segments, segA 2 and segB 98 give diff -96, which wraps to 4 and
    // yields 4096 plus the offset difference.
    int diff;
    if (Math.abs(diff = segA - segB) > GameScreen.segmentCount >> 1) {
      if (diff > 0) {
        diff -= GameScreen.segmentCount;
      }
      else {
        diff += GameScreen.segmentCount;
      }
    }
    return (diff << 10) + offA - offB;
  }

  /**
   * Damage follows the key-driven bike's boost level: 4, 5, 7 or 10. From 10 points, two normal
   * hits leave 2 and a third leaves 0.
   */
  private void reduceHitPoints() {
    if (kind == 1 || kind == 3) {
      int amount = 4;
      if (GameScreen.player.phase == 3) {
        amount = 5;
      }
      else if (GameScreen.player.phase == 4) {
        amount = 7;
      }
      else if (GameScreen.player.phase == 5) {
        amount = 10;
      }
      hitPoints -= amount;
      if (hitPoints < 0) {
        hitPoints = 0;
      }
    }
  }

  /**
   * Keeps x inside the open lanes, inset by the upright half width hitOffsets[5].
   */
  private int clampX(int x) {
    int border = hitOffsets[5];
    int minX = leftBound() + border;
    int maxX = rightBound() - border;
    if (x < minX) {
      x = minX;
    }
    else if (x > maxX) {
      x = maxX;
    }
    return x;
  }

  /**
   * Integrates one frame. It saves the prev* position (collide and overlaps rely on these), moves
   * velocity toward targetVelocity, converts speed to forward and side movement, handles jumps and
   * landing, and finally sets slide from how far the hitbox lies past the road edges.
   */
  private void updateMotion(int dt) {
    prevX = posX;
    prevOffset = offset;
    prevSegment = segment;
    prevLap = lap;
    // regionData entry 6 reduces deceleration while sliding onto that edge.
    int grip = 0;
    if (slide != 0) {
      grip = GameScreen.regionData[((slideDir == 1 ? GameScreen.edgeLeftIndex[segment] : GameScreen.edgeRightIndex[segment]) << 3) + 6];
    }
    int slopeDeg = GameScreen.segmentPitch[segment] * 360 >> 11;
    // Decay scales with grip and slope. For example, decelRate 200 with grip 0 and slopeDeg 5
    // gives 200 * 100/100 * 120/100 = 240.
    int decay = decelRate * (100 - grip) / 100 * (100 + (slopeDeg << 2)) / 100;
    int accelDrag = 0;
    if (slide != 0) {
      accelDrag = GameScreen.regionData[((slideDir == 1 ? GameScreen.edgeLeftIndex[segment] : GameScreen.edgeRightIndex[segment]) << 3) + 5];
    }
    int boostBonus = 0;
    if (phase == 3) {
      boostBonus = 30;
    }
    else if (phase == 4) {
      boostBonus = 50;
    }
    else if (phase == 5) {
      boostBonus = 80;
    }
    // Acceleration is the band width times (100 - drag + boost bonus) percent, divided by
    // thresholdScale. Floor 2000, cap 4000, scale 20 in phase 3 gives 2000 * 130 / 2000 = 130 per
    // unit of dt.
    int floor = speedBand <= 1 ? 0 : thresholds[speedBand - 1];
    int accel = (thresholds[speedBand] - floor) * (100 - accelDrag + boostBonus) / (thresholdScale[speedBand] * 100);
    if (kind == 1 && phase >= 3) {
      // In the duel mode a boosting racer gets 25% more acceleration.
      if (GameScreen.isActive(5)) {
        accel += accel >> 2;
      }
      else {
        // In non-duel modes, a boosting rival's acceleration grows by one multiple for each slot
        // behind it (GameScreen.actors.length - racePosition - 2). Slots near the end can therefore add zero or take
        // some away.
        accel += accel * (GameScreen.actors.length - racePosition - 2);
      }
    }
    if (kind == 1 || kind == 3) {
      // Crashed racers and the follower stop dead once stunTimer is below ninetyPercent.
      if (crashed && stunTimer < SpeedConstants.ninetyPercent) {
        targetVelocity = 0;
        velocity = 0;
      }
      decay = decay * decayPercent / 100;
    }
    if (GameScreen.segmentCurve[segment] != 0
        && (kind == 0 && bounceState == 0
            && (GameScreen.segmentCurve[segment] > 0 && tiltDir < 0 || GameScreen.segmentCurve[segment] < 0 && tiltDir > 0)
            || kind == 1 || kind == 2 || kind == 3)
        && velocity >= LayoutConstants.speed300Kmh) {
      // While cornering (and, for the player, only when steering against the curve), the target is
      // cut to 1/800 below the current velocity, but never below LayoutConstants.speed300Kmh.
      targetVelocity = velocity - (velocity / 100 >> 3);
      if (targetVelocity < LayoutConstants.speed300Kmh) {
        targetVelocity = LayoutConstants.speed300Kmh;
      }
    }
    if (bounceState != 0) {
      int gain = 15;
      if (this.phase == 3) {
        gain = 24;
      }
      else if (this.phase == 4) {
        gain = 30;
      }
      else if (this.phase == 5) {
        gain = 45;
      }
      // During a bounce, velocity rises by a fixed km/h gain every 2000 ms, whatever the
      // targetVelocity is, and is capped by the cap that belongs to the current phase.
      velocityDelta = dt * GameScreen.toAngleFixed(gain) / GameScreen.toFixedScale(2000);
      if (kind == 0) {
        GameScreen.bonus += dt * LayoutConstants.unitH / LayoutConstants.unitS;
      }
      velocity += velocityDelta;
      if (this.phase <= 2 && velocity > maxVelocity) {
        velocity = maxVelocity;
      }
      else if (this.phase == 3 && velocity > boostCapLow) {
        velocity = boostCapLow;
      }
      else if (this.phase == 4 && velocity > boostCapMid) {
        velocity = boostCapMid;
      }
      else if (this.phase == 5 && velocity > boostCapHigh) {
        velocity = boostCapHigh;
      }
    }
    else if (targetVelocity == 0) {
      // With a zero target, speed decays by decay * dt, except in phase 1 where it holds. It is
      // clamped to 0..maxVelocity.
      velocityDelta = -BaseCanvas.fixedToInt(decay * dt);
      if (this.phase == 1) {
        velocityDelta = 0;
      }
      velocity += velocityDelta;
      if (velocity > maxVelocity) {
        velocity = maxVelocity;
      }
      if (velocity < 0) {
        velocity = 0;
      }
    }
    else if (targetVelocity < velocity) {
      // Slowing toward the target uses accel: 1.75x on a curve when steering against it, 1x on
      // other curves and 0.75x on straights, never going below the target.
      velocityDelta = dt * accel;
      if (GameScreen.segmentCurve[segment] != 0 && bounceState == 0) {
        if (kind == 0 && GameScreen.segmentCurve[segment] > 0 && tiltDir < 0 || GameScreen.segmentCurve[segment] < 0 && tiltDir > 0) {
          velocity -= velocityDelta + (velocityDelta >> 1) + (velocityDelta >> 2);
        }
        else {
          velocity -= velocityDelta;
        }
      }
      else {
        velocity -= (velocityDelta >> 1) + (velocityDelta >> 2);
      }
      if (velocity < targetVelocity) {
        velocity = targetVelocity;
      }
    }
    else {
      // Speeding up adds accel * dt and stops at the target.
      if (recoveryTimer > 0) {
        recoveryTimer -= dt;
      }
      velocity += dt * accel;
      if (velocity > targetVelocity) {
        velocity = targetVelocity;
      }
    }
    // Above 250 km/h only a third of the excess becomes distance, so 310 moves like 270.
    int speed = velocity > GameScreen.toAngleFixed(250) ? GameScreen.toAngleFixed(250) + (velocity - GameScreen.toAngleFixed(250)) / 3 : velocity;
    int startSlope;
    if (kind == 0) {
      int heading = this.tilt;
      // The bike's movement is split with BaseCanvas.sin(quarterTurn - tilt) for the sideways part
      // and sin(tilt) for the forward part. Bounces go the full distance forward with a fixed
      // drift picked by the tilt marker.
      moveDelta = BaseCanvas.fixedMul(speed, dt) / (10 * BaseCanvas.fixedOne / 1024);
      int sideStep = BaseCanvas.fixedMul(BaseCanvas.sin(BaseCanvas.quarterTurn - heading), moveDelta);
      if (bounceState != 0 && this.tilt != 0) {
        int drift = BaseCanvas.fixedMul(GameScreen.toAngleFixed(3), dt) / (10 * BaseCanvas.fixedOne / 1024);
        if (this.tilt == 2 || this.tilt == -2) {
          drift = BaseCanvas.fixedMul(GameScreen.toAngleFixed(25), dt) / (10 * BaseCanvas.fixedOne / 1024);
        }
        sideStep = this.tilt > 0 ? drift : -drift;
      }
      // blockTimer freezes sideways motion, as does a crash of the player entity itself.
      if (blockTimer <= 0 && (this != GameScreen.player || !crashed)) {
        posX += sideStep;
      }
      int forward = BaseCanvas.fixedToInt(BaseCanvas.sin(heading < 0 ? heading + BaseCanvas.fullCircle : heading) * moveDelta);
      if (bounceState != 0) {
        forward = moveDelta;
      }
      moveDelta = forward;
      startSlope = GameScreen.segmentPitch[segment];
      advance(moveDelta);
      this.groundSlope = GameScreen.segmentPitch[segment];
    }
    else {
      int heading = this.tilt;
      moveDelta = BaseCanvas.fixedMul(speed, dt) / (10 * BaseCanvas.fixedOne / 1024);
      int sideStep = BaseCanvas.fixedMul(BaseCanvas.sin(BaseCanvas.quarterTurn - heading), moveDelta);
      int forward = BaseCanvas.fixedToInt(BaseCanvas.sin(heading < 0 ? heading + BaseCanvas.fullCircle : heading) * moveDelta);
      // The follower steers posX itself in update, so it gets no sideways part here.
      if (kind != 3) {
        posX += sideStep;
      }
      startSlope = GameScreen.segmentPitch[segment];
      advance(forward);
      this.groundSlope = GameScreen.segmentPitch[segment];
    }
    landed = false;
    if (this.airHeight == 0) {
      // take off when the slope drops away by more than 4 degrees
      if (startSlope - this.groundSlope > 4 * BaseCanvas.fullCircle / 360 && moveDelta > 0) {
        // Launch speed comes from the pre-move slope and the distance per dt. The first height
        // subtracts how far the ground fell under offset.
        vertVel = BaseCanvas.sin(BaseCanvas.quarterTurn - startSlope) * moveDelta / dt;
        this.airHeight = BaseCanvas.fixedToInt(BaseCanvas.fixedToInt(vertVel) * dt);
        this.airHeight = this.airHeight - BaseCanvas.fixedToInt(BaseCanvas.sin(BaseCanvas.quarterTurn - this.groundSlope) * offset);
        peakAir = this.airHeight;
        takeoffSegment = segment;
        takeoffOffset = offset;
      }
    }
    else {
      // Airborne: add vertVel, subtract the ground's drop over moveDelta, record the peak, then
      // apply gravity of 2200 per unit of dt.
      this.airHeight += BaseCanvas.fixedToInt(BaseCanvas.fixedToInt(vertVel) * dt);
      this.airHeight = this.airHeight - BaseCanvas.fixedToInt(BaseCanvas.sin(BaseCanvas.quarterTurn - this.groundSlope) * moveDelta);
      if (this.airHeight > peakAir) {
        peakAir = this.airHeight;
      }
      vertVel -= dt * 2200;
      if (this.airHeight <= 0) {
        landed = true;
        // Hitting the ground hard bounces back at one third of the speed when crashed, or on a
        // flat segment (groundSlope == 0). Any other landing sets airHeight and vertVel to zero.
        if (crashed && velocity > 0 && vertVel < -BaseCanvas.fixedOne * 1200) {
          vertVel = -(vertVel / 3);
          this.airHeight = 1;
        }
        else if (vertVel < -BaseCanvas.fixedOne * 1200 && this.groundSlope == 0) {
          vertVel = -(vertVel / 3);
          this.airHeight = 1;
        }
        else {
          vertVel = 0;
          this.airHeight = 0;
        }
      }
    }
    // slide and slideDir are rebuilt every step from the hitbox edges. An overlap on the right
    // overrides one on the left.
    slide = 0;
    int leftEdge = posX - hitOffsets[5 + steerDir];
    int rightEdge = posX + hitOffsets[5 - steerDir];
    int minX = leftBound();
    if (leftEdge < minX) {
      slideDir = 1;
      if (rightEdge < minX) {
        slide = 2;
      }
      else {
        slide = 1;
      }
    }
    int maxX = rightBound();
    if (rightEdge > maxX) {
      slideDir = 2;
      if (leftEdge > maxX) {
        slide = 2;
        return;
      }
      slide = 1;
    }
  }

  /**
   * Left road edge: -roadHalfWidth plus one laneWidth per closed lane in segmentLanes bits 0-1.
   * Half width 1600, lane 800 and one closed lane gives -800.
   */
  private int leftBound() {
    int closed = GameScreen.segmentLanes[segment] & 3;
    return -GameScreen.roadHalfWidth + closed * GameScreen.laneWidth;
  }

  /**
   * Right road edge, using the closed-lane count in bits 2-3.
   */
  private int rightBound() {
    int closed = GameScreen.segmentLanes[segment] >> 2 & 3;
    return GameScreen.roadHalfWidth - closed * GameScreen.laneWidth;
  }

  final void setAiMode(int mode) {
    this.aiMode = mode;
  }

  /**
   * Rival pacing. In mode 1 and the race modes, aiMode chooses follow (2), block or draft
   * (4), chase (3), cruise (5) or rush (1). Targets are percentages of the player's capped pace,
   * reduced by 3, 6 or 9 for each player boost level.
   */
  private void updateAI(int dt) {
    // Inactive or crashed racers do nothing here.
    if (active && !crashed) {
      Entity player;
      int playerCap = (player = GameScreen.player).boostCapLow;
      int pace;
      // Pace is the player's speed capped at its boostCapLow, so racers never pace off boosted
      // speed.
      if ((pace = player.velocity) > playerCap) {
        pace = playerCap;
      }
      int dist = distanceTo(player);
      // Mode 1 uses only follow (2) and block (4), and returns after its switch.
      if (GameScreen.isActive(1)) {
        // A racer ahead of the player by more than 14 segments is pulled back to 14 ahead. actors
        // is indexed by racePosition here.
        if (racePosition < GameScreen.player.racePosition && dist > 14336) {
          GameScreen.actors[racePosition].placeRelative(GameScreen.player, 14);
        }
        if (crashed) {
          GameScreen.broadcastEvent(2);
        }
        // handicapCut takes 3, 6 or 9 percentage points off each pace figure while the player
        // boosts.
        int handicapCut = 0;
        if (GameScreen.player.phase == 3) {
          handicapCut = 3;
        }
        else if (GameScreen.player.phase == 4) {
          handicapCut = 6;
        }
        else if (GameScreen.player.phase == 5) {
          handicapCut = 9;
        }
        switch (aiMode) {
          // Follow: velocity is set directly to 80% of pace, at least rivalMinSpeed. While ahead,
          // the racer drifts toward the player's lane at 5 km/h.
          case 2:
            if (!GameScreen.player.crashed) {
              targetVelocity = pace * (80 - handicapCut) / 100;
            }
            if (targetVelocity < SpeedConstants.rivalMinSpeed) {
              targetVelocity = SpeedConstants.rivalMinSpeed;
            }
            this.velocity = targetVelocity;
            phase = 2;
            if (dist > 0) {
              int step = BaseCanvas.fixedMul(GameScreen.toAngleFixed(5), dt) / (10 * BaseCanvas.fixedOne / 1024);
              if (GameScreen.player.posX > posX) {
                posX += step;
                if (GameScreen.player.posX < posX) {
                  posX = GameScreen.player.posX;
                }
              }
              else if (GameScreen.player.posX < posX) {
                posX -= step;
                if (GameScreen.player.posX > posX) {
                  posX = GameScreen.player.posX;
                }
              }
            }
            // Within 4 segments ahead it switches to block. More than 5 segments behind, it
            // respawns 10 segments ahead of the player.
            if (dist >= 0 && dist <= 4096) {
              aiMode = 4;
              return;
            }
            if (dist < -5120) {
              reset(lap, segment, offset, 0, 0);
              placeRelative(GameScreen.player, 10);
              this.velocity = GameScreen.player.velocity * (80 - handicapCut) / 100;
              aiMode = 2;
              return;
            }
            break;
          case 4:
            // Block: while both ride above 40 km/h and the racer is between its body length behind
            // and 4 segments ahead, it steers across the player, faster when more than 2 segments
            // ahead.
            if (stunTimer <= 0 && this.velocity > GameScreen.toAngleFixed(40) && GameScreen.player.velocity > GameScreen.toAngleFixed(40) && dist > -hitOffsets[11]
                && dist < 4096) {
              int step;
              if (dist <= 2048) {
                step = BaseCanvas.fixedMul(GameScreen.toAngleFixed(10), dt) / (10 * BaseCanvas.fixedOne / 1024);
              }
              else {
                step = BaseCanvas.fixedMul(GameScreen.toAngleFixed(12), dt) / (10 * BaseCanvas.fixedOne / 1024);
              }
              if (GameScreen.player.posX > posX) {
                posX += step;
                if (GameScreen.player.posX < posX) {
                  posX = GameScreen.player.posX;
                }
              }
              else if (GameScreen.player.posX < posX) {
                posX -= step;
                if (GameScreen.player.posX > posX) {
                  posX = GameScreen.player.posX;
                }
              }
            }
            // Speed by gap: over 4 segments ahead 75%, 2-4 70%, 0-2 65%, within body length behind
            // 96%, within a segment behind 102%, further back 120%, each minus handicapCut. Pace
            // 8000 with gap 3000 gives 5600. When behind, velocity is set directly.
            if (dist > 4096) {
              targetVelocity = pace * (75 - handicapCut) / 100;
              if (targetVelocity < SpeedConstants.rivalMinSpeed) {
                targetVelocity = SpeedConstants.rivalMinSpeed;
              }
              GameScreen.broadcastEvent(2);
            }
            else if (dist >= 2048) {
              targetVelocity = pace * (70 - handicapCut) / 100;
              modeTimer = 0;
            }
            else if (dist >= 0) {
              targetVelocity = pace * (65 - handicapCut) / 100;
            }
            else if (dist >= -hitOffsets[11]) {
              targetVelocity = this.velocity = pace * (96 - handicapCut) / 100;
            }
            else if (dist >= -1024) {
              targetVelocity = this.velocity = pace * (102 - handicapCut) / 100;
            }
            else {
              targetVelocity = this.velocity = pace * (120 - handicapCut) / 100;
            }
            // When the target falls below SpeedConstants.rivalBlockMinSpeed, the velocity is set to the average of the
            // current velocity and rivalBlockMinSpeed.
            if (targetVelocity < SpeedConstants.rivalBlockMinSpeed) {
              targetVelocity = this.velocity = this.velocity + SpeedConstants.rivalBlockMinSpeed >> 1;
            }
            if (targetVelocity > maxVelocity) {
              targetVelocity = maxVelocity;
            }
            // The same target is copied to actors[0] when it is a live racer.
            setLeadTarget(-1, targetVelocity);
            phase = 2;
            modeTimer += dt;
            break;
          default:
            break;
        }
        return;
      }
      // Race modes 0, 4, 5, 6 and 8.
      if (GameScreen.isActive(0) || GameScreen.isActive(5) || GameScreen.isActive(4) || GameScreen.isActive(6) || GameScreen.isActive(8)) {
        // While avoid is steering, the racer holds its current speed.
        if (targetMode != -1) {
          targetVelocity = this.velocity;
          return;
        }
        // Rubber band with gap segments (11 in mode 4, else 8). A racer more than one place behind
        // the player is moved behind the one ahead of it. A racer more than one place ahead, over
        // 15 segments in front and with its follower well ahead, is moved ahead of that follower.
        int gap = GameScreen.isActive(4) ? 11 : 8;
        if (aiMode != 3 && racePosition > GameScreen.player.racePosition + 1 && dist < -gap) {
          GameScreen.actors[racePosition].placeRelative(GameScreen.actors[racePosition - 1], -gap);
        }
        if (racePosition < GameScreen.player.racePosition - 1 && dist > 15360 && dist < GameScreen.segmentCount << 10
            && GameScreen.actors[racePosition + 1].distanceTo(player) > gap * 1024 && GameScreen.actors[racePosition + 1].segmentDistance(player) > 0) {
          GameScreen.actors[racePosition].placeRelative(GameScreen.actors[racePosition + 1], gap);
        }
        // Player crashed: hold speed. When this racer is over a segment behind, every racer behind
        // the player lines up 4, 14, 24 and so on segments back from the one ahead.
        if (GameScreen.player.crashed) {
          targetVelocity = this.velocity;
          for (int n = GameScreen.player.racePosition + 1; n < GameScreen.actors.length; n++) {
            if (dist < -1024) {
              GameScreen.actors[n].placeRelative(GameScreen.actors[n - 1], -(2 + 5 * (n - GameScreen.player.racePosition - 1)) << 1);
            }
          }
        }
        // leaderLimit is 3 on lap 1 and 1 on lap 2 in mode 0, and the laps left in mode 6. A
        // player position at or below it counts as near the front.
        int leaderLimit = 0;
        if (GameScreen.isActive(0)) {
          if (GameScreen.player.lap == 1) {
            leaderLimit = 3;
          }
          else if (GameScreen.player.lap == 2) {
            leaderLimit = 1;
          }
        }
        else if (GameScreen.isActive(6)) {
          leaderLimit = GameScreen.animTiming - (GameScreen.player.lap > 0 ? GameScreen.player.lap : 1);
        }
        // worstPosition remembers the player's worst place since the last reshuffle.
        if (GameScreen.player.racePosition > GameScreen.worstPosition) {
          GameScreen.worstPosition = GameScreen.player.racePosition;
        }
        if (crashed) {
          GameScreen.broadcastEvent(2);
        }
        // Past 22/25 of the race distance, racers fall back to follow. Mode 6 measures this by
        // laps and countAhead, modes other than 4 by marginY.
        boolean nearFinish = false;
        if (GameScreen.isActive(6) && (lap - 1) * GameScreen.segmentCount + segment
                > (GameScreen.animTiming - countAhead() - 1) * GameScreen.segmentCount + GameScreen.segmentCount * 22 / 25
            || !GameScreen.isActive(4) && !GameScreen.isActive(6)
                && (lap - 1 < 0 ? 0 : lap - 1) * GameScreen.segmentCount + segment > GameScreen.marginY * 22 / 25) {
          aiMode = 2;
          nearFinish = true;
        }
        int modeTimeLimit = GameScreen.isActive(5) ? SpeedConstants.mode5SwerveLimit : SpeedConstants.baseSwerveLimit;
        int handicapCut = 0;
        if (GameScreen.player.phase == 3) {
          handicapCut = 3;
        }
        else if (GameScreen.player.phase == 4) {
          handicapCut = 6;
        }
        else if (GameScreen.player.phase == 5) {
          handicapCut = 9;
        }
        switch (aiMode) {
          // Rush: boost-level pace, at least 30% of maxVelocity, with phase 4 for flames and
          // boosted acceleration.
          case 1:
            targetVelocity = pace * GameScreen.clampInt(80, 1000, BaseCanvas.fixedOne * (GameScreen.actors.length - racePosition) / GameScreen.actors.length) / 100;
            if (targetVelocity <= maxVelocity * 30 / 100) {
              targetVelocity = maxVelocity * 30 / 100;
            }
            phase = 4;
            // In mode 5, rush ends 10 segments ahead.
            if (GameScreen.isActive(5)) {
              if (dist >= 10240) {
                aiMode = 2;
                return;
              }
              break;
            }
            // When the racer behind is a racer at least gap segments back, racers from there down
            // to slot 0 are chained gap segments apart at 80% of the player's speed, at least
            // maxVelocity / 8. Rush then ends, and a rusher left in slot actors.length - 2 is
            // switched to follow.
            if (racePosition + 1 < GameScreen.actors.length - 1 && GameScreen.actors[racePosition + 1].kind == 1
                && distanceTo(GameScreen.actors[racePosition + 1]) >= gap * 1024) {
              for (int n = racePosition + 1; n >= 0; n--) {
                int spacing = GameScreen.isActive(4) ? 11 : 8;
                if (GameScreen.actors[n + 1].kind == 1) {
                  GameScreen.actors[n].placeRelative(GameScreen.actors[n + 1], spacing);
                }
                GameScreen.actors[n].targetVelocity = GameScreen.actors[n].velocity = GameScreen.player.velocity * 80 / 100;
                if (GameScreen.actors[n].targetVelocity < GameScreen.actors[n].maxVelocity >> 3) {
                  GameScreen.actors[n].targetVelocity = GameScreen.actors[n].velocity = GameScreen.actors[n].maxVelocity >> 3;
                }
                GameScreen.actors[n].phase = 2;
              }
              aiMode = 2;
              int rushSlot;
              for (rushSlot = 0; rushSlot < GameScreen.actors.length - 1 && GameScreen.actors[rushSlot].aiMode != 1; rushSlot++) {}
              if (rushSlot == GameScreen.actors.length - 2) {
                GameScreen.actors[rushSlot].aiMode = 2;
                return;
              }
            }
            break;
          case 2:
            if (!GameScreen.player.crashed) {
              targetVelocity = pace * (80 - handicapCut) / 100;
            }
            if (targetVelocity < SpeedConstants.rivalMinSpeed) {
              targetVelocity = SpeedConstants.rivalMinSpeed;
            }
            this.velocity = targetVelocity;
            phase = 2;
            if (dist > 0) {
              int step = BaseCanvas.fixedMul(GameScreen.toAngleFixed(5), dt) / (10 * BaseCanvas.fixedOne / 1024);
              if (GameScreen.player.posX > posX) {
                posX += step;
                if (GameScreen.player.posX < posX) {
                  posX = GameScreen.player.posX;
                }
              }
              else if (GameScreen.player.posX < posX) {
                posX -= step;
                if (GameScreen.player.posX > posX) {
                  posX = GameScreen.player.posX;
                }
              }
            }
            // Near the finish, the racer stays in follow.
            if (nearFinish) {
              modeTimer = 0;
              return;
            }
            // Player near the front with this racer over a segment behind: in mode 4, slot 1
            // chases and others follow. Elsewhere, slots below the player's position cruise and
            // slots above chase, lined up 1, 6, 11 and so on segments behind the one ahead.
            if (GameScreen.player.racePosition <= leaderLimit) {
              if (dist < -1024) {
                for (int n = 0; n < GameScreen.actors.length; n++) {
                  if (GameScreen.isActive(4)) {
                    if (GameScreen.actors[n] != GameScreen.player) {
                      if (n == 1) {
                        GameScreen.actors[n].aiMode = 3;
                      }
                      else {
                        GameScreen.actors[n].aiMode = 2;
                      }
                    }
                  }
                  else if (n < GameScreen.player.racePosition) {
                    GameScreen.actors[n].aiMode = 5;
                  }
                  else if (n > GameScreen.player.racePosition) {
                    GameScreen.actors[n].aiMode = 3;
                    if (dist < -2) {
                      GameScreen.actors[n].placeRelative(GameScreen.actors[n - 1], -(1 + 5 * (n - GameScreen.player.racePosition - 1)));
                    }
                  }
                }
              }
              break;
            }
            // After modeTimeLimit, the same reshuffle runs when the player is near the front, or
            // has climbed two or more places since worstPosition outside mode 4. Slots ahead
            // cruise unless the player is near the front, when they chase. modeTimer restarts.
            if (modeTimer >= modeTimeLimit) {
              if (dist < -1024) {
                if (GameScreen.player.racePosition <= leaderLimit || !GameScreen.isActive(4) && GameScreen.worstPosition - GameScreen.player.racePosition >= 2) {
                  for (int n = 0; n < GameScreen.actors.length; n++) {
                    if (n < GameScreen.player.racePosition) {
                      if (GameScreen.player.racePosition > leaderLimit) {
                        GameScreen.actors[n].aiMode = 5;
                      }
                      else {
                        GameScreen.actors[n].aiMode = 3;
                      }
                    }
                    else if (n > GameScreen.player.racePosition) {
                      GameScreen.actors[n].aiMode = 3;
                      if (dist < -2) {
                        GameScreen.actors[n].placeRelative(GameScreen.actors[n - 1], -(2 + 5 * (n - GameScreen.player.racePosition - 1)));
                      }
                    }
                  }
                  GameScreen.worstPosition = GameScreen.player.racePosition;
                }
                modeTimer = 0;
                return;
              }
              break;
            }
            // Within 4 segments ahead: raise event 5 and switch to block.
            if (dist >= 0 && dist <= 4096) {
              GameScreen.broadcastEvent(5);
              aiMode = 4;
              return;
            }
            break;
          case 3:
            // Chase, against a boosting player: 125% when more than 2 segments behind, 105%
            // otherwise within a segment (outside mode 4), else 103%. Against a normal player:
            // 130% or 115%. A crashed player gives maxVelocity. For example, pace 8000, cut 9, 2.5
            // segments behind gives 116% = 9280.
            if (!GameScreen.player.crashed) {
              if (GameScreen.player.boostTimer > 0) {
                if (!GameScreen.isActive(4) && dist <= 1024) {
                  if (dist < -2048) {
                    targetVelocity = pace * (125 - handicapCut) / 100;
                  }
                  else {
                    targetVelocity = pace * (105 - handicapCut) / 100;
                  }
                }
                else {
                  targetVelocity = pace * (103 - handicapCut) / 100;
                }
              }
              else if (!GameScreen.isActive(4) && dist <= 1024) {
                targetVelocity = pace * (130 - handicapCut) / 100;
              }
              else {
                targetVelocity = pace * (115 - handicapCut) / 100;
              }
            }
            else {
              targetVelocity = maxVelocity;
            }
            // Racers ahead of the player are capped at boostCapMid. Every chaser goes at least 120
            // km/h, with velocity set directly and flames shown.
            if (racePosition < GameScreen.player.racePosition && targetVelocity > boostCapMid) {
              targetVelocity = boostCapMid;
            }
            if (targetVelocity < SpeedConstants.speed120Kmh) {
              targetVelocity = SpeedConstants.speed120Kmh;
            }
            this.velocity = targetVelocity;
            phase = 4;
            if (nearFinish) {
              this.velocity = GameScreen.player.velocity;
              aiMode = 2;
              return;
            }
            // Having passed the player by 4 segments while it is not near the front, the racer
            // drops to the player's speed and raises event 4.
            if (GameScreen.player.racePosition > leaderLimit && dist > 4096) {
              if (!GameScreen.isActive(0) && !GameScreen.isActive(4) && !GameScreen.isActive(6)) {
                modeTimer = 0;
              }
              this.velocity = GameScreen.player.velocity;
              GameScreen.broadcastEvent(4);
              return;
            }
            break;
          case 4: {
            Entity humanPlayer;
            // Race block: only the racer directly ahead of or behind the player in position steers
            // across it.
            if (stunTimer <= 0 && this.velocity > GameScreen.toAngleFixed(40) && GameScreen.player.velocity > GameScreen.toAngleFixed(40) && dist > -hitOffsets[11]
                && dist < 4096 && (this == findByPosition(GameScreen.player.positionAhead())
                    || this == findByPosition((humanPlayer = GameScreen.player).racePosition >= GameScreen.actors.length + 1 ? -1 : humanPlayer.racePosition + 1))) {
              int step;
              if (dist <= 2048) {
                step = BaseCanvas.fixedMul(GameScreen.toAngleFixed(10), dt) / (10 * BaseCanvas.fixedOne / 1024);
              }
              else {
                step = BaseCanvas.fixedMul(GameScreen.toAngleFixed(12), dt) / (10 * BaseCanvas.fixedOne / 1024);
              }
              if (GameScreen.player.posX > posX) {
                posX += step;
                if (GameScreen.player.posX < posX) {
                  posX = GameScreen.player.posX;
                }
              }
              else if (GameScreen.player.posX < posX) {
                posX -= step;
                if (GameScreen.player.posX > posX) {
                  posX = GameScreen.player.posX;
                }
              }
            }
            // In the duel, 4 segments behind switches to chase.
            if (GameScreen.isActive(5) && dist <= -4096) {
              aiMode = 3;
              modeTimer = 0;
            }
            else if (dist > 4096) {
              // Over 4 segments ahead the target is 80% of pace. If this is the racer directly in
              // front of the player, it raises event 2 and stops here. The other gap figures are
              // 75, 70, pace, 102 and 120 percent.
              targetVelocity = pace * (80 - handicapCut) / 100;
              if (targetVelocity < SpeedConstants.rivalMinSpeed) {
                targetVelocity = SpeedConstants.rivalMinSpeed;
              }
              if (this == findByPosition(GameScreen.player.positionAhead())) {
                modeTimer = 0;
                GameScreen.broadcastEvent(2);
                return;
              }
            }
            else if (dist >= 2048) {
              targetVelocity = pace * (75 - handicapCut) / 100;
              modeTimer = 0;
            }
            else if (dist >= 0) {
              targetVelocity = pace * (70 - handicapCut) / 100;
              // While the player boosts, modeTimer fills fast: half the limit per frame when close
              // ahead, the whole limit when behind. The block therefore ends soon.
              if (GameScreen.player.phase >= 3) {
                modeTimer += modeTimeLimit >> 1;
              }
            }
            else if (dist >= -hitOffsets[11]) {
              this.velocity = pace;
              targetVelocity = pace;
              if (GameScreen.player.phase >= 3) {
                modeTimer = modeTimeLimit;
              }
            }
            else if (dist >= -1024) {
              targetVelocity = this.velocity = pace * (102 - handicapCut) / 100;
              if (GameScreen.player.phase >= 3) {
                modeTimer = modeTimeLimit;
              }
            }
            else {
              targetVelocity = this.velocity = pace * (120 - handicapCut) / 100;
              if (GameScreen.player.phase >= 3) {
                modeTimer = modeTimeLimit;
              }
            }
            if (targetVelocity < SpeedConstants.rivalBlockMinSpeed) {
              targetVelocity = this.velocity = this.velocity + SpeedConstants.rivalBlockMinSpeed >> 1;
            }
            if (targetVelocity > maxVelocity) {
              targetVelocity = maxVelocity;
            }
            setLeadTarget(-1, targetVelocity);
            phase = 2;
            modeTimer += dt;
            // Past the limit, event 2 is raised.
            if (modeTimer > modeTimeLimit) {
              GameScreen.broadcastEvent(2);
              return;
            }
            break;
          }
          case 5:
            // Cruise: 95% of pace, at least 120 km/h.
            targetVelocity = pace * (95 - handicapCut) / 100;
            phase = 2;
            if (targetVelocity < SpeedConstants.speed120Kmh) {
              targetVelocity = SpeedConstants.speed120Kmh;
            }
            break;
          default:
            break;
        }
      }
      return;
    }
  }

  /**
   * Returns racePosition, less one when the key-driven bike sits in a lower slot of
   * GameScreen.actors.
   */
  final int countAhead() {
    for (int n = 0; n < racePosition; n++) {
      if (GameScreen.actors[n] == GameScreen.player) {
        return racePosition - 1;
      }
    }
    return racePosition;
  }

  /**
   * Builds the starting grid for the active mode and resets the per-race counters. Everyone starts
   * at offset 512 of the last segment of lap 0, so lap 1 begins at the first line crossing.
   */
  static void spawnRow() {
    int lastSegment = GameScreen.segmentCount - 1;
    int laneX = GameScreen.roadHalfWidth / GameScreen.laneCount;
    int ahead = 0;
    sparkFrame = -1;
    // Outside modes 0, 5, 6 and 8, mode 1 puts one racer at the start and the player 9 segments
    // back (-9216) at 60 km/h in phase 1, in the last slot.
    if (!GameScreen.isActive(0) && !GameScreen.isActive(5) && !GameScreen.isActive(6) && !GameScreen.isActive(8)) {
      if (GameScreen.isActive(1)) {
        Entity first;
        (first = GameScreen.actors[0]).lane = 1;
        first.reset(0, lastSegment, 512, laneX, 0);
        first.racePosition = 0;
        GameScreen.player.reset(0, lastSegment, 512, laneX, -9216);
        GameScreen.player.velocity = GameScreen.toAngleFixed(60);
        GameScreen.player.phase = 1;
        GameScreen.player.racePosition = 3;
        GameScreen.worstPosition = 3;
        GameScreen.actors[GameScreen.actors.length - 1] = GameScreen.player;
        GameScreen.randomSeed = GameScreen.areaData[GameScreen.stageIndex][GameScreen.areaIndex][4] * 1000;
      }
      else if (GameScreen.isTopActive(3, true)) {
        // Under isTopActive(3) the player is alone in slot 0 with the same rolling start.
        GameScreen.player.reset(0, lastSegment, 512, laneX, -9216);
        GameScreen.player.velocity = GameScreen.toAngleFixed(60);
        GameScreen.player.phase = 1;
        GameScreen.player.racePosition = 3;
        GameScreen.worstPosition = 3;
        GameScreen.actors[0] = GameScreen.player;
        GameScreen.randomSeed = 0L;
      }
      else if (GameScreen.isActive(4)) {
        // Mode 4 resets every slot from the last one down, with gaps growing by 11 segments so
        // slot 0 starts furthest ahead. The player then rolls in from 9 segments back into the
        // last slot.
        int spacing = 11;
        for (int n = GameScreen.actors.length - 1; n >= 0; n--) {
          GameScreen.actors[n].reset(0, lastSegment, 512, n % 2 == 0 ? -laneX : laneX, spacing);
          GameScreen.actors[n].racePosition = n;
          GameScreen.actors[n].lane = n;
          GameScreen.actors[n].velocity = 0;
          spacing += 11;
        }
        GameScreen.player.reset(0, lastSegment, 512, laneX, -9216);
        GameScreen.player.velocity = GameScreen.toAngleFixed(60);
        GameScreen.player.phase = 1;
        GameScreen.worstPosition = GameScreen.player.racePosition = GameScreen.actors.length - 1;
        GameScreen.actors[GameScreen.actors.length - 1] = GameScreen.player;
        GameScreen.randomSeed = 0L;
      }
      else if (!GameScreen.isActive(2) && !GameScreen.isActive(9)) {
        // Mode 7 starts the player standing in slot 0. Modes 2 and 9 use the rolling start, and
        // mode 9 seeds randomSeed from areaData.
        if (GameScreen.isTopActive(7, true)) {
          GameScreen.player.reset(0, lastSegment, 512, laneX, 0);
          GameScreen.player.velocity = 0;
          GameScreen.player.phase = 0;
          GameScreen.player.racePosition = 0;
          GameScreen.worstPosition = 0;
          GameScreen.actors[0] = GameScreen.player;
          GameScreen.randomSeed = 0L;
        }
      }
      else {
        GameScreen.player.reset(0, lastSegment, 512, laneX, -9216);
        GameScreen.player.velocity = GameScreen.toAngleFixed(60);
        GameScreen.player.phase = 1;
        GameScreen.player.racePosition = 3;
        GameScreen.worstPosition = 3;
        GameScreen.actors[0] = GameScreen.player;
        if (GameScreen.isActive(9)) {
          GameScreen.randomSeed = GameScreen.areaData[GameScreen.stageIndex][GameScreen.areaIndex][4] * 1000;
        }
        else {
          GameScreen.randomSeed = 0L;
        }
      }
    }
    else {
      // Race modes place racers on alternating sides of the centre, each half a segment further
      // back. The player starts last and standing.
      for (int n = 0; n < GameScreen.actors.length - 1; n++) {
        GameScreen.actors[n].reset(0, lastSegment, 512, n % 2 == 0 ? -laneX : laneX, ahead);
        GameScreen.actors[n].racePosition = n;
        GameScreen.actors[n].lane = n;
        ahead -= 512;
      }
      GameScreen.worstPosition = GameScreen.player.racePosition = GameScreen.actors.length - 1;
      GameScreen.player.reset(0, lastSegment, 512, GameScreen.player.racePosition % 2 == 0 ? -laneX : laneX, ahead);
      GameScreen.player.phase = 0;
      GameScreen.player.velocity = 0;
      GameScreen.actors[GameScreen.actors.length - 1] = GameScreen.player;
      GameScreen.randomSeed = 0L;
    }
    GameScreen.penaltySeconds = 0L;
    GameScreen.chainCount = 0;
    GameScreen.extraCount = 0;
  }

  /**
   * Moves the entity along the track by dist, where 1024 is one segment, and carries the overflow
   * into segment and lap in both directions. For the player (kind 0), each segment crossed also
   * adds that segment's curve to tilt, tiltTarget and the camera. It then clamps tilt by speed and
   * runs updateCamera().
   */
  final void advance(int dist) {
    if (GameScreen.segmentCurve[this.segment] != 0 && kind != 2 && GameScreen.currentScreen == 51) {
      // scale the distance by the lane's radius on curved segments
      int radius = BaseCanvas.fixedToInt((LayoutConstants.scaleRatio << 10 << 12) / Math.abs(GameScreen.segmentCurve[this.segment]));
      // For example, radius 2000 with posX 500 on a positive curve gives laneRadius 2500, so dist
      // shrinks to 80%.
      int laneRadius = radius + (GameScreen.segmentCurve[this.segment] > 0 ? posX : -posX);
      int scaled = dist;
      if (laneRadius != 0) {
        scaled = BaseCanvas.fixedToInt(radius * ((LayoutConstants.scaleRatio * dist << 12) / laneRadius) / LayoutConstants.scaleRatio);
      }
      dist = scaled;
    }
    // Sway: each part of dist adds curve * fraction of a segment * 2252 (12-bit) to tilt,
    // tiltTarget and the camera, so an unsteered bike is carried by the curve. It is off while
    // paused, bouncing, in phase 1 or during the wall cooldown.
    if (kind == 0 && wallHitTimer <= 0) {
      int sway = BaseCanvas.fixedToInt(GameScreen.segmentCurve[this.segment] * dist / 1024 * 2252);
      if (GameScreen.paused || bounceState != 0 || phase == 1) {
        sway = 0;
      }
      // Movement is split at segment boundaries so each segment's curve applies to the distance
      // inside it. For example, offset 900 with dist 300 splits into 124 and 176.
      if (offset + dist < 1024) {
        if (bounceState == 0) {
          this.tilt += sway;
          tiltTarget += sway;
          GameScreen.ammoCount += sway;
        }
      }
      else {
        int firstPart = 1024 - offset;
        int firstSway = BaseCanvas.fixedToInt(GameScreen.segmentCurve[this.segment] * firstPart / 1024 * 2252);
        if (bounceState == 0) {
          this.tilt += firstSway;
          tiltTarget += firstSway;
          GameScreen.ammoCount += firstSway;
        }
        int rest = dist - firstPart;
        int seg = this.segment;
        for (; rest > 1024; rest -= 1024) {
          seg++;
          if (seg == GameScreen.segmentCount) {
            seg = 0;
          }
          int fullSway = BaseCanvas.fixedToInt(GameScreen.segmentCurve[seg] * 2252);
          if (bounceState == 0) {
            this.tilt += fullSway;
            tiltTarget += fullSway;
            GameScreen.ammoCount += fullSway;
          }
        }
        if (rest > 0) {
          seg++;
          if (seg == GameScreen.segmentCount) {
            seg = 0;
          }
          int tailSway = BaseCanvas.fixedToInt(GameScreen.segmentCurve[seg] * rest / 1024 * 2252);
          if (bounceState == 0) {
            this.tilt += tailSway;
            tiltTarget += tailSway;
            GameScreen.ammoCount += tailSway;
          }
        }
      }
      // Tilt limit by speed: slowMaxTilt up to 120 km/h, angle20 above 300 km/h, linear in
      // between.
      int camLimit = LayoutConstants.cameraLimit;
      int low = GameScreen.toAngleFixed(120);
      int high = GameScreen.toAngleFixed(300);
      int limit;
      if (velocity < low) {
        limit = LayoutConstants.slowMaxTilt;
      }
      else if (velocity > high) {
        limit = LayoutConstants.angle20;
      }
      else {
        limit = LayoutConstants.slowMaxTilt - LayoutConstants.tiltLimitRange * (velocity - low) / (high - low);
      }
      if (this.tilt > limit) {
        this.tilt = limit;
      }
      else if (this.tilt < -limit) {
        this.tilt = -limit;
      }
      if (bounceState == 0) {
        if (tiltTarget > limit) {
          tiltTarget = limit;
        }
        else if (tiltTarget < -limit) {
          tiltTarget = -limit;
        }
      }
      // The camera follows, then is clamped to ±cameraLimit outside bounces.
      if (this != GameScreen.player || !crashed) {
        updateCamera();
      }
      if (bounceState == 0) {
        if (GameScreen.ammoCount > camLimit) {
          GameScreen.ammoCount = camLimit;
        }
        else if (GameScreen.ammoCount < -camLimit) {
          GameScreen.ammoCount = -camLimit;
        }
      }
    }
    // Carries into segment and lap. The key-driven bike keeps running sums of the passed segments'
    // curve and pitch in baseSpeed and hudTimer, subtracting them when moving backward.
    offset += dist;
    while (offset >= 1024) {
      if (kind == 0) {
        GameScreen.baseSpeed += GameScreen.segmentCurve[this.segment];
        GameScreen.hudTimer += GameScreen.segmentPitch[this.segment];
      }
      offset -= 1024;
      this.segment++;
      if (this.segment >= GameScreen.segmentCount) {
        lap++;
        this.segment = 0;
      }
    }
    while (offset < 0) {
      if (kind == 0) {
        GameScreen.baseSpeed -= GameScreen.segmentCurve[this.segment];
        GameScreen.hudTimer -= GameScreen.segmentPitch[this.segment];
      }
      offset += 1024;
      this.segment--;
      if (this.segment < 0) {
        this.segment = GameScreen.segmentCount - 1;
        lap--;
      }
    }
  }

  /**
   * Chooses a side to steer around the closest blocker (player, rival, other racers, traffic car) or an
   * obstacle found by findOpening, and then shifts posX by 35 to 60 and drops speed by 10 km/h.
   * targetMode 0 is one side, 1 the other, 2 very close (under 100), 3 following, and -1 none.
   */
  private void avoid(int ignored) {
    int skip = Math.abs(BaseCanvas.rng.nextInt() % 100) > 100 ? 1 : 0;
    // Traffic that is reacting to a hit does not avoid.
    if (kind == 2 && (state == 2 || state == 3 || state == 1) || skip != 0) {
      return;
    }
    int shift = 35;
    targetMode = -1;
    int side = -1;
    int closest = 4096;
    int playerSide;
    // Racers consider the player, except in mode 8. In mode 1 they do so only when level with or
    // behind it, using the signed wrapped gap.
    if (kind == 1 && (!GameScreen.isActive(1) || distanceTo(GameScreen.player) <= 0) && !GameScreen.isActive(8)
        && (playerSide = sideOf(GameScreen.player)) != -1) {
      int gap;
      if (GameScreen.isActive(1)) {
        gap = segmentDistance(GameScreen.player);
      }
      else {
        gap = Math.abs(segmentDistance(GameScreen.player));
      }
      if ((!GameScreen.isActive(1) || gap <= 0) && gap < 4096) {
        side = playerSide;
        closest = gap;
        target = GameScreen.player;
      }
    }
    int rivalSide;
    int rivalGap;
    // Later candidates win only when strictly closer than the best so far, which starts at 4096.
    // They are the follower car, other racers (skipped while rushing), then the traffic car.
    if (kind != 3 && (rivalSide = sideOf(GameScreen.rivalCar)) != -1 && (rivalGap = Math.abs(distanceTo(GameScreen.rivalCar))) < closest) {
      side = rivalSide;
      closest = rivalGap;
      target = GameScreen.rivalCar;
    }
    if (aiMode != 1) {
      for (int n = 0; n < GameScreen.actors.length; n++) {
        if (GameScreen.actors[n] != this && GameScreen.actors[n] != GameScreen.player) {
          Entity other = GameScreen.actors[n];
          int otherSide;
          int otherGap;
          if ((otherSide = sideOf(other)) != -1 && (otherGap = Math.abs(distanceTo(other))) < closest) {
            side = otherSide;
            closest = otherGap;
            target = other;
          }
        }
      }
    }
    Entity traffic;
    int trafficSide;
    int trafficGap;
    if (kind != 2 && (traffic = GameScreen.trafficCar) != null && traffic != this && (trafficSide = sideOf(traffic)) != -1
        && (trafficGap = Math.abs(distanceTo(traffic))) < closest) {
      side = trafficSide;
      closest = trafficGap;
      target = traffic;
    }
    // Closer than 100 becomes mode 2, which moves nothing.
    if (closest < 100) {
      side = 2;
    }
    // A blocker was found, so avoid now with the full 60 shift. Otherwise an old target is
    // followed while this entity is behind it in segment number, or at most 100 past it in the
    // same segment.
    if (side != -1) {
      targetMode = side;
      avoidSegment = segment;
      shift = 60;
    }
    else if (target != null) {
      if (segment <= target.segment && (segment != target.segment || offset <= target.offset + 100)) {
        targetMode = 3;
        avoidSegment = -1;
      }
      else {
        target = null;
      }
    }
    // findOpening also clamps posX inside the road, so it runs before any shift.
    int opening = findOpening();
    boolean sameDirection = true;
    // sameDirection is false when there is no target or the target travels the other way.
    if (target == null || target.isOncoming != isOncoming) {
      sameDirection = false;
    }
    // Before the planned segment and with no obstacle here, re-check and fall back to following.
    if (segment < avoidSegment && opening == -1) {
      targetMode = findOpening();
      if (avoidSegment == segment + 1) {
        shift = 45;
      }
      if (targetMode == -1) {
        targetMode = 3;
      }
    }
    else if (segment > avoidSegment || segment == 0 || !sameDirection) {
      // Past the plan, at segment 0 or facing other-way traffic, take the obstacle side with shift
      // 60 now, 45 for the next segment or 35 for the one after.
      int nextOpening = findOpening();
      int laterOpening = findOpening();
      if (opening != -1) {
        targetMode = opening;
        avoidSegment = segment;
        shift = 60;
      }
      else if (nextOpening != -1) {
        targetMode = nextOpening;
        avoidSegment = segment + 1;
        shift = 45;
      }
      else if (laterOpening != -1) {
        targetMode = laterOpening;
        avoidSegment = segment + 2;
        shift = 35;
      }
      else {
        targetMode = -1;
      }
    }
    // Mode 0 moves left for traffic going the player's way and right for traffic going the other
    // way; mode 1 does the reverse. Both stay a tenth of a lane inside the edges and cost 10 km/h.
    if (targetMode == 0) {
      if (isOncoming == GameScreen.player.isOncoming) {
        posX -= shift;
      }
      else {
        posX += shift;
      }
      if (posX < leftBound() + GameScreen.laneWidth / 10) {
        posX = leftBound() + GameScreen.laneWidth / 10;
      }
      else if (posX > rightBound() - GameScreen.laneWidth / 10) {
        posX = rightBound() - GameScreen.laneWidth / 10;
      }
      this.velocity -= GameScreen.toAngleFixed(10);
    }
    else if (targetMode == 1) {
      if (isOncoming == GameScreen.player.isOncoming) {
        posX += shift;
      }
      else {
        posX -= shift;
      }
      if (posX < leftBound() + GameScreen.laneWidth / 10) {
        posX = leftBound() + GameScreen.laneWidth / 10;
      }
      else if (posX > rightBound() - GameScreen.laneWidth / 10) {
        posX = rightBound() - GameScreen.laneWidth / 10;
      }
      this.velocity -= GameScreen.toAngleFixed(10);
    }
    if (targetMode == -1) {
      avoidSegment = -1;
    }
  }

  /**
   * Returns the side, 0 or 1, that clears an object in this segment, or -1. Later slots overwrite
   * earlier results. It scans only on the step where the segment changed.
   */
  private int findOpening() {
    int result = -1;
    int left = hitOffsets[5 + steerDir];
    int right = hitOffsets[5 - steerDir];
    int minX = posX - left;
    int maxX = posX + right;
    int leftClosed = GameScreen.segmentLanes[segment] & 3;
    int leftHalf = (GameScreen.segmentLanes[segment] & 0x10) >> 4;
    int rightClosed = GameScreen.segmentLanes[segment] >> 2 & 3;
    int rightHalf = (GameScreen.segmentLanes[segment] & 0x20) >> 5;
    // The road edges include half a lane more when segmentLanes bit 0x10 or 0x20 is set.
    int edgeLeft = -GameScreen.roadHalfWidth + leftClosed * GameScreen.laneWidth - (leftHalf * GameScreen.laneWidth >> 1);
    int edgeRight = GameScreen.roadHalfWidth - rightClosed * GameScreen.laneWidth + (rightHalf * GameScreen.laneWidth >> 1);
    if (posX < edgeLeft + left) {
      posX = edgeLeft + left;
    }
    if (posX > edgeRight - right) {
      posX = edgeRight - right;
    }
    if (prevSegment != segment) {
      for (int slot = 0; slot < GameScreen.objectsPerSegment; slot++) {
        int object = GameScreen.segmentObjects[segment * GameScreen.objectsPerSegment + slot];
        check: {
          // Top nibble 3 marks a shape whose frameExtra holds spans in groups of 5, with from at
          // part and to at part + 1. Spans are measured from the left edge when mirrored, else
          // from the right.
          if ((object >> 28 & 0xf) == 3) {
            boolean mirrored = (object >> 16 & 2) != 0;
            int shape = object & 0xffff;
            if (GameScreen.frameExtra[shape] != null) {
              for (int part = 0; part < GameScreen.frameExtra[shape].length; part += 5) {
                int from;
                int to;
                if (mirrored) {
                  from = -GameScreen.objectParams[segment * GameScreen.objectsPerSegment + slot] - GameScreen.frameExtra[shape][part + 1]
                      - GameScreen.roadHalfWidth + leftClosed * GameScreen.laneWidth;
                  to = -GameScreen.objectParams[segment * GameScreen.objectsPerSegment + slot] - GameScreen.frameExtra[shape][part]
                      - GameScreen.roadHalfWidth + leftClosed * GameScreen.laneWidth;
                }
                else {
                  from = GameScreen.objectParams[segment * GameScreen.objectsPerSegment + slot] + GameScreen.frameExtra[shape][part]
                      + GameScreen.roadHalfWidth - rightClosed * GameScreen.laneWidth;
                  to = GameScreen.objectParams[segment * GameScreen.objectsPerSegment + slot] + GameScreen.frameExtra[shape][part + 1]
                      + GameScreen.roadHalfWidth - rightClosed * GameScreen.laneWidth;
                }
                int overlapLeft = to - minX;
                int overlapRight = maxX - from;
                // On overlap: 0 when the left overlap is larger. Equal overlaps give 0 for traffic
                // going the player's way and 1 otherwise. A smaller left overlap leaves the check
                // block and sets 1.
                if (overlapLeft > 0 && overlapRight > 0) {
                  if (overlapLeft > overlapRight) {
                    result = 0;
                    break;
                  }
                  if (overlapRight <= overlapLeft) {
                    if (isOncoming == GameScreen.player.isOncoming) {
                      result = 0;
                      break;
                    }
                    result = 1;
                    break;
                  }
                  break check;
                }
              }
            }
            continue;
          }
          // Top nibble 1 marks pickups. Only types 3 and 4, for this lap and not taken, count;
          // they are 370 wide and decided the same way.
          if ((object >> 28 & 0xf) != 1 || GameScreen.paused) {
            continue;
          }
          int id = object & 0xffff;
          int type = GameScreen.trackTiles[GameScreen.stageIndex][GameScreen.areaIndex][id * 9];
          int pickupLap = GameScreen.trackTiles[GameScreen.stageIndex][GameScreen.areaIndex][id * 9 + 3];
          int pickupX = GameScreen.trackTiles[GameScreen.stageIndex][GameScreen.areaIndex][id * 9 + 5];
          int taken = GameScreen.trackTiles[GameScreen.stageIndex][GameScreen.areaIndex][id * 9 + 7];
          int startX = rightBound() + pickupX;
          if (pickupLap >= 0 && pickupLap != lap || taken != 0 || type != 3 && type != 4) {
            continue;
          }
          int overlapLeft = startX + 370 - minX;
          int overlapRight = maxX - startX;
          if (overlapLeft <= 0 || overlapRight <= 0) {
            continue;
          }
          if (overlapLeft > overlapRight) {
            result = 0;
            continue;
          }
          if (overlapRight <= overlapLeft && isOncoming == GameScreen.player.isOncoming) {
            result = 0;
            continue;
          }
        }
        result = 1;
      }
    }
    return result;
  }

  /**
   * Probes collide without side effects. It returns 0 when other is moving right and 1 when it is
   * moving left. For a still other, it returns 0 when this is right of it and its direction
   * differs from the player's, or not right of it and the same as the player's; otherwise 1. It
   * returns -1 when nothing is ahead.
   */
  private int sideOf(Entity other) {
    int side = -1;
    if (collide(other, true)) {
      if (other.prevX < other.posX) {
        side = 0;
      }
      else {
        if (other.prevX <= other.posX) {
          if (posX > other.posX) {
            if (isOncoming != GameScreen.player.isOncoming) {
              return 0;
            }
          }
          else if (isOncoming == GameScreen.player.isOncoming) {
            return 0;
          }
        }
        side = 1;
      }
    }
    return side;
  }

  /**
   * Wall and object checks. Only the key-driven bike acts on them; other kinds just compute the
   * hitbox.
   */
  private void checkCollisions() {
    if (GameScreen.paused) {
      return;
    }
    int left = hitOffsets[5 + steerDir];
    int right = hitOffsets[5 - steerDir];
    int minX = posX - left;
    int maxX = posX + right;
    int leftClosed = GameScreen.segmentLanes[segment] & 3;
    int leftHalf = (GameScreen.segmentLanes[segment] & 0x10) >> 4;
    int rightClosed = GameScreen.segmentLanes[segment] >> 2 & 3;
    int rightHalf = (GameScreen.segmentLanes[segment] & 0x20) >> 5;
    if (kind == 0) {
      int edgeLeft = -GameScreen.roadHalfWidth + leftClosed * GameScreen.laneWidth - (leftHalf * GameScreen.laneWidth >> 1);
      int edgeRight = GameScreen.roadHalfWidth - rightClosed * GameScreen.laneWidth + (rightHalf * GameScreen.laneWidth >> 1);
      // Past the left edge: clamp and abort a bounce. On a hard wall (no half lane, grounded) take
      // a 0x80 hit, start the cooldown and lose 1/16 of speed unless in top boost or slow. Soft
      // edges only straighten an unsteered bike.
      if (posX < edgeLeft + left) {
        if (bounceState != 0) {
          bounceAbort = true;
        }
        posX = edgeLeft + left;
        if (leftHalf == 0 && airHeight == 0) {
          hit(128, velocity);
          wallHitTimer = SpeedConstants.wallHitCooldown;
          if (phase < 5 && velocity >= GameScreen.toAngleFixed(10)) {
            velocity -= velocity >> 4;
          }
        }
        else if (tiltDir == 0) {
          tilt = 0;
          tiltTarget = 0;
        }
      }
      if (posX > edgeRight - right) {
        if (bounceState != 0) {
          bounceAbort = true;
        }
        posX = edgeRight - right;
        if (rightHalf == 0 && airHeight == 0) {
          hit(256, velocity);
          wallHitTimer = SpeedConstants.wallHitCooldown;
          if (phase < 5 && velocity >= GameScreen.toAngleFixed(10)) {
            velocity -= velocity >> 4;
          }
        }
        else if (tiltDir == 0) {
          tilt = 0;
          tiltTarget = 0;
        }
      }
      // Objects are checked once for each segment entered.
      if (prevSegment != segment) {
        boolean coinSeen = false;
        boolean coinTaken = false;
        for (int slot = 0; slot < GameScreen.objectsPerSegment; slot++) {
          int object = GameScreen.segmentObjects[segment * GameScreen.objectsPerSegment + slot];
          if ((object >> 28 & 0xf) == 3) {
            boolean mirrored = (object >> 16 & 2) != 0;
            int shape = object & 0xffff;
            if (GameScreen.frameExtra[shape] != null) {
              for (int part = 0; part < GameScreen.frameExtra[shape].length; part += 5) {
                int from;
                int to;
                if (mirrored) {
                  from = -GameScreen.objectParams[segment * GameScreen.objectsPerSegment + slot] - GameScreen.frameExtra[shape][part + 1]
                      - GameScreen.roadHalfWidth + leftClosed * GameScreen.laneWidth;
                  to = -GameScreen.objectParams[segment * GameScreen.objectsPerSegment + slot] - GameScreen.frameExtra[shape][part]
                      - GameScreen.roadHalfWidth + leftClosed * GameScreen.laneWidth;
                }
                else {
                  from = GameScreen.objectParams[segment * GameScreen.objectsPerSegment + slot] + GameScreen.frameExtra[shape][part]
                      + GameScreen.roadHalfWidth - rightClosed * GameScreen.laneWidth;
                  to = GameScreen.objectParams[segment * GameScreen.objectsPerSegment + slot] + GameScreen.frameExtra[shape][part + 1]
                      + GameScreen.roadHalfWidth - rightClosed * GameScreen.laneWidth;
                }
                int overlapLeft = to - minX;
                int overlapRight = maxX - from;
                if (overlapLeft > 0 && overlapRight > 0) {
                  // An overlap under 80 on one side pushes the bike clear and counts as a side
                  // hit, with prevX moved too so collide sees no crossing. A deeper overlap is a
                  // full crash.
                  if (overlapLeft < 80) {
                    posX = to + left;
                    prevX = posX;
                    hit(128, velocity);
                    if (bounceState != 0) {
                      bounceAbort = true;
                    }
                    break;
                  }
                  if (overlapRight < 80) {
                    posX = from - right;
                    prevX = posX;
                    hit(256, velocity);
                    if (bounceState != 0) {
                      bounceAbort = true;
                    }
                    break;
                  }
                  hit(16, velocity);
                  break;
                }
              }
            }
          }
          else if ((object >> 28 & 0xf) == 1 && !GameScreen.paused) {
            // trackTiles rows hold 9 values: type at 0, value at 2, lap at 3 (negative for all
            // laps), x from the right edge at 5, taken at 7. taken becomes 2 once collected.
            int id = object & 0xffff;
            int type = GameScreen.trackTiles[GameScreen.stageIndex][GameScreen.areaIndex][id * 9];
            int value = GameScreen.trackTiles[GameScreen.stageIndex][GameScreen.areaIndex][id * 9 + 2];
            int pickupLap = GameScreen.trackTiles[GameScreen.stageIndex][GameScreen.areaIndex][id * 9 + 3];
            int pickupX = GameScreen.trackTiles[GameScreen.stageIndex][GameScreen.areaIndex][id * 9 + 5];
            int taken = GameScreen.trackTiles[GameScreen.stageIndex][GameScreen.areaIndex][id * 9 + 7];
            int startX = rightBound() + pickupX;
            if ((pickupLap < 0 || pickupLap == lap) && airHeight == 0 && taken == 0) {
              // Pickups need ground contact and a lateral overlap 200 wide, or 370 for type 3.
              // Type 0 adds value * pickupBonusUnit to GameScreen.bonus, 1 scores value, 2 zeroes
              // coins, and 4 adds to extraCount.
              if (type == 0) {
                if (minX <= startX + 200 && maxX >= startX) {
                  GameScreen.bonus += value * LayoutConstants.pickupBonusUnit;
                  GameScreen.floatingText = new StringBuffer().append("+ ").append(BaseCanvas.getText(70)).toString();
                  GameScreen.floatingTextColor = 0;
                  GameScreen.floatingTextY = 200;
                  GameScreen.trackTiles[GameScreen.stageIndex][GameScreen.areaIndex][id * 9 + 7] = 2;
                  if (GameScreen.soundOn) {
                    GameScreen.sendCommand(2, 26, true);
                  }
                }
              }
              else if (type == 1) {
                if (minX <= startX + 200 && maxX >= startX) {
                  GameScreen.pushEvent(value, false);
                  GameScreen.scoreRows[8][1] += value;
                  GameScreen.distanceBias += value;
                  GameScreen.trackTiles[GameScreen.stageIndex][GameScreen.areaIndex][id * 9 + 7] = 2;
                  if (GameScreen.soundOn) {
                    GameScreen.sendCommand(2, 21, true);
                  }
                }
              }
              else if (type == 2) {
                if (minX <= startX + 200 && maxX >= startX) {
                  GameScreen.coins = 0;
                  GameScreen.trackTiles[GameScreen.stageIndex][GameScreen.areaIndex][id * 9 + 7] = 2;
                }
              }
              else if (type == 3) {
                // Type 3 on contact aborts a bounce, resets the chain and shakes the screen. Under
                // isTopActive(3) it halves speed and adds value to penaltySeconds; otherwise it
                // adds to extraCount in mode 9, or to coins.
                coinSeen = true;
                if (minX <= startX + 370 && maxX >= startX) {
                  coinTaken = true;
                  if (bounceState != 0) {
                    bounceAbort = true;
                  }
                  GameScreen.chainCount = 0;
                  if (GameScreen.isTopActive(3, true)) {
                    velocity >>= 1;
                  }
                  GameScreen.queueScroll(500, 1, 0, 3);
                  if (GameScreen.isTopActive(3, true)) {
                    GameScreen.penaltySeconds += value;
                    GameScreen.floatingText = new StringBuffer().append("+ ").append(GameScreen.formatTime(value * 1000, 2))
                        .toString();
                    GameScreen.floatingTextColor = 0;
                    GameScreen.floatingTextY = 200;
                  }
                  else if (GameScreen.isActive(9)) {
                    GameScreen.extraCount += value;
                  }
                  else {
                    GameScreen.coins += value;
                  }
                  GameScreen.trackTiles[GameScreen.stageIndex][GameScreen.areaIndex][id * 9 + 7] = 2;
                  GameScreen.awardBonus(6);
                  if (GameScreen.soundOn) {
                    GameScreen.sendCommand(2, 17, true);
                  }
                }
              }
              else if (type == 4 && minX <= startX + 200 && maxX >= startX) {
                GameScreen.extraCount += value;
                GameScreen.trackTiles[GameScreen.stageIndex][GameScreen.areaIndex][id * 9 + 7] = 2;
                if (GameScreen.soundOn) {
                  GameScreen.sendCommand(2, 21, true);
                }
              }
            }
          }
        }
        // When isTopActive(3, true), passing a coin segment without touching the coin increases the chain
        // reward: 50, 100, 150 and so on.
        if (!GameScreen.paused && coinSeen && !coinTaken && GameScreen.isTopActive(3, true)) {
          int reward;
          GameScreen.pushEvent(reward = ++GameScreen.chainCount * 5 * 10, false);
          GameScreen.distanceBias += reward;
          GameScreen.scoreRows[8][1] += reward;
        }
      }
    }
  }

  /**
   * Contact test and response between this and other. With probe true it only reports a contact,
   * with no pushes or hits.
   */
  private boolean collide(Entity other, boolean probe) {
    // A crashed entity still collides when it is the key-driven bike.
    if (active && (!crashed || this.kind == 0)) {
      if (this != other && (other.active && !other.crashed || other.kind == 0)) {
        // Entities more than 100 apart in height pass over or under each other.
        if (Math.abs(this.airHeight - other.airHeight) > 100) {
          return false;
        }
        int left = hitOffsets[5 + steerDir];
        int right = hitOffsets[5 - steerDir];
        int length = hitOffsets[11];
        int otherLeft = other.hitOffsets[5 + steerDir];
        int otherRight = other.hitOffsets[5 - steerDir];
        int otherLength = other.hitOffsets[11];
        int otherX = other.posX;
        // Wrapped gaps now and before this step. Positive means this entity is ahead.
        int gap = segmentGap(segment, offset, other.segment, other.offset);
        int prevGap = segmentGap(prevSegment, prevOffset, other.prevSegment, other.prevOffset);
        // The probe looks ahead: only others up to 3 segments ahead in the travel direction are
        // kept, and the gap is shifted by 3072 so they test as touching.
        if (probe && ((gap > 0 || gap < -3072) && isOncoming == other.isOncoming
            || (gap < 0 || gap > 3072) && isOncoming != other.isOncoming)) {
          return false;
        }
        if (probe && (gap < 0 && isOncoming == other.isOncoming || gap > 0 && isOncoming != other.isOncoming)) {
          if (gap < 0) {
            gap += 3072;
          }
          else {
            gap -= 3072;
          }
        }
        int force = Math.abs(other.velocity - velocity);
        // Side contact while this is ahead: it was and still is within other's length, and they
        // overlap laterally. This entity is pushed out to the side it came from.
        if (prevGap >= 0 && prevGap - otherLength < 0 && gap - otherLength < 0) {
          if (overlaps(other)) {
            if (!probe) {
              if (prevX < other.prevX) {
                this.posX = otherX - otherLeft - right;
                if (other.kind == 0 && (this.kind == 1 || this.kind == 3)) {
                  // Picks the hitModes row: kind 1 gives 6 when left of the player and 4 when
                  // right, kind 3 gives 2 or 0. Holding key 3 or 4 toward the contact adds 1 and
                  // blocks the player's steering. For example, a kind 1 on the left with key 3
                  // held uses {128, 516}: the player takes a 0x80 side hit, this entity 0x200 wear
                  // plus a 4 kick.
                  int mode = this.kind == 1 ? 6 : 2;
                  if (BaseCanvas.isKeyDown(3)) {
                    mode++;
                    GameScreen.player.blockTimer = SpeedConstants.speedC;
                  }
                  other.hit(hitModes[mode][0], force);
                  hit(hitModes[mode][1], force);
                }
              }
              else {
                this.posX = otherX + otherRight + left;
                if (other.kind == 0 && (this.kind == 1 || this.kind == 3)) {
                  int mode = this.kind == 1 ? 4 : 0;
                  if (BaseCanvas.isKeyDown(4)) {
                    mode++;
                    GameScreen.player.blockTimer = SpeedConstants.speedC;
                  }
                  other.hit(hitModes[mode][0], force);
                  hit(hitModes[mode][1], force);
                }
              }
            }
            return true;
          }
        }
        else if (prevGap >= 0 && gap - otherLength > -3072 && gap - otherLength < 0 && overlaps(other)) {
          // Other caught up from behind this step: it was more than its length back and is now
          // within it, so this is a rear contact.
          if (!probe) {
            // Head-on contact, with opposite facing, pushes this entity back out, adds a quarter
            // of the combined velocity, and hits both with 0x20. kind 2 gets a full crash (16)
            // instead.
            if (isOncoming == !other.isOncoming) {
              int combined = other.velocity + velocity;
              advance(otherLength - gap);
              velocity += combined >> 2;
              if (this.kind == 2) {
                other.hit(16, combined);
                hit(16, combined);
              }
              else {
                other.hit(32, combined);
                hit(32, combined);
              }
              return true;
            }
            // Same direction: this entity is pushed forward just clear of other and gains half the
            // speed difference. Other gets a light slowdown. This entity loses hit points and
            // crashes when they run out; hit(8) otherwise only sets stunned.
            advance(otherLength - gap);
            velocity += force >> 1;
            other.hit(1, force);
            reduceHitPoints();
            if (hitPoints <= 0 && (this.kind == 1 || this.kind == 3)) {
              if (other.kind == 0) {
                GameScreen.resetDialog();
                GameScreen.onCollision(this, 16);
              }
              hit(16, force);
            }
            else {
              hit(8, force);
            }
          }
          return true;
        }
        // Side contact while this is behind within its own length, handled as above.
        if (prevGap <= 0 && prevGap > -length && gap > -length) {
          if (overlaps(other)) {
            if (!probe) {
              if (prevX < other.prevX) {
                this.posX = otherX - otherLeft - right;
                if (other.kind == 0 && (this.kind == 1 || this.kind == 3)) {
                  int mode = this.kind == 1 ? 6 : 2;
                  if (BaseCanvas.isKeyDown(3)) {
                    mode++;
                    GameScreen.player.blockTimer = SpeedConstants.speedC;
                  }
                  other.hit(hitModes[mode][0], force);
                  hit(hitModes[mode][1], force);
                }
              }
              else {
                this.posX = otherX + otherRight + left;
                if (other.kind == 0 && (this.kind == 1 || this.kind == 3)) {
                  int mode = this.kind == 1 ? 4 : 0;
                  if (BaseCanvas.isKeyDown(4)) {
                    mode++;
                    GameScreen.player.blockTimer = SpeedConstants.speedC;
                  }
                  other.hit(hitModes[mode][0], force);
                  hit(hitModes[mode][1], force);
                }
              }
            }
            return true;
          }
        }
        else if (prevGap <= 0 && gap < 3072 && gap > -length && overlaps(other)) {
          // This entity ran into other from behind. It is pushed back by its own length, other is
          // only stunned, and this takes a light slowdown.
          if (!probe) {
            advance(-gap - length);
            other.hit(8, force);
            hit(1, force);
          }
          return true;
        }
        return false;
      }
      return false;
    }
    return false;
  }

  /**
   * Brings GameScreen.rivalCar in 1500 behind the player at the player's speed, on the centre
   * line, in state 2 so it starts closing in. Skipped during fadeIn, after a player crash, or when
   * it is already active.
   */
  static void spawnRival() {
    if (!GameScreen.fadeIn && !GameScreen.player.crashed) {
      Entity rival = GameScreen.rivalCar;
      Entity player = GameScreen.player;
      if (!rival.active) {
        rival.reset(player.lap, player.segment, player.offset, player.posX, 0);
        rival.advance(-1500);
        rival.active = true;
        rival.posX = 0;
        rival.velocity = player.velocity;
        rival.targetVelocity = player.velocity;
        rival.state = 2;
      }
      return;
    }
  }

  /**
   * Configures actors[slot] as a racer from its four rivalStats values and the level's car data.
   * type picks rear frame type * 2, side frame type * 2 + 1, and crash frames 34 and type + 35.
   */
  public final void spawn(int slot, int type) {
    GameScreen.actors[slot].kind = 1;
    GameScreen.loadCarData(GameScreen.cropTable[GameScreen.currentLevel][8], GameScreen.actors[slot]);
    GameScreen.actors[slot].active = true;
    GameScreen.actors[slot].state = 0;
    GameScreen.actors[slot].rainGrip = rivalStats[(slot << 2) + 1];
    GameScreen.actors[slot].variance = rivalStats[slot << 2];
    int jitter = 0;
    // Jitter of -10..10 is applied with a chance of variance percent, then speedPercent is clamped
    // to 0..100. rivalStats has variance 0 in every slot.
    if (BaseCanvas.random(0, 100) < variance) {
      jitter = BaseCanvas.random(-10, 11);
    }
    GameScreen.actors[slot].speedPercent = rivalStats[(slot << 2) + 2] + jitter;
    GameScreen.actors[slot].speedPercent = GameScreen.actors[slot].speedPercent < 0 ? 0 : GameScreen.actors[slot].speedPercent;
    GameScreen.actors[slot].speedPercent = GameScreen.actors[slot].speedPercent > 100 ? 100 : GameScreen.actors[slot].speedPercent;
    GameScreen.actors[slot].rearFrame = type << 1;
    GameScreen.actors[slot].sideFrame = 1 + (type << 1);
    GameScreen.actors[slot].crashMidFrame = 34;
    GameScreen.actors[slot].crashEndFrame = type + 35;
    GameScreen.actors[slot].decayPercent = rivalStats[(slot << 2) + 3];
  }

  /**
   * Draws a crash in three stages by the remaining stunTimer: above seventyPercent, down to
   * fiftyPercent, then the rest. facing is 1 when the player is to the right, and scaled sprites
   * mirror when it is 0.
   */
  private void drawCrash(int x, int y) {
    int frame = -1;
    int riderFrame = -1;
    int facing = GameScreen.player.posX > posX ? 1 : 0;
    int animated;
    if (stunTimer > SpeedConstants.seventyPercent) {
      animated = 1;
      if (kind == 0) {
        frame = 0;
        riderFrame = 0;
      }
      else if (kind == 1) {
        frame = sideFrame;
      }
      else if (kind == 3) {
        frame = 68;
      }
      else if (kind == 2) {
        frame = 34;
        animated = 0;
      }
    }
    else if (stunTimer > SpeedConstants.fiftyPercent) {
      if (kind == 0) {
        frame = 27;
        riderFrame = 7;
      }
      else if (kind == 1) {
        frame = crashMidFrame;
      }
      else if (kind == 3) {
        frame = 34;
      }
      else if (kind == 2) {
        frame = 34;
      }
      animated = 0;
    }
    else {
      animated = 1;
      if (kind == 0) {
        frame = 9;
        riderFrame = 7;
      }
      else if (kind == 1) {
        frame = crashEndFrame;
      }
      else if (kind == 3) {
        frame = 70;
      }
      else if (kind == 2) {
        frame = 34;
        animated = 0;
      }
    }
    if (animated != 0) {
      // Bike: mirrored when right of centre. The gear frame is frame + 3 + gearIndex * 11, with
      // the anchor x negated when mirrored. The rider combines the last module's flip with the
      // bike's.
      if (kind == 0) {
        int flip = posX <= 0 ? 0 : 1;
        bikeSprite.paintFrame(BaseCanvas.graphics, frame, x, y, flip, 0, 0);
        int[] anchors;
        if (gearSprite != null && (anchors = bikeSprite.getFramePoints(frame)) != null) {
          int gearIndex = GameScreen.levelData[GameScreen.currentLevel][0] - 1;
          int palette = GameScreen.indexMap[GameScreen.cropTable[GameScreen.currentLevel][7]][GameScreen.startX];
          int gearFrame = frame + 7 - 4 + gearIndex * 11;
          gearSprite.setPalette(palette);
          if (flip == 1) {
            gearSprite.paintFrame(BaseCanvas.graphics, gearFrame, x - anchors[gearIndex << 1], y + anchors[(gearIndex << 1) + 1],
                flip, 0, 0);
          }
          else {
            gearSprite.paintFrame(BaseCanvas.graphics, gearFrame, x + anchors[gearIndex << 1], y + anchors[(gearIndex << 1) + 1],
                flip, 0, 0);
          }
        }
        int moduleCount = bikeSprite.getFrameModuleCount(frame);
        int riderFlip = bikeSprite.getFrameModuleFlags(frame, moduleCount - 1) & 1 | flip;
        // Frame 9 on the left half keeps the rider unmirrored.
        if (frame == 9 && posX <= 0) {
          riderFlip = 0;
        }
        int blink = GameScreen.animTick & 1;
        if (velocity == 0) {
          blink = 0;
        }
        riderSprite.paintAnimFrame(BaseCanvas.graphics, riderFrame, blink, x, y, riderFlip, 0, 0);
      }
      if (kind == 1) {
        GameScreen.drawSpriteMirrored(frame, scale, x, y, facing != 0 ? 0 : 1, paletteIndex);
        return;
      }
      if (kind == 3) {
        GameScreen.drawSpriteMirrored(frame, scale, x, y, facing != 0 ? 0 : 1, 0);
        return;
      }
      if (kind == 2) {
        GameScreen.drawSprite(frame, scale, x, y, facing != 0 ? 0 : 1);
        return;
      }
    }
    else {
      // Static stage: the bike uses effectSprite, and kinds 1 and 2 draw scaled and mirrored by
      // facing. Kind 3 draws nothing in this branch.
      if (kind == 0) {
        effectSprite.paintFrame(BaseCanvas.graphics, frame, x, y, posX <= 0 ? 0 : 1, 0, 0);
        return;
      }
      if (kind == 1 || kind == 2) {
        GameScreen.drawSpriteMirrored(frame, scale, x, y, facing != 0 ? 0 : 1, paletteIndex);
      }
    }
  }
}
