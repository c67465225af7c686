package sh.doka.hub.droid.ui

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

// ═══════════════════════════════════════════════════════════════════════════
//  Формат
// ═══════════════════════════════════════════════════════════════════════════

private val ruLocale: Locale = Locale.forLanguageTag("ru-RU")
private val timeFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", ruLocale)
private val dateTimeFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM, HH:mm", ruLocale)

/** `312500 коп` → `"3 125 ₽"`; дробная часть — только если есть копейки. */
fun formatKopecks(amount: Long): String {
    // The sign goes before the rubles, so -50 is "-0,50 ₽" and the kopecks stay unsigned.
    val rubles = abs(amount) / 100
    val kopecks = (abs(amount) % 100).toInt()
    // Example: 312550 → rubles 3125, kopecks 50 → "3 125,50 ₽". The comma replace changes only
    // literal commas.
    val whole = (if (amount < 0) "-" else "") + "%,d".format(ruLocale, rubles).replace(',', ' ')
    return if (kopecks == 0) "$whole ₽" else "%s,%02d ₽".format(ruLocale, whole, kopecks)
}

/**
 * Телефон (`+79990001122`, `89990001122`, `79990001122`) →
 * `+7 999 000-11-22`. Если после отбрасывания префикса не остаётся ровно
 * 10 цифр, ввод возвращается как есть; пустой или null — пустая строка.
 */
fun formatRuPhone(raw: String?): String {
    if (raw.isNullOrBlank()) return ""
    val digits = raw.filter { it.isDigit() }
    val ten = when {
        // 11 цифр с ведущей 7 или 8 → стандартный RU-префикс.
        digits.length == 11 && (digits[0] == '7' || digits[0] == '8') -> digits.substring(1)
        // Уже 10-значный национальный номер.
        digits.length == 10 -> digits
        else -> return raw
    }
    // Example: "89990001122" → ten "9990001122" → "+7 999 000-11-22".
    return "+7 ${ten.substring(0, 3)} ${ten.substring(3, 6)}-${ten.substring(6, 8)}-${ten.substring(8, 10)}"
}

/** ISO8601 OffsetDateTime → "сегодня, 14:32" / "вчера, 09:01" / "5 мая, 18:04". */
fun formatEventTime(iso: String): String = try {
    // Converted to the device zone first, so "today" and "yesterday" follow local calendar days.
    val dt = OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
    val today = LocalDate.now(ZoneId.systemDefault())
    when (dt.toLocalDate()) {
        today -> "сегодня, ${dt.format(timeFmt)}"
        today.minusDays(1) -> "вчера, ${dt.format(timeFmt)}"
        else -> dt.format(dateTimeFmt)
    }
} catch (_: Exception) {
    iso
}
