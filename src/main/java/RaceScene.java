/*
 * Runs one kart race on a pseudo-3D road. startRace turns TrackBuilder points into a 300-segment
 * array of 13-byte records, builds perspective ground textures and fills per-racer parallel
 * arrays. update advances one frame: start boost, projectiles, racers, camera easing, wave, camera
 * placement and pickup respawn. draw projects the 14 visible segments back to front, paints road,
 * gates, pickups, projectiles and karts, then effects and a minimap. The track bytes are shared
 * state: generateTrack writes them, updateRacers marks pickups collected or drops hazards into
 * them, update restores pickups and draw reads them. draw also caches per-slice screen positions,
 * picks homing targets and applies wave hits, all of which the next update relies on.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Track distances are in 1/256 units: racerState[r][0] >> 8 is the distance in track units, and
 * one segment is segmentLength units. Lanes run from -1024 to 1024, and positive values are on the
 * left: steering left raises the lane, and draw places positive lanes left of centre. The lane
 * slot 62 - lane × 127 / 2048 maps +1024 to -1 and -1024 to 125, and pickups and hazards are
 * stored in that slot scale.
 */
public class RaceScene {

  private int startCount;

  private int lapCount;

  private int pitchOffset;

  /**
   * Powerup kind handed out on the next gameEngine.debugPowerupRequested; cycles 0 to 9.
   */
  private int nextPowerupSlot;

  public Game gameEngine;

  /**
   * Counts update calls. Its low bits pace periodic work: particles advance on even frames,
   * mode-15 and mode-16 chip damage come on every fourth frame, and rank sampling and pickup
   * respawn come on every sixteenth.
   */
  private int frameCounter;

  private int viewWidth;

  private int viewHeight;

  /**
   * Rule variant checked throughout. For example, 4 eliminates the last living racer at each lap
   * end and raises damage by a quarter, 7 swaps the player's steering, 8 runs periodic strikes on
   * the player, 10 fails the player on losing a place and 16 punishes speeds outside
   * barrierMin..barrierMax. generateTrack also varies the pickup mix by mode.
   */
  protected int raceMode;

  /**
   * aiStrength from startRace. AI racers ranked behind the player gain speedFactor/1024 of their
   * top speed.
   */
  private int speedFactor;

  /**
   * First screen row the road fill may use; draw advances the row interpolation past rows above
   * it. startRace sets it to 0.
   */
  private int roadClipTop;

  private int lapLimit;

  /**
   * Negated sum of the turn bytes of every segment behind the camera, plus the covered part of the
   * camera's segment, set by setCameraPosition.
   */
  public int cameraX;

  /**
   * Same as cameraX, built from the slope bytes.
   */
  public int cameraY;

  protected int trackLayout;

  protected boolean mirrored;

  private int groundLayerCount;

  /**
   * Ground texture width in pixels, rounded up to the next multiple of 8 above the requested width
   * (640 becomes 648).
   */
  private int groundWidth;

  /**
   * Twice the texture's row count, a multiple of 16. groundColors has one entry per unit, and the
   * eight strip images together hold groundHeight / 2 rows.
   */
  private int groundHeight;

  /**
   * groundWidth - groundHeight. Texture row r is groundWidthMin + 2 + 2r pixels wide, so a road
   * row w pixels wide uses texture row (w - groundWidthMin) / 2 and fog entry w - groundWidthMin.
   */
  private int groundWidthMin;

  /**
   * Widest road row that still maps to a texture row; draw clamps wider rows to it and centres
   * them.
   */
  private int groundWidthMax;

  /**
   * Per ground layer, a vertical ARGB fog gradient read from the GN data. Alpha/256 says how far a
   * colour is pulled toward the RGB part; the ground texture, road edges and gates all use it.
   */
  private int[][] groundColors;

  /**
   * Per layer, eight images of growing width stacked into one trapezoid texture; strip k holds
   * rows from k × stripHeight.
   */
  private Image[][] groundStrips;

  /**
   * Segments per lap, set to 300 by generateTrack.
   */
  private int trackSegmentCount;

  // each track segment is stored as a 13-byte record
  private byte[] trackData;

  /**
   * Track units per segment (80). Positions of racers, rocks and missiles are these units shifted
   * left 8, so one segment is 20480 and one lap 6144000.
   */
  private int segmentLength;

  /**
   * Road width in world units; times the projection scale it gives the road's screen width in
   * 1/256 pixels.
   */
  private int roadWorldWidth;

  /**
   * Camera position in track units, three quarters of a segment (60 units) behind the player,
   * wrapped into one lap.
   */
  protected int playerTrackPos;

  /**
   * trackData byte offsets of the 14 segments from the camera's segment forward, wrapping at the
   * lap end. Its length sets the number of slices draw projects and the size of every per-slice
   * cache.
   */
  private int[] segmentOffsets;

  /**
   * Fixed tilt added to the pitch angle in draw's projection.
   */
  private int cameraAngle;

  /**
   * Eye height above the road, eased toward cameraRestHeight plus half the player's jump height.
   */
  private int cameraHeight;

  private int cameraRestHeight;

  /**
   * Smoothed lateral camera offset. Each update keeps 10/16 of it and adds 8/16 of the player's
   * lane, so it settles at 4/3 of the lane. A player at 300 gives 400, since 400 × 10/16 + 300 ×
   * 8/16 = 400.
   */
  private int cameraLane;

  /**
   * Sum of the turn bytes over the visible segments. draw starts its heading from it and compares
   * each slice's heading against it to place chevrons.
   */
  private int trackOffsetX;

  private int trackOffsetY;

  /**
   * Colours read from the TRC file; trackData bytes 3 and 4 index it, with values 0 or 1 as
   * generated.
   */
  private int[] palette;

  /**
   * Set when a racer fires powerup kind 4. While it is set, draw raises the road and knocks
   * grounded racers down.
   */
  private boolean waveActive;

  private int wavePhase;

  private int waveAmplitude;

  /**
   * Phase added per slice in draw, so each nearer slice sees the wave 32 further along.
   */
  private int waveSliceStep;

  private int waveFrameStep;

  /**
   * Next slot in the 15-entry explosion particle ring; spawnExplosion overwrites the oldest
   * entries once the ring is full.
   */
  private int particleIndex;

  private int particleCapacity;

  private int[] particleX;

  private int[] particleY;

  private int[] particleSize;

  /**
   * Particle animation frame. -255 marks an idle slot, negative values delay the start, and draw
   * shows only frames 0 to 3.
   */
  private int[] particleFrame;

  protected TrackBuilder trackBuilder;

  /**
   * Roadside decorations loaded from the EL file, indexed by trackData bytes 6 and 7.
   */
  private Sprite decorSprite;

  /**
   * Colour of the curve-warning chevrons on the road edges.
   */
  private int chevronColor;

  public Sprite pickupSprite;

  private Sprite spikeSprite;

  private Sprite rockSprite;

  /**
   * Per racer, kart sprites for detail levels 0 (nearest) to 3; the player is always drawn at
   * level 0.
   */
  private Sprite[][] kartSprites;

  private Sprite[] particleSprites;

  private Image fxImage;

  /**
   * Vertical strip of nine equal frames: frame 0 marks the player, and frame n marks an AI racer
   * in rank n.
   */
  private Image rankMarkImage;

  private int rankMarkWidth;

  private int rankMarkHeight;

  private Sprite missileSprite;

  private Image lightningImage;

  /**
   * True while a racer holds a powerup slot, from collection until the slot clears after firing.
   */
  private boolean[] hasPowerup;

  /**
   * Slot phase. Positive counts down a roulette that rerolls powerupKind, 0 means ready to fire,
   * and negative counts frames since firing.
   */
  private int[] powerupTimer;

  /**
   * Held powerup kind, handled in updateRacers: 0 boost, 1 shield, 2 homing missile, 3 three
   * missiles, 4 wave, 5 hazard, 6 lightning, 7 rock, 8 steering swap, 9 autopilot.
   */
  private int[] powerupKind;

  private int racerCount;

  /**
   * Racers still alive. damageRacer lowers it on each death, and mode 4 compares ranks against it.
   */
  private int activeRacers;

  private int playerIndex;

  /**
   * Player rank sampled every 16 frames before ranks are recomputed; mode 10 compares the new rank
   * with it.
   */
  private int lastPlayerRank;

  private int[] racerTypes;

  /**
   * Racer marked with the crosshair, chosen in draw only while a racer holds a ready kind-2
   * powerup; -1 otherwise.
   */
  private int[] nearestRacer;

  /**
   * Last non-negative nearestRacer. A fired homing missile chases it, or flies unguided when it is
   * still -1.
   */
  private int[] hitTarget;

  /**
   * Scratch racer list shared by ranking in updateRacers, draw order in draw and the minimap dots,
   * with sortKey as its keys. Each use refills both before reading them.
   */
  private int[] sortedIndex;

  private int[] sortKey;

  /**
   * 0 racing, 1 knocked up by a gate crash or a wave (no input until racerTimer runs out on the
   * ground), 2 finished.
   */
  private int[] racerStateFlag;

  /**
   * In state 1, the grounded frames left before control returns. Otherwise a phase that grows with
   * speed and makes the kart bob in draw.
   */
  private int[] racerTimer;

  /**
   * Lateral body for stepMotion mode 1: [0] lane, [1] steering acceleration, [2]
   * return-to-straight rate, [3] maximum steering velocity, [5] steering velocity.
   */
  private int[][] racerPosition;

  /**
   * Jump body for stepMotion mode 2: [0] height, [1] phase step, [2] amplitude, [5] phase. A phase
   * of 46080 or more keeps the height at 0.
   */
  private int[][] racerJump;

  /**
   * Forward body for stepMotion mode 0: [0] distance (units << 8), [1] acceleration, [2] coast
   * deceleration, [3] current top speed, [4] base top speed, [5] speed.
   */
  private int[][] racerState;

  /**
   * trackData byte offset of the racer's current segment, refreshed each updateRacers; the AI,
   * draw and pickup respawn read it.
   */
  private int[] racerTrackIndex;

  /**
   * Smoothed sideways pull from road curvature, fed to lateral motion as drift.
   */
  private int[] racerSteerSmooth;

  /**
   * Divisor of the curve pull, so karts with higher values drift less on bends.
   */
  private int[] racerScale;

  private int[] racerLap;

  private int[] racerRank;

  private int[] racerScore;

  /**
   * Health from 0 to 100; 0 means out of the race.
   */
  private int[] racerHealth;

  /**
   * Set to 40 by each damaging hit. While it is positive, draw shows a health bar above the kart.
   */
  private int[] racerHitCooldown;

  /**
   * Multiplier over 256, from 64 to 512, applied to hits above 2 points.
   */
  private int[] racerDamageScale;

  /**
   * Frames of immunity left; projectiles, lightning, hazards and chip damage skip racers while it
   * is positive.
   */
  private int[] racerShieldTimer;

  /**
   * Frames of boost left; while it is positive, speed may reach 140% of top speed.
   */
  private int[] racerSpeedBoostTimer;

  /**
   * Frames left with the player's left and right keys exchanged.
   */
  private int[] racerSteerSwapTimer;

  /**
   * Frames left on this racer's lightning attack.
   */
  private int[] racerLightningTimer;

  /**
   * Starts at startItems and rises with pickup kinds 1 and 5; mode 15 spends one per damage event
   * to the player.
   */
  private int[] racerItemCount;

  private int[] racerPowerupCount;

  /**
   * Frames spent with a positive (left-half) lane; racerRightSideFrames counts the rest, and
   * getRacerStat(10) turns them into a percentage.
   */
  private int[] racerLeftSideFrames;

  private int[] racerRightSideFrames;

  private int[] racerAutopilotTimer;

  /**
   * 128 to 256. A higher value shortens the AI decision interval, widens its curve margin and
   * lowers its chance of steering into kind-4 pickups.
   */
  private int[] racerSkill;

  /**
   * Frames until the AI decides again; its last choices stay latched in the racerAi* flags until
   * then.
   */
  private int[] racerAiCooldown;

  /**
   * Latched AI inputs, read every frame and rewritten only when racerAiCooldown drops below 0.
   */
  private boolean[] racerAiAccelerate;

  private boolean[] racerAiBrake;

  private boolean[] racerAiLeft;

  private boolean[] racerAiRight;

  private boolean[] racerAiJump;

  private boolean[] racerAiUseItem;

  private int racerSlot;

  /**
   * Screen spot where draw last put the kart, used by update for explosions and item bursts.
   */
  private int[] racerDrawX;

  private int[] racerDrawY;

  /**
   * Detail level of the last drawn kart, or -1 when draw did not place it this frame; explosions
   * are skipped at -1.
   */
  private int[] racerDrawLod;

  /**
   * 0 while alive; after death it counts from 1 to 50 to animate the kart breaking apart.
   */
  private int[] racerDeathTimer;

  /**
   * Next slot in the ring of pickup bursts (spawnX to spawnTimers), one entry per collected
   * pickup.
   */
  private int spawnHead;

  private int spawnCapacity;

  /**
   * Ring entries: screen position, detail level, pickup kind and age of each burst. An age of 50
   * marks the slot idle.
   */
  private int[] spawnX;

  private int[] spawnY;

  private int[] spawnLod;

  /**
   * Per-slice cache written by draw: screen box and detail level of that slice's pickup, or -1.
   * Collection copies it into the burst ring.
   */
  private int[] spawnPosX;

  private int[] spawnPosY;

  private int[] spawnSpriteIdx;

  private int[] spawnTypes;

  private int[] spawnTimers;

  /**
   * Size of the per-slice hazard cache and of the hazard burst ring, equal to the visible slice
   * count.
   */
  private int sparkCount;

  /**
   * Per-slice cache of the hazard's screen position and detail level, filled by draw; -1 when the
   * slice has no hazard.
   */
  private int[] sparkX;

  private int[] sparkY;

  private int[] sparkFrame;

  private int sparkHead;

  /**
   * Ring of hazard bursts started when a racer runs over a hazard; an age of 50 in sparkAge marks
   * the slot idle.
   */
  private int[] sparkX2;

  private int[] sparkY2;

  private int[] sparkFrame2;

  private int[] sparkAge;

  /**
   * Next slot in the six-entry ring of rocks dropped by powerup kind 7.
   */
  private int itemHead;

  private int itemCapacity;

  /**
   * Frames left for each rock; 0 means inactive.
   */
  private int[] itemTimer;

  private int[] itemX;

  private int[] itemY;

  /**
   * Sideways speed, reversed at either road edge; itemVy moves the rock backward along the track.
   */
  private int[] itemVx;

  private int[] itemVy;

  /**
   * trackData offset of the rock's segment, which draw matches against each slice.
   */
  private int[] itemTrackSeg;

  /**
   * Per-slice screen position and detail level of the last rock drawn there; a hit uses it to
   * place the explosion.
   */
  private int[] itemScreenX;

  private int[] itemScreenY;

  private int[] itemScale;

  /**
   * Next slot in the nine-missile ring; firing overwrites the oldest entries once it is full.
   */
  private int missileHead;

  private int missileCapacity;

  private int[] missileTimer;

  private int[] missileX;

  private int[] missileY;

  /**
   * Forward speed per frame; one segment (20480) as fired.
   */
  private int[] missileSpeed;

  /**
   * Racer a homing missile chases, or -1 for a missile that follows the road's curve.
   */
  private int[] missileTarget;

  private int[] missileTrackSeg;

  /**
   * Per-slice screen cache for missiles, used the same way as the rock cache.
   */
  private int[] missileScreenX;

  private int[] missileScreenY;

  private int[] missileScale;

  private Sprite crosshairSprite;

  /**
   * Triples of x, y and length from TrackBuilder.buildMinimap; each length belongs to the piece
   * that starts at that point.
   */
  private int[] minimapPoints;

  /**
   * Total of the minimap piece lengths; draw scales racer distances by it to place the dots.
   */
  private int trackLengthSum;

  /**
   * Mode 16 speed band: barrierMin is 40% and barrierMax 70% of the player's base top speed.
   */
  private int barrierMin;

  private int barrierMax;

  /**
   * Mode 8 countdown to the next strike on the player; it is negative while a strike runs.
   */
  protected int hitFlashTimer;

  /**
   * Set only for mode 4; damageRacer adds a quarter to each hit.
   */
  private boolean eliminationMode;

  /**
   * Cleared when the player mistimes accelerate during the start countdown.
   */
  private boolean startBoostAllowed;

  /**
   * Nearest depth that gets projected. Road slices closer than this are clamped to it, and objects
   * closer than it are skipped, so the projection divisor stays positive.
   */
  private int minDepth;

  /**
   * Fixes the track dimensions and creates the sprites and builder that outlive single races; all
   * per-race state waits for startRace.
   */
  public RaceScene(Game g) {
    gameEngine = g;
    minDepth = 0x28;
    startCount = 0;
    lapCount = 0;
    pitchOffset = 0;
    segmentLength = 0x50;
    roadWorldWidth = 0x12c;
    decorSprite = new Sprite(gameEngine);
    crosshairSprite = new Sprite(gameEngine);
    trackBuilder = new TrackBuilder(gameEngine);
  }

