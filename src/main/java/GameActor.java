/*
 * Keeps one actor whose stats array means different things depending on its type. Type 0 walks the
 * tile map, type 1 carries battle values and timed effects, type 2 drifts by a fixed velocity for
 * a number of ticks, and type 4 holds only a screen position. For type 0, update runs a per-tick
 * idle/walk state machine, driven by keys for the player and by wandering or queued paths
 * otherwise. Every walking step goes through tryMove, which checks blocked tiles and other type 0
 * actors, then moves the actor's claims in the shared occupancy grid. Drawing uses stats, not the
 * inherited position, with a camera offset.
 */
import javax.microedition.lcdui.Graphics;

import core.ObjectList;

public final class GameActor extends Sprite {
   /**
    * Type 0 (14 ints): 0 and 1 are the position, 2 the facing (0 up, 1 right, 2 down, 3 left), 3
    * and 4 the destination, 5 the type itself, 6 the state (0 idle, 1 walking), 7 the step in
    * pixels, 10 and 11 the position times 256, 12 the bar value and 13 a forced facing. Type 1 (51
    * ints): 5 action, 7 level, 8 experience, 9 and 10 HP and its maximum, 12 and 13 MP and its
    * maximum, 23 slot, 24 gold, 38 id. Type 2 (6 ints): position, per-tick dx and dy, steps left,
    * action.
    */
   int[] stats;
   /**
    * Queued destinations for a non-player type 0 actor; update takes them front first, one per
    * arrival.
    */
   private ObjectList path;
   public int effectCount = 0;
   /**
    * Each row holds duration left, param1, param2, icon animation and effect id. Only the first
    * effectCount rows are live, and they stay index-aligned with effectSprites.
    */
   public int[][] effects = new int[10][5];
   private ObjectList effectSprites = new ObjectList();
   /**
    * Wander area in pixels as x, y, width, height; a zero width or height disables wandering.
    */
   int[] bounds = {0, 0, 0, 0};
   /**
    * Per-tile count of type 0 actors, indexed [row][column] on 16-pixel tiles and shared by all
    * actors.
    */
   public static byte[][] occupancy = new byte[30][30];
   /**
    * The type 0 actor that blocked the latest tryMove, or null; it is used for facing and for the
    * talk key.
    */
   private GameActor target;
   String queueEntry = null;
   int type;
   public boolean isPlayer;
   /**
    * The name the battle and the scripts know the actor by; spriteName is its .anu path.
    */
   String name;
   /**
    * Script function run when the player talks to this actor; an empty string means none.
    */
   String message = "";
   public String spriteName = null;
   private Sprite healthBar;
   static GameActor selected;

   final int getGold() {
      return this.stats[24];
   }

   final int getId() {
      return this.stats[38];
   }

   final int getLevel() {
      return this.stats[7];
   }

   /**
    * When the total exceeds experienceNeeded for the current level, the level rises by one, capped
    * at 100. Experience then resets to 0 with no surplus carried, so one call gives at most one
    * level. The gains that GameCanvas.loadStats returns for id plus 3 are added, and HP and MP are
    * refilled to their new maxima. Returns true only on a level-up.
    */
   final boolean addExperience(int amount) {
      this.stats[8] += amount;
      if(this.stats[8] <= experienceNeeded(this.stats[7])) {
         return false;
      } else {
         this.stats[7]++;
         if(this.stats[7] > 100) {
            this.stats[7] = 100;
         }
         this.stats[8] = 0;
         int[] gains = GameCanvas.loadStats(this.stats[38] + 3);
         this.stats[10] += gains[10];
         this.stats[13] += gains[13];
         this.stats[14] += gains[14];
         this.stats[16] += gains[16];
         this.stats[15] += gains[15];
         this.stats[17] += gains[17];
         this.stats[18] += gains[18];
         this.stats[19] += gains[19];
         this.stats[20] += gains[20];
         this.stats[21] += gains[21];
         this.stats[22] += gains[22];
         this.stats[31] += gains[31];
         this.stats[9] = this.stats[10];
         this.stats[12] = this.stats[13];
         return true;
      }
   }

