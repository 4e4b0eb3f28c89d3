/*
 * Handles a detected wake word by showing a notice that names it, then connecting the session and
 * starting the foreground service.
 */
package com.lorrotra.assistant.session

import android.content.Context
import com.lorrotra.assistant.service.AssistantService

internal object WakeWordHandler : (String) -> Unit {
    override fun invoke(kw: String) {
        AidoSession.notify("听到「$kw」，正在连接…")
        // Without a context the notice still shows, but nothing connects.
        val ctx: Context = AidoSession.appContext ?: return
        AidoSession.connect(ctx)
        AssistantService.start(ctx)   // 启动前台服务
    }
}
