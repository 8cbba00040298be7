/*
 * Shows a bottom sheet of caller-added buttons over a tinted backdrop, with a separate cancel
 * button below them. Callers queue captions and listeners with addButton before showing. onCreate
 * looks up the views, and each attach to a window turns the queue into rows, stretches the window
 * to the display and slides the sheet in. Both dismiss and the back key run the slide-out
 * animation, and the real Dialog dismissal happens only when the container's animation ends. The
 * tint and the cancel button share one listener, so a tap on the tint can be ignored while
 * touch-outside cancelling is off.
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

public class ActionSheet extends Dialog {

    /**
     * Holds one queued caption and its listener until the rows are built; nothing changes it after
     * construction.
     */
    private class Button {

        private String caption;
        private View.OnClickListener clickListener;

        public Button(@NonNull String caption, View.OnClickListener clickListener) {
            this.caption = caption;
            this.clickListener = clickListener;
        }

        public String getCaption() {
            return caption;
        }

        public View.OnClickListener getClickListener() {
            return clickListener;
        }
    }

    /**
     * Kept in the order added, and that order decides each row's shape; duplicates are allowed and
     * each becomes its own row.
     */
    private List<Button> buttons = new ArrayList<>();

    /**
     * These three views are null until onCreate has run, so nothing that touches them may be
     * called before the dialog is created.
     */
    public ViewGroup buttonsContainer;
    public View tintImageView;
    public ViewGroup dialogContainer;
    /**
     * Read only for taps on the tint, and read at click time, so changing it while the sheet shows
     * takes effect at once; the cancel button always dismisses.
     */
    private boolean cancelOnTouchOutside = true;

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Any view whose id differs from the tint's, here the cancel button, dismisses without
            // checking the flag.
            if (v.getId() != tintImageView.getId()) {
                dismiss();
            } else {
                if (cancelOnTouchOutside) {
                    dismiss();
                }
            }
        }
    };

    /**
     * Kept for loading the animations in animateDialog.
     */
    private Context context;

    public ActionSheet(Context context) {
        super(context, R.style.ActionSheetDialogTheme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.action_sheet);
        tintImageView = findViewById(R.id.backgroundTint);
        tintImageView.setOnClickListener(cancelClickListener);
        dialogContainer = (ViewGroup)findViewById(R.id.dialogContainer);
        buttonsContainer = (ViewGroup)findViewById(R.id.buttonsContainer);
        // The cancel button shares the tint's listener and goes down the always-dismiss branch.
        findViewById(R.id.negativeButton).setOnClickListener(cancelClickListener);
    }

    /**
     * Rows are built only on attach, so a button added while the sheet shows appears only the next
     * time it is shown.
     */
    public void addButton(String caption, View.OnClickListener clickListener) {
        buttons.add(new Button(caption, clickListener));
    }

    /**
     * The string is resolved now, not when the rows are built.
     */
    public void addButton(@StringRes int captionRes, View.OnClickListener clickListener) {
        buttons.add(new Button(getContext().getString(captionRes), clickListener));
    }

    /**
     * Builds one row per queued button in order, with a separator between neighbouring rows.
     */
    private void inflateButtons() {
        // A sheet shown again still holds the buttons of its last showing.
        buttonsContainer.removeAllViews();
        // With no buttons the container stays empty and only the cancel button is left.
        if (!buttons.isEmpty()) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (int i = 0; i < buttons.size(); i++) {
                ViewGroup buttonRoot = (ViewGroup)inflater.inflate(R.layout.action_sheet_button, buttonsContainer, false);
                // With three buttons, index 0 gets the top shape, 2 the bottom and 1 the middle; a
                // single button gets no shape here and keeps the row layout's own background.
                if (buttons.size() > 1) {
                    if (i == 0) {
                        buttonRoot.setBackgroundResource(R.drawable.action_sheet_top_button_shape);
                    } else if (i == buttons.size() - 1) {
                        buttonRoot.setBackgroundResource(R.drawable.action_sheet_bottom_button_shape);
                    } else {
                        buttonRoot.setBackgroundResource(R.drawable.action_sheet_middle_button_shape);
                    }
                }
                ((TextView)buttonRoot.findViewById(R.id.buttonText)).setText(buttons.get(i).getCaption());
                buttonRoot.setOnClickListener(buttons.get(i).getClickListener());

                buttonsContainer.addView(buttonRoot);
                addSeparator(i);

            }
        }
    }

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
        // Does not close at once: the slide-out's end calls the Dialog's own dismiss. A second
        // call before then starts the slide-out again.
        animateDialog(false);
    }

    @Override
    public void onAttachedToWindow() {
        // Rows are rebuilt on each attach, before the slide-in starts, so the sheet moves in with
        // its buttons in place.
        inflateButtons();
        super.onAttachedToWindow();
        patchDialogSize();
        animateDialog(true);
    }

    /**
     * Stretches the window to the full display so the tint covers the screen, and lifts the sheet
     * above the navigation bar.
     */
    private void patchDialogSize() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();

        // With the system dim cleared, the tint view alone darkens what lies behind.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Copying first keeps the window's other attributes; only width and height change.
        params.copyFrom(getWindow().getAttributes());
        params.width = width;
        params.height = height;
        getWindow().setAttributes(params);

        Resources resources = getContext().getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimension, and the layout's
        // padding then stays. A 48-pixel bar gives 24 pixels of bottom padding.
        if (resourceId > 0) {
            int bottomPadding = resources.getDimensionPixelSize(resourceId);
            dialogContainer.setPadding(0, 0, 0, bottomPadding / 2);
        }
    }

    @Override
    public void onBackPressed() {
        // Skips the Dialog default, so back closes the sheet even after setCancelable(false).
        animateDialog(false);
    }

    /**
     * Runs the tint and container animations together, picking the in or out pair by fadeIn. The
     * container's end callback alone finishes a dismissal.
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
            // INVISIBLE, not GONE, so the views keep their space while the window is still up.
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
                    // Qualified super reaches Dialog's dismiss; a plain dismiss() here would start
                    // the slide-out again without end.
                    ActionSheet.super.dismiss();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        tintImageView.startAnimation(animTint);
        dialogContainer.startAnimation(animWindow);

    }

    public void setCancelOnTouchOutside(boolean cancelOnTouchOutside) {
        this.cancelOnTouchOutside = cancelOnTouchOutside;
    }

}
