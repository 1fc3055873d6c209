package trader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

final class TradeCanvas extends Canvas implements Runnable {

    static boolean running = true;

    static Player player;

    static int lineHeight;

    volatile Thread thread = null;

    boolean paused;

    static long startTime = 0L;
    static long lastTime;

    private int loadedMode;
    private boolean needsRepaint;

    static Offset[] ingameSprites;
    static Offset[] interfaceSprites;
    static Offset[] shipSprites;

    static Hashtable imageCache;
    static Hashtable imageCache2;

    static short screenWidth = 176;
    static short screenHeight = 208;
    static short panelHeight = 208;

    long lastFrameTime = 0L;

    static String[] buttonLabels2;

    // record store names of the save slots
    static String[] hintLabels;

    private boolean loaded;
    private int defaultMode;

    static byte[] bonusRates;

    static short[] bonusValues;
    static byte[] bonusLevels;
    static short[] costs;

    static String[] categoryNames;

    byte categoryIndex;

    /**
     * These tables hold one entry per good, 45 goods; prices and goodsOwned must be as long for
     * saving and loading.
     */
    static final boolean[] unlocked = new boolean[ 45 ];
    static final int[] amounts = new int[ 45 ];
    static final byte[] bondLevels = new byte[ 45 ];
    static final short[] cargoWeights = new short[ 45 ];

    static short cash;
    static int dayCount;

    private int cursorX2;
    private int cursorY;

    private int curX;
    private int curY;

    static byte[] dataBytes;
    static short[] playerStats;
    static short[] baseStats;
    static short[] bonusStats;

    static byte currentCity;

    static short[] allocated;

    static int gold;

    static int[] prices;
    static int[] goodsOwned;
    static long[] eventStartTimes;

