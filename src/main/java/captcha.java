/*
 * Runs a Processing sketch game in which the player retypes a random 4, 6 or 8 letter captcha,
 * shown as letter images, before a countdown runs out. gamestate drives draw() and keyPressed(): 0
 * shows the title, 1 plays a round through Gui, Console and Cap, and 2 shows a game-over message.
 * Cap.generation picks random letter indices and keystrokes build buff in reverse. Enter, or the
 * Duree timer reaching zero, calls Console.controle, which turns the indices into letters through
 * conversion, scores the answer and sets the next time limit before a new captcha is generated.
 * The Timer thread and the sketch thread share these fields under the sketch's lock.
 */
import java.util.Timer;
import java.util.TimerTask;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class captcha extends PApplet {

	PFont titleFont;
	PFont smallFont;
	/**
	 * Screen selector: 0 title, 1 playing, 2 game over; read by draw, keyPressed and Duree.run.
	 */
	int gamestate;
	/**
	 * Speed level from 0 to 5 that chooses the time limit in controle; past 5 it wraps to 1.
	 */
	int level;
	/**
	 * Answers given at the current level, right or wrong; controle resets it to 0 once it reaches
	 * 2.
	 */
	int win;
	/**
	 * Captcha length selector: 0, 1 and 2 give 4, 6 and 8 letters; capped at 2.
	 */
	int level2;
	/**
	 * Filled in setup from img, so index i holds the picture for letter i of the alphabet.
	 */
	PImage[] letterImages = new PImage[26];
	PImage backgroundImage, successImage, failureImage, titleImage, bubbleImage, lineImage;

	public void setup() {
		size(500, 300);
		// Constructing Duree starts its one-second timer at once, but the timer does nothing until
		// gamestate becomes 1.
		duree = new Duree();
		frame.setTitle("Captchallenge");
		// A captcha must exist before the first frame of a round, since Cap.draw reads list_nb.
		cap.generation();
		background(255);
		titleFont = loadFont("HelveticaNeue-UltraLight-20.vlw");
		smallFont = loadFont("HelveticaNeue-UltraLight-14.vlw");
		textFont(titleFont);
		for (int i = 0; i < 26; i++) {
			letterImages[i] = loadImage(img[i]);
		}
		backgroundImage = loadImage("fond.png");
		successImage = loadImage("true.png");
		failureImage = loadImage("false.png");
		titleImage = loadImage("titre.png");
		bubbleImage = loadImage("bulle.png");
		lineImage = loadImage("ligne1.png");
	}

	/**
	 * synchronized so the Timer thread cannot change time, pts or state partway through a frame.
	 */
	public synchronized void draw() {
		if (gamestate == 0)
			image(titleImage, 0, 0);
		if (gamestate == 2)
			gameover.draw();
		if (gamestate == 1) {
			gui.draw();
			console.draw();
			cap.draw();
		}
	}

	public synchronized void keyPressed() {
		if (gamestate == 1) {
			switch (key) {
				case BACKSPACE:
					// buff holds the newest character first, so dropping index 0 deletes the last
					// one typed; an empty buffer is left alone.
					if (buff.length() > 0)
						buff = buff.substring(1);
					break;
				default:
					// Coded keys such as Shift or the arrows carry no character and are skipped.
					// A key is only accepted while the rendered text plus left margin stays left
					// of the box's right margin, so the input never overflows the field.
					if (key != CODED && textWidth(buff + key) + leftmargin < width - rightmargin) {
						didntTypeYet = false;
						// Prepending keeps buff in reverse typing order: typing c, a, t gives
						// "tac". Console.draw and controle both rely on this.
						buff = key + buff;
					}
			}
			// The default branch has already prepended the Enter character; controle trims it off
			// before comparing.
			if (key == '\n' || key == '\r') {
				console.retour_a_la_ligne();
				cap.generation();
			}
		}
		// Checked after the round block, so the key that leaves the title only starts play and is
		// not typed into buff.
		if (gamestate == 0 && keyPressed == true) {
			gamestate = 1;
		}
		// Checked after the title test, so a key on the game-over screen lands on the title and a
		// second key starts play.
		if (gamestate == 2 && keyPressed == true) {
			// Resetting restores the starting values and returns to the title screen.
			pts = 0;
			time = initTime;
			win = 0;
			level2 = 0;
			level = 0;
			state = 0;
			gamestate = 0;
		}
	}

	class Duree extends TimerTask {
		Timer timer = new Timer();

		Duree() {
			// Starts ticking at once on construction; run() only counts down during a round.
			timer.scheduleAtFixedRate(this, 0, 1000);
		}

		/**
		 * Runs on the Timer thread, not the sketch thread, once per second, and touches the same
		 * fields as draw() and keyPressed(), so all three hold the sketch's lock.
		 */
		public void run() {
			synchronized (captcha.this) {
				if (gamestate != 1)
					return;
				if (time != 0) {
					time -= 1;
				} else {
					// The penalty scales with both levels: at level 2 with level2 1 it costs 3000
					// points. controle then also scores whatever was typed, and a new captcha
					// follows.
					pts -= 1000 * level2 + 1000 * level;
					state = 2;
					console.retour_a_la_ligne();
					cap.generation();
				}
			}
		}
	}

	/**
	 * Listed in alphabetical order, so image index i and the letter conversion gives for number i
	 * agree.
	 */
	String[] img = {
		"a.png",
		"b.png",
		"c.png",
		"d.png",
		"e.png",
		"f.png",
		"g.png",
		"h.png",
		"i.png",
		"j.png",
		"k.png",
		"l.png",
		"m.png",
		"n.png",
		"o.png",
		"p.png",
		"q.png",
		"r.png",
		"s.png",
		"t.png",
		"u.png",
		"v.png",
		"w.png",
		"x.png",
		"y.png",
		"z.png"
	};
	/**
	 * Random letter indices as decimal strings for 4, 6 and 8 letter captchas; conversion reads
	 * these.
	 */
	String[] captcha_4 = new String[4];
	String[] captcha_2 = new String[6];
	String[] captcha_3 = new String[8];
	/**
	 * Letters converted from the matching index arrays, then reversed in controle to line up with
	 * buff.
	 */
	String[] captcha3 = new String[4];
	String[] captcha3_2 = new String[6];
	String[] captcha3_3 = new String[8];

	class Cap {
		/**
		 * Each index is random(26) truncated by parseInt, giving 0 to 25. It is stored as an int
		 * for drawing and as a string for conversion. captcha2 gets the indices joined, e.g. 2, 0,
		 * 19, 7 give "20197".
		 */
		public void generation() {
			// Captcha length follows level2: 4, 6 or 8 letters.
			if (level2 == 0) {
				for (int i = 0; i < 4; i++) {
					random1 = PApplet.parseInt(random(26));
					list_nb[i] = random1;
					captcha_4[i] = random1 + "";
				}
				captcha2 = join(captcha_4, "");
			}
			if (level2 == 1) {
				for (int i = 0; i < 6; i++) {
					random1 = PApplet.parseInt(random(26));
					list_nb2[i] = random1;
					captcha_2[i] = random1 + "";
				}
				captcha2 = join(captcha_2, "");
			}
			if (level2 == 2) {
				for (int i = 0; i < 8; i++) {
					random1 = PApplet.parseInt(random(26));
					list_nb3[i] = random1;
					captcha_3[i] = random1 + "";
				}
				captcha2 = join(captcha_3, "");
			}
		}

		public void draw() {
			// Letters sit 50 pixels apart, and the start x moves left 50 for every two extra
			// letters so the row stays near the centre.
			if (level2 == 0) {
				image(letterImages[list_nb[0]], 150, 130);
				image(letterImages[list_nb[1]], 200, 130);
				image(letterImages[list_nb[2]], 250, 130);
				image(letterImages[list_nb[3]], 300, 130);
			}
			if (level2 == 1) {
				image(letterImages[list_nb2[0]], 100, 130);
				image(letterImages[list_nb2[1]], 150, 130);
				image(letterImages[list_nb2[2]], 200, 130);
				image(letterImages[list_nb2[3]], 250, 130);
				image(letterImages[list_nb2[4]], 300, 130);
				image(letterImages[list_nb2[5]], 350, 130);
			}
			if (level2 == 2) {
				image(letterImages[list_nb3[0]], 50, 130);
				image(letterImages[list_nb3[1]], 100, 130);
				image(letterImages[list_nb3[2]], 150, 130);
				image(letterImages[list_nb3[3]], 200, 130);
				image(letterImages[list_nb3[4]], 250, 130);
				image(letterImages[list_nb3[5]], 300, 130);
				image(letterImages[list_nb3[6]], 350, 130);
				image(letterImages[list_nb3[7]], 400, 130);
			}
			// At the two fastest levels a line image is laid across the letter row.
			if (level == 4 || level == 5) {
				image(lineImage, 130, 125);
			}
		}
	}

	/**
	 * Feedback overlay: 0 none, 1 right, 2 wrong; Gui.draw shows it for 120 frames, then clears
	 * it.
	 */
	int state;
	int random1;
	Duree duree;
	/**
	 * Letter indices of the displayed captcha, one array per length.
	 */
	int[] list_nb = new int[4];
	int[] list_nb2 = new int[6];
	int[] list_nb3 = new int[8];
	/**
	 * After generation this holds the joined indices; controle overwrites it with the reversed
	 * expected letters and compares the trimmed buff to it.
	 */
	String captcha2;
	Cap cap = new Cap();

	class Console {
		int text_y = 20;

		/**
		 * Reached both from Enter and from a time-out.
		 */
		public void retour_a_la_ligne() {
			controle();
		}

		public void controle() {
			// trim strips the Enter character keyPressed prepended, as well as any spaces.
			String s = buff.trim();
			// The seconds left on the countdown when this answer is checked, kept for the score.
			int timeLeft = time;
			// Must run before the reversing below, since it refills the letter arrays from the
			// current captcha.
			conversion();

			// buff holds the typed text in reverse order, so the expected letters are reversed too
			if (level2 == 0) {
				// Letters c, a, t, s reverse to "stac", which is exactly buff after typing "cats".
				captcha3 = reverse(captcha3);
				captcha2 = join(captcha3, "");
				println(captcha2);
			}
			if (level2 == 1) {
				captcha3_2 = reverse(captcha3_2);
				captcha2 = join(captcha3_2, "");
			}
			if (level2 == 2) {
				captcha3_3 = reverse(captcha3_3);
				captcha2 = join(captcha3_3, "");
			}
			// win rises only at the end of the method, so the level goes up while the third answer
			// is checked and then every second answer: answers 3, 5 and 7 lift it to 1, 2 and 3.
			if (win == 2) {
				level++;
				win = 0;
			}
			// The next captcha gets the full time, shorter from level 1 on.
			time = initTime;
			// Time limits per level: 9, 8, 6, 5, 4, then 3 seconds.
			if (level == 1) {
				time = 8;
			}
			if (level == 2) {
				time = 6;
			}
			if (level == 3) {
				time = 5;
			}
			if (level == 4) {
				time = 4;
			}
			if (level == 5) {
				time = 3;
			}
			// After level 5 the game goes back to level 1 with a longer captcha; level2 is capped
			// at 2 below, so 8-letter rounds go on from level 1.
			if (level == 6) {
				level = 1;
				level2++;
			}
			if (level2 >= 3) {
				level2 = 2;
			}
			// A right answer at level2 0 with 5 seconds left earns 400 + 250 = 650; a wrong one
			// loses the same 650.
			if (s.equals(captcha2)) {
				if (level2 == 0)
					pts += 400 + timeLeft * 50;
				if (level2 == 1)
					pts += 600 + timeLeft * 25;
				// Eight-letter rounds earn a flat 800, whatever time is left.
				if (level2 == 2)
					pts += 800;
				win++;
				state = 1;
			} else {
				if (level2 == 0) {
					pts -= 400;
					pts -= timeLeft * 50;
				} 
				if (level2 == 1) {
					pts -= 600;
					pts -= timeLeft * 100;
				} 
				if (level2 == 2) {
					pts -= 800;
					pts -= timeLeft * 200;
				}
				win++;
				state = 2;
			}
			buff = "";
		}

		/**
		 * Draws the input box, the blinking cursor and the typed text.
		 */
		public void draw() {
			stroke(128);
			fill(255);
			rect(150, 220, 200, 30);
			// The cursor blinks on a 500 ms cycle: hidden for the first 250 ms, black for the
			// rest.
			int offsetBlink = millis() % 500;
			if (offsetBlink < 250) {
				noStroke();
				noFill();
			} else {
				noStroke();
				fill(0);
			}
			textFont(titleFont);
			textAlign(LEFT);
			// x where the text ends; buff is drawn right to left from here.
			float offsetX = textWidth(buff) + leftmargin;
			rect(offsetX + 140, text_y + 212, 2, 12);
			if (didntTypeYet) fill(0);
			pushMatrix();
			translate(offsetX, 0);
			// Walks buff from the newest character, stepping left by each character's width before
			// drawing it, so the row reads in typing order. For "tac", t is drawn rightmost, then
			// a, then c.
			for (int i = 0; i < buff.length(); i++) {
				char charAt = buff.charAt(i);
				translate(-textWidth(charAt), 0);
				fill(0);
				textFont(titleFont);
				text(charAt, 140, 222 + text_y);
			}
			popMatrix();

			// Prints the first _ligne + 1 entries of liste, 15 pixels apart.
			for (int i = 0; i < _ligne + 1; i++) {
				fill(0);
				textFont(titleFont);
				text(liste[i], 10, 42 + i * 15);
			}
		}
	}

	Console console = new Console();
	String buff = "";
	int leftmargin = 20;
	int rightmargin = 20;
	int initTime = 9;
	boolean didntTypeYet = true;
	int _ligne = -1;
	int nb_partie = -1;
	String[] liste = new String[25];

	/**
	 * Replaces each index string of the current-length captcha with its letter, "0" to "a" through
	 * "25" to "z". It touches only the arrays for the current level2, so it must run before
	 * controle changes level2.
	 */
	public void conversion() {
		if (level2 == 0) {
			for (int i = 0; i < 4; i++) {
				if (captcha_4[i].equals("0"))
					captcha3[i] = "a";
				if (captcha_4[i].equals("1"))
					captcha3[i] = "b";
				if (captcha_4[i].equals("2"))
					captcha3[i] = "c";
				if (captcha_4[i].equals("3"))
					captcha3[i] = "d";
				if (captcha_4[i].equals("4"))
					captcha3[i] = "e";
				if (captcha_4[i].equals("5"))
					captcha3[i] = "f";
				if (captcha_4[i].equals("6"))
					captcha3[i] = "g";
				if (captcha_4[i].equals("7"))
					captcha3[i] = "h";
				if (captcha_4[i].equals("8"))
					captcha3[i] = "i";
				if (captcha_4[i].equals("9"))
					captcha3[i] = "j";
				if (captcha_4[i].equals("10"))
					captcha3[i] = "k";
				if (captcha_4[i].equals("11"))
					captcha3[i] = "l";
				if (captcha_4[i].equals("12"))
					captcha3[i] = "m";
				if (captcha_4[i].equals("13"))
					captcha3[i] = "n";
				if (captcha_4[i].equals("14"))
					captcha3[i] = "o";
				if (captcha_4[i].equals("15"))
					captcha3[i] = "p";
				if (captcha_4[i].equals("16"))
					captcha3[i] = "q";
				if (captcha_4[i].equals("17"))
					captcha3[i] = "r";
				if (captcha_4[i].equals("18"))
					captcha3[i] = "s";
				if (captcha_4[i].equals("19"))
					captcha3[i] = "t";
				if (captcha_4[i].equals("20"))
					captcha3[i] = "u";
				if (captcha_4[i].equals("21"))
					captcha3[i] = "v";
				if (captcha_4[i].equals("22"))
					captcha3[i] = "w";
				if (captcha_4[i].equals("23"))
					captcha3[i] = "x";
				if (captcha_4[i].equals("24"))
					captcha3[i] = "y";
				if (captcha_4[i].equals("25"))
					captcha3[i] = "z";
			}
		}
		if (level2 == 1) {
			for (int i = 0; i < 6; i++) {
				if (captcha_2[i].equals("0"))
					captcha3_2[i] = "a";
				if (captcha_2[i].equals("1"))
					captcha3_2[i] = "b";
				if (captcha_2[i].equals("2"))
					captcha3_2[i] = "c";
				if (captcha_2[i].equals("3"))
					captcha3_2[i] = "d";
				if (captcha_2[i].equals("4"))
					captcha3_2[i] = "e";
				if (captcha_2[i].equals("5"))
					captcha3_2[i] = "f";
				if (captcha_2[i].equals("6"))
					captcha3_2[i] = "g";
				if (captcha_2[i].equals("7"))
					captcha3_2[i] = "h";
				if (captcha_2[i].equals("8"))
					captcha3_2[i] = "i";
				if (captcha_2[i].equals("9"))
					captcha3_2[i] = "j";
				if (captcha_2[i].equals("10"))
					captcha3_2[i] = "k";
				if (captcha_2[i].equals("11"))
					captcha3_2[i] = "l";
				if (captcha_2[i].equals("12"))
					captcha3_2[i] = "m";
				if (captcha_2[i].equals("13"))
					captcha3_2[i] = "n";
				if (captcha_2[i].equals("14"))
					captcha3_2[i] = "o";
				if (captcha_2[i].equals("15"))
					captcha3_2[i] = "p";
				if (captcha_2[i].equals("16"))
					captcha3_2[i] = "q";
				if (captcha_2[i].equals("17"))
					captcha3_2[i] = "r";
				if (captcha_2[i].equals("18"))
					captcha3_2[i] = "s";
				if (captcha_2[i].equals("19"))
					captcha3_2[i] = "t";
				if (captcha_2[i].equals("20"))
					captcha3_2[i] = "u";
				if (captcha_2[i].equals("21"))
					captcha3_2[i] = "v";
				if (captcha_2[i].equals("22"))
					captcha3_2[i] = "w";
				if (captcha_2[i].equals("23"))
					captcha3_2[i] = "x";
				if (captcha_2[i].equals("24"))
					captcha3_2[i] = "y";
				if (captcha_2[i].equals("25"))
					captcha3_2[i] = "z";
			}
		}
		if (level2 == 2) {
			for (int i = 0; i < 8; i++) {
				if (captcha_3[i].equals("0"))
					captcha3_3[i] = "a";
				if (captcha_3[i].equals("1"))
					captcha3_3[i] = "b";
				if (captcha_3[i].equals("2"))
					captcha3_3[i] = "c";
				if (captcha_3[i].equals("3"))
					captcha3_3[i] = "d";
				if (captcha_3[i].equals("4"))
					captcha3_3[i] = "e";
				if (captcha_3[i].equals("5"))
					captcha3_3[i] = "f";
				if (captcha_3[i].equals("6"))
					captcha3_3[i] = "g";
				if (captcha_3[i].equals("7"))
					captcha3_3[i] = "h";
				if (captcha_3[i].equals("8"))
					captcha3_3[i] = "i";
				if (captcha_3[i].equals("9"))
					captcha3_3[i] = "j";
				if (captcha_3[i].equals("10"))
					captcha3_3[i] = "k";
				if (captcha_3[i].equals("11"))
					captcha3_3[i] = "l";
				if (captcha_3[i].equals("12"))
					captcha3_3[i] = "m";
				if (captcha_3[i].equals("13"))
					captcha3_3[i] = "n";
				if (captcha_3[i].equals("14"))
					captcha3_3[i] = "o";
				if (captcha_3[i].equals("15"))
					captcha3_3[i] = "p";
				if (captcha_3[i].equals("16"))
					captcha3_3[i] = "q";
				if (captcha_3[i].equals("17"))
					captcha3_3[i] = "r";
				if (captcha_3[i].equals("18"))
					captcha3_3[i] = "s";
				if (captcha_3[i].equals("19"))
					captcha3_3[i] = "t";
				if (captcha_3[i].equals("20"))
					captcha3_3[i] = "u";
				if (captcha_3[i].equals("21"))
					captcha3_3[i] = "v";
				if (captcha_3[i].equals("22"))
					captcha3_3[i] = "w";
				if (captcha_3[i].equals("23"))
					captcha3_3[i] = "x";
				if (captcha_3[i].equals("24"))
					captcha3_3[i] = "y";
				if (captcha_3[i].equals("25"))
					captcha3_3[i] = "z";
			}
		}
	}

	class Gameover {
		int rnd;

		public void init(float data) {
			// Gui.draw passes random(8), so the truncated rnd is 0 to 7, one per txt entry.
			rnd = (int)data;
		}

		public void draw() {
			if (gamestate == 2) {
				image(bubbleImage, 0, 0);
				fill(255);
				textFont(smallFont, 14);
				textAlign(CENTER);
				text("GAME OVER" + "\n\n" + txt[rnd], 250, 135);
			}
		}
	}

	/**
	 * Eight messages, one for each value random(8) can give after truncation.
	 */
	String[] txt = {
		"Your keyboard is broken ?",
		"Are you dyslexic ?",
		"Do you have two left hand ?",
		"You're still in kindergarden ?",
		"Are you a bot ?",
		"Did you type with your foot ?",
		"Not too bad, for an amputee !",
		"On the Internet, nobody knows\n you're a dog, except me!"
	};
	Gameover gameover = new Gameover();

	class Gui {
		public void draw() {
			fill(255);
			rect(500, 300, 0, 0);
			image(backgroundImage, 0, 0);
			fill(150);
			// Grey 27-pixel track for the time bar: 9 seconds at 3 pixels each.
			rect(433, 29, 27, 2);
			fill(255);
			textFont(smallFont, 14);
			textAlign(LEFT);
			// time is at most 9, so "0:0" plus one digit reads as a clock: 7 shows 0:07.
			text("0:0" + time, 433, 25);
			rect(433, 29, rectX, 2);
			textAlign(CENTER);
			text(pts, 250, 28);
			// rectX is set after the bar is drawn, so the bar shows the previous frame's time.
			rectX = time * 3;
			// Any negative score ends the game; this check runs every frame while playing.
			if (pts < 0) {
				gamestate = 2;
				gameover.init(random(8));
			}
			if (state == 1) {
				image(successImage, 0, 0);
				// time_ counts frames; at Processing's default 60 frames per second, 120 frames is
				// about two seconds.
				time_ += 1;
				if (time_ >= 120) {
					time_ = 0;
					state = 0;
				}
			}
			if (state == 2) {
				image(failureImage, 0, 0);
				time_ += 1;
				if (time_ >= 120) {
					time_ = 0;
					state = 0;
				}
			}
		}
	}

	Gui gui = new Gui();
	/**
	 * Seconds left for the current captcha, counted down by Duree.run.
	 */
	int time = initTime;
	int pts;
	int time_;
	int rectX;

	static public void main(String args[]) {
		// Launches the sketch by class name with a white window background.
		PApplet.main(new String[] { "--bgcolor=#FFFFFF", "captcha" });
	}
}
