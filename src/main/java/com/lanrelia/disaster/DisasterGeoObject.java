package com.lanrelia.disaster;

import com.lanrelia.geoobjectmap.GeoObject;

/**
 * A disaster spot: the base spot plus the fields GeoObjectParser reads. name is the coordinate id
 * and title the spot's name, as in the base class.
 */
public class DisasterGeoObject extends GeoObject {
	public String memo;
	public String personName;
	public String address;
	public String phoneNumber;
	public String phoneNumber2;
	public int snsService;
	public String snsServiceNameForOther;
	public String snsId;
	public String mailAddress;
	public int genre;
	public String lookingFor;
	public String remarks;
	public String updatedTime;
	public String createdTime;

	/**
	 * The snapshot handed to the info and edit screens, with the disaster fields.
	 */
	public static class DisasterGeoInfo extends GeoObjectSnapshot {
		private static final long serialVersionUID = 1L;

		public int genre;
		public int snsServiceCode;
		public String personName;
		public String address;
		public String phoneNumber1;
		public String phoneNumber2;
		public String mailAddress;
		public String snsServiceName;
		public String snsId;
		public String lookingFor;
		public String remarks;
		public String memo;

		public DisasterGeoInfo(DisasterGeoObject geoObject) {
			super(geoObject);
			genre = geoObject.genre;
			snsServiceCode = geoObject.snsService;
			personName = geoObject.personName;
			address = geoObject.address;
			phoneNumber1 = geoObject.phoneNumber;
			phoneNumber2 = geoObject.phoneNumber2;
			mailAddress = geoObject.mailAddress;
			snsServiceName = geoObject.snsServiceNameForOther;
			snsId = geoObject.snsId;
			lookingFor = geoObject.lookingFor;
			remarks = geoObject.remarks;
			memo = geoObject.memo;
		}
	}

	@Override
	public GeoObjectSnapshot toSnapshot() {
		return new DisasterGeoInfo(this);
	}
}
