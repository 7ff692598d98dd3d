/*
 * Keeps the state for a single stage, all in static fields, and offers three routines. loadTrack2
 * reads one stage record from resource "/4" in a fixed byte order, skipping the records of
 * preceding tracks, to fill the per-segment arrays. It then loads sprite slots from "/10" and
 * derives widths and scale factors from one sprite's bounds. buildFrames turns palette rows copied
 * from loadedImage into one-pixel-tall shaded images, one per distance step. clipSegment cuts a
 * triangle against an x range and queues the pieces through appendCommand into commandBuffer.
 * loadTrack2 must run first, because buildFrames divides by headerValues[5].
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

	/**
	 * Multiplied by trackLength in loadTrack2 to give marginY.
	 */
	static int animTiming;
	
	/**
	 * Count of 4-byte header records that loadTrack2 skips.
	 */
	private static int effectCount;
	
	static boolean paused, soundOn;
	
	static byte[][] levelData;
	
	static SpriteSheet[] sprites;
	
	/**
	 * Row scratch buffer for buildFrames; it must hold at least 1241 ints, since the largest cell
	 * (x = 2482) writes 2482 >> 1 entries.
	 */
	private static int[] pixelBuffer;
	
	static SpriteSheet activeSheet;
	
	static int stageIndex;
	
	/**
	 * Selects the bonusEntries row whose first value picks the tint used by buildFrames.
	 */
	private static int currentRow;
	
	/**
	 * Number of track records that loadTrack2 skips before reading the wanted one.
	 */
	private static int channelCount;
	
	private static int eventCount;
	/**
	 * eventTimes, byteBuffer and eventPairs are parallel arrays indexed by event; they are
	 * allocated only when eventCount > 0, otherwise the previous arrays stay.
	 */
	private static int[] eventTimes;
	private static byte[] byteBuffer;
	private static int[][] eventPairs;
	
	private static int regionCount;
	/**
	 * Eight ints per region: two coordinates, then six unsigned bytes.
	 */
	static int[] regionData;
	
	private static int sampleCount;
	
	private static int scrollOffset;
	
	/**
	 * Six ints per queued triangle (x1,y1,x2,y2,x3,y3), and commandCount of them are filled.
	 * Nothing checks capacity, and one clipSegment call can add up to three triangles.
	 */
	private static int[] commandBuffer; 
	private static int commandCount; 
	
	/**
	 * One value per track segment; segments outside every range read from the file stay 0.
	 */
	private static byte[] channelMap;

		
	/**
	 * Writes at slot commandCount*6, so callers must reset commandCount themselves. With swapped
	 * set, each pair is stored as (y, x): point (1,2) becomes 2,1. This lets a caller clip along y
	 * by passing transposed coordinates and still get normal output.
	 */
	private static void appendCommand( int x1, int y1, int x2, int y2, int x3, int y3, boolean swapped ) {
		int index = commandCount * 6;


		if ( swapped ) {
			commandBuffer[ index ] = y1;
			commandBuffer[ index + 1 ] = x1;

			commandBuffer[ index + 2 ] = y2;
			commandBuffer[ index + 3 ] = x2;

			commandBuffer[ index + 4 ] = y3;
			commandBuffer[ index + 5 ] = x3;
		} else {
			commandBuffer[ index ] = x1;
			commandBuffer[ index + 1 ] = y1;

			commandBuffer[ index + 2 ] = x2;
			commandBuffer[ index + 3 ] = y2;

			commandBuffer[ index + 4 ] = x3;
			commandBuffer[ index + 5 ] = y3;
		}
		
		// advance to next command
		++commandCount;
	}


	/**
	 * Returns true only when all three x values lie in [minX, maxX), meaning the caller keeps the
	 * triangle as is. Otherwise it returns false, after appending clipped pieces when the triangle
	 * crosses the range and appending nothing when it lies wholly outside.
	 */
	private static boolean clipSegment( int x1, int y1, int x2, int y2, int x3, int y3, int minX, int maxX, boolean swapped ) {
		// check horizontal bounds
		boolean visible = ( x1 >= minX && x2 >= minX && x3 >= minX && x1 < maxX && x2 < maxX && x3 < maxX )
				? false : true;

		// entirely inside the range: nothing to clip
		if ( !visible )
			return true;

		// sort points by descending x
		int jtemp, ktemp;
		
		// Three compare-swaps sort the vertices so that x1 >= x2 >= x3, keeping each y with its x.
		// Example: x = (1,5,3) becomes (5,1,3) at the second swap and (5,3,1) at the third.
		if ( x3 > x2 ) {
			jtemp = x3;
			x3 = x2;
			x2 = jtemp;

			ktemp = y3;
			y3 = y2;
			y2 = ktemp;
		}

		if ( x2 > x1 ) {
			jtemp = x2;
			x2 = x1;
			x1 = jtemp;

			ktemp = y2;
			y2 = y1;
			y1 = ktemp;
		}

		if ( x3 > x2 ) {
			jtemp = x3;
			x3 = x2;
			x2 = jtemp;

			ktemp = y3;
			y3 = y2;
			y2 = ktemp;
		}

		// compute new geometry.
		if ( x1 != x3 && x1 >= minX && x3 < maxX ) {

			// compute intersection points with the left edge.
			int ly1 = -1;
			int ly2 = -1;
			int ly3 = -1;
			// Edge 1-3 always crosses the left edge here; the second crossing lies on edge 1-2 if
			// x2 is also left of minX, otherwise on edge 2-3.
			if ( x3 < minX ) {
				// Linear interpolation of y at x = minX. Example: (10,0) to (-10,20) with minX 0
				// gives 0 + (20*-10)/-20 = 10.
				ly2 = y1 + ( ( y3 - y1 ) * ( minX - x1 ) ) / ( x3 - x1 );

				if ( x2 < minX )
					ly1 = y1 + ( ( y2 - y1 ) * ( minX - x1 ) ) / ( x2 - x1 );
				else
					ly3 = y2 + ( ( y3 - y2 ) * ( minX - x2 ) ) / ( x3 - x2 );
			}

			// same as above, but for the right edge.
			int ry1 = -1;
			int ry2 = -1;
			int ry3 = -1;
			// The right-edge crossings evaluate y at maxX - 1, the last column inside the range.
			if ( x1 >= maxX ) {
				ry2 = y1 + ( ( y3 - y1 ) * ( maxX - x1 - 1 ) ) / ( x3 - x1 );

				if ( x2 >= maxX )
					ry3 = y2 + ( ( y3 - y2 ) * ( maxX - 1 - x2 ) ) / ( x3 - x2 );
				else
					ry1 = y1 + ( ( y2 - y1 ) * ( maxX - 1 - x1 ) ) / ( x2 - x1 );
			}


			// now assemble the polys (into sets of triangles)
			if ( x3 < minX ) {

				// left-most tri
				if ( x1 >= maxX ) {

					// Both ends stick out, with x2 left: the part inside is a quad, split into two
					// triangles.
					if ( x2 < minX ) {
                                                appendCommand( minX,   ly1,
							     minX,   ly2,
							     maxX, ry1, 
							     swapped );

                                                appendCommand( maxX,   ry2,
							     minX,   ly2,
							     maxX, ry1, 
							     swapped );

                                        } else if ( x2 >= maxX ) {
                                                // Both ends stick out, with x2 right: again a quad
                                                // made of two triangles.
                                                appendCommand( minX,   ly3,
							     minX,   ly2,
							     maxX, ry3, 
							     swapped );

                                                appendCommand( minX,   ly2,
							     maxX, ry2,
							     maxX, ry3, 
							     swapped );

                                        } else {
                                                // Both ends stick out and x2 is inside: the clipped
                                                // shape is a pentagon, emitted as three triangles.
                                                appendCommand( x2, y2,
							     minX, ly3,
							     maxX,  ry1, 
							     swapped );

                                                appendCommand( minX,   ly3,
							     minX,   ly2,
							     maxX, ry1, 
							     swapped );

                                                appendCommand( minX,   ly2,
							     maxX, ry2,
							     maxX, ry1, 
							     swapped );
                                        }
                                } else if ( x2 < minX ) {
                                        // Only the left side is cut and x2 is outside: one
                                        // triangle remains, with its apex at (x1, y1).
                                        appendCommand( minX,   ly1,
							     minX,   ly2,
							     x1, y1,
							     swapped );

                                } else {
                                        // Only the left side is cut and x2 is inside: the
                                        // remaining quad becomes two triangles sharing the edge
                                        // from (minX, ly3) to (x1, y1).
                                        appendCommand( minX,   ly3,
							     minX,   ly2,
							     x1, y1, 
							     swapped );

                                        appendCommand( minX,   ly3,
							     x2, y2,
							     x1, y1, 
							     swapped );
                                }
                } else {

			// right-most tri
			if ( x1 >= maxX ) {
				// Only the right side is cut: one triangle if x2 is also past maxX, otherwise a
				// quad split in two.
				if ( x2 >= maxX ) {
					appendCommand( maxX, ry3,
								 maxX,   ry2,
								 x3, y3, 
								 swapped );
				} else {
					appendCommand( maxX, ry2,
								 maxX, ry1,
								 x3, y3, 
								 swapped );

					appendCommand( maxX, ry1,
								 x2, y2,
								 x3, y3, 
								 swapped );
				}
			} else {
			System.out.println( "x3 >= min && x1 < max" );
			}
		}

		// this segment has been clipped and the resultant polygons added.
		return false;
		}

		// Reached when every vertex has the same x, or when the triangle lies fully left of minX
		// or fully at or right of maxX; nothing is appended.
		return false;
	}
	
	private static void buildFrames(int layerIndex)
	{
		int xStart, xStep, xEnd ;
		int scaleShade;
		// Palette rows must be copied out before the image is released; the reference is then
		// cleared and a collection requested.
		copyImageRows( loadedImage, paletteData, 0, 64 , 0, 0, 64, 16);
		loadedImage = null;
		System.gc();
	
		int data[] = paletteData;
		int pixels[] = pixelBuffer;
		Image dest[] = frameImages[layerIndex];
		// Divisor for flipDepth, so a zero in headerValues[5] throws ArithmeticException.
		int step = headerValues[5];

		xStart = 50;

		// for each cell
		int cellIndex = 0;
		int flipDepth = 0;
		
		// Cells sit at x = 50, 114, … 2482, giving 39 images, so dest must have at least 39
		// entries.
		for(int x = xStart; x <= 2500; x += 64) {
			
		int pulloutTopR = 0;
		int pulloutGradient = 0;
		// Tint colour and weight depend on bonusEntries[currentRow][0]. For 0xc2 the weight falls
		// from 32 at x = 50 to 0 at x = 400. For 0xc6 it rises from 0 at x = 450 to (2032<<8)/2050
		// = 253 at x = 2482. Any other value gives weight 0.
		if(bonusEntries[currentRow][0] == 0xc2)
		{
			pulloutTopR = 0xffff00;
			if(x <= 400)
				pulloutGradient = ((x - 400) << 5) / (400 - 750);
		}
		else if(bonusEntries[currentRow][0] == 0xc6)
		{
			pulloutTopR = 0x02322c;
			if(x >= 450)
				pulloutGradient = ((x - 450) << 8) / (2500 - 450);
		}
		// Brightness offset: +64 at x = 50 falling to 0 at 400, 0 between 400 and 450, then down
		// to -126 at x = 2482.
		if(x >= 450)
			scaleShade = -(((x - 450) << 7) / (2500 - 450));
		else
		if(x <= 400)
			scaleShade = ((x - 400) << 6) / (400 - 750);
		else
			scaleShade = 0;
		xEnd = x;
		// Nearer cells (small x) get a larger xStep; for x = 50, xStep is 5120 and flipDepth is
		// 76800/step. Its remainder mod 16 picks the palette row.
		xStep = 256000 / xEnd;
		flipDepth = xStep * 15;
		flipDepth /= step;
		int first = flipDepth % 16;
		int rowPixels[] = pixels;
		int pulloutGradient_f = pulloutGradient;
		int pulloutTopR_f = pulloutTopR;
		int startRow = first;
		int pixelWidth_f = xEnd >> 1;
		// The 8.8 fixed-point palette step. Over xEnd/2 pixels it covers about 0x4000 >> 8 = 64
		// entries, so every image spans one full 64-entry row. Example: x = 50 gives 25 pixels ×
		// 655 = 16375, ending at entry 63.
		int stepV = 0x8000 / xEnd;
                //第一次进入这个函数时，xEnd为50，最后一次为2500
              
                    for(int v = 0; v < 1; v += 1)
                    {
                    int row_v;
                    // Wraps the row index into 0..15 by repeated subtraction.
                    for(row_v = startRow + v; row_v >= 16; row_v -= 16);
                    // Start of the chosen 64-entry row, shifted left 8 for the fixed-point
                    // fraction.
                    int vStart = row_v * 64 << 8;
                    int vPos = v * xEnd >> 1;
                    
                    for(int pixelDistance = 0; pixelDistance < pixelWidth_f; pixelDistance++)
                    {
                    int dataVal = data[vStart >> 8];
                    // blend with the next palette entry unless at the end of a 64-entry row
                    if(((vStart >> 8) + 1) % 64 != 0)
                    {
                        int dataVal2 = data[(vStart >> 8) + 1];
                        // The low 8 bits of vStart, the fraction between two entries, serve as the
                        // blend weight.
                        dataVal = blendColor(dataVal2, dataVal, vStart & 255);
                    }
                    dataVal = blendColor(pulloutTopR_f, dataVal, pulloutGradient_f);
                    dataVal = brighten(dataVal, scaleShade);
                    rowPixels[vPos + pixelDistance] = dataVal;
                    
                    vStart += stepV;
                }

		}
		// Each image is xEnd/2 pixels wide and one pixel tall, taken from the start of
		// pixelBuffer, which is reused for the next cell.
		dest[cellIndex++] = GameCanvas.createImage(pixelBuffer, xEnd >> 1, 1, false);
		}

	}
	
	private static void loadTrack2() {
		try {
			// Every read below advances one sequential stream, so each discarded read or skip is
			// needed to stay aligned with the file layout.
			GameCanvas.openResource("/4");

			GameCanvas.selectEntry(stageIndex);
			headerValues = new int[17];
			headerValues[8] = GameCanvas.readByte() & 255;
			headerValues[9] = readColor();
			headerValues[10] = readColor();
			readColor();
			headerValues[11] = readColor();
			headerValues[12] = readColor();
			headerValues[13] = readColor();
			headerValues[14] = readColor();
			
			dimThreshold = GameCanvas.readShort();
			// levelCount == 1 takes headerValues[2..3] from the second byte pair instead of the
			// first.
			if (levelCount == 1) {
				GameCanvas.skip(2);
				headerValues[2] = readSignedByte();
				headerValues[3] = readSignedByte();
			} else {
				headerValues[2] = readSignedByte();
				headerValues[3] = readSignedByte();
				GameCanvas.skip(2);
			}
			headerValues[4] = GameCanvas.readShort();
			headerValues[5] = GameCanvas.readShort();
			headerValues[6] = GameCanvas.readShort();
			headerValues[7] = GameCanvas.readShort();
			dayCount = GameCanvas.readShort();
			height = GameCanvas.readShort();
			originX = readColor();
			originY = readColor();
			// cellCount is the high nibble (0..15) of a byte. A value of 0 makes the next division
			// throw, which the catch below swallows. Example: dayCount 100 and cellCount 4 give
			// cellWidth 50 and cellOffset -75, the centre of the first cell in -100..100.
			cellCount = (byte) (((byte) GameCanvas.readByte() & 240) >> 4);
			cellWidth = (dayCount << 1) / cellCount;
			cellOffset = -dayCount + cellWidth / 2;
			borderColor = readColor();
			clipTop = readColor();
			readColor();
			readColor();
			readColor();
			readColor();
			readColor();

			GameCanvas.readShort();
			GameCanvas.readShort();
			GameCanvas.readShort();
			GameCanvas.readShort();

			GameCanvas.skip(6);
			headerValues[15] = readColor();
			headerValues[16] = readColor();

			effectCount = GameCanvas.readByte() & 0xff;
			if ( effectCount != 0 ) {
				for ( int h = 0; h < effectCount; ++h )
					GameCanvas.skip( 4 );
			}
			GameCanvas.readShort();
			bankA = GameCanvas.readByte() & 255;
			bankB = GameCanvas.readByte() & 255;
			bankC = GameCanvas.readByte() & 255;
			eventCount = GameCanvas.readShort();

			if (eventCount > 0) {
				eventTimes = new int[eventCount];
				byteBuffer = new byte[eventCount];
				eventPairs = new int[eventCount][2];
				for (int i2 = 0; i2 < eventCount; i2++) {
					eventTimes[i2] = GameCanvas.readShort();
					byteBuffer[i2] = (byte) GameCanvas.readByte();
					for (int j5 = 0; j5 < 2; j5++) {
						eventPairs[i2][j5] = readColor();
					}
				}
			}

			regionCount = GameCanvas.readByte() & 255;
			if (regionCount > 0) {
				// With levelCount == 1 the second coordinate pair replaces the first; otherwise
				// the second pair is read and dropped.
				regionData = new int[regionCount << 3];
				for (int j2 = 0; j2 < regionCount; j2++) {
					regionData[j2 << 3] = readColor();
					regionData[(j2 << 3) + 1] = readColor();
					if (levelCount == 1) {
						regionData[j2 << 3] = readColor();
						regionData[(j2 << 3) + 1] = readColor();
					} else {
						readColor();
						readColor();
					}
					regionData[(j2 << 3) + 2] = GameCanvas.readByte() & 255;
					regionData[(j2 << 3) + 3] = GameCanvas.readByte() & 255;
					regionData[(j2 << 3) + 4] = GameCanvas.readByte() & 255;
					regionData[(j2 << 3) + 5] = GameCanvas.readByte() & 255;
					regionData[(j2 << 3) + 6] = GameCanvas.readByte() & 255;
					regionData[(j2 << 3) + 7] = GameCanvas.readByte() & 255;
				}

			}

			sampleCount = GameCanvas.readShort();
			if (sampleCount > 0) {
				flagBytes = new byte[sampleCount];
				attrShorts = new short[sampleCount];
				for (int k2 = 0; k2 < sampleCount; k2++) {
					flagBytes[k2] = (byte) GameCanvas.readByte();
					attrShorts[k2] = (short) GameCanvas.readShort();
				}
			}

			// skip the data of the preceding tracks
			for ( int track = 0; track < channelCount; ++track ) {
				// A skipped track takes 4 header bytes plus 8 + trackLength × (6 + 2 ×
				// objectsPerSegment) bytes. Example: 100 segments with 4 objects each gives 8 +
				// 1400 = 1408 bytes.
				trackLength = GameCanvas.readShort();
				objectsPerSegment = GameCanvas.readByte() & 0xff;
				GameCanvas.readByte();

				GameCanvas.skip( 8 + trackLength * ( 3 + ( objectsPerSegment << 1 ) + 1 + 1 + 1 ) );
			}

			trackLength = GameCanvas.readShort();
			marginY = animTiming * trackLength;

			objectsPerSegment = GameCanvas.readByte() & 255;
			// Two bytes are read; only the second is kept.
			objectsPerSegment = GameCanvas.readByte() & 255;
			firstTrack = headerValues[0] = GameCanvas.readByte() & 255;
			hudLayerIndex = headerValues[1] = GameCanvas.readByte() & 255;
			carX = carOffset = readSignedShort();

			int repeats = GameCanvas.readByte() & 255;

			channelMap = new byte[ trackLength  ];
			//从文件中导入channelMap这个数组
			
			for ( int arrayInit = 0; arrayInit < trackLength; ++arrayInit )
				channelMap[ arrayInit ] = 0;

			// Each range fills begin..end inclusive; later ranges overwrite earlier ones. An end
			// of trackLength or more throws and ends loading through the catch.
			for ( int set = 0; set < repeats; ++set ) {
				byte val = (byte)GameCanvas.readByte();
                                int begin = GameCanvas.readShort();
				int end = GameCanvas.readShort();
				GameCanvas.readByte();

				for ( int arrayFill = begin; arrayFill <= end; ++arrayFill )
					channelMap[ arrayFill ] = val;
			}

			hitCounts = new int[trackLength];
			hitTables = new int[trackLength];
			itemFlags = new byte[trackLength];
			for (int i3 = 0; i3 < trackLength; i3++) {
				int l40 = GameCanvas.readByte();
				// Converts the unsigned byte to signed, so 200 becomes -56.
				if (l40 > 127) {
					l40 -= 256;
				}
				// degrees to angle units
				hitCounts[i3] = (l40 * GameCanvas.circleSteps) / 360;

				int j40 = GameCanvas.readShort();
				// Bits 7..11 form a signed 5-bit value (-16..15) and bits 0..6 go to itemFlags.
				// Example: 0x0F85 yields 31, hence -1, and flags 5.
				int shiftedVal = j40 >> 7 & 0x1f;
				if (shiftedVal > 15) {
					shiftedVal -= 32;
				}
				hitTables[i3] = (shiftedVal * GameCanvas.circleSteps) / 360;
				itemFlags[i3] = (byte) (j40 & 0x7f);
			}

			for (int i3 = 0; i3 < trackLength; i3++) {
				readSignedByte();
			}

			GameCanvas.skip(1);
			// Count of shorts to skip.
			int unk_i4 = readSignedShort();
			if (unk_i4 > 0) {
				GameCanvas.skip(unk_i4 << 1);
			}

			edgeLeftIndex = new int[trackLength];
			edgeRightIndex = new int[trackLength];

			for ( int externalKeyA = 0;externalKeyA < trackLength; ++externalKeyA) {
				edgeLeftIndex[ externalKeyA ] = GameCanvas.readByte() & 0xff;
				edgeRightIndex[ externalKeyA ] = GameCanvas.readByte() & 0xff;

			}
			pairBytes = new byte[ trackLength << 1 ];
			for ( int externalKeyB = 0; externalKeyB < trackLength; ++externalKeyB) {
				pairBytes[ externalKeyB << 1 ] = (byte) GameCanvas.readByte();
				pairBytes[ ( externalKeyB << 1 ) + 1 ] = (byte) GameCanvas.readByte();
			}

			objectIds = new int[ trackLength * objectsPerSegment ];
			objectParams = new short[ trackLength * objectsPerSegment ];
			objectParamsB = new short[ trackLength * objectsPerSegment ];
			frameLoaded = new boolean[373];

			// Object records fill the free slots of segment passes / objectsPerSegment; with 4
			// slots, record 9 belongs to segment 2. A zero id takes only 4 bytes, while other
			// records carry 5 more bytes. frameLoaded is indexed by the low 16 bits, so ids of 373
			// or more throw.
			for (int passes = 0; passes < objectIds.length; passes++) {
				int val = GameCanvas.readInt();
				int trackIndex = passes / objectsPerSegment;

				if ( val != 0 ) {
					// objects of another area are skipped
					if ( ( ( val >> 28 ) & 0xf ) == 1 && areaIndex != ( ( val >> 24 ) & 0xf ) ) {
						GameCanvas.skip( 5 );
						continue;
					}

					// find next empty slot
					for ( int item = 0; item < objectsPerSegment; ++item ) {
						if ( objectIds[ ( trackIndex * objectsPerSegment ) + item ] == 0 ) {
							objectIds[ ( trackIndex * objectsPerSegment ) + item ] = val;

							// only load one of the following if this isnt a tile object
							if ( ( ( val >> 28 ) & 0xf ) != 10 ) {
								frameLoaded[ val & 0xffff ] = true;

								objectParams[ ( trackIndex * objectsPerSegment ) + item ] = (short) GameCanvas.readShort();
								objectParamsB[ ( trackIndex * objectsPerSegment ) + item] = (short) GameCanvas.readShort();

								GameCanvas.skip( 1 );

								break;
							}
						}
						else if ( item == ( objectsPerSegment - 1 ) ) {
							GameCanvas.skip( 5 );
						}
					}
				}
			}
			
			itemLayerA = new byte[trackLength];
			for (int k = 0; k < trackLength; k++) {
				itemLayerA[k] = (byte) GameCanvas.readByte();
			}
			colorBytes = new byte[trackLength];
			for (int l = 0; l < trackLength; l++) {
				colorBytes[l] = (byte) GameCanvas.readByte();
			}
			
			// Shape lists of count × 4 signed shorts are read only to advance the stream.
			int l4 = GameCanvas.readByte() & 255;

			if ( l4 > 0 ) {
				short aastmp1[][] = new short[l4][];
				for (int i6 = 0; i6 < l4; i6++) {
					aastmp1[i6] = new short[(GameCanvas.readByte() & 255) << 2];
					for (int j6 = 0; j6 < aastmp1[i6].length; j6++) {
						aastmp1[i6][j6] = (short) readSignedShort();
					}

				}
			}

			l4 = GameCanvas.readShort();
			if (l4 > 0) {
				GameCanvas.skip(l4 << 2);
			}

			currentSprite = GameCanvas.readByte() & 255;
			
			endIndex = GameCanvas.readByte() & 255;

			markerCount = readSignedShort();

			endFrame = (currentSprite + 1);
			baseY = readSignedShort();
			int m = readSignedShort();
			if (m > 0) {
				// Reads four shorts per step, so m counts shorts rounded up to a multiple of 4: m
				// = 6 reads 8.
				for (int n = 0; n < m; n += 4) {
					readSignedShort();
					readSignedShort();
					readSignedShort();
					readSignedShort();
				}
			}

			int k5 = readSignedShort();
			if (k5 > 0) {
				for (int l5 = 0; l5 < k5; l5 += 4) {
					readSignedShort();
					readSignedShort();
					readSignedShort();
					readSignedShort();
				}
			}
			GameCanvas.closeResource();

			// load the sprites in
			GameCanvas.openResource( "/10" );

			// These four slots must be loaded before sprites[currentSprite] is read below.
			loadSpriteSlot( currentSprite, false );
			loadSpriteSlot( endFrame, false );

			loadSpriteSlot( firstTrack, false );
			loadSpriteSlot( hudLayerIndex, false );

			GameCanvas.closeResource();

			// xMin, yMin, xMax, yMax
			int[] aabb = new int[ 4 ];
			SpriteSheet layer = sprites[ currentSprite ];
			layer.getBounds( aabb, endIndex, 0, 0, 0, false );

			// spanWidth and trackWidth both hold the bounds width; offsetX holds the height.
			spanWidth = aabb[ 2 ] - aabb[ 0 ];
			offsetX = aabb[ 3 ] - aabb[ 1 ];

			trackWidth = aabb[ 2 ] - aabb[ 0 ];
			offsetY = aabb[ 3 ];

			scrollOffset = 0;
			// Width per degree in 12-bit fixed point: a width of 720 gives (720<<12)/360 = 8192,
			// that is 2.0.
			scaleFactor = ( spanWidth << 12 ) / 360;
			stepY = ( trackWidth << 12 ) / 360;

			// place the stage's tiles into the last free slot of their track
			for (int i3 = 0; i3 < blockTileCounts[stageIndex][areaIndex]; i3++) {
				// Each block tile record is nine ints; entry 4 is the segment and entry 1 the
				// frame id.
				int tileTrack = blockTiles[stageIndex][areaIndex][i3 * 9 + 4];
				int tileId = blockTiles[stageIndex][areaIndex][i3 * 9 + 1];
				frameLoaded[tileId & 0xffff] = true;
				// The type nibble is 1 and the low bits hold the tile index, so tile 2 gets
				// 0x10000002.
				int marker = 0x10000000 + i3;
				// Takes the last slot whose type is not 1, overwriting any object there. If every
				// slot holds type 1, the tile is not placed.
				for (int i6 = objectsPerSegment - 1; i6 >= 0; i6--) {
					int j6 = objectIds[tileTrack * objectsPerSegment + i6];
					if ((j6 >> 28 & 0xf) != 1) {
						objectIds[tileTrack * objectsPerSegment + i6] = marker;
						break;
					}
				}
			}
			return;
		} catch (Exception exception) {
			// On failure, fields read before the error keep their new values and the rest keep
			// whatever they held before.
			exception.printStackTrace();
			new StringBuffer().append(exception).append(": loadTrack(").append(stageIndex).append(":").append(channelCount).append(")").toString();
		}
		return;
	}
	
	/**
	 * Seventeen values; [0] and [1] mirror firstTrack and hudLayerIndex, and [5] is buildFrames'
	 * divisor.
	 */
	private static int[] headerValues;
	/**
	 * Equal to 1 selects the alternative field layouts in loadTrack2.
	 */
	static int levelCount;
	private static int[] paletteData;
	private static Image loadedImage;
	private static int dimThreshold;
	/**
	 * Indexed [layer][cell]; buildFrames fills one layer's 39 cells.
	 */
	private static Image frameImages[][];
	static int dayCount;
	static int height;
	private static int originX;
	private static int originY;
	private static int borderColor;
	private static int clipTop;
	static byte cellCount;
	static int cellWidth;
	static int cellOffset;
	static int trackLength;
	static int marginY;
	static int objectsPerSegment;
	static int hitCounts[];
	static int hitTables[];
	static byte itemFlags[];
	static int areaIndex;
	/**
	 * Nine ints per tile; blockTileCounts gives how many records each stage and area holds.
	 */
	static int[][][] blockTiles;// [stage][area][ element ]
	private static int[][] blockTileCounts;
	
	static long randomSeed;
	private static boolean[] frameLoaded;
	static short objectParams[];
        private static short objectParamsB[];
	

	static int edgeLeftIndex[];
	
	static int edgeRightIndex[];
	
	private static byte[] flagBytes;
	
	private static short[] attrShorts;
	/**
	 * trackLength × objectsPerSegment slots. The top nibble is the type; for type 1, bits 24..27
	 * hold the area. Zero marks an empty slot.
	 */
	static int[] objectIds;
	private static byte[] itemLayerA;
	private static byte[] colorBytes;
	/**
	 * Two bytes per segment, at index 2 × segment and 2 × segment + 1.
	 */
	static byte pairBytes[];
	private static int bankA;
	private static int bankB;
	private static int bankC;
	private static int currentSprite;
	private static int endIndex;
	private static int       markerCount	;
	private static int offsetX;
	private static int spanWidth;
	private static int scaleFactor;
	private static int stepY;
	private static int endFrame;
	private static int trackWidth;
	private static int offsetY;
	private static int baseY;
	private static int firstTrack;
	private static int hudLayerIndex;
	private static int carX;
	private static int carOffset;
        
        private static int[][] bonusEntries;

}
