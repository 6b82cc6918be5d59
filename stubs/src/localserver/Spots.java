/*
 * Local replacement of the app server's spots (geo objects): kept in memory, loaded from the seed file
 * localserver/spots.xml on the class path. Commands: area download "get_objects" (north, south, west,
 * east, genre = comma-separated genre numbers or -1 for none), "get_objects_by_keyword" (keywords,
 * keyword_search_target: 1 spot names, 2 all text, 3 person names) and "get_just_one_object"
 * (coodinate_id). Replies are <geo_objects> with one <geo_object .../> per spot, each followed by the
 * <picture .../> elements posted with it (SpotPosts), or <error error_code/>.
 */
package localserver;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public final class Spots {
    /** More spots than this in one area: the app is told to zoom in. */
    static final int MAX_OBJECTS_PER_AREA = 100;
    private static final String[] ALL_TEXT = {"name", "memo", "person_name", "address", "looking_for", "remarks"};

    /** coordinate_id to the spot's attributes, in the order of the seed file. */
    private final Map<String, Map<String, String>> spots = new LinkedHashMap<String, Map<String, String>>();
    /** coordinate_id to the pictures posted with the spot (their attributes), oldest first. */
    private final Map<String, List<Map<String, String>>> pictures = new HashMap<String, List<Map<String, String>>>();

    Spots() throws IOException {
        try (InputStream in = Spots.class.getResourceAsStream("spots.xml")) {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("geo_object");
            for (int i = 0; i < list.getLength(); i++) {
                NamedNodeMap attributes = ((Element) list.item(i)).getAttributes();
                Map<String, String> spot = new LinkedHashMap<String, String>();
                for (int j = 0; j < attributes.getLength(); j++) {
                    spot.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
                }
                spots.put(spot.get("coordinate_id"), spot);
            }
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e);
        }
    }

    void addTo(ApiHandler api) {
        api.command("get_objects", this::inArea);
        api.command("get_objects_by_keyword", this::byKeyword);
        api.command("get_just_one_object", this::justOne);
        new SpotPosts(this).addTo(api); // posting, editing and moving spots
    }

    /** The display name of a spot, or null when there is no such spot. */
    synchronized String name(String coordinateId) {
        Map<String, String> spot = spots.get(coordinateId);
        return spot == null ? null : spot.get("name");
    }

    private synchronized String inArea(Map<String, String> form) {
        double north = Double.parseDouble(form.get("north"));
        double south = Double.parseDouble(form.get("south"));
        double west = Double.parseDouble(form.get("west"));
        double east = Double.parseDouble(form.get("east"));
        Set<String> genres = new HashSet<String>(Arrays.asList(String.valueOf(form.get("genre")).split(",")));
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (Map<String, String> spot : spots.values()) {
            double lat = Double.parseDouble(spot.get("lat"));
            double lng = Double.parseDouble(spot.get("lng"));
            // west > east: the area crosses the antimeridian
            boolean inLng = west <= east ? lng >= west && lng <= east : lng >= west || lng <= east;
            if (lat <= north && lat >= south && inLng && (form.get("genre") == null || genres.contains(spot.get("genre")))) {
                found.add(spot);
            }
        }
        if (found.size() > MAX_OBJECTS_PER_AREA) {
            return ApiHandler.error("too_many_geo_objects");
        }
        return reply(found);
    }

    private synchronized String byKeyword(Map<String, String> form) {
        String target = form.get("keyword_search_target");
        String[] fields = "1".equals(target) ? new String[] {"name"} : "3".equals(target) ? new String[] {"person_name"} : ALL_TEXT;
        String[] words = form.get("keywords").toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (Map<String, String> spot : spots.values()) {
            StringBuilder text = new StringBuilder();
            for (String field : fields) {
                text.append(' ').append(String.valueOf(spot.get(field)).toLowerCase(Locale.ROOT));
            }
            boolean all = true;
            for (String word : words) {
                all &= text.indexOf(word) >= 0;
            }
            if (all) {
                found.add(spot);
            }
        }
        return reply(found);
    }

    private synchronized String justOne(Map<String, String> form) {
        Map<String, String> spot = spots.get(form.get("coodinate_id"));
        return spot == null ? ApiHandler.error("geo_object_not_found") : reply(List.of(spot));
    }

    /** The live attributes of a spot, or null. Callers that change them hold this object's lock. */
    synchronized Map<String, String> get(String coordinateId) {
        return spots.get(coordinateId);
    }

    /** Stores a new spot under the next free coordinate_id and returns that id. */
    synchronized String add(Map<String, String> spot) {
        int last = 0;
        for (String id : spots.keySet()) {
            last = Math.max(last, Integer.parseInt(id));
        }
        String id = String.valueOf(last + 1);
        spot.put("coordinate_id", id);
        spots.put(id, spot);
        return id;
    }

    /** The live picture list of a spot. Callers hold this object's lock. */
    synchronized List<Map<String, String>> pictures(String coordinateId) {
        return pictures.computeIfAbsent(coordinateId, id -> new ArrayList<Map<String, String>>());
    }

    private String reply(List<Map<String, String>> found) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<geo_objects>\n");
        for (Map<String, String> spot : found) {
            sb.append(Xml.element("geo_object", CommentCommands.withComments(spot))).append('\n');
            for (Map<String, String> picture : pictures.getOrDefault(spot.get("coordinate_id"), List.of())) {
                sb.append(Xml.element("picture", picture)).append('\n');
            }
            sb.append(CommentCommands.picturesOf(spot.get("coordinate_id")));
        }
        return sb.append("</geo_objects>\n").toString();
    }
}
