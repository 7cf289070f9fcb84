package com.zenverel.appk.components;

import android.os.CountDownTimer;

import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.R;
import com.zenverel.appk.dialogs.DialogFactory;
import com.zenverel.appk.services.RecipeRepository;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.Query;

/**
 * Časovač, který detekuje špatné síťové připojení na základě timeoutu při komunikaci s FireStore.
 *
 */
public class ConnectionTimeoutTimer extends CountDownTimer {

    private BaseActivity context;

    private boolean responseReceived;

    /**
     * Konstruktor.
     *
     * @param context  Aktuální kontext
     * @param query    FireStore query
     * @param callback Callback metoda
     */
    public ConnectionTimeoutTimer(BaseActivity context, Query query, RecipeRepository.QueryCallback callback) {
        // The response has 10 seconds to arrive, and the flag is checked every second.
        super(10000, 1000);
        this.context = context;
        // The loading state stays on until onFinish runs.
        context.setLoading(true);

        RecipeRepository.getInstance().runQuery(query, result -> {
            // The flag is set before the callback runs. The next tick ends the timer, so loading
            // clears up to one second after the response.
            markConnected();
            callback.accept(result);
        });

        start();
    }

    /**
     * Konstruktor.
     *
     * @param context  Aktuální kontext
     * @param doc    FireStore dokument
     * @param callback Callback metoda
     */
    public ConnectionTimeoutTimer(BaseActivity context, DocumentReference doc, RecipeRepository.DocumentCallback callback) {
        super(10000, 1000);
        this.context = context;
        context.setLoading(true);

        RecipeRepository.getInstance().getDocument(doc, result -> {
            markConnected();
            if (result != null) {
                callback.accept(result);
            } else {
                // A null document is treated as no connection, and the notice is shown at once.
                showNotConnectedNotice();
            }
        });

        start();
    }

    /**
     * Zobrazí dialog, informující o nedostupnosti internetu.
     */
    private void showNotConnectedNotice() {
        DialogFactory.getInstance(context).createConfirmDialog(context.getString(R.string.not_connected), context.getString(R.string.not_connected_body), null);
    }

    /**
     * Uloží stav, že odpověď z FireStore dorazila.
     */
    private void markConnected() {
        responseReceived = true;
    }

    @Override
    public void onFinish() {
        context.setLoading(false);
        // The notice appears only when no response arrived within the 10 seconds.
        if (!responseReceived) {
            showNotConnectedNotice();
        }
    }

    @Override
    public void onTick(long l) {
        if (responseReceived) {
            // onFinish is called directly to clear loading. cancel() then stops further ticks and
            // the timer's own onFinish.
            onFinish();
            cancel();
        }
    }
}
