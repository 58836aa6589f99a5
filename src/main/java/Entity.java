/**
 * Simulates and draws one racer on a track split into segments of 1024 progress units; type 0 is
 * the player, other types are opponents, and most player-only state is static. Each frame, update
 * sends the player through updatePhysics, which turns keys into steering, turn rate and target
 * speed, and opponents through steerAi. Both end in applyMotion, which saves the previous
 * placement, changes speed, moves via advance and refreshes edgeState. resolveCollision and
 * keepOnTrack compare those placements with the player and the road edges, and setAction turns
 * contacts into speed loss, sounds and the shared state code. projectToScreen fills the screen
 * fields that draw reads.
 */
final class Entity {
    public int type;
    public boolean active;
    public boolean inContact;
    /**
     * Shared size table for every entity: index 9 serves as the half width on each side and index
     * 15 as the length in collision and edge tests. releaseData nulls it, so collision and edge
     * code must not run after that.
     */
    public static short[] dimensions;
    public int power;
    public int baseForce;
    public int speedCap;
    public int[] gearSpeeds;
    /**
     * 0 while the player holds brake and 1 otherwise; computeTopSpeed returns 0 whenever this is
     * not positive, so braking works by dropping the target speed.
     */
    public int motionState;
    public int speed;
    public int targetSpeed;
    /**
     * Difference between speed after and before the acceleration step of applyMotion;
     * updatePhysics uses speed minus this value as the old speed when deciding on a HUD redraw.
     */
    public int speedChange;
    /**
     * Forward distance of the last applyMotion, speed times step time over 40; resolveCollision
     * compares it between two entities as their relative forward motion.
     */
    public int travelStep;
    /**
     * Player heading shared by all instances, kept in -256..256 by updatePhysics and advance, and
     * read as an angle by GameBase.sin/cos in applyMotion.
     */
    public static int turnRate;
    public int turnBias;
    /**
     * Target for GameScreen.viewXOffset, kept in -256..256 by applyForce; smoothOffset eases the
     * view toward it each moving frame.
     */
    public static int turnOffset;
    public int lateralOffset;
    public int turnDirection;
    public boolean onTrack;
    public boolean onRacingLine;
    /**
     * Track placement: segment index, lateral position across the road with 0 at the centre line,
     * and segmentProgress 0..1023 within the segment. The prev copies are taken at the start of
     * applyMotion so collision code can sweep from old to new.
     */
    public int segment;
    public int prevSegment;
    public int position;
    public int prevPosition;
    public int segmentProgress;
    public int prevProgress;
    /**
     * Height above the road; 0 means grounded, which enables skids, spray and the ground-level
     * sprite position in projectToScreen.
     */
    public int liftHeight;
    public int engineRevs;
    public int lapCount;
    public int prevLap;
    public int screenX;
    public int screenY;
    public int screenBottom;
    public int screenSize;
    public boolean needsUpdate;
    /**
     * 0 when the body is inside the road, 1 when it overlaps an edge, 2 when it is fully beyond;
     * edgeSide is 1 for left and 2 for right and is left unchanged when edgeState returns to 0.
     */
    public int edgeState;
    public int edgeSide;
    public boolean hasCollided;
    /**
     * Set to 819 by setAction and counted down by updateCrash; while it runs hasCollided stays
     * true, which makes applyMotion skip its speed integration.
     */
    public int collisionTimer;
    public boolean crashed;
    /**
     * Player steering in -10..10, further narrowed each frame by minSteer and maxSteerBound;
     * drawShadow and the default pose use it as an offset from tile 10.
     */
    public static byte steering;
    /**
     * Current pose frame; values of 100 and above are drawn from extraPoseSprite at frame minus
     * 100, lower ones from carSprite.
     */
    public static int animFrame = 0;
    public static int animRate;
    public static byte steerLimit = 10;
    public static int minSteer = -10;
    public static int maxSteerBound = 10;
    /**
     * Player state code shared by setAction and drawPlayer, for example 5 after a hard hit, 7 when
     * stopped, 8 after a contact and 12 to 14 for finishing poses.
     */
    public static byte state;
    /**
     * Wall-clock deadlines in milliseconds; 0 means unset. freezeUntil also blocks
     * resolveCollision and the brake while set.
     */
    public static long timeoutMillis = 0L;
    public static long freezeUntil = 0L;
    /**
     * Alternates each drawn frame while frozen so the player sprite is skipped every other frame.
     */
    public static int blinkPhase = 0;
    public static int drawEnabledFlag = 1;
    /**
     * Set to 1 by contact actions; when the state 8 pose ends it sends drawPlayer to state 11
     * instead of 0.
     */
    public static byte boostReady = 0;
    /**
     * True while the player leads; steerAi then gives every opponent ten more percent of its top
     * speed.
     */
    public static boolean boosting = false;
    public static byte prevSteering;
    public static byte[][] animData;
    public static int lateralTarget;
    public static int shakeOffset;
    /**
     * Time left until tickRoadShake picks a new shake offset; it drains twice as fast while the
     * player is over a road edge.
     */
    public static int shakeCountdown;
    /**
     * Set to 3276 when braking starts or the player is at rest, then counted down; above 2867 it
     * makes skid marks appear on surface 3.
     */
    public static int resetTimer;
    public static int effectTimer;
    public static int effectIndex;
    public static int effectFrame;
    public static int effectX;
    /**
     * gearIndex follows speed against gearSpeeds; maxGear caps it in the slowDownActive mode,
     * where gear keys move it by one.
     */
    public static int gearIndex;
    public static int maxGear;
    public static int shiftFlag;
    /**
     * Single-slot effect animation queue: queueId -1 means empty, offset and length are times for
     * drawAnimByTime, and a lower priority number wins the slot.
     */
    public static int queueId;
    public static int queueOffset;
    public static int queueLength;
    public static boolean queueLoop;
    public static int queuePriority;
    public static int elapsed;
    public static boolean sessionReady = true;
    public static int startTimer;
    public static int finishCount;
    public static int eventCount;
    public static int frameCounter;
    public static int tickCounter;
    public int raceIndex;
    public String name;
    public int entityId;
    public int spriteUpright;
    public int spriteLeaning;
    public int spriteNormal;
    public int spriteAlt;
    /**
     * Grows with each setAction call and saturates at 4096; once full, resolveCollision sends the
     * opponent action 4 instead of a side push.
     */
    public int contactMeter;
    /**
     * Driver values copied from DRIVER_TABLE by spawn; steerResponse and steerSpeed are
     * percentages rescaled so that 100 becomes 4096, used as lerp weights in steerAi.
     */
    public int steerResponse;
    public int steerSpeed;
    public int brakeFactor;
    public int enginePower;
    public static TileLayer carSprite = null;
    public static TileLayer extraPoseSprite = null;
    public static TileLayer wheelSprite = null;
    public static TileLayer trailSprite = null;
    public static TileLayer markerSprite = null;
    /**
     * Lateral shift applied by the last drift step in applyMotion; collision and barrier code
     * subtract or add it to lateralOffset so the push is measured without it.
     */
    public static int carOffset;
    /**
     * Five-slot ring buffer of skid marks: remaining time, full duration and screen origin for
     * each; nextSkidSlot names the slot to overwrite next.
     */
    public static int[] skidTimers = new int[5];
    public static int[] skidMax = new int[5];
    public static int[] skidX = new int[5];
    public static int[] skidY = new int[5];
    public static int skidSpawnDelay = 0;
    public static int nextSkidSlot = 0;

    /**
     * type 0 makes the entity the player in update, draw and setAction; 1 an opponent.
     */
    public Entity(int type) {
        this.type = type;
    }

    /**
     * Leaves type -1, which draw reports as unsupported until a type is assigned.
     */
    public Entity() {
        this.type = -1;
    }

    /**
     * Called on an opponent to test and resolve contact with GameScreen.player; returns true only
     * when the two overlapped and were pushed apart. Overlap needs a height gap of at most 100, a
     * longitudinal gap within one length and lateral ranges that meet, with the player's range
     * swept from its previous to its current position. The push splits into a sideways part from
     * relative lateral motion and a speed transfer from relative forward motion, then positions
     * are separated and setAction codes chosen for both.
     */
    public final boolean resolveCollision() throws Exception {
        Entity player = GameScreen.player;

        // Nothing collides while the post-crash freeze is running or after the race is over.
        if (freezeUntil != 0L) {
            return false;
        }

        if (GameScreen.isOver) {
            return false;
        }
        if (Math.abs(this.liftHeight - player.liftHeight) > 100) {
            return false;
        }
        // Both entities use the same half width (index 9) and length (index 15), so the boxes are
        // symmetric.
        short ownLeftHalf = Entity.dimensions[9];
        short ownRightHalf = Entity.dimensions[9];
        short bikeLengthBehind = Entity.dimensions[15];
        short otherLeftHalf = Entity.dimensions[9];
        short otherRightHalf = Entity.dimensions[9];
        short bikeLengthAhead = Entity.dimensions[15];

        // Positive when this entity is ahead of the player, in progress units of 1024 per segment.
        // Example: this at segment 10 progress 200, player at segment 9 progress 900, gives 1024 +
        // 200 - 900 = 324.
        int segDelta = segmentDelta(this.segment, this.segmentProgress, player.segment, player.segmentProgress);
        int prevSegDelta = segmentDelta(this.prevSegment, this.prevProgress, player.prevSegment, player.prevProgress);

        // Rejects when this entity is more than one length ahead or more than one length behind.
        if (bikeLengthAhead < segDelta || segDelta + bikeLengthBehind < 0) {
            return false;
        }

        int ownLeft = this.position - ownLeftHalf;
        int ownRight = this.position + ownRightHalf;
        int otherLeft = 0;
        int otherRight = 0;
        // The player's box spans both its previous and current positions, so a large sideways step
        // in one frame still registers overlap.
        if (player.position < player.prevPosition) {
            otherLeft = player.position - otherLeftHalf;
            otherRight = player.prevPosition + otherRightHalf;
        } else {
            otherLeft = player.prevPosition - otherLeftHalf;
            otherRight = player.position + otherRightHalf;
        }

        if (otherRight < ownLeft || ownRight < otherLeft) {
            return false;
        }

        // i8 is the relative lateral step and i9 the relative forward step of this entity against
        // the player over the last frame.
        int i4 = this.position - this.prevPosition;
        int i5 = this.travelStep;
        int i6 = player.position - player.prevPosition;
        int i7 = player.travelStep;
        int i8 = i4 - i6;
        int i9 = i5 - i7;

        int i10 = i8 * i8 + i9 * i9;
        // With no relative motion, i9 and the squared length become 1 so the divisions below are
        // defined and the whole push goes forward.
        if (i10 == 0) {
            i9 = 1;
            i10 = 1;
        }

        // Splits the squared relative motion into lateral and forward shares. Example: i8 = 3 and
        // i9 = 4 give toFixed(9)/25 and toFixed(16)/25.
        int i16 = GameBase.toFixed(i8 * i8) / i10;
        int i17 = GameBase.toFixed(i9 * i9) / i10;

        // Lateral gap between the two, with the player's drift shift added back through carOffset.
        int i18 = this.lateralOffset - (player.lateralOffset + Entity.carOffset);
        int i19 = GameBase.fromFixed(Math.abs(i18) * i16);
        int hardImpact = 0;
        int sidePush = GameBase.fromFixed(i19 * 2048);

        // The side push is never smaller than 500, and its sign follows i8: when this entity moved
        // less to the right than the player, it is pushed right and the player left.
        if (sidePush < 500) {
            sidePush = 500;
        }

        if (i8 < 0) {
            sidePush = -sidePush;
        }

        // Speed difference weighted by the forward share; a result above 91022 marks a hard
        // impact, which later triggers action 7 on the player in a rear-end contact.
        int speedTransfer = Math.abs(this.speed - player.speed) * i17;
        speedTransfer = GameBase.fromFixed(speedTransfer);
        speedTransfer = GameBase.fromFixed(speedTransfer * 4096);

        if (Math.abs(speedTransfer) > 91022) {
            hardImpact = 1;
        }
        // Contact only counts for the player outside states 2 and 3, on a segment with a curve
        // magnitude below 40, and above the 15 km/h transfer.
        player.inContact = state != 2 && state != 3 && Math.abs(GameScreen.segmentCurves[player.segment]) < 40 && speedTransfer > GameScreen.kmhToSpeed(15);
        // A forward component always moves at least 11377 of speed; the sign follows i9, and
        // negative transfers are floored at -79644.
        if (i9 != 0 && speedTransfer < 11377) {
            speedTransfer = 11377;
        }

        if (i9 < 0) {
            speedTransfer = -speedTransfer;
        }

        if (speedTransfer < -79644) {
            speedTransfer = -79644;
        }

        this.lateralOffset -= sidePush;
        player.lateralOffset += sidePush;
        this.speed -= speedTransfer;
        player.speed += speedTransfer;
        // When this entity gains speed and the player is still faster, this entity is set 20 km/h
        // above the player so it gets clear.
        if (speedTransfer < 0 && player.speed > this.speed) {
            this.speed = player.speed + GameScreen.kmhToSpeed(20);
        }
        int sideBySide = 0;

        // A longitudinal gap above half a length is treated as nose-to-tail and resolved along the
        // track; smaller gaps are side-by-side and resolved across it.
        if (Math.abs(segDelta - 0) > bikeLengthAhead >> 1) {
            if (ownRight > otherLeft && ownLeft < otherRight) {
                // This entity was ahead last frame and still overlaps, so the player ran into it:
                // the overlap is shared. Example: length 400, segDelta 300 gives i24 = 50, this
                // moves ahead 50 and the player back 50.
                if (prevSegDelta > 0 && segDelta < bikeLengthAhead) {
                    int i24 = (bikeLengthAhead - segDelta) >> 1;
                    if (hardImpact == 1) {
                        player.setAction(7);
                    } else {
                        player.setAction(0);
                    }

                    this.advance(i24);
                    int i25 = (segDelta - bikeLengthAhead) >> 1;
                    player.advance(i25);
                } else if (prevSegDelta < 0 && segDelta > 0) {
                    int i24 = (-segDelta) >> 1;
                    player.setAction(3);
                    this.advance(i24);
                    int i26 = segDelta >> 1;
                    player.advance(i26);
                }
            }
        } else if (segDelta >= 0 && segDelta <= bikeLengthAhead) {
            // Side-by-side contact: the lateral separation becomes two half widths. Example: half
            // width 60 and player at 100 put this at 40 and the player at 160 when this was on the
            // left.
            int i24 = (otherRightHalf + ownLeftHalf) >> 1;
            if (this.prevPosition < player.prevPosition) {
                this.position = player.position - i24;
                player.position += i24;
            } else {
                this.position = player.position + i24;
                player.position -= i24;
            }

            sideBySide = 1;
        }

        // After separation the action depends on which side this entity is on; a saturated
        // contactMeter overrides with action 4.
        if (this.position < player.position) {
            if (this.contactMeter == 4096) {
                this.setAction(4);
            } else if (sideBySide != 0) {
                if (hardImpact == 1) {
                    this.setAction(2);
                    player.setAction(1);
                } else {
                    this.setAction(2);
                    player.setAction(1);
                }
            } else {
                this.setAction(3);
            }
        } else if (this.contactMeter == 4096) {
            this.setAction(4);
        } else if (sideBySide != 0) {
            if (hardImpact == 1) {
                this.setAction(1);
                player.setAction(2);
            } else {
                this.setAction(1);
                player.setAction(2);
            }
        } else {
            this.setAction(3);
        }

        return true;
    }

