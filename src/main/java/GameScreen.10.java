/*
 * Draws the racing screen and resets race state. drawPlayfield recomputes the road segments, then
 * fills the background bands above the horizon, tiles the horizon image and draws the road. It
 * then sorts the active actors into per-segment buckets for renderScene and, at high speed, draws
 * radiating speed lines. resetGame ranks the actors, resets the player and counters, builds the
 * 14-row mapHeights table and clears the per-cell box arrays before initLevel. The software clip
 * helpers share the box held in clipTop2, clipLeft2, clipBottom and clipRight, so setClipBounds
 * must run before fillClipped or drawClippedLine. cameraHeight and soundPitch hold the current
 * translation origin, which setOrigin keeps in step with moveCamera.
 */
import javax.microedition.lcdui.Image;

/**
 * 核心游戏界面，处理伪3D 路面渲染、精灵排序与裁剪绘制。
 */
public final class GameScreen extends GameBase {

    // --- 渲染与路面 (Segment) ---
    /** 路面背景贴图 */
    public static Image tileImage;

    /**
     * drawPlayfield picks the layer at baseIndex from this array and draws it with drawTileAt to
     * form the horizon strip.
     */
    public static TileLayer[] sprites;

    /** 静态数据 */
    public static final int[] frameOrder = {
            0, 1, 2, 97,
            3, 4, 5, 6
    };

    public static final int[] altFrameOrder = {3, 7, 5, 89, 4, 8, 9};

    public static int[] indexTable;

    public static final int[] lookupTable;

    /**
     * 游戏数据与全局变量区
     */
    public static int scrollOffset;

    /**
     * Despite its name, this is the x half of the current translation origin: clipToRect,
     * intersectClip and setOrigin subtract or update it.
     */
    public static int cameraHeight;

    /**
     * boxDx, boxDy and boxHit hold one cell per map column per layer; resetGame clears mapCols *
     * layerCount entries of each.
     */
    public static short[] boxDx;
    public static short[] boxDy;
    public static boolean[] boxHit;
    /** 按路段分组的精灵，按 segmentProgress 降序排列 */
    public static Entity[][] bucketSprites;

    /**
     * drawPlayfield uses entry 10 as the lower y limit of the background bands.
     */
    public static int[] angleHistory;
    /**
     * Entry 0 is the segment that addSprite subtracts to turn an actor's segment into a bucket
     * index counted from the camera.
     */
    public static int[] laneBase;

    /**
     * resetGame clears only the first ten entries.
     */
    public static int[]   counters;
    public static short[] bucketCount;      //每个路段中的精灵数量
    public static int[]   clipLeft;         //道路裁剪 x
    public static int[]   clipWidth;        //道路裁剪宽度
    public static short[] itemRects;        //每个路段中 type == 0 的精灵数量
    public static int     mapCols;

    /**
     * drawClippedLine stores at most two points here, as x,y pairs at indices 2k and 2k+1.
     */
    public static int[] clipPoints;         //线段与裁剪框的交点 (x, y) 对
    public static int   clipCount;          //clipPoints 中已记录的点数

    public static int deltaX = 0; //dx = x2 - x1;
    public static int deltaY = 0; //dy = y2 - y1;

    /**
     * clipTop2, clipLeft2, clipBottom and clipRight form the software clip box; regionCode treats
     * all four as inclusive bounds.
     */
    public static int     clipTop2;
    public static int     clipLeft2;
    public static int     clipBottom;
    public static int     clipRight;
    /**
     * crossX and crossY are scratch values for the boundary crossing that drawClippedLine is
     * testing.
     */
    public static int     crossX;
    public static int     crossY;

