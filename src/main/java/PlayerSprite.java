/*
 * Sprite for the player and for the enemies of a stage; the behaviour,
 * hitbox and drawing depend on {@code type}.
 */
public final class PlayerSprite extends GameConstants {

    public static final byte STATE_SPAWN = 0;
    public static final byte STATE_WALK  = 2;
    public static final byte STATE_JUMP  = 3;
    public static final byte STATE_FALL  = 4;
    public static final byte STATE_LAND  = 5;
    public static final byte STATE_HURT  = 6;
    public static final byte STATE_ENTER = 8;
    public static final byte STATE_DEAD  = 9;
    public static final byte STATE_IDLE  = 10;
    public static final byte STATE_SHOOT = 11;
    public static final byte STATE_CLIMB = 12;
    public static final byte STATE_RUN   = 13;
    public static final byte STATE_CROUCH= 14;
    public static final byte STATE_PUSH  = 7;
    public static final byte STATE_TURN  = 12;
    public static final byte STATE_SLIDE = 5;

    /**
     * Shared by every sprite because it is static; each constructor call overwrites it, so all
     * instances use the stage passed most recently.
     */
    public static GameStage game;
    /**
     * Static, so there is one flag for all sprites: every moveBy call sets it, and the player's
     * idle and skill states clear it just before their own moveBy call.
     */
    public static boolean moving = false;
    public byte category;
    public byte nextState;
    public byte variant;
    /**
     * Counts down by one in each update while above zero. While it is nonzero, takeHit and
     * receiveRangedHit ignore hits, the player blinks in draw and an enemy shows its health bar.
     * Hits set it to 4 (15 in receiveDamage), and finished hurt states set it to 2.
     */
    byte hitStopTicks;
    /**
     * When true, the player's keyPressed ignores all input; the player's death path sets it.
     */
    boolean locked = false;
    /**
     * Selects the row in the type's frame table for drawing and in its hitbox offset table, so it
     * must stay below the row count of whichever table updateHitbox picks for this type.
     */
    byte frameIndex;
    /**
     * Whether the player's jump and fall states also move 7 pixels per tick sideways; direction
     * presses in the air set it and key releases clear it.
     */
    boolean jumpMoving = true;
    /**
     * Set by moveBy to -1 on a rising slope, 1 on a falling slope and 0 otherwise.
     */
    byte slopeDir = 0;
    /**
     * Raised inside moveBy when the sprite drops freely or hits a ceiling, and consumed at the end
     * of the same call, where it turns the sprite to state 15 unless it ended up on a slope.
     */
    boolean stateChangedFlag = false;
    /**
     * True while a direction key is down; setState uses it to turn a requested idle state 9 into
     * walking.
     */
    boolean directionHeld;
    int auxTimer;
    int auxCounter;
    /**
     * Per-tick tables rebuilt by the state handlers and cleared at the start of every update.
     */
    byte[] offsetsX = null;
    byte[] offsetsY = null;
    byte[] frameList = null;
    /**
     * Tick at which the player's attack state 10 stops; keyPressed raises it from 3 to 7 to 15 on
     * repeated fire presses.
     */
    byte comboLimit;
    /**
     * Lets moveBy skip tile collision and move freely; keyPressed then uses state 21 with
     * moveDirection for every direction.
     */
    boolean flying;
    /**
     * Source rectangles as x, y, width, height; setFrameBoxHitbox reads the width column from the
     * first table for frames 0 to 4 and from the second for frames 5 and up.
     */
    static byte[][] frameBoxesA = {{0, 0, 62, 68}, {61, 11, 72, 57}, {0, 68, 71, 56}, {0, 125, 66, 61}, {72, 68, 61, 89}};
    static byte[][] frameBoxesB = {{0, 0, 81, 90}, {81, 0, 61, 89}, {0, 90, 58, 104}, {58, 89, 75, 81}};
    /**
     * Which skill key 57 casts: 0 starts state 11, 1 starts state 12, 2 runs the helper setup.
     */
    int skillIndex = 0;
    /**
     * Facing restored by setState when it converts an idle request into walking.
     */
    boolean heldFacingLeft;
    /**
     * Slots hold the currently held left key, right key and skill key; -999 marks a free slot,
     * which keyReleased restores on release.
     */
    int[] heldKeys = {-999, -999, -999};
    /**
     * Highest value skillIndex reaches before wrapping to 0; while it is 0 the skill key leaves
     * skillIndex at 0.
     */
    static byte maxCycle = 0;
    /**
     * Set by takeHitPassive on a lethal hit; spawnLandingEffect then starts the death state on the
     * next landing instead of showing landing dust.
     */
    boolean killed = false;
    int auxX;
    int auxY;
    int auxWidth;
    int auxHeight;
    int auxFrame;
    int auxState;
    int auxValue;
    int auxSpeed;
    int auxDelay;
    boolean waiting;
    /**
     * Item given by dropLoot: a value above 51 is dropped as that item every time, while -1 or any
     * value up to 51 falls back to a random drop.
     */
    int dropItem = -1;
    /**
     * Incremented on each call of checkEnemyContact and bounceOff while the sprite is alive.
     */
    int aiTicks;
    /**
     * Cleared when the enemy starts an attack and set again while it patrols right or turns right,
     * so it starts at most one attack per pass.
     */
    boolean canAttack;
    /**
     * Ticks an enemy stands still in state 42; init and each end of a pause redraw it from
     * game.randomBetween(15, 25).
     */
    int randomDelay = 20;

    public PlayerSprite(GameStage stage) {
        game = stage;
    }

    /**
     * Restarts the player: it stores 9 in both state and nextState so the next update does not
     * restart the timer, and it recomputes stats before refilling hp and mp so the refill uses the
     * new maxima. The start height is 168, or 96 on stage 16; homeY keeps that height and the draw
     * position is primed from it.
     */
    public void reset(int stageId) {
        if (keyCheck15 != Guard.keys[15]) return;
        nextState = 9;
        state = 9;
        stateTimer = 0;
        hitStopTicks = 0;
        killed = false;
        directionHeld = false;
        type = 0;
        posX = 10;
        facingLeft = false;
        GameStage.gameCore.recomputeStats();
        hp = maxHp;
        mp = maxMp;
        posY = 168;
        if (GameStage.stageId == 16) {
            posY = 96;
        }
        homeY = posY;
        locked = false;
        drawX = posX;
        drawY = posY + 5;
    }

    /**
     * On landing from a jump, fall or hurt state: either finish dying or
     * show the landing dust.
     */
    private void spawnLandingEffect() {
        if (keyCheck15 != Guard.keys[15]) return;
        // Only states 15, 6, 29 and 17 react; moveBy calls this on every floor or slope contact,
        // so in any other state a landing changes nothing here.
        if (state == 15 || state == 6 || state == 29 || state == 17) {
            if (killed) {
                setState((byte) 7);
                hp = 0;
            } else {
                // Frame 27 with state 39 lets the next updatePlayer choose between walking and
                // idle from directionHeld; the two effects put dust left and right of the feet,
                // the right one shifted 5 more pixels when facing left.
                frameIndex = 27;
                setState((byte) 39);
                GameStage.addEffect(posX - 12,
                                   posY + 3, (byte)1, 0, 0, 0);
                GameStage.addEffect(posX + (facingLeft ? 20 : 15),
                                   posY + 3, (byte)1, 1, 0, 0);
            }
        }
    }

    /**
     * Moves by (dx, dy) against the tile map: horizontal first with wall snapping, then vertical
     * with floor and ceiling snapping, then slope seating, then clamping to the world or the boss
     * arena. Every player state calls it each tick, often with a small dy as a gravity probe, so
     * landing and falling are detected here and fed back through spawnLandingEffect and state 15.
     */
    public void moveBy(int dx, int dy) {
        if (keyCheck15 != Guard.keys[15]) return;
        moving = true;
        // Refreshes width, height and offsets from the current frame so the probes below use this
        // frame's hitbox.
        updateHitbox();
        TileMap map = GameStage.mapView;
        if (flying) {
            // Flying: move freely; vertical movement only while walking (state 21).
            posX += dx;
            if (state == 21) {
                posY += dy;
            }
            // In scene 7 a flyer is held inside the screen: left edge at the scroll position once
            // the map end is reached (0 before that), right edge 30 pixels short of the screen
            // width, and posY between height + 30 and 5 pixels above the bottom.
            if (MainCanvas.sceneId == 7) {
                if (GameStage.mapView.reachedEnd) posX = (short)Math.max(TileMap.scrollX, posX);
                else posX = (short)Math.max(0, posX);
                posX = (short)Math.min(posX, MainCanvas.screenWidth - 30);
                posY = (short)Math.max(height + 30, posY);
                posY = (short)Math.min(posY, MainCanvas.screenHeight - 5);
            }
            return;
        }
        // Horizontal: scan ahead by one tile column in the move direction.
        int probeX = dx + (dx < 0 ? 0 : (dx == 0 ? (facingLeft ? 0 : width) : width));
        if (dx != 0) {
            // Both the foot row and the head row must be clear; otherwise the sprite is snapped
            // rather than moved, so a blocked move can still shift posX by less than a tile.
            if (map.isClearAt(posX + probeX, posY) && map.isClearAt(posX + probeX, posY - height)) {
                posX += dx;
            } else if (dx < 0) {
                // Going left — snap to the right edge of the tile so the sprite
                // stays flush against a wall instead of overlapping it.
                posX = (short)((posX + probeX) / TileMap.tileWidth * TileMap.tileWidth + TileMap.tileWidth);
            } else {
                // Snaps so the right edge sits one pixel short of the blocking tile. Example with
                // 24-pixel tiles: posX 100, width 19, dx 7 gives a probe at 126. The result is 120
                // - 19 - 1 = 100, so the right edge is at 119.
                posX = (short)((posX + probeX) / TileMap.tileWidth * TileMap.tileWidth - width - 1);
            }
        }

        // Vertical: scan below for ground, above for ceiling.
        if (dy > 0) {
            // Both foot corners, inset 5 pixels from each side, are tested at the new height; if
            // either fails, the else branch lands the sprite on its tile row.
            if (map.isFreeAt(posX + 5, posY + dy) && map.isFreeAt(posX + width - 5, posY + dy)) {
                // With both corners passing, the centre column decides between landing and
                // falling.
                if (map.isSolidAt(posX + width / 2, posY + dy)) {
                    // Tile is solid — clamp to the top edge of that tile and
                    // emit a landing puff.
                    spawnLandingEffect();
                    // One pixel above the top of the tile that posY + dy falls into. Example: posY
                    // 167, dy 5 gives 172 / 24 * 24 - 1 = 167, so a standing sprite stays put under
                    // repeated gravity probes.
                    posY = (short)((posY + dy) / TileMap.tileHeight * TileMap.tileHeight - 1);
                } else {
                    // Dropping freely; states 15, 6, 17 and 7 already handle falling themselves,
                    // so only other states are flagged to switch into state 15 at the end of this
                    // call.
                    posY += dy;
                    if (state != 15 && state != 6 && state != 17 && state != 7)
                        stateChangedFlag = true;
                }
            } else {
                // A blocked corner lands the sprite exactly as a solid centre tile does.
                spawnLandingEffect();
                posY = (short)((posY + dy) / TileMap.tileHeight * TileMap.tileHeight - 1);
            }
        } else if (dy < 0) {
            // Ceiling — clamp so the head doesn't go above the cell.
            if (map.isPassable(posX, posY + dy - height) && map.isPassable(posX + width, posY + dy - height)) {
                posY += dy;
            } else {
                // Puts the head at the bottom of the blocking tile row. Example: posY 100, height
                // 31 and dy -12 aim the head at 57, in the row from 48 to 71, so posY becomes 72 +
                // 31 = 103, and the raised flag makes the sprite fall.
                posY = (short)((posY + dy - height) / TileMap.tileHeight * TileMap.tileHeight + TileMap.tileHeight + height);
                stateChangedFlag = true;
            }
        }

        // Slopes — two directions. Snap so the sprite hugs the slope.
        if (map.isRisingSlopeAt(posX + width / 2, posY) && dy > 0) {
            spawnLandingEffect();
            // Seats the feet on the slope surface within the current 24-pixel cell, using the
            // centre column. Example: posY 100 with centre x 30 gives 96 + 24 - 6 - 1 = 113 on a
            // rising slope, while the falling case gives 96 + 6 - 1 = 101. Slopes only apply while
            // dy > 0, so a rising jump through a slope tile is not seated.
            posY = (short)(posY / 24 * 24 + 24 - (posX + width / 2) % 24 - 1);
            slopeDir = -1;
        } else if (map.isFallingSlopeAt(posX + width / 2, posY) && dy > 0) {
            spawnLandingEffect();
            posY = (short)(posY / 24 * 24 + (posX + width / 2) % 24 - 1);
            slopeDir = 1;
        } else {
            slopeDir = 0;
            // Only reached off slopes; any free drop or ceiling bump flagged above now becomes
            // state 15, while a sprite that landed keeps the state set by spawnLandingEffect.
            if (stateChangedFlag) {
                setState((byte)15);
            }
        }
        // Cleared on every call so a flag never carries into a later move.
        stateChangedFlag = false;

        // Keep the sprite inside the world bounds.
        if (MainCanvas.sceneId == 7 && game.flags[16] != 1) {
            if (!GameStage.bossTriggered) {
                if (GameStage.mapView.reachedEnd) posX = (short)Math.max(TileMap.scrollX, posX);
                else posX = (short)Math.max(0, posX);
                posX = (short)Math.min(posX, TileMap.mapSize[0] * 24 - width);
                posY = (short)Math.max(10, posY);
            }
        }
        // During the boss fight the view is the arena: the left edge is pinned to the scroll
        // position, and the right edge to the view only while the first enemy still has hp.
        if (GameStage.bossTriggered) {
            if (posX <= TileMap.scrollX) posX = TileMap.scrollX;
            if (GameStage.enemies[0].hp > 0 && posX + width >= TileMap.scrollX + TileMap.viewWidth)
                posX = TileMap.scrollX + TileMap.viewWidth - width;
        }
    }

