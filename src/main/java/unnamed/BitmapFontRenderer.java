/*
 * Supplies a MIDP canvas game with text, image and resource helpers. It handles fonts (bitmap
 * glyph sheets or system fonts), image and sprite drawing with mirroring done through one-pixel
 * clips, and buffered line-by-line reading of resource files. It also recolours PNG palettes with
 * a fresh CRC, keeps a quarter-wave cosine table and paces frames. Nothing here assigns graphics,
 * so it must be set before any drawing call. The file cursor fields (stream, buffer, bufferPos,
 * bufferFill, bufferBase, endOfStream) are shared by openFile, readByte, readLine and closeStream,
 * so only one file can be read at a time, between an openFile and a closeStream. loadFontList
 * fills the per-index font tables, selectFont chooses the index, and drawString and stringWidth
 * then use it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFontRenderer {
    // Canvas For Game
    public DisplayHost display; 
    //     Graphics для Canvas
    public Graphics graphics;

    // Системные шрифты (null, если шрифт с этим индексом растровый)
    private Font[] fonts = new Font[7];
    // Изображения растровых шрифтов
    private Image[] fontImages = new Image[7];
    
    /**
     * Per font index, the width of each glyph, indexed by character code minus 32; loadFont fills
     * 112 entries for bitmap fonts, and system-font slots stay null.
     */
    public short[][] charWidths = new short[7][];
    /**
     * Per font index, the x position of each glyph inside its row of the glyph sheet; rows hold 8
     * glyphs, so glyph g lies in row g>>3 at offset charOffsets[g].
     */
    public short[][] charOffsets = new short[7][];
    /**
     * Line height per font index: the sheet height divided by 15 for bitmap fonts, or
     * Font.getHeight() for system fonts.
     */
    public short[] fontHeights = new short[7];
    // ссылка на индекс отображаемого шрифта
    public int fontIndex = 0;
    // Высота текущего шрифта
    public int fontHeight;
    /**
     * Used by drawString to turn a VCENTER anchor into TOP.
     */
    public int halfFontHeight;
    
    // глубина массива для хранения обрезок
    public int clipDepth = 0;
    // массивы для хранения обрезки
    public int[] clipXStack   = new int[6];
    public int[] clipYStack   = new int[6];
    public int[] clipWidthStack   = new int[6];
    public int[] clipHeightStack  = new int[6];

    // Буфер чтения текущего файла
    public byte[] buffer = null;
    
    // Байты PNG файла, считанные для загрузки изображения
    public byte[] imageData = null;
    // размер буфера(байты)
    public int bufferSize = 1024;
    // Используемый поток для текущего файла
    public InputStream stream;
    // достигнут конец файла
    public boolean endOfStream = false;
    /**
     * openFile resets this to "ISO-LATIN-1"; readLine switches it to "UTF8" after seeing a
     * byte-order mark, and it then stays "UTF8" for the rest of that file.
     */
    public String encoding;
    // текущая позиция читаемого файла
    public int bufferPos = 0;
    // текущий размер читаемого файла
    public int fileLength = 0;
    // сколько данных считано
    public int bufferFill = 0;
    // смещение буфера относительно начала файла
    public int bufferBase = 0;
    public int reserved = 0;
    public int scaleFactor = 1;
    // счётчик строк, заполненных последним вызовом wrapText
    public int lineCount;
    // Для FPS
    public long frameDrift, frameStart;
    // Для определения надо ли рисовать объекты на экране
    public boolean frameOnTime;
    // Маленький ли экран у телефона
    public static boolean smallScreen = false; 
    // смещение для центрирования, если экран больше рабочей области
    public int offsetX, offsetY;
    // Для рандомного значения
    public Random random = new Random();
    // Размер рабочей области экрана
    public int screenWidth, screenHeight;
    public int halfScreenW, halfScreenH;
    // Загруженные изображения
    public Image[] images = new Image[512];
    // Прямоугольники спрайтов внутри изображений
    public short[] spriteX = new short[256];
    /**
     * Sprite rectangles are indexed by spriteBase[image] plus the sprite's number within that
     * image (see drawSprite).
     */
    public short[] spriteY = new short[256];
    public short[] spriteWidth = new short[256];
    public short[] spriteHeight = new short[256];
    // Индекс первого спрайта для каждого изображения
    public short[] spriteBase = new short[64];
     
    // Путь к общему файлу ресурсов
    public String resourcePath;
    // Оглавление общего файла ресурсов: имена, размеры и смещения
    public String[] resourceNames;
    /**
     * Parallel to resourceNames: the byte length of each entry and its start position inside the
     * file at resourcePath, used by readResourceBytes.
     */
    public int[] resourceSizes, resourceOffsets;
    // Таблица значений для углов 0..90 градусов
    public int[] sineTable = new int[91];
    // используется для хранения результата modulo
    public int scratch = 0;
    // счетчики для FPS
    public int framesThisSecond = 0;
    /**
     * Milliseconds accumulated by limitFrameRate; each time it passes 1000 it drops by 1000 and
     * framesThisSecond restarts at zero.
     */
    public int elapsedMillis = 0;
    // Таблица CRC32
    private static long[] crcTable = new long[256];
    // когда таблица CRC уже инициализирована
    private boolean crcReady = false;
    // Время запуска приложения
    public long startMillis = 0;
    // Смещение, прибавляемое и вычитаемое при интерполяции таблицы
    public long sineScale = 0;


    /**
     * Takes the canvas size and clamps each side to the given maximum, storing half the excess as
     * a centring offset. Example: a 240-pixel-wide canvas with maxWidth 208 gives offsetX 16 and
     * screenWidth 208. Also seeds the random generator with the start time.
     */
    private void initScreenSize( int maxWidth, int maxHeight ) {
        screenWidth = ((Canvas) display).getWidth();
        screenHeight = ((Canvas) display).getHeight();

        if ( screenWidth > maxWidth ) {
            offsetX = (screenWidth - maxWidth) >> 1;
            screenWidth = maxWidth;
        }
        if ( screenHeight > maxHeight ) {
            offsetY = (screenHeight - maxHeight) >> 1;
            screenHeight = maxHeight;
        }

        // Applied after clamping, so it tests the already-limited height.
        if ( screenHeight == 146 ) {
            smallScreen = true;
            screenHeight = 160;
        }
        startMillis = (new Date()).getTime();
        random.setSeed( startMillis );

        // The halves are taken from the final, possibly adjusted sizes.
        halfScreenW = screenWidth >> 1;
        halfScreenH = screenHeight >> 1;
    }

    /**
     * Leaves display null, screen sizes zero and the sine table all zeros, so sine and cosine
     * return 0 on an instance built this way.
     */
    public BitmapFontRenderer(){} 
    
    /**
     * Fixes the work area to at most 208x208, starts the frame clock, and builds the cosine table
     * with scale 128, so sine and cosine return values from -128 to 128.
     */
    public BitmapFontRenderer(DisplayHost display ) {
	System.out.println("Init Serv....");
	this.display = display;
        initScreenSize(208, 208);
        System.out.println("Screen size: "+screenWidth+"x"+screenHeight);

        resetFrameTimer();
        initSineTable( 128 );
    }

    /**
     * Only system fonts are pushed into Graphics; bitmap fonts are drawn glyph by glyph by
     * drawGlyphs using fontIndex. The slot must already be filled by loadFontList, otherwise
     * fontHeight reads as 0.
     */
    public final void selectFont( int fontIndex ) {
        if ( fonts[fontIndex] != null ) {
            graphics.setFont( fonts[fontIndex] );
        }

        fontHeight = fontHeights[fontIndex];
        halfFontHeight = fontHeight >> 1;
        
        this.fontIndex = fontIndex;
    }

    /**
     * Loads a glyph sheet and its width table. The line height is the sheet height divided by 15.
     * The metrics file has the same name with the last three characters replaced by "fnt" (for
     * example "/font1.png" becomes "/font1.fnt") and supplies one width byte per glyph, 14 rows of
     * 8.
     */
    private void loadFont( int fontIndex, String fontFilename ) {
        fonts[fontIndex] = null;

        // Images for pseudo System Font
        fontImages[fontIndex] = loadImageFile( fontFilename, 0 );
        
        charWidths[fontIndex] = new short[16 * 7];
        charOffsets[fontIndex] = new short[16 * 7];
        fontHeights[fontIndex] = (short) (fontImages[fontIndex].getHeight() / 15);

        String metricsFileName = fontFilename.substring( 0, fontFilename.length() - 3 ) + "fnt";
        
        // Читаем данные из файла
        openFile( metricsFileName );

        int i = 0, curx;
        int row, col;
        // итерируем по количеству рядов
        for ( row = 0; row < 14; row++ ) {
            // переменная для запоминания ширины блоков
            curx = 0;
            
            // итерируем по количеству колонок
            for ( col = 0; col < 8; col++ ) {
                // поочередно читаем ширину символов из файла метрик
                charWidths[fontIndex][i] = (short) readByte();
                // смещение символа в изображении ряда
                charOffsets[fontIndex][i] = (short) curx;
                curx += charWidths[fontIndex][i];
                
                i++;
            }
        }
        // Widths are read sequentially from the shared cursor, so openFile and closeStream must
        // bracket the loop.
        closeStream();
    }

    /**
     * Maps Latin-1 accented letters to their plain base letter (for example 233, é, becomes 'e')
     * and six special codes to glyph codes 128 to 133 of the sheet; any other code is returned
     * unchanged.
     */
    private static int stripAccent( int c ) {
        char result = (char) c;

        if ( (c >= 192) & (c <= 197) ) {
            result = 'A';
        } else if ( (c >= 199) & (c <= 199) ) {
            result = 'C';
        } else if ( (c >= 200) & (c <= 203) ) {
            result = 'E';
        } else if ( (c >= 204) & (c <= 207) ) {
            result = 'I';
        } else if ( (c >= 209) & (c <= 209) ) {
            result = 'N';
        } else if ( (c >= 210) & (c <= 214) ) {
            result = 'O';
        } else if ( (c >= 217) & (c <= 220) ) {
            result = 'U';
        } else if ( (c >= 221) & (c <= 221) ) {
            result = 'Y';
        } else if ( (c >= 224) & (c <= 229) ) {
            result = 'a';
        } else if ( (c >= 231) & (c <= 231) ) {
            result = 'c';
        } else if ( (c >= 232) & (c <= 235) ) {
            result = 'e';
        } else if ( (c >= 236) & (c <= 239) ) {
            result = 'i';
        } else if ( (c >= 241) & (c <= 241) ) {
            result = 'n';
        } else if ( (c >= 242) & (c <= 246) ) {
            result = 'o';
        } else if ( (c >= 249) & (c <= 252) ) {
            result = 'u';
        } else if ( (c >= 253) & (c <= 255) ) {
            result = 'y';
        } else if ( c == 161 ) {
            result = 128;
        } else if ( c == 181 ) {
            result = 129;
        } else if ( c == 198 ) {
            result = 130;
        } else if ( c == 230 ) {
            result = 131;
        } else if ( c == 191 ) {
            result = 132;
        } else if ( c == 223 ) {
            result = 133;
        }
        return result;
    }

    /**
     * Gives the glyph code of the diacritic to overlay on a Latin-1 letter, or 0 if there is none.
     * By Latin-1 groups: grave 136, acute 137, circumflex 138, cedilla 139, diaeresis 140, ring
     * 141, tilde 142. The first matching group wins, so 233 (é) yields 137.
     */
    private static int accentMark( int theChar ) {
        int result = 0;
        if ( (theChar == 192)
                | (theChar == 200)
                | (theChar == 204)
                | (theChar == 210)
                | (theChar == 217)
                | (theChar == 224)
                | (theChar == 232)
                | (theChar == 236)
                | (theChar == 242)
                | (theChar == 249) ) {
            result = 136;
        } else if ( (theChar == 193)
                | (theChar == 201)
                | (theChar == 205)
                | (theChar == 211)
                | (theChar == 218)
                | (theChar == 221)
                | (theChar == 225)
                | (theChar == 233)
                | (theChar == 237)
                | (theChar == 243)
                | (theChar == 250)
                | (theChar == 253) ) {
            result = 137;
        } else if ( (theChar == 194)
                | (theChar == 202)
                | (theChar == 206)
                | (theChar == 212)
                | (theChar == 219)
                | (theChar == 226)
                | (theChar == 234)
                | (theChar == 238)
                | (theChar == 244)
                | (theChar == 251) ) {
            result = 138;
        } else if ( (theChar == 199)
                | (theChar == 231) ) {
            result = 139;
        } else if ( (theChar == 196)
                | (theChar == 203)
                | (theChar == 207)
                | (theChar == 214)
                | (theChar == 220)
                | (theChar == 228)
                | (theChar == 235)
                | (theChar == 239)
                | (theChar == 246)
                | (theChar == 252)
                | (theChar == 255) ) {
            result = 140;
        } else if ( (theChar == 197)
                | (theChar == 229) ) {
            result = 141;
        } else if ( (theChar == 195)
                | (theChar == 209)
                | (theChar == 213)
                | (theChar == 227)
                | (theChar == 241)
                | (theChar == 245)
                | (theChar == 234)
                | (theChar == 238)
                | (theChar == 244)
                | (theChar == 251) ) {
            result = 142;
        }
        return result;
    }

    /**
     * Draws each character by clipping to its cell and drawing the whole sheet shifted so that the
     * wanted glyph lands at x,y. Example: 'A' (65) is glyph 33, which sits in row 4, so the sheet
     * is drawn 4*fontHeight above y and charOffsets[33] to the left of x. The caller's clip is
     * saved first and restored at the end, because each glyph overwrites it.
     */
    private void drawGlyphs( final String text, int x, int y, int anchor ) {
        int charWidth, currentImage;

        short fontHeight = fontHeights[fontIndex];
        String _text = text;
        int length = _text.length();

        // BASELINE moves the text up by the value stored in width slot 111; BOTTOM moves it up by
        // the full line height.
        if ( (anchor & Graphics.BASELINE) != 0 ) {
            y -= charWidths[fontIndex][111];
        } else if ( (anchor & Graphics.BOTTOM) != 0 ) {
            y -= fontHeight;
        }

        if ( (anchor & Graphics.HCENTER) != 0 ) {
            // Centring uses the stripped-accent width, the same width the glyphs advance by.
            x -= stringWidth( _text ) >> 1;
        }

        pushClip();

        // Случай если используется параметр RIGHT для отрисовки текста: цикл идет с конца строки
        if ( (anchor & Graphics.RIGHT) != 0 ) {
            for ( int i = length - 1; i >= 0; i-- ) {
            
            if ( _text.charAt( i ) > 128 ) {
                // индекс надстрочного знака
                charWidth = accentMark(_text.charAt(i)) - 32;
                // вычитаем 32, так как изображение шрифта начинается с пробела
                currentImage = stripAccent( _text.charAt( i ) ) - 32;

                x -= charWidths[fontIndex][currentImage];

                if ( charWidth > 0 ) {
                    // The mark is drawn in a clip twice the line height, starting half a line
                    // above y, with its cell shifted up by half a line, so it sits above the base
                    // letter.
                    graphics.setClip( x,  y - (fontHeight >> 1), charWidths[fontIndex][charWidth], fontHeight << 1 );
            		graphics.drawImage( fontImages[fontIndex],   x  - charOffsets[fontIndex][charWidth],    y  - (charWidth >> 3) * fontHeight - (fontHeight >> 1), (int) 20 );
                }
            } else { 
                currentImage = _text.charAt( i ) - 32; 
                x -= charWidths[fontIndex][currentImage];
            }
            // The base glyph is drawn after any mark, into a one-cell clip.
            graphics.setClip( x, y, charWidths[fontIndex][currentImage], fontHeight );
            graphics.drawImage( fontImages[fontIndex], x - charOffsets[fontIndex][currentImage], y - (currentImage >> 3) * fontHeight, 20 );
            }	
        } // обычная печать слева направо
        else {
            for ( int i = 0; i < length; i++ ) {

            currentImage = _text.charAt( i );
            // Codes 129 and up go through stripAccent and accentMark; plain codes are used
            // directly.
            if ( currentImage > 128 ) {
                charWidth = accentMark( currentImage ) - 32;
                currentImage = stripAccent( currentImage );
                if ( charWidth > 0 ) {
                    
                    graphics.setClip(x, y - (fontHeight >> 1), charWidths[fontIndex][charWidth], fontHeight << 1);
                    graphics.drawImage(fontImages[fontIndex],x - charOffsets[fontIndex][charWidth], y - (charWidth >> 3) * fontHeight - (fontHeight >> 1),  20 );
                }
            }

            // Applied after stripping so both plain and accented characters index the sheet from
            // the space glyph.
            currentImage -= 32;

            graphics.setClip(x, y, charWidths[fontIndex][currentImage], fontHeight);

            graphics.drawImage(fontImages[fontIndex],x - charOffsets[fontIndex][currentImage],y - (currentImage >> 3) * fontHeight,20 );

            // Advancing by the base glyph's width means marks add no width.
            x += charWidths[fontIndex][currentImage];
            }
        }
        popClip();
    }

    /**
     * Tries the values 0, 8 and 16 as the size argument of Font.getFont (MIDP's SIZE_MEDIUM,
     * SIZE_SMALL and SIZE_LARGE), with the second parameter passed as the style. It returns the
     * size whose height is closest to the third argument and no larger than the fourth, or 0 if
     * none fits. Ties keep the earlier size. Example: target 13, limit 16, heights 14, 12, 18
     * returns 0.
     */
    private int pickFontStyle( int fontFamily, int fontSize, int fontHeight, int maxFontHeight ) {
        int bestDelta = 1000, bestStyleMask = 0, currentHeight;
        Font currentFont;
        for ( int i = 0, currentStyleMask = 0; i < 3; i++, currentStyleMask += 8 ) {
            currentFont = Font.getFont( fontFamily, fontSize, currentStyleMask );
            currentHeight = currentFont.getHeight();

            if ( (abs( currentHeight - fontHeight ) < bestDelta) && (currentHeight <= maxFontHeight) ) {
                bestDelta = abs( currentHeight - fontHeight );
                bestStyleMask = currentStyleMask;
            }
        }
        return bestStyleMask;
    }

    /**
     * Reads the lines of "/fontlist", up to 7, one per font slot in order. Each line starts with a
     * three-letter type. For "GFX" the sheet name is the line minus its first five characters and
     * its last character. For "SYS" the text from position 4 onward is comma fields. Example "SYS
     * 12,14,P,B": field 1 "12" is the target height, field 2 "14" the maximum height, then P for
     * proportional and B for bold.
     */
    public final void loadFontList() {
        String fontlist;

        String token = null, fontType = null, fontFileName;
        int i = 0, fontSize = 0, fontHeight = 0, fontFamily = 0, fontStyleMask = 0;
        // String array for holding Fonts
        String[] allFonts = new String[7];
        openFile( "/fontlist" );
        // The fixed array of 7 matches the font slot count, so a longer list cannot be stored.
        while ( !endOfStream ) {
            allFonts[i] = readLine();
            // the empty read at the end of a list that ends with a line break is not a line
            if ( !endOfStream || allFonts[i].length() > 0 ) {
                i++;
            }
        }
        closeStream();

        for ( int j = 0; j < i; j++ ) {
            System.out.println("cFont = "+i);
            fontlist = allFonts[j];

            fontType = fontlist.substring( 0, 3 );
            token = fontlist.substring( 4, fontlist.length() );

            if ( fontType.equals( "GFX" ) ) {
                fontFileName = fontlist.substring( 5, fontlist.length() - 1 );
                this.loadFont( j, fontFileName );
            } else if ( fontType.equals( "SYS" ) ) {
                // get font info from SYS string
                token = fontlist.substring( 4, fontlist.length() );
                fontSize = parseIntSafe( splitField( token, 1, ',' ) );
                fontHeight = parseIntSafe( splitField( token, 2, ',' ) );
                
                // font param
                String param = "X";
                // param index
                int k = 3;
                fontFamily = 0;
                fontStyleMask = 0;
                // splitField returns the literal "", and string literals are interned, so this
                // identity test stops once the fields run out.
                while ( param != "" ) {
                    param = splitField( token, k, ',' );

                    if ( param.equals( "S" ) ) {
                        fontFamily = Font.FACE_SYSTEM;
                    }
                    if ( param.equals( "M" ) ) {
                        fontFamily = Font.FACE_MONOSPACE;
                    }
                    if ( param.equals( "P" ) ) {
                        fontFamily = Font.FACE_PROPORTIONAL;
                    }

                    if ( param.equals( "B" ) ) {
                        fontStyleMask |= Font.STYLE_BOLD;
                    }
                    if ( param.equals( "U" ) ) {
                        fontStyleMask |= Font.STYLE_UNDERLINED;
                    }
                    if ( param.equals( "I" ) ) {
                        fontStyleMask |= Font.STYLE_ITALIC;
                    }


                    k++;
                }

                // if no given styles, just add normalstyle
                if ( fontStyleMask == 0 ) {
                    fontStyleMask = Font.STYLE_PLAIN;
                }

                // The result is the MIDP size constant chosen by height, reused as the size
                // argument of createFont.
                fontSize = pickFontStyle( fontFamily, fontStyleMask, fontSize, fontHeight );
                createFont( j, fontFamily, fontStyleMask, fontSize );

            }
        }

    }

    /**
     * A non-null fonts slot is what marks an index as a system font for selectFont, drawString and
     * stringWidth.
     */
    private void createFont( int fontIndex, int fontFamily, int fontStyle, int fontSize ) {
        fonts[fontIndex] = Font.getFont( fontFamily, fontStyle, fontSize );
        fontHeights[fontIndex] = (short) fonts[fontIndex].getHeight();
    }

    /**
     * Graphics.drawString does not accept VCENTER for text in MIDP, so it is turned into TOP with
     * y raised by half the line height.
     */
    public final void drawString( String str, int x, int y, int anchor ) {
        // если стоит параметр по центру
        if ( (anchor & Graphics.VCENTER) != 0 ) {
            // Save anchor without VCENTER bit
            anchor &= ~Graphics.VCENTER;
            // shift up by half the font height and anchor at TOP
            y -= halfFontHeight;
            
            anchor |= Graphics.TOP;
        }
        
        // растровый шрифт рисуем сами, системный - через Graphics
        if ( fonts[fontIndex] == null ) {
            drawGlyphs( str, x, y, anchor );
        } else {
            graphics.drawString( str, x, y, anchor );
        }
    }

    /**
     * The old image is dropped and collected before the new one is decoded, so both are never held
     * at once; the slot stays null if loading fails.
     */
    public final void loadImage( int index, String filename, int options ) {
        images[index] = null;
        System.gc();
        images[index] = loadImageFile( filename, options );
    }

    /**
     * Clearing bit 1 forces the plain Image.createImage path, so no palette is ever needed here.
     */
    private Image loadImageFile( String filename, int options ) {
        return loadImageData( filename, null, options & ~1 );
    }

    /**
     * Bit 1 of options selects the palette-replacing PNG loader; the name is lower-cased on both
     * paths. An IOException yields null, but the success line is printed whenever no exception
     * occurs.
     */
    private Image loadImageData( String filename, byte[] palette, int options ) {
        Image img = null;
        try {
            if ( (options & 1) != 0 ) {
                // if it's PNG image
                img = loadPngImage( filename.toLowerCase(), palette, options );
            } else {
                img = Image.createImage( filename.toLowerCase() );
            }
            System.out.println( "LoadBob Successful: " + filename );
        } catch ( IOException e ) {
        }
        return img;
    }

    public final int getImageHeight( int imageIndex ) {
        return images[imageIndex].getHeight();
    }

    public final int getImageWidth( int imageIndex ) {
        return images[imageIndex].getWidth();
    }

    /**
     * Unmirrored images go straight to Graphics, and any exception, such as an empty slot, skips
     * the draw. Mirrored images go through drawSprite with sprite -1, meaning the whole image.
     */
    public final void drawImage( int imageIndex, int x, int y, int anchor ) {
        // 0x300 - флаги зеркального отражения
        if ( (anchor & 0x300) == 0 ) {
            try {
                graphics.drawImage( images[imageIndex], x, y, anchor );
            } catch ( Exception npe ) {

                return;
            }

        } else {
            drawSprite( imageIndex, -1, x, y, anchor );
        }
    }

    /**
     * Draws a whole image (spriteIndex -1) or one rectangle from the sprite tables. The anchor is
     * applied by hand because the final draw always uses TOP|LEFT (20). For sprites or mirroring,
     * the clip is set to the destination rectangle; bit 0x400 intersects it with the current clip
     * instead, recording in clipSpaceX/Y how far the clip starts inside the rectangle.
     */
    private void drawSprite( int imageIndex, int spriteIndex, int x, int y, int flags ) {
        int clipSpaceX = 0, clipSpaceY = 0;
        int sourceX, sourceY, sourceWidth, sourceHeight;

        if ( spriteIndex == -1 ) {
            sourceX = 0;
            sourceY = 0;
            sourceWidth = getImageWidth( imageIndex );
            sourceHeight = getImageHeight( imageIndex );
        } else {
            spriteIndex += spriteBase[imageIndex];
            sourceX = spriteX[spriteIndex];
            sourceY = spriteY[spriteIndex];
            sourceWidth = spriteWidth[spriteIndex];
            sourceHeight = spriteHeight[spriteIndex];
        }

        if ( (flags & Graphics.HCENTER) != 0 ) {
            x -= sourceWidth >> 1;
        } else if ( (flags & Graphics.RIGHT) != 0 ) {
            x -= sourceWidth;
        }

        if ( (flags & Graphics.VCENTER) != 0 ) {
            y -= sourceHeight >> 1;
        } else if ( (flags & Graphics.BOTTOM) != 0 ) {
            y -= sourceHeight;
        }

        
        // On the sprite path without mirroring, the clip stays at the sprite rectangle after
        // return.
        if ( ( (flags & 0x300) != 0) || (spriteIndex != -1) ) {
            // 0x400: intersect with the current clip instead of replacing it
            if ( (flags & 0x400) != 0 ) {
                clipSpaceX = graphics.getClipX() - x;
                clipSpaceY = graphics.getClipY() - y;
                if ( clipSpaceX < 0 ) {
                    clipSpaceX = 0;
                }
                if ( clipSpaceY < 0 ) {
                    clipSpaceY = 0;
                }
                // creates intersection of current clip rectangle and new rectangle
                graphics.clipRect( x, y, sourceWidth, sourceHeight );
            } else {
                // replace the current clipping area.
                graphics.setClip( x, y, sourceWidth, sourceHeight );
            }
        }

        if ( (flags & 0x300) == 0 ) {

            // Shifting by the source origin places the sprite's top-left at x,y, and the clip cuts
            // away the rest of the sheet.
            graphics.drawImage( images[imageIndex], x - sourceX, y - sourceY, 20 );
            return;
        }

        int initialClipX = graphics.getClipX();
        int initialClipY = graphics.getClipY();
        int origClipWidth = graphics.getClipWidth();
        int origClipHeight = graphics.getClipHeight();
        Image originalSpriteImage = images[imageIndex];

        // Each one-pixel column is drawn with the image moved 2 pixels further right than the
        // last, so screen column c shows source column sourceX+sourceWidth-1-(c-x). Example: x=10,
        // width 4, sourceX 0 gives imageX 7, so columns 10 to 13 show source columns 3, 2, 1, 0.
        // The clipSpaceX term keeps this true when the clip starts inside the rectangle.
        // Horizontal mirroring takes precedence when both mirror bits are set.
        if ( (flags & 0x100) != 0 ) {
            // mirror horizontally: draw one pixel column at a time
            int endX = initialClipX + origClipWidth;
            int imageX = x - sourceX - sourceWidth + 1 + (clipSpaceX << 1);
            int imageY = y - sourceY;
            for ( int column = initialClipX; column < endX; column++ ) {
                graphics.setClip( column, initialClipY, 1, origClipHeight );
                graphics.drawImage( originalSpriteImage, imageX, imageY, 20 );
                imageX += 2;
            }
        } else if ( (flags & 0x200) != 0 ) {
            // mirror vertically: draw one pixel row at a time
            int endY = initialClipY + origClipHeight;
            int imageX = x - sourceX;
            // Same scheme by rows: screen row r shows source row sourceY+sourceHeight-1-(r-y).
            int imageY = y - sourceY - sourceHeight + 1 + (clipSpaceY << 1);
            for ( int row = initialClipY; row < endY; row++ ) {
                graphics.setClip( initialClipX, row, origClipWidth, 1 );
                graphics.drawImage( originalSpriteImage, imageX, imageY, 20 );
                imageY += 2;
            }
        }

        // Restores the clip that was in effect before the per-column or per-row loop.
        graphics.setClip( initialClipX, initialClipY, origClipWidth, origClipHeight );
    }

    /**
     * Looks up a bare file name (the text after the last '/') in the table of contents of the
     * combined resource file. If a name appears twice, the later entry is used. The method
     * allocates the shared buffer at the entry's exact size, skips to its offset and fills it. It
     * returns null if the name is absent, and the buffer as filled so far if reading throws.
     */
    private byte[] readResourceBytes( String filename ) {

        int i, slashIdx;
        int fileIndex = -1;
        slashIdx = 0;
        for ( i = 0; i < filename.length(); i++ ) {
            if ( filename.charAt( i ) == '/' ) {
                slashIdx = i + 1;
            }
        }
        filename = filename.substring( slashIdx );


        for ( i = 0; i < resourceNames.length; i++ ) {
            if ( resourceNames[i].equals( filename ) ) {
                fileIndex = i;
            }
        }

        if ( fileIndex < 0 ) {
            return null;
        }


        buffer = new byte[resourceSizes[fileIndex]];

        DataInputStream disStream = new DataInputStream( getClass().getResourceAsStream( resourcePath ) );

        int readBytes, currentReadBytes = 0;
        int totalBytes = buffer.length;
        try {
            disStream.skip( resourceOffsets[fileIndex] );
            // читаем, пока очередной вызов не вернет весь остаток
            while ( (readBytes = disStream.read( buffer, currentReadBytes, totalBytes )) != totalBytes ) {
                totalBytes -= readBytes;
                currentReadBytes += readBytes;
            }

            disStream.close();
        } catch ( Exception e1 ) {
            try {
                disStream.close();
            } catch ( Exception e2 ) {
            }
        }

        return buffer;
    }

    private static int min( int a, int b ) {
        return a < b ? a : b;
    }

    /**
     * The table holds cosines from 0 to 90 degrees. The angle is reduced to 0..360 and folded by
     * quadrant with cosine symmetry. Example: sine(30) becomes -60, then 300 after modulo, takes
     * the >270 branch and returns sineTable[60], which is 62 at scale 128 (128*sin30 is 64).
     */
    public final int sine( int degrees ) {
        // the table holds cosines, and sin(d) = cos(d - 90)
        degrees -= 90;
        if ( (degrees < 0) | (degrees > 360) ) {
            degrees = modulo( degrees, 360 );
        }

        if ( degrees > 270 ) {
            return sineTable[360 - degrees];
        }
        if ( degrees > 180 ) {
            return -sineTable[degrees - 180];
        }
        if ( degrees > 90 ) {
            return -sineTable[180 - degrees];
        }
        return sineTable[degrees];
    }

    /**
     * cosine(d) calls sine(d+90), which subtracts the 90 again, so the table is read directly;
     * cosine(0) returns sineTable[0], which is 128.
     */
    public final int cosine( int degrees ) {
        degrees += 90;
        return sine( degrees );
    }


    // integer square root by Newton's iteration
    public static int isqrt( long x ) {
        // Inputs below 1 give 0, and 1 and 2 give 1.
        if ( x < 1 ) {
            return 0;
        }
        if ( x < 3 ) {
            return 1;
        }
        long r, a;
        r = a = x - 1;
        long b = 0;
        // Stops when an iteration no longer changes r. Example x=9: r goes 8, 5, 3, 3, and 3 is
        // returned.
        while ( r != b ) {
            b = r;
            r = (r + a / b + 1) >> 1;
        }
        return ( int ) r;
    }


    /**
     * With scale 128 the anchors are 128, 117, 89, 47 and 0 at 0, 22, 45, 68 and 90 degrees.
     */
    private void initSineTable( int scale ) {
        // опорные точки, остальные значения интерполируются
        sineTable[0] = 100 * scale / 100;
        sineTable[22] = 92 * scale / 100;
        sineTable[45] = 70 * scale / 100;
        sineTable[68] = 37 * scale / 100;
        sineTable[90] = 0 * scale / 100;
        fillSineRange( 0, 22 );
        fillSineRange( 22, 45 );
        fillSineRange( 45, 68 );
        fillSineRange( 68, 90 );
    }

    /**
     * Fills the entries strictly between start and target by linear interpolation, truncating
     * toward zero. Example (0, 22) with values 128 and 117: entry 11 is 128 + (-11*11)/22, which
     * is 123.
     */
    private void fillSineRange( int start, int target ) {
        int fromValue = sineTable[start];
        int toValue = sineTable[target];
        int range = target - start;

        if ( (start < 1) || (start > 360) ) {
            sineScale = 0x43d;
            for ( int i = 1; i <= 3; i++ ) {
                sineScale <<= 10;
            }
        }

        for ( int i = start + 1; i < target; i++ ) {
            // sineScale is added and then subtracted in the same long sum, so it cancels and the
            // interpolated value is unchanged.
            sineTable[i] = (int) (fromValue + sineScale + ( (toValue - fromValue) * (i - start) ) / range - sineScale);
        }
    }

    /**
     * Returns -1 for text that is not a number, which cannot be told apart from a parsed "-1".
     */
    public static int parseIntSafe( String str ) {
        int result;
        try {
            result = Integer.parseInt( str );
        } catch ( NumberFormatException nfe ) {
            result = -1;
        }
        return result;
    }

    /**
     * Gives a remainder in 0..y-1 for positive y, even for negative x; for example (-60, 360)
     * gives 300. The value is also left in scratch.
     */
    private int modulo( int x, int y ) {
        scratch = x - ( x / y ) * y;
        if ( scratch < 0 ) {
            scratch += y;
        }
        return scratch;
    }
    public static int abs( int x ) {
        return x > 0 ? x : -x;
    }

    /** init FPS() */
    public final void resetFrameTimer() {
        // frameOnTime starts true so that the first frame's primitives are drawn.
        frameStart = System.currentTimeMillis();
        frameDrift = 0;
        frameOnTime = true;
    }

    /**
     * frameDrift accumulates the frame budget minus the actual frame time. If the frame was on
     * time and ahead, it spins with yields until the budget is used up; if it was behind, the
     * frame is marked late and drawPrimitive and drawRoundShape skip drawing. Example with budget
     * 50: 30 ms waits to 50; 70 ms leaves drift -20 and marks late; a following 40 ms leaves -10,
     * still late; a following 30 ms brings it to +10 and back on time.
     */
    public final void limitFrameRate( int desired_ms_time_per_frame ) {
        long actual_frame_time = System.currentTimeMillis() - frameStart;
        frameDrift += desired_ms_time_per_frame - actual_frame_time;
        if ( frameOnTime ) {
            framesThisSecond++;
            if ( frameDrift > 0 ) {
                while ( ( System.currentTimeMillis() - frameStart ) < ( desired_ms_time_per_frame ) ) {
                    Thread.yield();
                }
                frameDrift = 0;
            } else if ( frameDrift < 0 ) {
                frameOnTime = false;
            }
        } else if ( ( frameDrift > 0 ) || ( frameDrift < -desired_ms_time_per_frame ) ) {
            frameOnTime = true;
            frameDrift = 0;
        }
        
        // Includes the time spent waiting; framesThisSecond counts only frames that were on time.
        elapsedMillis += (int) (System.currentTimeMillis() - frameStart);
        
        if(elapsedMillis > 1000){
        	elapsedMillis -= 1000;
        	framesThisSecond = 0;
        }
        
        // The next frame is measured from here, after any waiting.
        frameStart = System.currentTimeMillis();
    }
    public final void clearScreen() {
        // Uses the work area from the origin; offsetX and offsetY are not applied here.
        graphics.setClip( 0, 0, screenWidth, screenHeight );
        graphics.setColor( 0, 0, 0 );
        graphics.fillRect( 0, 0, screenWidth, screenHeight );
    }
    /**
     * Measures a resource's length by reading it through the shared buffer in bufferSize chunks
     * and discarding the data. It stops on a read returning -1 or 0 and closes the stream. It
     * returns 0 for a missing file or an I/O error, so an empty file also counts as failure.
     */
    private int readStreamToBuffer( String filename ) {
        int n = -2, resultBytes = 0;
        buffer = null;
        stream = null;

        System.gc();
        buffer = new byte[bufferSize];
        stream = getClass().getResourceAsStream( filename.toLowerCase() );

        if ( stream == null ) {
            System.out.println( "Open file " + filename + " failed" );
        }

        if ( stream == null ) {
            return 0;
        }
        try {
            while ( ( n != -1 ) & ( n != 0 ) ) {
                if ( (n = stream.read( buffer )) != -1 ) {
                    resultBytes += n;
                }
            }
            stream.close();
        } catch ( IOException ioe ) {
            stream = null;
            return 0;
        } 

        return resultBytes;
    }

    /**
     * Only tests whether the resource exists; the probe stream is closed at once and the shared
     * buffer is replaced.
     */
    private boolean openResource( String filename ) {
        buffer = null;
        stream = null;
        System.gc();
        buffer = new byte[bufferSize];   

        stream = getClass().getResourceAsStream( filename.toLowerCase() );

        if ( stream != null ) {
            try {
                stream.close();
            } catch ( IOException ioe ) {
            }
            return true;
        }

        return false;
    }

    /**
     * Builds the standard CRC-32 lookup table using the reflected polynomial 0xEDB88320, built
     * lazily on first use.
     */
    private void initCrcTable() {
        for ( int n = 0; n < 256; n++ ) {
            long c = n;
            for ( int k = 0; k < 8; k++ ) {
                c = (c & 1) != 0 ? (0xedb88320L ^ (c >> 1)) : c >> 1;
            }
            crcTable[n] = c;
        }
        crcReady = true;
    }

    /**
     * Folds the bytes at indexes len up to, but not including, ofs into the running CRC. The &
     * 0xff discards the sign extension of each Java byte.
     */
    private long crcUpdate( long crc, byte[] buf, int len, int ofs ) {
        long c = crc;
        int n;

         if ( !crcReady ) {
             initCrcTable();
         }


        for ( n = len; n < ofs; n++ ) {
            c = crcTable[(int) ((c ^ buf[n]) & 0xff)] ^ (c >> 8);
        }

        return c;
    }

    /**
     * Applies the standard CRC-32 pre- and post-inversion.
     */
    private long crc32( byte[] buf, int len, int ofs ) {
        return crcUpdate( 0xffffffffL, buf, len, ofs ) ^ 0xffffffffL;
    }

    /**
     * Loads PNG bytes into imageData unless bit 2 of options asks to reuse the bytes already
     * there. It uses a stand-alone resource if one exists, and otherwise the combined resource
     * file. It then locates the PLTE chunk. With bit 8 set it copies the file's palette out into
     * palette and returns null. Otherwise it writes palette over the chunk, rewrites the chunk's
     * CRC and decodes the result. palette must be non-null on both paths.
     */
    private Image loadPngImage( String filename, byte[] palette, int options ) {
        int i = 0, j = 0, matched = 0;
        int currentDataLength = 0;

        if ( ( options & 2 ) == 0 ) {
            if ( openResource( filename ) ) {

                // The length is measured first so that imageData can be allocated exactly before
                // the second read.
                currentDataLength = readStreamToBuffer( filename );
                if ( currentDataLength == 0 ) {
                    return null;
                }

                imageData = new byte[currentDataLength];
                stream = getClass().getResourceAsStream( filename );
                j = 0;
                try {
                    while ( j < currentDataLength ) {
                        // read may return fewer bytes than asked, so the loop continues until the
                        // array is full.
                        j += stream.read( imageData, j, currentDataLength - j );
                    }
                } catch ( IOException ioe ) {
                    return null;
                } finally {
                    closeStream();
                }
            } else {
                imageData = readResourceBytes( filename );
                if ( imageData == null ) {
                    return null;
                }
            }
        }

        // Image data

        currentDataLength = imageData.length;
        matched = 0;
        int paletteStart = 0, colorCount = 0;
        // поиск чанка PLTE; два байта перед ним дают число записей палитры
        for ( j = 0; ( j < imageData.length ) && (matched < 4); j++ ) {
            if ( j > 1 ) {
                // Computed at each position so that, when "P" is found, it holds the two bytes
                // just before the chunk type (the low half of the big-endian chunk length) divided
                // by 3. Example: a length of 48 gives 16 palette entries.
                colorCount = ((imageData[j - 1] & 0xff) + ((imageData[j - 2] & 0xff) << 8)) / 3;
            }

            if ( imageData[j] == 0x50 ) {
                matched++;
                j++;
                if ( imageData[j] == 0x4c ) {
                    matched++;
                    j++;
                    if ( imageData[j] == 0x54 ) {
                        matched++;
                        j++;
                        if ( imageData[j] == 0x45 ) {
                            matched++;
                        }
                    }
                }
            }
        }
        // After the match, the loop's own increment leaves j at the first palette byte, just past
        // the type.
        paletteStart = j;

        // Copies no more than either the caller's array or the file's palette can hold.
        int paletteBytes = min( palette.length, colorCount * 3 );

        // 8: скопировать палитру в palette вместо загрузки изображения
        if ( (options & 8) != 0 ) {
            for ( i = 0; i < paletteBytes; i++ ) {
                palette[i] = imageData[j + i];
            }
            return null;
        } else {
            for ( i = 0; i < paletteBytes; i++ ) {
                imageData[j + i] = palette[i];
            }

            // The CRC covers the chunk type and the data, starting 4 bytes before the palette data
            // and ending at its end, as PNG requires.
            long crc32_value = crc32( imageData, paletteStart - 4, j + colorCount * 3 );

            int crc_offset = j + colorCount * 3;

            // Stored big-endian straight after the palette data, where the chunk's CRC field lies.
            imageData[crc_offset + 0] = (byte) ((crc32_value & 0xff000000L) >> 24);
            imageData[crc_offset + 1] = (byte) ((crc32_value & 0x00ff0000L) >> 16);
            imageData[crc_offset + 2] = (byte) ((crc32_value & 0x0000ff00L) >> 8);
            imageData[crc_offset + 3] = (byte) ((crc32_value & 0x000000ffL));

            try {
                return Image.createImage( imageData, 0, currentDataLength );
            } catch ( Exception e ) {
                return null;
            }
        }
    }

    /**
     * Allocates exactly fileLength bytes and reads until read returns -1, or 0, which happens once
     * the array is full because the requested length is then 0. It returns null if the file is
     * missing or empty.
     */
    public final byte[] readFileBytes( String filename ) {
        byte[] resultBytes = null;
        int n = -2, j = 0;

        if ( !openFile( filename ) ) {
            return null;
        }

        resultBytes = new byte[fileLength];

        try {
            while ( ( n != -1 ) & ( n != 0 ) ) {
                if ( (n = stream.read( resultBytes, j, fileLength - j )) != -1 ) {
                    j += n;
                }
            }
        } catch ( IOException ioe ) {
        }

        closeStream();

        return resultBytes;
    }

    /**
     * Resets the read cursor, then measures the file with readStreamToBuffer, which opens, drains
     * and closes its own stream. It then opens a fresh stream for reading from the start. It
     * returns false for a missing or empty file.
     */
    public final boolean openFile( String filename ) {
        endOfStream = false;
        encoding = "ISO-LATIN-1"; // DEFAULT ENC

        bufferFill = 0;
        bufferPos = 0;
        bufferBase = 0;
        stream = null;
        // check if stream open succesfully or not
        fileLength = readStreamToBuffer( filename.toLowerCase() );

        if ( fileLength == 0 ) {
            return false;
        }

        stream = getClass().getResourceAsStream( filename.toLowerCase() );
        if ( stream == null ) {
            return false;
        }
        buffer = null;
        buffer = new byte[bufferSize];

        if ( stream == null ) {
            return false;
        }

        return true;
    }

    /**
     * Calling this without a stream from a successful openFile fails on the null stream, since
     * only IOException is caught. It also drops the buffer, so any further readByte needs a new
     * openFile.
     */
    public final void closeStream() {
        try {
            stream.close();
            endOfStream = false;
        } catch ( IOException ioe ) {
        }

        endOfStream = false;
        buffer = null;

        bufferPos = 0;
        bufferFill = 0;
        bufferBase = 0;
        System.gc();
    }

    /**
     * bufferPos counts bytes consumed (1-based), and bufferFill counts bytes loaded so far. When
     * the position runs past the loaded data, the whole buffer is refilled. Example with size
     * 1024: the first call loads n bytes and sets base 1024, so the index is 1-1024+1023 = 0.
     * Position 1025 after a full first chunk gives base 2048 and index 0 again. It returns -1 at
     * the end of the stream and 0 if reading throws.
     */
    private int readByte() {
        int n = 0;

        bufferPos += 1;

        if ( bufferPos > bufferFill ) {
            try {
                if ( ( (n = stream.read( buffer )) == -1 ) | ( n == 0 ) ) {
                    return -1;
                }
            } catch ( Exception e ) {
                return 0;
            }

            // a short read moves the base by the bytes it really read
            bufferBase = bufferFill + bufferSize;
            bufferFill += n;
        }
        // unsigned, so that 0xFF is not taken for the end of the stream
        return buffer[bufferPos - bufferBase + bufferSize - 1] & 0xff;
    }

    /**
     * Reads a text file line by line and wraps each line by pixel width into lines[], starting at
     * lineIndex. When the wrapped line at index lineNumber is stored, the method returns its
     * fieldNumber-th '#'-separated field (-1 returns the whole line). Otherwise it returns "".
     * lineCount records the index reached. lines must be long enough for every wrapped line.
     */
    public final String wrapText( String filename, int lineNumber, int fieldNumber, String[] lines, int lineIndex, final int maxLineLength ) {
        String line, subLine;

        openFile( filename );
        while ( !endOfStream ) {
            line = readLine(); // read File line by line 

            if ( !endOfStream || line.length() > 0 ) {
                subLine = line;

                // Each pass cuts one piece that fits, and the remainder starts straight after it;
                // the break character stays at the end of the piece.
                while ( stringWidth( subLine ) > maxLineLength ) {
                    lines[lineIndex] = cutLineAt( subLine, maxLineLength ); // cuts the token

                    subLine = subLine.substring( lines[lineIndex].length(), subLine.length() ); // sets subline from lines length
                    lineIndex++; // move line down
                }

                lines[lineIndex] = subLine; // sets small string token
                if ( lineNumber == lineIndex ) {
                    closeStream();
                    lineCount = lineIndex;
                    return splitField( lines[lineIndex], fieldNumber, '#' );
                }

                lineIndex++;
            }
        }

        closeStream();
        lineCount = lineIndex;

        return "";
    }

    /**
     * Collects bytes up to CR, LF or end of stream (a byte of 0 also counts as the end), at most
     * 2048 per line. It then reads one more byte, which for CR LF endings is the LF. The bytes are
     * decoded as UTF-8 when a byte-order mark was seen, and with the platform default otherwise.
     */
    private String readLine() {
        String line;
        int n = -2, j = 0;
        byte[] tempData = new byte[2048];

        char currentSymbol = 0;

        while ( (currentSymbol != '\n') & (currentSymbol != '\r') & (n != -1) & (n != 0) ) {
            n = readByte();

            if ( ( n == -1 ) | ( n == 0 ) ) {
                endOfStream = true;
            }

            // Bytes of 128 and above sign-extend to chars well above '\r', so they are never taken
            // for line ends.
            currentSymbol = (char) (byte) n;
            if ( (currentSymbol != '\n') & (currentSymbol != '\r') & (n != -1) & (n != 0) ) {
                tempData[j] = (byte) (n & 0xff);
                j++;
            }
        }
        readByte();
        try {
            // UTF-8 BOM
            if ( ( ( tempData[0] == 0xffffffef ) & ( tempData[1] == 0xffffffbb ) & ( tempData[2] == 0xffffffbf )) ) {
                encoding = "UTF8";
                line = new String( tempData, 3, j - 3, encoding );
            } else if ( encoding.equals( "UTF8" ) ) {
                line = new String( tempData, 0, j, "UTF8" );
            } else {
                line = new String( tempData, 0, j );
            }

        } catch ( UnsupportedEncodingException uee ) {
            line = new String( tempData, 0, j );
        }

        return line;
    }

    /**
     * Returns the 1-based index-th field, where the last field runs to the final character.
     * Example "12,14,P": index 2 gives "14", index 3 gives "P", and index 4 gives "". Empty text
     * also gives "".
     */
    private static String splitField( String text, int index, char delimiter ) {
        int d = 0, start = 0, j = 0;

        if ( index == -1 ) {
            return text;
        }
        j = 0;

        for ( j = 0; j < text.length(); j++ ) {
            if ( (text.charAt( j ) == delimiter) | (j == text.length() - 1) ) {
                if ( index == (++d) ) {
                    if ( j == text.length() - 1 ) {
                        return text.substring( start, j + 1 );
                    }
                    return text.substring( start, j );
                }
                start = j + 1;
            }
        }
        return "";
    }

    /**
     * Break points are spaces, periods and the last character. The method returns the text through
     * the last break point whose preceding text still fits within limit. Example: if "one two"
     * fits but "one two three" does not, the result is "one two ". If the first break is already
     * too wide, only the first character is returned, because lastSpacePosition starts at 0.
     */
    private String cutLineAt( String source, int limit ) {
        int j = 0, lastSpacePosition = 0;

        for ( j = 0; j < source.length(); j++ ) {
            if ( (source.charAt( j ) == ' ') | ( source.charAt( j ) == '.' ) | (j == source.length() - 1) ) {            

                if ( stringWidth( source.substring( 0, j ) ) > limit ) {
                    return source.substring( 0, lastSpacePosition + 1 );
                }
                lastSpacePosition = j;
            }
        }

        return source;
    }

    public final int stringWidth( String text ) {
        if ( fonts[fontIndex] == null ) {
            int width = 0, currentSymbol = 0, length = text.length();
            for ( int i = 0; i < length; i++ ) {
                // Accented characters count with their base letter's width, matching drawGlyphs,
                // where marks do not advance x.
                currentSymbol = stripAccent( (char) text.charAt( i ) ) - 32;
                width += charWidths[fontIndex][currentSymbol];
            }

            return width;
        } else {
            return fonts[fontIndex].stringWidth( text );
        }

    }

    /**
     * A circular stack of 6 saved clips: a seventh push wraps round and overwrites slot 0, so
     * pushes and pops must stay paired and no more than 6 deep.
     */
    public final void pushClip() {
        clipXStack[clipDepth] = graphics.getClipX();
        clipYStack[clipDepth] = graphics.getClipY();
        clipWidthStack[clipDepth] = graphics.getClipWidth();
        clipHeightStack[clipDepth] = graphics.getClipHeight();
        clipDepth++;
        if ( clipDepth > 5 ) {
            clipDepth = 0;
        }
    }

    public final void popClip() {
        // Wraps below zero to slot 5, mirroring the wrap in pushClip.
        clipDepth--;
        if ( clipDepth < 0 ) {
            clipDepth = 5;
        }
        graphics.setClip( clipXStack[clipDepth], clipYStack[clipDepth], clipWidthStack[clipDepth], clipHeightStack[clipDepth] );
    }

    /**
     * Returns a value from 0 to range-1; range must be positive.
     */
    public final int nextRandom( int range ) {
        int result;
        if ( (result = random.nextInt()) < 0 ) {
            result = -result;
        }
        result %= range;
        return result;
    }

    /**
     * Draws a 15x10 badge in one of six colour patterns (types 1 to 6), with an optional grey
     * shadow offset by shadowed pixels. The previous colour is restored afterwards. Because it
     * draws through drawPrimitive and drawRoundShape, nothing appears on a frame marked late.
     */
    public final void drawIndicator( int indicatorType, int x, int y, int shadowed ) {
        int prev = graphics.getColor();

        if ( shadowed != 0 ) {
            graphics.setColor( 100, 100, 100 );
            drawPrimitive( 2, x + shadowed, y + shadowed, 15, 10 );
        }



        if ( indicatorType == 1 )
        {
            graphics.setColor( 0, 0, 190 );
            drawPrimitive( 2, x, y, 15, 10 );

            graphics.setColor( 230, 230, 230 );
            // Type 0 takes end points, so these two lines cross the badge diagonally.
            drawPrimitive( 0, x + 1, y, x + 15, y + 9 );
            drawPrimitive( 0, x + 14, y, x, y + 9 );

            graphics.setColor( 190, 0, 0 );
            drawPrimitive( 2, x + 7, y, 2, 10 );
            drawPrimitive( 2, x, y + 4, 15, 2 );
        } else if ( indicatorType == 2 ) {
            graphics.setColor( 0, 190, 0 );
            drawPrimitive( 2, x, y, 5, 10 );

            graphics.setColor( 230, 230, 230 );
            drawPrimitive( 2, x + 5, y, 5, 10 );

            graphics.setColor( 255, 0, 0 );
            drawPrimitive( 2, x + 10, y, 5, 10 );
        } else if ( indicatorType == 3 ) {
            graphics.setColor( 0, 0, 230 );
            drawPrimitive( 2, x, y, 5, 10 );

            graphics.setColor( 230, 230, 230 );
            drawPrimitive( 2, x + 5, y, 5, 10 );

            graphics.setColor( 190, 0, 0 );
            drawPrimitive( 2, x + 10, y, 5, 10 );
        } else if ( indicatorType == 4 ) {
            graphics.setColor( 0, 0, 0 );
            drawPrimitive( 2, x, y, 15, 3 );

            graphics.setColor( 190, 0, 0 );
            drawPrimitive( 2, x, y + 3, 15, 4 );

            graphics.setColor( 190, 190, 0 );
            drawPrimitive( 2, x, y + 7, 15, 3 );
        } else if ( indicatorType == 5 ) {
            graphics.setColor( 190, 0, 0 );
            drawPrimitive( 2, x, y, 15, 3 );

            graphics.setColor( 230, 230, 0 );
            drawPrimitive( 2, x, y + 3, 15, 4 );

            graphics.setColor( 190, 0, 0 );
            drawPrimitive( 2, x, y + 7, 15, 3 );
        } else if ( indicatorType == 6 ) {
            graphics.setColor( 0, 220, 0 );
            drawPrimitive( 2, x, y, 5, 10 );

            graphics.setColor( 230, 0, 0 );
            drawPrimitive( 2, x + 5, y, 10, 10 );

            graphics.setColor( 250, 250, 0 );
            // The nested round outlines are drawn from largest to smallest, so the inner ones stay
            // visible.
            drawRoundShape( 3, x + 3, y + 3, 4, 4, 4, 4 );

            graphics.setColor( 230, 0, 0 );
            drawRoundShape( 3, x + 4, y + 4, 2, 2, 2, 2 );

            graphics.setColor( 255, 255, 255 );
            drawRoundShape( 3, x + 4, y + 4, 1, 1, 1, 1 );
        }

        graphics.setColor( prev );
    }

    /**
     * Type 3 outlines and type 4 fills a rounded rectangle; other types draw nothing, and late
     * frames are skipped.
     */
    private void drawRoundShape( int type, int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        if ( !frameOnTime ) {
            return;
        }

        if ( type == 3 ) {
            graphics.drawRoundRect( x, y, width, height, arcWidth, arcHeight );
        }
        if ( type == 4 ) {
            graphics.fillRoundRect( x, y, width, height, arcWidth, arcHeight );
        }
    }

    /**
     * Type 0 draws a line between two points, type 1 outlines and type 2 fills a rectangle of
     * width x2 and height y2, and type 5 draws a line from x,y by the offset x2,y2. Other types
     * draw nothing, and late frames are skipped.
     */
    private void drawPrimitive( int type, int x, int y, int x2, int y2 ) {
        if ( !frameOnTime ) {
            return;
        }

        if ( type == 0 ) {
            graphics.drawLine( x, y, x2, y2 );
        }
        if ( type == 1 ) {
            graphics.drawRect( x, y, x2, y2 );
        }
        if ( type == 2 ) {
            graphics.fillRect( x, y, x2, y2 );
        }
        if ( type == 5 ) {
            graphics.drawLine( x, y, x + x2, y + y2 );
        }
    }

    public final void setColor( int red, int green, int blue ) {
        graphics.setColor( red, green, blue );
    }

    /**
     * Draws 2*nLine horizontal lines. The two non-full channels rise by 255>>nBits for the first
     * nLine lines and fall again after, so the bar is lightest in the middle. The filled length is
     * percentage*length>>5, so percentage is out of 32; for example 16 of length 100 fills 50
     * pixels. The outline always spans the full length, and the clip is reset to the whole work
     * area first.
     */
    public final void drawHorizontalGradient( int nColor, int x, int startY, int length, int percentage, int nLine, int nBits ) {
        graphics.setClip( 0, 0, screenWidth, screenHeight );
        int red = 0, blue = 0, step = ( ( 255 >> nBits ) );

        for ( int i = 0; i < nLine << 1; i++ ) {
            if ( nColor == 1 ) {
                graphics.setColor( 255, red, blue );
            } else if ( nColor == 2 ) {
                graphics.setColor( red, 255, blue );
            } else if ( nColor == 3 ) {
                graphics.setColor( red, blue, 255 );
            }
            graphics.drawLine( x, startY + i, x + ( ( percentage * length ) >> 5 ), startY + i );
            if ( i < nLine ) {
                red += step;
                blue += step;
            } else {
                red -= step;
                blue -= step;
            }
        }

        graphics.setColor( 0x6F5634 );
        graphics.drawRect( x, startY, length, nLine << 1 );
    }

    /**
     * Draws 2*nLine vertical lines of height length ending at startY, with the same colour ramp as
     * the horizontal bar. Each pass also redraws 7-pixel end caps in the current colour, so the
     * caps finish in the last line's colour. The colour set at the end is left in place for the
     * caller.
     */
    public final void drawVerticalGradient( int nColor, int x, int startY, int length, int nLine, int nBits ) {
        graphics.setClip( 0, 0, screenWidth, screenHeight );
        int red = 0, blue = 0, step = ( ( 255 >> nBits ) );

        for ( int i = 0; i < nLine << 1; i++ ) {
            if ( nColor == 1 ) {
                graphics.setColor( 255, red, blue );
            } else if ( nColor == 2 ) {
                graphics.setColor( red, 255, blue );
            } else if ( nColor == 3 ) {
                graphics.setColor( red, blue, 255 );
            }
            graphics.drawLine( x + i, startY - length, x + i, startY );
            graphics.drawLine( x - 3, startY - length, x + 3, startY - length );
            graphics.drawLine( x - 3, startY, x + 3, startY );

            if ( i < nLine ) {
                red += step;
                blue += step;
            } else {
                red -= step;
                blue -= step;
            }
        }

        graphics.setColor( 0x6F5634 );
    }
}
