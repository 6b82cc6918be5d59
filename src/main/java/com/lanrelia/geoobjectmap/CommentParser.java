/*
 * Reads a comment list from an XML stream in one pass. Each comment tag becomes a Comment, and
 * each following picture tag is added to the comment read just before it. An info tag sets the
 * first-comment flag, and an error tag aborts with a NetworkException carrying its error_code. The
 * thread's interrupt flag is checked before every parser event so that a cancelled load stops
 * early.
 */
package com.lanrelia.geoobjectmap;

import android.util.Xml;

import com.lanrelia.geoobjectmap.AppExceptions.NetworkException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses an XML comment list into a ResultHolder of comments plus the is_reach_first_comment
 * flag.
 */
public class CommentParser {

    protected static ResultHolder parseComments(InputStream stream) throws NetworkException, InterruptedException, XmlPullParserException {
        List<Comment> comments = new ArrayList<Comment>();
        boolean isReachFirstComment = false;

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, "UTF-8");
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // Thread.interrupted also clears the flag; the caller learns of the interruption
            // through the InterruptedException instead.
            if (Thread.interrupted())
                throw new InterruptedException();

            try {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        if (name.equals("comment")) {
                            Comment comment = new Comment();
                            comment.id = parser.getAttributeValue(null, "comment_id");
                            comment.text = parser.getAttributeValue(null, "comment");
                            comment.reputation = parser.getAttributeValue(null, "reputation");
                            comment.userName = parser.getAttributeValue(null, "user_name");
                            comment.userIconName = parser.getAttributeValue(null, "user_icon_name");
                            comment.commentDate = parser.getAttributeValue(null, "comment_date");
                            String likes = parser.getAttributeValue(null, "likes_of_comment");
                            // A missing likes attribute becomes -1; when the attribute is present
                            // it must be an integer string.
                            comment.likesCount = likes != null ? Integer.parseInt(likes) : -1;
                            comment.coordinateId = parser.getAttributeValue(null, "coordinate_id");
                            comment.geoObjectName = parser.getAttributeValue(null, "belonging_geo_object_name");
                            comments.add(comment);
                        } else if (name.equals("picture")) {
                            AnimatedImageItem item = new AnimatedImageItem();
                            item.label = parser.getAttributeValue(null, "picture_id");
                            item.imageName = parser.getAttributeValue(null, "picture_file_name");
                            // Pictures attach to the last comment seen, so each picture tag has to
                            // come after its comment tag.
                            comments.get(comments.size() - 1).pictures.add(item);
                        } else if (name.equals("info")) {
                            // A missing attribute or any value other than true reads as false, and
                            // a later info tag overwrites an earlier one.
                            isReachFirstComment = Boolean.parseBoolean(parser.getAttributeValue(null, "is_reach_first_comment"));
                        } else if (name.equals("error")) {
                            throw new NetworkException(parser.getAttributeValue(null, "error_code"));
                        }
                        break;
                }
                eventType = parser.next();
            } catch (IOException e) {
                // Read errors from parser.next are rethrown as XmlPullParserException, which keeps
                // them within the method's throws list.
                throw new XmlPullParserException(e.getMessage());
            }
        }

        return new ResultHolder(comments, isReachFirstComment);
    }

}
