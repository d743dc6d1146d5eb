/*
 * Commands a client can request; every one except Exit is a NonExitCommand.
 */
package eu.pelnevik.sandmann

sealed trait Command
sealed trait NonExitCommand extends Command
object Suspend extends NonExitCommand
object Hibernate extends NonExitCommand
object PerformCheck extends NonExitCommand
object Exit extends Command
