import javax.microedition.lcdui.Graphics;

///////////////////////////////////////////////////////////////////////////////
//  CLASS: TILE

/** Tile is a graphical entity drawn frame by frame from a sprite sheet.
 */
public class Tile {
	
	// positionning of the tile
	public int offsetX, offsetY;
	
	// drawing transform of the tile
	public int transform;
	
	// image of the sprite
	public SpriteImage tileMap;
	
	// sprite image
	public short baseX, baseY;
	public short currentX, currentY;
	
	// animation steps
	public byte[] cumulativeSteps;
	
	// sprite parts 
	public byte cellWidth, cellHeight;
	public byte columns, rows;
	
	// constructor
	public Tile(SpriteImage p_tileMap, int p_stepCount, int p_cellWidth, int p_cellHeight) {
		
		// init tile map
		if(p_tileMap != null) {
			tileMap = p_tileMap;
						
			// init sprites			
			baseX = 0;
			baseY = 0;
			currentX = 0;
			currentY = 0;
			
			// init sprite pars
			columns = (byte)p_cellWidth;
			// p_cellWidth and p_cellHeight are column and row counts. Pixel sizes are derived
			// next: a 64-pixel-wide sheet with 4 columns gives cells 16 wide. These fields are
			// bytes, so counts and sizes above 127 wrap.
			rows = (byte)p_cellHeight;
			cellWidth = (byte)(tileMap.width / columns);
			cellHeight = (byte)(tileMap.height / rows);
		}

		// create the cumulative steps
		cumulativeSteps = new byte[p_stepCount];
		
	}
	
	/** change a step of the tile
	 *
	 */
	public void setStep(byte p_step, int p_index) {
		// Entries hold running totals. Steps 3, 2, 4 store 3, 5, 9, so they must be set in index
		// order; a total above 127 wraps.
		if(p_index == 0) {
			
			// init the first step
			cumulativeSteps[0] = p_step;
			
		} else {
			
			// accumulate on top of the previous step
			cumulativeSteps[p_index] = (byte)(cumulativeSteps[p_index - 1] + p_step);
		}
	}
	
	/** retrieve the length of a step
	 * 
	 */
	public int getStep(int p_index) {		
		// Undoes the running total: with 3, 5, 9, step 1 is 5 - 3 = 2.
		return(cumulativeSteps[p_index] - ((p_index == 0) ? 0 : cumulativeSteps[p_index - 1]));		
	}
	
	/**
	 * p_frame counts from the start of step p_step. With totals 3, 5, frame 1 of step 1 is
	 * absolute frame 4. Frame 2 gives 5, which is not below 5, so frame 0 is drawn.
	 */
	public void computePosition(int p_frame, int p_step) {

		// translate the frame to cumulative frame
		p_frame += (p_step > 0) ? cumulativeSteps[p_step - 1] : 0;
			
		// compute the frame to use
		byte l_frame = (byte)((p_frame >= 0 && p_frame < cumulativeSteps[p_step]) 
			? p_frame 
			: 0);
		
		// compute the position of the frame
		int l_cellYTile = l_frame / columns;
		// Frames run left to right, then down: frame 4 with 3 columns is row 1, column 1.
		int l_cellXTile = l_frame - (l_cellYTile * columns);
		
		// compute graphical positions
		currentX = (short)(baseX + (l_cellXTile * cellWidth));
		currentY = (short)(baseY + (l_cellYTile * cellHeight));
	}
	
	/** draw the tile, frame by frame
	 * 
	 */
	public void draw(Graphics g) {
		
		// display the current position
		tileMap.drawClipped(g, currentX, currentY, offsetX + GameScreen.viewX, offsetY + GameScreen.viewY, cellWidth, cellHeight, transform, true);		
	}
}
