package com.lorvanix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lorvanix.R;
import com.lorvanix.util.ImageUtils;

/**
 * Shows the photo of a chat message, from the URL in the "url" extra, over the whole screen. A tap
 * closes it.
 */
public class ChatActivityBigImage extends BaseLorvanixActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_big_image);

        ImageView bigImageView = (ImageView) findViewById(R.id.bigImageView);
        ImageUtils.getImageAsync(getIntent().getStringExtra("url"), bigImageView);

        bigImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
