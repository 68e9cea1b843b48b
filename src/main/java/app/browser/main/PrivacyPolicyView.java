/*
 * Shows the privacy policy as a full page inside a SlidingFlipper: a 45dp header with a back
 * button and centered title, a divider, and a scroll view whose only child is a text view filled
 * from the bundled asset common/Privacy.txt. The back button and the flipper's own back handling
 * both end in onBackPressed, which pops this page from the navigator.
 */
package app.browser.main;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garralia.lionpro.toys.CommonBackButton;

import eddy.browser.lionpro.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import lion.CLActivity;

import app.ui.SlidingFlipper;
import app.util.ActionCallback;
import app.util.ViewFactory;
import app.util.ViewUtils;

/**
 * 
 * Privacy policy view
 */
public class PrivacyPolicyView extends LinearLayout implements SlidingFlipper.FlipperPage
{
    private CLActivity activity;
    /**
     * The flipper holding this page; onBackPressed asks it to pop this view.
     */
    private SlidingFlipper navigator;
    
    public PrivacyPolicyView(CLActivity activity, SlidingFlipper navigator)
    {
        super(activity);
        this.activity = activity;
        this.navigator = navigator;
        
        setOrientation(VERTICAL);
        
        // header
        FrameLayout header = ViewFactory.createFrameLayout(activity, ViewUtils.linearParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(45)),
                0, null);
        this.addView(header);
        {
            // back button
            CommonBackButton backButton = new CommonBackButton(activity, new ActionCallback()
            {
                @Override
                public void onAction()
                {
                    // Going through onBackPressed keeps the button and the flipper's back handling
                    // on one path.
                    PrivacyPolicyView.this.onBackPressed();
                }
            });
            header.addView(backButton, ViewUtils.frameParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        }
        
        // title
        TextView title = ViewFactory.createTextView(activity, ViewUtils.frameParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER),
                activity.getResources().getText(R.string.Privacy_Policy).toString(), 0xffd0d0d0, 18, null);
        header.addView(title);
        
        // Height is 2 raw pixels, not converted from dp.
        View verticalSeparator = ViewFactory.createDivider(activity, ViewUtils.linearParams(LayoutParams.MATCH_PARENT, 2), android.graphics.Color.DKGRAY);
        addView(verticalSeparator);
        
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setLayoutParams(ViewUtils.matchParentParams());
        // Fill-viewport lets the text view stretch to the scroll view's full height when the
        // policy is short.
        scrollView.setFillViewport(true);
        addView(scrollView);
        
        LinearLayout container = ViewFactory.createLinearLayout(activity, ViewUtils.gravityParamsWithMargins(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0, 0, 0, 0),LinearLayout.VERTICAL, null);
        container.setGravity(Gravity.CENTER);
        
        // The asset is read synchronously during construction; if reading fails the text view
        // receives null.
        String string = readPrivacyText("common/Privacy.txt");
        
        TextView textView = ViewFactory.createTextView(activity, ViewUtils.linearParamsWithMargins(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, 0, 0, 0, 0), string, Color.WHITE, 18, null);
        scrollView.addView(textView);
    }
    
    /**
     * Lines keep their breaks, so the file's paragraphs stay. Any failure returns null instead of
     * partial text.
     */
    private String readPrivacyText(String path)
    {
        try (InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open(path)))
        {
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            String result = "";
            while((line = bufReader.readLine()) != null)
            {
                // Each line is rejoined with a newline, so the result ends with one even if the
                // file's last line did not; an empty file yields an empty string.
                result += line + "\n";
            }
            return result;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return null;
    }

    @Override
    public void onBackPressed()
    {
        // Close view.
        navigator.popView(this);
    }
    
    /**
     * The page holds no state to save or restore, so these flipper lifecycle hooks are empty.
     */
    @Override
    public void onResumed()
    {
    }
    
    @Override
    public void onPaused()
    {
    }
    
    @Override
    public void onRemoved()
    {
    }
}
