// Stand-in for lapism SearchView: a search bar (navigation icon, text field, voice icon) that submits on the keyboard's search action.
package com.lapism.searchview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class SearchView extends LinearLayout {
    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface OnVoiceIconClickListener {
        void onVoiceIconClick();
    }

    public interface OnNavigationIconClickListener {
        void onNavigationIconClick(float state);
    }

    private final EditText editText;
    private OnQueryTextListener queryTextListener;
    private OnVoiceIconClickListener voiceIconClickListener;
    private OnNavigationIconClickListener navigationIconClickListener;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setHint(android.R.string.search_go);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setBackground(null);
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) return false;
            String query = editText.getText().toString();
            if (queryTextListener != null && query.trim().length() > 0) queryTextListener.onQueryTextSubmit(query);
            return true;
        });
        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (queryTextListener != null) queryTextListener.onQueryTextChange(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        ImageView navigation = icon(context, android.R.drawable.ic_menu_recent_history);
        navigation.setOnClickListener(v -> {
            if (navigationIconClickListener != null) navigationIconClickListener.onNavigationIconClick(editText.hasFocus() ? 1f : 0f);
        });
        ImageView voice = icon(context, android.R.drawable.ic_btn_speak_now);
        voice.setOnClickListener(v -> {
            if (voiceIconClickListener != null) voiceIconClickListener.onVoiceIconClick();
        });
        addView(navigation);
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(voice);
    }

    private static ImageView icon(Context context, int drawable) {
        ImageView icon = new ImageView(context);
        icon.setImageResource(drawable);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        icon.setPadding(pad, pad, pad, pad);
        return icon;
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryTextListener = listener;
    }

    public void setOnVoiceIconClickListener(OnVoiceIconClickListener listener) {
        voiceIconClickListener = listener;
    }

    public void setOnNavigationIconClickListener(OnNavigationIconClickListener listener) {
        navigationIconClickListener = listener;
    }

    /** Clears the query, drops the focus and hides the keyboard. */
    public void close(boolean animate) {
        // The animate argument is ignored here, while lapism SearchView uses it to choose whether
        // closing is animated.
        editText.setText(null);
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
}
