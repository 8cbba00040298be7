/*
 * A search screen where the user types a query for GIFs and either returns it to the calling
 * activity or closes without a result. The editor's search action leads through performSearch,
 * which sets RESULT_OK with the typed text only when NetworkUtil reports connectivity. A text
 * watcher shows the clear button while the field holds text. The cancel label, the parent layout
 * and the back key all finish without setting a result. onResume and onPause report to
 * LorvanixApplication as a pair.
 */
package com.lorvanix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvanix.LorvanixApplication;
import com.lorvanix.R;
import com.lorvanix.service.GetNotificationsIntentService;
import com.lorvanix.util.Helper;
import com.lorvanix.util.NetworkUtil;

public class SearchGifActivity extends Activity
{
    private EditText searchEditText;
    private ImageView removeImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_gif);

        // init views
        searchEditText = (EditText) findViewById(R.id.searchEditText);
        // Only the IME search action is handled here; any other action returns false so the
        // default editor behaviour still runs.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    // Text that is blank after trimming, such as "   ", does not search; focus
                    // just returns to the field.
                    if (!TextUtils.isEmpty(searchEditText.getText().toString().trim()))
                    {
                        performSearch();
                    }
                    else
                    {
                        searchEditText.requestFocus();
                    }
                    // Returning true consumes the search action in both branches, so the
                    // keyboard's default handling does not run.
                    return true;
                }

                return false;
            }
        });

        removeImageView = (ImageView) findViewById(R.id.removeImageView);
        removeImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing the text fires afterTextChanged below, which hides this button again.
                searchEditText.setText("");
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable e)
            {
                // INVISIBLE rather than GONE keeps the button's space in the layout, so the field
                // does not shift as text comes and goes.
                if(e.length() > 0)
                {
                    removeImageView.setVisibility(View.VISIBLE);
                }
                else
                {
                    removeImageView.setVisibility(View.INVISIBLE);
                }
            }
        });

        // init click listeners
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Helper.hideKeyboard(SearchGifActivity.this, searchEditText.getWindowToken());
                finish();

                Helper.showActivityAnimation(SearchGifActivity.this);
            }
        };

        // Cancel and a tap on the surrounding layout share one listener; neither sets a result, so
        // the caller receives the Activity default of RESULT_CANCELED.
        findViewById(R.id.cancelTextView).setOnClickListener(listener);
        findViewById(R.id.parent).setOnClickListener(listener);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Focus and the keyboard are requested on every resume, not only on first creation.
        searchEditText.requestFocus();
        Helper.showKeyboard(this);

        GetNotificationsIntentService.startServiceIfNeeded(this);

        // Pairs with activityPaused in onPause, so each resume is matched by one pause call.
        LorvanixApplication.get(this).activityResumed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        LorvanixApplication.get(this).activityPaused();
    }

    private void performSearch()
    {
        // Without connectivity nothing happens: the screen stays open and no result is set.
        if (NetworkUtil.checkInternetConnectivity(this))
        {
            Intent i = new Intent();
            // The untrimmed text is returned, so surrounding spaces reach the caller.
            i.putExtra("text", searchEditText.getText().toString());
            setResult(RESULT_OK, i);
            Helper.hideKeyboard(this, searchEditText.getWindowToken());
            finish();

            Helper.showActivityAnimation(this);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back finishes without setResult, the same as cancel.
        finish();
        Helper.showActivityAnimation(this);
    }
}