   /**
    * Level 1 needs more than 104, level 2 more than 116 (8 + 4 + 4 + 100), and level 10 more than
    * 1220.
    */
   static int experienceNeeded(int level) {
      return level * level * level + level * level + 2 * level + 100;
   }

   final int getExperience() {
      return this.stats[8];
   }

   final int getSlot() {
      return this.stats[23];
   }

   final void setSlot(int slot) {
      this.stats[23] = slot;
   }

   final int getMp() {
      return this.stats[12];
   }

   final void addMp(int amount) {
      this.stats[12] += amount;
      if(this.stats[12] > this.stats[13]) {
         this.stats[12] = this.stats[13];
      }

      if(this.stats[12] < 0) {
         this.stats[12] = 0;
      }
   }

   /**
    * Same clamp as addMp, against stats[10].
    */
   final void addHp(int amount) {
      this.stats[9] += amount;
      if(this.stats[9] > this.stats[10]) {
         this.stats[9] = this.stats[10];
      }

      if(this.stats[9] < 0) {
         this.stats[9] = 0;
      }
   }

   final int getHp() {
      return this.stats[9];
   }

   final int getMaxHp() {
      if(this.stats[10] <= 0) {
         return 100;

      }

      return this.stats[10];
   }

   final void setState(int state) {
      this.stats[6] = state;
   }

   final int getState() {
      return this.stats[6];
   }

   public final void clearEffects() {
      this.effectCount = 0;
      this.effects = new int[10][5];
      this.effectSprites.clear();
   }

   /**
    * Returns the first live row with this id, or -1; rows whose duration is 0 are skipped.
    */
   public final int findEffect(int effectId) {
      int found = -1;

      for(int i = 0; i < this.effectCount; ++i) {
         if(this.effects[i][0] != 0 && this.effects[i][4] == effectId) {
            found = i;
            break;
         }
      }

      return found;
   }

   /**
    * Counts each positive duration down and removes rows that reach 0. i does not advance after a
    * removal, because removeEffect shifts the next row into slot i. Negative durations never
    * change and never reach 0, so they last until removed. Example: durations 1 and 3 leave one
    * row with 2.
    */
   public final void tickEffects() {
      int i = 0;

      while(i < this.effectCount) {
         if(this.effects[i][0] > 0) {
            --this.effects[i][0];
         }

         if(this.effects[i][0] == 0) {
            this.removeEffect(i);
         } else {
            ++i;
         }
      }

   }

   /**
    * Shifts later rows down and clears slot 9, removing the icon at the same index so rows and
    * icons stay paired; index must be a live row.
    */
   public final void removeEffect(int index) {
      if(index < 10) {
         for(int i = index; i < 9; ++i) {
            this.effects[i] = this.effects[i + 1];
         }

         this.effects[9] = new int[5];
         this.effectSprites.removeAt(index);
         --this.effectCount;
      }

   }

   /**
    * Icons come from image bank 9. With 10 live effects the call does nothing. A duration of 0
    * hides the row from findEffect until the next tickEffects removes it.
    */
   public final void addEffect(int effectId, int duration, int param1, int param2, int iconAnim) {
      if(this.effectCount < 10) {
         this.effects[this.effectCount] = new int[5];
         this.effects[this.effectCount][4] = effectId;
         this.effects[this.effectCount][0] = duration;
         this.effects[this.effectCount][1] = param1;
         this.effects[this.effectCount][2] = param2;
         this.effects[this.effectCount][3] = iconAnim;
         Sprite icon = new Sprite(GameCanvas.imageBanks[9]);
         icon.changeAnimation(iconAnim);
         this.effectSprites.add(icon);
         ++this.effectCount;
      }

   }

