/**
 * Enemy with three variants picked by type 0, 1 and 2. Each variant has its own animation tables,
 * sprite id base (800, 1000, 1200), part bounds table and AI routine. Here facingLeft acts as the
 * walking direction: true moves toward smaller x.
 */
public final class Enemy extends GameConstants {
   /**
    * Shared by every instance. The constructor fills it only while it is still null, so the first
    * stage passed in stays stored and later constructor arguments are ignored.
    */
   static GameStage game;
   /**
    * Pose index chosen by updateMotion from the current state's frame table. draw then uses it to
    * pick the part list and, per variant, the size or offset row.
    */
   byte frame;
   byte lastFrame;
   boolean paused;
   /**
    * Stays true while stageId is 7, so the bars draw on every call. On the first draw after
    * leaving stage 7 the bars show once more, then this is cleared.
    */
   boolean flashing;
   public static final byte DEFAULT_SPEED = -5;
   static byte[][] spriteRectsA;
   static byte[][] spriteRectsB;
   /**
    * Bounds rows for variant 2 parts. Each row is four bytes, and drawPartsC reads columns 2 and 3
    * as sprite width and height. A part's sprite index must be below the 14 rows.
    */
   static byte[][] smallFrameBounds;
   /**
    * Bounds rows for variant 1 parts, read by drawPartsB the same way (columns 2 and 3). There are
    * 16 rows, so part indexes run 0 to 15.
    */
   static byte[][] altFrameBounds;
   /**
    * Records the starting direction from init. Later turns change facingLeft only.
    */
   boolean flipped;
   /**
    * Bounds rows for variant 0 parts, read by drawPartsA. There are 36 rows, indexed by the first
    * byte of each five-byte part.
    */
   static byte[][] frameBounds;
   byte tick = 0;
   /**
    * Incremented once per call of updateAi, updateChase or updateAttack while hp is above zero.
    * State 9 in updateAi and state 21 in updateAttack compare it to thresholds and reset it.
    */
   int timer = 0;
   /**
    * In updateChase this blocks a second attack on the same patrol leg. It is cleared when an
    * attack starts and set again at either patrol end or when state 17 finishes.
    */
   boolean canTurn = true;

   /**
    * The stage is stored only for the first enemy built; every later enemy shares that same
    * reference.
    */
   public Enemy(GameStage stage) {
      if(game == null) {
         game = stage;
      }

   }

   /**
    * Draws a 40-pixel bar, then a second bar scaled by hp/maxHp. Multiplying before
    * dividing keeps precision: hp 45 of maxHp 90 gives 20 pixels. applyLevel makes
    * maxHp at least 60 for non-negative levels.
    */
   public static final void drawHealthBars(GameConstants entity) {
      // Background bar at full width 40, placed at the scroll origin and 200 pixels down so it
      // sits at a fixed spot on screen.
      Renderer.addRect((byte)1, TileMap.scrollX, TileMap.scrollY + 200, 40, 5, true, 36, 16711680, 60);
      Renderer.addRect((byte)1, TileMap.scrollX, TileMap.scrollY + 200, 40 * entity.hp / entity.maxHp, 5, true, 36, 16776960, 61);
   }

   /**
    * data needs at least six entries: x, y, type, direction (nonzero means facingLeft), patrol
    * span in patrolRange, and level. homeX/homeY keep the spawn point that the patrol limits are
    * measured from.
    */
   public void init(short[] data) {
      this.posX = data[0];
      this.posY = data[1];
      this.type = (byte)data[2];
      if(data[3] == 0) {
         this.facingLeft = false;
      } else {
         this.facingLeft = true;
      }

      // Keeps a copy of the starting direction before any AI routine flips facingLeft.
      this.flipped = this.facingLeft;
      // patrolRange sets the extent of the patrol and the attack window in updateChase and
      // updateAttack, both measured from homeX.
      this.patrolRange = data[4];
      // Assigning state directly does not reset stateTimer. For types 0 to 3 the setState calls
      // below do that reset.
      this.state = 21;
      this.homeX = (short)this.posX;
      this.homeY = (short)this.posY;
      this.flashing = false;
      // applyLevel runs before the switch, so type 5's fixed strength of 50 replaces the
      // level-based value instead of being overwritten by it.
      this.applyLevel(data[5]);
      // Types 4 and 5 keep state 21 without a setState call. Values above 5 keep the walkSpeed set
      // before init. walkSpeed is later used as the per-tick step size.
      switch(this.type) {
      case 0:
         this.setState((byte)21);
         this.walkSpeed = (byte)2;
         break;
      case 1:
         this.setState((byte)21);
         this.walkSpeed = (byte)5;
         break;
      case 2:
         this.setState((byte)21);
         this.walkSpeed = (byte)2;
         break;
      case 3:
         this.setState((byte)9);
         this.walkSpeed = (byte)5;
         break;
      case 4:
         this.walkSpeed = (byte)2;
         break;
      case 5:
         this.walkSpeed = (byte)5;
         this.strength = 50;
      }

      // hp is copied last, from the maxHp that applyLevel just computed, so every enemy starts at
      // full health. For example, level 3 gives hp 90.
      this.hp = this.maxHp;
   }

