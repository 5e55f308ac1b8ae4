package app.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CallInfoTest {

    @Test
    public void sameUserByExactName() {
        // FocusSetupFragment adds a saved focus user only when the active list does not contain it
        List<CallInfo> active = new ArrayList<>();
        CallInfo ana = new CallInfo("ana");
        ana.online = true;
        active.add(ana);
        assertTrue(active.contains(new CallInfo("ana")));
        assertFalse(active.contains(new CallInfo("Ana")));
        assertFalse(active.contains(new CallInfo(null)));
    }
}
