/**
 * Renders frames of 3D drawing commands onto GameCanvas.graphics using fixed-point perspective
 * centred on screen column 120 and row screenOffsetY. drawEffects walks one frame's command list,
 * carrying a running colour and a packed sprite/animation word from command to command. It
 * interpolates each point between two adjacent entries of the position tables, then either
 * projects and draws rectangles, lines and sprites itself or hands triangles to drawQuad through
 * polygonA and the colour and flag slots of polygonState. drawQuad culls and clips a triangle at
 * depth 10, splitting it with a recursive call when one vertex is behind, then fades it by
 * distance and draws it. Projected coordinates, last vertices and last colour persist in static
 * fields between calls, so each call depends on the one before it.
 */
public final class GameScreen extends GameCanvas {

  /**
   * Sources for newly allocated SoundManager players, indexed by the second short of an animated
   * entry command.
   */
  private static SpriteSheet[] cachedLayers;

  // Sprite frame dimensions: [sprite][frame][0] is the width, [1] the height
  static int[][][] costTable;
  // 3D projection distance
  static int focalLength;

  /**
   * drawEffects allocates new players only while worldRow differs from currentSegment.
   */
  private static int currentSegment;
  private static int worldRow;

  // Vertical screen position of the projection centre
  static int screenOffsetY;
  /**
   * Zero makes entry commands (opcode 5) build their packed value from shorts 1 and 2; any other
   * value uses shorts 3 and 4.
   */
  static int levelCount;

  /**
   * Colour that distant triangles flagged 0x200 or 0x80 fade toward.
   */
  private static int shadeTableA;
  /**
   * Colour that all other distant triangles, and all distant rectangles and lines, fade toward.
   */
  private static int scoreLimit;

  /**
   * Number of commands drawEffects runs for each frame index.
   */
  private static short[] frameCmdCounts;
  /**
   * frameCommands[frame][command] is a short array whose element 0 is the opcode; null commands
   * are skipped.
   */
  private static short[][][] frameCommands;
  /**
   * Vertex buffer that drawEffects fills for each triangle: x, depth, height per vertex in slots
   * 0..8.
   */
  private static int[] polygonA = new int[14];
  /**
   * Holds the extra triangle made when one vertex is clipped. It is kept apart from polygonA
   * because the outer call still copies its own linkPtr into lastState after the recursive call
   * returns.
   */
  private static int[] polygonB = new int[14];
  /**
   * Shared input to drawQuad: slot 12 is the base colour and slot 13 the flag bits. It must be set
   * before each call, and the recursive clip call reuses it unchanged.
   */
  private static int[] polygonState = new int[14];
  /**
   * Slots 0..9 hold the previous call's vertices and slot 12 its base colour, so unchanged
   * vertices and colours can skip reprojection and setColor.
   */
  private static int[] lastState = new int[14];

  /**
   * Scratch edge deltas used by drawQuad's clipping: vertex minus the anchor vertex on each of two
   * edges.
   */
  private static int dx1;
  private static int dx2;
  private static int dy1;
  private static int dy2;
  private static int dz1;
  private static int dz2;
  /**
   * Signed distances from an anchor vertex's depth to the near plane at 10. These are the
   * multipliers along each edge.
   */
  private static int clipT;
  private static int t1;
  private static int t2;

  /**
   * Last colour computed by drawQuad, reused when the flag-0x8 branch sets nothing.
   */
  private static int colorValue;
  private static int shadeLevel;

  /**
   * Screen coordinates of the three projected vertices, kept between calls so unchanged vertices
   * are not reprojected.
   */
  private static int sx1;
  private static int sx2;
  private static int sx3;
  private static int sy1;
  private static int sy2;
  private static int sy3;

  /**
   * The entry at index 7, taken modulo 8, selects which of the eight player pools an animated
   * entry uses.
   */
  static int[] levelStats;
  
  /**
   * Per-index x positions; drawEffects interpolates between entries i and i+1.
   */
  static int[] bestTimes;
      
  /**
   * Per-index depths, interpolated the same way as bestTimes.
   */
  static int[] ammoCounts;
  
  /**
   * Per-index heights, interpolated the same way and added to each command's own height offset.
   */
  static int[] healthValues;

  /**
   * Up to eight pools of ten players, each pool allocated on first use.
   */
  private static SoundManager[][] effectObjects;
  /**
   * For each player, the frame index and the animated-entry count within that frame that created
   * it, used to find it again.
   */
  private static int[][][] effectFrames;

  /**
   * Base x used when the frame is drawn mirrored.
   */
  private static int[] effectStates;
  /**
   * Base x used when the frame is drawn unmirrored.
   */
  private static int[] effectDelays;

  /**
   * Blend ratios for flag 0x8: bankA and bankB darken with flags 0x40 and 0x10, bankC lightens
   * with flag 0x20.
   */
  private static int bankA;
  private static int bankB;
  private static int bankC;

