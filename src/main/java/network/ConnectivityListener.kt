package network

import app.dispatch.Coordinator
import callbacks.ResultSink

/** Gets connectivity changes. */
class ConnectivityListener(@JvmField val connectivity: Coordinator, @JvmField val sink: ResultSink)
