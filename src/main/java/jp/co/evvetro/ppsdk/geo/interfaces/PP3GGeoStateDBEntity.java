/*
 * A mutable bean with no checks: each setter stores its value as given, and the times and the
 * state are kept as text.
 */
package jp.co.evvetro.ppsdk.geo.interfaces;

/**
 * Geoステータステーブル(geo_state)の1行. Written in Java so that Kotlin callers may use both the
 * property form (geoAtTime) and the getter form (getGeoAtTime()).
 * @hide
 */
public class PP3GGeoStateDBEntity {
    private String created;
    /**
     * A Java int, so an unset geoID reads 0, unlike the -1 default of the Kotlin geo entities.
     */
    private int geoID;
    /**
     * The state is free text; no values are enforced here.
     */
    private String geoState;
    /**
     * The time fields are strings in whatever format the writer uses, and they stay null until
     * set.
     */
    private String geoAtTime;
    private String geoLeftTime;
    private String geoInsideTime;
    private String geoRegistTime;
    private String geoRemoveTime;

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public int getGeoID() {
        return geoID;
    }

    /**
     * No range check; negative IDs are stored as given.
     */
    public void setGeoID(int geoID) {
        this.geoID = geoID;
    }

    public String getGeoState() {
        return geoState;
    }

    /**
     * Accepts null, which clears the stored state.
     */
    public void setGeoState(String geoState) {
        this.geoState = geoState;
    }

    public String getGeoAtTime() {
        return geoAtTime;
    }

    public void setGeoAtTime(String geoAtTime) {
        this.geoAtTime = geoAtTime;
    }

    public String getGeoLeftTime() {
        return geoLeftTime;
    }

    public void setGeoLeftTime(String geoLeftTime) {
        this.geoLeftTime = geoLeftTime;
    }

    public String getGeoInsideTime() {
        return geoInsideTime;
    }

    public void setGeoInsideTime(String geoInsideTime) {
        this.geoInsideTime = geoInsideTime;
    }

    public String getGeoRegistTime() {
        return geoRegistTime;
    }

    public void setGeoRegistTime(String geoRegistTime) {
        this.geoRegistTime = geoRegistTime;
    }

    public String getGeoRemoveTime() {
        return geoRemoveTime;
    }

    public void setGeoRemoveTime(String geoRemoveTime) {
        this.geoRemoveTime = geoRemoveTime;
    }
}
