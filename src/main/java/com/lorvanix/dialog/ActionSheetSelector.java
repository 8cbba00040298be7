/*
 * Shows a bottom sheet of selectable entries, each with a checkmark when marked selected, over a
 * tinted backdrop with a separate cancel button. Callers set colors, an optional title view and
 * buttons before showing. Each attach to a window applies those settings and rebuilds the rows,
 * stretches the window to the display and slides the sheet in. dismiss and the back key both slide
 * it out, and the Dialog closes only when the container's animation ends. The tint and the cancel
 * button share one listener, so a tap on the tint is ignored while touch-outside cancelling is
 * off.
 */
package com.lorvanix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.lorvanix.R;

import java.util.ArrayList;
import java.util.List;

public class ActionSheetSelector extends Dialog {

    /**
     * Holds only the button rows and their separators; allButtonsContainer encloses it along with
     * the title and the cancel button.
     */
    public ViewGroup buttonsContainer;
    public ViewGroup allButtonsContainer;
    public View tintImageView;
    public ViewGroup dialogContainer;
    /**
     * -1 means unset and leaves the layout's color. As an ARGB int, -1 is opaque white, so that
     * color cannot be set through these fields.
     */
    private int backgroundColor = -1;
    /**
     * Sheet-wide text color for the cancel button and for rows that have no color of their own.
     */
    private int buttonTextColor = -1;
    private boolean cancelOnTouchOutside = true;
    private List<Button> buttons = new ArrayList<>();
    private Context context;
    private View titleView = null;
    /**
     * Any view other than the tint, here the cancel button, dismisses whatever the flag says.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() != tintImageView.getId()) {
                dismiss();
            } else {
                if (cancelOnTouchOutside) {
                    dismiss();
                }
            }
        }
    };

    public ActionSheetSelector(Context context) {
        super(context, R.style.ActionSheetDialogTheme);
        this.context = context;
    }

    /**
     * Same as the one-argument constructor, but with the background color preset.
     */
    public ActionSheetSelector(Context context, int backgroundColor) {
        super(context, R.style.ActionSheetDialogTheme);
        this.context = context;
        this.backgroundColor = backgroundColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.action_sheet_selector);
        tintImageView = findViewById(R.id.backgroundTint);
        tintImageView.setOnClickListener(cancelClickListener);
        dialogContainer = (ViewGroup) findViewById(R.id.dialogContainer);
        buttonsContainer = (ViewGroup) findViewById(R.id.buttonsContainer);
        allButtonsContainer = (ViewGroup) findViewById(R.id.allButtonsContainer);
        findViewById(R.id.negativeButton).setOnClickListener(cancelClickListener);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Colors are applied only on attach, so setting one while the sheet shows changes nothing
     * until it is shown again.
     */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getButtonTextColor() {
        return buttonTextColor;
    }

    public void setButtonTextColor(int buttonTextColor) {
        this.buttonTextColor = buttonTextColor;
    }

    /**
     * The selected flag only decides whether the checkmark shows; a click does not change it.
     */
    public void addButton(String caption, View.OnClickListener clickListener, boolean selected) {
        buttons.add(new Button(caption, clickListener, selected));
    }

    public void addButton(@StringRes int captionRes, View.OnClickListener clickListener, boolean selected) {
        buttons.add(new Button(getContext().getString(captionRes), clickListener, selected));
    }

    /**
     * A color given here overrides the sheet-wide button text color for this row only.
     */
    public void addButton(@StringRes int captionRes, View.OnClickListener clickListener, boolean selected, int buttonTextColor) {
        buttons.add(new Button(getContext().getString(captionRes), clickListener, selected, buttonTextColor));
    }

    /**
     * Only the last view passed is kept. It must not already have a parent other than this sheet,
     * since addView throws for a view that has one.
     */
    public void addTitleView(View view) {
        titleView = view;
    }

