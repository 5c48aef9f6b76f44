/*
 * Shared drawing and touch helpers for the game's screens: an abstract base whose subclasses
 * implement paint, handleInput and handleClicks, plus static routines that draw panels, buttons,
 * scroll and progress bars, gauges, list boxes, item grids and cards from BattleScene.uiSheet and
 * plain Graphics calls. Most routines call computeBounds on a shared scratch array (borderSize,
 * hEdgeSize, vEdgeSize, tileSize, insets) just before reading its entries 2 and 3 as a frame's
 * width and height. The item grid routines instead read cellSize, which only the constructor
 * fills, so a UiRenderer must be built before they run. Layouts assume a 200x220 area centered on
 * screen by offsetX and offsetY.
 */
import javax.microedition.lcdui.Graphics;

public abstract class UiRenderer {
	/**
	 * Card sprites indexed by drawCard's type argument; the first constructor call creates them
	 * and later instances reuse them.
	 */
	static Renderer[] sprites = new Renderer[4];
	/**
	 * Cursor drawn by drawItemGrid; every constructor call replaces it with a new sprite set to
	 * frame 0.
	 */
	static Renderer cursor;
	
	/**
	 * Gates log: while true every message goes to standard output, while false log does nothing.
	 */
	static boolean debugEnabled = true;
	
	/**
	 * Scratch x, y, w, h array that findGridIndex fills through setRect and hands to
	 * GameCanvas.isTouched; its contents change on every call.
	 */
	static int[] rect = new int[4];

	static int heroIndex = 0;
	/**
	 * This is evaluated once, during class initialization, while index is still 0, so it always
	 * starts as Unit.unitsByTeam[0][0]. Later changes to index do not update it, and Unit.unitsByTeam must
	 * already be filled when this class is first used.
	 */
	static Unit selectedUnit = Unit.unitsByTeam[0][UiRenderer.heroIndex];
	/**
	 * Inset for the tiled edges in drawPanel style 4 and drawButton types 7 and 8; at 0 the edge
	 * tiles start at the box corners.
	 */
	static int padding = 0;
	/**
	 * Scratch bounds shared by the frame-drawing routines; each routine refills it with
	 * computeBounds before using entries 2 and 3 as width and height.
	 */
	static int[] borderSize = new int[6];
	/**
	 * Bounds of itemIconSheet frame 0, set by the constructor; drawItemGrid and findGridIndex size
	 * and space every cell by entries 2 and 3.
	 */
	static int[] cellSize = new int[6];

	/**
	 * Filled from uiSheet frame 0 by the constructor, then overwritten by drawWindowFrame with
	 * frame 53's bounds, whose width it uses as the corner width.
	 */
	static int[] insets = new int[6];
	/**
	 * Bounds of uiSheet frame 27, the top cap that drawScrollBar type 1 draws.
	 */
	static int[] iconSizes = new int[6];
	
	/**
	 * Two labels for drawConfirmDialog; indexes 0 and 1 match its selected argument.
	 */
	static String[] buttonLabels = { "确定", "取消" };

	int[] bounds = new int[6];
	int boxWidth = 146;
	int boxHeight = 40;
	/**
	 * Spacing unit in pixels that the dialogs multiply; in drawUnitInfo margin * 4 = 8 px insets
	 * the emblems from the panel sides.
	 */
	static int margin = 2;
	/**
	 * Last cursor corner written by drawItemGrid and read back through getCursorX and getCursorY;
	 * they keep their old value when no cursor is drawn.
	 */
	static int cursorX = 0;
	static int cursorY = 0;
	/**
	 * These static fields read BattleScene.textRenderers[3] and GameCanvas.font at class
	 * initialization, so both must be ready before any UiRenderer member is first touched.
	 */
	static int attributeWidth = BattleScene.textRenderers[3].charWidth('属');
	static int attributeHeight = BattleScene.textRenderers[3].charHeight('属');
	static int glyphWidth = BattleScene.textRenderers[3].charWidth('攻');
	static int glyphHeight = BattleScene.textRenderers[3].charHeight('攻');
	/**
	 * Width of one wide glyph in the system font; text is centered by multiplying it by
	 * String.length, which treats every character as this wide.
	 */
	static int charWidth = GameCanvas.font.charWidth('游');
	static int fontHeight = GameCanvas.font.getHeight();
	// offsets that center a 200x220 layout on the screen
	static final int offsetX = (GameCanvas.width - 200) / 2;
	/**
	 * For a 240x320 screen offsetX is (240 - 200) / 2 = 20 and offsetY is (320 - 220) / 2 = 50; a
	 * screen smaller than the layout gives negative offsets.
	 */
	static final int offsetY = (GameCanvas.height - 220) / 2;
	int selection = 0;
	/**
	 * Scratch bounds for the horizontal edge tile, the vertical edge tile and the background tile,
	 * refilled by drawPanel style 4 and drawButton types 7 and 8.
	 */
	static int[] hEdgeSize = new int[6];
	static int[] vEdgeSize = new int[6];
	static int[] tileSize = new int[6];
	/**
	 * Both zeroed together by resetPointer.
	 */
	static int pointerX = 0;
	static int pointerY = 0;
	// step 0..4 of the pulsing hero-switch arrows, advanced once per paint by the screens
	static int arrowPulse = 0;

	
	/**
	 * Reads cell and icon sizes from the sheets, so BattleScene.itemIconSheet and uiSheet must be
	 * loaded first. The null checks keep the four card sprites across later constructions, while
	 * cursor is rebuilt on each call.
	 */
	public UiRenderer() {
		BattleScene.itemIconSheet.computeBounds(cellSize, 0);
		BattleScene.uiSheet.computeBounds(iconSizes, 27);
		BattleScene.uiSheet.computeBounds(insets, 0);
		if (sprites[0] == null) {
			sprites[0] = Renderer.create(4, 0, 0, 0);
		}
		if (sprites[1] == null) {
			sprites[1] = Renderer.create(1, 2, 0, 0);
		}
		if (sprites[2] == null) {
			sprites[2] = Renderer.create(2, 2, 0, 0);
		}
		if (sprites[3] == null) {
			sprites[3] = Renderer.create(3, 2, 0, 0);
		}
		cursor = Renderer.create(7, 34, 0, 0);
		cursor.setFrame(0, 0);
	}

