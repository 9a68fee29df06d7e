/*
 * Wraps the Capacitor WebView so that, when a gate enables legacy IME recovery, text the keyboard
 * commits is buffered and checked against the focused page editor, and re-inserted by script if
 * the editor did not receive it. RecoveryInputConnection intercepts commitText, setComposingText
 * and finishComposingText, appends committed text to pendingCommitMirror and calls
 * scheduleCommitMirrorCheck. That method posts a delayed check on the main thread; the check reads
 * a page-side probe and lets LegacyImeRecoveryDecision choose whether to mirror, discard or leave
 * the text. Page and connection generation counters plus a check token make stale callbacks bail
 * out, and commitMirrorPipelineBusy keeps checks serial, with pumpCommitMirrorPipeline restarting
 * the pipeline after each decision. The probe must be installed in the page before reads return
 * editor state; attach, page start and focus events drive installation and the cached baseline
 * snapshot.
 */
package com.briridor.miniphone

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.text.Spannable
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.CompletionInfo
import android.view.inputmethod.CorrectionInfo
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedText
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.view.inputmethod.InputContentInfo
import android.view.inputmethod.InputMethodManager

import com.getcapacitor.CapacitorWebView

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The constructor takes a non-null AttributeSet, so the view is meant to be inflated from layout
 * rather than built with a bare Context.
 */
