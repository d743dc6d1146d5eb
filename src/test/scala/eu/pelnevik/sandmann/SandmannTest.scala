package eu.pelnevik.sandmann

import java.nio.ByteBuffer
import java.nio.channels.{Channels, SocketChannel}
import java.nio.file.{Files, Path}
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse}
import org.junit.jupiter.api.{Test, Timeout}
import scala.util.Try

@Timeout(30)
class SandmannTest {
	private val enqueued = "ENQUEUED\nEND RESPONSE\n"
	private val socketPath = ControlSocket.address.getPath

	/** Starts the program as main does, runs `talk`, sends exit; returns the verbs that reached systemctl. */
	private def withSandmann(talk: => Unit): java.util.List[String] = {
		val systemctlLog = Path.of(sys.env("SYSTEMCTL_STUB_LOG"))
		Files.deleteIfExists(systemctlLog)
		val program = new Thread(() => Sandmann.main(Array()))
		program.start()
		// the socket file appears at bind, a moment before it listens
		while (Try(SocketChannel.open(ControlSocket.address).close()).isFailure) {
			Thread.sleep(10)
		}
		try {
			talk
		} finally {
			send("exit\n")
			program.join()
		}
		assertFalse(Files.exists(socketPath))
		if (Files.exists(systemctlLog)) Files.readAllLines(systemctlLog) else java.util.List.of()
	}

	/** Writes the parts on one connection, pausing after each, and returns all it answers. */
	private def send(parts: String*): String = {
		val channel = SocketChannel.open(ControlSocket.address)
		try {
			for (part <- parts) {
				channel.write(ByteBuffer.wrap(part.getBytes))
				Thread.sleep(100)
			}
			channel.shutdownOutput()
			new String(Channels.newInputStream(channel).readAllBytes())
		} finally {
			channel.close()
		}
	}

	@Test
	def commandsReachSystemctlInOrderAndExitRemovesTheSocket(): Unit = {
		val verbs = withSandmann {
			assertEquals(enqueued, send("suspend\n"))
			assertEquals(enqueued, send("hibernate\n"))
			assertEquals("FAILURE: java.lang.Exception: Unknown command: bogus\nEND RESPONSE\n", send("bogus\n"))
		}
		assertEquals(java.util.List.of("suspend", "hibernate"), verbs)
	}

	@Test
	def linesOnOneConnection(): Unit = {
		val verbs = withSandmann {
			// one line after the other's answer, one line in two writes, two lines in one write
			assertEquals(enqueued * 2, send("suspend\n", "hibernate\n"))
			assertEquals(enqueued, send("sus", "pend\n"))
			assertEquals(enqueued * 2, send("suspend\nhibernate\n"))
			// 1024 bytes with no newline fill the buffer and end the connection unanswered
			assertEquals("", send("x" * 1024))
		}
		assertEquals(java.util.List.of("suspend", "hibernate", "suspend", "suspend", "hibernate"), verbs)
	}
}
