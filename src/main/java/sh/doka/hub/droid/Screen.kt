package sh.doka.hub.droid

/** Экраны приложения как состояние навигации. */
sealed interface Screen {
    data object Splash : Screen
    data object PhoneLogin : Screen
    /**
     * Holds the phone, retry delay in seconds and channel for one code request; as a data class,
     * equal values compare equal.
     */
    data class Code(val phone: String, val retryAfterSeconds: Int, val channel: String) : Screen
    /** Вход по паролю. */
    data object PasswordLogin : Screen
    /** Приветствие после входа; имя может быть неизвестно. */
    data class LoginWelcome(val firstName: String?) : Screen
    /** Список ранее введённых на этом устройстве логинов. */
    data object SavedLogins : Screen
    data object Home : Screen
    /** Просмотр камер видеонаблюдения. */
    data object Cctv : Screen
    /** Экран домофона. */
    data object Domofon : Screen
}