   /**
    * Overwrites every stat from the level alone, each one linear in level. Level 0 gives maxHp 60
    * and strength 0. hp is not touched here, which is why init copies maxHp into hp afterwards.
    */
   public void applyLevel(int level) {
      // Example for level 2: maxHp 80, maxMp 80, strength 20, defense 20, magicPower 74,
      // magicDefense 20, exp 10.
      this.maxHp = 60 + level * 10;
      this.maxMp = 60 + level * 10;
      this.strength = level * 10;
      this.defense = level * 10;
      this.magicPower = 50 + level * 12;
      this.magicDefense = level * 10;
      this.exp = 5 * level;
   }

   public void setState(byte newState) {
      // stateTimer indexes each state's frame array from zero. A stale count from the previous
      // state could run past the end of the new array.
      this.stateTimer = 0;
      this.state = newState;
      if(this.state == 7) {
         switch(this.type) {
         case 0:
         default:
         }
      }

   }

   /**
    * Probes the map at the leading edge: posX + dx when moving left, or posX + dx + width
    * otherwise. If isFreeAt is true at posY, the entity reverses without moving. Otherwise it
    * moves only if isClearAt is true 12 pixels above posY, and reverses if not. A reversal leaves
    * posX unchanged for that call. Example: posX 100, width 24 and dx 4 probe x 128.
    */
   public static void moveHorizontal(GameConstants entity, int dx, int dy) {
      TileMap map = GameStage.mapView;
      int nextX = entity.posX + dx;
      int edge;
      if(dx < 0) {
         edge = 0;
      } else {
         edge = entity.width;
      }

      if(map.isFreeAt(nextX + edge, entity.posY)) {
         entity.facingLeft = !entity.facingLeft;
      } else {
         map = GameStage.mapView;
         nextX = entity.posX + dx;
         if(dx < 0) {
            edge = 0;
         } else {
            edge = entity.width;
         }

         // This second probe is 12 pixels higher than the first, so both checks must pass before
         // posX changes.
         if(map.isClearAt(nextX + edge, entity.posY - 12)) {
            entity.posX += dx;
         } else {
            entity.facingLeft = !entity.facingLeft;
         }
      }
   }

   /**
    * Variant 1's routine, called with range 80. Nothing runs once hp is 0 or below, so timer also
    * stops counting. States 10 and 21 walk; state 9 waits, then switches to 10.
    */
   public void updateAi(GameConstants self, GameConstants target, int range) {
      if(this.hp > 0) {
         // Centers use integer halves. posX 100 and width 24 give 112.
         int selfCenter = self.posX + self.width / 2;
         int targetCenter = target.posX + target.width / 2;
         // timer is incremented before the switch, so state 9 reaches 30 on its thirtieth call.
         ++this.timer;
         switch(self.state) {
         case 9:
            // State 9 waits 30 calls, then switches to state 10.
            if(this.timer >= 30) {
               this.timer = 0;
               this.setState((byte)10);
            }
            break;
         case 10:
            byte step;
            // The step here is a fixed 4 pixels per call in the facing direction. It does not read
            // walkSpeed.
            if(this.facingLeft) {
               step = -4;
            } else {
               step = 4;
            }

            moveHorizontal(this, step, 0);
            break;
         case 17:
            // This routine never advances stateTimer. Variant 1's updateMotion increments it
            // before calling here, so on the call that brings it to 4 the enemy faces the target.
            // The next call reaches 5 and returns to walking.
            if(this.stateTimer == 4) {
               if(selfCenter > targetCenter) {
                  self.facingLeft = true;
               } else {
                  self.facingLeft = false;
               }
            }
            break;
         case 21:
            byte walkStep;
            if(this.facingLeft) {
               walkStep = -4;
            } else {
               walkStep = 4;
            }

            moveHorizontal(this, walkStep, 0);
         }
      }

   }

