package com.lanrelia.geoobjectmap;

/**
 * View ids by name.
 */
public final class IdResources {
    public static final int fragment_2stateORSearch_chbox_2StateORoptions = R.id.fragment_2stateORSearch_chbox_2StateORoptions;
    public static final int fragment_2stateORSearch_listView = R.id.fragment_2stateORSearch_listView;
    public static final int fragment_2stateORSearch_llayout_contentsParent = R.id.fragment_2stateORSearch_llayout_contentsParent;
    public static final int fragment_2stateORSearch_llayout_root = R.id.fragment_2stateORSearch_llayout_root;
    public static final int view_infoWindow_imgView_thumbnail = R.id.view_infoWindow_imgView_thumbnail;
    public static final int view_infoWindow_llayout_commentGroup = R.id.view_infoWindow_llayout_commentGroup;
    public static final int view_infoWindow_text_latestComment = R.id.view_infoWindow_text_latestComment;
    public static final int view_infoWindow_text_title = R.id.view_infoWindow_text_title;
    public static final int view_listItem2state_chbox = R.id.view_listItem2state_chbox;
}
