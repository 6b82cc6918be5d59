/*
 * Feeds hand-built XML replies to GeoObjectParser.parseGeoObjects and checks the parsed list. SPOT
 * is a format template for one geo_object element, and xml() wraps a body in a UTF-8 document with
 * a geo_objects root. One test checks how attributes map to fields and how picture elements attach
 * to the spot read just before them. The other checks that an error element raises a typed
 * exception with its error code, even after a valid spot.
 */
package com.lanrelia.disaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.lanrelia.geoobjectmap.AppExceptions;
import com.lanrelia.geoobjectmap.GeoObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** How the spot reply is read: the id and name meet the base class's meaning, and server errors abort. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeoObjectParserTest {
    /**
     * Placeholders are coordinate_id then name; one rating each of 1 and 5, with the average given
     * directly as 3.5.
     */
    private static final String SPOT = "<geo_object coordinate_id=\"%s\" name=\"%s\" lat=\"35.5\" lng=\"139.5\" reputation_avg=\"3.5\""
            + " reputation_1=\"1\" reputation_2=\"0\" reputation_3=\"0\" reputation_4=\"0\" reputation_5=\"1\" sns_service=\"0\" genre=\"2\"/>";

    @Test
    public void spotsTakeTheirPicturesAndTheBaseMeaningOfNameAndTitle() throws Exception {
        // The second picture names spot 7 but follows spot 8.
        List<GeoObject> list = GeoObjectParser.parseGeoObjects(xml(String.format(SPOT, "7", "Shelter")
                + "<picture picture_id=\"1\" coordinate_id=\"7\" picture_file_name=\"a.jpg\"/>"
                + String.format(SPOT, "8", "School")
                + "<picture picture_id=\"2\" coordinate_id=\"7\" picture_file_name=\"b.jpg\"/>"));
        assertEquals(2, list.size());
        DisasterGeoObject first = (DisasterGeoObject) list.get(0);
        // coordinate_id becomes name and the name attribute becomes title.
        assertEquals("7", first.name);
        assertEquals("Shelter", first.title);
        assertEquals(3.5, first.rating, 0);
        // The total counts reputation_1 to reputation_5: 1+0+0+0+1 = 2.
        assertEquals(2, first.getTotalCount());
        assertEquals("a.jpg", first.pictures.get(0).imageName);
        // a picture whose id is not the last spot's is dropped
        assertNull(list.get(1).pictures);
    }

    @Test
    public void tooManySpotsAndServerErrorsAbortTheWholeReply() throws Exception {
        try {
            // An error element on its own, with no spots.
            GeoObjectParser.parseGeoObjects(xml("<error error_code=\"too_many_geo_objects\"/>"));
            fail();
        } catch (AppExceptions.TooManyGeoObjectsException e) {
            assertEquals("too_many_geo_objects", e.errorCode);
        }
        try {
            // An error after a valid spot still throws, so no partial list comes back.
            GeoObjectParser.parseGeoObjects(xml(String.format(SPOT, "7", "Shelter") + "<error error_code=\"system_maintenance\"/>"));
            fail();
        } catch (AppExceptions.ServerErrorException e) {
            assertEquals("system_maintenance", e.errorCode);
        }
    }

    private static InputStream xml(String body) {
        return new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><geo_objects>" + body + "</geo_objects>")
                .getBytes(StandardCharsets.UTF_8));
    }
}
