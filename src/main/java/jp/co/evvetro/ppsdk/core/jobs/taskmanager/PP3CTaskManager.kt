/*
 * Starts and stops the SDK's periodic jobs according to the SDK state, and routes added tasks to
 * one of two TaskExecutionController queues depending on whether they use the network. The started
 * flag guards enqueueing and cancelling, so each transition takes effect once, and updateState is
 * synchronized so concurrent calls see one consistent flag. The most recently constructed manager
 * is exposed through getInstance.
 */
package jp.co.evvetro.ppsdk.core.jobs.taskmanager

import android.content.Context
import android.os.HandlerThread
import androidx.work.WorkManager
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkStateAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF

internal class PP3CTaskManager(context: Context, private val ppsdkstateAccessor: PP3CPPSdkStateAccessorIF) : PP3CTaskManagerIF {

    private var started = false

    private val jobController = PP3CJobController(context)
    val networkTaskExecutionController = TaskExecutionController() // ネットワークを利用するタスク用
    val localTaskExecutionController = TaskExecutionController()   // ネットワークを利用しないタスク用

    /**
     * Tasks flagged as network go to networkTaskExecutionController and the rest to
     * localTaskExecutionController; that controller replaces any earlier task with the same ID.
     */
    override fun addTask(task: PP3CBaseTask, network: Boolean) {
        "[PP3CTaskManager] タスク追加 (タスクID:${task.mTaskId}/Network:${network}/前提タスク:${task.mPreTasks})"?.also {
        }
        (if (network) networkTaskExecutionController else localTaskExecutionController).addTask(task)
    }

    @Suppress("unused")
    @Synchronized
    override fun updateState(sdkThread: HandlerThread) {
        val ppsdkState = ppsdkstateAccessor.pPSdkState
        ("[PP3CTaskManager] 定期ジョブの更新(SDKの状態＝$ppsdkState)")?.also {
        }
        // WORK, REMOTE_STOP and LOADING all lead to starting. Only the first such call after
        // construction or after a STOP enqueues jobs 1000 and 1001, and repeated calls do nothing.
        when (ppsdkState) {
            PP3CPPSdkState.WORK,
            PP3CPPSdkState.REMOTE_STOP,

            // ライブラリ初期化前の状態でも定期ジョブを動作させる
            PP3CPPSdkState.LOADING -> {
                "[PP3CTaskManager] 定期処理の状態更新(開始) 現在の状態:$started"?.also {
                }
                if (!started) {
                    started = true

                    // ネットワークを利用する可能性がある設定
                    jobController.enqueueJob(
                        1000
                    )
                    // ネットワークを利用する可能性がない設定
                    jobController.enqueueJob(
                        1001
                    )
                }
            }
            PP3CPPSdkState.STOP -> {
                "[PP3CTaskManager] 定期処理の状態更新(停止) 現在の状態:$started"?.also {
                }
                if (started) {
                    started = false

                    // Stopping both controllers sets mGetWorkState on their tasks and makes
                    // getNextTask return null until buildRunList runs again, before the periodic
                    // work itself is cancelled.
                    networkTaskExecutionController.stop()
                    localTaskExecutionController.stop()

                    // Only the two jobs enqueued here are cancelled; the host app's own work stays.
                    WorkManager.getInstance(jobController.context).cancelUniqueWork("TAG_1000")
                    WorkManager.getInstance(jobController.context).cancelUniqueWork("TAG_1001")
                }
            }
            else -> {
                // 特に何もしない
            }
        }
    }

    companion object {
        private var instance: PP3CTaskManager? = null
        fun getInstance(): PP3CTaskManager? = instance
    }

    /**
     * Each construction overwrites the shared instance, so getInstance returns the latest manager,
     * or null before any is created.
     */
    init {
        instance = this
    }
}
