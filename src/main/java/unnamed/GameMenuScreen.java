/*
 * Drives the title screen and main menu. attach must run first: it stores the display, loads the
 * arrow sprites and title image, builds the menu labels from a code table and starts music. Each
 * handleKeys call moves a state machine from a blinking "press any key" prompt to a menu where up
 * and down cycle the selection and confirm dispatches on the menu code, then advances the blink
 * counter and repaints. The settings submenu reports back through onEnter and onExit, and onHidden
 * and onShown pause and resume sound, guarded by the paused flag.
 */
package unnamed;

import app.game.ActionEvent;
import app.game.ActionListener;
import app.game.Animation;
import app.game.ChoiceMenu;
import app.game.CommandChecker;
import app.game.CommandListener;
import app.game.DisplayController;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuScreen implements ActionListener, CommandListener {

	/*
	 * 页面状态定义, 0-初始, 1-闪动提示, 2-菜单选择
	 */
	private static final byte STATE_FADEIN   = 0;
	/**
	 * STATE_FADEIN is left on any key; a successful attach skips it and goes straight to
	 * STATE_BLINKING.
	 */
	private static final byte STATE_BLINKING = 1;
	private static final byte STATE_STABLE   = 2;

	
	/**
	 * Static, so the highlighted entry survives across instances of this screen; it wraps within
	 * 0..menuCount-1.
	 */
	private static int selectedIndex;
	

	/*
	 * 图像/动画对象
	 */
	private Animation iconLeft;
	private Animation iconRight;
	private Image titleImage;


	private String[] menuLabels;
	/**
	 * Index 0 holds a placeholder -1, so label i uses menuCodes[i + 1], and that code picks both
	 * the name in menuNames and the branch in handleKeys.
	 */
	private byte[] menuCodes;
	private int menuCount;
	private Graphics graphics;


	private int screenWidth, screenHeight, labelWidth;
	/**
	 * Indexed by menu code, not by display order.
	 */
	private String[] menuNames = new String[] { "旧的回忆",	//0
												"新的故事",	//1
												"游戏设置",	//2
												"游戏帮助",	//3
												"退出游戏",	//4
												"制作人员" };//5

	private String copyright = "\u00A9" + " 2008 青山";

	private DisplayController display;
	private ChoiceMenu settingsMenu;

	private byte state;


	/**
	 * Cycles through 0..16; the prompt and arrows show only while it is below 8, so they blink.
	 */
	private int blinkTick;
	
	
	/**
	 * Makes onHidden and onShown each act once per pause.
	 */
	private boolean paused;
	

	public final void attach(final DisplayController display) {

		this.display = display;
		graphics = display.getBufferGraphics();
		
		screenWidth = DisplayController.screenWidth;
		screenHeight = DisplayController.screenHeight;
		
		display.resetButtons();

		try {
			Animation.loadSprite("allgui", null, false);
			iconLeft  = Animation.getSprite("r-2_1", false);
			iconRight = Animation.getSprite("r-2_0", false);

			// With this table menuCount is 6 and the labels run codes 0,1,2,3,5,4, so credits (5)
			// is shown before quit (4).
			menuCodes = new byte[] { -1, 0, 1, 2, 3, 5, 4 };
			menuCount = menuCodes.length - 1;
			menuLabels = new String[menuCount];
			for (int i = 0; i < menuCount; i++) {
				menuLabels[i] = menuNames[menuCodes[i + 1]];
			}

			titleImage = DisplayController.loadImage("/title.png");
			// Only reached if all loading succeeded.
			state = STATE_BLINKING;
		} catch (final Exception ex) {
			ex.printStackTrace();
		}

		GameCanvas.playMusic((byte) 4, (byte) 1);
		// Measured once, from the first label, and used to space the arrow icons.
		labelWidth = DisplayController.getStringWidth(menuLabels[0]);
	}


	public final void restoreButtons() {
		display.setButtons((byte) 0, (byte) -1);
	}


	public final void destroy() {
		GameCanvas.stopMusic();
		System.gc();
		try { Thread.sleep(20); } catch (final Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Keys arrive as codes: 4 up, 8 down, 16 or 32 confirm, and 0 for no key. The early return on
	 * leaving the prompt skips this call's tick and repaint.
	 */
	public final void handleKeys(final int key) {
		if (state == STATE_FADEIN) {
			state = STATE_BLINKING;

		} else if (state == STATE_BLINKING) {
			if (key != 0) {
				state = STATE_STABLE;
				display.clearKeys();
				display.setButtons((byte) 0, (byte) -1);
				return;
			}

		} else if (state == STATE_STABLE) {
			// 上一项
			if (key == 4) {
				// From index 0 with menuCount 6, up gives -1, which wraps to 5.
				if (--selectedIndex < 0) {
					selectedIndex = menuCount - 1;
				}
			// 下一项
			} else if (key == 8) {
				if (++selectedIndex >= menuCount) {
					selectedIndex = 0;
				}

			// 确认
			} else if ((key == 16) || (key == 32)) {
				final byte menuCode = menuCodes[selectedIndex + 1];
				switch (menuCode) {
					case 0:
						{
							// The slot list is offered only if one of globalData[1..3] is nonzero.
							// Otherwise the game starts with saveSlot -1.
							final byte[] saveFlags = new byte[] { GameCanvas.globalData[1],
																GameCanvas.globalData[2],
																GameCanvas.globalData[3] };
							String[] saveNames = null;
							// One nonzero flag among the three is enough to list all three slots.
							for (int i = 0; i < saveFlags.length; ++i) {
								if (saveFlags[i] != 0) {
									saveNames = new String[] { GameCanvas.slotLabels[0],
																GameCanvas.slotLabels[1],
																GameCanvas.slotLabels[2] };
									break;
								}
							}
							if (saveNames != null) {
								final ChoiceMenu loadMenu = new ChoiceMenu(screenWidth, saveNames.length + 1,
																				"加载存档", saveNames, null, null,
																				display);
								loadMenu.setButtons((byte) 0, (byte) 1);
								final byte slotIndex = ChoiceMenu.show(false, loadMenu, display);
								// -1 means cancelled, and a slot is accepted only when its flag is
								// exactly 1; otherwise the menu stays put.
								if ((slotIndex != -1) && (GameCanvas.globalData[slotIndex + 1] == 1)) {
									GameCanvas.saveSlot = slotIndex;
									display.setState((byte) 4);
								}
							} else {
								GameCanvas.saveSlot = -1;
								display.setState((byte) 4);
							}
						}
						break;

					case 1:
						GameCanvas.saveSlot = -1;
						display.setState((byte) 4);
						break;

					case 2:
						{
							String speedText = "移动速度-慢";
							if (GameCanvas.getSpeedMode() == 1) {
								speedText = "移动速度-中";
							} else if (GameCanvas.getSpeedMode() == 2) {
								speedText = "移动速度-快";
							}
							// onEnter matches these values through getSelectedValue().
							final int[] values = new int[] { 0, 1 };
							final String[] items = new String[] { (GameCanvas.isSoundOn()) ? "声音已开" : "声音已关", speedText };
							// The row count is the item count plus one, the same sizing used for
							// the load menu.
							settingsMenu = new ChoiceMenu(screenWidth, values.length + 1,
															"设置", items, null,
															values, display);
							settingsMenu.setListener(this);
							settingsMenu.setButtons((byte) 0, (byte) 1);
							// Stays on the screen stack until onExit pops it.
							display.pushScreen(settingsMenu);
						}
						break;

					case 3:
						{
							final String story = "故事简介：\n一个个耳熟能详的名字，一段段家喻户晓的传说，一页页惊心动魄的故事，一团团阴暗盘杂的迷雾。" +
													"智取生辰纲、阮氏三兄弟、宋江配玉安、众侠立梁山、三打祝家庄。青山工作室2008年末新型SRPG角色扮演类大作----" +
													"《水浒群侠传》，将梁山一百单八将中的十五个经典角色一一编入队伍，群起相攻！怒打双王、智擒杨志、力战高衙内、" +
													"生剥高俅。痛哉？快哉！名著改编，，精心制作，一部风起云涌的传奇已经展现在您的面前。\n" +
													"操作说明：\n" +
													"- 左右软键：\n" +
													"  弹出/关闭游戏菜单\n" +
													"- 方向键和2,4,6,8数字键：\n" +
													"  移动人物/光标\n" +
													"- 确认键和数字5键\n" +
													"  交互/选定\n\n" +
													"游戏代理：\n" +
													"晨光软件\n" +
													"客服电话：\n" +
													"000-00000000";
							CommandChecker.show(story, 8, (byte) -1, (byte) 1, (byte) 0, display, true);
						}
						break;

					case 4:
						// The game quits only if the confirmation returns true.
						if (CommandChecker.show("你确定要退出游戏吗？", (byte) 0, (byte) 1, display, true) == true) {
							try {
							((GameMIDlet) display.getMIDlet()).quit();
							} catch (final Exception ex) {
								ex.printStackTrace();
							}
						}
						break;

					case 5:
						// Clears keys and buttons while the credits type out, then restores the
						// menu buttons.
						display.clearKeys();
						display.resetButtons();
						display.typeText("游戏策划：\n张三\n"
															+ "程序设计：\n李四\n"
															+ "美术设计：\n王五\n"
															+ "\u00A9 青山 2008\n", 60L);
						display.setButtons((byte) 0, (byte) -1);
						break;

				}
			}
			// Consumes the key so the same press is not handled again.
			display.clearKeys();
		}

		if (++blinkTick > 16) {
			blinkTick = 0;
		}
		this.paint(graphics);
	}

	public final void paint(final Graphics g) {
		final Graphics buffer = display.getBufferGraphics();
		// The display size is reread on every paint, and drawing goes to display.getBufferGraphics().
		DisplayController.screenWidth = display.getWidth();
		DisplayController.screenHeight = display.getHeight();
		this.screenWidth = DisplayController.screenWidth;
		this.screenHeight = DisplayController.screenHeight;

		buffer.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		if (copyright != null) {
			// Centred horizontally, one font height plus 2 pixels above the bottom.
			DisplayController.drawOutlinedString(copyright, this.screenWidth >> 1,
														this.screenHeight - DisplayController.fontHeight - 2,
														0xFFFFFF, 0x000000, Graphics.TOP | Graphics.HCENTER, buffer);
		}

		if (state == STATE_BLINKING) {
			if (blinkTick < 8) {
				// At three quarters of the height: with height 320 that is 160 + 80 = 240.
				DisplayController.drawOutlinedString("按任意键继续", this.screenWidth >> 1,
															(this.screenHeight >> 1) + (this.screenHeight >> 2),
															0xFFFFFF, 0x000000, Graphics.TOP | Graphics.HCENTER, buffer);
			}

		} else if (state == STATE_STABLE) {
			// Placed two and a half font heights above the bottom edge.
			DisplayController.drawOutlinedString(menuLabels[selectedIndex], this.screenWidth >> 1,
														this.screenHeight - 2 * DisplayController.fontHeight - DisplayController.halfFontHeight,
														0xFFFFFF, 0x000000, Graphics.TOP | Graphics.HCENTER, buffer);

			if (blinkTick < 8) {
				// Arrows flank the label: width 240 and labelWidth 64 give x = 88 - 16 = 72 on the
				// left and 152 + 4 = 156 on the right.
				iconLeft.paint(((this.screenWidth - labelWidth) >> 1) - 12 - 4,
									this.screenHeight - (DisplayController.fontHeight << 1) - DisplayController.halfFontHeight, buffer);
				iconRight.paint(((this.screenWidth + labelWidth) >> 1) + 4,
									this.screenHeight - (DisplayController.fontHeight << 1) - DisplayController.halfFontHeight, buffer);
			}

		}

	}

	/**
	 * Sound toggles, and speed cycles 0 to 1 to 2 and back to 0; the selected row's text is
	 * rewritten in place so the open menu shows the new setting.
	 */
	public final void onEnter(final ActionEvent event) {
		if (event == settingsMenu) {
			if (settingsMenu.getSelectedValue() == 0) {
				if (GameCanvas.isSoundOn()) {
					GameCanvas.setGlobalFlags((byte) 0);
					settingsMenu.setItemText("声音已关", settingsMenu.getSelectedIndex());
				} else {
					GameCanvas.setGlobalFlags((byte) 1);
					settingsMenu.setItemText("声音已开", settingsMenu.getSelectedIndex());
				}

			} else if (settingsMenu.getSelectedValue() == 1) {
				if (GameCanvas.getSpeedMode() == 0) {
					GameCanvas.setSpeedMode((byte) 1);
					settingsMenu.setItemText("移动速度-中", settingsMenu.getSelectedIndex());
				} else if (GameCanvas.getSpeedMode() == 1) {
					GameCanvas.setSpeedMode((byte) 2);
					settingsMenu.setItemText("移动速度-快", settingsMenu.getSelectedIndex());
				} else {
					GameCanvas.setSpeedMode((byte) 0);
					settingsMenu.setItemText("移动速度-慢", settingsMenu.getSelectedIndex());
				}
			}

			display.clearKeys();
		}
	}


	/**
	 * Drops the menu reference, pops it off the stack and restores the main menu buttons.
	 */
	public final void onExit(final ActionEvent event) {
		if (event == settingsMenu) {
			settingsMenu = null;
			display.popScreen();
			display.clearKeys();
			display.setButtons((byte) 0, (byte) -1);
		}
	}


	/**
	 * Ignored when checkIntegrityB returns true; otherwise it acts like a confirm.
	 */
	public final void onLeftSoftKey(final ActionEvent event) {
		if (GameCanvas.checkIntegrityB()) {
			return;
		}
		this.onEnter(event);
	}


	public final void onShown() {
		// Runs only after onHidden(), so repeated calls do nothing.
		if (!paused) {
			return;
		}

		graphics = display.getBufferGraphics();

		// Sound resumes only when bit 0 of globalData[0] is set.
		if ((GameCanvas.globalData[0] & 0x1) != 0) {
			SoundPlayer.resume();
		}

		paused = false;
	}


	/**
	 * Stops sound once and marks the screen paused so onShown can resume it.
	 */
	public final void onHidden() {
		if (paused) {
			return;
		}

		SoundPlayer.stop();

		paused = true;
	}

}
