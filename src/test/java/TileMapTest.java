import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** TileMap: loading packed cells, and drawViewport's full redraw against its one-tile scroll. */
public class TileMapTest
{
	@BeforeClass
	public static void device() throws Exception
	{
		if (Phone.midlet == null)
			Phone.start();
	}

	private static DataInputStream map(int width, int height, int bits, int[] words) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(width);
		out.writeShort(height);
		out.writeByte(bits);
		for (int i = 0; i < words.length; i++)
			out.writeInt(words[i]);
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	public void loadUnpacksFourAndEightBitCellsFromTheHighEnd() throws Exception
	{
		TileMap map = new TileMap();
		map.load(map(3, 2, 4, new int[] { 0x12345678 }));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, map.getTiles());
		map.load(map(3, 2, 8, new int[] { 0x0a0b0c0d, 0x0e0f1011 }));
		assertArrayEquals(new byte[] { 10, 11, 12, 13, 14, 15 }, map.getTiles());
		assertEquals(3, map.getColumns());
		assertEquals(2, map.getRows());
	}

	private static final int[] COLOURS = { 0x000000, 0xff0000, 0x00ff00, 0x0000ff, 0xffff00 };

	private static int cell(int x, int y)
	{
		return (x + 2 * y) % COLOURS.length;
	}

	private static int colourAt(TileMap map, int column, int row)
	{
		Image buffer = ((Image[]) Phone.get(map, "buffers"))[Phone.num(map, "bufferIndex")];
		int[] rgb = new int[1];
		buffer.getRGB(rgb, 0, 1, column * 12 + 6, row * 12 + 6, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/** A 20 x 20 map of 8-bit cells, first + cell(x, y), with 256 tiles of which tile i has colour i % 5. */
	private static TileMap colourMap(int first) throws Exception
	{
		Image[] tiles = new Image[256];
		for (int i = 0; i < tiles.length; i++)
		{
			tiles[i] = Image.createImage(12, 12);
			Graphics g = tiles[i].getGraphics();
			g.setColor(COLOURS[i % COLOURS.length]);
			g.fillRect(0, 0, 12, 12);
		}
		int[] words = new int[20 * 20 / 4];
		for (int i = 0; i < 400; i++)
			words[i / 4] |= (first + cell(i % 20, i / 20)) << (24 - 8 * (i % 4));
		TileMap map = new TileMap();
		map.configure(tiles, 12, 12);
		map.load(map(20, 20, 8, words));
		return map;
	}

	@Test
	public void drawViewportRedrawsOnAJumpAndScrollsOnAOneTileMove() throws Exception
	{
		TileMap map = colourMap(0);
		Graphics screen = Image.createImage(128, 127).getGraphics();

		map.drawViewport(screen, 0, 0, 128, 127, 0, 0);
		assertEquals(0, Phone.num(map, "bufferIndex"));
		assertEquals(COLOURS[cell(11, 3)], colourAt(map, 11, 3));

		// one tile right: the old buffer is shifted into the other one and a column is added
		map.drawViewport(screen, 0, 0, 128, 127, 12, 0);
		assertEquals(1, Phone.num(map, "bufferIndex"));
		assertEquals(COLOURS[cell(1, 3)], colourAt(map, 0, 3));
		assertEquals(COLOURS[cell(12, 3)], colourAt(map, 11, 3));

		// three tiles down and right: a full redraw into the same buffer
		map.drawViewport(screen, 0, 0, 128, 127, 48, 36);
		assertEquals(1, Phone.num(map, "bufferIndex"));
		assertEquals(COLOURS[cell(4, 3)], colourAt(map, 0, 0));
		assertEquals(COLOURS[cell(15, 14)], colourAt(map, 11, 11));
	}

	@Test
	public void wrappingDrawsAllOfTheFirstViewAndFoldsAScrollPastTheRightEdge() throws Exception
	{
		// tile numbers from 130 up, read from 8-bit cells
		TileMap map = colourMap(130);
		Phone.set(map, "clampX", Boolean.FALSE);
		Graphics screen = Image.createImage(128, 127).getGraphics();
		map.drawViewport(screen, 0, 0, 128, 127, 0, 0);
		assertEquals(COLOURS[cell(5, 4)], colourAt(map, 5, 4));

		// 30 tiles right on a 20-tile map shows columns 10 to 19, then 0 and 1 of the same rows
		map.drawViewport(screen, 0, 0, 128, 127, 30 * 12, 0);
		assertEquals(COLOURS[cell(10, 3)], colourAt(map, 0, 3));
		assertEquals(COLOURS[cell(0, 3)], colourAt(map, 10, 3));

		// one tile right and down scrolls and draws the new column and row across the edge
		map.drawViewport(screen, 0, 0, 128, 127, 31 * 12, 12);
		assertEquals(COLOURS[cell(2, 4)], colourAt(map, 11, 3));
		assertEquals(COLOURS[cell(0, 12)], colourAt(map, 9, 11));
	}
}
