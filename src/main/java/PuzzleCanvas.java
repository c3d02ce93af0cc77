/*
 * Runs a draughts game screen on a 128x160 display as a state machine. refreshAndWait advances one
 * step per call through setup (0), engine search (1), player input (2), move animation (3 for the
 * engine, 4 for the player), a scrolling message (5), game over (7) and an in-game menu (8), and
 * paint draws whatever stateCode selects. The board array mirrors the engine's squares, with bit 8
 * marking highlights. Each animated move is appended to recordBytes, so undoMove can unwind it and
 * countMatches can score it against a solution tree read by loadGame. setPending, stopScreen and
 * resume pause and restart the search through engine.abort.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class PuzzleCanvas extends BaseScreen {

	/**
	 * Copies of StringTable entries 15 to 28. Entries 0 and 1 are the game-over texts, 2 to 12 are
	 * chosen from makeMove error statuses, and 13 is the message title.
	 */
	String[] labels;
	/**
	 * Six image stems; reset picks two different indexes into it for the top and bottom avatars.
	 */
	static String[] pieceNames = { "ring", "truba", "trubka", "sabre", "pistol", "kompas" };
	Image upImage;
	Image downImage;
	/**
	 * Menu entries that refreshAndWait compares by identity: 0 undo, 1 restart, 2 save, 3 main
	 * menu.
	 */
	static FontText[] defaultItems = { new FontText(StringTable.strings[9]), new FontText(StringTable.strings[4]), new FontText(StringTable.strings[11]), new FontText(StringTable.strings[7]) };
	/**
	 * The entries shown in state 8, rebuilt by setState each time the menu opens; menuCount is how
	 * many are filled.
	 */
	FontText[] menuItems;
	int menuCount;
	static Image scrollImage;
	Image boardImage;
	Image tileImage;
	Image cursorImage;
	Image pieceImage;
	Image loseImage;
	Image clockImage;
	boolean blinkPhase;
	int upIndex;
	int downIndex;
	DraughtsEngine engine;
	boolean canUndo;
	/**
	 * 64 squares indexed col + 8 * row, holding engine piece bits plus bit 8 for a highlight. They
	 * are drawn mirrored: index 0 lands at the bottom-right square.
	 */
	int[] board;
	/**
	 * Squares of the move being entered or animated. When copyBestMove fills it, counting stops at
	 * the first zero entry.
	 */
	int[] selectedSquares;
	int selectedCount;
	/**
	 * Piece value of the moving checker. Bit 2 picks its colour, and paint also sets bit 1 once a
	 * crowning frame is shown, so the later frames use crowned sprites.
	 */
	int moveFlags;
	/**
	 * One entry per animation frame: x offset in the low byte and y offset from bit 8 up, both in
	 * unmirrored pixels from square 0.
	 */
	int[] pathCells;
	int pathIndex;
	/**
	 * Sprite frame for each pathCells entry, or the markers 0xffffff (end of a plain hop) and
	 * 0xfffffe (start of crowning frames).
	 */
	int[] pathShades;
	int pathLength;
	int[] whiteCapturedPieces;
	int[] blackCapturedPieces;
	int whiteCaptured;
	int blackCaptured;
	/**
	 * Captures of the current move, each as square << 4 | piece, filled by the engine when the
	 * path ends.
	 */
	int[] moveCaptures;
	int moveCaptureCount;
	/**
	 * Cycles 0 to 6 and picks the clock frame drawn during a search.
	 */
	int animFrame;
	long lastFrameTime;
	/**
	 * Move log. Each move takes n + 4 bytes: piece, n, the n squares, n again, capture count. A
	 * one-step move therefore uses 6 bytes, which is the size the checks in onRightKey and
	 * undoMove rely on.
	 */
	byte[] recordBytes;
	/**
	 * Original square of each captured piece, kept so undoMove can put it back.
	 */
	int[] whiteCapturedSquares;
	int[] blackCapturedSquares;
	int recordPos;
	/**
	 * Tree node as Object[]{byte[] moves} or Object[]{moves, Object[] children}; null when the
	 * loaded data had no tree.
	 */
	Object[] solutionTree;
	int solutionLength;
	/**
	 * State to return to after a message or the menu.
	 */
	int returnState;
	FontText messageItem;
	String message;
	int scrollPos;
	FontText[] scrollItems;
	/**
	 * Difficulty + 2. A limit above 2 sets canUndo, which also makes the engine play one side;
	 * otherwise both sides are entered by hand in turn.
	 */
	int moveLimit;
	boolean normalGame;
	boolean playerMovesFirst;
	boolean soundEnabled;
	boolean startsNewGame;
	GameMenu gameMenu;
	int savedCursorY;
	int savedCursorX;

	/**
	 * Sizes the buffers for 12 selected squares, 200 animation frames and 1200 log bytes. Images
	 * stay null until reset loads them, and the engine's cleared board is copied so board starts
	 * out consistent.
	 */
	public PuzzleCanvas(GameView canvas, GameMenu gameMenu) {
		super(canvas);
		labels = new String[14];
		for (int idx = 0; idx < labels.length; idx++)
			labels[idx] = StringTable.strings[idx + 15];

		upImage = null;
		downImage = null;
		boardImage = null;
		tileImage = null;
		cursorImage = null;
		pieceImage = null;
		loseImage = null;
		clockImage = null;
		blinkPhase = false;
		menuItems = new FontText[4];
		menuCount = 0;
		canUndo = true;
		board = new int[64];
		selectedSquares = new int[12];
		pathCells = new int[200];
		pathShades = new int[200];
		whiteCapturedPieces = new int[12];
		blackCapturedPieces = new int[12];
		moveCaptures = new int[12];
		recordBytes = new byte[1200];
		whiteCapturedSquares = new int[12];
		blackCapturedSquares = new int[12];
		messageItem = new FontText();
		message = "";
		scrollPos = -1;
		this.gameMenu = gameMenu;
		refreshSettings();
		engine = new DraughtsEngine(this);
		engine.clearBoard();
		engine.copyBoardTo(board);
	}

	public final void reset() {
		super.reset();
		// Masking to 24 bits keeps the value non-negative before the modulo.
		upIndex = (random.nextInt() & 0xffffff) % 6;
		downIndex = (random.nextInt() & 0xffffff) % 5;
		// ensure a different piece for the other side
		if ((downIndex += upIndex + 1) > 5)
			downIndex %= 6;

		upImage = GameView.loadImage("objects/" + pieceNames[upIndex] + "_up");
		downImage = GameView.loadImage("objects/" + pieceNames[downIndex] + "_down");
		boardImage = GameView.loadImage("bside");
		tileImage = GameView.loadImage("btile");
		cursorImage = GameView.loadImage("cursors");
		pieceImage = GameView.loadImage("piece");
		loseImage = GameView.loadImage("lose");
		clockImage = GameView.loadImage("clock");
		scrollImage = GameView.loadImage("svitok");
	}

	public final void refreshSettings() {
		normalGame = gameMenu.optionsScreen.isNormalGame();
		moveLimit = gameMenu.optionsScreen.getDifficulty() + 2;
		soundEnabled = gameMenu.optionsScreen.isMusicOn();
		playerMovesFirst = gameMenu.optionsScreen.isPlayerFirst();
	}

	/**
	 * Drops the images and the tree to free memory; reset must run again before painting, since
	 * paint and drawMenu use these images.
	 */
	public final void collectGarbage() {
		solutionTree = null;
		upImage = null;
		downImage = null;
		boardImage = null;
		tileImage = null;
		cursorImage = null;
		loseImage = null;
		clockImage = null;
		scrollImage = null;
		super.collectGarbage();
	}
	
	public final void startNewGame() {
		refreshSettings();
		// The engine moves first only when the player does not and canUndo is set; returnState
		// doubles as the initial state here.
		canUndo = moveLimit > 2;

		// The computer moves first only when the player does not and plays against it; the cursor
		// (cursorShown 1) shows only on the player's turn.
		returnState = !playerMovesFirst && canUndo ? 1 : 2;
		// Unlike refreshAndWait and loadGame, this passes null for the board, then copies the
		// engine's resulting board back into board.
		engine.startSearch(null, moveLimit, normalGame, playerMovesFirst);
		engine.copyBoardTo(board);
		cursorShown = returnState == 2 ? 1 : 0; 
		engine.abort = false;
		// Sets stateCode directly rather than through setState, so the next refreshAndWait runs
		// the setup case.
		stateCode = 0;
		resetCounters();
		solutionTree = null;
	}

	private void resetCounters() {
		cursorX = cursorY = 4;
		selectedCount = whiteCaptured = blackCaptured = moveCaptureCount = animFrame = recordPos = 0;
	}

	public final void setPending() {
		super.setPending();
		// Aborting makes findBestMove return, so the search loop in refreshAndWait can block until
		// the screen resumes.
		if (stateCode == 1)
			engine.abort = true;
	}

	public final void resume() {
		super.resume();
		if (stateCode == 1)
			engine.abort = false;
		// redrawRequested keeps a shown message waiting after a pause; fullRedraw repaints the
		// whole board on the next animation frame.
		fullRedraw = redrawRequested = true;
	}

	public final void stopScreen() {
		super.stopScreen();
		if (stateCode == 1)
			engine.abort = true;
	}

	public final void paint(Graphics g) {

		Image paintImage = null;
		int px = 0;
		int py = 0;
		int pieceOffset = 0;
		int x = cursorX;
		int y = cursorY;

		// DRAW BOARD
		if ((stateCode != 4 && stateCode != 3) || pathIndex >= pathLength || fullRedraw) {
			g.setClip(0, 0, 128, 160);
			drawBoard(g);
		}

		switch (stateCode) {

			case -1:
			case 0:
			case 1:
			case 2:
				// DRAW CLOCK WHILE SEARCHING
				if (stateCode == 1 && canUndo && moveLimit > DraughtsEngine.lookahead) {
					g.setClip(32, 0, 14, 20);
					g.drawImage(clockImage, 32 - 14 * animFrame, 0, Graphics.TOP | Graphics.LEFT);
				}

				break;

			// ANIMATE MOVE
			case 3:
			case 4:
			{
				if (pathIndex < pathLength) { // STILL NOT FINISHED
					// Mirrors the packed offset: 84 is 7 * 12, so an offset of 0 gives px 100, the
					// screen column of board column 0.
					px = 16 + (84 - (pathCells[pathIndex] & 0xff));
					py = 32 + (84 - (pathCells[pathIndex] >> 8));

					if (fullRedraw || pathIndex == 0) {
						g.setClip(0, 0, 128, 160);
						fullRedraw = false;
					} else {
						// The piece moves 4 pixels per frame, so a 22-pixel clip starting 4 pixels
						// back also covers where it was drawn on the previous frame.
						g.setClip(px - 4, py - 4, 22, 22);
					}
					drawBoard(g);
					g.setClip(px, py, 14, 14);

					// DRAW ANIMATING PIECE
					y = pathShades[pathIndex];
					// Colour bit 2 compared with playerMovesFirst picks frame block 0 or 15. Once
					// a shade of 5 or more appears, bit 1 in moveFlags shifts the rest of the
					// animation by 5 frames to the crowned sprites.
					if ((moveFlags & 2) != 0 == playerMovesFirst)
						pieceOffset = 0;
					else
						pieceOffset = 15;
					if (y >= 5)
						moveFlags |= 1;
					else if ((moveFlags & 1) != 0)
						pieceOffset += 5;
					g.drawImage(pieceImage, px - (pieceOffset + y) * 14, py,
							Graphics.TOP | Graphics.LEFT);
				} else { // DRAW CAPTURED PIECES
					// Frames since the path ended, 0 to 3, used as the fade frame of the captured
					// piece.
					y = pathIndex - pathLength;

					// DRAW CAPTURED ONTOP OF BOARD
					for (int idx = 0; idx < moveCaptureCount; idx++) {
						px = moveCaptures[idx] >> 4;
						px = 16 + 12 * (7 - (px & 7));
						py = moveCaptures[idx] >> 4;
						py = 32 + 12 * (7 - (py >> 3));
						g.setClip(px, py, 12, 12);
						g.drawImage(loseImage, px - 13 * y, py, Graphics.TOP | Graphics.LEFT);

						// DRAW CAPTURED IN SIDEBAR
						if ((moveFlags & 2) != 0) {
							// The first six sidebar slots run along one edge; from index 6 on they
							// stack away from slot 0. For example, index 6 gives row slot 1 at
							// column 0. The 3 - y frame runs the fade in reverse there.
							x = whiteCaptured + idx >= 6 ? 1 : 0;
							py = x != 0 ? 0 : whiteCaptured + idx;
							px = x != 0 ? whiteCaptured + idx - 5 : 0;
							g.setClip(py * 12, 160 - (px + 1) * 12, 13, 13);
							g.drawImage(loseImage, py * 12 - 13 * (3 - y), 160 - (px + 1) * 12,
									Graphics.TOP | Graphics.LEFT);
						} else {
							x = blackCaptured + idx >= 6 ? 1 : 0;
							py = x != 0 ? 0 : blackCaptured + idx;
							px = x != 0 ? blackCaptured + idx - 5 : 0;
							g.setClip(128 - (py + 1) * 12, px * 12, 13, 13);
							g.drawImage(loseImage, 128 - (py + 1) * 12 - 13 * (3 - y), px * 12,
									Graphics.TOP | Graphics.LEFT);
						}
					}
				}
				break;
			}

			case 5:
				// Clamps scrollPos so at most every line is drawn while the message is being
				// revealed.
				drawMenu(g, scrollItems, Math.min(scrollPos, scrollItems.length));
				break;

			case 7:
				Menu.drawMenuBackground(g);
				g.setColor(0);
				messageItem.draw(g, 64, 80, Graphics.VCENTER | Graphics.HCENTER);
				break;

			case 8: // MENU
			{
				Menu.drawMenuBackground(g);
				int lineHeight = FontText.heightFor(0);
				x = (lineHeight + 2) * menuCount;
				// Centres the item block by placing a third of the space left in 72 pixels above
				// it, below the title area.
				y = lineHeight + 20 + 24 + (72 - x) / 3;
				
				for (int idx = 0; idx < menuCount; idx++) {
					Menu.drawItem(g, menuItems[idx], 64, y, menuItems[idx].getWidth(), lineHeight,
							0, 0, idx == cursorY, 1);
					y += (lineHeight + 2);
				}

				Menu.drawArrows(g, cursorY > 0, cursorY < menuCount - 1, x);
				break;
			}

			default:
				break;
		}

		// FOOTER
		g.setClip(0, 0, 128, 160);
		paintHeaderFooter(g);
	}

	/**
	 * Saves the clip on entry and restores it at the end, because drawPiece and drawCursor change
	 * it.
	 */
	final void drawBoard(Graphics g) {
		int px = 0;
		int py = 0;
		int x = g.getClipX();
		int y = g.getClipY();
		int h = g.getClipHeight();
		int w = g.getClipWidth();

		// DRAW BACKGROUND
		Menu.drawBoard(g);
		g.drawImage(boardImage, 64, 32, Graphics.HCENTER | Graphics.BOTTOM);

		// DRAW BOARD FRAME
		g.drawRegion(boardImage, 0, 0, boardImage.getWidth(), boardImage.getHeight(),
				Sprite.TRANS_ROT180, 64, 128, Graphics.HCENTER | Graphics.TOP);
		g.drawRegion(boardImage, 0, 0, boardImage.getWidth(), boardImage.getHeight(),
				Sprite.TRANS_ROT270, 16, 80, Graphics.VCENTER | Graphics.RIGHT);
		g.drawRegion(boardImage, 0, 0, boardImage.getWidth(), boardImage.getHeight(),
				Sprite.TRANS_ROT90, 112, 80, Graphics.VCENTER | Graphics.LEFT);

		// Sixteen 24-pixel tiles form the 96-pixel board of 12-pixel squares.
		for (int i = 0; i < 16; i++)
			g.drawImage(tileImage, 16 + 24 * (i >> 2), 32 + 24 * (i & 3),
					Graphics.TOP | Graphics.LEFT);

		// RED FRAME AROUND THE BOARD
		if (!normalGame) {
			g.setColor(0x00ff0000);
			g.drawRect(15, 31, 97, 97);
			g.drawRect(14, 30, 99, 99);
		}

		// AVATARS
		g.drawImage(upImage, -2, -2, Graphics.TOP | Graphics.LEFT);
		g.drawImage(downImage, 130, 162, Graphics.BOTTOM | Graphics.RIGHT);

		// DRAW PIECES ON BOARD
		for (int row = 0; row < 8; row++)
			for (int col = 0; col < 8; col++)
				if (board[col + (8 * row)] > 0)
					drawPiece(g, board[col + (8 * row)],
							16 + 12 * (7 - col),
							32 + 12 * (7 - row));

		// DRAW CAPTURED PIECES IN SIDEBAR
		for (int idx = 0; idx < blackCaptured; idx++) {
			px = idx >= 6 ? 1 : 0;
			int slotX = px != 0 ? 0 : idx;
			int slotY = px != 0 ? idx - 5 : 0;
			
			drawPiece(g, blackCapturedPieces[idx], 
					128 - (slotX + 1) * 12, 
					slotY * 12);
		}

		for (int idx = 0; idx < whiteCaptured; idx++) {
			px = idx >= 6 ? 1 : 0;
			int slotX = px != 0 ? 0 : idx;
			int slotY = px != 0 ? idx - 5 : 0;
			
			drawPiece(g, whiteCapturedPieces[idx], 
					slotX * 12, 
					160 - (slotY + 1) * 12);
		}

		drawCursor(g);
		g.setClip(x, y, w, h); 
	}

	/**
	 * The frame index is counted back from 0: minus 15 when colour bit 2 is clear, minus 5 for bit
	 * 1, minus 4 for a highlight. The image is shifted left by 14 pixels per frame. For example,
	 * with playerMovesFirst set, value 10 becomes highlighted value 2 and frame 4, and value 5
	 * becomes frame 20.
	 */
	final void drawPiece(Graphics g, int p, int px, int py) {
		int x = g.getClipX();
		int y = g.getClipY();
		int h = g.getClipHeight();
		int w = g.getClipWidth();

		// skip pieces outside the clip
		if (x > px + 14 || y > py + 14 || x + w < px || y + h < py)
			return;

		boolean highlighted = (p & 8) != 0;
		if (highlighted)
			p ^= 8;
		int pieceOffset = 0;
		// When the player does not move first, XOR with 6 swaps colours 2 and 4 before choosing
		// frames.
		if (!playerMovesFirst)
			p ^= 6;

		if ((p & 2) == 0)
			pieceOffset -= 15;
		if ((p & 1) != 0)
			pieceOffset -= 5;
		if (highlighted)
			pieceOffset -= 4;
		// clipRect intersects with the caller's clip, and the pre-increment insets the 14-pixel
		// sprite by one pixel inside its square.
		g.clipRect(++px, ++py, 14, 14);
		g.drawImage(pieceImage, px + pieceOffset * 14, py, Graphics.TOP | Graphics.LEFT);
		g.setClip(x, y, w, h);
	}

	/**
	 * Cursor coordinates are in screen order, while board indices are mirrored, so path squares
	 * are converted with 7 minus each coordinate.
	 */
	final void drawCursor(Graphics g) {
		if (cursorShown == 0)
			return;

		int x = 16 + 12 * cursorX;
		int y = 32 + 12 * cursorY;

		// draw path to destination
		if (selectedCount > 0) {
			
			int iconOffset = 0;
			int px = 0;
			int py = 0;

			// HIGHLIGHT MOVE PATH
			for (int idx = 0; idx < selectedCount; idx++) {
				// The first selected square uses icon 1; later squares alternate between icons 2
				// and 3 on each repaint to blink. Each icon is 16 pixels wide.
				iconOffset = idx == 0 ? 1 : blinkPhase ? 2 : 3;
				iconOffset *= 16;

				px = 7 - (selectedSquares[idx] & 7);
				py = selectedSquares[idx] >> 3;
				py = 7 - py;
				px = 16 + px * 12 - 2;
				py = 32 + py * 12 - 2;

				g.setClip(px, py, 16, 16);
				g.drawImage(cursorImage, px - iconOffset, py, Graphics.TOP | Graphics.LEFT);
			}
		}

		// DRAW CURRENT SELECTION
		blinkPhase = !blinkPhase;
		g.setClip(x + 6, y + 6, 16, 16);
		g.drawImage(cursorImage, x + 6, y + 6, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Sums item heights plus 1 each and a 4-pixel margin; instanceof also skips null entries. It
	 * uses height / 24 + 1 tile rows centred on 160 pixels. For example, a height of 50 gives 3
	 * rows, top 44 and text starting at 55. scrollImage must already be loaded by reset.
	 */
	public static final void drawMenu(Graphics g, FontText[] menuItems, int itemCount) {
		int y = g.getClipY();
		int h = g.getClipHeight();
		int x = g.getClipX();
		int w = g.getClipWidth();

		int textHeight = 0;
		for (int idx = 0; idx < itemCount; idx++) {
			if (menuItems[idx] instanceof FontText) {
				textHeight += menuItems[idx].getHeight() + 1;
			}
		}
		textHeight += 4;
		int rows = textHeight / 24 + 1;
		int top = (160 - rows * 24) / 2;
		Menu.drawTiles(g, null, 28, top, 3, rows);
		int py = top + (rows * 24 - textHeight) / 2;
		for (int idx = 0; idx < itemCount; idx++) {
			py = HelpScreen.paintItem(g, menuItems[idx], py);
		}

		// SCROLL ENDS ABOVE AND BELOW THE TEXT
		g.setClip(14, top - 16, 100, 16);
		g.drawImage(scrollImage, 64, top, Graphics.HCENTER | Graphics.BOTTOM);
		// When the text fills 12 pixels or less of the last tile row, the lower scroll end moves
		// up by 12 pixels; a height of 50 leaves 2, so it moves.
		int bottomOffset = textHeight % 24 > 12 ? 0 : 12;
		g.setClip(14, top + rows * 24 - bottomOffset, 100, 16);
		g.drawRegion(scrollImage, 0, 0, scrollImage.getWidth(), scrollImage.getHeight(),
				Sprite.TRANS_MIRROR_ROT180, 64, top + rows * 24 - bottomOffset + 8,
				Graphics.HCENTER | Graphics.VCENTER);
		g.setClip(x, y, w, h);
	}

	public final void updateAnimation() {
		long t;

		if (pending) {
			waitWhilePending();
		}

		// UPDATE SEARCH CLOCK TIMER IF NECESSARY
		if ((t = System.currentTimeMillis()) - lastFrameTime > 200L) {
			lastFrameTime = t;
			animFrame++;
			animFrame %= 7;
			repaintNow();
		}
	}

	/**
	 * Runs one step of the state machine and may block in waitFor or waitWhilePending until input
	 * or a repaint.
	 */
	public final void refreshAndWait() {

		switch (stateCode) {
		
			case 0: // INITIALIZE BOARD
				setHeaderFooter(null, null);
				if (startsNewGame)
					startNewGame();
				// Restarts the engine from the current board, which loadGame may have filled while
				// startsNewGame was false.
				engine.startSearch(board, moveLimit, normalGame, playerMovesFirst);
				setState(!playerMovesFirst && canUndo ? 1 : 2);
				resetCounters();
				break;

			case 1: { // COMPUTE MOVE

				int r = 0;
				repaintNow();
				// While aborted, the loop yields. If the screen is still running and the menu is
				// not open, it clears abort and waits before searching again; otherwise it leaves
				// so the menu or stop can proceed.
				while (true) {
					// GIVE OTHERS A CHANCE TO RUN
					if (engine.abort)
						Thread.yield();
					else
						r = engine.findBestMove();

					// SEARCH INTERRUPTED
					if (engine.abort) {
						if (!stopped && stateCode != 8) { // WAIT UNTIL REACTIVATED
							engine.abort = false;
							waitWhilePending();
							continue;
						}
						break;
					}

					switch (r) {

						case 1: // MOVE FOUND
							setState(3);
							// Result 1 means a best move is ready. The piece on its first square
							// becomes moveFlags, and the squares are counted for the animation.
							engine.copyBestMove(selectedSquares);
							selectedCount = pathIndex = 0;
							moveFlags = board[selectedSquares[0]];
							while (selectedSquares[selectedCount] != 0)
								selectedCount++;
							break;

						case 5: // ENDGAME DETECTED
							messageItem.setText(labels[normalGame ? 0 : 1]);
							setState(7);
							if (soundEnabled)
								SoundManager.play(normalGame ? 2 : 3);
							engine.copyBoardTo(board);
							// After game over the engine switches side, and the board shown is the
							// engine's final position.
							engine.switchSide();
							break;

						default:
							break;
					}
					break;
				}
				break;
			}

			case 2: { // LET PLAYER MAKE MOVE
				// Converts the screen cursor to a mirrored board index. For example, cursor (0, 0)
				// gives 7 + 8 * 7 = 63.
				cursorX &= 7;
				cursorY &= 7;
				final int row = 7 - cursorX;
				final int col = 7 - cursorY;
				int rowcol = 0;

				// if PLAYER PRESSED FIRE
				if (this.fireKeyPressed) {
					this.fireKeyPressed = false;
					rowcol = row + (8 * col);
					int player;

					// SELECTING CHECKER OR DESTINATION
					if (((player = engine.board[rowcol]) & engine.colour) != 0) {
						selectedCount = 0;
						engine.moveCount = engine.moveBase = 0;
						engine.firstMove = true;
						engine.jumpMode = false;

						// REMOVE HIGHLIGHT SQUARES
						for (int i = 0; i < 64; i++)
							if ((board[i] & 8) != 0)
								board[i] ^= 8;
						engine.loadBoard(board);
					}

					// Status 1 completes the move and starts the player animation, 0 accepts
					// another square, and 2 to 11 show an error message. For 11 the label depends
					// on jumpMode.
					int moveStatus = engine.makeMove(rowcol);
					switch (moveStatus) {
						case 1: // MOVE COMPLETE
							selectedSquares[selectedCount++] = rowcol;
							markAttackedSquares(selectedSquares[selectedCount - 2], selectedSquares[selectedCount - 1] );
							repaintNow();
							setState(4);
							pathIndex = 0;
							break;

						case 0: // NORMAL
							selectedSquares[selectedCount++] = rowcol;
							if (selectedCount > 1) {
								markAttackedSquares(selectedSquares[selectedCount - 2], selectedSquares[selectedCount - 1] );
							} else {
								moveFlags = player;
							}
							break;

						// SHOW MESSAGE
						case 11:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
							messageItem.setText(labels[13]);
							message = labels[moveStatus == 11 ? engine.jumpMode ? 11 : 12 : moveStatus];
							returnState = stateCode;
							setState(5);
							if (soundEnabled)
								SoundManager.play(4);
							repaintNow();
							break;

						default:
							break;
					}
					break;
				}

				repaintNow();
				// With a path selected, the 100 ms wait keeps the blinking path animated;
				// otherwise it waits for input.
				if (selectedCount > 1)
					waitFor(100);
				else
					waitWhilePending();
				break;
			}
			
			// ANIMATE MOVE
			case 3: // COMPUTER MOVE
			case 4: // PLAYER MOVE
			{
				animateMove(stateCode == 4);
				break;
			}

			case 5: // MESSAGE DISPLAY
				// Reveals one more line per repaint. It then waits again whenever resume sets
				// redrawRequested, consumes the fire key and returns to the saved state.
				while (scrollPos < scrollItems.length) {
					repaintNow();
					scrollPos++;
				}
				repaintNow();
				do {
					redrawRequested = false;
					waitWhilePending();
				} while (redrawRequested);
				if (fireKeyPressed)
					fireKeyPressed = false;
				setState(returnState);
				break;

			case 7: // TELL PLAYER WHO WON
				repaintNow();
				waitWhilePending();
				break;

			case 8:
				// MENU
				repaintNow();
				// Java's % can be negative, so -1 with four items wraps to 3.
				cursorY %= menuCount;
				if (cursorY < 0)
					cursorY += menuCount;

				if (this.fireKeyPressed) { // PROCESS THE INPUT
					cursorShown = 1;
					fireKeyPressed = false;
					if (menuItems[cursorY] == defaultItems[0]) { // UNDO
						// With an engine opponent this passes false, which undoes the engine's
						// reply and the player's move; turn-based play undoes one move.
						undoMove(!canUndo);
						setState(2);
						cursorX = savedCursorX;
						cursorY = savedCursorY;
					} else if (menuItems[cursorY] == defaultItems[1]) { // RESTART
						startNewGame();
					} else if (menuItems[cursorY] == defaultItems[2]) { // SAVE
						String[] msg = saveGame(engine.packBoard());
						messageItem.setText(msg[0]);
						message = msg[1];
						setState(5);
						if (soundEnabled)
							SoundManager.play(6);
						// The save result is shown as a message with every line revealed at once.
						for (scrollPos = 0; scrollPos < scrollItems.length; scrollPos++) {
							repaintNow();
						}
						repaintNow();
					} else { // MAIN MENU
						canvas.setScreen(gameMenu);
					}
				} else { // DRAW MENU WHILE INPUT MISSING
					repaintNow();
					waitWhilePending();
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Builds both the log record and the animation path. Each hop takes 3 frames per column
	 * crossed, at 4 pixels each. Shades ramp up to 3, hold, then ramp down near the end: a
	 * two-square jump gives steps 6 and shades 0,1,2,3,1,0.
	 */
	private void recordMove() {
		int idx = 0;
		int f = 0;
		byte[] b = recordBytes;
		int[] s = selectedSquares;
		int[] c = pathCells;
		int[] m = pathShades;

		b[recordPos++] = (byte) moveFlags;
		int tab = recordPos++;
		b[recordPos++] = (byte) s[0]; // FIRST SQUARE
		for (; idx < selectedCount - 1; idx++) {
			int r2;
			int c2;
			int r1;
			int c1;

			c1 = s[idx] & 7;
			r1 = s[idx] >> 3;
			c2 = s[idx + 1];
			b[recordPos++] = (byte) c2; // DESTINATION SQUARE
			c2 &= 7;
			r2 = s[idx + 1] >> 3;

			int w = c2 > c1 ? 4 : -4;
			int h = r2 > r1 ? 4 : -4;
			int steps = 3 * Math.abs(c2 - c1);
			for (int f2 = 0; f2 < steps; f2++) {
				c[pathIndex + f2] = c1 * 12 + f2 * w + (r1 * 12 + f2 * h << 8);
				m[pathIndex + f2] = f2 < 4 ? f2 : f2 > steps - 5 ? steps - 1 - f2 : 3;
			}
			pathIndex += steps;

			// CROWNING ANIMATION ONLY ON THE FIRST REACH OF THE LAST ROW
			if (f != 0 ||
					(s[idx + 1] <= 55 || moveFlags != 2)
							&& (s[idx + 1] >= 8 || moveFlags != 4)) {
				c[pathIndex] = 0;
				m[pathIndex++] = 0xffffff;
			} else {
				c[pathIndex] = 0;
				m[pathIndex++] = 0xfffffe;
				// End square of the hop, where the crowning shades 0 to 3, then 11 down to 5, then
				// 3 to 0 are played in place.
				int end = c1 * 12 + steps * w + (r1 * 12 + steps * h << 8);
				for (int i = 0; i < 4; i++) {
					c[pathIndex] = end;
					m[pathIndex++] = i;
				}
				for (int i = 0; i < 7; i++) {
					c[pathIndex + i] = end;
					m[pathIndex + i] = 5 + (6 - i);
				}
				pathIndex += 7;
				for (int i = 3; i >= 0; i--) {
					c[pathIndex] = end;
					m[pathIndex++] = i;
				}
				f = 1;
			}
		}

		// The square count is written both after the move and into the reserved slot after the
		// piece byte, so undoMove can read the record backwards.
		b[recordPos++] = b[tab] = (byte) selectedCount;
		pathLength = pathIndex;
		pathIndex = 0;
		// Removes the piece from its start square so only the animated sprite shows it.
		board[s[0]] = 0;
	}

	/**
	 * Each call draws one frame 30 ms apart. Hop markers are skipped and play a sound. At
	 * pathLength the captures are collected; four fade frames follow; at pathLength + 4 the
	 * captures move to the sidebar, their count completes the log record, and the next state is
	 * chosen.
	 */
	private void animateMove(boolean playerMoved) {
		if (pathIndex == 0) {
			cursorShown = 0;
			recordMove();
		}

		repaintNow();
		waitFor(30);

		pathIndex++;
		int[] m = pathShades;
		int[] b = moveCaptures;
		if (pathIndex < pathLength && pathIndex > 0) // PAUSE BRIEFLY
		// BETWEEN MOVES
		{
			if (m[pathIndex] == 0xffffff) {
				if (soundEnabled)
					SoundManager.play(1);
				pathIndex++;
			} else if (m[pathIndex] == 0xfffffe) {
				if (soundEnabled)
					SoundManager.play(5);
				pathIndex++;
			}
		}

		if (pathIndex == pathLength) { // MOVE ANIMATION FINISHED
			// REMOVE CAPTURED PIECES
			if (playerMoved || !canUndo) {
				engine.copyBoardTo(board);
				moveCaptureCount = engine.drainMarked(b);
			} else {
				moveCaptureCount = engine.applyMoveAndCollect(b);
				engine.copyBoardTo(board);
			}

			if (moveCaptureCount > 0 && soundEnabled)
				SoundManager.play(6);

		} else if (pathIndex == pathLength + 4) { // CAPTURE ANIMATION FINISHED
			// DISPATCH PIECE TO CAPTURED
			selectedCount = 0;
			engine.copyBoardTo(board);

			if ((moveFlags & 2) != 0) {
				for (int idx = 0; idx < moveCaptureCount; idx++) {
					whiteCapturedSquares[whiteCaptured] = b[idx] >> 4;
					whiteCapturedPieces[whiteCaptured++] = b[idx] & 0xf;
				}
			} else {
				for (int idx = 0; idx < moveCaptureCount; idx++) {
					blackCapturedSquares[blackCaptured] = b[idx] >> 4;
					blackCapturedPieces[blackCaptured++] = b[idx] & 0xf;
				}
			}

			// record the capture count
			recordBytes[recordPos++] = (byte) moveCaptureCount;
			moveCaptureCount = 0;
			if (canUndo)
			{
				if (playerMoved) {
					setState(1); // COMPUTER MOVE NOW
				} else { // PLAYER MUST MOVE NEXT
					engine.scanForCaptures();

					// NO MOVES, PLAYER LOSES
					if (engine.moveCount == 0) {
						setState(7);
						messageItem.setText(labels[normalGame ? 1 : 0]);
						if (soundEnabled)
							SoundManager.play(!normalGame ? 2 : 3);
					} else {
						// PLACE CURSOR ON THE CHECKER THAT MUST CONTINUE
						if (engine.jumpMode) {
							int row = engine.startSquare;
							int col = row & 7;
							row >>= 3;
							cursorX = 7 - col;
							cursorY = 7 - row;
						}

						setState(2);
					}
				}
			} else // TURN BASED
			{
				engine.switchSide();
				engine.scanForCaptures();

				// NO MOVES, SIDE TO MOVE LOSES
				if (engine.moveCount == 0) {
					setState(7);
					// The side to move has lost; its colour and normalGame together select the
					// label and sound.
					int t = normalGame == (engine.colour == 2) ? 1 : 0;
					messageItem.setText(labels[t != 0 ? 1 : 0]);
					if (soundEnabled)
						SoundManager.play(t == 0 ? 2 : 3);
				} else {
					// PLACE CURSOR ON THE CHECKER THAT MUST CONTINUE
					if (engine.jumpMode) {
						int row = engine.startSquare;
						int col = row & 7;
						row >>= 3;
						cursorX = 7 - col;
						cursorY = 7 - row;
					}

					setState(2);
				}
			}
		}
		repaintNow();
	}

	/**
	 * A distance divisible by 9 steps along one diagonal, otherwise along the other. It walks from
	 * s1 up to but not including s2 and sets bit 8 on squares holding the other colour (colour ^ 6
	 * swaps bits 2 and 4). For example, 10 to 28 checks 10 and 19.
	 */
	private void markAttackedSquares(int s1, int s2) {
		int delta = s2 - s1;
		int forward = s2 > s1 ? 1 : 0;
		int i = delta % 9 == 0 ?
					(forward != 0 ? 9 : -9) :
					(forward != 0 ? 7 : -7);

		delta = engine.colour ^ 6;
		for (; s1 != s2; s1 += i)
			if ((board[s1] & delta) != 0) {
				board[s1] |= 8;
			}
	}

	/**
	 * Ignores keys while pending. Any key closes a message, and only the player's turn and the
	 * menu pass keys on.
	 */
	public final void onKey(int keyCode, int gameAction) {
		if (pending) {
			return;
		}

		if (stateCode == 5) {
			wakeUp();
		} else if (stateCode == 2 || stateCode == 8) {
			super.onKey(keyCode, gameAction);
		}
	}

	protected final void onLeftKey() {
		// Fall-through: during a search it aborts and opens the menu, other states open the menu,
		// a message ignores it, and inside the menu it acts as fire.
		switch (stateCode) {
			case 1:
				engine.abort = true;
				//$FALL-THROUGH$
			default:
				setState(8);
				//$FALL-THROUGH$
			case 5:
				break;
		
			case 8:
				this.fireKeyPressed = true;
				break;
		}
		wakeUp();
	}

	protected final void onRightKey() {
		if (footer == null)
			return;
		
		// In the menu this returns to the saved state and restarts the search if that state is 1.
		if (stateCode == 8) {
			setState(returnState);
			if (stateCode == 1)
				engine.abort = false;
			wakeUp();
			return;
		}

		// Scoring needs at least one full 6-byte record.
		if (recordPos < 6) {
			return;
		}
		
		int matched;
		String summary;
		if ((matched = countMatches(solutionTree, recordBytes, 0, recordPos)) < 0) {
			return;
		} else {
			summary = new StringBuffer()
					.append("\n").append(matched)
					.append(' ').append(StringTable.strings[37])
					.append(' ').append(solutionLength)
					.toString();
		}

		int sfxId;
		if (matched == 0) {
			messageItem.setText(StringTable.strings[29]);
			message = StringTable.strings[30];
			sfxId = 4;
		} else if (matched >= solutionLength) {
			messageItem.setText(StringTable.strings[33]);
			message = StringTable.strings[38];
			sfxId = 2;
		} else {
			// Counts log records, each recordBytes[pos + 1] + 4 bytes long, then subtracts the
			// matched ones to get the moves left.
			int h = 0;
			// count recorded moves
			for (int pos = 0; pos < recordPos;) {
				pos++;
				pos += recordBytes[pos] + 3;
				h++;
			}
			h -= matched;

			// remaining moves message
			String temp = null;
			int prefix = 0;
			int suffix = 0;
			if (h > 0) {
				switch (h % 10) {

					case 1:
						if (h == 1) {
							temp = StringTable.strings[66];
							break;
						}
						if (h == 11) {
							prefix = 67;
							suffix = 69;
						}
						break;

					case 2:
					case 3:
					case 4:
						if (h < 10) {
							temp = new StringBuffer()
									.append(StringTable.strings[67]).append(' ')
									.append(StringTable.strings[70 + h - 2]).append(' ')
									.append(StringTable.strings[68])
									.toString();
							break;
						}
						if (h < 20) {
							prefix = 67;
							suffix = 69;
							break;
						}
						prefix = 67;
						suffix = 68;
						break;

					default:
						prefix = 67;
						suffix = 69;
						break;
				}

				if (temp == null) {
					temp = new StringBuffer()
							.append(StringTable.strings[prefix]).append(' ')
							.append(h).append(' ')
							.append(StringTable.strings[suffix])
							.toString();
				}
			}

			int title;
			int text;
			// Splits matched moves into thirds of solutionLength; e.g. limit 6 and 3 matches give band
			// 1.
			switch (matched * 3 / solutionLength) {
				case 0:
					title = 31;
					text = 34;
					sfxId = 6;
					break;

				case 1:
					title = 32;
					text = 35;
					sfxId = 5;
					break;

				default:
					title = 33;
					text = 36;
					sfxId = 2;
					break;
					
			}

			messageItem.setText(StringTable.strings[title]);
			message = new StringBuffer().append(StringTable.strings[text]).append(summary).toString();
			if (temp != null)
				message = new StringBuffer().append(message).append(temp).toString();
		}

		setState(5);
		if (soundEnabled)
			SoundManager.play(sfxId);

		wakeUp();
	}

	// UNDO THE LAST MOVE, OR THE LAST TWO WHEN playerMoved IS FALSE
	public final void undoMove(boolean playerMoved) {
		// Needs two records when undoing two moves (more than 11 bytes), or one record in
		// turn-based play.
		if (recordPos > 11 || recordPos >= 6 && !canUndo) {
			// unmark selected
			selectedCount = 0;
			engine.moveCount = engine.moveBase = 0;
			engine.firstMove = true;
			engine.jumpMode = false;
			for (int i = 0; i < 64; i++)
				if ((board[i] & 8) != 0)
					board[i] ^= 8;

			byte moveAmount = 0;
			do { // UNPACK MOVE RECORDS BACKWARDS
				// Reads one record backwards: captures, count, last square, then jumps n + 1 bytes
				// back to the piece byte, with the first square two bytes later.
				moveAmount = recordBytes[--recordPos];
				byte squareCount = recordBytes[--recordPos];
				byte dest = recordBytes[--recordPos];
				recordPos -= squareCount + 1;
				byte piece = recordBytes[recordPos];
				byte start = recordBytes[recordPos + 2];

				// ORDER DEPENDENT
				board[dest] = 0;
				board[start] = piece;

				// RESTORE CAPTURED PIECES
				if (engine.colour == 4) {
					for (int i = moveAmount; i > 0; i--) {
						board[whiteCapturedSquares[whiteCaptured - 1]] = whiteCapturedPieces[whiteCaptured - 1];
						whiteCaptured--;
					}
				} else {
					for (int i = moveAmount; i > 0; i--) {
						board[blackCapturedSquares[blackCaptured - 1]] = blackCapturedPieces[blackCaptured - 1];
						blackCaptured--;
					}
				}

				engine.switchSide();
			} while (playerMoved = !playerMoved);
		}
		cursorShown = 1;

		// REMOVE HIGHLIGHTS AND RETURN CONTROL TO USER
		selectedCount = 0;
		// Resynchronises the engine with the restored board.
		engine.loadBoard(board);
	}

	/**
	 * Writes a timestamp label with writeUTF followed by the packed board and appends it as a
	 * "sav" record. On any exception it returns the error title and up to 20 characters of the
	 * message.
	 */
	final String[] saveGame(byte[] data) {
		String[] result = new String[2];
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			Calendar today;
			int day = (today = Calendar.getInstance()).get(Calendar.DAY_OF_MONTH);
			int month = today.get(Calendar.MONTH);
			int hour = today.get(Calendar.HOUR_OF_DAY);
			int minute = today.get(Calendar.MINUTE);
			int second = today.get(Calendar.SECOND);

			// populate array
			result[0] = StringTable.strings[62];
			result[1] = new StringBuffer()
					.append(hour)
					.append(minute > 9 ? ":" : ":0").append(minute)
					.append(second > 9 ? ":" : ":0").append(second)
					.append(' ').append(day)
					.append(' ').append(StringTable.strings[77 + month])
					.toString();

			out.writeUTF(result[1]);
			out.write(data);
			out.close();
			
			// STORE THE SAVE
			LevelMenu.appendRecord("sav", buffer.toByteArray());
		} catch (Exception e) {
			result[0] = errorTitle;
			result[1] = e.getMessage();

			if (result[1] != null && result[1].length() > 20)
				result[1] = result[1].substring(0, 20);
		}
		return result;
	}

	public final void loadGame(byte[] data) {
		int b1 = 0;
		int b2 = 0;
		int b3 = 0;
		int p;

		startsNewGame = false;
		// Bytes 0 to 11 are three little-endian 32-bit masks with one bit per playable square 1 to
		// 32. b1 gives 2, otherwise b2 gives 4, and b3 adds 1; a square set in b2 and b3 becomes
		// 5.
		for (p = 0; p < 4; p++) {
			b1 |= (data[p] & 255) << (p << 3);
			b2 |= (data[4 + p] & 255) << (p << 3);
			b3 |= (data[8 + p] & 255) << (p << 3);
		}

		// UNPACK THE 32 PLAYABLE SQUARES
		recordPos = 0;
		int bit = 1;
		for (p = 1; p < 33; p++) {
			int t = 0;
			if ((b1 & bit) != 0)
				t = 2;
			else if ((b2 & bit) != 0)
				t = 4;
			if ((b3 & bit) != 0)
				t |= 1;
			bit <<= 1;

			board[DraughtsEngine.toBoardIndex(p)] = t;
		}
		// Byte 12 holds the move limit in its top five bits and the mode in the low three; e.g.
		// 0x1A gives limit 3 and mode 2, which sets playerMovesFirst.
		int limit = (0xff & data[12]) >> 3;
		int mode = (0xff & data[12]) & 7;
		moveLimit = limit;
		playerMovesFirst = (mode == 2);
		// Byte 13 equal to 1 selects a normal game. The rest repeats startNewGame's setup with the
		// loaded board, and clearing startsNewGame keeps state 0 from resetting it.
		normalGame = data[13] == 1;
		canUndo = moveLimit > 2;

		returnState = !playerMovesFirst && canUndo ? 1 : 2;
		engine.startSearch(board, moveLimit, normalGame, playerMovesFirst);
		engine.copyBoardTo(board);
		cursorShown = returnState == 2 ? 1 : 0; 
		engine.abort = false;
		stateCode = 0;
		resetCounters();

		// Byte 14 holds the solution length, and a tree follows from byte 15 when present.
		if (data.length > 14) {
			solutionLength = data[14];
			solutionTree = readSolutionTree(data, 15);
		} else {
			solutionTree = null;
		}
	}

	/**
	 * A node at p is: a length byte, that many move bytes, a child count, then one 2-byte
	 * little-endian offset per child, relative to p.
	 */
	final Object[] readSolutionTree(byte[] data, int p) {
		Object[] result;
		byte[] moves = new byte[data[p]];
		System.arraycopy(data, p + 1, moves, 0, moves.length);

		byte childCount;
		if ((childCount = data[p + moves.length + 1]) > 0) {
			result = new Object[2];
			result[0] = moves;
			Object[] children = new Object[childCount];
			for (int idx = 0; idx < childCount; idx++) {
				children[idx] = readSolutionTree(data,
						p + ((0xff & data[p + moves.length + idx * 2 + 1 + 2]) << 8) + (data[p
								+ moves.length + idx * 2 + 1 + 1] & 0xff));
			}
			result[1] = children;
		} else {
			result = new Object[1];
			result[0] = moves;
		}
		return result;
	}

	/**
	 * Walks the node's move bytes against the log from record pos. A -1 entry matches any whole
	 * move, 0 ends an expected move, and other bytes must equal the played squares. Each completed
	 * move adds one. When the node's bytes run out, the children are scored from the next record,
	 * found by stepping back 2 bytes.
	 */
	final int countMatches(Object[] moves, byte[] history, int pos, int limit) {
		byte[] bytes = (byte[]) moves[0];
		int result = 0;

		// LOOK FOR NEXT MOVE NODE
		int nodePos = 0;
		int historyPos = pos + 1;
		// end is pos + n, so the record's last square is at end + 1 and its capture byte at end +
		// 3; the next record starts at end + 4.
		int end = pos + history[historyPos++];
		while (historyPos < limit && nodePos < bytes.length) {
			byte expected = bytes[nodePos];

			if (nodePos == 0 && expected == -1) {
				historyPos = 4 + end + 1;
				end += history[historyPos++] + 4;
				while (bytes[nodePos++] != 0)
					;
				nodePos += 2;
				result++;
				continue;
			}

			byte played = history[historyPos];

			if (expected == -1) {
				historyPos = 4 + end + 1;
				end += history[historyPos++] + 4;
				while (bytes[nodePos++] != 0)
					;
				result++;
				continue;
			}

			// DETERMINE END OF MOVE RECORDING
			boolean moveEnded = (historyPos == 2 + end);
			// A move must end in the log and in the node at the same time; otherwise matching
			// stops with the count so far.
			if (moveEnded != (bytes[nodePos] == 0)) {
				return result;
			} else if (moveEnded) {
				historyPos = 4 + end + 1;
				end += history[historyPos++] + 4;
				while (bytes[nodePos++] != 0)
					;
				result++;
				continue;
			}

			// INCORRECT MOVE
			if (played != expected) {
				return result;
			}

			nodePos++;
			historyPos++;
		}

		historyPos -= 2;
		if (moves.length > 1 && historyPos < limit) {
			Object[] children = (Object[]) moves[1];

			for (int i = 0; i < children.length; i++) {
				result += countMatches((Object[]) children[i], recordBytes, historyPos, limit);
			}

		}
		return result;
	}

	public final void setState(int state) {

		// Bookkeeping for the state being left: animation and play states force a full redraw and
		// are remembered, a message resets its scroll, and leaving the menu restores the cursor.
		switch (stateCode) { // SAVE PRE-STATE
			case 1:
			case 2:
			case 3:
			case 4:
				fullRedraw = true;
				//$FALL-THROUGH$
			case 7:
				returnState = stateCode;
				break;

			case 5:
				scrollPos = -1;
				break;
			case 8: // MENU
				cursorX = savedCursorX;
				cursorY = savedCursorY;
				break;
			default:
				break;
		}

		cursorShown = state == 2 ? 1 : 0; 
		String titleText = null;
		String footerText = null;
		switch (state) {

			case 2:
				// The footer that opens scoring only appears with a loaded tree and at least one
				// logged byte.
				footerText = solutionTree != null && recordPos > 0 ? StringTable.strings[57] : null;
				//$FALL-THROUGH$
			case 1:
			case 3:
			case 4:
			case 7:
				titleText = StringTable.strings[54];
				break;

			case 5:
				scrollPos = 0;
				buildScrollItems();
				titleText = StringTable.strings[13];
				break;

			case 8: // MENU
				menuCount = 0;
				// Undo and save are offered only when the menu opens from the player's turn with
				// something logged. The cursor is saved for restoring later.
				if (stateCode == 2 && recordPos > 0)
					menuItems[menuCount++] = defaultItems[0]; // UNDO
				menuItems[menuCount++] = defaultItems[1]; // RESTART

				// SAVING ONLY WHILE THE PLAYER IS TO MOVE
				if (stateCode == 2 && recordPos > 0) {
					menuItems[menuCount++] = defaultItems[2]; // save
				}
				menuItems[menuCount++] = defaultItems[3]; // EXIT
				savedCursorX = cursorX;
				savedCursorY = cursorY;
				cursorY = 0;
				titleText = StringTable.strings[3];
				footerText = StringTable.strings[13];
				returnState = stateCode;
				break;

			default:
				break;
		}
		stateCode = state;
		setHeaderFooter(titleText, footerText);
	}
	
	private void buildScrollItems() {
		FontText[] temp;
		// Item 0 is the title; the message is wrapped to 72 pixels, and a null message gives no
		// extra lines.
		FontText[] stringItems = new FontText[(temp = message == null ? new FontText[0] : HelpScreen.wrapText(message, 72)).length + 1];
		
		stringItems[0] = messageItem;
		System.arraycopy(temp, 0, stringItems, 1, temp.length);
		scrollItems = stringItems;
	}

	/**
	 * fullRedraw makes the next animation frame repaint the whole screen; redrawRequested is set
	 * by resume so a shown message keeps waiting.
	 */
	private boolean fullRedraw = false;
	private boolean redrawRequested = false;
	static final String errorTitle = StringTable.strings[56];
}
