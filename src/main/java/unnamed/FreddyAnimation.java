package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class FreddyAnimation {
	/**
	 * Longest physics sub-step, in milliseconds.
	 */
	public static final int STEPLIMIT = 32;

	/** Horizontal screen position of the shark */
	final static int CAMERAMID = 88;

	/**
	 * Set when the shark is hit by an enemy of mode 0 (state 8).
	 */
	public boolean hitPending;

	/**
	 * Set when the hit animation (state 8 or 9) has finished.
	 */
	public boolean finished;

	/**
	 * Static, so shared by every instance. Written by setState and loadState.
	 */
	public static int animState;

	/**
	 * Active game object.
     */
	public SharkGame game;

	/**
	 * The active TileMap.
     */
	public TileMap map;

	/**
	 * A reference to the active renderer.
     */
	public RowRenderer camera;

	/**
	 * Level index of current level.
     */
	public int levelIndex;

	/**
	 * Initial time.
     */
	public int startTimer;

	/**
	 * Remaining time.
     */
	public int timer;

	/**
	 * Number of lifes left.
     */
	public int lives;

	/**
	 * Current score.
     */
	public int score;

	/**
	 * Number of coins collected on current level.
     */
	public int coins;

	/**
	 * Number of gems collected on current level.
     */
	public int gems;

	/** Set when the current level is completed. */
	public boolean completed;

	/**
	 * Set when the level rewards have been counted.
	 */
	public boolean tallyDone;

	/** Set when the game has ended. */
	public boolean ended;

	/**
	 * Shark's horizontal position.
     */
	public int posX;

	/**
	 * Shark's vertical position.
     */
	public int posY;

	/**
	 * Shark's depth position.
     */
	public int posZ;

	/**
	 * Direction the shark is heading.
     */
	public int heading;

	/**
	 * Current forward and vertical velocity.
     */
	public int speed;

	public int verticalSpeed;

	/** Signed speed used for turning */
	public int lateralSpeed;

	/** Camera's horizontal position. */
	public int screenX;

	/**
	 * Camera's vertical position.
     */
	public int screenY;

	/**
	 * Position of the tile the camera is on
     */
	public int tileX;

	public int tileY;

	/**
	 * Height of the camera.
     */
	public int screenHeight;

	/**
	 * Heading of the camera.
     */
	public int screenAngle;

	public int radius = 12288;

	public int heightOffset = 96;

	public int jumpImpulse = 32768;

	public int springImpulse = 53248;

	public int accelFactor = 16;

	public int gravity = 48;

	public int minSpeed = 9216;

	public int maxSpeed = 12288;

	public int boostSpeed = 18432;

	public int minVerticalSpeed = -32768;

	public int maxVerticalSpeed = 65536;

	/**
	 * Height range used for wall detection and item pickup.
     */
	public int sightRange = 75;

	/**
	 * Time, the jump state starts.
     */
	public long jumpTime;

	public boolean timeReset;

	/**
	 * Milliseconds left to pause the animation.
     */
	public int pauseTicks = 0;

	/**
	 * Shark's animation frame.
     */
	public int frame = 0;

	/**
	 * -1 means no pending frame.
	 */
	public int pendingFrame = -1;

	/**
	 * Duration of the current frame.
     */
	public int frameDuration;

	/**
	 * Elapsed time since start of current frame. Updated by {@link #tick}.
     */
	public int frameElapsed;

	/**
	 * Checkpoint tile column, or -1 for none. respawn shifts it to pixels.
	 */
	public int targetX;

	public int targetY;

	public int savedTimer;

	public int stateTimer;

	public int powerUpDuration = 2000;

	/**
	 * Duration of state 6 in milliseconds.
     */
	public int hurtTicks = 4000;

	public int deathDelay = 500;

	public int endDelay = 1200;

	public boolean dyingDone;

	public boolean powered;

	public boolean bumpable;

	public int retries;

	/**
	 * Milliseconds still to add (positive) or remove (negative) from timer, applied at ten times
	 * normal speed.
	 */
	public int timeBonus;

	public int startX;

	public int startY;

	public int timeLimit;

	public int mapWidthPx;

	public int mapCols;

	/**
	 * Number of path followers on map.
     */
	public int objectCount;

	public PathFollower[] objects;

	public int itemCount;

	public short[] itemX;

	public short[] itemY;

	/**
	 * Height of each collectible.
     */
	public short[] itemHeight;

	public byte[] itemType;

	/**
	 * 0 not collected, 1 collected since the last checkpoint, 2 kept at a checkpoint.
	 */
	public byte[] itemCollected;

	public boolean firstUpdate = true;

	/**
	 * Indexed in numeric keypad layout. 0 off, 1 coming on, 2 on, 3 going off.
	 */
	public int[] trackState = new int[10];

	public int[] trackValue = new int[10];

	public long[] trackStart = new long[10];

	public long[] trackEnd = new long[10];

	public int turnDelta;

	public int accelDelta;

	/**
	 * Last update time; used to calculate the time for the current time step.
     */
	public long lastTime;

	public int nextX;

	public int nextY;

	public int nextZ;

	public int step;

	public int tileType;

	public int groundHeight;

	public int paletteSize;

	public int[] palette;

	public Frame[][] frames;

	public short[][] frameOffsetX;

	public short[][] frameOffsetY;

	/**
	 * Number of frames in each group.
     */
	public int[] frameCounts;

	public int animationCount;

	/**
	 * Left most horizontal position the camera can reach before activating
	 * clipping. May be negative.
     */
	public int minScreenX = -88;

	/**
	 * Right most horizontal position the camera can reach before activating
	 * clipping.
     */
	public int maxScreenX = 264;

	public static Sprite3D[] characterSprites;

	/**
	 * Collectible sprites, indexed by item type.
	 */
	public static Sprite3D[] objectSprites;

	/**
	 * Twelve angles, 30 degrees apart.
	 */
	public short[] angleTable = {
		0, 30, 60, 90, 120, 150,
		180, 210, 240, 270, 300, 330
	};

	/**
	 * Number of collectible sprites.
     */
	public int objectSpriteCount = 6;

	public String[] messageLines;

	public int scoreAccumulator;

	public int messageY;

	public static Image fontImage; // 11 glyphs: digits 0-9 and a colon

	public static int glyphWidth;

	public static int glyphHeight;

	public static int itemIconWidth;

	public static int itemIconHeight;

	public static Image completeImage;

	public static Image itemsImage;

	/**
	 * Constructor loading all Shark graphics and sprites.
     */
	public FreddyAnimation(SharkGame game, String animationFileName) {
		this.game = game;

		// Load failures are only reported. The object is still created with whatever loaded.
		try {
			loadFrames(animationFileName);
			loadSprites();
			loadImages();
		} catch (Exception e) {
			AppUtil.reportError(e, "Load Freddy animation");
		}
	}

	/**
	 * .lev file contents:
	 * <ul>
	 * <li> start x converted to pixels (8bit byte)
	 * <li> start y converted to pixels (8bit byte)
	 * <li> time limit, scaled like the coordinates (8bit byte)
	 * <li> width of the map in pixel (8bit byte)
	 * <li> number of pathfollowers
	 *      <br>Path: length, mode, then length x/y pairs
	 * <li> number of items
	 *      <br>X, y, height, type (8bit byte each)
	 * </ul>
	 *
	 * @param levelIndex The level moved to.
     */
	public void loadLevel(int levelIndex, String levelFileName, int timer,
						  int lives, int score) throws Exception {
		// level status
		this.completed = false;
		this.tallyDone = false;
		this.ended = false;

		this.levelIndex = levelIndex;
		this.lives = lives;
		this.score = score;
		this.timer = timer;
		this.startTimer = timer;

		savedTimer = timer;
		timeBonus = 0;
		coins = 0;
		gems = 0;

		targetX = -1;

		map = game.tileMap;
		camera = game.rowRenderer;

		DataInputStream is = new DataInputStream(getClass().
			 getResourceAsStream(levelFileName));

		// Each value is the raw byte * 32 + 16, the centre of a 32-pixel tile. Byte 3 gives 112.
		startX = readScaledShort(is);
		startY = readScaledShort(is);
		timeLimit = readScaledShort(is);
		mapWidthPx = readScaledShort(is);

		// This recovers the raw byte, since the +16 is less than one tile: 40 * 32 + 16 = 1296
		// gives 40. That row must exist in map.tiles.
		mapCols = mapWidthPx >> 5;

		// Mark every non-empty tile of the finish row with type 4.
		int pos = mapCols * map.width;
		byte[] mapValues = map.tiles;
		// x only counts the cells, while pos walks the row. The tiles are changed in place.
		for (int x = map.width - 1; x >= 0; --x, pos++) {
			if (mapValues[pos] != 0)
				mapValues[pos] = 4;
		}
		
		// Read path followers
		objectCount = readUnsignedByte(is);

		objects = new PathFollower[objectCount];

		for (int i = 0; i < objectCount; i++) {
			// length and mode are signed bytes. mode later indexes characterSprites, so it must be
			// 0 or 1.
			byte length = is.readByte();
			byte mode = is.readByte();
			short[] x = new short[length];
			short[] y = new short[length];
			for (int j = 0; j < length; j++) {
				x[j] = readScaledShort(is);
				y[j] = readScaledShort(is);
			}
			objects[i] = new PathFollower(length, x, y, mode, map);
		}

		// Read collectibles
		itemCount = readUnsignedByte(is);

		itemX = new short[itemCount];
		itemY = new short[itemCount];
		itemHeight = new short[itemCount];
		itemType = new byte[itemCount];
		itemCollected = new byte[itemCount];

		for (int i = 0; i < itemCount; i++) {
			itemX[i] = readScaledShort(is);
			itemY[i] = readScaledShort(is);
			// The file gives item height relative to the ground under it; it is stored here as
			// absolute.
			itemHeight[i] = (short)(readUnsignedByte(is)
					+ this.map.getHeight(itemX[i], itemY[i]));
			// itemType indexes objectSprites, so it must be 0..objectSpriteCount-1.
			itemType[i] = is.readByte();
			itemCollected[i] = 0;
		}

		is.close();

		// The shark starts 3 pixels above ground, heading 90, at the midpoint speed (9216 + 12288)
		// >> 1 = 10752, in state 0.
		setPosition(startX, startY, map.getHeight(startX, startY) + 3,
				90, (minSpeed + maxSpeed) >> 1, 0, 0);
	}

	/**
	 * Reads and scales an unsigned byte from the input stream and converts it
	 * to a pixel coordinate (1 map unit = 32 pixel). The value is offset by
	 * half a block (16 pixel).
	 *
	 * @param is The input stream to read from.
	 * @return The value which is scaled to a pixel coordinate.
	 * @throws Exception
	 */
	private short readScaledShort(DataInputStream is) throws Exception {
		// The largest result, 255 * 32 + 16 = 8176, fits in a short.
		return (short) ((readUnsignedByte(is) << 5) + 16);
	}

	/**
	 * Reads an 8 bit byte from the input stream and converts it to an
	 * unsigned 16 bit short.
	 *
	 * @param is The input stream to read from.
	 * @return The short representation of the byte.
	 * @throws Exception
	 */
	private short readUnsignedByte(DataInputStream is) throws Exception {
		// -128..-1 become 128..255, so -1 becomes 255.
		short returnValue = is.readByte();
		if (returnValue < 0) {
			returnValue += 256;
		}
		return returnValue;
	}

	/**
	 * Sets a new position of the shark in pixel coordinates.
	 */
	public void setPosition(int x, int y, int z, int heading,
		int speed, int verticalSpeed, int animState) {
		// Coordinates become 16.16 fixed point. The given state is entered through setState, so
		// its entry actions run.
		this.posX = x << 16;
		this.posY = y << 16;
		this.posZ = z << 16;
		this.heading = heading;
		this.speed = speed;
		this.lateralSpeed = speed;
		this.verticalSpeed = verticalSpeed;
		this.setState(animState);
		jumpTime = 0;
		// Resetting lastTime keeps the next tick from counting time spent before the move.
		lastTime = System.currentTimeMillis();
		// update screen position
		updateScreenPosition();
	}

	/**
	 * Keys map to trackState in numeric keypad layout: 2 up, 4 left, 6 right, 8 down, 5 fire. A
	 * value of 2 means fully on.
	 */
	public void applyInput(int direction) {
		// clear all tracks
		for (int i = 0; i < 10; i++) {
			trackState[i] = 0;
		}

		// skip the very first update
		if (firstUpdate) {
			// The very first call only clears the tracks. No tick runs and that input is dropped.
			firstUpdate = false;
			return;
		}

		if ((direction & GameCanvas.UP_PRESSED) != 0) {
			trackState[2] = 2;
		}
		if ((direction & GameCanvas.LEFT_PRESSED) != 0) {
			trackState[4] = 2;
		}
		if ((direction & GameCanvas.RIGHT_PRESSED) != 0) {
			trackState[6] = 2;
		}
		if ((direction & GameCanvas.DOWN_PRESSED) != 0) {
			trackState[8] = 2;
		}
		if ((direction & GameCanvas.FIRE_PRESSED) != 0) {
			trackState[5] = 2;
			jumpTime = lastTime + 10L;
		}

		// perform shark update
		tick();

		// update screen positions
		updateScreenPosition();
	}

	/**
	 * Track values are clamped to the sub-step length dt. Rows 1-3 accelerate, rows 7-9 brake,
	 * columns 1/4/7 turn left and 3/6/9 turn right. For example, up and right held over a 32 ms
	 * step give accelDelta 32 and turnDelta 32.
	 */
	public void computeTracks(long timeStamp, long lastTime) {
		int dt = (int) (lastTime - timeStamp);
		for (int i = 0; i < 10; i++) {
			switch (trackState[i]) {
			case 0: // off
				trackValue[i] = 0; // don't move
				break;
			case 1:  // coming on
				trackValue[i] = (int) (lastTime - trackStart[i]);
				break;
			case 2:  // on
				trackValue[i] = dt;  // move at full speed
				break;
			case 3:  // going off
				trackValue[i] = (int) (trackEnd[i] - timeStamp);
				break;
			}
			// clipping
			if (trackValue[i] > dt) {
				trackValue[i] = dt;
			}

			if (trackValue[i] < 0) {
				trackValue[i] = 0;
			}
		}

		// compute acceleration and turn factors
		accelDelta = trackValue[1]
				  + trackValue[2]
				  + trackValue[3]
				  - trackValue[7]
				  - trackValue[8]
				  - trackValue[9];
		// accDelta can't be > dt and < -dt
		if (accelDelta > dt) {
			accelDelta = dt;
		}

		if (accelDelta < -dt) {
			accelDelta = -dt;
		}

		turnDelta = trackValue[3]
				 + trackValue[6]
				 + trackValue[9]
				 - trackValue[1]
				 - trackValue[4]
				 - trackValue[7];
		// TurnDelta can't be > dt and < -dt
		if (turnDelta > dt) {
			turnDelta = dt;
		}

		if (turnDelta < -dt) {
			turnDelta = -dt;
		}
	}

	public void tick() {
		long currTime = System.currentTimeMillis();
		int dt = (int)(currTime - this.lastTime);   // time since last step, in msec
		if (dt > 250) {  // cap the step to 250 ms
			dt = 250;
		}

		if (timeReset) {
			dt = 0;
			this.timeReset = false;
		}

		if (pauseTicks > 0) {  // consume pause time first
			if (this.pauseTicks >= dt) {
				this.pauseTicks -= dt;
				dt = 0;
			} else {
				dt -= this.pauseTicks;
				this.pauseTicks = 0;
			}
		}

		long timeStamp = lastTime;
		this.lastTime = currTime;

		// do nothing after the game has ended
		if (this.ended) {
			return;
		}

		// tally end of level results
		if (this.completed) {
			tallyRewards(dt);
			return;
		}

		frameElapsed += dt;
		// Move other objects and enemies
		for (int j = objectCount - 1; j >= 0; --j) {
			PathFollower po = objects[j];
			po.move(dt);
		}

		// The step is split into sub-steps of at most STEPLIMIT ms, and a remainder between 33 and
		// 63 ms is halved so the last steps stay even. For dt = 100 the steps are 32, 32, 18 and
		// 18.
		while (dt > 0) {
			if (dt > (STEPLIMIT)) {
				if (dt < (STEPLIMIT << 1)) {
					step = dt >> 1;
				} else {
					step = (STEPLIMIT);
				}
			} else {
				step = dt;
			}

			// While timeBonus is nonzero, the timer moves ten times the step in its direction
			// instead of counting down, and timeBonus drains by the same amount. The last step
			// may overshoot, adding 320 when only 80 remain.
			if (timeBonus == 0) {
				timer -= step;
			} else {
				if (timeBonus > 0) {
					timer += (step * 10);
					timeBonus -= (step * 10);
					if (timeBonus < 0) {
						timeBonus = 0;
					}
				} else {
					timer -= (step * 10);
					timeBonus += (step * 10);
					if (timeBonus > 0) {
						timeBonus = 0;
					}
				}
			}

			// Running out of time costs a life and restarts from the level start. The loop stops,
			// but the frame update below still runs.
			if (timer <= 0) {
				respawn(true);
				break;
			} else {
				dt -= step;
			}

			long ts = timeStamp + step;
			computeTracks(timeStamp, ts);

			//check if a start of jump occurs in the processing time step
			if ((animState == 1)
			&& (jumpTime >= timeStamp) && (jumpTime <= ts)) {
				this.setState(2);
			}

			//check if the state timer is on, if so, reduce it.
			if (this.stateTimer > 0) {
				this.stateTimer -= step;
			}

			//if the state timer ran out, go back to running.
			if (this.stateTimer <= 0) {
				if (this.powered) {
					this.powered = false;
				}
				if (animState == 6) {
					this.setState(1);
				}
				if (animState == 0) {
					this.setState(1);
				}
			}

			// respawn when the hit animation is finished.
			if (((animState == 8)
			|| (animState == 9)) && finished && stateTimer <= 0) {
				respawn(false);
				return;
			}

			// speed control while running (don't accelerate if power mode is on)
			if ((animState == 1) || (animState == 6)) {
				if ((animState == 1) && !this.powered) {
					// Each millisecond of net up or down input changes speed by accelFactor, so 32
					// ms of up adds 512. Power mode skips this, so boostSpeed 18432 can stay
					// above maxSpeed.
					speed += accelDelta * accelFactor;
					if (speed > maxSpeed) {
						speed = maxSpeed;
					}
					if (speed < minSpeed) {
						speed = minSpeed;
					}
				}

				// state 6 turns in reverse
				if ((animState == 6)) {
					lateralSpeed = -speed;
				} else {
					lateralSpeed = speed;
				}
			}

			// gravity while in the air
			if ((animState == 2)
			|| (animState == 3)
			|| (animState == 5)) {
				// At gravity 48, a 32 ms step removes 1536 from verticalSpeed.
				verticalSpeed -= gravity * step;
				if (verticalSpeed > maxVerticalSpeed) {
					verticalSpeed = maxVerticalSpeed;
				}

				if (verticalSpeed < minVerticalSpeed) {
					verticalSpeed = minVerticalSpeed;
				}
			}

			if ((animState == 2)
			  || (animState == 3)
			  || (animState == 5)
			  || (animState == 1)
			  || (animState == 6)) {
				// Positions are 16.16 fixed point, and forward means decreasing y. At maxSpeed
				// 12288 a 32 ms step moves (12288 * 32) >> 2 = 98304, which is 1.5 pixels.
				// Sideways motion scales with turnDelta, which is never larger than the step.
				nextY = posY - (((speed * step) >> 2));
				nextX = posX + (((lateralSpeed * turnDelta) >> 2));
				nextZ = posZ + (((verticalSpeed * step) >> 2));

				// check for any collisions and map information
				int situation = probeSurroundings();

				switch (animState) {
				case 1: // running
				case 6:
					if (situation == 3) { // blocked
						nextX = posX;
						nextY = posY;
					}
					if (situation == -1) { // no ground
						setState(3);
					}
					break;
				case 2: // in the air
				case 3:
				case 5:
					// When blocked in the air, the horizontal move is dropped and the probe is
					// repeated at the old spot with the new height. If still blocked, rising
					// stops, so the shark cannot climb a wall.
					if (situation == 3) {
						nextX = posX;
						nextY = posY;
						situation = probeSurroundings();
						if ((situation == 3) && (verticalSpeed > 0)) {
							verticalSpeed = 0;
						}
					}

					// go back to running state
					if ((situation == 1) && (verticalSpeed <= 0x1000)) {
						setState(1);
					}
					// Missing ground counts as leaving the map only below -40 pixels.
					if ((situation == -1) && ((posZ >> 16) < -40)) {
						// fell off the map
						setState(20);
						return;
					}
					break;
				}

				// finally assign next positions
				posX = nextX;
				posY = nextY;
				posZ = nextZ;

				if ((animState == 1)
				|| (animState == 6)
				|| (animState == 8)
				|| (animState == 9)) {
					// Grounded states are kept 3 pixels above the highest probed ground, matching
					// the +3 in setPosition and lying inside the -2..5 standing band.
					posZ = (groundHeight + 3) << 16; // stick to ground
				}

				// check shark's current view of tile map
				nextX = nextX >> 16;
				// The tile lookup uses whole pixels, 2 pixels ahead of the shark. Tiles are 32
				// pixels square.
				nextY = (nextY >> 16) - 2;
				tileType = this.map.tiles[(nextX >> 5)
						+ this.map.width * (nextY >> 5)];
				int groundMiddle = this.map.getHeight(nextX, nextY);

				// bumpable is re-armed only after leaving a type 3 tile, so one stay on the tile
				// gives one bump.
				if (tileType != 3) { // left the bumpable tile
					bumpable = true;
				}

				// reaction on tiletype
				if ((tileType != 0) && (tileType != 15)) {
					//check if at the end of the map
					if (((posY >> 21) <= mapCols)
					&& (groundMiddle - 5 <= posZ >> 16)) {
						completeLevel();
						break;
					}

					// Tile effects apply only to a grounded runner whose centre ground is within 4
					// pixels of groundHeight.
					if (((animState == 1)
					|| (animState == 6)) && (situation == 1)
					&& (groundMiddle < groundHeight + 5)
					&& (groundMiddle > groundHeight - 5)) {
						switch (tileType) {
						case 1: // spring
							setState(5);
							break;
						case 2: // speed up
							// powered is set directly because setState would clear it. stateTimer
							// ends it after powerUpDuration.
							this.powered = true;
							stateTimer = powerUpDuration;
							speed = boostSpeed;
							lateralSpeed = maxSpeed;
							break;
						case 3: // bumpable object
							if (bumpable) {
								int tx = nextX & map.tileMask;
								int ty = nextY & map.tileMask;
								// The bump triggers only when both masked in-tile coordinates lie
								// between 3 and map.height - 3.
								if ((tx > 2) && (tx < map.height - 2)
								&& (ty > 2) &&(ty < map.height - 2)) {
									setState(10);
									bumpable = false;
								}
							}
							break;
						case 5:
							// State 6 is not restarted while already in it, so hurtTicks counts
							// from the first contact.
							if (animState != 6) {
								stateTimer = hurtTicks;
								setState(6);
							}
							break;
						}
					}
				}

				if ((tileType == 4) // checkpoint
				&& (groundMiddle - 5 <= posZ >> 16)) {
					// Checkpoints are stored in tile coordinates, and setTarget ignores the same
					// tile a second time.
					setTarget(nextX >> 5,
							nextY >> 5);
				}
			}
			timeStamp = ts;
		}

		// change frame - depending on the current animation
		if (pendingFrame != -1) {
			frame = pendingFrame;
			frameElapsed = 0;
			pendingFrame = -1;
		} else {
			switch (animState) {
				case 1: // running, handled below
					break;
				case 2:
				case 5:
					if (animState == 2) {
						frameDuration = 100;
					}
					if (animState == 5) {
						frameDuration = 150;
					}
					while (frameElapsed >= frameDuration) {
						frame++;
						frameElapsed -= frameDuration;
					}

					// Jumping and sprung both switch to falling once the frame index reaches
					// frameCounts[4].
					if (frame >= frameCounts[4]) {
						setState(3);
					}
					return;
				case 3: // falling
					frameDuration = 120;
					while (frameElapsed >= frameDuration) {
						frame++;
						frameElapsed -= frameDuration;
					}
					frame = frame % frameCounts[3];
					return;
				case 6:
					if (!dyingDone) {
						frameDuration = 100;
						while (frameElapsed >= frameDuration) {
							frame++;
							frameElapsed -= frameDuration;
						}
						// State 6 plays its frames once. After that the case breaks to the running
						// timing below, which wraps with frameCounts[0].
						if (frame >= frameCounts[6]) {
							frame = 0;
							dyingDone = true;
						}
						return;
					}
					break;
				case 8:
					if (finished) {
						return;
					}

					if (frameElapsed >= 200) {
						frame++;
						frameElapsed = 0;
					}

					//back to 1st frame if hit
					if ((hitPending) && (frame > 1)) {
						hitPending = false;
						frame = 0;
					}

					if ((!hitPending) && (frame >= frameCounts[10])) {
						finished = true;
						// endDelay is counted down by the step loop, which delays the respawn
						// after the last frame.
						stateTimer = endDelay;
						frame = frameCounts[10] - 1;
					}
					return;
				case 9:
					if (finished) {
						return;
					}

					if (frameElapsed >= 200) {
						frame++;
						frameElapsed = 0;
					}
					if (frame >= frameCounts[11]) {
						finished = true;
						stateTimer = endDelay;
						frame = frameCounts[11] - 1;
					}
					return;
				case 10: // bumping
					if (frameElapsed >= 90) {
						frame++;
						frameElapsed -= 90;
					}
					// After the last bump frame, the animation repeats from frame 2 as many more
					// times as retries says, then running resumes.
					if (frame >= frameCounts[8]) {
						if (retries == 0) {
							setState(1);
							return;
						}
						frame = 2;
						retries--;
					}
					return;
				default:
					return;
			}

			// running: set the frame speed according to the speed
			if (speed > maxSpeed) {
				frameDuration = 50;
			} else {
				// Frame duration runs from 100 ms at minSpeed to 60 ms at maxSpeed. At 10752 it is
				// 60 + 40 * 1536 / 3072 = 80 ms. Power speed above the maximum uses 50 ms.
				frameDuration = 60
					+ 40 * (maxSpeed - speed) / (maxSpeed - minSpeed);
			}
			while (frameElapsed >= frameDuration) {
				frame++;
				frameElapsed -= frameDuration;
			}
			frame = frame % frameCounts[0];
		}
	}

	/**
	 * Probes the terrain heights at four points around the next position.
	 * @return 3 if any point is higher ground blocking the way, 1 if the shark
	 * stands on ground (the highest such ground is stored in groundHeight),
	 * -1 otherwise.
	 */
	private int probeSurroundings() {
		// starting position
		int x = nextX >> 16;
		int y = nextY >> 16;
		// Probe points lie 4 pixels left and right of the shark, on its row and on the row 4
		// pixels ahead.
		int[] returnValues = new int[4];
		int[] groundLevels = new int[4];
		int offset = 4;

		// get current tileheights around the given position
		groundLevels[0] = map.getHeight(x - offset, y - offset);
		groundLevels[1] = map.getHeight(x + offset, y - offset);
		groundLevels[2] = map.getHeight(x - offset, y);
		groundLevels[3] = map.getHeight(x + offset, y);

		int posz2 = nextZ >> 16;

		// groundHeight is reset on every probe, so it stays 0 when no point can be stood on.
		groundHeight = 0;

		// compare current position with wanted positions
		for (int i = 0; i < 4; i++) {
			if (groundLevels[i] == -1) {
				returnValues[i] = -1;
			} else {
				// d is shark height minus ground height. Above 5 is air, -2..5 is standing, and
				// -74..-3 (with sightRange 75) is a wall. Ground 75 or more above is passed under,
				// and a map height of -1 means no ground. For example, a shark at 10 over ground
				// at 14 gives d = -4, which blocks.
				int d = posz2 - groundLevels[i];
				if (d > 5) {
					// ground is below
					returnValues[i] = -1;
				} else if (d >= -2) {
					// normal ground hit
					if (groundHeight < groundLevels[i]) {
						// update current highest groundHeight
						groundHeight = groundLevels[i];
					}
					returnValues[i] = 1;
				} else if (d > -(sightRange)) {
					// higher ground blocks the way
					returnValues[i] = 3;
				} else {
					returnValues[i] = -1;
				}
			}
		}

		// A wall at any point wins over ground at another.
		if ((returnValues[0] == 3)
		|| (returnValues[1] == 3)
		|| (returnValues[2] == 3)
		|| (returnValues[3] == 3)) {
			return 3;
		} else {
			if ((returnValues[0] == 1)
			|| (returnValues[1] == 1)
			|| (returnValues[2] == 1)
			|| (returnValues[3] == 1)) {
				return 1;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Initializes the animation to a new mode. Resets frame counters etc. to
	 * the default values. Invoking this method does <b>not</b> move the shark
	 * to another position.
	 *
	 * @param animState The animation mode to set.
	 */
	public void setState(int animState) {
		// things to do before exit
		if (powered) {
			// Every transition ends power mode.
			powered = false;
		}
		// The static animState still holds the old state here. It is shared by all instances.
		// Leaving state 6 sets lateralSpeed back to speed and speed to the midpoint 10752.
		if (FreddyAnimation.animState == 6) {
			this.lateralSpeed = speed;
			this.speed = (minSpeed + maxSpeed) >> 1;
		}

		// things to do for entering the new mode
		switch (animState) {
			case 0:
			  // State 0 holds the shark still for deathDelay before tick switches it to running.
			  stateTimer = deathDelay;
			  break;
			case 2: // jumping
			  // Clearing jumpTime keeps the same press from starting the jump again.
			  jumpTime = 0;
			  verticalSpeed = jumpImpulse;
			  break;
			case 5: // sprung
			  jumpTime = 0;
			  verticalSpeed = springImpulse;
			  break;
			case 6:
			  this.dyingDone = false;
			  this.speed = this.minSpeed;
			  break;
			case 8:
			case 9:
			  stateTimer = 0;
			  finished = false;
			  break;
			case 10:
			  this.retries = AppUtil.randomInt(3);
			  break;
			case 20: // fell off the map
			  // State 20 is never stored, because respawn's setPosition enters state 0 instead.
			  respawn(false);
			  return;
		}

		// reset frame values
		frameElapsed = 0;
		frame = 0;

		// set new mode
		FreddyAnimation.animState = animState;
	}

	/**
	 * Updates the camera coordinates behind the shark. To use (immediately)
	 * after any kind of position- or rotational change.
	 */
	private void updateScreenPosition() {
		// The camera sits radius behind the shark, opposite its heading.
		screenX = posX + ((radius * TrigTable.cos(heading + 180)) >> 2);
		screenY = posY - ((radius * TrigTable.sin(heading + 180)) >> 2);

		// camera position into tile position
		tileX = screenX >> 21;
		// >> 21 drops the 16 fraction bits and the 5 in-tile bits.
		tileY = screenY >> 21;

		// camera height
		screenHeight = (posZ >> 16) + heightOffset;

		// update camera angle
		screenAngle = heading;
	}

	/**
	 * File layout: pen count, animation count, then per animation a frame count and per frame x/y
	 * offsets followed by frame data, then palette size and RGB ints. Counts are signed bytes.
	 */
	public void loadFrames(String charFileName) throws Exception {
		// Open the file and set the first byte.
		DataInputStream is = new DataInputStream(getClass().
			 getResourceAsStream(charFileName));

		// Read the number of colors of the character sprite.
		byte numpens = is.readByte();

		// Read the number of animations.
		animationCount = is.readByte();

		frameCounts = new int[animationCount];
		frames = new Frame[animationCount][];
		frameOffsetX = new short[animationCount][];
		frameOffsetY = new short[animationCount][];

		for (int i = 0; i < animationCount; i++) {
			byte frameCount = is.readByte();
			frameCounts[i] = frameCount;
			frames[i] = new Frame[frameCount];
			frameOffsetX[i] = new short[frameCount];
			frameOffsetY[i] = new short[frameCount];
			for (int j = 0; j < frameCount; j++) {
				frameOffsetX[i][j] = is.readShort();
				frameOffsetY[i][j] = is.readShort();
				// frame, opaque/transparent, number of colors/pens.
				frames[i][j] = new Frame(is, false, numpens);
			}
		}

		// Read the number of palette colors
		paletteSize = is.readByte();

		// Read each color and make it opaque.
		palette = new int[paletteSize];
		for (int i = 0; i < paletteSize; i++) {
			// Alpha is forced to opaque.
			palette[i] = 0xff000000 | is.readInt();
		}
		is.close();

		// Apply the color palette to all character frames.
		for (int i = animationCount - 1; i >= 0; i--) {
			for (int j = frameCounts[i] - 1; j >= 0; j--) {
				frames[i][j].applyPalette(paletteSize, palette);
			}
		}

		// Build a combined 7-frame animation 10 from frames of animations 11 and 10
		Frame[] combinedFrames = new Frame[7];

		short[] offsetX = new short[7];
		short[] offsetY = new short[7];
		// This needs at least 12 animations, with 4 frames in animation 11 and 3 in animation 10.
		// The result replaces animation 10 and its frame count.
		combinedFrames[0] = frames[11][0];
		combinedFrames[1] = frames[11][1];
		combinedFrames[2] = frames[10][0];
		combinedFrames[3] = frames[11][2];
		combinedFrames[4] = frames[11][3];
		combinedFrames[5] = frames[10][1];
		combinedFrames[6] = frames[10][2];

		offsetX[0] = frameOffsetX[11][0];
		offsetX[1] = frameOffsetX[11][1];
		offsetX[2] = frameOffsetX[10][0];
		offsetX[3] = frameOffsetX[11][2];
		offsetX[4] = frameOffsetX[11][3];
		offsetX[5] = frameOffsetX[10][1];
		offsetX[6] = frameOffsetX[10][2];

		offsetY[0] = frameOffsetY[11][0];
		offsetY[1] = frameOffsetY[11][1];
		offsetY[2] = frameOffsetY[10][0];
		offsetY[3] = frameOffsetY[11][2];
		offsetY[4] = frameOffsetY[11][3];
		offsetY[5] = frameOffsetY[10][1];
		offsetY[6] = frameOffsetY[10][2];

		frames[10] = combinedFrames;
		frameOffsetX[10] = offsetX;
		frameOffsetY[10] = offsetY;
		frameCounts[10] = 7;
	}

	/**
	 * Draw shark.
	 *
	 * @param gg Graphics to draw on.
     */
	public void drawCharacter(RenderBuffer gg) {
		// With radius 12288, upperbound is 48 and depth is 18.
		int upperbound = radius >> 8;
		int depth = (upperbound >> 1) - 6;
		if (depth <= 0) {
			depth = 1;
		}

		int anim = 0;

		// choose the animation of the current state
		switch (animState) {
			case 0:
			  anim = 4;
			  // State 0 always shows the first frame of animation 4.
			  frame = 0;
			  break;
			case 1: // running: straight, left or right
			  // Positive turnDelta (the right-hand keys) picks animation 2, negative picks 1.
			  if (turnDelta > 0) {
				anim = 2;
			  } else if (turnDelta == 0) {
				anim = 0;
			  } else {
				anim = 1;
			  }
			  break;
			case 2:
			  anim = 4;
			  break;
			case 3:
			  anim = 3;
			  break;
			case 5:
			  anim = 5;
			  break;
			case 6:
			  if (dyingDone) {
				anim = 7;
			  } else {
				anim = 6;
			  }
			  break;
			case 8:
			  if (hitPending) {
				anim = 9;
			  } else {
				anim = 10;
			  }
			  break;
			case 9:
			  anim = 11;
			  break;
			case 10:
			  anim = 8;
			  break;
		}

		int yos = game.rowRenderer.projectRow(posZ >> 16, upperbound)
			- (frameOffsetY[anim][frame] * 256 >> 8);
		// The shark is drawn around CAMERAMID horizontally, at its projected height.
		int xos = CAMERAMID - (frameOffsetX[anim][frame] * 256 >> 8);

		try {
			Frame freddy = frames[anim][frame];
			freddy.draw(gg, xos, yos, freddy.width, freddy.height,
						depth, 0, 16);
		} catch (Exception e) {
			AppUtil.reportError(e, "Drawing Character " + anim + " " + frame);
		}
	}

	/**
	 * Handles item pickups and enemy contact and draws the collectibles and
	 * path followers.
	 *
	 * @param gg Graphics to draw on.
     */
	public void drawObjects(RenderBuffer gg) throws Exception {
		int z = posZ >> 16;

		int cx = screenX >> 16;    // x coordinate of camera
		int cy = screenY >> 16;    // y coordinate of camera

		int cxt = posX >> 16;    // x coordinate of shark
		int cyt = posY >> 16;    // y coordinate of shark

		for (int i = itemCount - 1; i >= 0; i--) {
			// ny is how far ahead of the camera the item lies. Rows -31 to camera.maxZone - 1 are
			// checked, but only rows beyond shift are drawn.
			int ny = cy - itemY[i];  //distance of the collectible from the camera
			if ((ny > -32)
			  && (ny < camera.maxZone)
			  && (itemCollected[i] == 0)) {
				int xnt = itemX[i] - cxt;
				int ynt = itemY[i] - cyt;
				//check if the shark collects the item
				if (((xnt * xnt) + (ynt * ynt)) <= 256
				  && itemHeight[i] > z
				  && itemHeight[i] < z + sightRange) {
					// Give the reward to the shark
					switch (itemType[i]) {
						case 1: // coin
						case 0:
						  coins++;
						  break;
						case 2: // adds time
						  // This makes tick add about 10 seconds to the timer, 10 ms per ms,
						  // instead of counting down.
						  timeBonus = 10000;
						  break;
						case 3: // removes time
						  timeBonus = -10000;
						  break;
						case 4: // 1UP
						  lives++;
						  // Lives are capped at 9 because drawHud shows them as one glyph, and
						  // glyph 10 is the colon.
						  if (lives > 9) {
							lives = 9;
						  }
						  break;
						case 5: // gem
						  gems++;
						  break;
					}
					// 1 marks an item collected since the last checkpoint. setTarget turns it into
					// 2.
					itemCollected[i] = 1;
				} else if (ny > camera.shift) {
					// convert the tile position to the screen position
					int xos = ((itemX[i] - cx) * camera.stepTable[ny] >> 8) + camera.halfRows;
					if (xos >= minScreenX && xos <= maxScreenX) {
						int yos = camera.projectRow(itemHeight[i], ny);

						int depth = (ny >> 1) - 6;
						if (depth <= 0) {
							depth = 1;
						}
						objectSprites[itemType[i]].draw(gg, xos, yos,
						camera.scaleTable[ny] * 320 >> 16, depth, 0, 0, 0,
						camera.shadeWeights[ny], camera.shadeLevels[ny]);
					}
				}
			}
		}

		for (int i = objectCount - 1; i >= 0; i--) {
			PathFollower po = objects[i];
			int ny = cy - po.posY;
			if (ny <= -32 || ny >= camera.maxZone) {
				continue;    //out of view, skip it
			}
			// Only followers in state 1 collide and are drawn. A mode 0 hit sets state 2.
			if (po.state != 1) {
				continue;    //not active
			}

			int dx = po.posX - cx;
			int xnt = po.posX - cxt;
			int ynt = po.posY - cyt;
			int an = TrigTable.atan2(dx, -ny);
			if (tileType != -1) {
				if (((xnt * xnt) + (ynt * ynt)) <= 256) {
					if ((animState != 8)
					&& (animState != 9)) { //not already hit

						int hitHeight = z - po.posZ;
						// Contact 26..44 pixels above a follower while not rising bounces the
						// shark up and skips the side check.
						if ((hitHeight > 25) && (hitHeight < 45) && verticalSpeed <= 0) {
							// bounce off the top
							verticalSpeed = jumpImpulse;
							setState(3);
							continue;
						}
						// A lower contact is a hit: mode 0 starts state 8 and removes the
						// follower, other modes start state 9.
						if ((hitHeight < 25) && (hitHeight > -50)) {
							if (po.mode == 0) {
								setState(8);

								// This is set after setState(8), which resets finished and the
								// frame but not hitPending.
								hitPending = true;

								po.state = 2;
								continue;
							} else if ((animState != 9)
							&& (animState != 8)) {
								setState(9);
							}
						}
					}
				}
			}
			if (ny > camera.shift) {
				// convert the tile position to the screen position
				int xos = (dx * camera.stepTable[ny] >> 8) + camera.halfRows;
				if (xos >= minScreenX && xos <= maxScreenX) {
					int ag;
					if (po.finished) {
						// Finished followers turn to face the shark. Others are drawn relative to
						// the view direction.
						ag = TrigTable.atan2(xnt, ynt) - 90;
					} else {
						ag = 180 - (an - po.heading);
					}
					int yos = camera.projectRow(po.posZ, ny);

					int depth = (ny >> 1) - 6;
					if (depth <= 0) {
						depth = 1;
					}
					// mode picks the sprite, so only modes 0 and 1 can be drawn.
					characterSprites[po.mode].draw(gg, xos, yos,
					camera.scaleTable[ny] * 320 >> 16, depth, ag, 0, 0,
					camera.shadeWeights[ny], camera.shadeLevels[ny]);
				}
			}
		}
	}

	/**
	 * Creates the character and collectible sprites.
	 */
	public void loadSprites() {
		try {
			characterSprites = new Sprite3D[2];
			characterSprites[0] = new Sprite3D("/orka.char",
			   angleTable, null, 320, -1, false, false);

			characterSprites[1] = new Sprite3D("/remus.char",
			  angleTable, null, 210, -1, false, false);

			objectSprites = new Sprite3D[objectSpriteCount];
			for (int i = 0; i < objectSpriteCount; i++) {
				objectSprites[i] =  new Sprite3D("/object" + i + ".char", null,
					null, 256, -1, false, false);
			}
		} catch (Exception e) {
			AppUtil.reportError(e, "Create Sprites");
		}
	}

	/**
	 * Handles model data after losing a life: Check for game over, reset item
	 * and enemy status and move the shark to the start or the last checkpoint.
	 *
	 * @param resetStateInfo If true, the level restarts from the start
	 * position; otherwise the shark returns to the last checkpoint.
     */
	public void respawn(boolean resetStateInfo) {
		// The life is spent before the check, so lives reaching -1 ends the game with nothing
		// reset.
		lives--;

		// exit when losing last life
		if (lives < 0) {
			showEndMessage(true);
			return;
		}

		// reset all path followers
		for (int i = objectCount - 1; i >= 0; i--) {
			PathFollower os = objects[i];
			os.resetPath();
		}

		if (resetStateInfo) {  // reset everything
			timeBonus = 0;
			timer = startTimer;
			coins = 0;
			gems = 0;
			targetX = -1;  // no checkpoint
			setPosition(startX, startY, map.getHeight(startX, startY)
				+ 3, 90, (minSpeed + maxSpeed) >> 1, 0, 0);

			// reset all collected items (not the 1UPs)
			for (int i = itemCount - 1; i >= 0; i--) {
				// Type 4 stays collected across restarts, so each 1UP gives one life per level.
				// Items at state 2 are reset here as well.
				if (itemType[i] != 4) {
					itemCollected[i] = 0;
				}
			}
		} else {  // go back to the checkpoint
			timer = savedTimer;  //the remaining time at the checkpoint
			if (this.targetX != -1) {
				// targetX and targetY hold tile coordinates until here. They are shifted to pixels
				// in place.
				targetX = targetX << 5;  // tile to pixel position
				targetY = targetY << 5;
				setPosition(targetX + 16, targetY + 16, map.getHeight(targetX,
									   targetY) + 3, 90,
									   (minSpeed + maxSpeed) >> 1, 0, 0);
			} else {// no checkpoint, go to the start position
				setPosition(startX, startY, map.getHeight(startX, startY)
					+ 3, 90, (minSpeed + maxSpeed) >> 1, 0, 0);
			}

			// Cancel anything collected after the checkpoint
			for (int i = itemCount - 1; i >= 0; i--) {
				// Only items at state 1 are taken back, and the coin and gem counts with them.
				// Items marked 2 at a checkpoint stay, and a collected 1UP keeps its extra life.
				if (itemCollected[i] == 1) {
					switch (itemType[i]) {
						case 0:
						case 1:
						  coins--;
						  break;
						case 5:
						  gems--;
						  break;
					}
					if (itemType[i] != 4) {
						itemCollected[i] = 0;
					}
				}
			}
		}
	}

	/**
	 * Stores a new checkpoint. Collected items are permanently collected.
	 */
	public void setTarget(int x, int y) {
		// Do nothing if the same target is set twice.
		if ((x != targetX) || (y != targetY)) {
			targetX = x;
			targetY = y;
			// respawn(false) restores this timer.
			savedTimer = timer;  //save the current remaining time for the shark.

			//Mark as permanent collected.
			for (int i = itemCount - 1; i >= 0; i--) {
				if (itemCollected[i] == 1) {
					// State 2 survives respawn(false), so these items are no longer taken back on
					// a checkpoint return.
					itemCollected[i] = 2;
				}
			}
		}
	}

	/**
	 * Saves current game state.
	 */
	public void saveState() {
		ByteArrayOutputStream bo;
		DataOutputStream os;
		byte[] data;
		try {
			bo = new ByteArrayOutputStream();
			os = new DataOutputStream(bo);
			// Field order must match loadState exactly. Follower count, item count and levelIndex
			// are not stored, so a record only loads correctly into the same level after
			// loadLevel.
			os.writeBoolean(this.completed);
			os.writeBoolean(this.tallyDone);
			os.writeShort(this.messageY);
			os.writeInt(lives);
			os.writeInt(score);
			os.writeInt(startTimer);
			os.writeInt(timer);
			os.writeInt(coins);
			os.writeInt(gems);
			os.writeInt(animState);
			os.writeInt(posX);
			os.writeInt(posY);
			os.writeInt(posZ);
			os.writeInt(heading);
			os.writeInt(speed);
			os.writeInt(verticalSpeed);
			os.writeBoolean(hitPending);
			os.writeBoolean(finished);
			os.writeInt(frame);
			os.writeInt(targetX);
			os.writeInt(targetY);
			os.writeInt(savedTimer);
			os.writeInt(stateTimer);
			os.writeBoolean(dyingDone);
			os.writeBoolean(powered);
			os.writeBoolean(bumpable);
			os.writeInt(retries);
			os.writeInt(this.timeBonus);
			for (int i = 0; i < objectCount; i++) {
				final PathFollower obj = objects[i];
				// state is truncated to a byte.
				os.writeByte(obj.state);
				os.writeInt(obj.posX);
				os.writeInt(obj.posY);
				os.writeInt(obj.heading);
			}
			for (int i = 0; i < itemCount; i++) {
				os.writeByte(itemCollected[i]);
			}
			data = bo.toByteArray();
			os.close();
		} catch (Exception e) {
			// on error the saved state stays unchanged
			return;
		}

		// Save the game state only if no error occurred.
		AppUtil.writeRecord("SaveB", data);
	}

	/**
	 * Loads a previously saved game state.
	 */
	public void loadState() {
		byte[] data = AppUtil.readRecord("SaveB");
		if ((data == null) || (data.length == 0)) {
			return;
		}

		ByteArrayInputStream btin;
		DataInputStream instream;

		// Load game status.
		try {
			btin = new ByteArrayInputStream(data);
			instream = new DataInputStream(btin);
			// A failure part way leaves the fields read so far in place and skips
			// updateScreenPosition.
			this.completed = instream.readBoolean();
			this.tallyDone = instream.readBoolean();
			this.messageY = instream.readShort();
			lives = instream.readInt();
			score = instream.readInt();
			startTimer = instream.readInt();
			timer = instream.readInt();
			coins = instream.readInt();
			gems = instream.readInt();
			// animState is assigned directly, so no setState entry actions run.
			animState = instream.readInt();
			posX = instream.readInt();
			posY = instream.readInt();
			posZ = instream.readInt();
			heading = instream.readInt();
			speed = instream.readInt();
			verticalSpeed = instream.readInt();
			hitPending = instream.readBoolean();
			finished = instream.readBoolean();
			frame = instream.readInt();
			targetX = instream.readInt();
			targetY = instream.readInt();
			savedTimer = instream.readInt();
			stateTimer = instream.readInt();
			dyingDone = instream.readBoolean();
			powered = instream.readBoolean();
			bumpable = instream.readBoolean();
			retries = instream.readInt();
			this.timeBonus = instream.readInt();
			for (int i = 0; i < objectCount; i++) {
				PathFollower obj = objects[i];
				obj.state = instream.readByte();
				obj.posX = instream.readInt();
				obj.posY = instream.readInt();
				obj.heading = instream.readInt();
			}
			for (int i = 0; i < itemCount; i++) {
				itemCollected[i] = instream.readByte();
			}
			instream.close();
		} catch (Exception e) {
			// an invalid save state can't be loaded
			return;
		}
		// set correct screen position
		updateScreenPosition();
		scoreAccumulator = 0;

		// This uses the current levelIndex, since it is not in the record.
		if (completed) {
			messageLines = TextItem.wrapText(
			"Congratulations!\n"
			+ "Level " + (levelIndex + 1) + " completed.",
			132, Config.font);
		}
	}

	/**
	 * Ends the game.
	 *
	 * @param defeat Set to true if player is defeated.
     */
	public void showEndMessage(boolean defeat) {
		this.ended = true;

		SharkGame.gameInProgress = 0;
		messageY = 120;

		// This counts levels finished since the level the game started from, and a win adds the
		// current one. LevelNames.names needs an entry for every possible count.
		int maxLevels = levelIndex - SharkGame.selectedLevel; // number of completed levels
		if (!defeat) { // Victory
			maxLevels++;
		}

		String message;
		if (defeat) {
			message = "Game Over\n\n";
			if (maxLevels == 0) {
				message += "You haven't completed any level.";
			} else {
				message += "You've completed ";
				message += LevelNames.names[maxLevels];
				if (maxLevels == 1) {
					message += " level. Score:";
				} else {
					message += " levels. Score:";
				}
			}
		} else {
			message = "Congratulations. You've completed the game. Score:";
		}
		messageLines = TextItem.wrapText(message, 132, Config.font);

		// score of player screen
		SharkGame.newScoreRank = game.insertScore(score);
	}

	/**
	 * Ends a level. Sets a flag and shows a message for a short period.
     */
	public void completeLevel() {
		// Unlock the next level
		if (SharkGame.unlockedLevels < levelIndex + 2) {
			// levelIndex + 2 is the number of playable levels including the next one. Finishing
			// index 0 unlocks 2.
			SharkGame.unlockedLevels = levelIndex + 2;
		}

		// Clamp to the number of levels; otherwise save the options
		if (SharkGame.unlockedLevels > game.levelCount) {
			// Options are saved only when no clamping was needed.
			SharkGame.unlockedLevels = game.levelCount;
		} else {
			game.saveOptions();
		}

		// Set a flag that this level is completed
		completed = true;
		messageY = SharkGame.SCORE_ANIMATION_YSTART;

		// We have nothing to add to the score yet.
		scoreAccumulator = 0;

		// Prepare congratulation message.
		messageLines = TextItem.wrapText(
		"Congratulations!\n"
		+ "Level " + (levelIndex + 1) + " completed.",
		132, Config.font);
	}

	/**
	 * Counts the current level rewards: Coins, gems and remaining time.
	 * @param dt
     */
	public void tallyRewards(int dt) {
		int dScore;

		// Phases run in order, one per call, with leftover time carried in scoreAccumulator. The
		// message slides to y 120 at 1 pixel per 10 ms. Then each coin gives 10 points per 200 ms,
		// each gem 50 per 500 ms, and each whole remaining second 2 points per 20 ms. For example,
		// 3 coins with 450 ms accumulated pay 2 coins for 20 points and keep 50 ms.
		scoreAccumulator += dt;

		// Move the message up to its target position first
		if (this.messageY > 120) {
			dScore = scoreAccumulator / 10;
			this.messageY -= dScore;
			if (this.messageY < 120) {
				this.messageY = 120;
			}
			scoreAccumulator -= dScore * 10;
			return;
		}

		//calculate the scores for coins
		if (this.coins > 0) {
			dScore = scoreAccumulator / 200;
			if (dScore > this.coins) {
				dScore = this.coins;
			}
			this.coins -= dScore;
			this.score += dScore * 10;
			scoreAccumulator -= dScore * 200;
			return;
		}

		//calculate the scores for gems
		if (this.gems > 0) {
			dScore = scoreAccumulator / 500;
			if (dScore > this.gems) {
				dScore = this.gems;
			}
			this.gems -= dScore;
			this.score += dScore * 50;
			scoreAccumulator -= dScore * 500;
			return;
		}

		// count the remaining seconds
		dScore = this.timer / 1000;

		// The sub-second remainder of the timer is never scored.
		if (dScore > 0) {  //still not finished
			int dTime = scoreAccumulator / 20;
			if (dTime > dScore) {
				dTime = dScore;
			}
			this.timer -= dTime * 1000;
			this.score += dTime * 2;
			scoreAccumulator -= dTime * 20;
			return;
		}

		tallyDone = true;
	}

	public void loadImages() {
		try {
			fontImage = Image.createImage("/font.png");
			// font.png holds 11 glyphs side by side, with index 10 the colon. items.png holds five
			// icons: coin at 0, gem at 1, shark at 2.
			glyphWidth = fontImage.getWidth() / 11;
			glyphHeight = fontImage.getHeight();

			itemsImage = Image.createImage("/items.png");
			itemIconWidth = itemsImage.getWidth() / 5;
			itemIconHeight = itemsImage.getHeight();

			completeImage = Image.createImage("/complete.jpg");
		} catch (Exception e) {
			AppUtil.reportError(e, "HUD images");
		}
	}
	/**
	 * Draw the HUD:
	 * <ul>
	 * <li> Time left
	 * <li> Number of coins collected
	 * <li> Number of gems collected
	 * <li> Number of lives
	 * </ul>
	 * At the end of a level or the game the message and the score are shown.
	 * @param g Graphics to paint on.
	 */
	public void drawHud(Graphics g) {
		int seconds = this.timer / 1000; //get time
		int index, tmp;

		if (seconds < 0) {
			seconds = 0;
		}
		// Draw time

		// Calculate minutes
		index = seconds / 60;
		// Minutes use one glyph, so only 0..9 minutes show. 125 s draws 2:05.
		tmp = seconds - (index * 60);
		seconds = tmp;

		// Draw minutes
		GraphicsUtil.drawRegionAnchored(g, fontImage,
			glyphWidth * index, 0, glyphWidth, glyphHeight, 0, 66, 6,
			Graphics.TOP | Graphics.LEFT);

		// Draw colon sign
		GraphicsUtil.drawRegionAnchored(g, fontImage,
			glyphWidth * 10, 0, glyphWidth, glyphHeight, 0, 77, 6,
			Graphics.TOP | Graphics.LEFT);

		// Calculate seconds*10
		index = (seconds / 10);
		tmp = seconds - (index * 10);
		seconds = tmp;

		// Draw seconds*10
		GraphicsUtil.drawRegionAnchored(g, fontImage,
			index * glyphWidth, 0, glyphWidth, glyphHeight, 0, 86, 6,
			Graphics.TOP | Graphics.LEFT);

		// Draw seconds
		GraphicsUtil.drawRegionAnchored(g, fontImage,
			seconds * glyphWidth, 0, glyphWidth, glyphHeight, 0, 99, 6,
			Graphics.TOP | Graphics.LEFT);

		// Draw coins
		GraphicsUtil.drawRegionAnchored(g, itemsImage, 0, 0,
			itemIconWidth, itemIconHeight, 0, 14, 30,
			Graphics.HCENTER | Graphics.VCENTER);

		// Horizontal position of the coin count
		int countX = 26;

		// If the count is a two-digit number, draw the first digit
		if (coins >= 10) {
			// The coin tens digit is one glyph, so counts up to 99 show.
			GraphicsUtil.drawRegionAnchored(g, fontImage,
				(coins / 10) * glyphWidth, 0, glyphWidth, glyphHeight,
				 0, countX, 30, Graphics.LEFT | Graphics.VCENTER);
			countX = 39;
		}

		// Draw the last digit
		GraphicsUtil.drawRegionAnchored(g, fontImage,
			(coins % 10) * glyphWidth, 0, glyphWidth, glyphHeight, 0,
			countX, 30, Graphics.LEFT | Graphics.VCENTER);

		// Draw gems
		GraphicsUtil.drawRegionAnchored(g, itemsImage, itemIconWidth, 0,
			itemIconWidth, itemIconHeight, 0, 14, 60,
			Graphics.HCENTER | Graphics.VCENTER);

		// Horizontal position of the gem count
		countX = 26;

		// If the count is a two-digit number, draw the first digit
		if (gems >= 10) {
			GraphicsUtil.drawRegionAnchored(g, fontImage,
				(gems / 10) * glyphWidth, 0, glyphWidth, glyphHeight,
				 0, countX, 60, Graphics.LEFT | Graphics.VCENTER);
			countX += glyphWidth;
		}

		// Draw the last digit
		GraphicsUtil.drawRegionAnchored(g, fontImage,
			(gems % 10) * glyphWidth, 0, glyphWidth, glyphHeight, 0,
			countX, 60, Graphics.LEFT | Graphics.VCENTER);

		// Draw shark
		GraphicsUtil.drawRegionAnchored(g, itemsImage, itemIconWidth << 1, 0,
			itemIconWidth, itemIconHeight, 0, 162, 30,
			Graphics.HCENTER | Graphics.VCENTER);

		if (lives < 0) {
			// A negative lives value is written back as 0.
			lives = 0;
		}

		// Draw the number of remaining lives
		GraphicsUtil.drawRegionAnchored(g, fontImage,
			glyphWidth * lives, 0, glyphWidth, glyphHeight, 0, 150, 30,
			Graphics.VCENTER | Graphics.RIGHT);

		// draw message if end of game has been reached
		if (ended || completed) {
			// messageLines must be set whenever ended or completed is true.
			g.drawImage(completeImage, SharkGame.screenWidth >> 1, messageY,
				Graphics.HCENTER | Graphics.TOP);
			g.setColor(0x222233);
			// draw the text
			int xStart = SharkGame.screenWidth >> 1;
			int y = messageY + 10;
			for (int i = 0; i < messageLines.length; i++, y += Config.lineHeight
			  + 4) {
				g.drawString(messageLines[i], xStart, y,
				Graphics.HCENTER | Graphics.TOP);
			}

			// Draw total score
			if (!ended || (score != 0)) {
				// The score is hidden only after the game has ended with a score of zero.
				drawNumber(g, score, SharkGame.screenWidth >> 1, y + 4,
					Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	/**
	 * Draw the end message and the score.
	 * @param g The Graphics to paint on.
	 */
	public void drawEndScreen(Graphics g) {
		g.setColor(0x222233);

		// Draw the message text
		int xStart = SharkGame.screenWidth >> 1;
		int y = 77;
		for (int i = 0; i < messageLines.length; i++, y += Config.lineHeight + 4) {
			g.drawString(messageLines[i], xStart, y,
				Graphics.HCENTER | Graphics.TOP);
		}

		// Draw total score
		if (!ended || (score != 0)) {
			drawNumber(g, score, SharkGame.screenWidth >> 1, y + 4,
				Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Draws a number at a position specified by the anchor point.
	 *
	 * @param g The Graphics to paint on.
	 * @param n The number to paint (from 0 to 9999).
	 * @param x Horizontal anchor point or left position of the first glyph.
	 * @param y Vertical anchor point or top position of the glyphs.
	 * @param anchor The bitwise combination of horizontal and vertical anchor
	 * constants.
     */
	public void drawNumber(Graphics g, int n, int x, int y, int anchor) {
		// Leading zeros are dropped, but 0 still draws one digit, and 305 draws three glyphs. The
		// width mil * glyphWidth is used to centre or right-align the number.
		int mil = 4; //number of digits
		int thousands = n / 1000;

		if (thousands == 0) {
			mil = 3;
		}

		n -= thousands * 1000;
		int hund = n / 100;  //hundreds
		if ((mil == 3) && (hund == 0)) {
			mil = 2;
		}

		n -= hund * 100;
		int tens = n / 10;  //tens
		if ((mil == 2) && (tens == 0)) {
			mil = 1;
		}

		n -= tens * 10;
		int ones = n; //ones

		int w = mil * glyphWidth;  //number width

		// Calculate the position of the first number
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w >> 1;
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= glyphHeight >> 1;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= glyphHeight;
		}

		if (mil == 4) {
			GraphicsUtil.drawRegionAnchored(g, fontImage, thousands * glyphWidth, 0,
				glyphWidth, glyphHeight, 0, x, y,
				Graphics.TOP | Graphics.LEFT);
			x += glyphWidth;
		}
		if (mil >= 3) {
			GraphicsUtil.drawRegionAnchored(g, fontImage, hund * glyphWidth, 0,
				glyphWidth, glyphHeight, 0, x, y,
				Graphics.TOP | Graphics.LEFT);
			x += glyphWidth;
		}
		if (mil >= 2) { //draw the tens
			GraphicsUtil.drawRegionAnchored(g, fontImage, tens * glyphWidth, 0,
				glyphWidth, glyphHeight, 0, x, y,
				Graphics.TOP | Graphics.LEFT);
			x += glyphWidth;
		}
		//draw the ones
		GraphicsUtil.drawRegionAnchored(g, fontImage, ones * glyphWidth, 0,
			glyphWidth, glyphHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
