/*
 * Checks that Message.create turns each "type" into its subclass with its fields, and that the
 * JSON written back from it is normalised. It also checks that an unknown type, a "message" that
 * is not an object, and an unparsable created time are each refused with IllegalArgumentException.
 */
package app.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;

/** A message JSON of each type is parsed by Message into its kind with its fields; bad ones are refused. */
public class MessageTest {
	@Test
	public void eachTypeIsParsedIntoItsKind() throws Exception {
		Message plain = Message.create(new JSONObject("{\"type\":\"plain\",\"label\":\"Open\","
				+ "\"message\":{\"text\":\"Evacuate\"},\"intent\":{\"screen\":\"map\"},"
				+ "\"created\":\"2024-03-01T09:30:00+09:00\"}"));
		assertTrue(plain instanceof PlainMessage);
		assertEquals(Message.MessageType.plain, plain.getType());
		assertEquals("Open", ((PlainMessage) plain).getLabel());
		assertEquals("map", plain.getIntent().getJsonObject().getString("screen"));
		JSONObject out = plain.getJsonObject();
		assertEquals("Evacuate", out.getJSONObject("message").getString("text"));
		// The created time comes back in UTC: 09:30 at +09:00 is 00:30Z.
		assertEquals("2024-03-01T00:30:00Z", out.getString("created"));
		assertEquals("Open", out.getString("label"));

		assertTrue(Message.create(new JSONObject("{\"type\":\"image\"}")) instanceof ImageMessage);
		assertTrue(Message.create(new JSONObject("{\"type\":\"screen\"}")) instanceof ScreenMessage);
		Message close = Message.create(new JSONObject("{\"type\":\"close\",\"intent\":null}"));
		assertTrue(close instanceof CloseMessage);
		// A null intent is left out of the written JSON, so only the type remains.
		assertEquals("{\"type\":\"close\"}", close.getJsonObject().toString());
	}

	@Test
	public void badMessagesAreRefused() throws Exception {
		for (String json : new String[] {"{\"type\":\"video\"}", "{\"type\":\"plain\",\"message\":\"text\"}",
				"{\"type\":\"plain\",\"created\":\"yesterday\"}"}) {
			try {
				Message.create(new JSONObject(json));
				// This line is reached only when create accepts bad input. fail throws an
				// AssertionError, which the catch below does not take.
				fail(json);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
