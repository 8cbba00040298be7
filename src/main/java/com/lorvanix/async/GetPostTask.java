/*
 * Fetches one post by id in the background while a non-cancelable spinner dialog is shown, then
 * opens PostDetailsActivity with the post or shows an error toast. The post id must be the first
 * execute argument. onPreExecute creates the dialog and onPostExecute dismisses it before acting
 * on the result.
 */
package com.lorvanix.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lorvanix.R;
import com.lorvanix.activity.PostDetailsActivity;
import com.lorvanix.model.Post;
import com.lorvanix.util.WebUtil;
import com.lorvanix.util.WebUtil.RequestResult;

/**
 * This task is responsible for retrieving a single post and opening its details.
 */
public class GetPostTask extends AsyncTask<String, Void, RequestResult<Post>> {
	private ProgressDialog myProgressDialog;
	private Context myContext;

	public GetPostTask(Context context) {
		myContext = context;
	}

	@Override
	protected void onPreExecute() {
		myProgressDialog = new ProgressDialog(myContext);
		myProgressDialog.setCancelable(false);
		myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		myProgressDialog.setMessage(myContext.getString(R.string.loading));
		myProgressDialog.show();
	}

	@Override
	protected RequestResult<Post> doInBackground(String... params) {
		if (params.length > 0) {
			String postId = params[0];
			return WebUtil.getSinglePostRequest(postId);
		} else {
			// A missing id is wrapped in the result instead of being thrown on the background
			// thread.
			return new RequestResult<Post>(new IllegalArgumentException("No postId was given to obtain post!"));
		}
	}

	@Override
	protected void onPostExecute(RequestResult<Post> result) {
		if (myProgressDialog != null) {
			myProgressDialog.dismiss();
		}
		// Start activity after retrieval, if successful.
		if (result.resultOk()) {
			Intent intent = new Intent(myContext, PostDetailsActivity.class);
			// The post is flagged nearby "1" before being put into the intent extra, so the
			// details screen receives it with that flag.
			result.getResult().setNearby("1");
			intent.putExtra("post", result.getResult());
			myContext.startActivity(intent);
		} else {
			Toast.makeText(myContext, R.string.news_post_retrieving_error_toast, Toast.LENGTH_LONG).show();
		}
	}
}