    public static boolean pendingRedraw;
    public static int screenState;
    public static Image backgroundImage;
    public static boolean overlayVisible;
    public static int mode;
    public static int cursorX;
    public static int menuIndex;
    public static boolean isOver;
    public static int levelIndex;
    public static int cursorIndex;
    public static int bonusCount;
    public static boolean flashOn;
    public static int hudTimer;
    public static int ballY;
    public static int ballDir;
    public static int headingOffset;
    public static int menuTimer;
    public static int mapPalette;
    public static int anchorOffset;
    public static int bonusCount2;
    public static int inputMode;
    public static int initState;
    public static int counterA;
    public static int drawMenu;
    public static int cameraBaseX;
    public static int fadeTarget;
    public static int baseY;
    public static int shadowColor;
    public static int trackWidth;
    public static int bannerY;
    public static int bannerX;
    public static int bannerColor;
    public static int layerCount;
    public static int curIdx;
    public static int animFrame;
    public static int animSpeed;
    public static int animTimer;
    public static int animLoops;
    public static Entity[][] levelItems;
    public static int baseIndex;
    public static int iconX;
    public static int iconY;
    public static int finalOffset;
    public static int gripOffset;
    public static int iconOffset;
    public static int drift;
    public static int drawOffset;
    public static int minSpeed;
    public static int driftWrap;
    public static int backgroundColor;
    public static Entity player;
    public static Entity[] actors;
    public static int lightLevel;
    public static int nightTimer;
    public static int bannerStartY;
    /**
     * resetGame fills this with 14 rows of 5 values each.
     */
    public static int[][] mapHeights;
    /** 高速时从画面中心放射的速度线 */
    public static int[][] speedLines;
    public static int shadowOffset;
    public static int bonusRound;
    /**
     * When this equals 1, drawPlayfield calls drawBubbles after the road.
     */
    public static int debugDraw;
    public static int bannerY2;
    public static int roundMax;
    public static int soundPitch;
    /**
     * resetGame copies this into headingOffset.
     */
    public static int defaultX;


    /**
     * Resets the shared race state for a new run. initLevel is called last, so it sees the
     * counters, actor order and tables already reset.
     */
    private static void resetGame() {
        bannerY2 = 220;
        Entity.frameCounter = 0;
        Entity.tickCounter = 0;
        mapPalette = 0;
        int i;
        for (i = 0; i < 10; i++) {
            counters[i] = 0;
        }

        cursorX = 0;
        ballY = 0;
        ballDir = 130;
        isOver = false;
        Entity.resetAll();

        // For each slot i, every later actor whose relativeRank against actors[i] is positive is
        // swapped in. raceIndex then records the slot the actor ends up in.
        for (i = 0; i < actors.length; i++) {
            for (int j = i + 1; j < actors.length; j++) {
                if (actors[j].relativeRank(actors[i]) > 0) {
                    Entity tempNinjia = actors[i];
                    actors[i] = actors[j];
                    actors[j] = tempNinjia;
                }
            }

            actors[i].raceIndex = i;
            // Actors are forced active only in modes 0 and 1; in other modes they keep their
            // current flag.
            if (mode == 0 || mode == 1) {
                actors[i].active = true;
            }
        }

        player.lateralOffset = 0;
        player.speed = 0;
        player.motionState = 0;
        player.active = true;
        Entity.startPhase = 1;
        Entity.startStep = 1;
        Entity.startTimer = 0;
        Entity.finishCount = 0;
        bonusCount2 = 0;
        cameraBaseX =fadeTarget= 0;
        lightLevel = nightTimer = 0;
        bannerStartY = -35;
        headingOffset = defaultX;
        anchorOffset = 0;
        counterA = player.position;
        baseY = roundMax;
        // Java's % and / keep the dividend's sign, so negatives are wrapped up. For example, 2500
        // gives initState 452 and inputMode 2, while -2048 gives initState 0 and inputMode -2,
        // which wraps to mapCols - 2.
        initState = scrollOffset % 1024;
        inputMode = scrollOffset / 1024;
        if (initState < 0) {
            initState += 1024;
        }

        if (inputMode < 0) {
            inputMode += mapCols;
        }

        int angle;
        // Actor count parity picks the angle: an odd count adds 2048 before wrapping to 1024.
        if ((actors.length & 1) == 0) {
            angle = GameBase.wrapAngle(GameBase.angleAt(actors.length >> 1), 1024);
        } else {
            angle = GameBase.wrapAngle(GameBase.angleAt(actors.length >> 1) + 2048, 1024);
        }

        GameBase.setAngle(angle, -32768);
        scrollOffset = -1024;
        drift = 0;
        iconY = 0;
        // Column 0 starts at mapCols - 1 and drops by one after each odd row, so rows 0 and 1 get
        // mapCols - 1 and rows 12 and 13 get mapCols - 7. Even rows are offset -(trackWidth/4) -
        // 125 with column 2 = 0. Odd rows are offset trackWidth/4 - 125 with column 2 = 512. With
        // trackWidth 400 the offsets are -225 and -25.
        mapHeights = new int[14][5];
        int laneStartIndex = mapCols - 1;

        for (i = 0; i < 14; i++) {
            mapHeights[i][0] = laneStartIndex;
            mapHeights[i][3] = 250;
            mapHeights[i][4] = 100;
            mapHeights[i][4] = 15;

            if ((i & 1) == 0) {
                mapHeights[i][1] = -(trackWidth >> 2) - (mapHeights[i][3] >> 1);
                mapHeights[i][2] = 0;
            } else {
                mapHeights[i][1] = (trackWidth >> 2) - (mapHeights[i][3] >> 1);
                mapHeights[i][2] = 512;
            }

            if ((i & 1) == 1) {
                laneStartIndex--;
            }
        }

        initMarkers();
        Entity.resetPositions();
        bonusCount = 0;
        flashOn = false;
        cursorIndex = 0;
        Entity.resetEffects();
        stopTone();
        bonusRound = 0;
        drawMenu = 0;
        Entity.eventCount = 0;

        // Walks every cell from the highest index down to 0.
        for (i = mapCols * layerCount - 1; i >= 0; i--) {
            boxDx[i] = 0;
            boxDy[i] = 0;
            boxHit[i] = false;
        }

        curIdx = 0;
        // The % mapCols wraps the next segment to 0 at the end of the track, and also when mapCols
        // is 1.
        animFrame = cursorDistance(curIdx, (curIdx + 1) % mapCols);
        animSpeed = 0;
        animTimer = angleScale(curIdx, (curIdx + 1) % mapCols);
        animLoops = 0;
        initLevel();
    }

