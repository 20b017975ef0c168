package com.seltator.desktop

import com.seltator.player.data.Remote
import kotlinx.coroutines.CoroutineScope

// Syncs with the remote and wraps any thrown failure in the Result.
suspend fun CoroutineScope.syncRemote() = runCatching { Remote.sync(App.ctx) }