	/**
	 * Each screen draws itself here once per frame (MainMenuScreen.paint calls it).
	 */
	public abstract void paint(Graphics g);

	/**
	 * Each screen reads the keys here once per frame.
	 */
	public abstract void handleInput();

	/**
	 * Each screen tests its touch areas here, at the end of its paint.
	 */
	abstract void handleClicks(Graphics g);
	 public static void log(String message)
	  {
	    if (debugEnabled)
	    {
	      System.out.println(message);
	      return;
	    }
	  }
	
	/**
	 * Draws a vertical bar heightr tall at (x, y) with a thumb placed by currentStep out of steps;
	 * type 0 uses three nested rectangles and thumb frame 29, type 1 a filled 7-px track with caps
	 * 27 and 28 and thumb frame 39, and other types draw nothing. Negative inputs clamp to 0. The
	 * track splits into steps + 1 slots of heightr / (steps + 1) px; in type 0 with heightr 100,
	 * steps 4 and currentStep 2 the thumb lands at y + 3 + 20 * 2 = y + 43.
	 */
	public static void drawScrollBar(Graphics g, int x, int y, int heightr, int currentStep, int steps, int type){
		//drawVScrollBar
	    if (type == 0) 
	    {
		      g.setColor(5251333);
		      g.drawRect(x, y, 5, heightr - 1);
		      g.drawRect(x + 2, y + 2, 1, heightr - 5);
		      g.setColor(15384917);
		      g.drawRect(x + 1, y + 1, 3, heightr - 3);
		      if (steps < 0) {
		          steps = 0;
		        }
		        if (currentStep < 0) {
		          currentStep = 0;
		        }
		        // Zero steps means nothing to scroll, so only the track is drawn.
		        if (steps == 0) {
		          return;
		        }
		        int j = heightr / (steps + 1);
		        // The final step is pinned to the bottom so integer rounding cannot leave a gap:
		        // with heightr 100 the thumb sits at y + 92.
		        if (steps == currentStep) {
		        	BattleScene.uiSheet.drawFrame(g, 29, x + 1, y + heightr - 6 - 2, false);
		        } else {
		        	BattleScene.uiSheet.drawFrame(g, 29, x + 1, y + 3 + j * currentStep, false);
		        }
	    }else
	    {
	    	if (type == 1)
		    {
	    		
		      g.setColor(3615505);
		      g.fillRect(x, y, 7, heightr - 1);
		      
		      g.setColor(0);
		      g.drawRect(x, y, 7, heightr - 1);
		      if (steps < 0) {
		          steps = 0;
		        }
		        if (currentStep < 0) {
		          currentStep = 0;
		        }
		        // Caps are drawn before the zero-steps return, so they appear even when there is
		        // nothing to scroll.
		        BattleScene.uiSheet.drawFrame(g, 27, x, y, false);
		        BattleScene.uiSheet.drawFrame(g, 28, x, y + heightr - 7, false);
			      if (steps == 0) {
			          return;
			        }
		        int j = heightr / (steps + 1);
		        if (steps == currentStep) {
		        	// The bottom offset is 7 px larger than in type 0 to clear the bottom cap.
		        	BattleScene.uiSheet.drawFrame(g, 39, x + 1, y + heightr - 6 - 7, false);
		        } else {
		        	BattleScene.uiSheet.drawFrame(g, 39, x + 1, y + 6 + j * currentStep, false);
		        }
		    }
	    }
	}

	/**
	 * Fills a 6-px column in backColor and draws a 4-px block marking position percents among
	 * stepNum + 1 slots of (heightr - 2) / (stepNum + 1) px. Example: heightr 52, stepNum 4 and
	 * percents 1 give 10-px slots and a block at y + 11. When percents equals stepNum the block is
	 * aligned to the bottom inner edge instead; negative inputs clamp to 0.
	 */
	public static void drawProgressBar(Graphics g, int backColor, int barColor, int x, int y, int heightr, int percents, int stepNum){
		if (stepNum < 0) {
	      stepNum = 0;
	    }
	    if (percents < 0) {
	      percents = 0;
	    }
	    int j = (heightr - 2) / (stepNum + 1);
	    g.setColor(backColor);
	    g.fillRect(x, y, 6, heightr);
	    // With zero steps only the background is drawn.
	    if (stepNum == 0) {
	      return;
	    }
	    g.setColor(barColor);

	    if (percents == stepNum) {
	    	g.fillRect(x + 1, y + heightr - j - 1, 4, j);
	    } else {
	    	g.fillRect(x + 1, y + 1 + j * percents, 4, j);
	    }
	}

	/**
	 * Maps a touch on a 6-px-wide strip to one of heightpixels + 1 equal slots and returns that
	 * slot; otherwise returns index, clamped to at least 0. All bounds are strict, so touches on
	 * the strip's edges or exactly on a slot boundary keep index. Example: y 0, heightr 100,
	 * heightpixels 4 give 20-px slots, and touchY 45 returns 2 since it lies between 40 and 60.
	 */
	public static int getTouchedIndex(int x, int y, int heightr,int index, int heightpixels){
		if (heightpixels < 0) {
	      heightpixels = 0;
	    }
	    if (index < 0) {
	      index = 0;
	    }
	    if ((GameCanvas.touchX > x) && (GameCanvas.touchX < x + 6) && (GameCanvas.touchY > y) && (GameCanvas.touchY < y + heightr)) {
	    	for (int i = 0; i <=heightpixels; i++) {
	    	      if ((GameCanvas.touchY > y + i * heightr / (heightpixels + 1)) && (GameCanvas.touchY < y + heightr / (heightpixels + 1) * (1 + i))) {
	    	        return i;
	    	      }
	    	    }
	    }

	    return index;
	}

