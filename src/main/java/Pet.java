/**
 * Adds per-mode rules to a game entity that PetAi drives: how it leaves and bounces off a bounds
 * box, and how it changes AI stats, rates and caps around each update. onPreUpdate applies the
 * mode's effect on world.petAi and then swaps in the one-update values pendingSpeed,
 * pendingFriction and the min and max limits; onPostUpdate applies rates and target points and
 * restores the resting values from speedOverride and restFriction, so the pending values only hold
 * between those two calls. computeSpeed raises targetValue by a bonus for each PetAi stat below
 * its threshold and clamps the result to minLimit and maxLimit. bounceOffBounds reflects and damps
 * velocity, pushes the entity back inside, and below ground either rebounds it or stops it and
 * hands control back to the AI.
 */
public final class Pet extends Entity
{
  /**
   * Selects the branch taken in isOutOfBounds, bounceOffBounds, onPreUpdate, onPostUpdate and
   * onTick; modes 0 to 5 have handling.
   */
  public int mode;
  /**
   * Written into friction and targetValue by onPreUpdate; a pendingSpeed of -1 leaves targetValue
   * unchanged.
   */
  public int pendingFriction;
  public int pendingSpeed;
  /**
   * thresholds and bonuses are indexed like PetAi.stats, and a threshold of -1 disables its slot;
   * minSpeed and maxSpeed of -1 keep the current limits.
   */
  public int[] thresholds = new int[5]; public int minSpeed; public int[] bonuses = new int[5]; public int maxSpeed;
  public int speedOverride;
  public int restFriction;
  /**
   * Decreased by the tick amount in onTick and held at 0.
   */
  public int cooldown;
  
  public Pet(int mode, int id) {
    super(id);
    this.kind = 2;
    this.mode = mode;
    this.pendingSpeed = -1;
    this.speedOverride = -1;
    this.minLimit = 0;
    // 409600 is 100 << 12, the same value targetValue is set to after a landing.
    this.maxLimit = 409600;
    this.minSpeed = -1;
    this.maxSpeed = -1;
    for (int i = 0; i < 5; i++)
      this.thresholds[i] = -1; 
  }
  
  public final void setThreshold(int id, int threshold) {
    this.thresholds[id] = threshold;
  }
  
  public final void setBonus(int id, int bonus) {
    this.bonuses[id] = bonus;
  }
  
  /** The pull the object has, and goes back to after each use. */
  public final void setSpeed(int speed) {
    this.targetValue = speed;
    this.speedOverride = speed;
  }
  
  /** The friction the object has, and goes back to after each use. */
  public final void setFriction(int friction) {
    this.friction = friction;
    this.restFriction = friction;
  }
  
  /**
   * Example: targetValue 204800, thresholds[1] 100000, stats[1] 50000 and bonuses[1] 40960 give
   * 245760, inside the default limits 0 to 409600. A null ai adds no bonuses, but the clamp still
   * applies.
   */
  public final int computeSpeed(PetAi ai) {
    int speed = this.targetValue;
    
    if (ai != null) {
      for (int i = 0; i < 5; i++) {
        if (this.thresholds[i] > -1 && ai.stats[i] < this.thresholds[i])
          speed += this.bonuses[i]; 
      } 
    }
    if (speed < this.minLimit)
      speed = this.minLimit; 
    if (speed > this.maxLimit) {
      speed = this.maxLimit;
    }
    return speed;
  }

  public final boolean isOutOfBounds(int[] bounds) {
    if (!this.ignoreBounds) {
      // bounds holds min x, min y, max x, max y; the test is true when the box reaches past
      // exactly one side on either axis. ignoreBounds skips every check.
      if ((this.minX <= bounds[0] && this.maxX < bounds[2]) || (this.minX > bounds[0] && this.maxX >= bounds[2]) || (this.minY <= bounds[1] && this.maxY < bounds[3]) || (this.minY > bounds[1] && this.maxY >= bounds[3])) {
        return true;
      }
      // Modes other than 0 and 3 also count a box above the top edge, or one reaching past the
      // bottom while its top is inside; modes 0 and 3 count only dropping below ground.
      if (this.mode != 3 && this.mode != 0) {
        if (this.maxY < bounds[1] || (this.maxY > bounds[3] && this.minY >= bounds[1])) {
          return true;
        }
      } else if (this.worldZ < 0) {
        return true;
      }
    }
    return false;
  }

