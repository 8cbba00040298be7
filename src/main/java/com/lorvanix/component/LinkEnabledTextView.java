package com.lorvanix.component;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TextView that turns the hashtags of its text into clickable spans of the span colour. A click
 * hands the hashtag, with its '#', to the TextLinkClickListener.
 */
public class LinkEnabledTextView extends TextView {

    /**
     * The same tag rule as the composer's: '#' followed by word characters.
     */
    private static final Pattern HASHTAG_PATTERN = Pattern.compile("#\\w+");

    private int spanColor;
    private TextLinkClickListener onTextLinkClickListener;

    public LinkEnabledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Read when the spans are drawn, so it may be set before or after gatherLinksForText.
     */
    public void setSpanColor(int spanColor) {
        this.spanColor = spanColor;
    }

    public void setOnTextLinkClickListener(TextLinkClickListener onTextLinkClickListener) {
        this.onTextLinkClickListener = onTextLinkClickListener;
    }

    /**
     * Shows the text with a clickable span over each hashtag. A null text shows nothing.
     */
    public void gatherLinksForText(String text) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        Matcher matcher = HASHTAG_PATTERN.matcher(spannable);
        while (matcher.find()) {
            spannable.setSpan(new HashtagSpan(matcher.group()), matcher.start(), matcher.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(spannable);
        // Without a movement method the spans never receive the taps.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    private class HashtagSpan extends ClickableSpan {

        private final String hashtag;

        HashtagSpan(String hashtag) {
            this.hashtag = hashtag;
        }

        @Override
        public void onClick(View widget) {
            if (onTextLinkClickListener != null) {
                onTextLinkClickListener.onTextLinkClick(widget, hashtag);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(spanColor);
        }
    }
}