	/**
	 * Fills a widthr x heightx box at (x, y) in the style chosen by heightal, 0 to 5; other values
	 * draw nothing. Style 0 has a black outer and a single inner outline; styles 1, 2, 3 and 5 use
	 * three nested rectangles with corner frames 30 to 33. Style 5 skips the fill, leaving what is
	 * already drawn inside (drawListBox uses it over its rows), and style 4 is built entirely from
	 * sheet tiles.
	 */
	public static void drawPanel(Graphics g, int color, int x, int y, int widthr, int heightx, int heightal){
		if (heightal == 0)
		{
	    g.setColor(color);
	    g.fillRect(x, y, widthr, heightx);
	    g.setColor(0);
	    g.drawRect(x, y, widthr - 1, heightx - 1);
	    g.setColor(16753152);
	    g.drawRect(x + 1, y + 1, widthr - 3, heightx - 3);
	    return;
		}else
	    {
	    	if (heightal == 1)
		    {
		      g.setColor(color);
		      g.fillRect(x, y, widthr, heightx);
		      
		      g.setColor(5251333);
		      g.drawRect(x, y, widthr - 1, heightx - 1);
		      g.drawRect(x + 2, y + 2, widthr - 5, heightx - 5);
		      g.setColor(15384917);
		      g.drawRect(x + 1, y + 1, widthr - 3, heightx - 3);
		      

		      // Only frame 30's size is read, so all four corner frames are placed as if they
		      // shared its width and height.
		      BattleScene.uiSheet.computeBounds(borderSize, 30);
		      
		      BattleScene.uiSheet.drawFrame(g, 32, x, y, false);
		      BattleScene.uiSheet.drawFrame(g, 33, x + widthr - borderSize[2], y, false);
		      BattleScene.uiSheet.drawFrame(g, 30, x, y + heightx - borderSize[3], false);
		      BattleScene.uiSheet.drawFrame(g, 31, x + widthr - borderSize[2], y + heightx - borderSize[3], false);
		    }else
		    {
		    	if (heightal == 2)
			    {
			      g.setColor(color);
			      g.fillRect(x, y, widthr, heightx);
			      
			      g.setColor(5251333);
			      g.drawRect(x, y, widthr - 1, heightx - 1);
			      g.drawRect(x + 2, y + 2, widthr - 5, heightx - 5);
			      g.setColor(15384917);
			      g.drawRect(x + 1, y + 1, widthr - 3, heightx - 3);
			      
			      BattleScene.uiSheet.computeBounds(borderSize, 30);
			      
			      BattleScene.uiSheet.drawFrame(g, 32, x, y, false);
			      BattleScene.uiSheet.drawFrame(g, 33, x + widthr - borderSize[2], y, false);
			      BattleScene.uiSheet.drawFrame(g, 30, x, y + heightx - borderSize[3], false);
			      BattleScene.uiSheet.drawFrame(g, 31, x + widthr - borderSize[2], y + heightx - borderSize[3], false);
			      
			      // Style 2 adds frame 9 at the top right and rows of frame 37 along the top and
			      // bottom.
			      BattleScene.uiSheet.computeBounds(borderSize, 9);
			      BattleScene.uiSheet.drawFrame(g, 9, x + widthr - borderSize[2] - 3, y + 3, false);
			      BattleScene.uiSheet.computeBounds(borderSize, 37);
			      // Ornament count between the corners: widthr 100 with 8-px frames gives (100 -
			      // 32 - 10) / 8 = 7 tiles, the first at x + 21.
			      int i = (widthr - 4 * borderSize[2] - 10) / borderSize[2];
			      for (int j = 0; j < i; j++)
			      {
			    	  BattleScene.uiSheet.drawFrame(g, 37, x + 5 + borderSize[2] * (2 + j), y + 5, false);
			    	  BattleScene.uiSheet.drawFrame(g, 37, x + 5 + borderSize[2] * (2 + j), y + heightx - borderSize[3] - 5, false);
			      }
			    }else
			    {
			    	if (heightal == 3)
				    {
				      g.setColor(color);
				      g.fillRect(x, y, widthr, heightx);
				      
				      g.setColor(5251333);
				      g.drawRect(x, y, widthr - 1, heightx - 1);
				      g.drawRect(x + 2, y + 2, widthr - 5, heightx - 5);
				      g.setColor(15384917);
				      g.drawRect(x + 1, y + 1, widthr - 3, heightx - 3);
				      
				      BattleScene.uiSheet.computeBounds(borderSize, 30);
				      
				      BattleScene.uiSheet.drawFrame(g, 32, x, y, false);
				      BattleScene.uiSheet.drawFrame(g, 33, x + widthr - borderSize[2], y, false);
				      BattleScene.uiSheet.drawFrame(g, 30, x, y + heightx - borderSize[3], false);
				      BattleScene.uiSheet.drawFrame(g, 31, x + widthr - borderSize[2], y + heightx - borderSize[3], false);
				      
				      BattleScene.uiSheet.computeBounds(borderSize, 9);
				      BattleScene.uiSheet.drawFrame(g, 9, x + widthr - borderSize[2] - 3, y + 3, false);
				      // Style 3 also draws a flipped frame 9 at the top left.
				      BattleScene.uiSheet.drawFrame(g, 9, x + borderSize[2] + 3, y + 3, true);
				      BattleScene.uiSheet.computeBounds(borderSize, 37);
				      int i = (widthr - 4 * borderSize[2] - 10) / borderSize[2];
				      for (int j = 0; j < i; j++)
				      {
				    	  BattleScene.uiSheet.drawFrame(g, 37, x + 5 + borderSize[2] * (2 + j), y + 5, false);
				    	  BattleScene.uiSheet.drawFrame(g, 37, x + 5 + borderSize[2] * (2 + j), y + heightx - borderSize[3] - 5, false);
				      }
				    }else
				    {
				    	if (heightal == 4)
					    {
					      // tiled background, then edges, then corners
					      BattleScene.uiSheet.computeBounds(tileSize, 0);
					      BattleScene.uiSheet.computeBounds(hEdgeSize, 42);
					      BattleScene.uiSheet.computeBounds(vEdgeSize, 43);
					      // Background tiles fill the area inside the edges in whole tiles; on the
					      // last column an extra tile is drawn flush against the inner right edge
					      // to cover the remainder. Example: inner width 100 with 16-px tiles
					      // draws six tiles up to 96, then one at 84 covering to 100. An area
					      // smaller than one tile gets no background.
					      for (int j = 0; j < (heightx - 2 * hEdgeSize[3]) / tileSize[3]; j++) {
					        for (int i = 0; i < (widthr - 2 * vEdgeSize[2]) / tileSize[2]; i++)
					        {
					          BattleScene.uiSheet.drawFrame(g, 0, x + i * tileSize[2] + vEdgeSize[2], y + j * tileSize[3] + hEdgeSize[3], false);
					          if ((i == (widthr - 2 * vEdgeSize[2]) / tileSize[2] - 1) && (i * tileSize[2] < widthr - 2 * vEdgeSize[2])) {
					        	  BattleScene.uiSheet.drawFrame(g, 0, x + widthr - tileSize[2] - vEdgeSize[2], y + j * tileSize[3] + hEdgeSize[3], false);
					          }
					        }
					        // On the last row a further row is drawn flush against the inner
					        // bottom edge, with the same flush tile at its right end.
					        if ((j == (heightx - 2 * hEdgeSize[3]) / tileSize[3] - 1) && (j * tileSize[3] < heightx)) {
					          for (int i = 0; i < (widthr - 2 * vEdgeSize[2]) / tileSize[2]; i++)
					          {
					        	  BattleScene.uiSheet.drawFrame(g, 0, x + i * tileSize[2] + vEdgeSize[2], y + heightx - hEdgeSize[3] - tileSize[3], false);
					            if ((i == (widthr - 2 * vEdgeSize[2]) / tileSize[2] - 1) && (i * tileSize[2] < widthr - 2 * vEdgeSize[2])) {
					            	BattleScene.uiSheet.drawFrame(g, 0, x + widthr - tileSize[2] - vEdgeSize[2], y + heightx - hEdgeSize[3] - tileSize[3], false);
					            }
					          }
					        }
					      }
					      // Top edges use frame 42 and bottom edges frame 44, both spaced by frame
					      // 42's width, with the last piece placed flush against the right end.
					      for (int i = 0; i < (widthr - padding * 2) / hEdgeSize[2]; i++)
					      {
					    	  BattleScene.uiSheet.drawFrame(g, 42, x + padding + hEdgeSize[2] * i, y, false);
					    	  BattleScene.uiSheet.drawFrame(g, 44, x + padding + hEdgeSize[2] * i, y + heightx - hEdgeSize[3], false);
					        if ((i == (widthr - padding * 2) / hEdgeSize[2] - 1) && (i * hEdgeSize[2] < widthr - padding * 2))
					        {
					        	BattleScene.uiSheet.drawFrame(g, 42, x + widthr - padding - hEdgeSize[2], y, false);
					        	BattleScene.uiSheet.drawFrame(g, 44, x + widthr - padding - hEdgeSize[2], y + heightx - hEdgeSize[3], false);
					        }
					      }
					      // Side edges use frame 43 on both sides; the right copy is drawn at x +
					      // widthr with the flip flag set, the same way the right-hand corners are
					      // placed.
					      for (int j = 0; j < (heightx - padding * 2) / vEdgeSize[3]; j++)
					      {
					    	  BattleScene.uiSheet.drawFrame(g, 43, x, y + padding + vEdgeSize[3] * j, false);
					    	  BattleScene.uiSheet.drawFrame(g, 43, x + widthr, y + padding + vEdgeSize[3] * j, true);
					        if ((j == (heightx - padding * 2) / vEdgeSize[3] - 1) && ((heightx - padding * 2) / vEdgeSize[3] < heightx - padding * 2))
					        {
					        	BattleScene.uiSheet.drawFrame(g, 43, x, y + heightx - padding - vEdgeSize[3], false);
					        	BattleScene.uiSheet.drawFrame(g, 43, x + widthr, y + heightx - padding - vEdgeSize[3], true);
					        }
					      }
					      // Corners are drawn last so they cover the ends of the edge tiles.
					      BattleScene.uiSheet.computeBounds(borderSize, 40);
					      
					      BattleScene.uiSheet.drawFrame(g, 40, x, y, false);
					      BattleScene.uiSheet.drawFrame(g, 40, x + widthr, y, true);
					      BattleScene.uiSheet.drawFrame(g, 41, x, y + heightx - borderSize[3], false);
					      BattleScene.uiSheet.drawFrame(g, 41, x + widthr, y + heightx - borderSize[3], true);
					    }else
					    {
					    	if (heightal == 5)
						    {
						      g.setColor(5251333);
						      g.drawRect(x, y, widthr - 1, heightx - 1);
						      g.drawRect(x + 2, y + 2, widthr - 5, heightx - 5);
						      g.setColor(15384917);
						      g.drawRect(x + 1, y + 1, widthr - 3, heightx - 3);
						      
						      BattleScene.uiSheet.computeBounds(borderSize, 30);
						      
						      BattleScene.uiSheet.drawFrame(g, 32, x, y, false);
						      BattleScene.uiSheet.drawFrame(g, 33, x + widthr - borderSize[2], y, false);
						      BattleScene.uiSheet.drawFrame(g, 30, x, y + heightx - borderSize[3], false);
						      BattleScene.uiSheet.drawFrame(g, 31, x + widthr - borderSize[2], y + heightx - borderSize[3], false);
						    }
					    }
				    }
			    }
		    }
	    }
	}
	
