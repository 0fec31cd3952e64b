/*
 * Runs picture-puzzle rounds. A randomly chosen image is cut into a 4x4 grid of tile sprites, and
 * the tiles are scattered over the screen. The player moves a cursor to pick tiles up and drop
 * them on a centred board, where each tile snaps to the cell it overlaps most. Each paint call
 * draws the screen, counts down the clock, acts on the input flags that pollKeys wrote at the end
 * of the previous paint, and counts the tiles within tolerance of their targets. A solved board or
 * an expired clock sets gameOver, after which paint shows the result and waits for a key.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AssetManager {
	/**
	 * Loaded on the first paint that draws the lives row and reused after that.
	 */
	private Image lifeIcon = null;
	/**
	 * paint draws lives+1 icons, so the starting value 2 shows three, and each retry after a
	 * failed board takes one.
	 */
	public short lives = 2;
	/**
	 * Goes up by one each time a solved board is followed by a new picture, and is added to
	 * GameCanvas.stars when the round ends.
	 */
	public short score = 0;
	/**
	 * Set while the solved screen is shown, so that key mask 131072 in pollKeys starts a new
	 * picture once and clears it again.
	 */
	private boolean pendingBonus = false;
	/**
	 * Written by pollKeys at the end of each paint and read by the next paint; 1 means active.
	 */
	public int leftHeld = 0, rightHeld = 0, upHeld = 0, downHeld = 0, fireHeld = 0;
	/**
	 * Last z value handed out; a pick increments it first, so the first picked tile gets 3, above
	 * the zOrder 1 that every new tile starts with.
	 */
	public int zCounter = 2;
	public Font font;
	/**
	 * Slot 0 is unused. sortTiles keeps slots 1..16 in ascending zOrder, so drawing in index order
	 * puts the last picked tile on top.
	 */
	public Sprite[] tiles = new Sprite[17]; // 1-16 の 16 枚
	public Sprite cursor = new Sprite(1); // カーソル
	/**
	 * Drawn instead of cursor while a tile is held. Every move of cursor is applied to this sprite
	 * too, so switching between the two never jumps.
	 */
	public Sprite cursorHeld = new Sprite(1);
	public int selectedIndex = 0; // 1-16。0 は未選択
	public int correctCount = 0;
	public int tolerance = 10; // 正解判定の許容誤差
	/**
	 * Set to 1 when all 16 tiles are correct and nothing is held; the game-over screen checks it
	 * together with correctCount.
	 */
	public int solvedFlag = 0;
	/**
	 * Topmost tile under the cursor while nothing is held, or 0 if there is none; it is drawn on a
	 * red backing.
	 */
	public int hoveredIndex = 0;
	/**
	 * Board-relative top-left of the cell that each slot's tile belongs in. sortTiles swaps these
	 * together with tiles, so index k always describes tiles[k].
	 */
	public int[] tileTargetX = new int[17];
	public int[] tileTargetY = new int[17];
	public int tileWidth, tileHeight; // セルサイズ
	public int boardX = 0, boardY = 0, boardWidth, boardHeight; // 盤面の位置とサイズ
	public long lastTickMillis; // 前回の秒更新時刻 ms
	public GameCanvas owner;
	/**
	 * randomInt(1, 5) picks one of five picture resources, /pz1.png to /pz5.png.
	 */
	public String imagePath = "/pz" + randomInt(1, 5) + ".png";
	/**
	 * seconds runs from 60 down to 1, and the value 60 is displayed as 00.
	 */
	public int minutes, seconds;
	public boolean gameOver = false;
	/**
	 * Cleared each time the round's score is handed to GameCanvas.stars.
	 */
	public boolean scoreAllowed = true;

	/**
	 * Builds the first board before the cursors and starts playback through the canvas's player
	 * last.
	 */
	public AssetManager(GameCanvas owner) {
		this.owner = owner;

		//リソースを読み込む
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		initBoard();
		cursor.loadFrame(1, "/cursor_hand.png");
		cursor.setRegion(1, 56, 0, 28, 32);
		// cursorHeld reuses the image that cursor loaded and only takes a different 28x32 region
		// of it.
		cursorHeld.setImage(cursor.getFrameImage());
		cursorHeld.setRegion(1, 28, 0, 28, 32);
		cursor.x = GameCanvas.cx_bb;
		cursor.y = GameCanvas.cy_bb;
		cursorHeld.x = GameCanvas.cx_bb;
		cursorHeld.y = GameCanvas.cy_bb;

		MlearningMidlet.canvas.mp.play(4);
	}

	/**　毎ラウンド初期化	 */
	private void initBoard() {

		// Also used for retries and for new pictures: it builds 16 fresh sprites from imagePath
		// and resets the clock and gameOver, but leaves lives, score and zCounter as they are.
		selectedIndex = 0;
		hoveredIndex = 0;
		// 配列を生成
		for (int k = 1; k <= 16; k++) {
			// A new Sprite in every slot drops the positions and zOrder left from the previous
			// board.
			tiles[k] = new Sprite(1);
		}

		//画像を読み込む
		tiles[1].loadFrame(1, imagePath);
		// Scatter ranges are written for a 240x320 screen and scaled by w_bb/240 and h_bb/320;
		// with w_bb 480, this x range becomes 280..440.
		tiles[1].x = randomInt(140 * GameCanvas.w_bb / 240, 220 * GameCanvas.w_bb / 240);
		tiles[1].y = randomInt(140 * GameCanvas.h_bb / 320, 280 * GameCanvas.h_bb / 320);

		// トリミング（４行４列の１６枚に分割）
		Image imageSrc = tiles[1].getFrameImage();
		// Integer division drops any remainder, so a picture 203 px wide gives 50 px cells and a
		// 200 px board.
		tileWidth = tiles[1].getFrameWidth() / 4;
		tileHeight = tiles[1].getFrameHeight() / 4;
		boardWidth = tileWidth * 4;
		boardHeight = tileHeight * 4;

		// 240x320 基準の座標を画面サイズに合わせて補正する
		// セルへの切り取り
		tiles[1].setRegion(1, 0 + tileWidth * 0, 0, tileWidth, tileHeight); boardX = (GameCanvas.w_bb >> 1) - (boardWidth >> 1); boardY = (GameCanvas.h_bb - 25 >> 1) - (boardHeight >> 1) + 25;
		// Tile k shows column (k-1)%4 and row (k-1)/4 of the shared image, and tile 1 holds the
		// loaded image itself. boardY centres the board in the height below a 25 px top strip:
		// with h_bb 320 and boardHeight 200 it is (295>>1) - 100 + 25 = 72.
		tiles[2].setImage(imageSrc); tiles[2].setRegion(1, 0 + tileWidth * 1, 0, tileWidth, tileHeight); tiles[2].x = randomInt(100 * GameCanvas.w_bb / 240, 220 * GameCanvas.w_bb / 240); tiles[2].y = randomInt(62 * GameCanvas.h_bb / 320, 300 * GameCanvas.h_bb / 320);
		tiles[3].setImage(imageSrc); tiles[3].setRegion(1, 0 + tileWidth * 2, 0, tileWidth, tileHeight); tiles[3].x = randomInt(0 * GameCanvas.w_bb / 240, 50 * GameCanvas.w_bb / 240); tiles[3].y = randomInt(86 * GameCanvas.h_bb / 320, 95 * GameCanvas.h_bb / 320);
		tiles[4].setImage(imageSrc); tiles[4].setRegion(1, 0 + tileWidth * 3, 0, tileWidth, tileHeight); tiles[4].x = randomInt(50 * GameCanvas.w_bb / 240, 90 * GameCanvas.w_bb / 240); tiles[4].y = randomInt(57 * GameCanvas.h_bb / 320, 92 * GameCanvas.h_bb / 320);
		tiles[5].setImage(imageSrc); tiles[5].setRegion(1, 0 + tileWidth * 0, 0 + tileHeight, tileWidth, tileHeight); tiles[5].x = randomInt(17 * GameCanvas.w_bb / 240, 67 * GameCanvas.w_bb / 240); tiles[5].y = randomInt(69 * GameCanvas.h_bb / 320, 290 * GameCanvas.h_bb / 320);
		tiles[6].setImage(imageSrc); tiles[6].setRegion(1, 0 + tileWidth * 1, 0 + tileHeight, tileWidth, tileHeight); tiles[6].x = randomInt(89 * GameCanvas.w_bb / 240, 152 * GameCanvas.w_bb / 240); tiles[6].y = randomInt(57 * GameCanvas.h_bb / 320, 145 * GameCanvas.h_bb / 320);
		tiles[7].setImage(imageSrc); tiles[7].setRegion(1, 0 + tileWidth * 2, 0 + tileHeight, tileWidth, tileHeight); tiles[7].x = randomInt(142 * GameCanvas.w_bb / 240, 210 * GameCanvas.w_bb / 240); tiles[7].y = randomInt(71 * GameCanvas.h_bb / 320, 78 * GameCanvas.h_bb / 320);
		tiles[8].setImage(imageSrc); tiles[8].setRegion(1, 0 + tileWidth * 3, 0 + tileHeight, tileWidth, tileHeight); tiles[8].x = randomInt(0 * GameCanvas.w_bb / 240, 23 * GameCanvas.w_bb / 240); tiles[8].y = randomInt(88 * GameCanvas.h_bb / 320, 180 * GameCanvas.h_bb / 320);
		tiles[9].setImage(imageSrc); tiles[9].setRegion(1, 0 + tileWidth * 0, 0 + tileHeight * 2, tileWidth, tileHeight); tiles[9].x = randomInt(4 * GameCanvas.w_bb / 240, 52 * GameCanvas.w_bb / 240); tiles[9].y = randomInt(55 * GameCanvas.h_bb / 320, 78 * GameCanvas.h_bb / 320);
		tiles[10].setImage(imageSrc); tiles[10].setRegion(1, 0 + tileWidth * 1, 0 + tileHeight * 2, tileWidth, tileHeight); tiles[10].x = randomInt(31 * GameCanvas.w_bb / 240, 90 * GameCanvas.w_bb / 240); tiles[10].y = randomInt(70 * GameCanvas.h_bb / 320, 167 * GameCanvas.h_bb / 320);
		tiles[11].setImage(imageSrc); tiles[11].setRegion(1, 0 + tileWidth * 2, 0 + tileHeight * 2, tileWidth, tileHeight); tiles[11].x = randomInt(31 * GameCanvas.w_bb / 240, 74 * GameCanvas.w_bb / 240); tiles[11].y = randomInt(140 * GameCanvas.h_bb / 320, 180 * GameCanvas.h_bb / 320);
		tiles[12].setImage(imageSrc); tiles[12].setRegion(1, 0 + tileWidth * 3, 0 + tileHeight * 2, tileWidth, tileHeight); tiles[12].x = randomInt(23 * GameCanvas.w_bb / 240, 98 * GameCanvas.w_bb / 240); tiles[12].y = randomInt(120 * GameCanvas.h_bb / 320, 300 * GameCanvas.h_bb / 320);
		tiles[13].setImage(imageSrc); tiles[13].setRegion(1, 0 + tileWidth * 0, 0 + tileHeight * 3, tileWidth, tileHeight); tiles[13].x = randomInt(47 * GameCanvas.w_bb / 240, 128 * GameCanvas.w_bb / 240); tiles[13].y = randomInt(75 * GameCanvas.h_bb / 320, 97 * GameCanvas.h_bb / 320);
		tiles[14].setImage(imageSrc); tiles[14].setRegion(1, 0 + tileWidth * 1, 0 + tileHeight * 3, tileWidth, tileHeight);tiles[14].x = randomInt(117 * GameCanvas.w_bb / 240, 220 * GameCanvas.w_bb / 240);tiles[14].y = randomInt(46 * GameCanvas.h_bb / 320, 78 * GameCanvas.h_bb / 320);
		tiles[15].setImage(imageSrc); tiles[15].setRegion(1, 0 + tileWidth * 2, 0 + tileHeight * 3, tileWidth, tileHeight); tiles[15].x = randomInt(42 * GameCanvas.w_bb / 240, 89 * GameCanvas.w_bb / 240); tiles[15].y = randomInt(50 * GameCanvas.h_bb / 320, 123 * GameCanvas.h_bb / 320);
		tiles[16].setImage(imageSrc); tiles[16].setRegion(1, 0 + tileWidth * 3, 0 + tileHeight * 3, tileWidth, tileHeight); tiles[16].x = randomInt(67 * GameCanvas.w_bb / 240, 215 * GameCanvas.w_bb / 240); tiles[16].y = randomInt(120 * GameCanvas.h_bb / 320, 295 * GameCanvas.h_bb / 320);

		// ターゲット座標
		tileTargetX[1] = 0; tileTargetY[1] = 0;	tileTargetX[2] = 0 + tileWidth * 1; tileTargetY[2] = 0;	tileTargetX[3] = 0 + tileWidth * 2; tileTargetY[3] = 0;	tileTargetX[4] = 0 + tileWidth * 3; tileTargetY[4] = 0;
		// Each target equals the offset of the tile's source region, so a tile is correct when its
		// place on the board matches where its pixels sit in the picture.
		tileTargetX[5] = 0; tileTargetY[5] = 0 + tileHeight; tileTargetX[6] = 0 + tileWidth * 1; tileTargetY[6] = 0 + tileHeight; tileTargetX[7] = 0 + tileWidth * 2; tileTargetY[7] = 0 + tileHeight; tileTargetX[8] = 0 + tileWidth * 3; tileTargetY[8] = 0 + tileHeight;
		tileTargetX[9] = 0; tileTargetY[9] = 0 + tileHeight * 2; tileTargetX[10] = 0 + tileWidth * 1; tileTargetY[10] = 0 + tileHeight * 2; tileTargetX[11] = 0 + tileWidth * 2; tileTargetY[11] = 0 + tileHeight * 2;tileTargetX[12] = 0 + tileWidth * 3; tileTargetY[12] = 0 + tileHeight * 2;
		tileTargetX[13] = 0; tileTargetY[13] = 0 + tileHeight * 3; tileTargetX[14] = 0 + tileWidth * 1; tileTargetY[14] = 0 + tileHeight * 3; tileTargetX[15] = 0 + tileWidth * 2; tileTargetY[15] = 0 + tileHeight * 3; tileTargetX[16] = 0 + tileWidth * 3; tileTargetY[16] = 0 + tileHeight * 3;

		// Restarts the one-second reference, so time spent on the previous screen is not charged
		// to the new board.
		lastTickMillis = System.currentTimeMillis();
		// difficulty 0 and 1 get 6 minutes, and other values fall to 4.
		if (GameCanvas.difficulty != 0 && GameCanvas.difficulty != 1) {
			if (GameCanvas.difficulty == 1) {
				minutes = 5;
			} else {
				minutes = 4;
			}
		} else {
			minutes = 6;
		}
		// Starting at 60 makes the first tick borrow a minute at once. A 6-minute board shows
		// 6:00, then 5:59, and it ends on the tick after 0:00, about minutes*60+1 seconds in all.
		seconds = 60;
		gameOver = false;

	}

	/**
	 * Disposes each tile and empties slots 1..16. paint must not reach these slots until initBoard
	 * refills them, which pollKeys does right after this call.
	 */
	private void releaseTiles() {
		for (int m = 1; m <= 16; m++) {
			tiles[m].dispose();
			tiles[m] = null;
		}
		tiles[0] = null;
	}
	/** Frees the running round's tiles. */
	public static void release() {
		// Works on whatever instance GameCanvas.puzzleRound holds.
		GameCanvas.puzzleRound.releaseTiles();
	}

	/**
	 * Bubble sort of slots 1..16 by ascending zOrder, with equal values never swapped. A pick
	 * gives one tile the highest zOrder while the rest are already ordered, so the first pass
	 * carries that tile to slot 16, and selectedIndex follows it one step per swap.
	 */
	private void sortTiles() {
		for (int i = 1; i < 17; ++i) {
			for (int j = 1; j < 17 - i; ++j) {
				if (tiles[j].zOrder > tiles[j + 1].zOrder) {
					Sprite tmp = tiles[j];
					int tmpX = tileTargetX[j];
					int tmpY = tileTargetY[j];
					tiles[j] = tiles[j + 1];
					tiles[j + 1] = tmp;
					tileTargetX[j] = tileTargetX[j + 1];
					tileTargetX[j + 1] = tmpX;
					tileTargetY[j] = tileTargetY[j + 1];
					tileTargetY[j + 1] = tmpY;
					if(selectedIndex == j){
						selectedIndex = j + 1;
					}
				}
			}
		}
	}

	/**
	 * Each cell is filled and outlined within its own tileWidth x tileHeight square, so neighbours
	 * share no pixels. The yellow frame lies one pixel outside the board on every side.
	 */
	private void drawBoard(Graphics g) {
		g.setColor(0x000000);
		int cx = boardX, cy = boardY;
		for (int r = 0; r < 4; r++) {
			for (int c2 = 0; c2 < 4; c2++) {
				g.setColor(0xd5d5d5);
				// 塗り
				g.fillRect(cx, cy, tileWidth - 1, tileHeight - 1);
				// 線
				g.setColor(0x000000);
				g.drawRect(cx, cy, tileWidth - 1, tileHeight - 1);
				cx += tileWidth;
			}
			cx = boardX;
			cy += tileHeight;
		}
		// 外枠
		g.setColor(0xffff00);
		g.drawRect(boardX - 1, boardY - 1, boardWidth + 1, boardHeight + 1);
	}
	public static void stopMusic() {
		MlearningMidlet.canvas.mp.requestStop();
	}

	/**
	 * Order matters here. The clock and the cursor use the flags from the last poll, correctness
	 * is counted before drawing so that a solving drop ends the board in the same frame, and
	 * pollKeys runs last.
	 */
	public final void paint(Graphics g) {

		g.setFont(font);

		GameCanvas.drawBackground(g);

		//--------------------------------------------------------------------
		// PROCESSING
		//--------------------------------------------------------------------

		if (gameOver) {

			// A board that ends with solvedFlag set and all 16 tiles correct shows text 30 and
			// arms pendingBonus; the key that starts the next picture is handled in pollKeys.
			if (solvedFlag == 1 && correctCount == 16) {
				String str = owner.getText(30);
				owner.drawOwlMessage(g, str, 6);
				KeyState.drawSoftKeys(g, 3, -1);
				pendingBonus = true;

			} else {
				g.setColor(255, 255, 255);
				// Otherwise the lives left choose between text 27 and text 28, and both show the
				// score.
				if (lives > 0) {
					String str = owner.getText(27) + " " + owner.getText(22) + " " + String.valueOf(score);
					owner.drawOwlMessage(g, str, 6);
					KeyState.drawSoftKeys(g, 3, 1);
				}
				if (lives == 0) {
					String str = owner.getText(28) + " " + owner.getText(22) + " " + String.valueOf(score);
					owner.drawOwlMessage(g, str, 6);
					KeyState.drawSoftKeys(g, 3, -1);
				}

				// With no lives left, confirming ends the game: the round score goes into stars
				// and the status lines are set.
				if (((fireHeld > 0) || KeyState.isKeyCurrentlyDown(131072)) && lives == 0) {
					scoreAllowed = false;
					GameCanvas.stars += this.score;
					GameCanvas.m_szCategory = owner.getText(29) + " " + String.valueOf(score);
					GameCanvas.g_szFinalResult = owner.getText(22) + " " + String.valueOf(score);
					GameCanvas.redraw = true;
					stopMusic();
				}
				// Retry on the same picture: a life is spent and a fresh scatter is built.
				// Starting from 2 lives this allows two retries before the branch above ends the
				// round.
				if (((fireHeld > 0) || KeyState.isKeyCurrentlyDown(131072)) && lives > 0) {
					lives--;
					initBoard();
				}
			}
			// Polled here because the early return skips the call at the end of paint.
			pollKeys();
			return;
		}
		drawBoard(g);
		//タイマーの処理
		long now = System.currentTimeMillis();
		long diff = now - lastTickMillis;
		// At most one second is taken per paint, and lastTickMillis jumps to now, so a gap of 2500
		// ms between paints still counts as one second.
		if (diff >= 1000/* ms */) {
			/* 1 秒減算 */
			seconds--;
			/* 繰り下がり処理 */
			if (seconds == 0) {
				seconds = 60;
			}
			// Moving from 60 to 59 borrows a minute, and minutes reaching -1 ends the board.
			if (seconds == 59) {
				minutes--;
				if (minutes == -1) {
					gameOver = true;
				}
			}
			lastTickMillis = now;
		}
		// カーソル移動
		if (upHeld == 1) {
			// The cursor moves 3 px per paint in each held direction. Each test is made before the
			// step, so y stops once it is 3 or less.
			if (cursor.y > 3) {
				cursor.y -= 3;
				cursorHeld.y -= 3;
			}
		}
		if (downHeld == 1) {
			if (cursor.y < GameCanvas.h_bb - 4) {
				cursor.y += 3;
				cursorHeld.y += 3;
			}
		}
		if (leftHeld == 1) {
			if (cursor.x > 3) {
				cursor.x -= 3;
				cursorHeld.x -= 3;
			}
		}
		if (rightHeld == 1) {
			if (cursor.x < GameCanvas.w_bb - 4) {
				cursor.x += 3;
				cursorHeld.x += 3;
			}
		}

		// 選択中の駒をカーソルに追従
		if (selectedIndex > 0) {
			// A held tile stays centred on the cursor, so the cursor marks the tile's middle.
			tiles[selectedIndex].x = cursor.x - (tileWidth >> 1);
			tiles[selectedIndex].y = cursor.y - (tileHeight >> 1);
		}
		// 駒をキーで選択・配置
		if (fireHeld == 1) {
			// 配置
			if (selectedIndex > 0) {
				// A drop snaps only when the cursor, which is the tile's centre, lies on the board
				// or up to one cell beyond its left or top edge; anywhere else the tile stays
				// where it was dropped.
				if (cursor.x >= boardX - tileWidth && cursor.x <= boardX + boardWidth&& cursor.y >= boardY - tileHeight && cursor.y <= boardY + boardHeight) {
					// sq1..sq4 hold the overlap areas found for the tile's top-left, top-right,
					// bottom-left and bottom-right corners. sq1x and sq1y start at the tile's own
					// position, so a tile whose top-left corner is in no cell stays put unless
					// another corner wins.
					int sq1 = 0, sq1x = tiles[selectedIndex].x, sq1y = tiles[selectedIndex].y,
						sq2 = 0, sq2x = 0, sq2y = 0,
					    sq3 = 0, sq3x = 0, sq3y = 0,
					    sq4 = 0, sq4x = 0, sq4y = 0,
					    cboardX = boardX, cboardY = boardY;
					// 駒の四隅が重なるセルと重なり面積を求める
					for (int t = 1; t <= 16; t++) {

						// Cells are visited row by row, and only the first matching corner is
						// recorded for each cell. Example with 40 px cells, the board at (20,60)
						// and the tile at (50,70): sq1 = 10*30 = 300 in cell (20,60), sq2 = 30*30
						// = 900 in cell (60,60), sq3 = 10*10 = 100 and sq4 = 30*10 = 300.
						if ((tiles[selectedIndex].x >= cboardX) && (tiles[selectedIndex].x <= cboardX + tileWidth)
							&& (tiles[selectedIndex].y >= cboardY) && (tiles[selectedIndex].y <= cboardY + tileHeight)) {
							sq1x = cboardX;
							sq1y = cboardY;
							sq1 = (cboardX + tileWidth - tiles[selectedIndex].x) * (cboardY + tileHeight - tiles[selectedIndex].y);
						} else if ((tiles[selectedIndex].x + tileWidth >= cboardX) && (tiles[selectedIndex].x + tileWidth <= cboardX + tileWidth)
							&& (tiles[selectedIndex].y >= cboardY) && (tiles[selectedIndex].y <= cboardY + tileHeight)) {
							sq2x = cboardX;
							sq2y = cboardY;
							sq2 = (tiles[selectedIndex].x + tileWidth - cboardX) * (cboardY + tileHeight - tiles[selectedIndex].y);
						} else if ((tiles[selectedIndex].x >= cboardX) && (tiles[selectedIndex].x <= cboardX + tileWidth)
							&& (tiles[selectedIndex].y + tileHeight >= cboardY) && (tiles[selectedIndex].y + tileHeight <= cboardY + tileHeight)) {
							sq3x = cboardX;
							sq3y = cboardY;
							sq3 = (cboardX + tileWidth - tiles[selectedIndex].x) * (tiles[selectedIndex].y + tileHeight - cboardY);
						} else if ((tiles[selectedIndex].x + tileWidth >= cboardX) && (tiles[selectedIndex].x + tileWidth <= cboardX + tileWidth)
							&& (tiles[selectedIndex].y + tileHeight >= cboardY) && (tiles[selectedIndex].y + tileHeight <= cboardY + tileHeight)) {
							sq4x = cboardX;
							sq4y = cboardY;
							sq4 = (tiles[selectedIndex].x + tileWidth - cboardX) * (tiles[selectedIndex].y + tileHeight - cboardY);
						}
						// Moves to the next cell and wraps to the next row at the board's right
						// edge.
						cboardX += tileWidth;
						if (cboardX >= boardX + boardWidth) {
							cboardX = boardX;
							cboardY += tileHeight;
						}

					}

					// 最も重なりの大きいセルにスナップ
					cursor.x = sq1x; cursorHeld.x = sq1x;
					cursor.y = sq1y; cursorHeld.y = sq1y;

					// Another corner replaces the sq1 cell only if its area is strictly the
					// largest, so ties keep sq1. In the example, sq2's 900 wins and the tile snaps
					// to (60,60).
					if (sq2 > sq1 && sq2 > sq3 && sq2 > sq4) {
						cursor.x = sq2x; cursorHeld.x  = sq2x;
						cursor.y = sq2y; cursorHeld.y = sq2y;
					} else if (sq3 > sq1 && sq3 > sq2 && sq3 > sq4) {
						cursor.x = sq3x; cursorHeld.x  = sq3x;
						cursor.y = sq3y; cursorHeld.y = sq3y;
					} else if (sq4 > sq1 && sq4 > sq2 && sq4 > sq3) {
						cursor.x = sq4x; cursorHeld.x  = sq4x;
						cursor.y = sq4y; cursorHeld.y = sq4y;
					}
					tiles[selectedIndex].x = cursor.x;
					tiles[selectedIndex].y = cursor.y;

				}
				// Every drop releases the tile, whether it snapped or not.
				selectedIndex = 0;
			} else {
				// 選択
				for (int k = 16; k >= 1; k--) {
					// The hit box is the tile rectangle shifted 10 px up and left: with tile x 100
					// and width 50, a cursor x of 90..140 hits. Scanning from slot 16 down finds
					// the topmost tile first.
					if ((cursor.x >= tiles[k].x - 10) && (cursor.x + 10 <= tiles[k].x + tileWidth)
						&& cursor.y >= tiles[k].y - 10 && cursor.y + 10 <= tiles[k].y + tileHeight) {
						selectedIndex = k;
						hoveredIndex = 0;
						// The cursor jumps to the tile's centre, so the follow step on the next
						// paint leaves the tile where it is.
						cursor.x = tiles[k].x + (tileWidth >> 1);
						cursor.y = tiles[k].y + (tileHeight >> 1);
						cursorHeld.x = tiles[k].x + (tileWidth >> 1);
						cursorHeld.y = tiles[k].y + (tileHeight >> 1);
						zCounter++; 				//Zバッファ
						tiles[k].zOrder = zCounter; //Zバッファ
						sortTiles();				//Zバッファ
						break; // 上にあるピースだけ選択
					} else if (selectedIndex > 0) {
						break;
					}
				}
			}
			fireHeld = 0;
		} else {
			// カーソル下の駒を強調表示
			hoveredIndex = 0;
			// Same hit test as picking, so the highlighted tile is the one a press would pick.
			for (int k = 16; k >= 1; k--) {
				if ((cursor.x >= tiles[k].x - 10) && (cursor.x + 10 <= tiles[k].x + tileWidth)
					&& cursor.y >= tiles[k].y - 10 && cursor.y + 10 <= tiles[k].y + tileHeight) {
					hoveredIndex = k;
					break;
				}
			}
		}

		// Recounted from scratch on every paint. A held tile can count if it happens to be within
		// tolerance, but a win also needs nothing held.
		correctCount = 0;
		for (int k = 1; k <= 16; k++) {
			// A tile counts only if both offsets are strictly under tolerance: for tile 6, which
			// targets (boardX+tileWidth, boardY+tileHeight), an x of boardX+tileWidth+9 passes and
			// boardX+tileWidth+10 fails.
			if (tiles[k].x > boardX + tileTargetX[k] - tolerance && tiles[k].x < boardX + tileTargetX[k] + tolerance && tiles[k].y > boardY + tileTargetY[k] - tolerance && tiles[k].y < boardY + tileTargetY[k] + tolerance) {
				correctCount++;
			}
		}
		if (correctCount == 16 && selectedIndex == 0) {

			gameOver = true;
			solvedFlag = 1;

		}

		// 駒の描画
		for (int k = 1; k <= 16; k++) {
			tiles[k].draw(g);
		}

		// The held or hovered tile is drawn a second time over a 4 px backing, white when held and
		// red when hovered, so it shows above every other tile.
		if (selectedIndex > 0) {
			g.setColor(0xffffff);
			g.fillRect(tiles[selectedIndex].x - 4, tiles[selectedIndex].y - 4, tileWidth + 7, tileHeight + 7);
			tiles[selectedIndex].draw(g);
		} else if (hoveredIndex > 0) {
			g.setColor(0xff0000);
			g.fillRect(tiles[hoveredIndex].x - 4, tiles[hoveredIndex].y - 4, tileWidth + 7, tileHeight + 7);
			tiles[hoveredIndex].draw(g);
		}
		// カーソル
		if (!gameOver) {
			if (selectedIndex > 0) {
				cursorHeld.draw(g);
			} else {
				cursor.draw(g);
			}
		}

		// メッセージ
		g.setColor(0xffffff); // メッセは白
		String zeroSec;
		// Right after a minute is borrowed, seconds is 60 and is shown as 00: minutes 3 with
		// seconds 60 prints 3:00, and seconds 7 prints 3:07.
		int viewSec = seconds % 60;
		if (viewSec > 9) {
			zeroSec = "" + viewSec;
		} else {
			zeroSec = "0" + viewSec;
		}
		if (!gameOver) {
			drawMessage(g, "" + minutes + ":" + zeroSec);
		}
		//画像を読み込む
		if (lifeIcon == null) {
			try {
				lifeIcon = Image.createImage("/Life.png");
			} catch (Exception x) {
			}
		}
		//ライフ描画
		for (int pos = 0; pos <= lives; pos++) {
			// Draws lives+1 icons anchored at their right edges, with the pos 0 icon farthest
			// left. With 16 px icons and lives 2, the right edges sit 54, 36 and 18 px in from
			// w_bb-1, and losing a life drops the rightmost icon. The y value is (boardY - icon
			// height) >> 1.
			g.drawImage(lifeIcon, GameCanvas.w_bb - 1 - ((lifeIcon.getWidth() + 2) * (3 - pos)), boardY - (lifeIcon.getHeight()) >> 1, Graphics.TOP | Graphics.RIGHT);
		}

		KeyState.drawSoftKeys(g, -1, 1);
		// Skipped once gameOver is set in this frame; the next paint polls from the game-over
		// branch instead.
		if (!gameOver) {
			pollKeys();
		}
	}

	public final void resetDirections() {
		leftHeld = 0;
		rightHeld = 0;
		fireHeld = 0;
		upHeld = 0;
		downHeld = 0;
	}

	/**
	 * Reads the keys after the frame is drawn. Mask 262144 ends the round at any time and returns
	 * before any other key is read.
	 */
	private void pollKeys() {
		// Leaving: the round score is added to stars, the status lines are set, and audio is
		// stopped.
		if (KeyState.isKeyCurrentlyDown(262144)) {
			scoreAllowed = false;
			GameCanvas.stars += score;
			GameCanvas.m_szCategory = owner.getText(29) + " " + String.valueOf(score);
			GameCanvas.g_szFinalResult = owner.getText(22) + " " + String.valueOf(score);
			GameCanvas.redraw = true;
			stopMusic();
			return;
		} else if (KeyState.isKeyCurrentlyDown(131072) && pendingBonus) {
			// The current tiles are released and a new picture is drawn before initBoard loads it;
			// the same picture can come up again by chance.
			pendingBonus = false;
			score++;
			releaseTiles();
			imagePath = "/pz" + randomInt(1, 5) + ".png";
			initBoard();
		}
		// After any initBoard above, gameOver is false, so this retry never runs in the same paint
		// as the retry in paint's game-over branch.
		if (KeyState.isKeyCurrentlyDown(131072) && gameOver && lives > 0) {
			lives--;
			initBoard();
		}
		// Each direction flag is rewritten on every poll, so it is 1 exactly while its mask
		// reports held.
		if (KeyState.isKeyHeld(16400)) {
			leftHeld = 1;
		} else {
			leftHeld = 0;
		}

		if (KeyState.isKeyHeld(32832)) {
			rightHeld = 1;
		} else {
			rightHeld = 0;
		}

		if (KeyState.isKeyHeld(4100)) {
			upHeld = 1;
		} else {
			upHeld = 0;
		}

		if (KeyState.isKeyHeld(8448)){
			downHeld = 1;
		} else{
			downHeld = 0;
		}

		if (KeyState.isKeyCurrentlyDown(65568)) {
			fireHeld = 1;
			return;
		}
		fireHeld = 0;
	}

	/**
	 * Returns a value in minValue..maxValue when minValue >= 0. nextInt() % (maxValue + 1) lies in
	 * -maxValue..maxValue, and any draw below minValue, including every negative one, is drawn
	 * again; for 1..5 only the draws 1 to 5 are kept.
	 */
	private static int randomInt(int minValue, int maxValue) {
		Random r = new Random();
		int ret;
		do {
			ret = (r.nextInt() % (maxValue + 1));
		} while (ret < minValue);
		return ret;
	}

	/**
	 * Draws the message in a rounded box 10 px from the left, centred in the strip above the
	 * board: with boardY 72 and a box height of 26, the box top is at 23.
	 */
	private void drawMessage(Graphics g, String message) {
		int w = g.getFont().stringWidth(message) + 10;
		int h = g.getFont().getHeight() + 6;
		int x = 10; // 左寄せ固定
		int y = (boardY - h) >> 1;
		g.setColor(0x33CCFF);
		g.fillRoundRect(x, y, w, h, 10, 10);
		g.setColor(0x0078B8);
		g.drawRoundRect(x, y, w, h, 10, 10);
		g.setColor(0xFF0000);
		g.drawString(message, x + 5, y + 3, 0);
	}
}
