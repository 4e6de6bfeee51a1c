/*
 * Holds the version the CRM offers: its code, name, APK url and release history.
 */
package ru.milelix.crane

data class RemoteVersion(
    val code: Int,
    val name: String,
    val url: String,
    val history: List<ReleaseNote>,
)
