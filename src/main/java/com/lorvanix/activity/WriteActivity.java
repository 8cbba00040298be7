/*
 * Builds a new post from a message typed over a background colour, a cropped photo or a GIF picked
 * from a Giphy search, plus an optional hashtags line. One MyPost is created in onCreate,
 * registered with App so it can be reached outside this activity, filled in as the user edits, and
 * unregistered in onDestroy. Adding a photo swaps the message length limits and disables the
 * colour picker, and hideImage restores both. Photo and GIF choices come back through
 * onActivityResult. The "next" button checks the lengths, snapshots the post body into thumbnail
 * files on a background task and then starts WriteMapActivity. When that activity returns
 * RESULT_OK, this one finishes with RESULT_OK too.
 */
package com.lorvanix.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.lorvanix.App;
import com.lorvanix.R;
import com.lorvanix.adapter.GifPageAdapter;
import com.lorvanix.component.SimpleTextWatcher;
import com.lorvanix.dialog.ActionSheet;
import com.lorvanix.fragment.GifPageFragment;
import com.lorvanix.model.GiphyGifInfo;
import com.lorvanix.model.GiphyResponse;
import com.lorvanix.model.MyPost;
import com.lorvanix.util.BitmapUtils;
import com.lorvanix.util.Helper;
import com.lorvanix.util.ImageFilePath;
import com.lorvanix.util.ImageUtils;
import com.lorvanix.util.LocationUtil;
import com.lorvanix.util.Log;
import com.lorvanix.util.NetworkUtil;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.Util;
import com.lorvanix.util.WebUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WriteActivity extends BaseLorvanixFragmentActivity {

    /**
     * Request code for WriteMapActivity. Only a RESULT_OK under this code makes onActivityResult
     * finish this activity.
     */
    private static final int REQUEST_CODE_POST = 2;
    public static String MY_TAG = "MY_TAG";
    /**
     * onActivityResult checks each request code in its own if rather than an else-if chain, so
     * these codes, 400 for the crop and 6709 must all differ.
     */
    public static final int REQUEST_CODE_TAKE_PHOTO = 3;
    public static final int REQUEST_CODE_SELECT_IMAGE = 4;
    public static final int REQUEST_CODE_SELECT_GIF = 5;

    /**
     * Text-only posts need 6 to 160 characters. With a photo the range is 0 to 100, so an image
     * post may carry no text at all.
     */
    public static final int ONLY_TEXT_MESSAGE_MAX_LIMIT = 160;
    public static final int ONLY_TEXT_MESSAGE_MIN_LIMIT = 6;
    public static final int IMAGE_TEXT_MESSAGE_MAX_LIMIT = 100;
    public static final int IMAGE_TEXT_MESSAGE_MIN_LIMIT = 0;

    /**
     * The file the camera writes into and the crop writes its output to. It is read again when the
     * crop result arrives, so it must survive between the two activity results.
     */
    private File tempTakePhotoFile;
    private EditText messageView;
    private ImageView imageViewColor;
    private View selectColorLayout;
    private ImageView postImage;
    /**
     * Created once in onCreate and shared through App.getInstance().setWrotePost until onDestroy
     * clears it. Every edit on this screen writes into this object.
     */
    private MyPost post;
    /**
     * Remembered by updateScreenColor so hideImage can restore the colour that was showing before
     * a photo replaced it.
     */
    private int lastUsedColor;

    private View hintTextView;
    private View gifPagerLayout;
    private ViewPager gifPager;
    private GifPageAdapter pagerAdapter;
    /**
     * Results of the latest GIF search. Page numbers from the pager index into it, in getGifUrl
     * and runNextActivity.
     */
    private List<GiphyGifInfo> gifList;

    private View title;

    /**
     * Source image for performCrop. It is the camera file's Uri after a photo is taken, or the
     * picked Uri after a gallery pick.
     */
    private Uri picUri;
    private Uri outUri;
    private final int REQUEST_CODE_CROP = 400;
    protected ImageView ivNext;
    /**
     * Shows how many characters are left, computed as messageMaxLimit minus the current text
     * length.
     */
    protected TextView tvCurrentTextLength;
    /**
     * Limits start at the text-only values. photoSelected switches them to the image values, and
     * hideImage back.
     */
    protected int messageMaxLimit = ONLY_TEXT_MESSAGE_MAX_LIMIT;
    protected int messageMinLimit = ONLY_TEXT_MESSAGE_MIN_LIMIT;
    /**
     * Set only by photoSelected and cleared by hideImage. It lets goNext accept an empty message
     * when a photo is attached.
     */
    protected boolean isImageAdded = false;
    /**
     * Toggles the palette and hides the keyboard. It is kept in a field because photoSelected
     * detaches it from the selectColor button and hideImage attaches it again.
     */
    View.OnClickListener selectColorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectColorLayout.getVisibility() == View.VISIBLE) {
                selectColorLayout.setVisibility(View.GONE);
            } else {
                selectColorLayout.setVisibility(View.VISIBLE);
            }
            Helper.hideKeyboard(messageView);
        }
    };

    // hashtags
    protected ImageView ivHashtagButton;
    protected EditText edHashtagsField;
    /**
     * False means the next growth of the hashtag text is an echo of the code's own setText, which
     * the watcher skips once.
     */
    protected boolean hashtagTextChange = true;
    /**
     * Text seen by the previous afterTextChanged call. Comparing lengths against it tells typing
     * apart from deleting.
     */
    protected String previousHashtagsText = "";
    protected boolean thereAreTags = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature has to be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_write);

        Log.error(MY_TAG, "onCreate");

        // Runs early so edHashtagsField exists before onResume and goNext use it.
        initHashTagsViews();

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The post has to exist before setupColor below, because updateScreenColor writes the
        // colour into it.
        post = new MyPost();
        App.getInstance().setWrotePost(post);

        // School zone mode with a selected school: decide whether the post goes to the city feed
        if (SharedPrefsUtils.isSchoolZone() && SharedPrefsUtils.getSchool() != null) {
            // This runs only when school-zone mode is on and a school is saved. Otherwise the
            // city-feed flag is left as MyPost sets it. The callbacks may fire after onCreate
            // returns, but they only touch the post.
            LocationUtil.isUserHasSchoolAndItIsInSchoolZone(new LocationUtil.CoordinatesInSchoolZoneInterface() {
                @Override
                public void coordinatesNotInSchoolZone(double distanceFromSchool) {
                    // user coordinates are not in school zone
                    post.setCityFeed(true);
                }

                @Override
                public void coordinatesInSchoolZone(double distanceFromSchool) {
                    // user coordinates are in school zone
                    post.setCityFeed(false);
                }

                @Override
                public void distanceCannotBeDetermined() {
                    // distance unknown, post to city feed
                    post.setCityFeed(true);
                }
            });
        }

        // The saved coordinates are stored on the post as strings. When none are saved, the post's
        // location fields stay unset.
        LatLng latLng = SharedPrefsUtils.getUserLatitudeLongitude();
        if (latLng != null) {
            post.setCurrentLat(String.valueOf(latLng.latitude));
            post.setCurrentLng(String.valueOf(latLng.longitude));
        }

        findViewById(R.id.selectColor).setOnClickListener(selectColorListener);
        ivNext = (ImageView) findViewById(R.id.next);
        ivNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNext();
            }
        });
        // The message starts empty, which is below the minimum of 6 characters, so "next" starts
        // dimmed. The text watcher raises it to full opacity once the minimum is reached.
        ivNext.setAlpha(0.5f);
        tvCurrentTextLength = (TextView) findViewById(R.id.tv_current_text_length);
        imageViewColor = (ImageView) findViewById(R.id.imageColor);
        postImage = (ImageView) findViewById(R.id.postImage);
        messageView = (EditText) findViewById(R.id.message);

        // Lines wrap instead of scrolling sideways. disableEnterButton strips typed newlines, so
        // wrapping is the only way text spans its up to 6 lines.
        messageView.setHorizontallyScrolling(false);
        disableEnterButton(messageView);
        messageView.setMaxLines(6);

        // Touching the field closes the palette and clears the hint. Returning false lets the
        // EditText still handle the touch for focus and cursor placement. selectColorLayout is
        // assigned at the end of onCreate, which is before any touch can arrive.
        messageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                selectColorLayout.setVisibility(View.GONE);
                messageView.setHint("");
                messageView.setCursorVisible(true);
                return false;
            }
        });

        // Losing focus puts back the hint that the touch listener cleared.
        messageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    messageView.setHint(R.string.whats_up);
                    messageView.setCursorVisible(true);
                }
                messageView.setCursorVisible(true);
            }
        });
        messageView.setCursorVisible(true);
        // On Done, focus moves to the title view so the message field gives it up, and the
        // keyboard is hidden.
        messageView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    title.requestFocus();
                    Helper.hideKeyboard(messageView);
                    handled = true;
                }
                return handled;
            }
        });

        gifPager = (ViewPager) findViewById(R.id.gifPager);
        // The adapter is built once and reused. Its count is set to 0 whenever no GIFs are shown.
        pagerAdapter = new GifPageAdapter(getSupportFragmentManager());
        gifPager.setAdapter(pagerAdapter);
        gifPagerLayout = findViewById(R.id.gifPagerLayout);
        gifPagerLayout.setVisibility(View.GONE);
        hintTextView = findViewById(R.id.hintTextView);

        title = findViewById(R.id.title);

        // Closing the GIF view brings back the character counter. It dims "next" again if the text
        // is below the current minimum, because a GIF no longer excuses short text.
        findViewById(R.id.closeGif).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvCurrentTextLength.setVisibility(View.VISIBLE);
                if (messageView.getText().length() < messageMinLimit) {
                    ivNext.setAlpha(0.5f);
                }

                selectColorLayout.setVisibility(View.GONE);
                hideGifView();
            }
        });
        findViewById(R.id.takePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColorLayout.setVisibility(View.GONE);
                selectPhotoDialog();
            }
        });

        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColorLayout.setVisibility(View.GONE);
                selectGif();
            }
        });

        // setupColor calls updateScreenColor, which needs imageViewColor, messageView and post,
        // all assigned above. It does not touch selectColorLayout, so calling it before that field
        // is assigned is fine.
        setupColor();

        selectColorLayout = findViewById(R.id.selectColorLayout);
        LinearLayout topColorsHolder = (LinearLayout) findViewById(R.id.topColorsHolder);
        LinearLayout bottomColorsHolder = (LinearLayout) findViewById(R.id.bottomColorsHolder);
        initColorsBar(topColorsHolder, bottomColorsHolder);
    }

    /**
     * Splits the saved colour strings into two rows. With 9 colours, size/2 is 4, so indices 0 to
     * 3 go to the top row and 4 to 8 to the bottom. Each string must be a format Color.parseColor
     * accepts, or it throws IllegalArgumentException.
     */
    private void initColorsBar(LinearLayout topColorsHolder, LinearLayout bottomColorsHolder) {
        ArrayList<String> listOfSelectableColors = SharedPrefsUtils.getSelectableColors();
        for (int i = 0; i < listOfSelectableColors.size(); i++) {
            // first half
            if (i < listOfSelectableColors.size() / 2) {
                addColorView(topColorsHolder, Color.parseColor(listOfSelectableColors.get(i)));
            } else { // second half
                addColorView(bottomColorsHolder, Color.parseColor(listOfSelectableColors.get(i)));
            }
        }
    }

    /**
     * Builds one swatch. Width 0 with weight 1 shares the row width equally among swatches, and
     * 1dp padding and margins keep a gap between them. The colour value doubles as the view id,
     * and a tap applies that colour through updateScreenColor.
     */
    private void addColorView(LinearLayout parent, final int color) {
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.WHITE);
        imageView.setBackgroundColor(color);
        int padding = (int) Util.convertDpToPixel(1, this);
        imageView.setPadding(padding, padding, padding, padding);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        params.setMargins(padding, padding, padding, padding);
        imageView.setLayoutParams(params);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateScreenColor(color);
            }
        });
        imageView.setId(color);
        parent.addView(imageView);
    }

    /**
     * Adds a watcher that keeps the remaining-character counter and the "next" opacity up to date,
     * and strips newlines.
     */
    private void disableEnterButton(final EditText editText) {
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                // Remaining count is max minus length. For example, 20 characters of text-only
                // input show 140. The value goes negative once the text is past the limit, and
                // goNext then refuses with the long-message dialog.
                tvCurrentTextLength.setText((messageMaxLimit - editText.getText().toString().length()) + "");

                if (editText.getText().toString().length() >= messageMinLimit) {
                    tvCurrentTextLength.setTextColor(getResources().getColor(R.color.white));
                    ivNext.setAlpha(1f);
                } else {
                    tvCurrentTextLength.setTextColor(getResources().getColor(R.color.gray));
                    ivNext.setAlpha(0.5f);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Newlines are removed walking from the end, so deleting one never shifts the
                // positions still to be checked. Editing s here fires the watcher again, but the
                // second pass finds no newline and changes nothing.
                if (s.toString().contains("\n")) {
                    for (int i = s.length(); i > 0; i--) {
                        if (s.subSequence(i - 1, i).toString().equals("\n")) {
                            s.replace(i - 1, i, "");
                        }
                    }
                }
            }
        });
        // Initial counter value, before any text is typed.
        tvCurrentTextLength.setText(messageMaxLimit + "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.error(MY_TAG, "onResume");
        // Coming back from WriteMapActivity, this restores the "next" button and hides the
        // progress spinner that goNext swapped in, and takes focus off both text fields.
        title.requestFocus();
        findViewById(R.id.next).setVisibility(View.VISIBLE);
        findViewById(R.id.progress).setVisibility(View.GONE);
        edHashtagsField.clearFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the post so it is no longer reachable through App once this screen is gone.
        App.getInstance().setWrotePost(null);
    }

    /**
     * Offers the camera or the gallery. Either path ends in performCrop and then photoSelected
     * through onActivityResult.
     */
    private void selectPhotoDialog() {
        final ActionSheet actionSheet = new ActionSheet(this);
        actionSheet.addButton(R.string.camera, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makePhoto();
                actionSheet.dismiss();
            }
        });
        actionSheet.addButton(R.string.select_photo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPhoto();
                actionSheet.dismiss();
            }
        });
        actionSheet.show();
    }

    /**
     * Checks run in order. No text, no photo and no GIF gives the empty dialog. Without a GIF,
     * text shorter than messageMinLimit gives the short dialog. Otherwise text longer than
     * messageMaxLimit gives the long dialog. For example, 3 characters of text only fails the
     * second check, while 0 characters with a photo passes because the minimum is then 0. A GIF
     * skips the minimum but not the maximum.
     */
    private void goNext() {
        String message = messageView.getText().toString();
        // If no picture is added and the message is empty: show Dialog "You have to write something, pick a pic or choose a gif first"
        // A shown GIF page, like a picture, needs no minimum text.
        boolean isGifChosen = pagerAdapter.getCurrentFragment() != null;
        if (!isImageAdded && !isGifChosen && message.length() == 0) {
            showNoMessageDialog();
        } else if (!isGifChosen && message.length() < messageMinLimit) {
            showShortMessageDialog();
        } else if (message.length() > messageMaxLimit) {
            showLongMessageDialog();
        } else {
            // The button is swapped for a spinner until onResume restores it, so the user cannot
            // press it again while thumbnails are being saved.
            findViewById(R.id.next).setVisibility(View.GONE);
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            post.setMessage(message);
            // The raw hashtag text is stored in the comma-separated form produced by
            // validateHashTags.
            post.setHashtags(validateHashTags(edHashtagsField.getText().toString()));

            // goNext runs from a click on the UI thread, so runOnUiThread runs this immediately
            // rather than deferring it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runNextActivity();
                }
            });
        }
    }

    private void showNoMessageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.lorvanix);
        builder.setMessage(R.string.no_post_message);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showShortMessageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.lorvanix);
        builder.setMessage(R.string.short_post_message);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showLongMessageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.lorvanix);
        String message = getString(R.string.long_post_message);
        // The {size} placeholder is filled with the limit in force, which is 100 with a photo and
        // 160 otherwise.
        message = message.replace("{size}", messageMaxLimit + "");
        builder.setMessage(message);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Starts the screen on a random colour from Util.getColorsArray. The array must not be empty,
     * since Random.nextInt(0) throws.
     */
    private void setupColor() {
        int[] colors = Util.getColorsArray(this);
        Random rand = new Random();
        int color = colors[rand.nextInt(colors.length)];
        updateScreenColor(color);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_POST && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
        if (requestCode == REQUEST_CODE_TAKE_PHOTO && resultCode == RESULT_OK) {
            // The camera wrote into tempTakePhotoFile, created in makePhoto. That file is both the
            // crop source and, through performCrop, the crop output.
            picUri = Uri.fromFile(tempTakePhotoFile);
            performCrop();
        }
        if (requestCode == REQUEST_CODE_SELECT_IMAGE && resultCode == RESULT_OK) {
            try {
                // A fresh file is made to receive the crop of the picked image. Any failure here,
                // such as null result data, shows a toast and no photo is added.
                tempTakePhotoFile = Util.getOutputMediaFile();
                picUri = data.getData();
                performCrop();
            } catch (Exception e) {
                Toast.makeText(this, R.string.file_not_found_error, Toast.LENGTH_LONG).show();
            }

        }


        // This result's extras are logged one per key with the value and its class name. The Uri
        // under "output" is then turned into a file path for photoSelected.
        if (requestCode == 6709 && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            for (String s : extras.keySet()) {
                Object o = extras.get(s);
                Log.info("matamata", String.format("%s %s (%s)", s, o.toString(), o.getClass().getName()));
            }
            photoSelected(ImageFilePath.getPath(this, (Uri) data.getExtras().getParcelable("output")));
        }
        if (requestCode == REQUEST_CODE_CROP && resultCode == RESULT_OK) {
            // The crop wrote its 512x512 result into tempTakePhotoFile.
            photoSelected(tempTakePhotoFile.getAbsolutePath());
        }
        // A GIF query came back from SearchGifActivity. The old GIF pages and any photo are
        // cleared before the new search starts. The counter is then hidden and "next" enabled,
        // because a GIF post needs no minimum text.
        if (requestCode == REQUEST_CODE_SELECT_GIF && resultCode == RESULT_OK) {
            Log.error("TAGTAG", "adasdasdas");
            tvCurrentTextLength.setVisibility(View.VISIBLE);
            if (messageView.getText().length() < messageMinLimit) {
                ivNext.setAlpha(0.5f);
            }
            selectColorLayout.setVisibility(View.GONE);
            hideGifView();
            String query = data.getStringExtra("text");
            hideImage();
            performGifSearch(query);
            tvCurrentTextLength.setVisibility(View.GONE);
            ivNext.setAlpha(1f);
        }
    }

    /**
     * Removes the photo from both the screen and the post.
     */
    private void hideImage() {
        postImage.setImageDrawable(null);
        post.setLocalImagePath(null);
        // Undoes photoSelected: the colour picker and the text-only limits come back.
        imageViewColor.setVisibility(View.VISIBLE);
        findViewById(R.id.selectColor).setOnClickListener(selectColorListener);
        isImageAdded = false;
        messageMaxLimit = ONLY_TEXT_MESSAGE_MAX_LIMIT;
        messageMinLimit = ONLY_TEXT_MESSAGE_MIN_LIMIT;
        // updateScreenColor also sets the post colour, which photoSelected had made transparent.
        updateScreenColor(lastUsedColor);
    }

    /**
     * Applies a colour to the preview, the message background and the post. It clears the post's
     * local image path, so a colour and a photo are never both on the post.
     */
    private void updateScreenColor(int color) {
        ColorDrawable imageDrawable = new ColorDrawable(color);
        imageViewColor.setImageDrawable(imageDrawable);
        messageView.setBackgroundColor(color);
        post.setColor(color);
        post.setLocalImagePath(null);
        lastUsedColor = color;
    }

    /**
     * The camera is told to write into a new temp file. The result intent's data is not used, only
     * that file.
     */
    private void makePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        tempTakePhotoFile = Util.getOutputMediaFile();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempTakePhotoFile));
        startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
    }

    /**
     * Opens a picker over external-storage images. The result's data Uri becomes the crop source.
     */
    private void selectPhoto() {
        tempTakePhotoFile = Util.getOutputMediaFile();
        Intent mIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(mIntent, REQUEST_CODE_SELECT_IMAGE);
    }

    /**
     * Turns the cropped file into the post background. It is resized through Util.resizeBitmap
     * with 640, darkened, saved as "imageMain", and the saved path is put on the post. The post
     * colour becomes transparent and any GIF is dropped through hideGifView, so a photo excludes
     * both a colour and a GIF.
     */
    private void photoSelected(final String bigFilePath) {
        imageViewColor.setVisibility(View.GONE);
        // The colour picker is disabled while a photo is the background. hideImage turns it back
        // on.
        findViewById(R.id.selectColor).setOnClickListener(null);
        findViewById(R.id.selectColor).setClickable(false);
        Bitmap bitmap = BitmapUtils.decodeFile(bigFilePath);
        Bitmap bitmapMain;
        bitmapMain = Util.resizeBitmap(bitmap, 640);
        bitmap.recycle();
        BitmapUtils.applyDarkLightFilterForBitmap(bitmapMain, 51);
        bitmapMain = BitmapUtils.setBrightness(bitmapMain, -20);
        String filePath = ImageUtils.saveBitmapToFile(bitmapMain, "imageMain");
        post.setLocalImagePath(filePath);
        post.setColor(Color.TRANSPARENT);
        hideGifView();
        messageView.setBackgroundColor(Color.TRANSPARENT);
        postImage.setImageBitmap(bitmapMain);
        // Switching to the image limits can make already-typed text count down from 100. For
        // example, 30 characters show 70.
        messageMaxLimit = IMAGE_TEXT_MESSAGE_MAX_LIMIT;
        messageMinLimit = IMAGE_TEXT_MESSAGE_MIN_LIMIT;
        tvCurrentTextLength.setTextColor(getResources().getColor(R.color.white));
        ivNext.setAlpha(1f);
        tvCurrentTextLength.setText((messageMaxLimit - messageView.getText().toString().length()) + "");
        // Picture is added, need to remove minimal message length
        isImageAdded = true;
        Log.info("filePath: " + filePath);
    }

    /**
     * Removes the GIF from the post together with any thumbnail paths, and empties the pager. The
     * message gets back the 6 lines it had before a search shrank it to 4.
     */
    private void hideGifView() {
        post.setGifUrl(null);
        post.setLocalThumbnail128Path(null);
        post.setLocalThumbnail100Path(null);
        gifPagerLayout.setVisibility(View.GONE);
        pagerAdapter.setCount(0);
        pagerAdapter.notifyDataSetChanged();
        messageView.setMaxLines(6);
    }

    /**
     * The query the user enters comes back as the "text" extra, handled under
     * REQUEST_CODE_SELECT_GIF in onActivityResult.
     */
    private void selectGif() {
        title.requestFocus();
        Intent intent = new Intent(this, SearchGifActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SELECT_GIF);
        Helper.showActivityAnimation(this);
    }

    /**
     * Without connectivity nothing happens. The pager stays hidden, because onActivityResult has
     * already called hideGifView.
     */
    private void performGifSearch(final String text) {
        if (NetworkUtil.checkInternetConnectivity(this)) {
            // Until tip 5 has been shown, the first touch on the pager hides the hint and removes
            // this listener, so it acts once.
            if (!SharedPrefsUtils.tip5IsShown()) {
                gifPager.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        hintTextView.setVisibility(View.INVISIBLE);
                        gifPager.setOnTouchListener(null);
                        return false;
                    }
                });
            }
            new AsyncTask<Void, Void, WebUtil.RequestResult<GiphyResponse>>() {
                @Override
                protected void onPreExecute() {
                    // The pager is shown empty while the request runs. Setting the adapter again
                    // makes it drop any pages it still held. The message shrinks to 4 lines to
                    // make room.
                    gifPagerLayout.setVisibility(View.VISIBLE);
                    pagerAdapter.setCount(0);
                    gifPager.setAdapter(pagerAdapter);
                    messageView.setMaxLines(4);
                }

                @Override
                protected WebUtil.RequestResult<GiphyResponse> doInBackground(Void... params) {
                    return WebUtil.giphySearchRequest(text, 0);
                }

                @Override
                protected void onPostExecute(WebUtil.RequestResult<GiphyResponse> response) {
                    // A failed request leaves the pager visible and empty. A successful one with
                    // no result also shows zero pages.
                    if (response.resultOk()) {
                        if (response.getResult() == null) {
                            pagerAdapter.setCount(0);
                            pagerAdapter.notifyDataSetChanged();
                        } else {
                            gifList = response.getResult().getData();

                            pagerAdapter.setCount(gifList.size());
                            // Setting the adapter again, rather than only notifying it, rebuilds
                            // the pages for the new count before jumping to the first one.
                            gifPager.setAdapter(pagerAdapter);
                            gifPager.setCurrentItem(0, false);

                            messageView.setMaxLines(4);
                        }
                        // The flag is stored before the hint is shown, so the hint appears after
                        // one successful search only.
                        if (!SharedPrefsUtils.tip5IsShown()) {
                            SharedPrefsUtils.setTip5IsShown(true);
                            hintTextView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Returns "" when gifList or any link in the chain to the URL is null. An index outside
     * gifList still throws, because only NullPointerException is caught.
     */
    public String getGifUrl(int position) {
        String url = "";
        try {
            url = gifList.get(position).getImages().getOriginal().getUrl();
        } catch (NullPointerException e) {
        }
        return url;
    }

    private void runNextActivity() {
        // When the GIF pager is showing, the post uses the current GIF page. Otherwise it
        // snapshots the post body, also when the search found no GIF.
        if (gifPagerLayout.getVisibility() == View.VISIBLE && pagerAdapter.getCurrentFragment() instanceof GifPageFragment) {
            Fragment fragment = pagerAdapter.getCurrentFragment();
            if (fragment instanceof GifPageFragment) {
                final GifPageFragment gifPageFragment = (GifPageFragment) fragment;
                // The page number indexes gifList, so gifList has to come from the same search
                // that built these pages.
                int pageNumber = gifPageFragment.getPageNumber();
                post.setGifUrl(gifList.get(pageNumber).getImages().getOriginal().getUrl());
                ImageView imageView = gifPageFragment.getImageView();
                // Both the GIF image alone and the container holding text and GIF are captured,
                // for separate thumbnail files.
                View view = findViewById(R.id.text_and_gif_container);
                saveBitmapsGifs(imageView, view);
            }
        } else {
            View view = findViewById(R.id.postBodyParent);
            saveBitmaps(view);
        }
    }

    /**
     * Snapshots the post body on the UI thread, then writes 128x128 and 100x100 thumbnails on a
     * background thread before opening WriteMapActivity.
     */
    private void saveBitmaps(final View parentView) {
        new AsyncTask<Void, Void, Void>() {
            private Bitmap bitmap;

            @Override
            protected void onPreExecute() {
                // The message field is hidden from the snapshot when the post has a photo or the
                // text is empty. onPostExecute makes it visible again.
                if ((post.getLocalImagePath() != null && !TextUtils.isEmpty(post.getLocalImagePath())) || TextUtils.isEmpty(messageView.getText())) {
                    messageView.setVisibility(View.GONE);
                }
                messageView.clearFocus();
                parentView.setDrawingCacheEnabled(true);
                parentView.buildDrawingCache(true);
                // The cache bitmap is copied so the snapshot survives the cache being turned off
                // on the next line.
                bitmap = Bitmap.createBitmap(parentView.getDrawingCache());
                parentView.setDrawingCacheEnabled(false);

            }

            @Override
            protected Void doInBackground(Void... params) {
                // Both thumbnails come from the one snapshot. The snapshot is recycled only after
                // the second resize has used it.
                Bitmap tempBitmap = Util.resizeBitmap(bitmap, 128, 128);
                String filepath = ImageUtils.saveBitmapToFile(tempBitmap, "thumbnail128");
                post.setLocalThumbnail128Path(filepath);
                tempBitmap.recycle();
                tempBitmap = Util.resizeBitmap(bitmap, 100, 100);
                filepath = ImageUtils.saveBitmapToFile(tempBitmap, "thumbnail100");
                post.setLocalThumbnail100Path(filepath);
                tempBitmap.recycle();
                bitmap.recycle();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The thumbnail paths are set on the post before this runs, so WriteMapActivity is
                // started only after the files exist.
                Intent intent = new Intent(WriteActivity.this, WriteMapActivity.class);
                startActivityForResult(intent, REQUEST_CODE_POST);
                messageView.setVisibility(View.VISIBLE);
            }
        }.execute();
    }

    /**
     * Same flow as saveBitmaps, but with two snapshots. The GIF image gives the "gifLarge" and
     * "gifSmall" files, each 100x100, and the text-and-GIF container gives the 128x128 and 100x100
     * thumbnails. The message field is not hidden here.
     */
    private void saveBitmapsGifs(final View gifImageView, final View postBodyView) {
        new AsyncTask<Void, Void, Void>() {
            private Bitmap gifBitmap, postBitmap;


            @Override
            protected void onPreExecute() {
                gifImageView.setDrawingCacheEnabled(true);
                gifImageView.buildDrawingCache(true);
                // Each drawing cache is copied before it is turned off, so both bitmaps stay
                // usable in doInBackground.
                gifBitmap = Bitmap.createBitmap(gifImageView.getDrawingCache());
                gifImageView.setDrawingCacheEnabled(false);


                postBodyView.setDrawingCacheEnabled(true);
                postBodyView.buildDrawingCache(true);
                postBitmap = Bitmap.createBitmap(postBodyView.getDrawingCache());
                postBodyView.setDrawingCacheEnabled(false);
            }

            @Override
            protected Void doInBackground(Void... params) {

                Bitmap tempBitmap = Util.resizeBitmap(postBitmap, 128, 128);
                String filepath = ImageUtils.saveBitmapToFile(tempBitmap, "thumbnail128");
                post.setLocalThumbnail128Path(filepath);
                tempBitmap.recycle();
                tempBitmap = Util.resizeBitmap(postBitmap, 100, 100);
                filepath = ImageUtils.saveBitmapToFile(tempBitmap, "thumbnail100");
                post.setLocalThumbnail100Path(filepath);
                tempBitmap.recycle();

                tempBitmap = Util.resizeBitmap(gifBitmap, 100, 100);
                filepath = ImageUtils.saveBitmapToFile(tempBitmap, "gifLarge");
                post.setLocalThumbnailGifLarge(filepath);
                tempBitmap.recycle();

                tempBitmap = Util.resizeBitmap(gifBitmap, 100, 100);
                filepath = ImageUtils.saveBitmapToFile(tempBitmap, "gifSmall");
                post.setLocalThumbnailGifSmall(filepath);
                tempBitmap.recycle();

                // The source snapshots are recycled only after all four resized copies have been
                // saved.
                gifBitmap.recycle();
                postBitmap.recycle();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Intent intent = new Intent(WriteActivity.this, WriteMapActivity.class);
                startActivityForResult(intent, REQUEST_CODE_POST);
            }
        }.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Wires the hashtags field so that each word typed gets a leading '#', with a button that
     * toggles the field's focus and keyboard.
     */
    protected void initHashTagsViews() {
        ivHashtagButton = (ImageView) findViewById(R.id.iv_hashtag_button);
        edHashtagsField = (EditText) findViewById(R.id.ed_hashtags_field);

        edHashtagsField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The icon shows selected while the field has focus, or while it holds more than a
                // bare "#".
                if (!hasFocus && edHashtagsField.getText().length() <= 1) {
                    ivHashtagButton.setImageResource(R.drawable.icon_hashtag_deselected);
                } else if (hasFocus) {
                    ivHashtagButton.setImageResource(R.drawable.icon_hashtag_selected);

                }
                // Focusing an empty field seeds "#" with the cursor after it. The flag is set to
                // false so the watcher treats the growth from this setText as an echo, skips it
                // and resets the flag. Leaving the field with only "#" in it empties it again.
                if (hasFocus && edHashtagsField.getText().length() == 0) {
                    edHashtagsField.setText("#");
                    edHashtagsField.setSelection(1);
                    hashtagTextChange = false;
                } else {
                    if (!hasFocus && edHashtagsField.getText().length() == 1) {
                        edHashtagsField.setText("");
                    }
                }
            }
        });

        ivHashtagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the field is focused, the button closes it and the keyboard, clearing a bare
                // "#" first. Otherwise it focuses the field and shows the keyboard, which also
                // fires the focus listener's "#" seeding.
                if (edHashtagsField.isFocused()) {
                    if (edHashtagsField.getText().length() <= 1) {
                        ivHashtagButton.setImageResource(R.drawable.icon_hashtag_selected);
                        edHashtagsField.setText("");
                    } else {
                        ivHashtagButton.setImageResource(R.drawable.icon_hashtag_selected);
                    }
                    edHashtagsField.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edHashtagsField.getWindowToken(), 0);

                } else {
                    edHashtagsField.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(edHashtagsField, InputMethodManager.SHOW_IMPLICIT);
                    ivHashtagButton.setImageResource(R.drawable.icon_hashtag_selected);
                }
            }
        });

        // Done works like a second press on the button: focus is dropped and the keyboard hidden.
        edHashtagsField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    edHashtagsField.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edHashtagsField.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        edHashtagsField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Acts only when the text grew compared with previousHashtagsText, so deletions never
                // add a '#'. When hashtagTextChange is false, the growth is treated as the
                // watcher's own setText echo: it is skipped once and the flag is reset.
                if (previousHashtagsText.length() < s.toString().length()) {
                    if (hashtagTextChange) {
                        // As examples, typing "a" into an empty field gives "#a". Typing a space
                        // after "#foo" gives "#foo #". Typing "b" straight after "#foo " gives
                        // "#foo #b". After each insert, setText is called with the flag set false,
                        // so the echo it causes is skipped.
                        if (s.length() == 1) {
                            if (s.charAt(s.length() - 1) != '#') {
                                hashtagTextChange = false;
                                s.insert(s.length() - 1, "#");
                                edHashtagsField.setText(s);
                                edHashtagsField.setSelection(s.length());
                            }
                        } else if (s.length() > 1) {
                            if (s.charAt(s.length() - 2) == ' ' && s.charAt(s.length() - 1) != '#') {
                                hashtagTextChange = false;
                                s.insert(s.length() - 1, "#");
                                edHashtagsField.setText(s);
                                edHashtagsField.setSelection(s.length());
                            } else if (s.charAt(s.length() - 1) == ' ') {
                                hashtagTextChange = false;
                                s.insert(s.length(), "#");
                                edHashtagsField.setText(s);
                                edHashtagsField.setSelection(s.length());
                            }
                        }
                    } else {
                        hashtagTextChange = true;
                    }
                    // previousHashtagsText is updated on every call, growth or not, so the next
                    // comparison is always against the latest text.
                    previousHashtagsText = edHashtagsField.getEditableText().toString();
                } else {
                    previousHashtagsText = edHashtagsField.getEditableText().toString();
                }
            }
        });
    }

    /**
     * Keeps only the runs of '#' followed by word characters and joins them with commas. For
     * example, "#fun #cats, #a-b" gives "#fun,#cats,#a". Empty input, or a bare "#", gives "".
     */
    protected String validateHashTags(String rawHashtags) {
        final Pattern p = Pattern.compile("#(\\w+)");
        final Matcher m = p.matcher(rawHashtags);
        String result = "";
        boolean needsSeparator = false;
        while (m.find()) {
            if (needsSeparator) {
                result += ",";
            }
            result += m.group();
            needsSeparator = true;
        }
        return result;
    }

    /**
     * Requests a square 512x512 crop of picUri written to tempTakePhotoFile, with the result
     * arriving under REQUEST_CODE_CROP. If no app handles the crop action, a toast is shown and no photo
     * is added.
     */
    private void performCrop() {
        // take care of exceptions
        try {
            // call the standard crop action intent (the user device may not
            // support it)
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            // indicate image type and Uri
            cropIntent.setDataAndType(picUri, "image/*");
            // set crop properties
            cropIntent.putExtra("crop", "true");
            // indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            // indicate output X and Y
            cropIntent.putExtra("outputX", 512);
            cropIntent.putExtra("outputY", 512);
            // scale, and write the result to a file instead of returning data
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("return-data", false);

            // retrieve the cropped image
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempTakePhotoFile));

            // The result comes back under REQUEST_CODE_CROP, and onActivityResult then passes
            // tempTakePhotoFile's path to photoSelected.
            startActivityForResult(cropIntent, REQUEST_CODE_CROP);
        }
        // respond to users whose devices do not support the crop action
        catch (ActivityNotFoundException anfe) {
            // display an error message
            String errorMessage = "This device doesn't support the crop action!";
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
