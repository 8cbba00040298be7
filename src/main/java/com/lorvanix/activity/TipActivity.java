/*
 * Launches a tip screen pinned to a given view and lays the tip out over it. The static launchers
 * measure the target view: its size including margins, and its on-screen location. They pack
 * these, with the text, side and offsets, into Intent extras and start this activity for a result.
 * onCreate reads the extras back, shows one arrow strip at the target's left edge with the
 * target's width, and sets the tip block's top margin. When the tip goes above the target, its own
 * height is needed, so that margin is set again in a one-shot global layout listener once the
 * block has been measured.
 */
package com.lorvanix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvanix.R;
import com.lorvanix.util.ImageUtils;

public class TipActivity extends BaseLorvanixActivity {

    /**
     * POSITION_TOP puts the tip above the target and shows the bottom arrow strip; POSITION_BOTTOM
     * puts it below and shows the top arrow strip.
     */
    public enum TipPositions {
        POSITION_TOP,
        POSITION_BOTTOM
    }

    /**
     * Keys for the extras written by the launchers and read back in onCreate; both sides must use
     * these same constants for the values to arrive.
     */
    public static final String TIP_GENERAL_POSITION_PARAM = "TIP_GENERAL_POSITION_PARAM";
    public static final String TIP_POSITION_LEFT_PARAM = "TIP_POSITION_LEFT_PARAM";
    public static final String TIP_POSITION_TOP_PARAM = "TIP_POSITION_TOP_PARAM";
    public static final String TIP_HEIGHT_VIEW_PARAM = "TIP_HEIGHT_VIEW_PARAM";
    public static final String TIP_WIDTH_VIEW_PARAM = "TIP_WIDTH_VIEW_PARAM";
    public static final String TIP_FULL_SCREEN_PARAM = "TIP_FULL_SCREEN_PARAM";
    public static final String TIP_TEXT_PARAM = "TIP_TEXT_PARAM";
    public static final String TIP_MARGIN_RIGHT_LEFT_PARAM = "TIP_MARGIN_RIGHT_LEFT_PARAM";
    public static final String TIP_ADD_OFFSET_TO_VIEW_FROM_TOP_BOTTOM_PARAM = "TIP_ADD_OFFSET_TO_VIEW_FROM_TOP_BOTTOM_PARAM";

    /**
     * Used when the Intent carries no position extra.
     */
    private TipPositions position = TipPositions.POSITION_BOTTOM;

    /**
	 * Shows a tip positioned relative to the given view.
	 * 
	 * @param marginRightLeftForDirection - left and right margin of the tip in px
	 * @param offsetToViewFromTopBottomInPx -  <br> <b>for bottom position:</b> offset from TOP of the target view
	 * 							<br><b>for top position:</b> offset from bottom 
	 * @param widthOfSelectionView - if > 0, will be used as the width of the direction image, 
	 * 			if 0 - view.getMeasuredWidth() plus horizontal margins will be used
	 */
	public static void showTip(Activity context, int requestCode,
			View tipBasedOnView, TipPositions position,
			int offsetToViewFromTopBottomInPx, int marginRightLeftForDirection,
			int widthOfSelectionView, String tipText) {
		
		// The cast requires the target's layout params to be MarginLayoutParams; any other type
		// throws ClassCastException here.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tipBasedOnView.getLayoutParams();
		// Measured sizes are 0 until the view has been laid out, so this must run after layout;
		// e.g. measured 40 px with 8 px top and bottom margins gives 56.
		int heightOfSelectionView = tipBasedOnView.getMeasuredHeight() + params.topMargin + params.bottomMargin;
		if(widthOfSelectionView > 0) {
			// if widthOfSelectionView > 0 - take it
		} else {
			// A zero or negative width falls back to the measured width plus horizontal margins,
			// e.g. 100 + 10 + 10 = 120.
			widthOfSelectionView = tipBasedOnView.getMeasuredWidth() + params.leftMargin + params.rightMargin;
		}
	    
		final int[] location = new int[2];
		// Screen coordinates include the status bar area; onCreate subtracts the status bar height
		// only when placing a tip above the target.
		tipBasedOnView.getLocationOnScreen(location);
	    
		Intent tipIntent = new Intent(tipBasedOnView.getContext(), TipActivity.class);
		tipIntent.putExtra(TIP_GENERAL_POSITION_PARAM, position);
		tipIntent.putExtra(TIP_POSITION_LEFT_PARAM, location[0]);
		tipIntent.putExtra(TIP_POSITION_TOP_PARAM, location[1]);
		tipIntent.putExtra(TIP_HEIGHT_VIEW_PARAM, heightOfSelectionView);
	    tipIntent.putExtra(TIP_WIDTH_VIEW_PARAM, widthOfSelectionView);
	    // The launchers always pass false, so onCreate never sets FLAG_FULLSCREEN for them and
	    // does subtract the status bar height in the above-the-target case.
	    tipIntent.putExtra(TIP_FULL_SCREEN_PARAM, false);
	    tipIntent.putExtra(TIP_MARGIN_RIGHT_LEFT_PARAM, marginRightLeftForDirection);
	    tipIntent.putExtra(TIP_ADD_OFFSET_TO_VIEW_FROM_TOP_BOTTOM_PARAM, offsetToViewFromTopBottomInPx);
	    tipIntent.putExtra(TIP_TEXT_PARAM, tipText);
	    
	    // The caller's onActivityResult receives this requestCode, with RESULT_OK only when the
	    // tip was tapped.
	    context.startActivityForResult(tipIntent, requestCode);
	}
	
