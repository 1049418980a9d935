/*
 * Builds an alert from the dialog info's title, message and two button labels, tied to the movie
 * view's position: the install button forwards a click to the controller, while the cancel button
 * and the back key forward a close.
 */
package com.elvovia.ad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elvovia.ad.internal.ad.Ad;

/**
 * Shows the install prompt as a modal dialog, not as a view, so getLayout returns null and release
 * does nothing. load must run before show.
 */
final class InstallDialog implements AdView {
    private final Context context;
    /**
     * Used only for its current playback position, passed with each click or close.
     */
    final MovieAdView movieView;
    final AdController actionHandler;
    private final Ad.AdCreative.InstallDialogInfo dialogInfo;
    @Nullable
    private Dialog dialog;

    InstallDialog(Context context, MovieAdView movieView, AdController actionHandler, Ad.AdCreative.InstallDialogInfo dialogInfo) {
        this.context = context;
        this.movieView = movieView;
        this.actionHandler = actionHandler;
        this.dialogInfo = dialogInfo;
    }

    @Override
    public FrameLayout getLayout() {
        return null;
    }

    @Override
    public void show() {
        // show does nothing until load has created the dialog.
        if (dialog == null) return;
        dialog.show();
    }

    @Override
    public void release() {
        // do nothing
    }

    @Override
    public void load() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(dialogInfo.title);

        TextView textView = new TextView(context);
        textView.setText(dialogInfo.message);

        builder.setView(textView);

        // A null label falls back to a fixed default text.
        builder.setPositiveButton(dialogInfo.installLabel != null ? dialogInfo.installLabel : "Install", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Exceptions from the controller are reported rather than thrown out of the
                    // dialog's click handling.
                    actionHandler.onAdClick(movieView.getCurrentPosition());
                } catch (Throwable t) {
                    ErrorReporter.reportError(t);
                }
            }
        });

        builder.setNegativeButton(dialogInfo.cancelLabel != null ? dialogInfo.cancelLabel : "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // AlertDialog buttons dismiss the dialog themselves, so only the close is
                    // forwarded.
                    actionHandler.handleClose(movieView.getCurrentPosition());
                } catch (Throwable t) {
                    ErrorReporter.reportError(t);
                }
            }
        });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the back key is handled; any other key returns false so the dialog
                // processes it normally.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    try {
                        // Back must dismiss explicitly because returning true consumes the key; if
                        // the close throws, false lets the dialog handle the key itself.
                        dialog.dismiss();
                        actionHandler.handleClose(movieView.getCurrentPosition());
                        return true;
                    } catch (Throwable t) {
                        ErrorReporter.reportError(t);
                    }
                }
                return false;
            }
        });

        // Each load builds a new dialog and replaces the reference, so show displays the latest
        // one.
        dialog = builder.create();
        // Leaves the buttons and the back key as the only ways to close it.
        dialog.setCanceledOnTouchOutside(false);
    }
}
