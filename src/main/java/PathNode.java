// path type used during pathfinding
public class PathNode
{
    /**
     * col and row are bytes, so values above 127 wrap.
     */
    public byte col,row;
    public short stepCost;
    public short gCost,hCost;
    public PathNode parent;
    
    /**
     * The index is row-major. With 10 columns, idx 23 gives col 3, row 2.
     */
    public PathNode(short idx)
    {
        col = (byte)(idx % Level.mapColumns);
        row = (byte)(idx / Level.mapColumns);
        stepCost = 1;
        reset();
    }
    
    //cell that this node represents
    public short cellIndex()
    {
        return (short)(col + row * Level.mapColumns);
    }
    
    //distance from this node to another node, manhattan version
    public short distanceTo(PathNode pn)
    {
        short dx = (short)(col-pn.col);
        short dy = (short)(row-pn.row);
        if(dx<0) dx = (short)-dx;
        if(dy<0) dy = (short)-dy;
        return (short)(dx+dy);
    }
    
    //total f cost: h + g
    public short fCost()
    {
        return (short)(hCost + gCost);
    }
    
    //recalculate from a new parent
    public void setCostsFrom(PathNode pn,PathNode end)
    {
        setHeuristic(end);
        setParent(pn);
    }
    
    //set the h cost (manhattan distance to end)
    public void setHeuristic(PathNode pn)
    {
        hCost = distanceTo(pn);
    }
    
    public void setParent(PathNode p)
    {
        short stepWeight = stepCost;
        // Tile id 52 costs 32 per step instead of stepCost, so paths through it score much higher.
        if(Level.cellTypes[col + row*Level.mapColumns] == 52) stepWeight = 32;
        parent = p;
        // A node that is its own parent is the start, with g cost 0.
        if(p == this) gCost = 0;
        else gCost = (short)(parent.gCost + stepWeight);
    }
    
    //clear per-search data
    public void reset()
    {
        // -1 marks costs not yet computed in this search.
        gCost = hCost = -1;
        parent = null;
    }
    
    //cost if coming through the given neighbour tile
    public short costThrough(PathNode neighbour)
    {
        // This must use the same weighting as setParent so that compared costs agree.
        short stepWeight = stepCost;
        if(Level.cellTypes[col + row*Level.mapColumns] == 52) stepWeight = 32;
        return (short)(neighbour.gCost + stepWeight);
    }
}
