/**
 * Draws the track rows in perspective, from the farthest row to the nearest,
 * together with the pillars, shapes, sprites and actors standing on each row.
 */
public final class GameScreen extends GameBase {

    public static boolean enabled = false;
    /**
     * Indexed by row type: the high bits of each value pick the row's base layout and are never
     * written by the shown code.
     */
    public static final int[] ORDER = {3, 7, 5, 89, 4, 8, 9};
    public static int[] valueTable;
    /**
     * Numerator of every perspective scale: a point at depth z is scaled by toFixed(focalLength) /
     * z, as in the road-edge and rimQuad projections, and reversed by fromFixed(scale /
     * focalLength) when a row depth is recovered.
     */
    public static int focalLength;
    /**
     * Screen y that world height zero projects to; projected heights are subtracted from it, so a
     * larger world y moves a point up the screen.
     */
    public static int horizonY;
    /**
     * Color blended into rows farther than fogStart, with a weight that rises from 0 at fogStart
     * to 256 at depth 10240.
     */
    public static int fogColor;
    public static int fogStart;
    /**
     * Half the road width in world x: plain-row edges sit at rowX plus or minus this, pillars
     * start just outside it, and wall widening is divided by it, so it must not be zero when side
     * walls are drawn.
     */
    public static int roadHalfWidth;
    /**
     * Cells per row type; cellCodes, cellOffsetX, cellOffsetY and cellTriggered are all indexed as
     * type * cellsPerRow + cell.
     */
    public static int cellsPerRow;
    /**
     * shapePartCount[shape] bounds how many entries of shapeParts[shape] are read; each part is a
     * short array whose first value picks color, rectangle, triangle, line, layer setup or layer
     * quad.
     */
    public static byte[] shapePartCount;
    public static short[][][] shapeParts;
    /**
     * Five ints per motion: index 0 is matched against the player's triggerId, and indexes 1 and 3
     * are added to a triggered cell's x and y offsets on every frame that draws it.
     */
    public static int[] motionParams;
    /**
     * spriteYOffset and spriteType are indexed by sprite kind and spriteXOffset by sprite number,
     * so sprites of one kind share a height but not an x offset.
     */
    public static int[] spriteYOffset;
    public static byte[] spriteType;
    public static short[] spriteXOffset;
    /**
     * Top four bits pick the cell kind (0x1000 sprite, 0x2000 pillar, 0x3000 part shape), 0x800
     * mirrors it, and the low bits give its index; a zero code is an empty cell.
     */
    public static short[] cellCodes;
    /**
     * Movement accumulated by triggered shapes; keyed by row type and cell, not by screen row, so
     * every row of the same type shows the same offset and the offset persists between frames.
     */
    public static short[] cellOffsetX;
    public static short[] cellOffsetY;
    public static boolean[] cellTriggered;
    /**
     * Indexed by row type: with both 0xc0 bits set the row has side walls, and bit 0x10
     * additionally closes them into a tunnel frame.
     */
    public static byte[] rowFlags;
    /**
     * Per-row arrays for rows 0 (nearest) to 9; some shape parts also read index 10, so these must
     * hold at least 11 entries.
     */
    public static int[] rowTypes;
    public static int[] rowX;
    public static int[] rowZ;
    public static int[] rowY;
    /**
     * Only used to push the plain row's road-edge projection deeper, by fromFixed(bias * 30).
     */
    public static int[] rowDepthBias;
    /**
     * Projection scale per row; baseRowScale holds the unmodified value, and when the two differ
     * the row's x is interpolated toward the next row for triangles and lines.
     */
    public static int[] rowScale;
    /**
     * Counts of live entries; the actor and shadow arrays may be longer than these counts.
     */
    public static short[] rowActorCount;
    public static Actor[][] rowActors;
    public static short[] rowShadowCount;
    public static Actor[][] rowShadowActors;
    public static int[] baseRowScale;
    /**
     * Screen-space road span and baseline for each row, used by road edges, walls and tunnels.
     */
    public static int[] rowScreenLeft;
    public static int[] rowScreenY;
    public static int[] rowScreenWidth;
    /**
     * Extra world x gap between the road edge and a pillar's near face.
     */
    public static int pillarOffset;
    /**
     * Blend weights: the front face is darkened toward black, the outer side lightened toward
     * white and the inner side darkened.
     */
    public static int pillarFrontShade;
    public static int pillarInnerShade;
    public static int pillarOuterLight;
    public static int[] pillarColor;
    public static short[] pillarWidth;
    public static short[] pillarHeight;
    /**
     * Wall colors chosen by the parity of the row type, giving alternating wall bands.
     */
    public static int edgeColorEven;
    public static int faceColorEven;
    public static int edgeColorOdd;
    public static int faceColorOdd;
    public static int tunnelColor;
    /**
     * Tunnel side width as a fraction of the wall span in 1/1024 units, e.g. 512 makes each side
     * half the span.
     */
    public static int tunnelSideRatio;
    /**
     * Tunnel height is measured relative to wallHeight, which is also a divisor there and must not
     * be zero for tunnel rows.
     */
    public static int tunnelHeight;
    /**
     * Added to the road span, split equally to both sides, scaled by how wide the row appears
     * relative to roadHalfWidth.
     */
    public static int wallHeight;
    public static int wallWidening;
    /**
     * Only its triggerId is read here, to start shape motions.
     */
    public static Actor playerActor;
    /**
     * At least 14 entries of {row type, x offset, z offset, size, bevel}; each one whose type
     * matches the row is drawn by rimQuad as a square bevelled quad.
     */
    public static int[][] gridShapes;
    /**
     * One tenth of the x drift from row 0 to row 3, recomputed at the start of every scene draw.
     */
    public static int rowXStep;
    /**
     * Shifts the nearest row's full-width wall horizontally.
     */
    public static int viewOffset;
    /**
     * The sprite size numerator is toFixed(spriteDistance - 100), so sprites shrink with row depth
     * z.
     */
    public static int spriteDistance;

