/*
 * Shows a remote workspace as a collapsible tree and lets the user open one file into a monospace
 * editor, save it back, search the workspace, hand the file to the parent through a callback, and
 * write every path-tagged code block found in the last assistant reply. All screen state lives in
 * remembered Compose state. Each network action runs as a coroutine in the composition's scope: it
 * sets busy and status, calls BrainClient with the token and base URL read from tokenStore at that
 * moment, and turns any failure into a status line and a toast. Directory listings are fetched one
 * directory at a time into childrenByDir, opened folders are flagged in expanded, and both are
 * flattened into treeRows on every recomposition. parsePathFences is a pure function that turns
 * reply text into (path, content) pairs for APPLY FIX.
 */
package us.evnovik.lisa.endpoint.app

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import us.evnovik.lisa.endpoint.app.brain.BrainClient
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore
import us.evnovik.lisa.endpoint.app.brain.WorkspaceTreeEntry
import us.evnovik.lisa.endpoint.app.ui.goldSubtle
import us.evnovik.lisa.endpoint.app.ui.gold
import us.evnovik.lisa.endpoint.app.ui.nearBlack
import us.evnovik.lisa.endpoint.app.ui.surfaceBorder
import us.evnovik.lisa.endpoint.app.ui.surfaceCard
import us.evnovik.lisa.endpoint.app.ui.surfaceDark
import us.evnovik.lisa.endpoint.app.ui.textPrimary
import us.evnovik.lisa.endpoint.app.ui.textSecondary

/**
 * RNK IDE: workspace tree, open file to edit, save, send-to-LISA, and APPLY FIX (parses path-tagged
 * fences from the last assistant reply and writes each block via [BrainClient.workspaceFilePut]).
 */

private data class IdeTreeRow(val entry: WorkspaceTreeEntry, val indent: Int)

/**
 * tokenStore is read afresh on every action, so a token entered later takes effect without
 * rebuilding the screen. lastAssistantReply is read only by APPLY FIX. onSendToLisa receives the
 * current path and the editor text, including edits that have not been saved.
 */