	/**
	 * Stacks numRows rows pixels_h tall with a 1-px overlap (row k starts at y + (pixels_h - 1) *
	 * k), highlights row index, frames the whole box with drawPanel style 5, then centers param[k]
	 * in each row. Rows past param.length stay empty, and a string wider than the row gets a
	 * negative offset and starts left of it.
	 */
	public static void drawListBox(Graphics g, String[] param, int x, int y, int pixels_w, int pixels_h, int numRows, int index)
	{
		    g.setColor(15384917);
		    g.fillRect(x, y, pixels_w, pixels_h * numRows);
		    g.setColor(16580532);
		    // The highlight uses the same 1-px-overlap spacing as the row outlines, so it lines up
		    // with row index.
		    g.fillRect(x, y + index * (pixels_h - 1), pixels_w, pixels_h);
		    g.setColor(13409101);
		  for (int j = 0; j < numRows; j++)
		    {
		      g.drawRect(x + 1, y + 1 + (pixels_h - 1) * j, pixels_w - 2, pixels_h);
		    }
		  g.setColor(0);
		  g.drawRect(x, y, pixels_w, pixels_h * numRows);
		  drawPanel(g, 15384917, x, y, pixels_w, pixels_h * numRows, 5);
		  g.setColor(7292440);
		  for (int k = 0; k < numRows; k++) {
		    if (k < param.length) {
			      // Example: pixels_w 100, a two-character string and charWidth 12 start at x + 1
			      // + (98 - 24) / 2 = x + 38.
			      g.drawString("" + param[k], x + 1 + (pixels_w - 2 - param[k].length() * charWidth) / 2, y + 1 + (pixels_h - 1) * k + (pixels_h - 1 - fontHeight) / 2, 0);
		    }
		  }
		  return;
	}
	