    /**
     * Keeps entities against road fences and the player against barriers. For the player over an
     * edge with a fence on that side, position is clamped inside the road and action 5 or 6 fired;
     * opponents that collided and went off at a fenced side, or fully off, get action 4. Barrier
     * bits 4 and 8 then clamp the player to the per-segment barrier x values.
     */
    public final void keepOnTrack() throws Exception {
        if (this.crashed) {
            return;
        }

        if (state == 5) {
            return;
        }
        int ownLeft, ownRight, i4, i5, i6, i7, ownRightHalf, ownLeftHalf;
        // Box edges from the shared half width; ownLeft and ownRight are not recomputed after a
        // fence clamp in the first block.
        ownLeftHalf = Entity.dimensions[9];
        ownRightHalf = Entity.dimensions[9];
        ownLeft = this.position - ownLeftHalf;
        ownRight = this.position + ownRightHalf;
        if (!this.crashed && this.edgeState != 0) {
            // Low two wall bits: 1 is a left fence, 2 a right fence, 3 both.
            int i8 = GameScreen.segmentWallBits[this.segment] & 3;
            boolean hasLeftFence = (i8 == 3 || i8 == 1);
            boolean hasRightFence = (i8 == 3 || i8 == 2);
            switch (this.type) {
                case 0:
                    if (this.edgeSide == 1 && hasLeftFence) {
                        this.position = leftEdge() + ownLeftHalf;
                        this.setAction(5);
                    }
                    if (this.edgeSide == 2 && hasRightFence) {
                        this.position = rightEdge() - ownRightHalf;
                        this.setAction(6);
                    }
                    break;
                default:
                    if (this.hasCollided && ((this.edgeState == 1 && this.edgeSide == 1 && hasLeftFence) || (this.edgeState == 1 && this.edgeSide == 2 && hasRightFence) || this.edgeState == 2)) {
                        this.setAction(4);
                    }
                    break;
            }
        }
        switch (this.type) {
            case 0:
                // Bit 4 enables a left barrier and bit 8 a right barrier, each with an x value per
                // segment in segmentBarrierX.
                int i9 = GameScreen.segmentWallBits[this.segment] & 4;
                int i10 = GameScreen.segmentWallBits[this.segment] & 8;
                if (i9 != 0) {
                    i4 = GameScreen.segmentBarrierX[this.segment][0];
                    i5 = i4;
                    // The next segment's barrier value gives the slope; on the last segment the
                    // same value is used, so the slope is zero there.
                    if (this.segment < (GameScreen.segmentCount - 1)) {
                        i5 = GameScreen.segmentBarrierX[this.segment + 1][0];
                    }
                    i6 = i4 - i5;
                    // A left barrier that moves right fires action 5 early once its gap to the
                    // body is above half that slope change; actual overlap then clamps the body
                    // and makes turnRate and turnOffset non-negative so the car heads away from
                    // the barrier.
                    if (i6 < 0 && (i4 - ownLeft) > (i6 >> 1)) {
                        this.setAction(5);
                    }
                    if (ownLeft < i4) {
                        this.position = i4 + ownLeftHalf;
                        this.setAction(5);
                        if (Entity.turnRate < 0) {
                            Entity.turnRate *= -1;
                        }
                        if (Entity.turnOffset < 0) {
                            Entity.turnOffset *= -1;
                        }
                    }
                }
                if (i10 != 0) {
                    // Mirror of the left case: overlap clamps to the right barrier and makes
                    // turnRate and turnOffset non-positive; the early warning also copies the
                    // segment curve into turnRate.
                    i4 = GameScreen.segmentBarrierX[this.segment][1];
                    i5 = i4;
                    if (this.segment < GameScreen.segmentCount - 1) {
                        i5 = GameScreen.segmentBarrierX[this.segment + 1][1];
                    }
                    i7 = i4 - i5;
                    if (i7 > 0 && (i4 - ownRight) < (i7 >> 1)) {
                        this.setAction(6);
                        Entity.turnRate = GameScreen.segmentCurves[this.segment];
                    }
                    if (ownRight > i4) {
                        this.position = i4 - ownRightHalf;
                        this.setAction(6);
                        if (Entity.turnRate > 0) {
                            Entity.turnRate *= -1;
                        }
                        if (Entity.turnOffset > 0) {
                            Entity.turnOffset *= -1;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Applies a contact of the given code to this entity. Every call marks hasCollided, clears
     * crashed and raises contactMeter by 205, 410 or 615 for speeds below 50, below 200 or higher,
     * capped at 4096. Codes 5 and 6 are player fence hits, 7 a hard rear hit, 0 to 3 ordinary
     * contacts; any other code only restarts collisionTimer.
     */
    private void setAction(int actionCode) {
        int i2;
        this.hasCollided = true;
        this.crashed = false;
        if (this.speed < 50) {
            this.contactMeter += 205;
        } else if (this.speed < 200) {
            this.contactMeter += 410;
        } else {
            this.contactMeter += 615;
        }
        if (this.contactMeter > 4096) {
            this.contactMeter = 4096;
        }
        // Left fence hit for the player: lateralOffset plus carOffset is kept at least 50. Above
        // 150 km/h the car drops to 20 km/h in state 5, otherwise state 8 follows when inContact.
        // Above 50 km/h speed is then scaled by 256 minus a quarter of abs(turnRate), over 256;
        // turnRate 128 with speed 1000 leaves 875.
        if (actionCode == 5) {
            if (this.type == 0) {
                if (this.lateralOffset + Entity.carOffset < 50) {
                    this.lateralOffset = 50 - Entity.carOffset;
                }
                queueEffectAnim(0, 409, false, 9);
                GameScreen.startShake(1638, 1, 0, 2);
                if (Entity.turnRate < 0) {
                    this.position += 80 - Entity.carOffset;
                }
                if (this.speed > GameScreen.kmhToSpeed(150)) {
                    this.speed = GameScreen.kmhToSpeed(20);
                    state = 5;
                    GameScreen.playSound(0);
                } else {
                    if (this.inContact) {
                        state = 8;
                    }
                    GameScreen.playSound(6);
                }
                if (this.speed > GameScreen.kmhToSpeed(50)) {
                    int i3 = 256 - (Math.abs(Entity.turnRate) >> 2);
                    this.speed = this.speed * i3 / 256;
                }
            }
            this.collisionTimer = 819;
            return;
        }
        // Right fence hit for the player, mirroring code 5 with lateralOffset kept at most -50 and
        // effect 1.
        if (actionCode == 6) {
            if (this.type == 0) {
                if (this.lateralOffset + Entity.carOffset > -50) {
                    this.lateralOffset = -50 - Entity.carOffset;
                }
                queueEffectAnim(1, 409, false, 9);
                GameScreen.startShake(1638, 1, 0, 2);
                if (Entity.turnRate > 0) {
                    this.position += -80 - Entity.carOffset;
                }
                if (this.speed > GameScreen.kmhToSpeed(150)) {
                    this.speed = GameScreen.kmhToSpeed(20);
                    state = 5;
                    GameScreen.playSound(0);
                } else {
                    if (this.inContact) {
                        state = 8;
                    }
                    GameScreen.playSound(6);
                }
                if (this.speed > GameScreen.kmhToSpeed(50)) {
                    i2 = 256 - Math.abs(Entity.turnRate) / 4;
                    this.speed = this.speed * i2 / 256;
                }
            }
            this.collisionTimer = 819;
            return;
        }
        // Hard rear hit: any type drops to 20 km/h and the shared state becomes 5.
        if (actionCode == 7) {
            this.speed = GameScreen.kmhToSpeed(20);
            state = 5;
            this.collisionTimer = 819;
            GameScreen.playSound(0);
            return;
        }
        // For opponents these codes return before collisionTimer is set, so only hasCollided and
        // contactMeter change; the player gets a sound, a possible state 8 and boostReady.
        if (actionCode == 0 || actionCode == 3 || actionCode == 1 || actionCode == 2) {
            if (this.type != 0) {
                return;
            }
            if (this.inContact) {
                state = 8;
            }
            GameScreen.playSound(6);
            boostReady = 1;
        }
        this.collisionTimer = 819;
    }

    /**
     * Projects this entity onto the screen using the camera row tables for the given row,
     * interpolated by segmentProgress. Returns false without touching the screen fields when the
     * point is at or behind the camera. Example: worldX 100, focalLength 130 and depth 260 give
     * screenX 88 + 50 = 138.
     */
    public final boolean projectToScreen(int row) {
        int depth = GameBase.fromFixed(GameScreen.rowDirZ[row] * this.segmentProgress) + GameScreen.rowDepth[row];

        if (depth <= 0) {
            return false;
        }

        int worldX = GameBase.fromFixed(GameScreen.rowDirX[row] * this.segmentProgress) + this.position + GameScreen.rowX[row];
        int worldY = GameBase.fromFixed(GameScreen.rowDirY[row] * this.segmentProgress) + GameScreen.rowY[row];
        int sx = 88 + worldX * GameScreen.focalLength / depth;
        int groundY = GameScreen.horizonY - worldY * GameScreen.focalLength / depth;
        int sy;

        // A raised entity keeps its ground line in screenBottom for the shadow while screenY moves
        // up by liftHeight in perspective.
        if (this.liftHeight == 0) {
            sy = groundY;
        } else {
            int lifted = worldY + this.liftHeight;
            sy = GameScreen.horizonY - lifted * GameScreen.focalLength / depth;
        }
        // Sprite scale shrinks with depth, based on 1024 minus cameraBack.
        int size = GameBase.toFixed(1024 - GameScreen.cameraBack) / depth;

        this.screenX = sx;
        this.screenY = sy;
        this.screenBottom = groundY;
        this.screenSize = size;
        return true;
    }

    /**
     * Must follow projectToScreen, which sets the screen fields drawn here; inactive opponents
     * draw nothing.
     */
    public final void draw() throws Exception {
        switch (this.type) {
            case 0:
                this.drawPlayer(this.screenX, this.screenY);
                break;
            case 1:
                if (this.active) {
                    this.drawSprite(this.screenX, this.screenY, this.screenSize + 20);
                }
                break;
            case 2:
                GameBase.log("cEntity.draw: **** WARNING: Drawing starting anim");
                break;
            default:
                GameBase.log(new StringBuffer().append("cEntity.draw: **** WARNING: Drawing unsupported entity type:").append(this.type).toString());
                break;
        }
    }

    // Draws the frame of an animation matching elapsed/total; returns true once the last frame is reached.
    public static boolean drawAnimByTime(TileLayer animLayer, int animId, int atX, int atY, int animElapsed, int animTotal) {
        // animTotal must be non-zero. Example: 8 frames, elapsed 300 of 1200 gives frame 2; any
        // elapsed at or above the total clamps to the last frame and returns true.
        boolean lastFrameReached = false;
        int animLength = animLayer.getAnimLength(animId);
        int stepIndex = (animElapsed * animLength) / animTotal;
        if (stepIndex > animLength - 1) {
            stepIndex = animLength - 1;
            lastFrameReached = true;
        }
        animLayer.drawTile(GameBase.graphics, animId, stepIndex, atX, atY, 0);
        return lastFrameReached;
    }

    /**
     * Marker tile 10 is used while stopped or in contact; otherwise tile 10 plus steering, so
     * steering -10..10 maps to tiles 0..20, and nothing is drawn when crashed or in state 5.
     */
    public final void drawShadow() {
        if (GameScreen.currentState == 56) {
            return;
        }
        if (this.type == 0 && Entity.drawEnabledFlag == 1) {
            if (state == 7 || state == 8) {
                markerSprite.drawTileAt(GameBase.graphics, 10, this.screenX, this.screenBottom, 0);
                return;
            }
            if (!this.crashed && state != 5) {
                markerSprite.drawTileAt(GameBase.graphics, 10 + Entity.steering, this.screenX, this.screenBottom, 0);
            }
        }
    }

    /**
     * A new effect takes the slot when it is empty or when its priority number is lower than the
     * queued one; equal priority is dropped. clearQueue sets priority 100, so any later effect
     * below 100 wins.
     */
    private static void queueEffectAnim(int effectAnim, int effectDuration, boolean effectLoops, int effectPriority) {
        if (Entity.queueId == -1 || Entity.queuePriority > effectPriority) {
            Entity.queueId = effectAnim;
            Entity.queueOffset = 0;
            Entity.queueLength = effectDuration;
            Entity.queueLoop = effectLoops;
            Entity.queuePriority = effectPriority;
        }
    }

    private static void drawQueuedEffect(int effectDrawX, int effectDrawY) {
        if (Entity.queueId >= 0) {
            drawAnimByTime(trailSprite, Entity.queueId, effectDrawX + 0, effectDrawY, Entity.queueOffset, Entity.queueLength);
        }
    }

    /**
     * Looping effects wrap their offset; others clear once past their length. Example: length 409,
     * offset 400, step 20 gives 420, which either wraps to 11 or empties the queue.
     */
    private static void advanceQueue(int stepTime) {
        if (Entity.queueId >= 0) {
            Entity.queueOffset += stepTime;
            if (Entity.queueOffset > Entity.queueLength) {
                if (Entity.queueLoop) {
                    Entity.queueOffset -= Entity.queueLength;
                    return;
                }
                Entity.clearQueue();
            }
        }
    }

    public static void clearQueue() {
        Entity.queueId = -1;
        Entity.queueOffset = 0;
        Entity.queuePriority = 100;
    }

    /**
     * Chooses a crash pose by collisionTimer: above 10752 and at or below 6144 a still frame
     * picked by road side; in between, trailSprite animation progresses over a 4608 span. Example:
     * timer 8448 gives elapsed 2304, halfway through the animation.
     */
    private void drawCrashed(int crashX, int crashY) {
        int crashFrame;
        boolean z = true;
        int i5 = -1;
        if (this.collisionTimer > 10752) {
            i5 = 5;
            if (this.position < 0) {
                crashFrame = 5;
            } else {
                crashFrame = 15;
            }
        } else if (this.collisionTimer > 6144) {
            crashFrame = 2;
            if (this.position < 0) {
                crashFrame = 0;
            }
            z = false;
        } else {
            i5 = 5;
            if (this.position < 0) {
                crashFrame = 9;
            } else {
                crashFrame = 11;
            }
        }

        if (z) {
            drawFrame(crashX, crashY, crashFrame, i5);
            return;
        }
        drawAnimByTime(trailSprite, crashFrame, crashX, crashY, 10752 - this.collisionTimer, 4608);
    }

    /**
     * Moves an opponent each frame. After the race it matches the player's speed, beyond the lap
     * limit it keeps driving until segment 30 and then deactivates, and when crashed it only
     * applies motion. Otherwise it sets targetSpeed as enginePower percent of top speed, steers
     * toward the next lane offset and the player, clamps position to -720..720 and applies motion.
     */
    private void steerAi(int stepTime) throws Exception {
        if (!this.active) {
            return;
        }
        if (GameScreen.isOver) {
            this.speed = this.targetSpeed = GameScreen.player.speed;
            this.lateralOffset = 0;
            this.applyMotion(stepTime, false);
            return;
        }

        if (this.lapCount > GameScreen.lapLimit) {
            if (this.segment < 30) {
                this.applyMotion(stepTime, false);
                return;
            }
            this.active = false;
            return;
        }

        if (this.crashed) {
            this.applyMotion(stepTime, false);
            return;
        }

        int delta;
        int topSpeed = this.computeTopSpeed();

        if (Entity.boosting) {
            // Example: enginePower 80 with top speed 1000 gives 800, or 900 while the player
            // leads.
            this.targetSpeed = (this.enginePower + 10) * topSpeed / 100;
        } else {
            this.targetSpeed = this.enginePower * topSpeed / 100;
        }

        if (GameScreen.weatherActive == 1) {
            // In weather the target drops by the share of top speed not covered by brakeFactor;
            // brakeFactor 70 removes 30 percent.
            delta = topSpeed * (100 - this.brakeFactor) / 100;
            this.targetSpeed -= delta;
        }
        delta = GameScreen.laneOffsets[(this.segment + 1) % GameScreen.segmentCount][0] - this.position;
        // Pulls toward the racing-line offset of the next segment with a weight that averages
        // steerResponse with the progress through the segment.
        this.position += GameScreen.lerp(0, delta, this.steerResponse + this.segmentProgress >> 1);

        delta = GameScreen.player.position - this.position;
        // Then drifts toward the player's lateral position by steerSpeed, which makes opponents
        // block the player's line.
        this.position += GameScreen.lerp(0, delta, this.steerSpeed);

        if (this.position < -720) {
            this.position = -720;
        }

        if (this.position > 720) {
            this.position = 720;
        }
        this.applyMotion(stepTime, false);
        // An opponent exactly one segment behind the player is moved to the road side opposite the
        // player.
        if ((this.segment + 1) % GameScreen.segmentCount == GameScreen.player.segment) {
            if (GameScreen.player.position < 0) {
                this.position = 720;
                return;
            }
            this.position = -720;
        }
    }

    // Draws the race position number above an opponent's car.
    private void drawRankLabel(int x, int y, int sprite, int scale) {
        // Only drawn for moving opponents in places 1 to 3 at scale 700 or more; scales from 1700
        // use wider digits and a larger gap. The label sits above the sprite top taken from
        // boundsData and the scale.
        if (scale < 700) {
            return;
        }
        int rank = this.raceIndex + 1;
        int labelGap;
        int digitWidth;
        if (scale < 1700) {
            labelGap = 8;
            digitWidth = 5;
        } else {
            labelGap = 12;
            digitWidth = 6;
        }

        int labelY = y - GameBase.fromFixed(GameScreen.boundsData[sprite][1] * scale) - labelGap;
        if (this.speed > 0 && (rank == 1 || rank == 2 || rank == 3)) {
            int labelX;
            if (rank / 10 == 0) {
                labelX = x - digitWidth * 3 / 2;
                GameScreen.drawText(Integer.toString(rank), 1, labelX, labelY, 8);
            } else {
                labelX = x - digitWidth * 4 / 2;
            }
            GameScreen.drawPlaceSuffix(rank, labelX, labelY);
        }
    }

    /**
     * Draws an opponent's base and body sprites with a shared flip. With the locked camera and
     * scale of 1024 or more, a side view is chosen when the road curve relative to the camera
     * reaches 56 or the lateral gap to the player reaches 30 plus 11 per segment ahead of the
     * first row. Example: two segments ahead the gap threshold is 52. With the free camera, any
     * curved segment selects the leaning sprite, flipped on left curves.
     */
    private void drawSprite(int bodyX, int bodyY, int bodyScale) {
        if (this.crashed) {
            this.drawCrashed(bodyX, bodyY);
            return;
        }
        int baseSprite;
        int bodySprite;
        boolean flipped;
        if (GameScreen.cameraLocked) {
            if (bodyScale < 1024) {
                baseSprite = 58;
                bodySprite = this.spriteNormal;
                flipped = false;
            } else {
                // Segments between this opponent and the first camera row, wrapped past the finish
                // line.
                int i6 = this.segment - GameScreen.rowSegment[0];
                if (i6 < 0) {
                    i6 += GameScreen.segmentCount;
                }

                int i7 = GameScreen.rowCurve[i6] - GameScreen.curveAngle;
                int i8 = this.position - GameScreen.player.position;
                if (Math.abs(i7) >= 56) {
                    baseSprite = 59;
                    bodySprite = this.spriteAlt;
                    flipped = i7 < 0;
                } else if (Math.abs(i8) >= 30 + i6 * 11) {
                    baseSprite = 59;
                    bodySprite = this.spriteAlt;
                    flipped = i8 < 0;
                } else {
                    baseSprite = 58;
                    bodySprite = this.spriteNormal;
                    flipped = false;
                }
            }
        } else {
            baseSprite = 58;
            bodySprite = this.spriteUpright;
            flipped = false;
            int i5 = GameScreen.segmentCurves[this.segment];
            if (i5 != 0) {
                baseSprite = 59;
                bodySprite = this.spriteLeaning;
                flipped = i5 < 0;
            }
        }
        GameScreen.drawFlippedSprite(baseSprite, bodyScale, bodyX, bodyY, flipped ? 1 : 0);
        GameScreen.drawFlippedSprite(bodySprite, bodyScale, bodyX, bodyY, flipped ? 1 : 0);
        this.drawRankLabel(bodyX, bodyY, bodySprite, bodyScale);
    }

    /**
     * Loads opponent i from its DRIVER_TABLE row of eight values: 0 name text, 1 car id, 2 and 3
     * steering percentages, 6 brake factor, 7 engine power. The car id selects an 18-value
     * CAR_TABLE row whose entries 1, 5 and 6 give the bike data and the two sprites. Example: a
     * steering percentage of 50 becomes 2048.
     */
    public static void spawn(int i) {
        int bikeId = GameTables.DRIVER_TABLE[i * 8 + 1];
        int nameTextId = GameTables.DRIVER_TABLE[i * 8 + 0];
        int i7 = GameTables.CAR_TABLE[bikeId * 18 + 1];
        if (sessionReady) {
            sessionReady = false;
        }

        GameScreen.players[i].type = 1;
        GameScreen.loadBikeData(i7, GameScreen.players[i]);
        GameScreen.players[i].active = true;
        GameScreen.players[i].contactMeter = 0;
        GameScreen.players[i].entityId = bikeId;
        GameScreen.players[i].name = GameBase.getText(nameTextId);
        GameScreen.players[i].steerResponse = (4096 * GameTables.DRIVER_TABLE[i * 8 + 2]) / 100;
        GameScreen.players[i].steerSpeed = (4096 * GameTables.DRIVER_TABLE[i * 8 + 3]) / 100;
        GameScreen.players[i].brakeFactor = GameTables.DRIVER_TABLE[i * 8 + 6];
        GameScreen.players[i].enginePower = GameTables.DRIVER_TABLE[i * 8 + 7];
        GameScreen.players[i].spriteUpright = GameTables.CAR_TABLE[bikeId * 18 + 5];
        GameScreen.players[i].spriteLeaning = GameTables.CAR_TABLE[bikeId * 18 + 6];
    }

    /**
     * Sets nextSlot to activeSlot plus one, wrapping past 9 to 0, and returns nextSlot minus one
     * when nextSlot is above 3 and that entry of trackUnlocked is not 1, otherwise -1. Example:
     * activeSlot 4 returns 4 unless trackUnlocked[4] is 1.
     */
    public static int pickNextSlot() {
        int i;
        i = GameScreen.activeSlot + 1;
        GameScreen.nextSlot = i;
        if (i > 9) {
            GameScreen.nextSlot = 0;
        }
        if (GameScreen.nextSlot > 3 && !(GameScreen.trackUnlocked[GameScreen.nextSlot - 1] == 1)) {
            i = GameScreen.nextSlot - 1;
        } else {
            i = -1;
        }
        return i;
    }

    /**
     * Unlocks the odd-numbered bike after the first player-type actor with an even id whose
     * successor is still locked, returning that bike's name text id (name index plus 32, as used
     * in setupGrid), or -1 when none qualifies.
     */
    public static int findFreeSlot() {
        for (int i = 0; i < GameScreen.actors.length; i++) {
            if (GameScreen.actors[i].type == 0 && GameScreen.actors[i].entityId % 2 == 0 && GameScreen.bikeUnlocked[GameScreen.actors[i].entityId + 1] != 1) {
                GameScreen.bikeUnlocked[GameScreen.actors[i].entityId + 1] = 1;
                return GameTables.CAR_TABLE[(GameScreen.actors[i].entityId + 1) * 18 + 0] + 32;
            }
        }
        return -1;
    }

    /**
     * Also sets resultsShown. Scans 14 standings entries for the highest points and returns true
     * when the player's name holds that total, so a shared top score counts as leading.
     */
    public static boolean isPlayerLeading() {
        GameScreen.resultsShown = true;
        int i = 0;
        int i2 = 0;
        for (i2 = 0; i2 < 14; i2++) {
            if (i < GameScreen.standingsPoints[i2]) {
                i = GameScreen.standingsPoints[i2];
            }
        }
        for (i2 = 0; i2 < 14; i2++) {
            if (GameScreen.standingsPoints[i2] == i && GameScreen.playerNames[i2].equals(GameScreen.player.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns activeSlot until that race is done; then searches from index 0, wrapping within nine
     * entries, for the first race not yet done.
     */
    public static int nextAvailableIndex() {
        if (GameScreen.raceDone == null) {
            return GameScreen.activeSlot;
        }
        if (!GameScreen.raceDone[GameScreen.activeSlot]) {
            return GameScreen.activeSlot;
        }
        int i = 0;
        while (GameScreen.raceDone[i]) {
            i = (i + 1) % 9;
        }
        return i;
    }

    /**
     * Builds the starting line-up for the current mode. Modes 2 and 3 race the player alone at 200
     * km/h, 3 or 10 segments before the line. Modes 0 and 1 place players by engine class, power
     * 80 in slots 0-4, 75 in 5-8 and others in 9-13, probing upward within the band from a random
     * start, then init each at 512 progress units behind the previous one on alternating sides,
     * and finally move the player into a chosen slot with swapWithPlayerSetup.
     */
    public static void setupGrid() {
        // The grid starts on the last segment, so the finish line is crossed just after the start.
        int lineOffset = GameScreen.segmentCount - 1;
        int gridSideOffset = GameScreen.roadHalfWidth >> 2;
        int gridDistance = 0;
        GameBase.openPack("/2");
        for (int i = 0; i < GameScreen.actors.length; i++) {
            GameScreen.actors[i] = null;
        }
        Entity.state = 0;
        if (GameScreen.mode == 3) {
            GameScreen.currentLevel = 0;
            GameScreen.bestLapTime = GameScreen.bestLapTimes[toIndex(GameScreen.raceSelection[1])];
            GameScreen.clearSpecialSprites();
            GameScreen.actors = new Entity[1];
            GameScreen.actors[0] = GameScreen.player;
            GameScreen.player.name = GameBase.getText(GameTables.CAR_TABLE[GameScreen.raceSelection[0] * 18 + 0] + 32);
            GameScreen.player.entityId = GameScreen.raceSelection[0];
            GameScreen.player.init(0, lineOffset - 10, 512, 0, 0);
            GameScreen.player.raceIndex = 0;
            GameScreen.player.speed = GameScreen.kmhToSpeed(200);
            return;
        }
        if (GameScreen.mode == 0) {
            GameScreen.clearSpecialSprites();
            int oldIndexPosition = 0;
            // In mode 0 the player's slot comes from the previous race's currentLevel, the last
            // slot when that is 0, or the qualifying result when coming from qualifying.
            if (GameScreen.currentLevel != 0) {
                oldIndexPosition = GameScreen.currentLevel - 1;
            } else {
                oldIndexPosition = GameScreen.actors.length - 1;
            }
            if (GameScreen.fromQualifying && GameScreen.qualifyingGridIndex < 0) {
                oldIndexPosition = GameScreen.actors.length - 1;
            } else if (GameScreen.fromQualifying) {
                oldIndexPosition = GameScreen.qualifyingGridIndex;
            }
            GameScreen.currentLevel = 0;
            GameScreen.bestLapTime = GameScreen.bestLapTimes[toIndex(GameScreen.raceSelection[1])];

            int[] positionMap = new int[GameScreen.actors.length];
            int gridSlot = 0;

            for (int j = 0; j < GameScreen.actors.length; j++) {
                positionMap[j] = -1;
            }
            System.out.println("prima di mescolare");
            // shuffle the starting positions by engine class
            for (int i = 0; i < GameScreen.players.length; i++) {
                if (GameScreen.players[i].enginePower == 80) {
                    gridSlot = GameBase.random(0, 5);
                    while (positionMap[gridSlot] != -1) {
                        gridSlot = (gridSlot + 1) % 5;
                    }
                } else if (GameScreen.players[i].enginePower == 75) {
                    gridSlot = GameBase.random(5, 9);

                    while (positionMap[gridSlot] != -1) {
                        gridSlot++;
                        if (gridSlot == 9) {
                            gridSlot = 5;
                        }
                    }
                } else {
                    gridSlot = GameBase.random(9, 14);
                    while (positionMap[gridSlot] != -1) {
                        gridSlot++;
                        if (gridSlot == 14) {
                            gridSlot = 9;
                        }
                    }
                }
                positionMap[gridSlot] = i;
                System.out.println("metto " + i + " in " + gridSlot);
            }

            System.out.println("dopo aver mescolato");
            for (int i = 0; i < GameScreen.actors.length; i++) {
                System.out.println(positionMap[i]);
            }

            int i;
            for (i = 0; (i < GameScreen.actors.length) && (i < GameScreen.players.length); i++) {
                GameScreen.actors[i] = GameScreen.players[positionMap[i]];
                // Even slots sit on one side at gridSideOffset minus 64, odd slots on the other.
                // Example: slot 1 gets distance -512 and moves from progress 512 to 0; slot 2 gets
                // -1024 and lands at progress 512 of the previous segment.
                GameScreen.actors[i].init(0, lineOffset, 512, i % 2 == 0 ? gridSideOffset - 64 : -gridSideOffset, gridDistance);
                GameScreen.actors[i].raceIndex = i;
                GameScreen.actors[i].contactMeter = 0;
                gridDistance -= 512;
            }

            GameScreen.player.name = GameBase.getText(GameTables.CAR_TABLE[GameScreen.raceSelection[0] * 18 + 0] + 32);
            if (GameScreen.mode != 3) {
                GameScreen.currentCarName = GameScreen.player.name;
            }
            GameScreen.player.entityId = GameScreen.raceSelection[0];
            // The player is initialised in the slot after the last actor and then swapped into the
            // target slot.
            GameScreen.player.init(0, lineOffset, 512, i % 2 == 0 ? gridSideOffset : -gridSideOffset, gridDistance);
            Entity.swapWithPlayerSetup(oldIndexPosition);
            // A zero first entry is taken as a new championship, so the standings tables are
            // rebuilt from the new grid.
            if (GameScreen.standingsPoints[0] == 0) {
                Entity.refreshStandings();
                return;
            }
        } else if (GameScreen.mode == 1) {
            GameScreen.clearSpecialSprites();
            GameScreen.currentLevel = 0;
            GameScreen.bestLapTime = GameScreen.bestLapTimes[toIndex(GameScreen.raceSelection[1])];

            int[] positionMap = new int[GameScreen.actors.length];
            int gridSlot = 0;

            for (int j = 0; j < GameScreen.actors.length; j++) {
                positionMap[j] = -1;
            }
            for (int i = 0; i < GameScreen.players.length; i++) {
                if (GameScreen.players[i].enginePower == 80) {
                    gridSlot = GameBase.random(0, 5);
                    while (positionMap[gridSlot] != -1) {
                        gridSlot = (gridSlot + 1) % 5;
                    }
                } else if (GameScreen.players[i].enginePower == 75) {
                    gridSlot = GameBase.random(5, 9);

                    while (positionMap[gridSlot] != -1) {
                        gridSlot++;
                        if (gridSlot == 9) {
                            gridSlot = 5;
                        }
                    }
                } else {
                    gridSlot = GameBase.random(9, 14);
                    while (positionMap[gridSlot] != -1) {
                        gridSlot++;
                        if (gridSlot == 14) {
                            gridSlot = 9;
                        }
                    }
                }
                positionMap[gridSlot] = i;
            }

            for (int j = 0; j < GameScreen.actors.length; j++) {
                System.out.println(positionMap[j]);
            }

            int i;
            for (i = 0; (i < GameScreen.actors.length) && (i < GameScreen.players.length); i++) {
                GameScreen.actors[i] = GameScreen.players[positionMap[i]];
                GameScreen.actors[i].init(0, lineOffset, 512, i % 2 == 0 ? gridSideOffset - 64 : -gridSideOffset, gridDistance);
                GameScreen.actors[i].raceIndex = i;
                GameScreen.actors[i].contactMeter = 0;
                gridDistance -= 512;
            }

            GameScreen.player.name = GameBase.getText(GameTables.CAR_TABLE[GameScreen.raceSelection[0] * 18 + 0] + 32);

            GameScreen.player.entityId = GameScreen.raceSelection[0];
            GameScreen.player.init(0, lineOffset, 512, i % 2 == 0 ? gridSideOffset : -gridSideOffset, gridDistance);
            Entity.swapWithPlayerSetup(GameScreen.actors.length - 1);
            return;
        } else if (GameScreen.mode == 2) {
            GameScreen.bestLapTime = GameScreen.bestLapTimes[toIndex(GameScreen.raceSelection[1])];
            GameScreen.actors = new Entity[1];
            GameScreen.actors[0] = GameScreen.player;
            GameScreen.player.name = GameBase.getText(GameTables.CAR_TABLE[GameScreen.raceSelection[0] * 18 + 0] + 32);
            GameScreen.player.entityId = GameScreen.raceSelection[0];
            GameScreen.player.init(0, lineOffset - 3, 512, 0, 0);
            GameScreen.player.raceIndex = GameScreen.actors.length - 1;
            GameScreen.player.speed = GameScreen.kmhToSpeed(200);
        }
    }

    /**
     * Expects an actor carrying the player's name. That actor and the one at targetSlot trade
     * placements and array slots; the player object then takes the placement now at targetSlot and
     * replaces that entry, so the player starts where targetSlot's actor stood and that actor
     * takes the named actor's old spot.
     */
    private static void swapWithPlayerSetup(int targetSlot) {
        int playerSlot = 0;
        while (playerSlot < GameScreen.actors.length && GameScreen.actors[playerSlot].name.compareTo(GameScreen.player.name) != 0) {
            playerSlot++;
        }
        int tmpSegment = GameScreen.actors[targetSlot].segment;
        GameScreen.actors[targetSlot].segment = GameScreen.actors[playerSlot].segment;
        GameScreen.actors[playerSlot].segment = tmpSegment;
        int tmpPosition = GameScreen.actors[targetSlot].position;
        GameScreen.actors[targetSlot].position = GameScreen.actors[playerSlot].position;
        GameScreen.actors[playerSlot].position = tmpPosition;
        int tmpProgress = GameScreen.actors[targetSlot].segmentProgress;
        GameScreen.actors[targetSlot].segmentProgress = GameScreen.actors[playerSlot].segmentProgress;
        GameScreen.actors[playerSlot].segmentProgress = tmpProgress;
        Entity swapped = GameScreen.actors[playerSlot];
        GameScreen.actors[playerSlot] = GameScreen.actors[targetSlot];
        GameScreen.actors[targetSlot] = swapped;
        GameScreen.player.segment = GameScreen.actors[targetSlot].segment;
        GameScreen.player.position = GameScreen.actors[targetSlot].position;
        GameScreen.player.segmentProgress = GameScreen.actors[targetSlot].segmentProgress;
        GameScreen.actors[targetSlot] = GameScreen.player;
    }

    /**
     * Copies each actor's name and finishing place into result arrays and awards points 20, 16 and
     * 13 for the podium, then 15 minus the place, so fourth gets 11 and fourteenth 1.
     */
    public static void recordResults() {
        GameScreen.resultNames = new String[GameScreen.actors.length];
        GameScreen.resultPlaces = new int[GameScreen.actors.length];
        GameScreen.rankScores = new int[GameScreen.actors.length];
        for (int i = 0; i < GameScreen.actors.length; i++) {
            GameScreen.resultNames[i] = GameScreen.actors[i].name;
            GameScreen.resultPlaces[i] = GameScreen.actors[i].raceIndex + 1;
            switch (GameScreen.resultPlaces[i]) {
                case 1:
                    GameScreen.rankScores[i] = 20;
                    break;
                case 2:
                    GameScreen.rankScores[i] = 16;
                    break;
                case 3:
                    GameScreen.rankScores[i] = 13;
                    break;
                default:
                    GameScreen.rankScores[i] = 15 - GameScreen.resultPlaces[i];
                    break;
            }
        }
    }

    public final void init(int initLap, int initSegment, int initProgress, int initPosition, int initDistance) {
        this.initState(initLap, initSegment, initProgress, initPosition, initDistance, 0);
    }

    /**
     * Resets an entity to a start placement: progress is advanced by distance before the previous
     * values are copied, so the first frame has no swept motion. It also resets the static
     * steering and turnRate, which belong to the player, whichever entity is being initialised.
     */
    private void initState(int lap, int seg, int progress, int pos, int distance, int turn) {
        Entity.steering = 0;
        this.turnBias = 0;
        Entity.animRate = 25;

        Entity.turnRate = turn;
        this.position = pos;
        this.prevPosition = this.position;

        this.lapCount = lap;
        this.segment = seg;
        this.segmentProgress = progress;

        this.advance(distance);

        this.prevLap = this.lapCount;
        this.prevProgress = this.segmentProgress;
        this.prevSegment = this.segment;

        this.liftHeight = 0;

        this.speed = 0;
        this.speedChange = 0;
        this.travelStep = 0;

        this.motionState = 1;
        // motionState was just set to 1, so the target starts at the full top speed for the
        // surface and curve.
        this.targetSpeed = this.computeTopSpeed();

        this.hasCollided = false;
        this.collisionTimer = 0;
        this.crashed = false;

        this.lateralOffset = 0;

        if (this.type == 0) {
            Entity.shakeOffset = 0;
            Entity.shakeCountdown = 1228;
            Entity.resetTimer = 0;
        }
        this.edgeState = 0;
    }

    public static void releaseData() {
        Entity.dimensions = null;
        GameBase.collectGarbage();
    }

    /**
     * Sizes name, order and points tables to the current actors and clears the nine race-done
     * flags.
     */
    public static void refreshStandings() {
        GameScreen.playerNames = new String[GameScreen.actors.length];
        GameScreen.standingsOrder = new int[GameScreen.actors.length];
        GameScreen.standingsPoints = new int[GameScreen.actors.length];
        GameScreen.raceDone = new boolean[9];
        for (int i = 0; i < GameScreen.actors.length; i++) {
            GameScreen.playerNames[i] = GameScreen.actors[i].name;
            GameScreen.standingsOrder[i] = 0;
            GameScreen.standingsPoints[i] = 0;
        }
        for (int i = 0; i < 9; i++) {
            GameScreen.raceDone[i] = false;
        }
    }

    /**
     * Adds each driver's points from the last results by matching names, marks the active race
     * done and recomputes the rank order.
     */
    public static void computeStandings() {
        for (int i = 0; i < GameScreen.actors.length; i++) {
            for (int i2 = 0; i2 < GameScreen.actors.length; i2++) {
                if (GameScreen.playerNames[i].equals(GameScreen.resultNames[i2])) {
                    GameScreen.standingsPoints[i] += GameScreen.rankScores[i2];
                }
            }
            GameScreen.raceDone[GameScreen.activeSlot] = true;
        }
        GameScreen.standingsOrder = GameBase.computeRanks(GameScreen.standingsPoints);
    }

    /**
     * Draws the player car and picks its pose from the shared state. When steering is centred and
     * no special state runs, the state follows braking, the camera key, a curve starting on the
     * next segment or an opponent one segment behind; each state plays a frame range once. States
     * 5, 7, 8 and 12 to 14 have their own ranges, and any other steering shows frame 10 plus
     * steering. Effects, rumble shake and the blink while frozen are handled afterwards.
     */
    private void drawPlayer(int x, int y) {
        if (Entity.effectTimer > 0) {
            drawAnimByTime(GameScreen.sprites[Entity.effectIndex], Entity.effectFrame, x + Entity.effectX, y, 1638 - Entity.effectTimer, 1638);
        }
        int shakenY = y + Entity.shakeOffset;
        if (this.crashed) {
            this.drawCrashed(x, shakenY);
        } else {
            if (this.liftHeight == 0 && Entity.resetTimer > 0 && 5 != Entity.state) {
                this.drawEffects(2, 0);
            }

            byte steer = Entity.steering;
            byte cameraKey = GameBase.keyTimes[6];
            // Once the race is over the finishing pose depends on place: 12 for first, 14 for
            // second and third, 13 for the rest.
            if (GameScreen.isOver) {
                if (this.raceIndex == 0) {
                    Entity.state = 12;
                } else if (this.raceIndex > 0 && this.raceIndex < 3) {
                    Entity.state = 14;
                } else {
                    Entity.state = 13;
                }
            }

            if (this.speed == 0 && Entity.state != 5 && Entity.state != 8) {
                Entity.state = 7;
            }
            int cardir;
            int wheelFrame;
            if (steer == 0 && Entity.state != 5 && Entity.state != 7 && Entity.state != 8 && Entity.state != 12 && Entity.state != 13) {
                if (this.motionState == 0) {
                    if (this.speed == 0) {
                        Entity.state = 7;
                    } else {
                        Entity.state = 1;
                    }
                }
                if (cameraKey > 0) {
                    Entity.state = 4;
                } else if (GameScreen.segmentCurves[this.segment % GameScreen.segmentCount] == 0 && GameScreen.segmentCurves[(this.segment + 1) % GameScreen.segmentCount] < 0) {
                    Entity.state = 2;
                } else if (GameScreen.segmentCurves[this.segment % GameScreen.segmentCount] == 0 && GameScreen.segmentCurves[(this.segment + 1) % GameScreen.segmentCount] > 0) {
                    Entity.state = 3;
                } else if (this.motionState == 1 && Entity.state == 1) {
                    Entity.state = 0;
                } else if (!(Entity.state != 2 && Entity.state != 3 || GameScreen.segmentCurves[this.segment % GameScreen.segmentCount] != 0 || GameScreen.segmentCurves[(this.segment + 1) % GameScreen.segmentCount] != 0)) {
                    Entity.state = 0;
                } else if (!(Entity.state != 4 || cameraKey != 0)) {
                    Entity.state = 0;
                } else if (this.lapCount > 1 || (this.lapCount == 1 && this.segment > 20)) {
                    int i5 = 0;
                    while (i5 < GameScreen.actors.length) {
                        // An actor exactly one segment behind triggers a look pose toward its
                        // side: 10 when it is to the left, 9 otherwise.
                        if ((this.segment - GameScreen.actors[i5].segment) % GameScreen.segmentCount == 1) {
                            if (GameScreen.actors[i5].position < this.position) {
                                Entity.state = 10;
                            } else {
                                Entity.state = 9;
                            }
                        }
                        i5++;
                    }
                }
                if (Entity.state == 1) {
                    // Each state steps its frame forward once per draw until the end of its range
                    // and then holds it; states 9, 10 and 11 return to state 0 at their last
                    // frame.
                    if (animFrame >= 100 && animFrame <= 109) {
                        if (animFrame >= 100 && animFrame < 109) {
                            animFrame++;
                            if (animFrame > 100) {
                                GameScreen.startShake(1638, 1, 0, 2);
                            }
                        }
                    } else {
                        animFrame = 100;
                    }
                } else if (Entity.state == 2) {
                    if (animFrame >= 21 && animFrame <= 28) {
                        if (animFrame >= 21 && animFrame < 28) {
                            animFrame++;
                        }
                    } else {
                        animFrame = 21;
                    }
                } else if (Entity.state == 3) {
                    if (animFrame >= 29 && animFrame <= 36) {
                        if (animFrame >= 29 && animFrame < 36) {
                            animFrame++;
                        }
                    } else {
                        animFrame = 29;
                    }
                } else if (Entity.state == 4) {
                    if (animFrame >= 110 && animFrame <= 119) {
                        if (animFrame >= 110 && animFrame < 119) {
                            animFrame++;
                        }
                    } else {
                        animFrame = 110;
                    }
                } else if (Entity.state == 11) {
                    if (animFrame >= 148 && animFrame <= 160) {
                        if (animFrame >= 148 && animFrame < 160) {
                            animFrame++;
                        } else {
                            Entity.state = 0;
                        }
                    } else {
                        animFrame = 148;
                    }
                } else if (Entity.state == 9) {
                    if (animFrame >= 130 && animFrame <= 138) {
                        if (animFrame >= 130 && animFrame < 138) {
                            animFrame++;
                        } else {
                            Entity.state = 0;
                        }
                    } else {
                        animFrame = 130;
                    }
                } else if (Entity.state == 10) {
                    if (animFrame >= 139 && animFrame <= 147) {
                        if (animFrame >= 139 && animFrame < 147) {
                            animFrame++;
                        } else {
                            Entity.state = 0;
                        }
                    } else {
                        animFrame = 139;
                    }
                } else if (Entity.state == 0) {
                    // State 0 rewinds any frame inside a known range by one per draw until the
                    // range start; anything else resets to 0. Example: frame 25 of the left lean
                    // steps down to 21 and then becomes 0.
                    if (animFrame > 100 && animFrame <= 109 || animFrame > 21 && animFrame <= 28 || animFrame > 29 && animFrame <= 36 || animFrame > 110 && animFrame <= 119
                            || animFrame > 81 && animFrame <= 85 || animFrame > 86 && animFrame <= 92 || animFrame > 93 && animFrame <= 97 || animFrame > 130 && animFrame <= 138
                            || animFrame > 139 && animFrame <= 147) {
                        animFrame--;
                    } else if (animFrame != 100 && animFrame != 21 && animFrame != 29 && animFrame != 81 && animFrame != 110 && animFrame != 130 && animFrame != 139) {
                        animFrame = 0;
                    } else {
                        animFrame = 0;
                    }
                }
                if (animFrame != 0) {
                    cardir = animFrame;
                    if (animFrame >= 21 && animFrame <= 36) {
                        // Lean poses keep the wheel frame tied to steering; other poses use wheel
                        // frame 13.
                        wheelFrame = 10 - Math.abs(steer);
                    } else {
                        wheelFrame = 13;
                    }
                } else {
                    cardir = 10;
                    wheelFrame = 10 - Math.abs(steer);
                }
            } else if (Entity.state == 5) {
                // Crash state: frames 37..63 play once with speed forced to 0. At 63 a 2-second
                // freeze and a 500 ms timeout start; when the timeout passes the car is reset to
                // the centre with steering and turn values cleared.
                if (animFrame >= 37 && animFrame <= 63) {
                    if (animFrame >= 37 && animFrame < 63) {
                        if (animFrame >= 37) {
                            animFrame++;
                        }
                    } else if (animFrame == 63) {
                        Entity.freezeUntil = 2000L + System.currentTimeMillis();
                        this.speed = GameScreen.kmhToSpeed(0);
                        if (Entity.timeoutMillis == 0L) {
                            Entity.timeoutMillis = 500L + System.currentTimeMillis();
                        } else if (Entity.timeoutMillis - System.currentTimeMillis() < 0L) {
                            Entity.timeoutMillis = 0L;
                            this.position = 0;
                            animFrame = 0;
                            Entity.steering = 0;
                            Entity.state = 0;
                            this.speed = 0;
                            Entity.turnOffset = 0;
                            Entity.turnRate = 0;
                            this.turnBias = 0;
                        }
                    }
                } else {
                    animFrame = 37;
                }
                this.speed = 0;
                cardir = animFrame;
                wheelFrame = 13;
            } else if (Entity.state == 7) {
                if (this.speed == 0) {
                    if (animFrame >= 81 && animFrame <= 85) {
                        if (animFrame >= 81 && animFrame < 85) {
                            animFrame++;
                        }
                    } else {
                        animFrame = 81;
                    }
                } else {
                    Entity.state = 0;
                }
                cardir = animFrame;
                wheelFrame = 13;
            } else if (Entity.state == 8) {
                // Contact pose 120..129; at its end boostReady chooses state 11 instead of 0.
                if (animFrame >= 120 && animFrame <= 129) {
                    if (animFrame >= 120 && animFrame < 129) {
                        animFrame++;
                    } else if (Entity.boostReady == 1) {
                        Entity.boostReady = 0;
                        Entity.state = 11;
                    } else {
                        Entity.state = 0;
                    }
                } else {
                    animFrame = 120;
                }
                cardir = animFrame;
                wheelFrame = 13;
            } else if (Entity.state == 12) {
                if (animFrame >= 86 && animFrame <= 92) {
                    if (animFrame >= 86 && animFrame < 92) {
                        animFrame++;
                    } else {
                        Entity.state = 0;
                    }
                } else {
                    animFrame = 86;
                }
                cardir = animFrame;
                wheelFrame = 10;
            } else if (Entity.state == 14) {
                if (animFrame >= 161 && animFrame <= 167) {
                    if (animFrame >= 161 && animFrame < 167) {
                        animFrame++;
                    } else {
                        Entity.state = 0;
                    }
                } else {
                    animFrame = 161;
                }
                cardir = animFrame;
                wheelFrame = 10;
            } else if (Entity.state == 13) {
                if (animFrame >= 93 && animFrame <= 97) {
                    if (animFrame >= 93 && animFrame < 97) {
                        animFrame++;
                    } else {
                        Entity.state = 0;
                    }
                } else {
                    animFrame = 93;
                }
                cardir = animFrame;
                wheelFrame = 10;
            } else {
                // Free steering shows frame 10 plus steering, so steering -10..10 maps to frames
                // 0..20.
                cardir = 10 + steer;
                wheelFrame = 10 - Math.abs(steer);
                Entity.state = 0;
                animFrame = 0;
            }
            // Flipping steering from one side straight to the other between frames snaps the car
            // to centre for this frame.
            if ((Entity.steering == 1 && Entity.prevSteering == -1) || (Entity.steering == -1 && Entity.prevSteering == 1)) {
                Entity.steering = 0;
                cardir = 10;
            }
            // On rumble segments with abs(position) between 800 and 1000, the car shakes by
            // alternating shakeOffset between 1 and -1 and vibrates when effects are on.
            if (GameScreen.segmentRumble[this.segment] != 0 && this.speed != 0 && Math.abs(this.position) < 1000 && Math.abs(this.position) > 800) {
                if (GameScreen.effectsEnabled) {
                    GameBase.vibrate(40);
                }
                if (Entity.shakeOffset < 0) {
                    Entity.shakeOffset = 1;
                } else {
                    Entity.shakeOffset = -1;
                }
            } else {
                Entity.shakeOffset = 0;
            }
            // An expired freeze is cleared here, which also re-enables collisions and braking.
            if (Entity.freezeUntil - System.currentTimeMillis() < 0L) {
                Entity.freezeUntil = 0L;
            }
            // while frozen the car blinks: every other frame is skipped
            if (Entity.freezeUntil != 0L && Entity.blinkPhase == 1) {
                Entity.blinkPhase = 0;
            } else {
                if (Entity.drawEnabledFlag == 1) {
                    this.drawFrame(x, shakenY, cardir, wheelFrame);
                }
                Entity.blinkPhase = 1;
            }
            // Spray and skids are drawn while moving outside the crash state; bit 1 adds skid
            // sprites when grounded or while a splash is active.
            int withSpray = 0;
            if (Entity.state != 5 && this.speed > 0) {
                if (this.liftHeight == 0 || GameScreen.splashFrames > 0) {
                    withSpray = 1;
                }
                this.drawEffects(withSpray, Entity.shakeOffset);
            }
        }
        if ((this.liftHeight != 0 || this.motionState <= 1) && Entity.state != 5) {
            drawQueuedEffect(x, shakenY);
        }
    }

    /**
     * Skipped with the locked camera unless crashed or in state 56. The wheel phase alternates
     * with the parity of bonusRound and stays 0 when stopped. Base frames draw wheels with the car
     * tile's flags so they flip with it; extra poses draw wheels unflipped only for frames
     * 130..174.
     */
    private void drawFrame(int x, int y, int frame, int wheelFrame) {
        if (GameScreen.cameraLocked && !this.crashed && GameScreen.currentState != 56) {
            return;
        }
        int wheelPhase = GameScreen.bonusRound & 1;
        if (this.speed == 0) {
            wheelPhase = 0;
        }

        if (frame >= 100) {
            extraPoseSprite.drawTileAt(GameBase.graphics, frame - 100, x, y, 0);
        } else {
            carSprite.drawTileAt(GameBase.graphics, frame, x, y, 0);
        }
        if (wheelFrame >= 0) {
            if (frame < 100) {
                wheelSprite.drawTile(GameBase.graphics, wheelFrame, wheelPhase, x, y, carSprite.getCellFlags(frame, 0));
                return;
            }
            if (frame >= 130 && frame <= 174) {
                wheelSprite.drawTile(GameBase.graphics, wheelFrame, wheelPhase, x, y, 0);
            }
        }
    }

    /**
     * Empties all five skid slots and restarts spawning at slot 0 with no delay.
     */
    public static void resetSkids() {
        for (int i = 0; i < 5; i++) {
            Entity.skidTimers[i] = 0;
        }
        Entity.skidSpawnDelay = 0;
        Entity.nextSkidSlot = 0;
    }

    /**
     * Ages every skid by stepTime and, while emitting, fills the next ring slot every 409 time
     * units with the current screen point jittered sideways within spread, overwriting the oldest
     * mark after five.
     */
    public final void updateSkids(int stepTime, int duration, int spread, boolean emitSkid) {
        for (int i = 0; i < 5; i++) {
            if (Entity.skidTimers[i] > 0) {
                Entity.skidTimers[i] -= stepTime;
            }
        }
        if (emitSkid) {
            if (Entity.skidSpawnDelay > 0) {
                Entity.skidSpawnDelay -= stepTime;
            }
            if (Entity.skidSpawnDelay <= 0) {
                Entity.skidTimers[Entity.nextSkidSlot] = duration;
                Entity.skidMax[Entity.nextSkidSlot] = duration;
                Entity.skidSpawnDelay = 409;
                Entity.skidX[Entity.nextSkidSlot] = this.screenX + GameBase.random(-spread, spread + 1);
                Entity.skidY[Entity.nextSkidSlot] = this.screenY;
                Entity.nextSkidSlot = (Entity.nextSkidSlot + 1) % 5;
            }
        }
    }

    /**
     * Draws skid and spray effects from the point table in animData[5]. The mask i selects parts:
     * bit 1 draws skid sprites for each live skid slot, bit 2 draws spray lines, and entries
     * without bit 4 also draw skids during a splash. Skid size and drop grow with skid age, and
     * their colour follows the surface under the car. The call also counts down the splash and
     * gear flash frame counters once.
     */
    private void drawEffects(int i, int yOffset) {
        byte[] bs;
        if ((bs = Entity.animData[5]) == null) {
            return;
        }

        int length = bs.length;
        int i5 = 0;

        // each entry holds x offset, y offset and flag bits
        while (i5 < length) {
            // After reading an entry, i5 points past it, so values below 7 mark the left-hand
            // entries and larger ones the right-hand entries.
            byte b1 = bs[i5++];
            int i6 = bs[i5++] + yOffset;
            byte b3 = bs[i5++];
            int flags;

            if (((flags = b3 & i) & 1) != 0 || ((b3 & 4) == 0 && GameScreen.splashFrames > 0)) {
                int i10 = (this.position * 10) / GameScreen.roadHalfWidth;
                int i11 = GameScreen.innerSurface[this.segment];

                for (int i12 = 0; i12 < 5; i12++) {
                    if (Entity.skidTimers[i12] > 0) {
                        if (i10 < -GameScreen.innerSurfaceHalfWidth[this.segment] || i10 > GameScreen.innerSurfaceHalfWidth[this.segment]) {
                            i11 = GameScreen.outerSurface[this.segment];
                        }
                        if (this.edgeState != 0) {
                            i11 = GameScreen.roadColors[GameScreen.segmentColorIndex[this.segment] * 4 + 3];
                        }
                        int i13 = 0;
                        int i14 = GameScreen.paletteColors[i11][2];

                        // Age of this skid as a fraction of its duration, from 0 when new toward
                        // toFixed(1) when expired.
                        int i15 = GameBase.toFixed(Entity.skidMax[i12] - Entity.skidTimers[i12]) / Entity.skidMax[i12];

                        int i16 = 2048 + GameBase.fromFixed(2048 * i15 * GameBase.fromFixed(4096 + Math.abs(GameBase.sin(Entity.turnRate - GameScreen.viewXOffset)) * 3));
                        int i17;
                        if (GameScreen.splashFrames > 0) {
                            i17 = GameBase.fromFixed(30 * i15) / 3;
                        } else {
                            i17 = GameBase.fromFixed(GameBase.fromFixed(30 * i15) * GameBase.cos(GameScreen.curveOffset >> 1));
                        }
                        int i18 = i17 * GameBase.sin(GameScreen.curveOffset) / GameBase.cos(GameScreen.curveOffset);
                        try {
                            if (i11 == 2 || i11 == 1) {
                                i18 = -i17 * GameBase.sin(Entity.turnRate - GameScreen.curveOffset) / GameBase.cos(Entity.turnRate - GameScreen.curveOffset);
                            }
                        } catch (Exception ex) {
                        }
                        if (GameScreen.splashFrames > 0) {
                            // Splash size rises and falls as splashFrames counts down from 6: 2,
                            // 3, 4, 3, 2, 1.
                            int i19 = 4;
                            if (GameScreen.splashFrames < 4) {
                                i19 = GameScreen.splashFrames;
                            } else if (GameScreen.splashFrames > 4) {
                                i19 = 8 - GameScreen.splashFrames;
                            }
                            i16 = 4096 * i19 >> 1;

                            i13 = GameBase.random(0, 2);
                            if (i5 < 7) {
                                i18 = i17 * GameBase.sin(Entity.turnRate - 300) / GameBase.cos(Entity.turnRate) - 10;
                            } else {
                                i18 = i17 * GameBase.sin(Entity.turnRate + 300) / GameBase.cos(Entity.turnRate) + 10;
                            }
                            if (i5 == 3 || i5 == 12) {
                                i16 -= 2047;
                            }
                        }
                        // At full left lock the left-hand entries are hidden, at full right lock
                        // the right-hand ones.
                        if ((Entity.steering != -10 || i5 >= 7) && (Entity.steering != 10 || i5 <= 7)) {
                            GameScreen.drawFlippedSprite(i14 + i13, i16, Entity.skidX[i12] + b1 + i18, Entity.skidY[i12] + i6 + i17, 0);
                            if (i14 == 66 || i14 == 68) {
                                GameScreen.spawnEffect(8 + i14 - 66);
                            }
                        }
                    }
                }
            }
            if ((flags & 2) != 0) {
                // Spray lines slant by 50 times the tangent of curveOffset minus a third of
                // turnRate, plus half the entry's x offset, and run 70 units down.
                int i10 = GameScreen.curveOffset - Entity.turnRate / 3;
                int i11 = 50 * GameBase.sin(i10) / GameBase.cos(i10) + (b1 >> 1);
                int i14 = (this.position * 10) / (GameScreen.roadHalfWidth + GameScreen.shoulderWidth);
                int i13 = GameScreen.innerSurface[this.segment];
                if (i14 < -GameScreen.innerSurfaceHalfWidth[this.segment] || i14 > GameScreen.innerSurfaceHalfWidth[this.segment]) {
                    i13 = GameScreen.outerSurface[this.segment];
                }
                GameBase.graphics.setColor(GameScreen.paletteColors[i13][0]);
                int i15 = this.screenX + b1;
                int i16 = this.screenY + i6;
                if ((Entity.steering == -10 && i5 < 7) || (Entity.steering == 10 && i5 > 7)) {
                    continue;
                }
                // Six adjacent lines in the surface's first colour, then outer edges in its
                // second.
                for (int i17 = -3; i17 < 3; i17++) {
                    GameScreen.drawClippedLine(i15 + i17, i16, i15 + i17 + i11, i16 + 70);
                }
                GameBase.graphics.setColor(GameScreen.paletteColors[i13][1]);
                GameScreen.drawClippedLine(i15 - 3, i16, i15 - 3 + i11, i16 + 70);
                GameScreen.drawClippedLine(i15 + 3, i16, i15 + 3 + i11, i16 + 70);
            }
        }
        if (GameScreen.splashFrames > 0) {
            GameScreen.splashFrames--;
        }
        if (GameScreen.gearFlashFrames > 0) {
            GameScreen.gearFlashFrames--;
        }
        GameScreen.drawEffects();
    }

    /**
     * Returns 0..8 unchanged and -1 for anything else, as an index into bestLapTimes.
     */
    public static int toIndex(int i) {
        switch (i) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
            case 8:
                return 8;
            default:
                return -1;
        }
    }

    /**
     * Moves viewXOffset a quarter of the way to turnOffset without overshooting; a gap of 1 to 3
     * to the right yields a step of 0. curveOffset moves a third of the way toward turnRate and
     * snaps when within 2. Example: gap 40 moves the view by 10.
     */
    private static void smoothOffset() {
        int i = Entity.turnOffset - GameScreen.viewXOffset;
        GameScreen.viewXOffset += i >> 2;
        if (i > 0 && GameScreen.viewXOffset > Entity.turnOffset) {
            GameScreen.viewXOffset = Entity.turnOffset;
        } else if (i < 0 && GameScreen.viewXOffset < Entity.turnOffset) {
            GameScreen.viewXOffset = Entity.turnOffset;
        }
        int i2 = Entity.turnRate - GameScreen.curveOffset;
        if (i2 != 0) {
            if (GameBase.abs(i2) < 3) {
                GameScreen.curveOffset = Entity.turnRate;
                return;
            }
            GameScreen.curveOffset += i2 / 3;
        }
    }

    /**
     * actorIndex is not used; the player runs the key-driven physics and every other type the
     * opponent logic.
     */
    public final void update(int stepTime, int actorIndex) throws Exception {
        if (this.type == 0) {
            this.updatePhysics(stepTime);
            return;
        }
        this.steerAi(stepTime);
    }

    /**
     * Runs one player frame: advances effect timers, reads keys into turn rate, steering and
     * braking, derives targetSpeed from surface, racing line and road edges, applies motion, then
     * updates boosting, lap resets, edge effects, gears, steering bounds, skids and the camera
     * preset. After the race it only coasts to a stop in gear 1.
     */
    private void updatePhysics(int t) throws Exception {
        Entity.advanceQueue(t);
        if (Entity.effectTimer > 0) {
            Entity.effectTimer -= t;
        }
        if (GameScreen.isOver) {
            this.lateralOffset = 0;
            // Coasting after the finish; speed is floored at 0 and the target follows it so
            // applyMotion does not accelerate again.
            this.speed -= GameBase.fromFixed(113777 * t);
            if (this.speed < 0) {
                this.speed = 0;
            }
            this.targetSpeed = this.speed;
            Entity.gearIndex = 1;
            Entity.maxGear = 1;
            this.applyMotion(t, false);
            Entity.elapsed += t;
            if (!this.crashed) {
                this.motionState = 1;
            }
            GameScreen.hudRedrawBits |= 0x20;
            return;
        }
        // Grounded state before motion; groundedNow below is measured after applyMotion has moved
        // the car.
        int grounded = this.liftHeight == 0 ? 1 : 0;
        byte keyGearUp = GameBase.keyTimes[1];
        byte keyBrake = GameBase.keyTimes[2];
        byte keyLeft = GameBase.keyTimes[3];
        byte keyRight = GameBase.keyTimes[4];
        byte keyCamera = GameBase.keyTimes[6];
        if (!this.crashed && Entity.state != 5) {
            int cornerStep = this.computeCornering(t);
            // Left key: turnRate moves by cornerStep, four times as much when turning back from a
            // right heading, plus a term scaled by the segment curve and steering magnitude; the
            // result is kept in -256..256.
            if (keyLeft > 0) {
                if (Entity.steering > 0) {
                    Entity.steering--;
                }
                if (Entity.turnRate > 0) {
                    cornerStep <<= 2;
                }
                Entity.turnRate -= GameScreen.segmentCurves[this.segment] * 153 * GameBase.abs(Entity.steering) / 10 >> 8;
                Entity.turnRate -= cornerStep;
                if (GameScreen.weatherActive == 1) {
                    this.turnBias -= cornerStep / 4;
                }
                if (Entity.turnRate < -256) {
                    Entity.turnRate = -256;
                }
                if (GameScreen.curveOffset < -256) {
                    GameScreen.curveOffset = -256;
                }
                this.turnDirection = -1;
                if (this.turnBias < -256) {
                    this.turnBias = -256;
                }
            } else if (keyRight > 0) {
                if (Entity.steering < 0) {
                    Entity.steering++;
                }
                if (Entity.turnRate < 0) {
                    cornerStep <<= 2;
                }
                Entity.turnRate -= GameScreen.segmentCurves[this.segment] * 153 * GameBase.abs(Entity.steering) / 10 >> 8;
                Entity.turnRate += cornerStep;
                if (GameScreen.weatherActive == 1) {
                    this.turnBias += cornerStep / 4;
                }
                if (Entity.turnRate > 256) {
                    Entity.turnRate = 256;
                }
                if (GameScreen.curveOffset > 256) {
                    GameScreen.curveOffset = 256;
                }
                this.turnDirection = 1;
                if (this.turnBias > 256) {
                    this.turnBias = 256;
                }
            }
            // Steering beyond 2 either way adds extra turn; steering 6 adds half a cornerStep.
            if (Entity.steering < -2) {
                Entity.turnRate -= cornerStep * GameBase.abs(Entity.steering) / 12;
            } else if (Entity.steering > 2) {
                Entity.turnRate += cornerStep * GameBase.abs(Entity.steering) / 12;
            }
            // onTrack is cleared inside a window that is wider on the left: roadHalfWidth 500
            // gives -600..400.
            if (this.onTrack && this.position > -(GameScreen.roadHalfWidth + ((GameScreen.roadHalfWidth << 1) / 10)) && this.position < GameScreen.roadHalfWidth - ((GameScreen.roadHalfWidth << 1) / 10)) {
                this.onTrack = false;
            }
            this.applyForce(t);
            // Brake counts only when no slowdown or freeze is active; the first braking frame
            // starts resetTimer and plays a sound.
            if (keyBrake <= 0 || GameScreen.slowDownActive || Entity.freezeUntil != 0L) {
                this.motionState = 1;
            } else if (this.motionState != 0) {
                Entity.resetTimer = 3276;
                this.motionState = 0;
                GameScreen.playSound(2);
            }
            // In slowdown mode a negative brake key time shifts maxGear down and a negative
            // gear-up key time shifts it up, within 1..last gear.
            if (GameScreen.slowDownActive) {
                if (keyBrake < 0) {
                    if (Entity.maxGear > 1) {
                        Entity.maxGear--;
                    }
                } else if (keyGearUp < 0 && Entity.maxGear < this.gearSpeeds.length - 1) {
                    Entity.maxGear++;
                    Entity.shiftFlag = 1;
                }
            }
        }
        this.targetSpeed = this.computeTopSpeed();
        if (!this.onRacingLine) {
            // Off the racing line the car only reaches 90 percent of its top speed.
            this.targetSpeed = this.targetSpeed * 90 / 100;
        }

        if (this.edgeState != 0 && this.motionState != 0 && grounded != 0) {
            // Off-road penalty from the road colour table: half of it when partly over an edge,
            // all of it when fully off. Example: 40 leaves 80 or 60 percent.
            int i3 = GameScreen.roadColors[GameScreen.segmentColorIndex[this.segment] * 4 + 2];
            if (this.edgeState == 1) {
                this.targetSpeed = this.targetSpeed * (100 - i3 / 2) / 100;
            } else {
                this.targetSpeed = this.targetSpeed * (100 - i3) / 100;
            }
        }
        if (this.motionState > 0 && this.speed == 0) {
            Entity.resetTimer = 3276;
        }
        if (Entity.resetTimer > 0) {
            Entity.resetTimer -= t;
            if (this.motionState < 1 && this.speed < GameScreen.kmhToSpeed(50)) {
                Entity.resetTimer = 0;
            }
        }
        this.applyMotion(t, grounded != 0 && !this.crashed);
        // The player boosts the field once leading; the boost ends when falling to second on
        // difficulty 0, third on 1 or fourth on 2.
        if (this.raceIndex == 0 && !Entity.boosting) {
            Entity.boosting = true;
        } else if ((GameScreen.difficultyLevel == 0 && this.raceIndex > 0 || GameScreen.difficultyLevel == 1 && this.raceIndex > 1 || GameScreen.difficultyLevel == 2 && this.raceIndex > 2) && Entity.boosting) {
            Entity.boosting = false;
        }
        if (this.prevLap != this.lapCount) {
            GameScreen.hudRedrawBits |= 1;
            // On a new lap all 2 * segmentCount roadside cells are reset.
            for (int i3 = (GameScreen.segmentCount << 1) - 1; i3 >= 0; i3--) {
                GameScreen.cellOffsetX[i3] = 0;
                GameScreen.cellOffsetY[i3] = 0;
                GameScreen.cellTriggered[i3] = false;
            }
        }
        int groundedNow = this.liftHeight == 0 ? 1 : 0;
        if (this.speed > 0 && groundedNow != 0) {
            int anim;
            // Edge effects use priority 10, so barrier and steering effects at 9 replace them.
            if (this.edgeState == 2) {
                anim = 29;
                queueEffectAnim(anim, 2048, false, 10);
            } else if (this.edgeState == 1) {
                anim = this.edgeSide == 1 ? 27 : 28;
                queueEffectAnim(anim, 2048, false, 10);
            }
        }
        if (this.needsUpdate) {
            if (this.crashed) {
                if (this.liftHeight == 0) {
                }
            } else {
                // Shake and vibration strength follow engineRevs over 300, capped at 4096.
                int i3 = GameBase.toFixed(this.engineRevs) / 300;
                if (i3 > 4096) {
                    i3 = 4096;
                }
                GameScreen.startShake(819 + GameBase.fromFixed(1638 * i3), 0, 1, GameBase.fromFixed(6 * i3));
                if (GameScreen.effectsEnabled) {
                    GameBase.vibrate(819 + GameBase.fromFixed(1638 * i3));
                }
                int i4 = (this.position * 10) / GameScreen.roadHalfWidth;
                int i5 = GameScreen.innerSurface[this.segment];
                if (i4 < -GameScreen.innerSurfaceHalfWidth[this.segment] || i4 > GameScreen.innerSurfaceHalfWidth[this.segment]) {
                    i5 = GameScreen.outerSurface[this.segment];
                }
                if (this.edgeState != 0) {
                    i5 = GameScreen.roadColors[GameScreen.segmentColorIndex[this.segment] * 4 + 3];
                }
                if (i5 != 3 && GameScreen.splashFrames == 0) {
                    GameScreen.splashFrames = 6;
                }
            }
        }
        // The HUD speed is redrawn only when the speed changes in the coarser display units.
        if (GameBase.fromFixed(this.speed << 1) != GameBase.fromFixed(this.speed - this.speedChange << 1)) {
            GameScreen.hudRedrawBits |= 0x20;
        }
        // The player may use the shoulder but not go past roadHalfWidth plus shoulderWidth.
        if (this.position >= GameScreen.roadHalfWidth + GameScreen.shoulderWidth) {
            this.position = GameScreen.roadHalfWidth + GameScreen.shoulderWidth;
            if (Entity.turnRate > 0) {
            }
        } else if (this.position <= -(GameScreen.roadHalfWidth + GameScreen.shoulderWidth)) {
            this.position = -(GameScreen.roadHalfWidth + GameScreen.shoulderWidth);
        }
        int oldGear = Entity.gearIndex;
        // Shifts up while speed exceeds the current gear's limit and down while it is below the
        // previous one. Example: gearSpeeds 0, 300, 600, 900 and speed 650 move gear 1 to 3.
        while (Entity.gearIndex < this.gearSpeeds.length - 1 && this.speed > this.gearSpeeds[Entity.gearIndex]) {
            Entity.gearIndex++;
        }
        while (Entity.gearIndex > 1 && this.speed < this.gearSpeeds[Entity.gearIndex - 1]) {
            Entity.gearIndex--;
            queueEffectAnim(16 + Entity.steering, 409, false, 10);
        }
        if (oldGear != Entity.gearIndex) {
            GameScreen.hudRedrawBits |= 0x100;
            GameScreen.gearFlashFrames = 4;
        }
        // In slowdown mode maxGear falls with the gear when the gear drops two or more below it.
        if (GameScreen.slowDownActive && Entity.gearIndex < Entity.maxGear - 1) {
            Entity.maxGear = Entity.gearIndex;
        }
        if (groundedNow != 0 && this.needsUpdate) {
            resetSkids();
        }
        int displaySpeed = GameScreen.toDisplaySpeed(this.speed);

        // Saved before this frame's change so drawPlayer can detect a reversal.
        Entity.prevSteering = Entity.steering;
        int steerStep;
        // Steering moves faster while the view lags turnOffset: a gap of 25 steps by 3, 15 by 2.
        int offsetGap = Entity.turnOffset - GameScreen.viewXOffset;
        if (offsetGap > 20) {
            steerStep = 3;
        } else if (offsetGap > 10) {
            steerStep = 2;
        } else {
            steerStep = 1;
        }

        if (keyLeft <= 0) {
            if (keyRight <= 0) {
                // With no key, steering relaxes toward 0 by one on every other frame.
                if ((GameBase.frameCounter % 2) == 0) {
                    if (Entity.steering > 0) {
                        Entity.steering--;
                    } else if (Entity.steering < 0) {
                        Entity.steering++;
                    }
                }
            } else {
                Entity.steering += steerStep;
            }
        } else {
            Entity.steering -= steerStep;
        }

        if (Entity.steering > 10) {
            Entity.steering = 10;
        }
        if (Entity.steering < -10) {
            Entity.steering = -10;
        }
        // steering bounds drift toward limits that depend on the curve and the current speed
        if (GameScreen.segmentCurves[this.segment] == 0) {
            // Each band moves minSteer and maxSteerBound one step per frame toward a target pair;
            // on a straight at display speed 150 the targets are -5 and 5, so faster cars steer
            // less. A display speed of exactly 60 matches no band and leaves both bounds
            // unchanged.
            if (displaySpeed < 60) {
                if (Entity.minSteer < -7) {
                    Entity.minSteer++;
                } else if (Entity.minSteer > -7) {
                    Entity.minSteer--;
                }
                if (Entity.maxSteerBound > 7) {
                    Entity.maxSteerBound--;
                } else if (Entity.maxSteerBound < 7) {
                    Entity.maxSteerBound++;
                }
            } else if (displaySpeed > 60 && displaySpeed <= 120) {
                if (Entity.minSteer < -6) {
                    Entity.minSteer++;
                } else if (Entity.minSteer > -6) {
                    Entity.minSteer--;
                }
                if (Entity.maxSteerBound > 6) {
                    Entity.maxSteerBound--;
                } else if (Entity.maxSteerBound < 6) {
                    Entity.maxSteerBound++;
                }
            } else if (displaySpeed > 120 && displaySpeed <= 180) {
                if (Entity.minSteer < -5) {
                    Entity.minSteer++;
                } else if (Entity.minSteer > -5) {
                    Entity.minSteer--;
                }
                if (Entity.maxSteerBound > 5) {
                    Entity.maxSteerBound--;
                } else if (Entity.maxSteerBound < 5) {
                    Entity.maxSteerBound++;
                }
            } else if (displaySpeed > 180 && displaySpeed <= 230) {
                if (Entity.minSteer < -4) {
                    Entity.minSteer++;
                } else if (Entity.minSteer > -4) {
                    Entity.minSteer--;
                }
                if (Entity.maxSteerBound > 4) {
                    Entity.maxSteerBound--;
                } else if (Entity.maxSteerBound < 4) {
                    Entity.maxSteerBound++;
                }
            } else if (displaySpeed > 230 && displaySpeed <= 280) {
                if (Entity.minSteer < -3) {
                    Entity.minSteer++;
                } else if (Entity.minSteer > -3) {
                    Entity.minSteer--;
                }
                if (Entity.maxSteerBound > 3) {
                    Entity.maxSteerBound--;
                } else if (Entity.maxSteerBound < 3) {
                    Entity.maxSteerBound++;
                }
            } else if (displaySpeed > 280) {
                if (Entity.minSteer < -2) {
                    Entity.minSteer++;
                } else if (Entity.minSteer > -2) {
                    Entity.minSteer--;
                }
                if (Entity.maxSteerBound > 2) {
                    Entity.maxSteerBound--;
                } else if (Entity.maxSteerBound < 2) {
                    Entity.maxSteerBound++;
                }
            }
        } else if (GameScreen.segmentCurves[this.segment] < 0) {
            // On left curves the allowed range shifts toward positive steering as speed rises,
            // reaching 2..10 above 250.
            if (displaySpeed < 60) {
                if (Entity.minSteer < -6) {
                    Entity.minSteer++;
                } else if (Entity.minSteer > -6) {
                    Entity.minSteer--;
                }
                if (Entity.maxSteerBound > 6) {
                    Entity.maxSteerBound--;
                } else if (Entity.maxSteerBound < 6) {
                    Entity.maxSteerBound++;
                }
            } else if (displaySpeed > 60 && displaySpeed <= 120) {
                if (Entity.minSteer < -4) {
                    Entity.minSteer++;
                } else if (Entity.minSteer > -4) {
                    Entity.minSteer--;
                }
                if (Entity.maxSteerBound > 7) {
                    Entity.maxSteerBound--;
                } else if (Entity.maxSteerBound < 7) {
                    Entity.maxSteerBound++;
                }
            } else if (displaySpeed > 120 && displaySpeed <= 180) {
                if (Entity.minSteer < -2) {
                    Entity.minSteer++;
                } else if (Entity.minSteer > -2) {
                    Entity.minSteer--;
                }
                if (Entity.maxSteerBound > 7) {
                    Entity.maxSteerBound--;
                } else if (Entity.maxSteerBound < 7) {
                    Entity.maxSteerBound++;
                }
            } else if (displaySpeed > 180 && displaySpeed <= 220) {
                if (Entity.minSteer < 0) {
                    Entity.minSteer++;
                } else if (Entity.minSteer > 0) {
                    Entity.minSteer--;
                }
                if (Entity.maxSteerBound > 8) {
                    Entity.maxSteerBound--;
                } else if (Entity.maxSteerBound < 8) {
                    Entity.maxSteerBound++;
                }
            } else if (displaySpeed > 220 && displaySpeed <= 250) {
                if (Entity.minSteer < 1) {
                    Entity.minSteer++;
                } else if (Entity.minSteer > 1) {
                    Entity.minSteer--;
                }
                if (Entity.maxSteerBound > 9) {
                    Entity.maxSteerBound--;
                } else if (Entity.maxSteerBound < 9) {
                    Entity.maxSteerBound++;
                }
            } else if (displaySpeed > 250) {
                if (Entity.minSteer < 2) {
                    Entity.minSteer++;
                } else if (Entity.minSteer > 2) {
                    Entity.minSteer--;
                }
                if (Entity.maxSteerBound > 10) {
                    Entity.maxSteerBound--;
                } else if (Entity.maxSteerBound < 10) {
                    Entity.maxSteerBound++;
                }
            }
        } else if (GameScreen.segmentCurves[this.segment] > 0) {
            // On right curves it shifts toward negative steering, reaching -10..-2 above 250.
            if (displaySpeed < 60) {
                if (Entity.minSteer < -6) {
                    Entity.minSteer++;
                } else if (Entity.minSteer > -6) {
                    Entity.minSteer--;
                }
                if (Entity.maxSteerBound > 6) {
                    Entity.maxSteerBound--;
                } else if (Entity.maxSteerBound < 6) {
                    Entity.maxSteerBound++;
                }
            } else if (displaySpeed > 60 && displaySpeed <= 120) {
                if (Entity.minSteer < -7) {
                    Entity.minSteer++;
                } else if (Entity.minSteer > -7) {
                    Entity.minSteer--;
                }
                if (Entity.maxSteerBound > 4) {
                    Entity.maxSteerBound--;
                } else if (Entity.maxSteerBound < 4) {
                    Entity.maxSteerBound++;
                }
            } else if (displaySpeed > 120 && displaySpeed <= 180) {
                if (Entity.minSteer < -7) {
                    Entity.minSteer++;
                } else if (Entity.minSteer > -7) {
                    Entity.minSteer--;
                }
                if (Entity.maxSteerBound > 2) {
                    Entity.maxSteerBound--;
                } else if (Entity.maxSteerBound < 2) {
                    Entity.maxSteerBound++;
                }
            } else if (displaySpeed > 180 && displaySpeed <= 220) {
                if (Entity.minSteer < -8) {
                    Entity.minSteer++;
                } else if (Entity.minSteer > -8) {
                    Entity.minSteer--;
                }
                if (Entity.maxSteerBound > 0) {
                    Entity.maxSteerBound--;
                } else if (Entity.maxSteerBound < 0) {
                    Entity.maxSteerBound++;
                }
            } else if (displaySpeed > 220 && displaySpeed <= 250) {
                if (Entity.minSteer < -9) {
                    Entity.minSteer++;
                } else if (Entity.minSteer > -9) {
                    Entity.minSteer--;
                }
                if (Entity.maxSteerBound > -1) {
                    Entity.maxSteerBound--;
                } else if (Entity.maxSteerBound < -1) {
                    Entity.maxSteerBound++;
                }
            } else if (displaySpeed > 250) {
                if (Entity.minSteer < -10) {
                    Entity.minSteer++;
                } else if (Entity.minSteer > -10) {
                    Entity.minSteer--;
                }
                if (Entity.maxSteerBound > -2) {
                    Entity.maxSteerBound--;
                } else if (Entity.maxSteerBound < -2) {
                    Entity.maxSteerBound++;
                }
            }
        }
        if (Entity.steering < Entity.minSteer) {
            Entity.steering = (byte) Entity.minSteer;
        } else if (Entity.steering > Entity.maxSteerBound) {
            Entity.steering = (byte) Entity.maxSteerBound;
        }
        // Near full lock, effect 4 or 5 is queued with priority 9.
        if (Entity.steering >= Entity.steerLimit - 1) {
            queueEffectAnim(4, 819, false, 9);
        } else if (Entity.steering <= -Entity.steerLimit + 1) {
            queueEffectAnim(5, 819, false, 9);
        }
        // In the air without a splash, skids are cleared. On surface 3 skids appear only shortly
        // after braking starts or when steering is centred and the target is under half the speed;
        // other surfaces always leave marks.
        if (groundedNow == 0 && GameScreen.splashFrames <= 0) {
            resetSkids();
        } else {
            int i4 = (this.position * 10) / GameScreen.roadHalfWidth;
            int i5 = GameScreen.innerSurface[this.segment];
            if (i4 < -GameScreen.innerSurfaceHalfWidth[this.segment] || i4 > GameScreen.innerSurfaceHalfWidth[this.segment]) {
                i5 = GameScreen.outerSurface[this.segment];
            }
            if (this.edgeState != 0) {
                i5 = GameScreen.roadColors[GameScreen.segmentColorIndex[this.segment] * 4 + 3];
            }
            if (i5 == 3 && groundedNow != 0) {
                this.updateSkids(t, 2048, 1, Entity.resetTimer > 2867 || (Entity.steering == 0 && this.targetSpeed < this.speed >> 1));
            } else {
                this.updateSkids(t, 2048, 1, true);
            }
        }
        // A negative camera key time switches presets: the far view when crashed or unlocked, the
        // near view otherwise.
        if (keyCamera < 0 && GameScreen.currentState != 56) {
            if (this.crashed || !GameScreen.cameraLocked) {
                GameScreen.baseHorizonY = 110;
                GameScreen.focalLength = 130;
                GameScreen.eyeHeight = 341;
                GameScreen.cameraBack = 512;
                GameScreen.cameraDistance = 220;
                GameScreen.viewXOffset = 0;
            } else {
                GameScreen.baseHorizonY = 130;
                GameScreen.focalLength = 200;
                GameScreen.eyeHeight = 102;
                GameScreen.cameraBack = 512;
            }
        }
        if (this.speed != 0) {
            smoothOffset();
        }
    }

    /**
     * Every time shakeCountdown runs out, picks a new shake from the speed as a percent of
     * speedCap: up to 10 percent stops shaking, up to 40 is band 0, up to 70 band 1, higher band
     * 2. Example: 550 of 1000 is 55 percent, band 1. speedCap must be non-zero.
     */
    public final void tickRoadShake(int stepTime) {
        Entity.shakeCountdown -= stepTime;
        if (this.edgeState != 0) {
            Entity.shakeCountdown -= stepTime;
        }
        if (Entity.shakeCountdown <= 0) {
            int speedPercent = (this.speed * 100) / this.speedCap;
            int speedBand = 0;
            if (speedPercent > 10) {
                if (speedPercent <= 40) {
                    speedBand = 0;
                } else if (speedPercent <= 70) {
                    speedBand = 1;
                } else {
                    speedBand = 2;
                }
                Entity.shakeCountdown += GameScreen.shakeIntervals[0][speedBand];
                Entity.shakeOffset = GameBase.random(-GameScreen.shakeAmplitudes[speedBand], GameScreen.shakeAmplitudes[speedBand] + 1);
                if (GameScreen.cameraLocked) {
                    Entity.lateralTarget = GameBase.random(-GameScreen.shakeAmplitudes[speedBand], GameScreen.shakeAmplitudes[speedBand] + 1);
                    return;
                }
            } else {
                Entity.shakeOffset = 0;
                Entity.lateralTarget = 0;
            }
        }
    }

    /**
     * Adds the cornering step to turnOffset in turnDirection, kept in -256..256. turnDirection is
     * set only by the steering keys and not cleared, so the offset keeps growing in the last
     * direction pressed while moving; returning first also keeps cornerStep non-zero for the
     * division below.
     */
    private void applyForce(int stepTime) {
        int cornerStep = this.computeCornering(stepTime);
        int i = this.turnDirection * cornerStep;
        if (i == 0 || this.speed == 0) {
            return;
        }

        int ratio = GameBase.fromFixed(GameBase.toFixed(325 * GameBase.fixedMul(this.speed, GameScreen.gripFactor)) / cornerStep);
        if (ratio != 0) {
            GameBase.fixedDiv(GameBase.fixedMul(this.speed, this.speed), ratio);
        }

        int i2 = this.turnDirection * GameScreen.lerp(cornerStep, 0, 0);
        if (i2 == 0) {
            Entity.resetTimer = 3276;
        }

        Entity.turnOffset += i2;

        if (Entity.turnOffset > 256) {
            Entity.turnOffset = 256;
        }

        if (Entity.turnOffset < -256) {
            Entity.turnOffset = -256;
        }
    }

    /**
     * Power scaled by how far a third of the speed is below the top gear speed. Example: power
     * 300, top 900 and speed 600 give 300 * 700 / 900 = 233.
     */
    private int computeAcceleration() {
        return (this.power * (this.gearSpeeds[this.gearSpeeds.length - 1] - this.speed / 3)) / this.gearSpeeds[this.gearSpeeds.length - 1];
    }

    /**
     * Drag percentage by surface (10, 20, 30 or 0, plus 20 in weather) reduces baseForce, slope
     * angle adds 4 percent per unit, keys 7 or 9 quarter it, and the result is halved. Example:
     * baseForce 400, surface 1, angle 5 give 320, then 384, then 192.
     */
    private int computeDrag() {
        int i = (this.position * 10) / GameScreen.roadHalfWidth;
        int i2 = GameScreen.innerSurface[this.segment];
        if (i < -GameScreen.innerSurfaceHalfWidth[this.segment] || i > GameScreen.innerSurfaceHalfWidth[this.segment]) {
            i2 = GameScreen.outerSurface[this.segment];
        }
        int i3 = 0;
        switch (i2) {
            case 0:
                i3 = 10;
                break;
            case 1:
                i3 = 20;
                break;
            case 2:
                i3 = 30;
                break;
            case 3:
                i3 = 0;
                break;
            default:
                break;
        }
        if (GameScreen.weatherActive == 1) {
            i3 += 20;
        }
        int i8 = GameBase.angleOf(GameScreen.segmentPitches[this.segment]);
        int i9 = (this.baseForce * (100 - i3)) / 100;
        i9 = (i9 * (100 + (i8 * 4))) / 100;
        if (GameBase.keyTimes[7] > 0 || GameBase.keyTimes[9] > 0) {
            i9 >>= 2;
        }
        return (i9 >> 1);
    }

    /**
     * Top speed is 0 when braking; otherwise speedCap less 10 percent on surfaces 1 and 2, then
     * less the curve angle as a percentage. Example: speedCap 1000 on surface 1 with angle 10
     * gives 810.
     */
    private int computeTopSpeed() {
        int i = (this.position * 10) / GameScreen.roadHalfWidth;
        int i2 = GameScreen.innerSurface[this.segment];
        if (i < -GameScreen.innerSurfaceHalfWidth[this.segment] || i > GameScreen.innerSurfaceHalfWidth[this.segment]) {
            i2 = GameScreen.outerSurface[this.segment];
        }
        int i6 = 0;
        switch (i2) {
            case 0:
                i6 = 0;
                break;
            case 1:
                i6 = 10;
                break;
            case 2:
                i6 = 10;
                break;
            case 3:
                i6 = 0;
                break;
            default:
                break;
        }
        int i7 = 0;
        if (this.motionState > 0) {
            i7 = this.speedCap;
        }
        return (i7 * (100 - i6)) / 100 * (100 - GameBase.abs(GameBase.angleOf(GameScreen.segmentCurves[this.segment] * 2))) / 100;
    }

    /**
     * Turn step for this frame from a base angle of 11, 10 percent smaller in weather, times the
     * step time and halved.
     */
    private int computeCornering(int updateTime) {
        int i2 = 0;
        int i3 = (this.position * 10) / GameScreen.roadHalfWidth;
        int i4 = GameScreen.innerSurface[this.segment];
        if (i3 < -GameScreen.innerSurfaceHalfWidth[this.segment] || i3 > GameScreen.innerSurfaceHalfWidth[this.segment]) {
            i4 = GameScreen.outerSurface[this.segment];
        }

        switch (i4) {
            case 0:
                i2 = 0;
                break;
            case 1:
                i2 = 0;
                break;
            case 2:
                i2 = 0;
                break;
            case 3:
                i2 = 0;
                break;
            default:
                break;
        }

        if (GameScreen.weatherActive == 1) {
            i2 += 10;
        }

        int cornerStep = GameBase.toAngle(11) * (100 - i2) / 100 << 1;

        return GameBase.fixedMul(cornerStep, updateTime) >> 1;
    }

    /**
     * Distance along the race in progress units counting laps, positive when this entity is ahead.
     */
    public final int projectDistance(Entity otherRider) {
        return Entity.packPosition(this.lapCount, this.segment, this.segmentProgress, otherRider.lapCount, otherRider.segment, otherRider.segmentProgress);
    }

    /**
     * Example: same lap, segments 5 and 3, progress 100 and 900 give 2048 + 100 - 900 = 1248.
     */
    private static int packPosition(int lap1, int seg1, int progress1, int lap2, int seg2, int progress2) {
        return ((((lap1 - lap2) * GameScreen.segmentCount + (seg1 - seg2)) << 10) + progress1 - progress2);
    }

    /**
     * Like packPosition but ignores laps and takes the shorter way across the finish line.
     * Example: 100 segments, segA 2 and segB 98 give a gap of 4, not -96.
     */
    private static int segmentDelta(int segA, int progressA, int segB, int progressB) {
        int segGap = segA - segB;
        if (Math.abs(segGap) > GameScreen.segmentCount >> 1) {
            if (segGap > 0) {
                segGap -= GameScreen.segmentCount;
            } else {
                segGap += GameScreen.segmentCount;
            }
        }
        return (segGap << 10) + progressA - progressB;
    }

    /**
     * Moves along the track by advanceDistance progress units, 1024 per segment, in either
     * direction. For the player on a curve, the distance is rescaled by lateral position relative
     * to the curve and part of it turns turnRate and curveOffset toward the curve, both kept in
     * -256..256. Crossing segment boundaries updates the player's sky and pitch totals; crossing
     * the finish line adds a lap, up to 9, with lap sounds and best-lap messages for the player.
     */
    public final void advance(int advanceDistance) {
        if (this.type == 0 && GameScreen.segmentCurves[this.segment] != 0) {
            int i2 = GameBase.abs(GameScreen.segmentCurves[this.segment]);

            int i4 = GameBase.fromFixed(GameBase.toFixed((1024 - advanceDistance) * i2) / 1024);
            if (i4 != i2) {
                i2 -= i4;
            }

            int i3 = 325 * advanceDistance / i2;

            int i5 = GameScreen.segmentCurves[this.segment] > 0 ? this.position : -this.position;

            int i6 = GameBase.toFixed(325 * advanceDistance) / (i3 + i5);
            int i7 = i3 * i6 / 325;

            advanceDistance = GameBase.fromFixed(i7);
            Entity.turnRate += GameBase.fromFixed(i6) * (GameScreen.segmentCurves[this.segment] < 0 ? -1 : 1);
            GameScreen.curveOffset += GameBase.fromFixed(i6) * (GameScreen.segmentCurves[this.segment] < 0 ? -1 : 1);

            if (Entity.turnRate < -256) {
                Entity.turnRate = -256;
            }
            if (Entity.turnRate > 256) {
                Entity.turnRate = 256;
            }
            if (GameScreen.curveOffset < -256) {
                GameScreen.curveOffset = -256;
            }
            if (GameScreen.curveOffset > 256) {
                GameScreen.curveOffset = 256;
            }
        }

        this.segmentProgress += advanceDistance;
        while (this.segmentProgress >= 1024) {
            if (this.type == 0) {
                GameScreen.skyScrollBase += GameScreen.segmentCurves[this.segment];
                GameScreen.pitchTotal += GameScreen.segmentPitches[this.segment];
            }
            this.segmentProgress -= 1024;
            this.segment++;
            if (this.segment == GameScreen.segmentCount) {
                if (this.type == 0) {
                    // The last-lap sound plays when the finished lap number is one below the
                    // limit.
                    if (this.lapCount == 0 || this.lapCount != GameScreen.lapLimit - 1) {
                        GameScreen.playSound(1);
                    } else {
                        GameScreen.playSound(9);
                    }
                }

                if (this.lapCount <= 8) {
                    this.lapCount++;
                    if (this.type == 0) {
                        if (this.lapCount > 1) {
                            // After the increment, lapTimes[lapCount - 1] holds the lap just
                            // finished.
                            GameScreen.bestLapTime = GameBase.minOf(GameScreen.bestLapTime, GameScreen.lapTimes[this.lapCount - 1]);
                        }
                        if (GameScreen.bestLapTime < GameScreen.bestLapTimes[toIndex(GameScreen.raceSelection[1])] && GameScreen.mode != 2 && GameScreen.mode != 3) {
                            GameScreen.messageId = 53;
                            GameScreen.messageEndTime = System.currentTimeMillis() + 2000L;
                            GameScreen.bestLapTimes[toIndex(GameScreen.raceSelection[1])] = GameScreen.bestLapTime;
                        } else if (this.lapCount == 3) {
                            GameScreen.messageId = 64;
                            GameScreen.messageEndTime = System.currentTimeMillis() + 2000L;
                        } else {
                            GameScreen.messageId = 0;
                        }
                    }
                }
                this.segment = 0;
            }
        }
        // Moving backward over the line wraps to the last segment and takes a lap off.
        while (this.segmentProgress < 0) {
            if (this.type == 0) {
                GameScreen.skyScrollBase -= GameScreen.segmentCurves[this.segment];
                GameScreen.pitchTotal -= GameScreen.segmentPitches[this.segment];
            }
            this.segmentProgress += 1024;
            this.segment--;
            if (this.segment < 0) {
                this.segment = GameScreen.segmentCount - 1;
                this.lapCount--;
            }
        }
    }

    /**
     * Advances one entity by one step. Previous placement is saved first so collision code can
     * sweep from it. Unless a collision is still active, speed moves toward targetSpeed: down by
     * drag when above, up by lerp with the acceleration rate when below, or coasting on drag when
     * the target is 0. The player then drifts outward on curves, is pulled onto the racing line,
     * moves sideways by sin(heading) and forward by cos(heading); opponents only move forward.
     * Edge state is refreshed last.
     */
    private void applyMotion(int stepTime, boolean drift) throws Exception {
        this.prevPosition = this.position;
        this.prevProgress = this.segmentProgress;
        this.prevSegment = this.segment;
        this.prevLap = this.lapCount;
        if (!this.hasCollided) {
            int drag = this.computeDrag();
            int accel = this.computeAcceleration();
            if (this.type == 0 && this.onRacingLine) {
                // On the racing line the player accelerates twice as hard.
                accel = accel * 200 / 100;
            }
            if (this.targetSpeed == 0) {
                this.speedChange = -GameBase.fromFixed(drag * stepTime);
                this.speed += this.speedChange;
                if (this.speed < 0) {
                    this.speed = 0;
                }
                // With keys 7 or 9 held, coasting stops at 60 km/h when the speed drops through it
                // this step.
                if ((GameBase.keyTimes[7] > 0 || GameBase.keyTimes[9] > 0) && this.speed - this.speedChange >= GameScreen.kmhToSpeed(60) && this.speed < GameScreen.kmhToSpeed(60)) {
                    this.speed = GameScreen.kmhToSpeed(60);
                }
            } else {
                if (this.targetSpeed < this.speed) {
                    this.speed -= GameBase.fromFixed(drag * stepTime);
                    if (this.speed < this.targetSpeed) {
                        this.speed = this.targetSpeed;
                    }
                } else {
                    int rate = accel;
                    if (GameScreen.slowDownActive) {
                        // Gear ceiling is 1.0625 times the gear speed of maxGear, since 69632000 /
                        // 65536000 = 1.0625; gear speed 800 gives 850. Each gear below maxGear
                        // halves the rate.
                        int gearTop = (int) ((long) this.gearSpeeds[Entity.maxGear] * (77824000 - 8192000) / (73728000 - 8192000));
                        if (this.speed >= gearTop) {
                            this.targetSpeed = gearTop;
                            rate = drag >> 2;
                        } else if (Entity.maxGear != Entity.gearIndex) {
                            rate /= 1 << Math.abs(Entity.gearIndex - Entity.maxGear);
                        }
                    }
                    this.speedChange = this.speed;
                    if (this.targetSpeed < this.speed) {
                        this.speed -= GameBase.fromFixed(rate * stepTime);
                        if (this.speed < this.targetSpeed) {
                            this.speed = this.targetSpeed;
                        }
                    } else {
                        this.speed = GameScreen.lerp(this.speed, this.targetSpeed, GameBase.fixedMul(stepTime, rate));
                    }
                }
                this.speedChange = this.speed - this.speedChange;
                // A small constant gain is added after speedChange is recorded, so it does not
                // show in speedChange.
                this.speed += GameBase.fromFixed(2000 * stepTime);
            }
        }
        int currentSpeed = this.speed;

        if (drift) {
            // Drift grows with the curve and the speed and is scaled per difficulty by DRIFT_SCALE
            // over 50; the shift is kept in carOffset for the collision code.
            int curve = GameBase.toFixed(GameScreen.segmentCurves[this.segment]) / 386;
            int grip = GameBase.fixedMul(3300, GameBase.toFixed(currentSpeed) / 136533);
            int push = GameBase.fixedMul(grip, curve);
            int shift = GameBase.fromFixed(push * stepTime * GameTables.DRIFT_SCALE[GameScreen.difficultyLevel] / 50);
            this.position += shift;
            Entity.carOffset = shift;
        }
        int heading = Entity.turnRate + this.turnBias;
        if (this.type == 0) {
            int lineStart = GameScreen.laneOffsets[this.segment][0];
            // Racing line x interpolated across the segment. Example: offsets 100 and 300 at
            // progress 512 give 200.
            int lineX = lineStart + (GameScreen.laneOffsets[(this.segment + 1) % GameScreen.segmentCount][0] - GameScreen.laneOffsets[this.segment][0]) * this.segmentProgress / 1024;
            int lineDelta = lineX - this.position;
            if (!this.onRacingLine) {
                // Within 150 of the line the player joins it with a small jolt; beyond 150 it
                // leaves it.
                if (Math.abs(lineDelta) < 150) {
                    this.onRacingLine = true;
                    Entity.shakeOffset = -2;
                }
            } else if (Math.abs(lineDelta) > 150) {
                this.onRacingLine = false;
            }
            // The pull toward the line grows the closer the car is and is divided per difficulty
            // by LINE_PULL_DIVISOR.
            int closeness = (GameScreen.roadHalfWidth << 1) - Math.abs(lineDelta);
            int scaledCloseness = closeness * 100 / GameTables.LINE_PULL_DIVISOR[GameScreen.difficultyLevel];
            int pull = GameBase.toFixed(scaledCloseness) / ((GameScreen.roadHalfWidth << 1) * 10);
            if (this.onRacingLine) {
                heading += GameScreen.lerp(0, lineDelta, pull);
            }
            this.travelStep = GameBase.fixedMul(currentSpeed, stepTime) / 40;
            int sideStep = GameBase.fixedMul(GameBase.sin(heading), this.travelStep) * ((GameScreen.roadHalfWidth << 1) / 1024);
            int halfStep = sideStep >> 1;
            // Sideways motion doubles fully off road, grows by half near the outer edge on the
            // curve side, halves on straights and is quartered when steering into the curve.
            if (this.edgeState == 2) {
                sideStep += sideStep;
            } else if (GameScreen.segmentCurves[this.segment] < 0 && this.position < -(GameScreen.roadHalfWidth - GameScreen.laneWidth * 2) || GameScreen.segmentCurves[this.segment] > 0 && this.position > GameScreen.roadHalfWidth - GameScreen.laneWidth * 2) {
                sideStep += halfStep;
            } else if (GameScreen.segmentCurves[this.segment] == 0) {
                sideStep = halfStep;
            }
            if (GameBase.keyTimes[3] > 0 && GameScreen.segmentCurves[this.segment] < 0 || GameBase.keyTimes[4] > 0 && GameScreen.segmentCurves[this.segment] > 0) {
                sideStep >>= 2;
            }
            this.position += sideStep;
            // Negative headings are shifted by 2048 before the cosine.
            this.advance(GameBase.fromFixed(GameBase.cos(heading < 0 ? heading + 2048 : heading) * this.travelStep));
        } else {
            this.travelStep = GameBase.fixedMul(currentSpeed, stepTime) / 40;
            this.advance(this.travelStep);
        }
        this.needsUpdate = false;
        this.updateEdgeState();
    }

    private static int leftEdge() {
        return -GameScreen.roadHalfWidth;
    }

    private static int rightEdge() {
        return GameScreen.roadHalfWidth;
    }

    /**
     * Sets edgeState and edgeSide from the body against the road edges. Example: half width 60,
     * roadHalfWidth 500: position -470 overlaps the left edge (state 1), position -600 is fully
     * off (state 2). The right test runs last and wins if both apply; fully off adds frameDelta to
     * offRoadTime unless crashed.
     */
    private void updateEdgeState() {
        this.edgeState = 0;
        int ownLeft = this.position - Entity.dimensions[9];
        int ownRight = this.position + Entity.dimensions[9];
        int roadLeft = leftEdge();

        if (ownLeft < roadLeft) {
            this.edgeSide = 1;
            if (ownRight < roadLeft) {
                this.edgeState = 2;
            } else {
                this.edgeState = 1;
            }
        }
        int roadRight = rightEdge();
        if (ownRight > roadRight) {
            this.edgeSide = 2;
            if (ownLeft > roadRight) {
                this.edgeState = 2;
            } else {
                this.edgeState = 1;
            }
        }
        if (this.edgeState == 2) {
            if (this.crashed) {
                return;
            }
            GameScreen.offRoadTime += GameBase.frameDelta;
        }
    }

    /**
     * When crashed, counts collisionTimer down to 0. The player eases speed and offset to 0 and
     * requests respawn once slow, centred, grounded and done. Opponents are held below 28/32 of
     * the player's speed less 5 km/h and recover once more than one segment behind. Otherwise
     * hasCollided is cleared on the first call after the timer runs out.
     */
    public final void updateCrash(int time) throws Exception {
        if (this.crashed) {
            if (this.collisionTimer > time) {
                this.collisionTimer -= time;
            } else {
                this.collisionTimer = 0;
            }

            if (this.type == 0) {
                this.speed = GameScreen.lerp(this.speed, 0, (time * 3) >> 1);
                this.lateralOffset = GameScreen.lerp(this.lateralOffset, 0, (time * 3) >> 1);
                if (this.speed < GameScreen.kmhToSpeed(10) && (Math.abs(this.lateralOffset) < 50) && (this.liftHeight == 0) && (this.collisionTimer == 0) && !GameScreen.isOver) {
                    GameScreen.respawnDelay = 819;
                    GameScreen.requestState(57, 54);
                    return;
                }
            } else if (!GameScreen.isOver) {
                int i3;
                // Example: player speed 1000 caps an opponent at 875 less 5 km/h.
                if ((i3 = (GameScreen.player.speed * 28 >> 5) - GameScreen.kmhToSpeed(5)) < this.speed) {
                    this.speed = i3;
                }

                if (this.speed <= 0) {
                    this.speed = 0;
                    this.lateralOffset = 0;
                }
                if (this.projectDistance(GameScreen.player) < -1024) {
                    this.hasCollided = false;
                    this.crashed = false;
                    return;
                }
            }
        } else {
            if (this.collisionTimer > 0) {
                this.collisionTimer -= time;
                return;
            }
            if (this.collisionTimer <= 0) {
                this.hasCollided = false;
            }
        }
    }
}
