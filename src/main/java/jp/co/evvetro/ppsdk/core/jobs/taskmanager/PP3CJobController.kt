/*
 * Schedules a periodic WorkManager job for a numeric job id. The job runs PP3CJobWorkerJobWorker
 * every 15 minutes and passes the id in its input data under TAG_JOB_ID. The returned request UUID
 * is recorded against the job id in jobIds.
 */
package jp.co.evvetro.ppsdk.core.jobs.taskmanager

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.UUID
import java.util.concurrent.TimeUnit

internal class PP3CJobController @Suppress("unused") constructor(val context: Context) {

    companion object {
        const val TAG_JOB_ID = "JOB_ID"
    }

    private val jobIds = mutableMapOf<UUID, Int>()

    /**
     * 定期処理開始
     */
    fun enqueueJob(jobId: Int): UUID? {
        // Interval and flex are both 15 minutes. Only 1000, which needs a connected network, and
        // 1001, which needs no network, build a request; any other id returns null before anything
        // is enqueued or recorded.
        val jobInfo: PeriodicWorkRequest = PeriodicWorkRequest.Builder(PP3CJobWorkerJobWorker::class.java, 15L, TimeUnit.MINUTES, 15L, TimeUnit.MINUTES).setInputData(Data.Builder().putInt(TAG_JOB_ID, jobId).build()).setConstraints(
            Constraints.Builder().apply {
                when (jobId) {
                    1000 -> setRequiredNetworkType(
                        NetworkType.CONNECTED
                    )

                    1001 -> setRequiredNetworkType(
                        NetworkType.NOT_REQUIRED
                    )

                    else -> return null // 不明なjobIdが指定された場合はnullを返却
                }
            }.build()
        ).build()
        // The unique name is TAG_ plus the id, e.g. TAG_1000; KEEP leaves an already scheduled job
        // of that name in place instead of replacing it.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork("TAG_${jobId}", ExistingPeriodicWorkPolicy.KEEP, jobInfo)
        "[PP3CJobController] JOB開始(${jobInfo.id})"?.also {
        }
        jobIds[jobInfo.id] = jobId
        return jobInfo.id
    }
}
