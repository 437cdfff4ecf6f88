package unnamed;

import engine.core.ActionListener;
import engine.core.CommandListener;
import engine.core.Animation;
import engine.core.DisplayController;
import engine.core.ui.ChoiceMenu;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements ActionListener, CommandListener, Runnable {
	DisplayController display;

	private GameMap map;
    int screenWidth;
    int cameraX;
    private Graphics graphics;
    Shot[] units;
    private byte[] actorIds;
    byte unitCount;
    private byte[] actionQueue;
    short[] attributes;
    private Vector pendingEvents;
    private Image backImage;
    private int counter;
    private int cursorY;
    private static byte mode;
    private int frameCounter;
    private Animation clock;
    static short[][] expTable;
    private static byte keyLeft;
    private static byte keyRight;
    private static byte currentMode;
    private static byte keyDown;
    Actor player;
    private String[] infoLabels;
    private long lastMessageTime;
    private byte phase;
    private String[] mapNames;
    private int[] mapIds;
    private boolean[] mapUnlocked;
    private ChoiceMenu confirmDialog;
    private byte dayPhase;
    boolean inBattle2;
    private int bgOffsetX;
    private int bgOffsetY;
    private Vector effects;
    boolean busy;
    private boolean soundOn;
    private static String[] hintTexts;
    private static byte[] bbBuffer;
    private int decodedCount = 0;
    private int frameDelay;
    private long frameLimit;
    private static long baseTime;
    private static MIDlet midlet;
    private Image cachedImage;
    private byte difficulty = 2;
    private final byte[] keyState = new byte[256];
    private int rc4I;
    private int rc4J;
    private int h0;
    private int h1;
    private int animFrame;
    private int h3;
    private int h4;
    private long byteCount;
    private int bufferLength;
    private byte[] buffer;
    private int[] sceneIds;
    private static int randomState;
    private static int keySeedA = 163930757;
    private static int keySeedB = -531976851;
    private static long keySeedC = -521507098;

    public final void run() {
        if (randomState < 1) {
            // Each shown frame adds frameDelay to baseTime, whether or not it slept. With 64 and
            // 2048 the splash lasts 32 frames. Nothing advances while the canvas is hidden.
            while (baseTime < frameLimit) {
                if (isShown()) {
                    long start = System.currentTimeMillis();
                    this.update();
                    this.repaint();
                    this.serviceRepaints();
                    int elapsed = (int) (System.currentTimeMillis() - start);
                    if (elapsed < frameDelay) {
                        try {
                            Thread.sleep(frameDelay - elapsed);
                        } catch (Exception e) {
                        }
                        baseTime += frameDelay;
                    } else {
                        baseTime += frameDelay;
                    }
                }
            }
            // Raising randomState to 1 ends the splash path. From then on nowMillis and
            // openResource return real values instead of 0 and null.
            this.incrementStage();
            try {
                this.shutdown();
                return;
            } catch (Exception e) {
                return;
            }
        }
    
        Random random = new Random();
        // The remainder lies in -3..3, so type is 0 to 3.
        int type = Math.abs(random.nextInt() % 4);
        while (bgOffsetY < bgOffsetX) {
            this.drawProgressBar(type, bgOffsetY, bgOffsetX);
            pause(10L);
        }
    }

    public final void handleTouch(byte counter, byte cursorY) {
        touchAt(counter, cursorY);
    }

    public final void addGold(int n) {
        // The short cast wraps, so gold above 32767 turns negative.
        attributes[0] = (short) (attributes[0] + n);
    }

    public final void setStatusText(String str) {
        map.mapName = str;
        // The bar is redrawn at once only while dayPhase is 0.
        if (dayPhase == 0) {
            updateBar(graphics, true);
        }
    }

    public static void setUnitName(byte type, String str) {
        Actor actor = Actor.findUnit(type);
        if (actor != null) {
            actor.name = str;
        }
    }

    public final void removeUnit(byte id) {
        // Slot 0 is never removed. Empty slots are marked -127, and the later units shift down so
        // that the used slots stay contiguous.
        for (int i = 1; i < unitCount; i++) {
            if (actorIds[i] == id) {
                String leaving = units[i].name;
                playIntro(graphics);
                takeItem(id, (byte) 1);
                takeItem(id, (byte) 2);
                takeItem(id, (byte) 3);
                units[i] = null;
                actorIds[i] = -127;
                unitCount--;
                int j = i;
                for (int k = i + 1; k < unitCount + 1; k++) {
                    if (units[k] != null) {
                        units[j] = units[k];
                        actorIds[j] = actorIds[k];
                        units[k] = null;
                        actorIds[k] = -127;
                        j++;
                    }
                }
                updateBar(graphics, true);
                String str = new StringBuffer().append(leaving).append("\u79bb\u5f00\u4e86\u961f\u4f0d!").toString();
                resolveOption(str, (byte) 0, (byte) -1, true, true, true);
            }
        }
    }

	final void showDialog(byte counter, byte index1, String msg, String lang) {
		int cnt = 1;
		Vector tmp = new Vector();
		int offset = 0;
		// Options are separated by '#'
		for(int i = 0 ; i < lang.length() ; i++) {
			if(lang.charAt(i) == '#') {
				cnt++;
				tmp.addElement(lang.substring(offset, i));
				offset = i+1;
			}
		}
		if(cnt == 1) {
			tmp.addElement(lang);
		}else  {
			tmp.addElement(lang.substring(offset, lang.length()));
		}
		String items[] = new String[cnt];
		int listIds[] = new int[cnt];
		for(int i = 0 ; i < cnt ; i++) {
			items[i] = (String)tmp.elementAt(i);
			listIds[i] = index1 + 1 + i;
		}
		ChoiceMenu choice = new ChoiceMenu(this.screenWidth, cnt, null, items, null, listIds, display);
		choice.setAnchor((byte)0, (byte)-1);
		choice.setOffset(0, 0);
		String names[] = new String[listIds.length];
		for (int i = 0; i < listIds.length; i++) {
			names[i] = msg;
		}
		actionQueue[counter] = ChoiceMenu.showModal(true, choice, names, display);
	}

	public final void updateActionState(short condition, byte index, byte baseValue) {
	// When gold meets the condition the slot gets baseValue + 2, otherwise baseValue + 1.
	if(attributes[0] >= condition)
			actionQueue[index] = (byte)(baseValue + 2);
		else
			actionQueue[index] = (byte)(baseValue + 1);
	}

	public final void endBattle() {
		player = null;
		resolveOption("\u6218\u6597\u7ed3\u675f", (byte)0, (byte)-1, true, true, true);
		restoreAndEnter();
	}

	final void applyToUnit(byte id, byte s, byte state) {
		Actor target = null;
		for(int i = 0 ; i < unitCount ; i++) {
			if(units[i].entityId == id) {
				target = units[i];
				break;
			}
		}
		if(target == null)
			return;
		if(state == 1)
			target.addStatus(s);
	}

	final void rollRandom(byte index, byte max) {
		Random random = new Random();
		// The result is 1 to |max|. A max of 0 throws ArithmeticException.
		int n = Math.abs(random.nextInt() % max) + 1;
		System.out.println("random: " + n);
		actionQueue[index] = (byte)n;
	}

	public final void showMessage2(String str) {
		display.showText(str, 40L);
	}

	public final void resetView() {
		setActive(false);
		display.setState((byte)1);
	}

	final void moveUnit(byte start, byte des_x, byte des_y, byte key, byte rate) {
		Actor actor;
		if((actor = Actor.findUnit(start)) == null)
			return;
		Vector path;
		int sz = (path = map.findPath(actor.gridX, actor.gridY, des_x, des_y)).size();
		int i = actor.gridX;
		int j = actor.gridY;
		// The current moveSpeed is saved in turnCounter and restored by waitForMovesEnd. Moving
		// the same actor again before that wait would overwrite the saved speed.
		actor.pendingMove = true;
		actor.turnCounter = actor.moveSpeed;
		actor.moveSpeed = rate;
		actor.restoreFacing = key;
		// Queue one direction step per path cell
		for (int k = 0; k < sz; k++) {
			byte chunk[] = (byte[])(byte[])path.elementAt(k);
			// Path cells equal to the current position, such as the start cell, add no step.
			if (chunk[0] == i && chunk[1] == j)
				continue;
			int direct;
			direct = directionTo((byte)i, (byte)j, chunk[0], chunk[1]);
			actor.commandQueue.enqueue(new Byte((byte)direct));
			i = chunk[0];
			j = chunk[1];
		}
		if (effects == null) {
			effects = new Vector();
		}
		effects.addElement(actor);
	}

	final void waitForMovesEnd() {
		// The frame loop is blocked here, so this method paints and flushes itself every 20 ms. It
		// needs at least one moveUnit since the last wait, because effects is read after the loop
		// without a null check.
		busy = true;
		boolean flag;
		do {
			flag = true;
			if(effects != null) {
				for(int i = 0 ; i < effects.size() ; i++) {
					Actor actor = (Actor)effects.elementAt(i);
					if(actor.pendingMove) {
						flag = false;
						break;
					}
				}

			}
			if(!flag) {
				pause(20L);
				paint2(graphics);
				display.flushGraphics();
			}
		}
		while(!flag);
		for(int i = 0 ; i < effects.size() ; i++) {
			Actor actor = (Actor)effects.elementAt(i);
			actor.moveSpeed = actor.turnCounter;
		}
		effects.removeAllElements();
		effects = null;
		busy = false;
	}

	final void markVisited(byte id) {
		// Index of the map id, 0 when not found
		int index = 0;
		for (int i = 0; i < mapIds.length; i++) {
			if (mapIds[i] == id) {
				index = i;
				break;
			}
		}
		mapUnlocked[index] = true;
	}

	static void updateUnitStat(byte id, byte col, byte row) {
		Actor actor = Actor.findUnit(id);
		if(actor == null)
			return;
		Actor.placeAt(actor, col, row);
		actor.resetPosition();
	}

	public final void disableSound() {
		if (!soundOn)
			return;
		soundOn = false;
	}

	public final void enableSound() {
		if (soundOn)
			return;
		soundOn = true;
	}

	// RC4 key schedule
	private void initKey(byte[] key) {
		int j;
		for (int i = 0; i < 256; i++) {
			keyState[i] = (byte) i;
		}
		j = 0;
		for (int i = 0; i < 256; i++) {
			// keyState holds signed bytes. Masking the sum with 0xff still gives the right value
			// mod 256. The key must not be empty, or i % key.length throws.
			j = (((j + keyState[i]) + key[i % key.length]) & 0xff);
			byte temp = keyState[i];
			keyState[i] = keyState[j];
			keyState[j] = temp;
		}
		rc4I = 0;
		rc4J = 0;
	}

	private static final int hashString(String str) {
		byte[] buf = str.getBytes();
		int result = 147;
		try {
			for (int i = buf.length; i > 0; ) {
				// Bytes are read from last to first. Multiplication binds before XOR, and each
				// signed byte is sign-extended before the XOR.
				result = result * 147 ^ buf[--i];
			}
		} catch (Exception e) {
		}
		return result;
	}

    public static long nowMillis() {
        // This returns 0 until the splash stage has finished.
        if (randomState >= 1) {
            return System.currentTimeMillis();
        } else {
            return 0L;
        }
    }

    public static InputStream openResource(Class type, String name) {
        if (randomState >= 1) {
            if (type != null) {
                return type.getResourceAsStream(name);
            } else {
                // Without a class, a leading '/' is added so that the name resolves from the
                // resource root.
                return (!name.startsWith("/")) ? "".getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString())
                        : "".getClass().getResourceAsStream(name);
            }
        } else {
            return null;
        }
    }

    // Undoes the per-character shift and XOR applied to stored strings
    private String decodeString(String s) {
        char[] c = new char[s.length()];
        s.getChars(0, s.length(), c, 0);
        char x = 0;
        for (int i = 0; i < c.length; i++) {
            // Subtraction binds before XOR, so each char becomes (c - 1) ^ index.
            c[i] = (char) (c[i] - 1 ^ x++);
        }
        return new String(c);
    }

    // RC4 stream: XORs l bytes of b1 from o1 into b2 at o2
    private void crypt(byte[] b1, int o1, byte[] b2, int o2, int l) {
        int i = rc4I;
        int j = rc4J;
        for (int k = 0; k < l; k++) {
            i = i + 1 & 0xff;
            j = j + keyState[i] & 0xff;
            byte tmp = keyState[i];
            keyState[i] = keyState[j];
            keyState[j] = tmp;
            int t = keyState[i] + keyState[j] & 0xff;
            b2[o2 + k] = (byte) (b1[o1 + k] ^ keyState[t]);
        }

        rc4I = i;
        rc4J = j;
    }

    // SHA-1 initial state
    private final void resetDigest() {
        h0 = 0x67452301;
        h1 = 0xefcdab89;
        animFrame = 0x98badcfe;
        h3 = 0x10325476;
        h4 = 0;

        byteCount = 0l;
        bufferLength = 0;
        h4 = 0xc3d2e1f0;

        buffer = new byte[64];
        sceneIds = new int[80];
    }

    private static void writeIntBE(byte[] bs, int off, int v) {
        bs[off] = (byte) (v >>> 24);
        bs[off + 1] = (byte) (v >>> 16);
        bs[off + 2] = (byte) (v >>> 8);
        bs[off + 3] = (byte) v;
    }

    // SHA-1 compression of one 64-byte block
    private void processBlock(byte[] bs, int off) {
        int[] iw = sceneIds;
        for (int t = 0; t < 16; t++, off += 4) {
            iw[t] = (bs[off] << 24) | ((bs[off + 1] & 0xff) << 16) | ((bs[off + 2] & 0xff) << 8) | (bs[off + 3] & 0xff);
        }

        for (int t = 16; t < 80; t++) {
            int n = iw[t - 3] ^ iw[t - 8] ^ iw[t - 14] ^ iw[t - 16];
            iw[t] = (n << 1) | (n >>> 31);
        }

        int j;
        int k;
        int a = h0, b = h1, c = animFrame, d = h3, e = h4;
        int t;

        for (t = 0; t < 20; t++) {
            j = ((b & c) | (~b & d));
            k = ((a << 5) | (a >>> 27)) + j + e + iw[t] + 0x5a827999;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = k;
        }
        for (; t < 40; t++) {
            j = (b ^ c ^ d);
            k = ((a << 5) | (a >>> 27)) + j + e + iw[t] + 0x6ed9eba1;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = k;
        }
        for (; t < 60; t++) {
            j = ((b & c) | (b & d) | (c & d));
            k = ((a << 5) | (a >>> 27)) + j + e + iw[t] + 0x8f1bbcdc;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = k;
        }
        for (; t < 80; t++) {
            j = (b ^ c ^ d);
            k = ((a << 5) | (a >>> 27)) + j + e + iw[t] + 0xca62c1d6;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = k;
        }

        h0 += a;
        h1 += b;
        animFrame += c;
        h3 += d;
        h4 += e;
        byteCount += 512l;
    }

    private final void finishDigest(byte[] out, int off) {
        if (buffer != null) {
            int sz = bufferLength;
            // The bit length is taken before the 0x80 marker is added. byteCount already counts
            // bits, at 512 per block.
            long len = byteCount + (sz << 3);
            buffer[sz++] = (byte) 0x80;

            // When the marker leaves no room for the 8-byte length, at sz 57 to 64, an extra
            // zero-padded block is compressed first. At sz 56 the length still fits in the same
            // block.
            if (sz > 56) {
                while (sz < 64) {
                    buffer[sz++] = 0;
                }

                processBlock(buffer, 0);
                sz = 0;
            }

            while (sz < 56) {
                buffer[sz++] = 0;
            }

            writeIntBE(buffer, 56, (int) (len >> 32));
            writeIntBE(buffer, 60, (int) len);
            processBlock(buffer, 0);
            // Once finished, buffer is null, so a later call only rewrites the stored state.
            // resetDigest must run before updateDigest is used again.
            buffer = null;
            sceneIds = null;
        }

        writeIntBE(out, off, h0);
        writeIntBE(out, off + 4, h1);
        writeIntBE(out, off + 8, animFrame);
        writeIntBE(out, off + 12, h3);
        writeIntBE(out, off + 16, h4);
    }

    private final byte[] getDigest() {
        byte[] out = new byte[20];
        finishDigest(out, 0);
        return out;
    }

    private final void updateDigest(byte[] b, int off, int l) {
        if (bufferLength > 0) {
            int r = 64 - bufferLength;

            // A partly filled buffer is topped up first. If l is less than r, the bytes are only
            // appended below.
            if (l >= r) {
                System.arraycopy(b, off, buffer, bufferLength, r);
                processBlock(buffer, 0);
                bufferLength = 0;
                off += r;
                l -= r;
            }
        }

        while (l >= 64) {
            processBlock(b, off);
            off += 64;
            l -= 64;
        }

        System.arraycopy(b, off, buffer, bufferLength, l);
        bufferLength += l;
    }

    private void incrementStage() {
        randomState++;
    }

    private static int readIntBE(byte[] b, int o) {
        return ((b[o] & 0xff) << 24) | ((b[o + 1] & 0xff) << 16) | ((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff);
    }

    // Decrypts the payload and checks its version byte, digest and tag
    private byte[] unwrapPayload(byte[] b, byte[] l) {
        int lv = l.length;
        // The payload must hold at least 36 bytes: an 8-byte header whose first byte equals
        // difficulty, an 8-byte size and tag, and a 20-byte SHA-1 trailer. Anything shorter or
        // with another first byte is rejected.
        if (lv >= 36 && l[0] == difficulty) {
            resetDigest();
            // The RC4 key is the SHA-1 of header bytes 1 to 7 followed by the caller's key, so the
            // header's version byte is not part of the key.
            updateDigest(l, 1, 7);
            updateDigest(b, 0, b.length);
            initKey(getDigest());
            byte[] bs = new byte[lv - 8];
            crypt(l, 8, bs, 0, lv - 8);
            resetDigest();
            updateDigest(l, 0, 8);
            // The check digest covers the full 8-byte header plus the plaintext minus its last 20
            // bytes. For lv = 100, bs has 92 bytes, the digest covers bs[0..72) and is compared
            // with bs[72..92).
            updateDigest(bs, 0, lv - 28);
            byte[] ld = getDigest();
            for (int i = 0; i < 20; i++) {
                if (ld[i] != bs[(lv - 28) + i]) {
                    throw new IllegalArgumentException();
                }
            }

            int sz = readIntBE(bs, 0);
            int tag = readIntBE(bs, 4);
            byte[] dst = new byte[sz];

            if (tag == -1) {
                // The copied body is bs[8..lv-28), which is lv-36 bytes (64 for lv = 100). If the
                // stored size is smaller, arraycopy throws. If it is larger, the tail stays zero.
                System.arraycopy(bs, 8, dst, 0, lv - 36);
                return dst;
            } else {
                throw new IllegalArgumentException();
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    private byte[] buildKey() {
        try {
            // Each decoded string must yield at least 8 bytes, or arraycopy throws and null is
            // returned.
            byte[] key = new byte[16];
            System.arraycopy(decodeString("4fhg22f2").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("c17a7>d6").getBytes(), 0, key, 8, 8);
            return unwrapPayload(key, bbBuffer);
        } catch (Exception e) {
            return null;
        }
    }

    // The payload holds packed ints for hintTexts, then an image from byte 80
    private void loadResources() {
        // hintTexts.length big-endian ints are read from the start of the payload and stored as
        // decimal strings. With the image at offset 80, at most 20 of them fit before it.
        try {
            bbBuffer = buildKey();
            byte[] b = bbBuffer;
            int i = 0;
            for (int j = 0; j < hintTexts.length; j++) {
                StringBuffer str = new StringBuffer("");
                str.append((b[i] & 0xff) << 24 | (b[(i + 1)] & 0xff) << 16 | (b[(i + 2)] & 0xff) << 8
                        | b[(i + 3)] & 0xff);
                hintTexts[j] = str.toString();
                i += 4;
            }
            cachedImage = Image.createImage(bbBuffer, 80, bbBuffer.length - 80);
            bbBuffer = null;
            if (cachedImage == null) {
                midlet.notifyDestroyed();
            }

        } catch (Exception e) {
            bbBuffer = null;
            midlet.notifyDestroyed();
        }
    }

    public void shutdown() {
        ((GameMIDlet) midlet).suspend();
        ((GameMIDlet) midlet).resume();
    }

    private void update() {
    }

    public GameCanvas(MIDlet midlet) {
        this.frameDelay = 64;
        this.frameLimit = 2048l;
        baseTime = 0l;
        GameCanvas.midlet = midlet;
        loadResources();
        setFullScreenMode(true);
        Display.getDisplay(this.midlet).setCurrent(this);
    }

    public void start2() {
        (new Thread(this)).start();
    }

    public void paint(Graphics g) {
        if (randomState < 1) {
            // One hint is decoded per painted frame, so indices 4 and 19, which the integrity
            // checks read, are ready only after 5 and 20 paints.
            if (decodedCount < 20) {
                hintTexts[decodedCount] = decodeString(hintTexts[decodedCount]);
                decodedCount++;
            }
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0xffffff);
            if (cachedImage != null) {
                g.drawImage(cachedImage, this.getWidth() / 2, this.getHeight() / 2, 3);
            }

        }
    }

    // True when the stored hint does not match its expected hash
    public static boolean checkIntegrityA() {
        return keySeedC != hashString(hintTexts[19]) - baseTime;
    }

    public static boolean checkIntegrityB() {
        return keySeedB != hashString(hintTexts[4]) - baseTime;
    }
}
