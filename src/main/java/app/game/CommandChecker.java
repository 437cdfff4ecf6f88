package app.game;

/**
 * Blocking message and yes/no boxes at the bottom of the screen.
 */
public final class CommandChecker
{
	/**
	 * Three text rows.
	 */
	public static boolean show(String text, byte leftButton, byte rightButton, DisplayController display, boolean paintScene)
	{
		return show(text, 3, leftButton, rightButton, (byte)0, display, paintScene);
	}

	/**
	 * Returns true when select or the shown left soft key is pressed on the last page, false on
	 * the shown right soft key. With paintScene the scene is painted under the box every frame.
	 */
	public static boolean show(String text, int rows, byte leftButton, byte rightButton, byte style,
			DisplayController display, boolean paintScene)
	{
		MessageBox box = new MessageBox(display);
		box.init(text, rows, style, null, null);
		box.setButtons(leftButton, rightButton);
		box.setLocation(0, DisplayController.screenHeight - box.getHeight());
		display.pushScreen(box);
		boolean confirmed;
		while (true)
		{
			if (paintScene) display.getScene().paint(display.getBufferGraphics());
			int key = display.getKeyState();
			if (box.isFinished() && (key == 16 || key == 32 && leftButton != -1))
			{
				confirmed = true;
				break;
			}
			if (key == 64 && rightButton != -1)
			{
				confirmed = false;
				break;
			}
			if (key != 0) box.handleKey(key);
			display.flushGraphics();
			try
			{
				Thread.sleep(20L);
			} catch (Exception ex)
			{
			}
		}
		display.popScreen();
		return confirmed;
	}
}
