/* Small XML helpers of the local server replacements. */
package localserver;

import java.util.Map;

final class Xml {
    private Xml() {
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\n", "&#10;").replace("\r", "&#13;");
    }

    /** One empty element with the given attributes, in their order. */
    static String element(String name, Map<String, String> attributes) {
        StringBuilder sb = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            if (e.getValue() != null) {
                sb.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
            }
        }
        return sb.append("/>").toString();
    }
}
