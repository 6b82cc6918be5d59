/*
 * Stand-in for the posting part of the app's PHP API, which cannot be had here: "post_object" (a new
 * spot with its fields and pictures picture_0..n), "update_object" (coodinate_id, the fields, pictures
 * added and picture_ids_to_remove) and "update_latlng_only" (coodinate_id, lat, lng). The spots and their
 * picture lists live in Spots; the posted picture files are kept here and served by PictureFiles.
 * All state is in memory.
 */
package localserver;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class SpotPosts {
    /** Text fields of a spot. The app leaves empty text out of a post, so a missing field is stored empty. */
    private static final String[] TEXT = {"memo", "person_name", "address", "phone_number", "phone_number_2",
            "mail_address", "sns_service_name_for_other", "sns_id", "looking_for", "remarks"};
    private static final Map<String, byte[]> pictureFiles = new ConcurrentHashMap<String, byte[]>();
    private static final Map<String, byte[]> thumbnailFiles = new ConcurrentHashMap<String, byte[]>();
    private static final AtomicInteger lastPictureId = new AtomicInteger();

    private final Spots spots;

    SpotPosts(Spots spots) {
        this.spots = spots;
    }

    void addTo(ApiHandler api) {
        api.command("post_object", this::post);
        api.command("update_object", this::update);
        api.command("update_latlng_only", this::move);
    }

    private String post(Map<String, String> form) {
        synchronized (spots) {
            Map<String, String> spot = new LinkedHashMap<String, String>();
            spot.put("coordinate_id", null);
            spot.put("name", null);
            if (!position(form, spot)) {
                return ApiHandler.error("insufficient_input_parameters");
            }
            for (String count : new String[] {"reputation_avg", "reputation_1", "reputation_2", "reputation_3", "reputation_4", "reputation_5"}) {
                spot.put(count, "0");
            }
            spot.put("genre", "0");
            spot.put("sns_service", "0");
            String error = fields(form, spot);
            if (error != null) {
                return ApiHandler.error(error);
            }
            spot.put("created_time", spot.get("updated_time"));
            spot.put("latest_comment", "");
            String id = spots.add(spot);
            addPictures(id, form);
            return success(id);
        }
    }

    private String update(Map<String, String> form) {
        synchronized (spots) {
            String id = form.get("coodinate_id");
            Map<String, String> spot = id == null ? null : spots.get(id);
            if (spot == null) {
                return ApiHandler.error("uneditable_geo_object");
            }
            Map<String, String> changed = new LinkedHashMap<String, String>(spot);
            String error = fields(form, changed);
            if (error != null) {
                return ApiHandler.error(error);
            }
            spot.putAll(changed);
            List<String> removed = Arrays.asList(String.valueOf(form.get("picture_ids_to_remove")).split(","));
            spots.pictures(id).removeIf(picture -> removed.contains(picture.get("picture_id")));
            addPictures(id, form);
            return success(id);
        }
    }

    private String move(Map<String, String> form) {
        synchronized (spots) {
            String id = form.get("coodinate_id");
            Map<String, String> spot = id == null ? null : spots.get(id);
            if (spot == null) {
                return ApiHandler.error("uneditable_geo_object");
            }
            if (!position(form, spot)) {
                return ApiHandler.error("insufficient_input_parameters");
            }
            spot.put("updated_time", now());
            return success(id);
        }
    }

    /** Sets lat and lng from the form; false (and nothing set) when either is missing or no number. */
    private static boolean position(Map<String, String> form, Map<String, String> spot) {
        try {
            String lat = String.valueOf(Double.parseDouble(form.get("lat")));
            String lng = String.valueOf(Double.parseDouble(form.get("lng")));
            spot.put("lat", lat);
            spot.put("lng", lng);
            return true;
        } catch (NullPointerException | NumberFormatException e) {
            return false;
        }
    }

    /** Copies the posted name, numbers and text into the spot; returns the error code of bad input, else null. */
    private static String fields(Map<String, String> form, Map<String, String> spot) {
        String name = form.get("geo_object_name");
        if (name == null || name.trim().isEmpty()) {
            return "no_geo_object_name";
        }
        try {
            for (String number : new String[] {"genre", "sns_service"}) {
                if (form.get(number) != null) {
                    spot.put(number, String.valueOf(Integer.parseInt(form.get(number))));
                }
            }
        } catch (NumberFormatException e) {
            return "insufficient_input_parameters";
        }
        spot.put("name", name);
        for (String text : TEXT) {
            spot.put(text, form.getOrDefault(text, ""));
        }
        spot.put("updated_time", now());
        return null;
    }

    private void addPictures(String id, Map<String, String> form) {
        for (int i = 0; form.containsKey("picture_" + i); i++) {
            byte[] data = form.get("picture_" + i).getBytes(StandardCharsets.ISO_8859_1);
            String pictureId = String.valueOf(lastPictureId.incrementAndGet());
            String fileName = "spot_picture_" + pictureId + ".jpg";
            pictureFiles.put(fileName, data);
            thumbnailFiles.put(fileName, CommentCommands.thumbnail(data));
            Map<String, String> picture = new LinkedHashMap<String, String>();
            picture.put("picture_id", pictureId);
            picture.put("coordinate_id", id);
            picture.put("picture_file_name", fileName);
            picture.put("picture_date", now());
            spots.pictures(id).add(picture);
        }
    }

    /** A posted picture (or its thumbnail), or null. */
    static byte[] pictureFile(String fileName, boolean thumbnail) {
        return (thumbnail ? thumbnailFiles : pictureFiles).get(fileName);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    private static String success(String id) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<success coordinate_id=\"" + Xml.escape(id) + "\"/>\n";
    }
}
