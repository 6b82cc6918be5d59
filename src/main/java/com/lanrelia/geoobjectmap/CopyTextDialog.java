/*
 * Alert dialog that shows a title and message; its positive button copies the message to the
 * system clipboard as plain text. newInstance stores both strings in the fragment arguments under
 * the keys that onCreateDialog reads back, so the text also comes back when the system recreates
 * the dialog.
 */
package com.lanrelia.geoobjectmap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class CopyTextDialog extends DialogFragment {

    public static CopyTextDialog newInstance(String title, String message) {
        CopyTextDialog fragment = new CopyTextDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("msg", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Bundle args = getArguments();
        // The arguments must be set, as newInstance does; message is final so the button listener
        // can capture it.
        final String message = args.getString("msg");
        builder.setTitle(args.getString("title"));
        builder.setMessage(message);

        builder.setPositiveButton(StringResources.copy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The label only describes the clip; the single item carries the message text.
                String label = "text_data";
                ClipData.Item item = new ClipData.Item(message);
                String[] mimeTypes = new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN};
                ClipData data = new ClipData(new ClipDescription(label, mimeTypes), item);
                // getActivity() is read at click time, while the dialog is still attached.
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(data);
            }
        });

        return builder.create();
    }

}
