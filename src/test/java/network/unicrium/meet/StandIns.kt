package network.unicrium.meet

import java.io.File
import java.net.ServerSocket
import keystore.AndroidKeyStoreProvider
import network.unicrium.meet.chain.MeetApi
import network.unicrium.meet.chain.Rpc

/**
 * Starts the stand-ins from stubs/: the Android keystore provider of the running sandbox, and once
 * per sandbox the chain node, contracts and site of stubs/chain on free ports of this machine, which meet.rpc and
 * meet.site then point at.
 */
object StandIns {
    private val started: Unit by lazy {
        val rpcPort = freePort()
        val sitePort = freePort()
        val pb = ProcessBuilder("bash", "stubs/chain/start.sh").redirectError(ProcessBuilder.Redirect.INHERIT)
        pb.environment()["MEET_RPC_PORT"] = "$rpcPort"
        pb.environment()["MEET_SITE_PORT"] = "$sitePort"
        val proc = pb.directory(File(System.getProperty("user.dir"))).start()
        Runtime.getRuntime().addShutdownHook(Thread { proc.destroy() })
        val out = proc.inputStream.bufferedReader()
        val lines = generateSequence { out.readLine() }.takeWhile { it != "ready" }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        System.setProperty(Rpc.URL_PROPERTY, lines.getValue("rpc"))
        System.setProperty(MeetApi.SITE_PROPERTY, lines.getValue("site"))
        Unit
    }

    fun start() { AndroidKeyStoreProvider.install(); started }

    private fun freePort(): Int = ServerSocket(0).use { it.localPort }
}
