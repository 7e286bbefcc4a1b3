// A small in-memory replacement of the ride service's backend, written from the app's own calls
// (BradeTraClientApi, ClientRepository's socket paths, ClientWebSocketClient), for tests and local
// runs: REST under /api/, the same answers over the WebSocket /ws, a price list at /cenovnik.txt,
// and control calls that stand in for drivers and email. Every answer comes from the state below.
package co.bradetra.client.stubs

import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.*
import kotlinx.serialization.json.*
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.*

class BackendReplacement {
    data class Driver(
        val ime: String = "Marko", val prezime: String = "Petrović", val licenca: String = "SD-1001",
        val marka: String = "Škoda", val model: String = "Octavia", val tablice: String = "BG-123-AB",
        val telefon: String = "0601234567", val lat: Double = 44.8150, val lng: Double = 20.4600,
    )

    private class Client(val id: Int, val ime: String, val telefon: String, val email: String, val lozinka: String,
                         val car: List<String?>, var verified: Boolean, var code: String?)
    private class Fail(val status: Int, message: String) : Exception(message)

    private val server = MockWebServer()
    private val clients = mutableListOf<Client>()
    private val tokens = mutableMapOf<String, Int>()
    private val rides = mutableListOf<MutableMap<String, Any?>>()
    private val presence = mutableMapOf<Int, Pair<Double?, Double?>>()
    // id, naziv, grad, opstina, lat, lng
    private val streets = File("stubs/streets.tsv").readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('\t') }
    private val log = CopyOnWriteArrayList<String>()
    private val resets = CopyOnWriteArrayList<String>()
    private var seq = 1
    private var partnersActive = true
    @Volatile private var closed = false

    val restUrl get() = "http://127.0.0.1:${server.port}/api/"
    val webSocketUrl get() = "ws://127.0.0.1:${server.port}/ws"
    private val base get() = "http://127.0.0.1:${server.port}/"
    @Volatile var versionCode = 37
    @Volatile var versionName = "1.0.36"
    @Volatile var createRideDelayMs = 0L
    @Volatile var createRideDropped = false
    @Volatile var socketProxyFailure = false
    val requestLog: List<String> get() = log
    val resetRequests: List<String> get() = resets

    fun start(port: Int = 0): BackendReplacement = apply {
        server.dispatcher = dispatcher
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun shutdown() {
        closed = true
        runCatching { server.shutdown() }
    }

    /** A client with the same phone is replaced. An unverified one gets a code, as after registering. */
    @Synchronized fun addClient(ime: String, telefon: String, email: String, lozinka: String, verified: Boolean = true): Int {
        clients.removeAll { it.telefon == telefon }
        return Client(seq++, ime, telefon, email, lozinka, listOf(null, null, null), verified, if (verified) null else newCode())
            .also { clients += it }.id
    }

    @Synchronized fun issueToken(telefon: String): String = token(byPhone(telefon))
    @Synchronized fun lastCode(telefon: String): String? = clients.find { it.telefon == telefon }?.code

    @Synchronized fun addRide(telefon: String, status: String = "trazimo_vozaca"): Int {
        val dest = Json.parseToJsonElement("""{"destination_lat":44.803,"destination_lng":20.47,"destination_adresa":"Njegoševa, Beograd"}""")
        val id = makeRides(byPhone(telefon), 44.8133, 20.4610, "Terazije, Beograd", listOf(dest.jsonObject), null)[0]["id"] as Int
        if (status != "trazimo_vozaca") moveRide(id, status)
        return id
    }

    @Synchronized fun rideIds(telefon: String): List<Int> = byPhone(telefon).let { c -> rides.filter { it["klijent_id"] == c.id } }.map { it["id"] as Int }.reversed()
    @Synchronized fun rideStatus(rideId: Int): String? = rides.find { it["id"] == rideId }?.get("status") as String?
    @Synchronized fun ratingOf(rideId: Int): Int? = rides.find { it["id"] == rideId }?.get("ocena_vozaca") as Int?
    @Synchronized fun setPartnersActive(active: Boolean) { partnersActive = active }
    @Synchronized fun presenceOf(telefon: String): Pair<Double?, Double?>? = presence[byPhone(telefon).id]

    /** A driver's part: prihvacena, vozac_dolazi, u_voznji, zavrsena (with price, km, duration), otkazana. */
    @Synchronized fun moveRide(rideId: Int, status: String, driver: Driver = Driver()) {
        val r = rides.find { it["id"] == rideId } ?: throw IllegalArgumentException("Nema vožnje $rideId")
        r["status"] = status
        if (status !in setOf("nova", "trazimo_vozaca", "otkazana")) with(driver) {
            r += mapOf("vozac_id" to (licenca.filter(Char::isDigit).toIntOrNull() ?: 1), "vozac_ime" to ime, "vozac_prezime" to prezime,
                "vozac_safe_driver_licenca" to licenca, "vozac_marka_vozila" to marka, "vozac_model_vozila" to model,
                "vozac_registarski_broj" to tablice, "vozac_telefon" to telefon, "vozac_lat" to lat, "vozac_lng" to lng,
                "vozac_location_at" to now(), "status_vozaca" to "zauzet")
            r += driverRating(licenca)
        }
        if (status == "zavrsena") {
            val from = r["pickup_lat"] as Double to r["pickup_lng"] as Double
            val to = (r["destination_lat"] as Double? ?: from.first) to (r["destination_lng"] as Double? ?: from.second)
            val km = (km(from.first, from.second, to.first, to.second) * 13).roundToInt().coerceAtLeast(10) / 10.0
            r += mapOf("predjena_km" to km, "ukupna_cena" to (START_RSD + PER_KM_RSD * km).roundToInt().toDouble(),
                "trajanje_sekundi" to (km / 30 * 3600).roundToInt() + 120)
        }
    }

    /** One answer for REST and the socket: the HTTP status and the JSON body. */
    private fun handle(method: String, path: String, query: Map<String, String>, body: String?, token: String?): Pair<Int, String> {
        val result = if (path == "client/create-ride" && createRideDropped) 504 to failure("Server nije stigao da obradi zahtev.") else try {
            val json = body?.takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())
            val (message, data) = synchronized(this) { route(method.uppercase(), path, query, json, token) }
            200 to js(mapOf("success" to true, "message" to message, "data" to data)).toString()
        } catch (e: Fail) {
            e.status to failure(e.message!!)
        } catch (e: Exception) {
            400 to failure("Neispravan zahtev: ${e.message}")
        }
        // The ride (if any) is made; only the answer is held.
        if (path == "client/create-ride") repeat((createRideDelayMs / 20).toInt()) { if (!closed) Thread.sleep(20) }
        return result
    }

    private fun route(m: String, p: String, q: Map<String, String>, b: JsonObject, token: String?): Pair<String, Any?> {
        val me by lazy { clients.find { it.id == tokens[token] } ?: throw Fail(401, "Sesija je istekla. Prijavi se ponovo.") }
        if ((p.startsWith("client/") && p != "client/public-config" && p != "client/verify-email") || p == "auth/client-logout") me
        return when ("$m $p") {
            "GET client/public-config" -> "OK" to mapOf("config" to mapOf("klijent_cenovnik_url" to "${base}cenovnik.txt"))
            "GET app/version" -> "OK" to mapOf("verzija" to mapOf("app_name" to (q["app_name"] ?: "klijent"),
                "platform" to (q["platform"] ?: "android"), "display_name" to "Safe Driver Klijent", "current_version" to versionName,
                "current_version_code" to versionCode, "minimum_version" to "1.0.0", "minimum_version_code" to 1, "force_update" to 0,
                "download_url" to "${base}download/klijent-$versionName.apk", "release_notes" to "Verzija $versionName"))
            "GET partners/active" -> {
                val list = listOf(Triple("Auto servis Zvezda", 2, true), Triple("Perionica Sjaj", 3, true), Triple("Parking Centar", 5, false))
                    .mapIndexed { i, (naziv, seconds, on) -> mapOf("id" to i + 1, "naziv" to naziv, "opis" to "Partner vozača", "slika_url" to "",
                        "link" to "https://partner${i + 1}.example", "tip_linka" to "web", "status" to "placen",
                        "aktivan" to if (on && partnersActive) 1 else 0, "redosled" to i + 1, "display_seconds" to seconds) }
                "OK" to mapOf("partneri" to list, "ukupno" to list.count { it["aktivan"] == 1 }, "fallback" to mapOf("naziv" to "Safe Driver",
                    "opis" to "Postani naš partner", "slika_url" to "", "link" to "https://partneri.example", "tip_linka" to "web", "display_seconds" to 10))
            }
            "GET streets/search" -> {
                val term = q["q"].orEmpty().trim()
                val found = streets.filter { term.isNotEmpty() && it[1].contains(term, true) && it[2].equals(q["grad"] ?: "Beograd", true) }
                "OK" to mapOf("items" to found.take(q["limit"]?.toIntOrNull() ?: 10).map(::street), "total" to found.size)
            }
            "GET streets/nearest" -> {
                val lat = q["lat"]?.toDoubleOrNull() ?: throw Fail(422, "lat i lng su obavezni.")
                val lng = q["lng"]?.toDoubleOrNull() ?: throw Fail(422, "lat i lng su obavezni.")
                val found = streets.map { it to km(lat, lng, it[4].toDouble(), it[5].toDouble()) }
                    .filter { it.second <= (q["radius_km"]?.toDoubleOrNull() ?: 0.35) }.sortedBy { it.second }
                "OK" to mapOf("items" to found.map { street(it.first) }, "total" to found.size)
            }
            "POST auth/client-register" -> {
                val (ime, telefon, email, lozinka) = listOf("ime", "telefon", "email", "lozinka")
                    .map { b.s(it) ?: throw Fail(422, "Ime, telefon, email i lozinka su obavezni.") }
                if (clients.any { it.email.equals(email, true) }) throw Fail(409, "Email $email je već registrovan.")
                if (clients.any { it.telefon == telefon }) throw Fail(409, "Telefon $telefon je već registrovan.")
                val c = Client(seq++, ime, telefon, email, lozinka, listOf(b.s("marka_vozila"), b.s("model_vozila"), b.s("registarski_broj")), false, newCode())
                clients += c
                "Kod je poslat na $email." to mapOf("klijent_id" to c.id, "email_sent" to true, "requires_verification" to true, "telefon" to telefon, "email" to email)
            }
            "POST auth/client-login" -> {
                val c = byPhone(b.s("telefon"))
                if (c.lozinka != b.s("lozinka")) throw Fail(401, "Pogrešna lozinka.")
                if (!c.verified) throw Fail(403, "Nalog nije verifikovan. Unesi kod poslat na email.")
                locate(c.id, b.d("device_lat"), b.d("device_lng"))
                "Prijava uspešna." to mapOf("token" to token(c), "klijent" to dto(c))
            }
            "POST auth/client-logout" -> { tokens.remove(token); "Odjavljen si." to mapOf("klijent_id" to me.id) }
            "POST auth/client-password-reset-request" -> {
                val c = byPhone(b.s("telefon"))
                resets += c.telefon
                "Uputstvo za novu lozinku je poslato na ${c.email}." to mapOf("klijent_id" to c.id, "email_sent" to true, "email" to c.email)
            }
            "POST auth/client-resend-code" -> {
                val c = byPhone(b.s("telefon")).apply { code = newCode() }
                "Novi kod je poslat na ${c.email}." to mapOf("klijent_id" to c.id, "email_sent" to true,
                    "requires_verification" to !c.verified, "telefon" to c.telefon, "email" to c.email)
            }
            "POST client/verify-email" -> {
                val c = clients.find { it.id == b.d("klijent_id")?.toInt() } ?: byPhone(b.s("telefon"))
                if (c.code == null || c.code != b.s("kod")?.trim()) throw Fail(422, "Pogrešan verifikacioni kod.")
                c.verified = true
                "Email je potvrđen." to mapOf("klijent_id" to c.id, "token" to token(c), "klijent" to dto(c), "telefon" to c.telefon, "email" to c.email)
            }
            "GET client/me" -> "OK" to mapOf("klijent" to dto(me))
            "GET client/active-ride" -> open(me).let { (if (it.isEmpty()) "Nema aktivne vožnje." else "OK") to rideData(it) }
            "GET client/my-rides" -> rides.filter { it["klijent_id"] == me.id }.reversed()
                .let { "OK" to mapOf("klijent" to dto(me), "voznje" to it, "ukupno" to it.size) }
            "POST client/create-ride" -> {
                if (open(me).isNotEmpty()) throw Fail(409, "Već imaš aktivnu vožnju.")
                val n = b.d("broj_vozaca")?.toInt() ?: 1
                if (n !in 1..4) throw Fail(422, "Broj vozača mora biti od 1 do 4.")
                val lat = b.d("pickup_lat") ?: throw Fail(422, "Početna lokacija je obavezna.")
                val lng = b.d("pickup_lng") ?: throw Fail(422, "Početna lokacija je obavezna.")
                val dests = (b["destinacije"] as? JsonArray).orEmpty().map { it.jsonObject }.ifEmpty { listOf(b) }
                val made = makeRides(me, lat, lng, b.s("pickup_adresa"), List(n) { dests.getOrElse(it) { JsonObject(emptyMap()) } }, b.s("napomena"))
                "Vožnja je zakazana. Tražimo vozača." to rideData(made)
            }
            "POST client/cancel-ride" -> {
                val r = mine(me, b)
                if (r["status"] in FINISHED) throw Fail(409, "Vožnja je već završena ili otkazana.")
                // The whole order (every driver of its group) is cancelled.
                rides.filter { it["grupa_id"] == r["grupa_id"] && it["status"] !in FINISHED }
                    .forEach { it["status"] = "otkazana"; it["razlog_otkazivanja"] = b.s("razlog") }
                "Vožnja je otkazana." to mapOf("voznja_id" to r["id"], "status" to "otkazana", "razlog" to b.s("razlog").orEmpty())
            }
            "POST client/rate-ride" -> {
                val r = mine(me, b)
                val ocena = b.d("ocena")?.toInt()
                if (ocena == null || ocena !in 1..5) throw Fail(422, "Ocena mora biti od 1 do 5.")
                if (r["status"] != "zavrsena") throw Fail(409, "Možeš da oceniš samo završenu vožnju.")
                r["ocena_vozaca"] = ocena
                val stats = driverRating(r["vozac_safe_driver_licenca"] as String?)
                rides.filter { it["vozac_safe_driver_licenca"] == r["vozac_safe_driver_licenca"] }.forEach { it += stats }
                "Hvala, ocena je sačuvana." to mapOf("voznja_id" to r["id"], "ocena" to ocena) + stats
            }
            "POST client/presence" -> {
                locate(me.id, b.d("device_lat"), b.d("device_lng"))
                "OK" to mapOf("klijent_id" to me.id, "lat" to presence[me.id]?.first, "lng" to presence[me.id]?.second, "expires_after_seconds" to 120)
            }
            else -> throw Fail(404, "Nepoznata putanja: $m $p")
        }
    }

    private val dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val target = request.path ?: "/"
            val (path, query) = parse(target)
            val token = request.getHeader("Authorization")?.removePrefix("Bearer")?.trim()
            val method = request.method ?: "GET"
            if (target.startsWith("/api/")) {
                log += "rest $method $path"
                return handle(method, path, query, request.body.readUtf8(), token).let { (code, body) -> answer(code, body) }
            }
            return when (path) {
                "ws" -> if (synchronized(this@BackendReplacement) { token in tokens }) MockResponse().withWebSocketUpgrade(socket(token!!))
                        else answer(401, failure("Sesija je istekla. Prijavi se ponovo."))
                "cenovnik.txt" -> MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8")
                    .setBody("Cenovnik Safe Driver\nStart: $START_RSD RSD\nPo kilometru: $PER_KM_RSD RSD\nČekanje: 20 RSD po minutu\n")
                else -> if (path.startsWith("control/")) control(path.removePrefix("control/"), query) else answer(404, failure("Nema: $path"))
            }
        }
    }

    private fun socket(token: String) = object : WebSocketListener() {
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
            when (msg.s("type")) {
                "client:api" -> {
                    val (path, query) = parse(msg.s("path").orEmpty())
                    val method = msg.s("method") ?: "POST"
                    log += "ws $method $path"
                    val answer = if (socketProxyFailure) failure("WebSocket API proxy nije dostupan.")
                                 else handle(method, path, query, msg["body"]?.takeIf { it is JsonObject }?.toString(), token).second
                    webSocket.send("{\"type\":\"api:response\",\"request_id\":${msg["request_id"] ?: JsonNull},\"response\":$answer}")
                }
                "client:location" -> synchronized(this@BackendReplacement) {
                    val data = msg["data"] as? JsonObject
                    tokens[token]?.let { locate(it, data?.d("lat"), data?.d("lng")) }
                }
            }
        }
    }

    /** Control calls over HTTP for a standalone run, thin wrappers over the functions above. */
    private fun control(cmd: String, q: Map<String, String>): MockResponse = try {
        val d = Driver()
        val result: Any? = when (cmd) {
            "code" -> lastCode(q["telefon"].orEmpty())
            "rides" -> rideIds(q["telefon"].orEmpty())
            "ride" -> q.getValue("id").toInt().let { id ->
                moveRide(id, q.getValue("status"), Driver(q["ime"] ?: d.ime, q["prezime"] ?: d.prezime, q["licenca"] ?: d.licenca,
                    q["marka"] ?: d.marka, q["model"] ?: d.model, q["tablice"] ?: d.tablice, q["telefon"] ?: d.telefon,
                    q["lat"]?.toDouble() ?: d.lat, q["lng"]?.toDouble() ?: d.lng))
                rideStatus(id)
            }
            "version" -> { versionCode = q.getValue("code").toInt(); versionName = q["name"] ?: versionName; versionCode }
            "partners" -> { setPartnersActive(q["active"] != "false"); q["active"] != "false" }
            "log" -> requestLog
            else -> throw IllegalArgumentException("Nepoznata kontrola: $cmd")
        }
        answer(200, js(mapOf("result" to result)).toString())
    } catch (e: Exception) {
        answer(400, failure(e.toString()))
    }

    private fun makeRides(c: Client, lat: Double, lng: Double, adresa: String?, dests: List<JsonObject>, napomena: String?): List<MutableMap<String, Any?>> {
        val group = seq++
        return dests.mapIndexed { i, d ->
            mutableMapOf<String, Any?>("id" to seq++, "klijent_id" to c.id, "grupa_id" to group, "broj_vozaca" to dests.size,
                "redni_broj_vozaca" to i + 1, "grupa_broj_vozaca" to dests.size, "status" to "trazimo_vozaca",
                "pickup_lat" to lat, "pickup_lng" to lng, "pickup_adresa" to adresa, "destination_lat" to d.d("destination_lat"),
                "destination_lng" to d.d("destination_lng"), "destination_adresa" to d.s("destination_adresa"), "napomena" to napomena, "created_at" to now())
        }.also { rides += it }
    }

    private fun open(c: Client) = rides.filter { it["klijent_id"] == c.id && it["status"] !in FINISHED }
    private fun mine(c: Client, b: JsonObject) = rides.find { it["id"] == b.d("voznja_id")?.toInt() && it["klijent_id"] == c.id } ?: throw Fail(404, "Vožnja nije pronađena.")
    private fun rideData(list: List<Map<String, Any?>>) = mapOf("voznja" to list.firstOrNull(), "voznje" to list, "ukupno" to list.size)
    private fun driverRating(licenca: String?): Map<String, Any?> =
        rides.filter { it["vozac_safe_driver_licenca"] == licenca }.mapNotNull { it["ocena_vozaca"] as Int? }
            .let { mapOf("vozac_prosecna_ocena" to if (it.isEmpty()) null else it.average(), "vozac_broj_ocena" to it.size) }
    private fun byPhone(telefon: String?) = clients.find { it.telefon == telefon?.trim() } ?: throw Fail(404, "Nalog sa ovim telefonom ne postoji.")
    private fun token(c: Client) = UUID.randomUUID().toString().also { tokens[it] = c.id }
    private fun newCode() = (100000..999999).random().toString()
    private fun locate(id: Int, lat: Double?, lng: Double?) { presence[id] = if (lat == null || lng == null) presence[id] ?: (null to null) else lat to lng }
    private fun dto(c: Client) = mapOf("id" to c.id, "ime" to c.ime, "telefon" to c.telefon, "email" to c.email, "marka_vozila" to c.car[0],
        "model_vozila" to c.car[1], "registarski_broj" to c.car[2], "status_klijenta" to "aktivan", "email_verifikovan" to if (c.verified) 1 else 0)
    private fun street(s: List<String>) = mapOf("id" to s[0].toInt(), "naziv" to s[1], "grad" to s[2], "opstina" to s[3],
        "lat" to s[4].toDouble(), "lng" to s[5].toDouble(), "label" to "${s[1]}, ${s[2]}", "source" to "lokalno")
    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
    private fun failure(message: String) = js(mapOf("success" to false, "message" to message, "data" to null)).toString()
    private fun answer(code: Int, body: String) = MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body)

    private fun parse(target: String): Pair<String, Map<String, String>> =
        target.substringBefore('?').removePrefix("/").removePrefix("api/") to target.substringAfter('?', "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun JsonObject.s(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
    private fun JsonObject.d(key: String) = s(key)?.trim()?.replace(',', '.')?.toDoubleOrNull()

    private fun js(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to js(it.value) })
        is List<*> -> JsonArray(v.map(::js))
        else -> JsonPrimitive(v.toString())
    }

    /** Equirectangular distance in km, enough for one city. */
    private fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val x = Math.toRadians(lng2 - lng1) * cos(Math.toRadians((lat1 + lat2) / 2))
        val y = Math.toRadians(lat2 - lat1)
        return sqrt(x * x + y * y) * 6371.0
    }

    private companion object {
        val FINISHED = setOf("zavrsena", "otkazana")
        const val START_RSD = 250
        const val PER_KM_RSD = 95
    }
}

fun main(args: Array<String>) {
    val backend = BackendReplacement().start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    val c = backend.restUrl.removeSuffix("api/") + "control/"
    println("""
        |Backend replacement running.
        |  REST:      ${backend.restUrl}   (app: -Dbradetra.baseUrl=${backend.restUrl})
        |  WebSocket: ${backend.webSocketUrl}   (app: -Dbradetra.websocketUrl=${backend.webSocketUrl})
        |Control calls (GET or POST):
        |  ${c}code?telefon=T             last emailed code of a client
        |  ${c}rides?telefon=T            its ride ids, newest first
        |  ${c}ride?id=ID&status=S        S: prihvacena, vozac_dolazi, u_voznji, zavrsena, otkazana; driver:
        |      [&ime=&prezime=&licenca=&marka=&model=&tablice=&telefon=&lat=&lng=]
        |  ${c}version?code=38&name=1.0.37    offered app version
        |  ${c}partners?active=false      no active partner (fallback shows)
        |  ${c}log                        request log
        |Ctrl+C stops it.""".trimMargin())
    Thread.currentThread().join()
}
