/*
 * Holds one disclosure's display data. It is Serializable so it can travel as an Intent extra.
 * Every field is nullable and is filled either by parsing or by the fixed error content.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure.entity

import java.io.Serializable

class DisclosureInfo : Serializable {
    /** ステータスコード  */
    @JvmField
    var statusCode: Int? = null
    /** イメージURL  */
    @JvmField
    var imageUrl: String? = null
    /** タイトル  */
    @JvmField
    var title: String? = null
    /** 本文  */
    @JvmField
    var content: String? = null
    /** 補足  */
    @JvmField
    var supplement: String? = null
    /** リンク  */
    @JvmField
    var link: String? = null
    /** リンクテキスト  */
    @JvmField
    var linkText: String? = null
}