  /**
   * Sets up a race and always returns true. With bReset false it allocates every array and keeps
   * the given sprites and images; with true it reuses those of the previous call, so the first
   * call must pass false and racerList must be no longer than before. It places the grid, derives
   * each kart's stats, generates the track, runs one frozen update and places the camera.
   */
  public boolean startRace(boolean bReset, int mode, int trackIndex, int trackId, boolean bFlipped, int width, int height, int aiStrength, int playerDamage, int startItems, int playerIdx, int[] racerList, int laps, Sprite sprPickups, Sprite[][] sprKarts, Image imgFx, Sprite sprSpike, Sprite[] sprParticles, Sprite sprRock, Sprite sprMissile, Image imgRankMarks, Image imgLightning) {
    viewWidth = width;
    viewHeight = height;
    gameEngine.clearInput();
    nextPowerupSlot = 0;
    raceMode = mode;
    lapLimit = laps;
    speedFactor = aiStrength;
    startBoostAllowed = true;
    eliminationMode = false;
    if (raceMode == 4) {
      eliminationMode = true;
    }
    missileHead = 0;
    missileCapacity = 9;
    if (!bReset) {
      missileTimer = new int[missileCapacity];
      missileX = new int[missileCapacity];
      missileY = new int[missileCapacity];
      missileSpeed = new int[missileCapacity];
      missileTarget = new int[missileCapacity];
      missileTrackSeg = new int[missileCapacity];
      // The screen caches are indexed by visible slice, not by missile, so they take the 14-slice
      // size.
      missileScreenX = new int[14];
      missileScreenY = new int[14];
      missileScale = new int[14];
    }
    // Missile timers are cleared on every call, reset or not; 0 means inactive.
    for (int slot = 0; slot < missileCapacity; slot++) {
      missileTimer[slot] = 0;
    }
    if (!bReset) {
      spikeSprite = sprSpike;
      pickupSprite = sprPickups;
      rockSprite = sprRock;
      kartSprites = sprKarts;
      fxImage = imgFx;
      particleSprites = sprParticles;
      lightningImage = imgLightning;
      rankMarkImage = imgRankMarks;
      rankMarkWidth = rankMarkImage.getWidth();
      rankMarkHeight = rankMarkImage.getHeight() / 9;
      missileSprite = sprMissile;
    }
    racerCount = racerList.length;
    activeRacers = racerCount;
    playerIndex = playerIdx;
    racerTypes = racerList;
    racerSlot = 0;
    if (!bReset) {
      racerPosition = new int[racerCount][6];
      racerJump = new int[racerCount][6];
      racerState = new int[racerCount][6];
      racerTrackIndex = new int[racerCount];
      racerSteerSmooth = new int[racerCount];
      racerScale = new int[racerCount];
      racerStateFlag = new int[racerCount];
      racerTimer = new int[racerCount];
      sortedIndex = new int[racerCount];
      sortKey = new int[racerCount];
      racerLap = new int[racerCount];
      racerScore = new int[racerCount];
      racerHealth = new int[racerCount];
      racerDamageScale = new int[racerCount];
      racerSpeedBoostTimer = new int[racerCount];
      racerShieldTimer = new int[racerCount];
      racerItemCount = new int[racerCount];
      racerPowerupCount = new int[racerCount];
      racerSkill = new int[racerCount];
      racerAiCooldown = new int[racerCount];
      racerAiAccelerate = new boolean[racerCount];
      racerAiBrake = new boolean[racerCount];
      racerAiLeft = new boolean[racerCount];
      racerAiRight = new boolean[racerCount];
      racerAiJump = new boolean[racerCount];
      racerAiUseItem = new boolean[racerCount];
      racerHitCooldown = new int[racerCount];
      racerAutopilotTimer = new int[racerCount];
      nearestRacer = new int[racerCount];
      hitTarget = new int[racerCount];
      racerRank = new int[racerCount];
      racerSteerSwapTimer = new int[racerCount];
      racerLightningTimer = new int[racerCount];
      racerLeftSideFrames = new int[racerCount];
      racerRightSideFrames = new int[racerCount];
      hasPowerup = new boolean[racerCount];
      powerupTimer = new int[racerCount];
      powerupKind = new int[racerCount];
      racerDrawX = new int[racerCount];
      racerDrawY = new int[racerCount];
      racerDrawLod = new int[racerCount];
      racerDeathTimer = new int[racerCount];
    }
    // Grid lanes span -1024 to 1024. Up to four racers share one row at laneStep = 2048 / (n + 1),
    // so three racers sit at -512, 0 and 512. With more, racers 0 to 3 form a front row 31 units
    // ahead ((5 + 80/3) << 8) at -615, -206, 203 and 612.
    int halfSpan = 1024;
    int span = halfSpan << 1;
    int laneX = -halfSpan;
    int startPos = 0;
    int laneStep;
    if (racerCount <= 4) {
      laneStep = span / (racerCount + 1);
    } else {
      laneStep = span / 5;
      startPos = 5 + segmentLength / 3 << 8;
    }
    for (int racer = 0; racer < racerCount; racer++) {
      // The second row starts at distance 5 and is centred by (8 - n) / 2 steps: with six racers
      // it starts from -615, so racers 4 and 5 take -206 and 203.
      if (racerCount > 4 && racer == 4) {
        laneX = -halfSpan + laneStep * (8 - racerCount) / 2;
        startPos = 5;
      }
      laneX += laneStep;
      racerStateFlag[racer] = 0;
      hasPowerup[racer] = false;
      racerAiCooldown[racer] = gameEngine.random(2);
      racerAiAccelerate[racer] = false;
      racerAiBrake[racer] = false;
      racerAiLeft[racer] = false;
      racerAiRight[racer] = false;
      racerAiJump[racer] = false;
      racerAiUseItem[racer] = false;
      // A random bob phase keeps the karts from bobbing in step.
      racerTimer[racer] = gameEngine.random(1024);
      racerLeftSideFrames[racer] = 0;
      racerRightSideFrames[racer] = 0;
      nearestRacer[racer] = -1;
      hitTarget[racer] = -1;
      racerScore[racer] = 0;
      racerHealth[racer] = 100;
      racerHitCooldown[racer] = 0;
      racerSpeedBoostTimer[racer] = 0;
      racerShieldTimer[racer] = 0;
      racerSteerSwapTimer[racer] = 0;
      racerLightningTimer[racer] = 0;
      racerAutopilotTimer[racer] = 0;
      racerItemCount[racer] = startItems;
      racerPowerupCount[racer] = 0;
      racerLap[racer] = 1;
      racerRank[racer] = racer + 1;
      racerSteerSmooth[racer] = 0;
      racerTrackIndex[racer] = 0;
      racerDrawLod[racer] = -1;
      racerDeathTimer[racer] = 0;
      racerPosition[racer][0] = laneX;
      if (racer != playerIndex) {
        // AI steering rate is 7 × aiStrength / 256, at least 2. The player's is fixed at 7.
        int steerAccel = 7 * aiStrength >> 8;
        if (steerAccel < 2) {
          steerAccel = 2;
        }
        racerPosition[racer][1] = steerAccel;
      } else {
        racerPosition[racer][1] = 7;
      }
      // Steering eases back at half the steering acceleration, and 48 caps the steering velocity.
      racerPosition[racer][2] = racerPosition[racer][1] >> 1;
      racerPosition[racer][3] = 48;
      racerPosition[racer][5] = 0;
      racerJump[racer][0] = 0;
      racerJump[racer][1] = 0;
      racerJump[racer][2] = 0;
      racerJump[racer][3] = 0;
      // A phase of 46080 keeps stepMotion mode 2 at height 0, so the kart starts on the ground.
      racerJump[racer][5] = 46080;
      // Maps the racer type to its index in Game.kartIds; a value with no match stays as computed
      // (1 to 8) and is reduced mod 8 below.
      int kartType = racerTypes[racer] % 8 + 1;
      for (int typeIndex = 0; typeIndex < Game.kartIds.length; typeIndex++) {
        if (kartType == Game.kartIds[typeIndex]) {
          kartType = typeIndex;
          break;
        }
      }
      int topSpeed = 5376;
      int acceleration = 96;
      int turnRate = 3072;
      int damage = 256;
      if (racer != playerIndex) {
        // AI base stats scale with aiStrength: top speed is fixed at 248/256 (5208), acceleration
        // is aiStrength/256 and turn rate 128 + aiStrength/2 over 256.
        int scaledTop = topSpeed * 248;
        int scaledAccel = acceleration * aiStrength;
        int scaledTurn = turnRate * (128 + (aiStrength >> 1));
        topSpeed = scaledTop >> 8;
        acceleration = scaledAccel >> 8;
        turnRate = scaledTurn >> 8;
      } else {
        // The player's damage base shrinks with playerDamage: 0 gives 255 and 128 gives 127.
        damage = damage * (255 - playerDamage) >> 8;
      }
      // A speed entry of 12 leaves the base unchanged: 5376 × 15/16 = 5040, plus 5376 × 12 / 12 /
      // 16 = 336. Grip, mass and power entries of 6 likewise leave acceleration, turn and damage
      // unchanged after the division by 6.
      int kartTop = topSpeed * 15 / 16 + topSpeed * Game.speedScale[kartType % 8] * 1 / 12 / 16;
      int kartAccel = acceleration * Game.gripScale[kartType % 8];
      int kartTurn = turnRate * Game.massScale[kartType % 8];
      int kartDamage = damage * Game.powerScale[kartType % 8];
      int accel = kartAccel / 6;
      int turn = kartTurn / 6;
      int damageFactor = kartDamage / 6;
      racerState[racer][0] = startPos;
      // In mode 10 the player starts two segments ahead of the grid.
      if (raceMode == 10 && racer == playerIndex) {
        racerState[racer][0] = startPos + (segmentLength * 2 << 8);
      }
      racerState[racer][1] = accel;
      // Coasting slows at half the acceleration.
      racerState[racer][2] = racerState[racer][1] >> 1;
      racerState[racer][3] = kartTop;
      racerState[racer][4] = kartTop;
      racerState[racer][5] = 0;
      racerScale[racer] = turn;
      // Resistance falls as the damage factor rises, and the clamp keeps scaled hits between a
      // quarter and double their size. A factor of 255 would give 0; the clamp makes it 64, so a
      // 20-point hit costs 5.
      int resistance = 255 - damageFactor;
      if (resistance < 64) {
        resistance = 64;
      }
      if (resistance > 512) {
        resistance = 512;
      }
      racerDamageScale[racer] = resistance;
      // AI skill is 128 plus up to aiStrength/2, at most 256.
      int skill = 128 + gameEngine.random(aiStrength >> 1);
      if (skill > 256) {
        skill = 256;
      }
      racerSkill[racer] = skill;
      // Each later racer in a row starts 1/256 unit further back.
      startPos--;
    }
    // The mode-16 band comes from the player's kart top speed.
    barrierMin = racerState[playerIndex][3] * 40 / 100;
    barrierMax = racerState[playerIndex][3] * 70 / 100;
    // Fourteen visible segments; this length fixes the slice count in draw and the sizes of the
    // caches below.
    segmentOffsets = new int[14];
    playerTrackPos = -1;
    cameraAngle = -2;
    cameraHeight = 70;
    cameraRestHeight = 70;
    cameraLane = 0;
    trackOffsetX = 0;
    trackOffsetY = 0;
    cameraX = 0;
    cameraY = 0;
    chevronColor = 0xff0000;
    waveActive = false;
    wavePhase = 0;
    waveSliceStep = 32;
    waveAmplitude = 100;
    waveFrameStep = 32;
    roadClipTop = 0;
    // The TRC file holds a colour count followed by that many colours.
    DataReader reader = gameEngine.openData(new StringBuffer().append("TRC").append(Integer.toString(trackIndex + 1)).toString());
    int colorCount = reader.readCount();
    palette = new int[colorCount];
    for (int colorIndex = 0; colorIndex < colorCount; colorIndex++) {
      palette[colorIndex] = reader.readValue();
    }
    if (!bReset) {
      int layerCount = 2;
      int horizonHeight = 0x46;
      // Ground textures are built 2 2/3 view widths wide, so road rows up to that width still find
      // a texture row; a 240-pixel view gives 640.
      int stripWidth = viewWidth * 2 + viewWidth * 2 / 3;
      allocateGround(layerCount, stripWidth, stripWidth);
      for (int layerIndex = 0; layerIndex < layerCount; layerIndex++) {
        renderGroundStrip(new StringBuffer().append("GN").append(Integer.toString(trackIndex + 1)).append("_").toString(), layerIndex);
      }
    }
    trackLayout = trackId;
    mirrored = bFlipped;
    generateTrack(trackLayout, bFlipped);
    if (!bReset) {
      crosshairSprite.load("HMC", null);
    }
    // The hazard, pickup and rock screen caches all have one entry per visible slice.
    sparkCount = segmentOffsets.length;
    spawnHead = 0;
    spawnCapacity = segmentOffsets.length;
    if (!bReset) {
      spawnX = new int[spawnCapacity];
      spawnY = new int[spawnCapacity];
      spawnLod = new int[spawnCapacity];
      spawnPosX = new int[spawnCapacity];
      spawnPosY = new int[spawnCapacity];
      spawnSpriteIdx = new int[spawnCapacity];
      spawnTypes = new int[spawnCapacity];
      spawnTimers = new int[spawnCapacity];
    }
    for (int slot = 0; slot < spawnCapacity; slot++) {
      // 50 marks a burst slot idle: updateProjectiles stops ageing at 50 and draw skips the slot.
      spawnTimers[slot] = 50;
    }
    sparkHead = 0;
    if (!bReset) {
      sparkX2 = new int[sparkCount];
      sparkY2 = new int[sparkCount];
      sparkFrame2 = new int[sparkCount];
      sparkAge = new int[sparkCount];
    }
    for (int slot = 0; slot < sparkCount; slot++) {
      sparkAge[slot] = 50;
    }
    if (!bReset) {
      sparkX = new int[sparkCount];
      sparkY = new int[sparkCount];
      sparkFrame = new int[sparkCount];
    }
    particleIndex = 0;
    particleCapacity = 15;
    if (!bReset) {
      particleX = new int[particleCapacity];
      particleY = new int[particleCapacity];
      particleSize = new int[particleCapacity];
      particleFrame = new int[particleCapacity];
    }
    for (int slot = 0; slot < particleCapacity; slot++) {
      // All particle slots start idle.
      particleFrame[slot] = -255;
    }
    itemHead = 0;
    itemCapacity = 6;
    if (!bReset) {
      itemTimer = new int[itemCapacity];
      itemX = new int[itemCapacity];
      itemY = new int[itemCapacity];
      itemVx = new int[itemCapacity];
      itemVy = new int[itemCapacity];
      itemTrackSeg = new int[itemCapacity];
      itemScreenX = new int[sparkCount];
      itemScreenY = new int[sparkCount];
      itemScale = new int[sparkCount];
    }
    for (int slot = 0; slot < itemCapacity; slot++) {
      itemTimer[slot] = 0;
    }
    int trackLength = segmentLength * trackSegmentCount << 8;
    int roadHalfWidth = 1024;
    // One projectile step and one frozen racer step, with all input off, fill racerTrackIndex and
    // the ranks, so the camera and the first draw start from valid positions.
    updateProjectiles(roadHalfWidth, trackLength);
    updateRacers(roadHalfWidth, trackLength, true);
    cameraLane = racerPosition[playerIndex][0];
    // The camera lane easing runs 16 times so the camera starts close to its settled offset.
    for (int step = 0; step < 16; step++) {
      cameraLane = (cameraLane * 10 >> 4) + (racerPosition[playerIndex][0] * 8 >> 4);
    }
    playerTrackPos = (racerState[playerIndex][0] >> 8) - (3 * segmentLength >> 2);
    // cameraHeight starts at its target instead of easing toward it.
    cameraHeight = cameraRestHeight + (racerJump[playerIndex][0] >> 1);
    int trackUnits = segmentLength * trackSegmentCount;
    if (playerTrackPos < 0) {
      playerTrackPos += trackUnits;
    }
    if (playerTrackPos >= trackUnits) {
      playerTrackPos -= trackUnits;
    }
    setCameraPosition(playerTrackPos);
    // Minimap sized to a quarter of the view width; its piece lengths are summed for scaling in
    // draw.
    minimapPoints = trackBuilder.buildMinimap(viewWidth >> 2, 70);
    trackLengthSum = 0;
    for (int pointIndex = 2; pointIndex < minimapPoints.length; pointIndex += 3) {
      trackLengthSum += minimapPoints[pointIndex];
    }
    System.out.println(new StringBuffer().append("mapTrackLength: ").append(trackLengthSum).toString());
    hitFlashTimer = 0;
    if (raceMode == 8) {
      // Mode 8 arms its first strike 100 or more frames away.
      hitFlashTimer = 100 + gameEngine.random(200);
    }
    if (!bReset) {
      decorSprite.load(new StringBuffer().append("EL").append(Integer.toString(trackIndex + 1)).toString(),
          gameEngine.openResource(new StringBuffer().append("ELB").append(Integer.toString(trackIndex + 1)).toString()));
    }
    return true;
  }

  /**
   * Drops the per-race arrays and asset references and releases the builder and sprites. The next
   * startRace must pass bReset false, because the reset path reuses these arrays.
   */
  public void release() {
    segmentOffsets = null;
    palette = null;
    pickupSprite = null;
    kartSprites = null;
    rockSprite = null;
    spikeSprite = null;
    fxImage = null;
    rankMarkImage = null;
    lightningImage = null;
    missileSprite = null;
    hasPowerup = null;
    powerupTimer = null;
    powerupKind = null;
    racerTypes = null;
    racerPosition = null;
    racerJump = null;
    racerState = null;
    racerTrackIndex = null;
    racerSteerSmooth = null;
    racerScale = null;
    racerStateFlag = null;
    racerTimer = null;
    sortedIndex = null;
    sortKey = null;
    racerLap = null;
    racerScore = null;
    racerHealth = null;
    racerDamageScale = null;
    racerSpeedBoostTimer = null;
    racerShieldTimer = null;
    racerItemCount = null;
    racerPowerupCount = null;
    racerHitCooldown = null;
    racerAutopilotTimer = null;
    racerSteerSwapTimer = null;
    racerLightningTimer = null;
    racerRank = null;
    nearestRacer = null;
    hitTarget = null;
    racerLeftSideFrames = null;
    racerRightSideFrames = null;
    racerSkill = null;
    racerAiCooldown = null;
    racerAiAccelerate = null;
    racerAiBrake = null;
    racerAiLeft = null;
    racerAiRight = null;
    racerAiJump = null;
    racerAiUseItem = null;
    particleX = null;
    particleY = null;
    particleSize = null;
    particleFrame = null;
    racerDrawX = null;
    racerDrawY = null;
    racerDrawLod = null;
    spawnX = null;
    spawnY = null;
    spawnPosX = null;
    spawnPosY = null;
    spawnSpriteIdx = null;
    spawnTypes = null;
    spawnLod = null;
    spawnTimers = null;
    sparkX2 = null;
    sparkY2 = null;
    sparkFrame2 = null;
    sparkAge = null;
    sparkX = null;
    sparkY = null;
    sparkFrame = null;
    itemTimer = null;
    itemX = null;
    itemY = null;
    itemVx = null;
    itemVy = null;
    itemTrackSeg = null;
    itemScreenX = null;
    itemScreenY = null;
    itemScale = null;
    missileTimer = null;
    missileX = null;
    missileY = null;
    missileSpeed = null;
    missileTarget = null;
    missileTrackSeg = null;
    missileScreenX = null;
    missileScreenY = null;
    missileScale = null;
    minimapPoints = null;
    trackBuilder.release();
    decorSprite.release();
    crosshairSprite.release();
  }

  // integer approximation of atan2, result in degrees
  private int approxAtan2(int dx, int dy) {
    // Integer.MIN_VALUE maps to MAX_VALUE so the negation cannot overflow.
    int absX = dx < 0 ? dx == Integer.MIN_VALUE ? Integer.MAX_VALUE : -dx : dx;
    int absY;
    // Halves both magnitudes together until each is below 512, rounding odd values up, so the
    // ratio is kept and the products below stay inside int range: 180 × 9 × 511² is about 423
    // million.
    for (absY = dy < 0 ? dy == Integer.MIN_VALUE ? Integer.MAX_VALUE : -dy : dy; (absX | 0x1ff) != 511
        || (absY | 0x1ff) != 511; absY >>= 1) {
      if ((absX & 1) == 1) {
        absX += 2;
      }
      absX >>= 1;
      if ((absY & 1) == 1) {
        absY += 2;
      }
    }
    int x = dx < 0 ? -absX : absX;
    int y = dy < 0 ? -absY : absY;
    // A zero dx returns 90, -90 or 0 without dividing.
    if (x == 0) {
      if (y > 0) {
        return 90;
      }
      if (y == 0) {
        return 0;
      }
      return -90;
    }
    // When |dy| < |dx| the angle lies near 0 or ±180. 401xy / (7x² + 2y²) follows the angle in
    // degrees from dy/dx, and a negative x shifts it by 180 toward the sign of y. Example: dx 100,
    // dy 50 gives 401 × 5000 / 75000 = 26.
    if (absY < absX) {
      int denom = 7 * x * x + (y * y << 1);
      if (x < 0) {
        if (y < 0) {
          return (401 * x * y - 180 * denom) / denom;
        }
        return (401 * x * y + 180 * denom) / denom;
      }
      return 401 * x * y / denom;
    }
    // Otherwise the same form is measured from 90 or -90. dx = dy = 100 gives (90 × 90000 - 401 ×
    // 10000) / 90000 = 45.
    int denom = 7 * y * y + (x * x << 1);
    if (y < 0) {
      return (-90 * denom - 401 * x * y) / denom;
    }
    return (90 * denom - 401 * x * y) / denom;
  }

  /**
   * Places the camera at trackPos and fills cameraX/Y, trackOffsetX/Y and segmentOffsets. Both
   * callers store the same value in playerTrackPos before calling, so segment below is the
   * camera's own segment.
   */
  protected void setCameraPosition(int trackPos) {
    int segment = this.playerTrackPos / segmentLength;
    this.playerTrackPos = trackPos;
    trackOffsetX = 0;
    trackOffsetY = 0;
    cameraX = 0;
    cameraY = 0;
    int segmentEnd = segment * 13;
    int offset;
    // Sums every full segment behind the camera; offset ends on the camera segment's record.
    for (offset = 0; offset < segmentEnd; offset += 13) {
      cameraX -= trackData[offset + 0];
      cameraY -= trackData[offset + 1];
    }
    // Adds the covered part of the current segment: 40 units into a segment with turn byte 10
    // subtracts 40 × 10 / 80 = 5.
    int within = this.playerTrackPos - segment * segmentLength;
    cameraX -= within * trackData[offset + 0] / segmentLength;
    cameraY -= within * trackData[offset + 1] / segmentLength;
    int visible = segmentOffsets.length;
    int lastOffset = (segment + visible) * 13;
    int dataLength = trackData.length;
    // Sums turn and slope over the visible segments, wrapping to segment 0 past the lap end.
    for (int n = 0; n < visible; n++) {
      if (offset >= dataLength) {
        offset = 0;
      }
      trackOffsetX += trackData[offset + 0];
      trackOffsetY += trackData[offset + 1];
      offset += 13;
    }
    // Records the byte offsets of those same segments for draw.
    for (int n = 0; n < visible; n++) {
      if (segment >= trackSegmentCount) {
        segment = 0;
      }
      segmentOffsets[n] = segment * 13;
      segment++;
    }
  }

