/*
 * A MessageBody subclass that adds no fields or behaviour of its own.
 */
package app.message;

public class EmptyMessage extends MessageBody {

}