    /**
     * Moves the camera by the change in origin and then stores the new origin. Going from (10,5)
     * to (30,5) moves it by (20,0).
     */
    private static void setOrigin(int x, int y) {
        GameBase.moveCamera(x - cameraHeight, y - soundPitch);
        cameraHeight = x;
        soundPitch = y;
    }

    /**
     * 重置画布裁剪大小  设置成我们的游戏窗口的默认大小
     */
    private static void resetClip() {
        fontId.setClip(0, 0, 176, 220);
    }

    /**
     * 设置裁剪区域 (相对于当前原点)
     * @param x x坐标
     * @param y y坐标
     * @param w 宽
     * @param h 高
     */
    private static void clipToRect(int x, int y, int w, int h) {
        fontId.setClip(x - cameraHeight, y - soundPitch, w, h);
    }

    /**
     * 与当前裁剪区域求交 (相对于当前原点)
     * @param x x坐标
     * @param y y坐标
     * @param w 宽
     * @param h 高
     */
    private static void intersectClip(int x, int y, int w, int h) {
        fontId.clipRect(x - cameraHeight, y - soundPitch, w, h);
    }

    /**
     * Thin pass-throughs to the matching fontId calls, with no origin adjustment.
     */
    private static void drawRgbBlock(int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
        fontId.drawRGB(rgb, offset, scanLength, x, y, width, height, processAlpha);
    }

    private static void drawRegionAt(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        fontId.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }


    /**
     * Bucket index = segments ahead of laneBase[0], wrapped by mapCols. With mapCols 100,
     * laneBase[0] 98 and segment 2, this is -96 + 100 = 4. Buckets 0 to 8 always qualify, while
     * bucket 9 takes only actors whose segmentProgress is below initState. projectToScreen runs
     * only when that range test passes, and its result decides.
     */
    private static void addSprite(Entity obj) {
        if (!obj.active) {
            return;
        }
        int querier;
        if ((querier = obj.segment - laneBase[0]) < 0) {
            querier += mapCols;
        }

        if ((querier < 9 || querier == 9 && obj.segmentProgress < initState)
                && obj.projectToScreen(querier)) {
            short count = bucketCount[querier];
            Entity[] bucket = bucketSprites[querier];

            int i = 0;
            // When the bucket is full, the actor is not drawn from it, but a type 0 actor is still
            // recorded in levelItems.
            if (count < bucket.length) {
                //按 segmentProgress 降序插入
                for (; i < count && bucket[i].segmentProgress >= obj.segmentProgress; i++) {
                }
                // Shifts the tail right by one so bucket stays sorted descending. Equal progress
                // values land after the existing ones.
                for (int j = count; j > i; j--) {
                    bucket[j] = bucket[j - 1];
                }

                bucket[i] = obj;
                bucketCount[querier]++;
            }

            if (obj.type == 0) {
                levelItems[querier][itemRects[querier]] = obj;
                itemRects[querier]++;
            }
        }
    }