  /**
   * Converts the loaded track into 300 records of 13 bytes: turn and slope from point-to-point
   * angles, alternating colour indices, gate runs, decorations, pickups and raised flags; it then
   * smooths the turn bytes. Gates, decorations and pickups come from gameEngine.random rolls.
   */
  private void generateTrack(int trackId, boolean flipped) {
    trackBuilder.load("TRACKS", trackId, flipped);
    trackSegmentCount = 300;
    trackData = new byte[trackSegmentCount * 13];
    trackBuilder.setSegmentCount(trackSegmentCount);
    int prevHeading = 0;
    int prevPitch = 0;
    // Point 0 is read twice, so segment 0 sees zero deltas and approxAtan2 gives 0.
    int[] point = trackBuilder.getPoint(0);
    int offset = 0;
    int gateCountdown = 10 + gameEngine.random(trackSegmentCount / 4);
    int gateLength = 5 + gameEngine.random(10);
    int gateKind = 1 + gameEngine.random(2);
    int lastLeftDecor = -1;
    int lastRightDecor = -1;
    for (int seg = 0; seg < trackSegmentCount; seg++) {
      int[] prevPoint = point;
      point = trackBuilder.getPoint(seg);
      // Heading comes from the change in point components 0 and 1; pitch comes from component 2
      // against component 1, negated.
      int heading = approxAtan2(point[0] - prevPoint[0], point[1] - prevPoint[1]);
      int pitch = -approxAtan2(point[2] - prevPoint[2], point[1] - prevPoint[1]);
      int turn;
      int pitchDelta;
      // Segment 1 seeds the previous angles, so segments 0 and 1 both get turn 0 and later turns
      // are measured from there.
      if (seg == 1) {
        prevHeading = heading;
        prevPitch = pitch;
        turn = 0;
        pitchDelta = 0;
      } else {
        turn = heading - prevHeading;
        pitchDelta = pitch - prevPitch;
        prevHeading = heading;
        prevPitch = pitch;
      }
      // Wraps turns into -180..180 so crossing the ±180 heading boundary reads as a small turn.
      if (turn < -180) {
        turn += 360;
      }
      if (turn > 180) {
        turn -= 360;
      }
      int slope = pitchDelta;
      // A pitch change of ±180, or a step with no height change, stores no slope.
      if (pitchDelta == 180 || pitchDelta == -180 || point[2] == prevPoint[2]) {
        slope = 0;
      }
      trackData[offset + 0] = (byte) turn;
      trackData[offset + 1] = (byte) slope;
      // Bytes 2 to 4 alternate 0 and 1 per segment, striping the ground layer and both edge
      // colours.
      trackData[offset + 2] = (byte) (seg & 1);
      trackData[offset + 3] = (byte) (seg & 1);
      trackData[offset + 4] = (byte) (seg & 1);
      // Gate runs: gateCountdown counts segments to the next run, and gateLength is its length.
      // The first segment of a kind-1 run (countdown exactly 0) becomes gate 0. If that segment
      // lies within about gateLength + 10 segments of the end, the countdown jumps to 300 and this
      // lap gets no more gates. Each gated segment flips its byte-3 colour index.
      int gate = -1;
      if (--gateCountdown <= 0) {
        if (--gateLength >= 0) {
          if (gateCountdown == 0 && gateKind == 1) {
            gate = 0;
            if (offset > (trackSegmentCount - gateLength - 10) * 13) {
              gateCountdown = trackSegmentCount;
              gate = -1;
            }
          } else {
            gate = gateKind;
          }
          if (gate != -1) {
            if (trackData[offset + 3] == 0) {
              trackData[offset + 3] = 1;
            } else {
              trackData[offset + 3] = 0;
            }
          }
        } else {
          gateCountdown = 10 + gameEngine.random(trackSegmentCount / 4);
          gateLength = 5 + gameEngine.random(10);
          gateKind = 1 + gameEngine.random(2);
        }
      }
      int decorKinds = 6;
      // Segment 0 always gets gate 3, drawn as the checkered start bar.
      if (seg == 0) {
        gate = 3;
      }
      trackData[offset + 5] = (byte) gate;
      // Each side gets a decoration on a roll below 70 of 256, only on segments without a gate. A
      // repeat of that side's last decoration is bumped to the next index, wrapping to 0.
      if (gameEngine.random(256) < 70 && gate == -1) {
        int decor = gameEngine.random(decorKinds);
        if (decor == lastLeftDecor && ++decor >= decorKinds) {
          decor = 0;
        }
        trackData[offset + 6] = (byte) decor;
        lastLeftDecor = decor;
      } else {
        trackData[offset + 6] = -1;
      }
      if (gameEngine.random(256) < 70 && gate == -1) {
        int decor = gameEngine.random(decorKinds);
        if (decor == lastRightDecor && ++decor >= decorKinds) {
          decor = 0;
        }
        trackData[offset + 7] = (byte) decor;
        lastRightDecor = decor;
      } else {
        trackData[offset + 7] = -1;
      }
      // Pickup chance out of 256 is 30, or 60 in mode 2. The first and last 10 segments get none,
      // and segment 1 never gets one.
      int pickupChance = 30;
      if (raceMode == 2) {
        pickupChance = 60;
      }
      if (seg < 10 || seg >= trackSegmentCount - 10) {
        pickupChance = -1;
      }
      if (gameEngine.random(256) < pickupChance && seg != 1) {
        // By roll: below 28 gives kind 0, 28 to 47 kind 3, 48 to 69 kind 2, 70 to 91 kind 1, and
        // otherwise kind 4. Mode 2 turns kind 2 into 4, and extra rolls in modes 1, 3, 15, 5 and 6
        // force kinds 2, 1, 1, 1 and 0.
        int roll = gameEngine.random(100);
        int pickup;
        if (roll < 28) {
          pickup = 0;
        } else if (roll < 48) {
          pickup = 3;
        } else if (roll < 70) {
          pickup = 2;
        } else if (roll < 92) {
          pickup = 1;
        } else {
          pickup = 4;
        }
        if (raceMode == 2 && pickup == 2) {
          pickup = 4;
        }
        if (raceMode == 1 && gameEngine.random(100) < 15) {
          pickup = 2;
        }
        if (raceMode == 3 && gameEngine.random(100) < 40) {
          pickup = 1;
        }
        if (raceMode == 15 && gameEngine.random(100) < 60) {
          pickup = 1;
        }
        if (raceMode == 5 && gameEngine.random(100) < 50) {
          pickup = 1;
        }
        if (raceMode == 6 && gameEngine.random(100) < 50) {
          pickup = 0;
        }
        trackData[offset + 8] = (byte) pickup;
        // Byte 9 is the pickup's lane slot, 0 at the left edge.
        trackData[offset + 9] = (byte) gameEngine.random(127);
      } else {
        trackData[offset + 8] = -1;
      }
      // Byte 11 holds a hazard dropped later by powerup kind 5; there is none at generation.
      trackData[offset + 11] = -1;
      // Byte 12 marks a raised segment: its pickup is drawn higher and can only be taken while
      // airborne, and the AI jumps for it.
      if (gameEngine.random(100) < 30 && seg != 1 && gate == -1) {
        trackData[offset + 12] = 1;
      } else {
        trackData[offset + 12] = 0;
      }
      // Modes 11, 9 and 12 replace the pickups outside the first and last 10 segments: mode 11
      // places raised kind-5 pickups, mode 9 places kind 6, and mode 12 places kind 4 on every
      // fourth segment.
      if (raceMode == 11 && pickupChance != -1) {
        if (gameEngine.random(100) < 20 && seg != 1 && gate == -1) {
          trackData[offset + 9] = (byte) gameEngine.random(127);
          trackData[offset + 8] = 5;
          trackData[offset + 12] = 1;
        } else {
          trackData[offset + 12] = 0;
          trackData[offset + 8] = -1;
        }
      }
      if (raceMode == 9 && pickupChance != -1) {
        if (gameEngine.random(100) < 10 && seg != 1 && gate == -1) {
          trackData[offset + 9] = (byte) gameEngine.random(127);
          trackData[offset + 8] = 6;
        } else {
          trackData[offset + 8] = -1;
        }
        trackData[offset + 12] = 0;
      }
      if (raceMode == 12 && pickupChance != -1) {
        if (gameEngine.random(100) < 40 && (seg & 3) == 0) {
          trackData[offset + 9] = (byte) gameEngine.random(127);
          trackData[offset + 8] = 4;
        } else {
          trackData[offset + 8] = -1;
        }
        trackData[offset + 12] = 0;
      }
      offset += 13;
    }
    // smooth the curvature over neighbouring segments
    int passes = 3;
    // Each pass sets turn = (3 × current + previous + next) / 5 around the loop, with previous
    // taken before it was smoothed. A lone turn of 10 between zeros becomes 6 with 2 on each side,
    // and because the weights sum to 5 a steady curve is unchanged.
    int dataLength = 13 * trackSegmentCount;
    for (int pass = 0; pass < passes; pass++) {
      int pos = 0;
      // Starting from the last segment smooths the first segment across the lap seam.
      byte previous = trackData[dataLength - 13 + 0];
      for (int seg = 0; seg < trackSegmentCount; seg++) {
        byte current = trackData[pos + 0];
        int next = pos + 13;
        if (next >= dataLength) {
          next -= dataLength;
        }
        int smoothed = (current * 3 + previous + trackData[next + 0]) / 5;
        trackData[pos + 0] = (byte) smoothed;
        previous = current;
        pos += 13;
      }
    }
  }

  /**
   * Sizes the ground texture for road rows up to strideWidth pixels wide. With 640 for both
   * arguments, groundWidth is 648, groundHeight 656, groundWidthMin -8 and groundWidthMax 647.
   */
  private void allocateGround(int layerCount, int strideWidth, int rowHeight) {
    groundLayerCount = layerCount;
    groundWidth = (strideWidth / 8 + 1) * 8;
    groundHeight = (rowHeight / 16 + 1) * 8 * 2;
    groundWidthMin = groundWidth - groundHeight;
    groundWidthMax = groundWidth - 1;
    groundColors = new int[groundLayerCount][groundHeight];
    System.out.println(new StringBuffer().append("groundHeight: ").append(groundHeight).toString());
    System.out.println(new StringBuffer().append("groundWidthMin: ").append(groundWidthMin).toString());
    System.out.println(new StringBuffer().append("groundWidthMax: ").append(groundWidthMax).toString());
    groundStrips = new Image[groundLayerCount][8];
  }

  /**
   * Builds ground layer `layer` from the data named prefix + layer: a fog gradient in groundColors
   * and eight strip images that form a trapezoid texture. Row r of the texture is groundWidthMin +
   * 2 + 2r pixels wide and shows the whole colour row squeezed to that width; draw later picks the
   * row whose width matches each road row.
   */
  private void renderGroundStrip(String prefix, int layer) {
    int[] rowColors = new int[groundWidth];
    int[] red = new int[groundWidth];
    int[] green = new int[groundWidth];
    int[] blue = new int[groundWidth];
    int[] blurRed = new int[groundWidth];
    int[] blurGreen = new int[groundWidth];
    int[] blurBlue = new int[groundWidth];
    int index = layer;
    // A layer outside 0..groundLayerCount - 1 produces nothing.
    if (index >= 0 && index < groundLayerCount) {
      String name = new StringBuffer().append(prefix).append(Integer.toString(index)).toString();
      DataReader reader = gameEngine.openData(name);
      // Layout: background colour, four fog colours, two split percentages, base red, green and
      // blue, a noise range, then optional bands (from %, to %, two colours) ending at -1 or at
      // the end of the data.
      int background = reader.readValue();
      int fade0 = reader.readValue();
      int fade1 = reader.readValue();
      int fade2 = reader.readValue();
      int fade3 = reader.readValue();
      // The fog runs fade0 to fade1 up to split1, fade1 to fade2 up to split2 and fade2 to fade3
      // to the end; split2 is measured from the far end.
      int split1 = groundHeight * reader.readByte() / 100;
      int split2 = groundHeight - groundHeight * reader.readByte() / 100;
      fillGradient(groundColors[index], 0, split1, fade0, fade1);
      fillGradient(groundColors[index], split1, split2, fade1, fade2);
      fillGradient(groundColors[index], split2, groundHeight, fade2, fade3);
      int baseRed = reader.readCount();
      int baseGreen = reader.readCount();
      int baseBlue = reader.readCount();
      int noise = reader.readCount();
      int[] fadeAlpha = new int[groundHeight];
      int[] fadeRed = new int[groundHeight];
      int[] fadeGreen = new int[groundHeight];
      int[] fadeBlue = new int[groundHeight];
      for (int fadeIndex = 0; fadeIndex < groundHeight; fadeIndex++) {
        int color = groundColors[index][fadeIndex];
        fadeAlpha[fadeIndex] = color >> 24 & 0xff;
        fadeRed[fadeIndex] = color >> 16 & 0xff;
        fadeGreen[fadeIndex] = color >> 8 & 0xff;
        fadeBlue[fadeIndex] = color & 0xff;
      }
      // Eight strips of stripHeight rows cover groundHeight / 2 rows. Strip k is (k + 1) ×
      // widthStep + excess wide, enough for its widest row. For 648 × 656 this gives stripHeight
      // 41, excess 0 and widths 81 to 648.
      int halfHeight = groundHeight >> 1;
      int stripHeight = groundHeight / 8 >> 1;
      int usableWidth = groundWidth;
      int excess = groundWidth - groundHeight;
      if (excess > 0) {
        usableWidth -= excess;
      } else {
        excess = 0;
      }
      int widthStep = usableWidth / 8;
      int stripWidth = widthStep + excess;
      int pixelTotal = 0;
      for (int strip = 0; strip < 8; strip++) {
        pixelTotal += stripWidth * stripHeight;
        Image image = gameEngine.createImage(stripWidth, stripHeight,
            new StringBuffer().append("GR").append(index).append("S").append(strip).toString());
        groundStrips[index][strip] = image;
        Graphics stripGraphics = image.getGraphics();
        stripGraphics.setClip(0, 0, image.getWidth(), image.getHeight());
        stripGraphics.setColor(background);
        stripGraphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        stripWidth += widthStep;
      }
      System.out.println(new StringBuffer().append("total: ").append(groundWidth * groundHeight).append("  actual: ")
          .append(pixelTotal).append("  saved: ").append(groundWidth * groundHeight - pixelTotal).toString());
      // Fills the colour row with 100 short gradients between jittered shades of the base colour,
      // one percent of the width each.
      int prevColor = 0;
      int step = 1;
      for (int pct = 0; pct < 100; pct += step) {
        int jitter = gameEngine.random(noise);
        int r = baseRed + jitter;
        int g = baseGreen + jitter;
        int b = baseBlue + jitter;
        if (r < 0) {
          r = 0;
        }
        if (g < 0) {
          g = 0;
        }
        if (b < 0) {
          b = 0;
        }
        if (r > 255) {
          r = 255;
        }
        if (g > 255) {
          g = 255;
        }
        if (b > 255) {
          b = 255;
        }
        int color = r << 16 | g << 8 | b;
        if (pct == 0) {
          prevColor = color;
        }
        fillGradient(rowColors, pct * groundWidth / 100, (pct + step) * groundWidth / 100, prevColor, color);
        prevColor = color;
      }
      // Optional bands then overwrite parts of the row with their own gradients.
      while (reader.position() < reader.length()) {
        byte from = reader.readByte();
        if (from == -1) {
          break;
        }
        byte to = reader.readByte();
        fillGradient(rowColors, from * groundWidth / 100, to * groundWidth / 100, reader.readValue(), reader.readValue());
      }
      for (int col = 0; col < groundWidth; col++) {
        int color = rowColors[col];
        red[col] = color >> 16 & 0xff;
        green[col] = color >> 8 & 0xff;
        blue[col] = color & 0xff;
      }
      // Rows are written from halfHeight - 1 upward, each 2 pixels narrower, until the width drops
      // to 1 or row 0 is reached. At 648 wide the loop stops after row 4, and rows 0 to 3 keep the
      // background.
      int width = groundWidth;
      int lastColumn = groundWidth - 1;
      int blurInterval = halfHeight / 12;
      int blurCounter = blurInterval;
      int currentStrip = 7;
      int stripTop = stripHeight * currentStrip;
      // Writing starts in the last strip, which holds the widest rows.
      Graphics graphics = groundStrips[index][currentStrip].getGraphics();
      int row = halfHeight - 1;
      for (; row >= 0 && width > 1; width -= 2, row--) {
        int rowStrip = row / stripHeight;
        if (rowStrip != currentStrip) {
          currentStrip = rowStrip;
          stripTop = stripHeight * currentStrip;
          System.out.println(new StringBuffer().append("txtHeightDelta: ").append(stripTop).toString());
          graphics = groundStrips[index][currentStrip].getGraphics();
        }
        // Every halfHeight / 12 rows, each inner pixel of the colour row is replaced by the mean
        // of its two neighbours, so narrower rows get smoother.
        if (++blurCounter >= blurInterval) {
          blurCounter = 0;
          for (int col = 1; col < groundWidth - 1; col++) {
            blurRed[col] = red[col - 1] + red[col + 1] >> 1;
            blurGreen[col] = green[col - 1] + green[col + 1] >> 1;
            blurBlue[col] = blue[col - 1] + blue[col + 1] >> 1;
          }
          for (int col = 1; col < groundWidth - 1; col++) {
            red[col] = blurRed[col];
            green[col] = blurGreen[col];
            blue[col] = blurBlue[col];
          }
        }
        int sourceX = 0;
        // A 16.16 step stretches the full colour row across width pixels. Fog comes from
        // groundColors at row × 2, which equals width - groundWidthMin - 2 for this row.
        int sourceStep = (groundWidth << 16) / (width - 1);
        int fadeRow = row << 1;
        if (fadeRow < 0) {
          fadeRow = 0;
        }
        if (fadeRow >= fadeAlpha.length) {
          fadeRow = fadeAlpha.length - 1;
        }
        int alpha = fadeAlpha[fadeRow];
        int targetRed = fadeRed[fadeRow];
        int targetGreen = fadeGreen[fadeRow];
        int targetBlue = fadeBlue[fadeRow];
        for (int x = 0; x < width; x++) {
          int col = sourceX >> 16;
          if (col < 0) {
            col = 0;
          }
          if (col > lastColumn) {
            col = lastColumn;
          }
          int srcRed = red[col];
          int srcGreen = green[col];
          int srcBlue = blue[col];
          // Blends toward the fog colour by alpha / 256.
          int outRed = srcRed + ((targetRed - srcRed) * alpha >> 8);
          int outGreen = srcGreen + ((targetGreen - srcGreen) * alpha >> 8);
          int outBlue = srcBlue + ((targetBlue - srcBlue) * alpha >> 8);
          if (outRed < 0) {
            outRed = 0;
          }
          if (outGreen < 0) {
            outGreen = 0;
          }
          if (outBlue < 0) {
            outBlue = 0;
          }
          if (outRed > 255) {
            outRed = 255;
          }
          if (outGreen > 255) {
            outGreen = 255;
          }
          if (outBlue > 255) {
            outBlue = 255;
          }
          graphics.setColor(outRed << 16 | outGreen << 8 | outBlue);
          // One pixel per fillRect, placed relative to the strip's first row.
          graphics.fillRect(x, row - stripTop, 1, 1);
          sourceX += sourceStep;
        }
      }
    }
  }

  /**
   * Writes a linear ARGB gradient into target[from..to - 1], skipping indices outside the array.
   * Channels are held as 8.8 fixed point with a truncated step, and the end colour is not written:
   * 0 to red 255 over 3 entries gives 0, 85 and 170. to must differ from from, since the length
   * divides.
   */
  private void fillGradient(int[] target, int from, int to, int startColor, int endColor) {
    // Masking before the shift keeps sign extension out of alpha: an alpha of 0x80 gives 0x8000.
    int alpha = (startColor & ~0xffffff) >> 16 & 0xff00;
    int red = (startColor & 0xff0000) >> 8;
    int green = startColor & 0xff00;
    int blue = (startColor & 0xff) << 8;
    int endAlpha = (endColor & ~0xffffff) >> 16 & 0xff00;
    int endRed = (endColor & 0xff0000) >> 8;
    int endGreen = endColor & 0xff00;
    int endBlue = (endColor & 0xff) << 8;
    int deltaAlpha = endAlpha - alpha;
    int deltaRed = endRed - red;
    int deltaGreen = endGreen - green;
    int deltaBlue = endBlue - blue;
    int length = to - from;
    int stepAlpha = deltaAlpha / length;
    int stepRed = deltaRed / length;
    int stepGreen = deltaGreen / length;
    int stepBlue = deltaBlue / length;
    for (; from < to; from++) {
      int color = (alpha >> 8 & 0xff) << 24 | (red >> 8 & 0xff) << 16 | (green >> 8 & 0xff) << 8 | blue >> 8 & 0xff;
      if (from >= 0 && from < target.length) {
        target[from] = color;
      }
      alpha += stepAlpha;
      red += stepRed;
      green += stepGreen;
      blue += stepBlue;
    }
  }

