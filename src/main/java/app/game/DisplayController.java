package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import unnamed.GameMIDlet;
import unnamed.GameMenuScreen;

/**
 * Full-screen canvas that owns the frame-loop thread, the single key state, the soft-button images
 * and a chain of overlay screens drawn above the current scene.
 */
public final class DisplayController extends GameCanvas implements Runnable
{
	/**
	 * Values used by run(): -1 idle, 0 build the scene for nextState, 1 running, 2 destroy the
	 * scene and then switch to queuedState.
	 */
	private byte state;
	private byte nextState;
	private byte queuedState;
	private int keyState;

	private MIDlet midlet;

	private CommandListener scene;

	private Graphics graphics;

	private GameMIDlet gameMIDlet;

	public static int screenWidth;
	public static int screenHeight;

	private ActionEvent currentScreen;

	private long frameStartTime;
	private long frameDuration;

	private byte leftButton;
	private byte rightButton;

	public static final Font font;
	public static final int fontHeight;
	public static final int halfFontHeight;

	private static Image[] buttonImages;

	public DisplayController(MIDlet midlet)
	{
		super(false);

		// Starting at -1 keeps the new thread idling until setState is called.
		state = -1;

		this.midlet = midlet;

		setFullScreenMode(true);

		// Read after switching to full-screen mode, whose size can differ from the normal canvas.
		screenWidth = getWidth();
		screenHeight = getHeight();

		graphics = getGraphics();
		if (graphics != null) graphics.setFont(font);
		new Thread(this).start();
	}



	public final Graphics getBufferGraphics() {
		return graphics;
	}

	public final MIDlet getMIDlet()
	{
		return midlet;
	}

	/**
	 * The first screen becomes currentScreen and later ones go to its addToStack. Keys are cleared
	 * so the press that opened the screen is not handled by it.
	 */
	public final void pushScreen(ActionEvent screen)
	{
		if (currentScreen == null)
			currentScreen = screen;
		else currentScreen.addToStack(screen);
		clearKeys();
		resetButtons();
		setButtons(screen.leftButton, screen.rightButton);
	}

	/**
	 * Each popScreen removes one screen, so this ends once the last one is gone.
	 */
	public final void drainScreens()
	{
		while (currentScreen != null) popScreen();
	}

	/**
	 * Follows above links from currentScreen and detaches the last one, restoring the buttons of
	 * the screen before it. With a single screen the chain empties and the scene restores its
	 * buttons.
	 */
	public final void popScreen()
	{
		if (currentScreen == null) return;
		ActionEvent screen = currentScreen;
		ActionEvent last = null;
		while (screen.above != null)
		{
			last = screen;
			screen.setActive(true);
			screen = screen.above;
		}
		clearKeys();
		resetButtons();
		if (last == null)
		{
			currentScreen = null;
			scene.restoreButtons();
		} else
		{
			last.above = null;
			setButtons(last.leftButton, last.rightButton);
		}
	}

	public final CommandListener getScene()
	{
		return scene;
	}

	/**
	 * While running, the switch is deferred: state 2 makes run() destroy the current scene before
	 * this is called again with queuedState.
	 */
	public final void setState(byte state)
	{
		if (this.state == 1)
		{
			this.state = 2;
			queuedState = state;
		} else
		{
			nextState = state;
			this.state = 0;
		}
	}

	public static int getScreenWidth()
	{
		return screenWidth;
	}

	public static int getScreenHeight()
	{
		return screenHeight;
	}

