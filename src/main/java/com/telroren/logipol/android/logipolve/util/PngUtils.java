package com.telroren.logipol.android.logipolve.util;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.PngWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class PngUtils {

	private static final int _1K_BYTES = 1024;

	/**
	 * Converts the given input PNG file to an indexed (palette) PNG file.
	 *
	 * @param png input PNG file to convert.
	 * @param pngDest output PNG file
	 * @throws IOException
	 */
	public static void toMonochrome(final File png, final File pngDest) throws IOException {
		// read the input PNG to be converted
		final PngReader pngReader = new PngReader(png);
		ImageInfo imgInfo = pngReader.imgInfo;

		// if it's already an indexed bitmap, no conversion is required
		if (imgInfo.indexed) {
			pngReader.close();
			copy(new FileInputStream(png), new FileOutputStream(pngDest));
			return;
		}

		final PngChunkPLTEBuilder builder = new PngChunkPLTEBuilder();
		// Every pixel index is kept in memory until all rows are read, because the palette is
		// complete only after the last row.
		final int[][] indexedBitmap = new int[imgInfo.rows][imgInfo.cols];

		// How many channel in input PNG?
		final int channels = imgInfo.channels;
		if (channels == 1) {
			// single grey value used as palette key
			for (int row = 0; row < imgInfo.rows; row++) {
				final int[] line = ((ImageLineInt) pngReader.readRow()).getScanline();
				// idx is the first sample of pixel col. With 3 channels it steps 0, 3, 6, … .
				for (int col = 0, idx = 0; col < line.length / channels; idx = (++col * channels)) {
					// A grey value is keyed as the same value in red, green and blue, so its
					// palette entry is (grey, grey, grey).
					indexedBitmap[row][col] = builder.getIndex(line[idx], line[idx], line[idx]);
				}
			}
		} else if (channels == 2) {
			// grey and alpha: the grey value is the palette key, and as with 4 channels only fully
			// opaque pixels are accepted
			for (int row = 0; row < imgInfo.rows; row++) {
				final int[] line = ((ImageLineInt) pngReader.readRow()).getScanline();
				for (int col = 0, idx = 0; col < line.length / channels; idx = (++col * channels)) {
					if (line[idx + 1] != 255) {
						throw new IllegalArgumentException("sorry png image which has alpha value is not supported");
					}
					indexedBitmap[row][col] = builder.getIndex(line[idx], line[idx], line[idx]);
				}
			}
		} else if (channels == 3) {
			// extract RGB values and find corresponding indexed color and then it's index
			for (int row = 0; row < imgInfo.rows; row++) {
				final int[] line = ((ImageLineInt) pngReader.readRow()).getScanline();
				for (int col = 0, idx = 0; col < line.length / channels; idx = (++col * channels)) {
					indexedBitmap[row][col] = builder.getIndex(line[idx], line[idx + 1], line[idx + 2]);
				}
			}
		} else if (channels == 4) {
			// extract RGB values and find corresponding indexed color and then it's index
			for (int row = 0; row < imgInfo.rows; row++) {
				final int[] line = ((ImageLineInt) pngReader.readRow()).getScanline();
				for (int col = 0, idx = 0; col < line.length / channels; idx = (++col * channels)) {
					// Only fully opaque pixels are accepted. Any other alpha aborts the whole
					// conversion.
					if ((line[idx + 3] == 255)) {
						indexedBitmap[row][col] = builder.getIndex(line[idx], line[idx + 1], line[idx + 2]);
					} else {
						throw new IllegalArgumentException("sorry png image which has alpha value is not supported");
					}
				}
			}
		}

		pngReader.end();

		// output indexed color PNG
		imgInfo = new ImageInfo(pngReader.imgInfo.cols, pngReader.imgInfo.rows, 1, false, false, true);
		final PngWriter pngWriter = new PngWriter(pngDest, imgInfo);
		pngWriter.setCompLevel(9);
		// The palette is queued before any row is written, because PLTE must precede the image
		// data in a PNG.
		pngWriter.getMetadata().queueChunk(builder.buildPngChunkPaletteFromCurrentMap(imgInfo));
		pngWriter.copyChunksFrom(pngReader.getChunksList(), 4);

		// write pixel data to output file
		final ImageLineInt ili = new ImageLineInt(imgInfo);
		for (int row = 0; row < pngReader.imgInfo.rows; row++) {
			// The same line object is reused for every row, and each copy overwrites all cols
			// values.
			System.arraycopy(indexedBitmap[row], 0, ili.getScanline(), 0, indexedBitmap[row].length);
			pngWriter.writeRow(ili, row);
		}

		pngWriter.end();
	}

	private static final void copy(final InputStream in, final OutputStream out) throws IOException {
		copy(in, out, new byte[_1K_BYTES]);
	}
	
	private static final void copy(final InputStream in, final OutputStream out, final byte[] buffer) throws IOException {
		try {
			// read returns -1 only at end of stream, and each pass writes just the bytes actually
			// read.
			for (int readBytes = 0; (readBytes = in.read(buffer)) != -1;) {
				out.write(buffer, 0, readBytes);
			}

			out.flush();
			out.close();
		} finally {
			if (in != null) {
				try {
					// Close errors are ignored so they cannot replace an exception thrown by the
					// copy.
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}
