/*
 * Shows whichever single request the background service is waiting on, in a fixed priority: a
 * pairing code, key creation or unlock, the recovery words of a just-created key, trade approval,
 * then sending funds home. Each refresh reads the service state in one engine call through
 * waiting(). show() then resets the shared widgets, and one branch rewires the buttons, whose
 * actions post work to the engine. refresh runs on resume, on new intents and whenever the service
 * notifies its UI listeners; the listener is removed on pause. When nothing is pending, the screen
 * closes if it had shown a request, and otherwise shows an idle message.
 */
package com.m2049r.xmrwallet.dex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.m2049r.xmrwallet.R;
import com.m2049r.xmrwallet.SecureActivity;

import org.json.JSONObject;

public class DexPromptActivity extends SecureActivity {
    private TextView title;
    private TextView code;
    private TextView body;
    private TextView note;
    private EditText password;
    private EditText repeat;
    private Button yes;
    private Button later;
    private Button no;
    /**
     * Name of the panel on screen. A change of name clears the password fields, and onStop checks
     * it for the return panels.
     */
    private String showing = "";
    private String notice = "";
    /**
     * Set when a new-key password is submitted, so that once keys are ready the recovery words are
     * shown a single time.
     */
    private boolean askedFresh;
    private boolean returnAsked;
    /**
     * Arms a one-time clearing of the typed passwords after a submit, done only when the engine
     * reports a keys message while not busy.
     */
    private boolean clearOnFail;
    /**
     * Non-null while the words panel is up. refresh returns early then, so service updates cannot
     * replace that panel.
     */
    private String wordsFor;
    /**
     * Keeps the new password until the keys are ready and the words are requested, then it is set
     * to null.
     */
    private String wordsPassword;
    /**
     * A single Runnable instance, so removeUiListener is given the same object that addUiListener
     * received.
     */
    private final Runnable refresh = this::refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dex_prompt);
        title = findViewById(R.id.dexPromptTitle);
        code = findViewById(R.id.dexPromptCode);
        body = findViewById(R.id.dexPromptBody);
        note = findViewById(R.id.dexPromptNote);
        password = findViewById(R.id.dexPromptPassword);
        repeat = findViewById(R.id.dexPromptRepeat);
        yes = findViewById(R.id.dexPromptYes);
        later = findViewById(R.id.dexPromptLater);
        no = findViewById(R.id.dexPromptNo);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        notice = "";
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DexService.addUiListener(refresh);
        refresh();
    }

    @Override
    protected void onPause() {
        DexService.removeUiListener(refresh);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Leaving a return panel for a reason other than a configuration change resets the return
        // state and posts dismissReturn to the engine.
        if (!isChangingConfigurations()
                && (showing.equals("return") || showing.equals("done"))) {
            returnAsked = false;
            showing = "";
            DexService service = DexService.get();
            if (service != null && service.engine() != null && service.bridge() != null)
                service.engine().post(service.bridge()::dismissReturn);
        }
        super.onStop();
    }

    private Waiting waiting() {
        DexService service = DexService.get();
        if (service == null || service.engine() == null)
            return null;
        DexEngine engine = service.engine();
        DexBridge bridge = service.bridge();
        // Every value is gathered inside one engine call, so the branches in refresh all work from
        // the same pass over the state.
        return engine.call(() -> {
            Waiting result = new Waiting();
            result.pairing = bridge.pairing();
            result.keysWanted = bridge.keysWanted();
            result.keysExist = engine.keysExist();
            result.keysReady = engine.keysReady();
            result.keysBusy = engine.keysBusy();
            result.keysMessage = engine.keysMessage();
            result.approval = engine.awaitingApproval();
            result.snapshot = engine.tradeSnapshot();
            result.commitment = engine.tradeCommitment();
            result.startRefusal = engine.startRefusal();
            result.returnWanted = bridge.returnWanted();
            result.unlocked = engine.tradingUnlocked();
            JSONObject wallet = engine.walletStatus();
            result.walletBusy = wallet.optBoolean("busy");
            result.walletError = wallet.optString("error");
            JSONObject offer = result.snapshot == null ? null : result.snapshot.optJSONObject("offer");
            if (offer != null)
                result.payoutAccount = bridge.payoutAccount(offer.optLong("chainId"));
            return result;
        }, null);
    }

    private void show(String which, String heading, String text) {
        // Switching panels clears typed passwords. The notice is kept only when moving into
        // "done", which carries the result of the return.
        if (!which.equals(showing)) {
            password.setText("");
            repeat.setText("");
            if (!which.equals("done"))
                notice = "";
        }
        showing = which;
        title.setText(heading);
        body.setText(text);
        code.setVisibility(View.GONE);
        password.setVisibility(View.GONE);
        repeat.setVisibility(View.GONE);
        no.setVisibility(View.GONE);
        // Defaults are restored on every call because the branches change the visibility, text and
        // listeners of the same shared buttons.
        later.setVisibility(View.VISIBLE);
        yes.setVisibility(View.VISIBLE);
        yes.setEnabled(true);
        later.setText(R.string.dex_not_now);
        later.setOnClickListener(v -> finish());
        note.setText(notice);
        note.setVisibility(notice.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void refresh() {
        if (isFinishing() || wordsFor != null)
            return;
        Waiting data = waiting();
        DexService service = DexService.get();
        if (data == null || service == null) {
            nothing();
            return;
        }
        DexEngine engine = service.engine();
        DexBridge bridge = service.bridge();
        // The branch order sets the priority. For example, a pending pairing is shown even while
        // keys or a trade are waiting.
        if (data.pairing != null) {
            DexBridge.Pairing p = data.pairing;
            StringBuilder accounts = new StringBuilder();
            if (!p.account.isEmpty())
                accounts.append(p.account);
            if (!p.solAccount.isEmpty())
                accounts.append(accounts.length() > 0 ? "\n" : "").append(p.solAccount);
            show("pair", getString(R.string.dex_pair_title),
                    getString(R.string.dex_pair_body, p.origin, accounts));
            code.setText(p.code);
            code.setVisibility(View.VISIBLE);
            yes.setText(R.string.dex_accept);
            yes.setOnClickListener(v -> engine.post(() -> bridge.acceptPairing(p.id)));
            later.setText(R.string.dex_refuse);
            later.setOnClickListener(v -> {
                engine.post(() -> bridge.refusePairing(p.id));
                finish();
            });
        } else if (data.keysWanted && !data.keysReady) {
            // fresh means no keys are stored yet. Creating keys needs the repeat field and at
            // least 8 characters.
            boolean fresh = !data.keysExist;
            if (!data.keysMessage.isEmpty())
                notice = data.keysMessage;
            // Clears the fields only after a submit, once the engine is no longer busy and has
            // left a message.
            if (clearOnFail && !data.keysBusy && !data.keysMessage.isEmpty()) {
                clearOnFail = false;
                password.setText("");
                repeat.setText("");
            }
            show("keys", getString(fresh ? R.string.dex_keys_new_title : R.string.dex_keys_unlock_title),
                    getString(data.keysBusy ? R.string.dex_keys_working : fresh ? R.string.dex_keys_new_body : R.string.dex_keys_unlock_body));
            password.setHint(fresh ? R.string.dex_password_new : R.string.dex_password);
            password.setVisibility(View.VISIBLE);
            repeat.setVisibility(fresh ? View.VISIBLE : View.GONE);
            password.setEnabled(!data.keysBusy);
            repeat.setEnabled(!data.keysBusy);
            yes.setEnabled(!data.keysBusy);
            yes.setText(fresh ? R.string.dex_keys_create : R.string.dex_keys_unlock);
            yes.setOnClickListener(v -> {
                String first = password.getText().toString();
                // Only new keys are checked here. A 7-character password sets the short notice,
                // and nothing is posted to the engine.
                if (fresh && first.length() < 8)
                    notice = getString(R.string.dex_password_short);
                else if (fresh && !first.equals(repeat.getText().toString()))
                    notice = getString(R.string.dex_password_mismatch);
                else {
                    notice = "";
                    askedFresh = fresh;
                    clearOnFail = true;
                    if (fresh)
                        wordsPassword = first;
                    engine.post(() -> engine.unlockKeys(first));
                }
                note.setText(notice);
                note.setVisibility(notice.isEmpty() ? View.GONE : View.VISIBLE);
            });
            later.setOnClickListener(v -> {
                engine.post(bridge::dismissKeys);
                finish();
            });
        } else if (askedFresh && data.keysReady && wordsPassword != null) {
            askedFresh = false;
            showWords(engine, wordsPassword);
            wordsPassword = null;
        } else if (data.approval && data.snapshot != null
                && data.snapshot.optJSONObject("offer") != null) {
            JSONObject offer = data.snapshot.optJSONObject("offer");
            long market = DexConfig.marketOf(offer.optLong("chainId"), offer.optString("asset"));
            // The first two placeholders swap by role: for the owner the coin text comes first,
            // and for anyone else the xmz text comes first.
            boolean owner = data.snapshot.optString("role").equals("owner");
            String youSell = DexText.coinText(offer);
            String youBuy = DexText.xmzText(offer);
            if (!data.startRefusal.isEmpty())
                notice = data.startRefusal;
            show("approve", getString(R.string.dex_approve_title),
                    getString(R.string.dex_approve_body,
                            owner ? youSell : youBuy,
                            owner ? youBuy : youSell,
                            DexConfig.networkName(market),
                            DexConfig.coin(market),
                            data.payoutAccount.isEmpty() ? getString(R.string.dex_approve_no_account) : data.payoutAccount));
            // The commitment is captured when the panel is built, so a tap approves the trade that
            // was on screen.
            String id = data.commitment;
            yes.setText(R.string.dex_approve);
            yes.setOnClickListener(v -> engine.post(() -> engine.approveTrade(id)));
            no.setVisibility(View.VISIBLE);
            no.setText(R.string.dex_approve_cancel);
            no.setOnClickListener(v -> {
                engine.post(engine::abandonTrade);
                finish();
            });
        } else if (data.returnWanted || returnAsked) {
            String home = DexService.prefs(this).getString(DexService.PREF_HOME, "");
            // unlocked is text, and "0" means nothing can be sent, which disables the send button.
            boolean none = data.unlocked.equals("0");
            // After a send is requested, the panel waits until the wallet is not busy, then shows
            // sent or failed depending on walletError.
            if (returnAsked && !data.walletBusy) {
                notice = getString(data.walletError.isEmpty() ? R.string.dex_return_sent : R.string.dex_return_failed);
                show("done", getString(R.string.dex_return_title), "");
                yes.setVisibility(View.GONE);
                later.setText(R.string.dex_close);
                later.setOnClickListener(v -> {
                    returnAsked = false;
                    engine.post(bridge::dismissReturn);
                    finish();
                });
                return;
            }
            show("return", getString(R.string.dex_return_title),
                    home.isEmpty() ? getString(R.string.dex_status_home_none)
                            : !none ? getString(R.string.dex_return_body, data.unlocked, home)
                            : getString(R.string.dex_return_none));
            yes.setText(R.string.dex_return_go);
            // Disabled when there is nothing to send, no home address is set, or a send is already
            // in flight.
            yes.setEnabled(!none && !home.isEmpty() && !returnAsked);
            yes.setOnClickListener(v -> {
                returnAsked = true;
                yes.setEnabled(false);
                engine.post(() -> {
                    // returnXmz runs on the engine thread. A false result goes back to the UI
                    // thread to clear returnAsked and show the failure. Success leaves returnAsked
                    // set, so later refreshes reach the done panel.
                    if (!engine.returnXmz(home)) {
                        runOnUiThread(() -> {
                            returnAsked = false;
                            notice = getString(R.string.dex_return_failed);
                            refresh();
                        });
                    }
                });
            });
            later.setOnClickListener(v -> {
                engine.post(bridge::dismissReturn);
                finish();
            });
        } else
            nothing();
    }

    private void showWords(DexEngine engine, String secret) {
        wordsFor = secret;
        show("words", getString(R.string.dex_words_title), getString(R.string.dex_keys_working));
        yes.setVisibility(View.GONE);
        later.setVisibility(View.GONE);
        // Derivation runs on its own thread, off both the UI and the engine, and the result is
        // handed back to the UI thread.
        new Thread(() -> {
            String words = engine.recoveryWords(secret);
            runOnUiThread(() -> {
                // A null result means no words could be produced for this password, so the
                // wrong-password text is shown instead.
                body.setText(words == null ? getString(R.string.dex_words_wrong) : getString(R.string.dex_words_body, numbered(words)));
                later.setVisibility(View.VISIBLE);
                later.setText(words == null ? R.string.dex_close : R.string.dex_words_done);
                // Clearing wordsFor lets refresh build the normal panels again.
                later.setOnClickListener(v -> {
                    wordsFor = null;
                    body.setText("");
                    refresh();
                });
            });
        }, "dex-words").start();
    }

    /**
     * Lays words out three per line, e.g. 12 words give four lines starting "1. ", "4. ", "7. ",
     * "10. ". trim drops the final newline.
     */
    static String numbered(String mnemonic) {
        String[] words = mnemonic.split(" ");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            out.append(i + 1).append(". ").append(words[i]).append(i % 3 == 2 ? "\n" : "    ");
        }
        return out.toString().trim();
    }

    private void nothing() {
        // Closes when a request had been on screen and none remains. The idle panel appears only
        // if nothing was shown before.
        if (!showing.isEmpty() && !showing.equals("nothing")) {
            finish();
            return;
        }
        show("nothing", getString(R.string.dex_title), getString(R.string.dex_prompt_nothing));
        yes.setVisibility(View.GONE);
        later.setText(R.string.dex_close);
        later.setOnClickListener(v -> finish());
    }

    /**
     * Filled inside the engine call. The string defaults keep the branches from meeting null, for
     * example payoutAccount when there is no offer.
     */
    private static final class Waiting {
        DexBridge.Pairing pairing;
        boolean keysWanted;
        boolean keysExist;
        boolean keysReady;
        boolean keysBusy;
        String keysMessage = "";
        boolean approval;
        JSONObject snapshot;
        String commitment = "";
        String startRefusal = "";
        boolean returnWanted;
        String unlocked = "0";
        String payoutAccount = "";
        boolean walletBusy;
        String walletError = "";
    }
}
