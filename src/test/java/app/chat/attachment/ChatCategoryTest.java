/*
 * Checks ChatCategory's ordering and its display-name fallback under Robolectric, which supplies
 * the application that getDisplayName reads resources from.
 */
package app.chat.attachment;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatCategoryTest {

    @Test
    public void sortsByPriorityThenNameAndFallsBackToDefaultName() {
        ChatCategory low = new ChatCategory("low", "b");
        ChatCategory high = new ChatCategory("high", "z");
        high.priority = 5;
        ChatCategory tie = new ChatCategory("tie", "a");
        List<ChatCategory> list = new ArrayList<>(Arrays.asList(low, high, tie));
        Collections.sort(list);
        // Expected order: high (priority 5) comes first, then the two default-priority entries by
        // name, "a" before "b", so tie comes before low.
        assertEquals(Arrays.asList(high, tie, low), list);

        // no "cat_name_low" string in the app's resources: the default name is shown
        assertEquals("b", low.getDisplayName(RuntimeEnvironment.getApplication()));
        // A null default name comes back as the empty string, not null.
        assertEquals("", new ChatCategory("x", null).getDisplayName(RuntimeEnvironment.getApplication()));
    }
}
