/*
 * Runs the real Lineland sketch in its own window and drives it from the test thread with JUnit.
 * Each test step is queued on the sketch and runs at the start of its next draw(), so game state
 * is only read or changed on the sketch's animation thread. onSketch blocks until a queued step
 * finishes, and waitFor polls a condition through it, frame by frame, until it holds or TIMEOUT
 * passes. Helpers post key events, build a GameState from level strings and run single updates.
 * start() must finish before a test touches the sketch, and end() tears the window down after each
 * test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.event.KeyEvent;

public class LinelandTest {
	/**
	 * Milliseconds; it bounds each single onSketch wait and also the whole of each waitFor loop.
	 */
	static final long TIMEOUT = 60000;

	/** The real sketch; it records exit() and runs the test's steps on its own thread before each frame. */
	@SuppressWarnings("serial")
	static class Sketch extends Lineland {
		boolean exitCalled;
		/**
		 * A concurrent queue, because the test thread adds to it while the animation thread polls
		 * it.
		 */
		final ConcurrentLinkedQueue<Runnable> steps = new ConcurrentLinkedQueue<Runnable>();
		@Override
		public void draw() {
			// Drains every queued step before super.draw(), so a step sees the state the previous
			// frame left and its changes are in place for this frame.
			for (Runnable step; (step = steps.poll()) != null;)
				step.run();
			super.draw();
		}
		@Override
		public void exit() {
			// Records the call instead of ending the sketch, so a level parse that calls exit()
			// leaves the sketch running and the test can assert on the flag.
			exitCalled = true;
		}
	}

	Sketch sketch;

	@Before
	public void start() throws Exception {
		sketch = new Sketch();
		// runSketch starts the sketch on its own animation thread and returns without waiting for
		// it.
		PApplet.runSketch(new String[] {"Lineland"}, sketch);
		// The empty step only completes once draw() has been called, so the test blocks here until
		// the sketch is running.
		onSketch(() -> null); // setup() has run
	}

	@After
	public void end() {
		sketch.stop(); // as the applet's host does
		sketch.dispose();
		sketch.frame.dispose();
	}

	<T> T onSketch(Callable<T> step) throws Exception {
		// The FutureTask is the Runnable the queue needs and also carries the result. get() throws
		// TimeoutException if no frame runs the step within TIMEOUT, and wraps any exception from
		// the step in an ExecutionException.
		FutureTask<T> task = new FutureTask<T>(step);
		sketch.steps.add(task);
		return task.get(TIMEOUT, TimeUnit.MILLISECONDS);
	}

	void waitFor(Callable<Boolean> condition) throws Exception {
		// One deadline for the whole wait. Each poll costs about one frame, so a slow condition
		// fails with "timed out" rather than hanging.
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!onSketch(condition))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	void key(int action, int key, int keyCode) {
		// postEvent hands the event to the sketch rather than calling its key handlers on this
		// thread; the modifiers are 0.
		sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, (char) key, keyCode));
	}

	void space() throws Exception {
		key(KeyEvent.PRESS, ' ', ' ');
		// clearTyped drops a just-typed 2 to 0, so waiting for 0 proves an update ran while the
		// key was fresh. It also keeps the press from being read twice.
		waitFor(() -> sketch.keys.space == 0); // an update has seen it just typed
		key(KeyEvent.RELEASE, ' ', ' ');
		// The key reads 1 only after the release has reached the sketch, so the next space()
		// starts from a released key.
		waitFor(() -> sketch.keys.space == 1);
	}

	Lineland.GameState state(String... level) {
		// GameState is an inner class and needs the sketch instance. setUp() places the items on
		// their slots, as itemsSitAtTheCentersOfTheirSlots checks.
		Lineland.GameState state = sketch.new GameState(level);
		state.setUp();
		return state;
	}

	/** One update of the state with the ball at x and SPACE just typed. */
	void spaceAt(Lineland.GameState state, float x) throws Exception {
		onSketch(() -> {
			state.lines[0].player.x = x;
			// 2 is the just-typed value, set directly so no key event or extra frame is needed.
			sketch.keys.space = 2;
			state.update();
			return null;
		});
	}

	/** One update with the ball holding the paint at x, rolling at dx; gives its x and dx after. */
	float[] roll(Lineland.GameState state, int paint, float x, float dx) throws Exception {
		Lineland.Player player = state.lines[0].player;
		return onSketch(() -> {
			// Refilling the ball on every call means repeated rolls on one state each start with
			// the same paint.
			player.fillUp(paint, 1);
			player.x = x;
			player.dx = dx;
			state.update();
			return new float[] {player.x, player.dx};
		});
	}

	/** One update with the ball, holding the paint, at x on its line. */
	Lineland.GameState leave(int paint, float x, String... level) throws Exception {
		Lineland.GameState state = state(level);
		for (Lineland.Line line : state.lines)
			if (line.player != null) {
				// EMPTY_COLOR is given a count of 0, so the ball carries nothing; any other paint
				// is given a count of 1.
				line.player.fillUp(paint, paint == sketch.EMPTY_COLOR ? 0 : 1);
				line.player.x = x;
			}
		onSketch(() -> {
			state.update();
			return null;
		});
		return state;
	}

	@Test
	public void startLoadsFilesAndShowsTheIntro() {
		assertNotNull(sketch.font1);
		assertNotNull(sketch.font2);
		assertNotNull(sketch.font3);
		assertNotNull(sketch.pickup);
		assertNotNull(sketch.putdown);
		assertNotNull(sketch.bump);
		assertNotNull(sketch.slide);
		assertTrue(sketch.music.isPlaying());
		assertTrue(sketch.gameState instanceof Lineland.IntroState);
		assertEquals(-1, sketch.level);
	}

	@Test
	public void arrowsRollTheBallAndTheLeftEndBouncesIt() throws Exception {
		// A player followed by nine empty buckets gives a line long enough for the ball to roll.
		Lineland.GameState state = state("p b_0 b_0 b_0 b_0 b_0 b_0 b_0 b_0 b_0");
		Lineland.Player player = state.lines[0].player;
		onSketch(() -> sketch.gameState = state);
		key(KeyEvent.PRESS, PApplet.CODED, PApplet.RIGHT);
		waitFor(() -> player.x > 80);
		key(KeyEvent.RELEASE, PApplet.CODED, PApplet.RIGHT);
		key(KeyEvent.PRESS, PApplet.CODED, PApplet.LEFT);
		// Holding left long enough to reach under 30 drives the ball into the left end.
		waitFor(() -> player.x < 30);
		key(KeyEvent.RELEASE, PApplet.CODED, PApplet.LEFT);
		waitFor(() -> Math.abs(player.dx) < 0.01f);
		// Once the ball has nearly stopped, it must not sit past the left end by more than its
		// radius.
		assertTrue(onSketch(() -> player.x) >= player.OUT_RADIUS);
	}

	@Test
	public void leavingTheRightEdgeSlidesToTheNextState() throws Exception {
		// The intro is the current state here, and rolling right off its edge starts a slide.
		key(KeyEvent.PRESS, PApplet.CODED, PApplet.RIGHT);
		waitFor(() -> sketch.transition);
		waitFor(() -> !sketch.transition);
		assertEquals(0, sketch.level);
		assertSame(sketch.levels[0], sketch.gameState.level);
		Lineland.GameState last = state("p");
		last.lines[0].player.x = sketch.width - 20;
		onSketch(() -> {
			// Pointing level at the last entry makes leaving the right edge go to the EndState.
			sketch.level = sketch.levels.length - 1;
			return sketch.gameState = last;
		});
		waitFor(() -> sketch.gameState instanceof Lineland.EndState);
		assertEquals(-1, sketch.level);
		// After the EndState, the game slides round to levels[0].
		waitFor(() -> !sketch.transition && sketch.gameState.level == sketch.levels[0]);
		assertEquals(0, sketch.level);
	}

	@Test
	public void spaceMovesPaintBetweenBallAndBucket() throws Exception {
		Lineland.GameState state = state("p bR1 bB1 b_0");
		Lineland.Player player = state.lines[0].player;
		Lineland.Bucket red = state.lines[0].buckets.get(0);
		Lineland.Bucket blue = state.lines[0].buckets.get(1);
		Lineland.Bucket empty = state.lines[0].buckets.get(2);
		onSketch(() -> {
			player.x = red.x;
			return sketch.gameState = state;
		});
		space(); // the first SPACE press of this run
		assertEquals(sketch.C_RED, player.holding);
		assertEquals(1, player.empty);
		assertEquals(0, red.empty);
		// At 13 px off the bucket's center, SPACE moves nothing: the ball keeps red and the blue
		// bucket keeps its count of 1.
		onSketch(() -> player.x = blue.x + 13);
		space();
		assertEquals(sketch.C_RED, player.holding);
		assertEquals(1, blue.empty);
		onSketch(() -> player.x = blue.x);
		space();
		// Red plus blue gives magenta and the counts add to 2. colorsEqual allows for rounding in
		// the mix.
		assertTrue(sketch.colorsEqual(sketch.C_MAGENTA, player.holding));
		assertEquals(2, player.empty);
		assertEquals(0, blue.empty);
		onSketch(() -> player.x = empty.x);
		space();
		assertTrue(sketch.colorsEqual(sketch.C_MAGENTA, empty.holding));
		assertEquals(2, empty.empty);
		assertEquals(0, player.empty);
	}

	@Test
	public void doorsPassMatchingPaintAndBounceTheRest() throws Exception {
		Lineland.GameState state = state("p dGM");
		Lineland.Door door = state.lines[0].doors.get(0);
		int blend = sketch.blendColor(sketch.C_RED, sketch.C_BLUE, PApplet.ADD);
		// Paint the door accepts lets the ball advance 0.9 in one update from a dx of 1.
		assertEquals(door.x - 20 + 0.9f, roll(state, blend, door.x - 20, 1)[0], 0.001f);
		float[] fromLeft = roll(state, sketch.C_RED, door.x - 20, 1);
		assertEquals(door.x - 15 - 18, fromLeft[0], 0);
		assertTrue(fromLeft[1] < 0);
		float[] fromRight = roll(state, sketch.C_RED, door.x + 20, -1);
		assertEquals(door.x + 15 + 18, fromRight[0], 0);
		assertTrue(fromRight[1] > 0);
	}

	@Test
	public void overflowBucketsGiveWithoutSpaceAndNeverTake() throws Exception {
		Lineland.GameState state = state("p oG1 o_0");
		Lineland.Player player = state.lines[0].player;
		Lineland.Bucket green = state.lines[0].buckets.get(0);
		Lineland.Bucket empty = state.lines[0].buckets.get(1);
		onSketch(() -> {
			player.x = green.x;
			// A plain update with no SPACE is enough for an overflow bucket to hand over its
			// paint.
			state.update();
			return null;
		});
		assertEquals(sketch.C_GREEN, player.holding);
		assertEquals(1, player.empty);
		assertEquals(0, green.empty);
		// Even with SPACE typed, the empty overflow bucket takes nothing from the ball.
		spaceAt(state, empty.x);
		assertEquals(sketch.C_GREEN, player.holding);
		assertEquals(0, empty.empty);
	}

	@Test
	public void multiBucketTokensAreOneBucketReachedFromEachSlot() throws Exception {
		Lineland.GameState state = state("p m1B1 b_0 m1B1 m2B1");
		// The two m1 tokens make one bucket, so four bucket tokens give three buckets.
		assertEquals(3, state.lines[0].buckets.size());
		Lineland.Bucket multi = null;
		for (Lineland.Bucket bucket : state.lines[0].buckets)
			if (bucket.positions != null && bucket.positions.size() == 2)
				multi = bucket;
		assertEquals(500, multi.x);
		Lineland.Player player = state.lines[0].player;
		// Taking paint at 700 and giving it back at 300 changes the same bucket, so both of its
		// slots reach it.
		spaceAt(state, 700);
		assertEquals(sketch.C_BLUE, player.holding);
		assertEquals(0, multi.empty);
		spaceAt(state, 300);
		assertEquals(sketch.C_BLUE, multi.holding);
		assertEquals(1, multi.empty);
		assertEquals(0, player.empty);
	}

	@Test
	public void warpPointsMoveTheBallWithAcceptedPaint() throws Exception {
		// 19 past the right edge, so the update sees the ball leaving on the right.
		int right = sketch.width + 19;
		assertEquals(0, leave(sketch.C_RED, right, "p wR1rl", "b_0").lines[1].player.x, 0);
		assertNotNull(leave(sketch.C_BLUE, right, "p wR1rl", "b_0").lines[0].player);
		assertEquals(sketch.width, leave(sketch.EMPTY_COLOR, -19, "b_0", "p w_0l_").lines[0].player.x, 0);
		assertNotNull(leave(sketch.C_RED, -19, "b_0", "p w_0l_").lines[1].player);
		assertEquals(sketch.width, leave(sketch.C_RED, right, "p w*1rr", "b_0").lines[1].player.x, 0);
	}

	@Test
	public void rResetsTheLevel() throws Exception {
		Lineland.GameState state = state("p bB1");
		onSketch(() -> {
			state.lines[0].player.x = 700;
			state.lines[0].buckets.get(0).empty();
			return sketch.gameState = state;
		});
		key(KeyEvent.PRESS, 'r', 'R');
		key(KeyEvent.RELEASE, 'r', 'R');
		// Reset puts the ball back at its slot center of 250 and refills the bucket to a count of
		// 1.
		waitFor(() -> state.lines[0].player.x == 250 && state.lines[0].buckets.get(0).empty == 1);
		assertEquals(sketch.C_BLUE, state.lines[0].buckets.get(0).holding);
	}

	@Test
	public void badLevelTextIsReported() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		Lineland.GameState unknownColor;
		try {
			state("p x1");
			unknownColor = state("p bX1");
		} finally {
			// Restored in finally, so output goes back to the console even if state() throws.
			System.setOut(out);
		}
		// An unknown token is printed and makes the sketch call exit().
		assertTrue(printed.toString().contains("Invalid token in level: x1"));
		assertTrue(sketch.exitCalled);
		assertTrue(printed.toString().contains("Unknown color: X"));
		// An unknown color is printed, and the bucket falls back to EMPTY_COLOR.
		assertEquals(sketch.EMPTY_COLOR, unknownColor.lines[0].buckets.get(0).holding);
	}

	@Test
	public void stopClosesTheSoundAndStopsMinim() throws Exception {
		sketch.stop();
		long end = System.currentTimeMillis() + TIMEOUT;
		// Polls every 10 ms until no mixer has a source line open, or fails at the deadline.
		for (int open = 1; open > 0; Thread.sleep(10)) { // the output lines close on their own threads
			assertTrue("output lines still open", System.currentTimeMillis() < end);
			open = 0;
			for (Mixer.Info info : AudioSystem.getMixerInfo())
				open += AudioSystem.getMixer(info).getSourceLines().length;
		}
	}

	@Test
	public void colorsMatchWithinTheToleranceOnEachChannel() {
		int c = sketch.color(100, 100, 100);
		// Each channel may differ by up to 2: 102 and 98 match, while 103 or 97 on any single
		// channel does not.
		assertTrue(sketch.colorsEqual(c, sketch.color(102, 98, 102)));
		assertFalse(sketch.colorsEqual(c, sketch.color(103, 100, 100)));
		assertFalse(sketch.colorsEqual(c, sketch.color(100, 97, 100)));
		assertFalse(sketch.colorsEqual(c, sketch.color(100, 100, 103)));
	}

	@Test
	public void clearTypedDropsOnlyJustTypedKeys() {
		// 2 is just typed and drops to 0; 1 and 3 are kept; read is cleared.
		Lineland.KeyState keys = sketch.new KeyState();
		keys.right = 2;
		keys.left = 1;
		keys.space = 3;
		keys.read = true;
		keys.clearTyped();
		assertEquals(0, keys.right);
		assertEquals(1, keys.left);
		assertEquals(3, keys.space);
		assertFalse(keys.read);
		keys.left = 2;
		keys.space = 2;
		keys.clearTyped();
		assertEquals(0, keys.left);
		assertEquals(0, keys.space);
	}

	@Test
	public void itemsSitAtTheCentersOfTheirSlots() {
		Lineland.Line line = state("p bB1 w_0rl dB").lines[0];
		assertEquals(166, line.player.x, 0);
		// The bucket's x is compared as an int, while the player and door x values are floats.
		assertEquals(499, line.buckets.get(0).x);
		assertEquals(832, line.doors.get(0).x, 0);
	}
}
