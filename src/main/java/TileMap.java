import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{
    private int tileWidth;
    private int mapHeight;
    private int viewCols;
    private int viewRows;
    private Image[] tileImages;
    private byte[] cells;
    private Image[] buffers;
    private int bufferIndex;
    private int lastViewX;
    private int lastViewY;
    private Graphics[] bufferGraphics;
    private int mapWidth;
    private int tileHeight;
    /**
     * When true, drawViewport clamps the scroll inside the map; when false, a scroll outside the
     * map is folded back into its range and the buffer is filled across the map edge.
     */
    private boolean clampX = true;
    private boolean clampY = true;

    // Drops the tile cell data
    public void clear()
    {
        cells = null;
    }

    /**
     * All tiles are taken to be the size of the first image. The two buffers hold viewCols by
     * viewRows tiles and are only recreated when that pixel size changes, e.g. 12 cols of 16 px
     * give 192 px.
     */
    public void configure(Image[] tileImages, int viewCols, int viewRows)
    {
        int bufWidth = viewCols * tileImages[0].getWidth();
        int bufHeight = viewRows * tileImages[0].getHeight();

        if (buffers == null || buffers[0].getWidth() != bufWidth || buffers[0].getHeight() != bufHeight)
        {
            buffers = new Image[2];
            buffers[0] = Image.createImage(bufWidth, bufHeight);
            buffers[1] = Image.createImage(bufWidth, bufHeight);

            bufferGraphics = new Graphics[2];
            bufferGraphics[0] = buffers[0].getGraphics();
            bufferGraphics[1] = buffers[1].getGraphics();
        }

        this.tileImages = tileImages;
        tileWidth = tileImages[0].getWidth();
        tileHeight = tileImages[0].getHeight();
        this.viewCols = viewCols;
        this.viewRows = viewRows;
    }

    
    public byte[] getTiles()
    {
        return cells;
    }

    public int getColumns()
    {
        return mapWidth;
    }

 
    public int getRows()
    {
        return mapHeight;
    }

   
    public void clearBuffers()
    {
        // -1 marks that no view has been drawn into the buffers yet, so the next drawViewport
        // starts a full redraw.
        lastViewX = -1;
       lastViewY = -1;

        if(buffers!=null)
        {
            for(int i=0;i<buffers.length;i++)
            {
                bufferGraphics[i].setColor(0, 0, 0);
                bufferGraphics[i].fillRect(0, 0, buffers[i].getWidth(), buffers[i].getHeight());
            }
        }

    }

   
    /**
     * Updates the map and, if the cell lies in the last drawn view, repaints that one tile into
     * the current buffer so it stays in step without a full redraw.
     */
    public void setTile(int x, int y, byte n)
    {
        cells[x + y * mapWidth] = n;

        if (x >= lastViewX && x < lastViewX + viewCols
            && y >= lastViewY && y < lastViewY + viewRows)
        {
            Graphics g = bufferGraphics[bufferIndex];

            g.drawImage(
                tileImages[n & 0xFF],
                (x - lastViewX) * tileWidth,
                (y - lastViewY) * tileHeight,
                Graphics.TOP | Graphics.LEFT);
        }
    }

    
    public void drawViewport(Graphics g, int dstX, int dstY, int dstWidth, int dstHeight, int scrollX, int scrollY)
    {
        // Clamp the scroll into the map, or fold it back into the map's range
        if (clampX)
        {
            // Clamped to 0..mapWidth*tileWidth-dstWidth, e.g. 40 tiles of 16 px with a 176 px view
            // give at most 464.
            if (scrollX < 0)
            {
                scrollX = 0;
            }
            else if (scrollX >= mapWidth * tileWidth - dstWidth)
            {
                scrollX = mapWidth * tileWidth - dstWidth;
            }
        }
        else
        {
            if (scrollX < 0 || scrollX >= mapWidth * tileWidth)
            {
                // Java's % keeps the dividend's sign, so the map width is added and the sum taken
                // modulo again: -10 and 650 on a 640 px map become 630 and 10.
                scrollX = (scrollX % (mapWidth * tileWidth) + mapWidth * tileWidth) % (mapWidth * tileWidth);
            }
        }
        
        if (clampY)
        {
            if (scrollY < 0)
            {
                scrollY = 0;
            }
            else if (scrollY >= mapHeight * tileHeight - dstHeight)
            {
                scrollY = mapHeight * tileHeight - dstHeight;
            }
        }
        else
        {
            if (scrollY < 0 || scrollY >= mapHeight * tileHeight)
            {
                scrollY = (scrollY % (mapHeight * tileHeight) + mapHeight * tileHeight) % (mapHeight * tileHeight);
            }
        }

        // Calculate which top left tile of scrolled image
        int viewX = scrollX / tileWidth;
        int viewY = scrollY / tileHeight;

        // Pixel offset within the top left tile
        int leftX = scrollX % tileWidth;
        int topY = scrollY % tileHeight;

        // Tile movement since the last draw
        int dx = viewX - lastViewX;
        int dy = viewY - lastViewY;

        // First draw or a jump of more than one tile: redraw the whole buffer
        if (lastViewX == -1 || dx > 1 || dx < -1 || dy > 1 || dy < -1)
        {
            Graphics buf = bufferGraphics[bufferIndex];

            int bufRows = viewRows;
            int bufRow = 0;
            // When the view runs past the map's last row, only bufRows rows come from viewY
            // onward; the other bufRow rows are taken from row 0.
            if (viewY + bufRows > mapHeight)
            {
                bufRows = mapHeight - viewY;
                bufRow = viewRows - bufRows;
            }

            int bufCols = viewCols;
            int bufCol = 0;
            // E.g. mapWidth 40, viewX 35 and viewCols 12 give 5 columns from the right edge and 7
            // from column 0.
            if (viewX + bufCols > mapWidth)
            {
                bufCols = mapWidth - viewX;
                bufCol = viewCols - bufCols;
            }

            // Draw background into top left of off screen buffer
            drawTileBlock(buf,
                0, 0,
                viewX, viewY,
                bufCols,
                bufRows);
            
            // Draw top right part if wrapping horizontally
            if (!clampX)
            {
                drawTileBlock(buf,
                    (bufCols) * tileWidth, 0,
                    0, viewY,
                    bufCol,
                    bufRows);
            }

            // Draw bottom background into vertical wrap area
            if (!clampY)
            {
               
                drawTileBlock(buf,
                    0, bufRows * tileHeight,
                    viewX, 0,
                    bufCols,
                    bufRow);
            }

           // Draw into the bottom right
            if (!clampX && !clampY)
            {
                drawTileBlock(buf,
                    (bufCols) * tileWidth, bufRows * tileHeight,
                    0, 0,
                    bufCol,
                    bufRow);
            }
        }
        else if (dx != 0 || dy != 0)
        {
            // Save a reference to the current buffer
            Image oldBuf = buffers[bufferIndex];
            // The shifted copy needs a separate source and destination, so the old buffer is drawn
            // into the other one rather than onto itself.

            // Flip to next buffer
            bufferIndex = (bufferIndex + 1) % 2;
            Graphics newBufG = bufferGraphics[bufferIndex];

            // Scroll the current buffer into the new buffer
            int scrollBufX = 0;
            int scrollBufY = 0;
            int startRow = -1;
            int startCol = -1;

            // Only moves of one tile reach here, so a one-tile shift plus one new column and/or
            // row is enough.
            if (viewX < lastViewX)
            {
                // View moved left so scroll the current buffer right
                scrollBufX = tileWidth;
                startCol = 0;// redraw the left column
            }
            else if (viewX > lastViewX)
            {
                // View moved right so scroll current buffer left
                scrollBufX = -tileWidth;
                startCol = viewCols - 1;// redraw the right column
            }

            if (viewY < lastViewY)
            {
                scrollBufY = tileHeight;
                startRow = 0;// top row 
            }
            else if (viewY > lastViewY)
            {
                scrollBufY = -tileHeight;
                startRow = viewRows - 1;// bottom row
            }

            newBufG.drawImage(oldBuf, scrollBufX, scrollBufY, Graphics.TOP | Graphics.LEFT);

            // Draw the new left or right column
            if (startCol != -1)
            {
                // The first row index of the column after the view's right edge crosses the map
                // edge, taken modulo the map width.
                int tileX = (viewX + startCol) % mapWidth;
                int bufX = startCol * tileWidth;
                int bufY = 0;
                int cellPos = tileX + viewY * mapWidth;
                int bufRows = viewRows;
                if (viewY + bufRows > mapHeight)
                {
                    bufRows = mapHeight - viewY;
                }

                for (int r = 0; r < viewRows; r++)
                {
                    if (!clampY)
                    {
                        cellPos = cellPos % cells.length;
                    }

                    int n = cells[cellPos] & 0xFF;
                    newBufG.drawImage(tileImages[n], bufX, bufY, Graphics.TOP | Graphics.LEFT);

                    cellPos += mapWidth;// next row
                    bufY += tileHeight;

                    // After the last row before the map's bottom edge, the position goes back to
                    // the same column in row 0.
                    if (r == bufRows - 1)
                    {
                        cellPos = cellPos % mapWidth;// wrap back to the top row
                    }
                }
            }

            // Draw the top or bottom strip 
            if (startRow != -1)
            {
                int tileY = (viewY + startRow) % mapHeight;
                int bufX = 0;
                int bufY = startRow * tileHeight;
                int cellPos = viewX + tileY * mapWidth;
                int bufCols = viewCols;
                if (viewX + bufCols > mapWidth)
                {
                    bufCols = mapWidth - viewX;
                }

                for (int c = 0; c < viewCols; c++)
                {
                    if (!clampX)
                    {
                        cellPos = cellPos % cells.length;
                    }

                    int n = cells[cellPos] & 0xFF;
                    newBufG.drawImage(tileImages[n], bufX, bufY, Graphics.TOP | Graphics.LEFT);

                    cellPos++;
                    bufX += tileWidth;

                    // After the last column before the map's right edge, the position goes back to
                    // column 0 of the same row.
                    if (c == bufCols - 1)
                    {
                        // wrap back to the start of the row
                        cellPos -= mapWidth;
                    }
                }
            }

            
        }

        // Stored so the next call can tell how far the view moved and so setTile knows which cells
        // are visible.
        lastViewX = viewX;
        lastViewY = viewY;

        // Now draw tile buffer at scrolled position
        g.drawImage(buffers[bufferIndex], dstX - leftX, dstY - topY, Graphics.TOP | Graphics.LEFT);
    }

    // Draws a block of tiles; dst is in pixels, src and size are in tiles
    private void drawTileBlock(Graphics g, int dstX, int dstY, int srcX, int srcY, int cols, int rows)
    {
        int x = dstX, y = dstY;

        // X and Y are pixel start values in the offscreen buffer
        // and SrcX and SrcY are square indexes relative to the cells.
        int cellPos = srcX + srcY * mapWidth;

        for (int r = 0; r < rows; r++)
        {
            int tileX = x;
            int tilePos = cellPos;

            for (int c = 0; c < cols; c++)
            {
                int n = cells[tilePos] & 0xFF;

                g.drawImage(tileImages[n], tileX, y, Graphics.TOP | Graphics.LEFT);

                tileX += tileWidth;
                tilePos++;
            }

            // offscreen image buffer y jumps per row
            y += tileHeight;
            // next row of map cells
            cellPos += mapWidth;
        }

    }

    /**
     * Stream layout: width and height as shorts, cell width in bits as a byte, then packed ints.
     * Any width other than 8 is read as 4 bits.
     */
    public void load(DataInputStream dis) throws Exception
    {
        this.mapWidth = dis.readShort();
        this.mapHeight = dis.readShort();
        int cellWidth = dis.readByte();

        // The cell array is reused when the map size is unchanged.
        if (cells == null || cells.length != mapWidth * mapHeight)
        {
            cells = new byte[mapWidth * mapHeight];
        }

        // Each int packs eight 4-bit cells, or four 8-bit cells
        int cellsPerInt = 8;
        int bitsPerCell = 4;
        int cellMask = 0xF;

        if (cellWidth == 8)
        {
            cellsPerInt = 4;
            bitsPerCell = 8;
            cellMask = 0xFF;
        }

        int k = 0;

        while (k < mapWidth * mapHeight)
        {

            int bits = dis.readInt();

            // Unused bits in the last int are ignored once every cell is filled.
            for (int l = 0; l < cellsPerInt && k < cells.length; l++)
            {
                // Cells are taken from the most significant end first: with 4-bit cells the first
                // shift is 28, then 24; with 8-bit cells it is 24, then 16.
                int n = 32 - bitsPerCell * (l + 1);

                cells[k] = (byte)((bits >> n) & cellMask);

                k++;
            }
        }

        // Buffer contents belong to the previous map, so they are blanked and the next draw starts
        // a full redraw.
        clearBuffers();
    }
}