   /**
    * A new path also sets the destination to the current position, so the next walking update
    * counts as arrival and pops this node. The state is not changed here; the actor moves only
    * once it is in state 1.
    */
   public final void queueMove(int x, int y) {
      if(this.path == null || this.path.isEmpty()) {
         this.path = new ObjectList();
         this.stats[3] = this.stats[0];
         this.stats[4] = this.stats[1];
      }

      this.path.add(new PathNode(x, y, null));
   }

   public final void setLabel(String label) {
      this.message = label;
   }

   public final void setBounds(int[] area) {
      this.bounds = area;
   }

   /**
    * Animations 0-3 walk and 4-7 stand, in facing order, so facing 2 shows animation 6. The
    * argument is ignored.
    */
   public final void idle(int unused) {
         this.stats[6] = 0;
         this.changeAnimation(this.stats[2] + 4);
   }

   /**
    * The stored facing overrides the one chosen while walking; any value outside 0..3 clears it to
    * -1.
    */
   public final void setForcedDirection(int direction) {
         this.stats[13] = -1;
         if(direction == 3) {
            this.stats[13] = 3;
            return;
         }

         if(direction == 1) {
            this.stats[13] = 1;
            return;
         }

         if(direction == 0) {
            this.stats[13] = 0;
            return;
         }

         if(direction == 2) {
            this.stats[13] = 2;
            return;
         }

   }

   /**
    * Values outside 0..3 keep the old facing, but the actor still goes idle.
    */
   public final void setDirection(int direction) {
         if(direction == 3) {
            this.stats[2] = 3;
         } else if(direction == 1) {
            this.stats[2] = 1;
         } else if(direction == 0) {
            this.stats[2] = 0;
         } else if(direction == 2) {
            this.stats[2] = 2;
         }

         this.idle(0);
   }

   /**
    * Puts the actor at position[0], position[1].
    */
   final void setHomePosition(int[] position) {
      this.setPosX(position[0]);
      this.setPosY(position[1]);
   }

   public final void setStats(int[] values) {
      this.stats = values;
   }

   public final void setMap(ItemEntry map) {
      super.map = map;
   }

   public final void clearMap() {
      super.map = null;
   }

   /**
    * Sets up the stats layout for the type; types other than 0, 1, 2 and 4 leave stats null. Type
    * 4 writes x and y directly, because setPosX ignores that type.
    */
   public GameActor(ItemEntry map, int x, int y, int type) {
      super(map);
      this.map = map;
      this.spriteName = map.getName();
      this.type = type;
      if(type == 4) {
         this.stats = new int[2];
         this.stats[0] = x;
         this.stats[1] = y;
      }

      if(type == 1) {
         this.stats = new int[51];
         this.stats[5] = -1;
         this.setPosX(x);
         this.setPosY(y);
         this.stats[14] = GameCanvas.randomInt(4) + 1;
         this.stats[16] = 0;
         this.stats[9] = 100;
         this.stats[10] = 100;
         this.stats[12] = 50;
         this.stats[13] = 50;
         this.effectSprites.clear();
      }

      if(type == 2) {
         this.stats = new int[6];
         this.setPosX(x);
         this.setPosY(y);
      }

      if(type == 0) {
         this.stats = new int[14];
         this.setPosX(x);
         this.setPosY(y);
         // tryMove moves this fixed-point copy and reads stats[0] and stats[1] back from it.
         this.stats[10] = x << 8;
         this.stats[11] = y << 8;
         this.stats[8] = x;
         this.stats[9] = y;
         this.stats[13] = -1;
         this.stats[3] = -1;
         this.stats[4] = -1;
         this.stats[2] = 2;
         this.stats[7] = 4;
         this.stats[5] = type;
         this.stats[12] = -1;
         // This must come after the position writes, since getFrameBox offsets by stats[0] and
         // stats[1]. The corner tiles are set to 1, not counted up; a box at x 40 with width 16
         // covers columns 2 (40 >> 4) to 3 (55 >> 4).
         int[] box = this.getFrameBox(0);
         int left = box[0] >> 4;
         int top = box[1] >> 4;
         int right = box[0] + box[2] - 1 >> 4;
         int bottom = box[1] + box[3] - 1 >> 4;
         if(left < 0) {
            left = 0;
         }

         if(top < 0) {
            top = 0;
         }

         if(right < 0) {
            right = 0;
         }

         if(bottom < 0) {
            bottom = 0;
         }

         occupancy[top][left] = 1;
         occupancy[top][right] = 1;
         occupancy[bottom][left] = 1;
         occupancy[bottom][right] = 1;
      }

   }

