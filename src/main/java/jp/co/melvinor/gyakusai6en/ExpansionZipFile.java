/*
 * addFile reads each zip's end record and central directory into an in-memory map from path to
 * file, local header offset, size and method. getAssetFileDescriptor later reads only that entry's
 * local header to find where its data begins, and returns a descriptor over that byte range of the
 * zip itself.
 */
package jp.co.melvinor.gyakusai6en;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * zip形式の拡張ファイルの中のエントリを、ファイル内の位置と長さで開きます。
 * 後から加えたファイル(パッチ)のエントリは、先のファイルの同じパスのエントリより優先されます。
 */
public class ExpansionZipFile {
	private static final int END_OF_CENTRAL_DIRECTORY = 0x06054b50;
	private static final int END_OF_CENTRAL_DIRECTORY_LENGTH = 22;
	private static final int CENTRAL_DIRECTORY_ENTRY = 0x02014b50;
	private static final int CENTRAL_DIRECTORY_ENTRY_LENGTH = 46;
	private static final int LOCAL_HEADER_LENGTH = 30;
	/**
	 * Only stored entries can be handed out, because the descriptor exposes raw bytes with no
	 * inflation.
	 */
	private static final int METHOD_STORED = 0;

	private static final class Entry {
		final File file;
		final long headerOffset;
		final long length;
		final int method;

		Entry(File file, long headerOffset, long length, int method) {
			this.file = file;
			this.headerOffset = headerOffset;
			this.length = length;
			this.method = method;
		}
	}

	/**
	 * Keyed by the path exactly as stored in the zip; put replaces any earlier entry with the same
	 * path.
	 */
	private final Map<String, Entry> entries = new HashMap<String, Entry>();

	/**
	 * zipファイルの中央ディレクトリを読み、そのエントリを加えます。
	 */
	public void addFile(File file) throws IOException {
		try (RandomAccessFile zip = new RandomAccessFile(file, "r")) {
			// 末尾のコメント(最大65535バイト)の前にある終端レコードを探す
			long tailStart = Math.max(0, zip.length() - 0xFFFF - END_OF_CENTRAL_DIRECTORY_LENGTH);
			// Example: a 100,000-byte file gives tailStart 100000 - 65535 - 22 = 34,443 and a
			// 65,557-byte tail, while a file shorter than 65,557 bytes is read whole.
			ByteBuffer tail = read(zip, tailStart, (int) (zip.length() - tailStart));
			// Starts at the last position where a full 22-byte record fits and moves back, so the
			// match nearest the end of the file is used.
			int end = tail.capacity() - END_OF_CENTRAL_DIRECTORY_LENGTH;
			while (end >= 0 && tail.getInt(end) != END_OF_CENTRAL_DIRECTORY) {
				end--;
			}
			if (end < 0) {
				throw new IOException("not a zip file: " + file);
			}
			// In the end record, offset 10 holds the entry count, 12 the directory size and 16 the
			// directory's start, which is masked to unsigned.
			int count = tail.getShort(end + 10) & 0xFFFF;
			ByteBuffer directory = read(zip, tail.getInt(end + 16) & 0xFFFFFFFFL, tail.getInt(end + 12));
			int position = 0;
			for (int i = 0; i < count; i++) {
				if (directory.getInt(position) != CENTRAL_DIRECTORY_ENTRY) {
					throw new IOException("broken central directory: " + file);
				}
				// In a directory entry, offset 10 holds the method, 20 the compressed size, 28 the
				// name length and 42 the local header offset; the name follows the 46 fixed bytes.
				int nameLength = directory.getShort(position + 28) & 0xFFFF;
				String name = new String(directory.array(), position + CENTRAL_DIRECTORY_ENTRY_LENGTH, nameLength,
						StandardCharsets.UTF_8);
				entries.put(name, new Entry(file, directory.getInt(position + 42) & 0xFFFFFFFFL,
						directory.getInt(position + 20) & 0xFFFFFFFFL, directory.getShort(position + 10) & 0xFFFF));
				// Skips the fixed part, the name, the extra field (length at 30) and the comment
				// (length at 32) to reach the next entry.
				position += CENTRAL_DIRECTORY_ENTRY_LENGTH + nameLength
						+ (directory.getShort(position + 30) & 0xFFFF) + (directory.getShort(position + 32) & 0xFFFF);
			}
		}
	}

	/**
	 * 無圧縮のエントリのデータを指すAssetFileDescriptorを返します。
	 * どのファイルにもないパスや、圧縮されたエントリはnullです。
	 */
	public AssetFileDescriptor getAssetFileDescriptor(String path) throws IOException {
		Entry entry = entries.get(path);
		if (entry == null || entry.method != METHOD_STORED) {
			return null;
		}
		long dataOffset;
		try (RandomAccessFile zip = new RandomAccessFile(entry.file, "r")) {
			// データはローカルヘッダの後にあり、その名前と拡張フィールドの長さは中央ディレクトリと違うことがある
			ByteBuffer header = read(zip, entry.headerOffset, LOCAL_HEADER_LENGTH);
			dataOffset = entry.headerOffset + LOCAL_HEADER_LENGTH + (header.getShort(26) & 0xFFFF)
					+ (header.getShort(28) & 0xFFFF);
		}
		return new AssetFileDescriptor(ParcelFileDescriptor.open(entry.file, ParcelFileDescriptor.MODE_READ_ONLY),
				dataOffset, entry.length);
	}

	private static ByteBuffer read(RandomAccessFile zip, long offset, int length) throws IOException {
		byte[] bytes = new byte[length];
		zip.seek(offset);
		zip.readFully(bytes);
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}
}
