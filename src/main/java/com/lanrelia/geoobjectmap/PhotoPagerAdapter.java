/*
 * Pager adapter that builds one image view per photo and loads it from the picture base URL joined
 * by "/" to the item's imageName, using the loading and caching of CachedImagePagerAdapter.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

public class PhotoPagerAdapter extends CachedImagePagerAdapter {

    private List<AnimatedImageItem> photos;
    private String imageDirectory;

    public PhotoPagerAdapter(Context context, int placeHolderResourceId, List<AnimatedImageItem> photos) {
        super(context, placeHolderResourceId);

        // The base URL is read once here, so every page uses the value current at construction.
        this.imageDirectory = ServerUrls.getPictureBaseUrl(context);
        this.photos = photos;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // instantiateItem returns the view itself as the page key, so removing that object removes
        // the page, and isViewFromObject matches them by identity.
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        AnimatedImageItem item = photos.get(position);
        CacheImageView imageView = new CacheImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String mediumUrl = imageDirectory + "/" + item.imageName;
        loadImage(mediumUrl, imageView);

        container.addView(imageView);
        return imageView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == (CacheImageView)object);
    }
}
