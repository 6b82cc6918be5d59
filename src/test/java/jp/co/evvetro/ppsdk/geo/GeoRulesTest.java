package jp.co.evvetro.ppsdk.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import jp.co.evvetro.ppsdk.geo.detect.GeoDetectManager.DetectState;
import jp.co.evvetro.ppsdk.geo.detect.GeoDetectManager.PP3GGeometryCircleEntity;
import jp.co.evvetro.ppsdk.geo.detect.GeoDetectManager.PP3GGeometryPolygonPointEntity;
import jp.co.evvetro.ppsdk.geo.detect.GeoDetectUtil;
import jp.co.evvetro.ppsdk.geo.l2.location.mesh.MeshCode;
import jp.co.evvetro.ppsdk.geo.l2.location.mesh.MeshCodeUtil;
import jp.co.evvetro.ppsdk.geo.l2.location.polygon.PolygonHitTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules that geo detection rests on: polygon hit test, circle bands, mesh codes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GeoRulesTest {

    /** Points given as (lat, lon) offsets in hundredths of a degree from 35.0, 139.0. */
    private static ArrayList<PP3GGeometryPolygonPointEntity> polygon(double... latLon) {
        ArrayList<PP3GGeometryPolygonPointEntity> points = new ArrayList<>();
        for (int i = 0; i < latLon.length; i += 2) {
            points.add(new PP3GGeometryPolygonPointEntity(i / 2, 35.0 + latLon[i] / 100, 139.0 + latLon[i + 1] / 100));
        }
        return points;
    }

    private static Location at(double lat, double lon) {
        Location location = new Location("gps");
        location.setLatitude(35.0 + lat / 100);
        location.setLongitude(139.0 + lon / 100);
        return location;
    }

    @Test
    public void polygonHitTestHandlesConcaveShapesAndVerticesOnTheRay() {
        // an L: a strip along the bottom and a column on the left, with the notch at the top right
        List<PP3GGeometryPolygonPointEntity> l = polygon(0, 0, 0, 2, 1, 2, 1, 1, 2, 1, 2, 0);
        l.add(l.get(0));
        assertTrue(PolygonHitTest.INSTANCE.containsLocation(l, at(0.5, 1.5)));
        assertTrue(PolygonHitTest.INSTANCE.containsLocation(l, at(1.5, 0.5)));
        assertFalse(PolygonHitTest.INSTANCE.containsLocation(l, at(1.5, 1.5)));
        assertFalse(PolygonHitTest.INSTANCE.containsLocation(l, at(2.5, 0.5)));
        // the test longitude meets two vertices (lon 1): their edges count once
        assertTrue(PolygonHitTest.INSTANCE.containsLocation(l, at(0.5, 1.0)));
    }

    @Test
    public void polygonJudgementClosesTheRing() {
        // without its closing edge this square would take a point below it for inside
        ArrayList<PP3GGeometryPolygonPointEntity> square = polygon(0, 0, 2, 0, 2, 2, 0, 2);
        assertTrue(PolygonHitTest.INSTANCE.containsLocation(square, at(-1, 1)));
        assertEquals(DetectState.OUT, GeoDetectUtil.INSTANCE.judgePolygonDetectState(square, at(-1, 1)));
        assertEquals(DetectState.IN, GeoDetectUtil.INSTANCE.judgePolygonDetectState(polygon(0, 0, 2, 0, 2, 2, 0, 2), at(1, 1)));
    }

    @Test
    public void circleJudgementLeavesABandOfAccuracyPlusHalfTheRadiusUnknown() {
        PP3GGeometryCircleEntity circle = new PP3GGeometryCircleEntity(35.0, 139.0, 400);
        Location location = new Location("gps");
        location.setAccuracy(30f);
        location.setLongitude(139.0);
        location.setLatitude(35.0030); // about 333 m from the centre
        assertEquals(DetectState.IN, GeoDetectUtil.INSTANCE.judgeCircleDetectState(circle, location));
        location.setLatitude(35.0054); // about 600 m: 200 m out, within 30 + 200
        assertEquals(DetectState.UNKNOWN, GeoDetectUtil.INSTANCE.judgeCircleDetectState(circle, location));
        location.setLatitude(35.0063); // about 700 m
        assertEquals(DetectState.OUT, GeoDetectUtil.INSTANCE.judgeCircleDetectState(circle, location));
    }

    @Test
    public void meshCodesAndTheirNeighboursCarryAcrossParentMeshes() {
        assertEquals("533946", new MeshCode(35.681, 139.767).toCodeString(2));
        assertEquals("53394611", new MeshCode(35.681, 139.767).toCodeString(3));
        // second-level digits 7/7: the north and east neighbours lie in the next first-level mesh
        assertEquals(List.of("533977", "543907", "544000", "534070", "534060", "533967", "533966", "533976", "543906"),
                MeshCodeUtil.INSTANCE.getNeighborCodes(2, 35.9667, 139.99));
    }
}
