package com.custom.lib.toolbox.extensions

import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import org.slf4j.LoggerFactory

/** Runs the block and gives the messages logged meanwhile; waits up to 5 s for at least `arrows` response lines (" <--- "), which may be logged after the block returns. */
fun logsOf(arrows: Int = 0, block: () -> Unit): List<String> {
    val root = LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME) as Logger
    val appender = ListAppender<ILoggingEvent>().apply { start() }
    fun messages() = synchronized(appender) { appender.list.map { it.formattedMessage } }
    root.addAppender(appender)
    try {
        block()
        val deadline = System.nanoTime() + 5_000_000_000
        while (messages().count { "<---" in it } < arrows && System.nanoTime() < deadline) Thread.sleep(10)
    } finally {
        root.detachAppender(appender)
    }
    return messages()
}
