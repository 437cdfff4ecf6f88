package app.game;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache
{
	public static Hashtable cache;

	/**
	 * Decodes the stored bytes anew on every call; the table holds raw data.
	 */
	public static Image getImage(String fileName)
	{
		byte[] data = (byte[])cache.get(fileName);
		return Image.createImage(data, 0, data.length);
	}
}
