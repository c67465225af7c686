/*
 * HubStub: a stand-in for the servers that can't be had here — the hub API, the update file server
 * and the SIP-over-WSS server (the SIP part is in SipSession.kt). It listens on 127.0.0.1 only and
 * keeps real state: login codes are random and printed where an SMS would go, tokens expire and
 * refresh, door opens write events, push subscriptions are kept per user, and each camera's stream is a
 * short H.264 MP4 that it draws and encodes itself (jcodec). Runs and tests point the
 * app at it through the apiBase and apkBase settings and the sip block of a call push (sipJson).
 */
package sh.doka.hub.stub

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.jcodec.api.awt.AWTSequenceEncoder

class HubStub(
    /** Lifetime of an access token; a test shortens it to see the refresh. */
    @Volatile var accessTtlMs: Long = 30 * 60_000L,
) {
    private val http = MockWebServer()
    private val tls = MockWebServer()

    /** Base of every API request (the app's apiBase). */
    val apiBase: String get() = "http://127.0.0.1:${http.port}"
    /** Base of the update files (the app's apkBase). */
    val apkBase: String get() = "$apiBase/updates"
    /** SIP over WSS, subprotocol sip; its certificate is trusted through javax.net.ssl.trustStore. */
    val sipWss: String get() = "wss://127.0.0.1:${tls.port}/sip"

    @Volatile var splashTitle = "интернет и домофон — общее дело"
    @Volatile var retryAfterSeconds = 60
    @Volatile var updateVersionCode = 2L
    @Volatile var updateVersionName = "1.1.0"
    @Volatile var apkBytes: ByteArray = ByteArray(4096) { (it * 31).toByte() }

    /** Paths starting with any of these answer 500 until removed. */
    val failing: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Every request seen: "GET /splash", "SIP INVITE sip:… SIP/2.0". */
    val log: MutableList<String> = CopyOnWriteArrayList()

    // SIP: the call account and how the far end behaves.
    val sipUser = "2001"
    @Volatile var sipPassword = "door-19"
    /** false: the door panel rings until CANCEL. */
    @Volatile var sipAnswer = true
    @Volatile var sipAnswerDelayMs = 0L
    @Volatile internal var sipCall: SipSession? = null

    private class User(
        val id: String, val firstName: String, val lastName: String, val middleName: String,
        val phone: String, val person: String, val address: String?, val balance: Long,
        val login: String? = null, val password: String? = null,
    ) {
        val fio get() = "$lastName ${firstName[0]}. ${middleName[0]}."
        val fioFull get() = "$lastName $firstName $middleName"
    }

    private class Session(val user: User, var access: String, var issuedAt: Long, var refresh: String)

    private val users = listOf(
        User("u-ivan", "Иван", "Петров", "Сергеевич", IVAN_PHONE, "p-petrov", HOUSE, 125_000),
        User("u-olga", "Ольга", "Петрова", "Николаевна", OLGA_PHONE, "p-petrov", "пр. Мира, 7, кв. 40", 48_000),
        User("u-anna", "Анна", "Смирнова", "Викторовна", ANNA_PHONE, "p-anna", "ул. Заречная, 3", 0,
            ANNA_LOGIN, ANNA_PASSWORD),
    )
    private val codes = mutableMapOf<String, String>()
    private val sessions = mutableListOf<Session>()
    private val pushTokens = mutableMapOf<String, MutableSet<String>>()
    private val objects = mutableListOf(
        obj("id" to "d1", "name" to "Подъезд 1", "type" to "door", "online" to true, "canOpen" to true,
            "streamUrl" to "/media/d1/live.mp4", "previewUrl" to "/media/d1/preview.png",
            "lastOpenAt" to ago(180), "hasCamera" to true),
        obj("id" to "d2", "name" to "Калитка", "type" to "gate", "online" to true, "canOpen" to true),
        obj("id" to "d3", "name" to "Шлагбаум", "type" to "barrier", "online" to false, "canOpen" to false),
    )
    private var eventSeq = 3
    private val events = mutableListOf(
        obj("id" to "e3", "objectId" to "d1", "type" to "call", "title" to "Вызов в домофон",
            "subtitle" to "Принят", "status" to "ok", "at" to ago(60), "durationSeconds" to 42,
            "frameUrl" to "/media/d1/frame-e3.png"),
        obj("id" to "e2", "objectId" to "d1", "type" to "opened", "title" to "Дверь открыта",
            "subtitle" to "Подъезд 1 · из приложения", "status" to "ok", "at" to ago(180), "initiator" to "Петров И. С."),
        obj("id" to "e1", "objectId" to "d1", "type" to "call", "title" to "Вызов в домофон",
            "subtitle" to "Пропущен", "status" to "missed", "at" to ago(300), "frameUrl" to "/media/d1/frame-e1.png"),
    )
    private val cameras = listOf(
        obj("id" to "c1", "name" to "Двор", "online" to true, "previewUrl" to "/media/c1/preview.png",
            "streamUrl" to "/media/c1/live.mp4", "retentionDays" to 7),
        obj("id" to "c2", "name" to "Подъезд 1", "online" to true, "previewUrl" to "/media/c2/preview.png",
            "streamUrl" to "/media/c2/live.mp4", "retentionDays" to 7),
        obj("id" to "c3", "name" to "Парковка", "online" to false, "previewUrl" to "/media/c3/preview.png"),
    )
    private val cityCameras = listOf(
        obj("id" to "city1", "name" to "Площадь Ленина", "online" to true,
            "previewUrl" to "/media/city1/preview.png", "streamUrl" to "/media/city1/live.mp4"),
        obj("id" to "city2", "name" to "Набережная", "online" to true,
            "previewUrl" to "/media/city2/preview.png", "streamUrl" to "/media/city2/live.mp4"),
    )

    fun start(port: Int = 0): HubStub {
        trustStore // the certificate is trusted before any client is built
        val dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                note("${request.method} $path")
                if (failing.any { path.startsWith(it) }) return apiError(500, "server_error", "Сервер временно недоступен")
                return try {
                    synchronized(this@HubStub) { route(request.method!!, path, request) }
                } catch (e: Exception) {
                    apiError(400, "bad_request", "Некорректный запрос")
                }
            }
        }
        http.dispatcher = dispatcher
        tls.dispatcher = dispatcher
        tls.useHttps(serverCertificates.sslSocketFactory(), false)
        http.start(InetAddress.getByName("127.0.0.1"), port)
        tls.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun stop() {
        http.shutdown()
        tls.shutdown()
    }

    /** The last code issued for [phone] (any spelling), as printed. */
    @Synchronized fun codeFor(phone: String): String? = normalizePhone(phone)?.let { codes[it] }

    @Synchronized fun pushTokens(userId: String): Set<String> = pushTokens[userId].orEmpty().toSet()

    /** The sip block of a domofon_call push for the call account. */
    fun sipJson(password: String = sipPassword): String = obj(
        "wss" to sipWss, "uri" to "sip:$sipUser@$SIP_DOMAIN", "target" to "sip:door-d1@$SIP_DOMAIN",
        "authUser" to sipUser, "password" to password,
    ).toString()

    /** The door panel hangs up the answered call; false when there is none. */
    fun sendBye(): Boolean = sipCall?.sendBye() ?: false

    internal fun note(line: String) {
        println("-> $line")
        log += line
    }

    private fun route(method: String, path: String, req: RecordedRequest): MockResponse {
        val body by lazy { Json.parseToJsonElement(req.body.readUtf8().ifBlank { "{}" }).jsonObject }
        when {
            method == "GET" && path == "/sip" -> return sipUpgrade(req)
            method == "GET" && path.startsWith("/updates/") -> return updateFile(path.removePrefix("/updates/"))
            method == "GET" && path.startsWith("/media/") && path.endsWith(".png") -> return png(path)
            method == "GET" && path.startsWith("/media/") && path.endsWith("/live.mp4") -> return video(path)
        }
        when ("$method $path") {
            "POST /auth/code/request" -> {
                val phone = normalizePhone(body.str("phone")) ?: return apiError(400, "bad_phone", "Неверный формат номера")
                users.find { it.phone == phone } ?: return apiError(404, "unknown_phone", "Участник с таким номером не найден")
                val code = "%04d".format(random.nextInt(10_000))
                codes[phone] = code
                println("code for $phone: $code")
                return ok(obj("retryAfterSeconds" to retryAfterSeconds))
            }
            "POST /auth/code/verify" -> {
                val phone = normalizePhone(body.str("phone"))
                if (phone == null || codes[phone] == null || codes[phone] != body.str("code")) {
                    return apiError(400, "bad_code", "Неверный код")
                }
                codes.remove(phone)
                return ok(newSession(users.first { it.phone == phone }))
            }
            "POST /auth/login" -> {
                val user = users.find { it.login != null && it.login == body.str("login") && it.password == body.str("password") }
                    ?: return apiError(401, "bad_credentials", "Неверный логин или пароль")
                return ok(newSession(user))
            }
            "POST /auth/refresh" -> {
                val s = sessions.find { it.refresh == body.str("refreshToken") }
                    ?: return apiError(401, "bad_refresh", "Сессия истекла, войдите снова")
                s.access = token("at"); s.issuedAt = System.currentTimeMillis(); s.refresh = token("rt")
                return ok(authJson(s))
            }
            "GET /splash" -> return ok(splash())
        }
        val bearer = req.getHeader("Authorization")?.removePrefix("Bearer ")
        val session = sessions.find { it.access == bearer && System.currentTimeMillis() - it.issuedAt < accessTtlMs }
            ?: return apiError(401, "unauthorized", "Требуется вход")
        val user = session.user
        when ("$method $path") {
            "POST /auth/logout" -> { sessions.remove(session); return ok(obj()) }
            "POST /push/subscriptions" -> { pushTokens.getOrPut(user.id) { mutableSetOf() } += body.str("token")!!; return ok(obj()) }
            "DELETE /push/subscriptions" -> { pushTokens[user.id]?.remove(body.str("token")); return ok(obj()) }
            "GET /dashboard" -> return ok(obj(
                "account" to obj("addressLabel" to user.address, "phone" to user.phone, "fio" to user.fio,
                    "fioFull" to user.fioFull, "pg19Number" to true),
                "balance" to obj("amount" to user.balance, "upcoming" to obj("amount" to 50_000,
                    "date" to LocalDate.now().plusMonths(1).withDayOfMonth(1).toString())),
                "unreadNotifications" to 2,
            ))
            "GET /accounts" -> return ok(obj("items" to users.filter { it.person == user.person }.map {
                obj("userId" to it.id, "fio" to it.fio, "fioFull" to it.fioFull, "phone" to it.phone,
                    "pg19Number" to true, "self" to (it === user))
            }))
            "GET /domofon/objects" -> return ok(obj("items" to objects.toList()))
            "GET /domofon/events" -> return ok(obj("items" to events.toList()))
            "GET /cctv/cameras" -> return ok(obj("addressLabel" to user.address,
                "items" to if (user.address == HOUSE) cameras else emptyList()))
            "GET /cctv/city" -> return ok(obj("items" to cityCameras))
        }
        Regex("/accounts/([^/]+)/switch").matchEntire(path)?.takeIf { method == "POST" }?.let { m ->
            val other = users.find { it.id == m.groupValues[1] } ?: return apiError(404, "not_found", "Аккаунт не найден")
            if (other.person != user.person) return apiError(403, "not_linked", "Этот аккаунт не связан с вашим")
            return ok(newSession(other))
        }
        Regex("/domofon/objects/([^/]+)/open").matchEntire(path)?.takeIf { method == "POST" }?.let { m ->
            val i = objects.indexOfFirst { it.str("id") == m.groupValues[1] }
            if (i < 0) return apiError(404, "not_found", "Объект не найден")
            if (!objects[i]["canOpen"]!!.jsonPrimitive.boolean) return apiError(403, "forbidden", "Нет доступа к этому объекту")
            val now = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString()
            objects[i] = JsonObject(objects[i] + ("lastOpenAt" to JsonPrimitive(now)))
            events.add(0, obj("id" to "e${++eventSeq}", "objectId" to objects[i].str("id"), "type" to "opened",
                "title" to "Дверь открыта", "subtitle" to "${objects[i].str("name")} · из приложения",
                "status" to "ok", "at" to now, "initiator" to user.fio))
            return ok(objects[i])
        }
        return apiError(404, "not_found", "Не найдено")
    }

    private fun splash() = obj(
        "title" to splashTitle, "titleAccent" to "общее", "helpLabel" to "помощь",
        "join" to obj("title" to "присоединиться", "sub" to "стать участником кооператива"),
        "login" to obj("title" to "войти", "sub" to "я уже в кооперативе"),
        "missionTitle" to "мы — цифровое сообщество района", "missionTitleAccent" to "цифровое сообщество",
        "missionSub" to "о нашей миссии и правилах",
    )

    private fun newSession(user: User): JsonObject {
        val s = Session(user, token("at"), System.currentTimeMillis(), token("rt"))
        sessions += s
        return authJson(s)
    }

    private fun authJson(s: Session) = obj(
        "accessToken" to s.access, "refreshToken" to s.refresh,
        "user" to obj("firstName" to s.user.firstName, "lastName" to s.user.lastName, "phone" to s.user.phone),
    )

    private fun updateFile(name: String): MockResponse = when (name) {
        "hub-droid-latest.json" -> ok(obj("versionCode" to updateVersionCode, "versionName" to updateVersionName,
            "apk" to "hub-droid-$updateVersionName.apk"))
        "hub-droid-$updateVersionName.apk" -> MockResponse()
            .setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(apkBytes))
        else -> apiError(404, "not_found", "Нет такого файла")
    }

    /** Previews and frames: a small picture whose colour follows the path. */
    private fun png(path: String): MockResponse {
        val img = BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = colour(path); fillRect(0, 0, 64, 36); dispose() }
        val out = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(out.toByteArray()))
    }

    private val videos = ConcurrentHashMap<String, ByteArray>()

    /** A stream: two seconds of 160×96 H.264 in the colour of the camera's preview, a white bar crossing it. */
    private fun video(path: String): MockResponse {
        val mp4 = videos.getOrPut(path) {
            val file = File.createTempFile("hub-stub-video", ".mp4")
            val encoder = AWTSequenceEncoder.createSequenceEncoder(file, 10)
            repeat(20) { frame ->
                val img = BufferedImage(160, 96, BufferedImage.TYPE_3BYTE_BGR)
                img.createGraphics().apply {
                    color = colour(path.replace("/live.mp4", "/preview.png")); fillRect(0, 0, 160, 96)
                    color = Color.WHITE; fillRect(frame * 8, 40, 8, 16); dispose()
                }
                encoder.encodeImage(img)
            }
            encoder.finish()
            file.readBytes().also { file.delete() }
        }
        return MockResponse().setHeader("Content-Type", "video/mp4").setBody(Buffer().write(mp4))
    }

    private fun colour(path: String) = Color(path.hashCode() or 0x404040)

    private fun sipUpgrade(req: RecordedRequest): MockResponse {
        val protocols = req.getHeader("Sec-WebSocket-Protocol")?.split(",")?.map { it.trim() }.orEmpty()
        if ("sip" !in protocols) return apiError(400, "no_sip", "Нужен подпротокол sip")
        return MockResponse().withWebSocketUpgrade(SipSession(this)).setHeader("Sec-WebSocket-Protocol", "sip")
    }

    companion object {
        const val IVAN_PHONE = "+79990001122"
        const val OLGA_PHONE = "+79990003344"
        const val ANNA_PHONE = "+79990007788"
        const val ANNA_LOGIN = "anna"
        const val ANNA_PASSWORD = "anna-19"
        const val HOUSE = "ул. Садовая, 19, кв. 12"
        const val SIP_DOMAIN = "hub.invalid"

        internal val random = SecureRandom()

        /**
         * Made once per JVM (kept in a system property, which Robolectric's sandboxes share), so
         * clients built for an earlier stub keep trusting the next one.
         */
        internal val certificate: HeldCertificate by lazy {
            val pem = System.getProperty("hub.stub.cert") ?: HeldCertificate.Builder().commonName("hub stub")
                .addSubjectAlternativeName("127.0.0.1").build()
                .let { it.certificatePem() + it.privateKeyPkcs8Pem() }.also { System.setProperty("hub.stub.cert", it) }
            HeldCertificate.decode(pem)
        }
        private val serverCertificates by lazy { HandshakeCertificates.Builder().heldCertificate(certificate).build() }

        /** The certificate as the JVM's default truststore: a setting that every TLS client reads. */
        val trustStore: File by lazy {
            val ks = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("hub-stub", certificate.certificate)
            }
            val file = File.createTempFile("hub-stub-trust", ".p12").apply { deleteOnExit() }
            file.outputStream().use { ks.store(it, "hubstub".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("javax.net.ssl.trustStorePassword", "hubstub")
            file
        }

        /** +7 and ten digits from "+7 999 000-11-22", "89990001122" or "9990001122"; null if malformed. */
        fun normalizePhone(raw: String?): String? {
            val d = raw?.filter { it.isDigit() } ?: return null
            return when {
                d.length == 11 && (d[0] == '7' || d[0] == '8') -> "+7" + d.substring(1)
                d.length == 10 && raw.trim().first() != '+' -> "+7$d"
                else -> null
            }
        }

        internal fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

        internal fun token(prefix: String) = "$prefix-" + hex(16)

        private fun ago(minutes: Long) = OffsetDateTime.now().minusMinutes(minutes).truncatedTo(ChronoUnit.SECONDS).toString()

        internal fun obj(vararg fields: Pair<String, Any?>): JsonObject =
            JsonObject(fields.filter { it.second != null }.associate { (k, v) -> k to json(v) })

        private fun json(v: Any?): JsonElement = when (v) {
            is JsonElement -> v
            is String -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is List<*> -> JsonArray(v.map(::json))
            else -> error("not JSON: $v")
        }

        private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.content

        private fun ok(body: JsonObject) =
            MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

        private fun apiError(status: Int, code: String, message: String) =
            ok(obj("code" to code, "message" to message)).setResponseCode(status)
    }
}

/** Starts the stub on the port given (or any free one) and prints its addresses. */
fun main(args: Array<String>) {
    val hub = HubStub().start(args.firstOrNull()?.toInt() ?: 0)
    println("hub stub: api ${hub.apiBase}  apk ${hub.apkBase}  sip ${hub.sipWss}")
    println("phone logins: ${HubStub.IVAN_PHONE} (linked: ${HubStub.OLGA_PHONE}), ${HubStub.ANNA_PHONE}; " +
        "password login: ${HubStub.ANNA_LOGIN} / ${HubStub.ANNA_PASSWORD}; truststore ${HubStub.trustStore}")
    Thread.currentThread().join()
}
