/*
 * Builds and shows the app's alert dialogs through static helpers. Most start from the shared
 * builder in getAlertDialog, fill in a title, message and buttons, register the result through
 * setCurrentDialog, show it, and then size its window with getAlertSize. Only one dialog is
 * tracked at a time, and registering a new one first dismisses the previous one, so opening a
 * tracked dialog here closes the last tracked one. Other helpers cover a copyable message, a
 * permission text with HTML links, a rates dialog, a list dialog built by AlertObject, and a call
 * prompt that is never tracked.
 */
package com.zalrebex.project.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.call.CallHelper;
import com.zalrebex.project.core.ExtensionsKt;
import com.zalrebex.project.core.services.impl.ZangiConfigurationService;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.settings.RatesInfoDialog;

import resources.IdResources;
import resources.LayoutResources;
import resources.ResourceStrings;
import resources.StyleResources;

public class AlertDialogUtils {

    /**
     * Log tag taken from the class's canonical name, used only when dismissing the tracked dialog
     * fails.
     */
    private final static String TAG = AlertDialogUtils.class.getCanonicalName();

    /**
     * The single dialog this class tracks. setCurrentDialog replaces it and dismissCurrentDialog
     * clears it. Because it is static, it keeps the dialog, and through it the dialog's context,
     * until it is replaced or cleared.
     */
    private static AlertDialog sCurrentDialog;

