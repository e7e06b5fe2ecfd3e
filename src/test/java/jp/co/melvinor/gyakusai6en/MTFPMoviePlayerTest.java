/*
 * Robolectric tests for movie playback from zip expansion files and for the subtitle overlay.
 * writeExpansionFile builds a main or patch expansion zip in the storage that Host.mountStorage
 * provides, with one deflated entry first and then stored entries. offsetOf finds where a stored
 * entry's bytes lie in that file. setUp makes Robolectric's DataSource name each file descriptor
 * by its offset, so a player set to an entry can be matched with the DataSource registered for
 * that offset. The subtitle test draws through ShadowTextureView and checks the text events on the
 * canvas it posts.
 */
package jp.co.melvinor.gyakusai6en;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.renderer.ShadowTextureView;

@RunWith(RobolectricTestRunner.class)
public class MTFPMoviePlayerTest {
	/**
	 * The two contents differ and the patched one is longer, so reading the wrong file or the
	 * wrong length fails the comparison.
	 */
	private static final byte[] MOVIE = "main movie bytes".getBytes();
	private static final byte[] PATCHED_MOVIE = "patched movie bytes, longer".getBytes();

	private File obbDir;

	@Before
	public void setUp() {
		obbDir = Host.mountStorage();
		// Every descriptor-based data source is keyed as "expansion file at " plus its offset, the
		// same key that media info is registered under in the first test.
		DataSource.setFileDescriptorTransform((fd, offset) -> "expansion file at " + offset);
	}