  public final void bounceOffBounds(int[] bounds) {
    PetsApp app = PetsApp.instance;
    ContainerNode world = this.world;
    int dx = 0, dy = 0;
    
    // Downward speed; the impact sound plays at 12288 (3 << 12) or more.
    int speed = -this.velocity[2];
    if ((this.minX <= bounds[0] && this.maxX < bounds[2]) || (this.minX > bounds[0] && this.maxX >= bounds[2])) {
      this.velocity[0] = -this.velocity[0];
      this.acceleration[0] = -this.acceleration[0];
      if (this.minX <= bounds[0]) {
        dx = bounds[0] - this.minX;
        // The push back is the overlap plus one unit toward the inside.
        dx++;
      } else {
        dx = bounds[2] - this.maxX;
        dx--;
      } 

      if (speed >= 12288) {
        app.playSoundEvent(12);
      }
    } 
    
    if ((this.minY <= bounds[1] && this.maxY < bounds[3]) || (this.minY > bounds[1] && this.maxY >= bounds[3])) {
      this.velocity[1] = -this.velocity[1];
      this.acceleration[1] = -this.acceleration[1];
      if (this.minY <= bounds[1]) {
        dy = bounds[1] - this.minY;
        dy++;
      } else {
        dy = bounds[3] - this.maxY;
        dy--;
      } 

      if (speed >= 12288) {
        app.playSoundEvent(12);
      }
    } 
    
    if (this.mode != 0) {
      // Horizontal velocity loses a quarter, or an eighth in mode 0: 8192 becomes 6144, or 7168.
      this.velocity[0] = this.velocity[0] - (this.velocity[0] >> 2);
      this.velocity[1] = this.velocity[1] - (this.velocity[1] >> 2);
    } else {
      this.velocity[0] = this.velocity[0] - (this.velocity[0] >> 3);
      this.velocity[1] = this.velocity[1] - (this.velocity[1] >> 3);
    } 
    
    setWorldPosition(this.worldX + dx, this.worldY + dy, this.worldZ);
    
    if (this.worldZ < 0) {
      // Keeps 3/8 of the impact speed: 16384 loses 8192 + 2048 and becomes 6144.
      speed -= (speed >> 1) + (speed >> 3);
      
      if (this.targetValue < 409600 && this.mode == 3) {
        this.targetValue = 409600;
        if (world.petAi.currentMode != 8) {
          world.petAi.startAction(0, 0, this);
        }
        world.findPet(2).targetValue = 409600;
      } 
      
      // It bounces up only above 4096 and never in mode 0; otherwise vertical motion and energy
      // stop, targetValue returns to 409600 and, unless PetAi is in mode 8, it starts action 0.
      if (speed > 4096 && this.mode != 0) {
        this.velocity[2] = speed;
        if (speed >= 12288) {
          app.playSoundEvent(12);
        }
      } else {
        this.velocity[2] = 0;
        this.acceleration[2] = 0;
        resetEnergy();
        if (world.petAi.currentMode != 8) {
          world.petAi.startAction(0, 0, this);
        }
        this.targetValue = 409600;
      } 
      resetTimer(0);
    } 
  }

  /**
   * Forwards only to kind 1 entities so that side handles the pair.
   */
  public final void onCollide(Entity other) {
    if (other.kind == 1) {
      other.onCollide(this);
    }
  }
  
  public final void setPhase(int phase) {
    this.phase = phase;
  }
  
