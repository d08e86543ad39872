import javax.microedition.lcdui.Graphics;

/**
 * A body in the room: the pet and the objects it goes to. It stands at worldX, worldY on the floor
 * and worldZ above it, fixed point with 12 fractional bits. The node's posX, posY is that floor
 * point turned onto the screen by the world's rotateVector; the sprite and the bounds are raised
 * by the height. targetValue is the pull the body has on the pet (409600 is full).
 */
public class Entity extends Timer
{
  public int worldX, worldY, worldZ;
  /**
   * The box the body takes on the floor, collisionWidth x collisionHeight round its position.
   */
  public int minX, minY, maxX, maxY;
  public int collisionWidth, collisionHeight;
  /**
   * Added to the height when the body is drawn.
   */
  public int offsetZ;
  /**
   * How far behind worldY the body's feet are; the world's floor test reads it.
   */
  public int footOffset;
  public boolean ignoreBounds;
  
  /**
   * Speeds are per 128 ms and accelerations per 128 ms squared, in the same fixed point.
   */
  public int[] velocity = new int[3];
  public int[] acceleration = new int[3];
  /**
   * Unit vector of the last launch or move.
   */
  public int[] direction = new int[3];
  /**
   * Speed lost per 128 ms while the body slides on the floor.
   */
  public int friction;
  /**
   * Share of the speed kept when the body bounces back from the bounds; 4096 keeps all of it.
   */
  public int bounce;
  /**
   * Time left of a move or launch in ms; a move ends on its point, a launch stops sliding.
   */
  public int moveTime;
  private boolean walking;
  private int[] rest = new int[3];
  private int[] step = new int[3];
  
  /**
   * The body's collision bits; it is resolved against bodies whose collisionTargets share one.
   */
  public int kind;
  public int collisionTargets;
  public boolean solid = true;
  
  public int targetValue;
  public int minLimit;
  public int maxLimit = 409600;
  /**
   * While set, targetValue changes by moveSpeed each second, kept within the limits.
   */
  public boolean active;
  public int moveSpeed;
  private boolean ready;
  public boolean expired;
  public int health = 1;
  public int ownerId;
  public int reach;
  /**
   * Text id set by setImage.
   */
  public int image;
  
