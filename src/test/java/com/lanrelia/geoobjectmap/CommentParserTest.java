/*
 * Feeds hand-written XML replies to the comment and like parsers through the xml helper, which
 * wraps each body as a UTF-8 byte stream. The parsed items are checked field by field. One test
 * renders a parsed comment through CommentAdapter in a Robolectric activity to see which icon the
 * row gets. An error element in the comment list makes the parser throw
 * AppExceptions.NetworkException with that code, while the like parsers return the code in their
 * result.
 */
package com.lanrelia.geoobjectmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The comment list reply: pictures join the comment before them, the flag and the error element; the like replies' error codes. */
@RunWith(RobolectricTestRunner.class)
public class CommentParserTest {
    @Test
    public void picturesBelongToThePrecedingCommentAndMissingLikesAreUnknown() throws Exception {
        // There are two comments: the first is followed by two pictures, and the second has no
        // likes_of_comment attribute and no pictures. The info element carries the first-comment
        // flag.
        ResultHolder result = CommentParser.parseComments(xml("<comments>"
                + "<comment comment_id=\"7\" comment=\"a\" reputation=\"5\" likes_of_comment=\"2\" coordinate_id=\"1001\"/>"
                + "<picture picture_id=\"1\" picture_file_name=\"p1.jpg\"/><picture picture_id=\"2\" picture_file_name=\"p2.jpg\"/>"
                + "<comment comment_id=\"6\" comment=\"b\" reputation=\"1\"/>"
                + "<info is_reach_first_comment=\"true\"/></comments>"));
        assertEquals(2, result.items.size());
        assertEquals("7", result.items.get(0).id);
        assertEquals(2, result.items.get(0).likesCount);
        assertEquals("p2.jpg", result.items.get(0).pictures.get(1).imageName);
        // With no likes_of_comment attribute the count is -1, which is kept apart from zero likes.
        assertEquals(-1, result.items.get(1).likesCount);
        assertTrue(result.items.get(1).pictures.isEmpty());
        assertTrue(result.reachedFirstComment);

        // With no info element, the flag stays false.
        assertFalse(CommentParser.parseComments(xml("<comments/>")).reachedFirstComment);
    }

    @Test
    public void aCommentWithoutUserIconShowsTheUnknownIcon() throws Exception {
        ResultHolder result = CommentParser.parseComments(xml("<comments><comment comment_id=\"8\" comment=\"c\" reputation=\"3\"/></comments>"));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The adapter is given the parsed list directly, and this comment has no user icon name.
        CommentAdapter adapter = new CommentAdapter(activity, result.items, false, null);
        View row = adapter.getView(0, null, new FrameLayout(activity));
        ImageView icon = (ImageView) row.findViewById(IdResources.view_listItem_comment_imgView_userIcon);
        // getCreatedFromResId shows which drawable resource was set on the ImageView.
        assertEquals(DrawableResources.user_icon_unknown, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void errorElementAbortsWithItsCode() throws Exception {
        try {
            // A comment comes before the error, yet the call still throws, so no partial list is
            // returned.
            CommentParser.parseComments(xml("<comments><comment comment_id=\"1\"/><error error_code=\"system_maintenance\"/></comments>"));
            fail();
        } catch (AppExceptions.NetworkException e) {
            assertEquals("system_maintenance", e.errorCode);
        }
    }

    @Test
    public void likeRepliesKeepTheServersErrorCode() throws Exception {
        String reply = "<response><error error_code=\"system_maintenance\"/></response>";
        // Both like parsers keep the code in their result instead of throwing.
        assertEquals("system_maintenance", CommentLikeParser.parseCommentLikeResponse(xml(reply)).errorCode);
        assertEquals("system_maintenance", GeoObjectLikeParser.parseGeoObjectLikeResponse(xml(reply)).errorCode);
    }

    /**
     * Prepending the XML declaration makes each body a complete UTF-8 document.
     */
    private static InputStream xml(String body) {
        return new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
    }
}
