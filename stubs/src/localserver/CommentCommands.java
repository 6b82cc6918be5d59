/*
 * Stand-in for the comment part of the app's PHP API, which cannot be had here: get_comments
 * (paged, newest first), post_comment (multipart, with picture_0..n), increase/decrease likes of a
 * spot and of a comment, and request_remove. The posted pictures are kept as pictures and
 * thumbnails and served by PictureFiles. All state lives in memory for the life of the process.
 */
package localserver;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public final class CommentCommands {
    /** Comments per get_comments page. */
    static final int PAGE_SIZE = 20;
    private static final int THUMBNAIL_SIZE = 200;

    static final class Picture {
        final String id;
        final String fileName;
        final long date;

        Picture(String id, String fileName, long date) {
            this.id = id;
            this.fileName = fileName;
            this.date = date;
        }
    }

    static final class Entry {
        String id;
        String coordinateId;
        String text;
        String reputation;
        String userName;
        String userIconName;
        long date;
        int likes;
        final List<Picture> pictures = new ArrayList<Picture>();
    }

    /** Comments of each spot, oldest first. */
    private static final Map<String, List<Entry>> commentsBySpot = new HashMap<String, List<Entry>>();
    private static final Map<String, Entry> commentsById = new HashMap<String, Entry>();
    private static final Map<String, Integer> spotLikes = new HashMap<String, Integer>();
    private static final Set<String> removalRequests = new HashSet<String>();
    private static final Map<String, byte[]> pictureFiles = new HashMap<String, byte[]>();
    private static final Map<String, byte[]> thumbnailFiles = new HashMap<String, byte[]>();
    private static int lastCommentId;
    private static int lastPictureId;

    private CommentCommands() {
    }

    /** Adds the comment commands to the app's API. */
    static void addTo(ApiHandler api) {
        api.command("get_comments", form -> getComments(form.get("coodinate_id"), form.get("comment_offset")));
        api.command("post_comment", CommentCommands::postComment);
        api.command("increase_likes_of_geo_object", form -> likeSpot(form.get("coodinate_id"), true));
        api.command("decrease_likes_of_geo_object", form -> likeSpot(form.get("coodinate_id"), false));
        api.command("increase_likes_of_comment", form -> likeComment(form.get("comment_id"), true));
        api.command("decrease_likes_of_comment", form -> likeComment(form.get("comment_id"), false));
        api.command("request_remove", form -> requestRemove(form.get("coodinate_id")));
    }

    private static synchronized String getComments(String coordinateId, String offsetText) {
        if (coordinateId == null || offsetText == null) {
            return ApiHandler.error("insufficient_input_parameters");
        }
        int offset;
        try {
            offset = Integer.parseInt(offsetText);
        } catch (NumberFormatException e) {
            return ApiHandler.error("insufficient_input_parameters");
        }
        List<Entry> all = commentsBySpot.get(coordinateId);
        int total = all == null ? 0 : all.size();
        StringBuilder sb = new StringBuilder(head()).append("<comments>");
        int end = Math.min(total, Math.max(offset, 0) + PAGE_SIZE);
        for (int i = Math.max(offset, 0); i < end; i++) {
            Entry c = all.get(total - 1 - i);
            sb.append("<comment").append(attr("comment_id", c.id)).append(attr("comment", c.text))
                    .append(attr("reputation", c.reputation)).append(attr("user_name", c.userName))
                    .append(attr("user_icon_name", c.userIconName)).append(attr("comment_date", String.valueOf(c.date)))
                    .append(attr("likes_of_comment", String.valueOf(c.likes))).append(attr("coordinate_id", c.coordinateId))
                    .append("/>");
            for (Picture p : c.pictures) {
                sb.append("<picture").append(attr("picture_id", p.id)).append(attr("picture_file_name", p.fileName))
                        .append(attr("picture_date", String.valueOf(p.date))).append("/>");
            }
        }
        sb.append("<info").append(attr("is_reach_first_comment", String.valueOf(end >= total))).append("/>");
        return sb.append("</comments>").toString();
    }

    private static synchronized String postComment(Map<String, String> fields) {
        String coordinateId = fields.get("coodinate_id");
        String reputation = fields.get("reputation");
        if (coordinateId == null || fields.get("comment") == null || reputation == null || !reputation.matches("[1-5]")) {
            return ApiHandler.error("insufficient_input_parameters");
        }
        Entry c = new Entry();
        c.id = String.valueOf(++lastCommentId);
        c.coordinateId = coordinateId;
        c.text = fields.get("comment");
        c.reputation = reputation;
        c.userName = fields.get("user_name");
        c.userIconName = fields.get("user_icon_name");
        c.date = System.currentTimeMillis() / 1000;
        // file parts arrive as their bytes in ISO-8859-1
        for (int i = 0; fields.containsKey("picture_" + i); i++) {
            String id = String.valueOf(++lastPictureId);
            String fileName = "picture_" + id + ".jpg";
            byte[] data = fields.get("picture_" + i).getBytes(StandardCharsets.ISO_8859_1);
            pictureFiles.put(fileName, data);
            thumbnailFiles.put(fileName, thumbnail(data));
            c.pictures.add(new Picture(id, fileName, c.date));
        }
        List<Entry> list = commentsBySpot.get(coordinateId);
        if (list == null) {
            list = new ArrayList<Entry>();
            commentsBySpot.put(coordinateId, list);
        }
        list.add(c);
        commentsById.put(c.id, c);
        return head() + "<success" + attr("comment_id", c.id) + "/>";
    }

    private static synchronized String likeSpot(String coordinateId, boolean increase) {
        if (coordinateId == null) {
            return ApiHandler.error("insufficient_input_parameters");
        }
        Integer count = spotLikes.get(coordinateId);
        int likes = Math.max(0, (count == null ? 0 : count) + (increase ? 1 : -1));
        spotLikes.put(coordinateId, likes);
        return head() + "<success" + attr("coordinate_id", coordinateId) + attr("likes_of_geo_object", String.valueOf(likes)) + "/>";
    }

    private static synchronized String likeComment(String commentId, boolean increase) {
        Entry c = commentId == null ? null : commentsById.get(commentId);
        if (c == null) {
            return ApiHandler.error("comment_not_found");
        }
        c.likes = Math.max(0, c.likes + (increase ? 1 : -1));
        return head() + "<success" + attr("comment_id", c.id) + attr("likes_of_comment", String.valueOf(c.likes)) + "/>";
    }

    private static synchronized String requestRemove(String coordinateId) {
        if (coordinateId == null) {
            return ApiHandler.error("insufficient_input_parameters");
        }
        removalRequests.add(coordinateId);
        return head() + "<success" + attr("coordinate_id", coordinateId) + "/>";
    }

    /** The comments of all spots, newest first. */
    static synchronized List<Entry> allNewestFirst() {
        List<Entry> all = new ArrayList<Entry>(commentsById.values());
        all.sort((a, b) -> Integer.compare(Integer.parseInt(b.id), Integer.parseInt(a.id)));
        return all;
    }

    /**
     * The spot's attributes with the reputations of its comments added to reputation_1..5 and
     * reputation_avg, and its newest comment as latest_comment.
     */
    static synchronized Map<String, String> withComments(Map<String, String> spot) {
        List<Entry> list = commentsBySpot.get(spot.get("coordinate_id"));
        if (list == null || list.isEmpty()) {
            return spot;
        }
        Map<String, String> out = new LinkedHashMap<String, String>(spot);
        int[] counts = new int[5];
        for (int i = 0; i < 5; i++) {
            counts[i] = Integer.parseInt(String.valueOf(spot.getOrDefault("reputation_" + (i + 1), "0")));
        }
        for (Entry c : list) {
            counts[Integer.parseInt(c.reputation) - 1]++;
        }
        int total = 0;
        int sum = 0;
        for (int i = 0; i < 5; i++) {
            out.put("reputation_" + (i + 1), String.valueOf(counts[i]));
            total += counts[i];
            sum += counts[i] * (i + 1);
        }
        out.put("reputation_avg", String.valueOf((double) sum / total));
        out.put("latest_comment", list.get(list.size() - 1).text);
        return out;
    }

    /** The <picture> elements of the pictures of a spot's comments, oldest first. */
    static synchronized String picturesOf(String coordinateId) {
        StringBuilder sb = new StringBuilder();
        List<Entry> list = commentsBySpot.get(coordinateId);
        if (list != null) {
            for (Entry c : list) {
                for (Picture p : c.pictures) {
                    sb.append("<picture").append(attr("picture_id", p.id)).append(attr("coordinate_id", coordinateId))
                            .append(attr("comment_id", c.id)).append(attr("picture_file_name", p.fileName))
                            .append(attr("picture_date", String.valueOf(p.date))).append("/>\n");
                }
            }
        }
        return sb.toString();
    }

    /** A stored picture (or its thumbnail), or null. */
    static synchronized byte[] pictureFile(String fileName, boolean thumbnail) {
        return (thumbnail ? thumbnailFiles : pictureFiles).get(fileName);
    }

    /** Scales the picture to at most THUMBNAIL_SIZE px; data that is no image is kept as it is. */
    static byte[] thumbnail(byte[] data) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image == null) {
                return data;
            }
            double scale = Math.min(1.0, (double) THUMBNAIL_SIZE / Math.max(image.getWidth(), image.getHeight()));
            int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
            int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
            BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = small.createGraphics();
            g.drawImage(image, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(small, "jpg", out);
            return out.toByteArray();
        } catch (Exception e) {
            return data;
        }
    }

    static String head() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    }

    static String attr(String name, String value) {
        return value == null ? "" : " " + name + "=\"" + Xml.escape(value) + "\"";
    }
}