	/**
	 * Shows a tip positioned relative to the given view, using the view's own width.
	 * 
	 * @param marginRightLeftForDirection - left and right margin of the tip in px
	 * @param offsetToViewFromTopBottomInPx -  <br> for bottom position: offset from TOP of the target view;
	 * 										<br> for top position: offset from bottom
	 */
	public static void showTip(Activity context, int requestCode, View tipBasedOnView, TipPositions position,
			int offsetToViewFromTopBottomInPx, int marginRightLeftForDirection, String tipText) {
		// A width of 0 makes the main launcher use the target's measured width plus its horizontal
		// margins.
		TipActivity.showTip(context, requestCode, tipBasedOnView, position, offsetToViewFromTopBottomInPx,
				marginRightLeftForDirection, 0, tipText);
	}
	
	/**
	 * Calculating width of selection view based on width request increase ( x times )
	 * @param widthRequestIncrease - how much times increase the width
	 * */
	public static void showTipMultiplyWidth (Activity context, int requestCode, View tipBasedOnView, 
			TipPositions position, int offsetToViewFromTopBottomInPx,
			int marginRightLeftForDirection, String tipText, double widthRequestIncrease) {

		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tipBasedOnView.getLayoutParams();
		final int heightOfSelectionView = tipBasedOnView.getMeasuredHeight() + params.topMargin + params.bottomMargin;
	    // Unlike showTip, margins are not added to either size here; e.g. width 100 with increase
	    // 1.5 gives 150.
	    final int widthOfSelectionView = (int)(tipBasedOnView.getMeasuredWidth() * widthRequestIncrease);
	    
	    // get 1/2 of the diff between increased and original width
	    final int halfWidthIncrease = widthOfSelectionView / 2 - tipBasedOnView.getMeasuredWidth() / 2;
	    
		final int[] location = new int[2];
		tipBasedOnView.getLocationOnScreen(location);
	    
		Intent tipIntent = new Intent(tipBasedOnView.getContext(), TipActivity.class);
		tipIntent.putExtra(TIP_GENERAL_POSITION_PARAM, position);
		// Shifts the strip left by half the extra width so it stays centred on the target: 150 / 2
		// - 100 / 2 = 25, so a view at x 200 gives left 175.
		tipIntent.putExtra(TIP_POSITION_LEFT_PARAM, location[0] - halfWidthIncrease);
		tipIntent.putExtra(TIP_POSITION_TOP_PARAM, location[1]);
		tipIntent.putExtra(TIP_HEIGHT_VIEW_PARAM, heightOfSelectionView);
	    tipIntent.putExtra(TIP_WIDTH_VIEW_PARAM, widthOfSelectionView);
	    tipIntent.putExtra(TIP_FULL_SCREEN_PARAM, false);
	    tipIntent.putExtra(TIP_MARGIN_RIGHT_LEFT_PARAM, marginRightLeftForDirection);
	    tipIntent.putExtra(TIP_ADD_OFFSET_TO_VIEW_FROM_TOP_BOTTOM_PARAM, offsetToViewFromTopBottomInPx);
	    tipIntent.putExtra(TIP_TEXT_PARAM, tipText);
	    
	    context.startActivityForResult(tipIntent, requestCode);
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before the findViewById calls below, which would otherwise return
		// null.
		setContentView(R.layout.activity_tip);
		
		// result is OK if tip is clicked - 
		// otherwise RESULT is CANCELED
		
		setResult(RESULT_CANCELED);
		
		final LinearLayout tipTextLayout = (LinearLayout) this.findViewById(R.id.tipView);
		final TextView tipTextView = (TextView) this.findViewById(R.id.tipTextView);
		final LinearLayout topDirectionImage = (LinearLayout) this.findViewById(R.id.topDirectionImage);
		final LinearLayout bottomDirectionImage = (LinearLayout) this.findViewById(R.id.bottomDirectionImage);

		View phantomLayout = this.findViewById(R.id.tipContentLayout);
		// Tapping the content layout is the only path here that sets RESULT_OK before finishing.
		phantomLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				TipActivity.this.finish();
			}
		});
		
		// Without a text extra the tip shows an empty string.
		if(getIntent().hasExtra(TIP_TEXT_PARAM)) {
			tipTextView.setText(getIntent().getStringExtra(TIP_TEXT_PARAM));
		} else {
			tipTextView.setText("");
		}

		final int top = getIntent().getIntExtra(TIP_POSITION_TOP_PARAM, 0);
		final int left = getIntent().getIntExtra(TIP_POSITION_LEFT_PARAM, 0);
		// Without a width extra the arrow strip falls back to the tip_direction_width dimension;
		// top, left, offset and margin fall back to 0.
		final int widthView = getIntent().getIntExtra(TIP_WIDTH_VIEW_PARAM,
				getResources().getDimensionPixelSize(R.dimen.tip_direction_width));
		final int offsetToViewTopBottom = getIntent().getIntExtra(TIP_ADD_OFFSET_TO_VIEW_FROM_TOP_BOTTOM_PARAM, 0);
		final int marginRightLeftForDirection = getIntent().getIntExtra(TIP_MARGIN_RIGHT_LEFT_PARAM, 0);
		final boolean fullScreen = getIntent().getBooleanExtra(TIP_FULL_SCREEN_PARAM, false);
		
		// Full screen hides the status bar, which is why its height is then not subtracted when
		// placing a tip above.
		if(fullScreen) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);			
		}
		
		if(getIntent().hasExtra(TIP_GENERAL_POSITION_PARAM)) {
			// Replaces the POSITION_BOTTOM default only when the extra exists.
			position = (TipPositions) getIntent().getSerializableExtra(TIP_GENERAL_POSITION_PARAM);
		}

		// Stays 0 for POSITION_TOP, so the tip sits at the top until the layout listener replaces
		// its margin.
		int topOfTopLayout = 0;

		// direction image size and horizontal position
		LinearLayout.LayoutParams llParamsWidthHeightForDirection = new LinearLayout.LayoutParams(widthView, 
	    		getResources().getDimensionPixelSize(R.dimen.tip_direction_height));
		// The strip's left margin equals the target's screen x, and its width is the width passed
		// in.
		llParamsWidthHeightForDirection.setMargins(left, 0, 0, 0);
		
		if(position == TipPositions.POSITION_TOP) {
			
			// show bottom direction image
			bottomDirectionImage.setLayoutParams(llParamsWidthHeightForDirection);
			bottomDirectionImage.setVisibility(View.VISIBLE);
			
			// value of this param depends on layout measure
			final ViewTreeObserver vto = tipTextLayout.getViewTreeObserver();
			// The tip block's measured height is only known after a layout pass, so its top margin
			// is computed in this listener.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					
					ViewTreeObserver vto = tipTextLayout.getViewTreeObserver();
					// The listener removes itself first because setting new layout params below
					// triggers another layout, which would otherwise run it again;
					// removeOnGlobalLayoutListener exists only from API 16, and older versions use
					// the deprecated name.
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						vto.removeOnGlobalLayoutListener(this);
					} else {
						vto.removeGlobalOnLayoutListener(this);
					}
					
					// Subtracts the tip's own height so it ends near the target's top; e.g. top
					// 800, tip height 200, status bar 50 and offset 20 give 800 - 200 - 50 + 20 =
					// 570.
					final int topOfTopLayout = top - tipTextLayout.getMeasuredHeight()
									- (fullScreen ? 0 : ImageUtils.getStatusBarHeight(TipActivity.this))
							+ offsetToViewTopBottom;

					LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				    		LinearLayout.LayoutParams.WRAP_CONTENT);
					llParams.setMargins(marginRightLeftForDirection, topOfTopLayout, marginRightLeftForDirection, 0);
					tipTextLayout.setLayoutParams(llParams);
				}
			});

		} else if (position == TipPositions.POSITION_BOTTOM){
			
			// show top direction image
			topDirectionImage.setLayoutParams(llParamsWidthHeightForDirection);
			topDirectionImage.setVisibility(View.VISIBLE);

			// E.g. target top 300 with offset 20 gives a top margin of 280.
			topOfTopLayout = top - offsetToViewTopBottom;

		}

		// Applied for both sides; for POSITION_TOP this is the provisional zero-margin placement
		// that the listener later replaces.
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
	    		LinearLayout.LayoutParams.WRAP_CONTENT);
		llParams.setMargins(marginRightLeftForDirection, topOfTopLayout, marginRightLeftForDirection, 0);
		tipTextLayout.setLayoutParams(llParams);
		
	}
	
}
