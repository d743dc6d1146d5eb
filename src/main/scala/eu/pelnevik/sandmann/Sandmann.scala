/*
 * Runs one loop that carries out commands handed in by the control socket, starting the socket,
 * then taking queued commands one at a time and calling systemctl for suspend and hibernate, until
 * exit stops the socket and returns.
 */
package eu.pelnevik.sandmann

import java.util.concurrent.LinkedBlockingQueue
import scala.sys.process._
import org.apache.logging.log4j.scala.Logging

object Sandmann {
	def main(args: Array[String]): Unit = {
		new Sandmann().run()
	}
}

class Sandmann extends Logging {
	// Filled by the control socket's handler threads, taken in order by run().
	private val commands = new LinkedBlockingQueue[Command]()

	def enqueue(command: Command): Unit = {
		commands.put(command)
	}

	def run(): Unit = {
		val controlSocket = new ControlSocket(this)
		controlSocket.start()
		while (true) {
			// take() blocks until a command is queued, so commands run one after another in the
			// order they were enqueued.
			commands.take() match {
				case Suspend => systemctl("suspend")
				case Hibernate => systemctl("hibernate")
				case PerformCheck =>
					// nothing produces it yet
				case Exit =>
					controlSocket.stop()
					return
			}
		}
	}

	private def systemctl(verb: String): Unit = {
		// The call waits for systemctl to finish, and its exit code is only logged.
		val exitCode = Seq("systemctl", verb).!
		logger.info(s"systemctl $verb exited with $exitCode")
	}
}
