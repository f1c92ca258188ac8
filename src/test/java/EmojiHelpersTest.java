import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.EmojiSpan;

import emoji.widget.EmojiInputConnection;
import emoji.widget.EmojiInputFilter;
import emoji.widget.EmojiKeyListener;
import emoji.widget.EmojiTextViewHelper;
import emoji.widget.EmojiTextWatcher;
import emoji.widget.EmojiTransformationMethod;

import emojifont.EmojiFontMetadata;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The emoji helpers, with EmojiCompat loaded from the metadata stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EmojiHelpersTest {

    private static final String THUMBS_UP_TONE = "\uD83D\uDC4D\uD83C\uDFFD";
    private static final String GRINNING = "\uD83D\uDE00";

    private EditText edit;

    @Before
    public void setUp() {
        EmojiCompat.reset(EmojiFontMetadata.config());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        edit = new EditText(activity);
        activity.setContentView(edit);
    }

    private int spans() {
        return edit.getText().getSpans(0, edit.length(), EmojiSpan.class).length;
    }

    @Test
    public void textViewHelperWrapsOnceSparesPasswordsAndUnwrapsWhenOff() {
        InputFilter other = new InputFilter.LengthFilter(40);
        edit.setFilters(new InputFilter[] {other});
        EmojiTextViewHelper helper = new EmojiTextViewHelper(edit);
        helper.setEnabled(true);
        helper.setEnabled(true);
        assertEquals(2, edit.getFilters().length);
        assertTrue(edit.getFilters()[1] instanceof EmojiInputFilter);
        assertTrue(edit.getTransformationMethod() instanceof EmojiTransformationMethod);
        PasswordTransformationMethod password = PasswordTransformationMethod.getInstance();
        assertSame(password, helper.wrapTransformationMethod(password));

        helper.setEnabled(false);
        assertFalse(helper.isEnabled());
        assertEquals(1, edit.getFilters().length);
        assertSame(other, edit.getFilters()[0]);
        assertNull(edit.getTransformationMethod());
    }

    @Test
    public void typingGivesOnlyTheInsertedRangeEmojiSpans() {
        edit.setText(GRINNING);
        edit.addTextChangedListener(new EmojiTextWatcher(edit));
        edit.getText().append("a" + THUMBS_UP_TONE);
        EmojiSpan[] spans = edit.getText().getSpans(0, edit.length(), EmojiSpan.class);
        assertEquals(1, spans.length);
        assertEquals(3, edit.getText().getSpanStart(spans[0]));
        assertEquals(7, edit.getText().getSpanEnd(spans[0]));
    }

    @Test
    public void whileLoadingTheSpanHelperProcessesTheWholeTextOnceLoadedKeepingTheSelection() {
        EmojiCompat.reset(EmojiFontMetadata.config().setMetadataLoadStrategy(EmojiCompat.LOAD_STRATEGY_MANUAL));
        edit.addTextChangedListener(new EmojiTextWatcher(edit));
        edit.getText().append("a" + GRINNING + "b");
        Selection.setSelection(edit.getText(), 1, 3);
        assertEquals(0, spans());

        EmojiCompat.get().load();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, spans());
        assertEquals(1, edit.getSelectionStart());
        assertEquals(3, edit.getSelectionEnd());
    }

    @Test
    public void anEmojiIsDeletedWholeAndOtherTextIsLeftToTheWrapped() {
        edit.addTextChangedListener(new EmojiTextWatcher(edit));
        edit.setKeyListener(new EmojiKeyListener(edit.getKeyListener()));
        Editable text = edit.getText();
        text.append("x" + GRINNING + "y" + THUMBS_UP_TONE + "z");

        Selection.setSelection(text, 1);
        edit.getKeyListener().onKeyDown(edit, text, KeyEvent.KEYCODE_FORWARD_DEL,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL));
        assertEquals("xy" + THUMBS_UP_TONE + "z", text.toString());

        Selection.setSelection(text, 6);
        edit.getKeyListener().onKeyDown(edit, text, KeyEvent.KEYCODE_DEL,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("xyz", text.toString());

        text.append(GRINNING);
        EmojiInputConnection connection = new EmojiInputConnection(edit,
                edit.onCreateInputConnection(new EditorInfo()), new EditorInfo());
        Selection.setSelection(text, text.length());
        connection.deleteSurroundingText(1, 0);
        assertEquals("xyz", text.toString());
        connection.deleteSurroundingTextInCodePoints(1, 0);
        assertEquals("xy", text.toString());
    }

    @Test
    public void theKeyboardIsToldTheMetadataVersion() {
        EditorInfo info = new EditorInfo();
        new EmojiInputConnection(edit, edit.onCreateInputConnection(info), info);
        assertEquals(EmojiFontMetadata.VERSION, info.extras.getInt(EmojiCompat.EDITOR_INFO_METAVERSION_KEY));
        assertFalse(info.extras.getBoolean(EmojiCompat.EDITOR_INFO_REPLACE_ALL_KEY, true));
    }

    @Test
    public void withoutEmojiCompatEverythingPassesThrough() {
        EmojiCompat.reset((EmojiCompat) null);
        EmojiTextViewHelper helper = new EmojiTextViewHelper(edit);
        InputFilter[] filters = edit.getFilters();
        assertSame(filters, helper.getFilters(filters));
        assertNull(helper.wrapTransformationMethod(null));
        edit.addTextChangedListener(new EmojiTextWatcher(edit));
        edit.getText().append(GRINNING);
        assertEquals(0, spans());
        EditorInfo info = new EditorInfo();
        new EmojiInputConnection(edit, edit.onCreateInputConnection(info), info);
        assertFalse(info.extras != null && info.extras.containsKey(EmojiCompat.EDITOR_INFO_METAVERSION_KEY));
    }
}
