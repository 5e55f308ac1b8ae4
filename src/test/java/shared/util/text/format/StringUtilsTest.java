/*
 * Checks StringUtils helpers. formatNotification puts an emoji prefix before a string resource's
 * text, and getText reads an EditText's content. The append and concat helpers build a message and
 * write it to AppLog as a debug line under the given tag.
 */
package shared.util.text.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.client.common.util.AppLog;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void buildsLabelsAndLogLines() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("\uD83D\uDC64 OK",
                StringUtils.formatNotification(context, android.R.string.ok, StringUtils.emojiPrefix("\uD83D\uDC64 ")));

        EditText input = new EditText(context);
        input.setText("12345678900");
        assertEquals("12345678900", StringUtils.getText(input));

        // appendLongAndLog adds the number to the end of the builder's text before logging, so the
        // line ends "lastResetTs: 42".
        StringUtils.appendLongAndLog(StringUtils.builder("checkResetCount: ").append("room1").append(" - lastResetTs: "), 42L, "ROOMCHATLOG");
        StringUtils.concatAndLog("exitRoom: ", "room1", "ChatRoomController");
        List<String> lines = AppLog.getLines();
        assertTrue(lines.get(lines.size() - 2).endsWith("D/ROOMCHATLOG: checkResetCount: room1 - lastResetTs: 42"));
        assertTrue(lines.get(lines.size() - 1).endsWith("D/ChatRoomController: exitRoom: room1"));
    }
}