    /**
     * Step the sprite one frame toward {@code (tx, ty)}. Returns
     * {@code true} when the target is reached or after 30 steps.
     */
    public static boolean moveToward(PlayerSprite sprite, int tx, int ty,
                                     int stepX, int stepY) {
        if (keyCheck16 != Guard.keys[16]) return false;
        // Each axis steps by at most stepX or stepY and snaps once within one step. Example: from
        // posX 0 toward 10 with stepX 4 gives 4, 8, then 10.
        if (Math.abs(sprite.posX - tx) > stepX) {
            if (sprite.posX < tx) sprite.posX += stepX;
            else                  sprite.posX -= stepX;
        } else {
            sprite.posX = tx;
        }
        if (Math.abs(sprite.posY - ty) > stepY) {
            if (sprite.posY < ty) sprite.posY += stepY;
            else                  sprite.posY -= stepY;
        } else {
            sprite.posY = ty;
        }
        if ((sprite.posX == tx) && (sprite.posY == ty)) {
            return true;
        }
        // The step cap counts through the sprite's stateTimer, so it shares that counter with the
        // state machine: ticks already on the timer count toward the 30, and each call that does
        // not arrive raises the timer by one.
        if (++sprite.stateTimer >= 30) {
            return true;
        }
        return false;
    }