  /**
   * Advances one motion body by a frame and stores the result in body[0], with the rate in
   * body[5]. Mode 0 (forward): accelerate toward body[3] + extraMax, brake at 3 × body[2], coast
   * at body[2] unless hold, add the speed to the position, wrap at limit and return true on a
   * wrap. Mode 1 (sideways): steer by ±body[1] up to ±body[3], ease back by body[2], add drift,
   * clamp to ±limit and return true when clamped.
   */
  private boolean stepMotion(int[] body, int mode, boolean increase, boolean decrease, boolean hold, int limit, int drift, int extraMax) {
    int value = body[5];
    boolean reachedLimit = false;
    if (mode == 0) {
      if (increase) {
        value += body[1];
        int max = body[3];
        // The cap applies only on frames that accelerate, so speed left over from a boost decays
        // at the coast rate while the racer is not accelerating.
        if (extraMax != 0) {
          max += extraMax;
        }
        if (value > max) {
          value = max;
        }
      } else {
        if (!decrease) {
          if (!hold) {
            value -= body[2];
          }
        } else {
          value -= body[2] * 3;
        }
        if (value < 0) {
          value = 0;
        }
      }
      body[5] = value;
      value += body[0];
      // A wrap subtracts limit once, so speed must stay below one lap per frame.
      if (value >= limit) {
        reachedLimit = true;
        value -= limit;
      }
    } else if (mode == 1) {
      if (increase) {
        value += body[1];
        int max = body[3];
        if (value > max) {
          value = max;
        }
      } else if (decrease) {
        value -= body[1];
        int min = -body[3];
        if (value < min) {
          value = min;
        }
      } else if (value > 0) {
        value -= body[2];
        if (value < 0) {
          value = 0;
        }
      } else if (value < 0) {
        value += body[2];
        if (value > 0) {
          value = 0;
        }
      }
      body[5] = value;
      value = value + body[0] + drift;
      if (value >= limit) {
        reachedLimit = true;
        value = limit;
      }
      if (value <= -limit) {
        reachedLimit = true;
        value = -limit;
      }
    } else if (mode == 2) {
      // Mode 2 adds body[1] to the phase each frame and sets height = Game.sin(phase >> 8) ×
      // body[2] >> 7 while the phase is below 46080. increase starts a new arc from twice the
      // previous step (0 on the first jump) and stores drift as the step and limit as the
      // amplitude. At full speed a step of 1536 adds 6 per frame, about 30 frames to reach 180; at
      // rest 2304 needs 20.
      int angle;
      if (increase) {
        angle = body[1] << 1;
        body[1] = drift;
        body[2] = limit;
      } else {
        angle = value + body[1];
      }
      body[5] = angle;
      if (angle < 46080) {
        value = Game.sin(angle >> 8) * body[2] >> 7;
      } else {
        value = 0;
      }
    }
    body[0] = value;
    return reachedLimit;
  }

  /**
   * Query codes: 0 player index, 1 lap, 2 rank, 3 speed >> 5 (5376 gives 168), 4 score, 5 boost
   * frames, 6 health, 7 held powerup or -1, 8 and 11 item count, 9 powerups collected, 10 percent
   * of frames on the left half, 12 (mode 16 only) 1 when speed is outside the band, 20 racers
   * alive. Other codes return 0.
   */
  public int getRacerStat(int query, int racer) {
    int result = 0;
    if (query == 0) {
      result = playerIndex;
    }
    if (query == 1) {
      result = racerLap[racer];
    }
    if (query == 2) {
      result = racerRank[racer];
    }
    if (query == 3) {
      result = racerState[racer][5] >> 5;
    }
    if (query == 4) {
      result = racerScore[racer];
    }
    if (query == 5) {
      result = racerSpeedBoostTimer[racer];
    }
    if (query == 6) {
      result = racerHealth[racer];
    }
    if (query == 7) {
      if (hasPowerup[racer]) {
        result = powerupKind[racer];
        // After firing, -1 is returned whenever timer & 7 is below 4, which is four frames of
        // every eight.
        if (powerupTimer[racer] < 0 && (powerupTimer[racer] & 7) < 4) {
          result = -1;
        }
      } else {
        result = -1;
      }
    }
    if (query == 8) {
      result = racerItemCount[racer];
    }
    if (query == 11) {
      result = racerItemCount[racer];
    }
    if (query == 9) {
      result = racerPowerupCount[racer];
    }
    if (query == 10) {
      if (racerLeftSideFrames[racer] == 0) {
        result = 0;
      } else {
        // Example: 30 frames left and 70 right give 30.
        result = 100 * racerLeftSideFrames[racer] / (racerLeftSideFrames[racer] + racerRightSideFrames[racer]);
      }
    }
    if (query == 12 && raceMode == 16) {
      int speed = racerState[racer][5];
      if (speed < barrierMin || speed > barrierMax) {
        result = 1;
      }
    }
    if (query == 20) {
      result = activeRacers;
    }
    return result;
  }

