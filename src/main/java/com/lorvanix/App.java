package com.lorvanix;

import android.content.Context;

import com.lorvanix.model.MyPost;
import com.lorvanix.model.Post;

/**
 * Process-wide singleton holding the application context and the few values screens hand to each
 * other. Nothing here is persisted, so every value is lost when the process dies.
 */
public class App {

    private static App instance;

    private Context context;

    private Post lastViewedPost;

    private MyPost wrotePost;

    private Boolean lastPostTypeCity;

    private App() {
    }

    public static synchronized App getInstance() {
        if (instance == null) {
            instance = new App();
        }
        return instance;
    }

    /**
     * Keeps the application context, so calling it again from an activity is harmless.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Null until init has run; LorvanixApplication.onCreate runs it before anything else.
     */
    public static Context getContext() {
        return getInstance().context;
    }

    public Post getLastViewedPost() {
        return lastViewedPost;
    }

    public void setLastViewedPost(Post lastViewedPost) {
        this.lastViewedPost = lastViewedPost;
    }

    /**
     * The draft WriteActivity builds and WriteMapActivity publishes.
     */
    public MyPost getWrotePost() {
        return wrotePost;
    }

    public void setWrotePost(MyPost wrotePost) {
        this.wrotePost = wrotePost;
    }

    /**
     * One-shot tab choice for the home feed: true for the city tab, false for the school tab, null
     * for none. The reader sets it back to null.
     */
    public Boolean getLastPostTypeCity() {
        return lastPostTypeCity;
    }

    public void setLastPostTypeCity(Boolean lastPostTypeCity) {
        this.lastPostTypeCity = lastPostTypeCity;
    }
}
