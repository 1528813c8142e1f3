/*
 * A horizontal row with the number field, a hidden spinner and an OK label. Focus on the field and
 * taps on OK both go to a weakly held delegate. Saving builds an InfoNumberModel marked as
 * internal and as an ID number, swaps OK for the spinner, and lets the delegate's completion swap
 * them back.
 */
package com.zalrebex.project.screens.contacts;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** The field where the user types the in-app ID number of a contact who has none, with its save button. */
public class EnterIdNumberView extends LinearLayout {

    /** Told when the typed number is saved or the field gets focus. */
    public interface EnterInternalNumberViewDelegate {
        void onIdNumberSaveClick(InfoNumberModel model, Function1<? super Boolean, Unit> completition);

        void onInternalTextEditGotFocuse();
    }

    /**
     * 48 density-independent pixels, converted with the system display metrics once when the class
     * loads.
     */
    public static int enterInternalNumberViewHeight = (int) (48 * android.content.res.Resources.getSystem().getDisplayMetrics().density);

    /**
     * Held weakly. Once it is cleared or unset, focus is not reported and OK does nothing.
     */
    public WeakReference<EnterInternalNumberViewDelegate> delegate;
    private final EditText numberEditText;
    private final ProgressBar saveProgress;
    private final TextView saveTextView;
    /** The stored ID number this field edits; null when it enters a new one. */
    private String oldFullNumber;

    public EnterIdNumberView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        numberEditText = new EditText(context);
        numberEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        numberEditText.setHint("ID");
        addView(numberEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        saveProgress = new ProgressBar(context);
        saveProgress.setVisibility(View.GONE);
        addView(saveProgress);
        saveTextView = new TextView(context);
        saveTextView.setText(android.R.string.ok);
        saveTextView.setPadding(24, 12, 24, 12);
        addView(saveTextView);
        numberEditText.setOnFocusChangeListener((v, hasFocus) -> {
            EnterInternalNumberViewDelegate d = delegate != null ? delegate.get() : null;
            if (hasFocus && d != null) d.onInternalTextEditGotFocuse();
        });
        saveTextView.setOnClickListener(v -> save());
    }

    /** Hands the typed number to the delegate, showing progress until it answers. */
    private void save() {
        EnterInternalNumberViewDelegate d = delegate != null ? delegate.get() : null;
        // Without a delegate, the label stays visible and no model is built.
        if (d == null) return;
        InfoNumberModel model = new InfoNumberModel();
        // Spaces are removed, so "12 34 5" becomes "12345" and is stored as both the full number
        // and the number.
        String number = numberEditText.getText().toString().replace(" ", "");
        model.setFullNumber(number);
        model.setNumber(number);
        model.setInternal(true);
        model.setIdNumber(true);
        // A null old number means the model describes a new ID rather than a change to a stored
        // one.
        model.setOldFullNumber(oldFullNumber);
        saveTextView.setVisibility(View.GONE);
        saveProgress.setVisibility(View.VISIBLE);
        // Whatever flag the delegate passes, the completion restores the label so OK can be tapped
        // again. It touches views, so it must run on the main thread.
        d.onIdNumberSaveClick(model, ok -> {
            saveProgress.setVisibility(View.GONE);
            saveTextView.setVisibility(View.VISIBLE);
            return Unit.INSTANCE;
        });
    }

    public void setOldFullNumber(String oldFullNumber) {
        this.oldFullNumber = oldFullNumber;
    }

    public EditText getNumberEditText() {
        return numberEditText;
    }

    public View getSaveProgress() {
        return saveProgress;
    }

    public View getSaveTextView() {
        return saveTextView;
    }

    public void getFocus() {
        numberEditText.requestFocus();
    }
}
