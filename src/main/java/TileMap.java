import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A stage map: a grid of tiles drawn from one tile image, which cells can be passed, and the
 * entries {kind, column, row} that place the player, the units and the map effects.
 *
 * The map file is text of whole numbers parted by white space: the columns and the rows; one
 * tile number a cell, row by row (-1 for none); one flag a cell, row by row (1 for a cell that
 * cannot be passed); then the entries, three numbers each, to the end of the file.
 */
public class TileMap {
	public int screenWidth, screenHeight;
	public int columns, rows;
	public int tileSize = 16;
	public int offsetX, offsetY;
	public int[] cells;
	public boolean[] solid;
	public int[][] entries = new int[0][];
	public Image tiles;

	/** The map file has one layer of tiles, so layerCount is not needed. */
	public TileMap(int screenWidth, int screenHeight, int layerCount) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
	}

	/** Reads the map at path, drawn from image; flip is not used by this format. */
	public void load(String path, Image image, boolean flip) {
		tiles = image;
		// The map file must exist, since its text is read without a null check.
		String text = new GameUtils().loadText(path);
		Vector numbers = new Vector();
		int start = -1;
		// Going to length closes the last number at the end of the text. Any character up to ' '
		// separates numbers.
		for (int i = 0; i <= text.length(); i++) {
			boolean space = i == text.length() || text.charAt(i) <= ' ';
			if (!space && start < 0) {
				start = i;
			} else if (space && start >= 0) {
				numbers.addElement(text.substring(start, i));
				start = -1;
			}
		}
		int n = 0;
		columns = Integer.parseInt((String) numbers.elementAt(n++));
		rows = Integer.parseInt((String) numbers.elementAt(n++));
		cells = new int[columns * rows];
		solid = new boolean[columns * rows];
		for (int i = 0; i < columns * rows; i++) {
			cells[i] = Integer.parseInt((String) numbers.elementAt(n++));
		}
		for (int i = 0; i < columns * rows; i++) {
			// Any flag other than "0" blocks the cell.
			solid[i] = !"0".equals(numbers.elementAt(n++));
		}
		// Numbers left over after whole triples are dropped. For example, 7 left give 2 entries.
		entries = new int[(numbers.size() - n) / 3][3];
		for (int i = 0; i < entries.length; i++) {
			for (int j = 0; j < 3; j++) {
				entries[i][j] = Integer.parseInt((String) numbers.elementAt(n++));
			}
		}
		offsetX = 0;
		// A map taller than the screen starts showing its bottom rows. For example, a 208 px
		// screen and 20 rows give -112. A shorter map stays at 0.
		offsetY = screenHeight - rows * tileSize;
		if (offsetY > 0) {
			offsetY = 0;
		}
	}

	public int[][] getEntries() {
		return entries;
	}

	/** A cell off the left, right or bottom edge cannot be passed; above the top is open. */
	public boolean isPassable(int column, int row) {
		if (column < 0 || column >= columns || row >= rows) {
			return false;
		}
		// Open above the top, so a jump past the top edge is never blocked.
		if (row < 0) {
			return true;
		}
		return !solid[row * columns + column];
	}

	/** Clears a marker of layers 1 to 4: the map file has none, so there is nothing to clear. */
	public void setTile(int layer, int x, int y, int value) {
	}

	/** The column of a unit placed at column, row: kept inside the map. */
	public int snapColumn(int column, int row) {
		return Math.max(0, Math.min(columns - 1, column));
	}

	/** The row of a unit placed at column, row: moved up out of cells that cannot be passed. */
	public int snapRow(int column, int row) {
		// Stops at row 0 even when that cell is blocked.
		while (row > 0 && !isPassable(snapColumn(column, row), row)) {
			row--;
		}
		return row;
	}

	/** Moves the view so that the pixel x, y is centred, kept inside the map. */
	public void scrollTo(int x, int y) {
		// On a 240 px screen with 40 columns (640 px), x 100 gives 0 and x 600 gives -400, so the
		// view never shows past either map edge.
		offsetX = Math.max(screenWidth - columns * tileSize, Math.min(0, (screenWidth >> 1) - x));
		offsetY = Math.max(screenHeight - rows * tileSize, Math.min(0, (screenHeight >> 1) - y));
	}

	/** Draws the cells that show on the screen, moved by the view offset and x, y. */
	public void paint(Graphics g, int x, int y) {
		int perRow = Math.max(1, tiles.getWidth() / tileSize);
		// The first cell that reaches the screen.
		int firstColumn = Math.max(0, -(offsetX + x) / tileSize);
		int firstRow = Math.max(0, -(offsetY + y) / tileSize);
		for (int row = firstRow; row < rows && row * tileSize + offsetY + y < screenHeight; row++) {
			for (int column = firstColumn; column < columns && column * tileSize + offsetX + x < screenWidth; column++) {
				int tile = cells[row * columns + column];
				if (tile >= 0) {
					g.setClip(column * tileSize + offsetX + x, row * tileSize + offsetY + y, tileSize, tileSize);
					// The clip is one cell, and the whole image is shifted so that tile's square
					// lands in it. With 8 tiles a row, tile 10 is column 2, row 1.
					g.drawImage(tiles, column * tileSize + offsetX + x - tile % perRow * tileSize,
							row * tileSize + offsetY + y - tile / perRow * tileSize, 20);
				}
			}
		}
		// The full-screen clip is restored for later drawing.
		g.setClip(0, 0, screenWidth, screenHeight);
	}
}
