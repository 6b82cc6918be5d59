/*
 * An interface with no members, so it requires nothing of implementers.
 */
package jp.co.evvetro.ppsdk.core.interfaces

interface PP3CUtilAccessorIF