   /**
    * Acts only while stats[5] is 0, which the type 0 constructor sets. The bar sprite is made from
    * image bank 3 on first use. A negative value is stored, which hides the bar in drawOffset, but
    * it leaves the bar's animation unchanged.
    */
   public final void setBarValue(int value) {
      if(this.stats[5] == 0) {
         this.stats[12] = value;
         if(this.healthBar == null) {
            this.healthBar = new Sprite(GameCanvas.imageBanks[3]);
         }

         if(value >= 0) {
            this.healthBar.changeAnimation(value);
         }

      }
   }

   /**
    * Types 1 and 2 record the action in stats[5], and type 2 draws it as its animation.
    * setFrameIndex(0) is needed because changeAnimation keeps the frame when the animation is
    * unchanged.
    */
   public final void setAction(int action) {
      if(this.type == 2) {
         this.stats[5] = action;
      }

      if(this.type == 1) {
         this.stats[5] = action;
      }

      this.changeAnimation(action);
      this.setFrameIndex(0);
   }

   /**
    * On type 2 this hides the actor in drawOffset. On type 0 it also stops setBarValue, which
    * checks stats[5] for 0.
    */
   public final void clearAction() {
      this.stats[5] = -1;
   }

   /**
    * Together with setDy and setSteps this gives a type 2 velocity: update adds dx and dy each
    * tick while steps remain, so dx 3 with 4 steps moves 12 pixels.
    */
   public final void setDx(int dx) {
      if(this.type == 2) {
         this.stats[2] = dx;
      }

   }

   public final void setDy(int dy) {
      if(this.type == 2) {
         this.stats[3] = dy;
      }

   }

   public final void setSteps(int steps) {
      if(this.type == 2) {
         this.stats[4] = steps;
      }

   }

   /**
    * Writes stats[0] for types 0, 1 and 2 only. It updates neither the inherited posX nor the
    * fixed-point stats[10].
    */
   public final void setPosX(int x) {
      if(this.type == 0) {
         this.stats[0] = x;
      }

      if(this.type == 1) {
         this.stats[0] = x;
      }

      if(this.type == 2) {
         this.stats[0] = x;
      }

   }

   public final void setPosY(int y) {
      if(this.type == 0) {
         this.stats[1] = y;
      }

      if(this.type == 1) {
         this.stats[1] = y;
      }

      if(this.type == 2) {
         this.stats[1] = y;
      }

   }

   public final int getPosX() {
      if(this.type == 0) {
         return this.stats[0];
      } else if(this.type == 1) {
         return this.stats[0];
      } else if(this.type == 2) {
         return this.stats[0];
      } else {
         return -1;
      }
   }

   public final int getPosY() {
      if(this.type == 0) {
         return this.stats[1];
      } else if(this.type == 1) {
         return this.stats[1];
      } else if(this.type == 2) {
         return this.stats[1];
      } else {
         return -1;
      }
   }