	/** Writes an expansion file: stored entries from pairs of path and bytes, and one compressed entry. */
	private File writeExpansionFile(boolean isMain, Object... storedEntries) throws IOException {
		// The file name comes from ExpansionFileUtils with version 5, main or patch by isMain, and
		// the file is written into the mounted directory.
		File file = new File(obbDir, ExpansionFileUtils.getExpansionFileName(RuntimeEnvironment.getApplication(), isMain, 5));
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// This entry is deflated by default, so it cannot be opened by descriptor; the second
			// test expects null for it.
			zip.putNextEntry(new ZipEntry("compressed.txt"));
			zip.write(new byte[100]);
			for (int i = 0; i < storedEntries.length; i += 2) {
				byte[] bytes = (byte[]) storedEntries[i + 1];
				ZipEntry entry = new ZipEntry((String) storedEntries[i]);
				CRC32 crc = new CRC32();
				crc.update(bytes);
				// ZipOutputStream needs size and CRC before putNextEntry for a STORED entry, or it
				// throws ZipException. The stored bytes then lie in the file uncompressed and in
				// one run, which offsetOf relies on.
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(bytes.length);
				entry.setCrc(crc.getValue());
				zip.putNextEntry(entry);
				zip.write(bytes);
			}
		}
		return file;
	}

	private static int offsetOf(File file, byte[] bytes) throws IOException {
		// ISO-8859-1 maps each byte to one char, so the string index equals the byte offset. The
		// result is -1 if the bytes are absent.
		String content = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
		return content.indexOf(new String(bytes, "ISO-8859-1"));
	}

	private static MediaPlayer mediaPlayerOf(MTFPMoviePlayer player) {
		return (MediaPlayer) Host.field(player, "mediaPlayer");
	}

	@Test
	public void movieFromTheExpansionZipPlaysToCompletion() throws Exception {
		File main = writeExpansionFile(true, "movie/opening.mp4", MOVIE);
		DataSource entry = DataSource.toDataSource("expansion file at " + offsetOf(main, MOVIE));
		// 1000 ms of media with no preparation delay, so 2 s of main-looper time is enough for it
		// to complete.
		ShadowMediaPlayer.addMediaInfo(entry, new ShadowMediaPlayer.MediaInfo(1000, 0));
		Robolectric.buildActivity(BootActivity.class).setup();

		// as the engine: the player takes the stored entry's place in the file
		MTFPMoviePlayer player = new MTFPMoviePlayer();
		player.setExpansionFileMoviePath("movie/opening.mp4");
		ShadowMediaPlayer shadow = shadowOf(mediaPlayerOf(player));
		// Equality with the offset-named DataSource shows the player was pointed at the stored
		// entry's exact place in the main file.
		assertEquals(entry, shadow.getDataSource());
		player.prepare();
		player.play();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
		// Advances the paused main looper by 2 s, past the 1000 ms duration, which lets playback
		// reach its completed state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadow.getState());

		MTFPMoviePlayer missing = new MTFPMoviePlayer();
		missing.setExpansionFileMoviePath("movie/missing.mp4");
		// A name absent from the zip leaves the new player without a data source instead of
		// throwing.
		assertNull(shadowOf(mediaPlayerOf(missing)).getDataSource());
	}

	@Test
	public void expansionZipTakesThePatchOverTheMainAndOpensOnlyStoredEntries() throws Exception {
		// Both files hold movie/opening.mp4, and only the main file holds movie/ending.mp4.
		File main = writeExpansionFile(true, "movie/opening.mp4", MOVIE, "movie/ending.mp4", MOVIE);
		File patch = writeExpansionFile(false, "movie/opening.mp4", PATCHED_MOVIE);
		Robolectric.buildActivity(BootActivity.class).setup();
		ExpansionZipFile zip = MTFPActivity.getMovieZipFile();

		// The opening is read from the patch file, and the ending falls back to the main file.
		// read takes the descriptor's offset and length within the named file.
		assertArrayEquals(PATCHED_MOVIE, read(patch, zip.getAssetFileDescriptor("movie/opening.mp4")));
		assertArrayEquals(MOVIE, read(main, zip.getAssetFileDescriptor("movie/ending.mp4")));
		// Null comes back both for the deflated entry and for a name found in neither file.
		assertNull(zip.getAssetFileDescriptor("compressed.txt"));
		assertNull(zip.getAssetFileDescriptor("movie/missing.mp4"));
	}

	/** The bytes of the file that the descriptor points at */
	private static byte[] read(File file, AssetFileDescriptor descriptor) throws IOException {
		// The int cast holds because the test entries are a few dozen bytes.
		byte[] bytes = new byte[(int) descriptor.getLength()];
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(descriptor.getStartOffset());
			in.readFully(bytes);
		}
		return bytes;
	}

	@Test
	public void subtitlesAreDrawnWithTheirAlignmentsAndShadow() throws Exception {
		BootActivity activity = Robolectric.buildActivity(BootActivity.class).setup().get();
		MTFPMoviePlayer player = new MTFPMoviePlayer();
		MTFPMovieView view = new MTFPMovieView(activity, player, 2);
		// Gives the view its 640 by 360 size before the surface is reported available.
		view.layout(0, 0, 640, 360);
		// the host's part: the overlay's surface becomes available, and it is cleared
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
		// The shadow keeps the last canvas posted; before any subtitle is set, that canvas holds
		// no text.
		ShadowTextureView texture = Shadow.extract(view);
		assertEquals(0, ((ShadowLegacyCanvas) shadowOf(texture.getPostedCanvas())).getTextHistoryCount());

		// The last argument picks the anchor. With 1, the text's top centre sits at (320, 20);
		// with 5, its right end is centred vertically on (600, 180). Only the first call passes
		// true, and only its text is drawn a second time as a shadow.
		view.setSubtitle(0, "Top centre", 320, 20, "sans-serif", 24, 255, 255, 0, true, 1);
		view.setSubtitle(1, "Middle right", 600, 180, "sans-serif", 24, 255, 255, 255, false, 5);
		// Redraws the set subtitles onto a newly posted canvas, which the following lines read.
		view.update();

		Canvas canvas = texture.getPostedCanvas();
		ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) shadowOf(canvas);
		// Three events: the first subtitle twice, shadow first and then text, and the second
		// subtitle once.
		assertEquals(3, drawn.getTextHistoryCount());
		// with the renderer's metrics, 24 px text is 12 px a character with an ascent of 19.2 px
		assertText(drawn.getDrawnTextEvent(0), "Top centre", 320 - 60 + 1, 20 + 19.2f + 1);
		// "Top centre" is 10 characters times 12 px, or 120 px, so centring subtracts 60 and the
		// baseline is 20 plus the 19.2 ascent. The shadow drawn before it sits 1 px right and 1 px
		// down.
		assertText(drawn.getDrawnTextEvent(1), "Top centre", 320 - 60, 20 + 19.2f);
		// "Middle right" is 12 characters, or 144 px, all of it subtracted from x. The baseline is
		// 180 plus half the ascent, 9.6.
		assertText(drawn.getDrawnTextEvent(2), "Middle right", 600 - 144, 180 + 9.6f);
	}

	private static void assertText(ShadowCanvas.TextHistoryEvent event, String text, float x, float y) {
		assertEquals(text, event.text);
		// A tolerance of 0.001 absorbs float rounding in the derived positions.
		assertEquals(x, event.x, 0.001f);
		assertEquals(y, event.y, 0.001f);
	}
}