    /**
     * A true flag skips that side. The left band runs from minX to 4 px past the larger of xA and
     * xB, capped at maxX; xA 20, xB 30 and minX 0 give a 34 px band. The right band starts 4 px
     * inside the smaller right edge, but no lower than minX, and runs to maxX.
     */
    private static void drawEdgeMarks(boolean drawLeft, boolean drawRight, int xA, int xB, int widthA, int widthB, int yBottom, int yTop, int minX, int maxX, int color) {

        if (!drawLeft) {
            int left_min = Math.min(Math.max(xA, xB) + 4, maxX);
            if (minX < left_min) {
                fontId.setColor(color);  //绘制左边缘 的 竖线
                fillClipped(minX, yTop, left_min - minX, yBottom - yTop);
            }
        }
        if (!drawRight) {
            int r_max = Math.max(Math.min(xA + widthA, xB + widthB) - 4, minX);
            if (maxX > r_max) {
                fontId.setColor(color);  //绘制右侧的 竖线
                fillClipped(r_max, yTop, maxX - r_max, yBottom - yTop);
            }
        }
    }


    /**
     * computeSegments must run first, because the clip and horizon arrays read below come from it.
     */
    private static void drawPlayfield() throws Exception {
        computeSegments();    //每次都计算
        short width = 176;
        short height = 220;

        // Entry 10 sets the horizon clip; when its width is 0, the background bands and horizon
        // layer are skipped.
        if (clipWidth[10] > 0) {
            if (soundPitch > 0) {
                fontId.setColor(backgroundColor);
                fillClipped(0 - cameraHeight, 0 - soundPitch, width, soundPitch);  //填充顶部背景
            }
            int motion_dy = minSpeed;
            int motion_x2 = drawOffset + motion_dy;

            int tail_dy = finalOffset + gripOffset;

            intersectClip(clipLeft[10], 0, clipWidth[10], height);

            // The tiled band is clamped so it ends at angleHistory[10]. With drawOffset 40,
            // minSpeed 60 and limit 80, motion_x2 would be 100, so the band becomes 40 high ending
            // at 80.
            if (motion_x2 > angleHistory[10]) {
                motion_dy = angleHistory[10] - drawOffset;
                motion_x2 = angleHistory[10];
            }

            if (tail_dy > angleHistory[10]) {
                tail_dy = angleHistory[10];
            }

            if (drawOffset > 0) {
                fontId.setColor(backgroundColor);
                fillClipped(0 - cameraHeight, 0, width, Math.min(drawOffset, angleHistory[10]) - 0);
            }

            if (motion_x2 < angleHistory[10]) {
                fontId.setColor(backgroundColor);
                fillClipped(0 - cameraHeight, motion_x2, width, angleHistory[10] - motion_x2);
            }

            //横向平铺背景贴图
            int stripX = drift;
            // Tiles start at drift and step by driftWrap, and the last tile is trimmed to the
            // screen width. With drift -10 and driftWrap 64, tiles start at -10, 54 and 118, and
            // the last one is 58 wide. Anchor 20 is Graphics.TOP | Graphics.LEFT.
            while (stripX < width) {
                int ux = stripX + driftWrap > width ? width - stripX : driftWrap;
                drawRegionAt(tileImage, 0, 0, ux, motion_dy, 0, stripX, drawOffset, 20);
                stripX += driftWrap;
            }

            sprites[baseIndex].drawTileAt(fontId, iconX, iconY, finalOffset, 0);
            sprites[baseIndex].drawTileAt(fontId, iconX, iconY, finalOffset, 0);
            // An extra copy shifted by iconOffset is drawn: before iconY when iconY is positive,
            // otherwise after it while that start is below width.
            if (iconY > 0) {
                sprites[baseIndex].drawTileAt(fontId, iconX, iconY - iconOffset, finalOffset, 0);
            } else if (iconY + iconOffset < width) {
                sprites[baseIndex].drawTileAt(fontId, iconX, iconY + iconOffset, finalOffset, 0);
            }

            // The +1 makes the shadow band include the angleHistory[10] row itself.
            if (tail_dy < angleHistory[10]) {
                fontId.setColor(shadowColor);
                fillClipped(0 - cameraHeight, tail_dy, width, angleHistory[10] - tail_dy + 1);
            }
        }

        drawRoad();

        if (debugDraw == 1) {
            drawBubbles();
        }

        for (int i = 0; i < actors.length; i++) {
            addSprite(actors[i]);
        }

        // Argument order is top, left, bottom, right, so the box spans x 0 to 176 and y 0 to 220.
        setClipBounds(0, 0, 220, width);
        renderScene();

        if (player.speed >= msToKmh(240)) {
            intersectClip(1, 1, width - 2, height - 2);
            for (int i = 0; i < 12; i++) {
                int tx=GameBase.tileX(speedLines[i][0])<<4;
                int ty=GameBase.tileY(speedLines[i][0])<<4;
                int scale = (60 + speedLines[i][1]) / 10;
                if (i < 4) {
                    fontId.setColor(bannerColor);
                    drawClippedLine(88 + GameBase.scale(tx * 20), 120 + GameBase.scale(ty * 20), 88 + shadowOffset + GameBase.scale(tx * scale) / 3, 120 + GameBase.scale(ty * scale) / 3);
                } else if (i < 9) {
                    fontId.setColor(bannerX);
                    drawClippedLine(88 + GameBase.scale(tx * 20), 120 + GameBase.scale(ty * 20), 88 + shadowOffset + GameBase.scale(tx * scale) / 2, 120 + GameBase.scale(ty * scale) / 2);
                } else {
                    fontId.setColor(bannerY);
                    drawClippedLine(88 + GameBase.scale(tx * 20), 120 + GameBase.scale(ty * 20), 88 + shadowOffset + GameBase.scale(tx * scale), 120 + GameBase.scale(ty * scale));
                }
            }

            resetClip();
        }

        setClipBounds(0, 0, 220, width);
    }