   public final void update() {
      if(this.type == 2 && this.stats[4] > 0) {
         this.stats[0] += this.stats[2];
         this.stats[1] += this.stats[3];
         --this.stats[4];
      }

      if(this.type == 0) {
         switch(this.stats[6]) {
         case 0:
            ++this.idleTimer;
            if(this.isPlayer) {
               if(GameCanvas.actionQueue.size() > 0) {
                  return;
               }

               // Input is read only while GameCanvas.actionQueue is empty. A newly pressed
               // direction key starts walking and takes the first step in the same tick; the sign
               // of the tryMove step shows which mask means left, right, up or down.
               if(GameCanvas.isJustPressed(260)) {
                  this.changeAnimation(3);
                  this.stats[6] = 1;
                  this.stats[2] = 3;
                  this.tryMove(-this.stats[7], 0, true);
               } else if(GameCanvas.isJustPressed(1032)) {
                  this.changeAnimation(1);
                  this.stats[6] = 1;
                  this.stats[2] = 1;
                  this.tryMove(this.stats[7], 0, true);
               } else if(GameCanvas.isJustPressed(65)) {
                  this.changeAnimation(0);
                  this.stats[6] = 1;
                  this.stats[2] = 0;
                  this.tryMove(0, -this.stats[7], true);
               } else if(GameCanvas.isJustPressed(4098)) {
                  this.changeAnimation(2);
                  this.stats[6] = 1;
                  this.stats[2] = 2;
                  this.tryMove(0, this.stats[7], true);
               } else if(GameCanvas.isJustPressed(262656) && this.target != null) {
                  if(Math.abs(this.target.stats[0] - this.stats[0]) < 20 && Math.abs(this.target.stats[1] - this.stats[1]) < 20) {
                     if(this.isPlayer != this.target.isPlayer && !this.target.message.equals("")) {
                        GameCanvas.runScriptFunction(this.target.message);
                     }
                  } else {
                     this.target = null;
                  }
               }
            } else {
               // While idle a non-player actor has no destination. After more than 30 idle ticks
               // it picks one inside its wander area.
               this.stats[3] = -1;
               this.stats[4] = -1;
               if(this.idleTimer > 30) {
                  this.idleTimer = 0;
                  if(this.bounds[2] != 0 && this.bounds[3] != 0) {
                     // pick a random tile inside the wander area
                     int tileX = this.bounds[0] >> 4;
                     int tileY = this.bounds[1] >> 4;
                     int tilesWide = this.bounds[2] >> 4;
                     int tilesHigh = this.bounds[3] >> 4;
                     // The destination is a tile centre. Example: bounds 32, 48, 64, 32 give tile
                     // 2, 3 and an area of 4 by 2 tiles; random values 1 and 0 give tile 3, 3 and
                     // destination 56, 56. An area under 16 pixels on either axis gives no move.
                     if(tilesWide > 0 && tilesHigh > 0) {
                        tileX += GameCanvas.randomInt(tilesWide);
                        tileY += GameCanvas.randomInt(tilesHigh);
                        this.stats[3] = (tileX << 4) + 8;
                        this.stats[4] = (tileY << 4) + 8;
                        this.stats[6] = 1;
                     }
                  }
               }
            }

            this.setPosX(this.stats[0]);
            this.setPosY(this.stats[1]);
            break;
         case 1:
            if(this.isPlayer) {
               if(GameCanvas.actionQueue.size() > 0) {
                  return;
               }

               // Walking continues while a key is held. With none held the actor goes idle, and a
               // walking animation (below 4) switches to its standing one.
               if(GameCanvas.isHeld(260)) {
                  this.changeAnimation(3);
                  this.stats[2] = 3;
                  this.tryMove(-this.stats[7], 0, true);
                  return;
               }

               if(GameCanvas.isHeld(1032)) {
                  this.changeAnimation(1);
                  this.stats[2] = 1;
                  this.tryMove(this.stats[7], 0, true);
                  return;
               }

               if(GameCanvas.isHeld(65)) {
                  this.changeAnimation(0);
                  this.stats[2] = 0;
                  this.tryMove(0, -this.stats[7], true);
                  return;
               }

               if(GameCanvas.isHeld(4098)) {
                  this.changeAnimation(2);
                  this.stats[2] = 2;
                  this.tryMove(0, this.stats[7], true);
                  return;
               }

               this.stats[6] = 0;
               if(this.animId < 4) {
                  this.changeAnimation(this.animId + 4);
                  return;
               }
            } else {
               int dx = 0;
               int dy = 0;
               selected=null;
               // On arrival, take the next path node or stop. A path that has been emptied also
               // removes the entry named by queueEntry.
               if(this.stats[3] == this.stats[0] && this.stats[4] == this.stats[1]) {
                  if(this.path != null) {
                     if(!this.path.isEmpty()) {
                        this.stats[3] = ((PathNode)this.path.get(0)).x;
                        this.stats[4] = ((PathNode)this.path.get(0)).y;
                        this.path.removeAt(0);
                     } else {
                        this.idleTimer = 0;
                        this.changeAnimation(4 + this.stats[2]);
                        this.stats[6] = 0;
                        GameCanvas.removeEntry(this.queueEntry, 1);
                     }
                  } else {
                     this.idleTimer = 0;
                     this.changeAnimation(4 + this.stats[2]);
                     this.stats[6] = 0;
                  }
               } else {
                  // Each axis steps a full stats[7] pixels toward the destination, and arrival
                  // needs an exact match. Each axis must therefore differ from the destination by
                  // a multiple of that step.
                  if(this.stats[3] < this.stats[0]) {
                     dx = -this.stats[7];
                  } else if(this.stats[3] > this.stats[0]) {
                     dx = this.stats[7];
                  }

                  if(this.stats[4] < this.stats[1]) {
                     dy = -this.stats[7];
                  } else if(this.stats[4] > this.stats[1]) {
                     dy = this.stats[7];
                  }

                  // For a diagonal heading, each single axis is tried without committing, in
                  // random order, and the first that passes zeroes the other. If neither passes,
                  // the diagonal step itself is tried.
                  if(dx != 0 && dy != 0) {
                     if(Math.abs(GameCanvas.random.nextInt() % 2) == 0) {
                        if(this.tryMove(dx, 0, false)) {
                           dy = 0;
                        } else if(this.tryMove(0, dy, false)) {
                           dx = 0;
                        }
                     } else if(this.tryMove(0, dy, false)) {
                        dx = 0;
                     } else if(this.tryMove(dx, 0, false)) {
                        dy = 0;
                     }
                  }

                  // A blocked step leaves state 1 set, so the actor retries next tick. If the
                  // blocker is on the other side or is itself walking, the actor turns to face it.
                  if(!this.tryMove(dx, dy, true)) {
                     if(this.target != null) {
                        if(this.target.isPlayer != this.isPlayer) {
                           this.idleTimer = 0;
                           this.stats[2] = this.chooseDirection(this.target.stats);
                        } else if(this.target.stats[6] == 1) {
                           this.idleTimer = 0;
                           this.stats[2] = this.chooseDirection(this.target.stats);
                        }
                     }

                     this.setPosX(this.stats[0]);
                     this.setPosY(this.stats[1]);
                     return;
                  }

                  // Vertical movement is checked last, so it decides the facing; a forced facing
                  // in stats[13] overrides both.
                  if(dx < 0) {
                     this.stats[2] = 3;
                  } else if(dx > 0) {
                     this.stats[2] = 1;
                  }

                  if(dy < 0) {
                     this.stats[2] = 0;
                  } else if(dy > 0) {
                     this.stats[2] = 2;
                  }

                  if(this.stats[13] >= 0) {
                     this.stats[2] = this.stats[13];
                  }

                  this.changeAnimation(0 + this.stats[2]);
               }

               this.setPosX(this.stats[0]);
               this.setPosY(this.stats[1]);
            }
         }

      }
   }