@Composable
fun RnkIdeScreen(
    tokenStore: OwnerTokenStore,
    /** Most recent assistant text from the parent shell (for Apply fix / file fences). */
    lastAssistantReply: String,
    onClose: () -> Unit,
    onSendToLisa: (path: String, content: String) -> Unit,
) {
    /**
     * The scope is tied to this composition, so leaving the screen cancels requests still in
     * flight. Each catch block rethrows CancellationException for that reason.
     */
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    /**
     * rootLabel is set by refreshRoot from workspaceRoot. loadChildren fills it from a listing
     * only while it is still blank.
     */
    var rootLabel by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    /**
     * busy only shows the spinner in the action bar. It does not disable any chip.
     */
    var busy by remember { mutableStateOf(false) }

    var searchQuery by remember { mutableStateOf("") }
    var searchHits by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) } // path to label

    var currentPath by remember { mutableStateOf("") }
    var editorContent by remember { mutableStateOf("") }
    /**
     * dirty is set by every editor change and cleared by open, save and apply. It adds " *" to the
     * path line and lights the SAVE chip.
     */
    var dirty by remember { mutableStateOf(false) }

    // Workspace tree (lazy load per directory).
    val childrenByDir = remember { mutableStateMapOf<String, List<WorkspaceTreeEntry>>() }
    /**
     * A path with no entry counts as collapsed, the same as false.
     */
    val expanded = remember { mutableStateMapOf<String, Boolean>() }

    fun toast(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * With a null or blank token, this reports the problem and returns null. Callers then skip the
     * request, but still reset busy afterwards.
     */
    fun tokenOrNull(): String? {
        val t = tokenStore.token
        if (t.isNullOrBlank()) {
            status = "Owner token required"
            toast("Owner token required")
            return null
        }
        return t
    }

    /**
     * Fetches one directory listing with depth = 0 and caches it under dirPath. Network errors are
     * thrown to the caller. Entries with a blank path are dropped, because the path serves as both
     * the expansion key and the list key. Sorting puts directories first, since false sorts before
     * true, and then orders by lowercase name. For example, file b.kt, dir A and file a.txt come
     * out as A, a.txt, b.kt.
     */
    suspend fun loadChildren(dirPath: String) {
        val token = tokenOrNull() ?: return
        val list = BrainClient.workspaceTree(tokenStore.baseUrl, token, dirPath, depth = 0)
        if (rootLabel.isBlank() && list.root.isNotBlank()) rootLabel = list.root
        childrenByDir[dirPath] = list.entries
            .filter { it.path.isNotBlank() }
            .sortedWith(compareBy({ it.type != "dir" }, { it.name.lowercase() }))
    }

    /**
     * Both maps are cleared only after workspaceRoot succeeds, so a failed root call leaves the
     * old tree visible. A failure in loadChildren after the clear leaves the tree empty. The root
     * is marked expanded only once its listing has loaded.
     */
    fun refreshRoot() {
        scope.launch {
            busy = true
            status = "Loading workspace…"
            try {
                val token = tokenOrNull()
                if (token != null) {
                    val info = BrainClient.workspaceRoot(tokenStore.baseUrl, token)
                    rootLabel = info.root
                    childrenByDir.clear()
                    expanded.clear()
                    loadChildren("")
                    expanded[""] = true
                    status = if (rootLabel.isNotBlank()) "Root: $rootLabel" else "Workspace loaded"
                }
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                status = t.message ?: "Workspace load failed"
                toast(status)
            }
            // This reset runs after the try/catch, not in a finally block, so it is skipped when
            // cancellation is rethrown.
            busy = false
        }
    }

    /**
     * currentPath is taken from the server response, not from the requested path. Opening a file
     * replaces any unsaved editor text without asking.
     */
    fun openFile(path: String) {
        scope.launch {
            busy = true
            status = "Opening $path…"
            try {
                val token = tokenOrNull()
                if (token != null) {
                    val resp = BrainClient.workspaceFileGet(tokenStore.baseUrl, token, path)
                    currentPath = resp.path
                    editorContent = resp.content
                    dirty = false
                    status = "Opened ${resp.path}"
                }
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                status = t.message ?: "Open failed"
                toast(status)
            }
            busy = false
        }
    }

    /**
     * Collapsing keeps the cached children, so expanding the folder again shows them without a
     * fetch. If the first load fails, the folder stays collapsed and can be tried again.
     */
    fun toggleDir(path: String) {
        scope.launch {
            // Collapsing needs no network round trip.
            if (expanded[path] == true) {
                expanded[path] = false
                return@launch
            }
            busy = true
            try {
                if (!childrenByDir.containsKey(path)) loadChildren(path)
                expanded[path] = true
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                status = t.message ?: "Expand failed"
                toast(status)
            }
            busy = false
        }
    }

    /**
     * The no-file check runs before any coroutine starts, so an empty path never reaches the
     * network.
     */
    fun saveFile() {
        if (currentPath.isBlank()) {
            toast("No file open")
            return
        }
        scope.launch {
            busy = true
            status = "Saving…"
            try {
                val token = tokenOrNull()
                if (token != null) {
                    BrainClient.workspaceFilePut(tokenStore.baseUrl, token, currentPath, editorContent)
                    dirty = false
                    status = "Saved $currentPath"
                    toast("Saved")
                }
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                status = t.message ?: "Save failed"
                toast(status)
            }
            busy = false
        }
    }

    /**
     * The query is trimmed before the blank check and before it is sent. The server is asked for
     * at most 30 matches, and each label falls back to the path when the name is blank.
     */
    fun runSearch() {
        val q = searchQuery.trim()
        if (q.isBlank()) {
            toast("Enter a search query")
            return
        }
        scope.launch {
            busy = true
            status = "Searching…"
            try {
                val token = tokenOrNull()
                if (token != null) {
                    val resp = BrainClient.workspaceSearch(tokenStore.baseUrl, token, q, limit = 30)
                    searchHits = resp.matches.map { m -> m.path to m.name.ifBlank { m.path } }
                    status = if (searchHits.isEmpty()) "No hits for $q" else "${searchHits.size} hit(s)"
                }
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                status = t.message ?: "Search failed"
                toast(status)
            }
            busy = false
        }
    }

    /**
     * Apply all path-tagged fenced blocks from the last assistant reply to the workspace,
     * writing each block via [BrainClient.workspaceFilePut].
     */
    fun applyFixFromReply() {
        // The reply is parsed synchronously, as it stands at the moment of the tap, before any
        // coroutine starts.
        val blocks = parsePathFences(lastAssistantReply)
        if (blocks.isEmpty()) {
            toast("No path-tagged fences in last reply")
            status = "Apply: no path fences found"
            return
        }
        scope.launch {
            busy = true
            status = "Applying ${blocks.size} file(s)…"
            var written = 0
            val changed = ArrayList<String>()
            try {
                val token = tokenOrNull()
                if (token != null) {
                    // Files are written one after another. The first failure ends the loop, and
                    // files written before it stay written. The catch then replaces the progress
                    // status with the error message.
                    for ((path, body) in blocks) {
                        BrainClient.workspaceFilePut(tokenStore.baseUrl, token, path, body)
                        written++
                        changed.add(path)
                    }
                    if (changed.isNotEmpty()) {
                        // The editor switches to the first written path and shows that block's
                        // text directly, without fetching the file again.
                        currentPath = changed.first()
                        editorContent = blocks.first().second
                        dirty = false
                    }
                    // The cached listings and the expansion flags are dropped so new files appear
                    // and no folder shows open with no children, and the root is then fetched again.
                    childrenByDir.clear()
                    expanded.clear()
                    loadChildren("")
                    expanded[""] = true
                    status = "Applied $written file(s): ${changed.joinToString(", ")}"
                    toast(status)
                }
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                status = t.message ?: "Apply failed"
                toast(status)
            }
            busy = false
        }
    }

    /**
     * Runs once, on the first composition. refreshRoot starts its own coroutine in scope, not
     * inside this effect.
     */
    LaunchedEffect(Unit) { refreshRoot() }

    // Flat visible rows for the tree (expanded directories show their children at +1 indent).
    val treeRows = buildList {
        fun walk(dirPath: String, indent: Int) {
            val kids = childrenByDir[dirPath].orEmpty()
            for (e in kids) {
                add(IdeTreeRow(e, indent))
                // A directory that is marked expanded but has no cached listing adds no rows,
                // because orEmpty yields an empty list.
                if (e.type == "dir" && expanded[e.path] == true) walk(e.path, indent + 1)
            }
        }
        walk("", 0)
    }

    Column(
        modifier = Modifier.fillMaxSize().background(nearBlack),
    ) {
        // Header
        Row(
            modifier =
                Modifier.fillMaxWidth()
                    .background(surfaceDark)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("RNK IDE", color = gold, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            IdeChip("CLOSE", active = false, onClick = onClose)
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(surfaceBorder))

        // Root / current path
        Text(
            text = when {
                // The path line shows the current file with a trailing " *" while it has unsaved
                // changes. Otherwise it shows the root label, and finally a fixed fallback.
                currentPath.isNotBlank() -> "${currentPath}${if (dirty) " *" else ""}"
                rootLabel.isNotBlank() -> rootLabel
                else -> "Workspace"
            },
            modifier = Modifier.fillMaxWidth().background(surfaceDark).padding(horizontal = 12.dp, vertical = 6.dp),
            color = textSecondary,
            style = MaterialTheme.typography.labelSmall,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )

        // Quick bar: REFRESH + search + FIND
        Row(
            modifier =
                Modifier.fillMaxWidth()
                    .background(surfaceDark)
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IdeChip("REFRESH", active = false) { refreshRoot() }
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier.width(180.dp).heightIn(min = 44.dp),
                textStyle = MaterialTheme.typography.bodySmall.copy(color = textPrimary),
                placeholder = { Text("Search", style = MaterialTheme.typography.bodySmall, color = textSecondary) },
                singleLine = true,
                colors =
                    OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = gold,
                        unfocusedBorderColor = surfaceBorder,
                        cursorColor = gold,
                        focusedContainerColor = surfaceCard,
                        unfocusedContainerColor = surfaceCard,
                    ),
            )
            IdeChip("FIND", active = true) { runSearch() }
        }

        // The panel disappears when a search returns no hits, because searchHits is then reset to
        // an empty list.
        if (searchHits.isNotEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth().background(surfaceCard).padding(horizontal = 12.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Only the first 12 of up to 30 hits are shown. Tapping a hit opens it as a file.
                for ((p, label) in searchHits.take(12)) {
                    Text(
                        text = p.ifBlank { label },
                        modifier = Modifier.fillMaxWidth().clickable { openFile(p) }.padding(vertical = 2.dp),
                        color = gold,
                        style = MaterialTheme.typography.labelSmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }

        // Tree
        LazyColumn(
            modifier =
                Modifier.fillMaxWidth()
                    .heightIn(max = 180.dp)
                    .background(surfaceCard)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Paths are the item keys, and LazyColumn requires keys to be unique, so no path may
            // appear twice among the visible rows.
            items(treeRows, key = { it.entry.path }) { row ->
                val e = row.entry
                val isDir = e.type == "dir"
                // "v " marks an open folder and "> " a closed one. Files get two spaces so their
                // names line up with folder names.
                val prefix =
                    when {
                        isDir && expanded[e.path] == true -> "v "
                        isDir -> "> "
                        else -> "  "
                    }
                Row(
                    modifier =
                        Modifier.fillMaxWidth()
                            .clickable {
                                if (isDir) {
                                    toggleDir(e.path)
                                } else {
                                    openFile(e.path)
                                }
                            }
                            .padding(start = (8 + row.indent * 14).dp, top = 4.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "$prefix${e.name}",
                        color = if (isDir) textSecondary else textPrimary,
                        style = MaterialTheme.typography.bodySmall,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }

        Box(Modifier.fillMaxWidth().height(1.dp).background(surfaceBorder))

        // Editor
        OutlinedTextField(
            value = editorContent,
            onValueChange = {
                editorContent = it
                dirty = true
            },
            modifier = Modifier.weight(1f).fillMaxWidth().padding(8.dp),
            textStyle =
                MaterialTheme.typography.bodySmall.copy(
                    color = textPrimary,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 16.sp,
                ),
            placeholder = { Text("Open a file from the tree", style = MaterialTheme.typography.bodySmall, color = textSecondary) },
            colors =
                OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = gold,
                    unfocusedBorderColor = surfaceBorder,
                    cursorColor = gold,
                    focusedContainerColor = surfaceCard,
                    unfocusedContainerColor = surfaceCard,
                ),
        )

        // Action bar: SAVE / SEND TO LISA / APPLY FIX + spinner
        Row(
            modifier =
                Modifier.fillMaxWidth()
                    .background(surfaceDark)
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The active flag only changes how the chip looks. Clicking it always calls saveFile,
            // which handles the case where no file is open.
            IdeChip("SAVE", active = dirty && currentPath.isNotBlank()) { saveFile() }
            IdeChip(
                "SEND TO LISA",
                active = currentPath.isNotBlank(),
            ) {
                if (currentPath.isBlank()) {
                    toast("Open a file first")
                } else {
                    // This passes the editor text, which may differ from the file as saved on the
                    // server.
                    onSendToLisa(currentPath, editorContent)
                }
            }
            // The chip lights up for any non-blank reply. Parsing may still find no path-tagged
            // fences, and applyFixFromReply then reports that.
            IdeChip(
                "APPLY FIX",
                active = lastAssistantReply.isNotBlank(),
            ) { applyFixFromReply() }
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = gold,
                    strokeWidth = 2.dp,
                )
            }
        }

        if (status.isNotBlank()) {
            Text(
                text = status,
                modifier = Modifier.fillMaxWidth().background(surfaceDark).padding(horizontal = 12.dp, vertical = 4.dp),
                color = textSecondary,
                style = MaterialTheme.typography.labelSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}

/**
 * active only switches the colors, border and font weight. onClick fires either way.
 */
@Composable
internal fun IdeChip(
    label: String,
    active: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(4.dp)
    Surface(
        onClick = onClick,
        shape = shape,
        color = if (active) goldSubtle else surfaceCard,
        modifier = Modifier.border(1.dp, if (active) gold else surfaceBorder, shape),
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            color = if (active) gold else textSecondary,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * Parses path-tagged fenced code blocks from an assistant reply.
 *
 * Accepts forms like these:
 * ```
 * ```kt file:src/Foo.kt
 * fun Foo() {}
 * ```
 *
 * ```ts path=src/foo.ts
 * export const x = 1;
 * ```
 *
 * ```kotlin
 * // path: foo/Bar.kt
 * fun Bar() {}
 * ```
 * ```
 *
 * Returns ordered list of (filePath, content) pairs. Drops blocks without a recognizable target path.
 */
fun parsePathFences(text: String): List<Pair<String, String>> {
    // A blank reply returns an empty list before the regex runs.
    if (text.isBlank()) return emptyList()
    val out = ArrayList<Pair<String, String>>()
    // Group 1 is the info string up to the first newline and may not contain a backtick. Group 2
    // is the shortest body up to the next ``` anywhere, so the body ends at the first ``` even in
    // mid-line, and a fence with no closing ``` never matches. For example, "```kt
    // file:src/Foo.kt\nfun Foo() {}\n```" gives the info "kt file:src/Foo.kt" and the body "fun
    // Foo() {}\n".
    val re = Regex("```([^\\n`]*)\\n([\\s\\S]*?)```")
    for (m in re.findAll(text)) {
        val info = m.groupValues.getOrNull(1)?.trim().orEmpty()
        var body = m.groupValues.getOrNull(2) ?: ""
        var path = ""

        // Form 1: first info token that looks like a path (contains "/" or ends in an extension);
        // file:, FILE:, path= and PATH= prefixes are stripped.
        val infoTokens = info.split(Regex("\\s+")).filter { it.isNotBlank() }
        for (tok in infoTokens) {
            // A token counts as a path if it contains "/" or ends in a dot followed by 1 to 8
            // letters or digits. A bare "kt" or "kotlin" is skipped. "file:src/Foo.kt" matches
            // through its "/" and becomes "src/Foo.kt".
            if (tok.contains("/") || Regex("\\.[a-z0-9]{1,8}$", RegexOption.IGNORE_CASE).containsMatchIn(tok)) {
                // The prefixes are removed in this order, and only in these exact lowercase and
                // uppercase spellings.
                path = tok.removePrefix("file:").removePrefix("FILE:").removePrefix("path=").removePrefix("PATH=")
                break
            }
        }

        // Form 2: first line of body is a path comment (#, //, ;) — strip it from content when matched.
        if (path.isBlank()) {
            val firstLine = body.lineSequence().firstOrNull() ?: ""
            // The first pattern takes the one token that follows the comment marker, minus an
            // optional "path:" or "path=" label, on the body's first line, if it looks like a path
            // as in Form 1. So an ordinary comment, a shebang or an #include line is not taken.
            // The second pattern is tried only when the first finds nothing.
            val cm =
                Regex("""^\s*(?:#|//|;+)\s*(?:path\s*[:=]\s*)?([A-Za-z0-9_.\\-]*(?:/[A-Za-z0-9_./\\-]*|\.[A-Za-z0-9]{1,8}))\s*$""", RegexOption.IGNORE_CASE).find(firstLine)
                    ?: Regex("""^\s*(?:#|//)\s*([A-Za-z0-9_./\\-]+\.[A-Za-z0-9]+)\s*$""").find(firstLine)
            // When a path comment matches, its first group becomes the path and the comment line
            // is removed from the body. For example, "// path: foo/Bar.kt\nfun Bar() {}\n" yields
            // the path "foo/Bar.kt" and the body "fun Bar() {}\n".
            if (cm != null) {
                path = cm.groupValues[1].trim()
                // The pattern needs a newline, so a body made only of the comment line with no
                // newline keeps that line.
                body = body.replaceFirst(Regex("^[^\n]*\n"), "")
            }
        }

        if (path.isNotBlank()) {
            // Any run of leading "./" is removed: "././src/a.kt" becomes "src/a.kt". Other forms,
            // such as "../" or a leading "/", are kept as they are.
            val cleanPath = path.replace(Regex("^(\\./)+"), "")
            // Exactly one trailing newline is removed, the one before the closing fence. "fun
            // Foo() {}\n" becomes "fun Foo() {}".
            val cleanBody = body.removeSuffix("\n")
            // Pairs keep reply order, and a path that appears twice yields two entries.
            out.add(cleanPath to cleanBody)
        }
    }
    return out
}
