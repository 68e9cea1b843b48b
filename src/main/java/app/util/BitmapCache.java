package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.FileOutputStream;
import java.util.Map;

/**
 * Bitmaps decoded from files at about the size they are shown, kept by path until released;
 * and saving a bitmap to a file within a byte budget.
 */
public class BitmapCache {
	private final String name;
	private final LruCache<String, Bitmap> cache;

	/** Holds up to {@code megabytes} MB of decoded bitmaps; the name tags its log lines. */
	public BitmapCache(int megabytes, String name) {
		this.name = name;
		this.cache = new LruCache<String, Bitmap>(megabytes * 1024 * 1024) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	/** The file's bitmap, scaled down by a power of two to no less than w x h; null if unreadable. */
	public Bitmap loadBitmap(String path, int w, int h) {
		Bitmap b = cache.get(path);
		if (b != null && !b.isRecycled()) {
			return b;
		}
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		ImageLoader.decode(path, o);
		o.inSampleSize = 1;
		while (o.outWidth / (o.inSampleSize * 2) >= w && o.outHeight / (o.inSampleSize * 2) >= h) {
			o.inSampleSize *= 2;
		}
		o.inJustDecodeBounds = false;
		b = ImageLoader.decode(path, o);
		if (b == null) {
			ViewUtils.log(name + ": cannot decode " + path);
			return null;
		}
		cache.put(path, b);
		return b;
	}

	/** Drops the bitmap from the cache and frees it. */
	public void release(Bitmap bitmap) {
		for (Map.Entry<String, Bitmap> e : cache.snapshot().entrySet()) {
			if (e.getValue() == bitmap) {
				cache.remove(e.getKey());
			}
		}
		bitmap.recycle();
	}

	/** Writes the bitmap as PNG, scaled down first if it takes more than maxBytes in memory. */
	public static void saveBitmap(Bitmap bitmap, int maxBytes, String path) {
		Bitmap b = bitmap;
		double scale = Math.sqrt((double) maxBytes / bitmap.getByteCount());
		if (scale < 1) {
			b = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
					Math.max(1, (int) (bitmap.getHeight() * scale)), true);
		}
		try (FileOutputStream out = new FileOutputStream(path)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			ViewUtils.logError("save bitmap error:" + e, e);
		}
		if (b != bitmap) {
			b.recycle();
		}
	}
}
