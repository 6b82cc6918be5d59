/*
 * A form for writing a comment: name, text, a 1 to 5 rating from a spinner, a user icon, and up to
 * five local picture attachments. Submit fills a Comment, stores the name and icon name in the
 * "map" SharedPreferences, and hands the comment and pictures to the host GeoInfoActivity through
 * startCommentPosting. Pictures from addLocalPicture appear as thumbnails before the add button
 * and are removed through onDelete. The form, including picture URIs, survives recreation through
 * onSaveInstanceState. clearForm deletes attachment files and thumbnails, and onDestroy runs it
 * too.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WriteCommentFragment extends Fragment implements ImageDialogFragment.OnImageDeleteListener
{
    private EditText nameInput;  // 用户写的名字

    private EditText commentInput;  // 用户写的评语

    private ImageView userIconView;  // 用户选的大头贴

    private Button submitButton;  // 提交评语的按钮

    private Spinner reputationSpinner;  // 评价的时候选个评分

    /**
     * Opened in onCreateView; it holds the last used name and icon name.
     */
    private SharedPreferences prefs;  // Shared Preferences

    private ToastPresenter toaster;  // 显示提示

    private LinearLayout picturesLayout;  // Layout holding picture buttons.

    private ImageButton addPictureButton;

    /**
     * Null means the default icon is shown; submit then removes the stored icon name.
     */
    private String userIconName;  // All we need is just the name not the actual id.

    /**
     * Each attachment owns files on disk, which onDelete, clearForm and onDestroy delete.
     */
    private List<ImageAttachment> localPictures = new ArrayList<ImageAttachment>();

    /**
     * A hook for subclasses; the submit button calls it and then passes the result to fillComment.
     */
    protected Comment createComment()
    {
        return new Comment();
    }

    /**
     * 把用户输入的内容填进评论。
     */
    protected Comment fillComment(Comment comment)
    {
        // The spinner lists "5" down to "1", so the rating is 5 minus the position: position 0
        // gives "5", position 2 gives "3".
        comment.reputation = String.valueOf(5 - reputationSpinner.getSelectedItemPosition());
        comment.text = commentInput.getText().toString();
        comment.userName = nameInput.getText().toString();
        comment.userIconName = userIconName;

        return comment;
    }

    public void setUserIcon(String iconName)
    {
        // getIdentifier returns 0 when no drawable has that name; a null name also gives 0.
        int iconId = iconName == null ? 0 : this.getResources().getIdentifier(iconName, "drawable", this.getActivity().getPackageName());

        // An unknown or null name falls back to the default drawable and stores a null name.
        if (iconId == 0)
        {
            iconId = DrawableRes.user_icon_young_man_01;
            iconName = null;
        }

        userIconView.setImageResource(iconId);
        userIconName = iconName;
    }

    private void addPictureView(final ImageAttachment attachment)
    {
        final ImageView thumbnailView = new ImageView(this.getActivity());
        thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The thumbnail file is decoded on the calling thread.
        thumbnailView.setImageBitmap(BitmapFactory.decodeFile(attachment.getThumbnailFile().getPath()));
        // onDelete finds this view by its resized-file path.
        thumbnailView.setTag(attachment.getResizedFile().getPath());
        thumbnailView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String originalUrl = (String)v.getTag();

                // show dialog
                ImageDialogFragment
                        .newInstance(WriteCommentFragment.this, attachment.getResizedFile().toString(), originalUrl)
                        .show(WriteCommentFragment.this.getChildFragmentManager(), "");  // use child fragment manager
            }
        });

        // The view copies the add button's layout params and goes at its index, so the button
        // stays last in the row.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) addPictureButton.getLayoutParams();
        int index = picturesLayout.indexOfChild(addPictureButton);

        picturesLayout.addView(thumbnailView, index, params);
        picturesLayout.requestLayout();
        thumbnailView.requestLayout();
    }

    @Override
    public void onDelete(String originalUrl, String clickedThumbnaiUrl)
    {
        // Remove the thumbnail item with an according tag in the thumbnail container
        final int n = picturesLayout.getChildCount();
        // Removal stops at the first match, before the shrinking child list is read past its end.
        for(int i = 0; i < n; ++i)
        {
            final View child = picturesLayout.getChildAt(i);
            if(child.getTag().equals(clickedThumbnaiUrl))
            {
                picturesLayout.removeView(child);
                break;
            }
        }

        // Remove the local picture file
        for (ImageAttachment attachment : this.localPictures)
        {
            // Only the first attachment with a matching path is deleted. The break also ends the
            // for-each over the list it just changed.
            if (attachment.getResizedFile().getPath().equals(originalUrl))
            {
                attachment.deleteFiles();
                this.localPictures.remove(attachment);
                break;
            }
        }

        // Make the "Add picture button" visible since there is one spot for a new picture
        if(addPictureButton.getVisibility() != View.VISIBLE && localPictures.size() < 5)
        {
            addPictureButton.setVisibility(View.VISIBLE);
        }

        picturesLayout.requestLayout();
    }

    public void addLocalPicture(ImageAttachment newPicture)
    {
        this.localPictures.add(newPicture);
        this.addPictureView(newPicture);
        // INVISIBLE hides the button but keeps its slot, so the row width does not change.
        if(this.localPictures.size() >= 5)
        {
            this.addPictureButton.setVisibility(View.INVISIBLE);
        }
    }

    public void clearForm()
    {
        // commentInput is null before onCreateView, e.g. when onDestroy runs without a view.
        if(commentInput != null)
        {
            commentInput.setText("");
        }

        // Clear the local pictures
        for (ImageAttachment attachment : this.localPictures)
        {
            attachment.deleteFiles();
        }
        this.localPictures.clear();

        // Views are gathered first and removed afterwards, because removing while indexing would
        // shift the children. Every child except ImageButtons goes, so the add button stays.
        ArrayList<View> stash = new ArrayList<View>();
        int n = this.picturesLayout.getChildCount();
        for(int i = 0; i < n; ++i)
        {
            final View child = picturesLayout.getChildAt(i);
            if(!(child instanceof ImageButton))
            {
                // put the picture view into the stash
                stash.add(child);
            }
        }

        for(View view: stash)
        {
            picturesLayout.removeView(view);
        }

        // Only the comment text and pictures are reset here. Name, icon and rating keep their
        // values.
        this.addPictureButton.setVisibility(View.VISIBLE);
        picturesLayout.requestLayout();
    }

    /*
     * ***********************************************************************
     * Fragment Lifecycle
     * ***********************************************************************
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        toaster = new ToastPresenter(this.getActivity());
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Private preferences named "map", shared with the submit handler below.
        prefs = getActivity().getSharedPreferences("map", Context.MODE_PRIVATE);

        View view = inflater.inflate(LayoutIds.fragmen_write_comment, null, false);
        nameInput = (EditText) view.findViewById(ResourceIds.fragment_writeComment_edit_userName);
        commentInput = (EditText) view.findViewById(ResourceIds.fragment_writeComment_edit_comment);

        // 评分
        reputationSpinner = (Spinner) view.findViewById(ResourceIds.fragment_writeComment_spinner_reputation);
        String[] options =
                {"5", "4", "3", "2", "1"};   // 名誉
        ReputationAdapter adapter = new ReputationAdapter(this.getActivity(), options);
        reputationSpinner.setAdapter(adapter);

        // 用户大头贴
        userIconView = (ImageView) view.findViewById(ResourceIds.fragment_writeComment_imgView_userIcon);
        userIconView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                UserIconDialogFragment userIconDialog = new UserIconDialogFragment();
                // The icon dialog uses the child fragment manager.
                userIconDialog.show(getChildFragmentManager(), "");
            }
        });

        // Referrence to the layout holding images of the posting.
        picturesLayout = (LinearLayout) view.findViewById(ResourceIds.fragment_writeComment_llayout_pictures);
        addPictureButton = (ImageButton) view.findViewById(ResourceIds.fragment_writeComment_imgBtn_addPicture);
        addPictureButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Prompt to enable the access to the photos if the required permissions are insufficient.
                if(!Permissions.hasStoragePermissions(getContext()))
                {
                    ToastPresenter toast = new ToastPresenter(getContext());
                    toast.showResourceMessage(StringResources.permissions_to_read_write_photos_in_external_storage_are_insufficient, Toast.LENGTH_LONG);
                    return;
                }

                // Prompt to let the user choose the way to get the pictures if required permissions are sufficient.
                ImagePickerDialogFragment dialog = ImagePickerDialogFragment.newInstance();
                // The picker is shown through the fragment's own manager, not the child one.
                dialog.show(getFragmentManager(), "");
            }
        });

        // 提交按钮
        submitButton = (Button) view.findViewById(ResourceIds.fragment_writeComment_btn_commentSubmit);
        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final Comment comment = createComment();
                fillComment(comment);

                try
                {
                    // 记住用户名和大头贴
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("user_name", comment.userName);
                    if (userIconName == null)
                    {
                        // With no chosen icon, the saved key is removed, so the next fresh form
                        // falls back to the default name.
                        editor.remove("user_icon_name");
                    }
                    else
                    {
                        editor.putString("user_icon_name", userIconName);
                    }
                    editor.commit();

                    // 提交评论
                    GeoInfoActivity activity = (GeoInfoActivity) getActivity();
                    activity.startCommentPosting(comment, WriteCommentFragment.this.localPictures);
                }
                catch (Exception e)
                {
                    // Any failure in saving or posting ends in the same generic error toast.
                    toaster.showResourceMessage(StringResources.error, Toast.LENGTH_SHORT);
                }
            }
        });

        // Restore the fields
        if (savedInstanceState == null)
        {
            // A fresh form loads the last saved name, uses "user_icon_young_man_01" when no icon
            // is stored, and selects position 2, i.e. rating "3".
            String name = prefs.getString("user_name", "");
            nameInput.setText(name);
            commentInput.setText("");
            this.setUserIcon(prefs.getString("user_icon_name", "user_icon_young_man_01"));
            reputationSpinner.setSelection(2);

            this.localPictures.clear();
        }
        else
        {
            // On restore, fields come from the bundle written by onSaveInstanceState.
            nameInput.setText(savedInstanceState.getString("user_name"));
            commentInput.setText(savedInstanceState.getString("comment"));
            this.setUserIcon(savedInstanceState.getString("user_icon_name"));
            // The 2 is a fallback for a bundle without the key, again rating "3".
            reputationSpinner.setSelection(savedInstanceState.getInt("reputation_index", 2));

            // Attachments are rebuilt from saved URIs; any that throw IOException are skipped and
            // lost.
            List<Uri> uriList = savedInstanceState.getParcelableArrayList("org_picture_uri_list");
            for (Uri uri : uriList)
            {
                try
                {
                    this.addLocalPicture(new ImageAttachment(this.getActivity(), uri));
                }
                catch (IOException e)
                {
                }
            }
        }

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Attachment files are deleted when the fragment is destroyed; after recreation, new
        // attachments are made from the saved URIs.
        this.clearForm();
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);

        // Hide the soft keyboard when this fragment is hidden.
        try
        {
            Activity activity = this.getActivity();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(hidden)
            {
                // If nothing has focus, getCurrentFocus returns null, the call throws, and the
                // catch swallows it, leaving the keyboard as it is.
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString("user_name", this.nameInput.getText().toString());
        outState.putString("comment", this.commentInput.getText().toString());
        // May be null; on restore, getString returns null and setUserIcon shows the default icon.
        outState.putString("user_icon_name", this.userIconName);
        outState.putInt("reputation_index", this.reputationSpinner.getSelectedItemPosition());

        // Only URIs are saved; the attachment files themselves are made again on restore.
        ArrayList<Uri> originalPictureUriList = new ArrayList<Uri>(localPictures.size());
        for (ImageAttachment attachment : this.localPictures)
        {
            originalPictureUriList.add(attachment.getUri());
        }
        outState.putParcelableArrayList("org_picture_uri_list", originalPictureUriList);
    }
}
