/*
 * Boots the real MIDlet headless at 320 by 240 and records the first screen once bunny pixels
 * appear. Each test then holds the canvas lock so the game thread waits, calls start to reset the
 * session, pick a stage and seed the random source, and drives nextFrame itself. Results are read
 * from the paint output: cell colours in the field grid, pixel counts right of the panel, text
 * shadows and the music track read by reflection. Tests run in name order, and the last one exits
 * the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The real MIDlet runs in MicroEmulator (headless). A test holds the canvas's lock, so the game
// loop waits, and drives the frames itself in order, on the shipped stages.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DonpullTest {

	static final int FLOOR = 0x5a5a6e, BUNNY = 0xffc0cb, ICE = 0xa0e6ff, SPECIAL = 0xdc00dc, ITEM = 0xffd700;
	static final int GREEN_STUNNED = 0x006000, HATCHING = 0xffe696, SLIDER = 0x00ffff, SHOT = 0xff0000;
	static BunnyCanvas c;
	static int[] bootScreen;
	static int bootStage, bootBunnies;

	@BeforeClass
	public static void boot() throws Exception {
		org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "320", "240", "Donpull"});
		c = BunnyCanvas.instance;
		// Waits up to 100 × 50 ms for the first stage to be drawn.
		for (int i = 0; i < 100 && count(screen(), BUNNY) == 0; i++) {
			Thread.sleep(50);
		}
		synchronized (c) {
			bootScreen = screen();
			bootStage = c.currentLevelIndex;
			bootBunnies = c.bunnyCount;
		}
	}

	static void start(int stage, int removedEnemies) {
		BunnyCanvas.resetGameSession();
		c.currentLevelIndex = stage;
		c.removedEnemies = removedEnemies;
		// A fixed seed makes enemy moves repeat from run to run.
		c.random.setSeed(1);
		c.nextFrame();
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			c.nextFrame();
		}
	}

	static void hold(int action, int n) {
		// Press, n frames, release: one frame is a tap and more frames repeat the move.
		c.keyPressed(c.getKeyCode(action));
		frames(n);
		c.keyReleased(c.getKeyCode(action));
	}

	static int[] screen() {
		Image img = Image.createImage(320, 240);
		// paint copies the canvas buffer, so the pixels are those of the last frame.
		c.paint(img.getGraphics());
		int[] px = new int[320 * 240];
		img.getRGB(px, 0, 320, 0, 0, 320, 240);
		return px;
	}

	// pixels of a colour right of the panel
	static int count(int[] px, int rgb) {
		int n = 0;
		for (int i = 0; i < px.length; i++) {
			// Columns from x 70 onward are the field, and the panel lies to the left.
			if (i % 320 >= 70 && (px[i] & 0xffffff) == rgb) {
				n++;
			}
		}
		return n;
	}

	// the colour at the centre of a cell of the field (column 0..9, row 0..11)
	static int at(int col, int row) {
		// Cells are 18 by 15 pixels, with the field at x 70 and y 24. Example: cell (0, 10)
		// samples x = 70 + 9 = 79 and y = 24 + 150 + 7 = 181.
		return screen()[(24 + row * 15 + 7) * 320 + 70 + col * 18 + 9] & 0xffffff;
	}

	// a special block, lit or not (two side by side blink)
	static boolean special(int col, int row) {
		int rgb = at(col, row);
		return rgb == SPECIAL || rgb == 0xff80ff;
	}

	// pixels of the text's shadow on the line at y across the field
	static int message(int top) {
		int[] px = screen();
		int n = 0;
		for (int y = top; y < top + 8; y++) {
			for (int x = 70; x < 250; x++) {
				// 0x101010 is the shadow colour looked for, counted over 8 rows from top and
				// across x 70 to 249.
				n += (px[y * 320 + x] & 0xffffff) == 0x101010 ? 1 : 0;
			}
		}
		return n;
	}

	static int track() throws Exception {
		Field f = MusicPlayer.class.getDeclaredField("currentTrack");
		f.setAccessible(true);
		return ((Byte) f.get(BunnyCanvas.soundPlayer)).intValue();
	}

	@Test
	public void job01StartDrawsStageOneAndPanel() {
		assertEquals(0, bootStage);
		assertEquals(3, bootBunnies);
		// More than 50 cells' worth of floor pixels, at 18 × 15 pixels each.
		assertTrue(count(bootScreen, FLOOR) > 50 * 18 * 15);
		assertTrue(count(bootScreen, BUNNY) > 0);
		int panel = 0;
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 70; x++) {
				panel += (bootScreen[y * 320 + x] & 0xffffff) == 0xffffff ? 1 : 0;
			}
		}
		assertTrue(panel > 200);
	}

	@Test
	public void job02KeysTurnWalkAndFirePushes() {
		synchronized (c) {
			start(0, 0);
			assertEquals(ICE, at(0, 10));
			hold(Canvas.FIRE, 1);
			frames(20);
			// FIRE sends the ice at (0, 10) up the column until it stops at row 1.
			assertEquals(FLOOR, at(0, 10));
			assertEquals(ICE, at(0, 1));
			// A one-frame RIGHT only turns the bunny; three frames walk it one cell.
			hold(Canvas.RIGHT, 1);
			assertEquals(BUNNY, at(0, 11));
			hold(Canvas.RIGHT, 3);
			assertEquals(BUNNY, at(1, 11));
			assertEquals(FLOOR, at(0, 11));
			hold(Canvas.LEFT, 1);
			assertEquals(BUNNY, at(1, 11));
			hold(Canvas.LEFT, 3);
			assertEquals(BUNNY, at(0, 11));
		}
	}

	@Test
	public void job03PushedIceBlockCrushesEnemiesWithChainedPoints() {
		synchronized (c) {
			start(0, 0);
			hold(Canvas.RIGHT, 5);
			frames(20);
			// Two crushed enemies score 1000 and then 2000 by chaining.
			assertEquals(1000 + 2000, c.score);
			assertTrue(count(screen(), 0xffffff) > 0);
			assertEquals(2, c.enemiesLeft);
			// Removed enemies are kept as bits: 6 sets bits 1 and 2, and the count falls from 4 to
			// 2.
			assertEquals(6, c.removedEnemies);
			assertEquals(ICE, at(8, 11));
		}
	}

	@Test
	public void job03BlockThatCannotMoveBreaksOrBursts() {
		synchronized (c) {
			start(3, 0);
			hold(Canvas.FIRE, 1);
			assertEquals(10, c.score);
			frames(6);
			// The block that cannot move shows this colour where it stood.
			assertEquals(0x64644a, at(1, 11));
			hold(Canvas.UP, 1);
			hold(Canvas.FIRE, 1);
			frames(30);
			assertEquals(ITEM, at(0, 0));
		}
	}

	@Test
	public void job03BombBlockStunsEnemiesNearby() {
		synchronized (c) {
			start(2, 0);
			hold(Canvas.DOWN, 1);
			hold(Canvas.FIRE, 1);
			frames(10);
			assertEquals(GREEN_STUNNED, at(3, 10));
		}
	}

	@Test
	public void job04EggsHatchEnemiesWalkShootAndSlide() {
		synchronized (c) {
			start(0, 0);
			frames(12);
			assertEquals(HATCHING, at(5, 3));
			frames(40);
			assertEquals(FLOOR, at(5, 3));
			assertEquals(4, c.enemiesLeft);
			start(3, 0);
			frames(115);
			assertTrue(count(screen(), SHOT) > 0);
			start(5, 0);
			assertEquals(SLIDER, at(1, 1));
			frames(10);
			// The slider leaves its start cell within 10 frames.
			assertFalse(SLIDER == at(1, 1));
		}
	}

	@Test
	public void job04TouchingAnEnemyCostsABunny() throws Exception {
		synchronized (c) {
			start(1, 0);
			hold(Canvas.RIGHT, 24);
			// Track 16 plays while the bunny is lost; the retry keeps the stage and puts the bunny
			// back at (0, 0).
			assertEquals(16, track());
			frames(30);
			assertEquals(2, c.bunnyCount);
			assertEquals(1, c.currentLevelIndex);
			assertEquals(BUNNY, at(0, 0));
		}
	}

	@Test
	public void job05ThreeSpecialBlocksInALineGiveTheBonusAndTheDance() throws Exception {
		synchronized (c) {
			start(2, 0);
			hold(Canvas.FIRE, 1);
			frames(3);
			// Lining up the special blocks scores 10000 at once, and the dance music, track 8,
			// follows later.
			assertEquals(10000, c.score);
			assertEquals(SPECIAL, at(4, 5));
			frames(30);
			assertTrue(message(91) > 0);
			frames(15);
			assertEquals(8, track());
			frames(80);
			assertEquals(5, c.enemiesLeft);
			int[] px = screen();
			// None of these enemy colours remain after the dance, and items appear in their place.
			assertEquals(0, count(px, 0x00c000) + count(px, 0x00a0a0) + count(px, 0x8040ff) + count(px, 0xc08040));
			assertTrue(count(px, ITEM) > 0);
		}
	}

	@Test
	public void job06ItemsGivePointsAndAnExtraBunnyAtTenThenTwenty() throws Exception {
		synchronized (c) {
			start(1, 0);
			// The tenth item gives a bunny and raises the threshold from 10 to 20. At 20 the count
			// resets to 0 and the threshold becomes 30.
			c.itemsCollected = 9;
			hold(Canvas.RIGHT, 5);
			assertEquals(100000, c.score);
			assertEquals(4, c.bunnyCount);
			assertEquals(20, c.itemsForExtraBunny);
			frames(1);
			assertTrue(message(83) > 0);
			assertEquals(18, track());
			frames(24);
			c.itemsCollected = 18;
			hold(Canvas.RIGHT, 3);
			assertEquals(19, c.itemsCollected);
			hold(Canvas.RIGHT, 3);
			assertEquals(5, c.bunnyCount);
			assertEquals(0, c.itemsCollected);
			assertEquals(30, c.itemsForExtraBunny);
		}
	}

	@Test
	public void job07TimeRunsOutWithHurryUpAndCountdown() {
		synchronized (c) {
			start(4, 0);
			// 2150 frames is about 179 of the 210 seconds. The hurry-up text appears in the next
			// 12 frames and is later replaced by a different countdown.
			frames(2150);
			assertEquals(0, message(83));
			frames(12);
			int hurry = message(83);
			assertTrue(hurry > 0);
			frames(66);
			int countdown = message(83);
			assertTrue(countdown > 0 && countdown != hurry);
			assertEquals(3, c.bunnyCount);
			frames(314);
			assertEquals(2, c.bunnyCount);
			assertEquals(4, c.currentLevelIndex);
		}
	}

	@Test
	public void job07LastEnemyFleesAndTheStageIsCleared() throws Exception {
		synchronized (c) {
			// 0x3c sets bits 2 to 5, so one enemy is left to flee.
			start(4, 0x3c);
			assertEquals(1, c.enemiesLeft);
			frames(120);
			assertEquals(2, track());
			frames(10);
			assertEquals(0, track());
			frames(60);
			assertEquals(5, c.currentLevelIndex);
		}
	}

	@Test
	public void job08ClearedStageGoesOnAndWrapsAfterTheLast() {
		synchronized (c) {
			// Which enemies -2 removes is left to the game; the assertions only check that the
			// stage clears within 14 frames.
			start(4, -2);
			frames(14);
			assertEquals(5, c.currentLevelIndex);
			assertEquals(0, c.removedEnemies);
			start(5, -2);
			frames(14);
			// Stage 5 wraps to 0, so the shipped data holds six stages, and the clear resets both
			// counters.
			assertEquals(0, c.currentLevelIndex);
			assertEquals(0, c.removedEnemies);
			assertEquals(0, c.specialBlockCells);
		}
	}

	@Test
	public void job08LostBunnyRetriesWithRemovedEnemiesGoneAndSpecialBlocksKept() {
		synchronized (c) {
			start(0, 0);
			hold(Canvas.RIGHT, 5);
			frames(20);
			hold(Canvas.UP, 1);
			hold(Canvas.UP, 1);
			frames(20);
			assertTrue(special(1, 3));
			// Waits at most 2600 frames for the timer to cost the first bunny.
			for (int i = 0; i < 2600 && c.bunnyCount == 3; i++) {
				frames(1);
			}
			frames(20);
			assertEquals(2, c.bunnyCount);
			// The retry keeps the two crushed enemies and the special block, while the ice pushed
			// from (1, 10) does not come back.
			assertEquals(6, c.removedEnemies & 6);
			assertEquals(4 - Integer.bitCount(c.removedEnemies), c.enemiesLeft);
			assertTrue(special(1, 3));
			assertEquals(FLOOR, at(1, 10));
		}
	}

	@Test
	public void job08GameOverThenAKeyStartsANewGame() {
		synchronized (c) {
			start(1, 0);
			c.bunnyCount = 1;
			hold(Canvas.RIGHT, 24);
			frames(30);
			assertEquals(0, c.bunnyCount);
			// Text at y 110 is the game-over line drawn with labels[5].
			assertTrue(message(110) > 0);
			frames(20);
			// Frames go on, but update is skipped while the game is over, so the count stays at 0.
			assertEquals(0, c.bunnyCount);
			hold(Canvas.FIRE, 1);
			assertEquals(3, c.bunnyCount);
			assertEquals(0, c.score);
			assertEquals(0, c.currentLevelIndex);
		}
	}

	@Test
	public void job09EachStatePlaysItsTrack() throws Exception {
		synchronized (c) {
			start(1, 0);
			assertEquals(3, track());
			hold(Canvas.DOWN, 1);
			hold(Canvas.DOWN, 4);
			frames(2);
			assertEquals(1, track());
		}
	}

	@Test
	public void job10ExitEndsTheMidlet() throws Exception {
		// Runs without the lock, so the game thread can see running turn false and leave run.
		c.commandAction(null, c);
		assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Donpull);
		boolean running = true;
		// Polls every thread's stack for up to 40 × 50 ms until no frame of BunnyCanvas.run is
		// left.
		for (int i = 0; i < 40 && running; i++) {
			Thread.sleep(50);
			running = false;
			java.util.Iterator it = Thread.getAllStackTraces().values().iterator();
			while (it.hasNext()) {
				StackTraceElement[] st = (StackTraceElement[]) it.next();
				for (int j = 0; j < st.length; j++) {
					running |= st[j].getClassName().equals("BunnyCanvas") && st[j].getMethodName().equals("run");
				}
			}
		}
		assertFalse(running);
	}
}
