/*
 * Shows a four-page guide in a full-screen dialog, with a row of four dots marking the current
 * page. Every page is built from the same item layout and gets its own text, asset image and arrow
 * buttons. onCreate saves the Activity that is used to inflate pages and open assets, and
 * onCreateView finds the pager and the dots. onViewCreated then attaches the dot listener and the
 * adapter, which builds pages on demand. Each page's decoded bitmap is cached in a field and
 * recycled in onDestroyView, and the last page's over button dismisses the dialog.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import eddy.browser.lionpro.R;
import app.util.ViewUtils;

public class GuideDialogFragment extends SafeDialogFragment {
    private ViewPager viewPager;
    private View pointOne, pointTwo,pointThree,pointFour;
    private Activity activity;
    private FrameLayout rootLayout;
    /**
     * One cached bitmap per page; null means it is not decoded yet or was released in
     * onDestroyView.
     */
    private Bitmap firstGuideBitmap,secondGuideBitmap,thirdGuideBitmap,fourthGuideBitmap;

    private class GuidePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Fixed at four pages; instantiateItem has a branch for positions 0 to 3 only.
            return 4;
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v == o;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            View view = null;
            if(position == 0){
            	view = createFirstPage();
            }else if(position == 1){
            	view = createSecondPage();
            }else if(position == 2){
            	view = createThirdPage();
            }else if(position == 3){
            	view = createFourthPage();
            }
            collection.addView(view);
            return view;
        }
    }

    private View createFirstPage(){
    	FrameLayout firstLayout = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.layout_guide_use_item, null);
        ImageView imageView = firstLayout.findViewById(R.id.guide_image);
        TextView textView = firstLayout.findViewById(R.id.guide_text);
        ImageView left_arrow = firstLayout.findViewById(R.id.guide_arrow_left);
        ImageView right_arrow = firstLayout.findViewById(R.id.guide_arrow_right);
        // The first page has no previous page, so its left arrow is hidden, and both the page and
        // the right arrow move to page 1.
        left_arrow.setVisibility(View.GONE);
        View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(1, true);
			}
		};
		firstLayout.setOnClickListener(listener);
		right_arrow.setOnClickListener(listener);
		textView.setText(R.string.str_guide_use_one);
		// The image is decoded from assets only when it is not cached. A failure to open or decode
		// is swallowed, and decodeStream returns null for data it cannot decode; either way the
		// image view is left as inflated.
		if(firstGuideBitmap == null){
		try (InputStream in = activity.getAssets().open("picture/guide_novice_1.png")) {
			firstGuideBitmap = BitmapFactory.decodeStream(in);
		} catch (Exception e) {

		}
		if(firstGuideBitmap != null && !firstGuideBitmap.isRecycled()){
			// The image is sized to the shorter screen side and keeps the bitmap's aspect ratio.
			// On a 1080 x 1920 screen, a 720 x 480 image gets width 1080 and height 1080 / 1.5 =
			// 720.
			int[] screen = ViewUtils.getScreenSize(activity);
			float min = screen[0] < screen[1]? screen[0] : screen[1];
			float height = min / ((float)firstGuideBitmap.getWidth() / firstGuideBitmap.getHeight());
			// The params object is changed in place before the page is added to the pager, so the
			// new size applies when the page is laid out.
			ViewGroup.LayoutParams params = imageView.getLayoutParams();
			params.width = (int) min;
			params.height = (int) height;
			imageView.setImageBitmap(firstGuideBitmap);
		}
		}
    	return firstLayout;
    }
    
    private View createSecondPage(){
    	FrameLayout secondlayout = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.layout_guide_use_item, null);
        ImageView imageView = secondlayout.findViewById(R.id.guide_image);
        TextView textView = secondlayout.findViewById(R.id.guide_text);
        ImageView left_arrow = secondlayout.findViewById(R.id.guide_arrow_left);
        ImageView right_arrow = secondlayout.findViewById(R.id.guide_arrow_right);
        View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The page root and the right arrow share this listener, so any tap other than the
				// left arrow moves forward to page 2.
				if(v == left_arrow){
					viewPager.setCurrentItem(0, true);
				}else{
					viewPager.setCurrentItem(2, true);
				}
			}
		};
		left_arrow.setOnClickListener(listener);
		secondlayout.setOnClickListener(listener);
		right_arrow.setOnClickListener(listener);
		textView.setText(R.string.str_guide_use_two);
		if(secondGuideBitmap == null){
		try (InputStream in = activity.getAssets().open("picture/guide_novice_2.png")) {
			secondGuideBitmap = BitmapFactory.decodeStream(in);
		} catch (Exception e) {

		}
		if(secondGuideBitmap != null && !secondGuideBitmap.isRecycled()){
			int[] screen = ViewUtils.getScreenSize(activity);
			float min = screen[0] < screen[1]? screen[0] : screen[1];
			float height = min / ((float)secondGuideBitmap.getWidth() / secondGuideBitmap.getHeight());
			ViewGroup.LayoutParams params = imageView.getLayoutParams();
			params.width = (int) min;
			params.height = (int) height;
			imageView.setImageBitmap(secondGuideBitmap);
		}
		}
    	return secondlayout;
    }
    
    private View createThirdPage(){
    	FrameLayout thirdLayout = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.layout_guide_use_item, null);
        ImageView imageView = thirdLayout.findViewById(R.id.guide_image);
        TextView textView = thirdLayout.findViewById(R.id.guide_text);
        ImageView left_arrow = thirdLayout.findViewById(R.id.guide_arrow_left);
        ImageView right_arrow = thirdLayout.findViewById(R.id.guide_arrow_right);
        View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same pattern as the second page: the left arrow goes back to page 1, and
				// anything else goes forward to page 3.
				if(v == left_arrow){
					viewPager.setCurrentItem(1, true);
				}else{
					viewPager.setCurrentItem(3, true);
				}
			}
		};
		thirdLayout.setOnClickListener(listener);
		left_arrow.setOnClickListener(listener);
		right_arrow.setOnClickListener(listener);
		textView.setText(R.string.str_guide_use_three);
		if(thirdGuideBitmap == null){
		try (InputStream in = activity.getAssets().open("picture/guide_novice_3.png")) {
			thirdGuideBitmap = BitmapFactory.decodeStream(in);
		} catch (Exception e) {

		}
		if(thirdGuideBitmap != null && !thirdGuideBitmap.isRecycled()){
			int[] screen = ViewUtils.getScreenSize(activity);
			float min = screen[0] < screen[1]? screen[0] : screen[1];
			float height = min / ((float)thirdGuideBitmap.getWidth() / thirdGuideBitmap.getHeight());
			ViewGroup.LayoutParams params = imageView.getLayoutParams();
			params.width = (int) min;
			params.height = (int) height;
			imageView.setImageBitmap(thirdGuideBitmap);
		}
		}
    	return thirdLayout;
    }
    
    private View createFourthPage(){
    	FrameLayout fourthLayout = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.layout_guide_use_item, null);
        ImageView imageView = fourthLayout.findViewById(R.id.guide_image);
        TextView textView = fourthLayout.findViewById(R.id.guide_text);
        ImageView left_arrow = fourthLayout.findViewById(R.id.guide_arrow_left);
        ImageView right_arrow = fourthLayout.findViewById(R.id.guide_arrow_right);
        TextView over = fourthLayout.findViewById(R.id.guide_over);
        over.setVisibility(View.VISIBLE);
        // On the last page the right arrow is hidden and the over button is shown instead. The
        // page root gets no listener, so tapping it does nothing.
        right_arrow.setVisibility(View.GONE);
        
        View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The over button closes the dialog; the only other view with this listener, the
				// left arrow, goes back to page 2.
				if(v == over){
					dismiss();
				}else{
					viewPager.setCurrentItem(2, true);
				}
			}
		};
		over.setOnClickListener(listener);
		left_arrow.setOnClickListener(listener);
		textView.setText(R.string.str_guide_use_not_youtube);
		if(fourthGuideBitmap == null){
		try (InputStream in = activity.getAssets().open("picture/guide_novice_4.png")) {
			fourthGuideBitmap = BitmapFactory.decodeStream(in);
		} catch (Exception e) {

		}
		if(fourthGuideBitmap != null && !fourthGuideBitmap.isRecycled()){
			ViewUtils.getScreenSize(activity);
			// These casts need the image and text to sit in a LinearLayout in the item layout.
			// Instead of the screen-width sizing used on the other pages, the last page shows a 49
			// dp square image 200 dp from the top, with 60 dp side margins on the text.
			LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) imageView.getLayoutParams();
			params.width = ViewUtils.dpToPx(49.0f);
			params.height = ViewUtils.dpToPx(49.0f);
			params.setMargins(0, ViewUtils.dpToPx(200.0f), 0, 0);
			imageView.setLayoutParams(params);
			imageView.setImageBitmap(fourthGuideBitmap);
			LinearLayout.LayoutParams textparams = (android.widget.LinearLayout.LayoutParams) textView.getLayoutParams();
			textparams.setMargins(ViewUtils.dpToPx(60.0f), 0, ViewUtils.dpToPx(60.0f), 0);
			textView.setLayoutParams(textparams);
		}
		}
    	return fourthLayout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = (FrameLayout) inflater.inflate(R.layout.layout_guide_use,null);
        // The pager and the dots are looked up here so they exist before onViewCreated attaches
        // the adapter and pageListener.
        viewPager = rootLayout.findViewById(R.id.viewpager);
        pointOne = rootLayout.findViewById(R.id.guide_point_one);
        pointTwo = rootLayout.findViewById(R.id.guide_point_two);
        pointThree = rootLayout.findViewById(R.id.guide_point_three);
        pointFour = rootLayout.findViewById(R.id.guide_point_Four);
        return  rootLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each cached bitmap is recycled and its field set to null, so a later view creation
        // decodes it again instead of reusing a recycled bitmap.
        if(firstGuideBitmap != null && !firstGuideBitmap.isRecycled()){
        	firstGuideBitmap.recycle();
        	firstGuideBitmap = null;
        }
        if(secondGuideBitmap != null && !secondGuideBitmap.isRecycled()){
        	secondGuideBitmap.recycle();
        	secondGuideBitmap = null;
        }
        if(thirdGuideBitmap != null && !thirdGuideBitmap.isRecycled()){
        	thirdGuideBitmap.recycle();
        	thirdGuideBitmap = null;
        }
        if(fourthGuideBitmap != null && !fourthGuideBitmap.isRecycled()){
        	fourthGuideBitmap.recycle();
        	fourthGuideBitmap = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every page builder reads activity, so it must be set here, before the adapter creates
        // pages in onViewCreated.
        activity = getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A limit of 4 covers all four pages, so once created they are kept alive instead of being
        // rebuilt as the user swipes.
        viewPager.setOffscreenPageLimit(4);
        viewPager.addOnPageChangeListener(pageListener);
        viewPager.setAdapter(new GuidePagerAdapter());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the window gets content, which is why the title is
        // removed here while the dialog is being created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Clearing the window background and decor padding, and then setting MATCH_PARENT size
        // with FILL gravity, lets the guide cover the whole screen.
        dialog.getWindow().setBackgroundDrawable(null);
        dialog.getWindow().getDecorView().setBackground(null);
        dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.getWindow().getAttributes().gravity = Gravity.FILL;
        return dialog;
    }



    private ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position){
        	// All dots are reset to gray and then the dot for the selected page is turned blue;
        	// position 3 and any higher value fall to the fourth dot.
        	pointOne.setBackgroundResource(R.drawable.gray_point);
        	pointTwo.setBackgroundResource(R.drawable.gray_point);
        	pointThree.setBackgroundResource(R.drawable.gray_point);
        	pointFour.setBackgroundResource(R.drawable.gray_point);
        	if(position == 0){
        		pointOne.setBackgroundResource(R.drawable.blue_point);
        	}else if(position == 1){
        		pointTwo.setBackgroundResource(R.drawable.blue_point);
        	}else if(position == 2){
        		pointThree.setBackgroundResource(R.drawable.blue_point);
        	}else{
        		pointFour.setBackgroundResource(R.drawable.blue_point);
        	}
        }
    };
}
