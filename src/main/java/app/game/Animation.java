package app.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import app.store.ByteUtil;

/**
 * Rectangles in frameData take 4 bytes: height, width, then x and y in the sheet. Each frame is a
 * list of 5-byte parts: image index, rectangle byte offset (low, high), x, y.
 */
public final class Animation
{
	/**
	 * Names of .dat files already read into spriteSets, so each is read once.
	 */
	private static Hashtable loadedNames = new Hashtable();

	private static Hashtable spriteSets = new Hashtable();

	private static Hashtable imageCache = new Hashtable();

	private static Hashtable frameCache = new Hashtable();

	private Image[] images;

	private byte[][] frameData;

	private byte[][][] animations;

	private byte[][] offsets;

	private int flipMode = 0;

	public byte frame;

	public byte frameCount;

	Animation()
	{
	}

	/**
	 * Cells are 24×24. sequence ≤ -3 shows one cell for all four frames. For sequence 0–3, row
	 * sequence is cut into three cells (sequence 2: y 48, x 0, 24, 48), and offsets 0, 4, 8, 4
	 * cycle cells 0, 1, 2, 1. Sequences 4–7 use column x 24, rows 0–3, in sequence-specific order.
	 */
	private Animation(Image image, int sequence)
	{
		// build a four-frame animation from a single image
		images = new Image[]{image};
		if (sequence <= -3)
		{
			//frame data
			frameData = new byte[1][4];
			frameData[0][0] = 24;
			frameData[0][1] = 24;
			frameData[0][2] = 0;
			frameData[0][3] = 0;

			animations = new byte[][][]
					{
							{
									{ // frame0
											0, // image
											0, // position
											0, // position
											0, // offset
											0 // offset
									}
							}, {
							{ // frame1
									0, // image
									0, // position
									0, // position
									0, // offset
									0 // offset
							}
					}, {

							{ // frame2
									0, // image
									0, // position
									0, // position
									0, // offset
									0 // offset
							}
					}, {
							{ // frame3
									0, // image
									0, // position
									0, // position
									0, // offset
									0 // offset
							}
					}};
		} else if (sequence <= 3)
		{
			frameData = new byte[1][12];
			for (int i = 0; i < 3; i++)
			{
				frameData[0][i << 2] = 24;
				frameData[0][(i << 2) + 1] = 24;
				// paint reads these bytes back unsigned.
				frameData[0][(i << 2) + 2] = ByteUtil.toSignedByte(24 * ((i + sequence * 3) % 3));
				frameData[0][(i << 2) + 3] = ByteUtil.toSignedByte(24 * ((i + sequence * 3) / 3));
			}

			animations = new byte[][][]
					{
							{{0, 0, 0, 0, 0}},
							{{0, 4, 0, 0, 0}},
							{{0, 8, 0, 0, 0}},
							{{0, 4, 0, 0, 0}}
					};
		} else if (sequence >= 4 && sequence <= 7)
		{
			frameData = new byte[1][16];
			for (int i = 0; i < 4; i++)
			{
				frameData[0][i << 2] = 24;
				frameData[0][(i << 2) + 1] = 24;
				frameData[0][(i << 2) + 2] = ByteUtil.toSignedByte(24);
				frameData[0][(i << 2) + 3] = ByteUtil.toSignedByte(i * 24);
			}

			switch (sequence)
			{
				case 4:
					animations = new byte[][][]
							{
									{{0, 0, 0, 0, 0}},
									{{0, 12, 0, 0, 0}},
									{{0, 4, 0, 0, 0}},
									{{0, 8, 0, 0, 0}}
							};

					break;
				case 5:
					animations = new byte[][][]
							{
									{{0, 4, 0, 0, 0}},
									{{0, 8, 0, 0, 0}},
									{{0, 0, 0, 0, 0}},
									{{0, 12, 0, 0, 0}}
							};

					break;
				case 6:
					animations = new byte[][][]
							{
									{{0, 8, 0, 0, 0}},
									{{0, 0, 0, 0, 0}},
									{{0, 12, 0, 0, 0}},
									{{0, 4, 0, 0, 0}}
							};

					break;
				case 7:
					animations = new byte[][][]
							{
									{{0, 12, 0, 0, 0}},
									{{0, 4, 0, 0, 0}},
									{{0, 8, 0, 0, 0}},
									{{0, 0, 0, 0, 0}}
							};

			}

		}

		frameCount = (byte) animations.length;
	}