    /**
     * Fills the area left of limitX between yTop and yBottom for one road slice. If the edge leans
     * right past limitX, the y where it meets limitX is interpolated. With yTop 100, yBottom 120,
     * xTop 50, xBottom 90 and limitX 70, yCut = 100 + 20*20/40 + 1 = 111, then 110 after the
     * decrement.
     */
    private static void drawLeftEdge(int xBottom, int xTop, int edgeA, int edgeB, int yBottom, int yTop,
                                     int minX, int limitX, int color, int fillColor){
        int yCut=yBottom;
        int stepX, edgeX, cornerY;
        if(xTop<xBottom){
            if(xBottom>limitX){ //边线越过右界时，求其与右界的交点
                yCut=yTop+(yBottom-yTop)*(limitX-xTop)/(xBottom-xTop)+1;
                xBottom=limitX;
            }

            yCut--;
            stepX=xBottom;
            edgeX=xTop;
            cornerY=yCut;
        }else{
            if(xTop>limitX){
                xTop=limitX;
            }

            stepX=xTop;
            edgeX=xBottom;
            cornerY=yTop;
        }

        int outerX;
        if((outerX=Math.min(edgeA, edgeB))<limitX){
            // A fillColor whose low 24 bits equal 16711935 skips the interior fill.
            if((fillColor&16777215)!=16711935){
                fontId.setColor(fillColor);
                if(edgeX<limitX){
                    fillClipped(edgeX, yTop, limitX-edgeX, yBottom-yTop);
                }
            }

            fontId.setColor(color);
            if(edgeX<limitX){
                fillTriangleClipped(edgeX, yCut, xTop, yTop, xBottom, cornerY);
                if(yCut!=yBottom) {
                    fillClipped(xTop, yCut, stepX - edgeX, yBottom - yCut);
                }
            }

            // The band from the outer edge to the road edge is clamped so it never starts left of
            // minX.
            if(outerX<edgeX){
                if(outerX<minX){
                    outerX=minX;
                }
                fillClipped(outerX, yTop, edgeX - outerX, yBottom - yTop);
            }
        }
    }

