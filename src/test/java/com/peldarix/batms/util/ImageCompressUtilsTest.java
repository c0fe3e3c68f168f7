/*
 * Exercises ImageCompressUtils on JPEGs written into the app cache directory, with native graphics
 * so encoding and decoding give real sizes. It covers a large file resized into a new "_resize"
 * file below FILE_SIZE_BYTE, and a small file returned unchanged unless its EXIF orientation asks
 * for rotation. It also covers compressImage lowering quality on newPath until the file is under
 * the limit or the lowest quality is reached.
 */
package com.peldarix.batms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCompressUtilsTest {

	/**
	 * A smooth gradient compresses like a photo rather than to almost nothing. For example, x =
	 * 800 in a width of 1600 gives red 800*255/1600 = 127, while alpha is always 0xff.
	 */
	private String jpeg(String name, int width, int height, int quality) throws Exception {
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			int x = i % width, y = i / width;
			// Shift binds tighter than |, so each channel is moved into place before the OR.
			pixels[i] = 0xff000000 | (x * 255 / width) << 16 | (y * 255 / height) << 8 | ((x + y) % 256);
		}
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		return file.getPath();
	}

	private Bitmap read(String path) throws Exception {
		try (FileInputStream in = new FileInputStream(path)) {
			return BitmapFactory.decodeStream(in);
		}
	}

	@Test
	public void largeImageIsResizedUnderLimit() throws Exception {
		String path = jpeg("large.jpg", 1600, 1200, 100);
		// This is a precondition: the quality-100 source must already exceed the limit, or the
		// resize path would not be exercised.
		assertTrue(ImageCompressUtils.getFileSize(path) >= ImageCompressUtils.FILE_SIZE_BYTE);
		String out = ImageCompressUtils.getThumbUploadPath(path, 800);
		assertEquals(path.replace(".jpg", "_resize.jpg"), out);
		Bitmap bitmap = read(out);
		// 1600x1200 scaled to an 800 limit keeps the 4:3 ratio: halving 1600 to 800 turns 1200
		// into 600.
		assertEquals(800, bitmap.getWidth());
		assertEquals(600, bitmap.getHeight());
		assertTrue(new File(out).length() < ImageCompressUtils.FILE_SIZE_BYTE);
	}

	@Test
	public void smallImageKeptUnlessRotated() throws Exception {
		String path = jpeg("small.jpg", 60, 40, 90);
		// Getting the same path back means no new file was written for an image this small.
		assertEquals(path, ImageCompressUtils.getThumbUploadPath(path, 800));

		ExifInterface exif = new ExifInterface(path);
		// EXIF orientation 6 means rotate 90° clockwise, so the returned image swaps width and
		// height: 60x40 becomes 40x60.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		Bitmap bitmap = read(ImageCompressUtils.getThumbUploadPath(path, 800));
		assertEquals(40, bitmap.getWidth());
		assertEquals(60, bitmap.getHeight());
	}

	private static Bitmap noise(int width, int height) {
		int[] pixels = new int[width * height];
		// The fixed seed makes the noise identical on every run, and random pixels barely
		// compress, which keeps the JPEG large.
		Random random = new Random(1);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = 0xff000000 | random.nextInt(0x1000000);
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void compressionLowersJpegQualityUntilUnderLimitOrLowest() throws Exception {
		// newPath is a static field that compressImage uses as its output file.
		ImageCompressUtils.newPath = new File(RuntimeEnvironment.getApplication().getCacheDir(), "noise.jpg").getPath();
		ImageCompressUtils.compressImage(noise(800, 600));
		// 800x600 noise can be brought under the limit by lowering quality alone.
		assertTrue(ImageCompressUtils.getFileSize(ImageCompressUtils.newPath) < ImageCompressUtils.FILE_SIZE_BYTE);

		// 3200x2400 noise stays above the limit even at the lowest quality, so the final assert
		// checks that compression stops and leaves an oversized file.
		Bitmap noise = noise(3200, 2400);
		// On a thread of its own, so that an endless loop fails the test instead of hanging it.
		Thread thread = new Thread(() -> {
			try {
				ImageCompressUtils.compressImage(noise);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// As a daemon, a stuck thread cannot keep the JVM alive after the test fails.
		thread.setDaemon(true);
		thread.start();
		thread.join(60000);
		assertFalse(thread.isAlive());
		assertTrue(ImageCompressUtils.getFileSize(ImageCompressUtils.newPath) > ImageCompressUtils.FILE_SIZE_BYTE);
	}
}