  /**
   * Clips the triangle against the near plane (depth 10), projects it and
   * draws it filled, or as a line when flag 0x4 is set.
   *
   * @param linkPtr x, depth and height of the three vertices at 0..8
   */
  private static void drawQuad(int[] linkPtr, boolean calibrateMode, boolean entity_rotation) {
    // Vertex i sits at linkPtr[3i..3i+2] as x, depth, height. Locals y0..y2 are depths and z0..z2
    // are heights, which is the reverse of drawEffects' naming.
    int    x0 = linkPtr[0];
    int    x1 = linkPtr[3];
    int    x2 = linkPtr[6];
    int    y0 = linkPtr[1];
    int    y1 = linkPtr[4];
    int    y2 = linkPtr[7];
    int    z0 = linkPtr[2];
    int    z1 = linkPtr[5];
    int    z2 = linkPtr[8];

    // Cull triangles that are too far away or wholly behind the near plane,
    // then clip the rest against it
    if ( calibrateMode )
    {
        // A triangle is dropped when every vertex is deeper than 8192 or at depth 10 or less, and
        // flags 0x80 and 0x100 lower the far limit to 4096 and 6144.
        if ( (y0 > 8192 && y1 > 8192 && y2 > 8192) ||

             (y0 <= 10 && y1 <= 10 && y2 <= 10) ||

             ( ( (polygonState[13] & 0x80) != 0) && (y0 > 4096 && y1 > 4096 && y2 > 4096) ) ||

             ( ( (polygonState[13] & 0x100) != 0) && (y0 > 6144 && y1 > 6144 && y2 > 6144) ) )
        {
            return;
        }

        // The pair cases are tested first. When two vertices are in front of depth 10, both move
        // onto the plane along their edges to the third vertex, and the shape stays a triangle.
        if ( (polygonState[13] & 0x1000) == 0 && (polygonState[13] & 0x400) == 0 )
        {
        // Example: v0 at x 0, depth 0 and v2 at x 100, depth 100 give a slope of 4096 (1.0 in
        // 12-bit fixed point). clipT is -90, so x0 becomes 100 - 90 = 10, the edge point at depth
        // 10.
        if ( y0 < 10 && y1 < 10 )
        {
            dx1 = x0 - x2;
            dx2 = x1 - x2;

            dy1 = y0 - y2;
            dy2 = y1 - y2;

            dz1 = z0 - z2;
            dz2 = z1 - z2;
            clipT = 10 - y2;

            // The slope is taken in 12-bit fixed point before multiplying and shifting back. dy1
            // cannot be zero here because fully near triangles were culled, so the anchor lies
            // deeper than 10.
            x0 = x2 + (((dx1 << 12) / dy1 * clipT) >> 12);
            x1 = x2 + (((dx2 << 12) / dy2 * clipT) >> 12);

            z0 = z2 + (((dz1 << 12) / dy1 * clipT) >> 12);
            z1 = z2 + (((dz2 << 12) / dy2 * clipT) >> 12);
            y0 = y1 = 10;
        }
        else
        if ( y1 < 10 && y2 < 10 )
        {
            dx1 = x1 - x0;
            dx2 = x2 - x0;
            dy1 = y1 - y0;
            dy2 = y2 - y0;

            dz1 = z1 - z0;
            dz2 = z2 - z0;
            clipT = 10 - y0;
            x1 = x0 + (((dx1 << 12) / dy1 * clipT) >> 12);
            x2 = x0 + (((dx2 << 12) / dy2 * clipT) >> 12);

            z1 = z0 + (((dz1 << 12) / dy1 * clipT) >> 12);
            z2 = z0 + (((dz2 << 12) / dy2 * clipT) >> 12);
            y1 = y2 = 10;
        }
        else
        if ( y0 < 10 && y2 < 10 )
        {
            dx1 = x0 - x1;
            dx2 = x2 - x1;

            dy1 = y0 - y1;
            dy2 = y2 - y1;

            dz1 = z0 - z1;
            dz2 = z2 - z1;
            clipT = 10 - y1;

            x0 = x1 + (((dx1 << 12) / dy1 * clipT) >> 12);
            x2 = x1 + (((dx2 << 12) / dy2 * clipT) >> 12);

            z0 = z1 + (((dz1 << 12) / dy1 * clipT) >> 12);
            z2 = z1 + (((dz2 << 12) / dy2 * clipT) >> 12);
            y0 = y2 = 10;
        }
        else
        if ( y0 < 10 )
        {
            // With a single near vertex the visible part is a quad, so it is split into two
            // triangles. One goes through polygonB and a recursive call, the other continues in
            // this call.
            dx1 = x1 - x0;
            dx2 = x2 - x0;

            dy1 = y1 - y0;
            dy2 = y2 - y0;

            dz1 = z1 - z0;
            dz2 = z2 - z0;
            t1 = 10 - y1;
            t2 = 10 - y2;
            // polygonB[0..2] is the depth-10 point on edge v0–v1 and polygonB[3..5] the depth-10
            // point on edge v0–v2; the far vertex v2 completes that triangle.
            polygonB[0] = x1 + (((dx1 << 12) / dy1 * t1) >> 12);
            polygonB[3] = x2 + (((dx2 << 12) / dy2 * t2) >> 12);
            polygonB[6] = x2;

            polygonB[2] = z1 + (((dz1 << 12) / dy1 * t1) >> 12);
            polygonB[5] = z2 + (((dz2 << 12) / dy2 * t2) >> 12);
            polygonB[8] = z2;

            polygonB[1] = polygonB[4] = 10;
            polygonB[7] = y2;
            polygonB[12] = linkPtr[12];

            // The near vertex is replaced by the first clipped point. This call then draws (P01,
            // v1, v2), which together with the recursive (P01, P02, v2) covers the clipped quad.
            x0 = polygonB[0];
            y0 = polygonB[1];
            z0 = polygonB[2];

            // calibrateMode false keeps the recursion from culling or clipping again. It
            // overwrites lastState and the cached screen coordinates, which this call then
            // compares against.
            drawQuad(polygonB, false, entity_rotation);
        }
        else
        if ( y1 < 10 )
        {
            dx1 = x0 - x1;
            dx2 = x2 - x1;

            dy1 = y0 - y1;
            dy2 = y2 - y1;

            dz1 = z0 - z1;
            dz2 = z2 - z1;
            t1 = 10 - y0;
            t2 = 10 - y2;

            polygonB[0] = x0 + (((dx1 << 12) / dy1 * t1) >> 12);
            polygonB[3] = x2 + (((dx2 << 12) / dy2 * t2) >> 12);
            polygonB[6] = x2;

            polygonB[2] = z0 + (((dz1 << 12) / dy1 * t1) >> 12);
            polygonB[5] = z2 + (((dz2 << 12) / dy2 * t2) >> 12);
            polygonB[8] = z2;

            polygonB[1] = polygonB[4] = 10;
            polygonB[7] = y2;
            polygonB[12] = linkPtr[12];
            x1  = polygonB[0];
            y1  = polygonB[1];
            z1  = polygonB[2];

            drawQuad(polygonB, false, entity_rotation);
        }
        else
        if ( y2 < 10 )
        {
            dx1 = x0 - x2;
            dx2 = x1 - x2;

            dy1 = y0 - y2;
            dy2 = y1 - y2;

            dz1 = z0 - z2;
            dz2 = z1 - z2;
            t1 = 10 - y0;
            t2 = 10 - y1;

            polygonB[0] = x0 + (((dx1 << 12) / dy1 * t1) >> 12);
            polygonB[3] = x1 + (((dx2 << 12) / dy2 * t2) >> 12);
            polygonB[6] = x1;

            polygonB[2] = z0 + (((dz1 << 12) / dy1 * t1) >> 12);
            polygonB[5] = z1 + (((dz2 << 12) / dy2 * t2) >> 12);
            polygonB[8] = z1;

            polygonB[1] = polygonB[4] = 10;
            polygonB[7] = y1;
            polygonB[12] = linkPtr[12];
            x2  = polygonB[0];
            y2  = polygonB[1];
            z2  = polygonB[2];

            drawQuad(polygonB, false, entity_rotation);
        }
        }
        else
        {
            // For flags 0x1000 and 0x400 no interpolation is done: depths below 10 are only raised
            // to 10.
            if ( y0 < 10 )
                y0 = 10;

            if ( y2 < 10 )
                y1 = y2 = 10;
        }
    }

    // Triangles flagged 0x1000 or 0x400 leave here, after culling, without being coloured or
    // drawn.
    if ( (polygonState[13] & 0x1000) != 0 )
    {
        return;
    }
    else
    if ( (polygonState[13] & 0x400) != 0 )
    {
        return;
    }

    // Shade by the farthest vertex
    int      yb    = Math.max(y0, y1);
    int      ya    = Math.max(yb, y2);

    // A result of 0 means no fading is applied.
    shadeLevel = dimRatio(ya);

    //
    // Set color and optimize
    //
    if (polygonState[12] != lastState[12] || shadeLevel != 0 ||  (polygonState[13] & 0x8) != 0)
    {
      // Flag 0x8 blends the base colour toward black (0x40), white (0x20) or black (0x10), checked
      // in that order. With 0x8 but none of those bits, colorValue keeps its previous value.
      if ( (polygonState[13] & 0x8) != 0 )
      {
        if ( (polygonState[13] & 0x40) != 0 )
            colorValue = blendColor(polygonState[12], 0x000000, bankA);
        else
        if ( (polygonState[13] & 0x20) != 0 )
            colorValue = blendColor(polygonState[12], 0x00FFFFFF, bankC);
        else
        if ( (polygonState[13] & 0x10) != 0 )
            colorValue = blendColor(polygonState[12], 0x000000, bankB);
      }
      else
          colorValue = polygonState[12];
      if (shadeLevel != 0)
      {
        // Flags 0x200 or 0x80 fade toward shadeTableA; all others fade toward scoreLimit.
        if ((polygonState[13] & 0x200) != 0 || (polygonState[13] & 0x80) != 0)
            colorValue  = blendColor(shadeTableA, colorValue, shadeLevel);
        else
            colorValue  = blendColor(scoreLimit, colorValue, shadeLevel);
      }

      // Recording the base colour lets the next triangle with the same colour, no fade and no flag
      // 0x8 skip setColor. That relies on nothing else changing the graphics colour in between.
      lastState[12] = polygonState[12];
      GameCanvas.graphics.setColor(colorValue);
    }
    
    //
    // Project only the vertices that changed since the last call
    //
    if (x0 != lastState[0] || y0 != lastState[1])
        sx1 = 120 + ((x0 * focalLength) / y0);

    // Heights grow up the screen, hence the subtraction. For example, with focalLength 200 a
    // vertex at height 50 and depth 100 lands 100 rows above screenOffsetY, and one at x 50 lands
    // in column 220.
    if (z0 != lastState[2] || y0 != lastState[1])
        sy1 = screenOffsetY - ((z0 * focalLength) / y0);

    if (x1 != lastState[3] || y1 != lastState[4])
        sx2 = 120 + ((x1 * focalLength) / y1);

    if (z1 != lastState[5] || y1 != lastState[4])
        sy2 = screenOffsetY - ((z1 * focalLength) / y1);

    // The third vertex is only needed for filled triangles
    if ( (polygonState[13] & 0x4) == 0 )
    {
        if (x2 != lastState[6] || y2 != lastState[7])
            sx3 = 120 + ((x2 * focalLength) / y2);

        if (z2 != lastState[8] || y2 != lastState[7])
            sy3 = screenOffsetY - ((z2 * focalLength) / y2);
    }
  
    // In line mode only the first two vertices are projected and joined.
    if ( (polygonState[13] & 0x04) != 0 )
      GameCanvas.graphics.drawLine(sx1, sy1, sx2, sy2);
    else
      fillTriangle(sx1, sy1, sx2, sy2, sx3, sy3);

    // Remember the vertices just drawn
    for (int i = 0; i < 10; i++)
    {
      // Slots 0..9 are copied from the raw linkPtr, so the next call's comparisons are made
      // against this call's input values.
      lastState[i] = linkPtr[i];
    }
  }    
  
