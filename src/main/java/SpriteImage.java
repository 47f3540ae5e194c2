/*
 * Holds an image either as an editable ARGB int array (pixels) or, when no array is allocated, as
 * a plain Image. The edit methods clear cachedImage. The draw methods rebuild it from pixels with
 * Image.createRGBImage when needed, so an edit shows on the next draw. The fire effect keeps a
 * per-pixel heat grid and a 256-entry palette: initPalette must run before burnFire, and burnFire
 * also needs pixels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//pixel buffer for drawing, can flip, color tweak, burn, etc.
public final class SpriteImage
{
    /**
     * Maps a heat value from 0 to 255 to an ARGB colour.
     */
    public int[] palette;
    public int width;
    public int height;
    public int clearColor;
    public short[] heat;
    /**
     * Image built from pixels for drawing; null means it must be rebuilt.
     */
    public Image cachedImage;
    public Image sourceImage;
    public int[] pixels;
    
    //set dimensions and optionally allocate pixel data
    public void setSize(int w,int h,boolean allocate)
    {
        width = w;
        height = h;
        // When allocate is false, pixels stays null for a new object, which selects the
        // Image-based paths in the other methods.
        if(allocate) pixels = new int[width*height];
        clearColor = -16777216;
        cachedImage = null;
    }
    
    //blank image with given size
    public SpriteImage(int w,int h)
    {
        setSize(w,h,true);
    }
    
    //create from raw image bytes
    public SpriteImage(byte[] data,boolean allocate)
    {
        this(Image.createImage(data,0,data.length),allocate);
    }
    
    //wrap an existing image
    public SpriteImage(Image img,boolean allocate)
    {
        setSize(img.getWidth(),img.getHeight(),allocate);
        if(allocate)
        {
            // Copies every pixel into the array with width as the scan length, then builds an
            // alpha image from it.
            img.getRGB(pixels,0,width,0,0,width,height);
            cachedImage = Image.createRGBImage(pixels,width,height,true);
            return;
        }
        cachedImage = img;
        sourceImage = img;
    }
    
    //copy a rectangle from another SpriteImage starting at (sx,sy)
    public void drawFrom(SpriteImage src,int sx,int sy)
    {
        if(pixels != null)
        {
            cachedImage = null;
            if(src.pixels == null)
            {
                // When the source has no pixel array, its image region at (sx, sy), the size of
                // this image, is read straight into pixels.
                src.sourceImage.getRGB(pixels,0,width,sx,sy,width,height);
                return;
            }
            // When the offset or sizes differ, each row is copied from sx + (sy + row) *
            // src.width. For example, sx 2, sy 1 and a source width of 10 read row 0 from index
            // 12. The source must cover the whole region.
            if(sx != 0 || sy != 0 || width != src.width || height != src.height)
            {
                for(int row=0; row<height; row++)
                    System.arraycopy(src.pixels,sx+(sy+row)*src.width,pixels,row*width,width);
            }
            else System.arraycopy(src.pixels,0,pixels,0,width*height);
        }
        else sourceImage.getGraphics().drawRegion(src.sourceImage,sx,sy,width,height,0,0,0,0);
    }
    
    //fill all opaque pixels with the given color
    public void tint(int color)
    {
        if(pixels != null)
        {
            cachedImage = null;
            for(int i=0; i<width*height; i++)
            {
                // Any pixel whose alpha byte is non-zero counts as opaque, partly transparent ones
                // included, and takes the colour with its alpha.
                if((pixels[i]&-16777216) != 0) pixels[i] = color;
            }
        }
    }
    
    //add per-channel color deltas, clamped to 0..255
    public void addColor(short r,short g,short b)
    {
        if(pixels != null)
        {
            cachedImage = null;
            for(int i=0; i<width*height; i++)
            {
                if((pixels[i]&-16777216) != 0)
                {
                    // Channels are clamped at both ends; with red 200 and r 80, 280 becomes 255,
                    // and with blue 16 and b -208, -192 becomes 0.
                    short pr = (short)((pixels[i]>>16 & 255) + r);
                    short pg = (short)((pixels[i]>>8 & 255) + g);
                    short pb = (short)((pixels[i] & 255) + b);
                    if(pr>255) pr = 255;
                    if(pg>255) pg = 255;
                    if(pb>255) pb = 255;
                    if(pr<0) pr = 0;
                    if(pg<0) pg = 0;
                    if(pb<0) pb = 0;
                    // The result is always fully opaque.
                    pixels[i] = -16777216 | (pr&255)<<16 | (pg&255)<<8 | pb&255;
                }
            }
        }
    }
    
    //alpha-blend opaque pixels toward the given color
    public void blend(int color)
    {
        if(pixels != null)
        {
            // The alpha of color is the blend weight. Channel 100 toward 200 with alpha 51 gives
            // (100 * 204 + 200 * 51) / 255 = 120, while alpha 255 replaces the channel outright.
            int a = color>>24 & 255;
            int cr = color>>16 & 255;
            int cg = color>>8 & 255;
            int cb = color & 255;
            for(int i=0; i<pixels.length; i++)
            {
                cachedImage = null;
                if((pixels[i]&-16777216) != 0)
                {
                    int r = ((pixels[i]>>16 & 255)*(255-a) + cr*a) / 255;
                    int g = ((pixels[i]>>8 & 255)*(255-a) + cg*a) / 255;
                    int b = ((pixels[i] & 255)*(255-a) + cb*a) / 255;
                    pixels[i] = -16777216 | (r&255)<<16 | (g&255)<<8 | b&255;
                }
            }
        }
    }
    
    //draw only if visible on screen, with a transform (rotate/flip)
    public void drawClipped(Graphics gfx,int sx,int sy,int px,int py,int w,int h,int transform,boolean alpha)
    {
        // Left cull for a negative px. Transforms 5 and 6 are the 90° and 270° rotations, for
        // which h is the drawn width. && binds before ||, so the plain w test applies to every
        // transform. The & 4095 mask keeps the low 12 bits.
        if(px < 0 && (((transform&4095) == 5 || (transform&4095) == 6) && px + h <= 0 || w + px <= 0)) return;
        // Right cull: drawing is skipped when px lies past the right edge of the view.
        if(px > GameScreen.viewX + GameScreen.viewWidth) return;
        if(py < 0 && (((transform&4095) == 6 || (transform&4095) == 5) && w + py <= 0 || h + py <= 0)) return;
        if(py > GameScreen.viewY + GameScreen.viewHeight) return;
        if(pixels != null)
        {
            // The alpha argument counts only when the image is rebuilt, so a cached image keeps
            // the alpha mode it was built with.
            if(cachedImage == null) cachedImage = Image.createRGBImage(pixels,width,height,alpha);
            if(transform == 0 && sx == 0 && sy == 0 && w == width && h == height) gfx.drawImage(cachedImage,px,py,0);
            else gfx.drawRegion(cachedImage,sx,sy,w,h,transform,px,py,0);
            return;
        }
        if(transform == 0 && sx == 0 && sy == 0 && w == width && h == height) gfx.drawImage(sourceImage,px,py,0);
        else gfx.drawRegion(sourceImage,sx,sy,w,h,transform,px,py,0);
    }
    
    //draw without screen-bounds check
    public void drawRegionAt(Graphics gfx,int sx,int sy,int px,int py,int w,int h,int transform,boolean alpha)
    {
        // Same drawing as drawClipped but with no culling; the region is always passed to
        // Graphics.
        if(pixels != null)
        {
            if(cachedImage == null) cachedImage = Image.createRGBImage(pixels,width,height,alpha);
            if(transform == 0 && sx == 0 && sy == 0 && w == width && h == height) gfx.drawImage(cachedImage,px,py,0);
            else gfx.drawRegion(cachedImage,sx,sy,w,h,transform,px,py,0);
            return;
        }
        if(transform == 0 && sx == 0 && sy == 0 && w == width && h == height) gfx.drawImage(sourceImage,px,py,0);
        else gfx.drawRegion(sourceImage,sx,sy,w,h,transform,px,py,0);
    }
    
    //scale up horizontally (nearest neighbour)
    public void scaleWidth(short factor)
    {
        if(pixels != null)
        {
            // Each pixel is repeated factor times in a row, so factor 2 turns [a, b] into [a, a,
            // b, b]. Height, heat and palette stay unchanged.
            int[] dst = new int[width*factor*height];
            for(int i=0; i<pixels.length; i++)
            {
                for(int j=0; j<factor; j++) dst[i*factor+j] = pixels[i];
            }
            pixels = dst;
            width *= factor;
            cachedImage = null;
        }
    }
    
    //build the fire-effect palette and heat buffer
    public void initPalette(boolean alt)
    {
        // heat has one entry per pixel, and heat values below 96 map to 0, which is fully
        // transparent.
        heat = new short[height*width];
        palette = new int[256];
        for(int i=0; i<96; i++) palette[i] = 0;
        if(alt)
        {
            //alternate palette with blue/green tones
            for(int i=96; i<128; i++) palette[i] = -16777216 | (i-96)/8 << 12 | (i-130 >> 3) << 4;
            for(int i=128; i<172; i++) palette[i] = -16777216 | (i-78)/8 << 12 | 224;
            for(int i=172; i<255; i++) palette[i] = -16777216 | (i-122)/8 << 20 | 57344 | 224;
        }
        else
        {
            //red/yellow/white palette
            for(int i=96; i<128; i++) palette[i] = -16777216 | (i-48)/5 << 20;
            for(int i=128; i<172; i++) palette[i] = -2097152 | (i-128)/7 << 12;
            for(int i=172; i<255; i++) palette[i] = -2039808 | (i-172)/5 << 4;
        }
        palette[255] = 0;
    }
    
    //run one tick of the cellular-automaton fire simulation
    public void burnFire()
    {
        cachedImage = null;
        //re-seed bottom row with random heat
        for(int x=2; x<width; x++)
        {
            // From x = 2 onward, the bottom cell gets 192 to 255 when the low three random bits
            // are 2 to 7, and 0 otherwise.
            heat[x + (height-1)*width] = (GameData.nextRandom()&7) > 1 ? (short)(255 - (GameData.nextRandom()&63)) : 0;
        }
        //propagate heat upward with random neighbour smoothing
        for(int y=height-2; y>0; y--)
        {
            for(int x=2; x<width-2; x++)
            {
                int idx = y*width + x;
                switch(GameData.nextRandom()&3)
                {
                    case 0: heat[idx] += heat[idx + width-1] + heat[idx + width] + heat[idx + width+1]; break;
                    case 1: heat[idx] += heat[idx-1] + heat[idx + width] + heat[idx+1]; break;
                    case 2: heat[idx] += heat[idx + width-1] + heat[idx + width] + heat[idx]; break;
                    case 3: heat[idx] += heat[idx-1] + heat[idx + width] + heat[idx+1]; break;
                }
                // The sum of four values is divided by 4 and then cooled by a band. For example,
                // 100 + 120 + 130 + 110 = 460 gives 115, which lies between 9 and 148, so it loses
                // 3 and becomes 112.
                heat[idx] >>= 2;
                if(heat[idx] > 200) heat[idx]--;
                else if(heat[idx] > 148) heat[idx] -= 2;
                else if(heat[idx] > 8) heat[idx] -= 3;
            }
        }
        // Every pixel is mapped through palette by the low 8 bits of its heat, so this needs
        // pixels allocated and the palette built.
        for(int x=0; x<width; x++)
        {
            for(int y=0; y<height; y++)
            {
                int idx = x + y*width;
                pixels[idx] = palette[heat[idx]&255];
            }
        }
    }
}
