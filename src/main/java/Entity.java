import javax.microedition.lcdui.Graphics;

final class Entity {
  int              kind;
  boolean          active;
  private int      cooldown;
  int              state;
  private boolean  facingRight;
  int              lane;
  int[]            hitOffsets;
  int              baseSpeed;
  int              turnRate;
  int              maxEnergy;
  int[]            thresholds;
  int[]            thresholdScale;
  int              level;
  int              rangeLimit;
  int              targetLane;
  int              phase;
  int              energy;
  int              energyCap;
  int              energyCapB;
  int              energyCapC;
  int              targetEnergy;
  private int      energyDelta;
  private int      moveDelta;
  int              tilt;
  private int      tiltTarget;
  private int      tiltDir;
  int              momentum;
  int              bounceState;
  private boolean  bouncing;
  private boolean  pending;
  private long     dwell;
  int              segment;
  private int      prevSegment;
  int              posX;
  private int      prevX;
  private int      kickSpeed;
  int              offset;
  private int      prevOffset;
  int              airTime;
  private int      peakAir;
  int              lastSegment;
  int              lastOffset;
  int              lap;
  private int      prevLap;
  int              screenX;
  int              screenY;
  private int      screenYBase;
  private int      scale;
  private int      anim;
  private int      vertVel;
  private boolean  landed;
  private int      slide;
  private int      slideDir;
  boolean          turning;
  int              stunTimer;
  boolean          crashed;
  int              waitTimer;
  private int      lastTarget = 0;
  private Entity   target = null;
  private int      targetMode = -1;
  int              boostTimer;
  int              bonus;
  private int      blockTimer;
  private int      cooldownB;
  static int       tick;
  static int       steerDir;
  private static int hornCount;
  private static int hornCharge;
  private static int lastSteer;
  private static int shakeOffset;
  private static int shakeTimer;
  static int       rockTimer;
  static int       fuelDrain;
  static int       scoreTimer;
  static int       brakeTimer;
  private static int recoveryTimer;
  static int       boostFlash;
  private static int effectId;
  static int       effectTime;
  private static int effectDuration;
  private static boolean effectLoop;
  private static int effectPriority;
  private static int sparkFrame;
  int              swerve;
  int              index;
  private int      sideLeft;
  private int      sideRight;
  private int      animIdle;
  private int      animRun;
  private int      sideCurrent;
  private int      handicap;
  private int      variance;
  private int      speedPercent;
  private int      decayPercent;
  static SpriteSheet bikeSprite = null;
  static SpriteSheet riderSprite = null;
  static SpriteSheet gearSprite = null;
  static SpriteSheet effectSprite = null;
  static SpriteSheet shadowSprite = null;
  static boolean   bounceAbort;
  // collision modes applied to {other, self}
  private static int[][] hitModes = {
      {4, 128}, {256, 514}, {2, 256}, {128, 516},
      {4, 2}, {256, 514}, {2, 4}, {128, 516}};
  private int      overrideMode = -1;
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
  private static int nearRange = Game.laneWidth - (Game.laneWidth >> 3);
  private static int midRange = Game.laneWidth;
  private static int farRange = Game.laneWidth + (Game.laneWidth >> 3);
  // per rival slot: variance, handicap, speed percent, decay percent
  private static int[] rivalStats = {
      0, 100, 88, 93, 0, 100, 88, 93,
      0, 100, 75, 93, 0, 100, 75, 93,
      0, 100, 60, 95, 0, 100, 60, 95,
      0, 100, 50, 95};

  Entity(int kind) {
    this.kind = kind;
  }

  Entity() {
    kind = -1;
  }

  /**
   * Checks sideways overlap using half-widths chosen by steerDir. It also counts as overlapping
   * when the two have swapped sides since the last frame, so a fast crossing is not missed.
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
   * kicks, 0x40 crash, 0x80 or 0x100 wall side hit, 0x200 wear down cooldown, 0x10 full crash. The
   * checks run in that order, and only the first matching bit from 0x20 to 0x100 is used.
   */
  private void hit(int mode, int force) {
    if (crashed) {
      return;
    }
    turning = true;
    crashed = false;
    // kind 2 hit at or above guideCrashSpeed always crashes unless the hit is a side kick.
    if (kind == 2 && force >= LayoutConstants.speed200Kmh && mode != 2 && mode != 4) {
      mode = 16;
    }
    if ((mode & 0x20) != 0) {
      if (kind == 0) {
        Game.shake(1000, 1, 0, 4);
      }
      if (phase < 5 && energy > Game.kmh(10)) {
        energy >>= 2;
      }
      stunTimer = SpeedConstants.speedA;
    }
    else if ((mode & 1) != 0) {
      if (kind == 0) {
        Game.shake(500, 1, 0, 2);
      }
      if (phase < 5 && energy > Game.kmh(10)) {
        energy -= energy >> 2;
      }
      stunTimer = SpeedConstants.speedA;
    }
    else if ((mode & 2) != 0) {
      if (kind == 0) {
        startEffect(0, SpeedConstants.speedA >> 1, false, 8);
        Game.shake(400, 1, 0, 2);
        tilt = LayoutConstants.angle25;
        tiltTarget = LayoutConstants.angle25;
        Game.cameraAngle = tiltTarget - LayoutConstants.angle25D;
      }
      else {
        kickSpeed = 100;
      }
      stunTimer = SpeedConstants.speedA;
    }
    else if ((mode & 4) != 0) {
      if (kind == 0) {
        startEffect(1, SpeedConstants.speedA >> 1, false, 8);
        Game.shake(400, 1, 0, 2);
        tilt = -LayoutConstants.angle25;
        tiltTarget = -LayoutConstants.angle25;
        Game.cameraAngle = tiltTarget + LayoutConstants.angle25D;
      }
      else {
        kickSpeed = -100;
      }
      stunTimer = SpeedConstants.speedA;
    }
    else if ((mode & 0x40) != 0) {
      crashed = true;
      stunTimer = SpeedConstants.two;
    }
    else if ((mode & 0x80) != 0) {
      if (kind == 0) {
        startEffect(0, SpeedConstants.speedA >> 1, false, 8);
        Game.shake(400, 1, 0, 2);
        tilt = 0;
        tiltTarget = 0;
      }
      stunTimer = SpeedConstants.speedA;
    }
    else if ((mode & 0x100) != 0) {
      if (kind == 0) {
        startEffect(1, SpeedConstants.speedA >> 1, false, 8);
        Game.shake(400, 1, 0, 2);
        tilt = 0;
        tiltTarget = 0;
      }
      stunTimer = SpeedConstants.speedA;
    }
    if ((mode & 0x200) != 0) {
      reduceCooldown();
      // When a rival's cooldown runs out it is knocked down. Otherwise the 0x200 bit is cleared
      // and the hit is reported without it.
      if (cooldown <= 0 && (kind == 1 || kind == 3)) {
        kickSpeed = 0;
        Game.onRivalDown();
        mode |= 0x10;
        Game.notifyHit(this, 16);
      }
      else if (cooldown > 0 && (kind == 1 || kind == 3)) {
        mode &= ~0x200;
        Game.notifyHit(this, mode);
      }
    }
    if ((mode & 0x10) != 0) {
      crashed = true;
      stunTimer = SpeedConstants.two;
      // A crash sets momentum to bring posX back to the centre over the whole stun time. For
      // example, posX 500 and stun 2000 give (-1000 << 12) / 2000 = -2048 per time unit.
      momentum = (-(posX << 1) << 12) / stunTimer;
      if (airTime == 0) {
        if (kind == 0) {
          vertVel = 300 << 12 >> 1;
        }
        else {
          vertVel = 300 << 12 << 1;
        }
        airTime = 1;
      }
      phase = 2;
      boostTimer = 0;
      bonus = 0;
      if (kind == 0) {
        Game.shake(2000, 0, 2, 4);
      }
    }
    if (Game.soundOn && kind == 0) {
      int sound = 16;
      if (crashed) {
        sound = 25;
      }
      if (sound != -1) {
        Game.playSound(2, sound, true);
      }
    }
  }

  /**
   * Perspective projection for the given view. It returns false when the point is at or behind the
   * camera (depth ≤ 0), and then screen values are left unchanged. 120 is the horizontal screen
   * centre. Height in the air is added to the road height before dividing.
   */
  final boolean project(int view) {
    int depth;
    if ((depth = Core.toInt(Game.projZScale[view] * offset) + Game.projZ[view]) <= 0) {
      return false;
    }
    int rx = Core.toInt(Game.projXScale[view] * offset) + posX + Game.projX[view];
    int ry = Core.toInt(Game.projYScale[view] * offset) + Game.projY[view];
    int sx = 120 + rx * Game.focal / depth;
    int groundY = Game.horizonY - ry * Game.focal / depth;
    int sy;
    if (airTime == 0) {
      sy = groundY;
    }
    else {
      int height = ry + airTime;
      sy = Game.horizonY - height * Game.focal / depth;
    }
    int size = (Game.spriteScale << 12) / depth;
    screenX = sx;
    screenY = sy;
    screenYBase = groundY;
    scale = size;
    return true;
  }

