package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Thumbnails of image and video files, cut to width x height, made on a worker thread. Each one
 * is kept as a JPEG in the cache folder under the file's name, so it is made only once, and its
 * bytes in memory until clearCache. Every load hands out a new bitmap, which its user frees.
 */
public class ImageLoader {
	/** Called on the worker thread. */
	public interface LoadCallback {
		/** path is the file passed to load, thumbPath the cached thumbnail. */
		void onLoaded(String path, String thumbPath, Bitmap bitmap, Object tag);

		void onFailed(String path, Object tag);
	}

	private static final ExecutorService WORKER = Executors.newFixedThreadPool(2, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageLoader");
			t.setDaemon(true);
			return t;
		}
	});
	private final int width;
	private final int height;
	private final LruCache<String, byte[]> memory = new LruCache<String, byte[]>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, byte[] value) {
			return value.length;
		}
	};
	private final List<Future<?>> jobs = new ArrayList<>();

	public ImageLoader(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void load(final String path, final String cacheDir, final Object tag, final LoadCallback callback) {
		Runnable job = new Runnable() {
			@Override
			public void run() {
				File thumb = new File(cacheDir, new File(path).getName());
				byte[] data = memory.get(path);
				if (data == null) {
					data = thumb.exists() ? readFile(thumb) : makeThumbnail(path, thumb);
					if (data != null) {
						memory.put(path, data);
					}
				}
				Bitmap b = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				if (b != null) {
					callback.onLoaded(path, thumb.getAbsolutePath(), b, tag);
				} else {
					callback.onFailed(path, tag);
				}
			}
		};
		synchronized (jobs) {
			for (Iterator<Future<?>> it = jobs.iterator(); it.hasNext(); ) {
				if (it.next().isDone()) {
					it.remove();
				}
			}
			jobs.add(WORKER.submit(job));
		}
	}

	/** BitmapFactory.decodeFile, with the stream closed here. */
	static Bitmap decode(String path, BitmapFactory.Options o) {
		try (FileInputStream in = new FileInputStream(path)) {
			return BitmapFactory.decodeStream(in, null, o);
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] readFile(File file) {
		try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
			byte[] data = new byte[(int) f.length()];
			f.readFully(data);
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	/** The JPEG bytes of a new thumbnail, also written to thumb; null if the file gives no picture. */
	private byte[] makeThumbnail(String path, File thumb) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		decode(path, o);
		Bitmap source = null;
		if (o.outWidth > 0 && o.outHeight > 0) {
			o.inSampleSize = Math.max(1, Math.min(o.outWidth / width, o.outHeight / height));
			o.inJustDecodeBounds = false;
			source = decode(path, o);
		} else {
			MediaMetadataRetriever r = new MediaMetadataRetriever();
			try {
				r.setDataSource(path);
				source = r.getFrameAtTime();
			} catch (Exception e) {
				ViewUtils.log("no video frame: " + path);
			} finally {
				try {
					r.release();
				} catch (Exception ignored) {
				}
			}
		}
		if (source == null) {
			return null;
		}
		Bitmap b = ThumbnailUtils.extractThumbnail(source, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 85, bytes);
		b.recycle();
		thumb.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(thumb)) {
			bytes.writeTo(out);
		} catch (Exception e) {
			ViewUtils.logError("save thumbnail error:" + e, e);
		}
		return bytes.toByteArray();
	}

	/** Drops the loads that have not reported yet. */
	public void cancelAll() {
		synchronized (jobs) {
			for (Future<?> f : jobs) {
				f.cancel(true);
			}
			jobs.clear();
		}
	}

	/** Forgets the thumbnails held in memory; the files stay. */
	public void clearCache() {
		memory.evictAll();
	}
}
