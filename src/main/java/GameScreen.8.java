/*
 * Runs one frame of a pseudo-3D race view. updateRace moves the racers, swaps their places on
 * overtakes, and puts the camera behind the player through viewSegment, viewProgress, viewX,
 * curveAngle and currentPitch. computeSegments then projects ten road segments ahead of that
 * camera into the static row arrays. drawRoad reads those arrays and paints the road from near to
 * far, with fog, borders, mirrored slice images and lane marks. All state is shared through static
 * fields, so computeSegments must run after the camera update and before drawRoad. The row arrays
 * need eleven entries, because index 10 holds the far end of the last segment.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {
    public static boolean enabled = false;

    /* player's car layout table */
    public static final int[] cellTable = {
        3, 7, 5, 
        89, 4, 0x08, 
        0x09
    };

    public static int[] rowCounts;
    public static int selectedIndex;
    public static byte curveDamping;
    public static boolean bonusActive;
    public static int animFrame3;
    public static Image arrowImage;
    public static Image backgroundImage;

    /* lane markings are skipped at level 2 */
    public static int detailLevel;
    public static int gameType;
    public static StringBuffer messageBuffer;

    /* when set, racers no longer swap places */
    public static boolean isOver;
    public static int cameraHeight;
    public static boolean cameraLocked;
    public static int ballX;
    public static int focalLength;
    public static int eyeHeight;
    public static int curveOffset;
    public static int curveAngle;
    public static int currentPitch;
    public static int viewSegment;
    /**
     * Distance into viewSegment. After updateRace it lies in 0..1023, since 1024 is the length of
     * one segment here.
     */
    public static int viewProgress;
    public static int viewX;
    public static int viewXOffset;
    public static int viewYOffset;
    public static int skyScrollBase;
    /**
     * Screen row the projection measures heights from. updateRace resets it to baseHorizonY every
     * frame.
     */
    public static int horizonY;
    public static Image[][] roadSlices;
    public static int fogColor;
    public static int detailFogColor;
    public static int fogStart;
    public static int roadHalfWidth;
    /**
     * Indexed by slice index and doubled in drawRoad to give the spacing between lane marks.
     */
    public static short[] stripeWidths;
    public static int segmentCount;
    public static int[] segmentCurves;
    public static int[] segmentPitches;

    /* per section: start segment, lane, color index */
    public static int[][] trackSections;
    /**
     * The section the camera is in. updateRace moves it on by one when the next section's start
     * comes within ten segments.
     */
    public static int sectionIndex;
    public static int sectionShiftStep;
    /**
     * Grows by sectionShiftStep each time the camera enters a new segment and resets to 0 at a
     * section change. drawRoad scales it by the mark spacing and divides by 1024 to slide the lane
     * marks sideways.
     */
    public static int sectionShift;
    public static int sectionBlendStep;
    /**
     * Grows by sectionBlendStep like sectionShift. drawRoad converts it with fromFixed and uses it
     * to mix the current and next section colors.
     */
    public static int sectionBlend;
    public static int[] borderWidths;
    public static int[][] borderColors;
    public static byte[] borderSides;
    /**
     * Four entries per color index. drawRoad uses entry 0 on even segments and entry 1 on odd
     * ones.
     */
    public static int[] roadColors;
    public static int[] segmentColorIndex;
    /**
     * When bits 0xc0 equal 64 the segment has a border and the low four bits give its type. Bit
     * 0x20 on a segment makes the border edges restart there.
     */
    public static byte[] segmentFlags;
    public static int[] rowCurve;
    public static byte[] segmentSliceType;
    public static int[] rowSegment;
    public static int[] rowX;
    public static int[] rowDepth;
    public static int[] rowY;
    public static int[] rowDirX;
    public static int[] rowDirZ;
    public static int[] rowDirY;
    public static int[] rowScale;
    public static int[] clipTop;
    public static int[] clipLeft;
    public static int[] clipWidth;
    public static short[] rowItemCount;
    public static short[] rowItemOffset;
    /**
     * Topmost screen line painted so far during drawRoad. Nearer rows move it up, and farther rows
     * never paint below it.
     */
    public static int horizonLine;
    public static int[] rowProjection;
    public static int[] rowSection;
    public static int[] rowNextSection;
    public static int[] rowScreenX;
    public static int[] rowScreenY;
    public static int[] rowScreenWidth;
    public static int skyYOffset;
    public static int skyScrollX;
    public static int skyY;
    public static int skyDepth;
    public static int skyWrap;
    public static int skyScale;
    public static int cloudX;
    public static int cloudY;
    /**
     * Added to skyY to give cloudY.
     */
    public static int cloudYOffset;
    public static int cloudWidth;
    public static Entity player;
    public static Entity[] actors;
    /**
     * Bottom limit of the road drawing. drawRoad starts both horizonLine and its clip line here.
     */
    public static int floorY;
    public static int baseHorizonY;
    public static int cameraDistance;
    public static int viewShift;
    public static int cameraBack;

    /** Drawing header decoration */
    private static void drawHeader( int sign ) {
        drawTileAt( 0, 0x50 );
        GameBase.graphics.setColor( 15759368 );
        fillClipped( 0, 0x50, 176, 1 );
        fillClipped( 0, 0x66, 176, 1 );
        drawLocalizedText( sign, 1, 88, 91, 3 );
    }

    /** Drawing player's place */
    private static void drawPlacing( int sign, int cellTableIndex, int row, int align, int textColor) {
        // The buffer is created on first use and reused after that. Clearing it first keeps
        // earlier text out of the result.
        if( messageBuffer == null ) {
            messageBuffer = new StringBuffer();
        }
        messageBuffer.delete( 0, messageBuffer.length() );
        messageBuffer.append( Integer.toString(sign) );
        // Ordinal suffix: 1, 2 and 3 take texts 128, 129 and 130, and every other value (0,
        // negatives, 11, 21, …) takes 131. For example, sign 2 builds "2" followed by
        // getText(129).
        switch( sign ) {
            case 1: {
                messageBuffer.append( GameBase.getText(128) );
                break;
            }

            case 2: {
                messageBuffer.append( GameBase.getText(129) ); 
                break;
            }

            case 3: {
                messageBuffer.append( GameBase.getText(130) ); 
                break;
            }

            default: {
                messageBuffer.append( GameBase.getText(131) ); 
                break;
            }
        }
        // cellTableIndex is passed to drawText in the position just before row, so it acts as the
        // horizontal coordinate.
        drawText( messageBuffer.toString(), cellTableIndex, row, align, textColor );
    }

    /** Projects the next ten road segments onto the screen */
    private static void computeSegments() throws Exception {
        // Far end of the last segment, kept for the closing row 10 after the loop.
        int lastX = 0;
        int lastZ = 0;
        int lastY = 0;
        int segment = viewSegment;
        int section = sectionIndex;
        int curve = curveAngle;
        // Pitch is taken relative to the camera pitch, so a road matching currentPitch looks
        // level.
        int pitch = segmentPitches[segment] - currentPitch;
        int x = -viewX;
        int z = -viewProgress;
        int eyeY = -eyeHeight;
        // Height the road gains from the start of the player's segment to the player. If the
        // camera has dropped back into the previous segment, that whole segment's rise over 1024
        // units is added as well.
        int rise = GameBase.fromFixed(player.segmentProgress * GameBase.sin(pitch));
        if (player.segment != viewSegment) {
            rise += GameBase.fromFixed(GameBase.sin(segmentPitches[viewSegment] - currentPitch) << 10);
        }
        // Road height relative to the eye at the first row, negative when the road is below the
        // eye.
        int y = eyeY - (rise + viewYOffset);
        int roadWidth = roadHalfWidth << 1;
        int dirZ = 0;
        int row;
        // Each row is the start of one segment. The position steps forward along that segment's
        // direction, and the curve and pitch of the next segment are added at the end of each
        // pass.
        for (row = 0; row < 10; row++) {
            rowItemCount[row] = 0;
            rowItemOffset[row] = 0;
            int dirX = -GameBase.sin(curve);
            rowCurve[row] = curve;
            dirZ = GameBase.cos(pitch);
            int dirY = GameBase.sin(pitch);
            rowSegment[row] = segment;
            rowSection[row] = section;
            rowX[row] = x;
            rowDepth[row] = z;
            rowY[row] = y;
            rowDirX[row] = dirX;
            rowDirZ[row] = dirZ;
            rowDirY[row] = dirY;
            // The near point is the left road edge, which is the centre minus the half width.
            int prevX = x - roadHalfWidth;
            int prevZ = z;
            int prevY = y;
            x += shiftByDelta(dirX, 12, 10);
            z += shiftByDelta(dirZ, 12, 10);
            y += shiftByDelta(dirY, 12, 10);
            lastX = x - roadHalfWidth;
            lastZ = z;
            lastY = y;
            rowScreenWidth[row] = 0;
            rowScale[row] = 0;
            // Only rows whose far end reaches depth 200 get screen coordinates. A width of 0 marks
            // a row that drawRoad skips.
            if (lastZ >= 200) {
                // clip the near end of the segment to the near plane
                if (prevZ < 200) {
                    // Clips the near end onto the plane z=200 by linear interpolation. For
                    // example, prevZ 100 and lastZ 300 give a fraction (200-100)/(300-100)=1/2, so
                    // x and y move halfway toward the far end.
                    prevX = (lastX - prevX) * (200 - prevZ) / (lastZ - prevZ) + prevX;
                    prevY = (lastY - prevY) * (200 - prevZ) / (lastZ - prevZ) + prevY;
                    prevZ = 200;
                }
                // Perspective divide. Screen x is centred on 88, which is half of the 176 pixel
                // width, and y is measured up from horizonY.
                int scale = GameBase.toFixed(focalLength) / prevZ;
                int screenY = horizonY - GameBase.fromFixed(prevY * scale);
                int screenX = 88 + GameBase.fromFixed(prevX * scale);
                int width;
                // Width is clamped to at least 50 and shifted by half the difference to keep it
                // centred: width 30 moves screenX by (30-50)>>1 = -10. drawRoad relies on this
                // minimum of 50 when it picks a slice.
                if ((width = GameBase.fromFixed(roadWidth * scale)) < 50) {
                    screenX += width - 50 >> 1;
                    width = 50;
                } else if (width > 1040) {
                    // Width is capped at 1040. Half the excess shifts the start right, plus a
                    // share of the excess proportional to viewX over the full road width. For
                    // example, width 1240 gives excess 200 and screenX += 100 +
                    // 200*viewX/roadWidth.
                    int excess = width - 1040;
                    screenX += (excess >> 1) + excess * viewX / (roadHalfWidth << 1);
                    width = 1040;
                }
                rowScreenX[row] = screenX;
                rowScreenY[row] = screenY;
                rowScreenWidth[row] = width;
            }
            if (lastZ >= 20) {
                int depth;
                // Depth of the segment start, taken before advancing. A depth of 0 is replaced by
                // 1 so the division cannot fail.
                if ((depth = z - shiftByDelta(dirZ, 12, 10)) == 0) {
                    depth = 1;
                }
                // rowProjection keeps the unclamped magnitude. rowScale uses the depth clamped to
                // at least 20, which bounds the scale.
                rowProjection[row] = Math.abs(GameBase.toFixed(focalLength) / depth);
                if (depth < 20) {
                    depth = 20;
                }
                int scale = GameBase.toFixed(focalLength) / depth;
                rowScale[row] = scale;
            }
            segment++;
            if (segment >= segmentCount) {
                segment = 0;
            }
            int currentSection = section;
            int nextSection = (section + 1) % trackSections.length;
            // The test is made against the last visible segment, rowSegment[0]+9, so it asks
            // whether the next section begins anywhere within the visible ten rows.
            if (isInWindow(trackSections[nextSection][0], (rowSegment[0] + 10 - 1) % segmentCount)) {
                rowNextSection[row] = nextSection;
            } else {
                rowNextSection[row] = currentSection;
            }
            int sectionBase = currentSection;
            int previousSection = currentSection;
            // The section moves on by at most one per row, once the next section's start is within
            // ten segments before the new segment.
            section = (sectionBase + 1) % trackSections.length;
            if (!isInWindow(trackSections[section][0], segment)) {
                section = previousSection;
            }
            curve += segmentCurves[segment];
            pitch = segmentPitches[segment] - currentPitch;
        }
        // Closing row 10 from the far end of the last segment. It is projected only when that end
        // is at depth 20 or more and still faces forward (dirZ > 0). It gets the minimum-width
        // clamp only, with no near-plane clip.
        rowScreenWidth[row] = 0;
        rowScale[row] = 0;
        if (lastZ >= 20 && dirZ > 0) {
            int scale = GameBase.toFixed(focalLength) / lastZ;
            int screenY = horizonY - GameBase.fromFixed(lastY * scale);
            int screenX = 88 + GameBase.fromFixed(lastX * scale);
            int width = GameBase.fromFixed(roadWidth * scale);
            rowX[row] = x;
            rowDepth[row] = z;
            rowY[row] = y;
            if (width < 50) {
                screenX += width - 50 >> 1;
                width = 50;
            }
            rowScreenX[row] = screenX;
            rowScreenY[row] = screenY;
            rowScreenWidth[row] = width;
            rowScale[row] = scale;
        }
    }

    /** Tells whether a section starting at the given segment lies within ten segments before it */
    private static boolean isInWindow(int start, int segment) {
        // Tests whether segment lies in start..start+9, wrapping at segmentCount. With 100
        // segments, start 95 and segment 2 give 100-95+2=7, which is true; start 5 and segment 20
        // give false.
        if (start <= segment && segment - start < 10 || segmentCount - start + segment < 10) {
            return true;
        }
        return false;
    }

    /** Draws the projected road rows from near to far */
    private static void drawRoad() {
        // The outer border edges carry over from one row to the next so that border strips join.
        // borderStarted forces them to be recomputed.
        int leftEdge = 0;
        int rightEdge = 0;
        int borderStarted = 0;
        int hasLeft = 0;
        int hasRight = 0;
        int segment = viewSegment;
        horizonLine = floorY;
        int clipY = floorY;
        // Left end of the 176 pixel clip window applied to every row.
        int left = 0 - viewShift;
        int shiftStep = sectionShiftStep;
        int shift = sectionShift;
        int blendStep = sectionBlendStep;
        int blend = sectionBlend;
        int section = sectionIndex;
        // Section tracking mirrors updateRace. shift and blend start from the camera's values and
        // step once per row after the first. When a new section begins they restart at 0 with
        // fresh steps.
        for (int row = 0; row < 10; row++) {
            int nextSection = (section + 1) % trackSections.length;
            if (isInWindow(trackSections[nextSection][0], rowSegment[row])) {
                section = nextSection;
                int following = (nextSection + 1) % trackSections.length;
                shiftStep = cursorDistance(section, following);
                shift = 0;
                blendStep = angleScale(section, following);
                blend = 0;
            } else if (row != 0) {
                shift += shiftStep;
                blend += blendStep;
            }
            boolean leftDrawn = false;
            boolean rightDrawn = false;
            // A row is drawn only when both its start and the next row were projected.
            if (rowScreenWidth[row] != 0 && rowScreenWidth[row + 1] != 0) {
                clipTop[row] = clipY;
                clipLeft[row] = left;
                clipWidth[row] = 176;
                int x0 = rowScreenX[row];
                int y0 = rowScreenY[row];
                int width0 = rowScreenWidth[row];
                int x1 = rowScreenX[row + 1];
                int y1 = rowScreenY[row + 1];
                int width1 = rowScreenWidth[row + 1];
                int edgeX0 = x0;
                int edgeX1 = x1;
                int edgeW0 = width0;
                int edgeW1 = width1;
                // Rows that start above the screen or end below the floor are skipped.
                if (y0 >= 0 && y1 <= floorY) {
                    int depth;
                    int fog;
                    if ((depth = rowDepth[row]) > fogStart) {
                        // Fog rises linearly from 0 at fogStart to 256 at depth 10240. For
                        // example, fogStart 5120 and depth 7680 give 2560*256/5120 = 128.
                        fog = (depth - fogStart << 8) / (10240 - fogStart);
                    } else {
                        fog = 0;
                    }
                    int right = left + 176;
                    // A far end lower on screen than the near end means the road dips out of view.
                    // Nothing is painted for it; only the clip line is raised.
                    if (y0 < y1) {
                        if (y0 < clipY) {
                            clipY = y0 + 1;
                        }
                        clipTop[row] = clipY;
                    } else if (y0 >= y1) {
                        // Painting starts at the near edge, kept under horizonLine, so nearer rows
                        // that are already painted are not overdrawn.
                        int line = y0;
                        if (y0 >= horizonLine) {
                            line = horizonLine - 1;
                        } else if (line >= floorY) {
                            line = floorY - 1;
                        }
                        if (y1 < 0) {
                            y1 = 0;
                        }
                        if (line >= y1 && clipWidth[row] > 0) {
                            int roadColor = (segment & 1) == 0 ? roadColors[segmentColorIndex[segment] * 4 + 0] : roadColors[segmentColorIndex[segment] * 4 + 1];
                            int color = blendColor(fogColor, roadColor, fog);
                            // The top two bits must be exactly 01 for a border.
                            if ((segmentFlags[segment] & 0xc0) == 64) {
                                int borderType = segmentFlags[segment] & 0xf;
                                int borderColor;
                                // 0xff00ff marks a color that is not fogged
                                if (((borderColor = borderColors[borderType][segment & 1]) & 0xffffff) != 16711935) {
                                    borderColor = blendColor(detailFogColor, borderColor, fog);
                                }
                                int borderWidth = borderWidths[borderType];
                                int nextScale = rowScale[row + 1];
                                // When a border starts, the outer edges come from this row's
                                // scale. Later rows reuse the previous far edge as their near
                                // edge.
                                if (borderStarted == 0) {
                                    hasLeft = 0;
                                    hasRight = 0;
                                    byte sides = borderSides[borderType];
                                    int offset = GameBase.fromFixed(borderWidth * rowScale[row]);
                                    if ((sides & 1) != 0) {
                                        leftEdge = edgeX0 - offset;
                                        hasLeft = 1;
                                    }
                                    if ((sides & 2) != 0) {
                                        rightEdge = edgeX0 + edgeW0 + offset;
                                        hasRight = 1;
                                    }
                                    borderStarted = 1;
                                }
                                int offset = GameBase.fromFixed(borderWidth * nextScale);
                                int leftLimit = 0;
                                if (hasLeft != 0) {
                                    int from = leftEdge;
                                    int to;
                                    // The inner boundary of a border strip is 4 pixels inside the
                                    // road edge. The right strip is given the left strip's
                                    // innermost x as leftLimit.
                                    leftEdge = to = edgeX1 - offset - 1;
                                    drawLeftBorder(from, to, edgeX0 + 4, edgeX1 + 4, y0, y1, left, color, borderColor);
                                    leftDrawn = true;
                                    leftLimit = Math.max(edgeX0, edgeX1);
                                }
                                if (hasRight != 0) {
                                    int from = rightEdge;
                                    int to;
                                    rightEdge = to = edgeX1 + edgeW1 + offset;
                                    drawRightBorder(from, to, edgeX0 + edgeW0 - 4, edgeX1 + edgeW1 - 4, y0, y1, leftLimit, right, color, borderColor);
                                    rightDrawn = true;
                                }
                            }
                            drawRoadStrip(leftDrawn, rightDrawn, edgeX0, edgeX1, edgeW0, edgeW1, y0, y1, left, right, color);
                            // These are 16.16 steps per screen line. In this branch y1 <= y0, so
                            // the divisor is at most -1 and never zero.
                            int stepX = (x1 - x0 << 16) / (y1 - y0 - 1);
                            int stepW = (width1 - width0 << 16) / (y1 - y0 - 1);
                            int posX = (x0 << 16) + (line - y0) * stepX;
                            int posW = (width0 << 16) + (line - y0) * stepW;
                            // Slice types 2 and above take the slice set of the segment six places
                            // earlier.
                            Image[] slices = roadSlices[segmentSliceType[segment] >= 2 ? segmentSliceType[segment - 6] : segmentSliceType[segment]];
                            int markBase;
                            // markFactor starts at half of one in fixed point, minus a fifth of
                            // that for each line away from y0. It drops by another fifth on every
                            // marked line, so a lane mark tapers to nothing within five lines of
                            // the segment start.
                            int markStep = (markBase = GameBase.toFixed(1) >> 1) / 5;
                            int markFactor = markBase - Math.abs(line - y0) * markStep;
                            // The lane-mark color mixes the next section's color into the current
                            // one by blend, then takes fog like the road.
                            int sectionColor = blendColor(Track.colors[trackSections[(section + 1) % trackSections.length][2]], Track.colors[trackSections[section][2]], GameBase.fromFixed(blend));
                            int markColor = blendColor(detailFogColor, sectionColor, fog);
                            GameBase.graphics.setColor(markColor);
                            while (line >= y1) {
                                int sliceOffset;
                                // Slice index is (width-50)>>3: widths 50..57 use slice 0 and
                                // 58..65 use slice 1. This depends on the minimum width of 50.
                                int rowWidth = sliceOffset = posW >> 16;
                                sliceOffset -= 50;
                                int sliceIndex = sliceOffset >> 3;
                                int drawWidth;
                                // Each slice is drawn at twice its image width, so halfWidth
                                // equals the image width.
                                int halfWidth = (drawWidth = slices[sliceIndex].getWidth() << 1) >> 1;
                                int drawX = (posX >> 16) - (drawWidth - rowWidth >> 1);
                                int skip = 0;
                                int overflowLeft;
                                // Overflow past the clip window only shrinks drawWidth. Drawing
                                // still starts at drawX - skip, the unclipped x, and the clipped
                                // width decides only whether the line is drawn at all.
                                if ((overflowLeft = drawX - clipLeft[row]) < 0) {
                                    drawWidth += overflowLeft;
                                    skip = 0 - overflowLeft;
                                    drawX = clipLeft[row];
                                }
                                int overflowRight;
                                if ((overflowRight = clipLeft[row] + clipWidth[row] - (drawX + drawWidth)) < 0) {
                                    drawWidth += overflowRight;
                                }
                                if (drawWidth > 0) {
                                    // left half as is, right half mirrored
                                    GameBase.graphics.drawRegion(slices[sliceIndex], 0, 0, halfWidth, 1, 0, drawX - skip, line, 0);
                                    // Transform 2 is the MIDP mirror transform. It draws the right
                                    // half as a reflection of the left.
                                    GameBase.graphics.drawRegion(slices[sliceIndex], 0, 0, halfWidth, 1, 2, drawX - skip + halfWidth, line, 20);
                                    int lane = trackSections[section][1];
                                    int markSpacing;
                                    int markWidth;
                                    if ((markWidth = GameBase.fromFixed((markSpacing = stripeWidths[sliceIndex] << 1) * markFactor)) > 0) {
                                        // The mark sits lane spacings from the slice's left edge,
                                        // slides by shift*spacing/1024, and is centred within its
                                        // spacing.
                                        int markX = drawX - skip + markSpacing * lane;
                                        int shiftX = shift * markSpacing >> 10;
                                        if (detailLevel != 2) {
                                            fillClipped(markX + shiftX + (markSpacing - markWidth >> 1), line, markWidth, 1);
                                        }
                                        markFactor -= markStep;
                                    }
                                }
                                line--;
                                posX -= stepX;
                                posW -= stepW;
                            }
                            // The last painted line becomes the new limit for farther rows.
                            horizonLine = line + 1;
                        }
                    }
                }
                if (++segment >= segmentCount) {
                    segment = 0;
                }
                // The flag is read on the segment the next row will use.
                if ((segmentFlags[segment] & 0x20) != 0) {
                    borderStarted = 0;
                }
            } else if (++segment >= segmentCount) {
                segment = 0;
            }
        }
        // Row 10 has no strip of its own but still receives the clip window.
        clipLeft[10] = left;
        clipWidth[10] = 176;
    }

    /**
     * Updates the racers, their order and the camera for one frame.
     * 
     * @param sign the time elapsed.
     * @throws Exception
     */
    private static void updateRace(int sign) throws Exception {
        // Every actor is updated and advanced with the elapsed time and its array index, before
        // any movement happens.
        for (int i = 0; i < actors.length; i++) {
            actors[i].updateWithShip(sign, i);
            actors[i].advance(sign);
        }
        player.move();
        // Other racers move only while the player is not stopped, and only those that are racing
        // and have a nonzero align.
        if (!player.stopped) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i].racing && actors[i].align != 0) {
                    actors[i].move();
                    actors[i].steer();
                }
            }
        }
        if (!isOver) {
            // Runs from the back toward the front. An actor close enough to the one ahead
            // (distanceTo above -100) whose mainHero is greater swaps places with it. mainHero is
            // rewritten so it matches the new array index.
            for (int i = actors.length - 1; i > 0; i--) {
                Entity ahead = actors[i - 1];
                if (actors[i].racing && ahead.racing && actors[i].distanceTo(ahead) > -100 && actors[i].mainHero > ahead.mainHero) {
                    if (actors[i - 1].align == 0) {
                        // The sound plays when the actor pushed back has align 0.
                        playSound(5);
                    }
                    actors[i].mainHero = i - 1;
                    actors[i - 1].mainHero = i;
                    Entity swap = actors[i];
                    actors[i] = actors[i - 1];
                    actors[i - 1] = swap;
                }
            }
        }
        horizonY = baseHorizonY;
        int previousSegment = viewSegment;
        viewSegment = player.segment;
        // The camera sits cameraBack+cameraDistance behind the player, unless it is locked and the
        // player is moving.
        viewProgress = player.segmentProgress - (cameraLocked && !player.stopped ? 0 : cameraBack + cameraDistance);
        if (viewProgress < 0) {
            // Backs into the previous segment. For example, progress 200 minus 500 gives -300,
            // which becomes 724 one segment earlier, wrapping below index 0.
            viewProgress += 1024;
            viewSegment--;
            if (viewSegment < 0) {
                viewSegment += segmentCount;
            }
            // In both branches viewX is the player's lateral position minus the sideways drift
            // along the curve between camera and player, plus viewXOffset.
            curveAngle = (-(segmentCurves[player.segment] * player.segmentProgress) >> 10) + curveOffset;
            viewX = player.position;
            viewX -= GameBase.fromFixed(GameBase.sin(curveAngle) << 10);
            viewX -= GameBase.fromFixed(GameBase.sin(curveAngle + segmentCurves[player.segment]) * player.segmentProgress);
            viewX += viewXOffset;
        } else {
            curveAngle = (segmentCurves[player.segment] * (1024 - player.segmentProgress) >> 10) + curveOffset;
            viewX = player.position - GameBase.fromFixed(GameBase.sin(curveAngle) * player.segmentProgress);
            viewX += viewXOffset;
        }
        // approach is given a step of three per unit of elapsed time toward the pitch of the
        // camera's segment.
        currentPitch = approach(currentPitch, segmentPitches[viewSegment], sign * 3);
        int nextSection = (sectionIndex + 1) % trackSections.length;
        if (isInWindow(trackSections[nextSection][0], viewSegment)) {
            sectionIndex = nextSection;
            int following = (sectionIndex + 1) % trackSections.length;
            sectionShiftStep = cursorDistance(sectionIndex, following);
            sectionShift = 0;
            sectionBlendStep = angleScale(sectionIndex, following);
            sectionBlend = 0;
        } else if (viewSegment != previousSegment) {
            sectionShift += sectionShiftStep;
            sectionBlend += sectionBlendStep;
        }
        int skyAngle = skyScrollBase + (segmentCurves[player.segment] * player.segmentProgress >> 10) - (curveOffset << 1);
        int previousSkyX = skyScrollX;
        // The sky angle combines the base, progress through the current curve and twice
        // curveOffset. It is normalized, wrapped by skyWrap and scaled by skyScale.
        skyScrollX = GameBase.normalizeAngle(skyAngle) % skyWrap * skyScale;
        // weighted average of the pitch of the next ten segments
        int weighted = 0;
        int weights = 0;
        int skyDepthFixed = GameBase.toFixed(skyDepth);
        for (int i = 0; i < 10; i++) {
            // Segment viewSegment+10 gets weight 1 and viewSegment+1 gets weight 10, so nearer
            // segments count more. The weights sum to 55.
            weighted += GameBase.multiply(GameBase.sin(segmentPitches[(viewSegment + 10 - i) % segmentCount]), skyDepthFixed) * (i + 1);
            weights += i + 1;
        }
        int pitchOffset = GameBase.fromFixed(weighted / weights);
        // The sky is placed against the far road row rowScreenY[10] left by the last
        // computeSegments.
        skyY = rowScreenY[10] - skyDepth - pitchOffset + skyYOffset;
        // Clouds scroll at half the sky speed. The loops then keep cloudX within [-cloudWidth, 0]
        // so a repeated cloud strip always covers the left edge.
        cloudX += skyScrollX - previousSkyX >> 1;
        if (cloudX > 0) {
            while (cloudX > 0) {
                cloudX -= cloudWidth;
            }
        } else {
            while (cloudX + cloudWidth < 0) {
                cloudX += cloudWidth;
            }
        }
        cloudY = skyY + cloudYOffset;
        updateTone(sign);
    }
}