	  /**
	   * Draws a centered style-1 panel with the two buttonLabels side by side, the one at selected
	   * in the highlight color and the other in the normal color. Values above 1 fall back to 0,
	   * and a negative value highlights neither. The panel width is 2 * length * charWidth + 20
	   * from label 0: two-character labels with charWidth 12 give 68 px, and the height is
	   * fontHeight + 8.
	   */
	  public static void drawConfirmDialog(Graphics g, int selected)
	  {
	    if (selected > 1) {
	      selected = 0;
	    }
	    drawPanel(g, 16580532, (200 - (buttonLabels[0].length() * 2 * charWidth + margin * 5 * 2)) / 2 + offsetX, (220 - (fontHeight + margin * 2 * 2)) / 2 + offsetY, buttonLabels[0].length() * 2 * charWidth + margin * 5 * 2, fontHeight + margin * 2 * 2, 1);
	    int i = 0;
	    for (;;)
	    {
	      if (i >= 2) {
	        return;
	      }
	      if (selected == i) {
		        g.setColor(16711680);
		      } else {
		        g.setColor(5251333);
		      }
		      // Labels start from a row 2 * length * charWidth + 8 wide centered in the layout,
		      // each shifted by (length * charWidth + 8) * i; with two-character labels and
		      // charWidth 12 the second starts 32 px after the first.
		      g.drawString(buttonLabels[i], (200 - (buttonLabels[i].length() * 2 * charWidth + margin * 2 * 2)) / 2 + offsetX + (buttonLabels[i].length() * charWidth + margin * 2 * 2) * i, (220 - fontHeight) / 2 + offsetY, 0);

	      i++;
	    }
	  }
  
