/*
 * Clips and fills triangles against a clip rectangle, and composites multi-cell sprite frames into
 * ARGB pixel arrays. fillTriangle draws degenerate input as a point or a line and draws triangles
 * that lie fully inside directly. Otherwise it tests all four sides of the clip rectangle through
 * clipEdgeFirst and clipEdgeSecond, which call intersectSideA and intersectSideB for each triangle
 * edge. These helpers pass data through static fields (dx1..dy3, regionFlag0..2, edgeOffset,
 * clipRegions, edgePoints), so calls must not interleave and must run in the order fillTriangle
 * makes them. decodeFrame builds one frame from its cells and stores the pixels and size under a
 * slot.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {
  public static final int[] indexTable = new int[] { 0, 1, 2, 97, 3, 4, 5, 6 };

  public static final int[] cellTable = new int[] { 3, 7, 5, 89, 4, 8, 9 };
  
  public static int[] flagTable;
  
  public static Image tileImage;
  
  /**
   * Layer pools that decodeFrame chooses between: fromBullets selects bullets, otherwise sprites,
   * indexed by layerIndex.
   */
  public static TileLayer[] sprites;
  public static TileLayer[] bullets;
  
  /**
   * Scratch holding the current cell's pixels row-major with a stride of the sprite width;
   * decodeFrame copies only entries whose alpha byte is nonzero.
   */
  public static int[] pixelBuffer;
  /**
   * Per-slot results of decodeFrame: frameData holds width*height ARGB pixels and mapData the
   * bytes width, height, originX, originY in that order.
   */
  public static byte[][] mapData;
  public static int[][] frameData;
  
  /**
   * clipPoints holds polygon vertices as flat x,y pairs counted by clipCount; edgePoints has one
   * x,y slot per triangle edge at index 2*side-2, filled with that edge's crossing of a clip side
   * when the crossing lies inside the clip rectangle.
   */
  public static int[] clipPoints;
  public static int[] edgePoints;
  
  /**
   * Coordinate of the clip side being tested; the intersect helpers add it back when recording
   * into edgePoints, so it must be set before each clipEdge call.
   */
  public static int edgeOffset;
  public static int clipCount;
  
  /**
   * One int[4] per clip side in the order top, left, bottom, right, holding up to two crossings as
   * x,y,x,y; they are written relative to the side and shifted back once all four sides are done.
   */
  public static int[][] clipRegions;
  /**
   * Edge vectors of the current triangle: edge 1 runs vertex1 to vertex2, edge 2 runs vertex1 to
   * vertex3, edge 3 runs vertex2 to vertex3; the helpers pick them by side number.
   */
  public static int dx1, dx2, dx3;
  public static int dy1, dy2, dy3;
  
  /**
   * Outcodes of the three vertices from regionCode, where 32 means inside the clip rectangle.
   */
  public static int regionFlag0, regionFlag1, regionFlag2;
  public static int clipTop2;
  public static int clipLeft;
  public static int clipBottom;
  public static int clipRight;
  /**
   * Crossing most recently computed by an intersect helper; intersectSideA always leaves lastClipY
   * at 0 and intersectSideB always leaves lastClipX at 0.
   */
  public static int lastClipX, lastClipY;

  private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
    int regionUnion;
    int firstEdge;
    int secondEdge;
    // Stored in static fields because the clip helpers called later read these deltas instead of
    // taking them as parameters.
    dx1 = x2 - x1;
    dy1 = y2 - y1;
    dx2 = x3 - x1;
    dy2 = y3 - y1;
    dx3 = x3 - x2;
    dy3 = y3 - y2;
    // An OR of ints is zero only when every operand is zero, so this catches all three vertices
    // coinciding, drawn as one pixel.
    if ((dx1 | dx2 | dx3 | dy1 | dy2 | dy3) == 0) {
      fillClipped(x1, y1, 1, 1);
      return;
    } 
    // A zero-length edge 1 or 3 means vertex2 coincides with vertex1 or vertex3, so the segment
    // vertex1 to vertex3 covers the whole shape.
    if ((dx1 | dy1) == 0 || ((
      dx3 | dy3) == 0)) {
      drawClippedLine(x1, y1, x3, y3);
      return;
    } 
    if ((dx2 | dy2) == 0) {
      drawClippedLine(x1, y1, x2, y2);
      return;
    } 
    // All three x values are equal, so the shape is a vertical segment; when y2-y1 and y3-y2 share
    // a sign, vertex2 lies between the others and the outer pair vertex1 to vertex3 is drawn.
    if ((dx1 | dx2) == 0) {
      if ((y2 - y1 ^ y3 - y2) >= 0) {
        drawClippedLine(x1, y1, x3, y3);
        return;
      } 
      // Here the sign test places vertex1 between vertex2 and vertex3.
      if ((y1 - y2 ^ y3 - y1) >= 0) {
        drawClippedLine(x2, y2, x3, y3);
        return;
      } 
      drawClippedLine(x2, y2, x3, y3);
      return;
    } 
    // Collinearity test comparing slopes in 8.8 fixed point: dy1=2, dx1=4 and dy2=3, dx2=6 both
    // give 512/4 = 768/6 = 128; the x sign tests below then choose the outer pair as in the
    // vertical case.
    if (dx1 != 0 && dx2 != 0 && (dy1 << 8) / dx1 == (dy2 << 8) / dx2) {
      if ((x2 - x1 ^ x3 - x2) >= 0) {
        drawClippedLine(x1, y1, x3, y3);
        return;
      } 
      if ((x1 - x2 ^ x3 - x1) >= 0) {
        drawClippedLine(x2, y2, x3, y3);
        return;
      } 
      drawClippedLine(x2, y2, x3, y3);
      return;
    } 
    regionFlag0 = regionCode(x1, y1);
    regionFlag1 = regionCode(x2, y2);
    regionFlag2 = regionCode(x3, y3);
    // all three vertices lie inside the clip rectangle
    if ((regionUnion = regionFlag0 | regionFlag1 | regionFlag2) == 32) {
      GameBase.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
      return;
    } 
    // Trivial rejection: nothing is drawn when every bit set in the union lies within the
    // complement of one of these four masks.
    if ((regionUnion & 0xFFFFFFF1) == 0 || (regionUnion & 0xFFFFFC7F) == 0 ||
      (regionUnion & 0xFFFFFF6D) == 0 || (regionUnion & 0xFFFFFDB7) == 0)
      return; 
    // Each side is tested with coordinates shifted so that side lies on y=0 or x=0, which lets the
    // helpers find a crossing by solving for one zero coordinate.
    edgeOffset = clipTop2;
    int topResult = clipEdgeFirst(x1, y1 - clipTop2, x2, y2 - clipTop2, x3, y3 - clipTop2, clipRegions[0]);
    edgeOffset = clipLeft;
    int leftResult = clipEdgeSecond(x1 - clipLeft, y1, x2 - clipLeft, y2, x3 - clipLeft, y3, clipRegions[1]);
    edgeOffset = clipBottom;
    int bottomResult = clipEdgeFirst(x1, y1 - clipBottom, x2, y2 - clipBottom, x3, y3 - clipBottom, clipRegions[2]);
    edgeOffset = clipRight;
    int rightResult = clipEdgeSecond(x1 - clipRight, y1, x2 - clipRight, y2, x3 - clipRight, y3, clipRegions[3]);
    // Crossings come back relative to their side; only the shifted coordinate needs the offset
    // added to return to screen coordinates.
    clipRegions[2][1] = clipRegions[2][1] + clipBottom;
    clipRegions[2][3] = clipRegions[2][3] + clipBottom;
    clipRegions[3][0] = clipRegions[3][0] + clipRight;
    clipRegions[3][2] = clipRegions[3][2] + clipRight;
    clipRegions[0][1] = clipRegions[0][1] + clipTop2;
    clipRegions[0][3] = clipRegions[0][3] + clipTop2;
    clipRegions[1][0] = clipRegions[1][0] + clipLeft;
    clipRegions[1][2] = clipRegions[1][2] + clipLeft;
    // cornerMask marks clip corners inside the triangle: 2 top-left, 4 top-right, 8 bottom-left,
    // 16 bottom-right. With two crossings on a side, a corner counts when the crossings touch it
    // or straddle it, which shows as a negative XOR of the two differences.
    int cornerMask = 0;
    if (topResult > 256) {
      if (clipRegions[0][0] == clipLeft || clipRegions[0][2] == clipLeft || (clipRegions[0][0] - clipLeft ^ clipRegions[0][2] - clipLeft) < 0)
        cornerMask = 2; 
      if (clipRegions[0][0] == clipRight || clipRegions[0][2] == clipRight || (clipRegions[0][0] - clipRight ^ clipRegions[0][2] - clipRight) < 0)
        cornerMask |= 0x4; 
    } else if (topResult > 0) {
      if (clipRegions[0][0] == clipLeft) {
        cornerMask = 2;
      } else if (clipRegions[0][0] == clipRight) {
        cornerMask = 4;
      } 
    } 
    if (bottomResult > 256) {
      if (clipRegions[2][0] == clipLeft || clipRegions[2][2] == clipLeft || (clipRegions[2][0] - clipLeft ^ clipRegions[2][2] - clipLeft) < 0)
        cornerMask |= 0x8; 
      if (clipRegions[2][0] == clipRight || clipRegions[2][2] == clipRight || (clipRegions[2][0] - clipRight ^ clipRegions[2][2] - clipRight) < 0)
        cornerMask |= 0x10; 
    } else if (bottomResult > 0) {
      if (clipRegions[2][0] == clipLeft) {
        cornerMask |= 0x8;
      } else if (clipRegions[2][0] == clipRight) {
        cornerMask |= 0x10;
      } 
    } 
    // 30 is 2|4|8|16, so all four corners are covered and the whole clip rectangle is filled.
    if (cornerMask == 30)
      GameBase.graphics.fillRect(clipLeft, clipTop2, clipRight - clipLeft, clipBottom - clipTop2); 
    // The polygon is gathered once around the rectangle: top from right to left, left side
    // downward, bottom from left to right, right side upward. Each pair of crossings is ordered to
    // follow that direction, and crossings outside the rectangle's span are dropped.
    clipCount = 0;
    if (topResult > 256) {
      if ((cornerMask & 0x4) != 0)
        addClipPoint(clipRight, clipTop2); 
      if (clipRegions[0][0] > clipRegions[0][2]) {
        if (clipRegions[0][0] >= clipLeft && clipRegions[0][0] <= clipRight)
          addClipPoint(clipRegions[0][0], clipRegions[0][1]); 
        if (clipRegions[0][2] >= clipLeft && clipRegions[0][2] <= clipRight)
          addClipPoint(clipRegions[0][2], clipRegions[0][3]); 
      } else {
        if (clipRegions[0][2] >= clipLeft && clipRegions[0][2] <= clipRight)
          addClipPoint(clipRegions[0][2], clipRegions[0][3]); 
        if (clipRegions[0][0] >= clipLeft && clipRegions[0][0] <= clipRight)
          addClipPoint(clipRegions[0][0], clipRegions[0][1]); 
      } 
      if ((cornerMask & 0x2) != 0)
        addClipPoint(clipLeft, clipTop2); 
    } else if (topResult > 0 && clipRegions[0][0] >= clipLeft && clipRegions[0][0] <= clipRight) {
      addClipPoint(clipRegions[0][0], clipRegions[0][1]);
    } 
    if (leftResult > 256) {
      if (clipRegions[1][1] > clipRegions[1][3]) {
        if (clipRegions[1][3] >= clipTop2 && clipRegions[1][3] <= clipBottom)
          addClipPoint(clipRegions[1][2], clipRegions[1][3]); 
        if (clipRegions[1][1] >= clipTop2 && clipRegions[1][1] <= clipBottom)
          addClipPoint(clipRegions[1][0], clipRegions[1][1]); 
      } else {
        if (clipRegions[1][1] >= clipTop2 && clipRegions[1][1] <= clipBottom)
          addClipPoint(clipRegions[1][0], clipRegions[1][1]); 
        if (clipRegions[1][3] >= clipTop2 && clipRegions[1][3] <= clipBottom)
          addClipPoint(clipRegions[1][2], clipRegions[1][3]); 
      } 
      if ((cornerMask & 0x8) != 0)
        addClipPoint(clipLeft, clipBottom); 
    } else if (leftResult > 0 && clipRegions[1][1] >= clipTop2 && clipRegions[1][1] <= clipBottom) {
      addClipPoint(clipRegions[1][0], clipRegions[1][1]);
    } 
    if (bottomResult > 256) {
      if (clipRegions[2][0] > clipRegions[2][2]) {
        if (clipRegions[2][2] >= clipLeft && clipRegions[2][2] <= clipRight)
          addClipPoint(clipRegions[2][2], clipRegions[2][3]); 
        if (clipRegions[2][0] >= clipLeft && clipRegions[2][0] <= clipRight)
          addClipPoint(clipRegions[2][0], clipRegions[2][1]); 
      } else {
        if (clipRegions[2][0] >= clipLeft && clipRegions[2][0] <= clipRight)
          addClipPoint(clipRegions[2][0], clipRegions[2][1]); 
        if (clipRegions[2][2] >= clipLeft && clipRegions[2][2] <= clipRight)
          addClipPoint(clipRegions[2][2], clipRegions[2][3]); 
      } 
      if ((cornerMask & 0x10) != 0)
        addClipPoint(clipRight, clipBottom); 
    } else if (bottomResult > 0 && clipRegions[2][0] >= clipLeft && clipRegions[2][0] <= clipRight) {
      addClipPoint(clipRegions[2][0], clipRegions[2][1]);
    } 
    if (rightResult > 256) {
      if (clipRegions[3][1] > clipRegions[3][3]) {
        if (clipRegions[3][1] >= clipTop2 && clipRegions[3][1] <= clipBottom)
          addClipPoint(clipRegions[3][0], clipRegions[3][1]); 
        if (clipRegions[3][3] >= clipTop2 && clipRegions[3][3] <= clipBottom)
          addClipPoint(clipRegions[3][2], clipRegions[3][3]); 
      } else {
        if (clipRegions[3][3] >= clipTop2 && clipRegions[3][3] <= clipBottom)
          addClipPoint(clipRegions[3][2], clipRegions[3][3]); 
        if (clipRegions[3][1] >= clipTop2 && clipRegions[3][1] <= clipBottom)
          addClipPoint(clipRegions[3][0], clipRegions[3][1]); 
      } 
    } else if (rightResult > 0 && clipRegions[3][1] >= clipTop2 && clipRegions[3][1] <= clipBottom) {
      addClipPoint(clipRegions[3][0], clipRegions[3][1]);
    } 
    // Fan triangulation from the first point: five points fill (p0,p1,p2), (p0,p2,p3) and
    // (p0,p3,p4). This relies on the gathered points forming an ordered convex polygon.
    for (int index = 1; index < clipCount - 1; index++)
      GameBase.graphics.fillTriangle(clipPoints[0], clipPoints[1], clipPoints[index << 1], clipPoints[(index << 1) + 1], clipPoints[index + 1 << 1], clipPoints[(index + 1 << 1) + 1]); 
    // The second pass covers the area around vertices lying strictly inside the rectangle; a
    // vertex on any border line is left out.
    clipCount = 0;
    // insideOrder packs the numbers of the inside vertices one per byte, in vertex order: vertex1
    // and vertex2 inside give 1<<8|2 = 258, and vertex2 alone gives 2.
    int insideOrder = 0;
    if (regionFlag0 == 32 && x1 != clipLeft && y1 != clipTop2 && x1 != clipRight && y1 != clipBottom) {
      addClipPoint(x1, y1);
      insideOrder = 1;
    } 
    if (regionFlag1 == 32 && x2 != clipLeft && y2 != clipTop2 && x2 != clipRight && y2 != clipBottom) {
      addClipPoint(x2, y2);
      insideOrder = insideOrder << 8 | 0x2;
    } 
    if (regionFlag2 == 32 && x3 != clipLeft && y3 != clipTop2 && x3 != clipRight && y3 != clipBottom) {
      addClipPoint(x3, y3);
      insideOrder = insideOrder << 8 | 0x3;
    } 
    if (insideOrder == 0)
      return; 
    // The edges chosen meet at the odd vertex: for 258 (only vertex3 outside) or 3 (only vertex3
    // inside) they are edges 3 and 2, both ending at vertex3. Their recorded crossings close the
    // polygon after the inside vertices.
    if (insideOrder == 258 || insideOrder == 3) {
      firstEdge = 3;
      secondEdge = 2;
    } else if (insideOrder == 259 || insideOrder == 2) {
      firstEdge = 3;
      secondEdge = 1;
    } else {
      firstEdge = 2;
      secondEdge = 1;
    } 
    addClipPoint(edgePoints[(firstEdge << 1) - 2], edgePoints[(firstEdge << 1) - 1]);
    addClipPoint(edgePoints[(secondEdge << 1) - 2], edgePoints[(secondEdge << 1) - 1]);
    // Two points make only a segment, so it is drawn as a line instead of a fan.
    if (clipCount == 2) {
      GameBase.graphics.drawLine(clipPoints[0], clipPoints[1], clipPoints[2], clipPoints[3]);
      return;
    } 
    if (clipCount > 2)
      for (int index = 1; index < clipCount - 1; index++)
        GameBase.graphics.fillTriangle(clipPoints[0], clipPoints[1], clipPoints[index << 1], clipPoints[(index << 1) + 1], clipPoints[index + 1 << 1], clipPoints[(index + 1 << 1) + 1]);  
  }
  
  /**
   * Finds where the triangle's edges cross y=0 in the shifted coordinates it is given. The result
   * is 0 for no crossing, a side number 1 to 3 when one crossing is in edge[0..1], or
   * second<<8|first when two distinct crossings fill edge[0..3]. Callers therefore read any value
   * above 256 as two crossings.
   */
  private static int clipEdgeFirst(int x1, int y1, int x2, int y2, int x3, int y3, int[] edge) {
    int result = 0;
    // Edge 1 is horizontal. If it lies on the line, its endpoints are the crossings and the result
    // is 3<<8|2 = 770, the same form as two hits; endpoints inside the clip area also go to
    // edgePoints with the offset restored.
    if (dy1 == 0) {
      if (y1 == 0) {
        edge[0] = x1;
        edge[1] = y1;
        edge[2] = x2;
        edge[3] = y2;
        if (regionFlag0 == 32) {
          edgePoints[2] = x1;
          edgePoints[3] = y1 + edgeOffset;
        } 
        if (regionFlag1 == 32) {
          edgePoints[4] = x2;
          edgePoints[5] = y2 + edgeOffset;
        } 
        return 770;
      } 
      // Otherwise only edges 2 and 3 can cross, and only when vertex3 is on the line or on the
      // opposite side from vertex1; if neither holds, the result stays 0.
      if ((y1 ^ y3) < 0 || y3 == 0)
        return intersectSideA(3, x2, y2, intersectSideA(2, x1, y1, 0, edge), edge); 
    } else {
      // Edge 2 is horizontal: the same handling, with 769 = 3<<8|1 when it lies on the line and
      // vertex2 as the opposite point.
      if (dy2 == 0) {
        if (y3 == 0) {
          edge[0] = x1;
          edge[1] = y1;
          edge[2] = x3;
          edge[3] = y3;
          if (regionFlag0 == 32) {
            edgePoints[0] = x1;
            edgePoints[1] = y1 + edgeOffset;
          } 
          if (regionFlag2 == 32) {
            edgePoints[4] = x3;
            edgePoints[5] = y3 + edgeOffset;
          } 
          return 769;
        } 
        if ((y2 ^ y3) < 0 || y2 == 0)
          return intersectSideA(3, x2, y2, intersectSideA(1, x1, y1, 0, edge), edge); 
      } else {
        // No edge is horizontal, so all three are tested; each inner result is passed outward as
        // hits, so the first crossing found stays in edge[0..1].
        if (dy3 != 0) {
          result = intersectSideA(3, x2, y2, intersectSideA(2, x1, y1, intersectSideA(1, x1, y1, 0, edge), edge), edge);
          return result;
        } 
        // Only edge 3 is horizontal: the result is 513 = 2<<8|1 when it lies on the line;
        // otherwise edges 1 and 2 are tested if vertex1 is opposite or on it.
        if (y3 == 0) {
          edge[0] = x2;
          edge[1] = y2;
          edge[2] = x3;
          edge[3] = y3;
          if (regionFlag1 == 32) {
            edgePoints[0] = x2;
            edgePoints[1] = y2 + edgeOffset;
          } 
          if (regionFlag2 == 32) {
            edgePoints[2] = x3;
            edgePoints[3] = y3 + edgeOffset;
          } 
          return 513;
        } 
        if ((y1 ^ y2) < 0 || y1 == 0)
          return intersectSideA(2, x1, y1, intersectSideA(1, x1, y1, 0, edge), edge); 
      } 
    } 
    return result;
  }
  
  /**
   * Counterpart of clipEdgeFirst for the vertical line x=0: it tests dx where that tests dy and
   * calls intersectSideB, with the same return encoding and edgePoints slots.
   */
  private static int clipEdgeSecond(int x1, int y1, int x2, int y2, int x3, int y3, int[] edge) {
    int result = 0;
    if (dx1 == 0) {
      if (x1 == 0) {
        edge[0] = x1;
        edge[1] = y1;
        edge[2] = x2;
        edge[3] = y2;
        if (regionFlag0 == 32) {
          edgePoints[2] = x1 + edgeOffset;
          edgePoints[3] = y1;
        } 
        if (regionFlag1 == 32) {
          edgePoints[4] = x2 + edgeOffset;
          edgePoints[5] = y2;
        } 
        return 770;
      } 
      if ((x1 ^ x3) < 0 || x3 == 0)
        return intersectSideB(3, x2, y2, intersectSideB(2, x1, y1, 0, edge), edge); 
    } else {
      if (dx2 == 0) {
        if (x3 == 0) {
          edge[0] = x1;
          edge[1] = y1;
          edge[2] = x3;
          edge[3] = y3;
          if (regionFlag0 == 32) {
            edgePoints[0] = x1 + edgeOffset;
            edgePoints[1] = y1;
          } 
          if (regionFlag2 == 32) {
            edgePoints[4] = x3 + edgeOffset;
            edgePoints[5] = y3;
          } 
          return 769;
        } 
        if ((x2 ^ x3) < 0 || x2 == 0)
          return intersectSideB(3, x2, y2, intersectSideB(1, x1, y1, 0, edge), edge); 
      } else {
        if (dx3 != 0) {
          result = intersectSideB(3, x2, y2, intersectSideB(2, x1, y1, intersectSideB(1, x1, y1, 0, edge), edge), edge);
          return result;
        } 
        if (x3 == 0) {
          edge[0] = x2;
          edge[1] = y2;
          edge[2] = x3;
          edge[3] = y3;
          if (regionFlag1 == 32) {
            edgePoints[0] = x2 + edgeOffset;
            edgePoints[1] = y2;
          } 
          if (regionFlag2 == 32) {
            edgePoints[2] = x3 + edgeOffset;
            edgePoints[3] = y3;
          } 
          return 513;
        } 
        if ((x1 ^ x2) < 0 || x1 == 0)
          return intersectSideB(2, x1, y1, intersectSideB(1, x1, y1, 0, edge), edge); 
      } 
    } 
    return result;
  }
  
  /**
   * Tests one edge against y=0 and merges the outcome into hits. startX,startY is the edge's first
   * vertex (vertex1 for sides 1 and 2, vertex2 for side 3), as the callers pass it.
   */
  private static int intersectSideA(int side, int startX, int startY, int hits, int[] edge) {
    int endX = startX;
    int endY = startY;
    int steep = 0;
    switch (side) {
      case 2:
        if (dy2 == 0)
          return hits; 
        if (dx2 == 0) {
          lastClipX = startX;
          lastClipY = 0;
        } else {
          // x-intercept by similar triangles: starting at (10,-5) with dx2=4 and dy2=10, the
          // crossing is 10 - 4*(-5)/10 = 12; the integer division truncates toward zero.
          lastClipX = startX - dx2 * startY / dy2;
          lastClipY = 0;
        } 
        endX += dx2;
        endY += dy2;
        // A steep edge is tested by whether its y values straddle 0, a shallow one by whether the
        // intercept falls between its x ends, so each test uses the coordinate that changes most.
        steep = ((dy2 >= 0) ? dy2 : -dy2) > ((dx2 >= 0) ? dx2 : -dx2) ? 1 : 0;
        break;
      case 3:
        if (dy3 == 0)
          return hits; 
        if (dx3 == 0) {
          lastClipX = startX;
          lastClipY = 0;
        } else {
          lastClipX = startX - dx3 * startY / dy3;
          lastClipY = 0;
        } 
        endX += dx3;
        endY += dy3;
        steep = ((dy3 >= 0) ? dy3 : -dy3) > ((dx3 >= 0) ? dx3 : -dx3) ? 1 : 0;
        break;
      case 1:
        if (dy1 == 0)
          return hits; 
        if (dx1 == 0) {
          lastClipX = startX;
          lastClipY = 0;
        } else {
          lastClipX = startX - dx1 * startY / dy1;
          lastClipY = 0;
        } 
        endX += dx1;
        endY += dy1;
        steep = ((dy1 >= 0) ? dy1 : -dy1) > ((dx1 >= 0) ? dx1 : -dx1) ? 1 : 0;
        break;
    } 
    // The XOR of two differences is nonnegative when they share a sign, meaning lastClipX lies
    // between startX and endX inclusive.
    if ((steep != 0 && (startY == 0 || endY == 0 || (startY ^ endY) < 0)) || (steep == 0 && (lastClipX == startX || lastClipX == endX || (lastClipX - startX ^ endX - lastClipX) >= 0))) {
      int region = regionCode(lastClipX, lastClipY + edgeOffset);
      // Only crossings inside the clip rectangle are kept for fillTriangle's second pass, in
      // screen coordinates.
      if (region == 32) {
        edgePoints[(side << 1) - 2] = lastClipX;
        edgePoints[(side << 1) - 1] = lastClipY + edgeOffset;
      } 
      // Once two crossings are held the result is final; a second crossing with the same x as the
      // first, as at a shared vertex, is ignored so one point is not counted twice.
      if (hits <= 255) {
        if (hits == 0) {
          edge[0] = lastClipX;
          edge[1] = lastClipY;
          return side;
        }  
        if (edge[0] != lastClipX) {
          edge[2] = lastClipX;
          edge[3] = lastClipY;
          return side << 8 | hits;
        } 
      } 
    } 
    return hits;
  }
  
  /**
   * Counterpart of intersectSideA for x=0: it solves for the y-intercept, the steep test uses x,
   * and a second crossing counts only when its y differs from the first.
   */
  private static int intersectSideB(int side, int startX, int startY, int hits, int[] edge) {
    int endX = startX;
    int endY = startY;
    int steep = 0;
    switch (side) {
      case 1:
        if (dx1 == 0)
          return hits; 
        if (dy1 == 0) {
          lastClipX = 0;
          lastClipY = startY;
        } else {
          lastClipX = 0;
          lastClipY = startY - dy1 * startX / dx1;
        } 
        endX += dx1;
        endY += dy1;
        steep = ((dx1 >= 0) ? dx1 : -dx1) > ((dy1 >= 0) ? dy1 : -dy1) ? 1 : 0;
        break;
      case 3:
        if (dx3 == 0)
          return hits; 
        if (dy3 == 0) {
          lastClipX = 0;
          lastClipY = startY;
        } else {
          lastClipX = 0;
          lastClipY = startY - dy3 * startX / dx3;
        } 
        endX += dx3;
        endY += dy3;
        steep = ((dx3 >= 0) ? dx3 : -dx3) > ((dy3 >= 0) ? dy3 : -dy3) ? 1 : 0;
        break;
      case 2:
        if (dx2 == 0)
          return hits; 
        if (dy2 == 0) {
          lastClipX = 0;
          lastClipY = startY;
        } else {
          lastClipX = 0;
          lastClipY = startY - dy2 * startX / dx2;
        } 
        endX += dx2;
        endY += dy2;
        steep = ((dx2 >= 0) ? dx2 : -dx2) > ((dy2 >= 0) ? dy2 : -dy2) ? 1 : 0;
        break;
    } 
    if ((steep != 0 && (startX == 0 || endX == 0 || (startX ^ endX) < 0)) || (steep == 0 && (lastClipY == startY || lastClipY == endY || (lastClipY - startY ^ endY - lastClipY) >= 0))) {
      int region = regionCode(lastClipX + edgeOffset, lastClipY);
      if (region == 32) {
        edgePoints[(side << 1) - 2] = lastClipX + edgeOffset;
        edgePoints[(side << 1) - 1] = lastClipY;
      } 
      if (hits <= 255) {
        if (hits == 0) {
          edge[0] = lastClipX;
          edge[1] = lastClipY;
          return side;
        }  
        if (edge[1] != lastClipY) {
          edge[2] = lastClipX;
          edge[3] = lastClipY;
          return side << 8 | hits;
        } 
      } 
    } 
    return hits;
  }
  
  /**
   * Builds a frame from the sprites pool, never from bullets.
   */
  private static void drawFrame(int slot, int layerIndex, int frame) {
    decodeFrame(slot, layerIndex, frame, false);
  }
  
  private static void decodeFrame(int slot, int layerIndex, int frame, boolean fromBullets) {
    TileLayer layer;
    if (fromBullets) {
      layer = bullets[layerIndex];
    } else {
      layer = sprites[layerIndex];
    }
    int[] bounds = new int[4];
    // bounds is read afterward as left, top, right, bottom of the frame; width and height are
    // their differences, and cell positions are made relative to left and top.
    layer.copyFrom(bounds, frame, 0, 0, 0);
    int originX = bounds[0];
    int originY = bounds[1];
    int width = bounds[2] - bounds[0];
    int height = bounds[3] - bounds[1];
    GameBase.freeMemory();
    int[] pixels = new int[width * height];
    // A frame's cells are a contiguous run in the layer's map, starting at frameStart[frame] and
    // cellCounts[frame] long.
    int cellCount = layer.map.cellCounts[frame];
    int cell = layer.map.frameStart[frame];
    for (int k = 0; k < cellCount; k++) {
      byte spriteIndex = layer.map.cellSprite[cell];
      int cellX = layer.map.cellX[cell] - originX;
      int cellY = layer.map.cellY[cell] - originY;
      int flags = layer.map.cellFlags[cell];
      short spriteWidth = layer.map.spriteWidth[spriteIndex];
      short spriteHeight = layer.map.spriteHeight[spriteIndex];
      // Flag bit 0 mirrors the cell horizontally and bit 1 mirrors it vertically.
      boolean mirrorX = ((flags & 0x1) != 0);
      boolean mirrorY = ((flags & 0x2) != 0);
      // Source pixels are read from pixelBuffer after getFrameData, or after fillGradient from the
      // layer's rasters; when neither applies, nothing here refills it.
      if (layer.map.frameData != null) {
        layer.getFrameData(spriteIndex);
      } else if (layer.map.rasters != null && layer.map.rasters[layer.getFrameCount()] != null && layer.map.rasters[layer.getFrameCount()][spriteIndex] != null) {
        fillGradient(layer.map.rasters[layer.getFrameCount()][spriteIndex], pixelBuffer, 0, spriteWidth, 0, 0, spriteWidth, spriteHeight);
      } 
      int pixelIndex = 0;
      int row = 0;
      int rowEnd = spriteHeight;
      int rowStep = 1;
      // Vertical mirroring walks destination rows from bottom to top while the source is still
      // read forward, which flips the cell.
      if (mirrorY) {
        row = spriteHeight - 1;
        rowEnd = -1;
        rowStep = -1;
      } 
      for (; row != rowEnd; row += rowStep) {
        // dest indexes the frame array with stride width; cellX and cellY are already relative to
        // the frame origin.
        int dest = (cellY + row) * width + cellX;
        if (!mirrorX) {
          int remaining = spriteWidth;
          while (remaining-- > 0) {
            // Any nonzero alpha byte counts as drawn. Fully transparent pixels keep what earlier
            // cells wrote, so later cells overlay earlier ones.
            if ((pixelBuffer[pixelIndex] & 0xFF000000) != 0)
              pixels[dest] = pixelBuffer[pixelIndex]; 
            pixelIndex++;
            dest++;
          } 
          continue;
        } 
        // Horizontal mirroring reads each source row backward: for width 4 starting at index 0,
        // pixelIndex jumps to 3 and reads 3, 2, 1, 0, then the increment below moves it to 4, the
        // next row's start.
        pixelIndex += spriteWidth - 1;
        for (int column = 0; column < spriteWidth; column++) {
          if ((pixelBuffer[pixelIndex - column] & 0xFF000000) != 0)
            pixels[dest] = pixelBuffer[pixelIndex - column]; 
          dest++;
        } 
        pixelIndex++;
      } 
      cell++;
    } 
    // mapData stores width, height, originX and originY, each cast to byte.
    frameData[slot] = pixels;
    mapData[slot] = new byte[4];
    mapData[slot][0] = (byte)width;
    mapData[slot][1] = (byte)height;
    mapData[slot][2] = (byte)originX;
    mapData[slot][3] = (byte)originY;
  }
}
