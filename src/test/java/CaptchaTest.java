/*
 * Runs the captcha sketch in its own window and checks its game rules by sending it key presses
 * and countdown ticks directly. start() waits for the first frame, then stops the draw loop and
 * the timer, so each test decides when a frame is drawn (frame()) and when a second passes
 * (duree.run()). tiles() and shown() read the captcha as letters, so a test can type the right
 * answer.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.event.KeyEvent;

/** Starts the sketch as main() does and drives it through its own handlers. */
public class CaptchaTest {
	captcha app;

	@Before
	public void start() throws Exception {
		app = new captcha();
		PApplet.runSketch(new String[] { "captcha" }, app);
		// Waits at most 20 seconds for setup() and the first draw, polling every 10 ms; the
		// assertion below fails the test if the window never came up.
		long end = System.currentTimeMillis() + 20000;
		while (app.frameCount < 1 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertTrue("setup() ran", app.frameCount > 0);
		// With no loop and no timer, pts and time change only through calls a test makes, so they
		// can be checked to exact values.
		app.noLoop();
		app.duree.timer.cancel();
		Thread.sleep(100); // lets a frame already under way finish
	}

	@After
	public void stop() {
		app.dispose();
		app.frame.dispose();
	}

	/**
	 * Draws exactly one frame by waiting until frameCount moves past the value read first; there
	 * is no time limit, so a sketch that stops drawing hangs the test.
	 */
	void frame() throws Exception {
		int n = app.frameCount;
		app.redraw();
		while (app.frameCount == n)
			Thread.sleep(5);
	}

	/**
	 * Each char becomes a key press, so "\n" is Enter and "\b" Backspace; the tests read state
	 * right after, expecting the presses already handled.
	 */
	void type(String keys) {
		for (char c : keys.toCharArray())
			app.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, c, 0));
	}

	/** The captcha the tiles show, read from the list of the current length. */
	int[] tiles() {
		// level2 0 picks the four-tile list, 1 the six-tile one, any other value the eight-tile
		// one; the clone keeps a snapshot for the before-and-after checks.
		return (app.level2 == 0 ? app.list_nb : app.level2 == 1 ? app.list_nb2 : app.list_nb3).clone();
	}

	/**
	 * Tile n reads as 'a' + n, so tiles {0, 2, 25} give "acz".
	 */
	String shown() {
		String s = "";
		for (int i : tiles())
			s += (char) ('a' + i);
		return s;
	}

	@Test
	public void startsOnTheTitleScreen() throws Exception {
		assertEquals("Captchallenge", app.frame.getTitle());
		assertEquals(500, app.width);
		assertEquals(300, app.height);
		assertNotNull(app.titleFont);
		assertNotNull(app.smallFont);
		for (processing.core.PImage i : app.letterImages)
			assertTrue(i.width > 0);
		for (processing.core.PImage i : new processing.core.PImage[] { app.backgroundImage,
				app.successImage, app.failureImage, app.titleImage, app.bubbleImage, app.lineImage })
			assertTrue(i.width > 0);
		assertEquals(4, shown().length());
		assertEquals(PApplet.join(app.captcha_4, ""), app.captcha2);
		frame();
		assertEquals(0, app.gamestate);
		// Pixel (5,5) tells the screens apart: title image, bubble image, or a green or red tint.
		assertEquals(app.titleImage.get(5, 5), app.get(5, 5));
	}

	@Test
	public void anyKeyStartsARound() {
		type("q");
		assertEquals(1, app.gamestate);
		assertEquals("", app.buff);
	}

	@Test
	public void typingFillsTheFieldAndBackspaceRemovesTheLastKey() {
		type("q");
		type("abc");
		// buff is kept reversed and drawn from its end, so the field reads "abc"
		assertEquals("abc", new StringBuilder(app.buff).reverse().toString());
		type("\b");
		assertEquals("ab", new StringBuilder(app.buff).reverse().toString());
		// A hundred wide keys would overflow, so the field must stop growing before the right
		// margin.
		for (int i = 0; i < 100; i++)
			type("m");
		assertTrue(app.buff.length() < 100);
		assertTrue(app.textWidth(app.buff) + app.leftmargin < app.width - app.rightmargin);
	}

	@Test
	public void enterChecksTheAnswer() throws Exception {
		type("q");
		frame();
		int plain = app.get(5, 5);

		int[] before = tiles();
		for (int i = 0; i < 3; i++)
			app.duree.run();
		// the bonus and the penalty count the seconds left, here 6 and then 4
		type(shown() + "\n");
		// A right answer scores 400 plus 50 a second left: 400 + 6 × 50 = 700, and state 1 marks
		// it right.
		assertEquals(400 + 6 * 50, app.pts);
		assertEquals(1, app.state);
		assertEquals("", app.buff);
		assertFalse(Arrays.equals(before, tiles()));
		frame();
		int ok = app.get(5, 5);
		assertNotEquals(plain, ok);
		assertTrue(app.green(ok) > app.red(ok));

		before = tiles();
		for (int i = 0; i < 5; i++)
			app.duree.run();
		type("zzzz\n");
		// A wrong one costs 400 plus 50 a second: 700 − 400 − 4 × 50 = 100, with state 2.
		assertEquals(700 - 400 - 4 * 50, app.pts);
		assertEquals(2, app.state);
		assertEquals("", app.buff);
		assertFalse(Arrays.equals(before, tiles()));
		frame();
		int ko = app.get(5, 5);
		assertNotEquals(plain, ko);
		assertTrue(app.red(ko) > app.green(ko));
	}

	@Test
	public void twoAnswersRaiseTheLevelAndLengthenTheCaptcha() {
		type("q");
		type(shown() + "\n");
		int[] times = { 9, 8, 6, 5, 4, 3 };
		int[] lengths = { 4, 6, 8, 8 };
		// wrapPoints[i] is what the answer that wraps to level 1 adds; level2 stops at 2, so the
		// captcha keeps eight tiles.
		int[] wrapPoints = { 600 + 3 * 25, 800, 800, 800 };
		for (int i = 0; i < 4; i++) {
			for (int level = app.level + 1; level <= 5; level++) {
				assertEquals(lengths[i], shown().length());
				type(shown() + "\n");
				type(shown() + "\n");
				assertEquals(level, app.level);
				assertEquals(times[level], app.time);
			}
			type(shown() + "\n");
			int pts = app.pts;
			// after level 5 the game goes back to level 1, and this answer is scored at the next length
			type(shown() + "\n");
			assertEquals(1, app.level);
			assertEquals(Math.min(i + 1, 2), app.level2);
			assertEquals(wrapPoints[i], app.pts - pts);
		}
		assertEquals(8, shown().length());
	}

	@Test
	public void theCountdownRunsOnlyDuringARound() throws Exception {
		// On the title screen ticks change nothing.
		for (int i = 0; i < 12; i++)
			app.duree.run();
		assertEquals(9, app.time);
		assertEquals(0, app.pts);

		type("q");
		type(shown() + "\n");
		type(shown() + "\n");
		app.duree.run();
		assertEquals(8, app.time);
		int[] before = tiles();
		for (int i = 0; i < 9; i++)
			app.duree.run();
		// the timeout is the third check, which moves to level 1 and its 8 seconds; no second was left
		assertEquals(1700 - 400, app.pts);
		assertEquals(2, app.state);
		assertEquals(1, app.level);
		assertEquals(8, app.time);
		assertFalse(Arrays.equals(before, tiles()));

		for (int i = 0; i < 9; i++)
			app.duree.run();
		// This timeout costs 1000 more than the first: 1300 − 1000 − 400 = −100, which ends the
		// game.
		assertEquals(1300 - 1000 - 400, app.pts);
		frame();
		assertEquals(2, app.gamestate);
		// After game over, ticks neither count down nor score.
		for (int i = 0; i < 12; i++)
			app.duree.run();
		assertEquals(8, app.time);
		assertEquals(-100, app.pts);
	}

	@Test
	public void belowZeroIsGameOverAndAnyKeyGoesBackToTheTitle() throws Exception {
		type("q");
		type(shown() + "\n");
		type("zzzz\n");
		type("zzzz\n");
		assertTrue(app.pts < 0);
		frame();
		assertEquals(2, app.gamestate);
		assertTrue(app.gameover.rnd >= 0 && app.gameover.rnd < app.txt.length);
		frame(); // the frame that ended the round still drew it
		assertEquals(app.bubbleImage.get(5, 5), app.get(5, 5));

		// A key on the game-over screen resets score, time, both levels and win.
		type("q");
		assertEquals(0, app.gamestate);
		assertEquals(0, app.pts);
		assertEquals(9, app.time);
		assertEquals(0, app.level);
		assertEquals(0, app.level2);
		assertEquals(0, app.win);
		frame();
		assertEquals(app.titleImage.get(5, 5), app.get(5, 5));
	}

	@Test
	public void everyDigitBecomesItsLetterAtEachLength() {
		String[][] digits = { app.captcha_4, app.captcha_2, app.captcha_3 };
		String[][] letters = { app.captcha3, app.captcha3_2, app.captcha3_3 };
		for (app.level2 = 0; app.level2 < 3; app.level2++) {
			for (int n = 0; n < 26; n++) {
				// Filling every slot with digit n, say "3", must turn every letter into 'a' + n,
				// here "d".
				Arrays.fill(digits[app.level2], n + "");
				app.conversion();
				for (String l : letters[app.level2])
					assertEquals((char) ('a' + n) + "", l);
			}
		}
	}
}
