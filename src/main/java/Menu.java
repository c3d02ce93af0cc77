/*
 * Draws and drives a scrolling vertical menu on a 128 by 160 screen. Entries live in items, each
 * with a six-int record in itemLayout: x, bottom y, width, height, chosen sub-item, and mode. Mode
 * 0 is a selectable text row, -1 an image list, and 1 a row the cursor skips. onKey moves cursorY
 * over rows and cursorX within list rows, scrolls so the row fits the band from 44 to 116, and
 * calls onSelect on fire. paint draws board, panel, the visible rows, the arrows, then header and
 * footer, always restoring the caller's clip.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Menu extends BaseScreen {
	/**
	 * Each entry is a FontText, or an Object[] of FontText or Image choices shown one at a time.
	 */
	protected Object[] items = new Object[0];
	protected int[] itemLayout = new int[0];

	protected int itemCount = 0;

	protected int totalHeight;

	static FontText arrowLeft;
	static FontText arrowRight;
	public static int arrowWidth;

	static {
		arrowLeft = new FontText("<");
		arrowWidth = arrowLeft.getWidth();
		arrowRight = new FontText(">");
	}

	protected BaseScreen[] nextScreens;

	/**
	 * One anchor for the whole menu; the last add call sets it.
	 */
	protected int itemAnchor;

	/**
	 * Added to each row's bottom y when drawing, so rows are stored relative to the menu top.
	 */
	int scrollY;

	static Image
		menuBackground,
		cursorsImage,
		boardImage;

	static int[] tileOffsets = new int[8];
	static int tileOffset;

	static {
		menuBackground = GameView.loadImage("menu_bg");
		cursorsImage = GameView.loadImage("menu_cursors");
		boardImage = GameView.loadImage("doska");
		for (int i = 0; i < tileOffsets.length; i++) {
			// Masking with 127 gives each board row a start between -127 and 0, and masking with
			// 31 gives the first row a y between -31 and 0.
			tileOffsets[i] = -(random.nextInt() & 127);
		}
		tileOffset = -(random.nextInt() & 31);
	}

	public Menu(GameView canvas) {
		super(canvas);
		header = new FontText(StringTable.strings[3]);
		footer = new FontText(StringTable.strings[13]);
	}

	public final void addTextItem(String text, int code) {
		if (code == 0) {
			itemAnchor = Graphics.HCENTER;
		} else {
			itemAnchor = Graphics.LEFT;
		}
		int n = itemCount;
		// Each item owns six ints, so item n starts at n * 6.
		int z = itemCount * 6;

		int w, h;
		growItemArrays();
		h = FontText.heightFor(0);
		totalHeight += h + 2;
		FontText f = new FontText(text);
		items[n] = f;
		w = f.getWidth();
		// Short menus are centred in the 72-pixel band; for example, three rows 12 high give
		// totalHeight 36 and scrollY 44 + 12 = 56.
		scrollY = 44 + Math.max(0, (72 - totalHeight) / 3);
		int x;
		if (code == 0) {
			x = 64;
		} else {
			x = 18;
		}
		itemLayout[z++] = x;
		itemLayout[z++] = totalHeight;
		itemLayout[z++] = w;
		itemLayout[z++] = h + 2;
		itemLayout[z++] = 0;
		// Here code goes to the mode slot, so code 1 makes the row unselectable; a code other than
		// 0 also left-aligns at x 18.
		itemLayout[z] = code;
		cursorY = 0;
	}

	public final void addItems(Object[] list, int code) {
		itemAnchor = Graphics.LEFT;
		int n = itemCount;
		int z = itemCount * 6;
		int w, h;
		growItemArrays();
		w = h = 0;

		// The list must be non-empty. Strings are replaced in the caller's own array by FontText,
		// so later draws reuse them.
		if (list[0] instanceof String || list[0] instanceof FontText) {
			for (int i = 0; i < list.length; i++) {
				FontText f = list[i] instanceof String ? new FontText(
					(String) list[i]
				) : (FontText) list[i];
				w = Math.max(w, f.getWidth());
				list[i] = f;
			}
			h = FontText.heightFor(0);
			itemLayout[z + 5] = 0;
		} else if (list[0] instanceof Image) {
			for (int i = 0; i < list.length; i++) {
				w = Math.max(w, ((Image) list[i]).getWidth());
			}
			h = 12;
			itemLayout[z + 5] = -1;
		}
		items[n] = list;
		itemLayout[z + 2] = w;
		itemLayout[z + 3] = h;

		// Reads the previous item's record at z - 6, so at least one item must come before a list.
		// If the list fits beside that item, it sits on the same row to its right; otherwise it
		// starts a new row at x 18 + arrowWidth + 2.
		if (w + itemLayout[z - 6 + 2] > 96 - arrowWidth - arrowWidth - 2) {
			totalHeight += h + 2;
			w = 18 + arrowWidth + 2;
		} else {
			w = 2 + arrowWidth + itemLayout[z - 6 + 2] + itemLayout[z - 6 + 0];
		}
		itemLayout[z] = w;
		itemLayout[z + 1] = totalHeight;
		// Here code is the starting sub-item, not the mode.
		itemLayout[z + 4] = code;
		scrollY = 44 + Math.max(0, (72 - totalHeight) / 3);
		cursorY = 0;
	}

	private final void growItemArrays() {
		// Grows in blocks of 8 whenever itemCount is a multiple of 8, including the first add from
		// empty arrays. itemCount rises only afterwards, so callers' n is the new slot.
		if ((itemCount & 7) == 0) {
			Object[] a = new Object[items.length + 8];
			System.arraycopy(items, 0, a, 0, items.length);
			int[] ilay = new int[(items.length * 6) + 6 * 8];
			System.arraycopy(itemLayout, 0, ilay, 0, (items.length * 6));
			items = a;
			itemLayout = ilay;
		}
		itemCount++;
	}

	public void reset() {
		super.reset();
		// Wraps the cursor into range and steps past mode-1 rows. This needs at least one item
		// that is not mode 1, or the loop never ends.
		cursorY %= itemCount;
		if (cursorY < 0) {
			cursorY += itemCount;
		}
		while (itemLayout[cursorY * 6 + 5] == 1) {
			cursorY++;
			cursorY %= itemCount;
			if (cursorY < 0) {
				cursorY += itemCount;
			}
		}
		cursorX = itemLayout[cursorY * 6 + 4];
	}

	public final void setNextScreens(BaseScreen[] nextScreens) {
		this.nextScreens = nextScreens;
	}

	public void onSelect(final int i) {
		fireKeyPressed = false;
		// A stateCode of -1 blocks switching; fire is cleared either way.
		if (stateCode != -1 && nextScreens != null) {
			if (i >= 0 && i < nextScreens.length) {
				if (nextScreens[i] != null) {
					canvas.setScreen(nextScreens[i]);
				}
			}
		}
	}

	public void paint(Graphics g) {
		int sy = g.getClipY();
		int sh = g.getClipHeight();
		int sx = g.getClipX();
		int sw = g.getClipWidth();

		drawBoard(g);
		drawMenuBackground(g);

		int n = itemCount;
		int currentY = cursorY;
		int cy = 0;
		int menuY = scrollY;
		int menuH = totalHeight;
		for (int i = 0; i < n; i++) {
			final int iX = itemLayout[i * 6];
			final int iY = itemLayout[i * 6 + 1] + menuY;
			final int iW = itemLayout[i * 6 + 2];
			final int iH = itemLayout[i * 6 + 3];
			final int iS = itemLayout[i * 6 + 4];
			final int iM = itemLayout[i * 6 + 5];
			// Rows are drawn only when their whole height lies between y 42 and 116.
			if (iY - iH >= 42 && iY <= 116) {
				drawItem(
					g,
					items[i],
					iX,
					iY,
					iW,
					iH,
					iS,
					iM,
					i == currentY,
					itemAnchor
				);
			}
		}

		drawArrows(
			g,
			currentY > 0 && !(currentY == 1 && itemLayout[5] == 1),
			currentY < n - 1,
			Math.min(menuH, 72)
		);

		paintHeaderFooter(g);
		g.setClip(sx, sy, sw, sh);
	}

	public static final void drawArrows(
		Graphics g,
		boolean showUp,
		boolean showDown,
		int height
	) {
		// Uses the same centring as scrollY. With height 72, the up arrow fills y 31 to 44 and the
		// down arrow fills 116 to 129.
		int y = 44 + (72 - height) / 3;
		int sy = g.getClipY();
		int sh = g.getClipHeight();
		int sx = g.getClipX();
		int sw = g.getClipWidth();
		if (showUp) {
			g.clipRect(
				54,
				y - 13,
				20,
				13
			);
			// The clip starts at x 54 and the image at 40, so the up arrow shows cursorsImage
			// columns 14 to 33, and the down arrow, drawn at 20, shows columns 34 to 53.
			g.drawImage(cursorsImage, 40, y, Graphics.BOTTOM | Graphics.LEFT);
			g.setClip(sx, sy, sw, sh);
		}
		y += height;
		if (showDown) {
			g.clipRect(
				54,
				y,
				20,
				13
			);
			g.drawImage(
				cursorsImage,
				20,
				y,
				Graphics.TOP | Graphics.LEFT
			);
			g.setClip(sx, sy, sw, sh);
		}
	}

	public static final void drawItem(
		Graphics g,
		Object item,
		int x,
		int y,
		int w,
		int h,
		int subItem,
		int subItemMode,
		boolean forCursor,
		int itemAnchor
	) {
		int sy = g.getClipY();
		int sh = g.getClipHeight();
		int sx = g.getClipX();
		int sw = g.getClipWidth();
		// Rows wholly above or below the clip are skipped before any clip change.
		if (y - h >= sy + sh || y <= sy) {
			return;
		}
		if (forCursor) {
			if (item instanceof FontText) {
				if (subItemMode == 0) {
					g.clipRect(
						x - 5 - (w / 2),
						y - 13 + 2,
						7,
						13
					);
					// The left mark shows cursorsImage columns 0 to 6 just left of the centred
					// text. The right mark is drawn 7 pixels further left than its clip, so it
					// shows columns 7 to 13.
					g.drawImage(
						cursorsImage,
						x - 5 - (w / 2),
						y + 2,
						Graphics.BOTTOM | Graphics.LEFT
					);
					g.setClip(sx, sy, sw, sh);

					g.clipRect(
						x + (w / 2) - 2,
						y - 13 + 2,
						7,
						13
					);
					g.drawImage(
						cursorsImage,
						x + (w / 2) - 7 - 2,
						y + 2,
						Graphics.BOTTOM | Graphics.LEFT
					);
					g.setClip(sx, sy, sw, sh);
					// After restoring, this also limits the clip to the 128 by 160 screen.
					g.clipRect(0, 0, 128, 160);
				}
			} else {
				g.setColor(0xE0B866);
				// The highlight box spans the text plus an arrow width and 2 pixels on each side.
				g.fillRect(
					x - arrowWidth - 2,
					y - h,
					w + 2 * arrowWidth + 2 + 2,
					h
				);
				if (subItem > 0) {
					arrowLeft.draw(
						g,
						x - arrowWidth,
						y,
						Graphics.BOTTOM | itemAnchor
					);
				}
				if (subItem < ((Object[]) item).length - 1) {
					arrowRight.draw(g, x + w, y, Graphics.BOTTOM | itemAnchor);
				}
			}
		}
		g.setClip(sx, sy, sw, sh);
		if (item instanceof FontText) {
			FontText fT = (FontText) item;
			fT.draw(g, x, y, Graphics.BOTTOM | itemAnchor);
		} else {
			Object i = null;
			int n;
			// Wraps the sub-item into the list length, so -1 picks the last choice.
			if ((n = subItem % ((Object[]) item).length) < 0) {
				n += ((Object[]) item).length;
			}
			i = ((Object[]) item)[n];
			if (i instanceof FontText) {
				FontText fT = (FontText) i;
				fT.draw(g, x, y, Graphics.BOTTOM | itemAnchor);
			} else if (i instanceof Image) {
				g.drawImage((Image) i, x, y, Graphics.BOTTOM | itemAnchor);
			}
		}
		g.setClip(sx, sy, sw, sh);
	}

	public static final void drawMenuBackground(Graphics g) {
		int sx = g.getClipX();
		int sy = g.getClipY();
		int sh = g.getClipHeight();
		int sw = g.getClipWidth();

		// The top strip copies the image's top-left 120 by 24 pixels. The bottom strip joins a
		// rotated copy on the left and an upright copy, shifted 140 pixels, on the right.
		g.clipRect(4, 20, 120, 24);
		g.drawImage(menuBackground, 4, 20, Graphics.TOP | Graphics.LEFT);
		g.setClip(sx, sy, sw, sh);

		g.clipRect(4, 116, 72, 24);
		g.drawRegion(
			menuBackground,
			0,
			0,
			menuBackground.getWidth(),
			menuBackground.getHeight(),
			Sprite.TRANS_ROT180,
			-140,
			116,
			Graphics.TOP | Graphics.LEFT
		);
		g.setClip(sx, sy, sw, sh);

		g.clipRect(76, 116, 48, 24);
		g.drawImage(
			menuBackground,
			-140,
			116,
			Graphics.TOP | Graphics.LEFT
		);
		g.setClip(sx, sy, sw, sh);

		// Four by three 24-pixel tiles at (16, 44) cover 96 by 72 pixels, the same band the rows
		// and scrollY use.
		drawTiles(g, menuBackground, 16, 44, 4, 3);
	}

	public static final void drawTiles(
		Graphics g,
		Image image,
		int x,
		int y,
		int tilesH,
		int tilesV
	) {
		if (image == null) {
			image = menuBackground;
		}
		int sx = g.getClipX();
		int sy = g.getClipY();
		int sh = g.getClipHeight();
		int sw = g.getClipWidth();
		for (int i = 0; i < tilesV; i++) {
			if (
				sy > y + (i + 1) * 24 || sy + sh < y + i * 24
			) {
				continue;
			}
			for (int j = 0; j < tilesH; j++) {
				if (
					sx > x + (j + 1) * 24 || sx + sw < x + j * 24
				) {
					continue;
				}
				// The clip is always 192 pixels right of the image origin, so every inner cell
				// shows the image patch at x 192 to 216, y 0 to 24.
				g.clipRect(x + j * 24, y + i * 24, 24, 24);
				g.drawImage(
					image,
					x + (j - 8) * 24,
					y + i * 24,
					Graphics.TOP | Graphics.LEFT
				);
				g.setClip(sx, sy, sw, sh);
			}
		}
		for (int i = 0; i < tilesV; i++) {
			// Row i's edge strips show image columns starting at (5 + i) * 24 on the left and 12
			// more on the right; for example, row 0 uses 120 and 132. Unlike inner cells, they are
			// not skipped when outside the clip.
			g.clipRect(x - 12, y + i * 24, 12, 24);
			g.drawImage(
				image,
				x - 12 - (5 + i) * 24,
				y + i * 24,
				Graphics.TOP | Graphics.LEFT
			);
			g.setClip(sx, sy, sw, sh);

			g.clipRect(x + tilesH * 24, y + i * 24, 12, 24);
			g.drawImage(
				image,
				x + tilesH * 24 - (5 + i) * 24 - 12,
				y + i * 24,
				Graphics.TOP | Graphics.LEFT
			);
			g.setClip(sx, sy, sw, sh);
		}
	}

	public static final void drawBoard(Graphics g) {
		int sx = g.getClipX();
		int sy = g.getClipY();
		int sh = g.getClipHeight();
		int sw = g.getClipWidth();
		// skip when the clip lies entirely inside the menu panel
		if (
			sx > 16 && sy > 32 && sx + sw < 112 && sy + sh < 128
		) {
			return;
		}
		for (int y = tileOffset; y < 160; y += 24) {
			if (sy > y + 24 || sy + sh < y) {
				continue;
			}
			for (
				int x = tileOffsets[(y - tileOffset) / 24]; x < 128; x += 96
			) {
				if (sx > x + 96 || sx + sw < x) {
					continue;
				}
				g.drawImage(
					boardImage,
					x,
					y,
					Graphics.TOP | Graphics.LEFT
				);
			}
		}
		g.setClip(sx, sy, sw, sh);
	}

	public final void refreshAndWait() {
		if (this.fireKeyPressed) this.fireKeyPressed = false;
		if (items[cursorY] instanceof Object[]) {
			Object[] s = (Object[]) items[cursorY];
			// Clamps the list choice into 0 to length - 1 and stores it in the record, so the
			// choice survives leaving the row.
			if (cursorX < 0) {
				cursorX = 0;
			}
			if (cursorX >= s.length) {
				cursorX = s.length - 1;
			}
			itemLayout[cursorY * 6 + 4] = cursorX;
		}
		repaintNow();
		waitWhilePending();
	}

	public final void onKey(final int keyCode, final int gameKey) {
		if (pending || stateCode == -1) {
			return;
		}

		int tempY = cursorY;

		// Repeats the same key while it lands on a mode-1 row, so up or down jumps over skipped
		// rows. An unhandled key returns with nothing changed.
		do {
			switch (keyCode) {
				case Canvas.KEY_NUM2:
					tempY--;
					break;
				case Canvas.KEY_NUM8:
					tempY++;
					break;
				case Canvas.KEY_NUM4:
					cursorX--;
					break;
				case Canvas.KEY_NUM6:
					cursorX++;
					break;
				case Canvas.KEY_NUM5:
					fireKeyPressed = true;
					break;
				default:
					switch (gameKey) {
						case Canvas.UP:
							tempY--;
							break;
						case Canvas.DOWN:
							tempY++;
							break;
						case Canvas.LEFT:
							cursorX--;
							break;
						case Canvas.RIGHT:
							cursorX++;
							break;
						case Canvas.FIRE:
							fireKeyPressed = true;
							break;
						default:
							return;
					}
					break;
			}
			if ((tempY %= itemCount) < 0) {
				tempY += itemCount;
			}
		} while (itemLayout[tempY * 6 + 5] == 1);

		if (totalHeight < 72) {
			scrollY = 44 + (72 - totalHeight) / 3;
		} else {
			// The first two rows pin the menu to the top. Otherwise the row is scrolled fully into
			// 44 to 116: a row bottom at 100 with scrollY 44 gives 144, so scrollY becomes 16.
			if (tempY < 2) {
				scrollY = 44;
			} else if (itemLayout[tempY * 6 + 1] + scrollY > 116) {
				scrollY = 116 - itemLayout[tempY * 6 + 1];
			} else if (
				itemLayout[tempY * 6 + 1] - itemLayout[tempY * 6 + 3] + scrollY < 44
			) {
				scrollY = 44 - (itemLayout[tempY * 6 + 1] - itemLayout[tempY * 6 + 3]);
			}
		}

		if (tempY != cursorY) {
			cursorY = tempY;
			// Entering a row restores its stored choice.
			cursorX = itemLayout[tempY * 6 + 4];
		}
		// Fire selects only mode-0 rows; on a list row it just repaints.
		if (fireKeyPressed && itemLayout[tempY * 6 + 5] == 0) {
			onSelect(tempY);
		} else {
			wakeUp();
		}
	}

	protected void onLeftKey() {
		if (pending || stateCode == -1) {
			return;
		}
		// The left soft key acts like selecting the highlighted item.
		onSelect(cursorY);
	}
}