   /**
    * Patrol and attack trigger for variants 0 and 2, called with ranges 60 and 80. State 17 waits
    * and then turns toward the target. State 21 either starts the state-10 attack or walks the
    * patrol.
    */
   public void updateChase(GameConstants self, GameConstants target, int range) {
      if(this.hp > 0) {
         int selfCenter = self.posX + self.width / 2;
         int targetCenter = target.posX + target.width / 2;
         ++this.timer;
         switch(self.state) {
         case 17:
            // stateTimer is advanced here, because the variant 0 and 2 animation code has no case
            // for state 17. After four calls the enemy faces the target, regains canTurn and
            // resumes state 21.
            ++this.stateTimer;
            if(this.stateTimer == 4) {
               this.canTurn = true;
               if(selfCenter > targetCenter) {
                  self.facingLeft = true;
               } else {
                  self.facingLeft = false;
               }

               this.setState((byte)21);
            }
            break;
         case 21:
            // An attack triggers only if all of these hold: the target's center is within [homeX -
            // patrolRange, homeX + patrolRange + 30], it is within 10 pixels vertically, it is closer
            // than range, canTurn is set, and the enemy faces the target.
            if(targetCenter <= self.homeX + self.patrolRange + 30 && targetCenter >= self.homeX - self.patrolRange && target.posY >= self.posY - 10 && target.posY <= self.posY + 10 && this.canTurn && Math.abs(selfCenter - targetCenter) < range) {
               // Example: facingLeft, selfCenter 200, targetCenter 160, range 60. The distance 40
               // is under 60 and the target lies on the facing side, so state 10 starts.
               // updateMotion returns the enemy to 21 when the attack frames run out.
               if(this.facingLeft && selfCenter > targetCenter) {
                  this.setState((byte)10);
                  // Clearing canTurn stops this check from firing again until the enemy reaches a
                  // patrol end or finishes state 17.
                  this.canTurn = false;
                  break;
               }

               if(!this.facingLeft && selfCenter < targetCenter) {
                  this.canTurn = false;
                  this.setState((byte)10);
                  break;
               }
            }

            // The patrol runs between homeX and homeX + patrolRange, measured at the enemy's center.
            // Reaching either end flips the direction.
            if(self.facingLeft) {
               if(selfCenter < this.homeX) {
                  self.facingLeft = false;
                  this.canTurn = true;
               } else {
                  // moveHorizontal can also reverse at a map obstacle. That path flips facingLeft
                  // without restoring canTurn.
                  moveHorizontal(this, -self.walkSpeed, 0);
               }
            } else if(selfCenter > this.homeX + this.patrolRange) {
               self.facingLeft = true;
               this.canTurn = true;
            } else {
               moveHorizontal(this, self.walkSpeed, 0);
            }
         }
      }

   }

   /**
    * Handles states 9, 17, 21 and 22 with its own rules. Horizontal motion changes posX directly
    * by walkSpeed, without map checks, and the turn points follow the visible screen instead of
    * homeX.
    */
   public void updateAttack(GameConstants self, GameConstants target, int range) {
      if(this.hp > 0) {
         int selfCenter = self.posX + self.width / 2;
         int targetCenter = target.posX + target.width / 2;
         ++this.timer;
         switch(self.state) {
         case 9:
            ++this.stateTimer;
            // After six calls in state 9 the enemy faces the target and returns to state 21.
            if(this.stateTimer == 6) {
               // Setting timer to 20 makes the next call reach 21, so the timer > 20 check on state
               // 21 passes at once.
               this.timer = 20;
               if(selfCenter > targetCenter) {
                  self.facingLeft = true;
               } else {
                  self.facingLeft = false;
               }

               this.setState((byte)21);
            }
            break;
         case 17:
            // Goes to state 9 when the target is to the left and faces left, or to the right and
            // faces right. Any other case, including equal centers, goes back to 21. Example:
            // selfCenter 200, targetCenter 150, target facing left gives state 9.
            if(selfCenter > targetCenter && target.facingLeft) {
               this.setState((byte)9);
               break;
            } else if(selfCenter < targetCenter && !target.facingLeft) {
               this.setState((byte)9);
               break;
            } else {
               this.setState((byte)21);
               break;
            }
         case 21:
            // The vertical window is uneven: from 10 pixels above posY to 100 below. Resetting
            // timer to 0 on an attack, with the timer > 20 test, leaves at least 21 calls between
            // attacks.
            if(targetCenter <= self.homeX + self.patrolRange && targetCenter >= self.homeX - self.patrolRange && target.posY >= self.posY - 10 && target.posY <= self.posY + 100 && Math.abs(selfCenter - targetCenter) < range && (this.facingLeft && selfCenter > targetCenter || !this.facingLeft && selfCenter < targetCenter) && this.timer > 20) {
               this.setState((byte)10);
               this.timer = 0;
            } else if(self.facingLeft) {
               // The left turn point is the left screen edge, scrollX. The right one is scrollX +
               // screenWidth - 39. Each turn also enters state 22.
               if(selfCenter < TileMap.scrollX) {
                  self.facingLeft = false;
                  this.setState((byte)22);
               } else {
                  self.posX -= self.walkSpeed;
               }
            } else if(selfCenter > TileMap.scrollX + MainCanvas.screenWidth - 39) {
               self.facingLeft = true;
               this.setState((byte)22);
            } else {
               self.posX += self.walkSpeed;
            }
            break;
         case 22:
            // Closes the vertical gap to the target by 10 per call and snaps once within 10.
            // Example: posY 100 with the target at 135 goes 110, 120, 130, then 135.
            byte step = 10;
            if(Math.abs(target.posY - self.posY) <= step) {
               self.posY = target.posY;
            } else if(self.posY - target.posY > step) {
               self.posY -= step;
            } else {
               self.posY += step;
            }
         }
      }

   }