    /**
     * Mirror of drawLeftEdge for the right side. Here the interpolation finds where a left-leaning
     * edge meets limitX, and the fill runs from limitX rightward.
     */
    private static void drawRightEdge(int xBottom, int xTop, int edgeA, int edgeB, int yBottom, int yTop,
                                      int limitX, int color, int fillColor) {
        int yCut = yBottom;
        int stepX, edgeX, cornerY;
        if (xTop > xBottom) {
            if (xBottom < limitX) { //边线越过左界时，求其与左界的交点
                yCut = yTop + (yBottom - yTop) * (limitX - xTop) / (xBottom - xTop) + 1;
                xBottom = limitX;
            }
            yCut--;
            stepX = xBottom;
            edgeX = xTop;
            cornerY = yCut;
        } else {
            if (xTop < limitX) {
                xTop = limitX;
            }
            stepX = xTop;
            edgeX = xBottom;
            cornerY = yTop;
        }

        int outerX;
        if ((outerX = Math.max(edgeA, edgeB)) > limitX) {
            if ((fillColor & 16777215) != 16711935) {
                fontId.setColor(fillColor);
                if (edgeX > limitX) {
                    fillClipped(limitX, yTop, edgeX - limitX, yBottom - yTop);
                }
            }

            fontId.setColor(color);
            if (edgeX > limitX) {
                fillTriangleClipped(edgeX, yCut, xTop, yTop, xBottom, cornerY);
                if (yCut != yBottom) {
                    fillClipped(stepX, yCut, edgeX - stepX, yBottom - yCut);
                }
            }

            if (outerX > edgeX) {
                fillClipped(edgeX, yTop, outerX - edgeX, yBottom - yTop);
            }
        }
    }


    /**
     * Clips a segment to the software box and draws it. When both ends are inside, the line is
     * drawn as is. Otherwise it gathers up to two points: an inside endpoint and the crossings
     * with the top, bottom, left and right edges, in that order.
     */
    public static void drawClippedLine(int x1, int y1, int x2, int y2) {
        deltaX = x2 - x1;    //dx = x2 - x1
        deltaY = y2 - y1;    //dy = y2 - y1
        if ((deltaX | deltaY) == 0) {
            fontId.fillRect(x1, y1, 1, 1);  //点图
            return;
        }

        int code1 = regionCode(x1, y1);
        int code2 = regionCode(x2, y2);
        int codes;
        if ((codes = code1 | code2) == 32) {
            //两端都在裁剪框内
            fontId.drawLine(x1, y1, x2, y2);
            return;
        }

        //两端都在裁剪框同一侧之外时不绘制
        if ((codes & ~0xe) != 0 && (codes & ~0x380) != 0 && (codes & ~0x92) != 0 && (codes & ~0x248) != 0) {
            clipCount = 0;
            if (code1 == 32) {
                addClipPoint(x1, y1);
            }

            if (code2 == 32) {
                addClipPoint(x2, y2);
            }

            // Integer division truncates toward zero. Steep lines accept a crossing when the
            // endpoints' y values lie on opposite sides of the edge or on it; shallow lines accept
            // it when crossX lies between x1 and x2.
            if (deltaY != 0) {
                boolean steep = (deltaY >= 0 ? deltaY : -deltaY) > (deltaX >= 0 ? deltaX : -deltaX);
                //与上边界求交
                if (deltaX == 0) {
                    crossX = x1;
                    crossY = clipTop2;
                } else {
                    crossX = x1 + deltaX * (clipTop2 - y1) / deltaY;
                    crossY = clipTop2;
                }

                if ((steep && (y1 == clipTop2 || y2 == clipTop2 || (clipTop2 - y1 ^ clipTop2 - y2) < 0)
                        || !steep && (crossX == x1 || crossX == x2 || (crossX - x1 ^ x2 - crossX) > 0))
                        && crossX >= clipLeft2 && crossX <= clipRight) {
                    addClipPoint(crossX, crossY);
                }

                if (clipCount < 2) {
                    //与下边界求交
                    if (deltaX == 0) {
                        crossX = x1;
                        crossY = clipBottom;
                    } else {
                        crossX = x1 + deltaX * (clipBottom - y1) / deltaY;
                        crossY = clipBottom;
                    }

                    if ((steep && (y1 == clipBottom || y2 == clipBottom || (clipBottom - y1 ^ clipBottom - y2) < 0)
                            || !steep && (crossX == x1 || crossX == x2 || (crossX - x1 ^ x2 - crossX) > 0))
                            && crossX >= clipLeft2 && crossX <= clipRight) {
                        addClipPoint(crossX, crossY);
                    }
                }
            }

            // With box 0..176 by 0..220 and line (-10,50) to (30,90), the inside end (30,90) is
            // kept and the bottom crossing at x 160 is rejected. The left crossing (0,60) is then
            // added, so (30,90) to (0,60) is drawn.
            if (deltaX != 0 && clipCount < 2) {
                boolean flat = (deltaX >= 0 ? deltaX : -deltaX) > (deltaY >= 0 ? deltaY : -deltaY);
                //与左边界求交
                if (deltaY == 0) {
                    crossX = clipLeft2;
                    crossY = y1;
                } else {
                    crossX = clipLeft2;
                    crossY = y1 + deltaY * (clipLeft2 - x1) / deltaX;
                }

                if ((flat && (x1 == clipLeft2 || x2 == clipLeft2 || (clipLeft2 - x1 ^ clipLeft2 - x2) < 0)
                        || !flat && (crossY == y1 || crossY == y2 || (crossY - y1 ^ y2 - crossY) > 0))
                        && crossY >= clipTop2 && crossY <= clipBottom) {
                    addClipPoint(crossX, crossY);
                }

                // The right edge is tried only when exactly one point is known, because a second
                // point completes the segment.
                if (clipCount == 1) {
                    //与右边界求交
                    if (deltaY == 0) {
                        crossX = clipRight;
                        crossY = y1;
                    } else {
                        crossX = clipRight;
                        crossY = y1 + deltaY * (clipRight - x1) / deltaX;
                    }

                    if ((flat && (x1 == clipRight || x2 == clipRight || (clipRight - x1 ^ clipRight - x2) < 0)
                            || !flat && (crossY == y1 || crossY == y2 || (crossY - y1 ^ y2 - crossY) > 0))
                            && crossY >= clipTop2 && crossY <= clipBottom) {
                        addClipPoint(crossX, crossY);
                    }
                }
            }

            // With fewer than two points, as when the line only touches a corner, nothing is
            // drawn.
            if (clipCount == 2) {
                fontId.drawLine(clipPoints[0], clipPoints[1], clipPoints[2], clipPoints[3]);
            }
        }
    }

