/*
 * Persists user identifiers in a private SharedPreferences file and user segments as a serialized
 * map on disk, and keeps both in memory as well. Construction loads every stored value. If no UUID
 * is stored, it creates a random one and saves it, then reads the segment map once. Each nullable
 * property setter stores its value, or removes the key on null, before updating the backing field,
 * so memory and storage change together. Segment reads use only the in-memory map, and every
 * segment change rewrites the whole file.
 */
package jp.co.evvetro.ppsdk.core.access

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.UUID
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserDataAccessorIF

/**
 * Keeps user identifiers in the "jp.evvetro.ppsdk3.pp3c_user_data" shared preferences and
 * user segments as one serialized map in filesDir/ppsdk3/userdata_segment.data.
 */
class UserDataAccessor(
    private val context: Context
) : PP3CUserDataAccessorIF {

    companion object {
        private val dataDir = "/ppsdk3/"
        private val segmentFileName = "userdata_segment.data"
    }

    /**
     * Same pattern as the other nullable identifiers: a non-null value is stored under its key,
     * null deletes the key, then the field is set.
     */
    override var logLinkId: String? = null
        set(value) {
            value?.also {
                putPreference("log_link_id", it)
            } ?: removePreference("log_link_id")
            field = value
        }

    override var pushMemberId: String? = null
        set(value) {
            value?.also {
                putPreference("push_member_id", it)
            } ?: removePreference("push_member_id")
            field = value
        }

    // The stored value wins; a changed stored value moves the previous one to olduuid
    override var uuid = ""
        get() {
            getPreference("uuid")?.let {
                // Example: field "a" and stored "b" make olduuid "a", which its setter persists,
                // and the field becomes "b". A missing preference leaves the field untouched.
                if (field != it) {
                    olduuid = field
                    field = it
                }
            }
            return field
        }

    override var olduuid: String? = null
        set(value) {
            value?.also {
                putPreference("old_uuid", it)
            } ?: removePreference("old_uuid")
            field = value
        }

    override var deviceToken: String? = null
        set(value) {
            value?.also {
                putPreference("device_token", it)
            } ?: removePreference("device_token")
            field = value
        }

    override var adid: String? = null
        set(value) {
            value?.also {
                putPreference("adid", it)
            } ?: removePreference("adid")
            field = value
        }

    /**
     * Stored with putBoolean rather than putPreference, so it has to be read back with
     * getBooleanPreference.
     */
    override var adTrackingLimit: Boolean? = null
        set(value) {
            value?.also {
                context.getSharedPreferences("jp.evvetro.ppsdk3.pp3c_user_data", Context.MODE_PRIVATE).edit().run {
                    putBoolean("ad_tracking_limit", it)
                    apply()
                }
            } ?: removePreference("ad_tracking_limit")
            field = value
        }

    /**
     * Loaded once in init and then used as the only source for segment reads.
     */
    private var userSegments: HashMap<String, String> = HashMap()

    init {

        // Assigning through the setters writes each loaded value back, or removes its key when
        // absent, so these lines also touch storage.
        logLinkId = getPreference("log_link_id")
        pushMemberId = getPreference("push_member_id")
        val savedUuid = getPreference("uuid")
        // An empty stored UUID counts as missing. The uuid property has no persisting setter, so
        // the fresh random value is saved explicitly.
        if (savedUuid != null && savedUuid != "") {
            uuid = savedUuid
        } else {
            uuid = UUID.randomUUID().toString()
            putPreference("uuid", uuid)
        }
        olduuid = getPreference("old_uuid")
        deviceToken = getPreference("device_token")
        adid = getPreference("adid")
        adTrackingLimit = getBooleanPreference("ad_tracking_limit")

        userSegments = run {
            // A missing file gives an empty map. An existing file must hold a serialized HashMap,
            // or the read or cast throws out of the constructor.
            val f = File(context.filesDir.toString() + dataDir, segmentFileName)
            if (!f.exists()) {
                HashMap()
            } else {
                ObjectInputStream(FileInputStream(f)).use { o ->
                    @Suppress("UNCHECKED_CAST")
                    o.readObject() as HashMap<String, String>
                }
            }
        }
    }

    private fun getPreference(key: String): String? {
        return context.getSharedPreferences("jp.evvetro.ppsdk3.pp3c_user_data", Context.MODE_PRIVATE).run {
            getString(key, null)
        }
    }

    private fun putPreference(key: String, value: String) {
        context.getSharedPreferences("jp.evvetro.ppsdk3.pp3c_user_data", Context.MODE_PRIVATE).edit().run {
            putString(key, value)
            apply()
        }
    }
    /**
     * Returns null both when the key is absent and when reading it throws.
     */
    private fun getBooleanPreference(key: String): Boolean? {
        return try {
            context.getSharedPreferences("jp.evvetro.ppsdk3.pp3c_user_data", Context.MODE_PRIVATE).run {
                if(contains(key))
                    getBoolean(key, false)
                else
                    null
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun removePreference(key: String) {
        context.getSharedPreferences("jp.evvetro.ppsdk3.pp3c_user_data", Context.MODE_PRIVATE).edit().run {
            remove(key)
            apply()
        }
    }

    @Throws(IOException::class)
    private fun saveSegmentFile() {
        "[PP3CUserDataAccessor][saveLocalFile] ローカルに保存するセグメント: $userSegments".also {
        }

        val dir = File(context.filesDir.toString() + dataDir)
        val file = File(dir, segmentFileName)

        val mkdirsResult = if (!dir.exists()) {
            dir.mkdirs()
        } else true
        val createFileResult =
            if (!file.exists() && !mkdirsResult) file.createNewFile() else mkdirsResult

        if (createFileResult) {
            ObjectOutputStream(FileOutputStream(file)).use {
                it.writeObject(userSegments)
                it.flush()
            }
        }
    }

    override fun getUserSegment(key: String): String? {
        return userSegments[key]
    }

    /**
     * Returns a copy, so callers cannot change the held map through it.
     */
    override fun getUserSegmentAll() = HashMap(userSegments)

    @Throws(IOException::class)
    override fun setUserSegment(key: String, value: String?) {
        // A null value deletes the key. Either way the whole map is then rewritten, and an
        // IOException from the write reaches the caller after memory has already changed.
        value?.also {
            userSegments[key] = it
        } ?: userSegments.remove(key)
        saveSegmentFile()
    }

    @Throws(IOException::class)
    override fun clearUserSegmentAll() {
        // The emptied map is still written, leaving a file that holds an empty map.
        userSegments.clear()
        saveSegmentFile()
    }

}
