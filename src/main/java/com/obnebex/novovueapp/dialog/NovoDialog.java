/*
 * Builds a styled, untitled dialog that cannot be cancelled, from the default layout, a layout id
 * or a given view. A static list records each dialog of this class while it is showing, through
 * show, dismiss and cancel listeners, so dismissAll can close them all at once. The setDialog
 * overloads fill the title, message, optional extra view and yes/no buttons, hide the empty parts,
 * and send every button click to the one listener set through setOnClickListener.
 */
package com.obnebex.novovueapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.obnebex.novovueapp.R;

import java.util.ArrayList;

public class NovoDialog extends Dialog {
    /**
     * Static and shared by all instances: a dialog is added when shown and removed when dismissed
     * or cancelled.
     */
    private static final ArrayList<DialogInterface> mShowingDialogs = new ArrayList<DialogInterface>();

    public static void dismissAll() {
        for (DialogInterface di : mShowingDialogs) {
            di.dismiss();
        }
        // Cleared outright after the loop, so no entry remains whatever the dismiss listeners have
        // done.
        mShowingDialogs.clear();
    }

    private View.OnClickListener mClickListener = null;

    public NovoDialog(Context context) {
        super(context, R.style.share_note_style);
        // The feature request must come before setContentView, since Android rejects window
        // features once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the back key does not close the dialog and only a dismiss call does.
        setCancelable(false);
        setContentView(R.layout.dialog);

        init();
    }

    public NovoDialog(Context context, int layoutId) {
        super(context, R.style.share_note_style);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        // The given layout needs the ids dialog_title, dialog_message, dialog_yes and the others
        // that setDialog looks up if that method is called.
        setContentView(layoutId);

        init();
    }

    public NovoDialog(Context context, View contentView) {
        super(context, R.style.share_note_style);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setContentView(contentView);

        init();
    }

    // Tracks showing dialogs so that dismissAll can close them
    private void init() {
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mShowingDialogs.add(dialog);
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mShowingDialogs.remove(dialog);
            }
        });
        // Cancel also removes the entry; a second removal of a dialog already gone just returns
        // false.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mShowingDialogs.remove(dialog);
            }
        } );
    }

    /**
     * One listener serves both buttons, so it must tell them apart by the clicked view.
     */
    public void setOnClickListener(View.OnClickListener l) {
        mClickListener = l;
    }

    public void setDialog(String title, String text, String yes) {
        ((TextView)findViewById(R.id.dialog_title)).setText(title);
        ((TextView)findViewById(R.id.dialog_message)).setText(text);

        // All three strings must be non-null; an empty title or message hides its view, so a title
        // of "" collapses the title row.
        findViewById(R.id.dialog_title).setVisibility(title.isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.dialog_message).setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);

        final TextView tv_yes = (TextView)findViewById(R.id.dialog_yes);
        // An empty yes text hides the button, but its click listener is still attached.
        tv_yes.setVisibility(yes.isEmpty() ? View.GONE : View.VISIBLE);
        tv_yes.setText(yes);
        tv_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so it may be set after setDialog; until
                // then, clicks do nothing.
                if (mClickListener == null) return;
                mClickListener.onClick(v);
            }
        });
    }

    public void setDialog(String title, String text, String yes, String no) {
        setDialog(title, text, yes);

        // The divider is made INVISIBLE rather than GONE, so it keeps its space.
        if (yes.isEmpty() && no.isEmpty())
            findViewById(R.id.dialog_line_0).setVisibility(View.INVISIBLE);

        // With an empty no text, the no button and dialog_line_1 keep the visibility they have in
        // the layout.
        if (no.isEmpty()) return;

        TextView tv_no = (TextView)findViewById(R.id.dialog_no);
        tv_no.setVisibility(View.VISIBLE);
        tv_no.setText(no);
        tv_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener == null) return;
                mClickListener.onClick(v);
            }
        });

        findViewById(R.id.dialog_line_1).setVisibility(View.VISIBLE);
    }

    public void setDialog(String title, String text, View message, String yes, String no) {
        if (message != null) {
            ((ViewGroup)findViewById(R.id.dialog_content)).addView(message);
            findViewById(R.id.dialog_content).setVisibility(View.VISIBLE);
        }
        setDialog(title, text, yes, no);
    }
}
