package jp.co.evvetro.ppsdk.core.consts

/**
 * ユーザー情報開示の表示形式
 */
enum class PP3CUserInformationDisclosureType {
    WebView,
    Dialog,
    LowerHalfView
}