    /**
     * Shows the fixed app title, a string-resource message and an OK button whose listener is
     * empty, so pressing it only does the builder's default dismissal. A null context returns
     * without showing anything.
     */
    public static void showAlertWithMessage(Context context, int message, boolean cancelable) {
        if (context == null) {
            return;
        }
        AlertDialog.Builder alertDialog = getAlertDialog(context);
        alertDialog.setTitle(ResourceStrings.titel_zangi);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(cancelable);
        alertDialog.setPositiveButton(ResourceStrings.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog dialog = alertDialog.create();
        // Any dismissal of this dialog clears the slot, but only while the slot still points at
        // this dialog, so a newer dialog registered meanwhile stays tracked.
        dialog.setOnDismissListener(dialog1 -> {
            if (sCurrentDialog == dialog1) {
                dismissCurrentDialog();
            }
        });
        setCurrentDialog(dialog);
        dialog.show();
        // The width is 90 percent of the smaller screen side and the height follows the content;
        // it is applied after show.
        dialog.getWindow().setLayout(getAlertSize(), ActionBar.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Shows a message the user can copy. The standard alert body is replaced by a custom layout
     * that holds the text, an OK label and a copy area.
     */
    public static void showAlertWithMessageForCopy(Context context, String message, boolean cancelable) {
        if (context == null) {
            return;
        }
        AlertDialog.Builder alertDialog = getAlertDialog(context);
        alertDialog.setCancelable(cancelable);
        AlertDialog dialog = alertDialog.create();
        setCurrentDialog(dialog);
        dialog.show();
        dialog.getWindow().setLayout(getAlertSize(), ActionBar.LayoutParams.WRAP_CONTENT);
        // The custom content is set after show, so it replaces the alert layout that has already
        // been built; the views below can only be looked up after this call.
        dialog.setContentView(LayoutResources.copy_alert_dialog_view);
        View copy_container = dialog.findViewById(IdResources.copy_container);
        TextView mess_text = (TextView) dialog.findViewById(IdResources.mess_text_view_id);
        TextView ok_text = (TextView) dialog.findViewById(IdResources.ok_text_view_id);
        ok_text.setOnClickListener(v -> dialog.dismiss());
        ExtensionsKt.setTextWithDividerIfNeeded(mess_text, message);
        copy_container.setOnClickListener(v -> {
            // The context is cast to Activity for the clipboard helper, so callers pass an
            // Activity here. Copying the text also closes the dialog.
            Activity activity = (Activity) context;
            CallHelper.CopyToClipboard(activity, "screen_tab_more_item_text", message);
            dialog.dismiss();
        });
    }

    /**
     * String-message twin of the first overload. It upper-cases the OK label in the default
     * locale, and it sets no dismiss listener, so the slot is cleared only by a cancel or by the
     * next dialog.
     */
    public static void showAlertWithMessage(Context context, String message, boolean cancelable) {
        if (context == null) {
            return;
        }
        AlertDialog.Builder alertDialog = getAlertDialog(context);
        alertDialog.setTitle(ResourceStrings.titel_zangi);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(cancelable);
        String ok =  context.getString(ResourceStrings.ok);
        ok = ok.toUpperCase();
        alertDialog.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog dialog = alertDialog.create();
        setCurrentDialog(dialog);
        dialog.show();
        dialog.getWindow().setLayout(getAlertSize(), ActionBar.LayoutParams.WRAP_CONTENT);
    }

    /**
     * A title id of 0 leaves the dialog untitled. The positive label is upper-cased and wired to
     * the caller's listener.
     */
    public static void showAlertWithMessage(Context context, int title, int message, int positiveButton, DialogInterface.OnClickListener onClickListener, boolean cancelable) {
        if (context == null) {
            return;
        }
        AlertDialog.Builder alertDialog = getAlertDialog(context);
        if (title != 0) {
            alertDialog.setTitle(title);
        }
        alertDialog.setMessage(message);
        alertDialog.setCancelable(cancelable);
        alertDialog.setPositiveButton(context.getString(positiveButton).toUpperCase(), onClickListener);
        AlertDialog dialog = alertDialog.create();
        dialog.setOnDismissListener(dialog1 -> {
            if (sCurrentDialog == dialog1) {
                dismissCurrentDialog();
            }
        });
        setCurrentDialog(dialog);
        // The context is cast to Activity. When that activity is finishing, the dialog is still
        // registered as current but is never shown or resized.
        if (!((Activity) context).isFinishing()) {
            dialog.show();
            dialog.getWindow().setLayout(getAlertSize(), ActionBar.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * String-message twin of the previous method, without the finishing check or the dismiss
     * listener.
     */
    public static void showAlertWithMessage(Context context, int title, String message, int positiveButton, DialogInterface.OnClickListener onClickListener, boolean cancelable) {
        if (context == null) {
            return;
        }
        AlertDialog.Builder alertDialog = getAlertDialog(context);
        if (title != 0) {
            alertDialog.setTitle(title);
        }
        alertDialog.setMessage(message);
        alertDialog.setCancelable(cancelable);
        alertDialog.setPositiveButton(context.getString(positiveButton).toUpperCase(), onClickListener);
        AlertDialog dialog = alertDialog.create();
        setCurrentDialog(dialog);
        dialog.show();
        dialog.getWindow().setLayout(getAlertSize(), ActionBar.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Delegates with isCapital set to false, so both labels keep the case of their resources.
     */
    public static void showAlertWithMessage(Context context, int title, int message, int positiveButton,
                                            int negativeButton, DialogInterface.OnClickListener positiveOnClickListener,
                                            DialogInterface.OnClickListener negativeOnClickListener, boolean cancelable) {
        showAlertWithMessage(context, title, message, positiveButton, negativeButton, positiveOnClickListener, negativeOnClickListener, cancelable, false);
    }

    /**
     * Two-button dialog. A message id of 0 returns before anything is built. isCapital decides
     * whether both labels are upper-cased in the default locale.
     */
    public static void showAlertWithMessage(Context context, int title, int message, int positiveButton,
                                            int negativeButton, DialogInterface.OnClickListener positiveOnClickListener,
                                            DialogInterface.OnClickListener negativeOnClickListener, boolean cancelable, boolean isCapital) {
        if (context == null || message == 0) {
            return;
        }
        AlertDialog.Builder alertDialog = getAlertDialog(context);
        if (title != 0) {
            alertDialog.setTitle(title);
        }
        alertDialog.setMessage(message);
        alertDialog.setCancelable(cancelable);
        if (isCapital) {
            alertDialog.setPositiveButton(context.getString(positiveButton).toUpperCase(), positiveOnClickListener);
            alertDialog.setNegativeButton(context.getString(negativeButton).toUpperCase(), negativeOnClickListener);
        } else {
            alertDialog.setPositiveButton(context.getString(positiveButton), positiveOnClickListener);
            alertDialog.setNegativeButton(context.getString(negativeButton), negativeOnClickListener);
        }
        AlertDialog dialog = alertDialog.create();
        setCurrentDialog(dialog);
        dialog.show();
        dialog.getWindow().setLayout(getAlertSize(), ActionBar.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Three-button variant with all labels upper-cased. The builder places each button by its
     * role, not by the order of these calls.
     */
    public static void showAlertWithMessage(Context context, int title, int message,
                                            int positiveButton,
                                            int negativeButton, int neutralButton,
                                            DialogInterface.OnClickListener positiveOnClickListener,
                                            DialogInterface.OnClickListener negativeOnClickListener,
                                            DialogInterface.OnClickListener neutralOnClickListener,
                                            boolean cancelable) {
        if (context == null) {
            return;
        }
        AlertDialog.Builder alertDialog = getAlertDialog(context);
        if (title != 0) {
            alertDialog.setTitle(title);
        }
        alertDialog.setMessage(message);
        alertDialog.setCancelable(cancelable);
        alertDialog.setPositiveButton(context.getString(positiveButton).toUpperCase(), positiveOnClickListener);
        alertDialog.setNeutralButton(context.getString(neutralButton).toUpperCase(), neutralOnClickListener);
        alertDialog.setNegativeButton(context.getString(negativeButton).toUpperCase(), negativeOnClickListener);
        AlertDialog dialog = alertDialog.create();
        setCurrentDialog(dialog);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(getAlertSize(), ActionBar.LayoutParams.WRAP_CONTENT);
        }
    }


    /**
     * Two-button dialog whose message is a Spannable, so styled text and link spans survive.
     * Unlike the int overloads, this one always sets the title.
     */
    public static void showAlertWithMessage(Context context, int title, Spannable message, int positiveButton,
                                               int negativeButton, DialogInterface.OnClickListener positiveOnClickListener,
                                               DialogInterface.OnClickListener negativeOnClickListener, boolean cancelable) {
        if (context == null) {
            return;
        }
        AlertDialog.Builder alertDialog = getAlertDialog(context);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(cancelable);
        alertDialog.setPositiveButton(context.getString(positiveButton).toUpperCase(), positiveOnClickListener);
        alertDialog.setNegativeButton(context.getString(negativeButton).toUpperCase(), negativeOnClickListener);
        AlertDialog dialog = alertDialog.create();
        setCurrentDialog(dialog);
        dialog.show();

        // The message TextView exists only once the dialog has been shown, so this runs after
        // show. LinkMovementMethod lets link spans react to taps. Any failure, such as the view
        // not being found, is ignored and the dialog stays as it is.
        try {
            ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception ignored) {}


        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(getAlertSize(), ActionBar.LayoutParams.WRAP_CONTENT);
        }
    }


    /**
     * Shows a message together with a caller-supplied view and no buttons. The user can only close
     * it by cancelling, when it is cancelable, or it is closed by code.
     */
    public static void showAlertWithMessageView(Context context, int title, CharSequence message, View view, boolean cancelable) {
        if (context == null) {
            return;
        }
        AlertDialog.Builder alertDialog = getAlertDialog(context);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(cancelable);
        alertDialog.setView(view);
        AlertDialog dialog = alertDialog.create();
        setCurrentDialog(dialog);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(getAlertSize(), ActionBar.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Passing -1 for either button id leaves that button out, so one call can show zero, one or
     * two buttons. For example, a real positive id with negativeButton -1 gives a single
     * upper-cased positive button.
     */
    public static void showAlertWithMessage(Context context, int title, String message, int positiveButton,
                                            int negativeButton, DialogInterface.OnClickListener positiveOnClickListener,
                                            DialogInterface.OnClickListener negativeOnClickListener, boolean cancelable) {
        if (context == null) {
            return;
        }
        AlertDialog.Builder alertDialog = getAlertDialog(context);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(cancelable);
        if (positiveButton != -1) {
            alertDialog.setPositiveButton(context.getString(positiveButton).toUpperCase(), positiveOnClickListener);
        }
        if (negativeButton != -1) {
            alertDialog.setNegativeButton(context.getString(negativeButton).toUpperCase(), negativeOnClickListener);
        }
        AlertDialog dialog = alertDialog.create();
        setCurrentDialog(dialog);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(getAlertSize(), ActionBar.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Same as the first overload but with a caller-chosen title, set without the 0 check used
     * elsewhere.
     */
    public static void showAlertWithMessage(Context context, int title, int message, boolean cancelable) {
        if (context == null) {
            return;
        }
        AlertDialog.Builder alertDialog = getAlertDialog(context);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(cancelable);
        alertDialog.setPositiveButton(ResourceStrings.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog dialog = alertDialog.create();
        setCurrentDialog(dialog);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(getAlertSize(), ActionBar.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Dismisses and forgets the tracked dialog; nothing happens when none is tracked.
     */
    public static void dismissCurrentDialog() {
        if (sCurrentDialog != null) {
            try {
                sCurrentDialog.dismiss();
            } catch (Exception e) {
                Log.e(TAG, "Can't dismiss dialog");
            }

            // The slot is cleared even after a failed dismiss, so the same dialog is not dismissed
            // again later.
            sCurrentDialog = null;
        }
    }

    /**
     * Passing null dismisses the tracked dialog and leaves the slot empty. Passing the dialog that
     * is already tracked dismisses it before storing it again.
     */
    public static void setCurrentDialog(AlertDialog dialog) {
        dismissCurrentDialog();
        sCurrentDialog = dialog;
    }

    public static AlertDialog getCurrentDialog() {
        return sCurrentDialog;
    }

    /**
     * Shared starting point for the builders. A null context falls back to the application's main
     * context. Every builder starts cancelable, and on cancel it calls setCurrentDialog(null),
     * which dismisses whatever dialog is tracked at that moment and empties the slot.
     */
    public static AlertDialog.Builder getAlertDialog(Context context) {
        context = context == null ? MainApplication.Companion.getMainContext() : context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context , StyleResources.CustomAlertDialog);
        builder.setCancelable(true);
        builder.setOnCancelListener(dialog -> setCurrentDialog(null));
        return builder;
    }

    /**
     * Returns without showing when the activity is null or finishing, or the country name is null
     * or empty. The dialog is shown before it is registered, and registering it dismisses the
     * previously tracked dialog, not this one.
     */
    public static void showRatesInfoDialog(Activity activity, BaseScreen screen, String countryName, String countryIsoCode) {
        if (activity == null || activity.isFinishing() || TextUtils.isEmpty(countryName)) {
            return;
        }

        RatesInfoDialog ratesInfo = new RatesInfoDialog(activity, screen, countryName, countryIsoCode,  StyleResources.CustomAlertDialog);
        ratesInfo.show();
        setCurrentDialog(ratesInfo);
    }

    /**
     * The negative button always cancels, which fires the builder's cancel listener and clears the
     * slot; only the positive action comes from the caller.
     */
    public static void showWarningDialogFromSms(Context context, int title, int message, int positiveButton, int negativeButton, DialogInterface.OnClickListener onClickListener, boolean cancelable) {
        if (context == null) {
            return;
        }
        AlertDialog.Builder alertDialog = getAlertDialog(context);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(cancelable);
        alertDialog.setPositiveButton(context.getString(positiveButton).toUpperCase(), onClickListener);
        alertDialog.setNegativeButton(context.getString(negativeButton).toUpperCase(), (dialog, which) -> dialog.cancel());
        AlertDialog dialog = alertDialog.create();
        setCurrentDialog(dialog);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(getAlertSize(), ActionBar.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Example: if getRealSize returns 1080 and 2340, the smaller is 1080, and 1080 * 90 / 100 =
     * 972 pixels. Multiplying before dividing keeps the percentage exact up to integer truncation,
     * so 1081 gives 97290 / 100 = 972. The application context is used, so the result does not
     * depend on the caller's context.
     */
    public static int getAlertSize() {
        int[] realSize = ProjectUtils.getRealSize(MainApplication.Companion.getMainContext());
        return Math.min(realSize[0], realSize[1]) * 90 / 100;
    }

    public static void createContactPermissionDialog(Context context, int titleResId, int messageResId, int positiveButton, int negativeButton,
                                                     DialogInterface.OnClickListener onClickPositiveListener, DialogInterface.OnClickListener onClickNegativeListener,
                                                     boolean cancelable) {

        // The context must not be null, because it is used here before any check. The message
        // resource may hold HTML, and an empty string returns before anything is built.
        final String message = context.getString(messageResId);

        if(TextUtils.isEmpty(message)) {
            return;
        }

        // The text goes into its own TextView instead of setMessage, so the parsed HTML links can
        // be made tappable with LinkMovementMethod.
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        // 25 dp is converted to pixels and used as padding on all four sides, around 16 sp text.
        int padding = ProjectUtils.dpToPx(25);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(Html.fromHtml(message));
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder alertDialog = getAlertDialog(context);
        alertDialog.setTitle(titleResId);
        alertDialog.setCancelable(cancelable);
        String positiveButtonTitle =  context.getString(positiveButton).toUpperCase();
        alertDialog.setPositiveButton(positiveButtonTitle, onClickPositiveListener);
        String negativeButtonTitle =  context.getString(negativeButton).toUpperCase();
        alertDialog.setNegativeButton(negativeButtonTitle, onClickNegativeListener);
        alertDialog.setView(textView);
        AlertDialog dialog = alertDialog.create();
        setCurrentDialog(dialog);

        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ActionBar.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Compares the current thread with the main looper's thread. When they differ, the dialog is
     * posted through runOnUiThread; otherwise it is built right away, because views must be
     * created on the UI thread.
     */
    public static void showVrappNewDialogOnMainLooper(Activity activity, String label, String phone, String name, boolean phoneContact) {
        if (Thread.currentThread().getId() != activity.getMainLooper().getThread().getId()) {
            activity.runOnUiThread(() -> showVrappNewDialog(activity, label, phone, name, phoneContact));
        } else {
            showVrappNewDialog(activity, label, phone, name, phoneContact);
        }
    }

    public static void showVrappNewDialog(Activity activity, String label, String phone, String name, boolean phoneContact) {
        // A plain Dialog that is never registered, so setCurrentDialog and dismissCurrentDialog do
        // not close it.
        final Dialog dialogVrapp = new Dialog(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout ll = (LinearLayout) inflater.inflate(LayoutResources.vrapp_dialog, null);
        Button allowBtn = ll.findViewById(IdResources.allow_btn_id);
        Button norThanksBtn = ll.findViewById(IdResources.no_thanks_btn_id);

        allowBtn.setOnClickListener(v -> {
            // Asks for permission with request code 1001 and acts only when the callback reports
            // it granted. The dialog is cancelled right after the request is made, so the callback
            // may run after the dialog is gone.
            ZangiPermissionUtils.hasPermission(activity, 1001, true, (perms, hasPermission) -> {
                if (hasPermission) {
                    // callVideo(false) runs before either call path. phoneContact then chooses
                    // between zangiOut and _makeCall.
                    CallHelper.callVideo(false);
                    if (phoneContact) {
                        CallHelper.zangiOut(activity, phone, name);
                    } else {
                        CallHelper._makeCall(activity, phone, name);
                    }
                    // Once a call is started, the number is saved under a fixed configuration key.
                    ZangiConfigurationService.INSTANCE.putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", phone, true);
                }
            });
            dialogVrapp.cancel();
        });
        norThanksBtn.setOnClickListener(v -> {
            dialogVrapp.cancel();
        });

        // The no-title feature must be requested before setContentView, because Android throws if
        // a window feature is requested after content is added.
        dialogVrapp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogVrapp.setContentView(ll);
        dialogVrapp.show();
    }

    /**
     * List dialog whose body AlertObject builds from data. The enum chooses the title, message and
     * buttons, and enum values without a case get no title or buttons beyond the list.
     */
    public static void showDialogList(
            Context context,
            Object data,
            AlertObject.FOR_WHICH_DIALOG_ENUM dialogEnum,
            AlertObject.DialogListItemClickDelegate dialogItemClickDelegate) {

        AlertObject alertObject = new AlertObject(context, data, dialogItemClickDelegate, dialogEnum);
        LinearLayout mainLayout = alertObject.getMMainLayout();

        AlertDialog.Builder dialog = getAlertDialog(context);
        dialog.setView(mainLayout);
        dialog.setCancelable(true);

        switch (dialogEnum) {
            case DATA_STORAGE_TIME:
                dialog.setTitle(context.getResources().getString(ResourceStrings.keep_media));
            break;
            case CACHE_USAGE_MEDIA_TYPE:
                dialog.setTitle(context.getResources().getString(ResourceStrings.cache_usage));
                String negativeTitle = context.getString(ResourceStrings.cancel).toUpperCase();
                dialog.setNegativeButton(negativeTitle, (dialog1, which) -> dismissCurrentDialog());
                String positiveTitleStart = context.getString(ResourceStrings.clear_cache).toUpperCase();
                // The positive label is the upper-cased clear-cache text followed by a size
                // formatted from 0 bytes in parentheses.
                String title = positiveTitleStart.concat(" (".concat(ZangiEngineUtils.fileSizeToReadableStr(0L)).concat(")"));
                dialog.setPositiveButton(title, (dialog1, which) -> {
                    // The chosen selections are passed on only when the list is not null; the
                    // dialog closes either way.
                    if (alertObject.getChoosedList() != null) {
                        dialogItemClickDelegate.choosedSelections(alertObject.getChoosedList());
                    }
                    dismissCurrentDialog();
                });
            break;
            case SAME_CONTACT:
                dialog.setTitle(context.getResources().getString(ResourceStrings.alert_save_contact_title));
                dialog.setMessage(context.getResources().getString(ResourceStrings.alert_save_contact_message));
                String newPositiveTitle = context.getString(ResourceStrings.create_new_contact);
                // Closes the dialog first, then reports index 0 for creating a new contact and 1
                // for adding to an existing one.
                dialog.setPositiveButton(newPositiveTitle, (dialog1, which) -> {
                    dismissCurrentDialog();
                    dialogItemClickDelegate.dialogItemClick(0);
                });
                String newNegativeTitle = context.getString(ResourceStrings.add_to_existing_contact);
                dialog.setNegativeButton(newNegativeTitle, (dialog1, which) -> {
                    dismissCurrentDialog();
                    dialogItemClickDelegate.dialogItemClick(1);
                });
            break;
            case DELETE_MESSAGE:
                dialog.setTitle(context.getResources().getString(ResourceStrings.delete));
            break;
            case DELETE_USER_HISTORE:
                dialog.setTitle(context.getResources().getString(ResourceStrings.sign_out));
                dialog.setMessage(context.getResources().getString(ResourceStrings.delete_history_after_signing_out));
            break;
            case NOTIFICATION_PREVIEW:
                dialog.setTitle(context.getResources().getString(ResourceStrings.notification_preview_text));
            break;
        }

        AlertDialog create = dialog.create();
        setCurrentDialog(create);
        create.show();

        // The buttons are fetched after show, once the alert layout exists, and handed to
        // AlertObject together with the list it built.
        Button positiveButton = create.getButton(DialogInterface.BUTTON_POSITIVE);
        alertObject.setPositiveButton(positiveButton);
        Button negativeButton = create.getButton(DialogInterface.BUTTON_NEGATIVE);
        alertObject.setNegativeButton(negativeButton);

        if (create.getWindow() != null) {
            create.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ActionBar.LayoutParams.WRAP_CONTENT);
        }
    }
}
