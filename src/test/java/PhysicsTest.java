import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Physics (TileMover): blocking, pass bits and the wrap at the map's edges. */
public class PhysicsTest
{
	// 4 x 3 map of 12 px tiles: type 1 is solid, type 2 a platform that blocks only downward moves
	private final byte[] tiles = {
		0, 0, 0, 1,
		0, 0, 1, 0,
		2, 0, 0, 0 };
	private final Physics physics = new Physics();

	@Before
	public void setUp()
	{
		physics.setMap(tiles, 4, 3, 12, 12, new byte[] { 0, 1, 2 | 4 | 16 });
		physics.setShift(4);
	}

	private static int px(int pixels)
	{
		return pixels << 4;
	}

	@Test
	public void solidTilesCutTheMoveAtTheirEdge()
	{
		// a 10 x 10 box in row 1 moving right into the solid tile at column 2 ends at pixel 23
		assertTrue(physics.testMove(px(4), px(13), px(10), px(10), px(16), 0));
		assertEquals(px(10), physics.getMoveX());
		// moving left from column 3 into it stops at its right edge
		assertTrue(physics.testMove(px(38), px(13), px(10), px(10), px(-8), 0));
		assertEquals(px(-2), physics.getMoveX());
		// a free path is not cut
		assertFalse(physics.testMove(px(0), px(1), px(10), px(10), px(8), 0));
		assertEquals(px(8), physics.getMoveX());
	}

	@Test
	public void passBitsLetAPlatformBeCrossedUpwardAndSidewaysOnly()
	{
		assertTrue(physics.testMove(px(0), px(13), px(10), px(10), 0, px(4)));
		assertEquals(px(1), physics.getMoveY());
		assertFalse(physics.testMove(px(0), px(25), px(10), px(10), 0, px(-4)));
		assertFalse(physics.testMove(px(14), px(25), px(10), px(10), px(-14), 0));
		// testMoveSolid takes its own flags: with every type free nothing blocks
		assertFalse(physics.testMoveSolid(px(0), px(13), px(10), px(10), 0, px(4), new byte[3]));
	}

	@Test
	public void positionsWrapAtTheMapEdges()
	{
		// x -12 px is column 3, whose tile in row 0 is solid below a box moving up from row 1
		assertTrue(physics.testMove(px(-12), px(13), px(10), px(10), 0, px(-4)));
		assertEquals(px(-1), physics.getMoveY());
		// moving down past the last row reaches row 0 again
		assertTrue(physics.testMove(px(36), px(25), px(10), px(10), 0, px(4)));
		// moving left past column 0 reaches column 3 of the same row: free in row 1, solid in row 0
		assertFalse(physics.testMove(px(2), px(13), px(10), px(10), px(-4), 0));
		assertTrue(physics.testMove(px(2), px(1), px(10), px(10), px(-4), 0));
		assertEquals(px(-2), physics.getMoveX());
		// also from half a pixel inside the edge
		assertTrue(physics.testMove(8, px(1), px(10), px(10), px(-1), 0));
		assertEquals(-8, physics.getMoveX());
		// with type 2 solid: moving right past column 3 reaches column 0 of the same row, and
		// moving up past row 0 reaches row 2
		byte[] solid = { 0, 1, 1 };
		assertFalse(physics.testMoveSolid(px(38), px(13), px(10), px(10), px(4), 0, solid));
		assertTrue(physics.testMoveSolid(px(1), px(2), px(10), px(10), 0, px(-4), solid));
		assertEquals(px(-2), physics.getMoveY());
		assertTrue(physics.testMoveSolid(px(1), 8, px(10), px(10), 0, px(-1), solid));
		assertEquals(-8, physics.getMoveY());
	}
}