  private int[] actionIds = new int[16];
  private int[] actionLabels = new int[16];
  private int actionCount;
  public int phase;
  public int subPhase;
  /**
   * Counts down to 0 each frame; a task that can start sets it to defaultTimer.
   */
  public int timer;
  public int defaultTimer;
  public boolean waiting;
  public boolean animChanged;
  private boolean held;
  private SpriteSheet heldAnim;
  public int[] scratch = new int[2];
  
  
  public Entity(int n)
  {
    this.defaultTimer = n;
  }
  
  
  /**
   * Every change of place goes through updateMotion, so the floor box and the screen place never
   * lag behind worldX, worldY, worldZ.
   */
  public void setWorldPosition(int x, int y, int z)
  {
    this.worldX = x;
    this.worldY = y;
    this.worldZ = z;
    updateMotion();
  }
  
  
  /**
   * Brings the floor box and the node's place on the screen up to the world position.
   */
  public void updateMotion()
  {
    // Half the width on the low side and the rest on the high side, so the box is exactly
    // collisionWidth wide even when the width is odd.
    this.minX = this.worldX - (this.collisionWidth >> 1);
    this.maxX = this.minX + this.collisionWidth;
    this.minY = this.worldY - (this.collisionHeight >> 1);
    this.maxY = this.minY + this.collisionHeight;
    // Without a world the screen place keeps its last value; only the floor box follows.
    if (this.world != null) {
      int[] v = this.world.rotateVector(this.worldX, this.worldY);
      this.posX = v[0];
      this.posY = v[1];
    } 
    recomputeBounds();
  }
  
  
  public void recomputeBounds()
  {
    super.recomputeBounds();
    // The bounds go up the screen by the height, so they match the sprite that draw raises by the
    // same lift.
    int lift = this.worldZ + this.offsetZ;
    this.lastY -= lift;
    this.bottom -= lift;
  }
  
  
  public void draw(Graphics g, int x, int y, int w, int h, int cutX, int cutY)
  {
    // Timer draws at posY, so the body is raised there for the draw, as its bounds are.
    int lift = this.worldZ + this.offsetZ;
    this.posY -= lift;
    super.draw(g, x, y, w, h, cutX, cutY);
    this.posY += lift;
  }
  
  
  /**
   * The screen box, relative to the world's view.
   */
  public int getLeft()
  {
    return this.lastX - this.world.posX;
  }
  
  
  public int getTop()
  {
    return this.lastY - this.world.posY;
  }
  
  
  public int getRight()
  {
    return this.right - this.world.posX;
  }
  
  
  public int getBottom()
  {
    return this.bottom - this.world.posY;
  }
  
  
  /**
   * The lift on the screen in 1/4 pixels, so that << 10 gives it back in fixed point.
   */
  public int getElevation()
  {
    return this.worldZ + this.offsetZ >> 10;
  }
  
  
  public void setCollisionWidth(int w)
  {
    this.collisionWidth = w;
    updateMotion();
  }
  
  
  public void setCollisionHeight(int h)
  {
    this.collisionHeight = h;
    updateMotion();
  }
  
  
  public void setAcceleration(int x, int y, int z)
  {
    this.acceleration[0] = x;
    this.acceleration[1] = y;
    this.acceleration[2] = z;
  }
  
  
  public void activate()
  {
    this.active = true;
  }
  
  
  public void setImage(int id)
  {
    this.image = id;
  }
  
  
  /**
   * Length of a vector in fixed point; the squares are summed in long so far points do not
   * overflow.
   */
  private static int length(int x, int y, int z)
  {
    long sq = (long) x * x + (long) y * y + (long) z * z;
    long root = 0;
    // Bitwise integer square root of the 64-bit sum. The root of squared fixed-point values is
    // again fixed point: 12288 and 16384 (3 and 4) give 20480 (5).
    for (long bit = 1L << 62; bit != 0; bit >>= 2) {
      if (sq >= root + bit) {
        sq -= root + bit;
        root = (root >> 1) + bit;
      } else {
        root >>= 1;
      } 
    } 
    return (int) root;
  }
  
  
  /**
   * Walks by dx, dy, dz at speed and stops on that point.
   */
  public void moveBy(int dx, int dy, int dz, int speed)
  {
    int len = length(dx, dy, dz);
    // A zero vector or a speed of 0 or less leaves speed, direction and moveTime as they were.
    if (len == 0 || speed <= 0)
      return;
    this.rest[0] = dx;
    this.rest[1] = dy;
    this.rest[2] = dz;
    for (int i = 0; i < 3; i++) {
      // Unit vector with 4096 as 1: rest 12288 over len 20480 gives 2457, about 0.6.
      this.direction[i] = (int) (((long) this.rest[i] << 12) / len);
      this.velocity[i] = PetsApp.mulFixed(this.direction[i], speed);
      this.acceleration[i] = 0;
    } 
    // The move time is len * 128 / speed ms, since speeds are per 128 ms: len 20480 at speed 4096
    // takes 640 ms.
    this.walking = true;
    // Rounded up, so the last step reaches the point.
    this.moveTime = (int) ((((long) len << 7) + speed - 1) / speed);
  }
  
  
  /**
   * Throws the body along dx, dy at force; it slides for the time force takes to cover dist, or
   * freely when dist is 0. It falls from where it is under the acceleration set afterwards.
   */
  public void launch(int dx, int dy, int dist, int force)
  {
    int len = length(dx, dy, 0);
    // A zero vector gives no direction and no horizontal speed.
    this.direction[0] = len == 0 ? 0 : (int) (((long) dx << 12) / len);
    this.direction[1] = len == 0 ? 0 : (int) (((long) dy << 12) / len);
    this.direction[2] = 0;
    this.velocity[0] = PetsApp.mulFixed(this.direction[0], force);
    this.velocity[1] = PetsApp.mulFixed(this.direction[1], force);
    this.velocity[2] = 0;
    this.walking = false;
    this.moveTime = 0;
    // With dist 0 moveTime stays 0, and the body slides until friction or drag stops it.
    if (dist > 0 && force > 0)
      this.moveTime = (int) ((((long) dist << 7) + force - 1) / force);
  }
  
  
  public boolean isMoving()
  {
    return this.velocity[0] != 0 || this.velocity[1] != 0 || this.velocity[2] != 0;
  }
  
  
  /**
   * Stops the body on the floor: no more sliding, walking or drag. Height and fall are left.
   */
  public void resetEnergy()
  {
    this.velocity[0] = 0;
    this.velocity[1] = 0;
    this.acceleration[0] = 0;
    this.acceleration[1] = 0;
    this.moveTime = 0;
    this.walking = false;
  }
  
  
  private void move(int tick)
  {
    int[] d = this.step;
    d[0] = d[1] = d[2] = 0;
    // Below the floor and not falling any more (a bounce or a stop): it starts from the floor.
    if (this.worldZ < 0 && this.velocity[2] >= 0)
      d[2] = -this.worldZ;
    // On the last tick the whole remaining rest is added, so the walk ends exactly on its point
    // however the steps rounded.
    if (this.walking) {
      if (this.moveTime <= tick) {
        d[0] = this.rest[0];
        d[1] = this.rest[1];
        d[2] += this.rest[2];
        resetEnergy();
        // resetEnergy keeps vertical speed, so a finished walk clears it here.
        this.velocity[2] = 0;
      } else {
        for (int i = 0; i < 3; i++) {
          // Speed is per 128 ms: velocity 4096 over a 64 ms tick moves 2048.
          int m = (int) ((long) this.velocity[i] * tick >> 7);
          // rest keeps the distance still to go, for the last step.
          this.rest[i] -= m;
          d[i] += m;
        } 
        this.moveTime -= tick;
      } 
    } else {
      int t = tick;
      // A slide ending inside this tick moves horizontally only for its remaining time. The fall
      // at index 2 always uses the full tick.
      if (this.moveTime > 0 && this.moveTime < t)
        t = this.moveTime;
      for (int i = 0; i < 3; i++) {
        int dt = i < 2 ? t : tick;
        int v = this.velocity[i];
        int nv = v + (int) ((long) this.acceleration[i] * dt >> 7);
        // Drag against the motion stops it rather than turning it round.
        if (i < 2 && v != 0 && (nv ^ v) < 0) {
          nv = 0;
          this.acceleration[i] = 0;
        } 
        // Friction acts only on or below the floor. It pulls the speed toward 0 but never past it.
        if (i < 2 && this.friction > 0 && this.worldZ <= 0) {
          int f = (int) ((long) this.friction * dt >> 7);
          nv = nv > f ? nv - f : (nv < -f ? nv + f : 0);
        } 
        // Moves by the mean of the old and new speed: v 4096 and nv 2048 over 128 ms give 3072.
        d[i] += (int) ((long) (v + nv) * dt >> 8);
        this.velocity[i] = nv;
      } 
      // When the launch time runs out, resetEnergy stops the slide, even with speed left.
      if (this.moveTime > 0) {
        this.moveTime -= tick;
        if (this.moveTime <= 0)
          resetEnergy();
      } 
    } 
    // Only a real move recomputes the box and bounds.
    if (d[0] != 0 || d[1] != 0 || d[2] != 0)
      setWorldPosition(this.worldX + d[0], this.worldY + d[1], this.worldZ + d[2]);
  }
  
  
  /**
   * True when the box sticks out of {minX, minY, maxX, maxY} on one side only.
   */
  public boolean isOutOfBounds(int[] bounds)
  {
    if (this.ignoreBounds)
      return false;
    return (this.minX <= bounds[0] && this.maxX < bounds[2]) || (this.minX > bounds[0] && this.maxX >= bounds[2]) || (this.minY <= bounds[1] && this.maxY < bounds[3]) || (this.minY > bounds[1] && this.maxY >= bounds[3]);
  }
  
  
  /**
   * Puts the body one unit back inside and sends it back with bounce of its speed.
   */
  public void bounceOffBounds(int[] bounds)
  {
    int dx = 0, dy = 0;
    if ((this.minX <= bounds[0] && this.maxX < bounds[2]) || (this.minX > bounds[0] && this.maxX >= bounds[2])) {
      // The box is put back one unit (4096) past the edge: minX 8192 below bounds[0] gives dx
      // 12288.
      dx = this.minX <= bounds[0] ? bounds[0] - this.minX + 4096 : bounds[2] - this.maxX - 4096;
      this.velocity[0] = -PetsApp.mulFixed(this.velocity[0], this.bounce);
    } 
    if ((this.minY <= bounds[1] && this.maxY < bounds[3]) || (this.minY > bounds[1] && this.maxY >= bounds[3])) {
      dy = this.minY <= bounds[1] ? bounds[1] - this.minY + 4096 : bounds[3] - this.maxY - 4096;
      this.velocity[1] = -PetsApp.mulFixed(this.velocity[1], this.bounce);
    } 
    setWorldPosition(this.worldX + dx, this.worldY + dy, this.worldZ);
  }
  
  
  /**
   * Boxes that touch count; a hidden body is not in the room.
   */
  public boolean collidesWith(Entity other)
  {
    // Edges that only touch count as a collision, because the tests use <= and >=.
    return this.visible && other.visible && this.minX <= other.maxX && this.maxX >= other.minX && this.minY <= other.maxY && this.maxY >= other.minY;
  }
  
  
  /**
   * Two solid bodies are pushed apart along the shorter overlap; then onCollide handles the touch.
   */
  public void resolveCollision(Entity other)
  {
    if (this.solid && other.solid) {
      // ox and oy are the widths of the overlap along each axis.
      int ox = (this.maxX < other.maxX ? this.maxX : other.maxX) - (this.minX > other.minX ? this.minX : other.minX);
      int oy = (this.maxY < other.maxY ? this.maxY : other.maxY) - (this.minY > other.minY ? this.minY : other.minY);
      // The push goes along the smaller overlap, and ties go along y. It moves away from the
      // other's centre, or to +x / +y when the centres are equal on that axis.
      if (ox < oy)
        setWorldPosition(this.worldX + (this.worldX < other.worldX ? -ox : ox), this.worldY, this.worldZ);
      else
        setWorldPosition(this.worldX, this.worldY + (this.worldY < other.worldY ? -oy : oy), this.worldZ);
    } 
    // onCollide runs for every call, solid or not.
    onCollide(other);
  }
  
  
  public void onCollide(Entity other) {}
  
  
  /**
   * The pet begins to use the body.
   */
  public void onPreUpdate()
  {
    this.ready = true;
  }
  
  
  /**
   * The pet is done with the body.
   */
  public void onPostUpdate()
  {
    this.ready = false;
  }
  
  
  public boolean isReady()
  {
    return this.ready;
  }
  
  
  /**
   * More than 16 actions throw ArrayIndexOutOfBoundsException.
   */
  public void addAction(int id, int label)
  {
    this.actionIds[this.actionCount] = id;
    this.actionLabels[this.actionCount] = label;
    this.actionCount++;
  }
  
  
  public boolean canPerform(int action)
  {
    for (int i = 0; i < this.actionCount; i++) {
      if (this.actionIds[i] == action)
        return true; 
    } 
    return false;
  }
  
  
  public boolean canStart(int action)
  {
    return canPerform(action);
  }
  
  
  public void selectTask(int action)
  {
    if (canStart(action))
      this.timer = this.defaultTimer; 
  }
  
  
  /**
   * Lists the actions the body can perform now into node, as (label, action).
   */
  public void reportItems(ContainerNode node)
  {
    for (int i = 0; i < this.actionCount; i++) {
      if (canPerform(this.actionIds[i]))
        node.handleSlotEntry(this.actionLabels[i], this.actionIds[i]); 
    } 
  }
  
  
  public void setPhase(int n)
  {
    this.phase = n;
  }
  
  
  /**
   * Shows the animation again from frame n.
   */
  public void resetTimer(int n)
  {
    this.frame = n;
    this.frameTime = 0;
    this.ended = false;
    this.held = false;
    recomputeBounds();
  }
  
  
  /**
   * Runs when the animation has run through; false keeps its last frame until it changes or
   * restarts.
   */
  public boolean updateAnimation()
  {
    return true;
  }
  
  
  /**
   * How long the animation takes to run through once, in ms.
   */
  public int getTransitionTime()
  {
    SpriteSheet s = this.anim;
    int t = 0;
    if (s != null) {
      int f = 0;
      // Follows the chain from frame 0 while it moves forward. It stops at a frame with no time,
      // at a jump back or to itself, or at loopStart. Frames 0->1->2->0 of 100 ms each give 300. f
      // only grows, so the loop ends.
      while (f < s.loopStart && s.frameDurations[f] > 0) {
        t += s.frameDurations[f];
        if (s.frameIndices[f] <= f)
          break; 
        f = s.frameIndices[f];
      } 
    } 
    return t;
  }
  
  
  /**
   * Points are read from the animation: getTier is how many it has, getPoint gives point n in
   * the sprite's pixels, measured like the origin.
   */
  public int getTier()
  {
    return this.anim == null ? 0 : this.anim.loopEnd;
  }
  
  
  public void getPoint(int n, int[] out)
  {
    // anim must be set here; no null check is made.
    out[0] = this.anim.hitboxes[n][0];
    out[1] = this.anim.hitboxes[n][1];
  }
  
  
  public int getOriginX()
  {
    return this.anim == null ? 0 : this.anim.originX;
  }
  
  
  public int getOriginY()
  {
    return this.anim == null ? 0 : this.anim.originY;
  }
  
  
  public void onTick(int tick)
  {
    if (this.timer > 0) {
      this.timer -= tick;
      if (this.timer < 0)
        this.timer = 0; 
    } 
    if (this.active) {
      // Shifting by 10 makes moveSpeed a rate per 1024 ms: 40960 over a 1000 ms tick adds 40000.
      this.targetValue += this.moveSpeed * tick >> 10;
      if (this.targetValue < this.minLimit)
        this.targetValue = this.minLimit; 
      if (this.targetValue > this.maxLimit)
        this.targetValue = this.maxLimit; 
    } 
    // Motion runs before the hold check, so a held animation does not stop the body moving.
    move(tick);
    
    SpriteSheet a = this.anim;
    int old = this.frame;
    // A held animation stays frozen until anim is replaced.
    if (this.held && a == this.heldAnim)
      return; 
    this.held = false;
    super.onTick(tick);
    if (this.ended) {
      this.ended = false;
      // The hold applies only when updateAnimation left the same animation in place.
      if (!updateAnimation() && this.anim == a) {
        // Timer wrapped back to an earlier frame, so the last frame shown is put back.
        if (this.frame < old) {
          this.frame = old;
          recomputeBounds();
        } 
        this.held = true;
        this.heldAnim = a;
      } 
    } 
  }
}