    /**
     * Paints the scene back to front, so each nearer row overdraws farther ones; for each row it
     * draws road edges, grid quads, walls, cells, then shadows and actors.
     */
    private static void renderScene() throws Exception {
        // Screen edges and top of the last wall drawn, carried to the next nearer row so its wall
        // can be joined to the farther one; hasPrevWall is 0 until a wall exists or after a tunnel
        // breaks the chain.
        int prevLeft = 0;
        int prevRight = 0;
        int prevTop = 0;
        int hasPrevWall = 0;
        // Set by layer-setup parts and read by later layer quads; they persist across cells and
        // rows for the whole call and reset only when renderScene is called again.
        int layerImage = 0;
        int layerMirror = 0;
        // Example: rowX[0] = 0 and rowX[3] = 50 give a step of 5, with integer division truncating
        // toward zero.
        rowXStep = (rowX[3] - rowX[0]) / 10;
        // Rows run from 9 (farthest) down to 0 (nearest); this order is what makes nearer geometry
        // cover farther geometry.
        for (int row = 9; row >= 0; row--) {
            int type = rowTypes[row];
            int x = rowX[row];
            int z = rowZ[row];
            int y = rowY[row];
            int scale = rowScale[row];
            int fog;
            // Shift binds looser than subtraction, so this is ((z - fogStart) << 8) / (10240 -
            // fogStart); e.g. fogStart 5120 and z 7680 give 655360 / 5120 = 128, halfway to the
            // 256 reached at 10240.
            if (z > fogStart) {
                fog = (z - fogStart << 8) / (10240 - fogStart);
            } else {
                fog = 0;
            }
            // Road and grid color before fogging; the same fogged value is passed to rimQuad
            // below.
            int lineColor = 12303813;
            if (fog > 0) {
                lineColor = blendColor(fogColor, lineColor, fog);
            }
            // Road edges of the plain row type
            if (type == 0 && z > 20) {
                int left = rowScreenLeft[row];
                int right = left + rowScreenWidth[row];
                int screenY = rowScreenY[row];
                int edgeLeftX = rowX[row] - roadHalfWidth;
                int edgeRightX = rowX[row] + roadHalfWidth;
                // The bias pushes the edge tips deeper than the row itself; a zero depth is forced
                // to 1 to avoid dividing by zero.
                int depth = GameBase.fromFixed(rowDepthBias[row] * 30) + rowZ[row];
                if (depth == 0) {
                    depth = 1;
                }
                int projection = GameBase.toFixed(focalLength) / depth;
                int edgeLeftScreenX = 88 + GameBase.fromFixed(edgeLeftX * projection);
                int edgeRightScreenX = 88 + GameBase.fromFixed(edgeRightX * projection);
                int edgeScreenY = horizonY - GameBase.fromFixed(rowY[row] * projection);
                GameBase.cFont.setColor(lineColor);
                // Two triangles fan from the row's screen-left corner to the two far edge points
                // and to the right corner, covering the road between them.
                fillTriangle(left, screenY, edgeLeftScreenX, edgeScreenY, edgeRightScreenX, edgeScreenY);
                fillTriangle(left, screenY, edgeRightScreenX, edgeScreenY, right, screenY);
            }
            // Every grid entry tagged with this row type is drawn; the size value is passed as
            // both width and length.
            for (int shape = 0; shape < 14; shape++) {
                if (gridShapes[shape][0] == type) {
                    rimQuad(row, gridShapes[shape][1], gridShapes[shape][2], gridShapes[shape][3],
                            gridShapes[shape][3], gridShapes[shape][4], lineColor);
                }
            }
            // Side walls, joined to the walls of the previous (farther) row
            if ((rowFlags[type] & 0xc0) == 192) {
                int wallLeft;
                int wallRight;
                int wallTop;
                // The nearest row spans the fixed width 176 shifted by viewOffset, with its top at
                // screen y 0.
                if (row == 0) {
                    wallLeft = 0 - viewOffset;
                    wallRight = 176 - viewOffset;
                    wallTop = 0;
                } else {
                    // Example: wallWidening 20, rowScreenWidth 60 and roadHalfWidth 40 give 30, so
                    // the wall extends 15 pixels past each side of the road.
                    int widen = wallWidening * rowScreenWidth[row] / roadHalfWidth;
                    wallLeft = rowScreenLeft[row] - (widen >> 1);
                    wallRight = wallLeft + rowScreenWidth[row] + widen;
                    wallTop = horizonY - GameBase.fromFixed((y + wallHeight) * scale);
                }
                // Joins this wall to the farther row's wall: the face fills the band between this
                // top and the previous top, and the edges link this row's wall sides to the
                // previous sides.
                if (hasPrevWall != 0) {
                    int edgeColor;
                    int faceColor;
                    if ((type & 1) == 0) {
                        edgeColor = edgeColorEven;
                        faceColor = faceColorEven;
                    } else {
                        edgeColor = edgeColorOdd;
                        faceColor = faceColorOdd;
                    }
                    if (fog > 0) {
                        edgeColor = blendColor(fogColor, edgeColor, fog);
                        faceColor = blendColor(fogColor, faceColor, fog);
                    }
                    // Reads the next farther row's baseline; hasPrevWall is only set after a
                    // farther row was processed, so row + 1 is at most 9 here.
                    int nextScreenY = rowScreenY[row + 1];
                    GameBase.cFont.setColor(faceColor);
                    fillRect(wallLeft, wallTop, wallRight - wallLeft, prevTop - wallTop);
                    GameBase.cFont.setColor(edgeColor);
                    int baseY = rowScreenY[row];
                    // Left pair of triangles spans from this row's left edge (top to baseline) to
                    // the previous left edge; the right pair mirrors it.
                    fillTriangle(wallLeft, wallTop, wallLeft, baseY, prevLeft, prevTop);
                    fillTriangle(prevLeft, prevTop, wallLeft, baseY, prevLeft, nextScreenY);
                    fillTriangle(wallRight, wallTop, wallRight, baseY, prevRight, prevTop);
                    fillTriangle(prevRight, prevTop, wallRight, baseY, prevRight, nextScreenY);
                }
                // Saved before the tunnel check so the wall values are remembered, but a tunnel
                // then clears hasPrevWall and the next row starts a new wall chain.
                prevLeft = wallLeft;
                prevRight = wallRight;
                prevTop = wallTop;
                hasPrevWall = 1;
                if ((rowFlags[type] & 0x10) != 0) {
                    // Example: a span of 100 with tunnelSideRatio 512 gives 50-pixel tunnel sides.
                    int sideWidth = (wallRight - wallLeft) * tunnelSideRatio >> 10;
                    int baseY = rowScreenY[row];
                    // Tunnel top rises above the wall top by the wall's screen height times
                    // tunnelHeight / wallHeight, so it keeps the same proportion at every depth.
                    int tunnelTop = wallTop - (baseY - wallTop) * tunnelHeight / wallHeight;
                    int tunnelCol = tunnelColor;
                    if (fog > 0) {
                        tunnelCol = blendColor(fogColor, tunnelCol, fog);
                    }
                    GameBase.cFont.setColor(tunnelCol);
                    // Draws left side, right side and the lintel across the top, leaving the road
                    // opening between them.
                    fillRect(wallLeft - sideWidth, tunnelTop, sideWidth, baseY - tunnelTop);
                    fillRect(wallRight, tunnelTop, sideWidth, baseY - tunnelTop);
                    fillRect(wallLeft, tunnelTop, wallRight - wallLeft, wallTop - tunnelTop);
                    hasPrevWall = 0;
                }
            }
            // The cell code table is indexed by row type, so rows of the same type show the same
            // cells.
            for (int cell = 0; cell < cellsPerRow; cell++) {
                short code = cellCodes[type * cellsPerRow + cell];
                if (code != 0) {
                    // Pillar
                    if ((code & 0xf000) == 8192) {
                        // The side face uses row + 1, so the farthest row has no pillars.
                        if (row >= 9) {
                            continue;
                        }
                        int mirrored = (code & 0x800) != 0 ? 1 : 0;
                        int pillar = code & 0x7ff;
                        // Pillars start outside the road edge; mirroring reflects the span about x
                        // = 0, e.g. half width 40, gap 10, width 20 gives 50..70, mirrored
                        // -70..-50.
                        int nearX = roadHalfWidth + pillarOffset;
                        short width = pillarWidth[pillar];
                        if (mirrored != 0) {
                            nearX = -nearX - width;
                        }
                        int farX = nearX + width;
                        int leftX = 88 + GameBase.fromFixed((x + nearX) * scale);
                        int rightX = 88 + GameBase.fromFixed((x + farX) * scale);
                        int topY = horizonY - GameBase.fromFixed((y + pillarHeight[pillar]) * scale);
                        int bottomY = horizonY - GameBase.fromFixed(y * scale);
                        int nextScale = rowScale[row + 1];
                        int nextY = rowY[row + 1];
                        int nextTopY = horizonY - GameBase.fromFixed((nextY + pillarHeight[pillar]) * nextScale);
                        int nextBottomY = horizonY - GameBase.fromFixed(nextY * nextScale);
                        int frontColor = blendColor(pillarColor[pillar], 0, pillarFrontShade);
                        if (fog != 0) {
                            frontColor = blendColor(fogColor, frontColor, fog);
                        }
                        GameBase.cFont.setColor(frontColor);
                        fillRect(leftX, topY, rightX - leftX, bottomY - topY);
                        int nextRightX = 88 + GameBase.fromFixed((rowX[row + 1] + farX) * nextScale);
                        int nextLeftX = 88 + GameBase.fromFixed((rowX[row + 1] + nearX) * nextScale);
                        // If the far row's right edge lies farther right on screen, the outer side
                        // is visible and lit; otherwise the inner side between the far left edge
                        // and this row's left edge is drawn darker.
                        if (nextRightX > rightX) {
                            int sideColor = blendColor(pillarColor[pillar], 16777215, pillarOuterLight);
                            if (fog != 0) {
                                sideColor = blendColor(fogColor, sideColor, fog);
                            }
                            GameBase.cFont.setColor(sideColor);
                            fillTriangle(rightX, topY, nextRightX, nextTopY, rightX, bottomY);
                            fillTriangle(nextRightX, nextTopY, rightX, bottomY, nextRightX, nextBottomY);
                        } else {
                            int sideColor = blendColor(pillarColor[pillar], 0, pillarInnerShade);
                            if (fog != 0) {
                                sideColor = blendColor(fogColor, sideColor, fog);
                            }
                            GameBase.cFont.setColor(sideColor);
                            fillTriangle(nextLeftX, nextTopY, leftX, topY, nextLeftX, nextBottomY);
                            fillTriangle(leftX, topY, nextLeftX, nextBottomY, leftX, bottomY);
                        }
                    }
                    // Shape built from colored parts
                    if ((code & 0xf000) == 12288 && row <= 10) {
                        int mirrored = (code & 0x800) != 0 ? 1 : 0;
                        int shape = code & 0xff;
                        // Bits 8 to 10 hold the motion number plus one, so 0 means no motion; e.g.
                        // code 0x3A05 is a mirrored part shape 5 with motion 1.
                        int motion = ((code & 0x700) >> 8) - 1;
                        // Triggering latches: once the player's triggerId matches, the cell keeps
                        // moving on every later frame even if the id changes.
                        if (motion >= 0 && !cellTriggered[type * cellsPerRow + cell]
                                && motionParams[motion * 5 + 0] == playerActor.triggerId) {
                            cellTriggered[type * cellsPerRow + cell] = true;
                        }
                        if (cellTriggered[type * cellsPerRow + cell]) {
                            cellOffsetX[type * cellsPerRow + cell] += motionParams[motion * 5 + 1];
                            cellOffsetY[type * cellsPerRow + cell] += motionParams[motion * 5 + 3];
                        }
                        // Color starts black for every cell and is replaced by each color part
                        // that follows; parts drawn before any color part use black.
                        int partColor = 0;
                        for (int partIndex = 0; partIndex < shapePartCount[shape]; partIndex++) {
                            short[] part = shapeParts[shape][partIndex];
                            if (part[0] == 0) {
                                // Parts 1 to 3 are red, green and blue; e.g. 255, 128, 0 gives
                                // 0xFF8000.
                                partColor = part[3] + (part[2] << 8) + (part[1] << 16);
                                if (fog != 0) {
                                    partColor = blendColor(fogColor, partColor, fog);
                                }
                            } else if (part[0] == 1) {
                                int rightX;
                                int leftX;
                                // Mirroring reflects the x offset around the row's x and grows the
                                // rectangle leftward, keeping the same width.
                                if (mirrored != 0) {
                                    rightX = -part[1] + x + cellOffsetX[type * cellsPerRow + cell];
                                    leftX = rightX - part[3];
                                } else {
                                    leftX = part[1] + x + cellOffsetX[type * cellsPerRow + cell];
                                    rightX = leftX + part[3];
                                }
                                int bottomY = part[2] + y + cellOffsetY[type * cellsPerRow + cell];
                                // Height is added to the bottom, so a positive part[4] extends the
                                // rectangle up the screen.
                                int topY = bottomY + part[4];
                                int screenLeft = 88 + GameBase.fromFixed(leftX * scale);
                                int screenRight = 88 + GameBase.fromFixed(rightX * scale);
                                int screenTop = horizonY - GameBase.fromFixed(topY * scale);
                                int screenBottom = horizonY - GameBase.fromFixed(bottomY * scale);
                                GameBase.cFont.setColor(partColor);
                                fillRect(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                            } else if (part[0] == 2) {
                                // Each vertex may sit on a different row: the top two bits,
                                // sign-extended by >> on the promoted short, add -2 to 1 to the
                                // current row, and the low 13 bits are a y offset.
                                int rowA = row + (part[2] >> 14);
                                int rowB = row + (part[4] >> 14);
                                int rowC = row + (part[6] >> 14);
                                // Vertices past row 9 are dropped because the interpolation below
                                // reads row + 1.
                                if (rowA < 10 && rowB < 10 && rowC < 10) {
                                    int scaleA = rowScale[rowA];
                                    int scaleB = rowScale[rowB];
                                    int scaleC = rowScale[rowC];
                                    int baseXA = rowX[rowA];
                                    int baseXB = rowX[rowB];
                                    int baseXC = rowX[rowC];
                                    int baseYA = rowY[rowA];
                                    int baseYB = rowY[rowB];
                                    int baseYC = rowY[rowC];
                                    // When a row's scale was changed, its depth is recovered from
                                    // the scale and x is interpolated linearly toward the next
                                    // row; e.g. rowX 0 to 100 over rowZ 1000 to 2000 at depth 1500
                                    // gives 50.
                                    if (scaleA != baseRowScale[rowA]) {
                                        int depth = GameBase.fromFixed(scaleA / focalLength);
                                        baseXA = (rowX[rowA + 1] - rowX[rowA]) * (depth - rowZ[rowA]) / (rowZ[rowA + 1] - rowZ[rowA])
                                                + rowX[rowA];
                                    }
                                    if (scaleB != baseRowScale[rowB]) {
                                        int depth = GameBase.fromFixed(scaleB / focalLength);
                                        baseXB = (rowX[rowB + 1] - rowX[rowB]) * (depth - rowZ[rowB]) / (rowZ[rowB + 1] - rowZ[rowB])
                                                + rowX[rowB];
                                    }
                                    if (scaleC != baseRowScale[rowC]) {
                                        int depth = GameBase.fromFixed(scaleC / focalLength);
                                        baseXC = (rowX[rowC + 1] - rowX[rowC]) * (depth - rowZ[rowC]) / (rowZ[rowC + 1] - rowZ[rowC])
                                                + rowX[rowC];
                                    }
                                    // A vertex on a row with zero scale skips the whole triangle.
                                    if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                                        int pointYA = (part[2] & 0x1fff) + baseYA + cellOffsetY[type * cellsPerRow + cell];
                                        int pointYB = (part[4] & 0x1fff) + baseYB + cellOffsetY[type * cellsPerRow + cell];
                                        int pointYC = (part[6] & 0x1fff) + baseYC + cellOffsetY[type * cellsPerRow + cell];
                                        int pointXA;
                                        int pointXB;
                                        int pointXC;
                                        if (mirrored != 0) {
                                            pointXA = -part[1] + baseXA + cellOffsetX[type * cellsPerRow + cell];
                                            pointXB = -part[3] + baseXB + cellOffsetX[type * cellsPerRow + cell];
                                            pointXC = -part[5] + baseXC + cellOffsetX[type * cellsPerRow + cell];
                                        } else {
                                            pointXA = part[1] + baseXA + cellOffsetX[type * cellsPerRow + cell];
                                            pointXB = part[3] + baseXB + cellOffsetX[type * cellsPerRow + cell];
                                            pointXC = part[5] + baseXC + cellOffsetX[type * cellsPerRow + cell];
                                        }
                                        int screenXA = 88 + GameBase.fromFixed(pointXA * scaleA);
                                        int screenXB = 88 + GameBase.fromFixed(pointXB * scaleB);
                                        int screenXC = 88 + GameBase.fromFixed(pointXC * scaleC);
                                        int screenYA = horizonY - GameBase.fromFixed(pointYA * scaleA);
                                        int screenYB = horizonY - GameBase.fromFixed(pointYB * scaleB);
                                        int screenYC = horizonY - GameBase.fromFixed(pointYC * scaleC);
                                        GameBase.cFont.setColor(partColor);
                                        fillTriangle(screenXA, screenYA, screenXB, screenYB, screenXC, screenYC);
                                    }
                                }
                            } else if (part[0] == 3) {
                                // Lines accept rows up to 10, but interpolation only runs below
                                // row 9 so row + 1 stays within the arrays.
                                int rowA = row + (part[2] >> 14);
                                int rowB = row + (part[4] >> 14);
                                if (rowA <= 10 && rowB <= 10) {
                                    int scaleA = rowScale[rowA];
                                    int scaleB = rowScale[rowB];
                                    int baseXA = rowX[rowA];
                                    int baseXB = rowX[rowB];
                                    int baseYA = rowY[rowA];
                                    int baseYB = rowY[rowB];
                                    if (scaleA != baseRowScale[rowA] && rowA < 9) {
                                        int depth = GameBase.fromFixed(scaleA / focalLength);
                                        baseXA = (rowX[rowA + 1] - rowX[rowA]) * (depth - rowZ[rowA]) / (rowZ[rowA + 1] - rowZ[rowA])
                                                + rowX[rowA];
                                    }
                                    if (scaleB != baseRowScale[rowB] && rowB < 9) {
                                        int depth = GameBase.fromFixed(scaleB / focalLength);
                                        baseXB = (rowX[rowB + 1] - rowX[rowB]) * (depth - rowZ[rowB]) / (rowZ[rowB + 1] - rowZ[rowB])
                                                + rowX[rowB];
                                    }
                                    if (scaleA != 0 && scaleB != 0) {
                                        int pointYA = (part[2] & 0x1fff) + baseYA + cellOffsetY[type * cellsPerRow + cell];
                                        int pointYB = (part[4] & 0x1fff) + baseYB + cellOffsetY[type * cellsPerRow + cell];
                                        int pointXA;
                                        int pointXB;
                                        if (mirrored != 0) {
                                            pointXA = -part[1] + baseXA + cellOffsetX[type * cellsPerRow + cell];
                                            pointXB = -part[3] + baseXB + cellOffsetX[type * cellsPerRow + cell];
                                        } else {
                                            pointXA = part[1] + baseXA + cellOffsetX[type * cellsPerRow + cell];
                                            pointXB = part[3] + baseXB + cellOffsetX[type * cellsPerRow + cell];
                                        }
                                        int screenXA = 88 + GameBase.fromFixed(pointXA * scaleA);
                                        int screenXB = 88 + GameBase.fromFixed(pointXB * scaleB);
                                        int screenYA = horizonY - GameBase.fromFixed(pointYA * scaleA);
                                        int screenYB = horizonY - GameBase.fromFixed(pointYB * scaleB);
                                        GameBase.cFont.setColor(partColor);
                                        drawLine(screenXA, screenYA, screenXB, screenYB);
                                    }
                                }
                            } else if (part[0] == 5) {
                                // Low 8 bits pick the layer image and bits 12 to 15 the mirror
                                // mode, used by the layer quads that follow.
                                layerImage = part[1] & 0xff;
                                layerMirror = part[1] >> 12 & 0xf;
                            } else if (part[0] == 6 && row < 10 * part[9] / 100) {
                                mirrored = (code & 0x800) != 0 ? 1 : 0;
                                // Here the row offsets are masked to 0..3, so corners can only
                                // reach farther rows, never nearer ones.
                                int rowA = row + (part[2] >> 14 & 3);
                                int rowB = row + (part[4] >> 14 & 3);
                                int rowC = row + (part[6] >> 14 & 3);
                                int rowD = row + (part[8] >> 14 & 3);
                                if (rowA < 10 && rowB < 10 && rowC < 10 && rowD < 10) {
                                    int scaleA = rowScale[rowA];
                                    int scaleB = rowScale[rowB];
                                    int scaleC = rowScale[rowC];
                                    int scaleD = rowScale[rowD];
                                    if (scaleA != 0 && scaleB != 0 && scaleC != 0 && scaleD != 0) {
                                        // 14-bit signed y offsets
                                        int offsetYA = part[2] & 0x3fff;
                                        // Example: 0x3FF0 is 16368, minus 16384 gives -16.
                                        if (offsetYA > 8191) {
                                            offsetYA -= 16384;
                                        }
                                        int offsetYB = part[4] & 0x3fff;
                                        if (offsetYB > 8191) {
                                            offsetYB -= 16384;
                                        }
                                        int offsetYC = part[6] & 0x3fff;
                                        if (offsetYC > 8191) {
                                            offsetYC -= 16384;
                                        }
                                        int offsetYD = part[8] & 0x3fff;
                                        if (offsetYD > 8191) {
                                            offsetYD -= 16384;
                                        }
                                        int offsetXA = part[1];
                                        int offsetXB = part[3];
                                        // Mirroring occurs if either the cell bit or layer mode 1
                                        // is set; the XOR swaps make the new A offset the negated
                                        // old B and the new B the negated old A, and swap each
                                        // paired corner's y, scale and row.
                                        if (part[0] == 6 && (mirrored != 0 || layerMirror == 1)) {
                                            // Mirror the quad: swap and negate the x offsets, swap the paired corners
                                            int xorX = offsetXA ^ offsetXB;
                                            int oldXA = offsetXB ^ xorX;
                                            int oldXB = xorX ^ oldXA;
                                            offsetXA = -oldXB;
                                            offsetXB = -oldXA;
                                            int xorYAB = offsetYA ^ offsetYB;
                                            offsetYB ^= xorYAB;
                                            offsetYA = xorYAB ^ offsetYB;
                                            int xorYCD = offsetYC ^ offsetYD;
                                            offsetYD ^= xorYCD;
                                            offsetYC = xorYCD ^ offsetYD;
                                            int xorScaleAB = scaleA ^ scaleB;
                                            scaleB ^= xorScaleAB;
                                            scaleA = xorScaleAB ^ scaleB;
                                            int xorScaleCD = scaleC ^ scaleD;
                                            scaleD ^= xorScaleCD;
                                            scaleC = xorScaleCD ^ scaleD;
                                            int xorRowAB = rowA ^ rowB;
                                            rowB ^= xorRowAB;
                                            rowA = xorRowAB ^ rowB;
                                            int xorRowCD = rowC ^ rowD;
                                            rowD ^= xorRowCD;
                                            rowC = xorRowCD ^ rowD;
                                        }
                                        // Only the A and B corners get an x position; the quad is
                                        // passed as two x positions and four projected heights.
                                        int pointXA = offsetXA + (rowX[rowA] + 0);
                                        int pointXB = offsetXB + (rowX[rowB] + 0);
                                        int pointYA = offsetYA + rowY[rowA];
                                        int pointYB = offsetYB + rowY[rowB];
                                        int pointYC = offsetYC + rowY[rowC];
                                        int pointYD = offsetYD + rowY[rowD];
                                        int heightA = pointYA + 0;
                                        int heightB = pointYB + 0;
                                        int heightC = pointYC + 0;
                                        int heightD = pointYD + 0;
                                        int screenXA = 88 + GameBase.fromFixed(pointXA * scaleA);
                                        int screenXB = 88 + GameBase.fromFixed(pointXB * scaleB);
                                        int screenYA = horizonY - GameBase.fromFixed(heightA * scaleA);
                                        int screenYB = horizonY - GameBase.fromFixed(heightB * scaleB);
                                        int screenYC = horizonY - GameBase.fromFixed(heightC * scaleC);
                                        int screenYD = horizonY - GameBase.fromFixed(heightD * scaleD);
                                        // Layer images are numbered from 73, offset by the image
                                        // chosen in the last setup part.
                                        if (part[0] == 6) {
                                            drawLayer(73 + layerImage, screenXA, screenYA, screenXB, screenYB, screenYC, screenYD,
                                                    layerMirror == 1 ? 1 : 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Scaled sprite
                    if ((code & 0xf000) == 4096 && z != 0) {
                        int mirrored = (code & 0x800) != 0 ? 1 : 0;
                        int sprite = code & 0x7ff;
                        short offsetX = spriteXOffset[sprite];
                        int kind = spriteType[sprite] & 0xff;
                        int spriteX = offsetX + x;
                        int spriteY = spriteYOffset[kind] + y;
                        // Division happens before the shift, so the size is
                        // (toFixed(spriteDistance - 100) / z) doubled; the image number is 106
                        // plus the sprite kind.
                        drawFlippedSprite(106 + kind, GameBase.toFixed(spriteDistance - 100) / z << 1,
                                88 + GameBase.fromFixed(spriteX * scale), horizonY - GameBase.fromFixed(spriteY * scale),
                                mirrored != 0 ? 1 : 0);
                    }
                }
            }
            if (row <= 10) {
                // Drawn after the row's scenery and before its actors, so actors cover their own
                // shadows and the next nearer row covers all three.
                Actor[] shadows = rowShadowActors[row];
                short shadowCount = rowShadowCount[row];
                for (int i = 0; i < shadowCount; i++) {
                    shadows[i].shadow();
                }
                Actor[] actors = rowActors[row];
                short actorCount = rowActorCount[row];
                for (int i = 0; i < actorCount; i++) {
                    actors[i].draw();
                }
            }
        }
    }

    // Draws a bevelled grid quad lying flat on the given row.
    private static void rimQuad(int row, int offsetX, int offsetZ, int width, int length, int bevel, int color) {
        // Fails when the quad's far end reaches 1024 or beyond, the offset range used for z below.
        GameBase.check(offsetZ + length < 1024, "grid out of range");
        int baseX = rowX[row];
        int baseZ = rowZ[row];
        int baseY = rowY[row];
        int nextRow = row + 1;
        // Quad edges are interpolated toward the next row, so the farthest row draws none.
        if (nextRow >= 10) {
            return;
        }
        // Z offsets are converted from 1/1024 units and added to the row depth; the near edge is
        // pushed 128 deeper than its offset.
        int nearZ = baseZ + rescale(GameBase.toFixed(offsetZ) / 1024, 12, 10) + 128;
        int farZ = baseZ + rescale(GameBase.toFixed(offsetZ + length) / 1024, 12, 10);
        int innerZ = baseZ + rescale(GameBase.toFixed(offsetZ + length - bevel) / 1024, 12, 10);
        // Each depth divides the scale below, so a zero depth skips the quad.
        if (nearZ != 0 && farZ != 0 && innerZ != 0) {
            int nearScale = GameBase.toFixed(focalLength) / nearZ;
            int farScale = GameBase.toFixed(focalLength) / farZ;
            int innerScale = GameBase.toFixed(focalLength) / innerZ;
            if (nearScale > 0 && farScale > 0 && innerScale > 0) {
                // x drifts linearly from this row's x to the next row's with depth, so the far
                // edge follows a curving road.
                int nearLeft = offsetX + (rowX[nextRow] - baseX) * (nearZ - baseZ) / (rowZ[nextRow] - baseZ) + baseX;
                int nearRight = nearLeft + width;
                int farLeft = offsetX + (rowX[nextRow] - baseX) * (farZ - baseZ) / (rowZ[nextRow] - baseZ) + baseX;
                int farRight = farLeft + width;
                int nearInnerLeft = nearLeft + bevel;
                int nearInnerRight = nearRight - bevel;
                int innerLeft = offsetX + bevel + (rowX[nextRow] - baseX) * (innerZ - baseZ) / (rowZ[nextRow] - baseZ) + baseX;
                // The inner far edge is narrower by one bevel on each side, framing the quad's
                // open middle.
                int innerRight = innerLeft + width - (bevel << 1);
                int nearY = baseY;
                int farY = baseY;
                int screenNearLeft = 88 + GameBase.fromFixed(nearLeft * nearScale);
                int screenNearRight = 88 + GameBase.fromFixed(nearRight * nearScale);
                int screenFarLeft = 88 + GameBase.fromFixed(farLeft * farScale);
                int screenFarRight = 88 + GameBase.fromFixed(farRight * farScale);
                int screenNearInnerLeft = 88 + GameBase.fromFixed(nearInnerLeft * nearScale);
                int screenNearInnerRight = 88 + GameBase.fromFixed(nearInnerRight * nearScale);
                int screenInnerLeft = 88 + GameBase.fromFixed(innerLeft * innerScale);
                int screenInnerRight = 88 + GameBase.fromFixed(innerRight * innerScale);
                int screenNearY = horizonY - GameBase.fromFixed(nearY * nearScale);
                int screenFarY = horizonY - GameBase.fromFixed(farY * farScale);
                int screenInnerY = horizonY - GameBase.fromFixed(nearY * innerScale);
                GameBase.cFont.setColor(color);
                // The first two triangles form the left and right rails from near to far; the next
                // two fill the bevels between the near inner corners and the inner far edge.
                fillTriangle(screenNearLeft, screenNearY, screenNearInnerLeft, screenNearY, screenFarLeft, screenFarY);
                fillTriangle(screenNearInnerRight, screenNearY, screenNearRight, screenNearY, screenFarRight, screenFarY);
                fillTriangle(screenNearInnerLeft, screenNearY, screenFarLeft, screenFarY, screenInnerLeft, screenInnerY);
                fillTriangle(screenNearInnerRight, screenNearY, screenInnerRight, screenInnerY, screenFarRight, screenFarY);
                // A line closes the far edge; the near edge is left open.
                drawLine(screenFarLeft, screenFarY, screenFarRight, screenFarY);
                return;
            }
            return;
        }
    }
}
