/*
 * Splits a string into lines that fit a pixel width, word by word, and shows them one page of
 * linesPerPage lines at a time starting at top. setText rebuilds the lines and returns to the
 * first page, nextPage moves on, and draw renders the page with a down arrow beneath it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScrollText
{
	private int width;
	private int height;
	private Font font;
	private int count = 0;
	private String[] lines = new String[50];
	private int top = 0;
	private int linesPerPage = 2;
	
	public ScrollText(Font font, int width, int height)
	{
		this.font = font;
		this.width = width;
		this.height = height;
		
		// For example, height 60 and a 12-pixel font give 5 lines, cut to 4.
		linesPerPage = this.height / this.font.getHeight();
		
		if(linesPerPage > 3)
		{
			linesPerPage--;
		}
	}
	
	/**
	 * Returns false and keeps top when the current page already reaches the last line.
	 */
	public boolean nextPage()
	{
		if(top + linesPerPage < count)
		{
			top += linesPerPage;
			return true;
		}
		
		return false;
	}
	
	public void setText(String text)
	{
		count = 0;
		top = 0;
		
		int prevWordEnd = -1;
		int lineStart = 0;
		int search = 0;
		// Grows the candidate line a word at a time and emits it up to the last word that fit.
		// With room for "aa bb" but not "aa bb cc", text "aa bb cc" gives "aa bb", then "cc". A
		// single word wider than the width becomes a line of its own.
		while(lineStart < text.length())
		{
			int wordEnd = text.indexOf(' ', search);
			if(wordEnd == -1)
			{
				wordEnd = text.length();
			}
			String line = text.substring(lineStart, wordEnd);
			int width = font.stringWidth(line);
			if (width > this.width || wordEnd == text.length())
			{
				if (prevWordEnd != -1)
				{
					// The final word still fits, so the rest of the text becomes one line.
					if (wordEnd == text.length() && width <= this.width)
					{
						prevWordEnd = text.length();
					}
					lines[count] = text.substring(lineStart, prevWordEnd);
					count++;
					lineStart = prevWordEnd + 1;
					search = lineStart;
					prevWordEnd = -1;
				}
				else
				{
					lines[count] = line;
					count++;
					lineStart = wordEnd + 1;
					search = lineStart;
				}
			}
			else
			{
				prevWordEnd = wordEnd;
				search = wordEnd + 1;
			}
		}
		
		// Clears entries left over from longer earlier text.
		for(int i = count; i < lines.length; i++)
		{
			lines[i] = null;
		}
	}
	
	public void draw(Graphics g, int x, int y)
	{
		int currY = y;
		
		g.setFont(font);
		
		// Draws the down arrow when another page follows. Otherwise the arrow is drawn dimmed.
		if(top + linesPerPage < count)
		{
			drawArrow(g, x + (width - 5) / 2, currY + height + 1, true);
		}
		else
		{
			drawArrow(g, x + (width - 5) / 2, currY + height + 1, false);
		}
		
		g.setColor(255, 255, 255);
		for(int i = top; i < count && i - top < linesPerPage; i++)
		{
			g.drawString(lines[i], x, currY, Graphics.TOP | Graphics.LEFT);
			currY += font.getHeight();
		}
	}
	
	/**
	 * Three rows 5, 3 and 1 pixels wide form a down-pointing triangle; a hidden arrow is drawn
	 * dark grey instead of skipped.
	 */
	static public void drawArrow(Graphics g, int x, int y, boolean visible)
	{
		if(visible)
		{
			g.setColor(255, 255, 255);
		}
		else
		{
			g.setColor(64, 64, 64);
		}
		
		g.fillRect(x + 2, y + 2, 1, 1);
		g.fillRect(x + 1, y + 1, 3, 1);
		g.fillRect(x + 0, y + 0, 5, 1);
	}
}
