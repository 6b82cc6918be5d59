/*
 * Abstract fragment holding one text field; subclasses label it, name its post parameter and
 * persist its content. addTextParam adds the text to a parameter list for posting. Text handed
 * over before the view exists waits in pendingText and is applied in onCreateView, and the current
 * text is saved with the instance state and restored after recreation.
 */
package com.lanrelia.geoobjectmap;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.TextUtils;

public abstract class TextPostFragment extends Fragment {

    protected EditText input;
    private String pendingText;

    public abstract EditText bindInput(EditText original);
    public abstract String getParamName();
    public abstract String getNameForUser();
    public abstract void saveText(String src);

    public void addTextParam(List<BasicNameValuePair> params) {
        // input is assigned only in onCreateView, so this must run after the view exists. Empty
        // text adds no parameter and skips saveText.
        String src = input.getText().toString();
        if(!TextUtils.isEmpty(src)) {
            saveText(src);
            params.add(new BasicNameValuePair(getParamName(), src));
        }
    }

    /**
     * With no view yet the text is kept in pendingText; once applied, src becomes null so
     * pendingText is cleared and not applied a second time.
     */
    public void restoreText(String src) {
        if(input != null) {
            input.setText(src);
            src = null;
        }
        pendingText = src;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_text_post, container, false);
        TextView nameForUser = (TextView) view.findViewById(ResourceIds.fragment_textPost_text_nameForUser);
        nameForUser.setText(getNameForUser());
        input = (EditText) view.findViewById(ResourceIds.fragment_textPost_edit);
        // The returned EditText is not used; subclasses configure the field in place.
        bindInput(input);
        // Saved instance state takes precedence over pendingText.
        if(savedInstanceState != null) {
            restoreText(savedInstanceState.getString("text"));
        }
        else if(pendingText != null){
            restoreText(pendingText);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("text", input.getText().toString());
    }
}
