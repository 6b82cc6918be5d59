/*
 * Shows the EULA text from an asset file in a scrollable dialog that cannot be cancelled, with one
 * button that reports back to an EulaListener. The view-mode flag travels in the arguments bundle,
 * so it survives re-creation. The listener is taken from the host activity in onAttach, so that
 * activity must implement EulaListener. In view mode the button reads close, otherwise agree, and
 * either way the listener receives the mode and this fragment's tag.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * EULAを表示するダイアログ
 */
public class EulaDialogFragment extends DialogFragment {
	/**
	 * Set by the two-argument constructor, then overwritten with the host activity in onAttach.
	 */
	EulaListener listener;

	/**
	 * 表示モードとリスナーを指定して生成する
	 */
	public EulaDialogFragment(boolean viewMode, EulaListener listener) {
		super();
		this.listener = listener;
		Bundle args = new Bundle();
		args.putBoolean("IS_VIEW_MODE", viewMode);
		setArguments(args);
	}

	/**
	 * 再生成用の空のコンストラクタ
	 */
	public EulaDialogFragment() {
		// Used when the framework re-creates the fragment; it sets no arguments or listener
		// itself, so onCreateDialog depends on the restored arguments and onAttach supplying the
		// listener.
		super();
	}

	/**
	 * assetからEULAの内容を読み込む
	 */
	protected String loadEulaText(Context context) {
		String eulaFileName = context.getString(StringResources.EULA_file_name);
		String appName = context.getString(StringResources.app_name);
		InputStream is = null;
		BufferedReader br = null;
		String ret = null;
		try {
			is = context.getAssets().open(eulaFileName);
			br = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line;
			// readLine strips line endings, so each line gets a newline back; the text therefore
			// always ends with one.
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			ret = sb.toString();
			// Every occurrence of the marker in the asset text is replaced by the app name.
			ret = ret.replace("******APP_NAME_HERE********", appName);
		} catch (FileNotFoundException e) {
			// Any read failure, including a missing asset, yields the text ERROR instead of an
			// exception, so the dialog still opens.
			ret = "ERROR";
		} catch (Exception e) {
			ret = "ERROR";
		} finally {
			// Each close has its own try so that a null reader, left by a failed open, does not
			// stop the stream from being closed; closing the BufferedReader also closes the
			// underlying stream.
			try {
				br.close();
			} catch (Exception e) {

			}
			try {
				is.close();
			} catch (Exception e) {

			}
			br = null;
			is = null;
		}

		return ret;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement EulaListener.
		this.listener = (EulaListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		boolean viewMode = getArguments().getBoolean("IS_VIEW_MODE");
		String buttonTitle = getActivity().getString(viewMode ? StringResources.close : StringResources.agree);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(StringResources.EULA_dialog_title);
		TextView eulaTextView = new TextView(getActivity());
		// Web URLs in the EULA text become tappable links.
		eulaTextView.setAutoLinkMask(Linkify.WEB_URLS);
		eulaTextView.setText(loadEulaText(getActivity()));
		ScrollView scrollView = new ScrollView(getActivity());
		scrollView.addView(eulaTextView);
		builder.setView(scrollView);

		builder.setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// A NullPointerException from a missing listener is swallowed, so the click
					// then does nothing and the dialog closes.
					listener.onClickEULADialogButton(viewMode, getTag());
				} catch (NullPointerException e) {

				}
			}
		});
		// Back presses and outside taps do not dismiss the dialog, leaving the button as the only
		// way to close it.
		setCancelable(false);
		// The same fragment instance is kept across configuration changes, so its listener field
		// survives rotation.
		setRetainInstance(true);

		return builder.create();
	}

	/**
	 * EULAダイアログのボタン押下を受け取るリスナー
	 */
	public interface EulaListener {
		public void onClickEULADialogButton(boolean viewMode, String tag);
	}
}
