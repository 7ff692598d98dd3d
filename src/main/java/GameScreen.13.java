/*
 * Draws one frame of the road view into the shared back buffer, using static track, camera and
 * weather state. renderFrame first walks eight segments forward from the camera, storing each
 * row's world origin, direction and projected screen rectangle, plus a ninth far edge at index 8.
 * It then paints the sky fill and a tiled animated sky sprite, and updates the weather level, rain
 * and lightning from per-track key points. Next it draws the road bottom-up as textured one-pixel
 * scanlines with fog-blended side fill and borders, recording a clip bottom for each row. Last
 * come rain drops, a far-to-near pass over start line, track objects, tiles and queued entities,
 * and a speed-line overlay.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    /**
     * Upper lap bound for weather interpolation and for type-10 triggers; a player lap above it
     * stops both.
     */
    static int totalLaps;
    /**
     * Set to the low 16 bits of a type-10 segment object when the player stands on that segment;
     * triggerTimer is set to 10000 at the same moment.
     */
    private static int triggerId;
    private static int triggerTimer;
    static boolean paused;
    /**
     * Indexed by skySprite and by fixed slots in this method: 3 for rain drops, 67 for the sky
     * anchor overlay and 77 for tile animations.
     */
    static SpriteSheet[] sprites;
    /**
     * Projection constant: scale = (focalLength << 12) / depth, then fixedToInt(coordinate *
     * scale) gives the screen offset from centre.
     */
    static int focalLength;
    private static int cameraHeight;
    static int cameraYaw;
    private static int basePitch;
    /**
     * Segment the row walk starts from; the road pass restarts from it too.
     */
    private static int currentSegment;
    private static int cameraDepth;
    private static int cameraX;
    private static int cameraHeightOffset;
    /**
     * Screen y of zero height; projected heights are subtracted from it.
     */
    static int horizonY;
    static int stageIndex;
    static int skyMode;
    private static int groundFogColor;
    private static int sideFogColor;
    /**
     * Depth at which fog begins. Fog rises linearly to 256 at depth 8192, e.g. fogStart 4096 and
     * depth 6144 give (2048 << 8) / 4096 = 128.
     */
    private static int fogStart;
    /**
     * First index comes from segmentTexture per segment, second is a strip chosen by scanline
     * width; each image is one line holding half the road, mirrored for the other half.
     */
    private static Image[][] roadStrips;
    static int roadHalfWidth;
    private static int speedLineColorA;
    private static int speedLineColorB;
    /**
     * Divides the road width into lanes; segmentLanes packs lanes closed on the left in bits 0-1
     * and on the right in bits 2-3.
     */
    static byte laneCount;
    static int laneWidth;
    static int segmentCount;
    static int objectsPerSegment;
    static int[] segmentCurve;
    static int[] segmentPitch;
    static byte[] segmentLanes;
    static int areaIndex;
    /**
     * Per stage and area, a flat list of triples (level, lap, segment); weatherKeyCounts gives how
     * many triples each list holds.
     */
    private static int[][][] weatherKeys;
    private static int[][] weatherKeyCounts;
    /**
     * Per stage and area, 9 ints per tile: 0 type, 1 model, 3 lap reference, 5 and 6 draw
     * parameters, 7 state, 8 animation frame counter.
     */
    static int[][][] trackTiles;
    private static int weatherLevel;
    static boolean raining;
    static boolean lightning;
    /**
     * Parallel to segmentObjects, one entry per object slot, passed to drawTrackObject with
     * objectParamsB.
     */
    static short[] objectParams;
    private static short[] objectParamsB;
    private static int[] borderWidths;
    private static int[][] borderColors;
    /**
     * Per border type: bit 0 draws a left border, bit 1 a right border.
     */
    private static byte[] borderSides;
    /**
     * Eight ints per region; entries 0 and 1 are the side colours used on even and odd segments.
     */
    static int[] regionData;
    static int[] edgeLeftIndex;
    static int[] edgeRightIndex;
    /**
     * objectsPerSegment packed ints per segment: bits 28-31 kind (1 tile, 3 track object, 10
     * trigger), bits 16-23 flags, low 16 bits id. Zero means an empty slot.
     */
    static int[] segmentObjects;
    /**
     * Per segment: bits 6-7 equal to 01 enable a border, the low 4 bits select the border type,
     * and bit 5 restarts the border outline on that segment.
     */
    private static byte[] segmentBorders;
    /**
     * Row arrays from here on are indexed 0 to 8, where 8 is the far edge of the last row.
     */
    static int[] rowYaw;
    static int[] rowSegment;
    static int[] rowX;
    static int[] rowDepth;
    static int[] rowHeight;
    /**
     * rowDirX, rowDirY and rowDirZ hold the lateral, depth and up components of a row's step
     * direction, used to place rain and the start line along the row.
     */
    static int[] rowDirX;
    static int[] rowDirY;
    static int[] rowDirZ;
    private static int[] rowScale;
    /**
     * Clip height for drawing a row's objects. It is lowered when a crest hides the road beyond,
     * so later rows clip against it.
     */
    private static int[] rowClipBottom;
    private static int[] rowClipX;
    private static int[] rowClipWidth;
    /**
     * Entity counts per row, cleared at the start of each frame before the entities are queued.
     */
    private static short[] rowEntityCount;
    private static Entity[][] rowEntities;
    /**
     * Lowest screen line not yet covered by road scanlines; each row starts its scanlines above it
     * so nearer road is not overdrawn.
     */
    private static int fillBottom;
    /**
     * Unclamped absolute scale at a row's start, kept alongside rowScale, which clamps depth to
     * 200.
     */
    private static int[] rowObjectScale;
    /**
     * Open road bounds in world units for each row. They are left unchanged when every lane is
     * closed.
     */
    private static int[] rowLeftEdge;
    private static int[] rowRightEdge;
    /**
     * projX, projY, projW and projH hold each row boundary's screen left, top, width and lane
     * size. A width of 0 marks a boundary not projected this frame.
     */
    private static int[] projX;
    private static int[] projY;
    private static int[] projW;
    private static int[] projH;
    private static int skySprite;
    private static int skyAnim;
    private static int skyX;
    private static int skyY;
    private static int skyOffsetY;
    private static int skyWidth;
    private static int backdropY;
    private static int backdropOffsetY;
    private static int skyColor;
    private static int stormSkyColor;
    static Entity[] opponents;
    static Entity player;
    static Entity backdropA;
    static Entity backdropB;
    static Entity backdropC;
    /**
     * Ten speed lines, each holding an angle in [0] and a length offset in [1].
     */
    private static int[][] speedLines = new int[10][2];
    private static int speedLineShift = 0;
    static int animTick;
    private static int screenWidth = 240;
    private static int screenHeight = 300;
    private static int viewWidth = 240;
    private static int viewHeight = 300;
    private static int viewBottom;
    private static int viewTop = 0;
    private static int viewX = 0;
    static int healthPercent;
    private static int dropCount;
    private static int[] dropX;
    private static int[] dropDepth;
    private static short[] dropRow;
    private static short[] dropFrame;
    private static int rainCounter;
    private static int shakeX;
    /**
     * Fifteen ints per stage: 7 is the sky fill height, and 9, 10 and 11 are the normal, storm and
     * skyMode 1 sky palettes.
     */
    private static int[] trackSettings;
    private static byte[] segmentTexture;

    /**
     * Needs currentSegment, the camera fields, player and backBuffer set beforehand. Besides
     * drawing, it updates weatherLevel, raining, lightning, skyY, backdropY, tile states in
     * trackTiles, and triggerId and triggerTimer.
     */
    private static void renderFrame() {
        int laneSize = 0;
        int nextX = 0;
        int nextDepth = 0;
        int nextHeight = 0;
        int segment = currentSegment;
        int yaw = cameraYaw;
        // Pitch is taken relative to basePitch, so a segment at basePitch projects level.
        int pitch = segmentPitch[segment] - basePitch;
        // Camera coordinates are negated so every row is expressed relative to the camera.
        int camX = -cameraX;
        int camDepth = -cameraDepth;
        int camHeight = -cameraHeight;
        // Player height projected onto the segment's up axis; sin(quarterTurn - a) serves as the
        // cosine of a throughout.
        int lift = GameCanvas.fixedToInt(player.y * GameCanvas.sin(GameCanvas.quarterTurn - pitch));
        // While the player is on a different segment than the camera, a further 1 << 10 height is
        // scaled by that segment's cosine and added.
        if (player.segment != currentSegment) {
            int currentPitch = segmentPitch[currentSegment] - basePitch;
            lift += GameCanvas.fixedToInt(GameCanvas.sin(GameCanvas.quarterTurn - currentPitch) << 10);
        }
        int height = camHeight - (lift + cameraHeightOffset);
        int roadWidth = roadHalfWidth << 1;
        int dirDepth = 0;
        int row;
        // Project the next eight road rows into screen space.
        for (row = 0; row < 8; row++) {
            // Cleared so insertSorted fills each row's entity list from empty this frame.
            rowEntityCount[row] = 0;
            rowYaw[row] = yaw;
            // The lateral step follows yaw, while the depth and up steps follow pitch; the depth
            // component is kept in dirDepth and later stored as rowDirY.
            int dirX = -GameCanvas.sin(GameCanvas.quarterTurn - yaw);
            dirDepth = GameCanvas.sin(pitch);
            int dirUp = GameCanvas.sin(GameCanvas.quarterTurn - pitch);
            rowSegment[row] = segment;
            rowX[row] = camX;
            rowDepth[row] = camDepth;
            rowHeight[row] = height;
            rowDirX[row] = dirX;
            rowDirY[row] = dirDepth;
            rowDirZ[row] = dirUp;
            int startX = camX - roadHalfWidth;
            int startDepth = camDepth;
            int startHeight = height;
            laneSize = roadWidth / laneCount;
            // Advance the walk point one segment along the direction; the result is both this
            // row's far end and the next row's start.
            camX += shiftBits(dirX, 12, 10);
            camDepth += shiftBits(dirDepth, 12, 10);
            height += shiftBits(dirUp, 12, 10);
            nextX = camX - roadHalfWidth;
            nextDepth = camDepth;
            nextHeight = height;
            projW[row] = 0;
            projH[row] = 0;
            rowScale[row] = 0;
            // Rows whose far end is nearer than depth 200 keep width 0, which the road pass treats
            // as not visible.
            if (nextDepth >= 200) {
                if (startDepth < 200) {
                    // Clip the row against the near plane.
                    startX = (nextX - startX) * (200 - startDepth) / (nextDepth - startDepth) + startX;
                    startHeight = (nextHeight - startHeight) * (200 - startDepth) / (nextDepth - startDepth) + startHeight;
                    laneSize = roadWidth * (nextDepth - 200) / (laneCount * (nextDepth - startDepth));
                    startDepth = 200;
                }
                int scale = (focalLength << 12) / startDepth;
                int sy = horizonY - GameCanvas.fixedToInt(startHeight * scale);
                // 120 is the horizontal screen centre, half of the 240-pixel width.
                int sx = 120 + GameCanvas.fixedToInt(startX * scale);
                int rw = 120 + GameCanvas.fixedToInt((startX + roadWidth) * scale) - sx;
                int rh = GameCanvas.fixedToInt(laneSize * scale);
                // Rows narrower than 50 pixels are widened and recentred: rw 30 moves sx left by
                // 10. Rows wider than 2500 are capped and moved by half the excess plus a share
                // set by cameraX's offset across the road.
                if (rw < 50) {
                    sx += rw - 50 >> 1;
                    rw = 50;
                } else if (rw > 2500) {
                    int excess = rw - 2500;
                    sx += (excess >> 1) + excess * cameraX / (roadHalfWidth << 1);
                    rw = 2500;
                }
                projX[row] = sx;
                projY[row] = sy;
                projW[row] = rw;
                projH[row] = rh;
            }
            if (nextDepth >= 10) {
                int depth;
                // Depth at the row's start. Zero is replaced with 1 so the division below cannot
                // fail.
                if ((depth = camDepth - shiftBits(dirDepth, 12, 10)) == 0) {
                    depth = 1;
                }
                rowObjectScale[row] = Math.abs((focalLength << 12) / depth);
                // rowScale clamps depth at 200 so very near objects don't blow up, while
                // rowObjectScale keeps the raw value.
                if (depth < 200) {
                    depth = 200;
                }
                int scale = (focalLength << 12) / depth;
                rowScale[row] = scale;
            }
            segment++;
            if (segment >= segmentCount) {
                segment = 0;
            }
            // Yaw accumulates each segment's curve, which bends the road; pitch is taken fresh
            // from the next segment.
            yaw += segmentCurve[segment];
            pitch = segmentPitch[segment] - basePitch;
        }
        // row equals 8 here: this projects the far edge of the last row, using the point after the
        // final step.
        projW[row] = 0;
        projH[row] = 0;
        rowScale[row] = 0;
        // The far edge is projected only when it lies ahead and the last row's depth direction
        // points forward.
        if (nextDepth >= 10 && dirDepth > 0) {
            int scale = (focalLength << 12) / nextDepth;
            int sy = horizonY - GameCanvas.fixedToInt(nextHeight * scale);
            int sx = 120 + GameCanvas.fixedToInt(nextX * scale);
            int rw = 120 + GameCanvas.fixedToInt((nextX + roadWidth) * scale) - sx;
            int rh = GameCanvas.fixedToInt(laneSize * scale);
            rowX[row] = camX;
            rowDepth[row] = camDepth;
            rowHeight[row] = height;
            if (rw < 50) {
                sx += rw - 50 >> 1;
                rw = 50;
            }
            projX[row] = sx;
            projY[row] = sy;
            projW[row] = rw;
            projH[row] = rh;
            rowScale[row] = scale;
        }
        int skyFill;
        // A positive trackSettings entry 7 gives the height of a solid sky band. It uses the storm
        // colour when weatherLevel is 200 or more and no lightning flash is active.
        if ((skyFill = trackSettings[stageIndex * 15 + 7]) > 0) {
            intersectClip(0, 0, 240, 300);
            backBuffer.setColor(!lightning && weatherLevel >= 200 ? stormSkyColor : skyColor);
            clipToVisible(viewX - shakeX, 0, viewWidth, skyFill);
        }
        // rowClipX[8] still holds the value stored at the end of the previous frame's road pass.
        intersectClip(rowClipX[8], viewTop, viewWidth, viewHeight);
        // Interpolate the weather level between the track's key points.
        if (player.lap > 0 && player.lap <= totalLaps) {
            // Position counts segments across laps. With 100 segments and keys (100, lap 1, seg 0)
            // and (200, lap 1, seg 50), lap 1 seg 25 gives position 125 and level 25 * 100 / 50 +
            // 100 = 150.
            int position = player.lap * segmentCount + player.segment;
            for (int key = 0; key < weatherKeyCounts[stageIndex][areaIndex] - 1; key++) {
                int level = weatherKeys[stageIndex][areaIndex][key * 3];
                int lap = weatherKeys[stageIndex][areaIndex][key * 3 + 1];
                int keySegment = weatherKeys[stageIndex][areaIndex][key * 3 + 2];
                int from = lap * segmentCount + keySegment;
                int nextLevel = weatherKeys[stageIndex][areaIndex][(key + 1) * 3];
                int nextLap = weatherKeys[stageIndex][areaIndex][(key + 1) * 3 + 1];
                int nextSegment = weatherKeys[stageIndex][areaIndex][(key + 1) * 3 + 2];
                int to = nextLap * segmentCount + nextSegment;
                if (position >= from && position <= to) {
                    // From level 140, lightning is re-rolled each frame and flashes on a roll
                    // below 2. Below 140 it keeps its previous value. Rain starts at 155.
                    if ((weatherLevel = (position - from) * (nextLevel - level) / (to - from) + level) >= 140) {
                        lightning = GameCanvas.random(0, 100) < 2;
                    }
                    if (weatherLevel >= 155) {
                        raining = true;
                        break;
                    }
                    raining = false;
                    break;
                }
            }
        }
        int palette;
        // A lightning flash forces the normal palette. Otherwise skyMode 1 takes its own palette
        // before the storm check.
        if (!lightning) {
            if (skyMode == 1) {
                palette = trackSettings[stageIndex * 15 + 11];
            } else if (weatherLevel >= 200) {
                palette = trackSettings[stageIndex * 15 + 10];
            } else {
                palette = trackSettings[stageIndex * 15 + 9];
            }
        } else {
            palette = trackSettings[stageIndex * 15 + 9];
        }
        // Scrolling sky backdrop, tiled horizontally.
        sprites[skySprite].setPalette(palette);
        int frameCount = sprites[skySprite].frameCount(skyAnim);
        // animTick drives the sky animation, wrapping at the frame count.
        int frame = animTick % frameCount;
        int frameOffsetY = sprites[skySprite].frameOffsetY(skyAnim, frame);
        int module = sprites[skySprite].frameModule(skyAnim, frame);
        int moduleHeight = sprites[skySprite].moduleHeight(module);
        int skyBottom = skyY + skyOffsetY + frameOffsetY + moduleHeight;
        // Any gap above the sky sprite is filled with a flat colour.
        if (skyY > 0) {
            backBuffer.setColor(skyMode == 1 ? -12707484 : skyColor);
            clipToVisible(0 - shakeX, 0, viewWidth, skyY);
        }
        // If the sky sprite ends above the far road edge, skyY is pushed down so the sky meets the
        // horizon row. The shift persists in skyY for later frames.
        if (skyBottom < projY[8]) {
            skyY = skyY - skyBottom + projY[8];
            backBuffer.setColor(skyMode == 1 ? -12707484 : skyColor);
            clipToVisible(0 - shakeX, 0, viewWidth, skyY);
        }
        sprites[skySprite].paintFrame(backBuffer, skyAnim, animTick % frameCount, skyX, skyY, 0, 0, 0);
        // A tile starting right of 0 leaves a gap, so one copy is drawn to its left. A tile ending
        // short of the right edge is repeated rightward, first skipping positions that lie wholly
        // left of -skyWidth.
        if (skyX > 0) {
            sprites[skySprite].paintFrame(backBuffer, skyAnim, animTick % frameCount, skyX - skyWidth, skyY, 0, 0, 0);
        } else if (skyX < 0 && skyX + skyWidth < screenWidth) {
            int tileX;
            for (tileX = skyX + skyWidth; tileX < -skyWidth; tileX += skyWidth) {}
            for (; tileX < screenWidth; tileX += skyWidth) {
                sprites[skySprite].paintFrame(backBuffer, skyAnim, animTick % frameCount, tileX, skyY, 0, 0, 0);
            }
        }
        int[] anchor;
        // Only in skyMode 0, and only when the current module has an anchor, sprite 67 is drawn at
        // the anchor of each visible tile. The walk goes left if a tile starts at or right of 0,
        // otherwise right. It stops once a tile covers the whole screen or the next position
        // passes one tile width beyond the edge.
        if (skyMode == 0 && (anchor = sprites[skySprite].getAnchor(sprites[skySprite].frameModule(skyAnim, animTick % frameCount))) != null) {
            int tileX = skyX;
            boolean leftward = false;
            do {
                if (tileX >= 0) {
                    leftward = true;
                }
                if (tileX < screenWidth && tileX + skyWidth > 0) {
                    sprites[67].paintSprite(backBuffer, 0,
                            tileX + anchor[0] + sprites[skySprite].frameOffsetX(skyAnim, animTick % frameCount),
                            skyY + anchor[1] + sprites[skySprite].frameOffsetY(skyAnim, animTick % frameCount), 0, 0, 0);
                }
            } while ((tileX > 0 || tileX + skyWidth <= screenWidth)
                    && (leftward ? (tileX -= skyWidth) >= -skyWidth : (tileX += skyWidth) <= skyWidth));
        }
        int backdropBottom;
        // The backdrop gets the same treatment as the sky: its bottom is held at or below the far
        // road edge.
        if ((backdropBottom = backdropY + backdropOffsetY) < projY[8]) {
            backdropY = backdropY - backdropBottom + projY[8];
        }
        // Border state carries across rows: each row's far border x becomes the next row's near x,
        // and the prev lane counts detect lane changes.
        int prevLeftLanes = 0;
        int prevRightLanes = 0;
        int leftBorderX = 0;
        int rightBorderX = 0;
        int borderStarted = 0;
        int drawLeftBorder = 0;
        int drawRightBorder = 0;
        int roadSegment = currentSegment;
        fillBottom = viewBottom;
        int clipBottom = viewBottom;
        int clipLeft = viewX - shakeX;
        int clipWidth = viewWidth;
        int clipRight = clipLeft + clipWidth;
        // Road surface, textured scanline by scanline from the bottom up.
        for (int r = 0; r < 8; r++) {
            boolean leftDrawn = false;
            boolean rightDrawn = false;
            // Rows need both their near and far boundary projected.
            if (projW[r] != 0 && projW[r + 1] != 0) {
                rowClipBottom[r] = clipBottom;
                rowClipX[r] = clipLeft;
                rowClipWidth[r] = clipWidth;
                int nearX = projX[r];
                int nearY = projY[r];
                int nearW = projW[r];
                int nearLane = projH[r];
                int farX = projX[r + 1];
                int farY = projY[r + 1];
                int farW = projW[r + 1];
                int leftLanes = segmentLanes[roadSegment] & 3;
                int rightLanes = segmentLanes[roadSegment] >> 2 & 3;
                int prevSegment;
                if ((prevSegment = roadSegment - 1) < 0) {
                    prevSegment = segmentCount - 1;
                }
                // Lane-count differences from the previous segment. They later shift the near road
                // edge by whole lanes so the road edge follows the change.
                int leftLaneChange = (segmentLanes[prevSegment] & 3) - leftLanes;
                int rightLaneChange = (segmentLanes[prevSegment] >> 2 & 3) - rightLanes;
                int roadNearX;
                int roadFarX;
                int roadNearW;
                int roadFarW;
                // No closed lanes uses the full road, all lanes closed collapses it to zero width
                // at the centre, and otherwise one lane width is trimmed per closed lane. For
                // example nearW 120, 3 lanes and 1 left lane closed give roadNearX = nearX + 40
                // and roadNearW = 80.
                if (leftLanes <= 0 && rightLanes <= 0) {
                    roadNearX = nearX;
                    roadFarX = farX;
                    roadNearW = nearW;
                    roadFarW = farW;
                    rowLeftEdge[r] = -roadHalfWidth;
                    rowRightEdge[r] = roadHalfWidth;
                } else if (leftLanes + rightLanes >= laneCount) {
                    roadNearX = nearX + (nearW >> 1);
                    roadFarX = farX + (farW >> 1);
                    roadNearW = 0;
                    roadFarW = 0;
                } else {
                    int nearLaneW = nearW / laneCount;
                    int farLaneW = farW / laneCount;
                    int nearCut = nearLaneW * leftLanes;
                    int farCut = farLaneW * leftLanes;
                    roadNearX = nearX + nearCut;
                    roadNearW = nearW - (nearCut + nearLaneW * rightLanes);
                    roadFarX = farX + farCut;
                    roadFarW = farW - (farCut + farLaneW * rightLanes);
                    rowLeftEdge[r] = -roadHalfWidth + laneWidth * leftLanes;
                    rowRightEdge[r] = roadHalfWidth - laneWidth * rightLanes;
                }
                // A change in lane layout restarts the border outline from the new road edge.
                if (leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
                    borderStarted = 0;
                }
                prevLeftLanes = leftLanes;
                prevRightLanes = rightLanes;
                if (nearY >= viewTop && farY <= viewBottom) {
                    int depth;
                    int fog;
                    if ((depth = rowDepth[r]) > fogStart) {
                        fog = (depth - fogStart << 8) / (8192 - fogStart);
                    } else {
                        fog = 0;
                    }
                    // A far end lower on screen than the near end means the road drops behind a
                    // crest. No scanlines are drawn, and the clip bottom is lowered to just below
                    // nearY for this and later rows.
                    if (nearY < farY) {
                        if (nearY < clipBottom) {
                            clipBottom = nearY + 1;
                        }
                        rowClipBottom[r] = clipBottom;
                    } else if (nearY >= farY) {
                        // Scanlines start at nearY but no lower than just above fillBottom and the
                        // view bottom, so nearer road is not overdrawn.
                        int y = nearY;
                        if (nearY >= fillBottom) {
                            y = fillBottom - 1;
                        } else if (y >= viewBottom) {
                            y = viewBottom - 1;
                        }
                        if (farY < viewTop) {
                            farY = viewTop;
                        }
                        if (y >= farY && rowClipWidth[r] > 0) {
                            // Side colours alternate by segment parity between regionData entries
                            // 0 and 1 of each side's region, then blend toward groundFogColor by
                            // the fog amount.
                            int leftColor = (roadSegment & 1) == 0 ? regionData[edgeLeftIndex[roadSegment] << 3]
                                    : regionData[(edgeLeftIndex[roadSegment] << 3) + 1];
                            int rightColor = (roadSegment & 1) == 0 ? regionData[edgeRightIndex[roadSegment] << 3]
                                    : regionData[(edgeRightIndex[roadSegment] << 3) + 1];
                            int leftShade = blendColor(groundFogColor, leftColor, fog);
                            int rightShade = blendColor(groundFogColor, rightColor, fog);
                            // Borders are drawn only when bits 6-7 of the segment's border byte
                            // are 01.
                            if ((segmentBorders[roadSegment] & 0xc0) == 64) {
                                int border = segmentBorders[roadSegment] & 0xf;
                                int borderColor;
                                // 0xFF00FF marks a transparent border colour.
                                if (((borderColor = borderColors[border][roadSegment & 1]) & 0xffffff) != 16711935) {
                                    borderColor = blendColor(sideFogColor, borderColor, fog);
                                }
                                int borderWidth = borderWidths[border];
                                int farScale = rowScale[r + 1];
                                // On the first bordered row the near border x starts from the road
                                // edge plus the border width at this row's scale. Later rows reuse
                                // the previous far x so the outline stays continuous.
                                if (borderStarted == 0) {
                                    drawLeftBorder = 0;
                                    drawRightBorder = 0;
                                    byte sides = borderSides[border];
                                    int nearBorderW = GameCanvas.fixedToInt(borderWidth * rowScale[r]);
                                    if ((sides & 1) != 0) {
                                        leftBorderX = roadNearX - nearBorderW;
                                        drawLeftBorder = 1;
                                    }
                                    if ((sides & 2) != 0) {
                                        rightBorderX = roadNearX + roadNearW + nearBorderW;
                                        drawRightBorder = 1;
                                    }
                                    borderStarted = 1;
                                }
                                int farBorderW = GameCanvas.fixedToInt(borderWidth * farScale);
                                int leftLimit = 0;
                                if (drawLeftBorder != 0) {
                                    int oldX = leftBorderX;
                                    int newX;
                                    leftBorderX = newX = roadFarX - farBorderW - 1;
                                    int cornerY = nearY;
                                    int fillX;
                                    int triY;
                                    int innerX;
                                    // The border moves right going up the screen. If its near end
                                    // lies left of the clip, the y where the edge crosses clipLeft
                                    // is interpolated and the start is clamped there, leaving a
                                    // rectangle below the triangle.
                                    if (newX > oldX) {
                                        if (oldX < clipLeft) {
                                            cornerY = farY + (nearY - farY) * (clipLeft - newX) / (oldX - newX) + 1;
                                            oldX = clipLeft;
                                        }
                                        cornerY--;
                                        fillX = oldX;
                                        triY = cornerY;
                                        innerX = newX;
                                    } else {
                                        if (newX < clipLeft) {
                                            newX = clipLeft;
                                        }
                                        fillX = newX;
                                        triY = farY;
                                        innerX = oldX;
                                    }
                                    int max;
                                    // Side fill extends 32 pixels past the road edge so it tucks
                                    // under the road scanlines; nothing is drawn if that reaches
                                    // no further than the clip's left edge.
                                    if ((max = Math.max(roadNearX + 32, roadFarX + 32)) > clipLeft) {
                                        if ((borderColor & 0xffffff) != 16711935) {
                                            backBuffer.setColor(borderColor);
                                            if (innerX > clipLeft) {
                                                clipToVisible(clipLeft, farY, innerX - clipLeft, nearY - farY);
                                            }
                                        }
                                        backBuffer.setColor(rightShade);
                                        if (innerX > clipLeft) {
                                            fillClippedTriangles(innerX, cornerY, newX, farY, oldX, triY);
                                            if (cornerY != nearY) {
                                                clipToVisible(fillX, cornerY, innerX - fillX, nearY - cornerY);
                                            }
                                        }
                                        if (max > innerX) {
                                            clipToVisible(innerX, farY, max - innerX, nearY - farY);
                                        }
                                    }
                                    leftDrawn = true;
                                    // Remembered so the right side's fill does not reach left of
                                    // the road's left edge.
                                    leftLimit = Math.max(roadNearX, roadFarX);
                                }
                                if (drawRightBorder != 0) {
                                    int oldX = rightBorderX;
                                    int newX;
                                    rightBorderX = newX = roadFarX + roadFarW + farBorderW;
                                    int cornerY = nearY;
                                    int outerX;
                                    int innerX;
                                    int triY;
                                    // Mirror of the left case: the border moves left going up,
                                    // with the crossing y interpolated against clipRight.
                                    if (newX < oldX) {
                                        if (oldX > clipRight) {
                                            cornerY = farY + (nearY - farY) * (clipRight - newX) / (oldX - newX) + 1;
                                            oldX = clipRight;
                                        }
                                        cornerY--;
                                        outerX = oldX;
                                        innerX = newX;
                                        triY = cornerY;
                                    } else {
                                        if (newX > clipRight) {
                                            newX = clipRight;
                                        }
                                        outerX = newX;
                                        innerX = oldX;
                                        triY = farY;
                                    }
                                    int min;
                                    if ((min = Math.min(roadNearX + roadNearW - 32, roadFarX + roadFarW - 32)) < clipRight) {
                                        if ((borderColor & 0xffffff) != 16711935) {
                                            backBuffer.setColor(borderColor);
                                            if (innerX < clipRight) {
                                                clipToVisible(innerX, farY, clipRight - innerX, nearY - farY);
                                            }
                                        }
                                        backBuffer.setColor(leftShade);
                                        if (innerX < clipRight) {
                                            fillClippedTriangles(innerX, cornerY, newX, farY, oldX, triY);
                                            if (cornerY != nearY) {
                                                clipToVisible(newX, cornerY, outerX - innerX, nearY - cornerY);
                                            }
                                        }
                                        if (min < innerX) {
                                            // Side fill for the right border is kept from reaching
                                            // left of the road's left edge.
                                            if (min < leftLimit) {
                                                min = leftLimit;
                                            }
                                            clipToVisible(min, farY, innerX - min, nearY - farY);
                                        }
                                    }
                                    rightDrawn = true;
                                }
                            }
                            int nearLeft = roadNearX;
                            int farLeft = roadFarX;
                            int edgeX = roadNearX;
                            int edgeW = roadNearW;
                            // Lanes reopened since the previous segment move the near left edge
                            // inward by whole projected lanes; the right change only narrows the
                            // edge width.
                            if (leftLaneChange != 0) {
                                int shift = leftLaneChange * nearLane;
                                nearLeft += shift;
                                edgeX += shift;
                                edgeW -= shift;
                            }
                            if (rightLaneChange != 0) {
                                edgeW -= rightLaneChange * nearLane;
                            }
                            fillEdges(true, rightDrawn, edgeX, roadFarX, edgeW, roadFarW, nearY, farY, clipLeft, clipRight, leftShade);
                            fillEdges(leftDrawn, true, edgeX, roadFarX, edgeW, roadFarW, nearY, farY, clipLeft, clipRight, rightShade);
                            // Per-scanline steps in 16.16 fixed point from near to far. The
                            // denominator is negative because farY lies above nearY, so
                            // subtracting each step while y decreases moves toward the far end.
                            int stepX = (farLeft - nearLeft << 16) / (farY - nearY - 1);
                            int stepW = (farW - nearW << 16) / (farY - nearY - 1);
                            // Starting values are advanced to the actual first scanline, since y
                            // may have been clamped above nearY.
                            int lineX = (nearLeft << 16) + (y - nearY) * stepX;
                            int lineW = (nearW << 16) + (y - nearY) * stepW;
                            int stepEdgeW = (roadFarW - edgeW << 16) / (farY - nearY - 1);
                            int lineEdgeW = (edgeW << 16) + (y - nearY) * stepEdgeW;
                            int stepRoadX = (roadFarX - roadNearX << 16) / (farY - nearY - 1);
                            int lineRoadX = (roadNearX << 16) + (y - nearY) * stepRoadX;
                            int stepRoadW = (roadFarW - roadNearW << 16) / (farY - nearY - 1);
                            int lineRoadW = (roadNearW << 16) + (y - nearY) * stepRoadW;
                            if (leftLanes + rightLanes < laneCount) {
                                // Strip index is (width - 50) >> 6 plus one, capped at the last
                                // image. Width 200 gives 150 >> 6 = 2, then 3 if more than three
                                // images exist, while width 40 gives -1 + 1 = 0.
                                Image[] images = roadStrips[segmentTexture[rowSegment[r]]];
                                while (y >= farY) {
                                    int level = lineW >> 16;
                                    level -= 50;
                                    int strip;
                                    if ((strip = level >> 6) < images.length - 1) {
                                        strip++;
                                    } else if (strip >= images.length) {
                                        strip = images.length - 1;
                                    }
                                    // The texture is twice the image width. When the scanline is
                                    // narrower, the source window is centred by half the margin,
                                    // then offset past closed left lanes and any lane-change
                                    // shift.
                                    int halfWidth = images[strip].getWidth() << 16;
                                    int textureWidth = halfWidth << 1;
                                    int rowWidth = lineW;
                                    int margin = textureWidth - rowWidth;
                                    int laneW = rowWidth / laneCount;
                                    if (margin < 0) {
                                        margin = 0;
                                    }
                                    int drawX = lineX >> 16;
                                    int srcX = (margin >> 1) + laneW * leftLanes + (lineX - lineRoadX);
                                    int srcW = textureWidth - (margin + laneW * (leftLanes + rightLanes) + (lineRoadW - lineEdgeW));
                                    int srcLeft = srcX >> 16;
                                    int width = srcW >> 16;
                                    int fullW = textureWidth >> 16;
                                    int halfW = halfWidth >> 16;
                                    int overflowLeft;
                                    // Part of the scanline left of the row's clip is cut by
                                    // advancing the source start and shortening the width; the
                                    // right overflow only shortens.
                                    if ((overflowLeft = drawX - rowClipX[r]) < 0) {
                                        width += overflowLeft;
                                        srcLeft -= overflowLeft;
                                        drawX = rowClipX[r];
                                    }
                                    int overflowRight;
                                    if ((overflowRight = rowClipX[r] + rowClipWidth[r] - (drawX + width)) < 0) {
                                        width += overflowRight;
                                    }
                                    if (width > 0) {
                                        // The strip image holds one half; the other half is drawn mirrored.
                                        if (srcLeft < halfW) {
                                            // In drawRegion, transform 0 draws unmirrored,
                                            // transform 2 is Sprite.TRANS_MIRROR, and anchor 20 is
                                            // Graphics.TOP | Graphics.LEFT.
                                            backBuffer.drawRegion(images[strip], srcLeft, 0, halfW - srcLeft, 1, 0, drawX, y, 20);
                                        }
                                        if (srcLeft + width > halfW) {
                                            backBuffer.drawRegion(images[strip], fullW - srcLeft - width, 0, srcLeft + width - halfW, 1, 2,
                                                    drawX - srcLeft + halfW, y, 20);
                                        }
                                    }
                                    y--;
                                    lineX -= stepX;
                                    lineW -= stepW;
                                    lineRoadX -= stepRoadX;
                                    lineRoadW -= stepRoadW;
                                    lineEdgeW -= stepEdgeW;
                                }
                                // The next row's scanlines begin just above the last line drawn
                                // here.
                                fillBottom = y + 1;
                            } else {
                                // With every lane closed no texture is drawn; the row still claims
                                // the space down to its far edge.
                                fillBottom = farY;
                            }
                        }
                    }
                }
                roadSegment++;
                if (roadSegment >= segmentCount) {
                    roadSegment = 0;
                }
                // Bit 5 on the next segment restarts the border outline there.
                if ((segmentBorders[roadSegment] & 0x20) != 0) {
                    borderStarted = 0;
                }
            } else {
                roadSegment++;
                if (roadSegment >= segmentCount) {
                    roadSegment = 0;
                }
            }
        }
        // Stored for the next frame's initial clip.
        rowClipX[8] = clipLeft;
        rowClipWidth[8] = clipWidth;
        // Rain drops, skipped once a covered segment is reached.
        if (raining) {
            drops: for (int drop = 0; drop < dropCount; drop++) {
                // Frames cycle 0, 1, 2 each frame and only 0 and 1 are drawn, so each drop is
                // hidden one frame in three. Reaching a covered segment ends the whole loop, so
                // later drops do not advance their frames either.
                if (dropFrame[drop] < 2) {
                    short dropRowIndex = dropRow[drop];
                    int dropSegment = rowSegment[dropRowIndex];
                    for (int slot = 0; slot < objectsPerSegment; slot++) {
                        int object = segmentObjects[dropSegment * objectsPerSegment + slot];
                        if ((object >> 28 & 0xf) == 3) {
                            if ((object >> 16 & 0xff & 1) != 0) {
                                break drops;
                            }
                        }
                    }
                    int depth;
                    // Drop position is the row origin plus its direction times dropDepth. Drops at
                    // or behind the camera are skipped.
                    if ((depth = GameCanvas.fixedToInt(rowDirY[dropRowIndex] * dropDepth[drop]) + rowDepth[dropRowIndex]) <= 0) {
                        continue;
                    }
                    int x = 120 + (GameCanvas.fixedToInt(rowDirX[dropRowIndex] * dropDepth[drop]) + dropX[drop] + rowX[dropRowIndex])
                            * focalLength / depth;
                    int dropHeight = GameCanvas.fixedToInt(rowDirZ[dropRowIndex] * dropDepth[drop]) + rowHeight[dropRowIndex];
                    int y = horizonY - dropHeight * focalLength / depth;
                    sprites[3].paintFrame(backBuffer, 4, dropFrame[drop], x, y, 0, 0, 0);
                }
                dropFrame[drop] = (short) ((dropFrame[drop] + 1) % 3);
            }
        }
        // Backdrops and opponents are queued into the per-row entity lists before the far-to-near
        // pass draws them.
        insertSorted(backdropA);
        for (int n = 0; n < opponents.length; n++) {
            insertSorted(opponents[n]);
        }
        insertSorted(backdropB);
        insertSorted(backdropC);
        // Lateral drift between rows 0 and 3, scaled down by 10, bends the outer end of each speed
        // line.
        speedLineShift = (rowX[3] - rowX[0]) / 10;
        // Rows back to front: start line, track objects and entities.
        for (int r = 7; r >= 0; r--) {
            // Each row's objects are clipped to the height recorded by the road pass, so anything
            // behind a crest is cut off.
            setViewClip(0, 0, 240, rowClipBottom[r]);
            int rowSeg = rowSegment[r];
            int depth;
            int fog;
            if ((depth = rowDepth[r]) > fogStart) {
                fog = (depth - fogStart << 8) / (8192 - fogStart);
            } else {
                fog = 0;
            }
            int lineColor = 12303813;
            if (fog > 0) {
                lineColor = blendColor(sideFogColor, lineColor, fog);
            }
            // Segment 0 is the start line: two triangles span the row's near edge and a point 30
            // units further along the row.
            if (rowSeg == 0 && depth > 10) {
                int leftX;
                int rightX = (leftX = projX[r]) + projW[r];
                int baseY = projY[r];
                int left = rowX[r] - roadHalfWidth;
                int right = rowX[r] + roadHalfWidth;
                int lineDepth;
                if ((lineDepth = GameCanvas.fixedToInt(rowDirY[r] * 30) + rowDepth[r]) == 0) {
                    lineDepth = 1;
                }
                int scale = (focalLength << 12) / lineDepth;
                int x1 = 120 + GameCanvas.fixedToInt(left * scale);
                int x2 = 120 + GameCanvas.fixedToInt(right * scale);
                int lineY = horizonY - GameCanvas.fixedToInt(rowHeight[r] * scale);
                backBuffer.setColor(lineColor);
                fillClippedTriangles(leftX, baseY, x1, lineY, x2, lineY);
                fillClippedTriangles(leftX, baseY, x2, lineY, rightX, lineY);
            }
            for (int slot = 0; slot < objectsPerSegment; slot++) {
                int object;
                if ((object = segmentObjects[rowSeg * objectsPerSegment + slot]) != 0) {
                    if ((object >> 28 & 0xf) == 3 && r <= 8) {
                        boolean startFlag = (object >> 16 & 0xff & 2) != 0;
                        boolean covered = (object >> 16 & 0xff & 1) != 0;
                        boolean overrideDist = (object >> 16 & 0xff & 8) != 0;
                        boolean noShadow = (object >> 16 & 0xff & 0x10) != 0;
                        // A covered object on the player's segment stops rain immediately and
                        // resets rainCounter.
                        if (covered && player.segment == rowSeg) {
                            raining = false;
                            rainCounter = 0;
                        }
                        drawTrackObject(object & 0xffff, r, objectParams[rowSeg * objectsPerSegment + slot],
                                objectParamsB[rowSeg * objectsPerSegment + slot], startFlag, overrideDist, noShadow);
                    }
                    if ((object >> 28 & 0xf) == 1) {
                        int tile = object & 0xffff;
                        int type = trackTiles[stageIndex][areaIndex][tile * 9];
                        int lapRef = trackTiles[stageIndex][areaIndex][tile * 9 + 3];
                        int paramA = trackTiles[stageIndex][areaIndex][tile * 9 + 5];
                        int paramB = trackTiles[stageIndex][areaIndex][tile * 9 + 6];
                        int state = trackTiles[stageIndex][areaIndex][tile * 9 + 7];
                        // In the farthest row, a tile with lap reference -2 in state 1 or 2 is
                        // reset to 0 so it shows again.
                        if (r == 7 && lapRef == -2 && (state == 1 || state == 2)) {
                            trackTiles[stageIndex][areaIndex][tile * 9 + 7] = 0;
                            state = 0;
                        }
                        // In the farthest row, while state 3 is inactive, health from 30 up to but
                        // not including 100 restores a hidden type-3 tile to state 0. Any other
                        // health hides it with state 3.
                        if (type == 3 && !isStateActive(3, true) && r == 7) {
                            if (healthPercent >= 30 && healthPercent < 100 || type != 3) {
                                if (state == 3) {
                                    trackTiles[stageIndex][areaIndex][tile * 9 + 7] = 0;
                                    state = 0;
                                }
                            } else {
                                trackTiles[stageIndex][areaIndex][tile * 9 + 7] = 3;
                                state = 3;
                            }
                        }
                        // A negative lap reference shows the tile on every lap. Otherwise the tile
                        // shows only on the player's lap, or on the next lap when rowSeg is at
                        // most r and rowSegment[1] is not below rowSegment[7].
                        if (lapRef < 0 || (rowSeg <= r && rowSegment[1] >= rowSegment[7] ? lapRef == player.lap + 1 : lapRef == player.lap)) {
                            int model = trackTiles[stageIndex][areaIndex][tile * 9 + 1];
                            int modelId = model & 0xffff;
                            if (state == 0) {
                                // Exceptions from drawing the model are caught, so one tile cannot
                                // end the frame.
                                try {
                                    drawTrackObject(modelId, r, paramA, paramB, false, false, false);
                                } catch (Exception e) {
                                    new StringBuffer().append("Track_drawF3dObj() ").append(e.getMessage()).toString();
                                }
                            } else if (state == 2) {
                                int anim = 0;
                                if (type == 3) {
                                    anim = 1;
                                }
                                int animLength = sprites[77].frameCount(anim);
                                if (trackTiles[stageIndex][areaIndex][tile * 9 + 8] >= animLength) {
                                    trackTiles[stageIndex][areaIndex][tile * 9 + 7] = 1;
                                    trackTiles[stageIndex][areaIndex][tile * 9 + 8] = 0;
                                } else {
                                    sprites[77].paintFrame(backBuffer, anim, trackTiles[stageIndex][areaIndex][tile * 9 + 8],
                                            player.screenX, player.screenY - 20, 0, 0, 0);
                                    trackTiles[stageIndex][areaIndex][tile * 9 + 8]++;
                                }
                            }
                        }
                    }
                    // Type-10 objects arm a trigger while the player is on that segment and within
                    // the race laps.
                    if ((object >> 28 & 0xf) == 10 && player.segment == rowSeg && player.lap <= totalLaps) {
                        int id = object & 0xffff;
                        triggerId = id;
                        triggerTimer = 10000;
                    }
                }
            }
            // Entities queued for this row are drawn after its objects, in the order insertSorted
            // left them.
            if (r <= 8) {
                Entity[] entities = rowEntities[r];
                short count = rowEntityCount[r];
                for (int n = 0; n < count; n++) {
                    entities[n].draw();
                }
            }
        }
        setViewClip(0, 0, 240, 300);
        // Speed lines.
        if ((player.speed >= toAngleFixed(210) || player.boostLevel > 3) && !paused) {
            intersectClip(1, 1, viewWidth - 2, viewHeight - 2);
            for (int n = 0; n < 10; n++) {
                int odd;
                if ((odd = n % 2 == 1 ? 1 : 0) == 0 || player.boostTime != 0) {
                    int angle = speedLines[n][0];
                    int dirX = GameCanvas.sin(GameCanvas.quarterTurn - angle) << 4;
                    int dirY = GameCanvas.sin(speedLines[n][0]) << 4;
                    int length = (60 + speedLines[n][1]) / 10;
                    int color;
                    if (speedLines[n][0] >= 624 && speedLines[n][0] <= 1416) {
                        color = player.boostTime != 0 && odd != 0 ? 16740864 : speedLineColorA;
                    } else {
                        color = player.boostTime != 0 && odd != 0 ? 16733184 : speedLineColorB;
                    }
                    backBuffer.setColor(color);
                    // Each line runs from radius 20 around (120, 160) out to a length of (60 +
                    // offset) / 10, with its outer end shifted by speedLineShift.
                    backBuffer.drawLine(120 + GameCanvas.fixedToInt(dirX * 20), 160 + GameCanvas.fixedToInt(dirY * 20),
                            120 + speedLineShift + GameCanvas.fixedToInt(dirX * length),
                            160 + GameCanvas.fixedToInt(dirY * length));
                }
            }
            // Restores the full-screen clip after the inset used for the lines.
            backBuffer.setClip(0, 0, screenWidth, screenHeight);
        }
    }
}
