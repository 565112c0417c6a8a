package unnamed;

import com.facebook.common.internal.Preconditions;
import com.facebook.imageutils.JfifUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utility methods for extracting the data segment from a jpeg
 */
public class ExifParser {

	private static final int SOF0 = 0xc0;
	private static final int APP1 = 0xe1;

	public static int rotationAngleOf(int orientation) {
		return JfifUtil.getAutoRotateAngleFromOrientation(orientation);
	}

	/**
	 * Read the Exif data from the stream
	 *
	 * @param in Input stream
	 * @return the orientation read from the Exif segment, 0 if it was not found or could not be read
	 */
	public static int readOrientation(InputStream in) {
		// I/O errors are swallowed and reported as 0.
		try {
			int length = findExifSegment(in);
			if (length == 0) {
				return 0;
			} else {
				return JpegUtils.readSegment(in, length);
			}
		} catch (IOException ignore) {
		}

		return 0;
	}

	/**
	 * Check for a marker indicating a start of an image frame
	 */
	public static boolean isStartOfFrame(int marker) {
		switch (marker) {
			case 0xc0:
			case 0xc1: // SOF0 and SOF1 are baseline and seq., respectively
			case 0xc2:
			case 0xc3: // SOF2 and SOF3 are for progressive
			case 0xc5:
			case 0xc6:
			case 0xc7: // SOF5, SOF6, SOF7 reserved: duplicating sequential, "seq. hier", and "progr. hier"
			case 0xc9:
			case 0xca:
			case 0xcb: // SOF9, SOF10, SOF11 are similar to SOF1, SOF2, and SOF3 but for arithmetic coding
			case 0xcd:
			case 0xce:
			case 0xcf: // SOF13, SOF14, SOF15 same as SOF5, SOF6, SOF7 but for arithmetic coding
				return true;

			default:
				return false;
		}
	}

	/**
	 * Seek to the APP1 Exif segment and return the length left in it, 0 if it was not found
	 */
	public static int findExifSegment(InputStream ins) throws IOException {
		if (!seekMarker(ins, APP1)) {
			return 0;
		}

		// The length field counts its own two bytes. For example, a field of 100 leaves 98.
		int bytesLeft = StreamUtils.readUnsigned(ins, 2, false) - 2;

		// There must be room for the four-byte identifier and two zero pad bytes. Continuing the
		// example, 98 drops to 92.
		if (bytesLeft > 6) {
			int exif = StreamUtils.readUnsigned(ins, 4, false);
			bytesLeft = bytesLeft - 4;

			int pad = StreamUtils.readUnsigned(ins, 2, false);
			bytesLeft = bytesLeft - 2;

			if (exif != JfifUtil.APP1_EXIF_MAGIC || pad != 0) {
				return 0;
			}

			// The stream now sits at the first payload byte of the segment.
			return bytesLeft;
		}

		return 0;
	}

	public static boolean seekMarker(InputStream in, int match) throws IOException {
		Preconditions.checkNotNull(in);

		OuterCheck:
		while (StreamUtils.readUnsigned(in, 1, false) == JfifUtil.MARKER_FIRST_BYTE) {
			int type = JfifUtil.MARKER_FIRST_BYTE;
			// Skip fill bytes until the marker type
			while (type == JfifUtil.MARKER_FIRST_BYTE) {
				type = StreamUtils.readUnsigned(in, 1, false);
			}

			//noinspection IfStatementWithIdenticalBranches
			if (match == SOF0 && isStartOfFrame(type)) {
				return true;
			}

			if (type == match) {
				return true;
			}

			switch (type) {
				// These markers carry no length field, so there is nothing to skip.
				case JfifUtil.MARKER_SOI:
				case JfifUtil.MARKER_TEM:
					continue OuterCheck;
				// Scanning stops at end of image or at start of scan, since compressed data
				// follows SOS.
				case JfifUtil.MARKER_EOI:
				case JfifUtil.MARKER_SOS:
					break OuterCheck;
				default:
					// The segment length includes its own two bytes, which have already been read.
					int frameLength = StreamUtils.readUnsigned(in, 2, false);
					in.skip(frameLength - 2);
			}
		}

		return false;

	}
}
