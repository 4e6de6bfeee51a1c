/*
 * Holds one release's code, name, date and notes.
 */
package ru.milelix.crane

data class ReleaseNote(
    val code: Int,
    val name: String,
    val date: String,
    val notes: String,
)
