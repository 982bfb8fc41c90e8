/*
 * Runs the shark, the FreddyAnimation player, on level index 0 one tick at a time while the game
 * loop is paused. The tests cover higher ground blocking the way, falling off and the checkpoint,
 * spring, speed-up, bump and hurt tiles, the timer, the end-of-level tally, the saved state and
 * path followers. loadMap(0, 3, 0) starts each test with three lives, which the fall test counts
 * down to two.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameDriver.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The shark's tick on level 1, run a step at a time while the game loop is paused. */
public class SharkRulesTest {
	FreddyAnimation p;

	@Before
	public void levelOneLoadedAndPaused() throws Exception {
		game();
		toRoot();
		game.pauseGame();
		game.loadMap(0, 3, 0);
		p = game.player;
	}

	@After
	public void backToTheMenu() throws Exception {
		toRoot();
	}

	/** One tick that ms milliseconds have passed for, as the game loop runs it. */
	void tick(int ms) {
		p.timeReset = false;
		p.pauseTicks = 0;
		// Backdating lastTime by ms makes the tick cover that span however fast the test runs.
		p.lastTime = System.currentTimeMillis() - ms;
		p.tick();
	}

	void put(int x, int y) {
		// Positions the shark 3 above the ground at pixel (x, y), heading 90, which points toward
		// decreasing y, at minimum speed.
		p.setPosition(x, y, p.map.getHeight(x, y) + 3, 90, p.minSpeed, 0, 1);
	}

	@Test
	public void higherGroundBlocksTheWayAndTheCameraFollowsBehind() {
		// Positions are 16.16 fixed point, so the camera sits 48 pixels behind the shark at larger
		// y, on the same x.
		assertEquals(48 << 16, p.screenY - p.posY);
		assertEquals(p.posX, p.screenX);
		// the raised block ends at y 383: the shark stops with its probe 4 pixels ahead at its edge
		put(9 * 32 + 16, 12 * 32 + 8);
		tick(100);
		tick(100);
		// 388 is the block's last row, 383, plus one, plus the 4-pixel probe.
		assertEquals(388, p.posY >> 16);
		// One column to the left there is no raised block, so the shark passes y 388.
		put(8 * 32 + 16, 12 * 32 + 8);
		tick(100);
		tick(100);
		assertTrue((p.posY >> 16) < 388);
	}

	@Test
	public void fallingOffTheSideCostsALifeAndReturnsToTheCheckpoint() {
		put(7 * 32 + 16, 17 * 32 + 20);
		tick(20);
		// Crossing tile (7, 17) makes it the checkpoint.
		assertEquals(7, p.targetX);
		assertEquals(17, p.targetY);
		int saved = p.savedTimer;
		// Coins and item slot 0, gained after the checkpoint, are lost on the fall, while slot 1
		// keeps its value.
		p.coins = 1;
		p.itemCollected[0] = 1;
		p.itemCollected[1] = 2;
		put(4 * 32 + 16, 17 * 32 + 16);
		// x 4*32+16 has no ground here, so the shark falls; up to 60 ticks of 50 ms give it three
		// seconds to lose the life.
		for (int i = 0; i < 60 && p.lives == 3; i++) {
			tick(50);
		}
		assertEquals(2, p.lives);
		assertEquals(7 * 32 + 16, p.posX >> 16);
		assertEquals(17 * 32 + 16, p.posY >> 16);
		assertEquals(saved, p.timer);
		assertEquals(0, p.coins);
		assertEquals(0, p.itemCollected[0]);
		assertEquals(2, p.itemCollected[1]);
	}

	@Test
	public void springSpeedUpBumpAndHurtTiles() {
		put(9 * 32 + 16, 23 * 32 + 16);
		// Each tile is tested by one tick on it: spring at (9, 23), speed-up at (7, 21), bump at
		// (9, 19), hurt at (9, 15).
		tick(20);
		assertEquals(5, FreddyAnimation.animState);
		assertEquals(p.springImpulse, p.verticalSpeed);
		put(7 * 32 + 16, 21 * 32 + 16);
		tick(20);
		assertTrue(p.powered);
		assertEquals(p.boostSpeed, p.speed);
		put(9 * 32 + 16, 19 * 32 + 16);
		tick(20);
		assertEquals(10, FreddyAnimation.animState);
		put(9 * 32 + 16, 15 * 32 + 16);
		tick(20);
		assertEquals(6, FreddyAnimation.animState);
		assertEquals(p.hurtTicks, p.stateTimer);
	}