    /**
     * Per-tick state handler for type 10: it picks frameIndex from a small table, advances
     * stateTimer and calls setState when a table ends. In state 21 it only picks a frame, because
     * checkEnemyContact, called right after it by update, advances the timer and moves the sprite.
     * The chain runs 9 to 21, 23 to 10 to 21, the hurt state 17 back to 9, and the knockback 40
     * back to 9.
     */
    public void updateFramesSetA() {
        if (keyCheck14 != Guard.keys[14]) return;
        switch (state) {
            case 7:
                // The dying state waits six ticks, then drops loot and moves to state 19.
                if (++stateTimer == 6) { dropLoot(); setState((byte)19); }
                break;
            case 9:
                frameList = new byte[]{0, 0, 0, 0};
                // frameIndex is read before the increment, so the table length equals the number
                // of ticks the state lasts; the same pattern holds for every table-driven state in
                // these handlers.
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) setState((byte)21);
                break;
            case 10:
                frameList = new byte[]{2, 2, 1, 1, 2, 2, 1, 1, 2, 2, 1, 1};
                // Spawns a projectile on ticks 0, 4 and 8, ahead of the sprite on the side it
                // faces.
                if (stateTimer == 0 || stateTimer == 4 || stateTimer == 8) {
                    GameStage.addObject(facingLeft ? posX + 10 : posX + 20, posY - 27,
                        9, facingLeft, 15, 0, 27, 8, 0, GameStage.bullets);
                }
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) setState((byte)21);
                break;
            case 17:
                frameList = new byte[]{3, 3};
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) {
                    setState((byte)9);
                    // Two ticks of hit-stop after the hurt animation give a short window in which
                    // takeHit ignores new hits.
                    hitStopTicks = 2;
                }
                break;
            case 21:
                frameList = new byte[]{0, 0, 1, 1};
                // stateTimer grows here without a bound of its own and wraps through the table by
                // modulo 4; checkEnemyContact resets it to 0 every 20 ticks.
                frameIndex = frameList[stateTimer % 4];
                break;
            case 23:
                frameList = new byte[]{0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1};
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) setState((byte)10);
                break;
            case 40: {
                frameList = new byte[]{2, 2, 3, 3, 2, 2, 3, 3};
                frameIndex = frameList[stateTimer];
                // Knockback probe: 8 pixels behind the centre, opposite to facing, and 10 pixels
                // below the feet. Only when the probe fails isFreeAt and both slope tests does the
                // sprite slide back 8 pixels; otherwise posY is re-seated one pixel above a
                // 24-pixel row boundary. Example: posY 95 gives 105 / 24 * 24 - 1 = 95, so a
                // grounded sprite stays put.
                int probeX = posX + (facingLeft ? 8 : -8) + width / 2;
                int probeDy = 10;
                if (!GameStage.mapView.isFreeAt(probeX, posY + probeDy)) {
                    if (!GameStage.mapView.isRisingSlopeAt(probeX, posY + probeDy)) {
                        if (!GameStage.mapView.isFallingSlopeAt(probeX, posY + probeDy)) {
                            posX += facingLeft ? 8 : -8;
                        } else {
                            posY = (short)((posY + probeDy) / 24 * 24 - 1);
                        }
                    } else {
                        posY = (short)((posY + probeDy) / 24 * 24 - 1);
                    }
                } else {
                    posY = (short)((posY + probeDy) / 24 * 24 - 1);
                }
                if (++stateTimer == frameList.length) setState((byte)9);
                break;
            }
            case 42:
                // Pause state from checkEnemyContact: frame 0 is held while that method counts the
                // random delay.
                frameIndex = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Type-14 handler with the same state layout as the type-10 handler but its own frames; its
     * attack fires one projectile on tick 0 and lasts four ticks.
     */
    public void updateFramesSetB() {
        if (keyCheck17 != Guard.keys[17]) return;
        switch (state) {
            case 7:
                if (++stateTimer == 6) { dropLoot(); setState((byte)19); }
                break;
            case 9:
                frameList = new byte[]{0, 0, 0, 0};
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) setState((byte)21);
                break;
            case 10:
                frameList = new byte[]{6, 7, 7, 7};
                if (stateTimer == 0) {
                    // The projectile starts 18 pixels above the feet, 6 pixels right of posX when
                    // facing left and 1 pixel right otherwise.
                    GameStage.addObject(facingLeft ? posX + 6 : posX + 1, posY - 18,
                        10, facingLeft, 15, 0, 45, 8, 0, GameStage.bullets);
                }
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) setState((byte)21);
                break;
            case 17:
                frameList = new byte[]{4, 4};
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) {
                    setState((byte)9);
                    hitStopTicks = 2;
                }
                break;
            case 21:
                frameList = new byte[]{0, 0, 2, 2, 0, 0, 3, 3};
                // As in the other handlers, the walking frame comes from stateTimer modulo 4, with
                // the timer driven by checkEnemyContact.
                frameIndex = frameList[stateTimer % 4];
                break;
            case 23:
                frameList = new byte[]{4, 4, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6};
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) setState((byte)10);
                break;
            case 40: {
                frameList = new byte[]{5, 5, 5, 5, 5, 5, 5, 5};
                frameIndex = frameList[stateTimer];
                int probeX = posX + (facingLeft ? 8 : -8) + width / 2;
                int probeDy = 10;
                if (!GameStage.mapView.isFreeAt(probeX, posY + probeDy)) {
                    if (!GameStage.mapView.isRisingSlopeAt(probeX, posY + probeDy)) {
                        if (!GameStage.mapView.isFallingSlopeAt(probeX, posY + probeDy)) {
                            posX += facingLeft ? 8 : -8;
                        } else {
                            posY = (short)((posY + probeDy) / 24 * 24 - 1);
                        }
                    } else {
                        posY = (short)((posY + probeDy) / 24 * 24 - 1);
                    }
                } else {
                    posY = (short)((posY + probeDy) / 24 * 24 - 1);
                }
                if (++stateTimer == frameList.length) setState((byte)9);
                break;
            }
            case 42:
                frameIndex = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Type-11 handler with the common state layout; its attack spawns nothing itself, and its
     * knockback keeps the current frame and ends after six ticks.
     */
    public void updateFramesSetC() {
        if (keyCheck17 != Guard.keys[17]) return;
        switch (state) {
            case 7:
                if (++stateTimer == 6) { dropLoot(); setState((byte)19); }
                break;
            case 9:
                frameList = new byte[]{0, 0, 0, 0};
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) setState((byte)21);
                break;
            case 10:
                frameList = new byte[]{8, 9, 10, 10, 10, 10, 10};
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) setState((byte)21);
                break;
            case 17:
                frameList = new byte[]{0, 0};
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) {
                    setState((byte)9);
                    hitStopTicks = 2;
                }
                break;
            case 21:
                frameList = new byte[]{1, 2, 3, 4};
                frameIndex = frameList[stateTimer % 4];
                break;
            case 23:
                frameList = new byte[]{5, 5, 6, 7, 7};
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) setState((byte)10);
                break;
            case 40: {
                // Same knockback probe and slide as the other handlers; there is no frame table
                // here, so frameIndex stays as the previous state left it.
                int probeX = posX + (facingLeft ? 8 : -8) + width / 2;
                int probeDy = 10;
                if (!GameStage.mapView.isFreeAt(probeX, posY + probeDy)) {
                    if (!GameStage.mapView.isRisingSlopeAt(probeX, posY + probeDy)) {
                        if (!GameStage.mapView.isFallingSlopeAt(probeX, posY + probeDy)) {
                            posX += facingLeft ? 8 : -8;
                        } else {
                            posY = (short)((posY + probeDy) / 24 * 24 - 1);
                        }
                    } else {
                        posY = (short)((posY + probeDy) / 24 * 24 - 1);
                    }
                } else {
                    posY = (short)((posY + probeDy) / 24 * 24 - 1);
                }
                if (++stateTimer == 6) setState((byte)9);
                break;
            }
            case 42:
                frameIndex = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Type-3 handler for two states: a two-tick death (7) that ends in state 19, and state 10,
     * which patrols between homeX and homeX + patrolRange at 5 pixels per tick. drawX and drawY
     * are set as offsets here and update adds the position afterwards.
     */
    public void updateWalkSine() {
        if (keyCheck16 != Guard.keys[16]) return;
        switch (state) {
            case 7:
                frameIndex = 4;
                if (++stateTimer == 2) {
                    setState((byte)19);
                }
                break;
            case 10:
                frameList = new byte[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4};
                offsetsY = new byte[]{0, 0, -4, 0, 2, 0, 9, 0, -13, 0};
                drawY = offsetsY[stateTimer % 3];
                offsetsX = new byte[]{0, 0, 0, 0, 2, 0, -1, 0, -1, 0};
                drawX = offsetsX[stateTimer % 3];
                frameIndex = frameList[stateTimer % 10];
                // Turns only after the sprite has passed a bound, so it can overshoot by up to one
                // step. Example: homeX 100 and patrolRange 50: at posX 155 it turns left and steps
                // back to 150.
                if (posX > homeX + patrolRange) facingLeft = true;
                if (posX < homeX) facingLeft = false;
                posX += facingLeft ? -5 : 5;
                stateTimer++;
                break;
            default:
                break;
        }
    }

    /**
     * Type-12 handler: state 10 patrols like the type-3 handler with a three-frame cycle, 17 plays
     * two hurt frames and returns to patrolling, and the death state 7 moves the body off the
     * bottom.
     */
    public void updatePatrol() {
        if (keyCheck17 != Guard.keys[17]) return;
        switch (state) {
            case 7:
                frameIndex = 4;
                // The body rises 20 pixels on the first two ticks and then falls 10 per tick; it
                // leaves the death state once posY passes 320.
                if (stateTimer < 2) posY -= 20;
                else posY += 10;
                if (posY > 320) {
                    setState((byte)19);
                }
                stateTimer++;
                break;
            case 10:
                frameList = new byte[]{0, 1, 2};
                frameIndex = frameList[stateTimer % 3];
                if (posX > homeX + patrolRange) facingLeft = true;
                if (posX < homeX) facingLeft = false;
                posX += facingLeft ? -5 : 5;
                stateTimer++;
                break;
            case 17:
                frameList = new byte[]{3, 0};
                frameIndex = frameList[stateTimer];
                if (++stateTimer >= frameList.length) {
                    setState((byte)10);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Main per-tick entry for every sprite. It clears the per-tick tables and draw offsets,
     * applies a state change requested by setState since the last tick, counts down hit-stop, then
     * runs the handler for the sprite's type, so setState calls made in one tick take effect at
     * the start of the next. Enemy types also run checkEnemyContact against the player with a
     * per-type reach.
     */
    public void update() {
        if (keyCheck17 != Guard.keys[17]) return;
        // Reset per-frame draw offsets.
        offsetsX = null;
        offsetsY = null;
        frameList = null;
        drawX = 0;
        drawY = 0;
        // stateTimer is reset here as well, so a change written straight into nextState also
        // starts at tick 0.
        if (nextState != state) {
            stateTimer = 0;
            state = nextState;
        }
        if (hitStopTicks > 0) hitStopTicks--;

        switch (type) {
            case 0:
                updatePlayer();
                break;
            case 2:
            case 13:
                updateHurt();
                checkEnemyContact(this, GameStage.player, 60);
                break;
            case 3:
                updateWalkSine();
                break;
            case 4:
                updateAttack();
                checkEnemyContact(this, GameStage.player, 50);
                break;
            case 5:
                updateClimb();
                checkEnemyContact(this, GameStage.player, 60);
                break;
            case 6:
                updateAction();
                break;
            case 9:
                updateSpecial();
                break;
            case 10:
                updateFramesSetA();
                checkEnemyContact(this, GameStage.player, 100);
                break;
            case 11:
                updateFramesSetC();
                // Type 11 uses a reach of 60 for even patrolRange values and 100 for odd ones.
                if (patrolRange % 2 == 0) {
                    checkEnemyContact(this, GameStage.player, 60);
                    break;
                }
                checkEnemyContact(this, GameStage.player, 100);
                break;
            case 12:
                updatePatrol();
                break;
            case 14:
                updateFramesSetB();
                checkEnemyContact(this, GameStage.player, 100);
                break;
            default:
                break;
        }
        // Handlers set drawX and drawY as offsets from the position; adding the position here
        // makes them absolute for draw.
        drawX += posX;
        drawY += posY;
    }

    /**
     * Type-6 boss handler. It walks the view (21), turns toward the player every 20th canvas frame
     * and winds up (23), fires one projectile (10), then idles (9) when above half hp or recovers
     * (41) one hp per four ticks. Death (7) shows an effect and moves to state 19, which paints
     * sprite 18 and opens a dialog on its tenth tick.
     */
    public void updateAction() {
        if (keyCheck15 != Guard.keys[15]) return;
        switch (state) {
            case 7:
                frameIndex = 0;
                locked = true;
                if (stateTimer == 0) {
                    // The effect direction argument is -1 when facing right and 1 when facing
                    // left.
                    GameStage.addEffect(posX, posY - 5, (byte)15, !facingLeft ? -1 : 1, 0, 0);
                }
                if (stateTimer == 5) {
                    setState((byte)19);
                }
                stateTimer++;
                break;

            case 9:
                frameIndex = 0;
                if (++stateTimer == 10) setState((byte)21);
                break;

            case 10:
                frameList = new byte[] { 0, 0, 0, 0, 0 };
                // The projectile leaves on tick 4, placed 24 pixels left of posX when facing left
                // and at the right edge otherwise.
                if (stateTimer == 4) {
                    GameStage.addObject(posX + (facingLeft ? -24 : width), posY - 11,
                                             6, !facingLeft, -6, 0,
                                             24, 16, 0, GameStage.bullets);
                }
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) {
                    moveHorizontal(facingLeft ? -5 : 5, 1);
                    // Example: maxHp 1000 with hp 400 is not above 500, so the boss goes to
                    // recovery.
                    setState(hp > maxHp / 2 ? (byte)9 : (byte)41);
                }
                break;

            case 17:
                frameList = new byte[] { 1, 1 };
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) {
                    setState((byte)9);
                    hitStopTicks = 2;
                }
                break;

            case 19:
                // paintSprite is called on every tick of this state; the dialog opens once, when
                // the timer reaches 10.
                game.paintSprite(18, posX, posY + 10, facingLeft ? (byte)0 : (byte)1, false);
                if (stateTimer == 10) {
                    game.openDialog(37);
                }
                stateTimer++;
                break;

            case 21:
                frameList = new byte[] { 0, 0, 0 };
                moveHorizontal(facingLeft ? -3 : 3, 1);
                frameIndex = frameList[stateTimer];
                // Loops the three-frame table by resetting the timer itself rather than by modulo.
                if (++stateTimer == frameList.length) stateTimer = 0;
                // Bounces off the view edges; the turn toward the player uses the global canvas
                // frame counter, so its timing does not depend on when walking began.
                if (posX < TileMap.scrollX) facingLeft = false;
                if (posX + width > TileMap.scrollX + TileMap.viewWidth) facingLeft = true;
                if (MainCanvas.frameCounter % 20 == 0) {
                    if (GameStage.player.posX < posX) {
                        facingLeft = true;
                    } else {
                        facingLeft = false;
                    }
                    setState((byte)23);
                }
                break;

            case 23:
                frameList = new byte[] { 0, 0, 0, 0 };
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) setState((byte)10);
                break;

            case 41:
                // Slow HP recovery
                frameIndex = 0;
                // Example: hp 495 of 500 gains one point on ticks 0, 4, 8, 12 and 16, reaching 500
                // on tick 16, which starts the wind-up.
                if (stateTimer % 4 == 0) {
                    if (hp < maxHp) hp++;
                    if (hp >= maxHp) {
                        hp = maxHp;
                        setState((byte)23);
                    }
                }
                stateTimer++;
                break;

            default:
                break;
        }
    }

    /**
     * Keeps this sprite inside the view while the sprite passed as from is in state 9: it faces
     * left once its right edge is within 5 pixels of the screen's right side, and right once posX
     * is within 30 pixels of the left. Nothing happens once hp is 0 or less.
     */
    public void bounceOff(GameConstants from, GameConstants to, int range) {
        if (keyCheck16 != Guard.keys[16]) return;
        if (hp <= 0) return;
        int fromCx = from.posX + (from.width / 2);
        int toCx   = to.posX   + (to.width   / 2);
        aiTicks++;
        switch (from.state) {
            case 9:
                if (posX > TileMap.scrollX + MainCanvas.screenWidth - width - 5) facingLeft = true;
                else if (posX < TileMap.scrollX + 30) facingLeft = false;
                break;
            default:
                break;
        }
    }

    /**
     * Type-9 boss handler cycling 9, 23, 10, 47, 35 and back to 9: it blinks, fires an eight-way
     * burst, waits for a time that shrinks with hp, then teleports. State 21 plays five frames
     * into the wind-up, 17 is the hurt state, and 40 ends by clearing locked and the map's
     * reachedEnd flag.
     */
    public void updateSpecial() {
        if (keyCheck17 != Guard.keys[17]) return;
        switch (state) {

            case 7:
                frameIndex = 3;
                if (stateTimer == 0) {
                    GameStage.addEffect(posX + width / 2, posY - 5, (byte)15, !facingLeft ? -1 : 1, 0, 0);
                    // Same drop amount formula as dropLoot; the kind is 1 with 60% chance,
                    // else 2.
                    GameStage.addDrop(posX, posY, level / 5 + ((GameStage.rollPercent(15) && level < 40) ? 1 : 0) + game.randomBelow(5) * 10, GameStage.rollPercent(60) ? 1 : 2);
                }
                // The dialog opens ten ticks after death and the sprite then leaves through state
                // 19.
                if (stateTimer == 10) {
                    game.openDialog(28);
                    setState((byte)19);
                }
                stateTimer++;
                break;

            case 9:
                frameList = new byte[] { 0, 0, 0, 0, 0, 0 };
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) {
                    setState((byte)23);
                }
                break;

            case 10:
                // Burst of eight projectiles in all directions
                frameList = new byte[] { 0, 0, 0, 0, 0, 0 };
                // All eight shots spawn on the first tick at points around the body; the remaining
                // ticks only hold the frame.
                if (stateTimer == 0) {
                    GameStage.addObject(posX + 31, posY - 59, 8, facingLeft, 0, -8, 10, 10, 0, GameStage.bullets);    // up
                    GameStage.addObject(posX + 31, posY - 30, 8, facingLeft, 0, 8, 10, 10, 0, GameStage.bullets);     // down
                    GameStage.addObject(posX + 20, posY - 54, 8, facingLeft, -5, -5, 10, 10, 0, GameStage.bullets);   // up left
                    GameStage.addObject(posX + 20, posY - 34, 8, facingLeft, -5, 5, 10, 10, 0, GameStage.bullets);    // down left
                    GameStage.addObject(posX + 41, posY - 54, 8, facingLeft, 5, -5, 10, 10, 0, GameStage.bullets);    // up right
                    GameStage.addObject(posX + 41, posY - 34, 8, facingLeft, 5, 5, 10, 10, 0, GameStage.bullets);     // down right
                    GameStage.addObject(posX + 16, posY - 44, 8, facingLeft, -8, 0, 10, 10, 0, GameStage.bullets);    // left
                    GameStage.addObject(posX + 41, posY - 44, 8, facingLeft, 8, 0, 10, 10, 0, GameStage.bullets);     // right
                }
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) {
                    setState((byte)47);
                }
                break;

            case 17:
                frameList = new byte[] { 3, 3 };
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) {
                    setState((byte)9);
                    hitStopTicks = 2;
                }
                break;

            case 21:
                frameList = new byte[] { 0, 1, 2, 1, 0 };
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) setState((byte)23);
                break;

            case 23:
                frameList = new byte[] { 0, 3, 0, 3, 0, 3 };
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) setState((byte)10);
                break;

            case 35:
                // Teleport to a random spot in the view.
                if (++stateTimer >= 10) {
                    // The new x keeps 73 pixels of room on the right of the view, and y lands 95
                    // plus GameStage.randomUpTo(45) pixels below the top of the view. draw hides
                    // this type in states 35 and 48, so the jump is not seen.
                    posX = TileMap.scrollX + GameStage.randomUpTo(TileMap.viewWidth - 73);
                    posY = TileMap.scrollY + 95 + GameStage.randomUpTo(45);
                    setState((byte)9);
                }
                break;

            case 40:
                frameList = new byte[] { 0, 0, 0, 0, 0, 0 };
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) {
                    locked = false;
                    GameStage.mapView.reachedEnd = false;
                }
                break;

            case 47:
                // Wait before teleporting; shorter the lower the HP.
                if (hp > maxHp / 2) {
                    // Example: maxHp 1000 with hp 400 is not above 500 but is above 250, so the
                    // boss waits 20 ticks.
                    if (++stateTimer >= 50) setState((byte)35);
                } else if (hp > maxHp / 4) {
                    if (++stateTimer >= 20) setState((byte)35);
                } else {
                    if (++stateTimer >= 10) setState((byte)35);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Handler that alternates an eight-tick pose (9) with a fourteen-tick attack (10) dropping
     * projectiles onto the player's x from the top of the view. Its death state spawns a drop on
     * tick 0, opens a dialog on tick 5 and leaves through state 19 on tick 6, clearing the map's
     * reachedEnd flag.
     */
    public void updateRainAttack() {
        if (keyCheck14 != Guard.keys[14]) return;
        switch (state) {
            case 7:
                frameIndex = 4;
                locked = true;
                if (stateTimer == 0) {
                    GameStage.addDrop(posX, posY, level / 5 + ((GameStage.rollPercent(15) && level < 40) ? 1 : 0) + game.randomBelow(5) * 10, GameStage.rollPercent(60) ? 1 : 2);
                }
                stateTimer++;
                if (stateTimer == 5) {
                    game.openDialog(20);
                    locked = false;
                }
                if (stateTimer == 6) {
                    GameStage.addEffect(posX, posY - 5, (byte)15, !facingLeft ? -1 : 1, 0, 0);
                    setState((byte)19);
                    locked = false;
                    setState((byte)19);
                    GameStage.mapView.reachedEnd = false;
                }
                break;
            case 9:
                frameList = new byte[] { 0, 0, 5, 5, 0, 0, 5, 5 };
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) setState((byte)10);
                break;
            case 10:
                // Drop a projectile from the top of the view above the player.
                frameList = new byte[] { 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2 };
                // Every fourth tick, skipped while a script runs: drops fall on ticks 0, 4, 8 and
                // 12, each spawned at the player's x at that moment.
                if (stateTimer % 4 == 0 && !game.scriptActive) {
                    GameStage.addObject(GameStage.player.posX, TileMap.scrollY, 5, true, 0, 15, 20, 20, 0, GameStage.bullets);
                }
                frameIndex = frameList[stateTimer];
                if (frameIndex == 0) {
                    drawY = -1;
                }
                if (++stateTimer == frameList.length) setState((byte)9);
                break;
            case 17:
                frameList = new byte[] { 3, 3 };
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) {
                    setState((byte)9);
                    hitStopTicks = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Type-5 handler with the common layout: 9 idles into 21, which walks 2 pixels per tick; 23
     * winds up into attack 10, which re-seats posY and returns to 9; 17 is the hurt state and 40
     * the knockback.
     */
    public void updateClimb() {
        if (keyCheck16 != Guard.keys[16]) return;
        switch (state) {
            case 7:
                if (++stateTimer == 6) { dropLoot(); setState((byte)19); }
                break;
            case 9:
                frameList = new byte[]{1, 1, 1, 1};
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) setState((byte)21);
                break;
            case 10:
                frameList = new byte[]{6, 7, 7, 7, 7};
                frameIndex = frameList[stateTimer];
                // With dx 0, moveHorizontal only re-seats the feet on their tile row and may flip
                // facing around homeX.
                moveHorizontal(0, 1);
                if (++stateTimer == frameList.length) setState((byte)9);
                break;
            case 17:
                frameList = new byte[]{8, 9};
                frameIndex = frameList[stateTimer];
                updateHitbox();
                if (++stateTimer == frameList.length) {
                    setState((byte)9);
                    hitStopTicks = 2;
                }
                break;
            case 21:
                frameList = new byte[]{1, 2, 3, 4, 5};
                moveHorizontal(facingLeft ? -2 : 2, 1);
                // Each walking frame is held for two ticks: stateTimer / 2 % 4 gives table entries
                // 0, 0, 1, 1, 2, 2, 3, 3 and repeats.
                frameIndex = frameList[stateTimer / 2 % 4];
                break;
            case 23:
                frameList = new byte[]{6, 6, 6, 6};
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) setState((byte)10);
                break;
            case 40: {
                frameList = new byte[]{8, 8, 8, 8, 8, 8};
                frameIndex = frameList[stateTimer];
                int probeX = posX + (facingLeft ? 8 : -8) + width / 2;
                int probeDy = 10;
                if (!GameStage.mapView.isFreeAt(probeX, posY + probeDy)) {
                    if (!GameStage.mapView.isRisingSlopeAt(probeX, posY + probeDy)) {
                        if (!GameStage.mapView.isFallingSlopeAt(probeX, posY + probeDy)) {
                            posX += facingLeft ? 8 : -8;
                        } else {
                            posY = (short)((posY + probeDy) / 24 * 24 - 1);
                        }
                    } else {
                        posY = (short)((posY + probeDy) / 24 * 24 - 1);
                    }
                } else {
                    posY = (short)((posY + probeDy) / 24 * 24 - 1);
                }
                if (++stateTimer == frameList.length) setState((byte)9);
                break;
            }
            case 42:
                frameIndex = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Type-4 handler with the same layout as the type-5 handler but walking 5 pixels per tick; it
     * calls updateHitbox in most states so the hitbox follows the frame chosen in the same tick.
     */
    public void updateAttack() {
        if (keyCheck16 != Guard.keys[16]) return;
        switch (state) {
            case 7:
                if (++stateTimer == 6) { dropLoot(); setState((byte)19); }
                break;
            case 9:
                frameList = new byte[]{0, 0, 0, 0};
                frameIndex = frameList[stateTimer];
                updateHitbox();
                if (++stateTimer == frameList.length) setState((byte)21);
                break;
            case 10:
                frameList = new byte[]{5, 6, 7};
                frameIndex = frameList[stateTimer];
                updateHitbox();
                moveHorizontal(0, 1);
                if (++stateTimer == frameList.length) setState((byte)21);
                break;
            case 17:
                frameList = new byte[]{4, 8};
                frameIndex = frameList[stateTimer];
                updateHitbox();
                if (++stateTimer == frameList.length) {
                    setState((byte)9);
                    hitStopTicks = 2;
                }
                break;
            case 21:
                frameList = new byte[]{0, 1, 2, 3};
                moveHorizontal(facingLeft ? -5 : 5, 1);
                frameIndex = frameList[stateTimer % 4];
                updateHitbox();
                break;
            case 23:
                frameList = new byte[]{5, 5, 5, 5, 5, 5};
                frameIndex = frameList[stateTimer];
                updateHitbox();
                if (++stateTimer == frameList.length) setState((byte)10);
                break;
            case 40: {
                frameList = new byte[]{4, 4, 4, 4, 4, 4};
                frameIndex = frameList[stateTimer];
                int probeX = posX + (facingLeft ? 8 : -8) + width / 2;
                int probeDy = 10;
                if (!GameStage.mapView.isFreeAt(probeX, posY + probeDy)) {
                    if (!GameStage.mapView.isRisingSlopeAt(probeX, posY + probeDy)) {
                        if (!GameStage.mapView.isFallingSlopeAt(probeX, posY + probeDy)) {
                            posX += facingLeft ? 8 : -8;
                        } else {
                            posY = (short)((posY + probeDy) / 24 * 24 - 1);
                        }
                    } else {
                        posY = (short)((posY + probeDy) / 24 * 24 - 1);
                    }
                } else {
                    posY = (short)((posY + probeDy) / 24 * 24 - 1);
                }
                updateHitbox();
                if (++stateTimer == frameList.length) setState((byte)9);
                break;
            }
            case 42:
                frameIndex = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Handler for types 2 and 13 with the common layout; its attack lasts three ticks and its
     * wind-up eight.
     */
    public void updateHurt() {
        if (keyCheck15 != Guard.keys[15]) return;
        switch (state) {
            case 7:
                if (++stateTimer == 6) { dropLoot(); setState((byte)19); }
                break;
            case 9:
                frameList = new byte[]{0, 0, 0, 0};
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) setState((byte)21);
                break;
            case 10:
                frameList = new byte[]{7, 8, 9};
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) setState((byte)21);
                break;
            case 17:
                frameList = new byte[]{10, 10};
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) {
                    setState((byte)9);
                    hitStopTicks = 2;
                }
                break;
            case 21:
                frameList = new byte[]{1, 2, 3, 4, 5, 6};
                frameIndex = frameList[stateTimer % 4];
                break;
            case 23:
                frameList = new byte[]{7, 7, 7, 7, 7, 7, 7, 7};
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) setState((byte)10);
                break;
            case 40: {
                frameList = new byte[]{0, 0, 0, 0, 0, 0};
                frameIndex = frameList[stateTimer];
                int probeX = posX + (facingLeft ? 8 : -8) + width / 2;
                int probeDy = 10;
                if (!GameStage.mapView.isFreeAt(probeX, posY + probeDy)) {
                    if (!GameStage.mapView.isRisingSlopeAt(probeX, posY + probeDy)) {
                        if (!GameStage.mapView.isFallingSlopeAt(probeX, posY + probeDy)) {
                            posX += facingLeft ? 8 : -8;
                        } else {
                            posY = (short)((posY + probeDy) / 24 * 24 - 1);
                        }
                    } else {
                        posY = (short)((posY + probeDy) / 24 * 24 - 1);
                    }
                } else {
                    posY = (short)((posY + probeDy) / 24 * 24 - 1);
                }
                if (++stateTimer == frameList.length) setState((byte)9);
                break;
            }
            case 42:
                frameIndex = 0;
                break;
            default:
                break;
        }
    }

    /** Gives this sprite's experience to {@code receiver}, levelling it up when enough. */
    public void grantExperience(PlayerSprite receiver) {
        if (keyCheck15 != Guard.keys[15]) return;
        // Experience above the threshold is lost, since exp restarts at 0, and at most one level
        // is gained per call. Example: receiver exp 40 of 45 plus 12 gives 52, so it levels up and
        // keeps 0.
        receiver.exp += exp;
        if (receiver.exp >= receiver.expToNext) {
            receiver.level++;
            receiver.exp = 0;
            // Stats are recomputed before the refill so hp and mp fill to the new maxima; state 18
            // then plays the level-up effect in updatePlayer.
            GameStage.gameCore.recomputeStats();
            receiver.hp = receiver.maxHp;
            receiver.mp = receiver.maxMp;
            receiver.setState((byte)18);
        }
    }

    /**
     * Runs when a dying state ends. A dropItem above 51 always drops as that item with kind 0;
     * otherwise a 20% roll drops an amount of level / 5, plus one on a 15% roll below level 40,
     * plus ten times game.randomBelow(5). Example: level 12 with no bonus and a roll of 3 gives 2
     * + 30 = 32. The kind comes from a ten-entry table: 0 in seven entries, 1 in two, 2 in one.
     */
    public void dropLoot() {
        if (keyCheck17 != Guard.keys[17]) return;
        if (dropItem > 51) {
            GameStage.addDrop(posX, posY, dropItem, 0);
        } else if (GameStage.rollPercent(20)) {
            byte[] dropKinds = {0, 0, 0, 0, 0, 0, 0, 1, 1, 2};
            GameStage.addDrop(posX, posY, level / 5 + ((GameStage.rollPercent(15) && level < 40) ? 1 : 0) + game.randomBelow(5) * 10, dropKinds[game.randomBelow(10)]);
        }
    }

    /**
     * Type-5 hitbox: a fixed 32 by 53 size, with the left and right draw offsets read from the
     * player frame table for the current frame.
     */
    public void setSmallHitbox() {
        if (keyCheck15 != Guard.keys[15]) return;
        offsetLeft = GameStage.roleFrames[frameIndex][0];
        offsetRight = GameStage.roleFrames[frameIndex][1];
        width = 32;
        height = 53;
    }

    /**
     * Hitbox for types 2 and 13: 48 by 35, with offsets from bonusFrames.
     */
    public void setFlatHitbox() {
        if (keyCheck15 != Guard.keys[15]) return;
        offsetLeft = GameStage.bonusFrames[frameIndex][0];
        offsetRight = GameStage.bonusFrames[frameIndex][1];
        width = 48;
        height = 35;
    }

    /**
     * Type-10 hitbox of 54 by 48; only the first two columns of the five-row table are read, so
     * frameIndex must be 0 to 4.
     */
    public void setLargeHitbox() {
        if (keyCheck16 != Guard.keys[16]) return;
        int[][] frameOffsets = {
            {   5,    0,  0, 0},
            {   5,  -12, -1, 0},
            {   1,  -13, -1, 0},
            {   1,  -13, -1, 0},
            {   0,  -43,-36, 0},
        };
        offsetLeft = frameOffsets[frameIndex][0];
        offsetRight = frameOffsets[frameIndex][1];
        width = 54;
        height = 48;
    }

    /**
     * Type-9 hitbox of 83 by 100, with offsets from the first two columns of a sixteen-row table
     * indexed by frameIndex.
     */
    public void setBigHitbox() {
        if (keyCheck17 != Guard.keys[17]) return;
        int[][] frameOffsets = {
            {   0,    0,   0,   0},
            {   0,   10,   5,   0},
            {   0,   23,   9,   0},
            {   0,    0,   3,   0},
            { -23,  -20, -36, -30},
            {   0,    0,   0,   0},
            {   5,    5,   0,   0},
            {   7,    7,   0,   0},
            {   7,    7,   0,   0},
            {   7,    7,   0,   0},
            {   4,    4,   0,   0},
            {   7,    7,   0,   0},
            {   7,    7,   0,   0},
            {   7,    7,   0,   0},
            {   5,    5,   0,   0},
            {   0,    0,   0,   0},
        };
        offsetLeft = frameOffsets[frameIndex][0];
        offsetRight = frameOffsets[frameIndex][1];
        width = 83;
        height = 100;
    }

    /**
     * Type-4 hitbox of 33 by 38, with offsets from GameStage.animScript.
     */
    public void setMiniHitbox() {
        if (keyCheck17 != Guard.keys[17]) return;
        offsetLeft = GameStage.animScript[frameIndex][0];
        offsetRight = GameStage.animScript[frameIndex][1];
        width = 33;
        height = 38;
    }

    /**
     * Hitbox of 35 by 63 with offsets from an eight-row table, so frameIndex must be 0 to 7.
     */
    public void setWideHitbox() {
        if (keyCheck17 != Guard.keys[17]) return;
        int[][] frameOffsets = {
                {7, 4, 4, 0},
                {8, 4, 3, 0},
                {11, 4, 4, -1},
                {-2, 12, 4, 0},
                {5, 6, -10, 0},
                {7, 4, 3, 0},
                {7, 3, 3, 1},
                {7, 4, 2, 0},
        };
        offsetLeft = frameOffsets[frameIndex][0];
        offsetRight = frameOffsets[frameIndex][1];
        width = 35;
        height = 63;
    }

    /**
     * Type-14 hitbox of 49 by 46; its eight rows cover frames 0 to 7 used by the type-14 handler.
     */
    public void setSlimHitbox() {
        if (keyCheck14 != Guard.keys[14]) return;
        int[][] frameOffsets = {
                { 0, -6, 0, 0 },
                { 0, -6, 0, 0 },
                { 0, -10, 0, 0 },
                { 4, -14, 0, 0 },
                { 1, -15, -1, 0 },
                { 1, -15, -1, 0 },
                { 12, -13, -2, 0 },
                { 3, -3, 1, 0 },
        };
        offsetLeft = frameOffsets[frameIndex][0];
        offsetRight = frameOffsets[frameIndex][1];
        width = 49;
        height = 46;
    }

    /**
     * Hitbox of 37 by 40 with a six-row table, so frameIndex must be 0 to 5.
     */
    public void setMediumHitbox() {
        if (keyCheck15 != Guard.keys[15]) return;
        int[][] frameOffsets = {
                { 12, 7, 11, 0 },
                { 12, 7, 21, -2 },
                { 12, 7, 12, 0 },
                { 7, 8, 4, 0 },
                { 3, 6, 6, 0 },
                { 15, 14, 4, 0 },
        };
        offsetLeft = frameOffsets[frameIndex][0];
        offsetRight = frameOffsets[frameIndex][1];
        width = 37;
        height = 40;
    }

    /**
     * Sets only the size; the offsets keep whatever values they had.
     */
    public void setDefaultHitbox() {
        if (keyCheck17 != Guard.keys[17]) return;
        width = 45;
        height = 40;
    }

    /**
     * Hitbox of 31 by 45 with a seven-row table, so frameIndex must be 0 to 6.
     */
    public void setCompactHitbox() {
        if (keyCheck17 != Guard.keys[17]) return;
        int[][] frameOffsets = {
                { 10, 5, 5, 0 },
                { 6, 3, 10, 0 },
                { 8, 2, 11, 0 },
                { 6, 5, 10, 0 },
                { 0, 7, 6, 0 },
                { 3, 7, 3, 0 },
                { -2, 8, 5, 0 },
        };
        offsetLeft = frameOffsets[frameIndex][0];
        offsetRight = frameOffsets[frameIndex][1];
        width = 31;
        height = 45;
    }

    /**
     * Type-11 hitbox of 40 by 40; its eleven rows match frames 0 to 10 used by the type-11
     * handler.
     */
    public void setTallHitbox() {
        if (keyCheck14 != Guard.keys[14]) return;
        int[][] frameOffsets = {
                { 0, 0, 0, 0 },
                { 0, 0, 1, 0 },
                { 4, 0, 1, 0 },
                { 7, -2, 0, 0 },
                { 2, 0, 0, 0 },
                { 4, -4, 2, 0 },
                { -4, -3, 20, 0 },
                { -5, -4, 18, 0 },
                { 20, -4, -9, 0 },
                { 20, -4, -12, 0 },
                { 18, -4, -13, 0 },
        };
        offsetLeft = frameOffsets[frameIndex][0];
        offsetRight = frameOffsets[frameIndex][1];
        width = 40;
        height = 40;
    }

    /**
     * Type-0 handler with one case per player state. Nearly every state moves through moveBy,
     * which detects landings (switching to 39 through spawnLandingEffect) and free falls
     * (switching to 15), so the cases mostly choose frames and movement. The main flows are idle 9
     * and walk 21, jump 5 into 6 into landing 39, attack 10 with its finisher 41, skills 11 and
     * 12, air attack 25 into fall 15, and death 7.
     */
    public void updatePlayer() {
        if (keyCheck17 != Guard.keys[17]) return;
        // Outside the death state, hp at or below 0 starts dying, and falling more than 40 pixels
        // below the bottom row of the map switches straight to scene 15. Example: a map 10 tiles
        // tall ends at 240, so posY 281 triggers it.
        if (state != 7) {
            if (hp <= 0) {
                locked = true;
                hp = 0;
                setState((byte)7);
            }
            // Fell below the bottom of the map.
            if (posY > TileMap.mapSize[1] * 24 + 40) {
                locked = true;
                hp = 0;
                MainCanvas.setScene((byte)15);
            }
        }
        switch (state) {
            case 4:
                frameIndex = 3;
                break;
            case 5:
                // The jump lasts seven ticks: the first moves up 1 pixel and each later tick 12,
                // so the rise is 73 pixels unless a ceiling stops it; sideways movement is 7
                // pixels per tick only while jumpMoving.
                frameList = new byte[]{27, 25, 25, 25, 25, 25, 26};
                frameIndex = frameList[stateTimer];
                if (stateTimer == 1) {
                    GameStage.addEffect(posX - 12, posY + 3, (byte)1, 0, 0, 0);
                    GameStage.addEffect(posX + (facingLeft ? 20 : 15), posY + 3, (byte)1, 1, 0, 0);
                }
                if (facingLeft) {
                    moveBy(jumpMoving ? -7 : 0, stateTimer == 0 ? -1 : -12);
                } else {
                    moveBy(jumpMoving ? 7 : 0, stateTimer == 0 ? -1 : -12);
                }
                if (++stateTimer >= frameList.length) {
                    setState((byte)6);
                }
                break;
            case 6:
                // The fall after a jump holds height on its first tick and then drops 12 pixels
                // per tick until moveBy reports a landing.
                if (stateTimer == 0) {
                    frameIndex = 26;
                } else {
                    frameIndex = 28;
                }
                if (facingLeft) {
                    moveBy(jumpMoving ? -7 : 0, stateTimer == 0 ? 0 : 12);
                } else {
                    moveBy(jumpMoving ? 7 : 0, stateTimer == 0 ? 0 : 12);
                }
                stateTimer++;
                break;
            case 7:
                frameList = new byte[]{33, 34, 34, 35, 36};
                offsetsY = new byte[]{0, -8, -10, -8, 0};
                frameIndex = frameList[stateTimer];
                // Death slows the frame delay to 300 and restores 100 on its last tick, which also
                // queues the final frame at an absolute position and switches to scene 15.
                GameMIDlet.frameDelay = 300;
                moveBy(facingLeft ? 10 : -10, 1);
                drawY = offsetsY[stateTimer];
                if (++stateTimer == frameList.length) {
                    drawX += posX;
                    drawY += posY;
                    Renderer.addByteFrames((byte)73, drawX, drawY + 5, facingLeft, GameStage.playerParts, GameStage.roleFrames[frameIndex], 20);
                    MainCanvas.setScene((byte)15);
                    GameMIDlet.frameDelay = 100;
                }
                break;
            case 9:
                frameList = new byte[]{0, 0, 1, 1, 0, 0, 2, 2};
                frameIndex = frameList[stateTimer % 8];
                // Idle probes 5 pixels down each tick so walking off a ledge is caught by moveBy
                // and turns into a fall.
                moving = false;
                if (flying) {
                    moveBy(0, 0);
                } else {
                    moveBy(0, 5);
                }
                if (++stateTimer == frameList.length) {
                    stateTimer = 0;
                }
                break;
            case 10:
                frameList = new byte[]{16, 17, 18, 0, 16, 17, 18, 19, 20, 20, 20};
                frameIndex = frameList[stateTimer];
                stateTimer++;
                // Example: one fire press sets the limit to 3, ending after frames 16, 17 and 18;
                // a second press during the attack allows 7 ticks; a third allows 15, which is
                // past the eleven-frame table, so the attack runs to its end and rolls luck + 10
                // percent for the finisher 41.
                if (stateTimer == comboLimit) {
                    setState((byte)9);
                }
                if (stateTimer == frameList.length) {
                    if (GameStage.rollPercent(luck + 10)) {
                        setState((byte)41);
                    } else {
                        setState((byte)9);
                    }
                }
                moveBy(0, 1);
                break;
            case 11:
                frameList = new byte[]{12, 13, 14, 15, 12, 13, 14, 15};
                // Dust appears on ticks 0, 3 and 6; after the eighth tick a 56 by 56 hazard is
                // spawned in front of the player with horizontal speed 10.
                if (stateTimer % 3 == 0) {
                    GameStage.addEffect(posX - 12, posY + 3, (byte)1, 0, 0, 0);
                    GameStage.addEffect(posX + (facingLeft ? 20 : 15), posY + 3, (byte)1, 1, 0, 0);
                }
                frameIndex = frameList[stateTimer];
                updateHitbox();
                moving = false;
                moveBy(0, 5);
                if (++stateTimer == frameList.length) {
                    GameStage.addObject(posX + (facingLeft ? -30 : -8), posY + 5, 50, facingLeft, 10, 0, 56, 56, 0, GameStage.hazards);
                    setState((byte)9);
                }
                break;
            case 12:
                frameList = new byte[]{39, 40, 41, 42, 39, 40, 41, 42, 43, 44, 45, 46, 46};
                if (stateTimer % 3 == 0) {
                    GameStage.addEffect(posX - 12, posY + 3, (byte)1, 0, 0, 0);
                    GameStage.addEffect(posX + (facingLeft ? 20 : 15), posY + 3, (byte)1, 1, 0, 0);
                }
                frameIndex = frameList[stateTimer];
                updateHitbox();
                moving = false;
                moveBy(0, 5);
                if (++stateTimer == frameList.length) {
                    setState((byte)9);
                }
                break;
            case 13:
                frameList = new byte[]{39, 40, 41, 42, 39, 40, 41, 42, 43, 44, 45, 46, 46};
                frameIndex = frameList[stateTimer];
                moving = false;
                moveBy(0, 5);
                if (++stateTimer == frameList.length) {
                    setState((byte)9);
                }
                break;
            case 15:
                frameIndex = 28;
                moveBy(0, 10);
                break;
            case 17:
                frameIndex = 33;
                // Knockback lasts three ticks, lifting the drawing by 2, 4 and 2 pixels while
                // moveBy pushes 5 pixels away from the facing side.
                offsetsY = new byte[]{-2, -4, -2};
                drawY += offsetsY[stateTimer];
                moveBy(facingLeft ? 5 : -5, 0);
                if (++stateTimer == offsetsY.length) {
                    setState((byte)9);
                }
                break;
            case 18:
                frameIndex = 0;
                // Level-up: an effect on the first tick, then an image rising 2 pixels per tick
                // above the head until tick 10.
                if (stateTimer == 0) {
                    GameStage.addEffect(posX + width / 2, posY + 15, (byte)22, 0, 0, 0);
                } else {
                    Renderer.addImage(91, posX - 8, posY - 20 - 2 * stateTimer, 36, (byte)0, 21);
                }
                if (++stateTimer == 10) {
                    setState((byte)9);
                }
                break;
            case 21:
                // Walking moves 7 pixels per tick with a 10-pixel gravity probe; the timer loops
                // through the eight walking frames.
                frameList = new byte[]{11, 4, 5, 6, 7, 8, 9, 10};
                frameIndex = frameList[stateTimer];
                if (facingLeft) {
                    moveBy(-7, 10);
                } else {
                    moveBy(7, 10);
                }
                if (++stateTimer >= frameList.length) {
                    stateTimer = 0;
                }
                break;
            case 24:
                frameIndex = 0;
                moveBy(facingLeft ? -7 : 7, 1);
                if (++stateTimer == 5) {
                    setState((byte)9);
                }
                break;
            case 25:
                // Air attack: four frames, then the fall state 15 takes over until landing.
                frameList = new byte[]{29, 30, 31, 32};
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) {
                    setState((byte)15);
                }
                break;
            case 39:
                frameIndex = 0;
                // Landing hands over to walking or idle depending on whether a direction key is
                // still held.
                if (directionHeld) {
                    setState((byte)21);
                    break;
                }
                setState((byte)9);
                break;
            case 41:
                frameList = new byte[]{20, 22, 24};
                frameIndex = frameList[stateTimer];
                if (++stateTimer == frameList.length) {
                    setState((byte)9);
                }
                moveBy(0, 1);
                break;
            case 49:
                frameList = new byte[]{36, 37};
                frameIndex = frameList[stateTimer];
                moving = false;
                moveBy(0, 0);
                if (++stateTimer == frameList.length) {
                    setState((byte)9);
                }
                break;
            case 50:
                frameIndex = 36;
                moveBy(0, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Queues a 40 by 5 background bar and a fill scaled by hp / maxHp. Example: hp 30 of 120 gives
     * a 10-pixel fill; integer division rounds down.
     */
    public void drawHealthBar(int x, int y) {
        if (keyCheck16 != Guard.keys[16]) return;
        Renderer.addRect((byte)1, x, y, 40, 5, true, 20, 15076904, 1000);
        Renderer.addRect((byte)1, x, y, 40 * hp / maxHp, 5, true, 20, 16247048, 1001);
    }

    public void drawFlyingMount(int x, int y) {
        if (keyCheck17 != Guard.keys[17]) return;
        // Alternates between two 25-pixel-high clip rows on even and odd GameStage.frameCount
        // values.
        Renderer.addSprite(19, x, y + 5, 0, GameStage.frameCount % 2 == 0 ? 25 : 0, 53, 25, 36, !facingLeft ? (byte)0 : (byte)1, 20);
    }

    /**
     * Queues this sprite for rendering. During scripts only types 0, 9, 8 and 4 are drawn.
     * updateHitbox runs first so the left and right offsets match frameIndex; the player subtracts
     * offsetRight when facing left and offsetLeft otherwise, while most enemy types do the reverse
     * and pass the inverted facing as the mirror flag.
     */
    public void draw() {
        if (keyCheck15 != Guard.keys[15]) return;
        if (game.scriptActive && type != 0 && type != 9 && type != 8 && type != 4) return;
        updateHitbox();
        // An enemy inside its hit-stop window shows its health bar in the top-right corner of the
        // view.
        if (hitStopTicks > 0 && type != 0) {
            drawHealthBar(TileMap.scrollX + MainCanvas.screenWidth - 40, TileMap.scrollY);
        }
        switch (type) {
            case 0: {
                // Blink while invulnerable.
                if (hitStopTicks > 0 && hitStopTicks % 2 == 0) return;
                if (flying) {
                    drawFlyingMount(posX - 22, posY + 13);
                }
                // The second idle frame is shifted one pixel left when facing left.
                if (state == 9 && frameIndex == 1 && facingLeft) {
                    drawX--;
                }
                Renderer.addByteFrames((byte)73, drawX + (facingLeft ? -offsetRight : -offsetLeft), drawY + 5, facingLeft, GameStage.playerParts, GameStage.roleFrames[frameIndex], 20);
                break;
            }
            case 2:
            case 13: {
                if (hp < 0) return;
                byte image = type == 2 ? (byte)100 : (byte)118;
                Renderer.addByteFrames(image, drawX + (facingLeft ? -offsetLeft : -offsetRight), drawY + 5, !facingLeft, GameStage.bearClips, GameStage.bearFrames[frameIndex], 20);
                break;
            }
            case 3:
                Renderer.addShortFrames((byte)120, drawX + (facingLeft ? -offsetLeft : -offsetRight), drawY + 5, !facingLeft, GameStage.fxClips, GameStage.laoyingFrames[frameIndex], 20);
                break;
            case 4:
                if (hp < 0) return;
                Renderer.addByteFrames((byte)39, drawX + (facingLeft ? -offsetLeft : -offsetRight), drawY + 5, !facingLeft, GameStage.enemy3Clips, GameStage.enemy3Frames[frameIndex], 20);
                break;
            case 5:
                if (hp < 0) return;
                Renderer.addByteFrames((byte)38, drawX + (facingLeft ? -offsetLeft : -offsetRight), drawY + 5, !facingLeft, GameStage.enemy5Clips, GameStage.enemy5Frames[frameIndex], 20);
                break;
            case 6: {
                if (hp < 0) return;
                drawX += facingLeft ? -offsetLeft : -offsetRight;
                width = 31;
                height = 38;
                // Type 6 also bobs by up to one pixel with the canvas frame counter and overlays
                // extra sprites on the first three attack ticks and during recovery 41,
                // alternating between two clips.
                Renderer.addImageRegion(124, drawX, drawY + 5 + MainCanvas.frameCounter % 4 / 2, GameStage.miscClips[frameIndex], 36, !facingLeft ? (byte)0 : (byte)1, 20);
                if (state == 10 && stateTimer < 3) {
                    if (stateTimer % 2 == 0) {
                        Renderer.addSprite(124, drawX + 6, drawY + 5 + MainCanvas.frameCounter % 4 / 2 - 11, 20, 38, 20, 20, 36, (byte)0, 20);
                    } else {
                        Renderer.addSprite(124, drawX + 6 + 2, drawY + 5 + MainCanvas.frameCounter % 4 / 2 - 11 - 2, 62, 0, 16, 16, 36,
                                facingLeft ? (byte)0 : (byte)1, 20);
                    }
                }
                if (state == 41) {
                    if (stateTimer % 4 / 2 == 0) {
                        Renderer.addSprite(124, drawX + 6, drawY + 5 + MainCanvas.frameCounter % 4 / 2 - 11, 0, 38, 20, 20, 36,
                                facingLeft ? (byte)0 : (byte)1, 20);
                        break;
                    }
                    Renderer.addSprite(124, drawX + 6 + 2, drawY + 5 + MainCanvas.frameCounter % 4 / 2 - 11 - 2, 62, 19, 16, 16, 36,
                            facingLeft ? (byte)0 : (byte)1, 20);
                }
                break;
            }
            case 8:
                drawFlyingMount(posX - 7, posY + 13);
                Renderer.addByteFrames((byte)14, drawX + (!facingLeft ? -offsetRight : -offsetLeft), drawY + 5, !facingLeft, GameStage.birdClips, GameStage.birdFrames[frameIndex], 20);
                break;
            case 9:
                // Type 9 is hidden in states 35 and 48 and once hp is negative.
                if (hp >= 0 && state != 35 && state != 48) {
                    Renderer.addShortFrames((byte)122, drawX + (facingLeft ? -offsetLeft : -offsetRight), drawY + 5, !facingLeft, GameStage.zyClips, GameStage.zyFrames[frameIndex], 20);
                    break;
                }
                return;
            case 10:
                if (hp < 0) return;
                drawX += facingLeft ? -offsetLeft : -offsetRight;
                Renderer.addImageRegion(119, drawX, drawY + 5, GameStage.bossFlameClips[frameIndex], 36, facingLeft ? (byte)0 : (byte)1, 20);
                break;
            case 11:
                if (hp < 0) return;
                Renderer.addShortFrames((byte)34, drawX + (facingLeft ? -offsetLeft : -offsetRight), drawY + 5, !facingLeft, GameStage.enemy2Clips, GameStage.enemy2Frames[frameIndex], 20);
                break;
            case 12:
                if (state == 19) return;
                // Type 12 is skipped in state 19 and passes 9 instead of 20 as the last argument
                // while dying.
                Renderer.addShortRegion(42, drawX, drawY + 5, GameStage.bossClips[frameIndex], 36, facingLeft ? (byte)0 : (byte)1, state == 7 ? 9 : 20);
                break;
            case 14:
                if (hp < 0) return;
                Renderer.addShortFrames((byte)121, drawX + (facingLeft ? -offsetLeft : -offsetRight), drawY + 5, !facingLeft, GameStage.enemy4Clips, GameStage.jianrenFrames[frameIndex], 20);
                break;
            default:
                break;
        }
    }

    /**
     * Fixed 60 by 80 box; offsetRight is how much wider than 60 the frame's source rectangle is.
     * Example: frame 2 has width 71, so offsetRight is 11; frame 6 reads row 1 of the second
     * table, width 61, so offsetRight is 1.
     */
    public void setFrameBoxHitbox() {
        if (keyCheck16 != Guard.keys[16]) return;
        width = 60;
        height = 80;
        offsetLeft = 0;
        offsetRight = 0;
        if (frameIndex < 5) {
            offsetRight = frameBoxesA[frameIndex][2] - width;
        } else {
            offsetRight = frameBoxesB[frameIndex - 5][2] - width;
        }
    }

    /**
     * Maps direction keys to the free-movement states 46 (right), 45 (left), 44 (down) and 22
     * (up), writing state directly instead of through setState. update would replace such a state
     * with nextState, while updateMovement reads state as it stands; stopDirectionMove returns
     * these states to 9.
     */
    public void onDirectionKey(int key) {
        if (keyCheck15 != Guard.keys[15]) return;
        switch (key) {
            case -4:
            case 54:
                state = 46;
                stateTimer = 0;
                facingLeft = false;
                break;
            case -3:
            case 52:
                state = 45;
                stateTimer = 0;
                facingLeft = true;
                break;
            case -2:
            case 56:
                state = 44;
                stateTimer = 0;
                break;
            case -1:
            case 50:
                state = 22;
                stateTimer = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Free-movement step: state 9 uses the idle frames and any other state the walking frames; the
     * four movement states shift 8 pixels vertically or 7 horizontally, and the result is clamped
     * to the screen with 32-pixel side margins and 56-pixel top and bottom margins. Example:
     * screen width 240 and width 19 cap posX at 189. drawX and drawY are set absolute here.
     */
    public void updateMovement() {
        if (keyCheck14 != Guard.keys[14]) return;
        if (state != 9) {
            frameList = new byte[]{ 11, 4, 5, 6, 7, 8, 9, 10 };
        } else {
            frameList = new byte[]{ 0, 0, 1, 1, 0, 0, 2, 2 };
        }
        frameIndex = frameList[stateTimer];
        if (++stateTimer >= frameList.length) {
            stateTimer = 0;
        }
        switch (state) {
            case 22:
                posY -= 8;
                break;
            case 44:
                posY += 8;
                break;
            case 45:
                posX -= 7;
                break;
            case 46:
                posX += 7;
                break;
            default:
                break;
        }
        if (posX <= 32) {
            posX = 32;
        }
        if (posX + width >= MainCanvas.screenWidth - 32) {
            posX = MainCanvas.screenWidth - width - 32;
        }
        if (posY - height < 56) {
            posY = height + 56;
        }
        if (posY + 10 >= MainCanvas.screenHeight - 56) {
            posY = MainCanvas.screenHeight - 10 - 56;
        }
        drawX = posX;
        drawY = posY;
    }

    /**
     * Handles a player key press, ignored while locked or while a script runs. Direction keys
     * record themselves in heldKeys so keyReleased can match the release, turn idle into walking
     * and steer jumps; fire starts or extends the attack combo; the up key and the two diagonal
     * keys jump; 55 cycles the skill and 57 casts it.
     */
    public void keyPressed(int key) {
        if (keyCheck14 != Guard.keys[14]) return;
        if (locked) return;
        if (game.scriptActive) return;
        switch (key) {
            case -7:
                // Both menu keys clear pendingEffects and switch scene, to 23 for one key and 3
                // for the other.
                GameStage.pendingEffects.removeAllElements();
                MainCanvas.setScene((byte)23);
                break;
            case -6:
                MainCanvas.setScene((byte)3);
                GameStage.pendingEffects.removeAllElements();
                break;
            case -5:
            case 53:
                // Outside idle and walking, fire only extends a running combo (3 to 7, then 7 to
                // 15) or, during a jump or its fall, starts the air attack 25.
                if (state != 9 && state != 21) {
                    // Pressing again during an attack extends the combo.
                    if (state == 10 && comboLimit == 3) {
                        comboLimit = 7;
                        break;
                    }
                    if (state == 10 && comboLimit == 7) {
                        comboLimit = 15;
                        break;
                    }
                    if (state != 6 && state != 5) {
                        break;
                    }
                    setState((byte)25);
                    break;
                }
                // On the ground, interaction, drop pickup and task checks come first, in that
                // order; the first that returns true consumes the press.
                if (game.checkInteraction() || game.pickUpDrop() || game.checkTaskState()) {
                    break;
                }
                setState((byte)10);
                comboLimit = 3;
                break;
            case -4:
            case 54:
                heldKeys[1] = key;
                directionHeld = true;
                heldFacingLeft = false;
                if (state == 9) {
                    facingLeft = false;
                    setState((byte)21);
                    moveDirection = 1;
                    break;
                }
                if (state != 5 && state != 6 && state != 15) {
                    break;
                }
                facingLeft = false;
                jumpMoving = true;
                break;
            case -3:
            case 52:
                heldKeys[0] = key;
                directionHeld = true;
                heldFacingLeft = true;
                if (state == 9) {
                    // While flying, a left press keeps the current facing, whereas a right press
                    // always faces right.
                    if (!flying) {
                        facingLeft = true;
                    }
                    setState((byte)21);
                    moveDirection = 0;
                    break;
                }
                if (state != 5 && state != 6 && state != 15) {
                    break;
                }
                facingLeft = true;
                jumpMoving = true;
                break;
            case -2:
            case 56:
                if (state == 9) {
                    if (flying) {
                        setState((byte)21);
                        moveDirection = 3;
                        break;
                    }
                    setState((byte)4);
                }
                break;
            case -1:
            case 50:
                if (state != 9 && state != 21) {
                    break;
                }
                if (flying) {
                    setState((byte)21);
                    moveDirection = 2;
                    return;
                }
                // A jump started while walking carries sideways movement; one started from idle
                // goes straight up.
                if (state == 21) {
                    jumpMoving = true;
                } else {
                    jumpMoving = false;
                }
                setState((byte)5);
                break;
            case 49:
                if (state != 9 && state != 21) {
                    break;
                }
                jumpMoving = true;
                facingLeft = true;
                setState((byte)5);
                break;
            case 51:
                if (state != 9 && state != 21) {
                    break;
                }
                jumpMoving = true;
                facingLeft = false;
                setState((byte)5);
                break;
            case 55:
                heldKeys[2] = key;
                skillIndex++;
                // skillIndex cycles through 0..maxCycle inclusive.
                if (skillIndex > maxCycle) {
                    skillIndex = 0;
                }
                break;
            case 57:
                // Needs idle or walking and more than 30 mp. Example: mp 31 casts and leaves 1.
                // The 30 mp is taken for every skillIndex once this check passes, including when
                // the helper setup does not run.
                if (state != 9 && state != 21 || mp <= 30) {
                    break;
                }
                switch (skillIndex) {
                    case 0:
                        setState((byte)11);
                        break;
                    case 1:
                        setState((byte)12);
                        break;
                    case 2:
                        if (game.needsRedraw) {
                            game.initHelpers();
                        }
                        break;
                    default:
                        break;
                }
                mp -= 30;
                break;
            default:
                break;
        }
    }

    /**
     * Ends free movement on any key release by setting state 9 directly; the key value is not
     * inspected.
     */
    public void stopDirectionMove(int key) {
        if (keyCheck16 != Guard.keys[16]) return;
        if (state == 22 || state == 44 || state == 45 || state == 46) {
            state = 9;
            stateTimer = 0;
        }
    }

    /**
     * Matches releases against heldKeys: the skill key just frees its slot and returns, and a left
     * or right release clears directionHeld and jumpMoving. After any release except the skill
     * key, a walking, winding-up or crouching player is settled to idle with a 1-pixel ground
     * probe; setState turns that back into walking if a direction is still flagged as held.
     */
    public void keyReleased(int key) {
        if (keyCheck15 != Guard.keys[15]) return;
        if (game.scriptActive) return;
        if (heldKeys[2] == key) {
            heldKeys[2] = -999;
            return;
        }
        if (heldKeys[0] == key) {
            directionHeld = false;
            heldKeys[0] = -999;
            jumpMoving = false;
        }
        if (heldKeys[1] == key) {
            directionHeld = false;
            heldKeys[1] = -999;
            jumpMoving = false;
        }
        if (state == 21 || nextState == 21 || state == 23 || state == 4) {
            setState((byte)9);
            moveBy(0, 1);
        }
    }

    /** Draws one player frame part by part, mirrored when requested. */
    private void drawFrame(int x, int y, int frame, boolean mirrored) {
        if (keyCheck15 != Guard.keys[15]) return;
        byte[] parts = GameStage.roleFrames[frame];
        // Each part is a five-byte record: part index, x offset, y offset, mirrored x offset and a
        // flip value whose low bit is toggled when mirrored. Example: the record 2, 5, -10, -8, 0
        // drawn mirrored goes to x - 8, y - 10 with flip value 1.
        for (int i = 0; i < parts.length; i += 5) {
            int partX = x + parts[i + (mirrored ? 3 : 1)];
            int partY = y + parts[i + 2];
            // Clip bytes go through Renderer.toUnsigned so values stored as negative bytes read as
            // positions and sizes from 128 to 255.
            int clipX = Renderer.toUnsigned(GameStage.playerParts[parts[i]][0]);
            int clipY = Renderer.toUnsigned(GameStage.playerParts[parts[i]][1]);
            int clipWidth = Renderer.toUnsigned(GameStage.playerParts[parts[i]][2]);
            Renderer.addSprite(73, partX, partY, clipX, clipY, clipWidth, Renderer.toUnsigned(GameStage.playerParts[parts[i]][3]), 36,
                    mirrored ? (byte)(parts[i + 4] ^ 1) : parts[i + 4], 20);
        }
    }

    /**
     * Picks the hitbox setter for the sprite type; types 3 and 12 set only the size here, type 12
     * from the current boss clip's width and height, and types not listed keep their previous box.
     */
    public void updateHitbox() {
        if (keyCheck17 != Guard.keys[17]) return;
        switch (type) {
            case 0:
                setPlayerHitbox();
                break;
            case 2:
            case 13:
                setFlatHitbox();
                break;
            case 3:
                width = 55;
                height = 55;
                break;
            case 4:
                setMiniHitbox();
                break;
            case 5:
                setSmallHitbox();
                break;
            case 9:
                setBigHitbox();
                break;
            case 10:
                setLargeHitbox();
                break;
            case 11:
                setTallHitbox();
                break;
            case 12:
                width = GameStage.bossClips[frameIndex][2];
                height = GameStage.bossClips[frameIndex][3];
                break;
            case 14:
                setSlimHitbox();
                break;
            default:
                break;
        }
    }

    /**
     * Player box of 19 by 31; besides the draw offsets it also reads hitOffsetX and hitOffsetY
     * from columns 2 and 3 of the player frame table.
     */
    public void setPlayerHitbox() {
        if (keyCheck15 != Guard.keys[15]) return;
        offsetLeft = GameStage.playerFrames[frameIndex][0];
        offsetRight = GameStage.playerFrames[frameIndex][1];
        hitOffsetX = GameStage.playerFrames[frameIndex][2];
        hitOffsetY = GameStage.playerFrames[frameIndex][3];
        width = 19;
        height = 31;
    }

    /**
     * Requests a state for the next update by writing nextState and zeroing stateTimer; the last
     * call in a tick wins. An enemy entering the death state 7 gives the player 5 hp and 5 mp,
     * capped at the maxima, and a request for idle 9 while a direction is held becomes walking 21
     * with the held facing unless the sprite is already walking.
     */
    public void setState(byte newState) {
        if (keyCheck14 != Guard.keys[14]) return;
        // A killed enemy restores some of the player's HP and MP.
        if (newState == 7 && type != 0) {
            GameStage.player.hp += 5;
            GameStage.player.mp += 5;
            // Example: hp 98 of 100 rises to 103 and is capped back to 100.
            if (GameStage.player.hp > GameStage.player.maxHp) {
                GameStage.player.hp = GameStage.player.maxHp;
            }
            if (GameStage.player.mp > GameStage.player.maxMp) {
                GameStage.player.mp = GameStage.player.maxMp;
            }
        }
        if (newState == 9 && state != 21 && directionHeld) {
            facingLeft = heldFacingLeft;
            nextState = 21;
            stateTimer = 0;
            return;
        }
        stateTimer = 0;
        nextState = newState;
    }

    /**
     * Applies a player hit to a sprite that is idle (9) or landing (39), has no hit-stop and has
     * hp above 0. Physical damage is a roll between the player's attackMin and attackMax minus
     * defense; magic damage is a roll within one eighth of the player's magicPower, minus
     * magicDefense. Damage is at least 1. A lethal hit marks killed and grants experience but
     * leaves the death state to the next landing.
     */
    public void takeHitPassive(boolean magic) {
        if (keyCheck15 != Guard.keys[15]) return;
        if (hitStopTicks <= 0 && hp > 0) {
            if (state != 9 && state != 39) return;
            int damage;
            if (!magic) {
                damage = game.randomBetween(GameStage.player.attackMin, GameStage.player.attackMax) - defense;
            } else {
                // Example: magicPower 80 and magicDefense 15 give a roll between 55 and 75.
                damage = game.randomBetween(GameStage.player.magicPower - magicDefense - GameStage.player.magicPower / 8,
                        GameStage.player.magicPower + GameStage.player.magicPower / 8 - magicDefense);
            }
            if (damage < 1) {
                damage = 1;
            }
            GameStage.addEffect(posX, posY - height, (byte)21, 0, 0, damage);
            if (hitStopTicks == 0) {
                hp -= damage;
                // Four ticks of hit-stop block further hits on this sprite for that time.
                hitStopTicks = 4;
                if (hp <= 0) {
                    killed = true;
                    grantExperience(GameStage.player);
                } else {
                    GameStage.addEffect(posX + (facingLeft ? 7 : 10), posY - 7, (byte)5, facingLeft ? 1 : 0, 0, 0);
                }
            }
        }
    }

    /**
     * Same damage rules as takeHitPassive, for sprites in any state except 19, 7, 12, 13 and 11. A
     * lethal hit shows a death effect for types other than 12, 3, 9 and 6, enters state 7 and
     * grants experience; a survivable one plays the hurt state 17 unless the sprite is winding up
     * or attacking, and never for type 9.
     */
    public void takeHit(boolean magic) {
        if (keyCheck17 != Guard.keys[17]) return;
        if (hitStopTicks > 0) return;
        if (state != 19 && state != 7 && state != 12 && state != 13 && state != 11 && hp > 0) {
            int damage;
            if (!magic) {
                damage = game.randomBetween(GameStage.player.attackMin, GameStage.player.attackMax) - defense;
            } else {
                damage = game.randomBetween(GameStage.player.magicPower - magicDefense - GameStage.player.magicPower / 8,
                        GameStage.player.magicPower + GameStage.player.magicPower / 8 - magicDefense);
            }
            if (damage < 1) {
                damage = 1;
            }
            GameStage.addEffect(posX, posY - height, (byte)21, 0, 0, damage);
            if (hitStopTicks == 0) {
                hp -= damage;
                hitStopTicks = 4;
                if (hp <= 0) {
                    if (type != 12 && type != 3 && type != 9 && type != 6) {
                        GameStage.addEffect(posX, posY + 10 + 5, (byte)8, facingLeft ? 1 : 0, 0, 0);
                    }
                    setState((byte)7);
                    grantExperience(GameStage.player);
                } else {
                    // Type 6 only reacts while recovering in state 41, where a hit sends it back
                    // to walking. Example for the jump below: with the view from 0 to 240 and
                    // width 31, a boss below half hp at posX 50 moves to 209 facing left.
                    if (state != 10 && state != 23 && (type != 9 && type != 6 || type == 6 && state == 41)) {
                        if (type == 6) {
                            // Below half HP: jump to the opposite side of the view.
                            if (hp < maxHp / 2) {
                                if (posX < TileMap.scrollX + TileMap.viewWidth / 2) {
                                    posX = TileMap.scrollX + TileMap.viewWidth - width;
                                    facingLeft = true;
                                } else {
                                    posX = TileMap.scrollX;
                                    facingLeft = false;
                                }
                            }
                            setState((byte)21);
                        } else {
                            setState((byte)17);
                        }
                    }
                    GameStage.addEffect(posX + (facingLeft ? 7 : 10), posY - 7, (byte)5, facingLeft ? 1 : 0, 0, 0);
                }
            }
        }
    }

    /**
     * Flat damage from the given attack and defence, at least 1, with a longer 15-tick hit-stop;
     * it grants no experience, and a survivable hit always plays the hurt state 17. Example:
     * attack 20 against defence 25 still deals 1.
     */
    public void receiveDamage(int attack, int defence) {
        if (keyCheck16 != Guard.keys[16]) return;
        if (state != 19 && state != 7 && state != 12 && state != 13) {
            int damage = attack - defence;
            if (damage < 1) {
                damage = 1;
            }
            if (hitStopTicks == 0) {
                hp -= damage;
                hitStopTicks = 15;
                if (hp <= 0) {
                    setState((byte)7);
                } else {
                    setState((byte)17);
                    GameStage.addEffect(posX + (facingLeft ? 7 : 10), posY - 7, (byte)5, facingLeft ? 1 : 0, 0, 0);
                }
            }
        }
    }

    /**
     * Physical damage doubled after defense: a roll of 30 against defense 10 deals 40, at least 1.
     * Surviving sprites other than type 9 enter the knockback state 40, which each handler
     * resolves by sliding back or re-seating on the ground.
     */
    public void receiveRangedHit() {
        if (keyCheck16 != Guard.keys[16]) return;
        if (hitStopTicks > 0) return;
        if (state != 19 && state != 7 && state != 12 && state != 13) {
            int damage = (game.randomBetween(GameStage.player.attackMin, GameStage.player.attackMax) - defense) * 2;
            if (damage < 1) {
                damage = 1;
            }
            if (hitStopTicks == 0) {
                hp -= damage;
                hitStopTicks = 4;
                if (hp <= 0) {
                    if (type != 12 && type != 3 && type != 9 && type != 6) {
                        GameStage.addEffect(posX, posY + 10, (byte)8, facingLeft ? 1 : 0, 0, 0);
                    }
                    setState((byte)7);
                    grantExperience(GameStage.player);
                } else {
                    if (type != 9) {
                        setState((byte)40);
                    }
                    GameStage.addEffect(posX + (facingLeft ? 7 : 10), posY - 7, (byte)5, facingLeft ? 1 : 0, 0, 0);
                }
            }
        }
    }

    /**
     * Stat curve for a given level; expToNext grows with the square. Example: level 3 gives maxHp
     * 120, defense 15 and expToNext 45.
     */
    public void setLevel(int lvl) {
        if (keyCheck16 != Guard.keys[16]) return;
        maxHp = 60 + lvl * 20;
        maxMp = 60 + lvl * 20;
        strength = lvl * 6;
        defense = lvl * 5;
        magicPower = 20 + lvl * 20;
        magicDefense = lvl * 5;
        expToNext = 5 * lvl * lvl;
    }

    /** Sets up an enemy from its map record: x, y, type, facing, patrol range, level. */
    public void init(short[] data) {
        if (keyCheck16 != Guard.keys[16]) return;
        randomDelay = game.randomBetween(15, 25);
        drawX = posX = data[0];
        // Rounded down to a multiple of 24, minus 1. Example: 100 becomes 95.
        posY = data[1] / 24 * 24 - 1;
        drawY = posY;
        type = (byte) data[2];
        if (data[3] == 0) {
            facingLeft = false;
        } else {
            facingLeft = true;
        }
        patrolRange = data[4];
        // state is written directly so update sees a change to the nextState requested below and
        // restarts the timer.
        state = 21;
        homeX = (short) posX;
        homeY = (short) posY;
        // Each branch picks the first state; walkSpeed is the step checkEnemyContact uses while
        // patrolling.
        switch (type) {
            case 2:
            case 4:
            case 5:
            case 10:
            case 13:
            case 14:
                setState((byte)21);
                walkSpeed = 2;
                break;
            case 3:
            case 12:
                state = 10;
                setState((byte)10);
                break;
            case 6:
            case 9:
                // Bosses
                setState((byte)9);
                walkSpeed = 6;
                facingLeft = true;
                level = data[5];
                maxHp = 600 + level * 400;
                maxMp = 60 + level * 5;
                strength = level * 10;
                defense = level * 5;
                magicPower = 50 + level * 10;
                magicDefense = level * 5;
                exp = 6 * level;
                hp = maxHp;
                directionHeld = false;
                setState((byte)48);
                return;
            default:
                setState((byte)21);
                walkSpeed = 6;
                break;
        }
        // Common stats for regular enemies. Example: level 3 gives maxHp 120, strength 24 and exp
        // 12.
        level = data[5];
        maxHp = 60 + level * 20;
        maxMp = 60 + level * 5;
        strength = level * 8;
        defense = level * 5;
        magicPower = 50 + level * 10;
        magicDefense = level * 3;
        exp = 4 * level;
        hp = maxHp;
        directionHeld = false;
    }

    /**
     * Patrol and attack logic run after the type handler. update passes this sprite as attacker,
     * so reads from attacker and writes to this sprite hit the same object. State 21 patrols
     * between homeX and homeX + patrolRange, pausing at random into 42 and starting the wind-up 23
     * when the target is close; state 42 waits randomDelay ticks and resumes, turning at random.
     */
    public void checkEnemyContact(GameConstants attacker, GameConstants target, int range) {
        if (keyCheck16 != Guard.keys[16]) return;
        if (hp <= 0) {
            return;
        }
        int ax = attacker.posX + (attacker.width / 2);  // center of attacker
        int tx = target.posX + (target.width / 2);  // center of target
        aiTicks++;

        switch (attacker.state) {
            case 21:
                // Walking: sometimes stop, attack when the target is in range.
                if (++stateTimer == 20) {
                    stateTimer = 0;
                    if (GameStage.rollPercent(50)) {
                        setState((byte)42);
                    }
                }
                // The target must be inside the patrol band widened by patrolRange on the left and
                // 30 pixels on the right, within 30 pixels vertically, and closer than range centre
                // to centre. When the centres coincide neither branch fires and the enemy keeps
                // patrolling.
                if (tx <= attacker.homeX + attacker.patrolRange + 30 && tx >= attacker.homeX - attacker.patrolRange
                        && Math.abs(target.posY - attacker.posY) < 30 && canAttack && Math.abs(ax - tx) < range) {
                    // Example: homeX 200, patrolRange 60 and range 60 accept target centres from
                    // 140 to 290 that lie within 60 pixels of the attacker's centre; the enemy
                    // then faces the target and winds up.
                    if (ax > tx) {
                        facingLeft = true;
                        setState((byte)23);
                        canAttack = false;
                        return;
                    }
                    if (ax < tx) {
                        facingLeft = false;
                        canAttack = false;
                        setState((byte)23);
                        return;
                    }
                }
                // Patrol between homeX and homeX + patrolRange.
                if (attacker.facingLeft) {
                    // Facing left, the enemy walks until its centre passes homeX, then turns right
                    // and may attack again.
                    if (ax < homeX) {
                        attacker.facingLeft = false;
                        canAttack = true;
                        break;
                    }
                    moveHorizontal(-attacker.walkSpeed, 1);
                    break;
                }
                // Facing right, it re-arms every tick and walks until its centre passes homeX +
                // patrolRange.
                canAttack = true;
                if (ax > homeX + patrolRange) {
                    attacker.facingLeft = true;
                    break;
                }
                moveHorizontal(attacker.walkSpeed, 1);
                break;

            case 42:
                // Standing still for a random time.
                if (++stateTimer == randomDelay) {
                    setState((byte)21);
                    // Half the time the enemy resumes in the opposite direction.
                    if (GameStage.rollPercent(50)) facingLeft = !facingLeft;
                    randomDelay = game.randomBetween(15, 25);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Steps an enemy by dx pixels while keeping it on the ground; probeDy is how far below the
     * feet the probe is taken, and the probe sits at the centre after the move.
     */
    public void moveHorizontal(int dx, int probeDy) {
        if (keyCheck14 != Guard.keys[14]) return;
        int probeX = posX + dx + width / 2;
        if (GameStage.mapView.isFreeAt(probeX, posY + probeDy) || GameStage.mapView.isRisingSlopeAt(probeX, posY + probeDy)
                || GameStage.mapView.isFallingSlopeAt(probeX, posY + probeDy)
                || GameStage.mapView.isRisingSlopeAt(probeX, posY + probeDy - height)
                || GameStage.mapView.isFallingSlopeAt(probeX, posY + probeDy - height)) {
            // When the probe ahead finds a free or slope tile at the feet or at head height, posY
            // is re-seated on its cell. Called with dx == 0 from attack states, this only re-seats
            // posY and may flip facing.
            posY = (short)((posY + probeDy) / 24 * 24 - 1);
            // The step direction then depends on which side of homeX the probe is: left of homeX
            // adds dx and faces right, otherwise subtracts dx and faces left.
            if (probeX < homeX) {
                facingLeft = false;
                posX += dx;
            } else {
                facingLeft = true;
                posX -= dx;
            }
        } else if (GameStage.mapView.isClearAt(probeX, posY - 12)) posX += dx;
        else {
            // Wall in the path — turn around
            if (probeX < homeX) {
                facingLeft = false;
                posX += dx;
            } else {
                facingLeft = true;
                posX -= dx;
            }
        }
    }

    // Expected values of Guard.keys; every method returns early on a mismatch.
    public static int keyCheck14 = 36995;
    public static int keyCheck15 = 7488;
    public static int keyCheck16 = 7080;
    public static int keyCheck17 = 43412;

}
