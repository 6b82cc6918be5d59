/*
 * Holds registered tasks with prerequisite IDs and hands them out in dependency order. addTask
 * registers tasks, and buildRunList must run before getNextTask to split them into a ready run
 * list and a pending list. getNextTask is called with null to take the next ready task, or with a
 * finished task's ID to release the tasks that wait on it. stop halts hand-out until the next
 * buildRunList.
 */
package jp.co.evvetro.ppsdk.core.jobs.taskmanager

import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask

internal class TaskExecutionController {

    private val taskList = ArrayList<PP3CBaseTask>()
    private val runList = ArrayList<PP3CBaseTask>()
    private val pendingList = ArrayList<PP3CBaseTask>()
    /**
     * Snapshot of taskList size taken in buildRunList; tasks added later are not counted until the
     * next build.
     */
    private var totalTaskCount = 0

    var jobId = 0
        private set
    private var runCount = 0
    /**
     * Volatile because stopFlag reads it without taking the lock that stop and getNextTask hold.
     */
    @Volatile
    private var stopped = false

    // Read by PP3CJobWorkerJobWorker to tell when its job is done.
    val registeredTaskCount: Int get() = totalTaskCount
    val executedTaskCount: Int get() = runCount
    val pendingTasks: List<PP3CBaseTask> get() = pendingList
    val stopFlag: Boolean get() = stopped

    /**
     * 前提条件が完了したタスクを実行リストに移動する
     */
    private fun onTaskCompleted(completedTaskId: String) {
        // Each pending task that lists the completed ID has mPreTaskNum lowered by one; the break
        // limits this to once per task. Tasks that reach zero move to the end of runList. Example:
        // a task waiting on A and B starts at 2, drops to 1 when A completes and moves to runList
        // when B completes.
        val beforeRunCount = runList.size
        if (pendingList.size > 0) {
            val it = pendingList.iterator()
            while (it.hasNext()) {
                val task = it.next()
                for (preTask in task.mPreTasks) {
                    if (preTask == completedTaskId) {
                        task.mPreTaskNum -= 1
                        break
                    }
                }
                if (task.mPreTaskNum == 0) {
                    runList.add(task)
                    it.remove()
                }
            }
            "[PP3CTaskExecutionController][JOB=${jobId}] 実行リスト更新完了(${beforeRunCount} → ${runList.size})"?.also {
            }
        } else { // 実行リストとは別に待機していたタスクが無い場合
            "[PP3CTaskExecutionController][JOB=${jobId}] PendingList 0件"?.also {
            }
        }
    }

    /**
     * 次に実行すべきタスクを返却する
     */
    @Synchronized
    fun getNextTask(completedTaskId: String?): PP3CBaseTask? {
        "[PP3CTaskExecutionController][JOB=${jobId}] 実行リストアクセス開始"?.also {
        }
        var nextTask: PP3CBaseTask? = null
        if (stopped) return null

        // A call with a completed ID only updates the lists and returns null, so the caller must
        // call again with null to get the next task.
        if (completedTaskId != null) {
            "[PP3CTaskExecutionController][JOB=${jobId}] 実行完了タスクID:$completedTaskId"?.also {
            }
            onTaskCompleted(completedTaskId)
        } else {
            if (runList.size > 0) {
                // 取得したタスクはこの場で実行リストから削除する
                nextTask = runList[0]
                runList.removeAt(0)
                // runCount counts handed-out tasks, so executedTaskCount can be compared with
                // registeredTaskCount.
                runCount++
            }
            if (nextTask != null) {
                "[PP3CTaskExecutionController][JOB=${jobId}] 次実行タスクID:${nextTask.mTaskId}"?.also {
                }
            }
        }
        return nextTask
    }

    /**
     * ジョブの停止設定
     */
    @Suppress("MemberVisibilityCanBePrivate")
    @Synchronized
    fun stop() {
        "[PP3CTaskExecutionController][JOB=${jobId}] タスク停止設定"?.also {
        }
        stopped = true
        // Every registered task is flagged, including ones already handed out or still pending.
        for (task in taskList) { // 全てのタスクの停止設定
            task.mGetWorkState = true
        }
    }

    /**
     * 実行リストを生成する
     */
    fun buildRunList(jobId: Int) {
        // Resets every per-run value, so the same registered tasks can be built again for a new
        // run.
        totalTaskCount = taskList.size
        runCount = 0
        runList.clear()
        pendingList.clear()
        stopped = false
        this.jobId = jobId
        for (task in taskList) {
            var list: ArrayList<PP3CBaseTask>? = null
            if (task.mPreTasks.isEmpty()) { // ①前提とするタスクが無いときは実行リストへ追加
                task.mPreTaskNum = 0
                list = runList
            } else { // ②前提とするタスクがあるとき
                // ②前提タスク設定に記載のタスクがタスクリストにあるかの存在チェック
                //    (存在しない場合は前提タスク設定から外す(完了済みと判断))
                task.mPreTaskNum = 0
                // Only prerequisite IDs found in taskList are counted, and unknown IDs are treated
                // as already done. Example: prerequisites [A, X] with only A registered give
                // mPreTaskNum 1, and prerequisites [X] alone give 0, so the task goes straight to
                // runList.
                for (preTaskId in task.mPreTasks) {
                    for (checkTask in taskList) {
                        if (checkTask.mTaskId == preTaskId) {
                            task.mPreTaskNum += 1 // 各タスクに対し「前提とすべきタスク件数」を設定する
                            break
                        }
                    }
                }
                // ②前提とするタスクがある場合、前提タスクが実行されるまで自タスクは実行されず、
                //   前提タスクの実行が完了したときに前提タスク数が0になると実行リストへ追加される。
                //   つまり、実行リストに追加される際にはタスクの存在チェックは不要。
                if (task.mPreTaskNum > 0) { // タスクリストに存在する場合だけpendingListに追加
                    list = pendingList // pendingListへ追加する
                } else { // リストに存在する前提タスクが無い場合(タスクが完了済みの場合)
                    task.mPreTaskNum =
                        0 // 全ての前提タスクを一気に削除して、どうように、runListへ追加（存在チェックOFF ＋ runListへの無条件追加）
                    list = runList // runListへ追加する
                }
            }
            list.add(task)
        }
        "[PP3CTaskExecutionController][JOB=${this.jobId}]実行リスト生成 " + "タスク総件数(${totalTaskCount}), 即実行可能タスク数(${runList.size}), 前提待ちタスク数(${pendingList.size})"?.also {
        }
    }

    fun addTask(task: PP3CBaseTask) {
        // Any registered task with the same mTaskId is removed before appending, so the newest
        // registration replaces earlier ones and taskList keeps IDs unique.
        if (taskList.size > 0) {
            val beforeIt = taskList.iterator()
            while (beforeIt.hasNext()) {
                val beforeTask = beforeIt.next()
                if (beforeTask.mTaskId == task.mTaskId) {
                    beforeIt.remove()
                }
            }
        }
        taskList.add(task)
        "[PP3CTaskExecutionController]タスク登録 ${taskList.size}件目(${task.mTaskId})"?.also {
        }
    }
}
