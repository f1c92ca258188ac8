// The emoji helpers' example: configures EmojiCompat from the metadata stand-in, sets up an
// EditText with the helpers and prints what they do. Run it with the README's example command; it
// is not part of the test suite.
import android.app.Activity;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.EmojiSpan;

import emoji.widget.EmojiInputConnection;
import emoji.widget.EmojiKeyListener;
import emoji.widget.EmojiTextViewHelper;
import emoji.widget.EmojiTextWatcher;

import emojifont.EmojiFontMetadata;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmojiExample {

    @Test
    public void run() {
        EmojiCompat.init(EmojiFontMetadata.config());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText edit = new EditText(activity);
        activity.setContentView(edit);

        EmojiTextViewHelper helper = new EmojiTextViewHelper(edit);
        // Printed first so that the later line shows what the helper added.
        System.out.println("before the helper: filters " + Arrays.toString(edit.getFilters())
                + ", transformation " + edit.getTransformationMethod());
        // The helper's filters are built around the EditText's existing ones, which are passed in.
        edit.setFilters(helper.getFilters(edit.getFilters()));
        edit.setTransformationMethod(helper.wrapTransformationMethod(edit.getTransformationMethod()));
        edit.addTextChangedListener(new EmojiTextWatcher(edit));
        // Wraps the current key listener, so the DEL below goes through the helper's handling
        // before the default.
        edit.setKeyListener(new EmojiKeyListener(edit.getKeyListener()));
        System.out.println("with the helper: filters " + Arrays.toString(edit.getFilters())
                + ", transformation " + edit.getTransformationMethod());

        Editable text = edit.getText();
        // UTF-16 pairs for the code points listed in EmojiFontMetadata.EMOJI; only those sequences
        // have metadata, so only they can get spans.
        text.append("hi \uD83D\uDC4D\uD83C\uDFFD");
        text.append("\uD83D\uDE00");
        print("typed 'hi', thumbs up with skin tone, grinning face", text);

        // The caret goes to the very end, so DEL acts on the last emoji.
        Selection.setSelection(text, text.length());
        edit.getKeyListener().onKeyDown(edit, text, KeyEvent.KEYCODE_DEL,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        print("DEL at the end", text);

        EditorInfo info = new EditorInfo();
        // onCreateInputConnection fills info first; the wrapper then adds EmojiCompat's editor
        // extras that are printed next.
        InputConnection connection = new EmojiInputConnection(edit, edit.onCreateInputConnection(info), info);
        System.out.println("editor extras: metadata version "
                + info.extras.getInt(EmojiCompat.EDITOR_INFO_METAVERSION_KEY) + ", replaceAll "
                + info.extras.getBoolean(EmojiCompat.EDITOR_INFO_REPLACE_ALL_KEY));
        // Deletes one char before the caret, through the wrapper rather than the key listener.
        connection.deleteSurroundingText(1, 0);
        print("deleteSurroundingText(1, 0)", text);

        // The printout after this shows which filters and transformation remain once the helper is
        // switched off.
        helper.setEnabled(false);
        System.out.println("helper off: filters " + Arrays.toString(edit.getFilters())
                + ", transformation " + edit.getTransformationMethod());
    }

    private static void print(String what, Editable text) {
        // Counts the EmojiSpan objects over the whole text, one for each emoji that EmojiCompat
        // replaced.
        System.out.println(what + ": \"" + text + "\" (" + text.length() + " chars, "
                + text.getSpans(0, text.length(), EmojiSpan.class).length + " emoji spans)");
    }
}