   /**
    * For each variant it first advances the animation for the current state, then runs that
    * variant's AI routine, then sets the draw position. The AI therefore sees the stateTimer
    * already advanced for this call.
    */
   public void updateMotion() {
      // drawX and drawY end up holding the draw x and y for this frame. draw reads them
      // afterward.
      this.drawX = 0;
      this.drawY = 0;
      switch(this.type) {
      case 0:
         switch(this.state) {
         case 0:
         default:
            break;
         case 7: {
            // Death animation of 13 frames. At its end the enemy enters state 19, which draw
            // skips. Its exp is added to the player's, and an item drop is added at its position.
            byte[] frames = new byte[]{(byte)7, (byte)8, (byte)9, (byte)10, (byte)11, (byte)10, (byte)11, (byte)12, (byte)12, (byte)12, (byte)12, (byte)12, (byte)12};
            // Frame lookups need stateTimer below the table length. setState resets it to 0 on
            // every state change, so state 7 runs for exactly 13 calls.
            this.frame = frames[this.stateTimer];
            ++this.stateTimer;
            if(this.stateTimer == frames.length) {
               this.setState((byte)19);
               // Runs once per death, because the enemy leaves state 7 on the same call.
               GameStage.player.exp += this.exp;
               // The two drop arguments come from frameCount modulo 50 and modulo 4, so they fall
               // in 0 to 49 and 0 to 3.
               GameStage.addDrop(this.posX, this.posY, GameStage.frameCount % 50, GameStage.frameCount % 4);
            }
            break;
         }
         case 10: {
            // A five-frame attack that ends back in state 21. canTurn stays cleared until
            // updateChase restores it.
            byte[] frames = new byte[]{(byte)3, (byte)4, (byte)5, (byte)6, (byte)3};
            this.frame = frames[this.stateTimer];
            ++this.stateTimer;
            if(this.stateTimer == frames.length) {
               this.setState((byte)21);
               break;
            }
            break;
         }
         // The walk cycle loops by resetting stateTimer instead of changing state.
         case 21: {
            // Four walk poses, then stateTimer wraps to 0 while the state stays 21.
            byte[] frames = new byte[]{(byte)0, (byte)1, (byte)2, (byte)3};
            this.frame = frames[this.stateTimer];
            ++this.stateTimer;
            if(this.stateTimer == frames.length) {
               this.stateTimer = 0;
               break;
            }
         }
         }

         // drawX and drawY are copied after the AI call, so they include any move made during this
         // call.
         this.updateChase(this, GameStage.player, 60);
         this.drawX = this.posX;
         this.drawY = this.posY;
         break;
      case 1:
         switch(this.state) {
         case 7: {
            // Variant 1 falls with per-frame x shifts that depend on direction. It then refills
            // hp to maxHp, rests 50 ticks in state 35 and rises through state 36. So this
            // variant comes back at full health.
            byte[] frames = new byte[]{(byte)0, (byte)4, (byte)4, (byte)5, (byte)5, (byte)6, (byte)6, (byte)7, (byte)7, (byte)7, (byte)7};
            // Facing left, the shifts add up to 3 - 7 = -4 over the fall. Facing right, they add
            // up to 6 + 1 - 1 = +6.
            this.frame = frames[this.stateTimer];
            if(this.facingLeft) {
               byte[] offsets = new byte[]{(byte)3, (byte)0, (byte)0, (byte)-7, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
               this.posX += offsets[this.stateTimer];
            } else {
               byte[] offsets = new byte[]{(byte)0, (byte)6, (byte)0, (byte)1, (byte)0, (byte)-1, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
               this.posX += offsets[this.stateTimer];
            }

            ++this.stateTimer;
            if(this.stateTimer == frames.length) {
               this.setState((byte)35);
               this.hp = this.maxHp;
            }

            this.drawX = this.posX;
            this.drawY = this.posY;
            break;
         }
         case 17:
            // Lasts five calls. stateTimer reaches 4 on the fourth, when updateAi turns the enemy
            // to face the target, and 5 on the fifth, which returns it to walking.
            ++this.stateTimer;
            if(this.stateTimer == 5) {
               this.setState((byte)21);
            }

            this.drawX = this.posX;
            this.drawY = this.posY;
            break;
         case 21: {
            // Three walk poses that loop by wrapping stateTimer.
            byte[] frames = new byte[]{(byte)1, (byte)2, (byte)3};
            this.frame = frames[this.stateTimer];
            // step offsets are built here but not applied
            if(this.facingLeft) {
               byte[] offsets = new byte[]{(byte)-5, (byte)2, (byte)-2, (byte)0};
            } else {
               byte[] offsets = new byte[]{(byte)0, (byte)2, (byte)0, (byte)2};
            }

            ++this.stateTimer;
            if(this.stateTimer == frames.length) {
               this.stateTimer = 0;
            }

            this.drawX = this.posX;
            this.drawY = this.posY;
            break;
         }
         case 35:
            // Frame 7, the lowest pose, is held for 50 calls before the rise starts.
            this.frame = (byte)7;
            ++this.stateTimer;
            if(this.stateTimer == 50) {
               this.setState((byte)36);
            }

            this.drawX = this.posX;
            this.drawY = this.posY;
            break;
         case 36: {
            // The rise plays the fall poses in reverse over eight calls and ends in state 21.
            byte[] frames = new byte[]{(byte)7, (byte)6, (byte)6, (byte)5, (byte)5, (byte)4, (byte)4, (byte)0};
            this.frame = frames[this.stateTimer];
            // step offsets are built here but not applied
            if(this.facingLeft) {
               byte[] offsets = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)-7, (byte)0, (byte)0, (byte)3};
            } else {
               byte[] offsets = new byte[]{(byte)0, (byte)0, (byte)-1, (byte)0, (byte)1, (byte)0, (byte)6, (byte)0};
            }

            ++this.stateTimer;
            if(this.stateTimer == frames.length) {
               this.setState((byte)21);
            }

            this.drawX = this.posX;
            this.drawY = this.posY;
         }
         }

         // updateAi runs after drawX was copied in the states above. A step it takes in state 10
         // or 21 therefore shows on the next draw.
         this.updateAi(this, GameStage.player, 80);
         break;
      case 2:
         switch(this.state) {
         case 0:
         default:
            break;
         case 7:
            ++this.stateTimer;
            // Variant 2 has no death animation and goes straight to state 19.
            this.setState((byte)19);
            break;
         case 10: {
            // Nine attack frames that hold pose 5 for the last five calls.
            byte[] frames = new byte[]{(byte)3, (byte)3, (byte)4, (byte)4, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5};
            this.frame = frames[this.stateTimer];
            if(this.facingLeft) {
               // Facing left, the attack shifts the enemy -10 in total. Facing right, it shifts
               // +2.
               byte[] offsets = new byte[]{(byte)0, (byte)0, (byte)-2, (byte)0, (byte)-8, (byte)0, (byte)0, (byte)0, (byte)0};
               this.posX += offsets[this.stateTimer];
            } else {
               byte[] offsets = new byte[]{(byte)0, (byte)0, (byte)2, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
               this.posX += offsets[this.stateTimer];
            }

            ++this.stateTimer;
            if(this.stateTimer == frames.length) {
               this.setState((byte)21);
            }
            break;
         }
         case 21: {
            // The walk alternates back through pose 0: 0, 1, 0, 2.
            byte[] frames = new byte[]{(byte)0, (byte)1, (byte)0, (byte)2};
            this.frame = frames[this.stateTimer];
            ++this.stateTimer;
            if(this.stateTimer == frames.length) {
               this.stateTimer = 0;
               break;
            }
            break;
         }
         }

         this.updateChase(this, GameStage.player, 80);
         // drawX was zeroed at the top of updateMotion, so adding posX gives the same result as
         // assigning it.
         this.drawX += this.posX;
         this.drawY = this.posY;
      }

   }

   /**
    * Shows optional health bars, starts death when hp is gone, then sets this variant's size or
    * offsets and queues the sprite parts for the current frame.
    */
   public void draw() {
      // State 19 is never drawn.
      if(this.state != 19) {
         // While stageId is 7 the bars draw on every call.
         if(GameStage.stageId == 7) {
            this.flashing = true;
            drawHealthBars(this);
         } else if(this.flashing) {
            drawHealthBars(this);
            this.flashing = false;
         }

         // Excluding states 7 and 19 starts the death state only once. Health reaching zero acts
         // only when the enemy is drawn.
         if(this.hp <= 0 && this.state != 7 && this.state != 19) {
            this.setState((byte)7);
         }

         // offsetLeft and offsetRight serve as scratch x offsets. Only variant 0 fills them, through
         // setFrameOffsets. The other variants draw with both at zero.
         this.offsetLeft = 0;
         this.offsetRight = 0;
         switch(this.type) {
         case 0:
            // Fills offsetLeft and offsetRight from the row for the current frame and fixes the
            // hitbox size.
            this.setFrameOffsets(this.frame);
            // The offset side follows direction. For pose 4, x shifts by 8 when facingLeft and by 39
            // otherwise.
            this.drawX += this.facingLeft?-this.offsetRight:-this.offsetLeft;
            this.drawPartsA(this.drawX, this.drawY, this.frame, this.facingLeft);
            break;
         case 1:
            // Width and height follow the pose, and the next update's center calculations use
            // them. For example, pose 0 has width 21, so the center is posX + 10.
            this.setSizeOne(this.frame);
            this.drawPartsB(this.drawX, this.drawY, this.frame, this.facingLeft);
            break;
         case 2:
            // Same idea as variant 1, with variant 2's per-pose sizes.
            this.setSizeTwo(this.frame);
            this.drawPartsC(this.drawX, this.drawY, this.frame, this.facingLeft);
         }
      }

   }

   // each part takes 5 bytes: sprite index, x offset when flipped, y offset, x offset when not flipped, mirror flag
   private void drawPartsA(int x, int y, int pose, boolean flip) {
      byte[] parts = null;
      switch(pose) {
      case 0:
         parts = new byte[]{0, 12, -29, 10, 0, 8, 22, -20, 8, 0, 27, 8, -16, 19, 0, 13, 4, -24, 29, 0, 12, 0, -38, 35, 0, 35, 22, -9, 8, 0, 29, 13, 0, 18, 0, 24, 27, 0, 0, 0};
         break;
      case 1:
         parts = new byte[]{0, 12, -31, 4, 0, 8, 22, -22, 2, 0, 27, 8, -18, 13, 0, 13, 4, -26, 23, 0, 12, 0, -40, 29, 0, 6, 21, 0, 0, 0};
         break;
      case 2:
         parts = new byte[]{0, 12, -29, 10, 0, 8, 22, -20, 8, 0, 27, 8, -16, 19, 0, 13, 4, -24, 29, 0, 12, 0, -38, 35, 0, 32, 20, -10, 9, 0, 30, 13, 0, 19, 0, 22, 27, 0, 0, 0};
         break;
      case 3:
         parts = new byte[]{0, 12, -31, 3, 0, 8, 22, -22, 1, 0, 27, 8, -18, 12, 0, 13, 4, -26, 22, 0, 12, 0, -40, 28, 0, 10, 20, 0, 0, 0};
         break;
      case 4:
         parts = new byte[]{0, 4, -27, 48, 0, 11, 16, -9, 42, 0, 25, 0, -22, 55, 0, 9, 29, -14, 26, 0, 15, 45, -6, 0, 0, 28, 12, 0, 49, 0, 23, 28, 0, 32, 0};
         break;
      case 5:
         parts = new byte[]{14, 0, -18, 45, 0, 1, 50, -18, 4, 0, 21, 69, -9, 10, 0, 31, 64, -1, 21, 0, 23, 84, 0, 0, 0};
         break;
      case 6:
         parts = new byte[]{14, 0, -18, 45, 0, 1, 50, -18, 4, 0, 21, 69, -9, 10, 0, 31, 64, -1, 21, 0, 23, 84, 0, 0, 0, 18, 0, -12, 48, 0, 17, 47, -11, 2, 0};
         break;
      case 7:
         parts = new byte[]{0, 0, -21, 11, 0, 3, 19, -11, 0, 0, 19, 19, 0, 0, 0};
         break;
      case 8:
         parts = new byte[]{0, 0, -22, 12, 0, 3, 19, -12, 1, 0, 34, 18, 0, 0, 0};
         break;
      case 9:
         parts = new byte[]{0, 0, -25, 16, 0, 7, 15, 0, 0, 0, 33, 25, -17, 1, 0};
         break;
      case 10:
         parts = new byte[]{0, 0, -28, 16, 0, 2, 15, 0, 0, 0};
         break;
      case 11:
         parts = new byte[]{4, 0, -24, 18, 0, 2, 13, 0, 0, 0};
         break;
      case 12:
         parts = new byte[]{2, 9, 0, 0, 0, 5, 0, -10, 15, 0};
         break;
      default:
         break;
      }

      // Walks the parts five bytes at a time. The sprite id is 800 plus the index. The y offset
      // comes from column 2, and width and height from frameBounds columns 2 and 3. Example: pose
      // 0's first part, not flipped, goes to x + 10, y - 29 with size 19 by 16, and its mirror
      // argument is 1.
      for(int i = 0; i < parts.length; i += 5) {
         // The mirror argument is 1 when the part's flag and the flip flag are both zero or both
         // set, and 0 otherwise.
         Renderer.addSprite(800 + parts[i], x + parts[i + (!flip?3:1)], y + parts[i + 2], 0, 0, frameBounds[parts[i]][2], frameBounds[parts[i]][3], 36, !flip ? (parts[i + 4] == 0 ? (byte)1 : (byte)0) : (parts[i + 4] == 0 ? (byte)0 : (byte)1), 21);
      }

   }

   /**
    * Column 0 of each row is the x offset used when facingLeft, and column 1 the offset used
    * otherwise. The hitbox stays 24 by 45 for every pose.
    */
   private void setFrameOffsets(int pose) {
      // Rows are looked up by the current frame, which draw also passes as pose. That is why there
      // are 13 rows, one for each pose 0 to 12.
      int[][] offsets = new int[][]{{9, 8, 6, 0}, {9, 2, 8, 0}, {9, 8, 6, 0}, {9, 1, 8, 0}, {8, 39, -2, 0}, {60, 11, -9, 1}, {60, 11, -9, 1}, {7, -1, -7, -1}, {7, 0, -7, 0}, {9, 2, -4, 0}, {10, 1, -3, 2}, {8, 1, -3, 2}, {4, 1, -22, 2}};
      this.offsetLeft = offsets[this.frame][1];
      this.offsetRight = offsets[this.frame][0];
      this.width = 24;
      this.height = 45;
   }

   /**
    * Variant 1's parts use sprite ids based at 1000 and sizes from altFrameBounds. Poses 4 to 7
    * are single sprites with zero offsets, shown during the fall, rest and rise.
    */
   private void drawPartsB(int x, int y, int pose, boolean flip) {
      byte[] parts = null;
      switch(pose) {
      case 0:
         parts = new byte[]{4, 0, -22, 8, 0, 5, 7, -11, 7, 0, 6, 6, -8, 7, 0, 7, 6, -3, 1, 0, 8, 7, 0, 0, 0, 10, 5, -10, 13, 0, 12, 5, -20, 6, 0};
         break;
      case 1:
         parts = new byte[]{4, 7, -27, 8, 0, 5, 14, -16, 7, 0, 6, 13, -13, 7, 0, 7, 12, -8, 2, 0, 8, 13, -5, 1, 0, 11, 15, 0, 9, 0, 15, 12, -29, 0, 0, 9, 0, -20, 13, 0};
         break;
      case 2:
         parts = new byte[]{4, 7, -27, 8, 0, 5, 14, -16, 7, 0, 6, 13, -13, 7, 0, 7, 13, -8, 1, 0, 8, 14, -5, 0, 0, 11, 15, 0, 9, 0, 13, 12, -25, 0, 0, 9, 0, -20, 13, 0};
         break;
      case 3:
         parts = new byte[]{4, 7, -27, 9, 0, 5, 14, -16, 8, 0, 6, 13, -13, 8, 0, 7, 13, -8, 2, 0, 8, 15, -5, 0, 0, 11, 15, 0, 10, 0, 14, 12, -26, 0, 0, 9, 0, -20, 14, 0};
         break;
      case 4:
         parts = new byte[]{0, 0, 0, 0, 0};
         break;
      case 5:
         parts = new byte[]{1, 0, 0, 0, 0};
         break;
      case 6:
         parts = new byte[]{2, 0, 0, 0, 0};
         break;
      case 7:
         parts = new byte[]{3, 0, 0, 0, 0};
         break;
      default:
         break;
      }

      // Same five-byte layout and mirror rule as drawPartsA, with base 1000.
      for(int i = 0; i < parts.length; i += 5) {
         Renderer.addSprite(1000 + parts[i], x + parts[i + (!flip?3:1)], y + parts[i + 2], 0, 0, altFrameBounds[parts[i]][2], altFrameBounds[parts[i]][3], 36, !flip ? (parts[i + 4] == 0 ? (byte)1 : (byte)0) : (parts[i + 4] == 0 ? (byte)0 : (byte)1), 21);
      }

   }

   /**
    * Poses 4 to 7 shrink the height from 36 down to 4 as the body drops. A pose outside 0 to 7
    * leaves the size unchanged.
    */
   public void setSizeOne(int pose) {
      switch(pose) {
      case 0:
         this.width = 21;
         this.height = 33;
         break;
      case 1:
         this.width = 28;
         this.height = 38;
         break;
      case 2:
         this.width = 28;
         this.height = 38;
         break;
      case 3:
         this.width = 29;
         this.height = 38;
         break;
      case 4:
         this.width = 24;
         this.height = 36;
         break;
      case 5:
         this.width = 30;
         this.height = 23;
         break;
      case 6:
         this.width = 24;
         this.height = 13;
         break;
      case 7:
         this.width = 23;
         this.height = 4;
      }

   }

   /**
    * Variant 2's parts use sprite ids based at 1200 and sizes from smallFrameBounds. Poses 0 to 2
    * come from the walk table and 3 to 5 from the attack table.
    */
   private void drawPartsC(int x, int y, int pose, boolean flip) {
      byte[] parts = null;
      switch(pose) {
      case 0:
         parts = new byte[]{3, 0, -37, 2, 0, 4, 14, -27, 1, 0, 5, 13, -2, 0, 0, 13, 13, -10, 9, 0, 6, 12, 0, 5, 0};
         break;
      case 1:
         parts = new byte[]{3, 0, -36, 2, 0, 4, 14, -26, 1, 0, 5, 13, -1, 0, 0, 8, 12, -10, 11, 0, 7, 8, 0, 9, 0, 11, 22, 0, 1, 0};
         break;
      case 2:
         parts = new byte[]{3, 0, -35, 6, 0, 4, 14, -25, 5, 0, 5, 13, 0, 4, 0, 9, 10, -9, 15, 0, 10, 6, 0, 15, 0, 12, 24, 0, 0, 0};
         break;
      case 3:
         parts = new byte[]{0, 5, -26, 0, 0, 5, 5, -1, 2, 0, 8, 4, -10, 13, 0, 7, 0, 0, 11, 0, 11, 14, 0, 3, 0};
         break;
      case 4:
         parts = new byte[]{1, 0, -26, 0, 0, 5, 7, -1, 0, 0, 8, 6, -10, 11, 0, 7, 2, 0, 9, 0, 11, 16, 0, 1, 0};
         break;
      case 5:
         parts = new byte[]{2, 0, -26, 0, 0, 5, 15, -1, 0, 0, 8, 14, -10, 11, 0, 7, 10, 0, 9, 0, 11, 24, 0, 1, 0};
         break;
      default:
         break;
      }

      // Same five-byte layout and mirror rule, with base 1200.
      for(int i = 0; i < parts.length; i += 5) {
         Renderer.addSprite(1200 + parts[i], x + parts[i + (!flip?3:1)], y + parts[i + 2], 0, 0, smallFrameBounds[parts[i]][2], smallFrameBounds[parts[i]][3], 36, !flip ? (parts[i + 4] == 0 ? (byte)1 : (byte)0) : (parts[i + 4] == 0 ? (byte)0 : (byte)1), 21);
      }

   }

   /**
    * The attack poses run from 55 pixels tall at pose 3 down to 42 at pose 5. A pose outside 0 to
    * 5 leaves the size as it was.
    */
   public void setSizeTwo(int pose) {
      switch(pose) {
      case 0:
         this.height = 49;
         this.width = 26;
         break;
      case 1:
         this.height = 48;
         this.width = 26;
         break;
      case 2:
         this.height = 47;
         this.width = 30;
         break;
      case 3:
         this.height = 55;
         this.width = 20;
         break;
      case 4:
         this.height = 48;
         this.width = 20;
         break;
      case 5:
         this.height = 42;
         this.width = 28;
      }

   }

   static {
      // Runs once when the class loads, before any enemy is drawn. Each bounds row holds four
      // bytes, and the drawing code reads only columns 2 and 3 as width and height.
      spriteRectsA = new byte[12][];
      spriteRectsB = new byte[12][];
      smallFrameBounds = new byte[][]{{0, 0, 15, 29}, {15, 0, 20, 22}, {35, 0, 28, 16}, {36, 16, 24, 12}, {50, 29, 11, 10}, {63, 0, 13, 25}, {0, 29, 9, 10}, {11, 29, 9, 10}, {22, 29, 3, 10}, {27, 29, 5, 10}, {34, 30, 9, 9}, {45, 32, 3, 7}, {63, 27, 6, 12}, {71, 28, 4, 11}};
      altFrameBounds = new byte[][]{{0, 0, 24, 36}, {24, 0, 30, 23}, {26, 23, 24, 13}, {35, 36, 23, 4}, {0, 37, 13, 11}, {13, 37, 7, 11}, {20, 37, 8, 3}, {20, 40, 14, 5}, {21, 45, 14, 3}, {36, 40, 15, 8}, {58, 34, 3, 14}, {52, 41, 4, 5}, {61, 34, 10, 12}, {54, 0, 16, 13}, {54, 13, 17, 12}, {54, 25, 16, 9}};
      frameBounds = new byte[][]{{0, 0, 19, 16}, {20, 0, 41, 19}, {61, 0, 20, 18}, {82, 0, 11, 21}, {0, 16, 15, 20}, {15, 17, 14, 15}, {29, 20, 14, 22}, {44, 20, 20, 17}, {66, 19, 11, 17}, {77, 22, 16, 15}, {0, 37, 14, 22}, {15, 33, 13, 26}, {29, 44, 6, 13}, {35, 44, 8, 14}, {43, 37, 50, 6}, {43, 43, 26, 10}, {69, 43, 24, 11}, {45, 54, 46, 4}, {0, 59, 47, 12}, {48, 58, 11, 12}, {60, 58, 12, 10}, {74, 59, 16, 9}, {0, 71, 14, 10}, {15, 71, 11, 9}, {27, 71, 14, 9}, {41, 71, 16, 9}, {58, 72, 10, 8}, {69, 69, 14, 8}, {0, 81, 10, 9}, {11, 81, 10, 9}, {22, 80, 9, 10}, {32, 82, 10, 8}, {43, 80, 12, 10}, {55, 83, 9, 6}, {69, 43, 13, 10}, {82, 43, 11, 11}};
   }
}
