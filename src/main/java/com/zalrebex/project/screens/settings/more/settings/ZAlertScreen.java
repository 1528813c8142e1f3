/*
 * Builds a single-choice list in code: a bold title and one PrivacySettingsRadioItem per item.
 * Each row's click calls choose with its index. choose checks only that row, tells the delegate,
 * then dismisses the dialog. The delegate and the dialog are held by weak references, so this view
 * keeps neither alive.
 */
package com.zalrebex.project.screens.settings.more.settings;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.zalrebex.project.R;
import com.zalrebex.project.core.ExtensionsKt;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The content of a single-choice dialog: a title and one radio row per item. Choosing a row checks it, tells the
 * delegate its index and closes the dialog given with {@link #setAlert}.
 */
public class ZAlertScreen extends LinearLayout {

    private final TextView titleView;
    private final List<PrivacySettingsRadioItem> rows = new ArrayList<>();
    private final WeakReference<ZAlertDelegate> delegate;
    /**
     * Null until setAlert; before that, choose still reports the index but leaves the dialog open.
     */
    private WeakReference<AlertDialog> alert;

    public ZAlertScreen(@Nullable Context context, String[] items, int checkedItem, WeakReference<ZAlertDelegate> delegate) {
        super(context);
        this.delegate = delegate;
        setOrientation(VERTICAL);
        int padding = ExtensionsKt.getDp(16);
        titleView = new TextView(getContext());
        titleView.setTextSize(18f);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.color_black_text_color));
        titleView.setPadding(padding, padding, padding, ExtensionsKt.getDp(8));
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // A checkedItem outside the item indexes, such as -1, leaves all rows unchecked.
        for (int i = 0; i < items.length; i++) {
            // A final copy, so each lambda keeps its own row's index.
            final int index = i;
            PrivacySettingsRadioItem row = new PrivacySettingsRadioItem(getContext());
            row.setTitle(items[i]);
            row.setChecked(i == checkedItem);
            row.setOnClickListener(v -> choose(index));
            rows.add(row);
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setAlert(WeakReference<AlertDialog> alert) {
        this.alert = alert;
    }

    private void choose(int index) {
        // The rows share no RadioGroup, so the single choice is kept here. E.g. choosing 2 of
        // three rows unchecks 0 and 1 and checks 2.
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).setChecked(i == index);
        }
        // An empty reference, or one whose object was collected, skips that step.
        ZAlertDelegate d = delegate != null ? delegate.get() : null;
        if (d != null) {
            d.onRadioButtonClick(index);
        }
        AlertDialog dialog = alert != null ? alert.get() : null;
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
