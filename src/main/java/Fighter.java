/*
 * Runs one duel fighter of six character types. Each update counts down timers, commits the queued
 * state, integrates velocity and picks a frame through the type's animateTypeN state machine, then
 * moves and collides the body and rebuilds its attack and hurt boxes. Input comes from
 * onKeyPressed and processInput, or from thinkAgainst choosing by chance; all of them only queue a
 * state with setState, which the next update or updateState commits, restarting frameIndex.
 * Sprite, box and shadow tables are static and loaded once per type by the first constructor.
 * moveBy, takeDamage and knockBack reach the other fighter through DuelScreen.fighters by side,
 * and draw queues everything to Renderer at layers 200 and 201.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Fighter
{
  /**
   * Screen whose loadQuads, loadFrameTable and loadPairs calls fill the static per-type tables in
   * the constructor.
   */
  DuelScreen game;
  /**
   * Image index handed to Renderer for every body part that drawParts queues, trail copies
   * included.
   */
  byte imageId;
  /**
   * 0 to 5. It indexes every static table and picks animateTypeN, body size and power. A value
   * outside that range throws ArrayIndexOutOfBoundsException at the first table lookup in the
   * constructor.
   */
  int characterType;
  /**
   * 0 or 1. The opponent is DuelScreen.fighters[1 - side]. Side 0 spawns left of centre facing
   * right and adds its effects to DuelScreen.effectsRight; side 1 does the reverse.
   */
  int side;
  /**
   * posX is the left edge of the body box, width wide. posY equals the ground line, screenHeight -
   * 45, while standing and gets smaller as the fighter rises.
   */
  int posX;
  int posY;
  /**
   * Sprite anchor for drawParts, rebuilt after each move from posX and posY plus the current
   * frame's offsets.
   */
  int screenX;
  int screenY;
  /**
   * Copied from frameBoxes by loadFrameBox. leftOffset shifts the sprite when facing right and
   * rightOffset when facing left, so the flipped sprite stays over the same body box; bottomOffset
   * moves it vertically.
   */
  public int leftOffset;
  public int rightOffset;
  public int topOffset;
  public int bottomOffset;
  /**
   * Frame list of the current state, rebuilt on every animation step. frameIndex indexes it, so
   * frameIndex must go back to 0 whenever the state changes, or a longer previous state could
   * index past the end.
   */
  public byte[] frameSeq;
  /**
   * state is the running state and nextState the one queued by setState; they differ only until
   * update or updateState commits the change.
   */
  public byte state;
  public byte nextState;
  /**
   * frameIndex counts ticks within the current state. frameId is the sprite frame shown, and it
   * also selects the frame offsets, the attack box and the hurt box.
   */
  public int frameIndex;
  public int frameId;
  /**
   * When true, getAttackBox, getHurtBox and findOverlaps mirror their boxes about the body centre,
   * and the trail stores the facing as 0.
   */
  public boolean facingLeft;
  int width;
  int height;
  int power;
  int initialPhase;
  /**
   * Walk speed in pixels per tick. Rushes and dashes use twice it and the launch into state 15
   * uses half.
   */
  int moveSpeed;
  /**
   * Set to maxHealth by spawn. takeDamage clamps it at 0 and sends a fighter at 0 into state 15;
   * land turns that into state 6 once it lies in state 5.
   */
  int health;
  /**
   * Filled by addCharge. Each time it reaches chargeMax it becomes one ammo while ammo is below 3.
   */
  int chargeMeter;
  int maxHealth;
  int chargeMax;
  /**
   * Pixels per tick, with negative velY upward. stepVelocity adds accelX and gravity each tick
   * before computeMoveDelta reads them.
   */
  int velX;
  int velY;
  int accelX = 0;
  /**
   * Stays 6 except in type 0's state 22, which sets it to 0 at frameIndex 21 and back to 6 at 27.
   */
  int gravity = 6;
  /**
   * This tick's displacement from computeMoveDelta; update passes it to moveBy.
   */
  int moveDeltaX;
  int moveDeltaY;
  boolean stateChanged;
  /**
   * World-space {x, y, width, height} boxes for the current frame, rebuilt by moveBy and
   * updateState. An attackBox width of 0 means the frame cannot hit; thinkAgainst tests exactly
   * that.
   */
  short[] attackBox;
  short[] hurtBox;
  /**
   * takeDamage counts unguarded hits in hitCount and sets comboTimer to 20. update clears hitCount
   * when those 20 ticks run out, and land clears it when the fighter lies in state 5.
   */
  int hitCount;
  int comboTimer;
  /**
   * Special-move stock, 3 at construction. Keys 7 to 9 each spend one; addCharge refills it up to
   * 3.
   */
  int ammo;
  /**
   * Set to 5 when a special starts; update counts it down to 0.
   */
  int invulnTimer;
  int roundWins;
  int guardHits;
  /**
   * While positive, update only counts it down, so pose, position and every other timer hold
   * still.
   */
  int freezeFrames;
  /**
   * When true, moveBy neither separates the two bodies nor clamps posX to the camera view. Type
   * 0's state 22 clears it when it completes.
   */
  boolean skipPhysics;
  int pressCount = 0;
  /**
   * One slot per character type, filled by the first constructor of that type and shared by every
   * Fighter of it. spriteParts has five bytes per body part, partRects the source rectangles those
   * parts point to, frameBoxes the sprite offsets, hurtBoxTable local hurt boxes and frameOffsets
   * the shadow pairs, each indexed by frame.
   */
  static byte[][][] spriteParts = new byte[6][][];
  static byte[][][] frameBoxes = new byte[6][][];
  static byte[][][] partRects = new byte[6][][];
  static byte[][][] hurtBoxTable = new byte[6][][];
  static byte[][][] frameOffsets = new byte[6][][];
  /**
   * Row index equals the performAction code: 0 is the chain, 1 to 3 are keys 7 to 9. Each row's
   * first box repeats that type's state-7 hit box in getAttackBox, so the two must stay in step.
   * Boxes use the same local layout that getAttackBox mirrors.
   */
  static short[][][] attackBoxTable = {
    { /* 0 */ { 28, -3, 51, 24 }, { 0, 0, 200, 50 },
      { 0, 0, 100, 50 }, { -36, 0, 100, 200 } },
    { /* 1 */ { 26, -13, 28, 24 }, { -13, 0, 150, 50 },
      { -13, 0, 200, 50 }, { -25, 0, 76, 76 } },
    { /* 2 */ { 28, -12, 32, 41 }, { 0, 0, 200, 50 },
      { 0, 0, 150, 50 }, { 0, 0, 100, 60 } },
    { /* 3 */ { 24, -10, 31, 40 }, { 0, 0, 200, 50 },
      { 0, 0, 150, 50 }, { -88, 0, 200, 100 } },
    { /* 4 */ { 24, -18, 50, 9 }, { 0, 0, 200, 50 },
      { 0, 0, 150, 50 }, { 0, 0, 100, 100 } },
    { /* 5 */ { 24, -13, 50, 11 }, { 0, 0, 200, 50 },
      { 0, 0, 150, 50 }, { -88, 0, 200, 100 }
    }
  };
  /**
   * Four afterimages, newest in slot 0, each {screenX, screenY, frame, 0 when facing left else 1}.
   * updateTrail shifts them one slot per tick.
   */
  short[][] trail = new short[4][4];
  /**
   * trailDirty makes the first updateTrail after beginTrail fill all four slots with the current
   * spot, so no copy starts from a stale position.
   */
  boolean trailActive;
  boolean trailDirty;
  /**
   * Makes the ground contact of state 5 play its burst and sound only once; the bounce out of
   * state 15 clears it.
   */
  boolean fallen;
  /**
   * Step of type 5's charge in drawCharge: 0 to 5 while it runs, -1 once its effects have fired.
   * State 10 of type 5 sets it to 0.
   */
  public int sparkCount;

  /**
   * One row per drawBurst step: column 0 is the x offset when facing right, column 1 when facing
   * left, column 3 the y offset. drawBurst does not read column 2.
   */
  static byte[][] effectOffsets = { { -24, 69, 10, -15 },
    { -16, 76, 4, 9 }, { -20, 72, -21, 9 },
    { -29, 82, 12, 3 } };
  /**
   * Source rectangles {x, y, width, height} in image 34, one per drawBurst step.
   */
  static short[][] effectFrames = {
    { 0, 0, 83, 43 }, { 0, 43, 98, 61 },
    { 0, 104, 90, 36 }, { 0, 140, 91, 63 }
  };
  /**
   * effectIndex runs 0 to 3 and advances with each drawBurst call; puffIndex runs 0 to 2 and
   * advances with each drawFlame call.
   */
  int effectIndex;
  int puffIndex;
  /**
   * Allows one air attack per jump: every jump key clears it and the first key 5 in state 2 sets
   * it.
   */
  boolean actionLocked;
  /**
   * Double-tap window. The first tap of a direction sets tapTimer to 5, and update clears both tap
   * counts when it reaches 0, so the second tap must come within 5 ticks.
   */
  byte tapTimer;
  byte leftTaps;
  byte rightTaps;
  /**
   * attackPhase is the next chain step for cycleAttack. Each chain hit ends by setting attackTimer
   * to 4; if no new attack starts before update counts it to 0, attackPhase goes back to 0.
   */
  byte attackPhase;
  byte attackTimer;
  /**
   * Source rectangles {x, y, width, height} in image 76, chosen by the first value of each piece
   * in drawSkillFrames.
   */
  static short[][] skillFrameTable = {
    { 0, 0, 76, 50 },
    { 76, 0, 60, 41 }, { 0, 50, 64, 67 },
    { 65, 51, 43, 49 }, { 110, 50, 41, 3 },
    { 116, 55, 18, 3 }, { 115, 60, 3, 12 },
    { 121, 61, 3, 10 }, { 136, 55, 2, 29 },
    { 142, 55, 2, 30 }
  };
  static byte[][] skillFlashOffsets = {
    { 76, 76, 25, 25 }, { 59, 61, 20, 21 },
    { 63, 65, 30, 37 }, { 95, 96, 69, 73 },
    { 95, 97, 80, 86 }
  };
  /**
   * Current drawSkillFlash pattern, 0 to 5, advanced once per call.
   */
  int skillFlashIndex;
  /**
   * Picks the knockback side: when true, knockBack, the state-15 launch and the hit burst go
   * toward negative x. Walking that way counts as guarding, chooseRetreat walks that way and
   * chooseAdvance the other.
   */
  boolean mirrored;
  /**
   * Percent chances, one row per DuelScreen.speedLevel 0 to 2. Column 0 is pressing 5 in a jump
   * when the air attack would reach; column 1 moving instead of using a reaching attack; column 2
   * using a reaching special rather than moving; column 3 looking for a threat to guard against.
   */
  static byte[][] actionChances = {
    { 20, 80, 20, 30 }, { 50, 50, 50, 50 }, { 80, 20, 80, 80 }
  };
  /**
   * Ticks that thinkAgainst still skips; chooseAction sets it to 5.
   */
  public int thinkCooldown = 0;

  /**
   * Each table is loaded only while its slot is still null, so later fighters of the same type
   * reuse it. Health, position and facing are left to spawn; ammo starts at 3, maxHealth at 200
   * and chargeMax at 100.
   */
  public Fighter(DuelScreen game, int characterType,
    int side)
  {
    this.game = game;
    this.characterType = characterType;
    this.side = side;
    if (partRects[characterType] == null)
      partRects[characterType] = this.game
        .loadQuads("r" + characterType + ".dat");
    if (spriteParts[characterType] == null)
      spriteParts[characterType] = this.game
        .loadFrameTable("f" + characterType + ".dat");
    if (frameBoxes[characterType] == null)
      frameBoxes[characterType] = this.game
        .loadQuads("s" + characterType + ".dat");
    if (hurtBoxTable[characterType] == null)
      hurtBoxTable[characterType] = this.game
        .loadQuads("h" + characterType + ".dat");
    if (frameOffsets[characterType] == null)
      frameOffsets[characterType] = this.game
        .loadPairs("sh" + characterType + ".dat");
    // Body size per type. power is the melee damage and scales the damage of the effects passed to
    // addEffect; moveSpeed is 8 for every type.
    switch (characterType)
    {
    case 0:
      width = 28;
      height = 47;
      power = 5;
      break;
    case 1:
      width = 26;
      height = 48;
      power = 5;
      break;
    case 2:
      width = 28;
      height = 55;
      power = 5;
      break;
    case 3:
      width = 24;
      height = 53;
      power = 5;
      break;
    case 4:
      width = 24;
      height = 53;
      power = 7;
      break;
    case 5:
      width = 24;
      height = 53;
      power = 10;
    }
    moveSpeed = 8;
    initialPhase = 0;
    ammo = 3;
    maxHealth = 200;
    chargeMax = 100;
    invulnTimer = 0;
    roundWins = 0;
  }

  /**
   * Places the fighter 120 pixels from the level centre: side 0's right edge and side 1's left
   * edge each sit 120 from levelWidth / 2. For a level 480 wide and width 28 that gives posX 92
   * and 360. state and nextState are set directly, not through setState; ammo, velocity and
   * frameIndex keep their values.
   */
  public void spawn()
  {
    switch (side)
    {
    case 0:
      posX = DuelScreen.camera.levelWidth / 2 - 120 - width;
      facingLeft = false;
      break;
    case 1:
      posX = DuelScreen.camera.levelWidth / 2 + 120;
      facingLeft = true;
    }
    posY = (short) (DuelScreen.camera.screenHeight - 45);
    state = 0;
    nextState = state;
    health = maxHealth;
    guardHits = 10;
  }

  /**
   * Must run before computeMoveDelta, which reads the new velocity.
   */
  public void stepVelocity()
  {
    velX += accelX;
    velY += gravity;
  }

  /**
   * Subtracting half the acceleration gives the average of last tick's and this tick's velocity. A
   * jump at velY -30 moves -27, -21, -15, -9, -3, then +3, +9, +15, +21, +27: up 75 pixels in five
   * ticks and back on the ground after ten.
   */
  public void computeMoveDelta()
  {
    moveDeltaX = velX - accelX / 2;
    moveDeltaY = velY - gravity / 2;
  }

  /**
   * Puts frame value into every slot; positions are filled by the next updateTrail.
   */
  public void beginTrail(int value)
  {
    trailActive = true;
    trailDirty = true;
    for (int i = 0; i < trail.length; i++)
      trail[i][2] = (short) value;
  }

  /**
   * Only the newest slot changes; updateTrail passes it down one slot per tick, so older copies
   * keep the old frame for up to three more ticks.
   */
  public void setTrailHead(int value)
  {
    trail[0][2] = (short) value;
  }

  /**
   * Only hides the trail; slot contents stay until the next beginTrail.
   */
  public void endTrail()
  {
    trailActive = false;
  }

  /**
   * update calls this once per tick after screenX and screenY are final.
   */
  public void updateTrail()
  {
    if (!trailActive)
      return;
    if (trailDirty)
    {
      for (int i = 0; i < trail.length; i++)
      {
        trail[i][0] = (short) screenX;
        trail[i][1] = (short) screenY;
        trail[i][3] = (short) (facingLeft ? 0 : 1);
      }
      trailDirty = false;
    }
    // Walks from the oldest slot down, so each slot copies its neighbour before that neighbour is
    // overwritten. Slot 0 takes the current position and facing but keeps its frame value, so the
    // frame set by beginTrail or setTrailHead is what moves down the line.
    for (int i = trail.length - 1; i >= 0; i--)
    {
      if (i == 0)
      {
        trail[i][0] = (short) screenX;
        trail[i][1] = (short) screenY;
        trail[i][3] = (short) (facingLeft ? 0 : 1);
      } else
      {
        trail[i][0] = trail[i - 1][0];
        trail[i][1] = trail[i - 1][1];
        trail[i][2] = trail[i - 1][2];
        trail[i][3] = trail[i - 1][3];
      }
    }
  }

  /**
   * Draws the oldest copy first so newer copies, and the body that draw queues next, cover it.
   */
  public void drawTrail()
  {
    if (!trailActive)
      return;
    for (int i = trail.length - 1; i >= 0; i--)
      drawParts(trail[i][0], trail[i][1],
        trail[i][2], trail[i][3] == 0);
  }

  /**
   * One animation step of type 0. Each state sets frameId from frameIndex, advances frameIndex
   * and, at the end of a finite state, queues the next one. Looping states wrap frameIndex and
   * holding states never end on their own. Frame events test frameIndex before the increment, so
   * frameIndex == 4 is the state's fifth tick. A state with no case here, such as 3, keeps the
   * previous frameId.
   */
  public void animateType0()
  {
    switch (state)
    {
    case 0:
      frameSeq = new byte[4];
      frameSeq[0] = 0;
      frameSeq[1] = 0;
      frameSeq[2] = 1;
      frameSeq[3] = 1;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        frameIndex = 0;
      break;
    default:
      break;
    case 1:
      frameSeq = new byte[4];
      frameSeq[0] = 2;
      frameSeq[1] = 3;
      frameSeq[2] = 4;
      frameSeq[3] = 42;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        frameIndex = 0;
      break;
    case 2:
      frameId = 13;
      break;
    // Hit stun: 5 ticks, then idle. takeDamage resets frameIndex itself, so a repeat hit during it
    // restarts the count.
    case 4:
      frameId = 5;
      if (++frameIndex >= 5)
        setState((byte) 0);
      break;
    // Lying down: 10 ticks, then idle, unless land has already queued state 6.
    case 5:
      frameId = 7;
      if (++frameIndex >= 10)
        setState((byte) 0);
      break;
    case 6:
      frameId = 7;
      break;
    // First chain hit. Ending with attackTimer 4 opens a 4-tick window in which cycleAttack goes
    // on to state 16 instead of starting over.
    case 7:
      frameSeq = new byte[4];
      frameSeq[0] = 22;
      frameSeq[1] = 23;
      frameSeq[2] = 24;
      frameSeq[3] = 25;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
      {
        setState((byte) 0);
        attackTimer = 4;
      }
      break;
    // Key 7's special fires one effect on its fifth tick toward the facing side. -92 equals -(40 +
    // 52), with 52 the fifth argument; every addEffect call here pairs its two offsets that way,
    // so change them together.
    case 8:
      frameSeq = new byte[10];
      frameSeq[0] = 8;
      frameSeq[1] = 9;
      frameSeq[2] = 10;
      frameSeq[3] = 31;
      frameSeq[4] = 34;
      frameSeq[5] = 33;
      frameSeq[6] = 32;
      frameSeq[7] = 32;
      frameSeq[8] = 32;
      frameSeq[9] = 32;
      frameId = frameSeq[frameIndex];
      if (frameIndex == 4)
      {
        DuelScreen.addEffect(
          posX + width / 2
            + (facingLeft ? -92 : 40),
          posY + 12, facingLeft ? 0 : 1, 20,
          52, 92, power * 5, 0,
          side == 0 ? DuelScreen.effectsRight
            : DuelScreen.effectsLeft);
      }
      if (++frameIndex >= frameSeq.length)
        setState((byte) 0);
      break;
    // Key 8's rush: from the third tick velX is twice moveSpeed toward the facing side and velY is
    // 0; velX is zeroed when the 9 ticks end.
    case 9:
      frameSeq = new byte[9];
      frameSeq[0] = 8;
      frameSeq[1] = 9;
      frameSeq[2] = 10;
      frameSeq[3] = 19;
      frameSeq[4] = 19;
      frameSeq[5] = 19;
      frameSeq[6] = 19;
      frameSeq[7] = 19;
      frameSeq[8] = 19;
      frameId = frameSeq[frameIndex];
      if (frameIndex == 2)
      {
        velX = facingLeft ? -moveSpeed * 2
          : moveSpeed * 2;
        velY = 0;
      }
      if (++frameIndex >= frameSeq.length)
      {
        velX = 0;
        setState((byte) 0);
      }
      break;
    // Key 9 fires on its fifth tick two effects 44 wide, starting 5 pixels either side of the body
    // centre, one per direction, and sets Camera.shakeTimer to 4.
    case 10:
      frameSeq = new byte[9];
      frameSeq[0] = 8;
      frameSeq[1] = 9;
      frameSeq[2] = 10;
      frameSeq[3] = 36;
      frameSeq[4] = 37;
      frameSeq[5] = 37;
      frameSeq[6] = 37;
      frameSeq[7] = 37;
      frameSeq[8] = 37;
      frameId = frameSeq[frameIndex];
      if (frameIndex == 4)
      {
        DuelScreen.addEffect(
          posX + width / 2 - 5 - 44,
          posY + 2, 0, 0, 44, 20, power * 5, 1,
          side == 0 ? DuelScreen.effectsRight
            : DuelScreen.effectsLeft);
        DuelScreen.addEffect(
          posX + width / 2 + 5, posY + 2, 1, 0,
          44, 20, power * 5, 1,
          side == 0 ? DuelScreen.effectsRight
            : DuelScreen.effectsLeft);
        Camera.shakeTimer = 4;
      }
      if (++frameIndex >= frameSeq.length)
        setState((byte) 0);
      break;
    // Guard pose for 5 ticks. Then key 4 or -3 held walks toward negative x, key 6 or -4 toward
    // positive x, otherwise idle; 52 and 54 are the values of Canvas.KEY_NUM4 and KEY_NUM6.
    case 11:
      frameId = 35;
      if (++frameIndex >= 5)
      {
        if (GameScreen.isKeyHeld(52)
          || GameScreen.isKeyHeld(-3))
        {
          setState((byte) 1);
          velX = -moveSpeed;
        } else if (GameScreen.isKeyHeld(54)
          || GameScreen.isKeyHeld(-4))
        {
          setState((byte) 1);
          velX = moveSpeed;
        } else
          setState((byte) 0);
      }
      break;
    // Air attack: after its four frames it returns to state 2, which land ends on touching ground.
    case 12:
      frameSeq = new byte[4];
      frameSeq[0] = 14;
      frameSeq[1] = 15;
      frameSeq[2] = 17;
      frameSeq[3] = 18;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        setState((byte) 2);
      break;
    // Dash: 3 ticks, then idle with velX 0 and both tap counts cleared, so the next tap starts a
    // fresh double tap.
    case 13:
      frameId = 19;
      if (++frameIndex >= 3)
      {
        setState((byte) 0);
        velX = 0;
        leftTaps = 0;
        rightTaps = 0;
      }
      break;
    case 14:
      frameId = 21;
      if (++frameIndex >= 3)
      {
        setState((byte) 0);
        velX = 0;
        leftTaps = 0;
        rightTaps = 0;
      }
      break;
    // Launched: rising frame while velY is negative, falling frame otherwise. It has no end of its
    // own; land turns it into state 5.
    case 15:
      frameId = velY >= 0 ? 6 : 5;
      frameIndex++;
      break;
    case 16:
      frameSeq = new byte[4];
      frameSeq[0] = 26;
      frameSeq[1] = 27;
      frameSeq[2] = 29;
      frameSeq[3] = 30;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
      {
        setState((byte) 0);
        attackTimer = 4;
      }
      break;
    case 17:
      frameSeq = new byte[4];
      frameSeq[0] = 31;
      frameSeq[1] = 34;
      frameSeq[2] = 33;
      frameSeq[3] = 32;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
      {
        setState((byte) 0);
        attackTimer = 4;
      }
      break;
    // States 18 and 20 play their frames, then hold in 19 and 21, which never end on their own.
    case 18:
      frameSeq = new byte[3];
      frameSeq[0] = 8;
      frameSeq[1] = 9;
      frameSeq[2] = 10;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        setState((byte) 19);
      break;
    case 19:
      frameId = 10;
      break;
    case 20:
      frameId = 11;
      if (++frameIndex >= 2)
        setState((byte) 21);
      break;
    case 21:
      frameId = 11;
      break;
    // Type 0's own 34-tick sequence, steered by the frameIndex switch below; skipPhysics is
    // cleared only when it completes.
    case 22:
      frameSeq = new byte[34];
      frameSeq[0] = 19;
      frameSeq[1] = 19;
      frameSeq[2] = 19;
      frameSeq[3] = 19;
      frameSeq[4] = 19;
      frameSeq[5] = 19;
      frameSeq[6] = 19;
      frameSeq[7] = 19;
      frameSeq[8] = 19;
      frameSeq[9] = 19;
      frameSeq[10] = 19;
      frameSeq[11] = 19;
      frameSeq[12] = 19;
      frameSeq[13] = 19;
      frameSeq[14] = 19;
      frameSeq[15] = 19;
      frameSeq[16] = 19;
      frameSeq[17] = 19;
      frameSeq[18] = 19;
      frameSeq[19] = 19;
      frameSeq[20] = 19;
      frameSeq[21] = 19;
      frameSeq[22] = 38;
      frameSeq[23] = 38;
      frameSeq[24] = 38;
      frameSeq[25] = 38;
      frameSeq[26] = 38;
      frameSeq[27] = 38;
      frameSeq[28] = 25;
      frameSeq[29] = 25;
      frameSeq[30] = 25;
      frameSeq[31] = 25;
      frameSeq[32] = 25;
      frameSeq[33] = 25;
      frameId = frameSeq[frameIndex];
      // Velocities set here move the body from the next tick, because update integrates before
      // animating. Frame 0 rushes at double speed with the trail, frames 3, 9 and 15 turn and rush
      // back, and frame 21 turns again with velY -18 and gravity 0, so ticks 22 to 24 each rise
      // 18, 54 in all. Frame 24 stops, so 25 to 27 hover.
      switch (frameIndex)
      {
      case 0:
        velX = facingLeft ? -moveSpeed * 2
          : moveSpeed * 2;
        beginTrail(20);
        break;
      case 3:
      case 9:
      case 15:
        facingLeft = !facingLeft;
        velX = facingLeft ? -moveSpeed * 2
          : moveSpeed * 2;
        break;
      case 21:
        facingLeft = !facingLeft;
        velX = facingLeft ? -moveSpeed
          : moveSpeed;
        velY = -18;
        gravity = 0;
        break;
      case 22:
        setTrailHead(39);
        break;
      case 24:
        velX = 0;
        velY = 0;
        break;
      case 27:
        // The drop lands next tick: velY 206, delta 203, which moveBy snaps to the ground line.
        // That tick's frame-28 event runs before moveBy, with posY still in the air, so its effect
        // uses the ground line rather than posY.
        velY = 200;
        endTrail();
        gravity = 6;
        break;
      case 28:
      {
        DuelScreen.addEffect(
          posX + width / 2
            + (facingLeft ? -54 : 10),
          DuelScreen.camera.screenHeight - 45 + 2,
          facingLeft ? 0 : 1, 0, 44, 20,
          power * 2, 1,
          side == 0 ? DuelScreen.effectsRight
            : DuelScreen.effectsLeft);
        Camera.shakeTimer = 4;
      }
      }
      if (++frameIndex >= frameSeq.length)
      {
        setState((byte) 0);
        skipPhysics = false;
      }
      break;
    // Two-frame loop that never ends on its own; onKeyPressed counts key 5 presses while in it.
    case 23:
      frameSeq = new byte[2];
      frameSeq[0] = 40;
      frameSeq[1] = 41;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        frameIndex = 0;
      break;
    // 24 ticks alternating two frames, two ticks each, then idle; draw adds drawDizzy over these
    // frames.
    case 24:
      frameSeq = new byte[24];
      frameSeq[0] = 11;
      frameSeq[1] = 11;
      frameSeq[2] = 12;
      frameSeq[3] = 12;
      frameSeq[4] = 11;
      frameSeq[5] = 11;
      frameSeq[6] = 12;
      frameSeq[7] = 12;
      frameSeq[8] = 11;
      frameSeq[9] = 11;
      frameSeq[10] = 12;
      frameSeq[11] = 12;
      frameSeq[12] = 11;
      frameSeq[13] = 11;
      frameSeq[14] = 12;
      frameSeq[15] = 12;
      frameSeq[16] = 11;
      frameSeq[17] = 11;
      frameSeq[18] = 12;
      frameSeq[19] = 12;
      frameSeq[20] = 11;
      frameSeq[21] = 11;
      frameSeq[22] = 12;
      frameSeq[23] = 12;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        setState((byte) 0);
    }
  }

  /**
   * Type 1's frames on animateType0's state layout, without state 22. State 8 fires its effect on
   * the seventh tick; state 9 rushes with a trail and a burst each tick; state 10 only plays frame
   * 39, whose hit box and flame come from getAttackBox and draw.
   */
  public void animateType1()
  {
    switch (state)
    {
    case 0:
      frameSeq = new byte[4];
      frameSeq[0] = 0;
      frameSeq[1] = 0;
      frameSeq[2] = 1;
      frameSeq[3] = 1;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        frameIndex = 0;
      break;
    default:
      break;
    case 1:
      frameSeq = new byte[4];
      frameSeq[0] = 2;
      frameSeq[1] = 3;
      frameSeq[2] = 4;
      frameSeq[3] = 5;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        frameIndex = 0;
      break;
    case 2:
      frameId = 16;
      break;
    case 4:
      frameId = 6;
      if (++frameIndex >= 5)
        setState((byte) 0);
      break;
    case 5:
      frameId = 8;
      if (++frameIndex >= 10)
        setState((byte) 0);
      break;
    case 6:
      frameId = 8;
      break;
    case 7:
      frameSeq = new byte[4];
      frameSeq[0] = 22;
      frameSeq[1] = 25;
      frameSeq[2] = 26;
      frameSeq[3] = 24;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
      {
        setState((byte) 0);
        attackTimer = 4;
      }
      break;
    case 8:
      frameSeq = new byte[14];
      frameSeq[0] = 9;
      frameSeq[1] = 10;
      frameSeq[2] = 11;
      frameSeq[3] = 12;
      frameSeq[4] = 39;
      frameSeq[5] = 39;
      frameSeq[6] = 40;
      frameSeq[7] = 40;
      frameSeq[8] = 40;
      frameSeq[9] = 40;
      frameSeq[10] = 40;
      frameSeq[11] = 40;
      frameSeq[12] = 40;
      frameSeq[13] = 40;
      frameId = frameSeq[frameIndex];
      if (frameIndex == 6)
      {
        DuelScreen.addEffect(
          posX + width / 2
            + (facingLeft ? -59 : 25),
          posY, facingLeft ? 0 : 1, 0, 34, 16,
          power * 4, 2,
          side == 0 ? DuelScreen.effectsRight
            : DuelScreen.effectsLeft);
      }
      if (++frameIndex >= frameSeq.length)
      {
        velX = 0;
        setState((byte) 0);
      }
      break;
    case 9:
      frameSeq = new byte[13];
      frameSeq[0] = 9;
      frameSeq[1] = 10;
      frameSeq[2] = 11;
      frameSeq[3] = 12;
      frameSeq[4] = 37;
      frameSeq[5] = 37;
      frameSeq[6] = 37;
      frameSeq[7] = 37;
      frameSeq[8] = 37;
      frameSeq[9] = 37;
      frameSeq[10] = 37;
      frameSeq[11] = 37;
      frameSeq[12] = 37;
      frameId = frameSeq[frameIndex];
      // Double speed from the fourth tick, trail from the fifth, stop on the eleventh; the trail
      // ends with the state.
      switch (frameIndex)
      {
      case 3:
        velX = facingLeft ? -moveSpeed * 2
          : moveSpeed * 2;
        break;
      case 4:
        beginTrail(38);
        break;
      case 10:
        velX = 0;
      }
      // From the fifth tick a burst is added at the body centre every tick, even after velX is
      // zeroed.
      if (frameIndex > 3)
        DuelScreen.addBurst(posX + width / 2, posY - 20,
          4, 0);
      if (++frameIndex >= frameSeq.length)
      {
        endTrail();
        setState((byte) 0);
      }
      break;
    case 10:
      frameSeq = new byte[13];
      frameSeq[0] = 9;
      frameSeq[1] = 10;
      frameSeq[2] = 11;
      frameSeq[3] = 12;
      frameSeq[4] = 39;
      frameSeq[5] = 39;
      frameSeq[6] = 39;
      frameSeq[7] = 39;
      frameSeq[8] = 39;
      frameSeq[9] = 39;
      frameSeq[10] = 39;
      frameSeq[11] = 39;
      frameSeq[12] = 39;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        setState((byte) 0);
      break;
    case 11:
      frameId = 35;
      if (++frameIndex >= 5)
      {
        if (GameScreen.isKeyHeld(52)
          || GameScreen.isKeyHeld(-3))
        {
          setState((byte) 1);
          velX = -moveSpeed;
        } else if (GameScreen.isKeyHeld(54)
          || GameScreen.isKeyHeld(-4))
        {
          setState((byte) 1);
          velX = moveSpeed;
        } else
          setState((byte) 0);
      }
      break;
    case 12:
      frameSeq = new byte[4];
      frameSeq[0] = 15;
      frameSeq[1] = 18;
      frameSeq[2] = 19;
      frameSeq[3] = 17;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        setState((byte) 2);
      break;
    case 13:
      frameId = 20;
      if (++frameIndex >= 3)
      {
        setState((byte) 0);
        velX = 0;
        leftTaps = 0;
        rightTaps = 0;
      }
      break;
    case 14:
      frameId = 21;
      if (++frameIndex >= 3)
      {
        setState((byte) 0);
        velX = 0;
        leftTaps = 0;
        rightTaps = 0;
      }
      break;
    case 15:
      frameId = velY >= 0 ? 7 : 6;
      frameIndex++;
      break;
    case 16:
      frameSeq = new byte[3];
      frameSeq[0] = 28;
      frameSeq[1] = 29;
      frameSeq[2] = 27;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
      {
        setState((byte) 0);
        attackTimer = 4;
      }
      break;
    case 17:
      frameSeq = new byte[5];
      frameSeq[0] = 30;
      frameSeq[1] = 32;
      frameSeq[2] = 33;
      frameSeq[3] = 34;
      frameSeq[4] = 31;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
      {
        setState((byte) 0);
        attackTimer = 4;
      }
      break;
    case 18:
      frameSeq = new byte[3];
      frameSeq[0] = 9;
      frameSeq[1] = 10;
      frameSeq[2] = 11;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        setState((byte) 19);
      break;
    case 19:
      frameId = 12;
      break;
    case 20:
      frameId = 13;
      if (++frameIndex >= 2)
        setState((byte) 21);
      break;
    case 21:
      frameId = 13;
      break;
    case 23:
      frameSeq = new byte[2];
      frameSeq[0] = 35;
      frameSeq[1] = 36;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        frameIndex = 0;
      break;
    case 24:
      frameSeq = new byte[24];
      frameSeq[0] = 13;
      frameSeq[1] = 13;
      frameSeq[2] = 14;
      frameSeq[3] = 14;
      frameSeq[4] = 13;
      frameSeq[5] = 13;
      frameSeq[6] = 14;
      frameSeq[7] = 14;
      frameSeq[8] = 13;
      frameSeq[9] = 13;
      frameSeq[10] = 14;
      frameSeq[11] = 14;
      frameSeq[12] = 13;
      frameSeq[13] = 13;
      frameSeq[14] = 14;
      frameSeq[15] = 14;
      frameSeq[16] = 13;
      frameSeq[17] = 13;
      frameSeq[18] = 14;
      frameSeq[19] = 14;
      frameSeq[20] = 13;
      frameSeq[21] = 13;
      frameSeq[22] = 14;
      frameSeq[23] = 14;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        setState((byte) 0);
    }
  }

  /**
   * Type 2's frames. State 8 fires one effect on its third tick; state 9 rushes from its first
   * tick with a trail from the second; state 10 plays frame 28, whose box getAttackBox gives only
   * in state 10 and on which draw adds drawBurst.
   */
  public void animateType2()
  {
    switch (state)
    {
    case 0:
      frameSeq = new byte[4];
      frameSeq[0] = 0;
      frameSeq[1] = 0;
      frameSeq[2] = 1;
      frameSeq[3] = 1;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        frameIndex = 0;
      break;
    default:
      break;
    case 1:
      frameSeq = new byte[4];
      frameSeq[0] = 2;
      frameSeq[1] = 3;
      frameSeq[2] = 4;
      frameSeq[3] = 5;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        frameIndex = 0;
      break;
    case 2:
      frameId = 9;
      break;
    case 4:
      frameId = 6;
      if (++frameIndex >= 5)
        setState((byte) 0);
      break;
    case 5:
      frameId = 8;
      if (++frameIndex >= 10)
        setState((byte) 0);
      break;
    case 6:
      frameId = 8;
      break;
    case 7:
      frameSeq = new byte[4];
      frameSeq[0] = 17;
      frameSeq[1] = 18;
      frameSeq[2] = 19;
      frameSeq[3] = 20;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
      {
        setState((byte) 0);
        attackTimer = 4;
      }
      break;
    case 8:
      frameSeq = new byte[11];
      frameSeq[0] = 33;
      frameSeq[1] = 24;
      frameSeq[2] = 25;
      frameSeq[3] = 26;
      frameSeq[4] = 27;
      frameSeq[5] = 27;
      frameSeq[6] = 27;
      frameSeq[7] = 27;
      frameSeq[8] = 27;
      frameSeq[9] = 27;
      frameSeq[10] = 27;
      frameId = frameSeq[frameIndex];
      if (frameIndex == 2)
      {
        DuelScreen.addEffect(
          posX + width / 2
            + (facingLeft ? -71 : 14),
          posY, facingLeft ? 0 : 1, 20, 57, 40,
          power * 5, 3,
          side == 0 ? DuelScreen.effectsRight
            : DuelScreen.effectsLeft);
      }
      if (++frameIndex >= frameSeq.length)
      {
        velX = 0;
        setState((byte) 0);
      }
      break;
    case 9:
      frameSeq = new byte[10];
      frameSeq[0] = 33;
      frameSeq[1] = 14;
      frameSeq[2] = 14;
      frameSeq[3] = 14;
      frameSeq[4] = 14;
      frameSeq[5] = 14;
      frameSeq[6] = 14;
      frameSeq[7] = 14;
      frameSeq[8] = 14;
      frameSeq[9] = 14;
      frameId = frameSeq[frameIndex];
      switch (frameIndex)
      {
      case 0:
        velX = facingLeft ? -moveSpeed * 2
          : moveSpeed * 2;
        break;
      case 1:
        beginTrail(15);
        break;
      case 7:
        velX = 0;
      }
      if (frameIndex > 0)
        DuelScreen.addBurst(posX + width / 2, posY - 20,
          4, 0);
      if (++frameIndex >= frameSeq.length)
      {
        endTrail();
        setState((byte) 0);
      }
      break;
    case 10:
      frameSeq = new byte[10];
      frameSeq[0] = 33;
      frameSeq[1] = 28;
      frameSeq[2] = 28;
      frameSeq[3] = 28;
      frameSeq[4] = 28;
      frameSeq[5] = 28;
      frameSeq[6] = 28;
      frameSeq[7] = 28;
      frameSeq[8] = 28;
      frameSeq[9] = 28;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        setState((byte) 0);
      break;
    case 11:
      frameId = 29;
      if (++frameIndex >= 5)
      {
        if (GameScreen.isKeyHeld(52)
          || GameScreen.isKeyHeld(-3))
        {
          setState((byte) 1);
          velX = -moveSpeed;
        } else if (GameScreen.isKeyHeld(54)
          || GameScreen.isKeyHeld(-4))
        {
          setState((byte) 1);
          velX = moveSpeed;
        } else
          setState((byte) 0);
      }
      break;
    case 12:
      frameSeq = new byte[4];
      frameSeq[0] = 10;
      frameSeq[1] = 11;
      frameSeq[2] = 12;
      frameSeq[3] = 13;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        setState((byte) 2);
      break;
    case 13:
      frameId = 14;
      if (++frameIndex >= 3)
      {
        setState((byte) 0);
        velX = 0;
        leftTaps = 0;
        rightTaps = 0;
      }
      break;
    case 14:
      frameId = 16;
      if (++frameIndex >= 3)
      {
        setState((byte) 0);
        velX = 0;
        leftTaps = 0;
        rightTaps = 0;
      }
      break;
    case 15:
      frameId = velY >= 0 ? 7 : 6;
      frameIndex++;
      break;
    case 16:
      frameSeq = new byte[3];
      frameSeq[0] = 21;
      frameSeq[1] = 22;
      frameSeq[2] = 23;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
      {
        setState((byte) 0);
        attackTimer = 4;
      }
      break;
    case 17:
      frameSeq = new byte[4];
      frameSeq[0] = 24;
      frameSeq[1] = 25;
      frameSeq[2] = 26;
      frameSeq[3] = 27;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
      {
        setState((byte) 0);
        attackTimer = 4;
      }
      break;
    case 18:
      frameId = 33;
      if (++frameIndex >= 2)
        setState((byte) 19);
      break;
    case 19:
      frameId = 33;
      break;
    case 20:
      frameId = 31;
      if (++frameIndex >= 2)
        setState((byte) 21);
      break;
    case 21:
      frameId = 31;
      break;
    case 23:
      frameSeq = new byte[2];
      frameSeq[0] = 29;
      frameSeq[1] = 30;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        frameIndex = 0;
      break;
    case 24:
      frameSeq = new byte[24];
      frameSeq[0] = 31;
      frameSeq[1] = 31;
      frameSeq[2] = 32;
      frameSeq[3] = 32;
      frameSeq[4] = 31;
      frameSeq[5] = 31;
      frameSeq[6] = 32;
      frameSeq[7] = 32;
      frameSeq[8] = 31;
      frameSeq[9] = 31;
      frameSeq[10] = 32;
      frameSeq[11] = 32;
      frameSeq[12] = 31;
      frameSeq[13] = 31;
      frameSeq[14] = 32;
      frameSeq[15] = 32;
      frameSeq[16] = 31;
      frameSeq[17] = 31;
      frameSeq[18] = 32;
      frameSeq[19] = 32;
      frameSeq[20] = 31;
      frameSeq[21] = 31;
      frameSeq[22] = 32;
      frameSeq[23] = 32;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        setState((byte) 0);
    }
  }

  /**
   * Type 3's frames. State 8 fires a long effect 25 pixels above posY on its fourth tick, with
   * damage power itself rather than a multiple. State 10 fires two effects at once on its fourth
   * tick.
   */
  public void animateType3()
  {
    switch (state)
    {
    case 0:
      frameSeq = new byte[4];
      frameSeq[0] = 0;
      frameSeq[1] = 0;
      frameSeq[2] = 32;
      frameSeq[3] = 32;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        frameIndex = 0;
      break;
    default:
      break;
    case 1:
      frameSeq = new byte[4];
      frameSeq[0] = 3;
      frameSeq[1] = 4;
      frameSeq[2] = 5;
      frameSeq[3] = 4;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        frameIndex = 0;
      break;
    case 2:
      frameId = 9;
      break;
    case 4:
      frameId = 6;
      if (++frameIndex >= 5)
        setState((byte) 0);
      break;
    case 5:
      frameId = 8;
      if (++frameIndex >= 10)
        setState((byte) 0);
      break;
    case 6:
      frameId = 8;
      break;
    case 7:
      frameSeq = new byte[4];
      frameSeq[0] = 16;
      frameSeq[1] = 17;
      frameSeq[2] = 18;
      frameSeq[3] = 19;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
      {
        setState((byte) 0);
        attackTimer = 4;
      }
      break;
    case 8:
      frameSeq = new byte[9];
      frameSeq[0] = 0;
      frameSeq[1] = 1;
      frameSeq[2] = 2;
      frameSeq[3] = 28;
      frameSeq[4] = 29;
      frameSeq[5] = 28;
      frameSeq[6] = 29;
      frameSeq[7] = 28;
      frameSeq[8] = 29;
      frameId = frameSeq[frameIndex];
      if (frameIndex == 3)
      {
        DuelScreen.addEffect(
          posX + width / 2
            + (facingLeft ? -110 : 15),
          posY - 25, facingLeft ? 0 : 1, 20, 95,
          21, power, 4,
          side == 0 ? DuelScreen.effectsRight
            : DuelScreen.effectsLeft);
      }
      if (++frameIndex >= frameSeq.length)
      {
        velX = 0;
        setState((byte) 0);
      }
      break;
    case 9:
      frameSeq = new byte[12];
      frameSeq[0] = 0;
      frameSeq[1] = 1;
      frameSeq[2] = 2;
      frameSeq[3] = 30;
      frameSeq[4] = 30;
      frameSeq[5] = 30;
      frameSeq[6] = 30;
      frameSeq[7] = 30;
      frameSeq[8] = 30;
      frameSeq[9] = 30;
      frameSeq[10] = 30;
      frameSeq[11] = 30;
      frameId = frameSeq[frameIndex];
      switch (frameIndex)
      {
      case 2:
        velX = facingLeft ? -moveSpeed * 2
          : moveSpeed * 2;
        break;
      case 3:
        beginTrail(31);
        break;
      case 9:
        velX = 0;
      }
      if (frameIndex > 2)
        DuelScreen.addBurst(posX + width / 2, posY - 20,
          4, 0);
      if (++frameIndex >= frameSeq.length)
      {
        endTrail();
        setState((byte) 0);
      }
      break;
    case 10:
      frameSeq = new byte[9];
      frameSeq[0] = 0;
      frameSeq[1] = 1;
      frameSeq[2] = 2;
      frameSeq[3] = 19;
      frameSeq[4] = 19;
      frameSeq[5] = 19;
      frameSeq[6] = 19;
      frameSeq[7] = 19;
      frameSeq[8] = 19;
      frameId = frameSeq[frameIndex];
      if (frameIndex == 3)
      {
        DuelScreen.addEffect(
          posX + width / 2
            + (facingLeft ? -39 : 15),
          posY, facingLeft ? 0 : 1, 0, 24, 38,
          power * 5, 5,
          side == 0 ? DuelScreen.effectsRight
            : DuelScreen.effectsLeft);
        // Same call with facingLeft negated, so this effect sits on the other side and points the
        // other way.
        DuelScreen.addEffect(
          posX + width / 2
            + (!facingLeft ? -39 : 15),
          posY, !facingLeft ? 0 : 1, 0, 24, 38,
          power * 5, 5,
          side == 0 ? DuelScreen.effectsRight
            : DuelScreen.effectsLeft);
      }
      if (++frameIndex >= frameSeq.length)
        setState((byte) 0);
      break;
    case 11:
      frameId = 26;
      if (++frameIndex >= 5)
      {
        if (GameScreen.isKeyHeld(52)
          || GameScreen.isKeyHeld(-3))
        {
          setState((byte) 1);
          velX = -moveSpeed;
        } else if (GameScreen.isKeyHeld(54)
          || GameScreen.isKeyHeld(-4))
        {
          setState((byte) 1);
          velX = moveSpeed;
        } else
          setState((byte) 0);
      }
      break;
    case 12:
      frameSeq = new byte[4];
      frameSeq[0] = 10;
      frameSeq[1] = 11;
      frameSeq[2] = 12;
      frameSeq[3] = 13;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        setState((byte) 2);
      break;
    case 13:
      frameId = 14;
      if (++frameIndex >= 3)
      {
        setState((byte) 0);
        velX = 0;
        leftTaps = 0;
        rightTaps = 0;
      }
      break;
    case 14:
      frameId = 15;
      if (++frameIndex >= 3)
      {
        setState((byte) 0);
        velX = 0;
        leftTaps = 0;
        rightTaps = 0;
      }
      break;
    case 15:
      frameId = velY >= 0 ? 7 : 6;
      frameIndex++;
      break;
    case 16:
      frameSeq = new byte[3];
      frameSeq[0] = 20;
      frameSeq[1] = 21;
      frameSeq[2] = 22;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
      {
        setState((byte) 0);
        attackTimer = 4;
      }
      break;
    case 17:
      frameSeq = new byte[3];
      frameSeq[0] = 23;
      frameSeq[1] = 24;
      frameSeq[2] = 25;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
      {
        setState((byte) 0);
        attackTimer = 4;
      }
      break;
    case 18:
      frameSeq = new byte[4];
      frameSeq[0] = 0;
      frameSeq[1] = 1;
      frameSeq[2] = 2;
      frameSeq[3] = 1;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        setState((byte) 19);
      break;
    case 19:
      frameId = 0;
      break;
    case 20:
      frameId = 33;
      if (++frameIndex >= 2)
        setState((byte) 21);
      break;
    case 21:
      frameId = 33;
      break;
    case 23:
      frameSeq = new byte[2];
      frameSeq[0] = 26;
      frameSeq[1] = 27;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        frameIndex = 0;
      break;
    case 24:
      frameSeq = new byte[24];
      frameSeq[0] = 33;
      frameSeq[1] = 33;
      frameSeq[2] = 34;
      frameSeq[3] = 34;
      frameSeq[4] = 33;
      frameSeq[5] = 33;
      frameSeq[6] = 34;
      frameSeq[7] = 34;
      frameSeq[8] = 33;
      frameSeq[9] = 33;
      frameSeq[10] = 34;
      frameSeq[11] = 34;
      frameSeq[12] = 33;
      frameSeq[13] = 33;
      frameSeq[14] = 34;
      frameSeq[15] = 34;
      frameSeq[16] = 33;
      frameSeq[17] = 33;
      frameSeq[18] = 34;
      frameSeq[19] = 34;
      frameSeq[20] = 33;
      frameSeq[21] = 33;
      frameSeq[22] = 34;
      frameSeq[23] = 34;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        setState((byte) 0);
    }
  }

  /**
   * Type 4's frames. State 8 fires three effects on its eighth tick: two at the same x, 40 pixels
   * apart in height, and a third 32 pixels further out between them. State 10 fires one effect on
   * its sixth tick.
   */
  public void animateType4()
  {
    switch (state)
    {
    case 0:
      frameSeq = new byte[4];
      frameSeq[0] = 0;
      frameSeq[1] = 0;
      frameSeq[2] = 1;
      frameSeq[3] = 1;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        frameIndex = 0;
      break;
    default:
      break;
    case 1:
      frameSeq = new byte[4];
      frameSeq[0] = 2;
      frameSeq[1] = 4;
      frameSeq[2] = 3;
      frameSeq[3] = 4;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        frameIndex = 0;
      break;
    case 2:
      frameId = 8;
      break;
    case 4:
      frameId = 5;
      if (++frameIndex >= 5)
        setState((byte) 0);
      break;
    case 5:
      frameId = 7;
      if (++frameIndex >= 10)
        setState((byte) 0);
      break;
    case 6:
      frameId = 7;
      break;
    case 7:
      frameSeq = new byte[3];
      frameSeq[0] = 15;
      frameSeq[1] = 16;
      frameSeq[2] = 17;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
      {
        setState((byte) 0);
        attackTimer = 4;
      }
      break;
    case 8:
      frameSeq = new byte[12];
      frameSeq[0] = 26;
      frameSeq[1] = 27;
      frameSeq[2] = 28;
      frameSeq[3] = 29;
      frameSeq[4] = 18;
      frameSeq[5] = 19;
      frameSeq[6] = 20;
      frameSeq[7] = 21;
      frameSeq[8] = 21;
      frameSeq[9] = 21;
      frameSeq[10] = 21;
      frameSeq[11] = 21;
      frameId = frameSeq[frameIndex];
      if (frameIndex == 7)
      {
        DuelScreen.addEffect(posX + width / 2
          + (facingLeft ? -69 : 22), posY,
          facingLeft ? 0 : 1, 20, 47, 27,
          power * 3, 7,
          side == 0 ? DuelScreen.effectsRight
            : DuelScreen.effectsLeft);
        DuelScreen.addEffect(posX + width / 2
          + (facingLeft ? -69 : 22), posY - 40,
          facingLeft ? 0 : 1, 20, 47, 27,
          power * 3, 7,
          side == 0 ? DuelScreen.effectsRight
            : DuelScreen.effectsLeft);
        DuelScreen.addEffect(
          posX + width / 2
            + (facingLeft ? -101 : 54),
          posY - 20, facingLeft ? 0 : 1, 20, 47,
          27, power * 3, 7,
          side == 0 ? DuelScreen.effectsRight
            : DuelScreen.effectsLeft);
      }
      if (++frameIndex >= frameSeq.length)
      {
        velX = 0;
        setState((byte) 0);
      }
      break;
    case 9:
      frameSeq = new byte[13];
      frameSeq[0] = 26;
      frameSeq[1] = 27;
      frameSeq[2] = 28;
      frameSeq[3] = 29;
      frameSeq[4] = 34;
      frameSeq[5] = 34;
      frameSeq[6] = 34;
      frameSeq[7] = 34;
      frameSeq[8] = 34;
      frameSeq[9] = 34;
      frameSeq[10] = 34;
      frameSeq[11] = 34;
      frameSeq[12] = 34;
      frameId = frameSeq[frameIndex];
      switch (frameIndex)
      {
      case 3:
        velX = facingLeft ? -moveSpeed * 2
          : moveSpeed * 2;
        break;
      case 4:
        beginTrail(35);
        break;
      case 10:
        velX = 0;
      }
      if (frameIndex > 3)
        DuelScreen.addBurst(posX + width / 2, posY - 20,
          4, 0);
      if (++frameIndex >= frameSeq.length)
      {
        endTrail();
        setState((byte) 0);
      }
      break;
    case 10:
      frameSeq = new byte[11];
      frameSeq[0] = 26;
      frameSeq[1] = 27;
      frameSeq[2] = 28;
      frameSeq[3] = 29;
      frameSeq[4] = 18;
      frameSeq[5] = 21;
      frameSeq[6] = 21;
      frameSeq[7] = 21;
      frameSeq[8] = 21;
      frameSeq[9] = 21;
      frameSeq[10] = 21;
      frameId = frameSeq[frameIndex];
      if (frameIndex == 5)
      {
        DuelScreen.addEffect(
          posX + width / 2
            + (facingLeft ? -55 : 20),
          posY, facingLeft ? 0 : 1, 0, 35, 31,
          power * 2, 6,
          side == 0 ? DuelScreen.effectsRight
            : DuelScreen.effectsLeft);
      }
      if (++frameIndex >= frameSeq.length)
        setState((byte) 0);
      break;
    case 11:
      frameId = 30;
      if (++frameIndex >= 5)
      {
        if (GameScreen.isKeyHeld(52)
          || GameScreen.isKeyHeld(-3))
        {
          setState((byte) 1);
          velX = -moveSpeed;
        } else if (GameScreen.isKeyHeld(54)
          || GameScreen.isKeyHeld(-4))
        {
          setState((byte) 1);
          velX = moveSpeed;
        } else
          setState((byte) 0);
      }
      break;
    case 12:
      frameSeq = new byte[4];
      frameSeq[0] = 9;
      frameSeq[1] = 10;
      frameSeq[2] = 11;
      frameSeq[3] = 12;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        setState((byte) 2);
      break;
    case 13:
      frameId = 13;
      if (++frameIndex >= 3)
      {
        setState((byte) 0);
        velX = 0;
        leftTaps = 0;
        rightTaps = 0;
      }
      break;
    case 14:
      frameId = 14;
      if (++frameIndex >= 3)
      {
        setState((byte) 0);
        velX = 0;
        leftTaps = 0;
        rightTaps = 0;
      }
      break;
    case 15:
      frameId = velY >= 0 ? 6 : 5;
      frameIndex++;
      break;
    case 16:
      frameSeq = new byte[4];
      frameSeq[0] = 18;
      frameSeq[1] = 19;
      frameSeq[2] = 20;
      frameSeq[3] = 21;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
      {
        setState((byte) 0);
        attackTimer = 4;
      }
      break;
    case 17:
      frameSeq = new byte[4];
      frameSeq[0] = 22;
      frameSeq[1] = 23;
      frameSeq[2] = 24;
      frameSeq[3] = 25;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
      {
        setState((byte) 0);
        attackTimer = 4;
      }
      break;
    case 18:
      frameSeq = new byte[4];
      frameSeq[0] = 26;
      frameSeq[1] = 27;
      frameSeq[2] = 28;
      frameSeq[3] = 29;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        setState((byte) 19);
      break;
    case 19:
      frameId = 29;
      break;
    case 20:
      frameId = 32;
      if (++frameIndex >= 2)
        setState((byte) 21);
      break;
    case 21:
      frameId = 33;
      break;
    case 23:
      frameSeq = new byte[2];
      frameSeq[0] = 30;
      frameSeq[1] = 31;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        frameIndex = 0;
      break;
    case 24:
      frameSeq = new byte[24];
      frameSeq[0] = 32;
      frameSeq[1] = 32;
      frameSeq[2] = 33;
      frameSeq[3] = 33;
      frameSeq[4] = 32;
      frameSeq[5] = 32;
      frameSeq[6] = 33;
      frameSeq[7] = 33;
      frameSeq[8] = 32;
      frameSeq[9] = 32;
      frameSeq[10] = 33;
      frameSeq[11] = 33;
      frameSeq[12] = 32;
      frameSeq[13] = 32;
      frameSeq[14] = 33;
      frameSeq[15] = 33;
      frameSeq[16] = 32;
      frameSeq[17] = 32;
      frameSeq[18] = 33;
      frameSeq[19] = 33;
      frameSeq[20] = 32;
      frameSeq[21] = 32;
      frameSeq[22] = 33;
      frameSeq[23] = 33;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        setState((byte) 0);
    }
  }

  /**
   * Type 5's frames. State 8 fires one large effect on its fourth tick. State 10 fires nothing
   * itself; on its third tick, the first showing frame 34, it sets sparkCount to 0, which starts
   * drawCharge in draw.
   */
  public void animateType5()
  {
    switch (state)
    {
    case 0:
      frameSeq = new byte[4];
      frameSeq[0] = 0;
      frameSeq[1] = 0;
      frameSeq[2] = 1;
      frameSeq[3] = 1;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        frameIndex = 0;
      break;
    default:
      break;
    case 1:
      frameSeq = new byte[4];
      frameSeq[0] = 7;
      frameSeq[1] = 9;
      frameSeq[2] = 8;
      frameSeq[3] = 9;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        frameIndex = 0;
      break;
    case 2:
      frameId = 2;
      break;
    case 4:
      frameId = 10;
      if (++frameIndex >= 5)
        setState((byte) 0);
      break;
    case 5:
      frameId = 12;
      if (++frameIndex >= 10)
        setState((byte) 0);
      break;
    case 6:
      frameId = 12;
      break;
    case 7:
      frameSeq = new byte[4];
      frameSeq[0] = 15;
      frameSeq[1] = 16;
      frameSeq[2] = 17;
      frameSeq[3] = 18;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
      {
        setState((byte) 0);
        attackTimer = 4;
      }
      break;
    case 8:
      frameSeq = new byte[10];
      frameSeq[0] = 30;
      frameSeq[1] = 31;
      frameSeq[2] = 19;
      frameSeq[3] = 20;
      frameSeq[4] = 21;
      frameSeq[5] = 22;
      frameSeq[6] = 22;
      frameSeq[7] = 22;
      frameSeq[8] = 22;
      frameSeq[9] = 22;
      frameId = frameSeq[frameIndex];
      if (frameIndex == 3)
      {
        DuelScreen.addEffect(
          posX + width / 2
            + (facingLeft ? -108 : 12),
          posY + 20, facingLeft ? 0 : 1, 20,
          96, 134, power * 5, 8,
          side == 0 ? DuelScreen.effectsRight
            : DuelScreen.effectsLeft);
      }
      if (++frameIndex >= frameSeq.length)
      {
        velX = 0;
        setState((byte) 0);
      }
      break;
    case 9:
      frameSeq = new byte[11];
      frameSeq[0] = 30;
      frameSeq[1] = 31;
      frameSeq[2] = 32;
      frameSeq[3] = 32;
      frameSeq[4] = 32;
      frameSeq[5] = 32;
      frameSeq[6] = 32;
      frameSeq[7] = 32;
      frameSeq[8] = 32;
      frameSeq[9] = 32;
      frameSeq[10] = 32;
      frameId = frameSeq[frameIndex];
      switch (frameIndex)
      {
      case 1:
        velX = facingLeft ? -moveSpeed * 2
          : moveSpeed * 2;
        break;
      case 2:
        beginTrail(33);
        break;
      case 8:
        velX = 0;
      }
      if (frameIndex > 3)
        DuelScreen.addBurst(posX + width / 2, posY - 20,
          4, 0);
      if (++frameIndex >= frameSeq.length)
      {
        endTrail();
        setState((byte) 0);
      }
      break;
    case 10:
      frameSeq = new byte[9];
      frameSeq[0] = 30;
      frameSeq[1] = 31;
      frameSeq[2] = 34;
      frameSeq[3] = 34;
      frameSeq[4] = 34;
      frameSeq[5] = 34;
      frameSeq[6] = 34;
      frameSeq[7] = 34;
      frameSeq[8] = 34;
      frameId = frameSeq[frameIndex];
      if (frameIndex == 2)
      {
        sparkCount = 0;
      }
      if (++frameIndex >= frameSeq.length)
        setState((byte) 0);
      break;
    case 11:
      frameId = 26;
      if (++frameIndex >= 5)
      {
        if (GameScreen.isKeyHeld(52)
          || GameScreen.isKeyHeld(-3))
        {
          setState((byte) 1);
          velX = -moveSpeed;
        } else if (GameScreen.isKeyHeld(54)
          || GameScreen.isKeyHeld(-4))
        {
          setState((byte) 1);
          velX = moveSpeed;
        } else
          setState((byte) 0);
      }
      break;
    case 12:
      frameSeq = new byte[4];
      frameSeq[0] = 3;
      frameSeq[1] = 4;
      frameSeq[2] = 5;
      frameSeq[3] = 6;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        setState((byte) 2);
      break;
    case 13:
      frameId = 13;
      if (++frameIndex >= 3)
      {
        setState((byte) 0);
        velX = 0;
        leftTaps = 0;
        rightTaps = 0;
      }
      break;
    case 14:
      frameId = 14;
      if (++frameIndex >= 3)
      {
        setState((byte) 0);
        velX = 0;
        leftTaps = 0;
        rightTaps = 0;
      }
      break;
    case 15:
      frameId = velY >= 0 ? 11 : 10;
      frameIndex++;
      break;
    case 16:
      frameSeq = new byte[4];
      frameSeq[0] = 19;
      frameSeq[1] = 20;
      frameSeq[2] = 21;
      frameSeq[3] = 22;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
      {
        setState((byte) 0);
        attackTimer = 4;
      }
      break;
    case 17:
      frameSeq = new byte[3];
      frameSeq[0] = 23;
      frameSeq[1] = 24;
      frameSeq[2] = 25;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
      {
        setState((byte) 0);
        attackTimer = 4;
      }
      break;
    case 18:
      frameSeq = new byte[2];
      frameSeq[0] = 30;
      frameSeq[1] = 31;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        setState((byte) 19);
      break;
    case 19:
      frameId = 31;
      break;
    case 20:
      frameId = 28;
      if (++frameIndex >= 2)
        setState((byte) 21);
      break;
    case 21:
      frameId = 29;
      break;
    case 23:
      frameSeq = new byte[2];
      frameSeq[0] = 26;
      frameSeq[1] = 27;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        frameIndex = 0;
      break;
    case 24:
      frameSeq = new byte[24];
      frameSeq[0] = 28;
      frameSeq[1] = 28;
      frameSeq[2] = 29;
      frameSeq[3] = 29;
      frameSeq[4] = 28;
      frameSeq[5] = 28;
      frameSeq[6] = 29;
      frameSeq[7] = 29;
      frameSeq[8] = 28;
      frameSeq[9] = 28;
      frameSeq[10] = 29;
      frameSeq[11] = 29;
      frameSeq[12] = 28;
      frameSeq[13] = 28;
      frameSeq[14] = 29;
      frameSeq[15] = 29;
      frameSeq[16] = 28;
      frameSeq[17] = 28;
      frameSeq[18] = 29;
      frameSeq[19] = 29;
      frameSeq[20] = 28;
      frameSeq[21] = 28;
      frameSeq[22] = 29;
      frameSeq[23] = 29;
      frameId = frameSeq[frameIndex];
      if (++frameIndex >= frameSeq.length)
        setState((byte) 0);
    }
  }

  /**
   * Steps in order: vertical move and landing, horizontal move, separation from the opponent,
   * clamp to the camera view, then boxes for the final position. loadFrameBox runs first so the
   * offsets match the frameId chosen this tick.
   */
  public void moveBy(int dx, int dy)
  {
    Fighter opponent = DuelScreen.fighters[side == 0 ? 1 : 0];
    loadFrameBox(frameId);
    posY += dy;
    // The ground line is screenHeight - 45, the same value used in spawn, draw and state 22 of
    // animateType0. Landing snaps posY onto it and lets land react to the state.
    if (posY >= DuelScreen.camera.screenHeight - 45)
    {
      posY = DuelScreen.camera.screenHeight - 45;
      land();
    } else if (state == 4)
      setState((byte) 15);
    posX += dx;
    // With skipPhysics set, the body may overlap the opponent and leave the camera view.
    if (!skipPhysics)
    {
      if (Renderer.collides(posX, posY, width, height,
        opponent.posX, opponent.posY, opponent.width,
        opponent.height))
      {
        // Each takes half the overlap. With posX 100, width 28 against an opponent at 120, width
        // 26, the span is 146 - 100 = 46 and the overlap 54 - 46 = 8, so the opponent is nudged +4
        // to 124 and this body is set flush at 124 - 28 = 96. If the opponent is held at the view
        // edge, this body still goes flush against it.
        boolean onLeft = posX + width / 2 < opponent.posX
          + opponent.width / 2;
        int push = (onLeft ? 1 : -1) * (opponent.width
          + width - (onLeft
            ? opponent.posX + opponent.width - posX
            : posX + width - opponent.posX))
          / 2;
        opponent.nudgeX(push);
        posX = onLeft ? opponent.posX - width
          : opponent.posX + opponent.width;
      }
      // Keeps the whole body width inside the camera's view; the short cast keeps posX in 16-bit
      // range.
      posX = (short) Math.max(Camera.posX, posX);
      posX = (short) Math.min(posX,
        Camera.posX + Camera.screenWidth - width);
    }
    attackBox = getAttackBox(characterType, frameId);
    hurtBox = getHurtBox(characterType, frameId);
  }

  /**
   * Shifts by dx and clamps to the camera view like moveBy, with no collision check, so a push can
   * come up short at the view edge.
   */
  public void nudgeX(int dx)
  {
    posX += dx;
    posX = (short) Math.max(Camera.posX, posX);
    posX = (short) Math.min(posX,
      Camera.posX + Camera.screenWidth - width);
  }

  /**
   * moveBy calls this on every tick that ends at or below the ground line, not just the first.
   * States 2 and 12 land into idle; states it does not name are left alone. State 15 bounces into
   * state 5 at velY -10: -7, -1, +5, +11 puts it back down on the fourth tick, before state 5's 10
   * ticks end, where fallen lets the burst, sound and health check run once.
   */
  private void land()
  {
    if (state == 2 || state == 12)
    {
      setState((byte) 0);
      velX = 0;
      velY = 0;
      DuelScreen.addBurst(posX + width / 2 - 22, posY, 1,
        0);
      GameScreen.sound.play(3);
    } else if (state == 15)
    {
      setState((byte) 5);
      velX /= 2;
      velY = -10;
      DuelScreen.addBurst(posX + width / 2 - 22, posY, 1,
        0);
      fallen = false;
      GameScreen.sound.play(3);
    } else if (state == 5)
    {
      velX = 0;
      velY = 0;
      hitCount = 0;
      if (!fallen)
      {
        fallen = true;
        DuelScreen.addBurst(posX + width / 2 - 22, posY, 1,
          0);
        GameScreen.sound.play(3);
        if (health <= 0)
          setState((byte) 6);
      }
    }
  }

  /**
   * Held keys for an idle or walking fighter with nothing else queued. Key 5 wins over 4 and key 4
   * over 6. A held key 5 calls cycleAttack each time the fighter is back at idle, which falls
   * inside the 4-tick attackTimer window, so the chain carries on.
   */
  public void processInput()
  {
    if ((state == 0 || state == 1)
      && (nextState == 0 || nextState == 1))
      if (GameScreen.isKeyHeld(Canvas.KEY_NUM5)
        || GameScreen.isKeyHeld(-5))
      {
        cycleAttack();
      } else if (GameScreen.isKeyHeld(Canvas.KEY_NUM4)
        || GameScreen.isKeyHeld(-3))
      {
        // While key 4 or -3 has just been double-tapped, holding it does not replace the queued
        // dash with a walk.
        if (leftTaps != 2)
        {
          setState((byte) 1);
          velX = -moveSpeed;
        }
      } else if ((GameScreen.isKeyHeld(Canvas.KEY_NUM6)
        || GameScreen.isKeyHeld(-4)) && rightTaps != 2)
      {
        setState((byte) 1);
        velX = moveSpeed;
      }
  }

  /**
   * Per-tick step. Timers run first, then the queued state is committed, then velocity is
   * integrated and the move delta fixed before animateTypeN runs, so velocities set during
   * animation move the body from the next tick. moveBy then moves and collides, and the sprite
   * anchor and trail follow the final position.
   */
  public void update()
  {
    // A frozen fighter skips everything, including its timers and any queued state.
    if (freezeFrames > 0)
    {
      freezeFrames--;
      return;
    }
    if (invulnTimer > 0)
      invulnTimer--;
    if (comboTimer > 0)
    {
      comboTimer--;
      if (comboTimer == 0)
        hitCount = 0;
    }
    // Reaching 0 here is what restarts the chain at state 7 on the next cycleAttack.
    if (attackTimer > 0)
    {
      attackTimer--;
      if (attackTimer == 0)
        attackPhase = 0;
    }
    if (tapTimer > 0)
    {
      tapTimer--;
      if (tapTimer == 0)
      {
        leftTaps = 0;
        rightTaps = 0;
      }
    }
    // This commit is what makes setState take effect: a state queued during the last tick starts
    // now at frameIndex 0.
    if (state != nextState)
    {
      state = nextState;
      frameIndex = 0;
      // Entering state 15 always launches with velY -16 and velX of 4, half of moveSpeed 8, toward
      // the side mirrored selects, overriding any velocity set when it was queued.
      if (state == 15)
      {
        velY = -16;
        velX = (mirrored ? -moveSpeed : moveSpeed) / 2;
      }
    }
    stepVelocity();
    computeMoveDelta();
    switch (characterType)
    {
    case 0:
      animateType0();
      break;
    case 1:
      animateType1();
      break;
    case 2:
      animateType2();
      break;
    case 3:
      animateType3();
      break;
    case 4:
      animateType4();
      break;
    case 5:
      animateType5();
    }
    moveBy(moveDeltaX, moveDeltaY);
    // Facing left uses rightOffset so the flipped sprite covers the same body box.
    screenX = posX - (facingLeft ? rightOffset : leftOffset);
    screenY = posY + bottomOffset;
    updateTrail();
    // Each per-type number is the frameIndex reached just after showing the frame that draw()
    // decorates with drawSkillFlash. For type 0, index 3 follows frameSeq[2] = 10.
    // startSkillFlash rewinds skillFlashIndex on that same tick, so drawSkillFlash starts at
    // pattern 0. If a wind-up sequence in states 8 to 10 changes, this table must change with it.
    if ((state == 8 || state == 9 || state == 10)
      && frameIndex == new byte[]
    { 3, 4, 1, 3, 4, 2 }[characterType])
      startSkillFlash();
  }

  /**
   * Cycles three rows of image 16, 19 pixels high, by GameMIDlet.frameCount, with the bottom
   * placed height pixels above y.
   */
  private void drawDizzy(int x, int y, int layer)
  {
    Renderer.addSpriteRegion(
      16, x, y - height, 0, 19 * (
        GameMIDlet.frameCount % 3), 35, 19, Graphics.BOTTOM | Graphics.LEFT,
      (byte) 0, layer);
  }

  /**
   * Queues the shadow at layer 200, then the trail and the body, then at layer 201 any decoration
   * tied to this type's current frame and state.
   */
  public void draw()
  {
    // Shadow pair: column 0 is an offset from the body edge and column 1 the width. With posX 100,
    // width 28, offset 4 and shadow width 30 the centre is 111 facing right and 117 facing left, 3
    // either side of the body centre 114.
    byte shadowWidth = frameOffsets[characterType][frameId][1];
    int shadowLeft = facingLeft
      ? posX + width
        + frameOffsets[characterType][frameId][0] - shadowWidth
      : posX - frameOffsets[characterType][frameId][0];
    int shadowX = shadowLeft + shadowWidth / 2;
    // The shadow stays on the ground line, shifted by camera.posY, even while the fighter is in
    // the air.
    int shadowY = DuelScreen.camera.posY
      + DuelScreen.camera.screenHeight - 45 - 2;
    drawOval(shadowX, shadowY, shadowWidth, 10, 200);
    drawTrail();
    drawParts(screenX, screenY, frameId, facingLeft);
    // Each decoration tests the state too, because the same frame also appears in other states;
    // frame 10 of type 0, for example, also shows in states 18 and 19.
    switch (characterType)
    {
    case 0:
      switch (frameId)
      {
      case 10:
        if (state == 8 || state == 9 || state == 10)
          drawSkillFlash(screenX + (facingLeft ? 28 : 19),
            screenY - 46, 201);
        break;
      case 11:
      case 12:
        if (state == 24)
          drawDizzy(posX + width / 2 - 18, posY, 201);
      }
      break;
    case 1:
      switch (frameId)
      {
      case 12:
        if (state == 8 || state == 9 || state == 10)
          drawSkillFlash(screenX + (facingLeft ? 30 : 22),
            screenY - 40, 201);
        break;
      case 13:
      case 14:
        if (state == 24)
          drawDizzy(posX + width / 2 - 18, posY, 201);
        break;
      case 37:
        Renderer.addSpriteImage(9,
          screenX + (facingLeft ? -44 : 28), screenY + 11,
          Graphics.BOTTOM | Graphics.LEFT, (byte) (facingLeft ? 1 : 0), 201);
        break;
      case 39:
        if (state == 10)
          drawFlame(posX + width / 2, posY - 38, 201);
      }
      break;
    case 2:
      switch (frameId)
      {
      case 14:
        if (state == 9)
          drawHitPair(screenX + (facingLeft ? -51 : 34),
            screenY + 21, 201, facingLeft);
        break;
      case 28:
        if (state == 10)
          drawBurst(screenX, screenY, 201);
        break;
      case 31:
      case 32:
        if (state == 24)
          drawDizzy(posX + width / 2 - 18, posY, 201);
        break;
      case 33:
        if (state == 8 || state == 9 || state == 10)
          drawSkillFlash(screenX + (facingLeft ? 25 : 44),
            screenY - 40, 201);
      }
      break;
    case 3:
      switch (frameId)
      {
      case 2:
        if (state == 8 || state == 9 || state == 10)
          drawSkillFlash(screenX + (facingLeft ? 16 : 17),
            screenY - 40, 201);
        break;
      case 30:
        if (state == 9)
          Renderer.addSpriteImage(11,
            screenX + (facingLeft ? -6 : -41), screenY,
            Graphics.BOTTOM | Graphics.LEFT, (byte) (facingLeft ? 1 : 0), 201);
        break;
      case 33:
      case 34:
        if (state == 24)
          drawDizzy(posX + width / 2 - 18, posY, 201);
      }
      break;
    case 4:
      switch (frameId)
      {
      case 29:
        if (state == 8 || state == 9 || state == 10)
          drawSkillFlash(screenX + (facingLeft ? 26 : 51),
            screenY - 40, 201);
        break;
      case 32:
      case 33:
        if (state == 24)
          drawDizzy(posX + width / 2 - 18, posY, 201);
        break;
      case 34:
        if (state == 9)
          Renderer.addSpriteImage(12,
            screenX + (facingLeft ? -25 : 0), screenY - 9,
            Graphics.BOTTOM | Graphics.LEFT, (byte) (facingLeft ? 1 : 0), 201);
      }
      break;
    case 5:
      switch (frameId)
      {
      case 28:
      case 29:
        if (state == 24)
          drawDizzy(posX + width / 2 - 18, posY, 201);
        break;
      case 31:
        if (state == 8 || state == 9 || state == 10)
          drawSkillFlash(screenX + (facingLeft ? 35 : 31),
            screenY - 40, 201);
        break;
      case 32:
        if (state == 9)
          Renderer.addSpriteRegion(13,
            screenX + (facingLeft ? -19 : 40),
            screenY - 13, 46 * (
              GameMIDlet.frameCount % 2), 0, 46, 47,
            Graphics.BOTTOM | Graphics.LEFT, (byte) (facingLeft ? 1 : 0), 201);
        break;
      // Only frame 34 with sparkCount not yet -1 draws the charge, and each call advances it.
      case 34:
        if (sparkCount >= 0)
          drawCharge(posX + width / 2, posY, 201);
      }
      break;
    }
  }

  /**
   * One charge step per call, counted in draw calls, not ticks. It draws row sparkCount % 3 of
   * image 71 nine pixels lower each step. The sixth call fires two effects 44 wide, 40 pixels
   * either side of centre, sets Camera.shakeTimer and sets sparkCount to -1, so draw and
   * getAttackBox stop until state 10 resets it.
   */
  public void drawCharge(int x, int y, int layer)
  {
    Renderer.addSpriteRegion(
      71, x - 48, y - 54 + sparkCount * 9, 0,
      21 * (sparkCount % 3), 95, 21, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, layer);
    if (++sparkCount == 6)
    {
      DuelScreen.addEffect(
        posX + width / 2 - 40 - 44, posY + 2, 0, 0, 44,
        20, power * 3, 1,
        side == 0 ? DuelScreen.effectsRight
          : DuelScreen.effectsLeft);
      DuelScreen.addEffect(posX + width / 2 + 40,
        posY + 2, 1, 0, 44, 20, power * 3, 1,
        side == 0 ? DuelScreen.effectsRight
          : DuelScreen.effectsLeft);
      Camera.shakeTimer = 4;
      sparkCount = -1;
    }
  }

  /**
   * Draws step effectIndex of image 34 and advances it, wrapping after four steps; the x offset is
   * subtracted, taken from column 1 when facing left.
   */
  public void drawBurst(int x, int y, int layer)
  {
    Renderer.addSpriteShorts(34,
      x - effectOffsets[effectIndex][facingLeft ? 1 : 0],
      y + effectOffsets[effectIndex][3],
      effectFrames[effectIndex], Graphics.BOTTOM | Graphics.LEFT,
      (byte) (facingLeft ? 1 : 0), layer);
    if (++effectIndex >= 4)
      effectIndex = 0;
  }

  /**
   * Draws a 76 by 76 cell of image 57, column puffIndex, centred on x and y, then advances the
   * cell, wrapping after three.
   */
  public void drawFlame(int x, int y, int layer)
  {
    Renderer.addSpriteRegion(
      57, x - 38, y + 38, 76 * puffIndex, 0, 76, 76,
      Graphics.BOTTOM | Graphics.LEFT, (byte) 0, layer);
    if (++puffIndex >= 3)
      puffIndex = 0;
  }

  /**
   * Acts on the running state, not the queued one. Idle or walking, it counts double taps, starts
   * jumps and, from idle only, the specials. In state 2 key 5 starts one air attack, in state 23
   * key 5 is counted, and other states ignore presses.
   */
  public void onKeyPressed(int key)
  {
    switch (state)
    {
    case 0:
    case 1:
      switch (key)
      {
      case -4:
      case Canvas.KEY_NUM6:
        // Counts presses of key 6 or -4, the positive-velX direction, capped at 2. At 2 it dashes:
        // state 14 with a hop when facingLeft, otherwise state 13.
        rightTaps++;
        if (rightTaps == 1)
          tapTimer = 5;
        rightTaps = (byte) Math.min(rightTaps, 2);
        if (rightTaps == 2)
        {
          setState((byte) (facingLeft ? 14 : 13));
          velX = moveSpeed * 2;
          if (facingLeft)
            velY = -12;
        }
        break;
      case -3:
      case Canvas.KEY_NUM4:
        // Counts presses of key 4 or -3, the negative-velX direction. It mirrors the case above:
        // state 13 when facingLeft, otherwise state 14 with the hop.
        leftTaps++;
        if (leftTaps == 1)
          tapTimer = 5;
        leftTaps = (byte) Math.min(leftTaps, 2);
        if (leftTaps == 2)
        {
          setState((byte) (facingLeft ? 13 : 14));
          velX = -moveSpeed * 2;
          if (!facingLeft)
            velY = -12;
        }
        break;
      // Straight jump at velY -30; velX follows a held direction key and otherwise keeps its
      // current value.
      case -1:
      case Canvas.KEY_NUM2:
        actionLocked = false;
        setState((byte) 2);
        if (GameScreen.isKeyHeld(Canvas.KEY_NUM4)
          || GameScreen.isKeyHeld(-3))
          velX = -moveSpeed;
        else if (GameScreen.isKeyHeld(Canvas.KEY_NUM6)
          || GameScreen.isKeyHeld(-4))
          velX = moveSpeed;
        velY = -30;
        break;
      // Keys 1 and 3 jump diagonally whatever is held.
      case Canvas.KEY_NUM1:
        actionLocked = false;
        setState((byte) 2);
        velX = -moveSpeed;
        velY = -30;
        break;
      case Canvas.KEY_NUM3:
        actionLocked = false;
        setState((byte) 2);
        velX = moveSpeed;
        velY = -30;
      }
      // state here is still the state from before this key, because setState above only queued
      // nextState. So keys 7 to 9 fire only from state 0, never from state 1. A movement key
      // pressed in state 0 falls through, but its code matches no case below.
      if (state != 0)
        break;
      if ("N73".equals("N97"))
      {
        if (key == Canvas.KEY_NUM9)
          key = Canvas.KEY_NUM8;
        if (key == Canvas.KEY_STAR)
          key = Canvas.KEY_NUM9;
      }
      switch (key)
      {
      case Canvas.KEY_NUM7:
        // Each of keys 7, 8 and 9 costs one ammo and starts states 8, 9 and 10. With no ammo
        // the press does nothing.
        if (ammo > 0)
        {
          ammo--;
          setState((byte) 8);
          invulnTimer = 5;
        }
        break;
      case Canvas.KEY_NUM8:
        if (ammo > 0)
        {
          ammo--;
          setState((byte) 9);
          invulnTimer = 5;
        }
        break;
      case Canvas.KEY_NUM9:
        if (ammo > 0)
        {
          ammo--;
          setState((byte) 10);
          invulnTimer = 5;
        }
      }
      break;
    case 2:
      switch (key)
      {
      case -5:
      case Canvas.KEY_NUM5:
        // actionLocked stops a second air attack in the same jump; the next jump clears it.
        if (!actionLocked)
        {
          setState((byte) 12);
          actionLocked = true;
        }
      }
      break;
    case 23:
      switch (key)
      {
      case -5:
      case Canvas.KEY_NUM5:
        // Presses of key 5 are only counted during state 23.
        pressCount++;
      }
      break;
    }
  }

  /**
   * Queues the step attackPhase names and advances it: 0 to state 7, 1 to 16, 2 to 17, and then
   * back to 0, so a fourth press starts over at 7. Zeroing attackTimer keeps update from resetting
   * the phase while the hit plays; each chain state sets it to 4 again when it ends.
   */
  public void cycleAttack()
  {
    velX = 0;
    attackTimer = 0;
    switch (attackPhase)
    {
    case 0:
      attackPhase = 1;
      setState((byte) 7);
      break;
    case 1:
      attackPhase = 2;
      setState((byte) 16);
      break;
    case 2:
      attackPhase = 0;
      setState((byte) 17);
    }
  }

  /**
   * True exactly when takeDamage would take its absorbing branch and guardHits still has hits
   * left.
   */
  public boolean canGuard()
  {
    return (state == 11
      || state == 1 && (mirrored && velX < 0
        || !mirrored && velX > 0))
      && guardHits > 0;
  }

  /**
   * Applies a hit from the other side. The trail and the chain break first, and posX is saved so
   * knockBack can pass on whatever part of its push the view edge held back. updateState at the
   * end commits the reaction at once and rebuilds the boxes, so checks later in the same tick see
   * it.
   */
  public void takeDamage(int damage, int hitType)
  {
    endTrail();
    attackPhase = 0;
    int startX = posX;
    // Takes the absorbing branch in state 11, or when walking with velX of the sign that knockBack
    // pushes this fighter. canGuard() tests the same condition and must stay identical to it.
    if (state == 11 || state == 1
      && (mirrored && velX < 0 || !mirrored && velX > 0))
    {
      // guardHits absorbs that many hits; spawn sets it to 10. Once it reaches 0, the next such
      // hit does damage. If the fighter survives, it gets the 24-tick state 24 and guardHits is
      // refilled to 10.
      if (guardHits > 0)
      {
        guardHits--;
        setState((byte) 11);
        frameIndex = 0;
        velX = 0;
        GameScreen.sound.play(1);
      } else
      {
        GameScreen.sound.play(0);
        health -= damage;
        if (health <= 0)
        {
          health = 0;
          setState((byte) 15);
        } else
        {
          DuelScreen.camera.stunTimer = 2;
          guardHits = 10;
          velX = 0;
          velY = 0;
          setState((byte) 24);
          frameIndex = 0;
        }
      }
      knockBack(startX);
    } else
    {
      GameScreen.sound.play(0);
      health -= damage;
      if (health <= 0)
      {
        health = 0;
        setState((byte) 15);
      } else
      {
        // hitType picks the reaction. 0 stuns in state 4, but a fighter already in 5 or 15 is
        // launched again; 1 and 6 launch into state 15; 2 to 5 stun in state 4. Only 0 and 1 call
        // knockBack.
        switch (hitType)
        {
        case 0:
          if (state != 5 && state != 15)
          {
            velX = 0;
            velY = 0;
            setState((byte) 4);
            // Reset by hand because setState would not restart a state 4 that is already running.
            frameIndex = 0;
          } else
            setState((byte) 15);
          knockBack(startX);
          break;
        case 1:
          setState((byte) 15);
          knockBack(startX);
          break;
        case 2:
          velX = 0;
          // velY becomes -10 next tick and the body rises 13, so moveBy turns this state 4 into a
          // launch in state 15.
          velY = -16;
          setState((byte) 4);
          frameIndex = 0;
          break;
        case 3:
          velX = 0;
          velY = -5;
          setState((byte) 4);
          frameIndex = 0;
          break;
        case 4:
          velX = 0;
          velY = 0;
          setState((byte) 4);
          frameIndex = 0;
          break;
        case 5:
          velX = 0;
          velY = 0;
          setState((byte) 4);
          frameIndex = 0;
          break;
        case 6:
          setState((byte) 15);
        }
      }
      // Random point in the middle of the body: for width 28, x runs from posX - 5 to posX + 8.
      DuelScreen.addBurst(posX + width / 4
        + randomBelow(width / 2) - 12, posY - randomBelow(
          height / 2) - height / 4, 2, mirrored ? 1 : 0);
      comboTimer = 20;
      hitCount++;
    }
    updateState();
    // This burst is added for every hit, guarded ones included.
    DuelScreen.addBurst(posX + width / 4
      + randomBelow(width / 2) - 12, posY - randomBelow(
        height / 2) - height / 4, 0, 0);
  }

  /**
   * Pushes this fighter twice moveSpeed toward the side mirrored selects, then moves the opponent
   * by what the push failed to do. Unclamped, posX - startX equals push and the opponent stays
   * put. Pinned at the left view edge with push -16, posX - startX is 0, so the opponent is nudged
   * +16 instead.
   */
  public void knockBack(int startX)
  {
    int push = mirrored ? -moveSpeed * 2 : moveSpeed * 2;
    nudgeX(push);
    Fighter opponent = DuelScreen.fighters[side == 0 ? 1 : 0];
    opponent.nudgeX(posX - startX - push);
  }

  /**
   * Turns one full meter into one ammo per call: meter 90 plus 25 gives 115, so ammo rises by 1
   * and the meter keeps 15. A larger surplus stays over chargeMax until the next call. With ammo
   * at 3 the meter stops at chargeMax - 1.
   */
  public void addCharge(int amount)
  {
    chargeMeter += amount;
    if (chargeMeter >= chargeMax)
      if (ammo < 3)
      {
        ammo++;
        chargeMeter -= chargeMax;
      } else
        chargeMeter = chargeMax - 1;
  }

  /**
   * Spends one ammo, or with none empties the meter.
   */
  public void consumeAmmo()
  {
    if (ammo > 0)
      ammo--;
    else
      chargeMeter = 0;
  }

  /**
   * Commits a queued state immediately, as takeDamage needs: the same commit and state-15 launch
   * as update, one animation step, then fresh frame offsets, boxes and sprite anchor, with no
   * timers or movement. The commit block must stay the same as update's. The animation step
   * advances frameIndex, so the new state has used one tick before the next update.
   */
  public void updateState()
  {
    if (state != nextState)
    {
      state = nextState;
      frameIndex = 0;
      if (state == 15)
      {
        velY = -16;
        velX = (mirrored ? -moveSpeed : moveSpeed) / 2;
      }
    }
    switch (characterType)
    {
    case 0:
      animateType0();
      break;
    case 1:
      animateType1();
      break;
    case 2:
      animateType2();
      break;
    case 3:
      animateType3();
      break;
    case 4:
      animateType4();
      break;
    case 5:
      animateType5();
    }
    loadFrameBox(frameId);
    attackBox = getAttackBox(characterType, frameId);
    hurtBox = getHurtBox(characterType, frameId);
    screenX = posX - (facingLeft ? rightOffset : leftOffset);
    screenY = posY + bottomOffset;
  }

  /**
   * Stops a walk only when nothing else is running or queued, so releasing a key cannot cancel an
   * attack or dash.
   */
  public void stopMoving()
  {
    if ((state == 0 || state == 1)
      && (nextState == 0 || nextState == 1))
    {
      setState((byte) 0);
      velX = 0;
    }
  }

  /**
   * Four bytes per frame: left, right, top and bottom offsets.
   */
  public void loadFrameBox(int frame)
  {
    leftOffset = frameBoxes[characterType][frame][0];
    rightOffset = frameBoxes[characterType][frame][1];
    topOffset = frameBoxes[characterType][frame][2];
    bottomOffset = frameBoxes[characterType][frame][3];
  }

  /**
   * One sprite region per body part, five bytes each: rectangle index, x offset facing right, y
   * offset, x offset when flipped, and flags. The index and the rectangle's four values are read
   * unsigned, 0 to 255. Flipping takes the flipped offset and toggles bit 0 of the flags. A
   * negative frame draws nothing.
   */
  public void drawParts(int x, int y, int frame,
    boolean flip)
  {
    if (frame < 0)
      return;
    for (int part = 0; part
      < spriteParts[characterType][frame].length; part += 5)
    {
      byte flippedFlags = (byte) (spriteParts[characterType][frame][(
        part + 4)] ^ 1);
      int rect = Renderer.toUnsigned(
        spriteParts[characterType][frame][part]);
      Renderer.addSpriteRegion(
        imageId, x
          + spriteParts[characterType][frame][(
            part + (flip ? 3 : 1))],
        y + spriteParts[characterType][frame][(part + 2)],
        Renderer.toUnsigned(partRects[characterType][rect][0
        ]), Renderer.toUnsigned(
          partRects[characterType][rect][1]), Renderer
          .toUnsigned(partRects[characterType][rect][2]),
        Renderer.toUnsigned(
          partRects[characterType][rect][3]), Graphics.BOTTOM | Graphics.LEFT,
        flip ? flippedFlags : spriteParts[characterType][frame][(
          part + 4)], 200);
    }
  }

  /**
   * Filled ellipse in 0x3B3B3B centred on centerX and, because its bottom is h / 2 below y, on y
   * as well. Odd values of GameMIDlet.frameCount shrink it, so a 30 by 10 shadow alternates with
   * 28 by 9.
   */
  public static void drawOval(int centerX, int y, int w,
    int h, int layer)
  {
    w += GameMIDlet.frameCount % 2 != 0 ? -2 : 0;
    h += GameMIDlet.frameCount % 2 != 0 ? -1 : 0;
    Renderer.addShape((byte) 2, centerX - w / 2,
      y + h / 2, w, h, 0, 360, true, Graphics.BOTTOM | Graphics.LEFT, 0x3B3B3B,
      layer);
  }

  /**
   * Only queues the state; it starts at the next commit in update or updateState, and frameIndex
   * restarts then. When several calls happen in one tick, the last one wins.
   */
  public void setState(byte newState)
  {
    nextState = newState;
    stateChanged = false;
  }

  /**
   * Rewinds the flash to pattern 0 and sets camera.hitTimer to 6.
   */
  public void startSkillFlash()
  {
    skillFlashIndex = 0;
    DuelScreen.camera.hitTimer = 6;
  }

  /**
   * Patterns 0 to 4 draw, and index 5 draws nothing before wrapping to 0. skillFlashOffsets
   * column 0 is the x offset and 3 the y offset.
   */
  public void drawSkillFlash(int x, int y, int layer)
  {
    if (skillFlashIndex < 5)
    {
      drawSkillFrames(x
        - skillFlashOffsets[skillFlashIndex][0], y
          + skillFlashOffsets[skillFlashIndex][3], skillFlashIndex, layer);
    }
    if (++skillFlashIndex >= 6)
      skillFlashIndex = 0;
  }

  /**
   * Draws one flash pattern as pieces from image 76. Only patterns 0 to 4 have pieces; any other
   * value leaves pieces null and the loop throws NullPointerException, so callers must stay in
   * that range, as drawSkillFlash does. Pattern 0 draws rectangle 0 at the origin and again 76
   * pixels right with the flip flag set.
   */
  public void drawSkillFrames(int x, int y, int pattern,
    int layer)
  {
    // Five values per piece: frame in skillFrameTable, x offset,
    // y offset, a value not read here, flip flag
    short[] pieces = null;
    switch (pattern)
    {
    case 0:
      pieces = new short[]
      { 0, 0, 0, 76, 0, 0, 76, 0, 0, 1 };
      break;
    case 1:
      pieces = new short[]
      { 1, 0, 0, 60, 0, 1, 60, 0, 0, 1 };
      break;
    case 2:
      pieces = new short[]
      { 2, 0, 0, 64, 0, 2, 64, 0, 0, 1 };
      break;
    case 3:
      pieces = new short[]
      { 3, 52, -48, 96, 0, 8, 93, -113, 96, 0,
        8, 93, 0, 96, 0, 4, 0, -71, 150, 0,
        3, 95, -48, 53, 1, 8, 95, -113, 94, 1,
        8, 95, 0, 94, 1, 4, 150, -73, 0, 1 };
      break;
    case 4:
      pieces = new short[]
      { 6, 94, -154, 95, 0, 6, 94, 0, 95, 0,
        5, 0, -83, 174, 0, 5, 174, -85, 0, 0 };
      break;
    default:
      break;
    }
    for (int i = 0; i < pieces.length; i += 5)
      Renderer.addSpriteShorts(76, x + pieces[i + 1],
        y + pieces[i + 2], skillFrameTable[pieces[i]], Graphics.BOTTOM | Graphics.LEFT,
        (byte) (pieces[i + 4] != 0 ? 1 : 0), layer);
  }

  /**
   * Two copies of image 10, one 51 pixels higher with flags 0 or 1 and one at y with 2 or 3; flip
   * adds 1 to each.
   */
  public void drawHitPair(int x, int y, int layer,
    boolean flip)
  {
    Renderer.addSpriteImage(
      10, x, y - 51, Graphics.BOTTOM | Graphics.LEFT, (byte) (flip ? 1 : 0), layer);
    Renderer.addSpriteImage(
      10, x, y, Graphics.BOTTOM | Graphics.LEFT, (byte) (flip ? 3 : 2), layer);
  }

  /**
   * Queues idle and stops horizontal motion.
   */
  public void setIdle()
  {
    setState((byte) 0);
    velX = 0;
  }

  /**
   * Queues state 11 standing still; takeDamage then absorbs hits while guardHits lasts.
   */
  public void startGuard()
  {
    setState((byte) 11);
    velX = 0;
    velY = 0;
  }

  /**
   * Codes 1 to 3 press keys 7 to 9, so they obey the same state-0 and ammo rules as a player.
   */
  public void performAction(int action)
  {
    switch (action)
    {
    case 0:
      cycleAttack();
      break;
    case 1:
      onKeyPressed(Canvas.KEY_NUM7);
      break;
    case 2:
      onKeyPressed(Canvas.KEY_NUM8);
      break;
    case 3:
      onKeyPressed(Canvas.KEY_NUM9);
    }
  }

  /**
   * Chooses this fighter's next move against opponent, once every thinkCooldown + 1 ticks. Idle or
   * walking, it first looks for a threat to guard against, then for an attack that would reach,
   * else it moves. In a jump it presses 5 when the air attack would reach. Other states are left
   * to run.
   */
  public void thinkAgainst(Fighter opponent)
  {
    if (thinkCooldown > 0)
    {
      thinkCooldown--;
      return;
    }
    switch (state)
    {
    case 0:
    case 1:
      // The opponent must have a live hit box, width not 0, that reaches this fighter's own hurt
      // box widened by 5 on each side, so a threat up to 5 pixels short still counts.
      if (randomBelow(100) < actionChances[DuelScreen.speedLevel][3]
        && opponent.attackBox[2] != 0
        && Renderer.collides(hurtBox[0] - 5, hurtBox[1],
          hurtBox[2] + 10, hurtBox[3], opponent.attackBox[0],
          opponent.attackBox[1], opponent.attackBox[2],
          opponent.attackBox[3]))
      {
        // State 11 is taken only when ahead on health or when DuelScreen.roundTimer is past 30;
        // otherwise the threat is ignored for this tick.
        if (health > opponent.health
          || DuelScreen.roundTimer > 30)
          startGuard();
      } else
      {
        // For speedLevel 2, row 80, 20, 80, 80: when some attack reaches, 20% of the time it moves
        // anyway. Otherwise it picks one reaching action at random; a special is used 80% of the
        // time, else it moves. The chain, index 0, is always used when picked.
        byte[] choices = findOverlaps(opponent);
        if (choices == null)
          chooseAction(opponent);
        else if (randomBelow(
          100) < actionChances[DuelScreen.speedLevel][1])
          chooseAction(opponent);
        else
        {
          byte choice = choices[randomBelow(choices.length)];
          if (choice != 0)
          {
            if (randomBelow(
              100) < actionChances[DuelScreen.speedLevel][2])
              performAction(choice);
            else
              chooseAction(opponent);
          } else
            performAction(choice);
        }
      }
      break;
    case 2:
      // Each number is the one frame in that type's state-12 sequence for which getAttackBox gives
      // a box; for type 0 it is 17 among 14, 15, 17 and 18. This list must follow those sequences.
      short[] box = getAttackBox(characterType, new byte[]
      { 17, 18, 11, 11, 10, 4 }[characterType]);
      if (Renderer.collides(box[0], box[1], box[2],
        box[3], opponent.hurtBox[0], opponent.hurtBox[1],
        opponent.hurtBox[2], opponent.hurtBox[3])
        && randomBelow(
          100) < actionChances[DuelScreen.speedLevel][0])
        onKeyPressed(Canvas.KEY_NUM5);
    }
  }

  /**
   * Lists the actions in attackBoxTable whose box, mirrored as in getAttackBox, reaches the
   * opponent's current hurt box: the chain whenever it reaches, the specials only with ammo. found
   * has one slot per table row. It returns null when nothing reaches, never an empty array.
   */
  public byte[] findOverlaps(Fighter opponent)
  {
    byte[] found = new byte[4];
    int count = 0;
    for (int i = 0; i
      < attackBoxTable[characterType].length; i++)
    {
      boolean hit = Renderer.collides(
        facingLeft ? posX + width
          - attackBoxTable[characterType][i][0]
          - attackBoxTable[characterType][i][2]
          : posX + attackBoxTable[characterType][i][0],
        posY + attackBoxTable[characterType][i][1],
        attackBoxTable[characterType][i][2],
        attackBoxTable[characterType][i][3],
        opponent.hurtBox[0], opponent.hurtBox[1], opponent.hurtBox[2],
        opponent.hurtBox[3]);
      if (hit && (i == 0 || ammo > 0))
      {
        found[count] = (byte) i;
        count++;
      }
    }
    if (count > 0)
    {
      byte[] result = new byte[count];
      for (int i = 0; i < count; i++)
        result[i] = found[i];
      return result;
    } else
      return null;
  }

  /**
   * The roll gives 10% idle, 30% chooseRetreat (rolls 10 to 39) and 60% chooseAdvance. A
   * 5-tick pause follows each choice.
   */
  public void chooseAction(Fighter opponent)
  {
    switch (state)
    {
    case 0:
    case 1:
      velX = 0;
      velY = 0;
      int roll = randomBelow(100);
      if (roll < 10)
        setIdle();
      else if (roll < 40)
        chooseRetreat(opponent);
      else
        chooseAdvance(opponent);
      thinkCooldown = 5;
      break;
    default:
    }
  }

  /**
   * Moves away from the knockback side: 60% walk, 20% dash in state 13 at double speed without a
   * hop, 20% a diagonal jump by key 1 or 3. onKeyPressed accepts the jump because chooseAction
   * runs only when idle or walking.
   */
  public void chooseAdvance(Fighter opponent)
  {
    int roll = randomBelow(100);
    if (roll < 60)
    {
      setState((byte) 1);
      velX = mirrored ? moveSpeed : -moveSpeed;
    } else if (roll < 80)
    {
      setState((byte) 13);
      velX = 2 * (mirrored ? moveSpeed : -moveSpeed);
    } else
      onKeyPressed(mirrored ? Canvas.KEY_NUM3 : Canvas.KEY_NUM1);
  }

  /**
   * Mirror of chooseAdvance toward the knockback side; its dash is state 14 with the -12 hop.
   */
  public void chooseRetreat(Fighter opponent)
  {
    int roll = randomBelow(100);
    if (roll < 60)
    {
      setState((byte) 1);
      velX = mirrored ? -moveSpeed : moveSpeed;
    } else if (roll < 80)
    {
      setState((byte) 14);
      velX = 2 * (mirrored ? -moveSpeed : moveSpeed);
      velY = -12;
    } else
      onKeyPressed(mirrored ? Canvas.KEY_NUM1 : Canvas.KEY_NUM3);
  }

  /**
   * The unsigned shift clears the sign bit, so the remainder runs 0 to bound - 1. bound must be
   * positive; 0 throws ArithmeticException.
   */
  public static int randomBelow(int bound)
  {
    return (DuelScreen.random.nextInt() >>> 1)
      % bound;
  }

  /**
   * World-space hit box of frame for type, or width 0 when the frame has none. Some frames hit
   * only in a given state, or while sparkCount is not -1. Facing right the box starts at posX + x;
   * facing left it is mirrored to posX + width - x - w. Type 0 frame 23, {28, -3, 51, 24}, at posX
   * 100 and width 28 starts at 128, the right body edge, or ends at 100, the left edge.
   */
  public short[] getAttackBox(int type, int frame)
  {
    short[] box = new short[4];
    switch (type)
    {
    case 0:
      switch (frame)
      {
      case 17:
        box = new short[]
        { 37, 5, 40, 22 };
        break;
      case 19:
        // Frame 19 is also type 0's state-13 dash pose, which gets no box; the rushes of states 9
        // and 22 keep it.
        if (state != 13)
          box = new short[]
          { 8, 0, 30, 42 };
        break;
      case 23:
        box = new short[]
        { 28, -3, 51, 24 };
        break;
      case 29:
        box = new short[]
        { 28, -11, 63, 15 };
        break;
      case 34:
        box = new short[]
        { 28, -13, 63, 17 };
      }
      break;
    case 1:
      switch (frame)
      {
      case 18:
        box = new short[]
        { 26, -7, 26, 24 };
        break;
      case 25:
        box = new short[]
        { 26, -13, 28, 24 };
        break;
      case 28:
        box = new short[]
        { -19, -17, 62, 31 };
        break;
      case 32:
        box = new short[]
        { 26, 0, 52, 52 };
        break;
      case 37:
        if (state == 9)
          box = new short[]
          { 26, 0, 54, 40 };
        break;
      case 39:
        if (state == 10)
          box = new short[]
          { -25, 0, 76, 76 };
      }
      break;
    case 2:
      switch (frame)
      {
      case 11:
        box = new short[]
        { 28, -4, 33, 51 };
        break;
      case 14:
        if (state == 9)
          box = new short[]
          { 28, 10, 50, 40 };
        break;
      case 18:
        box = new short[]
        { 28, -12, 32, 41 };
        break;
      case 21:
        box = new short[]
        { 28, -15, 42, 13 };
        break;
      case 25:
        box = new short[]
        { 28, 0, 40, 55 };
        break;
      case 28:
        if (state == 10)
          box = new short[]
          { 28, 10, 80, 30 };
      }
      break;
    case 3:
      switch (frame)
      {
      case 11:
        box = new short[]
        { 24, -16, 30, 42 };
        break;
      case 17:
        box = new short[]
        { 24, -10, 31, 40 };
        break;
      case 20:
        box = new short[]
        { 24, -10, 47, 9 };
        break;
      case 23:
        box = new short[]
        { 24, -17, 45, 46 };
        break;
      case 30:
        if (state == 9)
          box = new short[]
          { 0, 0, 55, 25 };
      }
      break;
    case 4:
      switch (frame)
      {
      case 10:
        box = new short[]
        { 24, -7, 24, 46 };
        break;
      case 15:
        box = new short[]
        { 24, -18, 50, 9 };
        break;
      case 19:
        box = new short[]
        { 24, -16, 46, 19 };
        break;
      case 23:
        box = new short[]
        { 24, -21, 44, 20 };
        break;
      case 34:
        if (state == 9)
          box = new short[]
          { 24, -13, 42, 33 };
      }
      break;
    case 5:
      switch (frame)
      {
      case 4:
        box = new short[]
        { 0, -9, 53, 38 };
        break;
      case 16:
        box = new short[]
        { 24, -13, 50, 11 };
        break;
      case 20:
        box = new short[]
        { 24, -17, 41, 27 };
        break;
      case 23:
        box = new short[]
        { 24, -23, 40, 52 };
        break;
      case 32:
        if (state == 9)
          box = new short[]
          { 24, -13, 49, 48 };
        break;
      case 34:
        if (sparkCount >= 0)
          box = new short[]
          { -48, 0, 96, 54 };
      }
    }
    return new short[]
    { (short) (facingLeft
      ? posX + width - box[0] - box[2] : posX
        + box[0]), (short) (posY + box[1]), box[2], box[3] };
  }

  /**
   * Same mirroring as getAttackBox for the frame's hurt box from hurtBoxTable.
   */
  public short[] getHurtBox(int type, int frame)
  {
    byte[] box = hurtBoxTable[type][frame];
    return new short[]
    { (short) (facingLeft
      ? posX + width - box[0] - box[2] : posX
        + box[0]), (short) (posY + box[1]), (short) box[2],
        (short) box[3] };
  }
}
