/*
 * Click action that hands a link's URL to an external app through ACTION_VIEW, showing a short
 * toast when it cannot be opened.
 */
package com.renvovik.app.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast

import com.renvovik.app.core.util.LinkItem

class ThreadDetailOpenLinkAction(
    private val link: LinkItem,
    private val activity: ThreadDetailActivity
) : () -> Unit {
    override fun invoke() {
        // 交给外部应用打开链接
        try {
            // Any exception, such as no app able to handle the URI, falls through to the toast.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link.url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        } catch (_: Exception) {
            Toast.makeText(activity, "无法打开链接", Toast.LENGTH_SHORT).show()
        }
    }
}
