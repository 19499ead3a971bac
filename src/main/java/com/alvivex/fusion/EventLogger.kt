/*
 * Keeps an in-memory log of the 50 most recent diagnostic events, each stamped only with the local
 * time of day. It publishes them newest first through a StateFlow that observers can collect. log
 * appends, trims and then republishes, getFormattedLog turns the same queue into text, and clear
 * empties both the queue and the flow. Optional toasts are posted to the main looper, so log can
 * be called from any thread.
 */
package com.alvivex.fusion

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Singleton Objekt za lokalno praćenje i evidentiranje koraka u sustavu.
 */
object EventLogger {
    private val eventQueue = ConcurrentLinkedQueue<DiagnosticEvent>()
    private val _eventsFlow = MutableStateFlow<List<DiagnosticEvent>>(emptyList())
    val eventsFlow: StateFlow<List<DiagnosticEvent>> = _eventsFlow.asStateFlow()

    /**
     * Logira novi događaj u memoriju s vremenskom oznakom.
     */
    fun log(context: Context, tag: String, message: String, showToast: Boolean = false) {
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val newEvent = DiagnosticEvent(time, tag, message)
        
        eventQueue.add(newEvent)
        // Removes entries from the head, which holds the oldest, until at most 50 remain; for
        // example, adding a 51st event removes the first one.
        while (eventQueue.size > 50) {
            eventQueue.poll()
        }
        // The queue runs oldest first, so reversing it gives the newest-first order that the flow
        // exposes.
        _eventsFlow.value = eventQueue.toList().reversed()

        if (showToast) {
            runCatching {
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(context.applicationContext, "🔔 [$tag] $message", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Formatira sve zapise (najnoviji prvi) kao jedan višelinijski tekst.
     */
    fun getFormattedLog(): String {
        return eventQueue.toList().reversed().joinToString("\n") { event ->
            "[${event.timestamp}] [${event.tag}] ${event.message}"
        }
    }

    /**
     * Briše cijeli log spremnik.
     */
    fun clear() {
        eventQueue.clear()
        _eventsFlow.value = emptyList()
    }
}
