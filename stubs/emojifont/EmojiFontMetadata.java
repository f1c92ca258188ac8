// Stand-in for the emoji font's metadata, which can't be had here (the font provider and the
// bundled-font package are not served). It builds the metadata for a few emoji with emoji2's own
// flatbuffer classes, wraps it in the 'meta' table of a minimal OpenType file as EmojiCompat
// reads it, and hands EmojiCompat the MetadataRepo. The glyphs are drawn with the default
// typeface.
package emojifont;

import android.graphics.Typeface;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.MetadataRepo;
import androidx.emoji2.text.flatbuffer.FlatBufferBuilder;
import androidx.emoji2.text.flatbuffer.MetadataItem;
import androidx.emoji2.text.flatbuffer.MetadataList;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class EmojiFontMetadata {

    public static final int VERSION = 3;

    /** Grinning face, thumbs up, and thumbs up with a medium skin tone. */
    public static final int[][] EMOJI = {{0x1F600}, {0x1F44D}, {0x1F44D, 0x1F3FD}};

    /**
     * Newer than this device, so the system font is taken to lack them and EmojiCompat replaces
     * them.
     */
    private static final short SDK_ADDED = 99;

    private EmojiFontMetadata() {
    }

    /** A config whose loader hands over the metadata as soon as it is asked. */
    public static EmojiCompat.Config config() {
        return new EmojiCompat.Config(callback -> {
            try {
                callback.onLoaded(MetadataRepo.create(Typeface.DEFAULT, ByteBuffer.wrap(font())));
            } catch (IOException e) {
                callback.onFailed(e);
            }
        }) {
        };
    }

    /** A font file with only a 'meta' table whose 'Emji' entry holds the metadata list. */
    static byte[] font() {
        byte[] list = metadataList();
        int metaOffset = 12 + 16;
        int metaHeader = 16 + 12;
        ByteBuffer font = ByteBuffer.allocate(metaOffset + metaHeader + list.length);
        font.putInt(0x00010000).putShort((short) 1).putShort((short) 16).putShort((short) 0).putShort((short) 0);
        font.putInt(tag("meta")).putInt(0).putInt(metaOffset).putInt(metaHeader + list.length);
        font.putInt(1).putInt(0).putInt(0).putInt(1);
        font.putInt(tag("Emji")).putInt(metaHeader).putInt(list.length);
        font.put(list);
        return font.array();
    }

    private static byte[] metadataList() {
        FlatBufferBuilder builder = new FlatBufferBuilder();
        int[] items = new int[EMOJI.length];
        for (int i = 0; i < EMOJI.length; i++) {
            int codepoints = MetadataItem.createCodepointsVector(builder, EMOJI[i]);
            items[i] = MetadataItem.createMetadataItem(builder, i, true, SDK_ADDED, (short) 1,
                    (short) 20, (short) 20, codepoints);
        }
        int list = MetadataList.createListVector(builder, items);
        builder.finish(MetadataList.createMetadataList(builder, VERSION, list, 0));
        return builder.sizedByteArray();
    }

    private static int tag(String name) {
        return (name.charAt(0) << 24) | (name.charAt(1) << 16) | (name.charAt(2) << 8) | name.charAt(3);
    }
}
