/*
 * Single-method contract whose generateUserLog returns a Long; the SDK context holds it as
 * nullable.
 */
package jp.co.evvetro.ppsdk.core.interfaces

interface PP3CUserLogGeneratorIF {
    fun generateUserLog(): Long
}
