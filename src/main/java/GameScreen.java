/*
 * Runs the whole game as a full-screen canvas driven by a scene number: setScene switches scenes
 * and resets the shared counters, paint draws the current scene, and keyPressed reacts to input
 * according to the same scene number. Drawing is queued into Renderer through add calls, and
 * flushSprites then sorts the queue by layer value and draws it once at the end of each paint. The
 * menu, grid, versus, text, loading and curtain scenes advance by one frame per paint using the
 * static fields frameCounter, animFrame and highlightStep, which they share. The duel itself, the
 * camera offset and the saved progress come from the DuelScreen held in board, and every key press
 * or release also updates a held-keys bit mask.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas {

	/**
	 * Filled in by the constructor from getWidth and getHeight once full-screen mode is on.
	 */
	static int screenHeight = 0;
	static int screenWidth = 0;
	/**
	 * Scene to return to when the pause scene 9 is left; setScene records it only when entering 9.
	 */
	static byte pausedScene = 0;
	public static final int defaultWidth = screenWidth;
	public static final int defaultHeight = screenHeight;
	protected static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	protected static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	protected static final Font largeFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_LARGE);
	static byte sceneId = 0;
	/**
	 * Last scene left other than the pause scene; the settings and help scenes return to it on key
	 * code -7.
	 */
	static byte previousScene = 0;
	/**
	 * Per-scene frame count, reset to 0 by every setScene; it also holds the highlighted row in
	 * scenes 2 and 16 and the help page in scene 5.
	 */
	static int frameCounter = 0;
	static byte spareByte;
	/**
	 * Set to the opponent's fighter index whenever a match is chosen.
	 */
	static int stageIndex = 1;
	/**
	 * Game mode 0, 1 or 2, taken from main menu rows 0 to 2.
	 */
	static byte gameMode = 0;
	DuelScreen board;
	static SoundManager sound = new SoundManager();
	static GameScreen instance;
	/**
	 * Main menu animation step: 0 to 15 while sliding in, 15 while idle, and 15 to 24 while
	 * sliding out.
	 */
	static int animFrame;
	static boolean slideOut;
	/**
	 * Selected grid cell, 0 to 5, in a grid of three columns and two rows.
	 */
	static int cursor;
	/**
	 * Slide-in step of the portrait for the cursor cell, capped at 3 and reset to 0 when the
	 * cursor moves.
	 */
	static int highlightStep = 0;
	/**
	 * Frames left after the second pick in mode 1 before the versus scene starts.
	 */
	static int countdown;
	/**
	 * Grid cell of a mode 1 pick, or -1 while nothing has been picked.
	 */
	static int firstPick;
	static int secondPick;
	static int menuRow = 0;
	static String[] helpLines = HelpStrings.helpLinesPrimary;
	final int maxIndex = 7;
	private int pageCount;
	private static final String[] aboutLines = new String[] { "版本：V1.0",
			"中国大陆地区由", "示例公司独家发行", "Power by ExampleStudio", "客服电话:",
			"000-00000000", "客服Email:", "help@studio.example" };
	static byte subState;
	/**
	 * Opponent order for the cell chosen in mode 0, read in turn by pickNext through
	 * sequenceIndex.
	 */
	byte[] opponentSequence;
	int sequenceIndex;
	/**
	 * Two fighter indexes, player first and opponent second, used by drawVersus to pick portraits.
	 */
	byte[] fighterTypes;
	byte playerPalette;
	/**
	 * The text shown in scene 14; textStart is where the current page begins and readPos is how
	 * far it has been revealed.
	 */
	static String textBody;
	static int textStart;
	static int readPos;
	static int panelIndex;
	public boolean dirty;
	/**
	 * Checked in scene 7 after each frame and reset when the pause scene is drawn.
	 */
	boolean pauseRequested;
	/**
	 * One bit per key as mapped by keyToBit, set on press and cleared on release.
	 */
	static int heldKeys;

	/**
	 * Full-screen mode is set before getWidth and getHeight are read, so that the stored size is
	 * the full-screen area. The board is then created and its saved progress loaded.
	 */
	public GameScreen() {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		if ("N73".equals("N97")) {
			helpLines = HelpStrings.helpLinesExtended;
		}
		playerPalette = 0;
		dirty = false;
		pauseRequested = false;
		instance = this;
		board = new DuelScreen();
		board.loadProgress();
	}

	/**
	 * Does nothing if the scene is unchanged, so no counters are reset. Entering 9 saves the
	 * current scene in pausedScene, while entering or leaving 9 leaves previousScene alone: from 7
	 * to 9 gives pausedScene 7, and going back from 9 to 7 keeps the old previousScene. Every real
	 * change zeroes frameCounter, highlightStep, subState, menuRow and animFrame, and entering 2
	 * starts sound 2.
	 */
	public static void setScene(byte newScene) {
		if (newScene == sceneId) {
			return;
		}
		if (newScene == 9) {
			pausedScene = sceneId;
		} else if (sceneId != 9) {
			previousScene = sceneId;
		}
		if (newScene == 2) {
			sound.play(2);
		}
		frameCounter = 0;
		sceneId = newScene;
		highlightStep = 0;
		subState = 0;
		menuRow = 0;
		animFrame = 0;
	}

	/**
	 * Draws the main menu. Two side images move in over animFrame 0 to 3, so the right-anchored
	 * one goes from x+4 to x+154 in steps of 50 px. From animFrame 4 the eight buttons slide in
	 * from the right edge 50 px per frame, lower rows arriving later, and each stops at x+78
	 * because of Math.max. The row equal to frameCounter uses the second 26 px strip of image 36
	 * as its highlight.
	 */
	private void drawMenuPanel(int x, int y, int group) {
		Renderer.addSpriteImage(41, x, y, Graphics.TOP | Graphics.LEFT,
				(byte) 0, group);
		int shown = Math.min(animFrame, 3);
		Renderer.addSpriteImage(67, x + 154 - 150 + 50 * shown,
				y + screenHeight - 123 + 120 - 40 * shown, Graphics.TOP
						| Graphics.RIGHT, (byte) 1, group);
		Renderer.addSpriteImage(67, x + screenWidth - 154 + 150 - 50 * shown,
				y + screenHeight - 123 + 120 - 40 * shown, Graphics.TOP
						| Graphics.LEFT, (byte) 0, group);
		// Maps each menu row to its 18 px label strip in image 35.
		byte[] frames = { 0, 1, 2, 4, 9, 3, 5, 6 };
		if (animFrame > 3) {
			if (!slideOut) {
				int shift = animFrame - 4;
				for (int row = 0; row < frames.length; row++) {
					Renderer.addSpriteRegion(
							36,
							Math.max(x + 120 - 42,
									x + screenWidth + (row - shift) * 50), y
									+ 15 + 27 * row, 0,
							26 * (row != frameCounter ? 0 : 1), 84, 26,
							Graphics.TOP | Graphics.LEFT, (byte) 0, group);
					Renderer.addSpriteRegion(
							35,
							Math.max(x + 120 - 31,
									x + screenWidth + (row - shift) * 50), y
									+ 15 + 27 * row + 4, 0, 18 * frames[row],
							62, 18, Graphics.TOP | Graphics.LEFT, (byte) 0,
							group);
				}
			} else {
				// Slide-out: once animFrame-15 passes a row's index, Math.min turns negative and
				// that row moves 50 px left per frame, row 0 first, until it stops at the clamp at
				// x-85.
				int shift = animFrame - 15;
				for (int row = 0; row < frames.length; row++) {
					Renderer.addSpriteRegion(
							36,
							Math.max(x - 120 + 35, x + 120 - 42
									+ Math.min(0, (row - shift) * 50)), y + 15
									+ 27 * row, 0,
							26 * (row != frameCounter ? 0 : 1), 84, 26,
							Graphics.TOP | Graphics.LEFT, (byte) 0, group);
					Renderer.addSpriteRegion(
							35,
							Math.max(x - 120 + 35 + 11, x + 120 - 31
									+ Math.min(0, (row - shift) * 50)), y + 15
									+ 27 * row + 4, 0, 18 * frames[row], 62,
							18, Graphics.TOP | Graphics.LEFT, (byte) 0, group);
				}
			}
		}
		// The count runs up to 15 and then holds until slideOut is set, so keyPressed, which waits
		// for animFrame 14 or more, only takes input once the buttons have settled. A confirm at
		// 15 sends the choice nine frames later at 24.
		if (animFrame < 15) {
			animFrame++;
		} else if (slideOut) {
			animFrame++;
			if (animFrame == 24) {
				slideOut = false;
				// Sends the row selected in frameCounter: rows 0 to 2 choose the game mode and
				// open the grid, and mode 1 also clears both picks and resets countdown to 3. Row
				// 4 stays on this scene and sets animFrame back to 15, so the menu is redrawn
				// already settled, without sliding in again.
				switch (frameCounter) {
				case 0:
				case 1:
				case 2:
					gameMode = (byte) frameCounter;
					setScene((byte) 12);
					SoundManager.stopAll();
					if (gameMode == 1) {
						countdown = 3;
						firstPick = -1;
						secondPick = -1;
					}
					break;
				case 3:
					setScene((byte) 4);
					break;
				case 4:
					GameMIDlet.instance.infoScreen.openUrl();
					animFrame = 15;
					break;
				case 5:
					setScene((byte) 5);
					break;
				case 6:
					setScene((byte) 15);
					break;
				case 7:
					SoundManager.stopAll();
					setScene((byte) 3);
					break;
				}
			}
		}
	}

	/**
	 * Draws the four option labels 25 px apart with an arrow image on each side of row
	 * frameCounter, and the second arrow is drawn with the flag value 1.
	 */
	private void drawOptionMenu(int x, int y) {
		drawFrame(x, y, 3000);
		byte[] icons = { 7, 4, 3, 8 };
		for (int i = 0; i < icons.length; i++) {
			Renderer.addSpriteRegion(35, x + 120 - 31, y + 40 + 25 * i, 0,
					18 * icons[i], 62, 18, Graphics.TOP | Graphics.LEFT,
					(byte) 0, 3000);
		}
		Renderer.addSpriteImage(75, x + 120 - 43 - 15, y + 40 + 25
				* frameCounter + 1, Graphics.TOP | Graphics.LEFT, (byte) 0, 3000);
		Renderer.addSpriteImage(75, x + 120 + 42, y + 40 + 25 * frameCounter
				+ 1, Graphics.TOP | Graphics.LEFT, (byte) 1, 3000);
	}

	public void fillScreen(int color) {
		Renderer.addStyledShape((byte) 1, 0, 0, screenWidth,
				screenHeight, true, Graphics.TOP | Graphics.LEFT, color, 0);
	}

	/**
	 * Timed splash frames. In step -3 image 37 shows for 19 frames, and from frame 5 the white
	 * cover rectangle is skipped on odd frames, so that region blinks. Step -1 shows image 15 for
	 * 11 frames. When the time runs out, keyPressed(KEY_NUM0) moves on exactly as a key press
	 * would.
	 */
	private void drawTransition(Graphics graphics, int step) {
		switch (step) {
		case -3:
			if (++frameCounter < 20) {
				fillScreen(16777215);
				Renderer.addSpriteImage(37, 120, 160,
						Graphics.VCENTER | Graphics.HCENTER, (byte) 0, 20);
				if (frameCounter >= 5 && frameCounter % 2 != 0) {
					break;
				}
				Renderer.addStyledShape((byte) 1, 103, 168, 105, 96,
						true, Graphics.TOP | Graphics.LEFT, 16777215, 20);
			} else {
				keyPressed(KEY_NUM0);
			}
			break;
		case -1:
			if (++frameCounter < 12) {
				fillScreen(16777215);
				Renderer.addSpriteImage(15, 120, 160,
						Graphics.VCENTER | Graphics.HCENTER, (byte) 0, 20);
			} else {
				keyPressed(KEY_NUM0);
			}
			break;
		}
	}

	/**
	 * Cell offsets are cell%3*32 plus cell/3*32, so the second row sits 32 px further right: cell
	 * 4 lands at gx+70, gy+38. Cells whose progress flag is 0 get an extra sprite from image 0,
	 * and the portrait, strip and label then use index 6 instead of the cell. The portrait slides
	 * 40 px per frame for three frames after each cursor move.
	 */
	private void drawGridSelect(int x, int y) {
		Renderer.addSpriteImage(14, x, y, Graphics.TOP | Graphics.LEFT,
				(byte) 0, 0);
		int gx = x + 62;
		int gy = y + 13;
		Renderer.addSpriteImage(19, gx, gy, Graphics.TOP | Graphics.LEFT,
				(byte) 0, 0);
		for (int cell = 0; cell < 6; cell++) {
			if (DuelScreen.progress[cell][0] == 0) {
				Renderer.addSpriteRegion(0, gx + 5 + cell % 3 * 32 + cell / 3
						* 32, gy + 6 + cell / 3 * 32, 31 * cell, 0, 31, 30,
						Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
			}
			Renderer.addSpriteRegion(30, gx + 6 + cell % 3 * 32 + cell / 3 * 32,
					gy + 6 + cell / 3 * 32, 30 * cell, 0, 30, 30, Graphics.TOP
							| Graphics.LEFT, (byte) 0, 1);
		}
		Renderer.addSpriteImage(39, x + 28, y + 72, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
		byte[] cellImages = { 60, 61, 62, 63, 64, 65, 66 };
		Renderer.addSpriteImage(
				cellImages[DuelScreen.progress[cursor][0] == 0 ? 6 : cursor], x
						+ 114 + 40 * highlightStep - 120, y + 320 - 46, Graphics.BOTTOM | Graphics.RIGHT,
				(byte) 0, 1);
		Renderer.addSpriteRegion(38, x + 28 - 3, y + 72 + 7, 29
				* (DuelScreen.progress[cursor][0] == 0 ? 6 : cursor), 0, 29,
				84, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
		byte[] labels = { 22, 23, 24, 25, 26, 27, 28 };
		Renderer.addSpriteImage(
				labels[DuelScreen.progress[cursor][0] == 0 ? 6 : cursor], x
						+ 133, y + 136, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
		if (highlightStep < 3) {
			highlightStep++;
		}
		// The cursor frame cycles through four 31 px frames of image 29, driven by the global
		// frame count.
		Renderer.addSpriteRegion(29, gx + 6 + cursor % 3 * 32 + cursor / 3 * 32,
				gy + 6 + cursor / 3 * 32, 31 * (GameMIDlet.frameCount % 4), 0,
				31, 31, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
		if (gameMode == 1) {
			if (firstPick != -1) {
				Renderer.addSpriteRegion(44, gx + 23 + firstPick % 3 * 32
						+ firstPick / 3 * 32, gy + 6 + firstPick / 3 * 32, 0, 0,
						13, 10, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
			}
			if (secondPick != -1) {
				Renderer.addSpriteRegion(44, gx + 23 + secondPick % 3 * 32
						+ secondPick / 3 * 32, gy + 26 + secondPick / 3 * 32,
						13, 0, 13, 10, Graphics.TOP | Graphics.LEFT, (byte) 0,
						1);
			}
			// In mode 1, once the second pick is set, countdown gives three more frames of the
			// grid. It then stores both picks as fighters, with the second pick as the stage, and
			// opens the versus scene.
			if (secondPick != -1 && countdown > 0) {
				countdown--;
				if (countdown == 0) {
					Renderer.clearImages();
					fighterTypes = new byte[] { (byte) firstPick,
							(byte) secondPick };
					stageIndex = secondPick;
					setScene((byte) 13);
				}
			}
		}
	}

	/**
	 * The title image slides 30 px per frame for three frames. After that the prompt text blinks
	 * two frames on and two off, and the counter stops at 20. keyPressed in scene 0 ignores keys
	 * until frameCounter reaches 4.
	 */
	public void drawFadeInPrompt(int x, int y, int group) {
		Renderer.addSpriteImage(41, x, y, Graphics.TOP | Graphics.LEFT,
				(byte) 0, group);
		Renderer.addSpriteImage(42, x + 84 - 90 + 30
				* (frameCounter <= 3 ? frameCounter : 3), y + 25,
				Graphics.TOP | Graphics.RIGHT, (byte) 0, group);
		if (frameCounter > 3 && GameMIDlet.frameCount % 4 / 2 == 0) {
			Renderer.addText((byte) 4, "请按任意键继续", x + 120, y
					+ screenHeight - 40, Graphics.TOP | Graphics.HCENTER,
					16777215, group);
		}
		if (frameCounter < 20) {
			frameCounter++;
		}
	}

	public void drawFadeOutPrompt(int x, int y, int group) {
		Renderer.addSpriteImage(41, x, y, Graphics.TOP | Graphics.LEFT,
				(byte) 0, group);
		Renderer.addSpriteImage(42, x + 84 - 90 + 30
				* (3 - (frameCounter <= 3 ? frameCounter : 3)), y + 25,
				Graphics.TOP | Graphics.RIGHT, (byte) 0, group);
		// Draws offsets 3, 2, 1 and 0 on four frames, then moves to the main menu scene 2 on the
		// fourth.
		if (++frameCounter > 3) {
			setScene((byte) 2);
		}
	}

	/**
	 * In camera scenes the Graphics is translated by minus the camera position, and content is
	 * queued at the camera position, so it lands at the screen origin. Scene 7 advances the round
	 * before painting, and a pending pause switches scenes only after that frame is drawn. Scene 9
	 * draws straight onto the Graphics, so its queued text, flushed afterwards, lands on top.
	 */
	protected void paint(Graphics graphics) {
		graphics.setFont(smallFont);
		switch (sceneId) {
		case -3:
			drawTransition(graphics, -3);
			break;
		case -2:
			drawTransition(graphics, -2);
			break;
		case -1:
			drawTransition(graphics, -1);
			break;
		case 0:
			graphics.translate(-board.camera.posX, -board.camera.posY);
			drawFadeInPrompt(board.camera.posX, board.camera.posY, 10);
			break;
		case 1:
			drawLoading();
			break;
		case 2:
			graphics.translate(-board.camera.posX, -board.camera.posY);
			drawMenuPanel(board.camera.posX, board.camera.posY, 0);
			break;
		case 3:
			GameMIDlet.instance.infoScreen.paintConfirm(graphics);
			break;
		case 4:
			graphics.translate(-board.camera.posX, -board.camera.posY);
			drawSettings(graphics, board.camera.posX, board.camera.posY);
			break;
		case 5:
			graphics.translate(-board.camera.posX, -board.camera.posY);
			drawHelp(graphics, board.camera.posX, board.camera.posY);
			break;
		case 6:
			GameMIDlet.instance.infoScreen.paintExit(graphics, smallFont);
			break;
		case 7:
			board.updateRound();
			board.paint(graphics);
			if (pauseRequested) {
				setScene((byte) 9);
			}
			break;
		case 8:
			GameMIDlet.instance.infoScreen.paintConfirm(graphics);
			break;
		case 9:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(16777215);
			graphics.drawString("继续", getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
			Renderer.addText((byte) 4, "暂停", 120, 160, Graphics.TOP | Graphics.HCENTER, 16777215, 100);
			pauseRequested = false;
			break;
		case 12:
			graphics.translate(-board.camera.posX, -board.camera.posY);
			drawGridSelect(board.camera.posX, board.camera.posY);
			break;
		case 13:
			graphics.translate(-board.camera.posX, -board.camera.posY);
			drawVersus(board.camera.posX, board.camera.posY);
			break;
		case 14:
			drawText(0, screenHeight);
			break;
		case 15:
			graphics.translate(-board.camera.posX, -board.camera.posY);
			drawAbout(graphics, board.camera.posX, board.camera.posY);
			break;
		case 16:
			board.paint(graphics);
			drawOptionMenu(board.camera.posX, board.camera.posY);
			break;
		case 20:
			board.paint(graphics);
			drawCurtainClose();
			break;
		case 21:
			drawCurtainOpen();
			break;
		case 24:
			drawSoundPrompt();
			break;
		case 25:
			graphics.translate(-board.camera.posX, -board.camera.posY);
			drawWinMessage(board.camera.posX, board.camera.posY);
			break;
		case 26:
			graphics.translate(-board.camera.posX, -board.camera.posY);
			drawLoseMessage(board.camera.posX, board.camera.posY);
			break;
		case 27:
			graphics.translate(-board.camera.posX, -board.camera.posY);
			drawFadeOutPrompt(board.camera.posX, board.camera.posY, 10);
			break;
		}
		// Flushed on every paint, so anything queued by this frame or by key handlers is drawn and
		// the queue is emptied.
		flushSprites(graphics);
	}

	/**
	 * The value texts are drawn in 0xFF0000 and the arrow sits at row 40 or 70 depending on
	 * menuRow. speedLevel indexes the three labels, and keyPressed keeps it in 0 to 2 by taking it
	 * modulo 3.
	 */
	public void drawSettings(Graphics graphics, int x, int y) {
		drawFrame(x, y, 3000);
		Renderer.addText((byte) 4, "设置选项", 121 + x, 10 + y,
				Graphics.TOP | Graphics.HCENTER, 16777215, 3000);
		Renderer.addText((byte) 4, "声音", 110 + x, 40 + y, Graphics.TOP | Graphics.RIGHT, 16777215, 3000);
		Renderer.addText((byte) 4, SoundManager.soundOn ? "打开" : "关闭", 130 + x,
				40 + y, Graphics.TOP | Graphics.LEFT, 16711680, 3000);
		Renderer.addText((byte) 4, "难度", 110 + x, 70 + y, Graphics.TOP | Graphics.RIGHT, 16777215, 3000);
		String[] labels = { "简单", "中等", "困难" };
		Renderer.addText((byte) 4, labels[board.speedLevel], 130 + x, 70 + y,
				Graphics.TOP | Graphics.LEFT, 16711680, 3000);
		Renderer.addSpriteImage(75, x + 120 - 50, y
				+ (menuRow != 0 ? 70 : 40), Graphics.TOP | Graphics.RIGHT, (byte) 0, 3000);
	}

	private void drawHelp(Graphics graphics, int x, int y) {
		drawFrame(x, y, 3000);
		// Rounds up to whole pages of seven lines: 15 lines give 14/7+1 = 3 pages. pageCount is
		// only set here, so page forward in keyPressed does nothing until this scene has been
		// painted once.
		pageCount = (helpLines.length - 1) / 7 + 1;
		// Wraps an out-of-range page back into 0 to pageCount-1, for values from -pageCount up:
		// with 3 pages, -1 becomes 2.
		if (frameCounter >= pageCount || frameCounter < 0) {
			frameCounter = (frameCounter + pageCount) % pageCount;
		}
		int first = frameCounter * 7;
		Renderer.addText((byte) 4, "游戏帮助", x + 120 + 1, y + 30,
				Graphics.TOP | Graphics.HCENTER, 16777215, 3000);
		for (int line = 0; line < 7 && first + line < helpLines.length; line++) {
			Renderer.addText((byte) 4, helpLines[first + line], x + 120, y + 60
					+ line * 30, Graphics.TOP | Graphics.HCENTER, 16777215,
					3000);
		}
		// The arrows appear only when there is a page before or after the current one.
		if (frameCounter != 0) {
			Renderer.addText((byte) 4, "<<", x + 120 - 1, y + 280, Graphics.TOP | Graphics.RIGHT,
					16777215, 3000);
		}
		if (frameCounter != pageCount - 1) {
			Renderer.addText((byte) 4, ">>", x + 120 + 1, y + 280, Graphics.TOP | Graphics.LEFT,
					16777215, 3000);
		}
	}

	/**
	 * Fills the screen area at (x, y) with black, then places image 43 in all four corners with
	 * flags 0 to 3.
	 */
	public void drawFrame(int x, int y, int group) {
		Renderer.addStyledShape((byte) 1, x, y, screenWidth,
				screenHeight, true, Graphics.TOP | Graphics.LEFT, 0, group);
		Renderer.addSpriteImage(43, x, y, Graphics.TOP | Graphics.LEFT, (byte) 0, group);
		Renderer.addSpriteImage(43, x + screenWidth, y, Graphics.TOP | Graphics.RIGHT, (byte) 1, group);
		Renderer.addSpriteImage(43, x, y + screenHeight, Graphics.BOTTOM | Graphics.LEFT, (byte) 2, group);
		Renderer.addSpriteImage(43, x + screenWidth, y + screenHeight, Graphics.BOTTOM | Graphics.RIGHT,
				(byte) 3, group);
	}

	/**
	 * The frame goes in layer 0 and the text in layer 1, so the sort draws the text over the
	 * frame.
	 */
	private void drawAbout(Graphics graphics, int x, int y) {
		drawFrame(x, y, 0);
		Renderer.addText((byte) 4, "关      于", x + 120, y + 40,
				Graphics.TOP | Graphics.HCENTER, 16777215, 1);
		for (int line = 0; line < aboutLines.length; line++) {
			Renderer.addText((byte) 4, aboutLines[line], x + 120,
					y + 70 + line * 23, Graphics.TOP | Graphics.HCENTER,
					16777215, 1);
		}
	}

	/**
	 * The bit is cleared before the scene handlers run, so they already see the key as released.
	 */
	public void keyReleased(int keyCode) {
		clearKeyHeld(keyCode);
		switch (sceneId) {
		case 7:
			// In the game scene a key release stops the player's walk.
			board.onKeyReleased(keyCode);
			break;
		}
	}

	public void keyPressed(int keyCode) {
		// Set before dispatch, so isKeyHeld reports this key as held inside the handlers.
		setKeyHeld(keyCode);
		switch (sceneId) {
		// Any key ends the second splash, frees its image, starts sound 2 and opens the title
		// prompt.
		case -1:
			Renderer.clearImage(15);
			sound.play(2);
			setScene((byte) 0);
			break;
		case -3:
			Renderer.clearImage(37);
			setScene((byte) -1);
			break;
		// Keys are ignored until the title image has finished sliding in at frame 4.
		case 0:
			if (frameCounter < 4)
				return;
			setScene((byte) 27);
			break;
		case 2:
			if (animFrame < 14 || slideOut)
				return;
			switch (keyCode) {
			case KEY_NUM2:
			case KEY_NUM4:
			case -3:
			case -1:
				// Selection wraps over the eight rows: going back from 0 gives 7, and going
				// forward from 7 gives 0.
				frameCounter = frameCounter - 1 >= 0 ? frameCounter - 1 : 7;
				break;
			case KEY_NUM6:
			case KEY_NUM8:
			case -4:
			case -2:
				frameCounter = frameCounter + 1 <= 7 ? frameCounter + 1 : 0;
				break;
			case KEY_NUM5:
			case -6:
			case -5:
				slideOut = true;
				break;
			}
			break;
		case 3:
			switch (keyCode) {
			case -7:
				sound.play(2);
				setScene((byte) 2);
				break;
			case -6:
				setScene((byte) 6);
				break;
			}
			break;
		case 4:
			switch (keyCode) {
			case KEY_NUM2:
			case -1:
				menuRow = 0;
				break;
			case KEY_NUM8:
			case -2:
				menuRow = 1;
				break;
			case KEY_NUM5:
			case -5:
			case -6:
				// Row 0 toggles sound, and turning it back on restarts sound 2 only when settings
				// was opened from the main menu. Row 1 cycles the difficulty 0, 1, 2, 0.
				switch (menuRow) {
				case 0:
					sound.soundOn = !sound.soundOn;
					if (sound.soundOn) {
						if (previousScene == 2) {
							sound.play(2);
						}
					} else {
						sound.stopAll();
					}
					break;
				case 1:
					board.speedLevel = (board.speedLevel + 1) % 3;
					break;
				}
				break;
			case -7:
				setScene(previousScene);
				break;
			}
			break;
		// Help pages move one at a time and stop at the first and last page instead of wrapping.
		case 5:
			switch (keyCode) {
			case KEY_NUM4:
			case -3:
				if (frameCounter > 0) {
					frameCounter--;
				}
				break;
			case KEY_NUM6:
			case -4:
				if (frameCounter < pageCount - 1) {
					frameCounter++;
				}
				break;
			case -7:
				setScene(previousScene);
				break;
			}
			break;
		case 6:
			switch (keyCode) {
			case -6:
				GameMIDlet.instance.infoScreen.openUrl();
				break;
			case -7:
				GameMIDlet.quit();
				break;
			}
			break;
		case 7:
			board.onKeyPressed(keyCode);
			break;
		case 8:
			switch (keyCode) {
			case -6:
				Renderer.clearImages();
				setScene((byte) 2);
				sound.play(2);
				break;
			case -7:
				setScene((byte) 16);
				break;
			}
			break;
		// Only key code -7 leaves the pause, going back to the saved scene. Because the scene
		// being left is 9, setScene leaves previousScene as it was.
		case 9:
			switch (keyCode) {
			case -7:
				setScene(pausedScene);
				pausedScene = 0;
				break;
			}
			break;
		case 12:
			switch (keyCode) {
			case KEY_NUM2:
			case -1:
				// Up and down move between the two rows only: up works from the bottom row (cells
				// 3 to 5) and down from the top row.
				if (cursor > 2) {
					cursor -= 3;
					highlightStep = 0;
				}
				break;
			case KEY_NUM8:
			case -2:
				if (cursor < 3) {
					cursor += 3;
					highlightStep = 0;
				}
				break;
			case KEY_NUM4:
			case -3:
				// Left and right wrap across all six cells: 0 going left gives 5, and 5 going
				// right gives 0.
				cursor = (cursor - 1 + 6) % 6;
				highlightStep = 0;
				break;
			case KEY_NUM6:
			case -4:
				cursor = (cursor + 1) % 6;
				highlightStep = 0;
				break;
			case KEY_NUM5:
			case -5:
			case -6:
				// Confirm is ignored on a cell whose progress flag is 0.
				if (board.progress[cursor][0] == 0)
					return;
				switch (gameMode) {
				case 0:
					Renderer.clearImages();
					// Mode 0 loads the opponent order for the chosen cell and takes its first
					// entry before the versus scene.
					loadSequence(cursor);
					pickNext(cursor);
					setScene((byte) 13);
					break;
				case 1:
					// Mode 1: the first confirm sets firstPick, the second sets secondPick, and
					// later confirms are ignored while drawGridSelect counts down.
					if (secondPick != -1) {
						return;
					}
					if (firstPick == -1) {
						firstPick = cursor;
					} else {
						secondPick = cursor;
					}
					break;
				case 2:
					Renderer.clearImages();
					fighterTypes = new byte[] {
							(byte) cursor,
							(byte) ((board.random.nextInt() >>> 1) % 6) };
					stageIndex = fighterTypes[1];
					setScene((byte) 13);
					break;
				}
				break;
			case -7:
				// In mode 1, back first undoes the first pick and leaves the grid only when no
				// pick is set. It does nothing once the second pick is in.
				if (gameMode == 1) {
					if (secondPick != -1) {
						break;
					}
					if (firstPick == -1) {
						Renderer.clearImages();
						setScene((byte) 2);
						sound.play(2);
					} else {
						firstPick = -1;
					}
				} else {
					Renderer.clearImages();
					setScene((byte) 2);
					sound.play(2);
				}
				break;
			}
			break;
		case 14:
			switch (keyCode) {
			case KEY_NUM5:
			case -5:
				// Confirm either finishes the page or turns it. Example with length 40: at readPos
				// 5 it jumps to 16; the next press starts the page at 16; drawText then reveals up
				// to 32. Once readPos reaches 40 a press starts the game scene 7.
				int length = textBody.length();
				if (readPos >= length) {
					setScene((byte) 7);
				} else if (readPos < textStart + 16) {
					readPos = Math.min(textStart + 16, length);
				} else {
					textStart = readPos;
				}
				break;
			}
			break;
		case 15:
			switch (keyCode) {
			case -7:
				setScene((byte) 2);
				break;
			}
			break;
		case 16:
			switch (keyCode) {
			case -1:
			case KEY_NUM2:
				frameCounter = frameCounter - 1 >= 0 ? frameCounter - 1 : 3;
				break;
			case -2:
			case KEY_NUM8:
				frameCounter = frameCounter + 1 <= 3 ? frameCounter + 1 : 0;
				break;
			case -5:
			case -6:
			case KEY_NUM5:
				// Row 0 resumes the game, rows 1 and 2 open settings and help, which return here
				// through previousScene, and row 3 opens the confirm scene 8.
				switch (frameCounter) {
				case 0:
					setScene((byte) 7);
					break;
				case 1:
					setScene((byte) 4);
					break;
				case 2:
					setScene((byte) 5);
					break;
				case 3:
					setScene((byte) 8);
					break;
				}
				break;
			case -7:
				setScene((byte) 7);
				break;
			}
			break;
		// Stores the sound choice, then starts the splash sequence at scene -3.
		case 24:
			switch (keyCode) {
			case -5:
			case -6:
			case KEY_NUM5:
				sound.soundOn = true;
				setScene((byte) -3);
				break;
			case -7:
				sound.soundOn = false;
				setScene((byte) -3);
				break;
			}
			break;
		case 25:
			switch (keyCode) {
			case -6:
			case -7:
				setScene((byte) 2);
				break;
			}
			break;
		case 26:
			switch (keyCode) {
			case -6:
			case -7:
				setScene((byte) 2);
				break;
			}
			break;
		}
	}

	/**
	 * Builds one six-entry opponent order per grid cell, and entries left unset stay 0: index 0
	 * gives {1,2,3,4,0,5}, index 1 gives {0,2,3,4,1,5}. index must be 0 to 5.
	 */
	public void loadSequence(int index) {
		byte[][] sequences = new byte[6][];
		byte[] seq0 = new byte[6];
		seq0[0] = 1;
		seq0[1] = 2;
		seq0[2] = 3;
		seq0[3] = 4;
		seq0[5] = 5;
		sequences[0] = seq0;
		byte[] seq1 = new byte[6];
		seq1[1] = 2;
		seq1[2] = 3;
		seq1[3] = 4;
		seq1[4] = 1;
		seq1[5] = 5;
		sequences[1] = seq1;
		byte[] seq2 = new byte[6];
		seq2[0] = 0;
		seq2[1] = 1;
		seq2[2] = 3;
		seq2[3] = 4;
		seq2[4] = 2;
		seq2[5] = 5;
		sequences[2] = seq2;
		byte[] seq3 = new byte[6];
		seq3[0] = 0;
		seq3[1] = 1;
		seq3[2] = 2;
		seq3[3] = 4;
		seq3[4] = 3;
		seq3[5] = 5;
		sequences[3] = seq3;
		byte[] seq4 = new byte[6];
		seq4[0] = 0;
		seq4[1] = 1;
		seq4[2] = 2;
		seq4[3] = 3;
		seq4[4] = 4;
		seq4[5] = 5;
		sequences[4] = seq4;
		byte[] seq5 = new byte[6];
		seq5[0] = 0;
		seq5[1] = 1;
		seq5[2] = 2;
		seq5[3] = 3;
		seq5[4] = 4;
		seq5[5] = 5;
		sequences[5] = seq5;
		opponentSequence = sequences[index];
		sequenceIndex = 0;
	}

	/**
	 * Pairs the player's cell with the next opponent and advances sequenceIndex, which must still
	 * be below the sequence length of 6. The stage follows the opponent.
	 */
	public void pickNext(int cell) {
		fighterTypes = new byte[] { (byte) cell, opponentSequence[sequenceIndex] };
		sequenceIndex++;
		stageIndex = fighterTypes[1];
	}

	/**
	 * drawOrder holds queue indexes in sorted order. queueCount is reset after drawing, so the
	 * next frame starts with an empty queue.
	 */
	private void flushSprites(Graphics graphics) {
		sortSprites();
		for (int i = 0; i < Renderer.queueCount; i++) {
			Renderer.drawQueued(graphics, Renderer.drawOrder[i]);
		}
		Renderer.queueCount = 0;
	}

	// Insertion sort of the queued draw entries by their layer value.
	private void sortSprites() {
		int start = 0;
		for (int i = 1; i < Renderer.queueCount; i++) {
			// The strict comparison keeps entries with equal layer values in the order they were
			// queued, so within a layer later add calls are drawn later.
			if (Renderer.rotation[Renderer.drawOrder[i]] < Renderer.rotation[Renderer.drawOrder[i - 1]]) {
				int key = Renderer.drawOrder[i];
				int j = i - 1;
				do {
					Renderer.drawOrder[j + 1] = Renderer.drawOrder[j];
				} while (--j >= 0
						&& Renderer.rotation[key] < Renderer.rotation[Renderer.drawOrder[j]]);
				Renderer.drawOrder[j + 1] = key;
			}
		}
	}

	/**
	 * Frame 0 frees loaded images. For eight frames the two portraits slide 30 px per frame, the
	 * player's from the right along the top and the opponent's from the left along the bottom. On
	 * frames 9 to 11 the two halves of image 83 move toward the centre by 160/3 px per frame. On
	 * frames 11 to 15 a five-step animation plays from frameTable, and frame 20 opens the loading
	 * scene.
	 */
	public void drawVersus(int x, int y) {
		if (frameCounter == 0) {
			Renderer.clearImages();
		}
		Renderer.addSpriteImage(82, x, y, Graphics.TOP | Graphics.LEFT,
				(byte) 0, 0);
		byte[] symbols = { 60, 61, 62, 63, 64, 65 };
		int shown = Math.min(frameCounter, 8);
		Renderer.addSpriteImage(symbols[fighterTypes[0]], x + screenWidth
				- 30 * shown, y + 45, Graphics.TOP | Graphics.LEFT, (byte) 0,
				1);
		Renderer.addSpriteImage(symbols[fighterTypes[1]], x + 30 * shown, y
				+ screenHeight - 45, Graphics.BOTTOM | Graphics.RIGHT,
				(byte) 0, 3);
		if (frameCounter > 8) {
			int slide = Math.min(frameCounter, 11) - 8;
			Renderer.addSpriteRegion(83, x + 120, y + 160 * slide / 3 + 24, 0,
					0, 39, 48, Graphics.BOTTOM | Graphics.RIGHT, (byte) 0, 4);
			Renderer.addSpriteRegion(83, x + 120, y + screenHeight - 160
					* slide / 3 - 24, 39, 0, 39, 48, Graphics.TOP
					| Graphics.LEFT, (byte) 0, 4);
		}
		if (frameCounter >= 11 && frameCounter < 16) {
			byte[] xOffsets = { 0, -10, -17, -24, -27 };
			byte[] yOffsets = { 0, 16, 25, 38, 45 };
			byte[][] frameTable = {
					{ 0, 0, 7, 8 },
					{ 7, 0, 26, 40 },
					{ 34, 3, 40, 57 },
					{ 74, 0, 56, 82 },
					{ 0, 60, 60, 89 }
			};
			int index = Math.min(frameCounter, 15) - 11;
			Renderer.addSpriteBytes(33, x + 120 - 4 + xOffsets[index], y + 160
					+ 4 + yOffsets[index], frameTable[index],
					Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 5);
		}
		if (++frameCounter >= 20) {
			setScene((byte) 1);
		}
	}

	/**
	 * Shows the text from textStart to readPos, 8 characters per line, stacked upward from the
	 * panel. Example: textStart 0 and readPos 11 give lines of 0 to 8 and 8 to 11. The do-while
	 * always draws at least one line, which can be empty. Each frame reveals one more character
	 * until the page's 16 characters or the end of the text.
	 */
	public void drawText(int x, int y) {
		drawPanel(x, y - 1, panelIndex);
		int start = textStart;
		int line = 0;
		int end;
		do {
			end = Math.min(start + 8, readPos);
			Renderer.addText((byte) 4, textBody.substring(start, end), x + 40, y
					- 18 + line * 18 - 1, Graphics.BOTTOM | Graphics.LEFT,
					16777215, 100);
			start = end;
			line++;
		} while (end < readPos);
		if (readPos < Math.min(textStart + 16, textBody.length())) {
			readPos++;
		}
	}

	/**
	 * A filled bar 37 px tall anchored at its bottom-left corner, with a 239 by 36 outline inside
	 * it.
	 */
	public void drawPanel(int x, int y, int group) {
		Renderer.addStyledShape((byte) 1, x, y, screenWidth, 37,
				true, Graphics.BOTTOM | Graphics.LEFT, 11626764, 100);
		Renderer.addStyledShape((byte) 1, x, y, 239, 36, false,
				Graphics.BOTTOM | Graphics.LEFT, 16773995, 100);
	}

	private void drawCurtainClose() {
		// Black bars at the top and bottom with white outlines shrink from 110 px to 0 over 12
		// frames and uncover the board painted beneath them in scene 20.
		if (frameCounter < 12) {
			Renderer.addStyledShape((byte) 1, 0, 0, screenWidth,
					10 * (11 - frameCounter), true, Graphics.TOP | Graphics.LEFT,
					0, 1000);
			Renderer.addStyledShape((byte) 1, 0, 0, 239,
					10 * (11 - frameCounter) - 1, false, Graphics.TOP
							| Graphics.LEFT, 16777215, 1000);
			Renderer.addStyledShape((byte) 1, 0, screenHeight
					- 10 * (11 - frameCounter), screenWidth,
					10 * (11 - frameCounter), true, Graphics.TOP
							| Graphics.LEFT, 0, 1000);
			Renderer.addStyledShape((byte) 1, 0, screenHeight
					- 10 * (11 - frameCounter), 239,
					10 * (11 - frameCounter) - 1, false, Graphics.TOP
							| Graphics.LEFT, 16777215, 1000);
		} else {
			setScene((byte) 7);
			// Set to -1 so that the increment below leaves scene 7 starting at frameCounter 0.
			frameCounter = -1;
		}
		frameCounter++;
	}

	private void drawCurtainOpen() {
		// The same bars grow from 0 to 110 px over 12 frames; then the grid scene opens and the
		// board's progress is saved.
		if (frameCounter < 12) {
			Renderer.addStyledShape((byte) 1, 0, 0, screenWidth,
					10 * frameCounter, true, Graphics.TOP | Graphics.LEFT, 0,
					1000);
			Renderer.addStyledShape((byte) 1, 0, 0, 239,
					10 * frameCounter - 1, false, Graphics.TOP | Graphics.LEFT,
					16777215, 1000);
			Renderer.addStyledShape((byte) 1, 0, screenHeight - 10
					* frameCounter, screenWidth, 10 * frameCounter, true,
					Graphics.TOP | Graphics.LEFT, 0, 1000);
			Renderer.addStyledShape((byte) 1, 0, screenHeight - 10
					* frameCounter, 239, 10 * frameCounter - 1, false,
					Graphics.TOP | Graphics.LEFT, 16777215, 1000);
			frameCounter++;
		} else {
			setScene((byte) 12);
			board.saveProgress();
		}
	}

	private void drawSoundPrompt() {
		fillScreen(0);
		Renderer.addSpriteImage(77, 107, 155,
				Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 10);
		Renderer.addText((byte) 4, "开启声音？", 120, 165,
				Graphics.TOP | Graphics.HCENTER, 16777215, 10);
		// Yes and no labels at the two lower corners; keyPressed treats -5, -6 and KEY_NUM5 as yes
		// and -7 as no.
		Renderer.addText((byte) 4, "是", 10, 314, Graphics.BOTTOM | Graphics.LEFT,
				16777215, 10);
		Renderer.addText((byte) 4, "否", 230, 314, Graphics.BOTTOM | Graphics.RIGHT,
				16777215, 10);
	}

	private void drawLoading() {
		fillScreen(0);
		// The bar grows 4 px per frame inside a 79 px outline. The board's load phases run at
		// frames 1, 10 and 15, and frame 20 switches to the game without counting further.
		Renderer.addStyledShape((byte) 1, 80, 295, frameCounter * 4,
				3, true, Graphics.TOP | Graphics.LEFT, 15466535, 0);
		Renderer.addStyledShape((byte) 1, 80, 295, 79, 2, false,
				Graphics.TOP | Graphics.LEFT, 7671070, 0);
		switch (frameCounter) {
		case 1:
			board.switchPhase(0);
			break;
		case 10:
			board.switchPhase(1);
			break;
		case 15:
			board.switchPhase(2);
			break;
		case 20:
			setScene((byte) 7);
			return;
		}
		frameCounter++;
	}

	private void drawWinMessage(int x, int y) {
		// Images are freed only on the first frame; frameCounter 1 marks that as done, and the
		// message stays until a key is pressed.
		if (frameCounter == 0) {
			Renderer.clearImages();
			frameCounter = 1;
		}
		drawFrame(x, y, 0);
		Renderer.addText((byte) 4, "恭喜挑战成功!", x + 120, y + 160,
				Graphics.TOP | Graphics.HCENTER, 16711680, 1);
	}

	private void drawLoseMessage(int x, int y) {
		if (frameCounter == 0) {
			Renderer.clearImages();
			frameCounter = 1;
		}
		drawFrame(x, y, 0);
		Renderer.addText((byte) 4, "挑战失败", x + 120, y + 160,
				Graphics.TOP | Graphics.HCENTER, 16711680, 1);
	}

	public void showNotify() {
	}

	/**
	 * Stops sound and enters the pause scene, whose setScene saves the interrupted scene. If the
	 * game is already paused, setScene does nothing.
	 */
	public void hideNotify() {
		SoundManager.stopAll();
		setScene((byte) 9);
	}

	// Maps a key code to its bit in the held-keys mask.
	public static int keyToBit(int keyCode) {
		switch (keyCode) {
		case KEY_NUM0: return (1 << 7);
		case KEY_NUM1: return (1 << 8);
		case KEY_NUM2: return (1 << 9);
		case KEY_NUM3: return (1 << 10);
		case KEY_NUM4: return (1 << 11);
		case KEY_NUM5: return (1 << 12);
		case KEY_NUM6: return (1 << 13);
		case KEY_NUM7: return (1 << 14);
		case KEY_NUM8: return (1 << 15);
		case KEY_NUM9: return (1 << 16);
		case -1: return (1 << 0);
		case -2: return (1 << 1);
		case -3: return (1 << 2);
		case -4: return (1 << 3);
		case -6: return (1 << 4);
		case -7: return (1 << 5);
		case -5: return (1 << 6);
		}
		// Unlisted key codes map to 0, so setting or clearing them changes nothing and isKeyHeld
		// reports them as not held.
		return 0;
	}

	public static boolean isKeyHeld(int keyCode) {
		if ((heldKeys & keyToBit(keyCode)) != 0) {
			return true;
		}
		return false;
	}

	public static void setKeyHeld(int keyCode) {
		heldKeys |= keyToBit(keyCode);
	}

	public static void clearKeyHeld(int keyCode) {
		heldKeys &= ~keyToBit(keyCode);
	}
}
