// Stand-in for the Dalriro drive server, which cannot be had here (see README). It serves the
// /api/v1 routes the app calls and the browser sign-in page /connect, from data held in memory
// (optionally seeded from a folder), with one Bearer token.
package app.dalriro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class DriveServer(
    val token: String = "secret",
    port: Int = 0,
    host: String = "127.0.0.1",
    /** The most items one page of a listing holds. */
    private val pageSize: Int = 50,
    /** The account's limit in bytes; null for none. */
    var limit: Long? = 1_000_000_000,
    private val rootName: String = "Home",
    private val chunkSize: Long = 64 * 1024,
) {
    /** What the token may do, as GET root tells it. */
    var access = "read+write+trash"

    class Node(val id: Int, var name: String, val folder: Boolean, var parent: Node?, var bytes: ByteArray, var mime: String?) {
        var mtime = System.currentTimeMillis() / 1000
        var favorite = false
        var trashedAt: Long? = null
    }

    private class Upload(val id: String, val parent: Node?, val name: String, val size: Long) {
        val received = java.io.ByteArrayOutputStream()
        var status = "receiving"
        var error: String? = null
        var node: Node? = null
    }

    private class Fail(val status: Int, val body: JsonObject) : Exception()

    private val nodes = linkedMapOf<Int, Node>()
    private val uploads = mutableMapOf<String, Upload>()
    /** Sign-in code → the PKCE challenge it was issued for. */
    private val codes = mutableMapOf<String, String>()
    private var nextId = 1

    /** One thread serves every request and every storing step, so the data needs no locks. */
    private val worker = Executors.newSingleThreadExecutor()
    private val http = HttpServer.create(InetSocketAddress(host, port), 0).apply {
        executor = worker
        createContext("/") { ex -> serve(ex) }
    }

    /** The address the app signs in with. */
    val address = "http://$host:${http.address.port}"

    fun start() = apply { http.start() }
    fun stop() { http.stop(0); worker.shutdownNow() }

    /** Adds a file or folder (bytes null) under [parentPath] ("" is the root), creating folders on the way. */
    fun put(parentPath: String, name: String, bytes: ByteArray? = null): Node = worker.submit<Node> {
        val parent = parentPath.split('/').filter { it.isNotEmpty() }.fold(null as Node?) { at, part ->
            live(at).firstOrNull { it.folder && it.name == part } ?: add(at, part, null)
        }
        live(parent).firstOrNull { it.name == name }?.also { if (bytes != null) it.bytes = bytes } ?: add(parent, name, bytes)
    }.get()

    /** How many uploads are open (started, and neither stored nor cancelled). */
    val openUploads: Int get() = worker.submit<Int> { uploads.values.count { it.status != "done" } }.get()

    /** Reads the data on the serving thread. */
    fun <T> read(block: (Collection<Node>) -> T): T = worker.submit<T> { block(nodes.values) }.get()

    fun seed(dir: File, parent: String = "") {
        dir.listFiles()?.sortedBy { it.name }?.forEach {
            if (it.isDirectory) { put(parent, it.name); seed(it, if (parent.isEmpty()) it.name else "$parent/${it.name}") }
            else put(parent, it.name, it.readBytes())
        }
    }

    private fun add(parent: Node?, name: String, bytes: ByteArray?) =
        Node(nextId++, name, bytes == null, parent, bytes ?: ByteArray(0), bytes?.let { URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream" })
            .also { nodes[it.id] = it }

    private fun live(parent: Node?) = nodes.values.filter { it.parent == parent && it.trashedAt == null }
        .sortedWith(compareBy<Node> { !it.folder }.thenBy { it.name.lowercase() })

    private fun isLive(n: Node): Boolean = n.trashedAt == null && (n.parent?.let(::isLive) ?: true)
    private fun under(n: Node): List<Node> = listOf(n) + nodes.values.filter { it.parent == n }.flatMap(::under)
    private fun pathOf(n: Node): String = n.parent?.let { pathOf(it) + "/" + n.name } ?: n.name
    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    private fun used() = nodes.values.filter { !it.folder }.sumOf { it.bytes.size.toLong() }
    private fun quota() = buildJsonObject { put("used", used()); limit?.let { put("limit", it) } }

    private fun item(n: Node, snippet: String? = null) = buildJsonObject {
        put("id", n.id); put("name", n.name); put("type", if (n.folder) "folder" else "file"); put("path", pathOf(n))
        if (n.folder) {
            put("file_count", live(n).count { !it.folder }); put("has_subfolders", live(n).any { it.folder })
        } else {
            put("size", n.bytes.size); put("sha256", sha(n.bytes)); put("mime", n.mime)
        }
        put("mtime", n.mtime); put("favorite", n.favorite)
        n.trashedAt?.let { put("trashed_at", it) }
        snippet?.let { put("snippet", it) }
    }

    private fun problem(error: String, message: String? = null) = buildJsonObject {
        put("error", error); message?.let { put("message", it) }
    }

    private fun node(id: String) = id.toIntOrNull()?.let { nodes[it] } ?: throw Fail(404, problem("not_found"))

    /** A folder named by "root" or by its id. */
    private fun folder(ref: String): Node? = if (ref == "root" || ref.isEmpty()) null
    else ref.toIntOrNull()?.let { nodes[it] }?.takeIf { it.folder && isLive(it) } ?: throw Fail(404, problem("not_found", "No folder $ref"))

    /** A folder named by a path from the root ("" is the root), or else as [folder] takes it. */
    private fun folderAt(ref: String): Node? {
        var at: Node? = null
        for (part in ref.split('/').filter { it.isNotEmpty() }) {
            at = live(at).firstOrNull { it.folder && it.name == part } ?: return folder(ref)
        }
        return at
    }

    private fun freeName(parent: Node?, name: String, except: Node? = null) {
        if (name.isBlank() || '/' in name) throw Fail(422, problem("invalid", "That name cannot be used."))
        if (live(parent).any { it.name == name && it != except }) throw Fail(409, problem("name_taken"))
    }

    private fun serve(ex: HttpExchange) {
        try {
            val q = query(ex.requestURI.rawQuery)
            if (ex.requestURI.path == "/connect") return connect(ex, q)
            val parts = ex.requestURI.path.removePrefix("/api/v1/").split('/')
            val route = ex.requestMethod + " " + parts.mapIndexed { i, p -> if (i == 1 && parts[0] in setOf("files", "trash", "uploads")) "{}" else p }.joinToString("/")
            if (route == "GET ping") return json(ex, 200, buildJsonObject { put("app", "dalriro"); put("connect", true) })
            if (route == "POST connect/token") return exchange(ex)
            if (ex.requestHeaders.getFirst("Authorization") != "Bearer $token") throw Fail(401, problem("unauthorized"))
            val id = parts.getOrNull(1).orEmpty()
            when (route) {
                "GET root" -> json(ex, 200, buildJsonObject {
                    put("name", rootName); put("id", 0); put("access", access)
                    put("quota", quota())
                })
                "GET files" -> list(ex, q)
                "POST files" -> body(ex).let {
                    val parent = folder(it.text("parent") ?: "root")
                    val name = it.text("name").orEmpty()
                    freeName(parent, name)
                    json(ex, 201, item(add(parent, name, null)))
                }
                "PATCH files/{}" -> body(ex).let { b ->
                    val n = node(id)
                    b.text("name")?.let { freeName(n.parent, it, n); n.name = it }
                    b.text("folder")?.let { ref ->
                        val to = folderAt(ref)
                        if (generateSequence(to) { it.parent }.any { it == n }) throw Fail(422, problem("invalid", "A folder cannot go inside itself."))
                        freeName(to, n.name, n); n.parent = to
                    }
                    n.mtime = System.currentTimeMillis() / 1000
                    json(ex, 200, item(n))
                }
                "POST files/{}/copy" -> json(ex, 201, item(copy(node(id), folderAt(body(ex).text("folder") ?: ""))))
                "DELETE files/{}" -> node(id).let { it.trashedAt = System.currentTimeMillis() / 1000; json(ex, 200, item(it)) }
                "POST files/{}/restore" -> node(id).let { n ->
                    if (n.trashedAt == null) throw Fail(404, problem("not_found"))
                    if (n.parent?.let(::isLive) == false) throw Fail(409, problem("parent_trashed"))
                    freeName(n.parent, n.name, n)
                    n.trashedAt = null
                    json(ex, 200, item(n))
                }
                "PUT files/{}/favorite", "DELETE files/{}/favorite" -> node(id).let {
                    it.favorite = ex.requestMethod == "PUT"; json(ex, 200, item(it))
                }
                "GET files/{}/content" -> node(id).let {
                    if (it.folder) throw Fail(422, problem("folder", "A folder has no content."))
                    ex.responseHeaders.add("Content-Type", it.mime)
                    send(ex, 200, it.bytes)
                }
                "DELETE trash/{}" -> node(id).let {
                    if (it.trashedAt == null) throw Fail(404, problem("not_found"))
                    under(it).forEach { n -> nodes.remove(n.id) }
                    ex.sendResponseHeaders(204, -1)
                }
                "DELETE trash" -> {
                    val gone = nodes.values.filter { it.trashedAt != null }.flatMap(::under).distinct()
                    gone.forEach { nodes.remove(it.id) }
                    json(ex, 200, buildJsonObject { put("deleted", gone.size) })
                }
                "GET usage" -> json(ex, 200, usage())
                "GET zip" -> zip(ex, q["ids"].orEmpty().split(',').map(::node))
                "POST uploads" -> startUpload(ex, body(ex))
                "PATCH uploads/{}" -> append(ex, uploads[id] ?: throw Fail(404, problem("not_found")))
                "GET uploads/{}" -> json(ex, 200, state(uploads[id] ?: throw Fail(404, problem("not_found"))))
                "DELETE uploads/{}" -> { uploads.remove(id) ?: throw Fail(404, problem("not_found")); ex.sendResponseHeaders(204, -1) }
                else -> throw Fail(404, problem("not_found"))
            }
        } catch (f: Fail) {
            json(ex, f.status, f.body)
        } catch (e: Exception) {
            runCatching { json(ex, 422, problem("invalid", e.message ?: "That request cannot be used.")) }
        } finally {
            ex.close()
        }
    }

    private fun list(ex: HttpExchange, q: Map<String, String>) {
        val text = q["q"]
        val found: List<Pair<Node, String?>> = when {
            q["favorites"] == "1" -> nodes.values.filter { it.favorite && isLive(it) }.map { it to null }
            q["trashed"] == "1" -> nodes.values.filter { it.trashedAt != null }.map { it to null }
            text != null -> nodes.values.filter(::isLive).mapNotNull { n ->
                if (q["scope"] == "content") {
                    val body = if (n.folder) "" else String(n.bytes)
                    val at = body.indexOf(text, ignoreCase = true)
                    if (at < 0) null else n to body.substring((at - 30).coerceAtLeast(0), (at + text.length + 30).coerceAtMost(body.length)).trim()
                } else if (n.name.contains(text, ignoreCase = true)) n to null else null
            }
            else -> live(folder(q["parent"] ?: "root")).filter { q["type"] != "folder" || it.folder }.map { it to null }
        }
        val from = q["cursor"]?.toIntOrNull() ?: 0
        json(ex, 200, buildJsonObject {
            put("data", buildJsonArray { found.drop(from).take(pageSize).forEach { (n, s) -> add(item(n, s)) } })
            if (from + pageSize < found.size) put("next_cursor", from + pageSize)
        })
    }

    /** Copies [n] (and what it holds) into [to]; a taken name gets " copy", " copy 2", … before its extension. */
    private fun copy(n: Node, to: Node?): Node {
        val stem = if (n.folder) n.name else n.name.substringBeforeLast('.')
        val ext = n.name.removePrefix(stem)
        val name = generateSequence(1) { it + 1 }.map { if (it == 1) n.name else if (it == 2) "$stem copy$ext" else "$stem copy ${it - 1}$ext" }
            .first { candidate -> live(to).none { it.name == candidate } }
        val made = add(to, name, if (n.folder) null else n.bytes.copyOf())
        live(n).forEach { copy(it, made) }
        return made
    }

    private fun usage(): JsonObject {
        val files = nodes.values.filter { !it.folder && isLive(it) }
        val kinds = files.groupBy {
            val mime = it.mime.orEmpty()
            when {
                mime.startsWith("image/") -> "image"
                mime.startsWith("video/") -> "video"
                mime.startsWith("audio/") -> "audio"
                mime.startsWith("text/") || "pdf" in mime || "document" in mime -> "document"
                "zip" in mime || "compressed" in mime -> "archive"
                else -> "other"
            }
        }
        val bytes = files.sumOf { it.bytes.size.toLong() }
        fun folderBytes(f: Node): Long = live(f).sumOf { if (it.folder) folderBytes(it) else it.bytes.size.toLong() }
        fun folderFiles(f: Node): Int = live(f).sumOf { if (it.folder) folderFiles(it) else 1 }
        return buildJsonObject {
            putJsonObject("scope") {
                put("name", rootName); put("files", files.size); put("bytes", bytes)
                put("trash", nodes.values.filter { !it.folder && !isLive(it) }.sumOf { it.bytes.size.toLong() })
                put("saved", bytes - files.distinctBy { sha(it.bytes) }.sumOf { it.bytes.size.toLong() })
            }
            put("quota", quota())
            putJsonObject("kinds") {
                kinds.forEach { (k, v) -> putJsonObject(k) { put("bytes", v.sumOf { it.bytes.size.toLong() }); put("count", v.size) } }
            }
            put("largest_folders", buildJsonArray {
                nodes.values.filter { it.folder && isLive(it) }.sortedByDescending(::folderBytes).take(5).forEach {
                    add(buildJsonObject { put("id", it.id); put("name", it.name); put("path", pathOf(it)); put("bytes", folderBytes(it)); put("files", folderFiles(it)) })
                }
            })
            put("largest_files", buildJsonArray {
                files.sortedByDescending { it.bytes.size }.take(5).forEach {
                    add(buildJsonObject { put("id", it.id); put("name", it.name); put("path", pathOf(it)); put("size", it.bytes.size); put("mime", it.mime) })
                }
            })
        }
    }

    /** Streams a zip of [items] with no Content-Length, as a server that zips on the fly does. */
    private fun zip(ex: HttpExchange, items: List<Node>) {
        ex.responseHeaders.add("Content-Type", "application/zip")
        ex.responseHeaders.add("X-Zip-Estimated-Size", items.flatMap(::under).sumOf { it.bytes.size.toLong() }.toString())
        ex.sendResponseHeaders(200, 0)
        ZipOutputStream(ex.responseBody).use { zip ->
            fun put(n: Node, prefix: String) {
                if (n.folder) live(n).forEach { put(it, "$prefix${n.name}/") }
                else { zip.putNextEntry(ZipEntry(prefix + n.name)); zip.write(n.bytes); zip.closeEntry() }
            }
            items.forEach { put(it, "") }
        }
    }

    private fun startUpload(ex: HttpExchange, b: JsonObject) {
        val path = b.text("path").orEmpty()
        val size = (b["size"] as? JsonPrimitive)?.longOrNull ?: throw Fail(422, problem("invalid", "The size is missing."))
        val parent = folderAt(path.substringBeforeLast('/', ""))
        val name = path.substringAfterLast('/')
        live(parent).firstOrNull { it.name == name }?.let {
            throw Fail(409, buildJsonObject { put("error", "exists"); if (!it.folder) put("sha256", sha(it.bytes)) })
        }
        limit?.let { if (used() + size > it) throw Fail(422, problem("quota", "Not enough space left.")) }
        val up = Upload(UUID.randomUUID().toString(), parent, name, size).also { uploads[it.id] = it }
        json(ex, 201, state(up))
    }

    private fun append(ex: HttpExchange, up: Upload) {
        val offset = ex.requestHeaders.getFirst("Upload-Offset")?.toLongOrNull()
        val chunk = ex.requestBody.readBytes()
        if (up.status != "receiving" || offset != up.received.size().toLong()) return json(ex, 409, state(up))
        if (offset + chunk.size > up.size) throw Fail(422, problem("too_long", "More bytes than the upload's size."))
        up.received.write(chunk)
        if (up.received.size().toLong() == up.size) {
            up.status = "storing"
            // Stored on the serving thread after this answer, so the app sees "storing" first.
            worker.execute { store(up) }
        }
        json(ex, 200, state(up))
    }

    private fun store(up: Upload) {
        if (up.parent?.let(::isLive) == false || live(up.parent).any { it.name == up.name }) {
            up.status = "failed"; up.error = "The folder changed while the file was sent."
            return
        }
        up.node = add(up.parent, up.name, up.received.toByteArray())
        up.status = "done"
    }

    private fun state(up: Upload) = buildJsonObject {
        put("id", up.id); put("offset", up.received.size()); put("size", up.size); put("chunk_size", chunkSize)
        put("status", up.status); up.error?.let { put("error", it) }
        up.node?.let { n -> putJsonObject("node") { put("id", n.id); put("sha256", sha(n.bytes)) } }
    }

    /** The sign-in page, a plain stand-in: it grants at once and sends the browser back with a code. */
    private fun connect(ex: HttpExchange, q: Map<String, String>) {
        val redirect = q["redirect"] ?: throw Fail(400, problem("invalid", "No redirect."))
        val code = UUID.randomUUID().toString()
        codes[code] = q["challenge"] ?: throw Fail(400, problem("invalid", "No challenge."))
        fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
        ex.responseHeaders.add("Location", "$redirect?code=${enc(code)}&state=${enc(q["state"].orEmpty())}")
        ex.sendResponseHeaders(302, -1)
    }

    private fun exchange(ex: HttpExchange) {
        val b = body(ex)
        val challenge = codes.remove(b.text("code")) ?: throw Fail(400, problem("invalid_grant"))
        val verifier = b.text("verifier").orEmpty()
        val hashed = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        if (hashed != challenge) throw Fail(400, problem("invalid_grant"))
        json(ex, 200, buildJsonObject { put("token", token) })
    }

    private fun body(ex: HttpExchange): JsonObject =
        ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }.let { Json.parseToJsonElement(it).jsonObject }

    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun json(ex: HttpExchange, status: Int, body: JsonElement) {
        ex.responseHeaders.add("Content-Type", "application/json")
        send(ex, status, body.toString().toByteArray())
    }

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray) {
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    companion object {
        /** `--port 8080 --token secret --host 127.0.0.1 --seed DIR` */
        @JvmStatic
        fun main(args: Array<String>) {
            val opts = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
            val server = DriveServer(opts["token"] ?: "secret", opts["port"]?.toInt() ?: 8080, opts["host"] ?: "127.0.0.1")
            opts["seed"]?.let { server.seed(File(it)) }
            server.start()
            println("Dalriro stand-in at ${server.address} (token ${server.token})")
        }
    }
}