  final void draw() {
    switch (this.kind) {
      case 0: {
        int x = screenX;
        int baseY = screenY;
        if (boostFlash > 0) {
          drawClipped(Game.sprites[0], 0, x, baseY, 0, SpeedConstants.half - boostFlash, SpeedConstants.half);
        }
        int y = baseY + shakeOffset;
        if (airTime == 0 && brakeTimer > 0) {
          drawTrails(2, 0);
        }
        int steer = steerDir;
        int bikeFrame = steer + 4;
        if (steerDir == 1 && lastSteer == -1 || steerDir == -1 && lastSteer == 1) {
          steerDir = 0;
          bikeFrame = 4;
          steer = 0;
        }
        int riderFrame = 4 - Math.abs(steer);
        byte gearType = Game.bikeConfig[Game.selectedBike][0];
        int palette = Game.palettes[Game.bikeStats[Game.selectedBike][7]][Game.colorIndex];
        int gearFrame;
        if (gearType > 0) {
          gearFrame = steer + 7 + (gearType - 1) * 11;
        }
        else {
          gearFrame = -1;
        }
        int lag;
        if ((lag = tiltTarget - Game.cameraAngle) < 0) {
          lag = -lag;
        }
        if (bounceState != 0 && lag == LayoutConstants.angle25C) {
          if (Core.keys[3] > 0 && bounceState == -1 || Core.keys[4] > 0 && bounceState == 1) {
            riderFrame = 5;
          }
          else if (Core.keys[3] > 0 && bounceState == 1 || Core.keys[4] > 0 && bounceState == -1) {
            riderFrame = 6;
          }
        }
        int gearIndex = gearType - 1;
        if (Game.stage == 53 && Game.introState != 1) {
          Game.sprites[69].draw(Core.graphics, 0, x, y, 0, 0, 0);
        }
        if (crashed) {
          drawCrash(x, y + shakeOffset);
          if (stunTimer > SpeedConstants.two - SpeedConstants.two / 3) {
            drawClipped(effectSprite, 6, x, y, 0, SpeedConstants.two - stunTimer, SpeedConstants.two / 3);
          }
        }
        else {
          int blink = Game.frameCounter & 1;
          if (energy == 0) {
            blink = 0;
          }
          int steps = bikeSprite.stepCount(bikeFrame);
          int riderFlip = bikeSprite.stepFlags(bikeFrame, steps - 1);
          if (Game.glowMode == 1 && airTime == 0) {
            Game.sprites[3].draw(Core.graphics, bikeFrame + 74, x, y, 0, 0, 0);
          }
          screenYBase += shakeOffset;
          shadowSprite.draw(Core.graphics, bikeFrame, x, screenYBase, 0, 0, 0);
          bikeSprite.draw(Core.graphics, bikeFrame, x, y, 0, 0, 0);
          riderSprite.drawFrame(Core.graphics, riderFrame, blink, x, y, riderFlip, 0, 0);
          int[] anchors;
          if (gearSprite != null && (anchors = bikeSprite.anchors(bikeFrame)) != null) {
            gearSprite.setPalette(palette);
            gearSprite.draw(Core.graphics, gearFrame, x + anchors[gearIndex << 1],
                y + anchors[(gearIndex << 1) + 1], 0, 0, 0);
          }
          if (phase == 0) {
            Game.sprites[3].draw(Core.graphics, 70, x + bikeSprite.pointX(bikeFrame, 0),
                y + bikeSprite.pointY(bikeFrame, 0), 0, 0, 0);
            Game.sprites[3].draw(Core.graphics, 70, x + bikeSprite.pointX(bikeFrame, 1),
                y + bikeSprite.pointY(bikeFrame, 1), 0, 0, 0);
          }
          else if (phase > 2) {
            int lightAnim = 0;
            int lightBase = 50;
            if (phase > 3) {
              lightAnim = 0 + (phase - 3);
              lightBase = 50 + (phase - 3) * Game.sprites[1].frameCount(lightAnim);
            }
            int frames = Game.sprites[1].frameCount(lightAnim);
            Game.drawEffect(lightBase + Game.frameCounter % frames, Core.one, x + bikeSprite.pointX(bikeFrame, 2),
                y + bikeSprite.pointY(bikeFrame, 2), 0, 0, true);
            Game.drawEffect(lightBase + Game.frameCounter % frames, Core.one, x + bikeSprite.pointX(bikeFrame, 3),
                y + bikeSprite.pointY(bikeFrame, 3), 1, 0, true);
          }
          if (Game.nitroMode && energy > 0 && airTime == 0) {
            int frames = Game.sprites[3].frameCount(5);
            Game.sprites[3].drawFrame(Core.graphics, 5, Game.frameCounter % frames,
                x + bikeSprite.pointX(bikeFrame, 6), y + bikeSprite.pointY(bikeFrame, 6), 0, 0, 0);
            Game.sprites[3].drawFrame(Core.graphics, 5, Game.frameCounter % frames,
                x + bikeSprite.pointX(bikeFrame, 7), y + bikeSprite.pointY(bikeFrame, 7), 1, 0, 0);
          }
          if (sparkFrame >= 0) {
            if (sparkFrame >= Game.sprites[3].frameCount(6)) {
              sparkFrame = -1;
            }
            else {
              Game.sprites[3].drawFrame(Core.graphics, 6, sparkFrame,
                  x + bikeSprite.pointX(bikeFrame, 0), y + bikeSprite.pointY(bikeFrame, 0),
                  bounceState == 1 ? 0 : 1, 0, 0);
              Game.sprites[3].drawFrame(Core.graphics, 6, sparkFrame,
                  x + bikeSprite.pointX(bikeFrame, 1), y + bikeSprite.pointY(bikeFrame, 1),
                  bounceState == 1 ? 0 : 1, 0, 0);
              sparkFrame++;
            }
          }
        }
        if (!crashed && bikeFrame == 4 && phase > 0) {
          if (segment != prevSegment) {
            int puffMask = 1;
            boolean marked = false;
            for (int slot = 0; slot < Game.objectsPerSegment; slot++) {
              if ((Game.segmentObjects[Game.player.segment * Game.objectsPerSegment + slot] >> 16 & 0xff & 1) != 0) {
                marked = true;
                break;
              }
            }
            if (marked && !Game.nitroMode) {
              puffMask = segment & 2;
            }
            else if (!Game.nitroMode) {
              puffMask = segment & 7;
            }
            else if (Game.nitroMode && Game.nitroBoost) {
              puffMask = 0;
              hornCharge = 2;
            }
            if ((puffMask == 0 || hornCharge > 0) && hornCount >= 2) {
              hornCount = 0;
              if (hornCharge > 0) {
                hornCharge--;
              }
            }
          }
          if (hornCount < 2) {
            bikeSprite.drawFrame(Core.graphics, 1, hornCount, x, y, 0, 0, 0);
            hornCount++;
          }
        }
        int trailMask = 0;
        if (Game.stage == 50 || airTime == 0) {
          trailMask = 1;
        }
        drawTrails(trailMask, shakeOffset);
        if (effectId >= 0) {
          drawClipped(effectSprite, effectId, x, y, 0, effectTime, effectDuration);
        }
        Game.drawPlayerOverlay(x, y - 30);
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
          if (size < SpeedConstants.speedF) {
            frame = sideLeft;
            sideCurrent = sideLeft;
            flip = 0;
          }
          else {
            int ahead;
            if ((ahead = segment - Game.visibleSegments[0]) < 0) {
              ahead += Game.segmentCount;
            }
            int dx = Game.segmentScreenX[ahead] - Game.viewX;
            int gap = posX - Game.player.posX;
            // Near and far angles and ranges choose between front and side sprites. Between them
            // the previous choice is kept, so the sprite does not flicker at the boundary.
            if (Math.abs(dx) < SpeedConstants.angle10) {
              if (Math.abs(gap) < nearRange + ahead * 10) {
                frame = sideLeft;
                sideCurrent = sideLeft;
                flip = 0;
              }
              else if (Math.abs(gap) > farRange + ahead * 10) {
                frame = sideRight;
                sideCurrent = sideRight;
                flip = gap < 0 ? 1 : 0;
              }
              else if (sideCurrent != sideLeft) {
                frame = sideRight;
                sideCurrent = sideRight;
                flip = gap < 0 ? 1 : 0;
              }
              else {
                frame = sideLeft;
                sideCurrent = sideLeft;
                flip = 0;
              }
            }
            else if (Math.abs(dx) > SpeedConstants.angle14) {
              frame = sideRight;
              sideCurrent = sideRight;
              flip = dx < 0 ? 1 : 0;
            }
            else {
              if (sideCurrent == sideLeft) {
                frame = sideLeft;
                sideCurrent = sideLeft;
                flip = 0;
              }
              else {
                frame = sideRight;
                sideCurrent = sideRight;
                if (gap < 0) {
                  flip = 1;
                }
                else {
                  flip = 0;
                }
              }
            }
          }
          Game.drawScaledTinted(frame, size, x, y, flip != 0 ? 1 : 0, rangeLimit);
          if (Game.isMode(1) || Game.isMode(4) || index - Game.player.index >= -2) {
            int rank = index;
            int labelY = y - Core.toInt(Game.racerFrames[frame][0][1] * size) - 23;
            if (!Game.isMode(4) && !Game.isMode(5) && !Game.isMode(1) && !Game.isMode(8)) {
              Game.drawNumber(Game.markerSprite, 0, rank, x - 5, labelY);
            }
            else {
              int icon = 9;
              if (Game.isMode(4)) {
                icon = countAhead() == 0 ? 9 : 8;
              }
              else if (Game.isMode(8)) {
                icon = 8;
              }
              Game.markerSprite.draw(Core.graphics, icon, x - 8, labelY, 0, 0, 0);
            }
          }
          if (phase > 2) {
            int frames = Game.sprites[1].frameCount(1);
            int point = 4;
            if (frame == sideRight) {
              if (flip != 0) {
                point = 8;
              }
              else {
                point = 0;
              }
            }
            Game.drawEffect(54 + Game.frameCounter % frames, size,
                x + Core.toInt(Game.sprites[targetLane].pointX(point, 2) * size),
                y + Core.toInt(Game.sprites[targetLane].pointY(point, 2) * size), 0, 0, true);
            Game.drawEffect(54 + Game.frameCounter % frames, size,
                x + Core.toInt(Game.sprites[targetLane].pointX(point, 3) * size),
                y + Core.toInt(Game.sprites[targetLane].pointY(point, 3) * size), 0, 0, true);
          }
        }
        if (!Game.finished && (Game.isMode(1) || Game.isMode(5))) {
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
        int frame = 62;
        if (targetEnergy < 0) {
          frame = 63;
        }
        Game.drawScaledTinted(frame, size, x, y, 0, 0);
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
        if (size < SpeedConstants.speedF) {
          body = 66;
          rider = 67;
          flip = 0;
        }
        else {
          int ahead;
          if ((ahead = segment - Game.visibleSegments[0]) < 0) {
            ahead += Game.segmentCount;
          }
          int dx = Game.segmentScreenX[ahead] - Game.viewX;
          int gap = posX - Game.player.posX;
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
        if (state == 1) {
          body = 68;
          rider = 69;
          flip = posX - Game.player.posX < 0 ? 1 : 0;
        }
        Game.drawScaledTinted(body, size, x, y, flip != 0 ? 1 : 0, 0);
        Game.drawScaled(rider, size, x, y, flip != 0 ? 1 : 0);
        if (!Game.finished) {
          drawMarker(x, y, size);
        }
        return;
      }
      case 4: {
        int x = screenX;
        int y = screenY;
        int size = this.scale;
        if (state == 0) {
          Game.drawScaled(72, (size >> 2) + size, x, y, 0);
          int bigSize = (size >> 2) + size;
          int dx1 = bigSize * 7 >> 12;
          int dy1 = bigSize * 38 >> 12;
          Game.sprites[3].drawFrame(Core.graphics, 9, Game.frameCounter % 3, x - dx1, y - dy1, 0, 0, 0);
          int dx2 = bigSize * 18 >> 12;
          int dy2 = bigSize * 36 >> 12;
          Game.sprites[3].drawFrame(Core.graphics, 9, Game.frameCounter % 2, x - dx2, y - dy2, 0, 0, 0);
          return;
        }
        if (state == 2 && stunTimer > 0) {
          drawClipped(effectSprite, 13, x, y, posX > 0 ? 0 : 1, SpeedConstants.speedJ - stunTimer, SpeedConstants.speedJ);
        }
        return;
      }
      case 6:
        return;
      default: {
        new StringBuffer().append("cEntity.draw: **** WARNING: Drawing unsupported entity type:")
            .append(this.kind).toString();
        return;
      }
    }
  }

  /**
   * Picks a frame in proportion to time/duration. Once past the last frame it holds that frame and
   * returns true. duration must be nonzero.
   */
  static boolean drawClipped(SpriteSheet sheet, int anim, int x, int y, int flip, int time, int duration) {
    boolean done = false;
    int frames = sheet.frameCount(anim);
    int frame;
    if ((frame = time * frames / duration) > frames - 1) {
      frame = frames - 1;
      done = true;
    }
    sheet.drawFrame(Core.graphics, anim, frame, x, y, flip, 0, 0);
    return done;
  }

  /**
   * A lower priority number wins. An effect only replaces the current one when the current one is
   * idle or has a larger number. loop is ignored and always stored as false.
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
   * Priority 100 means that any new effect can replace this one.
   */
  static void clearEffect() {
    effectId = -1;
    effectTime = 0;
    effectPriority = 100;
  }

  private static Entity findByIndex(int rank) {
    if (rank >= 1 && rank <= Game.racers.length - 1) {
      for (int n = 0; n < Game.racers.length; n++) {
        if (Game.racers[n].index == rank) {
          return Game.racers[n];
        }
      }
      return null;
    }
    return null;
  }

  private int prevIndex() {
    if (index <= 0) {
      return -1;
    }
    return index - 1;
  }

  private static void setLeadTarget(int ignored, int energyTarget) {
    for (int n = 0; n >= 0; n--) {
      if (Game.racers[0].kind == 1 && !Game.racers[0].crashed && energyTarget >= 0) {
        Game.racers[0].targetEnergy = energyTarget;
      }
    }
  }

  /**
   * Puts the entity at lap/seg/off plus ahead and posX x, with motion, timers and states set back
   * to the start of a race. The prev* fields are copied after advance, so the first collision
   * check sees no movement.
   */
  final void reset(int lapNo, int seg, int off, int x, int ahead) {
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
    advance(ahead);
    prevLap = lap;
    prevOffset = offset;
    prevSegment = segment;
    airTime = 0;
    vertVel = 0;
    lastSegment = 0;
    lastOffset = 0;
    anim = 0;
    energy = 0;
    energyDelta = 0;
    moveDelta = 0;
    phase = 2;
    targetEnergy = maxEnergy;
    level = 1;
    turning = false;
    crashed = false;
    stunTimer = 0;
    swerve = 0;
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
    facingRight = false;
    sideCurrent = sideLeft;
    // Hits left before a rival goes down. Mode 5 doubles it, so the player needs twice as many
    // hits.
    cooldown = 10;
    if (Game.isMode(5) && kind == 1) {
      cooldown <<= 1;
    }
  }

  final void release() {
    hitOffsets = null;
    System.gc();
  }

  final void update(int dt) {
    if (this.kind == 0) {
      if (this.energy > LayoutConstants.speed100KmhZ && (fuelDrain -= dt) < 0) {
        fuelDrain += LayoutConstants.sixK;
        Game.triggerEvent(energy > LayoutConstants.speed120KmhY ? 1 : 0);
      }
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
      if (Game.finished) {
        momentum = 0;
        boostTimer = 0;
        bonus = 0;
        energy -= SpeedConstants.speed70Kmh * dt >> 12;
        if (energy < 0) {
          energy = 0;
        }
        targetEnergy = energy;
        updateMotion(dt);
        tick += dt;
        int drift;
        // After the finish, the player drifts toward posX 0 at 8 km/h-equivalent steps without
        // passing it.
        if ((drift = energy == 0 ? 0 : Core.mul(Game.kmh(8), dt) / (10 * Core.one / 1024)) != 0) {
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
          if (lap <= Game.lapCount && Game.isMode(4)) {
            phase = 0;
            steerDir = 0;
            clearTrail();
          }
          else {
            phase = 0;
            if (energy > Game.kmh(60)) {
              if (steerDir == 0) {
                if (tick > Game.ms(300)) {
                  if (posX > 0) {
                    steerDir = -2;
                  }
                  else {
                    steerDir = 2;
                  }
                  tick = 0;
                }
              }
              else if (tick > Game.ms(200)) {
                tick = 0;
                if (steerDir < 0) {
                  if (steerDir > -4) {
                    steerDir--;
                  }
                }
                else if (steerDir > 0 && steerDir < 4) {
                  steerDir++;
                }
              }
              if (airTime == 0) {
                updateTrail(dt, SpeedConstants.halfUnit, 1, steerDir != 0 || brakeTimer > SpeedConstants.speedE - SpeedConstants.speedG);
              }
            }
            else {
              clearTrail();
            }
          }
        }
        if (energy == 0) {
          level = 1;
        }
        else {
          if (level <= 0) {
            level = 1;
          }
          while (level < thresholds.length - 1 && energy >= thresholds[level]) {
            level++;
          }
          while (level > 1 && energy < thresholds[level - 1]) {
            level--;
          }
        }
        if (Game.comboTimer > 0) {
          Game.comboTimer = 0;
          Game.triggerEvent(4);
          Game.comboScore = 0;
          Game.comboCount = 0;
        }
      }
      else {
        boolean grounded = airTime == 0;
        byte boostKey = Core.keys[5];
        byte boostKeyAlt = Core.keys[1];
        byte brakeKey = Core.keys[2];
        byte leftKey = Core.keys[3];
        byte rightKey = Core.keys[4];
        byte jumpLeftKey = Core.keys[7];
        byte jumpRightKey = Core.keys[9];
        boolean boostPressed = boostKey == 1 || boostKeyAlt == 1;
        if (cooldownB <= SpeedConstants.speedB && cooldownB > 0
            && (jumpLeftKey > 0 || jumpRightKey > 0 || leftKey > 0 || rightKey > 0)) {
          cooldownB = 0;
        }
        cooldownB = countDown(cooldownB, dt);
        blockTimer = countDown(blockTimer, dt);
        if (blockTimer > 0 || phase == 1 || Game.finished) {
          jumpRightKey = 0;
          jumpLeftKey = 0;
          rightKey = 0;
          leftKey = 0;
          if (phase == 1 || Game.finished) {
            brakeKey = 0;
          }
          boostPressed = false;
        }
        if (crashed && stunTimer < SpeedConstants.twentyPercent) {
          brakeKey = 1;
        }
        if (Core.keyPressed(3) || Core.keyPressed(4)) {
          dwell = 0L;
        }
        if (leftKey > 0 || rightKey > 0) {
          dwell += (long) dt;
        }
        if (bounceState == 0) {
          int bounceDelay = Game.nitroMode ? 3000 : 4000;
          if (Game.canBounce && energy >= LayoutConstants.speed120KmhJ && airTime == 0
              && (jumpLeftKey > 0 || jumpRightKey > 0 || dwell > bounceDelay && Game.curves[segment] != 0)) {
            // A left key on a right-hand curve (curve > 0) starts bounceState -1. A right key on a
            // left-hand curve starts +1. Holding a direction longer than the dwell delay counts
            // the same as a jump key.
            if (jumpLeftKey <= 0 && leftKey <= 0 || Game.curves[segment] <= 0) {
              if ((jumpRightKey > 0 || rightKey > 0) && Game.curves[segment] < 0) {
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
              if (Game.glowMode == 1 && sparkFrame == -1) {
                sparkFrame = 0;
              }
              if (!Game.finished && Game.comboTimer > 0 && Game.isMode(2)) {
                int reward = ++Game.comboCount * 200;
                Game.messageText = Core.text(78);
                Game.messageTime = 0;
                Game.messageDuration = 200;
                Game.addScore(reward, false);
                Game.totalScore += (long) reward;
                Game.stats[5][1] += reward;
              }
              Game.comboTimer = Game.ms(3000);
            }
          }
          if (!Game.finished && Game.comboTimer > 0 && (Game.comboTimer -= dt) <= 0) {
            Game.triggerEvent(4);
            Game.comboScore = 0;
            Game.comboCount = 0;
          }
        }
        else if (bounceAbort || energy < LayoutConstants.speed120KmhJ || crashed
            || bounceState != 0 && Game.curves[segment] == 0
            || bounceState == -1 && Game.curves[segment] < 0
            || bounceState == 1 && Game.curves[segment] > 0) {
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
          Game.comboScore += 10;
          if (Game.isMode(2)) {
            Game.distance += (long) Core.frameTime;
            if (Game.targetsReached < 3
                && Game.distance >= Game.targets[Game.worldIndex][Game.trackIndex][1 + Game.targetsReached]) {
              Game.targetsReached++;
              index--;
              if (index < 0) {
                index = 0;
              }
            }
            if (Game.comboScore > 4000) {
              String label = Core.text(35);
              if (!Game.ratingText.equals(label)) {
                Game.ratingText = label;
                Game.ratingTime = 30;
              }
            }
            else if (Game.comboScore > 2500) {
              String label = Core.text(34);
              if (!Game.ratingText.equals(label)) {
                Game.ratingText = label;
                Game.ratingTime = 30;
              }
            }
            else if (Game.comboScore > 1000) {
              String label = Core.text(33);
              if (!Game.ratingText.equals(label)) {
                Game.ratingText = label;
                Game.ratingTime = 30;
              }
            }
          }
          if (bouncing) {
            Game.playSound(1, 18, true);
          }
          // Points are added once every scoreInterval while bouncing. Because the interval is
          // added back to scoreTimer, leftover time carries over to the next period.
          if ((scoreTimer -= dt) < 0) {
            scoreTimer += LayoutConstants.valueV;
            Game.points += LayoutConstants.unitH;
          }
        }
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
        int drag = 0;
        if (slide != 0) {
          drag = Game.offroadTypes[((slideDir == 1 ? Game.leftSurface[segment] : Game.rightSurface[segment]) << 3) + 2];
        }
        // The turn rate drops with offroad drag and is doubled while bouncing. It is kept at least
        // 1, so holding a direction key always changes the tilt.
        int turn = Core.mul(turnRate * (100 - drag) / 100 << 1, dt) >> 1;
        if (bounceState != 0) {
          turn <<= 1;
        }
        if (turn == 0) {
          turn = 1;
        }
        int steer = tiltDir * turn;
        // With no steering input, or when stopped, tiltTarget and the camera each move half the
        // tilt gap per frame toward tilt, and dwell resets.
        if (bounceState == 0 && (steer == 0 || energy == 0)) {
          int diff = tilt - tiltTarget;
          tiltTarget += diff >> 1;
          Game.cameraAngle += diff >> 1;
          dwell = 0L;
        }
        else {
          int change = steer;
          if (steer == 0) {
            brakeTimer = SpeedConstants.speedE;
          }
          // A bounce follows the curve. While bouncing is true, tiltTarget climbs by bounceStep up
          // to the smaller of the curve and bounceMaxAngle. After that it eases toward the next
          // segment's curve, and the player can then adjust it between bounceMinAngle and
          // bounceMaxAngle.
          if (bounceState != 0) {
            int curve;
            if ((curve = Game.curveAt(segment)) < 0) {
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
                int edge = -Game.curveAt((segment + 1) % Game.segmentCount);
                if (tiltTarget > edge) {
                  pending = true;
                  tiltTarget -= LayoutConstants.angle3 >> 1;
                  if (tiltTarget < edge) {
                    tiltTarget = edge;
                  }
                }
                else if (!pending) {
                  tilt = 2;
                  if (Core.keys[3] > 0) {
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
                int edge = -Game.curveAt((segment + 1) % Game.segmentCount);
                if (tiltTarget < edge) {
                  pending = true;
                  tiltTarget += LayoutConstants.angle3 >> 1;
                  if (tiltTarget > edge) {
                    tiltTarget = edge;
                  }
                }
                else if (!pending) {
                  tilt = -2;
                  if (Core.keys[4] > 0) {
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
            tiltTarget += steer;
            tilt += change;
            int low = Game.kmh(120);
            int high = Game.kmh(300);
            int limit;
            if (energy > high) {
              limit = LayoutConstants.angle20;
            }
            else {
              // The tilt limit narrows linearly from maxTiltSlow at 120 km/h to maxTiltSlow -
              // tiltRange at 300 km/h. Below 120 km/h the formula goes above maxTiltSlow, unlike
              // in advance().
              limit = LayoutConstants.angle25B - LayoutConstants.dMinusE * (energy - low) / (high - low);
            }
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
        if ((Game.hasRule(3, true) || Game.isMode(2) || Game.isMode(1) || Game.isMode(4) || Game.hasRule(7, true)
            || Game.isMode(9)) && phase == 1 && segment >= 0 && lap == 1) {
          phase = 2;
          Game.startState = 1;
          Game.guideSpawning = false;
        }
        if (!crashed && phase != 1) {
          if (boostPressed && level != 0) {
            if (Game.points >= LayoutConstants.span25 && boostTimer <= 0) {
              setPhase(3);
            }
            else if (Game.points >= LayoutConstants.span25B && phase == 3) {
              setPhase(4);
            }
            else if (Game.points >= LayoutConstants.span30 && phase == 4) {
              setPhase(5);
            }
          }
          else if (boostTimer <= 0) {
            phase = 2;
            bonus = 0;
          }
        }
        if (brakeKey > 0) {
          if (phase > 2) {
            boostTimer = 0;
            bonus = 0;
          }
          if (phase != 0) {
            brakeTimer = SpeedConstants.speedE;
            phase = 0;
            if (Game.soundOn && energy != 0 && !crashed) {
              Game.playSound(1, 15, true);
            }
          }
        }
        int oldLevel = level;
        if (energy == 0) {
          level = 1;
        }
        else {
          if (level <= 0) {
            level = 1;
          }
          while (level < thresholds.length - 1 && energy >= thresholds[level]) {
            level++;
          }
          while (level > 1 && energy < thresholds[level - 1]) {
            level--;
          }
        }
        // While airborne, the target is frozen at the current speed. On the ground, boost phases
        // add their cap minus the top threshold on top of the band limit.
        if (!grounded && !crashed) {
          targetEnergy = energy;
        }
        else if (phase >= 2) {
          targetEnergy = speedLimit();
          if (phase == 3) {
            targetEnergy = targetEnergy + energyCap - thresholds[thresholds.length - 1];
          }
          else if (phase == 4) {
            targetEnergy = targetEnergy + energyCapB - thresholds[thresholds.length - 1];
          }
          else if (phase == 5) {
            targetEnergy = targetEnergy + energyCapC - thresholds[thresholds.length - 1];
          }
        }
        else {
          targetEnergy = 0;
        }
        if (slide != 0 && phase != 0 && grounded) {
          int penalty = Game.offroadTypes[((slideDir == 1 ? Game.leftSurface[segment] : Game.rightSurface[segment]) << 3) + 3];
          if (slide == 1) {
            targetEnergy = targetEnergy * (100 - penalty / 2) / 100;
          }
          else {
            targetEnergy = targetEnergy * (100 - penalty) / 100;
          }
          updateShake(dt);
        }
        if (phase > 0 && energy == 0) {
          brakeTimer = SpeedConstants.speedE;
        }
        if (brakeTimer > 0) {
          if (bounceState == 0) {
            brakeTimer -= dt;
          }
          if (phase < 2 && energy < Game.kmh(50)) {
            brakeTimer = 0;
          }
        }
        // Duel drafting. Moving ahead of the rival starts a delay, staying ahead after the delay
        // starts draftTime and builds draftBonus, and falling behind pays the bonus out every
        // frame until draftTime runs out.
        if (!Game.finished && Game.isMode(5)) {
          Game.prevDraftLead = Game.draftLead;
          Entity rival = null;
          for (int n = 0; n < Game.racers.length; n++) {
            if (Game.racers[n].kind == 1) {
              rival = Game.racers[n];
              break;
            }
          }
          Game.draftLead = distanceTo(rival);
          if (Game.prevDraftLead <= 0 && Game.draftLead > 0) {
            Game.draftDelay = LayoutConstants.unitX;
          }
          else if (Game.draftTime > 0 && Game.draftLead <= 0) {
            if (Game.draftTime > 0) {
              Game.totalScore += (long) Game.draftBonus;
              Game.stats[8][1] += Game.draftBonus;
              Game.draftTime -= dt;
            }
            if (Game.draftTime <= 0 && Game.draftBonus > 0) {
              Game.draftBonus = 0;
            }
          }
          else if (Game.draftTime > 0 && Game.draftLead > 0) {
            Game.draftBonus++;
          }
          else if (Game.draftLead > 0) {
            if (Game.draftDelay > 0) {
              Game.draftDelay -= dt;
            }
            if (Game.draftDelay <= 0) {
              Game.draftDelay = 0;
              Game.draftTime = LayoutConstants.speedT;
              Game.draftBonus++;
            }
          }
        }
        updateMotion(dt);
        if (prevLap != lap) {
          Game.dirtyFlags |= 1;
        }
        boolean onGround = airTime == 0;
        if (energy > 0 && onGround) {
          int effect;
          if (slide == 2) {
            effect = 4;
            startEffect(effect, SpeedConstants.speedI, false, 10);
          }
          else if (slide == 1) {
            effect = slideDir == 1 ? 2 : 3;
            startEffect(effect, SpeedConstants.speedI, false, 10);
          }
        }
        if (Core.toInt(energy << 1) != Core.toInt(energy - energyDelta << 1)) {
          Game.dirtyFlags |= 0x20;
        }
        if (posX >= Game.halfWidth + Game.margin) {
          posX = Game.halfWidth + Game.margin;
        }
        else if (posX <= -(Game.halfWidth + Game.margin)) {
          posX = -(Game.halfWidth + Game.margin);
        }
        if (oldLevel != level) {
          Game.dirtyFlags |= 0x100;
        }
        Game.updateCurve(segment);
        int rollLimit = -Game.curves[Game.player.segment] * 3;
        if (bounceState == 0) {
          if (Game.cameraMode == 1) {
            if ((Game.cameraRoll -= LayoutConstants.angle1Half) <= rollLimit) {
              Game.cameraRoll = rollLimit;
            }
          }
          else if (Game.cameraMode == 2) {
            if ((Game.cameraRoll += LayoutConstants.angle1Half << 1) >= 0) {
              Game.cameraRoll = 0;
            }
          }
          else if (Game.cameraMode == 3) {
            if ((Game.cameraRoll += LayoutConstants.angle1Half) >= rollLimit) {
              Game.cameraRoll = rollLimit;
            }
          }
          else if (Game.cameraMode == 4) {
            if ((Game.cameraRoll -= LayoutConstants.angle1Half << 1) <= 0) {
              Game.cameraRoll = 0;
            }
          }
          else if (Game.cameraRoll > 0) {
            if ((Game.cameraRoll -= LayoutConstants.angle1Half) <= 0) {
              Game.cameraRoll = 0;
            }
          }
          else if (Game.cameraRoll < 0 && (Game.cameraRoll += LayoutConstants.angle1Half) >= 0) {
            Game.cameraRoll = 0;
          }
        }
        else {
          int lag;
          if ((lag = tiltTarget - Game.cameraAngle) < 0) {
            lag = -lag;
          }
          if (Core.keys[3] > 0 && lag == LayoutConstants.angle25C) {
            if ((Game.cameraRoll -= LayoutConstants.angle2) < -LayoutConstants.angle6) {
              Game.cameraRoll = -LayoutConstants.angle6;
            }
          }
          else if (Core.keys[4] > 0 && lag == LayoutConstants.angle25C) {
            if ((Game.cameraRoll += LayoutConstants.angle2) > LayoutConstants.angle6) {
              Game.cameraRoll = LayoutConstants.angle6;
            }
          }
          else if (Game.cameraRoll > 0) {
            if ((Game.cameraRoll -= LayoutConstants.angle2) <= 0) {
              Game.cameraRoll = 0;
            }
          }
          else if (Game.cameraRoll < 0 && (Game.cameraRoll += LayoutConstants.angle2) >= 0) {
            Game.cameraRoll = 0;
          }
        }
        Game.viewAngle = Game.cameraAngle + Game.cameraRoll;
        int lean = tiltTarget - Game.cameraAngle;
        lastSteer = steerDir;
        steerDir = 0;
        if (lean <= -LayoutConstants.angle19) {
          steerDir = -4;
        }
        else if (lean <= -LayoutConstants.angle10J) {
          steerDir = -3;
        }
        else if (lean <= -LayoutConstants.angle5B) {
          steerDir = -2;
        }
        else if (lean <= -LayoutConstants.angle1) {
          steerDir = -1;
        }
        else if (lean >= LayoutConstants.angle19) {
          steerDir = 4;
        }
        else if (lean >= LayoutConstants.angle10J) {
          steerDir = 3;
        }
        else if (lean >= LayoutConstants.angle5B) {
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
        if (landed) {
          int impact;
          // The landing impact is peakAir divided by 300 as a 12-bit fraction, capped at 1.0. For
          // example, peakAir 150 gives 2048 (0.5) and a medium shake.
          if ((impact = (peakAir << 12) / 300) > Core.one) {
            impact = Core.one;
          }
          Game.shake(LayoutConstants.landShakeBase + (LayoutConstants.landShakeScale * impact >> 12), 0, 1, impact * 10 >> 12);
          if (!crashed) {
            Game.triggerEvent(3);
            blockTimer = SpeedConstants.speedD;
          }
          if (Game.soundOn) {
            Game.playSound(1, 19, true);
          }
        }
        if (onGround) {
          int surface = Game.segmentSurface[(segment << 1) + 1];
          if (slide != 0) {
            surface = Game.offroadTypes[((slideDir == 1 ? Game.leftSurface[segment] : Game.rightSurface[segment]) << 3) + 7];
          }
          if (surface == 2) {
            updateTrail(dt, SpeedConstants.halfUnit, 1,
                energy > 0 && (brakeTimer > SpeedConstants.speedE - SpeedConstants.speedG || steerDir == 0 && targetEnergy < energy >> 1));
          }
          else {
            updateTrail(dt, SpeedConstants.halfUnit, 1, energy > 0);
          }
        }
        else {
          clearTrail();
        }
        if (!crashed) {
          steer();
        }
        int right = hitOffsets[5 - steerDir];
        // While the right edge of the hitbox is left of centre, event 2 fires once every
        // edgeInterval.
        if (posX + right < 0 && (rockTimer -= dt) < 0) {
          rockTimer += LayoutConstants.twoK;
          Game.triggerEvent(2);
        }
        if (energy > 0 && airTime != 0) {
          updateShake(dt);
        }
      }
    }
    else if (this.kind == 1) {
      if (overrideMode == 0) {
        updateAI(dt);
      }
      else {
        if (active) {
          if (Game.finished) {
            energy = targetEnergy = Game.player.energy;
            momentum = 0;
            updateMotion(dt);
            active = false;
          }
          else {
            if (lap > Game.lapCount) {
              active = false;
            }
            if (crashed) {
              updateMotion(dt);
              int side = Game.player.posX - posX;
              int goalX = Game.player.posX;
              if (side >= 0) {
                goalX -= Game.player.hitOffsets[5 + steerDir];
              }
              else if (side < 0) {
                goalX += Game.player.hitOffsets[5 + steerDir];
              }
              int gap = goalX - posX;
              posX += Game.approach(0, gap, 10);
            }
            else {
              if (boostTimer > 0) {
                boostTimer -= dt;
                if (boostTimer <= 0) {
                  phase = 2;
                }
              }
              while (level < thresholds.length - 1 && energy >= thresholds[level]) {
                level++;
              }
              while (level > 1 && energy < thresholds[level - 1]) {
                level--;
              }
              int limit = speedLimit();
              targetEnergy = speedPercent * limit / 100;
              if (Game.nitroMode) {
                int cut = limit * (100 - handicap) / 100;
                targetEnergy -= cut;
              }
              avoid(100);
              updateAI(dt);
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
        if (!crashed && active) {
          collide(Game.player, false);
        }
      }
    }
    else if (this.kind == 3) {
      if (active) {
        if (!Game.finished && kickSpeed == 0) {
          if (!crashed) {
            Entity player = Game.player;
            int step = Core.mul(Game.kmh(10), dt) / (10 * Core.one / 1024);
            int playerCap = player.energyCap;
            int playerX = player.posX;
            int playerEnergy = player.energy;
            boolean rivalNear = false;
            for (int n = 0; n < Game.racers.length; n++) {
              if (Game.racers[n] != null && Game.racers[n].kind == 1 && Game.racers[n].active && !Game.racers[n].crashed
                  && Math.abs(Game.racers[n].distanceTo(player)) < 1000) {
                rivalNear = true;
                break;
              }
            }
            boolean playerCrashed = player.crashed;
            boolean playerOffroad = player.slide == 2;
            boolean playerSlow = player.energy <= SpeedConstants.speed45Kmh;
            int sideGap = Math.abs(posX - player.posX);
            int absDist = Math.abs(distanceTo(player));
            if (playerCrashed) {
              energy = targetEnergy = player.energy;
              updateMotion(dt);
              snapTo(player, Game.approach(distanceTo(player), 0, dt << 1));
            }
            else if (sideGap > 300 && !playerOffroad || absDist > 150 || !playerSlow || state == 3) {
              switch (state) {
                case 1: {
                  Game.playSound(1, 20, true);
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
                  if (!turning) {
                    if (playerEnergy <= playerCap) {
                      energy = playerEnergy;
                      targetEnergy = energy;
                      updateMotion(dt);
                      segment = player.segment;
                      offset = player.offset;
                      moveDelta = player.moveDelta;
                    }
                    else {
                      energy = playerCap;
                      targetEnergy = energy;
                      updateMotion(dt);
                    }
                  }
                  else {
                    waitTimer = SpeedConstants.speedK;
                    updateMotion(dt);
                  }
                  if (!rivalNear && distanceTo(player) >= 0) {
                    break;
                  }
                  state = 2;
                  break;
                }
                case 2: {
                  int lead;
                  if (!rivalNear && Math.abs(posX - playerX) >= 250) {
                    lead = 10;
                  }
                  else {
                    lead = -250;
                  }
                  int behind = trackDistance(lap, segment, offset, player.prevLap, player.prevSegment, player.prevOffset);
                  if (!turning) {
                    energy = playerEnergy;
                    if (behind > -250) {
                      // The speed is adjusted in proportion to how far the gap is from the wanted
                      // lead. One 250 of difference equals 10 km/h, and the result is capped at
                      // the player's cap.
                      energy += Game.kmh(10) * (lead - behind) / 250;
                    }
                    else {
                      energy += Game.kmh(10);
                    }
                    if (energy > playerCap) {
                      energy = playerCap;
                    }
                    targetEnergy = energy;
                  }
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
                  // Once ahead and clear sideways it drops back by its lead and returns to
                  // alongside (state 1).
                  if ((ahead = distanceTo(player)) >= 0 && lead >= 0 && Math.abs(posX - playerX) >= 150) {
                    advance(-ahead);
                    waitTimer = SpeedConstants.speedK;
                    state = 1;
                  }
                  break;
                }
                case 3:
                  energy -= Game.kmh(20);
                  if (energy < 0) {
                    energy = 0;
                  }
                  if (waitTimer > 0) {
                    waitTimer -= dt;
                  }
                  if (waitTimer <= 0) {
                    energy = 0;
                    waitTimer = 0;
                    active = false;
                  }
                  break;
                default:
                  break;
              }
            }
            else {
              Game.endRace();
            }
          }
          else {
            updateMotion(dt);
            int side = Game.player.posX - posX;
            int goalX = Game.player.posX;
            if (side >= 0) {
              goalX -= Game.player.hitOffsets[5 + steerDir];
            }
            else if (side < 0) {
              goalX += Game.player.hitOffsets[5 + steerDir];
            }
            int gap = goalX - posX;
            posX += Game.approach(0, gap, 10);
          }
        }
        else {
          energy = targetEnergy = Game.player.energy;
          momentum = 0;
          updateMotion(dt);
        }
      }
      if (!crashed && active) {
        collide(Game.player, false);
      }
    }
    else if (this.kind == 2) {
      if (active) {
        prevX = posX;
        prevSegment = segment;
        prevOffset = offset;
        prevLap = lap;
        if (turning) {
          if (crashed) {
            state = 2;
          }
          else {
            state = 1;
          }
          turning = false;
        }
        else {
          if (energy != targetEnergy) {
            int accel = Core.toInt(SpeedConstants.speed20KmhFixed * dt);
            if (energy < targetEnergy) {
              energy += accel;
              if (energy > targetEnergy) {
                energy = targetEnergy;
              }
            }
            else {
              energy -= accel;
              if (energy < targetEnergy) {
                energy = targetEnergy;
              }
            }
          }
          int pull = 0;
          if (state == 1) {
            int goal;
            if (Game.player.posX - posX < 0) {
              goal = rightBound() + 200;
              if (posX > goal - 100) {
                targetEnergy >>>= 1;
              }
            }
            else {
              goal = leftBound() - 200;
              if (posX < goal + 100) {
                targetEnergy >>>= 1;
              }
            }
            pull = goal - posX;
          }
          else if (state == 2 || state == 3) {
            if (state == 2) {
              state = 3;
            }
            if (crashed) {
              if (Core.exceeds(energy, Game.player.energy)) {
                energy = Game.player.energy >> 1;
              }
              else {
                energy = Game.player.energy >> 2;
              }
              int side = Game.player.posX - posX;
              int goalX = Game.player.posX;
              if (side >= 0) {
                goalX -= Game.player.hitOffsets[5 + steerDir];
              }
              else if (side < 0) {
                goalX += Game.player.hitOffsets[5 + steerDir];
              }
              int gap = goalX - posX;
              posX += Game.approach(0, gap, 10);
              if (stunTimer < SpeedConstants.ninetyPercent) {
                targetEnergy = 0;
                energy = 0;
              }
              if (stunTimer < SpeedConstants.twentyPercent) {
                state = 5;
              }
            }
          }
          if (state == 5) {
            active = false;
            if (posX > 1024) {
              posX = 1024;
            }
            else if (posX < -1024) {
              posX = -1024;
            }
          }
          momentum = Game.approach(momentum, pull, dt << 2);
        }
        posX += Core.toInt(momentum * dt);
        avoid(100);
        moveDelta = Core.mul(energy, dt) / (10 * Core.one / 1024);
        advance(moveDelta);
        int dist;
        // Guides are dropped once they are more than 1.5 segments behind or about 8.5 segments
        // ahead of the player.
        if ((dist = distanceTo(Game.player)) < -1500 || dist > 8692) {
          active = false;
        }
      }
      else if (Game.guideSpawning && (Game.guideTimer -= dt) <= 0) {
        Game.guideTimer = SpeedConstants.guideInterval;
        boolean oncoming = Core.random(0, 100) < 40;
        boolean playerFast = Game.player.energy > SpeedConstants.speed80Kmh;
        if (!Game.finished) {
          momentum = 0;
          energyDelta = 0;
          moveDelta = 0;
          airTime = 0;
          int ahead = !oncoming && !playerFast ? -1000 : 8192;
          lap = Game.player.lap;
          snapTo(Game.player, ahead);
          prevOffset = offset;
          prevSegment = segment;
          prevX = posX;
          prevLap = lap;
          facingRight = oncoming;
          int leftClosed = Game.segmentFlags[segment] & 3;
          int rightClosed = Game.segmentFlags[segment] >> 2 & 3;
          int slots;
          if (facingRight) {
            slots = (Game.laneCount >> 1) - leftClosed;
          }
          else {
            slots = (Game.laneCount >> 1) - rightClosed;
          }
          int pick = Core.random(1, slots + 1);
          energy = SpeedConstants.speed80Kmh - pick * (SpeedConstants.speed80Kmh - SpeedConstants.speed30Kmh) / slots;
          if (oncoming) {
            energy = -(energy >> 3);
          }
          targetEnergy = energy;
          int remaining = pick;
          byte lanes = Game.laneCount;
          // take the pick-th free lane on the chosen half, else the first free one
          int laneIndex = -1;
          for (int n = 0; n < lanes && !(oncoming && n > lanes >> 1); n++) {
            if ((oncoming || n > lanes >> 1) && --remaining <= 0 && n > leftClosed - 1 && n < lanes - rightClosed) {
              laneIndex = n;
              break;
            }
          }
          if (laneIndex < 0) {
            for (int n = 0; n < Game.laneCount && (!oncoming || n <= lanes >> 1); n++) {
              if ((oncoming || n > lanes >> 1) && n > leftClosed - 1 && n < lanes - rightClosed) {
                laneIndex = n;
                break;
              }
            }
          }
          if (laneIndex >= 0) {
            posX = Game.firstLaneX + Game.laneWidth * laneIndex;
            momentum = 0;
            state = 0;
            active = true;
            crashed = false;
          }
        }
      }
      if (!crashed && active) {
        for (int n = 0; n < Game.racers.length; n++) {
          if (Game.racers[n] != null && active) {
            collide(Game.racers[n], false);
          }
        }
      }
    }
    // Crash recovery. stunTimer counts down to zero. The player's energy and momentum fade by
    // dt*1.5/4096 per frame, and once nearly stopped the race either ends or the result screen
    // opens. Other entities are capped just below the player's speed and reset when the stun ends.
    if (crashed) {
      if (stunTimer > dt) {
        stunTimer -= dt;
      }
      else {
        stunTimer = 0;
      }
      if (kind == 0) {
        // dt*3/2 is clamped to 0..4096 as a 12-bit blend factor, so at most a frame's worth of
        // energy is removed at once.
        energy += Math.min(Math.max(dt * 3 >> 1, 0), Core.one) * -energy >> 12;
        momentum += Math.min(Math.max(dt * 3 >> 1, 0), Core.one) * -momentum >> 12;
        if (energy < 11377 && Math.abs(momentum) < 50 && airTime == 0 && stunTimer == 0 && !Game.finished) {
          if (Game.rival.active && !Game.rival.crashed || Game.harrow.active && Game.harrow.state == 1) {
            Game.endRace();
          }
          else {
            Game.resultDelay = LayoutConstants.unitAK;
            Game.setScreen(54, 51);
          }
        }
      }
      else if (!Game.finished) {
        int cap;
        // A crashed non-player is held under 28/32 of the player's energy, minus a fixed margin,
        // so it drops behind.
        if ((cap = (Game.player.energy * 28 >> 5) - 5688) < energy) {
          energy = cap;
        }
        if (energy <= 0) {
          energy = 0;
          momentum = 0;
        }
        if (stunTimer <= 0) {
          turning = false;
          crashed = false;
          if (kind == 1) {
            reset(lap, segment, offset, 0, 0);
            if (Game.isMode(1)) {
              placeRelative(Game.player, 10);
              energy = Game.player.energy * 90 / 100;
              setOverride(2);
            }
          }
          else if (kind == 3) {
            Game.rival.active = false;
          }
        }
      }
    }
    else if (stunTimer > 0) {
      stunTimer -= dt;
      if (stunTimer <= 0) {
        turning = false;
      }
    }
    // The sideways kick moves 20 units per frame and loses 20 per frame. Since ±100 is a multiple
    // of 20, it reaches exactly 0 after five frames.
    if (kickSpeed != 0) {
      posX += kickSpeed > 0 ? 20 : -20;
      kickSpeed += kickSpeed > 0 ? -20 : 20;
      if (kickSpeed == 0 && kind == 3) {
        state = 2;
      }
    }
    checkCollisions();
  }

  /**
   * Keeps the camera within maxCamLag of tiltTarget, or bounceCamLag while bouncing, and pulls an
   * idle tiltTarget toward the camera 5 units at a time. The early returns skip the gradual lag/8
   * catch-up.
   */
  private void steer() {
    int lag = tiltTarget - Game.cameraAngle;
    if (bounceState != 0) {
      if (bouncing) {
        int diff;
        if ((diff = tiltTarget - Game.cameraAngle) > LayoutConstants.angle25C) {
          Game.cameraAngle = tiltTarget - LayoutConstants.angle25C;
          return;
        }
        if (diff < -LayoutConstants.angle25C) {
          Game.cameraAngle = tiltTarget + LayoutConstants.angle25C;
          return;
        }
      }
      else if (bounceState == -1) {
        if ((Game.cameraAngle = tiltTarget + LayoutConstants.angle25C) > 0) {
          Game.cameraAngle = 0;
          return;
        }
      }
      else if ((Game.cameraAngle = tiltTarget - LayoutConstants.angle25C) < 0) {
        Game.cameraAngle = 0;
        return;
      }
    }
    else if (tiltDir == 0) {
      if (lag > 0) {
        tiltTarget -= 5;
        if (tiltTarget < Game.cameraAngle) {
          tiltTarget = Game.cameraAngle;
          return;
        }
      }
      else if (lag < 0) {
        tiltTarget += 5;
        if (tiltTarget > Game.cameraAngle) {
          tiltTarget = Game.cameraAngle;
          return;
        }
      }
    }
    else {
      if (lag > LayoutConstants.angle25D) {
        Game.cameraAngle = tiltTarget - LayoutConstants.angle25D;
        return;
      }
      if (lag < -LayoutConstants.angle25D) {
        Game.cameraAngle = tiltTarget + LayoutConstants.angle25D;
        return;
      }
      Game.cameraAngle += lag / 8;
    }
  }

  /**
   * Counts down to zero and stops there. Values that are already 0 or less are returned unchanged.
   */
  private static int countDown(int value, int dt) {
    if (value > 0 && (value -= dt) <= 0) {
      value = 0;
    }
    return value;
  }

  final void updateShake(int dt) {
    if ((shakeTimer -= dt) <= 0) {
      // percent is energy relative to maxEnergy, so maxEnergy must not be zero.
      int percent = energy * 100 / maxEnergy;
      if (Game.stage == 50) {
        shakeTimer += Game.ms(80);
        shakeOffset = Core.random(0, 2);
        Core.random(0, 2);
        return;
      }
      if (slide != 0 && phase != 0 && airTime == 0 && energy > 0) {
        shakeTimer += Game.ms(80);
        shakeOffset = Core.random(0, 2);
        Core.random(0, 2);
        return;
      }
      // The shake interval is picked by speed band: 40 percent or less, up to 70 percent, or
      // above. Any boost phase uses the fastest band. Below 10 percent with no boost, the offset
      // is cleared.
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
        shakeTimer += Game.shakeIntervals[band];
        shakeOffset = Core.random(-1, 2);
        return;
      }
      shakeOffset = 0;
    }
  }

  /**
   * Phases 3 to 5 are the boost levels. Each one charges points, sets its own timer and sets how
   * strong the flash and shake are. Callers check the point cost first.
   */
  private void setPhase(int phase) {
    if (Game.soundOn) {
      try {
        Game.stopSound();
      }
      catch (Exception ex) {}
      Game.playSound(1, 14, true);
    }
    this.phase = phase;
    startEffect(5, SpeedConstants.dotScale, false, 7);
    if (this.phase == 3) {
      Game.flashTime = 30;
      Game.shake(3000, 0, 1, 2);
      boostTimer = SpeedConstants.four;
      Game.points -= LayoutConstants.span25;
      return;
    }
    if (this.phase == 4) {
      Game.flashTime = 50;
      Game.shake(3000, 0, 1, 3);
      boostTimer = SpeedConstants.five;
      Game.points -= LayoutConstants.span25B;
      return;
    }
    if (this.phase == 5) {
      Game.flashTime = 70;
      Game.shake(3000, 0, 1, 4);
      boostTimer = SpeedConstants.six;
      Game.points -= LayoutConstants.span30;
    }
  }

  static void clearTrail() {
    for (int n = 0; n < 5; n++) {
      trailLife[n] = 0;
    }
    trailTimer = 0;
    trailIndex = 0;
  }

  /**
   * The trail is a ring of 5 puffs. A new puff is started once every trailInterval while emit
   * holds, replacing the oldest slot. All lives tick down every call.
   */
  final void updateTrail(int dt, int life, int spread, boolean emit) {
    for (int n = 0; n < 5; n++) {
      if (trailLife[n] > 0) {
        trailLife[n] -= dt;
      }
    }
    if (emit) {
      if (trailTimer > 0) {
        trailTimer -= dt;
      }
      if (trailTimer <= 0) {
        trailLife[trailIndex] = life;
        trailMax[trailIndex] = life;
        trailTimer = SpeedConstants.speedH;
        trailX[trailIndex] = screenX + Core.random(-spread, spread + 1);
        trailY[trailIndex] = screenY;
        trailIndex = (trailIndex + 1) % 5;
      }
    }
  }

  private void drawTrails(int mask, int yShift) {
    int wheel = 0;
    int heading = this.tilt;
    int driftX = -Core.toInt(Core.sin(Core.quarterTurn - heading) * 40);
    int driftY = Core.toInt(Core.sin(this.tilt) * 40);
    while (wheel < 2) {
      wheel++;
      int wheelY = yShift;
      if ((mask & 1) != 0) {
        int bikeFrame;
        if ((bikeFrame = 4 + steerDir) == 4 && wheel == 0) {
          continue;
        }
        int point = wheel == 2 ? 7 : wheel == 0 ? bikeFrame > 4 ? 5 : 4 : 6;
        int wheelX = bikeSprite.pointX(bikeFrame, point);
        wheelY = yShift + bikeSprite.pointY(bikeFrame, point);
        byte surface = Game.segmentSurface[(segment << 1) + 1];
        for (int n = 0; n < 5; n++) {
          if (trailLife[n] > 0) {
            int endScale = SpeedConstants.ratio1;
            int particle = trailStyles[surface][2];
            // progress goes from 0 to 4096 over the puff's life. trailMax is never 0 for a live
            // puff, because it is set to life when the puff starts.
            int progress = (trailMax[n] - trailLife[n] << 12) / trailMax[n];
            int size;
            int dy;
            int dx;
            if (particle == 79) {
              size = -(progress * progress >> 10) + (progress << 2) + 4096;
              int drift = SpeedConstants.one;
              int rise = SpeedConstants.speed100Kmh;
              int lift = dy = Core.toInt(Core.mul(Core.div(Core.mul(progress, progress - drift), Core.one), rise));
              int view = Game.viewAngle;
              dx = lift * Core.sin(Core.quarterTurn - view) / Core.sin(Game.viewAngle);
            }
            else {
              size = SpeedConstants.tenth + Core.toInt((endScale - SpeedConstants.tenth) * progress);
              dx = Core.toInt(driftX * progress);
              dy = Core.toInt(driftY * progress);
            }
            Game.drawScaled(particle, size, trailX[n] + wheelX + dx, trailY[n] + wheelY + dy, 0);
          }
        }
        if (energy > 0) {
          Game.emitDust(trailStyles[surface][3]);
        }
      }
      if ((mask & 2) != 0) {
        int bikeFrame = 4 + steerDir;
        int point = wheel == 2 ? 7 : wheel == 0 ? bikeFrame > 4 ? 5 : 4 : 6;
        int wheelX = bikeSprite.pointX(bikeFrame, point);
        int markY = wheelY + bikeSprite.pointY(bikeFrame, point);
        int angle = Game.viewAngle - this.tilt / 3;
        int slant = 50 * Core.sin(Core.quarterTurn - angle) / Core.sin(angle) + (wheelX >> 1);
        int lanePos = posX * 10 / (Game.halfWidth + Game.margin);
        int style = Game.segmentSurface[(segment << 1) + 1];
        if (lanePos < leftBound()) {
          style = Game.offroadTypes[(Game.leftSurface[segment] << 3) + 7];
        }
        else if (lanePos > rightBound()) {
          style = Game.offroadTypes[(Game.rightSurface[segment] << 3) + 7];
        }
        int otherX = wheelX;
        int otherY = markY;
        if (bounceState != 0) {
          otherX = bikeSprite.pointX(bikeFrame, wheel == 2 ? 5 : 4);
          otherY = bikeSprite.pointY(bikeFrame, wheel == 2 ? 5 : 4);
        }
        Core.graphics.setColor(trailStyles[style][0]);
        int x0 = screenX + wheelX;
        int y0 = screenY + markY;
        int x1 = x0;
        int y1 = y0;
        if (steerDir == -5 && wheel < 7 || steerDir == 5 && wheel > 7) {
          continue;
        }
        for (int d = -4; d < 4; d++) {
          Core.graphics.drawLine(x0 + d, y0, x0 + d + slant, y0 + 70);
        }
        if (bounceState != 0) {
          x1 = screenX + otherX;
          y1 = screenY + otherY;
        }
        if (bounceState != 0) {
          for (int d = -4; d < 4; d++) {
            Core.graphics.drawLine(x1 + d, y1, x1 + d + slant, y1 + 70);
          }
        }
        Core.graphics.setColor(trailStyles[style][1]);
        Core.graphics.drawLine(x0 - 4, y0, x0 - 4 + slant, y0 + 70);
        Core.graphics.drawLine(x0 + 4, y0, x0 + 4 + slant, y0 + 70);
        if (bounceState != 0) {
          Core.graphics.drawLine(x1 - 4, y1, x1 - 4 + slant, y1 + 70);
          Core.graphics.drawLine(x1 + 4, y1, x1 + 4 + slant, y1 + 70);
        }
      }
    }
    Game.flushTrails();
  }

  private void drawMarker(int x, int y, int size) {
    if (this.kind != 3 && this.kind != 1) {
      return;
    }
    int dist = distanceTo(Game.player);
    if (this.kind == 1) {
      Core.graphics.setColor(16711680);
    }
    else if (this.kind == 3) {
      Core.graphics.setColor(255);
    }
    if (!Game.cinematic) {
      // Between 300 behind and 1000 ahead, a racer that is off screen is shown by an edge arrow.
      // Farther behind, an arrow is shown under its x, scaled when it is large.
      if (dist > -300) {
        if (dist < 1000) {
          if (x >= 240) {
            Game.fillTriangle(228, 256, 228, 244, 240, 250);
            return;
          }
          if (x <= 0) {
            Game.fillTriangle(12, 256, 12, 244, 0, 250);
            return;
          }
        }
      }
      else {
        if (size > Core.one << 1) {
          x = (x << 13) / size;
        }
        Game.fillTriangle(x, 263, x + 6, 257, x - 6, 257);
      }
    }
  }

  /**
   * Puts the harrow ahead of the player (70 segments, or based on the slot in mode 5) in the edge
   * lane on the open side. If every lane is closed it does nothing.
   */
  static void spawnHarrow() {
    Entity harrow;
    if ((harrow = Game.harrow).active) {
      return;
    }
    int ahead = 70;
    if (Game.isMode(5)) {
      for (int n = 0; n < Game.slotFlags.length; n++) {
        if (0 == Game.slotFlags[n]) {
          ahead = n + 45;
          break;
        }
      }
    }
    harrow.placeRelative(Game.player, ahead);
    int leftClosed = Game.segmentFlags[harrow.segment] & 3;
    int rightClosed = Game.segmentFlags[harrow.segment] >> 2 & 3;
    if (leftClosed + rightClosed >= Game.laneCount) {
      return;
    }
    new StringBuffer().append("AddHarrow _segYOn=").append(harrow.offset).append(" _segOn=").append(harrow.segment)
        .append(" _lapOn=").append(harrow.lap).toString();
    int laneIndex;
    if (Core.random(0, 2) == 0) {
      laneIndex = leftClosed;
    }
    else {
      laneIndex = Game.laneCount - rightClosed - 1;
    }
    harrow.posX = Game.firstLaneX + Game.laneWidth * laneIndex;
    harrow.active = true;
    harrow.prevX = harrow.posX;
    harrow.prevOffset = harrow.offset;
    harrow.prevSegment = harrow.segment;
    harrow.prevLap = harrow.lap;
    harrow.state = 0;
  }

  /**
   * State 0 waits for contact. A player at boost level 5 knocks it away (state 2). Otherwise the
   * player crashes. It deactivates once the player has passed it.
   */
  final void updateHarrow(int dt) {
    if (!active) {
      return;
    }
    if (state == 0) {
      if (collide(Game.player, false)) {
        if (Game.player.phase >= 5) {
          state = 2;
          anim = 100;
          stunTimer = SpeedConstants.speedJ;
          return;
        }
        Game.player.hit(16, Game.player.energy);
        state = 1;
        return;
      }
      int dist;
      if ((dist = distanceTo(Game.player)) < 0) {
        active = false;
        return;
      }
    }
    else if (state == 2) {
      if (stunTimer > 0) {
        stunTimer -= dt;
      }
      snapTo(Game.player, anim);
      if (posX > 0) {
        posX += Math.min(Math.max(dt, 0), Core.one) * (rightBound() + 200 - posX) >> 12;
      }
      else {
        posX += Math.min(Math.max(dt, 0), Core.one) * (leftBound() - 200 - posX) >> 12;
      }
      anim -= dt * 200 >> 12;
      if (anim < -1000) {
        active = false;
      }
    }
  }

  /**
   * Only moves segment and lap. offset is kept, and one wrap is assumed, so segments must stay
   * within a single lap.
   */
  private void placeRelative(Entity other, int segments) {
    lap = other.lap;
    segment = other.segment + segments;
    if (segment < 0) {
      lap--;
      segment += Game.segmentCount;
      return;
    }
    if (segment >= Game.segmentCount) {
      lap++;
      segment -= Game.segmentCount;
    }
  }

  private void snapTo(Entity other, int ahead) {
    segment = other.segment;
    offset = other.offset;
    advance(ahead);
  }

  /**
   * Returns the top of the current speed band, reduced by the offroad drag percent. In phase 0 it
   * returns 0, which is how braking brings the target to zero.
   */
  private int speedLimit() {
    int drag = 0;
    if (slide != 0) {
      drag = Game.offroadTypes[((slideDir == 1 ? Game.leftSurface[segment] : Game.rightSurface[segment]) << 3) + 4];
    }
    int cap = thresholds[level];
    int limited = (phase > 0 ? cap : 0) * (100 - drag) / 100;
    return Math.min(limited, cap);
  }

  final int distanceTo(Entity other) {
    return trackDistance(lap, segment, offset, other.lap, other.segment, other.offset);
  }

  final int segmentDistance(Entity other) {
    return segmentGap(segment, offset, other.segment, other.offset);
  }

  // distance in 1/1024 segment units, laps included
  private static int trackDistance(int lapA, int segA, int offA, int lapB, int segB, int offB) {
    return (((lapA - lapB) * Game.segmentCount + (segA - segB)) << 10) + offA - offB;
  }

  // distance in 1/1024 segment units, wrapped around the track
  private static int segmentGap(int segA, int offA, int segB, int offB) {
    int diff;
    // When the segment difference is more than half the track, it is taken the short way around.
    // For example, on a 100-segment track, segments 98 and 2 give -4 segments, not +96. Laps are
    // ignored, so this only suits nearby entities.
    if (Math.abs(diff = segA - segB) > Game.segmentCount >> 1) {
      if (diff > 0) {
        diff -= Game.segmentCount;
      }
      else {
        diff += Game.segmentCount;
      }
    }
    return (diff << 10) + offA - offB;
  }

  /**
   * Each hit takes off 4, or 5, 7 or 10 when the player is at boost level 3, 4 or 5, and the
   * result never goes below 0.
   */
  private void reduceCooldown() {
    if (kind == 1 || kind == 3) {
      int amount = 4;
      if (Game.player.phase == 3) {
        amount = 5;
      }
      else if (Game.player.phase == 4) {
        amount = 7;
      }
      else if (Game.player.phase == 5) {
        amount = 10;
      }
      cooldown -= amount;
      if (cooldown < 0) {
        cooldown = 0;
      }
    }
  }

  /**
   * Keeps x inside the open road, with a margin of the entity's centre half-width.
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
   * energy toward targetEnergy, converts speed to forward and side movement, handles jumps and
   * landing, and finally sets slide from how far the hitbox lies past the road edges.
   */
  private void updateMotion(int dt) {
    prevX = posX;
    prevOffset = offset;
    prevSegment = segment;
    prevLap = lap;
    int grip = 0;
    if (slide != 0) {
      grip = Game.offroadTypes[((slideDir == 1 ? Game.leftSurface[segment] : Game.rightSurface[segment]) << 3) + 6];
    }
    int slopeDeg = Game.slopes[segment] * 360 >> 11;
    // Decay scales with grip and slope. For example, baseSpeed 200 with grip 0 and slopeDeg 5
    // gives 200 * 100/100 * 120/100 = 240.
    int decay = baseSpeed * (100 - grip) / 100 * (100 + (slopeDeg << 2)) / 100;
    int accelDrag = 0;
    if (slide != 0) {
      accelDrag = Game.offroadTypes[((slideDir == 1 ? Game.leftSurface[segment] : Game.rightSurface[segment]) << 3) + 5];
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
    int floor = level <= 1 ? 0 : thresholds[level - 1];
    // Acceleration is the width of the current speed band divided by its thresholdScale. For
    // example, thresholds 1000 and 3000 with scale 10 and no drag or boost give 2000 * 100 / 1000
    // = 200 per time unit. Boost phases add 30, 50 or 80 percent.
    int accel = (thresholds[level] - floor) * (100 - accelDrag + boostBonus) / (thresholdScale[level] * 100);
    if (kind == 1 && phase >= 3) {
      if (Game.isMode(5)) {
        accel += accel >> 2;
      }
      else {
        // In non-duel modes, a boosting rival's acceleration grows by one multiple for each slot
        // behind it (racers.length - index - 2). Slots near the end can therefore add zero or take
        // some away.
        accel += accel * (Game.racers.length - index - 2);
      }
    }
    if (kind == 1 || kind == 3) {
      if (crashed && stunTimer < SpeedConstants.ninetyPercent) {
        targetEnergy = 0;
        energy = 0;
      }
      decay = decay * decayPercent / 100;
    }
    if (Game.curves[segment] != 0
        && (kind == 0 && bounceState == 0
            && (Game.curves[segment] > 0 && tiltDir < 0 || Game.curves[segment] < 0 && tiltDir > 0)
            || kind == 1 || kind == 2 || kind == 3)
        && energy >= LayoutConstants.speed300Kmh) {
      // While cornering (and, for the player, only when steering against the curve), the target is
      // cut to 1/800 below the current energy, but never below slopeMinSpeed.
      targetEnergy = energy - (energy / 100 >> 3);
      if (targetEnergy < LayoutConstants.speed300Kmh) {
        targetEnergy = LayoutConstants.speed300Kmh;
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
      // During a bounce, energy rises by a fixed km/h gain every 2000 ms, whatever the
      // targetEnergy is, and is capped by the cap that belongs to the current phase.
      energyDelta = dt * Game.kmh(gain) / Game.ms(2000);
      if (kind == 0) {
        Game.points += dt * LayoutConstants.unitH / LayoutConstants.unitS;
      }
      energy += energyDelta;
      if (this.phase <= 2 && energy > maxEnergy) {
        energy = maxEnergy;
      }
      else if (this.phase == 3 && energy > energyCap) {
        energy = energyCap;
      }
      else if (this.phase == 4 && energy > energyCapB) {
        energy = energyCapB;
      }
      else if (this.phase == 5 && energy > energyCapC) {
        energy = energyCapC;
      }
    }
    else if (targetEnergy == 0) {
      energyDelta = -Core.toInt(decay * dt);
      if (this.phase == 1) {
        energyDelta = 0;
      }
      energy += energyDelta;
      if (energy > maxEnergy) {
        energy = maxEnergy;
      }
      if (energy < 0) {
        energy = 0;
      }
    }
    else if (targetEnergy < energy) {
      energyDelta = dt * accel;
      if (Game.curves[segment] != 0 && bounceState == 0) {
        if (kind == 0 && Game.curves[segment] > 0 && tiltDir < 0 || Game.curves[segment] < 0 && tiltDir > 0) {
          energy -= energyDelta + (energyDelta >> 1) + (energyDelta >> 2);
        }
        else {
          energy -= energyDelta;
        }
      }
      else {
        energy -= (energyDelta >> 1) + (energyDelta >> 2);
      }
      if (energy < targetEnergy) {
        energy = targetEnergy;
      }
    }
    else {
      if (recoveryTimer > 0) {
        recoveryTimer -= dt;
      }
      energy += dt * accel;
      if (energy > targetEnergy) {
        energy = targetEnergy;
      }
    }
    // Energy above 250 km/h turns into distance at one third the rate. For example, 280 km/h moves
    // like 260 km/h.
    int speed = energy > Game.kmh(250) ? Game.kmh(250) + (energy - Game.kmh(250)) / 3 : energy;
    int startSlope;
    if (kind == 0) {
      int heading = this.tilt;
      moveDelta = Core.mul(speed, dt) / (10 * Core.one / 1024);
      int sideStep = Core.mul(Core.sin(Core.quarterTurn - heading), moveDelta);
      if (bounceState != 0 && this.tilt != 0) {
        int drift = Core.mul(Game.kmh(3), dt) / (10 * Core.one / 1024);
        if (this.tilt == 2 || this.tilt == -2) {
          drift = Core.mul(Game.kmh(25), dt) / (10 * Core.one / 1024);
        }
        sideStep = this.tilt > 0 ? drift : -drift;
      }
      if (blockTimer <= 0 && (this != Game.player || !crashed)) {
        posX += sideStep;
      }
      // Forward movement uses the sine of the heading. A negative heading is shifted by a full
      // turn so the value passed to sin stays non-negative.
      int forward = Core.toInt(Core.sin(heading < 0 ? heading + Core.fullTurn : heading) * moveDelta);
      if (bounceState != 0) {
        forward = moveDelta;
      }
      moveDelta = forward;
      startSlope = Game.slopes[segment];
      advance(moveDelta);
      this.anim = Game.slopes[segment];
    }
    else {
      int heading = this.tilt;
      moveDelta = Core.mul(speed, dt) / (10 * Core.one / 1024);
      int sideStep = Core.mul(Core.sin(Core.quarterTurn - heading), moveDelta);
      int forward = Core.toInt(Core.sin(heading < 0 ? heading + Core.fullTurn : heading) * moveDelta);
      if (kind != 3) {
        posX += sideStep;
      }
      startSlope = Game.slopes[segment];
      advance(forward);
      this.anim = Game.slopes[segment];
    }
    landed = false;
    if (this.airTime == 0) {
      // take off when the slope drops away by more than 4 degrees
      if (startSlope - this.anim > 4 * Core.fullTurn / 360 && moveDelta > 0) {
        vertVel = Core.sin(Core.quarterTurn - startSlope) * moveDelta / dt;
        this.airTime = Core.toInt(Core.toInt(vertVel) * dt);
        this.airTime = this.airTime - Core.toInt(Core.sin(Core.quarterTurn - this.anim) * offset);
        peakAir = this.airTime;
        lastSegment = segment;
        lastOffset = offset;
      }
    }
    else {
      this.airTime += Core.toInt(Core.toInt(vertVel) * dt);
      this.airTime = this.airTime - Core.toInt(Core.sin(Core.quarterTurn - this.anim) * moveDelta);
      if (this.airTime > peakAir) {
        peakAir = this.airTime;
      }
      // Gravity is applied after the height update, so the first airborne frame still rises with
      // the take-off speed.
      vertVel -= dt * 2200;
      if (this.airTime <= 0) {
        landed = true;
        // Hitting the ground hard bounces back at one third of the speed when crashed, or on a
        // flat segment (anim == 0). Any other landing sets airTime and vertVel to zero.
        if (crashed && energy > 0 && vertVel < -Core.one * 1200) {
          vertVel = -(vertVel / 3);
          this.airTime = 1;
        }
        else if (vertVel < -Core.one * 1200 && this.anim == 0) {
          vertVel = -(vertVel / 3);
          this.airTime = 1;
        }
        else {
          vertVel = 0;
          this.airTime = 0;
        }
      }
    }
    // slide 1 means the hitbox crosses one road edge and slide 2 means it is fully past it.
    // slideDir is 1 for left and 2 for right. A right overrun is checked second and takes
    // priority.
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
   * Each closed lane on the left (flag bits 0 and 1) moves the edge in by one lane width.
   */
  private int leftBound() {
    int closed = Game.segmentFlags[segment] & 3;
    return -Game.halfWidth + closed * Game.laneWidth;
  }

  /**
   * Closed lanes on the right use flag bits 2 and 3.
   */
  private int rightBound() {
    int closed = Game.segmentFlags[segment] >> 2 & 3;
    return Game.halfWidth - closed * Game.laneWidth;
  }

  final void setOverride(int mode) {
    this.overrideMode = mode;
  }

  /**
   * Rival pacing. In mode 1 and the race modes, overrideMode chooses follow (2), block or draft
   * (4), chase (3), cruise (5) or rush (1). Targets are percentages of the player's capped pace,
   * reduced by 3, 6 or 9 for each player boost level.
   */
  private void updateAI(int dt) {
    if (active && !crashed) {
      Entity player;
      int playerCap = (player = Game.player).energyCap;
      int pace;
      if ((pace = player.energy) > playerCap) {
        pace = playerCap;
      }
      int dist = distanceTo(player);
      segmentDistance(player);
      if (Game.isMode(1)) {
        // Racers that fall more than 14 segments behind are pulled back into range.
        if (index < Game.player.index && dist > 14336) {
          Game.racers[index].placeRelative(Game.player, 14);
        }
        if (crashed) {
          Game.announce(2);
        }
        int handicapCut = 0;
        if (Game.player.phase == 3) {
          handicapCut = 3;
        }
        else if (Game.player.phase == 4) {
          handicapCut = 6;
        }
        else if (Game.player.phase == 5) {
          handicapCut = 9;
        }
        switch (overrideMode) {
          case 2:
            if (!Game.player.crashed) {
              targetEnergy = pace * (80 - handicapCut) / 100;
            }
            if (targetEnergy < SpeedConstants.speed100KmhAlt) {
              targetEnergy = SpeedConstants.speed100KmhAlt;
            }
            this.energy = targetEnergy;
            phase = 2;
            if (dist > 0) {
              int step = Core.mul(Game.kmh(5), dt) / (10 * Core.one / 1024);
              if (Game.player.posX > posX) {
                posX += step;
                if (Game.player.posX < posX) {
                  posX = Game.player.posX;
                }
              }
              else if (Game.player.posX < posX) {
                posX -= step;
                if (Game.player.posX > posX) {
                  posX = Game.player.posX;
                }
              }
            }
            if (dist >= 0 && dist <= 4096) {
              overrideMode = 4;
              return;
            }
            if (dist < -5120) {
              reset(lap, segment, offset, 0, 0);
              placeRelative(Game.player, 10);
              this.energy = Game.player.energy * (80 - handicapCut) / 100;
              overrideMode = 2;
              return;
            }
            break;
          case 4:
            if (stunTimer <= 0 && this.energy > Game.kmh(40) && Game.player.energy > Game.kmh(40) && dist > -hitOffsets[11]
                && dist < 4096) {
              int step;
              if (dist <= 2048) {
                step = Core.mul(Game.kmh(10), dt) / (10 * Core.one / 1024);
              }
              else {
                step = Core.mul(Game.kmh(12), dt) / (10 * Core.one / 1024);
              }
              if (Game.player.posX > posX) {
                posX += step;
                if (Game.player.posX < posX) {
                  posX = Game.player.posX;
                }
              }
              else if (Game.player.posX < posX) {
                posX -= step;
                if (Game.player.posX > posX) {
                  posX = Game.player.posX;
                }
              }
            }
            if (dist > 4096) {
              targetEnergy = pace * (75 - handicapCut) / 100;
              if (targetEnergy < SpeedConstants.speed100KmhAlt) {
                targetEnergy = SpeedConstants.speed100KmhAlt;
              }
              Game.announce(2);
            }
            else if (dist >= 2048) {
              targetEnergy = pace * (70 - handicapCut) / 100;
              swerve = 0;
            }
            else if (dist >= 0) {
              targetEnergy = pace * (65 - handicapCut) / 100;
            }
            else if (dist >= -hitOffsets[11]) {
              targetEnergy = this.energy = pace * (96 - handicapCut) / 100;
            }
            else if (dist >= -1024) {
              targetEnergy = this.energy = pace * (102 - handicapCut) / 100;
            }
            else {
              targetEnergy = this.energy = pace * (120 - handicapCut) / 100;
            }
            // When the target falls below blockMin, the energy is set to the average of the
            // current energy and blockMin.
            if (targetEnergy < SpeedConstants.speed80KmhAlt) {
              targetEnergy = this.energy = this.energy + SpeedConstants.speed80KmhAlt >> 1;
            }
            if (targetEnergy > maxEnergy) {
              targetEnergy = maxEnergy;
            }
            setLeadTarget(-1, targetEnergy);
            phase = 2;
            swerve += dt;
            break;
          default:
            break;
        }
        return;
      }
      if (Game.isMode(0) || Game.isMode(5) || Game.isMode(4) || Game.isMode(6) || Game.isMode(8)) {
        if (targetMode != -1) {
          targetEnergy = this.energy;
          return;
        }
        int gap = Game.isMode(4) ? 11 : 8;
        if (overrideMode != 3 && index > Game.player.index + 1 && dist < -gap) {
          Game.racers[index].placeRelative(Game.racers[index - 1], -gap);
        }
        if (index < Game.player.index - 1 && dist > 15360 && dist < Game.segmentCount
            && Game.racers[index + 1].distanceTo(player) > gap * 1024 && Game.racers[index + 1].segmentDistance(player) > 0) {
          Game.racers[index].placeRelative(Game.racers[index + 1], gap);
        }
        if (Game.player.crashed) {
          targetEnergy = this.energy;
          for (int n = Game.player.index + 1; n < Game.racers.length; n++) {
            if (dist < -1024) {
              Game.racers[n].placeRelative(Game.racers[n - 1], -(2 + 5 * (n - Game.player.index - 1)) << 1);
            }
          }
        }
        int leaderLimit = 0;
        if (Game.isMode(0)) {
          if (Game.player.lap == 1) {
            leaderLimit = 3;
          }
          else if (Game.player.lap == 2) {
            leaderLimit = 1;
          }
        }
        else if (Game.isMode(6)) {
          leaderLimit = Game.lapCount - (Game.player.lap > 0 ? Game.player.lap : 1);
        }
        if (Game.player.index > Game.bestRank) {
          Game.bestRank = Game.player.index;
        }
        if (crashed) {
          Game.announce(2);
        }
        boolean nearFinish = false;
        // From 22/25 of the race onward, every rival switches to follow mode so the finish is not
        // settled by catch-up rules.
        if (Game.isMode(6) && (lap - 1) * Game.segmentCount + segment
                > (Game.lapCount - countAhead() - 1) * Game.segmentCount + Game.segmentCount * 22 / 25
            || !Game.isMode(4) && !Game.isMode(6)
                && (lap - 1 < 0 ? 0 : lap - 1) * Game.segmentCount + segment > Game.trackLength * 22 / 25) {
          overrideMode = 2;
          nearFinish = true;
        }
        int swerveLimit = Game.isMode(5) ? SpeedConstants.speedM : SpeedConstants.speedL;
        int handicapCut = 0;
        if (Game.player.phase == 3) {
          handicapCut = 3;
        }
        else if (Game.player.phase == 4) {
          handicapCut = 6;
        }
        else if (Game.player.phase == 5) {
          handicapCut = 9;
        }
        switch (overrideMode) {
          case 1:
            targetEnergy = pace * Game.approach(80, 1000, Core.one * (Game.racers.length - index) / Game.racers.length) / 100;
            if (targetEnergy <= maxEnergy * 30 / 100) {
              targetEnergy = maxEnergy * 30 / 100;
            }
            phase = 4;
            if (Game.isMode(5)) {
              if (dist >= 10240) {
                overrideMode = 2;
                return;
              }
              break;
            }
            if (index + 1 < Game.racers.length - 1 && Game.racers[index + 1].kind == 1
                && distanceTo(Game.racers[index + 1]) >= gap * 1024) {
              for (int n = index + 1; n >= 0; n--) {
                int spacing = Game.isMode(4) ? 11 : 8;
                if (Game.racers[n + 1].kind == 1) {
                  Game.racers[n].placeRelative(Game.racers[n + 1], spacing);
                }
                Game.racers[n].targetEnergy = Game.racers[n].energy = Game.player.energy * 80 / 100;
                if (Game.racers[n].targetEnergy < Game.racers[n].maxEnergy >> 3) {
                  Game.racers[n].targetEnergy = Game.racers[n].energy = Game.racers[n].maxEnergy >> 3;
                }
                Game.racers[n].phase = 2;
              }
              overrideMode = 2;
              int n;
              // Finds the first racer still in mode 1. If that is the second to last slot, it also
              // switches to follow.
              for (n = 0; n < Game.racers.length - 1 && Game.racers[n].overrideMode != 1; n++) {}
              if (n == Game.racers.length - 2) {
                Game.racers[n].overrideMode = 2;
                return;
              }
            }
            break;
          case 2:
            if (!Game.player.crashed) {
              targetEnergy = pace * (80 - handicapCut) / 100;
            }
            if (targetEnergy < SpeedConstants.speed100KmhAlt) {
              targetEnergy = SpeedConstants.speed100KmhAlt;
            }
            this.energy = targetEnergy;
            phase = 2;
            if (dist > 0) {
              int step = Core.mul(Game.kmh(5), dt) / (10 * Core.one / 1024);
              if (Game.player.posX > posX) {
                posX += step;
                if (Game.player.posX < posX) {
                  posX = Game.player.posX;
                }
              }
              else if (Game.player.posX < posX) {
                posX -= step;
                if (Game.player.posX > posX) {
                  posX = Game.player.posX;
                }
              }
            }
            if (nearFinish) {
              swerve = 0;
              return;
            }
            if (Game.player.index <= leaderLimit) {
              if (dist < -1024) {
                for (int n = 0; n < Game.racers.length; n++) {
                  if (Game.isMode(4)) {
                    if (Game.racers[n] != Game.player) {
                      if (n == 1) {
                        Game.racers[n].overrideMode = 3;
                      }
                      else {
                        Game.racers[n].overrideMode = 2;
                      }
                    }
                  }
                  else if (n < Game.player.index) {
                    Game.racers[n].overrideMode = 5;
                  }
                  else if (n > Game.player.index) {
                    Game.racers[n].overrideMode = 3;
                    if (dist < -2) {
                      Game.racers[n].placeRelative(Game.racers[n - 1], -(1 + 5 * (n - Game.player.index - 1)));
                    }
                  }
                }
              }
              break;
            }
            if (swerve >= swerveLimit) {
              if (dist < -1024) {
                if (Game.player.index <= leaderLimit || !Game.isMode(4) && Game.bestRank - Game.player.index >= 2) {
                  for (int n = 0; n < Game.racers.length; n++) {
                    if (n < Game.player.index) {
                      if (Game.player.index > leaderLimit) {
                        Game.racers[n].overrideMode = 5;
                      }
                      else {
                        Game.racers[n].overrideMode = 3;
                      }
                    }
                    else if (n > Game.player.index) {
                      Game.racers[n].overrideMode = 3;
                      if (dist < -2) {
                        Game.racers[n].placeRelative(Game.racers[n - 1], -(2 + 5 * (n - Game.player.index - 1)));
                      }
                    }
                  }
                  Game.bestRank = Game.player.index;
                }
                swerve = 0;
                return;
              }
              break;
            }
            if (dist >= 0 && dist <= 4096) {
              Game.announce(5);
              overrideMode = 4;
              return;
            }
            break;
          case 3:
            if (!Game.player.crashed) {
              if (Game.player.boostTimer > 0) {
                if (!Game.isMode(4) && dist <= 1024) {
                  if (dist < -2048) {
                    targetEnergy = pace * (125 - handicapCut) / 100;
                  }
                  else {
                    targetEnergy = pace * (105 - handicapCut) / 100;
                  }
                }
                else {
                  targetEnergy = pace * (103 - handicapCut) / 100;
                }
              }
              else if (!Game.isMode(4) && dist <= 1024) {
                targetEnergy = pace * (130 - handicapCut) / 100;
              }
              else {
                targetEnergy = pace * (115 - handicapCut) / 100;
              }
            }
            else {
              targetEnergy = maxEnergy;
            }
            if (index < Game.player.index && targetEnergy > energyCapB) {
              targetEnergy = energyCapB;
            }
            if (targetEnergy < SpeedConstants.speed120Kmh) {
              targetEnergy = SpeedConstants.speed120Kmh;
            }
            this.energy = targetEnergy;
            phase = 4;
            if (nearFinish) {
              this.energy = Game.player.energy;
              overrideMode = 2;
              return;
            }
            if (Game.player.index > leaderLimit && dist > 4096) {
              if (!Game.isMode(0) && !Game.isMode(4) && !Game.isMode(6)) {
                swerve = 0;
              }
              this.energy = Game.player.energy;
              Game.announce(4);
              return;
            }
            break;
          case 4: {
            Entity current;
            if (stunTimer <= 0 && this.energy > Game.kmh(40) && Game.player.energy > Game.kmh(40) && dist > -hitOffsets[11]
                && dist < 4096 && (this == findByIndex(Game.player.prevIndex())
                    || this == findByIndex((current = Game.player).index >= Game.racers.length + 1 ? -1 : current.index + 1))) {
              int step;
              if (dist <= 2048) {
                step = Core.mul(Game.kmh(10), dt) / (10 * Core.one / 1024);
              }
              else {
                step = Core.mul(Game.kmh(12), dt) / (10 * Core.one / 1024);
              }
              if (Game.player.posX > posX) {
                posX += step;
                if (Game.player.posX < posX) {
                  posX = Game.player.posX;
                }
              }
              else if (Game.player.posX < posX) {
                posX -= step;
                if (Game.player.posX > posX) {
                  posX = Game.player.posX;
                }
              }
            }
            if (Game.isMode(5) && dist <= -4096) {
              overrideMode = 3;
              swerve = 0;
            }
            else if (dist > 4096) {
              targetEnergy = pace * (80 - handicapCut) / 100;
              if (targetEnergy < SpeedConstants.speed100KmhAlt) {
                targetEnergy = SpeedConstants.speed100KmhAlt;
              }
              if (this == findByIndex(Game.player.prevIndex())) {
                swerve = 0;
                Game.announce(2);
                return;
              }
            }
            else if (dist >= 2048) {
              targetEnergy = pace * (75 - handicapCut) / 100;
              swerve = 0;
            }
            else if (dist >= 0) {
              targetEnergy = pace * (70 - handicapCut) / 100;
              if (Game.player.phase >= 3) {
                swerve += swerveLimit >> 1;
              }
            }
            else if (dist >= -hitOffsets[11]) {
              this.energy = pace;
              targetEnergy = pace;
              if (Game.player.phase >= 3) {
                swerve = swerveLimit;
              }
            }
            else if (dist >= -1024) {
              targetEnergy = this.energy = pace * (102 - handicapCut) / 100;
              if (Game.player.phase >= 3) {
                swerve = swerveLimit;
              }
            }
            else {
              targetEnergy = this.energy = pace * (120 - handicapCut) / 100;
              if (Game.player.phase >= 3) {
                swerve = swerveLimit;
              }
            }
            if (targetEnergy < SpeedConstants.speed80KmhAlt) {
              targetEnergy = this.energy = this.energy + SpeedConstants.speed80KmhAlt >> 1;
            }
            if (targetEnergy > maxEnergy) {
              targetEnergy = maxEnergy;
            }
            setLeadTarget(-1, targetEnergy);
            phase = 2;
            swerve += dt;
            if (swerve > swerveLimit) {
              Game.announce(2);
              return;
            }
            break;
          }
          case 5:
            targetEnergy = pace * (95 - handicapCut) / 100;
            phase = 2;
            if (targetEnergy < SpeedConstants.speed120Kmh) {
              targetEnergy = SpeedConstants.speed120Kmh;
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
   * The number of racers ahead, not counting the player slot when the player is among them.
   */
  final int countAhead() {
    for (int n = 0; n < index; n++) {
      if (Game.racers[n] == Game.player) {
        return index - 1;
      }
    }
    return index;
  }

  /**
   * Sets up the starting grid for the mode. Modes that start rolling put the player 9 segments
   * back at 60 km/h in phase 1. The grid modes stagger racers half a segment apart on alternating
   * sides. The player always takes the last slot or slot 0.
   */
  static void spawnRow() {
    int lastSegment = Game.segmentCount - 1;
    int laneX = Game.halfWidth / Game.laneCount;
    int ahead = 0;
    sparkFrame = -1;
    if (!Game.isMode(0) && !Game.isMode(5) && !Game.isMode(6) && !Game.isMode(8)) {
      if (Game.isMode(1)) {
        Entity first;
        (first = Game.racers[0]).lane = 1;
        first.reset(0, lastSegment, 512, laneX, 0);
        first.index = 0;
        Game.player.reset(0, lastSegment, 512, laneX, -9216);
        Game.player.energy = Game.kmh(60);
        Game.player.phase = 1;
        Game.player.index = 3;
        Game.bestRank = 3;
        Game.racers[Game.racers.length - 1] = Game.player;
        Game.distance = Game.targets[Game.worldIndex][Game.trackIndex][4] * 1000;
      }
      else if (Game.hasRule(3, true)) {
        Game.player.reset(0, lastSegment, 512, laneX, -9216);
        Game.player.energy = Game.kmh(60);
        Game.player.phase = 1;
        Game.player.index = 3;
        Game.bestRank = 3;
        Game.racers[0] = Game.player;
        Game.distance = 0L;
      }
      else if (Game.isMode(4)) {
        int spacing = 11;
        for (int n = Game.racers.length - 1; n >= 0; n--) {
          Game.racers[n].reset(0, lastSegment, 512, n % 2 == 0 ? -laneX : laneX, spacing);
          Game.racers[n].index = n;
          Game.racers[n].lane = n;
          Game.racers[n].energy = 0;
          spacing += 11;
        }
        Game.player.reset(0, lastSegment, 512, laneX, -9216);
        Game.player.energy = Game.kmh(60);
        Game.player.phase = 1;
        Game.bestRank = Game.player.index = Game.racers.length - 1;
        Game.racers[Game.racers.length - 1] = Game.player;
        Game.distance = 0L;
      }
      else if (!Game.isMode(2) && !Game.isMode(9)) {
        if (Game.hasRule(7, true)) {
          Game.player.reset(0, lastSegment, 512, laneX, 0);
          Game.player.energy = 0;
          Game.player.phase = 0;
          Game.player.index = 0;
          Game.bestRank = 0;
          Game.racers[0] = Game.player;
          Game.distance = 0L;
        }
      }
      else {
        Game.player.reset(0, lastSegment, 512, laneX, -9216);
        Game.player.energy = Game.kmh(60);
        Game.player.phase = 1;
        Game.player.index = 3;
        Game.bestRank = 3;
        Game.racers[0] = Game.player;
        if (Game.isMode(9)) {
          Game.distance = Game.targets[Game.worldIndex][Game.trackIndex][4] * 1000;
        }
        else {
          Game.distance = 0L;
        }
      }
    }
    else {
      for (int n = 0; n < Game.racers.length - 1; n++) {
        Game.racers[n].reset(0, lastSegment, 512, n % 2 == 0 ? -laneX : laneX, ahead);
        Game.racers[n].index = n;
        Game.racers[n].lane = n;
        ahead -= 512;
      }
      Game.bestRank = Game.player.index = Game.racers.length - 1;
      Game.player.reset(0, lastSegment, 512, Game.player.index % 2 == 0 ? -laneX : laneX, ahead);
      Game.player.phase = 0;
      Game.player.energy = 0;
      Game.racers[Game.racers.length - 1] = Game.player;
      Game.distance = 0L;
    }
    Game.bonusTime = 0L;
    Game.chainCount = 0;
    Game.collected = 0;
  }

  /**
   * Moves the entity along the track by dist, where 1024 is one segment, and carries the overflow
   * into segment and lap in both directions. For the player (kind 0), each segment crossed also
   * adds that segment's curve to tilt, tiltTarget and the camera. It then clamps tilt by speed and
   * runs steer().
   */
  final void advance(int dist) {
    if (Game.curves[this.segment] != 0 && kind != 2 && Game.stage == 51) {
      // scale the distance by the lane's radius on curved segments
      int radius = Core.toInt((LayoutConstants.scaleRatio << 10 << 12) / Math.abs(Game.curves[this.segment]));
      int laneRadius = radius + (Game.curves[this.segment] > 0 ? posX : -posX);
      int scaled = dist;
      if (laneRadius != 0) {
        scaled = Core.toInt(radius * ((LayoutConstants.scaleRatio * dist << 12) / laneRadius) / LayoutConstants.scaleRatio);
      }
      dist = scaled;
    }
    if (kind == 0 && cooldownB <= 0) {
      int sway = Core.toInt(Game.curves[this.segment] * dist / 1024 * 2252);
      if (Game.finished || bounceState != 0 || phase == 1) {
        sway = 0;
      }
      // If the move stays inside the current segment, only that segment's curve applies. Otherwise
      // the sway is split into the rest of this segment, whole segments and a tail, so each curve
      // counts in proportion to the distance travelled on it.
      if (offset + dist < 1024) {
        if (bounceState == 0) {
          this.tilt += sway;
          tiltTarget += sway;
          Game.cameraAngle += sway;
        }
      }
      else {
        int total = dist;
        int firstPart = 1024 - offset;
        int firstSway = Core.toInt(Game.curves[this.segment] * firstPart / 1024 * 2252);
        if (bounceState == 0) {
          this.tilt += firstSway;
          tiltTarget += firstSway;
          Game.cameraAngle += firstSway;
        }
        int rest = total - firstPart;
        int seg = this.segment;
        // The loop stops while more than 1024 remains, so an exact 1024 remainder is counted as
        // the tail part instead. In both cases the segment index wraps at segmentCount.
        for (; rest > 1024; rest -= 1024) {
          seg++;
          if (seg == Game.segmentCount) {
            seg = 0;
          }
          int fullSway = Core.toInt(Game.curves[seg] * 2252);
          if (bounceState == 0) {
            this.tilt += fullSway;
            tiltTarget += fullSway;
            Game.cameraAngle += fullSway;
          }
        }
        if (rest > 0) {
          seg++;
          if (seg == Game.segmentCount) {
            seg = 0;
          }
          int tailSway = Core.toInt(Game.curves[seg] * rest / 1024 * 2252);
          if (bounceState == 0) {
            this.tilt += tailSway;
            tiltTarget += tailSway;
            Game.cameraAngle += tailSway;
          }
        }
      }
      int camLimit = LayoutConstants.dValue;
      int low = Game.kmh(120);
      int high = Game.kmh(300);
      int limit;
      if (energy < low) {
        limit = LayoutConstants.angle25B;
      }
      else if (energy > high) {
        limit = LayoutConstants.angle20;
      }
      else {
        limit = LayoutConstants.angle25B - LayoutConstants.dMinusE * (energy - low) / (high - low);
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
      // A crashed player does not steer the camera. Other entities never reach this block, because
      // it is guarded by kind == 0.
      if (this != Game.player || !crashed) {
        steer();
      }
      if (bounceState == 0) {
        if (Game.cameraAngle > camLimit) {
          Game.cameraAngle = camLimit;
        }
        else if (Game.cameraAngle < -camLimit) {
          Game.cameraAngle = -camLimit;
        }
      }
    }
    offset += dist;
    // The player's curveSum and slopeSum are added to on every forward segment crossing and taken
    // away on every backward one, so the running totals stay in step with the segment actually
    // reached.
    while (offset >= 1024) {
      if (kind == 0) {
        Game.curveSum += Game.curves[this.segment];
        Game.slopeSum += Game.slopes[this.segment];
      }
      offset -= 1024;
      this.segment++;
      if (this.segment >= Game.segmentCount) {
        lap++;
        this.segment = 0;
      }
    }
    // Moving backward past segment 0 wraps to the last segment and reduces the lap, so lap can
    // drop to 0 or below near the start.
    while (offset < 0) {
      if (kind == 0) {
        Game.curveSum -= Game.curves[this.segment];
        Game.slopeSum -= Game.slopes[this.segment];
      }
      offset += 1024;
      this.segment--;
      if (this.segment < 0) {
        this.segment = Game.segmentCount - 1;
        lap--;
      }
    }
  }

  /**
   * Chooses a side to steer around the closest blocker (player, rival, other racers, ghost) or an
   * obstacle found by findOpening, and then shifts posX by 35 to 60 and drops speed by 10 km/h.
   * targetMode 0 is one side, 1 the other, 2 very close (under 100), 3 following, and -1 none.
   */
  private void avoid(int ignored) {
    int skip = Math.abs(Core.rng.nextInt() % 100) > 100 ? 1 : 0;
    if (kind == 2 && (state == 2 || state == 3 || state == 1) || skip != 0) {
      return;
    }
    int shift = 35;
    targetMode = -1;
    int side = -1;
    int closest = 4096;
    int playerSide;
    if (kind == 1 && (!Game.isMode(1) || distanceTo(Game.player) <= 0) && !Game.isMode(8)
        && (playerSide = sideOf(Game.player)) != -1) {
      int gap;
      if (Game.isMode(1)) {
        gap = segmentDistance(Game.player);
      }
      else {
        gap = Math.abs(segmentDistance(Game.player));
      }
      if ((!Game.isMode(1) || gap <= 0) && gap < 4096) {
        side = playerSide;
        closest = gap;
        target = Game.player;
      }
    }
    int rivalSide;
    int rivalGap;
    if (kind != 3 && (rivalSide = sideOf(Game.rival)) != -1 && (rivalGap = Math.abs(distanceTo(Game.rival))) < closest) {
      side = rivalSide;
      closest = rivalGap;
      target = Game.rival;
    }
    if (overrideMode != 1) {
      for (int n = 0; n < Game.racers.length; n++) {
        if (Game.racers[n] != this && Game.racers[n] != Game.player) {
          Entity other = Game.racers[n];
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
    Entity ghost;
    // Track distances here are in 1/1024-segment units, so one segment is 1024. For example, being
    // one lap and two segments ahead on a 100-segment track gives (100 + 2) << 10 = 104448, plus
    // the offset difference. Laps are counted, so a large lead stays large instead of wrapping.
    int ghostSide;
    int ghostGap;
    if (kind != 2 && (ghost = Game.ghost) != null && ghost != this && (ghostSide = sideOf(ghost)) != -1
        && (ghostGap = Math.abs(distanceTo(ghost))) < closest) {
      side = ghostSide;
      closest = ghostGap;
      target = ghost;
    }
    if (closest < 100) {
      side = 2;
    }
    int chosen = side;
    if (side != -1) {
      targetMode = chosen;
      lastTarget = segment;
      shift = 60;
    }
    else if (target != null) {
      if (segment <= target.segment && (segment != target.segment || offset <= target.offset + 100)) {
        targetMode = 3;
        lastTarget = -1;
      }
      else {
        target = null;
      }
    }
    int opening = findOpening();
    boolean sameDirection = true;
    if (target == null || target.facingRight != facingRight) {
      sameDirection = false;
    }
    if (segment < lastTarget && opening == -1) {
      targetMode = findOpening();
      if (lastTarget == segment + 1) {
        shift = 45;
      }
      if (targetMode == -1) {
        targetMode = 3;
      }
    }
    else if (segment > lastTarget || segment == 0 || !sameDirection) {
      int nextOpening = findOpening();
      int laterOpening = findOpening();
      if (opening != -1) {
        targetMode = opening;
        lastTarget = segment;
        shift = 60;
      }
      else if (nextOpening != -1) {
        targetMode = nextOpening;
        lastTarget = segment + 1;
        shift = 45;
      }
      else if (laterOpening != -1) {
        targetMode = laterOpening;
        lastTarget = segment + 2;
        shift = 35;
      }
      else {
        targetMode = -1;
      }
    }
    if (targetMode == 0) {
      if (facingRight == Game.player.facingRight) {
        posX -= shift;
      }
      else {
        posX += shift;
      }
      if (posX < leftBound() + Game.laneWidth / 10) {
        posX = leftBound() + Game.laneWidth / 10;
      }
      else if (posX > rightBound() - Game.laneWidth / 10) {
        posX = rightBound() - Game.laneWidth / 10;
      }
      this.energy -= Game.kmh(10);
    }
    else if (targetMode == 1) {
      if (facingRight == Game.player.facingRight) {
        posX += shift;
      }
      else {
        posX -= shift;
      }
      if (posX < leftBound() + Game.laneWidth / 10) {
        posX = leftBound() + Game.laneWidth / 10;
      }
      else if (posX > rightBound() - Game.laneWidth / 10) {
        posX = rightBound() - Game.laneWidth / 10;
      }
      this.energy -= Game.kmh(10);
    }
    if (targetMode == -1) {
      lastTarget = -1;
    }
  }

  /**
   * Also clamps posX to the road edges, which include half-lane shoulders. It scans objects only
   * on the frame a new segment is entered and returns the side away from the larger overlap, or -1
   * when nothing blocks.
   */
  private int findOpening() {
    int result = -1;
    int left = hitOffsets[5 + steerDir];
    int right = hitOffsets[5 - steerDir];
    int minX = posX - left;
    int maxX = posX + right;
    int leftClosed = Game.segmentFlags[segment] & 3;
    int leftHalf = (Game.segmentFlags[segment] & 0x10) >> 4;
    int rightClosed = Game.segmentFlags[segment] >> 2 & 3;
    int rightHalf = (Game.segmentFlags[segment] & 0x20) >> 5;
    int edgeLeft = -Game.halfWidth + leftClosed * Game.laneWidth - (leftHalf * Game.laneWidth >> 1);
    int edgeRight = Game.halfWidth - rightClosed * Game.laneWidth + (rightHalf * Game.laneWidth >> 1);
    if (posX < edgeLeft + left) {
      posX = edgeLeft + left;
    }
    if (posX > edgeRight - right) {
      posX = edgeRight - right;
    }
    if (prevSegment != segment) {
      for (int slot = 0; slot < Game.objectsPerSegment; slot++) {
        int object = Game.segmentObjects[segment * Game.objectsPerSegment + slot];
        check: {
          if ((object >> 28 & 0xf) == 3) {
            boolean mirrored = (object >> 16 & 0xff & 2) != 0;
            int shape = object & 0xffff;
            if (Game.obstacleShapes[shape] != null) {
              for (int part = 0; part < Game.obstacleShapes[shape].length; part += 5) {
                int from;
                int to;
                if (mirrored) {
                  from = -Game.objectOffsets[segment * Game.objectsPerSegment + slot] - Game.obstacleShapes[shape][part + 1]
                      - Game.halfWidth + leftClosed * Game.laneWidth;
                  to = -Game.objectOffsets[segment * Game.objectsPerSegment + slot] - Game.obstacleShapes[shape][part]
                      - Game.halfWidth + leftClosed * Game.laneWidth;
                }
                else {
                  from = Game.objectOffsets[segment * Game.objectsPerSegment + slot] + Game.obstacleShapes[shape][part]
                      + Game.halfWidth - rightClosed * Game.laneWidth;
                  to = Game.objectOffsets[segment * Game.objectsPerSegment + slot] + Game.obstacleShapes[shape][part + 1]
                      + Game.halfWidth - rightClosed * Game.laneWidth;
                }
                int overlapLeft = to - minX;
                int overlapRight = maxX - from;
                if (overlapLeft > 0 && overlapRight > 0) {
                  if (overlapLeft > overlapRight) {
                    result = 0;
                    break;
                  }
                  if (overlapRight <= overlapLeft) {
                    if (facingRight == Game.player.facingRight) {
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
          if ((object >> 28 & 0xf) != 1 || Game.finished) {
            continue;
          }
          int id = object & 0xffff;
          int type = Game.pickups[Game.worldIndex][Game.trackIndex][id * 9];
          int pickupLap = Game.pickups[Game.worldIndex][Game.trackIndex][id * 9 + 3];
          int pickupX = Game.pickups[Game.worldIndex][Game.trackIndex][id * 9 + 5];
          int taken = Game.pickups[Game.worldIndex][Game.trackIndex][id * 9 + 7];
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
          if (overlapRight <= overlapLeft && facingRight == Game.player.facingRight) {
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
   * Returns -1 when there is no probe overlap. Otherwise it returns 0 or 1 for the side to avoid
   * toward, depending on which way the other moved sideways in the last frame and on relative
   * facing.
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
            if (facingRight != Game.player.facingRight) {
              return 0;
            }
          }
          else if (facingRight == Game.player.facingRight) {
            return 0;
          }
        }
        side = 1;
      }
    }
    return side;
  }

  /**
   * The player only. It clamps to the road edges, where full-lane walls cause a side hit, and when
   * entering a segment it handles obstacle contact and pickups. It is skipped once the race is
   * finished.
   */
  private void checkCollisions() {
    if (Game.finished) {
      return;
    }
    int left = hitOffsets[5 + steerDir];
    int right = hitOffsets[5 - steerDir];
    int minX = posX - left;
    int maxX = posX + right;
    int leftClosed = Game.segmentFlags[segment] & 3;
    int leftHalf = (Game.segmentFlags[segment] & 0x10) >> 4;
    int rightClosed = Game.segmentFlags[segment] >> 2 & 3;
    int rightHalf = (Game.segmentFlags[segment] & 0x20) >> 5;
    if (kind == 0) {
      int edgeLeft = -Game.halfWidth + leftClosed * Game.laneWidth - (leftHalf * Game.laneWidth >> 1);
      int edgeRight = Game.halfWidth - rightClosed * Game.laneWidth + (rightHalf * Game.laneWidth >> 1);
      if (posX < edgeLeft + left) {
        if (bounceState != 0) {
          bounceAbort = true;
        }
        posX = edgeLeft + left;
        if (leftHalf == 0 && airTime == 0) {
          hit(128, energy);
          cooldownB = SpeedConstants.speedB;
          if (phase < 5 && energy >= Game.kmh(10)) {
            energy -= energy >> 4;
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
        if (rightHalf == 0 && airTime == 0) {
          hit(256, energy);
          cooldownB = SpeedConstants.speedB;
          if (phase < 5 && energy >= Game.kmh(10)) {
            energy -= energy >> 4;
          }
        }
        else if (tiltDir == 0) {
          tilt = 0;
          tiltTarget = 0;
        }
      }
      if (prevSegment != segment) {
        boolean coinSeen = false;
        boolean coinTaken = false;
        for (int slot = 0; slot < Game.objectsPerSegment; slot++) {
          int object = Game.segmentObjects[segment * Game.objectsPerSegment + slot];
          if ((object >> 28 & 0xf) == 3) {
            boolean mirrored = (object >> 16 & 0xff & 2) != 0;
            int shape = object & 0xffff;
            if (Game.obstacleShapes[shape] != null) {
              for (int part = 0; part < Game.obstacleShapes[shape].length; part += 5) {
                int from;
                int to;
                if (mirrored) {
                  from = -Game.objectOffsets[segment * Game.objectsPerSegment + slot] - Game.obstacleShapes[shape][part + 1]
                      - Game.halfWidth + leftClosed * Game.laneWidth;
                  to = -Game.objectOffsets[segment * Game.objectsPerSegment + slot] - Game.obstacleShapes[shape][part]
                      - Game.halfWidth + leftClosed * Game.laneWidth;
                }
                else {
                  from = Game.objectOffsets[segment * Game.objectsPerSegment + slot] + Game.obstacleShapes[shape][part]
                      + Game.halfWidth - rightClosed * Game.laneWidth;
                  to = Game.objectOffsets[segment * Game.objectsPerSegment + slot] + Game.obstacleShapes[shape][part + 1]
                      + Game.halfWidth - rightClosed * Game.laneWidth;
                }
                int overlapLeft = to - minX;
                int overlapRight = maxX - from;
                if (overlapLeft > 0 && overlapRight > 0) {
                  // An obstacle overlapped by less than 80 on one side pushes the player out to
                  // that side with a side hit. A deeper overlap is a full crash (16).
                  if (overlapLeft < 80) {
                    posX = to + left;
                    prevX = posX;
                    hit(128, energy);
                    if (bounceState != 0) {
                      bounceAbort = true;
                    }
                    break;
                  }
                  if (overlapRight < 80) {
                    posX = from - right;
                    prevX = posX;
                    hit(256, energy);
                    if (bounceState != 0) {
                      bounceAbort = true;
                    }
                    break;
                  }
                  hit(16, energy);
                  break;
                }
              }
            }
          }
          else if ((object >> 28 & 0xf) == 1 && !Game.finished) {
            int id = object & 0xffff;
            int type = Game.pickups[Game.worldIndex][Game.trackIndex][id * 9];
            int value = Game.pickups[Game.worldIndex][Game.trackIndex][id * 9 + 2];
            int pickupLap = Game.pickups[Game.worldIndex][Game.trackIndex][id * 9 + 3];
            int pickupX = Game.pickups[Game.worldIndex][Game.trackIndex][id * 9 + 5];
            int taken = Game.pickups[Game.worldIndex][Game.trackIndex][id * 9 + 7];
            int startX = rightBound() + pickupX;
            // Pickup records are 9 ints: [0] type, [2] value, [3] lap (-1 means any), [5] x, [7]
            // taken flag. Taking one sets [7] to 2, so it cannot be collected twice.
            if ((pickupLap < 0 || pickupLap == lap) && airTime == 0 && taken == 0) {
              if (type == 0) {
                if (minX <= startX + 200 && maxX >= startX) {
                  Game.points += value * LayoutConstants.span25C;
                  Game.messageText = new StringBuffer().append("+ ").append(Core.text(70)).toString();
                  Game.messageTime = 0;
                  Game.messageDuration = 200;
                  Game.pickups[Game.worldIndex][Game.trackIndex][id * 9 + 7] = 2;
                  if (Game.soundOn) {
                    Game.playSound(2, 26, true);
                  }
                }
              }
              else if (type == 1) {
                if (minX <= startX + 200 && maxX >= startX) {
                  Game.addScore(value, false);
                  Game.stats[8][1] += value;
                  Game.totalScore += (long) value;
                  Game.pickups[Game.worldIndex][Game.trackIndex][id * 9 + 7] = 2;
                  if (Game.soundOn) {
                    Game.playSound(2, 21, true);
                  }
                }
              }
              else if (type == 2) {
                if (minX <= startX + 200 && maxX >= startX) {
                  Game.coins = 0;
                  Game.pickups[Game.worldIndex][Game.trackIndex][id * 9 + 7] = 2;
                }
              }
              else if (type == 3) {
                coinSeen = true;
                if (minX <= startX + 370 && maxX >= startX) {
                  coinTaken = true;
                  if (bounceState != 0) {
                    bounceAbort = true;
                  }
                  Game.chainCount = 0;
                  if (Game.hasRule(3, true)) {
                    energy >>= 1;
                  }
                  Game.shake(500, 1, 0, 3);
                  if (Game.hasRule(3, true)) {
                    Game.bonusTime += (long) value;
                    Game.messageText = new StringBuffer().append("+ ").append(Game.formatTime((long) (value * 1000), 2))
                        .toString();
                    Game.messageTime = 0;
                    Game.messageDuration = 200;
                  }
                  else if (Game.isMode(9)) {
                    Game.collected += value;
                  }
                  else {
                    Game.coins += value;
                  }
                  Game.pickups[Game.worldIndex][Game.trackIndex][id * 9 + 7] = 2;
                  Game.triggerEvent(6);
                  if (Game.soundOn) {
                    Game.playSound(2, 17, true);
                  }
                }
              }
              else if (type == 4 && minX <= startX + 200 && maxX >= startX) {
                Game.collected += value;
                Game.pickups[Game.worldIndex][Game.trackIndex][id * 9 + 7] = 2;
                if (Game.soundOn) {
                  Game.playSound(2, 21, true);
                }
              }
            }
          }
        }
        // In mode rule 3, passing a coin segment without touching the coin increases the chain
        // reward: 50, 100, 150 and so on.
        if (!Game.finished && coinSeen && !coinTaken && Game.hasRule(3, true)) {
          int reward;
          Game.addScore(reward = ++Game.chainCount * 5 * 10, false);
          Game.totalScore += (long) reward;
          Game.stats[8][1] += reward;
        }
      }
    }
  }

  /**
   * Checks along-track and sideways overlap between two active entities. When probe is true it
   * only reports, with no pushing or damage, and sideOf uses it to look ahead. The order matters:
   * head-on or rear-end contact is judged from whether the gap is before or after, and ahead or
   * behind, using prevGap.
   */
  private boolean collide(Entity other, boolean probe) {
    if (active && (!crashed || this.kind == 0)) {
      if (this != other && (other.active && !other.crashed || other.kind == 0)) {
        // Entities more than 100 units apart in height never touch, so jumps pass over traffic.
        if (Math.abs(this.airTime - other.airTime) > 100) {
          return false;
        }
        int left = hitOffsets[5 + steerDir];
        int right = hitOffsets[5 - steerDir];
        int length = hitOffsets[11];
        int otherLeft = other.hitOffsets[5 + steerDir];
        int otherRight = other.hitOffsets[5 - steerDir];
        int otherLength = other.hitOffsets[11];
        int otherX = other.posX;
        int gap = segmentGap(segment, offset, other.segment, other.offset);
        int prevGap = segmentGap(prevSegment, prevOffset, other.prevSegment, other.prevOffset);
        // In probe mode only things up to three segments ahead in the direction of travel count.
        // The gap is moved by 3072 so that the normal contact test covers that look-ahead window.
        if (probe && ((gap > 0 || gap < -3072) && facingRight == other.facingRight
            || (gap < 0 || gap > 3072) && facingRight != other.facingRight)) {
          return false;
        }
        if (probe && (gap < 0 && facingRight == other.facingRight || gap > 0 && facingRight != other.facingRight)) {
          if (gap < 0) {
            gap += 3072;
          }
          else {
            gap -= 3072;
          }
        }
        // force is the speed difference and is what gets passed to hit(). It is used for the kind
        // 2 crash threshold.
        int force = Math.abs(other.energy - energy);
        if (prevGap >= 0 && prevGap - otherLength < 0 && gap - otherLength < 0) {
          if (overlaps(other)) {
            if (!probe) {
              if (prevX < other.prevX) {
                this.posX = otherX - otherLeft - right;
                if (other.kind == 0 && (this.kind == 1 || this.kind == 3)) {
                  int mode = this.kind == 1 ? 6 : 2;
                  if (Core.keyHeld(3)) {
                    mode++;
                    Game.player.blockTimer = SpeedConstants.speedC;
                  }
                  other.hit(hitModes[mode][0], force);
                  hit(hitModes[mode][1], force);
                }
              }
              else {
                this.posX = otherX + otherRight + left;
                if (other.kind == 0 && (this.kind == 1 || this.kind == 3)) {
                  int mode = this.kind == 1 ? 4 : 0;
                  if (Core.keyHeld(4)) {
                    mode++;
                    Game.player.blockTimer = SpeedConstants.speedC;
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
          if (!probe) {
            // Head-on contact, with opposite facing, pushes this entity back out, adds a quarter
            // of the combined energy, and hits both with 0x20. kind 2 gets a full crash (16)
            // instead.
            if (facingRight == !other.facingRight) {
              int combined = other.energy + energy;
              advance(otherLength - gap);
              energy += combined >> 2;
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
            advance(otherLength - gap);
            energy += force >> 1;
            other.hit(1, force);
            reduceCooldown();
            if (cooldown <= 0 && (this.kind == 1 || this.kind == 3)) {
              if (other.kind == 0) {
                Game.onRivalDown();
                Game.notifyHit(this, 16);
              }
              hit(16, force);
            }
            else {
              hit(8, force);
            }
          }
          return true;
        }
        if (prevGap <= 0 && prevGap > -length && gap > -length) {
          if (overlaps(other)) {
            if (!probe) {
              if (prevX < other.prevX) {
                this.posX = otherX - otherLeft - right;
                if (other.kind == 0 && (this.kind == 1 || this.kind == 3)) {
                  int mode = this.kind == 1 ? 6 : 2;
                  if (Core.keyHeld(3)) {
                    mode++;
                    Game.player.blockTimer = SpeedConstants.speedC;
                  }
                  other.hit(hitModes[mode][0], force);
                  hit(hitModes[mode][1], force);
                }
              }
              else {
                this.posX = otherX + otherRight + left;
                if (other.kind == 0 && (this.kind == 1 || this.kind == 3)) {
                  int mode = this.kind == 1 ? 4 : 0;
                  if (Core.keyHeld(4)) {
                    mode++;
                    Game.player.blockTimer = SpeedConstants.speedC;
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

  static void spawnRival() {
    if (!Game.cinematic && !Game.player.crashed) {
      Entity rival = Game.rival;
      Entity player = Game.player;
      if (!rival.active) {
        rival.reset(player.lap, player.segment, player.offset, player.posX, 0);
        rival.advance(-1500);
        rival.active = true;
        rival.posX = 0;
        rival.energy = player.energy;
        rival.targetEnergy = player.energy;
        rival.state = 2;
      }
      return;
    }
  }

  /**
   * Sets up racer slot as a rival. rivalStats holds 4 ints per slot. With probability variance
   * percent, speedPercent gets up to ±10 added and is then clamped to 0..100.
   */
  public final void spawn(int slot, int type) {
    Game.racers[slot].kind = 1;
    Game.loadRival(Game.bikeStats[Game.selectedBike][8], Game.racers[slot]);
    Game.racers[slot].active = true;
    Game.racers[slot].state = 0;
    Game.racers[slot].handicap = rivalStats[(slot << 2) + 1];
    Game.racers[slot].variance = rivalStats[slot << 2];
    int jitter = 0;
    int roll;
    if ((roll = Core.random(0, 100)) < variance) {
      jitter = Core.random(-10, 11);
    }
    Game.racers[slot].speedPercent = rivalStats[(slot << 2) + 2] + jitter;
    Game.racers[slot].speedPercent = Game.racers[slot].speedPercent < 0 ? 0 : Game.racers[slot].speedPercent;
    Game.racers[slot].speedPercent = Game.racers[slot].speedPercent > 100 ? 100 : Game.racers[slot].speedPercent;
    Game.racers[slot].sideLeft = 0 + (type << 1);
    Game.racers[slot].sideRight = 1 + (type << 1);
    Game.racers[slot].animIdle = 34;
    Game.racers[slot].animRun = type + 35;
    Game.racers[slot].decayPercent = rivalStats[(slot << 2) + 3];
  }

  private void drawCrash(int x, int y) {
    int frame = -1;
    int riderFrame = -1;
    int facing = Game.player.posX > posX ? 1 : 0;
    int animated;
    if (stunTimer > SpeedConstants.seventyPercent) {
      animated = 1;
      if (kind == 0) {
        frame = 0;
        riderFrame = 0;
      }
      else if (kind == 1) {
        frame = sideRight;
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
        frame = animIdle;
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
        frame = animRun;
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
      if (kind == 0) {
        int flip = posX <= 0 ? 0 : 1;
        bikeSprite.draw(Core.graphics, frame, x, y, flip, 0, 0);
        int[] anchors;
        if (gearSprite != null && (anchors = bikeSprite.anchors(frame)) != null) {
          int gearIndex = Game.bikeConfig[Game.selectedBike][0] - 1;
          int palette = Game.palettes[Game.bikeStats[Game.selectedBike][7]][Game.colorIndex];
          int gearFrame = frame + 7 - 4 + gearIndex * 11;
          gearSprite.setPalette(palette);
          if (flip == 1) {
            gearSprite.draw(Core.graphics, gearFrame, x - anchors[gearIndex << 1], y + anchors[(gearIndex << 1) + 1],
                flip, 0, 0);
          }
          else {
            gearSprite.draw(Core.graphics, gearFrame, x + anchors[gearIndex << 1], y + anchors[(gearIndex << 1) + 1],
                flip, 0, 0);
          }
        }
        int steps = bikeSprite.stepCount(frame);
        int riderFlip = bikeSprite.stepFlags(frame, steps - 1) & 1 | flip;
        if (frame == 9 && posX <= 0) {
          riderFlip = 0;
        }
        int blink = Game.frameCounter & 1;
        if (energy == 0) {
          blink = 0;
        }
        riderSprite.drawFrame(Core.graphics, riderFrame, blink, x, y, riderFlip, 0, 0);
      }
      if (kind == 1) {
        Game.drawScaledTinted(frame, scale, x, y, facing != 0 ? 0 : 1, rangeLimit);
        return;
      }
      if (kind == 3) {
        Game.drawScaledTinted(frame, scale, x, y, facing != 0 ? 0 : 1, 0);
        return;
      }
      if (kind == 2) {
        Game.drawScaled(frame, scale, x, y, facing != 0 ? 0 : 1);
        return;
      }
    }
    else {
      if (kind == 0) {
        effectSprite.draw(Core.graphics, frame, x, y, posX <= 0 ? 0 : 1, 0, 0);
        return;
      }
      if (kind == 1 || kind == 2) {
        Game.drawScaledTinted(frame, scale, x, y, facing != 0 ? 0 : 1, rangeLimit);
      }
    }
  }
}
