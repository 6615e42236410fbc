import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements SoundListener, Runnable
{
    //  ----------------------------------------------------
    //  -- CLASS FIELDS
    //  ----------------------------------------------------
    
    private static int			lastKeys = 0, keyState = 0, lastE = 0, frameCounter;
    private static int[]	    buffer = new int[16];
    private static Object[] 	cachedObjects;
    private static byte[] 		textData;
    private static Image[]		images = { null, null, null, null };
    private static short[][] 	shortTables = { null, null };
    private static int 			sceneIndex = -1; //current displayed font ID
    private static byte 		charSpacing, //extra spacing after each glyph
                                displayLevel, //width of a space
                                lineHeight; //line height
    
    private Sound[] sounds = new Sound[ 8 ];
    
    // tokenizer positions used by nextToken()
    private static int      	frameTick = 0, elapsedTicks = 0;
    private int                 canvasWidth = 1040,    		tileSize = 32,
                                canvasHeight = 1071;

    private int[]               charIndexTable =
    {
        0,      123,    1,      124,
        125,    4,      127,    107,
        129,    153,    10,     147,
        12,     7,      14,     13,
        15,     2,      19,     24,
        148,    23,     155,    150,
        156,    149,    158,    104,
        106,    159,    108,    109
    };

    private static int	        currentLevel                = -1,
                                spinCount;
    private static Random       random;
    private static byte         difficulty;
    private static AnimatedSprite        board;
    private static int[][]       levelData;
    
    private static byte
                                cardCount,
                                bestRemaining[] 			= new byte[ 9 ],
                                deck[] 						= new byte[ 52 ];
                                
    private static int 		deckSize; 
    
    private static byte         currentLevel2 = 1,
                                messageTimer; 
	private static boolean 		inputLocked;
    private static AnimatedSprite        menuPanel; 

    private static boolean hudVisible;

    private int cursorMode = 0;
    private static byte     	animPhase; 
    private static boolean     	holdReleased; 
    private Graphics graphics;
    private static byte     	buttonA,
                                buttonD;

    // returns the next '|'-separated token of text, or null when done
    private static String nextToken( String text )
    {
        // The cursor lives in the static fields frameTick and elapsedTicks, so only one text can
        // be tokenized at a time. Callers start a new text by setting frameTick to 0, and nothing
        // called between two nextToken calls may touch these fields. "ab||c" yields "ab", "", "c",
        // then null. A trailing '|' yields a final empty token, and an empty text yields one empty
        // token.
        if( frameTick == 0 )
        {
            elapsedTicks = 0;
        }

        if( elapsedTicks == -1 )
        {
            return null;
        }

        String token;
        boolean found = false;

        for( frameTick = elapsedTicks ; frameTick < text.length() ; frameTick++ )
        {
            char c;

            if( ( c = text.charAt( frameTick ) ) == '|' )
            {
                found = true;
                break;
            }
        }

        if( found == true )
        {
            if( frameTick - elapsedTicks == 0 )
            {
                token = "";
                elapsedTicks = frameTick + 1;
                // Moving the cursor past the separator also keeps frameTick non-zero. A zero
                // frameTick at the next call would restart from the beginning, so with "|x" the
                // first token "" leaves frameTick at 1, not 0.
                frameTick++;
            }

            else
            {
                token = text.substring( elapsedTicks, frameTick );
                elapsedTicks = frameTick + 1;
            }
        }

        else
        {
            token = text.substring( elapsedTicks, text.length() );
            // -1 marks the text as used up, so the following call returns null.
            elapsedTicks = -1;
        }

        return token;
    }
    
	/**
	 * This restarts the shared tokenizer, so it must not run inside another nextToken loop.
	 */
	private int measureMaxWidth( String text )
	{
		String token;
		int maxWidth = 0;

		for( frameTick = 0 ; ( token = nextToken( text ) ) != null ; )
		{
			int w;

			if( ( w = measureWidth( token ) ) > maxWidth )
			{
				maxWidth = w;
			}
		}

		return maxWidth;
	}

    private int drawLines( String text, int x, int y, int alignment )
    {
        String token;
        int lineCount = 0;

        // The alignment argument is a font id for setFont. After the first line it becomes the
        // font left active, so a "_n" switch carries into later lines.
        for( frameTick = 0 ; ( token = nextToken( text ) ) != null ; lineCount++ )
        {
            drawCentered( token, x, y, alignment );
            alignment = sceneIndex;
            y += lineHeight;
        }

        return lineCount;
    }

    private int drawTokens( String text, int x, int y, int alignment )
    {
        String token;
        int lineCount = 0;

        for( frameTick = 0 ; ( token = nextToken( text ) ) != null ; lineCount++ )
        {
            drawString( token, x, y, alignment );
            alignment = sceneIndex;
            y += lineHeight;
        }

        return lineCount;
    }

    private int drawCentered( String text, int x, int y, int alignment )
    {
        int w = measureWidth( text );
        // A text 30 pixels wide at x = 64 starts at 49.
        drawString( text, x - ( w >> 1 ), y, alignment );
        return w;
    }

    private static void setFont( int font_id )
    {
        // Returning early skips rebinding the same image. Ids 0 and 1 bind the same image, and an
        // id outside 0–3 only updates sceneIndex.
        if( sceneIndex == font_id )
        {
            return;
        }

        if( (sceneIndex = font_id) == 0 )
        {
            FrameData.setImage( 35, images[ 0 ] );
        }

        else if( sceneIndex == 1 )
        {
            FrameData.setImage( 35, images[ 0 ] );
        }

        else if( sceneIndex == 2 )
        {
            FrameData.setImage( 35, images[ 2 ] );
        }

        else if( sceneIndex == 3 )
        {
            FrameData.setImage( 35, images[ 3 ] );
        }
    }
    
    private int glyphFor( char c )
    {
        int glyph = 0;

        // Characters from canvasWidth to canvasHeight + tileSize (1040 to 1103 with the field
        // values) index charIndexTable; all others go through the switch or the low-byte table.
        // canvasHeight - canvasWidth + 1 must equal tileSize and the table length, or the index
        // leaves the table.
        if( ( c & 0xFFFF ) < canvasWidth || ( c & 0xFFFF ) > canvasHeight + tileSize )
        {
            if( (c & 0xFFFF) > 255 )
            {
                switch( c & 0xFFFF )
                {
                    case 260: //  Ą
                    case 261: //  ą
                    {
                        glyph = 110;
                        break;
                    }

                    case 262: //  Ć
                    case 263: //  ć
                    {
                        glyph = 111;
                        break;
                    }

                    case 280: //  Ę
                    case 281: //  ę
                    {
                        glyph = 112;
                        break;
                    }

                    case 321: //  Ł
                    case 322: //  ł
                    {
                        glyph = 113;
                        break;
                    }

                    case 323: //  Ń
                    case 324: //  ń
                    {
                        glyph = 114;
                        break;
                    }

                    case 346: //  Ś
                    case 347: //  ś
                    {
                        glyph = 115;
                        break;
                    }

                    case 377: //  Ź
                    case 378: //  ź
                    {
                        glyph = 116;
                        break;
                    }

                    case 379: //  Ż
                    case 380: //  ż
                    {
                        glyph = 117;
                        break;
                    }

                    case 352: //  Š
                    case 353: //  š
                    {
                        glyph = 141;
                        break;
                    }

                    case 269: //  č
                    {
                        glyph = 136;
                        break;
                    }

                    case 367: //  ů
                    {
                        glyph = 135;
                        break;
                    }

                    case 283: //  ě
                    {
                        glyph = 134;
                        break;
                    }

                    case 382: //  ž
                    {
                        glyph = 143;
                        break;
                    }

                    case 345: //  ř
                    {
                        glyph = 140;
                        break;
                    }

                    case 286: //  Ğ
                    {
                        glyph = 118;
                        break;
                    }

                    case 304: //  İ
                    {
                        glyph = 145;
                        break;
                    }

                    case 350: //  Ş
                    {
                        glyph = 119;
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }

            else
            {
                glyph = glyphIndex[ c & 0xFF ];
            }
        }

        else
        {
            int n;

            // Codes in the upper half of the range fold onto the lower half, so 1072 and 1040 both
            // use charIndexTable[0].
            if( ( ( n = ( (c & 0xFFFF) - canvasWidth ) ) - tileSize ) >= 0 )
            {
                glyph = charIndexTable[ ( n - tileSize ) ];
            }

            else
            {
                glyph = charIndexTable[ n ];
            }
        }

        return glyph;
    }
    
    private void drawString( String text, int x, int y, int alignment )
    {
        // row starts at -1 so that, together with the x1++ below, a glyph with offset 0 on the
        // first line lands exactly at y.
        int row = -1, ofs = 0;

        setFont( alignment );

        for( int i = 0 ; i < text.length() ; i++ )
        {
            char c;

            // "_" followed by 1–4 switches the font for the rest of the text. Any other character
            // after it selects font 0, and neither character is drawn. A trailing "_" ends
            // drawing.
            if( ( c = text.charAt( i ) ) == '_' )
            {
                if( ( ++i ) < text.length() )
                {
                    switch( ( c = text.charAt( i ) ) & 0xFF )
                    {
                        case '1':
                        {
                            setFont( 1 );
                            break;
                        }

                        case '2':
                        {
                            setFont( 2 );
                            break;
                        }

                        case '3':
                        {
                            setFont( 3 );
                            break;
                        }

                        case '4':
                        {
                            setFont( 4 );
                            break;
                        }

                        default:
                        {
                            setFont( 0 );
                            break;
                        }
                    }
                }

                else
                {
                    break;
                }
            }

            else if( c == '|' )
            {
                row += lineHeight;
                ofs = 0;
            }

            else
            {
                int glyph = glyphFor(c);
                int glyph2;

                // vertical offset of the glyph, depending on its shape
                int x1 = 0;
                glyph2 = glyph;
                
                // Glyph 0 and the first list get offset -1. The other lists get 1, 3 or 2, the
                // last test gives 5, 4 or 2, and glyphs matched nowhere keep 0.
                if( glyph2 != 0 )
                {
                    if(
                    		glyph2 != 118 &&
                            glyph2 != 116 &&
                            glyph2 != 115 &&
                            glyph2 != 153 &&
                            !( glyph2 >= 139 && glyph2 <= 143 ) &&
                            glyph2 != 163 &&
                            glyph2 != 164
                    )
                    {
                        if( glyph2 != 81 &&
                            glyph2 != 53 &&
                            glyph2 != 101 &&
                            glyph2 != 128 &&
                            glyph2 != 27 &&
                            glyph2 != 151 &&
                            glyph2 != 45 )
                        {
                            if( glyph2 != 42 && glyph2 != 79 )
                            {
                                if( glyph2 != 44 &&
                                    glyph2 != 145 &&
                                    glyph2 != 39 &&
                                    glyph2 != 55 &&
                                    glyph2 != 119 &&
                                    glyph2 != 113 &&
                                    glyph2 != 110 &&
                                    glyph2 != 147 &&
                                    glyph2 != 148 &&
                                    glyph2 != 156 &&
                                    glyph2 != 108 &&
                                    glyph2 != 159 &&
                                    glyph2 != 157 &&
                                    glyph2 != 155 &&
                                    glyph2 != 129 &&
                                    glyph2 != 106 &&
                                    glyph2 != 107 &&
                                    glyph2 != 124 &&
                                    glyph2 != 123 &&
                                    glyph2 != 125 &&
                                    glyph2 != 150 &&
                                    glyph2 != 127 &&
                                    glyph2 != 109 &&
                                    glyph2 != 104 &&
                                    glyph2 != 78 &&
                                    glyph2 != 144 &&
                                    glyph2 != 43 )
                                {
                                    if( glyph2 == 80 )
                                    {
                                        x1 = 5;
                                    }

                                    else if( glyph2 == 38 )
                                    {
                                        x1 = 4;
                                    }

                                    else if( ( glyph2 > 0 && glyph2 < 26 ) || ( glyph2 > 27 && glyph2 < 38 ) )
                                    {
                                        x1 = 2;
                                    }
                                }

                                else
                                {
                                    x1 = 2;
                                }
                            }

                            else
                            {
                                x1 = 3;
                            }
                        }

                        else
                        {
                            x1 = 1;
                        }
                    }

                    else
                    {
                        x1 = -1;
                    }
                }

                else
                {
                    x1 = -1;
                }

                // These two overrides come after the grouping and win over it.
                if( glyph2 == 26 )
                {
                    x1 = 1;
                }

                else if( glyph2 == 112 )
                {
                    x1 = 2;
                }

                x1++;

                // Glyph 152 acts as the space: it draws nothing and advances by displayLevel
                // instead of frame width plus charSpacing. measureWidth and wrapText apply the
                // same rule, so a change here must be mirrored there.
                if( glyph != 152 )
                {
                    FrameData.drawPart( 35, glyph, x + ofs, y + row + x1, 0, graphics);
                    ofs += FrameData.getPartWidth( 35, glyph );
                    ofs += charSpacing;
                }

                else
                {
                    ofs += displayLevel;
                }
            }
        }
    }

    private static int measureLines( String text )
    {
        // One lineHeight per line, counting one plus one per '|'; with the default 11, "a|b" gives
        // 22.
        int height = lineHeight;
            
        for( int i = 0 ; i < text.length() ; i++ )
        {
            switch( text.charAt( i ) )
            {
                case '|':
                {
                    height += lineHeight;
                }
            }
        }

        return height;
    }

    private int measureWidth( String text )
    {
        // Mirrors drawString's advance for a single line: "_" and the character after it cost
        // nothing. '|' is measured as an ordinary glyph, not as a line break.
        int width = 0;

        for( int i = 0 ; i < text.length() ; i++ )
        {
            char c;

            if( ( c = text.charAt( i ) ) == '_' )
            {
                i++;
            }

            else
            {
                int ch;

                if( ( ch = glyphFor( c ) ) != 152 )
                {
                    width += FrameData.getPartWidth( 35, ch );
                    width += charSpacing;
                }

                else
                {
                    width += displayLevel;
                }
            }
        }

        return width;
    }

    private static void setSpacing( int p, int q, int r )
    {
        // The byte casts wrap values outside -128..127.
        charSpacing = (byte)p;
        displayLevel = (byte)q;
        lineHeight = (byte)r;
    }

    private static void resetSpacing()
    {
        // wrapText calls this before every line it draws, so values from setSpacing do not survive
        // a wrapText call.
        charSpacing = 0;
        displayLevel = 2;
        lineHeight = 11;
    }
    
    // word-wraps text into lines narrower than width, skipping the first firstLine lines;
    // align 0 draws left-aligned at x, align 1 centred on the screen; '#' forces a line break.
    // Returns false when the text does not fit above y + limit.
    private boolean wrapText( String text, int x, int y, int width, int limit, int firstLine, int align )
    {
        // Lines advance by a fixed 10 pixels, not lineHeight, and drawing stops with false once
        // the next line would reach y + limit.
        int yPadding = y + limit;
        int lineSpaceCount = 0;
        int ofs;

        if( text.length() == 0 )
        {
            return true;
        }
        
        char[] arrayStr = new char[ text.length() ];
        
        text.getChars( 0, text.length(), arrayStr, 0 );

        // Counts an upper bound on word entries: one per space or '|', two per '#' (the word
        // before it and the break itself), plus one when the text does not end in a space. "ab#cd"
        // gives 2 + 1 = 3 entries: "ab", the break, "cd".
        for( ofs = arrayStr.length - 1 ; ofs >= 0 ; ofs-- )
        {
            if( arrayStr[ ofs ] == '|' )
            {
                // '|' becomes an ordinary space here; only '#' forces a break.
                arrayStr[ ofs ] = ' ';
                lineSpaceCount++;
            }
            
            else if( arrayStr[ ofs ] == ' ' )
            {
                lineSpaceCount++;
            }
            
            else if( arrayStr[ ofs ] == '#' )
            {
                lineSpaceCount += 2;
            }
        }

        if( arrayStr[ arrayStr.length - 1 ] != ' ' )
        {
            lineSpaceCount++;
        }

        final String lineString = new String( arrayStr );
        
        if( lineSpaceCount == 0 )
        {
            return true;
        }

        // per word: start index (or -1 for a forced break), end index, pixel width
        final int[] wordArray = new int[ lineSpaceCount * 3 ];

        boolean ignoreBreak = false;
        lineSpaceCount = 0;

        ofs = 0;

        for( int i = 0 ; i < arrayStr.length ; i++ )
        {
            // ignoreBreak is true while inside a word, and a space or '#' closes the open word at
            // i - 1.
            if( arrayStr[ i ] == ' ' || arrayStr[ i ] == '#' )
            {
                if( ignoreBreak == true )
                {
                    wordArray[ ofs + 1 ] = i - 1;
                    ofs += 3;
                    lineSpaceCount++;
                    ignoreBreak = false;
                }

                if( arrayStr[ i ] == '#' )
                {
                    wordArray[ ofs ] = -1;
                    ofs += 3;
                    lineSpaceCount++;
                }
            }

            else if( ignoreBreak == false )
            {
                wordArray[ ofs ] = i;
                ignoreBreak = true;
            }
        }

        if( ignoreBreak == true )
        {
            wordArray[ ofs + 1 ] = arrayStr.length - 1;
            lineSpaceCount++;
        }

        for( int i = 0 ; i < lineSpaceCount ; i++ )
        {
            ofs = 0;

            int h = i * 3;

            // Break entries keep width 0. Word widths leave out charSpacing and the character
            // after '_', and the fit test below adds 2 pixels per word instead.
            if( wordArray[ h ] != -1 )
            {
                for( int j = wordArray[ h ] ; j <= wordArray[ h + 1 ] ; j++ )
                {
                    char currentChar = arrayStr[ j ];
                    int x1;

                    x1 = glyphFor( currentChar );

                    if( currentChar == '_' )
                    {
                        if( j < wordArray[ h + 1 ] )
                        {
                            j++;
                        }
                    }

                    else
                    {
                        if( x1 != 152 )
                        {
                            ofs += FrameData.getPartWidth(35, x1);
                        }
                    }
                }
            }

            wordArray[ h + 2 ] = ofs;
        }

        int currentWidth = 0;
        int breaks = 0;
        int h;

        String lineBuffer = "";
        int wordsInLine = 0;

        int rows = 0;
        int currentAlignment = 0;

        for( int i = 0 ; i < lineSpaceCount ; i++ )
        {
            h = i * 3;

            if( wordArray[ h ] == -1 )
            {
                breaks++;
                // Pushing the width past the limit makes the next word fail the fit test, which
                // flushes the pending line. Each further '#' in a row adds one blank 10-pixel
                // line, so "a##b" leaves one empty line between a and b.
                currentWidth = width + 1;
            }

            else if( currentWidth + ( ( wordsInLine + 1 ) << 1 ) + wordArray[ h + 2 ] < width )
            {
                // A word fits when current width + 2 per word (this one included) + its width
                // stays below width. With width 100 and two 30-pixel words placed, a 33-pixel word
                // gives 60 + 6 + 33 = 99 and fits, but a 34-pixel word does not.
                currentWidth += wordArray[ h + 2 ];

                if( wordsInLine > 0 )
                {
                    lineBuffer = lineBuffer + " ";
                }

                else
                {
                    lineBuffer = "";
                }

                lineBuffer = lineBuffer + lineString.substring( wordArray[ h ], wordArray[ h + 1 ] + 1 );
                wordsInLine++;
            }

            else
            {
                if( rows >= firstLine )
                {
                    // A word that does not fit on an empty line is drawn alone and consumed, even
                    // when wider than width.
                    if( wordsInLine == 0 )
                    {
                        resetSpacing();

                        switch( align )
                        {
                            case 0:
                            {
                                drawString( lineString.substring( wordArray[ h ], wordArray[ h + 1 ] + 1 ), x, y, currentAlignment );
                                break;
                            }

                            case 1:
                            {
                                int w = measureWidth( lineString.substring( wordArray[ h ], wordArray[ h + 1 ] + 1 ) );
                                // With align 1 the line is centred on x = 64 and the x argument is
                                // not used.
                                drawString( lineString.substring( wordArray[ h ], wordArray[ h + 1 ] + 1 ), 64 - ( w >> 1 ), y, currentAlignment );
                                break;
                            }

                            default:
                            {
                                break;
                            }
                        }
                    }

                    else
                    {
                        resetSpacing();

                        switch( align )
                        {
                            case 0:
                            {
                                drawString( lineBuffer, x, y, currentAlignment );
                                break;
                            }

                            case 1:
                            {
                                drawString( lineBuffer, 64 - ( measureWidth( lineBuffer ) >> 1 ), y, currentAlignment );
                                break;
                            }

                            default:
                            {
                                break;
                            }
                        }

                        // the current word starts the next line
                        i--;
                    }

                    while( breaks > 1 )
                    {
                        y += 10;
                        breaks--;
                    }

                    y += 10;

                    if( y + 10 >= yPadding )
                    {
                        resetSpacing();
                        return false;
                    }
                }

                else
                {
                    // Lines before firstLine are only counted; the word is processed again to
                    // start the next line.
                    i--;
                }

                breaks = 0;

                currentWidth = 0;

                wordsInLine = 0;

                rows++;

                // The font active at the end of a line carries into the next, since drawString
                // leaves sceneIndex at the last font used.
                currentAlignment = sceneIndex;
            }
        }

        // The last line is drawn only when something is pending. A trailing '#' also leaves
        // currentWidth positive.
        if( currentWidth > 0 )
        {
            resetSpacing();

            switch( align )
            {
                case 0:
                {
                    drawString( lineBuffer, x, y, currentAlignment );
                    break;
                }

                case 1:
                {
                    drawString( lineBuffer, 64 - ( measureWidth( lineBuffer ) >> 1 ), y, currentAlignment );
                    break;
                }

                default:
                {
                    break;
                }
            }
        }

        return true;
    }
    
    // builds a recoloured 4444 pixel copy of the font image
    private void setPalette( int palette )
    {
        // currentLevel caches the palette last built, starting at -1 so the first call always
        // builds. Palettes 0 and 2 use the same values but are distinct keys, so switching between
        // them still rebuilds. An id outside 0–4 maps both recoloured values to 0.
        if( currentLevel == palette )
        {
            return;
        }

        currentLevel = palette;

        int value = 0;
        int j0 = 0;

        switch( currentLevel )
        {
            case 0:
            {
                value = -4081;
                j0 = -1;
                break;
            }

            case 1:
            {
                value = -1;
                j0 = -2048;
                break;
            }

            case 2:
            {
                value = -4081;
                j0 = -1;
                break;
            }

            case 3:
            {
                value = -1;
                j0 = -256;
                break;
            }

            case 4:
            {
                value = -1;
                j0 = -4096;
                break;
            }

            default:
            {
                break;
            }
        }

        short[][] dataSource = shortTables;

        int width = images[ 0 ].getWidth();
        int height = images[ 0 ].getHeight();
        // Odd widths are rounded up to even, e.g. 37 becomes 38; the scratch image and pixel array
        // both use this padded width.
        int paddedWidth = width + ( width & 0x01 );
        
        Image imageLocal = Image.createImage( paddedWidth, height );
        Graphics dgp = imageLocal.getGraphics();
        DirectGraphics graphicsLocal = DirectUtils.getDirectGraphics( dgp );
        
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        dgp.drawImage( images[ 0 ], 0, 0, 20 );

        short[] pixelsArray = new short[ paddedWidth * height ];

        // Format 4444 is the DirectGraphics ARGB 4444 type, one short per pixel.
        graphicsLocal.getPixels( pixelsArray, 0, paddedWidth, 0, 0, paddedWidth, height, 4444 );

        // Only pixels equal to one of the three source values change; all others keep their value.
        for( int i = pixelsArray.length - 1 ; i >= 0 ; i-- )
        {
            if( pixelsArray[ i ] == -1 )
            {
                pixelsArray[ i ] = (short)( 0 );
            }
            
            else if( pixelsArray[ i ] == -1816 )
            {
                pixelsArray[ i ] = (short)value;
            }
            
            else if( pixelsArray[ i ] == 144 )
            {
                pixelsArray[ i ] = (short)j0;
            }
        }

        System.gc();

        // The result replaces shortTables[0]; images[0] itself is left unchanged.
        dataSource[ 0 ] = pixelsArray;

        System.gc();
    }

    private void loadImages()
	{
		// Runs only while images[0] is null, so this loads once. Each resource is marked used and
		// resources reloaded before it is read, then unmarked once copied out.
		if( images[ 0 ] == null )
		{
			markResourceUsed( 6 );
			markResourceUsed( 26 );

			reloadResources();

			images[ 0 ] = resourceImage( 26 );
			FrameData.load( resourceBytes( 6 ), -1 );

			markResourceUnused( 26 );
			markResourceUnused( 6 );

			markResourceUsed( 29 );

			reloadResources();

			images[ 2 ] = resourceImage( 29 );
			markResourceUnused( 29 );

			// setPalette reads the size of images[0], so it must follow that load.
			setPalette( 0 );
			resetSpacing();
		}
	}

    private static void initDeck()
    {
        deckSize = 52;

        for( int i = 52 - 1 ; i >= 0 ; --i )
        {
            deck[ i ] = (byte)i;
        }
    }

    private static int dealCard()
    {
        // Precondition: deckSize must be above 0, or the modulo divides by zero.
        int i = Math.abs( random.nextInt() ) % deckSize;
        int card = deck[ i ];

        // The chosen slot is refilled with the last undealt card and the deck shrinks by one. Each
        // card is dealt at most once per initDeck, and the first deckSize entries stay undealt.
        if( i < deckSize - 1 )
        {
            deck[ i ] = deck[ deckSize - 1 ];
        }
        
        deckSize--;
        return card;
    }

    /**
     * Cards 0..51 form four runs of 13: card 27 has rank 27 % 13 = 1 and suit 27 / 13 = 2.
     */
    private int rankOf( int card )
    {
        return ( card & 0xFF ) % 13;
    }

    private int suitOf( int card )
    {
        return ( card & 0xFF ) / 13;
    }

    private void resetGame( boolean partial )
    {
        setPalette( 2 );

        disposeMenu();
        
        // With partial set, the board and its resources are kept; only the menu is disposed.
        if( partial == false )
        {
            clearBoard();
        }
        
        reloadResources();

        System.gc();
    }

    private static void clearBoard()
    {
        // The resources of the first cardCount levelData rows are unmarked before the board goes.
        // Resources reload only when a board existed.
        if( levelData != null )
        {
            for( int i = 0 ; i < cardCount ; ++i )
            {
                markResourceUnused( levelData[ i ][ 0 ] );
            }
        }

        if (board != null) 
        {
        	board.release();
        	board = null;
        	reloadResources();
        }

        System.gc();
    }

    private static void initMenu(int index)
    {
        // The menu is built only for an odd index and only once. Resources 8 and 23 are marked and
        // reloaded before the AnimatedSprite is created from them.
        if( ( index & 0x01 ) != 0 && menuPanel == null )
        {
            markResourceUsed( 8 );
            markResourceUsed( 23 );
            
            reloadResources();

            menuPanel = new AnimatedSprite( 8, 23 );
            menuPanel.setOffset( 0, 187 - FrameData.getPartHeight(20, 0) - 11 - 2 - 17 );
            // Pages step by three per level: currentLevel2 = 2 gives page 4.
            menuPanel.setPendingSeq( 1 + ( ( currentLevel2 - 1 ) * 3 ) );
            menuPanel.looping = false;
            
            menuPanel.reset();
        }
        System.gc();
    }

    private static void disposeMenu()
    {
        // This may be called with no menu; resources 8 and 23 are still unmarked and reloaded.
        if( menuPanel != null )
        {
            menuPanel.release();
            menuPanel = null;
            System.gc();
        }
        
        markResourceUnused( 8 );
        markResourceUnused( 23 );
        
        reloadResources();
        System.gc();
    }

    private void startGame2()
    {
        stopAllSounds();
        stopAllSounds();

        clearBoard();
        clearDirty();
        
        hudVisible = true;

        // currentLevel2 is 1-based, one above spinCount. levelData is read with it minus 1,
        // bestRemaining with it minus 2.
        currentLevel2 = (byte)( spinCount + 1 );
        buttonD = 3;
        resetSpacing();
    }

    private static boolean updateInput()
    {
        boolean result = false;
        
        // keyState & ~lastKeys keeps only keys newly pressed since lastKeys, so a held key acts
        // once. The first mask wins when both masks have new presses.
        if( ( keyState & ~lastKeys & 0x40008 ) != 0 )
        {
            result = true;
            
            if( messageTimer > 0 )
            {
                messageTimer--;
            }
        }
        
        else if( ( keyState & ~lastKeys & 0x200200 ) != 0 )
        {
            result = true;
            
            // While inputLocked, these keys still return true but do not raise messageTimer.
            if( !inputLocked )
            {
                messageTimer++;
            }
        }

        // Any call without a new press clears messageTimer, so it only builds up over consecutive
        // calls with presses.
        if( result == false )
        {
            messageTimer = 0;
        }

        return result;
    }

    private void drawStatusScreen( int index )
    {
        graphics.setClip( 0, 0, 128, 128 );

        // Each row darkens red and green by 3 and blue by 1, so row 16 is (128, 164, 239). The
        // bottom band steps upward from row 128 the same way.
        for( int yA= 0 ; yA<= 16 ; ++yA )
        {
            graphics.setColor( 176 - ( yA * 3 ), 212 - ( yA * 3 ), 255 - yA );
            graphics.drawLine( 0, yA, 128, yA );
        }

        for( int i = 0 ; i <= 11 ; ++i )
        {
            graphics.setColor( 176 - ( i * 3 ), 212 - ( i * 3 ), 255 - i );
            graphics.drawLine( 0, 128 - i, 128, 128 - i );
        }

        graphics.setColor( 1665 );

        graphics.fillRect( 0, 16, 128, 2 );
        graphics.fillRect( 0, 115, 128, 2 );

        graphics.setColor( 11588863 ); 

        graphics.fillRect( 0, 18, 128, 17 );
        graphics.fillRect( 0, 98, 128, 17 );

        drawLines( resourceString(levelData[ index ][ 21 ]), 64, 4 - 1, 0 );

        // The shift binds looser than the minus, so y is (16 - height) >> 1, centring the icon in
        // the 16-pixel band. The icon moves 1 pixel per 4 steps of animPhase. Both icons centre on
        // the height of frame 14.
        FrameData.drawPart( 18, 13 + 0x01 , 30 + ( animPhase >> 2 ), 16 - FrameData.getPartHeight(18, 14) >> 1, 0, graphics );

        FrameData.drawPart( 18, 15, 128 - FrameData.getPartWidth( 18, 15 ) - 30 - ( animPhase >> 2 ), 16 - FrameData.getPartHeight(18, 14) >> 1, 0, graphics );
        
        int w = FrameData.getPartWidth( 18, 6 );
        int textWidth = measureWidth( resourceString(2097180) );
        
        int r1 = levelData[ currentLevel2 - 1 ][ 18 ];

        // Centres text, a 2-pixel gap and r1 icons. Text 40 wide, icons 8 wide and r1 = 3 give
        // (128 - 66) >> 1 = 31.
        int x = ( 128 - ( textWidth + 2 + ( w * r1 ) ) ) >> 1;

        // (17 - height) >> 1 centres the text in the 17-pixel bands at 18 and 98, and "_0" starts
        // the line in font 0.
        drawLines( "_0" + levelData[ currentLevel2 - 1 ][ 14 ] + " " + resourceString(2097179), 64, 18 + ( ( 17 - FrameData.getPartHeight(35, 0) ) >> 1 ), 0 );
        drawTokens( "_0" + resourceString(2097180), x, 98 + ( ( 17 - FrameData.getPartHeight(35, 0) ) >> 1 ), 0 );

        for( int i = 0 ; i < r1 ; i++ )
        {
            FrameData.drawPart( 18, 6, x + 2 + textWidth + ( w * i ), 98 + ( ( 17 - FrameData.getPartHeight(18, 6) ) >> 1 ), 0, graphics);
        }

        // currentLevel2 != 1 is tested before the array read, so bestRemaining[currentLevel2 - 2]
        // is never read at index -1.
        if( holdReleased == false && buttonA == 3 && buttonD == 4 && currentLevel2 != 1
                && bestRemaining[ currentLevel2 - 2 ] <= 0 )
        {
            drawSideIcons( -1, 2 + 0x11 );
        }

        else
        {
            drawSideIcons( 27, 2 + 0x11 );
        }
    }
}
