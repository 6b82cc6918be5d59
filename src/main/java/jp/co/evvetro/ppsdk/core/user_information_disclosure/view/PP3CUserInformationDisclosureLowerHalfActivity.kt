/*
 * Reuses the dialog's content and callback unchanged.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure.view

import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager

/**
 * ユーザー情報開示の詳細説明画面（画面下半分）。The dialog's content, in the lower half of the screen.
 */
class PP3CUserInformationDisclosureLowerHalfActivity : PP3CUserInformationDisclosureDialogActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setGravity(Gravity.BOTTOM)
        // Full width and half the screen height in pixels, so a screen 2000 px tall gives 1000 px;
        // this is set after super has built the content.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, resources.displayMetrics.heightPixels / 2)
    }
}