	/**
	 * Paces frames at 20 ms. A 7 ms frame sleeps 13 ms and a 25 ms frame still sleeps 2 ms. Any
	 * exception ends the loop and the thread.
	 */
	public final void run()
	{
		try
		{
			while (true)
			{
				frameStartTime = unnamed.GameCanvas.nowMillis();

				if (state == 1)
				{
					if (currentScreen != null)
						currentScreen.handleKeys(keyState);
					else scene.handleKeys(keyState);
					flushGraphics();
				} else if (state == 0)
				{
					// No scene is built until setGameMIDlet has been called.
					if (gameMIDlet != null)
					{
						CommandListener created;
						switch (nextState)
						{
							case 1:
								created = new GameMenuScreen();
								break;
							case 4:
								created = new unnamed.GameCanvas();
								break;
							// Only states 1 and 4 produce a scene.
							default:
								created = null;
								break;
						}
						scene = created;
						scene.attach(this);
						scene.restoreButtons();
					}
					state = 1;
				} else if (state == 2)
				{
					resetButtons();
					scene.destroy();
					scene = null;
					System.gc();
					// state is 2 here, so this takes the deferred branch and the new scene is
					// built on the next pass.
					setState(queuedState);
					clearKeys();
				} else
				{
					// Idle or hidden: this sleep comes on top of the frame pacing below.
					Thread.sleep(20L);
				}
				frameDuration = unnamed.GameCanvas.nowMillis() - frameStartTime;
				if (frameDuration < 20L)
				{
					Thread.sleep(20L - frameDuration);
				} else
				{
					Thread.sleep(2L);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void setGameMIDlet(GameMIDlet gameMIDlet)
	{
		this.gameMIDlet = gameMIDlet;
	}

	public final int getKeyState()
	{
		if (unnamed.GameCanvas.checkIntegrityB()) return 0;
		return keyState;
	}

	public final void clearKeys()
	{
		keyState = 0;
	}

	// key state flags: 1 up, 2 down, 4 left, 8 right, 16 select, 32 left softkey, 64 right softkey
	public final void keyPressed(int keyCode)
	{
		// keyState holds one flag at a time; each press replaces it, so only the latest key
		// counts.
		if (keyCode == 0)
		{
			keyState = 0;
			return;
		}
		if (keyCode == Canvas.KEY_NUM2)
		{
			keyState = 1;
			return;
		}
		if (keyCode == Canvas.KEY_NUM8)
		{
			keyState = 2;
			return;
		}
		if (keyCode == Canvas.KEY_NUM4)
		{
			keyState = 4;
			return;
		}
		if (keyCode == Canvas.KEY_NUM6)
		{
			keyState = 8;
			return;
		}
		if (keyCode == Canvas.KEY_NUM5)
		{
			keyState = 16;
			return;
		}
		if (keyCode == -6)
		{
			keyState = 32;
			return;
		}
		if (keyCode == -7)
		{
			keyState = 64;
			return;
		}
		// Codes not matched above fall back to the device's game-action mapping.
		try
		{
			int action = super.getGameAction(keyCode);
			if (action == Canvas.UP)
			{
				keyState = 1;
				return;
			}
			if (action == Canvas.DOWN)
			{
				keyState = 2;
				return;
			}
			if (action == Canvas.LEFT)
			{
				keyState = 4;
				return;
			}
			if (action == Canvas.RIGHT)
			{
				keyState = 8;
				return;
			}
			if (action == Canvas.FIRE)
			{
				keyState = 16;
				return;
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// Unmapped keys leave the raw key code in keyState.
		keyState = keyCode;
	}

	/**
	 * 10-pixel bottom corners act as soft keys, and a tap inside the current screen as the left
	 * soft key. Otherwise x ≤ 80 is left and x ≥ 160 right. The middle column splits by thirds of
	 * the height: at 320 px, y ≤ 106 is up, y ≥ 212 down, and select lies between.
	 */
	public final void pointerPressed(int x, int y)
	{
		if ((x < 10) && (y > screenHeight - 10))
		{
			keyState = 32;
			return;
		}
		if ((x > screenWidth - 10) && (y > screenHeight - 10))
		{
			keyState = 64;
			return;
		}

		if (currentScreen != null && currentScreen.containsPoint(x, y))
		{
			keyState = 32;
			return;
		}

		if (x <= 80)
		{
			keyState = 4;
			return;
		}
		if (x >= 160)
		{
			keyState = 8;
			return;
		}

		if (y <= screenHeight / 3)
		{
			keyState = 1;
			return;
		}
		if (y >= (screenHeight / 3) * 2)
		{
			keyState = 2;
			return;
		} else
		{
			keyState = 16;
			return;
		}
	}

	public final void pointerReleased(int x, int y)
	{
		keyState = 0;
	}

	public final void keyReleased(int keyCode)
	{
		keyState = 0;
	}

	/**
	 * Each value indexes buttonImages; -1 hides that button.
	 */
	public final void setButtons(byte leftButton, byte rightButton)
	{
		this.leftButton = leftButton;
		this.rightButton = rightButton;
	}

	public final void resetButtons()
	{
		if (unnamed.GameCanvas.checkIntegrityB()) return;
		leftButton = -1;
		rightButton = -1;
	}

	/**
	 * Cuts tiles row by row, dropping edge pixels that do not fill a whole tile. A 56×24 sheet at
	 * 14×12 gives 8 tiles.
	 */
	public static Image[] splitImage(Image image, int width, int height, boolean transparent)
	{
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		int columns = imageWidth / width;
		int rows = imageHeight / height;
		Image images[] = new Image[columns * rows];
		int index = 0;
		int imageRGB[] = new int[width * height];
		//loop round the original sprite
		for (int j = 0; j < rows; j++)
		{
			for (int i = 0; i < columns; i++)
			{
				//load some pixels into the rgb array
				image.getRGB(imageRGB, 0, width, i * width, j * height, width, height);
				//load the array into your little sprite
				images[index] = Image.createRGBImage(imageRGB, width, height, true);
				index++;
			}
		}
		return images;
	}

	/**
	 * Returns null if the file cannot be loaded or split.
	 */
	public static Image[] loadImages(String filePath, int width, int height)
	{
		Image[] images = null;
		try
		{
			images = splitImage(loadImage(filePath), width, height, true);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return images;
	}

	/**
	 * Four copies offset one pixel in each direction form the outline, and the text is drawn last
	 * on top.
	 */
	public static void drawOutlinedString(String string, int x, int y, int color, int outlineColor, int anchor, Graphics g)
	{
		g.setColor(outlineColor);
		g.drawString(string, x - 1, y, anchor);
		g.drawString(string, x, y - 1, anchor);
		g.drawString(string, x + 1, y, anchor);
		g.drawString(string, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(string, x, y, anchor);

	}

	/**
	 * Six copies offset one or two pixels right and down form the shadow under the text, which is
	 * drawn last.
	 */
	public static void drawShadowedString(String string, int x, int y, int color, int shadowColor, int anchor, Graphics g)
	{
		g.setColor(shadowColor);
		g.drawString(string, x + 1, y, anchor);
		g.drawString(string, x + 2, y, anchor);
		g.drawString(string, x, y + 1, anchor);
		g.drawString(string, x, y + 2, anchor);

		g.drawString(string, x + 1, y + 1, anchor);
		g.drawString(string, x + 2, y + 2, anchor);

		g.setColor(color);

		g.drawString(string, x, y, anchor);

	}

	/**
	 * Resumes the loop in the running state only if a scene exists.
	 */
	public final void showNotify()
	{
		if (unnamed.GameCanvas.checkIntegrityB()) return;
		if (scene != null)
		{
			state = 1;
			scene.onShown();
		}
	}

	public final void hideNotify()
	{
		if (unnamed.GameCanvas.checkIntegrityB()) return;
		if (scene != null)
		{
			// -1 stops key handling and painting in run() until showNotify.
			state = -1;
			scene.onHidden();
		}
	}

	public static int getStringWidth(String text)
	{
		return font.stringWidth(text);
	}

	/**
	 * Logs the file name and returns null if the image cannot be created.
	 */
	public static Image loadImage(String fileName)
	{
		Image image = null;

		try
		{
			image = Image.createImage(fileName);
		} catch (Exception ex)
		{
			System.out.println("=====Error on loadImage======");
			System.out.println("image file is: " + fileName);
			ex.printStackTrace();
		}
		return image;
	}

	/**
	 * Blocks the caller while typing text one character per delay ms, page by page. Select or the
	 * left soft key first completes the page, then moves to the next.
	 */
	public final void typeText(String text, long delay)
	{
		Vector wrapped = new Vector();
		wrapText(wrapped, text, screenWidth - 10);

		String[] lines = new String[wrapped.size()];
		wrapped.copyInto(lines);

		int lineHeight = DisplayController.fontHeight + 1;

		// With font height 14, lines are 15 px apart and a 320 px screen takes 320 / 16 = 20
		// lines.
		int linesPerScreen = screenHeight / (lineHeight + 1);

		// number of screens required to show content
		int screens = lines.length / linesPerScreen + (lines.length % linesPerScreen != 0 ? 1 : 0);

		for (int i = 0; i < screens; i++)
		{
			// Page i starts at line i * linesPerScreen and the last page takes the remainder: 45
			// lines give 20, 20, 5.
			int pageStart = i * linesPerScreen;
			int pageLength = pageStart + linesPerScreen < lines.length ? linesPerScreen : lines.length - pageStart;
			String[] page = new String[pageLength];
			System.arraycopy(lines, pageStart, page, 0, pageLength);
			int typingLine = 0;
			int printCharPos = 0;
			// Centres the page's lines vertically.
			int printStartY = (screenHeight - lineHeight * page.length) >> 1;
			int lastLine = page.length - 1;
			while (true)
			{
				graphics.setColor(0x0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				int lineY = printStartY;
				graphics.setColor(0xffffff);
				for (int line = 0; line <= typingLine; line++)
				{
					if (line == typingLine)
					{
						int lineX = (screenWidth - font.stringWidth(page[line])) >> 1;
						graphics.drawString(page[line].substring(0, printCharPos), lineX, lineY, Graphics.TOP | Graphics.LEFT);
					} else
					{
						int lineX = (screenWidth - font.stringWidth(page[line])) >> 1;
						graphics.drawString(page[line], lineX, lineY, Graphics.TOP | Graphics.LEFT);
					}
					lineY += lineHeight;
				}

				int key = keyState;
				// skip to the end
				if (key == 32 || key == 16)
				{
					// skip current screen if at end of governing line
					if (typingLine >= lastLine)
					{
						this.clearKeys();
						break;
					}

					typingLine = lastLine;
					printCharPos = page[lastLine].length();
					// Cleared so one press acts only once.
					this.clearKeys();
				} else
				{
					// allow for typing effects
					if (typingLine < lastLine)
					{
						printCharPos += 1;
						// An empty line also advances here after one step.
						if (printCharPos >= page[typingLine].length())
						{
							typingLine += 1;
							printCharPos = 0;
						}
					} else
					{
						if (printCharPos < page[typingLine].length())
							printCharPos += 1;
					}
					flushGraphics();
					try
					{
						Thread.sleep(delay);
					} catch (Exception ex)
					{
					}
				}
			}
		}
	}

	/**
	 * Breaks at '\n' or before the character that would exceed the width, never at word
	 * boundaries. "ab\ncd" gives "ab" and "cd". Empty text, or text ending in '\n', adds an empty
	 * line.
	 */
	public static void wrapText(Vector lines, String text, int maxWidth)
	{
		try
		{
			String rest = text;
			while (true)
			{
				int breakPos = 0;
				int width = 0;
				int edge = 0;
				int pos = 0;
				for (pos = 0; pos < rest.length(); pos++)
				{
					if (rest.charAt(pos) == '\n')
					{
						// breakPos lands just past the '\n', which is cut off below; a leading
						// '\n' gives an empty line.
						breakPos = (pos == 0 ? edge + 1 : edge + 2);
						break;
					}

					width = width + font.charWidth(rest.charAt(pos));
					if (width > maxWidth)
					{
						// A single character wider than the limit still gets a line of its own, so
						// the loop always advances.
						breakPos = edge + 1;
						break;
					}
					edge = pos;
				}

				if (breakPos == 0)
				{
					lines.addElement(rest);
					break;
				}

				if (rest.charAt(breakPos - 1) == '\n')
					lines.addElement(rest.substring(0, breakPos - 1));
				else lines.addElement(rest.substring(0, breakPos));
				rest = rest.substring(breakPos, rest.length());
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static int measureString(String str)
	{
		return font.stringWidth(str);
	}

	/**
	 * Overlay screen and soft buttons go over whatever the scene drew; the clip is reset so
	 * earlier drawing cannot cut the buttons.
	 */
	public final void flushGraphics()
	{
		if (currentScreen != null) currentScreen.paintAll(graphics);
		graphics.setClip(0, 0, DisplayController.getScreenWidth(),
				DisplayController.getScreenHeight());
		if (leftButton != -1)
			graphics.drawImage(buttonImages[leftButton], 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
		if (rightButton != -1)
			graphics.drawImage(buttonImages[rightButton], screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
		super.flushGraphics();
	}

	static
	{
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = font.getHeight();
		halfFontHeight = fontHeight >> 1;

		// 14×12 tiles; leftButton and rightButton index this array.
		buttonImages = DisplayController.splitImage(DisplayController.loadImage("/button.png"), 14, 12, true);

	}
}