   /**
    * Faces along the larger gap, with ties going vertical. Example: self at 100, 50 and the other
    * at 80, 60 give an x gap of 20 against 10, with self to the right, so the result is 3.
    */
   private int chooseDirection(int[] other) {
      if(Math.abs(this.stats[0] - other[0]) > Math.abs(this.stats[1] - other[1])) {
         return this.stats[0] > other[0]?3:1;
      } else {
         return this.stats[1] > other[1]?0:2;
      }
   }

   public final int[] getFrameBox(int boxIndex) {
      this.map.selectAnimation(this.animId);
      this.map.selectFrame(this.frameIndex);
      int[] box = this.map.getBox(boxIndex);
      box[0] += this.stats[0];
      box[1] += this.stats[1];
      return box;
   }

   /**
    * Tests a move by dx, dy of the frame's box 0. It fails if a corner tile is off the map or
    * blocked, or if the moved box overlaps another type 0 actor, which then becomes target. With
    * commit false a passing test only returns true, apart from clearing target. With commit true
    * it also moves the occupancy claims and the actor. Each element of GameCanvas.sprites is cast
    * to GameActor.
    */
   private boolean tryMove(int dx, int dy, boolean commit) {
      int[] box = this.getFrameBox(0);
      // Right and bottom use the last pixel inside the box: x 40, width 16 and dx 4 give columns
      // 44 >> 4 = 2 to 59 >> 4 = 3.
      int left = box[0] + dx >> 4;
      int top = box[1] + dy >> 4;
      int right = box[0] + box[2] + dx - 1 >> 4;
      int bottom = box[1] + box[3] + dy - 1 >> 4;
      if(left >= 0 && right < GameCanvas.mapTiles[0].length) {
         if(top >= 0 && bottom < GameCanvas.mapTiles.length) {
            // the top two bits of a tile mark it as blocked
            if((GameCanvas.mapTiles[top][left] >> 30 & 3) != 0) {
               return false;
            } else if((GameCanvas.mapTiles[top][right] >> 30 & 3) != 0) {
               return false;
            } else if((GameCanvas.mapTiles[bottom][left] >> 30 & 3) != 0) {
               return false;
            } else if((GameCanvas.mapTiles[bottom][right] >> 30 & 3) != 0) {
               return false;
            } else {
               box[0] += dx;
               box[1] += dy;
               this.target = null;

               for(int i = 0; i < GameCanvas.sprites.size(); ++i) {
                  if(!(selected = (GameActor)GameCanvas.sprites.get(i)).equals(this) && selected.type == 0 && GameCanvas.rectsOverlap(box, selected.getFrameBox(0))) {
                     this.target = selected;
                     selected = null;
                     return false;
                  }
               }

               if(commit) {
                  // release the tiles under the current box
                  box = this.getFrameBox(0);
                  left = box[0] >> 4;
                  top = box[1] >> 4;
                  right = box[0] + box[2] - 1 >> 4;
                  bottom = box[1] + box[3] - 1 >> 4;
                  // Only distinct corner tiles are counted down, never below 0: four tiles, one,
                  // two in a row or two in a column.
                  if(top != bottom && left != right) {
                     if(occupancy[top][left] > 0) {
                        --occupancy[top][left];
                     }

                     if(occupancy[top][right] > 0) {
                        --occupancy[top][right];
                     }

                     if(occupancy[bottom][left] > 0) {
                        --occupancy[bottom][left];
                     }

                     if(occupancy[bottom][right] > 0) {
                        --occupancy[bottom][right];
                     }
                  } else if(top == bottom && left == right) {
                     if(occupancy[top][left] > 0) {
                        --occupancy[top][left];
                     }
                  } else if(top == bottom) {
                     if(occupancy[top][left] > 0) {
                        --occupancy[top][left];
                     }

                     if(occupancy[top][right] > 0) {
                        --occupancy[top][right];
                     }
                  } else {
                     if(occupancy[top][left] > 0) {
                        --occupancy[top][left];
                     }

                     if(occupancy[bottom][left] > 0) {
                        --occupancy[bottom][left];
                     }
                  }

                  // claim the tiles under the moved box
                  int newLeft = box[0] + dx >> 4;
                  int newTop = box[1] + dy >> 4;
                  int newRight = box[0] + box[2] + dx - 1 >> 4;
                  int newBottom = box[1] + box[3] + dy - 1 >> 4;
                  if(newLeft >= 0 && newRight < GameCanvas.mapTiles[0].length) {
                     if(newTop >= 0 && newBottom < GameCanvas.mapTiles.length) {
                        if(newTop != newBottom && newLeft != newRight) {
                           if(occupancy[newTop][newLeft] >= 0) {
                              ++occupancy[newTop][newLeft];
                           }

                           if(occupancy[newTop][newRight] >= 0) {
                              ++occupancy[newTop][newRight];
                           }

                           if(occupancy[newBottom][newLeft] >= 0) {
                              ++occupancy[newBottom][newLeft];
                           }

                           if(occupancy[newBottom][newRight] >= 0) {
                              ++occupancy[newBottom][newRight];
                           }
                        } else if(newTop == newBottom && newLeft == newRight) {
                           if(occupancy[newTop][newLeft] >= 0) {
                              ++occupancy[newTop][newLeft];
                           }
                        } else if(newTop == newBottom) {
                           if(occupancy[newTop][newLeft] >= 0) {
                              ++occupancy[newTop][newLeft];
                           }

                           if(occupancy[newTop][newRight] >= 0) {
                              ++occupancy[newTop][newRight];
                           }
                        } else {
                           if(occupancy[newTop][newLeft] >= 0) {
                              ++occupancy[newTop][newLeft];
                           }

                           if(occupancy[newBottom][newLeft] >= 0) {
                              ++occupancy[newBottom][newLeft];
                           }
                        }

                        // The whole-pixel position is read back from the fixed-point one: x 40 is
                        // 10240, plus 1024 for dx 4 gives 11264, which is 44. After a player move
                        // the view is centred on the new position and GameCanvas may start an
                        // encounter.
                        this.stats[10] += dx << 8;
                        this.stats[11] += dy << 8;
                        this.setPosX(this.stats[10] >> 8);
                        this.setPosY(this.stats[11] >> 8);
                        if(this.isPlayer) {
                           GameCanvas.centreView(this.getPosX(), this.getPosY());
                           GameCanvas.tryStartEncounter();
                        }

                        return true;
                     }
                     return false;
                  }
                  return false;
               }
               return true;
            }
         }
         return false;
      }
      return false;
   }

