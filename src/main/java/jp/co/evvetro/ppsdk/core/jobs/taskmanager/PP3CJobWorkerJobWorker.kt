/*
 * Runs queued tasks as a WorkManager coroutine job, where input JOB_ID 1000 uses the task
 * manager's network controller and 1001 its local controller. A per-ID start time kept in the
 * companion object skips any run that starts within three minutes of the last one. Otherwise the
 * controller builds its run list, and three coroutines pull tasks from it until it reports stopped
 * or fully executed. doWork waits for all three before it returns success. In debug builds each
 * run is also appended to a JSON history in shared preferences.
 */
package jp.co.evvetro.ppsdk.core.jobs.taskmanager

import android.content.Context
import android.text.TextUtils
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import jp.co.evvetro.ppsdk.core.util.ConnectionHelper
import jp.co.evvetro.ppsdk.core.control.PP3CSDKController
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

/**
 * Workmanager待ち受けクラス
 *
 */
class PP3CJobWorkerJobWorker(private val context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * These timestamps live in the companion object, so every worker instance in the process
     * shares them. They start at 0 when the process starts, so the first run of each ID always
     * goes ahead.
     */
    companion object {
        // 前回Job(ONLINE)起動時間
        private var doWorkTimeOnline = (0).toLong()
        // 前回Job(OFFLINE)起動時間
        private var doWorkTimeOffline = (0).toLong()
        // JOB実行間隔(ミリ秒)
        private const val WORK_INTERVAL = 180000
    }

    /**
     * The history is read, appended to and written back, and it grows with every entry because
     * nothing trims it. Any exception is only logged, so the job continues.
     */
    @Synchronized
    private fun setJobHistoryInfo(_context: Context, jobId: Int) {
        try {
            PP3CLog.d("[PP3CJobWorkerJobWorker][setJobHistoryInfo] JOB ID: $jobId")

            //アプリインスタンスのSharedPreferenceに保存
            val spStr = PP3CSDKController.getInstance(_context).mSdkContext.sharePreferenceAccessor.getString("pp3c_debug_job_history_info_key", null)
            // A null or empty stored value starts a new array. Malformed stored JSON throws, so
            // nothing is written back and the old value stays.
            val historyArray = if (!TextUtils.isEmpty(spStr)) JSONArray(spStr) else JSONArray()

            val info = JSONObject()
            info.put("jobId", jobId)    //ジョブID
            info.put("isNetwork", ConnectionHelper.isNetworkConnected(_context))    //ネットワーク接続有無
            info.put("jobTime", Date().time)    //ジョブ開始時刻

            historyArray.put(info)
            PP3CLog.d("[PP3CJobWorkerJobWorker][setJobHistoryInfo] : $historyArray")
            PP3CSDKController.getInstance(_context).mSdkContext.sharePreferenceAccessor.putString("pp3c_debug_job_history_info_key", historyArray.toString())

        }catch (e: Exception ) {
            PP3CLog.e("[PP3CJobWorkerJobWorker][setJobHistoryInfo] : " + e.message)
        }

    }

    override suspend fun doWork(): Result {
        return coroutineScope {

            // If JOB_ID is missing, the ID is 0.
            val jobId = inputData.getInt("JOB_ID", 0)
            PP3CLog.d("[PP3CJobWorkerJobWorker][JOB=$jobId] doWork()")

            var isExec = false
            val now = Date().time
            if (jobId == 1000) {
                // ONLINEは、前回起動時間が３分以上経過していれば処理を実行する（逆転している場合も処理を行う）
                if (now > doWorkTimeOnline + WORK_INTERVAL || now < doWorkTimeOnline) {
                    isExec = true
                    // The start time is recorded before any task runs, so the interval counts from
                    // start to start.
                    doWorkTimeOnline = now
                }
            } else if (jobId == 1001) {
                // OFFLINEも同様
                if (now > doWorkTimeOffline + WORK_INTERVAL || now < doWorkTimeOffline) {
                    isExec = true
                    doWorkTimeOffline = now
                }
            }

            // Any ID other than 1000 or 1001 also leaves isExec false and returns success here.
            if (!isExec) {
                // 3分以内の呼び出しの場合処理を行わない
                PP3CLog.d("[PP3CJobWorkerJobWorker][JOB=$jobId] タスク実行間隔内の呼び出しのため、タスクを実行しない")
                return@coroutineScope Result.success()
            }

            //Debugログ出力
            PP3CSDKController.getInstance(context).mSdkContext.debugLogGenerator.generateDebugLog("debug", "Job実行開始 JobID:$jobId", null)

            if (PP3CSDKController.getInstance(context).mSdkContext.appSettingAccessor.buildType == "debug") {
                //Job実行履歴をデバッグ用にSharedPreferenceに保存
                setJobHistoryInfo(context, jobId)
            }

            // The !! throws if the task manager has not been created.
            val taskManager: PP3CTaskManager = PP3CTaskManager.getInstance()!!
            val taskExecutionController: TaskExecutionController

            if (jobId == 1000)
                taskExecutionController = taskManager.networkTaskExecutionController
            else if (jobId == 1001)
                taskExecutionController = taskManager.localTaskExecutionController
            else {
                return@coroutineScope Result.failure()
            }

            // 実行待ちタスクリスト作成
            taskExecutionController.buildRunList(jobId)

            // 実行待ちタスクリストからタスクを取得して順次タスク処理を実行（3並列）
            val jobList: List<Deferred<Unit>> = List(3) {
                // All three coroutines share one controller. getNextTask(null) hands out the next
                // task, and getNextTask(taskId) reports that task as finished.
                async {
                    PP3CLog.d("[PP3CJobWorkerJobWorker][JOB=$jobId] タスク処理プロセス開始(async)")

                    while (true) {
                        // 実行すべきタスクを取得
                        var task = taskExecutionController.getNextTask(null)

                        // A null task does not mean the work is done, because other coroutines may
                        // still be running tasks that later make more ready.
                        if (task != null) {
                            PP3CLog.d("[PP3CJobWorkerJobWorker][JOB=$jobId] タスク実行開始(TaskID=${task.mTaskId})")
                            PP3CSDKController.getInstance(context).mSdkContext.debugLogGenerator.generateDebugLog("debug", "タスク 実行開始 TaskID:${task.mTaskId}", null)
                            // タスクの実行
                            val result: Int = task.doTask(context)

                            PP3CLog.d("[PP3CJobWorkerJobWorker][JOB=$jobId] タスク実行完了(TaskID=${task.mTaskId})")
                            PP3CSDKController.getInstance(context).mSdkContext.debugLogGenerator.generateDebugLog("debug", "タスク 実行終了 TaskID:${task.mTaskId}, 実行結果:${result}", null)

                            // 実行したタスクの終了処理
                            taskExecutionController.getNextTask(task.mTaskId)
                        } else {
                            // 登録タスク数をタスク実行数が満たした or 停止フラグが立っている場合終了
                            var isTerminate = false
                            // For example, with 5 registered and 5 executed the loop ends. With 5
                            // registered and 4 executed it polls again after one second unless the
                            // stop flag is set.
                            if (taskExecutionController.stopFlag == true || taskExecutionController.registeredTaskCount <= taskExecutionController.executedTaskCount) {
                                isTerminate = true
                            }

                            PP3CLog.d("[PP3CTaskExecutionController][JOB=${taskExecutionController.jobId}] 実行状況確認結果 登録タスク数(${taskExecutionController.registeredTaskCount}) / 実行タスク数(${taskExecutionController.executedTaskCount}):Pending数(${taskExecutionController.pendingTasks.count()}) 停止フラグ=${taskExecutionController.stopFlag}")

                            if (isTerminate == true) {
                                // すべての処理が完了
                                PP3CLog.d("[PP3CJobWorkerJobWorker][JOB=$jobId] タスク処理プロセス終了(async)")
                                break
                            } else {
                                // タスク処理プロセス待機
                                delay(1000)
                            }
                        }
                    }
                }
            }

            PP3CLog.d("[PP3CJobWorkerJobWorker][JOB=$jobId] 全登録タスクの終了待ち開始")
            // Suspends until all three loops break. Under coroutineScope, an exception in one loop
            // cancels the others and is thrown out of doWork.
            jobList.awaitAll()

            PP3CLog.d("[PP3CJobWorkerJobWorker][JOB=$jobId] 定期処理終了")

            //Debugログ出力
            PP3CSDKController.getInstance(context).mSdkContext.debugLogGenerator.generateDebugLog("debug", "Job実行終了 JobID:$jobId", null)

            // Success is returned whatever the individual doTask results were.
            return@coroutineScope Result.success()
        }
    }
}
