/*
 * Plain mutable holder for one notice's fields, any of which may be null.
 */
package jp.co.evvetro.ppsdk.notice

class PPNotice {
    var id:String? = null
    var title:String? = null
    var message:String? = null
    var data:String? = null
    var url:String? = null
}
