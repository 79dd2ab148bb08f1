// Stand-in for MaterialSearchView: a hidden search bar (back, text field, voice) with a suggestion list; shown by showSearch or its menu item.
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class MaterialSearchView extends LinearLayout {
    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }

    public interface VoiceClickListener {
        void onVoiceClick();
    }

    private final EditText editText;
    private final ImageView voice;
    private final ListView suggestions;
    private boolean voiceSearch;
    private OnQueryTextListener queryTextListener;
    private SearchViewListener searchViewListener;
    private VoiceClickListener voiceClickListener;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    /**
     * Reads no styling from attrs; MaterialSearchView takes its background, icons, hint and text
     * colours from its own XML attributes.
     */
    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setVisibility(GONE);
        setBackgroundColor(0xFFFFFFFF);
        // Above a toolbar's elevation, as it opens over the toolbar.
        setElevation(8 * context.getResources().getDisplayMetrics().density);
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        ImageView back = icon(context, android.R.drawable.ic_menu_close_clear_cancel);
        back.setOnClickListener(v -> closeSearch());
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setBackground(null);
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) return false;
            submit();
            return true;
        });
        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                textChanged(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        voice = icon(context, android.R.drawable.ic_btn_speak_now);
        voice.setVisibility(GONE);
        voice.setOnClickListener(v -> {
            if (voiceClickListener != null) voiceClickListener.onVoiceClick();
        });
        bar.addView(back);
        bar.addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(voice);
        suggestions = new ListView(context);
        suggestions.setVisibility(GONE);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(suggestions, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static ImageView icon(Context context, int drawable) {
        ImageView icon = new ImageView(context);
        icon.setImageResource(drawable);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        icon.setPadding(pad, pad, pad, pad);
        return icon;
    }

    /** Unless the listener handles the query (returns true), the view closes after a submit. */
    private void submit() {
        String query = editText.getText().toString();
        if (query.trim().isEmpty()) return;
        if (queryTextListener == null || !queryTextListener.onQueryTextSubmit(query)) closeSearch();
    }

    private void textChanged(String text) {
        voice.setVisibility(voiceSearch && text.isEmpty() ? VISIBLE : GONE);
        ListAdapter adapter = suggestions.getAdapter();
        // An empty text hides the list, so it keeps the words last listed for a tap that closes the search.
        if (adapter instanceof Filterable && !text.isEmpty()) ((Filterable) adapter).getFilter().filter(text);
        suggestions.setVisibility(adapter != null && !text.isEmpty() ? VISIBLE : GONE);
        if (queryTextListener != null) queryTextListener.onQueryTextChange(text);
    }

    /**
     * Appears at once with no animation; MaterialSearchView's showSearch() animates the view in by
     * default.
     */
    public void showSearch() {
        if (getVisibility() == VISIBLE) return;
        setVisibility(VISIBLE);
        voice.setVisibility(voiceSearch && editText.length() == 0 ? VISIBLE : GONE);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(editText, 0);
        if (searchViewListener != null) searchViewListener.onSearchViewShown();
    }

    /** Hides the view, clears the text and the keyboard. */
    public void closeSearch() {
        if (getVisibility() != VISIBLE) return;
        editText.setText(null);
        editText.clearFocus();
        suggestions.setVisibility(GONE);
        setVisibility(GONE);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        if (searchViewListener != null) searchViewListener.onSearchViewClosed();
    }

    public void setAdapter(ListAdapter adapter) {
        suggestions.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        suggestions.setOnItemClickListener(listener);
    }

    /**
     * Here the voice icon shows whenever this is on and the text is empty; MaterialSearchView also
     * requires an installed speech recognizer.
     */
    public void setVoiceSearch(boolean voiceSearch) {
        this.voiceSearch = voiceSearch;
    }

    public void setVoiceClickListener(VoiceClickListener listener) {
        voiceClickListener = listener;
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryTextListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        searchViewListener = listener;
    }

    /** The menu item opens the search. */
    public void setMenuItem(MenuItem menuItem) {
        menuItem.setOnMenuItemClickListener(item -> {
            showSearch();
            return true;
        });
    }
}
