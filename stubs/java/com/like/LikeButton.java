// Stand-in for LikeButton: a star that shows the liked state; a tap toggles it and tells the OnLikeListener.
package com.like;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LikeButton extends ImageView {
    private boolean liked;
    private OnLikeListener listener;

    public LikeButton(Context context) {
        this(context, null);
    }

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setImageResource(android.R.drawable.btn_star_big_off);
        // A tap swaps the star with no burst animation, unlike LikeButton.
        setOnClickListener(v -> {
            setLiked(!liked);
            if (listener == null) return;
            if (liked) listener.liked(this);
            else listener.unLiked(this);
        });
    }

    public void setLiked(Boolean likeState) {
        liked = likeState != null && likeState;
        setImageResource(liked ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
    }

    public boolean isLiked() {
        return liked;
    }

    public void setOnLikeListener(OnLikeListener likeListener) {
        listener = likeListener;
    }
}
