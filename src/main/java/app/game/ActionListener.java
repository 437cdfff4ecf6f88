package app.game;

/**
 * Receives the ActionEvent whose select, left soft key or right soft key was pressed.
 */
public interface ActionListener
{
	public void onEnter(ActionEvent screen);
	public void onLeftSoftKey(ActionEvent screen);
	public void onExit(ActionEvent screen);

}
