/*
 * Declares an accessor implementing PP3CUtilAccessorIF with no members of its own.
 */
package jp.co.evvetro.ppsdk.core.access

import jp.co.evvetro.ppsdk.core.interfaces.PP3CUtilAccessorIF

class UtilAccessor : PP3CUtilAccessorIF
