/*
 * Checks that the ids stored as constants in the geoobjectmap holder classes reach the resources
 * of the same name in this app. getResourceEntryName turns an id back into its name, so a wrong
 * number yields another name or a lookup error. The string constant is checked through its text,
 * and one id must equal the generated R value.
 */
package com.lanrelia.disaster;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.lanrelia.geoobjectmap.IntegerIds;
import com.lanrelia.geoobjectmap.LayoutIds;
import com.lanrelia.geoobjectmap.ResourceIds;
import com.lanrelia.geoobjectmap.StringResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The numbers written in the resource holders reach their resources. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void pinnedNumbersNameTheirResources() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("activity_map_mapGroup", res.getResourceEntryName(ResourceIds.activity_map_mapGroup));
        assertEquals("activity_main", res.getResourceEntryName(LayoutIds.activity_main));
        assertEquals("coordinate_address", res.getResourceEntryName(IntegerIds.coordinate_address));
        assertEquals("Navigate home", res.getString(StringResources.abc_action_bar_home_description));
        assertEquals(R.string.communication_error, StringResources.communication_error);
    }
}
