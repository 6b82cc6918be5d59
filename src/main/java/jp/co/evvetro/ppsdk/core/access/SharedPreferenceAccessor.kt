package jp.co.evvetro.ppsdk.core.access

import android.content.Context

import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF

/**
 * SharedPreference操作クラス
 */
internal class SharedPreferenceAccessor
/**
 * コンストラクタ
 * @param applicationContext コンテキスト
 * @param preferenceName プリファレンス名
 */
(
        private val applicationContext: Context,
        /** プリファレンス名 */
        private val preferenceName: String
) : PP3CSharePreferenceAccessorIF {


    /**
     * Getter
     * @param key キー
     * @param defaultValue デフォルト値
     * @return プリファレンス値
     */
    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return applicationContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).getBoolean(key, defaultValue)
    }

    /**
     * Getter
     * @param key キー
     * @param defaultValue デフォルト値
     * @return プリファレンス値
     */
    override fun getInt(key: String, defaultValue: Int): Int {
        return applicationContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).getInt(key, defaultValue)
    }

    /**
     * Getter
     * @param key キー
     * @param defaultValue デフォルト値
     * @return プリファレンス値
     */
    override fun getLong(key: String, defaultValue: Long): Long {
        return applicationContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).getLong(key, defaultValue)
    }

    /**
     * Getter
     * @param key キー
     * @param defaultValue デフォルト値
     * @return プリファレンス値
     */
    override fun getString(key: String, defaultValue: String?): String? {
        return applicationContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).getString(key, defaultValue)
    }

    /**
     * Setter
     * @param key キー
     * @param value プリファレンス値
     */
    override fun putBoolean(key: String, value: Boolean) {
        applicationContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()
    }

    /**
     * Setter
     * @param key キー
     * @param value プリファレンス値
     */
    override fun putInt(key: String, value: Int) {
        applicationContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit().putInt(key, value).apply()
    }

    /**
     * Setter
     * @param key キー
     * @param value プリファレンス値
     */
    override fun putLong(key: String, value: Long) {
        applicationContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit().putLong(key, value).apply()
    }

    /**
     * Setter
     * @param key キー
     * @param value プリファレンス値
     */
    override fun putString(key: String, value: String?) {
        applicationContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }
}
