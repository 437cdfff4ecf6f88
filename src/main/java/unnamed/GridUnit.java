/*
 * Places units on a shared tile grid and runs their movement, animation, stats and saving. Static
 * state set up by setGame and initWorld must exist before units are added, moved or drawn: the
 * map, an id table, and a [y][x] grid whose cells hold chains linked through nextInCell. Key input
 * in onKeyPress and queued commands in updateAll both start steps through beginMove. advanceMove
 * then shifts the pixel position each tick and calls moveUnit to relink the unit into its new
 * cell. updateAll also drives each unit through idle, walking, attack and effect states, while
 * draw paints a cell's whole chain with speech, overlays and labels.
 */
package unnamed;

import app.game.Animation;
import app.game.DisplayController;
import app.store.ObjectStack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public abstract class GridUnit {
	public static final int DIR_N = 0;
	public static final int DIR_S = 1;
	public static final int DIR_W = 2;
	public static final int DIR_E = 3;

	public static final int MOBILE = 1;
	public static final int ATTACKING = 4;
	public static final int ACTED = 3;
	public static final int EFFECT = 6;

	public static final byte SIDE_ENEMY = 2;

	/**
	 * The default moveSpeed, in pixels per tick; a cell is 24 pixels, so a default one-cell step
	 * takes six ticks of advanceMove.
	 */
	public static final byte STEP_SIZE = 4;

	public static final byte STAT_SPEED = 3;

	/**
	 * Shared by all units and rebuilt by initWorld; the grid below is indexed [y][x], and each
	 * cell holds the head of a chain, so several units can share one cell.
	 */
	public static Hashtable unitsById;
	private static GameCanvas game;
	private static byte[][] terrainMap;
	public static int mapWidth;
	public static int mapHeight;
	public static GridUnit[][] unitGrid;
	private static MapLoader level;
	private static Random random = new Random();
	/**
	 * The unit's own pixel shift, added by onKeyPress and moveForward whenever the camera does not
	 * scroll on that axis.
	 */
	public int stepX;
	public int stepY;
	public String name;
	public int entityId;
	public int gridX;
	/**
	 * Centre of the random wander in updateAll; only the second constructor sets these.
	 */
	public int homeX;
	public int gridY;
	public int homeY;
	/**
	 * Pixels walked into the current cell step, counted up by moveSpeed and reset to 0 once it
	 * reaches 24.
	 */
	private int moveProgress;
	public int moveSpeed = STEP_SIZE;
	public int savedMoveSpeed;
	/**
	 * Either 0 for idle or MOBILE, ATTACKING, ACTED or EFFECT; updateAll dispatches on this value.
	 */
	public byte actionState;
	public int facing;
	public byte side;
	public GridUnit nextInCell;
	public ObjectStack commandQueue = new ObjectStack();
	public int spriteWidth;
	public int spriteHeight;
	protected Animation[] frames;
	protected Animation currentFrame;
	private byte spriteId;
	protected boolean autoMove = true;
	protected boolean showLabel = false;
	public short[] stats = new short[16];
	public byte[] skillIds = new byte[8];
	public short hp;
	public short baseMaxHp;
	public short energy;
	public short baseMaxEnergy;
	public byte trainingSkillId;
	public short trainingProgress;
	public int exp;
	/**
	 * When non-null, canMoveToward uses this grid in place of terrainMap and the sprite -2 rule.
	 */
	public byte[][] accessMap;
	protected Animation speechBubble;
	protected Animation effectAnim;
	private long speechStart;
	private long effectStart;
	protected int labelColor;
	public boolean visible = true;
	byte lastSkillId = 0;
	byte presetX = -1;
	byte presetY = -1;
	byte presetFacing = -1;
	/**
	 * World pixel position, 24 per cell; draw subtracts the camera offset to get screen
	 * coordinates.
	 */
	int pixelX;
	int pixelY;
	Animation effectFrame;
	byte savedX;
	byte savedY;
	byte savedFacing;
	public GridUnit targetUnit;
	private int waitTicks;
	private boolean paused;
	boolean pendingMove;
	int restoreFacing;
	/**
	 * Holds actionState across an EFFECT overlay so updateAll can restore it afterwards.
	 */
	private byte savedState;
	/**
	 * Shared by every animation this unit ticks, so walking, attack and effect frames together
	 * advance at most once per 150 ms.
	 */
	private long lastFrameTime;

	protected GridUnit(DataInputStream stream, boolean loadFrames) throws IOException {
		// The defaults come first so readState may overwrite them; frames load only after
		// readState, because it supplies spriteId.
		this.facing = DIR_S;
		this.side = 0;
		readState(stream);
		if (spriteId != -1) {
			initFrames(loadFrames);
		}
	}

	protected GridUnit(int id, String name, byte spriteId, byte gridX, byte gridY,
			byte facing, byte side, boolean loadFrames) {
		this.entityId = id;
		this.name = name;
		this.spriteId = spriteId;
		this.gridX = gridX;
		this.gridY = gridY;
		this.facing = facing;
		this.side = side;
		// The start cell becomes the centre that updateAll keeps wandering enemies near.
		this.homeX = gridX;
		this.homeY = gridY;
		if (spriteId != -1) {
			initFrames(loadFrames);
		}
	}

	public abstract void readState(DataInputStream stream) throws IOException;

	public final void startSpeech(Animation bubble) {
		this.speechBubble = bubble;
		// draw shows the bubble for 2000 ms from this time and then drops it.
		this.speechStart = GameCanvas.nowMillis();
	}

	final void startEffect(Animation overlay) {
		this.effectAnim = overlay;
		// draw keeps this overlay for 10000 ms, but paints it only while no speech bubble is
		// showing.
		this.effectStart = GameCanvas.nowMillis();
	}

	final void clearEffect() {
		if (GameCanvas.checkIntegrityB()) return;
		this.effectAnim = null;
		this.effectStart = 0;
	}

	/**
	 * Sprites load only when asked and none are loaded yet. Sprite ids of -3 or less reuse sequence
	 * -4 for every direction; other sprites take sequences 0..3, indexed by facing.
	 */
	private void initFrames(boolean loadFrames) {
		if (loadFrames && currentFrame == null) {
			frames = new Animation[4];
			if (spriteId <= -3) {
				frames[DIR_N] = Animation.getSpriteVariant(new StringBuffer().append("r").append(spriteId).toString(), -4);
				frames[DIR_S] = Animation.getSpriteVariant(new StringBuffer().append("r").append(spriteId).toString(), -4);
				frames[DIR_W] = Animation.getSpriteVariant(new StringBuffer().append("r").append(spriteId).toString(), -4);
				frames[DIR_E] = Animation.getSpriteVariant(new StringBuffer().append("r").append(spriteId).toString(), -4);
			} else {
				frames[DIR_N] = Animation.getSpriteVariant(new StringBuffer().append("r").append(spriteId).toString(), 0);
				frames[DIR_S] = Animation.getSpriteVariant(new StringBuffer().append("r").append(spriteId).toString(), 1);
				frames[DIR_W] = Animation.getSpriteVariant(new StringBuffer().append("r").append(spriteId).toString(), 2);
				frames[DIR_E] = Animation.getSpriteVariant(new StringBuffer().append("r").append(spriteId).toString(), 3);
			}
		}
		// Runs even when no frames were loaded, so the state fields reset in every case.
		resetAnimation();
	}

	public final void reloadFrames() {
		this.frames = null;
		// In battle, eight sequences 0..7 are loaded; playAttack depends on this because it reads
		// frames[facing + 4].
		if (game.inBattle) {
			this.frames = new Animation[8];
			for (int idx = 0; idx < this.frames.length; ++idx) {
				this.frames[idx] = Animation.getSpriteVariant(new StringBuffer().append("r").append(spriteId).toString(), idx);
			}
		} else {
			frames = new Animation[4];
			if (spriteId <= -3) {
				frames[DIR_N] = Animation.getSpriteVariant(new StringBuffer().append("r").append(spriteId).toString(), -4);
				frames[DIR_S] = Animation.getSpriteVariant(new StringBuffer().append("r").append(spriteId).toString(), -4);
				frames[DIR_W] = Animation.getSpriteVariant(new StringBuffer().append("r").append(spriteId).toString(), -4);
				frames[DIR_E] = Animation.getSpriteVariant(new StringBuffer().append("r").append(spriteId).toString(), -4);
			} else {
				frames[DIR_N] = Animation.getSpriteVariant(new StringBuffer().append("r").append(spriteId).toString(), 0);
				frames[DIR_S] = Animation.getSpriteVariant(new StringBuffer().append("r").append(spriteId).toString(), 1);
				frames[DIR_W] = Animation.getSpriteVariant(new StringBuffer().append("r").append(spriteId).toString(), 2);
				frames[DIR_E] = Animation.getSpriteVariant(new StringBuffer().append("r").append(spriteId).toString(), 3);
			}
		}
		resetAnimation();
	}

	private void resetAnimation() {
		// currentFrame must be set before setFacing, which only switches sequences when
		// currentFrame is non-null.
		if (frames != null) {
			currentFrame = frames[facing];
			setFacing(facing);
			currentFrame.setFrame((byte) 1);
		}
		// The pixel position snaps to the cell only when a frame exists; a unit without sprites
		// keeps its previous pixel position.
		if (currentFrame != null) {
			resetPosition();
		}
		actionState = 0;
		spriteWidth = 24;
		spriteHeight = 24;
		// Clearing the link before the unit is placed keeps addUnit from carrying a stale chain
		// along behind it.
		nextInCell = null;
	}

	/**
	 * Only side 0 counts equipment slots 0..2 here, and this sum uses getHp. The result is
	 * cast to short, so it wraps past 32767.
	 */
	final short maxHp() {
		// Example: for side 0, baseMaxHp 50 with a weapon giving 10 and no other items gives 60.
		short computed = baseMaxHp;
		if (this.side == 0) {
			Item weapon = game.getItemAt(this.entityId, 0);
			Item armor = game.getItemAt(this.entityId, 1);
			Item manual = game.getItemAt(this.entityId, 2);
			if (weapon != null) computed = (short) (computed + weapon.getHp());
			if (armor != null) computed = (short) (computed + armor.getHp());
			if (manual != null) computed = (short) (computed + manual.getHp());
		}
		return computed;
	}

	final short maxEnergy() {
		// Same sum as maxHp, built from each item's getEnergy; draw divides by this result when a
		// label is shown, so it must not be 0 there.
		short computed = baseMaxEnergy;
		if (this.side == 0) {
			Item weapon = game.getItemAt(this.entityId, 0);
			Item armor = game.getItemAt(this.entityId, 1);
			Item manual = game.getItemAt(this.entityId, 2);
			if (weapon != null) computed = (short) (computed + weapon.getEnergy());
			if (armor != null) computed = (short) (computed + armor.getEnergy());
			if (manual != null) computed = (short) (computed + manual.getEnergy());
		}
		return computed;
	}

	/**
	 * Starts from stats[STAT_SPEED] and, for side 0, adds each equipped item's getSpeed.
	 */
	final short totalSpeed() {
		// Example: speed stat 5 with a weapon giving 2 and armor giving 1 returns 8.
		short computed = stats[STAT_SPEED];
		if (this.side == 0) {
			Item weapon = game.getItemAt(this.entityId, 0);
			Item armor = game.getItemAt(this.entityId, 1);
			Item manual = game.getItemAt(this.entityId, 2);
			if (weapon != null) computed = (short) (computed + weapon.getSpeed());
			if (armor != null) computed = (short) (computed + armor.getSpeed());
			if (manual != null) computed = (short) (computed + manual.getSpeed());
		}
		return computed;
	}

	/**
	 * A zero byte marks a free slot. When all eight are taken, the skill is dropped without
	 * notice.
	 */
	public final void addSkill(byte skillId) {
		// An id that is already present is stored again in the next free slot.
		for (int slot = 0; slot < skillIds.length; ++slot) {
			if (skillIds[slot] == 0) {
				skillIds[slot] = skillId;
				return;
			}
		}
	}

	/**
	 * Matches the given id or either of the two values just below it, so skill 5 also matches 4
	 * and 3.
	 */
	public final boolean hasSkill(byte skillId) {
		for (int idx = 0; idx < skillIds.length; ++idx) {
			if (skillIds[idx] == skillId) return true;
			if (skillIds[idx] == skillId - 1) return true;
			if (skillIds[idx] == skillId - 2) return true;
		}
		return false;
	}

	public final void setShowLabel(boolean show) {
		this.showLabel = show;
	}

	public final void resetPosition() {
		// Snaps to the top-left pixel of the cell, so cell (3,2) gives (72,48); clearing
		// moveProgress drops any half-made step.
		pixelX = gridX * 24;
		pixelY = gridY * 24;
		moveProgress = 0;
	}

	private void appendUnit(GridUnit unit) {
		// Recurses to the tail, so later units come after earlier ones in the chain, and draw
		// paints them in that order.
		if (nextInCell != null) {
			nextInCell.appendUnit(unit);
		} else {
			nextInCell = unit;
		}
	}

	private GridUnit removeFromChain(GridUnit current, GridUnit target) {
		// Returns the new head of the chain that starts at current; target must be in that chain,
		// or the recursion reaches a null current and fails. The removed unit keeps its own
		// nextInCell link.
		if (current != target) {
			current.nextInCell = removeFromChain(current.nextInCell, target);
			return current;
		}
		return target.nextInCell;
	}

	public final void onKeyPress(int keys) {
		// Direction values 1, 2, 4 and 8 must match exactly, and the 0x10 bit is tested only when
		// none of them does. A press in a new direction only turns the unit; walking starts only
		// when it already faces that way and canMoveToward allows it.
		if (keys == 1) {
			if (this.facing == DIR_N && canMoveToward(DIR_N)) {
				beginMove(DIR_N);
				int newPos = game.cameraY - this.moveSpeed;
				// When the level can scroll and the unit has no vertical offset, the camera moves
				// instead of the unit; otherwise stepY takes the shift.
				if (level.canScrollToY(newPos) && this.stepY == 0) {
					level.setCamera(game.cameraX, newPos);
					return;
				}
				this.stepY -= this.moveSpeed;
			} else {
				this.setFacing(DIR_N);
			}
		} else if (keys == 2) {
			if (this.facing == DIR_S && canMoveToward(DIR_S)) {
				beginMove(DIR_S);
				int newPos = game.cameraY + this.moveSpeed;
				if (level.canScrollToY(newPos) && this.stepY == 0) {
					level.setCamera(game.cameraX, newPos);
					return;
				}
				this.stepY += this.moveSpeed;
			} else {
				this.setFacing(DIR_S);
			}
		} else if (keys == 4) {
			if (this.facing == DIR_W && canMoveToward(DIR_W)) {
				beginMove(DIR_W);
				int newPos = game.cameraX - this.moveSpeed;
				if (level.canScrollToX(newPos) && this.stepX == 0) {
					level.setCamera(newPos, game.cameraY);
					return;
				}
				this.stepX -= this.moveSpeed;
			} else {
				this.setFacing(DIR_W);
			}
		} else if (keys == 8) {
			if (this.facing == DIR_E && canMoveToward(DIR_E)) {
				beginMove(DIR_E);
				int newPos = game.cameraX + this.moveSpeed;
				if (level.canScrollToX(newPos) && this.stepX == 0) {
					level.setCamera(newPos, game.cameraY);
					return;
				}
				this.stepX += this.moveSpeed;
			} else {
				this.setFacing(DIR_E);
			}
		} else if ((keys & 0x10) != 0) {
			// look at the cell in front of the unit for an enemy to interact with
			int targetX = this.gridX;
			int targetY = this.gridY;
			// A front cell outside the map leaves target null.
			GridUnit target = null;
			switch (this.facing) {
			case DIR_N:
				targetY--;
				if (targetY >= 0) {
					target = unitGrid[targetY][targetX];
				}
				break;
			case DIR_S:
				targetY++;
				// level.rows and level.cols equal mapHeight and mapWidth after initWorld.
				if (targetY != level.rows) {
					target = unitGrid[targetY][targetX];
				}
				break;
			case DIR_W:
				targetX--;
				if (targetX >= 0) {
					target = unitGrid[targetY][targetX];
				}
				break;
			case DIR_E:
				targetX++;
				if (targetX != level.cols) {
					target = unitGrid[targetY][targetX];
				}
				break;
			}
			if (target != null) {
				GridUnit found = null;
				// Takes the first unit in the chain that is on SIDE_ENEMY and has a sprite other
				// than -2; the cast below requires that unit to be a FacingUnit.
				while (target != null && found == null) {
					found = target.side == SIDE_ENEMY && target.spriteId != -2 ? target : null;
					target = target.nextInCell;
				}
				if (found != null) {
					targetUnit = found;
					((FacingUnit) targetUnit).turnToFace(this.facing);
					Resources.execute((byte) 1);
				}
			} else {
				// An empty front cell also calls Resources.execute with 1, while an occupied cell
				// with no matching unit does nothing.
				Resources.execute((byte) 1);
			}

			// Keys are cleared after every fire press, whether or not a unit was found.
			game.display.clearKeys();
		}
	}

	public final void moveForward() {
		// Uses the same scroll-or-shift rule as onKeyPress, but with no turning and no
		// canMoveToward test, so the caller must have checked the way.
		if (this.facing == DIR_N) {
			int newPos = game.cameraY - this.moveSpeed;
			if (level.canScrollToY(newPos) && this.stepY == 0) {
				level.setCamera(game.cameraX, newPos);
				return;
			}
			this.stepY -= this.moveSpeed;
		} else if (this.facing == DIR_S) {
			int newPos = game.cameraY + this.moveSpeed;
			if (level.canScrollToY(newPos) && this.stepY == 0) {
				level.setCamera(game.cameraX, newPos);
				return;
			}
			this.stepY += this.moveSpeed;
		} else if (this.facing == DIR_W) {
			int newPos = game.cameraX - this.moveSpeed;
			if (level.canScrollToX(newPos) && this.stepX == 0) {
				level.setCamera(newPos, game.cameraY);
				return;
			}
			this.stepX -= this.moveSpeed;
		} else if (this.facing == DIR_E) {
			int newPos = game.cameraX + this.moveSpeed;
			if (level.canScrollToX(newPos) && this.stepX == 0) {
				level.setCamera(newPos, game.cameraY);
				return;
			}
			this.stepX += this.moveSpeed;
		}
	}

	public final void playAttack() {
		// Needs the eight-sequence set that reloadFrames builds in battle; with the four-sequence
		// set, facing + 4 falls outside the array.
		currentFrame = frames[facing + 4];
		currentFrame.setFrame((byte) 0);
		actionState = ATTACKING;
	}

	public final void playEffect(int direction) {
		setFacing(direction);
		if (effectFrame == null) {
			// The overlay sprite loads on first use and is reused after that.
			effectFrame = Animation.getSprite("eff-0", true);
		}
		effectFrame.setFrame((byte) 0);
		// Stored so updateAll can return to this state when the overlay ends.
		savedState = actionState;
		actionState = EFFECT;
	}

	public final void setAccessMap(byte[][] map) {
		// Does nothing when checkIntegrityB returns true; setting null brings back the terrain
		// rules.
		if (GameCanvas.checkIntegrityB()) return;
		this.accessMap = map;
	}

	/**
	 * With an accessMap, the cell must hold a positive value and any head occupant must be on this
	 * unit's side. Without one, terrain must be non-negative and only a sprite -2 occupant is
	 * passable. Only the head occupant is checked.
	 */
	private boolean canMoveToward(int direction) {
		// A direction outside 0..3 leaves the target as the unit's own cell. Example: at (0,5)
		// moving W, tx becomes -1 and the move is refused before any grid is read.
		int tx = this.gridX;
		int ty = this.gridY;
		if (direction == DIR_N) {
			if (--ty < 0) return false;
		} else if (direction == DIR_S) {
			if (++ty >= mapHeight) return false;
		} else if (direction == DIR_W) {
			if (--tx < 0) return false;
		} else if (direction == DIR_E) {
			if (++tx >= mapWidth) return false;
		}

		GridUnit occupant = unitGrid[ty][tx];
		if (this.accessMap != null) {
			if (this.accessMap[ty][tx] <= 0) return false;
			if (occupant != null && this.side != occupant.side) return false;
		} else {
			if (terrainMap[ty][tx] < 0) return false;
			if (occupant != null && occupant.spriteId != -2) return false;
		}
		return true;
	}

	public final void beginMove(int direction) {
		if (GameCanvas.checkIntegrityA()) return;
		// A call while already MOBILE changes nothing, so a new direction cannot take effect in
		// the middle of a step.
		if (actionState != MOBILE) {
			actionState = MOBILE;
			if (facing != direction) {
				setFacing(direction);
			}
			// Walking always uses sequences 0..3, which also leaves an attack sequence.
			currentFrame = frames[facing];
			paused = false;
		}
	}

	private void advanceMove() {
		// Moving S or E, the unit enters the new cell on the first tick; moving N or W, it enters
		// only when moveProgress reaches exactly 24. With moveSpeed 4, a southward step changes
		// cell at progress 4 and ends at 24.
		moveProgress += moveSpeed;
		if (facing == DIR_N) {
			pixelY -= moveSpeed;
			if (moveProgress == 24) {
				moveUnit(this, gridX, gridY - 1);
			}
		} else if (facing == DIR_S) {
			pixelY += this.moveSpeed;
			if (this.moveProgress == this.moveSpeed) {
				moveUnit(this, gridX, gridY + 1);
			}
		} else if (facing == DIR_W) {
			pixelX -= this.moveSpeed;
			if (this.moveProgress == 24) {
				moveUnit(this, gridX - 1, gridY);
			}
		} else if (facing == DIR_E) {
			pixelX += this.moveSpeed;
			if (this.moveProgress == this.moveSpeed) {
				moveUnit(this, gridX + 1, gridY);
			}
		}
		tickFrame(currentFrame);
		// Wraps the walking animation back to frame 0 once it runs past its last frame.
		if (currentFrame.frame >= currentFrame.frameCount) {
			currentFrame.frame = 0;
		}
		// Every finished cell step by a Shot sets game.stepFinished.
		if (moveProgress >= 24) {
			if (this instanceof Shot) {
				game.stepFinished = true;
			}
			actionState = 0;
			moveProgress = 0;
		}
	}

	private void tickFrame(Animation anim) {
		long currentMillis = GameCanvas.nowMillis();
		// Example: if the last advance was at 1000 ms, a call at 1100 does nothing and a call at
		// 1150 advances one frame.
		if (currentMillis - this.lastFrameTime >= 150) {
			this.lastFrameTime = currentMillis;
			anim.frame++;
		}
	}

	public final void setFacing(int facing) {
		// Before frames exist, only facing is stored; resetAnimation later applies it.
		this.facing = facing;
		if (currentFrame != null) {
			currentFrame = frames[this.facing];
			currentFrame.setFrame((byte) 1);
		}
	}

	public final void applyFacing(int facing) {
		// Same effect as setFacing.
		this.facing = facing;
		if (currentFrame != null) {
			currentFrame = frames[this.facing];
			currentFrame.setFrame((byte) 1);
		}
	}

	public final void refreshFrame() {
		if (currentFrame != null) {
			// Frame 1 is set on the sequence being left, before the switch; the newly selected
			// sequence keeps its own frame.
			currentFrame.setFrame((byte) 1);
			currentFrame = frames[facing];
		}
	}

	public final void setPixelX(int relative) {
		if (GameCanvas.checkIntegrityB()) return;
		// Does nothing when checkIntegrityB returns true; otherwise it turns a screen coordinate
		// into world pixels by adding the camera offset.
		this.pixelX = game.cameraX + relative;
	}

	public final void setPixelY(int relative) {
		this.pixelY = game.cameraY + relative;
	}

	public void writeState(DataOutputStream stream) throws IOException {
		// readFields skips this one-byte marker. entityId, spriteId, facing, side, trainingSkillId and
		// trainingProgress go out as single bytes, so they round-trip only within -128..127.
		stream.writeByte(-14);
		stream.writeByte(this.entityId);
		stream.writeUTF(this.name);
		stream.writeByte(this.spriteId);
		stream.writeShort(this.gridX);
		stream.writeShort(this.gridY);
		stream.writeByte(this.facing);
		stream.writeByte(this.side);
		// The field order here must match readFields exactly: 16 stats as shorts, then the 8 skill
		// ids as raw bytes.
		for (int idx = 0; idx < this.stats.length; ++idx) {
			stream.writeShort(this.stats[idx]);
		}
		stream.write(this.skillIds);
		stream.writeShort(this.hp);
		stream.writeShort(this.baseMaxHp);
		stream.writeShort(this.energy);
		stream.writeShort(this.baseMaxEnergy);
		stream.writeByte(this.trainingSkillId);
		stream.writeByte(this.trainingProgress);
		stream.writeInt(this.exp);
	}

	public final void readFields(DataInputStream stream) throws IOException {
		// Sprites and the pixel position are left as they were, even if spriteId or the cell
		// changes.
		stream.skipBytes(1);
		this.entityId = stream.readByte();
		this.name = stream.readUTF();
		this.spriteId = stream.readByte();
		this.gridX = stream.readShort();
		this.gridY = stream.readShort();
		this.facing = stream.readByte();
		this.side = stream.readByte();
		for (int idx = 0; idx < this.stats.length; ++idx) {
			this.stats[idx] = stream.readShort();
		}
		stream.read(this.skillIds);
		this.hp = stream.readShort();
		this.baseMaxHp = stream.readShort();
		this.energy = stream.readShort();
		this.baseMaxEnergy = stream.readShort();
		this.trainingSkillId = stream.readByte();
		// A negative stored byte comes back as a negative short.
		this.trainingProgress = (short) stream.readByte();
		this.exp = stream.readInt();
	}

	public final void draw(Graphics g) {
		if (visible) {
			int x = pixelX - game.cameraX;
			int y = pixelY - game.cameraY;
			if (spriteId == -2) {
				// Sprite -2 units are drawn 4 pixels to the right.
				currentFrame.paint(x + 4, y, g);
			} else {
				currentFrame.paint(x, y, g);
			}

			if (speechBubble != null) {
				speechBubble.paint(x - -2, y - 24, g);
				// Until the bubble expires, nextFrame runs only on calls where the elapsed
				// milliseconds are even.
				if (GameCanvas.nowMillis() - speechStart >= 2000) {
					speechBubble = null;
				} else {
					if ((GameCanvas.nowMillis() - speechStart) % 2 == 0) {
						speechBubble.nextFrame();
					}
				}
			} else if (effectAnim != null) {
				// The overlay is shifted 12 pixels right, half a cell.
				effectAnim.paint(x + 12, y, g);
				if (GameCanvas.nowMillis() - effectStart >= 10000) {
					effectAnim = null;
				} else {
					if ((GameCanvas.nowMillis() - effectStart) % 2 == 0) {
						effectAnim.nextFrame();
					}
				}
			}

			if (actionState == EFFECT) {
				// The playEffect overlay sits 12 pixels right and 12 down, at the cell centre.
				effectFrame.paint(x + 12, y + 12, g);
			}
		} else if (currentFrame != null) {
			int x = pixelX - game.cameraX;
			int y = pixelY - game.cameraY;
			currentFrame.paint(x, y, g);
			if (showLabel) {
				g.setClip(0, 0, game.screenWidth, game.screenHeight);
				g.setColor(this.labelColor);
				int centerX = x + 12;
				// The name goes above the sprite, leaving room below it for the two bars.
				int centerY = y - DisplayController.fontHeight - 6 - 4;
				DisplayController.drawOutlinedString(name, centerX, centerY, this.labelColor, 0, 17, g);
				centerY += DisplayController.fontHeight;
				// The fill scales to the 24-pixel width, so hp 30 of maxHp 60 fills 12 pixels; a
				// maxHp of 0 makes this division throw.
				drawBar(centerX - 12, centerY, 24, 3,
						24 * this.hp / this.maxHp(), 0, 16711680, g);
				drawBar(centerX - 12, centerY + 3 + 2, 24, 3,
						24 * this.energy / this.maxEnergy(), 0, 13311, g);
			}
		}

		// Each unit draws the next one in its cell's chain, so drawing the head of a cell paints
		// the whole cell in chain order.
		if (nextInCell != null) {
			nextInCell.draw(g);
		}

	}

	/**
	 * The frame is width + 1 wide. The fill starts one pixel in and is progress pixels wide.
	 */
	static void drawBar(int x, int y, int width, int h, int progress, int frameColor, int barColor,
			Graphics g) {
		g.setColor(16776960);
		g.fillRect(x, y, width + 1, h);
		g.setColor(frameColor);
		g.drawRect(x, y, width + 1, h);
		g.setColor(barColor);
		g.fillRect(x + 1, y + 1, progress, h - 1);
	}

	public static void setGame(GameCanvas gameCanvas) {
		// Must be set before any unit method that reads game, including stat getters, movement and
		// drawing.
		game = gameCanvas;
	}

	public static void clearWorld() {
		// Until initWorld runs again, addUnit, findUnit and updateAll fail on the null tables.
		terrainMap = null;
		unitsById = null;
		unitGrid = null;
	}

	public static void initWorld(MapLoader map) {
		// Discards every registered unit, so units must be added again with addUnit.
		level = map;
		mapWidth = map.cols;
		mapHeight = level.rows;
		terrainMap = level.tiles;
		unitsById = new Hashtable();
		unitGrid = new GridUnit[mapHeight][mapWidth];
	}

	public static void addUnit(GridUnit unit) {
		// Registers by entityId, then places the unit in its cell, appending to the tail if the
		// cell is occupied; the unit's own nextInCell should be null first.
		unitsById.put(new Integer(unit.entityId), unit);
		int x = unit.gridX;
		int y = unit.gridY;
		if (unitGrid[y][x] != null) {
			unitGrid[y][x].appendUnit(unit);
		} else {
			unitGrid[y][x] = unit;
		}
	}

	public static GridUnit findUnit(int id) {
		// Returns null when no unit has this id.
		return (GridUnit) unitsById.get(new Integer(id));
	}

	public static GridUnit unitAt(int x, int y) {
		// Returns only the head of the cell's chain; follow nextInCell for the others.
		return unitGrid[y][x];
	}

	public static void removeUnit(GridUnit unit) {
		unitsById.remove(new Integer(unit.entityId));
		int x = unit.gridX;
		int y = unit.gridY;
		GridUnit current = unitGrid[y][x];
		// The head is recomputed because the removed unit may have been the head.
		unitGrid[y][x] = current.removeFromChain(current, unit);
	}

	public static void removeUnitById(int id) {
		GridUnit unit;
		// Unknown ids are ignored.
		if ((unit = findUnit(id)) != null) {
			removeUnit(unit);
		}
	}

	public static void moveUnit(GridUnit unit, int newX, int newY) {
		// Returning here avoids removing and re-appending the unit, which would move it to the
		// tail of its own cell's chain.
		if (unit.gridX == newX && unit.gridY == newY) {
			return;
		}
		int oldX = unit.gridX;
		int oldY = unit.gridY;
		GridUnit current = unitGrid[oldY][oldX];
		unitGrid[oldY][oldX] = current.removeFromChain(current, unit);
		// Cutting the old link keeps appendUnit from carrying the former followers into the new
		// cell.
		unit.nextInCell = null;
		// No bounds check is made; newX and newY must lie inside unitGrid.
		if (unitGrid[newY][newX] != null) {
			unitGrid[newY][newX].appendUnit(unit);
		} else {
			unitGrid[newY][newX] = unit;
		}
		unit.gridX = newX;
		unit.gridY = newY;
	}

	/**
	 * One tick per unit. State 0 is idle, MOBILE is walking, ATTACKING plays an attack once and
	 * then becomes ACTED, and EFFECT plays the overlay and then restores the saved state.
	 */
	public static void updateAll() {
		// Hashtable enumeration has no fixed order, so the order in which units tick is not
		// defined.
		Enumeration iter = unitsById.elements();

		nextUnit: while (iter.hasMoreElements()) {
			GridUnit unit = (GridUnit) iter.nextElement();
			if (unit.actionState == MOBILE) {
				unit.advanceMove();
			} else if (unit.actionState == 0) {
				// Idle units act only with a pending move, or when they are on SIDE_ENEMY with
				// autoMove set; all others just refresh their frame.
				if (unit.pendingMove || unit.side == SIDE_ENEMY && unit.autoMove) {
					// waitTicks counts update ticks. While it is nonzero, the unit does
					// nothing else.
					if (unit.waitTicks > 0) {
						--unit.waitTicks;
						continue;
					}
					byte direction;
					if (!unit.commandQueue.isEmpty()) {
						// a queued -1 is followed by a wait count
						if ((direction = ((Byte) unit.commandQueue.pop()).byteValue()) != -1) {
							// Pending moves skip the passability test, while a blocked enemy
							// command is dropped; the first step is taken in this same tick.
							if (unit.pendingMove || unit.canMoveToward(direction)) {
								unit.beginMove(direction);
								unit.advanceMove();
							}
							continue;
						}

						unit.waitTicks = ((Byte) unit.commandQueue.pop()).byteValue();
						continue;
					}

					if (!unit.pendingMove) {
						unit.refreshFrame();
						// While game.waitingForMoves is set, idle enemies choose no new wander
						// moves.
						if (game.waitingForMoves) {
							continue;
						}

						// wander randomly, staying within 5 cells of the home position
						if ((direction = (byte) Math.abs(random.nextInt() % 8)) >= 4) {
							// Draws of 4..7, about half of them, queue the -1 marker and a wait
							// count of 10 instead of a move.
							unit.commandQueue.push(new Byte((byte) -1));
							unit.commandQueue.push(new Byte((byte) 10));
							continue;
						}

						while (true) {
							int nearX = unit.gridX;
							int nearY = unit.gridY;
							if (direction == DIR_N) {
								--nearY;
							} else if (direction == DIR_S) {
								++nearY;
							} else if (direction == DIR_W) {
								--nearX;
							} else if (direction == DIR_E) {
								++nearX;
							}

							// If the first cell that way is more than 5 from home, a new direction
							// 0..3 is drawn and the loop retries.
							if (Math.abs(nearX - unit.homeX) > 5 || Math.abs(nearY - unit.homeY) > 5) {
								direction = (byte) Math.abs(random.nextInt() % 4);
							} else {
								// Steps are redrawn in 0..4 until the end cell fits. Example: with
								// home (10,10), the unit at (14,10) and direction E, 3 steps reach
								// 17, which is too far, so the steps are redrawn; 1 step reaches
								// 15 and queues one E.
								int steps = Math.abs(random.nextInt() % 5);

								int checkX;
								int checkY;
								do {
									checkX = unit.gridX;
									checkY = unit.gridY;
									if (direction == DIR_N) {
										checkY -= steps;
									} else if (direction == DIR_S) {
										checkY += steps;
									} else if (direction == DIR_W) {
										checkX -= steps;
									} else if (direction == DIR_E) {
										checkX += steps;
									}

									// The end cell must stay within 5 cells of home and inside the
									// map.
									if (Math.abs(checkX - unit.homeX) <= 5
											&& Math.abs(checkY - unit.homeY) <= 5 && checkX >= 0
											&& checkX < mapWidth && checkY >= 0 && checkY < mapHeight) {
										for (int repeat = 0; repeat < steps; ++repeat) {
											unit.commandQueue.push(new Byte(direction));
										}

										continue nextUnit;
									}

									steps = Math.abs(random.nextInt() % 5);
								} while (true);
							}
						}
					} else {
						// A pending move ends once its queue is empty, and the unit turns back to
						// restoreFacing.
						unit.pendingMove = false;
						unit.setFacing(unit.restoreFacing);
					}
				}

				unit.refreshFrame();
			} else if (unit.actionState == ATTACKING) {
				unit.tickFrame(unit.currentFrame);
				// An attack ends only when frame equals frameCount exactly. The unit then
				// stops in ACTED, not idle.
				if (unit.currentFrame.frame == unit.currentFrame.frameCount) {
					// Frame 0 is reset on the attack sequence, and setFacing then returns to the
					// walking sequence for the same facing at frame 1.
					unit.currentFrame.setFrame((byte) 0);
					unit.setFacing(unit.facing);
					unit.actionState = ACTED;
				}
			} else if (unit.actionState == EFFECT) {
				unit.tickFrame(unit.effectFrame);
				// The overlay ends only when its frame equals frameCount exactly; walking frames
				// come back and savedState is restored.
				if (unit.effectFrame.frame == unit.effectFrame.frameCount) {
					unit.currentFrame.setFrame((byte) 0);
					unit.setFacing(unit.facing);
					unit.actionState = unit.savedState;
				}
			}
		}

	}
}
