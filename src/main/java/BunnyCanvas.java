/*
 * Runs the game screen: the constructor loads the sprite sheet, the frame table, the stage count
 * and the panel labels into shared static fields and an offscreen buffer. The run loop calls
 * nextFrame about twelve times a second. nextFrame builds a StageLogic whenever none exists, feeds
 * it the current key and draws the field and the panel into the buffer. paint only copies that
 * buffer to the screen. Key handlers, the session reset and nextFrame all lock the canvas, so
 * input and resets never interleave with a frame.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class BunnyCanvas extends Canvas implements Runnable, CommandListener {

	static Graphics screenGraphics;
	static MusicPlayer soundPlayer = new MusicPlayer();
	static BunnyCanvas instance;
	private static Image sheet;
	// x, y, width and height of every sprite frame in the sheet
	private static short[] frames;

	int currentLevelIndex;
	int removedEnemies, specialBlockCells;
	int enemiesLeft;
	int bunnyCount;
	int score;
	int itemsCollected;
	int itemsForExtraBunny;
	int extraBunnies;
	int autoPilot, autoPilotStep;
	int screenWidth, screenHeight;
	String[] labels;
	Random random = new Random();

	private Donpull midlet;
	private Image buffer;
	private BitmapFont font = new BitmapFont();
	private PixelFont pixelFont = new PixelFont();
	private StageLogic logic;
	private int stageCount;
	private int input = -1;
	private int tappedInput = -1;
	private boolean redrawAll;
	private boolean gameOver;
	private boolean running = true;

	BunnyCanvas(Donpull midlet) {
		instance = this;
		this.midlet = midlet;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		buffer = Image.createImage(screenWidth, screenHeight);
		screenGraphics = buffer.getGraphics();
		font.loadFont(6, 8);
		try {
			sheet = Image.createImage("/sprites.png");
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/frames.dat"));
			// The file starts with a frame count, and each frame takes four shorts, hence the
			// shift by 2.
			frames = new short[dis.readShort() << 2];
			for (int i = 0; i < frames.length; i++) {
				frames[i] = dis.readShort();
			}
			dis.close();
			dis = new DataInputStream(getClass().getResourceAsStream("/ST.dat"));
			stageCount = dis.readShort();
			dis.close();
			InputStream is = getClass().getResourceAsStream("/labels.txt");
			Vector lines = new Vector();
			StringBuffer line = new StringBuffer();
			// Lines are split only at '\n'; any '\r' stays in the label text.
			for (int c = is.read(); c >= 0; c = is.read()) {
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else {
					line.append((char) c);
				}
			}
			is.close();
			labels = new String[lines.size()];
			lines.copyInto(labels);
		} catch (Exception e) {
			e.printStackTrace();
		}
		addCommand(new Command("Exit", Command.EXIT, 1));
		setCommandListener(this);
	}

	/**
	 * Clearing logic makes the next nextFrame load the stage at index 0 afresh. The lock keeps
	 * these fields from changing halfway through a frame.
	 */
	static void resetGameSession() {
		synchronized (instance) {
			instance.score = 0;
			instance.bunnyCount = 3;
			instance.currentLevelIndex = 0;
			instance.removedEnemies = 0;
			instance.specialBlockCells = 0;
			instance.itemsCollected = 0;
			instance.extraBunnies = 0;
			instance.itemsForExtraBunny = 10;
			instance.gameOver = false;
			instance.logic = null;
		}
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			nextFrame();
			// Aims at an 83 ms frame and sleeps at least 1 ms even when a frame overruns.
			long wait = 83 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	// One frame at 12 a second: a new attempt where none runs, the rules, then the drawing.
	final synchronized void nextFrame() {
		if (logic == null) {
			logic = new StageLogic(this, currentLevelIndex);
			logic.load();
			redrawAll = true;
		}
		int result = 0;
		if (!gameOver) {
			// A held key wins; otherwise a tap made and released between two frames still reaches
			// update once.
			result = logic.update(input >= 0 ? input : tappedInput);
		}
		tappedInput = -1;
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
		// Mode 0 makes render draw everything after a load or requestFullRedraw, and mode 1 is
		// used otherwise.
		logic.render(screenGraphics, redrawAll ? 0 : 1);
		redrawAll = false;
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		// Rounds elapsed up to whole seconds of 12 frames: an elapsed of 13 gives (13+11)/12 = 2,
		// so the panel shows 208.
		int time = 210 - (logic.elapsed + 11) / 12;
		int[] values = { currentLevelIndex + 1, score, bunnyCount, enemiesLeft, time > 0 ? time : 0 };
		for (int i = 0; i < values.length; i++) {
			font.drawText(screenGraphics, labels[i], 4, 24 + i * 36, 62, 0, 0, 0);
			font.drawText(screenGraphics, "" + values[i], 62, 36 + i * 36, 62, Graphics.RIGHT, 0, 0);
		}
		if (gameOver) {
			drawCenteredText(labels[5], 110);
		}
		// A result of 2 clears the stage and moves on, wrapping after the last stage. A result of
		// 1 loses a bunny: the stage is retried with removedEnemies kept, or the game ends when no
		// bunnies remain.
		if (result == 2) {
			if (++currentLevelIndex >= stageCount) {
				currentLevelIndex = 0;
			}
			removedEnemies = 0;
			specialBlockCells = 0;
			logic = null;
		} else if (result == 1) {
			if (bunnyCount > 0) {
				logic = null;
			} else {
				gameOver = true;
			}
		}
		repaint();
	}

	protected void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	// Directions walk, or push the block faced; FIRE pushes. A held key repeats every frame, a tap counts once.
	protected synchronized void keyPressed(int keyCode) {
		// While the game is over, any key starts a new session and is not used as a move.
		if (gameOver) {
			resetGameSession();
			return;
		}
		switch (getGameAction(keyCode)) {
			case UP:
				input = 5;
				break;
			case RIGHT:
				input = 6;
				break;
			case DOWN:
				input = 7;
				break;
			case LEFT:
				input = 8;
				break;
			case FIRE:
				input = 4;
				break;
			default:
				return;
		}
		// tappedInput is cleared only after the next frame has used it.
		tappedInput = input;
	}

	protected void keyReleased(int keyCode) {
		// Releasing any key stops the held move, even when another key is still down.
		input = -1;
	}

	public void commandAction(Command c, Displayable d) {
		// Stops the run loop once the frame in progress ends.
		running = false;
		midlet.exitApp();
	}

	final void requestFullRedraw() {
		redrawAll = true;
	}

	final void playSoundEffect(int track, int mode) {
		soundPlayer.setTrack((byte) track);
		soundPlayer.play(mode == 2);
	}

	final void drawTextAt(String text, int x, int y) {
		pixelFont.drawString(screenGraphics, text, x, y, 0, 0);
	}

	final void drawCenteredText(String text, int y) {
		font.drawText(screenGraphics, text, 0, y, screenWidth, Graphics.HCENTER, 0, 0);
	}

	static void setClip(int x, int y, int w, int h) {
		screenGraphics.setClip(x, y, w, h);
	}

	static void setDrawColor(int rgb) {
		screenGraphics.setColor(rgb);
	}

	static void fillRectColor(int x, int y, int w, int h) {
		screenGraphics.fillRect(x, y, w, h);
	}

	private static void drawFrame(int frame, int x, int y, int anchor) {
		// Example: frame 3 reads x, y, width and height from indices 12 to 15.
		int i = frame << 2;
		screenGraphics.drawRegion(sheet, frames[i], frames[i + 1], frames[i + 2], frames[i + 3], Sprite.TRANS_NONE, x, y, anchor);
	}

	static void drawImageTop(int frame, int x, int y) {
		drawFrame(frame, x, y, Graphics.TOP | Graphics.LEFT);
	}

	static void drawImageBottom(int frame, int x, int y) {
		drawFrame(frame, x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}

	static void drawImageCenter(int frame, int x, int y) {
		drawFrame(frame, x, y, Graphics.VCENTER | Graphics.HCENTER);
	}

	static int imageWidth(int frame) {
		return frames[(frame << 2) + 2];
	}

	static int imageHeight(int frame) {
		return frames[(frame << 2) + 3];
	}
}
