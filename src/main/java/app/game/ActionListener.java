package app.game;

/**
 * Receives the ActionEvent at enter, each update and exit.
 */
public interface ActionListener
{
	public void onEnter(ActionEvent as);
	public void onLeftSoftKey(ActionEvent as);
	public void onExit(ActionEvent as);

}
