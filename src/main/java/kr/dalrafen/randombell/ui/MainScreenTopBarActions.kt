package kr.dalrafen.randombell.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutKt
import androidx.compose.ui.node.ComposeUiNode
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Lambda

/**
 * The topBar `actions` slot of `MainScreen`: an IconButton that is enabled only while a folder is
 * set and no scan is running, followed by a Box holding the overflow-menu button and its
 * DropdownMenu. The menu's open/dismiss callbacks are remembered once; the menu rows are built by
 * `MainScreenMenuContent`.
 */
internal class MainScreenTopBarActions(
    private val vm: AppViewModel,
    private val uiState: State<UiState>,
    private val menuOpenDelegate: MutableState<Boolean>,
    private val folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val confirmDeleteDelegate: MutableState<Boolean>,
    private val helpOpenDelegate: MutableState<Boolean>,
) : Lambda<Unit>(3), Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        topAppBarScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // Bit 0x01 of changed forces recomposition; 0x10 in the 0x50 bits says the scope argument
        // is known unchanged. Only then, and only if the composer allows skipping, is the whole
        // body skipped.
        if (changed and 0x51 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-233607546, changed, -1, "kr.dalrafen.randombell.ui.MainScreen.<anonymous>.<anonymous> (MainScreen.kt:139)")
        }
        // The enabled flag reads uiState twice, so a change to either hasFolder or scanning
        // recomposes this call.
        IconButton(onClick = MainScreenMenuButtonClick(vm), enabled = mainScreenUiState(uiState).hasFolder && !mainScreenUiState(uiState).scanning, content = `ComposableSingletons$MainScreenKt`.`lambda-1`, composer = composer, changed = 196608, default = 26)
        val menuOpen = menuOpenDelegate
        val picker = folderPicker
        val confirmDelete = confirmDeleteDelegate
        val helpOpen = helpOpenDelegate
        // Group keys must match on every pass; changing them or the start/end order breaks slot
        // table alignment.
        composer.startReplaceableGroup(733328855)
        ComposerKt.sourceInformation(composer, "CC(Box)P(2,1,3)71@3309L67,72@3381L130:Box.kt#2w3rfo")
        val modifier = Modifier
        val alignment = Alignment.TopStart
        val propagateMinConstraints = false
        val measurePolicy = BoxKt.rememberBoxMeasurePolicy(alignment, propagateMinConstraints, composer, 0)
        composer.startReplaceableGroup(-1323940314)
        ComposerKt.sourceInformation(composer, "CC(Layout)P(!1,2)78@3182L23,80@3272L420:Layout.kt#80mrfh")
        val currentCompositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
        val currentCompositionLocalMap = composer.currentCompositionLocalMap
        val factory = ComposeUiNode.Companion.Constructor
        val materializer = LayoutKt.modifierMaterializerOf(modifier)
        val applier = composer.applier
        // Creating a UI node needs a UI applier, so any other applier fails here before a node is
        // made.
        if (applier !is Applier<*>) {
            ComposablesKt.invalidApplier()
        }
        composer.startReusableNode()
        // On first composition the Box node is created; on later passes the existing node is
        // reused.
        if (composer.inserting) {
            composer.createNode(factory)
        } else {
            composer.useNode()
        }
        val updater = Updater.`constructor-impl`(composer)
        Updater.`set-impl`(updater, measurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
        Updater.`set-impl`(updater, currentCompositionLocalMap, ComposeUiNode.Companion.SetResolvedCompositionLocals)
        val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
        // The key hash is written to the node only when it is inserted or the hash differs from
        // the remembered one, which avoids redundant updates.
        if (updater.inserting || updater.rememberedValue() != currentCompositeKeyHash) {
            updater.updateRememberedValue(currentCompositeKeyHash)
            updater.apply(currentCompositeKeyHash, setCompositeKeyHash)
        }
        // The modifier is materialized after measure policy and locals are set, inside the open
        // node.
        materializer.invoke(SkippableUpdater.`box-impl`(SkippableUpdater.`constructor-impl`(composer)), composer, 0)
        composer.startReplaceableGroup(2058660585)
        ComposerKt.sourceInformationMarkerStart(composer, -1253629263, "C73@3426L9:Box.kt#2w3rfo")
        composer.startReplaceableGroup(1641496105)
        // Empty means no remembered slot exists yet, so the toggle callback is made once and
        // reused, keeping IconButton's onClick stable across recompositions.
        var toggleMenu = composer.rememberedValue()
        if (toggleMenu === Composer.Companion.Empty) {
            composer.updateRememberedValue(MainScreenToggleMenu(menuOpen).also { toggleMenu = it })
        }
        composer.endReplaceableGroup()
        IconButton(onClick = toggleMenu as Function0<Unit>, content = `ComposableSingletons$MainScreenKt`.`lambda-2`, composer = composer, changed = 196614, default = 30)
        // Reading the delegate here ties DropdownMenu's expanded flag to menuOpen, so toggling it
        // recomposes this scope.
        val expanded = mainScreenMenuOpen(menuOpen)
        composer.startReplaceableGroup(1641504650)
        // The dismiss callback is remembered the same way. It lives in its own group so the two
        // remembered slots stay at fixed positions.
        var dismissMenu = composer.rememberedValue()
        if (dismissMenu === Composer.Companion.Empty) {
            composer.updateRememberedValue(MainScreenDismissMenu(menuOpen).also { dismissMenu = it })
        }
        composer.endReplaceableGroup()
        DropdownMenu(expanded = expanded, onDismissRequest = dismissMenu as Function0<Unit>, content = ComposableLambdaKt.composableLambda(composer, 1217807615, true, MainScreenMenuContent(picker, menuOpen, confirmDelete, helpOpen)), composer = composer, changed = 1572912, default = 60)
        ComposerKt.sourceInformationMarkerEnd(composer)
        // These ends close, in reverse, the groups and the node opened above, and must stay
        // balanced with the starts.
        composer.endReplaceableGroup()
        composer.endNode()
        composer.endReplaceableGroup()
        composer.endReplaceableGroup()
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }

}
