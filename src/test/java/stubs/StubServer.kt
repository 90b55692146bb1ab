package stubs

/** The local stand-in for the ad server and store listing (stubs/server), one per test JVM. */
object StubServer {
    val url: String by lazy {
        val process = ProcessBuilder("python3", "stubs/server/stub_server.py", "0").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine().trim()
    }

    /** Runs [block] with the setting (system property) [name] pointing at this server's [path]. */
    fun <T> pointed(name: String, path: String, block: () -> T): T {
        val old = System.getProperty(name)
        System.setProperty(name, url + path)
        try {
            return block()
        } finally {
            if (old == null) System.clearProperty(name) else System.setProperty(name, old)
        }
    }
}