	  /**
	   * Draws a 160-px style-1 panel raised 20 px above center with the text
	   * BattleScene.texts[unit.stats[7]], frame 4 on the left and a flipped copy on the right, and
	   * two 60x7 gauges with current/max text for stats 9/10 and 13/14. The gauge ratios divide by
	   * stats[10] and stats[14], so a zero there throws ArithmeticException.
	   */
	  void drawUnitInfo(Graphics g, Unit unit)
	  {
	    int i = 60;
	    int j = 7;
	    int k = 160;
	    // Panel height is glyphHeight + 64; a 12-px glyph gives 76.
	    int m = glyphHeight + 2 * j + 50;
	    
	    drawPanel(g, 13343040, (200 - k) / 2 + offsetX, (220 - m) / 2 + offsetY - 20, k, m, 1);
	    
	    BattleScene.uiSheet.drawFrame(g, 4, (200 - k) / 2 + offsetX + margin * 4, (220 - m) / 2 + offsetY + 5, false);
	    BattleScene.uiSheet.drawFrame(g, 4, (200 - k) / 2 + offsetX + k - margin * 4, (220 - m) / 2 + offsetY + 5, true);
	    
	    BattleScene.textRenderers[3].drawText(BattleScene.texts[unit.stats[7]], g, (200 - BattleScene.texts[unit.stats[7]].length() * glyphWidth) / 2 + offsetX, (220 - m) / 2 + offsetY + margin * 2, 0);
	    
	    // Example: stats[9] 30 of stats[10] 120 gives 25 percent, which drawGauge turns into 15 of
	    // 60 px.
	    drawGauge(g, 11274259, (200 - i) / 2 + offsetX, (220 - m) / 2 + offsetY + margin * 3 + glyphHeight, i, j, unit.stats[9] * 100 / unit.stats[10]);
	    drawGauge(g, 761584, (200 - i) / 2 + offsetX, (220 - m) / 2 + offsetY + margin * 3 + glyphHeight + j, i, j, unit.stats[13] * 100 / unit.stats[14]);
	    

	    // The numbers are drawn over the gauges at the same coordinates, after them so they stay
	    // visible.
	    BattleScene.textRenderers[4].drawText(unit.stats[9]+ "/" + unit.stats[10], g, (200 - i) / 2 + offsetX, (220 - m) / 2 + offsetY + margin * 3 + glyphHeight, 0);
	    BattleScene.textRenderers[4].drawText(unit.stats[13]+ "/" + unit.stats[14], g, (200 - i) / 2 + offsetX, (220 - m) / 2 + offsetY + margin * 3 + glyphHeight + j, 0);

	  }

/**
 * Clears the inside to black, fills percent of width from the left in color, then draws three
 * nested rectangles over the fill. percent is used as given: 150 on a 60-px gauge fills 90 px.
 */
public static void drawGauge(Graphics g, int color, int x, int y, int width, int height, int percent) {
	g.setColor(0);
	g.fillRect(x + 1, y + 1, width - 2, height - 2);
	g.setColor(color);
	g.fillRect(x, y, percent * width / 100, height);
	g.setColor(5251333);
	g.drawRect(x, y, width - 1, height - 1);
	g.drawRect(x + 2, y + 2, width - 5, height - 5);
	g.setColor(15384917);
	g.drawRect(x + 1, y + 1, width - 3, height - 3);
}

/**
 * Integer division rounded up when the remainder is positive: ceilDiv(7, 3) = 3, ceilDiv(6, 3) =
 * 2. A negative val has a non-positive remainder in Java, so it truncates, and ceilDiv(-7, 3) = -2
 * is also the ceiling; sepNum 0 throws ArithmeticException.
 */
public static int ceilDiv(int val, int sepNum){
	  if (val % sepNum > 0)
	    {
	      val = val / sepNum + 1;
	    }
	    else
	    {
	      val = val / sepNum;
	    }
	    return val;
}

/**
 * Integer.MIN_VALUE stays negative because negating it overflows.
 */
public static int abs(int val){
	 if (val < 0)
	    {
	      val *= -1;
	    }
	    return val;
}

/**
 * Writes entries 0 to 3 only, so paramArray needs at least four entries.
 */
public static void setRect(int[] paramArray, int x, int y, int width, int height){
	paramArray[0] = x;
	paramArray[1] = y;
	paramArray[2] = width;
	paramArray[3] = height;
}

public static void resetPointer(){
	pointerX = 0;
	pointerY = 0;
}

/**
 * Lays out gridRows x gridCols cells with equal gaps inside a gridWidth x gridHeight area, frames
 * each one, and fills cells with items starting at row startRow of itemIds, showing each item's
 * icon and its count from Unit.itemCounts. selectedIndex is a position on the visible page; the
 * cursor is drawn around that cell and its corner saved in cursorX and cursorY.
 */
public static void drawItemGrid(Graphics g, int[] itemIds, int itemCount, int itemX,
		int itemY, int gridWidth, int gridHeight, int gridRows, int gridCols, int startRow, int selectedIndex){
	// Gap example: gridWidth 120, 4 columns and 20-px cells give (120 - 80) / 5 = 8 px, so column
	// c starts at itemX + 8 * (1 + c) + 20 * c - 2.
	int gapX = (gridWidth - gridCols * cellSize[2]) / (gridCols + 1);
	int gapY = (gridHeight - gridRows * cellSize[3]) / (gridRows + 1);
	
	int i;
	int cellX;
	int cellY;
	for (i = 0; i < gridRows * gridCols; i++)
	{
		g.setColor(5251333);
		g.fillRect(cellX = itemX + gapX * (1 + i % gridCols) + cellSize[2] * (i % gridCols) - 2, 
				cellY = itemY + gapY * (1 + i / gridCols) + cellSize[3] * (i / gridCols) - 2, cellSize[2] + 3, cellSize[3] + 3);
		
		g.setColor(15384917);
		g.drawRect(cellX, cellY, cellSize[2] + 1, cellSize[3] + 1);
		// Cells past itemCount keep only their frame.
		if (i + startRow * gridCols < itemCount)
		{
			// item icon frame comes from the item table, 14 entries per item
			BattleScene.itemIconSheet.drawFrame(g, GameData.itemData[
                                  			      itemIds[i + startRow * gridCols] * 14	+ 11], cellX + 1, cellY + 1, false);
			BattleScene.textRenderers[4].drawText("" + Unit.itemCounts[itemIds[i + startRow * gridCols]], 
					g, cellX + 10, cellY + cellSize[3] / 2, 0);
		}
	}
	// The cursor sits 1 px further out than the cell frame and is skipped when nothing is selected
	// or the list is empty.
	if (selectedIndex >= 0 && itemCount > 0)
	{
		cursor.setPosition(cursorX = itemX + gapX * (1 + selectedIndex % gridCols) + cellSize[2] * (selectedIndex % gridCols) - 3, 
				cursorY = itemY + gapY * (1 + selectedIndex / gridCols) + cellSize[3] * (selectedIndex / gridCols) - 3, false);
		cursor.draw(g);
	}
}
/**
 * Returns the first page cell that GameCanvas.isTouched reports for rect, or -1 when touch is
 * disabled or nothing matches, placing cells with the same gap arithmetic as drawItemGrid. The
 * result is a page position: adding startRow * gridCols gives the index into itemIds, as
 * drawItemGrid does. paramGraphics is not read.
 */
public static int findGridIndex(Graphics paramGraphics, int itemX, int itemY, int gridWidth, int gridHeight, int gridRows, int gridCols){
	int gapX = (gridWidth - gridCols * cellSize[2]) / (gridCols + 1);
	int gapY = (gridHeight - gridRows * cellSize[3]) / (gridRows + 1);
	int cellX;
	int cellY;
	
	if (GameCanvas.touchDisabled)
		return -1;
	
	for (int index = 0; index < gridRows * gridCols; index++)
	{
		// Arguments are evaluated left to right, so cellX and cellY are assigned before the third
		// and fourth arguments read them.
		setRect(rect, cellX = itemX + gapX * (1 + index % gridCols) + cellSize[2] * (index % gridCols) - 2, 
				cellY = itemY + gapY * (1 + index / gridCols) + cellSize[3] * (index / gridCols) - 2, cellX + cellSize[2], cellY + cellSize[3]);
		if (GameCanvas.isTouched(rect))
			return index;
	}
	return -1;
}

public static int getCursorX(){
	return cursorX;
}
public static int getCursorY(){
	return cursorY;
}

/**
 * Tiles the top edge with frame 58 and the bottom edge with frame 55 between the corners, both
 * spaced by frame 55's size, then places corner frames 53 and 54 with flipped copies on the right.
 * The loop's <= draws one tile past the whole ones: width 176 with 16-px corners and 12-px tiles
 * runs i from 0 to 12.
 */
public static void drawWindowFrame(Graphics g, int srcX, int srcY, int dstWidth, int dstHeight){
		  // top and bottom edges, corners, then the two softkey icons
		  BattleScene.uiSheet.computeBounds(insets, 53);
		  int cornerWidth = insets[2];
		  BattleScene.uiSheet.computeBounds(borderSize, 55);
	  for (int i = 0; i <= (dstWidth - cornerWidth - cornerWidth) / borderSize[2]; i++)
	    {
	    	BattleScene.uiSheet.drawFrame(g, 58, srcX + cornerWidth + borderSize[2] * i, srcY, false);
	    	BattleScene.uiSheet.drawFrame(g, 55, srcX + cornerWidth + borderSize[2] * i, srcY + dstHeight - borderSize[3], false);
	    }
	  // A final edge tile is placed flush against the right corner to cover the remainder.
	  BattleScene.uiSheet.drawFrame(g, 58, srcX + dstWidth - cornerWidth - borderSize[2], srcY, false);
	  BattleScene.uiSheet.drawFrame(g, 55, srcX + dstWidth - cornerWidth - borderSize[2], srcY + dstHeight - borderSize[3], false);
	  
	  BattleScene.uiSheet.drawFrame(g, 53, srcX, srcY, false);
	  BattleScene.uiSheet.drawFrame(g, 53, srcX + dstWidth, srcY, true);

	  BattleScene.uiSheet.drawFrame(g, 54, srcX, srcY + dstHeight - insets[3], false);
	  BattleScene.uiSheet.drawFrame(g, 54, srcX + dstWidth, srcY + dstHeight - insets[3], true);
	  
	  BattleScene.uiSheet.drawFrame(g, 8, srcX + 25, srcY + dstHeight - 20, false);
	  BattleScene.uiSheet.drawFrame(g, 7, srcX + dstWidth - 40, srcY + dstHeight - 20, false);
}
/**
 * Outlines the box in whatever color is already set, then centers lable by character count times
 * charWidth.
 */
public static void drawLabelBox(Graphics g, String lable, int x, int y, int w, int h){
	g.drawRect(x, y, w, h);
	int textX = x + (w - lable.length() * charWidth) / 2;
	int textY = y + (h - fontHeight) / 2;
	g.drawString(lable, textX, textY, 0);
}
/**
 * Draws a w x h button in style type: 0 to 6 and 9 are flat fills with an outline, labelled with
 * the system font centered vertically or with BattleScene.textRenderers[3] 1 px below the top; 7
 * and 8 build the border from uiSheet edge and corner frames. Any other type falls back to
 * drawLabelBox.
 */
public static void drawButton(Graphics g, String label, int x, int y, int w, int h, int type){
	if (type == 0)
	{
		g.setColor(13343040);
		g.fillRect(x, y, w, h);
		
		g.setColor(5251333);
		g.drawRect(x, y, w, h);

		// Anchored HCENTER | TOP, so x + w / 2 is the text's center; the label takes the outline
		// color since none is set after drawRect.
		g.drawString(label, x + w / 2, y + (h - fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);

	}
	else
	if (type == 1)
	{
		g.setColor(7292440);
		g.fillRect(x, y, w, h);
		
		g.setColor(5251333);
		g.drawRect(x, y, w, h);

		BattleScene.textRenderers[3].drawText(label, g, x + w / 2, y + 1, Graphics.HCENTER | Graphics.TOP);
	}else
	if (type == 2)
	{
		g.setColor(3011823);
		g.fillRect(x, y, w, h);
		
		g.setColor(31639);
		g.drawRect(x, y, w, h);

		g.setColor(5251333);

		g.drawString(label, x + w / 2, y + (h - fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
	}else
	if (type == 3)
	{
		g.setColor(13343040);
		g.fillRect(x, y, w, h);
		
		g.setColor(5251333);
		g.drawRect(x, y, w, h);

		BattleScene.textRenderers[3].drawText(label, g, x + w  / 2, y + 1, Graphics.HCENTER | Graphics.TOP);
	}else
	if (type == 4)
	{
		g.setColor(7292440);
		g.fillRect(x, y, w, h);
		
		g.setColor(5251333);
		g.drawRect(x, y, w, h);
		
		g.setColor(16580532);
		g.drawString(label, x + w / 2, y + (h - fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
	}else
	if (type == 5)
	{
		g.setColor(357577);
		g.fillRect(x, y, w, h);
		
		g.setColor(5251333);
		g.drawRect(x, y, w, h);
		g.setColor(16777215);
		g.drawRect(x + 1, y + 1, w - 2, h - 2);
		
		g.setColor(5251333);
		g.drawString(label, x + w  / 2, y + (h - fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
	}else
	if (type == 6)
    {
      g.setColor(52479);
      g.fillRect(x, y, w, h);
      
      g.setColor(5251333);
      g.drawRect(x, y, w, h);
      g.setColor(16777215);
      g.drawRect(x + 1, y + 1, w - 2, h - 2);
      
      g.setColor(5251333);
      g.drawString(label, x +   w  / 2, y + (h- fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
    }else
	    if (type == 7)
	    {
	      g.setColor(1865398);
	      g.fillRect(x, y, w, h);
	      // Top and bottom edges (frames 63 and 64) are both spaced by frame 64's width, with the
	      // last piece flush against the right end.
	      BattleScene.uiSheet.computeBounds(hEdgeSize, 64);
	      for (int i = 0; i < (w - padding * 2) / hEdgeSize[2]; i++)
	      {
	        BattleScene.uiSheet.drawFrame(g, 63, x + padding + hEdgeSize[2] * i, y, false);
	        BattleScene.uiSheet.drawFrame(g, 64, x + padding + hEdgeSize[2] * i, y + h - hEdgeSize[3], false);
	        if ((i == (w - padding * 2) / hEdgeSize[2] - 1) && (i * hEdgeSize[2] < w - padding * 2))
	        {
	          BattleScene.uiSheet.drawFrame(g, 63, x + w - padding - hEdgeSize[2], y, false);
	          BattleScene.uiSheet.drawFrame(g, 64, x + w - padding - hEdgeSize[2], y + h - hEdgeSize[3], false);
	        }
	      }
	      // Side edges use frames 65 and 66, with the right one placed at x + w minus frame 66's
	      // width rather than flipped.
	      BattleScene.uiSheet.computeBounds(vEdgeSize, 66);
	      for (int j = 0; j < (h - padding * 2) / vEdgeSize[3]; j++)
	      {
	        BattleScene.uiSheet.drawFrame(g, 65, x, y + padding + vEdgeSize[3] * j, false);
	        BattleScene.uiSheet.drawFrame(g, 66, x + w - vEdgeSize[2], y + padding + vEdgeSize[3] * j, false);
	        if ((j == (h - padding * 2) / vEdgeSize[3] - 1) && ((h - padding * 2) / vEdgeSize[3] < h - padding * 2))
	        {
	          BattleScene.uiSheet.drawFrame(g, 65, x, y + h - padding - vEdgeSize[3], false);
	          BattleScene.uiSheet.drawFrame(g, 66, x + w - vEdgeSize[2], y + h - padding - vEdgeSize[3], false);
	        }
	      }
	      BattleScene.uiSheet.computeBounds(borderSize, 62);
	      
	      BattleScene.uiSheet.drawFrame(g, 59, x, y, false);
	      BattleScene.uiSheet.drawFrame(g, 61, x + w - borderSize[2], y, false);
	      BattleScene.uiSheet.drawFrame(g, 60, x, y + h - borderSize[3], false);
	      BattleScene.uiSheet.drawFrame(g, 62, x + w - borderSize[2], y + h - borderSize[3], false);
	      
	      g.setColor(16777215);
	      g.drawString(label, x + w / 2, y + (h - fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
	    }else
	    if (type == 8)
	    {
	      // Type 8 widens the box by 7 px on each side before drawing, so it reaches outside the
	      // given x and w.
	      x -= 7;
	      w += 14;
	      g.setColor(4963114);
	      g.fillRect(x, y, w, h);
	      BattleScene.uiSheet.computeBounds(hEdgeSize, 50);
	      for (int i = 0; i < (w - padding * 2) / hEdgeSize[2]; i++)
	      {
	        BattleScene.uiSheet.drawFrame(g, 49, x + padding + hEdgeSize[2] * i, y, false);
	        BattleScene.uiSheet.drawFrame(g, 50, x + padding + hEdgeSize[2] * i, y + h - hEdgeSize[3], false);
	        if ((i == (w - padding * 2) / hEdgeSize[2] - 1) && (i * hEdgeSize[2] < w - padding * 2))
	        {
	          BattleScene.uiSheet.drawFrame(g, 49, x + w - padding - hEdgeSize[2], y, false);
	          BattleScene.uiSheet.drawFrame(g, 50, x + w - padding - hEdgeSize[2], y + h - hEdgeSize[3], false);
	        }
	      }
	      BattleScene.uiSheet.computeBounds(vEdgeSize, 56);
	      for (int j = 0; j < (h - padding * 2) / vEdgeSize[3]; j++)
	      {
	        BattleScene.uiSheet.drawFrame(g, 56, x, y + padding + vEdgeSize[3] * j, false);
	        BattleScene.uiSheet.drawFrame(g, 57, x + w - vEdgeSize[2], y + padding + vEdgeSize[3] * j, false);
	        if ((j == (h - padding * 2) / vEdgeSize[3] - 1) && ((h - padding * 2) / vEdgeSize[3] < h - padding * 2))
	        {
	          BattleScene.uiSheet.drawFrame(g, 56, x, y + h - padding - vEdgeSize[3], false);
	          BattleScene.uiSheet.drawFrame(g, 57, x + w - vEdgeSize[2], y + h - padding - vEdgeSize[3], false);
	        }
	      }
	      BattleScene.uiSheet.computeBounds(borderSize, 46);
	      
	      BattleScene.uiSheet.drawFrame(g, 45, x, y, false);
	      BattleScene.uiSheet.drawFrame(g, 48, x + w - borderSize[2], y, false);
	      BattleScene.uiSheet.drawFrame(g, 46, x, y + h - borderSize[3], false);
	      BattleScene.uiSheet.drawFrame(g, 47, x + w - borderSize[2], y + h - borderSize[3], false);
	      
	      g.setColor(16777215);
	      g.drawString(label, x + w / 2, y + (h - fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
	    }else
	    if (type == 9)
	    {
	      g.setColor(13480837);
	      g.fillRect(x, y, w, h);
	      
	      g.setColor(5251333);
	      g.drawRect(x, y, w, h);
	      BattleScene.textRenderers[3].drawText(label, g, x +  w / 2, y + 1, Graphics.HCENTER | Graphics.TOP);
	    }else
	    {
	    	drawLabelBox(g, label, x, y, w, h);
	    }
}

/**
 * Draws a 50-px card as tall as uiSheet frame 67: that frame tiled across with a flush last tile,
 * three nested rectangles and corner frames 30 to 33, then sprites[type] centered horizontally 6
 * px above the bottom. type must be 0 to 3 and a UiRenderer must have been constructed so
 * sprites[type] exists.
 */
public static void drawCard(Graphics g, int x, int y, int type){
	BattleScene.uiSheet.computeBounds(borderSize, 67);
	int cardWidth = 50;
	int cardHeight = borderSize[3];
	for (int i = 0; i < cardWidth / borderSize[2]; i++)
    {
    	BattleScene.uiSheet.drawFrame(g, 67, x + i * borderSize[2], y, false);
	        if (i == cardWidth / borderSize[2] - 1)
	          BattleScene.uiSheet.drawFrame(g, 67, x + cardWidth - borderSize[2], y, false);
    }
	 g.setColor(5251333);
     g.drawRect(x, y, cardWidth - 1, cardHeight - 1);
     g.drawRect(x + 2, y + 2, cardWidth - 5, cardHeight - 5);
     g.setColor(15384917);
     g.drawRect(x + 1, y + 1, cardWidth - 3, cardHeight - 3);
     BattleScene.uiSheet.computeBounds(borderSize, 30);
     BattleScene.uiSheet.drawFrame(g, 32, x, y, false);
     BattleScene.uiSheet.drawFrame(g, 33, x + cardWidth - borderSize[2], y, false);
     BattleScene.uiSheet.drawFrame(g, 30, x, y + cardHeight - borderSize[3], false);
     BattleScene.uiSheet.drawFrame(g, 31, x + cardWidth - borderSize[2], y + cardHeight - borderSize[3], false);
     
	// x + cardWidth / 2 is the card's horizontal center, 25 px in from its left edge.
	sprites[type].setPosition(x + cardWidth / 2, y + cardHeight - 6, false);
	sprites[type].draw(g);
}

}
