/*
 * The current state, read by the generators' updateState and refreshState.
 */
package jp.co.evvetro.ppsdk.core.interfaces

interface PP3CPPSdkStateAccessorIF {
    val pPSdkState: PP3CPPSdkState
}
