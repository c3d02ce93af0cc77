/*
 * Builds a vertical menu whose items are stored as objects plus six layout ints each, and draws it
 * over a randomly offset board, a framed background and a tiled panel inside a 128x128 area. An
 * item is either a single label, or a list of texts or images whose current choice is kept in its
 * layout slot 4. handleKey moves cursor and subCursor, steps over items of kind 1, keeps the
 * selected row between y 28 and 100 by adjusting scrollY, and calls select on fire, which switches
 * the view to targets[index]. Images and board offsets are static, set once for all menus.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemMenu
extends Screen {
    protected Object[] items = new Object[0];
    // six ints per item: x, y, width, height, selected sub-index, kind (1 = skipped)
    protected int[] itemLayout = new int[0];
    protected int itemCount = 0;
    /**
     * Running height of all rows. Each item stores this value just after its row is added, so its
     * y is its bottom edge relative to the list top.
     */
    protected int menuHeight;
    static Text arrowLeft = new Text("<");
    static Text arrowRight;
    public static int arrowWidth;
    protected Screen[] targets;
    /**
     * Single anchor for every item, overwritten by each addItem: 1 (HCENTER) for centred labels, 4
     * (LEFT) otherwise.
     */
    protected int itemAnchor;
    /**
     * Screen y of the list top; each item is drawn at its stored y plus this value.
     */
    int scrollY;
    static Image menuBg;
    static Image cursorImage;
    static Image boardImage;
    /**
     * tileOffsets holds the starting x of each board row, from 0 down to -127; tileStart is the
     * first row's y, from 0 down to -31.
     */
    static int[] tileOffsets;
    static int tileStart;

    static {
        arrowWidth = arrowLeft.width();
        arrowRight = new Text(">");
        menuBg = GameView.loadImage("menu_bg");
		cursorImage = GameView.loadImage("menu_cursors");
        boardImage = GameView.loadImage("doska");
        tileOffsets = new int[8];
        for (int i = 0; i < tileOffsets.length; ++i) {
            // & 127 keeps the low seven bits, so every offset lies between -127 and 0 whatever the
            // sign of the random int.
            ItemMenu.tileOffsets[i] = -(Screen.random.nextInt() & 127);
        }
        ItemMenu.tileStart = -(Screen.random.nextInt() & 31);
	}

    public ItemMenu(GameView gameView) {
        super(gameView);
        super.title = new Text(Strings.texts[3]);
        super.help = new Text(Strings.texts[13]);
    }

    /**
     * n is both the kind (0 selectable, 1 skipped by the cursor) and the layout: 0 centres the
     * label at x 64, and any other value places it at x 18. With a line height of 12, each row is
     * 14 high, so the first item's y is 14 and the second's is 28.
     */
    public final void addItem(String string, int n) {
        this.itemAnchor = n == 0 ? 1 : 4;
        int n2 = this.itemCount;
        int n3 = this.itemCount * 6;
        this.ensureCapacity();
        int n4 = Text.lineHeight((int)0);
        this.menuHeight += n4 + 2;
        Text text = new Text(string);
        this.items[n2] = text;
        int n5 = text.width();
        // Short lists are pushed down by a third of the unused 72 rows. A menuHeight of 28 gives
        // 28 + 44/3 = 42; from 72 up the list starts at 28.
        this.scrollY = 28 + Math.max(0, (72 - this.menuHeight) / 3);
        int n6 = this.menuHeight;
        int[] nArray = this.itemLayout;
        int n7 = n3++;
        int n8 = n == 0 ? 64 : 18;
        nArray[n7] = n8;
        this.itemLayout[n3++] = n6;
        this.itemLayout[n3++] = n5;
        this.itemLayout[n3++] = n4 + 2;
        // The pre-increment skips slot 4, leaving the stored choice at 0, and writes n into slot 5
        // as the kind.
        this.itemLayout[++n3] = n;
        this.cursor = 0;
    }

    /**
     * Reads the previous item's slots (n3 - 6), so it must follow another item. Strings in the
     * array are replaced in place by Text objects, and n becomes the initial choice.
     */
    public final void addItem(Object[] objectArray, int n) {
        this.itemAnchor = 4;
        int n2 = this.itemCount;
        int n3 = this.itemCount * 6;
        this.ensureCapacity();
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        if (objectArray[0] instanceof String || objectArray[0] instanceof Text) {
            for (int i = 0; i < objectArray.length; ++i) {
                Text text = objectArray[i] instanceof String ? new Text((String)objectArray[i]) : (Text)objectArray[i];
                n5 = Math.max(n5, text.width());
                objectArray[i] = text;
            }
            n6 = n5;
            n4 = Text.lineHeight((int)0);
            this.itemLayout[n3 + 5] = 0;
        } else if (objectArray[0] instanceof Image) {
            for (int i = 0; i < objectArray.length; ++i) {
                n5 = Math.max(n5, (int)((Image)objectArray[i]).getWidth());
            }
            n6 = n5;
            n4 = 12;
            // Image lists get kind -1, so the cursor can rest on them but handleKey never fires
            // select for them.
            this.itemLayout[n3 + 5] = -1;
        }
        this.items[n2] = objectArray;
        this.itemLayout[n3 + 2] = n6;
        this.itemLayout[n3 + 3] = n4;
        // By default the list sits on the previous item's row, to the right of that item's x plus
        // its width, with an arrow and a 2 px gap between them.
        int n8 = 2 + arrowWidth + this.itemLayout[n3 - 6 + 2] + this.itemLayout[n3 - 6 + 0];
        // Wraps to a new row when both widths don't fit. With arrowWidth 5, a 40 px label and a 50
        // px list give 90 > 84, so the list moves down one row to x 25.
        if (n6 + this.itemLayout[n3 - 6 + 2] > 96 - arrowWidth - arrowWidth - 2) {
            this.menuHeight += n4 + 2;
            n8 = 18 + arrowWidth + 2;
        }
        int n9 = this.menuHeight;
        this.itemLayout[n3] = n8;
        this.itemLayout[n3 + 1] = n9;
        this.itemLayout[n3 + 4] = n;
        this.scrollY = 28 + Math.max(0, (72 - this.menuHeight) / 3);
        this.cursor = 0;
    }

    /**
     * Grows both arrays by eight items whenever itemCount is a multiple of 8 (0, 8, 16…) before
     * counting the new item, so the caller's slot writes land inside the arrays.
     */
    private final void ensureCapacity() {
        if ((this.itemCount & 7) == 0) {
            Object[] objectArray = new Object[this.items.length + 8];
            System.arraycopy(this.items, 0, objectArray, 0, this.items.length);
            int[] nArray = new int[6 * this.items.length + 48];
            System.arraycopy(this.itemLayout, 0, nArray, 0, 6 * this.items.length);
            this.items = objectArray;
            this.itemLayout = nArray;
        }
        ++this.itemCount;
    }

    /**
     * Wraps the cursor into range, steps forward past skipped items, and restores subCursor from
     * that item's stored choice.
     */
    public void show() {
        super.show();
        this.cursor %= this.itemCount;
        if (this.cursor < 0) {
            this.cursor+=this.itemCount;
        }
        for (int i = this.itemLayout[6 * this.cursor + 5]; i == 1; i = this.itemLayout[6 * this.cursor + 5]) {
            this.cursor = (this.cursor + 1) % this.itemCount;
            if (this.cursor < 0) {
                this.cursor+=this.itemCount;
            }
        }
        this.subCursor = this.itemLayout[this.cursor * 6 + 4];
    }

    public final void setTargets(Screen[] screenArray) {
        this.targets = screenArray;
    }

    public void select(int n) {
        this.fire = false;
        // Switches only when focus is not -1 and a non-null target exists for that index.
        if (this.focus != -1 && this.targets != null && n >= 0 && n < this.targets.length && this.targets[n] != null) {
            super.view.setScreen(this.targets[n]);
        }
    }

    public void paintMenu(Graphics graphics) {
        int clipY = graphics.getClipY();
        int clipHeight = graphics.getClipHeight();
        int clipX = graphics.getClipX();
        int clipWidth = graphics.getClipWidth();
        ItemMenu.drawBoard(graphics);
        ItemMenu.drawFrame(graphics);
        int count = this.itemCount;
        int current = this.cursor;
        int top = this.scrollY;
        int height = this.menuHeight;
        for (int i = 0; i < count; ++i) {
            int x = this.itemLayout[6 * i];
            int y = this.itemLayout[6 * i + 1] + top;
            int w = this.itemLayout[6 * i + 2];
            int h = this.itemLayout[6 * i + 3];
            int choice = this.itemLayout[6 * i + 4];
            int kind = this.itemLayout[6 * i + 5];
            // Drawn only when the item's span from y - h to y lies within rows 26 to 100.
            if (y - h >= 26 && y <= 100) {
                ItemMenu.drawItem(graphics, this.items[i], x, y, w, h, kind, choice, i == current, this.itemAnchor);
            }
        }
        // The up arrow is hidden on the first item, and also on item 1 when item 0 (layout slot 5)
        // is skipped; the down arrow is hidden on the last item.
        ItemMenu.drawArrows(graphics, current > 0 && (current != 1 || this.itemLayout[5] != 1), current < count - 1, Math.min(height, 72));
        this.drawSoftKeys(graphics);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void drawArrows(Graphics graphics, boolean showUp, boolean showDown, int height) {
        // Same top as scrollY gets for lists shorter than 72 rows.
        int y = 28 + (72 - height) / 3;
        int clipY = graphics.getClipY();
        int clipHeight = graphics.getClipHeight();
        int clipX = graphics.getClipX();
        int clipWidth = graphics.getClipWidth();
        if (showUp) {
			// A 20x13 box at x 54 with the sheet's left edge at x 40 shows sheet columns 14 to 33
			// for the up arrow. The down arrow draws the sheet at x 20, which shows columns 34 to
			// 53.
			graphics.clipRect(54, y - 13, 20, 13);
			graphics.drawImage(cursorImage, 40, y, 36);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        if (showDown) {
			graphics.clipRect(54, y + height, 20, 13);
			graphics.drawImage(cursorImage, 20, y + height, 20);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public static final void drawItem(Graphics graphics, Object object, int x, int y, int w, int h, int kind, int choice, boolean forCursor, int anchor) {
        Text text;
        int index;
        int clipY = graphics.getClipY();
        int clipHeight = graphics.getClipHeight();
        int clipX = graphics.getClipX();
        int clipWidth = graphics.getClipWidth();
        // `y` is the item's bottom edge. Items wholly outside the clip are skipped.
        if (y - h >= clipY + clipHeight || y <= clipY) {
            return;
        }
        if (forCursor) {
            if (object instanceof Text) {
                if (kind == 0) {
					// Cursor pieces beside text centred at `x`. The left piece shows sheet columns
					// 0..6, the right piece columns 7..13.
					graphics.clipRect(x - 5 - w / 2, y - 13 + 2, 7, 13);
					graphics.drawImage(cursorImage, x - 5 - w / 2, y + 2, 36);
					graphics.setClip(clipX, clipY, clipWidth, clipHeight);
					graphics.clipRect(x + w / 2 - 2, y - 13 + 2, 7, 13);
					graphics.drawImage(cursorImage, x + w / 2 - 7 - 2, y + 2, 36);
					graphics.setClip(clipX, clipY, clipWidth, clipHeight);
					graphics.clipRect(0, 0, 128, 128);
                }
            } else {
                // The highlight bar for a selected list spans the item plus room for both arrows
                // and their gaps.
                graphics.setColor(14727270);
                graphics.fillRect(x - arrowWidth - 2, y - h, w + 2 * arrowWidth + 2 + 2, h);
                if (choice > 0) {
                    arrowLeft.draw(graphics, x - arrowWidth, y, anchor | 32);
                }
                // Arrows follow the raw choice, so each side appears only while there is a further
                // choice in that direction.
                if (choice < ((Object[])object).length - 1) {
                    arrowRight.draw(graphics, x + w, y, anchor | 32);
                }
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if (object instanceof Text) {
            Text text2 = (Text)object;
            text2.draw(graphics, x, y, anchor | 32);
        } else {
            Object[] objectArray = (Object[])object;
            // The choice is taken modulo the list length, and a negative remainder is shifted up,
            // so choice -1 on a three-entry list shows entry 2.
            if ((index = choice % objectArray.length) < 0) {
                index+=objectArray.length;
            }
            Object object2 = objectArray[index];
            if (object2 instanceof Text) {
                text = (Text)object2;
                text.draw(graphics, x, y, anchor | 32);
            } else if (object2 instanceof Image) {
                graphics.drawImage((Image)object2, x, y, anchor | 32);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void drawFrame(Graphics graphics) {
        int n3 = graphics.getClipX();
        int n4 = graphics.getClipY();
        int n5 = graphics.getClipHeight();
        int n6 = graphics.getClipWidth();
        graphics.clipRect(4, 4, 120, 24);
        graphics.drawImage(menuBg, 4, 4, 20);
        graphics.setClip(n3, n4, n6, n5);
        graphics.clipRect(4, 100, 72, 24);
        // Transform 3 is Sprite.TRANS_ROT180, so the bottom-left corner uses the background
        // rotated half a turn, while the bottom-right uses it unrotated.
        graphics.drawRegion(menuBg, 0, 0, menuBg.getWidth(), menuBg.getHeight(), 3, -140, 100, 20);
        graphics.setClip(n3, n4, n6, n5);
        graphics.clipRect(76, 100, 48, 24);
        graphics.drawImage(menuBg, -140, 100, 20);
        graphics.setClip(n3, n4, n6, n5);
        // Four columns by three rows of 24 px tiles cover x 16 to 112 and y 28 to 100, between the
        // top and bottom bands.
        ItemMenu.drawTiles(graphics, menuBg, 16, 28, 4, 3);
    }

    /**
     * n and n2 are the top-left corner, n3 the number of columns and n4 the number of rows of 24
     * px cells; a null image falls back to menuBg.
     */
    public static final void drawTiles(Graphics graphics, Image image, int n, int n2, int n3, int n4) {
        int n6;
        int n7;
        if (image == null) {
            image = ItemMenu.menuBg;
        }
        int n5 = graphics.getClipX();
        n6 = graphics.getClipY();
        n7 = graphics.getClipHeight();
        int n8 = graphics.getClipWidth();
        for (int i = 0; i < n4; ++i) {
            // Rows and cells lying wholly outside the current clip are skipped.
            if (n6 > n2 + 24 * (i + 1) || n6 + n7 < n2 + 24 * i) continue;

            for (int j = 0; j < n3; ++j) {
                if (n5 > n + 24 * (j + 1) || n5 + n8 < n + 24 * j) continue;

                graphics.clipRect(n + 24 * j, n2 + 24 * i, 24, 24);
                // Shifting the image 8 cells left of each cell means every cell shows the same
                // 24x24 block at image x 192, y 0.
                graphics.drawImage(image, n + 24 * (j - 8), n2 + 24 * i, 20);
                graphics.setClip(n5, n6, n8, n7);
            }
        }
        // The half-cells on each side are not clip-culled. Row i takes the left half of the 24 px
        // block 5 + i for the left edge and its right half for the right edge, so three rows use
        // blocks at x 120, 144 and 168.
        for (int i = 0; i < n4; ++i) {
            graphics.clipRect(n - 12, n2 + 24 * i, 12, 24);
            graphics.drawImage(image, n - 12 - (5 + i) * 24, n2 + 24 * i, 20);
            graphics.setClip(n5, n6, n8, n7);
            graphics.clipRect(n + n3 * 24, n2 + 24 * i, 12, 24);
            graphics.drawImage(image, n + n3 * 24 - (5 + i) * 24 - 12, n2 + 24 * i, 20);
            graphics.setClip(n5, n6, n8, n7);
        }
    }

    public static final void drawBoard(Graphics graphics) {
        int n = graphics.getClipX();
        int n2 = graphics.getClipY();
        int n3 = graphics.getClipHeight();
        int n4 = graphics.getClipWidth();
        // A clip lying wholly inside 16 to 112 on both axes is painted over by drawFrame, so the
        // board is skipped.
        if (n > 16 && n2 > 16 && n + n4 < 112 && n2 + n3 < 112) {
            return;
        }
        // Rows 24 px apart start at tileStart, giving at most seven rows, so the index into
        // tileOffsets stays between 0 and 6. Each row repeats the board image every 96 px from its
        // own offset.
        for (int i = ItemMenu.tileStart; i < 128; i += 24) {
            if (n2 > i + 24 || n2 + n3 < i) continue;
            for (int j = tileOffsets[(i - ItemMenu.tileStart) / 24]; j < 128; j += 96) {
                if (n > j + 96 || n + n4 < j) continue;
                graphics.drawImage(ItemMenu.boardImage, j, i, 20);
            }
        }
        graphics.setClip(n, n2, n4, n3);
    }

    /**
     * Clamps subCursor into the current list's range and saves it as that item's stored choice
     * before relayout.
     */
    public final void refresh() {
        if (this.fire) {
            this.fire = false;
        }
        if (this.items[this.cursor] instanceof Object[]) {
            Object[] objectArray = (Object[])this.items[this.cursor];
            if (this.subCursor < 0) {
                this.subCursor = 0;
            }
            if (this.subCursor >= objectArray.length) {
                this.subCursor = objectArray.length - 1;
            }
            this.itemLayout[6 * this.cursor + 4] = this.subCursor;
        }
        this.relayout();
        this.updateScroll();
    }

    /**
     * Left and right change subCursor without bounds; the value is clamped only when refresh runs.
     */
    public final void handleKey(int keyCode, int gameAction) {
        if (this.locked || this.focus == -1) {
            return;
        }
        int n = this.cursor;
        // the key action is repeated while the cursor rests on a skipped item
        do {
            switch (keyCode) {
                case Canvas.KEY_NUM2: {
                    --n;
                    break;
                }
                case Canvas.KEY_NUM8: {
                    ++n;
                    break;
                }
                case Canvas.KEY_NUM5: {
                    this.fire = true;
                    break;
                }
                case Canvas.KEY_NUM4: {
                    --this.subCursor;
                    break;
                }
                case Canvas.KEY_NUM6: {
                    ++this.subCursor;
                    break;
                }
                default: {
                    switch (gameAction) {
                        case Canvas.UP: {
                            --n;
                            break;
                        }
                        case Canvas.DOWN: {
                            ++n;
                            break;
                        }
                        case Canvas.FIRE: {
                            this.fire = true;
                            break;
                        }
                        case Canvas.LEFT: {
                            --this.subCursor;
                            break;
                        }
                        case Canvas.RIGHT: {
                            ++this.subCursor;
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
            // The cursor wraps at both ends, and the do-while repeats the same key until it lands
            // on an item whose kind is not 1.
            if ((n %= this.itemCount) < 0) {
                n+=this.itemCount;
            }
        } while (this.itemLayout[6 * n + 5] == 1);
        // Short lists keep a fixed top. Otherwise the first two items pin the top at 28, and other
        // items shift the list so their edges stay within 28 to 100. For example, a bottom of 98
        // with scrollY 28 gives 126 > 100, so scrollY becomes 2.
        if (this.menuHeight < 72) {
            this.scrollY = 28 + (72 - this.menuHeight) / 3;
        } else {
            if (n < 2) {
                this.scrollY = 28;
            } else if (this.itemLayout[6 * n + 1] + this.scrollY > 100) {
                this.scrollY = 100 - this.itemLayout[6 * n + 1];
            } else if (this.itemLayout[6 * n + 1] - this.itemLayout[6 * n + 3] + this.scrollY < 28) {
                this.scrollY = 28 - (this.itemLayout[6 * n + 1] - this.itemLayout[6 * n + 3]);
            }
        }
        // Moving to another item reloads subCursor from that item's stored choice.
        if (n != this.cursor) {
            this.cursor = n;
            this.subCursor = this.itemLayout[6 * n + 4];
        }
        // Fire selects only items of kind 0; every other handled key ends in a repaint.
        if (this.fire && this.itemLayout[6 * n + 5] == 0) {
            this.select(n);
            return;
        }
        this.repaint();
    }

    /**
     * The left soft key selects the current item without the kind check that fire uses.
     */
    protected void onLeftKey() {
        if (this.locked || this.focus == -1) {
            return;
        }
        this.select(this.cursor);
    }
}