class MiniphoneCapacitorWebView(
  context: Context,
  attrs: AttributeSet
) : CapacitorWebView(context, attrs) {
  /**
   * Parsed form of PROBE_READ_SCRIPT's result. keySeq counts editor keydowns whose key is
   * "Unidentified" or whose keyCode is 229. baseline is the editor snapshot taken at the latest
   * such keydown. current describes document.activeElement at read time, with active=false when
   * that element is not an editable control.
   */
  data class ProbeReadResult(
    val keySeq: Long,
    val baseline: LegacyImeProbeSnapshot?,
    val current: LegacyImeProbeSnapshot?
  )

  /**
   * These lazies use LazyThreadSafetyMode.NONE, so they are initialised without locking; two
   * threads reading one of them for the first time at once may each compute it.
   */
  private val legacyIdentity by lazy(LazyThreadSafetyMode.NONE) {
    LegacyWebViewGate.currentWebView(context)
  }

  /**
   * Read once per view. It also sets duplicateCommitGuardActive and the dropDuplicateCommits flag
   * of every recovery connection this view creates.
   */
  private val inputCompatEnabled by lazy(LazyThreadSafetyMode.NONE) {
    AndroidInputCompatMode.isEnabled(context.applicationContext)
  }

  /**
   * Master switch for recovery, computed once from the WebView identity, the SDK level and two
   * app-level switches. Every recovery path checks it first; when it is false only the shell
   * version script and plain delegation remain.
   */
  private val legacyImeEnabled by lazy(LazyThreadSafetyMode.NONE) {
    LegacyWebViewGate.shouldEnableLegacyImeRecovery(
      identity = legacyIdentity,
      sdkInt = Build.VERSION.SDK_INT,
      useLegacyWww = AndroidLegacyWwwSwitcher.isEnabled(context.applicationContext),
      useInputCompatMode = inputCompatEnabled
    )
  }

  /**
   * Chrome major version passed to LegacyImeRecoveryDecision to choose the observe delay,
   * leading-edge versus trailing scheduling, and whether the probe can be skipped.
   */
  private val imeChromeMajor by lazy(LazyThreadSafetyMode.NONE) {
    LegacyWebViewGate.imeRecoveryChromeMajor(legacyIdentity)
  }

  // Logcat and page diagnostics are switched off in this build.
  private val diagnosticsEnabled by lazy(LazyThreadSafetyMode.NONE) {
    legacyImeEnabled && false
  }
  /**
   * The install is tried during construction. The Boolean result is kept so that
   * installShellVersionScriptIfNeeded retries only while earlier attempts returned false.
   */
  private var shellVersionScriptInstalled =
    ShellVersionDocumentStart.install(this)

  /**
   * Text the IME committed that the page has not yet been confirmed to contain. IME callbacks
   * append to it, and main-thread checks read it, trim a prefix or clear it. Every access goes
   * through pendingCommitMirrorLock.
   */
  private val pendingCommitMirror = StringBuilder()
  private val pendingCommitMirrorLock = Any()

  /**
   * Guards pageDiagPending and pageDiagFlushScheduled together, so that a message is either part
   * of the pending batch or has a flush already scheduled.
   */
  private val pageDiagLock = Any()
  /**
   * Bounded at PAGE_DIAG_MAX_PENDING entries; when full, the oldest line is dropped before the new
   * one is appended.
   */
  private val pageDiagPending = ArrayDeque<String>()
  private var pageDiagFlushScheduled = false

  /**
   * Set only from the install script's result and cleared on each page start. Reads still go ahead
   * while it is false, but primeEditorSnapshot waits for it to be true.
   */
  private var probeInstalled = false
  /**
   * Incremented on every page start. Async callbacks capture it and do nothing if it has changed,
   * so results from an old document never touch the new page's state.
   */
  private var probeGeneration = 0L
  /**
   * Numbering for diagnostic connections only; it is advanced only when diagnostics are on.
   */
  private var createConnectionSeq = 0L
  private var connectionCallSeq = 0L
  /**
   * Incremented for each recovery connection created. Checks scheduled by a replaced connection
   * compare against it and abort.
   */
  private var inputConnectionGeneration = 0L
  /**
   * Identifies the delayed check allowed to act. In trailing mode each schedule bumps it, so only
   * the newest delayed check proceeds. A page start or a new connection also bumps it, which
   * invalidates checks that are already posted.
   */
  private var commitFailureCheckToken = 0L
  /**
   * Time of the first schedule in the current burst, or 0 when no burst is open. It is reset when
   * a decision starts reading the probe and on page or connection change, so the delay is capped
   * at FAILURE_BURST_MAX_MS from the burst start.
   */
  private var commitFailureBurstStartedAt = 0L
  /**
   * True from the moment a check is scheduled until its decision or injection finishes. In
   * leading-edge mode it blocks new checks; the last step of each path clears it and pumps any
   * leftover text.
   */
  private var commitMirrorPipelineBusy = false
  /**
   * Last known state of the focused editor. A commit uses it as the pre-mutation baseline. It is
   * volatile because IME-thread calls read it while main-thread callbacks write it.
   */
  @Volatile
  private var cachedEditorSnapshot: LegacyImeProbeSnapshot? = null
  /**
   * Becomes true after the first successful injection since the last page start; the decision
   * helpers use it to shorten or skip the probe step.
   */
  @Volatile
  private var sessionMirrorConfirmed = false
  /**
   * Length of the current composing text, 0 when nothing is composing. It lets decisions defer
   * while a composition is in progress.
   */
  @Volatile
  private var imeComposingLength = 0
  /**
   * Follows inputCompatEnabled for a recovery connection and is false otherwise; it gates the
   * unlanded-tail path and composition-aware deferral.
   */
  @Volatile
  private var duplicateCommitGuardActive = false

  /**
   * Does nothing when recovery is off or the text is empty. The new length is read inside the same
   * lock as the append, so the logged length includes this text.
   */
  private fun enqueuePendingCommitMirror(text: CharSequence) {
    if (!legacyImeEnabled || text.isEmpty()) return
    val len = synchronized(pendingCommitMirrorLock) {
      pendingCommitMirror.append(text)
      pendingCommitMirror.length
    }
    if (diagnosticsEnabled) {
      android.util.Log.i(
        "MpWebViewIme",
        "mirrorEnqueue addLen=${text.length} pendingLen=$len confirmed=$sessionMirrorConfirmed busy=$commitMirrorPipelineBusy cache=${snapLabel(cachedEditorSnapshot)}"
      )
      emitPageDiag(
        "mirrorEnqueue",
        "addLen=${text.length} pendingLen=$len confirmed=$sessionMirrorConfirmed busy=$commitMirrorPipelineBusy"
      )
    }
  }

  /**
   * Returns a copy of the buffer, so callers can work with it outside the lock while other threads
   * keep appending.
   */
  private fun peekPendingCommitMirror(): String = synchronized(pendingCommitMirrorLock) {
    pendingCommitMirror.toString()
  }

  private fun pendingCommitMirrorLength(): Int = synchronized(pendingCommitMirrorLock) {
    pendingCommitMirror.length
  }

  private fun hasPendingCommitMirror(): Boolean = pendingCommitMirrorLength() > 0

  /**
   * Removes the prefix only if the buffer still starts with it. Text appended since the caller's
   * peek survives, and nothing is removed if the buffer was cleared or changed. Example: buffer
   * "abcd", prefix "ab", result "cd".
   */
  private fun consumePendingCommitMirrorPrefix(prefix: String) {
    if (prefix.isEmpty()) return
    synchronized(pendingCommitMirrorLock) {
      if (pendingCommitMirror.startsWith(prefix)) {
        pendingCommitMirror.delete(0, prefix.length)
      }
    }
  }

  /**
   * Duplicate-guard shortcut. It compares how much the focused editor grew since the baseline with
   * the pending text and injects only the part that did not land. It returns true when it has
   * taken over the decision, and false so that decideMirrorAfterProbe uses the general resolver.
   */
  private fun applyGuardedUnlandedTail(
    preMutationBaseline: LegacyImeProbeSnapshot?,
    current: LegacyImeProbeSnapshot,
    mirrorWhileComposing: Boolean
  ): Boolean {
    // Without the guard, or with no focused editable element, there is nothing to compare, so the
    // general path decides.
    if (!duplicateCommitGuardActive || !current.active) return false
    // A page that is still composing is left alone unless this check was started at the end of a
    // composition.
    if (current.composing && !mirrorWhileComposing) return false
    val pending = peekPendingCommitMirror()
    // The baseline must be an active snapshot of the same editor; a length difference across two
    // editors says nothing about what landed.
    val baseline = preMutationBaseline
      ?.takeIf { it.active && it.editorId == current.editorId }
      ?: return false
    if (pending.isEmpty()) return false
    val unlanded = LegacyImeRecoveryDecision.unlandedTail(
      beforeLength = baseline.valueLength,
      afterLength = current.valueLength,
      pending = pending
    )
    // Everything landed: the whole pending text is dropped, the baseline moves to the current
    // state, the busy flag is released and any text queued since then is pumped.
    if (unlanded.isEmpty()) {
      consumePendingCommitMirrorPrefix(pending)
      cachedEditorSnapshot = baselineAfterDecision(current)
      commitMirrorPipelineBusy = false
      pumpCommitMirrorPipeline()
      return true
    }
    // Example: if pending is "abc" and the unlanded tail is "c", then "ab" is treated as already
    // in the page and removed, and only "c" is injected.
    if (unlanded.length < pending.length) {
      val injected = pending.substring(0, pending.length - unlanded.length)
      consumePendingCommitMirrorPrefix(injected)
    }
    // The flush clears commitMirrorPipelineBusy itself once the injection callback returns.
    flushPendingCommitMirror("commitText-unlanded-tail")
    return true
  }

  /**
   * The decision helper merges the previous cache with the current probe snapshot. The IME counts
   * as composing only when the guard is on and composing text is non-empty.
   */
  private fun baselineAfterDecision(current: LegacyImeProbeSnapshot): LegacyImeProbeSnapshot? {
    return LegacyImeRecoveryDecision.baselineAfterProbe(
      previous = cachedEditorSnapshot,
      current = current,
      imeComposing = duplicateCommitGuardActive && imeComposingLength > 0
    )
  }

  /**
   * Restarts the pipeline for leftover text only when idle. textLength=1 just passes the
   * positive-length check in scheduleCommitMirrorCheck. The cached snapshot is the baseline, and
   * the current generations mean the check is never stale at birth.
   */
  private fun pumpCommitMirrorPipeline() {
    if (!legacyImeEnabled || commitMirrorPipelineBusy || !hasPendingCommitMirror()) {
      return
    }
    scheduleCommitMirrorCheck(
      textLength = 1,
      preMutationBaseline = cachedEditorSnapshot,
      expectedPageGeneration = probeGeneration,
      expectedConnectionGeneration = inputConnectionGeneration
    )
  }

  /**
   * Retries only until an install reports success; afterwards it is a cheap flag check.
   */
  private fun installShellVersionScriptIfNeeded() {
    if (shellVersionScriptInstalled) {
      return
    }
    shellVersionScriptInstalled = ShellVersionDocumentStart.install(this)
  }

  /**
   * Both loadUrl overloads install the shell version script before navigating, in case the install
   * during construction failed.
   */
  override fun loadUrl(url: String) {
    installShellVersionScriptIfNeeded()
    super.loadUrl(url)
  }

  override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>) {
    installShellVersionScriptIfNeeded()
    super.loadUrl(url, additionalHttpHeaders)
  }

  /**
   * Resets all state tied to the previous document. Bumping probeGeneration makes in-flight probe
   * and injection callbacks abort, and bumping the token invalidates delayed checks. Pending text
   * is dropped because it was typed into the old page. The probe is not installed again here;
   * attach, or a later read while probeInstalled is false, does that.
   */
  fun onLegacyImePageStarted() {
    probeGeneration += 1
    probeInstalled = false
    commitFailureCheckToken += 1
    commitFailureBurstStartedAt = 0L
    commitMirrorPipelineBusy = false
    imeComposingLength = 0
    cachedEditorSnapshot = null
    sessionMirrorConfirmed = false
    discardPendingCommitMirror("page-started")
  }

  /**
   * Only adds a log line on ACTION_UP; the return value is always super's.
   */
  override fun onTouchEvent(event: MotionEvent): Boolean {
    val handled = super.onTouchEvent(event)
    if (legacyImeEnabled && event.actionMasked == MotionEvent.ACTION_UP && diagnosticsEnabled) {
      android.util.Log.i(
        "MpWebViewIme",
        "touchUp handled=$handled hasFocus=${hasFocus()} windowFocus=${hasWindowFocus()} x=${event.x.toInt()} y=${event.y.toInt()}"
      )
    }
    return handled
  }

  /**
   * The probe install is posted rather than run inline, so it runs from the main queue after
   * attach finishes.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    if (diagnosticsEnabled) {
      android.util.Log.i(
        "MpWebViewIme",
        "attached legacy=$legacyImeEnabled diag=false source=40555876f162-e763126bf65b35de pkg=${legacyIdentity?.packageName} ver=${legacyIdentity?.versionName} major=${imeChromeMajor} rawMajor=${legacyIdentity?.major} class=${MiniphoneCapacitorWebView::class.java.name}"
      )
    }
    if (legacyImeEnabled) {
      post { installLegacyImeFailureProbe() }
    }
  }

  /**
   * On gaining focus a posted probe read refreshes cachedEditorSnapshot, so the first commit has a
   * baseline for the newly focused editor.
   */
  override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect)
    if (legacyImeEnabled && focused) {
      post { primeEditorSnapshot("viewFocus") }
    }
    if (diagnosticsEnabled) {
      android.util.Log.i(
        "MpWebViewIme",
        "viewFocus focused=$focused direction=$direction windowFocus=${hasWindowFocus()} isFocused=${isFocused}"
      )
    }
  }

  override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
    super.onWindowFocusChanged(hasWindowFocus)
    if (diagnosticsEnabled) {
      android.util.Log.i(
        "MpWebViewIme",
        "windowFocus focused=$hasWindowFocus viewFocus=${hasFocus()} isFocused=$isFocused"
      )
    }
  }

  override fun onCheckIsTextEditor(): Boolean {
    val result = super.onCheckIsTextEditor()
    if (diagnosticsEnabled) {
      android.util.Log.i(
        "MpWebViewIme",
        "onCheckIsTextEditor result=$result hasFocus=${hasFocus()} windowFocus=${hasWindowFocus()} isFocused=$isFocused"
      )
    }
    return result
  }

  /**
   * When recovery is off or super returns null, the original connection is returned and
   * composition-related state is cleared. Otherwise a new connection generation makes checks
   * scheduled by earlier connections abort, and the wrapper records the generations it was created
   * under.
   */
  override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
    val original = super.onCreateInputConnection(outAttrs)
    if (!legacyImeEnabled || original == null) {
      duplicateCommitGuardActive = false
      imeComposingLength = 0
      return original
    }
    // The duplicate-commit guard is on exactly when input compat mode is on, matching the
    // wrapper's dropDuplicateCommits.
    duplicateCommitGuardActive = inputCompatEnabled
    imeComposingLength = 0
    inputConnectionGeneration += 1
    commitFailureCheckToken += 1
    commitFailureBurstStartedAt = 0L
    commitMirrorPipelineBusy = false
    // A new connection usually means a newly focused field, so a probe read is posted to capture
    // its baseline.
    post { primeEditorSnapshot("createConnection") }
    // With diagnostics off the plain recovery wrapper is returned; otherwise a DiagInputConnection
    // adds per-call logging on top of the same recovery behaviour.
    if (!diagnosticsEnabled) {
      return RecoveryInputConnection(
        target = original,
        pageGeneration = probeGeneration,
        connectionGeneration = inputConnectionGeneration,
        dropDuplicateCommits = inputCompatEnabled
      )
    }
    createConnectionSeq += 1
    val gen = createConnectionSeq
    val info = outAttrs
    android.util.Log.i(
      "MpWebViewIme",
      "createConnection#$gen original=${original.javaClass.name} inputType=${info.inputType} imeOptions=${info.imeOptions} initialSel=${info.initialSelStart}-${info.initialSelEnd} initialCaps=${info.initialCapsMode} actionId=${info.actionId} actionLabelLen=${info.actionLabel?.length ?: 0} hintLen=${info.hintText?.length ?: 0} hasFocus=${hasFocus()} windowFocus=${hasWindowFocus()} isFocused=$isFocused"
    )
    emitPageDiag(
      "createConnection",
      "gen=$createConnectionSeq original=${original.javaClass.simpleName} inputType=${info.inputType} imeOptions=${info.imeOptions} sel=${info.initialSelStart}-${info.initialSelEnd} focus=${hasFocus()} win=${hasWindowFocus()}"
    )
    return DiagInputConnection(
      target = original,
      generation = gen,
      pageGeneration = probeGeneration,
      connectionGeneration = inputConnectionGeneration,
      dropDuplicateCommits = inputCompatEnabled
    )
  }

  /**
   * The install script returns true at once if window.__mpImeProbe already exists, so calling it
   * again on the same document is harmless. A result that arrives after a page change is ignored,
   * so it cannot mark the new page as installed. evaluateJavascript hands back results as JSON
   * text, so a boolean true arrives as the string "true".
   */
  fun installLegacyImeFailureProbe() {
    if (!legacyImeEnabled || !isAttachedToWindow) return
    val expectedGeneration = probeGeneration
    evaluateJavascript(PROBE_INSTALL_SCRIPT) { result ->
      if (expectedGeneration != probeGeneration) return@evaluateJavascript
      probeInstalled = result == "true"
      if (diagnosticsEnabled) {
        android.util.Log.i("MpWebViewIme", "probeInstall result=$result installed=$probeInstalled")
        emitPageDiag("probeInstall", "result=$result installed=$probeInstalled")
      }
      if (probeInstalled) {
        primeEditorSnapshot("probeInstall")
      }
      if (probeInstalled && diagnosticsEnabled) {
        emitPageDiag("build", "source=40555876f162-e763126bf65b35de version=1.11.0 diag=false")
      }
    }
  }

  /**
   * Needs the probe installed. Snapshots of an inactive element are ignored, so a tap outside an
   * editor does not wipe the cached baseline.
   */
  private fun primeEditorSnapshot(reason: String) {
    if (!legacyImeEnabled || !probeInstalled) return
    readProbeState { state ->
      val current = state?.current ?: return@readProbeState
      if (!current.active) return@readProbeState
      cachedEditorSnapshot = LegacyImeRecoveryDecision.baselineAfterProbe(
        previous = cachedEditorSnapshot,
        current = current,
        imeComposing = duplicateCommitGuardActive && imeComposingLength > 0
      )
      if (diagnosticsEnabled) {
        android.util.Log.i(
          "MpWebViewIme",
          "probePrime reason=$reason id=${current.editorId} seq=${current.eventSeq} len=${current.valueLength} sel=${current.selectionStart}-${current.selectionEnd} composing=${current.composing}"
        )
        emitPageDiag(
          "probePrime",
          "reason=$reason id=${current.editorId} seq=${current.eventSeq} len=${current.valueLength} sel=${current.selectionStart}-${current.selectionEnd} composing=${current.composing}"
        )
      }
    }
  }

  /**
   * Calls back with null when recovery is off, the view is detached, or the page changed before
   * the result came back. If the probe is not yet marked installed, the install script is queued
   * first and the read still goes ahead; a page without the probe answers with keySeq 0 and null
   * snapshots.
   */
  private fun readProbeState(callback: (ProbeReadResult?) -> Unit) {
    if (!legacyImeEnabled || !isAttachedToWindow) {
      callback(null)
      return
    }
    val expectedGeneration = probeGeneration
    if (!probeInstalled) {
      installLegacyImeFailureProbe()
      evaluateJavascript(PROBE_READ_SCRIPT) { raw ->
        if (expectedGeneration != probeGeneration) {
          callback(null)
          return@evaluateJavascript
        }
        val parsed = parseProbeRead(raw)
        if (diagnosticsEnabled) {
          android.util.Log.i("MpWebViewIme", "probeRead state=$parsed")
        }
        callback(parsed)
      }
      return
    }
    evaluateJavascript(PROBE_READ_SCRIPT) { raw ->
      if (expectedGeneration != probeGeneration) {
        callback(null)
        return@evaluateJavascript
      }
      val parsed = parseProbeRead(raw)
      if (diagnosticsEnabled) {
        android.util.Log.i("MpWebViewIme", "probeRead state=$parsed")
      }
      callback(parsed)
    }
  }

  /**
   * raw is the JSON text of the script's return value. A value that is not an object, such as
   * "null", makes JSONObject throw and yields null. Missing keys fall back to keySeq 0 and null
   * snapshots.
   */
  private fun parseProbeRead(raw: String): ProbeReadResult? {
    return runCatching {
      val json = JSONObject(raw)
      ProbeReadResult(
        keySeq = json.optLong("keySeq", 0L),
        baseline = json.optJSONObject("baseline")?.toProbeSnapshot(),
        current = json.optJSONObject("current")?.toProbeSnapshot()
      )
    }.getOrElse {
      if (diagnosticsEnabled) {
        android.util.Log.w("MpWebViewIme", "probeRead parse failed raw=${raw.take(120)}", it)
      }
      null
    }
  }

  /**
   * Maps the script's short keys to snapshot fields. The defaults match the inactive snapshot the
   * script itself returns: id, len, start and end -1, seq 0.
   */
  private fun JSONObject.toProbeSnapshot(): LegacyImeProbeSnapshot = LegacyImeProbeSnapshot(
    active = optBoolean("active", false),
    editorId = optLong("id", -1L),
    valueLength = optInt("len", -1),
    selectionStart = optInt("start", -1),
    selectionEnd = optInt("end", -1),
    eventSeq = optLong("seq", 0L),
    composing = optBoolean("composing", false),
    textControl = optBoolean("textControl", false)
  )

  /**
   * Log formatting only; it shows lengths, ids and positions, never editor text.
   */
  private fun snapLabel(snapshot: LegacyImeProbeSnapshot?): String {
    if (snapshot == null) return "null"
    return "id=${snapshot.editorId} len=${snapshot.valueLength} seq=${snapshot.eventSeq} sel=${snapshot.selectionStart}-${snapshot.selectionEnd} composing=${snapshot.composing} active=${snapshot.active}"
  }

  /**
   * Printable keys are reported only as "printable", so typed characters never reach logs or page
   * diagnostics.
   */
  private fun safeKeyLabel(event: KeyEvent): String {
    return when (event.keyCode) {
      KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> "Enter"
      KeyEvent.KEYCODE_DEL -> "Backspace"
      KeyEvent.KEYCODE_FORWARD_DEL -> "Delete"
      KeyEvent.KEYCODE_DPAD_UP -> "ArrowUp"
      KeyEvent.KEYCODE_DPAD_DOWN -> "ArrowDown"
      KeyEvent.KEYCODE_DPAD_LEFT -> "ArrowLeft"
      KeyEvent.KEYCODE_DPAD_RIGHT -> "ArrowRight"
      KeyEvent.KEYCODE_TAB -> "Tab"
      KeyEvent.KEYCODE_ESCAPE -> "Escape"
      KeyEvent.KEYCODE_UNKNOWN -> "Unidentified"
      else -> if (event.unicodeChar != 0) "printable" else "other"
    }
  }

  /**
   * Only adds logging; the key is always handled by super first and its result returned unchanged.
   */
  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    val handled = super.dispatchKeyEvent(event)
    if (diagnosticsEnabled) {
      android.util.Log.i(
        "MpWebViewIme",
        "key action=${event.action} key=${safeKeyLabel(event)} scanPresent=${event.scanCode != 0} unicodePresent=${event.unicodeChar != 0} repeat=${event.repeatCount} handled=$handled hasFocus=${hasFocus()} windowFocus=${hasWindowFocus()}"
      )
    }
    return handled
  }

  /**
   * Must run on the main thread because it reads and writes non-volatile fields and posts delayed
   * work. A call from another thread, typically the IME binder thread, re-posts itself with
   * identical arguments. Zero-length commits and recovery-off calls return before any state
   * changes.
   */
  private fun scheduleCommitMirrorCheck(
    textLength: Int,
    preMutationBaseline: LegacyImeProbeSnapshot?,
    expectedPageGeneration: Long,
    expectedConnectionGeneration: Long,
    mirrorWhileComposing: Boolean = false
  ) {
    if (!legacyImeEnabled || textLength <= 0) return
    if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
      post {
        scheduleCommitMirrorCheck(
          textLength = textLength,
          preMutationBaseline = preMutationBaseline,
          expectedPageGeneration = expectedPageGeneration,
          expectedConnectionGeneration = expectedConnectionGeneration,
          mirrorWhileComposing = mirrorWhileComposing
        )
      }
      return
    }
    // A check scheduled by a connection or page that has since been replaced is dropped before it
    // can claim the busy flag.
    if (
      expectedPageGeneration != probeGeneration ||
      expectedConnectionGeneration != inputConnectionGeneration
    ) {
      return
    }
    // In leading-edge mode only one check runs at a time; pending text is pumped once it finishes.
    val leadingEdge =
      LegacyImeRecoveryDecision.shouldUseLeadingEdgeSchedule(sessionMirrorConfirmed, imeChromeMajor)
    if (leadingEdge && commitMirrorPipelineBusy) {
      if (diagnosticsEnabled) {
        android.util.Log.i(
          "MpWebViewIme",
          "mirrorSchedule skip=busy-leading pendingLen=${pendingCommitMirrorLength()} base=${snapLabel(preMutationBaseline)}"
        )
      }
      return
    }
    // The flag is claimed before the delay, so leading-edge calls that arrive meanwhile return
    // early and their text rides along in the buffer.
    commitMirrorPipelineBusy = true
    // Example: a burst that started at 10000 ms checked at 10300 ms leaves 700 ms for
    // observeDelayMs to respect; at 11200 ms the remaining time is coerced to 0.
    val now = SystemClock.elapsedRealtime()
    if (commitFailureBurstStartedAt == 0L) {
      commitFailureBurstStartedAt = now
    }
    val elapsedInBurst = now - commitFailureBurstStartedAt
    val remainingInBurst = (
      FAILURE_BURST_MAX_MS - elapsedInBurst
      ).coerceAtLeast(0L)
    val observeDelayMs =
      LegacyImeRecoveryDecision.observeDelayMs(sessionMirrorConfirmed, imeChromeMajor, remainingInBurst)
    // Trailing mode bumps the token, so every earlier delayed check sees a mismatch and exits,
    // which debounces a fast run of commits to the last one. Leading mode keeps the token, so its
    // own check matches when it fires.
    val token = if (leadingEdge) {
      commitFailureCheckToken
    } else {
      commitFailureCheckToken + 1
    }
    if (!leadingEdge) {
      commitFailureCheckToken = token
    }
    if (diagnosticsEnabled) {
      val mode = if (leadingEdge) "leading" else "trailing"
      android.util.Log.i(
        "MpWebViewIme",
        "mirrorSchedule mode=$mode delay=$observeDelayMs token=$token confirmed=$sessionMirrorConfirmed pendingLen=${pendingCommitMirrorLength()} base=${snapLabel(preMutationBaseline)} focus=${hasFocus()} winFocus=${hasWindowFocus()}"
      )
      emitPageDiag(
        "mirrorSchedule",
        "mode=$mode delay=$observeDelayMs token=$token confirmed=$sessionMirrorConfirmed pendingLen=${pendingCommitMirrorLength()} base=${snapLabel(preMutationBaseline)}"
      )
    }
    postDelayed({
      // A stale page or connection releases the busy flag only while its token is still current.
      // The generation change already cleared the flag, and a newer check that set it owns it.
      if (
        expectedPageGeneration != probeGeneration ||
        expectedConnectionGeneration != inputConnectionGeneration
      ) {
        if (token == commitFailureCheckToken) {
          commitMirrorPipelineBusy = false
        }
        if (diagnosticsEnabled) {
          android.util.Log.i(
            "MpWebViewIme",
            "mirrorSchedule abort=generation-stale token=$token"
          )
        }
        return@postDelayed
      }
      // A newer trailing schedule owns the busy flag now, so this check leaves it alone and exits.
      if (token != commitFailureCheckToken) {
        if (diagnosticsEnabled) {
          android.util.Log.i(
            "MpWebViewIme",
            "mirrorSchedule abort=token-stale token=$token current=$commitFailureCheckToken"
          )
        }
        return@postDelayed
      }
      // When the decision helper says the session is trusted enough, the probe read is skipped and
      // the pending text is injected at once. Checks started at the end of a composition always
      // take the probe path.
      if (
        !mirrorWhileComposing &&
        LegacyImeRecoveryDecision.shouldSkipProbeAndFlush(sessionMirrorConfirmed, imeChromeMajor)
      ) {
        if (diagnosticsEnabled) {
          android.util.Log.i(
            "MpWebViewIme",
            "mirrorSchedule skip-probe confirmed-direct token=$token pendingLen=${pendingCommitMirrorLength()} cache=${snapLabel(cachedEditorSnapshot)}"
          )
          emitPageDiag(
            "mirrorSchedule",
            "skip-probe confirmed-direct token=$token pendingLen=${pendingCommitMirrorLength()}"
          )
        }
        flushPendingCommitMirror("confirmed-direct")
        return@postDelayed
      }
      decideMirrorAfterProbe(
        token = token,
        preMutationBaseline = preMutationBaseline,
        expectedPageGeneration = expectedPageGeneration,
        expectedConnectionGeneration = expectedConnectionGeneration,
        mirrorWhileComposing = mirrorWhileComposing
      )
    }, observeDelayMs)
  }

  /**
   * Picks up text left pending while the IME was composing, once the composition ends;
   * mirrorWhileComposing lets the decision run even if the page still reports composing.
   */
  private fun schedulePendingMirrorAfterComposition() {
    if (!duplicateCommitGuardActive || !hasPendingCommitMirror()) return
    scheduleCommitMirrorCheck(
      textLength = 1,
      preMutationBaseline = cachedEditorSnapshot,
      expectedPageGeneration = probeGeneration,
      expectedConnectionGeneration = inputConnectionGeneration,
      mirrorWhileComposing = true
    )
  }

  /**
   * Null or empty text counts as length 0. Example: a composition "ab" followed by null moves the
   * length from 2 to 0, which schedules the pending-text check; 0 to 0 does nothing.
   */
  private fun noteImeComposing(text: String?) {
    val next = text?.length?.takeIf { it > 0 } ?: 0
    val wasComposing = imeComposingLength > 0
    imeComposingLength = next
    if (wasComposing && next == 0) {
      schedulePendingMirrorAfterComposition()
    }
  }

  /**
   * Tells the input method where the caret ended up after a mirrored insert.
   */
  private fun notifyImeSelectionAfterMirror(caret: Int) {
    // A negative caret means no position is known, so the IME is not told anything.
    if (caret < 0) return
    try {
      val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
      if (imm == null) {
        if (diagnosticsEnabled) {
          android.util.Log.i("MpWebViewIme", "caretNotify skip=no-imm caret=$caret")
        }
        return
      }
      // Reports a collapsed selection at the caret, and -1 for both candidate bounds to signal
      // that there is no composing region.
      imm.updateSelection(this, caret, caret, -1, -1)
      if (diagnosticsEnabled) {
        android.util.Log.i(
          "MpWebViewIme",
          "caretNotify caret=$caret focus=${hasFocus()} winFocus=${hasWindowFocus()} isFocused=$isFocused"
        )
        emitPageDiag(
          "caretNotify",
          "caret=$caret focus=${hasFocus()} winFocus=${hasWindowFocus()}"
        )
      }
    } catch (error: Throwable) {
      if (diagnosticsEnabled) {
        android.util.Log.w(
          "MpWebViewIme",
          "updateSelection after mirror failed: ${error.javaClass.simpleName}"
        )
      }
    }
  }

  /**
   * True only when the decoded injection result parses as an "ok:" result.
   */
  private fun isMirrorInjectOk(raw: String?): Boolean =
    LegacyImeRecoveryDecision.parseMirrorInjectOk(decodeMirrorInjectResult(raw)) != null

  /**
   * evaluateJavascript returns string results as a JSON string literal, so JSONTokener unquotes
   * them. Numbers, booleans and null give null. If tokenising throws, the raw text is trimmed and
   * stripped of surrounding quotes. Null or blank input gives null.
   */
  private fun decodeMirrorInjectResult(raw: String?): String? {
    val text = raw?.takeIf { it.isNotBlank() } ?: return null
    return runCatching {
      when (val value = JSONTokener(text).nextValue()) {
        is String -> value
        else -> null
      }
    }.getOrElse { text.trim().removeSurrounding("\"") }
  }

  /**
   * Runs after the observe delay. It checks generation and token both before and after the
   * asynchronous probe read, because the page or connection can change while the read is in
   * flight.
   */
  private fun decideMirrorAfterProbe(
    token: Long,
    preMutationBaseline: LegacyImeProbeSnapshot?,
    expectedPageGeneration: Long,
    expectedConnectionGeneration: Long,
    mirrorWhileComposing: Boolean = false
  ) {
    // With recovery off nothing else can clear the flag, so it is released here.
    if (!legacyImeEnabled) {
      commitMirrorPipelineBusy = false
      return
    }
    if (
      expectedPageGeneration != probeGeneration ||
      expectedConnectionGeneration != inputConnectionGeneration
    ) {
      commitMirrorPipelineBusy = false
      if (diagnosticsEnabled) {
        android.util.Log.i(
          "MpWebViewIme",
          "failureDecision abort=generation-stale token=$token"
        )
      }
      return
    }
    // A newer check owns the busy flag, so it is not cleared here.
    if (token != commitFailureCheckToken) {
      if (diagnosticsEnabled) {
        android.util.Log.i(
          "MpWebViewIme",
          "failureDecision abort=token-stale token=$token current=$commitFailureCheckToken"
        )
      }
      return
    }
    // The burst closes once a decision starts, so the next commit opens a new delay window.
    commitFailureBurstStartedAt = 0L
    readProbeState { state ->
      if (
        expectedPageGeneration != probeGeneration ||
        expectedConnectionGeneration != inputConnectionGeneration
      ) {
        if (token == commitFailureCheckToken) {
          commitMirrorPipelineBusy = false
        }
        if (diagnosticsEnabled) {
          android.util.Log.i(
            "MpWebViewIme",
            "failureDecision abort=generation-stale-async token=$token"
          )
        }
        return@readProbeState
      }
      if (token != commitFailureCheckToken) {
        if (diagnosticsEnabled) {
          android.util.Log.i(
            "MpWebViewIme",
            "failureDecision abort=token-stale-async token=$token current=$commitFailureCheckToken"
          )
        }
        return@readProbeState
      }
      val current = state?.current
      // No usable snapshot means the page gave no answer, so the pending text is dropped rather
      // than injected blind, and the pipeline moves on.
      if (current == null) {
        discardPendingCommitMirror("page-unavailable")
        if (diagnosticsEnabled) {
          android.util.Log.i(
            "MpWebViewIme",
            "failureDecision token=$token trigger=commitText action=DISCARD reason=page-unavailable pendingLen=0 base=${snapLabel(preMutationBaseline)}"
          )
        }
        commitMirrorPipelineBusy = false
        pumpCommitMirrorPipeline()
        return@readProbeState
      }
      val pendingLen = pendingCommitMirrorLength()
      // While the IME is still composing, the decision is deferred: the text stays pending and the
      // busy flag is released. noteImeComposing schedules the check again when the composition
      // ends.
      if (duplicateCommitGuardActive && imeComposingLength > 0) {
        commitMirrorPipelineBusy = false
        if (diagnosticsEnabled) {
          android.util.Log.i(
            "MpWebViewIme",
            "failureDecision skip=composing token=$token pendingLen=$pendingLen"
          )
        }
        return@readProbeState
      }
      // When the guarded tail path handles the case, it has already consumed, flushed or pumped,
      // so nothing more happens here.
      if (applyGuardedUnlandedTail(preMutationBaseline, current, mirrorWhileComposing)) {
        return@readProbeState
      }
      // The action and its reason are computed from identical inputs, so the logged reason
      // describes the chosen action.
      val action = LegacyImeRecoveryDecision.resolveCommitMirrorAction(
        preMutationBaseline = preMutationBaseline,
        current = current,
        pendingBufferNonEmpty = pendingLen > 0,
        mirrorWhileComposing = mirrorWhileComposing
      )
      val reason = LegacyImeRecoveryDecision.explainCommitMirrorAction(
        preMutationBaseline = preMutationBaseline,
        current = current,
        pendingBufferNonEmpty = pendingLen > 0,
        mirrorWhileComposing = mirrorWhileComposing
      )
      if (diagnosticsEnabled) {
        android.util.Log.i(
          "MpWebViewIme",
          "failureDecision token=$token trigger=commitText action=$action reason=$reason pendingLen=$pendingLen base=${snapLabel(preMutationBaseline)} cur=${snapLabel(current)} confirmed=$sessionMirrorConfirmed"
        )
        emitPageDiag(
          "failureDecision",
          "token=$token action=$action reason=$reason pendingLen=$pendingLen base=${snapLabel(preMutationBaseline)} cur=${snapLabel(current)}"
        )
      }
      // MIRROR leaves the busy flag for the flush to release. DISCARD and NONE both move the
      // baseline to the page's current state, so the next commit is measured from there.
      when (action) {
        LegacyImeCommitMirrorAction.MIRROR ->
          flushPendingCommitMirror("commitText-no-mutation")
        LegacyImeCommitMirrorAction.DISCARD -> {
          discardPendingCommitMirror(reason)
          cachedEditorSnapshot = baselineAfterDecision(current)
          commitMirrorPipelineBusy = false
          pumpCommitMirrorPipeline()
        }
        LegacyImeCommitMirrorAction.NONE -> {
          cachedEditorSnapshot = baselineAfterDecision(current)
          commitMirrorPipelineBusy = false
          pumpCommitMirrorPipeline()
        }
      }
    }
  }

  /**
   * Injects one copy of the buffer taken now. Only that copy is consumed on success, so text
   * appended while the script runs stays queued for the next pump.
   */
  private fun flushPendingCommitMirror(reason: String) {
    val mirror = peekPendingCommitMirror()
    // Nothing to inject; release the pipeline and let any concurrently added text start a new
    // check.
    if (mirror.isEmpty()) {
      commitMirrorPipelineBusy = false
      pumpCommitMirrorPipeline()
      return
    }
    // Runs inline on the main thread; from any other thread it is posted, because
    // evaluateJavascript and the fields it touches belong to the main thread.
    val runFlush = Runnable {
      // Rechecked when the runnable actually runs, since detach can happen between posting and
      // running.
      if (!legacyImeEnabled || !isAttachedToWindow) {
        commitMirrorPipelineBusy = false
        return@Runnable
      }
      // Inserts the pending text at the focused editor's selection and reports "ok:" or "noop:" back.
      val script =
        "(function(t){" +
          "var e=document.activeElement;" +
          "if(!e)return 'no-active';" +
          "var tag=(e.tagName||'').toLowerCase();" +
          "if(tag!=='textarea'&&tag!=='input'&&!e.isContentEditable)return 'skip';" +
          "try{e.focus();}catch(x){}" +
          "var before=0,c=-1,expected=0;" +
          "if(typeof e.value==='string'){" +
          "before=e.value.length;" +
          "var s=typeof e.selectionStart==='number'?e.selectionStart:before;" +
          "var n=typeof e.selectionEnd==='number'?e.selectionEnd:s;" +
          "if(s<0)s=before;if(n<s)n=s;" +
          "var next=e.value.slice(0,s)+t+e.value.slice(n);" +
          "expected=before-(n-s)+t.length;" +
          "var proto=tag==='textarea'?HTMLTextAreaElement.prototype:HTMLInputElement.prototype;" +
          "var desc=Object.getOwnPropertyDescriptor(proto,'value');" +
          "if(desc&&desc.set){desc.set.call(e,next);}else{e.value=next;}" +
          "c=Math.min(s+t.length,e.value.length);" +
          "try{e.setSelectionRange(c,c);}catch(x){}" +
          "}else{" +
          "before=(e.textContent||'').length;" +
          "e.textContent=(e.textContent||'')+t;" +
          "expected=before+t.length;c=(e.textContent||'').length;" +
          "}" +
          "try{e.dispatchEvent(new InputEvent('beforeinput',{bubbles:true,cancelable:true,inputType:'insertText',data:t}));}catch(x){}" +
          "try{e.dispatchEvent(new InputEvent('input',{bubbles:true,inputType:'insertText',data:t}));}catch(x){try{e.dispatchEvent(new Event('input',{bubbles:true}));}catch(y){}}" +
          "var len=(typeof e.value==='string')?e.value.length:(e.textContent||'').length;" +
          "var seq=(e.__mpImeProbeState&&typeof e.__mpImeProbeState.seq==='number')?e.__mpImeProbeState.seq:0;" +
          "if(c<0)c=len;" +
          "try{e.focus();}catch(z){}" +
          "try{e.dispatchEvent(new CustomEvent('mp-ime-mirror',{bubbles:true}));}catch(x){}" +
          "if(len<expected)return 'noop:'+len+':'+seq+':'+before+':'+expected;" +
          "return 'ok:'+len+':'+seq+':'+c;" +
          "})(" + JSONObject.quote(mirror) + ")"
      // Example for a value-based editor: value "abc" with selection 1-2 and text "xy" gives
      // before 3, expected 3-(2-1)+2=4 and caret min(1+2,4)=3, so success returns "ok:4:<seq>:3".
      // A final length below 4 returns "noop:<len>:<seq>:3:4". For other editors the text is
      // appended to the end of textContent.
      evaluateJavascript(script) { raw ->
        val injectResult = decodeMirrorInjectResult(raw)
        val okResult = LegacyImeRecoveryDecision.parseMirrorInjectOk(injectResult)
        val noopResult = LegacyImeRecoveryDecision.parseMirrorInjectNoop(injectResult)
        val consumed = okResult != null
        // Success consumes the injected prefix and marks the session confirmed. The cache keeps
        // the previous editorId when there is one, or -1 for a fresh snapshot, and takes the
        // length, caret and sequence from the script's result.
        if (okResult != null) {
          consumePendingCommitMirrorPrefix(mirror)
          sessionMirrorConfirmed = true
          val caret = okResult.caret?.takeIf { it >= 0 } ?: okResult.valueLength
          val base = cachedEditorSnapshot ?: LegacyImeProbeSnapshot(
            active = true,
            editorId = -1L,
            valueLength = okResult.valueLength,
            selectionStart = caret,
            selectionEnd = caret,
            eventSeq = okResult.eventSeq ?: 0L,
            composing = false
          )
          cachedEditorSnapshot = base.copy(
            valueLength = okResult.valueLength,
            selectionStart = caret,
            selectionEnd = caret,
            eventSeq = okResult.eventSeq ?: (cachedEditorSnapshot?.eventSeq ?: 0L)
          )
          notifyImeSelectionAfterMirror(caret)
        } else if (noopResult != null) {
          discardPendingCommitMirror(
            "no-len-growth before=${noopResult.beforeLength} after=${noopResult.valueLength} expected=${noopResult.expectedLength}"
          )
          cachedEditorSnapshot = cachedEditorSnapshot?.copy(
            valueLength = noopResult.valueLength,
            selectionStart = noopResult.valueLength,
            selectionEnd = noopResult.valueLength,
            eventSeq = noopResult.eventSeq ?: (cachedEditorSnapshot?.eventSeq ?: 0L)
          )
          if (diagnosticsEnabled) {
            android.util.Log.i(
              "MpWebViewIme",
              "mirrorInject noop maxlength-or-revert before=${noopResult.beforeLength} after=${noopResult.valueLength} " +
                "expected=${noopResult.expectedLength} injectLen=${mirror.length}"
            )
          }
        }
        if (diagnosticsEnabled) {
          android.util.Log.i(
            "MpWebViewIme",
            "mirrorInject reason=$reason injectLen=${mirror.length} result=$raw consumed=$consumed pendingLen=${pendingCommitMirrorLength()} cache=${snapLabel(cachedEditorSnapshot)} shortWindow=${LegacyImeRecoveryDecision.shouldUseShortObserveWindow(sessionMirrorConfirmed, imeChromeMajor)} leading=${LegacyImeRecoveryDecision.shouldUseLeadingEdgeSchedule(sessionMirrorConfirmed, imeChromeMajor)}"
          )
          emitPageDiag(
            "mirrorInject",
            "reason=$reason injectLen=${mirror.length} result=$raw consumed=$consumed pendingLen=${pendingCommitMirrorLength()} cache=${snapLabel(cachedEditorSnapshot)} shortWindow=${LegacyImeRecoveryDecision.shouldUseShortObserveWindow(sessionMirrorConfirmed, imeChromeMajor)} leading=${LegacyImeRecoveryDecision.shouldUseLeadingEdgeSchedule(sessionMirrorConfirmed, imeChromeMajor)}"
          )
        }
        // Runs after every outcome. For results that are neither ok nor noop, such as "skip" or
        // "no-active", the text stays pending and the pump schedules another check.
        commitMirrorPipelineBusy = false
        pumpCommitMirrorPipeline()
      }
    }
    if (Looper.myLooper() == Looper.getMainLooper()) {
      runFlush.run()
      return
    }
    post(runFlush)
  }

  /**
   * Clears the buffer under the lock and returns how much was dropped; the reason is used only in
   * diagnostics.
   */
  private fun discardPendingCommitMirror(reason: String = "unspecified") {
    val dropped = synchronized(pendingCommitMirrorLock) {
      val length = pendingCommitMirror.length
      pendingCommitMirror.setLength(0)
      length
    }
    if (diagnosticsEnabled && dropped > 0) {
      android.util.Log.i("MpWebViewIme", "mirrorDiscard reason=$reason droppedLen=$dropped")
      emitPageDiag("mirrorDiscard", "reason=$reason droppedLen=$dropped")
    }
  }

  /**
   * Batches diagnostic lines and sends them to the page as one mp-native-ime-diag event every
   * PAGE_DIAG_FLUSH_MS. The flag ensures at most one flush is posted at a time. Each line is cut
   * to 300 characters, and the detail is built with JSONObject so the strings are escaped when
   * placed in the script.
   */
  private fun emitPageDiag(kind: String, message: String) {
    if (!diagnosticsEnabled) return
    val schedule = synchronized(pageDiagLock) {
      if (pageDiagPending.size >= PAGE_DIAG_MAX_PENDING) {
        pageDiagPending.removeFirst()
      }
      pageDiagPending.addLast("$kind ${message.take(300)}")
      if (pageDiagFlushScheduled) {
        false
      } else {
        pageDiagFlushScheduled = true
        true
      }
    }
    if (!schedule) return
    postDelayed({
      val batch = synchronized(pageDiagLock) {
        val copy = pageDiagPending.toList()
        pageDiagPending.clear()
        pageDiagFlushScheduled = false
        copy
      }
      if (batch.isEmpty()) return@postDelayed
      val lines = JSONArray()
      batch.forEach { lines.put(it) }
      val detail = JSONObject().put("lines", lines).toString()
      val script =
        "window.dispatchEvent(new CustomEvent('mp-native-ime-diag',{detail:${detail}}));"
      evaluateJavascript(script, null)
    }, PAGE_DIAG_FLUSH_MS)
  }

  /**
   * Logs every InputConnection call before and after delegating. Its super calls go through
   * RecoveryInputConnection, so duplicate dropping and mirroring still apply. generation is the
   * createConnectionSeq value at creation.
   */
  inner class DiagInputConnection(
    target: InputConnection,
    private val generation: Long,
    pageGeneration: Long,
    connectionGeneration: Long,
    dropDuplicateCommits: Boolean
  ) : RecoveryInputConnection(target, pageGeneration, connectionGeneration, dropDuplicateCommits) {
    /**
     * The call counter lives on the outer view and is shared by all diagnostic connections, so the
     * "ic#" numbers pair each call with its result line across connections.
     */
    private fun next(method: String, detail: String = ""): Long {
      connectionCallSeq += 1
      android.util.Log.i(
        "MpWebViewIme",
        "ic#$connectionCallSeq gen=$generation $method${if (detail.isNotEmpty()) " $detail" else ""}"
      )
      emitPageDiag(
        "inputConnection",
        "seq=$connectionCallSeq gen=$generation method=$method${if (detail.isNotEmpty()) " $detail" else ""}"
      )
      return connectionCallSeq
    }

    private fun emitResult(seq: Long, method: String, detail: String) {
      android.util.Log.i("MpWebViewIme", "ic#$seq $detail")
      emitPageDiag("inputConnectionResult", "seq=$seq gen=$generation method=$method $detail")
    }

    override fun getTextBeforeCursor(n: Int, flags: Int): CharSequence? {
      val seq = next("getTextBeforeCursor", "requestLen=$n flags=$flags")
      val result = super.getTextBeforeCursor(n, flags)
      emitResult(seq, "getTextBeforeCursor", "resultLen=${result?.length ?: 0}")
      return result
    }

    override fun getTextAfterCursor(n: Int, flags: Int): CharSequence? {
      val seq = next("getTextAfterCursor", "requestLen=$n flags=$flags")
      val result = super.getTextAfterCursor(n, flags)
      emitResult(seq, "getTextAfterCursor", "resultLen=${result?.length ?: 0}")
      return result
    }

    override fun getSelectedText(flags: Int): CharSequence? {
      val seq = next("getSelectedText", "flags=$flags")
      val result = super.getSelectedText(flags)
      emitResult(seq, "getSelectedText", "resultLen=${result?.length ?: 0}")
      return result
    }

    override fun getExtractedText(request: ExtractedTextRequest?, flags: Int): ExtractedText? {
      val seq = next(
        "getExtractedText",
        "flags=$flags token=${request?.token ?: -1} requestFlags=${request?.flags ?: 0} hintChars=${request?.hintMaxChars ?: 0} hintLines=${request?.hintMaxLines ?: 0}"
      )
      val result = super.getExtractedText(request, flags)
      emitResult(
        seq,
        "getExtractedText",
        "resultLen=${result?.text?.length ?: 0} sel=${result?.selectionStart ?: -1}-${result?.selectionEnd ?: -1} startOffset=${result?.startOffset ?: -1}"
      )
      return result
    }

    override fun beginBatchEdit(): Boolean {
      val seq = next("beginBatchEdit")
      val result = super.beginBatchEdit()
      android.util.Log.i("MpWebViewIme", "ic#$seq result=$result")
      return result
    }

    override fun endBatchEdit(): Boolean {
      val seq = next("endBatchEdit")
      val result = super.endBatchEdit()
      android.util.Log.i("MpWebViewIme", "ic#$seq result=$result")
      return result
    }

    override fun clearMetaKeyStates(states: Int): Boolean {
      val seq = next("clearMetaKeyStates", "states=$states")
      val result = super.clearMetaKeyStates(states)
      android.util.Log.i("MpWebViewIme", "ic#$seq result=$result")
      return result
    }

    override fun commitCompletion(text: CompletionInfo?): Boolean {
      val seq = next("commitCompletion", "position=${text?.position ?: -1} textLen=${text?.text?.length ?: 0}")
      val result = super.commitCompletion(text)
      android.util.Log.i("MpWebViewIme", "ic#$seq result=$result")
      return result
    }

    override fun commitContent(inputContentInfo: InputContentInfo, flags: Int, opts: Bundle?): Boolean {
      val seq = next(
        "commitContent",
        "flags=$flags mimeTypes=${inputContentInfo.description.mimeTypeCount} optsKeys=${opts?.keySet()?.size ?: 0}"
      )
      val result = super.commitContent(inputContentInfo, flags, opts)
      android.util.Log.i("MpWebViewIme", "ic#$seq result=$result")
      return result
    }

    override fun commitCorrection(correctionInfo: CorrectionInfo?): Boolean {
      val seq = next(
        "commitCorrection",
        "offset=${correctionInfo?.offset ?: -1} oldLen=${correctionInfo?.oldText?.length ?: 0} newLen=${correctionInfo?.newText?.length ?: 0}"
      )
      val result = super.commitCorrection(correctionInfo)
      android.util.Log.i("MpWebViewIme", "ic#$seq result=$result")
      return result
    }

    /**
     * The logged result is whatever the recovery wrapper returned, including true for a dropped
     * duplicate commit.
     */
    override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
      val seq = next("commitText", "len=${text?.length ?: 0} cursor=$newCursorPosition")
      val result = super.commitText(text, newCursorPosition)
      emitResult(seq, "commitText", "result=$result")
      return result
    }

    override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
      val seq = next("deleteSurroundingText", "before=$beforeLength after=$afterLength")
      val result = super.deleteSurroundingText(beforeLength, afterLength)
      android.util.Log.i("MpWebViewIme", "ic#$seq result=$result")
      return result
    }

    override fun deleteSurroundingTextInCodePoints(beforeLength: Int, afterLength: Int): Boolean {
      val seq = next("deleteSurroundingTextInCodePoints", "before=$beforeLength after=$afterLength")
      val result = super.deleteSurroundingTextInCodePoints(beforeLength, afterLength)
      android.util.Log.i("MpWebViewIme", "ic#$seq result=$result")
      return result
    }

    override fun finishComposingText(): Boolean {
      val seq = next("finishComposingText")
      val result = super.finishComposingText()
      emitResult(seq, "finishComposingText", "result=$result")
      return result
    }

    override fun getCursorCapsMode(reqModes: Int): Int {
      val seq = next("getCursorCapsMode", "request=$reqModes")
      val result = super.getCursorCapsMode(reqModes)
      android.util.Log.i("MpWebViewIme", "ic#$seq result=$result")
      return result
    }

    override fun performContextMenuAction(id: Int): Boolean {
      val seq = next("performContextMenuAction", "id=$id")
      val result = super.performContextMenuAction(id)
      android.util.Log.i("MpWebViewIme", "ic#$seq result=$result")
      return result
    }

    override fun performEditorAction(editorAction: Int): Boolean {
      val seq = next("performEditorAction", "action=$editorAction")
      val result = super.performEditorAction(editorAction)
      android.util.Log.i("MpWebViewIme", "ic#$seq result=$result")
      return result
    }

    override fun performPrivateCommand(action: String?, data: Bundle?): Boolean {
      val seq = next("performPrivateCommand", "actionLen=${action?.length ?: 0} bundleKeys=${data?.keySet()?.size ?: 0}")
      val result = super.performPrivateCommand(action, data)
      android.util.Log.i("MpWebViewIme", "ic#$seq result=$result")
      return result
    }

    override fun reportFullscreenMode(enabled: Boolean): Boolean {
      val seq = next("reportFullscreenMode", "enabled=$enabled")
      val result = super.reportFullscreenMode(enabled)
      android.util.Log.i("MpWebViewIme", "ic#$seq result=$result")
      return result
    }

    override fun sendKeyEvent(event: KeyEvent): Boolean {
      val seq = next(
        "sendKeyEvent",
        "action=${event.action} key=${safeKeyLabel(event)} scanPresent=${event.scanCode != 0} unicodePresent=${event.unicodeChar != 0} repeat=${event.repeatCount}"
      )
      val result = super.sendKeyEvent(event)
      android.util.Log.i("MpWebViewIme", "ic#$seq result=$result")
      return result
    }

    override fun setComposingText(text: CharSequence?, newCursorPosition: Int): Boolean {
      val seq = next("setComposingText", "len=${text?.length ?: 0} cursor=$newCursorPosition")
      val result = super.setComposingText(text, newCursorPosition)
      emitResult(seq, "setComposingText", "result=$result")
      return result
    }

    override fun setComposingRegion(start: Int, end: Int): Boolean {
      val seq = next("setComposingRegion", "range=$start-$end")
      val result = super.setComposingRegion(start, end)
      android.util.Log.i("MpWebViewIme", "ic#$seq result=$result")
      return result
    }

    override fun setSelection(start: Int, end: Int): Boolean {
      val seq = next("setSelection", "range=$start-$end")
      val result = super.setSelection(start, end)
      android.util.Log.i("MpWebViewIme", "ic#$seq result=$result")
      return result
    }

    override fun requestCursorUpdates(cursorUpdateMode: Int): Boolean {
      val seq = next("requestCursorUpdates", "mode=$cursorUpdateMode")
      val result = super.requestCursorUpdates(cursorUpdateMode)
      android.util.Log.i("MpWebViewIme", "ic#$seq result=$result")
      return result
    }

    override fun requestCursorUpdates(cursorUpdateMode: Int, cursorUpdateFilter: Int): Boolean {
      val seq = next("requestCursorUpdates", "mode=$cursorUpdateMode filter=$cursorUpdateFilter")
      val result = super.requestCursorUpdates(cursorUpdateMode, cursorUpdateFilter)
      android.util.Log.i("MpWebViewIme", "ic#$seq result=$result")
      return result
    }
  }

  /**
   * The wrapper is created with mutable=false, and its generations are fixed at creation, so once
   * a newer connection or page exists its commits schedule checks that abort.
   */
  open inner class RecoveryInputConnection(
    target: InputConnection,
    private val pageGeneration: Long,
    private val connectionGeneration: Long,
    private val dropDuplicateCommits: Boolean
  ) : InputConnectionWrapper(target, false) {
    /**
     * Per-connection duplicate-detection state, replaced immutably by the
     * LegacyImeRecoveryDecision helpers after each composing, commit or finish call.
     */
    private var commitLatch: LegacyImeCommitLatch = LegacyImeCommitLatch()

    /**
     * Diagnostic snapshot of what the connection itself reports. super.getExtractedText targets
     * InputConnectionWrapper, which bypasses DiagInputConnection's logging override. Styled text
     * is tried first, then plain. Composing span bounds need Spannable text and are -1 otherwise.
     * Any exception yields null.
     */
    private fun captureConnectionSnapshot(stage: String): LegacyImeConnectionSnapshot? {
      fun extract(flags: Int): ExtractedText? {
        val request = ExtractedTextRequest().apply { this.flags = flags }
        return super.getExtractedText(request, 0)
      }
      return try {
        val styled = extract(InputConnection.GET_TEXT_WITH_STYLES)?.takeIf { it.text != null }
        val variant = styled ?: extract(0)?.takeIf { it.text != null }
        val mode = if (styled != null) {
          "styled"
        } else if (variant != null) {
          "plain"
        } else {
          "none"
        }
        if (variant == null) {
          if (diagnosticsEnabled) {
            emitPageDiag("connectionSnapshot", "stage=$stage mode=$mode available=false")
          }
          null
        } else {
          val text = variant.text ?: return null
          val len = text.length
          // Fingerprint uses the String.hashCode recurrence over UTF-16 chars. Example: "ab" gives
          // 31*(31*1+97)+98 = 4066.
          var hash = 1
          for (index in 0 until len) {
            hash = 31 * hash + text[index].code
          }
          val spannable = text as? Spannable
          val snapshot = LegacyImeConnectionSnapshot(
            valueLength = len,
            startOffset = variant.startOffset,
            selectionStart = variant.selectionStart,
            selectionEnd = variant.selectionEnd,
            composingStart = spannable?.let { BaseInputConnection.getComposingSpanStart(it) } ?: -1,
            composingEnd = spannable?.let { BaseInputConnection.getComposingSpanEnd(it) } ?: -1,
            contentFingerprint = hash
          )
          if (diagnosticsEnabled) {
            emitPageDiag(
              "connectionSnapshot",
              "stage=$stage mode=$mode available=true len=${snapshot.valueLength} startOffset=${snapshot.startOffset} sel=${snapshot.selectionStart}-${snapshot.selectionEnd} composing=${snapshot.composingStart}-${snapshot.composingEnd}"
            )
          }
          snapshot
        }
      } catch (error: Throwable) {
        if (diagnosticsEnabled) {
          android.util.Log.w(
            "MpWebViewIme",
            "connectionSnapshot stage=$stage failed: ${error.javaClass.simpleName}"
          )
          emitPageDiag(
            "connectionSnapshot",
            "stage=$stage available=false error=${error.javaClass.simpleName}"
          )
        }
        null
      }
    }

    /**
     * The baseline is read before delegating, so it shows the editor before this commit. The text
     * is enqueued and the check scheduled even if the delegate returned false. A zero-length
     * commit enqueues nothing and the scheduler returns immediately.
     */
    private fun observeCommit(text: CharSequence?, newCursorPosition: Int, finishComposingOnly: Boolean): Boolean {
      val length = text?.length ?: 0
      val preMutationBaseline = cachedEditorSnapshot
      if (diagnosticsEnabled) {
        captureConnectionSnapshot("before")
      }
      // FINISH_COMPOSING replaces the commit with finishComposingText, but the committed text is
      // still enqueued and checked with mirrorWhileComposing set.
      val result = if (finishComposingOnly) {
        super.finishComposingText()
      } else {
        super.commitText(text, newCursorPosition)
      }
      if (diagnosticsEnabled) {
        captureConnectionSnapshot("after")
      }
      if (length > 0 && text != null) {
        enqueuePendingCommitMirror(text)
      }
      scheduleCommitMirrorCheck(
        textLength = length,
        preMutationBaseline = preMutationBaseline,
        expectedPageGeneration = pageGeneration,
        expectedConnectionGeneration = connectionGeneration,
        mirrorWhileComposing = finishComposingOnly
      )
      return result
    }

    /**
     * Records the composing length before delegating, so a composition that ends later triggers
     * the pending-text check. With the guard on, the latch remembers the composing text for later
     * duplicate detection.
     */
    override fun setComposingText(text: CharSequence?, newCursorPosition: Int): Boolean {
      val value = text?.toString()
      noteImeComposing(value)
      if (dropDuplicateCommits) {
        commitLatch = LegacyImeRecoveryDecision.latchAfterComposing(commitLatch, value)
      }
      return super.setComposingText(text, newCursorPosition)
    }

    /**
     * A commit always ends composing. Without the guard every commit is observed. With it, the
     * resolver chooses an action from the text, the time and the latch; the latch is updated with
     * the same timestamp before acting. DROP reports success without touching the page or the
     * buffer.
     */
    override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
      noteImeComposing(null)
      if (!dropDuplicateCommits) {
        return observeCommit(text, newCursorPosition, finishComposingOnly = false)
      }
      val now = SystemClock.elapsedRealtime()
      val action = LegacyImeRecoveryDecision.resolveDuplicateCommit(
        text?.toString(),
        now,
        commitLatch
      )
      commitLatch = LegacyImeRecoveryDecision.latchAfterCommit(commitLatch, text?.toString(), now, action)
      if (diagnosticsEnabled) {
        android.util.Log.i(
          "MpWebViewIme",
          "duplicateCommit action=$action len=${text?.length ?: 0}"
        )
      }
      if (action == LegacyImeCommitDispatch.DROP) return true
      return observeCommit(
        text = text,
        newCursorPosition = newCursorPosition,
        finishComposingOnly = action == LegacyImeCommitDispatch.FINISH_COMPOSING
      )
    }

    /**
     * Composing text is read before the latch is replaced. Only composing text of at least 2 chars
     * is enqueued and checked after finishing; shorter compositions rely on the page's own
     * handling. Without the guard the call is plain delegation.
     */
    override fun finishComposingText(): Boolean {
      noteImeComposing(null)
      if (!dropDuplicateCommits) {
        return super.finishComposingText()
      }
      val composing = commitLatch.composingText?.takeIf { it.length >= 2 }
      commitLatch = LegacyImeRecoveryDecision.latchAfterFinishComposing(
        commitLatch,
        SystemClock.elapsedRealtime()
      )
      val preMutationBaseline = cachedEditorSnapshot
      val result = super.finishComposingText()
      composing?.let {
        enqueuePendingCommitMirror(it)
        scheduleCommitMirrorCheck(
          textLength = it.length,
          preMutationBaseline = preMutationBaseline,
          expectedPageGeneration = pageGeneration,
          expectedConnectionGeneration = connectionGeneration,
          mirrorWhileComposing = true
        )
      }
      return result
    }
  }

  companion object {
    private const val TAG = "MpWebViewIme"
    /**
     * Upper bound on how long a run of commits can postpone its check, measured from the first
     * schedule in the burst.
     */
    private const val FAILURE_BURST_MAX_MS = 1000L
    /**
     * Once this many diagnostic lines are waiting, each new line evicts the oldest.
     */
    private const val PAGE_DIAG_MAX_PENDING = 120
    /**
     * Delay between the first queued diagnostic line and its batched dispatch to the page.
     */
    private const val PAGE_DIAG_FLUSH_MS = 60L
    /**
     * Installs window.__mpImeProbe once per document. Editors are enabled, writable textareas,
     * text-like input types, or contentEditable elements. Each editor gets a non-enumerable state
     * with id, event seq and composing flag. Capture-phase listeners bump seq on beforeinput,
     * input and composition events. Keydowns reporting "Unidentified" or keyCode 229 record a
     * baseline snapshot.
     */
    private const val PROBE_INSTALL_SCRIPT =
      "(function(){if(window.__mpImeProbe)return true;var p={nextId:1,keySeq:0,keyBaseline:null};" +
        "function isEditor(e){if(!e)return false;var t=(e.tagName||'').toLowerCase();" +
        "if(t==='textarea')return !e.disabled&&!e.readOnly;" +
        "if(t==='input'){var y=(e.type||'text').toLowerCase();return !e.disabled&&!e.readOnly&&['text','search','email','url','tel','password','number'].indexOf(y)>=0;}" +
        "return !!e.isContentEditable;}" +
        "function state(e){if(!e.__mpImeProbeState){var s={id:p.nextId++,seq:0,composing:false};try{Object.defineProperty(e,'__mpImeProbeState',{value:s});}catch(x){e.__mpImeProbeState=s;}}return e.__mpImeProbeState;}" +
        "function snapshot(e){if(!isEditor(e))return {active:false,id:-1,len:-1,start:-1,end:-1,seq:0,composing:false,textControl:false};var q=state(e);var t=(e.tagName||'').toLowerCase();var v=(typeof e.value==='string')?e.value:(e.textContent||'');var s=(typeof e.selectionStart==='number')?e.selectionStart:-1;var n=(typeof e.selectionEnd==='number')?e.selectionEnd:-1;return {active:true,id:q.id,len:v.length,start:s,end:n,seq:q.seq,composing:q.composing,textControl:(t==='textarea'||t==='input')};}" +
        "['beforeinput','input'].forEach(function(n){document.addEventListener(n,function(ev){if(isEditor(ev.target))state(ev.target).seq++;},true);});" +
        "document.addEventListener('compositionstart',function(ev){if(isEditor(ev.target)){var q=state(ev.target);q.composing=true;q.seq++;}},true);" +
        "document.addEventListener('compositionupdate',function(ev){if(isEditor(ev.target)){var q=state(ev.target);q.composing=true;q.seq++;}},true);" +
        "document.addEventListener('compositionend',function(ev){if(isEditor(ev.target)){var q=state(ev.target);q.seq++;q.composing=false;}},true);" +
        "document.addEventListener('keydown',function(ev){if(isEditor(ev.target)&&(ev.key==='Unidentified'||ev.keyCode===229)){p.keySeq++;p.keyBaseline=snapshot(ev.target);if(ev.isComposing)p.keyBaseline.composing=true;}},true);" +
        "p.isEditor=isEditor;p.snapshot=snapshot;window.__mpImeProbe=p;return true;})()"
    /**
     * Returns keySeq, the keydown baseline and a snapshot of document.activeElement. Before the
     * probe is installed it returns zero and nulls, which parseProbeRead turns into a result with
     * no current snapshot.
     */
    private const val PROBE_READ_SCRIPT =
      "(function(){var p=window.__mpImeProbe,e=document.activeElement;if(!p)return {keySeq:0,baseline:null,current:null};return {keySeq:p.keySeq,baseline:p.keyBaseline,current:p.snapshot(e)};})()"
  }
}
