package unnamed;

import game.engine.ActionListener;
import game.engine.Animation;
import game.engine.CommandListener;
import game.engine.DisplayController;
import game.engine.ui.ChoiceMenu;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements ActionListener, CommandListener, Runnable {
	static byte gameState;
	static String[] messages;
	static byte[] saveData;
	DisplayController display;
	private MapLoader imageLoader;
	private byte mode;
	int SCREEN_WIDTH;
	int SCREEN_HEIGHT;
	int screenPixX;
	int screenPixY;
	private MessageBox chatBox;
	private ChoiceMenu imageBank;
	private ItemListPanel mapCell;
	private StatusPanel statusPanel;
	private Graphics g;
	Shot[] units;
	private byte[] stateBytes;
	byte byteCount;
	private byte[] slotBytes;
	private int[] counters;
	private int elapsed;
	private int timer;
	private int interval;
	private boolean hasParcel;
	static byte currentTurn;
	private static byte keyState;
	private static byte menuState;
	private static byte nextState;
	GridUnit player;
	private byte phase;
	private byte subPhase;
	private ChoiceMenu subMenu;
	private byte selection;
	private byte state;
	Enemy[] enemies;
	private int nppCount;
	byte[] actorIds;
	private int countss;
	private int activeCount;
	private PathFinder pathMap;
	private byte expMultiplier;
	private byte round;
	private Animation cursorAnim;
	boolean busy;

	/**
	 * Runs one attack or skill: a Shot first picks a target cell or a facing, then damage or
	 * healing is applied, experience and skill practice are added, and the animations and messages
	 * play. For any other unit the passed targetX/targetY and its current facing are used as they
	 * are.
	 */
	private void moveHero(byte skillId, byte targetX, byte targetY) {
		this.display.resetKeys();
		Skill skill = Skill.get(skillId);
		if (this.player instanceof Shot) {
			byte facing = -1;

			if (skill.kind != 0) {
				//选择攻击位置
				byte range = skill.range;
				int n1 = (range << 1) - 1;
				// Rows of the scratch buffer for fillRegion, from n1 = 2*range-1. For range 3: n1
				// = 5, (25>>1)+1 = 13, 13<<1 = 26.
				int moveCount = (n1 * n1 >> 1) + 1 << 1;
				byte[][] blockCache = new byte[moveCount][2];
				byte[][] accessMap = new byte[this.imageLoader.rows][this.imageLoader.cols];
				this.pathMap.applyOverlay(2);
				// Marks the cells within range of the player with values above 0; the cursor may
				// only stop on those cells.
				this.pathMap.fillRegion(accessMap, (byte) this.player.gridX, (byte) this.player.gridY, range, 4, 0, blockCache);
				this.imageLoader.flags = accessMap;
				this.display.initKeys();
				byte[][] area = skill.computeTargets((byte) this.player.gridX, (byte) this.player.gridY, (byte) 0);//计算攻击范围
				this.display.setKeyMode((byte) 0, (byte) 1);
				this.display.clearKeys();
				int cursorX = (byte) this.player.gridX;
				int cursorY = (byte) this.player.gridY;
				boolean selecting = true;
				int x = 0;
				int y = 0;
				int stepX = this.player.stepX;
				int stepY = this.player.stepY;
				byte[] currenPoint = null;//终点gridX,gridY
				while (selecting) {
					if (x == 0 && y == 0) {
						int key = this.display.getKeyDown();
						if (key == 1) {
							//上移
							if (cursorY - 1 >= 0 && accessMap[cursorY - 1][cursorX] > 0) {
								// Sets a pending pixel offset that the else branch uses up at 8 px
								// a frame, so one cell step takes 3 frames. No new key is read
								// until the offset is back to 0.
								y = -24;
								cursorY--;
							}
							// Skips drawing for this pass so the slide starts on the next one. A
							// blocked move also lands here and just polls again.
							continue;
						} else if (key == 2) {
							//下移
							if (cursorY + 1 < this.imageLoader.rows && accessMap[cursorY + 1][cursorX] > 0) {
								y = 24;
								cursorY++;
							}
							continue;
						} else if (key == 4) {
							//左移
							if (cursorX - 1 >= 0 && accessMap[cursorY][cursorX - 1] > 0) {
								x = -24;
								cursorX--;
							}
							continue;
						} else if (key == 8) {
							//右移
							if (cursorX + 1 < this.imageLoader.cols && accessMap[cursorY][cursorX + 1] > 0) {
								x = 24;
								cursorX++;
							}
							continue;
						} else if (key == 16 || key == 32) {
							currenPoint = new byte[] {(byte) cursorX, (byte) cursorY};
							// Confirm leaves at once with a point. Cancel (64) still draws one
							// more frame and then leaves with currenPoint null.
							break;
						} else if (key == 64) {
							//取消所攻击的位置
							selecting = false;
						}
					} else {
						// 光标每帧移动8像素，画面能滚动时跟着滚动
						if (x > 0) {
							//右移
							x -= 8;
							int nextX = this.screenPixX + 8;
							// stepX counts pixels the cursor moved while the screen held still.
							// The screen scrolls right only while that count is not negative, so
							// after the cursor moves past the edge it must come back before
							// scrolling resumes.
							if (this.imageLoader.isVisibleX(nextX) && stepX >= 0) {
								this.imageLoader.setVisibleSreenPos(nextX, this.screenPixY);
							} else {
								stepX += 8;
							}
						} else if (x < 0) {
							//左移
							x += 8;
							int nextX = this.screenPixX - 8;
							if (this.imageLoader.isVisibleX(nextX) && stepX <= 0) {
								this.imageLoader.setVisibleSreenPos(nextX, this.screenPixY);
							} else {
								stepX -= 8;
							}
						}
						if (y > 0) {
							//下移
							y -= 8;
							int nextY = this.screenPixY + 8;
							if (this.imageLoader.isTopRowVisible(nextY) && stepY >= 0) {
								this.imageLoader.setVisibleSreenPos(this.screenPixX, nextY);
							} else {
								stepY += 8;
							}
						} else if (y < 0) {
							//上移
							y += 8;
							int nextY = this.screenPixY - 8;
							if (this.imageLoader.isTopRowVisible(nextY) && stepY <= 0) {
								this.imageLoader.setVisibleSreenPos(this.screenPixX, nextY);
							} else {
								stepY -= 8;
							}
						}
					}

					Graphics graphics = this.g;
					byte offsetX = (byte) (cursorX - this.player.gridX);
					byte offsetY = (byte) (cursorY - this.player.gridY);
					graphics.setColor(0);
					graphics.fillRect(0, 0, this.SCREEN_WIDTH, this.SCREEN_HEIGHT);
					if (this.state == 0) {
						GridUnit.updateAll();
						MapLoader loader = this.imageLoader;
						// Two extra rows are drawn so that tall tiles below the view, anchored at
						// their bottom, can reach up into it. lastRow adds one more row for units
						// only, since tiles need row < rowEnd.
						int rowEnd = loader.originRow + loader.visibleRows + 2;
						rowEnd = rowEnd > loader.rows ? loader.rows : rowEnd;
						int colEnd = loader.originCol + loader.visibleCols;
						colEnd = colEnd > loader.cols ? loader.cols : colEnd;
						int lastRow = rowEnd + 1 > loader.rows ? loader.rows : rowEnd + 1;
						int y1 = loader.pixelOffsetY + 24;
						int y2 = loader.pixelOffsetY;
						GridUnit hidden = null;
						for (int row = loader.originRow; row < lastRow; row++) {
							if (row >= 0) {
								int tileX = loader.pixelOffsetX;
								for (int col = loader.originCol; col < colEnd && col >= 0; col++) {
									//显示地面障碍物
									int tile;
									// The low 7 bits hold the tile index, and 127 means no tile in
									// that cell.
									if (row < rowEnd && 127 != (tile = loader.romips[row][col] & 0x7f)) {
										//根据图像高度确定显示部分，调整锚点位置
										if (loader.tileImages[tile].getHeight() > 24) {
											// Tiles taller than a 24 px cell are anchored at the
											// cell bottom, so they overlap the row above.
											graphics.drawImage(loader.tileImages[tile], tileX, y1, Graphics.BOTTOM | Graphics.LEFT);
										} else {
											graphics.drawImage(loader.tileImages[tile], tileX, y2, Graphics.TOP | Graphics.LEFT);
										}
									}

									//最大可移动范围显示
									if (loader.flags[row][col] > 0) {
										loader.drawTile(tileX + 1, y2 + 1, 1, graphics);
									}
									tileX += 24;
								}

								//攻击范围
								for (int t = 0, count = area.length; t < count; t++) {
									if (area[t][1] + offsetY == row) {
										graphics.setColor(0xffff00);
										// area was computed around the player, so each cell is
										// shifted by the cursor's offset from the player.
										loader.drawTile((area[t][0] + offsetX) * 24 - loader.canvas.screenPixX + 1, y2 + 1, 2, graphics);
									}
								}

								//非 visible 的单位留到本行最后绘制
								for (int col = loader.originCol; col < colEnd && col >= 0; col++) {
									GridUnit unit = GridUnit.grid[row][col];
									if (unit != null) {
										if (unit.visible) {
											unit.draw(graphics);
										} else {
											// A non-visible unit is held back and drawn after the
											// row's visible units.
											hidden = unit;
										}
									}
								}
								if (hidden != null) {
									hidden.draw(graphics);
									hidden = null;
								}
							}
							y2 += 24;
							y1 += 24;
						}

						loader.updateAnimation();
						graphics.setColor(0);
					}
					//聊天框
					if (this.hasParcel) {
						graphics.setClip(0, 0, this.SCREEN_WIDTH, this.SCREEN_HEIGHT);//设置可视范围
						this.chatBox.draw(graphics);
						this.hasParcel = this.chatBox.hasMessage();
					}
					// Subtracting the remaining x/y makes the cursor slide toward its new cell
					// instead of jumping.
					this.cursorAnim.draw(cursorX * 24 - this.screenPixX - x - 6, cursorY * 24 - this.screenPixY - y + 6, this.g);
					this.cursorAnim.tick();
					this.display.flushGraphics();
					this.pause(20L);
				}//while

				this.imageLoader.flags = null;
				// With no point chosen, the move map, camera and unit menu are restored and the
				// method returns before any energy is spent.
				if (currenPoint == null) {
					this.imageLoader.flags = this.player.accessMap;
					this.centerOn(this.player, 8);
					this.paint2(this.g);
					this.openUnitMenu((Shot) this.player);
					return;
				}
				targetX = currenPoint[0];
				targetY = currenPoint[1];
				facing = (byte) this.directionOf(this.player.gridX, this.player.gridY, targetX, targetY);
			} else {
				//选择方向
				int x = this.player.pixelX - this.screenPixX + 6;
				int y = this.player.pixelY - this.screenPixY + 6;
				int upX = x;
				int upY = y - 24;
				int downX = x;
				int downY = y + 24;
				int leftX = x - 24;
				int leftY = y;
				int rightX = x + 24;
				int rightY = y;

				Animation arrowUp = Animation.load("r-2_3", false);
				Animation arrowDown = Animation.load("r-2_2", false);
				Animation arrowLeft = Animation.load("r-2_1", false);
				Animation arrowRight = Animation.load("r-2_0", false);

				this.display.clearKeys();
				this.display.setKeyMode((byte) -1, (byte) 1);

				while (facing == -1) {
					int key;
					if ((key = this.display.getKeyDown()) == 64) {
						this.paint2(this.g);
						this.openUnitMenu((Shot) this.player);
						return;
					}
					int direction;
					switch (key) {
						case 1: //Canvas.UP
							direction = 0;
							break;
						case 2: //Canvas.DOWN
							direction = 1;
							break;
						case 4: //Canvas.LEFT
							direction = 2;
							break;
						case 8: //Canvas.RIGHT
							direction = 3;
							break;
						default:
							direction = -1;
							break;
					}
					// Keys other than the four directions give -1, which keeps the loop running.
					facing = (byte) direction;
					this.paint2(this.g);
					arrowUp.draw(upX, upY, this.g);
					arrowUp.tick();
					arrowDown.draw(downX, downY, this.g);
					arrowDown.tick();
					arrowLeft.draw(leftX, leftY, this.g);
					arrowLeft.tick();
					arrowRight.draw(rightX, rightY, this.g);
					arrowRight.tick();
					this.display.flushGraphics();
					this.pause(20L);
				}
			}

			this.display.releaseKeys();
			this.player.setFacing(facing);
			this.player.lastSkillId = skillId;//本次使用技能ID
		}

		this.player.setShowLabel(false);
		this.player.setAccessMap(null);
		this.imageLoader.flags = null;
		this.player.playAttack();

		byte[][] targets;//目标点集
		if (skill.kind == 0) {//普攻
			targets = skill.computeTargets((byte) this.player.gridX, (byte) this.player.gridY, (byte) this.player.facing);//计算攻击范围
			targetX = (byte) this.player.gridX;
			targetY = (byte) this.player.gridY;
		} else {//技能攻击
			targets = skill.computeTargets(targetX, targetY, (byte) 0);//计算攻击范围
			int speed = 8;
			int img_w_pixel = targetX * 24;
			int img_h_pixel = targetY * 24;
			// The camera is centred on the target cell: the target pixel minus half the screen
			// plus half a cell. With width 240 and targetX 10: 240 - (120 - 12) = 132.
			img_w_pixel -= this.SCREEN_WIDTH / 2 - 12;
			img_h_pixel -= this.SCREEN_HEIGHT / 2 - 12;

			//判断画面是否最大，无法在移动
			if ((img_w_pixel >= 0) && (img_w_pixel + this.SCREEN_WIDTH < this.imageLoader.pixelWidth) &&
					(img_h_pixel >= 0) &&
					(img_h_pixel + this.SCREEN_HEIGHT < this.imageLoader.pixelHeight)) {
				this.moveCamera(this.screenPixX, this.screenPixY, img_w_pixel, img_h_pixel, speed);
				this.imageLoader.setVisibleSreenPos(img_w_pixel, img_h_pixel);
			} else {
				int camX;
				int camY;
				// Near the map edges the camera is clamped so it never shows past the map.
				if (img_w_pixel < 0) {
					camX = 0;
				} else if (img_w_pixel + this.SCREEN_WIDTH >= this.imageLoader.pixelWidth) {
					camX = this.imageLoader.pixelWidth - this.SCREEN_WIDTH;
				} else {
					camX = img_w_pixel;
				}
				if (img_h_pixel < 0) {
					camY = 0;
				} else if (img_h_pixel + this.SCREEN_HEIGHT >= this.imageLoader.pixelHeight) {
					camY = this.imageLoader.pixelHeight - this.SCREEN_HEIGHT;
				} else {
					camY = img_h_pixel;
				}
				this.moveCamera(this.screenPixX, this.screenPixY, camX, camY, speed);
				this.imageLoader.setVisibleSreenPos(camX, camY);
			}
		}

		// Cost is taken here, after the target is confirmed. No energy check is made in this
		// method.
		this.player.energy -= skill.spCost;
		int expGain = 0;
		int hitCount = 0;
		GridUnit[] hits = new GridUnit[targets.length];
		GridUnit[] deads = new GridUnit[targets.length];
		int deadCount = 0;
		boolean levelUp = false;
		int[] damages = new int[targets.length];
		for (int i = 0; i < targets.length; i++) {
			GridUnit unit;
			if (targets[i][0] != -1 && targets[i][1] != -1 && (unit = GridUnit.unitAt(targets[i][0], targets[i][1])) != null) {
				if (skill.kind != 2 && unit.side != this.player.side) {
					hits[hitCount] = unit;
					Random random = new Random();
					int effect;
					int defence;
					if (unit instanceof Shot) {
						effect = this.player.stats[1] + skill.power;
						//获取防御人物装备
						Item armor0 = this.getItemAt(unit.entityId, 0);
						Item armor1 = this.getItemAt(unit.entityId, 1);
						defence = unit.stats[2];
						if (armor0 != null) {
							defence += armor0.getMp();
						}
						if (armor1 != null) {
							defence += armor1.getMp();
						}
					} else {
						//攻击人物装备
						Item weapon0 = this.getItemAt(this.player.entityId, 0);
						Item weapon1 = this.getItemAt(this.player.entityId, 1);
						effect = this.player.stats[1] + skill.power;
						if (weapon0 != null) {
							effect += weapon0.getHp();
						}
						if (weapon1 != null) {
							effect += weapon1.getHp();
						}
						defence = unit.stats[2];
					}

					//伤害为负时记为1
					int damage;
					// nextInt() % 5 is in -4..4, so effect 20 and defence 15 give 1..9. A negative
					// result becomes 1, but a result of exactly 0 stays 0.
					if ((damage = effect - defence + random.nextInt() % 5) < 0) {
						damage = 1;
					}
					damages[hitCount] = (short) damage;
					unit.health -= damages[hitCount];

					if (unit.health <= 0) {
						if (unit.actionByte == 3) {
							this.activeCount--;
						}
						// Experience is the sum of the serial values of the defeated units, scaled
						// by expMultiplier below.
						expGain += unit.serial;
						deads[deadCount++] = unit;
					}
					hitCount++;
				} else if (skill.kind == 2 && unit.side == this.player.side) {
					//治疗
					hits[hitCount] = unit;
					damages[hitCount] = skill.power;
					short hp = unit.health;
					unit.health += damages[hitCount];
					// Healing is capped at maxHp, and damages keeps the amount actually restored
					// so the floating "+" number shows it.
					if (unit.health > unit.maxHp()) {
						damages[hitCount] = (short) (unit.maxHp() - hp);
						unit.health = unit.maxHp();
					}
					hitCount++;
				}
			}
		}

		String s1 = null;
		if (this.player instanceof Shot && hitCount > 0) {
			//正在学习的技能增加熟练度
			if (this.player.armorByte != 0) {
				// Each attack that hits something adds the studied skill's tier. At 100 the skill
				// is learned and the counter resets.
				Skill skill1 = Skill.get(this.player.armorByte);
				this.player.speedByte += skill1.tier;
				if (this.player.speedByte >= 100) {
					this.player.speedByte = 0;
					this.player.addStatus(this.player.armorByte);
					this.takeItem((byte) this.player.entityId, (byte) 3);
					this.player.armorByte = 0;
					s1 = "#r" + this.player.name + "#学会了#r" + skill1.name + "#";
				}
			}
			this.player.serial += expGain * this.expMultiplier;
			levelUp = this.applyExperience(this.player);
		}

		int textOffset = 0;
		boolean running = true;
		boolean showDamage = true;
		boolean effPlayed = false;
		boolean defEffPlayed = false;
		int shrinkCount = 0;
		int facing = this.player.facing;

		if (Skill.pending == null) {
			Skill.pending = new Hashtable();
		}
		int effectId;
		// Skill ids -35 and -50 use the effect sprite of the next id.
		if ((effectId = skill.id) == -35) {
			effectId++;
		} else if (effectId == -50) {
			effectId++;
		}

		String spriteKey = "eff" + effectId;
		if (skill.effectType == 1) {
			Animation.create(spriteKey, Skill.pending, false);
			if (skill.kind == 0) {
				// Normal attacks have one sprite per facing, e.g. "eff5-2".
				spriteKey = spriteKey + "-" + facing;//普攻的方向
			}
			skill.effect = (Animation) Skill.pending.get(spriteKey);
		}
		System.out.println("get sprite: " + spriteKey + (skill.effect != null ? " ok!" : " false!"));
		Skill.pending.clear();

		this.player.setShowLabel(false);
		while (running) {
			if (!effPlayed && this.player.currentFrame.frameIndex >= this.player.currentFrame.frameCount - 1) {
				effPlayed = true;
			} else if (!defEffPlayed && skill.effect.frameIndex >= skill.learnLevel) {
				defEffPlayed = true;
				//被击中的单位播放受击动作
				for (int j = 0; j < hitCount && skill.kind != 2; j++) {
					if (hits[j].actionByte != 5) {
						GridUnit target = hits[j];
						int px = this.player.gridX;
						int py = this.player.gridY;
						int tx = hits[j].gridX;
						int ty = hits[j].gridY;
						// The larger axis distance decides the direction: horizontal gives 3 if
						// the attacker is to the right and 2 otherwise; vertical gives 1 if the
						// attacker is below and 0 otherwise.
						target.playEffect(Math.abs(tx - px) > Math.abs(ty - py) ? px > tx ? 3 : 2 : py > ty ? 1 : 0);
					}
				}
			}

			GridUnit.updateAll();
			this.paint2(this.g);

			if (skill.effect != null && skill.effect.frameIndex != skill.effect.frameCount && effPlayed) {
				if (skill.kind == 2) {
					skill.drawEffects(hits, hitCount, this.screenPixX, this.screenPixY, this.g);
				} else {
					int x = targetX * 24 + 12 - this.screenPixX;
					int y = targetY * 24 + 24 - this.screenPixY;
					int dir = this.player.facing;
					// A normal attack's effect is drawn one cell toward the attacker's facing
					// rather than on its own cell.
					if (skill.kind == 0) {
						if (dir == 0) {
							y -= 36;
						} else if (dir == 1) {
							y += 36;
						} else if (dir == 2) {
							x -= 24;
						} else {
							x += 24;
						}
					}
					skill.effect.draw(x, y, this.g);
				}
				skill.tick();
			} else if (this.player.actionByte == 3 && this.allUnitsIdle(hits)) {
				if (this.player.actionByte == 3 && showDamage) {
					//伤害数字上浮
					if (hitCount != 0 && textOffset < 36) {
						textOffset += 3;
						this.g.setClip(0, 0, this.SCREEN_WIDTH, this.SCREEN_HEIGHT);
						for (int k = 0; k < hitCount; k++) {
							int textX = hits[k].pixelX - this.screenPixX + 12;
							int textY = hits[k].pixelY + 24 - this.screenPixY;
							if (skill.kind != 2) {
								DisplayController.drawText("-" + damages[k], textX, textY - textOffset, 16777215, 16711680, 33, this.g);
							} else {
								DisplayController.drawText("+" + damages[k], textX, textY - textOffset, 16777215, 16711680, 33, this.g);
							}
						}
					} else {
						showDamage = false;
					}
				} else if (deadCount > 0 && shrinkCount < 8) {
					//阵亡单位转8次后移除
					shrinkCount++;
					for (int j = 0; j < deadCount; j++) {
						GridUnit dead = deads[j];
						// Each step turns the unit through facings 0→2→1→3→0. At 40 ms per step, 8
						// steps take 320 ms.
						if (dead.facing == 0) {
							dead.turnTo(2);
						} else if (dead.facing == 2) {
							dead.turnTo(1);
						} else if (dead.facing == 1) {
							dead.turnTo(3);
						} else if (dead.facing == 3) {
							dead.turnTo(0);
						}
						if (shrinkCount == 8) {
							if (deads[j] instanceof Shot) {
								this.countss--;
								for (int k = 0; k < this.byteCount; k++) {
									if (this.units[k] == deads[j]) {
										// A fallen hero keeps its object, but its slot is marked
										// -127 and its health and energy are reset to 10.
										this.actorIds[k] = -127;
										break;
									}
								}
								deads[j].health = 10;
								deads[j].energy = 10;
							} else {
								for (int k = 0; k < this.enemies.length; k++) {
									if (this.enemies[k] == deads[j]) {
										System.out.println("remove enemy:" + this.enemies[k].name);
										// A fallen enemy is removed from the enemies array, which
										// leaves a null entry.
										this.enemies[k] = null;
										break;
									}
								}
								this.nppCount--;
							}
							deads[j].actionByte = 5;
							GridUnit.removeUnit(deads[j]);
						}
					}
					this.pause(40L);
				} else {
					running = false;
				}
			}

			this.display.flushGraphics();
			this.pause(20L);
		}

		GridUnit player1 = this.player;
		this.deselect();
		// Cleared so the next use of this skill loads its effect again.
		skill.effect = null;
		if (s1 != null) {
			this.resolveOption(s1, (byte) 0, (byte) -1, true, true, true);
		}
		if (player1 instanceof Shot && levelUp) {
			this.resolveOption(player1.name + "的等级升到了" + player1.stats[0] + "级!", (byte) 0, (byte) -1, true, true, true);
		}
	}
}
