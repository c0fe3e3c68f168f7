/*
 * Prepares an image file for upload. An image that is small on disk and needs no rotation is used
 * as is. Any other image is rotated by the degree ImageUtil reports, scaled to a given width, and
 * re-encoded as JPEG into a sibling file with "_resize" before the extension. The static newPath
 * field is shared state: getThumbUploadPath sets it, and compressImage writes and measures its
 * intermediate results there, so it must be set first.
 */
package com.peldarix.batms.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCompressUtils {

	/**
	 * 压缩之后不能超过的最大大小
	 */
	public final static int FILE_SIZE = 256; // 单位 Kb

	/**
	 * 以字节计的最大大小，超过时采用quality方式二次压缩，将压缩以后的大小控制在FILE_SIZE_BYTE以内
	 */
	public final static int FILE_SIZE_BYTE = FILE_SIZE * 1024; // 256k

	/**
	 * Static, so its value is shared by every call and holds the path of the last image processed.
	 */
	public static String newPath = "";

	/**
	 * 获取整个上传图片的流程
	 * 
	 * @param oldPath
	 *            原来图片的路径
	 * @param bitmapMaxWidth
	 *            进行第一步压缩的时候 设置的最大宽度
	 * @return
	 * @throws Exception
	 */
	public static String getThumbUploadPath(String oldPath, int bitmapMaxWidth)
			throws Exception {
		Bitmap bit = null;
		Bitmap newBit = null;
		int degree = 0;

		// Example: "/a/b.jpg" becomes "/a/b_resize.jpg". With no dot in the path, lastIndexOf
		// returns -1 and substring throws.
		newPath = oldPath.substring(0, oldPath.lastIndexOf("."))
				+ "_resize"
				+ oldPath.substring(oldPath.lastIndexOf("."), oldPath.length());
		// The file is under 256 KB on disk; a non-positive degree means no rotation, so the
		// original path is returned and no new file is written.
		if (getFileSize(oldPath) < FILE_SIZE_BYTE) { // 判断是否大于 256k
			// 获得图片的旋转角度

			degree = ImageUtil.getBitmapDegree(oldPath);
			if (degree <= 0) {
				return oldPath;
			}

			FileInputStream fis1 = new FileInputStream(oldPath);
			bit = BitmapFactory.decodeStream(fis1);
			fis1.close();
			newBit = ImageUtil.rotateBitmapByDegree(bit, degree);
			// This compares the decoded in-memory byte count, not the file size, so a small JPEG
			// can still exceed FILE_SIZE_BYTE once decoded.
			if (getBitmapsize(newBit) > FILE_SIZE_BYTE) { // 判断旋转过后的Bitmap
															// 是否大于256k
				int bitWidth = newBit.getWidth();
				int bitHeight = newBit.getHeight();
				// Keeps the aspect ratio: a 1440x1080 bitmap with bitmapMaxWidth 720 becomes
				// 720x540. Integer division truncates the height.
				int perheight = (bitmapMaxWidth * bitHeight) / bitWidth; // 高宽 等比缩放
				Bitmap thumbNewBit = Bitmap.createScaledBitmap(newBit,
						bitmapMaxWidth, perheight, false);
				Bitmap thumbBit = compressImage(thumbNewBit); // 采用quality
																// 压缩方式二次压缩
				return saveImg(thumbBit, newPath, true);
			} else {
				return saveImg(newBit, newPath, true);
			}
		} else {
			// The file is over 256 KB: it is always decoded, rotated, scaled and
			// quality-compressed, whatever its degree.
			FileInputStream fis1 = new FileInputStream(oldPath);
			bit = BitmapFactory.decodeStream(fis1);
			fis1.close();
			degree = ImageUtil.getBitmapDegree(oldPath);
			bit = ImageUtil.rotateBitmapByDegree(bit, degree);
			int bitWidth = bit.getWidth();
			int bitHeight = bit.getHeight();
			int perheight = (bitmapMaxWidth * bitHeight) / bitWidth; // 高宽 等比缩放
			Bitmap thumbNewBit = Bitmap.createScaledBitmap(bit, bitmapMaxWidth,
					perheight, false);
			Bitmap thumbBit = compressImage(thumbNewBit);// 采用quality 压缩方式二次压缩
			return saveImg(thumbBit, newPath, true);
		}
	}

	/**
	 * Bitmap对象的大小
	 * 
	 * @param bitmap
	 * @return
	 */
	public static long getBitmapsize(Bitmap bitmap) {
		/** API 12 才有这个**/
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			// getByteCount exists from API 12; older versions multiply row bytes by height
			// instead.
			return bitmap.getByteCount();
		}
		// Pre HC-MR1
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	/**
	 * first 压缩
	 * 
	 * @param options
	 *            BitmapFactory.Options
	 * @param reqWidth
	 *            目标的宽度
	 * @param reqHeight
	 *            目标的高度
	 * @return
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Reads the dimensions from options, so these must be filled before the call, for example
		// by a bounds-only decode.
		int height = options.outHeight;
		int width = options.outWidth;
		int sample = 1;

		/**
		 * 只有当宽度大于目标宽度或者高度大于目标高度的时候,才进行缩放
		 */
		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				// Scales by the ratio of the shorter side. For example, 4000x3000 with a target of
				// 800x600 is landscape, so ceil(3000/600) = 5.
				sample = (int) Math.ceil((float) height / reqHeight);
			} else {
				sample = (int) Math.ceil((float) width / reqWidth);
			}
		}

		return sample;
	}

	/**
	 * quality 压缩方式二次压缩
	 * 
	 * @param image
	 *            第一次压缩之后被要求压缩的缓存的Bitmap对象
	 * @return Bitmap
	 * @throws Exception
	 */
	public static Bitmap compressImage(Bitmap image) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 50;
		// The first pass uses quality 50. Saving the decoded result to newPath lets the loop test
		// the size on disk.
		image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
		saveImg(bitmap,newPath,false);
		quality = 50;
		// The quality steps go 50, 20, 10, 5, 2, 1; the loop ends after the pass at 1.
		while (getFileSize(newPath) > FILE_SIZE_BYTE && quality > 1) {
			if (quality == 50)
				quality = 20;
			else if (quality > 10)
				quality -= 10;
			else if (quality <= 10 && quality > 5)
				quality -= 5;
			else if (quality <= 5 && quality > 2)
				quality = 2;
			else if (quality <= 2 && quality > 1)
				quality -= 1;
			// Each pass re-encodes the original image, not the previous result, so quality losses
			// do not stack.
			baos.reset();// 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, quality, baos);// 这里压缩quality%，把压缩后的数据存放到baos中
			ByteArrayInputStream isBm1 = new ByteArrayInputStream(
					baos.toByteArray());
			bitmap = BitmapFactory.decodeStream(isBm1, null, null);
			// Each decoded JPEG is saved again as JPEG at full quality, and that file's size is checked.
			saveImg(bitmap,newPath,false);
		}
		// Returns the last decoded bitmap; newPath holds its full-quality encoding until the
		// caller saves over it.
		return bitmap;
	}

	/**
	 * 保存图片
	 * 
	 * @param b
	 * @param newPath
	 *            new image path
	 * @param clear
	 *            是否需要清除bitmap对象
	 * @return String
	 * @throws Exception
	 */
	public static String saveImg(Bitmap b, String newPath, boolean clear)
			throws Exception {
		File mediaFile = new File(newPath);
		// If the file already exists, createNewFile returns false; FileOutputStream then truncates
		// it, so old content is replaced.
		mediaFile.createNewFile();
		FileOutputStream fos = new FileOutputStream(mediaFile);
		b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		fos.flush();
		fos.close();

		// With clear set, the bitmap is recycled and must not be used by the caller afterwards.
		if (clear) {
			b.recycle();
			System.gc();
		}

		return mediaFile.getPath();

	}

	// 获取文件指定文件的大小
	public static int getFileSize(String path) {
		FileInputStream fis = null;
		int size = 0;
		try {
			fis = new FileInputStream(path);
			// On a FileInputStream, available() reports the remaining bytes, which is used here as
			// the file length. A missing or unreadable file gives 0.
			size = fis.available();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return size;
	}

	// 获得图片的大小
	public static int getBitmapSize(Bitmap bitmap) {
		// Same calculation as the pre-API-12 branch of getBitmapsize, returned as an int.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

}
