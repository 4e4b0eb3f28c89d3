/*
 * Returns the avatar view AidoSession currently holds, which may be null.
 */
package com.lorrotra.assistant.session

import com.lorrotra.assistant.avatar.AvatarView

object AvatarGetter {
    operator fun invoke(): AvatarView? = AidoSession.avatar
}
