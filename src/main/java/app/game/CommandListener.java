package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * Scene contract: after creation DisplayController calls attach then restoreButtons; destroy comes
 * before replacement.
 */
public interface CommandListener
{
	public void restoreButtons();

	public void handleKeys(int key);

	public void attach(DisplayController displayController);

	public void destroy();

	public void paint(Graphics g);

	public void onHidden();

	public void onShown();

}
