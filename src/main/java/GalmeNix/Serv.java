/*
 * Groups the drawing, resource-loading, text, timing and storage helpers that a MIDP canvas calls
 * through one shared instance. The constructor measures the canvas and seeds the random source,
 * frame timer and cosine table, but lGra must be assigned before any drawing call. Files are read
 * through one shared cursor: openFile sizes a resource and reopens it, readByte and lineInput
 * consume it, and closeFile resets it. fileSize, fileExists and readResource each replace the
 * shared dataIN buffer as they run. Images live in bob, with frame rectangles from loadStrip, and
 * a PNG palette can be read out or replaced with its chunk CRC recomputed. sync decides frame by
 * frame whether putGraph draws at all.
 */
package GalmeNix;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Serv
{
    public Canv lCan;
    public Graphics lGra;
    
    //CONSTANTES
    //----------------------------------
    static final int MAX_BOB_FRAMES = 256;
    /**
     * The clip save ring holds MAX_CLIP_STACK+1 = 6 rectangles, and the index wraps instead of
     * overflowing.
     */
    static final int MAX_CLIP_STACK = 5;
    
    /**
     * MODIFYPAL rewrites the PNG palette from a caller array before decoding. NOTLOAD reuses the
     * bytes left in loadBob_Buf by the previous call instead of reading the file again.
     */
    static final int LOADBOB_MODIFYPAL = 0x0001;
    static final int LOADBOB_NOTLOAD = 0x0002;
    static final int LOADBOB_PAR_2 = 0x0004;
    
    /**
     * Used together with MODIFYPAL, this copies the file's palette out into the caller's array and
     * creates no image.
     */
    private static final int LOADBOB_PALONLY = 0x0008;
    
    /**
     * These bits sit above every Graphics anchor bit (the highest is BASELINE = 64), so they can
     * share one flag word with an anchor.
     */
    public static final int PUTBOB_HFLIP = 0x0100;
    public static final int PUTBOB_VFLIP = 0x0200;
    public static final int PUTBOB_CLIPRECT = 0x0400;
    
    /**
     * Names read H then L/C/R for left, centre or right, and V then T/C/L/B for top, centre,
     * baseline or bottom.
     */
    public static final int ALIGN_HLVT = Graphics.LEFT   | Graphics.TOP;
    public static final int ALIGN_HCVT = Graphics.HCENTER| Graphics.TOP;
    public static final int ALIGN_HRVT = Graphics.RIGHT  | Graphics.TOP;
    public static final int ALIGN_HLVC = Graphics.LEFT   | Graphics.VCENTER;
    public static final int ALIGN_HCVC = Graphics.HCENTER| Graphics.VCENTER;
    public static final int ALIGN_HRVC = Graphics.RIGHT  | Graphics.VCENTER;
    public static final int ALIGN_HLVL = Graphics.LEFT   | Graphics.BASELINE;
    public static final int ALIGN_HCVL = Graphics.HCENTER| Graphics.BASELINE;
    public static final int ALIGN_HRVL = Graphics.RIGHT  | Graphics.BASELINE;
    public static final int ALIGN_HLVB = Graphics.LEFT   | Graphics.BOTTOM;
    public static final int ALIGN_HCVB = Graphics.HCENTER| Graphics.BOTTOM;
    public static final int ALIGN_HRVB = Graphics.RIGHT  | Graphics.BOTTOM;
    
    static final int MAXFONT=7;
    /**
     * A bitmap font image holds 14 rows of 8 cells, so 112 glyph cells in all, indexed by
     * character code minus 32.
     */
    static final int MAXFONTCHAR=112;
    /**
     * This is the first accent-mark cell: the lowest code getAccentIndex returns (136) minus 32.
     */
    static final int ACCENTINDEX=104;
    
    static final int MAXFONTOFFSET=1085;
    
    //VARIABLES
    //----------------------------------
    public int cr, cg, cb;
    /**
     * A null entry marks the slot as a bitmap font. text and textWidth then use the glyph tables
     * below instead of the system Font.
     */
    private Font slotFont[]        = new Font[MAXFONT];
    private Image fontImage[]      = new Image[MAXFONT];
    /**
     * Per-slot glyph widths, plus the x offset of each glyph inside its row of the font image.
     * Both are filled from the .fnt file by createFont.
     */
    short fontWidth[][]            = new short[MAXFONT][];
    short fontStart[][]            = new short[MAXFONT][];
    short fontHeight[]             = new short[MAXFONT];
    short fontBaseLine[]           = new short[MAXFONT];
    public int currFont            = 0;
    public int currTextHeight;
    public int midTextHeight;
    /**
     * This is the next free slot in the exClip arrays. saveClipArea and loadClipArea move it
     * forward and back with wraparound.
     */
    int nClip                      = 0;
    int exClipX[]                  = new int[MAX_CLIP_STACK+1];
    int exClipY[]                  = new int[MAX_CLIP_STACK+1];
    int exClipW[]                  = new int[MAX_CLIP_STACK+1];
    int exClipH[]                  = new int[MAX_CLIP_STACK+1];
    /**
     * Shared read buffer. openFile, fileSize and fileExists replace it, and readResource returns
     * it directly.
     */
    byte[] dataIN                  = null;
    /**
     * Holds the last PNG read by loadBobAndModifyPalette, so a later call with LOADBOB_NOTLOAD can
     * patch it again.
     */
    byte[] loadBob_Buf             = null;
    
    /**
     * Chunk size for readByte refills and fileSize counting. The readByte index formula depends on
     * this value.
     */
    int bufferSize                 = 1024;
    int currentMode                = 0;

    InputStream inStream;
    long ouStream                  = 0;
    
    /**
     * Set by lineInput when readByte reports the end (or 0). openFile and closeFile clear it.
     */
    public boolean endOfFile       = false;

    private boolean sizeFlag       = false;
    String textFileFormat;
    int nBytes                     = 0;
    /**
     * Reader state for readByte: bytes consumed so far, bytes loaded into the stream so far, and
     * the base used to turn a file position into a dataIN index.
     */
    int currByte                   = 0;
    int totBytesRead               = 0;
    int totalSize                  = 0;
    int bytesLoaded                = 0;
    int bytesBase                  = 0;
    int numOfLang                  = 0;
    int currLang                   = 1;

    int lastNLineRead;
    long compTime;
    long startTime;
    boolean drawing;
    static boolean useT720=false;
    
    /**
     * Offsets that centre the requested area when the canvas is larger than the size passed to
     * initScreen.
     */
    int x0;
    int y0;
    
    Random              rand= new Random();
    
    /**
     * Usable width and height, plus their halves, as set by initScreen.
     */
    public int maxX, maxY, maxXH, maxYH;
    
    /**
     * Image slots filled by loadBob and drawn by putBob. That is 512 slots, twice MAX_BOB_FRAMES.
     */
    public Image bob[]= new Image[MAX_BOB_FRAMES*2];

    //OPERACIONES GRAFICAS
    //----------------------------------
    void initScreen()
    {
        maxX=lCan.getWidth();
        maxY=lCan.getHeight();
        // A canvas that reports 146 pixels of height is handled as 160 high, and the static
        // useT720 flag is raised.
        if(maxY==146)
        { useT720=true;
          maxY=160;
        }
        // The random source is seeded from the current clock, so sequences differ between runs.
        // The seed is also kept in auxValue.
        Date seedDate = new Date();
        auxValue      = seedDate.getTime();
        rand.setSeed(auxValue);
        maxXH=maxX>>1;
        maxYH=maxY>>1;
    }

    /**
     * Like initScreen(), but clamps the usable area to width by height and centres it. A 320-wide
     * canvas with width 240 gives x0 = 40 and maxX = 240.
     */
    void initScreen(int width,int height)
    {
        maxX=lCan.getWidth();
        maxY=lCan.getHeight();
        if(maxX>width)
        { x0=(maxX-width)>>1;
          maxX=width;
        }
        if(maxY>height)
        { y0=(maxY-height)>>1;
          maxY=height;
        }
        if(maxY==146)
        { useT720=true;
          maxY=160;
        }
        Date seedDate = new Date();
        auxValue      = seedDate.getTime();
        rand.setSeed(auxValue);
        maxXH=maxX>>1;
        maxYH=maxY>>1;
    }

    Serv(){}



    /**
     * Needs the canvas to measure the screen. It fixes a 240 by 320 area, starts the frame timer
     * and builds the cosine table at scale 128. lGra is not set here.
     */
    Serv(Canv canv)
    {
        System.out.println("Init Serv....");
        lCan = canv;
        initScreen(240,320);
        initSync();
        initSinCos(128);
    }
    
    //FUNCIONES GRAFICAS
    //----------------------------------
    public void setFont(int nFont)
    {
        // Only system-font slots are applied to the Graphics. For bitmap slots, switching currFont
        // is enough, because text() checks slotFont itself.
        if(slotFont[nFont] != null)
        {
          lGra.setFont(slotFont[nFont]);
        }
        currTextHeight = fontHeight[nFont];
        // text() uses this half height to turn VCENTER into TOP.
        midTextHeight = currTextHeight >> 1;
        currFont = nFont;
    }
    
    /**
     * Builds a bitmap font from an image plus a companion glyph-width file. The image holds 15
     * rows, and glyph cells are read row by row.
     */
    public void createFont(int nFont, String path)
    {
        slotFont[nFont] = null;
        fontImage[nFont]= loadBob(path, 0);
        fontWidth[nFont]= new short[MAXFONTCHAR];
        fontStart[nFont]= new short[MAXFONTCHAR];
        
        int maxRows= 14;
        // The cell height is the image height divided by 15 (14 glyph rows plus one more row). For
        // example, a 150-pixel image gives 10-pixel cells.
        fontHeight[nFont]= (short)(fontImage[nFont].getHeight()/(maxRows+1));
        
        // The width table shares the image's base name with a "fnt" extension; for example,
        // "/font.png" becomes "/font.fnt".
        String fntFile= path.substring(0,path.length()-3)+"fnt";
        openFile(fntFile);
        
        //Posiciones de los caracteres
        int iChr = 0;
        int xPos = 0;
        // Each glyph's start is the running sum of the widths before it in the same row,
        // restarting at 0 for each of the 14 rows. For example, widths 5, 4, 6 give starts 0, 5,
        // 9.
        for(int iRow=0; iRow<maxRows; iRow++)
        {
          xPos = 0;
          for(int iCol=0; iCol<8; iCol++)
          {
              fontWidth[nFont][iChr] = (short)readByte();
              fontStart[nFont][iChr] = (short)xPos;
              xPos += fontWidth[nFont][iChr];
              iChr++;
          }
        }
        closeFile();
    }
    
    /**
     * Maps a Latin-1 accented letter to its plain base letter, so é (233) gives 'e'. The six
     * special symbols go to codes 128 to 133, which land in glyph cells 96 to 101. Any other code
     * comes back unchanged.
     */
    int getAlterIndex(int CC)
    {
        char nc = (char)CC;
        if((CC >= 192) & (CC <= 197))           nc = 'A';
        else if((CC >= 199) & (CC <= 199))      nc = 'C';
        else if((CC >= 200) & (CC <= 203))      nc = 'E';
        else if((CC >= 204) & (CC <= 207))      nc = 'I';
        else if((CC >= 209) & (CC <= 209))      nc = 'N';
        else if((CC >= 210) & (CC <= 214))      nc = 'O';
        else if((CC >= 217) & (CC <= 220))      nc = 'U';
        else if((CC >= 221) & (CC <= 221))      nc = 'Y';
        else if((CC >= 224) & (CC <= 229))      nc = 'a';
        else if((CC >= 231) & (CC <= 231))      nc = 'c';
        else if((CC >= 232) & (CC <= 235))      nc = 'e';
        else if((CC >= 236) & (CC <= 239))      nc = 'i';
        else if((CC >= 241) & (CC <= 241))      nc = 'n';
        else if((CC >= 242) & (CC <= 246))      nc = 'o';
        else if((CC >= 249) & (CC <= 252))      nc = 'u';
        else if((CC >= 253) & (CC <= 255))      nc = 'y';
        else if(CC == 161)                        nc = (char)128;
        else if(CC == 181)                        nc = (char)129;
        else if(CC == 198)                        nc = (char)130;
        else if(CC == 230)                        nc = (char)131;
        else if(CC == 191)                        nc = (char)132;
        else if(CC == 223)                        nc = (char)133;
        return nc;
    }
    
    /**
     * Picks the accent-mark glyph (codes 136 to 142) to draw over the base letter. It returns 0
     * when the character has no mark, and callers see this as -32 after subtracting 32.
     */
    int getAccentIndex(int CC)
    {
        char nc = 0;
        if((CC==192)|(CC==200)|(CC==204)|(CC==210)|(CC==217)|(CC==224)|(CC==232)|(CC==236)|(CC==242)|(CC==249))nc = 136;
        else if((CC==193)|(CC==201)|(CC==205)|(CC==211)|(CC==218)|(CC==221)|(CC==225)|(CC==233)|(CC==237)|
                 (CC==243)|(CC==250)|(CC==253))nc = 137;
        else if((CC==194)|(CC==202)|(CC==206)|(CC==212)|(CC==219)|(CC==226)|(CC==234)|(CC==238)|(CC==244)|(CC==251))nc = 138;
        else if((CC==199)|(CC==231))                                                  nc = 139;
        else if((CC==196)|(CC==203)|(CC==207)|(CC==214)|(CC==220)|(CC==228)|(CC==235)|(CC==239)|(CC==246)|(CC==252)|(CC==255))nc = 140;
        else if((CC==197)|(CC==229))                                                  nc = 141;
        else if((CC==195)|(CC==209)|(CC==213)|(CC==227)|(CC==241)|(CC==245)|(CC==234)|(CC==238)|(CC==244)|(CC==251))nc = 142;
        return nc;
    }
    
    void textGX(String sText, int mainX, int mainY, int flag)
    {
        // Draws one glyph at a time by clipping to its cell and drawing the whole font image
        // shifted so that the cell lands at the pen position. A glyph's row in the image is
        // index/8.
        int height = fontHeight[currFont];
        int textWidth = 0;
        int lenText = sText.length();
        int currIndex, auxIndex;
        
        if((flag&Graphics.BASELINE) != 0)            mainY -= fontWidth[currFont][111];
        else if((flag&Graphics.BOTTOM) != 0)         mainY -= height;
        // Centring measures the full string first and moves the start left by half its width.
        if((flag&Graphics.HCENTER) != 0)             { textWidth = textWidth(sText); mainX -= (textWidth >> 1); }
        // Each glyph changes the clip, so the caller's clip is pushed here and popped at the end.
        saveClipArea();
        if((flag&Graphics.RIGHT) != 0)
        {
          // Right-aligned text is laid out from the last character backwards. The pen moves left
          // by each glyph's width before that glyph is drawn.
          for(int iChar = (lenText-1); iChar >= 0; iChar--)
          {
              currIndex = sText.charAt(iChar);
              if(currIndex > 128)      // introducimos caracteres acentuados
              {
                  // For é (233), the accent cell is 137 - 32 = 105 (row 13, column 1) and the
                  // letter cell is 'e' - 32 = 69 (row 8, column 5).
                  auxIndex = getAccentIndex(currIndex) - 32;
                  currIndex = getAlterIndex(currIndex) - 32;
                  mainX -= fontWidth[currFont][currIndex];
                  if(auxIndex > 0)
                  {
                      // An accent mark is drawn half a cell higher than the letter, with a clip
                      // twice the cell height, so the mark can sit above the glyph.
                      lGra.setClip(mainX, mainY-(height >> 1), fontWidth[currFont][auxIndex], height << 1);
                      lGra.drawImage(fontImage[currFont], mainX - fontStart[currFont][auxIndex],
                                    (mainY - ((auxIndex >> 3)*height) - (height >> 1)), Graphics.LEFT | Graphics.TOP);
                  }
              }
              else
              {
                  currIndex -= 32;
                  mainX -= fontWidth[currFont][currIndex];
              }
              lGra.setClip(mainX, mainY, fontWidth[currFont][currIndex], height);
              lGra.drawImage(fontImage[currFont], mainX - fontStart[currFont][currIndex], mainY - ((currIndex >> 3)*height), Graphics.LEFT | Graphics.TOP);
          }
        }
        else
        {
          for(int iChar = 0; iChar < lenText; iChar++)
          {
              currIndex = sText.charAt(iChar);
              if(currIndex > 128)      // introducimos caracteres acentuados
              {
                  auxIndex = getAccentIndex(currIndex) - 32;
                  // In this branch the 32 is subtracted after the accent check, at the shared step
                  // below.
                  currIndex = getAlterIndex(currIndex);
                  if(auxIndex > 0)
                  {
                      lGra.setClip(mainX, mainY - (height >> 1), fontWidth[currFont][auxIndex], height << 1);
                      lGra.drawImage(fontImage[currFont], mainX - fontStart[currFont][auxIndex], mainY - ((auxIndex >> 3) * height) - (height >> 1),
                                     Graphics.LEFT | Graphics.TOP);
                  }
              }
              currIndex -= 32;
              lGra.setClip(mainX, mainY, fontWidth[currFont][currIndex], height);
              lGra.drawImage(fontImage[currFont], mainX - fontStart[currFont][currIndex], mainY - ((currIndex >> 3) * height), Graphics.LEFT | Graphics.TOP);
              // Left-to-right text moves the pen forward only after the glyph has been drawn.
              mainX += fontWidth[currFont][currIndex];
          }
        }
        loadClipArea();
    }
    
    /**
     * Tries the three MIDP sizes, 0, 8 and 16 (SIZE_MEDIUM, SIZE_SMALL and SIZE_LARGE). It keeps
     * the one whose height is nearest the wanted size without going over maxsize. Ties keep the
     * earlier size, and if no size fits, the result is 0.
     */
    public int getMatchSizeFont(int face, int style, int size, int maxsize)
    {
        int bestSize= 0;
        int cSize=0;
        int diff=1000;
        int fontSize= 0;
        
        for(int iFont=0; iFont<3; iFont++)
        {
            cSize= Font.getFont(face, style, fontSize).getHeight();
            if(abs(cSize-size)<diff && cSize<=maxsize)
            {
                diff= abs(cSize-size);
                bestSize= fontSize;
            }
            fontSize += 8;
        }
        return bestSize;
    }
    
    /**
     * Reads the "/fontlist" resource, one font per line, and fills slots in line order. A "GFX"
     * line names a bitmap font image. A "SYS" line gives size, maxsize and face/style letters
     * separated by commas.
     */
    public void loadFontList()
    {
        String textLine="";
        String type="";
        String pars="";
        String cPar="";
        int cFont=0;
        int nPar=0;
        
        int size=0;
        int maxsize=0;
        
        String fontList[]= new String[MAXFONT];

        openFile("/fontlist");
        while(!endOfFile)
        {
           // Up to MAXFONT lines are stored.
           fontList[cFont]= lineInput();
           // The empty read at the end of a list that ends with a line break is not a line.
           if(!endOfFile || fontList[cFont].length() > 0) cFont+=1;
        }
        closeFile();
        
        for(int iFont=0; iFont<cFont; iFont++)
        {
            System.out.println("cFont = "+cFont);
            textLine=   fontList[iFont];
            // The first three characters select the kind of font, and its parameters start after
            // the separator at index 4.
            type=       textLine.substring(0, 3);
            pars=       textLine.substring(4, textLine.length());
            if(type.equals("GFX"))
            {
                // The path is cut from index 5 up to the character before the last, dropping the
                // character at index 4 and the final one. For example, GFX "/f.png" yields /f.png.
                createFont(iFont, textLine.substring(5, textLine.length()-1));
            }
            else if(type.equals("SYS"))
            {
                pars= textLine.substring(4, textLine.length());
                size= toInt(getPar(pars, 1, ','));
                maxsize= toInt( getPar(pars, 2, ',') );
                cPar="X";
                nPar=3;
                int style=0;
                int face=0;
                
                while(cPar!="")
                {
                    cPar= getPar(pars, nPar, ',');
                    if(cPar.equals("S")) face= Font.FACE_SYSTEM;
                    if(cPar.equals("M")) face= Font.FACE_MONOSPACE;
                    if(cPar.equals("P")) face= Font.FACE_PROPORTIONAL;
                    
                    if(cPar.equals("B")) style|= Font.STYLE_BOLD;
                    if(cPar.equals("U")) style|= Font.STYLE_UNDERLINED;
                    if(cPar.equals("I")) style|= Font.STYLE_ITALIC;
                    nPar+=1;
                }
                // With no style letters, the style is plain.
                if(style==0) style=Font.STYLE_PLAIN;
                createFont(iFont, face, style, getMatchSizeFont(face, style, size, maxsize));
            }
        }
    }
    
    public void createFont(int nFont,int face,int style,int size)
    {
        slotFont[nFont] = Font.getFont(face,style,size);
        fontHeight[nFont]=(short)slotFont[nFont].getHeight();
    }
    
    int lastYText=0;
    public void text(String sText, int mainX, int mainY, int flag)
    {
        // MIDP drawString does not accept VCENTER for text. The anchor is therefore changed to
        // TOP, and y is raised by half the current text height.
        if((flag & Graphics.VCENTER) !=0)
        {
            flag &= ~Graphics.VCENTER;
            flag |=  Graphics.TOP;
            mainY -= midTextHeight;
        }
	lastYText=mainY;
        // A null font slot means bitmap glyphs drawn by textGX; otherwise the system font draws
        // the string.
        if(slotFont[currFont] == null)	textGX(sText, mainX, mainY, flag);
        else				lGra.drawString(sText, mainX, mainY, flag);
    }
    
    void modifyColorPalette(int nCol, int r, int g, int b, byte[] pal)
    {
        // The palette array holds RGB triplets, so colour n starts at byte 3n.
        int n=3*nCol;
        pal[n]=(byte)r;
        pal[n+1]=(byte)g;
        pal[n+2]=(byte)b;
    }
    
    public void loadPalette(String path, byte[] pal)
    {
        // Files not ending in "act" are taken as PNG, and their PLTE palette is copied into pal.
        // An .act file is read as 256 raw RGB triplets, 768 bytes.
        String Ext=path.substring(path.length()-3,path.length()).toLowerCase();
        if(Ext.compareTo("act")!=0)
        {
           loadBob(path, pal, LOADBOB_PALONLY | LOADBOB_MODIFYPAL);
        }
        else
        {
           openFile(path);
     	   try
     	   { int r,g,b,iCol;
	     	 for(iCol=0; iCol<256; iCol++)
			 { r= readByte();
			   g= readByte();
			   b= readByte();
			   pal[iCol*3+0] = (byte)r;
			   pal[iCol*3+1] = (byte)g;
			   pal[iCol*3+2] = (byte)b;
			 }
           }
           catch(NumberFormatException nf){}
           closeFile();
        }
    }
    
    public void loadBob(int nBob,String path)
    {
        // The old image is released and garbage collection is requested before the new one is
        // decoded, so both never need to be held at once.
        bob[nBob]= null;
        System.gc();
        bob[nBob]= loadBob(path, 0);
    }
    
    public void loadBob(int nBob,String path,int flag)
    {
        bob[nBob]= null;
        System.gc();
        bob[nBob]= loadBob(path, flag);
    }

    public void loadBob(int nBob,String path,byte[] pal,int flag)
    {
        bob[nBob]= null;
        System.gc();
        bob[nBob]= loadBob(path,pal,flag);
    }

    public Image loadBob(String path, int flag)
    {
        // No palette array exists on this path, so the palette-rewrite flag is cleared and a plain
        // decode is forced.
        flag&=~LOADBOB_MODIFYPAL;
        return loadBob(path,null,flag);
    }

    public Image loadBob(String path, byte pal[], int flag)
    {
        Image auxBob= null;
        try
        {
            // Paths are lowercased before loading. An IOException leaves the result null, and the
            // success message is skipped.
            if((flag & LOADBOB_MODIFYPAL) != 0)
            {
                auxBob = loadBobAndModifyPalette(path.toLowerCase(), pal, flag);
            }
            else
            {
                auxBob= Image.createImage(path.toLowerCase());
            }
            System.out.println("LoadBob Successful: "+path);
        }
        catch(IOException e){}
        return auxBob;
    }
    
    int bobH(int nBob) {return bob[nBob].getHeight();}
    
    public int bobW(int nBob) {return bob[nBob].getWidth();}
    
    short bSX[]=new short[MAX_BOB_FRAMES];
    short bSY[]=new short[MAX_BOB_FRAMES];
    short bSW[]=new short[MAX_BOB_FRAMES];
    short bSH[]=new short[MAX_BOB_FRAMES];
    short bSB[]=new short[MAX_BOB_FRAMES/4];
     
    String resource_file;
    String[] resource_file_names;
    int[] resource_file_len;
    int[] resource_file_start;
    
    /**
     * Reads a frame table for image nBob into the bSX, bSY, bSW and bSH arrays, starting at entry
     * base. bSB[nBob] records that base, so putBob can add it to a frame number.
     */
    public void loadStrip(int nBob, String fileName, int base)
    {        
        inStream= null;
        int byteCounter= fileSize(fileName.toLowerCase());
        if(byteCounter == 0) return;
        
        dataIN = null;
        System.gc();
        dataIN = new byte[byteCounter];
        // Each frame record is 8 bytes, so a 40-byte file gives 5 frames.
        int nTotBob= byteCounter >> 3;
        int auxInt=0;
        inStream= getClass().getResourceAsStream(fileName.toLowerCase());
        
        try
        {
            byteCounter= inStream.read(dataIN);
            inStream.close();
            for(int iBob=0; iBob<nTotBob; iBob++)
            {
                int cx=0, cy=0, cw=0, ch=0;
                // Four big-endian unsigned 16-bit values make up a record: x, y, width, height.
                // For example, the bytes 00 10 00 20 00 08 00 08 give an 8 by 8 frame at (16, 32).
                auxInt= (dataIN[(iBob << 3) + 0]); if(auxInt < 0) auxInt += 256;       cx += (auxInt << 8);
                auxInt= (dataIN[(iBob << 3) + 1]); if(auxInt < 0) auxInt += 256;       cx += auxInt;
                auxInt= (dataIN[(iBob << 3) + 2]); if(auxInt < 0) auxInt += 256;       cy += (auxInt << 8);
                auxInt= (dataIN[(iBob << 3) + 3]); if(auxInt < 0) auxInt += 256;       cy += auxInt;
                auxInt= (dataIN[(iBob << 3) + 4]); if(auxInt < 0) auxInt += 256;       cw += (auxInt << 8);
                auxInt= (dataIN[(iBob << 3) + 5]); if(auxInt < 0) auxInt += 256;       cw += auxInt;
                auxInt= (dataIN[(iBob << 3) + 6]); if(auxInt < 0) auxInt += 256;       ch += (auxInt << 8);
                auxInt= (dataIN[(iBob << 3) + 7]); if(auxInt < 0) auxInt += 256;       ch += auxInt;
                
                bSX[iBob+base]= (short)cx;
                bSY[iBob+base]= (short)cy;
                bSW[iBob+base]= (short)cw;
                bSH[iBob+base]= (short)ch;
            }
            bSB[nBob]=(short)base;
        }
        catch(IOException ex)
        {
            inStream= null;
            return;
       }
    }
    
    public void putBob(int nBob, int x, int y, int flag)
    {
        // An unflipped whole image goes straight to drawImage, with the flag used as the anchor.
        // Any exception is swallowed.
        if((flag & (PUTBOB_HFLIP|PUTBOB_VFLIP))==0)
        { try
          { lGra.drawImage(bob[nBob],x, y, flag);
          }
          catch(Exception e)
          {}
          return;
        }
        // Flipping needs the column or row loop, so frame index -1, meaning the whole image, goes
        // through the frame version.
        putBob(nBob,-1,x,y,flag);
    }
    
    /**
     * Draws frame index of image nBob, or the whole image for -1, by clipping to the frame size
     * and offsetting the image so the frame's source rectangle lands at x, y. The clip stays set
     * to that rectangle afterwards.
     */
    public void putBob(int nBob, int index, int x, int y, int flag)
    {
        int dxB=0, dyB=0;
        int locBSX, locBSY, locBSW, locBSH;

        if(index == -1)
        { locBSX=0;
          locBSY=0;
          locBSW=bobW(nBob);
          locBSH=bobH(nBob);
        }
        else
        { index+= bSB[nBob];
          locBSX=bSX[index];
          locBSY=bSY[index];
          locBSW=bSW[index];
          locBSH=bSH[index];
        }
        // Anchoring is applied by hand from the frame size, because the image is always drawn with
        // LEFT|TOP.
        if((flag & Graphics.HCENTER) != 0)      x-=locBSW>>1;
        else if((flag & Graphics.RIGHT) != 0)   x-=locBSW;

        if((flag & Graphics.VCENTER) != 0)      y-=locBSH>>1;
        else if((flag & Graphics.BOTTOM) != 0)  y-=locBSH;

        // PUTBOB_CLIPRECT intersects the frame with the caller's clip. dxB and dyB record how far
        // the clip's start lies inside the frame, and the flip loops need that to pick the right
        // source column or row.
        if((flag&(PUTBOB_HFLIP|PUTBOB_VFLIP))!=0||index!=-1)
        { if((flag & PUTBOB_CLIPRECT)!=0)
          { dxB=lGra.getClipX()-x;
            dyB=lGra.getClipY()-y;
            if(dxB<0) dxB=0;
            if(dyB<0) dyB=0;
            lGra.clipRect(x,y, locBSW, locBSH);
          }
          else
          { lGra.setClip(x,y, locBSW, locBSH);
          }
        }
        if((flag&(PUTBOB_HFLIP|PUTBOB_VFLIP))==0)lGra.drawImage(bob[nBob],x-locBSX, y-locBSY, Graphics.LEFT | Graphics.TOP);
        else
        { int dx,dy;
          int rMinX=lGra.getClipX();
          int rMinY=lGra.getClipY();
          int rW=lGra.getClipWidth();
          int rH=lGra.getClipHeight();
          Image AuxImg=bob[nBob];
          // A horizontal flip draws one screen column at a time through a 1-pixel clip. The image
          // moves 2 pixels right per column, so the source column steps left by 1.
          if((flag&PUTBOB_HFLIP)!=0)
          { int rMaxX=rMinX+rW;
            // For a frame at source x 0, 4 wide, drawn at x 10: xB starts at 7, so column 10 shows
            // source column 3. Then xB is 9 and column 11 shows 2, until column 13 shows 0.
            int xB=x-locBSX-locBSW+1+(dxB<<1);
            int yB=y-locBSY;
            for(dx=rMinX;dx<rMaxX;dx++)
            { lGra.setClip(dx,rMinY, 1, rH);
              lGra.drawImage(AuxImg,xB,yB, Graphics.LEFT | Graphics.TOP);
              xB+=2;
            }
          }
          else if((flag&PUTBOB_VFLIP)!=0)
          { int rMaxY=rMinY+rH;
            int xB=x-locBSX;
            int yB=y-locBSY-locBSH+1+(dyB<<1);
            for(dy=rMinY;dy<rMaxY;dy++)
            { lGra.setClip(rMinX ,dy, rW, 1);
              lGra.drawImage(AuxImg,xB,yB, Graphics.LEFT | Graphics.TOP);
              yB+=2;
            }
          }
          // Restores the frame clip captured before the loop, not the clip the caller had before
          // putBob.
          lGra.setClip(rMinX, rMinY, rW, rH);
       }
    }

    /**
     * Indexes a packed resource file whose directory holds 40-byte entries: a 32-byte space-padded
     * name, then a big-endian start offset and a length.
     */
    public void setResourceFile (String _filename) {
        byte[] text = new byte[32];
        resource_file = _filename;
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(resource_file));
        if (dis == null) {
            return;
        }
        try {
            dis.skip(32);
            // The entry count comes from the first entry's start offset, because data begins right
            // after the directory. A first start of 200 means 5 entries.
            int n = dis.readInt() / 40;
            dis.close();

            resource_file_names = new String[n];
            resource_file_start = new int[n];
            resource_file_len = new int[n];

            dis = new DataInputStream(getClass().getResourceAsStream(resource_file));

            for (int i = 0; i < n; i++) {
                
                // read filename
                int start = 0, size;
                // Reads repeatedly until all 32 name bytes have arrived, since read may return
                // fewer bytes than asked.
                for (int bytes_to_read = 32; (size = dis.read(text, start, bytes_to_read)) != bytes_to_read; bytes_to_read -= size, start += size) {
                }
               
                // trim
                int l = 32;
                // Scans back from the end while the bytes are spaces, leaving l at the first
                // trailing space. "abc.png" padded with 25 spaces gives l = 7, and a name with no
                // padding keeps l = 32.
                for (int j = text.length - 1; j >= 0; j--) {
                    if (text[j] == 32) {
                        l = j;
                    } else {
                        j = -1;
                    }
                }

                resource_file_names[i] = new String(text, 0, l);
                resource_file_start[i] = dis.readInt();
                resource_file_len[i] = dis.readInt();
            }
            dis.close();

        } catch (Exception e) {

            try { dis.close(); } catch (Exception ex) {}
        }
    }

    /**
     * Looks up a file in the pack indexed by setResourceFile, using only the name after the last
     * '/'. If a name repeats, the last entry wins, and an unknown name gives null.
     */
    public byte[] readResource(String resource_name) {
        
        int idx = -1;
        int offset = 0;
        int i;

        for (i = 0; i < resource_name.length(); i++) {
            if (resource_name.charAt(i) == '/') {
                offset = i + 1;
            }
        }
        String filename = resource_name.substring(offset);
        for (i = 0; i < resource_file_names.length; i++) {
            if (resource_file_names[i].equals(filename)) {
                idx = i;
            }
        }
        if (idx < 0) {
            return null;
        }
        // The returned array is the shared dataIN field. A later call that reassigns dataIN leaves
        // this array with the caller.
        dataIN = new byte[resource_file_len[idx]];
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(resource_file));
        int start = 0;
        int size;
        int bytes_to_read = dataIN.length;
        try {
            dis.skip(resource_file_start[idx]);
            for (; (size = dis.read(dataIN, start, bytes_to_read)) != bytes_to_read; bytes_to_read -= size, start += size) {
            }
            dis.close();
        } catch (Exception e) {

            try {
                dis.close();
            } catch (Exception ex) {
            }
        }
        return dataIN;
    }

    /**
     * Game time in milliseconds, excluding paused spans.
     */
    public long currentTime() {
        return System.currentTimeMillis() - currentTimeOffset;
    }

    void activatePause() {
        if (!pause) {
            pause = true;
            pauseStartTime = currentTime();
        }
    }

    void deActivatePause() {
        if (pause) {
            pause = false;
            // The pause length is added to the offset, so time resumes where it stopped. For
            // example, pausing at 1000 and resuming 500 ms later adds 500, and currentTime reads
            // 1000 again.
            currentTimeOffset += currentTime() - pauseStartTime;
        }
    }

    boolean pause = false;
    long pauseStartTime;
    long currentTimeOffset = 0;
    
    int  cosScale= 128;
    /**
     * Cosine values for 0 to 90 degrees, scaled by the value given to initSinCos. Other angles
     * come from quadrant symmetry.
     */
    int cos[]= new int[91];

    public int min(int a,int b) {return a<b ? a : b;}

    public int max(int a,int b) {return a>b ? a : b;}
    
    public int cos(int angle)
    {
        // Angles outside 0 to 360 are wrapped first, so -60 becomes 300, which reads cos[60].
        if((angle<0)|(angle>360))angle= mod(angle, 360);
        // Quadrant folding: for example, 120 returns -cos[60] and 200 returns -cos[20].
        if(angle>270) return   cos[360-angle];
        if(angle>180) return  -cos[angle-180];
        if(angle>90 ) return  -cos[180-angle];
        return cos[angle];
    }

    /**
     * sin(30) becomes cos(-60), which wraps to cos(300), that is cos[60].
     */
    public int sin(int angle) {angle-=90;return cos(angle);}

    /**
     * Finds the first table angle from 0 to 180 whose cosine crosses the given value, then picks
     * the upper or lower half from the sign of sin. For example, arc(0, 128) gives 90 and arc(0,
     * -128) gives 270. It returns -1 when nothing crosses, such as for a cosine below -cosScale.
     */
    public int arc(int cos, int sin)
    { int i,dcos=sgn(cos-cos(0));
      for(i=0;i<=180;i++)
      { if(sgn(cos-cos(i))!=dcos)
        { if(sgn(sin)==sgn(sin(i))) return(i);
          else return mod(-i,360);
        }
      }
      return -1;
    }

    public int sqrt(long i)
    { long j,k;
      if(i<1)     return 0;
      if(i<3) return 1;
      // Integer Newton iteration on i-1, rounding up. For sqrt(100) the steps are 99, 50, 26, 15,
      // 11, 10, 10, giving 10. Negative input and 0 give 0, and 1..2 give 1.
      i=i-1;j=i;k=0;
      while (j != k)
      {
        k = j;
        j = (j + (i / j) + 1) >> 1;
      }
      return (int)j;
    }

    /**
     * Sets five anchor values as percentages of the scale, then fills the gaps by interpolation.
     * With 128, the anchors are 128, 117, 89, 47 and 0 at 0, 22, 45, 68 and 90 degrees.
     */
    void initSinCos(int cosScale)
    { cos[ 0]= 100*cosScale/100;
      cos[22]=  92*cosScale/100;
      cos[45]=  70*cosScale/100;
      cos[68]=  37*cosScale/100;
      cos[90]=   0*cosScale/100;
      generateSinCos( 0,22);
      generateSinCos(22,45);
      generateSinCos(45,68);
      generateSinCos(68,90);
    }

    long base=0;
    // Linear interpolation of the cosine table between two known angles
    void generateSinCos(int minAngle,int maxAngle)
    { int iAngle;

      // The share of the difference is computed first in int and truncated toward zero. base is
      // added and then subtracted again, so each entry is minCos plus that share. For example,
      // cos[11] = 128 + (-121/22) = 128 - 5 = 123.
      int minCos=cos[minAngle];
      int maxCos=cos[maxAngle];
      int dAngle=maxAngle-minAngle;
      if (minAngle<1 || minAngle>360)
      { base=1085;
        for(iAngle=1;iAngle<=3;iAngle++)
        { base <<= 10;
        }
      }

      for (iAngle=minAngle+1; iAngle<maxAngle; iAngle++)
      { cos[iAngle]=(int)((minCos+(base+(maxCos-minCos)*(iAngle-minAngle)/dAngle)-base));
      }
    }

    /**
     * Unparsable text gives -1, the same result as parsing "-1".
     */
    public int toInt(String SText)
    {
        try
        {
            return Integer.parseInt(SText);
        }
        catch (NumberFormatException nf)
        {
          return -1;
        }
    }

    int auxMod=0;
    public int mod(int x, int y)
    {
        // The result is non-negative for a positive divisor: mod(-90, 360) = -90 + 360 = 270. A
        // zero divisor throws ArithmeticException from the division.
        auxMod= x - (x/y)*y;
        if(auxMod<0) auxMod+=y;
        return auxMod;
    }

    public int sgn(long x)
    {
        if(x < 0) return -1;
        if(x > 0) return 1;
        return 0;
    }

    public int sgn(int num)
    {
        if(num > 0)   return 1;
        if(num < 0)   return -1;
        return 0;
    }

    public int abs(int myx)
    {
        if(myx > 0)
            return myx;
        else
            return -myx;
    }
    
    /**
     * Starts a new frame clock and turns drawing on. fade calls it around its passes.
     */
    public void initSync()
    {
        startTime = System.currentTimeMillis();
        compTime = 0;
        drawing = true;
    }

    int fps=0;
    int fpstime=0;
    int realfps=0;
    /**
     * Paces frames to mill milliseconds. compTime carries the time saved or owed. When a frame
     * runs late, drawing is switched off, so putGraph skips work until the debt is recovered or
     * exceeds one frame.
     */
    public void sync(int mill)
    {
        long timeTaken = System.currentTimeMillis() - startTime;
        // With mill 125, a 200 ms frame leaves -75 and stops drawing. Two 50 ms frames then bring
        // it to 0 and then 75, and drawing restarts.
        compTime += mill - timeTaken;
        if(drawing)
        {
           fps++;
           if(compTime > 0)
           {
             // An early frame busy-waits, yielding, until the full period has passed since the
             // frame started. The saved time is then dropped.
             while((System.currentTimeMillis() - startTime) < (mill))
             {
               Thread.yield();
             }
             compTime = 0;
           }
           else if (compTime < 0)
           {
              drawing = false;
           }
        }
        else
        {
            if (compTime > 0)
            {
                drawing = true;
                compTime = 0;
            }
            else if (compTime < -mill)
            {
                drawing = true;
                compTime = 0;
            }
        }

        // Only drawn frames are counted. Each time more than a second has built up, realfps takes
        // that count.
        fpstime+=(System.currentTimeMillis() - startTime);
        if (fpstime > 1000)
        {
            fpstime -= 1000;
            realfps = fps;
            fps = 0;
        }
        startTime = System.currentTimeMillis();
    }
    
    public void clearIMC()
    {
        // Resets the clip to the usable area before filling it black.
        lGra.setClip(0, 0, maxX, maxY);
        lGra.setColor(0, 0, 0);
        lGra.fillRect(0, 0, maxX, maxY);
    }
    
    /**
     * Resource streams give no length, so the size is found by reading the whole stream in
     * bufferSize chunks. A missing resource, an empty one and an IOException all return 0.
     */
    public int fileSize(String filePath)
    {
        int bytesRead = -2;
        int totalSize = 0;
        dataIN = null;
        inStream = null;
        System.gc();
        dataIN = new byte[bufferSize];

        inStream= getClass().getResourceAsStream(filePath.toLowerCase());
        if(inStream==null)
        { System.out.println("Open file "+filePath+" failed");
        }
        if(inStream == null)
        {
            return 0;
        }

        try
        {
            // Counting stops when read returns -1 or 0.
            while((bytesRead != -1) & (bytesRead != 0))
            {
                bytesRead = inStream.read(dataIN);
                if(bytesRead != -1)
                {
                  totalSize += bytesRead;
                }
            }
            inStream.close();
            return totalSize;
        }
        catch(IOException ex1)
        {
            inStream = null;
        }
        return 0;
    }
    
    /**
     * Only checks that the resource can be opened, then closes it again. It also swaps dataIN for
     * a fresh buffer.
     */
    public boolean fileExists(String filePath)
    {
        dataIN= null;
        inStream= null;
        System.gc();
        dataIN= new byte[bufferSize];
        inStream= getClass().getResourceAsStream(filePath.toLowerCase());
        if(inStream==null) return false;
        try { inStream.close(); } catch(IOException ex) {}
        return true;
    }
    
    /**
     * Lookup table for the standard reflected CRC-32 (polynomial 0xEDB88320) used in PNG chunk
     * checksums. It is built on first use.
     */
    private static long[] crc_table = new long[256];
    private boolean crc_table_computed = false;


    private void make_crc_table()
    {
      for( int n = 0; n < 256; n++ )
      {
        long c = n;
        for( int k = 0; k < 8; k++ )
        {
            if( (c&1L) != 0 )
            {
              c =  (0xedb88320L ^ (c >> 1));
            }
            else
            {
              c = c >> 1;
            }
        }
        crc_table[n] = c;
      }
      crc_table_computed = true;
    }


    private long update_crc(long crc, byte[] buf, int begin_idx, int end_idx)
    {
      long c = crc;
      if (!crc_table_computed)
        make_crc_table();
     // Each byte updates the CRC through the table. Masking after the XOR keeps only the byte's
     // low 8 bits, whatever its sign.
     for (int n = begin_idx;  n < end_idx;  n++)
        {c = crc_table[(int)((c ^ buf[n]) & 0xffL)] ^ (c >> 8);}
      return c;
    }


    private long calculateCrc(byte[] buf, int begin_idx, int end_idx)
    {
      // The standard CRC-32 starts from all ones and inverts the final value.
      return update_crc(0xffffffffL, buf, begin_idx, end_idx) ^ 0xffffffffL;
    }


    /**
     * Reads a PNG from a plain resource or from the pack, finds its PLTE chunk and either copies
     * the palette out (PALONLY) or writes pal into it. The chunk CRC is then recomputed so the
     * image decodes.
     */
    Image loadBobAndModifyPalette(String filename,byte[] pal, int flag)
    {
      int i, k, n_colors;
      k = 0; n_colors = 0;
      if ((flag & LOADBOB_NOTLOAD) == 0)
      {
        // Names that do not exist as standalone resources are looked up in the pack set by
        // setResourceFile.
        if (!fileExists(filename))
        {
            loadBob_Buf = readResource(filename);
            if (loadBob_Buf == null) return null;
        }
        else
        {
            int file_size = fileSize(filename);
            if (file_size == 0) return null;
            loadBob_Buf= new byte[file_size];
            
            inStream= getClass().getResourceAsStream(filename);
            try
            {
                int TotBytes=0;  
                // Loops until the whole file is in memory, because one read may return only part
                // of it.
                while(TotBytes<file_size)
                    TotBytes+= inStream.read(loadBob_Buf,TotBytes,file_size-TotBytes);
            }
            catch(IOException ex)
            {
              return null;
            }
            finally
            {
              closeFile();
            }
        }
      }
      // With LOADBOB_NOTLOAD nothing was read above, so the bytes kept from the previous call are
      // used.
      int file_size= loadBob_Buf.length;
      int palette_start;
      k=0;
      n_colors = 0;
      // Locate the PLTE chunk; the two bytes before it hold the palette length
      for (i=0; i<loadBob_Buf.length; i++)
      { if(k>=4)break;
        // This runs before the match test. So when the loop ends, n_colors comes from the two
        // bytes just before 'P', read unsigned. For example, 0x00 0xC0 gives 192/3 = 64 colours.
        if (i>1) n_colors = ( (loadBob_Buf[i-1] & 0xFF) + ((loadBob_Buf[i-2] & 0xFF)<<8 ) )/3;
        if (loadBob_Buf[i] == 'P')
        { k++;
          i++;
          if (loadBob_Buf[i] == 'L')
          { k++;
            i++;
            if (loadBob_Buf[i] == 'T')
            { k++;
              i++;
              if (loadBob_Buf[i] == 'E')
              { k++;
              }
            }
          }
        }
      }
      // The loop breaks at the byte after 'E', so this is the first palette byte. The chunk type
      // starts 4 bytes earlier.
      palette_start=i;
      // No more bytes are copied than pal holds. A 64-colour palette has 192 bytes.
      int limit = min(pal.length,n_colors * 3);
      if ((flag & LOADBOB_PALONLY) != 0)
      {
        for (int j=0; j<limit; j++)
        {
          pal[j] = loadBob_Buf[i+j];
        }
        return null;
      }
      for (int j=0; j<limit; j++)
      {
        loadBob_Buf[i+j] = pal[j];
      }

      // Recompute the chunk CRC after replacing the palette
      long crc_computed =calculateCrc(loadBob_Buf,palette_start-4,palette_start+n_colors*3);
      // The CRC covers the 4 type bytes plus the palette data. It is written big-endian directly
      // after the data, at the chunk's CRC field.
      int idx = palette_start+n_colors*3;
      loadBob_Buf[idx+0] = (byte)((crc_computed & ~0x00ffffffL) >> 24);
      loadBob_Buf[idx+1] = (byte)((crc_computed &  0x00ff0000) >> 16);
      loadBob_Buf[idx+2] = (byte)((crc_computed &  0x0000ff00) >>  8);
      loadBob_Buf[idx+3] = (byte)((crc_computed &  0x000000ff));

      try
      {
        // Decodes the patched bytes. Any decode failure gives null.
        return Image.createImage(loadBob_Buf,0,file_size);
      }
      catch(java.lang.Exception ex)
      {
        return null;
      }
    }
    
    /**
     * Reads a whole resource into an array of the size openFile measured. It returns null when the
     * file is missing or empty.
     */
    public byte[] readFile(String filePath)
    {
      int BytesRead = -2;
      int offset    = 0;
      if(!openFile(filePath))
      {
          return null;
      }
      byte[] res    = new byte[totalSize];

      try
      {
          // Once the array is full, the request asks for 0 bytes and read returns 0, which ends
          // the loop.
          while((BytesRead != -1) & (BytesRead != 0))
          {
             BytesRead = inStream.read(res,offset,totalSize-offset);
             if(BytesRead != -1)
             {
               offset+= BytesRead;
             }
          }
      }
      catch(IOException ex1)
      {
      }
      closeFile();
      return res;
    }
    
    /**
     * Resets the shared reader state, measures the file with fileSize (which reads it once fully),
     * then opens a fresh stream for readByte. Text starts as ISO-LATIN-1 until lineInput sees a
     * UTF-8 mark.
     */
    public boolean openFile(String filePath)
    {
        endOfFile = false;
        textFileFormat = "ISO-LATIN-1";
        nBytes         = 0;
        currByte       = 0;
        bytesLoaded    = 0;
        totBytesRead   = 0;
        bytesBase      = 0;
        inStream       = null;
        
        totalSize = fileSize(filePath.toLowerCase());
        if(totalSize == 0)
        {
            return false;
        }
        inStream= getClass().getResourceAsStream(filePath.toLowerCase());
        if(inStream == null)
        {
            return false;
        }
        dataIN = null;
        dataIN = new byte[bufferSize];
        if(inStream == null)
        {
            return false;
        }
        return true;
    }
    
    /**
     * Expects inStream to have been set by a successful openFile. Only IOException is caught. All
     * counters are cleared, so the next openFile starts clean.
     */
    public void closeFile()
    {
        try
        {
            inStream.close();
            endOfFile= false;
        }
        catch(IOException ex){}
        endOfFile= false;
        dataIN = null;
        nBytes       = 0;
        currByte     = 0;
        totBytesRead = 0;
        bytesLoaded  = 0;
        bytesBase    = 0;
        System.gc();
    }

    long auxValue = 0;
    RecordStore rs;
    
    /**
     * Returns the next byte of the open file as 0 to 255. It returns -1 at end of stream and 0 if
     * the read throws.
     */
    public int readByte()
    {
      byte ByteValue=0;
      int nBytes=0;
      totBytesRead++;
      // A new chunk is read only once the position has passed everything loaded so far.
      if(totBytesRead > bytesLoaded)
      {
          nBytes=0;
          try
          {
             nBytes= inStream.read(dataIN);
             if((nBytes == -1) | (nBytes == 0)) return -1;
          }
          catch(Exception e){return 0;}
          bytesBase   = bytesLoaded + bufferSize;
          bytesLoaded+= nBytes;
          sizeFlag=auxValue>base;
      }
      // Index into the current chunk. Each refill sets bytesBase to the bytes loaded before it plus
      // bufferSize, so a short read keeps the count. With 1024, byte 1 gives 1-1024+1023 = 0, and
      // byte 1025 (after a full first read, bytesBase 2048) also gives 0.
      ByteValue= dataIN[totBytesRead - bytesBase + bufferSize - 1];
      // Data bytes come back unsigned, in 0..255, so 0xFF is not taken for the end.
      return ByteValue & 0xFF;
    }
    
    /**
     * Loads every line, with no line or field selected, so the result is always "".
     */
    public String InitStrings(String FileName, String[] LocString, int FromIndex, int LimitSize)
    {
        return initStrings(FileName, -1, -1, LocString, FromIndex, LimitSize);
    }
    
    /**
     * Reads text lines into locString from FromIndex onward, splitting any line wider than
     * LimitSize pixels into several entries. lastNLineRead ends as the next free index. When the
     * stored entry index equals nLine, that entry's nPar-th '#' field is returned at once.
     */
    public String initStrings(String FileName, int nLine, int nPar, String[] locString, int FromIndex, int LimitSize)
    {
        int currMess=FromIndex;
        String TextLine="";
        openFile(FileName);
        
        while(!endOfFile)
        {
            TextLine= lineInput();
          if(!endOfFile || TextLine.length() > 0)
          {
            String auxString= TextLine;
            // A line that needs two pieces takes indices FromIndex and FromIndex+1, and the next
            // line starts at FromIndex+2. nLine is only compared against the final piece.
            while(textWidth(auxString) > LimitSize)
            {
                locString[currMess] = subLimitSize(auxString, LimitSize);
                auxString = auxString.substring(locString[currMess].length(), auxString.length());
                currMess++;
            }
            locString[currMess] = auxString;
            if(nLine==currMess)
            {
                closeFile();
                lastNLineRead=currMess;
                return getPar(locString[currMess], nPar, '#');
            }
            currMess++;
          }
        }
        closeFile();
        lastNLineRead=currMess;
        return "";
    }
    
    /**
     * Collects bytes up to CR, LF or the end into a buffer of 2048 bytes. A 0 byte is also taken
     * as the end, because readByte returns 0 on a read failure.
     */
    public String lineInput()
    {
        byte arrByte[] = new byte[2048];
        int currByte=0;
        char ch=0;
        byte cByte=0;
        int result=-2;
        
        while (!((ch == '\n') || (ch == '\r') || (result == -1) || 
                 (result == 0)) )
        {
            result = readByte();
            if((result == -1) | (result == 0))
            {
               endOfFile= true;
            }
            ch= (char)result;
            if(!((ch == '\n') | (ch == '\r') | (result == -1) | (result == 0)))
            {
               arrByte[currByte] = (byte)result;
               currByte++;
            }
        }
        // One more byte is read and dropped after the terminator, so lines are expected to end
        // with a two-byte pair such as CR LF.
        result = readByte();
        String temp;
        try {
            // A UTF-8 byte-order mark at the start of a line is skipped and switches decoding to
            // UTF8 for all later lines of this file.
            if ((arrByte[0] == (byte) 0xEF) & (arrByte[1] == (byte) 0xBB) & (arrByte[2] == (byte) 0xBF)) {
                textFileFormat = "UTF8";
                temp = new String(arrByte, 3, currByte - 3, textFileFormat);
            } else if (textFileFormat.equals("UTF8")) {
                temp = new String(arrByte, 0, currByte, "UTF8");
            } else {
                temp = new String(arrByte, 0, currByte);
            }
        } catch (java.io.UnsupportedEncodingException e) {
            temp = new String(arrByte, 0, currByte);
        }
        return temp;
    }
    
    /**
     * Returns the 1-based nPar-th field split by separator. getPar("12,20,S,B", 3, ',') gives "S".
     * nPar -1 returns the whole text, and a field past the end gives "".
     */
    public String getPar(String sText, int nPar, char separator)
    {
        int currPar   = 0;
        int startChar = 0;
        int iChar     = 0;
        
        if(nPar == -1) return sText;
        for(iChar=0; iChar < sText.length(); iChar++)
        {
            // The last character closes the final field, and that field keeps its last character.
            if((sText.charAt(iChar) == separator) | (iChar == sText.length() - 1))
            {
                if(nPar == ++currPar)
                {
                    if(iChar == sText.length() - 1)
                    {
                      return sText.substring(startChar, iChar + 1);
                    }
                    else
                    {
                      return sText.substring(startChar, iChar);
                    }
                   
                }
                else
                {
                    startChar = iChar + 1;
                }
            }
        }
        return "";
    }
    
    /**
     * Returns the longest prefix that fits LimitSize and ends at a space or '.', including that
     * break character. If even the first word is too wide, exLimit is still 0 and only the first
     * character is returned.
     */
    String subLimitSize(String InText, int LimitSize)
    {
        int exLimit = 0;
        for(int iChar = 0; iChar < InText.length(); iChar++)
        {
            if((InText.charAt(iChar) == ' ') | (InText.charAt(iChar) == '.') | (iChar == InText.length() - 1))
            {
                if(textWidth(InText.substring(0, iChar)) > LimitSize)
                {
                    return InText.substring(0, exLimit + 1);
                }
                exLimit = iChar;
            }
        }
        return InText;
    }
    
    /**
     * For bitmap fonts, adds up the widths of each character's base-letter cell, so accented
     * letters measure like their plain forms. System fonts measure with stringWidth.
     */
    public int textWidth(String InText)
    {
        if(slotFont[currFont] == null)
        {
          int TextWidth = 0;
          int LenText = InText.length();
          int CurrIndex=0;
          for(int iChar=0; iChar < LenText; iChar++)
          {
              CurrIndex = getAlterIndex(InText.charAt(iChar)) - 32;
              TextWidth += fontWidth[currFont][CurrIndex];
          }
          return TextWidth;
	  }
	  else
	  {
		  return slotFont[currFont].stringWidth(InText);
	  }
    }
    
    /**
     * Pushes the current clip onto the ring of 6 entries. A seventh nested save overwrites the
     * oldest, so saves and loads must stay paired and shallow.
     */
    public void saveClipArea()
    {
        exClipX[nClip] = lGra.getClipX();
        exClipY[nClip] = lGra.getClipY();
        exClipW[nClip] = lGra.getClipWidth();
        exClipH[nClip] = lGra.getClipHeight();
        nClip+=1;
        if(nClip > MAX_CLIP_STACK) nClip = 0;
    }
    
    /**
     * Pops the most recent clip. Going below slot 0 wraps to the last slot.
     */
    public void loadClipArea()
    {
    	nClip-=1;
        if(nClip < 0) nClip = MAX_CLIP_STACK;
        lGra.setClip(exClipX[nClip], exClipY[nClip], exClipW[nClip], exClipH[nClip]);
    }
    
    public int RGB(int r, int g, int b)
    {
      // Packs the colour as 0xRRGGBB. RGB(255, 128, 0) gives 0xFF8000.
      return b+(g<<8)+(r<<8<<8);
    }
    
    public int ARGB(int a, int r, int g, int b)
    {
      // Same as RGB, with alpha in the top byte.
      return b+(g<<8)+(r<<8<<8)+(a<<8<<8<<8);
    }

    /**
     * Splits col into cr, cg and cb. The final masks keep each in 0 to 255, even when col has
     * alpha bits.
     */
    public void getRGB(int col)
    {
      cr=col>>8>>8;
      col-=cr<<8<<8;
      cg=col>>8;
      col-=cg<<8;
      cb=col;
      cr&=0xff;
      cg&=0xff;
      cb&=0xff;
    }

    
    /**
     * The sign of the draw is dropped before the remainder is taken. A draw of -13 becomes 13, and
     * rand(6) then gives 1.
     */
    public int rand(int Bound)
    {
        int n= rand.nextInt();
        if(n<0) n=-n;
        return n%Bound;
    }

    /**
     * Opens or creates the record store used by the record methods. Failures are ignored and leave
     * rs as it was.
     */
    public void openDB(String Name)
    { try
      { rs = RecordStore.openRecordStore(Name, true);
      }
      catch (Exception ex)
      {
      }
    }

    public void addRc(String Value)
    { // Uses the default encoding, as readRc does, so the text reads back as written.
      byte b[]=Value.getBytes();
      try
      { rs.addRecord(b, 0, b.length);
      }
      catch (Exception ex)
      {
      }
    }

    /**
     * Returns false when the store is not open, the ID is invalid or the write fails.
     */
    public boolean modifyRc(String Value,int RecordID)
    { byte b[]=Value.getBytes();
      try
      { rs.setRecord(RecordID, b, 0, b.length); return true;
      }
      catch (Exception ex)
      { return false;
      }
    }

    /**
     * Decodes with the default encoding, matching addRc. Any failure returns the text "null"
     * instead of a null reference.
     */
    public String readRc(int RecordID)
    { try
      {
        return new String(rs.getRecord(RecordID));
      }
      catch (Exception ex)
      {
          return "null";
      }
    }

    /**
     * Returns 0 on success and -1 on any failure.
     */
    public int delRc(int RecordID)
    { try
      { rs.deleteRecord(RecordID);
        return 0;
      }
      catch (Exception ex)
      { return -1;
      }
    }

    public void delDB(String Name)
    { try
      {
        RecordStore.deleteRecordStore(Name);
      }
      catch (Exception ex)
      {
      }
    }

    public void closeDB()
    { try
      { rs.closeRecordStore();
      }
      catch (Exception ex)
      {
      }
    }

    /**
     * Draws one of six small 15 by 10 flag patterns at x, y from filled rectangles and lines. An
     * optional grey copy is offset by shadow pixels, and the previous colour is restored
     * afterwards.
     */
    void putFlag(int nflag,int x, int y, int shadow)
    { int exColor=lGra.getColor();
      if(shadow!=0)
      { setColor(100,100,100);
        putGraph(2,x+shadow,y+shadow,15,10);
      }
      if (nflag==1 )
      { setColor(0,0,190);
        putGraph(2,x,   y, 15,10);
        setColor(230,230,230);
        putGraph(0,x+1, y, x+15, y+9);
        putGraph(0,x+14,y, x , y+9 );
        setColor(190,0,0);
        putGraph(2,x+7, y, 2, 10);
        putGraph(2, x, y+4, 15, 2);
      }
      else if (nflag ==2)
      { setColor(0,190,0);
        putGraph(2, x    , y, 5, 10);
        setColor(230,230,230);
        putGraph(2, x + 5, y, 5, 10);
        setColor(255,0,0);
        putGraph(2, x + 10, y, 5, 10);
      }
      else if(nflag ==3)
      { setColor(0,0,230);
        putGraph(2, x    , y, 5, 10);
        setColor(230,230,230);
        putGraph(2, x + 5, y, 5, 10);
        setColor(190,0,0);
        putGraph(2, x + 10, y, 5, 10);
      }
      else if(nflag ==4)
      { setColor(0,0,0);
        putGraph(2, x, y, 15, 3);
        setColor(190,0,0);
        putGraph(2, x , y+3, 15, 4);
        setColor(190,190,0);
        putGraph(2, x, y + 7, 15, 3);
      }
      else if(nflag ==5)
      { setColor(190,0,0);
        putGraph(2, x , y, 15, 3);
        setColor(230,230,0);
        putGraph(2, x , y+3, 15, 4);
        setColor(190,0,0);
        putGraph(2, x, y + 7, 15, 3);
      }
      else if(nflag ==6)
      { setColor(0,220,0);
        putGraph(2, x , y, 5, 10);
        setColor(230,0,0);
        putGraph(2, x+5 , y, 10, 10);
        setColor(250,250,0);
        putGraph(3, x+3, y+3, 4, 4,4,4);
        setColor(230,0,0);
        putGraph(3, x+4, y+4, 2, 2,2,2);
        setColor(255,255,255);
        putGraph(3, x+4, y+4, 1, 1,1,1);
      }
      setColor(exColor);
    }

    /**
     * Type 3 outlines and type 4 fills a rounded rectangle. Nothing is drawn while sync has
     * drawing turned off.
     */
    void putGraph(int type, int x1, int y1, int x2, int y2, int dx, int dy)
    {if(!drawing) return;
     if (type == 3) lGra.drawRoundRect(x1, y1, x2, y2, dx, dy);
     if (type == 4) lGra.fillRoundRect(x1, y1, x2, y2, dx, dy);
    }

    /**
     * Type 0 draws a line between two points, 1 and 2 draw or fill a rectangle from width and
     * height, and 5 draws a line by offset. All of them skip while drawing is off.
     */
    void putGraph(int type, int x1, int y1, int x2, int y2)
    {if(!drawing) return;
     if (type == 0) lGra.drawLine(x1, y1, x2, y2);
     if (type == 1) lGra.drawRect(x1, y1, x2, y2);
     if (type == 2) lGra.fillRect(x1, y1, x2, y2);
     if (type == 5) lGra.drawLine(x1, y1, x1+x2, y1+y2);
    }

    void setColor(int r,int g, int b)
    {
      lGra.setColor(r,g,b);
    }

    void setColor(int rgb)
    {
      lGra.setColor(rgb);
    }

    /**
     * Draws a bar 2*nLine lines tall whose fill length is percentage*length/32, so 32 fills it and
     * 16 fills half. The colour ramps up over the first nLine lines and back down, then a
     * fixed-colour frame is drawn.
     */
    void drawProgressiveBar(int nColor,int x,int y,int length,int percentage,int nLine,int nBits)
    { lGra.setClip(0,0,maxX,maxY);
      int i,color1,color2;
      // For example, nBits 3 gives a step of 31, so with nLine 4 the varying channels go 0, 31,
      // 62, 93, 124 and back down.
      int color_step=255>>nBits;
      color1=0;
      color2=0;
      for(i=0;i<nLine<<1;i++)
      { if(nColor==1) setColor(255,color1,color2);
        else if(nColor==2) setColor(color1,255,color2);
        else if(nColor==3) setColor(color1,color2,255);
        lGra.drawLine(x,y+i,x+(percentage*length>>5),y+i);
        if(i<nLine)
        { color1+=color_step;
          color2+=color_step;
        }
        else
        { color1-=color_step;
          color2-=color_step;
        }
      }
      setColor(0X6f5634);
      lGra.drawRect(x,y,length,nLine<<1);
    }

    void drawFallHeightBar(int nColor, int x, int y, int length, int percentage, int nLine, int nBits)
    { lGra.setClip(0,0,maxX,maxY);
      int i,color1,color2;
      int color_step=255>>nBits;
      color1=0;
      color2=0;
      for (i=0; i<nLine<<1; i++)
      { if(nColor==1) setColor(255, color1, color2);
        else if (nColor==2) setColor(color1, 255, color2);
        else if (nColor==3) setColor(color1, color2, 255);
        // Here the bar is vertical: each of the 2*nLine columns rises percentage pixels above y.
        // Short ticks mark the top and the base.
        lGra.drawLine(x+i,y-percentage,x+i,y);
        lGra.drawLine(x-3,y-percentage,x+3,y-percentage);
        lGra.drawLine(x-3,y         ,x+3,y         );
        // The colour ramp turns after the first nLine columns.
        if(i<nLine)
        { color1+=color_step;
          color2+=color_step;
        }
        else
        { color1-=color_step;
          color2-=color_step;
        }
      }
      setColor(0X6f5634);
    }

    /**
     * left and top are the balloon's centre. A black copy offset by 3 pixels gives a shadow, and
     * the text is centred on the top edge.
     */
    void drawBalloon(String text,int left,int top,int width,int height,boolean rect)
    { int x2;
      int y2;
      int wH=width>>1;
      int hH=height>>1;
      x2=left - wH;
      y2=top - hH;
      lGra.setClip(0,0,maxX,maxY);
      if(rect)
      { setColor(0);
        lGra.fillRect(x2+3,y2+3,width,height);
        setColor(0XffFFff);
        lGra.fillRect(x2,y2,width,height);
      }
      else
      { setColor(0);
        lGra.drawArc(x2+3, y2+3, width, height, 0, 360);
        lGra.fillArc(x2+3, y2+3, width, height, 0, 360);
        setColor(0XffFFff);
        lGra.drawArc(x2, y2, width, height, 0, 360);
        lGra.fillArc(x2, y2, width, height, 0, 360);
      }
      setColor(0);
      lGra.drawString(text,left,y2, Graphics.HCENTER |Graphics.TOP);
    }

    /**
     * Covers the screen in passes paced by sync(125), forcing drawing on for each pass so frame
     * skipping cannot drop one. Mode 0 draws 2-pixel bands every 4 lines in two passes, and mode 1
     * draws a 1-pixel grid in four passes. definitive finishes with a full fill.
     */
    void fade(int mode, int r, int g,int b,boolean definitive)
    { int st;
      int xt,yt;
      drawing= true;
      initSync();
      if (mode== 0)
      { setColor(r,g,b);
        for (st=0; st<=3;st +=2)
        {drawing = true;
         for (yt= st; yt<=maxY; yt+=4)
          putGraph(1,0, yt, maxX, 2);
          sync(125);
        }
        drawing = true;
        if (definitive) putGraph(2,0,0,maxX,maxY);
          sync(125);
       }
       if (mode== 1)
       { setColor(r,g,b);
         for (st=0; st<=3;st++)
         { drawing = true;
           for (yt= st; yt<=maxY; yt+=4) putGraph(1,0, yt, maxX, 1);
           for (xt= st; xt <= maxX; xt+=4 ) putGraph(1,xt, 0, 1, maxY);
           sync(125);
         }
         drawing = true;
         if (definitive) putGraph(2,0,0,maxX,maxY);
           sync(125);
       }
       initSync();
    }
}