	/**
	 * Frame slots are filled by readSprites.
	 */
	private Animation(String name, byte frames)
	{
		frameCount = frames;

		animations = new byte[frameCount][][];

		offsets = new byte[frameCount][];
	}

	// GET METHOD
	public static Animation getSprite(String name, boolean copy)
	{
		Animation original = (Animation) spriteSets.get(name);

		if (original == null)
		{
			System.out.println("sprite: " + name + " is null");
		}

		if (copy)
		{
			if (original == null)
			{
				return null;
			}

			Animation sprite = new Animation();

			sprite.images = original.images;
			sprite.frameData = original.frameData;
			sprite.animations = original.animations;
			sprite.offsets = original.offsets;
			sprite.frameCount = original.frameCount;
			sprite.flipMode = original.flipMode;

			return sprite;
		} else
		{
			return original;
		}
	}

	/**
	 * With dest null, sprites go into the shared table and the file is marked as read. With dest
	 * given, they go into dest and the file is read on every call, yet the return value still
	 * comes from the shared table.
	 */
	public static Animation loadSprite(String name, Hashtable dest, boolean keepInMemory)
	{
		try
		{
			if (loadedNames.containsKey(name))
			{
				return getSprite(name, false);
			}

			// The leading "/" makes the path absolute, so the class used for lookup does not
			// matter.
			DataInputStream din = new DataInputStream(loadedNames.getClass().getResourceAsStream("/sprite/" + name + ".dat"));

			readSprites(din, dest);
			din.close();

			if (dest == null)
			{
				loadedNames.put(name, "");
			}

			return getSprite(name, false);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	public static Animation getSpriteVariant(String name, int sequence)
	{
		Image image = null;

		if (spriteSets.contains(name + "_" + sequence))
		{
			return (Animation) spriteSets.get(name + "_" + sequence);
		}else if (imageCache.contains(name)){
            	image = (Image) imageCache.get(name);
		} else {
			image = DisplayController.loadImage("/sprite/" + name + ".png");
		}

		Animation animation = new Animation(image, sequence);
		spriteSets.put(name + "_" + sequence, animation);

		return animation;
	}
	/**
	 * Shared instances are emptied and must not be painted afterwards; copies from getSprite keep
	 * their own array references.
	 */
	public static void clearSprites()
	{
		loadedNames.clear();
		imageCache.clear();
		frameCache.clear();

		for (Enumeration e = spriteSets.elements(); e.hasMoreElements();)
		{
			Animation sprite = (Animation) e.nextElement();

			sprite.offsets = null;
			sprite.frameData = null;
			sprite.images = null;
			sprite.animations = null;
		}

		spriteSets.clear();

		System.gc();
	}

	public final void setFrame(byte frame)
	{
		this.frame = frame;
	}

	public final void nextFrame()
	{
		frame = ++frame == frameCount ? 0 : frame;
	}

	public final void advanceFrame()
	{
		++frame;
	}

	public final byte getFrame()
	{
		return frame;
	}

	/**
	 * Each part is clipped to its rectangle and the sheet drawn shifted so that rectangle lands at
	 * the part position. Mirrored, part x 3 with width 24 lands at x - 27. The clip is reset to
	 * the full screen after the loop.
	 */
	public final void paint(int x, int y, Graphics g)
	{
		byte[][] animation = animations[frame];

		for (int i = 0, j = animation.length; i < j; i++)
		{
			int imageIndex = animation[i][0];
			int frameOffset = (animation[i][1] & 0x000000FF) | ((animation[i][2] & 0x000000FF) << 8);
			int h = unsignedByte(frameData[imageIndex][frameOffset++]);
			int w = unsignedByte(frameData[imageIndex][frameOffset++]);
			int offx = unsignedByte(frameData[imageIndex][frameOffset++]);
			int offy = unsignedByte(frameData[imageIndex][frameOffset]);
			int posx = x + (flipMode == Sprite.TRANS_MIRROR ? -(animation[i][3] + w) : animation[i][3]);
			int posy = y + animation[i][4];

			g.setClip(posx, posy, w, h);
			g.drawImage(images[imageIndex], posx - offx, posy - offy, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(0, 0, DisplayController.getScreenWidth(), DisplayController.getScreenHeight());
	}

	// READ METHOD
	private static int unsignedByte(int sb)
	{
		// -1 becomes 255.
		return sb < 0 ? sb + 0x100 : sb;
	}

	/**
	 * Layout: image count; per image an index and a fragment name. Then animation count; per
	 * animation an index, a part count and 4 bytes per part (image, rectangle number, x, y). Then
	 * the sets: name, frame count, animation index per frame.
	 */
	private static void readSprites(DataInputStream dis, Hashtable dest)
	{
		try
		{
			Image[] images = new Image[dis.readByte()];
			byte[][] frameData = new byte[images.length][];

			for (int i = 0, j = images.length; i < j; i++)
			{
				int imageIndex = dis.readByte();
				String filename = dis.readUTF();

				// reuse fragments that were already loaded
				if (frameCache.containsKey(filename))
				{
					frameData[imageIndex] = (byte[]) frameCache.get(filename);
					images[imageIndex] = (Image) imageCache.get(filename);
				} else
				{
					DataInputStream frameDIS = new DataInputStream(dis.getClass().getResourceAsStream("/sprite/" + filename + ".frg"));
					frameData[imageIndex] = readFrameBuffer(frameDIS);

					// Everything after the rectangle table is taken as image bytes, sized by
					// available().
					byte[] imageByteData = new byte[frameDIS.available()];

					frameDIS.readFully(imageByteData);
					frameDIS.close();

					images[imageIndex] = Image.createImage(imageByteData, 0, imageByteData.length);
					// Sheets read for a caller-supplied dest are not shared.
					if (dest == null)
					{
						frameCache.put(filename, frameData[imageIndex]);
						if (images[imageIndex] != null) imageCache.put(filename, images[imageIndex]);
					}
				}
			}
			byte[][][] animations = new byte[unsignedByte(dis.readByte())][][];
			byte[][] offsets = new byte[animations.length][4];

			for (int i = 0, j = animations.length; i < j; i++)
			{
				int animationIndex = unsignedByte(dis.readByte());
				int parts = unsignedByte(dis.readByte());

				animations[animationIndex] = new byte[parts][5];

				for (int k = 0; k < parts; k++)
				{
					animations[animationIndex][k][0] = dis.readByte();

					// Rectangle number times 4 is the byte offset: 70 gives 280, stored as low 24
					// and high 1.
					short frameOffset = (short) (dis.readByte() << 2);
					animations[animationIndex][k][1] = (byte) frameOffset;
					animations[animationIndex][k][2] = (byte) (frameOffset >> 8);
					animations[animationIndex][k][3] = dis.readByte();
					animations[animationIndex][k][4] = dis.readByte();
				}
			}

			int animationSets = dis.readByte();

			for (int i = 0; i < animationSets; i++)
			{
				// Get a new Sprite
				String name = dis.readUTF();
				Animation sprite = new Animation(name, dis.readByte());
				// Get the animation for each frame
				for (int k = 0; k < sprite.frameCount; ++k)
				{
					int animationIndex = unsignedByte(dis.readByte());
					// Sprites in one file share these part arrays.
					sprite.animations[k] = animations[animationIndex];
					sprite.offsets[k] = offsets[animationIndex];
				}
				// Fill in the array of images 
				sprite.images = images;
				sprite.frameData = frameData;
				// Stash it
				if (dest == null)
				{
					spriteSets.put(name, sprite);
				} else
				{
					dest.put(name, sprite);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static byte[] readFrameBuffer(DataInputStream dis) throws IOException
	{
		// A count of 3 yields 12 bytes; each rectangle is preceded by one skipped byte, so 15 are
		// read.
		byte[] buffer = new byte[dis.readByte() << 2];

		for (int i = 0; i < buffer.length; i += 4)
		{
			dis.readByte();

			for (int j = i; j < i + 4; j++)
			{
				buffer[j] = dis.readByte();
			}
		}

		return buffer;
	}

}
