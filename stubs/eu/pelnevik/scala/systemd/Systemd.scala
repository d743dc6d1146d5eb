// Stand-in for the maker's systemd helper, which can't be had here: only the member this program calls.
package eu.pelnevik.scala.systemd

object Systemd {
	/** Whether systemd started this process as a service: it sets INVOCATION_ID in its services' environment. */
	def isRunningUnderSystemd: Boolean = sys.env.contains("INVOCATION_ID")
}
