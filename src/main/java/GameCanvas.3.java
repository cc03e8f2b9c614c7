import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, Updatable, StageData, Constants, Drawable, InputListener {
	public AppMIDlet midlet;
	public long lastTick = 0L;
	public boolean running = true;
	public int screenWidth;
	public int screenHeight;
	public TileMap tileMap;
	public GameUtils imageLoader;
	public Dialog dialog2;
	public DamageNumbers damageNumbers;
	public HudFlash effects;
	public Button[] panels;
	public EntityList effectLayer;
	public Animator[] animators;
	public Menu dialog;
	public EffectManager effectManager;
	public Banner banner;
	public Scheduler messageBox;
	public boolean fadingIn;
	public boolean hasDialog;
	public boolean keyUpReleased;
	public boolean closing;
	public boolean dialogOpen;
	public boolean clearRequested;
	public int state;
	public int subState;
	public Image logoImage;
	public Image menuBackImage;
	public Image bgImage;
	public Image background;
	public Image arrowImage;
	public Image backImage;
	public Image[] frames;
	public Image[] icons;
	public Image cursorImage2;
	public Image[] buttonImages;
	public Image hpItemImage;
	public Image cursorImage;
	public Image[][] skillImages;
	public Image coverImage;
	public int menuScroll;
	public int menuIndex;
	public String[] menuItems = new String[]{"开始游戏", "更多游戏", "游戏帮助", "关于游戏", "退出游戏"};
	public int animTick3;
	public int barHeight;
	public boolean shaking;
	public int shakeX;
	public int shakeY;
	public boolean drawingLines;
	public Vector particles = new Vector();
	public boolean flashing;
	public int flashColor;
	public boolean flashActive;
	public String message;
	public int messageY;
	public int[][] playerStats;
	public String[][] infoTexts;
	public int[][] infoWidths;
	public int cursorRow;
	public int[][] counts;
	public int blinkColor;
	public boolean cutsceneDone;
	public int comboThreshold;
	public int maxCombo;
	public int bossCount;
	public int killThreshold;
	public int killCount;
	public int damageThreshold;
	public int maxDamage;
	public boolean hasBackground;
	public Actor[] heroes;
	public int[] entityOrder;
	public int actorCount;
	public Actor[] floaters;
	public Effect[] monsters;
	public int entityStart;
	public int playerIndex;
	public String[] creditLines;
	public int scrollOffset2;
	public int imageY;
	public int imageAreaH;
	public int imageH;
	public int loadStep;
	public int angle;
	public int difficulty;
	public String loadingMessage;
	public int progressColor;
	public Image exitImage;
	public boolean inGame;
	public int mapSpawnX;
	public int mapSpawnY;

	/**
	 * Indices outside heroes are ignored and leave entityStart unchanged.
	 */
	private void selectActor(int index) {
		if (index >= 0 && index < this.heroes.length) {
			this.entityStart = index;
		}
	}

	/**
	 * Until the game has started, only the splash is drawn. State 10 paints its notice over the
	 * normal screen and soft keys.
	 */
	protected void paint(Graphics graphics) {
		if (this.inGame) {
			this.paintScreen(graphics);
			this.paintSoftKeys(graphics);
			if (this.state == 10) {
				this.paintIllegal(graphics);
			}
		} else {
			this.paintSplash(graphics);
		}

	}

	protected void paintScreen(Graphics graphics) {
		switch (this.state) {
			case 1:
				this.paintTitle(graphics);
				break;
			case 2:
				this.paintMenu(graphics);
				break;
			case 3:
				this.paintGame(graphics);
				break;
			case 4:
				this.paintIntro(graphics);
				break;
			case 808:
				this.paintLoading(graphics);
				break;
			case 966:
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				if (this.exitImage != null) {
					// Java's shift binds looser than subtraction, so this centres the image:
					// (screenWidth - imageWidth) / 2. On a 240-wide screen with a 100-wide image,
					// x = 70.
					graphics.drawImage(this.exitImage, this.screenWidth - this.exitImage.getWidth() >> 1, this.screenHeight - this.exitImage.getHeight() >> 1, 0);
				}

				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(-1);
				graphics.drawString("退出", this.screenWidth - 44, this.screenHeight - 25, 0);
				graphics.drawString("确认", 2, this.screenHeight - 25, 0);
				break;
			case 9977:
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(-1);
				// The text is centred as if it were 80 pixels wide, not by measuring the string.
				// The same holds for the pause texts below.
				graphics.drawString("确认退出", this.screenWidth - 80 >> 1, this.screenHeight - 25 >> 1, 0);
				graphics.drawString("否", this.screenWidth - 22, this.screenHeight - 25, 0);
				graphics.drawString("是", 2, this.screenHeight - 25, 0);
				break;
			case 99988: {
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(-1);
				int textY = this.screenHeight - 20 >> 1;
				graphics.drawString("游戏暂停", this.screenWidth - 80 >> 1, textY, 0);
				graphics.drawString("中键返回", this.screenWidth - 80 >> 1, textY + 25, 0);
				break;
			}
			default:
				break;
		}

		// The overlays after the state switch (message, menu dialog, message box) are drawn in
		// every state. They stack in this order, with the message box on top.
		if (this.message != null) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			this.imageLoader.drawString(graphics, Updatable.font, this.message, 0, this.messageY, 2, 20);
		}

		if (this.dialog != null && !this.dialog.closed) {
			this.dialog.paint(graphics, this.arrowImage, this.screenWidth, this.screenHeight);
		}

		// State 4 of the message box means it is hidden, so it is skipped.
		if (this.messageBox != null && this.messageBox.state != 4) {
			this.messageBox.paint(graphics);
		}

	}

	public void paintTitle(Graphics graphics) {
		this.imageLoader.fillRect(graphics, 16777215, 0, 0, this.screenWidth, this.screenHeight);
		if (this.logoImage != null) {
			graphics.drawImage(this.logoImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
		}

	}

	public void paintMenu(Graphics graphics) {
		this.imageLoader.fillRect(graphics, 0, 0, 0, this.screenWidth, this.screenHeight);
		if (this.menuBackImage != null) {
			graphics.drawImage(this.menuBackImage, this.screenWidth >> 1, 0, 17);
		}

		switch (this.subState) {
			case 0:
				this.paintMenuItems(graphics);
				break;
			case 3:
			case 4:
			case 5:
				this.paintUnits(graphics);
				break;
			case 9:
				this.paintMenuItems(graphics);
				this.paintLetterbox(graphics);
				break;
			default:
				break;
		}

	}

	public void paintGame(Graphics graphics) {
		switch (this.subState) {
			case 0:
				this.paintWorld(graphics);
				break;
			case 1:
			case 3:
			case 6:
			case 11:
				this.paintWorld(graphics);
				this.paintUnits(graphics);
				break;
			case 2:
				this.paintWorld(graphics);
				this.paintUnits(graphics);
				break;
			case 7:
				this.paintWorld(graphics);
				this.paintHeroFrame(graphics);
				break;
			case 8:
				this.paintWorld(graphics);
				this.paintResults(graphics);
				break;
			case 9:
				this.paintWorld(graphics);
				this.paintLetterbox(graphics);
				break;
			case 10:
				this.paintWorld(graphics);
				this.paintUnitSelection(graphics);
				break;
			case 12:
				this.paintWorld(graphics);
				break;
			case 13:
			case 15:
			case 16:
				this.paintWorld(graphics);
				break;
			case 14:
				this.paintWorld(graphics);
				break;
			case 17:
				this.paintWorld(graphics);
				break;
			case 18:
				this.paintWorld(graphics);
				this.paintHud(graphics);
				break;
			default:
				break;
		}

	}

	public void paintIntro(Graphics graphics) {
		this.imageLoader.fillRect(graphics, 0, 0, 0, this.screenWidth, this.screenHeight);
		if (this.backImage != null) {
			graphics.setClip(0, this.imageY + (this.imageAreaH - this.imageH >> 1), this.screenWidth, this.imageH);
			graphics.drawImage(this.backImage, this.screenWidth >> 1, this.imageY, 17);
		}

		if (this.creditLines != null) {
			graphics.setClip(0, 23, this.screenWidth, this.screenHeight - 6 - 40);

			for (int line = 0; line < this.creditLines.length; ++line) {
				// Only credit lines whose top edge falls within the screen are drawn, with lines
				// spaced 20 pixels apart from scrollOffset2.
				if (this.scrollOffset2 + line * 20 >= 0 && this.scrollOffset2 + line * 20 <= this.screenHeight) {
					this.imageLoader.drawOutlinedString(graphics, Updatable.font, this.creditLines[line], 16777215, this.screenWidth >> 1, this.scrollOffset2 + line * 20, 17, 9044223);
				}
			}
		}

		if (!this.cutsceneDone) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			this.imageLoader.drawOutlinedString(graphics, Updatable.font, "跳过", 16777215, 3, this.screenHeight - 20 - 3, 20, 255);
		}

	}

	public void paintIllegal(Graphics graphics) {
		this.imageLoader.fillRect(graphics, 0, 0, 0, this.screenWidth, this.screenHeight);
		this.imageLoader.drawString(graphics, Updatable.font, "非法程序", 16777215, this.screenWidth >> 1, this.screenHeight >> 1, 17);
	}

	public void paintLoading(Graphics graphics) {
		// Only the values 1 and 2 draw anything here; any other value leaves the frame from the
		// previous paint.
		switch (this.difficulty) {
			case 1:
				this.imageLoader.fillRect(graphics, 16777215, 0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(65280);
				// The bar starts 50 pixels left of centre and grows one pixel per load step, so
				// 100 steps fill a 100-pixel bar centred on the screen.
				graphics.fillRect((this.screenWidth >> 1) - 50, (this.screenHeight >> 1) - 5, this.loadStep, 10);
				this.imageLoader.drawOutlinedText(graphics, this.loadStep + "%", 16777215, this.screenWidth - 10, this.screenHeight - 20, 40, 0);
				break;
			case 2:
				this.imageLoader.fillRect(graphics, 0, 0, 0, this.screenWidth, this.screenHeight);
				this.imageLoader.drawLoadingFrame(graphics, 5, 5, this.screenWidth - 10, this.screenHeight - 20 - 5, this.angle, 0, 0, this.progressColor);
				if (this.loadStep >= 100) {
					graphics.setColor(0, 0, this.progressColor);
				} else {
					graphics.setColor(255);
				}

				// This call replaces the colour chosen just above, so the message is always drawn
				// in colour 255.
				graphics.setColor(255);
				graphics.drawString(this.loadingMessage, this.screenWidth >> 1, this.screenHeight - 5, 33);
				break;
			default:
				break;
		}

	}

	protected void paintMenuItems(Graphics graphics) {
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		if (this.bgImage != null) {
			graphics.drawImage(this.bgImage, this.screenWidth >> 1, this.menuScroll, 33);
		}

		if (this.arrowImage != null) {
			int width = this.arrowImage.getWidth();
			int height = this.arrowImage.getHeight();
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.arrowImage, this.screenWidth - 10 - width - this.animTick3 / 5, this.screenHeight - height - 2, 20);
			this.imageLoader.drawRegion(graphics, this.arrowImage, 0, 0, width, height, 1, 10 + this.animTick3 / 5, this.screenHeight - height - 2, 20);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			// Menu entry 1 gets a red outline; the others get a black one. The two arrows drift
			// toward each other as animTick3 grows.
			if (this.menuIndex != 1) {
				this.imageLoader.drawOutlinedString(graphics, Updatable.font, this.menuItems[this.menuIndex], 16777215, this.screenWidth >> 1, this.screenHeight - 20, 17, 0);
			} else {
				this.imageLoader.drawOutlinedString(graphics, Updatable.font, this.menuItems[this.menuIndex], 16777215, this.screenWidth >> 1, this.screenHeight - 20, 17, 16711680);
			}
		}

	}

	protected void paintLetterbox(Graphics graphics) {
		this.imageLoader.fillRect(graphics, 0, 0, 0, this.screenWidth, this.barHeight);
		this.imageLoader.fillRect(graphics, 0, 0, this.screenHeight - this.barHeight, this.screenWidth, this.barHeight);
	}

	protected void paintWorld(Graphics graphics) {
		// The shake translation is applied before any world drawing and undone at the end of the
		// world layers. Everything in between moves with the shake, while the HUD bars drawn after
		// the undo stay still. Moving the undo would make the HUD shake or leave the translation
		// in place for the next frame.
		if (this.shaking) {
			graphics.translate(this.shakeX, this.shakeY);
		}

		this.imageLoader.fillRect(graphics, 0, 0, 0, this.screenWidth, this.screenHeight);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		if (this.hasBackground && this.frames[0] != null) {
			int tileWidth = this.frames[0].getWidth();
			int tileHeight = this.frames[0].getHeight();
			int startX = 0;
			int startY = 0;
			// the tiled background follows the map offset scaled down by these divisors
			if (this.mapSpawnX > 0) {
				startX = this.tileMap.offsetX / this.mapSpawnX;
			}

			if (this.mapSpawnY > 0) {
				startY = this.tileMap.offsetY / this.mapSpawnY;
			}

			// Tiles start from the scaled, possibly negative offset and step until they pass the
			// screen edge. The inner checks skip any tile lying wholly left of or above the
			// screen.
			for (int x = startX; x < this.screenWidth; x += tileWidth) {
				if (x + tileWidth >= 0) {
					for (int y = startY; y < this.screenHeight; y += tileHeight) {
						if (y + tileHeight >= 0) {
							this.imageLoader.drawRegion(graphics, this.frames[0], 0, 0, tileWidth, tileHeight, 0, x, y, 20);
						}
					}
				}
			}
		}

		this.tileMap.paint(graphics, 0, 0);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		if (this.monsters != null) {
			// only effects that overlap the screen are drawn
			for (int i = 0; i < this.monsters.length; ++i) {
				if (this.monsters[i].sprite.right() >= 0 && this.monsters[i].sprite.left() <= this.screenWidth && this.monsters[i].sprite.bottom() >= 0 && this.monsters[i].sprite.top() <= this.screenHeight) {
					this.monsters[i].paint(graphics);
				}
			}
		}

		// While lines are drawn, the screen is blanked over the map and effects already painted.
		// Each entry is {x, y, length} and draws a three-pixel band of colours 255, white, 255.
		if (this.drawingLines) {
			this.imageLoader.fillRect(graphics, 0, 0, 0, this.screenWidth, this.screenHeight);

			for (int i = 0; i < this.particles.size(); ++i) {
				int[] line = (int[]) this.particles.elementAt(i);
				graphics.setColor(255);
				graphics.drawLine(line[0], line[1], line[0] + line[2], line[1]);
				graphics.setColor(16777215);
				graphics.drawLine(line[0], line[1] + 1, line[0] + line[2], line[1] + 1);
				graphics.setColor(255);
				graphics.drawLine(line[0], line[1] + 2, line[0] + line[2], line[1] + 2);
			}
		}

		if (this.flashing || this.flashActive) {
			this.imageLoader.fillRect(graphics, this.flashColor, 0, 0, this.screenWidth, this.screenHeight);
		}

		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		if (this.floaters != null) {
			for (int i = 0; i < this.floaters.length; ++i) {
				this.floaters[i].paint(graphics);
			}
		}

		// entityOrder holds the draw order, so heroes are painted by index through it, not in
		// array order. Its first actorCount entries must be valid indices into heroes.
		for (int i = 0; i < this.actorCount; ++i) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			this.heroes[this.entityOrder[i]].paint(graphics);
		}

		if (this.effectLayer != null) {
			this.effectLayer.paint(graphics);
		}

		if (this.effects != null) {
			this.effects.paint(graphics, this.icons, this.tileMap.offsetX, this.tileMap.offsetY);
		}

		if (this.damageNumbers != null) {
			this.damageNumbers.paint(graphics, this.icons[0], this.cursorImage2);
		}

		if (this.effectManager != null) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			this.effectManager.paint(graphics);
		}

		if (this.shaking) {
			graphics.translate(-this.shakeX, -this.shakeY);
		}

		// These are fixed bars 99 pixels wide at y 6, 11 and 16. Fill width = 99 * current / max,
		// so hp 50 of 200 gives 24 pixels. A max of zero would throw an ArithmeticException, and a
		// current above max overdraws the frame.
		if (this.heroes != null && this.playerIndex < this.heroes.length) {
			this.imageLoader.drawFrame(graphics, this.icons[2], this.heroes[this.playerIndex].portraitFrame, 0, 4);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.setColor(11546688);
			graphics.drawRect(20, 5, 100, 4);
			graphics.drawRect(20, 10, 100, 4);
			graphics.drawRect(20, 15, 100, 4);
			graphics.setColor(65280);
			graphics.fillRect(21, 6, 99 * this.heroes[this.playerIndex].hp / this.heroes[this.playerIndex].maxHp, 3);
			graphics.setColor(255);
			graphics.fillRect(21, 11, 99 * this.heroes[this.playerIndex].mp / this.heroes[this.playerIndex].maxMp, 3);
			graphics.setColor(16776960);
			graphics.fillRect(21, 16, 99 * this.heroes[this.playerIndex].energy / this.heroes[this.playerIndex].maxEnergy, 3);
		}

		if (this.banner != null) {
			this.banner.paint(graphics);
		}

		if (this.hpItemImage != null) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.hpItemImage, 3, this.screenHeight - 3, 36);
			// The two counters sit in the bottom corners. The item count is left-anchored past the
			// item icon, and the second count is right-anchored before the cursor image.
			this.imageLoader.drawOutlinedString(graphics, Updatable.font, "x" + this.formatValue(this.counts[0][1]), 16777215, 3 + this.hpItemImage.getWidth() + 2, this.screenHeight - 3, 68, 16711680);
		}

		if (this.cursorImage != null) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.cursorImage, this.screenWidth - 3, this.screenHeight - 3, 40);
			this.imageLoader.drawOutlinedString(graphics, Updatable.font, this.formatValue(this.counts[1][1]) + "x", 16777215, this.screenWidth - 3 - this.cursorImage.getWidth() - 2, this.screenHeight - 3, 72, 255);
		}

		if (this.skillImages != null) {
			// Skill slots 3 and 4 of skillImages and playerStats map to cooldown index 0 and 1. A
			// slot is drawn only when its stat is positive, with the icons placed side by side and
			// ending at the screen centre.
			for (int i = 0; i < 2; ++i) {
				int slot = 3 + i;
				if (slot < this.skillImages.length && this.skillImages[slot] != null && this.skillImages[slot][0] != null && this.playerStats != null && slot < this.playerStats.length && this.playerStats[slot][0] > 0) {
					int width = this.skillImages[slot][0].getWidth();
					int height = this.skillImages[slot][0].getHeight();
					graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					graphics.drawImage(this.skillImages[slot][0], (this.screenWidth >> 1) - width + width * i, this.screenHeight - 3 - height, 20);
					if (this.heroes[this.playerIndex].cooldowns[i] > 0 && this.coverImage != null) {
						int maxCooldown = Constants.skillCooldowns[i];
						// The cover clip height shrinks as the cooldown runs down. With cooldown
						// 30 of 60 and a 40-pixel icon, the top 20 pixels are covered. The
						// skillCooldowns entry must not be zero.
						int coverHeight = this.heroes[this.playerIndex].cooldowns[i] * height / maxCooldown;
						graphics.setClip((this.screenWidth >> 1) - width + width * i, this.screenHeight - 3 - height, width, coverHeight);
						graphics.drawImage(this.coverImage, (this.screenWidth >> 1) - width + width * i, this.screenHeight - 3 - height, 20);
					}

					graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					this.imageLoader.drawString(graphics, Updatable.font, Constants.skillLabels[i], 16777215, (this.screenWidth >> 1) - (width >> 1) + width * i, this.screenHeight - 3, 65);
				}
			}
		}

	}

	protected void paintHeroFrame(Graphics graphics) {
		this.paintUnits(graphics);
		if (this.dialog2 != null) {
			this.dialog2.paint(graphics, 16777215, 255);
			if (this.buttonImages != null) {
				// The portrait waits until the first panel has finished growing to its target
				// width. Until then the method returns after drawing only the dialog text.
				if (this.panels[0].targetWidth != this.panels[0].width) {
					return;
				}

				int portrait = this.dialog2.portraits[this.dialog2.lineIndex][0];
				int side = this.dialog2.portraits[this.dialog2.lineIndex][1];
				// Portrait indices outside buttonImages, or pointing at empty slots, are ignored.
				// Side 1 anchors the portrait to the right edge and mirrors it; any other value
				// anchors it left, unmirrored.
				if (portrait >= 0 && portrait < this.buttonImages.length && this.buttonImages[portrait] != null) {
					int x = 0;
					int y = this.panels[0].anchorY;
					int anchor = 36;
					int transform = 0;
					// portraits on the right side are mirrored
					if (side == 1) {
						x = this.screenWidth;
						anchor = 40;
						transform = 2;
					}

					graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					graphics.drawRegion(this.buttonImages[portrait], 0, 0, this.buttonImages[portrait].getWidth(), this.buttonImages[portrait].getHeight(), transform, x, y, anchor);
				}
			}
		}

	}

	protected void paintResults(Graphics graphics) {
		this.paintUnits(graphics);
		this.drawSprites(graphics);
		// Result lines appear in a cascade. Each line is shown only when the previous score met
		// its threshold, and the whole block waits for the first panel to reach its full width.
		if (this.panels != null && this.panels[0] != null && this.panels[0].width == this.panels[0].targetWidth) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			this.imageLoader.drawOutlinedString(graphics, Updatable.font, "最大连击  " + this.maxCombo, 16777215, this.screenWidth >> 1, 30, 17, 0);
			if (this.maxCombo >= this.comboThreshold) {
				this.imageLoader.drawOutlinedString(graphics, Updatable.font, "最大伤害  " + this.maxDamage, 16777215, this.screenWidth >> 1, 90, 17, 0);
				if (this.maxDamage >= this.damageThreshold) {
					this.imageLoader.drawOutlinedString(graphics, Updatable.font, "消灭怪物  " + this.killCount + "/" + this.bossCount, 16777215, this.screenWidth >> 1, 150, 17, 0);
					if (this.killCount >= this.killThreshold) {
						this.imageLoader.drawOutlinedString(graphics, Updatable.font, "综合评定", 16777215, this.screenWidth >> 1, 210, 17, 0);
						// The return prompt appears only once animator 3 has reached its last
						// frame.
						if (this.animators != null && this.animators[3] != null && this.animators[3].frame == this.animators[3].lastFrame) {
							this.imageLoader.drawOutlinedString(graphics, Updatable.font, "确定键返回", 0, this.screenWidth >> 1, 270, 17, 16777215);
						}
					}
				}
			}
		}

	}

	protected void paintUnitSelection(Graphics graphics) {
		if (this.panels == null) {
			return;
		}

		this.paintUnits(graphics);
		if (this.panels != null) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

			for (int panelIndex = 0; panelIndex < this.panels.length; ++panelIndex) {
				// Panel 0 is not a selectable row: panel i corresponds to cursor row i - 1 and to
				// text row i - 1 in infoTexts and infoWidths.
				if (panelIndex - 1 == this.cursorRow && this.panels[panelIndex] != null) {
					graphics.setColor(this.blinkColor);
					graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					graphics.drawRect(this.panels[panelIndex].x - 2, this.panels[panelIndex].y - 2, this.panels[panelIndex].width + 3, this.panels[panelIndex].height + 3);
				}

				// Text is drawn only after the panel has reached its target height. It is clipped
				// to the padded inner box and shifted by the scroll offsets in infoWidths entries
				// 2 and 3.
				if (panelIndex - 1 >= 0 && this.panels[panelIndex] != null && this.panels[panelIndex].height == this.panels[panelIndex].targetHeight) {
					int textX = this.panels[panelIndex].x + this.panels[panelIndex].paddingX;
					int textY = this.panels[panelIndex].y + this.panels[panelIndex].paddingY;
					int innerWidth = this.panels[panelIndex].width - (this.panels[panelIndex].paddingX << 1);
					int innerHeight = this.panels[panelIndex].height - (this.panels[panelIndex].paddingY << 1);
					int innerX = textX;
					int innerY = textY;
					graphics.setClip(innerX, innerY, innerWidth, innerHeight);
					textX += 2;

					// Lines are 20 pixels apart. infoWidths per row holds content width and height
					// at 0 and 1, and scroll x and y at 2 and 3.
					for (int line = 0; line < this.infoTexts[panelIndex - 1].length; ++line) {
						this.drawText(graphics, this.icons[3], this.infoTexts[panelIndex - 1][line], Updatable.font, textX + this.infoWidths[panelIndex - 1][2], textY + 20 * line + this.infoWidths[panelIndex - 1][3], 16777215, 0, innerX, innerY, innerWidth, innerHeight);
					}

					// scroll arrows on the sides where the text runs past the panel
					if (panelIndex - 1 == this.cursorRow) {
						graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
						// A negative scroll offset means content is hidden above or to the left.
						// An arrow is drawn on each side where content extends past the inner box.
						// The arrows bob using animTick3 / 3.
						if (this.infoWidths[this.cursorRow][3] < 0) {
							int arrowX = innerX + (innerWidth >> 1);
							int arrowY = innerY + 5;
							this.imageLoader.fillTriangle(graphics, arrowX - 5, arrowY - this.animTick3 / 3, arrowX + 5, arrowY - this.animTick3 / 3, arrowX, arrowY - 7 - this.animTick3 / 3, 16776960);
						}

						if (this.infoWidths[this.cursorRow][3] + this.infoWidths[this.cursorRow][1] > 0 + this.panels[panelIndex].height - this.panels[panelIndex].paddingY * 2) {
							int arrowX = innerX + (innerWidth >> 1);
							int arrowY = innerY + innerHeight;
							this.imageLoader.fillTriangle(graphics, arrowX - 5, arrowY + this.animTick3 / 3, arrowX + 5, arrowY + this.animTick3 / 3, arrowX, arrowY + 7 + this.animTick3 / 3, 16776960);
						}

						if (this.infoWidths[this.cursorRow][2] < 0) {
							int arrowX = innerX;
							int arrowY = innerY + (innerHeight >> 1);
							this.imageLoader.fillTriangle(graphics, arrowX - this.animTick3 / 3, arrowY - 5, arrowX - this.animTick3 / 3, arrowY + 5, arrowX - 7 - this.animTick3 / 3, arrowY, 16776960);
						}

						if (this.infoWidths[this.cursorRow][2] + this.infoWidths[this.cursorRow][0] > 0 + this.panels[panelIndex].width - this.panels[panelIndex].paddingX * 2) {
							int arrowX = innerX + innerWidth;
							int arrowY = innerY + (innerHeight >> 1);
							this.imageLoader.fillTriangle(graphics, arrowX + this.animTick3 / 3, arrowY - 5, arrowX + this.animTick3 / 3, arrowY + 5, arrowX + 7 + this.animTick3 / 3, arrowY, 16776960);
						}
					}
				}
			}
		}

	}

	protected void paintHud(Graphics graphics) {
		this.paintUnits(graphics);
	}

	private void paintUnits(Graphics graphics) {
		if (this.panels == null) {
			return;
		}

		// This loop draws each panel and then its arrows. A selected panel gets a pointer at its
		// left side. Left and right option arrows show only when a previous or next option exists,
		// so no left arrow appears at index 0 and no right arrow at the last option.
		for (int index = 0; index < this.panels.length && this.panels != null; ++index) {
			if (this.panels[index] != null) {
				this.panels[index].paint(graphics);
				if (this.panels[index].selected && this.arrowImage != null) {
					graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					graphics.drawImage(this.arrowImage, this.panels[index].x - this.arrowImage.getWidth() - 3, this.panels[index].y + (this.panels[index].height >> 1), 6);
				}

				if (this.panels[index].optionIndex > 0 && this.arrowImage != null) {
					int width = this.arrowImage.getWidth();
					int height = this.arrowImage.getHeight();
					this.imageLoader.drawRegion(graphics, this.arrowImage, 0, 0, width, height, 1, this.panels[index].x + this.panels[index].paddingX - 3 - width + this.animTick3 / 5, this.panels[index].y + (this.panels[index].height - height >> 1), 20);
				}

				if (this.panels[index].options != null && this.panels[index].optionIndex < this.panels[index].options.length - 1 && this.arrowImage != null) {
					int height = this.arrowImage.getHeight();
					graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					graphics.drawImage(this.arrowImage, this.panels[index].x + this.panels[index].width - this.panels[index].paddingX + 3 - this.animTick3 / 5, this.panels[index].y + (this.panels[index].height - height >> 1), 20);
				}
			}
		}

	}
}
