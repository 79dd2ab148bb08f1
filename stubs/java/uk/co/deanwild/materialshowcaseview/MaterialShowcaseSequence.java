// Stand-in for MaterialShowcaseView: shows its showcases one after another, each on the previous one's dismissal; the progress is kept under the sequence id.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {
    public interface OnSequenceItemShownListener {
        void onShow(MaterialShowcaseView itemView, int position);
    }

    private final Activity activity;
    private final String sequenceId;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config;
    private OnSequenceItemShownListener onItemShownListener;

    public MaterialShowcaseSequence(Activity activity, String sequenceID) {
        this.activity = activity;
        this.sequenceId = sequenceID;
    }

    public MaterialShowcaseSequence setOnItemShownListener(OnSequenceItemShownListener listener) {
        onItemShownListener = listener;
        return this;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView sequenceItem) {
        items.add(sequenceItem);
        return this;
    }

    /** Shows the first item not yet shown, unless the whole sequence was already shown. */
    public void start() {
        int next = PrefsManager.getStatus(activity, sequenceId);
        if (next != PrefsManager.DONE) showItem(next);
    }

    private void showItem(final int position) {
        if (position >= items.size()) {
            PrefsManager.setStatus(activity, sequenceId, PrefsManager.DONE);
            return;
        }
        MaterialShowcaseView item = items.get(position);
        // The config is applied when each item is shown, so it also reaches items added before
        // setConfig was called; the library applies it inside addSequenceItem, where only items
        // added after setConfig get it.
        if (config != null) item.setConfig(config);
        item.onDismissed = () -> {
            PrefsManager.setStatus(activity, sequenceId, position + 1);
            showItem(position + 1);
        };
        if (!item.show(activity)) {
            item.onDismissed.run();
        } else if (onItemShownListener != null) {
            onItemShownListener.onShow(item, position);
        }
    }
}
