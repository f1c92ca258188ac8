package emoji.widget;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

/**
 * InputFilter that lets EmojiCompat process the text coming into a TextView. While EmojiCompat
 * still loads, the text passes through and the whole text of the TextView is processed once
 * loading ends.
 */
public final class EmojiInputFilter implements InputFilter {

    public final TextView textView;

    /**
     * Created on first need and registered with EmojiCompat while it loads.
     */
    public EmojiCompat.InitCallback initCallback;

    public EmojiInputFilter(TextView textView) {
        this.textView = textView;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest,
            int dstart, int dend) {
        if (!EmojiCompat.isConfigured()) {
            return null;
        }
        switch (EmojiCompat.get().getLoadState()) {
            case EmojiCompat.LOAD_STATE_SUCCEEDED:
                final CharSequence text = (start == 0 && end == source.length())
                        ? source : source.subSequence(start, end);
                return EmojiCompat.get().process(text, 0, text.length());
            case EmojiCompat.LOAD_STATE_LOADING:
            case EmojiCompat.LOAD_STATE_DEFAULT:
                if (initCallback == null) {
                    initCallback = new EmojiCompat.InitCallback() {
                        @Override
                        public void onInitialized() {
                            final CharSequence current = textView.getText();
                            final CharSequence processed = EmojiCompat.get().process(current);
                            // Spannable text gets its spans in place; other text is replaced.
                            if (processed != current) {
                                textView.setText(processed);
                            }
                        }
                    };
                }
                EmojiCompat.get().registerInitCallback(initCallback);
                return null;
            default:
                return null;
        }
    }
}
