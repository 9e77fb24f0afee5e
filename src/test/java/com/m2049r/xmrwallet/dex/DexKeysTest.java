/*
 * Drives trading-key setup and unlocking through the prompt screen, and checks the app's
 * self-check. The first test pairs a page and walks the create prompt through its password rules
 * until twelve recovery words show. It then restarts the service and uses the pairing token issued
 * before the restart to ask for an unlock, which reopens the prompt in its unlock form.
 */
package com.m2049r.xmrwallet.dex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.m2049r.xmrwallet.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class DexKeysTest extends DexTestBase {

    /**
     * Fills the top prompt's password and repeat fields and presses Yes; the unlock form is typed
     * with an empty repeat.
     */
    private void type(String first, String second) {
        ((EditText) host.top().findViewById(R.id.dexPromptPassword)).setText(first);
        ((EditText) host.top().findViewById(R.id.dexPromptRepeat)).setText(second);
        assertTrue(host.tap("dexPromptYes"));
    }

    @Test
    public void keysAreMadeWithWordsShownThenUnlockedWithTheRightPasswordOnly() throws Exception {
        startLink();
        String token = pair();
        waitFor("the new keys screen", () -> promptText(R.id.dexPromptTitle).equals("Create trading keys"), 30);
        // "short" has 5 characters, below the minimum of 8, so the note rejects it before the
        // repeat is compared.
        type("short", "short");
        assertEquals("The password needs at least 8 characters.", promptText(R.id.dexPromptNote));
        type("correct horse", "correct horsf");
        assertEquals("The two passwords differ.", promptText(R.id.dexPromptNote));
        type("correct horse", "correct horse");
        waitFor("the recovery words", () -> promptText(R.id.dexPromptBody).contains("12. "), 60);
        String words = promptText(R.id.dexPromptBody);
        // Exactly twelve numbered words: "12. " is present and "13. " is not.
        assertTrue(words.contains("1. ") && !words.contains("13. "));
        assertTrue(host.tap("dexPromptLater"));
        waitFor("the closed prompt", () -> !(host.top() instanceof DexPromptActivity), 30);

        DexService.stop(host.app);
        waitFor("the stopped link", () -> DexService.get() == null, 30);
        startLink();
        // The token from before the restart is still accepted.
        assertTrue(call("POST", "/v1/unlock", "{}", token).body.getBoolean("ok"));
        openRequest();
        waitFor("the unlock screen", () -> promptText(R.id.dexPromptTitle).equals("Unlock trading keys"), 30);
        type("correct horsf", "");
        waitFor("the refusal", () -> promptText(R.id.dexPromptNote).equals("That is not the trading password."), 60);
        type("correct horse", "");
        waitFor("the unlocked keys", () -> Boolean.TRUE.equals(onEngine(() -> engine().keysReady())), 60);
        waitFor("the closed prompt", () -> !(host.top() instanceof DexPromptActivity), 30);
    }

    @Test
    public void theSelfCheckPasses() {
        DexSelfCheck.run(host.app);
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("DexSelfCheck");
        // Only the last line logged under the tag is checked.
        assertEquals("RESULT all checks passed", log.get(log.size() - 1).msg);
    }
}