   /**
    * Only type 1 shows icons, and every paint advances each icon by one frame.
    */
   public final void paintEffects(Graphics g, int offsetX, int offsetY) {
      if(this.type == 1) {
         // Icons are 14 pixels apart, centred on x and 45 pixels above it, less the offset; three
         // icons start at x - 21.
         int x = this.stats[0] - offsetX - 14 * this.effectSprites.size() / 2;

         for(int i = 0; i < this.effectSprites.size(); ++i) {
            Sprite icon = (Sprite)this.effectSprites.get(i);
            icon.nextFrame();
            icon.paintAt(g, x, this.stats[1] - offsetY - 45);
            x += 14;
         }
      }

   }

   /**
    * Type 4 ignores the offset and draws at its stored position. Type 2 draws only while its
    * action is 0 or more, using that action as the animation. Type 0 adds the bar 50 pixels above
    * itself when the bar value is 0 or more and the bar sprite exists.
    */
   public final void drawOffset(Graphics g, int offsetX, int offsetY) {
      if(this.type == 4) {
         this.drawFrame(g, this.animId, this.frameIndex, this.stats[0], this.stats[1]);
      }

      if(this.type == 2 && this.stats[5] >= 0) {
         this.drawFrame(g, this.stats[5], this.frameIndex, this.stats[0] - offsetX, this.stats[1] - offsetY);
      }

      if(this.type == 1) {
         this.drawFrame(g, this.animId, this.frameIndex, this.stats[0] - offsetX, this.stats[1] - offsetY);
      }

      if(this.type == 0) {
         this.drawFrame(g, this.animId, this.frameIndex, this.stats[0] - offsetX, this.stats[1] - offsetY);
         if(this.stats[12] >= 0) {
            if(this.healthBar == null) {
               return;
            }

            this.healthBar.setPosX(this.stats[0] - offsetX);
            this.healthBar.setPosY(this.stats[1] - offsetY - 50);
            this.healthBar.nextFrame();
            this.healthBar.draw(g);
         }
      }

   }
}
