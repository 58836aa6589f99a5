/*
 * Draws the in-race HUD and the scrolling about screen, and runs the table-driven menu navigation,
 * all through static fields shared with the rest of the game. During a race, updateSpeed turns the
 * player's speed and gear into shield, and paintScreen later turns that into the dial needle.
 * paintScreen also draws the car, labels, times, lap and place numbers, and a minimap. The minimap
 * is built by traceTrack, which queues markers in drawQueue, and paintScreen then draws and clears
 * them. For menus, enterState starts at a levelData row, navigateState follows its links and
 * pushes history into keyPressTimes, and goBackState pops it. handleMenuKeys moves the selection
 * kept in bonusFlags.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameBase
{
   //----------------------------------------------------
   public static final int frameOrder[] = {0, 1, 2, 97, 3, 4, 5, 6};

   //----------------------------------------------------
   public static final int cellTable[] = {3, 7, 5, 89, 4, 8, 9};

   //----------------------------------------------------
   public static final int gearFrames[] = { 77, 132, 81 };

   //----------------------------------------------------
   public static final int colCounts[];

   //----------------------------------------------------
   public static final int cellIds[];

   public static int[] curTrack;

   //----------------------------------------------------
   // Menu table: column 0 is the state id, columns 3 and up link to other rows
   public static final int[][] levelData;

   /**
    * Indexed by the menu selection bonusFlags[0] in states 45 and 65: a zero entry means accepting
    * plays no sound. initFlags fills entries 0 to 13, so the array needs at least 14 slots.
    */
   public static int[] babeFlags;
   /**
    * Indexed by the menu selection in state 49, in the same way as babeFlags; initFlags sets the
    * first three entries to 1 and entries 3 to 8 to 0.
    */
   public static int[] carIds;

   // Needle target and current needle position of the speed dial
   private static int pageIndex;
   /**
    * Moves at most one step per paint towards pageIndex and is clamped to 0 to 10, so the needle
    * sweeps instead of jumping.
    */
   private static int currentAngle;

   public static final int drawOrder[];

   //----------------------------------------------------
   public static int     currentState;
   /**
    * When set, paintScreen paints the background and floor colours; paintAbout resets its scroll
    * position and then clears the flag.
    */
   public static boolean needsReset;
   public static boolean gameOver;
   public static int     curTime;
   public static int     coordDelta;
   /**
    * Once the clock passes this value, paintScreen zeroes pauseTimer, so the tip disappears on the
    * following paint.
    */
   public static long    pauseEndTime;
   public static int     flagB;

   //----------------------------------------------------
   public static Image backgroundImage;
   public static Image imgLogo;
   public static Image backgroundImage2;
   public static Image headerImage;
   public static Image arrowImage2;
   public static Image panelImage;
   public static Image buttonImage2;
   public static Image iconImage;
   public static Image badgeImage;

   //----------------------------------------------------
   public static int[] bonusFlags;
   /**
    * Set by handleMenuKeys to -1 after a "previous" key, 1 after a "next" key and 0 otherwise; if
    * both keys arrive in one call, the later check wins with 1.
    */
   public static int keyHeldCount;
   /**
    * Gates the accept key in handleMenuKeys; enterState and goBackState set it to true.
    */
   public static boolean hasSaveData;
   /**
    * Marks selection slots in bonusFlags that handleMenuKeys touched, even when the value could
    * not move; enterState clears the first ten.
    */
   public static boolean[] dirtyFlags;
   /**
    * History stack of levelData row indices, whose depth is keyReleaseCount; navigateState pushes
    * onto it and goBackState pops from it.
    */
   public static int[] keyPressTimes;
   public static int keyReleaseCount;
   /**
    * Current row in levelData, which navigateState and goBackState read to find links and the
    * mapped state.
    */
   public static int currentState2;

   //----------------------------------------------------
   public static byte[] keyStates;

   /**
    * Values 2 and 3 hide the race position and its labels; value 3 also derives currentLevel from
    * the time behind par.
    */
   public static int mode;
   public static int lastChoice;
   public static int[] scores;
   /**
    * Rows of {kind, x, y}, where kind 0 ends the list, 1 is the start line, 2 is an actor of type
    * 1 and 3 is the player. At least one zero row must always follow the queued markers, because
    * the list is scanned until a zero kind.
    */
   public static int[][] drawQueue;
   /**
    * Number of rows of colorTable that traceTrack checks for branches.
    */
   public static int activeIndex;
   /**
    * Branch rows of {segment, target segment}; the parity of the row index decides on which side
    * of the heading each branch is drawn.
    */
   public static int[][] colorTable;
   /**
    * Y position of the about text; it starts at 260 and shrinks as the text scrolls up.
    */
   public static int cursorX;
   public static int curTrack2;
   public static boolean isOver;
   public static boolean hasSettings;

   // Reference lap times, in milliseconds
   public static int[] parTimes;

   //----------------------------------------------------
   public static int counterL;
   public static int babeSlotA;
   public static int babeSlotB;
   public static int activeSlot;
   public static int bestTime;
   public static int brightness;
   public static int bonusRound;
   public static int spareCount;
   public static int selectedColor;
   public static int ammo;
   public static int cursorIndex;
   public static int shield;
   public static int pauseTimer;

   //----------------------------------------------------
   public static TileLayer sprites[];
   public static TileLayer playerSprite;
   public static int turnStep;
   public static int frameIndex;
   public static int[] defenseValues;
   public static int bonusPoints;
   public static int bufferHeight;
   public static TileLayer buttons[];
   public static TileLayer activeUnit;
   public static boolean inputFlag;
   public static String aboutText;
   public static boolean boostActive;
   public static int activeLevel;
   public static int gridX;
   /**
    * Number of track segments; segment numbers are wrapped modulo this value when the minimap is
    * traced.
    */
   public static int mapCols;
   /**
    * Heading change per segment: the trace adds it when going forward and subtracts it when going
    * backward.
    */
   public static int[] cosTable;
   public static int backgroundColor;

   //----------------------------------------------------
   public static Entity player;
   public static Entity actors[];
   public static int currentLevel;
   /**
    * Race time in milliseconds, shown through formatTime and compared with parTimes in mode 3.
    */
   public static int selectedUnit;
   /**
    * Lap total; the displayed lap number is clamped to it.
    */
   public static int mapSeed;
   public static int cheatIndex;
   public static boolean cheatActive;
   public static int frameCount;
   public static int[] counters;
   public static int floorY;
   public static int aboutLineCount;
   public static int aboutLineHeight;
   /**
    * Line offsets filled by Clock.splitLines for the about text and then read by drawWrapped.
    */
   public static short[] recordKeys;
   /**
    * Lets sound 9 play only once, when the displayed lap reaches 3.
    */
   public static boolean gameRunning;


   //----------------------------------------------------
   private static void paintScreen()
      throws Exception
   {
      setOrigin(0, 0);
      // The car sprite and the rotated RGB block are drawn only while boostActive is set, the
      // player has not crashed and the state is not 56.
      if (boostActive && !player.crashed && currentState != 56)
      {
         // Passes the frame's coordDelta to the player's tickPenalty before any drawing.
         player.tickPenalty(coordDelta);

         // The tile column is the absolute value of turnRate / turnStep, and the last drawTile
         // argument is 1 only for a positive turn rate. For example, turnRate -9 with turnStep 3
         // gives column 3 and a last argument of 0.
         int trackOffset = Entity.turnRate / turnStep < 0 ? -(Entity.turnRate / turnStep) : Entity.turnRate / turnStep;
         int trackOffset2 = Entity.turnRate > 0 ? 1 : 0;

         // Small shake offsets taken from the clock
         int now;
         // Jitter offsets taken from the clock's parity; each is -1, 0 or 1, because the truncated
         // millisecond count can be negative.
         int disabled = (now = (int) System.currentTimeMillis()) % 2;
         int disabled2 = now % 2 % 2;
         int disabled5 = now % 3 % 2;
         int disabled4 = now % 4 % 2;

         // Get the player's current speed in the range of 0 - 100
         int playerSpeed;

         // Speed as a percentage of speedCap; for example, speed 40 with cap 200 gives 20. Above 5
         // the animation frame cycles 0, 1, 2; at 5 or below the frame holds and all jitter is
         // zeroed, so a stopped car sits still.
         if ((playerSpeed = player.speed * 100 / player.speedCap) > 5)
         {
            frameIndex = (frameIndex + 1) % 3;
         }
         else
         {
            disabled4 = 0;
            disabled5 = 0;
            disabled2 = 0;
            disabled = 0;
         }

         // A moving car with lives left also adds camShift and lateralTarget to its position;
         // otherwise only the jitter is added.
         if ((player.lives != 0) && (playerSpeed > 5))
         {
            // Draw the player's sprite
            playerSprite.drawTile(GameBase.graphics, trackOffset, frameIndex, 88 + disabled2 + Entity.camShift, 251 + disabled2 + Entity.lateralTarget, trackOffset2);

            playerSprite.drawTile(GameBase.graphics, trackOffset + 1, frameIndex, 88 + disabled5 + Entity.lateralTarget, 251 + disabled4 + Entity.lateralTarget, trackOffset2);
         }
         else
         {
            playerSprite.drawTile(GameBase.graphics, trackOffset, frameIndex, 88 + disabled, 251 + disabled2, trackOffset2);
            playerSprite.drawTile(GameBase.graphics, trackOffset + 1, frameIndex, 88 + disabled5, 251 + disabled4, trackOffset2);
         }

         // Centres the bonusPoints by bufferHeight RGB block on x 88 and y 220, with a small
         // jitter added.
         int drawX = 88 - (bonusPoints >> 1);
         int drawY = 220 - (bufferHeight >> 1);
         rotateBuffer(Entity.turnRate);
         drawRgbBlock(defenseValues, 0, bonusPoints, drawX + disabled2, drawY + disabled, bonusPoints, bufferHeight, true);
      }

      int w = 63;

      // Bit 0x20 of cursorIndex enables the speed digits further down, and it is cleared again
      // before this method returns.
      cursorIndex |= 0x20;
      cursorIndex |= 0x8;

      if (needsReset)
      {
         w = 127;
         GameBase.graphics.setColor(backgroundColor);
         fillRect(0, 0, 176, 0);
         GameBase.graphics.setColor(gridX);
         fillRect(0, floorY, 176, 220 - floorY);
         cursorIndex |= 0xffffffff;
      }

      activeUnit.drawTileFlipped(GameBase.graphics, 0, 0, 0);

      // Draw the text interface

      buttons[1].setFrame(0);

      if (mode != 2 && mode != 3)
      {
         drawLocalizedText(26, 1, 35, 10, 20);
      }

      buttons[0].setFrame(0);

      drawLocalizedText(24, 0, 1, 59, 20);
      drawLocalizedText(25, 0, 1, 69, 20);

      // keyStates[1] values 0 to 8 select text id 29 plus that value; any other value draws no
      // label.
      switch (keyStates[1])
      {
         case 0:
         {
            buttons[1].setFrame(0);
            drawLocalizedText(29, 1, 86, 2, 20);
            break;
         }

         case 1:
         {
            buttons[1].setFrame(0);
            drawLocalizedText(30, 1, 86, 2, 20);
            break;
         }

         case 2:
         {
            buttons[1].setFrame(0);
            drawLocalizedText(31, 1, 86, 2, 20);
            break;
         }

         case 3:
         {
            buttons[1].setFrame(0);
            drawLocalizedText(32, 1, 86, 2, 20);
            break;
         }

         case 4:
         {
            buttons[1].setFrame(0);
            drawLocalizedText(33, 1, 86, 2, 20);
            break;
         }

         case 5:
         {
            buttons[1].setFrame(0);
            drawLocalizedText(34, 1, 86, 2, 20);
            break;
         }

         case 6:
         {
            buttons[1].setFrame(0);
            drawLocalizedText(35, 1, 86, 2, 20);
            break;
         }

         case 7:
         {
            buttons[1].setFrame(0);
            drawLocalizedText(36, 1, 86, 2, 20);
            break;
         }

         case 8:
         {
            buttons[1].setFrame(0);
            drawLocalizedText(37, 1, 86, 2, 20);
            break;
         }

         default:
            break;
      }

      if (pauseTimer != 0)
      {
         drawTip(pauseTimer);
      }

      if (pauseEndTime - System.currentTimeMillis() < 0L)
      {
         pauseTimer = 0;
      }

      // For example, selectedUnit 75000 against a par of 70000 gives 5 whole seconds and
      // currentLevel 6. Beating par gives 1, and 13 or more seconds behind gives 14.
      if (mode == 3)
      {
         // Seconds behind the reference time, clamped to 0 - 13
         int first = parTimes[Entity.toIndex(keyStates[1])];
         int playerSpeed;

         if ((playerSpeed = (selectedUnit - first) / 1000) < 0)
         {
            playerSpeed = 0;
         }
         else if (playerSpeed > 13)
         {
            playerSpeed = 13;
         }

         currentLevel = playerSpeed + 1;
      }

      buttons[0].setFrame(0);

      // Draw the time
      drawText(formatTime(selectedUnit), 0, 30, 70, 20);

      int lapCounter;

      // Before the first lap there is no entry in counters to show, so the lap time reads zero.
      if (player.lapCount == 0)
      {
         lapCounter = 0;
      }
      else
      {
         lapCounter = counters[player.lapCount];
      }

      drawText(formatTime(lapCounter), 0, 30, 60, 20);

      int first;

      // Shows the lap clamped to 1 through mapSeed; for example, lapCount 4 with mapSeed 3 shows
      // 3.
      if ((first = player.lapCount) == 0)
      {
         first = 1;
      }
      else if (player.lapCount > mapSeed)
      {
         first = mapSeed;
      }

      buttons[1].setFrame(0);
      drawLocalizedText(28, 1, 51, 34, 20);

      drawNumber(GameBase.graphics, 1, first, 33, 35, 0);

      // gameRunning is cleared here, so the sound does not repeat on later frames.
      if (first == 3 && gameRunning)
      {
         playSound(9);
         gameRunning = false;
      }

      drawNumber(GameBase.graphics, 0, mapSeed, 38, 48, 0);

      // Draw the map in the top right corner of the UI
      setClip(105, 15, 91, 39);

      // Two traces start from the minimap centre at 150, 34. The first goes forward from the
      // player's segment and follows branches; the second goes backward from the segment before it
      // and does not follow branches.
      traceTrack(150, 34, 512, player.segment, 105, 15, 241, 54, true, true);

      traceTrack(150, 34, 1536, player.segment - 1, 105, 15, 241, 54, true, false);

      // Now draw the markers queued while tracing
      int queueLen;

      // Finds the end of the markers that the traces queued, so the player's marker can be
      // appended after them.
      for (queueLen = 0; drawQueue[queueLen][0] != 0; queueLen++)
      {
      }

      drawQueue[queueLen][0] = 3;
      drawQueue[queueLen][1] = 150;
      drawQueue[queueLen][2] = 34;

      queueLen++;

      // Each row is drawn and then zeroed, so the queue is empty again for the next frame.
      for (int q = 0; q < queueLen; q++)
      {
         switch (drawQueue[q][0])
         {
            case 1:
            {
               int drawnX = drawQueue[q][1];
               int drawnY = drawQueue[q][2];
               GameBase.graphics.setColor(1579184);

               drawLine(drawnX - 2, drawnY, drawnX + 2, drawnY);
               drawLine(drawnX - 2, drawnY + 1, drawnX + 2, drawnY + 1);
               break;
            }

            case 2:
            {
               int drawnX = drawQueue[q][1];
               int drawnY = drawQueue[q][2];
               GameBase.graphics.setColor(16759296);

               // Kinds 2 and 3 are filled 6 by 6 dots with a dark outline and differ only in fill
               // colour.
               GameBase.fillArc(drawnX - 2, drawnY - 2, 6, 6, 0, 360);

               GameBase.graphics.setColor(0);

               GameBase.drawArc(drawnX - 2, drawnY - 2, 5, 5, 0, 360);
               break;
            }

            case 3:
            {
               int drawnX = drawQueue[q][1];
               int drawnY = drawQueue[q][2];
               GameBase.graphics.setColor(39679);

               GameBase.fillArc(drawnX - 2, drawnY - 2, 6, 6, 0, 360);

               GameBase.graphics.setColor(0);

               GameBase.drawArc(drawnX - 2, drawnY - 2, 5, 5, 0, 360);
               break;
            }

            default:
               break;
         }
         drawQueue[q][0] = 0;
         drawQueue[q][1] = 0;
         drawQueue[q][2] = 0;
      }

      drawHudOverlay();

      for (int ai = 0; ai < actors.length; ai++)
      {
         // Only the actor of type 0 shows its place; places of 10 and above are drawn further left
         // to fit two digits.
         int place = actors[ai].raceIndex + 1;

         if (mode != 2 && mode != 3 && actors[ai].type == 0 && mode != 2 && mode != 3)
         {
            // Race position at the top left
            if (place < 10)
            {
               drawNumber(GameBase.graphics, 1, place, 17, 11, 0);
            }
            else
            {
               drawNumber(GameBase.graphics, 1, place, 12, 10, 0);
            }
         }
      }

      if (mode != 2 && mode != 3)
      {
         drawNumber(GameBase.graphics, 0, 14, 16, 24, 0);
      }

      if ((cursorIndex & 0x20) != 0 && (w & 0x60) != 0)
      {
         // Draw the speed, three digits from right to left
         int seg = scaleTime(player.speed);
         int unk5 = 220 - (GameBase.abs(scores[1]) + GameBase.abs(scores[3])) - 10 + 1;
         int unk3 = GameBase.abs(scores[0]) + GameBase.abs(scores[2]) - 12 + 150;

         unk5++;
         for (int i7 = 0; i7 < 3; i7++)
         {
            int a1 = seg % 10;

            drawNumber(GameBase.graphics, 0, a1, unk3, unk5, 0);

            unk3 -= 10;
            seg /= 10;
         }
      }

      // Speed dial needle
      pageIndex = GameBase.fromFixed(GameBase.fixedDiv(shield, 77824000) * 12);

      // The needle angle comes from currentAngle (0 to 10) as (currentAngle - 1) * 10, so 0 gives
      // toAngle(-10). The needle is 46 pixels long, pivots at 160, 210, and is drawn once in black
      // and once in red one pixel to the left.
      int seg = GameBase.toAngle((currentAngle - 1) * 10);
      int drawX = GameBase.fromFixed(46 * GameBase.cos(seg));
      int drawY = GameBase.fromFixed(46 * GameBase.sin(seg));

      GameBase.graphics.setColor(0);

      GameBase.graphics.drawLine(160 - drawX, 210 - drawY, 160, 210);

      GameBase.graphics.setColor(16711680);

      GameBase.graphics.drawLine(159 - drawX, 210 - drawY, 159, 210);

      // Move the needle one step towards its target
      if (pageIndex < currentAngle)
      {
         currentAngle--;

         if (currentAngle < 0)
         {
            currentAngle = 0;
         }
      }
      else if (pageIndex > currentAngle)
      {
         currentAngle++;
         if (currentAngle > 10)
         {
            currentAngle = 10;
         }
      }

      drawLocalizedText(83, 0, 152, 211, 0);

      // Gear 1 is drawn at x 171 and other gears at x 167.
      if (Entity.gearIndex == 1)
      {
         drawNumber(GameBase.graphics, 1, Entity.gearIndex, 171, 201, 0);
      }
      else
      {
         drawNumber(GameBase.graphics, 1, Entity.gearIndex, 167, 201, 0);
      }

      cursorIndex &= ~0x20;

      setClip(0, 0, 176, 220);

      // The status line is skipped once the race is over or while in state 56.
      if (!isOver && currentState != 56)
      {
         drawStatusLine(2);
      }

   } // end paintScreen

   //----------------------------------------------------
   private static void traceTrack(int gX, int gY, int angle, int startSeg, int gcX, int gcY, int gcX2, int gcY2, boolean path, boolean path2)
   {
     // pos3 is the segment offset from startSeg; it moves by 2 per outer step, so each 4-pixel
     // stroke stands for two segments.
     int pos3 = 0;
     int trackLoopPos = 0;
     int posXDelta = 0;

     boolean continueTrace = true;

     // New markers are appended after any already queued, which lets the recursive branch traces
     // add to the same list.
     for (; drawQueue[trackLoopPos][0] != 0; trackLoopPos++)
     {
     }

     GameBase.graphics.setColor(15329769);

     while (continueTrace)
     {
        boolean drawSelf = false;
        int segPos2 = 0;

        // Visits two segments per stroke: offsets 0 and 1 going forward, or 0 and -1 going
        // backward, since segPos2 stops once its magnitude reaches 2.
        while (GameBase.abs(segPos2) < 2)
        {
           int lanePos;

           // Java's % keeps the sign, so negative results are shifted up; for example, segment -1
           // with mapCols 100 becomes 99.
           if ((lanePos = (startSeg + pos3 + segPos2) % mapCols) < 0)
           {
              lanePos += mapCols;
           }

           // The marker is queued with only its kind; its coordinates are filled in once this
           // stroke's end point is known.
           if (lanePos == 0)
           {
              // Starting line marker
              drawQueue[trackLoopPos + posXDelta][0] = 1;

              posXDelta++;
           }

           for (int l = 0; l < actors.length; l++)
           {
              // drawSelf resets for each stroke, so at most one type-1 actor marker is queued per
              // stroke, however many actors share the segments.
              if (actors[l].segment == lanePos && actors[l].type == 1 && !drawSelf)
              {
                 drawSelf = true;
                 drawQueue[trackLoopPos + posXDelta][0] = 2;
                 posXDelta++;
              }
           }

           if (path2)
           {
              angle += cosTable[lanePos];

              segPos2++;
           }
           else
           {
              angle -= cosTable[lanePos];
              segPos2--;
           }

           // Follow the branches that leave from this segment
           for (int g = 0; g < activeIndex; g++)
           {
              // Only the top-level trace (path true) follows branches, and the recursive calls
              // pass false, so branches never branch again. Each branch is traced both forward and
              // backward, offset by ±512 from the current heading.
              if (colorTable[g][0] == lanePos && path)
              {
                 int boost = path2 ? -512 : 512;

                 if ((g % 2) == 0)
                 {
                    traceTrack(gX, gY, angle + boost, colorTable[g][1], gcX, gcY, gcX2, gcY2, false, true);
                    traceTrack(gX, gY, angle - boost, colorTable[g][1] - 1, gcX, gcY, gcX2, gcY2, false, false);
                 }
                 else
                 {
                    traceTrack(gX, gY, angle - boost, colorTable[g][1], gcX, gcY, gcX2, gcY2, false, true);
                    traceTrack(gX, gY, angle + boost, colorTable[g][1] - 1, gcX, gcY, gcX2, gcY2, false, false);
                 }
              }
           }
        }

        // Steps 4 pixels along the heading; y is subtracted because screen y grows downward.
        int nextX = gX + GameBase.fromFixed(4 * GameBase.cos(angle));
        int nextY = gY - GameBase.fromFixed(4 * GameBase.sin(angle));

        // Draw track outline
        drawLine(gX, gY - 1, nextX, nextY - 1);
        drawLine(gX, gY, nextX, nextY);
        drawLine(gX, gY + 1, nextX, nextY + 1);
        drawLine(gX + 1, gY, nextX + 1, nextY);

        // Give the queued markers their position
        while (posXDelta > 0)
        {
           drawQueue[trackLoopPos][1] = nextX;
           drawQueue[trackLoopPos][2] = nextY;
           posXDelta--;
           trackLoopPos++;
        }

        // Stop once the trace leaves the clip box
        if (nextX < gcX || nextX > gcX2 || nextY < gcY || nextY > gcY2)
        {
           continueTrace = false;
        }

        gX = nextX;
        gY = nextY;

        if (path2)
        {
           pos3 = pos3 + 2;
        }
        else
        {
           pos3 = pos3 - 2;
        }
     }
   }

   //----------------------------------------------------
   private static void updateSpeed()
   {
      // shield is the base of 8192000 plus an amount clamped to between 0 and 77824000 - 8192000.
      shield = 8192000;

      int bg = player.gearSpeeds[Entity.gearIndex - 1];
      int _g = player.gearSpeeds[Entity.gearIndex];
      // Interpolates within the current gear. For example, gear speeds 100 and 200 at speed 150
      // give 65536000 / 100 = 655360, times 50, which is 32768000, so shield becomes 40960000.
      // gearIndex must be at least 1, and the two gear speeds must differ, or the division fails.
      int g_amount = (player.speed - bg) * ((73728000 - 8192000) / (_g - bg));

      if (inputFlag)
      {
         // When inputFlag is set, the amount is taken against the top gear's speed over the full
         // range instead.
         int top = player.gearSpeeds[Entity.topGear];
         g_amount = player.speed * (77824000 - 8192000) / top;
         if (Entity.boostTicks > 0)
         {
            // boostTicks scales the amount by (20 + ticks) / 30, so 1 gives 21/30. The counter
            // advances on each call and returns to 0 once it exceeds 10.
            g_amount = g_amount * (20 + Entity.boostTicks) / 30;
            if (++Entity.boostTicks > 10)
            {
               Entity.boostTicks = 0;
            }
         }
      }

      if (g_amount > 77824000 - 8192000)
      {
         g_amount = 77824000 - 8192000;
      }
      else if (g_amount < 0)
      {
         g_amount = 0;
      }

      shield = shield + g_amount;

      if (!inputFlag)
      {
         // Adds 0 to 3 from the frame counter, so the needle target flickers slightly when
         // inputFlag is off.
         shield += frameCount & 3;
      }
   }

   //----------------------------------------------------
   private static void initFlags()
   {
      // Alternating entries 0 to 13, with even indices 1 and odd indices 0; carIds has only the
      // first three entries set to 1.
      babeFlags[1] = 0;
      babeFlags[0] = 1;
      babeFlags[3] = 0;
      babeFlags[2] = 1;
      babeFlags[4] = 1;
      babeFlags[5] = 0;
      babeFlags[6] = 1;
      babeFlags[7] = 0;
      babeFlags[9] = 0;
      babeFlags[8] = 1;
      babeFlags[10] = 1;
      babeFlags[11] = 0;
      babeFlags[13] = 0;
      babeFlags[12] = 1;
      carIds[0] = 1;
      carIds[1] = 1;
      carIds[2] = 1;
      carIds[3] = 0;
      carIds[4] = 0;
      carIds[5] = 0;
      carIds[6] = 0;
      carIds[7] = 0;
      carIds[8] = 0;

      flagB = 0;
   }

   //----------------------------------------------------
   private static void initLapTimes()
   {
      // Nine par times in milliseconds, indexed through Entity.toIndex; for example, 65060 shows
      // as 01:05.06.
      parTimes[4] = 65060;
      parTimes[1] = 58320;
      parTimes[0] = 70000;
      parTimes[7] = 72000;
      parTimes[6] = 62000;
      parTimes[5] = 67140;
      parTimes[8] = 71080;
      parTimes[3] = 67250;
      parTimes[2] = 60260;
   }

   //----------------------------------------------------
   // Formats milliseconds as mm:ss.hh
   private static String formatTime(int time)
   {
      StringBuffer buffer = new StringBuffer();

      // For example, 65060 gives minutes 1 as "01", seconds 5 as "05" and hundredths 6 as "06", so
      // "01:05.06". Minutes of 100 or more print as three digits.
      int minutes = time / 1000 / 60;

      if (minutes < 10)
      {
         buffer.append("0");
      }

      buffer.append(Integer.toString(minutes));
      buffer.append(":");

      int seconds = time / 1000 % 60;

      if (seconds < 10)
      {
         buffer.append("0");
      }

      buffer.append(Integer.toString(seconds));
      buffer.append(".");
      int ms = time % 1000;
      ms = ms / 10;

      if (ms < 10)
      {
         buffer.append("0");
      }

      buffer.append(Integer.toString(ms));

      return buffer.toString();
   }

   //----------------------------------------------------
   private static void paintAbout()
   {
      if (needsReset)
      {
         // Starts the text at y 260, below the 20 to 180 clip band, so it scrolls in from the
         // bottom.
         cursorX = 260;
         needsReset = false;
      }

      // Back button
      if (GameBase.isKeyTriggered(19))
      {
         changeState(14); // Go back to main menu
         // Dropping the text makes it rebuild the next time this screen is shown.
         aboutText = null;
      }

      setClip(0, 0, 176, 220);

      GameBase.graphics.setColor(0);
      fillRect(0, 0, 176, 220);
      drawTopBar();
      drawTitle(5);

      drawBackground(0);

      // Build the scrolling text
      if (aboutText == null)
      {
         // Put the game version in place of the x.x.x marker
         String versionStr;

         // Reads the MIDlet-Version application property and shows "NULL" when it is absent.
         if ((versionStr = ((MIDlet) GloftMORA.instance).getAppProperty("MIDlet-Version")) == null)
         {
            versionStr = "NULL";
         }

         String mainStr = GameBase.getString(134);
         int pos;
         // The five-character placeholder is replaced only when it is found after position 0; a
         // match at position 0 is left in place.
         if ((pos = mainStr.indexOf("x.x.x")) <= 0)
         {
            pos = mainStr.indexOf("X.X.X");
         }

         if (pos > 0)
         {
            mainStr = mainStr.substring(0, pos) + versionStr + mainStr.substring(pos + 5, mainStr.length());
         }

         aboutText = mainStr + "\n\n" + GameBase.getString(135);

         // recordKeys receives the line offsets, and the count of lines is returned.
         aboutLineCount = Clock.splitLines(aboutText, 0, aboutText.length(), '\n', recordKeys);

         // This is the height of a line of text
         aboutLineHeight = buttons[0].font.charHeight + buttons[0].font.lineSpacing;
      }

      sprites[23].drawTileAt(GameBase.graphics, 5, 0, 0, 0);

      setClip(0, 20, 176, 160);
      buttons[0].setFrame(1);

      // First and last visible lines
      int offset;
      if ((offset = (20 - cursorX) / aboutLineHeight) < 0)
      {
         offset = 0;
      }

      int c = offset + 160 / aboutLineHeight + 1;

      buttons[0].font.drawWrapped(GameBase.graphics, aboutText, curTrack2, cursorX + offset * aboutLineHeight, offset, c, recordKeys, aboutLineCount, 20);

      setClip(0, 0, 176, 220);

      drawStatusLine(1);
      setClip(0, 0, 176, 220);

      drawStatusLine(1);

      // Scroll up
      cursorX -= 2;

      if (GameBase.isKeyHeld(2))
      {
         cursorX -= 10;
      }

      if (GameBase.isKeyHeld(1) && cursorX < 180)
      {
         cursorX += 10;
      }

      // Once the text has scrolled far enough, the screen returns to state 14 on its own.
      if (cursorX <= -3000)
      {
         changeState(14);
         aboutText = null;
      }

   } // End paintAbout()

   //----------------------------------------------------
   private static void resetKeys()
   {
      // Clears the first three key states, the settings flag and the cheat-entry progress.
      keyStates[1] = 0;
      keyStates[0] = 0;
      keyStates[2] = 0;
      hasSettings = false;

      cheatIndex = 0;
      cheatActive = false;
   }

   //----------------------------------------------------
   private static void enterState(int stateId)
   {
      // Clears the first ten selections and dirty marks, empties the history, moves to the given
      // levelData row, enables accept and clears the keys. bonusFlags and dirtyFlags need at least
      // 10 slots.
      for (int i = 0; i < 10; ++i)
      {
         bonusFlags[i] = 0;
         dirtyFlags[i] = false;
      }

      keyReleaseCount = 0;
      currentState2 = stateId;
      hasSaveData = true;

      GameBase.clearKeys();
   }

   //----------------------------------------------------
   private static void navigateState(int dataOffset, boolean remember)
   {
      int newStateId;

      // The link for option dataOffset sits in column dataOffset + 3 of the current row, and a
      // link of -1 means going back.
      if ((newStateId = levelData[currentState2][dataOffset + 3]) == -1)
      {
         goBackState();
      }
      else
      {
         int mappedState = levelData[newStateId][0];

         // With remember true, the current row is pushed and the state changes through
         // changeState. With false, the row is written at the top without raising the depth, so
         // going back skips it and the next push overwrites it.
         if (remember)
         {
            // Record history entry
            keyPressTimes[keyReleaseCount] = currentState2;
            changeState(mappedState);
            currentState2 = newStateId;
            ++keyReleaseCount;
         }
         else
         {
            keyPressTimes[keyReleaseCount] = currentState2;

            setStateQuiet(mappedState);
            currentState2 = newStateId;
         }
      }
   }

   //----------------------------------------------------
   private static void goBackState()
   {
      if (keyReleaseCount > 0)
      {
         --keyReleaseCount;

         currentState2 = keyPressTimes[keyReleaseCount];

         // Restores the top selection from lastChoice when returning to the previous row.
         bonusFlags[0] = lastChoice;

         hasSaveData = true;

         changeState(levelData[currentState2][0]);

         GameBase.clearKeys();
      }
   }

   //----------------------------------------------------
   private static boolean handleMenuKeys(int dataOffset, int minVal, boolean inverted, boolean noWrap)
   {
      // Returns true when accept (key 5 or 18) arrives while hasSaveData is set. Otherwise keys 1
      // and 2, or 3 and 4 when inverted is false, step the selection in bonusFlags[dataOffset]
      // within 0 to minVal - 1.
      keyHeldCount = 0;
      boolean accepted = false;

      // Accept...
      if (hasSaveData && (GameBase.isKeyPressed(5) || GameBase.isKeyPressed(18)))
      {
         accepted = true;

         // Sound 3 follows the state. Selection 2 is silent except in state 14, and state 16 is
         // always silent. State 49 needs a nonzero car flag, states 45 and 65 a nonzero babe flag,
         // and state 60 a nonzero selection; other states sound for any selection but 3.
         if (bonusFlags[0] != 2 && currentState != 16)
         {
            if (currentState == 49)
            {
               if (carIds == null || (carIds != null && carIds[bonusFlags[0]] == 0))
               {
                  if (carIds == null)
                  {
                     playSound(3);
                  }
               }
               else
               {
                  playSound(3);
               }
            }
            else if (currentState != 45 && currentState != 65)
            {
               if (currentState == 60)
               {
                  if (bonusFlags[0] != 0)
                  {
                     playSound(3);
                  }
               }
               else if (bonusFlags[0] != 3)
               {
                  playSound(3);
               }
            }
            else if (babeFlags == null || (babeFlags != null && babeFlags[bonusFlags[0]] == 0))
            {
               if (babeFlags == null)
               {
                  playSound(3);
               }
            }
            else
            {
               playSound(3);
            }
         }
         else if (currentState == 14 && bonusFlags[0] == 2)
         {
            playSound(3);
         }
      }
      else
      {
         // Sound 4 is played when moving between items
         if (GameBase.isKeyPressed(inverted ? 1 : 3))
         {
            playSound(4);
            keyHeldCount = -1;

            // When noWrap is true, the ends wrap; for example, with minVal 4, going back from 0
            // gives 3. When it is false, the value stays at 0.
            if (bonusFlags[dataOffset] == 0)
            {
               // Loop around
               if (noWrap)
               {
                  bonusFlags[dataOffset] = minVal - 1;
               }
            }
            else
            {
               bonusFlags[dataOffset] = bonusFlags[dataOffset] - 1;
            }

            dirtyFlags[dataOffset] = true;
         }

         if (GameBase.isKeyPressed(inverted ? 2 : 4))
         {
            keyHeldCount = 1;

            if (currentState != 12)
            {
               playSound(4);
            }

            // With minVal 4 and noWrap true, going forward from 3 gives 0; otherwise the value
            // stays at 3.
            if (bonusFlags[dataOffset] == minVal - 1)
            {
               // Loop around
               if (noWrap)
               {
                  bonusFlags[dataOffset] = 0;
               }
            }
            else
            {
               bonusFlags[dataOffset] = bonusFlags[dataOffset] + 1;
            }

            dirtyFlags[dataOffset] = true;
         }
      }

      return accepted;

   } // End handleMenuKeys()

   //----------------------------------------------------
   private static void drawHeader()
   {
      drawImageAt(backgroundImage, 0, 0, 0);
   }

   //----------------------------------------------------
   private static void drawFooter()
   {
      int w = imgLogo.getWidth();
      int h = imgLogo.getHeight();

      drawRegionAt(imgLogo, 0, 0, w, h, 0, 0, 0, 20);
   }

   //----------------------------------------------------
   private static void drawTopBar()
   {
      int w = headerImage.getWidth();
      int h = headerImage.getHeight();

      drawRegionAt(headerImage, 0, 0, w, h, 0, 176, 0, 24);
   }

   //----------------------------------------------------
   private static void drawBackground(int yOffset)
   {
      int w = panelImage.getWidth();
      int h = panelImage.getHeight();

      drawRegionAt(panelImage, 0, 0, w, h, 0, 0, yOffset, 20);
   }

   //----------------------------------------------------
   // Draws one cell of a 3x3 grid image
   private static void drawCarFrame(int index, int destX, int destY)
   {
      int w = iconImage.getWidth();
      int h = iconImage.getHeight();

      // Picks the cell in row index / 3 and column index % 3; for example, index 4 of a 90 by 90
      // image copies the 30 by 30 cell at 30, 30.
      drawRegionAt(iconImage, w / 3 * (index % 3), h / 3 * (index / 3), w / 3, h / 3, 0, destX, destY, 20);
   }

   //----------------------------------------------------
   private static void drawBottomBar()
   {
      int w = buttonImage2.getWidth();
      int h = buttonImage2.getHeight();

      // Centres the image horizontally on x 88 at y 206.
      drawRegionAt(buttonImage2, 0, 0, w, h, 0, 88 - w / 2, 206, 20);
   }
}
