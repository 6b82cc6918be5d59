/*
 * Binds Comment objects to comment rows: text, author, formatted time, an author icon chosen by
 * drawable name, a one-to-five star reputation, and a strip of picture thumbnails loaded through
 * the inherited image cache. Two optional parts, a geo-object header and a like button with a
 * count, are switched on at construction and report clicks through OnCommentActionListener.
 * getView resets everything each branch touches because rows are recycled. release() shuts down
 * image loading and drops the held references, after which rows should no longer be bound.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.Serializable;
import java.util.List;

public class CommentAdapter extends CachedImageArrayAdapter<Comment> {
	private boolean showLikeButtons = false;
	private boolean showGeoObjectInfo = false;
	private String imageDirectory;
	private String packageName;
	private LayoutInflater inflater;
	private Resources resources;
	private GeoDatabase database;
	private TimestampFormatter dateFormatter;
	private LinearLayout.LayoutParams imageParams;
	private FragmentActivity activity;
	private OnCommentActionListener listener;
	
	public CommentAdapter(FragmentActivity activity, List<Comment> objects, boolean shouldShowGeoObjectInfo, OnCommentActionListener listener) {
		super(activity, 0, objects);
		this.activity = activity;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		resources = activity.getResources();
		packageName = getContext().getPackageName();
		imageDirectory = ServerUrls.getPictureBaseUrl(activity);
		dateFormatter = new TimestampFormatter();
		//为评论图片设定布局参数
		final float scale = activity.getResources().getDisplayMetrics().density;
		// Thumbnails are 50dp squares with a 4dp left margin and a 10dp top margin. At density 2.0
		// that is a 100 px side with margins of 8 px and 20 px. One LayoutParams object is shared
		// by every thumbnail.
		int side = Math.round(50 * scale);
		imageParams = new LinearLayout.LayoutParams(side, side);
		imageParams.leftMargin = Math.round(4 * scale);
		imageParams.topMargin = Math.round(10 * scale);
		
		// Read once here, so a change to the like setting only shows in adapters created
		// afterwards.
		showLikeButtons = ((MainApplication)activity.getApplication()).isLikeFeatureEnabled();
		showGeoObjectInfo = shouldShowGeoObjectInfo;
		
		database = GeoDatabase.getInstance(activity);
		
		this.listener = listener;
	}
	
	@Override
	public void release() {
		super.release();
		activity = null;
		inflater = null;
		resources = null;
		imageParams = null;
		database = null;
		listener = null;
	}
	
	public void clearComments() {
		// Removes from the front until the list is empty. Each ArrayAdapter.remove notifies
		// observers by default, so this produces one change per comment.
		while (getCount() > 0) {
			remove(getItem(0));
		}
	}
	
	public interface OnCommentActionListener {
		void onClickLikeCommentButton(final Comment comment);
		void onClickCommentGeoObjectInfo(Comment comment);
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if(convertView == null) {
			view = inflater.inflate(LayoutResources.view_list_item_comment, null);
		} else {
			view = convertView;
		}
		
		final Comment comment = getItem(position);
		
		final ViewGroup layLocInfo = (ViewGroup)view.findViewById(IdResources.view_listItem_comment_LinearLayout_geoObjectInfoParent);
		final ImageView imgMarkerPin = (ImageView)view.findViewById(IdResources.view_listItem_comment_ImageView_geoObjectMarkerPin);
		final TextView txtLocName = (TextView)view.findViewById(IdResources.view_listItem_comment_text_geoObjectName);
		final TextView txtComment = (TextView)view.findViewById(IdResources.view_listItem_comment_text_comment);
		final TextView txtUserName = (TextView)view.findViewById(IdResources.view_listItem_comment_text_userName);
		final ImageView imgUserRepu = (ImageView)view.findViewById(IdResources.view_listItem_comment_imgView_reputation);
		final TextView txtDatetime = (TextView)view.findViewById(IdResources.view_listItem_comment_text_time);
		final ImageView imgUserIcon = (ImageView)view.findViewById(IdResources.view_listItem_comment_imgView_userIcon);
		final LinearLayout picturesLayout = (LinearLayout)view.findViewById(IdResources.view_listItem_comment_llayout_pictures);
		final LinearLayout hukidashi = (LinearLayout)view.findViewById(IdResources.view_listItem_comment_llayout_hukidashi);
		final ViewGroup layLikeButtonParent = (ViewGroup)view.findViewById(IdResources.view_listItem_comment_RelativeLayout_likeButtonParent);
		final ImageView imgLikeButtonIcon = (ImageView)view.findViewById(IdResources.view_listItem_comment_ImageView_likeButtonIcon);
		final ProgressBar progressLikeButton = (ProgressBar)view.findViewById(IdResources.view_listItem_comment_progress_likeButton);
		final TextView txtNumOfLikes = (TextView)view.findViewById(IdResources.view_listItem_comment_text_numOfLikes);
		
		if (showGeoObjectInfo) {
			layLocInfo.setVisibility(View.VISIBLE);
			layLocInfo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The listener is read at click time because release() may have set it to
					// null.
					final OnCommentActionListener listener = CommentAdapter.this.listener;
					if (listener != null) listener.onClickCommentGeoObjectInfo(comment);
				}
			});
			
			// A missing or empty name shows the bracketed nameless label in grey instead.
			if (TextUtils.isEmpty(comment.geoObjectName)) {
				txtLocName.setText(StringResources.nameless_spot_with_brackets);
				txtLocName.setTextColor(Color.parseColor("#B0B0B0"));
			} else {
				txtLocName.setText(comment.geoObjectName);
				txtLocName.setTextColor(resources.getColor(ColorRes.text_comment_info));
			}
		}
		else {
			// Even when hidden, the text and colour are reset so a recycled row cannot carry
			// another comment's name.
			layLocInfo.setVisibility(View.GONE);
			layLocInfo.setOnClickListener(null);
			txtLocName.setText(null);
			txtLocName.setTextColor(resources.getColor(ColorRes.text_comment_info));
		}
		
		txtComment.setText(comment.text);
		txtUserName.setText(comment.userName);
		txtDatetime.setText(dateFormatter.formatTimestamp(comment.commentDate));
		
		String userIconName = comment.userIconName;
		if (userIconName == null) {
			imgUserIcon.setImageResource(DrawableResources.user_icon_unknown);
		}
		// getIdentifier returns 0 when no drawable has that name, and a null name maps to 0
		// directly, so both fall back to the unknown-user icon.
		int resourceID = userIconName == null ? 0 : resources.getIdentifier(userIconName, "drawable", packageName);
		if (resourceID == 0) {
			imgUserIcon.setImageResource(DrawableResources.user_icon_unknown);
		} else {
			imgUserIcon.setImageResource(resourceID);
		}
		
		// Only the exact strings 1 to 5 pick a star drawable; anything else, including null,
		// clears the image.
		if ("1".equals(comment.reputation))
			imgUserRepu.setImageResource(DrawableResources.start_1);
		else if ("2".equals(comment.reputation))
			imgUserRepu.setImageResource(DrawableResources.start_2);
		else if ("3".equals(comment.reputation))
			imgUserRepu.setImageResource(DrawableResources.start_3);
		else if ("4".equals(comment.reputation))
			imgUserRepu.setImageResource(DrawableResources.start_4);
		else if ("5".equals(comment.reputation))
			imgUserRepu.setImageResource(DrawableResources.start_5);
		else imgUserRepu.setImageDrawable(null);
		
		// Thumbnails are rebuilt on each bind, one CacheImageView per picture, because the
		// recycled row may have held a different number.
		picturesLayout.removeAllViews();
		for (final AnimatedImageItem pic : comment.pictures) {
			ImageView imageView = new CacheImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final Intent intent = new Intent(getContext(), NetworkPictureViewActivity.class);
					// indexOfChild is evaluated at click time and gives the tapped thumbnail's
					// position among the current children, which matches its index in
					// comment.pictures.
					intent.putExtra("picture_index", picturesLayout.indexOfChild(v));
					intent.putExtra("picture_list", (Serializable)comment.pictures);
					getContext().startActivity(intent);
				}
			});
			picturesLayout.addView(imageView, imageParams);
			// The URL joins the picture directory and the image name with a slash, so base and
			// p1.jpg give base/p1.jpg. loadImage tags the view with that URL and checks the cache.
			loadImage(imageDirectory + "/" + pic.imageName, imageView);
		}
		
		hukidashi.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// A long press on the speech bubble offers the comment id for copying; returning
				// true consumes the event.
				CopyTextDialog
				.newInstance(getContext().getString(StringResources.comment_id), comment.id)
				.show(activity.getSupportFragmentManager(), "");
				return true;
			}
		});
		
		if (showLikeButtons) {
			layLikeButtonParent.setVisibility(View.VISIBLE);
			layLikeButtonParent.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The spinner replaces the icon until the row is bound again, because binding
					// below resets both views.
					imgLikeButtonIcon.setVisibility(View.INVISIBLE);
					progressLikeButton.setVisibility(View.VISIBLE);
					final OnCommentActionListener listener = CommentAdapter.this.listener;
					if (listener != null) listener.onClickLikeCommentButton(comment);
				}
			});
			
			progressLikeButton.setVisibility(View.INVISIBLE);
			imgLikeButtonIcon.setVisibility(View.VISIBLE);
			
			// Likes recorded in the local GeoDatabase tint the icon with the already-liked colour.
			if (database.hasCommentLike(comment.id)) {
				imgLikeButtonIcon.setColorFilter(getContext().getResources().getColor(ColorRes.already_liked), PorterDuff.Mode.SRC_IN);
			} else {
				imgLikeButtonIcon.setColorFilter(null);
			}
			int numOfLikes = comment.likesCount;
			// A count of -1 is shown as a question mark.
			txtNumOfLikes.setText( numOfLikes == -1 ? "?" : String.valueOf(numOfLikes) );
		} else {
			layLikeButtonParent.setVisibility(View.GONE);
			layLikeButtonParent.setOnClickListener(null);
		}
        return view;
    }
}