    private byte crew;
    private byte destPort;
    private byte cargoHold;
    private int cursorX;
    private int eventDay;
    private byte cargoType;
    private byte cargoLevel;
    private short choice;
    private boolean eventCompleted;
    private boolean eventPending;
    static long visitedMask;
    static byte baseX;
    static short gridWidth;
    static byte baseY;
    static short hudY;
    private int shipX;
    private int shipY;
    private byte currentPort;
    /**
     * Six groups of four coordinates, filled by initLayout.
     */
    static short[] cityPositions = new short[ 6 * 4 ];
    static short[] cargoQuantities;
    private byte boardWidth;
    private byte scrollOffset2;
    private long currentTime;
    private String monthName;
    private int dayOfMonth;
    private int year;
    private static final byte[] DAYS_PER_MONTH =
        new byte[] { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    private static final String[] MONTH_CODES =
        new String[] { "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12" };

    static byte rankLevel;

    // high score table: name chars, level and score per row
    static Object[] cachedRows;
    private static Hashtable textChunks;

    static char fallbackChar;
    private static int[] glyphIndex;
    private static String glyphChars;
    private static Image ingameImage;
    private static Image interfaceImage;
    private static Image shipImage;

    /**
     * Reads fields in exactly the order saveGame writes them. A change on one side must be
     * mirrored on the other, or every later field shifts. Returns false when the slot's store does
     * not exist or its data is short or unreadable.
     */
    private boolean loadGame( final byte sel ) {
        RecordStore rs = null;
        DataInputStream dis = null;
        try {
            rs = RecordStore.openRecordStore( hintLabels[ sel ], false );
            final RecordEnumeration re = rs.enumerateRecords( null, null, false );
            // Only the first record is read; saveGame deletes the store before writing, so it
            // holds a single record. An empty store makes nextRecord throw, which ends in the
            // generic catch.
            final byte[] rec = re.nextRecord();
            final ByteArrayInputStream bais = new ByteArrayInputStream(rec);
            dis = new DataInputStream(bais);
            currentTime = dis.readLong();
            currentCity = dis.readByte();
            for( int i = 0 ; i < 15 ; ++i )
                playerStats[i] = dis.readShort();

            for( int i = 0 ; i < 12 ; i++ )
                allocated[i] = dis.readShort();

            gold = dis.readInt();
            dis.read( bonusLevels, 0, 3 );
            for( int i = 0 ; i < 3 ; ++i ) {
                costs[ i ] = dis.readShort();
            }
            shipX = dis.readInt();
            shipY = dis.readInt();
            cursorX2 = dis.readInt();
            cursorY = dis.readInt();

            currentPort = dis.readByte();

            rankLevel = dis.readByte();

            for( int i = 0 ; i < 45 ; ++i ) {
                unlocked[i] = dis.readBoolean();
                bondLevels[i] = dis.readByte();
                amounts[i] = dis.readInt();
                cargoWeights[i] = dis.readShort();
                prices[i] = dis.readInt();
                goodsOwned[i] = dis.readInt();
                for( int j = 0 ; j < 12 ; j++ ) {
                    // cargoQuantities holds 12 entries per good, 540 in all, indexed i*12+j.
                    cargoQuantities[i*12+j] = dis.readShort();
                }
            }

            for( int i = 0 ; i < eventStartTimes.length ; i++ ) {
                eventStartTimes[i] = dis.readLong();
            }

            cash = dis.readShort();
            cargoHold = dis.readByte();
            crew = dis.readByte();
            destPort = dis.readByte();
            cursorX = dis.readInt();
            eventDay = dis.readInt();
            cargoType = dis.readByte();
            cargoLevel = dis.readByte();
            choice = dis.readShort();
            eventCompleted = dis.readBoolean();
            eventPending = dis.readBoolean();
            visitedMask = dis.readLong();
            loadedMode = dis.readInt();

            // Board width and scroll are not saved and restart at zero.
            curX = cursorX2;
            curY = cursorY;

            boardWidth  = 0;
            scrollOffset2  = 0;

            dayOfMonth = 1;
            loaded = false;
            // game time runs at one day per 20000 time units
            int month = (int)(currentTime / 20000L + 1L);

            int dayCount = 0;
            year = 1512;
            monthName = MONTH_CODES[ 0 ];

            int d = DAYS_PER_MONTH.length;
            // The day number drops 365 at a time from year 1512, so leap years never occur and
            // February always has 28 days.
            while( month > 365 ) {
                month -= 365;
                ++year;
            }

            for( int i2 = 0; i2 < d; ++i2 ) {
                dayCount += DAYS_PER_MONTH[ i2 ];
                if( month <= dayCount ) {
                    dayOfMonth = month - dayCount + DAYS_PER_MONTH[ i2 ];
                    monthName = MONTH_CODES[ i2 ];
                    break;
                }
            }
            // Only the low byte is tested here, so any mode whose low byte is 9 goes to
            // processTurnEvents whatever its upper bits. The later cases need exact low 16 bits:
            // 266 is 0x010A, 522 is 0x020A, and so on up to 1802, 0x070A.
            if( (loadedMode & 0xFF) == 9 )
                processTurnEvents();
            else if( ( loadedMode & 0xFFFF ) == 266 )
                showReminder();
            else if( ( loadedMode & 0xffff ) == 522 )
                openShop();
            else if( ( loadedMode & 0xffff ) == 778 )
                openSettings();
            else if( ( loadedMode & 0xffff ) == 1034 )
                openTradeMenu();
            else if( ( loadedMode & 0xffff ) == 1290 )
                openEventMenu();
            else if( ( loadedMode & 0xffff ) == 1546 )
                openMarket();
            else if( ( loadedMode & 0xffff ) == 1802 )
                openLoanMenu();
            else if( loadedMode == 33554436 )
                setState( 33554436 );
            else if( loadedMode == 16777220 )
                setState( 16777220 );
            else
                setState( loadedMode );

            rs.closeRecordStore();
            dis.close();

            return true;
        } catch( final RecordStoreNotFoundException e ) {
            try {
                // rs is still null when the store could not be opened; the resulting exception is
                // absorbed by the inner catch.
                rs.closeRecordStore();
                dis.close();
            } catch( final Exception e2 ) {
            }
            return false;
        } catch( final Exception e ) {
            try {
                rs.closeRecordStore();
                dis.close();
            } catch( final Exception e2 ) {
            }
            return false;
        }
    }

    /**
     * The record is 1925 bytes plus 8 per entry of eventStartTimes: 94 bytes of leading fields, 40
     * per good for 45 goods, and 31 trailing bytes.
     */
    private boolean saveGame( final byte sel ) { // save game slot-record
        RecordStore rs = null;
        DataOutputStream dos = null;

        try {
            final String name = hintLabels[ sel ];
            try {
                // Deleting first keeps the slot at exactly one record; the exception thrown when
                // no store exists yet is ignored.
                RecordStore.deleteRecordStore( name );
            } catch( final Exception e ) {
            }

            rs = RecordStore.openRecordStore( name, true );

            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            dos.writeLong( currentTime );
            dos.writeByte( currentCity );

            for( int i = 0 ; i < 15 ; ++i )
                dos.writeShort( playerStats[i] );

            for( int i = 0 ; i < 12 ; i++ )
                dos.writeShort( allocated[i] );

            dos.writeInt( gold );
            dos.write( bonusLevels, 0, 3 );
            for( int i = 0 ; i < 3 ; ++i ) {
                dos.writeShort( costs[ i ] );
            }

            dos.writeInt( shipX );
            dos.writeInt( shipY );
            dos.writeInt( cursorX2 );
            dos.writeInt( cursorY );

            // write(int) emits only the low byte, matching readByte in loadGame.
            dos.write( currentPort );
            dos.write( rankLevel );

            for( int i = 0 ; i < 45 ; ++i ) {
                dos.writeBoolean( unlocked[i] );
                dos.write( bondLevels[i] );
                dos.writeInt( amounts[i] );
                dos.writeShort( cargoWeights[i] );
                dos.writeInt( prices[i] );
                dos.writeInt( goodsOwned[i] );
                for( int j = 0 ; j < 12 ; j++ ) {
                    dos.writeShort( cargoQuantities[i*12+j] );
                }
            }

            // The count is not stored, so eventStartTimes must have the same length when the slot
            // is loaded.
            for( int i = 0 ; i < eventStartTimes.length ; i++ ) {
                dos.writeLong( eventStartTimes[i] );
            }

            dos.writeShort( cash );
            dos.writeByte( cargoHold );
            dos.writeByte( crew );
            dos.writeByte( destPort );
            dos.writeInt( cursorX );
            dos.writeInt( eventDay );
            dos.write( cargoType );
            dos.write( cargoLevel );
            dos.writeShort( choice );
            dos.writeBoolean( eventCompleted );
            dos.writeBoolean( eventPending );
            dos.writeLong( visitedMask );
            // The mask keeps bits 0-15 and 24-29 and clears bits 16-23 and the top two bits;
            // loadGame dispatches on these bits.
            dos.writeInt( defaultMode & 0x3f00ffff );

            final byte[] byteArray = baos.toByteArray();
            rs.addRecord( byteArray, 0, byteArray.length );

            rs.closeRecordStore();
            dos.close();

            return true;
        } catch( final Exception e ) {
            try {
                rs.closeRecordStore();
                dos.close();
            } catch( final Exception ex ) {
            }
            return false;
        }
    }

    /**
     * Row i uses three slots of cachedRows: i*3 is a char[] of at least 8 chars that must already
     * exist, i*3+1 a Byte and i*3+2 an Integer. A row is 21 bytes (16 of chars, 1, 4), 210 bytes
     * for all 10 rows.
     */
    private static boolean loadHighScores() {
        RecordStore rs = null;
        DataInputStream dis = null;

        final String recName = "traderhigh";
        try {
            rs = RecordStore.openRecordStore( recName, false );
            final RecordEnumeration re = rs.enumerateRecords( null, null, false );
            final byte[] rec = re.nextRecord();
            final ByteArrayInputStream bais = new ByteArrayInputStream(rec);
            dis = new DataInputStream(bais);

            for( int i = 0 ; i < 10 ; ++i ) {
                for( int j = 0 ; j < 8 ; ++j )
                    ((char[])cachedRows[ i*3 + 0 ])[ j ] = dis.readChar();
                cachedRows[ i*3 + 1 ] = new Byte(dis.readByte());
                cachedRows[ i*3 + 2 ] = new Integer(dis.readInt());
            }

            dis.close();
            rs.closeRecordStore();

            return true;
        } catch( final Exception e ) {
            try {
                rs.closeRecordStore();
                dis.close();
            } catch( final Exception e2 ) {
            }

            return false;
        }
    }

    /**
     * Every row must hold the types loadHighScores stores, or a cast throws and false is returned.
     */
    private static boolean saveHighScores() {
        RecordStore rs = null;
        DataOutputStream dos = null;

        String name;
        name = "traderhigh";
        try {
            try {
                RecordStore.deleteRecordStore( name );
            } catch( final Exception e ) {
            }

            rs = RecordStore.openRecordStore( name, true );
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            for( int i = 0 ; i < 10 ; ++i ) {
                for( int j = 0 ; j < 8 ; ++j )
                    dos.writeChar( ((char[])cachedRows[ i*3 + 0 ])[ j ] );
                dos.writeByte( ((Byte)cachedRows[ i*3 + 1 ]).byteValue() );
                dos.writeInt( ((Integer)cachedRows[ i*3 + 2 ]).intValue() );
            }

            final byte[] byteArray = baos.toByteArray();
            rs.addRecord( byteArray, 0, byteArray.length );

            dos.close();
            rs.closeRecordStore();

            return true;
        } catch( final Exception e ) {
            try {
                rs.closeRecordStore();
                dos.close();
            } catch( final Exception e2 ) {
            }

            return false;
        }
    }

    /**
     * The upper bound is applied first, so when min exceeds max the result is min. clamp(5, 0, 3)
     * gives 3.
     */
    private static int clamp( int value, final int min, final int max ) {
        int i1 = value;
        if( value > max ) i1 = max;
        if( i1 < min ) i1 = min;

        return i1;
    }

    static void initGame() {
        initLayout();
    }

    private static void initLayout() {
        screenWidth = 176;
        // Replaces the 208 set in the field initializer.
        screenHeight = 220;
        panelHeight = screenHeight;
        dayCount = 203;
        baseX = 6;
        // 168 - 6 = 162.
        gridWidth = (short)(168 - baseX);
        baseY = 17;
        // 172 - 17 = 155.
        hudY = (short)(172 - baseY);

        final short[] coords = cityPositions;
        coords[0] = 30;
        coords[1] = 82;
        coords[2] = 72;
        coords[3] = 128;
        coords[4] = 109;
        coords[5] = 92;
        coords[6] = 155;
        coords[7] = 114;
        coords[8] = 15;
        coords[9] = 55;
        coords[10] = 60;
        coords[11] = 158;
        coords[12] = 100;
        coords[13] = 70;
        coords[14] = 166;
        coords[15] = 137;
        coords[16] = 16;
        coords[17] = 93;
        coords[18] = 54;
        coords[19] = 155;
        coords[20] = 91;
        coords[21] = 69;
        coords[22] = 164;
        coords[23] = 126;
    }

    private static int loadTextSections( final String fileName ) {
        textChunks = new Hashtable();
        int sectCount = 0;

        try {
            // A name without a leading '/' would resolve against the java/lang package. A missing
            // resource is swallowed, so textChunks stays empty and 0 is returned.
            final Class objClass = Class.forName("java.lang.Object");
            final InputStream is = objClass.getResourceAsStream( fileName );
            sectCount = parseTextSections( readCp1251Text( is ) );
            is.close();
        } catch( final Exception e ) {
        }

        return sectCount;
    }

    private static char[] readCp1251Text( final InputStream is ) {
        final StringBuffer text = new StringBuffer();
        try {
            // Bytes 0xA0-0xBF, and 0x91-0x97 from index 0x20 on, are looked up in the table. All
            // other bytes below 0xC0 keep their value as a char.
            for( int b; -1 != ( b = is.read() ); ) {
                final char ch;
                // 0xC0-0xFF map in order onto U+0410-U+044F: 0xC0 gives U+0410 and 0xFF gives
                // U+044F.
                if( b >= 0xC0 )
                    ch = (char)( b - 0xC0 + 0x410 );
                else if( b >= 0xa0 )
                    ch = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--".charAt( b - 0xa0 );
                else if( b >= 0x91 && b <= 0x97 )
                    ch = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--".charAt( b - 0x91 + 0x20 );
                else
                    ch = (char)b;
                text.append( ch );
            }
        } catch( final IOException e ) {
        }
        return text.toString().toCharArray();
    }

    /**
     * Sections start at headers "[n]" with a decimal n and run to the next header. The character
     * right after ']' is kept, one trailing newline before the next header is dropped and '\r' is
     * removed. Text before the first header is never cleared, so it ends up at the start of the
     * first section.
     */
    private static int parseTextSections( final char[] text ) {
        int cnt = 0;
        Integer number = null;
        StringBuffer sb = new StringBuffer();
        try {
            for( int i = 0 ; i < text.length ; ++i ) {
                if( '[' == text[i] && '[' != text[i+1] ) { // section header [number]
                    if( null != number ) {
                        if( sb.charAt( sb.length() - 1 ) == '\n' )
                            sb.deleteCharAt( sb.length() - 1 );
                        textChunks.put( number, sb.toString().toCharArray() );
                        number = null;
                        sb = new StringBuffer();
                        ++cnt;
                    }

                    for( int j = i + 1 ; j < text.length ; j++ )
                        if( ']' == text[j] ) {
                            // A non-numeric header throws. Parsing stops and returns the count so
                            // far without storing the section in progress.
                            number = Integer.valueOf( new String( text, i + 1, j - i - 1 ) );
                            i = j + 1;
                            break;
                        }
                } else if( '[' == text[i] && '[' == text[i+1] ) ++i; // "[[" is a literal '['
                if( '\r' != text[ i ] ) sb.append( text[i] );
            }
            // With no header at all, number is null, put throws and the result is 0.
            textChunks.put( number, sb.toString().toCharArray() );
            ++cnt;
        } catch( final Exception e ) {
        }

        return cnt;
    }

    private static String getString( final int num, final boolean remove ) {
        final char[] tmp;
        if( null == ( tmp = getText( num, remove ) ) ) return null;
        return new String(tmp);
    }

    /**
     * With remove set, a section is handed out once; later calls for the same number return null.
     */
    private static char[] getText( final int num, final boolean remove ) {
        final Integer elt = new Integer( num );
        final char[] text = (char[]) textChunks.get( elt );
        if( remove ) textChunks.remove( elt );
        return text;
    }

    private static Image loadImage( final String fileName ) {
        Image image;
        // Cached by file name, so repeated calls return the same Image.
        if( null != ( image = (Image)imageCache2.get( fileName ) ) ) return image;

        try {
            image = Image.createImage( fileName );
        } catch( final IOException e ) {
        }

        imageCache2.put( fileName, image );

        return image;
    }

    /**
     * The file holds a length-prefixed header string, then an image count. Each image has a name,
     * an area count and five ints per area: index, x, y, width and height. All ints are
     * little-endian.
     */
    private static void loadSpriteSheets( final String fileName ) {
        try {
            final Object obj = new Object();
            final Class objClass = obj.getClass();
            final InputStream is = objClass.getResourceAsStream( fileName );
            final DataInputStream dis = new DataInputStream(is);
            readString( dis ); // skip header
            final int imageCnt = readBigEndianInt( dis );
            for( int i = 0 ; i != imageCnt ; ++i ) {
                final Hashtable imageTable = new Hashtable();

                final String imgFileName = readString( dis );
                final int areaCnt = readBigEndianInt( dis );
                for( int j = 0 ; j != areaCnt ; ++j ) {
                    final int index = readBigEndianInt( dis );
                    final int x = readBigEndianInt( dis );
                    final int y = readBigEndianInt( dis );
                    final int width = readBigEndianInt( dis );
                    final int height = readBigEndianInt( dis );

                    imageTable.put( new Integer(index), new Offset( x, y, width, height ) );
                }

                // Replaces the last four characters with ".png" and adds a leading '/', so
                // "ingame.bmp" is keyed as "/ingame.png", the form loadSpriteImages uses.
                final String key = new StringBuffer("/").append( imgFileName.substring( 0, imgFileName.length() - 4 ) ).append( ".png" ).toString();
                imageCache.put( key, imageTable );
            }
        } catch( final IOException e ) {
            System.err.println( e.toString() );
        }
    }

    /**
     * glyphIndex[i] gets the width of the glyph for charset character i. A character with no glyph
     * takes fallbackChar's width, so fallbackChar must itself have a glyph or the index is
     * negative.
     */
    private static void setFontCharset( final String charset, final Offset[] charsetOffsets ) {

        glyphChars = charset;
        glyphIndex = new int[ glyphChars.length() ];

        for( int i = 0 ; i < glyphChars.length() ; ++i ) {
            char ch = glyphChars.charAt( i );

            if( charToGlyph( ch, true ) < 0 )
                ch = fallbackChar;
            glyphIndex[i] = charsetOffsets[ charToGlyph( ch, true ) ].width;
        }
    }

    private static void loadImages() {
        loadSpriteImages();
    }

    private static void loadSpriteImages() {

        ingameImage = loadImage( "/ingame.png" );
        interfaceImage = loadImage( "/interface.png" );
        shipImage = loadImage( "/ship.png" );
    }

    private static void drawSprite( final Graphics g, final int iconType, final int resourceType, final int x, final int y ) {
        Offset sh = null;
        Image im = null;
        if( 0 == resourceType ) {
            im = ingameImage;
            sh = ingameSprites[ iconType ];
        } else if( 1 == resourceType ) {
            im = interfaceImage;
            sh = interfaceSprites[ iconType ];
        } else if( 2 == resourceType ) {
            im = shipImage;
            sh = shipSprites[ iconType ];
        }
        // resourceType must be 0, 1 or 2; any other value leaves sh null and throws here.
        drawImageClipped( g, im, x, y, sh.x, sh.y, sh.width, sh.height );
    }

    /**
     * Draws the area at (x2, y2) of size j1 by k1 at (x1, y). It clips to the target rectangle and
     * draws the whole image shifted by the area's origin.
     */
    private static void drawImageClipped( final Graphics graphics, final Image image, final int x1, int y, final int x2, final int y2, int j1, int k1 ) {
        int y1 = y;
        int x = x1;
        int h = k1;
        int w = j1;
        // A negative x shrinks the width by the overhang: x1 = -3 with width 10 gives a clip from
        // 0 of width 7. The draw still uses x1, so the visible part stays aligned.
        if( x1 < 0 ) {
            if( ( w += x1 ) <= 0 ) return;
            x = 0;
        }
        if( y < 0 ) {
            if( ( h += y ) <= 0 ) return;
            y = 0;
        }
        if( h + y >= screenHeight ) h = screenHeight - y;
        if( w + x >= screenWidth ) w = screenWidth - x;
        if( x >= screenWidth ) return;
        if( y >= screenHeight ) return;
        final int i = graphics.getClipY();
        final int j = graphics.getClipX();
        final int k = graphics.getClipWidth();
        final int l = graphics.getClipHeight();
        // setClip replaces the caller's clip instead of intersecting it, so that clip is saved
        // above and restored below.
        graphics.setClip( x, y, w, h );
        // 20 is TOP | LEFT.
        graphics.drawImage( image, x1 - x2, y1 - y2, 20 );
        graphics.setClip( j, i, k, l );
    }

    /**
     * The array is indexed by sprite number and sized to the highest number plus one; gaps stay
     * null. s must be a key stored by loadSpriteSheets.
     */
    private static Offset[] loadSprites( final String s ) {
        int max = 0;
        final Hashtable h;
        final Enumeration e = (h = (Hashtable)imageCache.get( s )).keys();
        for( ; e.hasMoreElements() ; ) {
            final int k;
            if( ( k = ((Integer)e.nextElement()).intValue() ) > max ) max = k;
        }
        final Offset[] arr = new Offset[ max + 1 ];
        final Enumeration e2 = h.keys();
        for( ; e2.hasMoreElements() ; ) {
            Integer k;
            arr[ ( k = (Integer)e2.nextElement() ).intValue() ] = (Offset)h.get( k );
        }

        return arr;
    }

    // swaps the byte order of the stored int
    private static int readBigEndianInt( final DataInputStream dis ) throws IOException {
        final int intNum0 = dis.readInt();
        // Bytes 01 00 00 00 read as 0x01000000 and come back as 1.
        return ( intNum0 & 0xFF ) << 24 | ( intNum0 >> 8 & 0xFF ) << 16 | ( intNum0 >> 16 & 0xFF ) << 8 | intNum0 >> 24 & 0xFF;
    }

    /**
     * Reads a little-endian length, then that many bytes decoded with the platform default
     * encoding.
     */
    private static String readString( final DataInputStream si ) throws IOException {
        final int stringSize = readBigEndianInt( si );
        final byte[] array = new byte[ stringSize ];
        for( int i = 0 ; i != stringSize ; ++i )
            array[ i ] = si.readByte();

        return new String(array);
    }

    private static void drawText( final Graphics g, int x, int y, final Offset[] sprites, final String s, final boolean carefulWrap ) {
        // Nothing is drawn until setFontCharset has built glyphIndex.
        if( null == glyphIndex ) return;

        if( s.length() <= 0 ) {
            return;
        }
        final int initialX = x;

        // The fallback glyph's height is the baseline reference; shorter glyphs are pushed down by
        // the difference.
        final int s_y = sprites[ charToGlyph( fallbackChar, true ) ].height;

        for( int i = 0 ; i != s.length() ; i++ ) {
            int yOffset = 0;
            final char ch = s.charAt(i);
            if( '\n' == ch ) {
                x = initialX;
                y += lineHeight + 1;
                continue;
            }

            short glyph;
            Offset frame;
            if( -1 != ( glyph = charToGlyph( ch, carefulWrap ) ) && null != ( frame = sprites[ glyph ] ) ) {
                // align glyphs to a common baseline; some glyphs hang one pixel lower
                yOffset = s_y - frame.height;
                if( (int)ch == 231 ) ++yOffset;
                if( (int)ch == 199 ) ++yOffset;
                if( (int)ch == 223 ) ++yOffset;
                if( (int)ch == 44 ) ++yOffset;
                drawSprite( g, glyph, 0, x, y + yOffset - 1 );
            }
            // A character missing from the charset advances as fallbackChar would.
            if( glyphChars.indexOf(ch) != -1 )
                x += lookupEntry( glyphChars.indexOf( ch ) ) + 1;
            else
                x += lookupEntry( glyphChars.indexOf( fallbackChar ) ) + 1;
        }
    }

    /**
     * Splits txt into lines of at most width pixels, each character counting lookupEntry of its
     * charset index plus one. '\n' forces a break, a run of spaces or tabs is one token, and
     * whitespace at a line start is dropped. A word wider than width gets its own line unbroken.
     * An empty string gives no lines.
     */
    private static String[] wrapText( final String txt, final int width ) {
        final int len = txt.length();

        if( 0 == len ) return new String[ 0 ];
        final Vector lines = new Vector();
        final StringBuffer lineBld = new StringBuffer();
        final StringBuffer wordBld = new StringBuffer();

        int pos;
        for( int linec = 0 ; linec != len ; linec = pos ) {
            boolean lineEnded = false;
            int lineWidth = 0;
            pos = linec;
            int sidx = linec; // end of the last word that fit on the line
            lineBld.delete( 0, lineBld.toString().length() );
            while( !lineEnded && pos != len ) {
                int wordWidth = 0;
                wordBld.delete( 0, wordBld.toString().length() );
                if( txt.charAt( pos ) == ' ' || txt.charAt( pos ) == '\t' ) {
                    while( pos != len && ( txt.charAt( pos ) == ' ' || txt.charAt( pos ) == '\t' ) ) {
                        wordBld.append( ' ' );
                        wordWidth += lookupEntry( glyphChars.indexOf( txt.charAt( pos ) ) ) + 1;
                        ++pos;
                    }
                } else
                    while( pos != len && txt.charAt( pos ) != ' ' && txt.charAt( pos ) != '\n' && txt.charAt( pos ) != '\t' ) {
                        wordBld.append( txt.charAt( pos ) );
                        wordWidth += lookupEntry( glyphChars.indexOf( txt.charAt( pos ) ) ) + 1;
                        ++pos;
                    }
                if( lineWidth + wordWidth <= width ) {
                    if( lineBld.length() != 0 || wordBld.length() > 0 && ( wordBld.charAt( 0 ) != ' ' && wordBld.charAt( 0 ) != '\t' ) ) {
                        lineBld.append( wordBld );
                        lineWidth += wordWidth;
                        sidx = pos;
                    }
                    if( pos != len && txt.charAt( pos ) == '\n' ) {
                        ++pos;
                        lineEnded = true;
                    }
                } else if( lineBld.toString().length() == 0 && wordWidth > width ) {
                    lineBld.append( wordBld.toString() );
                    lineEnded = true;
                } else {
                    lineEnded = true;
                    // Rewinds to the end of the last token that fit, so the overflowing token
                    // starts the next line.
                    pos = sidx;
                }
            }
            lines.addElement( lineBld.toString().trim() );
        }

        final String[] ret = new String[ lines.size() ];
        for( int i = 0 ; i < lines.size() ; i++ )
            ret[ i ] = (String)lines.elementAt( i );

        return ret;
    }

    private static int textWidth( final String text ) {
        int root = 0;
        for( int i = 0, imax = text.length() ; i < imax ; ++i ) {
            root += lookupEntry( glyphChars.indexOf( text.charAt( i ) ) ) + 1;
        }
        // Drops the gap after the last character: if lookupEntry gives 4 and 5, the result is 5 +
        // 6 - 1 = 10. An empty string gives -1.
        --root;
        return root;
    }
}
