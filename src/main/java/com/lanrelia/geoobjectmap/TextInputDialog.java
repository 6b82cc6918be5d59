/*
 * Dialog fragment that asks for one line of text and hands the result back to whoever opened it.
 * The caller passes a message, an optional input type and an optional Serializable baggage through
 * the arguments. OK sends the fragment tag, the text and the baggage to the listener; back press
 * or the Cancel button sends only the tag. The listener is the parent fragment when it implements
 * TextInputListener, else the host activity, and it is looked up again at each callback rather
 * than stored.
 */
package com.lanrelia.geoobjectmap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.Serializable;

public class TextInputDialog extends DialogFragment {

    public interface TextInputListener {
        void onTextInput(String tag,
                         String text,
                         Serializable baggage);
        void onTextInputCanceled(String tag);
    }

    public static TextInputDialog newInstance(String message) {
        TextInputDialog fragment = new TextInputDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null inputType or baggage leaves its key unset, so onCreateDialog keeps the default input
     * type and getBaggage returns null.
     */
    public static TextInputDialog newInstanceWithInput(String message, Integer inputType, Serializable baggage) {
        TextInputDialog fragment = new TextInputDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        if(inputType != null) {
            args.putInt("input_type", inputType);
        }
        if(baggage != null) {
            args.putSerializable("baggage", baggage);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With no parent fragment, or a parent that is not a TextInputListener, the thrown Exception
     * or ClassCastException falls through to the activity. If the activity is not one either, the
     * result is null and callers skip the callback.
     */
    protected TextInputListener getCallbackListener() {
        TextInputListener listener;
        try {
            Fragment parent = getParentFragment();
            if(parent == null) {
                throw new Exception();
            }
            listener = (TextInputListener) parent;
        }
        catch(Exception e) {
            try {
                listener = (TextInputListener) getActivity();
            }
            catch(Exception e2) {
                listener = null;
            }
        }

        return listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        TextInputListener listener = getCallbackListener();
        if(listener != null) {
            listener.onTextInputCanceled(getTag());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText input = new EditText(getActivity());
        input.setSingleLine(true);
        // Both factory methods set arguments, so getArguments() is non-null here.
        if(getArguments().containsKey("input_type")) {
            input.setInputType(getArguments().getInt("input_type"));
        }
        FrameLayout container = new FrameLayout(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        int margin = DisplayUtils.dpToPx(getActivity(), 20.0F);
        // The field is placed inside a FrameLayout so the margin can inset it on all four sides of
        // the dialog.
        params.setMargins(margin, margin, margin, margin);
        container.addView(input, params);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(null);
        builder.setMessage(getArguments().getString("message"));
        builder.setView(container);


        builder.setPositiveButton(StringResources.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is read at click time; the listener is resolved now, so a host
                // recreated since the dialog opened still receives it.
                TextInputListener listener = getCallbackListener();
                if(listener != null) {
                    listener.onTextInput(getTag(),
                            input.getText().toString(),
                            getBaggage()
                    );
                }
            }
        });


        builder.setNegativeButton(StringResources.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel() leads to onCancel, so the Cancel button is reported the same way as a
                // back press.
                dialog.cancel();
            }
        });

        return builder.create();
    }

    /**
     * Null when there are no arguments or no baggage was given.
     */
    public Serializable getBaggage() {
        Bundle args = getArguments();
        if(args != null) {
            return args.getSerializable("baggage");
        }
        return null;
    }
}