  /**
   * Runs the drawing commands of one frame: colours, rectangles, triangles,
   * sprites, lines and animation entries.
   *
   * @param  effectSlot         index of the frame whose commands are drawn
   * @param  sphereEffectIndex  index into the position tables
   * @param  cam_z              horizontal offset
   * @param  ptr_to_cam_z       vertical offset
   * @param  playAnim           mirror the frame horizontally
   */
  private static void drawEffects(int effectSlot, int sphereEffectIndex, int cam_z,
      int ptr_to_cam_z, boolean playAnim, boolean patch,
      boolean sphereEffectIsPlayer) {
    // color and packed start at zero and carry over from one command to the next within the frame.
    // sndCount numbers the animated entries met so far, so (frame, count) names one entry.
    int color = 0;
    int packed = 0;
    int sndCount = 0;
    
    for (int j = 0; j < frameCmdCounts[effectSlot]; j++) {// For each command
      short effectCmd[];
          
      if ((effectCmd = frameCommands[effectSlot][j]) != null) {
        // Elements 1..3 are red, green and blue; for example 255, 128, 0 gives 0xFF8000.
        if (effectCmd[0] == 0 || effectCmd[0] == 7) {
          // ..get the color constant
          color = effectCmd[3] + (effectCmd[2] << 8) + (effectCmd[1] << 16);
        } else if (effectCmd[0] == 1) {
          // rectangle spanned by two points
          int x0;
          int x1;
          
          // Each point's table values are interpolated by its fraction out of 1024. For example,
          // entries 100 and 300 with fraction 512 give 100 - (-200 × 512)/1024 = 200. Mirroring
          // flips the signs of cam_z and the command offset and uses effectStates in place of
          // effectDelays.
          if (playAnim) {
            x0 = (effectStates[sphereEffectIndex]) - cam_z - effectCmd[2]
                + bestTimes[sphereEffectIndex] - ((bestTimes[sphereEffectIndex]
                - bestTimes[sphereEffectIndex + 1]) * effectCmd[3]) / 1024;
            x1 = (effectStates[sphereEffectIndex]) - cam_z - effectCmd[5]
                + bestTimes[sphereEffectIndex] - ((bestTimes[sphereEffectIndex]
                - bestTimes[sphereEffectIndex + 1]) * effectCmd[6]) / 1024;
          } else {
            x0 = effectDelays[sphereEffectIndex] + cam_z + effectCmd[2]
                + bestTimes[sphereEffectIndex] - ((bestTimes[sphereEffectIndex]
                - bestTimes[sphereEffectIndex + 1]) * effectCmd[3]) / 1024;
            x1 = effectDelays[sphereEffectIndex] + cam_z + effectCmd[5]
                + bestTimes[sphereEffectIndex] - ((bestTimes[sphereEffectIndex]
                - bestTimes[sphereEffectIndex + 1]) * effectCmd[6]) / 1024;
          }
          
          
          try {
            // Both corners take their depth from the first point's fraction, so the rectangle
            // faces the viewer squarely.
            int z = ammoCounts[sphereEffectIndex] - (ammoCounts[sphereEffectIndex]
                - ammoCounts[sphereEffectIndex + 1]) * effectCmd[3] / 1024;
            // A depth of zero or below is skipped, which also keeps the division below from
            // dividing by zero.
            if (z << 12 < 1) {
              continue;
            }
            
            int y0 = effectCmd[4]
                + healthValues[sphereEffectIndex]
                + ptr_to_cam_z - ((healthValues[sphereEffectIndex]
                - healthValues[sphereEffectIndex + 1]) * effectCmd[3]) / 1024;
            int y1 = effectCmd[7]
                + healthValues[sphereEffectIndex]
                + ptr_to_cam_z - ((healthValues[sphereEffectIndex]
                - healthValues[sphereEffectIndex + 1]) * effectCmd[6]) / 1024;
            
            // d is focalLength/z in 12-bit fixed point. For example, focalLength 200 and z 400
            // give 2048 (0.5), so x 100 maps to column 170.
            int d = (focalLength << 12) / z;
            int sx0 = 120 + ((x0 * d >> 12));
            int sx1 = 120 + ((x1 * d >> 12));
            int sy0 = screenOffsetY - (GameCanvas.fromFixed(y0 * d));
            int sy1 = screenOffsetY - (GameCanvas.fromFixed(y1 * d));

            int w;
            
            // The corners are sorted into a top-left point and an inclusive size; sx0 130 and sx1
            // 110 give width 21 starting at 110.
            if (sx0 < sx1) {
              w = sx1 - sx0 + 1;
            } else {
              w = sx0 - sx1 + 1;
              sx0 = sx1;
            }
            
            int h;            

            if (sy0 < sy1) {
              h = sy1 - sy0 + 1;
            } else {
              h = sy0 - sy1 + 1;
              sy0 = sy1;
            }
            
            // Fade the color with distance
            int n = dimRatio(z);
            if (n != 0) {
              // The faded value is stored back into color, so later commands in this frame start
              // from it until the next colour command.
              color = blendColor(scoreLimit, color, n);
            }
            GameCanvas.graphics.setColor(color);
            
            // Receives the sorted top-left corner and inclusive width and height.
            clipToVisible(sx0, sy0, w, h);            
          } catch (Exception e) {
            // Any exception abandons only this rectangle; its message is read and discarded.
            e.getMessage();
          }
        } else if (effectCmd[0] == 2) { //triangle
          
          // Get starting coordinates
          int x0;
          int x1;
          int x2;
          
          // Flag 0x2000 anchors the triangle to the camera offset alone, leaving out the per-index
          // base x.
          if ((effectCmd[1] & 0x2000) == 0) {
            x0 = x1 = x2 = playAnim ? (effectStates[sphereEffectIndex])
                - cam_z : effectDelays[sphereEffectIndex] + cam_z;
          } else {
            x0 = x1 = x2 = playAnim ? -cam_z : cam_z;
          }

          // Get x, depth and height of each vertex
          Integer yy0;
          Integer zz0;
          Integer yy1;
          Integer zz1;
          Integer yy2;
          Integer zz2;

          if (playAnim) {
            x0 += (-effectCmd[2] + bestTimes[sphereEffectIndex]
                - ((bestTimes[sphereEffectIndex]
                - bestTimes[sphereEffectIndex + 1]) * effectCmd[3]) / 1024);
            x1 += (-effectCmd[5] + bestTimes[sphereEffectIndex]
                - ((bestTimes[sphereEffectIndex]
                - bestTimes[sphereEffectIndex + 1]) * effectCmd[6]) / 1024);
            x2 += (-effectCmd[8] + bestTimes[sphereEffectIndex]
                - ((bestTimes[sphereEffectIndex]
                - bestTimes[sphereEffectIndex + 1]) * effectCmd[9]) / 1024);

            // yy values are depths taken from ammoCounts and zz values are heights taken from
            // healthValues, each interpolated with its own vertex's fraction.
            yy0 = new Integer(ammoCounts[sphereEffectIndex]
                - (ammoCounts[sphereEffectIndex] - ammoCounts[sphereEffectIndex + 1]) * effectCmd[3] / 1024);
            yy1 = new Integer(ammoCounts[sphereEffectIndex]
                - (ammoCounts[sphereEffectIndex] - ammoCounts[sphereEffectIndex + 1]) * effectCmd[6] / 1024);
            yy2 = new Integer(ammoCounts[sphereEffectIndex]
                - (ammoCounts[sphereEffectIndex] - ammoCounts[sphereEffectIndex + 1]) * effectCmd[9] / 1024);

            zz0 = new Integer(effectCmd[4]
                                     + healthValues[sphereEffectIndex]
                                     + ptr_to_cam_z - (((healthValues[sphereEffectIndex]
                                     - healthValues[sphereEffectIndex + 1]) * effectCmd[3])) / 1024);
            zz1 = new Integer(effectCmd[7]
                                     + healthValues[sphereEffectIndex]
                                     + ptr_to_cam_z - (((healthValues[sphereEffectIndex]
                                     - healthValues[sphereEffectIndex + 1]) * effectCmd[6])) / 1024);
            zz2 = new Integer(effectCmd[10]
                                     + healthValues[sphereEffectIndex]
                                     + ptr_to_cam_z - (((healthValues[sphereEffectIndex]
                                     - healthValues[sphereEffectIndex + 1]) * effectCmd[9])) / 1024);
          } else {
            x0 += (effectCmd[2] + bestTimes[sphereEffectIndex]
                - ((bestTimes[sphereEffectIndex]
                - bestTimes[sphereEffectIndex + 1]) * effectCmd[3]) / 1024);
            x1 += (effectCmd[5] + bestTimes[sphereEffectIndex]
                - ((bestTimes[sphereEffectIndex]
                - bestTimes[sphereEffectIndex + 1]) * effectCmd[6]) / 1024);
            x2 += (effectCmd[8] + bestTimes[sphereEffectIndex]
                - ((bestTimes[sphereEffectIndex]
                - bestTimes[sphereEffectIndex + 1]) * effectCmd[9]) / 1024);

            yy0 = new Integer(ammoCounts[sphereEffectIndex]
                - (ammoCounts[sphereEffectIndex] - ammoCounts[sphereEffectIndex + 1]) * effectCmd[3] / 1024);
            yy1 = new Integer(ammoCounts[sphereEffectIndex]
                - (ammoCounts[sphereEffectIndex] - ammoCounts[sphereEffectIndex + 1]) * effectCmd[6] / 1024);
            yy2 = new Integer(ammoCounts[sphereEffectIndex]
                - (ammoCounts[sphereEffectIndex] - ammoCounts[sphereEffectIndex + 1]) * effectCmd[9] / 1024);

            zz0 = new Integer( effectCmd[4]
                                     + healthValues[sphereEffectIndex]
                                     + ptr_to_cam_z - ( ( (healthValues[sphereEffectIndex]
                                     - healthValues[sphereEffectIndex + 1]) * effectCmd[3])) / 1024);
            zz1 = new Integer( effectCmd[7]
                                     + healthValues[sphereEffectIndex]
                                     + ptr_to_cam_z - ( ( (healthValues[sphereEffectIndex]
                                     - healthValues[sphereEffectIndex + 1]) * effectCmd[6])) / 1024);
            zz2 = new Integer( effectCmd[10]
                                     + healthValues[sphereEffectIndex]
                                     + ptr_to_cam_z - ( ( (healthValues[sphereEffectIndex]
                                     - healthValues[sphereEffectIndex + 1]) * effectCmd[9])) / 1024);
          }

          int z = yy0.intValue();

          int y0 = zz0.intValue();
          int y1 = zz1.intValue();
          int y2 = zz2.intValue();
              
          // Initialize polygon list
          int clipState = ((effectCmd[1] & 0x1000) == 0 && (effectCmd[1] & 0x400) == 0)
                  ? color : (packed & ~(0x800000));

          // The layout matches drawQuad: x, depth, height for each vertex. Slots 9..11 are filled
          // too, but drawQuad reads only 0..8.
          polygonA[0] = x0;
          polygonA[1] = z;
          polygonA[2] = y0 == 0 ? 0 : y0;
          polygonA[3] = x1;
          polygonA[4] = yy1.intValue();
          polygonA[5] = y1;
          polygonA[6] = x2;
          polygonA[7] = yy2.intValue();
          polygonA[8] = y2;
          polygonA[9] = x0;
          polygonA[10] = z;
          polygonA[11] = effectCmd[10]
                  + healthValues[sphereEffectIndex]
                  + ptr_to_cam_z - ((healthValues[sphereEffectIndex]
                  - healthValues[sphereEffectIndex + 1]) * effectCmd[3]) / 1024;
          
          // drawQuad reads the colour and flags from polygonState rather than from the buffer, so
          // they must be stored before the call.
          polygonState[12] = clipState;
          polygonState[13] = effectCmd[1];
          
          // calibrateMode true makes drawQuad cull by depth and clip at depth 10, so no depth
          // check is needed here.
          drawQuad(polygonA, true, sphereEffectIsPlayer);
          
        } else if (effectCmd[0] == 8) { // sprite
          // Sprite index, frame and flag come from the last packed entry
          int s = packed & 0xFFFF;
          // Masking bit 0x80 out of the upper half moves it into sZIpat. l >> 8 is the top byte of
          // packed, which an animated entry replaces with its player's playback position, so that
          // byte selects the frame.
          int l = (packed >> 16) & 0xFF7F;
          boolean sZIpat = ((packed >> 16) & 0x80) != 0;

          int x0;
          int x1;
          
          int z;
          
          if (playAnim) {
            x0 = (effectStates[sphereEffectIndex]) - cam_z - effectCmd[2]
                + bestTimes[sphereEffectIndex] - ((bestTimes[sphereEffectIndex]
                - bestTimes[sphereEffectIndex + 1]) * effectCmd[3]) / 1024;
            x1 = (effectStates[sphereEffectIndex]) - cam_z - effectCmd[5]
                + bestTimes[sphereEffectIndex] - ((bestTimes[sphereEffectIndex]
                - bestTimes[sphereEffectIndex + 1]) * effectCmd[6]) / 1024;
          } else {
            x0 = effectDelays[sphereEffectIndex] + cam_z + effectCmd[2]
                + bestTimes[sphereEffectIndex] - ((bestTimes[sphereEffectIndex]
                - bestTimes[sphereEffectIndex + 1]) * effectCmd[3]) / 1024;
            x1 = effectDelays[sphereEffectIndex] + cam_z + effectCmd[5]
                + bestTimes[sphereEffectIndex] - ((bestTimes[sphereEffectIndex]
                - bestTimes[sphereEffectIndex + 1]) * effectCmd[6]) / 1024;
          }

          z = ammoCounts[sphereEffectIndex] - (ammoCounts[sphereEffectIndex]
                    - ammoCounts[sphereEffectIndex + 1]) * effectCmd[3] / 1024;
            // A depth of zero or below skips the sprite and avoids dividing by zero.
            if (z << 12 < 1) {
              continue;
            }
          
          {
            int y0s = effectCmd[4]
                + healthValues[sphereEffectIndex]
                + ptr_to_cam_z - ((healthValues[sphereEffectIndex]
                - healthValues[sphereEffectIndex + 1]) * effectCmd[3]) / 1024;
            int y1s = effectCmd[7]
                + healthValues[sphereEffectIndex]
                + ptr_to_cam_z - ((healthValues[sphereEffectIndex]
                - healthValues[sphereEffectIndex + 1]) * effectCmd[6]) / 1024;
            
            int d = (focalLength << 12) / z;
            int sx0 = 120 + ((x0 * d) >> 12);
            int sx1 = 120 + ((x1 * d) >> 12);
            int sy0 = screenOffsetY - (GameCanvas.fromFixed(y0s * d));
            int sy1 = screenOffsetY - (GameCanvas.fromFixed(y1s * d));

            // The scale is projected width over frame width in 12-bit fixed point; 64 pixels over
            // a 32-pixel frame gives 8192 (2.0).
            int fwidth = (Math.abs(sx1 - sx0) << 12)
                / costTable[s + 87][l >> 8][0];
            int fheight;
            
            // Same height at both ends: keep the aspect ratio
            if (effectCmd[4] == effectCmd[7]) {
              // Equal heights at both ends give no usable vertical span, so the horizontal scale
              // is reused.
              fheight = fwidth;
            } else {
            fheight = (Math.abs(sy1 - sy0) << 12)
                / costTable[s + 87][l >> 8][1];
            }
            // Mirrored drawing, unless patch is set, anchors at the right edge and passes 1 as the
            // mirror argument.
            int sx = (((!patch) && (playAnim)) ? Math.max(sx0, sx1) : Math
                .min(sx0, sx1));
            
            try {
              // The same s + 87 index that selects the costTable sizes identifies the sprite.
              drawSpriteCore(
                          (s + 87),
                          fwidth,
                          fheight,
                          sx,
                          sy0,
                          ((!patch) && playAnim) ? 1 : 0,
                          l,
                          sZIpat);

            } catch (Exception e) {
              // A failure skips only this sprite; the message string is built and discarded.
              new StringBuffer().append("Error in paint zoomed sprite!")
                  .append(e.getMessage()).toString();
            }
          }
        } else if (effectCmd[0] == 3) { // line
          // Each end gets its own depth, so the line can recede into the distance.
          int z0 = ammoCounts[sphereEffectIndex] - (ammoCounts[sphereEffectIndex]
              - ammoCounts[sphereEffectIndex + 1]) * effectCmd[3] / 1024;
          int z1 = ammoCounts[sphereEffectIndex] - (ammoCounts[sphereEffectIndex]
              - ammoCounts[sphereEffectIndex + 1]) * effectCmd[6] / 1024;

          // Both ends must lie in front of the viewer; otherwise the line is skipped.
          if (z0 << 12 >= 1 && z1 << 12 >= 1) {
            int x0;
            int x1;

            if (playAnim) {
              x0 = (effectStates[sphereEffectIndex]) - cam_z - effectCmd[2]
                  + bestTimes[sphereEffectIndex] - ((bestTimes[sphereEffectIndex]
                  - bestTimes[sphereEffectIndex + 1]) * effectCmd[3]) / 1024;
              x1 = (effectStates[sphereEffectIndex]) - cam_z - effectCmd[5]
                  + bestTimes[sphereEffectIndex] - ((bestTimes[sphereEffectIndex]
                  - bestTimes[sphereEffectIndex + 1]) * effectCmd[6]) / 1024;
            } else {
              x0 = effectDelays[sphereEffectIndex] + cam_z + effectCmd[2]
                  + bestTimes[sphereEffectIndex] - ((bestTimes[sphereEffectIndex]
                  - bestTimes[sphereEffectIndex + 1]) * effectCmd[3]) / 1024;
              x1 = effectDelays[sphereEffectIndex] + cam_z + effectCmd[5]
                  + bestTimes[sphereEffectIndex] - ((bestTimes[sphereEffectIndex]
                  - bestTimes[sphereEffectIndex + 1]) * effectCmd[6]) / 1024;
            }

            try {
              int y0 = effectCmd[4]
                  + healthValues[sphereEffectIndex]
                  + ptr_to_cam_z - ((healthValues[sphereEffectIndex]
                  - healthValues[sphereEffectIndex + 1]) * effectCmd[3]) / 1024;
              int y1 = effectCmd[7]
                  + healthValues[sphereEffectIndex]
                  + ptr_to_cam_z - ((healthValues[sphereEffectIndex]
                  - healthValues[sphereEffectIndex + 1]) * effectCmd[6]) / 1024;

              // Each end is projected with its own depth
              int d0 = (focalLength << 12) / z0;
              int sx0 = 120 + (x0 * d0 >> 12);
              int sy0 = screenOffsetY - (GameCanvas.fromFixed(y0 * d0));
              int d1 = (focalLength << 12) / z1;
              int sx1 = 120 + (x1 * d1 >> 12);
              int sy1 = screenOffsetY - (GameCanvas.fromFixed(y1 * d1));

              // The fade uses the first end's depth only and is stored back into color, like the
              // rectangle case.
              int n = dimRatio(z0);
              if (n != 0) {
                color = blendColor(scoreLimit, color, n);
              }
              GameCanvas.graphics.setColor(color);
              GameCanvas.graphics.drawLine(sx0, sy0, sx1, sy1);
            } catch (Exception e) {
              e.getMessage();
            }
          }
        } else if (effectCmd[0] == 5) {
          if (levelCount == 0) {            
            // packed holds the sprite index in the low 16 bits and frame and flag bits in the
            // upper half, where the top bit marks an animated entry.
            packed = effectCmd[1] | (effectCmd[2] << 16);
          } else {
            packed = effectCmd[3] | (effectCmd[4] << 16);
          }
          // The top bit marks an animated entry; bits 24..30 select the animation
          if ((packed & 0x80000000) != 0) {
            sndCount++;
            int snd_id = (packed >> 24 & 0x7f);

            // New players are created only for index 7 and only while worldRow differs from
            // currentSegment.
            if (sphereEffectIndex == 7 && worldRow != currentSegment) {
              // Lazily allocate a pool of 10 players
              if (effectObjects[levelStats[sphereEffectIndex]%8] == null) {
                // Each pool is allocated together with its frame table the first time it is
                // chosen.
                effectObjects[levelStats[sphereEffectIndex]%8] = new SoundManager[10];
                effectFrames[levelStats[sphereEffectIndex]%8] = new int[10][2];
              }

              // Find a free player
              int freeIndex;
              for (freeIndex = 0; freeIndex < 10; freeIndex++) {
                if (effectObjects[levelStats[sphereEffectIndex]%8][freeIndex] == null) {
                  break;
                }
              }

              // With all ten slots taken, continue moves on to the next command, so this entry's
              // top byte is not replaced either.
              if (freeIndex == 10) {
                // None left -- ignore
                continue;
              }
  
              // The frame index and entry count record which entry this player belongs to, so the
              // lookup loop below can match it on later calls.
              effectFrames[levelStats[sphereEffectIndex]%8][freeIndex][0] = effectSlot;
              effectFrames[levelStats[sphereEffectIndex]%8][freeIndex][1] = sndCount;
              effectObjects[levelStats[sphereEffectIndex]%8][freeIndex] = new SoundManager();
              // The command's second short picks the player's source layer; selectSound gets the
              // animation id from bits 24..30.
              effectObjects[levelStats[sphereEffectIndex]%8][freeIndex].setSource(cachedLayers[effectCmd[1]]);
              effectObjects[levelStats[sphereEffectIndex]%8][freeIndex].selectSound(snd_id, -1);
            }
            
            // Replace the top byte with the player's current position
            for (int freeIndex = 0; freeIndex < 10; freeIndex++) {
              if ((effectObjects[levelStats[sphereEffectIndex]%8]) == null) {
                continue;
              }
              if ((effectObjects[levelStats[sphereEffectIndex]%8][freeIndex]) == null) {
                continue;
              }
              // The matching player's position replaces the top byte, which also clears the
              // animated bit. For example, position 3 makes the top byte 0x03, and a later sprite
              // command reads it as frame 3.
              if (effectFrames[levelStats[sphereEffectIndex]%8][freeIndex][0] == effectSlot
                    && effectFrames[levelStats[sphereEffectIndex]%8][freeIndex][1] == sndCount) {
                  packed = ((packed & 0x00FFFFFF) | ((effectObjects[levelStats[sphereEffectIndex]%8][freeIndex].
                      getPlaybackPosition()) << 24));
                  break;
              }
            }
          }
        }
      }
    }    
  }

}
