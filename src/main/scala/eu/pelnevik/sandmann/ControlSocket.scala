/*
 * Exposes a Unix domain control socket through which clients send newline-terminated commands that
 * are decoded and queued on the given Sandmann. start binds the socket, restricts its permissions
 * to the sandmann-ctrl group when running under systemd, and launches a virtual listener thread.
 * That thread starts one daemon virtual thread for each accepted connection. stop interrupts and
 * joins the listener, which closes the channel and deletes the socket file. Both start and stop
 * are synchronized and must alternate, or they throw IllegalStateException.
 */
package eu.pelnevik.sandmann

import java.net.{StandardProtocolFamily, UnixDomainSocketAddress}
import java.nio.ByteBuffer
import java.nio.channels.{ClosedByInterruptException, ClosedChannelException, ServerSocketChannel, SocketChannel}
import java.nio.charset.StandardCharsets
import java.nio.file.{FileSystems, Files, Path}
import java.nio.file.attribute.{PosixFileAttributeView, PosixFilePermissions}
import scala.util.{Failure, Success, Try}
import eu.pelnevik.scala.systemd.Systemd
import jdk.net.ExtendedSocketOptions
import org.apache.logging.log4j.scala.Logging

object ControlSocket {
	/**
	 * Computed once, on first use of the object: the socket is named sandmann.socket and lives in
	 * /run/sandmann under systemd, otherwise in the user's home directory.
	 */
	val address: UnixDomainSocketAddress = {
		val socketDir = if (Systemd.isRunningUnderSystemd) {
			"/run/sandmann"
		} else {
			System.getProperty("user.home")
		}
		println(s"XDG_RUNTIME_DIR=${sys.env.getOrElse("XDG_RUNTIME_DIR", "not-set")}, socketDir=$socketDir")
		val socketPath = Path.of(socketDir).resolve("sandmann.socket")
		UnixDomainSocketAddress.of(socketPath)
	}
}

class ControlSocket(sandmann: Sandmann) extends Logging {
	import ControlSocket._

	/**
	 * Some while a listener thread runs; changed only inside the synchronized start and stop.
	 */
	@volatile private var thread : Option[Thread] = None

	def start(): Unit = synchronized {
		if (thread.nonEmpty) {
			throw new IllegalStateException("Must terminate previous control socket thread first")
		}

		val serverChannel : ServerSocketChannel = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
		// Binding fails if the socket path already exists, so the previous listener must have
		// deleted the file first.
		serverChannel.bind(address)
		logger.info(s"Bound $serverChannel to $address")

		if (Systemd.isRunningUnderSystemd) {
			// allow the sandmann-ctrl group to access the control socket
			val socketPath = address.getPath

			val lookupService = FileSystems.getDefault.getUserPrincipalLookupService
			val group = lookupService.lookupPrincipalByGroupName("sandmann-ctrl")
			val fileAttributeView = Files.getFileAttributeView(socketPath, classOf[PosixFileAttributeView])
			fileAttributeView.setGroup(group)
			// Owner and group may read and write the socket; all others get no access.
			fileAttributeView.setPermissions(PosixFilePermissions.fromString("rw-rw----"))
		}

		// Loops until accept throws; each client gets its own thread, so a slow client never holds
		// up accepting the next one.
		val acceptLoop : Runnable = () =>
			logger.debug(s"Starting to accept connections on $serverChannel")
			try {
				while (true) {
					val channel = serverChannel.accept()
					val handler = Thread.ofVirtual()
						.name(s"$channel handler")
						.unstarted(() => handleConnection(channel))
					handler.setDaemon(true)
					handler.start()
				}
			} catch {
				// This is the normal way out: the interrupt from stop closes the channel while
				// accept is blocked.
				case e : ClosedByInterruptException =>
					logger.debug("Exiting")
				case t : Throwable =>
					logger.error("error", t)
			} finally {
				serverChannel.close()
				Files.delete(address.getPath)
			}

		val t : Thread = Thread.ofVirtual()
			.name(s"$serverChannel listener")
			.unstarted(acceptLoop)
		t.setDaemon(true)
		t.start()
		thread = Some(t)
	}

	def stop(): Unit = synchronized {
		thread match {
			case None => throw new IllegalStateException("stop() invoked but no thread running")
			case Some(t) =>
				// The interrupt closes the server channel; waiting for the listener thread lets it
				// delete the socket file before a new start() binds.
				t.interrupt()
				t.join()
				thread = None
		}
	}

	/**
	 * Reads into a 1024-byte buffer and handles each complete line as one command, replying after
	 * each. It returns when the client closes or a line does not fit, ends after an unknown
	 * command, and closes the channel in every case.
	 */
	private def handleConnection(channel: SocketChannel): Unit = {
		try {
			// The peer's process credentials are only logged, not checked.
			val peercred = channel.getOption(ExtendedSocketOptions.SO_PEERCRED)
			logger.info(s"Handling $channel with peercred $peercred")
			val buffer = ByteBuffer.allocate(1024)
			while (true) {
				// only the bytes received so far are searched for the line terminator
				val newLinePosOption = (0 until buffer.position()).find(i => buffer.get(i) == '\n'.toByte)
				newLinePosOption match {
					case Some(newLinePos) =>
						// Example: "suspend\n" alone in the buffer gives newLinePos 7; seven bytes are
						// copied and compact drops them and the newline, so position is 0.
						val bytesBuffered = buffer.position()
						val bytes = new Array[Byte](newLinePos)
						buffer.flip()
						buffer.get(bytes, 0, newLinePos)
						buffer.position(newLinePos + 1).limit(bytesBuffered).compact()
						assert(buffer.position() == bytesBuffered - newLinePos - 1)
						val message = new String(bytes)

						// Whitespace around the command is trimmed, so "suspend\r" and " exit "
						// are accepted.
						val commandDecodeResult : Try[Command] = Try { message.trim() match {
							case "suspend" => Suspend
							case "hibernate" => Hibernate
							case "exit" => Exit
							case unknown => throw new Exception(s"Unknown command: $unknown")
						}}

						def sendResponse(channel: SocketChannel, response: String): Unit = {
							// Example: "ENQUEUED" goes out as "ENQUEUED\nEND RESPONSE\n".
							val bytes = (response + "\nEND RESPONSE\n").getBytes(StandardCharsets.UTF_8)
							val buffer = ByteBuffer.wrap(bytes)
							// A single write may send only part of the buffer.
							while (buffer.hasRemaining) {
								channel.write(buffer)
							}
						}

						commandDecodeResult match {
							case Success(command) =>
								logger.debug(s"Received $command from $channel")
								sandmann.enqueue(command)
								sendResponse(channel, "ENQUEUED")

							case Failure(e) =>
								sendResponse(channel, s"FAILURE: $e")
								// Rethrowing ends this connection after the failure reply; the
								// outer catch logs it.
								throw e
						}

					// A buffer that is full with no newline means the command, with its newline,
					// is longer than 1024 bytes.
					case None if buffer.position() == buffer.capacity() =>
						logger.warn(s"Client failed to send command within ${buffer.capacity()} bytes on $channel")
						return

					// A line already buffered is served above before the next read.
					case None =>
						val bytesRead = channel.read(buffer)

						// A negative count (-1) means the client reached end of stream.
						if (bytesRead < 0) {
							logger.debug(s"Received $bytesRead, client closed $channel")
							return
						}
				}
			}
		} catch {
			case e : ClosedChannelException =>
				logger.debug(s"Channel $channel closed", e)
			case e : Throwable =>
				logger.warn(s"Exception while handling $channel", e)
		} finally {
			channel.close()
		}
	}
}
