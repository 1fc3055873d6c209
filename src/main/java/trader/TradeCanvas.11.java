package trader;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class TradeCanvas extends Canvas implements Runnable {

	static boolean running = true;

	static Player player;
	boolean dirty2;

	static long startTime = 0L;
	static long startTime2;

	static short screenWidth = 176;
	static short screenHeight2;

	long idleTime2 = 0L;

	static String[] dialogButtons;
	static String[] buttonLabels2;

	static String[] baseLabels;
	static String[] buttonLabels;

	static String actionBuy;
	static String actionSell;

	static String actionSail;

	static String backButton;

	static String[] optionLabels;

	static String headerText;

	static String bodyText;

	static String centerLabel;

	static String[] categoryNames;

	static final short[] bonusIds = new short[3];

	static final byte[] cargo = new byte[6];

	static final String[] cargoNames = new String[6];

	static final byte[] cargoLevels = new byte[6];

	static final byte[] modeCodes = new byte[4];

	static final String[] modeNames = new String[4];

	static short[] eventIds;

	static String[] cityNames;

	static String currentCity2;

	static String labelBuy;

	static String helpLabel;

	static String exitLabel;

	static boolean soundOn;

	static String dealBuy;

	static String dealSell;

	static String copyrightText;

	static String onLabel;

	static String offLabel;

	static String currentLabel;

	static String creditText;

	static String dealAbort;

	static String summaryText;

	static String[] cityNames2;

	static byte[] dataBytes;

	static byte actionIndex;

	static String[] choiceNames;

	static short[] iconIds;

	static byte cameraWidth;

	static byte barThickness;

	static int cameraX;

	static int cameraY;

	static int heading;

	static int angleB;

	static byte rowStep;

	static byte[] modelData;

	static String[] dialogTexts;

	static String[] itemTitles;

	static String[] goodNames;

	static String loadingText;

	static String dayLabel;

	static String unknownDate;

	static String successText;

	static String nameChars;

	static char fallbackChar;

	static int bufferMode;

	static int bufferWidth;

	static int bufferHeight;

	static int bitsPerPixel;

	static byte[] pixelBuffer;

	/**
	 * Returned by getPixel for any coordinate outside the buffer.
	 */
	static int defaultPixel = 0;

	private static void initBuffer(int mode, int width, int height, int bpp, int extra, String label) {
		bufferMode = mode;
		bufferWidth = width;
		bufferHeight = height;
		bitsPerPixel = bpp;

		// Bytes are rounded up to whole pixels' worth of bits, e.g. 5x3 at 4 bits is 60 bits: 60
		// >> 3 gives 7 and the remainder of 4 bumps it to 8.
		int size = bufferWidth * bufferHeight * bitsPerPixel >> 3;

		if (0 != bufferWidth * bufferHeight * bitsPerPixel % 8) {
			size++;
		}
		// Only mode 0 allocates; any other mode keeps the previous pixelBuffer, and setPixel and
		// getPixel then do nothing and return 0.
		if (0 == bufferMode) {
			pixelBuffer = new byte[size];
		}
	}

	// At 4 bits per pixel two pixels share a byte, the even one in the high nibble.
	private static void setPixel(int x, int y, int value) {
		// Writes outside the buffer, negative values, and any depth other than 4 bits are silently
		// dropped.
		if (x >= 0 && x < bufferWidth && y >= 0 && y < bufferHeight
				&& value >= 0 && 0 == bufferMode) {
			int index = y * bufferWidth + x;
			int byteIndex = index * bitsPerPixel >> 3;

			if (4 == bitsPerPixel) {
				// 65295 is 0xFF0F, so the mask is 0x0F for an even index (high nibble cleared) and
				// 0xF0 for an odd one. The shift on the value is 4 or 0 to match, e.g. index 6
				// with value 9 writes 0x90 into the high half of byte 3.
				byte mask = (byte) (65295 >> ((index & 0x1) << 2) & 0xff);
				byte bits = (byte) ((value & 0xf) << (1 - (index & 0x1) << 2));

				byte buf = pixelBuffer[byteIndex];
				buf = (byte) (buf & mask | bits);
				pixelBuffer[byteIndex] = buf;
			}
		}
	}

	private static int getPixel(int x, int y) {
		// Reads outside the buffer return defaultPixel, not an exception.
		if (x < 0 || x >= bufferWidth || y < 0 || y >= bufferHeight) {
			return defaultPixel;
		}
		int value = 0;

		if (0 == bufferMode) {
			int index = y * bufferWidth + x;
			int byteIndex = index * bitsPerPixel >> 3;

			if (4 == bitsPerPixel) {
				// The byte is sign-extended before the shift, so the & 0xf is what keeps a stored
				// 0x9F reading back as 9 and not a negative number.
				value = pixelBuffer[byteIndex]
						>> ((1 - (index & 0x1)) << 2) & 0xf;
			}
		}
		return value;
	}

	// Reads a "psm" header followed by the raw pixel data.
	private static void loadImage(InputStream inputStream) {
		try {
			// Each header field is a single byte, so width and height are at most 255; a stream
			// ending early yields -1 values.
			if (112 != inputStream.read() || 115 != inputStream.read()
					|| 109 != inputStream.read()) {
				throw new Exception("Invalid file!");
			}
			int mode = inputStream.read();
			int width = inputStream.read();
			int height = inputStream.read();
			int bpp = inputStream.read();
			int extra = inputStream.read();

			int labelLength = inputStream.read();
			String label = null;

			// A length of 0 leaves the label null.
			if (0 != labelLength) {
				byte[] labelBytes = new byte[labelLength];

				inputStream.read(labelBytes);
				label = new String(labelBytes);
			}
			initBuffer(mode, width, height, bpp, extra, label);
			inputStream.read(pixelBuffer);

			inputStream.close();
		} catch (Exception e) {
			return;
		}
	}

	private static void loadSaveFlag() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("trader",
					true);
			RecordEnumeration enumeration = recordStore.enumerateRecords(null,
					null, false);
			// The settings record is 3 bytes, of which only byte 0 is used: non-zero means sound
			// on.
			byte[] it = new byte[3];

			// An empty store is seeded with sound on, so the first run defaults to sound enabled.
			if (enumeration.numRecords() == 0) {
				it[0] = 1;

				soundOn = true;
				recordStore.addRecord(it, 0, it.length);
				recordStore.closeRecordStore();
			} else {
				it = enumeration.nextRecord();
				soundOn = it[0] != 0;
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	private static void saveSaveFlag() {
		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore("trader", true);

			RecordEnumeration enumeration = recordStore.enumerateRecords(null,
					null, false);
			byte[] it = new byte[3];

			if (soundOn) {
				it[0] = 1;
			}
			if (enumeration.numRecords() == 0) {
				recordStore.addRecord(it, 0, it.length);
				recordStore.closeRecordStore();
			} else {
				recordStore.setRecord(enumeration.nextRecordId(), it, 0,
						it.length);
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
		} finally {
			// The store may already be closed above, or null if opening failed; either way the
			// exception is absorbed here.
			try {
				recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}

	// Sign of the cross product of (b - a) and (p - a).
	private static boolean isLeftOf(int px, int py, int ax, int ay, int bx,
			int by) {
		int cross = (bx - ax) * (py - ay) - (px - ax) * (by - ay);

		// Zero counts as left, so a point lying exactly on an edge counts as inside.
		if (cross >= 0) {
			return true;
		}
		return false;
	}

	// Tests the rotated rectangle against two quads of table points, then each of those points against the rectangle.
	private static boolean isVisible(boolean flipped) {
		int newHeading;
		int newHeading2;
		// Camera coordinates are shifted down 17 bits in total to reach screen pixels, measured
		// from the screen centre.
		int borderX = (screenWidth >> 1) - (cameraX >> 9 >> 8);
		int borderY = (screenHeight2 >> 1) - (cameraY >> 9 >> 8);

		// Flipping swaps which angle places the rectangle and which places the fan of points, and
		// mirrors the offset so the test runs from the other side.
		if (!flipped) {
			// The rectangle code indexes sinCosTable with newHeading << 1 without wrapping, so
			// heading >> 15 must already lie in 0..71.
			newHeading = heading >> 15;
			newHeading2 = angleB >> 15;
		} else {
			newHeading = angleB >> 15;
			newHeading2 = heading >> 15;
			borderX *= -1;
			borderY *= -1;
		}
		// Each point is rowStep times a table entry divided by 256: the odd entry gives x, the
		// even entry y. With 72 steps to a turn, -9, 0 and +9 steps span a quarter turn in front,
		// and the origin closes the quad.
		boolean inBorder = hitTestSprite(borderX, borderY, rowStep
				* sinCosTable[wrapAngle(-9 + newHeading2) + 1] >> 8, rowStep
				* sinCosTable[wrapAngle(-9 + newHeading2)] >> 8, rowStep
				* sinCosTable[wrapAngle(newHeading2) + 1] >> 8, rowStep
				* sinCosTable[wrapAngle(newHeading2)] >> 8, rowStep
				* sinCosTable[wrapAngle(9 + newHeading2) + 1] >> 8, rowStep
				* sinCosTable[wrapAngle(9 + newHeading2)] >> 8, 0, 0, newHeading);

		if (!inBorder) {
			// Second quad at -45, -36 and -27 steps, the fan on the far side, again closed through
			// the origin.
			inBorder = hitTestSprite(borderX, borderY, rowStep
					* sinCosTable[wrapAngle(-45 + newHeading2) + 1] >> 8, rowStep
					* sinCosTable[wrapAngle(-45 + newHeading2)] >> 8, rowStep
					* sinCosTable[wrapAngle(-36 + newHeading2) + 1] >> 8, rowStep
					* sinCosTable[wrapAngle(-36 + newHeading2)] >> 8, rowStep
					* sinCosTable[wrapAngle(-27 + newHeading2) + 1] >> 8, rowStep
					* sinCosTable[wrapAngle(-27 + newHeading2)] >> 8, 0, 0, newHeading);
		}
		if (!inBorder) {
			// Corners run p1, p2, p3, p4 with x at minus or plus half of cameraWidth and y at
			// modelData[35] or half of barThickness. (-cameraWidth) >> 1 rounds down, so a width
			// of 7 gives -4 on the left and 3 on the right.
			int p1Y = modelData[35];

			int p1x = borderX
					+ ((-cameraWidth >> 1) * sinCosTable[(newHeading << 1) + 1] >> 8)
					- (p1Y * sinCosTable[newHeading << 1] >> 8);
			int p1y = borderY + ((-cameraWidth >> 1) * sinCosTable[newHeading << 1]
					>> 8)
					+ (p1Y * sinCosTable[(newHeading << 1) + 1] >> 8);
			int p2x = borderX + ((cameraWidth >> 1)
					* sinCosTable[(newHeading << 1) + 1] >> 8)
					- (p1Y * sinCosTable[newHeading << 1] >> 8);
			int p2y = borderY + ((cameraWidth >> 1) * sinCosTable[newHeading << 1] >> 8)
					+ (p1Y * sinCosTable[(newHeading << 1) + 1] >> 8);
			int p3x = borderX
					+ ((cameraWidth >> 1) * sinCosTable[(newHeading << 1) + 1] >> 8)
					- ((barThickness >> 1) * sinCosTable[newHeading << 1] >> 8);
			int p3y = borderY + ((cameraWidth >> 1) * sinCosTable[newHeading << 1] >> 8)
					+ ((barThickness >> 1) * sinCosTable[(newHeading << 1) + 1] >> 8);
			int p4x = borderX
					+ ((-cameraWidth >> 1) * sinCosTable[(newHeading << 1) + 1] >> 8)
					- ((barThickness >> 1) * sinCosTable[newHeading << 1] >> 8);
			int p4y = borderY + ((-cameraWidth >> 1) * sinCosTable[newHeading << 1] >> 8)
					+ ((barThickness >> 1) * sinCosTable[(newHeading << 1) + 1] >> 8);

			// && binds tighter than ||, so once inBorder is true the remaining point tests are
			// skipped.
			inBorder = inBorder
					|| isLeftOf(
							rowStep * sinCosTable[wrapAngle(-9 + newHeading2) + 1] >> 8,
							rowStep * sinCosTable[wrapAngle(-9 + newHeading2)] >> 8,
							p1x, p1y, p2x, p2y)
					&& isLeftOf(
							rowStep * sinCosTable[wrapAngle(-9 + newHeading2) + 1] >> 8,
							rowStep * sinCosTable[wrapAngle(-9 + newHeading2)] >> 8,
							p2x, p2y, p3x, p3y)
					&& isLeftOf(
							rowStep * sinCosTable[wrapAngle(-9 + newHeading2) + 1] >> 8,
							rowStep * sinCosTable[wrapAngle(-9 + newHeading2)] >> 8,
							p3x, p3y, p4x, p4y)
					&& isLeftOf(
							rowStep * sinCosTable[wrapAngle(-9 + newHeading2) + 1] >> 8,
							rowStep * sinCosTable[wrapAngle(-9 + newHeading2)] >> 8,
							p4x, p4y, p1x, p1y);
			inBorder = inBorder
					|| isLeftOf(
							rowStep * sinCosTable[wrapAngle(newHeading2) + 1] >> 8,
							rowStep * sinCosTable[wrapAngle(newHeading2)] >> 8, p1x, p1y,
							p2x, p2y)
					&& isLeftOf(
							rowStep * sinCosTable[wrapAngle(newHeading2) + 1] >> 8,
							rowStep * sinCosTable[wrapAngle(newHeading2)] >> 8, p2x, p2y,
							p3x, p3y)
					&& isLeftOf(
							rowStep * sinCosTable[wrapAngle(newHeading2) + 1] >> 8,
							rowStep * sinCosTable[wrapAngle(newHeading2)] >> 8, p3x, p3y,
							p4x, p4y)
					&& isLeftOf(
							rowStep * sinCosTable[wrapAngle(newHeading2) + 1] >> 8,
							rowStep * sinCosTable[wrapAngle(newHeading2)] >> 8, p4x, p4y,
							p1x, p1y);
			inBorder = inBorder
					|| isLeftOf(
							rowStep * sinCosTable[wrapAngle(9 + newHeading2) + 1] >> 8,
							rowStep * sinCosTable[wrapAngle(9 + newHeading2)] >> 8, p1x,
							p1y, p2x, p2y)
					&& isLeftOf(
							rowStep * sinCosTable[wrapAngle(9 + newHeading2) + 1] >> 8,
							rowStep * sinCosTable[wrapAngle(9 + newHeading2)] >> 8, p2x,
							p2y, p3x, p3y)
					&& isLeftOf(
							rowStep * sinCosTable[wrapAngle(9 + newHeading2) + 1] >> 8,
							rowStep * sinCosTable[wrapAngle(9 + newHeading2)] >> 8, p3x,
							p3y, p4x, p4y)
					&& isLeftOf(
							rowStep * sinCosTable[wrapAngle(9 + newHeading2) + 1] >> 8,
							rowStep * sinCosTable[wrapAngle(9 + newHeading2)] >> 8, p4x,
							p4y, p1x, p1y);
			inBorder = inBorder
					|| isLeftOf(
							rowStep * sinCosTable[wrapAngle(-45 + newHeading2) + 1] >> 8,
							rowStep * sinCosTable[wrapAngle(-45 + newHeading2)] >> 8,
							p1x, p1y, p2x, p2y)
					&& isLeftOf(
							rowStep * sinCosTable[wrapAngle(-45 + newHeading2) + 1] >> 8,
							rowStep * sinCosTable[wrapAngle(-45 + newHeading2)] >> 8,
							p2x, p2y, p3x, p3y)
					&& isLeftOf(
							rowStep * sinCosTable[wrapAngle(-45 + newHeading2) + 1] >> 8,
							rowStep * sinCosTable[wrapAngle(-45 + newHeading2)] >> 8,
							p3x, p3y, p4x, p4y)
					&& isLeftOf(
							rowStep * sinCosTable[wrapAngle(-45 + newHeading2) + 1] >> 8,
							rowStep * sinCosTable[wrapAngle(-45 + newHeading2)] >> 8,
							p4x, p4y, p1x, p1y);
			inBorder = inBorder
					|| isLeftOf(
							rowStep * sinCosTable[wrapAngle(-36 + newHeading2) + 1] >> 8,
							rowStep * sinCosTable[wrapAngle(-36 + newHeading2)] >> 8,
							p1x, p1y, p2x, p2y)
					&& isLeftOf(
							rowStep * sinCosTable[wrapAngle(-36 + newHeading2) + 1] >> 8,
							rowStep * sinCosTable[wrapAngle(-36 + newHeading2)] >> 8,
							p2x, p2y, p3x, p3y)
					&& isLeftOf(
							rowStep * sinCosTable[wrapAngle(-36 + newHeading2) + 1] >> 8,
							rowStep * sinCosTable[wrapAngle(-36 + newHeading2)] >> 8,
							p3x, p3y, p4x, p4y)
					&& isLeftOf(
							rowStep * sinCosTable[wrapAngle(-36 + newHeading2) + 1] >> 8,
							rowStep * sinCosTable[wrapAngle(-36 + newHeading2)] >> 8,
							p4x, p4y, p1x, p1y);
			inBorder = inBorder
					|| isLeftOf(
							rowStep * sinCosTable[wrapAngle(-27 + newHeading2) + 1] >> 8,
							rowStep * sinCosTable[wrapAngle(-27 + newHeading2)] >> 8,
							p1x, p1y, p2x, p2y)
					&& isLeftOf(
							rowStep * sinCosTable[wrapAngle(-27 + newHeading2) + 1] >> 8,
							rowStep * sinCosTable[wrapAngle(-27 + newHeading2)] >> 8,
							p2x, p2y, p3x, p3y)
					&& isLeftOf(
							rowStep * sinCosTable[wrapAngle(-27 + newHeading2) + 1] >> 8,
							rowStep * sinCosTable[wrapAngle(-27 + newHeading2)] >> 8,
							p3x, p3y, p4x, p4y)
					&& isLeftOf(
							rowStep * sinCosTable[wrapAngle(-27 + newHeading2) + 1] >> 8,
							rowStep * sinCosTable[wrapAngle(-27 + newHeading2)] >> 8,
							p4x, p4y, p1x, p1y);
		}
		return inBorder;
	}

	// True if any corner of the rectangle rotated by heading lies inside the quad a-b-c-d.
	private static boolean hitTestSprite(int ox, int oy, int ax, int ay, int bx,
			int by, int cx, int cy, int dx, int dy, int heading) {
		boolean inBorder;

		int p1Y = modelData[35];
		// These corner formulas match the ones in isVisible line for line; change both together.
		int p1x = ox
				+ ((-cameraWidth >> 1) * sinCosTable[(heading << 1) + 1] >> 8)
				- (p1Y * sinCosTable[heading << 1] >> 8);
		int p1y = oy + ((-cameraWidth >> 1) * sinCosTable[heading << 1] >> 8)
				+ (p1Y * sinCosTable[(heading << 1) + 1] >> 8);

		// && binds tighter than |, so this is false | isLeftOf(p1...) followed by the other three
		// tests, i.e. all four edges must hold. The quad a-b-c-d must be wound the same way as the
		// corners in isVisible, or no point ever tests inside.
		inBorder = false | isLeftOf(p1x, p1y, ax, ay, bx, by)
				&& isLeftOf(p1x, p1y, bx, by, cx, cy)
				&& isLeftOf(p1x, p1y, cx, cy, dx, dy)
				&& isLeftOf(p1x, p1y, dx, dy, ax, ay);

		int p2x = ox
				+ ((cameraWidth >> 1) * sinCosTable[(heading << 1) + 1] >> 8)
				- (p1Y * sinCosTable[heading << 1] >> 8);
		int p2y = oy + ((cameraWidth >> 1) * sinCosTable[heading << 1] >> 8)
				+ (p1Y * sinCosTable[(heading << 1) + 1] >> 8);

		inBorder = inBorder || isLeftOf(p2x, p2y, ax, ay, bx, by)
				&& isLeftOf(p2x, p2y, bx, by, cx, cy)
				&& isLeftOf(p2x, p2y, cx, cy, dx, dy)
				&& isLeftOf(p2x, p2y, dx, dy, ax, ay);

		int p3x = ox
				+ ((cameraWidth >> 1) * sinCosTable[(heading << 1) + 1] >> 8)
				- ((barThickness >> 1) * sinCosTable[heading << 1] >> 8);
		int p3y = oy + ((cameraWidth >> 1) * sinCosTable[heading << 1] >> 8)
				+ ((barThickness >> 1) * sinCosTable[(heading << 1) + 1] >> 8);

		inBorder = inBorder || isLeftOf(p3x, p3y, ax, ay, bx, by)
				&& isLeftOf(p3x, p3y, bx, by, cx, cy)
				&& isLeftOf(p3x, p3y, cx, cy, dx, dy)
				&& isLeftOf(p3x, p3y, dx, dy, ax, ay);

		int p4x = ox
				+ ((-cameraWidth >> 1) * sinCosTable[(heading << 1) + 1] >> 8)
				- ((barThickness >> 1) * sinCosTable[heading << 1] >> 8);
		int p4y = oy + ((-cameraWidth >> 1) * sinCosTable[heading << 1] >> 8)
				+ ((barThickness >> 1) * sinCosTable[(heading << 1) + 1] >> 8);

		inBorder = inBorder || isLeftOf(p4x, p4y, ax, ay, bx, by)
				&& isLeftOf(p4x, p4y, bx, by, cx, cy)
				&& isLeftOf(p4x, p4y, cx, cy, dx, dy)
				&& isLeftOf(p4x, p4y, dx, dy, ax, ay);

		return inBorder;
	}

	// Wraps one step into 0..71 and returns its index into the paired trig table.
	private static int wrapAngle(int angle) {
		// Only one 72 is added or removed, so the input must lie in -72..143; for example -9
		// becomes 63 and returns 126.
		if (angle < 0) {
			angle += 72;
		} else if (angle >= 72) {
			angle -= 72;
		}
		return angle + angle;
	}

	private static void loadResources() {
		// Every getString call below depends on this having run first.
		loadTextSections("/config.dat");

		dealBuy = getString(0, true);
		dealAbort = getString(21 + 294, true);
		dealSell = getString(254 + 21, true);
		copyrightText = getString(21 + 10, true);
		summaryText = getString(21 + 220, true);
		offLabel = getString(21 + 14, true);
		onLabel = getString(21 + 13, true);
		// The on/off label reflects soundOn as it stands when this runs, so the saved flag has to
		// be loaded before this point.
		if (soundOn) {
			currentLabel = onLabel;
		} else {
			currentLabel = offLabel;
		}
		creditText = getString(295 + 21, true);
		dialogButtons = new String[]{getString(40, true),
				getString(41, true)};
		buttonLabels2 = new String[]{getString(42, true)};
		currentCity2 = getString(43, true);
		labelBuy = getString(44, false);
		helpLabel = getString(45, true);
		exitLabel = getString(46, true);
		cityNames = new String[]{currentCity2, labelBuy, helpLabel,
				exitLabel};
		actionBuy = getString(47, true);
		actionSell = getString(48, true);
		actionSail = getString(49, true);
		backButton = getString(50, true);
		headerText = getString(57, false);
		bodyText = getString(58, false);
		centerLabel = getString(59, false);
		optionLabels = new String[]{bodyText, centerLabel, headerText};
		categoryNames = new String[3];
		categoryNames[0] = getString(60, false);
		categoryNames[1] = getString(61, false);
		categoryNames[2] = getString(62, false);
		loadingText = getString(16, true);
		getString(17, true);
		dialogTexts = new String[45];
		dialogTexts[0] = getString(63 + 1, true);
		dialogTexts[1] = getString(63 + 2, true);
		dialogTexts[2] = getString(63 + 3, true);
		dialogTexts[3] = getString(63 + 4, true);
		dialogTexts[4] = getString(63 + 5, true);
		dialogTexts[5] = getString(63 + 6, true);
		dialogTexts[6] = getString(63 + 7, true);
		dialogTexts[7] = getString(63 + 8, true);
		dialogTexts[8] = getString(63 + 9, true);
		dialogTexts[9] = getString(63 + 10, true);
		dialogTexts[10] = getString(63 + 11, true);
		// String 76 is skipped, so from slot 11 on the slot is the string id minus 64.
		dialogTexts[11] = getString(63 + 13, true);
		dialogTexts[12] = getString(63 + 14, true);
		dialogTexts[13] = getString(63 + 15, true);
		dialogTexts[14] = getString(63 + 16, true);
		dialogTexts[15] = getString(63 + 17, true);
		dialogTexts[16] = getString(63 + 18, true);
		dialogTexts[17] = getString(63 + 19, true);
		dialogTexts[18] = getString(63 + 20, true);
		dialogTexts[19] = getString(63 + 21, true);
		dialogTexts[20] = getString(63 + 22, true);
		dialogTexts[21] = getString(63 + 23, true);
		dialogTexts[22] = getString(63 + 24, true);
		dialogTexts[23] = getString(63 + 25, true);
		dialogTexts[24] = getString(63 + 26, true);
		dialogTexts[25] = getString(63 + 27, true);
		dialogTexts[26] = getString(63 + 28, true);
		dialogTexts[27] = getString(63 + 29, true);
		dialogTexts[28] = getString(63 + 30, true);
		dialogTexts[29] = getString(63 + 31, true);
		dialogTexts[30] = getString(63 + 32, true);
		dialogTexts[31] = getString(63 + 33, true);
		dialogTexts[32] = getString(63 + 34, true);
		dialogTexts[33] = getString(63 + 35, true);
		dialogTexts[34] = getString(63 + 36, true);
		dialogTexts[35] = getString(63 + 37, true);
		dialogTexts[36] = getString(63 + 38, true);
		dialogTexts[37] = getString(215, true);
		dialogTexts[38] = getString(216, true);
		dialogTexts[39] = getString(217, true);
		dialogTexts[40] = getString(218, true);
		dialogTexts[41] = getString(219, true);
		dialogTexts[42] = getString(220, true);
		dialogTexts[43] = getString(221, true);
		dialogTexts[44] = getString(222, true);
		cityNames2 = new String[15];
		cityNames2[0] = getString(102, true);
		cityNames2[1] = getString(103, true);
		cityNames2[2] = getString(104, true);
		cityNames2[3] = getString(105, true);
		cityNames2[4] = getString(106, true);
		cityNames2[5] = getString(107, true);
		cityNames2[6] = getString(108, true);
		cityNames2[7] = getString(109, true);
		cityNames2[8] = getString(110, false);
		cityNames2[9] = getString(111, true);
		cityNames2[10] = getString(112, true);
		cityNames2[11] = getString(113, true);
		cityNames2[12] = getString(114, true);
		cityNames2[13] = getString(115, true);
		// Slot 14 reuses string 104, the same text as slot 2.
		cityNames2[14] = getString(104, true);
		dataBytes = new byte[12];
		dataBytes[0] = 8;
		dataBytes[1] = 9;
		dataBytes[2] = 11;
		dataBytes[3] = 12;
		dataBytes[4] = 0;
		dataBytes[5] = 1;
		dataBytes[6] = 13;
		dataBytes[7] = 2;
		dataBytes[8] = 6;
		dataBytes[9] = 7;
		dataBytes[10] = 3;
		dataBytes[11] = 5;
		choiceNames = new String[10];
		choiceNames[1] = getString(116, true);
		// Slots are filled out of order; the slot number, not the string id order, is what the
		// arrays are indexed by.
		choiceNames[0] = getString(117, true);
		choiceNames[6] = getString(118, true);
		choiceNames[2] = getString(119, true);
		choiceNames[3] = getString(120, true);
		choiceNames[4] = getString(121, true);
		choiceNames[8] = getString(122, true);
		choiceNames[5] = getString(123, true);
		choiceNames[9] = getString(124, true);
		choiceNames[7] = getString(125, true);
		itemTitles = new String[12];
		goodNames = new String[12];
		itemTitles[0] = getString(127, true);
		itemTitles[4] = getString(128, true);
		itemTitles[10] = getString(129, true);
		itemTitles[6] = getString(130, true);
		itemTitles[3] = getString(131, true);
		itemTitles[8] = getString(132, true);
		itemTitles[2] = getString(133, true);
		itemTitles[9] = getString(134, true);
		itemTitles[5] = getString(135, true);
		itemTitles[7] = getString(136, true);
		itemTitles[1] = getString(137, true);
		itemTitles[11] = getString(138, true);
		goodNames[0] = getString(37 + 145, true);
		goodNames[4] = getString(37 + 146, true);
		goodNames[10] = getString(37 + 147, true);
		goodNames[6] = getString(37 + 148, true);
		// Slot 3 reuses the item title, so it must be set after itemTitles[3].
		goodNames[3] = itemTitles[3];
		goodNames[8] = getString(37 + 149, true);
		goodNames[2] = getString(187, true);
		goodNames[9] = getString(162, false);
		goodNames[5] = getString(188, true);
		goodNames[7] = getString(189, true);
		goodNames[1] = getString(191, true);
		goodNames[11] = getString(190, true);
		// cargo, cargoNames and cargoLevels are filled together slot by slot; keep the three in
		// step when editing.
		cargo[0] = 0;
		cargoNames[0] = getString(145, true);
		cargo[1] = 3;
		cargoNames[1] = getString(146, true);
		cargo[2] = 2;
		cargoNames[2] = getString(147, true);
		cargo[3] = 9;
		cargoNames[3] = getString(148, true);
		cargo[4] = 5;
		cargoNames[4] = getString(149, true);
		cargo[5] = 1;
		cargoNames[5] = getString(150, true);
		cargoLevels[0] = 0;
		cargoLevels[1] = 1;
		cargoLevels[2] = 8;
		cargoLevels[3] = 5;
		cargoLevels[4] = 9;
		cargoLevels[5] = 3;
		// modeCodes and modeNames pair up by slot in the same way.
		modeCodes[0] = 1;
		modeNames[0] = getString(161, true);
		modeCodes[1] = 3;
		modeNames[1] = getString(160, true);
		modeCodes[2] = 9;
		modeNames[2] = getString(323, true);
		modeCodes[3] = 5;
		modeNames[3] = getString(163, true);
		// These ids are only stored here; no text is loaded for them.
		bonusIds[0] = 134 + 22;
		bonusIds[1] = 134 + 23;
		bonusIds[2] = 134 + 24;
		eventIds = new short[7];
		eventIds[0] = 134 + 37;
		eventIds[1] = 134 + 38;
		eventIds[2] = 134 + 39;
		eventIds[3] = 134 + 40;
		eventIds[4] = 134 + 41;
		eventIds[5] = 134 + 42;
		eventIds[6] = 134 + 43;
		baseLabels = new String[7];
		baseLabels[0] = getString(53 + 6, true);
		baseLabels[1] = getString(56 + 2, true);
		baseLabels[2] = getString(56 + 2 + 244, true);
		baseLabels[3] = getString(56 + 2 + 184, true);
		baseLabels[4] = getString(57, false);
		baseLabels[5] = getString(56 + 2 + 185, true);
		baseLabels[6] = getString(56 + 2 + 186, false);
		// While running, a fifth empty slot is added after the four labels set below.
		if (running) {
			buttonLabels = new String[5];
			buttonLabels[4] = "";
		} else {
			buttonLabels = new String[4];
		}
		buttonLabels[0] = getString(56 + 2 + 188, true);
		buttonLabels[1] = getString(56 + 2 + 187, true);
		buttonLabels[2] = getString(37, false);
		buttonLabels[3] = getString(56 + 2 + 186, true);
		dayLabel = getString(309, true);
		unknownDate = getString(310, true);
		successText = getString(311, true);
		nameChars = getString(312, true);
		// String 312 must be non-empty, or charAt throws here.
		fallbackChar = nameChars.charAt(0);
	}

}