  public final void onPreUpdate() {
    ContainerNode world = this.world;
    PetAi ai = world.petAi;
    int idx = 1;
    
    // Caps 1 to 4 are cleared every update; cap 0 keeps its value.
    for (; idx < 5; idx++) {
      ai.setCap(idx, 0);
    }
    
    if (world != null) {
      switch (this.mode) {
        case 0:
        case 3:
          resetEnergy();
          // Modes 0 and 3 take 12288 from stats 1 and 3 and add 24576 to stat 2 on each update.
          ai.setStat(1, ai.stats[1] - 12288);
          ai.setStat(3, ai.stats[3] - 12288);
          ai.setStat(2, ai.stats[2] + 24576);
          break;
        
        case 1:
          if (ai.wantsFood) {
            ai.reset();
          } else if (ai.currentMode != 0) {
            ai.setMode(0);
          } 
          break;
        
        case 2:
          if (ai.target != null && (ai.target.mode == 3 || ai.target.mode == 0)) {
            ai.applyRate(1);
          }
          ai.waitTimer = 10000;
          break;
        
        case 4:
          ai.setMode(8);
          ai.setWorldPosition(this.worldX, this.worldY, ai.worldZ);
          ai.autoFill = true;
          break;
        
        case 5:
          // Runs only while stat 3 is below 327680 (80 << 12); world.pendingSlotIdx selects the
          // positionTable row added to the current stats as the new caps.
          if (ai.stats[3] < 327680) {
            int stage = world.pendingSlotIdx;
            ai.setMode(4);
            ai.setWorldPosition(this.worldX, this.worldY, 0);
            
            ai.setRate(3, 40960);
            // Stages 2 and 3 set rate 2, stages 4 and 5 override rate 3, and other stages keep the
            // 40960 rate 3 set just above.
            switch (stage) {
              case 2:
              case 3:
                ai.setRate(2, 6144);
                break;
              
              case 4:
              case 5:
                ai.setRate(3, 6144);
                break;
            } 
            
            ai.setCap(3, ai.stats[3] + PetTables.positionTable[stage][0]);
            ai.setCap(2, ai.stats[2] + PetTables.positionTable[stage][2]);
            ai.setCap(0, ai.stats[0] + PetTables.positionTable[stage][1]);
          } 
          break;
      }
    }
    // These values hold only until onPostUpdate restores speedOverride and restFriction.
    if (this.pendingSpeed > -1) {
      this.targetValue = this.pendingSpeed;
    }
    this.friction = this.pendingFriction;
    
    if (this.minSpeed > -1) {
      this.minLimit = this.minSpeed;
    }
    if (this.maxSpeed > -1) {
      this.maxLimit = this.maxSpeed;
    }
    super.onPreUpdate();
  }
  
  public final void onPostUpdate() {
    ContainerNode world = this.world;
    PetAi ai = world.petAi;
    
    if (ai != null) {
      // Restoring here undoes the pending speed and friction set in onPreUpdate.
      if (this.speedOverride > -1) {
        this.targetValue = this.speedOverride;
      }
      this.friction = this.restFriction;
      
      switch (this.mode) {
        case 0:
          ai.applyAllRates();
          ai.setTargetPoint(2, 2);
          break;
        
        case 2: {
          Entity entity3 = world.findPet(3);
          Entity entity0 = world.findPet(0);
          // Skips applying rates only when pets 3 and 0 both exist and report ready.
          if (entity3 != null && (entity3 == null || entity3.isReady()) && entity0 != null && (entity0 == null || entity0.isReady()))
            break;
          for (int i = 1; i < 5; i++) {
            ai.applyRate(i);
          } 
          break;
        }
        
        case 3:
          if (ai.target != world.findPet(3)) {
            ai.applyAllRates();
            this.targetValue = 0;
            ai.setTargetPoint(2, 2);
          } 
          break;
        
        case 4:
          if (ai.autoFill) {
            ai.autoFill = false;
          }
          ai.applyRate(1);
          ai.setTargetPoint(1, 2);
          break;
        
        case 5:
          // onPreUpdate cleared cap 3 and sets it again only in its mode-5 branch, so this branch
          // follows that branch having run in the same update.
          if (ai.statCaps[3] > 0) {
            Pet butterfly = world.findPet(5);
            if (butterfly != null && butterfly.visible && butterfly.status == 0) {
              butterfly.setStatus(1);
            }
            ai.applyAllRates();
            ai.setRate(0, -12288);
            ai.setTargetPoint(3, 3);
          }
          break;
      }
    }
    super.onPostUpdate();
  }
  
  public final void onTick(int tick) {
    // Mode 0 counts at least 150 per tick, so cooldowns and the base timers advance faster for
    // short ticks.
    if (this.mode == 0 && tick < 150) {
      tick = 150;
    }
    if (this.cooldown > 0) {
      this.cooldown -= tick;
      if (this.cooldown < 0) {
        this.cooldown = 0;
      }
    } 
    super.onTick(tick);
  }
}
