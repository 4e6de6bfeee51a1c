package ru.milelix.crane

/** Входящее сообщение чата. */
data class Incoming(val id: Int, val conversationId: Int, val title: String, val author: String)
