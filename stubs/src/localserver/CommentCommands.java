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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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

    /** Answers one command with its XML, or returns null when the command is not one of these. */
    public static synchronized String respond(String cmd, Map<String, String> fields, Map<String, byte[]> files) {
        if (cmd == null) {
            return null;
        }
        switch (cmd) {
            case "get_comments":
                return getComments(fields.get("coodinate_id"), fields.get("comment_offset"));
            case "post_comment":
                return postComment(fields, files);
            case "increase_likes_of_geo_object":
            case "decrease_likes_of_geo_object":
                return likeSpot(fields.get("coodinate_id"), cmd.startsWith("increase"));
            case "increase_likes_of_comment":
            case "decrease_likes_of_comment":
                return likeComment(fields.get("comment_id"), cmd.startsWith("increase"));
            case "request_remove":
                return requestRemove(fields.get("coodinate_id"));
            default:
                return null;
        }
    }

    private static String getComments(String coordinateId, String offsetText) {
        if (coordinateId == null || offsetText == null) {
            return error("insufficient_input_parameters");
        }
        int offset;
        try {
            offset = Integer.parseInt(offsetText);
        } catch (NumberFormatException e) {
            return error("insufficient_input_parameters");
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

    private static String postComment(Map<String, String> fields, Map<String, byte[]> files) {
        String coordinateId = fields.get("coodinate_id");
        String reputation = fields.get("reputation");
        if (coordinateId == null || fields.get("comment") == null || reputation == null || !reputation.matches("[1-5]")) {
            return error("insufficient_input_parameters");
        }
        Entry c = new Entry();
        c.id = String.valueOf(++lastCommentId);
        c.coordinateId = coordinateId;
        c.text = fields.get("comment");
        c.reputation = reputation;
        c.userName = fields.get("user_name");
        c.userIconName = fields.get("user_icon_name");
        c.date = System.currentTimeMillis() / 1000;
        for (int i = 0; files.containsKey("picture_" + i); i++) {
            String id = String.valueOf(++lastPictureId);
            String fileName = "picture_" + id + ".jpg";
            byte[] data = files.get("picture_" + i);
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

    private static String likeSpot(String coordinateId, boolean increase) {
        if (coordinateId == null) {
            return error("insufficient_input_parameters");
        }
        Integer count = spotLikes.get(coordinateId);
        int likes = Math.max(0, (count == null ? 0 : count) + (increase ? 1 : -1));
        spotLikes.put(coordinateId, likes);
        return head() + "<success" + attr("coordinate_id", coordinateId) + attr("likes_of_geo_object", String.valueOf(likes)) + "/>";
    }

    private static String likeComment(String commentId, boolean increase) {
        Entry c = commentId == null ? null : commentsById.get(commentId);
        if (c == null) {
            return error("comment_not_found");
        }
        c.likes = Math.max(0, c.likes + (increase ? 1 : -1));
        return head() + "<success" + attr("comment_id", c.id) + attr("likes_of_comment", String.valueOf(c.likes)) + "/>";
    }

    private static String requestRemove(String coordinateId) {
        if (coordinateId == null) {
            return error("insufficient_input_parameters");
        }
        removalRequests.add(coordinateId);
        return head() + "<success" + attr("coordinate_id", coordinateId) + "/>";
    }

    /** True once a removal of the spot has been requested. */
    public static synchronized boolean isRemovalRequested(String coordinateId) {
        return removalRequests.contains(coordinateId);
    }

    /** The likes of a spot, 0 when it has none. */
    public static synchronized int likesOfSpot(String coordinateId) {
        Integer count = spotLikes.get(coordinateId);
        return count == null ? 0 : count;
    }

    /** The number of comments of a spot per reputation 1..5 (index 0 is reputation 1). */
    public static synchronized int[] reputationCounts(String coordinateId) {
        int[] counts = new int[5];
        List<Entry> list = commentsBySpot.get(coordinateId);
        if (list != null) {
            for (Entry c : list) {
                counts[Integer.parseInt(c.reputation) - 1]++;
            }
        }
        return counts;
    }

    /** The pictures of a spot's comments, oldest first, as {picture_id, comment_id, file name}. */
    public static synchronized List<String[]> picturesOfSpot(String coordinateId) {
        List<String[]> out = new ArrayList<String[]>();
        List<Entry> list = commentsBySpot.get(coordinateId);
        if (list != null) {
            for (Entry c : list) {
                for (Picture p : c.pictures) {
                    out.add(new String[]{p.id, c.id, p.fileName});
                }
            }
        }
        return out;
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

    static String error(String code) {
        return head() + "<error" + attr("error_code", code) + "/>";
    }

    static String attr(String name, String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(" ").append(name).append("=\"");
        for (char ch : value.toCharArray()) {
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\n': sb.append("&#10;"); break;
                default: sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }

    /** Splits a multipart/form-data body into text fields and file parts (by field name). */
    static void parseMultipart(byte[] body, String contentType, Map<String, String> fields, Map<String, byte[]> files) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return;
        }
        byte[] delimiter = ("--" + contentType.substring(b + 9).trim()).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, java.nio.charset.StandardCharsets.UTF_8);
            int dataEnd = next - 2; // the CRLF before the next delimiter
            byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, dataEnd));
            String name = headerValue(headers, "name");
            if (name != null) {
                if (headerValue(headers, "filename") != null) {
                    files.put(name, data);
                } else {
                    fields.put(name, new String(data, java.nio.charset.StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerValue(String headers, String key) {
        String needle = " " + key + "=\"";
        int i = headers.indexOf(needle);
        if (i < 0) {
            needle = ";" + key + "=\"";
            i = headers.indexOf(needle);
        }
        if (i < 0) {
            return null;
        }
        int s = i + needle.length();
        int e = headers.indexOf('"', s);
        return e < 0 ? null : headers.substring(s, e);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
