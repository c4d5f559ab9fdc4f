/**
 * Moves a box through a tile map that wraps at its edges. Coordinates carry shift fraction bits.
 */
public class Physics
{
	private int resultX, resultY;
	private byte[] tiles;
	private int columns;
	private int rows;
	private int tileWidth;
	private int tileHeight;
	private byte[] tileFlags;
	private int shift = 0;
	private int mask = 0xffffffff;
	private boolean hitX = false, hitY = false;
	
	public void clear()
	{
		tiles = null;
	}
	
	public void setMap(byte[] tiles, int columns, int rows, int tileWidth, int tileHeight, byte[] tileFlags)
	{
		this.tiles = tiles;
		this.columns = columns;
		this.rows = rows;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.tileFlags = tileFlags;
	}
	
	public int getMoveX()
	{
		return resultX;
	}
	
	public int getMoveY()
	{
		return resultY;
	}
	
	public void setShift(int s)
	{
		shift = s;
		mask = 0xffffffff << shift;
	}
	
	public byte[] getTileFlags()
	{
		return tileFlags;
	}
	
	public boolean testMove(int x, int y, int w, int h, int dx, int dy)
	{
		return testMoveSolid(x, y, w, h, dx, dy, tileFlags);
	}
	
	public boolean testMoveSolid(int x, int y, int w, int h, int dx, int dy, byte[] tileFlags)
	{
		// w and h become offsets to the last pixel inside the box.
		w -= 1 << shift;
		h -= 1 << shift;
		
		resultX = dx;
		resultY = dy;
		
		hitX = false;
		hitY = false;
		
		int maxX = (columns * tileWidth) << shift;
		int maxY = (rows * tileHeight) << shift;
		
		// Wraps the position into the map. For example, maxX 1600 and x -10 give 1590, and x -1600
		// gives 0.
		if (x < 0)
		{
			x = (x % maxX + maxX) % maxX;
		}
		else if (x >= maxX)
		{
			x = x % maxX;
		}
		
		if (y < 0)
		{
			y = (y % maxY + maxY) % maxY;
		}
		else if (y >= maxY)
		{
			y = y % maxY;
		}
		
		if(dx != 0)
		{
			int left = x;
			int right = x + dx;
			if(dx > 0)
			{
				left += w;
				right += w;
			}
			int column0 = (left / tileWidth) >> shift;
			// The map's width is added and its columns taken off again, so that a target left of
			// the map rounds down to column -1 rather than toward 0.
			int column1 = ((right + maxX) / tileWidth >> shift) - columns;
			if(column0 != column1)
			{
				int upper0 = (y / tileHeight) >> shift;
				int upper1 = ((y + h) / tileHeight) >> shift;
				// Columns -1 and columns wrap to the other end of the same row.
				int index = (column1 + columns) % columns + upper0 * columns;
				for(int i = upper0; i <= upper1; i++)
				{
					// Nonzero flags block unless a bit allows passing: 2 moving right, 4 left, 8
					// down, 16 up.
					byte flags = tileFlags[tiles[index] & 0xFF];
					if(flags != 0)
					{
						if(dx > 0 && (flags & 2) == 0)
						{
							// Cuts dx so the right edge stops one pixel before column1.
							resultX = (column1 * tileWidth - (w >> shift) - (x >> shift) - 1) << shift;
							hitX = true;
							break;
						}
						else if(dx < 0 && (flags & 4) == 0)
						{
							resultX = -x % (tileWidth << shift);
							hitX = true;
							break;
						}
					}
					
					// Stepping down past the last row wraps to the top.
					if (index + columns < tiles.length)
						index += columns;
					else index = (index + columns) % tiles.length;
				}
			}
		}
		
		if(dy != 0)
		{
			int upper = y;
			int lower = y + dy;
			if(dy > 0)
			{
				upper += h;
				lower += h;
			}
			upper = (upper / tileHeight) >> shift;
			lower = ((lower + maxY) / tileHeight >> shift) - rows;
			if(upper != lower)
			{
				// Uses the x already corrected by resultX. Rows -1 and rows wrap like the columns.
				int left = ((x + resultX + maxX) / tileWidth >> shift) - columns;
				int right = ((x + resultX + w + maxX) / tileWidth >> shift) - columns;
				int column = (left + columns) % columns;
				int index = column + (lower + rows) % rows * columns;
				for(int i = left; i <= right; i++)
				{
					if (index >= tiles.length) index = index % tiles.length;
					byte flags = tileFlags[tiles[index] & 0xFF];
					if(flags != 0)
					{
						if(dy > 0 && (flags & 8) == 0)
						{
							resultY = (lower * tileHeight - (h >> shift) - (y >> shift) - 1) << shift;
							hitY = true;
							break;
						}
						else if(dy < 0 && (flags & 16) == 0)
						{
							resultY = -y % (tileHeight << shift);
							hitY = true;
							break;
						}
					}
					
					column++;
					index += 1;
					// wrap around to the start of the same row
					if (column == columns)
					{
						column = 0;
						index -= columns;
					}
				}
			}
		}
		
		return hitX || hitY;
	}
}
