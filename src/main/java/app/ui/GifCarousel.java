/*
 * Shows a swipeable set of animated GIFs, one per file path, in a ViewPager that fills this
 * layout. setGifs stores the path list and a clamped start index, and the adapter reads that list
 * to size the pager and build one GifView per page. Each GifView decodes its file on a background
 * thread and draws a pulsing red ring until the Movie is ready. After that it loops the animation
 * scaled to fit, and detaching a page drops its decoded Movie.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import app.util.ViewUtils;

public class GifCarousel extends FrameLayout {
	private ArrayList<String> paths;
	private Context context;
	/**
	 * -1 means no page is selected, as when the list is null or empty.
	 */
	private int currentIndex = -1;
	
	private class GifView extends View {
		private Movie movie;
		private Paint paint;
		/**
		 * 0 means no frame has been drawn yet; the time of the first drawn frame becomes the start
		 * of the loop.
		 */
		private long startTime = 0;
		private boolean loading = false;
		private boolean detached = false;
		private float maxRadius = ViewUtils.dpToPx(10f);
		private float minRadius = maxRadius / 2f;
		private float radius = minRadius;
		private float radiusStep = 0.5f;
		/**
		 * The radius offset moves by 0.5 px per frame between minRadius and just above maxRadius,
		 * and invalidate keeps frames coming until the Movie arrives. If maxRadius is 20 px,
		 * minRadius is 10 and the drawn radius, minRadius + radius, swings from 20 to about 30.5.
		 */
		private void drawLoading(Canvas canvas) {
			if (radius > maxRadius) {
				radiusStep = -0.5f;
			} else if (radius <= minRadius) {
				radiusStep = 0.5f;
			}
			radius += radiusStep;
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			paint.setColor(Color.RED);
			canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, minRadius + radius, paint);
			invalidate();
		}
		public GifView(Context context, final String path) {
			super(context);
			setLayerType(LAYER_TYPE_SOFTWARE, null);
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			if (movie == null && !loading) {
				Thread thread = new Thread(){
					@Override
					public void run(){
						// The decode runs off the UI thread. If the view was detached in the
						// meantime the result is dropped; otherwise postInvalidate schedules a
						// redraw from this thread.
						movie = Movie.decodeFile(path);
						if (!detached) {
							postInvalidate();
						} else {
							movie = null;
						}
					}
				};
				thread.start();
			}
		}
		
		@Override
		public void draw(Canvas canvas) {
			if (movie != null) {
				// The smaller of the two ratios makes the whole frame fit: a 200 x 200 GIF in a
				// 400 x 300 view gives 2 and 1.5, so 1.5 is used.
				float scale = (float)getWidth() / movie.width();
				float heightScale = (float) getHeight() / movie.height();
				if (!(scale < heightScale)) {
					scale = heightScale;
				}
				canvas.save();
				// The canvas is scaled about the centre, and the frame is drawn at the unscaled
				// centred offset, here (100, 50), so it stays centred after scaling.
				canvas.scale(scale, scale, getWidth()/2, getHeight()/2);
				long now = SystemClock.uptimeMillis();
				int relTime;
				if (startTime == 0) {
					startTime = now;
				}
				int duration = movie.duration();
				// A duration of 0, as for a single-frame image, would make the modulo below divide
				// by zero, so a 1 s loop is used instead.
				if (duration == 0) {
					duration = 1000;
				}
				// The elapsed time since the first frame is wrapped into one loop; the invalidate
				// below then keeps asking for the next frame.
				relTime = (int) ((now - startTime) % duration);
				movie.setTime(relTime);
				movie.draw(canvas, (getWidth() - movie.width()) / 2, (getHeight() - movie.height()) / 2);
				canvas.restore();
				invalidate();
			} else {
				drawLoading(canvas);
			}
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			detached = false;
			ViewUtils.log("on attache to window");
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			ViewUtils.log("on detached from window");
			// The flag tells a decode that is still running to discard its result.
			detached = true;
			movie = null;
		}
	}

	private class GifPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			if (paths == null) {
				return 0;
			} else {
				return paths.size();
			}
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			// Each page object is the GifView itself, so identity matches a view to its page.
			return v == o;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A new GifView, with a new decode, is made each time the pager instantiates this
			// position.
			GifView v = new GifView(context, paths.get(position));
			container.addView(v);
			return v;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
	
	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
			ViewUtils.log("on page scroll state changed:"+state);
		}
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPix) {
		}
		@Override
		public void onPageSelected(int position) {
			ViewUtils.log("on page selected:"+position);
		}
	};
	private GifPagerAdapter adapter;
	private ViewPager pager;
	
	public GifCarousel(Context context) {
		super(context);
		this.context = context;
		pager = new ViewPager(this.context);
		pager.setLayoutParams(ViewUtils.createLayoutParams(-1, -1, Gravity.FILL));
		pager.addOnPageChangeListener(pageListener);
		adapter = new GifPagerAdapter();
		pager.setAdapter(adapter);
		addView(pager);
	}
	
	/**
	 * set gifs.
	 * @param paths the path list of gifs
	 * @param current the index of current gif
	 */
	public void setGifs(ArrayList<String> paths, int current) {
		this.paths = paths;
		// With three paths, current 5 becomes 2 and -3 becomes 0. An empty list gives size - 1 =
		// -1, so the index ends as -1 and no page is selected.
		this.currentIndex = current;
		if (paths == null) {
			this.currentIndex = -1;
		} else if (current < 0) {
			this.currentIndex = 0;
		} else if (current > paths.size() - 1){
			this.currentIndex = paths.size() - 1;
		}
		// The adapter is notified before setCurrentItem so the pager knows the new page count when
		// it moves.
		adapter.notifyDataSetChanged();

		if (this.currentIndex != -1) {
			pager.setCurrentItem(this.currentIndex);
		}
		ViewUtils.log("set gifs size:"+(paths == null ? 0 : paths.size()));
	}
}
