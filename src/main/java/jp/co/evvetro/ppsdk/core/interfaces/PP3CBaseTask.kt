/*
 * Base for tasks passed to PP3CTaskManagerIF.addTask; only the id is fixed at construction, and
 * subclasses implement doTask.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import android.content.Context

abstract class PP3CBaseTask {
    var mPreTaskNum = 0

    var mPreTasks : ArrayList<String> = ArrayList()

    val mTaskId : String

    var mGetWorkState = false

    constructor(taskId: String) {
        this.mTaskId = taskId
    }
    abstract fun doTask(context: Context): Int
}
