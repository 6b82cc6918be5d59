/*
 * Shows a row of thumbnails for a post and caps the visible total at five. The row mixes pictures
 * already on the server (AnimatedImageItem) with newly attached local files (ImageAttachment).
 * Each thumbnail is inserted just before the add button. Server thumbnails load on a pool of five
 * threads, while local ones are decoded directly. A delete from ImageDialogFragment removes the
 * view, and then either deletes the local attachment's files or flags the server item as removed;
 * the host later reads the results through putPictureFiles and putRemovedPictureIds. onCreate must
 * run before any server thumbnail is drawn, because it sets the URL bases and the executor.
 */
package com.lanrelia.geoobjectmap;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PicturePostFragment extends Fragment implements ImageDialogFragment.OnImageDeleteListener
{
    /**
     * Deleting a server picture does not take it out of this list; it only sets its removed flag,
     * so putRemovedPictureIds can still report it.
     */
    private List<AnimatedImageItem> serverPictures = new ArrayList<AnimatedImageItem>();  // 服务器上的图片

    /**
     * Each attachment owns files on disk, which are deleted on a user delete or by
     * clearLocalPictures in onDestroy.
     */
    private List<ImageAttachment> localPictures = new ArrayList<ImageAttachment>();  // 本地的图片

    private LinearLayout picturesLayout;  // 用于容纳图片的线性容器

    private ImageButton addPictureButton;  // 添加图片的按钮

    private TextView tooManyPicturesText;  // 对用户说：太多图片了

    /**
     * Base for full-size server pictures; it is joined with imageName when the image dialog opens.
     */
    private String pictureBaseUrl;

    /**
     * Set in onCreate from ServerUrls and used by buildServerPath.
     */
    private String baseUrl;  // 缩略图的基础链接

    /**
     * Created in onCreate with five threads and shut down in onDestroy.
     */
    private ExecutorService imageExecutor;

    // 在添加按钮前插入图片视图, 点击时弹出图片对话框.
    private void addPictureView(BaseSerializable newPicture, boolean isDelayed)
    {
        // The new view takes the add button's layout params, so it gets the same size. Inserting
        // at the button's index pushes the button one slot right, so the button stays last.
        final ImageView thumbnailView = new ImageView(this.getActivity());
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) addPictureButton.getLayoutParams();
        int index = picturesLayout.indexOfChild(addPictureButton);
        picturesLayout.addView(thumbnailView, index, params);
        // The count includes newPicture only because both callers put it into its list first:
        // addLocalPicture adds it before calling, and setServerPictures assigns serverPictures
        // before looping.
        updateAddButtonVisibility();
        picturesLayout.requestLayout();
        thumbnailView.invalidate();

        // base picture setup
        if (newPicture instanceof ImageAttachment)
        {
            final ImageAttachment attachment = (ImageAttachment) newPicture;
            thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            thumbnailView.setImageBitmap(BitmapFactory.decodeFile(attachment.getThumbnailFile().getPath()));
            // The tag is the key onDelete matches on: the resized file path for a local picture,
            // and the thumbnail URL for a server picture.
            thumbnailView.setTag(attachment.getResizedFile().getPath());
            thumbnailView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // For a local picture both strings given to the dialog are the same
                    // resized-file path, since File.toString returns the path.
                    String originalUrl = (String)v.getTag();
                    ImageDialogFragment
                            .newInstance(PicturePostFragment.this, attachment.getResizedFile().toString(), originalUrl)
                            .show(PicturePostFragment.this.getChildFragmentManager(), "");  // use child fragment manager
                }
            });
        }
        else if (newPicture instanceof AnimatedImageItem)
        {
            final AnimatedImageItem pictureItem = (AnimatedImageItem) newPicture;
            String thumbnailUrl = buildServerPath(pictureItem);
            thumbnailView.setTag(thumbnailUrl);
            thumbnailView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String originalUrl = (String)v.getTag();
                    // The dialog gets the full-size URL built from pictureBaseUrl, while the
                    // view's tag still holds the thumbnail URL from baseUrl.
                    ImageDialogFragment
                            .newInstance(PicturePostFragment.this, PicturePostFragment.this.pictureBaseUrl + "/" + pictureItem.imageName, originalUrl)
                            .show(PicturePostFragment.this.getChildFragmentManager(), "");
                }
            });
            thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // A small progress animation fills the view until the loader replaces it with the
            // downloaded thumbnail.
            AnimatedImageItem.loadAnimatedDrawable(thumbnailView, this.getActivity(), DrawableRes.small_progress);
            ImageLoader loader = new ImageLoader(thumbnailUrl, thumbnailView, ImageView.ScaleType.CENTER_INSIDE);
            if (isDelayed)
            {
                // The 1500 ms delay is only used when setServerPictures is called with isDelayed,
                // which onCreateView does when restoring from saved state.
                loader.setDelayMillis(1500L);
            }
            // The download runs on the pool, so the UI thread never waits for the network here.
            imageExecutor.submit(loader);
        }
    }

    private String buildServerPath(AnimatedImageItem newPicture)
    {
        // The base and the image name are joined with one slash, e.g. base "B" and imageName
        // "a.jpg" give "B/a.jpg". onDelete rebuilds the same string to find the item.
        return this.baseUrl + "/" + newPicture.imageName;
    }

    // 真正清理本地图片域就在这里啦
    private void clearLocalPictures()
    {
        // The files are deleted before the list is cleared, so no attachment is dropped from
        // tracking while its files remain.
        for (ImageAttachment attachment : this.localPictures)
        {
            attachment.deleteFiles();
        }
        this.localPictures.clear();
    }

    /**
     * Counts what is on screen: server items not flagged removed, plus every local attachment. For
     * example, 3 server items with 1 removed and 2 local pictures give 4.
     */
    private int countVisiblePictures()
    {
        int visiblePictureCount = 0;

        for (AnimatedImageItem pictureItem : this.serverPictures)
        {
            if (!pictureItem.removed)
            {
                visiblePictureCount++;
            }
        }

        visiblePictureCount += this.localPictures.size();

        return visiblePictureCount;
    }

    private void updateAddButtonVisibility()
    {
        // With 4 visible pictures, 1 slot is free and the button stays. At 5 the button turns
        // INVISIBLE, which keeps its slot in the row, and the warning text appears.
        int freePictureCount = 5 - this.countVisiblePictures();
        if (freePictureCount < 1)
        {
            this.addPictureButton.setVisibility(View.INVISIBLE);
            this.tooManyPicturesText.setVisibility(View.VISIBLE);
        }
        else
        {
            this.addPictureButton.setVisibility(View.VISIBLE);
            this.tooManyPicturesText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDelete(String originalUrl, String clickedThumbnaiUrl)
    {
        // Remove the thumbnail item with an according tag in the thumbnail container
        final int n = picturesLayout.getChildCount();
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
            // Only the first matching attachment is removed. The break also stops the for-each
            // from going on over a list it has just changed.
            if (attachment.getResizedFile().getPath().equals(originalUrl))
            {
                attachment.deleteFiles();
                this.localPictures.remove(attachment);
                break;
            }
        }

        // And mark the server picture deleted
        for (AnimatedImageItem pictureItem : this.serverPictures)
        {
            // A server item has no stored tag, so its thumbnail URL is rebuilt the same way
            // addPictureView built the tag.
            String thumbnailUrl = this.buildServerPath(pictureItem);
            if(thumbnailUrl.equals(clickedThumbnaiUrl))
            {
                pictureItem.removed = true;
                break;
            }
        }

        // The count is redone after the lists change, so the add button comes back once a slot
        // frees up.
        updateAddButtonVisibility();
        picturesLayout.requestLayout();
    }

    // Put the local picture files into the map.
    public void putPictureFiles(Map<String, File> pictureFiles)
    {
        // Keys run "picture_0", "picture_1", … in list order; entries with the same key already in
        // the map are overwritten.
        int i = 0;
        for(ImageAttachment attachment : this.localPictures)
        {
            pictureFiles.put("picture_" + i, attachment.getResizedFile());
            ++i;
        }
    }

    // Add a local picture
    public void addLocalPicture(ImageAttachment newPicture)
    {
        this.localPictures.add(newPicture);
        // A local picture is drawn at once, with no loader delay.
        boolean isDelayed = false;
        this.addPictureView(newPicture, isDelayed);
    }

    // 把删除服务器上的图片的ID列表放到map里
    public void putRemovedPictureIds(Map<String, String> map)
    {
        // Labels of removed server items are joined with commas, e.g. labels 7 and 9 give "7,9".
        // If none were removed, the key is not put at all.
        StringBuilder builder = new StringBuilder();
        for (AnimatedImageItem pictureItem : serverPictures)
        {
            if (pictureItem.removed)
            {
                if (builder.length() > 0)
                {
                    builder.append(",");
                }
                builder.append(pictureItem.label);
            }
        }
        if (builder.length() > 0)
        {
            map.put("picture_ids_to_remove", builder.toString());
        }
    }

    public void setServerPictures(List<AnimatedImageItem> pictureItems, boolean isDelayed)
    {
        // A null argument leaves the current list and views untouched.
        if (pictureItems == null)
        {
            return;
        }

        // The same list object is kept, not a copy, and it is stored even before the view exists;
        // onCreateView later passes it back in to build the thumbnails.
        this.serverPictures = pictureItems;

        // picturesLayout is null until onCreateView runs, so before that the list is only stored.
        if (picturesLayout == null)
        {
            return;
        }

        for (AnimatedImageItem pictureItem : pictureItems)
        {
            // Items already flagged removed get no view.
            if (!pictureItem.removed)
            {
                addPictureView(pictureItem, isDelayed);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        pictureBaseUrl = ServerUrls.getPictureBaseUrl(this.getActivity());
        baseUrl = ServerUrls.getThumbnailBaseUrl(this.getActivity());
        // At most five thumbnail loaders run at once; further ones wait in the pool's queue.
        imageExecutor = Executors.newFixedThreadPool(5);
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(LayoutIds.fragment_picture_post, null, false);

        tooManyPicturesText = (TextView) view.findViewById(ResourceIds.fragment_picturePost_text_tooManyPictures);
        picturesLayout = (LinearLayout) view.findViewById(ResourceIds.fragment_picturePost_llayout_pictures);

        addPictureButton = (ImageButton) view.findViewById(ResourceIds.fragment_picturePost_imgBtn_addPicture);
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

                // Choose the way to acquire the pictures
                ImagePickerDialogFragment dialog = ImagePickerDialogFragment.newInstance();
                // The picker is shown through the fragment's own manager, while the image dialog
                // uses the child fragment manager.
                dialog.show(getFragmentManager(), "");
            }
        });

        // On a fresh start, local pictures are dropped. Any server list set before the view
        // existed is then drawn without delay.
        if (savedInstanceState == null)  // Initialization
        {
            this.localPictures.clear();
            this.setServerPictures(this.serverPictures, false);
        }
        else  // Restoring
        {
            // On restore, the saved server list replaces the current one, and its thumbnails load
            // with the 1500 ms delay.
            this.serverPictures = (List<AnimatedImageItem>) savedInstanceState.getSerializable("server_picture_list");
            this.setServerPictures(this.serverPictures, true);

            // Local attachments are rebuilt from their saved URIs. A URI that throws IOException
            // is skipped, so that picture silently disappears.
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
        // shutdownNow interrupts loaders that are running and drops queued ones; shutdown alone
        // would let them finish.
        this.imageExecutor.shutdown();
        this.imageExecutor.shutdownNow();
        // The local files are deleted when the fragment is destroyed. After recreation,
        // onCreateView makes new attachments from the saved URIs.
        this.clearLocalPictures();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The cast needs the list to be Serializable. The default ArrayList is; a list passed to
        // setServerPictures must be too.
        outState.putSerializable("server_picture_list", (Serializable) this.serverPictures);

        // Only URIs are saved; the resized and thumbnail files are made again on restore.
        ArrayList<Uri> originalPictureUriList = new ArrayList<Uri>(localPictures.size());
        for (ImageAttachment attachment : this.localPictures)
        {
            originalPictureUriList.add(attachment.getUri());
        }
        outState.putParcelableArrayList("org_picture_uri_list", originalPictureUriList);
    }
}