	@Test
	public void theTimerCountsDownSpinsAfterTimeItemsAndRestartsTheLevelWhenOut() {
		put(7 * 32 + 16, 20 * 32 + 16);
		int timer = p.timer;
		tick(100);
		// The timer counts milliseconds: 100 ms takes 100 off, up to 110 allowing for the clock
		// moving during the tick.
		assertTrue(timer - p.timer >= 100 && timer - p.timer < 110);
		p.timeBonus = 10000;
		timer = p.timer;
		tick(100);
		// With timeBonus set, the timer instead rises by about 1000 in 100 ms.
		assertTrue(p.timer - timer >= 1000 && p.timer - timer < 1100);
		p.timeBonus = 0;
		p.timer = 30;
		// 30 ms left and a 50 ms tick runs the timer out: a life is lost and the level restarts at
		// its start row with the full timer.
		tick(50);
		assertEquals(2, p.lives);
		assertEquals(p.startTimer, p.timer);
		assertEquals(p.startY, p.posY >> 16);
	}

	@Test
	public void theTallyPaysCoinsThenGemsThenWholeSeconds() {
		p.messageY = 220;
		p.scoreAccumulator = 0;
		p.score = 0;
		p.coins = 3;
		p.gems = 1;
		p.timer = 10500;
		p.tallyRewards(100);
		// At messageY 220 the 100 ms only moves the message up by 10; payment comes at 120.
		assertEquals(210, p.messageY);
		p.messageY = 120;
		p.tallyRewards(450);
		// 450 ms pays two coins at 10 points each, with 50 ms carried in scoreAccumulator.
		assertEquals(1, p.coins);
		assertEquals(20, p.score);
		assertEquals(50, p.scoreAccumulator);
		p.tallyRewards(150);
		p.tallyRewards(500);
		assertEquals(80, p.score);
		p.tallyRewards(1000);
		assertEquals(100, p.score);
		// The 500 ms under a whole second stays on the timer, and the next call marks the tally
		// done without paying it.
		assertEquals(500, p.timer);
		assertFalse(p.tallyDone);
		p.tallyRewards(0);
		assertTrue(p.tallyDone);
		assertEquals(100, p.score);
	}

	@Test
	public void theSavedStateLoadsBackAndABrokenRecordIsLeftAlone() {
		put(7 * 32 + 16, 20 * 32 + 16);
		p.lives = 2;
		p.score = 123;
		p.coins = 4;
		p.targetX = 7;
		p.itemCollected[1] = 2;
		p.objects[1].posX = 200;
		p.saveState();
		int x = p.posX;
		int y = p.posY;
		// Every saved field is changed before loading, so each assert proves loadState restored
		// it.
		put(5 * 32, 10 * 32);
		p.lives = 3;
		p.score = 0;
		p.coins = 0;
		p.targetX = -1;
		p.itemCollected[1] = 0;
		p.objects[1].posX = 0;
		p.loadState();
		assertEquals(x, p.posX);
		assertEquals(y, p.posY);
		assertEquals(2, p.lives);
		assertEquals(123, p.score);
		assertEquals(4, p.coins);
		assertEquals(7, p.targetX);
		assertEquals(2, p.itemCollected[1]);
		assertEquals(200, p.objects[1].posX);

		// Loading this three-byte "SaveB" record leaves the current state, here one life,
		// unchanged.
		AppUtil.writeRecord("SaveB", new byte[] { 0, 0, 0 });
		p.lives = 1;
		p.loadState();
		assertEquals(1, p.lives);
	}

	@Test
	public void aPathFollowerWalksToEachPointInTurnAndLoops() {
		PathFollower f = p.objects[1];
		f.resetPath();
		int[] order = new int[5];
		int seen = 0;
		// move(50) advances pointIndex once the follower is within 8 pixels of its target; order
		// 2, 3, 0, 1, 2 shows four points looping.
		for (int i = 0; i < 1000 && seen < 5; i++) {
			int target = f.pointIndex;
			f.move(50);
			if (f.pointIndex != target) {
				assertTrue(Math.abs(f.posX - f.xPoints[target]) <= 8 && Math.abs(f.posY - f.yPoints[target]) <= 8);
				order[seen++] = f.pointIndex;
			}
		}
		assertArrayEquals(new int[] { 2, 3, 0, 1, 2 }, order);
		assertFalse(f.finished);

		// A single-point follower finishes on its first move and stays on its only point.
		PathFollower still = new PathFollower((byte) 1, new short[] { 100 }, new short[] { 200 }, (byte) 0, p.map);
		still.move(50);
		assertTrue(still.finished);
		assertEquals(100, still.posX);
		assertEquals(200, still.posY);
	}
}
