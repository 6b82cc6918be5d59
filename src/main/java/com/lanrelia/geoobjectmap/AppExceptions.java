package com.lanrelia.geoobjectmap;

/**
 * The app's checked exceptions in one place. A server error element carries its error_code:
 * "too_many_geo_objects" becomes TooManyGeoObjectsException, any other code ServerErrorException;
 * both are NetworkExceptions, so callers that only look at the code catch that.
 */
public class AppExceptions {

	/** Carries a message ready to show to the user. */
	public static class MaintenanceException extends Exception {
		private static final long serialVersionUID = 1L;
		public final String message;

		public MaintenanceException(String message) {
			super(message);
			this.message = message;
		}
	}

	public static class NetworkException extends Exception {
		private static final long serialVersionUID = 1L;
		public final String errorCode;

		public NetworkException(String errorCode) {
			super(errorCode);
			this.errorCode = errorCode;
		}
	}

	public static class ServerErrorException extends NetworkException {
		private static final long serialVersionUID = 1L;

		public ServerErrorException(String errorCode) {
			super(errorCode);
		}
	}

	public static class TooManyGeoObjectsException extends NetworkException {
		private static final long serialVersionUID = 1L;

		public TooManyGeoObjectsException() {
			super("too_many_geo_objects");
		}
	}

	public static class AlreadyRequestedException extends Exception {
		private static final long serialVersionUID = 1L;
	}
}