    /**
     * Applies the sheet settings, then rebuilds all rows on each attach; calling it before
     * onCreate would fail on null containers.
     */
    private void inflateButtons() {
        if (backgroundColor != -1) {
            allButtonsContainer.setBackgroundColor(backgroundColor);
        }

        if (buttonTextColor != -1) {
            // The cancel button's text is looked up inside allButtonsContainer, where it lives
            // alongside the rows.
            TextView negativeButtonText = (TextView) allButtonsContainer.findViewById(R.id.negativeButtonText);
            negativeButtonText.setTextColor(buttonTextColor);
        }

        if (titleView != null) {
            // Index 0 puts the title above everything else in allButtonsContainer. A sheet shown
            // again still holds the title of its last showing, so it is taken out first.
            allButtonsContainer.removeView(titleView);
            allButtonsContainer.addView(titleView, 0);
        }

        // Likewise the buttons and separators of the last showing.
        buttonsContainer.removeAllViews();
        // With no buttons the row container stays empty and only the title, if any, and the cancel
        // button show.
        if (!buttons.isEmpty()) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (int i = 0; i < buttons.size(); i++) {
                ViewGroup buttonRoot = (ViewGroup) inflater.inflate(R.layout.action_sheet_button, buttonsContainer, false);
                // Three buttons give top, middle and bottom shapes for indexes 0, 1 and 2; a lone
                // button keeps the row layout's own background.
                if (buttons.size() > 1) {
                    if (i == 0) {
                        buttonRoot.setBackgroundResource(R.drawable.action_sheet_top_button_shape);
                    } else if (i == buttons.size() - 1) {
                        buttonRoot.setBackgroundResource(R.drawable.action_sheet_bottom_button_shape);
                    } else {
                        buttonRoot.setBackgroundResource(R.drawable.action_sheet_middle_button_shape);
                    }
                }
                TextView buttonText = (TextView) buttonRoot.findViewById(R.id.buttonText);
                buttonText.setText(buttons.get(i).getCaption());
                // Precedence: the row's own color, then the sheet-wide color, then the layout
                // default. With a sheet color of red and one row set to blue, that row is blue and
                // the others and the cancel text are red.
                if (buttons.get(i).getButtonTextColor() != -1) {
                    buttonText.setTextColor(buttons.get(i).getButtonTextColor());
                } else if (buttonTextColor != -1) {
                    buttonText.setTextColor(buttonTextColor);
                }
                if (buttons.get(i).isSelected()) {
                    buttonRoot.findViewById(R.id.checkmarkImageView).setVisibility(View.VISIBLE);
                } else {
                    // GONE rather than INVISIBLE, so unselected rows give up the checkmark's
                    // space.
                    buttonRoot.findViewById(R.id.checkmarkImageView).setVisibility(View.GONE);
                }
                buttonRoot.setOnClickListener(buttons.get(i).getClickListener());

                buttonsContainer.addView(buttonRoot);
                addSeparator(i);

            }
        }
    }

    /**
     * Adds a 1-pixel full-width line after every row but the last, so n buttons get n - 1
     * separators.
     */
    private void addSeparator(int position) {
        View buttonSeparator = new View(getContext());
        buttonSeparator.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        buttonSeparator.setBackgroundResource(R.drawable.action_sheet_button_separator);

        if (position != buttons.size() - 1) {
            buttonsContainer.addView(buttonSeparator);
        }
    }

    @Override
    public void dismiss() {
        // Starts the slide-out; the actual close waits for the container animation's end.
        animateDialog(false);
    }

    @Override
    public void onAttachedToWindow() {
        // Settings and rows are applied before the slide-in starts, so the sheet enters fully
        // built.
        inflateButtons();
        super.onAttachedToWindow();
        patchDialogSize();
        animateDialog(true);
    }

    /**
     * Sizes the window to the whole display and clears the system dim, leaving the tint view to
     * darken the screen.
     */
    private void patchDialogSize() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        params.width = width;
        params.height = height;
        getWindow().setAttributes(params);

        Resources resources = getContext().getResources();
        // A result of 0 means the platform has no such dimension and the padding is left alone.
        // Otherwise half the bar's height is used: a 48-pixel bar gives 24 pixels.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            int bottomPadding = resources.getDimensionPixelSize(resourceId);
            dialogContainer.setPadding(0, 0, 0, bottomPadding / 2);
        }
    }

    @Override
    public void onBackPressed() {
        // Bypasses Dialog's default back handling, so back closes the sheet even after
        // setCancelable(false).
        animateDialog(false);
    }

    /**
     * fadeIn picks the in or out animation pair and the visibility both views take when their
     * animations end.
     */
    private void animateDialog(final boolean fadeIn) {
        final int visibility;

        Animation animTint;
        Animation animWindow;

        if (fadeIn) {
            visibility = View.VISIBLE;
            animTint = AnimationUtils.loadAnimation(context, R.anim.action_sheet_tint_fade_in);
            animWindow = AnimationUtils.loadAnimation(context, R.anim.action_sheet_slide_up);
        } else {
            visibility = View.INVISIBLE;
            animTint = AnimationUtils.loadAnimation(context, R.anim.action_sheet_tint_fade_out);
            animWindow = AnimationUtils.loadAnimation(context, R.anim.action_sheet_slide_down);
        }
        animTint.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tintImageView.setVisibility(visibility);
                tintImageView.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        animWindow.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dialogContainer.setVisibility(visibility);
                dialogContainer.clearAnimation();
                if (!fadeIn) {
                    // The qualified call reaches Dialog's own dismiss, since the override here
                    // would only restart the slide-out.
                    ActionSheetSelector.super.dismiss();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        tintImageView.startAnimation(animTint);
        // Both animations start at once; only the container's listener ends the dialog.
        dialogContainer.startAnimation(animWindow);

    }

    /**
     * Read each time the tint is tapped, so it may change while the sheet shows.
     */
    public void setCancelOnTouchOutside(boolean cancelOnTouchOutside) {
        this.cancelOnTouchOutside = cancelOnTouchOutside;
    }

    /**
     * One queued entry: caption, listener, checkmark state and an optional text color.
     */
    private class Button {

        private String caption;
        private View.OnClickListener clickListener;
        private boolean selected;
        /**
         * Stays -1 when the three-argument constructor is used, so the row falls back to the
         * sheet-wide color.
         */
        private int buttonTextColor = -1;

        public Button(@NonNull String caption, View.OnClickListener clickListener, boolean selected) {
            this.caption = caption;
            this.clickListener = clickListener;
            this.selected = selected;
        }

        public Button(@NonNull String caption, View.OnClickListener clickListener, boolean selected, int buttonTextColor) {
            this.caption = caption;
            this.clickListener = clickListener;
            this.selected = selected;
            this.buttonTextColor = buttonTextColor;
        }

        public String getCaption() {
            return caption;
        }

        public View.OnClickListener getClickListener() {
            return clickListener;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public int getButtonTextColor() {
            return buttonTextColor;
        }

        public void setButtonTextColor(int buttonTextColor) {
            this.buttonTextColor = buttonTextColor;
        }
    }
}
