// Stand-in for the host wallet-connect SDK's coroutine scope.
package com.connect.common.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/** The scope adapters launch their work in; one failed job does not cancel the others. */
object ConnectScope : CoroutineScope by CoroutineScope(SupervisorJob())
