/*
 * Stand-in for the timeline part of the app's PHP API, which cannot be had here: get_comment_timeline
 * answers the newest comments of all spots (the comments CommentCommands keeps), one page of
 * CommentCommands.PAGE_SIZE at a time. pagination_start is the id of the last comment the app shows
 * ("-1": start at the newest); the page starts there, leaves out the comment pagination_exclude and
 * goes on to older ones. Each comment names its spot (belonging_geo_object_name); <info
 * is_reach_first_comment> is true once the page holds the oldest comment.
 */
package localserver;

import java.util.List;
import java.util.Map;

final class CommentTimeline {
    private final Spots spots;

    CommentTimeline(Spots spots) {
        this.spots = spots;
    }

    void addTo(ApiHandler api) {
        api.command("get_comment_timeline", this::timeline);
    }

    private String timeline(Map<String, String> form) {
        String start = form.get("pagination_start");
        String exclude = form.get("pagination_exclude");
        if (start == null || exclude == null) {
            return ApiHandler.error("insufficient_input_parameters");
        }
        List<CommentCommands.Entry> all = CommentCommands.allNewestFirst();
        int from = 0;
        if (!"-1".equals(start)) {
            // comments newer than the anchor are on the pages before
            while (from < all.size() && Integer.parseInt(all.get(from).id) > Integer.parseInt(start)) {
                from++;
            }
        }
        StringBuilder sb = new StringBuilder(CommentCommands.head()).append("<comments>");
        int i = from;
        for (int n = 0; i < all.size() && n < CommentCommands.PAGE_SIZE; i++) {
            CommentCommands.Entry c = all.get(i);
            if (c.id.equals(exclude)) {
                continue;
            }
            n++;
            sb.append("<comment").append(CommentCommands.attr("comment_id", c.id))
                    .append(CommentCommands.attr("comment", c.text)).append(CommentCommands.attr("reputation", c.reputation))
                    .append(CommentCommands.attr("user_name", c.userName)).append(CommentCommands.attr("user_icon_name", c.userIconName))
                    .append(CommentCommands.attr("comment_date", String.valueOf(c.date)))
                    .append(CommentCommands.attr("likes_of_comment", String.valueOf(c.likes)))
                    .append(CommentCommands.attr("coordinate_id", c.coordinateId))
                    .append(CommentCommands.attr("belonging_geo_object_name", spots.name(c.coordinateId))).append("/>");
            for (CommentCommands.Picture p : c.pictures) {
                sb.append("<picture").append(CommentCommands.attr("picture_id", p.id))
                        .append(CommentCommands.attr("picture_file_name", p.fileName))
                        .append(CommentCommands.attr("picture_date", String.valueOf(p.date))).append("/>");
            }
        }
        // the excluded anchor may be the oldest comment: skip it before telling whether the end is reached
        if (i < all.size() && all.get(i).id.equals(exclude)) {
            i++;
        }
        sb.append("<info").append(CommentCommands.attr("is_reach_first_comment", String.valueOf(i >= all.size()))).append("/>");
        return sb.append("</comments>").toString();
    }
}