    private static void drawImageAt(Image image, int x, int y, int anchor) {
        fontId.drawImage(image, x, y, anchor);
    }

    /**
     * Rejects rectangles wholly outside the box, then trims each side. For example, x -5 and width
     * 20 with clipLeft2 0 become x 0 and width 15. Right and bottom are trimmed so the fill stops
     * just before clipRight and clipBottom.
     */
    private static void fillClipped(int x, int y, int width, int height) {
        if (x < clipRight && x + width >= clipLeft2 && y < clipBottom && y + height >= clipTop2) {
            if (x < clipLeft2) {
                int iShift = clipLeft2 - x;
                x += iShift;
                width -= iShift;
            }

            if (x + width >= clipRight) {
                width -= x + width - clipRight;
            }

            if (y < clipTop2) {
                int iShift = clipTop2 - y;
                y += iShift;
                height -= iShift;
            }

            if (y + height >= clipBottom) {
                height -= y + height - clipBottom;
            }

            if (width > 0 && height > 0) {
                fontId.fillRect(x, y, width, height);
            }

        }
    }

    /**
     * 返回点相对裁剪框的区域码 (3x3 网格中的一位，32 表示在框内)
     */
    private static int regionCode(int x, int y) {
        // Left column codes are 2, 16 and 128, the middle column 4, 32 and 256, and the right
        // column 8, 64 and 512, from top to bottom.
        if (x < clipLeft2) {
            return y < clipTop2 ? 2 : (y <= clipBottom ? 16 : 128);
        } else if (x <= clipRight) {
            return y < clipTop2 ? 4 : (y <= clipBottom ? 32 : 256);
        } else {
            return y < clipTop2 ? 8 : (y <= clipBottom ? 64 : 512);
        }
    }

    /**
     * Skips an already stored point, so a crossing at a box corner found on two edges counts once.
     */
    private static void addClipPoint(int x, int y) {
        for (int i = 0; i < clipCount; ++i) {
            if (clipPoints[i << 1] == x && clipPoints[(i << 1) + 1] == y) {
                return;
            }
        }

        clipPoints[clipCount << 1] = x;
        clipPoints[(clipCount << 1) + 1] = y;
        ++clipCount;
    }


    /**
     * Parameters are in top, left, bottom, right order, not x, y, width, height.
     */
    private static void setClipBounds(int top, int left, int bottom, int right) {
        clipTop2 = top;
        clipLeft2 = left;
        clipBottom = bottom;
        clipRight = right;
    }
}
