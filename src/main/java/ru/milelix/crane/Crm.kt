package ru.milelix.crane

/** Точки входа в CRM — явные https-адреса. */
object Crm {
    // Основной адрес.
    val HOST: String = System.getProperty("crane.host", "crm.company.example")
    val ORIGIN = "https://$HOST"
    val VERSION_URL = "$ORIGIN/app/version.json"

    // Запасной адрес в локальной сети.
    val LAN_HOST: String = System.getProperty("crane.lan.host", "192.168.1.6")
    val LAN_ORIGIN = "https://$LAN_HOST"
    val LAN_VERSION_URL = "$LAN_ORIGIN/app/version.json"

    /** Домены, с которых разрешён вход/навигация. */
    fun allowed(host: String?): Boolean = host == HOST || host == LAN_HOST

    /**
     * Ссылка допустима, если это https на один из origin'ов CRM. Префикс сравнивается вместе
     * с завершающим «/», поэтому чужой хост с тем же началом имени не проходит.
     */
    fun allowedUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return url.startsWith("$ORIGIN/") || url.startsWith("$LAN_ORIGIN/")
    }

    /**
     * Тот же путь на другом origin'е CRM (основной ↔ запасной).
     * Для путей вне наших origin'ов замены нет — null.
     */
    fun swapOrigin(url: String): String? = when {
        url.startsWith("$ORIGIN/") -> LAN_ORIGIN + url.removePrefix(ORIGIN)
        url.startsWith("$LAN_ORIGIN/") -> ORIGIN + url.removePrefix(LAN_ORIGIN)
        else -> null
    }
}
