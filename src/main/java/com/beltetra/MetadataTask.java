/*
 * Holds the ID3 parsing shared by the tag tasks. readTags reads a stream once from its start: it
 * decodes the ID3v2 header and frames first, and turns to the ID3v1 trailer only for tags that are
 * still missing. Results go into a four-slot array indexed by TITLE, ARTIST, ALBUM and YEAR, and
 * fill never overwrites a slot, so earlier sources win.
 */
package com.beltetra;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Common type of the track-info tasks the screens hold and cancel: {@link StreamInfoTask} (a live
 * stream's status), {@link AssetInfoTask} and {@link MetadataLoader} (the tags of an asset or of a
 * file at a URL). Each calls its listener on the main thread when it is done, unless it was cancelled.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {

	/**
	 * Receives the tags of a file; a tag the file does not have (or all of them, when it could not be
	 * read) is null.
	 */
	public interface Listener {
		void onMetadataLoaded(String title, String artist, String album, String year);
	}

	/**
	 * Slots of the array that readTags returns; MetadataLoader indexes that array with them.
	 */
	static final int TITLE = 0;
	static final int ARTIST = 1;
	static final int ALBUM = 2;
	static final int YEAR = 3;

	private static final int ID3V1_SIZE = 128;

	/**
	 * Reads title, artist, album and year of an MP3 from its ID3v2 tag (versions 2.3 and 2.4, at the
	 * start of the stream); what that tag lacks is taken from the ID3v1 tag in the last 128 bytes, for
	 * which the stream is read to its end. Returns the four values at TITLE, ARTIST, ALBUM, YEAR.
	 */
	static String[] readTags(InputStream in) throws IOException {
		String[] tags = new String[4];
		// Room for a read of 8192 bytes plus the 128 kept bytes, so a read at offset kept (at most
		// 128) never overruns.
		byte[] buffer = new byte[8192 + ID3V1_SIZE];
		int kept = readFully(in, buffer, 0, 10);
		// Header layout: "ID3", then the major version at 3, the revision at 4, the flags at 5,
		// and at 6 to 9 the body size as a sync-safe number that excludes these 10 bytes.
		if (kept == 10 && buffer[0] == 'I' && buffer[1] == 'D' && buffer[2] == '3') {
			byte[] tag = new byte[syncSafe(buffer, 6)];
			// A tag cut short by the end of the stream is skipped, and its frames are not read.
			if (readFully(in, tag, 0, tag.length) == tag.length) {
				readId3v2(buffer[3], buffer[5], tag, tags);
			}
			// Drops the header bytes so that, in a short stream, they are not taken for its last
			// 128 bytes.
			kept = 0;
		}
		if (tags[TITLE] != null && tags[ARTIST] != null && tags[ALBUM] != null && tags[YEAR] != null) {
			return tags;
		}
		// Keeps the last 128 bytes read at the start of buffer.
		for (int count; (count = in.read(buffer, kept, 8192)) > 0; ) {
			kept += count;
			if (kept > ID3V1_SIZE) {
				// Example: with 128 kept and 8192 read, kept becomes 8320, and bytes 8192 to 8319
				// move to the front.
				System.arraycopy(buffer, kept - ID3V1_SIZE, buffer, 0, ID3V1_SIZE);
				kept = ID3V1_SIZE;
			}
		}
		// Fewer than 128 bytes in all, or no "TAG" marker, means there is no ID3v1 tag. The fields
		// are title at 3, artist at 33 and album at 63 (30 bytes each), and year at 93 (4 bytes).
		if (kept == ID3V1_SIZE && buffer[0] == 'T' && buffer[1] == 'A' && buffer[2] == 'G') {
			fill(tags, TITLE, id3v1Text(buffer, 3, 30));
			fill(tags, ARTIST, id3v1Text(buffer, 33, 30));
			fill(tags, ALBUM, id3v1Text(buffer, 63, 30));
			fill(tags, YEAR, id3v1Text(buffer, 93, 4));
		}
		return tags;
	}

	/** Reads the text frames of an ID3v2 tag body (after the 10-byte header). */
	private static void readId3v2(int version, int flags, byte[] tag, String[] tags) {
		if (version != 3 && version != 4) {
			return;
		}
		int position = 0;
		// Bit 0x40 of the header flags marks an extended header before the frames.
		if ((flags & 0x40) != 0) {
			// Extended header: its size counts itself in 2.4, not its 4 size bytes in 2.3.
			position = version == 4 ? syncSafe(tag, 0) : 4 + bigEndian(tag, 0);
		}
		// A zero byte where a frame ID should start marks padding, which ends the frames.
		while (position + 10 <= tag.length && tag[position] != 0) {
			String id = new String(tag, position, 4, StandardCharsets.ISO_8859_1);
			// Each frame header holds the ID (4 bytes), the size (4) and flags (2); version 2.4
			// sizes are sync-safe, version 2.3 sizes are plain big-endian.
			int size = version == 4 ? syncSafe(tag, position + 4) : bigEndian(tag, position + 4);
			position += 10;
			// A 2.3 size with the top bit set reads as negative; this check, or a size past the
			// tag's end, stops the parsing instead of reading beyond the tag.
			if (size < 0 || size > tag.length - position) {
				break;
			}
			if (id.equals("TIT2")) {
				fill(tags, TITLE, id3v2Text(tag, position, size));
			} else if (id.equals("TPE1")) {
				fill(tags, ARTIST, id3v2Text(tag, position, size));
			} else if (id.equals("TALB")) {
				fill(tags, ALBUM, id3v2Text(tag, position, size));
			} else if (id.equals("TYER") || id.equals("TDRC")) {
				// TDRC (2.4) is a timestamp such as "2021-05-01": its first four digits are the year.
				String year = id3v2Text(tag, position, size);
				fill(tags, YEAR, year != null && year.length() > 4 ? year.substring(0, 4) : year);
			}
			position += size;
		}
	}

	/** A text frame's first string: an encoding byte, then ISO-8859-1, UTF-16 with BOM, UTF-16BE or UTF-8. */
	private static String id3v2Text(byte[] tag, int offset, int size) {
		// Fewer than 2 bytes leaves only the encoding byte and no text.
		if (size < 2) {
			return null;
		}
		Charset[] charsets = { StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE,
				StandardCharsets.UTF_8 };
		// Encodings 0 to 3 index charsets; a byte above 127 is negative in Java and is rejected
		// with the other out-of-range values.
		int encoding = tag[offset];
		if (encoding < 0 || encoding >= charsets.length) {
			return null;
		}
		// UTF_16 reads the byte-order mark to choose the byte order.
		String text = new String(tag, offset + 1, size - 1, charsets[encoding]);
		// A frame may hold several strings separated by NULs; only the first is kept.
		int end = text.indexOf('\0');
		return (end >= 0 ? text.substring(0, end) : text).trim();
	}

	/** An ID3v1 field: ISO-8859-1, padded with zeros or spaces. */
	private static String id3v1Text(byte[] buffer, int offset, int length) {
		String text = new String(buffer, offset, length, StandardCharsets.ISO_8859_1);
		// Cutting at the first NUL and then trimming handles both kinds of padding.
		int end = text.indexOf('\0');
		return (end >= 0 ? text.substring(0, end) : text).trim();
	}

	/** Sets a tag not set yet; empty values count as missing. */
	private static void fill(String[] tags, int index, String value) {
		if (tags[index] == null && value != null && value.length() > 0) {
			tags[index] = value;
		}
	}

	/** A 28-bit number stored in four bytes of seven bits each. */
	private static int syncSafe(byte[] bytes, int offset) {
		// Example: bytes 00 00 02 01 give 2 << 7 | 1 = 257; the 0x7f masks drop each byte's top
		// bit.
		return (bytes[offset] & 0x7f) << 21 | (bytes[offset + 1] & 0x7f) << 14 | (bytes[offset + 2] & 0x7f) << 7
				| (bytes[offset + 3] & 0x7f);
	}

	private static int bigEndian(byte[] bytes, int offset) {
		return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8
				| (bytes[offset + 3] & 0xff);
	}

	/** Reads up to {@code length} bytes; fewer only at the end of the stream. Returns the count read. */
	private static int readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
		int total = 0;
		// Stops at the end of the stream (-1) or when a read returns 0.
		for (int count; total < length && (count = in.read(buffer, offset + total, length - total)) > 0; ) {
			total += count;
		}
		return total;
	}
}