  /**
   * Starts count particles at random spots within one particle sprite's width around (x, y) and
   * plays the crash sound. Only detail levels 0 to 3 (size 0 or 1) at positive coordinates
   * qualify, and the return value says whether anything spawned. Start frames of 1 - random(2 ×
   * count) stagger when each particle appears.
   */
  private boolean spawnExplosion(int x, int y, int scale, int count) {
    int size = scale >> 1;
    if (size <= 1 && y > 0 && x > 0) {
      playSound(0);
      int extent = particleSprites[size].getFrameWidth(0);
      int left = x - (extent >> 1);
      int top = y - (extent >> 1);
      for (; count > 0; count--) {
        int px = left + gameEngine.random(extent);
        int py = top + gameEngine.random(extent);
        particleX[particleIndex] = px;
        particleY[particleIndex] = py;
        particleSize[particleIndex] = size;
        particleFrame[particleIndex] = 1 - gameEngine.random(count * 2);
        // The ring wraps, overwriting the oldest particles.
        particleIndex++;
        if (particleIndex >= particleCapacity) {
          particleIndex = 0;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Applies damage and returns true only when this hit kills. Mode 4 adds a quarter, and amounts
   * above 2 are then scaled by racerDamageScale / 256, so chip damage of 1 or 2 is never scaled. A
   * 20-point hit at scale 128 costs 10, or 12 in mode 4 (25 × 128 >> 8).
   */
  private boolean damageRacer(int racer, int amount) {
    if (eliminationMode) {
      amount += amount >> 2;
    }
    // Mode 15: each damage event costs the player one item (a 1-point hit only on every fourth
    // frame). If the kart was drawn, the loss shows as a kind-1 burst at the kart.
    if (raceMode == 15 && racer == playerIndex && (amount > 1 || amount == 1 && (frameCounter & 3) == 0) && racerItemCount[racer] > 0) {
      racerItemCount[racer]--;
      if (racerDrawX[racer] != -1) {
        spawnX[spawnHead] = racerDrawX[racer];
        spawnY[spawnHead] = racerDrawY[racer];
        spawnLod[spawnHead] = 1;
        spawnTypes[spawnHead] = 1;
        spawnTimers[spawnHead] = 0;
        spawnHead++;
        if (spawnHead >= spawnCapacity) {
          spawnHead = 0;
        }
      }
    }
    if (amount > 2) {
      amount = amount * racerDamageScale[racer] >> 8;
    }
    if (amount < 0) {
      amount = -amount;
    }
    if (amount == 0) {
      return false;
    }
    if (racerHealth[racer] > 100) {
      racerHealth[racer] = 100;
    }
    racerHealth[racer] -= amount;
    if (racerHealth[racer] > 100) {
      racerHealth[racer] = 100;
      return false;
    }
    // Shows the health bar for 40 frames.
    racerHitCooldown[racer] = 40;
    // Death: health pins to 0, activeRacers drops, the break-apart animation starts, and for the
    // player raceInfo.state becomes 3.
    if (racerHealth[racer] <= 0) {
      racerHealth[racer] = 0;
      activeRacers--;
      racerDeathTimer[racer] = 1;
      if (racerDrawLod[racer] != -1) {
        spawnExplosion(racerDrawX[racer], racerDrawY[racer], racerDrawLod[racer], 8);
      }
      if (racer == playerIndex) {
        gameEngine.raceInfo.state = 3;
        gameEngine.raceInfo.stateTimer = 0;
      }
      return true;
    }
    return false;
  }

  /**
   * Ages burst effects and particles, then moves rocks and missiles and resolves their hits.
   * Explosions use the screen positions draw cached per slice, found as the object's segment minus
   * the camera's segment; an object outside the 14 visible slices gets no explosion.
   */
  private void updateProjectiles(int roadHalfWidth, int trackLength) {
    for (int slot = 0; slot < spawnCapacity; slot++) {
      if (spawnTimers[slot] < 50) {
        spawnTimers[slot]++;
      }
    }
    for (int slot = 0; slot < sparkCount; slot++) {
      if (sparkAge[slot] < 50) {
        sparkAge[slot]++;
      }
    }
    for (int slot = 0; slot < particleCapacity; slot++) {
      // Particles advance every other frame and go idle after frame 3.
      if (particleFrame[slot] != -255 && (frameCounter & 1) == 0) {
        particleFrame[slot]++;
        if (particleFrame[slot] >= 4) {
          particleFrame[slot] = -255;
        }
      }
    }
    // Rocks move by (itemVx, itemVy) each frame, wrap around the lap and bounce off either road
    // edge.
    for (int item = 0; item < itemCapacity; item++) {
      if (itemTimer[item] > 0) {
        itemTimer[item]--;
        int x = itemX[item];
        int y = itemY[item];
        int newX = x + itemVx[item];
        int newY = y + itemVy[item];
        if (newY >= trackLength) {
          newY -= trackLength;
        }
        if (newY < 0) {
          newY += trackLength;
        }
        int segment = (newY >> 8) / segmentLength;
        itemTrackSeg[item] = segment * 13;
        if (newX > roadHalfWidth) {
          newX = roadHalfWidth;
          itemVx[item] = -itemVx[item];
        }
        if (newX < -roadHalfWidth) {
          newX = -roadHalfWidth;
          itemVx[item] = -itemVx[item];
        }
        itemX[item] = newX;
        itemY[item] = newY;
        // A rock hits a racer less than one segment behind it and within a fifth of the half width
        // (204) sideways. The hit quarters the racer's speed, costs 20 and removes the rock.
        int hitWidth = roadHalfWidth / 5;
        int hitLength = segmentLength << 8;
        for (int racer = 0; racer < racerCount; racer++) {
          if (racerJump[racer][0] <= 120 && racerHealth[racer] > 0 && racerStateFlag[racer] != 2 && racerShieldTimer[racer] <= 0) {
            // Only racers at height 120 or below, not finished and with racerShieldTimer at 0 or
            // below, can be hit.
            int ahead = newY - racerState[racer][0];
            if (ahead < hitLength && ahead > 0) {
              int side = racerPosition[racer][0] - newX;
              if (side < hitWidth && side > -hitWidth) {
                racerState[racer][5] >>= 2;
                damageRacer(racer, 20);
                itemTimer[item] = 0;
                int slot = segment - playerTrackPos / segmentLength;
                if (slot >= 0 && slot < itemScreenX.length) {
                  spawnExplosion(itemScreenX[slot], itemScreenY[slot], itemScale[slot], 3);
                }
              }
            }
          }
        }
      }
    }
    // Missiles advance missileSpeed per frame. Unguided ones drift sideways with the local curve
    // and burst on leaving the road; guided ones close half of their lateral gap to the target
    // each frame. Any missile bursts when its timer runs out.
    for (int missile = 0; missile < missileCapacity; missile++) {
      if (missileTimer[missile] > 0) {
        missileTimer[missile]--;
        int x = missileX[missile];
        int y = missileY[missile] + missileSpeed[missile];
        if (y >= trackLength) {
          y -= trackLength;
        }
        if (y < 0) {
          y += trackLength;
        }
        int segment = (y >> 8) / segmentLength;
        missileTrackSeg[missile] = segment * 13;
        int newX;
        if (missileTarget[missile] == -1) {
          int bend = (y >> 8) % segmentLength * trackData[missileTrackSeg[missile] + 0] / segmentLength;
          newX = x - Game.sin(bend) * missileSpeed[missile] / 128;
          missileX[missile] = newX;
        } else {
          newX = x + (racerPosition[missileTarget[missile]][0] - x >> 1);
          missileX[missile] = newX;
        }
        if (missileTarget[missile] == -1 && (newX > roadHalfWidth || newX < -roadHalfWidth) || missileTimer[missile] <= 0) {
          missileTimer[missile] = 0;
          int slot = segment - playerTrackPos / segmentLength;
          if (slot >= 0 && slot < missileScreenX.length) {
            spawnExplosion(missileScreenX[slot], missileScreenY[slot], missileScale[slot], 3);
          }
        } else {
          missileY[missile] = y;
          int hitWidth = roadHalfWidth / 4;
          if (missileTarget[missile] == -1) {
            hitWidth = roadHalfWidth / 3;
          }
          // Hits a racer up to two segments ahead of the missile and within a quarter (guided,
          // 256) or a third (unguided, 341) of the half width. The hit cuts speed to an eighth and
          // costs 60 unguided or 40 guided.
          int hitLength = segmentLength << 1 << 8;
          for (int racer = 0; racer < racerCount; racer++) {
            if (racerJump[racer][0] <= 120 && racerHealth[racer] > 0 && racerStateFlag[racer] != 2 && racerShieldTimer[racer] <= 0) {
              int ahead = racerState[racer][0] - y;
              if (ahead < hitLength && ahead > 0) {
                int side = racerPosition[racer][0] - newX;
                if (side < hitWidth && side > -hitWidth) {
                  racerState[racer][5] >>= 3;
                  if (missileTarget[missile] == -1) {
                    damageRacer(racer, 60);
                  } else {
                    damageRacer(racer, 40);
                  }
                  missileTimer[missile] = 0;
                  int slot = segment - playerTrackPos / segmentLength;
                  if (slot >= 0 && slot < missileScreenX.length) {
                    spawnExplosion(missileScreenX[slot], missileScreenY[slot], missileScale[slot], 3);
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Steps every living racer one frame: input from keys or AI, timers and lightning, top speed,
   * forward motion with laps and racer collisions, pickups and hazards, then jumping and steering.
   * While raceInfo.state is 2 it also ranks the racers. frozen turns all input off, as startRace
   * needs.
   */
  private void updateRacers(int roadHalfWidth, int trackLength, boolean frozen) {
    for (int racer = 0; racer < racerCount; racer++) {
      // The death animation counter runs from 1 to 50, then stops.
      if (racerDeathTimer[racer] > 0 && racerDeathTimer[racer] < 50) {
        racerDeathTimer[racer]++;
      }
      if (racerHealth[racer] > 0) {
        boolean coast = false;
        boolean accelerate;
        boolean brake;
        boolean jump;
        boolean fire;
        boolean steerLeft;
        boolean steerRight;
        if (!frozen && racerStateFlag[racer] != 2) {
          // While racerAutopilotTimer is positive the player falls through to the AI branch, so the
          // kart drives itself.
          if (racer == playerIndex && racerAutopilotTimer[racer] == 0) {
            accelerate = gameEngine.keyAccelerate;
            brake = gameEngine.keyBrake;
            if (raceMode == 16) {
              int speed = racerState[racer][5];
              if ((speed < barrierMin || speed > barrierMax) && (frameCounter & 3) == 0 && racerShieldTimer[racer] <= 0) {
                damageRacer(racer, 1);
              }
            } else if ((gameEngine.getOption(11) & 2) != 0) {
              if (!brake) {
                accelerate = true;
              } else {
                accelerate = false;
              }
            }
            jump = gameEngine.keyJump;
            fire = gameEngine.keyFire;
            // racerSteerSwapTimer swaps the player's left and right. Mode 7 swaps them again.
            if (racerSteerSwapTimer[racer] == 0) {
              steerLeft = gameEngine.keyLeft;
              steerRight = gameEngine.keyRight;
            } else {
              steerLeft = gameEngine.keyRight;
              steerRight = gameEngine.keyLeft;
            }
            if (raceMode == 7) {
              boolean swap = steerLeft;
              steerLeft = steerRight;
              steerRight = swap;
            }
          } else {
            // After each decision the cooldown is set to 8 - 6 × skill / 256 (5 at skill 128, 2 at
            // 256). The next decision comes when it drops below 0, 6 or 3 frames later.
            racerAiCooldown[racer]--;
            if (racerAiCooldown[racer] < 0) {
              int skill = racerSkill[racer];
              racerAiCooldown[racer] = 8 + (-6 * skill >> 8);
              boolean wantAccelerate = true;
              boolean wantBrake = false;
              boolean wantLeft = false;
              boolean wantRight = false;
              boolean wantJump = false;
              boolean wantFire = false;
              byte curve = trackData[racerTrackIndex[racer] + 0];
              int lane = racerPosition[racer][0];
              // On a straight the AI steers toward the centre when it is beyond 11/16 of the half
              // width (704) or on a random 20 in 100.
              if (curve == 0) {
                int drift = 0;
                if (lane > roadHalfWidth * 11 >> 4) {
                  drift = 1;
                }
                if (lane < -(roadHalfWidth * 11) >> 4) {
                  drift = 1;
                }
                if (gameEngine.random(100) < 20) {
                  drift = 1;
                }
                if (drift == 1) {
                  if (lane < 0) {
                    wantLeft = true;
                  } else {
                    wantRight = true;
                  }
                }
              } else {
                // On a bend it moves across until it is past a skill-scaled margin (512 at skill
                // 256), and it eases off above 50%, 70% or 90% of top speed for turn bytes beyond
                // 35, 20 or 8.
                int margin = (roadHalfWidth >> 1) * skill >> 8;
                if (curve > 0) {
                  if (lane > -margin) {
                    wantRight = true;
                  }
                } else if (lane < margin) {
                  wantLeft = true;
                }
                int sharpTurn = 35;
                int mediumTurn = 20;
                int gentleTurn = 8;
                int sharpScaled = sharpTurn * speedFactor;
                int mediumScaled = mediumTurn * speedFactor;
                int gentleScaled = gentleTurn * speedFactor;
                int sharpLimit = sharpScaled >> 8;
                int mediumLimit = mediumScaled >> 8;
                int gentleLimit = gentleScaled >> 8;
                if (Math.abs(curve) > 35) {
                  if (racerState[racer][5] > racerState[racer][3] * 5 / 10) {
                    wantAccelerate = false;
                  }
                } else if (Math.abs(curve) > 20) {
                  if (racerState[racer][5] > racerState[racer][3] * 7 / 10) {
                    wantAccelerate = false;
                  }
                } else if (Math.abs(curve) > 8 && racerState[racer][5] > racerState[racer][3] * 9 / 10) {
                  wantAccelerate = false;
                }
              }
              // Scans up to six segments from its own for the first uncollected pickup and steers
              // toward its slot, with a dead zone of 20. Kinds harmful in the current mode count
              // as kind 4 and are approached only when random(264) beats the skill. A raised
              // pickup in the next segment makes it jump.
              int scan = racerTrackIndex[racer];
              int dataEnd = trackSegmentCount * 13;
              int lookahead = 1;
              while (lookahead < 7) {
                byte pickup = trackData[scan + 8];
                if ((pickup & 0x80) != 0) {
                  scan += 13;
                  if (scan >= dataEnd) {
                    scan -= dataEnd;
                  }
                  lookahead++;
                  continue;
                }
                int kind = pickup & 0x7f;
                if (raceMode == 6 && kind == 0) {
                  kind = 4;
                }
                if (raceMode == 5 && kind == 1) {
                  kind = 4;
                }
                if (raceMode == 9 && kind == 6) {
                  kind = 4;
                }
                if (kind != 4 || gameEngine.random(264) > skill) {
                  int laneSlot = 62 - lane * 127 / (roadHalfWidth << 1);
                  int offsetToPickup = trackData[scan + 9] - laneSlot;
                  if (offsetToPickup > 20) {
                    wantRight = true;
                  } else if (offsetToPickup < -20) {
                    wantLeft = true;
                  }
                  if (lookahead == 2 && trackData[scan + 12] != 0) {
                    wantJump = true;
                  }
                }
                break;
              }
              // The AI jumps when another racer's lightning is active within two segments ahead.
              // It always checks while racerAutopilotTimer is positive, otherwise on a 30% roll.
              if (gameEngine.random(100) < 30 || racerAutopilotTimer[racer] > 0) {
                int ownPos = racerState[racer][0];
                int range = segmentLength << 9;
                for (int other = 0; other < racerCount; other++) {
                  if (other != racer && racerHealth[other] > 0 && racerStateFlag[other] != 2 && racerLightningTimer[other] > 0) {
                    int gap = racerState[other][0] - ownPos;
                    if (gap > 0 && gap < range && !racerAiJump[racer]) {
                      wantJump = true;
                    }
                  }
                }
              }
              // No steering for the first 10 + 8 × racer ticks of raceInfo.stateTimer, so the grid
              // spreads out in turn.
              if (gameEngine.raceInfo.stateTimer < 10 + racer * 8) {
                wantLeft = false;
                wantRight = false;
              }
              // With the powerup ready, on a 20 in 100 roll: kinds 0 and 1 fire at once, 2 and 3
              // when a rival is up to 16 segments ahead, 5 and 7 when one is up to 16 behind, and
              // 6 in either case. Other kinds are not fired by this branch.
              if (gameEngine.random(100) < 20 && powerupTimer[racer] == 0) {
                int usage = -1;
                if (powerupKind[racer] == 0) {
                  usage = 0;
                }
                if (powerupKind[racer] == 1) {
                  usage = 0;
                }
                if (powerupKind[racer] == 2) {
                  usage = 1;
                }
                if (powerupKind[racer] == 3) {
                  usage = 1;
                }
                if (powerupKind[racer] == 5) {
                  usage = 2;
                }
                if (powerupKind[racer] == 6) {
                  usage = 3;
                }
                if (powerupKind[racer] == 7) {
                  usage = 2;
                }
                if (usage != -1) {
                  if (usage == 0) {
                    wantFire = true;
                  } else {
                    int range = segmentLength << 12;
                    int ownPos = racerState[racer][0];
                    for (int other = 0; other < racerCount; other++) {
                      if (other != racer && racerHealth[other] > 0 && racerStateFlag[other] != 2) {
                        int gap = racerState[other][0] - ownPos;
                        if (gap > 0 && gap < range && (usage == 1 || usage == 3)) {
                          wantFire = true;
                          break;
                        }
                        if (gap <= 0 && gap > -range && (usage == 2 || usage == 3)) {
                          wantFire = true;
                          break;
                        }
                      }
                    }
                  }
                }
              }
              racerAiAccelerate[racer] = wantAccelerate;
              racerAiBrake[racer] = wantBrake;
              racerAiLeft[racer] = wantLeft;
              racerAiRight[racer] = wantRight;
              racerAiJump[racer] = wantJump;
              racerAiUseItem[racer] = wantFire;
            }
            // Between decisions the latched choices repeat every frame.
            accelerate = racerAiAccelerate[racer];
            brake = racerAiBrake[racer];
            steerLeft = racerAiLeft[racer];
            steerRight = racerAiRight[racer];
            jump = racerAiJump[racer];
            fire = racerAiUseItem[racer];
          }
        } else {
          accelerate = false;
          brake = false;
          steerLeft = false;
          steerRight = false;
          jump = false;
          fire = false;
        }
        boolean speedUp = false;
        boolean slowDown = false;
        // Only state 0 may accelerate or brake; the other states coast.
        if (racerStateFlag[racer] == 0) {
          if (accelerate) {
            speedUp = true;
          } else if (brake) {
            slowDown = true;
          }
        }
        if (racerStateFlag[racer] != 2) {
          // Mode 14 gives each AI racer a random 5-in-100 chance per frame to start lightning,
          // once raceInfo.stateTimer has passed 30.
          if (raceMode == 14 && racer != playerIndex && gameEngine.raceInfo.state == 2 && gameEngine.raceInfo.stateTimer > 30 && gameEngine.random(100) < 5
              && racerLightningTimer[racer] == 0) {
            racerLightningTimer[racer] = 200;
          }
          if (racerLightningTimer[racer] > 0) {
            // This floor keeps an AI's mode-14 lightning from counting below 99, so it stays
            // active until that racer finishes.
            if (raceMode == 14 && racer != playerIndex && racerLightningTimer[racer] < 100) {
              racerLightningTimer[racer] = 100;
            }
            racerLightningTimer[racer]--;
            int ownPos = racerState[racer][0];
            int range = segmentLength << 8;
            // Active lightning hits every grounded, unshielded racer up to one segment ahead. The
            // target stops dead, loses 30 health, and gets 50 frames of racerShieldTimer, which
            // makes it immune to more hits.
            for (int other = 0; other < racerCount; other++) {
              if (other != racer && racerHealth[other] > 0 && racerStateFlag[other] != 2 && racerJump[other][0] <= 120 && racerShieldTimer[other] <= 0) {
                int gap = racerState[other][0] - ownPos;
                if (gap < range && gap > 0) {
                  racerShieldTimer[other] = 50;
                  racerState[other][5] = 0;
                  damageRacer(other, 30);
                }
              }
            }
          }
          if (racerSteerSwapTimer[racer] > 0) {
            racerSteerSwapTimer[racer]--;
          }
          if (racerShieldTimer[racer] > 0) {
            racerShieldTimer[racer]--;
          }
          if (racerAutopilotTimer[racer] > 0) {
            racerAutopilotTimer[racer]--;
          }
          if (racerHitCooldown[racer] > 0) {
            racerHitCooldown[racer]--;
          }
        }
        // A boost raises the allowed speed by 40% of top speed.
        int boostExtra = 0;
        if (racerSpeedBoostTimer[racer] > 0) {
          boostExtra = racerState[racer][3] * 4 / 10;
          racerSpeedBoostTimer[racer]--;
          if (racer == playerIndex && racerDrawLod[racer] != -1 && racerJump[racer][0] <= 0 && racerState[racer][5] > racerState[racer][3] >> 1) {
            gameEngine.addBoostEffect(racerDrawX[racer] + kartSprites[racer][0].getFrameWidth(0) / 2, racerDrawY[racer] + 3 * kartSprites[racer][0].getFrameHeight(0) / 4, viewWidth << 4,
                (viewHeight << 2) * racerState[racer][5] / racerState[racer][3]);
          }
        }
        // AI top speed is 70% when health is 30 or less, plus speedFactor/1024 when the racer is
        // behind the player, then adds rankGap × top / racerCount × 4/10. Example: top 5000,
        // speedFactor 256, 8 racers, 3 places behind gives 6250 + 937 = 7187. AI racers ahead of
        // the player get slower instead.
        if (racer != playerIndex) {
          int top = racerState[racer][4];
          if (racerHealth[racer] <= 30) {
            top = top * 70 / 100;
          }
          int rankGap = racerRank[racer] - racerRank[playerIndex];
          if (rankGap > 0) {
            top += speedFactor * top >> 10;
          }
          int adjusted = top + rankGap * top / racerCount * 4 / 10;
          racerState[racer][3] = adjusted;
        } else {
          int top = racerState[racer][4];
          if (racerHealth[racer] <= 30) {
            top = top * 70 / 100;
          }
          racerState[racer][3] = top;
        }
        int oldPos = racerState[racer][0];
        // stepMotion returns true when the racer crosses the lap line.
        if (stepMotion(racerState[racer], 0, speedUp, slowDown, coast, trackLength, 0, boostExtra)) {
          // On crossing: in mode 4 the last of several living racers is eliminated, with state 3
          // for the player and a kill for AI racers. Otherwise the lap count rises up to lapLimit,
          // and the crossing after that finishes the racer; a finishing player sets raceInfo.state
          // to 4.
          if (raceMode == 4 && racerRank[racer] == activeRacers && activeRacers > 1) {
            if (racer == playerIndex) {
              gameEngine.raceInfo.state = 3;
              gameEngine.raceInfo.stateTimer = 0;
            } else {
              damageRacer(racer, 10000);
            }
          } else if (racerLap[racer] < lapLimit) {
            racerLap[racer]++;
          } else {
            racerStateFlag[racer] = 2;
            racerLightningTimer[racer] = 0;
            if (racer == playerIndex) {
              gameEngine.raceInfo.state = 4;
              gameEngine.raceInfo.stateTimer = 0;
              racerSteerSwapTimer[racer] = 0;
              racerShieldTimer[racer] = 0;
              racerAutopilotTimer[racer] = 0;
              racerHitCooldown[racer] = 40;
            }
          }
        } else if (racerState[racer][5] > 0 && racerStateFlag[racer] != 2) {
          // Collision with another racer in the same height band (both at or below 120, or both
          // above). The other racer must be within an eighth of the half width if it is the
          // player, or a tenth otherwise, and up to one segment past this racer's position before
          // the move.
          int range = segmentLength << 8;
          int ownLane = racerPosition[racer][0];
          int ownHeight = racerJump[racer][0];
          int newPos = racerState[racer][0];
          for (int other = 0; other < racerCount; other++) {
            if (other != racer && racerHealth[other] > 0 && racerStateFlag[other] != 2) {
              int sameLevel = 0;
              if (ownHeight <= 120 && racerJump[other][0] <= 120) {
                sameLevel = 1;
              }
              if (ownHeight > 120 && racerJump[other][0] > 120) {
                sameLevel = 1;
              }
              if (sameLevel == 1) {
                int laneGap = Math.abs(racerPosition[other][0] - ownLane);
                int hitWidth;
                if (other == playerIndex) {
                  hitWidth = roadHalfWidth / 8;
                } else {
                  hitWidth = roadHalfWidth / 10;
                }
                if (laneGap <= hitWidth) {
                  int gap = racerState[other][0] - oldPos;
                  if (gap >= 0 && gap <= range && gap >= racerState[other][0] - newPos) {
                    if (racer == playerIndex || other == playerIndex) {
                      playSound(1);
                    }
                    // A boosted racer rams through: the other racer drops to 7/16 of the rammer's
                    // speed and takes 1 unless shielded.
                    if (racerSpeedBoostTimer[racer] > 0) {
                      if (racer == playerIndex) {
                        gameEngine.raceInfo.flashTimer = 20;
                      }
                      if (racerShieldTimer[other] <= 0) {
                        damageRacer(other, 1);
                      }
                      racerState[other][5] = racerState[racer][5] * 7 >> 4;
                      break;
                    }
                    // Otherwise this racer is set half a segment behind the other at 7/16 of its
                    // speed and takes 1 if unshielded and not slower. The other racer gains its
                    // acceleration in speed, kept below its top.
                    int pushedPos = racerState[other][0] - (range >> 1);
                    if (pushedPos < 0) {
                      pushedPos = 0;
                    }
                    racerState[racer][0] = pushedPos;
                    racerState[racer][5] = racerState[racer][5] * 7 >> 4;
                    if (racerShieldTimer[racer] <= 0 && racerState[racer][5] - racerState[other][5] >= 0) {
                      damageRacer(racer, 1);
                    }
                    int pushedSpeed = racerState[other][5] + racerState[other][1];
                    int otherTop = racerState[other][3];
                    if (pushedSpeed >= otherTop) {
                      pushedSpeed = otherTop - 1;
                    }
                    racerState[other][5] = pushedSpeed;
                    break;
                  }
                }
              }
            }
          }
        }
        // Segment and position within it for pickups, curvature and the AI.
        int distance = racerState[racer][0] >> 8;
        int segmentPos = distance % segmentLength;
        int segment = distance / segmentLength;
        int dataOffset = segment * 13;
        racerTrackIndex[racer] = dataOffset;
        if (racerStateFlag[racer] != 2) {
          if (hasPowerup[racer]) {
            // While the timer is positive it ticks down every delay frames and rerolls the kind on
            // each tick. delay is 1 above 11, 2 from 11 to 8, 3 at 7 and 6, and 4 from 5 to 1, so
            // the roulette slows near the end.
            if (powerupTimer[racer] > 0) {
              int delay = 1;
              if (powerupTimer[racer] < 12) {
                delay++;
              }
              if (powerupTimer[racer] < 8) {
                delay++;
              }
              if (powerupTimer[racer] < 6) {
                delay++;
              }
              if (frameCounter % delay == 0) {
                powerupTimer[racer]--;
                powerupKind[racer] = gameEngine.random(10);
              }
            } else if (powerupTimer[racer] == 0) {
              // Firing sets the timer to -1 and applies the held kind.
              if (fire) {
                powerupTimer[racer] = -1;
                if (racer == playerIndex) {
                  playSound(3);
                }
                // Kind 0 gives 120 frames of boost.
                if (powerupKind[racer] == 0) {
                  racerSpeedBoostTimer[racer] = 120;
                  if (racer == playerIndex) {
                    gameEngine.raceInfo.flashTimer = 20;
                  }
                }
                // Kind 8 swaps the firer's own steering for 200 frames, or cancels a swap already
                // running.
                if (powerupKind[racer] == 8) {
                  if (racerSteerSwapTimer[racer] == 0) {
                    racerSteerSwapTimer[racer] += 200;
                  } else {
                    racerSteerSwapTimer[racer] = 0;
                  }
                }
                if (powerupKind[racer] == 1) {
                  // Kind 1 adds 300 frames of racerShieldTimer. That timer makes projectiles,
                  // lightning and obstacles pass without damage, and the kart blinks while it
                  // runs.
                  racerShieldTimer[racer] += 300;
                  if (racer == playerIndex) {
                    gameEngine.raceInfo.flashTimer = 20;
                  }
                }
                if (powerupKind[racer] == 9) {
                  // Kind 9 gives 300 frames of autopilot (racerAutopilotTimer) together with the same
                  // immunity.
                  racerAutopilotTimer[racer] = 300;
                  racerShieldTimer[racer] = 300;
                  if (racer == playerIndex) {
                    gameEngine.raceInfo.flashTimer = 20;
                  }
                }
                // Kind 5 drops a hazard at the racer's lane slot into the segment behind it (byte
                // 11), wrapping from segment 0 to the last segment.
                if (powerupKind[racer] == 5) {
                  int laneSlot = 62 - racerPosition[racer][0] * 127 / (roadHalfWidth << 1);
                  if (laneSlot < 0) {
                    laneSlot = 0;
                  }
                  if (laneSlot > 127) {
                    laneSlot = 127;
                  }
                  int prevSegment = segment - 1;
                  if (prevSegment < 0) {
                    prevSegment = trackSegmentCount - 1;
                  }
                  trackData[prevSegment * 13 + 11] = (byte) laneSlot;
                }
                if (powerupKind[racer] == 4) {
                  // Kind 4 starts a wave along the road. wavePhase climbs from -360 by 32 per
                  // frame, and draw() raises the road where its phase lies between 0 and 360.
                  waveActive = true;
                  wavePhase = -360;
                  if (racer == playerIndex) {
                    gameEngine.raceInfo.flashTimer = 20;
                  }
                }
                // Kind 6 starts 200 frames of lightning.
                if (powerupKind[racer] == 6) {
                  racerLightningTimer[racer] = 200;
                  if (racer == playerIndex) {
                    gameEngine.raceInfo.flashTimer = 20;
                  }
                }
                // Kind 7 drops a rock 8 units behind the racer. The rock moves 34 per frame
                // sideways in a random direction and 2 units (512) per frame backward, for 400
                // frames.
                if (powerupKind[racer] == 7) {
                  itemTimer[itemHead] = 400;
                  itemX[itemHead] = racerPosition[racer][0];
                  itemY[itemHead] = racerState[racer][0] - (segmentLength / 10 << 8);
                  if (itemY[itemHead] < 0) {
                    itemY[itemHead] += trackLength;
                  }
                  itemVx[itemHead] = roadHalfWidth / 30;
                  if (gameEngine.random(100) < 50) {
                    itemVx[itemHead] = -itemVx[itemHead];
                  }
                  itemVy[itemHead] = -(segmentLength / 40) << 8;
                  itemHead++;
                  if (itemHead >= itemCapacity) {
                    itemHead = 0;
                  }
                }
                // Kind 3 fires three unguided missiles at the racer's lane -256, +0 and +256,
                // starting 16 units ahead and moving one segment per frame for 100 frames.
                if (powerupKind[racer] == 3) {
                  int spread = roadHalfWidth >> 2;
                  int missileLane = racerPosition[racer][0] - spread;
                  int remaining = 3;
                  while (remaining-- > 0) {
                    missileTimer[missileHead] = 100;
                    missileX[missileHead] = missileLane;
                    missileY[missileHead] = racerState[racer][0] + (segmentLength / 5 << 8);
                    if (missileY[missileHead] >= trackLength) {
                      missileY[missileHead] -= trackLength;
                    }
                    missileSpeed[missileHead] = segmentLength << 8;
                    missileTarget[missileHead] = -1;
                    missileHead++;
                    if (missileHead >= missileCapacity) {
                      missileHead = 0;
                    }
                    missileLane += spread;
                  }
                }
                // Kind 2 fires one missile that chases hitTarget, or flies unguided if it is -1.
                if (powerupKind[racer] == 2) {
                  missileTimer[missileHead] = 100;
                  missileX[missileHead] = racerPosition[racer][0];
                  missileY[missileHead] = racerState[racer][0] + (segmentLength / 5 << 8);
                  if (missileY[missileHead] >= trackLength) {
                    missileY[missileHead] -= trackLength;
                  }
                  missileSpeed[missileHead] = segmentLength << 8;
                  missileTarget[missileHead] = hitTarget[racer];
                  missileHead++;
                  if (missileHead >= missileCapacity) {
                    missileHead = 0;
                  }
                }
              }
            } else {
              powerupTimer[racer]--;
              // About 31 frames after firing the slot is freed. getRacerStat(7) blinks the icon
              // during that time.
              if (powerupTimer[racer] < -31) {
                hasPowerup[racer] = false;
              }
            }
          }
          // A debug request hands out the next kind in sequence instead of a track pickup.
          int debugKind = -1;
          if (gameEngine.debugPowerupRequested) {
            gameEngine.debugPowerupRequested = false;
            debugKind = nextPowerupSlot;
            nextPowerupSlot++;
            if (nextPowerupSlot >= 10) {
              nextPowerupSlot = 0;
            }
          }
          // Pickups and hazards are checked only from unit 53 of 80 in a segment, or when a debug
          // powerup is handed out.
          if (segmentPos >= segmentLength * 2 / 3 || debugKind != -1) {
            int pickupField = 8;
            int laneField = 9;
            int canCollect = 0;
            // A racer at height 20 or less takes pickups on normal segments and runs into hazards
            // within 20 slots; a higher racer takes only raised pickups.
            if (racerJump[racer][0] <= 20) {
              if (trackData[dataOffset + 12] == 0) {
                canCollect = 1;
              }
              byte hazardLane = trackData[dataOffset + 11];
              // A hazard costs 40 unless shielded, quarters speed even when shielded, starts a
              // hazard burst at the cached screen spot and is removed.
              if (hazardLane != -1 && Math.abs(hazardLane - (62 - racerPosition[racer][0] * 127 / (roadHalfWidth << 1))) <= 20) {
                if (racerShieldTimer[racer] <= 0) {
                  damageRacer(racer, 40);
                }
                racerState[racer][5] >>= 2;
                int slot = segment - playerTrackPos / segmentLength;
                if (slot >= 0 && slot < sparkCount) {
                  int hitX = sparkX[slot];
                  int hitY = sparkY[slot];
                  int hitFrame = sparkFrame[slot];
                  if (spawnExplosion(hitX, hitY, hitFrame, 3)) {
                    sparkX2[sparkHead] = hitX;
                    sparkY2[sparkHead] = hitY;
                    sparkFrame2[sparkHead] = hitFrame;
                    sparkAge[sparkHead] = 0;
                    sparkHead++;
                    if (sparkHead >= sparkCount) {
                      sparkHead = 0;
                    }
                  }
                }
                trackData[dataOffset + 11] = -1;
              }
            } else if (trackData[dataOffset + 12] == 1) {
              canCollect = 1;
            }
            if (debugKind != -1) {
              System.out.println("DEBUG POWERUP");
              hasPowerup[racer] = true;
              powerupTimer[racer] = 0;
              powerupKind[racer] = debugKind;
              racerPowerupCount[racer]++;
              canCollect = 0;
            }
            if (canCollect == 1) {
              int pickup = trackData[dataOffset + pickupField] & 0xff;
              if (debugKind != -1) {
                pickup = 0;
              }
              if ((pickup & 0x80) == 0) {
                int kind = pickup & 0x7f;
                byte pickupLane = trackData[dataOffset + laneField];
                int racerLane = 62 - racerPosition[racer][0] * 127 / (roadHalfWidth << 1);
                // In mode 9, AI racers never match a kind-6 pickup.
                if (kind == 6 && raceMode == 9 && racer != playerIndex) {
                  racerLane = 100000;
                }
                // A pickup is collected within 15 slots of its lane.
                if (Math.abs(pickupLane - racerLane) <= 15) {
                  int slot = segment - playerTrackPos / segmentLength;
                  if (slot >= 0 && slot < spawnPosX.length) {
                    spawnX[spawnHead] = spawnPosX[slot];
                    spawnY[spawnHead] = spawnPosY[slot];
                    spawnLod[spawnHead] = spawnSpriteIdx[slot];
                    spawnTypes[spawnHead] = kind;
                    spawnTimers[spawnHead] = 0;
                    spawnHead++;
                    if (spawnHead >= spawnCapacity) {
                      spawnHead = 0;
                    }
                  }
                  // Kind 5 adds an item. Kind 1 adds 500 score and an item and, in mode 5, ends
                  // the collector's race. Kind 2 adds 15 health up to 100. Kind 3 boosts for 120
                  // frames. Kind 4 stops the racer and costs 30 unless shielded. Kind 0 starts a
                  // 25-tick roulette and, in mode 6, ends the collector's race.
                  if (kind == 5) {
                    racerItemCount[racer]++;
                  }
                  if (kind == 1) {
                    racerScore[racer] += 500;
                    racerItemCount[racer]++;
                    if (raceMode == 5) {
                      if (racer == playerIndex) {
                        gameEngine.raceInfo.state = 3;
                        gameEngine.raceInfo.stateTimer = 0;
                      } else {
                        damageRacer(racer, 10000);
                      }
                    }
                  }
                  if (kind == 2) {
                    racerScore[racer] += 50;
                    racerHealth[racer] += 15;
                    if (racerHealth[racer] > 100) {
                      racerHealth[racer] = 100;
                    }
                  }
                  if (kind == 3) {
                    racerSpeedBoostTimer[racer] = 120;
                    racerScore[racer] += 50;
                  }
                  if (kind == 4) {
                    racerState[racer][5] = 0;
                    if (racerShieldTimer[racer] <= 0) {
                      damageRacer(racer, 30);
                    }
                  }
                  if (kind == 0) {
                    hasPowerup[racer] = true;
                    powerupTimer[racer] = 25;
                    powerupKind[racer] = gameEngine.random(10);
                    racerPowerupCount[racer]++;
                    racerScore[racer] += 50;
                    if (raceMode == 6) {
                      if (racer == playerIndex) {
                        gameEngine.raceInfo.state = 3;
                        gameEngine.raceInfo.stateTimer = 0;
                      } else {
                        damageRacer(racer, 10000);
                      }
                    }
                  }
                  if (racer == playerIndex) {
                    if (kind == 4) {
                      playSound(0);
                    } else {
                      playSound(2);
                    }
                  }
                  // The high bit marks the pickup collected; update restores it once no racer is
                  // near.
                  trackData[dataOffset + pickupField] |= 0x80;
                } else if (raceMode == 9 && kind == 6 && racer == playerIndex) {
                  gameEngine.raceInfo.seconds -= 7;
                  if (gameEngine.raceInfo.seconds < 0) {
                    gameEngine.raceInfo.seconds += 60;
                    gameEngine.raceInfo.minutes--;
                    if (gameEngine.raceInfo.minutes < 0) {
                      gameEngine.raceInfo.minutes = 0;
                      gameEngine.raceInfo.seconds = 0;
                      gameEngine.raceInfo.centiseconds = 0;
                      gameEngine.raceInfo.state = 3;
                      gameEngine.raceInfo.stateTimer = 0;
                    }
                  }
                  trackData[dataOffset + pickupField] |= 0x80;
                }
              }
            }
          }
        }
        boolean jumping = false;
        int onGround = 1;
        if (racerJump[racer][0] != 0 || racerStateFlag[racer] == 2) {
          onGround = 0;
        }
        // Reaching a gated segment at height 120 or more puts the racer in state 1 for 60 grounded
        // frames with speed 0. A phase still in the rising half (below 23040) is mirrored, so the
        // kart falls from the same height.
        if (trackData[dataOffset + 5] != -1 && racerStateFlag[racer] != 2 && racerJump[racer][0] >= 120) {
          racerStateFlag[racer] = 1;
          racerTimer[racer] = 60;
          racerState[racer][5] = 0;
          if (racerJump[racer][5] < 23040) {
            racerJump[racer][5] = 46080 - racerJump[racer][5];
          }
          if (racerShieldTimer[racer] <= 0) {
            damageRacer(racer, 2);
          }
          if (racer == playerIndex) {
            gameEngine.onPlayerJump();
          }
        }
        // In state 1 the kart only follows its jump arc, then waits out racerTimer on the ground.
        if (racerStateFlag[racer] == 1) {
          stepMotion(racerJump[racer], 2, false, false, false, 0, 0, 0);
          if (racerJump[racer][0] == 0) {
            racerTimer[racer]--;
            if (racerTimer[racer] <= 0) {
              racerStateFlag[racer] = 0;
            }
          }
        } else if (racerStateFlag[racer] == 0 || racerStateFlag[racer] == 2) {
          // The bob phase advances faster at higher speed.
          racerTimer[racer] += (racerState[racer][5] >> 8) + 10;
          if (onGround == 1 && jump) {
            racerScore[racer] += 30;
            jumping = true;
          }
          // Jump amplitude and step scale with speed: 70 and 1536 at top speed, 10 and 2304 at
          // rest.
          int jumpHeight = 60;
          int jumpSpan = 2304;
          int height = jumpHeight * racerState[racer][5] / racerState[racer][3];
          height += 10;
          int span = jumpSpan - 768 * racerState[racer][5] / racerState[racer][3];
          stepMotion(racerJump[racer], 2, jumping, false, false, height, span, 0);
          boolean moveLeft = false;
          boolean moveRight = false;
          if (steerLeft) {
            moveLeft = true;
          } else if (steerRight) {
            moveRight = true;
          }
          // Curve pull grows with the position in the segment, the turn byte and speed, divided by
          // racerScale. racerSteerSmooth keeps 12/16 of itself and adds 4/16 of the pull, so it
          // settles on the pull; it is zeroed when stopped.
          int bend = segmentPos * trackData[dataOffset + 0] / segmentLength;
          int pull = Game.sin(bend) * racerState[racer][5] / racerScale[racer];
          int drift = (racerSteerSmooth[racer] * 12 >> 4) + (pull * 4 >> 4);
          if (racerState[racer][5] == 0) {
            drift = 0;
          }
          racerSteerSmooth[racer] = drift;
          // Scraping a road edge costs 1 above half top speed when unshielded and cuts speed to
          // 14/16 above a third of top.
          if (stepMotion(racerPosition[racer], 1, moveLeft, moveRight, false, roadHalfWidth, drift, 0)) {
            if (racerState[racer][5] > racerState[racer][3] / 2 && racerShieldTimer[racer] <= 0) {
              damageRacer(racer, 1);
            }
            if (racerState[racer][5] > racerState[racer][3] / 3) {
              racerState[racer][5] = racerState[racer][5] * 14 >> 4;
            }
          }
        }
        // Counts frames on each half for getRacerStat(10); a lane of 0 counts as right.
        if (racerStateFlag[racer] != 2) {
          if (racerPosition[racer][0] > 0) {
            racerLeftSideFrames[racer]++;
          } else {
            racerRightSideFrames[racer]++;
          }
        }
      }
    }
    if (gameEngine.raceInfo.state == 2) {
      int lapUnits = trackLength >> 8;
      int running = 0;
      int lastRank = racerCount;
      for (int racer = 0; racer < racerCount; racer++) {
        if (racerStateFlag[racer] != 2) {
          if (racerHealth[racer] > 0) {
            sortedIndex[running] = racer;
            // Sort key: lap × lap units + distance, so a racer a lap ahead always sorts higher.
            sortKey[running] = racerLap[racer] * lapUnits + (racerState[racer][0] >> 8);
            running++;
          } else {
            // Dead racers who have not finished get the worst ranks, the first one found taking
            // racerCount.
            racerRank[racer] = lastRank--;
          }
        }
      }
      // Insertion sort from the end gives ascending keys.
      for (int n = running - 2; n >= 0; n--) {
        int pos = n;
        int key = sortKey[n];
        int id = sortedIndex[n];
        for (; pos < running - 1 && key > sortKey[pos + 1]; pos++) {
          sortKey[pos] = sortKey[pos + 1];
          sortedIndex[pos] = sortedIndex[pos + 1];
        }
        sortKey[pos] = key;
        sortedIndex[pos] = id;
      }
      if ((frameCounter & 0xf) == 0) {
        lastPlayerRank = racerRank[playerIndex];
      }
      // The furthest back gets lastRank and the leader the smallest rank; finished racers keep
      // their old ranks. With four racers and one dead, the dead one is 4 and the others are 3, 2
      // and 1.
      for (int n = 0; n < running; n++) {
        racerRank[sortedIndex[n]] = lastRank - n;
      }
      // Mode 10 fails the player on losing a place against the last sample and pays 50 for each
      // gain.
      if (gameEngine.raceInfo.state == 2 && gameEngine.raceInfo.stateTimer > 20 && raceMode == 10) {
        if (lastPlayerRank < racerRank[playerIndex]) {
          gameEngine.raceInfo.state = 3;
          gameEngine.raceInfo.stateTimer = 0;
        }
        if (lastPlayerRank > racerRank[playerIndex]) {
          racerScore[playerIndex] += 50;
          lastPlayerRank = racerRank[playerIndex];
        }
      }
    }
  }

  /**
   * Plays crash, bump, pickup or powerup for 0 to 3, only when sound is on and soundMode is 2.
   */
  private void playSound(int sound) {
    if (gameEngine.soundOn && gameEngine.soundMode == 2) {
      if (sound == 0) {
        gameEngine.sfxCrash.play();
      }
      if (sound == 1) {
        gameEngine.sfxBump.play();
      }
      if (sound == 2) {
        gameEngine.sfxPickup.play();
      }
      if (sound == 3) {
        gameEngine.sfxPowerup.play();
      }
    }
  }

  /**
   * Same top-speed formula as startRace() for the player, with 40%/70% bounds. The >> 5 matches
   * getRacerStat(3). Example: a speed entry of 12 gives 5376, so the bounds are 67 and 117.
   */
  public static int getSpeedLimit(boolean lower, int kartType) {
    int baseTop = 5376;
    int top = baseTop * 15 / 16 + baseTop * Game.speedScale[kartType] * 1 / 12 / 16;
    if (lower) {
      return top * 40 / 100 >> 5;
    }
    return top * 70 / 100 >> 5;
  }

  /**
   * Advances the race one frame: start boost window, simulation, camera easing, wave, camera
   * placement, effects, pickup respawn and mode-8 strikes.
   */
  public void update() {
    // Pressing accelerate while raceInfo.stateTimer is below 2 forfeits the start boost.
    // Accelerate must then be held on each frame from 5 on, and at 9 the player gets 120 boost
    // frames.
    if (gameEngine.raceInfo.stateTimer < 2) {
      if (gameEngine.keyAccelerate) {
        startBoostAllowed = false;
      }
    } else if (gameEngine.raceInfo.stateTimer >= 5 && gameEngine.raceInfo.stateTimer <= 10) {
      if (!gameEngine.keyAccelerate) {
        startBoostAllowed = false;
      }
      if (gameEngine.raceInfo.stateTimer == 9 && startBoostAllowed) {
        racerSpeedBoostTimer[playerIndex] = 120;
        gameEngine.raceInfo.flashTimer = 20;
      }
    }
    frameCounter++;
    int trackLength = segmentLength * trackSegmentCount << 8;
    int roadHalfWidth = 1024;
    updateProjectiles(roadHalfWidth, trackLength);
    updateRacers(roadHalfWidth, trackLength, false);
    // Camera lane easing, as in the field comment.
    cameraLane = (cameraLane * 10 >> 4) + (racerPosition[playerIndex][0] * 8 >> 4);
    playerTrackPos = (racerState[playerIndex][0] >> 8) - (3 * segmentLength >> 2);
    // Height keeps 10/16 and adds 6/16 of its target, so it settles exactly on the target.
    cameraHeight = (cameraHeight * 10 >> 4) + ((cameraRestHeight + (racerJump[playerIndex][0] >> 1)) * 6 >> 4);
    int trackUnits = segmentLength * trackSegmentCount;
    if (playerTrackPos < 0) {
      playerTrackPos += trackUnits;
    }
    if (playerTrackPos >= trackUnits) {
      playerTrackPos -= trackUnits;
    }
    if (waveActive) {
      wavePhase += waveFrameStep;
      // The wave ends once wavePhase passes 1120 (14 segments), about 47 frames after it was
      // fired.
      if (wavePhase > segmentLength * 14) {
        waveActive = false;
      }
    }
    setCameraPosition(playerTrackPos);
    gameEngine.updateEffects();
    // periodically respawn collected pickups that are out of every racer's reach
    if ((frameCounter & 0xf) == 0) {
      // clearance drops to -7 whenever a living racer is 7 segments past seg, and seg is refilled
      // only after clearance exceeds 14. A collected pickup therefore stays empty while any living
      // racer is from 14 segments before it to 7 past it: a racer on segment 100 blocks segments
      // 93 to 114.
      int clearance = 15;
      for (int seg = -14; seg < trackSegmentCount; seg++) {
        int ahead = seg + 7;
        if (ahead < 0) {
          ahead += trackSegmentCount;
        }
        if (ahead >= trackSegmentCount) {
          ahead -= trackSegmentCount;
        }
        int aheadOffset = ahead * 13;
        for (int racer = 0; racer < racerCount; racer++) {
          if (racerHealth[racer] > 0 && racerTrackIndex[racer] == aheadOffset) {
            clearance = -7;
          }
        }
        if (clearance > 14) {
          int target = seg;
          if (target < 0) {
            target += trackSegmentCount;
          }
          if (target >= trackSegmentCount) {
            target -= trackSegmentCount;
          }
          int offset = target * 13;
          int pickup = trackData[offset + 8] & 0xff;
          // 255 is an empty slot (-1). Only collected pickups are restored, with a new lane.
          if ((pickup & 0x80) != 0 && pickup != 255) {
            trackData[offset + 9] = (byte) gameEngine.random(127);
            trackData[offset + 8] = (byte) (pickup & 0x7f);
          }
        }
        clearance++;
      }
    }
    // Mode 8 strike: once the countdown goes negative, the grounded, unshielded player loses 2 per
    // frame for nine frames (-1 to -9). A new countdown of 100 + random(200) then starts, and draw
    // shows the bolt while the value is negative.
    if (raceMode == 8 && gameEngine.raceInfo.state == 2) {
      hitFlashTimer--;
      if (hitFlashTimer < 0) {
        if (racerJump[playerIndex][0] == 0 && racerShieldTimer[playerIndex] <= 0) {
          damageRacer(playerIndex, 2);
        }
        if (hitFlashTimer < -8) {
          hitFlashTimer = 100 + gameEngine.random(200);
        }
      }
    }
  }

  /**
   * Fills a triangle one pixel row at a time. Vertices are sorted by y, and the long edge v1-v3
   * and the short edges v1-v2 then v2-v3 are stepped in 16.16. Each row from y1 to y3 - 1 is
   * filled inclusively between them. A flat top starts the short edge at x2, and zero-height edges
   * get slope 0.
   */
  public void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
    if (y1 > y2) {
      int tempX = x2;
      int tempY = y2;
      x2 = x1;
      y2 = y1;
      x1 = tempX;
      y1 = tempY;
    }
    if (y2 > y3) {
      int tempX = x3;
      int tempY = y3;
      x3 = x2;
      y3 = y2;
      x2 = tempX;
      y2 = tempY;
    }
    if (y1 > y2) {
      int tempX = x2;
      int tempY = y2;
      x2 = x1;
      y2 = y1;
      x1 = tempX;
      y1 = tempY;
    }
    // The subtraction happens before the << 16 shift.
    int dxUpper = x2 - x1 << 16;
    int dxLong = x3 - x1 << 16;
    int dxLower = x3 - x2 << 16;
    int upperRows = y2 - y1;
    int allRows = y3 - y1;
    int lowerRows = y3 - y2;
    int longX = x1 << 16;
    int slopeUpper;
    int shortX;
    if (upperRows != 0) {
      slopeUpper = dxUpper / upperRows;
      shortX = longX;
    } else {
      slopeUpper = 0;
      shortX = x2 << 16;
    }
    int slopeLong;
    if (allRows != 0) {
      slopeLong = dxLong / allRows;
    } else {
      slopeLong = 0;
    }
    int slopeLower;
    if (lowerRows != 0) {
      slopeLower = dxLower / lowerRows;
    } else {
      slopeLower = 0;
    }
    while (upperRows > 0) {
      int left = longX >> 16;
      int right = shortX >> 16;
      if (right > left) {
        graphics.fillRect(left, y1, right - left + 1, 1);
      } else {
        graphics.fillRect(right, y1, left - right + 1, 1);
      }
      longX += slopeLong;
      shortX += slopeUpper;
      upperRows--;
      y1++;
    }
    while (lowerRows > 0) {
      int left = longX >> 16;
      int right = shortX >> 16;
      if (right > left) {
        graphics.fillRect(left, y1, right - left + 1, 1);
      } else {
        graphics.fillRect(right, y1, left - right + 1, 1);
      }
      longX += slopeLong;
      shortX += slopeLower;
      lowerRows--;
      y1++;
    }
  }

  /**
   * Draws a bolt of length pixels from (x, y). With withBeam it first draws a beam image: its left
   * half, its right half and its middle third tiled between. Then a white zigzag of length /
   * segmentWidth steps rises by random heights scaled by an envelope that grows when rising and
   * shrinks otherwise. The bolt ends amplitude / 2 above y at its right end when rising, or starts
   * there otherwise, so two bolts can meet at a kart.
   */
  private void drawLightning(Graphics graphics, int x, int y, int length, int amplitude, int scale, boolean rising, boolean withBeam) {
    // Farther detail levels use shorter steps: a 240-wide view gives 15 pixels at level 0 and 6 at
    // level 3.
    int segmentWidth = viewWidth / (16 + (scale << 3));
    if (withBeam) {
      int left = x;
      int top = y - amplitude;
      int halfWidth = lightningImage.getWidth() >> 1;
      int imageHeight = lightningImage.getHeight();
      int capWidth = length >> 1;
      if (capWidth > halfWidth) {
        capWidth = halfWidth;
      }
      graphics.setClip(left, top, capWidth, imageHeight);
      graphics.drawImage(lightningImage, left, top, 20);
      graphics.setClip(left + length - capWidth, top, capWidth, imageHeight);
      graphics.drawImage(lightningImage, left + length - lightningImage.getWidth(), top, 20);
      // The middle is tiled only when both caps are at full half width.
      if (capWidth == halfWidth) {
        int tileX = left + halfWidth;
        int tileEnd = tileX + length - (halfWidth << 1);
        int tileWidth = lightningImage.getWidth() / 3;
        for (; tileX < tileEnd; tileX += tileWidth) {
          int clipWidth = tileWidth;
          if (tileX + tileWidth >= tileEnd) {
            clipWidth = tileEnd - tileX;
          }
          graphics.setClip(tileX, top, clipWidth, imageHeight);
          graphics.drawImage(lightningImage, tileX - tileWidth, top, 20);
        }
      }
    }
    // The clip is left at the full view.
    graphics.setClip(0, 0, viewWidth, viewHeight);
    graphics.setColor(16777215);
    int steps = length / segmentWidth;
    int stepX = length << 8;
    if (steps != 0) {
      stepX /= steps;
    } else {
      steps = 1;
    }
    int lastX = x;
    int lastY = y;
    int fixedX = x << 8;
    int envelope;
    int envelopeStep;
    if (rising) {
      envelope = 0;
      envelopeStep = 65535 / steps;
    } else {
      envelope = 65535;
      envelopeStep = -65535 / steps;
      lastY -= amplitude >> 1;
    }
    while (steps > 0) {
      fixedX += stepX;
      steps--;
      // Random jitter of up to 1/16 of a step along x.
      int nextX = fixedX + gameEngine.random(stepX >> 4) >> 8;
      int baseY = y;
      int nextY;
      if (steps == 0) {
        nextY = baseY - (amplitude >> 1);
        nextX = fixedX >> 8;
      } else {
        nextY = baseY - gameEngine.random(amplitude * envelope >> 16);
      }
      graphics.drawLine(lastX, lastY, nextX, nextY);
      lastX = nextX;
      lastY = nextY;
      envelope += envelopeStep;
    }
  }

  /**
   * Renders one frame. Racers are ordered by distance and homing targets chosen, then the 14
   * visible segments are projected back to front with road, edges, gates, decorations, pickups,
   * hazards, rocks, missiles and karts per slice. Bursts, broken karts, the overlay, particles and
   * the minimap come last. draw also caches screen positions for update and applies wave hits.
   */
  public void draw(Graphics graphics) {
    int visibleCount = 0;
    // Keys of MAX_VALUE - distance sort ascending into descending distance. Index 0 is the
    // furthest along, and within a slice farther racers are drawn first.
    for (int racer = 0; racer < racerCount; racer++) {
      if (racerHealth[racer] > 0) {
        sortedIndex[visibleCount] = racer;
        sortKey[visibleCount] = Integer.MAX_VALUE - racerState[racer][0];
        racerDrawLod[racer] = -1;
        visibleCount++;
      }
    }
    for (int n = visibleCount - 2; n >= 0; n--) {
      int pos = n;
      int key = sortKey[n];
      int id = sortedIndex[n];
      for (; pos < visibleCount - 1 && key > sortKey[pos + 1]; pos++) {
        sortKey[pos] = sortKey[pos + 1];
        sortedIndex[pos] = sortedIndex[pos + 1];
      }
      sortKey[pos] = key;
      sortedIndex[pos] = id;
    }
    // The homing target is the racer just ahead in that order, chosen only for racers holding a
    // ready kind-2 powerup; laps are not counted here.
    for (int racer = 0; racer < racerCount; racer++) {
      int target = -1;
      if (racerHealth[racer] > 0 && racerStateFlag[racer] != 2 && hasPowerup[racer] && powerupTimer[racer] == 0 && powerupKind[racer] == 2) {
        for (int n = 0; n < visibleCount; n++) {
          if (sortedIndex[n] == racer) {
            if (n > 0) {
              target = sortedIndex[n - 1];
            }
            break;
          }
        }
      }
      nearestRacer[racer] = target;
      if (target != -1) {
        hitTarget[racer] = target;
      }
    }
    int anchor = 20;
    // Must match the strip height used in renderGroundStrip.
    int stripHeight = groundHeight / 8 >> 1;
    graphics.setClip(0, 0, viewWidth, viewHeight);
    // scroll is minus the camera's progress into its segment, so slice s spans depth 80s + scroll
    // to 80(s + 1) + scroll. Heading and pitch start from the visible totals minus the covered
    // part of the first segment.
    int scroll = -(playerTrackPos % segmentLength);
    int firstTurn = scroll * trackData[segmentOffsets[0] + 0];
    int firstSlope = scroll * trackData[segmentOffsets[0] + 1];
    int turnPart = firstTurn / segmentLength;
    int slopePart = firstSlope / segmentLength;
    int heading = turnPart + trackOffsetX;
    int pitch = slopePart + trackOffsetY;
    int centerX = viewWidth << 7;
    int prevWidth = 0;
    int prevY = 0;
    int prevX = 0;
    int prevScale = 0;
    int depth = scroll + segmentLength * segmentOffsets.length;
    int wave = wavePhase;
    int visible = segmentOffsets.length;
    // Only one slice per frame has blink 0, the slice whose index is (frameCounter >> 1) mod 14,
    // so the chevron moves one slice farther every two frames.
    int blink = (frameCounter >> 1) % visible;
    // draw the road back to front, one segment per slice
    for (int slice = visible; slice >= 0; slice--) {
      // Depth is clamped to minDepth so the nearest slice's divisor stays positive.
      int nearDepth = depth;
      if (nearDepth < minDepth) {
        nearDepth = minDepth;
      }
      // Game.sin at 180 + angle and at 90 + angle gives the two pitch-rotation factors.
      int sinPitch = Game.sin(180 + cameraAngle - pitch);
      int cosPitch = Game.sin(90 + cameraAngle - pitch);
      int waveHeight = 0;
      int waveHit = 0;
      // Where the slice's phase lies inside 0..360, the wave height is Game.sin(phase) ×
      // waveAmplitude shaped by a triangle over the slices that peaks at slice 8. Heights above a
      // quarter of waveAmplitude (25) knock down racers drawn on this slice.
      if (waveActive) {
        if (wave > 0 && wave < 360) {
          int ramp = slice - 1;
          if (ramp < 0) {
            ramp = 0;
          }
          int rampScaled = ramp << 1;
          if (rampScaled >= visible) {
            rampScaled = visible * 2 - rampScaled;
          }
          int amplitude = rampScaled * waveAmplitude;
          waveHeight = (Game.sin(wave) * amplitude >> 8) / visible;
        }
        if (waveHeight > waveAmplitude >> 2) {
          waveHit = 1;
        }
      }
      // Rotates (depth, eye height) by the pitch; scale is 409600 / (viewZ >> 4), and the row is
      // half the view height minus viewY × scale >> 16. Road width and centre are in 1/256 pixels,
      // and the centre shifts with cameraLane and with depth × sin(heading) on bends.
      int eyeHeight = waveHeight - cameraHeight;
      int viewZ = nearDepth * cosPitch - eyeHeight * sinPitch;
      int viewY = nearDepth * sinPitch + eyeHeight * cosPitch;
      int divisor = viewZ >> 4;
      if (divisor == 0) {
        divisor = 1;
      }
      int scale = 409600 / divisor;
      int screenY = (viewHeight >> 1) - (viewY * scale >> 16);
      int sinHeading = Game.sin(heading);
      int roadWidth = roadWorldWidth * scale;
      int roadCenter = centerX + (cameraLane * scale >> 4) + (nearDepth * sinHeading >> 2);
      // The first pass (slice == visible) only seeds prevX, prevY, prevScale and prevWidth for the
      // farthest boundary.
      if (slice != segmentOffsets.length) {
        int segOffset = segmentOffsets[slice];
        int rowY = prevY;
        int rowWidth = prevWidth;
        int rowX0 = prevX;
        // Per-row steps of the road's centre and width between the farther boundary prevY and this
        // slice's row screenY. When screenY is not below prevY, no rows are filled.
        int rowStepW = screenY - rowY;
        int rowStepX = roadCenter - prevX;
        if (rowStepW > 0) {
          rowStepX /= rowStepW;
          rowStepW = (roadWidth - prevWidth) / rowStepW;
        }
        int rowEnd = screenY;
        if (rowEnd >= viewHeight) {
          rowEnd = viewHeight;
        }
        byte groundLayer = trackData[segOffset + 2];
        int rowLeft = rowX0 - (prevWidth >> 1);
        int rowLeftStep = rowStepX - (rowStepW >> 1);
        // Rows above roadClipTop are skipped by advancing width and left edge over them first.
        if (rowY < roadClipTop) {
          int skip = roadClipTop - rowY;
          rowWidth += skip * rowStepW;
          rowLeft += skip * rowLeftStep;
          rowY = roadClipTop;
        }
        // The fog entry is picked by the width of the farther boundary row.
        int pixelWidth = rowWidth >> 8;
        if (pixelWidth > groundWidthMax) {
          pixelWidth = groundWidthMax;
        }
        int fadeRow = pixelWidth - groundWidthMin;
        if (fadeRow < 0) {
          fadeRow = 0;
        }
        // Decorations stand just outside the road edges at the farther boundary, at twice that
        // boundary's scale.
        byte leftDecor = trackData[segOffset + 6];
        if (leftDecor != -1) {
          int decorScale = 512 * prevScale >> 8;
          graphics.setClip(0, 0, viewWidth, viewHeight);
          decorSprite.setScale(leftDecor, decorScale);
          int decorX = (rowLeft >> 8) - decorSprite.getFrameWidth(leftDecor);
          int decorTop = prevY - (decorSprite.getFrameHeight(leftDecor) >> 1);
          decorSprite.drawMirrored(graphics, decorX, decorTop, leftDecor, 1);
        }
        byte rightDecor = trackData[segOffset + 7];
        if (rightDecor != -1) {
          int decorScale = 512 * prevScale >> 8;
          graphics.setClip(0, 0, viewWidth, viewHeight);
          decorSprite.setScale(rightDecor, decorScale);
          int decorTop = prevY - (decorSprite.getFrameHeight(rightDecor) >> 1);
          decorSprite.drawMirrored(graphics, rowLeft + rowWidth >> 8, decorTop, rightDecor, 0);
        }
        byte pickup = trackData[segOffset + 8];
        // Uncollected pickup: the detail level comes from the scale (above 240, 120 or 70 gives 0,
        // 1 or 2, else 3), and the frame is kind + 7 × level when the sheet has more than 7
        // frames. Raised pickups are lifted by 40 × scale / 128, and the box is cached for update.
        if ((pickup & 0x80) == 0) {
          int frame = pickup & 0x7f;
          byte pickupLane = trackData[segOffset + 9];
          int left = rowLeft >> 8;
          int width = rowWidth >> 8;
          int spriteW = pickupSprite.getFrameWidth(0);
          int spriteH = pickupSprite.getFrameHeight(0);
          int boxX = left + ((width - spriteW) * pickupLane >> 7);
          int boxY = prevY - spriteH;
          if (trackData[segOffset + 12] != 0) {
            boxY -= 40 * prevScale >> 7;
          }
          int lod;
          if (prevScale > 240) {
            lod = 0;
          } else if (prevScale > 120) {
            lod = 1;
          } else if (prevScale > 70) {
            lod = 2;
          } else {
            lod = 3;
          }
          graphics.setClip(boxX, boxY, spriteW, spriteH);
          if (pickupSprite.frames.length > 7) {
            frame += 7 * lod;
          }
          pickupSprite.draw(graphics, boxX, boxY, frame);
          spawnPosX[slice] = boxX;
          spawnPosY[slice] = boxY;
          spawnSpriteIdx[slice] = lod;
        } else {
          spawnPosX[slice] = -1;
        }
        // A hazard is drawn at its lane slot and cached for update's hit burst.
        byte hazardLane = trackData[segOffset + 11];
        if (hazardLane != -1) {
          int left = rowLeft >> 8;
          int width = rowWidth >> 8;
          int spriteW = spikeSprite.getFrameWidth(0);
          int spriteH = spikeSprite.getFrameHeight(0);
          int hazardX = left + ((width - spriteW) * hazardLane >> 7);
          int hazardY = prevY - spriteH;
          int lod;
          if (prevScale > 240) {
            lod = 0;
          } else if (prevScale > 120) {
            lod = 1;
          } else if (prevScale > 70) {
            lod = 2;
          } else {
            lod = 3;
          }
          graphics.setClip(hazardX, hazardY, spriteW, spriteH);
          spikeSprite.draw(graphics, hazardX, hazardY, lod);
          sparkX[slice] = hazardX;
          sparkY[slice] = hazardY;
          sparkFrame[slice] = lod;
        } else {
          sparkX[slice] = -1;
        }
        // Fog colour for this slice, mixed into every gate and edge colour below.
        int fade = groundColors[groundLayer][fadeRow];
        int fadeAlpha = fade >> 24 & 0xff;
        int fadeRed = fade >> 16 & 0xff;
        int fadeGreen = fade >> 8 & 0xff;
        int fadeBlue = fade & 0xff;
        byte gate = trackData[segOffset + 5];
        // Gate 3: white posts and a bar across the road with two pairs of black checks; it then
        // falls through to the edge kerbs.
        if (gate == 3) {
          int barHeight = 80 * prevScale >> 8;
          int postHeight = 160 * prevScale >> 8;
          int postWidth = 15 * prevScale >> 8;
          graphics.setClip(0, 0, viewWidth, viewHeight);
          graphics.setColor(16777215);
          int left = rowLeft >> 8;
          int right = left + (rowWidth >> 8);
          int postTop = prevY - postHeight;
          int barLeft = left - postWidth;
          int barWidth = right - barLeft + postWidth;
          graphics.fillRect(barLeft, postTop, postWidth, postHeight);
          graphics.fillRect(right, postTop, postWidth, postHeight);
          int barTop = postTop - barHeight;
          graphics.fillRect(barLeft, barTop, barWidth, barHeight);
          graphics.setColor(0);
          int checkWidth = barWidth >> 2;
          barLeft++;
          for (int n = 0; n < 2; n++) {
            graphics.fillRect(barLeft, barTop, checkWidth, barHeight >> 1);
            int nextLeft = barLeft + checkWidth;
            graphics.fillRect(nextLeft, barTop + barHeight - (barHeight >> 1), checkWidth, barHeight >> 1);
            barLeft = nextLeft + checkWidth;
          }
          gate = -1;
        }
        // Gate 0: two thick posts and a crossbar in the byte-3 colour.
        if (gate == 0) {
          int postWidth = 80 * prevScale >> 8;
          int postHeight = 160 * prevScale >> 8;
          int base = palette[trackData[segOffset + 3]];
          int baseRed = base >> 16 & 0xff;
          int baseGreen = base >> 8 & 0xff;
          int baseBlue = base & 0xff;
          int red = baseRed + ((fadeRed - baseRed) * fadeAlpha >> 8);
          int green = baseGreen + ((fadeGreen - baseGreen) * fadeAlpha >> 8);
          int blue = baseBlue + ((fadeBlue - baseBlue) * fadeAlpha >> 8);
          graphics.setClip(0, 0, viewWidth, viewHeight);
          graphics.setColor(red << 16 | green << 8 | blue);
          int left = rowLeft >> 8;
          int right = left + (rowWidth >> 8);
          int postTop = prevY - postHeight;
          graphics.fillRect(left - postWidth, postTop, postWidth, postHeight);
          graphics.fillRect(right, postTop, postWidth, postHeight);
          graphics.fillRect(left - postWidth, postTop - postWidth, right - left + postWidth * 2, postWidth);
          gate = -1;
        } else if (gate == 1) {
          int nearWall = 80 * prevScale >> 8;
          int farWall = 80 * scale >> 8;
          int nearHeight = 160 * prevScale >> 8;
          int farHeight = 160 * scale >> 8;
          int base = palette[trackData[segOffset + 3]];
          int baseRed = base >> 16 & 0xff;
          int baseGreen = base >> 8 & 0xff;
          int baseBlue = base & 0xff;
          int red = baseRed + ((fadeRed - baseRed) * fadeAlpha >> 8);
          int green = baseGreen + ((fadeGreen - baseGreen) * fadeAlpha >> 8);
          int blue = baseBlue + ((fadeBlue - baseBlue) * fadeAlpha >> 8);
          graphics.setClip(0, 0, viewWidth, viewHeight);
          graphics.setColor(red << 16 | green << 8 | blue);
          int left = rowLeft >> 8;
          int farLeft = roadCenter - (roadWidth >> 1) >> 8;
          int right = left + (rowWidth >> 8);
          int farRight = farLeft + (roadWidth >> 8);
          // On the nearest slice the walls run down to the bottom of the view.
          if (slice == 0) {
            int wallTop = prevY - farHeight;
            graphics.fillRect(left - farWall, wallTop, farWall, viewHeight - wallTop);
            graphics.fillRect(right, wallTop, farWall, viewHeight - wallTop);
          }
          if (left - farLeft >= 0) {
            graphics.fillRect(farLeft, screenY - farHeight, left - farLeft, farHeight);
          }
          if (farRight - right >= 0) {
            graphics.fillRect(right, screenY - farHeight, farRight - right, farHeight);
          }
          int roof = palette[trackData[segOffset + 4]];
          int roofRed = roof >> 16 & 0xff;
          int roofGreen = roof >> 8 & 0xff;
          int roofBlue = roof & 0xff;
          graphics.setColor(roofRed + ((fadeRed - roofRed) * fadeAlpha >> 8) << 16 | roofGreen + ((fadeGreen - roofGreen) * fadeAlpha >> 8) << 8
              | roofBlue + ((fadeBlue - roofBlue) * fadeAlpha >> 8));
          int farTop = screenY - farHeight;
          int nearTop = prevY - nearHeight;
          if (nearTop > farTop) {
            graphics.fillRect(left, farTop, right - left, nearTop - farTop);
            fillTriangle(graphics, farLeft, farTop, left, farTop, left, nearTop);
            fillTriangle(graphics, right, farTop, farRight, farTop, right, nearTop);
          } else {
            graphics.fillRect(left, nearTop - nearWall, right - left, farTop - nearTop);
            int farEdge = farTop - farWall;
            int nearEdge = nearTop - nearWall;
            fillTriangle(graphics, farLeft, farEdge, left, farEdge, left, nearEdge);
            fillTriangle(graphics, right, farEdge, farRight, farEdge, right, nearEdge);
          }
        } else if (gate == 2) {
          int postWidth = 20 * prevScale >> 8;
          int farPostWidth = 20 * scale >> 8;
          int postHeight = 160 * prevScale >> 8;
          int farPostHeight = 160 * scale >> 8;
          int base = palette[trackData[segOffset + 3]];
          int baseRed = base >> 16 & 0xff;
          int baseGreen = base >> 8 & 0xff;
          int baseBlue = base & 0xff;
          int red = baseRed + ((fadeRed - baseRed) * fadeAlpha >> 8);
          int green = baseGreen + ((fadeGreen - baseGreen) * fadeAlpha >> 8);
          int blue = baseBlue + ((fadeBlue - baseBlue) * fadeAlpha >> 8);
          graphics.setClip(0, 0, viewWidth, viewHeight);
          graphics.setColor(red << 16 | green << 8 | blue);
          int left = rowLeft >> 8;
          int right = left + (rowWidth >> 8);
          int postTop = prevY - postHeight;
          graphics.fillRect(left - postWidth, postTop, postWidth, postHeight);
          graphics.fillRect(right, postTop, postWidth, postHeight);
          graphics.fillRect(left - postWidth, postTop - postWidth, right - left + postWidth * 2, postWidth);
          gate = -1;
        }
        // Without a gate, each edge gets a kerb of two triangles in the fogged byte-3 (left) or
        // byte-4 (right) colour. On the blink slice a chevron is added left when the turn still to
        // come beyond this slice (trackOffsetX - heading) is above 5, or right when it is below
        // -5.
        if (gate == -1) {
          graphics.setClip(0, 0, viewWidth, viewHeight);
          int nearEdge = 30 * prevScale >> 8;
          int farEdge = 30 * scale >> 8;
          int leftColor = palette[trackData[segOffset + 3]];
          int leftRed = leftColor >> 16 & 0xff;
          int leftGreen = leftColor >> 8 & 0xff;
          int leftBlue = leftColor & 0xff;
          int red = leftRed + ((fadeRed - leftRed) * fadeAlpha >> 8);
          int green = leftGreen + ((fadeGreen - leftGreen) * fadeAlpha >> 8);
          int blue = leftBlue + ((fadeBlue - leftBlue) * fadeAlpha >> 8);
          int left = rowLeft >> 8;
          int farLeft = roadCenter - (roadWidth >> 1) >> 8;
          graphics.setColor(red << 16 | green << 8 | blue);
          fillTriangle(graphics, left, prevY, left - nearEdge, prevY - nearEdge, farLeft, screenY);
          fillTriangle(graphics, farLeft - farEdge, screenY - farEdge, left - nearEdge, prevY - nearEdge, farLeft, screenY);
          if (blink == 0 && trackOffsetX - heading > 5) {
            graphics.setColor(chevronColor);
            fillTriangle(graphics, left - (nearEdge >> 1), prevY - (nearEdge >> 1), farLeft - farEdge, screenY - farEdge, farLeft, screenY);
          }
          int rightColor = palette[trackData[segOffset + 4]];
          int rightRed = rightColor >> 16 & 0xff;
          int rightGreen = rightColor >> 8 & 0xff;
          int rightBlue = rightColor & 0xff;
          int edgeRed = rightRed + ((fadeRed - rightRed) * fadeAlpha >> 8);
          int edgeGreen = rightGreen + ((fadeGreen - rightGreen) * fadeAlpha >> 8);
          int edgeBlue = rightBlue + ((fadeBlue - rightBlue) * fadeAlpha >> 8);
          int right = left + (rowWidth >> 8);
          int farRight = farLeft + (roadWidth >> 8);
          graphics.setColor(edgeRed << 16 | edgeGreen << 8 | edgeBlue);
          fillTriangle(graphics, right, prevY, right + nearEdge, prevY - nearEdge, farRight, screenY);
          fillTriangle(graphics, farRight + farEdge, screenY - farEdge, right + nearEdge, prevY - nearEdge, farRight, screenY);
          if (blink == 0 && heading - trackOffsetX > 5) {
            graphics.setColor(chevronColor);
            fillTriangle(graphics, right + (nearEdge >> 1), prevY - (nearEdge >> 1), farRight + farEdge, screenY - farEdge, farRight, screenY);
          }
        }
        // Fills the road rows, each from the texture row whose width matches the row's width.
        if (prevY < viewHeight) {
          for (; rowY < rowEnd; rowY++) {
            int fullWidth = rowWidth >> 8;
            int left = rowLeft >> 8;
            int clamped = fullWidth;
            if (clamped > groundWidthMax) {
              // Rows wider than groundWidthMax use the widest texture row, centred in the road.
              left += clamped - groundWidthMax >> 1;
              clamped = groundWidthMax;
            }
            int over = clamped - groundWidthMin;
            if (over > 0) {
              // The strip image is drawn shifted up so its texture row lands on rowY, and the
              // one-row clip shows only that row.
              int textureRow = over >> 1;
              int strip = textureRow / stripHeight;
              graphics.setClip(left, rowY, fullWidth, 1);
              graphics.drawImage(groundStrips[groundLayer][strip], left, rowY - textureRow + strip * stripHeight, anchor);
            }
            rowWidth += rowStepW;
            rowLeft += rowLeftStep;
          }
        }
        // Rocks on this segment, projected at their own depth.
        for (int item = 0; item < itemCapacity; item++) {
          if (itemTrackSeg[item] == segOffset && itemTimer[item] > 0) {
            int objDepth = depth + (itemY[item] >> 8) % segmentLength;
            if (objDepth >= minDepth) {
              int objZ = objDepth * cosPitch - eyeHeight * sinPitch;
              // The vertical term keeps the slice's depth, while scale and centre follow the
              // object's own depth.
              int objViewY = nearDepth * sinPitch + eyeHeight * cosPitch;
              int objDivisor = objZ >> 4;
              if (objDivisor == 0) {
                objDivisor = 1;
              }
              int objScale = 409600 / objDivisor;
              int objY = (viewHeight >> 1) - (objViewY * objScale >> 16);
              int objWidth = roadWorldWidth * objScale >> 8;
              int objCenter = centerX + (cameraLane * objScale >> 4) + (objDepth * sinHeading >> 2) >> 8;
              int lod;
              if (objScale > 240) {
                lod = 0;
              } else if (objScale > 120) {
                lod = 1;
              } else if (objScale > 70) {
                lod = 2;
              } else {
                lod = 3;
              }
              int spriteW = rockSprite.getFrameWidth(0);
              int spriteH = rockSprite.getFrameHeight(0);
              // >> 11 divides by 2048, so a lane of ±1024 reaches half the free road width.
              int drawX = objCenter - ((objWidth - spriteW) * itemX[item] >> 11) - (spriteW >> 1);
              int drawY = objY - spriteH;
              graphics.setClip(drawX, drawY, spriteW, spriteH);
              rockSprite.draw(graphics, drawX, drawY, lod);
              itemScreenX[slice] = drawX;
              itemScreenY[slice] = drawY;
              itemScale[slice] = lod;
            }
          }
        }
        // Missiles on this segment, projected like rocks.
        for (int missile = 0; missile < missileCapacity; missile++) {
          if (missileTrackSeg[missile] == segOffset && missileTimer[missile] > 0) {
            int objDepth = depth + (missileY[missile] >> 8) % segmentLength;
            if (objDepth >= minDepth) {
              int objZ = objDepth * cosPitch - eyeHeight * sinPitch;
              int objViewY = nearDepth * sinPitch + eyeHeight * cosPitch;
              int objDivisor = objZ >> 4;
              if (objDivisor == 0) {
                objDivisor = 1;
              }
              int objScale = 409600 / objDivisor;
              int objY = (viewHeight >> 1) - (objViewY * objScale >> 16);
              int objWidth = roadWorldWidth * objScale >> 8;
              int objCenter = centerX + (cameraLane * objScale >> 4) + (objDepth * sinHeading >> 2) >> 8;
              int lod;
              if (objScale > 240) {
                lod = 0;
              } else if (objScale > 120) {
                lod = 1;
              } else if (objScale > 70) {
                lod = 2;
              } else {
                lod = 3;
              }
              int spriteW = missileSprite.getFrameWidth(0);
              int spriteH = missileSprite.getFrameHeight(0);
              int drawX = objCenter - ((objWidth - spriteW) * missileX[missile] >> 11) - (spriteW >> 1);
              int drawY = objY - spriteH;
              graphics.setClip(drawX, drawY, spriteW, spriteH);
              missileSprite.draw(graphics, drawX, drawY, lod);
              missileScreenX[slice] = drawX;
              missileScreenY[slice] = drawY;
              missileScale[slice] = lod;
            }
          }
        }
        // Karts on this segment, farther ones first.
        for (int n = 0; n < visibleCount; n++) {
          int racer = sortedIndex[n];
          if (racerTrackIndex[racer] == segOffset) {
            int objDepth = depth + (racerState[racer][0] >> 8) % segmentLength;
            if (objDepth >= minDepth) {
              int frame = 0;
              int objZ = objDepth * cosPitch - eyeHeight * sinPitch;
              int objViewY = nearDepth * sinPitch + eyeHeight * cosPitch;
              int objDivisor = objZ >> 4;
              if (objDivisor == 0) {
                objDivisor = 1;
              }
              int objScale = 409600 / objDivisor;
              if (racerStateFlag[racer] == 0) {
                // Grounded racers in state 0 bob with racerTimer.
                objViewY += Game.sin(racerTimer[racer]) << 1;
              }
              int objY = (viewHeight >> 1) - (objViewY * objScale >> 16);
              int objWidth = roadWorldWidth * objScale >> 8;
              int objCenter = centerX + (cameraLane * objScale >> 4) + (objDepth * sinHeading >> 2) >> 8;
              // Jump height scales with the kart's projection.
              int lift = racerJump[racer][0] * objScale >> 9;
              int lod;
              if (objScale > 240) {
                lod = 0;
              } else if (objScale > 120) {
                lod = 1;
              } else if (objScale > 70) {
                lod = 2;
              } else {
                lod = 3;
              }
              if (racer == playerIndex) {
                lod = 0;
              }
              Sprite kart = kartSprites[racer][lod];
              int spriteW = kart.getFrameWidth(0);
              int spriteH = kart.getFrameHeight(0);
              int kartX = objCenter - ((objWidth - spriteW) * racerPosition[racer][0] >> 11) - (spriteW >> 1);
              // The kart is raised by a fraction of its own height that grows with detail, plus
              // its jump lift.
              int kartY = objY - (spriteH + spriteH / (lod + 4)) - lift;
              // Lightning beams grow in over the first 32 frames of the attack and shrink over the
              // last 32, with lengths scaled by fadeIn / 16, from the road edges to either side of
              // the kart.
              if (racerLightningTimer[racer] > 0) {
                int fadeIn = 32;
                if (racerLightningTimer[racer] < fadeIn) {
                  fadeIn = racerLightningTimer[racer];
                } else {
                  int remaining = 200 - racerLightningTimer[racer];
                  if (remaining < fadeIn) {
                    fadeIn = remaining;
                  }
                }
                int roadLeft = rowLeft >> 8;
                int beamY = kartY + spriteH * 4 / 5;
                int beamHeight = spriteH * 2 / 3;
                int leftGap = kartX - roadLeft;
                int leftLength = leftGap * fadeIn >> 4;
                drawLightning(graphics, roadLeft + leftGap - leftLength, beamY, leftLength, beamHeight, lod, true, true);
                drawLightning(graphics, kartX + spriteW, beamY, (roadLeft + (rowWidth >> 8) - kartX - spriteW) * fadeIn >> 4, beamHeight, lod, false,
                    true);
              }
              // Cached for explosions, bursts and the death animation.
              racerDrawX[racer] = kartX;
              racerDrawY[racer] = kartY;
              racerDrawLod[racer] = lod;
              graphics.setClip(kartX, kartY, spriteW, spriteH);
              // Frame 6 in the air, 5 while knocked up, 1 or 2 steering left past half or a
              // quarter of the maximum steering velocity, 3 or 4 for right, otherwise 0. With a
              // maximum of 48, a steering velocity of 30 gives frame 1 and 13 gives frame 2.
              if (lift > 0) {
                frame = 6;
              } else {
                int maxSteer = racerPosition[racer][3];
                int steer = racerPosition[racer][5];
                if (steer > 0) {
                  if (steer > maxSteer >> 1) {
                    frame = 1;
                  } else if (steer > maxSteer >> 2) {
                    frame = 2;
                  }
                } else {
                  int reverse = -steer;
                  if (reverse > maxSteer >> 1) {
                    frame = 4;
                  } else if (reverse > maxSteer >> 2) {
                    frame = 3;
                  }
                }
              }
              if (racerJump[racer][0] > 0 && racerStateFlag[racer] == 1) {
                frame = 5;
              }
              // While racerShieldTimer runs, the kart is drawn on 4 of every 8 frames.
              if (racerShieldTimer[racer] == 0 || (racerShieldTimer[racer] & 7) < 4) {
                kart.draw(graphics, kartX, kartY, frame);
              }
              // Wobbling crosshair on the player's homing target.
              if (nearestRacer[playerIndex] == racer) {
                graphics.setClip(0, 0, viewWidth, viewHeight);
                crosshairSprite.setScale(0, 256);
                int markX = kartX + (spriteW - crosshairSprite.getFrameWidth(0) >> 1);
                int wobbleX = markX + (Game.sin(gameEngine.animTick * 10) >> 5) - 4;
                int markY = kartY + (spriteH - crosshairSprite.getFrameHeight(0) >> 1);
                int wobbleY = markY + (Game.sin(gameEngine.animTick * 11 + 147) >> 5) - 4;
                crosshairSprite.drawMirrored(graphics, wobbleX, wobbleY, 0, 0);
              }
              // White bar for the autopilot frames left out of 300, or a red bar for the player's
              // boost frames left out of 120.
              if (racerAutopilotTimer[racer] > 0) {
                int barWidth = viewWidth >> 3;
                int barHeight = 5;
                graphics.setClip(0, 0, viewWidth, viewHeight);
                graphics.setColor(0);
                graphics.drawRect(kartX + (spriteW - barWidth >> 1), kartY + spriteH + 1, barWidth, barHeight);
                graphics.setColor(16777215);
                graphics.fillRect(kartX + (spriteW - barWidth >> 1) + 1, kartY + spriteH + 2, (barWidth - 1) * racerAutopilotTimer[racer] / 300,
                    barHeight - 1);
              } else if (racerSpeedBoostTimer[racer] > 0 && racer == playerIndex) {
                int barWidth = viewWidth >> 3;
                int barHeight = 5;
                graphics.setClip(0, 0, viewWidth, viewHeight);
                graphics.setColor(0);
                graphics.drawRect(kartX + (spriteW - barWidth >> 1), kartY + spriteH + 1, barWidth, barHeight);
                graphics.setColor(16711680);
                graphics.fillRect(kartX + (spriteW - barWidth >> 1) + 1, kartY + spriteH + 2, (barWidth - 1) * racerSpeedBoostTimer[racer] / 120,
                    barHeight - 1);
              }
              // Health bar after a hit, and always for AI racers in mode 2.
              if (racerHitCooldown[racer] > 0 || raceMode == 2 && racer != playerIndex) {
                int barWidth = viewWidth >> 3;
                int barHeight = 4;
                graphics.setClip(0, 0, viewWidth, viewHeight);
                graphics.setColor(0);
                graphics.drawRect(kartX + (spriteW - barWidth >> 1), kartY - 6, barWidth, barHeight);
                graphics.setColor(16711680);
                int health = racerHealth[racer];
                if (health > 100) {
                  health = 100;
                }
                graphics.fillRect(kartX + (spriteW - barWidth >> 1) + 1, kartY - 5, (barWidth - 1) * health / 100, barHeight - 1);
              }
              // Rank frame above the kart: 0 for the player, otherwise the rank.
              int rankMarkX = kartX + (spriteW - rankMarkWidth >> 1);
              int rankMarkY = kartY - (rankMarkHeight << 1);
              int rankFrame;
              if (racer != playerIndex) {
                rankFrame = racerRank[racer];
              } else {
                rankFrame = 0;
              }
              graphics.setClip(rankMarkX, rankMarkY, rankMarkWidth, rankMarkHeight);
              graphics.drawImage(rankMarkImage, rankMarkX, rankMarkY - rankFrame * rankMarkHeight, anchor);
              // A knocked-up kart shows a three-frame effect that changes every two frames.
              if (racerStateFlag[racer] == 1 && fxImage != null) {
                int spareX = 5;
                int spareY = -7;
                int fxOffsetX = 10;
                int fxOffsetY = -15;
                if (lod > 1) {
                  fxOffsetX /= lod;
                  fxOffsetY /= lod;
                }
                int fxX = kartX + fxOffsetX;
                kartY += fxOffsetY;
                spriteH = fxImage.getHeight() / 3;
                graphics.setClip(fxX, kartY, fxImage.getWidth(), spriteH);
                int fxY = kartY - (frameCounter >> 1) % 3 * spriteH;
                graphics.drawImage(fxImage, fxX, fxY, anchor);
              }
              // Wave hits are applied here: a grounded, unshielded kart on a high wave slice is
              // knocked up for 70 frames and takes 2.
              if (waveHit == 1 && racerJump[racer][0] <= 20 && racerShieldTimer[racer] <= 0) {
                racerStateFlag[racer] = 1;
                racerTimer[racer] = 70;
                racerJump[racer][0] = 0;
                damageRacer(racer, 2);
              }
              // Mode 8 strike: a bolt across the road at the grounded player.
              if (hitFlashTimer < 0 && racer == playerIndex && racerJump[playerIndex][0] == 0) {
                drawLightning(graphics, rowLeft >> 8, kartY + spriteH * 4 / 5, rowWidth >> 8, spriteH * 2 / 3, lod, true, false);
              }
            }
          }
        }
        // Removes this segment's turn and slope before the next, nearer slice.
        heading -= trackData[segOffset + 0];
        pitch -= trackData[segOffset + 1];
      }
      // This boundary becomes the farther one for the next slice.
      prevX = roadCenter;
      prevScale = scale;
      prevY = screenY;
      prevWidth = roadWidth;
      depth -= segmentLength;
      wave += waveSliceStep;
      if (++blink >= visible) {
        blink = 0;
      }
    }
    // Pickup bursts: the sprite is drawn as four quarters, each clipped to its own quarter and
    // moved apart by (viewWidth + viewHeight) × age / 50.
    for (int slot = 0; slot < spawnCapacity; slot++) {
      if (spawnTimers[slot] < 50) {
        int x = spawnX[slot];
        int y = spawnY[slot];
        int spriteW = pickupSprite.getFrameWidth(0);
        int spriteH = pickupSprite.getFrameHeight(0);
        int frame = spawnTypes[slot];
        if (pickupSprite.frames.length > 7) {
          frame += 7 * spawnLod[slot];
        }
        int halfW = spriteW >> 1;
        int halfH = spriteH >> 1;
        int spread = (viewWidth + viewHeight) * spawnTimers[slot] / 50;
        graphics.setClip(x - spread, y - spread, halfW, halfH);
        pickupSprite.draw(graphics, x - spread, y - spread, frame);
        graphics.setClip(x + halfW + spread, y - spread, halfW, halfH);
        pickupSprite.draw(graphics, x + spread, y - spread, frame);
        graphics.setClip(x - spread, y + halfH + spread, halfW, halfH);
        pickupSprite.draw(graphics, x - spread, y + spread, frame);
        graphics.setClip(x + halfW + spread, y + halfH + spread, halfW, halfH);
        pickupSprite.draw(graphics, x + spread, y + spread, frame);
      }
    }
    // Hazard bursts are drawn the same way with the hazard sprite.
    for (int slot = 0; slot < sparkCount; slot++) {
      if (sparkAge[slot] < 50) {
        int x = sparkX2[slot];
        int y = sparkY2[slot];
        int spriteW = spikeSprite.getFrameWidth(0);
        int spriteH = spikeSprite.getFrameHeight(0);
        int frameTop = y - sparkFrame2[slot] * spriteH;
        int halfW = spriteW >> 1;
        int halfH = spriteH >> 1;
        int spread = (viewWidth + viewHeight) * sparkAge[slot] / 50;
        graphics.setClip(x - spread, y - spread, halfW, halfH);
        spikeSprite.draw(graphics, x - spread, y - spread, sparkFrame2[slot]);
        graphics.setClip(x + halfW + spread, y - spread, halfW, halfH);
        spikeSprite.draw(graphics, x + spread, y - spread, sparkFrame2[slot]);
        graphics.setClip(x - spread, y + halfH + spread, halfW, halfH);
        spikeSprite.draw(graphics, x - spread, y + spread, sparkFrame2[slot]);
        graphics.setClip(x + halfW + spread, y + halfH + spread, halfW, halfH);
        spikeSprite.draw(graphics, x + spread, y + spread, sparkFrame2[slot]);
      }
    }
    // A killed kart breaks into quarters from its last drawn spot, holding still for three frames
    // and then spreading over 47.
    for (int racer = 0; racer < racerCount; racer++) {
      if (racerDeathTimer[racer] > 0 && racerDeathTimer[racer] < 50 && racerDrawLod[racer] != -1) {
        int x = racerDrawX[racer];
        int y = racerDrawY[racer];
        Sprite kart = kartSprites[racer][racerDrawLod[racer]];
        int spriteW = kart.getFrameWidth(0);
        int spriteH = kart.getFrameHeight(0);
        int halfW = spriteW >> 1;
        int halfH = spriteH >> 1;
        int age = racerDeathTimer[racer] - 3;
        if (age < 0) {
          age = 0;
        }
        int spread = (viewWidth + viewHeight) * age / 47;
        graphics.setClip(x - spread, y - spread, halfW, halfH);
        kart.draw(graphics, x - spread, y - spread, 0);
        graphics.setClip(x + halfW + spread, y - spread, halfW, halfH);
        kart.draw(graphics, x + spread, y - spread, 0);
        graphics.setClip(x - spread, y + halfH + spread, halfW, halfH);
        kart.draw(graphics, x - spread, y + spread, 0);
        graphics.setClip(x + halfW + spread, y + halfH + spread, halfW, halfH);
        kart.draw(graphics, x + spread, y + spread, 0);
      }
    }
    // Particles are drawn after the overlay.
    gameEngine.drawOverlay(graphics, 1);
    for (int slot = 0; slot < particleCapacity; slot++) {
      if (particleFrame[slot] >= 0) {
        int x = particleX[slot];
        int y = particleY[slot];
        int size = particleSize[slot];
        Sprite particle = particleSprites[size];
        graphics.setClip(x, y, particle.getFrameWidth(0), particle.getFrameHeight(0));
        particle.draw(graphics, x, y, particleFrame[slot]);
      }
    }
    // minimap in the lower right corner
    graphics.setClip(0, 0, viewWidth, viewHeight);
    // The map square is viewWidth / 4 + viewWidth / 32. The outline is drawn 2 pixels thick by
    // drawing each piece at -1 and 0 offsets in x and in y, and reading wraps to triple 0 so the
    // last piece closes the loop.
    int mapSize = (viewWidth >> 2) + (viewWidth >> 5);
    int mapTop = viewHeight - mapSize;
    int mapLeft = viewWidth - mapSize;
    int pointCount = minimapPoints.length / 3;
    int cursor = 0;
    int lastX = minimapPoints[cursor++] + mapLeft;
    int lastY = minimapPoints[cursor++] + mapTop;
    cursor++;
    graphics.setColor(16777215);
    for (int n = 0; n < pointCount; n++) {
      int x = minimapPoints[cursor++] + mapLeft;
      int y = minimapPoints[cursor++] + mapTop;
      int pieceLength = minimapPoints[cursor++];
      int fromX = lastX - 1;
      int toX = x - 1;
      int fromY = lastY - 1;
      int toY = y - 1;
      for (int pass = 0; pass < 2; pass++) {
        graphics.drawLine(fromX, lastY, toX, y);
        graphics.drawLine(lastX, fromY, x, toY);
        fromX++;
        fromY++;
        toX++;
        toY++;
      }
      lastX = x;
      lastY = y;
      if (cursor >= minimapPoints.length) {
        cursor = 0;
      }
    }
    graphics.setColor(0);
    // A small black square marks point 0.
    graphics.fillRect(lastX - 1, lastY - 1, 2, 2);
    int onMap = 0;
    int trackUnits = trackSegmentCount * segmentLength;
    // mapRatio converts track units to outline length in 8.8: distance × mapRatio >> 8 is how far
    // along the outline a racer sits.
    int mapRatio = (trackLengthSum << 8) / trackUnits;
    for (int racer = 0; racer < racerCount; racer++) {
      if (racerHealth[racer] > 0 && racerStateFlag[racer] != 2) {
        sortedIndex[onMap] = racer;
        int mapPos = (racerState[racer][0] >> 8) * mapRatio >> 8;
        sortKey[onMap] = mapPos;
        onMap++;
      }
    }
    int playerX = -1;
    int playerY = -1;
    // Walks the pieces with the racers sorted by map position. Each racer whose position falls
    // inside a piece's span is interpolated along it; other racers get red dots, and the player's
    // green dot is drawn last.
    if (onMap > 0) {
      for (int n = onMap - 2; n >= 0; n--) {
        int pos = n;
        int key = sortKey[n];
        int id = sortedIndex[n];
        for (; pos < onMap - 1 && key > sortKey[pos + 1]; pos++) {
          sortKey[pos] = sortKey[pos + 1];
          sortedIndex[pos] = sortedIndex[pos + 1];
        }
        sortKey[pos] = key;
        sortedIndex[pos] = id;
      }
      int travelled = 0;
      int next = 0;
      int key = sortKey[0];
      int fromX = minimapPoints[0] + mapLeft;
      int fromY = minimapPoints[1] + mapTop;
      int pointer = 3;
      for (int n = 0; n < pointCount; n++) {
        int toX = minimapPoints[pointer++] + mapLeft;
        int toY = minimapPoints[pointer++] + mapTop;
        int lengthIndex = pointer - 3;
        if (lengthIndex < 0) {
          lengthIndex += minimapPoints.length;
        }
        int pieceLength = minimapPoints[lengthIndex];
        pointer++;
        int pieceEnd = pieceLength + travelled;
        for (; key >= travelled && key <= pieceEnd; key = sortKey[next]) {
          if (sortedIndex[next] == playerIndex) {
            graphics.setColor(65280);
          } else {
            graphics.setColor(16711680);
          }
          int dx = toX - fromX;
          int dy = toY - fromY;
          int offsetX = dx * (key - travelled);
          int offsetY = dy * (key - travelled);
          int partX = offsetX / pieceLength;
          int partY = offsetY / pieceLength;
          int dotX = partX + fromX;
          int dotY = partY + fromY;
          if (sortedIndex[next] == playerIndex) {
            playerX = dotX;
            playerY = dotY;
          } else {
            graphics.fillRect(dotX - 2, dotY - 2, 5, 5);
            graphics.setColor(0);
            graphics.drawRect(dotX - 2, dotY - 2, 4, 4);
          }
          if (++next >= onMap) {
            break;
          }
        }
        if (next >= onMap) {
          break;
        }
        travelled = pieceEnd;
        fromX = toX;
        fromY = toY;
        if (pointer >= minimapPoints.length) {
          pointer = 0;
        }
      }
    }
    if (playerX != -1) {
      graphics.setColor(65280);
      graphics.fillRect(playerX - 3, playerY - 3, 7, 7);
      graphics.setColor(0);
      graphics.drawRect(playerX - 3, playerY - 3, 6, 6);
    }
  }
}
